/*
 * Shows and edits the insurance rows of an order being modified. Each row is inflated from
 * item_ordering_assurance and appended to llyt_assurances, either from an Intent returned by a
 * picker (addAssuranceViewItem) or prefilled from a saved OrderModify detail
 * (addAssuranceViewItem2). Both builders first apply every entry of listConfigs to the row's
 * fields, then fill in values and wire click handlers that look up the row's current position.
 * They then attach a unit-price watcher and finally call calculatorTotalMoney and
 * showSerialNumber(3). Removing a saved row records its detail id in assuranceDelLists, EventBus
 * callbacks on the main thread start BillApproveTask or QueryImeiTask, and isRequired checks a
 * field's requiredTag against listConfigs.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    /**
     * Container holding one inflated child per insurance row. A child's position in it is the
     * index sent to pickers and dialogs, because every handler resolves it with indexOfChild at
     * click time.
     */
    private LinearLayout llyt_assurances;

    private String productId;
    private String id;
    /**
     * Ids of saved insurance details whose rows the user removed. Only rows built by
     * addAssuranceViewItem2 add to it, and only when their tv_id text is non-empty.
     */
    private List<String> assuranceDelLists = new ArrayList<>();
    /**
     * Field settings keyed by a combined key. When this is null or empty, neither builder changes
     * any field's visibility or edit state, and isRequired returns false for every key.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    /**
     * 添加保险
     *
     * @param data
     */
    private void addAssuranceViewItem(Intent data) {
        // A null Intent adds no row and skips the total and numbering refresh.
        if (null != data) {
            // This local productId hides the field of the same name, so the field is left
            // unchanged here.
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            // A missing retailDisplayTag extra reads as 0, which hides the second amount block
            // below.
            int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
            String policyProductId = data.getStringExtra("policyProductId");
            /**
             * 直接在页面上显示保险产品
             */
            final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
            // Every lookup is made on this freshly inflated row. The final views are captured by
            // the click and text handlers below, so each handler acts only on its own row.
            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);
            final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            final TextView tv_qty = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_qty);
            final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            final EditText et_billId = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            final EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);
            final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            final LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
            final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_name);
            LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_glimei);
            LinearLayout llyt_qty = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_qty);
            LinearLayout llyt_price = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_price);
            RelativeLayout llyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount);
            RelativeLayout llyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_bill);
            LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk1);
            LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk2);
            LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_remark);

            // Each config entry is passed, together with all of the row's field views, to
            // setAssuranceVisibleAndEditStatus before any text is filled in. Entries are visited
            // in HashMap iteration order, which is unspecified.
            if(listConfigs != null && !listConfigs.isEmpty()) {
                Set<Map.Entry<String, BillFieldConfig>> set = listConfigs.entrySet();
                Iterator<Map.Entry<String, BillFieldConfig>> it = set.iterator();
                while (it.hasNext()){
                    Map.Entry<String, BillFieldConfig> entry = it.next();
                    String key = entry.getKey();
                    BillFieldConfig config = entry.getValue();
                    int displayTag = config.getDisplayTag();
                    int editTag = config.getEditTag();
                    setAssuranceVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, llyt_qty, llyt_price, llyt_amount,
                            llyt_bill, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_assurance, et_relevanceImei,
                            tv_qty, et_unitPrice, tv_amount, et_billId, tv_salesclerk1, tv_salesclerk2, et_remark);
                }
            }
            tv_policyProductId.setText(policyProductId);
            tv_assuranceId.setText(productId);
            tv_assurance.setText(productFullName);
            // Price and amount both start at mbUnitPrice. These setText calls happen before the
            // watcher is attached near the end of the method, so they do not trigger it, and the
            // amount is set directly instead.
            et_unitPrice.setText(mbUnitPrice);
            tv_amount.setText(mbUnitPrice);
            et_amount2.setText(cashUnitPrice);

            // Only the value 1 shows the block holding et_amount2; any other value, including the
            // default 0, hides it.
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            }else {
                llyt_amount2.setVisibility(View.GONE);
            }

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is detached first, so calculatorTotalMoney and showSerialNumber(3)
                    // run over the remaining rows only. Rows built from an Intent carry no detail
                    // id, so nothing is added to assuranceDelLists.
                    llyt_assurances.removeView(childView);
                    calculatorTotalMoney();
                    showSerialNumber(3);
                }
            });

            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read at click time, not when the row was built, so it stays
                    // correct after earlier rows are removed. It travels in the "index" extra
                    // together with whichHelp 3 under request code 40.
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 40);
                }
            });
            // When MainActivity.isSales is 1, the first salesman defaults to the current user's id
            // and name.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);

                    // The same 44 is passed to both salesman dialogs and to showRelevanceImei. The
                    // last argument is 1 here and 2 for tv_salesclerk2, which tells the two
                    // salesman slots apart.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (44, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (44, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    showRelevanceImei(44, index);
                }
            });

            // The row is added before the watcher and the recalculation, so calculatorTotalMoney
            // already counts it among the children.
            llyt_assurances.addView(childView);
            /**
             * 保险单价变化监听
             */
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);
            calculatorTotalMoney();
            showSerialNumber(3);
        }
    }

    /**
     * 添加保险
     *
     * @param addDetailsBeanXXX
     */
    private void addAssuranceViewItem2(OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX) {
        // Builds a row for an already saved detail; a null bean adds nothing and skips the
        // refresh.
        if (null != addDetailsBeanXXX) {
            /**
             * 直接在页面上显示保险产品
             */
            final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);
            final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            final TextView tv_qty = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_qty);
            final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            final EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            final EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);
            // tv_id holds the saved detail id, which the delete handler later copies into
            // assuranceDelLists.
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_id);
            final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            final LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
            final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_name);
            LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_glimei);
            LinearLayout llyt_qty = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_qty);
            LinearLayout llyt_price = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_price);
            RelativeLayout llyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount);
            RelativeLayout llyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_bill);
            LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk1);
            LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk2);
            LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_remark);

            if(listConfigs != null && !listConfigs.isEmpty()) {
                Set<Map.Entry<String, BillFieldConfig>> set = listConfigs.entrySet();
                Iterator<Map.Entry<String, BillFieldConfig>> it = set.iterator();
                while (it.hasNext()){
                    Map.Entry<String, BillFieldConfig> entry = it.next();
                    String key = entry.getKey();
                    BillFieldConfig config = entry.getValue();
                    int displayTag = config.getDisplayTag();
                    int editTag = config.getEditTag();
                    setAssuranceVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, llyt_qty, llyt_price, llyt_amount,
                            llyt_bill, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_assurance, et_relevanceImei,
                            tv_qty, et_unitPrice, tv_amount, et_ywBillId, tv_salesclerk1, tv_salesclerk2, et_remark);
                }
            }

            // All saved values, including quantity, price, amount and both salesmen, are copied in
            // before the watcher is attached. Filling et_unitPrice therefore does not replace the
            // stored amount with a recalculated one.
            tv_policyProductId.setText(addDetailsBeanXXX.getPolicyProductId());
            tv_id.setText(addDetailsBeanXXX.getId());
            tv_assuranceId.setText(addDetailsBeanXXX.getProductId());
            tv_assurance.setText(addDetailsBeanXXX.getProductFullName());
            et_relevanceImei.setText(addDetailsBeanXXX.getRelevanceImei());
            tv_qty.setText(addDetailsBeanXXX.getQty() + "");
            et_unitPrice.setText(addDetailsBeanXXX.getUnitPrice() + "");
            tv_amount.setText(addDetailsBeanXXX.getAmounts() + "");
            et_ywBillId.setText(addDetailsBeanXXX.getKeyPhone());
            tv_salesclerk1.setText(addDetailsBeanXXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXXX.getSalesId2());
            et_remark.setText(addDetailsBeanXXX.getRemark());
            // The second amount comes from getSettleAmounts and is visible only when the bean's
            // retailDisplayTag is 1.
            et_amount2.setText(String.valueOf(addDetailsBeanXXX.getSettleAmounts()));
            int retailDisplayTag = addDetailsBeanXXX.getRetailDisplayTag();
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            }else {
                llyt_amount2.setVisibility(View.GONE);
            }

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    llyt_assurances.removeView(childView);
                    // The id is still readable after removeView because the handler holds the
                    // row's views directly.
                    String id = tv_id.getText().toString();
                    /**
                     * 记录被删除的已有保险明细id
                     */
                    if(!TextUtils.isEmpty(id)) {
                        // Rows whose id text is empty are not recorded, so only rows that carried
                        // an id are listed for deletion.
                        assuranceDelLists.add(id);
                    }

                    calculatorTotalMoney();
                    showSerialNumber(3);
                }
            });

            // As for new rows, the position is resolved at click time and the picker is started
            // with request code 40 and whichHelp 3.
            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 40);
                }
            });

            // This runs after the bean's salesman fields were filled. For a sales user, the saved
            // first salesman is therefore replaced by the current user's id and name.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);

                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (44, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (44, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    showRelevanceImei(44, index);
                }
            });

            // The row is added before the watcher and the final recalculation, so the total
            // includes it.
            llyt_assurances.addView(childView);
            /**
             * 保险单价变化监听
             */
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);
            calculatorTotalMoney();
            showSerialNumber(3);
        }
    }

    /**
     * Keeps one row's amount in step with its unit price. It is attached once per row, after the
     * row's initial text is set, so only later edits fire it.
     */
    private void setAssuranceDataChangeListener(final EditText et_unitPrice, final TextView tv_amount) {
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Clearing the price sets the amount to "0.00" and refreshes the total.
                if (TextUtils.isEmpty(str)) {
                    tv_amount.setText("0.00");
                    calculatorTotalMoney();
                } else if (str.charAt(0) != '.' && str.charAt(str.length() - 1) != '.') {
                    tv_amount.setText(ArithUtils.mul5(str, "1"));
                    calculatorTotalMoney();
                }
            }
        };
        et_unitPrice.addTextChangedListener(watcher1);
    }

    /**
     * Opens FreeAuditFragment, built with a null argument, under the tag "FreeAuditFragment".
     */
    private void showFreeAuditDialog() {
        FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
        freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
    }

    /**
     * 免审核中心回调
     *
     * @param auditCenter
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter) {
        // EventBus delivers this on the main thread. The event's auditor id is passed with "1" to
        // a new BillApproveTask, which is started at once.
        BillApproveTask task = new BillApproveTask("1", auditCenter.getAuditorId());
        task.execute();
    }
    /**
     * 商品的可关联单列表单选回调
     *
     * @param choiceEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleChoiceEvent(ChoiceEvent choiceEvent) {
        // The chosen value and the row index both come from the event.
        String value = choiceEvent.getValue();
        int index = choiceEvent.getIndex();
        // An empty or null value starts no query.
        if (!TextUtils.isEmpty(value)) {
            // The event's index is passed on unchanged, together with the chosen value.
            QueryImeiTask task = new QueryImeiTask(index, value);
            task.execute();
        }
    }
    /**
     * 根据组合KEY、与入参的值判断字段是否要求满足必填状态
     * @param key
     * @param inputField 传入已处理好的字符串
     * @return true：字段必填但未填写，需进一步提示
     *         false：无需提示
     */
    private boolean isRequired(String key, String inputField){
        // The result stays false unless listConfigs holds a config for the key, its requiredTag is
        // 1, and inputField is null or empty.
        boolean isChecked = false;
        if (listConfigs != null && !listConfigs.isEmpty()) {
            BillFieldConfig config = listConfigs.get(key);
            // An unknown key shows a centred toast naming the key and returns false, so it is
            // reported as not needing a prompt.
            if (null == config) {
                BaseTools.showToastCenter(this, "字段组合KEY(" + key + ")" + "有问题，请查看！", Toast.LENGTH_SHORT);
                return false;
            }
            int requiredTag = config.getRequiredTag();
            // For example, requiredTag 1 with inputField "" gives true, while requiredTag 1 with
            // "A" or requiredTag 0 with "" gives false.
            if (requiredTag == 1 && TextUtils.isEmpty(inputField)) {
                isChecked = true;
            }
        }
        return isChecked;
    }
}
