/*
 * Lists stock rows, one per DataInfo. Each row shows the name, the stock quantity and its
 * percentage, with a MyProgressBar set to that percentage. Rows are inflated once and reused
 * through a ViewHolder tag. clear() empties the shared list and refreshes, and the caller then
 * refills the list and notifies again.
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
import com.dalvetra.salesassistant.widget.MyProgressBar;

import java.util.List;

/**
 * 数据看板-库存：每行显示名称、库存数量和库存占比，进度条按占比显示
 */
public class DataInventoryFirstAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The fragment's own list; clear() empties it, so the next reload starts from no rows.
     */
    private List<DataInfo> data;

    public DataInventoryFirstAdapter(Activity acty, List<DataInfo> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * When the list is null nothing is cleared and no refresh is requested.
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
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating without a parent drops the root layout params of item_data_first, so the
            // list gives the row default ones.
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
        // Stock quantity is an int, so it is turned into text before setText.
        holder.tv2.setText(obj.getStockQty() + "");
        // The rate is shown as the number followed by "%", so 25 gives "25%". The same value goes
        // to the bar unscaled, so the text and the bar agree.
        holder.tv3.setText(obj.getStockQtyRate() + "%");
        holder.myProgressBar.setProgress(obj.getStockQtyRate());
        return convertView;
    }

    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        MyProgressBar myProgressBar;
    }
}
