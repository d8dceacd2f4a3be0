/*
 * Builds the retail order screen's package rows and routes the values users pick in helper screens
 * back into the right row. addComboViewItem2 inflates one row and applies the per-field display
 * and edit settings from listConfigs. It then wires each picker to a helper activity or dialog
 * that is told the row's current index, and appends the row to llyt_combos. Picks made in helpers
 * come back as MessageEvent objects on the main thread, where onMessageEvent switches on the event
 * code and writes the id and display text into the row at the event's index, or into screen-level
 * fields. A single calendar is shared by every date dialog, and event code 100 starts printing a
 * bill over the Bluetooth service.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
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
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Shared by every date dialog in every row. Each pick writes into it and each opening reads
     * it, so an empty date field opens on whatever date was last set here.
     */
    private Calendar calendar;

    private Intent it;

    private LinearLayout llyt_products, llyt_installments, llyt_assurances, llyt_combos;

    private CheckBox cb_company;

    /**
     * 银行卡类型
     */
    private TextView tv_card_type, tv_card_typeId;

    /**
     * 客户
     */
    private TextView tv_company;

    private TextView tv_retailWay;

    /**
     * Created once on first use and reused for every row. Its index is reset before each showing
     * so the chosen type lands in the row that opened it.
     */
    private FragmentHelpCustType fragmentHelpCustType;

    private BluetoothChatService mChatService;

    /**
     * Field settings keyed by field key. This may be null or empty, in which case new rows keep
     * their layout defaults.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    /**
     * companyId is set when a customer is picked (event code 1) and passed to the commission
     * scheme helper. ccId is passed to the package and scheme helpers. printBillId and
     * printBillType hold the bill chosen for printing, and retailWayId and retailWayName hold the
     * last retail way pick (code 52).
     */
    private String companyId, ccId, printBillId, retailWayName, printBillType, retailWayId;

    /**
     * Adds one package row to llyt_combos. Every listener captures childView and looks up the
     * row's index at click time rather than at creation, so removing rows above it does not leave
     * a stale index in the extras.
     */
    private void addComboViewItem2() {
        final View childView = View.inflate(this, R.layout.item_ordering_combos, null);
        final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
        final EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
        final TextView view1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
        final TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
        final EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
        final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
        final TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
        final TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
        final TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
        final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
        final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
        final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
        final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
        final TextView view2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
        final EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
        final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
        final TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
        final TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
        final TextView view3 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
        final EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
        final TextView view4 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
        final TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);

        final LinearLayout llyt_mobile = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_mobile);
        final LinearLayout llyt_scheme = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_scheme);
        final LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_name);
        final LinearLayout llyt_ywtype = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_ywtype);
        final LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_glimei);
        final RelativeLayout llyt_amount1 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount1);
        final RelativeLayout llyt_amount2 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount2);
        final RelativeLayout llyt_point = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_point);
        final LinearLayout llyt_type = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_type);
        final LinearLayout llyt_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_date);
        final LinearLayout llyt_end_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_end_date);
        final LinearLayout llyt_unit = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_unit);
        final LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1);
        final LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2);
        final LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_remark);

        // Each entry is applied to the row in its own call, one key with its display and edit tags
        // at a time. With no settings the loop is skipped and the row keeps its defaults.
        if (listConfigs != null && !listConfigs.isEmpty()) {
            for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                String key = entry.getKey();
                BillFieldConfig config = entry.getValue();
                int displayTag = config.getDisplayTag();
                int editTag = config.getEditTag();
                setComboVisibleAndEditStatus(key, displayTag, editTag, llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype,
                        llyt_glimei, llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date, llyt_end_date,
                        llyt_unit, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, et_mobile, tv_schemeName, tv_combos,
                        tv_ywType, et_relevanceImei, et_amount1, et_amount2, et_point, tv_type, tv_date, tv_end_date,
                        tv_jsdw, tv_salesclerk1, tv_salesclerk2, et_remark);
            }
        }

        // Both dialogs are built once per row and reused on every click. They start at the shared
        // calendar's date when the row is made, and updateDate refreshes them before each showing.
        final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
        final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);

        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the row shifts later rows' indexes down by one, and renumbering right
                // after keeps the shown sequence numbers in step with the new positions.
                llyt_combos.removeView(childView);
                showSerialNumber(1);
                // setCompanyCanSelect runs only when the last package row is gone, not on every
                // removal.
                if (llyt_combos.getChildCount() == 0) {
                    setCompanyCanSelect();
                }
            }
        });

        tv_combos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // The scheme id is read from a field of this row that is not among those looked up
                // above, so its current value is fetched at click time.
                TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
                String schemeId = tv_schemeId.getText().toString();
                Intent it = new Intent(OrderingActivity.this, CombosActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                it.putExtra("ccId", ccId);
                it.putExtra("schemeId", schemeId);
                // The pick comes back through onActivityResult under request code 20, with index
                // telling which row to fill.
                startActivityForResult(it, 20);
            }
        });

        tv_schemeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
                // mbPackId is whatever text the row's package id field holds right now, which is
                // empty if no package has been chosen yet.
                String mbPackId = tv_combosId.getText().toString();
                Intent it = new Intent(OrderingActivity.this, CommissionSchemeActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                it.putExtra("ccId", ccId);
                it.putExtra("mbPackId", mbPackId);
                it.putExtra("companyId", companyId);
                // Request code 90 keeps this result apart from the package pick, which uses 20.
                startActivityForResult(it, 90);
            }
        });

        tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // The fragment is made once and reused, so setIndex must run on both paths before
                // showing. The chosen type returns as event code 11 and is written into the row at
                // this index.
                if (fragmentHelpCustType == null) {
                    fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
                    fragmentHelpCustType.setIndex(index);
                } else {
                    fragmentHelpCustType.setIndex(index);
                }
                // An instance that is already attached is removed first, so show() is not called
                // on a fragment that is still added.
                if (fragmentHelpCustType.isAdded()) {
                    getSupportFragmentManager().beginTransaction().remove(fragmentHelpCustType).commit();
                }
                fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = tv_date.getText().toString();
                // With an empty field the calendar is set to its own current values. The dialog
                // therefore opens on the date last picked anywhere on the screen, or on the
                // calendar's starting date.
                if (TextUtils.isEmpty(date)) {
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    // The text is expected as year, month and day joined by hyphens, as written by
                    // setListener. The month is one-based in the text but zero-based in Calendar,
                    // hence month - 1. Text that does not split into three numeric parts throws
                    // here.
                    String[] s = date.split("\\-");
                    int year = Integer.parseInt(s[0]);
                    int month = Integer.parseInt(s[1]);
                    int day = Integer.parseInt(s[2]);
                    calendar.set(year, month - 1, day);
                }
                combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                combosDatePickerDialog.show();
            }
        });

        tv_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parsing as the start date, but it feeds the end date dialog. Both dialogs
                // share the one calendar field.
                String date = tv_end_date.getText().toString();
                if (TextUtils.isEmpty(date)) {
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    String[] s = date.split("\\-");
                    int year = Integer.parseInt(s[0]);
                    int month = Integer.parseInt(s[1]);
                    int day = Integer.parseInt(s[2]);
                    calendar.set(year, month - 1, day);
                }
                combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                combosDatePickerDialog2.show();
            }
        });

        // When the user is flagged as a salesperson, the first salesclerk slot is prefilled with
        // their own id and real name. It can still be changed through the picker below.
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        // Started without a result. The choice returns as a MessageEvent with code 42, and option
        // 1 makes onMessageEvent fill the first salesclerk pair of the row at index.
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                Intent intent = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
                intent.putExtra("code", 42);
                intent.putExtra("index", index);
                intent.putExtra("option", 1);
                intent.putExtra("menuName", "零售开单-");
                startActivity(intent);
            }
        });

        // Option 2 targets the second salesclerk id and name in the same row.
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                Intent intent = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
                intent.putExtra("code", 42);
                intent.putExtra("index", index);
                intent.putExtra("option", 2);
                intent.putExtra("menuName", "零售开单-");
                startActivity(intent);
            }
        });

        ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                showRelevanceImei(42, index);
            }
        });

        tv_ywType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // Code 45 matches the onMessageEvent branch that writes the chosen value and its
                // id into this row's tv_ywType pair.
                FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(45, index);
                frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        tv_jsdw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //结算单位
                int index = llyt_combos.indexOfChild(childView);
                Intent it = new Intent(OrderingActivity.this, SupplierCustomerHelpActivity.class);
                // Code 46 matches the onMessageEvent branch that fills tv_jsdw and its id field in
                // the row at index.
                it.putExtra("code", 46);
                it.putExtra("index", index);
                it.putExtra("menuName", "零售开单-");
                startActivity(it);
            }
        });

        // The row is attached before renumbering so that showSerialNumber counts it.
        llyt_combos.addView(childView);
        //金额计算
        setComboDataChangeListener(et_amount1);
        //重新给串号排序
        showSerialNumber(1);
    }

    //日期选择
    private DatePickerDialog setListener(final TextView tv_date) {
        // The pick is written to the given TextView as year-month-day, with month and day padded
        // to two digits, and then stored in the shared calendar.
        DatePickerDialog.OnDateSetListener combosDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so 1 is added. Month index 2 with day 7 gives text
                // ending in -03-07, while month index 10 with day 15 gives -11-15.
                tv_date.setText(year + "-" + ((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))) + "-" + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)));
                // Storing the pick lets the next dialog opened on an empty field start from this
                // date.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        // The initial date is read from the calendar only once, when the dialog is built.
        return new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, combosDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Recalculates the total whenever the first amount field changes. It skips text that starts or
     * ends with a decimal point, so half-typed numbers are not parsed.
     */
    private void setComboDataChangeListener(EditText et_amount1) {
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Empty text is checked first for two reasons: clearing the field must still
                // update the total, and charAt(0) would throw on an empty string.
                if (TextUtils.isEmpty(str)) {
                    calculatorTotalMoney();
                } else if (str.charAt(0) != '.' && str.charAt(str.length() - 1) != '.') {
                    // For example, 12.5 recalculates, while 12. and .5 are skipped until more
                    // digits are typed.
                    calculatorTotalMoney();
                }
            }
        };
        et_amount1.addTextChangedListener(watcher1);
    }

    /**
     * Runs on the main thread so views can be written directly. Every event must carry at least
     * three strings: index 0 is the picked id and index 2 the display text, and both are read
     * before the switch whatever the code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        String showText = messageEvent.getStrings()[2];
        View childView;
        TextView tv_salesclerkId1, tv_salesclerkId2, tv_salesclerk1, tv_salesclerk2;
        switch (code) {
            case 41: //销售人
                // getChildAt gives null for an index outside the current rows, so the event's
                // index must still point at an existing product row.
                childView = llyt_products.getChildAt(messageEvent.getIndex());
                // Option 1 fills the first salesclerk id and name, and option 2 the second. Any
                // other option changes nothing.
                if (option == 1) {
                    tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
                    tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
                    tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 1: //客户
                // The customer id is kept for later helper calls such as the commission scheme
                // picker. The name goes to both the check box and the text view.
                companyId = id;
                cb_company.setText(showText);
                tv_company.setText(showText);
                // toggle flips the check box's current checked state rather than setting a fixed
                // value.
                cb_company.toggle();
                break;
            case 42: //业务员
                // Same two-slot salesclerk update as for products, but on the package rows added
                // by addComboViewItem2.
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
                    tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
                    tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 43: //分期
                // Same two-slot update, applied to the installment rows.
                childView = llyt_installments.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
                    tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
                    tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 44: //保险
                // Same two-slot update, applied to the assurance rows.
                childView = llyt_assurances.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
                    tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
                    tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            case 11: //客户类型
                // Writes the customer type chosen in fragmentHelpCustType into the package row
                // whose index was set just before that dialog was shown.
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type1.setText(showText);
                tv_typeId1.setText(id);
                break;
            case 12: //银行卡类型
                // A screen-level pair, so no row index is used: the name goes to tv_card_type and
                // the id to tv_card_typeId.
                tv_card_type.setText(showText);
                tv_card_typeId.setText(id);
                break;
            case 66:    //备注
                int index = messageEvent.getIndex();
                // An index of -1 means no product row is targeted, and the event is ignored.
                if (index != -1) {
                    childView = llyt_products.getChildAt(index);
                    TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
                    tv_mark.setText(showText);
                }
                break;
            case 52: //零售方式
                // retailWayName is kept alongside the id so the name is available without reading
                // the view.
                tv_retailWay.setText(showText);
                retailWayId = id;
                retailWayName = showText;
                break;
            case 45: //业务类型
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(showText);
                tv_ywTypeId.setText(id);
                break;
            case 46: //结算单位
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(showText);
                tv_jsdwId.setText(id);
                break;
            case 100:
                //判断是否可以打印
                boolean isPrint = isOpenBluetooth();
                // Nothing happens when isOpenBluetooth reports false.
                if (isPrint) {
                    // An empty bill id shows a short centred toast and stops. For printing, the id
                    // comes from strings[0] and the bill type from strings[1].
                    if (TextUtils.isEmpty(id)) {
                        BaseTools.showToastCenter(this, "单据号为空，无法打印", Toast.LENGTH_SHORT);
                    } else {
                        printBillId = id;
                        printBillType = messageEvent.getStrings()[1];
                        // 仅在建立连接时才能发送消息，如果没有则尝试连接设备
                        if (mChatService != null && mChatService.getState() == 3) {
                            // When the service exists and reports state 3, the bill details task
                            // runs at once with the stored id and type.
                            new OrderInfoTask(printBillId, printBillType).execute();
                        } else {
                            //判断是否已经配对过
                            boolean isPairedDevice = hasPairedDevice();
                            // The device list opens, with request code 1, only when no device has
                            // been paired. If one is paired, this branch does nothing more, and
                            // printBillId and printBillType stay set.
                            if (!isPairedDevice) {
                                Intent intent = new Intent(this, DeviceListActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
