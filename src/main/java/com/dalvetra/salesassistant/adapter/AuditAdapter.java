/*
 * Lists audit bills for one page of the audit screen. pageIndex 1 is the approval history with a
 * status text, and other pages show pending bills with their handler and a selection checkbox.
 * Checkbox state lives in a static map keyed by row position, which each constructor replaces, so
 * only the most recently built adapter's state is reachable through getSelectStateData. The map
 * gets a false entry per row at construction, is extended by onDataChanged after rows grow, and is
 * emptied together with the rows by clear. Tapping a bill number opens OrderInfoActivity for that
 * bill.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.domain.Audit;

import java.util.HashMap;
import java.util.List;

/**
 * 审核列表Adapter
 */
public class AuditAdapter extends BaseAdapter {

    private Activity acty;
    private LayoutInflater inflater;
    private List<Audit> data;
    /**
     * Chooses the page layout: 1 for the history list, any other value for the pending list.
     */
    private int pageIndex;
    /**
     * 用于存，记录列表每个item的状态
     */
    private static HashMap<Integer, Boolean> selectState;

    public AuditAdapter(Activity acty, List<Audit> data, int pageIndex) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
        this.pageIndex = pageIndex;
        // Replacing the static map here throws away the selection state held for any earlier
        // adapter.
        selectState = new HashMap<>();
        initData();
    }

    public void clear() {
        if (data != null) {
            // data is the caller's list, so clearing it empties that list as well, and the
            // selection map is emptied to match.
            data.clear();
            notifyDataSetChanged();
        }

        if (selectState != null) {
            selectState.clear();
        }
    }

    /**
     * 根据初始化的Map的长度，把数据全部加入
     */
    private void initData() {
        for (int i = 0; i < data.size(); i++) {
            // Every row starts unchecked, and keys run from 0 to data.size()-1.
            getSelectStateData().put(i, false);
        }
    }

    /**
     * 全局唯一获取数据的方法
     *
     * @return
     */
    public static HashMap<Integer, Boolean> getSelectStateData() {
        // Static so the same map can be read without a reference to the adapter instance.
        return selectState;
    }

    /**
     * 如果仅仅更新数据，没有更新适配器的模板，就需要更新数组的长度！否则会下标越界！！！
     *
     * @param list
     */
    public void onDataChanged(List<Audit> list) {
        notifyDataSetChanged();
        // Rebuilt from data, which should already hold the new rows when this is called.
        HashMap<Integer, Boolean> updaterMap = new HashMap<>();
        for (int i = 0; i < data.size(); i++) {
            updaterMap.put(i, false);
        }
        // putAll after the defaults lets saved entries win, so existing selections survive. Old
        // {0=true,1=false} with 4 rows becomes {0=true,1=false,2=false,3=false}.
        updaterMap.putAll(selectState);
        selectState = updaterMap;
    }


    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    public Audit getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_audit_center, null);
            viewHolder.cb = (CheckBox) convertView.findViewById(R.id.item_audit_cb_select);
            viewHolder.tv_noteType = (TextView) convertView.findViewById(R.id.item_audit_tv_note_type);
            viewHolder.tv_noteNo = (TextView) convertView.findViewById(R.id.item_audit_tv_note_no);
            viewHolder.tv_operant = (TextView) convertView.findViewById(R.id.item_audit_tv_operant);
            viewHolder.tv_date = (TextView) convertView.findViewById(R.id.item_audit_tv_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Audit audit = data.get(position);

        viewHolder.tv_noteType.setText(audit.getBillTypeName());
        viewHolder.tv_noteNo.setText(audit.getBillId());
        // Page 1 is the history list, which shows the approve date. Any other page shows the
        // business date.
        if (pageIndex == 1) {  //历史列表
            viewHolder.tv_date.setText(audit.getApproveDate());
        } else {
            viewHolder.tv_date.setText(audit.getBusinessDate());
        }

        // pageIndex never changes for an adapter, so the checkbox is either hidden on every row or
        // left as inflated.
        if (pageIndex == 1) {
            viewHolder.cb.setVisibility(View.GONE);
            // Status 0 clears the text, and 1 to 4 map to the pass, auditing, return and
            // revocation strings.
            switch (audit.getApproveStatus()) {
                case 0:
                    viewHolder.tv_operant.setText("");
                    break;
                case 1:  //审核通过
                    viewHolder.tv_operant.setText(acty.getString(R.string.audit_pass));
                    break;
                case 2:  //审核中
                    viewHolder.tv_operant.setText(acty.getString(R.string.audit_auditing));
                    break;
                case 3:  //审核退回
                    viewHolder.tv_operant.setText(acty.getString(R.string.audit_return));
                    break;
                case 4:  //审核撤销
                    viewHolder.tv_operant.setText(acty.getString(R.string.audit_revocation));
                    break;

            }
        } else {
            viewHolder.tv_operant.setText(audit.getCreateUserName());  //经办人
            // A position with no map entry, such as a row added before onDataChanged ran, reads as
            // unchecked.
            Boolean isChecked = getSelectStateData().get(position);
            viewHolder.cb.setChecked(isChecked == null ? false : isChecked);
        }

        // The listener is reattached on every bind so the captured audit always matches the row
        // now shown.
        viewHolder.tv_noteNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras mark the detail screen as opened from auditing and identify the bill
                // by id and type.
                Intent it = new Intent(acty, OrderInfoActivity.class);
                it.putExtra("isFromAudit", true);  //是否是审核详情
                it.putExtra("billId", audit.getBillId());
                it.putExtra("billType", audit.getBillType());
                acty.startActivity(it);
            }
        });

        return convertView;
    }

    /**
     * cb is public, so code outside the adapter can reach a row's checkbox through the view's tag.
     */
    public static class ViewHolder {
        /**
         * 多选按钮
         */
        public CheckBox cb;
        TextView tv_noteType;
        TextView tv_noteNo;
        TextView tv_operant;
        TextView tv_date;
    }

}
