package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpRelevanceImei;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    private CheckBox cb_company;
    private TextView tv_retailWay;
    private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;
    private String companyId, retailWayId, retailWayName;
    private Calendar calendar;

    private TextView tv_card_type, tv_card_typeId;

    private HashMap<String, BillFieldConfig> listConfigs = null;

    /**
     * 日历控件设置监听
     */
    private DatePickerDialog setListener(final TextView tv_date) {
        DatePickerDialog.OnDateSetListener combosDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month from the picker is zero-based, so one is added; month and day are
                // zero-padded to two digits, e.g. year 2020, month 2, day 5 gives "2020-03-05".
                tv_date.setText(year + "-"
                        + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (day > 9 ? day : "0" + day));
                // The shared calendar keeps the last picked date, so the next dialog built by
                // setListener opens on it instead of today.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // The dialog starts from the shared calendar, which must already be set before this is
        // called, or the call fails.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                combosDateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return datePickerDialog;
    }

    /**
     * 套包金额变化时重新计算总金额
     */
    private void setComboDataChangeListener(final EditText et_amount1) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (TextUtils.isEmpty(str)) {
                    calculatorTotalMoney();
                } else {
                    // Skips recalculating while the text starts or ends with '.', so partial input
                    // such as ".5" or "12." does not trigger a total; an empty field still
                    // recalculates, so clearing an amount updates the total.
                    if (!(str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.')) {
                        calculatorTotalMoney();
                    }
                }

            }
        };
        et_amount1.addTextChangedListener(watcher);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Element 0 of the event strings is the selected id and element 2 is the text to show; the
        // event must carry at least three strings.
        String id = messageEvent.getStrings()[0];
        String showText = messageEvent.getStrings()[2];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        // The code says which row list and field the helper screen's choice belongs to; unknown
        // codes are ignored.
        switch (code) {
            case 1:
                companyId = id;
                cb_company.setText(showText);
                // Toggling the company checkbox after the choice returns reverses its checked
                // state, so each choice flips it once.
                cb_company.toggle();
                break;
            case 11:
                // The event index is the row's position in the combo list when the helper was
                // opened; if rows were removed meanwhile, it may point to another row or to none.
                View view = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type.setText(showText);
                tv_typeId.setText(id);
                break;
            case 12:
                tv_card_type.setText(showText);
                tv_card_typeId.setText(id);
                break;
            case 52:
                tv_retailWay.setText(showText);
                retailWayId = id;
                retailWayName = showText;
                break;
            case 66:
                int index = messageEvent.getIndex();
                // An index of -1 means no product row is targeted, so the mark is not written
                // anywhere.
                if (index != -1) {
                    View viewItem = llyt_products.getChildAt(index);
                    TextView tv_mark = (TextView) viewItem.findViewById(R.id.item_ordering_product_tv_product_mark);
                    tv_mark.setText(showText);
                }
                break;
            case 41:
                View viewProduction = llyt_products.getChildAt(messageEvent.getIndex());
                // Option 1 fills the first salesclerk fields and option 2 the second; any other
                // option changes nothing.
                if (option == 1) {
                    TextView tv_salesclerk_id = (TextView) viewProduction.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) viewProduction.findViewById(R.id.item_ordering_product_tv_salesclerk1);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerk_id = (TextView) viewProduction.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) viewProduction.findViewById(R.id.item_ordering_product_tv_salesclerk2);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 42:
                // Codes 42 to 44 pick salesclerks for combo, installment and assurance rows,
                // matching the codes the row click handlers send.
                View viewCombo = llyt_combos.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerk_id = (TextView) viewCombo.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) viewCombo.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerk_id = (TextView) viewCombo.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) viewCombo.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 43:
                View view_install = llyt_installments.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerk_id = (TextView) view_install.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) view_install.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerk_id = (TextView) view_install.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) view_install.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 44:
                View view_assur = llyt_assurances.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerk_id = (TextView) view_assur.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) view_assur.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerk_id = (TextView) view_assur.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) view_assur.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
                    tv_salesclerk_id.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 45:
                View comboYWType = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_commTypeId = (TextView) comboYWType.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_commType = (TextView) comboYWType.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_commType.setText(showText);
                tv_commTypeId.setText(id);
                break;
            case 46:
                View comboJsdw = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) comboJsdw.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) comboJsdw.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(showText);
                tv_jsdwId.setText(id);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelevanceImeiEvent(final RelevanceImeiEvent event) {
        final int code = event.getCode();
        final int index = event.getIndex();
        final String relevanceImei = event.getImei();
        // These codes match the ones passed to showRelevanceImei, so the chosen IMEI goes back to
        // the same row kind that asked for it.
        switch (code) {
            case 42:
                View comboGL = llyt_combos.getChildAt(index);
                TextView tv_relevanceImei = (TextView) comboGL.findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case 43:
                View  view_install = llyt_installments.getChildAt(index);
                TextView tv_installRimei = (TextView) view_install.findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_installRimei.setText(relevanceImei);
                break;
            case 44:
                View  view_assur = llyt_assurances.getChildAt(index);
                TextView tv_assurImei = (TextView) view_assur.findViewById(R.id.item_ordering_assurance_tv_glimei);
                tv_assurImei.setText(relevanceImei);
                break;
        }
    }

    /**
     * 添加分期付款项目子项
     */
    private void addInstallmentViewItem(Intent data) {
        // Product id, full name and commission rate come back from the installment picker; a
        // missing extra gives null, shown as empty text.
        final String productId = data.getStringExtra("productId");
        final String productFullName = data.getStringExtra("productFullName");
        String commRate = data.getStringExtra("commRate");

        final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
        TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
        TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
        TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
        EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
        final EditText et_billId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
        EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);
        TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
        TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
        TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
        TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
        EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
        ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);

        LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_name);
        LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_glimei);
        RelativeLayout rlyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_amount);
        RelativeLayout rlyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_bill);
        RelativeLayout rlyt_commissionRatio = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_yjbl);
        LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk1);
        LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk2);
        LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_remark);

        // 设置各项显示和编辑状态
        if (listConfigs != null && !listConfigs.isEmpty()) {
            Iterator iterator = listConfigs.entrySet().iterator();
            while (iterator.hasNext()) {
                // The raw iterator needs this cast; the map only holds BillFieldConfig values
                // keyed by field name.
                Map.Entry<String, BillFieldConfig> entry = (Map.Entry<String, BillFieldConfig>) iterator.next();
                String configKey = entry.getKey();
                BillFieldConfig config = entry.getValue();
                int displayTag = config.getDisplayTag();
                int editTag = config.getEditTag();

                setInstallmentVisibleAndEditStatus(configKey, displayTag, editTag,
                        llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2,
                        llyt_remark, tv_installment, et_relevanceImei, et_amount, et_billId, tv_commRate,
                        tv_salesclerk1, tv_salesclerk2, et_remark);

            }

        }

        tv_installmentId.setText(productId);
        tv_installment.setText(productFullName);
        tv_commRate.setText(commRate);

        // Adding an installment row affects whether the company can be selected, based on the
        // product id.
        setCompanyEnabled(productId);

        /**删除分期付款子项*/
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Serial numbers are recomputed after removal so the rows stay numbered without
                // gaps.
                llyt_installments.removeView(childView);
                showSerialNumber(2);//重新计算流水号
                // Once the last installment row is gone, company selection is offered again.
                if (llyt_installments.getChildCount() == 0) {
                    setCompanyCanSelect();
                }
            }
        });

        /**选择分期付款项目*/
        tv_installment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's position is looked up at click time, not when it was built, because
                // earlier rows may have been removed since.
                int index = llyt_installments.indexOfChild(childView);
                Intent it = new Intent(RetailPriceApplyActivity.this, InstallmentActivity.class);
                it.putExtra("menuName", "特权申请-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                // Request code 30 tells the result handler this pick is for installment items;
                // whichHelp 3 selects the helper mode.
                startActivityForResult(it, 30);
            }
        });

        /**填充默认营业员数据*/
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_installments.indexOfChild(childView);
                Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
                // Code 43 with option 1 or 2 brings the choice back to onMessageEvent for this
                // row's first or second salesclerk.
                it.putExtra("code", 43);
                it.putExtra("index", index);
                it.putExtra("option", 1);
                it.putExtra("menuName", "特权申请-");
                startActivity(it);
            }
        });

        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_installments.indexOfChild(childView);
                Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
                it.putExtra("code", 43);
                it.putExtra("index", index);
                it.putExtra("option", 2);
                it.putExtra("menuName", "特权申请-");
                startActivity(it);
            }
        });

        //设置串号关联
        ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_installments.indexOfChild(childView);
                // Code 43 brings the chosen IMEI back to onRelevanceImeiEvent for this installment
                // row.
                showRelevanceImei(43, index);
            }
        });

        // The row is added last, after its listeners are set, and then numbering is refreshed to
        // include it.
        llyt_installments.addView(childView);
        showSerialNumber(2);//重新计算流水号
    }

    /**
     * 显示关联串号
     */
    private void showRelevanceImei(int code, int index) {
        ArrayList<String> data = new ArrayList<>();
        // Only non-empty IMEIs from product rows can be linked; duplicates are kept as they are.
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_product_tv_imei);
            String relevanceImei = tv_relevanceImei.getText().toString();
            if (!TextUtils.isEmpty(relevanceImei)) {
                data.add(relevanceImei);
            }
        }
        // With no product IMEI there is nothing to pick from, so a notice is shown instead of the
        // dialog.
        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
        } else {
            FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
            frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
        }
    }

}
