/*
 * Binds SaleComms records to expandable list rows, each showing product, bill, date, amount and
 * quantity plus a detail panel of commission figures. getView fills a recycled row through its
 * ViewHolder, then chooses which commission blocks and labels to show from BaseTools.isOldErp()
 * and the static MainActivity.examine_way. Expansion state lives in expandedRows, keyed by list
 * position: MyClickListener writes it on toggle and getView reads it back, so recycled rows show
 * the right state. getTotalAmounts sums the same records, and onDataChanged and clear reset the
 * expansion map whenever positions stop matching the data.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.SaleComms;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

public class AchieveAdapter2 extends BaseAdapter {
    private List<SaleComms> data;
    private LayoutInflater inflater;
    /**
     * Maps a row position to whether its detail panel is open. Positions that were never set read
     * as false, so every row starts collapsed.
     */
    private SparseBooleanArray expandedRows = new SparseBooleanArray();

    public AchieveAdapter2(Activity acty, List<SaleComms> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * Replaces the backing list and drops all expansion flags, because the old positions would
     * otherwise open the wrong rows in the new data.
     */
    public void onDataChanged(List<SaleComms> list) {
        data = list;
        expandedRows.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the list object that the caller handed in, since data holds that same reference,
     * then resets expansion. Does nothing when no list was ever set.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            expandedRows.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * 获取合计的提成金额
     *
     * @return [总成本提成（有缺失时为~），总考核提成]
     */
    public String[] getTotalAmounts() {
        double costCommsSum = 0.00;
        double commsSum = 0.00;
        // Turns false as soon as any record has no cost total, and stays false. That record counts
        // as 0 in the cost sum, but the sum is then not returned. Example: with two records whose
        // cost totals are 5 and null, result[0] is "~" whatever the sums are.
        boolean isCostVisible = true;
        for (SaleComms sales : data) {
            double amounts1;
            if (sales.getTotalCostCommsAmounts() == null) {
                amounts1 = 0.00;
                isCostVisible = false;
            } else {
                amounts1 = sales.getTotalCostCommsAmounts();
            }
            double amounts2 = sales.getTotalCommsAmounts();
            costCommsSum = ArithUtils.add3(costCommsSum, amounts1);
            commsSum = ArithUtils.add3(commsSum, amounts2);
        }
        // Both values are rendered with String.valueOf, not through the ArithUtils.format4 call
        // used for the row texts.
        return isCostVisible ? new String[]{String.valueOf(costCommsSum), String.valueOf(commsSum)}
                : new String[]{"~", String.valueOf(commsSum)};
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view can be attached before data arrives.
        return data == null ? 0 : data.size();
    }

    @Override
    public SaleComms getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not follow a record across onDataChanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once, then cached as the row's
        // tag. Recycled rows reuse that cached ViewHolder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_my_achieve, null);

            viewHolder.cb_toggle = (CheckBox) convertView.findViewById(R.id.item_achieve_cb_toggle);
            viewHolder.llyt_detail = (LinearLayout) convertView.findViewById(R.id.item_achieve_llyt_detail);

            viewHolder.llyt_totalCurrCost = (LinearLayout) convertView.findViewById(R.id.item_myachieve_llyt_totalcurr_cost);
            viewHolder.llyt_totalCurrKpi = (LinearLayout) convertView.findViewById(R.id.item_myachieve_llyt_totalcurr_kpi);

            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.item_myachieve_tv_name);
            viewHolder.tv_amount = (TextView) convertView.findViewById(R.id.item_myachieve_tv_amount);
            viewHolder.tv_qty = (TextView) convertView.findViewById(R.id.item_myachieve_tv_qty);
            viewHolder.tv_tccurr1 = (TextView) convertView.findViewById(R.id.item_myachieve_tv_tccurr1);
            viewHolder.tv_tccurr2 = (TextView) convertView.findViewById(R.id.item_myachieve_tv_tccurr2);
            viewHolder.tv_bltc = (TextView) convertView.findViewById(R.id.item_myachieve_tv_bltc);
            viewHolder.tv_bltcDesc = (TextView) convertView.findViewById(R.id.item_myachieve_tv_bltc_desc);
            viewHolder.tv_gdtc = (TextView) convertView.findViewById(R.id.item_myachieve_tv_gdtc);
            viewHolder.tv_tdtc = (TextView) convertView.findViewById(R.id.item_myachieve_tv_tdtc);
            viewHolder.tv_sgtc = (TextView) convertView.findViewById(R.id.item_myachieve_tv_sgtc);
            viewHolder.tv_billid = (TextView) convertView.findViewById(R.id.item_myachieve_tv_billid);
            viewHolder.tv_businessDate = (TextView) convertView.findViewById(R.id.item_myachieve_tv_date);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        // A new listener is attached on every bind, and the checkbox tag is overwritten with the
        // current position. A click on a recycled row therefore records state under the row it now
        // shows, not the one it was created for.
        viewHolder.cb_toggle.setOnClickListener(new MyClickListener(viewHolder.cb_toggle, viewHolder.llyt_detail));
        viewHolder.cb_toggle.setTag(position);
        // Checked state and panel visibility are restored from expandedRows before the data is
        // filled in, because a recycled row still carries the previous row's checkbox state and
        // visibility.
        boolean isExpanded = expandedRows.get(position);
        viewHolder.cb_toggle.setChecked(isExpanded);
        viewHolder.llyt_detail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        SaleComms saleComms = data.get(position);
        viewHolder.tv_name.setText(saleComms.getProductFullName());
        viewHolder.tv_billid.setText(saleComms.getBillId());
        viewHolder.tv_businessDate.setText(saleComms.getBusinessDate());
        // The amount gets a currency sign prefix. The quantity is concatenated with an empty
        // string to turn the number into text.
        viewHolder.tv_amount.setText("￥" + ArithUtils.format4(2, saleComms.getAmounts()));
        viewHolder.tv_qty.setText("" + saleComms.getQty());

        // In old-ERP mode the cost block is hidden and the rate line is labelled and filled from
        // the assessment figures; examine_way is not consulted.
        if (BaseTools.isOldErp()) {
            viewHolder.llyt_totalCurrCost.setVisibility(View.GONE);
            viewHolder.tv_bltcDesc.setText("比例提成（按考核）：");
            viewHolder.tv_tccurr2.setText(ArithUtils.format4(2, saleComms.getTotalCommsAmounts()));
            viewHolder.tv_bltc.setText(ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
        } else {
            int examine_way = MainActivity.examine_way;
            // examine_way 1 shows only the cost block, 2 only the assessment block, and any other
            // value shows both. The rate label and tv_bltc follow the same choice.
            if (examine_way == 1) {
                viewHolder.llyt_totalCurrCost.setVisibility(View.VISIBLE);
                viewHolder.llyt_totalCurrKpi.setVisibility(View.GONE);
                viewHolder.tv_bltcDesc.setText("比例提成（按成本）：");
                // A missing cost total or cost rate is shown as "~", the same marker that
                // getTotalAmounts returns for a missing cost sum.
                if (saleComms.getTotalCostCommsAmounts() == null)
                    viewHolder.tv_tccurr1.setText("~");
                else
                    viewHolder.tv_tccurr1.setText(ArithUtils.format4(2, saleComms.getTotalCostCommsAmounts()));

                if (saleComms.getCostRateCommsAmounts() == null)
                    viewHolder.tv_bltc.setText("~");
                else
                    viewHolder.tv_bltc.setText(ArithUtils.format4(2, saleComms.getCostRateCommsAmounts()));
            } else if (examine_way == 2) {
                viewHolder.llyt_totalCurrCost.setVisibility(View.GONE);
                viewHolder.llyt_totalCurrKpi.setVisibility(View.VISIBLE);
                viewHolder.tv_bltcDesc.setText("比例提成（按考核）：");
                viewHolder.tv_tccurr2.setText(ArithUtils.format4(2, saleComms.getTotalCommsAmounts()));
                viewHolder.tv_bltc.setText(ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
            } else {
                viewHolder.llyt_totalCurrCost.setVisibility(View.VISIBLE);
                viewHolder.llyt_totalCurrKpi.setVisibility(View.VISIBLE);

                if (saleComms.getTotalCostCommsAmounts() == null)
                    viewHolder.tv_tccurr1.setText("~");
                else
                    viewHolder.tv_tccurr1.setText(ArithUtils.format4(2, saleComms.getTotalCostCommsAmounts()));

                viewHolder.tv_tccurr2.setText(ArithUtils.format4(2, saleComms.getTotalCommsAmounts()));
                // With both blocks visible, tv_bltc holds the cost rate and the assessment rate
                // joined by "/". A missing cost rate gives "~/" followed by the formatted
                // assessment rate.
                if (saleComms.getCostRateCommsAmounts() == null)
                    viewHolder.tv_bltc.setText("~/" + ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
                else
                    viewHolder.tv_bltc.setText(
                            ArithUtils.format4(2, saleComms.getCostRateCommsAmounts()) + "/" + ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
            }
        }

        // The fixed, segment and manual figures are filled the same way in every mode.
        viewHolder.tv_gdtc.setText(ArithUtils.format4(2, saleComms.getFixedCommsAmounts()));
        viewHolder.tv_tdtc.setText(ArithUtils.format4(2, saleComms.getSegmentCommsAmounts()));
        viewHolder.tv_sgtc.setText(ArithUtils.format4(2, saleComms.getManualCommsAmounts()));

        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag so findViewById runs only when a row
     * is inflated.
     */
    class ViewHolder {
        CheckBox cb_toggle;
        LinearLayout llyt_detail;

        LinearLayout llyt_totalCurrCost;
        LinearLayout llyt_totalCurrKpi;

        TextView tv_name;
        TextView tv_amount;
        TextView tv_qty;
        TextView tv_tccurr1; // 总成本提成
        TextView tv_tccurr2; // 总考核提成
        TextView tv_bltc; // 比例
        TextView tv_bltcDesc; // 比例提成的描述信息
        TextView tv_gdtc; // +固定提成
        TextView tv_tdtc; // +分段提成
        TextView tv_sgtc; // +手工提成
        TextView tv_billid;
        TextView tv_businessDate;
    }

    /**
     * Click handler bound to one row's checkbox and detail panel. It reads the position from the
     * checkbox tag at click time rather than capturing it.
     */
    private class MyClickListener implements View.OnClickListener {
        private CheckBox checkBox;
        private LinearLayout linearLayout;

        MyClickListener(CheckBox checkBox, LinearLayout linearLayout) {
            this.checkBox = checkBox;
            this.linearLayout = linearLayout;
        }

        @Override
        public void onClick(View v) {
            // By the time onClick runs, the CheckBox has already flipped its checked state, so
            // isChecked() gives the new state. That state is stored first, so the next getView for
            // this position matches what is shown.
            expandedRows.put((Integer) checkBox.getTag(), checkBox.isChecked());
            if (checkBox.isChecked())
                linearLayout.setVisibility(View.VISIBLE);
            else
                linearLayout.setVisibility(View.GONE);
        }
    }
}
