/*
 * Builds and submits a retail privilege application from one screen: a customer header plus four
 * editable row lists for products, combos, installments and assurance services. Each row keeps its
 * data only in its own inflated views. Pickers reply in one of two ways: through onActivityResult,
 * keyed by a request code and a row index, or through EventBus events keyed by a code, the same
 * index and an option. When field configuration is switched on, BillFieldConfigInfoTask first
 * loads a map of display, edit and required flags. The header setup, every row builder and
 * isRequired all read that map. On commit, hasEmptyData validates the views and copies them into
 * RetailDetail lists; UploadTask optionally uploads attachments, and CommitTask posts the bill.
 * BillApproveTask or a free-audit dialog then sends the bill for approval, and every server call
 * is an AsyncTask posting a requrl, bizparams and sysparams JSON envelope through OkHttpUtils,
 * with resultcode 200 meaning success.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.domain.SaleWay;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductMark;
import com.dalvetra.salesassistant.fragment.FragmentHelpRelevanceImei;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleWay;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import top.zibin.luban.Luban;

/**
 * onClick serves every view that registers this activity as its click listener. onExecute receives
 * the three ClearDialog confirmations, numbered 1 to 3, that onClick creates. All other state
 * lives in the fields below and in the row views of the four containers.
 */
public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    //会员姓名 手机号码 电话 会员卡类型 身份证 性别  生日 卡号 当前积分 总积分
    private EditText et_memberName;
    /**
     * The member fields below are filled either by hand or by the member search result (request
     * 50). hasEmptyData re-reads them and CommitTask sends them in the bill head.
     */
    private EditText et_memberMobile;
    private EditText et_phone;//特权修改单的 表头信息
    private EditText et_idcard;//特权修改单的 表头信息
    private CheckBox cb_company, cb_product;
    private RadioGroup rdg_sex;
    private RadioButton rbtn_man, rbtn_woman;
    private TextView tv_company;
    private TextView tv_birthday;//特权修改单的 表头信息
    private TextView tv_total_points;
    private TextView tv_current_points;
    private TextView tv_totalMoney;
    private TextView tv_card_type;
    private TextView tv_card_typeId;
    // 零售方式
    private TextView tv_retailWay;
    private EditText et_card_no;//特权修改单的 表头信息
    // 备注
    private EditText et_headRemark;
    /**
     * At least one of the two apply-type boxes must be checked before commit. CommitTask turns
     * their states into applyType "1", "2" or "1,2".
     */
    private CheckBox cb_applyType1, cb_applyType2;
    /**
     * Birthday picker built once in setListener(); onClick reopens it at the date currently held
     * in calendar.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Shared by the birthday picker and every combo date picker. It always holds the last date
     * picked or parsed by any of them, so each picker reopens from that date unless its own click
     * handler resets it first.
     */
    private Calendar calendar;
    /**
     * These header containers are only ever hidden (GONE) by setVisibleAndEditStatus.
     * setMemberInfoVisibility hides the whole member title block once all ten member containers
     * are gone.
     */
    private LinearLayout llyt_vipMobile;
    private LinearLayout llyt_vipName;
    private LinearLayout llyt_phone;
    private LinearLayout llyt_cardType;
    private LinearLayout llyt_idcard;
    private LinearLayout llyt_sex;
    private LinearLayout llyt_birthday;
    private LinearLayout llyt_cardNo;
    private LinearLayout llyt_totalPoints;
    private LinearLayout llyt_currentPoints;
    private LinearLayout llyt_headRemark;
    /**
     * Hidden by config key 11retailWayName when its displayTag is not 1; the retail way itself is
     * still required by hasEmptyData whenever config marks it so.
     */
    private LinearLayout llyt_retailWay; // 零售方式
    // 商品明细
    private LinearLayout llyt_products;
    // 套餐明细
    private LinearLayout llyt_combos;
    /**
     * The four row containers (products, combos, installments, assurances) are the only store of
     * row data until hasEmptyData copies them into lists. A row's current position in its
     * container is the index that pickers and events carry back.
     */
    private LinearLayout llyt_installments;
    private LinearLayout llyt_assurances; // 保障
    private RelativeLayout rlyt_vipInfo;
    /**
     * companyId starts as MainActivity.companyId. It is replaced by the company dialog and by IMEI
     * lookups, and it is sent to the product and scheme pickers, to IMEI queries after the first
     * scan and in the bill head. memberName and mobilePhone are re-read by hasEmptyData just
     * before commit.
     */
    private String companyId, memberId, memberName, businessDate, mobilePhone;
    /**
     * billId comes from the saveBill reply and is what BillApproveTask approves. presetBillId is
     * the id that UploadTask used for the attachments; it stays null when nothing was attached,
     * and the JSON put then leaves it out of the head.
     */
    private String billId, presetBillId;
    /**
     * -1 means no sex chosen, 1 means male and 0 means female, following the radio ids. CommitTask
     * omits the sex field while it is still -1.
     */
    private int sex = -1;
    // 表头备注
    private String headRemark;

    // 明细
    private List<RetailDetail> productLists, comboLists, installmentLists,
            assuranceLists;

    // 活动Id
    private String retailWayId, retailWayName;
    /**
     * Codes 41 to 44 travel as the "code" extra to HelpOrderSalesmanActivity and return in
     * MessageEvent, so onMessageEvent knows which container the index refers to. Codes 42 to 44
     * also tag linked-IMEI choices in RelevanceImeiEvent.
     */
    private static final int CODE_SALESCLERK_PRODUCT = 41;// 商品
    private static final int CODE_SALESCLERK_COMBOS = 42;// 套餐
    private static final int CODE_SALESCLERK_INSTALLMENT = 43;// 分期
    private static final int CODE_SALESCLERK_ASSURANCE = 44;// 保险
    /**
     * 45 routes the business-type dialog and 46 routes the supplier (settlement unit) picker. Both
     * land on combo rows in onMessageEvent.
     */
    private static final int CODE_COMBOS_YWTYPE = 45;// 是否切换销售方式
    private static final int CODE_COMBOS_SUPPIERCUST = 46;// 是否切换客户

    // 所属公司
    private FragmentHelpCompany fragmentHelpCompany;
    // 新增客户
    private FragmentHelpCustType fragmentHelpCustType;
    // 复式结构配置项
    private HashMap<String, BillFieldConfig> listConfigs = null;

    // 是否第一次扫描
    private boolean isFirstScan = true;
    // 附件上传
    private ArrayList<FileUri> uris;

    /**
     * Setup order matters. Views are bound and seeded from MainActivity's static session values,
     * listeners are attached, and the birthday picker is built. Then the first product row is
     * added, either at once or only after field config has loaded, and the default outbound way is
     * requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_price_apply);
        // The title and back button are shared layout parts; back simply finishes through onClick.
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("特权申请");

        tv_company = (TextView) findViewById(R.id.ordering_tv_company);
        TextView tv_name = (TextView) findViewById(R.id.ordering_tv_name);
        TextView tv_vip = (TextView) findViewById(R.id.ordering_tv_vip);
        TextView tv_vipRegister = (TextView) findViewById(R.id.ordering_tv_vip_register);
        // tv_clear opens the confirm dialog that empties the customer header; tv_vip opens the
        // member search.
        TextView tv_clear = (TextView) findViewById(R.id.ordering_tv_clear);

        et_memberName = (EditText) findViewById(R.id.ordering_et_vip_name);
        et_memberMobile = (EditText) findViewById(R.id.ordering_et_vip_mobile);
        cb_company = (CheckBox) findViewById(R.id.ordering_cb_company);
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
        tv_total_points = (TextView) findViewById(R.id.ordering_tv_total_points);
        tv_current_points = (TextView) findViewById(R.id.ordering_tv_current_points);
        cb_applyType1 = (CheckBox) findViewById(R.id.ordering_cb_price_apply);
        cb_applyType2 = (CheckBox) findViewById(R.id.ordering_cb_first_in_first_out);
        tv_retailWay = (TextView) findViewById(R.id.ordering_tv_retail_way);
        llyt_vipMobile = (LinearLayout) findViewById(R.id.ordering_llyt_vip_mobile);
        llyt_vipName = (LinearLayout) findViewById(R.id.ordering_llyt_vip_name);
        llyt_phone = (LinearLayout) findViewById(R.id.ordering_llyt_vip_phone);
        llyt_cardType = (LinearLayout) findViewById(R.id.ordering_llyt_vip_card_type);
        llyt_idcard = (LinearLayout) findViewById(R.id.ordering_llyt_vip_idcard);
        llyt_sex = (LinearLayout) findViewById(R.id.ordering_llyt_vip_sex);
        llyt_birthday = (LinearLayout) findViewById(R.id.ordering_llyt_vip_birthday);
        llyt_cardNo = (LinearLayout) findViewById(R.id.ordering_llyt_vip_card_no);
        llyt_totalPoints = (LinearLayout) findViewById(R.id.ordering_llyt_vip_total_points);
        llyt_currentPoints = (LinearLayout) findViewById(R.id.ordering_llyt_vip_current_points);
        llyt_headRemark = (LinearLayout) findViewById(R.id.ordering_llyt_vip_remark);
        llyt_retailWay = (LinearLayout) findViewById(R.id.ordering_llyt_vip_retail_way);
        // rlyt_vipInfo is the member section's title bar, hidden by setMemberInfoVisibility when
        // config hides every member row.
        rlyt_vipInfo = (RelativeLayout) findViewById(R.id.ordering_rlyt_vip_info_title);

        CheckBox cb_combos = (CheckBox) findViewById(R.id.ordering_cb_combos);
        CheckBox cb_installment = (CheckBox) findViewById(R.id.ordering_cb_installment);
        CheckBox cb_assurance = (CheckBox) findViewById(R.id.ordering_cb_assurance);
        // cb_product is the "add first product" toggle. Its grandparent container is hidden while
        // at least one product row exists and shown again when the last row is deleted.
        cb_product = (CheckBox) findViewById(R.id.ordering_cb_product);
        tv_totalMoney = (TextView) findViewById(R.id.ordering_tv_total_money);
        Button btn_commit = (Button) findViewById(R.id.ordering_btn_commit);
        et_headRemark = (EditText) findViewById(R.id.ordering_et_remark);

        llyt_products = (LinearLayout) findViewById(R.id.ordering_llyt_products);
        llyt_combos = (LinearLayout) findViewById(R.id.ordering_llyt_combos);
        llyt_installments = (LinearLayout) findViewById(R.id.ordering_llyt_installments);
        llyt_assurances = (LinearLayout) findViewById(R.id.ordering_llyt_assurances);


        // The attachment entry is shown and wired only when attach_retail_price_apply differs from
        // -1. Without it, uris stays null and confirming a commit goes straight to CommitTask.
        CheckBox cb_attach = (CheckBox) findViewById(R.id.ordering_cb_attach);
        if (MainActivity.attach_retail_price_apply != -1) {
            cb_attach.setVisibility(View.VISIBLE);
            cb_attach.setOnClickListener(this);
        }

        // 所属公司
        companyId = MainActivity.companyId;

        // Both views show the company name. cb_company is the pickable one, and tv_company
        // replaces it once an IMEI lookup fixes the company for the bill.
        cb_company.setText(MainActivity.companyName);
        tv_company.setText(MainActivity.companyName);

        // The logged-in user's real name is shown as the biller. It is also the default first
        // salesclerk for new rows when isSales is 1.
        tv_name.setText(MainActivity.realName);
        // 获取当前日期
        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        //水果零售隐藏会员登记新增
        if (MainActivity.green_fruit_retail == 1) {
            // INVISIBLE keeps the layout space, and an invisible view receives no touches, so the
            // click listener attached below never fires for it.
            tv_vipRegister.setVisibility(View.INVISIBLE);

        }

        cb_company.setOnClickListener(this);
        tv_vip.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        cb_combos.setOnClickListener(this);
        cb_installment.setOnClickListener(this);
        cb_assurance.setOnClickListener(this);
        cb_product.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        tv_vipRegister.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
        tv_card_type.setOnClickListener(this);
        tv_retailWay.setOnClickListener(this);

        // Must run before any click can reach tv_birthday, because onClick calls
        // datePickerDialog.updateDate.
        setListener();
        // Row builders read listConfigs at inflation time. With config enabled,
        // BillFieldConfigInfoTask adds the first product row only after the map exists, so the row
        // picks up the flags. Otherwise the row is added here, and isRequired reports nothing as
        // missing.
        if (MainActivity.bill_field_config == 1) {
            new BillFieldConfigInfoTask().execute();
        } else {
            // 初始化第一条商品
            addProductViewItem();
        }
        // 获取默认值
        new GetDefaultSaleWayTask().execute();
    }

    /**
     * Creates the birthday DatePickerDialog over the shared calendar. Its listener writes the
     * chosen date as zero-padded yyyy-MM-dd text and stores it back into calendar.
     */
    private void setListener() {
        // ********************************配置dialog*************************************
        // 日期dialog
        calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month,
                                  int day) {

                // DatePicker months are zero-based, so month index 2 and day 5 render as "-03-05".
                // Values of 10 or more are written without padding.
                tv_birthday.setText(year + "-"
                        + (((month + 1) > 9) ? (month + 1) : ("0" + (month + 1)))
                        + "-" + ((day) > 9 ? day : ("0" + day)));
                // Storing the pick in calendar makes the next opening of any date picker start
                // from this date.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
            }
        };
        // The initial date is today, since calendar was just created. Later openings are moved by
        // updateDate in onClick.
        datePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

    }

    /**
     * onStart runs again each time a picker activity closes. EventBus throws if the same
     * subscriber registers twice, hence the isRegistered check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregistering only here, not in onStop, keeps the subscribers live while another activity
     * covers this one. Events posted then, such as salesclerk or supplier choices, still reach the
     * rows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Dispatches by view id. Row-level add and clear links also land here because
     * addProductViewItem registers this activity on the first row's links.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.common_ibtn_back) {
            finish();

        } else if (id == R.id.ordering_tv_clear) {
            // Menu number 1 makes onExecute call clearMemberInfo(0), which empties the customer
            // header but keeps the bottom remark.
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息",
                    "确定要清空客户信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");

        } else if (id == R.id.ordering_tv_vip) {
            // Member search. Its reply is read in onActivityResult case 50 only when the result
            // code is VIP_INFO_HELP_CODE.
            Intent it = new Intent(this,
                    HelpVipActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 50);
        } else if (id == R.id.ordering_tv_vip_register) {
            // isSystem 1 opens registration directly. Otherwise the user's stored menu JSON must
            // contain an entry named 会员 (member), and a missing or empty menu string counts as not
            // authorized.
            if (1 == MainActivity.isSystem) {
                Intent it = new Intent(this,
                        VipRegisterActivity.class);
                it.putExtra("fromOrdering", true);
                startActivityForResult(it, 70);
            } else {
                String menuString = (String) SPUtils.get(this, "menu", "");
                if (!TextUtils.isEmpty(menuString)) {
                    boolean isAuthorized = false;
                    // The menu list is parsed from the SPUtils "menu" preference on each tap, so a
                    // changed menu takes effect at once.
                    List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);
                    for (Menu menu : menuList) {
                        if ("会员".equals(menu.getMenuName())) {
                            isAuthorized = true;
                            break;
                        }
                    }
                    if (isAuthorized) {
                        Intent it = new Intent(this, VipRegisterActivity.class);
                        it.putExtra("fromOrdering", true);
                        startActivityForResult(it, 70);
                    } else {
                        Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (v.getId() == R.id.ordering_tv_birthday) {
            // Reopens at the date held by the shared calendar, which may have been moved by a
            // combo date picker since the birthday was last set.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

        } else if (id == R.id.ordering_tv_card_type) {
            // A new dialog each tap; the choice returns as a CARDTYPE_HELP_CODE MessageEvent that
            // fills the card type name and id.
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
            fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ordering_tv_retail_way) {
            // The choice returns as a SALE_WAY_HELP_CODE MessageEvent, which sets retailWayId and
            // retailWayName along with the label.
            FragmentHelpSaleWay fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
            fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ordering_cb_combos) {
            // Started without index or whichHelp, so the result normally appends a new combo row
            // in onActivityResult case 20. The same holds for installments (30) and assurances
            // (40) below.
            Intent it = new Intent(this,
                    CombosActivity.class);
            it.putExtra("menuName", "特权申请-");

            startActivityForResult(it, 20);

        } else if (id == R.id.ordering_cb_installment) {
            Intent it = new Intent(this,
                    InstallmentActivity.class);
            it.putExtra("menuName", "特权申请-");

            startActivityForResult(it,
                    30);

        } else if (id == R.id.ordering_cb_assurance) {
            Intent it = new Intent(this,
                    AssuranceActivity.class);
            it.putExtra("menuName", "特权申请-");
            startActivityForResult(it,
                    40);

        } else if (id == R.id.ordering_cb_product) {// 添加data
            // The first product row is added on demand. The toggle's container is then hidden so
            // it cannot add a second "first" row; tv_del in the row shows it again when the list
            // empties.
            addProductViewItem();
            // 隐藏
            ((View) cb_product.getParent().getParent())
                    .setVisibility(View.GONE);

        } else if (id == R.id.item_ordering_product_tv_add) {//添加空白商品
            // Only the link on a row that had this activity registered as listener reaches this
            // branch; a new blank row is appended at the end.
            addProductViewItem();

        } else if (id == R.id.item_ordering_product_tv_clear) {//清除商品
            // Menu number 2 makes onExecute call clearProducts, which keeps and blanks the first
            // row.
            ClearDialog clearDialog = ClearDialog.newInstance(2,
                    "清空商品信息", "确认要清空全部商品信息吗？");
            clearDialog
                    .show(getSupportFragmentManager(), "ExecuteDialog");

        } else if (id == R.id.ordering_btn_commit) {//提交数据
            // hasEmptyData does more than check. It rebuilds productLists, comboLists,
            // installmentLists and assuranceLists that CommitTask sends, so the confirm dialog
            // (menu 3) is shown only after it returned false.
            if (!hasEmptyData()) {
                ClearDialog clearDialog = ClearDialog.newInstance(3,
                        getString(R.string.dialog_prompt), "确认下单吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认下单 ");
                clearDialog.show(getSupportFragmentManager(),
                        "ExecuteDialog");
            }

        } else if (v.getId() == cb_company.getId()) {//公司Dialog
            // The company dialog is created once and reused; its choice comes back as a
            // COMPANY_HELP_CODE MessageEvent.
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ordering_cb_attach) {//附件
            // The current attachment list is handed over so the upload screen can show earlier
            // picks. Its result (request 99) replaces uris.
            Intent it = new Intent(this, AttachmentUploadActivity.class);
            it.putParcelableArrayListExtra("uris", uris);
            startActivityForResult(it, 99);
        }
    }

	/**
	 * 判断是否有空数据
	 */
	private boolean hasEmptyData() {
		// Returns true at the first failed check, after showing a toast naming the field and row,
		// and false when all pass. Order: header fields, apply type, retail way, product rows,
		// duplicate IMEIs, combo, installment and assurance rows, product presence, then combo
		// IMEI linking. It also refreshes mobilePhone, memberName, sex and headRemark.
		mobilePhone = et_memberMobile.getText().toString()
				.replace(" ", "");
		// isRequired returns false when listConfigs is null or empty, so without field config none
		// of the config-driven checks can fail. Spaces are stripped first, so a field holding only
		// spaces counts as empty.
		if (isRequired("12mobilePhone", mobilePhone)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！",
					Toast.LENGTH_SHORT);
			return true;
		}

		memberName = et_memberName.getText().toString()
				.replace(" ", "");
		if (isRequired("12name", memberName)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户姓名！",
					Toast.LENGTH_SHORT);
			return true;
		}

		String phone = et_phone.getText().toString()
				.replace(" ", "");
		if (isRequired("12phone", phone)) {
			BaseTools.showToast(getApplicationContext(), "请输入电话号码！",
					Toast.LENGTH_SHORT);
			return true;
		}
		String cardType = tv_card_type.getText().toString()
				.replace(" ", "");
		if (isRequired("12cardTypeName", cardType)) {
			BaseTools.showToast(getApplicationContext(), "请选择证件类型！",
					Toast.LENGTH_SHORT);
			return true;
		}
		String idcard = et_idcard.getText().toString()
				.replace(" ", "");
		if (isRequired("12idcard", idcard)) {
			BaseTools.showToast(getApplicationContext(), "请输入证件号码！",
					Toast.LENGTH_SHORT);
			return true;
		}

		// sex is only ever set here, never cleared. With neither button checked it keeps its
		// earlier value, and only clearMemberInfo resets it to -1.
		if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
			sex = 1;
		} else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
			sex = 0;
		}
		// -1 is mapped to an empty string so that isRequired sees an unchosen sex as missing.
		if (isRequired("12sex", sex == -1 ? "" : sex + "")) {
			BaseTools.showToast(getApplicationContext(), "请选择会员性别！",
					Toast.LENGTH_SHORT);
			return true;
		}

		String birthday = tv_birthday.getText().toString()
				.replace(" ", "");
		if (isRequired("12birthday", birthday)) {
			BaseTools.showToast(getApplicationContext(), "请选择会员生日！",
					Toast.LENGTH_SHORT);
			return true;
		}

		String cardNo = et_card_no.getText().toString()
				.replace(" ", "");
		if (isRequired("12cardNo", cardNo)) {
			BaseTools.showToast(getApplicationContext(), "请输入会员卡号！",
					Toast.LENGTH_SHORT);
			return true;
		}

		// Unlike the other header fields, the remark is taken as typed, without stripping spaces.
		headRemark = et_headRemark.getText().toString();
		if (isRequired("11remark", headRemark)) {
			BaseTools.showToast(getApplicationContext(), "请输入底部备注！", Toast.LENGTH_SHORT);
			return true;
		}

		// This check does not depend on config; at least one apply type is always needed.
		if(!cb_applyType1.isChecked() && !cb_applyType2.isChecked()){
			BaseTools.showToastCenter(getApplicationContext(), "申请类型至少勾选一项，请先勾选！", Toast.LENGTH_SHORT);
			return true;
		}

		// retailWayName is set by GetDefaultSaleWayTask or the sale-way dialog and cleared by
		// clearMemberInfo. So after clearing the header, the way must be picked again before this
		// can pass.
		if (isRequired("11retailWayName", retailWayName)) {
			BaseTools.showToast(getApplicationContext(), "请先选择出库方式！", Toast.LENGTH_SHORT);
			return true;
		}
		// 添加商品信息
		productLists = new ArrayList<>();
		// These locals are declared once and reused by all four row loops below; each loop assigns
		// them before use.
		String productId, productName, productMark, salesId1, salesName1, salesId2, salesName2, warehouseId, warehouseName, unitPrice, qty, amounts, keyPhone, remark;
		String imei;
		String cost_unit, lowPrice, disprice, dissamounts;

		// Rows are read in display order, so "item i+1" in every message matches the row's
		// position on screen.
		for (int i = 0; i < llyt_products.getChildCount(); i++) {
			View view = llyt_products.getChildAt(i);
			TextView tv_proName = (TextView) view.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_proId = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) view.findViewById(R.id.item_ordering_product_et_price);
			EditText et_qty = (EditText) view.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_product_tv_amount);
			TextView tv_storage_name = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_storage_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			EditText et_imei = (EditText) view.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) view.findViewById(R.id.item_ordering_product_et_remark);
			TextView tv_xsjg = (TextView) view.findViewById(R.id.item_ordering_product_tv_retailsale);
			TextView tv_zdxsjg = (TextView) view.findViewById(R.id.item_ordering_product_tv_lowprice);
			TextView tv_zkje = (TextView) view.findViewById(R.id.item_ordering_product_tv_discount_amount);
			TextView tv_cjbhs = (TextView) view.findViewById(R.id.item_ordering_product_tv_cost_unit);
			TextView tv_productMark = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_mark);

			productName = tv_proName.getText().toString();
			// Name, mark, price, quantity, warehouse and first salesclerk are always required,
			// whatever the config says. Salesclerk 2 and the remark go through isRequired.
			if (TextUtils.isEmpty(productName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			productMark = tv_productMark.getText().toString();
			if (TextUtils.isEmpty(productMark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品标识为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			unitPrice = et_price.getText().toString();
			if (TextUtils.isEmpty(unitPrice)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// 当商品标识为赠品时，判断单价是否为0
			if("赠品".equals(productMark) && (Double.parseDouble(unitPrice) != 0)){
				BaseTools.showToastCenter(getApplicationContext(),"第"+(i+1)+"个商品标识为赠品，单价必须为0！", Toast.LENGTH_SHORT);
				return true;
			}
			qty = et_qty.getText().toString();
			if (TextUtils.isEmpty(qty)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			warehouseName = tv_storage_name.getText().toString();
			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();

			if (TextUtils.isEmpty(warehouseName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// Both the id and the display name must be present, since the name can be shown while
			// its id was cleared.
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			// The config key names salesName2, but the value checked is the id text of the second
			// salesclerk.
			if (isRequired("21salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			// Row remarks are trimmed, so a remark of only spaces counts as empty.
			remark = et_remark.getText().toString().trim();
			if (isRequired("21remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品备注为空！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// These fields are not validated; empty text is sent as an empty string.
			productId = tv_proId.getText().toString();
			warehouseId = tv_storage_id.getText().toString();
			amounts = tv_amount.getText().toString();
			imei = et_imei.getText().toString();
			salesName2 = tv_salesclerk_name2.getText().toString();
			// 零售价格
			cost_unit = tv_xsjg.getText().toString();
			// 最低价格
			lowPrice = tv_zdxsjg.getText().toString();
			// 折扣金额
			disprice = tv_zkje.getText().toString();
			// 成本价不含税
			dissamounts = tv_cjbhs.getText().toString();

			// imei, qty, unitPrice, amounts, warehouse and product go through the constructor.
			// Salesclerks, remark, prices, discount, cost and mark are set below.
			RetailDetail detail = new RetailDetail(imei, qty, unitPrice,
					amounts, warehouseId, warehouseName, productId, productName
			);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			detail.setRemark(remark);
			// cost_unit holds the retail price text and goes to setSalePrice, while dissamounts
			// holds the cost text and goes to setCostUnit.
			detail.setSalePrice(cost_unit);
			detail.setLowPrice(lowPrice);
			detail.setAmountsOff(disprice);
			detail.setCostUnit(dissamounts);
			// The mark is sent as a number converted from its display text by
			// BaseTools.getIntProductMark.
			detail.setProductMark(BaseTools.getIntProductMark(productMark));
			productLists.add(detail);
		}

		// 判断串号是否重复
		for (int i = 0; i < productLists.size(); i++) {
			// Each pair of rows is compared once, with j walking down from the last row to i+1.
			// Empty IMEIs are skipped. If rows 1 and 3 share an IMEI, the message names items 1
			// and 3 and the check stops there.
			String imei1 = productLists.get(i).getImei();
			for (int j = productLists.size() - 1; j > i; j--) {
				if (!TextUtils.isEmpty(imei1)
						&& imei1.equals(productLists.get(j).getImei())) {
					BaseTools.showToastCenter(getApplicationContext(), "串号："
							+ imei1 + ",在第" + (i + 1) + "项和第" + (j + 1)
							+ "项商品信息中重复", Toast.LENGTH_LONG);
					return true;
				}
			}
		}

		// 添加套餐信息
		comboLists = new ArrayList<>();
		String settleAmounts;
		String schemeName, combosName, combosId, ccType, ccTypeId, mbpackCustTypeName, mbpackCustTypeId,
				openSDate, endSDate, jsdwName, jsdwId, policyProductId, relevance_imei;
		// Combo rows come from addComboViewItem; their ids match that layout.
		for (int i = 0; i < llyt_combos.getChildCount(); i++) {
			View view = llyt_combos.getChildAt(i);

			EditText et_phone = (EditText) view.findViewById(R.id.item_ordering_combos_et_mobile);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name);
			EditText tv_amount = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount1);
			EditText tv_js_amount = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount2);
			TextView tv_typeid = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type_id);
			TextView tv_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type);
			TextView tv_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_date);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_combos_tv_remark);
			TextView tv_jsdw_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
			TextView tv_jsdw_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw);
			// 业务类型id
			TextView tv_ywType_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
			TextView tv_ywType = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype);
			TextView tv_glimei = (TextView) view.findViewById(R.id.item_ordering_combos_tv_glimei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
			EditText et_point = (EditText)view.findViewById(R.id.item_ordering_combos_et_point);
			TextView tv_policy_product_id = (TextView)view.findViewById(R.id.item_ordering_combos_tv_policy_id);
			TextView tv_schemeId = (TextView)view.findViewById(R.id.item_ordering_combos_tv_scheme_id);
			

			// The business phone number is always required, whatever the config says.
			keyPhone = et_phone.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// schemeName actually holds the text of the scheme id view. That id is what is checked
			// here under config key 23schemaName and sent as schemaId.
			schemeName = tv_schemeId.getText().toString();
			if(isRequired("23" + "schemaName", schemeName)){			
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐佣金方案为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// The combo name is always required, since it identifies the chosen package.
			combosName = tv_name.getText().toString();
			if (TextUtils.isEmpty(combosName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐名称为空，请重新选择！", Toast.LENGTH_SHORT);
				return true;
			}
			
			ccType = tv_ywType.getText().toString();
			if(isRequired("23ccTypeName", ccType)){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐套餐业务类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// Both the sale amount and the settlement amount are always required. The sale amount
			// also feeds the screen total.
			amounts = tv_amount.getText().toString();
			if (TextUtils.isEmpty(amounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			settleAmounts = tv_js_amount.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// Points must be filled in, then pass the format checks below. "-5" and "1.5" pass,
			// while ".5", "-", "-.5" and "5." are rejected. A single digit such as "5" skips the
			// length-2 checks and passes.
			String point = et_point.getText().toString();
			if(TextUtils.isEmpty(point)){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// 积分不可以为.开头
			if(point.charAt(0) == '.'){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			// 积分不可为-
			if(point.length() == 1 && point.charAt(0) == '-'){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// The two checks below only make sense for two or more characters. They reject "-.5"
			// and a trailing dot such as "5.".
			if(point.length() >= 2){
				// 积分中不可出现"-."
				if(point.contains("-.")){
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
							+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
				
				// 积分不可以.结尾
				if(point.charAt(point.length() - 1) == '.'){
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
							+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
			}

			mbpackCustTypeName = tv_type.getText().toString();
			if(isRequired("23mbpackCustTypeName", mbpackCustTypeName)){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐套餐客户类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// Opening and ending dates are required only when config marks them. Each date view is
			// filled by its own picker from addComboViewItem.
			TextView tv_end_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_end_date);
			openSDate = tv_date.getText().toString();
			if (isRequired("23openningDate", openSDate)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐开通日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			endSDate = tv_end_date.getText().toString();
			if (isRequired("23endingDate", endSDate)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐到期日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// The comparison runs only when both dates are present, because config may leave
			// either optional. The row is rejected when FormatUtils.compareDate returns true for
			// (opening, ending).
			if(!TextUtils.isEmpty(openSDate) && !TextUtils.isEmpty(endSDate)){
				// 判断开通日期是否大于到期日期
				boolean isOpenDateBig = FormatUtils.compareDate(openSDate, endSDate);
				if(isOpenDateBig){
					BaseTools.showToast(getApplicationContext(), "第"+(i+1)+"个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			
			// The settlement unit's name and id are always required; they are set by the combo
			// picker or by the supplier picker event.
			jsdwName = tv_jsdw_name.getText().toString();
			jsdwId = tv_jsdw_id.getText().toString();
			if (TextUtils.isEmpty(jsdwName) || TextUtils.isEmpty(jsdwId)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			// First salesclerk: always required by id and name. The second salesclerk and the
			// remark depend on config.
			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			if (isRequired("23salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			remark = tv_remark.getText().toString().trim();
			if (isRequired("23remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			policyProductId = tv_policy_product_id.getText().toString();
			combosId = tv_id.getText().toString();
			relevance_imei = tv_glimei.getText().toString();
			mbpackCustTypeId = tv_typeid.getText().toString();
			ccTypeId = tv_ywType_id.getText().toString();
			
			salesName2 = tv_salesclerk_name2.getText().toString();
			
			// The sale amount is passed in both the price and amount slots with quantity "1", so a
			// combo's unit price always equals its amount.
			RetailDetail detail = new RetailDetail(amounts, "1", amounts,
					combosId, combosName, settleAmounts, keyPhone,
					mbpackCustTypeName, mbpackCustTypeId, openSDate, remark);
			detail.setCcTypeId(ccTypeId);
			detail.setCcTypeName(ccType);
			detail.setSupplierCustId(jsdwId);
			detail.setSupplierCustName(jsdwName);
			detail.setRelevanceImei(relevance_imei);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			detail.setPoint(point);
			
			detail.setPolicyProductId(policyProductId);
			detail.setEndingDate(endSDate);
			detail.setSchemeId(schemeName);

			comboLists.add(detail);
		}

		// 添加分期信息
		installmentLists = new ArrayList<>();
		String instalmentId, instalmentName, commRate;
		// Installment rows come from addInstallmentViewItem; their name is not checked because a
		// row is only created from a picker result.
		for (int i = 0; i < llyt_installments.getChildCount(); i++) {
			View view = llyt_installments.getChildAt(i);

			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name);
			EditText tv_amount = (EditText) view.findViewById(R.id.item_ordering_installment_et_amount);
			EditText tv_bill = (EditText) view.findViewById(R.id.item_ordering_installment_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_installment_tv_remark);
			TextView tv_glimei = (TextView) view.findViewById(R.id.item_ordering_installment_tv_glimei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk2);

			TextView tv_salesclerk_commrate = (TextView) view.findViewById(R.id.item_ordering_installment_tv_yjbl);

			instalmentName = tv_name.getText().toString();
			settleAmounts = tv_amount.getText().toString();
			// The loan amount and the business bill number are always required.
			if (TextUtils.isEmpty(settleAmounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			keyPhone = tv_bill.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();
			// The first salesclerk is always required; the second salesclerk and the remark are
			// checked through config keys with prefix 24.
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			if (isRequired("24salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			remark = tv_remark.getText().toString().trim();
			if (isRequired("24remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			instalmentId = tv_id.getText().toString();
			relevance_imei = tv_glimei.getText().toString();

			salesName2 = tv_salesclerk_name2.getText().toString();
			
			commRate = tv_salesclerk_commrate.getText().toString();
			
			// The constructor takes id, name, settle amount and remark; the key phone, linked IMEI
			// and salesclerks are set afterwards.
			RetailDetail detail = new RetailDetail(instalmentId,
					instalmentName, settleAmounts, remark);
			detail.setKeyPhone(keyPhone);
			detail.setRelevanceImei(relevance_imei);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			// The commission rate is shown with a percent sign; the number before it is sent, so
			// "3.5%" becomes "3.5". Text without "%" is sent unchanged.
			if(!TextUtils.isEmpty(commRate) && commRate.contains("%")){
				commRate = commRate.substring(0, commRate.indexOf("%"));
			}
			detail.setCommRate(commRate);
			installmentLists.add(detail);
		}

		// 添加保障服务信息
		assuranceLists = new ArrayList<>();

		String singlePrice, amounts2;
		String assuranceId, assuranceName;
		// Assurance rows come from addAssuranceViewItem; the name is not checked because rows are
		// only built from picker results.
		for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
			View view = llyt_assurances.getChildAt(i);

			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name);
			EditText tv_singlePrice = (EditText) view.findViewById(R.id.item_ordering_assurance_et_price);
			TextView tv_amounts = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_amount);
			EditText tv_keyPhone = (EditText) view.findViewById(R.id.item_ordering_assurance_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_assurance_tv_remark);
			TextView tv_glimei = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_glimei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
			EditText et_amount2 = (EditText)view.findViewById(R.id.item_ordering_assurance_et_amount2);
			TextView tv_policy_product_id = (TextView)view.findViewById(R.id.item_ordering_assurance_tv_policy_id);

			assuranceName = tv_name.getText().toString();

			singlePrice = tv_singlePrice.getText().toString();
			// Unit price and business number are always required; the second salesclerk and the
			// remark use config keys with prefix 25.
			if (TextUtils.isEmpty(singlePrice)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			keyPhone = tv_keyPhone.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			if (isRequired("25salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			remark = tv_remark.getText().toString().trim();
			if (isRequired("25remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// The cash price is optional; empty text is sent as "0.00".
			settleAmounts = et_amount2.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				settleAmounts = "0.00";
			}

			policyProductId = tv_policy_product_id.getText().toString();
			assuranceId = tv_id.getText().toString();
			relevance_imei = tv_glimei.getText().toString();
			amounts2 = tv_amounts.getText().toString();
			salesName2 = tv_salesclerk_name2.getText().toString();

			// amounts2 is the row's computed amount view, which the unit price watcher keeps at
			// price × 1.
			RetailDetail detail = new RetailDetail(singlePrice, amounts2,
					assuranceId, assuranceName, keyPhone, remark);
			detail.setRelevanceImei(relevance_imei);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			detail.setSettleAmounts(settleAmounts);
			detail.setPolicyProductId(policyProductId);

			assuranceLists.add(detail);
		}
		
		// 商品是否必须添加
		if(llyt_products.getChildCount() == 0){
			BaseTools.showToast(getApplicationContext(), "请添加商品信息！", Toast.LENGTH_SHORT);
			return true;
		}
		
		// 套餐必须关联串号
		for(int i = 0; i < productLists.size(); i++){
			// 当串号不为空时，判断套餐是否关联
			if(!TextUtils.isEmpty(productLists.get(i).getImei())){
				// As soon as any product row has an IMEI, every combo row must carry a linked
				// IMEI; installment and assurance rows are not checked here. The outer loop
				// repeats the same inner check, but the first failing combo returns at once.
				for(int j = 0; j < comboLists.size(); j++){
					if(TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())){
						BaseTools.showToast(getApplicationContext(), "第"+(j+1)+"个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
						return true;
					}
				}
			}
		}

		// Reaching here means every list is rebuilt and valid for CommitTask.
		return false;
	}

    /**
     * <pre>
     * 类描述:   零售特权
     * </pre>
     */

    /** 清空商品 */
    private void clearProducts() {
        // Keeps only the first product row, which carries the clear and add links, and blanks it.
        // Quantity returns to 1, IMEI input and scanning are re-enabled, and the mark goes back to
        // 主商品 (main product). With no rows it does nothing.
        if (llyt_products.getChildCount() != 0) {
            llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
            View childView = llyt_products.getChildAt(0);
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouseId= (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_warehouse= (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
            ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
            TextView tv_retailSale = (TextView) childView.findViewById(R.id.item_ordering_product_tv_retailsale);
            TextView tv_lowPrice = (TextView) childView.findViewById(R.id.item_ordering_product_tv_lowprice);
            TextView tv_disAmount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_discount_amount);//折后金额
            TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);//主，捆
            // Clearing the price fires the price watcher, which ignores empty text. Setting
            // quantity "1" then fires the quantity watcher, which recomputes amount and total with
            // the price taken as 0.00 before the amount is blanked.
            et_imei.setText(null);
            tv_product.setText(null);
            tv_productId.setText(null);
            et_price.setText(null);
            et_qty.setText("1");
            tv_amount.setText(null);
            tv_warehouse.setText(null);
            tv_warehouseId.setText(null);
            tv_salesclerkId1.setText(null);
            tv_salesclerkId2.setText(null);
            tv_salesclerk1.setText(null);
            tv_salesclerk2.setText(null);
            et_remark.setText(null);
            tv_retailSale.setText(null);
            tv_lowPrice.setText(null);
            tv_disAmount.setText(null);

            // The row may have been locked for a non-serial product by setDataReturnValues.
            // Re-enabling restores the default serial entry state.
            et_imei.setEnabled(true);
            et_imei.setHint(getString(R.string.hint_input_imei));
            et_imei.setText(null);
            ibtn_scan.setVisibility(View.VISIBLE);
            tv_mark.setText("主商品");
        }
    }

    /**
     * Request codes: 10 product or warehouse pick, 20 combo, 30 installment, 40 assurance, 50
     * member search, 60 scan, 70 member registration, 90 commission scheme, 99 attachments.
     */
    @Override protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                // Any result code reaches setDataReturnValues as a row index, including a cancel.
                // A cancel without data is dropped by the null check inside.
                setDataReturnValues(data, resultCode);
                break;
            case 20:
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    // whichHelp 3 is what the row-level name taps send, so such a result refreshes
                    // the row at its index. Any other value, including the default -1, appends a
                    // new row.
                    if (whichHelp == 3) {
                        updateViewItem(1, data);
                    } else {
                        addComboViewItem(data);
                    }
                }
                break;
            case 30:
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(2, data);
                    } else {
                        addInstallmentViewItem(data);
                    }
                }
                break;
            case 40:
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(3, data);
                    } else {
                        addAssuranceViewItem(data);
                    }
                }
                break;
            case 50:
                // The member is only read when the result code is VIP_INFO_HELP_CODE. data is not
                // checked for null on this path, so that result must always carry an intent.
                if (resultCode == Constants.VIP_INFO_HELP_CODE) {
                    Member member = (Member) data.getSerializableExtra("member");
                    if (member != null) {
                        memberName = member.getMemberName();
                        mobilePhone = member.getMobilePhone();
                        memberId = member.getMemberId();
                        et_memberName.setText(memberName);
                        et_memberMobile.setText(mobilePhone);
                        et_phone.setText(member.getPhone());
                        tv_card_typeId.setText(member.getCardTypeId());
                        tv_card_type.setText(member.getCardTypeName());
                        et_idcard.setText(member.getIdcard());
                        // A sex other than 1 or 0 leaves the radio group as it was.
                        int sex = member.getSex();
                        if (sex == 1) {
                            rbtn_man.setChecked(true);
                        } else if (sex == 0) {
                            rbtn_woman.setChecked(true);
                        }
                        tv_birthday.setText(member.getBirthday());
                        et_card_no.setText(member.getCardNo());
                        tv_current_points.setText(member.getCurrentPoints());
                        tv_total_points.setText(member.getTotalPoints());
                    }
                }
                break;
            // A camera scan goes straight to the exact IMEI lookup, unlike typed IMEIs, which
            // first go through fuzzy matching. An index of -1 is ignored.
            case 60://扫码
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String scanResult = data.getStringExtra("code");
                    int index = data.getIntExtra("index", -1);
                    if (index != -1) {
                        new QueryImeiTask(index, scanResult).execute();
                    }
                }
                break;
            case 70:
                // Registration returns result code 1 with only name, mobile and member id, so the
                // other member fields keep their current text.
                if (resultCode == 1) {
                    memberName = data.getStringExtra("memberName");
                    mobilePhone = data.getStringExtra("mobilePhone");
                    memberId = data.getStringExtra("memberId");
                    et_memberName.setText(memberName);
                    et_memberMobile.setText(mobilePhone);
                }
                break;
            case 90:
                if (data != null) {
                    int index = data.getIntExtra("index", -1);
                    // The index names the combo row that receives the chosen scheme.
                    if (index != -1 && (resultCode == Activity.RESULT_OK)) {
                        String schemeId = data.getStringExtra("schemeId");
                        String schemeName = data.getStringExtra("schemeName");
                        View childView = llyt_combos.getChildAt(index);
                        TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
                        TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);
                        tv_schemeId.setText(schemeId);
                        tv_schemeName.setText(schemeName);
                    }
                }
                break;
            case 99:
                // Any other result code keeps the previous attachment list. A non-empty list makes
                // the next confirmed commit upload first.
                if (resultCode == Constants.ATTACHMENT_RESULT_OK) {
                    this.uris = data.getParcelableArrayListExtra("uris");
                }
                break;
        }
    }


    /**
     * Shows a dialog that cannot be dismissed by touch or back. Its only button closes it and
     * finishes the activity, so the user leaves the screen after a bill that needs no approval
     * step.
     */
    private void showSucceededDialog(int flag) {
        final Dialog successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt4);

        TextView tv_title = (TextView) successDialog.findViewById(R.id.dlg_commit_success_tv_title);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn);

        // flag 0 shows "submitted" and flag 1 "submitted for approval"; any other value keeps the
        // layout's title.
        if (flag == 0) {
            tv_title.setText("特权单提交成功！");
        } else if (flag == 1) {
            tv_title.setText("特权单提交审批成功！");
        }
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                finish();
            }
        });
    }

    /** 清空会员信息 */
    private void clearMemberInfo(int flag) {
        // Resets the customer header and member ids; flag 1 also clears the bottom remark. The
        // retail way is cleared too, including a default loaded at start, so it must be chosen
        // again.
        mobilePhone = null;
        memberId = null;
        memberName = null;
        et_memberMobile.setText(null);
        et_memberName.setText(null);
        et_phone.setText(null);
        tv_card_type.setText(null);
        tv_card_typeId.setText(null);
        et_idcard.setText(null);
        rdg_sex.clearCheck();
        // Cleared together with the radio group so hasEmptyData and CommitTask treat sex as
        // unchosen.
        sex = -1;
        tv_birthday.setText(null);
        et_card_no.setText(null);
        tv_total_points.setText(null);
        tv_current_points.setText(null);
        if (flag == 1) {
            et_headRemark.setText(null);
        }
        tv_retailWay.setText(null);
        this.retailWayId = null;
        this.retailWayName = null;
    }

    /**
     * Menu numbers match those passed to ClearDialog.newInstance in onClick: 1 clears the
     * customer, 2 clears the products, 3 confirms the commit.
     */
    @Override public void onExecute(int whichMenu) {
        if (whichMenu == 1) {
            clearMemberInfo(0);
        } else if (whichMenu == 2) {
            clearProducts();
        } else if (whichMenu == 3) {
            // Without attachments the bill is saved at once. Otherwise UploadTask runs first and
            // starts CommitTask itself after a successful upload, so presetBillId is set before
            // the bill is saved.
            if (uris == null || uris.size() == 0) {
                new CommitTask().execute();
            } else {
                new UploadTask().execute();
            }
        }
    }

    /** 填入商品或仓库选择的返回结果，resultCode 为商品行的位置 */
    private void setDataReturnValues(Intent data, int resultCode) {
        if (data != null) {
            // whichHelp 1 is sent by the product name tap and 2 by the warehouse tap. childView is
            // the row at the position the picker returned as its result code.
            int whichHelp = data.getIntExtra("whichHelp", -1);
            View childView = llyt_products.getChildAt(resultCode);
            if (whichHelp == 1) {
                TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
                TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
                EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
                EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
                EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
                ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
                ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
                ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
                TextView tv_retailSale = (TextView) childView.findViewById(R.id.item_ordering_product_tv_retailsale);
                TextView tv_lowPrice = (TextView) childView.findViewById(R.id.item_ordering_product_tv_lowprice);
                TextView tv_costUnit = (TextView) childView.findViewById(R.id.item_ordering_product_tv_cost_unit);
                TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);//主，捆
                // The unit price fills both the read-only retail price and the editable applied
                // price. The low price and cost come as extras, and the product itself as a
                // serializable ProductHelp.
                String unitPrice = data.getStringExtra("productUnitPrice");
                String lowPrice = data.getStringExtra("productLowPrice");
                String costUnit = data.getStringExtra("costUnit");
                ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
                tv_product.setText(productHelp.getFullName());
                tv_productId.setText(productHelp.getId());
                tv_retailSale.setText(unitPrice);
                // Setting the price fires the row's price watcher. That watcher recomputes amount,
                // discount and total; the discount is 0 here because price and retail price are
                // equal.
                et_unitPrice.setText(unitPrice);
                tv_lowPrice.setText(lowPrice);
                tv_costUnit.setText(ArithUtils.format(costUnit));
                // The numeric mark from ProductHelp is shown as text; hasEmptyData turns it back
                // into a number on commit.
                tv_mark.setText(BaseTools.getStringProductMark(productHelp.getProductMark().intValue()));
                int imeiCount = productHelp.getImeiCount();
                // An IMEI count of 0 means the product is not tracked by serial. IMEI entry and
                // scanning are disabled, and the quantity becomes editable with its +/- buttons.
                if (imeiCount == 0) {
                    et_imei.setEnabled(false);
                    et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                    et_imei.setText(null);
                    ibtn_scan.setVisibility(View.INVISIBLE);
                    ibtn_add.setVisibility(View.VISIBLE);
                    ibtn_sub.setVisibility(View.VISIBLE);
                    et_qty.setEnabled(true);
                } else {
                    et_imei.setEnabled(true);
                    et_imei.setHint(getString(R.string.hint_input_imei));
                    et_imei.setText(null);
                    ibtn_scan.setVisibility(View.VISIBLE);
                    ibtn_add.setVisibility(View.GONE);
                    ibtn_sub.setVisibility(View.GONE);
                    et_qty.setEnabled(false);
                    et_qty.setText("1");
                }
            } else if (whichHelp == 2) {
                TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
                TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
                // The warehouse extra is a two-element array: [0] is the id and [1] the display
                // name.
                String[] strs = data.getStringArrayExtra("warehouse");
                tv_warehouse.setText(strs[1]);
                tv_warehouseId.setText(strs[0]);
            }
        }
    }

    /** 扫码 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is the product row index, because the scan button passes that index as
        // the permission request code. Only the first result is read since only CAMERA is
        // requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent it = new Intent(this, CaptureActivity.class);
            it.putExtra("index", requestCode);
            startActivityForResult(it, 60);
        } else {
            BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
        }

    }

	/**
	 * Inflates one product row, applies field config and cost visibility, then wires the row's
	 * handlers and appends it. Handlers look up the row's position at click time, so indexes stay
	 * right after earlier rows are deleted. Must run after listConfigs is loaded for the config to
	 * apply.
	 */
	private void addProductViewItem(){
		final View childView = View.inflate(this, R.layout.item_retail_price_apply_product, null);

		final TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
		final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
		TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);

		final TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
		final TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
		final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);

		final EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
		final EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
		final EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);

		final TextView tv_retailSale = (TextView) childView.findViewById(R.id.item_ordering_product_tv_retailsale);
		final TextView tv_disAmount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_discount_amount);

		final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);

		final ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
		final ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
		ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
		LinearLayout llyt_costUnit = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_cost_unit);

		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
		//根据后台参数控制某项是否展示
		LinearLayout rlyt_imei = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_imei);
		LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_product);
		RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_qty);
		RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_price);
		LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_amount);
		LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_remark);
		LinearLayout llyt_amountsOff = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_amounts_off);
		LinearLayout llyt_salePrice = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_sale_price);
		LinearLayout llyt_lowestPrice = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_lowest_price);
		LinearLayout llyt_mark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_mark);
		TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);

		// Every config entry is offered to the product setter, which ignores keys that are not
		// product keys.
		if(listConfigs!=null&&!listConfigs.isEmpty()){
			Set<Map.Entry<String, BillFieldConfig>> set = listConfigs.entrySet();
			for(Map.Entry<String, BillFieldConfig> entry : set){
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				//设置商品中部分控件是否显示，是否可以编辑
				setProductVisibleAndEditStatus(key, displayTag, editTag, rlyt_imei, llyt_product, rlyt_qty, rlyt_price, llyt_amount, llyt_warehouse, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, et_imei, ibtn_scan, tv_product, et_qty, ibtn_add, ibtn_sub, et_price, tv_amount, tv_warehouse, tv_salesclerk1, tv_salesclerk2, et_remark, llyt_salePrice, llyt_lowestPrice, llyt_amountsOff, llyt_costUnit, tv_mark, llyt_mark);
			}
		}

		// Runs after the config loop, so canShowCost overrides the config for the cost row: with
		// canShowCost 1 the row shows even if 21costUnit hid it.
		if(MainActivity.canShowCost==1){
			llyt_costUnit.setVisibility(View.VISIBLE);
		}else{
			llyt_costUnit.setVisibility(View.GONE);
		}

		// The count is taken before addView, so 0 means this is the first row. Only the first row
		// shows the clear-all link; every row's add link is wired.
		if(llyt_products.getChildCount() == 0){
			tv_clear.setVisibility(View.VISIBLE);
			tv_add.setOnClickListener(this);
			tv_clear.setOnClickListener(this);
		}else{
			tv_add.setOnClickListener(this);
			tv_clear.setVisibility(View.GONE);
		}

		// Deleting a row may leave no rows, or may remove the row that carried the clear link.
		tv_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is read before removal so the handler can tell whether the first
				// row was the one deleted.
				int position = llyt_products.indexOfChild(childView);

				llyt_products.removeView(childView);

				// With no rows left, the "add product" toggle is shown again so the user can start
				// over.
				if(llyt_products.getChildCount() == 0){
					//如果商品列表为0的话,显示所有都品部分的控件
					View view = (View) cb_product.getParent().getParent();
					view.setVisibility(View.VISIBLE);
				}else{
					// When the old first row goes, the new first row gets visible add and clear
					// links wired to this activity.
					if(position==0){
						//如果是第一行改变清空的显示
						View childView1 = llyt_products.getChildAt(0);
						TextView tv_add = (TextView) childView1.findViewById(R.id.item_ordering_product_tv_add);
						TextView tv_clear = (TextView) childView1.findViewById(R.id.item_ordering_product_tv_clear);

						tv_clear.setVisibility(View.VISIBLE);
						tv_add.setVisibility(View.VISIBLE);

						tv_add.setOnClickListener(RetailPriceApplyActivity.this);
						tv_clear.setOnClickListener(RetailPriceApplyActivity.this);
					}
				}

				// The deleted row's amount leaves the total here; row numbers are not redrawn.
				calculatorTotalMoney();
			}
		});

		et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consume = false;
				// Both the search action and IME_NULL (hardware Enter) arrive here; with IME_NULL
				// the event may be null, which is passed through unconsumed. The soft keyboard's
				// search action has no event and counts as a key release.
				if(actionId == R.id.search || actionId == EditorInfo.IME_NULL){
					if(event==null && actionId != R.id.search){
						return false;
					}

					// A null event from the search action is treated as a key release. ACTION_DOWN
					// is consumed without a lookup, so one Enter press starts only one query, on
					// release.
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
					case KeyEvent.ACTION_UP:
						String text = et_imei.getText().toString();
						if(!TextUtils.isEmpty(text)){
							// The keyboard is toggled away before the network call, and the row
							// index is taken now so the reply fills this row.
							BaseTools.toggleSoftInput(getApplicationContext());
							if(!TextUtils.isEmpty(text)){
								final int index = llyt_products.indexOfChild(childView);
								new FuzzyMatchingIMEITask(index).execute(text);
							}
							consume = true;
						}
						break;
					default:
						consume = true;
						break;
					}
				}
				return consume;
			}
		});

		// Five or more characters are treated as a serial entry: the quantity is locked and its
		// buttons hidden. "1234" keeps them, "12345" hides them, and clearing the text restores
		// them. The quantity value itself is not changed.
		et_imei.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if(TextUtils.isEmpty(text)){
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
				}else{
					if(text.length() >= 5){
						ibtn_add.setVisibility(View.GONE);
						ibtn_sub.setVisibility(View.GONE);
						et_qty.setEnabled(false);
					}else{
						ibtn_add.setVisibility(View.VISIBLE);
						ibtn_sub.setVisibility(View.VISIBLE);
						et_qty.setEnabled(true);
					}
				}
			}
		});

		//二维码识别
		ibtn_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Position is read now, not at inflation, so it stays right after deletions.
				int index = llyt_products.indexOfChild(childView);
				//检测相机权限
				if(PermissionUtils.checkOpenCameraPermission(RetailPriceApplyActivity.this)){
					Intent it = new Intent(RetailPriceApplyActivity.this,CaptureActivity.class);
					it.putExtra("index", index);
					startActivityForResult(it, 60);
				}else{
					// The row index doubles as the permission request code, so
					// onRequestPermissionsResult can start the scan for the same row once access
					// is granted.
					PermissionUtils.requestPermissions(RetailPriceApplyActivity.this, new String[]{Manifest.permission.CAMERA}, index);
				}
			}
		});

		tv_product.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Request 10 with whichHelp 1 and the current companyId. setDataReturnValues fills
				// the row at the returned position.
				Intent it = new Intent(RetailPriceApplyActivity.this,ProductHelpActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 1);
				it.putExtra("companyId", companyId);
				startActivityForResult(it, 10);
			}
		});

		tv_warehouse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Same request code 10, told apart by whichHelp 2; operaType "1" is passed through
				// to the warehouse picker.
				Intent it = new Intent(RetailPriceApplyActivity.this,WarehouseHelpActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 2);
				it.putExtra("operaType", "1");
				startActivityForResult(it, 10);
			}
		});

		//如果为销售人员，则第一个业务员默认为当前用户
		if(MainActivity.isSales==1){
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}

		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Option 1 targets the first salesclerk and option 2 the second. The choice
				// arrives in onMessageEvent under CODE_SALESCLERK_PRODUCT with this row's index.
				Intent it=new Intent(RetailPriceApplyActivity.this,HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_PRODUCT);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "-");
				startActivity(it);
			}
		});

		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it=new Intent(RetailPriceApplyActivity.this,HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_PRODUCT);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);
			}
		});

		tv_mark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// The mark dialog carries PRODUCT_MARK_HELP_CODE and this row's index;
				// onMessageEvent writes the chosen text into this row.
				FragmentHelpProductMark fragmentHelpProductMark = FragmentHelpProductMark.newInstance(Constants.PRODUCT_MARK_HELP_CODE, index);
				fragmentHelpProductMark.show(getSupportFragmentManager(), "HelpDialog");
			}
		});

		// The row joins the container before its watchers are attached, so none of the setup above
		// triggers an amount recalculation.
		llyt_products.addView(childView);
		setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount, tv_retailSale ,tv_disAmount);
	}

	/**
	 * Keeps a product row's amount, discount and the screen total in step with its quantity and
	 * price. Quantity typing, the +/- buttons and price typing each recompute the amount as price
	 * × quantity.
	 */
	private void setProductDataChangeListener(final EditText et_price, final ImageButton ibtn_sub,final  ImageButton ibtn_add,final  EditText et_qty, final TextView tv_amount,final TextView tv_retailSale,final TextView tv_disAmount){
		final TextWatcher watcher1 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String qty = s.toString();
				if(!TextUtils.isEmpty(qty)){
					// A lone "-" is an unfinished number and is skipped. Any other text must be a
					// whole number, since it is parsed with Integer.parseInt.
					if(qty.charAt(0)== '-' && qty.length()== 1){
						return;
					}
					String price = et_price.getText().toString();
					// An empty price counts as 0.00, so price "" with quantity "3" gives an amount
					// of 0.
					if(TextUtils.isEmpty(price)){
						price="0.00";
					}
					int amount = Integer.parseInt(qty);
					// Example: price "10" and quantity "3" write the product of
					// ArithUtils.mul5("10", "3") into the amount.
					tv_amount.setText(ArithUtils.mul5(price, amount+""));
					calculatorTotalMoney();
				}
			}
		};
		et_qty.addTextChangedListener(watcher1);
		ibtn_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The watcher is detached while the button writes the new count. Otherwise setText
				// would trigger a second amount and total calculation; the watcher is reattached
				// afterwards.
				et_qty.removeTextChangedListener(watcher1);
				String amount = et_qty.getText().toString();
				if(TextUtils.isEmpty(amount)){
					amount = "0";
				}
				// An empty quantity counts as 0. No lower bound is applied, so "−" on 0 gives -1,
				// and "+" on an empty field gives 1.
				int count = Integer.parseInt(amount);
				count--;
				et_qty.setText(count+"");
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)){
					price="0.00";
				}
				tv_amount.setText(ArithUtils.mul5(price, count+""));
				et_qty.addTextChangedListener(watcher1);
				calculatorTotalMoney();
			}
		});

		ibtn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_qty.removeTextChangedListener(watcher1);
				String amount = et_qty.getText().toString();
				if(TextUtils.isEmpty(amount)){
					amount = "0";
				}
				int count = Integer.parseInt(amount);
				count++;
				et_qty.setText(count+"");
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)){
					price="0.00";
				}
				tv_amount.setText(ArithUtils.mul5(price, count+""));
				et_qty.addTextChangedListener(watcher1);
				calculatorTotalMoney();
			}
		});

		et_price.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String price = s.toString();
				if(!TextUtils.isEmpty(price)){
					// Unfinished decimals such as ".5" or "12." are skipped until the next digit
					// arrives. An empty quantity counts as 0.
					if(price.charAt(0)== '.' || price.charAt(price.length()-1) == '.'){
						return;
					}
					String qty = et_qty.getText().toString();
					if(TextUtils.isEmpty(qty)){
						qty="0";
					}
					tv_amount.setText(ArithUtils.mul5(price, qty));
					//优惠额 = (商品零售价 - 商品成交价) * 数量
					String tmpretailSale = tv_retailSale.getText().toString();

					if(TextUtils.isEmpty(tmpretailSale)){
						tmpretailSale = "0.00";
					}
					// The discount is (retail − price) × quantity only when the retail price is
					// above zero. For example, retail 100, price 90 and quantity 2 give 20, while
					// an empty or zero retail price gives "0".
					if(Double.parseDouble(tmpretailSale)>0){
						tv_disAmount.setText(ArithUtils.mul5(ArithUtils.sub(tmpretailSale, price), qty));
					}else{
						tv_disAmount.setText("0");
					}

					calculatorTotalMoney();
				}
			}
		});
	}

	/**
	 * Recomputes the screen total from the views: product row amounts, combo sale amounts and
	 * assurance amounts. Installment rows do not count, and empty fields count as 0.00. For
	 * example, products of 100 and 50 plus a combo of 30 add up to 180.
	 */
	private void calculatorTotalMoney(){
		int childCount = llyt_products.getChildCount();
		String sum = "0.00";
		for (int i = 0; i < childCount; i++) {
			View childView = llyt_products.getChildAt(i);
			TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
			String curr = tv_itemTotalMoney.getText().toString();
			if(TextUtils.isEmpty(curr)){
				curr = "0.00";
			}
			// Amounts are added as decimal strings through ArithUtils.add2 rather than as doubles.
			sum = ArithUtils.add2(sum, curr);
		}
		//其他项
		int childCountCombos = llyt_combos.getChildCount();
		for (int i = 0; i < childCountCombos; i++) {
			View childView = llyt_combos.getChildAt(i);
			EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
			String currCombos = et_amount1.getText().toString();
			if(TextUtils.isEmpty(currCombos)){
				currCombos = "0.00";
			}
			sum = ArithUtils.add2(sum, currCombos);
		}
		//一次性服务
		int childCountAssurances = llyt_assurances.getChildCount();
		for (int i = 0; i < childCountAssurances; i++) {
			View childView = llyt_assurances.getChildAt(i);
			TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
			String currAssurances = tv_amount.getText().toString();
			if(TextUtils.isEmpty(currAssurances)){
				currAssurances = "0.00";
			}
			sum = ArithUtils.add2(sum, currAssurances);
		}
		// Shown with the ￥ sign after ArithUtils.format3 with the pattern "0.00".
		tv_totalMoney.setText("￥"+ArithUtils.format3("0.00", sum));
	}

	/**
	 * Rewrites the "#n" labels of one container from its current order, counting from 1. Flag 0 is
	 * products, 1 combos, 2 installments and 3 assurances. Combo, installment and assurance rows
	 * call it after each add or delete.
	 */
	private void showSerialNumber(int flag){//添加完部分修改，序号动态变化
		if(flag == 0){
			//如果为0的话，修改商品部分的序号
			for (int i = 0; i < llyt_products.getChildCount(); i++) {
				View childView = llyt_products.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_product_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(flag == 1){
			//如果为1的话，修改销售组合的序号
			for (int i = 0; i < llyt_combos.getChildCount(); i++) {
				View childView = llyt_combos.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(flag == 2){
			//如果为2的话，修改分期的序号
			for (int i = 0; i < llyt_installments.getChildCount(); i++) {
				View childView = llyt_installments.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(flag == 3){
			//如果为3的话，修改一次性服务的序号
			for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
				View childView = llyt_assurances.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}
	}


	/**
	 * 用选择返回的数据更新指定位置的套餐、合约或保险视图
	 * code: 1--套餐;2--合约;3--保险;
	 * data: 位置、产品ID、产品名称、套餐金额、现金价、佣金比例、结算单位ID\名称、点数、政策产品ID等
	 */
	private void updateViewItem(int code, Intent data) {
		// An index of -1 means the result does not name a row, and nothing is updated.
		int index = data.getIntExtra("index", -1);
		if(index != -1) {
			String productId = data.getStringExtra("productId");
			String productFullName = data.getStringExtra("productFullName");
			if(code == 1) {//1; 套餐
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				String commRate = data.getStringExtra("commRate");
				String supplierCustId = data.getStringExtra("supplierCustId");
				String supplierCustName = data.getStringExtra("supplierCustName");
				double point = data.getDoubleExtra("point", 0.0);
				String policyProductId = data.getStringExtra("policyProductId");


				// Setting the sale amount fires the row's combo watcher, which recomputes the
				// screen total. The other fields are plain text updates.
				View childView = llyt_combos.getChildAt(index);
				TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
				TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
				EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
				TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
				TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
				EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
				TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);

				tv_policyProductId.setText(policyProductId);
				tv_combosId.setText(productId);
				tv_combos.setText(productFullName);
				et_amount1.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);
				tv_commRate.setText(commRate);
				tv_jsdwId.setText(supplierCustId);
				tv_jsdw.setText(supplierCustName);
				// The double point value is written as text, so 0.0 shows as "0.0" and 10 as
				// "10.0"; hasEmptyData accepts both.
				et_point.setText(point+"");

			} else if(code == 2) {//2; 合约
				String commRate = data.getStringExtra("commRate");

				// Only id, name and commission rate come from the installment picker. Amounts and
				// bill numbers typed into the row are kept.
				View childView = llyt_installments.getChildAt(index);
				TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
				TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);

				tv_installmentId.setText(productId);
				tv_installment.setText(productFullName);
				tv_commRate.setText(commRate);

			}else if(code == 3) {//3; 保险
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
				String policyProductId = data.getStringExtra("policyProductId");

				View childView = llyt_assurances.getChildAt(index);
				TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
				TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
				EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
				TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
				LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
				TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

				tv_policyProductId.setText(policyProductId);
				tv_assuranceId.setText(productId);
				tv_assurance.setText(productFullName);
				// Setting the unit price fires the assurance watcher, which writes price × 1 into
				// the amount and recomputes the total. The next line then writes the raw price
				// into the amount view.
				et_unitPrice.setText(mbUnitPrice);
				tv_amount.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);

				// retailDisplayTag 1 shows the cash price row; any other value hides it.
				if(retailDisplayTag == 1) {//显示现金价
					llyt_amount2.setVisibility(View.VISIBLE);
				} else {
					llyt_amount2.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 为套餐视图添加选择的数据
	 */
	private void addComboViewItem(Intent data) {
		// Builds one combo row from picker extras, applies combo config, fills the values and
		// wires the row's pickers. It then appends the row and attaches the amount watcher. The
		// total is recalculated explicitly because the watcher is attached only after the values
		// are set.
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String mbUnitPrice = data.getStringExtra("mbUnitPrice");
		String cashUnitPrice = data.getStringExtra("cashUnitPrice");
		String commRate = data.getStringExtra("commRate");
		String supplierCustId = data.getStringExtra("supplierCustId");
		String supplierCustName = data.getStringExtra("supplierCustName");
		double point = data.getDoubleExtra("point", 0.0);
		String policyProductId = data.getStringExtra("policyProductId");

		final View childView = View.inflate(this, R.layout.item_ordering_combos, null);
		TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
		EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
		TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
		TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
		EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
		EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
		TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
		TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
		TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
		TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
		TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
		EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
		ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
		TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
		TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
		TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);

		EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
		TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
		TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);

		LinearLayout llyt_mobile = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_mobile);
		LinearLayout llyt_scheme = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_scheme);
		LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_name);
		LinearLayout llyt_ywtype = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_ywtype);
		LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_glimei);
		RelativeLayout llyt_amount1 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount1);
		RelativeLayout llyt_amount2 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount2);
		RelativeLayout llyt_point = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_point);
		LinearLayout llyt_type = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_type);
		LinearLayout llyt_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_date);
		LinearLayout llyt_end_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_end_date);
		LinearLayout llyt_unit = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_unit);
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2);
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_remark);

		//根据配置设置该套餐栏位的显示隐藏和编辑状态
		if(listConfigs != null && !listConfigs.isEmpty()) {
			// Every config entry is offered to the combo setter, which only acts on keys with
			// prefix 23.
			for(Map.Entry<String, BillFieldConfig> entry: listConfigs.entrySet()) {
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();

				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();

				//设置该套餐栏位的显示隐藏和编辑状态
				setComboVisibleAndEditStatus(key, displayTag, editTag, llyt_mobile, llyt_scheme,
						llyt_name, llyt_ywtype, llyt_glimei,
						llyt_amount1, llyt_amount2, llyt_point, llyt_type,
						llyt_date, llyt_end_date, llyt_unit,
						llyt_salesclerk1, llyt_salesclerk2, llyt_remark,
						et_mobile, tv_schemeName, tv_combos, tv_ywType,
						et_relevanceImei, et_amount1, et_amount2, et_point,
						tv_type, tv_date, tv_end_date, tv_jsdw,
						tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		// The commission rate and policy id are display or pass-through fields. The policy id is
		// sent as policyProductId on commit.
		tv_policyProductId.setText(policyProductId);
		tv_combosId.setText(productId);
		tv_combos.setText(productFullName);
		et_amount1.setText(mbUnitPrice);
		et_amount2.setText(cashUnitPrice);
		tv_commRate.setText(commRate);
		tv_jsdwId.setText(supplierCustId);
		tv_jsdw.setText(supplierCustName);
		et_point.setText(point+"");

		// Once a row holds a product id, the company can no longer be changed; setCompanyCanSelect
		// reopens it when everything is removed.
		setCompanyEnabled(productId);
		// Each row gets its own opening-date and ending-date pickers, built with the shared
		// calendar's date at this moment. The click handlers move them to the field's date before
		// showing.
		final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
		final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);

		//删除点击事件
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting renumbers the remaining combos; the company becomes pickable again only
				// when no combo is left and the other lists allow it.
				llyt_combos.removeView(childView);
				showSerialNumber(1);
				if(llyt_combos.getChildCount() == 0) {
					//让公司可以再次被选择
					setCompanyCanSelect();
				}
			}
		});
		//选择套餐
		tv_combos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				// The row's current scheme id is sent along with whichHelp 3, so the picker's
				// result updates this row (request 20) rather than adding one.
				TextView tv_schemeId = (TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
				String schemeId = tv_schemeId.getText().toString();

				Intent it = new Intent(RetailPriceApplyActivity.this, CombosActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				it.putExtra("schemeId", schemeId);
				startActivityForResult(it, 20);
			}
		});
		tv_schemeName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				TextView tv_combosId = (TextView)childView.findViewById(R.id.item_ordering_combos_tv_name_id);
				// The commission-scheme picker gets this row's combo product id as mbPackId and
				// the current companyId. Its choice returns through request 90 and fills this
				// row's scheme id and name.
				String mbPackId = tv_combosId.getText().toString();

				Intent it = new Intent(RetailPriceApplyActivity.this, CommissionSchemeActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				it.putExtra("mbPackId", mbPackId);
				it.putExtra("companyId", companyId);
				startActivityForResult(it, 90);
			}
		});
		//选择客户类型
		tv_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				// One customer-type dialog is reused across rows, with the row index updated
				// before each show.
				if(fragmentHelpCustType == null){
					fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
					fragmentHelpCustType.setIndex(index);
				} else {
					fragmentHelpCustType.setIndex(index);
				}
				// A dialog fragment that is still added cannot be shown again, so any previous
				// instance is removed first.
				if(fragmentHelpCustType.isAdded()) {
					getSupportFragmentManager().beginTransaction().remove(fragmentHelpCustType).commit();
				}
				fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		//选择套餐生效时间
		tv_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field leaves the shared calendar at its last date, since the set call
				// writes back its own values. Otherwise the text is split on '-' into year, month
				// and day.
				String date = tv_date.getText().toString();

				int year, month, day;
				if(TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					year = Integer.parseInt(s[0]);
					month = Integer.parseInt(s[1]);
					day = Integer.parseInt(s[2]);
					// The text month is 1-based and Calendar months are zero-based, hence month-1.
					calendar.set(year, month-1, day);
				}

				combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog.show();
			}
		});
		//选择套餐失效时间
		tv_end_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same parsing as the opening date, feeding the row's second picker.
				String date = tv_end_date.getText().toString();

				int year, month, day;
				if(TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					year = Integer.parseInt(s[0]);
					month = Integer.parseInt(s[1]);
					day = Integer.parseInt(s[2]);
					calendar.set(year, month-1, day);
				}

				combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog2.show();
			}
		});
		//设置营业员1
		if(MainActivity.isSales == 1) {
			// Salespeople get themselves as the default first salesclerk on each new combo row.
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}
		//选择营业员1
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_COMBOS);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "特权申请-");
				// The salesman picker is started without a result code, so its choice reaches this
				// row through the code and the index, not through onActivityResult.
				startActivity(it);
			}
		});
		//选择营业员2
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Option 2 targets the second salesclerk; the reply comes back under the same
				// combo code.
				int index = llyt_combos.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_COMBOS);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);
			}
		});
		//关联串号
		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				// The combo code tags the linked-IMEI choice so onRelevanceImeiEvent writes it
				// into this combo row.
				showRelevanceImei(CODE_SALESCLERK_COMBOS, index);
			}
		});
		//选择业务类型
		tv_ywType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				// The business-type dialog is tied to CODE_COMBOS_YWTYPE and this row's index, and a new
				// instance is made on each tap.
				FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
				frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		//选择结算单位
		tv_jsdw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, SupplierCustomerHelpActivity.class);
				it.putExtra("code", CODE_COMBOS_SUPPIERCUST);
				it.putExtra("index", index);
				it.putExtra("menuName", "特权申请-");
				// The supplier picker returns through CODE_COMBOS_SUPPIERCUST and the index, the
				// same way as the salesman picker.
				startActivity(it);
			}
		});
		
		// Appended before the watcher is attached and before numbering, so showSerialNumber(1)
		// also counts the new row.
		llyt_combos.addView(childView);//添加视图

		setComboDataChangeListener(et_amount1);
		calculatorTotalMoney();

		showSerialNumber(1);
	}

    /**
     * 日历控件设置监听
     */
    private DatePickerDialog setListener(final TextView tv_date) {
        // Returns a new date dialog bound to one text view. It writes the picked date as
        // zero-padded yyyy-MM-dd, e.g. month index 11 and day 9 become "-12-09".
        DatePickerDialog.OnDateSetListener combosDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_date.setText(year + "-"
                        + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (day > 9 ? day : "0" + day));
                // The pick is also stored in the shared calendar, which every other date picker
                // reads when it has no date of its own.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                combosDateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return datePickerDialog;
    }

    /**
     * 套包金额变化时重新计算总金额
     */
    private void setComboDataChangeListener(final EditText et_amount1) {
        // Recomputes the screen total whenever a combo's sale amount changes. Empty text is
        // recalculated at once because it counts as 0.00; unfinished decimals such as ".5" or "3."
        // wait for the next character.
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
                    if (!(str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.')) {
                        calculatorTotalMoney();
                    }
                }

            }
        };
        et_amount1.addTextChangedListener(watcher);
    }

    /**
     * strings[0] carries the chosen id and strings[2] the text to show. The code decides which
     * field or container is filled, the index names the row, and the option picks salesclerk 1 or
     * 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String id = messageEvent.getStrings()[0];
        String showText = messageEvent.getStrings()[2];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // The company id changes here, so later product pickers, scheme pickers and IMEI
                // queries use it.
                companyId = id;
                cb_company.setText(showText);
                // toggle() flips the checkbox once more, since the tap that opened the dialog
                // already flipped its checked state.
                cb_company.toggle();
                break;
            case Constants.CUSTTYPE_HELP_CODE:
                // The event's index is the combo row that opened the customer-type dialog, set
                // through setIndex.
                View view = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type.setText(showText);
                tv_typeId.setText(id);
                break;
            case Constants.CARDTYPE_HELP_CODE:
                tv_card_type.setText(showText);
                tv_card_typeId.setText(id);
                break;
            case Constants.SALE_WAY_HELP_CODE:
                tv_retailWay.setText(showText);
                // Both id and name are kept, because hasEmptyData checks the name and CommitTask
                // sends both.
                retailWayId = id;
                retailWayName = showText;
                break;
            case Constants.PRODUCT_MARK_HELP_CODE:
                int index = messageEvent.getIndex();
                // Index -1 is ignored; otherwise the product row's mark text is replaced and
                // converted back to a number on commit.
                if (index != -1) {
                    View viewItem = llyt_products.getChildAt(index);
                    TextView tv_mark = (TextView) viewItem.findViewById(R.id.item_ordering_product_tv_product_mark);
                    tv_mark.setText(showText);
                }
                break;
            case CODE_SALESCLERK_PRODUCT:
                // The product row at the event's index receives the salesclerk; option 1 fills the
                // first pair of id and name views, option 2 the second.
                View viewProduction = llyt_products.getChildAt(messageEvent.getIndex());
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
            case CODE_SALESCLERK_COMBOS:
                // These codes pick salesclerks for combo, installment and assurance rows,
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
            case CODE_SALESCLERK_INSTALLMENT:
                // Same pattern for installment rows, using the installment ids for salesclerk 1
                // and 2.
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
            case CODE_SALESCLERK_ASSURANCE:
                // Same pattern for assurance rows.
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
            // The business-type dialog's reply fills the combo row's type name and id;
            // hasEmptyData checks the name through config key 23ccTypeName.
            case CODE_COMBOS_YWTYPE:
                View comboYWType = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_commTypeId = (TextView) comboYWType.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_commType = (TextView) comboYWType.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_commType.setText(showText);
                tv_commTypeId.setText(id);
                break;
            // The supplier picker's reply fills the settlement unit, which hasEmptyData always
            // requires for combos.
            case CODE_COMBOS_SUPPIERCUST:
                View comboJsdw = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) comboJsdw.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) comboJsdw.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(showText);
                tv_jsdwId.setText(id);
                break;
        }
    }

    /**
     * Writes a chosen linked IMEI into the row named by the event. The code tells whether the
     * index refers to the combo, installment or assurance container, matching the code that
     * showRelevanceImei received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelevanceImeiEvent(final RelevanceImeiEvent event) {
        final int code = event.getCode();
        final int index = event.getIndex();
        final String relevanceImei = event.getImei();
        switch (code) {
            case CODE_SALESCLERK_COMBOS:
                View comboGL = llyt_combos.getChildAt(index);
                TextView tv_relevanceImei = (TextView) comboGL.findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_INSTALLMENT:
                View  view_install = llyt_installments.getChildAt(index);
                TextView tv_installRimei = (TextView) view_install.findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_installRimei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_ASSURANCE:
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
        // Builds one installment row from picker extras, applies config keys with prefix 24, wires
        // its pickers and appends it. No amount watcher is attached because installment amounts
        // are not part of the screen total.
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
            // A raw iterator with a cast; it walks the same entries as the for-each loops used for
            // the other row kinds.
            Iterator iterator = listConfigs.entrySet().iterator();
            while (iterator.hasNext()) {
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

        // As with combos, an installment that holds a product id locks the company choice.
        setCompanyEnabled(productId);

        /**删除分期付款子项*/
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After removal, rows are renumbered and the company is reopened only if nothing
                // else holds a product.
                llyt_installments.removeView(childView);
                showSerialNumber(2);//重新计算流水号
                if (llyt_installments.getChildCount() == 0) {
                    setCompanyCanSelect();
                }
            }
        });

        /**选择分期付款项目*/
        tv_installment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // whichHelp 3 with this row's index makes request 30 update this row instead of
                // adding one.
                int index = llyt_installments.indexOfChild(childView);
                Intent it = new Intent(RetailPriceApplyActivity.this, InstallmentActivity.class);
                it.putExtra("menuName", "特权申请-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                startActivityForResult(it, 30);
            }
        });

        /**填充默认营业员数据*/
        if (MainActivity.isSales == 1) {
            // Salespeople become the default first salesclerk of each new installment row.
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_installments.indexOfChild(childView);
                Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
                // The code with option 1 or 2 brings the choice back to onMessageEvent for this
                // row's first or second salesclerk.
                it.putExtra("code", CODE_SALESCLERK_INSTALLMENT);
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
                it.putExtra("code", CODE_SALESCLERK_INSTALLMENT);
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
                // The code brings the chosen IMEI back to onRelevanceImeiEvent for this installment
                // row.
                showRelevanceImei(CODE_SALESCLERK_INSTALLMENT, index);
            }
        });

        // Numbering runs after addView so the new row gets its number.
        llyt_installments.addView(childView);
        showSerialNumber(2);//重新计算流水号
    }

    /**
     * 显示关联串号
     */
    private void showRelevanceImei(int code, int index) {
        // Offers the non-empty IMEIs of all product rows, in row order, as choices for linking.
        // The code and index passed in say which row receives the choice through
        // RelevanceImeiEvent.
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_product_tv_imei);
            String relevanceImei = tv_relevanceImei.getText().toString();
            if (!TextUtils.isEmpty(relevanceImei)) {
                data.add(relevanceImei);
            }
        }
        // With no IMEIs entered yet, a toast says none are available and no dialog opens.
        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
        } else {
            FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
            frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
        }
    }

	/**
	 * 配件添加父容器
	 * @param data
	 */
	private void addAssuranceViewItem(Intent data) {
		// 商品数据
		String productId = data.getStringExtra("productId");// 商品Id
		// Builds one assurance row from picker extras: unit price and amount both start at the
		// member retail price, and the cash price row is shown only for retailDisplayTag 1. The
		// amount watcher is attached after the values are written, so the total is recalculated
		// explicitly.
		String productFullName = data.getStringExtra("productFullName");// 商品
		String mbUnitPrice = data.getStringExtra("mbUnitPrice");// 会员零售价
		String cashUnitPrice = data.getStringExtra("cashUnitPrice");// 收银价
		int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);// 零售价主次显示标识
		String policyProductId = data.getStringExtra("policyProductId");// 对应商品Id

		// 数据载体容器
		final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);

		// 初始化控件
		final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);
		final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);// 商品编码
		final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);// 商品名称
		final TextView tv_qty = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_qty);
		final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
		final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
		final EditText et_billId = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);
		final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);
		final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
		final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
		final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
		final EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);// 商品关联串号
		final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);// 商品关联串号
		final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
		LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
		final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

		LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_name);
		LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_glimei);
		LinearLayout llyt_qty = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_qty);
		LinearLayout llyt_price = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_price);
		final RelativeLayout llyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount);
		RelativeLayout llyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_bill);
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk2);
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_remark);

		// Every config entry is offered to the assurance setter, which only acts on keys with
		// prefix 25.
		if(listConfigs != null && !listConfigs.isEmpty())
		{
			for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) { 
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				this.setAssuranceVisibleAndEditStatus(key, displayTag,
						editTag, llyt_name, llyt_glimei,
						llyt_qty, llyt_price, llyt_amount,
						llyt_bill, llyt_salesclerk1, llyt_salesclerk2,
						llyt_remark, tv_assurance, et_relevanceImei,
						tv_qty, et_unitPrice, tv_amount, et_billId,
						tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		tv_policyProductId.setText(policyProductId);
		tv_assuranceId.setText(productId);
		tv_assurance.setText(productFullName);
		// Written before setAssuranceDataChangeListener runs, so no watcher fires here.
		et_unitPrice.setText(mbUnitPrice);
		tv_amount.setText(mbUnitPrice);
		// 设置商品主辅币单位以及主辅币显示默认值
		et_amount2.setText(cashUnitPrice);
		if(retailDisplayTag == 1){
			llyt_amount2.setVisibility(View.VISIBLE);
		} else {
			llyt_amount2.setVisibility(View.GONE);
		}

		// As with the other row kinds, an assurance holding a product id locks the company choice.
		setCompanyEnabled(productId);

		// 删除事件
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows are renumbered after removal; the screen total is not recalculated here.
				llyt_assurances.removeView(childView);
				showSerialNumber(3);

				if(llyt_assurances.getChildCount()==0)
				{
					setCompanyCanSelect();
				}
			}
		});

		tv_assurance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// whichHelp 3 with this row's index makes request 40 refresh this row through
				// updateViewItem(3).
				int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(RetailPriceApplyActivity.this, AssuranceActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				startActivityForResult(it, 40);
			}
		});

		// Salespeople become the default first salesclerk of each new assurance row.
		if(MainActivity.isSales == 1){
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_assurances.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				// The code and option 1 or 2 tell the salesman picker which of the two salesclerk
				// fields on which row to fill; the reply comes back through a separate path, not
				// as an activity result.
				it.putExtra("code", CODE_SALESCLERK_ASSURANCE);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);

			}
		});


		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_assurances.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_ASSURANCE);
				it.putExtra("index", index);
				// Option 2 targets the second salesclerk of this assurance row.
				it.putExtra("option", 2);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);

			}
		});

		// 关联串号事件
		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_assurances.indexOfChild(childView);
				// The same code is passed here as well, so the linked-serial lookup and its ChoiceEvent reply
				// are tied to this screen's rows.
				showRelevanceImei(CODE_SALESCLERK_ASSURANCE, index);
			}
		});

		// 添加至父容器
		llyt_assurances.addView(childView);
		// 设置数据变化监听事件
		setAssuranceDataChangeListener(et_unitPrice, tv_amount);
		// 计算合计
		calculatorTotalMoney();
		// 序号处理
		showSerialNumber(3);
	}

	/**
	 * TextWatcher:1,原内容disappear后,beforeTextChanged调用
	 *  		   2,当输入字或删除字后,onTextChanged调用
	 *  		   3,当内容更新完毕,afterTextChanged调用
	 * @param et_unitPrice
	 * @param tv_amount
	 */
	private void setAssuranceDataChangeListener(EditText et_unitPrice, final TextView tv_amount){
		//文本监听事件
		TextWatcher watcher1 = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the assurance amount equal to price × 1 via ArithUtils.mul5, so "25" gives
				// the result of mul5("25", "1"). Empty text sets "0.00". Unfinished decimals such
				// as ".5" or "25." leave the amount unchanged until the next character.
				String str = s.toString();
				if(TextUtils.isEmpty(str)){
					tv_amount.setText("0.00");
					//计算合计
					calculatorTotalMoney();
				}else{
					if(!(str.charAt(0)=='.' || str.charAt(str.length()-1)=='.')){
						tv_amount.setText(ArithUtils.mul5(str,"1"));
						//计算合计
						calculatorTotalMoney();
					}
				}
			}
		};
		et_unitPrice.addTextChangedListener(watcher1);
	}

	/**
	 * Shown when the saved bill's flow is free approval. The user picks an auditor there, and the
	 * choice arrives as an AuditCenter event.
	 */
	private void showFreeAuditDialog() {
		FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
		freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
	}

	/**
	 * Sends the bill for approval with freeApproveTag "1" and the auditor picked in the free-audit
	 * dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAuditCenterEvent(AuditCenter auditCenter) {
		new BillApproveTask("1", auditCenter.getAuditorId()).execute();
	}

	/**
	 * Reply from the fuzzy-match choice dialog. The chosen IMEI gets an exact lookup for the row
	 * index the dialog was opened with, and an empty value is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSingleChoiceEvent(ChoiceEvent event) {
		String value = event.getValue();
		int index = event.getIndex();
		if (!TextUtils.isEmpty(value)) {
			new QueryImeiTask(index, value).execute();
		}
	}

	// 判断必填字段是否未填写
	private boolean isRequired(String key, String inputField) {
		// True only when config exists, has this key, marks the field required (requiredTag 1),
		// and the value is empty. With no config it is always false. A key missing from a
		// non-empty config shows a toast naming the key and counts as not required.
		boolean isRequired = false;
		if (listConfigs != null && !listConfigs.isEmpty()) {
			BillFieldConfig config = listConfigs.get(key);
			if (config == null) {
				BaseTools.showToastCenter(RetailPriceApplyActivity.this, "字段组合KEY(" + key + ")有问题，请查看！", Toast.LENGTH_SHORT);
			} else {
				int requiredTag = config.getRequiredTag();
				if (requiredTag == 1 && TextUtils.isEmpty(inputField)) {
					isRequired = true;
				}
			}
		}
		return isRequired;
	}

	// 设置控件是否显示及可编辑并设置其默认值
	private void setVisibleAndEditStatus(String key, int displayTag, int editTag) {
		// 会员手机号码
		if (key.equals("12mobilePhone")) {
			// For each header key, displayTag 1 keeps the container and editTag decides whether
			// the input is enabled. Any other displayTag hides the container. Views are only
			// hidden, never shown again, and unknown keys are ignored.
			if (displayTag == 1) {
				if (editTag == 1) {
					et_memberMobile.setEnabled(true);
				} else {
					et_memberMobile.setEnabled(false);
				}
			} else {
				llyt_vipMobile.setVisibility(View.GONE);
			}
		}
		// 备注
		else if (key.equals("11remark")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_headRemark.setEnabled(true);
				} else {
					et_headRemark.setEnabled(false);
				}
			} else {
				llyt_headRemark.setVisibility(View.GONE);
			}
		}
		// 会员名称
		else if (key.equals("12name")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_memberName.setEnabled(true);
				} else {
					et_memberName.setEnabled(false);
				}
			} else {
				llyt_vipName.setVisibility(View.GONE);
			}
		}
		// 联系电话
		else if (key.equals("12phone")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_phone.setEnabled(true);
				} else {
					et_phone.setEnabled(false);
				}
			} else {
				llyt_phone.setVisibility(View.GONE);
			}
		}
		// 证件类型
		else if (key.equals("12cardTypeName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_card_type.setEnabled(true);
				} else {
					tv_card_type.setEnabled(false);
				}
			} else {
				llyt_cardType.setVisibility(View.GONE);
			}
		}
		// 证件号码
		else if (key.equals("12idcard")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_idcard.setEnabled(true);
				} else {
					et_idcard.setEnabled(false);
				}
			} else {
				llyt_idcard.setVisibility(View.GONE);
			}
		}
		// 性别
		else if (key.equals("12sex")) {
			if (displayTag == 1) {
				// The enabled state is set on each radio button, since the buttons carry their own
				// state separately from the group.
				boolean isEnable = false;
				if (editTag == 1) {
					isEnable = true;
				}
				for (int i = 0; i < rdg_sex.getChildCount(); i++) {
					rdg_sex.getChildAt(i).setEnabled(isEnable);
				}
			} else {
				llyt_sex.setVisibility(View.GONE);
			}
		}
		// 生日
		else if (key.equals("12birthday")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_birthday.setEnabled(true);
				} else {
					tv_birthday.setEnabled(false);
				}
			} else {
				llyt_birthday.setVisibility(View.GONE);
			}
		}
		// 会员卡号
		else if (key.equals("12cardNo")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_card_no.setEnabled(true);
				} else {
					et_card_no.setEnabled(false);
				}
			} else {
				llyt_cardNo.setVisibility(View.GONE);
			}
		}
		// 累计积分
		else if (key.equals("12totalPoints")) {
			// Points are display-only, so only their visibility is configurable.
			if (displayTag != 1) {
				llyt_totalPoints.setVisibility(View.GONE);
			}
		}
		// 当前积分
		else if (key.equals("12currentPoints")) {
			if (displayTag != 1) {
				llyt_currentPoints.setVisibility(View.GONE);
			}
		}
		// 零售方式
		else if (key.equals("11retailWayName")) {
			// Disabling the retail way label blocks the sale-way dialog, leaving whatever default
			// GetDefaultSaleWayTask loaded.
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_retailWay.setEnabled(true);
				} else {
					tv_retailWay.setEnabled(false);
				}
			} else {
				llyt_retailWay.setVisibility(View.GONE);
			}
		}
	}

	// 会员信息显示隐藏标识
	private void setMemberInfoVisibility() {
		// The title is hidden only when all ten member containers are gone. The remark and
		// retail-way rows are not part of this check.
		if (llyt_vipMobile.getVisibility() == View.GONE && llyt_vipName.getVisibility() == View.GONE
				&& llyt_phone.getVisibility() == View.GONE && llyt_cardType.getVisibility() == View.GONE
				&& llyt_idcard.getVisibility() == View.GONE && llyt_sex.getVisibility() == View.GONE
				&& llyt_birthday.getVisibility() == View.GONE && llyt_cardNo.getVisibility() == View.GONE
				&& llyt_totalPoints.getVisibility() == View.GONE && llyt_currentPoints.getVisibility() == View.GONE) {
			rlyt_vipInfo.setVisibility(View.GONE);
		}
	}

	// 设置商品控件是否显示及可编辑并设置其默认值
	private void setProductVisibleAndEditStatus(String key, int displayTag, int editTag, LinearLayout rlyt_imei,
												LinearLayout llyt_product, RelativeLayout rlyt_qty, RelativeLayout rlyt_price,
												LinearLayout llyt_amount, LinearLayout llyt_warehouse, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
												LinearLayout llyt_remark, EditText et_imei, ImageButton ibtn_scan, TextView tv_product,
												EditText et_qty, ImageButton ibtn_add, ImageButton ibtn_sub, EditText et_price,
												TextView tv_amount, TextView tv_warehouse, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark,
												LinearLayout llyt_salePrice, LinearLayout llyt_lowestPrice, LinearLayout llyt_amountsOff,LinearLayout llyt_costUnit,
												TextView tv_mark, LinearLayout llyt_mark) {
		// 串号
		if (key.equals("21imei")) {
			// Same rule as the header setter, applied to one product row's views for keys with
			// prefix 21. A non-editable IMEI also hides the scan button, so scanning cannot fill
			// it either.
			if (displayTag == 1) {
				if (editTag == 1) {
					et_imei.setEnabled(true);
				} else {
					et_imei.setEnabled(false);
					ibtn_scan.setVisibility(View.INVISIBLE);
				}
			} else {
				rlyt_imei.setVisibility(View.GONE);
			}
		}
		// 商品
		else if (key.equals("21productFullName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_product.setEnabled(true);
				} else {
					tv_product.setEnabled(false);
				}
			} else {
				llyt_product.setVisibility(View.GONE);
			}
		}
		// 最低零售价
		else if (key.equals("21lowPrice")) {
			// Low price, retail price, discount and cost are display-only, so only visibility is
			// configurable for them.
			if (displayTag != 1) {
				llyt_lowestPrice.setVisibility(View.GONE);
			}
		}
		// 零售价
		else if (key.equals("21salePrice")) {
			if (displayTag != 1) {
				llyt_salePrice.setVisibility(View.GONE);
			}
		}
		// 数量
		else if (key.equals("21qty")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_qty.setEnabled(true);
				} else {
					// A non-editable quantity also hides its +/- buttons, which would otherwise
					// change it.
					ibtn_add.setVisibility(View.GONE);
					et_qty.setEnabled(false);
					ibtn_sub.setVisibility(View.GONE);
				}
			} else {
				rlyt_qty.setVisibility(View.GONE);
			}
		}
		// 申请价
		else if (key.equals("21unitPrice")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_price.setEnabled(true);
				} else {
					et_price.setEnabled(false);
				}
			} else {
				rlyt_price.setVisibility(View.GONE);
			}
		}
		// 金额
		else if (key.equals("21amounts")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_amount.setEnabled(true);
				} else {
					tv_amount.setEnabled(false);
				}
			} else {
				llyt_amount.setVisibility(View.GONE);
			}
		}
		// 省
		else if (key.equals("21amountsOff")) {
			if (displayTag != 1) {
				llyt_amountsOff.setVisibility(View.GONE);
			}
		}
		// 成本
		else if (key.equals("21costUnit")) {
			if (displayTag != 1) {
				// The cost row may still be shown afterwards, because addProductViewItem applies
				// canShowCost after this method.
				llyt_costUnit.setVisibility(View.GONE);
			}
		}
		// 仓库
		else if (key.equals("21warehouseName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_warehouse.setEnabled(true);
				} else {
					tv_warehouse.setEnabled(false);
				}
			} else {
				llyt_warehouse.setVisibility(View.GONE);
			}
		}
		// 销售1
		else if (key.equals("21salesName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		}
		// 销售2
		else if (key.equals("21salesName2")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		}
		// 备注
		else if (key.equals("21remark")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
		// 标注
		else if (key.contains("21productMark")) {
			// Matched with contains rather than equals, so any key that includes 21productMark
			// sets the mark's state.
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_mark.setEnabled(true);
				} else {
					tv_mark.setEnabled(false);
				}
			} else {
				llyt_mark.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Combo counterpart of the product setter for keys with prefix 23. visible plays the role of
	 * displayTag and isEditable that of editTag: 1 shows or enables, anything else hides or
	 * disables.
	 */
	private void setComboVisibleAndEditStatus(String key, int visible, int isEditable, LinearLayout llyt_mobile, LinearLayout llyt_scheme,
	                                          LinearLayout llyt_name, LinearLayout llyt_ywtype, LinearLayout llyt_glimei, RelativeLayout llyt_amount1,
	                                          RelativeLayout llyt_amount2, RelativeLayout llyt_point, LinearLayout llyt_type, LinearLayout llyt_date,
	                                          LinearLayout llyt_end_date, LinearLayout llyt_unit, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
	                                          LinearLayout llyt_remark, EditText et_mobile, TextView tv_schemeName, TextView tv_combos, TextView tv_ywType,
	                                          EditText et_relevanceImei, EditText et_amount1, EditText et_amount2, EditText et_point, TextView tv_type,
	                                          TextView tv_date, TextView tv_end_date, TextView tv_jsdw, TextView tv_salesclerk1, TextView tv_salesclerk2,
	                                          EditText et_remark) {
		if (key.equals("23keyPhone")) { //手机号码
			if (visible == 1) {
				if (isEditable == 1) {
					et_mobile.setEnabled(true);
				} else {
					et_mobile.setEnabled(false);
				}
			} else {
				llyt_mobile.setVisibility(View.GONE);
			}
		} else if (key.equals("23schemaName")) { //方案名称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_schemeName.setEnabled(true);
				} else {
					tv_schemeName.setEnabled(false);
				}
			} else {
				llyt_scheme.setVisibility(View.GONE);
			}
		} else if (key.equals("23productFullName")) { //号卡+全称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_combos.setEnabled(true);
				} else {
					tv_combos.setEnabled(false);
				}
			} else {
				llyt_name.setVisibility(View.GONE);
			}
		} else if (key.equals("23ccTypeName")) { //业务类型
			if (visible == 1) {
				if (isEditable == 1) {
					tv_ywType.setEnabled(true);
				} else {
					tv_ywType.setEnabled(false);
				}
			} else {
				llyt_ywtype.setVisibility(View.GONE);
			}
		} else if (key.equals("23relevanceImei")) { //关联imei
			if (visible == 1) {
				if (isEditable == 1) {
					et_relevanceImei.setEnabled(true);
				} else {
					et_relevanceImei.setEnabled(false);
				}
			} else {
				llyt_glimei.setVisibility(View.GONE);
			}
		} else if (key.equals("23amounts")) { //销售额
			if (visible == 1) {
				if (isEditable == 1) {
					et_amount1.setEnabled(true);
				} else {
					et_amount1.setEnabled(false);
				}
			} else {
				llyt_amount1.setVisibility(View.GONE);
			}
		} else if (key.equals("23settleAmounts")) { //结算额
			if (visible == 1) {
				if (isEditable == 1) {
					et_amount2.setEnabled(true);
				} else {
					et_amount2.setEnabled(false);
				}
			} else {
				llyt_amount2.setVisibility(View.GONE);
			}
		} else if (key.equals("23point")) { //赠送积分
			if (visible == 1) {
				if (isEditable == 1) {
					et_point.setEnabled(true);
				} else {
					et_point.setEnabled(false);
				}
			} else {
				llyt_point.setVisibility(View.GONE);
			}
		} else if (key.equals("23mbpackCustTypeName")) { //合约类型
			if (visible == 1) {
				if (isEditable == 1) {
					tv_type.setEnabled(true);
				} else {
					tv_type.setEnabled(false);
				}
			} else {
				llyt_type.setVisibility(View.GONE);
			}
		} else if (key.equals("23openningDate")) { //开户日期
			if (visible == 1) {
				if (isEditable == 1) {
					tv_date.setEnabled(true);
				} else {
					tv_date.setEnabled(false);
				}
			} else {
				llyt_date.setVisibility(View.GONE);
			}
		} else if (key.equals("23endingDate")) { //离网日期
			if (visible == 1) {
				if (isEditable == 1) {
					tv_end_date.setEnabled(true);
				} else {
					tv_end_date.setEnabled(false);
				}
			} else {
				llyt_end_date.setVisibility(View.GONE);
			}
		} else if (key.equals("23supplierCustName")) { //结算单位
			if (visible == 1) {
				if (isEditable == 1) {
					tv_jsdw.setEnabled(true);
				} else {
					tv_jsdw.setEnabled(false);
				}
			} else {
				llyt_unit.setVisibility(View.GONE);
			}
		} else if (key.equals("23salesName")) { //主营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("23salesName2")) { //辅营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("23remark")) { //备注
			if (visible == 1) {
				if (isEditable == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Installment counterpart for keys with prefix 24, with the same rule: visible 1 shows,
	 * isEditable 1 enables, anything else hides or disables.
	 */
	private void setInstallmentVisibleAndEditStatus(String key, int visible, int isEditable, LinearLayout llyt_name, LinearLayout llyt_glimei,
	                                                RelativeLayout rlyt_amount, RelativeLayout rlyt_bill, RelativeLayout rlyt_commRatio,
	                                                LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2, LinearLayout llyt_remark,
	                                                TextView tv_installment, EditText et_relevanceImei, EditText et_amount, EditText et_billId, TextView tv_commRate,
	                                                TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
		if (key.equals("24productFullName")) { //商品名称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_installment.setEnabled(true);
				} else {
					tv_installment.setEnabled(false);
				}
			} else {
				llyt_name.setVisibility(View.GONE);
			}
		} else if (key.equals("24relevanceImei")) { //关联imei
			if (visible == 1) {
				if (isEditable == 1) {
					et_relevanceImei.setEnabled(true);
				} else {
					et_relevanceImei.setEnabled(false);
				}
			} else {
				llyt_glimei.setVisibility(View.GONE);
			}
		} else if (key.equals("24settleAmounts")) { //分期额
			if (visible == 1) {
				if (isEditable == 1) {
					et_amount.setEnabled(true);
				} else {
					et_amount.setEnabled(false);
				}
			} else {
				rlyt_amount.setVisibility(View.GONE);
			}
		} else if (key.equals("24keyPhone")) { //出账号码
			if (visible == 1) {
				if (isEditable == 1) {
					et_billId.setEnabled(true);
				} else {
					et_billId.setEnabled(false);
				}
			} else {
				rlyt_bill.setVisibility(View.GONE);
			}
		} else if (key.equals("24commRate")) { //佣金比率
			if (visible == 1) {
				if (isEditable == 1) {
					tv_commRate.setEnabled(true);
				} else {
					tv_commRate.setEnabled(false);
				}
			} else {
				rlyt_commRatio.setVisibility(View.GONE);
			}
		} else if (key.equals("24salesName")) { //主营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("24salesName2")) { //辅营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("24remark")) { //备注
			if (visible == 1) {
				if (isEditable == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Assurance counterpart for keys with prefix 25, with the same visible and isEditable rule.
	 */
	private void setAssuranceVisibleAndEditStatus(String key, int visible, int isEditable, LinearLayout llyt_name, LinearLayout llyt_glimei,
	                                              LinearLayout llyt_qty, LinearLayout llyt_price, RelativeLayout llyt_amount, RelativeLayout llyt_bill,
	                                              LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2, LinearLayout llyt_remark,
	                                              TextView tv_assurance, EditText et_relevanceImei, TextView tv_qty, EditText et_unitPrice, TextView tv_amount,
	                                              EditText et_billId, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
		if (key.equals("25productFullName")) { //商品名称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_assurance.setEnabled(true);
				} else {
					tv_assurance.setEnabled(false);
				}
			} else {
				llyt_name.setVisibility(View.GONE);
			}
		} else if (key.equals("25relevanceImei")) { //关联imei
			if (visible == 1) {
				if (isEditable == 1) {
					et_relevanceImei.setEnabled(true);
				} else {
					et_relevanceImei.setEnabled(false);
				}
			} else {
				llyt_glimei.setVisibility(View.GONE);
			}
		} else if (key.equals("25qty")) { //数量
			if (visible == 1) {
				if (isEditable == 1) {
					tv_qty.setEnabled(true);
				} else {
					tv_qty.setEnabled(false);
				}
			} else {
				llyt_qty.setVisibility(View.GONE);
			}
		} else if (key.equals("25unitPrice")) { //单价
			if (visible == 1) {
				if (isEditable == 1) {
					et_unitPrice.setEnabled(true);
				} else {
					et_unitPrice.setEnabled(false);
				}
			} else {
				llyt_price.setVisibility(View.GONE);
			}
		} else if (key.equals("25amounts")) { //金额
			if (visible == 1) {
				if (isEditable == 1) {
					tv_amount.setEnabled(true);
				} else {
					tv_amount.setEnabled(false);
				}
			} else {
				llyt_amount.setVisibility(View.GONE);
			}
		} else if (key.equals("25keyPhone")) { //出账号码
			if (visible == 1) {
				if (isEditable == 1) {
					et_billId.setEnabled(true);
				} else {
					et_billId.setEnabled(false);
				}
			} else {
				llyt_bill.setVisibility(View.GONE);
			}
		} else if (key.equals("25salesName")) { //主营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("25salesName2")) { //辅营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("25remark")) { //备注
			if (visible == 1) {
				if (isEditable == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
	}

	//没有已选商品、套餐、分期、保险时，公司仓库恢复可选
	private void setCompanyCanSelect() {
		// Re-enables company selection and restores its arrow drawable only when no product row
		// holds a product id and the combo, installment and assurance containers are empty.
		if (llyt_products.getChildCount() == 0) { //商品
			if (llyt_combos.getChildCount() == 0 && llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) { //套餐 分期 保险
				cb_company.setEnabled(true);
				Drawable img_company = getDrawable(R.drawable.sel_cb_white_bg_arrow);
				cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, img_company, null);
			}
		} else if (llyt_products.getChildCount() > 0) {
			// Blank product rows, such as the one left by clearProducts, do not lock the company;
			// a single row with a product id does.
			boolean result = true;
			for (int i = 0; i < llyt_products.getChildCount(); i++) {
				View production_view = llyt_products.getChildAt(i);
				TextView tv_productId = (TextView) production_view.findViewById(R.id.item_ordering_product_tv_product_id);
				String productId = tv_productId.getText().toString();
				if (!TextUtils.isEmpty(productId)) {
					result = false;
					break;
				}
			}
			if (result) {
				if (llyt_combos.getChildCount() == 0 && llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) { //套餐 分期 保险
					cb_company.setEnabled(true);
					Drawable img_company = getDrawable(R.drawable.sel_cb_white_bg_arrow);
					cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, img_company, null);
				}
			}
		}
	}

	//如果存在该码商品，设置公司仓库选择不可选
	private void setCompanyEnabled(String productId) {
		// An empty product id leaves the company picker as it is. Otherwise the picker is disabled
		// and its drawables are removed, which also hides the arrow.
		if (!TextUtils.isEmpty(productId)) {
			cb_company.setEnabled(false);
			cb_company.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * Uploads the attachments under a client-made id before the bill exists. On success that id
	 * becomes presetBillId and CommitTask is started, so the bill is saved with a link to the
	 * files.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		private String randomBillId;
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
			// The id is the current milliseconds plus a random 0–999 added as numbers before
			// string conversion. A clock value ending in 000 plus 250 gives an id ending in 250.
			try {
				//第一步：自定义info id
				randomBillId = System.currentTimeMillis() + new Random().nextInt(1000) + "";
				//第二步：全部上传
				List<File> photos = new ArrayList<>();
				List<File> otherFiles = new ArrayList<>();
				// fileType 0 is a photo, resolved to a file path through PhotoUtils.getPath. Any
				// other type uses the URI's string form directly as the path.
				for (FileUri fileUri : uris) {
					int fileType = fileUri.getFileType();
					Uri uri = fileUri.getUri();
					if (fileType == 0) { //图片
						File file = new File(PhotoUtils.getPath(RetailPriceApplyActivity.this, uri));
						photos.add(file);
					} else {
						File file = new File(uri.toString());
						otherFiles.add(file);
					}
				}
				// Only photos go through Luban compression, with 150 passed to ignoreBy. Other
				// files are uploaded as they are.
				List<File> files = Luban.with(RetailPriceApplyActivity.this).load(photos).ignoreBy(150).get();
				// Files are filed under the RETAIL_PRICE_APPLY bill type and the random id.
				String response = OkHttpUtils.upload(randomBillId, "RETAIL_PRICE_APPLY", files, otherFiles);
				//解析返回值
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					return true;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception, or a non-200 code, ends here; an exception leaves no message, so the
			// user sees the generic request error.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure no bill is saved and the commit button stays enabled, so the user can
			// confirm again and retry the upload.
			loadingDialog.dismiss();
			if (result) {
				presetBillId = randomBillId;
				CommitTask commitTask = new CommitTask();
				commitTask.execute();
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

	//默认出库方式
	private class GetDefaultSaleWayTask extends AsyncTask<Void, Void, SaleWay> {
		/**
		 * Loads the 出库方式 (outbound way) dictionary and preselects the first entry whose isDefault
		 * is 1. Without such an entry the way stays empty until the user picks one.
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
		protected SaleWay doInBackground(Void... params) {
			try {
				//初始化数据
				JSONObject dataObj = new JSONObject();
				// Every server call in this class uses the same envelope: requrl names the
				// service, bizparams.data holds the request, and sysparams carries gsdm, platform
				// "003", token and userid from MainActivity.
				dataObj.put("isEffective", MainActivity.isEffective); //是否可用
				dataObj.put("reportCode", "FromAndroid");
				dataObj.put("dictTypeName", "出库方式");
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", dataObj);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "dictionary/getDictListByTypeName");
				jsonObject.put("bizparams", bizparams);
				jsonObject.put("sysparams", sysparams);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				//解析返回值
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					JSONObject data = json.getJSONObject("returndata");
					JSONArray jsonArray = data.getJSONArray("data");
					// Entries are checked in server order; the first default returns at once, so a
					// later default is never seen.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						SaleWay saleWay = GsonUtils.gsonToBean(obj.toString(), SaleWay.class);
						if (saleWay.getIsDefault() == 1) {
							return saleWay;
						}
					}
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SaleWay saleWay) {
			loadingDialog.dismiss();
			// A null result with no server message is silent, because a missing default is not an
			// error.
			if (saleWay != null) {
				retailWayId = saleWay.getId();
				retailWayName = saleWay.getDictValue();
				tv_retailWay.setText(retailWayName);
			} else {
				if (!TextUtils.isEmpty(mResultMsg)) {
					Toast.makeText(RetailPriceApplyActivity.this, mResultMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 零售特权单
	 *
	 */

	/**
	 * 根据IMEI串号获取库存和零售指导价信息
	 *
	 */
	private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Exact IMEI lookup for one product row. On success it fills product, prices, quantity,
         * warehouse and cost, and it can fix the bill's company. A missing IMEI clears the row.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String imei;
        private int index;
        private ImeiInfo imeiInfo;

		QueryImeiTask(int index, String imei) {
			this.index = index;
			this.imei = imei;
		}

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("businessDate", businessDate);
                data.put("isEffective", MainActivity.isEffective);
                data.put("billType", "RETAIL_PRICE_APPLY");
                data.put("queryTag", 0);
				data.put("imei", imei);
                // Until the first lookup has fixed a company, isFirstScan leaves companyId out, so
                // stock of any company can match. Afterwards lookups are limited to that company.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
				}

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jObject = new JSONObject();
                //getImeiInventoryAndSalePrice url
                jObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jObject.put("bizparams", bizparams);
                jObject.put("sysparams", sysparams);


                //HTTP周期
                String strResult = OkHttpUtils.post(1, jObject.toString());
                JSONObject jObject_result = new JSONObject(strResult);
                int resultcode = jObject_result.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jObject_return = jObject_result.getJSONObject("returndata");
                    JSONArray jArray = jObject_return.getJSONArray("data");
                    // An empty list is still a success, but imeiInfo stays null, so onPostExecute
                    // shows "IMEI not found" and clears the row.
                    if (jArray == null || jArray.length() == 0) {
                        result = true;
                        return result;
                    }
                    // Each record overwrites imeiInfo, so with several records the last one fills
                    // the row.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject_record = jArray.getJSONObject(i);
                        imeiInfo = GsonUtils.gsonToBean(jObject_record.toString(), ImeiInfo.class);

                    }
                    result = true;
                } else {
                    // 错误
                    mResultMsg = jObject_result.getString("resultmsg");
                }
            } catch (Exception e) {
                // 错误
                e.printStackTrace();

            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // The row may have been deleted while the request ran; then there is nothing to fill.
            View view = llyt_products.getChildAt(index);
            if (view == null) {
                return;
            }

            EditText et_imei = (EditText) view.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = (TextView) view.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = (EditText) view.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = (EditText) view.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_retailSale = (TextView) view.findViewById(R.id.item_ordering_product_tv_retailsale);
            TextView tv_lowPrice = (TextView) view.findViewById(R.id.item_ordering_product_tv_lowprice);
            TextView tv_disAmount = (TextView) view.findViewById(R.id.item_ordering_product_tv_discount_amount);
            TextView tv_costUnit = (TextView) view.findViewById(R.id.item_ordering_product_tv_cost_unit);

            if (result) {
                if (imeiInfo != null) {
                    // These setText calls fire the row's watchers: the IMEI text locks the
                    // quantity, and price and quantity recompute amount, discount and total.
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
					tv_lowPrice.setText(ArithUtils.format4(2, imeiInfo.getLowPrice()));
					tv_retailSale.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_qty.setText(imeiInfo.getQty() + "");
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());
					tv_costUnit.setText(ArithUtils.format(imeiInfo.getCostUnit()+""));

					// The product name is locked because the product now comes from the IMEI; the
					// not-found and error branches unlock it.
					tv_product.setEnabled(false);
					et_imei.setEnabled(true);
					et_imei.setHint(getString(R.string.hint_input_imei));

                    // companyId takes the record's value even when that value is null. Only a
                    // non-null company ends the first-scan phase and swaps the picker for the
                    // fixed company label.
                    companyId = imeiInfo.getCompanyId();
                    if (imeiInfo.getCompanyId() != null) {
                        isFirstScan = false;

                        String companyName = imeiInfo.getCompanyName();
                        cb_company.setText(companyName);
                        tv_company.setText(companyName);
                        cb_company.setVisibility(View.GONE);
                        tv_company.setVisibility(View.VISIBLE);
                    }

                } else {
					// The row is reset to a blank entry with quantity 1, and IMEI input is
					// re-enabled if an earlier product pick had locked it.
					BaseTools.showToastCenter(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    et_imei.setText(null);
                    tv_product.setText(null);
                    tv_productId.setText(null);
                    et_price.setText(null);
                    et_qty.setText("1");
                    tv_amount.setText(null);
                    tv_warehouse.setText(null);
                    tv_warehouseId.setText(null);
					tv_lowPrice.setText(null);
					tv_retailSale.setText(null);
					tv_disAmount.setText(null);
					tv_costUnit.setText(null);
					tv_product.setEnabled(true);
					if (!et_imei.isEnabled()) {
						et_imei.setEnabled(true);
						et_imei.setHint(getString(R.string.hint_input_imei));
					}
                }
            } else {
				// On a failed request the product name is unlocked. The IMEI is cleared only when
				// the server message contains 串号不存在 (IMEI does not exist).
				tv_product.setEnabled(true);

                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    if (mResultMsg.contains("串号不存在")) {
                        et_imei.setText(null);
						if (et_imei.isEnabled()) {
							et_imei.setEnabled(true);
							et_imei.setHint(getString(R.string.hint_input_imei));
						}
                    }
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * 模糊匹配IMEI串号
     *
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
        /**
         * Partial-IMEI search for one product row. No match shows a toast, one match goes straight
         * to QueryImeiTask, and several open a choice dialog. The dialog's choice returns as a
         * ChoiceEvent.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private ArrayList<String> listFuzzyImeis = new ArrayList<>();
        private String companyName;
        /**
         * Initialized when the task object is created, so without a record company it keeps the
         * bill's companyId from that moment.
         */
        private String matchCompanyId = companyId;
        private String inputIMEI;
        private final int index;

        public FuzzyMatchingIMEITask(Integer index) {
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            try {
                inputIMEI = args[0];
                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportCode", "FromAndroid");
                data.put("billType", "RETAIL_PRICE_APPLY");
                data.put("queryTag", 0);
                data.put("imei", inputIMEI);
                // Like the exact lookup, the company filter applies only after a company has been
                // fixed.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
				}

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jObject = new JSONObject();
                jObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jObject.put("bizparams", bizparams);
                jObject.put("sysparams", sysparams);

                //HTTP周期
                String strResult = OkHttpUtils.post(1, jObject.toString());
                JSONObject jObject_result = new JSONObject(strResult);
                int resultcode = jObject_result.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jObject_return = jObject_result.getJSONObject("returndata");
                    JSONArray jArray = jObject_return.getJSONArray("data");
                    // matchCompanyId and companyName are overwritten by each record that has them.
                    // The last record's company is the one kept, for example with 3 matches the
                    // third record's company wins.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject_record = jArray.getJSONObject(i);
                        if (jObject_record.has("companyId")) {
                            matchCompanyId = jObject_record.getString("companyId");
						}
                        if (jObject_record.has("companyName")) {
                            companyName = jObject_record.getString("companyName");
						}

                        String imei = jObject_record.getString("imei");
                        listFuzzyImeis.add(imei);
                    }
                    result = true;
                } else {
                    // 错误
                    mResultMsg = jObject_result.getString("resultmsg");
                }
            } catch (Exception e) {
                // 错误
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs first so the dialog is gone before a follow-up QueryImeiTask shows its own
            // loading dialog.
            loadingDialog.dismiss();

            if (result) {
                if (listFuzzyImeis.size() == 0) {
					BaseTools.showToast(RetailPriceApplyActivity.this, "无匹配串号！", Toast.LENGTH_SHORT);
                } else {
                    // A single match fixes the company for the bill and hides the company
                    // checkbox. With several matches the chosen IMEI's lookup fixes it.
                    if (listFuzzyImeis.size() == 1) {
                        companyId = matchCompanyId;
                        isFirstScan = false;
                        cb_company.setText(companyName);
                        tv_company.setText(companyName);
                        cb_company.setVisibility(View.GONE);
                        tv_company.setVisibility(View.VISIBLE);
                        // 只有一条记录直接请求这个串号的信息
                        String matchIMEI = listFuzzyImeis.get(0);
                        new QueryImeiTask(index, matchIMEI).execute();
                    } else {
                        // 弹出菜单让用户选择一个串号进行录入
                        String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                        for (int i = 0; i < listFuzzyImeis.size(); i++) {
                            fuzzyImeis[i] = listFuzzyImeis.get(i);
                        }
                        // The dialog is given the matching IMEIs and this row's index; the choice
                        // returns through onSingleChoiceEvent, which runs the exact lookup for
                        // that row.
                        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1, index, 1);
                        singleChoiceDialog.setTitleShow(true);
                        singleChoiceDialog.setTitle("选择串号");
                        singleChoiceDialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getSimpleName());
                        
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(RetailPriceApplyActivity.this, "请求出错", Toast.LENGTH_SHORT);
                } else {
					BaseTools.showToast(RetailPriceApplyActivity.this, mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

	/**
	 * 获取单据配置
	 *
	 */
	private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Loads the bill's field configuration into listConfigs. It then applies it to the header
         * and adds the first product row, so that row and every later row are built with the
         * flags.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                JSONObject data = new JSONObject();
				data.put("reportCode", "FromAndroid");
				data.put("menuUrl", "web/retail/priceApply/retailSale.jsp?type=RETAIL_PRICE_APPLY");

				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);

				JSONObject bizparams = new JSONObject();
				bizparams.put("data", data);

				JSONObject jObject = new JSONObject();
				jObject.put("requrl", "billFieldConfig/queryGrid");
				jObject.put("bizparams", bizparams);
				jObject.put("sysparams", sysparams);


				//HTTP周期
				String strResult = OkHttpUtils.post(1, jObject.toString());
				JSONObject jObject_result = new JSONObject(strResult);
				int resultcode = jObject_result.getInt("resultcode");
				if (resultcode == 200) {
					JSONObject jObject_return = jObject_result.getJSONObject("returndata");
					JSONArray jArray = jObject_return.getJSONArray("data");
					// A fresh map replaces any previous one, so a reload does not mix old and new
					// keys.
					listConfigs = new HashMap<>();
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject_record = jArray.getJSONObject(i);

						BillFieldConfig config = GsonUtils.gsonToBean(jObject_record.toString(), BillFieldConfig.class);
						// Fields fixed by the system are forced visible, required and editable
						// when their tag came back as 0. Each of the three flags is handled
						// separately.
						if (config.getDisplayIsSystem() == 1) {
							if (config.getDisplayTag() == 0) {
								// 系统默认设置为非隐藏
								config.setDisplayTag(1);
							}
						}
						if (config.getRequiredIsSystem() == 1) {
							if (config.getRequiredTag() == 0) {
								config.setRequiredTag(1);
							}
						}
						if (config.getEditIsSystem() == 1) {
							if (config.getEditTag() == 0) {
								// 系统默认设置为可编辑
								config.setEditTag(1);
							}
						}

						// The key is fieldType, fieldSecondType and fieldName joined as text. For
						// example, type 1, second type 2 and name "mobilePhone" give
						// "12mobilePhone", the key isRequired and the setters look up.
						String fieldType = "" + config.getFieldType();
						String fieldSecondType = "" + config.getFieldSecondType();
						String configName = fieldType + fieldSecondType + config.getFieldName();
						listConfigs.put(configName, config);
					}
					result = true;
				} else {
					// 错误
					mResultMsg = jObject_result.getString("resultmsg");
				}
			} catch (Exception e) {
				// 错误
				e.printStackTrace();
			}
			return result;
		}

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            loadingDialog = null;

            if (result) {
				// An empty configuration shows a toast asking for setup on the ERP side and adds
				// no product row; a failed request adds none either.
				if (listConfigs != null && !listConfigs.isEmpty()) {
                    for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                        String fieldName = entry.getKey();
						BillFieldConfig config = entry.getValue();
						int displayTag = config.getDisplayTag();
						int editTag = config.getEditTag();


                        setVisibleAndEditStatus(fieldName, displayTag, editTag);
                    }

					// Runs after every header key has been applied, because it tests whether all
					// member containers ended up hidden.
					setMemberInfoVisibility();
					addProductViewItem();
				} else {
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

    /**
     * 提交单据审批
     *
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Sends the saved bill (billId) for approval and finishes the activity whatever the
         * outcome. freeApproveTag and freeApproveUserId are null for an automatic flow and set for
         * free approval.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String freeApproveTag;
        private String freeApproveUserId;

        public BillApproveTask(String freeApproveTag, String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(String... items) {
            boolean result = false;
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("billId", billId);
                data.put("billType", "RETAIL_PRICE_APPLY");
                // approveTag is always 0 here; only the free-approval fields change between the
                // two callers.
                data.put("approveTag", 0);
                // org.json drops a key when put with a null value, so the automatic flow sends
                // neither free-approval field.
                data.put("freeApproveTag", freeApproveTag);
                data.put("freeApproveUserId", freeApproveUserId);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jObject = new JSONObject();
                //billApprove url
                jObject.put("requrl", "retailPriceApply/billApprove");
                jObject.put("bizparams", bizparams);
                jObject.put("sysparams", sysparams);


                //HTTP周期
                String strResult = OkHttpUtils.post(1, jObject.toString());
                JSONObject jObject_result = new JSONObject(strResult);
                int resultcode = jObject_result.getInt("resultcode");
                if (resultcode == 200) {
                    result = true;
                } else {
                    // 错误
                    mResultMsg = jObject_result.getString("resultmsg");
                }
            } catch (Exception e) {
                // 错误
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();

            if (result) {
                BaseTools.showToastCenter(getApplicationContext(), "特权单提交审批成功！", Toast.LENGTH_SHORT);
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }

            // The screen closes after both success and failure, since the bill is already saved
            // either way.
            finish();
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * 功能：零售特权单
     */

    /**
     * 请求服务器，线程的异步执行
     * 功能：新增的 提交 方法
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Saves the bill through retailPriceApply/saveBill. Header fields are read from the views
         * in onPreExecute, and line data comes from the four lists hasEmptyData built. The reply's
         * billId, auditStatus and flowName decide the approval step.
         */
        private String mResultMsg;
        private String phone, cardNo, birthday, cardTypeName, cardTypeId, idcard, applyType;
        private String flowName; //单据审核方式
        private int auditStatus;//单据审核状态
        private LoadingDialog loadingDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            //这里的"LoadingDialog" 是 "正在加载"的弹出框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // View fields are read here on the UI thread; doInBackground only uses the copies and
            // the lists.
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                sex = 0;
            }
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            // Both boxes checked give "1,2", only the first gives "1" and only the second gives
            // "2". hasEmptyData has already rejected the case where neither is checked.
            if (cb_applyType1.isChecked() && cb_applyType2.isChecked()) {
                applyType = "1,2";
            }
            if (cb_applyType1.isChecked() && !cb_applyType2.isChecked()) {
                applyType = "1";
            }
            if (!cb_applyType1.isChecked() && cb_applyType2.isChecked()) {
                applyType = "2";
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A cancelled task returns false before building anything, and onPostExecute is then
            // not called.
            if (isCancelled()) {
                return false;
            }
            try {
                JSONObject dataJson = new JSONObject();

                dataJson.put("reportCode", "FromAndroid");//写死

                JSONObject headJson = new JSONObject();
                headJson.put("billType", "RETAIL_PACK");//单据类型，写死
                headJson.put("businessDate", businessDate);//业务日期
                headJson.put("createrId", MainActivity.userId);//建单人ID，用户ID
                headJson.put("companyId", companyId);//公司ID
                // org.json drops keys with null values, so memberId without a picked member and
                // presetBillId without attachments are left out of the head.
                headJson.put("name", memberName);//客户名称
                headJson.put("mobilePhone", mobilePhone);//手机号码
                headJson.put("memberId", memberId);//会员ID
                headJson.put("remark", headRemark);//备注
                // # 特权用到的字段
                headJson.put("cardNo", cardNo);//证件号码
                // An unchosen sex (-1) is left out instead of being sent as a value.
                if (sex != -1) {
                    headJson.put("sex", sex);//性别，1为男，0为女
                }
                headJson.put("birthday", birthday);//出生日期
                headJson.put("cardTypeId", cardTypeId);//证件类型ID
                headJson.put("cardTypeName", cardTypeName);//证件类型名称
                headJson.put("idcard", idcard);//身份证
                headJson.put("phone", phone);//联系电话
                headJson.put("applyType", applyType);//特权类型
                headJson.put("retailWayName", retailWayName);//渠道名称
                headJson.put("retailWayId", retailWayId);//渠道ID
                headJson.put("presetBillId", presetBillId);//预售预约单号
                dataJson.put("head", headJson);

                JSONObject details = new JSONObject();
                JSONArray addDetails = new JSONArray();
                JSONObject detailJson;
                // One detail object per validated product row, in display order.
                for (int i = 0; i < productLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = productLists.get(i);
                    detailJson.put("imei", retailDetail.getImei());//串号编码（imei）
                    detailJson.put("unitPrice", retailDetail.getUnitPrice());//单价
                    detailJson.put("costUnit", retailDetail.getCostUnit());//成本价格
                    detailJson.put("salePrice", retailDetail.getSalePrice());
                    detailJson.put("lowPrice", retailDetail.getLowPrice());
                    detailJson.put("amountsOff", retailDetail.getAmountsOff());//优惠金额
                    detailJson.put("qty", retailDetail.getQty());//数量
                    detailJson.put("amounts", retailDetail.getAmounts());//金额
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("warehouseId", retailDetail.getWarehouseId());//仓库ID
                    detailJson.put("warehouseName", retailDetail.getWarehouseName());//仓库名称
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    detailJson.put("productMark", retailDetail.getProductMark());//标识
                    addDetails.put(detailJson);
                }
                // Each detail section is added only when it has rows, so an empty list sends no
                // section at all.
                if (productLists.size() != 0) {
                    details.put("addDetails", addDetails);
                    dataJson.put("retailPriceApplyDetails", details);
                }

                JSONObject comboProducts = new JSONObject();
                JSONArray addComboProducts = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = comboLists.get(i);
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    // Combos are always one unit, with the sale amount as both unit price and
                    // amount.
                    detailJson.put("qty", 1);//数量
                    detailJson.put("unitPrice", retailDetail.getAmounts());//单价
                    detailJson.put("amounts", retailDetail.getAmounts());//金额
                    detailJson.put("settleAmounts", retailDetail.getSettleAmounts());
                    detailJson.put("point", retailDetail.getPoint());//积分
                    detailJson.put("keyPhone", retailDetail.getKeyPhone());
                    detailJson.put("mbpackCustTypeName", retailDetail.getMbpackCustTypeName());//客户类型
                    detailJson.put("mbpackCustTypeId", retailDetail.getMbpackCustTypeId());//客户类型ID
                    detailJson.put("openningDate", retailDetail.getOpenningDate());//开户时间
                    detailJson.put("endingDate", retailDetail.getEndingDate());
                    detailJson.put("ccTypeId", retailDetail.getCcTypeId());//产品类型ID
                    detailJson.put("ccTypeName", retailDetail.getCcTypeName());//产品类型名称
                    detailJson.put("supplierCustId", retailDetail.getSupplierCustId());//合作伙伴ID
                    detailJson.put("supplierCustName", retailDetail.getSupplierCustName());//合作伙伴名称
                    detailJson.put("relevanceImei", retailDetail.getRelevanceImei());//关联串号
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    detailJson.put("policyProductId", retailDetail.getPolicyProductId());//政策货品ID
                    // The scheme id is sent under the key schemaId.
                    detailJson.put("schemaId", retailDetail.getSchemeId());//套餐方案ID
                    addComboProducts.put(detailJson);
                }
                if (comboLists.size() != 0) {
                    comboProducts.put("addDetails", addComboProducts);
                    dataJson.put("mbpackDetails", comboProducts);
                }

                JSONObject stageSaleDetails = new JSONObject();
                JSONArray addStageSaleDetails = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = installmentLists.get(i);
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("settleAmounts", retailDetail.getSettleAmounts());//金额
                    // Installments are also single units; their amount goes only in settleAmounts.
                    detailJson.put("qty", 1);//数量
                    detailJson.put("keyPhone", retailDetail.getKeyPhone());
                    detailJson.put("commRate", retailDetail.getCommRate());//手续费率
                    detailJson.put("relevanceImei", retailDetail.getRelevanceImei());//关联串号
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    addStageSaleDetails.put(detailJson);
                }
                if (installmentLists.size() != 0) {
                    stageSaleDetails.put("addDetails", addStageSaleDetails);
                    dataJson.put("stageDetails", stageSaleDetails);
                }

                JSONObject otherSaleDetails = new JSONObject();
                JSONArray addOtherSaleDetails = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = assuranceLists.get(i);
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("qty", 1);//数量
                    detailJson.put("unitPrice", retailDetail.getUnitPrice());//单价
                    detailJson.put("amounts", retailDetail.getAmounts());//金额
                    detailJson.put("settleAmounts", retailDetail.getSettleAmounts());//金额
                    detailJson.put("keyPhone", retailDetail.getKeyPhone());
                    // Each assurance line carries the creating user's id as well as the head.
                    detailJson.put("createrId", MainActivity.userId);//建单人ID
                    detailJson.put("relevanceImei", retailDetail.getRelevanceImei());//关联串号
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    detailJson.put("policyProductId", retailDetail.getPolicyProductId());//政策货品ID
                    addOtherSaleDetails.put(detailJson);
                }
                if (assuranceLists.size() != 0) {
                    otherSaleDetails.put("addDetails", addOtherSaleDetails);
                    dataJson.put("assuranceDetails", otherSaleDetails);
                }

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);//公司代码
                sysparams.put("platform", "003");//平台
                sysparams.put("token", MainActivity.token);//用户登录标识
                sysparams.put("userid", MainActivity.userId);//userID

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", dataJson);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailPriceApply/saveBill");//请求服务名
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jsonResult = new JSONObject(result);

                int resultcode = jsonResult.getInt("resultcode");
                // billId is kept in the activity field because BillApproveTask reads it.
                // auditStatus and flowName stay in the task for onPostExecute.
                if (resultcode == 200) {
                    JSONObject jsonReturnData = jsonResult.getJSONObject("returndata");
                    JSONObject jsonData = jsonReturnData.getJSONObject("data");
                    BillReturnData data = GsonUtils.gsonToBean(jsonData.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = data.getHead();
                    billId = headBean.getBillId();
                    auditStatus = headBean.getAuditStatus();
                    flowName = headBean.getFlowName();
                    return true;
                }
                // A non-200 reply keeps the server's message for the toast; exceptions fall
                // through with none.
                mResultMsg = jsonResult.getString("resultmsg");
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // The bill is saved; committing again would save a second one.
                findViewById(R.id.ordering_btn_commit).setEnabled(false);
                // Status -1, 3 or 4 leads to an approval step; any other status shows the
                // non-dismissable success dialog, whose button finishes the screen.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "特权单提交成功！", Toast.LENGTH_SHORT);//提示
                    // A flow named 自由审批 (free approval) lets the user choose an auditor first. Any
                    // other flow is sent for approval at once with no free-approval fields.
                    if (!"自由审批".equals(flowName)) {
                        //提交成功，提交审核
                        new BillApproveTask(null, null).execute();
                    } else {
                        showFreeAuditDialog();
                    }
                } else {
                    showSucceededDialog(0);//成功后弹出框提示
                }
            } else {
                // On failure the commit button stays enabled, so the user can correct the data and
                // confirm again.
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
