/*
 * Builds rows that compare a current and a previous quantity for each DataInfo. Each quantity is
 * shown as a number with its rate and as a horizontal bar whose width follows that rate. getView
 * fills in the texts from the raw values, clamps both rates to the range 0 to 100, and passes them
 * to changeViewWidth. changeViewWidth scales a bar against a fixed full width of 110 dp. Rows are
 * recycled through a ViewHolder stored in the view tag.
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

public class DataThirdAdapter extends BaseAdapter {

    private List<DataInfo> data;
    private LayoutInflater inflater;
    private Activity acty;

    public DataThirdAdapter(Activity acty, List<DataInfo> data, int maxCount) {
        this.acty = acty;
        this.data = data;
        this.inflater = LayoutInflater.from(acty);
    }

    public void onDataChanged(List<DataInfo> list) {
        this.data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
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

        ViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_data_third, null);

            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.data_third_tv1);
            viewHolder.view1 = (TextView) convertView.findViewById(R.id.data_first_view1);
            viewHolder.view1Rate = (TextView) convertView.findViewById(R.id.data_first_view1_rate);
            viewHolder.tv_view1Data1 = (TextView) convertView.findViewById(R.id.data_first_view1_data1);
            viewHolder.view2 = (TextView) convertView.findViewById(R.id.data_first_view2);
            viewHolder.view2Rate2 = (TextView) convertView.findViewById(R.id.data_first_view2_rate2);
            viewHolder.tv_view2Date2 = (TextView) convertView.findViewById(R.id.data_first_view2_data2);


            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DataInfo dataInfo = data.get(position);

        viewHolder.tv1.setText(dataInfo.getObjName());

        // The texts show the unclamped quantity and rate, so a rate of 130 still reads 130% while
        // its bar stops at full width.
        viewHolder.tv_view1Data1.setText(dataInfo.getQty() + "   " + dataInfo.getQtyRate() + "%");
        viewHolder.tv_view2Date2.setText(dataInfo.getPreQty() + "   " + dataInfo.getPreQtyRate() + "%");

        double rate1 = dataInfo.getQtyRate();
        double rate2 = dataInfo.getPreQtyRate();

        // Clamping keeps each bar between zero width and the full 110 dp. Without it, widths could
        // fall outside that range, including negative values, which LayoutParams reads as special
        // sizing constants.
        if (rate1 > 100) rate1 = 100;
        else if (rate1 < 0) rate1 = 0;

        if (rate2 > 100) rate2 = 100;
        else if (rate2 < 0) rate2 = 0;

        changeViewWidth(viewHolder.view1Rate, rate1);
        changeViewWidth(viewHolder.view2Rate2, rate2);

        return convertView;
    }

    //根据占比动态设置view的长度
    private void changeViewWidth(TextView view, double rate) {

        // The rate is divided by 100 through ArithUtils.div on decimal strings and parsed back,
        // which gives the fraction of the full width; a rate of 45 becomes 0.45.
        String rateStr = ArithUtils.div(String.valueOf(rate), "100");
        double d = Double.parseDouble(rateStr);
        // The cast requires the bar's parent to be a RelativeLayout. The params are changed in
        // place and then set again so the new width takes effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        int maxWidth = BaseTools.dip2px(acty, 110);
        // The product is truncated toward zero: if dip2px returns 330 for 110 dp, a rate of 45
        // gives (int)(330 * 0.45) = 148.
        layoutParams.width = (int) (maxWidth * d);

        view.setLayoutParams(layoutParams);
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
