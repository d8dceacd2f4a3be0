/*
 * Binds a list of DataInfo rows into a list view, each row showing a name, a quantity and a
 * bracketed percentage rate. Rows are inflated once and then recycled; each recycled row keeps a
 * ViewHolder in its tag, so its three TextViews are looked up only when the row is inflated.
 * onDataChanged swaps the whole list and refreshes the attached view.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class DataSeeCompleteAdapter extends BaseAdapter{

    private List<DataInfo> data;
    private LayoutInflater inflater;
    private Activity acty;

    public DataSeeCompleteAdapter(Activity acty,List<DataInfo> data) {
        this.acty = acty;
        this.data = data;
        this.inflater = LayoutInflater.from(acty);
    }

    /**
     * Keeps the caller's list reference rather than a copy; a null list is allowed and shows as
     * zero rows.
     */
    public void onDataChanged(List<DataInfo> list){
        this.data = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data==null?0:data.size();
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
            convertView = inflater.inflate(R.layout.item_data_see_complete,null);

            viewHolder.tv1 = (TextView) convertView.findViewById(R.id.item_data_tv1);
            viewHolder.tv2 = (TextView) convertView.findViewById(R.id.item_data_tv2);
            viewHolder.tv3 = (TextView) convertView.findViewById(R.id.item_data_tv3);

            convertView.setTag(viewHolder);

        }else{
            // A recycled row already holds the ViewHolder that was attached to its tag when it was
            // first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DataInfo dataInfo = data.get(position);
        double qtyIncRate = dataInfo.getQtyIncRate();
        // The rate text is whatever BaseTools.switchTextColor returns for this rate, which also
        // receives tv3; a returned 12.5 is shown as (12.5%).
        String qtyIncRateStr = BaseTools.switchTextColor(acty,viewHolder.tv3,qtyIncRate);
        viewHolder.tv1.setText(dataInfo.getObjName());
        // Concatenating an empty string converts the quantity to its string form before display.
        viewHolder.tv2.setText(dataInfo.getQty()+"");
        viewHolder.tv3.setText("("+qtyIncRateStr+"%)");

        return convertView;
    }

    class ViewHolder{
        TextView tv1;
        TextView tv2;
        TextView tv3;
    }


}
