/*
 * Lists DownPayment records in item_down_payment rows, each with a checkbox and an import button,
 * for ImportDownPaymentActivity. Tapping import passes the record's id to the activity's
 * importDownPayment. Ticking the box writes the choice back into the record, so the selection
 * lives in the data and survives row recycling. onDataChanged replaces the list and clear empties
 * it in place. getView reuses rows through a ViewHolder stored as the row tag.
 */
package com.dalvetra.salesassistant.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.ImportDownPaymentActivity;
import com.dalvetra.salesassistant.domain.DownPayment;
import com.dalvetra.salesassistant.util.FormatUtils;

import java.util.List;

public class ImportDownPaymentAdapter extends BaseAdapter {

    private List<DownPayment>            data;
    private LayoutInflater               inflater;
    /**
     * Typed as the concrete activity because the import button calls its importDownPayment method.
     */
    private ImportDownPaymentActivity    activity;

    public ImportDownPaymentAdapter(ImportDownPaymentActivity context, List<DownPayment> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
        this.activity = context;
    }

    /**
     * Swaps the held list reference and refreshes; a null list gives zero rows.
     */
    public void onDataChanged(List<DownPayment> list){
        this.data = list;
        notifyDataSetChanged();
    }

    /**
     * Clears the list object in place, so the caller's list is emptied too, then refreshes; does
     * nothing on null.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public DownPayment getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views of one row, cached as the row's tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView tv_billId;
        TextView tv_name;
        TextView tv_mobile;
        TextView tv_company;
        TextView tv_product;
        TextView tv_avlAmount;
        TextView tv_remark;
        TextView tv_creater;
        TextView tv_createTime;
        Button btn_import;
        CheckBox cb;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // back through getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_down_payment, null);

            viewHolder.cb = (CheckBox) convertView
                    .findViewById(R.id.item_down_payment_cb);
            viewHolder.tv_billId = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_billId);
            viewHolder.tv_name = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_name);
            viewHolder.tv_mobile = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_mobile);
            viewHolder.tv_company = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_company);
            viewHolder.tv_product = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_product);
            viewHolder.tv_avlAmount = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_amount);
            viewHolder.tv_creater = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_creater);
            viewHolder.tv_createTime = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_create_time);
            viewHolder.tv_remark = (TextView) convertView
                    .findViewById(R.id.item_down_payment_tv_remark);
            viewHolder.btn_import = (Button) convertView
                    .findViewById(R.id.item_down_payment_btn_import);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DownPayment downPayment = data.get(position);
        viewHolder.tv_billId.setText(downPayment.getBillId());
        viewHolder.tv_name.setText(downPayment.getName());
        viewHolder.tv_mobile.setText(downPayment.getMobilePhone());

        viewHolder.tv_company.setText(downPayment.getCompanyName());
        viewHolder.tv_product.setText(downPayment.getProductFullName());
        // Appending "" makes the amount a string, whatever its numeric type, before it reaches
        // setText.
        viewHolder.tv_avlAmount.setText(downPayment.getAvlAmount() + "");
        viewHolder.tv_creater.setText(downPayment.getCreaterName());
        // The creation time is shown as text formatted by FormatUtils.formatMillisecondDateTime2.
        viewHolder.tv_createTime.setText(FormatUtils.formatMillisecondDateTime2(downPayment.getCreateTime()));
        viewHolder.tv_remark.setText(downPayment.getRemark());
        viewHolder.btn_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at click time from the record captured at bind. Each bind
                // replaces the listener, so a recycled button imports the record it now shows.
                final String id = downPayment.getId();
                activity.importDownPayment(id);
            }
        });

        // 复用的视图上仍挂着旧位置的监听，先移除再设置选中状态
        viewHolder.cb.setOnCheckedChangeListener(null);
        // The checked state comes from the record, not the view, so a recycled checkbox shows its
        // new row's state.
        viewHolder.cb.setChecked(downPayment.isChecked());
        viewHolder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes to whatever record sits at the bound position when the box changes; that
                // position is captured as the final parameter.
                data.get(position).setChecked(isChecked);
            }
        });

        return convertView;
    }

}
