/*
 * Fills item_profit_search rows from a list of ProfitInfo. Each row shows the product's full name,
 * its quantity, cost amount, sales amount and profit. Each figure is passed as the argument of a
 * format string resource. The adapter holds the caller's list by reference, so clear() empties
 * that same list. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ProfitInfo;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class ProfitSearchAdapter extends BaseAdapter {
    private List<ProfitInfo> data;
    private LayoutInflater inflater;
    /**
     * Kept as an Activity only to resolve the format string resources in getView.
     */
    private Activity context;

    public ProfitSearchAdapter(Activity context, List<ProfitInfo> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Empties the shared list in place, so the caller's list is emptied as well. With a null list,
     * nothing happens and no redraw is requested.
     */
    public void clear() {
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
    public ProfitInfo getItem(int position) {
        // Assumes a non-null list, since it is only reached for positions below getCount.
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

            // Inflated without a parent, and the holder below caches the five TextViews for
            // recycling.
            convertView = inflater.inflate(R.layout.item_profit_search, null);

            viewHolder.tv_groupName = (TextView) convertView.findViewById(R.id.item_profit_search_tv_full_name);
            viewHolder.tv_qty = (TextView) convertView.findViewById(R.id.item_profit_search_tv_qty);
            viewHolder.tv_cost = (TextView) convertView.findViewById(R.id.item_profit_search_tv_cost);
            viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.item_profit_search_tv_amount);
            viewHolder.tv_profit = (TextView) convertView.findViewById(R.id.item_profit_search_tv_profit);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ProfitInfo profitInfo = data.get(position);
        viewHolder.tv_groupName.setText(profitInfo.getProductFullName());
        // The quantity goes through subZeroAndDot3, while cost, amount and profit go through
        // format4 with 2. The result fills the placeholder of each resource string.
        viewHolder.tv_qty.setText(context.getString(R.string.qty, ArithUtils.subZeroAndDot3(profitInfo.getQty())));
        viewHolder.tv_cost.setText(context.getString(R.string.cost_amount, ArithUtils.format4(2, profitInfo.getCostAmount())));
        viewHolder.tv_amount.setText(context.getString(R.string.amount, ArithUtils.format4(2, profitInfo.getAmount())));
        viewHolder.tv_profit.setText(context.getString(R.string.profit2, ArithUtils.format4(2, profitInfo.getProfit())));
        return convertView;
    }

    class ViewHolder {
        TextView tv_groupName, tv_qty, tv_cost, tv_amount, tv_profit;
    }
}
