/*
 * Lists StoreAnalyze.CompanySaleBean entries as rows holding the name, one figure and a 1-based
 * row number. The type given at construction picks the figure: quantity for 1, and a
 * currency-prefixed amount otherwise. onDataChanged swaps the list, and clear empties it in place.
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
import com.dalvetra.salesassistant.domain.StoreAnalyze;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class AnalyzeAdapter extends BaseAdapter {
    private List<StoreAnalyze.CompanySaleBean> data;
    private LayoutInflater inflater;

    /**
     * 1 selects getQty; any other value selects getAmount1.
     */
    private int type;

    public AnalyzeAdapter(Activity context, List<StoreAnalyze.CompanySaleBean> data, int type) {
        this.data = data;
        inflater = LayoutInflater.from(context);

        this.type = type;
    }

    public void onDataChanged(List<StoreAnalyze.CompanySaleBean> list) {
        data = list;
        notifyDataSetChanged();
    }

    /**
     * Clears the caller's list object itself. Does nothing if no list was set.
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
    public StoreAnalyze.CompanySaleBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_analyze, null);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_analyze_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_analyze_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_analyze_tv3);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_analyze_iv);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        StoreAnalyze.CompanySaleBean companySaleBean = data.get(position);
        String name = companySaleBean.getName();
        viewHolder.tv1.setText(name);

        // The image is hidden, keeping its space, only for the row whose name is exactly 其他. The
        // check runs on every bind, so a recycled row gets its image back.
        if ("其他".equals(name))
            viewHolder.iv.setVisibility(View.INVISIBLE);
        else
            viewHolder.iv.setVisibility(View.VISIBLE);

        if (type == 1)
            viewHolder.tv2.setText("" + companySaleBean.getQty());
        else
            viewHolder.tv2.setText("￥" + ArithUtils.format4(2, companySaleBean.getAmount1()));

        // Position 0 shows "1", so the number follows list order, not any field of the bean.
        viewHolder.tv3.setText("" + (position + 1));

        return convertView;
    }

    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        ImageView iv;
    }
}
