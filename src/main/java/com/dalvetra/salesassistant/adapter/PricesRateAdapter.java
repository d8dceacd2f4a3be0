/*
 * Binds a list of Quote.GradeRateCommsBean entries to item_price_rate rows, one row per entry.
 * Each row shows a profit segment range, a rate and an amount. onDataChanged swaps in a new list
 * and asks the list view to redraw. A null list counts as empty, and each row keeps a ViewHolder
 * in its tag so recycled rows skip the view lookups.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Quote;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

/**
 * 分段利润
 */
public class PricesRateAdapter extends BaseAdapter {
    private Activity acty;
    private List<Quote.GradeRateCommsBean> data;
    private LayoutInflater inflater;

    public PricesRateAdapter(Activity acty, List<Quote.GradeRateCommsBean> data) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * Keeps the caller's list by reference and then notifies the view. Passing null makes getCount
     * return 0, so the list shows no rows.
     */
    public void onDataChanged(List<Quote.GradeRateCommsBean> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Quote.GradeRateCommsBean getItem(int position) {
        // Has no null or range check, because the list view only asks for positions below
        // getCount.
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

            // The row is inflated with no parent, so the parent's layout parameters are not
            // applied to the row's root at inflate time.
            convertView = inflater.inflate(R.layout.item_price_rate, null);

            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_price_rate_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_price_rate_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_price_rate_tv3);

            // The holder stored in the tag lets a recycled convertView reuse the TextViews found
            // here, which is why the else branch only reads the tag.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Quote.GradeRateCommsBean rate = data.get(position);

        // Both labels are resource strings placed in front of the formatted bounds to build the
        // segment text.
        String down = acty.getString(R.string.profit_segment_down);
        String up = acty.getString(R.string.profit_segment_up);

        String segmentDown = ArithUtils.format4(2, rate.getSegmentDown());
        String segmentUp = ArithUtils.format4(2, rate.getSegmentUp());
        // An upper bound that formats to exactly "0.00" is treated as having no upper limit, so
        // only the lower label and bound are shown. Any other value shows the lower label and
        // bound followed by the upper label and bound.
        if ("0.00".equals(segmentUp)) {
            viewHolder.tv1.setText(down + segmentDown);
        } else {
            viewHolder.tv1.setText(down + segmentDown + up + segmentUp);
        }
        // The rate is formatted with 0 as format4's first argument, while the bounds and the
        // amount use 2.
        viewHolder.tv2.setText(ArithUtils.format4(0, rate.getRate()));
        viewHolder.tv3.setText(ArithUtils.format4(2, rate.getAmounts()));
        return convertView;
    }

    class ViewHolder {
        TextView tv1, tv2, tv3;
    }
}
