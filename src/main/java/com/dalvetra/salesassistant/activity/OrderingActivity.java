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
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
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
import com.dalvetra.salesassistant.domain.Dictionary;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.FlowLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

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
	
	private EditText et_memberName, et_phone, et_idcard, et_memberMobile,
			et_card_no, et_use_points, et_headRemark, et_couponCode;

	private CheckBox cb_company, cb_product;
	private HashMap<String, BillFieldConfig> listConfigs = null;
	private BluetoothAdapter mBluetoothAdapter;  
	private BluetoothChatService mChatService;
	private RadioGroup rdg_sex;
	private RadioButton rbtn_man, rbtn_woman;
	private DatePickerDialog datePickerDialog;
	private Calendar calendar;
	private TextView tv_birthday, tv_card_typeId, tv_total_points,
			tv_current_points, tv_retailWay,
			tv_card_type, tv_company, tv_baseInfoTitle,
			tv_jobNumber, tv_totalMoney;
	private LinearLayout llyt_sex, llyt_birthday, llyt_cardNo, 
			llyt_vipMobile, llyt_vipName, llyt_phone, llyt_cardType, 
			llyt_idcard, llyt_totalPoints, llyt_currentPoints, 
			llyt_usePoints, llyt_headRemark, llyt_jobNumber,
			llyt_labels, llyt_retailWay, llyt_products,llyt_combos, 
			llyt_installments, llyt_assurances, llyt_couponCode;
	private RelativeLayout rlyt_vipInfo;
	private String memberName, mobilePhone2, memberId, headRemark, retailWayId,
			retailWayName, guiderName, guiderPhone, businessDate, labelIds, labelNames,
			productId, fullName;
	private Intent it;
	

	private String companyId, companyCCId, ccId;

	private int sex = -1;
	private List<RetailDetail> productLists, comboLists, assuranceLists,
			installmentLists;
	private Dialog successDialog;
	private int scoreVerify, productMark, imeiCount;
	private boolean isVerified, isFirstScan = true, hasPermission;
	/**
	 * mHandler reads printBillId and printBillType when a printer connects; if both are empty, a
	 * connection does nothing beyond saving the address.
	 */
	private String mobilePhone, billType, billId, vipFlag, printBillType, printBillId, presetBillId;
	private ArrayList<FileUri> uris;
	private FragmentHelpCompany fragmentHelpCompany;
	private FragmentHelpCustType fragmentHelpCustType;
	private ProgressDialog mProgressDialog;
	private List<Dictionary> listLabels = new ArrayList<Dictionary>();
	private FlowLayout labelsLayout;
	// 本地保存蓝牙地址
	private SharedPreferences sp;
	/**
	 * On a successful connection mHandler compares this device's address with the saved one, so it
	 * must refer to the printer being connected when message 4 arrives.
	 */
	private BluetoothDevice device;
	
	public static final String ET_TAG = "字段配置激活编辑";

	// 处理蓝牙打印服务的连接状态消息
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what 1 carries a connection state in arg1, 3 means data was sent, 4 means
			// connected and 5 means the connection failed; any other value is ignored.
			switch (msg.what) {
			case 1:
				// arg1 values 0 and 1 are both logged as no connection, 2 as connecting and 3 as
				// connected; every branch returns, so nothing after the outer switch runs.
				switch (msg.arg1) {
				case 0:
				case 1:
					Log.i("info", "无连接...");
					return;
				case 2:
					Log.i("info", "正在连接...");
					return;
				case 3:
					Log.i("info", "已连接...");
					return;
				default:
					return;
				}
			case 3:
				Log.i("info", "print3: start...已发送数据给打印机，等待打印............");
				break;
			case 4:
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
			case 5:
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

}
