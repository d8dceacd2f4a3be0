/*
 * Lists every DataInfo row with no cap. Each row shows the object name, the quantity, and the
 * amount formatted by ArithUtils.format4 with 2 as its first argument. onDataChanged replaces the
 * shared list and asks the widget to redraw; getView then binds each row by position from that
 * list.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class DataSalesFirstAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;

    public DataSalesFirstAdapter(Activity acty, List<DataInfo> data) {
        this.acty = acty;
        this.data = data;

        inflater = LayoutInflater.from(acty);
    }

    public void onDataChanged(List<DataInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Unlike the capped adapters, the count is the full list size; a null list gives zero
        // rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public DataInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // First use of a row inflates item_data_sales_first and stores its three text views as a
        // ViewHolder tag; later binds reuse that tag instead of looking the views up again.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_sales_first, null);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_sales_first1);

            holder.tv2 = (TextView) convertView.findViewById(R.id.data_sales_first2);

            holder.tv3 = (TextView) convertView.findViewById(R.id.data_sales_first3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataInfo obj = data.get(position);

        holder.tv1.setText(obj.getObjName());
        // Concatenating an empty string turns the quantity into text for setText.
        holder.tv2.setText(obj.getQty() + "");
        holder.tv3.setText(ArithUtils.format4(2, obj.getAmounts()));

        return convertView;
    }


    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
    }

}
