/*
 * Builds and submits a retail down-payment bill: the screen collects a deposit type, salesman,
 * product, remark, member details and one or more cash ways, validates them, optionally uploads
 * attachments, saves the bill and then requests approval. When field configuration is on, it first
 * loads per-field display, edit and required rules into listConfigs, which drive both field
 * visibility and the checks in hasEmptyData; in every case it then requests the cash way named 现金.
 * Activity pickers return through onActivityResult, and dialog selections arrive as EventBus
 * events handled on the main thread while the activity is started. Submission is a chain of
 * AsyncTasks: UploadTask when attachments exist, then CommitTask, whose returned billId and
 * billType feed BillApproveTask, either directly or after an auditor is chosen in the
 * free-approval dialog.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DownPaymentPayWayAdapter;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.CashWay;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
import com.dalvetra.salesassistant.fragment.FragmentHelpIDType;
import com.dalvetra.salesassistant.fragment.FragmentHelpWay;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.CustomListView;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * 零售定金
 */
public class RetailDownPaymentActivity extends BaseActivity implements ClearDialog.OnExecuteListener {


    // 收银方式信息
    private List<CashWay> listData = new ArrayList<>();
    /**
     * Adapter for the cash-way list, built with listData and with the total and amount views;
     * every add in this class goes through its addItem or addItemAtFrist rather than through
     * listData directly.
     */
    private DownPaymentPayWayAdapter adapter;

    private Button btn_payway;
    /**
     * Created on the first press of the cash-way button and kept, so every later press shows the
     * same dialog instance again.
     */
    private FragmentHelpWay fragmentHelpWay;
    /**
     * Deposit type id and display name, taken from indexes 0 and 2 of a DOWN_PAYMENT_HELP_CODE
     * event; the id is what the required check tests, and the name is what is shown and sent.
     */
    private String paymentTypeId;
    private String paymentTypeName;
    /**
     * Salesman id and name, set only from the salesman picker result; the id, not the shown name,
     * is what the required check for 11salesName tests.
     */
    private String salesId;
    private String salesName;
    /**
     * Product id, set only by the product picker result and nulled by any edit of the product
     * text, so a typed product name is submitted without an id.
     */
    private String productId;
    private TextView tv_company;
    private TextView tv_type;
    private TextView tv_salesman;
    private TextView tv_login_name;
    private EditText et_product;
    private ImageButton ibtn_product;
    private TextView tv_amount;
    private EditText et_remark;
    private Button btn_commit;
    private Button btn_new;
    private TextView tv_total_money;

    /**
     * Business date of the bill as yyyy-MM-dd, taken once when the screen is built and sent
     * unchanged with every save, including saves after 新建.
     */
    private String businessDate;
    /**
     * Holds the last birthday picked, so reopening the date dialog starts from that date; until a
     * pick it holds the current date.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private EditText et_card_no;
    private RadioButton rbtn_man;
    private RadioButton rbtn_woman;
    private EditText et_idcard;
    private TextView tv_birthday;
    private EditText et_memberMobile;
    private EditText et_memberName;
    private EditText et_phone;
    private TextView tv_card_type;
    private RadioGroup rdg_sex;
    private TextView tv_vip;
    private TextView tv_card_typeId;

    private LinearLayout llyt_vipMobile;
    private LinearLayout llyt_vipName;
    private LinearLayout llyt_phone;
    private LinearLayout llyt_cardType;
    private LinearLayout llyt_idcard;
    private LinearLayout llyt_sex;
    private LinearLayout llyt_birthday;
    private LinearLayout llyt_cardNo;
    private LinearLayout llyt_type;
    private LinearLayout llyt_salesman;
    private LinearLayout llyt_product;
    private LinearLayout llyt_amount;
    private LinearLayout llyt_headRemark;
    /**
     * Member id from the member picker or the mobile lookup; null when no member is matched, and
     * sent as-is in the bill head.
     */
    private String memberId;
    /**
     * Sex code sent with the bill: 1 for the male radio, 0 for the female radio, -1 when neither
     * is known; it is refreshed from the radio group before validation and again before saving.
     */
    private int sex = -1;
    /**
     * Unmasked mobile number of the matched member; the mobile field may show a starred version of
     * it, and the save sends this value whenever the shown text contains a star.
     */
    private String mobilePhone2;
    /**
     * Passed to the deposit-type dialog; true until the first deposit type has been chosen.
     */
    private boolean isFirstShow = true;
    /**
     * Bill id and type returned by a successful save; BillApproveTask reads them, so an approval
     * request only makes sense after CommitTask has succeeded.
     */
    private String billId, billType;
    /**
     * Id under which attachments were uploaded; set just before the save that follows an upload,
     * sent as presetBillId, and cleared by 新建.
     */
    private String presetBillId;
    /**
     * Attachments chosen in the attachment screen; a non-empty list makes submission upload them
     * before saving.
     */
    private ArrayList<FileUri> uris;
    /**
     * Field rules keyed by fieldType + fieldSecondType + fieldName, e.g. "11remark" or "12name";
     * it stays null when field configuration is off or the load failed, and then isRequired treats
     * every configured field as optional.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_down_payment);
        initView();
    }

    /**
     * Binds every view, wires the clicks, fills the header texts and only then starts the first
     * network load, because the tasks' onPostExecute methods write to the adapter and views
     * created here.
     */
    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_company = (TextView) findViewById(R.id.down_payment_tv_company);
        tv_type = (TextView) findViewById(R.id.down_payment_tv_type);
        tv_salesman = (TextView) findViewById(R.id.down_payment_tv_salesman);
        tv_login_name = (TextView) findViewById(R.id.down_payment_tv_login_name);
        et_product = (EditText) findViewById(R.id.down_payment_et_product);
        ibtn_product = (ImageButton) findViewById(R.id.down_payment_ibtn_product);
        tv_amount = (TextView) findViewById(R.id.down_payment_tv_amount);
        et_remark = (EditText) findViewById(R.id.down_payment_et_remark);

