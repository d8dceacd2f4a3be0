/*
 * Fills a list view with GoodsAnalyzeOther rows from the item_analyze layout, reusing row views
 * through a ViewHolder kept in each view's tag. Each row shows the name, an icon hidden only for
 * the "其他" row, one value and a 1-based rank. Type 1 shows the quantity; every other type shows
 * amount1 as a currency string. onDataChanged replaces the backing list, while clear empties the
 * current list in place.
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

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.GoodsAnalyzeOther;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class StoreAnalyzeOthersAdapter extends BaseAdapter {
    private List<GoodsAnalyzeOther> data;
    private LayoutInflater inflater;
    /** 1--销售数量(商品) 2--销售额(商品) 3--净销售额(营业员) 4--净销售额(门店) */
    private int type;

    public StoreAnalyzeOthersAdapter(Activity context, List<GoodsAnalyzeOther> data, int type) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
    }

    /**
     * 当数据发生变化时刷新
     * @param list list
     */
    public void onDataChanged(List<GoodsAnalyzeOther> list) {
        // Stores the reference as given, so a null list makes getCount return 0 and the next clear
        // a no-op.
        this.data = list;
        this.notifyDataSetChanged();
    }

    /**
     * 清空数据并刷新
     */
    public void clear() {
        // Empties the list object itself, so any caller still holding it also sees it empty; a
        // null list is skipped with no redraw.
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
    public GoodsAnalyzeOther getItem(int position) {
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
            convertView = inflater.inflate(R.layout.item_analyze, null);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_analyze_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_analyze_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_analyze_tv3);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_analyze_iv);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        GoodsAnalyzeOther companySaleBean = data.get(position);
        String name = companySaleBean.getName();
        viewHolder.tv1.setText(name);

        // INVISIBLE rather than GONE keeps the "其他" row aligned with the others, and the else
        // branch re-shows the icon on recycled views.
        if ("其他".equals(name)) {
            viewHolder.iv.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.iv.setVisibility(View.VISIBLE);
        }

        // Only type 1 is shown as a count; types 2, 3 and 4 all fall through to amount1, so no
        // second amount appears in this adapter.
        if (type == 1) {
            viewHolder.tv2.setText(companySaleBean.getQty()+"");
        } else {
            viewHolder.tv2.setText("￥" + ArithUtils.format4(2, companySaleBean.getAmount1()));
        }
        // tv3 holds the 1-based rank, e.g. position 4 shows "5".
        viewHolder.tv3.setText((position + 1) + "");
        return convertView;
    }

    class ViewHolder{
        TextView tv1;
        TextView tv2;
        TextView tv3;
        ImageView iv;
    }
}
