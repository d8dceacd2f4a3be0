/*
 * Supplies a two-column list of up to maxCount DataInfo rows: the object name and one figure
 * chosen by the type field. The list reference comes only from the constructor. getView reads it,
 * together with the current type, each time a row is bound.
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

public class DataProductsSecondAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;
    private int maxCount;
    /**
     * Default 0 means amounts. setType does not call notifyDataSetChanged, so a change appears
     * only once the widget redraws.
     */
    private int type; //类型(0-金额 1-销量 2-利润)

    public DataProductsSecondAdapter(Activity acty, List<DataInfo> data, int maxCount) {
        this.acty = acty;
        this.data = data;

        inflater = LayoutInflater.from(acty);

        this.maxCount = maxCount;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows; otherwise the count is the smaller of maxCount and the
        // list size.
        return data == null ? 0 : Math.min(maxCount, data.size());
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

        // Creates the row once and keeps its two text views in a ViewHolder tag for reuse by later
        // binds.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_products_second, null);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_products_second_tv1);

            holder.tv2 = (TextView) convertView.findViewById(R.id.data_products_second_tv2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataInfo obj = data.get(position);

        holder.tv1.setText(obj.getObjName());

        // Types outside 0 to 2 leave tv2 as it was, which on a recycled row is the previous row's
        // figure.
        if (type == 0) { //金额
            holder.tv2.setText(ArithUtils.format4(2, obj.getAmounts()));
        } else if (type == 1) { //销量
            holder.tv2.setText(obj.getQty() + "");
        } else if (type == 2) { //利润
            holder.tv2.setText(obj.getProfit() + "");
        }

        return convertView;
    }


    class ViewHolder {
        TextView tv1;
        TextView tv2;
    }

}
