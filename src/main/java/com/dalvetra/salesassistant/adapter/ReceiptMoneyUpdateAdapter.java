/*
 * Holds the list of payment methods used to settle one bill, one group row per payment method, and
 * shows the amount still to be received in a separate TextView. Each group row edits that method's
 * amount. Its single child row edits the account, an external number and a remark, plus the points
 * to use for the points method. Typed amounts go into a position-keyed map of strings, which is
 * summed and subtracted from the bill total whenever a value changes. For the coupon and points
 * methods, a background PreviewTask asks the server for the amount and writes it back into both
 * the map and the CashWay.
 */
package com.dalvetra.salesassistant.adapter;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.CashWay;
import com.dalvetra.salesassistant.domain.PreviewInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpAccount;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.ScoreVerifyDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each CashWay in groupData is both a group and its only child, so the group row and the detail
 * row always edit the same object.
 */
public class ReceiptMoneyUpdateAdapter extends BaseExpandableListAdapter {
    private AppCompatActivity acty;
    private LayoutInflater inflater;
    /**
     * Shared with the caller by reference: addItem and removeItem change the list that was passed
     * in, not a copy.
     */
    private List<CashWay> groupData;
    /**
     * Maps each group position to the amount string entered or computed for that row. The keys
     * must follow groupData indexes, so it is rebuilt after every add or remove. The
     * remaining-amount display is the bill total minus the sum of its values.
     */
    private HashMap<Integer, String> hashMap = new HashMap<>();
    /**
     * Reused as a field by each summing loop; it is reassigned before every loop and holds no
     * state between calls.
     */
    private Iterator iterator;
    private ExpandableListView expandLv;
    /**
     * Set by onDataChange. When it is 0, the bank and cash income rows hide the account chooser
     * and show the description text instead.
     */
    private int paramValue;
    /**
     * amounts is the bill total as a string and is the minuend for every remaining-amount
     * calculation. mobilePhone is passed to the points verification dialog. billId is sent with
     * each preview request.
     */
    private String amounts, mobilePhone, billId;
    /**
     * Set through setMemberInfo. A value of 1 makes a points preview ask for a verification code
     * first.
     */
    private int scoreVerify;
    /**
     * Receives the remaining amount, that is amounts minus the sum of hashMap, after every
     * recalculation.
     */
    private TextView tv_cashAmounts;

    public ReceiptMoneyUpdateAdapter(String billId, ExpandableListView expandLv, AppCompatActivity acty, List<CashWay> list,
                                     String amounts, TextView tv_cashAmounts) {
        super();
        this.acty = acty;
        this.groupData = list;
        this.expandLv = expandLv;
        inflater = LayoutInflater.from(acty);
        this.amounts = amounts;
        this.tv_cashAmounts = tv_cashAmounts;
        this.billId = billId;
    }

    /**
     * Replaces the list and the account-chooser switch, rebuilds the position map from the new
     * amounts and returns the new group count. It does not update the remaining-amount text;
     * refresh or updateCashView does that.
     */
    public int onDataChange(List<CashWay> list, int paramValue) {
        this.paramValue = paramValue;
        groupData = list;
        updatePositionValue();
        notifyDataSetChanged();
        return getGroupCount();
    }

    /**
     * Rebuilds the map from the CashWay amounts and then recomputes the remaining amount. Use it
     * when amounts change outside this adapter.
     */
    public void refresh() {
        updatePositionValue();
        notifyDataSetChanged();
        calculateAmounts();
    }

    public void addItem(CashWay cashWay) {
        groupData.add(cashWay);
        updatePositionValue();
        notifyDataSetChanged();
    }

    /**
     * Removing a row shifts every later row down by one. The map is therefore rebuilt from
     * groupData rather than having the key removed, otherwise key 2 would still hold the old third
     * row's amount after row 1 of three is deleted.
     */
    public void removeItem(int removePosition) {
        groupData.remove(removePosition);
        updatePositionValue();
        notifyDataSetChanged();

        // Sums every map value, with empty values formatted to 0, then shows the total minus that
        // sum. For example, a total of "100.00" with rows "30" and "20.5" sums to 50.5 and
        // displays the subtraction 100.00 − 50.5.
        String sum = "0.00";
        iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String value = entry.getValue().toString();
            value = ArithUtils.format(0, value);
            sum = ArithUtils.add2(sum, value);
        }

