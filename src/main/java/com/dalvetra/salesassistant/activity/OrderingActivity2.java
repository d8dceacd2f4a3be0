/*
 * Drives a retail order-entry screen where the user fills in member details and adds rows for
 * physical products, combos, installments and assurance services. Each row is an inflated view
 * inside one of four LinearLayouts, and those views hold all row data. Pickers write their choices
 * back into the row found by its index: other activities answer through request codes, and dialog
 * fragments answer through EventBus events carrying a code and a row index. On commit,
 * hasEmptyData validates every row and copies it into four RetailDetail lists, which the
 * background tasks turn into the JSON request. Saving runs CommitTask, which the new ERP precedes
 * with CheckBeforeSaveTask and may follow with BillApproveTask; a success dialog then offers a
 * receipt, a fresh form or the order list.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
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
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpRelevanceImei;
import com.dalvetra.salesassistant.fragment.FragmentHelpSupplierCustomer;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ClearDialog.OnExecuteListener so that every confirm dialog, created with an integer
 * menu code, reports its positive choice to onExecute with that code. Header views, section check
 * boxes, the commit button and the add and clear links of product rows all register this activity
 * as their click listener, so they all pass through the single onClick override.
 */
public class OrderingActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {
    private static final String TAG = "info-ordering-->>>";
    /**
     * Codes 41 to 46 tag the help dialogs opened from rows and come back inside MessageEvent or
     * RelevanceImeiEvent. They let the event handlers tell which section (product, combo,
     * installment, assurance) or which combo field (business type, settlement unit) a picked value
     * belongs to. The relevance-IMEI picker reuses the salesclerk code of the section it was
     * opened from.
     */
    private static final int CODE_SALESCLERK_PRODUCT = 41;
    private static final int CODE_SALESCLERK_COMBOS = 42;
    private static final int CODE_SALESCLERK_INSTALLMENT = 43;
    private static final int CODE_SALESCLERK_ASSURANCE = 44;
    private static final int CODE_COMBOS_YWTYPE = 45;
    private static final int CODE_COMBOS_SUPPIERCUST = 46;
    private LinearLayout llyt_products;
    private LinearLayout llyt_combos;
    private LinearLayout llyt_installments;
    private LinearLayout llyt_assurances;
    private CheckBox cb_product;
    private EditText et_memberName;
    private EditText et_memberPhone;
    private RadioGroup rdg_sex;
    private RadioButton rbtn_man;
    private RadioButton rbtn_woman;
    private TextView tv_birthday;
    private TextView tv_card_type;
    private TextView tv_card_typeId;
    private EditText et_card_no;
    private EditText et_use_points;
    private TextView tv_totalMoney;
    private EditText et_headRemark;
    private EditText et_phone;
    private EditText et_idcard;
    private TextView tv_current_points;
    private TextView tv_total_points;
    private String memberName;
    private String mobilePhone;
    /**
     * Member id sent in the order head. It is set from the launching intent, the member picker
     * (request 50) or registration (request 70), and nulled by clearMemberInfo. hasEmptyData
     * re-reads memberName and mobilePhone from their text fields before each submit but does not
     * touch memberId, so hand edits to the name keep the previously picked id.
     */
    private String memberId;
    /**
     * Fixed once in onCreate as today's date in yyyy-MM-dd form and sent as the bill's business
     * date on every check and save. A screen left open past midnight therefore keeps the earlier
     * day.
     */
    private String businessDate;
    /**
     * Copied from the remark field in hasEmptyData and sent in the head. The background tasks read
     * this field, never the view, so the copy must be refreshed before each task starts.
     */
    private String headRemark;
    /**
     * Written by CommitTask from the server's reply head, on the new ERP only, and read later by
     * the receipt button and by AllMenuTask. When it is empty, both paths show an error toast
     * instead of opening the receipt screen.
     */
    private String billId;
    private DatePickerDialog datePickerDialog;
    /**
     * One Calendar shared by the birthday picker and every combo date picker. Each onDateSet
     * writes its chosen day here, and the next picker opened on an empty field starts from
     * whatever was last stored.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Created lazily on the first click of any combo's customer-type field and reused afterwards.
     * setIndex is updated before each show so that the chosen type, returned as a
     * CUSTTYPE_HELP_CODE event, lands in the row that was clicked.
     */
    private FragmentHelpCustType fragmentHelpCustType;
    //产品列表
    private List<RetailDetail> productLists;
    //套餐列表
    private List<RetailDetail> comboLists;
    /**
     * This list and its three siblings are rebuilt from the row views each time hasEmptyData runs,
     * and CheckBeforeSaveTask and CommitTask read them on a worker thread. They are null until the
     * first commit attempt, so the tasks must only start after hasEmptyData has returned false.
     */
    private List<RetailDetail> installmentLists;
    private List<RetailDetail> assuranceLists;
    /**
     * Optional product passed in by the launching intent. It pre-fills only the first product row,
     * and only when both the id and the name are present.
     */
    private String productId;
    private String fullName;
    /**
     * Loading dialog for scan-triggered IMEI queries. onResumeFragments shows it, and
     * QueryImeiTask dismisses it when isScan is set; in that case the task skips its own dialog.
     */
    private LoadingDialog loadingDialog2;

    /**
     * Set in onActivityResult after a scan so that onResumeFragments shows the loading dialog.
     * Showing a DialogFragment directly in onActivityResult would commit a fragment transaction
     * before the fragments are resumed.
     */
    private boolean mShowDialog;
    /**
     * Tells QueryImeiTask that loadingDialog2 owns the progress UI. onPostExecute clears it, so a
     * later typed IMEI query shows its own dialog again.
     */
    private boolean isScan;
    private Dialog successDialog;
    /**
     * True when the user may open the receipt screen. CommitTask sets it when
     * MainActivity.isSystem is 1, and AllMenuTask sets it when the menu list contains an entry
     * named 收款. Nothing resets it while this activity lives.
     */
    private boolean hasPermission;
    /**
     * Becomes true once AllMenuTask has succeeded. A later tap on the receipt button then only
     * reports the missing right, without asking the server again.
     */
    private boolean isVerified;
    /**
     * -1 means no gender was chosen and keeps the "sex" key out of the request head. The tasks set
     * 1 or 0 from the radio group in onPreExecute, and clearMemberInfo restores -1.
     */
    private int sex = -1;

