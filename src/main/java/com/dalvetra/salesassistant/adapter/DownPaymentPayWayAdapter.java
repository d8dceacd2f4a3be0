/*
 * Shows one editable amount row per payment way on a down-payment screen, and keeps two external
 * TextViews showing the sum of all entered amounts. Each row's EditText has its own TextWatcher.
 * The watcher checks the typed text, records it in hashMap under the row position, writes the
 * parsed amount into the row's CashWay, and recomputes the total from every map entry. Adding or
 * removing a payment way shifts positions, so these operations rebuild hashMap from the CashWay
 * amounts before refreshing. The row for the 现金 way has no delete button.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.CashWay;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownPaymentPayWayAdapter extends BaseAdapter {

    //支付方式
    private List<CashWay> dataList;
    private LayoutInflater inflater;
    /**
     * A single holder shared by all rows; each getView call overwrites it, so it only refers to
     * the row currently being built.
     */
    private ViewHolder viewHolder;
    /**
     * 已填入的金额。
     * <p>
     * key:记录的是list中的position
     * value:是该金额对应的数字字符串
     */
    private HashMap<Integer, String> hashMap = new HashMap<>();
    /**
     * Reassigned before each total recalculation, so no iteration carries over from one
     * recalculation to the next.
     */
    private Iterator iterator;
    private TextView tv_total;
    private TextView tv_headTotal;
    private Activity acty;

    public DownPaymentPayWayAdapter(Activity acty, List<CashWay> dataList, TextView tv_total, TextView tv_headTotal) {
        this.dataList = dataList;
        this.acty = acty;
        this.inflater = LayoutInflater.from(acty);
        this.tv_total = tv_total;
        this.tv_headTotal = tv_headTotal;
    }

    public void onDataChanged(List<CashWay> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void clear() {
        if (dataList != null) {
            dataList.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public CashWay getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh row and does not reuse convertView, so each row gets its own
        // EditText and watcher bound to that position only.
        viewHolder = new ViewHolder();
        convertView = inflater.inflate(R.layout.item_receipt_money, null);

        viewHolder.ibtn_del = (ImageButton) convertView.findViewById(R.id.item_receipt_money_ibtn_del);
        viewHolder.tv_way = (TextView) convertView.findViewById(R.id.item_receipt_money_tv_way);
        viewHolder.et_curr = (EditText) convertView.findViewById(R.id.item_receipt_money_et_money);

        final CashWay cashWay = dataList.get(position);

        // The way named 现金 has no delete button and cannot be removed from the list; every other
        // way deletes its own position through MyClickListener.
        if ("现金".equals(cashWay.getCashName())) {
            viewHolder.ibtn_del.setVisibility(View.GONE);
        } else {
            viewHolder.ibtn_del.setVisibility(View.VISIBLE);
            viewHolder.ibtn_del.setOnClickListener(new MyClickListener(position));
        }

        viewHolder.tv_way.setText(cashWay.getCashName());//设置支付方式名称

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                String total = "0.00";

                // Clearing the field records 0.00 for the row and sets its amount to zero, then
                // recomputes the total so both displays stay in step.
                if (TextUtils.isEmpty(s.toString())) {
                    hashMap.put(position, "0.00");
                    cashWay.setAmounts(0);
                    dataList.set(position, cashWay);

                    //遍历集合，获取每个部分的金额
                    iterator = hashMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String value = entry.getValue().toString();
                        value = ArithUtils.format(0, value);

                        //累加数据，计算合计
                        total = ArithUtils.add2(total, value);
                    }
                    tv_total.setText(total);
                    tv_headTotal.setText(total);

                } else if (str.charAt(0) == '.') {
                    BaseTools.showToast(acty, "输入金额格式错误，请重输！", Toast.LENGTH_SHORT);
                } else if (str.length() == 1 && str.charAt(0) == '-') {
                    return;
                } else {

                    if (str.length() >= 2) {
                        if (str.contains("-.")) {
                            BaseTools.showToast(acty, "输入金额格式错误，请重输！", Toast.LENGTH_SHORT);
                            return;
                        }
                        // A trailing dot, as in 12., counts as unfinished and is not recorded;
                        // typing 12.5 afterwards is recorded.
                        if (str.charAt(str.length() - 1) == '.') {
                            return;
                        }
                    }

                    //key是position，value是输入的金额
                    hashMap.put(position, str);
                    cashWay.setAmounts(ArithUtils.formatStringToDouble(str));
                    dataList.set(position, cashWay);

                    // Example: rows 0 and 1 hold 100 and 50 in hashMap; typing 20 in row 2 adds
                    // entry 2, and the total is built from 0.00 by successive ArithUtils.add2
                    // calls into 170.
                    if (hashMap.size() != 0) {
                        //遍历集合，获取每个部分的金额
                        iterator = hashMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            String value = entry.getValue().toString();
                            value = ArithUtils.format(0, value);

                            //累加数据，计算合计
                            total = ArithUtils.add2(total, value);
                        }
                    }
                    tv_total.setText(total);
                    tv_headTotal.setText(total);
                }
            }
        };

        //解绑
        viewHolder.et_curr.removeTextChangedListener(textWatcher);
        // Puts back the row's previously recorded text when the row is rebuilt. A recorded 0.00
        // leaves the field empty, and the empty check keeps setSelection from running when nothing
        // was recorded.
        String value = hashMap.get(position);//获取当前EditText对应的值
        if (!"0.00".equals(value)) {
            viewHolder.et_curr.setText(value);//对其填充老值
            if (!TextUtils.isEmpty(value)) {
                //将光标移至文字末尾
                viewHolder.et_curr.setSelection(value.length());
            }
        }
        //重新绑定
        viewHolder.et_curr.addTextChangedListener(textWatcher);

        return convertView;
    }

    /**
     * 支付方式的删除按钮的点击事件
     */
    class MyClickListener implements View.OnClickListener {

        /**
         * The position captured when the row was bound. Every data change calls
         * notifyDataSetChanged, which rebuilds the rows with their current positions.
         */
        private int pos;

        public MyClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            //删除该项并刷新合计
            removeItem(pos);
        }
    }

    public void removeItem(int position) {
        // Removing a row moves every later row up one index, so hashMap is rebuilt from the
        // CashWay amounts before the total is summed again.
        dataList.remove(position);
        updatePositionValue();//主要更新HashMap集合
        notifyDataSetChanged();

        //刷新总金额
        String total = "0.00";
        iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String value = entry.getValue().toString();
            value = ArithUtils.format(0, value);

            //累加数据，计算合计
            total = ArithUtils.add2(total, value);
        }
        tv_total.setText(total);
        tv_headTotal.setText(total);
    }

    //删除一项后，需要更新hashMap集合的值
    public void updatePositionValue() {
        //清空此表
        hashMap.clear();
        for (int i = 0; i < dataList.size(); i++) {
            // Each key becomes the current list index and each value that row's stored amount as
            // formatted by ArithUtils.format4, so every row, including untouched ones, now has an
            // entry.
            hashMap.put(i, ArithUtils.format4(2, dataList.get(i).getAmounts()));
        }
    }

    public void addItem(CashWay cashWay) {
        dataList.add(cashWay);
        updatePositionValue();//主要更新HashMap集合
        notifyDataSetChanged();
    }

    public void addItemAtFrist(CashWay cashWay) {
        // Inserting at the front moves every existing row down one index, so the map is rebuilt
        // from the amounts rather than moved key by key.
        dataList.add(0, cashWay);
        updatePositionValue();//主要更新HashMap集合
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, including the amounts the watchers wrote into each CashWay.
     */
    public List<CashWay> getDataList() {
        return dataList;
    }


    class ViewHolder {
        ImageButton ibtn_del;
        TextView tv_way;
        EditText et_curr;
    }
}
