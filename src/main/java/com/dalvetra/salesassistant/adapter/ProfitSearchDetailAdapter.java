/*
 * Fills item_profit_search_detail rows from a list of ProfitDetail, one row per record. Each row
 * shows the product name, IMEI, quantity, cost, amount, profit, company and salesman, each
 * inserted into its own format string resource. The list is fixed at construction because the
 * adapter has no setter or clear method. Changes only appear if the caller mutates that same list
 * and calls notifyDataSetChanged. Rows are recycled through a ViewHolder stored in the tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ProfitDetail;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class ProfitSearchDetailAdapter extends BaseAdapter {
    private List<ProfitDetail> data;
    private LayoutInflater inflater;
    /**
     * Declared as Context although the constructor takes an Activity, and it is only used for
     * getString.
     */
    private Context context;

    public ProfitSearchDetailAdapter(Activity context, List<ProfitDetail> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list is reported as empty, so the list view never calls getItem or getView.
        return data == null ? 0 : data.size();
    }

    @Override
    public ProfitDetail getItem(int position) {
        // Has no bounds check, because callers pass positions below getCount.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_profit_search_detail, null);

            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_full_name);
            viewHolder.tv_imei = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_imei);
            viewHolder.tv_qty = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_qty);
            viewHolder.tv_cost = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_cost);
            viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_amount);
            viewHolder.tv_profit = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_profit);
            viewHolder.tv_company = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_company);
            viewHolder.tv_salesman = (TextView) convertView.findViewById(R.id.item_profit_search_detail_tv_salesman);

            // Storing the holder lets later calls with a non-null convertView skip all eight
            // findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ProfitDetail profitDetail = data.get(position);
        // The product name and IMEI are passed unchanged as resource format arguments, so a null
        // value is formatted by String.format rules.
        viewHolder.tv_name.setText(context.getString(R.string.product_full_name, profitDetail.getProductFullName()));
        viewHolder.tv_imei.setText(context.getString(R.string.imei2, profitDetail.getImei()));
        // The quantity becomes text by plain string concatenation, without the ArithUtils
        // formatting that the three money fields below receive.
        viewHolder.tv_qty.setText(context.getString(R.string.qty, profitDetail.getQty() + ""));
        viewHolder.tv_cost.setText(context.getString(R.string.cost_amount, ArithUtils.format4(2, profitDetail.getCostAmount())));
        viewHolder.tv_amount.setText(context.getString(R.string.amount, ArithUtils.format4(2, profitDetail.getAmount())));
        viewHolder.tv_profit.setText(context.getString(R.string.profit2, ArithUtils.format4(2, profitDetail.getProfit())));
        // The company and salesman names are wrapped in their own resource strings, and every
        // field is set on each call so recycled rows never keep old text.
        viewHolder.tv_company.setText(context.getString(R.string.company2, profitDetail.getCompanyName()));
        viewHolder.tv_salesman.setText(context.getString(R.string.salesman2, profitDetail.getSalesName()));

        return convertView;
    }

    class ViewHolder {
        TextView tv_name, tv_imei, tv_qty, tv_cost, tv_amount, tv_profit, tv_company, tv_salesman;
    }
}
