/*
 * Shows a notice's attachments as a list with one text row each, holding the attachment's name.
 * Each row is inflated once and then reused, and its TextView is kept in the row's tag so that
 * later binds skip the lookup.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.NoticeContent;

import java.util.List;

/**
 * 消息详情的附件列表，每行显示附件名称
 */
public class NoticeContentAttachAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<NoticeContent.BillAttachmentsBean> data;

    public NoticeContentAttachAdapter(Activity acty, List<NoticeContent.BillAttachmentsBean> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows instead of throwing.
        return data == null ? 0 : data.size();
    }

    @Override
    public NoticeContent.BillAttachmentsBean getItem(int position) {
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
            convertView = inflater.inflate(R.layout.item_help2, parent, false);
            tv_name = (TextView) convertView.findViewById(R.id.item_help2_tv);
            // The tag holds the TextView itself, not a holder object, so the else branch casts
            // getTag() straight to TextView.
            convertView.setTag(tv_name);
        } else {
            tv_name = (TextView) convertView.getTag();
        }
        // This runs for both fresh and recycled rows, so it overwrites whatever name a reused row
        // showed before.
        tv_name.setText(data.get(position).getName());
        return convertView;
    }
}
