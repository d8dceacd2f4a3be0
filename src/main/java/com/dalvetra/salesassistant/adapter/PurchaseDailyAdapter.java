/*
 * Shows PurchaseDetail records in an expandable list where each record is a group with exactly one
 * child. getGroup and getChild return the same element. The group row shows the product name,
 * quantity, unit price and an expand arrow. The child row shows supplier, warehouse, bill id,
 * business date and salesman from that same record. onDataChanged replaces the list reference, and
 * clear empties the caller's list in place; both trigger a redraw.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.PurchaseDetail;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class PurchaseDailyAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<PurchaseDetail> groupData;
    private LayoutInflater inflater;

    public PurchaseDailyAdapter(Context context, List<PurchaseDetail> groupData) {
        this.context = context;
        this.groupData = groupData;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps in the new list without copying it. Passing null leaves zero groups.
     */
    public void onDataChanged(List<PurchaseDetail> list) {
        this.groupData = list;
        notifyDataSetChanged();
    }

    /**
     * Clears the shared list object itself, so a list the caller still holds is emptied too.
     */
    public void clear() {
        if (groupData != null) {
            groupData.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return groupData == null ? 0 : groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Guards against a null or empty list. Otherwise every group reports exactly one child,
        // whatever groupPosition is.
        if (groupData == null || groupData.size() == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public PurchaseDetail getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public PurchaseDetail getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because it can only be 0. The child shows further fields of the
        // group's own record.
        return groupData.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id equals its group's id. Because hasStableIds returns false, these
        // position-based ids are not treated as stable across data changes.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new GroupViewHolder();

            convertView = inflater.inflate(R.layout.item_purchase_daily_group, null);

            viewHolder.tv_groupName = (TextView) convertView.findViewById(R.id.item_sale_group_tv_full_name);
            viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_sale_group_iv);
            viewHolder.tv_qty = (TextView) convertView.findViewById(R.id.item_sale_group_tv_qty);
            viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.item_sale_group_tv_amount);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Every field is rewritten on each call, so a recycled group row shows only the current
        // record.
        PurchaseDetail saleInfo = groupData.get(groupPosition);

        viewHolder.tv_groupName.setText(saleInfo.getProductFullName());
        viewHolder.tv_qty.setText(ArithUtils.subZeroAndDot3(saleInfo.getQty()));
        // The amount view receives the record's unit price, formatted by format4 with 2, while the
        // quantity goes through subZeroAndDot3.
        viewHolder.tv_amount.setText(ArithUtils.format4(2, saleInfo.getUnitPrice()));

        // The arrow's background is chosen from isExpanded on every call, because a recycled row
        // may come from a group in the other state.
        viewHolder.iv.setVisibility(View.VISIBLE);
        if (isExpanded) {
            viewHolder.iv.setBackgroundResource(R.mipmap.arrow_up);
        } else {
            viewHolder.iv.setBackgroundResource(R.mipmap.arrow_down);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_purchase_daily_child, null);
            viewHolder.tv_supplier = (TextView) convertView.findViewById(R.id.item_sale_child_tv_supplier);
            viewHolder.tv_warehouse = (TextView) convertView.findViewById(R.id.item_sale_child_tv_warehouse);
            viewHolder.tv_billId = (TextView) convertView.findViewById(R.id.item_sale_child_tv_billid);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.item_sale_child_tv_date);
            viewHolder.tv_salesman = (TextView) convertView.findViewById(R.id.item_sale_child_tv_salesman);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The child reads the group's record again, and the five TextViews are all set so recycled
        // child rows never keep old values.
        PurchaseDetail saleInfo = groupData.get(groupPosition);

        viewHolder.tv_supplier.setText(saleInfo.getSupplierName());
        viewHolder.tv_warehouse.setText(saleInfo.getWarehouseName());
        viewHolder.tv_billId.setText(saleInfo.getBillId());
        viewHolder.tv_date.setText(saleInfo.getBusinessDate());
        viewHolder.tv_salesman.setText(saleInfo.getSalesName());


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the group row's three TextViews and the arrow ImageView in the tag of an inflated
     * item_purchase_daily_group view.
     */
    private class GroupViewHolder {
        TextView tv_groupName, tv_qty, tv_amount;
        ImageView iv;
    }

    class ViewHolder {
        TextView tv_supplier, tv_warehouse, tv_billId, tv_date, tv_salesman;
        TextView tv_imeis;
    }
}