    /**
     * Binds the header and member views. On the old ERP it hides the virtual-product block and
     * fixes the card type to the ID-card label. It then applies the launching intent: member
     * fields, an optional preset product and an optional IMEI. The first product row must exist
     * before the IMEI query starts, because QueryImeiTask writes its result into row 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordering2);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("零售开单");

        // These header views get their listeners or text here and are not kept as fields.
        TextView tv_company = (TextView) findViewById(R.id.ordering_tv_company);
        TextView tv_name = (TextView) findViewById(R.id.ordering_tv_name);
        TextView tv_vip = (TextView) findViewById(R.id.ordering_tv_vip);
        TextView tv_vipRegister = (TextView) findViewById(R.id.ordering_tv_vip_register);
        TextView tv_clear = (TextView) findViewById(R.id.ordering_tv_clear);
        et_memberName = (EditText) findViewById(R.id.ordering_et_vip_name);
        et_memberPhone = (EditText) findViewById(R.id.ordering_et_vip_mobile);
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
        et_use_points = (EditText) findViewById(R.id.ordering_et_use_points);

        CheckBox cb_combos = (CheckBox) findViewById(R.id.ordering_cb_combos);
        CheckBox cb_installment = (CheckBox) findViewById(R.id.ordering_cb_installment);
        CheckBox cb_assurance = (CheckBox) findViewById(R.id.ordering_cb_assurance);
        cb_product = (CheckBox) findViewById(R.id.ordering_cb_product);

        tv_totalMoney = (TextView) findViewById(R.id.ordering_tv_total_money);
        Button btn_commit = (Button) findViewById(R.id.ordering_btn_commit);
        et_headRemark = (EditText) findViewById(R.id.ordering_et_remark);

        LinearLayout llyt_virtual_product = (LinearLayout) findViewById(R.id.ordering_llyt_virtual_product);
        llyt_products = (LinearLayout) findViewById(R.id.ordering_llyt_products);
        llyt_combos = (LinearLayout) findViewById(R.id.ordering_llyt_combos);
        llyt_installments = (LinearLayout) findViewById(R.id.ordering_llyt_installments);
        llyt_assurances = (LinearLayout) findViewById(R.id.ordering_llyt_assurances);
        // The old ERP has no virtual products, so the whole block is hidden rather than left
        // empty.
        if (BaseTools.isOldErp()) {
            llyt_virtual_product.setVisibility(View.GONE);
        }

        // Company and user names come from static fields on MainActivity and are only displayed
        // here.
        tv_company.setText(MainActivity.companyName);
        tv_name.setText(MainActivity.realName);

        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        tv_vip.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        cb_combos.setOnClickListener(this);
        cb_installment.setOnClickListener(this);
        cb_assurance.setOnClickListener(this);
        cb_product.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        tv_vipRegister.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
        // On the old ERP the card type is fixed text with no click handler, so it cannot be
        // changed. The new ERP opens FragmentHelpCardType instead, whose choice arrives as a
        // CARDTYPE_HELP_CODE event in onMessageEvent.
        if (BaseTools.isOldErp()) {
            tv_card_type.setText("身份证");
        } else {
            tv_card_type.setOnClickListener(this);
        }
        setListener();

        // Extras from the caller are optional; a missing one leaves its field empty and its member
        // variable null.
        Intent it = getIntent();
        memberName = it.getStringExtra("memberName");
        mobilePhone = it.getStringExtra("mobilePhone");
        memberId = it.getStringExtra("memberId");
        et_memberName.setText(memberName);
        et_memberPhone.setText(mobilePhone);
        productId = it.getStringExtra("productId");
        fullName = it.getStringExtra("productFullName");
        // The argument is never read, so passing null is fine. With no rows yet, this call makes
        // the first row, which gets the clear-all link and the preset product.
        addProductViewItem(null);

        String imei = it.getStringExtra("imei");
        // An IMEI handed over by the caller is looked up at once and fills row 0. isScan is false
        // here, so the task shows its own loading dialog.
        if(!TextUtils.isEmpty(imei)){
            new QueryImeiTask(0, imei).execute();
        }
    }

    /**
     * Builds the single birthday picker once, starting on today's date. The listener formats the
     * pick as yyyy-MM-dd with zero padding, because DatePicker months count from 0: month index 2
     * and day 5 become "-03-05" after the year. It also stores the pick in the shared calendar,
     * which the birthday click reads so the picker reopens on that day.
     */
    private void setListener() {
        calendar = Calendar.getInstance();
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_birthday.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
            }
        };
        // Created once and reused; onClick moves its shown date with updateDate before every show.
        datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Registering in onStart and unregistering in onStop limits EventBus delivery to
     * onMessageEvent and onRelevanceImeiEvent to the time this screen is started. The help dialogs
     * post while it is visible; events posted while it is stopped are not delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Central click handler for the header views, the section check boxes, the commit button and
     * the add and clear links of product rows. Other row widgets use their own anonymous listeners
     * that capture the row view. Those listeners work out the row's current index when clicked, so
     * they never act on a stale position.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.ordering_tv_clear) {
            // Menu code 1 routes the confirmation to onExecute, which calls clearMemberInfo(0) and
            // so keeps the header remark.
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息", "确定要清空客户信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_tv_vip) {
            Intent it = new Intent(this, HelpVipActivity.class);
            it.putExtra("menuName", "零售开单-");
            // Request 50: HelpVipActivity answers with VIP_INFO_HELP_CODE and a serialized Member
            // when a member was picked.
            startActivityForResult(it, 50);
        } else if (id == R.id.ordering_tv_vip_register) {
            // A system user (isSystem 1) may always register members. Anyone else needs a menu
            // entry named 会员 in the menu list cached in SPUtils under "menu". With no cached list,
            // or no such entry, the access-denied toast is shown and nothing opens.
            if (1 == MainActivity.isSystem) {
                Intent it;
                if (BaseTools.isOldErp()) {
                    it = new Intent(this, VipRegisterActivity2.class);
                } else {
                    it = new Intent(this, VipRegisterActivity.class);
                }
                it.putExtra("fromOrdering", true);
                // Request 70: registration answers with result code 1 and the new member's name,
                // phone and id.
                startActivityForResult(it, 70);
            } else {
                String menuString = (String) SPUtils.get(this, "menu", "");
                if (!TextUtils.isEmpty(menuString)) {

                    boolean isAuthorized = false;
                    // The cached menu is a JSON list parsed into Menu objects; the loop stops at
                    // the first matching name.
                    List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);
                    for (Menu menu : menuList) {
                        if ("会员".equals(menu.getMenuName())) {
                            isAuthorized = true;
                            break;
                        }
                    }
                    if (!isAuthorized) {
                        Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent it;
                    if (BaseTools.isOldErp()) {
                        it = new Intent(this, VipRegisterActivity2.class);
                    } else {
                        it = new Intent(this, VipRegisterActivity.class);
                    }
                    it.putExtra("fromOrdering", true);
                    startActivityForResult(it, 70);
                } else {
                    Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.ordering_tv_birthday) {
            // The picker is synced from the shared calendar before it shows. It therefore opens on
            // the last date picked in any picker on this screen, not necessarily the stored
            // birthday.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else if (id == R.id.ordering_tv_card_type) {
            // The chosen card type comes back as a CARDTYPE_HELP_CODE MessageEvent, carrying its id
            // in strings[0] and its name in strings[2].
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
            fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ordering_cb_combos) {
            Intent it = new Intent(this, CombosActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 20);
        } else if (id == R.id.ordering_cb_installment) {
            Intent it = new Intent(this, InstallmentActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 30);
        } else if (id == R.id.ordering_cb_assurance) {
            Intent it = new Intent(this, AssuranceActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 40);
        } else if (id == R.id.ordering_cb_product) {
            addProductViewItem(v);
            View parentView = (View) cb_product.getParent().getParent();
            parentView.setVisibility(View.GONE);
        } else if (id == R.id.item_ordering_product_tv_add) {
            addProductViewItem(v);
        } else if (id == R.id.item_ordering_product_tv_clear) {
            // Menu code 2 clears the products: every row after the first is removed and the first
            // row is reset.
            ClearDialog clearDialog = ClearDialog.newInstance(2, "清空商品信息", "确认要清空全部商品信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_btn_commit) {
            // hasEmptyData both validates the form and fills the detail lists and member fields
            // that the tasks will send, so it must run right before the save chain. Menu code 3
            // then starts that chain from onExecute.
            if (!hasEmptyData()) {
                ClearDialog clearDialog = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认下单吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认订单");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
            }
        }
    }

    /**
     * Returns true and shows a toast at the first problem found, or false when the order may be
     * saved. On the way it copies the member name and phone (spaces removed) and the header remark
     * into fields, and every row of the four sections into fresh RetailDetail lists.
     * CheckBeforeSaveTask and CommitTask send those lists unchanged. A failing row stops the scan,
     * so the lists are only complete when the result is false. Row numbers in the messages are
     * 1-based.
     */
    private boolean hasEmptyData() {
        // Every space is removed, not just the outer ones, so "A B" is sent as "AB".
        mobilePhone = et_memberPhone.getText().toString().replace(" ", "");
        memberName = et_memberName.getText().toString().replace(" ", "");
        String usePointsStr = et_use_points.getText().toString();
        // Points to use are only checked when something was entered. A member must be picked
        // first, and current points minus the points to use must not be negative; the difference
        // is computed by ArithUtils.sub and parsed as an int. With 500 available and 600 requested
        // the difference is -100, so the field is cleared and saving stops.
        if (!TextUtils.isEmpty(usePointsStr)) {
            if (TextUtils.isEmpty(memberName)) {
                BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
                return true;
            } else {
                String currentPoints = tv_current_points.getText().toString();
                int difference = Integer.parseInt(ArithUtils.sub(currentPoints, usePointsStr));
                if (difference < 0) {
                    BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + currentPoints + "】!", Toast.LENGTH_SHORT);
                    et_use_points.setText(null);
                    return true;
                }
            }
        }
        // The header remark is stored untrimmed, unlike the row remarks below.
        headRemark = et_headRemark.getText().toString();

        // The list is replaced, not appended to, so a second commit attempt never sends rows
        // twice.
        productLists = new ArrayList<>();
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            EditText et_imei = childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            EditText et_remark = childView.findViewById(R.id.item_ordering_product_et_remark);
            String product = tv_product.getText().toString();
            // Product name, unit price and quantity are required on every row; the first empty one
            // stops validation and names the row.
            if (TextUtils.isEmpty(product)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String unitPrice = et_price.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String qty = et_qty.getText().toString();
            if (TextUtils.isEmpty(qty)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String warehouseName = tv_warehouse.getText().toString();
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            // On the old ERP every row needs a clerk name, but only the first row also needs a
            // clerk id, and the save payload carries clerk fields only for row 0. On the new ERP
            // every row needs a warehouse and clerk 1 with both name and id.
            if (BaseTools.isOldErp()) {
                if (TextUtils.isEmpty(salesclerk1) || (TextUtils.isEmpty(salesclerkId1) && i == 0)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            } else {
                if (TextUtils.isEmpty(warehouseName)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
                if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
            String productId = tv_productId.getText().toString();
            String warehouseId = tv_warehouseId.getText().toString();
            String amounts = tv_amount.getText().toString();
            String imei = et_imei.getText().toString();
            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();
            String remark = et_remark.getText().toString().trim();

            // IMEI, second clerk and remark may be empty here; an empty IMEI is sent as an empty
            // string.
            RetailDetail retailDetail = new RetailDetail(imei, qty, unitPrice, amounts, warehouseId, warehouseName, productId, product);
            retailDetail.setSalesId(salesclerkId1);
            retailDetail.setSalesName(salesclerk1);
            retailDetail.setSalesId2(salesclerkId2);
            retailDetail.setSalesName2(salesclerk2);
            retailDetail.setRemark(remark);
            productLists.add(retailDetail);
        }
        //判断相同的串号
        for (int i = 0; i < productLists.size(); i++) {
            // Compares every pair of rows once: i moves forward and j walks back from the last row
            // down to i+1. Empty IMEIs never match. If rows 1 and 3 hold the same IMEI, the toast
            // names items 1 and 3, and saving stops at the first pair found.
            String imei = productLists.get(i).getImei();
            for (int j = productLists.size() - 1; j > i; j--) {
                if (!TextUtils.isEmpty(imei) && imei.equals(productLists.get(j).getImei())) {
                    BaseTools.showToastCenter(getApplicationContext(),
                            "串号：" + imei + ",在第" + (i + 1) + "项和第" + (j + 1) + "项商品信息中重复", Toast.LENGTH_LONG);
                    return true;
                }
            }
        }

        // Each combo row needs a business number, an amount, a settlement amount, points, a
        // settlement unit and clerk 1. Customer type, business type, dates, relevance IMEI and
        // clerk 2 may stay empty, although the final check below can still require the relevance
        // IMEI.
        int combosCount = llyt_combos.getChildCount();
        comboLists = new ArrayList<>();
        for (int i = 0; i < combosCount; i++) {
            View childView = llyt_combos.getChildAt(i);
            EditText et_mobile = childView.findViewById(R.id.item_ordering_combos_et_mobile);
            TextView tv_combosId = childView.findViewById(R.id.item_ordering_combos_tv_name_id);
            TextView tv_combos = childView.findViewById(R.id.item_ordering_combos_tv_name);
            EditText et_amount1 = childView.findViewById(R.id.item_ordering_combos_et_amount1);
            EditText et_amount2 = childView.findViewById(R.id.item_ordering_combos_et_amount2);
            TextView tv_typeId = childView.findViewById(R.id.item_ordering_combos_tv_type_id);
            //会员套餐下单类型
            TextView tv_type = childView.findViewById(R.id.item_ordering_combos_tv_type);
            TextView tv_date = childView.findViewById(R.id.item_ordering_combos_tv_date);
            EditText tv_remark = childView.findViewById(R.id.item_ordering_combos_tv_remark);
            TextView tv_jsdwId = childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
            TextView tv_jsdw = childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            TextView tv_ywTypeId = childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
            //业务类型
            TextView tv_ywType = childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
            TextView tv_relevanceImei = childView.findViewById(R.id.item_ordering_combos_tv_glimei);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
            EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
            TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
            String keyPhone = et_mobile.getText().toString();
            if (TextUtils.isEmpty(keyPhone)) {

                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String amount1 = et_amount1.getText().toString();
            if (TextUtils.isEmpty(amount1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String settleAmounts = et_amount2.getText().toString();
            if (TextUtils.isEmpty(settleAmounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String point = et_point.getText().toString();
            if (TextUtils.isEmpty(point)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // Points are free text checked by shape only. A leading '.', a lone '-', any "-." and
            // a trailing '.' are rejected, so ".5", "-", "-.5" and "5." fail while "-5" and "5.5"
            // pass.
            if (point.charAt(0) == '.') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            } else if (point.length() == 1 && point.charAt(0) == '-') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            } else if (point.length() >= 2) {
                if (point.contains("-.")) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                    return true;
                } else if (point.charAt(point.length() - 1) == '.') {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
            // Customer type and business type are optional, so they are read without any check.
            String mbpackCustTypeName = tv_type.getText().toString();
            TextView tv_end_date = childView.findViewById(R.id.item_ordering_combos_tv_end_date);
            //判断开通日期是否大于到期日期
            String openingDate = tv_date.getText().toString();
            String endDate = tv_end_date.getText().toString();
            // Dates are compared only when both are set. The row is rejected when
            // FormatUtils.compareDate returns true for the opening date against the ending date.
            if (!TextUtils.isEmpty(openingDate) && !TextUtils.isEmpty(endDate)) {
                boolean isOpenDateBig = FormatUtils.compareDate(openingDate, endDate);
                if (isOpenDateBig) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
            // A settlement unit needs both its name and its id; a name typed in without a pick
            // would still fail.
            String jsdw = tv_jsdw.getText().toString();
            String jsdwId = tv_jsdwId.getText().toString();
            if (TextUtils.isEmpty(jsdw) || TextUtils.isEmpty(jsdwId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String policyProductId = tv_policyProductId.getText().toString();
            String combosId = tv_combosId.getText().toString();
            String combos = tv_combos.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String mbpackCustTypeId = tv_typeId.getText().toString();
            String remark = tv_remark.getText().toString().trim();
            String ywTypeId = tv_ywTypeId.getText().toString();
            String ywType = tv_ywType.getText().toString();
            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();
            // A combo is always one unit: quantity "1", with amount1 used as both unit price and
            // amount. The payload later repeats this with qty 1 and unitPrice equal to amounts.
            RetailDetail retailDetail = new RetailDetail(amount1, "1", amount1, combosId, combos, settleAmounts,
                    keyPhone, mbpackCustTypeName, mbpackCustTypeId, openingDate, remark);
            retailDetail.setCcTypeId(ywTypeId);
            retailDetail.setCcTypeName(ywType);
            retailDetail.setSupplierCustId(jsdwId);
            retailDetail.setSupplierCustName(jsdw);
            retailDetail.setRelevanceImei(relevanceImei);
            retailDetail.setSalesId(salesclerkId1);
            retailDetail.setSalesName(salesclerk1);
            retailDetail.setSalesId2(salesclerkId2);
            retailDetail.setSalesName2(salesclerk2);
            retailDetail.setPoint(point);
            retailDetail.setPolicyProductId(policyProductId);
            retailDetail.setEndingDate(endDate);
            comboLists.add(retailDetail);

        }

        // Installment rows need a loan amount, a business bill number and clerk 1. The bill number
        // is stored as keyPhone, the same key the combos use for their business number.
        int installmentCount = llyt_installments.getChildCount();
        installmentLists = new ArrayList<>();
        for (int i = 0; i < installmentCount; i++) {
            View childView = llyt_installments.getChildAt(i);
            TextView tv_installmentId = childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = childView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = childView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_billId = childView.findViewById(R.id.item_ordering_installment_et_bill);
            EditText tv_remark = childView.findViewById(R.id.item_ordering_installment_tv_remark);
            TextView tv_relevanceImei = childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            // The installment name is read unchecked; a row always gets one from the chooser when
            // it is created.
            String installment = tv_installment.getText().toString();
            String settleAmounts = et_amount.getText().toString();
            if (TextUtils.isEmpty(settleAmounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String keyPhone = et_billId.getText().toString();
            if (TextUtils.isEmpty(keyPhone)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String installmentId = tv_installmentId.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String remark = tv_remark.getText().toString().trim();
            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();
            RetailDetail retailDetail = new RetailDetail(installmentId, installment, settleAmounts, remark);
            retailDetail.setKeyPhone(keyPhone);
            retailDetail.setRelevanceImei(relevanceImei);
            retailDetail.setSalesId(salesclerkId1);
            retailDetail.setSalesName(salesclerk1);
            retailDetail.setSalesId2(salesclerkId2);
            retailDetail.setSalesName2(salesclerk2);
            installmentLists.add(retailDetail);
        }

        // Assurance rows need a unit price, a business bill number and clerk 1. The amount shown
        // equals unit price times one and is set by the price watcher.
        int assuranceCount = llyt_assurances.getChildCount();
        assuranceLists = new ArrayList<>();
        for (int i = 0; i < assuranceCount; i++) {
            View childView = llyt_assurances.getChildAt(i);
            TextView tv_assuranceId = childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            TextView tv_assurance = childView.findViewById(R.id.item_ordering_assurance_tv_name);
            EditText et_unitPrice = childView.findViewById(R.id.item_ordering_assurance_et_price);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            EditText et_billId = childView.findViewById(R.id.item_ordering_assurance_et_bill);
            EditText tv_remark = childView.findViewById(R.id.item_ordering_assurance_tv_remark);
            TextView tv_relevanceImei = childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            EditText et_amount2 = childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            String assurance = tv_assurance.getText().toString();
            String unitPrice = et_unitPrice.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String keyPhone = et_billId.getText().toString();
            if (TextUtils.isEmpty(keyPhone)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // The settlement field may be hidden (retailDisplayTag other than 1) and left empty,
            // so an empty value is sent as "0.00".
            String settleAmounts = et_amount2.getText().toString();
            if (TextUtils.isEmpty(settleAmounts)) {
                settleAmounts = "0.00";
            }
            String policyProductId = tv_policyProductId.getText().toString();

            String assuranceId = tv_assuranceId.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String amounts = tv_amount.getText().toString();
            String remark = tv_remark.getText().toString().trim();
            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();
            RetailDetail retailDetail = new RetailDetail(unitPrice, amounts, assuranceId, assurance, keyPhone, remark);
            retailDetail.setRelevanceImei(relevanceImei);
            retailDetail.setSalesId(salesclerkId1);
            retailDetail.setSalesName(salesclerk1);
            retailDetail.setSalesId2(salesclerkId2);
            retailDetail.setSalesName2(salesclerk2);
            retailDetail.setSettleAmounts(settleAmounts);
            retailDetail.setPolicyProductId(policyProductId);
            assuranceLists.add(retailDetail);
        }
        // The counts come from the views, not the lists. A form with no rows at all passes every
        // section loop with nothing to check and is only rejected here.
        int productCount = llyt_products.getChildCount();
        int comboCount = llyt_combos.getChildCount();
        int installmentCount2 = llyt_installments.getChildCount();
        int assuranceCount2 = llyt_assurances.getChildCount();
        if (productCount == 0 && comboCount == 0 && installmentCount2 == 0 && assuranceCount2 == 0) {
            BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
            return true;
        }
        // When at least one product carries an IMEI, every combo row must name a relevance IMEI;
        // installments and assurances are not checked. With one IMEI product and two combos where
        // only the second lacks it, the toast names combo 2.
        for (int i = 0; i < productLists.size(); i++) {
            if (!TextUtils.isEmpty(productLists.get(i).getImei())) {
                for (int j = 0; j < comboLists.size(); j++) {
                    if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
                        BaseTools.showToast(getApplicationContext(), "第" + (j + 1) + "个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets the product section to a single blank row instead of removing every row, so row 0
     * keeps its add and clear-all links. Quantity goes back to 1, and the IMEI field is re-enabled
     * with its scan button, undoing what picking a product without serials did. With no rows it
     * does nothing.
     */
    private void clearProducts() {
        //只保留一个item，清空里面的数据
        int itemCount = llyt_products.getChildCount();
        if (itemCount != 0) {
            // removeViews(1, count - 1) drops every row after index 0; with one row it removes
            // nothing.
            llyt_products.removeViews(1, itemCount - 1);
            View childView = llyt_products.getChildAt(0);
            EditText et_imei = childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouseId = childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            EditText et_remark = childView.findViewById(R.id.item_ordering_product_et_remark);
            ImageButton ibtn_scan = childView.findViewById(R.id.item_ordering_product_ibtn_scan);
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
            // The IMEI text is cleared twice, once in the block above and once here after
            // re-enabling; the second clear fires the IMEI watcher again and unlocks the quantity
            // buttons.
            et_imei.setEnabled(true);
            et_imei.setHint(getString(R.string.hint_input_imei));
            et_imei.setText(null);
            ibtn_scan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the request code. For request 10 the product and warehouse helpers return the
     * row index as the result code, and setDataReturnValues uses it to find the row. For requests
     * 20, 30 and 40, a whichHelp of 3 means an existing row was picked again and the "index" extra
     * names it; any other value adds a new row. A null intent skips all three.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //帮助信息返回值
            case 10:
                // The result code carries the product row index, so a cancelled helper that
                // returns a code with no matching row leaves every row untouched.
                setDataReturnValues(data, resultCode);
                break;
            //请求套餐的返回值
            case 20:
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    // whichHelp 3 is only sent by the name fields of existing rows, which also put
                    // their row index in the request.
                    if (whichHelp == 3) {
                        updateViewItem(1, data);
                    } else {
                        addComboViewItem(data);
                    }
                }
                break;
            //请求分期的返回值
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
            //请求保障服务的返回值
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
            //代表会员帮助请求的返回值
            case 50:
                // Only a picked member is taken; any other result code leaves the form untouched.
                if (resultCode == Constants.VIP_INFO_HELP_CODE) {
                    Member member = (Member) data.getSerializableExtra("member");
                    if (member != null) {
                        memberName = member.getMemberName();
                        mobilePhone = member.getMobilePhone();
                        memberId = member.getMemberId();
                        et_memberName.setText(memberName);
                        et_memberPhone.setText(mobilePhone);
                        et_phone.setText(member.getPhone());
                        // The old ERP only knows the ID card, so it keeps that fixed label; the
                        // new ERP takes the member's card type id and name.
                        if (BaseTools.isOldErp()) {
                            tv_card_type.setText("身份证");
                        } else {
                            tv_card_typeId.setText(member.getCardTypeId());
                            tv_card_type.setText(member.getCardTypeName());
                        }
                        et_idcard.setText(member.getIdcard());
                        // Sex 1 checks the male button and 0 the female one; any other value
                        // leaves the current radio choice as it was.
                        int sex = member.getSex();
                        if (sex == 1) {
                            rbtn_man.setChecked(true);
                        } else if (sex == 0) {
                            rbtn_woman.setChecked(true);
                        }
                        // Points are copied as text; hasEmptyData later reads tv_current_points to
                        // cap the points used.
                        tv_birthday.setText(member.getBirthday());
                        et_card_no.setText(member.getCardNo());
                        tv_current_points.setText(member.getCurrentPoints());
                        tv_total_points.setText(member.getTotalPoints());
                    }
                }
                break;
            //跳转到扫描页面返回的结果
            case 60:
                // The scanner returns its text in "code" and echoes the row index it was given; an
                // index of -1 means the row is unknown and the result is dropped. Setting
                // mShowDialog defers the loading dialog to onResumeFragments, and isScan makes the
                // query task rely on that dialog instead of its own.
                if (resultCode == RESULT_OK && data != null) {
                    String scanResult = data.getStringExtra("code");
                    int index = data.getIntExtra("index", -1);
                    if (index != -1) {
                        mShowDialog = true;
                        isScan = true;
                        //处理扫描结果（在界面上显示）
                        new QueryImeiTask(index, scanResult).execute();
                    }
                }
                break;
            //新会员注册
            case 70:
                // Only result code 1 carries a registered member; the other member details stay as
                // they were.
                if (resultCode == 1) {
                    memberName = data.getStringExtra("memberName");
                    mobilePhone = data.getStringExtra("mobilePhone");
                    memberId = data.getStringExtra("memberId");
                    et_memberName.setText(memberName);
                    et_memberPhone.setText(mobilePhone);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The scan button passes the product row index as the permission request code. Only code 1 is
     * handled. When the permission is granted, the scanner opens and the request code is forwarded
     * as the row index; when it is refused, a toast is shown. Other codes produce no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent it = new Intent(OrderingActivity2.this, CaptureActivity.class);
                    it.putExtra("index", requestCode);
                    startActivityForResult(it, 60);
                } else {
                    //权限申请失败
                    BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs after onActivityResult, once fragment transactions may be committed again, and shows
     * the scan loading dialog requested there. The tag lookup avoids stacking a second dialog when
     * one tagged "LoadingDialog" is already attached.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mShowDialog) {
            mShowDialog = false;
            if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
                loadingDialog2 = new LoadingDialog();
                loadingDialog2.show(getSupportFragmentManager(), "LoadingDialog");
            }
        }
    }

    //确认对话框的回调
    @Override
    public void onExecute(int whichMenu) {
        // Receives the positive choice of every ClearDialog by its menu code: 1 clears member
        // data, 2 clears products, 3 confirms the order and 4 continues after the server's
        // pre-save warning. The old ERP has no pre-save check and saves at once. The new ERP
        // checks first and may come back here with code 4.
        if (whichMenu == 1) {
            clearMemberInfo(0);
        } else if (whichMenu == 2) {
            clearProducts();
        } else if (whichMenu == 3) {
            if (BaseTools.isOldErp()) {
                new CommitTask().execute();
            } else {
                new CheckBeforeSaveTask().execute();
            }
        } else if (whichMenu == 4) {
            // Code 4 skips the check, because the user has already accepted the server's warning
            // for this same payload.
            new CommitTask().execute();
        }
    }

    /**
     * Sends the same order payload as CommitTask to retailOrder/checkBeforeSave. On the new ERP
     * the reply's flag picks the next step: 0 saves at once, 1 asks the user with the server's msg
     * through menu code 4, and any other value only shows msg. On the old ERP the flag stays 0, so
     * a success leads straight to saving.
     */
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The dialog shares the tag "LoadingDialog" with the other tasks' dialogs, which
         * onResumeFragments uses to avoid showing a second one.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String phone;
        private String cardNo;
        private String idcard;
        private String birthday;
        private String cardTypeName;
        private String cardTypeId;
        private String msg;
        private String consumePoints;
        private int flag;

        /**
         * Reads the member detail views on the UI thread, because doInBackground must not touch
         * views. Spaces are removed from every value except the points field. The activity's sex
         * field is only set to 1 or 0 here; with no radio checked it keeps its earlier value.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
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
            consumePoints = et_use_points.getText().toString();
        }

        /**
         * Builds {requrl, bizparams: {data}, sysparams}, where data holds the head and up to four
         * detail sections, each shaped as {addDetails: [...]}; a section with no rows is left out.
         * It reads the member fields and detail lists filled by hasEmptyData. Any exception, from
         * the network, JSON or a missing key, is printed and yields false with no message, which
         * onPostExecute shows as the generic error toast.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                JSONObject data = new JSONObject();
                // reportCode "FromAndroid" is sent in every order and IMEI request built in this
                // class.
                data.put("reportCode", "FromAndroid");
                JSONObject head = new JSONObject();
                head.put("businessDate", businessDate);
                head.put("createrId", MainActivity.userId);
                head.put("companyId", MainActivity.companyId);
                head.put("name", memberName);
                head.put("mobilePhone", mobilePhone);
                head.put("memberId", memberId);
                head.put("consumePoints", consumePoints);
                head.put("remark", headRemark);
                // 会员信息
                head.put("cardNo", cardNo);
                // The key is only added once a gender has been chosen, so the server sees no sex
                // rather than -1.
                if (sex != -1) {
                    head.put("sex", sex);
                }

                head.put("birthday", birthday);
                // Card type fields exist only on the new ERP; the old ERP head carries the ID card
                // number alone.
                if (!BaseTools.isOldErp()) {
                    head.put("cardTypeId", cardTypeId);
                    head.put("cardTypeName", cardTypeName);
                }
                head.put("idcard", idcard);
                head.put("phone", phone);

                data.put("head", head);
                JSONObject productDetails = new JSONObject();
                JSONArray productArray = new JSONArray();
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("imei", rd.getImei());
                    item.put("unitPrice", rd.getUnitPrice());
                    item.put("qty", rd.getQty());
                    item.put("amounts", rd.getAmounts());
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    // Old-ERP rows carry no warehouse, and only row 0 carries clerk fields.
                    // New-ERP rows carry the warehouse and both clerks.
                    if (BaseTools.isOldErp()) {
                        if (i == 0) {
                            item.put("salesId", rd.getSalesId());
                            item.put("salesName", rd.getSalesName());
                        }
                    } else {
                        item.put("warehouseId", rd.getWarehouseId());
                        item.put("warehouseName", rd.getWarehouseName());
                        item.put("salesId", rd.getSalesId());
                        item.put("salesName", rd.getSalesName());
                        item.put("salesId2", rd.getSalesId2());
                        item.put("salesName2", rd.getSalesName2());
                    }
                    item.put("remark", rd.getRemark());
                    productArray.put(item);
                }
                // An empty section is omitted entirely rather than sent as an empty addDetails
                // array.
                if (productLists.size() != 0) {
                    productDetails.put("addDetails", productArray);
                    data.put("productDetails", productDetails);
                }
                JSONObject mbpackDetails = new JSONObject();
                JSONArray comboArray = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    // Combos are always sent with quantity 1 and a unit price equal to their
                    // amount.
                    item.put("qty", 1);
                    item.put("unitPrice", rd.getAmounts());
                    item.put("amounts", rd.getAmounts());
                    item.put("settleAmounts", rd.getSettleAmounts());
                    item.put("point", rd.getPoint());
                    item.put("keyPhone", rd.getKeyPhone());
                    item.put("mbpackCustTypeName", rd.getMbpackCustTypeName());
                    item.put("mbpackCustTypeId", rd.getMbpackCustTypeId());
                    item.put("openningDate", rd.getOpenningDate());
                    item.put("endingDate", rd.getEndingDate());
                    item.put("ccTypeId", rd.getCcTypeId());
                    item.put("ccTypeName", rd.getCcTypeName());
                    item.put("supplierCustId", rd.getSupplierCustId());
                    item.put("supplierCustName", rd.getSupplierCustName());
                    item.put("relevanceImei", rd.getRelevanceImei());
                    item.put("salesId", rd.getSalesId());
                    item.put("salesName", rd.getSalesName());
                    item.put("salesId2", rd.getSalesId2());
                    item.put("salesName2", rd.getSalesName2());
                    item.put("remark", rd.getRemark());
                    item.put("policyProductId", rd.getPolicyProductId());
                    comboArray.put(item);
                }
                if (comboLists.size() != 0) {
                    mbpackDetails.put("addDetails", comboArray);
                    data.put("mbpackDetails", mbpackDetails);
                }
                JSONObject stageDetails = new JSONObject();
                JSONArray installmentArray = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    item.put("settleAmounts", rd.getSettleAmounts());
                    item.put("qty", 1);
                    item.put("keyPhone", rd.getKeyPhone());
                    item.put("relevanceImei", rd.getRelevanceImei());
                    item.put("salesId", rd.getSalesId());
                    item.put("salesName", rd.getSalesName());
                    item.put("salesId2", rd.getSalesId2());
                    item.put("salesName2", rd.getSalesName2());
                    item.put("remark", rd.getRemark());
                    installmentArray.put(item);
                }
                if (installmentLists.size() != 0) {
                    stageDetails.put("addDetails", installmentArray);
                    data.put("stageDetails", stageDetails);
                }
                JSONObject assuranceDetails = new JSONObject();
                JSONArray assuranceArray = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    item.put("qty", 1);
                    item.put("unitPrice", rd.getUnitPrice());
                    item.put("amounts", rd.getAmounts());
                    item.put("settleAmounts", rd.getSettleAmounts());
                    item.put("keyPhone", rd.getKeyPhone());
                    // Assurance rows are the only detail rows that repeat the creator id from the
                    // head.
                    item.put("createrId", MainActivity.userId);
                    item.put("relevanceImei", rd.getRelevanceImei());
                    item.put("salesId", rd.getSalesId());
                    item.put("salesName", rd.getSalesName());
                    item.put("salesId2", rd.getSalesId2());
                    item.put("salesName2", rd.getSalesName2());
                    item.put("remark", rd.getRemark());
                    item.put("policyProductId", rd.getPolicyProductId());

                    assuranceArray.put(item);
                }
                if (assuranceLists.size() != 0) {
                    assuranceDetails.put("addDetails", assuranceArray);
                    data.put("assuranceDetails", assuranceDetails);
                }

                // Session values come from MainActivity's static fields; platform "003" is the
                // same fixed value every request in this class sends.
                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/checkBeforeSave");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                // The reply string is parsed below; anything that is not the expected JSON throws
                // and is caught at the end.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                // resultcode 200 means success; any other code keeps resultmsg for the toast.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    if (!BaseTools.isOldErp()) {
                        // New ERP only: msg is optional, but a missing flag throws and ends in the
                        // generic error toast.
                        JSONObject returnData = json.getJSONObject("returndata").getJSONObject("data");
                        if (returnData.has("msg")) {
                            msg = returnData.getString("msg");
                        }
                        flag = returnData.getInt("flag");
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
            // The dialog is dismissed on every outcome before the next step is chosen.
            loadingDialog.dismiss();
            if (success) {
                // Flag 0 chains straight into the save with the lists already built by
                // hasEmptyData.
                if (flag == 0) {
                    new CommitTask().execute();
                } else if (flag == 1) {
                    // Menu code 4 makes a positive answer call onExecute, which starts CommitTask
                    // without checking again.
                    ClearDialog clearDialog = ClearDialog.newInstance(4, getString(R.string.dialog_prompt), msg);
                    clearDialog.setNegativeButtonText("返回修改");
                    clearDialog.setPositiveButtonText("继续保存");
                    clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                } else {
                    BaseTools.showToastCenter(getApplicationContext(), msg, Toast.LENGTH_LONG);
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
     * Saves the bill through retailOrder/saveBill with the same payload CheckBeforeSaveTask
     * builds, so a field change must be made in both builders. On the new ERP it keeps the
     * returned bill id, bill type, audit status and flow name, which decide whether the bill is
     * sent for approval and which bill the receipt screen opens.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private int auditStatus;
        private String billType;
        private String flowName;
        private String phone;
        private String cardNo;
        private String idcard;
        private String birthday;
        private String cardTypeName;
        private String cardTypeId;
        private String consumePoints;

        /**
         * Same view snapshot as CheckBeforeSaveTask.onPreExecute; it is taken again because either
         * task can start this one after the user changed fields.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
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
            consumePoints = et_use_points.getText().toString();
        }

        /**
         * Identical payload to CheckBeforeSaveTask.doInBackground apart from the request url; only
         * the reply handling differs.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                JSONObject head = new JSONObject();
                head.put("businessDate", businessDate);
                head.put("createrId", MainActivity.userId);
                head.put("companyId", MainActivity.companyId);
                head.put("name", memberName);
                head.put("mobilePhone", mobilePhone);
                head.put("memberId", memberId);
                head.put("consumePoints", consumePoints);
                head.put("remark", headRemark);
                // 会员信息
                head.put("cardNo", cardNo);
                if (sex != -1) {
                    head.put("sex", sex);
                }

                head.put("birthday", birthday);
                if (!BaseTools.isOldErp()) {
                    head.put("cardTypeId", cardTypeId);
                    head.put("cardTypeName", cardTypeName);
                }
                head.put("idcard", idcard);
                head.put("phone", phone);

                data.put("head", head);
                JSONObject productDetails = new JSONObject();
                JSONArray productArray = new JSONArray();
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("imei", rd.getImei());
                    item.put("unitPrice", rd.getUnitPrice());
                    item.put("qty", rd.getQty());
                    item.put("amounts", rd.getAmounts());
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    if (BaseTools.isOldErp()) {
                        if (i == 0) {
                            item.put("salesId", rd.getSalesId());
                            item.put("salesName", rd.getSalesName());
                        }
                    } else {
                        item.put("warehouseId", rd.getWarehouseId());
                        item.put("warehouseName", rd.getWarehouseName());
                        item.put("salesId", rd.getSalesId());
                        item.put("salesName", rd.getSalesName());
                        item.put("salesId2", rd.getSalesId2());
                        item.put("salesName2", rd.getSalesName2());
                    }
                    item.put("remark", rd.getRemark());
                    productArray.put(item);
                }
                if (productLists.size() != 0) {
                    productDetails.put("addDetails", productArray);
                    data.put("productDetails", productDetails);
                }
                JSONObject mbpackDetails = new JSONObject();
                JSONArray comboArray = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    item.put("qty", 1);
                    item.put("unitPrice", rd.getAmounts());
                    item.put("amounts", rd.getAmounts());
                    item.put("settleAmounts", rd.getSettleAmounts());
                    item.put("point", rd.getPoint());
                    item.put("keyPhone", rd.getKeyPhone());
                    item.put("mbpackCustTypeName", rd.getMbpackCustTypeName());
                    item.put("mbpackCustTypeId", rd.getMbpackCustTypeId());
                    item.put("openningDate", rd.getOpenningDate());
                    item.put("endingDate", rd.getEndingDate());
                    item.put("ccTypeId", rd.getCcTypeId());
                    item.put("ccTypeName", rd.getCcTypeName());
                    item.put("supplierCustId", rd.getSupplierCustId());
                    item.put("supplierCustName", rd.getSupplierCustName());
                    item.put("relevanceImei", rd.getRelevanceImei());
                    item.put("salesId", rd.getSalesId());
                    item.put("salesName", rd.getSalesName());
                    item.put("salesId2", rd.getSalesId2());
                    item.put("salesName2", rd.getSalesName2());
                    item.put("remark", rd.getRemark());
                    item.put("policyProductId", rd.getPolicyProductId());
                    comboArray.put(item);
                }
                if (comboLists.size() != 0) {
                    mbpackDetails.put("addDetails", comboArray);
                    data.put("mbpackDetails", mbpackDetails);
                }
                JSONObject stageDetails = new JSONObject();
                JSONArray installmentArray = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    item.put("settleAmounts", rd.getSettleAmounts());
                    item.put("qty", 1);
                    item.put("keyPhone", rd.getKeyPhone());
                    item.put("relevanceImei", rd.getRelevanceImei());
                    item.put("salesId", rd.getSalesId());
                    item.put("salesName", rd.getSalesName());
                    item.put("salesId2", rd.getSalesId2());
                    item.put("salesName2", rd.getSalesName2());
                    item.put("remark", rd.getRemark());
                    installmentArray.put(item);
                }
                if (installmentLists.size() != 0) {
                    stageDetails.put("addDetails", installmentArray);
                    data.put("stageDetails", stageDetails);
                }
                JSONObject assuranceDetails = new JSONObject();
                JSONArray assuranceArray = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    JSONObject item = new JSONObject();
                    item.put("productId", rd.getProductId());
                    item.put("productFullName", rd.getProductFullName());
                    item.put("qty", 1);
                    item.put("unitPrice", rd.getUnitPrice());
                    item.put("amounts", rd.getAmounts());
                    item.put("settleAmounts", rd.getSettleAmounts());
                    item.put("keyPhone", rd.getKeyPhone());
                    item.put("createrId", MainActivity.userId);
                    item.put("relevanceImei", rd.getRelevanceImei());
                    item.put("salesId", rd.getSalesId());
                    item.put("salesName", rd.getSalesName());
                    item.put("salesId2", rd.getSalesId2());
                    item.put("salesName2", rd.getSalesName2());
                    item.put("remark", rd.getRemark());
                    item.put("policyProductId", rd.getPolicyProductId());

                    assuranceArray.put(item);
                }
                if (assuranceLists.size() != 0) {
                    assuranceDetails.put("addDetails", assuranceArray);
                    data.put("assuranceDetails", assuranceDetails);
                }

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/saveBill");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // billId is written to the activity field here on the worker thread and read on
                // the UI thread once onPostExecute has run.
                if (resultCode == 200) {
                    if (!BaseTools.isOldErp()) {
                        JSONObject returnData = json.getJSONObject("returndata").getJSONObject("data");
                        // The reply's data object is mapped through GsonUtils onto BillReturnData,
                        // whose head supplies the four values kept below.
                        BillReturnData billReturnData = GsonUtils.gsonToBean(returnData.toString(), BillReturnData.class);
                        BillReturnData.HeadBean headBean = billReturnData.getHead();
                        billId = headBean.getBillId();
                        auditStatus = headBean.getAuditStatus();
                        billType = headBean.getBillType();
                        flowName = headBean.getFlowName();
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

        /**
         * System users get receipt rights at once. The old ERP shows the plain success dialog. On
         * the new ERP, when auditStatus is -1 and the flow name is not 自由审批, the bill is first
         * passed to BillApproveTask, whose success shows the three-button dialog; otherwise that
         * dialog appears at once. A failed save only shows the server's message or the generic
         * error.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                if (1 == MainActivity.isSystem) {
                    hasPermission = true;
                }
                if (BaseTools.isOldErp()) {
                    showSucceededDialog();
                } else {
                    // The flow-name check compares the exact text, so any other flow name with
                    // status -1 goes through approval.
                    if (auditStatus == -1 && !"自由审批".equals(flowName)) {
                        //提交审批
                        new BillApproveTask(billId, billType).execute();
                    } else {
                        showSucceededDialog2();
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

    /**
     * Posts billId, billType and approveTag 0 to retailOrder/billApprove; sysparams add bigGsdm,
     * set to the same gsdm. The ids come through the constructor, so later changes to the
     * activity's billId do not affect a request already started.
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String billId;
        private String billType;

        public BillApproveTask(String billId, String billType) {
            this.billId = billId;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String response = null;
            try {
                JSONObject data = new JSONObject();
                // Constructor values are used here; the field names hide the activity's billId
                // inside this task.
                data.put("billId", billId);
                data.put("billType", billType);
                data.put("approveTag", 0);

                JSONObject sysparams = new JSONObject();
                sysparams.put("bigGsdm", MainActivity.gsdm);
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/billApprove");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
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
            // If approval fails, the bill stays saved but no success dialog is shown, only the
            // error toast.
            loadingDialog.dismiss();
            if (success) {
                // The toast confirms the approval submission before the success dialog with the
                // receipt option opens.
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                //显示弹窗
                showSucceededDialog2();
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
     * Old-ERP success prompt with two buttons. Back and outside touches cannot dismiss it, so one
     * button must be chosen. The left one resets the whole form for another order: member data
     * including the remark, all optional sections, and products back to one blank row. The right
     * one closes this screen and opens the order list. successDialog is nulled on either choice so
     * the next success builds a fresh dialog.
     */
    private void showSucceededDialog() {
        if (successDialog == null) {
            successDialog = new Dialog(this, R.style.dialog_normal);
        }
        // Reuses an existing dialog object when one is still held; it is only set to null by the
        // buttons.
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        successDialog.setContentView(R.layout.dlg_commit_success_prompt);
        Button btn_left = successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The total label is not recomputed by this reset, so it keeps its old value until
                // an amount changes.
                successDialog.dismiss();
                successDialog = null;
                clearMemberInfo(1);
                llyt_combos.removeAllViews();
                llyt_assurances.removeAllViews();
                llyt_installments.removeAllViews();
                clearProducts();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // finish is called before startActivity; the new screen still opens because the
                // context stays usable until destruction.
                finish();
                Intent it = new Intent(OrderingActivity2.this, MyOrderActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * New-ERP success prompt with three buttons. The left one opens the receipt screen for the
     * saved bill, the middle one resets the form like the old-ERP left button, and the right one
     * opens the order list. Like the old-ERP prompt, it cannot be dismissed without choosing.
     */
    private void showSucceededDialog2() {
        if (successDialog == null) {
            successDialog = new Dialog(this, R.style.dialog_normal);
        }
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
        Button btn_left = successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_middle = successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
        Button btn_right = successDialog.findViewById(R.id.dlg_commit_success_btn_right);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receipt path needs both receipt rights and a bill id. While rights are
                // unknown, the first tap runs AllMenuTask, which opens the receipt screen itself
                // when rights are found; after a successful check, a tap only reports the missing
                // right. The amount passed is the total label without its ￥ sign, so "￥287.00"
                // becomes "287.00".
                if (hasPermission) {
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is kept when the bill id is missing, so the user can still
                        // pick another button.
                        successDialog.dismiss();
                        successDialog = null;
                        String amounts = tv_totalMoney.getText().toString().replace("￥", "");
                        Intent it = new Intent(OrderingActivity2.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        startActivity(it);
                        finish();
                    }
                } else {
                    if (isVerified) {
                        Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new AllMenuTask().execute();
                    }
                }
            }
        });
        btn_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The middle button resets the form exactly like the old-ERP left button;
                // clearMemberInfo(1) also drops the header remark.
                successDialog.dismiss();
                successDialog = null;
                clearMemberInfo(1);
                llyt_combos.removeAllViews();
                llyt_assurances.removeAllViews();
                llyt_installments.removeAllViews();
                clearProducts();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                finish();
                Intent it = new Intent(OrderingActivity2.this, MyOrderActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * Clears the member fields and points and resets sex to -1. Flag 1, used after a successful
     * save, also clears the header remark; flag 0, used by the clear dialog, keeps it. On the old
     * ERP the card type text stays, since it is the fixed ID-card label set in onCreate.
     */
    private void clearMemberInfo(int flag) {
        mobilePhone = null;
        memberId = null;
        memberName = null;
        // 清空会员信息
        et_memberPhone.setText(null);
        et_memberName.setText(null);
        et_phone.setText(null);
        if (!BaseTools.isOldErp()) {
            tv_card_type.setText(null);
        }
        tv_card_typeId.setText(null);
        et_idcard.setText(null);

        // clearCheck leaves no radio selected; together with sex = -1 this keeps the gender out of
        // the next request head.
        rdg_sex.clearCheck();
        sex = -1;
        tv_birthday.setText(null);
        et_card_no.setText(null);
        tv_total_points.setText(null);
        tv_current_points.setText(null);

        if (flag == 1) {
            et_headRemark.setText(null);
        }
    }

    /**
     * Applies a product or warehouse pick from request 10 to the row at index resultCode; a
     * missing row is ignored. whichHelp 1 sets the product, its id and its price, and switches the
     * row between serial and non-serial mode by the product's IMEI count. whichHelp 2 sets the
     * warehouse from a two-element array holding the id and then the name.
     */
    private void setDataReturnValues(Intent data, int resultCode) {
        if (data != null) {
            int whichHelp = data.getIntExtra("whichHelp", -1);
            View childView = llyt_products.getChildAt(resultCode);
            if (childView != null) {
                if (whichHelp == 1) {
                    TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
                    TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
                    EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
                    EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
                    EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
                    ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
                    ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
                    ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);

                    String unitPrice = data.getStringExtra("productUnitPrice");
                    // The helper returns the product as a serialized ProductHelp and the unit
                    // price as a separate string extra.
                    ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
                    tv_product.setText(productHelp.getFullName());
                    tv_productId.setText(productHelp.getId());
                    et_unitPrice.setText(unitPrice);
                    int imeiCount = productHelp.getImeiCount();
                    // With an IMEI count of 0, IMEI entry and scanning are turned off and the
                    // quantity can be changed. With any other count the IMEI field is enabled and
                    // emptied, the quantity is fixed at 1 and the +/- buttons are removed.
                    if (imeiCount == 0) {
                        //串号不能输入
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
                        //禁止改数量
                        et_qty.setText("1");
                    }
                } else if (whichHelp == 2) {
                    TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
                    TextView tv_warehouseId = childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
                    // Index 0 of the array is the warehouse id and index 1 its display name.
                    String[] strs = data.getStringArrayExtra("warehouse");
                    tv_warehouse.setText(strs[1]);
                    tv_warehouseId.setText(strs[0]);
                }
            }
        }
    }

    /**
     * Inflates one product row, wires all its pickers and watchers, and appends it. Only the first
     * row shows the clear-all link, while every row's add link is wired to onClick. Listeners
     * capture the row view and look up its index when they fire, so indexes stay correct after
     * earlier rows are deleted. The argument is not used.
     */
    private void addProductViewItem(View view) {
        final View childView = View.inflate(this, R.layout.item_ordering_product2, null);
        final TextView tv_add = childView.findViewById(R.id.item_ordering_product_tv_add);
        TextView tv_clear = childView.findViewById(R.id.item_ordering_product_tv_clear);
        TextView tv_del = childView.findViewById(R.id.item_ordering_product_tv_del);
        TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
        final TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
        final TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
        final TextView tv_amount = childView.findViewById(R.id.item_ordering_product_tv_amount);
        final EditText et_imei = childView.findViewById(R.id.item_ordering_product_tv_imei);
        final EditText et_price = childView.findViewById(R.id.item_ordering_product_et_price);
        final EditText et_qty = childView.findViewById(R.id.item_ordering_product_et_qty);
        final TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
        final TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
        final TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
        final LinearLayout llyt_salesclerk1 = childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
        final LinearLayout llyt_salesclerk2 = childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);

        LinearLayout llyt_warehouse = childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
        final ImageButton ibtn_sub = childView.findViewById(R.id.item_ordering_product_ibtn_sub);
        final ImageButton ibtn_add = childView.findViewById(R.id.item_ordering_product_ibtn_add);
        ImageButton ibtn_scan = childView.findViewById(R.id.item_ordering_product_ibtn_scan);

        // The old ERP has no warehouse per row, matching the validation and payload that skip it
        // there.
        if (BaseTools.isOldErp()) {
            llyt_warehouse.setVisibility(View.GONE);
        }
        // 代表第一个产品条目
        if (llyt_products.getChildCount() == 0) {
            tv_clear.setVisibility(View.VISIBLE);
            tv_add.setOnClickListener(this);
            tv_clear.setOnClickListener(this);

            // The preset product from the intent fills only this first row; later rows start
            // blank.
            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
                tv_product.setText(fullName);
                tv_productId.setText(productId);
            }
            // Old-ERP rows show only the first clerk, because the old payload has no second clerk.
            if (BaseTools.isOldErp()) {
                llyt_salesclerk1.setVisibility(View.VISIBLE);
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else {
            tv_add.setOnClickListener(this);
            tv_clear.setVisibility(View.GONE);
            if (BaseTools.isOldErp()) {
                llyt_salesclerk1.setVisibility(View.VISIBLE);
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        }
        // Deleting the last row brings back the add-product check box. Deleting row 0 promotes the
        // new first row by showing its clear-all link and wiring its add and clear links to
        // onClick. The total and the #n labels are refreshed afterwards.
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int indexOfChild = llyt_products.indexOfChild(childView);
                llyt_products.removeView(childView);
                if (llyt_products.getChildCount() == 0) {
                    View view = (View) cb_product.getParent().getParent();
                    view.setVisibility(View.VISIBLE);
                } else if (indexOfChild == 0) {//删除第一个item的时候，把加号动态添加到第二个item
                    // After removing row 0, index 0 holds the row that was second, so it takes
                    // over the header links.
                    View childView = llyt_products.getChildAt(0);
                    final TextView tv_add = childView.findViewById(R.id.item_ordering_product_tv_add);
                    final TextView tv_clear = childView.findViewById(R.id.item_ordering_product_tv_clear);
                    tv_clear.setVisibility(View.VISIBLE);
                    tv_add.setVisibility(View.VISIBLE);
                    tv_add.setOnClickListener(OrderingActivity2.this);
                    tv_clear.setOnClickListener(OrderingActivity2.this);

                    LinearLayout llyt_salesclerk1 = childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
                    LinearLayout llyt_salesclerk2 = childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
                    if (BaseTools.isOldErp()) {
                        llyt_salesclerk1.setVisibility(View.VISIBLE);
                        llyt_salesclerk2.setVisibility(View.GONE);
                    }
                }
                calculatorTotalMoney();
                showSerialNumber(0);
            }
        });
        // An IME action or Enter key with a non-empty IMEI hides the keyboard and looks the IMEI
        // up for this row. Returning true consumes the action; false lets the default handling
        // run.
        et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_NULL is the action id sent for a hardware Enter key.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    String imei = et_imei.getText().toString();
                    if (!TextUtils.isEmpty(imei)) {
                        BaseTools.toggleSoftInput(getApplicationContext());
                        int index = llyt_products.indexOfChild(childView);
                        new QueryImeiTask(index, imei).execute();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        et_imei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Five or more characters are treated as an IMEI: the quantity is locked and the +/-
            // buttons hide. Shorter or empty input unlocks them again, so typing "1234" still
            // allows quantity changes.
            @Override
            public void afterTextChanged(Editable s) {
                String imei = s.toString();
                if (TextUtils.isEmpty(imei)) {
                    ibtn_add.setVisibility(View.VISIBLE);
                    ibtn_sub.setVisibility(View.VISIBLE);
                    et_qty.setEnabled(true);
                } else {
                    if (imei.length() >= 5) {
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
        // Opens the scanner with this row's index when camera permission is already granted.
        // Otherwise the permission request uses the row index as its request code, which
        // onRequestPermissionsResult receives.
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_products.indexOfChild(childView);
                if (PermissionUtils.checkOpenCameraPermission(OrderingActivity2.this)) {
                    Intent it = new Intent(OrderingActivity2.this, CaptureActivity.class);
                    it.putExtra("index", index);
                    startActivityForResult(it, 60);
                } else {
                    PermissionUtils.requestPermissions(OrderingActivity2.this, new String[]{Manifest.permission.CAMERA}, index);
                }
            }
        });

        // whichHelp 1 with request 10 asks for a product; the helper must return this row's index
        // as the result code for setDataReturnValues to find the row.
        tv_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(OrderingActivity2.this, ProductHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                startActivityForResult(it, 10);
            }
        });

        // whichHelp 2 with the same request 10 asks for a warehouse; setDataReturnValues tells the
        // two answers apart by whichHelp.
        tv_warehouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(OrderingActivity2.this, WarehouseHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 2);
                startActivityForResult(it, 10);
            }
        });
        //自动填充店员
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }
        // FragmentHelpOrderSalesman answers with a MessageEvent carrying CODE_SALESCLERK_PRODUCT,
        // this row's index and option 1 or 2 for the first or second clerk.
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_products.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_PRODUCT, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_products.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_PRODUCT, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        // The row is added before its watchers are set and is renumbered right after. The new row
        // holds no amount yet, so the total does not change.
        llyt_products.addView(childView);
        setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);
        showSerialNumber(0);
    }

    /**
     * Keeps the row amount equal to price × quantity through ArithUtils.mul5 and refreshes the
     * grand total. Three inputs drive it: the typed quantity, the +/- buttons and the typed price.
     * An empty price counts as 0.00, and an empty quantity counts as 0 for the buttons and the
     * price watcher.
     */
    private void setProductDataChangeListener(final EditText et_price, final ImageButton ibtn_sub, ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount) {
        final TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String qty = s.toString();
                if (TextUtils.isEmpty(qty)) {

                } else {
                    // A lone "-" is an unfinished negative number and is skipped; any other text
                    // is parsed as an int. Quantity 3 at price 99.50 gives their product, 298.5,
                    // as formatted by ArithUtils.mul5.
                    if (qty.charAt(0) == '-' && qty.length() == 1) {

                    } else {
                        // The price is read from the view on each change, so a price typed later
                        // is used by the next quantity edit.
                        String unitPrice = et_price.getText().toString();
                        if (TextUtils.isEmpty(unitPrice)) {
                            unitPrice = "0.00";
                        }
                        int count = Integer.parseInt(qty);
                        tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));
                        calculatorTotalMoney();
                    }
                }
            }
        };
        et_qty.addTextChangedListener(watcher1);
        ibtn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is removed while the button writes the new quantity, so the amount
                // is computed once here and not again in afterTextChanged; it is added back
                // afterwards. Stepping down turns 1 into 0 and 0 into -1.
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                int count = Integer.parseInt(amount) - 1;
                et_qty.setText(count + "");
                //计算小计金额
                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }
                tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));
                et_qty.addTextChangedListener(watcher1);
                //计算总金额
                calculatorTotalMoney();
            }
        });
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same remove, compute and re-add order as the minus button; an empty quantity
                // steps from 0 up to 1.
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                int count = Integer.parseInt(amount) + 1;
                et_qty.setText(count + "");
                //计算小计金额
                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }
                tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));
                //重新监听
                et_qty.addTextChangedListener(watcher1);
                //计算总金额
                calculatorTotalMoney();
            }
        });

        // The price watcher is added last and does not need removing, since nothing here writes
        // the price field.
        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String unitPrice = s.toString();
                // Price text that is empty or that starts or ends with '.' (such as "12." while
                // typing) is skipped, so the amount keeps its last value until the number is
                // complete.
                if (TextUtils.isEmpty(unitPrice) || unitPrice.charAt(0) == '.' || unitPrice.charAt(unitPrice.length() - 1) == '.') {

                } else {
                    String qty = et_qty.getText().toString();
                    if (TextUtils.isEmpty(qty) || "-".equals(qty)) {
                        qty = "0";
                    }
                    int count = Integer.parseInt(qty);
                    //计算小计金额
                    tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));
                    //计算总金额
                    calculatorTotalMoney();
                }
            }
        });
    }

    //计算总金额
    private void calculatorTotalMoney() {
        // Recomputes the whole-order total from the views: product row amounts, combo amount1
        // values and assurance amounts, with empty ones counting as 0.00. Installment rows are not
        // included. Product rows totalling 199.00, a 58 combo and a 30 assurance give ￥287.00,
        // formatted with the pattern "0.00" by ArithUtils.format3. The receipt screen later
        // receives this label's value.
        int productCount = llyt_products.getChildCount();
        int combosCount = llyt_combos.getChildCount();
        int assuranceCount = llyt_assurances.getChildCount();
        String sum = "0.00";
        for (int i = 0; i < productCount; i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_itemTotalMoney = childView.findViewById(R.id.item_ordering_product_tv_amount);
            String curr = tv_itemTotalMoney.getText().toString();
            if (TextUtils.isEmpty(curr)) {
                curr = "0.00";
            }
            // Amounts are added as strings through ArithUtils.add2 rather than as doubles.
            sum = ArithUtils.add2(sum, curr);
        }

        for (int i = 0; i < combosCount; i++) {
            View childView = llyt_combos.getChildAt(i);
            EditText et_amount1 = childView.findViewById(R.id.item_ordering_combos_et_amount1);
            String currCombos = et_amount1.getText().toString();
            if (TextUtils.isEmpty(currCombos)) {
                currCombos = "0.00";
            }
            sum = ArithUtils.add2(sum, currCombos);
        }

        for (int i = 0; i < assuranceCount; i++) {
            View childView = llyt_assurances.getChildAt(i);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            String currAssurances = tv_amount.getText().toString();
            if (TextUtils.isEmpty(currAssurances)) {
                currAssurances = "0.00";
            }
            sum = ArithUtils.add2(sum, currAssurances);
        }

        tv_totalMoney.setText("￥" + ArithUtils.format3("0.00", sum));
    }

    /**
     * Relabels the rows of one section as #1, #2 and so on in their current order: flag 0 is
     * products, 1 combos, 2 installments, 3 assurances. Called after each add or delete, so the
     * labels match the 1-based numbers in the validation toasts.
     */
    private void showSerialNumber(int flag) {
        if (flag == 0) {
            for (int i = 0; i < llyt_products.getChildCount(); i++) {
                View childView = llyt_products.getChildAt(i);
                TextView tv_number = childView.findViewById(R.id.item_ordering_product_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 1) {
            for (int i = 0; i < llyt_combos.getChildCount(); i++) {
                View childView = llyt_combos.getChildAt(i);
                TextView tv_number = childView.findViewById(R.id.item_ordering_combos_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 2) {
            for (int i = 0; i < llyt_installments.getChildCount(); i++) {
                View childView = llyt_installments.getChildAt(i);
                TextView tv_number = childView.findViewById(R.id.item_ordering_installment_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 3) {
            for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
                View childView = llyt_assurances.getChildAt(i);
                TextView tv_number = childView.findViewById(R.id.item_ordering_assurance_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        }
    }

    /**
     * Overwrites the product part of an existing row after its chooser was reopened with whichHelp
     * 3 and returned that row in "index"; -1 means no row and does nothing. Flag 1 (combos) also
     * refills amounts, commission rate, settlement unit, points and policy id; flag 2
     * (installments) only name, id and rate; flag 3 (assurances) prices, amount, policy id and
     * whether the settlement field shows. Other values the user entered are kept.
     */
    private void updateViewItem(int flag, Intent data) {
        int index = data.getIntExtra("index", -1);
        if (index != -1) {
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            if (flag == 1) {
                String mbUnitPrice = data.getStringExtra("mbUnitPrice");
                String cashUnitPrice = data.getStringExtra("cashUnitPrice");
                String commRate = data.getStringExtra("commRate");
                String supplierCustId = data.getStringExtra("supplierCustId");
                String supplierCustName = data.getStringExtra("supplierCustName");
                // 套餐积分
                double point = data.getDoubleExtra("point", 0);
                String policyProductId = data.getStringExtra("policyProductId");

                // The index came from indexOfChild when the chooser opened, so a row deleted
                // meanwhile would shift the target.
                View childView = llyt_combos.getChildAt(index);
                TextView tv_combosId = childView.findViewById(R.id.item_ordering_combos_tv_name_id);
                TextView tv_combos = childView.findViewById(R.id.item_ordering_combos_tv_name);
                EditText et_amount1 = childView.findViewById(R.id.item_ordering_combos_et_amount1);
                EditText et_amount2 = childView.findViewById(R.id.item_ordering_combos_et_amount2);
                TextView tv_commRate = childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
                TextView tv_jsdwId = childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
                EditText et_point = childView.findViewById(R.id.item_ordering_combos_et_point);
                TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
                tv_policyProductId.setText(policyProductId);
                tv_combosId.setText(productId);
                tv_combos.setText(productFullName);
                et_amount1.setText(mbUnitPrice);
                et_amount2.setText(cashUnitPrice);
                tv_commRate.setText(commRate);
                tv_jsdwId.setText(supplierCustId);
                tv_jsdw.setText(supplierCustName);
                // Points arrive as a double and are shown through string concatenation, so 10
                // appears as "10.0", which the points format check in hasEmptyData accepts.
                et_point.setText(point + "");
            } else if (flag == 2) {
                String commRate = data.getStringExtra("commRate");
                View childView = llyt_installments.getChildAt(index);
                TextView tv_installmentId = childView.findViewById(R.id.item_ordering_installment_tv_name_id);
                TextView tv_installment = childView.findViewById(R.id.item_ordering_installment_tv_name);
                TextView tv_commRate = childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
                tv_installmentId.setText(productId);
                tv_installment.setText(productFullName);
                tv_commRate.setText(commRate);
            } else if (flag == 3) {
                String mbUnitPrice = data.getStringExtra("mbUnitPrice");
                String cashUnitPrice = data.getStringExtra("cashUnitPrice");
                int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
                String policyProductId = data.getStringExtra("policyProductId");

                View childView = llyt_assurances.getChildAt(index);
                TextView tv_assuranceId = childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
                TextView tv_assurance = childView.findViewById(R.id.item_ordering_assurance_tv_name);
                EditText et_unitPrice = childView.findViewById(R.id.item_ordering_assurance_et_price);
                TextView tv_amount = childView.findViewById(R.id.item_ordering_assurance_tv_amount);
                EditText et_amount2 = childView.findViewById(R.id.item_ordering_assurance_et_amount2);
                LinearLayout llyt_amount2 = childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
                TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);
                tv_policyProductId.setText(policyProductId);
                tv_assuranceId.setText(productId);
                tv_assurance.setText(productFullName);
                et_unitPrice.setText(mbUnitPrice);
                tv_amount.setText(mbUnitPrice);
                et_amount2.setText(cashUnitPrice);
                // retailDisplayTag 1 shows the settlement amount; otherwise the field is hidden,
                // and hasEmptyData sends "0.00" if it is empty.
                if (retailDisplayTag == 1) {
                    llyt_amount2.setVisibility(View.VISIBLE);
                } else {
                    llyt_amount2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Creates a combo row pre-filled from the chooser's result and wires its pickers. Customer
     * type, business type, settlement unit, clerks and relevance IMEI all come back through
     * EventBus with this row's index. Each row gets its own pair of date pickers, but they all
     * share the activity's calendar.
     */
    private void addComboViewItem(Intent data) {
        final String productId = data.getStringExtra("productId");
        final String productFullName = data.getStringExtra("productFullName");
        String mbUnitPrice = data.getStringExtra("mbUnitPrice");
        String cashUnitPrice = data.getStringExtra("cashUnitPrice");
        String commRate = data.getStringExtra("commRate");
        String supplierCustId = data.getStringExtra("supplierCustId");
        String supplierCustName = data.getStringExtra("supplierCustName");
        //套餐积分
        double point = data.getDoubleExtra("point", 0);
        String policyProductId = data.getStringExtra("policyProductId");

        // Extras missing from the chooser's result leave the matching fields empty; a missing
        // point becomes 0.0.
        final View childView = View.inflate(this, R.layout.item_ordering_combos2, null);
        TextView tv_clear = childView.findViewById(R.id.item_ordering_combos_tv_del);
        TextView tv_combosId = childView.findViewById(R.id.item_ordering_combos_tv_name_id);
        TextView tv_combos = childView.findViewById(R.id.item_ordering_combos_tv_name);
        EditText et_amount1 = childView.findViewById(R.id.item_ordering_combos_et_amount1);
        EditText et_amount2 = childView.findViewById(R.id.item_ordering_combos_et_amount2);
        TextView tv_type = childView.findViewById(R.id.item_ordering_combos_tv_type);
        TextView tv_date = childView.findViewById(R.id.item_ordering_combos_tv_date);
        final TextView tv_end_date = childView.findViewById(R.id.item_ordering_combos_tv_end_date);
        TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
        TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
        TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
        TextView tv_commRate = childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
        TextView tv_relevanceImei = childView.findViewById(R.id.item_ordering_combos_tv_glimei);
        ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);

        TextView tv_ywType = childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
        TextView tv_jsdw = childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
        TextView tv_jsdwId = childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
        EditText et_point = childView.findViewById(R.id.item_ordering_combos_et_point);
        TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
        tv_policyProductId.setText(policyProductId);

        tv_combosId.setText(productId);
        tv_combos.setText(productFullName);
        et_amount1.setText(mbUnitPrice);
        et_amount2.setText(cashUnitPrice);
        tv_commRate.setText(commRate);
        tv_jsdwId.setText(supplierCustId);
        tv_jsdw.setText(supplierCustName);
        et_point.setText(point + "");
        //套餐日期选择事件
        final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
        // Each date field gets its own picker from setListener(TextView), which writes the picked
        // date into that field.
        final DatePickerDialog combosEndDatePickerDialog = setListener(tv_end_date);
        // Removing a combo only renumbers the remaining rows.
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llyt_combos.removeView(childView);
                showSerialNumber(1);
            }
        });

        // Picking the combo again sends whichHelp 3 and the row index, so onActivityResult updates
        // this row instead of adding a new one.
        tv_combos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                Intent it = new Intent(OrderingActivity2.this, CombosActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                startActivityForResult(it, 20);
            }
        });

        tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // The single customer-type dialog is reused across rows; setIndex before every
                // show points its answer at this row.
                if (fragmentHelpCustType == null) {
                    fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
                    fragmentHelpCustType.setIndex(index);
                } else {
                    fragmentHelpCustType.setIndex(index);
                }
                fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the date already in the field, parsed from yyyy-MM-dd with the month
                // made 0-based. An empty field reuses the shared calendar's current value, which
                // is the last date picked anywhere. The text must hold three '-' separated
                // numbers, as the picker writes them.
                String date = tv_date.getText().toString();
                if (TextUtils.isEmpty(date)) {
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                } else {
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
                // Same parsing as the opening date; the two pickers differ only in the field they
                // write.
                String date = tv_end_date.getText().toString();
                if (TextUtils.isEmpty(date)) {
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                } else {
                    String[] s = date.split("\\-");
                    int year = Integer.parseInt(s[0]);
                    int month = Integer.parseInt(s[1]);
                    int day = Integer.parseInt(s[2]);
                    calendar.set(year, month - 1, day);
                }
                combosEndDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                combosEndDatePickerDialog.show();
            }
        });
        // Salespeople are pre-filled as clerk 1, as in product rows.
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        // The relevance picker offers only the IMEIs currently entered in product rows and answers
        // with CODE_SALESCLERK_COMBOS for this row.
        ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                showRelevanceImei(CODE_SALESCLERK_COMBOS, index);
            }
        });

        // FragmentHelpCombosType answers with CODE_COMBOS_YWTYPE; strings[0] becomes the type id
        // and strings[2] its name.
        tv_ywType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
                frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        // FragmentHelpSupplierCustomer answers with CODE_COMBOS_SUPPIERCUST and fills the
        // settlement unit that hasEmptyData requires.
        tv_jsdw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                FragmentHelpSupplierCustomer frgHelpSuppierCust = FragmentHelpSupplierCustomer.newInstance(CODE_COMBOS_SUPPIERCUST, index);
                frgHelpSuppierCust.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        // The total is recomputed at once, because the combo arrives with an amount.
        llyt_combos.addView(childView);
        setComboDataChangeListener(et_amount1);
        calculatorTotalMoney();
        showSerialNumber(1);
    }

    /**
     * Builds a picker that writes its choice into tv_date in the same zero-padded yyyy-MM-dd form
     * as the birthday picker, and stores the choice in the shared calendar. Its start date is
     * whatever the calendar holds when the row is created; the click handlers reset it before each
     * show.
     */
    private DatePickerDialog setListener(final TextView tv_date) {
        DatePickerDialog.OnDateSetListener combosDateListener;
        DatePickerDialog combosDatePickerDialog;
        combosDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_date.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
            }
        };
        combosDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, combosDateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return combosDatePickerDialog;
    }

    /**
     * Recomputes the order total whenever a combo's amount changes. An empty amount counts as zero
     * at once, while text with a leading or trailing '.' waits until the number is complete.
     */
    private void setComboDataChangeListener(final EditText et_amount1) {
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String amount1 = s.toString();
                if (TextUtils.isEmpty(amount1)) {
                    calculatorTotalMoney();
                } else {
                    if (amount1.charAt(0) == '.' || amount1.charAt(amount1.length() - 1) == '.') {

                    } else {
                        calculatorTotalMoney();
                    }
                }
            }
        };
        et_amount1.addTextChangedListener(watcher1);
    }

    /**
     * Receives picks from the help dialogs on the main thread. strings[0] carries the chosen id
     * and strings[2] the display name. The code selects the section or header field, getIndex the
     * row, and getOption 1 or 2 the first or second clerk. CARDTYPE_HELP_CODE fills the header
     * card type and CUSTTYPE_HELP_CODE a combo's customer type. The row must still exist at that
     * index when the event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String[] strings = messageEvent.getStrings();
        String id = strings[0];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        switch (code) {
            // The business type is stored as an id and a name; both are sent as ccTypeId and
            // ccTypeName.
            case CODE_COMBOS_YWTYPE:
                View childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(messageEvent.getStrings()[2]);
                tv_ywTypeId.setText(id);
                break;
            case CODE_COMBOS_SUPPIERCUST:
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(messageEvent.getStrings()[2]);
                tv_jsdwId.setText(id);
                break;
            // The card type is the only case that ignores the row index, because it belongs to the
            // header.
            case Constants.CARDTYPE_HELP_CODE:
                String name = messageEvent.getStrings()[2];
                tv_card_type.setText(name);
                tv_card_typeId.setText(id);
                break;
            case Constants.CUSTTYPE_HELP_CODE:
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = childView.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = childView.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type.setText(messageEvent.getStrings()[2]);
                tv_typeId.setText(id);
                break;
            // Option values other than 1 or 2 change nothing in the row.
            case CODE_SALESCLERK_PRODUCT:
                childView = llyt_products.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            case CODE_SALESCLERK_COMBOS:
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            case CODE_SALESCLERK_INSTALLMENT:
                childView = llyt_installments.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            case CODE_SALESCLERK_ASSURANCE:
                childView = llyt_assurances.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(messageEvent.getStrings()[2]);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(messageEvent.getStrings()[2]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the IMEI chosen in FragmentHelpRelevanceImei into the relevance field of the row
     * named by code and index. The code is the salesclerk code of the section the picker was
     * opened from; product rows have no relevance field and so no case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelevanceImeiEvent(RelevanceImeiEvent event) {
        int code = event.getCode();
        int index = event.getIndex();
        String relevanceImei = event.getImei();
        switch (code) {
            case CODE_SALESCLERK_COMBOS:
                TextView tv_relevanceImei = llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_INSTALLMENT:
                tv_relevanceImei = llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_ASSURANCE:
                tv_relevanceImei = llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            default:
                break;
        }
    }

    /**
     * Adds an installment row from the chooser's result, with clerk and relevance pickers like the
     * other sections (CODE_SALESCLERK_INSTALLMENT). Its amount has no watcher and is not part of
     * the order total.
     */
    private void addInstallmentViewItem(Intent data) {
        if (data != null) {
            final String productId = data.getStringExtra("productId");
            final String productFullName = data.getStringExtra("productFullName");
            String commRate = data.getStringExtra("commRate");
            final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
            TextView tv_clear = childView.findViewById(R.id.item_ordering_installment_tv_del);
            TextView tv_installmentId = childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = childView.findViewById(R.id.item_ordering_installment_tv_name);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_commRate = childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            tv_commRate.setText(commRate);
            // Deleting renumbers the remaining rows; no total changes, because installments are
            // not counted.
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    showSerialNumber(2);
                }
            });

            // whichHelp 3 with request 30 makes onActivityResult refresh this row's name, id and
            // commission rate.
            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderingActivity2.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 30);
                }
            });
            // Salespeople are pre-filled as clerk 1, which hasEmptyData requires for every
            // installment.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_INSTALLMENT, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_INSTALLMENT, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    showRelevanceImei(CODE_SALESCLERK_INSTALLMENT, index);
                }
            });
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * Offers only the IMEIs currently typed or scanned into product rows, skipping empty ones.
     * With none, a toast is shown instead of the picker. The picker answers with a
     * RelevanceImeiEvent carrying the code and index back.
     */
    private void showRelevanceImei(int code, int index) {
        int productCount = llyt_products.getChildCount();
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < productCount; i++) {
            View productChildView = llyt_products.getChildAt(i);
            TextView tv_relevanceImei = productChildView.findViewById(R.id.item_ordering_product_tv_imei);
            String relevanceImei = tv_relevanceImei.getText().toString();
            if (!TextUtils.isEmpty(relevanceImei)) {
                data.add(relevanceImei);
            }
        }
        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
        } else {
            FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
            frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
        }
    }

    /**
     * Adds an assurance row whose amount starts equal to the member unit price; the settlement
     * field shows only when retailDisplayTag is 1. Clerk and relevance pickers use
     * CODE_SALESCLERK_ASSURANCE, and the delete link renumbers the rows.
     */
    private void addAssuranceViewItem(Intent data) {
        if (data != null) {
            final String productId = data.getStringExtra("productId");
            final String productFullName = data.getStringExtra("productFullName");
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
            String policyProductId = data.getStringExtra("policyProductId");

            final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
            TextView tv_clear = childView.findViewById(R.id.item_ordering_assurance_tv_del);
            TextView tv_assuranceId = childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            TextView tv_assurance = childView.findViewById(R.id.item_ordering_assurance_tv_name);
            EditText et_unitPrice = childView.findViewById(R.id.item_ordering_assurance_et_price);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);
            EditText et_amount2 = childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            LinearLayout llyt_amount2 = childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
            TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);
            tv_policyProductId.setText(policyProductId);
            tv_assuranceId.setText(productId);
            tv_assurance.setText(productFullName);
            et_unitPrice.setText(mbUnitPrice);
            tv_amount.setText(mbUnitPrice);
            et_amount2.setText(cashUnitPrice);
            // A hidden settlement field still holds the cash price written above and is sent
            // unless it is empty.
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_assurances.removeView(childView);
                    showSerialNumber(3);
                }
            });

            // whichHelp 3 with request 40 makes onActivityResult refresh this row's product,
            // prices and policy id.
            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderingActivity2.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 40);
                }
            });

            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_ASSURANCE, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_ASSURANCE, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    showRelevanceImei(CODE_SALESCLERK_ASSURANCE, index);
                }
            });

            // The watcher is attached after the initial amount is set, so that first value is not
            // computed twice; the total is then refreshed once.
            llyt_assurances.addView(childView);
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);
            calculatorTotalMoney();
            showSerialNumber(3);
        }
    }

    /**
     * Keeps an assurance amount equal to unit price × 1. An empty price sets 0.00, a price with a
     * leading or trailing '.' is skipped until complete, and the total follows each accepted
     * change.
     */
    private void setAssuranceDataChangeListener(EditText et_unitPrice, final TextView tv_amount) {
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String unitPrice = s.toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    tv_amount.setText("0.00");
                    calculatorTotalMoney();
                } else {
                    if (unitPrice.charAt(0) == '.' || unitPrice.charAt(unitPrice.length() - 1) == '.') {

                    } else {
                        tv_amount.setText(ArithUtils.mul5(unitPrice, 1 + ""));
                        //计算总金额
                        calculatorTotalMoney();
                    }
                }
            }
        };
        et_unitPrice.addTextChangedListener(watcher1);
    }

    private void showListDialog() {
        final String[] items = getResources().getStringArray(R.array.receipt_money_succeeded_options);
        AlertDialog.Builder listDialog =
                new AlertDialog.Builder(this);
        listDialog.setTitle("订单提交成功！");
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(OrderingActivity2.this, "你点击了" + items[which], Toast.LENGTH_SHORT).show();
            }
        });
        listDialog.show();
    }

    /**
     * Looks up an IMEI through imei/getImeiInventoryAndSalePriceList and fills the product row at
     * index with its product, price, quantity and warehouse. The progress dialog is the task's own
     * for typed or intent IMEIs, and loadingDialog2 for scans, chosen by the activity's isScan
     * flag. The row is fetched in onPostExecute by its index, so it must still exist then.
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {

        private int index;
        private String imei;
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private ImeiInfo imeiInfo;

        public QueryImeiTask(int index, String imei) {
            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isScan is read when the task starts; onActivityResult sets it just before executing
            // a scan query.
            if (!isScan) {
                loadingDialog = new LoadingDialog();
                loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // Unlike the order requests, this query uses the current date at call time, not
                // the screen's fixed businessDate.
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                data.put("imei", imei);
                data.put("queryTag", 0);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    JSONObject item;
                    // An empty result still counts as success, but leaves imeiInfo null, which
                    // leads to the not-found toast and a cleared row.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    // When several entries come back, the loop keeps only the last one.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        item = jsonArray.getJSONObject(i);
                        imeiInfo = GsonUtils.gsonToBean(item.toString(), ImeiInfo.class);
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
            // A scan query dismisses loadingDialog2 only when its dialog is actually showing;
            // otherwise the task's own dialog, if any, is dismissed.
            if (OrderingActivity2.this.isScan) {
                if (loadingDialog2 != null) {
                    if (loadingDialog2.getDialog() != null && loadingDialog2.getDialog().isShowing()) {
                        loadingDialog2.dismiss();
                        loadingDialog2 = null;
                    }
                }
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            // Reset here so the next typed query is not mistaken for a scan.
            isScan = false;
            View childView = llyt_products.getChildAt(index);
            EditText et_imei = childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            if (success) {
                // A hit locks the product name so it cannot be picked again for this IMEI, and
                // formats the price to two decimals through ArithUtils.format4. Setting price and
                // quantity fires the row's watchers, which recompute the amount and the total.
                if (imeiInfo != null) {
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_qty.setText(imeiInfo.getQty() + "");
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());
                    tv_product.setEnabled(false);
                    et_imei.setEnabled(true);
                    et_imei.setHint(getString(R.string.hint_input_imei));
                } else {
                    // A miss resets the row to blank with quantity 1 and unlocks the product name.
                    Toast toast = Toast.makeText(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    et_imei.setText(null);
                    tv_product.setText(null);
                    tv_productId.setText(null);
                    et_price.setText(null);
                    et_qty.setText("1");
                    tv_amount.setText(null);
                    tv_warehouse.setText(null);
                    tv_warehouseId.setText(null);
                    tv_product.setEnabled(true);
                    if (!et_imei.isEnabled()) {
                        et_imei.setEnabled(true);
                        et_imei.setHint(getString(R.string.hint_input_imei));
                    }
                }
            } else {
                //请求失败
                tv_product.setEnabled(true);
                // On failure the product name is unlocked. When the server message contains 串号不存在,
                // the IMEI text is also cleared before the message is shown.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    if (mResultMsg.contains("串号不存在")) {
                        //串号不存在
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
     * Fetches the user's menu list from user/getMenuList and sets hasPermission when an entry is
     * named 收款. On success, isVerified becomes true; with rights and a bill id, the task closes
     * the success dialog and opens the receipt screen just as the dialog's left button does.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {

        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This loading dialog cannot be closed by touching outside it, so the user waits for
            // the menu check.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String response = null;
            try {
                JSONObject sysparams = new JSONObject();
                sysparams.put("bigGsdm", MainActivity.gsdm);
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", new JSONObject());

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                response = OkHttpUtils.post(1, jsonObject.toString());


                JSONObject json = new JSONObject(response);
                // A failed reply leaves isVerified false, so the next tap on the receipt button
                // asks again.
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                        String menuName = jsonObject2.getString("menuName");
                        // A single matching entry is enough; the loop does not stop, but later
                        // entries cannot clear the flag.
                        if ("收款".equals(menuName)) {
                            hasPermission = true;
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
            loadingDialog.dismiss();
            if (success) {
                isVerified = true;
                if (hasPermission) {
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        // The success dialog is only dismissed if it is still showing, since the
                        // user may have left it meanwhile.
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.dismiss();
                            successDialog = null;
                        }
                        String amounts = tv_totalMoney.getText().toString().replace("￥", "");
                        Intent it = new Intent(OrderingActivity2.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        startActivity(it);
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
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
