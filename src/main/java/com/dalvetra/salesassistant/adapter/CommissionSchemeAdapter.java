/*
 * Shows commission schemes one per row, giving category, name, start date, end date and remark
 * straight from each CommissionScheme. Rows are recycled through a ViewHolder kept in the view
 * tag. onDataChanged swaps in a new list and redraws, while clear empties the current list in
 * place. A null list counts as no rows.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.CommissionScheme;

import java.util.List;

/**
 * 提成方案详情
 */
@Deprecated
public class CommissionSchemeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CommissionScheme> data;

    public CommissionSchemeAdapter(Activity acty, List<CommissionScheme> data) {
        this.data = data;
        // Only the inflater is taken from the activity.
        inflater = LayoutInflater.from(acty);
    }

    public void onDataChanged(List<CommissionScheme> list) {
        // Replaces the reference instead of copying, so later changes to the passed list show
        // after the next redraw.
        data = list;
        notifyDataSetChanged();
    }

    public void clear() {
        // Clears the list object the adapter currently holds, which may be the caller's own list.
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
    public CommissionScheme getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Inflates only when no recycled view is given; a reused view brings its holder back
        // through getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_commission_scheme, null);
            viewHolder.tv_ccName = (TextView) convertView.findViewById(R.id.item_scheme_tv_ccname);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_scheme_tv_name);
            viewHolder.tv_dateStart = (TextView) convertView.findViewById(R.id.item_scheme_tv_date_start);
            viewHolder.tv_dateEnd = (TextView) convertView.findViewById(R.id.item_scheme_tv_date_end);
            viewHolder.tv_remark = (TextView) convertView.findViewById(R.id.item_scheme_tv_remark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The dates are set as the strings the scheme returns, with no formatting here.
        CommissionScheme scheme = data.get(i);
        viewHolder.tv_ccName.setText(scheme.getCcName());  //方案类别
        viewHolder.tv_name.setText(scheme.getName());  //方案名称
        viewHolder.tv_dateStart.setText(scheme.getDateStart());  //开始日期
        viewHolder.tv_dateEnd.setText(scheme.getDateEnd());  //结束日期
        viewHolder.tv_remark.setText(scheme.getRemark());  //备注

        return convertView;
    }

    class ViewHolder {
        TextView tv_ccName;
        TextView tv_name;
        TextView tv_dateStart;
        TextView tv_dateEnd;
        TextView tv_remark;
    }
}
