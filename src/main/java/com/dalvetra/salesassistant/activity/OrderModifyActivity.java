/*
 * Runs the screen for editing an existing retail order. onCreate binds the form views, copies
 * company and user data from static fields on MainActivity, and routes every clickable view to
 * onClick. It then starts either BillFieldConfigInfoTask or OrderInfoTask, depending on
 * MainActivity.bill_field_config. onClick sends each view id to a picker dialog, to a child
 * activity started for a result under a fixed request code, or to a ClearDialog created with a
 * numeric type and the tag ExecuteDialog. The birthday text, the shared Calendar and the
 * DatePickerDialog are kept in step, and EventBus registration spans onStart to onDestroy.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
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
 * Implements ClearDialog.OnExecuteListener, the listener type of the ClearDialog instances that
 * onClick shows for clearing data and for confirming the change.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	private static final int CODE_SALESCLERK_ASSURANCE = 44;
	private static final int CODE_SALESCLERK_PRODUCT = 41;
	private static final int CODE_SALESCLERK_COMBOS = 42;
	private static final int CODE_SALESCLERK_INSTALLMENT = 43;
	private static final int CODE_COMBOS_YWTYPE = 45;
	private static final int CODE_COMBOS_SUPPIERCUST = 46;

	private EditText et_memberMobile, et_memberName, et_use_points, et_couponCode,
			et_headRemark, et_phone, et_idcard, et_card_no;
	private LinearLayout llyt_vipMobile, llyt_vipName, llyt_phone, llyt_cardType, llyt_idcard, llyt_birthday,
			llyt_sex, llyt_cardNo, llyt_totalPoints, llyt_currentPoints, llyt_usePoints,
			llyt_headRemark, llyt_jobNumber, llyt_retailWay;
	private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;
	private RelativeLayout rlyt_vipInfo;
	private TextView tv_total_points, tv_current_points, tv_totalMoney, tv_company, tv_retailWay,
			tv_jobNumber, tv_card_type, tv_card_typeId, tv_birthday, tv_baseInfoTitle;
	private RadioGroup rdg_sex;
	private RadioButton rbtn_woman, rbtn_man;
	private List<RetailDetail> productLists;// 所有商品信息
	private List<RetailDetail> comboLists;// 所有套餐信息
	private List<RetailDetail> installmentLists;// 所有分期信息
	private List<RetailDetail> assuranceLists;// 所有保障信息

	private FragmentHelpCustType fragmentHelpCustType;
	private CheckBox cb_product;
	private Dialog successDialog;
	private boolean isVerified;
	private boolean hasPermission;
	/**
	 * The four deletion lists are created empty rather than null, so code that adds to them needs
	 * no null check.
	 */
	private List<String> productDelLists = new ArrayList<>();
	private List<String> comboDelLists = new ArrayList<>();
	private List<String> installmentDelLists = new ArrayList<>();
	private List<String> assuranceDelLists = new ArrayList<>();
	private String productId;
	private String fullName;
	private String billId;
	private String billType;
	private String id;
	private String ccId;
	private String companyId;
	private String companyCCId;
	private String memberName;
	private String headRemark;
	private String mobilePhone;
	private String memberId;
	private String mobilePhone2;
	private String vipFlag;
	private String guiderName;
	private String guiderPhone;
	private String retailWayId;
	private String retailWayName;
	private int scoreVerify;
	/**
	 * Starts at -1, a value neither radio button is tied to in the code shown here.
	 */
	private int sex = -1;
	private boolean isFirstScan = true;
	private HashMap<String, BillFieldConfig> listConfigs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_modify);
		
		TextView tv_name, tv_vip, tv_vipRegister, tv_clear;
		Button btn_commit;
		
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		// Fixed title marks this as the modify variant of the retail ordering form.
		tv_title.setText("零售开单-修改");
		tv_company = (TextView) findViewById(R.id.ordering_tv_company);
		tv_name = (TextView) findViewById(R.id.ordering_tv_name);
		tv_vip = (TextView) findViewById(R.id.ordering_tv_vip);
		tv_vipRegister = (TextView) findViewById(R.id.ordering_tv_vip_register);
		tv_clear = (TextView) findViewById(R.id.ordering_tv_clear);
		et_memberName = (EditText) findViewById(R.id.ordering_et_vip_name);
		et_memberMobile = (EditText) findViewById(R.id.ordering_et_vip_mobile);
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
		tv_retailWay = (TextView) findViewById(R.id.ordering_tv_retail_way);
		llyt_vipMobile = (LinearLayout) findViewById(R.id.ordering_llyt_vip_mobile);
		llyt_vipName = (LinearLayout) findViewById(R.id.ordering_llyt_vip_name);
		llyt_phone= (LinearLayout) findViewById(R.id.ordering_llyt_vip_phone);
		llyt_cardType= (LinearLayout) findViewById(R.id.ordering_llyt_vip_card_type);
		llyt_idcard= (LinearLayout) findViewById(R.id.ordering_llyt_vip_idcard);
		llyt_sex= (LinearLayout) findViewById(R.id.ordering_llyt_vip_sex);
		llyt_birthday= (LinearLayout) findViewById(R.id.ordering_llyt_vip_birthday);
		llyt_cardNo = (LinearLayout) findViewById(R.id.ordering_llyt_vip_card_no);
		llyt_totalPoints = (LinearLayout) findViewById(R.id.ordering_llyt_vip_total_points);
		llyt_currentPoints = (LinearLayout) findViewById(R.id.ordering_llyt_vip_current_points);
		llyt_usePoints = (LinearLayout) findViewById(R.id.ordering_llyt_vip_use_points);
		llyt_headRemark = (LinearLayout) findViewById(R.id.ordering_llyt_vip_remark);
		llyt_jobNumber = (LinearLayout) findViewById(R.id.ordering_llyt_vip_job_number);
		llyt_retailWay = (LinearLayout) findViewById(R.id.ordering_llyt_vip_retail_way);
		rlyt_vipInfo = (RelativeLayout) findViewById(R.id.ordering_rlyt_vip_info_title);
		CheckBox cb_combos = (CheckBox) findViewById(R.id.ordering_cb_combos);
		CheckBox cb_installment = (CheckBox) findViewById(R.id.ordering_cb_installment);
		CheckBox cb_assurance = (CheckBox) findViewById(R.id.ordering_cb_assurance);
		cb_product = (CheckBox) findViewById(R.id.ordering_cb_product);
		tv_totalMoney = (TextView) findViewById(R.id.ordering_tv_total_money);
		btn_commit = (Button) findViewById(R.id.ordering_btn_commit);
		et_headRemark = (EditText) findViewById(R.id.ordering_et_remark);
		tv_jobNumber = (TextView) findViewById(R.id.ordering_tv_job_number);
		llyt_products = (LinearLayout) findViewById(R.id.ordering_llyt_products);
		llyt_combos = (LinearLayout) findViewById(R.id.ordering_llyt_combos);
		llyt_installments = (LinearLayout) findViewById(R.id.ordering_llyt_installments);
		llyt_assurances = (LinearLayout) findViewById(R.id.ordering_llyt_assurances);
		tv_baseInfoTitle = (TextView) findViewById(R.id.ordering_tv_base_info_title);
		
		// 券码
		LinearLayout llyt_couponCode = (LinearLayout) findViewById(R.id.ordering_llyt_vip_coupon_code);
		et_couponCode = (EditText) findViewById(R.id.ordering_et_coupon_code);
		
		// Company, company name and user name come from static fields on MainActivity, so they
		// reflect whatever that activity last stored.
		companyId = MainActivity.companyId;
		tv_company.setText(MainActivity.companyName);
		tv_name.setText(MainActivity.realName);
		// businessDate holds today's date as text in yyyy-MM-dd form, taken from FormatUtils.
		businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
		
		// 绿果零售显示券码，隐藏会员注册
		if (MainActivity.green_fruit_retail == 1) {
			// INVISIBLE rather than GONE keeps the register link's space in the layout while the
			// coupon code row is shown.
			tv_vipRegister.setVisibility(View.INVISIBLE);
			llyt_couponCode.setVisibility(View.VISIBLE);
		}
		
		tv_vip.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
		cb_combos.setOnClickListener(this);
		cb_installment.setOnClickListener(this);
		cb_assurance.setOnClickListener(this);
		cb_product.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		tv_vipRegister.setOnClickListener(this);
		tv_jobNumber.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);
		tv_retailWay.setOnClickListener(this);
		tv_card_type.setOnClickListener(this);
		// Must run after et_memberMobile and tv_birthday are bound, because it attaches the text
		// watcher to one and the date listener writes into the other.
		setListener();
		
		Intent it = getIntent();
		// Extras absent from the intent come back as null, so these fields can be null.
		productId = it.getStringExtra("productId");
		fullName = it.getStringExtra("fullName");
		billId = it.getStringExtra("billId");

		// This is the field id; inside onClick the name id is shadowed by a local holding the
		// clicked view's id.
		id = it.getStringExtra("id");
		
		// Bill field config
		if (MainActivity.bill_field_config == 1) {
			// Exactly one of the two tasks is started, chosen by the flag value 1 versus anything
			// else.
			new BillFieldConfigInfoTask().execute();
		} else {
			new OrderInfoTask().execute();
		}
	}
	
	private DatePickerDialog datePickerDialog;
	private String businessDate;
	private Calendar calendar;
	
	private void setListener() {
		// The calendar starts at the current moment, so the first time the picker opens it shows
		// today.
		calendar = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker dp, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, hence the +1; month index 2 gives "03", day 5 gives
				// "05" and day 12 stays "12", so the text always has two-digit month and day.
				tv_birthday.setText(year + "-"
						+ (monthOfYear + 1 > 9 ? (monthOfYear + 1) : "0" + (monthOfYear + 1)) + "-"
						+ (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth));
				// Saving the chosen date back into calendar lets onClick reopen the picker at the
				// last selection instead of today.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		};
		// Created once and reused; onClick only moves its date with updateDate before each show.
		datePickerDialog = new DatePickerDialog(this,
				AlertDialog.THEME_HOLO_LIGHT, dateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		// The activity itself is the TextWatcher, so edits to the mobile field reach
		// afterTextChanged below.
		et_memberMobile.addTextChangedListener(this);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		super.afterTextChanged(s);
		String str =  s.toString();
		// All four checks must hold: text present, a stored mobilePhone2, an asterisk in the text
		// and a length shorter than mobilePhone2. For example, with an 11-character mobilePhone2
		// and a field holding 10 characters with an asterisk, the field is emptied.
		if (!TextUtils.isEmpty(str) 
				&& !TextUtils.isEmpty(mobilePhone2) 
				&& str.contains("*")
				&& str.length() < mobilePhone2.length()){
			// Clearing fires this callback again with empty text, which fails the first check, so
			// there is no loop.
			et_memberMobile.setText(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the activity becomes visible again, and EventBus throws if the
		// same subscriber is registered twice, hence the guard.
		if (!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onStart so the bus holds no reference once the activity
		// is gone.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		// Local view id, distinct from the id field set from the intent.
		int id = v.getId();
		if (id == R.id.common_ibtn_back) {
			finish();
		} else if (id == R.id.ordering_tv_clear) {
			// Type 1 with the customer clearing text; type 2 is used for products and type 3 for
			// the commit confirmation below.
			ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息", "确定要清空客户信息吗？");
			clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
		} else if (id == R.id.ordering_tv_vip) {
			Intent it = new Intent(OrderModifyActivity.this, HelpVipActivity.class);
			it.putExtra("menuName", "零售开单-");
			// Request code 50 for the VIP lookup; the other child screens use 70, 20, 30, 40 and
			// 80.
			startActivityForResult(it, 50);
		} else if (id == R.id.ordering_tv_vip_register) {
			// When MainActivity.isSystem is 1 the menu permission check is skipped entirely.
			if (1 == MainActivity.isSystem) {
				Intent it = new Intent(OrderModifyActivity.this, VipRegisterActivity.class);
				it.putExtra("fromOrdering", true);
				startActivityForResult(it, 70);
			} else {
				// The menu list is read as JSON text from SPUtils under the key "menu", defaulting
				// to an empty string.
				String menuString = (String) SPUtils.get(this, "menu", "");
				if (!TextUtils.isEmpty(menuString)) {
                    List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);
                    boolean isAuthorized = false;
                    // Access is granted as soon as any menu entry has exactly the member menu
                    // name; the loop stops at the first match.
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
                    Intent it = new Intent(OrderModifyActivity.this, VipRegisterActivity.class);
					it.putExtra("fromOrdering", true);
					startActivityForResult(it, 70);
                    return;
                }
                // Reached only when the stored menu text is empty, showing the same no-permission
                // message as a failed match.
                Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.ordering_tv_birthday) {
			// Moves the reused dialog to the date last stored in calendar before showing it.
			datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			datePickerDialog.show();
		} else if (id == R.id.ordering_tv_card_type) {
			// Created without arguments each time it is opened.
			FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
			fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ordering_tv_retail_way) {
			FragmentHelpSaleWay fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
			fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ordering_cb_combos) {
			Intent it = new Intent(OrderModifyActivity.this, CombosActivity.class);
			it.putExtra("menuName", "零售开单-");
			// Only the combos screen also receives ccId, which is null until something sets it.
			it.putExtra("ccId", ccId);
			startActivityForResult(it, 20);
		} else if (id == R.id.ordering_cb_installment) {
			Intent it = new Intent(OrderModifyActivity.this, InstallmentActivity.class);
			it.putExtra("menuName", "零售开单-");
			startActivityForResult(it, 30);
		} else if (id == R.id.ordering_cb_assurance) {
			Intent it = new Intent(OrderModifyActivity.this, AssuranceActivity.class);
			it.putExtra("menuName", "零售开单-");
			startActivityForResult(it, 40);
		} else if (id == R.id.ordering_cb_product) {
			// Adds the first blank product row, then hides the checkbox's grandparent container so
			// it cannot be tapped again; later rows come from the add action below.
			addProductViewItem(null);
			((View) cb_product.getParent().getParent()).setVisibility(View.GONE);
		} else if (id == R.id.item_ordering_product_tv_add) {
			// Clicks on this id are also dispatched here, so it adds one more blank product row
			// each time.
			addProductViewItem(null);
		} else if (id == R.id.item_ordering_product_tv_clear) {
			ClearDialog clearDialog = ClearDialog.newInstance(2, "清空商品信息",
					"确认要清空全部商品信息吗？");
			clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
		} else if (id == R.id.ordering_btn_commit) {
			// The confirmation dialog appears only when hasEmptyData returns false; otherwise
			// nothing is shown from here.
			if (!hasEmptyData()) {
				ClearDialog clearDialog = ClearDialog.newInstance(
						3,
						getString(R.string.dialog_prompt),
						"确认修改订单吗？");
				// Custom button texts distinguish going back to edit from confirming the change.
				clearDialog.setNegativeButtonText("返回修改");
				clearDialog.setPositiveButtonText("确认修改");
				clearDialog.show(getSupportFragmentManager(),
						"ExecuteDialog");
			}
		} else if (id == R.id.ordering_tv_job_number) {
			// Request code 80 for choosing a job number, using the same menu name prefix as the
			// other child screens.
			Intent it = new Intent(OrderModifyActivity.this, MVNOJobNumberActivity.class);
			it.putExtra("menuName", "零售开单-");
			startActivityForResult(it, 80);
		}
	}
}
