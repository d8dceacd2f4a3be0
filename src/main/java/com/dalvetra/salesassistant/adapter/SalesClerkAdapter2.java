/*
 * Shows a ranked list of salesperson sales figures, with a fixed type choosing the columns as in
 * SalesClerkAdapter, but the list can be replaced through onDataChanged. Types 3 and 4 show
 * amount2 and, unless BaseTools reports the old ERP, amount1 as well. No examine_way setting is
 * applied here, so both amounts stay visible when both are set. Rows are recycled through a
 * ViewHolder tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.SalesmanAnalyze.SalesmanSaleBean;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

/**
 * 导购分析数据列表
 */
public class SalesClerkAdapter2 extends BaseAdapter {

    private List<SalesmanSaleBean> data;
    private LayoutInflater inflater;
    private int type;

    public SalesClerkAdapter2(Activity context, List<SalesmanSaleBean> data, int type) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
    }

    /**
     * Swaps the list reference and redraws. A null list shows an empty view.
     */
    public void onDataChanged(List<SalesmanSaleBean> list) {
        data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public SalesmanSaleBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_analyze_salas_clerk, null);
            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv3);
            viewHolder.tv4 = (TextView) convertView.findViewById(R.id.item_analyze_salesclerk_tv4);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_analyze_salesclerk_iv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // tv3 starts hidden on every bind, and only types 3 and 4 make it visible again.
        viewHolder.tv3.setVisibility(View.GONE);

        SalesmanSaleBean saleBean = data.get(position);
        String name = saleBean.getName();
        viewHolder.tv1.setText(name);
        // Rank is position plus one, so the third row shows "3". It is built as a string so
        // setText does not treat it as a resource id.
        viewHolder.tv4.setText((position + 1) + "");

        // Hides the icon for the "其他" entry but keeps its space, so the columns stay aligned.
        if ("其他".equals(name)) {
            viewHolder.iv.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.iv.setVisibility(View.VISIBLE);
        }

        // Type 1 shows the quantity and type 2 shows amount1 with the yuan sign. Types 3 and 4
        // replace the rank with amount2 in tv3.
        if (type == 1) {
            viewHolder.tv2.setText(saleBean.getQty() + "");
        } else if (type == 2) {
            viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
        } else if (type == 3) {
            viewHolder.tv4.setVisibility(View.GONE);
            viewHolder.tv3.setVisibility(View.VISIBLE);

            viewHolder.tv3.setText("￥" + ArithUtils.format4(2, saleBean.getAmount2()));
            // With the old ERP only amount2 remains. Otherwise amount1 fills tv2 beside it.
            if (BaseTools.isOldErp()) {
                viewHolder.tv2.setVisibility(View.GONE);
            } else {
                viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
            }
        } else if (type == 4) {
            // Like type 3, but the icon is hidden too. This overrides the "其他" check because it
            // runs later.
            viewHolder.tv4.setVisibility(View.GONE);
            viewHolder.iv.setVisibility(View.GONE);
            viewHolder.tv3.setVisibility(View.VISIBLE);
            viewHolder.tv3.setText("￥" + ArithUtils.format4(2, saleBean.getAmount2()));

            if (BaseTools.isOldErp()) {
                viewHolder.tv2.setVisibility(View.GONE);
            } else {
                viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
            }

        }
        return convertView;
    }

    /**
     * Holds one row's views: tv1 is the name, tv2 the first figure, tv3 the second amount, tv4 the
     * rank and iv the icon.
     */
    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        ImageView iv;
    }
}
