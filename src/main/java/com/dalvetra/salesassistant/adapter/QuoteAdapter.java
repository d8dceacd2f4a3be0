/*
 * Shows Quote entries in item_quote rows. Each row has the product name and up to four prices,
 * each prefixed with the full-width yen sign and formatted by format4 with 2. Retail and low
 * prices are blank when null. Cost is hidden entirely when BaseTools.isOldErp() is true, and shown
 * as "~" when its value is null. onDataChanged replaces the list reference, and clear empties the
 * caller's list in place.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Quote;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class QuoteAdapter extends BaseAdapter {

    private List<Quote> data;
    /**
     * There is no cached inflater: getView calls LayoutInflater.from on this context each time a
     * new row must be created.
     */
    private Context mContext;

    public QuoteAdapter(Context context, List<Quote> data) {
        this.data = data;
        this.mContext = context;
    }

    /**
     * Takes the new list by reference. A null list makes getCount return 0.
     */
    public void onDataChanged(List<Quote> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the caller's list object itself and redraws, and does nothing when the list is null.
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
    public Object getItem(int i) {
        // Returns Object rather than Quote, so callers must cast the result.
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();

            view = LayoutInflater.from(mContext).inflate(R.layout.item_quote, null);

            viewHolder.tv_name = (TextView) view.findViewById(R.id.item_quote_tv_name);
            viewHolder.tv_costPrice = (TextView) view.findViewById(R.id.item_quote_tv_costprice);
            viewHolder.tv_checkPrice = (TextView) view.findViewById(R.id.item_quote_tv_checkprice);
            viewHolder.tv_lowestPrice = (TextView) view.findViewById(R.id.item_quote_tv_lowestprice);
            viewHolder.tv_salePrice = (TextView) view.findViewById(R.id.item_quote_tv_saleprice);

            viewHolder.llyt_cost = (LinearLayout) view.findViewById(R.id.item_quote_llyt_cost);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        Quote quote = data.get(pos);
        viewHolder.tv_name.setText(quote.getProductFullName());

        Double retailsPrice = quote.getRetailsPrice();
        // The nullable Double is checked before formatting. setText(null) clears any price left on
        // a recycled row.
        if (retailsPrice == null) {
            viewHolder.tv_checkPrice.setText(null);
        } else {
            viewHolder.tv_checkPrice.setText("￥" + ArithUtils.format4(2, retailsPrice));
        }

        Double lowPrice = quote.getLowPrice();
        if (lowPrice == null) {
            viewHolder.tv_lowestPrice.setText(null);
        } else {
            viewHolder.tv_lowestPrice.setText("￥" + ArithUtils.format4(2, lowPrice));
        }

        // The sale price has no null check and always goes straight to format4 with the yen
        // prefix.
        viewHolder.tv_salePrice.setText("￥" + ArithUtils.format4(2, quote.getSalePrice()));

        // When BaseTools.isOldErp() is true, the cost block is hidden and the cost price is not
        // written.
        if (BaseTools.isOldErp()) {
            viewHolder.llyt_cost.setVisibility(View.GONE);
        } else {
            Double costUnitPrice = quote.getCostUnitPrice();
            // A missing cost price is shown as "~" instead of a blank.
            if (costUnitPrice == null) {
                viewHolder.tv_costPrice.setText("~");
            } else {
                viewHolder.tv_costPrice.setText("￥" + ArithUtils.format4(2, quote.getCostUnitPrice()));
            }
        }

        return view;
    }

    class ViewHolder {
        TextView tv_name, tv_costPrice, tv_checkPrice, tv_lowestPrice, tv_salePrice;

        LinearLayout llyt_cost;
    }
}
