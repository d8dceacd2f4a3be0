/*
 * Shows one product per row, by its full name. The list is held by reference, not copied, so
 * clear() empties the caller's own list, and entries the caller adds appear once
 * notifyDataSetChanged runs. Rows are recycled, with the TextView cached in each view's tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ProductHelp;

import java.util.List;

/**
 * 调拨单智能帮助的商品列表，每行显示商品全称
 */
public class ProductTransferAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The screen's listData itself; clear() empties it before a new search pages in again.
     */
    private List<ProductHelp> data;

    public ProductTransferAdapter(Activity acty, List<ProductHelp> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * A null list is left alone. Otherwise the shared list is emptied in place, and the ListView
     * is told to redraw with zero rows.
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
    public ProductHelp getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across clear() and a reload.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_name;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_help2, parent, false);
            tv_name = (TextView) convertView.findViewById(R.id.item_help2_tv);
            convertView.setTag(tv_name);
        } else {
            tv_name = (TextView) convertView.getTag();
        }
        // This uses the same item_help2 row layout as the attachment list; only the text shown
        // differs.
        tv_name.setText(data.get(position).getFullName());
        return convertView;
    }
}