        tv_cashAmounts.setText(ArithUtils.sub2(amounts, sum));
    }

    private void calculateAmounts() {
        String sum = "0.00";
        iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String value = entry.getValue().toString();
            value = ArithUtils.format(0, value);
            sum = ArithUtils.add2(sum, value);
        }

        tv_cashAmounts.setText(ArithUtils.sub2(amounts, sum));
    }

    /**
     * Discards any typed but unsaved map text and reloads one formatted string per row from
     * CashWay.getAmounts, keyed 0 to size−1.
     */
    public void updatePositionValue() {
        hashMap.clear();
        for (int i = 0; i < groupData.size(); i++) {
            hashMap.put(i, ArithUtils.format4(2, groupData.get(i).getAmounts()));
        }
    }

    /**
     * Sets the row's account from a selection array, with the id in index 0 and the display name
     * in index 2. The first argument is passed as both the group and child position, and getChild
     * ignores the child position.
     */
    public void updateChildValue(int groupPosition, String[] arrays) {
        CashWay cashWay = getChild(groupPosition, groupPosition);
        cashWay.setAccountName(arrays[2]);
        cashWay.setAccountId(arrays[0]);
        notifyDataSetChanged();
    }

    public void setMemberInfo(String mobilePhone, int scoreVerify) {
        this.mobilePhone = mobilePhone;
        this.scoreVerify = scoreVerify;
    }

    @Override
    public int getGroupCount() {
        return groupData == null ? 0 : groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each payment method has exactly one detail row.
        return 1;
    }

    @Override
    public CashWay getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public CashWay getChild(int groupPosition, int childPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change when rows are removed.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // A new row view is inflated on every call and convertView is ignored, so no listener or
        // state from another position carries over into this row.
        GroupViewHolder groupViewHolder = new GroupViewHolder();
        convertView = inflater.inflate(R.layout.item_receipt_money, null);
        groupViewHolder.ibtn_del = (ImageButton) convertView
                .findViewById(R.id.item_receipt_money_ibtn_del);
        groupViewHolder.tv_way = (TextView) convertView
                .findViewById(R.id.item_receipt_money_tv_way);
        groupViewHolder.et_curr = (EditText) convertView
                .findViewById(R.id.item_receipt_money_et_money);
        groupViewHolder.ibtn_del.setOnClickListener(new MyClickListener(
                groupPosition));
        // Tapping the method name toggles the detail row, using the expansion state captured when
        // this view was built.
        groupViewHolder.tv_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpanded) {
                    expandLv.collapseGroup(groupPosition);
                } else {
                    expandLv.expandGroup(groupPosition);
                }
            }
        });
        final CashWay cashWay = groupData.get(groupPosition);
        final String cashName = cashWay.getCashName();
        groupViewHolder.tv_way.setText(cashName);
        // For the deposit-offset method, the row can never be deleted. Its amount is editable only
        // when the payment type is group purchase.
        if ("定金冲减".equals(cashName)) {
            groupViewHolder.ibtn_del.setVisibility(View.GONE);
            String paymentTypeName = cashWay.getPaymentTypeName();
            if ("团购".equals(paymentTypeName)) {
                groupViewHolder.et_curr.setEnabled(true);
            } else {
                groupViewHolder.et_curr.setEnabled(false);
            }
        } else if ("青果卡券".equals(cashName) || "青果积分".equals(cashName)) {
            groupViewHolder.et_curr.setEnabled(false);
            groupViewHolder.et_curr.setText("0.00");
            if (cashWay.getIsThird() == 1) {//1-第三方带入
                groupViewHolder.ibtn_del.setVisibility(View.GONE);
            }
        } else {
            groupViewHolder.ibtn_del.setVisibility(View.VISIBLE);
            groupViewHolder.et_curr.setEnabled(true);
        }
        // Keeps the map, the CashWay amount and the remaining-amount text in step with each
        // keystroke in this row's amount field.
        TextWatcher tWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String amount = s.toString();
                String sum = "0.00";
                // An emptied field counts as 0, so clearing a row's amount raises the remaining
                // amount by that row's old value.
                if (TextUtils.isEmpty(s.toString())) {
                    // 清空时按0计入合计
                    hashMap.put(groupPosition, "0.00");
                    cashWay.setAmounts(0);
                    groupData.set(groupPosition, cashWay);
                    iterator = hashMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String value = entry.getValue().toString();
                        value = ArithUtils.format(0, value);
                        sum = ArithUtils.add2(sum, value);
                    }
                    tv_cashAmounts.setText(ArithUtils.sub2(amounts, sum));
                } else {
                    // Partial or malformed input returns before the map is updated, so the row
                    // keeps its last valid value. For example, typing "12." leaves "12" in the map
                    // until a digit follows. A lone "-" is accepted silently so a negative value
                    // can still be typed, while a leading ".", a lone "+" or "-." shows an error
                    // toast.
                    if (amount.charAt(0) == '.') {
                        BaseTools.showToast(acty, "输入金额格式错误，请重输！", Toast.LENGTH_SHORT);
                        return;
                    } else if (amount.length() < 1
                            || ((amount.length() == 1)
                            && (amount.charAt(0) == '-'))) {
                        return;
                    } else if ((amount.length() == 1) && (amount.charAt(0) == '+')) {
                        BaseTools.showToast(acty, "输入金额格式错误，请重输！", Toast.LENGTH_SHORT);
                        return;
                    } else if (amount.contains("-.")) {
                        BaseTools.showToast(acty, "输入金额格式错误，请重输！", Toast.LENGTH_SHORT);
                        return;
                    } else if (amount.charAt(amount.length() - 1) == '.') {
                        return;
                    }

                    hashMap.put(groupPosition, amount);

                    cashWay.setAmounts(ArithUtils.formatStringToDouble(amount));
                    groupData.set(groupPosition, cashWay);

                    // The map always holds at least this row's entry here, so the guard only
                    // protects the loop. Empty values are treated as 0 by format.
                    if (hashMap.size() != 0) {
                        iterator = hashMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            String value = entry.getValue().toString();
                            value = ArithUtils.format(0, value);// 格式化有空值变成0
                            sum = ArithUtils.add2(sum, value);
                        }
                    }
                    tv_cashAmounts
                            .setText(ArithUtils.sub2(amounts, sum));
                }
            }
        };
        // The watcher is a fresh instance, so removing it here detaches nothing. The watcher must
        // be added only after the text is set below, so that filling the field does not count as a
        // user edit.
        groupViewHolder.et_curr.removeTextChangedListener(tWatcher);

        String curr = hashMap.get(groupPosition);
        // Imported payments always show their stored value, even "0.00". Other rows leave the
        // field untouched when the value is "0.00", which keeps the layout default, or the "0.00"
        // set above for coupon and points rows. The cursor is moved to the end of any text that
        // was set.
        if (cashWay.isImportPayment()) {
            groupViewHolder.et_curr.setText(curr);
            if (!TextUtils.isEmpty(curr)) {
                groupViewHolder.et_curr.setSelection(curr.length());
            }
        } else if (!"0.00".equals(curr)) {
            groupViewHolder.et_curr.setText(curr);
            if (!TextUtils.isEmpty(curr)) {
                groupViewHolder.et_curr.setSelection(curr.length());
            }
        }
        groupViewHolder.et_curr.addTextChangedListener(tWatcher);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are recycled through the ViewHolder tag, so every value and listener below
        // must be reset for the current position.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_receipt_money_child, null);
            viewHolder.tv_accountId = (TextView) convertView.findViewById(R.id.item_receipt_child_tv_account_id);
            viewHolder.tv_account = (TextView) convertView.findViewById(R.id.item_receipt_child_tv_account);
            viewHolder.tv_accountDesc = (TextView) convertView.findViewById(R.id.item_receipt_child_tv_account_desc);
            viewHolder.et_externalNo = (EditText) convertView.findViewById(R.id.item_receipt_child_et_external_no);
            viewHolder.et_remark = (EditText) convertView.findViewById(R.id.item_receipt_child_et_remark);
            viewHolder.iv_arrow = (ImageView) convertView.findViewById(R.id.item_receipt_child_iv_arrow);
            viewHolder.llyt_usePoint = (LinearLayout) convertView.findViewById(R.id.item_receipt_child_llyt_use_point);
            viewHolder.et_usePoint = (EditText) convertView.findViewById(R.id.item_receipt_child_et_use_point);
            viewHolder.btn_preview = (Button) convertView.findViewById(R.id.item_receipt_child_btn_preview);
            viewHolder.btn_previewPoint = (Button) convertView.findViewById(R.id.item_receipt_child_btn_preview_point);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final CashWay cashWay = groupData.get(groupPosition);
        viewHolder.tv_account.setText(cashWay.getAccountName());
        final String cashType = cashWay.getCashType();//收银方式大类-获取账户数据和账户名称

        // Only bank and cash income rows depend on paramValue. Every other method always shows the
        // account name and the arrow.
        if ("银行收入".equals(cashType) || "现金收入".equals(cashType)) {
            if (paramValue == 0) {//不开启
                viewHolder.iv_arrow.setVisibility(View.GONE);
                viewHolder.tv_account.setVisibility(View.GONE);
                viewHolder.tv_accountDesc.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_arrow.setVisibility(View.VISIBLE);
                viewHolder.tv_account.setVisibility(View.VISIBLE);
                viewHolder.tv_accountDesc.setVisibility(View.GONE);
            }
        } else {
            viewHolder.iv_arrow.setVisibility(View.VISIBLE);
            viewHolder.tv_account.setVisibility(View.VISIBLE);
            viewHolder.tv_accountDesc.setVisibility(View.GONE);
        }
        // Only bank and cash income rows open the account picker, which is given this row's
        // position. Other methods show a toast.
        viewHolder.tv_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 仅银行收入、现金收入可修改账户
                if ("银行收入".equals(cashType) || "现金收入".equals(cashType)) {
                    FragmentHelpAccount dialog = FragmentHelpAccount.newInstance(groupPosition);
                    dialog.show(acty.getSupportFragmentManager(), "HelpDialog");
                } else {
                    BaseTools.showToast(acty, "此收银方式不允许修改账户！", Toast.LENGTH_SHORT);
                }
            }
        });
        // The tag records which row this recycled field belongs to right now. ChildTextWatcher
        // compares it with its own position to ignore edits meant for another row.
        viewHolder.et_externalNo.setTag(groupPosition);
        viewHolder.et_remark.setTag(groupPosition);
        ChildTextWatcher textWatcher1 = new ChildTextWatcher(1, groupPosition, viewHolder.et_externalNo);
        ChildTextWatcher textWatcher2 = new ChildTextWatcher(2, groupPosition, viewHolder.et_remark);
        // The old watchers are removed before setText so that binding this row's text does not
        // write it into the CashWay of the row this view last showed. The new watchers are
        // attached only after the text is filled.
        viewHolder.et_externalNo.removeTextChangedListener(viewHolder.watcher1);
        viewHolder.et_remark.removeTextChangedListener(viewHolder.watcher2);
        viewHolder.watcher1 = textWatcher1;
        viewHolder.watcher2 = textWatcher2;
        viewHolder.et_externalNo.setText(cashWay.getExternalNo());
        viewHolder.et_remark.setText(cashWay.getRemark());
        viewHolder.et_externalNo.addTextChangedListener(textWatcher1);
        viewHolder.et_remark.addTextChangedListener(textWatcher2);
        // Both preview controls start hidden and are shown only for the coupon and points methods,
        // because a recycled view may still show them from another row.
        viewHolder.btn_preview.setVisibility(View.GONE);
        viewHolder.llyt_usePoint.setVisibility(View.GONE);
        final String cashName = cashWay.getCashName();
        if ("青果积分".equals(cashName)) {
            viewHolder.llyt_usePoint.setVisibility(View.VISIBLE);

            viewHolder.et_usePoint.setTag(groupPosition);
            ChildTextWatcher textWatcher3 = new ChildTextWatcher(3, groupPosition, viewHolder.et_usePoint);
            viewHolder.et_usePoint.removeTextChangedListener(viewHolder.watcher3);
            viewHolder.watcher3 = textWatcher3;
            viewHolder.et_usePoint.setText(cashWay.getUsePoint());
            viewHolder.et_usePoint.addTextChangedListener(textWatcher3);
            viewHolder.btn_previewPoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The points are read from the model, which ChildTextWatcher keeps current,
                    // rather than from the field. Empty points stop the request with a toast.
                    final String param = groupData.get(groupPosition).getUsePoint();
                    if (TextUtils.isEmpty(param)) {
                        BaseTools.showToastCenter(acty, "收银方式【青果积分】对应使用积分不能为空,请先填写！", Toast.LENGTH_SHORT);
                        return;
                    }
                    // When verification is required, the preview runs only after the dialog
                    // returns a check code. Otherwise it runs with a null code.
                    if (scoreVerify == 1) {// 1-是
                        ScoreVerifyDialog dialog = ScoreVerifyDialog.newInstance(cashName, groupPosition, mobilePhone);
                        dialog.show(acty.getSupportFragmentManager(), "InputDialog");
                        dialog.setOnExecuteListener(new ScoreVerifyDialog.OnExecuteListener() {
                            @Override
                            public void onExecute(String checkCode, String cashName, int groupPosition) {
                                new PreviewTask(cashName, groupPosition, checkCode).execute(param);
                            }
                        });
                    } else {
                        new PreviewTask(cashName, groupPosition, null).execute(param);
                    }
                }
            });
        } else if ("青果卡券".equals(cashName)) {
            viewHolder.btn_preview.setVisibility(View.VISIBLE);
            viewHolder.btn_preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The coupon preview sends the external number as the coupon code and needs it
                    // to be filled in.
                    final String param = groupData.get(groupPosition).getExternalNo();
                    if (TextUtils.isEmpty(param)) {
                        BaseTools.showToastCenter(acty, "收银方式【青果卡券】对应外部单号不能为空,请先填写！", Toast.LENGTH_SHORT);
                        return;
                    }
                    new PreviewTask(cashName, groupPosition, null).execute(param);
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the detail row's views and the three watchers currently attached, so they can be
     * removed when the view is rebound.
     */
    class ViewHolder {
        TextView tv_accountId, tv_account, tv_accountDesc;
        EditText et_externalNo, et_remark, et_usePoint;
        ImageView iv_arrow;
        LinearLayout llyt_usePoint;
        Button btn_preview, btn_previewPoint;
        ChildTextWatcher watcher1, watcher2, watcher3;
    }

    private class GroupViewHolder {
        TextView tv_way;
        EditText et_curr;
        ImageButton ibtn_del;
    }

    /**
     * Recomputes the remaining amount from the current map without reloading it from groupData, so
     * values applied by a preview are kept.
     */
    public void updateCashView() {
        String sum = "0.00";
        if (hashMap.size() != 0) {
            iterator = hashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String value = entry.getValue().toString();
                value = ArithUtils.format(0, value);// 格式化有空值变成0
                sum = ArithUtils.add2(sum, value);
            }
        }
        tv_cashAmounts.setText(ArithUtils.sub2(amounts, sum));
    }

    /**
     * Copies trimmed text from one detail field into the row's CashWay: 1 for the external number,
     * 2 for the remark, 3 for the points to use.
     */
    private class ChildTextWatcher implements TextWatcher {
        private int whichInput, groupPosition;
        private EditText et;

        ChildTextWatcher(int whichInput, int groupPosition, EditText et) {
            this.whichInput = whichInput;
            this.groupPosition = groupPosition;
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str;
            if (s == null) {
                str = null;
            } else {
                str = s.toString().trim();
            }

            // The write is skipped if the field has since been rebound to another group position,
            // because the tag no longer matches.
            int index = (int) et.getTag();
            if (groupPosition == index) {
                CashWay cashWay = groupData.get(groupPosition);
                if (whichInput == 1) {
                    cashWay.setExternalNo(str);
                } else if (whichInput == 2) {
                    cashWay.setRemark(str);
                } else if (whichInput == 3) {
                    cashWay.setUsePoint(str);
                }
                groupData.set(groupPosition, cashWay);
            }
        }
    }

    private class MyClickListener implements View.OnClickListener {
        private int pos;

        MyClickListener(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            removeItem(pos);
        }
    }

    /**
     * Sends a preview request for one coupon or points row off the UI thread. It shows a loading
     * dialog while running, then writes the returned amount into the row.
     */
    private class PreviewTask extends AsyncTask<String, Void, Boolean> {
        private int groupPosition;
        private String cashName, mResultMsg, checkCode;
        private String usePoint;
        private LoadingDialog loadingDialog;
        private PreviewInfo previewInfo;

        PreviewTask(String cashName, int groupPosition, String checkCode) {
            this.cashName = cashName;
            this.groupPosition = groupPosition;
            this.checkCode = checkCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(acty.getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject biz1 = new JSONObject();
                biz1.put("reportCode", "FromAndroid");
                biz1.put("billId", billId);
                biz1.put("billType", "RETAIL_ORDER");
                if ("青果卡券".equals(cashName)) {
                    biz1.put("couponCode", params[0]);
                } else if ("青果积分".equals(cashName)) {
                    biz1.put("consumePoints", params[0]);
                    biz1.put("checkCode", checkCode);
                    usePoint = params[0];
                }

                JSONObject sys2 = new JSONObject();
                sys2.put("gsdm", MainActivity.gsdm);
                sys2.put("platform", "003");
                sys2.put("token", MainActivity.token);
                sys2.put("userid", MainActivity.userId);

                JSONObject biz0 = new JSONObject();
                biz0.put("data", biz1);
                JSONObject object = new JSONObject();
                object.put("requrl", "qguo/cashInfoPreview");
                object.put("bizparams", biz0);
                object.put("sysparams", sys2);
                String s = OkHttpUtils.post(1, object.toString());
                JSONObject returnObject = new JSONObject(s);
                int resultcode = returnObject.getInt("resultcode");
                // Only resultcode 200 counts as success. Any other code keeps resultmsg for the
                // toast, while an exception returns false with no message, which shows the generic
                // error.
                if (resultcode == 200) {
                    JSONObject returnObject2 = returnObject.getJSONObject("returndata");
                    JSONObject object2 = returnObject2.getJSONObject("data");
                    if (object2 != null) {
                        previewInfo = GsonUtils.gsonToBean(object2.toString(), PreviewInfo.class);
                    }
                    return true;
                } else {
                    mResultMsg = returnObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The loading dialog is dismissed on every outcome before the result is handled.
            loadingDialog.dismiss();
            if (success) {
                if (previewInfo != null) {
                    if ("青果卡券".equals(cashName)) {
                        PreviewInfo.CardBean card = previewInfo.getCard();
                        // A coupon is applied only when valid is 1. Its discount then becomes the
                        // row amount in both the map and the CashWay, and the remaining amount is
                        // recomputed.
                        if (card != null && card.getValid() == 1) {
                            String discnt = card.getDiscnt();
                            hashMap.put(groupPosition, discnt);
                            groupData.get(groupPosition).setAmounts(ArithUtils.formatStringToDouble(discnt));
                            notifyDataSetChanged();
                            updateCashView();
                        } else {
                            BaseTools.showToastCenter(acty, "当前青果卡券号不允许核销！", Toast.LENGTH_SHORT);
                        }
                    } else if ("青果积分".equals(cashName)) {
                        PreviewInfo.ScoreBean scoreBean = previewInfo.getScore();
                        if (scoreBean != null) {
                            String score = scoreBean.getReduceAmount();
                            String availableScore = scoreBean.getAvailableScore();
                            //积分核对, 跟输入比较，不足的给予Toast提示，修改数字
                            String subtract = ArithUtils.sub(availableScore, usePoint);
                            if (Double.valueOf(subtract) < 0) {//输入使用积分大于可使用
                                BaseTools.showToastCenter(acty, "本单可使用积分最多为【" + availableScore + "】，使用积分已更新！", Toast.LENGTH_LONG);
                                groupData.get(groupPosition).setUsePoint(availableScore);
                            }
                            groupData.get(groupPosition).setRemark(scoreBean.getUseDesc());
                            hashMap.put(groupPosition, score);
                            groupData.get(groupPosition).setAmounts(ArithUtils.formatStringToDouble(score));
                            notifyDataSetChanged();
                            updateCashView();
                        } else {
                            BaseTools.showToastCenter(acty, "积分数据返回为空！", Toast.LENGTH_SHORT);
                        }
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(acty, "请求出错", Toast.LENGTH_LONG);
                } else {
                    BaseTools.showToast(acty, mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }
}
