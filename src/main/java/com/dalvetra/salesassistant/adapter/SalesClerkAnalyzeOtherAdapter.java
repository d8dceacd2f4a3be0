/*
 * Binds a list of GoodsAnalyzeOther rows into a list view through the BaseAdapter contract. Each
 * row view is inflated once from item_analyze_salas_clerk, and its child views are cached in a
 * ViewHolder stored as the view's tag for reuse. The type given at construction picks what is
 * shown: type 1 shows a quantity, type 2 one amount, and types 3 and 4 two amounts. For types 3
 * and 4 the visible amounts also depend on MainActivity.examine_way, and for type 4 on
 * BaseTools.isOldErp(). onDataChanged swaps the whole list and redraws, and getCount treats a null
 * list as empty.
 */
package com.dalvetra.salesassistant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.GoodsAnalyzeOther;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class SalesClerkAnalyzeOtherAdapter extends BaseAdapter {
	private List<GoodsAnalyzeOther> data;
	private LayoutInflater inflater;
	/** 1--销售数量(商品) 2--销售额(商品) 3--净销售额(营业员) 4--净销售额(门店) */
	private int type;

	public SalesClerkAnalyzeOtherAdapter(Activity context, List<GoodsAnalyzeOther> data, int type) {
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		this.type = type;
	}

	/**
	 * 当数据发生变化时刷新
	 * @param list
	 */
	public void onDataChanged(List<GoodsAnalyzeOther> list) {
		// Keeps the caller's list reference as is, so later edits to that list show on the next
		// redraw; passing null makes getCount return 0.
		this.data = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public GoodsAnalyzeOther getItem(int position) {
		// There is no null check here, unlike getCount, so callers may only ask for positions
		// below getCount().
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow row order rather than the item and change
		// when the list is replaced.
		return position;
	}

	@SuppressLint({ "ViewHolder", "SetTextI18n" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_analyze_salas_clerk, null);
			viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv1);
			viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv2);
			viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv3);
			viewHolder.tv4 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv4);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_analyze_salesclerk_iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		GoodsAnalyzeOther saleBean = data.get(position);
		String name = saleBean.getName();
		viewHolder.tv1.setText(name);
		// The aggregated "其他" row gets no icon. INVISIBLE keeps the icon's space so its columns
		// line up with the other rows, and the else branch restores the icon on a recycled view.
		if ("其他".equals(name)) {
			viewHolder.iv.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.iv.setVisibility(View.VISIBLE);
		}
		// A type outside 1–4 writes neither tv2 nor tv3, so those views keep whatever a recycled
		// row last held.
		if (type == 1) {
			viewHolder.tv2.setText(saleBean.getQty()+"");
		} else if (type == 2) {
			viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
		} else if (type == 3) {
			// tv3 and tv2 are made visible first because a recycled row may have had them hidden
			// by the examine_way check.
			viewHolder.tv3.setVisibility(View.VISIBLE);
			viewHolder.tv2.setVisibility(View.VISIBLE);
			viewHolder.tv3.setText("￥" + ArithUtils.format4(2, saleBean.getAmount2()));
			viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
			// With examine_way 1 only amount1 stays in tv2, with 2 only amount2 stays in tv3, and
			// any other value leaves both shown.
			if (MainActivity.examine_way == 1) {
				viewHolder.tv3.setVisibility(View.GONE);
			} else if (MainActivity.examine_way == 2) {
				viewHolder.tv2.setVisibility(View.GONE);
			}
		} else if (type == 4) {
			// GONE here overrides the "其他" check above and collapses the icon's space for every
			// store row.
			viewHolder.iv.setVisibility(View.GONE);
			viewHolder.tv3.setVisibility(View.VISIBLE);
			viewHolder.tv3.setText("￥"+ ArithUtils.format4(2,saleBean.getAmount2()));
			viewHolder.tv2.setVisibility(View.VISIBLE);
			// In the isOldErp case tv2 is hidden and its text is not refreshed.
			if (BaseTools.isOldErp()) {
				viewHolder.tv2.setVisibility(View.GONE);
			} else {
				viewHolder.tv2.setText("￥"+ ArithUtils.format4(2,saleBean.getAmount1()));
			}

			if (MainActivity.examine_way == 1) {
				viewHolder.tv3.setVisibility(View.GONE);
			} else if (MainActivity.examine_way == 2) {
				viewHolder.tv2.setVisibility(View.GONE);
			}
		}
		// Rank is 1-based, e.g. position 0 shows "1".
		viewHolder.tv4.setText((position + 1) + "");
		return convertView;
	}

	class ViewHolder{
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		ImageView iv;
	}
}
