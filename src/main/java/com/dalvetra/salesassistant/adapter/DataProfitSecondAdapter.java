/*
 * Shows a numbered ranking of up to maxCount DataInfo rows. Each row has a colored circular badge
 * holding the rank, the object name, and the profit formatted by BaseTools.formatNumber.
 * onDataChanged replaces the shared list and triggers a redraw, after which getView binds each row
 * by position. The badge color and number depend only on the position, not on the data.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class DataProfitSecondAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;
    private int maxCount;

    public DataProfitSecondAdapter(Activity acty, List<DataInfo> data, int maxCount) {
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

    @Override
    public int getCount() {
        // A null list gives zero rows; otherwise the count is min(maxCount, data.size()), e.g. 3
        // for a list of 7 with maxCount 3.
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

        // Inflates item_data_second and caches its three text views in a ViewHolder tag; a
        // convertView handed back by the widget is expected to carry such a tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_second, null);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_second_tv1);
            holder.tv2 = (TextView) convertView.findViewById(R.id.data_second_tv2);
            holder.tv3 = (TextView) convertView.findViewById(R.id.data_second_tv3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions 0, 1 and 2 get yellow, green and blue circles, and all others get light blue.
        // Every branch sets a background, so a recycled row never keeps its old color.
        if (position == 0) {
            holder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_yellow));
        } else if (position == 1) {
            holder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_green));
        } else if (position == 2) {
            holder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_blue));
        } else {
            holder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_light_blue));
        }

        DataInfo obj = data.get(position);

        // position + 1 is added as an int before the string concatenation, so position 0 shows "1"
        // and position 9 shows "10".
        holder.tv1.setText(position + 1 + "");
        holder.tv2.setText(obj.getObjName());
        // Shows profit, where the otherwise identical DataSecondAdapter shows amounts.
        holder.tv3.setText(BaseTools.formatNumber(obj.getProfit()));

        return convertView;
    }


    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
    }

}
