/*
 * Lists every DataInfo row without a cap. Each row shows the name, the quantity, the formatted
 * amount, the quantity rate as a percentage, and a MyProgressBar filled to that rate.
 * onDataChanged swaps the shared list and requests a redraw, and getView reads from it by
 * position.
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

public class DataSalesSecondAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;

    public DataSalesSecondAdapter(Activity acty, List<DataInfo> data, int maxCount) {
        this.acty = acty;
        this.data = data;

        inflater = LayoutInflater.from(acty);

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
        // Every row in the list is shown; a null list gives zero rows.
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

        // Inflates item_data_sales_second once and caches the four labels and the progress bar in
        // a ViewHolder tag for recycled rows.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_sales_second, null);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_sales_second_tv1);

            holder.tv2 = (TextView) convertView.findViewById(R.id.data_sales_second_tv2);

            holder.tv3 = (TextView) convertView.findViewById(R.id.data_sales_second_tv3);

            holder.tv4 = (TextView) convertView.findViewById(R.id.data_sales_second_tv4);

            holder.myProgressBar = (MyProgressBar) convertView.findViewById(R.id.item_data_pb);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataInfo obj = data.get(position);

        // The quantity rate is read once and used for both the percent label and the bar, so the
        // two always agree.
        double qtyRate = obj.getQtyRate();

        holder.tv1.setText(obj.getObjName());
        holder.tv2.setText(obj.getQty() + "");
        // The amount goes through BaseTools.formatNumber, while the quantity is plain
        // concatenation.
        holder.tv3.setText(BaseTools.formatNumber(obj.getAmounts()));
        holder.tv4.setText(qtyRate + "%");
        holder.myProgressBar.setProgress(qtyRate);

        return convertView;
    }


    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        MyProgressBar myProgressBar;
    }

}
