/*
 * Feeds a list view with down-payment records, one row per DownPayment, showing bill id, status,
 * customer name, company, product, available amount and platform. The list is held by reference.
 * onDataChanged swaps it and clear empties it in place, and each one redraws through
 * notifyDataSetChanged. getView finds a row's child views once and keeps them in a ViewHolder tag.
 * Later calls only rebind data, so scrolling reuses rows without repeated lookups.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DownPayment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

/**
 * 零售单定金列表
 */
public class RetailDownPaymentAdapter extends BaseAdapter {

    private List<DownPayment> data;
    private LayoutInflater inflater;
    private Activity activity;

    public RetailDownPaymentAdapter(Activity activity, List<DownPayment> data) {
        this.data = data;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Replaces the list reference rather than copying it. A null list is allowed and shows zero
     * rows.
     */
    public void onDataChanged(List<DownPayment> list) {
        data = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the caller's list object itself, so any other holder of the same list also sees it
     * empty. With no list set it does nothing, not even a redraw.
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
    public DownPayment getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated only when the list view hands over no recycled one. Otherwise the
        // holder stored in the tag already holds the found views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_down_payment_search, null);
            viewHolder.tv_billId = (TextView) convertView.findViewById(R.id.item_down_payment_tv_billId);
            viewHolder.tv_billStatus = (TextView) convertView.findViewById(R.id.item_down_payment_tv_bill_status);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_down_payment_tv_name);
            viewHolder.tv_company = (TextView) convertView.findViewById(R.id.item_down_payment_tv_company);
            viewHolder.tv_product = (TextView) convertView.findViewById(R.id.item_down_payment_tv_product);
            viewHolder.tv_avlAmount = (TextView) convertView.findViewById(R.id.item_down_payment_tv_amount);
            viewHolder.tv_platform = (TextView) convertView.findViewById(R.id.item_down_payment_tv_platform);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        DownPayment downPayment = data.get(position);
        int billStatus = downPayment.getBillStatus();
        viewHolder.tv_billId.setText(downPayment.getBillId());
        viewHolder.tv_name.setText(downPayment.getName());
        viewHolder.tv_company.setText(downPayment.getCompanyName());
        viewHolder.tv_product.setText(downPayment.getProductFullName());
        // The available amount goes through ArithUtils.format4 with 2 as the first argument. The
        // status and platform codes are passed through BaseTools helpers, and their results are
        // what the row shows.
        viewHolder.tv_avlAmount.setText(ArithUtils.format4(2, downPayment.getAvlAmount()));
        viewHolder.tv_billStatus.setText(BaseTools.getBillStatus(billStatus));
        viewHolder.tv_platform.setText(BaseTools.getPlatform(downPayment.getPlatForm()));
        return convertView;
    }

    /**
     * Caches the seven text views of one row, so getView does not search the layout again when the
     * row is reused.
     */
    class ViewHolder {
        TextView tv_billId;
        TextView tv_company;
        TextView tv_name;
        TextView tv_product;
        TextView tv_avlAmount;
        TextView tv_billStatus;
        TextView tv_platform;
    }
}