        et_memberMobile = (EditText) findViewById(R.id.ordering_et_vip_mobile);
        et_memberName = (EditText) findViewById(R.id.ordering_et_vip_name);
        et_phone = (EditText) findViewById(R.id.ordering_et_phone);
        tv_card_type = (TextView) findViewById(R.id.ordering_tv_card_type);
        tv_card_typeId = (TextView) findViewById(R.id.ordering_tv_card_type_id);
        et_idcard = (EditText) findViewById(R.id.ordering_et_idcard);
        tv_birthday = (TextView) findViewById(R.id.ordering_tv_birthday);
        rdg_sex = (RadioGroup) findViewById(R.id.ordering_rdg_sex);
        rbtn_man = (RadioButton) findViewById(R.id.ordering_rbtn_sex_man);
        rbtn_woman = (RadioButton) findViewById(R.id.ordering_rbtn_sex_woman);
        tv_birthday = (TextView) findViewById(R.id.ordering_tv_birthday);
        et_card_no = (EditText) findViewById(R.id.ordering_et_card_no);
        tv_vip = (TextView) findViewById(R.id.ordering_tv_vip);
        TextView tv_clear = (TextView) findViewById(R.id.ordering_tv_clear);

        llyt_vipMobile = (LinearLayout) findViewById(R.id.ordering_llyt_vip_mobile);
        llyt_vipName = (LinearLayout) findViewById(R.id.ordering_llyt_vip_name);
        llyt_phone = (LinearLayout) findViewById(R.id.ordering_llyt_vip_phone);
        llyt_cardType = (LinearLayout) findViewById(R.id.ordering_llyt_vip_card_type);
        llyt_idcard = (LinearLayout) findViewById(R.id.ordering_llyt_vip_idcard);
        llyt_sex = (LinearLayout) findViewById(R.id.ordering_llyt_vip_sex);
        llyt_birthday = (LinearLayout) findViewById(R.id.ordering_llyt_vip_birthday);
        llyt_cardNo = (LinearLayout) findViewById(R.id.ordering_llyt_vip_card_no);

        llyt_type = (LinearLayout) findViewById(R.id.ordering_llyt_vip_type);
        llyt_salesman = (LinearLayout) findViewById(R.id.ordering_llyt_vip_salesman);
        llyt_product = (LinearLayout) findViewById(R.id.ordering_llyt_vip_product);
        llyt_amount = (LinearLayout) findViewById(R.id.ordering_llyt_vip_amount);
        llyt_headRemark = (LinearLayout) findViewById(R.id.ordering_llyt_vip_remark);

        btn_payway = (Button) findViewById(R.id.down_payment_btn_payway);
        tv_total_money = (TextView) findViewById(R.id.down_payment_tv_total_money);
        btn_commit = (Button) findViewById(R.id.down_payment_btn_commit);
        btn_new = (Button) findViewById(R.id.down_payment_btn_new);
        CustomListView lv_pay_way = (CustomListView) findViewById(R.id.down_payment_lv);
        CheckBox cb_attach = (CheckBox) findViewById(R.id.ordering_cb_attach);
        // The attachment checkbox is shown and made clickable only when
        // MainActivity.attach_retail_dp is not -1; other values leave it as the layout declares
        // it.
        if (MainActivity.attach_retail_dp != -1){
            cb_attach.setVisibility(View.VISIBLE);
            cb_attach.setOnClickListener(this);
        }
        // The activity itself is the click listener for every control; onClick tells them apart by
        // view id.
        ibtn_back.setOnClickListener(this);
        tv_type.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        btn_payway.setOnClickListener(this);

        btn_commit.setOnClickListener(this);
        btn_new.setOnClickListener(this);
        ibtn_product.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
        tv_card_type.setOnClickListener(this);
        tv_vip.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        setListener();

        tv_company.setText(MainActivity.companyName);
        tv_login_name.setText(MainActivity.realName);
        tv_title.setText("零售定金");
        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        // The adapter receives the total and amount views along with listData; hasEmptyData later
        // reads the total back from tv_total_money, and CommitTask sends the text of tv_amount.
        adapter = new DownPaymentPayWayAdapter(this, listData, tv_total_money, tv_amount);
        lv_pay_way.setAdapter(adapter);

