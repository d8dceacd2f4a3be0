/*
 * Draws, for up to maxCount DataInfo rows, a name plus two horizontal bars comparing the current
 * profit and rate with the pre profit and rate. getView writes the raw figures as text, then
 * clamps each rate into 0 to 100. It passes each clamped rate to changeViewWidth, which sizes the
 * bar as a share of 110 dp. onDataChanged replaces the shared list and triggers a redraw.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class DataProfitThirdAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<DataInfo> data;
    private int maxCount;

    public DataProfitThirdAdapter(Activity acty, List<DataInfo> data, int maxCount) {
        this.acty = acty;
        this.data = data;

        inflater = LayoutInflater.from(acty);

        this.maxCount = maxCount;
    }

    /**
     * 数据改变
     *
     * @param data
     */
    public void onDataChanged(List<DataInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Caps the rows at maxCount; a null list gives zero rows.
        return data == null ? 0 : Math.min(maxCount, data.size());
    }

    @Override
    public DataInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflates item_data_third and caches the name, the two bars and their labels in a
        // ViewHolder tag. Every lookup is cast to TextView, so each of these ids must be a
        // TextView in that layout.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_data_third, null);

            holder.tv1 = (TextView) convertView.findViewById(R.id.data_third_tv1);

            holder.view1 = (TextView) convertView.findViewById(R.id.data_first_view1);
            holder.view1Rate = (TextView) convertView.findViewById(R.id.data_first_view1_rate);
            holder.tv_view1Data1 = (TextView) convertView.findViewById(R.id.data_first_view1_data1);

            holder.view2 = (TextView) convertView.findViewById(R.id.data_first_view2);
            holder.view2Rate2 = (TextView) convertView.findViewById(R.id.data_first_view2_rate2);
            holder.tv_view2Date2 = (TextView) convertView.findViewById(R.id.data_first_view2_data2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataInfo obj = data.get(position);

        holder.tv1.setText(obj.getObjName());

        double profitRate = obj.getProfitRate();
        double preProfitRate = obj.getPreProfitRate();
        double profit = obj.getProfit();
        double preProfit = obj.getPreProfit();

        // Labels use the unclamped rates, so a profit rate of 130 still reads "130.0%" while its
        // bar stops at full width.
        holder.tv_view1Data1.setText(ArithUtils.format4(2, profit) + "   " + profitRate + "%");
        holder.tv_view2Date2.setText(ArithUtils.format4(2, preProfit) + "   " + preProfitRate + "%");

        // Clamping keeps the width factor between 0 and 1: 130 becomes 100, giving the full 110
        // dp, and -20 becomes 0, giving zero width.
        if (preProfitRate > 100) {
            preProfitRate = 100;
        } else if (preProfitRate < 0) {
            preProfitRate = 0;
        }

        if (profitRate > 100) {
            profitRate = 100;
        } else if (profitRate < 0) {
            profitRate = 0;
        }

        // Both bars are resized on every bind, so a recycled row's bar widths always match its
        // current data.
        changeViewWidth(holder.view1Rate, profitRate);
        changeViewWidth(holder.view2Rate2, preProfitRate);

        return convertView;
    }

    /**
     * Sets the bar width to rate percent of 110 dp; for rate = 50 the width is 55 dp in pixels.
     * Expects the view to sit in a RelativeLayout, as the cast requires.
     */
    private void changeViewWidth(TextView view, double rate) {
        // ArithUtils.div works on strings here, so the rate is turned into text, divided by 100,
        // and parsed back into a double factor.
        String rateStr = ArithUtils.div(String.valueOf(rate), "100");

        double d = Double.parseDouble(rateStr);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

        int width = BaseTools.dip2px(acty, 110);
        // The cast truncates: a factor of 0.333 on a 330 px width gives 109 px rather than 110.
        params.width = (int) (width * d);

        view.setLayoutParams(params);
    }

    class ViewHolder {
        TextView tv1;

        TextView view1;
        TextView view1Rate;
        TextView tv_view1Data1;
        TextView view2;
        TextView view2Rate2;
        TextView tv_view2Date2;
    }
}
