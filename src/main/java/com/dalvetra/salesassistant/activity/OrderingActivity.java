/*
 * Runs the retail order entry screen. onCreate binds the form views and takes the company and user
 * from MainActivity's static fields. It reads member, label and product details from the launching
 * Intent, then starts background tasks for field configuration, labels, the default sale way and
 * an optional IMEI lookup. Clicks and text edits come back to this activity as the listener, and
 * setListener builds the birthday picker and watches the member mobile field. Bluetooth printer
 * state arrives on mHandler; on a successful connection it saves the printer address and fetches
 * any bill waiting to print with OrderInfoTask.
 */
package com.dalvetra.salesassistant.activity;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.dalvetra.salesassistant.domain.Dictionary;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PrintOrder;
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
import com.dalvetra.salesassistant.util.PrintBillsUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.FlowLayout;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;
import java.io.File;
import java.io.UnsupportedEncodingException;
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
 * The Handler below is an anonymous inner class, so it holds a reference to the activity; this
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	/**蓝牙**/
    // Intent request codes  
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;  
    private static final int REQUEST_ENABLE_BT = 3;  
    
    /**
	 * 销售人员产品、组合、分期、保障
	 */
	private static final int CODE_SALESCLERK_PRODUCT = 0x29;
	private static final int CODE_SALESCLERK_COMBOS = 0x2a;
	private static final int CODE_SALESCLERK_INSTALLMENT = 0x2b;
	private static final int CODE_SALESCLERK_ASSURANCE = 0x2c;

	
	/**
	 * 组合业务类型、供应商客户
	 */
	private static final int CODE_COMBOS_YWTYPE = 0x2d;
	private static final int CODE_COMBOS_SUPPIERCUST = 0x2e;
	
	// 会员姓名
	/**
	 * Member inputs toggled by their 12-prefixed keys. Card type and birthday are TextViews rather
	 * than EditTexts, but are switched the same way.
	 */
	private EditText et_memberName;     // 会员姓名
	private EditText et_phone;          // 电话号码
	// 证件号码
	private EditText et_idcard;         // 证件号码
	private EditText et_memberMobile;   // 会员手机
	// 会员卡号
	private EditText et_card_no;        // 会员卡号
	private EditText et_use_points;     // 使用积分
	private EditText et_headRemark;     // 抬头备注
	private EditText et_couponCode;     // 优惠券编号

	private CheckBox cb_company, cb_product;
	/**
	 * Keyed by field name; when null or empty no per-field display or edit rules are applied and
	 * the row keeps its layout defaults.
	 */
	/**
	 * Keyed by field name. It is read only when a combo row is created, so a null or empty map
	 * leaves every field of new rows as the layout defines it, and later changes affect only rows
	 * added afterwards.
	 */
	/**
	 * Field settings keyed by field key. This may be null or empty, in which case new rows keep
	 * their layout defaults.
	 */
	/**
	 * Field settings keyed by field combination key. When null or empty, rows keep their layout
	 * defaults and isRequired never reports a missing field.
	 */
	/**
	 * Null until the config request succeeds; each key is fieldType, fieldSecondType and fieldName
	 * joined as text, e.g. 1, 2 and "price" give "12price".
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null;
	private BluetoothAdapter mBluetoothAdapter;  
	/**
	 * Created lazily by setupChat or connectDevice and shared by the connect and print paths;
	 * sendDataToPrinter reads its state before sending.
	 */
	private BluetoothChatService mChatService;
	// 性别（男、女）
	/**
	 * Sex choice. Its buttons are toggled individually under the 12sex key, and its row llyt_sex
	 * is hidden otherwise.
	 */
	/**
	 * Read only in CommitTask.onPreExecute, where their text is copied into task fields before the
	 * background work starts.
	 */
	private RadioGroup rdg_sex;
	private RadioButton rbtn_man, rbtn_woman;
	private DatePickerDialog datePickerDialog;
	/**
	 * Shared by the start date and end date fields of every row, so it always holds whatever date
	 * the last clicked field set.
	 */
	/**
	 * Shared by every date dialog in every row. Each pick writes into it and each opening reads
	 * it, so an empty date field opens on whatever date was last set here.
	 */
	private Calendar calendar;
	// 出生日期
	private TextView tv_birthday;       // 会员生日
	private TextView tv_card_typeId;
	// 累计积分
	private TextView tv_total_points;
	// 当前积分
	private TextView tv_current_points; // 当前积分
	/**
	 * Retail way text, toggled by the 11retailWayName key. Its row llyt_retailWay counts toward
	 * setBaseInfoVisibility.
	 */
	private TextView tv_retailWay;
	// 证件类型
	/**
	 * 银行卡类型
	 */
	private TextView tv_card_type;      // 证件类型
	/**
	 * 客户
	 */
	private TextView tv_company;
	// 基本信息
	private TextView tv_baseInfoTitle;
	private TextView tv_jobNumber;
	private TextView tv_totalMoney;
	private LinearLayout llyt_sex;
	private LinearLayout llyt_birthday;
	private LinearLayout llyt_cardNo;
	// 会员信息部分
	private LinearLayout llyt_vipMobile;
	private LinearLayout llyt_vipName;
	private LinearLayout llyt_phone;
	private LinearLayout llyt_cardType;
	private LinearLayout llyt_idcard;
	private LinearLayout llyt_totalPoints;
	private LinearLayout llyt_currentPoints;
	private LinearLayout llyt_usePoints;
	private LinearLayout llyt_headRemark;
	/**
	 * Job number row and text. They are driven by the 23companyCCName key in
	 * setVisibleAndEditStatus, not by the combo setter.
	 */
	private LinearLayout llyt_jobNumber;
	/**
	 * Row around the member label flow. It is hidden by the 12labelNames key and is one of the
	 * rows setMemberInfoVisibility checks.
	 */
	private LinearLayout llyt_labels;
	//零售类型
	private LinearLayout llyt_retailWay;
	/**
	 * The first child is the permanent product row, and any extra rows follow it. Result code 10
	 * uses the returned resultCode as the child index into this layout.
	 */
	/**
	 * Row containers, one inflated child view per order line. A row's position among its
	 * container's children is the "index" sent to helper screens and echoed back in events.
	 */
	private LinearLayout llyt_products;    // 商品容器
	//套餐、分期、增值动态添加视图的父布局
	private LinearLayout llyt_combos;      // 套餐容器
	private LinearLayout llyt_installments;// 分期容器
	private LinearLayout llyt_assurances;  // 保障容器
	private LinearLayout llyt_couponCode;
	// 会员信息最外层
	private RelativeLayout rlyt_vipInfo;
	/**
	 * Assigned in hasEmptyData from the name field with every space removed, and later reused to
	 * decide whether points or a coupon may be entered.
	 */
	private String memberName;
	/**
	 * Raw number of a member picked on request 50, while the field shows a starred copy; this raw
	 * value is what the payment screen receives.
	 */
	/**
	 * Both are only forwarded to the receipt screen, as the "mobilePhone" and "scoreVerify"
	 * extras.
	 */
	private String mobilePhone2;
	// *********************************************************
	// * //////////////////////会员信息///////////////////
	private String memberId;
	private String headRemark;          // 抬头描述
	private String retailWayId;
	/**
	 * Like companyCCId, only checked in hasEmptyData and never assigned there.
	 */
	private String retailWayName;       // 出库方式
	private String guiderName;
	private String guiderPhone;
	/**
	 * Copied unchanged into the request head; org.json drops a key whose value is put as null, so
	 * any of these left null is simply absent from the request.
	 */
	private String businessDate;
	/**
	 * Taken from index 0 of the getLabelIds() array, under the same non-empty condition as
	 * labelNames.
	 */
	private String labelIds;            // 会员标签拼接
	/**
	 * Taken from index 1 of the getLabelIds() array when that array is non-empty; otherwise it
	 * keeps its previous value, which may still be null.
	 */
	/**
	 * If either value is empty, the labels start with no preselection (mode 0); otherwise
	 * labelNames is applied with mode 1.
	 */
	private String labelNames;          // 会员标签拼接
	// *********************************************************
	// * ///////////////单据商品节点///////////////////
	// 商品
	/**
	 * Together with fullName this prefills the first row, and only when both are non-empty.
	 */
	private String productId; // 套餐id
	private String fullName;
	/**
	 * Declared here but never assigned in this class; the click handlers build their own local
	 * Intent instead.
	 */
	/**
	 * Read only after field configs load, for its "imei" extra, so it must be assigned before
	 * BillFieldConfigInfoTask finishes.
	 */
	private Intent it;
	

	/**
	 * Passed to the product help screen, so product lookup is scoped by this value.
	 */
	/**
	 * Sent as the "companyId" extra to the commission scheme picker.
	 */
	/**
	 * companyId is set when a customer is picked and passed to the commission
	 * scheme helper. ccId is passed to the package and scheme helpers. printBillId and
	 * printBillType hold the bill chosen for printing, and retailWayId and retailWayName hold the
	 * last retail way pick.
	 */
	/**
	 * Overwritten by every successful fuzzy IMEI lookup whose items carry a companyId; sent with
	 * later lookups and forwarded to the receipt screen.
	 */
	private String companyId; // 厂商id
	/**
	 * Not read from any view in hasEmptyData; it is checked as it stands, so it holds whatever was
	 * last assigned to it.
	 */
	/**
	 * Kept alongside companyId. A company result (request 80) compares its id against this value
	 * to decide whether the combo rows must be cleared.
	 */
	private String companyCCId;         // 运营商工号
	/**
	 * Sent as the "ccId" extra to both the combo picker and the commission scheme picker.
	 */
	private String ccId; // 客服ccid

	/**
	 * -1 means neither sex radio button has been matched yet; 1 is set for the man button and 0
	 * for the woman button.
	 */
	/**
	 * -1 means no sex is chosen, and clearMemberInfo restores that value. Member selection only
	 * checks a radio button and leaves this field as it is.
	 */
	/**
	 * Only overwritten when one of the two sex buttons is checked, so it keeps its last value
	 * across later checks; while it is -1 the "sex" key is left out of the request head.
	 */
	/**
	 * sex stays -1 until a radio button is checked, and while it is -1 the sex key is left out of
	 * the request; 1 and 0 come from the man and woman buttons. scoreVerify is sent unchanged.
	 */
	private int sex = -1;
	/**
	 * The four lists are replaced with new ArrayLists at the start of their section in each
	 * hasEmptyData call. After an early return, lists for later sections still hold the previous
	 * call's rows.
	 */
	/**
	 * Serialised into productDetails, mbpackDetails, stageDetails and assuranceDetails; all four
	 * must be non-null before a check runs, because size() is called on each.
	 */
	/**
	 * Each list becomes one detail section of the saveBill request; all four must be non-null
	 * because size() is called on each unconditionally.
	 */
	private List<RetailDetail> productLists;    // 商品列表
	private List<RetailDetail> comboLists;      // 套餐列表
	private List<RetailDetail> assuranceLists;  // 保障列表
	private List<RetailDetail> installmentLists;// 分期列表
	/**
	 * Set to null after every dismiss, so the click handlers only act on the dialog that is
	 * currently open.
	 */
	private Dialog successDialog;
	// 是否需要密文校验
	private int scoreVerify;
	/**
	 * Reset to 1 by clearProducts, matching the "主商品" mark written to the first row at the same
	 * time.
	 */
	/**
	 * Turned into display text by BaseTools.getStringProductMark for the first row's mark field.
	 */
	private int productMark;
	/**
	 * Decides how the prefilled first row treats IMEI: 0 locks IMEI entry and leaves quantity
	 * editable, while any other value requires an IMEI and fixes quantity at 1.
	 */
	private int imeiCount;
	/**
	 * Read only when hasPermission is false. If it is true, the refusal is shown directly; if it
	 * is false, AllMenuTask is run instead.
	 */
	/**
	 * Set to true when the menu request succeeds, whether or not the permission was found.
	 */
	private boolean isVerified;
	/**
	 * Stays true until a fuzzy lookup returns at least one IMEI; while it is true, lookups omit
	 * companyId and can match stock in any company.
	 */
	/**
	 * While true, serial lookups send no companyId, so the search is not limited to one company;
	 * set to false only after a lookup returns a non-null company id.
	 */
	private boolean isFirstScan = true;
	// 收银权限
	/**
	 * Only ever set to true in the shown code, so once granted it stays granted for the life of
	 * the activity.
	 */
	/**
	 * Set to true after a successful save when MainActivity.isSystem is 1; nothing shown here sets
	 * it back to false.
	 */
	private boolean hasPermission;
	/**
	 * mHandler reads printBillId and printBillType when a printer connects; if both are empty, a
	 * connection does nothing beyond saving the address.
	 */
	/**
	 * Assigned in hasEmptyData from the mobile field with every space removed, e.g. "138 0000
	 * 0000" becomes "13800000000".
	 */
	/**
	 * Holds the number from a result on request 70, which is shown unmasked. Member picks on
	 * request 50 use mobilePhone2 instead.
	 */
	/**
	 * Sent as-is in the order head; mobilePhone2 is used in place of mobilePhone only when
	 * mobilePhone contains a '*'.
	 */
	private String mobilePhone;
	private String billType;
	/**
	 * Required by the success dialog: collecting payment is refused while it is empty, and
	 * printing posts it in the event payload.
	 */
	/**
	 * Must be non-empty before AllMenuTask completes, or the receipt screen is not opened and a
	 * toast is shown instead.
	 */
	/**
	 * Written by CommitTask after a successful save and read by BillApproveTask, which tells the
	 * server which bill to approve.
	 */
	private String billId;
	private String vipFlag;
	private String printBillType;
	private String printBillId;
	/**
	 * Cleared whenever a new bill is started from the success dialog.
	 */
	/**
	 * presetBillId receives the random bill id under which attachments were uploaded, so the save
	 * step that follows can link them to the order.
	 */
	private String presetBillId;
	/**
	 * Handed to the attachment screen under the key "uris" each time it is opened, as a parcelable
	 * list.
	 */
	/**
	 * Attachments waiting to be uploaded. A non-empty list sends a save through UploadTask, and
	 * starting a new bill sets it back to null.
	 */
	/**
	 * Attachments to upload; FileUri entries with fileType 0 are treated as images and all others
	 * as plain files.
	 */
	private ArrayList<FileUri> uris;
	/**
	 * Created on the first company tap and then kept, so later taps show the same fragment
	 * instance.
	 */
	private FragmentHelpCompany fragmentHelpCompany;
	/**
	 * One dialog fragment is shared by all combo rows; each click points it at the clicked row
	 * with setIndex before showing it.
	 */
	/**
	 * Created once on first use and reused for every row. Its index is reset before each showing
	 * so the chosen type lands in the row that opened it.
	 */
	private FragmentHelpCustType fragmentHelpCustType;
	private ProgressDialog mProgressDialog;
	/**
	 * Label dictionary entries, kept in the same order as the check boxes in labelsLayout;
	 * getLabelIds relies on child index i matching entry i.
	 */
	/**
	 * Appended to from LabelsInfoTask's background thread and never cleared here, so every run
	 * adds its results to the entries already present.
	 */
	private List<Dictionary> listLabels = new ArrayList<Dictionary>();
	private FlowLayout labelsLayout;
	// 本地保存蓝牙地址
	private SharedPreferences sp;
	/**
	 * On a successful connection mHandler compares this device's address with the saved one, so it
	 * must refer to the printer being connected when MESSAGE_DEVICE_NAME arrives.
	 */
	private BluetoothDevice device;
	
	public static final String ET_TAG = "字段配置激活编辑";

	// 处理蓝牙打印服务的连接状态消息
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothChatService.MESSAGE_STATE_CHANGE:
				// Every branch returns, so nothing after the outer switch runs.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_NONE:
				case BluetoothChatService.STATE_LISTEN:
					Log.i("info", "无连接...");
					return;
				case BluetoothChatService.STATE_CONNECTING:
					Log.i("info", "正在连接...");
					return;
				case BluetoothChatService.STATE_CONNECTED:
					Log.i("info", "已连接...");
					return;
				default:
					return;
				}
			case BluetoothChatService.MESSAGE_WRITE:
				Log.i("info", "print3: start...已发送数据给打印机，等待打印............");
				break;
			case BluetoothChatService.MESSAGE_DEVICE_NAME:
				if (mProgressDialog != null) {
					mProgressDialog.setMessage("连接成功...");
					mProgressDialog.dismiss();
				}
				// sp is only assigned at the end of onCreate, after bluetoothPermissions() runs,
				// so both are null-checked. The preference is written only when a different
				// printer connects, and commit() writes it synchronously.
				if (sp != null && device != null) {
					String bluetoothAddress = sp.getString("BluetoothAddress", "");
					String newBluetoothAddress = device.getAddress();
					if (!bluetoothAddress.equals(newBluetoothAddress)) {
						sp.edit().putString("BluetoothAddress", newBluetoothAddress).commit();
					}
				}
				// Printing goes ahead when either the bill id or the bill type is set; only when
				// both are empty does a successful connection stop here.
				if (TextUtils.isEmpty(printBillId) && TextUtils.isEmpty(printBillType)) {
					break;
				}
				new OrderInfoTask(printBillId, printBillType).execute();
				break;
			case BluetoothChatService.MESSAGE_TOAST:
				if (mProgressDialog != null) {
					mProgressDialog.setMessage("连接失败...");
					mProgressDialog.dismiss();
					// Unlike the success path, the dialog is nulled here, so the failure hint
					// appears once per dialog; a later failure message with no dialog shows
					// nothing.
					mProgressDialog = null;
					BaseTools.showDialogHint(OrderingActivity.this,
							getString(R.string.bluetooth_connect_failed));
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordering);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("零售开单");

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
		et_use_points = (EditText) findViewById(R.id.ordering_et_use_points);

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
		llyt_usePoints = (LinearLayout) findViewById(R.id.ordering_llyt_vip_use_points);
		llyt_headRemark = (LinearLayout) findViewById(R.id.ordering_llyt_vip_remark);
		llyt_jobNumber = (LinearLayout) findViewById(R.id.ordering_llyt_vip_job_number);
		llyt_labels = (LinearLayout) findViewById(R.id.ordering_llyt_vip_labels);
		labelsLayout = (FlowLayout) findViewById(R.id.flow_layout);
		llyt_retailWay = (LinearLayout) findViewById(R.id.ordering_llyt_vip_retail_way);
		rlyt_vipInfo = (RelativeLayout) findViewById(R.id.ordering_rlyt_vip_info_title);
		tv_baseInfoTitle = (TextView) findViewById(R.id.ordering_tv_base_info_title);
		llyt_couponCode = (LinearLayout) findViewById(R.id.ordering_llyt_vip_coupon_code);
		et_couponCode = (EditText) findViewById(R.id.ordering_et_coupon_code);

		CheckBox cb_combos = (CheckBox) findViewById(R.id.ordering_cb_combos);
		CheckBox cb_installment = (CheckBox) findViewById(R.id.ordering_cb_installment);
		CheckBox cb_assurance = (CheckBox) findViewById(R.id.ordering_cb_assurance);
		CheckBox cb_attach = (CheckBox) findViewById(R.id.ordering_cb_attach);
		cb_product = (CheckBox) findViewById(R.id.ordering_cb_product);
		tv_totalMoney = (TextView) findViewById(R.id.ordering_tv_total_money);
		Button btn_commit = (Button) findViewById(R.id.ordering_btn_commit);
		et_headRemark = (EditText) findViewById(R.id.ordering_et_remark);
		tv_jobNumber = (TextView) findViewById(R.id.ordering_tv_job_number);

		llyt_products = (LinearLayout) findViewById(R.id.ordering_llyt_products);
		llyt_combos = (LinearLayout) findViewById(R.id.ordering_llyt_combos);
		llyt_installments = (LinearLayout) findViewById(R.id.ordering_llyt_installments);
		llyt_assurances = (LinearLayout) findViewById(R.id.ordering_llyt_assurances);

		// companyId and the displayed names come from static fields on MainActivity, and
		// businessDate starts as today's date in year-month-day form.
		companyId = MainActivity.companyId;
		cb_company.setText(MainActivity.companyName);
		tv_company.setText(MainActivity.companyName);
		tv_name.setText(MainActivity.realName);
		businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
		// INVISIBLE hides the registration link but keeps its space in the layout, while the
		// coupon code row is made visible.
		if (MainActivity.green_fruit_retail == 1) {
			tv_vipRegister.setVisibility(View.INVISIBLE);
			llyt_couponCode.setVisibility(View.VISIBLE);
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
		tv_jobNumber.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);
		tv_card_type.setOnClickListener(this);
		tv_retailWay.setOnClickListener(this);

		// 是否可以附件
		if (BaseTools.isOldErp()) {
			// For an old ERP the attachment checkbox is always hidden. Otherwise it is shown and
			// made clickable only when attach_retail_order isn't -1; in every other case its
			// layout visibility is kept and no listener is attached.
			cb_attach.setVisibility(View.GONE);
		} else {
			if (MainActivity.attach_retail_order != -1) {
				cb_attach.setVisibility(View.VISIBLE);
				cb_attach.setOnClickListener(this);
			}
		}

		// setListener attaches the text watcher before the mobile field is filled below, so that
		// setText already passes through afterTextChanged.
		setListener();
		
		it = getIntent();
		memberName = it.getStringExtra("memberName");
		mobilePhone2 = it.getStringExtra("mobilePhone");
		memberId = it.getStringExtra("memberId");
		labelIds = it.getStringExtra("labelIds");
		labelNames = it.getStringExtra("labelNames");
		et_memberName.setText(memberName);
		// mobilePhone2 keeps the number exactly as passed in, while the field shows what
		// replaceMobileWithStar returns; afterTextChanged compares against mobilePhone2.
		et_memberMobile.setText(BaseTools.replaceMobileWithStar(mobilePhone2, MainActivity.canPhoneNumber));
		
		productId = it.getStringExtra("productId");
		fullName = it.getStringExtra("productFullName");
		// When the extras are absent, productMark defaults to 1 and imeiCount to 0.
		productMark = it.getIntExtra("productMark", 1);
		imeiCount = it.getIntExtra("imeiCount", 0);
		// When bill_field_config is 1, the product row, IMEI lookup and labels are not started
		// here, and BillFieldConfigInfoTask runs instead. Otherwise an empty product row is added,
		// a passed IMEI is queried with 0 as the first argument, and labels are loaded.
		if (MainActivity.bill_field_config == 1) {
			new BillFieldConfigInfoTask().execute();
		} else {
			addProductViewItem(null);
			String imei = it.getStringExtra("imei");
			if (!TextUtils.isEmpty(imei)) {
				new QueryImeiTask(0, imei).execute();
			}
			new LabelsInfoTask().execute();
		}
		// Runs in both branches, using the productId from the Intent, which may be null.
		setCompanyEnabled(productId);
		new GetDefaultSaleWayTask().execute();
		// 获取蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// 如果蓝牙不可用，提示
        if (mBluetoothAdapter == null) {  
            // Without a Bluetooth adapter only a toast is shown, and bluetoothPermissions() is
            // never called.
            Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();  
        } else {
        	bluetoothPermissions();
        }
        sp = getSharedPreferences("BluetoothHistory", Context.MODE_PRIVATE);
        
	}

	private void setListener() {
		// 初始化日历
		calendar = Calendar.getInstance();

		// Writes the picked birthday into tv_birthday and also keeps it in calendar.
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month,
					int day) {
				// DatePicker months are zero-based, so one is added, and month and day are
				// zero-padded. For example, year 1990, month 2, day 5 gives "1990-03-05".
				tv_birthday.setText(year + "-"
						+ (month + 1 > 9 ? (month + 1) : ("0" + (month + 1)))
						+ "-" + (day > 9 ? (day) : ("0" + (day))));
				// calendar keeps the zero-based month as given, which matches Calendar.MONTH.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		};

		// The dialog is built once here and opens at the date calendar holds now, which is the
		// current date since Calendar.getInstance() was just called.
		datePickerDialog = new DatePickerDialog(this,
				DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		
		// This activity is the TextWatcher; its afterTextChanged below runs the base class version
		// first.
		et_memberMobile.addTextChangedListener(this);
	}

	@Override
	public void afterTextChanged(Editable s) {
		super.afterTextChanged(s);
		String str = s.toString();
		// Nothing happens when the field is empty or no full number came with the Intent, so
		// typing a new number freely is left alone.
		if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(mobilePhone2)) {
			// Text containing "*" and shorter than the full number means the user deleted part of
			// the masked value. For example, if mobilePhone2 has 11 characters and one is deleted,
			// 10 < 11 and the field is emptied, so the number must be retyped in full.
			if (str.contains("*") && str.length() < mobilePhone2.length()) {
				// setText(null) fires afterTextChanged again with empty text, and the isEmpty
				// check above ends that second pass.
				et_memberMobile.setText(null);
			}
		}
	}

    /*
     * Handles every tap on the retail order-entry screen through one click handler. Each tap either
     * finishes the screen, opens a ClearDialog, shows a picker fragment, or starts a sub-screen for a
     * result, and every sub-screen has its own request code (50, 70, 30, 40, 99, 80). The dialog's
     * answer comes back through the OnExecuteListener callback. The fields datePickerDialog, calendar,
     * cb_product and cb_company are read here without null checks, so they must be set before any
     * click arrives.
     */
    /**
     * The number passed to ClearDialog.newInstance tells the listener callback which action was
     * confirmed: 1 clears the customer, 2 clears the products and 3 submits the order.
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.ordering_tv_clear://清空客户信息
                ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息", "确定要清空客户信息吗？");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                break;
            case R.id.ordering_tv_vip://会员身份验证
                Intent it2 = new Intent(this, HelpVipActivity.class);
                it2.putExtra("menuName", "零售开单-");
                // Request code 50 marks the member-verification result, and "menuName" carries the
                // same prefix that the other sub-screens get.
                startActivityForResult(it2, 50);
                break;
            case R.id.ordering_tv_vip_register://会员注册
                // When MainActivity.isSystem is 1, registration opens at once; otherwise the right
                // to open it comes from the menu JSON stored under "menu" in SPUtils.
                if (1 == MainActivity.isSystem) {
                    Intent it1 = new Intent(OrderingActivity.this, VipRegisterActivity.class);
                    it1.putExtra("fromOrdering", true);
                    startActivityForResult(it1, 70);
                } else {
                    String menu = (String) SPUtils.get(this, "menu", "");
                    if (!TextUtils.isEmpty(menu)) {
                        //是否有会员注册权限
                        boolean isHasRegister = false;
                        // If the stored list holds an entry named "会员", the loop sets the flag and
                        // stops; a list without that name leaves it false and the no-access toast
                        // is shown.
                        List<Menu> menus = GsonUtils.gsonToList(menu, Menu.class);
                        for (Menu menu1 : menus) {
                            if ("会员".equals(menu1.getMenuName())) {
                                isHasRegister = true;
                                break;
                            }
                        }
                        if (!isHasRegister) {
                            Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent it1 = new Intent(OrderingActivity.this, VipRegisterActivity.class);
                        it1.putExtra("fromOrdering", true);
                        startActivityForResult(it1, 70);
                    } else {
                        // An empty or missing stored menu string is treated the same as lacking
                        // the permission.
                        Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.ordering_tv_birthday:
                //生日选择
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            case R.id.ordering_tv_card_type://选择证件类型
                FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
                fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ordering_tv_retail_way://销售方式
                FragmentHelpSaleWay fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
                fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ordering_cb_combos://套餐
                addComboViewItem2();
                break;
            case R.id.ordering_cb_installment://分期
                Intent it = new Intent(this, InstallmentActivity.class);
                it.putExtra("menuName", "零售开单-");
                startActivityForResult(it, 30);
                break;
            case R.id.ordering_cb_assurance://保障
                Intent it1 = new Intent(this, AssuranceActivity.class);
                it1.putExtra("menuName", "零售开单-");
                startActivityForResult(it1, 40);
                break;
            case R.id.ordering_cb_product://商品
                addProductViewItem(v);
                ((View) cb_product.getParent().getParent()).setVisibility(View.GONE);
                break;
            case R.id.ordering_cb_attach://上传附件
                Intent attachIntent = new Intent(this, AttachmentUploadActivity.class);
                attachIntent.putParcelableArrayListExtra("uris", uris);
                startActivityForResult(attachIntent, 99);
                break;
            case R.id.item_ordering_product_tv_add://添加商品
                addProductViewItem(v);
                break;
            case R.id.item_ordering_product_tv_clear://清空商品
                ClearDialog clearDialog1 = ClearDialog.newInstance(2, "清空商品信息", "确认要清空全部商品信息吗？");
                clearDialog1.show(getSupportFragmentManager(), "ExecuteDialog");
                break;
            case R.id.ordering_btn_commit://提交按钮
                // Missing required data stops the submit before the confirmation dialog appears.
                if (hasEmptyData()) {
                    return;
                }
                ClearDialog clearDialog2 = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认下单吗？");
                // The button texts are changed only for this submit dialog; the clear dialogs keep
                // their defaults.
                clearDialog2.setNegativeButtonText("返回修改");
                clearDialog2.setPositiveButtonText("确认订单");
                clearDialog2.show(getSupportFragmentManager(), "ExecuteDialog");
                break;
            case R.id.ordering_tv_job_number://工号
                Intent intent = new Intent(this, MVNOJobNumberActivity.class);
                intent.putExtra("menuName", "零售开单-");
                startActivityForResult(intent, 80);
                break;
            default:
                // cb_company's id is not one of the case constants, so it is matched here by
                // comparing ids at run time.
                if (v.getId() == cb_company.getId()) {
                    //跳转公司帮助列表
                    if (null == fragmentHelpCompany) {
                        fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                    }
                    fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                }
        }
    }

    /*
     * Validates an order-entry form before it is submitted and converts its rows into RetailDetail
     * objects. The form has member and header fields plus four LinearLayout containers: products,
     * combos, installments and assurance services. Each container holds one inflated row view per
     * entry. hasEmptyData walks the header, then each container in that order, reading every row's
     * child views by id. It stops at the first failing check, shows a toast and returns true. Along
     * the way it fills the activity's fields and the four lists, so those are only complete when it
     * returns false.
     */
    /**
     * Order-entry screen. The views below are its inputs, and the String and List fields receive the
     * validated values that hasEmptyData collects from them.
     */

    /**
     * Returns true as soon as one check fails, after showing a toast that names the field and, for
     * rows, the 1-based row number. Returns false only when everything passes. The order of checks
     * is: header fields, product rows, duplicate IMEIs, combo rows, installment rows, assurance
     * rows, the empty-order check, then combo IMEI links. Many checks go through isRequired with a
     * key string, and the toast is shown only when it returns true. Plain TextUtils.isEmpty checks
     * apply regardless of isRequired.
     */
    private boolean hasEmptyData() {
        mobilePhone = et_memberMobile.getText().toString().replace(" ", "");// 客户手机号码
        if (isRequired("12mobilePhone", mobilePhone)) {
            BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！", Toast.LENGTH_SHORT);
            return true;
        }
        memberName = et_memberName.getText().toString().replace(" ", "");// 客户姓名
        if (isRequired("12name", memberName)) {
            BaseTools.showToast(getApplicationContext(), "请输入客户姓名！", Toast.LENGTH_SHORT);
            return true;
        }
        String phone = et_phone.getText().toString().replace(" ", "");// 电话号码
        if (isRequired("12phone", phone)) {
            BaseTools.showToast(getApplicationContext(), "请输入电话号码！", Toast.LENGTH_SHORT);
            return true;
        }
        String cardTypeName = tv_card_type.getText().toString().replace(" ", "");// 证件类型
        if (isRequired("12cardTypeName", cardTypeName)) {
            BaseTools.showToast(getApplicationContext(), "请选择证件类型！", Toast.LENGTH_SHORT);
            return true;
        }
        String idcard = et_idcard.getText().toString().replace(" ", "");// 证件号码
        if (isRequired("12idcard", idcard)) {
            BaseTools.showToast(getApplicationContext(), "请输入证件号码！", Toast.LENGTH_SHORT);
            return true;
        }
        // If neither button is checked, sex is left at its current value rather than reset.
        if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
            sex = 1;
        } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
            sex = 0;
        }
        // -1 is turned into an empty string so isRequired receives a blank value instead of "-1";
        // 1 and 0 are passed as "1" and "0".
        if (isRequired("12sex", sex == -1 ? "" : sex + "")) {
            BaseTools.showToast(getApplicationContext(), "请选择会员性别！", Toast.LENGTH_SHORT);
            return true;
        }
        String birthday = tv_birthday.getText().toString().replace(" ", "");// 会员生日
        if (isRequired("12birthday", birthday)) {
            BaseTools.showToast(getApplicationContext(), "请选择会员生日！", Toast.LENGTH_SHORT);
            return true;
        }
        String cardNo = et_card_no.getText().toString().replace(" ", "");// 会员卡号
        if (isRequired("12cardNo", cardNo)) {
            BaseTools.showToast(getApplicationContext(), "请输入会员卡号！", Toast.LENGTH_SHORT);
            return true;
        }
        String[] strs = getLabelIds();// 会员标签
        // Only a non-empty array is read. Index 0 goes to labelIds and index 1 to labelNames, so
        // the label check below may see a value left from an earlier call.
        if (strs.length != 0) {
            labelIds = strs[0];
            labelNames = strs[1];
        }
        if (isRequired("12labelNames", labelNames)) {
            BaseTools.showToast(getApplicationContext(), "请选择会员标签！", Toast.LENGTH_SHORT);
            return true;
        }
        // Unlike the other header fields, spaces are not stripped here, and the value is not
        // trimmed.
        String usePointsStr = et_use_points.getText().toString();// 使用积分
        if (isRequired("12consumePoints", usePointsStr)) {
            BaseTools.showToast(getApplicationContext(), "请输入使用积分！", Toast.LENGTH_SHORT);
            return true;
        }
        // Entering points needs a member. The name was already stripped of spaces, so a name made
        // only of spaces counts as empty here.
        if (!TextUtils.isEmpty(usePointsStr)) {
            if (TextUtils.isEmpty(memberName)) {
                BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
                return true;
            }
            String currentPoints = tv_current_points.getText().toString();
            // The ArithUtils.sub result is parsed as an int. A negative result, for example "-50",
            // means the entered points exceed the displayed current points; the points field is
            // then cleared and the form is rejected.
            int difference = Integer.parseInt(ArithUtils.sub(currentPoints, usePointsStr));
            if (difference < 0) {
                BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + currentPoints + "】!", Toast.LENGTH_SHORT);
                et_use_points.setText(null);
                return true;
            }
        }
        // 优惠券编号
        String couponCode = et_couponCode.getText().toString();
        // A coupon code is rejected when no member name is entered; an empty coupon is always
        // accepted here.
        if (TextUtils.isEmpty(memberName) && !TextUtils.isEmpty(couponCode)) {
            BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
            return true;
        }
        // headRemark is stored in its field before the check, so it is updated even when the check
        // fails.
        headRemark = et_headRemark.getText().toString();// 备注
        if (isRequired("11remark", headRemark)) {
            BaseTools.showToast(getApplicationContext(), "请输入底部备注！", Toast.LENGTH_SHORT);
            return true;
        }
        // These two values come from fields, not views, so they are validated without reading the
        // screen.
        if (isRequired("23companyCCName", companyCCId)) {
            BaseTools.showToast(getApplicationContext(), "请先选择运营商工号！", Toast.LENGTH_SHORT);
            return true;
        }
        if (isRequired("11retailWayName", retailWayName)) {
            BaseTools.showToast(getApplicationContext(), "请先选择出库方式！", Toast.LENGTH_SHORT);
            return true;
        }
        /***********************************************
         * 商品列表
         ************************************************/
        productLists = new ArrayList<RetailDetail>();
        // Each child of llyt_products is one product row. Its views are found by id inside that
        // row, so every row must be inflated from a layout containing all these ids.
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            // 商品名称
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
            // 商品单价
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
            // 商品数量
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
            // 合计
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            // 原仓库名字
            TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            // 原仓库id
            TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            // 商品串号
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
            // 店员id_1
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            // 店员id_2
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            // 店员姓名_1
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            // 店员姓名_2
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            // 备注
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
            // 商品标识
            TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);

            String imei = et_imei.getText().toString();
            // A row whose IMEI hint equals the R.string.hint_forbid_input_imei text skips the IMEI
            // requirement entirely. Any other row goes through isRequired for its IMEI.
            String noImeiHint = getString(R.string.hint_forbid_input_imei);
            if (!noImeiHint.equals(et_imei.getHint().toString())) {
                if (isRequired("21imei", imei)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品串号为空！", Toast.LENGTH_SHORT);
                    return true;
                }
            }

            String productName = tv_product.getText().toString();
            if (TextUtils.isEmpty(productName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String productMark = tv_mark.getText().toString();
            if (TextUtils.isEmpty(productMark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品标识为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String unitPrice = et_price.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // The mark is compared as displayed text. For a "赠品" row the price is parsed as a
            // double, so "0" and "0.00" pass and "1" or "0.01" is rejected.
            if ("赠品".equals(productMark)) {
                // 商品标识为赠品
                if (Double.parseDouble(unitPrice) != 0) {
                    BaseTools.showToastCenter(getApplicationContext(), "第" + (i + 1) + "个商品标识为赠品，单价必须为0！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
            String quantity = et_qty.getText().toString();
            if (TextUtils.isEmpty(quantity)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            // The warehouse name and clerk 1 are checked with isEmpty, so they are always
            // required. Clerk 2 and the remark go through isRequired.
            String warehouseName = tv_warehouse.getText().toString();
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(warehouseName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // Both clerk 1's name and its id must be present; a name shown without a matching id
            // still fails.
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("21salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员2为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            // The remark is trimmed, so a remark of only spaces counts as blank. The IMEI, price
            // and quantity are not trimmed.
            String remark = et_remark.getText().toString().trim();

            if (isRequired("21remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品备注为空！", Toast.LENGTH_SHORT);
                return true;
            }
            // 产品id
            String productId = tv_productId.getText().toString();
            // 仓库id
            String warehouseId = tv_warehouseId.getText().toString();
            // 合计
            String totalPrice = tv_amount.getText().toString();
            // 店员姓名_2
            String salesclerkName2 = tv_salesclerk2.getText().toString();
            // The row's textual mark is stored as an int through BaseTools.getIntProductMark,
            // after the empty check above.
            RetailDetail product = new RetailDetail(imei, quantity, unitPrice, totalPrice, warehouseId, warehouseName, productId, productName);
            product.setSalesId(salesclerkId1);
            product.setSalesName(salesclerkName1);
            product.setSalesId2(salesclerkId2);
            product.setSalesName2(salesclerkName2);
            product.setRemark(remark);
            product.setProductMark(BaseTools.getIntProductMark(productMark));

            productLists.add(product);
        }

        // Pairwise scan for repeated IMEIs, run only after every row has passed its own checks.
        // For each i, j counts down from the last row to i+1. With IMEIs A, B, A, the pass with
        // i=0 and j=2 reports rows 1 and 3. Empty IMEIs are never treated as duplicates.
        for (int i = 0; i < productLists.size(); i++) {
            String currentProduct = productLists.get(i).getImei();
            for (int j = productLists.size() - 1; j > i; j--) {
                // 判断当有串号相同且不为空时而重复
                if (!TextUtils.isEmpty(currentProduct) && currentProduct.equals(productLists.get(j).getImei())) {
                    BaseTools.showToastCenter(getApplicationContext(), "串号：" + currentProduct + ",在第" + (i + 1)
                            + "项和第" + (j + 1) + "项商品信息中重复", Toast.LENGTH_LONG);
                    return true;
                }
            }
        }

        /************************************************
         * 套餐信息
         ************************************************/
        comboLists = new ArrayList<RetailDetail>();
        // Combo rows are read the same way as product rows, with their own set of view ids.
        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View childView = llyt_combos.getChildAt(i);
            // 套餐业务号码
            EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
            // 套餐id
            TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
            // 套餐名称
            TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
            // 金额
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            // 结算金额
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
            // 客户类型id
            TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
            // 客户类型名称
            TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
            // 开通日期
            TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
            // 备注
            EditText tv_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
            // 结算单位id
            TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
            // 结算单位名称
            TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            // 套餐业务类型id
            TextView tv_ywTypeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
            // 套餐业务类型名称
            TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
            // 关联串号
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
            // 店员1id
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
            // 店员2id
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
            // 店员1名称
            TextView tv_salesclerkName1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
            // 店员2名称
            TextView tv_salesclerkName2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
            // 入网积分
            EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
            // 类型id
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
            // 佣金方案
            TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);

            // The key phone number is always required. The commission scheme, business type,
            // customer type, dates, clerk 2 and remark are gated by isRequired.
            String keyPhone = et_mobile.getText().toString();
            if (TextUtils.isEmpty(keyPhone)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // 酬金方案
            String schemeId = tv_schemeId.getText().toString();
            if (isRequired("23schemaName", schemeId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐佣金方案为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // 名称
            String comboName = tv_combos.getText().toString();
            if (TextUtils.isEmpty(comboName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐名称为空，请重新选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // 业务类型名称
            String ywTypeName = tv_ywType.getText().toString();
            if (isRequired("23ccTypeName", ywTypeName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐业务类型为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            // 金额
            String amounts = et_amount1.getText().toString();
            if (TextUtils.isEmpty(amounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // 结算金额
            String settleAmounts = et_amount2.getText().toString();
            if (TextUtils.isEmpty(settleAmounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            // 入网积分
            String point = et_point.getText().toString();
            if (TextUtils.isEmpty(point)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // charAt(0) is reached only after the empty check, so point has at least one character
            // here.
            if (point.charAt(0) == '.') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            }
            // Rejects a lone "-", a string starting with '.', one containing "-." or one ending in
            // '.'. For example, ".5", "-", "-.5" and "12." fail while "12", "-3" and "1.5" pass
            // these checks.
            if (point.length() == 1 && point.charAt(0) == '-') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            }
            if (point.length() >= 2) {
                if (point.contains("-.")) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                    return true;
                }
                if (point.charAt(point.length() - 1) == '.') {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                    return true;
                }
            }

            // 客户类型名称
            String typeName = tv_type.getText().toString();
            if (isRequired("23mbpackCustTypeName", typeName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐客户类型为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // The end-date view is looked up here, after the customer-type check, rather than with
            // the other views.
            TextView tv_endDate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
            // 开通日期
            String date = tv_date.getText().toString();
            if (isRequired("23openningDate", date)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // 结束日期
            String endDate = tv_endDate.getText().toString();
            if (isRequired("23endingDate", endDate)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐到期日期为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            // 对日期进行比较，开通日期不能大于到期结束日期
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(endDate)) {
                boolean isOpenDateBig = FormatUtils.compareDate(date, endDate);
                if (isOpenDateBig) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
            // 结算单位名称
            String unitName = tv_jsdw.getText().toString();
            String unitId = tv_jsdwId.getText().toString();
            // The settlement unit needs both its name and its id, whatever isRequired says.
            if (TextUtils.isEmpty(unitName) || TextUtils.isEmpty(unitId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerkName1.getText().toString();
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("23salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员2为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String remark = tv_remark.getText().toString().trim();

            if (isRequired("23remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐备注，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // 类型id
            String policyProductId = tv_policyProductId.getText().toString();
            // 套餐id
            String comboId = tv_combosId.getText().toString();
            // 关联串号
            String relevanceImei = tv_relevanceImei.getText().toString();
            // 客户类型id
            String typeId = tv_typeId.getText().toString();
            // 业务类型id
            String ywTypeId = tv_ywTypeId.getText().toString();
            // 店员2名称
            String salesclerkName2 = tv_salesclerkName2.getText().toString();

            // The same amounts string fills two positions of the constructor, with a literal "1"
            // between them. The remaining details are applied through setters afterwards.
            RetailDetail combo = new RetailDetail(amounts, "1", amounts, comboId, comboName, settleAmounts, keyPhone,
                    typeName, typeId, date, remark);
            combo.setCcTypeId(ywTypeId);
            combo.setCcTypeName(ywTypeName);
            combo.setSupplierCustId(unitId);
            combo.setSupplierCustName(unitName);
            combo.setRelevanceImei(relevanceImei);
            combo.setSalesId(salesclerkId1);
            combo.setSalesName(salesclerkName1);
            combo.setSalesId2(salesclerkId2);
            combo.setSalesName2(salesclerkName2);
            combo.setPoint(point);
            combo.setPolicyProductId(policyProductId);
            combo.setEndingDate(endDate);
            combo.setSchemeId(schemeId);

            comboLists.add(combo);
        }
        /****************************************************
         * 分期信息
         ****************************************************/
        installmentLists = new ArrayList<RetailDetail>();
        // Installment rows. Only the amount, bill number and clerk 1 are always required; the
        // name, id, linked IMEI, clerk 2 name and rate are read without a check.
        for (int i = 0; i < llyt_installments.getChildCount(); i++) {
            View childView = llyt_installments.getChildAt(i);
            TextView tv_idInstallment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            // 分期名称
            TextView tv = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            // 分期贷款金额
            EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            // 分期业务单号
            EditText et_bill = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            // 备注
            EditText tv_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);
            // 关联串号
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            // 店员id1
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            // 店员id2
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            // 店员1名称
            TextView tv_salesclerkName1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            // 店员2名称
            TextView tv_salesclerkName2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_yjbl = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);

            String name = tv.getText().toString();

            String amounts = et_amount.getText().toString();
            if (TextUtils.isEmpty(amounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String bill = et_bill.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerkName1.getText().toString();
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("24salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员2为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String remark = tv_remark.getText().toString().trim();
            if (isRequired("24remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期备注，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String idName = tv_idInstallment.getText().toString();// 分期id
            String relevanceImei = tv_relevanceImei.getText().toString();// 关联串号
            String salesclerkName2 = tv_salesclerkName2.getText().toString();// 店员姓名2
            String yjbl = tv_yjbl.getText().toString();//佣金提成
            RetailDetail installment = new RetailDetail(idName, name, amounts, remark);
            // The installment's business bill number is stored through setKeyPhone.
            installment.setKeyPhone(bill);
            installment.setRelevanceImei(relevanceImei);
            installment.setSalesId(salesclerkId1);
            installment.setSalesName(salesclerkName1);
            installment.setSalesId2(salesclerkId2);
            installment.setSalesName2(salesclerkName2);
            // Drops the '%' and anything after it, so "12.5%" becomes "12.5". A value without '%',
            // or an empty one, is stored unchanged.
            if (!TextUtils.isEmpty(yjbl) && yjbl.contains("%")) {
                yjbl = yjbl.substring(0, yjbl.indexOf("%"));
            }
            installment.setCommRate(yjbl);

            installmentLists.add(installment);
        }
        /**************************************************
         * 保障服务
         **************************************************/
        assuranceLists = new ArrayList<RetailDetail>();
        // Assurance rows. The unit price, bill number and clerk 1 are always required; the name,
        // total, id and linked IMEI are passed through without a check.
        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View childView = llyt_assurances.getChildAt(i);
            // 保障服务id
            TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);

            TextView tv_assuranceName = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            // 保障服务单价
            EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            // 保障服务合计
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            // 保障服务单号
            EditText et_billnum = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);
            // 备注
            EditText tv_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);
            // 关联串号
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            // 店员id1
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            // 店员id2
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
            // 店员姓名1
            TextView tv_salesclerkName1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            // 店员姓名2
            TextView tv_salesclerkName2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            // 结算金额
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            // 类型id
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            String name = tv_assuranceName.getText().toString();
            String unitPrice = et_unitPrice.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String bill = et_billnum.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerkName1.getText().toString();
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("25salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员2为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String remark = tv_remark.getText().toString().trim();
            if (isRequired("25remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务备注，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // 结算金额
            String settleAmounts = et_amount2.getText().toString();
            // Unlike combos, an empty settlement amount is not an error here; it defaults to
            // "0.00".
            if (TextUtils.isEmpty(settleAmounts)){
                settleAmounts="0.00";
            }


            // 类型id
            String policyProductId = tv_policyProductId.getText().toString();
            // 保障服务id
            String assuranceId = tv_assuranceId.getText().toString();
            // 关联串号
            String relevanceImei = tv_relevanceImei.getText().toString();
            // 金额
            String amounts = tv_amount.getText().toString();
            // 店员姓名2
            String salesclerkName2 = tv_salesclerkName2.getText().toString();

            RetailDetail assurance = new RetailDetail(unitPrice, amounts, assuranceId, name, bill, remark);
            assurance.setRelevanceImei(relevanceImei);
            assurance.setSalesId(salesclerkId1);
            assurance.setSalesName(salesclerkName1);
            assurance.setSalesId2(salesclerkId2);
            assurance.setSalesName2(salesclerkName2);
            assurance.setSettleAmounts(settleAmounts);
            assurance.setPolicyProductId(policyProductId);

            assuranceLists.add(assurance);
        }
        // This runs after all four loops, so any row error is reported first. It fires only when
        // all four containers have no rows, because then every loop added nothing.
        if (llyt_products.getChildCount() == 0 && llyt_combos.getChildCount() == 0 && llyt_installments.getChildCount() == 0
                && llyt_assurances.getChildCount() == 0) {
            BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
            return true;
        }
        // 有带串号的商品时，每个套餐都必须关联串号
        for (int i = 0; i < productLists.size(); i++) {
            if (TextUtils.isEmpty(productLists.get(i).getImei())) {
                continue;
            }
            for (int j = 0; j < comboLists.size(); j++) {
                if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
                    BaseTools.showToast(getApplicationContext(), "第" + (j + 1) + "个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }
        // Reaching here means every section passed, and mobilePhone, memberName, headRemark, sex
        // and the four lists all reflect the current screen.
        return false;
    }

	/*
	 * Runs the retail order entry screen, where the order is built from member details, product rows,
	 * combo rows, installment rows and assurance rows. Picker screens return their choices through
	 * onActivityResult, and the request code decides which row and which fields get filled. Each row
	 * keeps its chosen ids in hidden TextViews beside the visible names, so the row views act as the
	 * order state. ClearDialog menu choices arrive in onExecute and clear member data, clear products,
	 * save or commit. After a bill is entered, the success dialog lets the user collect payment, start
	 * the next bill, leave or print.
	 */

	/**
	 * Keeps only row 0: removes views from index 1 onward and blanks every field of the remaining
	 * row. With no rows at all, nothing is reset, not even the product fields.
	 */
	private void clearProducts() {
		if (llyt_products.getChildCount() != 0) {
			llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
			View childView = llyt_products.getChildAt(0);
			EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
			EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
			// 此处的id为仓库对应的id
			TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_salesclerkId1 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerkId2 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
			ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
			TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
			
			et_imei.setText(null);
			tv_product.setText(null);
			tv_productId.setText(null);
			et_price.setText(null);
			// Quantity goes back to "1", not to empty, so the blank row still stands for one unit.
			et_qty.setText("1");
			tv_amount.setText(null);
			tv_warehouse.setText(null);
			tv_warehouseId.setText(null);
			tv_salesclerkId1.setText(null);
			tv_salesclerkId2.setText(null);
			tv_salesclerk1.setText(null);
			tv_salesclerk2.setText(null);
			et_remark.setText(null);
			et_imei.setEnabled(true);
			et_imei.setHint(getString(R.string.hint_input_imei));
			et_imei.setText(null);
			
			ibtn_scan.setVisibility(View.VISIBLE);
			tv_mark.setText("主商品");
			fullName = null;
			productId = null;
			productMark = 1;
			imeiCount = 0;
			
			// Runs only after productId is nulled, because the company choice was restricted by
			// the selected product through setCompanyEnabled.
			setCompanyCanSelect();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without an Intent is ignored for every request code, so a cancel that returns
		// no data changes nothing.
		if (data != null) {
			switch (requestCode) {
			// 蓝牙相关的
			case REQUEST_CONNECT_DEVICE_SECURE:
				if (resultCode == Activity.RESULT_OK) {
					if (mBluetoothAdapter.isEnabled()) {
						connectDevice(data, true);
					} else {
						BaseTools.showToastCenter(this, "蓝牙已断开", Toast.LENGTH_SHORT);
					}
				}
				break;
			case REQUEST_ENABLE_BT:
				// 用户同意且成功打开蓝牙
				if (resultCode == Activity.RESULT_OK) {
					setupChat();
				} else {
					Toast.makeText(this, "蓝牙没有成功打开,请重新打开蓝牙", Toast.LENGTH_LONG).show();
				}
				break;
			// For this request the resultCode is not a status but the product row index. For
			// example, a result of 2 fills the third child of llyt_products.
			case 10:// 选择商品或仓库
				setDataReturnValues(data, resultCode);
				break;
			case 20:
				// For codes 20, 30 and 40, whichHelp 3 means an existing row is edited, and
				// updateViewItem gets 1, 2 or 3 for combo, installment or assurance. Any other
				// value adds a new row.
				int whichHelp1 = data.getIntExtra("whichHelp", -1);
				if (whichHelp1 == 3) {
					updateViewItem(1,data);
				} else {
					addComboViewItem(data);
				}
				break;
			case 30:
				int whichHelp2 = data.getIntExtra("whichHelp", -1);
				if (whichHelp2 == 3) {
					updateViewItem(2,data);
				} else {
					addInstallmentViewItem(data);
				}
				break;
			case 40:
				int whichHelp3 = data.getIntExtra("whichHelp", -1);
				if (whichHelp3 == 3) {
					updateViewItem(3,data);
				} else {
					addAssuranceViewItem(data);
				}
				break;
			case 50:// 选择会员
				// Only the VIP helper's result carries a member. Any other result leaves the current
				// member fields unchanged.
				if (resultCode == Constants.VIP_INFO_HELP_CODE) {
					Member member = (Member) data.getSerializableExtra("member");
					if(member!=null){
						memberName = member.getMemberName();
						mobilePhone2 = member.getMobilePhone();
						memberId = member.getMemberId();
						et_memberName.setText(memberName);
						// The field shows a copy masked by replaceMobileWithStar according to
						// MainActivity.canPhoneNumber, and mobilePhone2 keeps the raw number.
						et_memberMobile.setText(BaseTools.replaceMobileWithStar(mobilePhone2, MainActivity.canPhoneNumber));
						et_phone.setText(member.getPhone());
						tv_card_typeId.setText(member.getCardTypeId());
						tv_card_type.setText(member.getCardTypeName());
						et_idcard.setText(member.getIdcard());
						// 1 checks the male button and 0 the female one. Any other value leaves
						// the radio group as it was, so a previous choice may remain.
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
						labelIds = member.getLabelIds();
						labelNames = member.getLabelNames();
						setDefaultChoiceLabels(1, labelNames);
						guiderName = member.getGuiderName();
						guiderPhone = member.getGuiderPhone();
						vipFlag = member.getVipflag();
						scoreVerify = member.getScoreVerify();
					}
				}
				break;
			case 60:
				if(resultCode == Activity.RESULT_OK){
					String scanResult =  data.getStringExtra("code");
					int index = data.getIntExtra("index", -1);
					// The index names the product row that asked for the scan. Without it no IMEI
					// query is started.
					if(index!=-1) new QueryImeiTask(index, scanResult).execute();
				}
				break;
			case 70:
				if (resultCode == 1) {
					memberName = data.getStringExtra("memberName");
					mobilePhone = data.getStringExtra("mobilePhone");
					memberId = data.getStringExtra("memberId");
					labelIds = data.getStringExtra("labelIds");
					labelNames = data.getStringExtra("labelNames");
					et_memberName.setText(memberName);
					et_memberMobile.setText(mobilePhone);
					setDefaultChoiceLabels(1, labelNames);
				}
				break;
			case 80:
				if(resultCode == Activity.RESULT_OK){
					ccId = data.getStringExtra("ccId");
					String id = data.getStringExtra("id");
					String ccCode = data.getStringExtra("ccCode");
					tv_jobNumber.setText(ccCode);
					// Calls equals on the returned id, so this result must carry a non-null "id".
					// Only a change of company clears the combo rows.
					if(!id.equals(companyCCId)){
						companyCCId = id;
						// Blanks both the combo and the scheme, names and ids, on every combo row,
						// so no choice made under the previous company id is kept.
						for(int i=0;i<llyt_combos.getChildCount();i++){
							View childView = llyt_combos.getChildAt(i);
							TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
							TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
							TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
							TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);
							tv_combos.setText(null);
							tv_combosId.setText(null);
							tv_schemeId.setText(null);
							tv_schemeName.setText(null);
						}

					}
				}
				break;
			// 选择套餐方案后执行的逻辑
			case 90:
				// Index of the combo row whose scheme was picked. The scheme views of that row are
				// updated only when the index is present and the result is RESULT_OK.
				int index1 = data.getIntExtra("index", -1);
				if(index1!=-1 && resultCode == Activity.RESULT_OK){
					String schemeId = data.getStringExtra("schemeId");
					String schemeName = data.getStringExtra("schemeName");
					View childView = llyt_combos.getChildAt(index1);
					TextView  tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
					TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);
					tv_schemeId.setText(schemeId);
					tv_schemeName.setText(schemeName);
				}
				break;
			case 99:
				if(resultCode == Constants.ATTACHMENT_RESULT_OK){
					// Replaces the whole attachment list. It is not merged with any earlier list.
					uris = data.getParcelableArrayListExtra("uris");
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onExecute(int whichMenu) {
		// Menu codes: 1 clears member data, 2 clears products, 3 saves and 4 commits. Other values
		// do nothing.
		if (whichMenu == 1) {
			//清空会员信息
			clearMemberInfo(0);
		} else if (whichMenu == 2) {
			//清空商品
			clearProducts();
		} else if (whichMenu == 3) {
			//保存
			if(uris!=null && uris.size()!=0){
				// Pending attachments are uploaded first. Only when the list is null or empty does
				// the save go straight to the bill check.
				new UploadTask().execute();
			}else{
				//检测单据
				new CheckBeforeSaveTask().execute();
			}
		} else if (whichMenu == 4) {
			//提单
			new CommitTask().execute();
		}
	}

	/**
	 * 显示单据录入成功对话框
	 */
	private void showSucceededDialog2() {
		// Neither the back key nor a touch outside closes this dialog, so the user must pick one
		// of its buttons.
		successDialog = new Dialog(this, R.style.dialog_normal);
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();

		Button btn_left;
		Button btn_middle;
		Button btn_right;
		// 判断是否开启打印，1（开启打印） 0（不开启打印）,
		Button btn_print = null;
		// The print button exists only in the layout used when bluetooth_print is 1. In the other
		// layout btn_print stays null, and the null check below skips its listener.
		if (MainActivity.bluetooth_print == 1) {
			successDialog.setContentView(R.layout.dlg_commit_success_prompt5);
			btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
			btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
			btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
			btn_print = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_print);
		} else {
			successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
			btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
			btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
			btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
		}

		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//收款
				if (hasPermission) {
					if (TextUtils.isEmpty(billId)) {
						Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
					} else {
						successDialog.dismiss();
						successDialog = null;
						// Strips the currency sign from the shown total. For example, "￥1280.00"
						// becomes "1280.00" before it is sent as amounts.
						String amounts = tv_totalMoney.getText().toString().replace("￥", "");
						Intent it = new Intent(OrderingActivity.this, ReceiptMoneyUpdateActivity.class);
						it.putExtra("isFromOrder", true);
						it.putExtra("billId", billId);
						it.putExtra("amounts", amounts);
						it.putExtra("billType", "RETAIL_ORDER");
						it.putExtra("companyId", companyId);
						it.putExtra("mobilePhone", mobilePhone2);
						it.putExtra("scoreVerify", scoreVerify);
						startActivity(it);
						// The order screen closes, so returning from the payment screen does not
						// reopen this bill.
						finish();
					}
				} else {//尚无收款权限
					// Once permissions are known (isVerified), the refusal is shown. Otherwise
					// AllMenuTask runs, and hasPermission is checked again on the next tap.
					if(isVerified){
						Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
					}else{
						new AllMenuTask().execute();
					}
				}
			}
		});

		btn_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 继续开单逻辑
				successDialog.dismiss();
				successDialog = null;
				// Flag 1 also clears the header remark, unlike the menu clear, which passes 0. The
				// next three lines then empty every combo, assurance and installment row before
				// products are reduced to one blank row.
				clearMemberInfo(1);
				llyt_combos.removeAllViews();
				llyt_assurances.removeAllViews();
				llyt_installments.removeAllViews();
				clearProducts();
				uris = null;
				// Dropping the attachments and presetBillId keeps the next bill from reusing
				// anything from the bill just entered.
				presetBillId = null;
				findViewById(R.id.ordering_btn_commit).setEnabled(true);
			}
		});

		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				// The activity is finished before the retail order list is started, so back from
				// that list does not return here.
				finish();
				Intent it = new Intent(OrderingActivity.this, RetailOrderActivity.class);
				startActivity(it);
			}
		});

		if (btn_print != null) {
			btn_print.setOnClickListener(new View.OnClickListener() {

				/**
				 * 打印前发送action 提示用户连接蓝牙打印机进行打印
				 */
				@Override
				public void onClick(View v) {
					// Same reset as "continue" in the middle button handler above, but first a print
					// event is posted; its payload is billId followed by billType twice.
					successDialog.dismiss();
					successDialog = null;
					//链接蓝牙打印机，发送蓝牙打印贴纸消息
					EventBus.getDefault().post(new MessageEvent(Constants.SEND_PRINT_MSG, new String[] { billId, billType, billType }));
					clearMemberInfo(1);
					llyt_combos.removeAllViews();
					llyt_assurances.removeAllViews();
					llyt_installments.removeAllViews();
					clearProducts();
					uris = null;
					presetBillId = null;
					findViewById(R.id.ordering_btn_commit).setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * 清空会员信息
	 */
	private void clearMemberInfo(int flag){
		// Both phone fields are cleared, because either one may hold the member's number depending
		// on which screen supplied it.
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
		// 只有flag为1时才清空备注
		if(flag == 1){
			et_headRemark.setText(null);
		}
		labelNames = null;
		labelIds = null;
		// The label chips are removed first, and setDefaultChoiceLabels(0, null) then rebuilds the
		// default state with no member labels.
		labelsLayout.removeAllViews();
		tv_retailWay.setText(null);
		retailWayId = null;
		retailWayName = null;
		setDefaultChoiceLabels(0, null);
		et_use_points.setText(null);
		et_couponCode.setText(null);
		guiderName = null;
		guiderPhone = null;
		vipFlag = null;
		// Zero turns off the score verification flag that a chosen member may have set.
		scoreVerify = 0;
	}
	
	/**
	 * 加载从选择商品或仓库 返回的数据
	 * 
	 * @param resultCode
	 */
	private void setDataReturnValues(Intent data, int resultCode) {
		if (data != null) {
			int whichHelp = data.getIntExtra("whichHelp", -1);
			// Uses resultCode as the row index, so a code beyond the last row returns null and the
			// result is dropped.
			View childView = llyt_products.getChildAt(resultCode);
			if (childView != null) {
				if (whichHelp == 1) {
					TextView  tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
					TextView  tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
					EditText  et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
					EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
					EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
					ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
					ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
					ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
					TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
					
					String unitPrice = data.getStringExtra("productUnitPrice");
					ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
					tv_product.setText(productHelp.getFullName());
					tv_productId.setText(productHelp.getId());
					et_unitPrice.setText(unitPrice);
					// getProductMark() is unboxed with intValue(), so a product without a mark
					// would throw here.
					tv_mark.setText(BaseTools.getStringProductMark(productHelp.getProductMark().intValue()));
					// Narrows the company choice to the chosen product; clearProducts later
					// reopens it through setCompanyCanSelect.
					setCompanyEnabled(productHelp.getId());
					int imeiCount = productHelp.getImeiCount();
					// With an IMEI count of 0, quantity is edited with the +/- buttons. Otherwise
					// each row is one serialised unit, so quantity is locked at "1" and the +/-
					// buttons are removed from the layout with GONE.
					if (imeiCount == 0) {//0，不需要填写imei
						et_imei.setEnabled(false);
						et_imei.setHint(getString(R.string.hint_forbid_input_imei));
						et_imei.setText(null);
						ibtn_scan.setVisibility(View.INVISIBLE);
						ibtn_add.setVisibility(View.VISIBLE);
						ibtn_sub.setVisibility(View.VISIBLE);
						et_qty.setEnabled(true);
					} else {//需要填写imei
						// The IMEI field becomes editable only when its tag equals this
						// configuration string. Otherwise only its hint and the hidden scan button
						// change, and its enabled state is left as it was.
						if("字段配置激活编辑".equals(et_imei.getTag())){
							et_imei.setEnabled(true);
							et_imei.setHint(getString(R.string.hint_input_imei));
							et_imei.setText(null);
							ibtn_scan.setVisibility(View.VISIBLE);
						}else{
							et_imei.setHint(R.string.hint_input_imei_enabled_false);
							et_imei.setText(null);
							ibtn_scan.setVisibility(View.INVISIBLE);
						}
						ibtn_add.setVisibility(View.GONE);
						ibtn_sub.setVisibility(View.GONE);
						et_qty.setEnabled(false);
						et_qty.setText("1");
					}
				} else if (whichHelp == 2) {
					TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
					TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
					// The array carries the id at index 0 and the name at index 1, so it needs at
					// least two entries.
					String[] strs = data.getStringArrayExtra("warehouse");
					tv_warehouse.setText(strs[1]);
					tv_warehouseId.setText(strs[0]);
				}
			}
		}
	}

	/*
	 * Builds the product rows of a retail order form and keeps their amounts, numbering and total in
	 * step. Each row is inflated from a layout, its fields are shown or locked per the listConfigs
	 * entries, and it is appended to llyt_products. Every row handler looks up its own position with
	 * indexOfChild when it fires, so the index it passes to helper screens, the camera scan or the
	 * IMEI match task stays right after earlier rows are deleted. Quantity and price edits recompute
	 * the row amount, then calculatorTotalMoney re-sums all amounts into tv_totalMoney, and
	 * showSerialNumber renumbers rows after each add or delete.
	 */
	/**
	 * The add and clear links receive this as their View.OnClickListener, so those clicks are handled
	 * by this activity or its base class rather than by the row.
	 */

	/**
	 * 添加产品
	 */
	private void addProductViewItem(View view) {
		
		// Inflated with no parent and attached only at the end of this method, after visibility
		// rules and listeners are in place; the handlers below all close over this final
		// reference.
		final View childView = View.inflate(this, R.layout.item_ordering_product, null);
		
		TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);	// 添加标签
		TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);	// 清空标签
		TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);	// 删除标签
		
		TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);	// 选仓库
		
		TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);	// 选产品
		TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);	// 产品ID
		TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);	// 金额
		
		EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);	// IMEI
		EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);	// 单价
		
		EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);	// 数量
		TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);	// 销售人员1
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);	// 销售人员2
		
		ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);	// 减
		
		ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);	// 加
		
		ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);	// 扫描按钮
		
		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark); // 备注

		// 扫描模块
		LinearLayout rlyt_imei = (LinearLayout)childView.findViewById(R.id.item_ordering_product_rlyt_imei);
		// 产品模块
		LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_product);
		// 数量模块
		RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_qty);
		// 单价模块
		RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_price);
		// 合计模块
		LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_amount);
		// 仓库模块
		LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
		// 销售人员1模块
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
		// 销售人员2模块
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
		// 备注模块
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_remark);
		// 产品标记
		LinearLayout llyt_mark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_mark);
		TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
		// IMEI状态
		LinearLayout llyt_imeiStatus = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_imei_status);
		TextView tv_imeiStatus = (TextView) childView.findViewById(R.id.item_ordering_product_tv_imei_status);
		
		// Each config entry is applied on its own, so HashMap iteration order does not matter as
		// long as each field name maps to distinct views.
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
				String fieldName = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				setProductVisibleAndEditStatus(fieldName, displayTag, editTag, rlyt_imei, llyt_product,
						rlyt_qty, rlyt_price, llyt_amount, llyt_warehouse, llyt_salesclerk1, llyt_salesclerk2, llyt_remark,
						et_imei, ibtn_scan, tv_product, et_qty, ibtn_add, ibtn_sub, et_price, tv_amount, tv_warehouse, tv_salesclerk1, tv_salesclerk2,
						et_remark, tv_mark, llyt_mark, tv_imeiStatus, llyt_imeiStatus);
			}
		}
		
		// 判断是不是第一个商品
		if(llyt_products.getChildCount() == 0) {
			
			// The child count is read before addView, so this branch runs only when the list was
			// empty, making this row the head that carries the add and clear links.
			tv_clear.setVisibility(View.VISIBLE);
			
			tv_add.setOnClickListener(this);
			tv_clear.setOnClickListener(this);
			
			// Example: productId "P1", fullName "Phone" and imeiCount 0 give a row named Phone
			// with IMEI disabled and the plus and minus buttons visible.
			if(!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
				tv_product.setText(fullName);
				tv_productId.setText(productId);
				tv_mark.setText(BaseTools.getStringProductMark(productMark));
				// 设置IMEI输入状态
				if(imeiCount == 0) {
					et_imei.setEnabled(false);	// 不可输入
					et_imei.setHint(getString(R.string.hint_forbid_input_imei));
					et_imei.setText(null);
					// 数量可输入
					ibtn_scan.setVisibility(View.INVISIBLE);
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
				} else {
					et_imei.setEnabled(true);	// 可输入
					et_imei.setHint(getString(R.string.hint_input_imei));
					et_imei.setText(null);
					// 数量不可输入
					ibtn_scan.setVisibility(View.VISIBLE);
					ibtn_add.setVisibility(View.GONE);
					ibtn_sub.setVisibility(View.GONE);
					et_qty.setEnabled(false);
					// With an IMEI required each row stands for one unit, so quantity is forced to
					// 1 and its buttons are hidden.
					et_qty.setText("1");
				}
			}
		}else {
			// Non-head rows only get the add link wired; clear stays hidden so only the head row
			// can clear the form.
			tv_add.setOnClickListener(this);
			tv_clear.setVisibility(View.GONE);
		}
		
		// 删除点击
		tv_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The position is taken before removal so the handler can tell whether the head
				// row was the one deleted.
				int index = llyt_products.indexOfChild(childView);
				
				llyt_products.removeView(childView);
				
				if(llyt_products.getChildCount() == 0) {
					
					// With no rows left, the grandparent of cb_product is shown again and company
					// selection is re-enabled through setCompanyCanSelect.
					View cView = (View) cb_product.getParent().getParent();
					cView.setVisibility(View.VISIBLE);
					
					setCompanyCanSelect();
					
				}else {
					
					// If the head was removed, the former second row is now at index 0 and
					// receives the add and clear links, keeping the rule that the head row always
					// carries them.
					if(index == 0) {
						View childView0 = llyt_products.getChildAt(0);
						TextView tv_add = (TextView) childView0.findViewById(R.id.item_ordering_product_tv_add);
						TextView tv_clear = (TextView) childView0.findViewById(R.id.item_ordering_product_tv_clear);
						tv_clear.setVisibility(View.VISIBLE);
						tv_add.setVisibility(View.VISIBLE);
						tv_add.setOnClickListener(OrderingActivity.this);
						tv_clear.setOnClickListener(OrderingActivity.this);
					}
				}
				// The deleted row's amount must leave the total, and the remaining rows are
				// renumbered so their labels stay contiguous.
				calculatorTotalMoney();
				showSerialNumber(0);
			}
		});
		
		// 输入IMEI号监听（键盘点击搜索按钮触发）
		et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Matches either the search IME action or IME_NULL, which is what a hardware Enter
				// key delivers together with a KeyEvent.
				if (actionId == R.id.search
		                || actionId == EditorInfo.IME_NULL) {
					
					// The soft keyboard's search action comes without an event and counts as the
					// key release; IME_NULL without an event is not handled here.
					if (event != null || actionId == R.id.search) {
		    			switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
		    			
		    			// 松开
		    			case KeyEvent.ACTION_UP:
		    				
		    				String imei = et_imei.getText().toString();
		    				
		    				if(!TextUtils.isEmpty(imei)) {
		    					
		    					BaseTools.toggleSoftInput(getApplicationContext());	// 收起键盘
		    					
		    					int index = llyt_products.indexOfChild(childView);
		    					// The task gets the row index and the field so its result can be
		    					// written back to this row.
		    					new FuzzyMatchingIMEITask(index,et_imei).execute(imei);
		    					
		    					handled = true;
		    				}
		    				break;

		    			default:
		    				handled = true;
		    				break;
		    			}

		    		}
				}
				
				return handled;
			}
		});
		
		et_imei.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				
				// Losing focus with text present also starts a match, so text typed and left is
				// matched even without pressing Enter; both paths can fire for the same text.
				if(!hasFocus) {
					
					String imei = et_imei.getText().toString();
					if(!TextUtils.isEmpty(imei)) {
						int index = llyt_products.indexOfChild(childView);
    					new FuzzyMatchingIMEITask(index,et_imei).execute(imei);
					}
				}
			}
		});
		
		
		// IMEI输入框内容监听
		et_imei.addTextChangedListener(new TextWatcher() {
			
			// 内容改变前
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}
			
			// 内容改变中
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			// 内容改变后
			@Override
			public void afterTextChanged(Editable editable) {
				
				String str = editable.toString();
				if(TextUtils.isEmpty(str)) {
				
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
					
				} else {
					
					// Text of 5 or more characters counts as an IMEI and locks quantity; e.g.
					// "1234" keeps the plus and minus buttons, while "12345" hides them and
					// disables the quantity field.
					if(str.length() >= 5){
						
						ibtn_add.setVisibility(View.GONE);
						ibtn_sub.setVisibility(View.GONE);
						et_qty.setEnabled(false);
						
					}else {
						
						ibtn_add.setVisibility(View.VISIBLE);
						ibtn_sub.setVisibility(View.VISIBLE);
						et_qty.setEnabled(true);
						
					}
				}
			
			}
		});
		
		
		// IMEI扫描
		ibtn_scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Without camera permission the row index is used as the permission request code
				// so the grant result can find the row; otherwise the scanner starts with request
				// code 60 and the index as an extra.
				int index = llyt_products.indexOfChild(childView);
				if (!PermissionUtils.checkOpenCameraPermission(OrderingActivity.this)) {
					PermissionUtils.requestPermissions(OrderingActivity.this,
							new String[]{Manifest.permission.CAMERA}, index);
				} else {
					Intent it = new Intent(OrderingActivity.this, CaptureActivity.class);
					it.putExtra("index", index);
					startActivityForResult(it, 60);
				}
			}
		});
		
		// 产品帮助界面
		tv_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Product and warehouse help share request code 10 and differ in whichHelp, so the
				// result handler must read whichHelp and index to route the pick to the right row.
				Intent it = new Intent(OrderingActivity.this, ProductHelpActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 1);
				it.putExtra("companyId", companyId);
				OrderingActivity.this.startActivityForResult(it, 10);
			}
		});
		
		// 仓库帮助界面
		tv_warehouse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, WarehouseHelpActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 2);
				it.putExtra("operaType", "1");
				OrderingActivity.this.startActivityForResult(it, 10);
			}
		});
		
		
		// 若当前操作人员为业务员，显示出来.
		if (MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}
		// 销售人员1
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Launched with startActivity, so no onActivityResult arrives from this launch;
				// option 1 or 2 tells the picker which salesperson slot of the row at index to
				// fill.
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_PRODUCT);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "零售开单-");
				OrderingActivity.this.startActivity(it);
			}
		});
		// 销售人员2
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_PRODUCT);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "零售开单-");
				OrderingActivity.this.startActivity(it);
			}
		});
		
		// 产品标记
		tv_mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = llyt_products.indexOfChild(childView);
				// The mark picker is a dialog fragment given its help code and the row index, so its
				// choice can be routed to this row.
				FragmentHelpProductMark helpProductMark = FragmentHelpProductMark.newInstance(Constants.PRODUCT_MARK_HELP_CODE, index);
				helpProductMark.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		// Adding the row changes the child count, so the numbering that follows already includes
		// it.
		llyt_products.addView(childView);
		
		setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);
		showSerialNumber(0);
	}

	
	/**
	 * 数据变化监听
	 */
	private void setProductDataChangeListener(final EditText et_price, final ImageButton ibtn_sub, final ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount) {
		
		// Recomputes the row amount as price times quantity whenever quantity text changes; it is
		// held in a final variable so the plus and minus handlers can detach it while writing
		// quantity themselves and avoid a second recalculation.
		final TextWatcher watcher1 = new TextWatcher() {
			
			// 内容改变前
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}
			
			// 内容改变中
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			// 内容改变后
			@Override
			public void afterTextChanged(Editable editable) {
				
				String str = editable.toString();
				if(!TextUtils.isEmpty(str)) {
					
					// 只输入了负号时不计算
					if(str.charAt(0) == '-' && str.length() == 1) {

					}else{
						// An empty price counts as 0.00, so typing a quantity before a price gives
						// a zero amount rather than an error.
						String price = et_price.getText().toString();
						if(TextUtils.isEmpty(price)) {
							price = "0.00";
						}
						
						// A badly formatted price is cleared with a toast; clearing fires the
						// price watcher with empty text, which does nothing.
						if(!ArithUtils.isPriceFormatCorrect(price)) {
							BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
							et_price.setText(null);
						}else {
							// Example: price "12.50" and quantity "3" set the amount to mul5 of
							// "12.50" and "3", then refresh the total.
							int count = Integer.parseInt(str);
							tv_amount.setText(ArithUtils.mul5(price,count+""));
							calculatorTotalMoney();
						}
					}
				}
			}
		};
		et_qty.addTextChangedListener(watcher1);
		
		ibtn_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The watcher is removed first because setText below would otherwise run the same
				// amount calculation again.
				et_qty.removeTextChangedListener(watcher1);
				
				String str = et_qty.getText().toString();
				if(TextUtils.isEmpty(str)) {
					str = "0";
				}
				// An empty quantity is read as 0, so a minus tap on an empty field writes "-1"; no
				// lower bound is applied.
				int count = Integer.parseInt(str) - 1;
				et_qty.setText(count + "");
				
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)) {
					price = "0.00";
				}
				
				if(!ArithUtils.isPriceFormatCorrect(price)) {
					BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
					et_price.setText(null);
					// The watcher is reattached on both branches so later typing in quantity still
					// recomputes the amount.
					et_qty.addTextChangedListener(watcher1);
				}else {
					tv_amount.setText(ArithUtils.mul5(price,count+""));
					
					et_qty.addTextChangedListener(watcher1);
					calculatorTotalMoney();
				}
			}
		});
		
		ibtn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				et_qty.removeTextChangedListener(watcher1);
				
				String str = et_qty.getText().toString();
				if(TextUtils.isEmpty(str)) {
					str = "0";
				}
				// Example: quantity "2" becomes "3" and, with price "12.50", the amount becomes
				// mul5 of "12.50" and "3".
				int count = Integer.parseInt(str) + 1;
				et_qty.setText(count + "");
				
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)) {
					price = "0.00";
				}
				
				if(!ArithUtils.isPriceFormatCorrect(price)) {
					BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
					et_price.setText(null);
					et_qty.addTextChangedListener(watcher1);
				}else{
					tv_amount.setText(ArithUtils.mul5(price,count+""));
					
					et_qty.addTextChangedListener(watcher1);
					calculatorTotalMoney();
				}
			}
		});

		
		// Price edits recompute the amount from the current quantity, with empty quantity read as
		// 0; a badly formatted price is ignored here and the previous amount is kept.
		et_price.addTextChangedListener(new TextWatcher() {
			
			// 内容改变前
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}
			
			// 内容改变中
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			// 内容改变后
			@Override
			public void afterTextChanged(Editable editable) {
				
				String str = editable.toString();
				if(!TextUtils.isEmpty(str)) {
					
					if(!ArithUtils.isPriceFormatCorrect(str)) {
						// 格式错误
					}else {
						String qty = et_qty.getText().toString();
						if(TextUtils.isEmpty(qty) || "-".equals(qty)) {
							qty = "0";
						}
						int count = Integer.parseInt(qty);
						tv_amount.setText(ArithUtils.mul5(str,count+""));
						calculatorTotalMoney();
					}
				}
			}
		});
	}
	
	
	/**
	 * 总计金额
	 */
	private void calculatorTotalMoney() {
		
		// Sums the amount of each product row, the first amount field of each combo row and the
		// amount of each assurance row, counting empty text as 0.00; installment rows add nothing.
		String total = "0.00";
		int count = llyt_products.getChildCount();
		for(int i=0; i<count; i++) {
			TextView tv_itemTotalMoney = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_amount);
			String curr = tv_itemTotalMoney.getText().toString();
			if(TextUtils.isEmpty(curr)) {
				curr = "0.00";
			}
			total = ArithUtils.add2(total, curr);
		}
		
		int count1 = llyt_combos.getChildCount();
		for(int i=0; i<count1; i++) {
			EditText et_amount1 = (EditText) llyt_combos.getChildAt(i).findViewById(R.id.item_ordering_combos_et_amount1);
			String curr = et_amount1.getText().toString();
			if(TextUtils.isEmpty(curr)) {
				curr = "0.00";
			}
			total = ArithUtils.add2(total, curr);
		}
		
		int count2 = llyt_assurances.getChildCount();
		for(int i=0; i<count2; i++) {
			TextView tv_amount = (TextView) llyt_assurances.getChildAt(i).findViewById(R.id.item_ordering_assurance_tv_amount);
			String curr = tv_amount.getText().toString();
			if(TextUtils.isEmpty(curr)) {
				curr = "0.00";
			}
			total = ArithUtils.add2(total, curr);
		}
		
		// Example: product amounts 25.00 and empty plus a combo of 10 add up to 35 via add2, shown
		// with pattern 0.00 behind the ￥ sign.
		tv_totalMoney.setText("￥" + ArithUtils.format3("0.00",total));
	}
	
	
	/**
	 * 显示序号
	 * @param type:	0 -- 商品， 1 -- 套餐， 2 -- 分期， 3 -- 延保
	 */
	private void showSerialNumber(int type) {
		
		// Labels are rebuilt from position, 1-based, for the one list named by type; e.g. deleting
		// #2 of three products makes the former #3 read #2.
		if(type == 0) {
			int count = llyt_products.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(type == 1) {
			int count = llyt_combos.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_combos.getChildAt(i).findViewById(R.id.item_ordering_combos_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(type == 2) {
			
			int count = llyt_installments.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_installments.getChildAt(i).findViewById(R.id.item_ordering_installment_tv_number);
				tv_number.setText("#"+(i+1));
			}
			
		}else if(type == 3) {
			
			int count = llyt_assurances.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_assurances.getChildAt(i).findViewById(R.id.item_ordering_assurance_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}
	}
	
	/*
	 * Builds and refreshes the dynamic rows of the retail order screen. addComboViewItem inflates one
	 * combo row, shows, hides or locks its fields per the bill field settings in listConfigs, fills it
	 * from the picked combo's extras and wires each field to a picker or dialog. Each picker gets the
	 * row's position in llyt_combos, read at click time. updateViewItem takes an Intent carrying that
	 * "index" extra, finds the same row again under llyt_combos, llyt_installments or llyt_assurances,
	 * and overwrites only that row's product fields. The shared calendar and the single cust-type
	 * dialog fragment are reused by every row.
	 */
	/**
	 * 功    能：零售开单
	 */

	/**
	 * 更新视图Item
	 * @param flag 1-套餐，2-分期付，3-增值业务
	 * @param data
	 */
	private void updateViewItem(int flag, Intent data) {
		// A missing extra gives -1, and then no row is touched. Any other value is the row
		// position the picker was opened with.
		int index = data.getIntExtra("index", -1); // 获取该Activity对应的布局的索引
		if(index != -1){
			// The id and full name are read for all three flags. Every other extra is read only by
			// the branch that uses it.
			String productId = data.getStringExtra("productId"); // 套餐细项id
			String productFullName = data.getStringExtra("productFullName"); // 套餐细项名称
			
			if (flag == 1){ // 套餐
				String mbUnitPrice = data.getStringExtra("mbUnitPrice"); // 营业厅零售价
				String cashUnitPrice = data.getStringExtra("cashUnitPrice"); // 现金零售价
				String commRate = data.getStringExtra("commRate"); // 佣金比例
				String supplierCustId = data.getStringExtra("supplierCustId"); // 结算单位Id
				String supplierCustName = data.getStringExtra("supplierCustName"); // 结算单位
				// A missing extra gives 0. It is shown through point + "", so 0 appears as "0.0"
				// and 12 as "12.0".
				double point = data.getDoubleExtra("point", 0); // 积分
				String policyProductId = data.getStringExtra("policyProductId"); //佣金方案Id
				
				// The row is looked up by position only, so it is the row sitting at that index in
				// llyt_combos when the result is applied.
				View childView = llyt_combos.getChildAt(index); // 获取指定索引对应的布局视图
				
				// 套餐
				TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id); // 套餐id
				TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name); // 套餐
				EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1); // 营业厅零售价
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2); // 现金零售价
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl); // 佣金比例
				TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id); // 结算单位id
				TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw); // 结算单位
				EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point); // 积分
				TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id); //佣金方案id
				
				// Only product, price, rate, settlement unit, point and policy fields are
				// replaced. Mobile number, dates, salesclerks and remark keep what the user
				// entered.
				tv_policyProductId.setText(policyProductId); // 给佣金方案Id赋值
				tv_combosId.setText(productId); // 套餐Id
				tv_combos.setText(productFullName); // 套餐名称
				et_amount1.setText(mbUnitPrice); // 营业厅零售价
				et_amount2.setText(cashUnitPrice); // 现金零售价
				tv_commRate.setText(commRate); // 佣金比例
				tv_jsdwId.setText(supplierCustId); // 结算单位id
				tv_jsdw.setText(supplierCustName); // 结算单位
				et_point.setText(point + ""); // 积分
				
				// The same call is made with the new id when a row is created, so replacing a
				// combo re-evaluates the company setting just as adding one does.
				setCompanyEnabled(productId);
			}else if (flag == 2){ // 分期付
				String commRate = data.getStringExtra("commRate"); // 佣金比例
				
				// Installment rows receive only id, name and commission rate. No prices are read
				// for flag 2.
				View childView = llyt_installments.getChildAt(index); // 获取指定索引对应的布局视图
				
				// 分期付
				TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id); // 分期付id
				TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name); // 分期付
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl); // 佣金比例
				
				tv_installmentId.setText(productId); // 分期付id
				tv_installment.setText(productFullName); //分期付
				tv_commRate.setText(commRate); // 佣金比例
				
			}else if (flag == 3){ // 增值业务
				String mbUnitPrice = data.getStringExtra("mbUnitPrice"); // 营业厅零售价
				String cashUnitPrice = data.getStringExtra("cashUnitPrice"); // 现金零售价
				int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0); // 显示现金零售价(1-是，0-否)
				String policyProductId = data.getStringExtra("policyProductId"); // 佣金方案Id
				
				//根据索引获取对应的布局，找到控件，对控件赋值
				View childView = llyt_assurances.getChildAt(index); // 获取指定索引对应的布局视图
				
				// 增值业务
				TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id); // 增值业务id
				TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name); // 增值业务
				EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price); // 单价
				// The store retail price TextView shows mbUnitPrice, not a separate extra.
				TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount); // 营业厅零售价
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2); // 现金零售价
				LinearLayout llyt_amount2 = (LinearLayout)childView.findViewById(R.id.item_ordering_assurance_llyt_amount2); // 现金零售价所在的布局
				TextView tv_policyProductId = (TextView)childView.findViewById(R.id.item_ordering_assurance_tv_policy_id); // 佣金方案Id
				
				tv_policyProductId.setText(policyProductId); // 给佣金方案Id赋值
				tv_assuranceId.setText(productId); // 增值业务id
				tv_assurance.setText(productFullName); // 增值业务
				// mbUnitPrice goes into both the editable unit price and the store retail amount,
				// so both start equal after a pick.
				et_unitPrice.setText(mbUnitPrice); // 单价
				tv_amount.setText(mbUnitPrice); // 营业厅零售价
				et_amount2.setText(cashUnitPrice); // 现金零售价
				
				// Any value other than 1, including a missing extra (default 0), hides the cash
				// price block. Its text is still written either way.
				if(retailDisplayTag == 1){
					llyt_amount2.setVisibility(View.VISIBLE); // 显示现金零售价
				}else{
					llyt_amount2.setVisibility(View.GONE); // 隐藏现金零售价
				}
			}
		}
	}
	
	/**
	 * 添加视图Item（套餐）
	 * @param data
	 */
	private void addComboViewItem(Intent data) {
		// These are the same extras as the flag 1 branch of updateViewItem, so a new row starts
		// with the same values a later re-pick would write.
		String productId = data.getStringExtra("productId"); // 套餐细项id
		String productFullName = data.getStringExtra("productFullName"); // 套餐细项名称
		String mbUnitPrice = data.getStringExtra("mbUnitPrice"); // 营业厅零售价
		String cashUnitPrice = data.getStringExtra("cashUnitPrice"); // 现金零售价
		String commRate = data.getStringExtra("commRate"); // 佣金比例
		String supplierCustId = data.getStringExtra("supplierCustId"); // 结算单位Id
		String supplierCustName = data.getStringExtra("supplierCustName"); // 结算单位
		double point = data.getDoubleExtra("point", 0); // 积分
		String policyProductId = data.getStringExtra("policyProductId"); //佣金方案Id
		
		// Inflated with no parent and attached to llyt_combos only at the end. It is final because
		// every listener captures it to find this row's current position.
		final View childView = View.inflate(this, R.layout.item_ordering_combos, null);
		// 套餐
		TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del); // 删除
		EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile); // 手机号码
		TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id); // 套餐id
		TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name); // 套餐
		EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1); // 营业厅零售价
		EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2); // 现金零售价
		TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type); // 类型
		TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date); // 生效日期
		TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date); // 失效日期
		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark); // 备注
		TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1); // 业务员Id1
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1); // 业务员1
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2); // 业务员2
		TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl); // 佣金比例
		EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_glimei); // 关联IMEI
		ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);// 选择关联IMEI
		
		TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype); // 业务类型
		TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw); // 结算单位
		TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id); // 结算单位id
		EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point); // 积分
		TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id); //佣金方案id
		TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme); // 方案名称
		
		//基础配置字段项布局
		LinearLayout llyt_mobile = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_mobile); // 手机号码
		LinearLayout llyt_scheme = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_scheme); // 方案名称
		LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_name); // 套餐名称
		LinearLayout llyt_ywtype = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_ywtype); // 业务类型
		LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_glimei); // 关联IMEI
		RelativeLayout llyt_amount1 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount1); // 营业厅零售价
		RelativeLayout llyt_amount2 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount2); // 现金零售价
		RelativeLayout llyt_point = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_point); // 积分
		LinearLayout llyt_type = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_type); // 类型
		LinearLayout llyt_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_date); // 生效日期
		LinearLayout llyt_end_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_end_date); // 失效日期
		LinearLayout llyt_unit = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_unit); // 结算单位
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1); // 业务员1
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2); // 业务员2
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_remark); // 备注
		
		// 判断配置字段要求
		if(listConfigs != null && !listConfigs.isEmpty())
		{
			// One call per config entry. setComboVisibleAndEditStatus is given every container and
			// field, so the entry's field name decides which pair it changes. HashMap iteration
			// order is unspecified, but each field has its own entry.
			for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet())
			{
				String fieldName = entry.getKey(); // 字段名称
				BillFieldConfig billFieldConfig = entry.getValue(); // 字段配置bean
				int displayTag = billFieldConfig.getDisplayTag(); // 显示标记
				int editTag = billFieldConfig.getEditTag(); // 可编辑标记
				
				//根据不同的字段名称，设置不同的控件可见性和可编辑性
				setComboVisibleAndEditStatus(fieldName, displayTag, editTag, llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype, llyt_glimei,
						llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date, llyt_end_date, llyt_unit, llyt_salesclerk1, llyt_salesclerk2,
						llyt_remark, et_mobile, tv_schemeName, tv_combos, tv_ywType, et_relevanceImei, et_amount1, et_amount2, et_point, tv_type,
						tv_date, tv_end_date, tv_jsdw, tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}
		
		// 套餐
		tv_policyProductId.setText(policyProductId); // 给佣金方案Id赋值
		// The values are written after the config is applied, so a hidden or read-only field still
		// carries the picked data.
		tv_combosId.setText(productId); // 套餐Id
		tv_combos.setText(productFullName); // 套餐名称
		et_amount1.setText(mbUnitPrice); // 营业厅零售价
		et_amount2.setText(cashUnitPrice); // 现金零售价
		tv_commRate.setText(commRate); // 佣金比例
		tv_jsdwId.setText(supplierCustId); // 结算单位id
		tv_jsdw.setText(supplierCustName); // 结算单位
		et_point.setText(point + ""); // 积分
		
		// 根据套餐id，设置厂商是否可以编辑
		setCompanyEnabled(productId);
		
		// 生效日期
		final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
		// 失效日期
		final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);
		
		//1、删除图标
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is removed by reference, so the right row goes whatever its position is
				// now.
				llyt_combos.removeView(childView); // 移除该View
				showSerialNumber(1); // 判断是否超过一项，超过一项要显示序号
				// The count is checked after the removal, so 0 means this was the last combo row.
				if(llyt_combos.getChildCount() == 0){
					setCompanyCanSelect(); // 当删除所有套餐的时候，原来不可编辑厂商可编辑
				}
			}
		});
		// 套餐点击
		tv_combos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than when the row is built, so it
				// stays right after earlier rows have been deleted.
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The scheme id is read from the row's id TextView and sent with the request along
				// with the row's position.
				TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id); // 方案id
				String schemeId = tv_schemeId.getText().toString();
				
				Intent it = new Intent(OrderingActivity.this, CombosActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index); // 指定索引
				it.putExtra("whichHelp", 3);
				it.putExtra("ccId", ccId); // 客服Id
				it.putExtra("schemeId", schemeId); // 方案Id
				// Request code 20 here and 90 for the scheme picker keep the two results apart.
				startActivityForResult(it, 20); // 跳转到Activity的时候，带返回值回来的
			}
		});
		// 方案名称
		tv_schemeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// This reads the combo id now shown in the row, which a later re-pick through
				// updateViewItem may have replaced.
				TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id); // 套餐Id
				String mbPackId = tv_combosId.getText().toString(); // 套餐Id
				
				Intent it = new Intent(OrderingActivity.this, CommissionSchemeActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index); // 指定索引
				it.putExtra("whichHelp", 3);
				it.putExtra("ccId", ccId); // 客服id
				it.putExtra("mbPackId", mbPackId); // 套餐Id
				it.putExtra("companyId", companyId); // 厂商Id
				startActivityForResult(it, 90); // 跳转到Activity的时候，带返回值回来的
			}
		});
		// 类型
		tv_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The fragment is created on first use only, with null arguments. Later clicks
				// just retarget it.
				if (fragmentHelpCustType == null)
				{
					fragmentHelpCustType = FragmentHelpCustType.newInstance(null,
							null);
					fragmentHelpCustType.setIndex(index);
				} else {
					fragmentHelpCustType.setIndex(index);
				}

				// Showing a fragment that is still added throws IllegalStateException, so a
				// leftover instance is removed first.
				if (fragmentHelpCustType.isAdded()) {
					getSupportFragmentManager().beginTransaction()
							.remove(fragmentHelpCustType).commit();
				}

				fragmentHelpCustType.show(getSupportFragmentManager(),
						"HelpDialog");
			}
		});
		// 生效日期
		tv_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is expected as year-month-day joined by hyphens. The month part 3
				// becomes Calendar month 2, because Calendar months are zero-based.
				String date = tv_date.getText().toString();
				if (TextUtils.isEmpty(date)) {
					// Setting the calendar to its own fields leaves it unchanged. An empty field
					// therefore opens on the shared calendar's current date, which may be the date
					// another field last used.
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);
					calendar.set(year, month - 1, day);
				}
				// updateDate runs before show, so the reused dialog opens on this field's date and
				// not on the date it last showed.
				combosDatePickerDialog.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog.show();
			}
		});
		// 失效日期
		tv_end_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the start date, but this field has its own dialog instance.
				String date = tv_end_date.getText().toString();
				if (TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);
					calendar.set(year, month - 1, day);
				}
				combosDatePickerDialog2.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog2.show();
			}
		});
		
		// When the user is a salesclerk, salesclerk 1 defaults to that user's id and name. The
		// picker below can still change it.
		if (MainActivity.isSales == 1) { // 判断当前用户是否是业务员
			tv_salesclerkId1.setText(MainActivity.userId); // 保存业务员1Id
			tv_salesclerk1.setText(MainActivity.realName); // 保存业务员1
		}
		// 业务员1
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The picker is started without a request code. The page code, the row position and
				// the option number travel only as extras.
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_COMBOS); // 选择业务员页面的code
				it.putExtra("index", index); // 指定索引
				it.putExtra("option", 1); // 选择业务员1
				it.putExtra("menuName", "零售开单-"); // 标题栏内容
				startActivity(it);
			}
		});
		// 业务员2
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// Option 2 is the only difference from the salesclerk 1 launch.
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_COMBOS); // 选择业务员页面的code
				it.putExtra("index", index); // 指定索引
				it.putExtra("option", 2); // 选择业务员2
				it.putExtra("menuName", "零售开单-"); // 标题栏内容
				startActivity(it);
			}
		});
		// 关联IMEI
		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				showRelevanceImei(CODE_SALESCLERK_COMBOS, index); // 显示关联IMEI
			}
		});
		
		// 业务类型事件监听
		tv_ywType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// A new fragment is created on every click, unlike the reused cust-type fragment,
				// so there is no leftover instance to remove first.
				FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
				
				frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog"); // 显示对话框
			}
		});
		// 结算单位事件监听
		tv_jsdw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The settlement unit picker is started without a request code.
				Intent it = new Intent(OrderingActivity.this, SupplierCustomerHelpActivity.class);
				it.putExtra("code", CODE_COMBOS_SUPPIERCUST); // 结算单位页面的code
				it.putExtra("index", index); // 指定索引
				it.putExtra("menuName", "零售开单-"); // 标题栏内容
				startActivity(it);
			}
		});
		
		// The row is attached only after all its listeners are set. The total and serial number
		// updates that follow then count it.
		llyt_combos.addView(childView); // 添加该View
		// 监听营业厅零售价变化
		setComboDataChangeListener(et_amount1);
		// 更新总计金额
		calculatorTotalMoney();
		// 判断是否超过一项，超过一项要显示序号
		showSerialNumber(1);
	}

    /*
     * Builds the retail order screen's package rows and routes the values users pick in helper screens
     * back into the right row. addComboViewItem2 inflates one row and applies the per-field display
     * and edit settings from listConfigs. It then wires each picker to a helper activity or dialog
     * that is told the row's current index, and appends the row to llyt_combos. Picks made in helpers
     * come back as MessageEvent objects on the main thread, where onMessageEvent switches on the event
     * code and writes the id and display text into the row at the event's index, or into screen-level
     * fields. A single calendar is shared by every date dialog, and a SEND_PRINT_MSG event starts
     * printing a bill over the Bluetooth service.
     */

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
                // showing. The chosen type returns as a CUSTTYPE_HELP_CODE event and is written into
                // the row at this index.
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

        // Started without a result. The choice returns as a MessageEvent with code
        // CODE_SALESCLERK_COMBOS, and option 1 makes onMessageEvent fill the first salesclerk pair
        // of the row at index.
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                Intent intent = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
                intent.putExtra("code", CODE_SALESCLERK_COMBOS);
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
                intent.putExtra("code", CODE_SALESCLERK_COMBOS);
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
                showRelevanceImei(CODE_SALESCLERK_COMBOS, index);
            }
        });

        tv_ywType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // The code matches the onMessageEvent branch that writes the chosen value and its
                // id into this row's tv_ywType pair.
                FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(CODE_COMBOS_YWTYPE, index);
                frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        tv_jsdw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //结算单位
                int index = llyt_combos.indexOfChild(childView);
                Intent it = new Intent(OrderingActivity.this, SupplierCustomerHelpActivity.class);
                // The code matches the onMessageEvent branch that fills tv_jsdw and its id field in
                // the row at index.
                it.putExtra("code", CODE_COMBOS_SUPPIERCUST);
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
            case CODE_SALESCLERK_PRODUCT: //销售人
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
            case Constants.COMPANY_HELP_CODE: //客户
                // The customer id is kept for later helper calls such as the commission scheme
                // picker. The name goes to both the check box and the text view.
                companyId = id;
                cb_company.setText(showText);
                tv_company.setText(showText);
                // toggle flips the check box's current checked state rather than setting a fixed
                // value.
                cb_company.toggle();
                break;
            case CODE_SALESCLERK_COMBOS: //业务员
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
            case CODE_SALESCLERK_INSTALLMENT: //分期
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
            case CODE_SALESCLERK_ASSURANCE: //保险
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
            case Constants.CUSTTYPE_HELP_CODE: //客户类型
                // Writes the customer type chosen in fragmentHelpCustType into the package row
                // whose index was set just before that dialog was shown.
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type1.setText(showText);
                tv_typeId1.setText(id);
                break;
            case Constants.CARDTYPE_HELP_CODE: //银行卡类型
                // A screen-level pair, so no row index is used: the name goes to tv_card_type and
                // the id to tv_card_typeId.
                tv_card_type.setText(showText);
                tv_card_typeId.setText(id);
                break;
            case Constants.PRODUCT_MARK_HELP_CODE:    //备注
                int index = messageEvent.getIndex();
                // An index of -1 means no product row is targeted, and the event is ignored.
                if (index != -1) {
                    childView = llyt_products.getChildAt(index);
                    TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
                    tv_mark.setText(showText);
                }
                break;
            case Constants.SALE_WAY_HELP_CODE: //零售方式
                // retailWayName is kept alongside the id so the name is available without reading
                // the view.
                tv_retailWay.setText(showText);
                retailWayId = id;
                retailWayName = showText;
                break;
            case CODE_COMBOS_YWTYPE: //业务类型
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(showText);
                tv_ywTypeId.setText(id);
                break;
            case CODE_COMBOS_SUPPIERCUST: //结算单位
                childView = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(showText);
                tv_jsdwId.setText(id);
                break;
            case Constants.SEND_PRINT_MSG:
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
                        if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) {
                            new OrderInfoTask(printBillId, printBillType).execute();
                        } else {
                            //判断是否已经配对过
                            boolean isPairedDevice = hasPairedDevice();
                            // The device list opens only when no device has been paired. If one is
                            // paired, this branch does nothing more, and printBillId and
                            // printBillType stay set.
                            if (!isPairedDevice) {
                                Intent intent = new Intent(this, DeviceListActivity.class);
                                startActivityForResult(intent, REQUEST_CONNECT_DEVICE_SECURE);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

	/*
	 * Builds a retail order form whose product, combo, installment and assurance lines are rows
	 * inflated into four containers, with each row's field visibility and editability set from
	 * listConfigs. Installment and assurance rows are created from picker result extras. Each row's
	 * click handlers open helper screens or dialogs and pass the row's current child index plus a
	 * container code (CODE_SALESCLERK_COMBOS, CODE_SALESCLERK_INSTALLMENT or
	 * CODE_SALESCLERK_ASSURANCE). EventBus subscribers then receive that code and index and write
	 * the chosen value back into the matching row. Editing an assurance's unit price recomputes
	 * that row's amount and the order total through calculatorTotalMoney.
	 */

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRelevanceImeiEvent(RelevanceImeiEvent event) {
		// The code picks the container and the index picks the row. The index must still name an
		// existing child when the event arrives, because it is used directly with getChildAt.
		int code = event.getCode();
		int index = event.getIndex();
		String relevanceImei = event.getImei();
		switch (code) {
			case CODE_SALESCLERK_COMBOS:
				TextView tv_relevanceImei = llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
				tv_relevanceImei.setText(relevanceImei);
				break;
			case CODE_SALESCLERK_INSTALLMENT:
				// tv_relevanceImei was declared in the first case, but a switch body is one block,
				// so the later cases reuse that variable instead of redeclaring it.
				tv_relevanceImei = llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
				tv_relevanceImei.setText(relevanceImei);
				break;
			case CODE_SALESCLERK_ASSURANCE:
				tv_relevanceImei = llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
				tv_relevanceImei.setText(relevanceImei);
				break;
            // Other codes are ignored, so no row is touched.
            default:
                break;
		}
	}

	/**
	 * 添加分期付款子项
	 */
	private void addInstallmentViewItem(Intent data) {
		// All three values come from the installment picker's result Intent and are shown
		// unchanged; commRate is displayed as text, not parsed.
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String commRate = data.getStringExtra("commRate");
		final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
		TextView tv_clear = childView.findViewById(R.id.item_ordering_installment_tv_del);
		TextView tv_installmentId = childView.findViewById(R.id.item_ordering_installment_tv_name_id);
		TextView tv_installment = childView.findViewById(R.id.item_ordering_installment_tv_name);
		EditText et_amount = childView.findViewById(R.id.item_ordering_installment_et_amount);
		EditText et_billId = childView.findViewById(R.id.item_ordering_installment_et_bill);
		EditText et_remark = childView.findViewById(R.id.item_ordering_installment_tv_remark);
		TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
		TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
		TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
		TextView tv_commRate = childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
		EditText et_relevanceImei = childView.findViewById(R.id.item_ordering_installment_tv_glimei);
		ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
		LinearLayout llyt_name = childView.findViewById(R.id.item_ordering_installment_llyt_name);
		LinearLayout llyt_glimei = childView.findViewById(R.id.item_ordering_installment_llyt_glimei);
		RelativeLayout rlyt_amount = childView.findViewById(R.id.item_ordering_installment_llyt_amount);
		RelativeLayout rlyt_bill = childView.findViewById(R.id.item_ordering_installment_llyt_bill);
		RelativeLayout rlyt_commissionRatio = childView.findViewById(R.id.item_ordering_installment_llyt_yjbl);
		LinearLayout llyt_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk2);
		LinearLayout llyt_remark = childView.findViewById(R.id.item_ordering_installment_llyt_remark);
		// Every entry in the map, not only installment keys, is passed with its display and edit
		// tags and all of this row's field views to setInstallmentVisibleAndEditStatus. Matching
		// on the key is therefore left to that method.
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String,BillFieldConfig> entry : listConfigs.entrySet()) {
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				setInstallmentVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_installment, et_relevanceImei, et_amount, et_billId, tv_commRate, tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		tv_installmentId.setText(productId);
		tv_installment.setText(productFullName);
		tv_commRate.setText(commRate);
		// Adding a row calls setCompanyEnabled, and the delete handler calls setCompanyCanSelect
		// only once the container is empty. The two calls bracket the time during which at least
		// one installment row exists.
		setCompanyEnabled(productId);

		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llyt_installments.removeView(childView);
				// Rows are renumbered after each removal; 2 selects the installment container here
				// and 3 the assurance container.
				showSerialNumber(2);
				if(llyt_installments.getChildCount() == 0) {
					setCompanyCanSelect();
				}
			}
		});

		//添加分期付款的帮助界面
		tv_installment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time, not captured at creation, because earlier
				// rows may have been deleted since. For example, a row added third has index 2,
				// but after the first row is removed it becomes 1.
				final int index = llyt_installments.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, InstallmentActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				// Request code 30 marks an installment replacement, and 40 is used for assurances.
				// The index extra identifies which row the result belongs to.
				startActivityForResult(it, 30);
			}
		});

		// When the current user is a salesperson (isSales == 1), the first salesclerk defaults to
		// that user's id and name. The second salesclerk is always left blank.
		if (MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}

		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_installments.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				// The code names the installment container, and option 1 or 2 names the salesclerk
				// slot. The helper is opened with startActivity, so nothing returns through
				// onActivityResult.
				it.putExtra("code", CODE_SALESCLERK_INSTALLMENT);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_installments.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_INSTALLMENT);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = llyt_installments.indexOfChild(childView);
				// The code comes back in RelevanceImeiEvent, which routes the chosen IMEI to this
				// container's row at the same index.
				showRelevanceImei(CODE_SALESCLERK_INSTALLMENT, index);
			}
		});

		// The row is added before renumbering so the new row gets a serial number too.
		llyt_installments.addView(childView);
		showSerialNumber(2);
	}

	/**
	 * 关联IMEI
	 */
	private void showRelevanceImei(int code, int index) {
		// Only IMEIs already entered on product rows can be linked. For example, three product
		// rows with one blank IMEI offer two choices.
		ArrayList<String> data = new ArrayList<>();
		for(int i=0; i< llyt_products.getChildCount(); i++) {
			TextView tv_relevanceImei = llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_imei);
			String relevanceImei = tv_relevanceImei.getText().toString();
			if(!TextUtils.isEmpty(relevanceImei)) {
				data.add(relevanceImei);
			}
		}
		// If no product row has an IMEI, only a toast is shown and no dialog opens, so no event is
		// posted.
		if(data.size() == 0) {
			Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog is given code and index so the selection can be sent back to the right
			// container and row.
			FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
			frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
		}
	}

	/**
	 * 添加服务项
	 */
	private void addAssuranceViewItem(Intent data) {
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String mbUnitPrice = data.getStringExtra("mbUnitPrice"); //(面板售价)
		String cashUnitPrice= data.getStringExtra("cashUnitPrice"); //(现金售价)
		// When the extra is absent it defaults to 0, which hides the cash price row.
		int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
		String policyProductId = data.getStringExtra("policyProductId");
		final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
		final TextView tv_clear = childView.findViewById(R.id.item_ordering_assurance_tv_del);
		TextView tv_assuranceId = childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
		TextView tv_assurance = childView.findViewById(R.id.item_ordering_assurance_tv_name);
		TextView tv_qty = childView.findViewById(R.id.item_ordering_assurance_tv_qty);
		EditText et_unitPrice = childView.findViewById(R.id.item_ordering_assurance_et_price);
		TextView tv_amount =childView.findViewById(R.id.item_ordering_assurance_tv_amount);
		EditText et_billId = childView.findViewById(R.id.item_ordering_assurance_et_bill);
		EditText et_remark = childView.findViewById(R.id.item_ordering_assurance_tv_remark);
		TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
		TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
		TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
		EditText et_relevanceImei = childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
		ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);
		EditText et_amount2 = childView.findViewById(R.id.item_ordering_assurance_et_amount2);
		LinearLayout llyt_amount2 = childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
		TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);
		LinearLayout llyt_name = childView.findViewById(R.id.item_ordering_assurance_llyt_name);
		LinearLayout llyt_glimei = childView.findViewById(R.id.item_ordering_assurance_llyt_glimei);
		LinearLayout llyt_qty = childView.findViewById(R.id.item_ordering_assurance_llyt_qty);
		LinearLayout llyt_price = childView.findViewById(R.id.item_ordering_assurance_llyt_price);
		RelativeLayout llyt_amount = childView.findViewById(R.id.item_ordering_assurance_llyt_amount);
		RelativeLayout llyt_bill = childView.findViewById(R.id.item_ordering_assurance_llyt_bill);
		LinearLayout llyt_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk2);
		LinearLayout llyt_remark = childView.findViewById(R.id.item_ordering_assurance_llyt_remark);
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String,BillFieldConfig> entry : listConfigs.entrySet()) {
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				setAssuranceVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, llyt_qty, llyt_price, llyt_amount, llyt_bill, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_assurance, et_relevanceImei, tv_qty, et_unitPrice, tv_amount, et_billId, tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		// The policy product id is kept in a row view alongside the product id.
		tv_policyProductId.setText(policyProductId);
		tv_assuranceId.setText(productId);
		tv_assurance.setText(productFullName);
		et_unitPrice.setText(mbUnitPrice); //设置单价(面板售价)
		// Quantity is fixed at 1 for assurances, so the initial amount is just the panel price.
		tv_amount.setText(mbUnitPrice); //默认面板售价 = 金额

		// The cash price is filled in even when its row is hidden by retailDisplayTag.
		et_amount2.setText(cashUnitPrice); //设置现金售价
		if(retailDisplayTag == 1) {
			llyt_amount2.setVisibility(View.VISIBLE);
		} else {
			llyt_amount2.setVisibility(View.GONE);
		}

		setCompanyEnabled(productId);

		//item删除按钮的点击监听
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llyt_assurances.removeView(childView);
				showSerialNumber(3);
				// As with installments, company selection is released only after the last
				// assurance row is gone.
				if(llyt_assurances.getChildCount() == 0) {
					setCompanyCanSelect();
				}
			}
		});

		//添加服务项的帮助界面
		tv_assurance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, AssuranceActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				// Request code 40 separates the assurance picker result from the installment
				// picker's 30.
				startActivityForResult(it, 40);
			}
		});

		if (MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}

		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				// The code routes the salesman choice to the assurance container; option selects
				// salesclerk 1 or 2.
				it.putExtra("code", CODE_SALESCLERK_ASSURANCE);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", CODE_SALESCLERK_ASSURANCE);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = llyt_assurances.indexOfChild(childView);
				showRelevanceImei(CODE_SALESCLERK_ASSURANCE, index);
			}
		});

		llyt_assurances.addView(childView);
		// The watcher is attached after the initial price was set, so that setText does not fire
		// it. The total is therefore recomputed explicitly on the next line to include the new
		// row.
		setAssuranceDataChangeListener(et_unitPrice, tv_amount);
		calculatorTotalMoney();
		showSerialNumber(3);
	}

	/**
	 * 服务项控件的数据变动监听（现在只是单价）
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
				// On an empty price the amount becomes 0.00 and the total is refreshed. A price
				// that starts or ends with '.', such as "12.", is treated as still being typed, so
				// both amount and total keep their previous values.
				String str = s.toString();
				if(TextUtils.isEmpty(str)) {
					tv_amount.setText("0.00");
					calculatorTotalMoney();
				} else if(str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
				} else {
					//金额=数量*单价
					tv_amount.setText(ArithUtils.mul5(str,"1"));
					// The amount is the price run through ArithUtils.mul5 with a quantity of "1".
					// For example, "12.5" becomes mul5("12.5", "1").
					calculatorTotalMoney();
				}
			}
		};
		et_unitPrice.addTextChangedListener(watcher1);
	}

	/**
	 * 免审提交项
	 */
	private void showFreeAuditDialog() {
		// The free audit dialog is created with no argument. The auditor picked there arrives
		// later as an AuditCenter event.
		FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
		freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAuditCenterEvent(AuditCenter auditCenter) {
		// Approval runs as a BillApproveTask with "1" and the chosen auditor's id.
		new BillApproveTask("1", auditCenter.getAuditorId()).execute();
	}

	@Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
	public void onSingleChoiceEvent(ChoiceEvent event) {
		String value = event.getValue();
		int index = event.getIndex();
		if (!TextUtils.isEmpty(value)) {
			// A non-empty choice starts an IMEI query for the row at index; an empty value does
			// nothing.
			new QueryImeiTask(index, value).execute();
		}
	}

	/**
	 * 根据key判断指定编辑项是否为必填项且未输入
	 */
	private boolean isRequired(String key, String inputField) {
		// Returns true only when the key has a config whose requiredTag is 1 and the input is
		// empty. For example, requiredTag 1 with "" gives true, and with "A" gives false.
		if(listConfigs != null && !listConfigs.isEmpty()) {
			BillFieldConfig config = listConfigs.get(key);
			if(config == null) {
				// An unknown key shows a centered toast naming it and then falls through to false,
				// so it never blocks the caller.
				BaseTools.showToastCenter(this, "字段组合KEY(" + key + ")有问题，请查看！", Toast.LENGTH_SHORT);
			} else {
				int requiredTag = config.getRequiredTag();
				// 如果为必填项，并且未输入
				return requiredTag == 1 && TextUtils.isEmpty(inputField);
			}
		}
		return false;
	}

	/*
	 * Applies per-field display settings to an ordering screen. Each setter takes a field key plus
	 * visible and edit flags, then either hides that field's row with GONE or enables or disables its
	 * input. Member and header views are activity fields. The product, combo, installment and
	 * insurance setters instead receive one row's views as parameters. Hiding is one-way except for
	 * the IMEI status row, so once a section's keys are applied, setMemberInfoVisibility and
	 * setBaseInfoVisibility collapse the member block and the header title when none of their rows is
	 * left.
	 */

	// 根据字段标识设置会员及基本信息输入框的编辑状态及可见性
	private void setVisibleAndEditStatus(String key, int visible, int edit) {
		// Keys are compared with equals, so a null key throws NullPointerException and a key with
		// no branch changes nothing. In every branch only visible == 1 keeps the row; any other
		// value, such as 0 or 2, hides it and ignores edit. Example: ("12phone", 1, 0) disables
		// et_phone and leaves llyt_phone shown, while ("12phone", 0, 1) hides llyt_phone and never
		// touches et_phone.
		if (key.equals("12mobilePhone")) {
			if (visible == 1) {
				if (edit == 1) {
					et_memberMobile.setEnabled(true);
				} else {
					et_memberMobile.setEnabled(false);
				}
			} else {
				// Nothing in this method sets a row back to VISIBLE. A later call with visible ==
				// 1 can re-enable the input, but a row hidden here stays hidden.
				llyt_vipMobile.setVisibility(View.GONE);
			}
		} else if (key.equals("11remark")) {
			if (visible == 1) {
				if (edit == 1) {
					et_headRemark.setEnabled(true);
				} else {
					et_headRemark.setEnabled(false);
				}
			} else {
				llyt_headRemark.setVisibility(View.GONE);
			}
		} else if (key.equals("12name")) {
			if (visible == 1) {
				if (edit == 1) {
					et_memberName.setEnabled(true);
				} else {
					et_memberName.setEnabled(false);
				}
			} else {
				llyt_vipName.setVisibility(View.GONE);
			}
		} else if (key.equals("12phone")) {
			if (visible == 1) {
				if (edit == 1) {
					et_phone.setEnabled(true);
				} else {
					et_phone.setEnabled(false);
				}
			} else {
				llyt_phone.setVisibility(View.GONE);
			}
		} else if (key.equals("12cardTypeName")) {
			if (visible == 1) {
				if (edit == 1) {
					// A disabled view receives no click handling from Android, so turning off this
					// TextView stops the user opening whatever picker is attached to it.
					tv_card_type.setEnabled(true);
				} else {
					tv_card_type.setEnabled(false);
				}
			} else {
				llyt_cardType.setVisibility(View.GONE);
			}
		} else if (key.equals("12idcard")) {
			if (visible == 1) {
				if (edit == 1) {
					et_idcard.setEnabled(true);
				} else {
					et_idcard.setEnabled(false);
				}
			} else {
				llyt_idcard.setVisibility(View.GONE);
			}
		} else if (key.equals("12sex")) {
			if (visible == 1) {
				boolean isEnabled;
				if (edit == 1) {
					isEnabled = true;
				} else {
					isEnabled = false;
				}
				// 性别单选按钮逐个启用或禁用
				for (int i = 0; i < rdg_sex.getChildCount(); i++) {
					// Calling setEnabled on the RadioGroup itself would not change its child
					// buttons, which is why each child is set. For a group of two buttons the loop
					// runs for i = 0 and i = 1.
					rdg_sex.getChildAt(i).setEnabled(isEnabled);
				}
			} else {
				llyt_sex.setVisibility(View.GONE);
			}
		} else if (key.equals("12birthday")) {
			if (visible == 1) {
				if (edit == 1) {
					tv_birthday.setEnabled(true);
				} else {
					tv_birthday.setEnabled(false);
				}
			} else {
				llyt_birthday.setVisibility(View.GONE);
			}
		} else if (key.equals("12cardNo")) {
			if (visible == 1) {
				if (edit == 1) {
					et_card_no.setEnabled(true);
				} else {
					et_card_no.setEnabled(false);
				}
			} else {
				llyt_cardNo.setVisibility(View.GONE);
			}
		} else if (key.equals("12totalPoints")) {
			// Both point totals are display-only here. The edit flag is ignored, and only a
			// visible value other than 1 has any effect.
			if (visible != 1) {
				llyt_totalPoints.setVisibility(View.GONE);
			}
		} else if (key.equals("12currentPoints")) {
			if (visible != 1) {
				llyt_currentPoints.setVisibility(View.GONE);
			}
		} else if (key.equals("12consumePoints")) {
			if (visible == 1) {
				if (edit == 1) {
					et_use_points.setEnabled(true);
				} else {
					et_use_points.setEnabled(false);
				}
			} else {
				llyt_usePoints.setVisibility(View.GONE);
			}
		} else if (key.equals("12labelNames")) {
			if (visible == 1) {
				if (edit == 1) {
					// Only the FlowLayout's own enabled state is set here; no separate loop is run
					// over its children.
					labelsLayout.setEnabled(true);
				} else {
					labelsLayout.setEnabled(false);
				}
			} else {
				llyt_labels.setVisibility(View.GONE);
			}
		} else if (key.equals("23companyCCName")) {
			// This 23-prefixed key is handled by the member setter, so the caller must pass it
			// here to affect the job number. setComboVisibleAndEditStatus has no branch for it.
			if (visible == 1) {
				if (edit == 1) {
					tv_jobNumber.setEnabled(true);
				} else {
					tv_jobNumber.setEnabled(false);
				}
			} else {
				llyt_jobNumber.setVisibility(View.GONE);
			}
		} else if (key.equals("11retailWayName")) {
			// The retail way row sits in the header section, like the 11remark key above.
			if (visible == 1) {
				if (edit == 1) {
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
	 * 显示或隐藏会员信息
	 */
	private void setMemberInfoVisibility() {

		// The whole member block collapses only when all twelve rows are GONE; an INVISIBLE or
		// VISIBLE row keeps it. The method checks state at the moment it runs and never shows the
		// block again, so call it after every member key has been applied.
		if (llyt_vipMobile.getVisibility() == View.GONE
				&& llyt_vipName.getVisibility() == View.GONE
				&& llyt_phone.getVisibility() == View.GONE
				&& llyt_cardType.getVisibility() == View.GONE
				&& llyt_idcard.getVisibility() == View.GONE
				&& llyt_sex.getVisibility() == View.GONE
				&& llyt_birthday.getVisibility() == View.GONE
				&& llyt_cardNo.getVisibility() == View.GONE
				&& llyt_labels.getVisibility() == View.GONE
				&& llyt_totalPoints.getVisibility() == View.GONE
				&& llyt_currentPoints.getVisibility() == View.GONE
				&& llyt_usePoints.getVisibility() == View.GONE) {
			rlyt_vipInfo.setVisibility(View.GONE);
		}

	}

	/**
	 * 基本信息各行都隐藏时隐藏基本信息标题
	 */
	private void setBaseInfoVisibility() {

		// Same rule as the member block: the title goes only when the remark, job number and
		// retail way rows are all GONE. Call it after the header keys are applied.
		if (llyt_headRemark.getVisibility() == View.GONE
				&& llyt_jobNumber.getVisibility() == View.GONE
				&& llyt_retailWay.getVisibility() == View.GONE) {
			tv_baseInfoTitle.setVisibility(View.GONE);
		}

	}
	/*
	---- 商品部分 ----
	 */

	// 根据附加字段或主键标识设置输入框编辑状态及可见性
	private void setProductVisibleAndEditStatus(String key, int visible, int edit, final LinearLayout llyt_useImei, LinearLayout llyt_product, RelativeLayout llyt_qty,
												RelativeLayout llyt_price, LinearLayout llyt_amount, LinearLayout llyt_warehouse, LinearLayout llyt_goodsSalesClerk1, LinearLayout llyt_goodsSalesClerk2, LinearLayout llyt_memo,
												final EditText et_imei, final ImageButton ibtn_scan, final TextView tv_product, final EditText et_qty, final ImageButton ibtn_add, final ImageButton ibtn_sub, EditText et_price, TextView tv_amount, TextView tv_warehouse, TextView tv_goodsSalesClerk1, TextView tv_goodsSalesClerk2, EditText et_memo,
												final TextView tv_mark, final LinearLayout llyt_mark, final TextView tv_useImeiStatus, final LinearLayout llyt_useImeiStatus) {
		// Views arrive as parameters, so one call configures one product row, and several rows
		// need one call per row and key. Matching uses equals except for the product mark branch,
		// which uses contains. A null key throws NullPointerException, and an unmatched key
		// changes nothing.
		if (key.equals("21imei")) {
			// ### 启用或禁用串号输入框的扫码按钮
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The tag holds a marker string while the field is editable and null
					// otherwise, so reading the tag tells the two states apart. The hint also
					// switches, between a literal prompt and a string resource.
					et_imei.setTag("字段配置激活编辑");
					et_imei.setEnabled(true);
					et_imei.setHint("请输入串号");
				} else {
					et_imei.setTag(null);
					et_imei.setEnabled(false);
					et_imei.setHint(R.string.hint_input_imei_enabled_false);
					// INVISIBLE keeps the scan button's space in the row. The editable branch
					// never sets the button's visibility, so a button hidden by an earlier call
					// stays hidden.
					ibtn_scan.setVisibility(View.INVISIBLE);
				}
			} else {
				llyt_useImei.setVisibility(View.GONE);
			}
		} else if (key.equals("21productFullName")) {
			// ### 启用或禁用商品输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_product.setEnabled(true);
				} else {
					tv_product.setEnabled(false);
				}
			} else {
				llyt_product.setVisibility(View.GONE);
			}
		} else if (key.equals("21qty")) {
			// ### 启用或禁用商品数量输入框及其加减按钮
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					et_qty.setEnabled(true);
				} else {
					// In read-only mode the plus and minus buttons go GONE along with disabling
					// the count. The editable branch neither shows them again nor toggles them.
					ibtn_add.setVisibility(View.GONE);
					et_qty.setEnabled(false);
					ibtn_sub.setVisibility(View.GONE);
				}
			} else {
				// The quantity row is a RelativeLayout, unlike most rows passed in. Hiding it
				// removes the count and both step buttons at once.
				llyt_qty.setVisibility(View.GONE);
			}
		} else if (key.equals("21unitPrice")) {
			if (visible == 1) {
				if (edit == 1) {
					et_price.setEnabled(true);
				} else {
					et_price.setEnabled(false);
				}
			} else {
				// Unit price follows the usual rule: a hidden row ignores edit, and a shown row
				// takes its enabled state from edit.
				llyt_price.setVisibility(View.GONE);
			}
		} else if (key.equals("21amounts")) {
			// ### 启用或禁用商品总金额输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The total amount is a TextView. Disabling it blocks clicks, not typing.
					tv_amount.setEnabled(true);
				} else {
					tv_amount.setEnabled(false);
				}
			} else {
				llyt_amount.setVisibility(View.GONE);
			}
		} else if (key.equals("21warehouseName")) {
			// ### 启用或禁用商品仓库的输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_warehouse.setEnabled(true);
				} else {
					tv_warehouse.setEnabled(false);
				}
			} else {
				llyt_warehouse.setVisibility(View.GONE);
			}
		} else if (key.equals("21salesName")) {
			// ### 启用或禁用商品营业员1的输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_goodsSalesClerk1.setEnabled(true);
				} else {
					tv_goodsSalesClerk1.setEnabled(false);
				}
			} else {
				llyt_goodsSalesClerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("21salesName2")) {
			// ### 启用或禁用商品营业员2的输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_goodsSalesClerk2.setEnabled(true);
				} else {
					tv_goodsSalesClerk2.setEnabled(false);
				}
			} else {
				llyt_goodsSalesClerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("21remark")) {
			// ### 初始化商品备注
			if (visible == 1) {
				//启用
				if (edit == 1) {
					et_memo.setEnabled(true);
				} else {
					et_memo.setEnabled(false);
				}
			} else {
				llyt_memo.setVisibility(View.GONE);
			}
		} else if(key.contains("21productMark")){
			// ### 商品标签
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					tv_mark.setEnabled(true);
				} else {
					tv_mark.setEnabled(false);
				}
			} else {
				llyt_mark.setVisibility(View.GONE);
			}
		} else if (key.equals("21imeiStatus")) {
			// ### 显示或隐藏imei状态行
			if (visible == 1) {
				// This is the only branch in the file that sets a row to VISIBLE, so this row can
				// be shown again after being hidden. The edit flag is ignored.
				llyt_useImeiStatus.setVisibility(View.VISIBLE);
			} else {
				llyt_useImeiStatus.setVisibility(View.GONE);
			}
		}
	}

	// 套餐字段
	private void setComboVisibleAndEditStatus(String key, int visible, int edit, LinearLayout rlyt_combo_mobile, LinearLayout llyt_combo_scheme, LinearLayout rlyt_combo_name, LinearLayout rlyt_combo_ywtype,
											  LinearLayout rlyt_combo_glimei, RelativeLayout rlyt_combo_amount1, RelativeLayout rlyt_combo_amount2, RelativeLayout rlyt_combo_point,
											  LinearLayout rlyt_combo_type, LinearLayout llyt_combo_date, LinearLayout llyt_combo_end_date, LinearLayout llyt_combo_unit, LinearLayout rlyt_combo_salesclerk1, LinearLayout rlyt_combo_salesclerk2, LinearLayout rlyt_combo_memo,
											  EditText tv_combo_mobile, TextView tv_combo_scheme, TextView tv_combo_name, TextView tv_combo_ywType, EditText tv_combo_glimei, EditText tv_combo_jymoney, EditText tv_combo_jsmoney, EditText tv_combo_points,
											  TextView tv_combo_type, TextView tv_combo_date, TextView tv_combo_end_date, TextView tv_combo_jsdw, TextView tv_combo_salesclerk1, TextView tv_combo_salesclerk2, EditText et_combo_memo) {
		// Same visible and edit rule for the 23-prefixed package keys. Each key has one row
		// parameter and one input parameter; for example, 23amounts hides rlyt_combo_amount1 or
		// toggles tv_combo_jymoney. Keys without a branch, including 23companyCCName, change
		// nothing here.
		if (key.equals("23keyPhone")) //套餐关键号码
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_mobile.setEnabled(true);
				} else {
					tv_combo_mobile.setEnabled(false);
				}
			} else {
				rlyt_combo_mobile.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23schemaName"))//套餐方案
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_scheme.setEnabled(true);
				} else {
					tv_combo_scheme.setEnabled(false);
				}
			} else {
				llyt_combo_scheme.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23productFullName")) // 选择套餐
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_name.setEnabled(true);
				} else {
					tv_combo_name.setEnabled(false);
				}
			} else {
				rlyt_combo_name.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23ccTypeName")) // 业务类型
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_ywType.setEnabled(true);
				} else {
					tv_combo_ywType.setEnabled(false);
				}
			} else {
				rlyt_combo_ywtype.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23relevanceImei")) // 关联imei
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_glimei.setEnabled(true);
				} else {
					tv_combo_glimei.setEnabled(false);
				}
			} else {
				rlyt_combo_glimei.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23amounts")) // 金额
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// tv_combo_jymoney is an EditText despite its prefix, so disabling it stops
					// text entry as well as clicks.
					tv_combo_jymoney.setEnabled(true);
				} else {
					tv_combo_jymoney.setEnabled(false);
				}
			} else {
				rlyt_combo_amount1.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23settleAmounts")) // 结算金额
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 23settleAmounts pairs with the second amount row, rlyt_combo_amount2, and
					// its input tv_combo_jsmoney.
					tv_combo_jsmoney.setEnabled(true);
				} else {
					tv_combo_jsmoney.setEnabled(false);
				}
			} else {
				rlyt_combo_amount2.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23point")) // 积分
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_points.setEnabled(true);
				} else {
					tv_combo_points.setEnabled(false);
				}
			} else {
				rlyt_combo_point.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23mbpackCustTypeName")) // 类别
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_type.setEnabled(true);
				} else {
					tv_combo_type.setEnabled(false);
				}
			} else {
				rlyt_combo_type.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23openningDate")) // 开户时间
		{
			// The opening and ending dates each have their own key, row and text. Hiding one
			// leaves the other unaffected.
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_date.setEnabled(true);
				} else {
					tv_combo_date.setEnabled(false);
				}
			} else {
				llyt_combo_date.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23endingDate")) // 结束时间
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_end_date.setEnabled(true);
				} else {
					tv_combo_end_date.setEnabled(false);
				}
			} else {
				llyt_combo_end_date.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23supplierCustName")) // 结算单位
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 23supplierCustName drives the settlement unit text tv_combo_jsdw and its row
					// llyt_combo_unit.
					tv_combo_jsdw.setEnabled(true);
				} else {
					tv_combo_jsdw.setEnabled(false);
				}
			} else {
				llyt_combo_unit.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23salesName")) // 营业员1
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_salesclerk1.setEnabled(true);
				} else {
					tv_combo_salesclerk1.setEnabled(false);
				}
			} else {
				rlyt_combo_salesclerk1.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23salesName2")) // 营业员2
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_salesclerk2.setEnabled(true);
				} else {
					tv_combo_salesclerk2.setEnabled(false);
				}
			} else {
				rlyt_combo_salesclerk2.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23remark")) // 备注
		{
			if (visible == 1) {
				// 启用
				if (edit == 1) {
					et_combo_memo.setEnabled(true);
				} else {
					et_combo_memo.setEnabled(false);
				}

			} else {
				rlyt_combo_memo.setVisibility(View.GONE);// 隐藏
			}
		}

	}

	private void setInstallmentVisibleAndEditStatus(String key, int visible, int edit, LinearLayout rlyt_innstallment_name, LinearLayout rlyt_innstallment_glimei, RelativeLayout rlyt_innstallment_amount,
													RelativeLayout rlyt_innstallment_bill, RelativeLayout rlyt_innstallment_commRatio, LinearLayout llyt_innstallment_salesclerk1, LinearLayout llyt_innstallment_salesclerk2, LinearLayout llyt_installment_memo,
													TextView tv_innstallment_name, EditText tv_innstallment_glimei, EditText tv_innstallment_amount, EditText tv_innstallment_bill, TextView tv_innstallment_commRatio, TextView tv_innstallment_salesclerk1, TextView tv_salesclerk2, EditText et_innstallment_memo) {
		// Installment keys carry the 24 prefix and follow the same visible and edit rule. An
		// unmatched key, or one with another prefix, changes nothing.
		if (key.equals("24productFullName")) //商品名称
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_innstallment_name.setEnabled(true);
				} else {
					tv_innstallment_name.setEnabled(false);
				}
			} else {
				rlyt_innstallment_name.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("24relevanceImei")) //关联imei
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The linked IMEI input is an EditText, so disabling it blocks typing. Its row
					// hides under the same 24relevanceImei key.
					tv_innstallment_glimei.setEnabled(true);
				} else {
					tv_innstallment_glimei.setEnabled(false);
				}
			} else {
				rlyt_innstallment_glimei.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("24settleAmounts")) // 结算金额
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_innstallment_amount.setEnabled(true);
				} else {
					tv_innstallment_amount.setEnabled(false);
				}
			} else {
				rlyt_innstallment_amount.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("24keyPhone")) // 分期账单号
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 24keyPhone controls the installment bill field and its row
					// rlyt_innstallment_bill, not a phone input.
					tv_innstallment_bill.setEnabled(true);
				} else {
					tv_innstallment_bill.setEnabled(false);
				}
			} else {
				rlyt_innstallment_bill.setVisibility(View.GONE);//隐藏
			}
		} else if (key.equals("24commRate")) // 提成比
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The commission ratio is a TextView and is toggled like the other
					// click-driven fields.
					tv_innstallment_commRatio.setEnabled(true);
				} else {
					tv_innstallment_commRatio.setEnabled(false);
				}
			} else {
				rlyt_innstallment_commRatio.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("24salesName")) // 营业员1
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_innstallment_salesclerk1.setEnabled(true);
				} else {
					tv_innstallment_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_innstallment_salesclerk1.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("24salesName2")) // 营业员2
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 24salesName2 toggles the parameter named tv_salesclerk2, while its row is
					// llyt_innstallment_salesclerk2.
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_innstallment_salesclerk2.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("24remark")) // 备注
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					et_innstallment_memo.setEnabled(true);
				} else {
					et_innstallment_memo.setEnabled(false);

				}

			} else {
				llyt_installment_memo.setVisibility(View.GONE);//隐藏

			}
		}

	}

	private void setAssuranceVisibleAndEditStatus(String key, int visible, int edit, LinearLayout rlyt_assurance_name, LinearLayout rlyt_assurance_glimei, LinearLayout rlyt_assurance_qty, LinearLayout rlyt_assurance_price,
												  RelativeLayout rlyt_assurance_amount, RelativeLayout rlyt_assurance_bill, LinearLayout rlyt_assurance_salesclerk1, LinearLayout rlyt_assurance_salesclerk2, LinearLayout rlyt_assurance_remark,
												  TextView tv_assurance_name, EditText tv_assurance_glimei, TextView tv_assurance_qty, EditText tv_assurance_price, TextView tv_assurance_amount, EditText tv_assurance_bill, TextView tv_assurance_salesclerk1, TextView tv_assurance_salesclerk2, EditText et_assurance_remark) {
		// Insurance keys carry the 25 prefix. Quantity, total amount and both sales clerks are
		// TextViews, while linked IMEI, price, bill and remark are EditTexts. Any visible value
		// other than 1 hides the row and skips the edit flag.
		if (key.equals("25productFullName")) //保险名称
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_name.setEnabled(true);
				} else {
					tv_assurance_name.setEnabled(false);
				}
			} else {
				rlyt_assurance_name.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("25relevanceImei")) //关联imei
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_glimei.setEnabled(true);
				} else {
					tv_assurance_glimei.setEnabled(false);
				}
			} else {
				rlyt_assurance_glimei.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("25qty")) // 数量
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// Quantity here is a TextView rather than an EditText with step buttons, so
					// only its enabled state changes.
					tv_assurance_qty.setEnabled(true);
				} else {
					tv_assurance_qty.setEnabled(false);

				}
			} else {
				rlyt_assurance_qty.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25unitPrice")) // 单价
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_price.setEnabled(true);

				} else {
					tv_assurance_price.setEnabled(false);

				}
			} else {
				rlyt_assurance_price.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25amounts")) // 总金额
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					tv_assurance_amount.setEnabled(true);
				} else {
					tv_assurance_amount.setEnabled(false);
				}
			} else {
				rlyt_assurance_amount.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25keyPhone")) // 账单号
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 25keyPhone drives the insurance bill input and its row rlyt_assurance_bill.
					tv_assurance_bill.setEnabled(true);
				} else {
					tv_assurance_bill.setEnabled(false);
				}
			} else {
				rlyt_assurance_bill.setVisibility(View.GONE);//隐藏
			}
		} else if (key.equals("25salesName")) // 营业员1
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_salesclerk1.setEnabled(true);
				} else {
					tv_assurance_salesclerk1.setEnabled(false);
				}
			} else {
				rlyt_assurance_salesclerk1.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25salesName2")) // 营业员2
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					tv_assurance_salesclerk2.setEnabled(true);
				} else {
					tv_assurance_salesclerk2.setEnabled(false);
				}
			} else {
				rlyt_assurance_salesclerk2.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25remark")) // 备注
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					// The remark is the last key this setter handles. Any later 25-prefixed key
					// leaves the row unchanged.
					et_assurance_remark.setEnabled(true);
				} else {
					et_assurance_remark.setEnabled(false);
				}
			} else {
				rlyt_assurance_remark.setVisibility(View.GONE);//隐藏
			}
		}

	}

    /*
     * Drives the retail order entry screen and the actions around saving and printing an order. A set
     * of label check boxes is built from the dictionary entries in listLabels, capped at five
     * selections, and read back as comma-joined ids and names. The company selector is locked or
     * unlocked from what the product, combo, installment and assurance rows hold. Attachments are
     * compressed and uploaded before CheckBeforeSaveTask runs. Printing fetches the saved bill and
     * hands it to a Bluetooth printer through mChatService, which is created on start and stopped on
     * destroy.
     */
    /**
     * Also serves as ClearDialog's execute listener, so a ClearDialog can call back into this screen.
     */

    /**
     * Only ever re-enables cb_company and never disables it. It unlocks only when no product row
     * has an id and the combo, installment and assurance lists are empty. Product rows left with a
     * blank id count as empty, so one row with no id still unlocks it.
     */
    private void setCompanyCanSelect() {
        if (llyt_products.getChildCount() == 0) {//产品没有填写
            if (llyt_combos.getChildCount() == 0 && //套装没有填写
                    llyt_installments.getChildCount() == 0 &&//分期没有填写
                    llyt_assurances.getChildCount() == 0) {//保障没有填写
                cb_company.setEnabled(true);
                // Restores the arrow drawable that setCompanyEnabled removes, so the box looks
                // selectable again.
                Drawable drawable = getDrawable(R.drawable.sel_cb_white_bg_arrow);
                cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        } else if (llyt_products.getChildCount() > 0) {
            boolean isEmpty = true;
            for (int i = 0; i < llyt_products.getChildCount(); i++) {
                View product = llyt_products.getChildAt(i);
                TextView tv_productId = product.findViewById(R.id.item_ordering_product_tv_product_id);
                String productId = tv_productId.getText().toString();
                if (!TextUtils.isEmpty(productId)) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty && //已填写的产品没有填写ID
                    llyt_combos.getChildCount() == 0 &&//套装没有填写
                    llyt_installments.getChildCount() == 0 &&//分期没有填写
                    llyt_assurances.getChildCount() == 0) {//保障没有填写
                cb_company.setEnabled(true);
                Drawable drawable = getDrawable(R.drawable.sel_cb_white_bg_arrow);
                cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        }
    }

    /**
     * Locks the company selector once any product id is entered; a blank or null id leaves it as
     * it is.
     */
    private void setCompanyEnabled(String productId) {
        if (!TextUtils.isEmpty(productId)) {
            if (cb_company.isEnabled()) {
                cb_company.setEnabled(false);
                // Clearing the compound drawables hides the arrow, which marks the box as locked.
                cb_company.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * flag 0 builds unchecked boxes for every label and adds them to whatever the layout already
     * holds. Any other flag clears the layout first and pre-checks the labels whose dictValue
     * appears in labelNames, a comma-separated list of names.
     */
    private void setDefaultChoiceLabels(int flag, String labelNames) {
        if (flag == 0) {//新建单据 加载所有标签
            for (int i = 0; i < listLabels.size(); i++) {
                View view = View.inflate(OrderingActivity.this.getApplicationContext(), R.layout.item_label, null);
                CheckBox cb = (CheckBox) view;
                String dictValue = listLabels.get(i).getDictValue();
                cb.setText(dictValue);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts checked boxes in layout order after the click. When the count
                        // passes five, it unchecks the box just clicked.
                        int sum = 0;
                        for (int j = 0; j < labelsLayout.getChildCount(); j++) {
                            View view = labelsLayout.getChildAt(j);
                            CheckBox childCb = (CheckBox) view;
                            if (childCb.isChecked()) {
                                sum++;
                            }
                            if (sum > 5) {//最多只能选择5个标签
                                BaseTools.showToast(getApplicationContext(), "最多只能选择5个标签！", Toast.LENGTH_SHORT);
                                ((CheckBox) v).toggle();
                                break;
                            }
                        }
                    }
                });
                labelsLayout.addView(cb);
            }
        } else {//复制单据 加载已选标签
            // strs stays null for an empty or null labelNames, so every box is left unchecked.
            String[] strs = null;
            if (!TextUtils.isEmpty(labelNames)) {
                strs = labelNames.split(",");
            }
            // Clearing the layout first keeps a copied bill from showing the labels twice.
            labelsLayout.removeAllViews();
            for (int i = 0; i < listLabels.size(); i++) {
                View view = View.inflate(OrderingActivity.this.getApplicationContext(), R.layout.item_label, null);
                CheckBox cb = (CheckBox) view;
                String dictValue = listLabels.get(i).getDictValue();
                cb.setText(dictValue);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int sum = 0;
                        for (int j = 0; j < labelsLayout.getChildCount(); j++) {
                            View view = labelsLayout.getChildAt(j);
                            CheckBox childCb = (CheckBox) view;
                            if (childCb.isChecked()) {
                                sum++;
                            }
                            if (sum > 5) {//最多只能选择5个标签
                                BaseTools.showToast(getApplicationContext(), "最多只能选择5个标签！", Toast.LENGTH_SHORT);
                                ((CheckBox) v).toggle();
                                break;
                            }
                        }
                    }
                });
                if (strs != null) {
                    // A name matches only on exact text equality, so spaces around the commas in
                    // labelNames stop a match.
                    for (int j = 0; j < strs.length; j++) {
                        if (dictValue.equals(strs[j])) {
                            cb.setChecked(true);
                        }
                    }
                }
                labelsLayout.addView(cb);
            }
        }
    }

    /**
     * Returns {ids, names}, each joined with commas with the trailing comma dropped. For example,
     * boxes 0 and 2 checked with ids "a" and "c" give ids "a,c". Both elements are null when
     * nothing is checked.
     */
    private String[] getLabelIds() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < labelsLayout.getChildCount(); i++) {
            View view = labelsLayout.getChildAt(i);
            if (view instanceof CheckBox) {
                if (((CheckBox) view).isChecked()) {
                    // Uses the child index to pick the dictionary entry, so the layout must hold
                    // exactly the boxes built from listLabels, in order.
                    String id = listLabels.get(i).getId();
                    String dictValue = listLabels.get(i).getDictValue();
                    sb.append(id).append(",");
                    sb2.append(dictValue).append(",");
                }
            }
        }
        String ids = null;
        String values = null;
        if (sb.length() != 0) {
            ids = sb.substring(0, sb.length() - 1);
        }
        if (sb2.length() != 0) {
            values = sb2.substring(0, sb2.length() - 1);
        }
        return new String[]{ids, values};
    }

    /**
     * Starts the upload chain; when the upload succeeds, it continues into CheckBeforeSaveTask.
     */
    private void uploadAttachment() {
        new UploadTask().execute();
    }

    /**
     * Shows a loading dialog while uploading, then either records the upload id and moves on to
     * the pre-save check, or shows an error toast.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        private String randomBillId, mResultMsg;
        private LoadingDialog loadingDialog3;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The id is the current time in milliseconds plus a random offset from 0 to 999,
                // made into a string. For example, 1700000000000 plus 42 gives "1700000000042".
                randomBillId = "" + (System.currentTimeMillis() + new Random().nextInt(1000));
                List<File> photos = new ArrayList<>();
                List<File> otherFiles = new ArrayList<>();
                for (FileUri fileUri : uris) {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();
                    // Images are resolved to a file system path through PhotoUtils so Luban can
                    // read them. Other files are built directly from the Uri's string form.
                    if (fileType == 0) {//图片
                        File file = new File(PhotoUtils.getPath(OrderingActivity.this, uri));
                        photos.add(file);
                    } else {//其他文件
                        File file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }
                // Luban compresses the photos synchronously on this background thread; files
                // smaller than the ignoreBy threshold of 150 are passed through uncompressed.
                List<File> files = Luban.with(OrderingActivity.this).load(photos).ignoreBy(150).get();
                // Images and other files are uploaded together under randomBillId with the
                // business type RETAIL_ORDER.
                String response = OkHttpUtils.upload(randomBillId, "RETAIL_ORDER", files, otherFiles);
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg for the toast, and any exception, such as a JSON parse or IO error,
                // falls through to return false with no message.
                if (json.getInt("resultcode") == 200) {
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog3.dismiss();
            if (success) {
                // Assigned on the main thread before the check task starts, so that task can read
                // the attachment id.
                presetBillId = randomBillId;
                new CheckBeforeSaveTask().execute();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // Server messages stay on screen longer than the generic error.
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches a saved bill by id and type through the common/getBill endpoint and prints it when
     * the fetch succeeds. The id and type are captured in final fields when the task is built.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private PrintOrder order;
        private String mResultMsg;
        private final String printBillId;
        private final String printBillType;

        OrderInfoTask(String printBillId, String printBillType) {
            this.printBillId = printBillId;
            this.printBillType = printBillType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setOnTouchOutside(false) keeps the dialog from being dismissed by an outside tap
            // while the bill is being fetched.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request envelope has requrl naming the endpoint, bizparams.data carrying the
                // query, and sysparams carrying the company code, platform, token and user id from
                // MainActivity.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billId", printBillId);
                obj1.put("billType", printBillType);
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
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject object12 = json.getJSONObject("returndata").getJSONObject("data");
                    if (object12 == null) {
                        return true;
                    }
                    // order stays null unless parsing succeeds, and onPostExecute prints only a
                    // non-null order.
                    order = GsonUtils.gsonToBean(object12.toString(), PrintOrder.class);
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                    return false;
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
                if (order != null) {
                    sendDataToPrinter(order);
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
     * Request code 911 is the location request from bluetoothPermissions, and a denial only shows
     * a toast. Any other code is handled as a camera request: when granted, the scanner opens with
     * the request code passed as its "index" extra and result code 60.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 911) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                android.widget.Toast.makeText(this, "用户拒绝了权限", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent it = new Intent(OrderingActivity.this, CaptureActivity.class);
                it.putExtra("index", requestCode);
                startActivityForResult(it, 60);
            } else {
                BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Requests coarse location only when it is not yet granted, and the answer arrives under code
     * 911. Bluetooth device discovery needs this permission on recent Android versions.
     */
    private void bluetoothPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    }, 911);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so the check prevents EventBus from
        // throwing on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs on every start, so returning from the enable-Bluetooth prompt gets another chance
        // to create the chat service.
        initBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the chat service on destroy releases the printer connection held by this
        // screen.
        EventBus.getDefault().unregister(this);
        if (mChatService != null) {
            mChatService.stop();
        }
    }

    /**
     * An absent adapter means no Bluetooth hardware, and the user only gets a toast. A disabled
     * adapter triggers the system enable prompt with REQUEST_ENABLE_BT. The chat service is created
     * only when Bluetooth is already on and no service exists yet.
     */
    private void initBluetooth() {
        if (mBluetoothAdapter == null) {
            android.widget.Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else if (mChatService == null) {
                setupChat();
            }
        }
    }

    /**
     * Returns true only when an adapter exists and is enabled. Otherwise it opens the enable
     * prompt without waiting for the result and returns false, so the caller has to try again
     * after the user turns Bluetooth on.
     */
    private boolean isOpenBluetooth() {
        if (mBluetoothAdapter == null) {
            android.widget.Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", android.widget.Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enabler);
                android.widget.Toast.makeText(getApplicationContext(), "请先打开蓝牙", android.widget.Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
    }

    private void setupChat() {
        mChatService = new BluetoothChatService(this, mHandler);
    }

    private void sendDataToPrinter(PrintOrder orderInfo) {
        if (null != mChatService && mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            android.widget.Toast.makeText(this, "没有连接打印设备", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("打印数据已发送,请等待一下不要多次点击")
                .setPositiveButton("确定", null)
                .create().show();
        try {
            PrintBillsUtils.printOrderInfo(this, mChatService, orderInfo);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconnects to the printer address saved under "BluetoothAddress", and only does so when the
     * phone has at least one bonded device. With no saved address the default empty string fails
     * checkBluetoothAddress, so nothing happens.
     */
    private void getPairedDevice() {
        //查询已配对设备
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            //保存的前一次注册的设备
            String bluetoothAddress = sp.getString("BluetoothAddress", "");
            if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {//检查一下mac地址
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
                if (bluetoothDevice != null) {
                    // Wraps the address in an Intent so the same connectDevice used for the device
                    // list result can be reused.
                    Intent intent = new Intent();
                    intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, bluetoothAddress);
                    connectDevice(intent, true);
                }
            }
        }
    }

    /**
     * Same reconnect steps as getPairedDevice, but reports whether a connection attempt was
     * started, so the caller can fall back to something else when it returns false.
     */
    private boolean hasPairedDevice() {
        //查询已配对设备
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            //保存的前一次注册的设备
            String bluetoothAddress = sp.getString("BluetoothAddress", "");
            if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {//检查一下mac地址
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
                if (bluetoothDevice != null) {
                    Intent intent = new Intent();
                    intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, bluetoothAddress);
                    connectDevice(intent, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates the address, shows the connecting dialog, creates the chat service if it is
     * missing, and starts an asynchronous connect. It reads getExtras() directly, so the Intent
     * must carry the address extra.
     */
    private void connectDevice(Intent data, boolean secure) {
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {//检查一下mac地址
            android.widget.Toast.makeText(this, "非常规蓝牙设备MAC地址！", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            // Keeps a reference to the dialog so it can be dismissed once the connection attempt
            // reports back.
            mProgressDialog = ProgressDialog.show(this, "", "正在连接...");
            device = mBluetoothAdapter.getRemoteDevice(address);
            if (mChatService == null) {
                mChatService = new BluetoothChatService(this, mHandler);
            }
            mChatService.connect(device, secure);
        }
    }

    /**
     * Loads the dictionary entries for the outbound-method type and picks the first one marked as
     * default to fill the retail way field.
     */
    private class GetDefaultSaleWayTask extends AsyncTask<Void, Void, SaleWay> {
        private String mResultMsg;
        private LoadingDialog loadingDialog3;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected SaleWay doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "出库方式");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject object1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = object1.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        SaleWay way = GsonUtils.gsonToBean(obj.toString(), SaleWay.class);
                        // Returns the first entry whose isDefault is 1. If none is marked as
                        // default, null comes back with no message, and the field is left
                        // unchanged without a toast.
                        if (way.getIsDefault() == 1) {
                            return way;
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
            loadingDialog3.dismiss();
            if (saleWay != null) {
                // Keeps both the id and the display name; the id is what the order carries, and
                // the name is what the field shows.
                retailWayId = saleWay.getId();
                retailWayName = saleWay.getDictValue();
                tv_retailWay.setText(retailWayName);
            } else {
                if (!TextUtils.isEmpty(mResultMsg)) {
                    Toast.makeText(OrderingActivity.this, mResultMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	/*
	 * Drives the retail-order entry screen through a chain of background requests that all post the
	 * same JSON envelope (requrl, bizparams, sysparams) through OkHttpUtils.post(1, ...) and treat
	 * resultcode 200 as success. BillFieldConfigInfoTask runs first: it loads the per-field
	 * configuration, applies display and edit status to each field, adds the first product row, and
	 * then optionally starts an IMEI lookup and the label request. FuzzyMatchingIMEITask resolves a
	 * partial IMEI and fixes the order's company after the first hit. AllMenuTask checks the user's
	 * menu list for the receipt permission before handing the bill to ReceiptMoneyUpdateActivity. The
	 * tasks share state through the outer fields, which their background threads write and their
	 * onPostExecute methods read on the UI thread.
	 */

	private class LabelsInfoTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
		        JSONObject dataParams = new JSONObject();
		        dataParams.put("isEffective", MainActivity.isEffective);
		        dataParams.put("reportCode", "FromAndroid");
		        dataParams.put("dictTypeName", "会员标签");
		        JSONObject sysParams = new JSONObject();
		        sysParams.put("gsdm", MainActivity.gsdm);
		        sysParams.put("platform", "003");
		        sysParams.put("token", MainActivity.token);
		        sysParams.put("userid", MainActivity.userId);
		        JSONObject bizParams = new JSONObject();
		        bizParams.put("data", dataParams);
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.put("requrl", "dictionary/getDictListByTypeName");
		        jsonObject.put("bizparams", bizParams);
		        jsonObject.put("sysparams", sysParams);
				// Any failure while posting or parsing, including a missing key, is caught and
				// returns false with mResultMsg still null.
				String response =  OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if ( resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Each entry goes through Gson via its JSON text, so Dictionary only gets the
					// fields Gson can map by name.
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Dictionary dict = GsonUtils.gsonToBean(item.toString(), Dictionary.class);
						listLabels.add(dict);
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
				// Both the ids and the names must be present before the existing selection is
				// restored.
				if (TextUtils.isEmpty(labelIds) || TextUtils.isEmpty(labelNames)) {
					setDefaultChoiceLabels(0, null);
				} else {
					setDefaultChoiceLabels(1, labelNames);
				}
			} else {
				// mResultMsg is only set for a non-200 reply; exceptions leave it empty, which
				// gives the generic short toast instead of the server's message.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,Toast.LENGTH_LONG);
				} 
			}
		}

		@Override
		protected void onCancelled() { 
		}
	}

	/**
	 * First request of the screen, and the one that triggers every later setup step once it
	 * succeeds.
	 */
	private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
		        JSONObject dataParams = new JSONObject();
		        dataParams.put("reportCode", "FromAndroid");
		        // menuUrl selects which bill's field configuration the server returns, here the
		        // retail order page.
		        dataParams.put("menuUrl", "web/retail/retailOrder.jsp?type=RETAIL_ORDER");
		        JSONObject sysParams = new JSONObject();
		        sysParams.put("gsdm", MainActivity.gsdm);
		        sysParams.put("platform", "003");
		        sysParams.put("token", MainActivity.token);
		        sysParams.put("userid", MainActivity.userId);
		        JSONObject bizParams = new JSONObject();
		        bizParams.put("data", dataParams);
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.put("requrl", "billFieldConfig/queryGrid");
		        jsonObject.put("bizparams", bizParams);
		        jsonObject.put("sysparams", sysParams);
				String response =  OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Replaced on each success, so configs from an earlier run are not kept.
					listConfigs = new HashMap<>();
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject item = jsonArray.getJSONObject(i);
						BillFieldConfig config = GsonUtils.gsonToBean(item.toString(), BillFieldConfig.class);
						// System fields are forced on: a flag of 1 with a tag of 0 becomes tag 1,
						// e.g. displayIsSystem 1 and displayTag 0 make the field shown; non-system
						// tags are kept as sent.
						if (config.getDisplayIsSystem() == 1 && config.getDisplayTag() == 0) config.setDisplayTag(1);
						if (config.getRequiredIsSystem() == 1 && config.getRequiredTag() == 0) config.setRequiredTag(1);
						if (config.getEditIsSystem() == 1 && config.getEditTag() == 0) config.setEditTag(1);
						
	        			// Appending "" makes the key plain text; when two configs produce the same
	        			// key, the later one replaces the earlier.
	        			String fieldType = config.getFieldType() + "";
	        			String fieldSecondType = config.getFieldSecondType()+ "";
	        			String key = fieldType + fieldSecondType + config.getFieldName();
	        			listConfigs.put(key, config);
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
			// Cleared after dismissal so this task keeps no reference to the finished dialog.
			loadingDialog = null;
			if (success) {
	        	// A successful reply with no rows only shows a toast; no fields, product row or
	        	// follow-up requests are set up.
	        	if (listConfigs == null || listConfigs.isEmpty()) {
	        		Toast.makeText(OrderingActivity.this, "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
	        	} else {
		    		// Per-field display and edit status is applied first, then the member and
		    		// base-info sections, then one product row, so later steps see the final
		    		// layout.
		    		Iterator<Map.Entry<String, BillFieldConfig>> entrys =  listConfigs.entrySet().iterator();  
		    		while(entrys.hasNext()) {  
		    		    Map.Entry<String, BillFieldConfig> entry = entrys.next();  
		    			String key = entry.getKey();
		    			BillFieldConfig config = entry.getValue();
		    			int displayTag = config.getDisplayTag();
		    			int editTag = config.getEditTag();
		    			setVisibleAndEditStatus(key, displayTag, editTag);  
		    		} 
		    		setMemberInfoVisibility();
		    		setBaseInfoVisibility();	
		    		addProductViewItem(null); // start with one product row
					// An IMEI passed in at launch is looked up for row 0, the row that was just
					// added.
					String imei = it.getStringExtra("imei");
					if(!TextUtils.isEmpty(imei)) {
						new QueryImeiTask(0, imei).execute();
					}
					//	异步请求标签数据
					if (llyt_labels.getVisibility() == View.VISIBLE) {
						new LabelsInfoTask().execute();
					}
	        	}
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() { 
		}
	}
    /**
     * Checks the receipt permission by scanning the user's menu list, then moves the saved bill on
     * to the receipt screen.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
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
				// bigGsdm and gsdm are both filled from the same MainActivity.gsdm value.
				sysParams.put("bigGsdm", MainActivity.gsdm);
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", new JSONObject());
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "user/getMenuList"); 
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				String response =  OkHttpUtils.post(1, jsonObject.toString());

				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Every menu item is checked; one item whose name matches the receipt literal
					// is enough, and an item without menuName throws, failing the whole request.
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject item = jsonArray.getJSONObject(i);
						String menuName = item.getString("menuName");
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
					// With the permission granted, an empty billId stops the hand-off and leaves
					// this screen open.
					if (TextUtils.isEmpty(billId)) {
						Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
						
					} else {
						// Only a dialog that is still showing is dismissed and released; a hidden
						// one keeps its reference.
						if (successDialog != null) {
							if (successDialog.isShowing()) {
								successDialog.dismiss();
								successDialog = null;
							}
						}
		                // Strips the currency sign from the displayed total, e.g. "￥128.00"
		                // becomes "128.00".
		                String amounts = tv_totalMoney.getText().toString().replace("￥", "");
		                // This local Intent hides the field of the same name; the field is not
		                // changed.
		                Intent it = new Intent(OrderingActivity.this, ReceiptMoneyUpdateActivity.class);
		                it.putExtra("isFromOrder", true);
		                it.putExtra("billId", billId);
		                it.putExtra("amounts", amounts);
		                it.putExtra("billType", "RETAIL_ORDER");
		                it.putExtra("companyId", companyId);
		                it.putExtra("mobilePhone", mobilePhone2);
		                it.putExtra("scoreVerify", scoreVerify);
		                startActivity(it);
						// Finishing removes the order screen, so Back from the receipt screen does
						// not return to this order.
						finish();
	                }
				} else {
					Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
    /**
     * index ties the lookup to one product row, and et_imei is the input cleared when the request
     * fails.
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
		private String mResultMsg;
        private String companyName;
        private final int index;
        private String inputIMEI;
        private EditText et_imei;
        private LoadingDialog loadingDialog;
        private ArrayList<String> listFuzzyImeis = new ArrayList<String>();
		FuzzyMatchingIMEITask(Integer index, EditText et_imei) {
            this.index = index;
            this.et_imei = et_imei;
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
				// The text in params[0] is sent as typed; the server returns every IMEI that
				// matches it.
				inputIMEI = params[0];
				JSONObject dataParams = new JSONObject();
				dataParams.put("isEffective", MainActivity.isEffective);
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("queryTag", 0);
				dataParams.put("imei", inputIMEI);
				dataParams.put("fromTag", 3); 
            	// After the first successful match, later lookups are limited to the company fixed
            	// by that match.
            	if (!isFirstScan) {
            		dataParams.put("companyId", companyId);
            	}
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", dataParams);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				String response =  OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
	                JSONArray jsonArray = returndata.getJSONArray("data");
	                // companyId and companyName are taken from each item in turn, so the last item
	                // carrying them wins; an item without imei throws and fails the request.
	                for (int i = 0; i < jsonArray.length(); i ++) {
	                    JSONObject item = jsonArray.getJSONObject(i);
	                    if (item.has("companyId")) {
	                        companyId = item.getString("companyId");
	                    }
	                    if (item.has("companyName")) {
	                        companyName = item.getString("companyName");
	                    }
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
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				// No matches leaves isFirstScan and the company display unchanged, so the next
				// scan is still unrestricted.
				if(listFuzzyImeis.size() == 0){
					BaseTools.showToast(OrderingActivity.this, "无匹配串号！", Toast.LENGTH_SHORT);
                } else {
                    // From here on the company is fixed: the checkbox is hidden and the company is
                    // shown as plain text.
                    isFirstScan = false;
                    cb_company.setText(companyName);
                    tv_company.setText(companyName);
                    cb_company.setVisibility(View.GONE); 
                    tv_company.setVisibility(View.VISIBLE);
                    // One match is queried straight away for this row; several matches open a
                    // chooser that is given the row index.
                    if(listFuzzyImeis.size() == 1){
                        String matchIMEI = listFuzzyImeis.get(0);
						new QueryImeiTask(index, matchIMEI).execute();
                    } else {
                        String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                        for (int i = 0; i < listFuzzyImeis.size(); i ++) {
                            fuzzyImeis[i] = listFuzzyImeis.get(i);
                        }
                        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1, index, 1);
                        singleChoiceDialog.setTitleShow(true);
                        singleChoiceDialog.setTitle("选择串号");
                        singleChoiceDialog.show(getSupportFragmentManager(), "SingleChoiceDialog");
                    }
                }
			} else {
                // The typed IMEI is cleared on any failure, so the user re-enters it instead of
                // resubmitting it.
                et_imei.setText(null);
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(OrderingActivity.this, "请求出错", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(OrderingActivity.this, mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}

		/**
		 * Cancellation leaves the loading dialog as it is, because nothing is done here.
		 */
		@Override
		protected void onCancelled() {
		}
	}

    /*
     * Builds a retail order from the form and sends it to the server in two steps. QueryImeiTask looks
     * up a scanned serial for one product row in llyt_products and fills that row from the reply. It
     * also takes the company from the reply; after the first lookup that returns one, later lookups
     * are limited to that company. CheckBeforeSaveTask reads the form fields and serialises the header
     * fields plus the four detail lists into a pre-save check. Depending on the returned flag, it
     * starts CommitTask, asks for confirmation through a ClearDialog, or shows the server's message.
     * Both tasks wrap their payload as requrl, bizparams.data and sysparams, and post it with
     * OkHttpUtils.post(1, ...).
     */

    /**
     * Runs the server pre-save check; the reply's flag picks the next step: 0 commits, 1 asks the
     * user to confirm, anything else shows the server message.
     */
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String phone;
        private String cardNo;
        private String birthday;
        private String cardTypeId;
        private String cardTypeName;
        private String couponCode;
        private String idcard;
        private String consumePoints;
        //返回数据
        private String msg;
        private int flag;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // Form values are read here, on the UI thread, because doInBackground runs on a worker
            // thread. Spaces are stripped from phone, card, birthday, card type and id fields,
            // while points and coupon code are sent exactly as typed.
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
            couponCode = et_couponCode.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Cancellation is checked only once, before the request is built; a cancel after this
            // point does not stop the network call.
            if (isCancelled()) {
                return result;
            }
            try {
                //data参数
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                //head
                JSONObject head = new JSONObject();
                head.put("businessDate", businessDate);
                head.put("createrId", MainActivity.userId);
                head.put("companyId", companyId);
                head.put("name", memberName);
                // A masked number (containing '*') is replaced by the unmasked one
                if (!TextUtils.isEmpty(mobilePhone) && mobilePhone.contains("*"))
                    head.put("mobilePhone", mobilePhone2);
                else head.put("mobilePhone", mobilePhone);
                head.put("memberId", memberId);
                // Sent as the raw text of the points field, so an empty field gives an empty
                // string, not zero.
                head.put("consumePoints", consumePoints);
                head.put("remark", headRemark);
                head.put("cardNo", cardNo);
                // Omitted rather than sent as -1 when no sex was ever chosen.
                if (sex != -1) {
                    head.put("sex", sex);
                }
                head.put("birthday", birthday);
                head.put("cardTypeId", cardTypeId);
                head.put("cardTypeName", cardTypeName);
                head.put("idcard", idcard);
                head.put("phone", phone);
                head.put("companyCCId", companyCCId);
                head.put("labelIds", labelIds);
                head.put("labelNames", labelNames);
                head.put("retailWayName", retailWayName);
                head.put("retailWayId", retailWayId);
                head.put("presetBillId", presetBillId);
                head.put("guiderName",guiderName);
                head.put("guiderPhone",guiderPhone);
                // The key is spelled "vipflag" in lower case, unlike the field name.
                head.put("vipflag",vipFlag);
                head.put("couponCode",couponCode);
                head.put("scoreVerify",scoreVerify);
                data.put("head", head);

                //productDetails
                JSONObject productDetails = new JSONObject();
                JSONArray addDetails = new JSONArray();
                // Each product row sends its own imei, price, quantity and amount, plus warehouse
                // and up to two salespeople.
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("imei", rd.getImei());
                    jo.put("unitPrice", rd.getUnitPrice());
                    jo.put("qty", rd.getQty());
                    jo.put("amounts", rd.getAmounts());
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("warehouseId", rd.getWarehouseId());
                    jo.put("warehouseName", rd.getWarehouseName());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    jo.put("productMark", rd.getProductMark());
                    addDetails.put(jo);
                }
                // A section is attached only when its list has entries; an empty list leaves the
                // whole section out instead of sending an empty addDetails array.
                if (productLists.size() != 0) {
                    productDetails.put("addDetails", addDetails);
                    data.put("productDetails", productDetails);
                }

                //mbpackDetails
                JSONObject mbpackDetails = new JSONObject();
                JSONArray addDetails2 = new JSONArray();
                // Combo lines always send qty 1 and reuse amounts as unitPrice, so price times
                // quantity always equals amounts; for example, amounts 99 gives unitPrice 99 and
                // qty 1.
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("qty", 1);
                    jo.put("unitPrice", rd.getAmounts());
                    jo.put("amounts", rd.getAmounts());
                    jo.put("settleAmounts", rd.getSettleAmounts());
                    jo.put("point", rd.getPoint());
                    jo.put("keyPhone", rd.getKeyPhone());
                    jo.put("mbpackCustTypeName", rd.getMbpackCustTypeName());
                    jo.put("mbpackCustTypeId", rd.getMbpackCustTypeId());
                    jo.put("openningDate", rd.getOpenningDate());
                    jo.put("endingDate", rd.getEndingDate());
                    jo.put("ccTypeId", rd.getCcTypeId());
                    jo.put("ccTypeName", rd.getCcTypeName());
                    jo.put("supplierCustId", rd.getSupplierCustId());
                    jo.put("supplierCustName", rd.getSupplierCustName());
                    jo.put("relevanceImei", rd.getRelevanceImei());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    jo.put("policyProductId",rd.getPolicyProductId());
                    // The request key is "schemaId", filled from getSchemeId().
                    jo.put("schemaId",rd.getSchemeId());
                    addDetails2.put(jo);
                }
                if (comboLists.size() != 0) {
                    mbpackDetails.put("addDetails", addDetails2);
                    data.put("mbpackDetails", mbpackDetails);
                }

                //stageDetails
                JSONObject stageDetails = new JSONObject();
                JSONArray agemeArray = new JSONArray();
                // Installment lines send qty 1 with settleAmounts and commRate only; no unitPrice
                // or amounts are included.
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("settleAmounts", rd.getSettleAmounts());
                    jo.put("qty", 1);
                    jo.put("keyPhone", rd.getKeyPhone());
                    jo.put("commRate", rd.getCommRate());
                    jo.put("relevanceImei", rd.getRelevanceImei());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    agemeArray.put(jo);
                }
                if (installmentLists.size() != 0) {
                    stageDetails.put("addDetails", agemeArray);
                    data.put("stageDetails", stageDetails);
                }

                //assuranceDetails
                JSONObject assuranceDetails = new JSONObject();
                JSONArray insuranceArray = new JSONArray();
                // Assurance lines fix qty at 1 but keep the item's own unitPrice and amounts, and
                // repeat the creating user id on every line.
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("qty", 1);
                    jo.put("unitPrice", rd.getUnitPrice());
                    jo.put("amounts", rd.getAmounts());
                    jo.put("settleAmounts", rd.getSettleAmounts());
                    jo.put("keyPhone", rd.getKeyPhone());
                    jo.put("createrId", MainActivity.userId);
                    jo.put("relevanceImei", rd.getRelevanceImei());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    jo.put("policyProductId",rd.getPolicyProductId());
                    insuranceArray.put(jo);
                }
                if (assuranceLists.size() != 0) {
                    assuranceDetails.put("addDetails", insuranceArray);
                    data.put("assuranceDetails", assuranceDetails);
                }

                //sysparams
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                //bizParams
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject request = new JSONObject();
                request.put("requrl", "retailOrder/checkBeforeSave");
                request.put("bizparams", bizparams);
                request.put("sysparams", sysParams);

                // Blocking network call, allowed here because it runs off the UI thread. A failed
                // request, a reply that is not JSON or a missing key throws into the catch below.
                // The task then returns false with mResultMsg still empty, which produces the
                // generic error toast.
                String json = OkHttpUtils.post(1, request.toString());
                JSONObject jsonObject = new JSONObject(json);
                // Only resultcode 200 counts as success; any other code carries the server's
                // resultmsg back to the UI.
                int resultcode = jsonObject.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject returndata = jsonObject.getJSONObject("returndata");
                    JSONObject datas = returndata.getJSONObject("data");
                    // msg is optional in the reply, but flag is required; getInt throws when flag
                    // is missing, so result stays false.
                    if (datas.has("msg")) {
                        msg = datas.getString("msg");
                    }
                    flag = datas.getInt("flag");
                    result = true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The loading dialog is dismissed before any branch, so it never stays on screen over
            // the dialogs or toasts shown below.
            loadingDialog.dismiss();
            if (result) {
                // flag 0 means the check passed, so the commit starts at once without asking the
                // user.
                if (flag == 0) {
                    new CommitTask().execute();
                } else if (flag == 1) {
                    // flag 1 shows the server's msg in a ClearDialog with type 4 and two buttons,
                    // "back to edit" and "continue saving"; the activity receives the user's
                    // choice as the dialog's OnExecuteListener.
                    ClearDialog clearDialog = ClearDialog.newInstance(4,
                            getString(R.string.dialog_prompt),
                            msg);
                    clearDialog.setNegativeButtonText("返回修改");
                    clearDialog.setPositiveButtonText("继续保存");
                    clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                } else {
                    // Any other flag only displays msg, which is null when the server omitted it.
                    BaseTools.showToastCenter(getApplicationContext(), msg, Toast.LENGTH_LONG);
                }
            } else {
                // An empty mResultMsg means an exception, not a server refusal, so a generic short
                // toast is shown; otherwise the server text is shown for longer.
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
     * Looks up one serial and writes the first-found product data into the product row at position
     * index of llyt_products.
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private int index;
        private String mResultMsg;
        private ImeiInfo imeiInfo;
        private String imei;

        /**
         * index is the row's position in llyt_products when the task was created; the result is
         * written to whatever child is at that position when the reply arrives.
         */
        QueryImeiTask(int index, String imei) {
            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                //data参数
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // The lookup date is always today's device date in yyyy-MM-dd form, not the
                // order's businessDate field.
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                data.put("imei", imei);
                data.put("queryTag", 0);
                data.put("fromTag", 3);
                // After a scan has fixed the company, every later lookup is scoped to companyId.
                if(!isFirstScan){
                    data.put("companyId",companyId);
                }

                //sysparams
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                //bizparams
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jo = new JSONObject();
                jo.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jo.put("bizparams", bizparams);
                jo.put("sysparams", sysParams);

                String json = OkHttpUtils.post(1, jo.toString());
                JSONObject jsonObject = new JSONObject(json);
                int resultcode = jsonObject.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject returndata = jsonObject.getJSONObject("returndata");

                    JSONArray datasArr = returndata.getJSONArray("data");
                    // An empty data array still counts as success with imeiInfo left null, which
                    // onPostExecute reports as "serial does not exist" and uses to reset the row.
                    if (datasArr == null || datasArr.length() == 0) {
                        return true;
                    }
                    // Each element overwrites imeiInfo, so only the last entry is kept; with three
                    // matches, the third one fills the row.
                    for (int i = 0; i < datasArr.length(); i++) {
                        JSONObject datas = datasArr.getJSONObject(i);
                        imeiInfo = GsonUtils.gsonToBean(datas.toString(), ImeiInfo.class);
                    }
                    result = true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Guarded because the dialog may already be gone by the time the reply arrives.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // getChildAt returns null for an index out of range; in that case nothing is updated
            // and no message is shown, even on failure.
            View view = llyt_products.getChildAt(index);
            if (view != null) {
                EditText et_imei = view.findViewById(R.id.item_ordering_product_tv_imei);
                TextView tv_product = view.findViewById(R.id.item_ordering_product_tv_product);
                TextView tv_productId = view.findViewById(R.id.item_ordering_product_tv_product_id);
                EditText et_price = view.findViewById(R.id.item_ordering_product_et_price);
                EditText et_qty = view.findViewById(R.id.item_ordering_product_et_qty);
                TextView tv_amount = view.findViewById(R.id.item_ordering_product_tv_amount);
                TextView tv_warehouse = view.findViewById(R.id.item_ordering_product_tv_warehouse);
                TextView tv_warehouseId = view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
                TextView tv_mark = view.findViewById(R.id.item_ordering_product_tv_product_mark);
                TextView tv_imeiStatus = view.findViewById(R.id.item_ordering_product_tv_imei_status);

                if (result) {
                    if (imeiInfo != null) {
                        et_imei.setText(imeiInfo.getImei());
                        tv_product.setText(imeiInfo.getProductFullName());
                        tv_productId.setText(imeiInfo.getProductId());
                        // The price is formatted through ArithUtils.format4 with 2 as its first
                        // argument before it fills the editable price field.
                        et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                        et_qty.setText("" + imeiInfo.getQty());
                        tv_warehouse.setText(imeiInfo.getWarehouseName());
                        tv_warehouseId.setText(imeiInfo.getWarehouseId());
                        tv_mark.setText(BaseTools.getStringProductMark(imeiInfo.getProductMark()));
                        tv_imeiStatus.setText(imeiInfo.getImeiStatusName());
                        // The product is now set by the serial, so manual product choice is
                        // disabled while the serial field stays editable.
                        tv_product.setEnabled(false);
                        et_imei.setEnabled(true);
                        et_imei.setHint(getString(R.string.hint_input_imei));
                        // companyId takes the returned value even when it is null. Only a non-null
                        // id ends first-scan mode and swaps the company checkbox for a fixed
                        // company label.
                        companyId = imeiInfo.getCompanyId();
                        if(imeiInfo.getCompanyId()!=null){
                            isFirstScan = false;
                            String name = imeiInfo.getCompanyName();
                            cb_company.setText(name);
                            tv_company.setText(name);
                            cb_company.setVisibility(View.GONE);
                            tv_company.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No match was found, so the row is reset to a blank main product: qty
                        // "1", mark "主商品", and the product picker enabled again.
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
                        tv_mark.setText("主商品");
                        tv_imeiStatus.setText(null);
                        // The serial field is re-enabled and its hint restored only if it was
                        // disabled, so an already enabled field is left alone.
                        if (!et_imei.isEnabled()) {
                            et_imei.setEnabled(true);
                            et_imei.setHint(getString(R.string.hint_input_imei));
                        }
                    }
                } else {
                    // On failure, manual product choice is always allowed again. The serial text
                    // is cleared only when the server message says the serial does not exist; any
                    // other message keeps what was typed.
                    tv_product.setEnabled(true);
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                    } else {
                        if (mResultMsg.contains("串号不存在")) {
                            et_imei.setText(null);
                            if (!et_imei.isEnabled()) {
                                et_imei.setEnabled(true);
                                et_imei.setHint(getString(R.string.hint_input_imei));
                            }
                        }
                        BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        /**
         * Does nothing on cancel; onPostExecute is not called for a cancelled task, so the row is
         * left unchanged.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /*
     * Submits a retail sale order, built from the activity's form views, header fields and four detail
     * lists, to a backend, and then starts approval when the saved bill needs it. CommitTask reads the
     * views on the UI thread in onPreExecute and builds a nested request envelope (requrl,
     * bizparams.data, sysparams) in the background. It posts that request and, on success, stores the
     * returned billId and billType in the activity's fields. Its onPostExecute uses the audit status
     * and flow name to choose between running BillApproveTask, showing the free-audit dialog and
     * showing the success dialog. BillApproveTask reads the shared billId and billType, so it is only
     * meaningful after a successful save. Both tasks keep a LoadingDialog up during the request and
     * turn a non-200 resultcode or any exception into a toast.
     */
    /**
     * Order-entry screen whose fields are the shared state the two nested tasks read and write; both
     * tasks are inner classes, so they reach these fields directly rather than receiving them as
     * parameters.
     */

    /**
     * Posts retailOrder/billApprove for the bill held in billId and billType, and reports true
     * only when the response's resultcode is 200.
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Both are null when the task is started from CommitTask; org.json's put removes a key
         * whose value is null, so such a request carries no freeApproveTag or freeApproveUserId at
         * all.
         */
        private String freeApproveTag, freeApproveUserId;

        BillApproveTask(String freeApproveTag, String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            // The dialog is shown on the UI thread before the request and is dismissed in
            // onPostExecute, whatever the outcome.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("billId", billId);
                obj1.put("billType", billType);
                obj1.put("approveTag", 0);
                obj1.put("freeApproveTag", freeApproveTag);
                obj1.put("freeApproveUserId", freeApproveUserId);

                JSONObject obj3 = new JSONObject();
                // The approve request carries bigGsdm as well as gsdm, both taken from
                // MainActivity.gsdm; the saveBill request sends only gsdm.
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

                // A response that is not JSON or has no resultcode throws here; the catch below
                // then returns false with mResultMsg still null, so the user sees the generic
                // error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    return true;
                } else {
                    // getString throws if resultmsg is missing, which ends in the same
                    // generic-error path.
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
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                // Approval was accepted, so the flow ends at the success dialog.
                showSucceededDialog2();
            } else {
                // An empty message means an exception occurred or the server gave no message, so
                // the fixed generic text is shown instead.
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
     * Saves the order through retailOrder/saveBill, then decides from the returned head whether
     * approval must follow.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * A snapshot of the form taken on the UI thread, so doInBackground never touches views.
         */
        private String phone, cardNo, birthday, cardTypeName, cardTypeId, idcard, consumePoints, couponCode;
        private String flowName;
        /**
         * Stays 0 unless a successful response sets it, and 0 leads to the success dialog rather
         * than approval.
         */
        private int auditStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // Spaces are stripped from the identity fields, so a phone typed as "138 0013 8000" is
            // sent as "13800138000"; the points and coupon fields keep their raw text.
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            // This writes the activity's sex field, not a task field, so doInBackground reads it
            // through the outer instance.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) sex = 1;
            else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) sex = 0;
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            consumePoints = et_use_points.getText().toString();
            couponCode = et_couponCode.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it starts sends nothing.
            if (isCancelled()) return false;

            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("businessDate", businessDate);
                obj4.put("createrId", MainActivity.userId);
                obj4.put("companyId", companyId);
                obj4.put("name", memberName);
                // A masked number (containing '*') is replaced by the unmasked one
                if (!TextUtils.isEmpty(mobilePhone) && mobilePhone.contains("*"))
                    obj4.put("mobilePhone", mobilePhone2);
                else obj4.put("mobilePhone", mobilePhone);
                obj4.put("memberId", memberId);
                // Sent as the raw string from the field, which is empty when no points were
                // entered.
                obj4.put("consumePoints", consumePoints);
                obj4.put("remark", headRemark);

                obj4.put("cardNo", cardNo);
                if (sex != -1) obj4.put("sex", sex);
                obj4.put("birthday", birthday);
                obj4.put("cardTypeId", cardTypeId);
                obj4.put("cardTypeName", cardTypeName);
                obj4.put("idcard", idcard);
                obj4.put("phone", phone);
                obj4.put("companyCCId", companyCCId);
                obj4.put("labelIds", labelIds);
                obj4.put("labelNames", labelNames);
                obj4.put("retailWayName", retailWayName);
                obj4.put("retailWayId", retailWayId);
                obj4.put("presetBillId", presetBillId);
                obj4.put("guiderName", guiderName);
                obj4.put("guiderPhone", guiderPhone);
                // Keys must match the server names exactly, so this one is "vipflag" even though
                // the field is vipFlag.
                obj4.put("vipflag", vipFlag);
                obj4.put("couponCode", couponCode);
                obj4.put("scoreVerify", scoreVerify);

                obj1.put("head", obj4);

                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                // Handset rows carry their own imei, quantity and unit price, unlike the other
                // three sections.
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    JSONObject obj = new JSONObject();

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
                    jsonArrays.put(obj);
                }
                // A section is added only when its list has rows, so an empty list sends no
                // productDetails key instead of an empty array; the same rule holds for the other
                // three sections.
                if (productLists.size() != 0) {
                    obj2.put("addDetails", jsonArrays);
                    obj1.put("productDetails", obj2);
                }

                JSONObject obj5 = new JSONObject();
                JSONArray jsonArrays5 = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    JSONObject obj = new JSONObject();

                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Combo rows always send quantity 1, with unitPrice copied from amounts; a row
                    // with amounts 99 goes out as qty 1, unitPrice 99, amounts 99.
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
                    // The request key is schemaId while the value comes from getSchemeId.
                    obj.put("schemaId", rd.getSchemeId());
                    jsonArrays5.put(obj);
                }
                if (comboLists.size() != 0) {
                    obj5.put("addDetails", jsonArrays5);
                    obj1.put("mbpackDetails", obj5);
                }

                JSONObject obj6 = new JSONObject();
                JSONArray jsonArrays6 = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    JSONObject obj = new JSONObject();

                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    // Installment rows have a fixed quantity of 1 and send settleAmounts and
                    // commRate but no unitPrice or amounts.
                    obj.put("qty", 1);

                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("commRate", rd.getCommRate());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());

                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    jsonArrays6.put(obj);
                }
                if (installmentLists.size() != 0) {
                    obj6.put("addDetails", jsonArrays6);
                    obj1.put("stageDetails", obj6);
                }

                JSONObject obj7 = new JSONObject();
                JSONArray jsonArrays7 = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    JSONObject obj = new JSONObject();

                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Assurance rows are also fixed at quantity 1, and each one repeats the
                    // current user as createrId.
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
                    jsonArrays7.put(obj);
                }
                if (assuranceLists.size() != 0) {
                    obj7.put("addDetails", jsonArrays7);
                    obj1.put("assuranceDetails", obj7);
                }


                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();

                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // Same transport call as the approve request; parse failures fall through to the
                // catch and return false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // The saved bill's head is read from returndata.data through Gson; if any part
                    // of that path is missing, an exception is thrown, the result is false and
                    // billId is not updated.
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    BillReturnData billReturnData = GsonUtils.gsonToBean(obj.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = billReturnData.getHead();
                    // These are written on the background thread; AsyncTask makes doInBackground's
                    // writes visible to onPostExecute, which reads them next.
                    billId = headBean.getBillId();
                    billType = headBean.getBillType();
                    flowName = headBean.getFlowName();
                    auditStatus = headBean.getAuditStatus();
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
                // The order is saved; committing again would save a second one.
                findViewById(R.id.ordering_btn_commit).setEnabled(false);
                // hasPermission is set before the branch so that any dialog shown below already
                // sees it.
                if (1 == MainActivity.isSystem) hasPermission = true;
                // Only audit status -1, 3 or 4 starts an approval step, and any other value goes
                // straight to the success dialog. For example, status 3 with any other flow name,
                // including null, runs BillApproveTask, while status 3 with the free-approval flow
                // name opens the free-audit dialog.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "零售单提交成功！", Toast.LENGTH_SHORT);
                    if (!"自由审批".equals(flowName)) {
                        // Runs only after a successful save, so billId and billType hold this
                        // bill; null free-approval values leave both keys out of the request.
                        new BillApproveTask(null, null).execute();
                    } else showFreeAuditDialog();
                } else showSucceededDialog2();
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
