/*
 * Shows an existing retail order for editing: it wires the customer, member, birthday, card-type
 * and business sections to one click handler, then loads the order through OrderInfoTask using the
 * ids passed in the launching Intent. Picker screens for member, member registration, combos,
 * installments and assurance are opened with startActivityForResult. Destructive or final actions
 * (clearing customer or product data, confirming the change) go through a ClearDialog prompt
 * instead of acting at once. BaseTools.isOldErp() picks between two UI variants in several places,
 * and EventBus delivery is active only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import com.dalvetra.salesassistant.domain.OrderModify;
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
 * The activity is its own click listener for every view registered in onCreate and its own
 * ClearDialog.OnExecuteListener, so both clicks and dialog confirmations are handled here.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

	private static final String TAG = "info-ordering-->>>";

	/**
	 * Dismissed and set to null by AllMenuTask before it leaves the screen, so no dialog window is
	 * left open on a finished activity.
	 */
	private Dialog successDialog;

	/**
	 * Loading dialog owned by the activity for scan lookups; when isScan is true, QueryImeiTask
	 * dismisses it and sets it to null, so whoever sets isScan must have shown it first.
	 */
	private LoadingDialog loadingDialog2;

	/**
	 * Name and id of the type chosen through a CARDTYPE_HELP_CODE MessageEvent; both are always written
	 * together so they stay paired.
	 */
	private TextView tv_card_type; // 证件类型
	/**
	 * Holds the card type id next to the visible name in tv_card_type; both are sent only when
	 * BaseTools.isOldErp() is false.
	 */
	private TextView tv_card_typeId; // 证件类型ID
	private EditText et_idcard, et_phone; // 证件号 电话
	/**
	 * Shown with a leading "￥"; AllMenuTask strips that symbol before passing the text on as the
	 * amount to collect.
	 */
	private TextView tv_totalMoney; // 总费用
	private EditText et_memberName;
	/*会员信息*/
	private EditText et_memberPhone;
	private EditText et_headRemark; // 订单备注
	private TextView tv_total_points, tv_current_points; // 累计积分
	/**
	 * Order-level inputs; et_use_points holds the points the member wants to spend, and it is
	 * checked against tv_current_points.
	 */
	private EditText et_use_points; // 使用积分
	/**
	 * Each container holds one inflated row per line item, and rows are read back through their
	 * child view IDs rather than from a separate model.
	 */
	/**
	 * Product rows whose item_ordering_product_tv_imei text supplies the choices offered by
	 * showRelevanceImei.
	 */
	private LinearLayout llyt_products; // 商品list
	/**
	 * The order of children in these three layouts is the index that row handlers send out and
	 * that updateViewItem reads back.
	 */
	/**
	 * Each child of these containers is one inflated row. Events address a row by its child
	 * position, so removing a row shifts the index of every row after it.
	 */
	private LinearLayout llyt_combos;//套餐明细条目
	/**
	 * Holds one child view per installment row; positions shift when an earlier row is removed,
	 * which is why handlers recompute them on each click.
	 */
	private LinearLayout llyt_installments;//分期品条目
	/**
	 * Holds one child view per insurance row; a row's position here is the index sent to pickers
	 * and dialogs opened from it.
	 */
	private LinearLayout llyt_assurances;//保险条目

	/**
	 * When the loaded order has an empty product list, the view two levels above this checkbox is
	 * made visible instead of adding rows.
	 */
	private CheckBox cb_product;

	private RadioGroup rdg_sex; // 性别
	private RadioButton rbtn_man, rbtn_woman;
	private TextView tv_birthday; // 会员生日
	private EditText et_card_no; // 会员卡号

	/**
	 * Created once and shared by all combo rows; setIndex re-targets it to the tapped row before
	 * each show.
	 */
	/**
	 * One dialog is shared by every combo row. Its index is reset on each open so the choice lands
	 * on the row that opened it.
	 */
	private FragmentHelpCustType fragmentHelpCustType;
	/**
	 * hasPermission is set to true in the background once any menu entry is named "收款", and the
	 * shown code never resets it. isVerified becomes true after any successful menu request,
	 * whatever the permission result.
	 */
	/**
	 * Set to true for system users after a successful save.
	 */
	private boolean hasPermission; // 是否有收款权限
	/**
	 * True once the permission lookup has run; with hasPermission still false it means the user
	 * lacks the receipt right, so no further lookup is started.
	 */
	private boolean isVerified; // 是否拿到了收款权限

	/**
	 * Set only on the scan path in onActivityResult, before QueryImeiTask starts.
	 */
	/**
	 * Chooses which loading dialog QueryImeiTask uses; onPostExecute always sets it back to false,
	 * so each later lookup uses the task's own dialog unless a caller sets it again.
	 */
	private boolean isScan;
	/**
	 * Set when a scan result arrives so that onResumeFragments shows the loading dialog once, and
	 * reset there so it is not shown again on the next resume.
	 */
	private boolean mShowDialog;

	/**
	 * Sent unchanged as the head "businessDate"; the serial lookup sends the current date instead.
	 */
	private String businessDate;

	// 设备默认提供的日期监听接口
	private DatePickerDialog.OnDateSetListener dateListener;

	private DatePickerDialog datePickerDialog;
	/**
	 * Reused by every date handler, so it must be initialised before any date field is tapped.
	 */
	/**
	 * Shared by all date pickers and their click handlers. A click loads the row's date into it
	 * before the dialog is shown, and onDateSet writes the picked date back. It therefore holds
	 * the last date loaded or picked in any row. It must be non-null before addComboViewItem2
	 * runs, because setListener reads it.
	 */
	private Calendar calendar; // 用于获取日期
	/**
	 * Bill id taken from the save response in the newer ERP mode and handed to BillApproveTask; it
	 * stays unset in the old ERP mode.
	 */
	private String billId;
	/**
	 * Only used to prefill the first product row, and only when both productId and fullName are
	 * non-empty.
	 */
	private String productId;
	private String fullName;
	/**
	 * Never read in the shown code; the delete handler declares a local id that hides this field.
	 */
	/**
	 * id is set from the loaded head's id. billId must already be set before either task runs:
	 * OrderInfoTask sends it as the bill to fetch, and AllMenuTask refuses to continue when it is
	 * empty.
	 */
	/**
	 * Id of the order being modified; sent as the head "id" so the server check knows which order
	 * this is.
	 */
	/**
	 * Order head id, sent as head.id so the server updates this bill; it also travels with
	 * businessDate, member data and headRemark, which are sent unchanged.
	 */
	private String id;
	/**
	 * Sent unchanged as the head "memberId"; the check task never reads it from a view.
	 */
	private String memberId; // 会员id
	private String memberName; // 会员名称
	/**
	 * Sent as the head "mobilePhone" next to "phone", which is read from et_phone at check time.
	 */
	private String mobilePhone;
	/**
	 * hasEmptyData declares locals named productId and id inside its loops, so it never writes
	 * these two fields; it only assigns headRemark, memberName and mobilePhone.
	 */
	/**
	 * Order-level remark, sent unchanged as the head "remark".
	 */
	private String headRemark;
	/**
	 * Stays -1 while no sex is chosen; clearMemberInfo puts it back to -1 together with clearing
	 * the radio group.
	 */
	/**
	 * -1 means no sex chosen, and then the head omits "sex"; once a button has been checked the
	 * value stays, because onPreExecute only overwrites it when one of the two buttons is checked.
	 */
	/**
	 * Shared activity state: -1 means no sex chosen, and the head then omits the sex key.
	 * onPreExecute only sets 1 or 0 and never resets it to -1, so once a choice has been made it
	 * stays in effect for later submissions.
	 */
	private int sex = -1;

	/**
	 * Rebuilt from the row views by hasEmptyData; each holds one RetailDetail per row, in screen
	 * order.
	 */
	/**
	 * Rows with an empty id are sent as additions and rows with an id as updates, so a row created
	 * on this screen must keep its id empty until the order is saved.
	 */
	//商品
	private List<RetailDetail> productLists; // 商品list
	//套餐
	private List<RetailDetail> comboLists; // 套餐
	//分期
	private List<RetailDetail> installmentLists; // 分期购
	//保障
	private List<RetailDetail> assuranceLists; // 保障

	/**
	 * Created empty at construction, so these lists are never null and can be appended to before
	 * any order data arrives.
	 */
	/**
	 * Gets the tv_id text of each deleted product row. tv_id is only set from a loaded detail, so
	 * rows added blank contribute nothing.
	 */
	/**
	 * Ids of rows removed from the order, one list per category; each string becomes one {"id":
	 * ...} object in that category's delDetails.
	 */
	/**
	 * Ids of existing product rows the user removed; each one becomes an {"id": ...} entry under
	 * productDetails.delDetails. The combo, installment and assurance lists below follow the same
	 * rule for their own sections.
	 */
	private List<String> productDelLists = new ArrayList<>();
	/**
	 * 套餐删除列表
	 */
	private List<String> comboDelLists = new ArrayList<>();
	/**
	 * Collects the ids of installment rows loaded from the existing order that the user removed.
	 * Only rows built by addInstallmentViewItem2 set tv_id, so rows added from a picker never
	 * contribute here.
	 */
	private List<String> installmentDelLists = new ArrayList<>();
	/**
	 * Holds the server ids of insurance rows the user deleted. A row whose id text is empty is
	 * removed from the screen without being added here.
	 */
	private List<String> assuranceDelLists = new ArrayList<>();

	/**
	 * Codes the row pickers carry back in their EventBus events; onMessageEvent and
	 * onRelevanceImeiEvent use them to find the container and field the choice belongs to.
	 */
	private static final int CODE_SALESCLERK_PRODUCT = 41;
	private static final int CODE_SALESCLERK_COMBOS = 42;
	private static final int CODE_SALESCLERK_INSTALLMENT = 43;
	private static final int CODE_SALESCLERK_ASSURANCE = 44;
	private static final int CODE_COMBOS_YWTYPE = 45;
	private static final int CODE_COMBOS_SUPPIERCUST = 46;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_modify2);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);

		// The back button goes through the shared onClick, which finishes the activity for
		// common_ibtn_back.
		ibtn_back.setOnClickListener(this);

		tv_title.setText("零售开单-修改");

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

		// 指定是老版本还是新版本，并显示相应的界面
		if (BaseTools.isOldErp()) {
			// On the old ERP the virtual product section is hidden entirely rather than left
			// empty.
			llyt_virtual_product.setVisibility(View.GONE);
		}

		tv_company.setText(MainActivity.companyName);
		tv_name.setText(MainActivity.realName);

		// Keeps only the date part of the current day, formatted with the pattern yyyy-MM-dd.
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

		// 指定是老版本还是新版本，并显示相应的界面
		if (BaseTools.isOldErp()) {
			// On the old ERP the card type is fixed to an ID card and no listener is attached, so
			// the type cannot be changed; only the new ERP opens FragmentHelpCardType on click.
			tv_card_type.setText("身份证");
		} else {
			tv_card_type.setOnClickListener(this);
		}

		// Must run before any birthday click, because onClick uses calendar and datePickerDialog
		// without a null check.
		setListener();

		Intent it = getIntent();
		productId = it.getStringExtra("productId");
		fullName = it.getStringExtra("fullName");
		billId = it.getStringExtra("billId");
		id = it.getStringExtra("id");

		// Started last, after the Intent extras are stored in the fields, so the task can rely on
		// billId, id, productId and fullName being set.
		new OrderInfoTask().execute();
	}

	private void setListener() {
		// Starts at the current moment; it then tracks the last picked birthday so the picker
		// reopens on that date.
		calendar = Calendar.getInstance();

		dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {

				// DatePicker months are zero-based, so one is added, and single digits are
				// zero-padded: month 2 and day 5 become -03-05.
				tv_birthday.setText(new StringBuilder()
						.append(year).append("-")
						.append((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
						.append("-")
						.append(day > 9 ? day : "0" + day));
				// The raw zero-based month is stored, matching what Calendar and the dialog expect
				// when the date is read back.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		};

		// Built once and reused; each later opening only calls updateDate on it.
		datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registration is paired with the unregister in onStop, so events reach this activity only
		// while it is started and every register has exactly one matching unregister.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	@Override
    public void onClick(View v) {
        // This local id shadows the field id that holds the Intent extra, so the field is never
        // read inside this method.
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.ordering_tv_clear) { // 清空客户信息
            // The numbers 1, 2 and 3 given to ClearDialog.newInstance tell apart the
            // clear-customer, clear-products and confirm-modify prompts that share the tag
            // ExecuteDialog.
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息", "确定要清空客户信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_tv_vip) { // 选择会员
            Intent it = new Intent(this, HelpVipActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 50);
        } else if (id == R.id.ordering_tv_vip_register) { // 新增会员
            // When isSystem is 1 the menu permission check is skipped entirely; any other value
            // falls through to the stored menu list.
            if (1 == MainActivity.isSystem) { // 系统管理员特权，不需要验证权限
                Intent it;
                if (BaseTools.isOldErp()) {
                    it = new Intent(this, VipRegisterActivity2.class);
                } else {
                    it = new Intent(this, VipRegisterActivity.class);
                }
                it.putExtra("fromOrdering", true);
                startActivityForResult(it, 70);
            } else {
                // The permitted menus are stored as JSON under the key menu; a missing or empty
                // value is treated as no permission and ends at the toast below.
                String menuString = (String) SPUtils.get(this, "menu", "");
                if (!TextUtils.isEmpty(menuString)) {
                    boolean isAuthorized = false;
                    // 设置了权限，检测是否有会员菜单的权限
                    List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);
                    // Authorization needs only one menu whose name equals the member menu name
                    // exactly; the loop stops at the first match.
                    for (Menu menu : menuList) {
                        if ("会员".equals(menu.getMenuName())) {
                            isAuthorized = true;
                            break;
                        }
                    }
                    if (!isAuthorized) { // 此用户没有权限访问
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
                    // The return keeps the flow from reaching the no-permission toast after a
                    // successful launch.
                    return;
                }
                // Reached only when no menu JSON is stored at all.
                Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.ordering_tv_birthday) {
            // The picker is re-seeded from calendar on every opening, so after a pick it shows
            // that date instead of today.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();
        } else if (id == R.id.ordering_tv_card_type) { // 证件类型
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
            fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ordering_cb_combos) { // 组合套餐
            Intent it = new Intent(this, CombosActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 20);
        } else if (id == R.id.ordering_cb_installment) { // 分期付款
            Intent it = new Intent(this, InstallmentActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 30);
        } else if (id == R.id.ordering_cb_assurance) { // 保险业务
            Intent it = new Intent(this, AssuranceActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 40);
        } else if (id == R.id.ordering_cb_product) { // 商品
            // Adds the first product row, then hides the checkbox's grandparent container so this
            // entry point cannot be used again; further rows come from the row's own add button.
            addProductViewItem(null);
            ((View) cb_product.getParent().getParent()).setVisibility(View.GONE);
        } else if (id == R.id.item_ordering_product_tv_add) {
            // Same row creation as the first product, triggered from inside an already added
            // product row.
            addProductViewItem(null);
        } else if (id == R.id.item_ordering_product_tv_clear) { // 清空商品信息
            ClearDialog clearDialog = ClearDialog.newInstance(2, "清空商品信息", "确认要清空全部商品信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_btn_commit) { // 确认修改
            // The confirmation prompt appears only when hasEmptyData() returns false; otherwise
            // nothing further happens in this method.
            if (!hasEmptyData()) {
                ClearDialog clearDialog = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认修改订单吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认修改");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
            }

        }
    }

    /*
     * Validates an order-modification form and converts its rows into RetailDetail objects.
     * hasEmptyData first reads the member fields and checks the points request. It then walks four row
     * containers in a fixed order: products, combos, installments, assurances. It stops at the first
     * invalid value with a toast and returns true. Each section resets its list just before filling
     * it, so after an early return the lists for later sections still hold what an earlier call left,
     * or null on the first call. Only a false result guarantees that all four lists and the head
     * fields describe the current screen.
     */
    /**
     * Form state lives in the view fields below; the list and String fields are outputs that
     * hasEmptyData rewrites on every call.
     */

    /**
     * Checks the entered order form and, when it is valid, collects the product, combo,
     * installment and assurance lines into lists. Returns true when something is missing or invalid.
     */
    private boolean hasEmptyData() {
        // All spaces are stripped, not just the ends, so "138 0000 1111" becomes "13800001111";
        // the same applies to the member name.
        mobilePhone = et_memberPhone.getText().toString().replace(" ", "");
        memberName = et_memberName.getText().toString().replace(" ", "");

        //使用积分时必须先选择会员；输入积分超过当前积分时，弹出提示并清空输入。
        String usePoints = et_use_points.getText().toString();
        // The points check runs only when something was typed, so an empty points field skips both
        // the member and balance checks.
        if (!TextUtils.isEmpty(usePoints)) {
            if (TextUtils.isEmpty(memberName)) {
                BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
                return true;
            }

            String currentPoint = tv_current_points.getText().toString();
            // The string returned by ArithUtils.sub(currentPoint, usePoints) is parsed as an int,
            // and a negative result means the request exceeds the balance; with 100 current and
            // 150 requested the result is -50 and the form is rejected.
            int remainingPoints = Integer.parseInt(ArithUtils.sub(currentPoint, usePoints));
            if (remainingPoints < 0) {
                BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + currentPoint + "】!", Toast.LENGTH_SHORT);
                // The rejected points entry is cleared so the next submit does not repeat the same
                // error.
                et_use_points.setText(null);
                return true;
            }
        }

        // Unlike the per-row remarks below, the head remark is stored without trim().
        headRemark = et_headRemark.getText().toString();

        //商品
        productLists = new ArrayList<>();
        // Rows are read by position, so the 1-based number in each toast (i + 1) matches the row's
        // visual order in the container.
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View itemView = llyt_products.getChildAt(i);
            TextView tv_product = itemView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = itemView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = itemView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = itemView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = itemView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = itemView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = itemView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            EditText et_imei = itemView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            EditText et_remark = itemView.findViewById(R.id.item_ordering_product_et_remark);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_product_tv_id);

            // Name, price and quantity are required on every product row under both ERP modes.
            String product = tv_product.getText().toString();
            if (TextUtils.isEmpty(product)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String price = et_price.getText().toString();
            if (TextUtils.isEmpty(price)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String qty = et_qty.getText().toString();
            if (TextUtils.isEmpty(qty)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String warehouse = tv_warehouse.getText().toString();
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            // Old ERP requires the clerk 1 name on every row but the clerk 1 ID only on the first
            // row, and does not require a warehouse. New ERP requires the warehouse and both clerk
            // 1 fields on every row. For example, a second row with a clerk name but no ID passes
            // under old ERP and fails under new ERP.
            if (BaseTools.isOldErp()) {//以前的erp， 另外判断是否是第一个， 第一个商品店员为必填项
                if (TextUtils.isEmpty(salesclerk1) || (TextUtils.isEmpty(salesclerkId1) && i == 0)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            } else {//现在的erp
                if (TextUtils.isEmpty(warehouse)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
                if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            }

            // This local shadows the productId field, which keeps its previous value.
            String productId = tv_productId.getText().toString();
            String warehouseId = tv_warehouseId.getText().toString();
            // The line amount is taken as displayed and is not recomputed from price and quantity
            // here.
            String amount = tv_amount.getText().toString();
            // The IMEI is not trimmed, so the duplicate check below compares it exactly, spaces
            // included.
            String imei = et_imei.getText().toString();

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            String remark = et_remark.getText().toString().trim();
            String id = tv_id.getText().toString();

            // Clerk, remark and row ID are not constructor arguments and are set afterwards; the
            // row ID comes from the hidden tv_id view.
            RetailDetail detail = new RetailDetail(imei, qty, price, amount, warehouseId, warehouse, productId, product);
            detail.setSalesId(salesclerkId1);
            detail.setSalesName(salesclerk1);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setRemark(remark);
            detail.setId(id);
            productLists.add(detail);
        }

        // Duplicate IMEIs are checked only after every product row has passed its field checks, so
        // a missing field on a later row is reported first. Empty IMEIs are skipped, so several
        // rows without IMEI are allowed.
        for (int i = 0; i < productLists.size(); i++) {
            String number = productLists.get(i).getImei();
            // j runs from the end down to i + 1, so the first duplicate found pairs the earliest
            // row with its farthest match; with IMEIs A, B, A the message names items 1 and 3.
            for (int j = productLists.size() - 1; j > i; j--) {
                if (!TextUtils.isEmpty(number) && number.equals(productLists.get(j).getImei())) {
                    BaseTools.showToastCenter(getApplicationContext(), "串号：" + number + ",在第" + (i + 1) + "项和第" + (j + 1) + "项商品信息中重复", Toast.LENGTH_LONG);
                    return true;
                }
            }
        }

        //套餐
        comboLists = new ArrayList<>();
        // Combo rows need a number, amount, settlement amount, points, settlement unit and clerk
        // 1; the name, type and dates are optional here.
        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View itemView = llyt_combos.getChildAt(i);
            EditText et_mobile = itemView.findViewById(R.id.item_ordering_combos_et_mobile);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_combos_tv_name_id);
            TextView tv_name = itemView.findViewById(R.id.item_ordering_combos_tv_name);
            EditText et_amount = itemView.findViewById(R.id.item_ordering_combos_et_amount1);
            EditText et_amount2 = itemView.findViewById(R.id.item_ordering_combos_et_amount2);
            TextView tv_typeId = itemView.findViewById(R.id.item_ordering_combos_tv_type_id);
            TextView tv_type = itemView.findViewById(R.id.item_ordering_combos_tv_type);
            TextView tv_date = itemView.findViewById(R.id.item_ordering_combos_tv_date);
            EditText tv_remark = itemView.findViewById(R.id.item_ordering_combos_tv_remark);

            TextView tv_jsdwId = itemView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
            TextView tv_jsdw = itemView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            TextView tv_ywTypeId = itemView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
            TextView tv_ywType = itemView.findViewById(R.id.item_ordering_combos_tv_ywtype);
            TextView tv_relevanceImei = itemView.findViewById(R.id.item_ordering_combos_tv_glimei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);

            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);

            EditText et_point = itemView.findViewById(R.id.item_ordering_combos_et_point);

            TextView tv_combo_id = itemView.findViewById(R.id.item_ordering_combos_tv_id);
            TextView tv_policyProductId = itemView.findViewById(R.id.item_ordering_combos_tv_policy_id);

            String mobile = et_mobile.getText().toString();
            if (TextUtils.isEmpty(mobile)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String amount1 = et_amount.getText().toString();
            if (TextUtils.isEmpty(amount1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String amount2 = et_amount2.getText().toString();
            if (TextUtils.isEmpty(amount2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String point = et_point.getText().toString();
            if (TextUtils.isEmpty(point)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // The points text is rejected when it starts with '.', when it is a lone '-', when it
            // contains "-.", or when it ends with '.'. For example ".5", "-", "-.5" and "5." fail,
            // while "-5" and "5.5" pass.
            if (point.charAt(0) == '.') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            }
            if (point.length() == 1 && point.charAt(0) == '-') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            }
            // A single '.' was already caught by the leading-dot check, so the trailing-dot check
            // only needs strings of two or more characters.
            if (point.length() >= 2) {
                if (point.contains("-.")) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                    return true;
                } else {
                    if (point.charAt(point.length() - 1) == '.') {
                        BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                        return true;
                    }
                }
            }


            String type = tv_type.getText().toString();
            // The end-date view is looked up only now, after the points checks, because nothing
            // earlier uses it.
            TextView tv_endDate = itemView.findViewById(R.id.item_ordering_combos_tv_end_date);
            String openingDate = tv_date.getText().toString();
            String endingDate = tv_endDate.getText().toString();

            // 开通日期必须小于等于结束日期
            if (!TextUtils.isEmpty(openingDate) && !TextUtils.isEmpty(endingDate)) {
                // A true result from compareDate is treated as the opening date lying after the
                // ending date. The comparison runs only when both dates are filled, so a row with
                // either date blank is accepted.
                boolean openDateBig = FormatUtils.compareDate(openingDate, endingDate);
                if (openDateBig) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
                    return true;
                }
            }

            String jsdw = tv_jsdw.getText().toString();
            String jsdwId = tv_jsdwId.getText().toString();
            // Both the displayed settlement unit and its hidden ID must be present; a name shown
            // without an ID is still rejected.
            if (TextUtils.isEmpty(jsdw) || TextUtils.isEmpty(jsdwId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId = tv_salesclerkId1.getText().toString();
            String salesclerk = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk) || TextUtils.isEmpty(salesclerkId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String policyProductId = tv_policyProductId.getText().toString();
            String id = tv_id.getText().toString();
            String name = tv_name.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String typeId = tv_typeId.getText().toString();
            String remark = tv_remark.getText().toString().trim();

            String ywTypeId = tv_ywTypeId.getText().toString();
            String ywType = tv_ywType.getText().toString();
            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            String combo_id = tv_combo_id.getText().toString();

            // amount1 is passed in both the first and third positions, with the literal "1"
            // between them, and the settlement amount and business number follow.
            RetailDetail detail = new RetailDetail(amount1, "1", amount1, id, name, amount2, mobile, type, typeId, openingDate, remark);
            detail.setCcTypeId(ywTypeId);
            detail.setCcTypeName(ywType);
            detail.setSupplierCustId(jsdwId);
            detail.setSupplierCustName(jsdw);
            detail.setRelevanceImei(relevanceImei);
            detail.setSalesId(salesclerkId);
            detail.setSalesName(salesclerk);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setPoint(point);
            // The item ID read from tv_id goes into the constructor, while setId receives the
            // row's own ID from tv_combo_id; the installment and assurance rows below split the
            // two IDs the same way.
            detail.setId(combo_id);
            detail.setPolicyProductId(policyProductId);
            // The ending date is not a constructor argument, so it is set separately here.
            detail.setEndingDate(endingDate);
            comboLists.add(detail);
        }

        //分期
        installmentLists = new ArrayList<>();
        // Installment rows need an amount, a bill number and clerk 1; the name is read but never
        // checked.
        for (int i = 0; i < llyt_installments.getChildCount(); i++) {
            View itemView = llyt_installments.getChildAt(i);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_name = itemView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = itemView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_bill = itemView.findViewById(R.id.item_ordering_installment_et_bill);
            EditText et_remark = itemView.findViewById(R.id.item_ordering_installment_tv_remark);
            TextView tv_relevanceImei = itemView.findViewById(R.id.item_ordering_installment_tv_glimei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_installment_id = itemView.findViewById(R.id.item_ordering_installment_tv_id);

            String name = tv_name.getText().toString();

            String amount = et_amount.getText().toString();
            if (TextUtils.isEmpty(amount)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String bill = et_bill.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId = tv_salesclerkId1.getText().toString();
            String salesclerk = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk) || TextUtils.isEmpty(salesclerkId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String id = tv_id.getText().toString();
            String installment_id = tv_installment_id.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String remark = et_remark.getText().toString().trim();

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            // The constructor gets the item ID, name, amount and remark. The bill number is stored
            // through setKeyPhone because that constructor has no slot for it.
            RetailDetail detail = new RetailDetail(id, name, amount, remark);
            detail.setKeyPhone(bill);
            detail.setRelevanceImei(relevanceImei);
            detail.setSalesId(salesclerkId);
            detail.setSalesName(salesclerk);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setId(installment_id);
            installmentLists.add(detail);
        }

        //保障服务
        assuranceLists = new ArrayList<>();
        // Assurance rows need a price, a bill number and clerk 1. The amount comes from a TextView
        // and is not checked.
        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View itemView = llyt_assurances.getChildAt(i);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            TextView tv_name = itemView.findViewById(R.id.item_ordering_assurance_tv_name);
            EditText et_price = itemView.findViewById(R.id.item_ordering_assurance_et_price);
            TextView tv_amount = itemView.findViewById(R.id.item_ordering_assurance_tv_amount);
            EditText et_bill = itemView.findViewById(R.id.item_ordering_assurance_et_bill);
            EditText et_remark = itemView.findViewById(R.id.item_ordering_assurance_tv_remark);
            TextView tv_relevanceImei = itemView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            TextView tv_assurance_id = itemView.findViewById(R.id.item_ordering_assurance_tv_id);
            EditText et_amount2 = itemView.findViewById(R.id.item_ordering_assurance_et_amount2);
            TextView tv_policyProductId = itemView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            String name = tv_name.getText().toString();
            String price = et_price.getText().toString();
            if (TextUtils.isEmpty(price)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String bill = et_bill.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String amount2 = et_amount2.getText().toString();
            // A blank settlement amount defaults to "0.00", so setSettleAmounts below never
            // receives an empty string.
            if (TextUtils.isEmpty(amount2)) {
                amount2 = "0.00";
            }

            String policyProductId = tv_policyProductId.getText().toString();
            String id = tv_id.getText().toString();
            String assurance_id = tv_assurance_id.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String amount = tv_amount.getText().toString();
            String remark = et_remark.getText().toString().trim();

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            RetailDetail detail = new RetailDetail(price, amount, id, name, bill, remark);
            detail.setRelevanceImei(relevanceImei);
            detail.setSalesId(salesclerkId1);
            detail.setSalesName(salesclerk1);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setId(assurance_id);
            detail.setSettleAmounts(amount2);
            detail.setPolicyProductId(policyProductId);
            assuranceLists.add(detail);
        }

        // The empty-form check runs after all four loops, which do nothing when their containers
        // have no children. It is still reached only after the points check has passed, so points
        // typed without a member are reported before the missing rows.
        if (llyt_products.getChildCount() == 0 && llyt_combos.getChildCount() == 0
                && llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) {
            BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
            return true;
        }

        // 有串号商品时，每个套餐都必须关联串号
        for (int i = 0; i < productLists.size(); i++) {
            if (TextUtils.isEmpty(productLists.get(i).getImei())) {
                continue;
            }
            // The inner scan repeats for each product with an IMEI, but the first blank link
            // returns immediately, so the outcome is the same as one pass.
            for (int j = 0; j < comboLists.size(); j++) {
                if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
                    BaseTools.showToast(getApplicationContext(), "第" + (j + 1) + "个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }

        // Reaching here means every row passed, and all four lists and the head fields now reflect
        // the current screen.
        return false;
    }


	/*
	 * Drives the edit screen of a retail order: member details, product rows and combo, installment
	 * and assurance lists that are filled from helper screens, a camera scan for IMEI codes, and the
	 * follow-up choices shown after a save. onActivityResult is the hub. Each request code routes
	 * returned data into a row updater or a list adder. A scan sets flags that onResumeFragments reads
	 * later to show a loading dialog. The two success dialogs share one Dialog field. Their buttons
	 * reset the form through clearMemberInfo and clearProducts, or leave for another screen.
	 * hasPermission and isVerified decide whether the receipt step may open.
	 */

	/**
	 * 清空所有的产品
	 */
	private void clearProducts() {
		// With no rows there is nothing to reset, so the whole method does nothing.
		if (llyt_products.getChildCount() != 0) {
			// Keeps the first row and drops the rest. With 4 rows, removeViews(1, 3) leaves only
			// row 0, which is then blanked in place so the product list always keeps one input
			// row.
			llyt_products
					.removeViews(1, llyt_products.getChildCount() - 1);
			View childView = llyt_products.getChildAt(0);
			EditText et_imei = (EditText) childView
					.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_product = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_productId = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) childView
					.findViewById(R.id.item_ordering_product_et_price);
			EditText et_qty = (EditText) childView
					.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_amount);
			TextView tv_warehouseId = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			TextView tv_warehouse = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_salesclerkId1 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerkId2 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) childView
					.findViewById(R.id.item_ordering_product_et_remark);
			TextView tv_id = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_id);
			ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
			tv_id.setText(null);
			et_imei.setText(null);
			tv_product.setText(null);
			tv_productId.setText(null);
			et_price.setText(null);
			// The quantity goes back to 1 rather than empty, the same value a row gets when its
			// product needs an IMEI.
			et_qty.setText("1");
			tv_amount.setText(null);
			tv_warehouse.setText(null);
			tv_warehouseId.setText(null);
			tv_salesclerkId1.setText(null);
			tv_salesclerkId2.setText(null);
			tv_salesclerk1.setText(null);
			tv_salesclerk2.setText(null);
			et_remark.setText(null);
			// Undoes the locked state setDataReturnValues gives the IMEI field when the chosen
			// product has no IMEI.
			et_imei.setEnabled(true);
			et_imei.setHint(getString(R.string.hint_input_imei));
			et_imei.setText(null);
			ibtn_scan.setVisibility(View.VISIBLE);
			// Also clears IMEI links held outside this row, using index 1 and a null code.
			clearRelevanceImei(1, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For product help the resultCode is not a status but the index of the product row to
		// fill; setDataReturnValues reads it as a child position.
		case 10:
			setDataReturnValues(data, resultCode);
			break;
		// Requests 20, 30 and 40 share one rule: whichHelp 3 means an existing entry was edited
		// and is updated in list 1, 2 or 3 (combos, installments, assurances); any other value
		// appends a new entry.
		case 20:
			if (data != null) {
				int whichHelp = data.getIntExtra("whichHelp", -1);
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
			// 查询会员
			if (resultCode == Constants.VIP_INFO_HELP_CODE) {
				Member member = (Member) data.getSerializableExtra("member");
				if (member != null) {
					memberName = member.getMemberName();
					mobilePhone = member.getMobilePhone();
					memberId = member.getMemberId();
					et_memberName.setText(memberName);
					et_memberPhone.setText(mobilePhone);
					et_phone.setText(member.getPhone());
					// Old ERP data carries no card type, so the label is fixed to the ID-card text
					// and the type id is not set.
					if (BaseTools.isOldErp()) {
						tv_card_type.setText("身份证");
					} else {
						tv_card_typeId.setText(member.getCardTypeId());
						tv_card_type.setText(member.getCardTypeName());
					}

					et_idcard.setText(member.getIdcard());
					int sex = member.getSex();
					// 1 checks the male button and 0 the female one; any other value leaves the
					// radio group unchanged.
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
		case 60:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String scanResult = data.getStringExtra("code");
					int index = data.getIntExtra("index", -1);
					// Without a row index the scanned code cannot be placed, so it is dropped.
					if (index == -1) return;
					// onActivityResult runs before the activity resumes, so the loading dialog is
					// only flagged here and shown in onResumeFragments, where fragment
					// transactions can be committed.
					mShowDialog = true;
					isScan = true;
					(new QueryImeiTask(index, scanResult)).execute();
				}
			}
			break;
		case 70:
			// Result 1 returns only name, phone and member id, so the other member fields keep
			// their current text.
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent it = new Intent(OrderModifyActivity2.this, CaptureActivity.class);
				// The permission request code is passed as the row index, so a scan started here
				// always comes back with index 1.
				it.putExtra("index", requestCode);
				startActivityForResult(it, 60);
			} else {
				// When the camera permission is denied, only a toast is shown and no scan starts.
				BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (mShowDialog) {
			mShowDialog = false;
			// The tag lookup stops a second LoadingDialog when one is already attached.
			if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
				loadingDialog2 = new LoadingDialog();
				loadingDialog2.show(getSupportFragmentManager(), "LoadingDialog");
			}
		}
	}

	@Override
	public void onExecute(int whichMenu) {
		// Menu codes from ClearDialog: 1 clears the member, 2 clears products, 3 runs the pre-save
		// check and 4 commits.
		if (whichMenu == 1) {
			clearMemberInfo(0);
		} else if (whichMenu == 2) {
			clearProducts();
		} else if (whichMenu == 3) {
			(new CheckBeforeSaveTask()).execute();// 保存前检查
		} else if (whichMenu == 4) {
			(new CommitTask()).execute();
		}
	}

	/**
	 * def:保存成功后弹出的提示框
	 */
	private void showSucceededDialog() {
		// The dialog is created once and reused. Each button handler sets it back to null after
		// dismissing, so the next save builds a new one.
		if (successDialog == null) {
			successDialog = new Dialog(this, R.style.dialog_normal);
		}
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();
		// The content view is set after show(), and the buttons are looked up in that layout, so
		// this order must be kept.
		successDialog.setContentView(R.layout.dlg_commit_success_prompt);
		Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
		Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
		btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				// Flag 1 also clears the head remark, so the form is fully reset for a new order.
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
				// The edit screen closes and the retail order list opens.
				finish();
				Intent it = new Intent(OrderModifyActivity2.this, RetailOrderActivity.class);
				startActivity(it);
			}
		});
	}

	/*
	 * def:保存成功后弹出的提示框,带中间按钮
	 * */
	private void showSucceededDialog2() {
		if (successDialog == null) {
			successDialog = new Dialog(this, R.style.dialog_normal);
		}
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();
		successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
		Button btn_left = (Button) successDialog
				.findViewById(R.id.dlg_commit_success_btn_left);
		Button btn_middle = (Button) successDialog
				.findViewById(R.id.dlg_commit_success_btn_middle);
		Button btn_right = (Button) successDialog
				.findViewById(R.id.dlg_commit_success_btn_right);
		btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (hasPermission) {
					// 单据号为空,返回数据有问题.
					if (TextUtils.isEmpty(billId)) {
						Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
						return;
					}
					successDialog.dismiss();
					successDialog = null;
					String amounts = tv_totalMoney.getText().toString().replace("\uffe5", "");
					Intent it = new Intent(OrderModifyActivity2.this,
							ReceiptMoneyUpdateActivity.class);
					it.putExtra("isFromOrder", true);
					it.putExtra("billId", billId);
					it.putExtra("amounts", amounts); // 应收金额传过去
					startActivity(it);
					finish();
				} else {
					// When permissions were already fetched and the right is missing, this just
					// says so; otherwise AllMenuTask is run to fetch the menu list first.
					if (isVerified) { // 证明用户没有收款权限
						Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
					} else {
						AllMenuTask allMenuTask = new AllMenuTask();
						allMenuTask.execute();// 获取菜单列表。
					}
				}
			}
		});
		
		btn_middle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				clearMemberInfo(1);
				llyt_combos.removeAllViews();
				llyt_assurances.removeAllViews();
				llyt_installments.removeAllViews();
				// The form is cleared before this screen closes and a new ordering screen opens.
				clearProducts();
				finish();
				Intent it = new Intent(OrderModifyActivity2.this, OrderingActivity2.class);
				startActivity(it);
			}
		});

		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				finish();
			}
		});
	}

	/**
	 * def:清空会员信息
	 */
	private void clearMemberInfo(int flag) {
		mobilePhone = null;
		memberId = null;
		memberName = null;
		et_memberPhone.setText(null);
		et_memberName.setText(null);
		et_phone.setText(null);
		// For old ERP the card type label holds fixed text set at member lookup, so it is kept and
		// only the id is cleared.
		if (!BaseTools.isOldErp()) {
			tv_card_type.setText(null);
		}
		tv_card_typeId.setText(null);
		et_idcard.setText(null);
		rdg_sex.clearCheck();
		sex = -1;
		tv_birthday.setText(null);
		et_card_no.setText(null);
		tv_total_points.setText(null);
		tv_current_points.setText(null);
		// Only flag 1, used after a save, clears the head remark; menu clear (flag 0) keeps it.
		if (flag == 1) { // 保存
			et_headRemark.setText(null);
		}
	}

	/**
	 * @param data
	 *            def:处理产品选择的结果
	 */
	private void setDataReturnValues(Intent data, int resultCode) {
		if (data != null) {
			int whichHelp = data.getIntExtra("whichHelp", -1);
			// The result code is used as the row position. A stale or out-of-range index gives
			// null, and the result is ignored.
			View childView = llyt_products.getChildAt(resultCode);
			if (null == childView) {
				return;
			}
			if (whichHelp == 1) {
				TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
				TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
				EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
				EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
				EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
				ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
				ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
				ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
				String unitPrice = data.getStringExtra("productUnitPrice");
				ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
				tv_product.setText(productHelp.getFullName());
				tv_productId.setText(productHelp.getId());
				et_unitPrice.setText(unitPrice);
				int imeiCount = productHelp.getImeiCount();
				// Products with no IMEI let the quantity be typed or stepped with the +/- buttons,
				// and the IMEI field and scan button are turned off.
				if (imeiCount == 0) { // 不需要imei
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
					// Products with IMEIs fix each row to quantity 1 and hide the +/- buttons, so
					// one row holds one IMEI; any IMEI typed before is cleared because it belonged
					// to the old product.
					et_qty.setEnabled(false);
					et_qty.setText("1");
				}
			} else if (whichHelp == 2) {
				TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
				TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
				String[] strs = data.getStringArrayExtra("warehouse");
				// The warehouse array holds the id at index 0 and the display name at index 1.
				tv_warehouse.setText(strs[1]);
				tv_warehouseId.setText(strs[0]);
			}
		}
	}

    /*
     * Edits an existing order's product rows, built as inflated child views inside llyt_products, with
     * combos, installments and assurances held in sibling containers. addProductViewItem builds one
     * row, fills it from a loaded order detail when one is given, and wires its delete, IMEI, scan,
     * picker and salesclerk controls. setProductDataChangeListener links quantity and price to the row
     * amount, and every change ends in calculatorTotalMoney, which re-sums all containers into the
     * total. Deleting a row records its id, clears combo, installment and assurance links to its IMEI,
     * restores first-row controls on the new first row, then recomputes the total and renumbers the
     * rows.
     */
    /**
     * The activity itself is passed as the click listener for the add and clear buttons of whichever
     * product row is currently first. All row state lives in the views, not in Java collections, so
     * rows are found by position in their container.
     */

    /**
     * 添加商品
     */
    private void addProductViewItem(final OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX) {

        // A null addDetailsBeanXX yields a blank row; otherwise the row mirrors an existing order
        // detail. The row is not attached until near the end, so every getChildCount call before
        // that still counts only the earlier rows.
        final View childView = View.inflate(this, R.layout.item_ordering_product2, null);
        final TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
        final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
        final TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);
        final TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
        final TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
        final TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
        final TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
        final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
        final EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);

        final EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
        final EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);

        final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
        final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
        final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
        final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);

        final LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
        final LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
        final LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);

        final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);

        final ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
        final ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
        final ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
        final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_product_tv_id);

        if (addDetailsBeanXX != null) {
            String imei = addDetailsBeanXX.getImei();
            // The IMEI and quantity text are set here, before the IMEI watcher and the quantity
            // watcher are attached further down. So loading does not toggle the plus and minus
            // buttons, and the loaded amount is shown as it was rather than recomputed.
            et_imei.setText(imei);
            int isClearStandardProduct = addDetailsBeanXX.getImeiCount();// 是否允许清空标准商品 0 允许，非 0 不允许
            // A non-zero ImeiCount locks product and quantity and hides the plus and minus
            // buttons. Zero blocks IMEI entry instead: the IMEI just set is wiped, a hint is
            // shown, and the scan button is made INVISIBLE, which keeps its layout space.
            if (isClearStandardProduct != 0) {// ImeiCount = 0 允许清空标准商品   ImeiCount != 0 不允许
                tv_product.setEnabled(false);
                et_qty.setEnabled(false);
                ibtn_add.setVisibility(View.GONE);
                ibtn_sub.setVisibility(View.GONE);
            } else {
                et_imei.setEnabled(false);
                et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                et_imei.setText(null);
                ibtn_scan.setVisibility(View.INVISIBLE);
            }
            tv_id.setText(addDetailsBeanXX.getId());
            tv_product.setText(addDetailsBeanXX.getProductFullName());
            tv_productId.setText(addDetailsBeanXX.getProductId());
            // Quantity, price and amount are turned into text by string concatenation, so they
            // show in Java's default number format.
            et_qty.setText(addDetailsBeanXX.getQty() + "");
            et_price.setText(addDetailsBeanXX.getUnitPrice() + "");
            tv_amount.setText(addDetailsBeanXX.getAmounts() + "");
            tv_warehouse.setText(addDetailsBeanXX.getWarehouseName());
            tv_warehouseId.setText(addDetailsBeanXX.getWarehouseId());
            tv_salesclerk1.setText(addDetailsBeanXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXX.getSalesId2());
            et_remark.setText(addDetailsBeanXX.getRemark());
        }


        // The old-ERP mode hides the warehouse picker on every row.
        if (BaseTools.isOldErp()) {
            llyt_warehouse.setVisibility(View.GONE);
        }

        // The count is taken before this row is added, so zero means the row will be at position
        // 0. Only that row shows the clear button and listens for clear.
        if (llyt_products.getChildCount() == 0) {// 还没有子项
            //第一个添加子项
            tv_clear.setVisibility(View.VISIBLE);
            tv_add.setOnClickListener(this);
            tv_clear.setOnClickListener(this);

            //赋值
            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
                tv_product.setText(fullName);
                tv_productId.setText(productId);
            }

            // In old-ERP mode only the first row shows the first salesclerk field; later rows hide
            // both salesclerk fields.
            if (BaseTools.isOldErp()) {
                llyt_salesclerk1.setVisibility(View.VISIBLE);
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else {
            //其他依次添加子项

            tv_add.setOnClickListener(this);
            tv_clear.setVisibility(View.GONE);

            if (BaseTools.isOldErp()) {
                llyt_salesclerk1.setVisibility(View.GONE);
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        }

        // 删除子项
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read before the view is removed, so the handler can still tell
                // whether the first row was deleted.
                int indexOfChild = llyt_products.indexOfChild(childView);

                // The local id hides the field of the same name; only rows with a non-empty tv_id
                // are queued for deletion.
                String id = tv_id.getText().toString();
                if (!TextUtils.isEmpty(id)) {
                    productDelLists.add(id);
                }
                // Spaces are stripped so the value matches the stored links exactly. An empty IMEI
                // makes clearRelevanceImei clear nothing.
                String imeiOfIndex = et_imei.getText().toString().replace(" ", "").trim();
                clearRelevanceImei(0, imeiOfIndex);

                llyt_products.removeView(childView);
                // 判断商品列表子项是否为0
                if (llyt_products.getChildCount() == 0) {
                    // When the last row is gone, the grandparent of cb_product is shown again.
                    View view = (View) cb_product.getParent().getParent();
                    view.setVisibility(View.VISIBLE);
                } else {
                    // Removing row 0 promotes the next row. It gets the first-row setup again:
                    // clear and add buttons visible and bound to the activity, and in old-ERP mode
                    // the first salesclerk field shown.
                    if (indexOfChild == 0) {
                        View childView = llyt_products.getChildAt(0);
                        TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
                        TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
                        tv_clear.setVisibility(View.VISIBLE);
                        tv_add.setVisibility(View.VISIBLE);
                        tv_add.setOnClickListener(OrderModifyActivity2.this);
                        tv_clear.setOnClickListener(OrderModifyActivity2.this);

                        LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
                        LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);

                        if (BaseTools.isOldErp()) {
                            llyt_salesclerk1.setVisibility(View.VISIBLE);
                            llyt_salesclerk2.setVisibility(View.GONE);
                        }

                    }
                }

                // The total is recomputed and the rows renumbered because both depend on the rows
                // that remain. For example, deleting #2 of three turns the old #3 into #2.
                calculatorTotalMoney();
                showSerialNumber(0);
            }
        });

        // 键盘点击搜索
        et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Handles the action id compared against R.id.search, or IME_NULL from a hardware
                // enter key. Empty input returns false so the default handling still runs.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    String inputText = et_imei.getText().toString();
                    if (!TextUtils.isEmpty(inputText)) {
                        BaseTools.toggleSoftInput(getApplicationContext());
                        // The position is looked up at event time, not captured when the row was
                        // built, because deleting earlier rows shifts it. QueryImeiTask gets that
                        // position with the typed text.
                        int index = llyt_products.indexOfChild(childView);
                        new QueryImeiTask(index, inputText).execute();
                        return true;
                    }
                }
                return false;
            }
        });

        // Imei 输入变化
        et_imei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any IMEI of five or more characters locks the quantity and hides plus and minus.
                // Shorter or empty text unlocks them. For example, typing a fifth character locks
                // the row, and deleting one unlocks it again.
                String str = s.toString();
                if (TextUtils.isEmpty(str)) {
                    ibtn_add.setVisibility(View.VISIBLE);
                    ibtn_sub.setVisibility(View.VISIBLE);
                    et_qty.setEnabled(true);
                } else {
                    if (str.length() >= 5) {
                        ibtn_add.setVisibility(View.GONE);
                        ibtn_sub.setVisibility(View.GONE);
                        et_qty.setEnabled(false);
                    } else {
                        ibtn_add.setVisibility(View.VISIBLE);
                        ibtn_sub.setVisibility(View.VISIBLE);
                        et_qty.setEnabled(true);
                    }
                }

            }
        });

        // 扫码按钮
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without camera permission, the row position is used as the permission request
                // code. Otherwise the scanner starts with request code 60 and the position in the
                // "index" extra.
                final int index = llyt_products.indexOfChild(childView);
                // turn on the camera
                if (!PermissionUtils.checkOpenCameraPermission(OrderModifyActivity2.this)) {
                    PermissionUtils.requestPermissions(OrderModifyActivity2.this, new String[]{Manifest.permission.CAMERA}, index);
                } else {
                    Intent it = new Intent(OrderModifyActivity2.this, CaptureActivity.class);
                    it.putExtra("index", index);
                    startActivityForResult(it, 60);
                }
            }
        });

        // 名称弹框帮助
        tv_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                // Product and warehouse pickers share request code 10; the whichHelp extra, 1 here
                // and 2 for warehouse, tells them apart, and the current row position travels as
                // "index".
                Intent it = new Intent(OrderModifyActivity2.this, ProductHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                startActivityForResult(it, 10);
            }
        });

        // 仓库弹框帮助
        tv_warehouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(OrderModifyActivity2.this, WarehouseHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 2);
                startActivityForResult(it, 10);
            }
        });

        // This runs after the loaded detail is applied, so when MainActivity.isSales is 1 the
        // current user replaces any loaded first salesclerk.
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        // 业务员名称弹框帮助
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                // Both salesclerk fields open the same dialog with this row's current position;
                // only the last argument differs, 1 for the first field and 2 for the second.
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_PRODUCT, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        // 业务员名称弹框帮助
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_PRODUCT, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        // The row is attached before the quantity and price listeners are wired and before
        // numbering, so showSerialNumber already counts it.
        llyt_products.addView(childView);

        // Wires the quantity, price and plus and minus controls of this row so each change
        // rewrites tv_amount and then the order total.
        setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);

        showSerialNumber(0);
    }

    /**
     * 设置商品联动
     */
    private void setProductDataChangeListener(final EditText et_price, ImageButton ibtn_sub, ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount) {

        // 数量变化
        final TextWatcher watcher1 = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Empty quantity text leaves the amount unchanged. A lone minus sign is skipped
                // because it is the start of a negative number being typed; any other text goes to
                // Integer.parseInt.
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (str.charAt(0) == '-' && str.length() == 1) {
                        return;
                    }
                    // 价格
                    String unitPrice = et_price.getText().toString();
                    // An empty price becomes "0.00". For example, quantity "3" with no price
                    // writes ArithUtils.mul5("0.00", "3") into the amount.
                    if (TextUtils.isEmpty(unitPrice)) {
                        unitPrice = "0.00";
                    }
                    // 数量
                    int count = Integer.parseInt(str);
                    tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                    calculatorTotalMoney();
                }
            }
        };
        // This watcher is kept in a variable so the plus and minus handlers can detach and
        // reattach it.
        et_qty.addTextChangedListener(watcher1);
        // 减号点击事件
        ibtn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The watcher is detached while the quantity is rewritten so afterTextChanged does
                // not repeat the amount and total work this handler does itself. It is reattached
                // just before the total is computed.
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();

                // Empty quantity counts as 0, so minus writes -1 and plus writes 1. Minus has no
                // lower bound in this code.
                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                int count = Integer.parseInt(amount);
                --count;
                et_qty.setText(count + "");

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }
                tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                // Reattaching before calculatorTotalMoney keeps later typing in the quantity field
                // linked to the amount.
                et_qty.addTextChangedListener(watcher1);
                calculatorTotalMoney();
            }
        });

        // 加号点击事件
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same detach, update and reattach order as the minus button, with the count
                // raised by one. For example, "2" becomes "3" and the amount becomes
                // ArithUtils.mul5(price, "3").
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();

                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                int count = Integer.parseInt(amount);
                ++count;
                et_qty.setText(count + "");
                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }
                tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                et_qty.addTextChangedListener(watcher1);
                calculatorTotalMoney();
            }
        });

        // 价格变化
        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    // A price that starts or ends with a dot, such as ".5" or "12." while typing,
                    // leaves the amount unchanged until the text is complete.
                    if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
                        return;
                    }
                    // 数量
                    String str2 = et_qty.getText().toString();
                    // An empty quantity counts as 0 here, so a price typed into an empty row gives
                    // ArithUtils.mul5(price, "0").
                    if (TextUtils.isEmpty(str2) || "-".equals(str2)) {
                        str2 = "0";
                    }
                    int count = Integer.parseInt(str2);
                    tv_amount.setText(ArithUtils.mul5(str, "" + count));
                    calculatorTotalMoney();
                }
            }
        });
    }

    /**
     * 计算总金额
     */
    private void calculatorTotalMoney() {

        // Starts from "0.00" and folds in each product amount, each combo et_amount1 and each
        // assurance amount with ArithUtils.add2; installment rows add nothing. Empty fields count
        // as "0.00". For product amounts "100" and "50.5" and one assurance "20", sum becomes
        // add2(add2(add2("0.00","100"),"50.5"),"20").
        String sum = "0.00";
        // 计算商品的金额和
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            String curr = tv_itemTotalMoney.getText().toString();
            if (TextUtils.isEmpty(curr)) {
                curr = "0.00";
            }
            sum = ArithUtils.add2(sum, curr);
        }

        // 计算套餐组合的金额和
        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View childView = llyt_combos.getChildAt(i);
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            String currCombos = et_amount1.getText().toString();
            if (TextUtils.isEmpty(currCombos)) {
                currCombos = "0.00";
            }
            sum = ArithUtils.add2(sum, currCombos);
        }

        // 计算保险的金额和
        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View childView = llyt_assurances.getChildAt(i);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            String currAssurances = tv_amount.getText().toString();
            if (TextUtils.isEmpty(currAssurances)) {
                currAssurances = "0.00";
            }
            sum = ArithUtils.add2(sum, currAssurances);
        }
        // The sum is formatted with the "0.00" pattern through ArithUtils.format3 and shown after
        // the currency sign.
        tv_totalMoney.setText("￥" + ArithUtils.format3("0.00", sum));
    }

    /**
     * 订单 商品-组合-分期-保险 子项进行编号
     *
     * @param flag 0 商品，1 组合，2 分期，3 保险
     */
    private void showSerialNumber(int flag) {
        // Numbers rows by their current position, from #1 to #n, in the container chosen by flag.
        // Any flag other than 0 to 3 changes nothing. Each caller renumbers only the container it
        // changed.
        if (flag == 0) {
            // 商品
            for (int i = 0; i < llyt_products.getChildCount(); i++) {
                View childViewProduct = llyt_products.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_product_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 1) {
            // 组合
            for (int i = 0; i < llyt_combos.getChildCount(); i++) {
                View childViewProduct = llyt_combos.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_combos_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 2) {
            // 分期
            for (int i = 0; i < llyt_installments.getChildCount(); i++) {
                View childViewProduct = llyt_installments.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_installment_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 3) {
            // 保险
            for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
                View childViewProduct = llyt_assurances.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_assurance_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        }
    }

    /**
     * 清空关联的Imei
     *
     * @param clearTag      1 清空组合-分期-保险全部关联的Imei，其他值只清空与 imeiOfIndex 相同的关联Imei
     * @param imeiOfIndex   要清除关联的商品Imei
     */
    private void clearRelevanceImei(int clearTag, String imeiOfIndex) {
        // Runs the same pass over combos, installments and assurances, each found through its own
        // link field. A clearTag of 1 clears every link. Any other value clears only links whose
        // text equals imeiOfIndex exactly, and an empty imeiOfIndex clears nothing, so a row
        // without an IMEI never wipes empty links.
        if (llyt_combos.getChildCount() != 0) {
            for (int i = 0; i < llyt_combos.getChildCount(); i++) {
                View childViewProduct = llyt_combos.getChildAt(i);
                TextView tv_relevanceImei = (TextView) childViewProduct.findViewById(R.id.item_ordering_combos_tv_glimei);
                // 清空子项关联imei
                if (clearTag == 1) {
                    tv_relevanceImei.setText(null);
                } else {
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if (!TextUtils.isEmpty(imeiOfIndex)) {
                        // Matching uses exact, case-sensitive string equality. A link stored with
                        // spaces or different letter case stays in place.
                        if (imeiOfIndex.equals(relevanceImei)) {
                            tv_relevanceImei.setText(null);
                        }
                    }
                }

            }
        }
        // Installment links are cleared the same way, even though installment rows are left out of
        // the total.
        if (llyt_installments.getChildCount() != 0) {
            for (int i = 0; i < llyt_installments.getChildCount(); i++) {
                View childViewProduct = llyt_installments.getChildAt(i);
                TextView tv_relevanceImei = (TextView) childViewProduct.findViewById(R.id.item_ordering_installment_tv_glimei);
                // 清空子项关联imei
                if (clearTag == 1) {
                    tv_relevanceImei.setText(null);
                } else {
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if (!TextUtils.isEmpty(imeiOfIndex)) {
                        if (imeiOfIndex.equals(relevanceImei)) {
                            tv_relevanceImei.setText(null);
                        }
                    }
                }


            }
        }
        // Assurance rows are handled last with the same rules; their amounts stay in place, so the
        // total does not change when only the link is cleared.
        if (llyt_assurances.getChildCount() != 0) {
            for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
                View childViewProduct = llyt_assurances.getChildAt(i);
                TextView tv_relevanceImei = (TextView) childViewProduct.findViewById(R.id.item_ordering_assurance_tv_glimei);
                // 清空子项关联imei
                if (clearTag == 1) {
                    tv_relevanceImei.setText(null);
                } else {
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if (!TextUtils.isEmpty(imeiOfIndex)) {
                        if (imeiOfIndex.equals(relevanceImei)) {
                            tv_relevanceImei.setText(null);
                        }
                    }
                }
            }
        }
    }


	/*
	 * Keeps an order's combo, installment and insurance rows as child views of three LinearLayouts,
	 * with hidden text views holding the ids behind each visible name. addComboViewItem fills a new
	 * combo row from a result Intent and wires its fields to pickers and help dialogs. Each handler
	 * finds its row's position with indexOfChild only when tapped, so earlier deletions are already
	 * accounted for, and sends that index out. updateViewItem later takes an Intent carrying that
	 * index back and rewrites the matching row in the container chosen by its flag. Both date fields
	 * of every row share the single calendar field.
	 */
	/**
	 * Implementing ClearDialog.OnExecuteListener lets this activity be passed to a ClearDialog as its
	 * callback.
	 */

	/**
	 * 条目内容变更
	 * @param flag
	 * @param data
	 */
	private void updateViewItem(int flag, Intent data) {
		// A missing "index" extra yields -1 and the method does nothing. Any other value must name
		// an existing child of the chosen container, because getChildAt returns null out of range
		// and the findViewById calls then fail.
		int index = data.getIntExtra("index", -1);
		if(index != -1) {
			String productId = data.getStringExtra("productId");
			String productFullName = data.getStringExtra("productFullName");
	
			// Flag 1 targets llyt_combos, 2 llyt_installments and 3 llyt_assurances; any other
			// flag changes nothing.
			if(flag == 1) {
				//套餐内容变更
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");//销售价格
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				//套餐提成比例
				String commRate = data.getStringExtra("commRate");
				String supplierCustId = data.getStringExtra("supplierCustId");
				String supplierCustName = data.getStringExtra("supplierCustName");
				// A missing "point" extra becomes 0, so the field shows "0.0" after point + "" at
				// the end of this branch; 12.5 shows "12.5".
				double point = data.getDoubleExtra("point", 0);
				String policyProductId = data.getStringExtra("policyProductId");
				
				// These ids match the item_ordering_combos2 layout that addComboViewItem inflates.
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

				// Only product, prices, rate, settlement unit and points are replaced. Type,
				// dates, salesclerks, linked IMEI and business type keep what the user already
				// entered.
				tv_policyProductId.setText(policyProductId);
				tv_combosId.setText(productId);
				tv_combos.setText(productFullName);
				et_amount1.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);
				tv_commRate.setText(commRate);
				tv_jsdwId.setText(supplierCustId);
				tv_jsdw.setText(supplierCustName);
				et_point.setText(point + "");
			} else if(flag == 2) {
				//分期品内容变更
				String commRate = data.getStringExtra("commRate");
				
				View childView = llyt_installments.getChildAt(index);
				TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
				TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
				
				tv_installmentId.setText(productId);
				tv_installment.setText(productFullName);
				tv_commRate.setText(commRate);
				
			} else if(flag == 3) {
				//保险内容变更
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");//销售价格
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				// A missing "retailDisplayTag" extra defaults to 0, which hides the cash-price row
				// below.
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
				et_unitPrice.setText(mbUnitPrice);
				// The unit price is written to both the editable price field and the read-only
				// amount, so both start equal.
				tv_amount.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);
				// Only a tag of exactly 1 shows the cash-price layout; every other value,
				// including a missing extra, sets it GONE.
				if(retailDisplayTag == 1) {
					llyt_amount2.setVisibility(View.VISIBLE);
				} else {
					llyt_amount2.setVisibility(View.GONE);
				}
				
			}
		}
	}
	
	/**
	 * 新增套餐内容条目
	 * @param data
	 */
	private void addComboViewItem(Intent data) {
		// These extras use the same keys as the flag 1 branch of updateViewItem, so a new row and
		// an updated row are filled identically.
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String mbUnitPrice = data.getStringExtra("mbUnitPrice");//销售价格
		String cashUnitPrice = data.getStringExtra("cashUnitPrice");
		//套餐提成比例
		String commRate = data.getStringExtra("commRate");
		String supplierCustId = data.getStringExtra("supplierCustId");
		String supplierCustName = data.getStringExtra("supplierCustName");
		double point = data.getDoubleExtra("point", 0);
		String policyProductId = data.getStringExtra("policyProductId");
		
		// Inflated without a parent; the row becomes visible and indexable only when addView runs
		// at the end.
		final View childView = View.inflate(this, R.layout.item_ordering_combos2, null);
		// Declared final so the anonymous listeners below can capture them.
		final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
		
		final TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
		final TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
		final EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
		final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
		final TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
		final TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
		final TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
		final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
		final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
		final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
		final TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
		final TextView et_glimei = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
		final ImageButton ibtn_glimei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
		final TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
		final TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
		final TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
		final EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
		TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
		
		tv_policyProductId.setText(policyProductId);
		tv_combosId.setText(productId);
		tv_combos.setText(productFullName);
		et_amount1.setText(mbUnitPrice);
		et_amount2.setText(cashUnitPrice);
		tv_commRate.setText(commRate);
		tv_jsdwId.setText(supplierCustId);
		tv_jsdw.setText(supplierCustName);
		et_point.setText(point + "");
		
		// One dialog per date field is built here and reused on every tap; setListener receives
		// the text view it belongs to.
		final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
		final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);

		//删除按钮点击事件
		tv_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removing a row shifts the index of every later row, so showSerialNumber(1) runs
				// right after to renumber the remaining combos.
				llyt_combos.removeView(childView);
				showSerialNumber(1);
			}
		});

		//套餐选择
		tv_combos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at click time rather than creation time, so the index stays correct after
				// rows above were deleted. It is sent with request code 20 and is expected back as
				// the "index" extra.
				int index = llyt_combos.indexOfChild(childView);
				Intent it = new Intent(OrderModifyActivity2.this,
						CombosActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				startActivityForResult(it, 20);
			}
		});
		
		//协议类型
		tv_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int index = llyt_combos.indexOfChild(childView);
				
				// Create on first use only; both branches set the index because the shared
				// fragment may last have served another row.
				if(fragmentHelpCustType == null) {
					fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
					fragmentHelpCustType.setIndex(index);
				} else {
					fragmentHelpCustType.setIndex(index);
				}
				fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		//生效时间选择
		tv_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Non-empty text must be three dash-separated integers: year, 1-based month, day.
				// Non-numeric parts throw NumberFormatException and fewer than three parts throw
				// ArrayIndexOutOfBoundsException.
				String date = tv_date.getText().toString();
				if(TextUtils.isEmpty(date)) {
					// Setting the calendar to its own fields leaves it unchanged, so an empty
					// field opens at whatever date the shared calendar last held.
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);

					// Calendar months are 0-based, so text month 1 is stored as 0 and month 12 as
					// 11.
					calendar.set(year, month-1, day);
				}
				// updateDate must come before show so the dialog opens at the parsed or
				// carried-over date.
				combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog.show();

			}
		});

		//过期时间选择
		tv_end_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the same parsing and shared calendar as the start date, but with this row's
				// second dialog.
				String date = tv_end_date.getText().toString();
				if(TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);

					calendar.set(year, month-1, day);
				}
				combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog2.show();
			}
		});
		
		// When isSales is 1, the first salesclerk is prefilled with the logged-in user's id and
		// real name; otherwise both stay blank until picked.
		if(MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			String name = MainActivity.realName;
			tv_salesclerk1.setText(name);
		}

		//营业员选择
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				// This call and the one for the second salesclerk differ only in the last
				// argument, 1 here and 2 there, so the picker can tell which slot to fill.
				FragmentHelpOrderSalesman frgHelpOrderSaleman = 
						FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS, index, 1);
				frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				
			}
		});
		
		//营业员选择
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				FragmentHelpOrderSalesman frgHelpOrderSaleman = 
						FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS, index, 2);
				frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				
			}
		});
		
		//关联串码选择
		ibtn_glimei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Passes the row's current index so the chosen IMEI can be written back to
					// this row.
					int index = llyt_combos.indexOfChild(childView);
					showRelevanceImei(CODE_SALESCLERK_COMBOS, index);
			}
		});
		
		//业务类型选择
		tv_ywType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Every help dialog here receives the row index so its selection lands on the
					// row that was tapped.
					FragmentHelpCombosType frgHelpCombosType = 
							FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
					frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		/**
		 * 供应商选择
		 */
		tv_jsdw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);

					FragmentHelpSupplierCustomer frgHelpSuppierCust = 
							FragmentHelpSupplierCustomer.newInstance(CODE_COMBOS_SUPPIERCUST, index);
					frgHelpSuppierCust.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		// Appended last, so this row's index equals the child count before the add; any handler
		// fired from now on finds it with indexOfChild.
		llyt_combos.addView(childView);
		
		// Only the first amount field gets the change listener. calculatorTotalMoney and
		// showSerialNumber run after addView, once the new row is attached to llyt_combos.
		setComboDataChangeListener(et_amount1);
		calculatorTotalMoney();
		//序号
		showSerialNumber(1);
	}

    /*
     * Edits an existing order on screen. Each combo detail from an OrderModify bean becomes an
     * editable row in llyt_combos, and the user changes its fields through date pickers, helper
     * dialogs and other activities. Helper dialogs report back through EventBus as MessageEvent or
     * RelevanceImeiEvent objects that carry a code and a row index. The two subscribers use these to
     * write the chosen id and name into the matching row of llyt_combos, llyt_products,
     * llyt_installments or llyt_assurances. Deleted combo rows that had an id are collected in
     * comboDelLists, and amount edits trigger calculatorTotalMoney.
     */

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
                    // branches so every open targets the current row. The CUSTTYPE_HELP_CODE
                    // branch of onMessageEvent fills tv_type and tv_typeId at that index.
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
                    // The code routes the reply to its case in onMessageEvent, which writes into
                    // llyt_combos at index. The last argument, 1 or 2, comes back as option and
                    // picks which salesclerk pair is filled.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            //业务员2
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // The code matches its case in onRelevanceImeiEvent, which fills this row's
                    // tv_relevanceImei.
                    showRelevanceImei(CODE_SALESCLERK_COMBOS, index);
                }
            });
            tv_ywType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // The code routes the reply to the case that fills tv_ywType and tv_ywTypeId at
                    // this index.
                    FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
                    frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_jsdw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_combos.indexOfChild(childView);
                    // The code routes the reply to the case that fills tv_jsdw and tv_jsdwId at
                    // this index.
                    FragmentHelpSupplierCustomer frgHelpSuppierCust = FragmentHelpSupplierCustomer.newInstance(CODE_COMBOS_SUPPIERCUST, index);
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
            // This case fills the card-type pair at the top of the screen rather than a row, so the
            // event index is not used.
            case Constants.CARDTYPE_HELP_CODE:
                String name = messageEvent.getStrings()[2];
                tv_card_type.setText(name);
                tv_card_typeId.setText(id);
                break;

            case Constants.CUSTTYPE_HELP_CODE:
                // The event index must still point to an existing row. getChildAt returns null
                // when it is out of range, and findViewById would then throw.
                View childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);

                tv_type.setText(messageEvent.getStrings()[2]);
                tv_typeId.setText(id);

                break;
            case CODE_SALESCLERK_COMBOS:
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
            // The other salesclerk codes follow the same pattern as CODE_SALESCLERK_COMBOS, each
            // against its own container and the row view ids of its own layout.
            case CODE_SALESCLERK_PRODUCT:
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
            case CODE_SALESCLERK_INSTALLMENT:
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
            case CODE_SALESCLERK_ASSURANCE:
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
            case CODE_COMBOS_YWTYPE://业务类型
                View childView6 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = (TextView) childView6.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = (TextView) childView6.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(messageEvent.getStrings()[2]);
                tv_ywTypeId.setText(id);
                break;

            case CODE_COMBOS_SUPPIERCUST://结算单位
                // Like CODE_COMBOS_YWTYPE, this writes into llyt_combos at the index the dialog was opened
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
        // The code picks which container's row at index receives the IMEI; codes other than the combo,
        // installment and assurance ones are ignored. The same out-of-range rule as in onMessageEvent applies.
        int code = relevanceImeiEvent.getCode();
        int index = relevanceImeiEvent.getIndex();
        String relevanceImei = relevanceImeiEvent.getImei();
        switch (code) {
            case CODE_SALESCLERK_COMBOS:
                TextView tv_relevanceImei = (TextView) llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_INSTALLMENT:
                // tv_relevanceImei is reused without redeclaring because all cases of one switch
                // share a scope and it was declared in the CODE_SALESCLERK_COMBOS case.
                tv_relevanceImei = (TextView) llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_ASSURANCE:
                tv_relevanceImei = (TextView) llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
        }
    }

    /*
     * Builds and maintains the editable installment and insurance rows of an order being modified,
     * each row inflated from a layout and added to its own vertical container. Rows come either from a
     * picker screen's result Intent or, for installments, from a detail bean of the loaded order.
     * Every row's click handlers capture that row's view and look up its position with indexOfChild at
     * click time, then pass the position to the product pickers (request codes 30 and 40) or the
     * salesman and IMEI dialogs (CODE_SALESCLERK_INSTALLMENT and CODE_SALESCLERK_ASSURANCE). The
     * product rows in llyt_products are the only source for the IMEI list. Each add or remove ends
     * with showSerialNumber, called with 2 for the installment container and 3 for the insurance
     * container.
     */
    /**
     * @desc 订单修改2.
     */

    /**
     * 添加一个分期购项
     *
     */
    private void addInstallmentViewItem(Intent data) {
        // A null Intent adds nothing. Only id, name and commission rate come from the extras;
        // amount, bill, remark and the second clerk keep the layout's defaults.
        if (data != null) {
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String commRate = data.getStringExtra("commRate");

            // Each call inflates a separate row, and the listeners below close over this
            // childView, so they always act on their own row.
            final View childView = View.inflate(OrderModifyActivity2.this, R.layout.item_ordering_installment, null);

            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            final TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            final TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            final TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);


            // The id sits in a separate view from the display name, so both can be read back from
            // the row independently.
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            tv_commRate.setText(commRate);

            // tv_id is never filled for a row created here, so deleting it only detaches the view
            // and leaves installmentDelLists unchanged.
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    showSerialNumber(2);
                }
            });

            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is taken when clicked, not when the row was added: with rows A, B,
                    // C, removing A makes C report 1 instead of 2.
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // Request code 30 marks an installment pick. The index extra lets the returned
                    // choice name the row it belongs to.
                    startActivityForResult(it, 30);
                }
            });

            // When the current user is a salesperson (isSales equals 1), the first clerk defaults
            // to that user, with the id in a separate field and the name in the visible one.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }

            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    // The code identifies the installment container. The last argument picks the clerk
                    // slot: 1 for the first clerk, 2 for the second.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_INSTALLMENT, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_INSTALLMENT, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    // Uses the same code, so the chosen IMEI is routed back to an installment
                    // row, not an insurance row.
                    showRelevanceImei(CODE_SALESCLERK_INSTALLMENT, index);
                }
            });

            // Appended last, so the new row's index equals the child count before this call.
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * 添加一个分期购项
     *
     */
    private void addInstallmentViewItem2(OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX) {
        // Rebuilds a row from a saved order detail. Unlike the Intent version, it also fills the
        // record id, linked IMEI, amount, bill, remark and both clerks, and it shows the
        // commission rate formatted with ArithUtils.format4 followed by a percent sign.
        if (addDetailsBeanX != null) {
            final View childView = View.inflate(OrderModifyActivity2.this, R.layout.item_ordering_installment, null);

            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            final TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            final TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            final EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            final EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);

            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            final TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);

            final TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_id);

            // The saved record id marks the row as existing, which the delete handler relies on.
            tv_id.setText(addDetailsBeanX.getId());
            tv_installmentId.setText(addDetailsBeanX.getProductId());
            tv_installment.setText(addDetailsBeanX.getProductFullName());
            tv_relevanceImei.setText(addDetailsBeanX.getRelevanceImei());
            // Concatenating with an empty string turns the amount into text for the EditText.
            et_amount.setText(addDetailsBeanX.getSettleAmounts() + "");
            et_ywBillId.setText(addDetailsBeanX.getKeyPhone());
            tv_commRate.setText(ArithUtils.format4(2, addDetailsBeanX.getCommRate()) + "%");
            tv_salesclerk1.setText(addDetailsBeanX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanX.getSalesId2());
            et_remark.setText(addDetailsBeanX.getRemark());

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    // The row is already detached, but tv_id is still readable through the
                    // captured reference. An empty id is skipped, so only rows with a saved id are
                    // recorded.
                    String id = tv_id.getText().toString();
                    if (!TextUtils.isEmpty(id)) {
                        installmentDelLists.add(id);
                    }
                    showSerialNumber(2);
                }
            });

            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 30);
                }
            });

            // This runs after the saved values are set, so for a salesperson the saved first clerk
            // (name and id) is replaced by the current user. The second clerk is kept.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }

            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_INSTALLMENT, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_INSTALLMENT, index, 2);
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
     * 显示关联的串号选择
     */
    private void showRelevanceImei(int code, int index) {
        // Gathers every non-empty IMEI from the product rows, in row order. With none, only a
        // toast appears and no dialog opens. Otherwise code and index go to the dialog, so its
        // choice can return to the right container and row.
        ArrayList<String> data = new ArrayList<>();

        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            // Assumes every child of llyt_products contains the item_ordering_product_tv_imei
            // view.
            TextView tv_relevanceImei = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_imei);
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
     * 添加一个保险项
     *
     */
    private void addAssuranceViewItem(Intent data) {

        // A null Intent adds nothing. A missing retailDisplayTag reads as 0, so the second-amount
        // block shows only when the extra is exactly 1.
        if (data != null) {
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
            String policyProductId = data.getStringExtra("policyProductId");

            final View childView = View.inflate(OrderModifyActivity2.this, R.layout.item_ordering_assurance, null);

            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);
            final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);

            final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            final LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
            final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            // The policy product id is kept in its own field of the row, separate from the product
            // id.
            tv_policyProductId.setText(policyProductId);

            tv_assuranceId.setText(productId);
            tv_assurance.setText(productFullName);
            // The member unit price seeds both the editable price and the amount display, so they
            // start equal, e.g. "99" in both. The cash price goes to the second amount field.
            et_unitPrice.setText(mbUnitPrice);
            tv_amount.setText(mbUnitPrice);

            et_amount2.setText(cashUnitPrice);
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing an insurance row records no id, unlike a loaded installment row.
                    llyt_assurances.removeView(childView);
                    showSerialNumber(3);
                }
            });

            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // Request code 40 marks an insurance pick, with the same index and whichHelp
                    // extras as the installment picker.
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
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_ASSURANCE, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_ASSURANCE, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    // The same code routes the chosen IMEI back to this insurance row.
                    showRelevanceImei(CODE_SALESCLERK_ASSURANCE, index);
                }
            });

            // These calls run after addView, so any pass over llyt_assurances inside them already
            // sees the new row.
            llyt_assurances.addView(childView);
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);
            calculatorTotalMoney();

            showSerialNumber(3);
        }
    }




    /*
     * Edits an existing retail order. OrderInfoTask fetches the bill named by billId from the
     * common/getBill endpoint and parses it into an OrderModify. On the UI thread it fills the member
     * header fields and rebuilds the product, combo, installment and insurance rows, then recalculates
     * the total. Insurance rows are inflated into llyt_assurances by addAssuranceViewItem2; deleting a
     * row records its server id in assuranceDelLists, and editing its price updates its amount and the
     * total. AllMenuTask loads the user's menu list to check for the collection permission, then opens
     * ReceiptMoneyUpdateActivity with the bill id and total and finishes this screen.
     */

    /**
     * A null bean adds nothing. Otherwise the method inflates a row, fills it from the bean, wires
     * its click handlers, appends it to llyt_assurances, and then attaches the price watcher and
     * refreshes the total and numbering.
     */
    private void addAssuranceViewItem2(OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX) {
        if (addDetailsBeanXXX != null) {
            final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);/*删除按钮*/
            final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);/*保险产品id*/
            final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);/*保险产品*/
            final TextView tv_qty = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_qty);/*保险数量*/
            final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);/*保险单价*/
            final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);/*保险金额*/
            final EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);/*关键串码*/
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);/*备注*/
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);/*店员id1*/
            final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);/*店员id2*/
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);/*店员姓名1*/
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);/*店员姓名2*/
            final TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);/*关联imei*/
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);/*ibtn关联imei*/
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_id);/*id*/
            final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);//结算金额
            final LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);//结算金额包裹的布局
            final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);/*保险政策id*/
            // The id views store the policy, row, product and clerk ids inside the row itself,
            // next to the names that are displayed.
            tv_policyProductId.setText(addDetailsBeanXXX.getPolicyProductId());

            tv_id.setText(addDetailsBeanXXX.getId());
            tv_assuranceId.setText(addDetailsBeanXXX.getProductId());
            tv_assurance.setText(addDetailsBeanXXX.getProductFullName());
            tv_relevanceImei.setText(addDetailsBeanXXX.getRelevanceImei());
            // Appending "" turns the numeric getters into text, so a quantity of 1 is shown as
            // "1".
            tv_qty.setText(addDetailsBeanXXX.getQty() + "");
            // The price is filled before setAssuranceDataChangeListener attaches its watcher, so
            // loading does not trigger it; the loaded amount comes from getAmounts, not from price
            // times quantity.
            et_unitPrice.setText(addDetailsBeanXXX.getUnitPrice() + "");
            tv_amount.setText(addDetailsBeanXXX.getAmounts() + "");
            et_ywBillId.setText(addDetailsBeanXXX.getKeyPhone());
            tv_salesclerk1.setText(addDetailsBeanXXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXXX.getSalesId2());
            et_remark.setText(addDetailsBeanXXX.getRemark());
            et_amount2.setText(addDetailsBeanXXX.getSettleAmounts() + "");
            // Only a flag of exactly 1 shows the settlement amount field; any other value hides
            // it.
            int retailDisplayTag = addDetailsBeanXXX.getRetailDisplayTag();/*零售订单-结算金额标志，1是显示，0是不显示*/
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }
            /*删除保险*/
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row leaves the container first, so calculatorTotalMoney and
                    // showSerialNumber both run after it is gone.
                    llyt_assurances.removeView(childView);
                    String id = tv_id.getText().toString();
                    if (!TextUtils.isEmpty(id)) {
                        assuranceDelLists.add(id);
                    }
                    calculatorTotalMoney();
                    showSerialNumber(3);/*保险code=3*/
                }
            });
            /*选择保险*/
            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time rather than when the row is created,
                    // because deleting an earlier row shifts the positions. It goes to
                    // AssuranceActivity together with request code 40.
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 40);
                }
            });
            /*默认店员*/
            if (MainActivity.isSales == 1) {/*是否店员，1是，0否*/
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            /*选择店员*/
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    // The helper gets the assurance code, the row index and slot 1; the clerk 2 handler
                    // below differs only in passing slot 2.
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
            /*关联imei*/
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    // The row's current index is taken on each click, for the same reason as when
                    // choosing the insurance product.
                    showRelevanceImei(CODE_SALESCLERK_ASSURANCE, index);
                }
            });
            // The row is appended before the total is recalculated, so each loaded row is included
            // as soon as it is added.
            llyt_assurances.addView(childView);
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);/*保险：单价，金额，数据监听*/
            calculatorTotalMoney();
            showSerialNumber(3);/*保险code=3*/
        }
    }

    /* 保险：单价，金额，数据监听*/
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
                // An empty price sets the amount to "0.00". Partial input with a leading or
                // trailing dot, such as ".5" or "12.", is skipped, so the amount keeps its last
                // value until the number is complete.
                if (TextUtils.isEmpty(str)) {
                    tv_amount.setText("0.00");
                    calculatorTotalMoney();
                } else if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
                    /*输入未完成，不计算*/
                } else {/*保险：金额=单价*1*/
                    // The quantity is fixed at one here, so the amount is the typed price passed
                    // through ArithUtils.mul5 with "1".
                    tv_amount.setText(ArithUtils.mul5(str, "1"));
                    calculatorTotalMoney();
                }
            }
        };
        et_unitPrice.addTextChangedListener(watcher1);
    }

    /**
     * Loads one retail bill in the background and, on the UI thread, rebuilds the whole form from
     * it. The loading dialog is shown before the request and dismissed first thing afterwards.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private OrderModify orderModify;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request body is data holding the report code, billId and bill type
                // RETAIL_ORDER. It is wrapped as bizparams, next to sysparams (company code,
                // platform, token, user id), under requrl common/getBill.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billId", billId);
                obj1.put("billType", "RETAIL_ORDER");

                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // Blocking call, made on the background thread. Any exception from the network or
                // from JSON parsing is caught below and returns false with mResultMsg still null.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                // Only a result code of 200 counts as success; any other code saves the server's
                // resultmsg for the error toast.
                if (json.getInt("resultcode") == 200) {
                    JSONObject object1 = json.getJSONObject("returndata");
                    JSONObject object2 = object1.getJSONObject("data");
                    if (object2 == null) return true;
                    orderModify = GsonUtils.gsonToBean(object2.toString(), OrderModify.class);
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // A successful call with no parsed order leaves the form unchanged and skips the
                // total calculation.
                if (orderModify != null) {
                    if (orderModify.getHead() != null) {/*头*/
                        OrderModify.HeadBean headBean = orderModify.getHead();
                        et_memberPhone.setText(headBean.getMobilePhone());/*会员手机号*/
                        et_memberName.setText(headBean.getName());/*会员姓名*/
                        et_phone.setText(headBean.getPhone());/*手机*/
                        tv_card_typeId.setText(headBean.getCardTypeId());/*证件类型Id*/
                        tv_card_type.setText(headBean.getCardTypeName());/*证件类型名称*/
                        et_idcard.setText(headBean.getIdcard());/*证件号码*/
                        // This local variable hides the sex field, so loading checks a radio
                        // button but never updates the field. A value other than 1 or 0 leaves
                        // both buttons unchecked.
                        Integer sex = headBean.getSex();
                        if (sex != null) {
                            if (sex == 1) {/*男*/
                                rbtn_man.setChecked(true);
                            } else if (sex == 0) {/*女*/
                                rbtn_woman.setChecked(true);
                            }
                        }
                        tv_birthday.setText(headBean.getBirthday());/*生日*/
                        et_card_no.setText(headBean.getCardNo());/*会员卡号*/
                        tv_current_points.setText(headBean.getCurrentPoints());/*当前积分*/
                        tv_total_points.setText(headBean.getTotalPoints());/*累计积分*/
                        et_use_points.setText(headBean.getConsumePoints());/*使用积分*/
                        et_headRemark.setText(headBean.getRemark());/*总备注*/
                        id = headBean.getId();/*零售订单id*/
                    }
                    OrderModify.ProductDetailsBean productDetails = orderModify.getProductDetails();/*货品明细*/
                    if (productDetails != null) {
                        // A non-empty product list adds one row per item through
                        // addProductViewItem; an empty one only reveals the view above cb_product.
                        if (productDetails.getAddDetails().size() != 0) {
                            //显示
                            List<OrderModify.ProductDetailsBean.AddDetailsBeanXX> addDetails = productDetails.getAddDetails();
                            for (OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX : addDetails) {
                                addProductViewItem(addDetailsBeanXX);
                            }
                        } else {
                            View view = (View) cb_product.getParent().getParent();
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    /*套餐*/
                    OrderModify.MbpackDetailsBean mbpackDetails = orderModify.getMbpackDetails();
                    if (mbpackDetails != null) {
                        if (mbpackDetails.getAddDetails().size() != 0) {
                            List<OrderModify.MbpackDetailsBean.AddDetailsBean> addDetails = mbpackDetails.getAddDetails();
                            for (OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean : addDetails) {
                                // Combo, installment and insurance rows are added in this order,
                                // one per item in each list.
                                addComboViewItem2(addDetailsBean);
                            }
                        }
                    }
                    /*分期*/
                    OrderModify.StageDetailsBean stageDetails = orderModify.getStageDetails();
                    if (stageDetails != null) {
                        if (stageDetails.getAddDetails().size() != 0) {
                            List<OrderModify.StageDetailsBean.AddDetailsBeanX> addDetails = stageDetails.getAddDetails();
                            for (OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX : addDetails) {
                                addInstallmentViewItem2(addDetailsBeanX);
                            }
                        }
                    }
                    /*保险*/
                    OrderModify.AssuranceDetailsBean assuranceDetails = orderModify.getAssuranceDetails();
                    if (assuranceDetails != null) {
                        if (assuranceDetails.getAddDetails().size() != 0) {
                            List<OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX> addDetails = assuranceDetails.getAddDetails();
                            for (OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX : addDetails) {
                                addAssuranceViewItem2(addDetailsBeanXXX);
                            }
                        }
                    }
                    // Each insurance row already recalculated the total as it was added; this call
                    // runs once after all sections are built, including orders that have no
                    // insurance rows.
                    calculatorTotalMoney();
                }
            } else {
                // Without a server message (an exception or a missing resultmsg), a short generic
                // error toast is shown; otherwise the server's text is shown for longer.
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
     * Checks whether the current user may collect payment, then hands the bill over to the receipt
     * screen. It posts user/getMenuList with an empty data object and the same sysparams envelope
     * as OrderInfoTask.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", new JSONObject());

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject object1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = object1.getJSONArray("data");
                    // Every menu entry is scanned; a single entry named "收款" is enough to grant
                    // the permission.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object2 = jsonArray.getJSONObject(i);
                        String menuName = object2.getString("menuName");
                        if ("收款".equals(menuName)) {/*收款权限*/
                            hasPermission = true;
                        }
                    }
                    // Success means only that the request worked; onPostExecute judges the
                    // permission separately through hasPermission.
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                isVerified = true;
                if (hasPermission) {/*收款权限*/
                    // With an empty billId a toast is shown and the user stays on this screen.
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.dismiss();
                            successDialog = null;
                        }
                        // Removes the currency symbol, so "￥128.00" is sent as "128.00".
                        String amounts = tv_totalMoney.getText().toString().replace("￥", "");
                        Intent it = new Intent(OrderModifyActivity2.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        startActivity(it);
                        // This screen is finished after the receipt screen starts, so pressing
                        // back does not return to the edited order.
                        finish();
                    }
                } else {
                    // A successful request without the permission only shows a toast; the user
                    // stays on this screen.
                    Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Request failures are reported the same way as in OrderInfoTask.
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

    /*
     * Lets the user edit an existing retail order: the activity holds the member header fields, four
     * lists of detail rows (products, packages, installments, assurance) and, for each, a list of ids
     * of rows removed from the order. QueryImeiTask looks up one serial number on the server and fills
     * the matching product row inside llyt_products. CheckBeforeSaveTask reads the form, turns each
     * category into add, update and delete arrays, and posts the whole order to a server check. The
     * returned flag then decides whether CommitTask starts at once, a ClearDialog asks the user to
     * confirm, or the server message is shown. Both tasks share activity state, mainly isScan,
     * loadingDialog2 and sex, and they run their network calls in doInBackground and touch views only
     * in the pre and post callbacks.
     */
    /**
     * The activity is the listener type for ClearDialog, which CheckBeforeSaveTask shows when the
     * server check returns flag 1.
     */

    /**
     * Looks up one serial number and writes the result into the product row at position index of
     * llyt_products, so that row must still exist at that position when the result arrives.
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String imei;
        private String mResultMsg;
        private ImeiInfo imeiInfo;
        private int index;

        public QueryImeiTask(int index, String imei) {
            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isScan) {
                loadingDialog = new LoadingDialog();
                loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1=new JSONObject();
                obj1.put("reportCode","FromAndroid");
                obj1.put("businessDate",FormatUtils.getCurrentDate("yyyy-MM-dd"));
                obj1.put("imei",imei);
                obj1.put("queryTag",0);

                JSONObject obj3=new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                // Blocking call, allowed here because doInBackground runs off the UI thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnData = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");
                    // Every element is parsed but each one overwrites imeiInfo, so only the last
                    // survives: with three matches the row is filled from the third.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            imeiInfo = GsonUtils.gsonToBean(obj.toString(), ImeiInfo.class);
                        }
                    }
                    // A true result with imeiInfo still null tells onPostExecute that the serial
                    // was not found.
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismisses whichever dialog onPreExecute chose; the null and isShowing checks let a
            // scan lookup finish even if loadingDialog2 was never shown or is already gone.
            if (isScan) {
                if (loadingDialog2 != null && loadingDialog2.getDialog() != null
                        && loadingDialog2.getDialog().isShowing()) {
                    loadingDialog2.dismiss();
                    loadingDialog2 = null;
                }
            } else {
                loadingDialog.dismiss();
            }
            isScan = false;
            // The row views are found by position inside llyt_products each time, so the result
            // goes to the row that was at index when the task was created.
            View childView = llyt_products.getChildAt(index);
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            // Three outcomes: a match fills the row and locks the product picker; a 200 reply with
            // no match clears the row, resets qty to 1 and unlocks the picker; a failure unlocks
            // the picker and shows the server message or a generic error.
            if (success) {
                if (imeiInfo != null) {
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_qty.setText(imeiInfo.getQty() + "");
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());

                    // With the product fixed by the serial, the picker is disabled so the product
                    // can only change by entering another serial.
                    tv_product.setEnabled(false);
                    et_imei.setEnabled(true);
                    et_imei.setHint(getString(R.string.hint_input_imei));
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Clears everything except the serial the user typed, and sets quantity back
                    // to the default 1 so the row can be filled again by hand.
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
                tv_product.setEnabled(true);
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // A server message that contains the not-found text also clears the serial
                    // field so the user can enter it again; any other message leaves the serial as
                    // typed.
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
     * Sends the edited order to the server's pre-save check; the server's answer decides whether
     * saving goes ahead, needs confirmation, or is stopped with a message.
     */
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String phone;
        private String cardNo;
        private String cardTypeId;
        private String cardTypeName;
        private String idcard;
        private int flag;
        private String mResultMsg;
        private String consumePoints;
        private String msg;
        private String birthday;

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

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                // head
                JSONObject obj1=new JSONObject();
                obj1.put("reportCode","FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("id", id);
                obj4.put("businessDate", businessDate);
                obj4.put("createrId", MainActivity.userId);
                obj4.put("companyId", MainActivity.companyId);
                obj4.put("name", memberName);
                obj4.put("mobilePhone", mobilePhone);
                obj4.put("memberId", memberId);
                obj4.put("consumePoints", consumePoints);
                obj4.put("remark", headRemark);
                obj4.put("cardNo", cardNo);
                // Leaves "sex" out of the head when no button has been chosen on any check so far.
                if (sex != -1) {
                    obj4.put("sex", sex);
                }
                obj4.put("birthday", birthday);
                // The card type fields are sent only when BaseTools.isOldErp() is false.
                if (!BaseTools.isOldErp()) {
                    obj4.put("cardTypeId", cardTypeId);
                    obj4.put("cardTypeName", cardTypeName);
                }
                obj4.put("idcard", idcard);
                obj4.put("phone", phone);
                obj1.put("head",obj4);

                JSONObject obj2 = new JSONObject();
                JSONArray addDetails = new JSONArray();
                JSONArray updateDetails = new JSONArray();
                JSONArray delDetails = new JSONArray();
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);
                    obj.put("imei", rd.getImei());
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("qty", rd.getQty());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // When BaseTools.isOldErp() is true, only row 0 carries salesId and salesName
                    // and no row carries warehouse or second-salesperson fields; otherwise every
                    // row carries all of them.
                    if (BaseTools.isOldErp()) {
                        if (i == 0) { //旧版 只存入第一个商品业务员
                            obj.put("salesId", rd.getSalesId());
                            obj.put("salesName", rd.getSalesName());
                        }
                    } else {
                        obj.put("warehouseId", rd.getWarehouseId());
                        obj.put("warehouseName", rd.getWarehouseName());
                        obj.put("salesId", rd.getSalesId());
                        obj.put("salesName", rd.getSalesName());
                        obj.put("salesId2", rd.getSalesId2());
                        obj.put("salesName2", rd.getSalesName2());
                    }
                    obj.put("remark", rd.getRemark());
                    // The add or update choice rests only on whether the row already has an id.
                    if (TextUtils.isEmpty(childId)) {
                        addDetails.put(obj);
                    } else {
                        updateDetails.put(obj);
                    }
                }
                for (String delId : productDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetails.put(obj);
                }
                // Empty arrays are left out, but productDetails is always sent, as an empty object
                // when nothing changed.
                if (addDetails.length() != 0) obj2.put("addDetails", addDetails);
                if (updateDetails.length() != 0) obj2.put("updateDetails", updateDetails);
                if (delDetails.length() != 0) obj2.put("delDetails", delDetails);
                obj1.put("productDetails",obj2);

                JSONObject obj5=new JSONObject();

                JSONArray addDetailsCombo = new JSONArray();
                JSONArray updateDetailsCombo = new JSONArray();
                JSONArray delDetailsCombo = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj=new JSONObject();
                    obj.put("id", childId);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Package rows always send qty 1 and use amounts as the unit price, so a
                    // package priced 99 goes out with unitPrice 99, amounts 99 and qty 1.
                    obj.put("qty", 1);

                    obj.put("unitPrice", rd.getAmounts());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("point", rd.getPoint());
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("mbpackCustTypeName", rd.getMbpackCustTypeName());
                    obj.put("mbpackCustTypeId", rd.getMbpackCustTypeId());
                    obj.put("openningDate", rd.getOpenningDate());
                    obj.put("endingDate", rd.getEndingDate());
                    obj.put("ccTypeId", rd.getCcTypeId());
                    obj.put("ccTypeName", rd.getCcTypeName());
                    obj.put("supplierCustId", rd.getSupplierCustId());
                    obj.put("supplierCustName", rd.getSupplierCustName());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    if (TextUtils.isEmpty(childId)) {
                        addDetailsCombo.put(obj);
                    } else {
                        updateDetailsCombo.put(obj);
                    }
                }
                for (String delId : comboDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetailsCombo.put(obj);
                }
                if (addDetailsCombo.length() != 0) obj5.put("addDetails", addDetailsCombo);
                if (updateDetailsCombo.length() != 0)
                    obj5.put("updateDetails", updateDetailsCombo);
                if (delDetailsCombo.length() != 0) obj5.put("delDetails", delDetailsCombo);
                obj1.put("mbpackDetails",obj5);


                JSONObject obj6=new JSONObject();

                JSONArray addDetailsInstallment = new JSONArray();
                JSONArray updateDetailsInstallment = new JSONArray();
                JSONArray delDetailsInstallment = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj=new JSONObject();
                    obj.put("id", childId);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Installment rows send settleAmounts but no unitPrice or amounts, only a
                    // fixed qty of 1.
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("qty", 1);
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    if (TextUtils.isEmpty(childId)) {
                        addDetailsInstallment.put(obj);
                    } else {
                        updateDetailsInstallment.put(obj);
                    }
                }
                for (String delId : installmentDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetailsInstallment.put(obj);
                }
                if (addDetailsInstallment.length() != 0)
                    obj6.put("addDetails", addDetailsInstallment);
                if (updateDetailsInstallment.length() != 0)
                    obj6.put("updateDetails", updateDetailsInstallment);
                if (delDetailsInstallment.length() != 0)
                    obj6.put("delDetails", delDetailsInstallment);
                obj1.put("stageDetails",obj6);

                JSONObject obj7=new JSONObject();
                JSONArray addDetailsAssurance = new JSONArray();
                JSONArray updateDetailsAssurance = new JSONArray();
                JSONArray delDetailsAssurance = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj=new JSONObject();
                    obj.put("id", childId);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("qty", 1);
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("keyPhone", rd.getKeyPhone());
                    // Only assurance rows carry createrId, taken from the logged-in user just as
                    // in the head.
                    obj.put("createrId", MainActivity.userId);
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    if (TextUtils.isEmpty(childId)) {
                        addDetailsAssurance.put(obj);
                    } else {
                        updateDetailsAssurance.put(obj);
                    }
                }
                for (String delId : assuranceDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetailsAssurance.put(obj);
                }
                if (addDetailsAssurance.length() != 0)
                    obj7.put("addDetails", addDetailsAssurance);
                if (updateDetailsAssurance.length() != 0)
                    obj7.put("updateDetails", updateDetailsAssurance);
                if (delDetailsAssurance.length() != 0)
                    obj7.put("delDetails", delDetailsAssurance);
                obj1.put("assuranceDetails",obj7);

                // Same sysparams block as the serial lookup, built from the login values held by
                // MainActivity.
                JSONObject obj3=new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","retailOrder/checkBeforeSave");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // When BaseTools.isOldErp() is false, a 200 reply must contain data.flag, or
                // getInt throws and the task returns false; on the old ERP flag keeps its default
                // 0, so the order goes straight to CommitTask.
                if (resultCode == 200) {
                    if (!BaseTools.isOldErp()) {
                        JSONObject returnData = json.getJSONObject("returndata");
                        JSONObject obj = returnData.getJSONObject("data");
                        if (obj.has("msg")) {
                            msg = obj.getString("msg");
                        }
                        flag = obj.getInt("flag");
                    }
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                if (flag == 0) {
                    new CommitTask().execute();
                } else if (flag == 1) {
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

    /*
     * Saves an edited retail order to the server and, in the newer ERP mode, can then submit the saved
     * bill for approval. CommitTask reads the customer fields from the screen in onPreExecute. In the
     * background it builds one JSON payload from the activity fields and four detail lists (products,
     * combos, installments, assurance), each split into add, update and delete arrays, and posts it to
     * retailOrder/saveBill. On success its onPostExecute either shows a success dialog or starts
     * BillApproveTask with the bill id and type read from the response. BillApproveTask posts to
     * retailOrder/billApprove and then shows the success dialog. Both tasks share the activity's
     * fields and MainActivity's session values, show a LoadingDialog around the request, and report
     * failures by toast.
     */
    /**
     * Order-modify screen. Saves the edited order (product, combo, installment and
     * assurance details) and, where needed, submits the saved bill for approval.
     */

    /**
     * Saves the whole order in one request. It reads the views on the UI thread, builds and posts
     * the JSON in the background, and decides on the UI thread whether to show success or start an
     * approval.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        /**
         * Server error text; it stays null when an exception occurs, which makes onPostExecute
         * fall back to the generic error toast.
         */
        private String mResultMsg;
        private String phone;
        private String cardNo;
        private String birthday;
        private String cardTypeName;
        private String cardTypeId;
        private String idcard;
        private String consumePoints;

        @Override
        protected void onPreExecute() {
            // The view values are copied into task fields here because doInBackground runs off the
            // UI thread and must not read the widgets directly.
            super.onPreExecute();

            //show加载提示
            loadingDialog = new LoadingDialog();
            // The dialog is created and shown before the request and dismissed in onPostExecute
            // whatever the result.
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");

            //电话
            phone = et_phone.getText().toString().replace(" ","");
            //卡号
            cardNo = et_card_no.getText().toString().replace(" ","");
            //性别
            if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man){
                // Spaces are stripped from the text fields read here, so "12 34 56" is sent as
                // "123456". consumePoints is not stripped and is sent exactly as typed.
                sex = 1;
            }else if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman){
                sex = 0;
            }
            //出生日期
            birthday = tv_birthday.getText().toString().replace(" ","");
            //证件类型
            cardTypeName = tv_card_type.getText().toString().replace(" ","");
            // tv_card_typeId is a TextView that holds the chosen certificate type id next to its
            // display name; both values are only sent outside the old ERP mode.
            cardTypeId = tv_card_typeId.getText().toString().replace(" ","");
            //证件号码
            idcard = et_idcard.getText().toString().replace(" ","");
            //消费积分
            consumePoints = et_use_points.getText().toString();
        }

        /**
         * Returns true only when the server answers resultcode 200. Any exception, including a
         * network failure, a non-JSON body or a missing key, is caught and gives false with
         * mResultMsg still null.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            // Cancellation is only checked once, before the request is built; after this point the
            // task runs through to the end.
            if(isCancelled()){
                return false;
            }

            // Payload shape: {"reportCode", "head", "productDetails", "mbpackDetails",
            // "stageDetails", "assuranceDetails"}. It is wrapped further below as bizparams.data.
            try {
                //提交参数
                JSONObject jsonParams = new JSONObject();
                //add商品, mbpack套餐, assurance保障, stages分期
                jsonParams.put("reportCode", "FromAndroid");

                // The head mixes the member fields held by the activity (name, mobilePhone,
                // memberId) with the values just read from the screen, such as phone, cardNo and
                // idcard.
                JSONObject jsonHead = new JSONObject();
                //head
                jsonHead.put("id", id);
                jsonHead.put("businessDate", businessDate);
                jsonHead.put("createrId", MainActivity.userId);
                jsonHead.put("companyId", MainActivity.companyId);
                jsonHead.put("name", memberName);
                jsonHead.put("mobilePhone", mobilePhone);
                jsonHead.put("memberId", memberId);
                // Sent as the raw string from the points field; an empty field sends an empty
                // string, not zero.
                jsonHead.put("consumePoints", consumePoints);
                jsonHead.put("remark", headRemark);
                //卡号
                jsonHead.put("cardNo", cardNo);
                //性别
                if(sex != -1){jsonHead.put("sex", sex);}
                //出生日期
                jsonHead.put("birthday", birthday);
                //证件类型和证件类型Id
                if(!BaseTools.isOldErp()){
                    // Certificate type id and name are added only when not in the old ERP mode.
                    jsonHead.put("cardTypeId", cardTypeId);
                    jsonHead.put("cardTypeName", cardTypeName);
                }
                //证件号码
                jsonHead.put("idcard", idcard);
                //电话
                jsonHead.put("phone", phone);
                // Each of the four sections below puts its arrays into its own object only when
                // they are non-empty. With nothing to add, update or delete, the section is still
                // sent, as an empty object.
                jsonParams.put("head", jsonHead);
                //商品
                JSONObject jsonDetails = new JSONObject();
                JSONArray addDetails = new JSONArray();
                JSONArray updateDetails = new JSONArray();
                JSONArray delDetails = new JSONArray();
                // Rows are sorted by their id: an empty or null id marks a new row, any other id
                // an existing one. For example, rows with ids "" and "A1" plus a deletion list
                // ["B2"] give one add entry, one update entry and delDetails [{"id":"B2"}].
                for(int i = 0; i<productLists.size(); i++) {
                    RetailDetail productDetail = productLists.get(i);
                    String childId = productDetail.getId();
                    JSONObject productObj = new JSONObject();
                    productObj.put("id", childId);
                    productObj.put("imei", productDetail.getImei());
                    productObj.put("unitPrice", productDetail.getUnitPrice());
                    productObj.put("qty", productDetail.getQty());
                    productObj.put("amounts", productDetail.getAmounts());
                    productObj.put("productId", productDetail.getProductId());
                    productObj.put("productFullName", productDetail.getProductFullName());
                    //仓库名称(老ERP不提交)
                    if(BaseTools.isOldErp()){
                        // In the old ERP mode only the first product row carries the salesperson.
                        // With three products, index 0 gets salesId and salesName and the other
                        // two get none, and no warehouse or second salesperson is sent.
                        if(i == 0){
                            productObj.put("salesId", productDetail.getSalesId());
                            productObj.put("salesName", productDetail.getSalesName());
                        }
                    }else {
                        // The newer ERP mode sends the warehouse and both main and second
                        // salespeople on every product row.
                        productObj.put("warehouseId", productDetail.getWarehouseId());
                        productObj.put("warehouseName", productDetail.getWarehouseName());
                        //主销售员和辅销售员
                        productObj.put("salesId", productDetail.getSalesId());
                        productObj.put("salesName", productDetail.getSalesName());
                        productObj.put("salesId2", productDetail.getSalesId2());
                        productObj.put("salesName2", productDetail.getSalesName2());
                    }
                    //商品备注信息
                    productObj.put("remark", productDetail.getRemark());

                    // TextUtils.isEmpty treats both null and "" as a new row, so a row with an
                    // empty id goes to addDetails.
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails.put(productObj);
                    }else {//否则是更新的
                        updateDetails.put(productObj);
                    }
                }
                //需要删除的商品
                for(String childId : productDelLists){
                    // Deleted rows carry only their id; no other fields are needed to remove them.
                    JSONObject productObj = new JSONObject();
                    productObj.put("id", childId);
                    delDetails.put(productObj);
                }
                // Empty arrays are left out rather than sent as [].
                if(addDetails.length()!=0){jsonDetails.put("addDetails", addDetails);}
                if(updateDetails.length()!=0){jsonDetails.put("updateDetails", updateDetails);}
                if(delDetails.length()!=0){jsonDetails.put("delDetails", delDetails);}

                // The product section is sent under productDetails; combos, installments and
                // assurance follow under mbpackDetails, stageDetails and assuranceDetails.
                jsonParams.put("productDetails", jsonDetails);
                //套餐
                JSONObject jsonDetails2 = new JSONObject();
                JSONArray addDetails2 = new JSONArray();
                JSONArray updateDetails2 = new JSONArray();
                JSONArray delDetails2 = new JSONArray();
                // Combo rows are built the same way as products. They also carry package fields
                // such as dates, customer type, supplier and policy product.
                for(int i = 0; i<comboLists.size(); i++) {
                    RetailDetail comboDetail = comboLists.get(i);
                    String childId = comboDetail.getId();
                    JSONObject comboObj = new JSONObject();
                    comboObj.put("id", childId);
                    comboObj.put("productId", comboDetail.getProductId());
                    comboObj.put("productFullName", comboDetail.getProductFullName());
                    comboObj.put("qty", 1);//套餐qty=1
                    // A combo's unitPrice is its amounts, because its qty is fixed at 1, so unit
                    // price and total are always equal.
                    comboObj.put("unitPrice", comboDetail.getAmounts());
                    comboObj.put("amounts", comboDetail.getAmounts());
                    comboObj.put("settleAmounts", comboDetail.getSettleAmounts());
                    comboObj.put("point", comboDetail.getPoint());
                    comboObj.put("keyPhone", comboDetail.getKeyPhone());
                    comboObj.put("mbpackCustTypeName", comboDetail.getMbpackCustTypeName());
                    comboObj.put("mbpackCustTypeId", comboDetail.getMbpackCustTypeId());
                    comboObj.put("openningDate", comboDetail.getOpenningDate());
                    comboObj.put("endingDate", comboDetail.getEndingDate());
                    comboObj.put("ccTypeId", comboDetail.getCcTypeId());
                    comboObj.put("ccTypeName", comboDetail.getCcTypeName());
                    comboObj.put("supplierCustId", comboDetail.getSupplierCustId());
                    comboObj.put("supplierCustName", comboDetail.getSupplierCustName());
                    comboObj.put("relevanceImei", comboDetail.getRelevanceImei());
                    comboObj.put("salesId", comboDetail.getSalesId());
                    comboObj.put("salesName", comboDetail.getSalesName());
                    comboObj.put("salesId2", comboDetail.getSalesId2());
                    comboObj.put("salesName2", comboDetail.getSalesName2());
                    comboObj.put("remark", comboDetail.getRemark());
                    comboObj.put("policyProductId", comboDetail.getPolicyProductId());
                    // Combo rows with an empty id are added, the rest are updated, as with the
                    // products.
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails2.put(comboObj);
                    }else {//否则是更新的
                        updateDetails2.put(comboObj);
                    }
                }
                //需要删除的套餐
                for(String childId : comboDelLists){
                    JSONObject comboObj = new JSONObject();
                    comboObj.put("id", childId);
                    delDetails2.put(comboObj);
                }
                if(addDetails2.length()!=0){jsonDetails2.put("addDetails", addDetails2);}
                if(updateDetails2.length()!=0){jsonDetails2.put("updateDetails", updateDetails2);}
                if(delDetails2.length()!=0){jsonDetails2.put("delDetails", delDetails2);}

                // Combos are sent under mbpackDetails, matching the reportCode key list above.
                jsonParams.put("mbpackDetails", jsonDetails2);
                //分期
                JSONObject jsonDetails3 = new JSONObject();
                JSONArray addDetails3 = new JSONArray();
                JSONArray updateDetails3 = new JSONArray();
                JSONArray delDetails3 = new JSONArray();
                // Installment rows send settleAmounts but no unitPrice or amounts, and their qty
                // is fixed at 1.
                for(int i = 0; i<installmentLists.size(); i++) {
                    RetailDetail serviceDetail = installmentLists.get(i);
                    String childId = serviceDetail.getId();
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put("id", childId);
                    serviceObj.put("productId", serviceDetail.getProductId());
                    serviceObj.put("productFullName", serviceDetail.getProductFullName());
                    serviceObj.put("settleAmounts", serviceDetail.getSettleAmounts());
                    serviceObj.put("qty", 1);//分期qty=1
                    serviceObj.put("keyPhone", serviceDetail.getKeyPhone());//主号码
                    serviceObj.put("relevanceImei", serviceDetail.getRelevanceImei());
                    //销售员
                    serviceObj.put("salesId", serviceDetail.getSalesId());
                    serviceObj.put("salesName", serviceDetail.getSalesName());
                    serviceObj.put("salesId2", serviceDetail.getSalesId2());
                    serviceObj.put("salesName2", serviceDetail.getSalesName2());
                    serviceObj.put("remark", serviceDetail.getRemark());
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails3.put(serviceObj);
                    }else {//否则是更新的
                        updateDetails3.put(serviceObj);
                    }
                }
                //需要删除的分期
                for(String childId : installmentDelLists){
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put("id", childId);
                    delDetails3.put(serviceObj);
                }
                if(addDetails3.length()!=0){jsonDetails3.put("addDetails", addDetails3);}
                if(updateDetails3.length()!=0){jsonDetails3.put("updateDetails", updateDetails3);}
                if(delDetails3.length()!=0){jsonDetails3.put("delDetails", delDetails3);}

                // Installments are sent under stageDetails.
                jsonParams.put("stageDetails", jsonDetails3);
                //保障
                JSONObject jsonDetails4 = new JSONObject();
                JSONArray addDetails4 = new JSONArray();
                JSONArray updateDetails4 = new JSONArray();
                JSONArray delDetails4 = new JSONArray();
                // Assurance rows send the row's own unitPrice and amounts with qty fixed at 1,
                // unlike combos, which reuse amounts as the unit price.
                for(int i = 0; i<assuranceLists.size(); i++) {
                    RetailDetail assuranceDetail = assuranceLists.get(i);
                    String childId = assuranceDetail.getId();
                    JSONObject assuranceObj = new JSONObject();
                    assuranceObj.put("id", childId);
                    assuranceObj.put("productId", assuranceDetail.getProductId());
                    assuranceObj.put("productFullName", assuranceDetail.getProductFullName());
                    assuranceObj.put("qty", 1);//保障qty=1
                    assuranceObj.put("unitPrice", assuranceDetail.getUnitPrice());
                    assuranceObj.put("amounts", assuranceDetail.getAmounts());
                    assuranceObj.put("settleAmounts", assuranceDetail.getSettleAmounts());
                    assuranceObj.put("keyPhone", assuranceDetail.getKeyPhone());
                    // Only assurance rows carry createrId, the current user's id from
                    // MainActivity.
                    assuranceObj.put("createrId", MainActivity.userId);
                    assuranceObj.put("relevanceImei", assuranceDetail.getRelevanceImei());
                    //销售员
                    assuranceObj.put("salesId", assuranceDetail.getSalesId());
                    assuranceObj.put("salesName", assuranceDetail.getSalesName());
                    assuranceObj.put("salesId2", assuranceDetail.getSalesId2());
                    assuranceObj.put("salesName2", assuranceDetail.getSalesName2());
                    assuranceObj.put("remark", assuranceDetail.getRemark());
                    assuranceObj.put("policyProductId", assuranceDetail.getPolicyProductId());
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails4.put(assuranceObj);
                    }else {//否则是更新的
                        updateDetails4.put(assuranceObj);
                    }
                }
                //需要删除的保障
                for(String childId : assuranceDelLists){
                    JSONObject assuranceObj = new JSONObject();
                    assuranceObj.put("id", childId);
                    delDetails4.put(assuranceObj);
                }
                if(addDetails4.length()!=0){jsonDetails4.put("addDetails", addDetails4);}
                if(updateDetails4.length()!=0){jsonDetails4.put("updateDetails", updateDetails4);}
                if(delDetails4.length()!=0){jsonDetails4.put("delDetails", delDetails4);}

                // assuranceDetails completes the business payload.
                jsonParams.put("assuranceDetails", jsonDetails4);

                //系统参数
                JSONObject jsonSysParam = new JSONObject();
                // System parameters repeat the session values from MainActivity for the server to
                // use; this request sends gsdm but not bigGsdm.
                jsonSysParam.put("gsdm",  MainActivity.gsdm);
                jsonSysParam.put("platform", "003");
                jsonSysParam.put("token",  MainActivity.token);
                jsonSysParam.put("userid",  MainActivity.userId);

                //网络请求参数
                JSONObject jsonParams0 = new JSONObject();
                // Envelope:
                // {"requrl":"retailOrder/saveBill","bizparams":{"data":payload},"sysparams":{...}},
                // posted as one JSON string.
                jsonParams0.put("data", jsonParams);

                //params
                JSONObject params = new JSONObject();
                //请求的url
                params.put("requrl", "retailOrder/saveBill");
                //业务数据
                params.put("bizparams", jsonParams0);
                //系统参数
                params.put("sysparams", jsonSysParam);
                //网络请求
                String s = OkHttpUtils.post(1,
                        params.toString());
                //判断一下
                JSONObject jsonResponse = new JSONObject(s);
                // getInt throws if resultcode is missing; the catch below then turns that into a
                // failed result.
                int resultCode = jsonResponse.getInt("resultcode");
                //成功
                if(resultCode == 200){
                    // Only the newer ERP mode reads returndata.data, to get the bill id, audit
                    // status, bill type and flow name needed for the approval step.
                    if(!BaseTools.isOldErp()){
                        JSONObject jsonData = jsonResponse.getJSONObject("returndata").getJSONObject("data");
                        BillReturnData billReturnData = GsonUtils.gsonToBean(jsonData.toString(), BillReturnData.class);
                        BillReturnData.HeadBean head = billReturnData.getHead();
                        // These values are stored on the activity and the task so that
                        // onPostExecute, which runs on the UI thread, can decide whether to submit
                        // for approval.
                        billId = head.getBillId();
                        auditStatus = head.getAuditStatus();
                        billType = head.getBillType();
                        flowName = head.getFlowName();
                    }
                    return true;
                }else {
                    // A non-200 reply keeps the server's message for the toast; getString throws
                    // if resultmsg is absent, which again ends in the generic error toast.
                    mResultMsg = jsonResponse.getString("resultmsg");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Reached on a non-200 reply or any exception.
            return false;
        }
        /**
         * Filled from the save response in the newer ERP mode only. In the old ERP mode they keep
         * their Java defaults, but they are not read on that path.
         */
        private String billType;
        private String flowName;
        private int auditStatus;

        /**
         * Dismisses the dialog first, then picks the success path or shows an error toast.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            //关闭提示
            loadingDialog.dismiss();
            //结果
            if(aBoolean) {
                //系统管理员默认有审批权限
                if(1 == MainActivity.isSystem){
                    // When MainActivity.isSystem is 1, hasPermission is set to true; this is the
                    // only place it is changed here.
                    hasPermission = true;
                }
                //老ERP提交订单后不需要审批
                if(BaseTools.isOldErp()){
                    // The old ERP mode has no approval step and shows its own success dialog.
                    showSucceededDialog();
                }else {
                    // The bill goes to approval only when auditStatus is -1 and the flow is not
                    // "自由审批". For example, auditStatus -1 with flowName null starts
                    // BillApproveTask, because equals(null) is false; auditStatus 0 shows the
                    // success dialog directly.
                    if(auditStatus == -1 && !"自由审批".equals(flowName)){
                        //提交审批
                        new BillApproveTask(billId, billType).execute();
                    }else {
                        //提交订单成功
                        showSucceededDialog2();
                    }
                }
            }else{
                // An empty message means the failure came from an exception, not from the server,
                // so a generic text is shown.
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                }else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Second request, made only after a successful save. It sends the saved bill for approval and
     * shows the same success dialog as an order that needs no approval.
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean>{

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String billId;
        private String billType;

        /**
         * The bill id and type come in through the constructor; the execute() varargs are ignored.
         */
        public BillApproveTask( String billId, String billType) {
            this.billId = billId;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //show加载提示
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        /**
         * Same envelope and result rule as the save request: true only for resultcode 200, false
         * with a null message on any exception.
         */
        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                //业务数据
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("billId", billId);
                jsonParams.put("billType", billType);
                // approveTag is sent as the constant 0 with the bill id and type.
                jsonParams.put("approveTag", 0);

                //系统参数
                JSONObject jsonSysParam = new JSONObject();
                // Unlike the save request, this one also sends bigGsdm, set to the same gsdm
                // value.
                jsonSysParam.put("bigGsdm",  MainActivity.gsdm);
                jsonSysParam.put("gsdm",  MainActivity.gsdm);
                jsonSysParam.put("platform", "003");
                jsonSysParam.put("token",  MainActivity.token);
                jsonSysParam.put("userid",  MainActivity.userId);

                //网络请求参数
                JSONObject jsonParams0 = new JSONObject();
                // Posted to retailOrder/billApprove in the same bizparams/sysparams envelope.
                jsonParams0.put("data", jsonParams);

                //params
                JSONObject params = new JSONObject();
                //请求的url
                params.put("requrl", "retailOrder/billApprove");
                //业务数据
                params.put("bizparams", jsonParams0);
                //系统参数
                params.put("sysparams", jsonSysParam);
                //网络请求
                String s = OkHttpUtils.post(1,
                        params.toString());
                //判断一下
                JSONObject jsonResponse = new JSONObject(s);
                // A non-200 code keeps the server message for the failure toast.
                int resultCode = jsonResponse.getInt("resultcode");
                if(resultCode == 200){
                    return true;
                }else {
                    mResultMsg = jsonResponse.getString("resultmsg");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            //关闭提示
            loadingDialog.dismiss();
            //结果
            if(aBoolean) {
                // After a successful approval the user sees a centred toast followed by the same
                // success dialog as the no-approval path.
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                showSucceededDialog2();
            }else{
                // A failed approval only shows a toast. The order was already saved, so the bill
                // stays saved but not submitted.
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                }else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
