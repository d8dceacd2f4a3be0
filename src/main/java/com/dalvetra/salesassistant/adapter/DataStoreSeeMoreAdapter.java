/*
 * Renders a ranked list of DataInfo entries, each row showing a rank badge, a name, a previous
 * amount and a current amount with a trend arrow. The row position sets both the rank number and
 * the badge colour. Comparing the current amount with the previous one picks the arrow image and
 * the text colour. Rows are recycled through a ViewHolder kept in the view tag, so every visual
 * property is set again on each bind. onDataChanged swaps the whole list and refreshes.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class DataStoreSeeMoreAdapter extends BaseAdapter {


    private List<DataInfo> data;
    private LayoutInflater inflater;
    private Activity acty;

    public DataStoreSeeMoreAdapter(Activity acty, List<DataInfo> data) {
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

        if(convertView==null){

            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_data_store_more,null);

            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.store_see_more_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.store_see_more_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.store_see_more_tv3);
            viewHolder.tv4 = (TextView) convertView.findViewById(R.id.store_see_more_tv4);
            viewHolder.iv_arrow = (ImageView) convertView.findViewById(R.id.store_see_more_iv_arrow);

            convertView.setTag(viewHolder);

        }else{
            // A recycled row may still carry the badge, arrow and colours of another position, so
            // everything below is set again on every bind.
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Positions 0, 1 and 2 get yellow, green and blue badges; every later position shares the
        // light blue one, so position 5 shows the number 6 on light blue.
        if (position == 0) {
            viewHolder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_yellow));
        } else if (position == 1) {
            viewHolder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_green));
        } else if (position == 2) {
            viewHolder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_blue));
        } else {
            viewHolder.tv1.setBackground(ContextCompat.getDrawable(acty, R.drawable.shape_circle_light_blue));
        }

        DataInfo dataInfo = data.get(position);

        double amounts = dataInfo.getAmounts();
        double preAmounts = dataInfo.getPreAmounts();
        // The rank is one-based, so position 0 displays 1. The expression is evaluated left to
        // right, so position+1 is added before it is turned into text.
        viewHolder.tv1.setText(position+1+"");
        viewHolder.tv2.setText(dataInfo.getObjName());
        viewHolder.tv3.setText(BaseTools.formatNumber(preAmounts));
        viewHolder.tv4.setText(BaseTools.formatNumber(amounts));
        // The arrow is made visible first because an earlier bind of the same recycled row may
        // have hidden it in the equal-amounts branch.
        viewHolder.iv_arrow.setVisibility(View.VISIBLE);

        // Example: previous 100 and current 120 give an up arrow and red text; 120 down to 100
        // gives a down arrow and green text; equal amounts give green text and no arrow.
        if (amounts > preAmounts) {
            viewHolder.iv_arrow.setImageResource(R.mipmap.ic_arrow_up);
            viewHolder.tv4.setTextColor(ContextCompat.getColor(acty,R.color.red_text_color));
        } else if (amounts < preAmounts) {
            viewHolder.iv_arrow.setImageResource(R.mipmap.ic_arrow_down);
            viewHolder.tv4.setTextColor(ContextCompat.getColor(acty,R.color.green_text_color));
        } else {
            viewHolder.tv4.setTextColor(ContextCompat.getColor(acty,R.color.green_text_color));
            viewHolder.iv_arrow.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder{
        TextView tv1;
        TextView tv2;
        TextView tv3;
        TextView tv4;
        ImageView iv_arrow;
    }

}