        // With field configuration on, BillFieldConfigInfoTask loads the rules and then starts
        // GetPayWayInfoTask itself; otherwise only the cash way is loaded and listConfigs stays
        // null.
        if (MainActivity.bill_field_config == 1) {
            new BillFieldConfigInfoTask().execute();
        } else {
            new GetPayWayInfoTask().execute();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means EventBus selections are only
        // received while the activity is started; a non-sticky event posted while it is stopped
        // does not reach these handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Sets up the birthday date dialog and the listeners on the product and member mobile fields;
     * it runs from initView after all views are bound.
     */
    private void setListener() {
        calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month,
                                  int day) {
                // The picker's month is zero-based, so 1 is added, and single digits get a leading
                // zero: month index 2 and day 5 are shown as "03" and "05".
                tv_birthday.setText(year + "-" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                // Storing the picked date lets the next opening of the dialog start from it
                // instead of from today.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // Built once with the calendar's date; onClick calls updateDate before each show so the
        // dialog reflects the last pick.
        datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // 输入框监听事件
        et_product.addTextChangedListener(this);
        // Leaving the mobile field starts a member lookup by the typed number through
        // SearchVipInfoTask.
        et_memberMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String mobile = et_memberMobile.getText().toString();
                    // No lookup runs for an empty field or for a starred number, because a starred
                    // value is the masked display of a member already chosen, not a number that
                    // can be searched.
                    if (!TextUtils.isEmpty(mobile) && !mobile.contains("****")) {
                        new SearchVipInfoTask().execute(mobile);
                    }
                }
            }
        });
        // Guards the masked number: the shown text is only a starred copy of mobilePhone2, so
        // partial edits to it are not kept.
        et_memberMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(mobilePhone2) && str.contains("*")) {
                    // Any shortening of a starred number empties the field: if mobilePhone2 has 11
                    // characters and the edited text has 10 and still contains a star, the whole
                    // field is cleared so a new number must be typed.
                    if (str.length() < mobilePhone2.length()) {
                        et_memberMobile.setText(null);
                    }
                }
            }
        });
    }

    /**
     * Text watcher registered on et_product in setListener: any change to the product text, typed
     * or set in code, drops the picked id, so a hand-typed name never carries a stale product id.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // productId置为空
        productId = null;
    }

    /**
     * Dispatches clicks by view id; activities opened here return through onActivityResult, which
     * routes on resultCode, so the request codes 0, 10, 50 and 99 are not read there.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            onBackPressed();
        } else if (id == tv_type.getId()) {// 选择定金类型
            FragmentHelpIDType fragmentHelpIDType = FragmentHelpIDType.newInstance(isFirstShow, null);
            fragmentHelpIDType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == tv_salesman.getId()) {// 选择业务员
            // The extra marks the salesman screen as opened from this page; its choice comes back
            // under SALEMAN_HELP_CODE.
            Intent it = new Intent(this, SaleManActivity.class);
            it.putExtra("fromDownPayment", true);
            startActivityForResult(it, 0);
        } else if (id == R.id.ordering_tv_clear) {// 清空会员信息
            // The 1 passed here is the whichMenu value onExecute treats as clearing the member.
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空会员信息", "确定要清空会员信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_tv_vip) {// 选择会员信息
            // 进入选择会员界面
            Intent it = new Intent(this, HelpVipActivity.class);
            it.putExtra("menuName", "零售定金-");
            startActivityForResult(it, 50);
        } else if (v.getId() == R.id.ordering_tv_birthday) {// 选择生日
            // Resets the dialog to the last picked date, or today, because the dialog object was
            // built only once.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else if (id == R.id.ordering_tv_card_type) {// 选择证件类型
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
            fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == ibtn_product.getId()) {// 选择商品
            Intent it = new Intent(this, ProductHelpDownPaymentActivity.class);
            it.putExtra("menuName", "零售定金-");
            startActivityForResult(it, 10);
        } else if (id == btn_payway.getId()) {
            if (fragmentHelpWay == null) {
                fragmentHelpWay = FragmentHelpWay.newInstance(null, null);
            }
            fragmentHelpWay.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == btn_commit.getId()) {// 提交
            // 先判断基础信息是否完善
            boolean hasEmptyData = hasEmptyData();
            // The confirm dialog opens only when every check in hasEmptyData passes; on failure
            // hasEmptyData has already shown a toast for the first failing field.
            if (!hasEmptyData) {
                // The 3 passed here is the whichMenu value onExecute treats as confirmed
                // submission.
                ClearDialog clearDialog = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认提交吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
            }
        } else if (id == btn_new.getId()) {// 新建
            // 新建 swaps the buttons back and resets bill, product, member, cash and attachment
            // state so a fresh bill can be entered; businessDate and the applied field rules are
            // kept.
            btn_new.setVisibility(View.GONE);
            btn_commit.setVisibility(View.VISIBLE);
            salesName = null;
            salesId = null;
            paymentTypeId = null;
            paymentTypeName = null;
            productId = null;

            tv_type.setText(null);
            tv_salesman.setText(null);
            et_product.setText(null);
            tv_amount.setText("0.00");
            et_remark.setText(null);

            // Clearing the cash list also drops the 现金 row, so GetPayWayInfoTask runs again below
            // to put it back at the top.
            listData.clear();
            adapter.notifyDataSetChanged();
            tv_total_money.setText("￥0.00");
            uris = null;// 新建后清空附件的信息
            presetBillId = null;
            // billType and billId are cleared so no approval can be aimed at the previous bill.
            billType = null;
            billId = null;
            clearMemberInfo();
            new GetPayWayInfoTask().execute();
        } else if (id == R.id.ordering_cb_attach) {// 附件上传
            Intent it = new Intent(this, AttachmentUploadActivity.class);
            // The current attachments are passed in so the attachment screen starts from them; its
            // result replaces uris under ATTACHMENT_RESULT_OK.
            it.putParcelableArrayListExtra("uris", uris);
            startActivityForResult(it, 99);
        }
    }

    /**
     * Handles dialog selections delivered over EventBus on the main thread; each event carries a
     * code and a string array whose layout depends on that code, and in every case handled here
     * index 0 is the id and index 2 the display name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String[] arrays = messageEvent.getStrings();
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.DOWN_PAYMENT_HELP_CODE:
                // After the first pick the deposit-type dialog is opened with isFirstShow false.
                isFirstShow = false;
                paymentTypeId = arrays[0];
                paymentTypeName = arrays[2];
                tv_type.setText(paymentTypeName);
                break;
            case Constants.CARDTYPE_HELP_CODE:
                // The card type id goes into the separate view tv_card_typeId, which CommitTask
                // reads back as cardTypeId.
                String id = arrays[0];
                String str = messageEvent.getStrings()[2];
                tv_card_type.setText(str);
                tv_card_typeId.setText(id);
                break;
            case Constants.CASHWAY_HELP_CODE:// 增加收银方式信息
                String cashId = arrays[0];
                String cashName = arrays[2];// 收银方式名称
                // These four cash way names are refused by exact name match, with a toast saying
                // the system generates them and another cash way must be chosen.
                if ("定金冲减".equals(cashName) || "以旧换新（非结算类）".equals(cashName) || "预售冲减".equals(cashName) || "积分抵扣".equals(cashName)) {
                    BaseTools.showToast(getApplicationContext(), "“" + cashName + "”由系统生成，请选择其他收银方式", Toast.LENGTH_SHORT);
                } else {
                    // An empty list needs no duplicate check; both branches build the cash way the
                    // same way, starting at an amount of 0.00.
                    if (listData.isEmpty()) {// 添加收银方式
                        String cashType = arrays[1];// 收银方式类型
                        CashWay CashWay = new CashWay(cashId, cashName, 0.00d);
                        CashWay.setCashType(cashType);
                        // A five-element array also carries an account id and name at indexes 3
                        // and 4; shorter arrays leave the account unset.
                        if (arrays.length == 5) {// 当收银类型包含账户时 id 名称 显示名称 账户id 账户名称
                            // 设置账户id和名称
                            CashWay.setAccountId(arrays[3]);
                            CashWay.setAccountName(arrays[4]);
                        }
                        adapter.addItem(CashWay);
                    } else {
                        boolean isContain = false;
                        // Duplicates are detected by cash id only, so the same id is refused even
                        // if its name differs; the first match stops the loop.
                        for (CashWay cashWay : listData) {
                            String id1 = cashWay.getCashId();
                            if (id1.equals(cashId)) {
                                BaseTools.showToast(getApplicationContext(), "“" + cashName + "”已存在，请勿重复添加", Toast.LENGTH_SHORT);
                                isContain = true;
                                break;
                            }
                        }
                        if (!isContain) {
                            String cashType = arrays[1];// 收银方式类型
                            CashWay CashWay = new CashWay(cashId, cashName, 0.00d);
                            CashWay.setCashType(cashType);
                            if (arrays.length == 5) {// 当收银类型包含账户时 id 名称 显示名称 账户id 账户名称
                                // 设置账户id和名称
                                CashWay.setAccountId(arrays[3]);
                                CashWay.setAccountName(arrays[4]);
                            }
                            adapter.addItem(CashWay);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Callback from ClearDialog on confirmation: 1 clears the member fields, 3 starts submission.
     */
    @Override
    public void onExecute(int whichMenu) {
        if (whichMenu == 1) {
            clearMemberInfo();
        } else if (whichMenu == 3) {// 提交
            // With attachments the save waits for UploadTask, which starts CommitTask only after a
            // successful upload; a failed upload leaves the bill unsaved.
            if (uris != null && uris.size() != 0){// 有附件信息需要上传
                new UploadTask().execute();
            }else {
                new CommitTask().execute();
            }
        }
    }

    /**
     * Resets member state and every member field; sex goes back to -1 together with clearing the
     * radio group, because validation and saving only overwrite sex when a radio is checked and
     * would otherwise reuse the old value.
     */
    private void clearMemberInfo() {
        mobilePhone2 = null;
        memberId = null;
        et_memberMobile.setText(null);
        et_memberName.setText(null);
        et_phone.setText(null);
        tv_card_type.setText(null);
        tv_card_typeId.setText(null);
        et_idcard.setText(null);
        rdg_sex.clearCheck();
        sex = -1;
        tv_birthday.setText(null);
        et_card_no.setText(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are routed by resultCode, which each picker sets, rather than by requestCode; the
        // product picker sets 19.
        if (data != null) {
            // A null Intent, as when a picker is left without a choice, is ignored entirely.
            switch (resultCode) {
                case Constants.SALEMAN_HELP_CODE:
                    // Salesman picker: the saleId and saleName extras fill the id and the shown
                    // name.
                    salesId = data.getStringExtra("saleId");
                    salesName = data.getStringExtra("saleName");
                    tv_salesman.setText(salesName);
                    break;
                case 19:
                    productId = data.getStringExtra("productId");
                    String productFullName = data.getStringExtra("productFullName");
                    // 当输入框中有数据时 会把新值置为空 这里需要把监听置为无效 最后再添加监听
                    et_product.removeTextChangedListener(this);
                    et_product.setText(productFullName);
                    et_product.addTextChangedListener(this);
                    break;
                case Constants.VIP_INFO_HELP_CODE:
                    // Member picker: fills every member field from the returned Member; the mobile
                    // is shown through replaceMobileWithStar while the full number stays in
                    // mobilePhone2.
                    Member member = (Member) data.getSerializableExtra("member");
                    if (member != null) {
                        memberId = member.getMemberId();
                        String memberName = member.getMemberName();
                        mobilePhone2 = member.getMobilePhone();
                        et_memberName.setText(memberName);
                        et_memberMobile.setText(BaseTools.replaceMobileWithStar(mobilePhone2, MainActivity.canPhoneNumber));
                        et_phone.setText(member.getPhone());
                        tv_card_typeId.setText(member.getCardTypeId());
                        tv_card_type.setText(member.getCardTypeName());
                        et_idcard.setText(member.getIdcard());
                        // This local sex shadows the field, so only the radio buttons change here
                        // and the field is derived from them later; a value other than 1 or 0
                        // leaves the radios as they were.
                        int sex = member.getSex();
                        if (sex == 1) {
                            rbtn_man.setChecked(true);
                        } else if (sex == 0) {
                            rbtn_woman.setChecked(true);
                        }
                        tv_birthday.setText(member.getBirthday());
                        et_card_no.setText(member.getCardNo());
                    }

                    break;
                case Constants.ATTACHMENT_RESULT_OK:// 选择附件信息
                    // Replaces the attachment list with what the attachment screen returns.
                    uris = data.getParcelableArrayListExtra("uris");
                    break;
            }
        }
    }

    /**
     * Validates in a fixed order and stops at the first problem, showing one toast for it and
     * returning true; false means the bill may be submitted. Configured fields go through
     * isRequired, while the mobile number, the cash-way count and the total are checked whatever
     * the rules say.
     */
    private boolean hasEmptyData(){
        boolean hasEmptyData = false;
        // 定金类型
        boolean isHaskeyPaymentType = isRequired("11paymentTypeName", paymentTypeId);
        if(isHaskeyPaymentType){
            BaseTools.showToast(getApplicationContext(), "请选择定金类型！", Toast.LENGTH_SHORT);
            hasEmptyData = true;
        }else {
            // 业务员
            boolean isHaskeySalesName = isRequired("11salesName", salesId);
            if(isHaskeySalesName){
                BaseTools.showToast(getApplicationContext(), "请选择业务员！", Toast.LENGTH_SHORT);
                hasEmptyData = true;
            }else {
                // 商品
                String productFullName = et_product.getText().toString().replace(" ", "");
                boolean isHaskeyProductFullName = isRequired("11productFullName", productFullName);
                if(isHaskeyProductFullName){
                    BaseTools.showToast(getApplicationContext(), "请输入或选择商品！", Toast.LENGTH_SHORT);
                    hasEmptyData = true;
                }else {
                    // 备注
                    String remark = et_remark.getText().toString();
                    boolean isHaskeyRemark = isRequired("11remark", remark);
                    if(isHaskeyRemark){
                        BaseTools.showToast(getApplicationContext(), "请输入备注！", Toast.LENGTH_SHORT);
                        hasEmptyData = true;
                    }else {
                        // 会员手机号码
                        String mobilePhone = et_memberMobile.getText().toString();
                        // The customer mobile is required regardless of the field rules, so it is
                        // checked without isRequired.
                        if (TextUtils.isEmpty(mobilePhone)) {
                            BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！", Toast.LENGTH_SHORT);
                            hasEmptyData = true;
                        } else {
                            // A starred number skips the format check, since the real number is
                            // held in mobilePhone2; any other text must pass BaseTools.isMobileNO.
                            if (!mobilePhone.contains("****")) {
                                if (!BaseTools.isMobileNO(mobilePhone)) {
                                    BaseTools.showToast(getApplicationContext(), "请输入正确格式的手机号码！", Toast.LENGTH_SHORT);
                                    hasEmptyData = true;
                                }
                            }
                            // Member checks run only once the mobile has passed.
                            if (!hasEmptyData) {
                                // 会员名称
                                String memberName = et_memberName.getText().toString().replace(" ", "");
                                boolean isHaskeyName = isRequired("12name", memberName);
                                if (isHaskeyName) {
                                    BaseTools.showToast(getApplicationContext(), "请输入客户姓名！", Toast.LENGTH_SHORT);
                                    hasEmptyData = true;
                                } else {
                                    // 电话号码
                                    String phone = et_phone.getText().toString().replace(" ", "");
                                    boolean isHasKeyPhone = isRequired("12phone", phone);
                                    if (isHasKeyPhone) {
                                        BaseTools.showToast(getApplicationContext(), "请输入电话号码！", Toast.LENGTH_SHORT);
                                        hasEmptyData = true;
                                    } else {
                                        // 证件类型
                                        String cardTypeName = tv_card_type.getText().toString().replace(" ", "");
                                        boolean isHaskeyCardType = isRequired("12cardTypeName", cardTypeName);
                                        if (isHaskeyCardType) {
                                            BaseTools.showToast(getApplicationContext(), "请选择证件类型！", Toast.LENGTH_SHORT);
                                            hasEmptyData = true;
                                        } else {
                                            // 证件号码
                                            String idcard = et_idcard.getText().toString().replace(" ", "");
                                            boolean isHaskeyIdCard = isRequired("12idcard", idcard);
                                            if (isHaskeyIdCard) {
                                                BaseTools.showToast(getApplicationContext(), "请输入证件号码！", Toast.LENGTH_SHORT);
                                                hasEmptyData = true;
                                            } else {
                                                // 性别
                                                if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                                                    sex = 1;
                                                } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                                                    sex = 0;
                                                }
                                                boolean isHaskeySex = isRequired("12sex", sex == -1 ? "" : ("" + sex));
                                                if (isHaskeySex) {
                                                    BaseTools.showToast(getApplicationContext(), "请选择会员性别！", Toast.LENGTH_SHORT);
                                                    hasEmptyData = true;
                                                } else {
                                                    // 生日
                                                    String birthday = tv_birthday.getText().toString().replace(" ", "");
                                                    boolean isHaskeyBirthday = isRequired("12birthday", birthday);
                                                    if (isHaskeyBirthday) {
                                                        BaseTools.showToast(getApplicationContext(), "请选择会员生日！", Toast.LENGTH_SHORT);
                                                        hasEmptyData = true;
                                                    } else {
                                                        // 会员卡号
                                                        String cardNo = et_card_no.getText().toString().replace(" ", "");
                                                        boolean isHaskeyCardNo = isRequired("12cardNo", cardNo);
                                                        if (isHaskeyCardNo) {
                                                            BaseTools.showToast(getApplicationContext(), "请输入会员卡号！", Toast.LENGTH_SHORT);
                                                            hasEmptyData = true;
                                                        } else {
                                                            // 收银方式
                                                            int count = adapter.getCount();
                                                            if (count == 0) {
                                                                BaseTools.showToast(getApplicationContext(), "请添加收银方式！", Toast.LENGTH_SHORT);
                                                                hasEmptyData = true;
                                                            } else {
                                                                // The total is parsed back from its text: "￥0.00"
                                                                // becomes "0.00", parses to 0 and is refused; empty
                                                                // text is handled the same way.
                                                                String totalMoney = tv_total_money.getText().toString().replace("￥", "");
                                                                if (TextUtils.isEmpty(totalMoney)) {
                                                                    totalMoney = "0.00";
                                                                }
                                                                double money = Double.parseDouble(totalMoney);
                                                                if (money == 0) {
                                                                    BaseTools.showToast(getApplicationContext(), "收银总金额不能为0！", Toast.LENGTH_SHORT);
                                                                    hasEmptyData = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return hasEmptyData;
    }

    /**
     * Opens the dialog for choosing an auditor, used when the saved bill's flow is 自由审批.
     */
    private void showFreeAuditDialog() {
        FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
        freeAuditFragment.show(getSupportFragmentManager(),"FreeAuditFragment");
    }

    /**
     * Each AuditCenter event received while the activity is started sends the approval request for
     * the saved billId with free-approval tag "1" and that event's auditor id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter){//自由审批
        new BillApproveTask("1",auditCenter.getAuditorId()).execute();
    }

    // 是否必填
    private boolean isRequired(String key, String inputField) {

        // Returns true only when rules are loaded, the key has a rule, that rule's requiredTag is
        // 1 and the input is null or empty. With no rules every field is optional; a key missing
        // from a loaded map shows a centred toast naming the key and is also treated as optional.
        boolean isRequired = false;

        if (listConfigs != null && !listConfigs.isEmpty()) {
            BillFieldConfig billFieldConfig = listConfigs.get(key);
            if (billFieldConfig == null) {
                BaseTools.showToastCenter(this, "字段组合KEY(" + key + ")有问题，请查看！", Toast.LENGTH_SHORT);
            } else {
                int requiredTag = billFieldConfig.getRequiredTag();
                if (requiredTag == 1) {
                    if (TextUtils.isEmpty(inputField)) {
                        isRequired = true;
                    }
                }
            }
        }
        return isRequired;
    }

    // 设置显示状态和编辑状态
    private void setVisibleAndEditStatus(String key, int isDisplay, int isEdit) {
        // Applies one field rule: a display flag other than 1 hides the field's whole row,
        // otherwise the edit flag enables or disables its input; keys not listed here are ignored.
        if (key.equals("12mobilePhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_memberMobile.setEnabled(true);
                } else {
                    et_memberMobile.setEnabled(false);
                }
            } else {
                llyt_vipMobile.setVisibility(View.GONE);
            }
        } else if (key.equals("12name")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_memberName.setEnabled(true);
                } else {
                    et_memberName.setEnabled(false);
                }
            } else {
                llyt_vipName.setVisibility(View.GONE);
            }
        } else if (key.equals("12phone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_phone.setEnabled(true);
                } else {
                    et_phone.setEnabled(false);
                }
            } else {
                llyt_phone.setVisibility(View.GONE);
            }
        } else if (key.equals("12cardTypeName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_card_type.setEnabled(true);
                } else {
                    tv_card_type.setEnabled(false);
                }
            } else {
                llyt_cardType.setVisibility(View.GONE);
            }
        } else if (key.equals("12idcard")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_idcard.setEnabled(true);
                } else {
                    et_idcard.setEnabled(false);
                }
            } else {
                llyt_idcard.setVisibility(View.GONE);
            }
        } else if (key.equals("12sex")) {
            if (isDisplay == 1) {
                // Sex has no single input, so each child of the radio group is enabled or disabled
                // in turn.
                boolean isEnable = isEdit == 1 ? true : false;
                for (int i = 0; i < rdg_sex.getChildCount(); i++) {
                    rdg_sex.getChildAt(i).setEnabled(isEnable);
                }
            } else {
                llyt_sex.setVisibility(View.GONE);
            }
        } else if (key.equals("12birthday")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_birthday.setEnabled(true);
                } else {
                    tv_birthday.setEnabled(false);
                }
            } else {
                llyt_birthday.setVisibility(View.GONE);
            }
        } else if (key.equals("12cardNo")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_card_no.setEnabled(true);
                } else {
                    et_card_no.setEnabled(false);
                }
            } else {
                llyt_cardNo.setVisibility(View.GONE);
            }
        } else if (key.equals("11paymentTypeName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_type.setEnabled(true);
                } else {
                    tv_type.setEnabled(false);
                }
            } else {
                llyt_type.setVisibility(View.GONE);
            }
        } else if (key.equals("11salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesman.setEnabled(true);
                } else {
                    tv_salesman.setEnabled(false);
                }
            } else {
                llyt_salesman.setVisibility(View.GONE);
            }
        } else if (key.equals("11productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_product.setEnabled(true);
                } else {
                    et_product.setEnabled(false);
                }
            } else {
                llyt_product.setVisibility(View.GONE);
            }
        } else if (key.equals("11totalAmounts")) {
            // 11totalAmounts only controls display and editing; hasEmptyData has no required check
            // for it.
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_amount.setEnabled(true);
                } else {
                    tv_amount.setEnabled(false);
                }
            } else {
                llyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("11remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_headRemark.setVisibility(View.GONE);
            }
        }
    }
    // 附件的上传
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Uploads the attachments under a generated id before the bill is saved, then records that
         * id as presetBillId and starts CommitTask. Like the other tasks it treats resultcode 200
         * as success, keeps resultmsg otherwise, and turns any exception into failure with no
         * message, which shows the generic 请求出错 toast.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String randomBillId;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 进行文件的上传
                randomBillId = "" + (System.currentTimeMillis() + new Random().nextInt(1000));
                List<File> photos = new ArrayList<File>();
                List<File> otherFiles = new ArrayList<File>();
                // Attachments are split by fileType: type 0 is resolved to a file path through
                // PhotoUtils so it can be compressed, and any other type is opened from its Uri
                // string.
                for (FileUri fileUri : uris) {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();
                    if (fileType == 0) {// 属于图像文件类型
                        File file = new File(PhotoUtils.getPath(RetailDownPaymentActivity.this, uri));
                        photos.add(file);
                    } else {// 其他文件类型
                        File file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }
                // 先对照片进行处理
                List<File> files = Luban.with(RetailDownPaymentActivity.this)
                        .load(photos)
                        .ignoreBy(150).get();
                // Photos go through Luban first, whose get() blocks while compressing, which is
                // why it runs in doInBackground; the compressed photos and the other files are
                // then uploaded together under the bill type RETAIL_DP.
                String response = OkHttpUtils.upload(randomBillId, "RETAIL_DP", files, otherFiles);
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean success) {

            loadingDialog.dismiss();
            if (success) {
                presetBillId = randomBillId;//附件上传完毕，保存前赋值
                // presetBillId is assigned before CommitTask starts, because CommitTask reads it
                // while building the bill head.
                new CommitTask().execute();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    // 字段组合配置信息查询
    private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Loads the field rules for this bill page and then always starts the cash-way load,
         * whether or not the rules arrived.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // The page is identified by its menuUrl with type RETAIL_DP; on success the
                // reply's returndata.data array holds one rule per field.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("menuUrl", "web/retail/downPayment.jsp?type=RETAIL_DP");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "billFieldConfig/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // The map is replaced, not merged, each time this task gets a successful
                    // reply.
                    listConfigs = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        BillFieldConfig bean = GsonUtils.gsonToBean(obj.toString(), BillFieldConfig.class);
                        // Each of the display, required and edit tags is raised from 0 to 1 when
                        // its matching system flag is 1, so system-flagged settings cannot be
                        // switched off.
                        if (bean.getDisplayIsSystem() == 1 && bean.getDisplayTag() == 0){
                            bean.setDisplayTag(1);
                        }
                        if (bean.getRequiredIsSystem() == 1 && bean.getRequiredTag() == 0){
                            bean.setRequiredTag(1);
                        }
                        if (bean.getEditIsSystem() == 1 && bean.getEditTag() == 0){
                            bean.setEditTag(1);
                        }
                        String fieldType = bean.getFieldType() + "";
                        String fieldSecondType = bean.getFieldSecondType() + "";
                        String fieldName = bean.getFieldName();
                        // Key example: fieldType 1, fieldSecondType 2 and fieldName "idcard" give
                        // "12idcard", the key that isRequired and setVisibleAndEditStatus look up;
                        // a later row with the same key replaces an earlier one.
                        String key = fieldType + fieldSecondType + fieldName;
                        listConfigs.put(key, bean);
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            loadingDialog = null;
            // The cash-way load starts before the result is checked, so the 现金 row is requested
            // even when the rules failed.
            new GetPayWayInfoTask().execute();
            if (success) {
                if (listConfigs != null && !listConfigs.isEmpty()) {
                    // Every loaded rule is applied to its view once; the rules are not applied
                    // again, so the layout stays as configured after 新建.
                    for (Map.Entry<String, BillFieldConfig> stringBillFieldConfigEntry : listConfigs.entrySet()) {
                        String key = stringBillFieldConfigEntry.getKey();
                        BillFieldConfig value = stringBillFieldConfigEntry.getValue();
                        int displayTag = value.getDisplayTag();
                        int editTag = value.getEditTag();
                        setVisibleAndEditStatus(key, displayTag, editTag);
                    }
                } else {
                    // With an empty rule set every field keeps its layout state and isRequired
                    // treats all of them as optional.
                    Toast.makeText(getApplicationContext(), "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // 搜索会员信息
    private class SearchVipInfoTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Looks up members by the typed mobile with a fuzzy match and copies only the first hit
         * into the form; it shows no loading dialog, so the user can keep editing while it runs.
         */
        private List<Member> listVipInfos;
        private String mResultMsg;

        SearchVipInfoTask() {
            listVipInfos = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // Without an argument it searches with an empty fuzzyMatch.
                if (params != null && params.length >= 1) {
                    data.put("fuzzyMatch", params[0]);
                } else {
                    data.put("fuzzyMatch", "");
                }

                // Only the first page of up to 20 matches is requested, and only the first row is
                // used.
                JSONObject page = new JSONObject();
                page.put("pageno", 1);
                page.put("pagesize", 20);

                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportMember");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // An empty result still counts as success; onPostExecute then clears memberId
                    // and mobilePhone2 and leaves the typed fields as they are.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Member bean = GsonUtils.gsonToBean(obj.toString(), Member.class);
                            listVipInfos.add(bean);
                        }
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            isLoading = false;
            if (success) {
                if (listVipInfos.size() == 0) {
                    memberId = mobilePhone2 = null;
                } else {
                    Member bean = listVipInfos.get(0);
                    memberId = bean.getId();
                    String memberName = bean.getMemberName();
                    mobilePhone2 = bean.getMobilePhone();
                    et_memberName.setText(memberName);
                    // The number is written back as returned, without the star masking of the
                    // picker path; this setText also runs the mobile TextWatcher.
                    et_memberMobile.setText(mobilePhone2);
                    et_phone.setText(bean.getPhone());
                    tv_card_typeId.setText(bean.getCardTypeId());
                    tv_card_type.setText(bean.getCardTypeName());
                    et_idcard.setText(bean.getIdcard());
                    // As in the picker path, only the radio buttons are set; a value other than 1
                    // or 0 leaves them unchanged.
                    int sex = bean.getSex();
                    if (sex == 1) {
                        rbtn_man.setChecked(true);
                    } else if (sex == 0) {
                        rbtn_woman.setChecked(true);
                    }
                    tv_birthday.setText(bean.getBirthday());
                    et_card_no.setText(bean.getCardNo());

                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // 获取现金的收银方式
    private class GetPayWayInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Fetches the cash way named 现金 for the current company and puts it first in the cash
         * list; it runs after creation and after each 新建.
         */
        private LoadingDialog loadingDialog;
        private CashWay cashWay;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog cannot be closed by touching outside it while the cash way loads.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportCode", "FromAndroid");
                data.put("companyId", MainActivity.companyId);
                // The lookup is by the fixed name 现金, filtered by company id and by
                // MainActivity.isEffective.
                data.put("name", "现金");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "cashInfo/getByField");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject obj = returndata.getJSONObject("data");
                    String cashId = obj.getString("id");
                    String cashName = obj.getString("cashName");
                    String cashType = obj.getString("cashType");
                    // Only id, cashName and cashType are set; the amount is whatever CashWay's
                    // no-argument constructor leaves.
                    cashWay = new CashWay();
                    cashWay.setCashId(cashId);
                    cashWay.setCashName(cashName);
                    cashWay.setCashType(cashType);
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // The fetched cash way goes to the head of the list through addItemAtFrist; a
                // failed request leaves the list as it was and shows a toast.
                if (cashWay != null)
                    adapter.addItemAtFrist(cashWay);
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sends the approval request for the bill saved last, using billId and billType from
     * CommitTask; null tag and user id make a normal approval, while tag "1" with an auditor id
     * makes a free approval.
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String freeApproveTag,freeApproveUserId;

        BillApproveTask(String freeApproveTag,String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("billId", billId);
                data.put("billType", billType);
                // approveTag is fixed at 0 for every request sent from this screen.
                data.put("approveTag", 0);
                // Android's org.json removes a key whose value is put as null, so for a normal
                // approval freeApproveTag and freeApproveUserId are left out of the request.
                data.put("freeApproveTag",freeApproveTag);
                data.put("freeApproveUserId",freeApproveUserId);

                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "downPayment/billApprove");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            // On success commit stays hidden and 新建 stays shown, so the same bill cannot be sent
            // again from this form.
            if (success) {
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                btn_commit.setVisibility(View.GONE);
                btn_new.setVisibility(View.VISIBLE);
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Saves the bill: onPreExecute copies the form into task fields on the main thread,
     * doInBackground builds the head and cash details and posts them, and onPostExecute swaps the
     * buttons and, for some audit statuses, moves on to approval.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String totalAmounts;
        private String productFullName;
        private String remark;
        private String phone;
        private String cardNo;
        private String birthday;
        private String mobile;
        private String memberName;
        private String idcard;
        private String cardTypeId;
        private String cardTypeName;
        private int auditStatus;
        private String mResultMsg;
        private String flowName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // View values are copied here because doInBackground runs off the main thread and must
            // not read views; spaces are stripped from most fields.
            productFullName = et_product.getText().toString().replace(" ", "");
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            // sex is refreshed again from the radio group with the same rule hasEmptyData applies,
            // so the saved value matches the current radio state.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                sex = 0;
            }
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            // totalAmounts is sent as the shown amount text, not recomputed from the cash list.
            totalAmounts = tv_amount.getText().toString();
            remark = et_remark.getText().toString();
            // The mobile is trimmed and has inner spaces removed, while memberName is only
            // trimmed.
            mobile = et_memberMobile.getText().toString().trim().replace(" ", "");
            memberName = et_memberName.getText().toString().trim();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A task cancelled before this point returns at once without saving.
            if (isCancelled()) {
                return false;
            }
            try {
                JSONObject data = new JSONObject();
                JSONObject head = new JSONObject();
                head.put("id", "-1");
                head.put("billType", "RETAIL_DP");
                head.put("createrId", MainActivity.userId);
                head.put("createrName", MainActivity.realName);
                head.put("companyId", MainActivity.companyId);
                head.put("companyName", MainActivity.companyName);
                head.put("businessDate", businessDate);
                head.put("paymentTypeName", paymentTypeName);
                head.put("paymentTypeId", paymentTypeId);
                head.put("salesId", salesId);
                head.put("salesName", salesName);
                // A null productId, as after typing a product by hand, leaves the key out, since
                // Android's org.json removes a key put with null; memberId and presetBillId behave
                // the same way when null.
                head.put("productId", productId);
                head.put("productFullName", productFullName);
                head.put("totalAmounts", totalAmounts);
                head.put("remark", remark);
                head.put("memberId", memberId);
                // A shown mobile containing a star stands for the matched member, so the stored
                // full number in mobilePhone2 is sent instead of the masked text.
                if (!TextUtils.isEmpty(mobile) && mobile.contains("*")) {
                    head.put("mobilePhone", mobilePhone2);
                } else {
                    head.put("mobilePhone", mobile);
                }
                head.put("name", memberName);
                head.put("phone", phone);
                head.put("cardTypeId", cardTypeId);
                head.put("cardTypeName", cardTypeName);
                head.put("idcard", idcard);
                // sex is left out of the head entirely while it is still -1.
                if (sex != -1) {
                    head.put("sex", sex);
                }
                head.put("birthday", birthday);
                head.put("cardNo", cardNo);
                head.put("presetBillId", presetBillId);
                data.put("head", head);

                JSONObject cashDetails = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                // Each cash row becomes one addDetails entry with its id, name, type and amount;
                // the cashDetails block is only attached when there is at least one row.
                for (int i = 0; i < listData.size(); i++) {
                    CashWay CashWay = listData.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id", "-1");
                    obj.put("cashId", CashWay.getCashId());
                    obj.put("cashName", CashWay.getCashName());
                    obj.put("cashType", CashWay.getCashType());
                    obj.put("amounts", CashWay.getAmounts());
                    jsonArrays.put(obj);
                }
                if (listData.size() != 0) {
                    cashDetails.put("addDetails", jsonArrays);
                    data.put("cashDetails", cashDetails);
                }

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "downPayment/saveBill");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // A successful reply carries the saved head in returndata.data; its billId,
                // billType, auditStatus and flowName decide what onPostExecute does next.
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject obj = returndata.getJSONObject("data");
                    BillReturnData billReturnData = GsonUtils.gsonToBean(obj.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = billReturnData.getHead();
                    // billId and billType are written to the activity's fields here and read later
                    // by BillApproveTask, which is only started after this task finishes.
                    billId = headBean.getBillId();
                    auditStatus = headBean.getAuditStatus();
                    billType = headBean.getBillType();
                    flowName = headBean.getFlowName();
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                BaseTools.showToast(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT);
                // The buttons swap as soon as the save succeeds, even if the approval request that
                // follows later fails.
                btn_commit.setVisibility(View.GONE);
                btn_new.setVisibility(View.VISIBLE);
                // Audit statuses -1, 3 and 4 lead straight into the approval request: a normal
                // flow sends it immediately, while a "自由审批" flow first asks the user to pick an
                // auditor.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    if(!"自由审批".equals(flowName)){
                        new BillApproveTask(null,null).execute();
                    }else {
                        showFreeAuditDialog();
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
