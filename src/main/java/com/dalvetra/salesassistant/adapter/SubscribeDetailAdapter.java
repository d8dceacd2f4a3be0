/*
 * Shows subscription messages with their content, their time and a read button per row. Tapping
 * the button does not change the list or the Notice. Instead it posts a MsgSubscribe event on the
 * default EventBus, carrying the row position and the message id, and the handling happens outside
 * the adapter.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MsgSubscribe;
import com.dalvetra.salesassistant.domain.Notice;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 订阅消息列表：内容、时间，点“已读”把该条消息标为已读
 */
public class SubscribeDetailAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Notice> data;

    /**
     * The list is kept by reference, so a subscriber that removes an entry must also call
     * notifyDataSetChanged for the row to go away.
     */
    public SubscribeDetailAdapter(Activity acty, List<Notice> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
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

    /**
     * position is captured at bind time. Once the list changes, notifyDataSetChanged rebinds the
     * rows, so the posted position matches the shown row again.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_subscribe_detail, parent, false);
            holder.tv_content = (TextView) convertView.findViewById(R.id.item_subs_detail_tv_content);
            holder.tv_date = (TextView) convertView.findViewById(R.id.item_subs_detail_tv_date);
            holder.btn_read = (Button) convertView.findViewById(R.id.item_subs_detail_btn_read);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so that the listener posts this notice's id, even after the holder is reused for
        // another row.
        final Notice notice = data.get(position);
        holder.tv_content.setText(notice.getContent());
        holder.tv_date.setText(notice.getCreateTime());
        // The listener is set on every bind, so a recycled row reports the message it shows now.
        // The activity marks it read on the server and then drops the row at this position.
        holder.btn_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting this event is the only effect of the click; the adapter changes no state
                // itself.
                EventBus.getDefault().post(new MsgSubscribe(position, notice.getId()));
            }
        });
        return convertView;
    }

    /**
     * Holds the two TextViews and the button found when the row was inflated.
     */
    class ViewHolder {
        TextView tv_content;
        TextView tv_date;
        Button btn_read;
    }
}
