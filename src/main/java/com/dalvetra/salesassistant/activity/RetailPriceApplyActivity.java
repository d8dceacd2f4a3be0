package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleWay;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen for a privilege ("特权申请") application. It collects customer details, product, combo,
 * installment and assurance details, and optional attachments, then submits after a confirmation
 * dialog.
 */
public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    private EditText et_memberName, et_memberMobile, et_phone, et_idcard;
    private CheckBox cb_company, cb_product;
    private RadioGroup rdg_sex;
    private RadioButton rbtn_man, rbtn_woman;
    private TextView tv_company, tv_birthday, tv_total_points, tv_current_points,
            tv_totalMoney, tv_card_type, tv_card_typeId, tv_retailWay;
    private EditText et_card_no, et_headRemark;
    private CheckBox cb_applyType1, cb_applyType2;
    private DatePickerDialog datePickerDialog;
    private Calendar calendar;
    private LinearLayout llyt_vipMobile, llyt_vipName, llyt_phone, llyt_cardType,
            llyt_idcard, llyt_sex, llyt_birthday, llyt_cardNo, llyt_totalPoints,
            llyt_currentPoints, llyt_headRemark, llyt_retailWay, llyt_products,
            llyt_combos, llyt_installments, llyt_assurances;
    private RelativeLayout rlyt_vipInfo;
    private String companyId, memberId, memberName, businessDate, mobilePhone;
    private String billId, presetBillId;
    /**
     * -1 means no sex has been chosen yet.
     */
    private int sex = -1;
    // 表头备注
    private String headRemark;

    // 明细
    private List<RetailDetail> productLists, comboLists, installmentLists,
            assuranceLists;

    // 活动Id
    private String retailWayId, retailWayName;
    private static final int CODE_SALESCLERK_PRODUCT = 41;// 商品
    private static final int CODE_SALESCLERK_COMBOS = 42;// 套餐
    private static final int CODE_SALESCLERK_INSTALLMENT = 43;// 分期
    private static final int CODE_SALESCLERK_ASSURANCE = 44;// 保险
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_price_apply);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("特权申请");

        tv_company = (TextView) findViewById(R.id.ordering_tv_company);
        TextView tv_name = (TextView) findViewById(R.id.ordering_tv_name);
        TextView tv_vip = (TextView) findViewById(R.id.ordering_tv_vip);
        TextView tv_vipRegister = (TextView) findViewById(R.id.ordering_tv_vip_register);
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
        rlyt_vipInfo = (RelativeLayout) findViewById(R.id.ordering_rlyt_vip_info_title);

        CheckBox cb_combos = (CheckBox) findViewById(R.id.ordering_cb_combos);
        CheckBox cb_installment = (CheckBox) findViewById(R.id.ordering_cb_installment);
        CheckBox cb_assurance = (CheckBox) findViewById(R.id.ordering_cb_assurance);
        cb_product = (CheckBox) findViewById(R.id.ordering_cb_product);
        tv_totalMoney = (TextView) findViewById(R.id.ordering_tv_total_money);
        Button btn_commit = (Button) findViewById(R.id.ordering_btn_commit);
        et_headRemark = (EditText) findViewById(R.id.ordering_et_remark);

        llyt_products = (LinearLayout) findViewById(R.id.ordering_llyt_products);
        llyt_combos = (LinearLayout) findViewById(R.id.ordering_llyt_combos);
        llyt_installments = (LinearLayout) findViewById(R.id.ordering_llyt_installments);
        llyt_assurances = (LinearLayout) findViewById(R.id.ordering_llyt_assurances);


        CheckBox cb_attach = (CheckBox) findViewById(R.id.ordering_cb_attach);
        // The attachment entry is shown and given a listener only when the attach flag is not -1.
        // Otherwise it keeps its layout visibility and never reacts to clicks.
        if (MainActivity.attach_retail_price_apply != -1) {
            cb_attach.setVisibility(View.VISIBLE);
            cb_attach.setOnClickListener(this);
        }

        // 所属公司
        companyId = MainActivity.companyId;

        cb_company.setText(MainActivity.companyName);
        tv_company.setText(MainActivity.companyName);

        tv_name.setText(MainActivity.realName);
        // 获取当前日期
        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        //水果零售隐藏会员登记新增
        if (MainActivity.green_fruit_retail == 1) {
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

        setListener();
        // When bill field configuration is enabled, the config task runs instead and no product
        // row is added here. Otherwise the first product row is created straight away.
        if (MainActivity.bill_field_config == 1) {
            new BillFieldConfigInfoTask().execute();
        } else {
            // 初始化第一条商品
            addProductViewItem();
        }
        // 获取默认值
        new GetDefaultSaleWayTask().execute();
    }

    private void setListener() {
        // ********************************配置dialog*************************************
        // 日期dialog
        calendar = Calendar.getInstance();

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month,
                                  int day) {

                // The month from DatePicker is 0-based, so 1 is added before padding. For example,
                // month 2 and day 5 become "year-03-05".
                tv_birthday.setText(year + "-"
                        + (((month + 1) > 9) ? (month + 1) : ("0" + (month + 1)))
                        + "-" + ((day) > 9 ? day : ("0" + day)));
                // The picked date is kept in calendar so the dialog reopens on the last chosen
                // date rather than on today.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
            }
        };
        // The dialog is created once with today's date. Each later show first calls updateDate
        // from calendar.
        datePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again every time the screen returns to the foreground, and EventBus throws
        // if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onStart. The activity stays subscribed while stopped
        // and leaves only when destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.common_ibtn_back) {
            finish();

        } else if (id == R.id.ordering_tv_clear) {
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息",
                    "确定要清空客户信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");

        } else if (id == R.id.ordering_tv_vip) {
            Intent it = new Intent(this,
                    HelpVipActivity.class);
            it.putExtra("menuName", "零售开单-");
            // Request codes 50 (vip lookup), 70 (vip register), 20, 30, 40 (combos, installment,
            // assurance) and 99 (attachments) are literals here. The result handler must use the
            // same values, and they must not collide with the CODE_ constants 41 to 46.
            startActivityForResult(it, 50);
        } else if (id == R.id.ordering_tv_vip_register) {
            // When isSystem is 1, registration opens without a permission check. Otherwise the
            // menu JSON saved under "menu" must contain an entry named "会员". A missing or empty
            // value is treated as no permission.
            if (1 == MainActivity.isSystem) {
                Intent it = new Intent(this,
                        VipRegisterActivity.class);
                it.putExtra("fromOrdering", true);
                startActivityForResult(it, 70);
            } else {
                // An empty string is the default when nothing is stored, and it falls through to
                // the no-permission toast.
                String menuString = (String) SPUtils.get(this, "menu", "");
                if (!TextUtils.isEmpty(menuString)) {
                    boolean isAuthorized = false;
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
            // The dialog is re-synced to the stored date before it opens, because the user may
            // have scrolled it without confirming.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

        } else if (id == R.id.ordering_tv_card_type) {
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
            fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ordering_tv_retail_way) {
            FragmentHelpSaleWay fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
            fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ordering_cb_combos) {
            Intent it = new Intent(this,
                    CombosActivity.class);
            // The "特权申请-" prefix passed as menuName lets the child screens label themselves under
            // this screen. The vip lookup uses the retail ordering prefix instead.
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
            addProductViewItem();
            // 隐藏
            ((View) cb_product.getParent().getParent())
                    .setVisibility(View.GONE);

        } else if (id == R.id.item_ordering_product_tv_add) {//添加空白商品
            addProductViewItem();

        } else if (id == R.id.item_ordering_product_tv_clear) {//清除商品
            ClearDialog clearDialog = ClearDialog.newInstance(2,
                    "清空商品信息", "确认要清空全部商品信息吗？");
            clearDialog
                    .show(getSupportFragmentManager(), "ExecuteDialog");

        } else if (id == R.id.ordering_btn_commit) {//提交数据
            // The confirmation dialog appears only when hasEmptyData() reports nothing missing.
            // Any prompt about missing fields has to come from hasEmptyData() itself.
            if (!hasEmptyData()) {
                // Dialog ids 1 (clear customer), 2 (clear products) and 3 (submit) tell the
                // ClearDialog.OnExecuteListener callback which action was confirmed, so these
                // numbers must stay distinct and match that handler.
                ClearDialog clearDialog = ClearDialog.newInstance(3,
                        getString(R.string.dialog_prompt), "确认下单吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认下单 ");
                clearDialog.show(getSupportFragmentManager(),
                        "ExecuteDialog");
            }

        } else if (v.getId() == cb_company.getId()) {//公司Dialog
            // The company help fragment is created once and reused. The card type and sale way
            // helpers are created fresh on every click.
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ordering_cb_attach) {//附件
            Intent it = new Intent(this, AttachmentUploadActivity.class);
            // uris holds the attachments returned earlier and goes back to the upload screen so it
            // can show them. Before any upload it may still be null.
            it.putParcelableArrayListExtra("uris", uris);
            startActivityForResult(it, 99);
        }
    }

}
