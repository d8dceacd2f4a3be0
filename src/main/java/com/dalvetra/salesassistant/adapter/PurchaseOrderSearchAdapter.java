/*
 * Fills item_purchase_order_search rows from a list of PurchaseSearch. Each row shows order
 * number, supplier, creator, salesman, date, ordered and arrived quantity, and ordered and arrived
 * amount. Text fields are set directly. The two amount strings are formatted only when non-empty,
 * and otherwise cleared. clear() empties the caller's list in place and redraws. Each row's
 * ViewHolder lives in its tag so recycled views skip the nine lookups.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.PurchaseSearch;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class PurchaseOrderSearchAdapter extends BaseAdapter {
    private List<PurchaseSearch> data;
    private LayoutInflater inflater;
    /**
     * Used only to get the LayoutInflater, and kept as a field alongside it.
     */
    private Activity activity;

    public PurchaseOrderSearchAdapter(Activity activity, List<PurchaseSearch> data) {
        this.data = data;
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Mutates the list handed to the constructor rather than dropping the reference, so the caller
     * sees it emptied. A null list is left alone without notifying.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, which keeps getItem and getView from being called on it.
        return data == null ? 0 : data.size();
    }

    @Override
    public PurchaseSearch getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Inflated without a parent view, and the holder created above caches all nine
            // TextViews.
            convertView = inflater.inflate(R.layout.item_purchase_order_search, null);

            viewHolder.tv_billId = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_billid);
            viewHolder.tv_supplier = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_supplier);
            viewHolder.tv_creater = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_creater);
            viewHolder.tv_salesman = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_salesman);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_date);
            viewHolder.tv_orderQty = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_order_qty);
            viewHolder.tv_orderAmounts = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_order_amounts);
            viewHolder.tv_arrivalQty = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_arrival_qty);
            viewHolder.tv_arrivalAmounts = (TextView) convertView.findViewById(R.id.item_purchase_search_tv_arrival_amounts);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PurchaseSearch purchase = data.get(position);

        // The amounts arrive as strings, so they are checked before formatting.
        String aOrderAmounts = purchase.getOrderAmounts();
        String arrivalAmounts = purchase.getArrivalAmounts();

        viewHolder.tv_billId.setText(purchase.getOrderNo());
        viewHolder.tv_supplier.setText(purchase.getSupplierName());
        viewHolder.tv_creater.setText(purchase.getCreaterName());
        viewHolder.tv_salesman.setText(purchase.getSalesName());
        viewHolder.tv_date.setText(purchase.getBusinessDate());
        // The quantity strings and the text fields above are shown exactly as stored, with no
        // numeric formatting.
        viewHolder.tv_orderQty.setText(purchase.getOrderQty());
        viewHolder.tv_arrivalQty.setText(purchase.getArrivalQty());
        // recycled rows must not keep a previous row's amounts
        if (!TextUtils.isEmpty(aOrderAmounts)) {
            // TextUtils.isEmpty is true for both null and "", so ArithUtils.format with 0 only
            // ever receives a non-empty string.
            viewHolder.tv_orderAmounts.setText(ArithUtils.format(0, aOrderAmounts));
        } else {
            viewHolder.tv_orderAmounts.setText(null);
        }
        if (!TextUtils.isEmpty(arrivalAmounts)) {
            // Same handling as the ordered amount: format with 0 when present, otherwise clear the
            // field.
            viewHolder.tv_arrivalAmounts.setText(ArithUtils.format(0, arrivalAmounts));
        } else {
            viewHolder.tv_arrivalAmounts.setText(null);
        }

        return convertView;
    }

    class ViewHolder {
        TextView tv_billId, tv_supplier, tv_creater, tv_salesman, tv_date, tv_orderQty, tv_orderAmounts, tv_arrivalQty, tv_arrivalAmounts;
    }
}
