/*
 * Shows the approval steps of a bill, one row per history entry. Each row gives the approval time,
 * node name, approver, result text and opinion. Rows are recycled through a ViewHolder kept in the
 * view tag. The approval time is a nullable millisecond value, formatted by FormatUtils. The
 * numeric result is turned into display text by BaseTools.getApproveResult.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditHistory;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;

import java.util.List;

/**
 * 审核历史
 */
@Deprecated
public class AuditHistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AuditHistory> data;

    public AuditHistoryAdapter(Activity context, List<AuditHistory> data) {
        this.data = data;
        // Only the inflater is kept from the activity; no other reference to it is stored.
        inflater = LayoutInflater.from(context);
    }

    public void clear() {
        if (data != null) {
            // Empties the caller's list in place rather than replacing the reference.
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public AuditHistory getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new view is inflated only when no recycled one is given; otherwise the holder stored
        // in its tag is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_audit_history, null);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.item_audit_history_tv_date);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.item_audit_history_tv_title);
            viewHolder.tv_handler = (TextView) convertView.findViewById(R.id.item_audit_history_tv_handler);
            viewHolder.tv_result = (TextView) convertView.findViewById(R.id.item_audit_history_tv_result);
            viewHolder.tv_opinion = (TextView) convertView.findViewById(R.id.item_audit_history_tv_opinion);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AuditHistory auditHistory = data.get(i);
        Long date = auditHistory.getApproveTime();  //审核时间
        // A missing time clears the field, because a recycled row could still show the previous
        // entry's date.
        if (date == null) {
            viewHolder.tv_date.setText(null);
        } else {
            // getApproveTime is read again here; it is the same non-null value checked above.
            viewHolder.tv_date.setText(FormatUtils.formatMillisecondDateTime(auditHistory.getApproveTime()));
        }
        viewHolder.tv_title.setText(auditHistory.getNodeName());  //节点名称
        viewHolder.tv_handler.setText(auditHistory.getApproveUserName());  //处理人
        viewHolder.tv_result.setText(BaseTools.getApproveResult(auditHistory.getResult()));  //审核结果
        viewHolder.tv_opinion.setText(auditHistory.getSuggest());  //审核意见

        return convertView;
    }

    class ViewHolder {
        TextView tv_date;  //时间
        TextView tv_title;  //审核节点
        TextView tv_handler;  //处理人
        TextView tv_result;  //处理结果
        TextView tv_opinion;  //处理意见
    }
}
