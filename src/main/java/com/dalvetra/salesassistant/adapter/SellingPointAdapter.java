/*
 * Shows product search results. Each row is a String array, and only index 1 is displayed. The
 * list is shared by reference with the caller, and clear() empties it in place. Rows reuse their
 * TextView from the view tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;

import java.util.List;

/**
 * 商品搜索结果，每行是{商品id, 商品全称, ...}，显示商品全称
 */
public class SellingPointAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The screen's listData itself; clear() empties it before a new search pages in again.
     */
    private List<String[]> data;

    public SellingPointAdapter(Activity acty, List<String[]> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * A null list is left untouched. Otherwise the caller's list is emptied and the view
     * refreshed, so no rows show until new results are added.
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
    public String[] getItem(int position) {
        // Returns the whole array, not just the displayed name, so callers can reach every column.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_name;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_selling_point, parent, false);
            tv_name = (TextView) convertView.findViewById(R.id.selling_point_tv_type);
            convertView.setTag(tv_name);
        } else {
            tv_name = (TextView) convertView.getTag();
        }
        // Each array needs at least two entries; a shorter one throws
        // ArrayIndexOutOfBoundsException here.
        tv_name.setText(data.get(position)[1]);
        return convertView;
    }
}
