/*
 * Binds a ranked list of product sales rows, each showing the name, one figure chosen by the type
 * given at construction, and its 1-based rank. Rows are recycled through a tagged ViewHolder.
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
import com.dalvetra.salesassistant.domain.GoodsAnalyze;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class GoodsAnalyzeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * 1 shows quantity; 2 and 3 both show amount1 as currency; the value is fixed for the
     * adapter's life.
     */
    private int type;
    private List<GoodsAnalyze.ProductSaleBean> data;

    public GoodsAnalyzeAdapter(Activity context, List<GoodsAnalyze.ProductSaleBean> data, int type) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public GoodsAnalyze.ProductSaleBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            vh = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_analyze_goods_sale, null);
            vh.tv1 = (TextView) convertView.findViewById(R.id.item_analyze_goods_sale_tv1);
            vh.tv2 = (TextView) convertView.findViewById(R.id.item_analyze_goods_sale_tv2);
            vh.tv4 = (TextView) convertView.findViewById(R.id.item_analyze_goods_sale_tv4);
            vh.iv = (ImageView) convertView.findViewById(R.id.item_analyze_goods_sale_iv);
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final GoodsAnalyze.ProductSaleBean saleBean = data.get(position);

        String name = saleBean.getName();
        vh.tv1.setText(name);
        // A row named "其他" hides its icon with INVISIBLE, which keeps the space the icon takes in
        // the layout; the else branch restores the icon on recycled rows.
        if ("其他".equals(name)) {
            vh.iv.setVisibility(View.INVISIBLE);
        } else {
            vh.iv.setVisibility(View.VISIBLE);
        }
        if (type == 1) {
            // Quantity goes through ArithUtils.subZeroAndDot3; the amount branches prefix ￥ to
            // ArithUtils.format4 called with 2 as its first argument.
            vh.tv2.setText(ArithUtils.subZeroAndDot3(saleBean.getQty()));
        } else if (type == 2) {
            vh.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
        } else if (type == 3) {
            vh.tv2.setText("￥" + ArithUtils.format4(2, saleBean.getAmount1()));
        }
        // Rank comes from the list position, so the first row shows 1 and the order of data
        // decides the ranking.
        vh.tv4.setText("" + (position + 1));
        return convertView;
    }

    class ViewHolder {
        TextView tv1;
        TextView tv2;
        TextView tv4;
        ImageView iv;
    }
}
