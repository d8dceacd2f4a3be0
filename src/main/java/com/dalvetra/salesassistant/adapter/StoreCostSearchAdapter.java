/*
 * Lists StoreCost search results with one row per item from item_store_cost_search. Each row binds
 * an identifier, the product name, supplier, warehouse, cost fields and two stock ages. Row views
 * are inflated once and then reused through a ViewHolder held in the view's tag. The cost amount
 * is masked with "~" unless the shared MainActivity.canShowCost flag equals 1. That flag is read
 * on every bind, so a change shows after the list redraws.
 */
package com.dalvetra.salesassistant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.StoreCost;

import java.util.List;

public class StoreCostSearchAdapter extends BaseAdapter {
    private List<StoreCost> data;
    private LayoutInflater inflater;
    private Activity activity;

    public StoreCostSearchAdapter(Activity activity, List<StoreCost> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Empties the list object in place, so the caller's list becomes empty too; when the list is
     * null nothing happens and no redraw is requested.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public StoreCost getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // findViewById runs only when a row is first inflated; recycled rows take the cached
        // references back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_store_cost_search, null);
            viewHolder.tv_imei = (TextView) convertView.findViewById(R.id.item_store_cost_tv_imei);
            viewHolder.tv_fullName = (TextView) convertView.findViewById(R.id.item_store_cost_tv_full_name);
            viewHolder.tv_supplier = (TextView) convertView.findViewById(R.id.item_store_cost_tv_supplier);
            viewHolder.tv_warehouse = (TextView) convertView.findViewById(R.id.item_store_cost_tv_warehouse);
            viewHolder.tv_costAmount = (TextView) convertView.findViewById(R.id.item_store_cost_tv_cost_amount);
            viewHolder.tv_costWarehouse = (TextView) convertView.findViewById(R.id.item_store_cost_tv_cost_warehouse);
            viewHolder.tv_stockAge = (TextView) convertView.findViewById(R.id.item_store_cost_tv_stock_age);
            viewHolder.tv_companyStockAge = (TextView)
                    convertView.findViewById(R.id.item_store_cost_tv_company_stock_age);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        StoreCost storeCost = data.get(position);
        viewHolder.tv_imei.setText(storeCost.getImei1());
        viewHolder.tv_fullName.setText(storeCost.getProductFullName());
        viewHolder.tv_supplier.setText(storeCost.getSupplierName());
        viewHolder.tv_warehouse.setText(storeCost.getWarehouseName());
        // Both branches write the field, so a recycled row never keeps the previous row's cost;
        // any flag value other than 1, including 0, masks it.
        if (MainActivity.canShowCost == 1) {
            viewHolder.tv_costAmount.setText(storeCost.getCostAmount());
        } else {
            viewHolder.tv_costAmount.setText("~");
        }
        // Only the cost amount column is gated by canShowCost; this unit and the stock ages are
        // shown in every case.
        viewHolder.tv_costWarehouse.setText(storeCost.getCostWarehouseUnit());
        viewHolder.tv_stockAge.setText(storeCost.getStockAge());
        viewHolder.tv_companyStockAge.setText(storeCost.getCompanyStockAge());
        return convertView;
    }

    class ViewHolder {
        TextView tv_imei;
        TextView tv_fullName;
        TextView tv_supplier;
        TextView tv_warehouse;
        TextView tv_costAmount;
        TextView tv_costWarehouse;
        TextView tv_stockAge;
        TextView tv_companyStockAge;
    }
}
