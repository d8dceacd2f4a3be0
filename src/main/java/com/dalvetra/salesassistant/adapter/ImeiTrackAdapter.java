/*
 * Shows the movement history of an IMEI as rows of the item_imei_track layout, one per ImeiTrack
 * record. onDataChanged swaps in a new list and clear empties the held list in place; both refresh
 * the view. getView reuses recycled rows through a ViewHolder kept as the row tag. It fills in
 * date, bill type, amount, source, destination, bill number and operator.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ImeiTrack;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

/**
 * imei轨迹列表adapter
 *
 */
public class ImeiTrackAdapter extends BaseAdapter {

    private List<ImeiTrack> data;
    private LayoutInflater inflater;

    public ImeiTrackAdapter(Activity context, List<ImeiTrack> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the held reference without copying, so later changes to the passed list appear
     * after the next refresh; null gives zero rows.
     */
    public void onDataChanged(List<ImeiTrack> list){
        this.data = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the list object itself, which is the one the caller passed in, then refreshes; does
     * nothing on null.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list, possible after onDataChanged(null), reads as zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public ImeiTrack getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views of one row, cached as the row's tag.
     */
    class ViewHolder {
        TextView tv_date;
        TextView tv_noteType;
        TextView tv_curr;
        TextView tv_from;
        TextView tv_to;
        TextView tv_noteno;
        TextView tv_operant;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // with it.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_imei_track, null);

            viewHolder.tv_date = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_date);
            viewHolder.tv_noteType = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_notetype);
            viewHolder.tv_curr = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_curr);
            viewHolder.tv_from = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_from);
            viewHolder.tv_to = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_to);
            viewHolder.tv_noteno = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_noteno);
            viewHolder.tv_operant = (TextView) convertView
                    .findViewById(R.id.item_imei_track_tv_operant);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ImeiTrack imeiTrack = data.get(position);
        String modifyUsername = imeiTrack.getModifyUserName();
        String createUsername = imeiTrack.getCreateUserName();
        // The operator is the last modifier when one is set, otherwise the creator; an empty
        // modifier name counts as unset.
        if(TextUtils.isEmpty(modifyUsername)) {
            viewHolder.tv_operant.setText(createUsername);
        } else {
            viewHolder.tv_operant.setText(modifyUsername);
        }
        viewHolder.tv_date.setText(imeiTrack.getBusinessDate());
        viewHolder.tv_noteType.setText(imeiTrack.getBillTypeName());
        // The amount gets a yuan sign after formatting by ArithUtils.format4 with 2 as its first
        // argument.
        viewHolder.tv_curr.setText("￥" + ArithUtils.format4(2, imeiTrack.getAmounts()));
        viewHolder.tv_from.setText(imeiTrack.getComeFrom());
        viewHolder.tv_to.setText(imeiTrack.getGoTo());
        viewHolder.tv_noteno.setText(imeiTrack.getBillId());

        return convertView;
    }

}
