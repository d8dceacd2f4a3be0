/*
 * Shows one row per salesperson for a work goal, with the name, the target quantity, the
 * completion rate and a variance rate coloured by its sign. Row views are reused through a
 * ViewHolder kept in the view's tag. onDataChanged swaps the backing list and asks the list to
 * redraw.
 */
package com.dalvetra.salesassistant.adapter;

import android.annotation.SuppressLint;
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

public class StoreTaskDetailAdapter extends BaseAdapter {
	private Activity acty;
	private List<WorkGoal> data;
	private LayoutInflater inflater;
	public StoreTaskDetailAdapter(Activity acty, List<WorkGoal> data) {
		this.acty = acty;
		this.data = data;
		this.inflater = LayoutInflater.from(acty);
	}

	/**
	 * Keeps the given reference, so null yields an empty list through getCount.
	 */
	public void onDataChanged(List<WorkGoal> list) {
		this.data = list;
		this.notifyDataSetChanged();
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

	@SuppressLint({ "ViewHolder", "SetTextI18n" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_store_task_detail, null);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_task_detail_tv_saleman);
			viewHolder.tv_rwl = (TextView) convertView.findViewById(R.id.item_task_detail_tv_rwl);
			viewHolder.tv_rwwcl = (TextView) convertView.findViewById(R.id.item_task_detail_tv_wcl);
			viewHolder.tv_jdc = (TextView) convertView.findViewById(R.id.item_task_detail_tv_jdc);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		WorkGoal workGoal = data.get(position);
		viewHolder.tv_name.setText(workGoal.getSalesName());
		viewHolder.tv_rwl.setText(""+ArithUtils.format4(0,workGoal.getWorkGoalQty()));
		viewHolder.tv_rwwcl.setText(ArithUtils.formatStringToPercent(workGoal.getCompleteRate()));
		// The same double feeds both the colour choice and the percent text, so the two always
		// agree.
		double diffRate = workGoal.getDiffRate();
		// Negative values are red and zero or above are blue, e.g. -0.05 is red and 0 is blue;
		// both branches set a colour so a recycled row never keeps the last row's colour.
		if (diffRate < 0) {
			viewHolder.tv_jdc.setTextColor(ContextCompat.getColor(acty, R.color.red));
		} else {
			viewHolder.tv_jdc.setTextColor(ContextCompat.getColor(acty, R.color.blue_text_color));
		}
		viewHolder.tv_jdc.setText(ArithUtils.formatStringToPercent(diffRate));
		return convertView;
	}

	class ViewHolder{
		TextView tv_name;
		TextView tv_rwl;
		TextView tv_rwwcl;
		TextView tv_jdc;
	}
}
