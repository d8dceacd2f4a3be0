/*
 * Fills a list view with sales history entries, one row per SaleHistory, showing business date,
 * company, salesperson, unit price and quantity. onDataChanged swaps the list reference and
 * redraws. getView inflates a row only when no recycled one is given and keeps its views in a
 * ViewHolder tag for reuse.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.SaleHistory;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

/**
 * 销售流水
 */
public class SaleHistoryAdapter extends BaseAdapter {

    private List<SaleHistory> data;
    private LayoutInflater inflater;
    private Activity acty;

    public SaleHistoryAdapter(Activity acty, List<SaleHistory> data) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * Takes the new list by reference without copying. A null list is accepted and yields an empty
     * list view.
     */
    public void onDataChanged(List<SaleHistory> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public SaleHistory getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_sale_history, null);
            viewHolder.tv_data = (TextView) view.findViewById(R.id.item_sale_tv_date);
            viewHolder.tv_store = (TextView) view.findViewById(R.id.item_sale_tv_store);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.item_sale_tv_name);
            viewHolder.tv_price = (TextView) view.findViewById(R.id.item_sale_tv_price);
            viewHolder.tv_total = (TextView) view.findViewById(R.id.item_sale_tv_total);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SaleHistory saleHistory = data.get(position);
        viewHolder.tv_data.setText(saleHistory.getBusinessDate());
        viewHolder.tv_store.setText(saleHistory.getCompanyName());
        viewHolder.tv_name.setText(saleHistory.getSalesName());
        // The price gets the yuan sign in front. The quantity is joined to an empty string so
        // setText receives text rather than an int, which it would read as a resource id.
        viewHolder.tv_price.setText("￥"+ ArithUtils.format4(2,saleHistory.getUnitPrice()));
        viewHolder.tv_total.setText(saleHistory.getQty()+"");

        return view;
    }

    /**
     * Holds the five text views of one row. tv_data receives the business date and tv_total the
     * quantity.
     */
    class ViewHolder{
        TextView tv_data;
        TextView tv_store;
        TextView tv_name;
        TextView tv_price;
        TextView tv_total;
    }
}
