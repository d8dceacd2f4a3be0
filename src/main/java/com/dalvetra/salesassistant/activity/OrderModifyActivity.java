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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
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
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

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

	/**
	 * Header input views; within this code they are only read, in hasEmptyData, never written
	 * except for clearing the points field.
	 */
	/** 手机号码输入框 */
	private EditText et_memberMobile;// 客户手机号码
	/** 会员姓名输入框 */
	private EditText et_memberName;
	/** 已用积分输入框 */
	private EditText et_use_points; // 使用积分
	private EditText et_couponCode; // 优惠券
	/** 订单头备注输入框 */
	private EditText et_headRemark;
	/** 电话输入框 */
	/**
	 * Form widgets that CommitTask.onPreExecute reads. They must be bound before the task is
	 * executed.
	 */
	private EditText et_phone;// 电话号码
	/** 证件号输入框 */
	/**
	 * 证件号码
	 */
	private EditText et_idcard; // 证件号
	/** 卡号输入框 */
	private EditText et_card_no;                                        // 会员卡号
	/** 手机号码布局 */
	private LinearLayout llyt_vipMobile;
	/** 会员姓名布局 */
	private LinearLayout llyt_vipName;
	/** 电话布局 */
	private LinearLayout llyt_phone;
	/** 证件类型布局 */
	private LinearLayout llyt_cardType;
	/** 证件号布局 */
	private LinearLayout llyt_idcard;
	/** 出生日布局 */
	private LinearLayout llyt_birthday;
	/** 性别布局 */
	private LinearLayout llyt_sex;
	/** 卡号布局 */
	private LinearLayout llyt_cardNo;
	/** 总积分布局 */
	private LinearLayout llyt_totalPoints;
	/** 当前积分布局 */
	private LinearLayout llyt_currentPoints;
	/** 已用积分布局 */
	private LinearLayout llyt_usePoints;
	/** 头备注布局 */
	private LinearLayout llyt_headRemark;
	/** 工号布局 */
	private LinearLayout llyt_jobNumber;
	/** 零售方式布局 */
	private LinearLayout llyt_retailWay;
	/**
	 * Row containers: each child view is one row, and its sub-views are found by id during
	 * validation, so row layouts must contain every id looked up below.
	 */
	/**
	 * Each container holds one child view per row. Request codes 90 and 10 address children of
	 * llyt_combos and llyt_products by index, so the child order must match the indexes handed to
	 * the helper screens.
	 */
	/**
	 * Holds one inflated row per product line. A row's position in this container is the index
	 * passed to pickers, the scanner and the IMEI task.
	 */
	/**
	 * Each child of these four containers is one inflated row; a row's position in its container
	 * is the "index" passed to and from pickers.
	 */
	/**
	 * Child order in each container is what every event index refers to, so rows must only be
	 * added or removed through the methods that renumber them.
	 */
	private LinearLayout llyt_products;
	/**
	 * Combo rows are only read here, through their amount1 field, when totals are summed.
	 */
	/**
	 * Parent of all package rows; a row's position here is the "index" handed to every picker,
	 * computed at click time so it reflects earlier removals.
	 */
	private LinearLayout llyt_combos;//套餐布局
	private LinearLayout llyt_installments;
	/**
	 * Assurance rows are only read here, through their amount field, when totals are summed.
	 */
	/**
	 * Container holding one inflated child per insurance row. A child's position in it is the
	 * index sent to pickers and dialogs, because every handler resolves it with indexOfChild at
	 * click time.
	 */
	private LinearLayout llyt_assurances;
	/** 会员信息区域 */
	private RelativeLayout rlyt_vipInfo;
	private TextView tv_total_points;
	private TextView tv_current_points;
	/**
	 * Shows the grand total of products, combos and assurances, prefixed with a full-width yen
	 * sign.
	 */
	private TextView tv_totalMoney;                                     // 商品总计
	private TextView tv_company;
	/**
	 * tv_card_typeId keeps the selected card type id as view text beside its display name, rather
	 * than in a field.
	 */
	/** 零售方式TextView */
	private TextView tv_retailWay;                                      // 零售方式
	/** 工号TextView */
	private TextView tv_jobNumber;                                      // 公司工号
	/** 证件类型TextView */
	/**
	 * 卡类型名称
	 */
	private TextView tv_card_type;// 证件类型
	/**
	 * 卡类型ID
	 */
	private TextView tv_card_typeId; // 证件类型Id
	/** 出生日期TextView */
	private TextView tv_birthday; // 生日
	/** 基本信息标题TextView */
	private TextView tv_baseInfoTitle;
	/** 性别RadioGroup */
	private RadioGroup rdg_sex;
	private RadioButton rbtn_woman, rbtn_man;
	/**
	 * Each list is replaced with a new ArrayList on every hasEmptyData call; if validation stops
	 * partway, a list may hold only the rows read so far, or still be the list from an earlier
	 * call.
	 */
	/**
	 * Current lines of each group. A line whose getId() is empty is sent as an addition and any
	 * other as an update, so existing lines must keep their server id.
	 */
	/**
	 * Current detail rows for each business kind. When the request is built, a row with an empty
	 * id counts as newly added and a row with an id counts as an edit.
	 */
	private List<RetailDetail> productLists;// 所有商品信息
	private List<RetailDetail> comboLists;// 所有套餐信息
	private List<RetailDetail> installmentLists;// 所有分期信息
	private List<RetailDetail> assuranceLists;// 所有保障信息

	/**
	 * Created on first use and reused for every row afterwards.
	 */
	/**
	 * A single dialog shared by all rows and created on first use; later clicks only change its
	 * index.
	 */
	private FragmentHelpCustType fragmentHelpCustType;
	/**
	 * Only its grandparent view is used here. That view is made visible again when the last
	 * product row is deleted.
	 */
	private CheckBox cb_product;
	/**
	 * Shared by both success dialogs. Each button dismisses it and sets it to null before it
	 * resets the form or leaves.
	 */
	/**
	 * Closed before moving to the receipt screen so it does not stay attached to a finishing
	 * activity.
	 */
	private Dialog successDialog;
	/**
	 * Read only by the left button of showSucceededDialog2 when hasPermission is false. If true,
	 * the user is told there is no receipt permission; if false, AllMenuTask runs instead.
	 */
	/**
	 * Set once the menu list has been fetched successfully, whether or not the payment entry was
	 * found.
	 */
	private boolean isVerified;
	/**
	 * Becomes true when the menu list contains the payment entry. Nothing in these tasks sets it
	 * back to false.
	 */
	/**
	 * Set to true after a successful commit when MainActivity.isSystem is 1. The shown code never
	 * sets it back to false.
	 */
	private boolean hasPermission;
	/**
	 * The four deletion lists are created empty rather than null, so code that adds to them needs
	 * no null check.
	 */
	/**
	 * Collects the detail ids of rows that were loaded from the existing order and then deleted.
	 * New rows have an empty id and are never added. Each row can be deleted only once, because
	 * its view is removed.
	 */
	/**
	 * Ids of lines already stored on the server that the user removed. Each becomes an {"id": ...}
	 * entry under productDetails.delDetails, and the combo, installment and insurance lists below
	 * feed their own groups the same way.
	 */
	/**
	 * Ids of detail rows to delete, one list per business kind. Each id becomes an entry holding
	 * only that id in its section's delDetails array. The lists start empty, so the delete loops
	 * run zero times when nothing was removed.
	 */
	private List<String> productDelLists = new ArrayList<>();
	/**
	 * Server ids of removed rows; rows whose id text is empty are removed without being recorded
	 * here.
	 */
	private List<String> comboDelLists = new ArrayList<>();
	/**
	 * Collects ids of previously loaded installment rows the user deleted; only rows built by
	 * addInstallmentViewItem2 with a non-empty id are added here.
	 */
	private List<String> installmentDelLists = new ArrayList<>();
	/**
	 * Ids of saved insurance details whose rows the user removed. Only rows built by
	 * addAssuranceViewItem2 add to it, and only when their tv_id text is non-empty.
	 */
	private List<String> assuranceDelLists = new ArrayList<>();
	private String productId;
	/**
	 * Together with productId, pre-fills the first row's product. This happens only when both
	 * values are non-empty.
	 */
	private String fullName;
	/**
	 * The bill id that showSucceededDialog2 needs before it opens the receipt screen. The left
	 * button refuses to continue while it is empty.
	 */
	/**
	 * Identifies the bill that OrderInfoTask loads and that AllMenuTask forwards. AllMenuTask
	 * stops with a toast instead of navigating when this is empty.
	 */
	/**
	 * 主单主键
	 */
	private String billId;
	/**
	 * A successful save response overwrites this with the bill type it returns, so after a commit
	 * it holds the server's value rather than any earlier one.
	 */
	private String billType;
	/**
	 * Local variables named id in onMessageEvent and in the delete handler shadow this field, so
	 * those methods never read or write it.
	 */
	/**
	 * Record id of the order head, copied from the loaded bill.
	 */
	/**
	 * Sent in the head with businessDate and companyId to identify the retail order being changed.
	 */
	/**
	 * Id of the bill being edited, sent unchanged as the head id of the save request.
	 */
	private String id;
	private String ccId;
	/**
	 * Passed to the product picker so the picker can scope its search.
	 */
	/**
	 * Starts as the company of the loaded order head. A fuzzy serial-number lookup overwrites it
	 * only on a single match that carries a companyId. Later lookups send it once isFirstScan is
	 * false, and it is forwarded to the receipt screen.
	 */
	/**
	 * Replaced by the company id of every ImeiInfo found, even a null one. It is sent with the
	 * request only after isFirstScan has turned false.
	 */
	private String companyId;
	private String companyCCId;
	private String memberName;
	private String headRemark;
	/**
	 * mobilePhone, memberName and headRemark are written as a side effect of hasEmptyData, the
	 * first two with all spaces removed.
	 */
	/**
	 * When this value contains a '*', doInBackground sends mobilePhone2 instead. A plain number or
	 * an empty string is sent as is.
	 */
	private String mobilePhone;
	/**
	 * Member id taken from the loaded order head.
	 */
	private String memberId;
	/**
	 * mobilePhone2 keeps the unmasked number of a member chosen through request 50, and it is the
	 * number passed to the receipt screen. mobilePhone is filled only by the member search result
	 * (request 70). companyCCId remembers the last chosen company job-number id so that a change
	 * can be detected.
	 */
	/**
	 * The raw member mobile number. The on-screen field holds a starred copy, so this unmasked
	 * value is what goes to the receipt screen.
	 */
	/**
	* 手机号
	 * */
	private String mobilePhone2;
	/**
	 * 五星客户标志
	 */
	private String vipFlag;
	/**
	 * 导购员名称
	 */
	private String guiderName;
	/**
	 * 导购员手机号码
	 */
	private String guiderPhone;
	/**
	 * Set together with retailWayName only by the SALE_WAY_HELP_CODE branch of onMessageEvent.
	 */
	/**
	 * 零售方式ID
	 */
	private String retailWayId;
	/**
	 * retailWayName and companyCCId are not assigned in this code; hasEmptyData only tests them
	 * with isRequired, so they must be set before validation runs.
	 */
	private String retailWayName;
	/**
	 * Taken from the selected Member and forwarded to the receipt screen as scoreVerify.
	 * clearMemberInfo resets it to 0.
	 */
	/**
	 * Copied from the order head and passed unchanged to the receipt screen as an extra.
	 */
	/**
	 * Passed into the head under scoreVerify exactly as stored, with no conversion.
	 */
	private int scoreVerify;
	/**
	 * Starts at -1, a value neither radio button is tied to in the code shown here.
	 */
	/**
	 * -1 means no sex chosen yet, 1 is the man button and 0 the woman button; it is only
	 * overwritten when a button is checked.
	 */
	/**
	 * -1 means no sex selected. clearMemberInfo resets it to -1 together with
	 * rdg_sex.clearCheck().
	 */
	/**
	 * -1 means no choice. onPreExecute sets 1 for the man button and 0 for the woman button, and
	 * the head gets a sex key only when the value is not -1. If no button is checked, it keeps
	 * whatever value it already had.
	 */
	/**
	 * -1 means no sex was chosen, and then doInBackground leaves the sex key out of the head
	 * entirely. onPreExecute overwrites it only when one of the two radio buttons is checked, so
	 * with neither checked the previous value stays.
	 */
	private int sex = -1;
	/**
	 * Stays true until a lookup returns at least one serial number. While it is true the lookup
	 * request leaves out companyId, so the query is not limited by company.
	 */
	/**
	 * Stays true until a found ImeiInfo carries a non-null company id. While it is true the
	 * request leaves out companyId.
	 */
	private boolean isFirstScan = true;
	/**
	 * Field-name to display/edit configuration. When it is null or empty, rows keep the visibility
	 * and editability from their layout.
	 */
	/**
	 * Field configuration keyed by field name. While null or empty, new combo rows keep their
	 * layout's default visibility and editability.
	 */
	/**
	 * Keyed by field key; when null or empty, no entries are applied and every row field keeps its
	 * layout default.
	 */
	/**
	 * Stays null until assigned; while it is null or empty, new rows keep the visibility and edit
	 * state of their layout.
	 */
	/**
	 * Field settings keyed by a combined key. When this is null or empty, neither builder changes
	 * any field's visibility or edit state, and isRequired returns false for every key.
	 */
	/**
	 * Configuration keyed by field type, second type and field name joined together. It stays null
	 * until BillFieldConfigInfoTask gets a 200 response.
	 */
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
	/**
	 * One Calendar shared by every date field of every row; each date click overwrites it, so it
	 * keeps the last date any row set.
	 */
	/**
	 * One Calendar shared by every date dialog of every row; a click loads that row's date into it
	 * and onDateSet writes the picked date back.
	 */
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

	/*
	 * Validates an order-editing form and turns its rows into RetailDetail objects. hasEmptyData first
	 * checks the customer and member header fields, then walks four row containers in turn: products,
	 * combos, installments and assurances. Each row is read through the ids of its child views,
	 * checked, and built into a RetailDetail added to the matching list field. The method stops at the
	 * first problem it finds, shows a toast naming the field and, for rows, the 1-based row number,
	 * and returns true. The list fields and header values are complete only when it returns false.
	 */
	/**
	 * Order-editing screen whose fields hold both the input views and the values gathered from them
	 * during validation.
	 */

	/**
	 * 判断必填数据是否为空
	 * 
	 * @return 若输入信息全部有效，则返回false,如果为空，则返回true
	 */
	private boolean hasEmptyData() {
		// replace removes every space, not only leading and trailing ones, so "12 34" is tested
		// and stored as "1234".
		mobilePhone = et_memberMobile.getText().toString().replace(" ", "");
		// Each header check passes a key and the value to isRequired; a true answer shows a toast
		// and ends validation at once, so later fields are not examined.
		if (isRequired("12mobilePhone", mobilePhone)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！", Toast.LENGTH_SHORT);
			return true;
		}
		memberName = et_memberName.getText().toString().replace(" ", "");
		if (isRequired("12name", memberName)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户姓名！", Toast.LENGTH_SHORT);
			return true;
		}
		String phone = et_phone.getText().toString().replace(" ", "");
		if (isRequired("12phone", phone)) {
			BaseTools.showToast(getApplicationContext(), "请输入电话号码！", Toast.LENGTH_SHORT);
			return true;
		}
		String cardTypeName = tv_card_type.getText().toString().replace(" ", "");
		if (isRequired("12cardTypeName", cardTypeName)) {
			BaseTools.showToast(getApplicationContext(), "请选择证件类型！", Toast.LENGTH_SHORT);
			return true;
		}
		String idcard = et_idcard.getText().toString().replace(" ", "");
		if (isRequired("12idcard", idcard)) {
			BaseTools.showToast(getApplicationContext(), "请输入证件号码！", Toast.LENGTH_SHORT);
			return true;
		}

		// If neither button is checked, sex keeps whatever value it had before, which is -1 on
		// first use.
		if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
			sex = 1;
		} else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
			sex = 0;
		}
		// Turns the -1 sentinel into an empty string so isRequired sees no value in the same way
		// as for text fields; 1 becomes "1" and 0 becomes "0".
		String sexStr = sex == -1 ? "" : sex + "";
		if (isRequired("12sex", sexStr)) {
			BaseTools.showToast(getApplicationContext(), "请选择会员性别！", Toast.LENGTH_SHORT);
			return true;
		}
		String birthday = tv_birthday.getText().toString().replace(" ", "");
		if (isRequired("12birthday", birthday)) {
			BaseTools.showToast(getApplicationContext(), "请选择会员生日！", Toast.LENGTH_SHORT);
			return true;
		}

		String cardNo = et_card_no.getText().toString().replace(" ", "");
		if (isRequired("12cardNo", cardNo)) {
			BaseTools.showToast(getApplicationContext(), "请输入会员卡号！", Toast.LENGTH_SHORT);
			return true;
		}
		// Unlike the fields above, the points text is used as typed, without removing spaces.
		String consumePoints = et_use_points.getText().toString();
		if (isRequired("12consumePoints", consumePoints)) {
			BaseTools.showToast(getApplicationContext(), "请输入使用积分！", Toast.LENGTH_SHORT);
			return true;
		}
		// Using points needs a member name even when isRequired let an empty name through above.
		if (!TextUtils.isEmpty(consumePoints)) {
			if (TextUtils.isEmpty(memberName)) {
				BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
				return true;
			}
			String current_points = tv_current_points.getText().toString();
			// The current balance minus the points to use, parsed as an int; with 500 shown and
			// 600 entered the difference is -100, so the next branch rejects it.
			int totalPrice = Integer.parseInt(ArithUtils.sub(current_points, consumePoints));
			if (totalPrice < 0) {
				BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + current_points + "】!",
						Toast.LENGTH_SHORT);
				// Clears the rejected points entry so the user must type a new amount.
				et_use_points.setText(null);
				return true;
			}
		}

		String code = et_couponCode.getText().toString();
		// A coupon code also needs a member name; an empty code passes whatever the name.
		if (TextUtils.isEmpty(memberName) && !TextUtils.isEmpty(code)) {
			BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
			return true;
		}

		headRemark = et_headRemark.getText().toString();
		if (isRequired("11remark", headRemark)) {
			BaseTools.showToast(getApplicationContext(), "请输入底部备注！", Toast.LENGTH_SHORT);
			return true;
		}
		// companyCCId and retailWayName come from earlier selections, not from views read here.
		if (isRequired("23companyCCName", companyCCId )) {
			BaseTools.showToast(getApplicationContext(), "请先选择运营商工号！", Toast.LENGTH_SHORT);
			return true;
		}
		if (isRequired("11retailWayName", retailWayName)) {
			BaseTools.showToast(getApplicationContext(), "请先选择出库方式！", Toast.LENGTH_SHORT);
			return true;
		}
		// Product rows are checked in order; the first bad row stops validation, and its number in
		// the toast is i + 1.
		productLists = new ArrayList<>();
		for (int i = 0; i < llyt_products.getChildCount(); i++) {
			View view = llyt_products.getChildAt(i);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_productId = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) view.findViewById(R.id.item_ordering_product_et_price);
			EditText et_quantity = (EditText) view.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_product_tv_amount);
			TextView tv_warehouse = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_warehouse_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			EditText tv_imei = (EditText) view.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) view.findViewById(R.id.item_ordering_product_et_remark);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_id);
			TextView tv_product_mark = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_mark);

			String imei = tv_imei.getText().toString();
			// The IMEI field's hint acts as a flag: when it equals the "forbid input" hint string,
			// the row takes no IMEI and the isRequired check is skipped.
			String hint_imei = getString(R.string.hint_forbid_input_imei);// 禁止输入imei
			if (!hint_imei.equals(tv_imei.getHint().toString())) {
				if (isRequired("21imei", imei)) {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品串号为空！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			String name = tv_name.getText().toString();
			if (TextUtils.isEmpty(name)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String mark = tv_product_mark.getText().toString();
			if (TextUtils.isEmpty(mark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品标识为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String price = et_price.getText().toString();
			if (TextUtils.isEmpty(price)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// A row marked "赠品" must have price 0; "0" and "0.00" both pass because the text is
			// parsed as a double before comparing.
			if ("赠品".equals(mark) && Double.parseDouble(price) != 0) {
				BaseTools.showToastCenter(getApplicationContext(), "第" + (i + 1) + "个商品标识为赠品，单价必须为0！", Toast.LENGTH_SHORT);
				return true;
			}
			String quantity = et_quantity.getText().toString();
			if (TextUtils.isEmpty(quantity)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String warehouse = tv_warehouse.getText().toString();
			String salesId1 = tv_salesclerk_id1.getText().toString();
			String salesName1 = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(warehouse)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// Clerk 1 needs both the shown name and the id kept in a separate text view; a name
			// with no id is rejected.
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String salesId2 = tv_salesclerk_id2.getText().toString();
			// For clerk 2 only the id view is tested, and only when isRequired reports it as
			// required.
			if (isRequired("21salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			String remark = et_remark.getText().toString().trim();
			if (isRequired("21remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品备注为空！", Toast.LENGTH_SHORT);
				return true;
			}

			// These text views hold ids and values that are carried into the RetailDetail without
			// any check.
			String product_id = tv_productId.getText().toString();
			String warehouseId = tv_warehouse_id.getText().toString();
			String amount = tv_amount.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			// This local id is the row's own id and hides the activity's id field inside the loop.
			String id = tv_id.getText().toString();

			// Constructor arguments follow RetailDetail's product constructor order: imei,
			// quantity, price, amount, warehouse id, warehouse name, product id, name.
			RetailDetail product = new RetailDetail(imei, quantity, price, amount, warehouseId, warehouse, product_id,
					name);
			product.setSalesId(salesId1);
			product.setSalesName(salesName1);
			product.setSalesId2(salesId2);
			product.setSalesName2(salesName2);
			product.setRemark(remark);
			product.setId(id);
			// The text mark is stored as the int that BaseTools.getIntProductMark maps it to.
			product.setProductMark(BaseTools.getIntProductMark(mark));
			productLists.add(product);
		}

		// Compares each IMEI with every later row, scanning from the end back toward i; empty
		// IMEIs are skipped. If rows 1 and 3 share an IMEI, the toast names items 1 and 3.
		for (int i = 0; i < productLists.size(); i++) {
			String curStr = productLists.get(i).getImei();
			for (int j = productLists.size() - 1; j > i; j--) {
				if (!TextUtils.isEmpty(curStr) && curStr.equals(productLists.get(j).getImei())) {
					BaseTools.showToastCenter(getApplicationContext(),
							"串号：" + curStr + ",在第" + (i + 1) + "项和第" + (j + 1) + "项商品信息中重复", Toast.LENGTH_LONG);
					return true;
				}
			}
		}

		// Combo rows are checked in order, in the same way as product rows.
		comboLists = new ArrayList<>();
		for (int i = 0; i < llyt_combos.getChildCount(); i++) {
			View view = llyt_combos.getChildAt(i);
			EditText et_keyPhone = (EditText) view.findViewById(R.id.item_ordering_combos_et_mobile);
			TextView tv_name_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name);
			EditText et_amount1 = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount1);
			EditText et_amount2 = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount2);
			TextView tv_type_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type_id);
			TextView tv_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type);
			TextView tv_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_date);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_combos_tv_remark);
			TextView tv_jsdw_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
			TextView tv_jsdw = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw);
			TextView tv_yw_type_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
			TextView tv_yw_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype);
			TextView tv_imei = (TextView) view.findViewById(R.id.item_ordering_combos_tv_glimei);
			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
			EditText et_point = (EditText) view.findViewById(R.id.item_ordering_combos_et_point);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_id);
			TextView tv_policy_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_policy_id);
			TextView tv_scheme_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_scheme_id);

			// Reuses the header-level local phone for the combo's business number, so the header
			// phone value is no longer held here.
			phone = et_keyPhone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// The value tested and stored as the scheme comes from the scheme-id view, not from a
			// name view.
			String schemName = tv_scheme_id.getText().toString();
			if (isRequired("23schemaName", schemName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐佣金方案为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String comboName = tv_name.getText().toString();
			if (TextUtils.isEmpty(comboName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐名称为空，请重新选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String ywType = tv_yw_type.getText().toString();
			if (isRequired("23ccTypeName", ywType)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐业务类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String amounts = et_amount1.getText().toString();
			if (TextUtils.isEmpty(amounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String settleAmounts = et_amount2.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String integral = et_point.getText().toString();
			if (TextUtils.isEmpty(integral)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// Rejects points text that starts with '.', is a lone '-', contains "-.", or ends with
			// '.': ".5", "-", "-.5" and "5." fail, while "-5" and "12.5" pass.
			if (integral.charAt(0) == '.') {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			if (integral.length() == 1 && integral.charAt(0) == '-') {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			// The length guard keeps the trailing-'.' test from repeating the single-character
			// cases handled just above.
			if (integral.length() >= 2) {
				if (integral.contains("-.")) {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
				if (integral.charAt(integral.length() - 1) == '.') {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			String customerType = tv_type.getText().toString();
			if (isRequired("23mbpackCustTypeName", customerType)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐客户类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			TextView tv_end_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_end_date);
			String startTime = tv_date.getText().toString();
			if (isRequired("23openningDate", startTime)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String endTime = tv_end_date.getText().toString();
			if (isRequired("23endingDate", endTime)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐到期日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// Dates are compared only when both are present; a true result from
			// FormatUtils.compareDate is treated as the opening date being after the ending date.
			if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
				boolean flag = FormatUtils.compareDate(startTime, endTime);
				if (flag) {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			String settlement = tv_jsdw.getText().toString();
			String jsdwId = tv_jsdw_id.getText().toString();
			// The settlement unit needs both its name and its id view filled.
			if (TextUtils.isEmpty(settlement) || TextUtils.isEmpty(jsdwId)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales1Id = tv_salesclerk_id1.getText().toString();
			String sales1Name = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(sales1Name) || TextUtils.isEmpty(sales1Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales2Id = tv_salesclerk_id2.getText().toString();
			if (isRequired("23salesName2", sales2Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String remark = tv_remark.getText().toString().trim();
			if (isRequired("23remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			String policyId = tv_policy_id.getText().toString();
			String nameId = tv_name_id.getText().toString();
			String imei = tv_imei.getText().toString();
			String typeId = tv_type_id.getText().toString();
			String ywTypeId = tv_yw_type_id.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			String id = tv_id.getText().toString();

			// For a combo the quantity is always "1", and amounts fills both the price and the
			// amount positions.
			RetailDetail combo = new RetailDetail(amounts, "1", amounts, nameId, comboName, settleAmounts, phone,
					customerType, typeId, startTime, remark);
			combo.setCcTypeId(ywTypeId);
			combo.setCcTypeName(ywType);
			combo.setSupplierCustId(jsdwId);
			combo.setSupplierCustName(settlement);
			combo.setRelevanceImei(imei);
			combo.setSalesId(sales1Id);
			combo.setSalesName(sales1Name);
			combo.setSalesId2(sales2Id);
			combo.setSalesName2(salesName2);
			combo.setPoint(integral);
			combo.setId(id);
			combo.setPolicyProductId(policyId);
			combo.setEndingDate(endTime);
			// The scheme id read above is stored as the scheme.
			combo.setSchemeId(schemName);
			comboLists.add(combo);

		}

		// Installment rows need an amount, a bill number and clerk 1; clerk 2 and the remark are
		// checked only as isRequired decides.
		installmentLists = new ArrayList<>();
		for (int i = 0; i < llyt_installments.getChildCount(); i++) {
			View view = llyt_installments.getChildAt(i);
			TextView tv_name_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name);// installment
			EditText et_amount = (EditText) view.findViewById(R.id.item_ordering_installment_et_amount);
			EditText et_keyPhone = (EditText) view.findViewById(R.id.item_ordering_installment_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_installment_tv_remark);

			TextView tv_imei = (TextView) view.findViewById(R.id.item_ordering_installment_tv_glimei);

			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_id);
			TextView tv_commRate = (TextView) view.findViewById(R.id.item_ordering_installment_tv_yjbl);// 佣金比例

			// The installment name is read but not checked, so an empty name is accepted.
			String installmentName = tv_name.getText().toString();
			String amounts = et_amount.getText().toString();
			if (TextUtils.isEmpty(amounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String billId = et_keyPhone.getText().toString();
			if (TextUtils.isEmpty(billId)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales1Id = tv_salesclerk_id1.getText().toString();
			String sales1Name = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(sales1Name) || TextUtils.isEmpty(sales1Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales2Id = tv_salesclerk_id2.getText().toString();
			if (isRequired("24salesName2", sales2Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String remark = tv_remark.getText().toString().trim();
			if (isRequired("24remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String nameId = tv_name_id.getText().toString();
			String imei = tv_imei.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			String id = tv_id.getText().toString();
			String commRate = tv_commRate.getText().toString();			

			RetailDetail installment = new RetailDetail(nameId, installmentName, amounts, remark);
			installment.setKeyPhone(billId);
			installment.setRelevanceImei(imei);
			installment.setSalesId(sales1Id);
			installment.setSalesName(sales1Name);
			installment.setSalesId2(sales2Id);
			installment.setSalesName2(salesName2);
			installment.setId(id);
			// Strips a percent sign and everything after it, so "3.5%" is stored as "3.5"; text
			// without '%' is kept as is.
			if (!TextUtils.isEmpty(commRate) && commRate.contains("%")) {
				commRate = commRate.substring(0, commRate.indexOf("%"));
			}
			installment.setCommRate(commRate);
			installmentLists.add(installment);

		}

		// Assurance rows need a unit price, a bill number and clerk 1; the settlement amount is
		// optional.
		assuranceLists = new ArrayList<>();
		for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
			View view = llyt_assurances.getChildAt(i);
			TextView tv_name_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name);
			EditText et_unitPrice = (EditText) view.findViewById(R.id.item_ordering_assurance_et_price);
			TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_amount);
			EditText et_keyPhone = (EditText) view.findViewById(R.id.item_ordering_assurance_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_assurance_tv_remark);
			TextView tv_imei = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_glimei);

			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_id);
			EditText et_settleAmounts = (EditText) view.findViewById(R.id.item_ordering_assurance_et_amount2);
			TextView tv_policy_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_policy_id);

			String assuranceName = tv_name.getText().toString();
			String unitPrice = et_unitPrice.getText().toString();
			if (TextUtils.isEmpty(unitPrice)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String keyPhone = et_keyPhone.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales1Id = tv_salesclerk_id1.getText().toString();
			String sales1Name = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(sales1Name) || TextUtils.isEmpty(sales1Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales2Id = tv_salesclerk_id2.getText().toString();
			if (isRequired("25salesName2", sales2Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String remark = tv_remark.getText().toString().trim();
			if (isRequired("25remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// An empty settlement amount becomes "0.00" rather than failing validation.
			String settleAmounts = et_settleAmounts.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				settleAmounts = "0.00";
			}
			String policyId = tv_policy_id.getText().toString();
			String nameId = tv_name_id.getText().toString();
			String imei = tv_imei.getText().toString();
			String amounts = tv_amount.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			String id = tv_id.getText().toString();

			// The total comes from the amount view, which is not checked; only the unit price is
			// required.
			RetailDetail assurance = new RetailDetail(unitPrice, amounts, nameId, assuranceName, keyPhone, remark);
			assurance.setRelevanceImei(imei);
			assurance.setSalesId(sales1Id);
			assurance.setSalesName(sales1Name);
			assurance.setSalesId2(sales2Id);
			assurance.setSalesName2(salesName2);
			assurance.setId(id);
			assurance.setSettleAmounts(settleAmounts);
			assurance.setPolicyProductId(policyId);
			assuranceLists.add(assurance);

		}

		// Rejects an order with no rows at all; the loops above do nothing on empty containers, so
		// this check can come after them.
		if (llyt_products.getChildCount() == 0 && llyt_combos.getChildCount() == 0
				&& llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) {
			BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
			return true;
		}
		
			// If any product row has an IMEI, every combo must have a linked IMEI. The first combo
			// without one is reported, and a single failure ends the method, so the outer loop
			// never repeats a message.
			for (int i = 0; i < productLists.size(); i++) {
				if (!TextUtils.isEmpty(productLists.get(i).getImei())) {// 商品绑定串号
					for (int j = 0; j < comboLists.size(); j++) {// 如果存在套餐，判断其是否绑定关联串号，绑定才提交
						if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
							BaseTools.showToast(getApplicationContext(),
									"第" + (j + 1) + "个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
							return true;
						}
					}
				}
			}
			
		
		

		// Reaching here means every check passed and all four lists hold the current rows.
		return false;
	}

    /*
     * Lets the user edit an existing retail order, with member details, product rows, bundled-product
     * (combo) rows, installment rows, insurance rows and an order total. Helper screens are opened for
     * results, and onActivityResult routes each result by request code into the matching row or member
     * field. For product rows the result code is the row index, and the scanner carries the index as
     * an extra. ClearDialog menu choices arrive at onExecute, which clears the member or products or
     * starts the check-before-save and commit tasks. After a commit, one of two success dialogs lets
     * the user reset the form for a new entry, move to another screen or close.
     */
    /**
     * Implements ClearDialog.OnExecuteListener so that the menu codes 1 to 4 handled in onExecute
     * drive clearing, checking and committing.
     */

    /**
     * 清空商品，只保留第一个商品视图并恢复为默认值
     */
    private void clearProducts() {
        // With no product rows at all, nothing is reset. Otherwise every row except index 0 is
        // removed, so one empty row always remains. For example, 3 rows become 1 through
        // removeViews(1, 2).
        if (llyt_products.getChildCount() != 0) {
            llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
            // 根据view的索引获取view
            View childView = llyt_products.getChildAt(0);
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);                       // 串号 条码
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);                 // 商品
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);            // 商品id
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);                     // 商品单价
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);                         // 数量
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);                   // 金额
            TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);        // 仓库id
            TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);             // 仓库
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);   // 第一营业员id
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);   // 第二营业员id
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);        // 第一营业员
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);        // 第二营业员
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);                  // 备注
            TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_product_tv_id);                           // id
            ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);             // 扫描
            TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);               // 商品属性
            // 初始化有关的控件为默认值
            tv_id.setText(null);
            et_imei.setText(null);
            tv_product.setText(null);
            tv_productId.setText(null);
            et_price.setText(null);
            // Quantity goes back to 1, not empty, matching the locked quantity used for
            // serial-numbered products in setDataReturnValues.
            et_qty.setText("1");
            tv_amount.setText(null);
            tv_warehouse.setText(null);
            tv_warehouseId.setText(null);
            tv_salesclerkId1.setText(null);
            tv_salesclerkId2.setText(null);
            tv_salesclerk1.setText(null);
            tv_salesclerk2.setText(null);
            et_remark.setText(null);
            // Re-enables serial input and shows the scan button, because choosing a product with
            // an imei count of 0 may have disabled them on this row.
            et_imei.setEnabled(true);
            et_imei.setHint(getString(R.string.hint_input_imei));
            et_imei.setText(null);
            ibtn_scan.setVisibility(View.VISIBLE);
            // The first row is labelled as the main product again, whatever mark the previously
            // chosen product set.
            tv_mark.setText("主商品");
            // Also clears the serial numbers linked to the first row, so none left over from the
            // old product remain.
            clearRelevanceImei(1, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each helper screen is started with its own request code. Products use 10, and the result
        // code carries the product row index rather than a status.
        switch (requestCode) {
            case 10:// 商品
                setDataReturnValues(data, resultCode);
                break;
            // For combos (20), installments (30) and insurance (40), a returned whichHelp of 3 is
            // passed to updateViewItem with 1, 2 or 3 respectively. Any other value appends a new
            // row through the matching add method. A null intent, as on a plain back press,
            // changes nothing.
            case 20:// 搭售商品
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(1, data);
                    } else {
                        addComboViewItem(data);
                    }
                }
                break;
            case 30:// 分期方案
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(2, data);
                    } else {
                        addInstallmentViewItem(data);
                    }
                }
                break;
            case 40:// 保险
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(3, data);
                    } else {
                        addAssuranceViewItem(data);
                    }
                }
                break;
            case 50:// 会员
                // Only VIP_INFO_HELP_CODE counts as a chosen member. The mobile field shows a
                // starred form from BaseTools.replaceMobileWithStar, depending on
                // MainActivity.canPhoneNumber, while the raw number stays in mobilePhone2.
                if (resultCode == Constants.VIP_INFO_HELP_CODE) {
                    Member member = (Member) data.getSerializableExtra("member");
                    if (member != null) {
                        memberName = member.getMemberName();// 会员姓名
                        mobilePhone2 = member.getMobilePhone();// 手机号码
                        memberId = member.getMemberId();// 会员id
                        et_memberName.setText(memberName);
                        et_memberMobile.setText(BaseTools.replaceMobileWithStar(mobilePhone2, MainActivity.canPhoneNumber));
                        et_phone.setText(member.getPhone());
                        tv_card_typeId.setText(member.getCardTypeId());
                        tv_card_type.setText(member.getCardTypeName());
                        et_idcard.setText(member.getIdcard());
                        // Sex 1 checks man and 0 checks woman. Any other value leaves the radio
                        // group as it was.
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
                        // Guider, VIP flag and score-verify values are only stored in fields here,
                        // and clearMemberInfo resets them together.
                        guiderName = member.getGuiderName();
                        guiderPhone = member.getGuiderPhone();
                        vipFlag = member.getVipflag();// 是否为vip标识
                        scoreVerify = member.getScoreVerify();
                    }
                }
                break;
            // Scanner results come back under 60 with the product row index that
            // onRequestPermissionsResult put into the intent. An index of -1 means the extra was
            // missing, and the scan is then ignored.
            case 60:// 串号扫描
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // 获取扫描结果
                        String scanResult = data.getStringExtra("code");
                        // 获取所有扫码时传递过来的参数
                        int index = data.getIntExtra("index", -1);
                        if (index != -1) {
                            // The scanned code and row index go to QueryImeiTask, which runs in
                            // the background. For example, a scan from row 2 becomes new
                            // QueryImeiTask(2, code).
                            new QueryImeiTask(index, scanResult).execute();
                        }
                    }
                }
                break;
            case 70:// 会员搜索检索
                // The member search reports a hit with result code 1. Only the name, mobile and id
                // are taken over, and the mobile is shown without starring.
                if (resultCode == 1) {
                    memberName = data.getStringExtra("memberName");// 会员姓名
                    mobilePhone = data.getStringExtra("mobilePhone");// 手机号码
                    memberId = data.getStringExtra("memberId");// 会员id
                    et_memberName.setText(memberName);
                    et_memberMobile.setText(mobilePhone);
                }
                break;
            case 80:// 公司工号
                if (resultCode == Activity.RESULT_OK) {
                    // ccId is the value passed as ccId, while the extra named id is what gets
                    // compared with companyCCId to detect a change of job number.
                    ccId = data.getStringExtra("ccId");
                    String lastCompanyCCId = data.getStringExtra("id");
                    String ccCode = data.getStringExtra("ccCode");
                    tv_jobNumber.setText(ccCode);
                    // 判断返回的公司工号id与上次选中的是否一样
                    // 只要选中的公司工号发生了变化，就清空之前添加的搭售商品的视图数据
                    if (!lastCompanyCCId.equals(companyCCId)) {
                        companyCCId = lastCompanyCCId;
                        int size = llyt_combos.getChildCount();
                        for (int i = 0; i < size; i++) {
                            View childView = llyt_combos.getChildAt(i);
                            TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);// 活动id
                            TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);// 活动名称
                            TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);// 套餐id
                            TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);// 套餐名称
                            tv_combos.setText(null);
                            tv_combosId.setText(null);
                            tv_schemeId.setText(null);
                            tv_schemeName.setText(null);
                        }
                    }
                }
                break;
            case 90:// 搭售商品的方案选择
                if (data != null) {
                    // The index extra picks which combo row receives the chosen scheme. The scheme
                    // is written only on RESULT_OK, so cancelling keeps the old one.
                    int index = data.getIntExtra("index", -1);
                    if (index != -1) {
                        if (resultCode == Activity.RESULT_OK) {
                            String schemeId = data.getStringExtra("schemeId");
                            String schemeName = data.getStringExtra("schemeName");
                            View childView = llyt_combos.getChildAt(index);
                            TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);// 套餐id
                            TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);// 套餐名称
                            tv_schemeId.setText(schemeId);
                            tv_schemeName.setText(schemeName);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The permission request code is reused as the product row index. For example, a request
        // made with code 2 opens CaptureActivity with index 2, and the scan then returns through
        // request 60 to that row. A denied or empty result only shows a toast.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 开启相机正常
            Intent it = new Intent(this, CaptureActivity.class);
            it.putExtra("index", requestCode);
            startActivityForResult(it, 60);
        } else {
            BaseTools.showToast(getApplicationContext(),
                    getString(R.string.open_camera_unsuccess),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onExecute(int whichMenu) {
        // Menu 1 clears member data with flag 0, which keeps the header remark. Menu 2 resets the
        // product rows. Menu 3 runs the check-before-save task, and menu 4 commits directly.
        if (whichMenu == 1) {
            // 清空会员信息
            clearMemberInfo(0);
        } else if (whichMenu == 2) {
            // 清空商品
            clearProducts();
        } else if (whichMenu == 3) {
            // 保存前检验
            new CheckBeforeSaveTask().execute();
        } else if (whichMenu == 4) {
            // 正常提交
            new CommitTask().execute();
        }
    }

    /**
     * 显示提交成功对话框
     */

    private void showSucceededDialog() {
        // The dialog cannot be cancelled by back or by an outside tap, so the user must pick one
        // of its buttons. setContentView comes after show, and the buttons are looked up only
        // after the layout is set.
        successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);// 设置窗口外部点击无效
        successDialog.setCancelable(false);// 设置back键监听无效
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt);
        Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
        // Prepares the screen for a new entry: member data including the remark is cleared, the
        // combo, insurance and installment rows are all removed, and the products shrink to one
        // blank row.
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // 清空会员信息
                clearMemberInfo(1);
                llyt_combos.removeAllViews();
                llyt_assurances.removeAllViews();
                llyt_installments.removeAllViews();
                // 删除多余的商品视图
                clearProducts();
            }
        });
        // Closes this screen and opens RetailOrderActivity.
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                finish();
                Intent it = new Intent(OrderModifyActivity.this, RetailOrderActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * 显示提交成功对话框2
     */

    private void showSucceededDialog2() {
        successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);// 设置窗口外部点击无效
        successDialog.setCancelable(false);// 设置back键监听无效
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
        Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With receipt permission and a non-empty billId, the total is passed on without
                // its currency sign. For example, "￥1299.00" becomes "1299.00", which is sent as
                // amounts with billType RETAIL_ORDER, companyId, the unmasked mobilePhone2 and
                // scoreVerify.
                if (hasPermission) {// 有权限跳转到收款界面
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        successDialog.dismiss();
                        successDialog = null;
                        String amounts = tv_totalMoney.getText().toString().replace("￥", "");
                        Intent it = new Intent(OrderModifyActivity.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        it.putExtra("billType", "RETAIL_ORDER");
                        it.putExtra("companyId", companyId);
                        it.putExtra("mobilePhone", mobilePhone2);
                        it.putExtra("scoreVerify", scoreVerify);
                        startActivity(it);
                        finish();
                    }
                } else {
                    // On both paths without permission the dialog stays open, because it is
                    // dismissed only in the branch that opens the receipt screen.
                    if (isVerified) {
                        Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new AllMenuTask().execute();
                    }
                }
            }
        });
        // Clears the form like the single-dialog reset, then still closes this screen and opens
        // OrderingActivity. The reset acts only on the views being finished.
        btn_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // 清空会员信息
                clearMemberInfo(1);
                llyt_combos.removeAllViews();
                llyt_assurances.removeAllViews();
                llyt_installments.removeAllViews();
                // 删除多余的商品视图
                clearProducts();
                finish();
                Intent it = new Intent(OrderModifyActivity.this, OrderingActivity.class);
                startActivity(it);
            }
        });
        // Only closes this screen and opens nothing new.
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
     * 清空会员信息
     *
     * @param flag
     *         为1时同时清空备注
     */
    private void clearMemberInfo(int flag) {
        // Clears the stored member identity and the cached guider, VIP and score-verify values
        // along with the widgets, so a later commit or receipt cannot reuse the previous member's
        // data.
        mobilePhone2 = null;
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
        sex = -1;
        tv_birthday.setText(null);
        et_card_no.setText(null);
        tv_total_points.setText(null);
        tv_current_points.setText(null);
        // Flag 1 is used after a successful commit and also wipes the header remark. Flag 0, from
        // the clear menu, keeps it.
        if (flag == 1) {
            et_headRemark.setText(null);
        }
        // The retail way, points to use and coupon code are also cleared on every call, even
        // though they are not member fields.
        tv_retailWay.setText(null);
        retailWayId = null;
        retailWayName = null;
        et_use_points.setText(null);
        et_couponCode.setText(null);
        guiderName = null;
        guiderPhone = null;
        vipFlag = null;
        scoreVerify = 0;
    }

    /**
     * 接收返回的值
     *
     * @param data
     *         意图
     * @param resultCode
     *         结果码，即商品视图的索引
     */
    private void setDataReturnValues(Intent data, int resultCode) {
        if (data != null) {
            int whichHelp = data.getIntExtra("whichHelp", -1);
            // resultCode is used as the child index, so result 0 fills the first product row. An
            // index with no child, or a null intent, is ignored.
            View childView = llyt_products.getChildAt(resultCode);
            if (childView != null) {
                // whichHelp 1 means a product was picked. The name, id, unit price and product
                // mark come from the ProductHelp extra and the productUnitPrice extra.
                if (whichHelp == 1) {
                    TextView tv_product = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_product);// 商品名称
                    TextView tv_productId = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_product_id);// 商品id
                    EditText et_unitPrice = (EditText) childView
                            .findViewById(R.id.item_ordering_product_et_price);// 商品单价
                    EditText et_imei = (EditText) childView
                            .findViewById(R.id.item_ordering_product_tv_imei);// 串号 条码
                    EditText et_qty = (EditText) childView
                            .findViewById(R.id.item_ordering_product_et_qty);// 数量
                    ImageButton ibtn_sub = (ImageButton) childView
                            .findViewById(R.id.item_ordering_product_ibtn_sub);// 减号按钮
                    ImageButton ibtn_add = (ImageButton) childView
                            .findViewById(R.id.item_ordering_product_ibtn_add);// 加号按钮
                    ImageButton ibtn_scan = (ImageButton) childView
                            .findViewById(R.id.item_ordering_product_ibtn_scan);// 扫描按钮
                    TextView tv_mark = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_product_mark);

                    String unitPrice = data.getStringExtra("productUnitPrice");// 商品单价
                    final ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");// 商品实体
                    tv_product.setText(productHelp.getFullName());
                    tv_productId.setText(productHelp.getId());
                    et_unitPrice.setText(unitPrice);
                    tv_mark.setText(BaseTools.getStringProductMark(productHelp.getProductMark()));
                    int imeiCount = productHelp.getImeiCount();
                    // An imei count of 0 means the product has no serial number. Serial input is
                    // disabled, scanning is hidden and the quantity can be changed with the plus
                    // and minus buttons.
                    if (imeiCount == 0) {
                        et_imei.setEnabled(false);
                        et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                        et_imei.setText(null);
                        ibtn_scan.setVisibility(View.INVISIBLE);
                        // 显示加号减号按钮
                        ibtn_add.setVisibility(View.VISIBLE);
                        ibtn_sub.setVisibility(View.VISIBLE);
                        et_qty.setEnabled(true);
                    } else {
                        // For serial-numbered products, the serial field becomes editable with
                        // scanning shown only when its tag is the field-configuration activation
                        // text. Otherwise the enabled state is left as it is and scanning is
                        // hidden.
                        if ("字段配置激活编辑".equals(et_imei.getTag())) {
                            et_imei.setEnabled(true);
                            et_imei.setHint(getString(R.string.hint_input_imei));
                            et_imei.setText(null);
                            ibtn_scan.setVisibility(View.VISIBLE);
                        } else {
                            et_imei.setHint(R.string.hint_input_imei_enabled_false);
                            et_imei.setText(null);
                            ibtn_scan.setVisibility(View.INVISIBLE);
                        }
                        // A serial-numbered product is always counted singly: the plus and minus
                        // buttons disappear, and the quantity is locked at 1.
                        ibtn_add.setVisibility(View.GONE);
                        ibtn_sub.setVisibility(View.GONE);
                        et_qty.setEnabled(false);
                        et_qty.setText("1");
                    }
                } else if (whichHelp == 2) {
                    TextView tv_warehouse = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_warehouse);// 仓库名称
                    TextView tv_warehouseId = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_warehouse_id);// 仓库id
                    String[] strs = data.getStringArrayExtra("warehouse");
                    tv_warehouse.setText(strs[1]);
                    tv_warehouseId.setText(strs[0]);
                }
            }
        }
    }

    /*
     * Builds and maintains the editable product rows of an order-modification screen and keeps the
     * order total in step with them. addProductViewItem inflates one row and applies the field
     * configuration to it. When the row comes from an existing detail, it also pre-fills the row from
     * that detail. It then wires pickers, IMEI lookup and scanning, and deletion.
     * setProductDataChangeListener recomputes the row amount as price times quantity.
     * calculatorTotalMoney then sums every product, combo and assurance row into the total. Each row
     * is identified by its current child index in llyt_products, looked up at click time, so requests
     * started from a row still point at the right row after earlier rows are deleted.
     */
    /**
     * The rows' add and clear labels register the activity itself as their click listener, so their
     * handling lives in the activity's onClick rather than in the row.
     */

    /**
     * Adds one product row to llyt_products. A null argument gives a blank row, and a non-null one
     * fills the row from an existing detail. Listeners are attached only after the pre-fill, so
     * the setText calls during pre-fill trigger none of the IMEI or amount watchers.
     */
    private void addProductViewItem(final OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX) {

        // Inflated with no parent. It receives its layout params when added to llyt_products near
        // the end of this method.
        final View childView = View.inflate(this, R.layout.item_ordering_product, null);

        final TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);//增加商品
        final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);//清空
        final TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);//删除

        final TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);//仓库
        // Holds the warehouse id paired with the name shown in tv_warehouse. The product and
        // salesclerk id views below follow the same name/id pairing.
        final TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);

        final TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);//商品名称
        final TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
        final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);//商品总价格

        final EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
        final EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);//价格
        final EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);//数量

        final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
        final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
        final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);//业务员
        final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);//业务员

        final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);//备注
        final ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);//数量-
        final ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);//数量+

        final ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);//扫描IMEI

        // Non-empty only for rows loaded from an existing detail. The delete handler relies on
        // this to decide whether to record a removal.
        final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_product_tv_id);//原有明细id

        final LinearLayout rlyt_imei = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_imei);
        final LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_product);
        final RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_qty);
        final RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_price);
        final LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_amount);
        final LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
        final LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
        final LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
        final LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_remark);
        final LinearLayout llyt_mark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_mark);
        final TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
        final LinearLayout llyt_imeiStatus = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_imei_status);
        final TextView tv_imeiStatus = (TextView) childView.findViewById(R.id.item_ordering_product_tv_imei_status);

        // Each configured field is applied to this row once, with its display tag and edit tag.
        // HashMap order is unspecified, so the result must not depend on which field is applied
        // first.
        if (listConfigs != null && !listConfigs.isEmpty()) {
            for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                String name = entry.getKey();
                BillFieldConfig config = entry.getValue();
                int is_display = config.getDisplayTag();
                int editTag = config.getEditTag();//editable

                setProductVisibleAndEditStatus(name, is_display, editTag, rlyt_imei, llyt_product, rlyt_qty, rlyt_price
                        , llyt_amount, llyt_warehouse, llyt_warehouse, llyt_salesclerk1, llyt_salesclerk2
                        , llyt_remark, et_imei, ibtn_scan, tv_product, et_qty, ibtn_add, ibtn_sub, et_price
                        , tv_amount, tv_warehouse, tv_salesclerk1, tv_salesclerk2, et_remark, tv_mark, llyt_mark, tv_imeiStatus, llyt_imeiStatus);
            }

        }

        //初始化订单数据
        if (addDetailsBeanXX != null) {
            // The IMEI is written first. For items without an IMEI count it is cleared again
            // below.
            String imei = addDetailsBeanXX.getImei();
            et_imei.setText(imei);
            // A non-zero IMEI count means the line is tracked by IMEI, so the product and the
            // quantity are locked at their loaded values and the +/- buttons are hidden.
            if (addDetailsBeanXX.getImeiCount() != 0) {
                tv_product.setEnabled(false);
                et_qty.setEnabled(false);
                ibtn_add.setVisibility(View.GONE);
                ibtn_sub.setVisibility(View.GONE);
            } else {
                //无IMEI，禁止输入IMEI
                et_imei.setEnabled(false);
                et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                et_imei.setText(null);
                ibtn_scan.setVisibility(View.INVISIBLE);
            }
            tv_id.setText(addDetailsBeanXX.getId());
            tv_product.setText(addDetailsBeanXX.getProductFullName());
            tv_productId.setText(addDetailsBeanXX.getProductId());
            // Quantity, price and amount are copied as stored. No watcher exists yet, so the
            // amount is not recomputed from price and quantity here.
            et_qty.setText("" + addDetailsBeanXX.getQty());
            et_price.setText("" + addDetailsBeanXX.getUnitPrice());
            tv_amount.setText("" + addDetailsBeanXX.getAmounts());

            tv_warehouse.setText(addDetailsBeanXX.getWarehouseName());
            tv_warehouseId.setText(addDetailsBeanXX.getWarehouseId());
            tv_salesclerk1.setText(addDetailsBeanXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXX.getSalesId2());
            et_remark.setText(addDetailsBeanXX.getRemark());
            // intValue() unboxes the mark, so a detail with a null product mark would throw here.
            tv_mark.setText(BaseTools.getStringProductMark(addDetailsBeanXX.getProductMark().intValue()));
            tv_imeiStatus.setText(addDetailsBeanXX.getImeiStatusName());
        }

        // The row is the first one when the container is still empty. Only the first row shows the
        // clear label, while every row keeps the add label wired.
        if (llyt_products.getChildCount() == 0) {
            tv_clear.setVisibility(View.VISIBLE);
            tv_add.setOnClickListener(this);
            tv_clear.setOnClickListener(this);

            // Pre-selecting a product from the activity's fields applies only to the first row,
            // and after any detail data. It therefore overrides a loaded product in that row.
            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
                tv_product.setText(fullName);
                tv_productId.setText(productId);
            }

        } else {
            tv_add.setOnClickListener(this);
            tv_clear.setVisibility(View.GONE);
        }

        // Removing a row records its detail id and releases its IMEI. It then updates the header
        // view or promotes the new first row, and finally refreshes the total and the row
        // numbering.
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //获取需要删除项序号
                final int index = llyt_products.indexOfChild(childView);

                //不为空，表示原有的数据 拼接要删除的id
                String id = tv_id.getText().toString();
                // Only rows that came from the existing order have an id worth reporting as
                // deleted.
                if (!TextUtils.isEmpty(id)) {
                    productDelLists.add(id);
                }

                //清除关联 IMEI
                String imeiOfIndex = et_imei.getText().toString().replace(" ", "").trim();
                // Passes the row's IMEI with all spaces removed, together with the fixed first
                // argument 0.
                clearRelevanceImei(0, imeiOfIndex);

                llyt_products.removeView(childView);
                // With no rows left, the main product view (the checkbox's grandparent) is shown
                // again. If the first row was removed, the new first row takes over the clear and
                // add labels that only the first row carries.
                if (llyt_products.getChildCount() == 0) {
                    //让商品主视图可见
                    View view = (View) cb_product.getParent().getParent();
                    view.setVisibility(View.VISIBLE);
                } else if (index == 0) {
                    View childView = llyt_products.getChildAt(0);
                    TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
                    TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
                    tv_clear.setVisibility(View.VISIBLE);
                    tv_add.setVisibility(View.VISIBLE);
                    tv_add.setOnClickListener(OrderModifyActivity.this);
                    tv_clear.setOnClickListener(OrderModifyActivity.this);
                }

                // Runs after removeView, so the deleted row's amount no longer counts toward the
                // total.
                calculatorTotalMoney();

                showSerialNumber(0);

            }
        });

        //输入IMEI
        et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the search action, which the soft keyboard sends without a key event,
                // or IME_NULL together with a key event. Pressing Enter, for example, delivers
                // ACTION_DOWN and then ACTION_UP. The down event is consumed by the default
                // branch, and the up event starts the lookup when the field has text.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            // 当用户按下enter键并抬起时执行
                            case KeyEvent.ACTION_UP:
                                String imei = et_imei.getText().toString();
                                // If the field is empty on key-up, the switch breaks and the
                                // method returns false, so the event is not consumed.
                                if (!TextUtils.isEmpty(imei)) {

                                    //隐藏软键盘
                                    BaseTools.toggleSoftInput(OrderModifyActivity.this.getApplicationContext());

                                    if (!TextUtils.isEmpty(imei)) {
                                        //获取当前下标
                                        final int index = llyt_products.indexOfChild(childView);
                                        //查询
                                        new FuzzyMatchingIMEITask(index).execute(imei);
                                    }
                                    return true;
                                }
                                break;

                            default:
                                return true;
                        }
                    }
                }
                return false;
            }
        });

        //IMEI 改变数量可用
        et_imei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String imei = s.toString();

                // Typing an IMEI locks the quantity without changing its value. For example,
                // "1234" keeps the +/- buttons and an editable quantity, while "12345" hides them
                // and disables the field. Clearing the text unlocks it again.
                if (TextUtils.isEmpty(imei)) {
                    ibtn_add.setVisibility(View.VISIBLE);
                    ibtn_sub.setVisibility(View.VISIBLE);
                    et_qty.setEnabled(true);
                } else {
                    if (imei.length() >= 5) {//最小位数 是5位
                        ibtn_add.setVisibility(View.GONE);
                        ibtn_sub.setVisibility(View.GONE);
                        et_qty.setEnabled(false);
                    } else {//小于5 显示加减按钮
                        ibtn_add.setVisibility(View.VISIBLE);
                        ibtn_sub.setVisibility(View.VISIBLE);
                        et_qty.setEnabled(true);
                    }

                }

            }
        });

        //相机扫描
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                //判断是否有权限
                boolean permission = PermissionUtils.checkOpenCameraPermission(OrderModifyActivity.this);
                // When the camera permission is missing, the row index is used as the request code
                // of the permission request, so the grant can be tied back to this row.
                if (!permission) {
                    PermissionUtils.requestPermissions(OrderModifyActivity.this, new String[]{Manifest.permission.CAMERA}, index);
                } else {
                    Intent it = new Intent(OrderModifyActivity.this, CaptureActivity.class);
                    it.putExtra("index", index);
                    // Request code 60 marks a scan. The row index travels in the "index" extra.
                    OrderModifyActivity.this.startActivityForResult(it, 60);
                }
            }
        });

        //选择商品
        tv_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);

                Intent it = new Intent(OrderModifyActivity.this, ProductHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                it.putExtra("companyId", companyId);
                // Product and warehouse pickers both use request code 10. They differ in the
                // whichHelp extra: 1 for products, 2 for warehouses.
                OrderModifyActivity.this.startActivityForResult(it, 10);
            }
        });

        //选择仓库
        tv_warehouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);

                Intent it = new Intent(OrderModifyActivity.this, WarehouseHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 2);
                it.putExtra("operaType", "1");
                OrderModifyActivity.this.startActivityForResult(it, 10);
            }
        });

        //默认当前登录的业务员
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        //选择业务员1
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                // The last argument selects which salesclerk slot of this row the choice fills: 1
                // here, 2 in the next handler.
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_PRODUCT, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }

        });

        //选择业务员2
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_PRODUCT, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }

        });

        //选择商品状态
        tv_mark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                // Opens the product-mark picker for this row. The chosen mark belongs in tv_mark.
                FragmentHelpProductMark fragmentHelpProductMark = FragmentHelpProductMark.newInstance(Constants.PRODUCT_MARK_HELP_CODE, index);
                fragmentHelpProductMark.show(getSupportFragmentManager(), "HelpDialog");
            }

        });

        // The row is added before the amount listeners and before renumbering, so both can find it
        // among the container's children.
        llyt_products.addView(childView);

        // Attached last, so nothing set during pre-fill triggers an amount recalculation.
        setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);

        showSerialNumber(0);

    }

    /**
     * 监听价格 和 数量 增加删除
     */
    private void setProductDataChangeListener(final EditText et_price
            , final ImageButton ibtn_sub
            , final ImageButton ibtn_add
            , final EditText et_qty, final TextView tv_amount) {

        // Recomputes the row amount whenever the quantity text changes. A lone "-" is let through
        // untouched so that a negative number can be typed. An empty price counts as 0.00. An
        // invalid price shows a toast and clears the price field. Integer.parseInt requires the
        // quantity to be a whole number.
        final TextWatcher watcher1 = new TextWatcher() {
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

                    if (str.charAt(0) == '-' && str.length() == 1) {

                    } else {
                        String unitPrice = et_price.getText().toString();
                        if (TextUtils.isEmpty(unitPrice)) unitPrice = "0.00";
                        if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                            BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
                            // Clearing the price fires the price watcher with empty text, which
                            // does nothing. The amount therefore keeps its previous value until a
                            // valid price is entered.
                            et_price.setText(null);
                        } else {
                            //设置此产品总价格
                            int count = Integer.parseInt(str);
                            // The line amount is price times count as computed by mul5. For
                            // example, 12.50 and 3 give 37.5 before mul5's formatting.
                            tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                            //修改商品总价格
                            calculatorTotalMoney();
                        }
                    }
                }
            }
        };
        et_qty.addTextChangedListener(watcher1);

        //减
        ibtn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果不移除，会重复计算。
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                // An empty quantity counts as 0.
                if (TextUtils.isEmpty(amount)) amount = "0";

                int count = Integer.parseInt(amount);
                // The count is not clamped, so 0 becomes -1 and the line amount turns negative.
                count--;

                et_qty.setText("" + count);
                //恢复监听
                et_qty.addTextChangedListener(watcher1);

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) unitPrice = "0.00";
                if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                    BaseTools.showToast(OrderModifyActivity.this.getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
                    et_price.setText(null);
                } else {
                    //设置此产品总价格
                    tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                    //修改商品总价格
                    calculatorTotalMoney();

                }
            }
        });

        //加
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果不移除，会重复计算。
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount)) amount = "0";

                int count = Integer.parseInt(amount);
                // Same sequence as the minus button, with the count moving up by one. For example,
                // 2 becomes 3.
                count++;

                et_qty.setText("" + count);
                //恢复监听
                et_qty.addTextChangedListener(watcher1);

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) unitPrice = "0.00";
                if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                    BaseTools.showToast(OrderModifyActivity.this.getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
                    et_price.setText(null);
                } else {
                    //设置此产品总价格
                    tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                    //修改商品总价格
                    calculatorTotalMoney();
                }


            }
        });

        //价格变动，更新此产品总价格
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

                    // Unlike the quantity path, an invalid price is ignored silently here: no
                    // toast, and the field is not cleared. An empty quantity counts as 0, so the
                    // amount becomes zero.
                    if (ArithUtils.isPriceFormatCorrect(str)) {

                        String qtyStr = et_qty.getText().toString();
                        if (TextUtils.isEmpty(qtyStr) || "-".equals(qtyStr)) qtyStr = "0";

                        //设置此产品总价格
                        tv_amount.setText(ArithUtils.mul5(str, qtyStr));
                        //修改商品总价格
                        calculatorTotalMoney();
                    }

                }
            }
        });

    }

    /**
     * 合计所有价格
     */
    private void calculatorTotalMoney() {

        // Starts from 0.00 and adds every row's amount through add2. Empty amount fields count as
        // 0.00, so blank rows do not break the sum.
        String sum = "0.00";

        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            String curr = tv_itemTotalMoney.getText().toString();
            if (TextUtils.isEmpty(curr)) curr = "0.00";
            sum = ArithUtils.add2(sum, curr);
        }

        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View childView = llyt_combos.getChildAt(i);
            // Combo rows contribute the value of their editable amount1 field, not a computed
            // amount.
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            String currCombos = et_amount1.getText().toString();
            if (TextUtils.isEmpty(currCombos)) currCombos = "0.00";
            sum = ArithUtils.add2(sum, currCombos);
        }

        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View childView = llyt_assurances.getChildAt(i);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            String currAssurances = tv_amount.getText().toString();
            if (TextUtils.isEmpty(currAssurances)) currAssurances = "0.00";
            sum = ArithUtils.add2(sum, currAssurances);
        }

        // format3 is given the pattern "0.00" and the sum, and the result follows the full-width
        // yen sign.
        tv_totalMoney.setText("\uffe5" + ArithUtils.format3("0.00", sum));
    }

    /*
     * Builds and edits the repeated line items of an order form: product, combo, installment and
     * assurance rows, each inflated into its own LinearLayout container. addComboViewItem turns a
     * returned Intent's extras into a new combo row. It applies the field configuration, fills the
     * row, wires click handlers that open pickers carrying the row's current index, then appends and
     * renumbers. updateViewItem uses such an index to rewrite fields of an existing row, and
     * clearRelevanceImei blanks linked IMEI fields across the combo, installment and assurance rows.
     * The rows share listConfigs, calendar, ccId, companyId and one cached customer-type dialog.
     */
    /**
     * Row position is the only row identity used here: pickers are opened with a child index and send
     * it back, so every add or remove must be followed by renumbering.
     */

    {
        // Instance initializer; it runs before any constructor body and leaves the config map null
        // until it is loaded.
        listConfigs = null;
    }
    
    /**
     * 更新序号
     * @param flag 区分是哪一个布局下的view
     */
    private void showSerialNumber(int flag){
        // Flag picks the container: 0 products, 1 combos, 2 installments, 3 assurances; any other
        // value changes nothing.
        if(flag == 0){
            // Labels follow current child order, e.g. after the second of three rows is removed
            // the remaining two read #1 and #2, so this must run after every add or remove.
            for(int i = 0;i<llyt_products.getChildCount();i++){
                View inflate = llyt_products.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_product_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }else if(flag == 1){
            // Same renumbering for combo rows, using the combo layout's own number view id.
            for(int i = 0;i<llyt_combos.getChildCount();i++){
                View inflate = llyt_combos.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_combos_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }else if(flag == 2){
            // Same renumbering for installment rows.
            for(int i = 0;i<llyt_installments.getChildCount();i++){
                View inflate = llyt_installments.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_installment_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }else if(flag == 3){
            // Same renumbering for assurance rows.
            for(int i = 0;i<llyt_assurances.getChildCount();i++){
                View inflate = llyt_assurances.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_assurance_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }
    }
    

    /**
     * 清除IMEI
     * @param clearTag 为1时清除全部关联IMEI，否则只清除与imeiOfIndex相同的
     */
    private void clearRelevanceImei(int clearTag, String imeiOfIndex) {
        
        // The same clearing rule is applied in turn to combo, installment and assurance rows;
        // product rows are not touched.
        if(llyt_combos.getChildCount() != 0){
            for(int i=0;i<llyt_combos.getChildCount();i++){
                View inflate3 = llyt_combos.getChildAt(i);
                TextView tv_relevanceImei = 
                        (TextView) inflate3.findViewById(R.id.item_ordering_combos_tv_glimei);
                
                // clearTag 1 blanks every linked IMEI field; any other value blanks only fields
                // whose text equals imeiOfIndex.
                if(clearTag == 1){
                    tv_relevanceImei.setText(null);
                }else{
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    // An empty or null imeiOfIndex clears nothing, so blank fields are never
                    // matched against a blank key. The match is exact and case-sensitive: "A1"
                    // clears "A1" but not "a1" or "A1 ".
                    if(!TextUtils.isEmpty(imeiOfIndex) && imeiOfIndex.equals(relevanceImei)){
                        tv_relevanceImei.setText(null);
                    }
                }
            }
        }
        // Installment rows follow the same rule with their own IMEI view id.
        if(llyt_installments.getChildCount() != 0){
            for(int i=0;i<llyt_installments.getChildCount();i++){
                View inflate3 = llyt_installments.getChildAt(i);
                TextView tv_relevanceImei = 
                        (TextView) inflate3.findViewById(R.id.item_ordering_installment_tv_glimei);
                
                if(clearTag == 1){
                    tv_relevanceImei.setText(null);
                }else{
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if(!TextUtils.isEmpty(imeiOfIndex) && imeiOfIndex.equals(relevanceImei)){
                        tv_relevanceImei.setText(null);
                    }
                }
            }
        }
        // Assurance rows follow the same rule with their own IMEI view id.
        if(llyt_assurances.getChildCount() != 0){
            for(int i=0;i<llyt_assurances.getChildCount();i++){
                View inflate3 = llyt_assurances.getChildAt(i);
                TextView tv_relevanceImei = 
                        (TextView) inflate3.findViewById(R.id.item_ordering_assurance_tv_glimei);
                
                if(clearTag == 1){
                    tv_relevanceImei.setText(null);
                }else{
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if(!TextUtils.isEmpty(imeiOfIndex) && imeiOfIndex.equals(relevanceImei)){
                        tv_relevanceImei.setText(null);
                    }
                }
            }
        }
    }


    /**
     * 更新指定位置View的数据
     * @param flag 1:套餐 2:分期 3:保障
     */
    private void updateViewItem(int flag,Intent data) {
        // A missing index extra yields -1 and the method returns without changes. Otherwise index
        // must be a valid child position of the chosen container, because getChildAt returns null
        // for an out-of-range position and the next findViewById call would throw.
        int index = data.getIntExtra("index", -1);
        if(index == -1)
            return;
        // These locals shadow the productId field; the field keeps its value.
        String productId = data.getStringExtra("productId");
        String productFullName = data.getStringExtra("productFullName");
        // Combo update rewrites only product, prices, commission rate, settlement unit, points and
        // policy id. The mobile, dates, salesperson and remark fields of the row keep what the
        // user entered.
        if(flag==1){
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            String commRate = data.getStringExtra("commRate");
            String supplierCustId = data.getStringExtra("supplierCustId");
            String supplierCustName = data.getStringExtra("supplierCustName");
            // A missing point extra defaults to 0 and, being a double, is shown as "0.0"; 5 would
            // show as "5.0".
            double point = data.getDoubleExtra("point", 0);
            String policyProductId = data.getStringExtra("policyProductId");
            
            // The row is looked up by the index the picker returned, not by any id stored in the
            // row.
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
            
            et_point.setText(point+"");
            
        }else if(flag==2){
            // Installment rows take only id, name and commission rate; no prices are sent for
            // them.
            String commRate = data.getStringExtra("commRate");
            
            View childView = llyt_installments.getChildAt(index);
            TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            
            
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            tv_commRate.setText(commRate);
            
        }else if(flag==3){
            // A missing retailDisplayTag defaults to 0, which hides the cash amount block below.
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
            // The editable unit price and the displayed amount both start at mbUnitPrice, so a
            // fresh assurance row shows amount equal to unit price.
            et_unitPrice.setText(mbUnitPrice);
            tv_amount.setText(mbUnitPrice);
            et_amount2.setText(cashUnitPrice);
            // Any tag other than 1 hides the block with GONE, which also removes its space from
            // the layout.
            if(retailDisplayTag == 1){
                llyt_amount2.setVisibility(View.VISIBLE);
            }else{
                llyt_amount2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 添加套餐数据
     */
    private void addComboViewItem(Intent data) {
        // Reads the same extras as the combo branch of updateViewItem, so a newly added row and a
        // re-picked row end up with identical values.
        String productId = data.getStringExtra("productId");
        String productFullName = data.getStringExtra("productFullName");
        String mbUnitPrice = data.getStringExtra("mbUnitPrice");
        String cashUnitPrice = data.getStringExtra("cashUnitPrice");
        String commRate = data.getStringExtra("commRate");
        String supplierCustId = data.getStringExtra("supplierCustId");
        String supplierCustName = data.getStringExtra("supplierCustName");
        double point = data.getDoubleExtra("point", 0);
        String policyProductId = data.getStringExtra("policyProductId");
        
        // 1.加载预置的套餐布局文件
        final View childView = View.inflate(OrderModifyActivity.this, R.layout.item_ordering_combos, null);
        //删除控件
        TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
        
        //手机号码
        EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
        //套餐名称
        TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
        // The name view opens the combo picker, while the hidden id view beside it holds the
        // chosen product id that other handlers read back.
        TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
        //套餐价格
        EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
        //首部费
        EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
        //合约类型
        TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
        //入网日期
        TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
        // Start and end dates each get their own picker dialog but share the activity's calendar.
        TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
        //备注
        EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
        //业务员一
        TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
        // Salesperson one has a hidden id view next to the visible name; both are set when the
        // current user is pre-filled.
        TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
        //业务员二
        TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
        //佣金比例
        TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
        
        // Linked IMEI field; clearRelevanceImei blanks it by view id.
        EditText et_relevanceImei = (EditText)
                childView.findViewById(R.id.item_ordering_combos_tv_glimei);
        ImageButton ibtn_relevanceImei = (ImageButton)
                childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
        
        
        TextView tv_ywType = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
        
        TextView tv_jsdw = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
        TextView tv_jsdwId = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
        EditText et_point = (EditText)
                childView.findViewById(R.id.item_ordering_combos_et_point);
        TextView tv_policyProductId = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
        TextView tv_schemeName = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_scheme);
        
        LinearLayout llyt_mobile = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_mobile);
        LinearLayout llyt_scheme = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_scheme);
        LinearLayout llyt_name = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_name);
        LinearLayout llyt_ywtype = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_ywtype);
        LinearLayout llyt_glimei = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_glimei);
        RelativeLayout llyt_amount1 = (RelativeLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_amount1);
        RelativeLayout llyt_amount2 = (RelativeLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_amount2);
        RelativeLayout llyt_point = (RelativeLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_point);
        LinearLayout llyt_type = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_type);
        LinearLayout llyt_date = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_date);
        LinearLayout llyt_end_date = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_end_date);
        LinearLayout llyt_unit = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_unit);
        LinearLayout llyt_salesclerk1 = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1);
        LinearLayout llyt_salesclerk2 = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2);
        LinearLayout llyt_remark = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_remark);
        //动态设置数据隐藏/显示、可编辑状态
        if(listConfigs != null && !listConfigs.isEmpty()){
            // HashMap iteration order is unspecified, so config entries are applied in no fixed
            // order.
            Set<Map.Entry<String, BillFieldConfig>> entrySet = listConfigs.entrySet();
            for(Map.Entry<String, BillFieldConfig> entry : entrySet){
                String key = entry.getKey();
                BillFieldConfig config = entry.getValue();
                // Each entry's display and edit tags are passed with all row containers and input
                // views, and the key decides which ones they apply to.
                int displayTag = config.getDisplayTag();
                int editTag = config.getEditTag();
                // This pass runs before any data is filled in, and hiding a field does not stop it
                // from receiving the values set below.
                setComboVisibleAndEditStatus(key,displayTag
                        ,editTag,llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype, llyt_glimei
                        , llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date
                        , llyt_end_date, llyt_unit, llyt_salesclerk1, llyt_salesclerk2,
                        llyt_remark, et_mobile, tv_schemeName, tv_combos, tv_ywType, et_relevanceImei,
                        et_amount1, et_amount2, et_point, tv_type, tv_date, tv_end_date, tv_jsdw,
                        tv_salesclerk1, tv_salesclerk2, et_remark);
            }
        }
        
        // Field values come straight from the extras; a missing string extra is null and leaves
        // the view empty.
        tv_policyProductId.setText(policyProductId);
        tv_combosId.setText(productId);
        tv_combos.setText(productFullName);
        et_amount1.setText(mbUnitPrice);
        et_amount2.setText(cashUnitPrice);
        tv_commRate.setText(commRate);
        
        tv_jsdwId.setText(supplierCustId);
        tv_jsdw.setText(supplierCustName);
        
        // Shown as a double string, e.g. 12 becomes "12.0".
        et_point.setText(point+"");
        
        //入网日期选择
        final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
        
        //套餐结束日期
        final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);
        
        //清除
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a row shifts the positions of all later rows. Renumbering keeps labels
                // in step, and the other handlers read their position fresh with indexOfChild.
                llyt_combos.removeView(childView);
                
                showSerialNumber(1);
            }
        });
        
        //套餐名称
        tv_combos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is looked up at click time, not captured at creation, because earlier
                // rows may have been removed since.
                int index = llyt_combos.indexOfChild(childView);

                TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
                // Passes the row's current scheme id, which is empty until a scheme has been
                // chosen.
                String schemeId = tv_schemeId.getText().toString();
                
                Intent it = new Intent(OrderModifyActivity.this,CombosActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                it.putExtra("ccId", ccId);
                it.putExtra("schemeId", schemeId);
                // The result arrives with request code 20 and carries the index back to identify
                // this row.
                startActivityForResult(it, 20);
                
            }
        });

        //套餐政策名称
        tv_schemeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                
                TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
                // Sends the combo already chosen in this row; it is empty if no combo has been
                // picked yet.
                String mbPackId = tv_combosId.getText().toString();
                
                Intent it = new Intent(OrderModifyActivity.this,CommissionSchemeActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                it.putExtra("ccId", ccId);
                it.putExtra("mbPackId", mbPackId);
                it.putExtra("companyId", companyId);
                // Request code 90 distinguishes this scheme picker's result from the combo
                // picker's 20.
                startActivityForResult(it, 90);
                
            }
        });
        
        //合约类型
        tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                
                // One dialog serves all rows: only its index is updated before each show, so it
                // always holds the index of the row clicked last.
                if(fragmentHelpCustType == null){
                    fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
                    fragmentHelpCustType.setIndex(index);
                }else{
                    fragmentHelpCustType.setIndex(index);
                }
                fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        

        //入网日期
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an empty field, calendar is set to its own fields, which leaves it on
                // whatever date it already holds, such as the last date picked in any row.
                String date = tv_date.getText().toString();
                if(TextUtils.isEmpty(date)){
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }else{
                    // Expects three numeric parts separated by '-', year then month then day;
                    // fewer parts or non-numeric text makes the parse throw.
                    String[] s = date.split("-");
                    int year = Integer.parseInt(s[0]);
                    int month = Integer.parseInt(s[1]);
                    int day = Integer.parseInt(s[2]);
                    
                    // Calendar months are zero-based, so a stored month 7 is set as 6.
                    calendar.set(year, month-1, day);
                }
                
                
                // The dialog object is reused across clicks, so it must be reset to this field's
                // date before show or it would open on the previous selection.
                combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                combosDatePickerDialog.show();
                
            }
        });
        

        //套餐结束日期
        tv_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String date = tv_end_date.getText().toString();
               if(TextUtils.isEmpty(date)){
                   calendar.set(calendar.get(Calendar.YEAR),
                           calendar.get(Calendar.MONTH),
                           calendar.get(Calendar.DAY_OF_MONTH));
               }else{
                   // Splitting on the escaped "\\-" matches the same hyphen as "-" above, so both
                   // date fields parse identically.
                   String[] s = date.split("\\-");
                   int year = Integer.parseInt(s[0]);
                   int month = Integer.parseInt(s[1]);
                   int day = Integer.parseInt(s[2]);
                   
                   // Same zero-based month adjustment as for the start date.
                   calendar.set(year, month-1, day);
               }
               // The end-date dialog is reset the same way before each show.
               combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR),
                       calendar.get(Calendar.MONTH),
                       calendar.get(Calendar.DAY_OF_MONTH));
               combosDatePickerDialog2.show();
             }
        });

        
        // When the signed-in user is a salesperson (isSales 1), salesperson one is pre-filled with
        // their user id and real name; the user can still change it via the picker below.
        if(MainActivity.isSales == 1){
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        //业务员一
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                
                // Both salesperson pickers use CODE_SALESCLERK_COMBOS and the row index; the third argument, 1
                // here and 2 below, tells the two salesperson fields apart.
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.
                        newInstance(CODE_SALESCLERK_COMBOS, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        //业务员二
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.
                        newInstance(CODE_SALESCLERK_COMBOS, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        
        //关联imei
        ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // Passes CODE_SALESCLERK_COMBOS with the row's current position so the chosen IMEI can
                // be written back to this row.
                showRelevanceImei(CODE_SALESCLERK_COMBOS,index);
                
            }
        });
        
        tv_ywType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // Business-type picker, opened with CODE_COMBOS_YWTYPE and this row's position.
                FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
                frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        
        tv_jsdw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                Intent it = new Intent(OrderModifyActivity.this, SupplierCustomerHelpActivity.class);
                it.putExtra("code", CODE_COMBOS_SUPPIERCUST);
                it.putExtra("index", index);
                it.putExtra("menuName", "零售开单-");
                // Started with startActivity rather than startActivityForResult, so no result
                // returns through this activity's result callback; the code and index travel
                // only as extras.
                startActivity(it);
                
            }
        });
        
        //动态往容器中添加布局文件
        llyt_combos.addView(childView);
        //根据动态添加的数据 计算总金额
        setComboDataChangeListener(et_amount1);
        
        // The total is recomputed once the row is in the container with its amount listener
        // attached, so the new row's price counts immediately.
        calculatorTotalMoney();
        
        // Renumbering gives the appended row the label #n, where n is the new combo count.
        showSerialNumber(1);
    }

	/*
	 * Builds one editable row per package line of an order being modified, filling it from the
	 * server's detail bean and adding it to the llyt_combos container. Before filling, it applies each
	 * field's display and edit settings from listConfigs. Each row wires its own pickers (other
	 * activities, dialog fragments, date dialogs), and each passes the row's current position in
	 * llyt_combos as "index" so the result can find the row again. Removing a row records its server
	 * id in comboDelLists and renumbers the rows, and changing the sale price recalculates the total.
	 * calendar and llyt_combos must be set before a row is added, because the date dialogs read
	 * calendar as soon as they are created.
	 */

	//服务器数据打包好之后,添加Item
	private void addComboViewItem2(OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean) {
		// A null bean adds no row and leaves the total and numbering untouched.
		if (addDetailsBean != null) {
			// 获取到初始布局
			View childView = View.inflate(this, R.layout.item_ordering_combos, null);
			TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);//清除
			EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);//手机号
			TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);//套餐id
			TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);//套餐名
			EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);//出售价
			EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);//结算金额
			TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);//用户类型ID
			TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);//用户类型
			TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);//开通日期
			TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);//截止日期
			EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);//备注
			// The id views hold keys filled alongside the matching name views, so each id/name
			// pair is set together below.
			TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
			TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
			TextView tv_salesclerk1=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
			TextView tv_salesclerk2=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
			TextView tv_commRate=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
			EditText et_relevanceImei=(EditText)childView.findViewById(R.id.item_ordering_combos_tv_glimei);
			ImageButton ibtn_relevanceImei=(ImageButton)childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
			TextView tv_ywType=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
			TextView tv_ywTypeId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
			TextView tv_jsdw=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
			TextView tv_jsdwId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
			EditText et_point=(EditText)childView.findViewById(R.id.item_ordering_combos_et_point);
			// Holds the row's server id; the delete handler adds it to comboDelLists only when it
			// is not empty.
			TextView tv_id=(TextView) childView.findViewById(R.id.item_ordering_combos_tv_id);
			TextView tv_policyProductId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
			TextView tv_schemeId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
			TextView tv_schemeName=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme);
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
			
