/*
 * Lists notices with three text fields per row, taken straight from each Notice: title, creator
 * name and creation time. The list is held by reference, so clear() empties the owner's list. Rows
 * are recycled through a ViewHolder that caches the three TextViews found at inflate time.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Notice;

import java.util.List;

/**
 * 公告列表：标题、发送人、发布时间
 */
public class ReadAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The fragment's listData itself; clear() empties it before page 1 is loaded again.
     */
    private List<Notice> data;

    public ReadAdapter(Activity acty, List<Notice> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * Empties the list in place rather than replacing it, so the owner's reference stays valid for
     * the next load. A null list is skipped.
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
    public Notice getItem(int position) {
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
            convertView = inflater.inflate(R.layout.item_read, parent, false);
            holder.tv_title = (TextView) convertView.findViewById(R.id.item_read_tv_title);
            holder.tv_creater = (TextView) convertView.findViewById(R.id.item_read_tv_creater);
            holder.tv_date = (TextView) convertView.findViewById(R.id.item_read_tv_date);
            // Keeping the holder in the tag lets a recycled row skip three findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every bind sets all three fields, so no text from a previous notice survives in a reused
        // row.
        Notice notice = data.get(position);
        holder.tv_title.setText(notice.getTitle());
        holder.tv_creater.setText(notice.getCreaterName());
        holder.tv_date.setText(notice.getCreateTime());
        return convertView;
    }

    /**
     * Caches the three TextViews of one inflated item_read row.
     */
    class ViewHolder {
        TextView tv_title;
        TextView tv_creater;
        TextView tv_date;
    }
}
