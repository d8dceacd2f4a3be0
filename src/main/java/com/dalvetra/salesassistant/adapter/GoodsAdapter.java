/*
 * Feeds an ExpandableListView with inventory: each Inventory is a group row showing product name,
 * total quantity, an expand arrow and optionally cost figures. Each of its warehouse details is a
 * child row with the warehouse name and quantity. The list held in groupData is the single source
 * for counts and rows; onDataChanged swaps it and clear empties it, and both then ask the list to
 * redraw. The cost section depends on the isShowCost flag, which showMoney sets and getGroupView
 * reads each time a group row is bound.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Inventory;

import java.util.List;

public class GoodsAdapter extends BaseExpandableListAdapter {

    private Context context;

    private List<Inventory> groupData;
    private LayoutInflater inflater;
    /**
     * Read only in getGroupView, and showMoney does not notify, so a change shows once rows are
     * rebound, for example after onDataChanged or notifyDataSetChanged.
     */
    private boolean isShowCost;

    public GoodsAdapter(Context context, List<Inventory> groupData) {
        this.context = context;
        this.groupData = groupData;
    }

    public void showMoney(boolean flag) {
        isShowCost = flag;
    }

    /**
     * Keeps a reference to the given list rather than a copy, so later changes the caller makes to
     * that list show up at the next redraw.
     */
    public void onDataChanged(List<Inventory> list) {
        this.groupData = list;
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list object itself, the one passed to the constructor or onDataChanged, so the
     * caller's list is emptied too; a null list is left alone and no redraw is asked for.
     */
    public void clear() {
        if (groupData != null) {
            groupData.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return groupData == null ? 0 : groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;

        // A null or empty group list, or a group whose warehouse list is null, yields 0 children.
        if (groupData != null && groupData.size() != 0) {
            List<Inventory.WarehouseDetailsBean> detailsBeanList = groupData.get(groupPosition).getWarehouseDetails();
            count = detailsBeanList == null ? 0 : detailsBeanList.size();
        }

        return count;
    }

    @Override
    public Inventory getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public Inventory.WarehouseDetailsBean getChild(int groupPosition, int childPosition) {
        return groupData.get(groupPosition).getWarehouseDetails().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupHolder = null;
        // View holder pattern: a new row is inflated and its subviews are found once, then stored
        // as the tag; a recycled convertView reuses the tag's holder and skips findViewById.
        if (convertView == null) {
            groupHolder = new GroupViewHolder();

            convertView = LayoutInflater.from(context).inflate(R.layout.item_goods_group, null);
            groupHolder.tv_groupName = (TextView) convertView.findViewById(R.id.item_goods_group_tv_name);
            groupHolder.tv_amount = (TextView) convertView.findViewById(R.id.item_goods_group_tv_amount);
            groupHolder.iv = (ImageView) convertView.findViewById(R.id.item_goods_group_iv);
            groupHolder.llyt_cost = (LinearLayout) convertView.findViewById(R.id.item_goods_group_llyt_cost);
            groupHolder.tv_cost1 = (TextView) convertView.findViewById(R.id.item_goods_group_tv_cost1);
            groupHolder.tv_cost2 = (TextView) convertView.findViewById(R.id.item_goods_group_tv_cost2);

            convertView.setTag(groupHolder);

        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        final Inventory inventory = groupData.get(groupPosition);
        groupHolder.tv_groupName.setText(inventory.getProductFullName());
        // Concatenating with an empty string passes text; if getQty returns an int, a bare value
        // would go to the setText overload that expects a string resource id.
        groupHolder.tv_amount.setText("" + inventory.getQty());

        if (isExpanded) {
            groupHolder.iv.setBackgroundResource(R.mipmap.arrow_up);
        } else {
            groupHolder.iv.setBackgroundResource(R.mipmap.arrow_down);
        }
        // Both branches set the visibility, so a recycled row that showed costs hides them again
        // when the flag is off; the cost texts are only updated while they are shown.
        if (isShowCost) {
            groupHolder.llyt_cost.setVisibility(View.VISIBLE);
            groupHolder.tv_cost1.setText(inventory.getAvgCost());
            groupHolder.tv_cost2.setText(inventory.getCostAmount());
        } else {
            groupHolder.llyt_cost.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder childHolder = null;
        if (convertView == null) {
            childHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_goods_child, null);
            childHolder.tv_warehouse = (TextView) convertView.findViewById(R.id.item_goods_child_tv_name);
            childHolder.tv_warehouse_qty = (TextView) convertView.findViewById(R.id.item_goods_child_tv_qty);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewHolder) convertView.getTag();
        }

        final Inventory.WarehouseDetailsBean warehouseDetailsBean = groupData.get(groupPosition).getWarehouseDetails().get(childPosition);
        childHolder.tv_warehouse.setText(warehouseDetailsBean.getWarehouseName());
        childHolder.tv_warehouse_qty.setText("" + warehouseDetailsBean.getQty());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    class GroupViewHolder {
        TextView tv_groupName;
        TextView tv_amount;
        ImageView iv;
        LinearLayout llyt_cost;
        TextView tv_cost1;
        TextView tv_cost2;

    }

    class ViewHolder {
        TextView tv_warehouse;
        TextView tv_warehouse_qty;
    }
}
