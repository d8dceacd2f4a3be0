/*
 * Lists category data rows showing each object's name, its amount and its rate of change. The
 * amount is formatted by ArithUtils.format4 with 2 as its first argument. The rate is shown in
 * parentheses with a percent sign, and its colour is switched by BaseTools.switchTextColor from
 * the same value. Rows are recycled through a ViewHolder kept in the view tag.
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
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

/**
 * 分类数据查看更多
 */
public class DataCategorySeeMoreAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;

    public DataCategorySeeMoreAdapter(Activity acty, List<DataInfo> data) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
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
        ViewHolder viewHolder;
        // Builds a row and holder only when nothing is recycled; otherwise the tagged holder is
        // reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_data_see_complete, null);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_data_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_data_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_data_tv3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DataInfo dataInfo = data.get(position);
        double amountsIncRate = dataInfo.getAmountsIncRate();
        // The colour is chosen from the raw rate before any text is set, so a recycled row takes
        // the colour of its new data.
        BaseTools.switchTextColor(acty, viewHolder.tv3, amountsIncRate);  //改变上升/下降时字体颜色

        viewHolder.tv1.setText(dataInfo.getObjName());
        viewHolder.tv2.setText(ArithUtils.format4(2, dataInfo.getAmounts()));
        // The double is joined as Java prints it, so a rate of 12.5 shows "(12.5%)" and 3 shows
        // "(3.0%)".
        viewHolder.tv3.setText("(" + amountsIncRate + "%)");

        return convertView;
    }

    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
    }

}
