/*
 * Lists WorkGoal targets per store with name, target, period, target and completed quantities and
 * two percentage rates. A watch button on each row opens StoreTaskDetailActivity for that row's
 * goal. The button passes the constructor's status, the current channelTag and the WorkGoal itself
 * as intent extras. Rows are recycled through a ViewHolder in the view's tag, and clear empties
 * the backing list in place.
 */
package com.dalvetra.salesassistant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.StoreTaskDetailActivity;
import com.dalvetra.salesassistant.domain.WorkGoal;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class StoreTaskAdapter extends BaseAdapter {
    private Activity acty;
    private List<WorkGoal> data;
    private LayoutInflater inflater;
    /**
     * Fixed at construction and forwarded unchanged as the "status" extra of every detail launch.
     */
    private int status;
    /**
     * Stays 0 until setChannelTag is called. It is read when a button is clicked, not when the row
     * is bound, so a later setChannelTag also affects buttons already on screen.
     */
    private int channelTag;

    public StoreTaskAdapter(Activity acty, List<WorkGoal> data, int status) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
        this.status = status;
    }

    /**
     * Clears the caller's list object itself; a null list is skipped without a redraw.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * No redraw is triggered, because the value is only used at click time.
     */
    public void setChannelTag(int channelTag) {
        this.channelTag = channelTag;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public WorkGoal getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_store_task, null);
            viewHolder.tv_store = (TextView) convertView.findViewById(R.id.item_my_task_tv_store);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_my_task_tv_name);
            viewHolder.tv_tjzb = (TextView) convertView.findViewById(R.id.item_my_task_tv_tjzb);
            viewHolder.tv_rwzq = (TextView) convertView.findViewById(R.id.item_my_task_tv_rwzq);
            viewHolder.tv_rwl = (TextView) convertView.findViewById(R.id.item_my_task_tv_rwl);
            viewHolder.tv_ywcrwl = (TextView) convertView.findViewById(R.id.item_my_task_tv_ywcrwl);
            viewHolder.tv_rwwcl = (TextView) convertView.findViewById(R.id.item_my_task_tv_rwwcl);
            viewHolder.tv_jdc = (TextView) convertView.findViewById(R.id.item_my_task_tv_jdc);
            viewHolder.btn_watch = (Button) convertView.findViewById(R.id.item_store_task_btn_watch);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the click listener created below can capture this row's goal.
        final WorkGoal workGoal = data.get(position);
        viewHolder.tv_name.setText(workGoal.getWorkGoalName());
        viewHolder.tv_tjzb.setText(workGoal.getWorkGoalTarget());
        viewHolder.tv_rwzq.setText(workGoal.getWorkGoalPeriod());
        viewHolder.tv_rwl.setText("" + ArithUtils.format4(0, workGoal.getWorkGoalQty()));
        viewHolder.tv_ywcrwl.setText("" + ArithUtils.format4(0, workGoal.getCompleteQty()));
        // Completion rate and variance go through formatStringToPercent, while the two quantities
        // use format4 with 0 as its first argument.
        viewHolder.tv_rwwcl.setText(ArithUtils.formatStringToPercent(workGoal.getCompleteRate()));
        viewHolder.tv_jdc.setText(ArithUtils.formatStringToPercent(workGoal.getDiffRate()));
        viewHolder.tv_store.setText(workGoal.getCompanyName());
        // A new listener replaces the old one on every bind, so a recycled button always opens the
        // goal its row currently shows.
        viewHolder.btn_watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(acty, StoreTaskDetailActivity.class);
                it.putExtra("status", status);
                // This putExtra call compiles only because WorkGoal is Serializable or Parcelable,
                // the two object types an Intent extra accepts.
                it.putExtra("workGoal", workGoal);
                it.putExtra("channelTag", channelTag);
                acty.startActivity(it);
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView tv_store;
        TextView tv_name;
        TextView tv_tjzb;
        TextView tv_rwzq;
        TextView tv_rwl;
        TextView tv_ywcrwl;
        TextView tv_rwwcl;
        TextView tv_jdc;
        Button btn_watch;

    }
}
