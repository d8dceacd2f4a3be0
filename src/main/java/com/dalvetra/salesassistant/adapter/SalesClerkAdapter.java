/*
 * Shows a ranked list of salesperson sales figures, with a fixed type that picks which figures
 * appear. Each row shows the name and, depending on type, a quantity, one amount, or two amounts
 * side by side, with rank equal to position plus one. For types 3 and 4, the BaseTools old-ERP
 * flag and the static MainActivity.examine_way hide one of the two amount columns. The list is
 * given only to the constructor, and nothing here replaces it.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.SalesmanAnalyze.SalesmanSaleBean;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

/**
 * 导购销售
 */
public class SalesClerkAdapter extends BaseAdapter {

    private List<SalesmanSaleBean> data;
    private LayoutInflater inflater;
    /**
     * Display mode: 1 shows quantity and 2 shows amount1. 3 shows both amounts without the rank,
     * and 4 is like 3 but also hides the icon. Any other value leaves name, rank and icon only.
     */
    private int type;

    public SalesClerkAdapter(Activity context, List<SalesmanSaleBean> data, int type) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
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
        // Rank comes from position, so position 0 shows "1". Building it as a string keeps setText
        // from reading the int as a resource id.
        viewHolder.tv4.setText((position + 1) + "");

        // The entry named "其他" hides its icon with INVISIBLE rather than GONE, so the icon's space
        // stays and the text lines up with the other rows.
        if ("其他".equals(name)) {
            viewHolder.iv.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.iv.setVisibility(View.VISIBLE);
        }

        if (type == 1) {
            viewHolder.tv2.setText(saleBean.getQty() + "");
        } else if (type == 2) {
            viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
        } else if (type == 3) {
            viewHolder.tv4.setVisibility(View.GONE);
            viewHolder.tv3.setVisibility(View.VISIBLE);

            viewHolder.tv3.setText("￥" + ArithUtils.format4(2, saleBean.getAmount2()));
            // On the old ERP the amount1 column is hidden. Otherwise tv2 shows amount1 next to
            // amount2 in tv3.
            if (BaseTools.isOldErp()) {
                viewHolder.tv2.setVisibility(View.GONE);
            } else {
                viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
            }

            // examine_way then narrows the row to one amount: 1 hides amount2 in tv3 and 2 hides
            // amount1 in tv2. Any other value leaves both as set above.
            if (MainActivity.examine_way == 1) {
                viewHolder.tv3.setVisibility(View.GONE);
            } else if (MainActivity.examine_way == 2) {
                viewHolder.tv2.setVisibility(View.GONE);
            }

        } else if (type == 4) {
            // Type 4 also hides the icon. This overrides the "其他" check above because it runs
            // later.
            viewHolder.tv4.setVisibility(View.GONE);
            viewHolder.iv.setVisibility(View.GONE);
            viewHolder.tv3.setVisibility(View.VISIBLE);
            viewHolder.tv3.setText("￥" + ArithUtils.format4(2, saleBean.getAmount2()));

            if (BaseTools.isOldErp()) {
                viewHolder.tv2.setVisibility(View.GONE);
            } else {
                viewHolder.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
            }

            if (MainActivity.examine_way == 1) {
                viewHolder.tv3.setVisibility(View.GONE);
            } else if (MainActivity.examine_way == 2) {
                viewHolder.tv2.setVisibility(View.GONE);
            }

        }
        return convertView;
    }

    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        ImageView iv;
    }
}