// 获取查询到对应单据的字段显示和编辑配置，如果为空表示没有配置由客户自己根据单据来填写显示
			if (listConfigs != null&&!listConfigs.isEmpty()) {
				Set<Map.Entry<String, BillFieldConfig>> entrySet = listConfigs.entrySet();
				Iterator<Map.Entry<String, BillFieldConfig>> iterator = entrySet.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, BillFieldConfig> next = iterator.next();
					String key = next.getKey();
					BillFieldConfig value = next.getValue();
					int displayTag = value.getDisplayTag();
					int editTag = value.getEditTag();
					setComboVisibleAndEditStatus(key, displayTag, editTag, llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype,
							llyt_glimei, llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date, llyt_end_date, llyt_unit, 
							llyt_salesclerk1, llyt_salesclerk2, llyt_remark, et_mobile, tv_schemeName, tv_combos,
							tv_ywType, et_relevanceImei, et_amount1, et_amount2, et_point, tv_type, tv_date, tv_end_date, 
							tv_jsdw, tv_salesclerk1, tv_salesclerk2, et_remark);
				}
			}
			tv_schemeId.setText(addDetailsBean.getSchemaId());
			tv_schemeName.setText(addDetailsBean.getSchemaName());
			tv_policyProductId.setText(addDetailsBean.getPolicyProductId());
			tv_id.setText(addDetailsBean.getId());
			et_mobile.setText(addDetailsBean.getKeyPhone());
			tv_combosId.setText(addDetailsBean.getProductId());
			tv_combos.setText(addDetailsBean.getProductFullName());
			tv_ywType.setText(addDetailsBean.getCcTypeName());
			tv_ywTypeId.setText(addDetailsBean.getCcTypeId());
			et_relevanceImei.setText(addDetailsBean.getRelevanceImei());
			// Numeric amounts become text by string concatenation, so they appear in Java's
			// default number format.
			et_amount1.setText(addDetailsBean.getAmounts() + "");
			// The commission rate goes through ArithUtils.format4 with 2 as its first argument and
			// is shown with a trailing percent sign.
			tv_commRate.setText(ArithUtils.format4(2, addDetailsBean.getCommRate())+ "%");
			et_amount2.setText(addDetailsBean.getSettleAmounts() + "");
			et_point.setText(addDetailsBean.getPoint()+"");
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

			// Each date view gets its own dialog, created once per row from calendar's value at
			// this moment; the click handlers move it to the right date before showing it.
			DatePickerDialog combosDatePickerDialog = setListener(tv_date);
			DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);
			tv_clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes only the view. The id is recorded next so the server side can be
					// told, and the remaining rows are renumbered.
					llyt_combos.removeView(childView);
					String id = tv_id.getText().toString();
					if (!TextUtils.isEmpty(id)) {
						comboDelLists.add(id);
					}
					showSerialNumber(1);
				}
			});
			/* 选择显示套餐名框 */
			tv_combos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 套餐选择主界面
					int index = llyt_combos.indexOfChild(childView);
					// The scheme id is read when clicked, not when the row was built, so a scheme
					// chosen later is passed on.
					TextView tv_schemeId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
					String schemeId=tv_schemeId.getText().toString();
					Intent it = new Intent(OrderModifyActivity.this, CombosActivity.class);
					it.putExtra("menuName", "零售开单-");//菜单名
					it.putExtra("index", index);//套餐布局item在父类中的index
					it.putExtra("whichHelp", 3);//套餐布局的name帮助
					it.putExtra("ccId", ccId);//接入号id集合
					it.putExtra("schemeId", schemeId);//商品组合ID
					startActivityForResult(it, 20);
				}
			});
			tv_schemeName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//佣金方案
					int index = llyt_combos.indexOfChild(childView);
					TextView tv_combosId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_name_id);
					String mbPackId=tv_combosId.getText().toString();
					Intent it = new Intent(OrderModifyActivity.this, CommissionSchemeActivity.class);
					it.putExtra("menuName", "零售开单-");//菜单名
					it.putExtra("index", index);//套餐布局item在父类中的index
					it.putExtra("whichHelp", 3);//套餐布局的name帮助
					it.putExtra("ccId", ccId);//接入号id集合
					it.putExtra("mbPackId", mbPackId);
					it.putExtra("companyId", companyId); //公司ID
					startActivityForResult(it, 90);
				}
			});
			// 套餐选择营销用户类别弹出框
			tv_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Both branches set the index, so the shared dialog always reports back to the
					// row clicked last.
					if (fragmentHelpCustType == null) {
						fragmentHelpCustType = FragmentHelpCustType.newInstance(null,null);
						fragmentHelpCustType.setIndex(index);
					}else{
						fragmentHelpCustType.setIndex(index);
					}
					fragmentHelpCustType.show(getSupportFragmentManager(),"HelpDialog");
				}
			});// ---------------------套餐选择营销用户类别弹出框

			// 点击选择日期控件,开通日期
			tv_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Text is expected as year-month-day split on hyphens. When the text is empty,
					// calendar is set to its own fields, so the picker opens on whatever date
					// calendar last held, possibly one from another row.
					String date = tv_date.getText().toString();
					if (TextUtils.isEmpty(date)) {
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					} else {
						String[] s = date.split("\\-");
						int year = Integer.parseInt(s[0]);
						int month = Integer.parseInt(s[1]);
						int day = Integer.parseInt(s[2]);
						// The text month is 1-based while Calendar months are 0-based, so a stored
						// month 03 becomes 2.
						calendar.set(year, month - 1, day);
					}
					// Needed because the dialog still carries the date it was created with at
					// row-build time.
					combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					combosDatePickerDialog.show();
				}
			});

			// 点击选择日期控件,截止日期
			tv_end_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same loading rule as the opening date: empty text keeps calendar's current
					// date, otherwise the stored date is parsed back into it.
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
					// Moves the end-date dialog to the loaded date before it is shown.
					combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					combosDatePickerDialog2.show();
				}
			});

			// 如果是营销用户
			if (MainActivity.isSales == 1) {
				tv_salesclerkId1.setText(MainActivity.userId);
				tv_salesclerk1.setText(MainActivity.realName);
			}
			tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// The first and second salesclerk handlers make the same call and differ only
					// in the last argument, 1 here and 2 below.
					FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS,index,1);
					frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				}

			});
			tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same call as the first salesclerk, with 2 as the last argument.
					int index = llyt_combos.indexOfChild(childView);
					FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(CODE_SALESCLERK_COMBOS,index,2);
					frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				}

			});
			// 关联IMEI的搜索按钮
			ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Passes only the row index; this row's IMEI field is not read here.
					showRelevanceImei(CODE_SALESCLERK_COMBOS,index);
				}
			});
			// 业务类型
			tv_ywType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Opens the business-type dialog for this row, keyed by its current index.
					FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE,index);
					frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
				}

			});
			// 结算单位
			tv_jsdw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					Intent it=new Intent(OrderModifyActivity.this, SupplierCustomerHelpActivity.class);
					it.putExtra("code", CODE_COMBOS_SUPPIERCUST);
					it.putExtra("index", index);
					it.putExtra("menuName", "零售开单-");
					// Started without a request code, so no onActivityResult call comes from this
					// screen; the helper receives the code and the row index.
					startActivity(it);
				}
			});

			// The row joins the container before the total and numbering are refreshed below.
			llyt_combos.addView(childView); // 向显示布局中添加套餐item
			// Only the sale price is watched; edits to the settlement amount or points do not
			// trigger a recalculation. The watcher is attached after the server value was set, so
			// filling the row does not fire it.
			setComboDataChangeListener(et_amount1);// 套餐布局动态改变价格监听

			// Refreshes the total once the new row is in the container.
			calculatorTotalMoney();//计算金额
			showSerialNumber(1);//显示序号
		}
	}
	
	// 日期选择器
	private DatePickerDialog setListener(final TextView tv_date) {
		// Writes the date zero-padded, e.g. month index 2 and day 5 give "-03-05", and stores it
		// in the shared calendar so the next dialog opens there.
		DatePickerDialog.OnDateSetListener combosDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				tv_date.setText(year + "-"
						+ ((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
						+ "-" + (day > 9 ? day : "0" + day));

				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		};
		// Uses the holo light theme; the initial date is calendar's value when this is called,
		// later changed through updateDate.
		DatePickerDialog combosDatePickerDialog = new DatePickerDialog(
				OrderModifyActivity.this, DatePickerDialog.THEME_HOLO_LIGHT,
				combosDateListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		return combosDatePickerDialog;
	}
	
	// 套餐模块，当价格改变时，重新计算总金额
	private void setComboDataChangeListener(EditText et_amount1) {

		TextWatcher watcher1 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field still triggers recalculation. A value that starts or ends with a
				// dot, such as ".5" or "12." while typing, is skipped until it is a complete
				// number.
				String str = s.toString();
				if (TextUtils.isEmpty(str)) {
					calculatorTotalMoney();
				} else {
					// 以小数点开头或结尾时不计算
					if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
						return;
					}
					calculatorTotalMoney();
				}
			}
		};

		// Every change to this row's sale price now runs calculatorTotalMoney, subject to the dot
		// rule above.
		et_amount1.addTextChangedListener(watcher1);
	}

    /*
     * Edits an existing order whose lines are rows inflated at runtime into four containers: products,
     * installments, assurances and combos. Installment rows come either from an Intent returned by a
     * picker or from a loaded OrderModify detail. Each row's fields are shown, hidden or locked from
     * the entries in listConfigs. Row click handlers open a picker activity or dialog fragment,
     * passing the row's current index plus a code. Results arrive on the main thread as EventBus
     * events, which onMessageEvent and onRelevanceImeiEvent route by code into the row at that index.
     * Removing a loaded installment records its id in installmentDelLists, and every add or remove
     * calls showSerialNumber(2).
     */
    /**
     * Receives picker results through the EventBus subscriber methods below, which run on the main
     * thread so they can write to views directly.
     */

    /**
     * 消息事件
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {

        // The event's string array must hold at least three entries: index 0 is the selected id
        // and index 2 is the text to show; index 1 is not read here.
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        String showText = messageEvent.getStrings()[2];

        // Each case writes the id into a hidden id view and the text into the visible view of the
        // target. The target is either a header field or the row at the event index in one
        // container.
        switch (code) {
            // Stores the choice in both the label and the two fields, so retailWayId and
            // retailWayName always match what is shown.
            case Constants.SALE_WAY_HELP_CODE:  //零售方式
                tv_retailWay.setText(showText);
                retailWayId = id;
                retailWayName = showText;
                break;
            // This is the only case that checks for index -1 and then does nothing. The other
            // cases need the index to address an existing child, because getChildAt returns null
            // otherwise.
            case Constants.PRODUCT_MARK_HELP_CODE:
                int index = messageEvent.getIndex();
                if (index != -1) {
                    View childView = llyt_products.getChildAt(index);
                    TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
                    tv_mark.setText(showText);
                }
                break;

            // Unlike the sale-way case, the chosen id is kept only in tv_card_typeId, so it must be read
            // back from that view.
            case Constants.CARDTYPE_HELP_CODE:
                tv_card_type.setText(showText);
                tv_card_typeId.setText(id);
                break;
            // Option 1 fills the first salesclerk slot of the product row and option 2 the second;
            // any other option leaves the row unchanged.
            case CODE_SALESCLERK_PRODUCT:
                View childView_product = llyt_products.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            // CUSTTYPE_HELP_CODE, CODE_COMBOS_YWTYPE and CODE_COMBOS_SUPPIERCUST each fill one
            // id/name pair of a combo row and ignore the option value.
            case Constants.CUSTTYPE_HELP_CODE:
                View childView_combos1 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = (TextView) childView_combos1.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = (TextView) childView_combos1.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type.setText(showText);
                tv_typeId.setText(id);
                break;
            case CODE_COMBOS_YWTYPE:
                View childView_combos4 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = (TextView) childView_combos4.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = (TextView) childView_combos4.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(showText);
                tv_ywTypeId.setText(id);
                break;
            case CODE_COMBOS_SUPPIERCUST:
                View childView_combos2 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) childView_combos2.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) childView_combos2.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(showText);
                tv_jsdwId.setText(id);
                break;
            // The CODE_SALESCLERK_ cases fill the salesclerk slots of combo, installment and assurance
            // rows. Installment rows pass CODE_SALESCLERK_INSTALLMENT with option 1 or 2 when they open
            // FragmentHelpOrderSalesman, which matches this case.
            case CODE_SALESCLERK_COMBOS:
                View childView_combos = llyt_combos.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_id = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
                    TextView tv_name = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                } else if (option == 2) {
                    TextView tv_id = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
                    TextView tv_name = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                }
                break;
            case CODE_SALESCLERK_INSTALLMENT:
                View childView_installment = llyt_installments.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_id = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
                    TextView tv_name = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                } else if (option == 2) {
                    TextView tv_id = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
                    TextView tv_name = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                }
                break;
            case CODE_SALESCLERK_ASSURANCE:
                View childView_assurance = llyt_assurances.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 串号关联
     *
     * @param event
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelevanceImeiEvent(RelevanceImeiEvent event) {
        // Uses the same combo, installment and assurance codes as the salesclerk cases, and
        // writes the chosen IMEI into the relevance field of the row at the index.
        int code = event.getCode();
        int index = event.getIndex();
        String relevanceImei = event.getImei();
        // Any other code is ignored, so a code sent by showRelevanceImei must be one of the three
        // handled here.
        switch (code) {
            case CODE_SALESCLERK_COMBOS:
                TextView tv_relevanceImei = (TextView) llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_INSTALLMENT:
                TextView tv_relevanceImei2 = (TextView) llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_relevanceImei2.setText(relevanceImei);
                break;
            case CODE_SALESCLERK_ASSURANCE:
                TextView tv_relevanceImei3 = (TextView) llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
                tv_relevanceImei3.setText(relevanceImei);
                break;
            default:
                break;
        }
    }

    /**
     * 动态添加分期
     */
    private void addInstallmentViewItem(Intent data) {
        // A null Intent adds no row and does not renumber.
        if (data != null) {
            // This local productId shadows the field; the field is left unchanged.
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String commRate = data.getStringExtra("commRate");
            // Inflated with no parent, so the row is not attached until addView at the end of this
            // method.
            final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_billId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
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
            // Each config key is applied in turn. HashMap iteration order is unspecified, so every
            // key must control its own views and not depend on another key being applied first.
            if (listConfigs != null && !listConfigs.isEmpty()) {
                for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                    String key = entry.getKey();
                    BillFieldConfig configs = entry.getValue();
                    int displayTag = configs.getDisplayTag();
                    int editTag = configs.getEditTag();
                    setInstallmentVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_installment, et_relevanceImei, et_amount, et_billId, tv_commRate, tv_salesclerk1, tv_salesclerk2, et_remark);
                }
            }
            // The product id sits in a hidden TextView, so later code reads it from the row and
            // not from a field.
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            // commRate is shown exactly as received, while rows loaded by addInstallmentViewItem2
            // format the rate and add a percent sign.
            tv_commRate.setText(commRate);

            // tv_id is never set on rows built here, so deleting one records nothing in
            // installmentDelLists.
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
                    // The index is looked up when the row is clicked, not captured at creation, so
                    // it stays right after earlier rows are removed. With rows A, B, C, after A is
                    // removed B's click sends 0, not 1.
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // The row position travels as the "index" extra with request code 30, and
                    // whichHelp is fixed at 3 for installment picks.
                    startActivityForResult(it, 30);
                }
            });
            // When MainActivity.isSales is 1, the signed-in user fills the first salesclerk slot
            // of every new row.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    // CODE_SALESCLERK_INSTALLMENT with option 1 sends the choice to the first salesclerk
                    // slot of this row through the matching case of onMessageEvent.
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
            // Opens the IMEI chooser only if some product row already has an IMEI; otherwise
            // showRelevanceImei shows a toast.
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    showRelevanceImei(CODE_SALESCLERK_INSTALLMENT, index);
                }
            });
            // Appended as the last child, and showSerialNumber(2) then runs, which the delete
            // handler also calls after removal.
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * 动态添加分期,修改时候动态添加布局
     */
    private void addInstallmentViewItem2(OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX) {
        // Rebuilds one stored installment line when an existing order is opened for editing; a
        // null bean adds nothing.
        if (addDetailsBeanX != null) {
            final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
            // Holds the stored line's id. Its text is final-captured by the delete handler so that
            // a deleted loaded row can be reported through installmentDelLists.
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_id);
            LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_name);
            LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_glimei);
            RelativeLayout rlyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_amount);
            RelativeLayout rlyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_bill);
            RelativeLayout rlyt_commissionRatio = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_yjbl);
            LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk1);
            LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk2);
            LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_remark);
            // Config is applied before the stored values are written, so hidden or locked fields
            // still receive their data.
            if (listConfigs != null && !listConfigs.isEmpty()) {
                for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                    String key = entry.getKey();
                    BillFieldConfig configs = entry.getValue();
                    int displayTag = configs.getDisplayTag();
                    int editTag = configs.getEditTag();
                    setInstallmentVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_installment, et_relevanceImei, et_amount, et_ywBillId, tv_commRate, tv_salesclerk1, tv_salesclerk2, et_remark);
                }
            }

            tv_id.setText(addDetailsBeanX.getId());
            tv_installmentId.setText(addDetailsBeanX.getProductId());
            tv_installment.setText(addDetailsBeanX.getProductFullName());
            et_relevanceImei.setText(addDetailsBeanX.getRelevanceImei());
            // Concatenating with an empty string turns the amount into text whatever its numeric
            // type.
            et_amount.setText("" + addDetailsBeanX.getSettleAmounts());
            // The business bill field is filled from getKeyPhone.
            et_ywBillId.setText(addDetailsBeanX.getKeyPhone());
            // Formats the stored rate with ArithUtils.format4 using 2 as the first argument, then
            // adds a percent sign for display.
            tv_commRate.setText(ArithUtils.format4(2, addDetailsBeanX.getCommRate()) + "%");
            tv_salesclerk1.setText(addDetailsBeanX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanX.getSalesId2());
            et_remark.setText(addDetailsBeanX.getRemark());

            // Removing the view happens before the id is read; tv_id is still readable because the
            // listener holds a reference to it.
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    String id = tv_id.getText().toString();
                    // Rows whose stored id is empty are dropped without being recorded, so the
                    // list holds only non-empty ids. Each row can be removed once, which keeps ids
                    // from repeating.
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
                    Intent it = new Intent(OrderModifyActivity.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 30);
                }
            });
            // This runs after the stored values are set. For a sales user it overwrites the loaded
            // first salesclerk with the current user, while the second slot keeps its loaded
            // value.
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
            // Rows are appended in call order, so callers decide the displayed order of stored
            // installments.
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * Gathers the IMEI text of every product row, in container order, and skips empty ones.
     * Nothing removes duplicates, so two products with the same IMEI list it twice.
     */
    private void showRelevanceImei(int code, int index) {
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            TextView tv_relevanceImei = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_imei);
            String relevanceImei = tv_relevanceImei.getText().toString();
            if (!TextUtils.isEmpty(relevanceImei)) {
                data.add(relevanceImei);
            }
        }
        // With no IMEI available, no dialog opens and no RelevanceImeiEvent can reach the
        // requesting row.
        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog receives the list along with the caller's code and row index, which
            // onRelevanceImeiEvent then uses to choose the container and the row to update.
            FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
            frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
        }
    }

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

                    // The same code is passed to both salesman dialogs and to showRelevanceImei. The
                    // last argument is 1 here and 2 for tv_salesclerk2, which tells the two
                    // salesman slots apart.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (CODE_SALESCLERK_ASSURANCE, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (CODE_SALESCLERK_ASSURANCE, index, 2);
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
                            (CODE_SALESCLERK_ASSURANCE, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance
                            (CODE_SALESCLERK_ASSURANCE, index, 2);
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

    /*
     * Applies a field configuration to an order-editing screen. Each call takes one key and two
     * integer flags, and either hides that field's row or sets whether its input can be edited. The
     * two-digit key prefix selects the method: member and header fields use this activity's own
     * fields, while product, combo, installment and assurance rows use views the caller passes in.
     * After the member and header keys have been applied, the two section checks read the row
     * visibilities left behind and collapse a section whose rows are all gone. Apart from the IMEI
     * status row, rows are only ever hidden here, never shown again.
     */
    /**
     * Keeps the member and header views as fields, so the key method and the two section checks share
     * the same views. Per-item views are not stored here; they arrive as method arguments. The class
     * is also declared as a listener for ClearDialog callbacks.
     */

    /**
     * 根据字段配置设置会员信息及基本信息字段的显示与编辑状态
     */
    private void setVisibleAndEditStatus(String key, int isDisplay, int isEdit) {
        // Keys must match exactly, so an unknown or differently cased key changes nothing, and a
        // null key throws NullPointerException at this first equals call. Only 1 counts as true
        // for either flag: an isDisplay of 0, 2 or -1 hides the row, and any isEdit other than 1
        // disables the input. For example, ("12mobilePhone", 1, 0) keeps the mobile row but
        // disables et_memberMobile, while ("12mobilePhone", 0, 1) hides llyt_vipMobile and ignores
        // isEdit.
        if (key.equals("12mobilePhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_memberMobile.setEnabled(true);
                } else {
                    et_memberMobile.setEnabled(false);
                }
            } else {
                // Hiding with GONE frees the row's space, and GONE is exactly what
                // setMemberInfoVisibility tests later. No branch sets a row back to VISIBLE, so a
                // hidden row stays hidden for the life of these views. Its enabled state is left
                // as it was.
                llyt_vipMobile.setVisibility(View.GONE);
            }
        } else if (key.equals("11remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_headRemark.setEnabled(true);
                } else {
                    et_headRemark.setEnabled(false);
                }
            } else {
                llyt_headRemark.setVisibility(View.GONE);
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
            // The card type and birthday are TextViews rather than EditTexts. Only their enabled
            // flag changes here, and a disabled view does not respond to taps.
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
            // A RadioGroup's enabled flag is not passed down to its RadioButtons, so the loop
            // below sets each child in turn. With isEdit 0 and two children, both buttons become
            // disabled while the group stays visible.
            if (isDisplay == 1) {
                boolean enabled = false;
                if (isEdit == 1) {
                    enabled = true;
                }
                for (int i = 0; i < rdg_sex.getChildCount(); i++) {
                    rdg_sex.getChildAt(i).setEnabled(enabled);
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
        } else if (key.equals("12totalPoints")) {
            // Total and current points are display-only: isEdit is ignored, and only an isDisplay
            // other than 1 has any effect, which is to hide the row.
            if (isDisplay != 1) {
                llyt_totalPoints.setVisibility(View.GONE);
            }
        } else if (key.equals("12currentPoints")) {
            if (isDisplay != 1) {
                llyt_currentPoints.setVisibility(View.GONE);
            }
        } else if (key.equals("12consumePoints")) {
            // Used points is the only points field with an input, so it alone follows isEdit.
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_use_points.setEnabled(true);
                } else {
                    et_use_points.setEnabled(false);
                }
            } else {
                llyt_usePoints.setVisibility(View.GONE);
            }
        } else if (key.equals("23companyCCName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_jobNumber.setEnabled(true);
                } else {
                    tv_jobNumber.setEnabled(false);
                }
            } else {
                llyt_jobNumber.setVisibility(View.GONE);
            }
        } else if (key.equals("11retailWayName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_retailWay.setEnabled(true);
                } else {
                    tv_retailWay.setEnabled(false);
                }
            } else {
                llyt_retailWay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置会员信息区域的显示与隐藏
     */
    private void setMemberInfoVisibility() {
        // Call this only after every member key has gone through setVisibleAndEditStatus, because
        // it reads the visibility those calls left behind. All eleven member rows must be GONE. If
        // ten are gone but llyt_cardNo is still shown, rlyt_vipInfo stays visible. An INVISIBLE
        // row counts as present, since only GONE is compared.
        if (llyt_vipMobile.getVisibility() == View.GONE && llyt_vipName.getVisibility() == View.GONE &&
                llyt_phone.getVisibility() == View.GONE && llyt_cardType.getVisibility() == View.GONE &&
                llyt_idcard.getVisibility() == View.GONE && llyt_sex.getVisibility() == View.GONE &&
                llyt_birthday.getVisibility() == View.GONE && llyt_cardNo.getVisibility() == View.GONE &&
                llyt_totalPoints.getVisibility() == View.GONE && llyt_currentPoints.getVisibility() == View.GONE &&
                llyt_usePoints.getVisibility() == View.GONE) {
            // Hiding the whole area also removes its own surrounding views, and nothing here sets
            // the area back to VISIBLE.
            rlyt_vipInfo.setVisibility(View.GONE);
        }
    }

    /**
     * 设置基本信息区域的显示与隐藏
     */
    private void setBaseInfoVisibility() {
        // The same ordering rule applies: call this after the header keys and 23companyCCName have
        // been applied. Only the title TextView is hidden, once the headRemark, jobNumber and
        // retailWay rows are all GONE, so no heading is left above an empty section.
        if (llyt_headRemark.getVisibility() == View.GONE && llyt_jobNumber.getVisibility() == View.GONE &&
                llyt_retailWay.getVisibility() == View.GONE) {
            tv_baseInfoTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same flag rules as setVisibleAndEditStatus, but for one product line whose views
     * are passed in, so the caller can apply each 21-prefixed key to every item row it builds.
     * Each branch touches only the views named for its key; every other argument is left as it is.
     */
    private void setProductVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_imei, LinearLayout llyt_code,
                                                RelativeLayout rlyt_qty, RelativeLayout rlyt_price, LinearLayout rlyt_amount, LinearLayout llyt_warehouse,
                                                LinearLayout llyt_warehouse1, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
                                                LinearLayout llyt_remark, EditText et_imei, ImageButton ibt_imei, TextView tv_productName,
                                                EditText et_qty, ImageButton ibt_add, ImageButton ibt_sub, EditText et_price, TextView tv_amount,
                                                TextView tv_warehouse, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark,
                                                TextView tv_productMark, LinearLayout llyt_productMark_temp, TextView tv_imeiStatus,
                                                LinearLayout llyt_imeiStatus) {
        if (key.equals("21imei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    // Editable IMEI: the view gets a string tag and an input hint, so code that
                    // inspects the tag can see that the configuration opened the field. Nothing
                    // here makes ibt_imei visible again; it keeps whatever visibility it already
                    // had.
                    et_imei.setTag("字段配置激活编辑");
                    et_imei.setEnabled(true);
                    et_imei.setHint("请输入串号");
                } else {
                    // Read-only IMEI: the tag is cleared so no marker from an earlier editable
                    // pass stays on the view, and the hint switches to a string resource. The
                    // button beside the field becomes INVISIBLE, which keeps its space, so the row
                    // layout does not shift.
                    et_imei.setTag(null);
                    et_imei.setEnabled(false);
                    et_imei.setHint(R.string.hint_input_imei_enabled_false);
                    ibt_imei.setVisibility(View.INVISIBLE);
                }
            } else {
                llyt_imei.setVisibility(View.GONE);
            }
        } else if (key.equals("21productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_productName.setEnabled(true);
                } else {
                    tv_productName.setEnabled(false);
                }
            } else {
                // Hiding the product name removes llyt_code, the row passed in for this name,
                // rather than a row named after the name field.
                llyt_code.setVisibility(View.GONE);
            }
        } else if (key.equals("21qty")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_qty.setEnabled(true);
                } else {
                    // When quantity is read-only, the plus and minus buttons are removed with GONE
                    // and the field is disabled, so the value cannot be changed by typing or
                    // tapping. The editable branch enables only et_qty and leaves the buttons as
                    // they are.
                    ibt_add.setVisibility(View.GONE);
                    et_qty.setEnabled(false);
                    ibt_sub.setVisibility(View.GONE);
                }
            } else {
                rlyt_qty.setVisibility(View.GONE);
            }
        } else if (key.equals("21unitPrice")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_price.setEnabled(true);
                } else {
                    et_price.setEnabled(false);
                }
            } else {
                rlyt_price.setVisibility(View.GONE);
            }
        } else if (key.equals("21amounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_amount.setEnabled(true);
                } else {
                    tv_amount.setEnabled(false);
                }
            } else {
                rlyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("21warehouseName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_warehouse.setEnabled(true);
                } else {
                    tv_warehouse.setEnabled(false);
                }
            } else {
                llyt_warehouse.setVisibility(View.GONE);
            }
        } else if (key.equals("21salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("21salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("21remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_remark.setVisibility(View.GONE);
            }
        } else if (key.contains("21productMark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_productMark.setEnabled(true);
                } else {
                    tv_productMark.setEnabled(false);
                }
            } else {
                llyt_productMark_temp.setVisibility(View.GONE);
            }
        } else if (key.equals("21imeiStatus")) {
            // Unlike the other keys, this row is set to VISIBLE explicitly when shown, and isEdit
            // is ignored. The result therefore does not depend on the row's starting visibility.
            if (isDisplay == 1) {
                llyt_imeiStatus.setVisibility(View.VISIBLE);
            } else {
                llyt_imeiStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same rules to a combo line for 23-prefixed keys, pairing each input view with
     * its row container. For example, ("23settleAmounts", 1, 0) keeps llyt_amount2 visible but
     * disables et_amount2, while ("23settleAmounts", 0, 0) hides that row.
     */
    private void setComboVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_mobile, LinearLayout llyt_scheme,
                                              LinearLayout llyt_name, LinearLayout llyt_ywtype, LinearLayout llyt_glimei,
                                              RelativeLayout llyt_amount1, RelativeLayout llyt_amount2, RelativeLayout llyt_point,
                                              LinearLayout llyt_type, LinearLayout llyt_date, LinearLayout llyt_end_date,
                                              LinearLayout llyt_unit, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
                                              LinearLayout llyt_remark, EditText et_mobile, TextView tv_schemeName, TextView tv_combos,
                                              TextView tv_ywType, EditText et_relevanceImei, EditText et_amount1, EditText et_amount2,
                                              EditText et_point, TextView tv_type, TextView tv_date, TextView tv_end_date, TextView tv_jsdw,
                                              TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
        // The key phone setting drives et_mobile inside llyt_mobile.
        if (key.equals("23keyPhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_mobile.setEnabled(true);
                } else {
                    et_mobile.setEnabled(false);
                }
            } else {
                llyt_mobile.setVisibility(View.GONE);
            }
        } else if (key.equals("23schemaName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_schemeName.setEnabled(true);
                } else {
                    tv_schemeName.setEnabled(false);
                }
            } else {
                llyt_scheme.setVisibility(View.GONE);
            }
        } else if (key.equals("23productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_combos.setEnabled(true);
                } else {
                    tv_combos.setEnabled(false);
                }
            } else {
                llyt_name.setVisibility(View.GONE);
            }
        } else if (key.equals("23ccTypeName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_ywType.setEnabled(true);
                } else {
                    tv_ywType.setEnabled(false);
                }
            } else {
                llyt_ywtype.setVisibility(View.GONE);
            }
        } else if (key.equals("23relevanceImei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_relevanceImei.setEnabled(true);
                } else {
                    et_relevanceImei.setEnabled(false);
                }
            } else {
                llyt_glimei.setVisibility(View.GONE);
            }
        } else if (key.equals("23amounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_amount1.setEnabled(true);
                } else {
                    et_amount1.setEnabled(false);
                }
            } else {
                llyt_amount1.setVisibility(View.GONE);
            }
        } else if (key.equals("23settleAmounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_amount2.setEnabled(true);
                } else {
                    et_amount2.setEnabled(false);
                }
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }
        } else if (key.equals("23point")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_point.setEnabled(true);
                } else {
                    et_point.setEnabled(false);
                }
            } else {
                llyt_point.setVisibility(View.GONE);
            }
        } else if (key.equals("23mbpackCustTypeName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_type.setEnabled(true);
                } else {
                    tv_type.setEnabled(false);
                }
            } else {
                llyt_type.setVisibility(View.GONE);
            }
        } else if (key.equals("23openningDate")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_date.setEnabled(true);
                } else {
                    tv_date.setEnabled(false);
                }
            } else {
                llyt_date.setVisibility(View.GONE);
            }
        } else if (key.equals("23endingDate")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_end_date.setEnabled(true);
                } else {
                    tv_end_date.setEnabled(false);
                }
            } else {
                llyt_end_date.setVisibility(View.GONE);
            }
        } else if (key.equals("23supplierCustName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_jsdw.setEnabled(true);
                } else {
                    tv_jsdw.setEnabled(false);
                }
            } else {
                llyt_unit.setVisibility(View.GONE);
            }
        } else if (key.equals("23salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("23salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("23remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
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
     * Applies the same rules to an installment line for 24-prefixed keys. Every branch uses
     * equals, so the contains matching used for product marks does not apply here.
     */
    private void setInstallmentVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_name, LinearLayout llyt_glimei,
                                                    RelativeLayout rlyt_amount, RelativeLayout rlyt_bill, RelativeLayout rlyt_commRatio,
                                                    LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2, LinearLayout llyt_remark,
                                                    TextView tv_installment, EditText et_relevanceImei, EditText et_amount, EditText et_billId,
                                                    TextView tv_commRate, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
        if (key.equals("24productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_installment.setEnabled(true);
                } else {
                    tv_installment.setEnabled(false);
                }
            } else {
                llyt_name.setVisibility(View.GONE);
            }
        } else if (key.equals("24relevanceImei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_relevanceImei.setEnabled(true);
                } else {
                    et_relevanceImei.setEnabled(false);
                }
            } else {
                llyt_glimei.setVisibility(View.GONE);
            }
        } else if (key.equals("24settleAmounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_amount.setEnabled(true);
                } else {
                    et_amount.setEnabled(false);
                }
            } else {
                rlyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("24keyPhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_billId.setEnabled(true);
                } else {
                    et_billId.setEnabled(false);
                }
            } else {
                rlyt_bill.setVisibility(View.GONE);
            }
        } else if (key.equals("24commRate")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_commRate.setEnabled(true);
                } else {
                    tv_commRate.setEnabled(false);
                }
            } else {
                rlyt_commRatio.setVisibility(View.GONE);
            }
        } else if (key.equals("24salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("24salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("24remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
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
     * Applies the same rules to an assurance line for 25-prefixed keys. The caller passes both
     * LinearLayout and RelativeLayout rows; only setVisibility is called on them, so the container
     * type does not matter to this method.
     */
    private void setAssuranceVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_name, LinearLayout llyt_glimei,
                                                  LinearLayout llyt_qty, LinearLayout llyt_price, RelativeLayout llyt_amount,
                                                  RelativeLayout llyt_bill, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
                                                  LinearLayout llyt_remark, TextView tv_assurance, EditText et_relevanceImei,
                                                  TextView tv_qty, EditText et_unitPrice, TextView tv_amount, EditText et_billId,
                                                  TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
        if (key.equals("25productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_assurance.setEnabled(true);
                } else {
                    tv_assurance.setEnabled(false);
                }
            } else {
                llyt_name.setVisibility(View.GONE);
            }
        } else if (key.equals("25relevanceImei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_relevanceImei.setEnabled(true);
                } else {
                    et_relevanceImei.setEnabled(false);
                }
            } else {
                llyt_glimei.setVisibility(View.GONE);
            }
        } else if (key.equals("25qty")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_qty.setEnabled(true);
                } else {
                    tv_qty.setEnabled(false);
                }
            } else {
                llyt_qty.setVisibility(View.GONE);
            }
        } else if (key.equals("25unitPrice")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_unitPrice.setEnabled(true);
                } else {
                    et_unitPrice.setEnabled(false);
                }
            } else {
                llyt_price.setVisibility(View.GONE);
            }
        } else if (key.equals("25amounts")) {
            // Amount is also a TextView. A read-only configuration disables it while its row stays
            // visible, and an isDisplay other than 1 hides llyt_amount.
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_amount.setEnabled(true);
                } else {
                    tv_amount.setEnabled(false);
                }
            } else {
                llyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("25keyPhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_billId.setEnabled(true);
                } else {
                    et_billId.setEnabled(false);
                }
            } else {
                llyt_bill.setVisibility(View.GONE);
            }
        } else if (key.equals("25salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("25salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("25remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_remark.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Loads an existing retail order into this edit form and then hands it on for payment, through a
     * chain of background requests. Every request posts the same JSON envelope: requrl, bizparams.data
     * and sysparams, with the session values read from MainActivity. The field-configuration task runs
     * first. Only when it returns a non-empty map does it apply the display and edit flags and start
     * the order task, which copies the bill head into the form, adds rows for each detail list and
     * then totals them. The serial-number lookup narrows a typed fragment to one match, and the menu
     * task checks for the payment menu before opening the receipt screen and closing this one.
     */
    /**
     * The fields below hold both the form widgets and the order head values. The tasks fill these
     * values in, and the menu task later forwards some of them to the receipt screen.
     */

    /**
     * First step of the screen: fetches the retail-order field configuration, stores it in
     * listConfigs, and on success applies it to the form and starts loading the order.
     */
    private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;

        /**
         * The loading dialog stays up from here until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The menuUrl and reportCode select the retail-order configuration. Session values go
            // in sysparams, as in every other request here.
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("menuUrl", "web/retail/retailOrder.jsp?type=RETAIL_ORDER");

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

                // A network failure, non-JSON body or missing key throws into the catch. The task
                // then returns false with mResultMsg unset, so the user sees the generic
                // request-error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject resultData = json.getJSONObject("returndata");
                    JSONArray jsonArray = resultData.getJSONArray("data");

                    // A fresh map replaces any earlier configuration each time a 200 response
                    // arrives.
                    listConfigs = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        BillFieldConfig config = GsonUtils.gsonToBean(item.toString(), BillFieldConfig.class);

                        // A system-fixed setting forces its flag on. When displayIsSystem is 1 and
                        // displayTag is 0, displayTag becomes 1. The required and edit flags below
                        // follow the same rule, so a config with all three system markers ends up
                        // displayed, required and editable.
                        if (config.getDisplayIsSystem() == 1 && config.getDisplayTag() == 0) {
                            config.setDisplayTag(1);
                        }

                        if (config.getRequiredIsSystem() == 1 && config.getRequiredTag() == 0) {
                            config.setRequiredTag(1);
                        }

                        if (config.getEditIsSystem() == 1 && config.getEditTag() == 0) {
                            config.setEditTag(1);
                        }

                        // Concatenating with an empty string turns each type into text. This lets
                        // the three parts join into a single string key.
                        String fieldType = "" + config.getFieldType();
                        String fieldSecondType = "" + config.getFieldSecondType();

                        // Parts are joined with no separator. Field type 1, second type 2 and name
                        // memberName give the key 12memberName. Two configs that produce the same
                        // string keep only the later one.
                        String key = fieldType + fieldSecondType + config.getFieldName();//用三个字段作为key
                        listConfigs.put(key, config);
                    }
                    return true;
                } else {
                    // A non-200 result carries a server message, which onPostExecute shows as a
                    // long toast.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            // The dialog is dismissed on both outcomes, and the reference is cleared because this
            // task shows it only once.
            loadingDialog.dismiss();
            loadingDialog = null;
            if (b) {
                // An empty configuration ends the chain here. The order is never requested and the
                // form stays unfilled.
                if (listConfigs != null && !listConfigs.isEmpty()) {
                    for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                        String key = entry.getKey();
                        BillFieldConfig config = entry.getValue();
                        int displayTag = config.getDisplayTag();
                        int editTag = config.getEditTag();
                        // Each entry is applied by its combined key together with its resolved
                        // display and edit tags.
                        setVisibleAndEditStatus(key, displayTag, editTag);
                    }

                    // These two calls run after every per-field update and before the order
                    // request starts.
                    setMemberInfoVisibility();
                    setBaseInfoVisibility();

                    // Starting the order load from here keeps it behind the configuration pass, so
                    // the loaded values land in a form whose fields have already been configured.
                    new OrderInfoTask().execute();
                } else {
                    Toast.makeText(OrderModifyActivity.this,
                            "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
                }
            } else {
                // An empty message means the failure came from the catch rather than from the
                // server.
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
     * Resolves a typed serial-number fragment. One match goes straight to QueryImeiTask, several
     * open a single-choice dialog, and none shows a toast. The index given to the constructor is
     * passed unchanged to whichever of those follows.
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;
        private String companyName;
        private String matchCompanyId = companyId;
        private ArrayList<String> listFuzzyImeis = new ArrayList<>();
        private String inputIMEI;
        private LoadingDialog loadingDialog;
        private final int index;

        FuzzyMatchingIMEITask(Integer index) {
            this.index = index;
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
                // The first parameter is the user's input and the only one read.
                inputIMEI = params[0];

                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);

                data.put("reportCode", "FromAndroid");
                data.put("queryTag", 0);
                data.put("imei", inputIMEI);
                data.put("fromTag", 3);

                // After the first lookup that finds anything, queries are limited to the company
                // set by that result.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
                }

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (200 == json.getInt("resultcode")) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");

                    // matchCompanyId and companyName are taken from every item that has them, so
                    // after the loop they hold the last such item's values.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        if (item.has("companyId")) {
                            matchCompanyId = item.getString("companyId");
                        }
                        if (item.has("companyName")) {
                            companyName = item.getString("companyName");
                        }
                        // getString throws when an item lacks imei, which fails the whole lookup
                        // rather than skipping that item.
                        String imei = item.getString("imei");

                        listFuzzyImeis.add(imei);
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
        protected void onPostExecute(final Boolean b) {
            loadingDialog.dismiss();
            if (b) {
                // A 200 response with no items is reported as no matching serial number and leaves
                // isFirstScan unchanged.
                if (listFuzzyImeis.size() == 0) {
                    BaseTools.showToast(OrderModifyActivity.this, "无匹配串号！", Toast.LENGTH_SHORT);
                } else {
                    // A single match clears isFirstScan and shows the company name taken from the
                    // result; with several, the chosen serial number's lookup does.
                    if (listFuzzyImeis.size() == 1) {
                        companyId = matchCompanyId;
                        isFirstScan = false;
                        tv_company.setText(companyName);
                        String matchIMEI = listFuzzyImeis.get(0);
                        new QueryImeiTask(index, matchIMEI).execute();
                    } else {
                        // The matches are copied into an array for the dialog, keeping their
                        // server order.
                        String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                        for (int i = 0; i < listFuzzyImeis.size(); i++) {
                            fuzzyImeis[i] = listFuzzyImeis.get(i);
                        }
                        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1, index, 1);
                        singleChoiceDialog.setTitleShow(true);
                        singleChoiceDialog.setTitle("选择串号");
                        singleChoiceDialog.show(getSupportFragmentManager(), "SingleChoiceDialog");
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(OrderModifyActivity.this, "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(OrderModifyActivity.this, mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the bill named by billId and fills the form: head fields first, then a row for each
     * device, package, stage and assurance detail, and finally the total.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private OrderModify orderModify;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touching outside is disabled for this loading dialog, which the configuration task
            // does not do.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // The bill type is fixed to RETAIL_ORDER, matching the configuration that was
                // loaded.
                data.put("billId", billId);
                data.put("billType", "RETAIL_ORDER");

                JSONObject sysParams = new JSONObject();
                // bigGsdm and gsdm are both sent with the same session value.
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBill");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (200 == json.getInt("resultcode")) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject orderObj = returndata.getJSONObject("data");
                    if (orderObj == null) {
                        return true;
                    }

                    // The whole data object is mapped onto OrderModify. A mapping exception counts
                    // as a failed request.
                    orderModify = GsonUtils.gsonToBean(orderObj.toString(), OrderModify.class);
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
        protected void onPostExecute(final Boolean b) {
            loadingDialog.dismiss();
            if (b) {
                // A successful response with no parsed order changes nothing on screen and shows
                // no message.
                if (orderModify != null) {
                    if (orderModify.getHead() != null) {
                        OrderModify.HeadBean headBean = orderModify.getHead();
                        memberId = headBean.getMemberId();
                        String memberTel = headBean.getMobilePhone();
                        // The real number is kept for later use before the field gets a starred
                        // copy that depends on MainActivity.canPhoneNumber.
                        mobilePhone2 = memberTel;
                        et_memberMobile.setText(BaseTools.replaceMobileWithStar(memberTel, MainActivity.canPhoneNumber));
                        et_memberName.setText(headBean.getName());
                        et_phone.setText(headBean.getPhone());

                        tv_card_typeId.setText(headBean.getCardTypeId());
                        tv_card_type.setText(headBean.getCardTypeName());

                        et_idcard.setText(headBean.getIdcard());

                        // This local shadows the sex field. A value of 1 checks the male button
                        // and 0 the female one; null or any other value leaves both buttons as
                        // they were.
                        Integer sex = headBean.getSex();
                        if (sex != null) {
                            if (sex == 1) {
                                rbtn_man.setChecked(true);
                            } else if (sex == 0) {
                                rbtn_woman.setChecked(true);
                            }
                        }

                        tv_birthday.setText(headBean.getBirthday());
                        et_card_no.setText(headBean.getCardNo());
                        tv_current_points.setText(headBean.getCurrentPoints());
                        tv_total_points.setText(headBean.getTotalPoints());

                        et_use_points.setText(headBean.getConsumePoints());

                        et_headRemark.setText(headBean.getRemark());

                        // The values kept in fields from here on are not all shown, but some are
                        // forwarded later by AllMenuTask.
                        id = headBean.getId();

                        tv_jobNumber.setText(headBean.getCompanyCCName());
                        companyCCId = headBean.getCompanyCCId();
                        ccId = headBean.getCcId();

                        companyId = headBean.getCompanyId();
                        String companyName = headBean.getCompanyName();
                        tv_company.setText(companyName);

                        // The retail-way id and name are kept, and only the name is displayed.
                        retailWayId = headBean.getRetailWayId();
                        retailWayName = headBean.getRetailWayName();
                        tv_retailWay.setText(retailWayName);

                        guiderName = headBean.getGuiderName();
                        guiderPhone = headBean.getGuiderPhone();

                        vipFlag = headBean.getVipflag();

                        et_couponCode.setText(headBean.getCouponCode());

                        scoreVerify = headBean.getScoreVerify();
                    }

                    //设	备
                    OrderModify.ProductDetailsBean productDetails = orderModify.getProductDetails();
                    if (productDetails != null) {
                        // When there are device lines, each becomes a row. When there are none,
                        // the grandparent view of the product checkbox is made visible instead. A
                        // missing device section does neither.
                        if (productDetails.getAddDetails().size() != 0) {
                            List<OrderModify.ProductDetailsBean.AddDetailsBeanXX> addDetails = productDetails.getAddDetails();
                            for (OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX : addDetails) {
                                addProductViewItem(addDetailsBeanXX);
                            }
                        } else {
                            ((View) cb_product.getParent().getParent()).setVisibility(View.VISIBLE);
                        }
                    }
                    // Package, stage and assurance sections are each skipped when absent or empty.
                    // Otherwise every line adds one row of its own kind.
                    OrderModify.MbpackDetailsBean mbpackDetails = orderModify.getMbpackDetails();
                    if (mbpackDetails != null && mbpackDetails.getAddDetails().size() != 0) {
                        List<OrderModify.MbpackDetailsBean.AddDetailsBean> addDetails = mbpackDetails.getAddDetails();
                        for (OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean : addDetails) {
                            addComboViewItem2(addDetailsBean);
                        }
                    }
                    OrderModify.StageDetailsBean stageDetails = orderModify.getStageDetails();
                    if (stageDetails != null && stageDetails.getAddDetails().size() != 0) {
                        List<OrderModify.StageDetailsBean.AddDetailsBeanX> addDetails = stageDetails.getAddDetails();
                        for (OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX : addDetails) {
                            addInstallmentViewItem2(addDetailsBeanX);
                        }
                    }
                    OrderModify.AssuranceDetailsBean assuranceDetails = orderModify.getAssuranceDetails();
                    if (assuranceDetails != null && assuranceDetails.getAddDetails().size() != 0) {
                        List<OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX> addDetails = assuranceDetails.getAddDetails();
                        for (OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX : addDetails) {
                            addAssuranceViewItem2(addDetailsBeanXXX);
                        }
                    }

                    // The total is calculated only after all detail rows have been added, so it
                    // covers every section.
                    calculatorTotalMoney();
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
     * Checks the user's menu list for the payment entry. If it is present and billId is set, the
     * activity opens the receipt screen with this order's amount and closes itself.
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
                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm",MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // The menu request sends an empty data object; the session values in sysparams are
                // enough for it.
                JSONObject data=new JSONObject();
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Any failure in reading the list lands in this inner catch and falls through to
                // the false result.
                try {
                    if (resultCode == 200) {
                        JSONObject resultData = json.getJSONObject("returndata");
                        JSONArray jsonArray = resultData.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            String menuName = item.getString("menuName");
                            // The Chinese name means receiving payment. Only an exact match grants
                            // permission, and other entries never clear it.
                            if ("收款".equals(menuName)) {
                                hasPermission = true;
                            }
                        }
                        return true;
                    } else {
                        mResultMsg = json.getString("resultmsg");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            loadingDialog.dismiss();
            if (b) {
                // Set on any successful fetch, before the permission is checked.
                isVerified = true;
                if (hasPermission) {
                    // Without a bill id there is nothing to pay against, so the user stays on this
                    // screen.
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.dismiss();
                            successDialog = null;
                        }

                        // Strips the fullwidth yen sign used in the total display, so ￥99.00 is
                        // sent as 99.00.
                        String amounts = tv_totalMoney.getText().toString().replace("\uffe5", "");
                        // The receipt screen gets the bill, its type, the company, the unmasked
                        // mobile and scoreVerify, with isFromOrder set to true.
                        Intent it = new Intent(OrderModifyActivity.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        it.putExtra("billType", "RETAIL_ORDER");
                        it.putExtra("companyId", companyId);
                        it.putExtra("mobilePhone", mobilePhone2);
                        it.putExtra("scoreVerify", scoreVerify);
                        startActivity(it);
                        // Finishing removes this edit screen, so going back from the receipt
                        // screen does not return here.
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

    /*
     * Edits an existing ordering or sales document. The nested task looks up one IMEI on the server
     * and writes the result into one product row of llyt_products. It shows a loading dialog, builds
     * and posts the JSON request in the background, then fills or resets the row on the UI thread. Two
     * fields are shared across lookups, isFirstScan and companyId. The first lookup that returns a
     * company stores that company and shows its name, and every later query sends that companyId with
     * the request.
     */
    /**
     * 订货单、销单 更改信息
     *
     */

    /**
     * 检查该IMEI是否可用
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Position of the row in llyt_products that receives the result. It must still point at an
         * existing child when onPostExecute runs, because getChildAt would return null for a
         * removed row.
         */
        private int index;
        private String imei;
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Stays null when the server answers 200 with an empty or missing-entry list.
         * onPostExecute treats that as an IMEI that was not found.
         */
        private ImeiInfo imeiInfo;

        public QueryImeiTask(int index, String imei) {
            super();

            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the background work starts. It is dismissed at the top
            // of onPostExecute on every outcome.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // True only after a 200 result has been parsed. A network or JSON exception leaves it
            // false with mResultMsg null, and onPostExecute then shows the generic request-error
            // toast.
            boolean flag = false;
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                data.put("imei", imei);
                data.put("queryTag", 0);
                data.put("fromTag", 3);
                // isFirstScan is read here on the background thread, while onPostExecute writes it
                // on the UI thread.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
                }

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                // The envelope names the endpoint in requrl, wraps the query under bizparams.data
                // and carries the session values from MainActivity in sysparams.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String respMsg = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jObject = new JSONObject(respMsg);
                int resultcode = jObject.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jsonObject2 = jObject.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject2.getJSONArray("data");
                    // With three entries, imeiInfo is assigned three times and keeps the third.
                    if (null != jsonArray && 0 != jsonArray.length()) {
                        // the last entry of the list wins
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj1 = jsonArray.getJSONObject(i);
                            imeiInfo = GsonUtils.gsonToBean(obj1.toString(), ImeiInfo.class);
                        }
                    }
                    // Set for any 200 response, including an empty list, so not-found is signalled
                    // by a null imeiInfo rather than by the flag.
                    flag = true;
                } else {
                    // Keeps the server's message for a non-200 code so the UI can show it and
                    // check it for the not-found text.
                    mResultMsg = jObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // Every field of the row is looked up by id inside the child view at index. This
            // separates rows that share the same layout ids.
            View childView = llyt_products.getChildAt(index);
            EditText et_imei = childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_mark = childView.findViewById(R.id.item_ordering_product_tv_product_mark);
            TextView tv_imeiStatus = childView.findViewById(R.id.item_ordering_product_tv_imei_status);

            // Three outcomes are handled here: an item was found, a 200 response had no item, or
            // the request failed.
            if (result) {
                if (null != imeiInfo) {
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_qty.setText("" + imeiInfo.getQty());
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());
                    tv_mark.setText(BaseTools.getStringProductMark(imeiInfo.getProductMark()));
                    tv_imeiStatus.setText(imeiInfo.getImeiStatusName());
                    // The product field is locked while its value comes from the IMEI. The IMEI
                    // field stays editable so the user can scan again.
                    tv_product.setEnabled(false);
                    et_imei.setEnabled(true);
                    et_imei.setHint(getString(R.string.hint_input_imei));

                    // This runs on every hit. Only a non-null company clears isFirstScan and shows
                    // the company header.
                    companyId = imeiInfo.getCompanyId();
                    if (null != imeiInfo.getCompanyId()) {
                        isFirstScan = false;
                        String companyName = imeiInfo.getCompanyName();

                        tv_company.setText(companyName);
                        tv_company.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On a not-found result the row is reset to defaults: quantity 1, the fixed
                    // main-product mark and empty price, amount and warehouse. The product field
                    // is unlocked for manual choice.
                    Toast toast = Toast.makeText(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    tv_product.setText(null);
                    tv_productId.setText(null);
                    et_price.setText(null);
                    et_qty.setText("1");
                    tv_amount.setText(null);
                    tv_warehouse.setText(null);
                    tv_warehouseId.setText(null);
                    tv_mark.setText("主商品");
                    tv_imeiStatus.setText(null);

                    tv_product.setEnabled(true);
                    if (!et_imei.isEnabled()) {
                        et_imei.setEnabled(true);
                        et_imei.setHint(getString(R.string.hint_input_imei));
                    }
                }
            } else {
                // On any failure the product field is unlocked so the row can still be filled by
                // hand.
                tv_product.setEnabled(true);
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // When the server message contains the not-found text, the typed IMEI is
                    // cleared for re-entry. The message is then shown with the long toast
                    // duration.
                    if (null != mResultMsg && mResultMsg.contains("串号不存在")) {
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

	/*
	 * Lets a user edit an existing retail order and then either save it or send the bill for approval.
	 * CheckBeforeSaveTask reads the member and card fields from the views on the main thread. On a
	 * worker thread it builds one JSON request: a head, plus product, combo, installment and insurance
	 * groups, each split into added, updated and deleted lines. It posts this to
	 * retailOrder/checkBeforeSave, and the returned flag decides whether CommitTask runs at once, a
	 * confirm dialog appears, or only a message is shown. BillApproveTask posts billId and billType to
	 * retailOrder/billApprove. Both tasks read the activity's fields and the static session values in
	 * MainActivity.
	 */
	/**
	 * 订单修改的Activity
	 */

	/**
	 * Sends the whole edited order for a server-side check and acts on the returned flag: 0
	 * commits at once, 1 asks the user to confirm, and any other value only shows the server
	 * message. It must be started on the main thread, because onPreExecute reads the views.
	 */
	private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;

		private String cardNo; // 卡号
		private String phone;
		private String birthday;
		private String cardTypeName;
		private String cardTypeId;
		private String idcard;
		private String consumePoints;
		private String couponCode;
		
		/**
		 * mResultMsg holds resultmsg when the resultcode is not 200. msg and flag are read from
		 * returndata.data on success.
		 */
		private String mResultMsg;
      private String msg;
      private int flag;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

			// The views are read here on the main thread, so doInBackground only touches plain
			// strings. Spaces are stripped, so "12 34" becomes "1234", while the points and coupon
			// code are taken exactly as typed.
			phone = et_phone.getText().toString().replace(" ", "");
			cardNo = et_card_no.getText().toString().replace(" ", "");
			if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man){
				sex = 1;
			}else if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman){
				sex = 0;
			}
			birthday = tv_birthday.getText().toString().replace(" ", "");
			cardTypeName = tv_card_type.getText().toString().replace(" ", "");
			cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
			idcard = et_idcard.getText().toString().replace(" ", "");
			consumePoints = et_use_points.getText().toString(); // 使用积分
			couponCode = et_couponCode.getText().toString(); // 优惠券
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A cancelled task returns at once, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			if (isCancelled()) {
				return false;
			}
			try {
				// obj1 is the business payload: the head plus the four detail groups, later
				// wrapped as bizparams.data.
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				
				JSONObject obj4 = new JSONObject();
				obj4.put("id", id); // 零售单Id
				obj4.put("businessDate", businessDate);
				obj4.put("createrId", MainActivity.userId);
				obj4.put("companyId", companyId);
				obj4.put("name", memberName); // 会员姓名
				obj4.put("mobilePhone", mobilePhone); // 会员手机号
				obj4.put("memberId", memberId); // 会员Id
				obj4.put("consumePoints", consumePoints); // 使用会员点数
				obj4.put("remark", headRemark); // 备注
				obj4.put("cardNo", cardNo); // 卡号
				if(sex != -1){
					obj4.put("sex", sex); // 性别
				}
				obj4.put("birthday", birthday); // 生日
				obj4.put("cardTypeId", cardTypeId);
				obj4.put("cardTypeName", cardTypeName);
				obj4.put("idcard", idcard); // 证件号
				obj4.put("phone", phone); // 会员证件联系电话
				obj4.put("companyCCId", companyCCId); // 开卡收银公司
				obj4.put("retailWayName", retailWayName);
				obj4.put("retailWayId", retailWayId);
				obj4.put("guiderName", guiderName);
				obj4.put("guiderPhone", guiderPhone);
				obj4.put("vipflag", vipFlag);
				obj4.put("couponCode", couponCode); // 优惠券
				obj4.put("scoreVerify", scoreVerify); // 积分使用是否需要核销，0不需要 1需要
				obj1.put("head", obj4);
				
				
				JSONObject obj2 = new JSONObject(); // 构建修改产品对象
				JSONArray addDetails = new JSONArray(); // 产品新增对象集
				JSONArray updateDetails = new JSONArray(); // 产品修改对象集
				JSONArray delDetails = new JSONArray(); // 产品删除对象集
				for (int i = 0; i < productLists.size(); i++) {
					RetailDetail retailDetail = productLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId); // 明细Id
					obj.put("imei", retailDetail.getImei()); // --串号
					obj.put("unitPrice", retailDetail.getUnitPrice());
					obj.put("qty", retailDetail.getQty());
					obj.put("amounts", retailDetail.getAmounts());
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					obj.put("warehouseId", retailDetail.getWarehouseId());
					obj.put("warehouseName", retailDetail.getWarehouseName());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					obj.put("productMark", retailDetail.getProductMark()); // 实销标识

					// An empty or null id means the line is not yet on the server, so it goes to
					// addDetails.
					if (TextUtils.isEmpty(childId)) {
						addDetails.put(obj);
					} else {
						updateDetails.put(obj);
					}
				}
				for (String delProId : productDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delProId);
					delDetails.put(obj);
				}
				// Empty arrays are left out, so a group with no changes is sent as an empty
				// object, but its key (productDetails here) is always present.
				if(addDetails.length() != 0){
					obj2.put("addDetails", addDetails);
				}
				if(updateDetails.length() != 0){
					obj2.put("updateDetails", updateDetails);
				}
				if(delDetails.length() != 0){
					obj2.put("delDetails", delDetails);
				}
				obj1.put("productDetails", obj2);
				
				JSONObject obj5 = new JSONObject(); // 构建修改套餐对象
				JSONArray addDetailsCombo = new JSONArray(); // 套餐新增对象集
				JSONArray updateDetailsCombo = new JSONArray(); // 套餐修改对象集
				JSONArray delDetailsCombo = new JSONArray(); // 套餐删除对象集
				for (int i = 0; i < comboLists.size(); i++) {
					RetailDetail retailDetail = comboLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId);
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					// A combo line is always one unit priced at its amounts value, so unitPrice
					// and amounts carry the same number.
					obj.put("qty", 1);
					obj.put("unitPrice", retailDetail.getAmounts());
					obj.put("amounts", retailDetail.getAmounts());
					obj.put("settleAmounts", retailDetail.getSettleAmounts());
					obj.put("point", retailDetail.getPoint()); // 积分
					obj.put("keyPhone", retailDetail.getKeyPhone()); // 平台号码
					obj.put("mbpackCustTypeName", retailDetail.getMbpackCustTypeName());
					obj.put("mbpackCustTypeId", retailDetail.getMbpackCustTypeId());
					obj.put("openningDate", retailDetail.getOpenningDate()); // 生效时间
					obj.put("endingDate", retailDetail.getEndingDate()); // 失效时间
					obj.put("ccTypeId", retailDetail.getCcTypeId()); // --CC类型Id
					obj.put("ccTypeName", retailDetail.getCcTypeName()); // CC类型名称
					obj.put("supplierCustId", retailDetail.getSupplierCustId()); // --供应商Id
					obj.put("supplierCustName", retailDetail.getSupplierCustName()); // 供应商名称
					obj.put("relevanceImei", retailDetail.getRelevanceImei());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					obj.put("policyProductId", retailDetail.getPolicyProductId());
					obj.put("schemaId", retailDetail.getSchemeId());

					if (TextUtils.isEmpty(childId)) {
						addDetailsCombo.put(obj);
					} else {
						updateDetailsCombo.put(obj);
					}
				}
				for (String delMbpackId : comboDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delMbpackId);
					delDetailsCombo.put(obj);
				}
				if(addDetailsCombo.length() != 0){
					obj5.put("addDetails", addDetailsCombo);
				}
				if(updateDetailsCombo.length() != 0){
					obj5.put("updateDetails", updateDetailsCombo);
				}
				if(delDetailsCombo.length() != 0){
					obj5.put("delDetails", delDetailsCombo);
				}
				obj1.put("mbpackDetails", obj5);
				
				JSONObject obj6 = new JSONObject(); // 构建分期购分解对象
				JSONArray addDetailsInstallment = new JSONArray(); // 分期购新增对象集
				JSONArray updateDetailsInstallment = new JSONArray(); // 分期购修改对象集
				JSONArray delDetailsInstallment = new JSONArray(); // 分期购删除对象集
				for (int i = 0; i < installmentLists.size(); i++) {
					RetailDetail retailDetail = installmentLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId); // 明细Id
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					obj.put("settleAmounts", retailDetail.getSettleAmounts());
					// Installment lines carry quantity 1 and only settleAmounts and commRate as
					// money fields, with no unitPrice or amounts.
					obj.put("qty", 1);
					obj.put("keyPhone", retailDetail.getKeyPhone());
					obj.put("commRate", retailDetail.getCommRate()); // 提成率
					obj.put("relevanceImei", retailDetail.getRelevanceImei());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					
					if (TextUtils.isEmpty(childId)) {
						addDetailsInstallment.put(obj);
					} else {
						updateDetailsInstallment.put(obj);
					}
				}
				for (String delStageId : installmentDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delStageId);
					delDetailsInstallment.put(obj);
				}
				if(addDetailsInstallment.length() != 0){
					obj6.put("addDetails", addDetailsInstallment);
				}
				if(updateDetailsInstallment.length() != 0){
					obj6.put("updateDetails", updateDetailsInstallment);
				}
				if(delDetailsInstallment.length() != 0){
					obj6.put("delDetails", delDetailsInstallment);
				}
				obj1.put("stageDetails", obj6);
				
				JSONObject obj7 = new JSONObject(); // 构建保险对象
				JSONArray addDetailsAssurance = new JSONArray(); // 保险新增对象集
				JSONArray updateDetailsAssurance = new JSONArray(); // 保险修改对象集
				JSONArray delDetailsAssurance = new JSONArray(); // 保险删除对象集
				for (int i = 0; i < assuranceLists.size(); i++) {
					RetailDetail retailDetail = assuranceLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId);
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					obj.put("qty", 1);
					obj.put("unitPrice", retailDetail.getUnitPrice());
					obj.put("amounts", retailDetail.getAmounts());
					obj.put("settleAmounts", retailDetail.getSettleAmounts());
					obj.put("keyPhone", retailDetail.getKeyPhone());
					// Unlike the other groups, each insurance line also carries the current user
					// as createrId.
					obj.put("createrId", MainActivity.userId);
					obj.put("relevanceImei", retailDetail.getRelevanceImei());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					obj.put("policyProductId", retailDetail.getPolicyProductId());

					if (TextUtils.isEmpty(childId)) {
						addDetailsAssurance.put(obj);
					} else {
						updateDetailsAssurance.put(obj);
					}
				}
				for (String delAssId : assuranceDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delAssId);
					delDetailsAssurance.put(obj);
				}
				if(addDetailsAssurance.length() != 0){
					obj7.put("addDetails", addDetailsAssurance);
				}
				if(updateDetailsAssurance.length() != 0){
					obj7.put("updateDetails", updateDetailsAssurance);
				}
				if(delDetailsAssurance.length() != 0){
					obj7.put("delDetails", delDetailsAssurance);
				}
				obj1.put("assuranceDetails", obj7);

				// System params identify the caller from the static session values in
				// MainActivity. BillApproveTask builds the same requrl, bizparams and sysparams
				// envelope.
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "retailOrder/checkBeforeSave");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				
				// The blocking HTTP call runs on the worker thread. Any failure here or while
				// parsing, including a missing key, lands in the catch, returns false and leaves
				// mResultMsg empty.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONObject returndata = json.getJSONObject("returndata");
					JSONObject object = returndata.getJSONObject("data");
					// msg is optional, but flag is required: getInt throws when it is absent,
					// which turns the whole check into a failure.
					if(object.has("msg")){
						msg = object.getString("msg");
					}
					flag = object.getInt("flag"); // 0直接提交  1提示确认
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
			// The loading dialog is dismissed first, so it never stays on top of the dialog or
			// toast that follows.
			loadingDialog.dismiss();
			if (success) {
				if(flag == 0){
					// No confirmation is needed, so the order is saved straight away by
					// CommitTask.
					new CommitTask().execute();
				}else if(flag == 1){
					// Shows the server's msg with one button to go back and edit and one to keep
					// saving.
					ClearDialog clearDialog = ClearDialog.newInstance(4, getString(R.string.dialog_prompt), msg);
	        		clearDialog.setNegativeButtonText("返回修改");
	        		clearDialog.setPositiveButtonText("继续保存");
					clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
				}else{
					// Any flag other than 0 or 1 stops here and only shows the server's msg.
					BaseTools.showToastCenter(getApplicationContext(), msg, Toast.LENGTH_LONG);
				}
			} else {
				// An empty mResultMsg means no server error text was read, for example after an
				// exception, so a generic error is shown.
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				}else{
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
			
		}

	}
	
	/**
	 * Submits the saved bill, identified by billId and billType, to retailOrder/billApprove. It
	 * can also send a free-deduction request, and on success it shows a toast followed by
	 * showSucceededDialog2.
	 */
	private class BillApproveTask extends AsyncTask<String, Void, Boolean> {
      private LoadingDialog loadingDialog;

      /**
       * Both values are passed in through the constructor and go into the request unchanged. A
       * freeApproveTag of 1 marks a free-deduction request.
       */
      private String freeApproveTag; // 免抵扣申请 1申请
      private String freeApproveUserId; // 免抵扣申请人
      
      private String mResultMsg;
      
      public BillApproveTask(String freeApproveTag, String freeApproveUserId){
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
              JSONObject obj1 = new JSONObject();
              obj1.put("billId", billId);
              obj1.put("billType", billType);
              // approveTag is always sent as 0 by this task.
              obj1.put("approveTag", 0);
              obj1.put("freeApproveTag", freeApproveTag); // 免抵扣申请 1申请
              obj1.put("freeApproveUserId", freeApproveUserId); // 免抵扣申请人

              JSONObject obj3 = new JSONObject();
              // bigGsdm is filled with the same gsdm value. Apart from that extra key, sysparams
              // match the ones CheckBeforeSaveTask sends.
              obj3.put("bigGsdm", MainActivity.gsdm);
              obj3.put("gsdm", MainActivity.gsdm);
              obj3.put("platform", "003");
              obj3.put("token", MainActivity.token);
              obj3.put("userid", MainActivity.userId);

              JSONObject obj0 = new JSONObject();
              obj0.put("data", obj1);

              JSONObject jsonObject = new JSONObject();
              jsonObject.put("requrl", "retailOrder/billApprove");
              jsonObject.put("bizparams", obj0);
              jsonObject.put("sysparams", obj3);
              
              String response = OkHttpUtils.post(1, jsonObject.toString());
              JSONObject jsonObject2 = new JSONObject(response);
              int resultCode = jsonObject2.getInt("resultcode");
              // Only resultcode 200 counts as success, and nothing else in the response body is
              // read on that path.
              if (resultCode == 200) {
            	  return true;
              } else {
            	  mResultMsg = jsonObject2.getString("resultmsg");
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
        	  BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
        	  showSucceededDialog2();
          } else {
				// As in CheckBeforeSaveTask, an empty mResultMsg means the request failed before a
				// server message was read, so the generic error text is used.
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				}else{
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
          }
     }

      @Override
      protected void onCancelled() {

      }

	}


    /*
     * Edits a saved retail order and sends the whole order back to the server in one save request. The
     * activity holds the order head values and four lists of detail rows: products, mobile business,
     * installment and insurance. Beside them are four lists of ids for rows removed since the order
     * was loaded. CommitTask reads the form widgets on the UI thread, builds and posts the JSON on a
     * background thread, and then picks the next step from the audit status and flow name that the
     * server returns. The background step reads the shared activity fields and writes billId and
     * billType back to them, so those fields must be set before the task runs.
     */
    /**
     * Also acts as a ClearDialog.OnExecuteListener. The fields below are shared between the form,
     * CommitTask and the task's result handling.
     */

    /**
     * Runs one save of the edited order. onPreExecute copies widget text into the task's own
     * fields. doInBackground sends the request and fills auditStatus and flowName, or mResultMsg
     * on a server error. onPostExecute reads those fields back on the UI thread.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String phone;
        private String birthday;
        private String cardNo;
        private String idcard;
        private String cardTypeId;
        private String cardTypeName;
        private String couponCode;
        private String consumePoints;
        /**
         * Server message from a non-200 result. It stays null when the failure is an exception,
         * which makes onPostExecute show a generic error instead.
         */
        private String mResultMsg;
        /**
         * 审核状态
         */
        private int auditStatus;
        /**
         * Approval flow name from the save response. onPostExecute compares it with the
         * free-approval name to choose between a dialog and starting approval directly.
         */
        private String flowName;

        /**
         * Runs on the UI thread before doInBackground, so every widget read happens here and the
         * background step uses only the copied strings.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and dismissed as the first step of onPostExecute, so the dialog covers
            // the whole network call.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            // Spaces are stripped from the phone, card number, birthday, card type name, card type
            // id and id card number, so input typed as "12 34" is sent as "1234".
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            // Man maps to 1 and woman to 0, and these values go straight into the head's sex key.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                sex = 0;
            }
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            // Points and the coupon code are sent as typed, with spaces kept.
            consumePoints = et_use_points.getText().toString();
            couponCode = et_couponCode.getText().toString();
        }

        /**
         * Builds one JSON request with a head object and four detail sections, then posts it.
         * Returns true only when resultcode is 200 and the returned data parses; any exception
         * returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Cancellation is checked only here, before any work starts. A cancel after this point
            // does not stop the request.
            if (isCancelled()) {
                return false;
            }
            try {
                //普通参数
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj4 = new JSONObject();
                obj4.put("id", id);//单据ID
                obj4.put("businessDate", businessDate);//业务日期
                obj4.put("createrId", MainActivity.userId);//制单人ID
                obj4.put("companyId", companyId);//公司ID
                obj4.put("name", memberName);//名称
                // 手机号被掩码(含*)时改用mobilePhone2
                if (!TextUtils.isEmpty(mobilePhone) && mobilePhone.contains("*")) {
                    obj4.put("mobilePhone", mobilePhone2);//手机号码
                } else {
                    obj4.put("mobilePhone", mobilePhone);//手机号码
                }
                obj4.put("memberId", memberId);//客户ID
                obj4.put("consumePoints", consumePoints);//使用积分
                obj4.put("remark", headRemark);//备注
                obj4.put("cardNo", cardNo);//实体卡号
                if (sex != -1) {
                    obj4.put("sex", sex);//性别
                }
                obj4.put("birthday", birthday);//生日
                obj4.put("cardTypeId", cardTypeId);//卡类型ID
                obj4.put("cardTypeName", cardTypeName);//卡类型名称
                obj4.put("idcard", idcard);//证件号码
                obj4.put("phone", phone);//电话号码
                obj4.put("companyCCId", companyCCId);
                obj4.put("retailWayName", retailWayName);//零售方式名称
                obj4.put("retailWayId", retailWayId);//零售方式ID
                obj4.put("guiderName", guiderName);//导购员名称
                obj4.put("guiderPhone", guiderPhone);//导购员手机号
                obj4.put("vipflag", vipFlag);//五星客户标志
                obj4.put("couponCode", couponCode);
                obj4.put("scoreVerify", scoreVerify);
                // The head object goes under data.head, and each detail section below is added
                // beside it under its own key.
                obj1.put("head", obj4);
                //明细参数 产品机
                JSONObject obj2 = new JSONObject();
                JSONArray addDetails = new JSONArray();//新增产品机明细
                JSONArray updateDetails = new JSONArray();//编辑产品机明细
                JSONArray delDetails = new JSONArray();//删除产品机明细
                // Worked example: two product rows with ids "" and "A1", plus productDelLists
                // ["B2"], give addDetails with the first row, updateDetails with the second, and
                // delDetails with one entry whose id is "B2".
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("imei", rd.getImei());
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("qty", rd.getQty());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("warehouseId", rd.getWarehouseId());
                    obj.put("warehouseName", rd.getWarehouseName());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("productMark", rd.getProductMark());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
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
                // Empty arrays are left out, but the section object is always put, so a list with
                // no changes still sends productDetails as an empty object.
                if (addDetails.length() != 0) {
                    obj2.put("addDetails", addDetails);
                }
                if (updateDetails.length() != 0) {
                    obj2.put("updateDetails", updateDetails);
                }
                if (delDetails.length() != 0) {
                    obj2.put("delDetails", delDetails);
                }
                obj1.put("productDetails", obj2);
                //明细参数 移动业务
                JSONObject obj5 = new JSONObject();
                JSONArray addDetailsCombo = new JSONArray();//新增移动业务明细
                JSONArray updateDetailsCombo = new JSONArray();//编辑移动业务明细
                JSONArray delDetailsCombo = new JSONArray();//删除移动业务明细
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Mobile business rows always send qty 1, and their unitPrice repeats the row
                    // amount. A row with amounts 50 sends unitPrice 50 and amounts 50, whatever
                    // getUnitPrice holds.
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
                    obj.put("schemaId", rd.getSchemeId());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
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
                if (addDetailsCombo.length() != 0) {
                    obj5.put("addDetails", addDetailsCombo);
                }
                if (updateDetailsCombo.length() != 0) {
                    obj5.put("updateDetails", updateDetailsCombo);
                }
                if (delDetailsCombo.length() != 0) {
                    obj5.put("delDetails", delDetailsCombo);
                }
                obj1.put("mbpackDetails", obj5);
                //明细参数 分期业务
                JSONObject obj6 = new JSONObject();
                JSONArray addDetailsInstallment = new JSONArray();//新增分期明细
                JSONArray updateDetailsInstallment = new JSONArray();//编辑分期明细
                JSONArray delDetailsInstallment = new JSONArray();//删除分期明细
                // Installment rows send qty 1 with settleAmounts and commRate, but no unitPrice or
                // amounts keys.
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("qty", 1);
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("commRate", rd.getCommRate());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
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
                if (addDetailsInstallment.length() != 0) {
                    obj6.put("addDetails", addDetailsInstallment);
                }
                if (updateDetailsInstallment.length() != 0) {
                    obj6.put("updateDetails", updateDetailsInstallment);
                }
                if (delDetailsInstallment.length() != 0) {
                    obj6.put("delDetails", delDetailsInstallment);
                }
                obj1.put("stageDetails", obj6);

                //明细参数 保险业务
                JSONObject obj7 = new JSONObject();
                JSONArray addDetailsAssurance = new JSONArray();//新增保险明细
                JSONArray updateDetailsAssurance = new JSONArray();//编辑保险明细
                JSONArray delDetailsAssurance = new JSONArray();//删除保险明细
                // Insurance rows also fix qty at 1. Unlike the other sections, they carry the
                // creator id on every row as well as in the head.
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("qty", 1);
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("createrId", MainActivity.userId);
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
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
                if (addDetailsAssurance.length() != 0) {
                    obj7.put("addDetails", addDetailsAssurance);
                }
                if (updateDetailsAssurance.length() != 0) {
                    obj7.put("updateDetails", updateDetailsAssurance);
                }
                if (delDetailsAssurance.length() != 0) {
                    obj7.put("delDetails", delDetailsAssurance);
                }
                obj1.put("assuranceDetails", obj7);
                //系统参数
                JSONObject obj3 = new JSONObject();
                // System parameters carry the session's company code, token and user id. The
                // platform value is a fixed code sent with every request.
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                //合并参数
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                // Final shape: requrl, then bizparams holding data (reportCode, head and the four
                // detail sections), then sysparams.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // A blocking post on this background thread. A network or parse failure throws and
                // lands in the catch below, which returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // getInt throws if resultcode is absent, and that is also reported as a generic
                // failure.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnDataStr = json.getJSONObject("returndata");
                    String jsonStr = returnDataStr.getJSONObject("data").toString();
                    // Only the head of the returned bill is used. Its values replace the
                    // activity's billId and billType, and fill the task's auditStatus and flowName
                    // for onPostExecute.
                    BillReturnData billReturnData = GsonUtils.gsonToBean(jsonStr, BillReturnData.class);
                    BillReturnData.HeadBean head = billReturnData.getHead();
                    OrderModifyActivity.this.billId = head.getBillId();
                    auditStatus = head.getAuditStatus();
                    billType = head.getBillType();
                    flowName = head.getFlowName();
                } else {
                    // Kept so onPostExecute can show it. getString throws if resultmsg is missing,
                    // which leaves the field null and falls back to the generic error.
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismissed before either branch, so the dialog closes on success and on failure
            // alike.
            loadingDialog.dismiss();
            if (success) {
                /**
                 * 根据审核状态(auditStatus)判断
                 * -1、3、4：提示提交成功，再走审批流程
                 * 其他：直接显示成功弹框
                 */
                if (1 == MainActivity.isSystem) {
                    hasPermission = true;
                }
                // Example: auditStatus 3 shows the submitted toast and then moves on to approval,
                // while auditStatus 0 or 1 goes straight to the success dialog.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "零售单提交成功！", Toast.LENGTH_SHORT);
                    //自由审批的流程，需要多弹一个提交审核的弹出框
                    if (!"自由审批".equals(flowName)) {
                        // Starts BillApproveTask at once with two null arguments, without showing
                        // any extra dialog first.
                        new BillApproveTask(null, null).execute();
                    } else {
                        showFreeAuditDialog();
                    }
                } else {
                    showSucceededDialog2();
                }
            } else {
                // mResultMsg is set only for non-200 results. Exceptions leave it null, which
                // gives the short generic toast, while a server message is shown for the long
                // duration.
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
