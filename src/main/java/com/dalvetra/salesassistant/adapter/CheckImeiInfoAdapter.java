/*
 * Shows a product's IMEI codes as a numbered list for CheckImeiInfoActivity, with an optional
 * delete button on each row. Delete mode is off until setDeleteStatus(1). That setter does not
 * refresh the list, so rows already drawn keep their old state until the next getView. A delete
 * tap removes the entry from the list and passes the old position and IMEI to the activity's
 * delete, and the adapter itself does not notify.
 */
package com.dalvetra.salesassistant.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.CheckImeiInfoActivity;
import com.dalvetra.salesassistant.domain.ProductDetail;

import java.util.List;

/**
 * 商品核对IMEI码列表
 */
public class CheckImeiInfoAdapter extends BaseAdapter {


    private CheckImeiInfoActivity acty;
    private LayoutInflater inflater;
    private List<ProductDetail.ImeisBean> data;
    /**
     * 1是显示删除，其他不显示删除
     */
    private int isDeleteStatus;

    public CheckImeiInfoAdapter(CheckImeiInfoActivity acty, List<ProductDetail.ImeisBean> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
        this.acty = acty;
    }

    public void onDataChanged(List<ProductDetail.ImeisBean> list) {
        // Swaps to the new list reference and redraws; the old list is left untouched.
        data = list;
        notifyDataSetChanged();
    }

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
    public ProductDetail.ImeisBean getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_check_info, null);
            viewHolder.tv_number = (TextView) convertView.findViewById(R.id.item_check_info_tv_number);
            viewHolder.tv_imei = (TextView) convertView.findViewById(R.id.item_check_info_tv_imei);
            viewHolder.ibtn_del = (ImageButton) convertView.findViewById(R.id.item_check_info_ibtn_del);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ProductDetail.ImeisBean imeisBean = data.get(position);
        // Numbers are 1-based: position 0 shows "1".
        viewHolder.tv_number.setText(position+1+"");
        viewHolder.tv_imei.setText(imeisBean.getImei());

        if (isDeleteStatus == 1) {
            viewHolder.ibtn_del.setVisibility(View.VISIBLE);
            viewHolder.ibtn_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is changed before the activity is told, so delete sees the list
                    // without this IMEI; position is the index captured when the row was bound.
                    data.remove(position);
                    acty.delete(position, imeisBean.getImei());
                }
            });
        } else {
            viewHolder.ibtn_del.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView tv_number;
        TextView tv_imei;
        ImageButton ibtn_del;
    }

    public void setDeleteStatus(int isDeleteStatus) {
        // Values other than 1 hide the buttons. No redraw is triggered here.
        this.isDeleteStatus = isDeleteStatus;
    }

}
