/*
 * Feeds a list widget with at most maxCount DataInfo rows. Each row shows the object name, the
 * formatted amount, the amount rate as a percentage and a MyProgressBar filled to that rate.
 * onDataChanged replaces the whole list and tells the widget to redraw. getView then reads rows
 * from the shared data field by position.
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
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.MyProgressBar;

import java.util.List;

public class DataFirstAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;
    /**
     * Upper bound on the number of visible rows: with maxCount 5 and 8 items, getCount returns 5,
     * so only positions 0 to 4 are ever bound.
     */
    private int maxCount;

    public DataFirstAdapter(Activity acty, List<DataInfo> data, int maxCount) {
        this.acty = acty;
        this.data = data;

        inflater = LayoutInflater.from(acty);

        this.maxCount = maxCount;
    }

    /**
     * Keeps the new list reference instead of copying it; passing null makes getCount return 0.
     */
    public void onDataChanged(List<DataInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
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

        // Builds the row once and stores its child views in a ViewHolder kept as the view's tag,
        // so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_first, null);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_first_tv1);

            holder.tv2 = (TextView) convertView.findViewById(R.id.data_first_tv2);

            holder.tv3 = (TextView) convertView.findViewById(R.id.data_first_tv3);

            holder.myProgressBar = (MyProgressBar) convertView.findViewById(R.id.item_data_pb);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataInfo obj = data.get(position);

        holder.tv1.setText(obj.getObjName());
        holder.tv2.setText(BaseTools.formatNumber(obj.getAmounts()));
        // The same rate feeds both the label, with a trailing % sign, and the progress bar, so the
        // two always agree.
        holder.tv3.setText(obj.getAmountsRate() + "%");
        holder.myProgressBar.setProgress(obj.getAmountsRate());

        return convertView;
    }


    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        MyProgressBar myProgressBar;
    }

}
