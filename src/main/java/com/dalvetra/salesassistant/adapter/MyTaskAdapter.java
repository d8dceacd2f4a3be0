/*
 * Shows WorkGoal records in item_my_task rows: name, target, period, quantities, completion rate
 * and a progress difference. Quantities are formatted by ArithUtils.format4 with 0 as its first
 * argument, and both rates by ArithUtils.formatStringToPercent. The difference is coloured red
 * when negative and blue otherwise. The colour is set again on every bind, so a recycled row never
 * keeps the previous row's colour. Rows are reused through a ViewHolder kept as the row tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.WorkGoal;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class MyTaskAdapter extends BaseAdapter {

    private List<WorkGoal> data;
    private LayoutInflater inflater;
    /**
     * Kept as the Context used to resolve the text colours.
     */
    private Activity       acty;

    public MyTaskAdapter(Activity acty, List<WorkGoal> data) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * Empties the list passed to the constructor in place and refreshes; does nothing when it is
     * null.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public WorkGoal getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is only the position, so it is not stable when the list changes.
        return position;
    }

    /**
     * Child views of one row, cached as the row's tag.
     */
    class ViewHolder {
        TextView tv_name;
        TextView tv_tjzb;
        //任务周期
        TextView tv_rwzq;
        TextView tv_rwl;
        //已完成任务量
        TextView tv_ywcrwl;
        TextView tv_rwwcl;
        //进度差
        TextView tv_jdc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // back through getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_my_task, null);

            viewHolder.tv_name = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_name);
            viewHolder.tv_tjzb = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_tjzb);
            viewHolder.tv_rwzq = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_rwzq);
            viewHolder.tv_rwl = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_rwl);
            viewHolder.tv_ywcrwl = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_ywcrwl);
            viewHolder.tv_rwwcl = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_rwwcl);
            viewHolder.tv_jdc = (TextView) convertView
                    .findViewById(R.id.item_my_task_tv_jdc);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WorkGoal workGoal = data.get(position);
        viewHolder.tv_name.setText(workGoal.getWorkGoalName());
        viewHolder.tv_tjzb.setText(workGoal.getWorkGoalTarget());
        viewHolder.tv_rwzq.setText(workGoal.getWorkGoalPeriod());
        // The trailing "" turns the formatted result into a string before setText.
        viewHolder.tv_rwl.setText(ArithUtils.format4(0, workGoal.getWorkGoalQty()) + "");
        viewHolder.tv_ywcrwl.setText(ArithUtils.format4(0, workGoal.getCompleteQty()) + "");
        viewHolder.tv_rwwcl.setText(ArithUtils
                .formatStringToPercent(workGoal.getCompleteRate()));
        // Zero counts as on track: only a value below zero, such as -0.05, turns the text red,
        // while 0 and above use the blue colour.
        double diffRate = workGoal.getDiffRate();
        if(diffRate < 0) {
            viewHolder.tv_jdc.setTextColor(ContextCompat.getColor(acty, R.color.red));
        } else {
            viewHolder.tv_jdc.setTextColor(ContextCompat.getColor(acty, R.color.blue_text_color));
        }
        viewHolder.tv_jdc.setText(ArithUtils
                .formatStringToPercent(diffRate));

        return convertView;
    }

}
