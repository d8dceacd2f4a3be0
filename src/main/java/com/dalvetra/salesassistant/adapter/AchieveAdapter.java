/*
 * Turns a list of SaleComms records into rows showing product, bill, date, amount, quantity and
 * commission figures, each with a detail panel opened by a checkbox. Whether each row is open
 * lives in expandedRows, keyed by list position. MyClickListener writes it on click, and getView
 * reads it back so a recycled view shows its own row's state. Which commission and profit panels
 * are visible depends on MainActivity.examine_way and MainActivity.canShowCost, which are read
 * again in every getView. onDataChanged and clear reset the open state, because positions then
 * refer to different records.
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

import java.util.List;

public class AchieveAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Held by reference, so clear empties the same list object the caller passed in.
     */
    private List<SaleComms> data;
    /**
     * Positions never set read as false, so every row starts collapsed.
     */
    private SparseBooleanArray expandedRows = new SparseBooleanArray();

    public AchieveAdapter(Activity acty, List<SaleComms> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(acty);
    }

    /**
     * Replaces the list rather than copying it. Open rows are cleared because their position keys
     * would otherwise open unrelated rows of the new data.
     */
    public void onDataChanged(List<SaleComms> list) {
        this.data = list;
        expandedRows.clear();
        notifyDataSetChanged();
    }

    /**
     * When no list has been set this does nothing, not even reset the open state.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            expandedRows.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public SaleComms getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Child views are looked up and cached once per newly inflated row; a recycled view brings
        // its holder back through its tag.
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

            viewHolder.llyt_profitCost = (LinearLayout) convertView.findViewById(R.id.item_myachieve_llyt_profit_cost);
            viewHolder.llyt_profitKpi = (LinearLayout) convertView.findViewById(R.id.item_myachieve_llyt_profit_kpi);
            viewHolder.tv_profitCost = (TextView) convertView.findViewById(R.id.item_myachieve_tv_profit_cost);
            viewHolder.tv_profitKpi = (TextView) convertView.findViewById(R.id.item_myachieve_tv_profit_kpi);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A fresh listener is bound on every getView because recycled rows get a different
        // checkbox and detail panel pairing; the toggle and detail panel are set from the row's
        // own state, so a recycled row does not keep the previous row's toggle.
        viewHolder.cb_toggle.setOnClickListener(new MyClickListener(viewHolder.cb_toggle, viewHolder.llyt_detail));
        // MyClickListener reads this position tag at click time to know which entry of
        // expandedRows to update.
        viewHolder.cb_toggle.setTag(position);
        boolean isExpanded = expandedRows.get(position);
        viewHolder.cb_toggle.setChecked(isExpanded);
        viewHolder.llyt_detail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        SaleComms saleComms = data.get(position);
        viewHolder.tv_name.setText(saleComms.getProductFullName());
        viewHolder.tv_billid.setText(saleComms.getBillId());
        viewHolder.tv_businessDate.setText(saleComms.getBusinessDate());
        viewHolder.tv_amount.setText("￥" + ArithUtils.format4(2, saleComms.getAmounts()));
        viewHolder.tv_qty.setText(saleComms.getQty() + "");
        // examine_way 1 shows only the Cost total panel, 2 shows only the Kpi total panel, and any
        // other value shows both. Cost-based amounts can be null and show as "~" when absent,
        // while the Kpi amounts go straight to the formatter.
        if (MainActivity.examine_way == 1) {
            viewHolder.llyt_totalCurrCost.setVisibility(View.VISIBLE);
            viewHolder.llyt_totalCurrKpi.setVisibility(View.GONE);
            viewHolder.tv_bltcDesc.setText("比例提成（按成本）：");
            if (saleComms.getTotalCostCommsAmounts() == null) {
                viewHolder.tv_tccurr1.setText("~");
            } else {
                viewHolder.tv_tccurr1.setText(ArithUtils.format4(2, saleComms.getTotalCostCommsAmounts().doubleValue()));
            }
            if (saleComms.getCostRateCommsAmounts() == null) {
                viewHolder.tv_bltc.setText("~");
            } else {
                viewHolder.tv_bltc.setText(ArithUtils.format4(2, saleComms.getCostRateCommsAmounts().doubleValue()));
            }
        } else if (MainActivity.examine_way == 2) {
            viewHolder.llyt_totalCurrCost.setVisibility(View.GONE);
            viewHolder.llyt_totalCurrKpi.setVisibility(View.VISIBLE);
            viewHolder.tv_bltcDesc.setText("比例提成（按考核）：");
            viewHolder.tv_tccurr2.setText(ArithUtils.format4(2, saleComms.getTotalCommsAmounts()));
            // Mode 2 leaves tv_tccurr1 unset because its panel is hidden.
            viewHolder.tv_bltc.setText(ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
        } else {
            viewHolder.llyt_totalCurrCost.setVisibility(View.VISIBLE);
            viewHolder.llyt_totalCurrKpi.setVisibility(View.VISIBLE);

            if (saleComms.getTotalCostCommsAmounts() == null) {
                viewHolder.tv_tccurr1.setText("~");
            } else {
                viewHolder.tv_tccurr1.setText(ArithUtils.format4(2, saleComms.getTotalCostCommsAmounts().doubleValue()));
            }
            viewHolder.tv_tccurr2.setText(ArithUtils.format4(2, saleComms.getTotalCommsAmounts()));
            if (saleComms.getCostRateCommsAmounts() == null) {
                // In the mixed mode the rate field shows both values separated by a slash. For
                // example, a null cost rate gives "~/" followed by the formatted Kpi rate.
                viewHolder.tv_bltc.setText("~" + "/" + ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
            } else {
                viewHolder.tv_bltc.setText(ArithUtils.format4(2, saleComms.getCostRateCommsAmounts().doubleValue()) + "/" + ArithUtils.format4(2, saleComms.getRateCommsAmounts()));
            }
        }
        // When canShowCost is 1, the profit panels follow examine_way in the same way as the
        // totals. Otherwise the cost profit panel is always hidden, and the Kpi profit panel is
        // hidden only for examine_way 1.
        if (MainActivity.canShowCost == 1) {
            if (MainActivity.examine_way == 1) {
                viewHolder.llyt_profitCost.setVisibility(View.VISIBLE);
                viewHolder.llyt_profitKpi.setVisibility(View.GONE);
            } else if (MainActivity.examine_way == 2) {
                viewHolder.llyt_profitCost.setVisibility(View.GONE);
                viewHolder.llyt_profitKpi.setVisibility(View.VISIBLE);
            } else {
                viewHolder.llyt_profitCost.setVisibility(View.VISIBLE);
                viewHolder.llyt_profitKpi.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.llyt_profitCost.setVisibility(View.GONE);
            if (MainActivity.examine_way == 1) {
                viewHolder.llyt_profitKpi.setVisibility(View.GONE);
            } else if (MainActivity.examine_way == 2) {
                viewHolder.llyt_profitKpi.setVisibility(View.VISIBLE);
            } else {
                viewHolder.llyt_profitKpi.setVisibility(View.VISIBLE);
            }
        }
        // These texts are set whatever the panels' visibility, so a recycled row never keeps
        // another record's values in a panel that later becomes visible.
        viewHolder.tv_profitCost.setText(ArithUtils.format4(2, saleComms.getCostProfitAmounts()));
        viewHolder.tv_profitKpi.setText(ArithUtils.format4(2, saleComms.getExamineProfitAmounts()));
        viewHolder.tv_gdtc.setText(ArithUtils.format4(2, saleComms.getFixedCommsAmounts()));
        viewHolder.tv_tdtc.setText(ArithUtils.format4(2, saleComms.getSegmentCommsAmounts()));
        viewHolder.tv_sgtc.setText(ArithUtils.format4(2, saleComms.getManualCommsAmounts()));
        return convertView;
    }

    /**
     * Binds one checkbox to its detail panel. By the time onClick runs the checkbox has already
     * toggled, so isChecked is the new state. That state is stored under the position tag and
     * applied to the panel at once, without calling notifyDataSetChanged.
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
            expandedRows.put((Integer) checkBox.getTag(), checkBox.isChecked());
            if (checkBox.isChecked()) {
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row view is first
     * inflated.
     */
    class ViewHolder {
        CheckBox cb_toggle;
        LinearLayout llyt_detail;
        LinearLayout llyt_totalCurrCost;
        LinearLayout llyt_totalCurrKpi;
        TextView tv_name;
        TextView tv_amount;
        TextView tv_qty;
        TextView tv_tccurr1;
        TextView tv_tccurr2;
        TextView tv_bltc;
        TextView tv_bltcDesc;
        TextView tv_gdtc;
        TextView tv_tdtc;
        TextView tv_sgtc;
        TextView tv_billid;
        TextView tv_businessDate;

        LinearLayout llyt_profitCost;
        LinearLayout llyt_profitKpi;
        TextView tv_profitCost;
        TextView tv_profitKpi;
    }
}
