/*
 * Edits an existing order on screen. Each combo detail from an OrderModify bean becomes an
 * editable row in llyt_combos, and the user changes its fields through date pickers, helper
 * dialogs and other activities. Helper dialogs report back through EventBus as MessageEvent or
 * RelevanceImeiEvent objects that carry a code and a row index. The two subscribers use these to
 * write the chosen id and name into the matching row of llyt_combos, llyt_products,
 * llyt_installments or llyt_assurances. Deleted combo rows that had an id are collected in
 * comboDelLists, and amount edits trigger calculatorTotalMoney.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpSupplierCustomer;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

    private String id;
    /**
     * Name and id of the type chosen through a code 12 MessageEvent; both are always written
     * together so they stay paired.
     */
    private TextView tv_card_type;
    private TextView tv_card_typeId;
    /**
     * Each child of these containers is one inflated row. Events address a row by its child
     * position, so removing a row shifts the index of every row after it.
     */
    private LinearLayout llyt_combos;
    private LinearLayout llyt_installments;
    private LinearLayout llyt_assurances;
    private LinearLayout llyt_products;

    /**
     * 套餐删除列表
     */
    private List<String> comboDelLists = new ArrayList<>();

    /**
     * One dialog is shared by every combo row. Its index is reset on each open so the choice lands
     * on the row that opened it.
     */
    private FragmentHelpCustType fragmentHelpCustType;

    /**
     * Shared by all date pickers and their click handlers. A click loads the row's date into it
     * before the dialog is shown, and onDateSet writes the picked date back. It therefore holds
     * the last date loaded or picked in any row. It must be non-null before addComboViewItem2
     * runs, because setListener reads it.
     */
    private Calendar calendar;

    /**
     * Inflates one combo row, fills it from addDetailsBean, wires its handlers, appends it to
     * llyt_combos, then recalculates the total and the serial numbers. A null bean does nothing.
     * Hidden TextViews such as tv_combosId, tv_typeId and the salesclerk id views keep ids next to
     * the visible names, so both can be read back from the row.
     */
    private void addComboViewItem2(OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean) {
        if (addDetailsBean != null) {
            View childView = View.inflate(this, R.layout.item_ordering_combos2, null);

            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
            EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
            TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
            final TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
            TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
            final TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
            final TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
            final TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);//终止日期
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);//备注


            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);

            TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
            TextView tv_ywTypeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
            TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);

            EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
            // tv_id keeps the bean's id. Deleting a row with a non-empty id records it in
            // comboDelLists; a row with an empty id is dropped without a record.
            TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_id);
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);

            tv_policyProductId.setText(addDetailsBean.getPolicyProductId());

            tv_id.setText(addDetailsBean.getId());
            et_mobile.setText(addDetailsBean.getKeyPhone());
            tv_combosId.setText(addDetailsBean.getProductId());
            tv_combos.setText(addDetailsBean.getProductFullName());
            tv_ywType.setText(addDetailsBean.getCcTypeName());
            tv_ywTypeId.setText(addDetailsBean.getCcTypeId());
            tv_relevanceImei.setText(addDetailsBean.getRelevanceImei());
            // The + "" turns the numeric getter results into text for setText.
            et_amount1.setText(addDetailsBean.getAmounts() + "");
            tv_commRate.setText(ArithUtils.format4(2, addDetailsBean.getCommRate()) + "%");
            et_amount2.setText(addDetailsBean.getSettleAmounts() + "");
            et_point.setText(addDetailsBean.getPoint() + "");
            tv_type.setText(addDetailsBean.getMbpackCustTypeName());
            tv_typeId.setText(addDetailsBean.getMbpackCustTypeId());
            tv_date.setText(addDetailsBean.getOpenningDate());
            tv_end_date.setText(addDetailsBean.getEndingDate());

            tv_jsdwId.setText(addDetailsBean.getSupplierCustId());
            tv_jsdw.setText(addDetailsBean.getSupplierCustName());

            tv_salesclerk1.setText(addDetailsBean.getSalesName());
            tv_salesclerk2.setText(addDetailsBean.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBean.getSalesId());
            tv_salesclerkId2.setText(addDetailsBean.getSalesId2());
            et_remark.setText(addDetailsBean.getRemark());

            //开通
            final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
            //终止
            final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);

            //套餐删除
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is removed before renumbering, so showSerialNumber(1) sees the
                    // shortened list. Removal also shifts later rows down by one, which is why the
                    // other handlers look up their index on every click.
                    llyt_combos.removeView(childView);
                    // This local id is the row's tv_id text and shadows the id field.
                    String id = tv_id.getText().toString();
                    if (!TextUtils.isEmpty(id)) {
                        comboDelLists.add(id);
                    }
                    showSerialNumber(1);


                }
            });
            //套餐点击选择
            tv_combos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is taken now rather than when the row was built, so it stays
                    // correct after earlier rows are deleted.
                    int index = llyt_combos.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, CombosActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // Started with request code 20; the index extra names the row the choice is
                    // for.
                    startActivityForResult(it, 20);
                }
            });
            tv_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // Created lazily with null arguments, then reused. setIndex is called in both
                    // branches so every open targets the current row. The code 11 branch of
                    // onMessageEvent fills tv_type and tv_typeId at that index.
                    if (fragmentHelpCustType == null) {
                        fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
                        fragmentHelpCustType.setIndex(index);
                    } else {
                        fragmentHelpCustType.setIndex(index);
                    }
                    fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            //开通
            tv_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String date = tv_date.getText().toString();
                    int year = 0;
                    int month = 0;
                    int day = 0;
                    // With empty text the calendar is set to its own fields, so it stays at
                    // whatever date it already holds, possibly one picked in another row.
                    if (TextUtils.isEmpty(date)) {
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        // The text is split on hyphens into year, month and day. For example a
                        // month part "03" parses to 3 and becomes Calendar month 2, because
                        // Calendar months start at 0. Fewer than three parts or non-digit parts
                        // throw here.
                        String[] s = date.split("\\-");
                        year = Integer.parseInt(s[0]);
                        month = Integer.parseInt(s[1]);
                        day = Integer.parseInt(s[2]);
                        calendar.set(year, month - 1, day);
                    }
                    // The dialog was seeded with the calendar's date when the row was built, so
                    // updateDate is needed for it to open on the date now in the field.
                    combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    combosDatePickerDialog.show();
                }
            });
            //终止
            tv_end_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as the opening date, applied to tv_end_date and its own dialog.
                    String date = tv_end_date.getText().toString();
                    int year = 0;
                    int month = 0;
                    int day = 0;
                    if (TextUtils.isEmpty(date)) {
                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    } else {
                        String[] s = date.split("\\-");
                        year = Integer.parseInt(s[0]);
                        month = Integer.parseInt(s[1]);
                        day = Integer.parseInt(s[2]);
                        calendar.set(year, month - 1, day);
                    }
                    combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    combosDatePickerDialog2.show();
                }
            });

            // Runs after the bean values are set. When MainActivity.isSales is 1, the current
            // user's id and name replace the bean's first salesclerk; the second salesclerk is
            // left as the bean had it.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }


            //业务员1
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // Code 42 routes the reply to case 42 of onMessageEvent, which writes into
                    // llyt_combos at index. The last argument, 1 or 2, comes back as option and
                    // picks which salesclerk pair is filled.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(42, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            //业务员2
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(42, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // Code 42 matches case 42 in onRelevanceImeiEvent, which fills this row's
                    // tv_relevanceImei.
                    showRelevanceImei(42, index);
                }
            });
            tv_ywType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // Code 45 routes the reply to the case that fills tv_ywType and tv_ywTypeId at
                    // this index.
                    FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(45, index);
                    frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_jsdw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // Code 46 routes the reply to the case that fills tv_jsdw and tv_jsdwId at
                    // this index.
                    FragmentHelpSupplierCustomer frgHelpSuppierCust = FragmentHelpSupplierCustomer.newInstance(46, index);
                    frgHelpSuppierCust.show(getSupportFragmentManager(), "HelpDialog");
                }
            });


            // The row is added before recalculating, so calculatorTotalMoney and showSerialNumber
            // count it. The watcher is attached after et_amount1 was filled from the bean, so that
            // initial setText does not fire it.
            llyt_combos.addView(childView);
            setComboDataChangeListener(et_amount1);
            calculatorTotalMoney();
            showSerialNumber(1);
        }
    }

    /**
     * 设置datepicker监听
     */
    private DatePickerDialog setListener(final TextView tv_date) {
        // onDateSet gives a 0-based month. The text pads month and day to two digits: month 2 and
        // day 7 become "-03-07". This is the same hyphen format the click handlers parse back.
        DatePickerDialog.OnDateSetListener combosDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_date.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));


                // Also stores the picked date in the shared calendar, so the next dialog opened on
                // an empty field starts from it.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // Each call builds a new dialog seeded with the calendar's current date and bound to one
        // TextView. The opening and ending fields of each row therefore get separate dialogs.
        DatePickerDialog combosDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                combosDateListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        return combosDatePickerDialog;
    }

    /**
     * 设置套餐的数据变更监听
     */
    private void setComboDataChangeListener(EditText et_amount1) {
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text recalculates at once, for example after the field is cleared. Text
                // such as ".5" or "12." waits until the number is complete.
                String str = s.toString();
                if (TextUtils.isEmpty(str)) {
                    calculatorTotalMoney();
                } else {
                    // 以小数点开头或结尾时不重新计算
                    if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
                        return;
                    }
                    calculatorTotalMoney();
                }
            }


        };
        // Only et_amount1 is watched; edits to et_amount2 or et_point do not recalculate the
        // total.
        et_amount1.addTextChangedListener(watcher1);

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Every event must carry at least one string, because strings[0], the chosen id, is read
        // before the code is checked. The cases that set a name also need strings[2].
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        switch (code) {
            // Code 12 fills the card-type pair at the top of the screen rather than a row, so the
            // event index is not used.
            case 12:
                String name = messageEvent.getStrings()[2];
                tv_card_type.setText(name);
                tv_card_typeId.setText(id);
                break;

            case 11:
                // The event index must still point to an existing row. getChildAt returns null
                // when it is out of range, and findViewById would then throw.
                View childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);

                tv_type.setText(messageEvent.getStrings()[2]);
                tv_typeId.setText(id);

                break;
            case 42:
                View childView2 = llyt_combos.getChildAt(messageEvent.getIndex());
                // option picks which salesclerk pair is filled; any value other than 1 or 2
                // changes nothing.
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView2.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView2.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView2.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView2.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            // Codes 41, 43 and 44 follow the same pattern as 42, each against its own container
            // and the row view ids of its own layout.
            case 41:
                View childView3 = llyt_products.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView3.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView3.findViewById(R.id.item_ordering_product_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView3.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView3.findViewById(R.id.item_ordering_product_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            case 43:
                View childView4 = llyt_installments.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView4.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView4.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView4.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView4.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            case 44:
                View childView5 = llyt_assurances.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView5.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView5.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView5.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView5.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            case 45://业务类型
                View childView6 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = (TextView) childView6.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = (TextView) childView6.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(messageEvent.getStrings()[2]);
                tv_ywTypeId.setText(id);
                break;

            case 46://结算单位
                // Like code 45, this writes into llyt_combos at the index the dialog was opened
                // with.
                View childView7 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) childView7.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) childView7.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(messageEvent.getStrings()[2]);
                tv_jsdwId.setText(id);
                break;
        }
    }

    /**
     * 关联imei监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelevanceImeiEvent(RelevanceImeiEvent relevanceImeiEvent) {
        // The code picks which container's row at index receives the IMEI; codes other than 42, 43
        // and 44 are ignored. The same out-of-range rule as in onMessageEvent applies.
        int code = relevanceImeiEvent.getCode();
        int index = relevanceImeiEvent.getIndex();
        String relevanceImei = relevanceImeiEvent.getImei();
        switch (code) {
            case 42:
                TextView tv_relevanceImei = (TextView) llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case 43:
                // tv_relevanceImei is reused without redeclaring because all cases of one switch
                // share a scope and it was declared in case 42.
                tv_relevanceImei = (TextView) llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case 44:
                tv_relevanceImei = (TextView) llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
        }
    }
}
