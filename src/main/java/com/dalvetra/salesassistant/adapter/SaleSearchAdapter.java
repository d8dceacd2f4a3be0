/*
 * Backs an expandable list of sales results whose shape depends on groupType. With groupType null,
 * each SaleInfo is a group showing product, IMEI, quantity, amount and an arrow. That group
 * expands into exactly one child row with the same record's company, salespeople, bill id and
 * date. With a non-null groupType the rows are summary groups with no children, labelled by the
 * field the key selects. onDataChanged and clear change the list and redraw, but setGroupType only
 * stores the key, so a redraw must follow before it takes effect.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.SaleInfo;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

/**
 * 销售查询
 */
public class SaleSearchAdapter extends BaseExpandableListAdapter {

    /**
     * Grouping key, where null means detail mode with one child per group. getChildrenCount and
     * getGroupView read it on every call.
     */
    private List<SaleInfo> groupData;
    private LayoutInflater inflater;
    private Context context;
    private String groupType;

    public SaleSearchAdapter(Context context, List<SaleInfo> groupData, String groupType) {
        this.context = context;
        this.groupData = groupData;
        inflater = LayoutInflater.from(context);
        this.groupType = groupType;
    }

    public void onDataChanged(List<SaleInfo> list) {
        this.groupData = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the caller's list in place, so other holders of that list see it emptied too.
     * Nothing happens if no list is set.
     */
    public void clear() {
        if (groupData != null) {
            groupData.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the new key shows only after a later redraw, for
     * example one from onDataChanged.
     */
    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    @Override
    public int getGroupCount() {
        return  groupData == null ? 0 : groupData.size() ;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has one child or none. With groupType null and 3 records, every group reports
        // 1. With groupType "gsid", every group reports 0, so nothing can expand.
        return groupType == null && groupData != null && groupData.size() != 0? 1 : 0;
    }

    @Override
    public SaleInfo getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public SaleInfo getChild(int groupPosition, int childPosition) {
        // The child is the group's own record, because the single child row shows more fields of
        // the same SaleInfo. childPosition is ignored.
        return groupData.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns the group position, since each group has at most one child.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new GroupViewHolder();
            view = inflater.inflate(R.layout.item_sale_search_group, null);
            viewHolder.tv_groupName = (TextView) view.findViewById(R.id.item_sale_group_tv_full_name);
            viewHolder.iv = (ImageView) view.findViewById(R.id.item_sale_group_iv);
            viewHolder.tv_qty = (TextView) view.findViewById(R.id.item_sale_group_tv_qty);
            viewHolder.tv_amount = (TextView) view.findViewById(R.id.item_sale_group_tv_amount);
            viewHolder.tv_imei = (TextView) view.findViewById(R.id.item_sale_group_tv_imei);
            view.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) view.getTag();
        }

        SaleInfo saleInfo = groupData.get(groupPosition);
        // Quantity and amount are bound in both modes. Only the label, IMEI and arrow depend on
        // groupType.
        viewHolder.tv_qty.setText(ArithUtils.subZeroAndDot3(saleInfo.getQty()));
        viewHolder.tv_amount.setText(ArithUtils.format4(2, saleInfo.getAmount()));

        if (groupType == null) {
            viewHolder.tv_groupName.setText(saleInfo.getProductFullName());
            viewHolder.tv_imei.setText(saleInfo.getImei());
            viewHolder.iv.setVisibility(View.VISIBLE);
            // The arrow follows the expansion state passed in, so it flips each time the group
            // opens or closes.
            if (isExpanded) {
                viewHolder.iv.setBackgroundResource(R.mipmap.arrow_up);
            } else {
                viewHolder.iv.setBackgroundResource(R.mipmap.arrow_down);
            }
        } else {
            //组名
            if ("gsid".equals(groupType)) {
                // Each known key picks the field that labels the group. "gsid" uses the company
                // name, "business_date" the date, "full_name" the product and "sales_id" the
                // salesman. Any other key falls back to getGroupName.
                viewHolder.tv_groupName.setText(saleInfo.getCompanyName());
            } else if ("business_date".equals(groupType)) {
                viewHolder.tv_groupName.setText(saleInfo.getBusinessDate());
            } else if ("full_name".equals(groupType)) {
                viewHolder.tv_groupName.setText(saleInfo.getProductFullName());
            } else if ("sales_id".equals(groupType)) {
                viewHolder.tv_groupName.setText(saleInfo.getSaleMan());
            } else {
                viewHolder.tv_groupName.setText(saleInfo.getGroupName());
            }

            // The IMEI field is cleared, since a recycled view may hold an earlier value.
            viewHolder.tv_imei.setText("");
            // The arrow is removed entirely, because summary groups have no child to expand.
            viewHolder.iv.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_sale_search_child, null);
            viewHolder.tv_company = (TextView) view.findViewById(R.id.item_sale_child_tv_company);
            viewHolder.tv_salesman = (TextView) view.findViewById(R.id.item_sale_child_tv_salesman);
            viewHolder.tv_billId = (TextView) view.findViewById(R.id.item_sale_child_tv_billid);
            viewHolder.tv_date = (TextView) view.findViewById(R.id.item_sale_child_tv_date);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SaleInfo saleInfo = groupData.get(groupPosition);
        viewHolder.tv_company.setText(saleInfo.getCompanyName());
        String saleMan = saleInfo.getSaleMan();
        // A second salesman is appended after a comma when present, so "A" and "B" show as "A,B".
        // An empty or null second name leaves just "A".
        if (!TextUtils.isEmpty(saleInfo.getSaleMan1())) {
            saleMan += "," + saleInfo.getSaleMan1();
        }
        viewHolder.tv_salesman.setText(saleMan);
        viewHolder.tv_billId.setText(saleInfo.getBillId());
        viewHolder.tv_date.setText(saleInfo.getBusinessDate());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the hosting list deliver click events for child rows.
        return true;
    }

    /**
     * Caches a group row's views. iv is the expand arrow that getGroupView shows or removes.
     */
    class GroupViewHolder {
        TextView tv_groupName;
        TextView tv_qty;
        TextView tv_amount;
        TextView tv_imei;
        ImageView iv;
    }

    class ViewHolder {
        TextView tv_company;
        TextView tv_salesman;
        TextView tv_billId;
        TextView tv_date;
    }
}
