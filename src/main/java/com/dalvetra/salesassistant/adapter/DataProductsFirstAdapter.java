/*
 * Backs a ranked list of up to maxCount DataInfo rows. Each row has a rank icon, the object name
 * and one figure chosen by the type field: formatted amount, quantity or profit. setType picks the
 * figure, and onDataChanged replaces the list and triggers a redraw; getView reads both shared
 * fields by position. setType does not notify the widget, so rows already on screen keep the old
 * figure until the next redraw.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class DataProductsFirstAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;
    private int maxCount;
    /**
     * Defaults to 0, so amounts are shown until setType is called.
     */
    private int type; //类型(0-金额 1-销量 2-利润)

    public DataProductsFirstAdapter(Activity acty, List<DataInfo> data, int maxCount) {
        this.acty = acty;
        this.data = data;

        inflater = LayoutInflater.from(acty);

        this.maxCount = maxCount;
    }

    /**
     * 数据改变
     *
     * @param data
     */
    public void onDataChanged(List<DataInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        // Caps the row count: with 10 items and maxCount 3, only positions 0 to 2 are requested; a
        // null list gives zero rows.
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

        // First use of a row inflates item_data_products_first and caches its icon and two text
        // views in a ViewHolder tag for later reuse.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_products_first, null);

            holder.iv = (ImageView) convertView.findViewById(R.id.data_products_first_iv);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_products_first_tv1);

            holder.tv2 = (TextView) convertView.findViewById(R.id.data_products_first_tv2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions 0, 1 and 2 get the first, second and third rank icons, and every later
        // position reuses the third icon. An icon is set on every call, so a recycled row never
        // keeps the icon of its former position.
        if (position == 0) {
            holder.iv.setImageResource(R.mipmap.ic_rank_first);
        } else if (position == 1) {
            holder.iv.setImageResource(R.mipmap.ic_rank_second);
        } else if (position == 2) {
            holder.iv.setImageResource(R.mipmap.ic_rank_third);
        } else {
            holder.iv.setImageResource(R.mipmap.ic_rank_third);
        }

        DataInfo obj = data.get(position);

        holder.tv1.setText(obj.getObjName());

        // A type other than 0, 1 or 2 leaves tv2 unchanged, so a recycled row would keep the
        // figure of the row it showed before.
        if (type == 0) { //金额
            // The amount goes through ArithUtils.format4 with 2 as its first argument, while
            // quantity and profit are turned into text by concatenating an empty string.
            holder.tv2.setText(ArithUtils.format4(2, obj.getAmounts()));
        } else if (type == 1) { //销量
            holder.tv2.setText(obj.getQty() + "");
        } else if (type == 2) { //利润
            holder.tv2.setText(obj.getProfit() + "");
        }

        return convertView;
    }


    class ViewHolder {
        ImageView iv;
        TextView tv1;
        TextView tv2;
    }

}
