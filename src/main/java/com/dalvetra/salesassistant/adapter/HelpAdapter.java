/*
 * Backs the list in a picker dialog whose rows are string arrays, and shows only the element at
 * index 2 of each row. onDataChanged swaps in a new list and refreshes the view, so a picker can
 * open empty and fill in later.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;

import java.util.List;

/**
 * 帮助（选择）对话框的适配器，每行是一个String[]，显示下标2的名称
 */
public class HelpAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Rows are {id, code, name}; the pickers read the whole array back through getItem.
     */
    private List<String[]> data;

    public HelpAdapter(Context context, List<String[]> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 数据改变
     */
    public void onDataChanged(List<String[]> list) {
        // The new list replaces the old reference rather than being copied into it, so later
        // changes to it show after the next notify.
        this.data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Pickers that load from the server start with null and show no rows until the reply.
        return data == null ? 0 : data.size();
    }

    @Override
    public String[] getItem(int position) {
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
            convertView = inflater.inflate(R.layout.item_help, parent, false);
            holder.tv = (TextView) convertView.findViewById(R.id.item_help_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each array must hold at least three elements, or this lookup throws.
        holder.tv.setText(data.get(position)[2]);
        return convertView;
    }

    class ViewHolder {
        TextView tv;
    }
}
