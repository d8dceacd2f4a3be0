/*
 * Shows retail orders in three tabs and lets the user narrow the current tab by a free-text search
 * or by a drop-down filter panel whose values are kept in public fields, with tag recording which
 * search mode ran last. Help dialogs send their picks back over EventBus, and onMessageEvent
 * writes each pick into both a panel label and the matching id field. The same event channel
 * carries print requests: a bill is fetched from the server by OrderInfoTask and sent to a
 * Bluetooth printer through BluetoothChatService, which reports its connection state as messages
 * to mHandler. When no connection exists, the printer address saved in SharedPreferences is tried
 * first, otherwise a device list is opened, and the pending bill is printed once mHandler hears
 * that the connection succeeded.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PrintOrder;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillFrom;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillType2;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentOrder;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PrintBillsUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.PromptDialog;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Handles PromptDialog confirmations in onExecute; click and text-change callbacks are also
 * registered with this activity, and the overrides below replace or extend those from
 * BaseActivity, which also supplies tv_title and ibtn_back.
 */
public class RetailOrderActivity extends BaseActivity implements PromptDialog.OnExecuteListener {
	private String[] mTabTitles = new String[3]; //标题数组
	/**
	 * Indexed by tab position, so mViewPager.getCurrentItem() picks the fragment of the visible
	 * tab; onExecute and onActivityResult cast these entries to FragmentOrder.
	 */
	private Fragment[] mFragmentArrays = new Fragment[3];    //fragment
	private TabLayout mTabLayout = null;
	private ViewPager mViewPager;

	public EditText et_search;

	private Calendar calendar;
	private Calendar calendar2;

	private ProgressDialog mProgressDialog;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothChatService mChatService;

	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ENABLE_BT = 3;
	private SharedPreferences sp;
	private BluetoothDevice device;

	private PopupWindow mPopupWindow;

	private TextView tv_filter, tv_dateStart, tv_dateEnd, tv_billType;

	private DatePickerDialog startDatePickerDialog;
	private DatePickerDialog endDatePickerDialog;

	private DatePickerDialog.OnDateSetListener startDateListener;

	/**
	 * Condition-search values: billId, memberName and mobilePhone are read from the panel in
	 * onNextOperating, the dates come from the date pickers, billType from onMessageEvent, and the
	 * reset button sets them all back to null.
	 */
	public String billId;
	public String memberName;
	public String mobilePhone;
	public String dateStart;
	public String dateEnd;
	public String billType;

	/**
	 * 1 after a fuzzy search, 2 after a condition search, 0 after a reset (and before any search).
	 */
	public int tag;//搜索标签

	/**
	 * Follows the search box while typing, null when it is empty, and is overwritten by
	 * onNextOperating with the text actually searched (null on reset).
	 */
	public String fuzzyMatchStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText(getString(R.string.title_retail_order)); //标题

		mTabTitles[0] = getString(R.string.my_order_receipting);
		mTabTitles[1] = getString(R.string.my_order_receipted);
		mTabTitles[2] = getString(R.string.my_order_canceled);

		// The first argument tells the three tabs apart (0, 1, -1) in the same order as
		// mTabTitles; the second is 1 for all of them.
		mFragmentArrays[0] = FragmentOrder.newInstance(0, 1, null);
		mFragmentArrays[1] = FragmentOrder.newInstance(1, 1, null);
		mFragmentArrays[2] = FragmentOrder.newInstance(-1, 1, null);

		mTabLayout = (TabLayout) findViewById(R.id.common_tab);
		mViewPager = (ViewPager) findViewById(R.id.common_vp);
		FragmentManager fm = getSupportFragmentManager();
		mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
		mTabLayout.setupWithViewPager(mViewPager);

		Intent intent = getIntent();
		// Callers that pass isFromOrder may choose the start tab; a missing current_page opens tab
		// 0, and false skips the scroll animation.
		boolean isFromOrder = intent.getBooleanExtra("isFromOrder", false);
		if (isFromOrder) {
			int current_page = intent.getIntExtra("current_page", 0);
			mViewPager.setCurrentItem(current_page, false);
		}

		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		// Scanning is not offered here, so only the text box and the filter label remain in the
		// search bar.
		ibtn_scan.setVisibility(View.GONE);
		tv_filter.setOnClickListener(this);

		// calendar keeps the last picked start date and calendar2 the last end date; each picker
		// reopens on its own calendar.
		calendar = Calendar.getInstance();
		calendar2 = Calendar.getInstance();

		//设置键盘右下角按钮为搜索
		et_search.setHint("客户姓名/手机号");
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isOK = false;
				// Only the search action or IME_NULL is handled. A null event with IME_NULL is
				// returned as unhandled; the soft keyboard's search action has none and searches.
				if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
					if (event == null && actionId != R.id.search) {
						return isOK;
					}
					// A null event here can only come from the search action, so it is treated as
					// key-up and searches; for hardware keys, key-down is consumed so that only
					// the matching key-up triggers the search.
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
						case KeyEvent.ACTION_UP:
							String inputSearch = et_search.getText().toString();
							// Empty text starts no search and leaves isOK false, so the action is
							// not consumed.
							if (!TextUtils.isEmpty(inputSearch)) {
								BaseTools.toggleSoftInput(getApplicationContext());
								onNextOperating(1, inputSearch);
								isOK = true;
							}
							break;
						default:
							isOK = true;
							break;
					}
				}
				return isOK;
			}
		});

		// Wired so afterTextChanged below keeps fuzzyMatchStr in step with the box as the user
		// types.
		et_search.addTextChangedListener(this);

		// A null adapter means the device has no Bluetooth; initBluetooth and isOpenBluetooth test
		// for it before any Bluetooth call.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			//no bluetooth
			Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			bluetoothPermissions(); //除了在AndroidManifest.xml设置权限,还要动态申请权限
		}
		// Holds the last connected printer address under "BluetoothAddress"; mHandler writes it on
		// a successful connection and hasPairedDevice reads it to reconnect without the device
		// list.
		sp = getSharedPreferences("BluetoothHistory", Activity.MODE_PRIVATE);
	}

	@Override
	public void afterTextChanged(Editable s) {
		super.afterTextChanged(s);
		if (TextUtils.isEmpty(s.toString())){
			fuzzyMatchStr = null;
		} else {
			fuzzyMatchStr = s.toString();
		}
	}

	@Override
	public void onExecute(int whichMenu, int pos, String mParam2, String mParam3,int option) {
		FragmentOrder frg = (FragmentOrder) mFragmentArrays[mViewPager.getCurrentItem()];
		if (whichMenu == 0) {
			frg.cancel(mParam2, mParam3);
		} else if (whichMenu == 1) {
			if (option == 1) {
				frg.delete(mParam2);
			}else if (option == 2){
				frg.refund(mParam2,mParam3);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 20) {  //20代表从添加订单界面返回来
			FragmentOrder fragmentOrders = (FragmentOrder) mFragmentArrays[mViewPager.getCurrentItem()];
			fragmentOrders.reset();
		} else if (resultCode == 10) {  //10代表从添加订单界面传过来,去查看订单
			mViewPager.setCurrentItem(1, false);
		}
		switch (requestCode) {
			case REQUEST_ENABLE_BT:   //请求打开蓝牙
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled, so set up a chat session
					setupChat();
				} else {
					// User did not enable Bluetooth or an error occurred
					Toast.makeText(this, "蓝牙没有成功打开,请重新打开蓝牙", Toast.LENGTH_LONG).show();
				}
				break;

			case REQUEST_CONNECT_DEVICE_SECURE:     //采用默认安全方式连接远程蓝牙设备
				// When DeviceListActivity returns with a device to connect
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth may have been switched off while the device list was open, so no
					// connection is tried and no progress dialog appears.
					if (!mBluetoothAdapter.isEnabled()) {
						BaseTools.showToastCenter(this, "蓝牙已断开", Toast.LENGTH_SHORT);
						return;
					}
					// connectDevice starts the connection; the pending bill, if any, is then
					// printed from mHandler once MESSAGE_DEVICE_NAME arrives.
					connectDevice(data, true);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ibtn_back.getId()) {
			finish();
		} else if (id == R.id.common_search_tv_filter) {
			// Builds the popup on first use, or closes it if it is already up, and then shows it
			// anchored under the filter label.
			getPopupWindowInstance();
			mPopupWindow.showAsDropDown(v, 0, 0);
		} else if (id == R.id.ppw_order_filter_tv_date_start) {  //选择日期
			// The listener and dialog are created once; updateDate moves the picker to the last
			// chosen start date, or today if none was chosen.
			setStartDateListener();
			startDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			startDatePickerDialog.show();
		} else if (id == R.id.ppw_order_filter_tv_date_end) {
			setEndDateListener();
			endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
			endDatePickerDialog.show();
		}else if (id == R.id.ppw_order_filter_tv_bill_type) {
			// Each help dialog is created once and reused under the tag "HelpDialog"; the user's
			// pick comes back through onMessageEvent, not a return value.
			if (fragmentHelpBillType2 == null) {
				fragmentHelpBillType2 = FragmentHelpBillType2.newInstance(null, null);
			}
			fragmentHelpBillType2.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_order_filter_tv_bill_from) {
			if (fragmentHelpBillFrom == null) {
				fragmentHelpBillFrom = FragmentHelpBillFrom.newInstance(null, null);
			}
			fragmentHelpBillFrom.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_order_filter_tv_company_type) {
			if (fragmentHelpCompanyType == null) {
				fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
			}
			fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_order_filter_tv_company) {
			if (fragmentHelpCompany == null) {
				fragmentHelpCompany = FragmentHelpCompany.newInstance(null,null);
			}
			fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_order_filter_tv_creater) {
			if (fragmentHelpSaleman == null) {
				fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null,null);
			}
			fragmentHelpSaleman.show(getSupportFragmentManager(),"HelpDialog");
		} else if (id == R.id.ppw_filter_btn_reset) {
			// Clearing the box also fires afterTextChanged, which sets fuzzyMatchStr to null
			// before the explicit reset below.
			et_search.setText(null);
			mPopupWindow.dismiss();
			// Only the start calendar returns to today; calendar2 keeps the last end date, so the
			// end picker reopens on it.
			calendar = Calendar.getInstance();

			et_billid.setText(null);
			tv_billType.setText(null);
			tv_dateStart.setText(null);
			tv_dateEnd.setText(null);
			tv_billFrom.setText(null);
			tv_companyType.setText(null);
			tv_company.setText(null);
			et_member.setText(null);
			et_mobile.setText(null);
			tv_creater.setText(null);

			companyCode = null;
			companyId = null;
			createrId = null;
			mobilePhone = null;
			memberName = null;
			companyTypeId = null;
			platform = null;
			dateEnd = null;
			dateStart = null;
			billType = null;
			billId = null;
			fuzzyMatchStr = null;
			// Flag 3 sets tag to 0 and reloads the current tab through its reset().
			onNextOperating(3,null);
		} else if (id == R.id.ppw_filter_btn_confirm) {
			// The search box text goes along with the panel fields, so a condition search can also
			// carry the fuzzy text.
			String inputSearch = et_search.getText().toString();
			mPopupWindow.dismiss();
			onNextOperating(2,inputSearch);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		String id = messageEvent.getStrings()[0];
		String subValue = messageEvent.getStrings()[1];
		String showText = messageEvent.getStrings()[2];
		int code = messageEvent.getCode();
		switch (code) {
			case Constants.COMPANY_HELP_CODE:
				tv_company.setText(showText);
				companyId = id;
				companyCode = subValue;
				break;
			case Constants.BILLTYPE_HELP_CODE:
				tv_billType.setText(showText);
				billType = id;
				break;
			case Constants.COMPANY_TYPE_HELP_CODE:
				tv_companyType.setText(showText);
				companyTypeId = id;
				break;
			case Constants.BILL_FROM_HELP_CODE:
				tv_billFrom.setText(showText);
				platform = id;
				break;
			case Constants.SALEMAN_HELP_CODE:
				tv_creater.setText(showText);
				createrId = id;
				break;
			case Constants.SEND_PRINT_MSG: //打印单据
				// isOpenBluetooth returns false when there is no adapter or it is off, and in the
				// second case also opens the system enable screen, so the print request is dropped
				// and must be repeated.
				if (isOpenBluetooth()) {
					if (TextUtils.isEmpty(id)) {
						BaseTools.showToastCenter(this, "单据号为空，无法打印", Toast.LENGTH_SHORT);
						return;
					}
					// Kept in fields rather than passed along so that mHandler can start the fetch
					// later, once a connection completes.
					printBillId = id;
					printBillType = subValue;
					// Only when connected can the bill be fetched and printed at once without
					// connecting first.
					if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED) { //已连接
						new RetailOrderActivity.OrderInfoTask(printBillId,printBillType).execute();
					} else {
						// hasPairedDevice() starts a connection as a side effect when it returns
						// true; the print then happens from mHandler's MESSAGE_DEVICE_NAME once the
						// connection succeeds.
						if (!hasPairedDevice()) {     //没有配对连接，建立新的连接------选择设备后返回本界面，回调onActivityResult方法
							// The chosen device comes back to onActivityResult as
							// REQUEST_CONNECT_DEVICE_SECURE, which calls connectDevice; printing
							// then follows from mHandler as on the paired path.
							Intent intent = new Intent(this, DeviceListActivity.class);
							startActivityForResult(intent, REQUEST_CONNECT_DEVICE_SECURE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Flag 1 runs a fuzzy search, 2 a condition search and 3 a reset on the current tab's
	 * fragment; any other flag only updates fuzzyMatchStr. Flag 2 reads the panel's text boxes,
	 * which exist only after initPopupWindow, and it is only sent by the panel's confirm button.
	 * The map carries just the search text; the other conditions stay in this activity's public
	 * fields.
	 */
	private void onNextOperating(int flag,String inputSearch){
		MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
		FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem()); //获取当前的fragment
		fuzzyMatchStr = inputSearch;
		if (flag == 1) { //模糊搜索
			tag = 1;
			fragmentMyLazy.fuzzySearch(inputSearch);
		} else if (flag == 2) { //条件筛选
			tag = 2;
			billId = et_billid.getText().toString();
			memberName = et_member.getText().toString();
			mobilePhone = et_mobile.getText().toString();
			Map<String, String> value = new HashMap<>();
			value.put("inputSearch", inputSearch);
			fragmentMyLazy.conditionSearch(value);
		}else if (flag == 3){ //重置筛选条件
			tag = 0;
			fragmentMyLazy.reset();
		}
	}

	private void getPopupWindowInstance() {
		// The popup is built once and then reused, so its fields keep their values between
		// openings until reset clears them.
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		} else {
			initPopupWindow();
		}
	}

	//EditText
	private EditText et_billid, et_member, et_mobile;

	//TextView
	private TextView tv_billFrom, tv_companyType, tv_company;

	//下拉菜单
	private void initPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_order_search_filter, null);
		View rootView = findViewById(R.id.order_list_container); //得到Activity的contentView

		// The height is the container's height less the filter label, tabs and title, e.g. 1600 −
		// 100 − 120 − 140 = 1240 pixels, so the panel fills the space below the search bar; it is
		// measured only once, when the popup is first built.
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_filter.getHeight() - mTabLayout.getHeight() - tv_title.getHeight());
		mPopupWindow.setOutsideTouchable(true); //点击外部，pw消失，默认返回事件需要处理
		// Focusable lets the panel's EditTexts take keyboard input, and with outside-touchable a
		// touch outside the panel closes it.
		mPopupWindow.setFocusable(true); //要为popupwindow内部的EditText获得焦点需要设置属性
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		//EditText
		et_billid = (EditText) contentView.findViewById(R.id.ppw_order_filter_et_billid); //订单号搜索

		//TextView
		tv_billType = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_bill_type); //订单状态选择
		tv_dateStart = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_date_start); //开单日期(起)
		tv_dateEnd = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_date_end); //开单日期(止)
		tv_billFrom = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_bill_from); //订单来源选择
		tv_companyType = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_company_type); //门店类型选择
		tv_company = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_company); //门店选择

		et_member = (EditText) contentView.findViewById(R.id.ppw_order_filter_et_member);
		et_mobile = (EditText) contentView.findViewById(R.id.ppw_order_filter_et_mobile);
		tv_creater = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_creater); //开单人选择

		Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset); //重置
		Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm); //确认

		// Every control in the panel sends its clicks to onClick, which tells them apart by view
		// id.
		tv_dateStart.setOnClickListener(this);
		tv_dateEnd.setOnClickListener(this);

		tv_billType.setOnClickListener(this);
		tv_billFrom.setOnClickListener(this);
		tv_companyType.setOnClickListener(this);
		tv_company.setOnClickListener(this);
		tv_creater.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
	}

	//设置开始日期Listener
	private void setStartDateListener() {
		// Built only once and reused by the dialog created below.
		if (startDateListener == null) {
			startDateListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int day) {
					// DatePicker months start at 0, hence month + 1, and one-digit values get a
					// leading zero, e.g. month index 8 and day 7 give "-09-07" after the year.
					tv_dateStart.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					// The stored value is the text as shown, in year-month-day form with zero
					// padding.
					RetailOrderActivity.this.dateStart = tv_dateStart.getText().toString();
				}
			};
		}
		if (startDatePickerDialog == null) {
			startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	//设置结束日期Listener
	private void setEndDateListener() {
		DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				tv_dateEnd.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
				calendar2.set(Calendar.YEAR, year);
				calendar2.set(Calendar.MONTH, month);
				calendar2.set(Calendar.DAY_OF_MONTH, day);
				RetailOrderActivity.this.dateEnd = tv_dateEnd.getText().toString();
			}
		};
		// The dialog is built only on first use and keeps the listener passed to it then; onClick
		// calls updateDate before each show so it reopens on calendar2's date.
		if (endDatePickerDialog == null) {
			endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * Help dialogs for the filter panel, created lazily in onClick and kept for reuse.
	 */
	private FragmentHelpBillType2 fragmentHelpBillType2;          // 帮助文档:单据状态
	private FragmentHelpBillFrom fragmentHelpBillFrom;             // 帮助文档:订单来源
	private FragmentHelpCompanyType fragmentHelpCompanyType;        // 帮助文档:门店类型
	private FragmentHelpCompany fragmentHelpCompany;               // 帮助文档:门店
	private FragmentHelpSalesman fragmentHelpSaleman;       //帮助文档：销售员


	/**
	 * Ids picked in the help dialogs and stored by onMessageEvent; the reset button sets each to
	 * null.
	 */
	public String companyTypeId,companyId,companyCode,createrId,platform;


	private TextView tv_creater;

	/**
	 * The last bill asked for by SEND_PRINT_MSG; mHandler reads these when a connection completes
	 * to fetch and print that bill.
	 */
	private String printBillId;
	private String printBillType;


	//处理蓝牙连接返回的消息
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BluetoothChatService.MESSAGE_STATE_CHANGE: //连接状态变化
					switch (msg.arg1) {
						case BluetoothChatService.STATE_NONE:
						case BluetoothChatService.STATE_LISTEN:
							Log.i("info", "无连接...");
							break;
						case BluetoothChatService.STATE_CONNECTING:
							Log.i("info", "正在连接...");
							break;
						case BluetoothChatService.STATE_CONNECTED:
							Log.i("info", "已连接...");
							break;
					}
					break;
				case BluetoothChatService.MESSAGE_WRITE: //数据已发送

					Log.i("info", "print3: start...已发送数据给打印机，等待打印............");

					break;
				case BluetoothChatService.MESSAGE_DEVICE_NAME: //连接成功
					// Closes the progress dialog opened by connectDevice.
					if (mProgressDialog != null) {
						mProgressDialog.setMessage("连接成功...");
						mProgressDialog.dismiss();
					}
					// device was set by connectDevice; the address is written only when it differs
					// from the saved one, so the next print can reconnect through hasPairedDevice.
					if (sp != null && device != null) {
						String oldBluetoothAddress = sp.getString("BluetoothAddress", "");
						String newBluetoothAddress = device.getAddress();
						if (!oldBluetoothAddress.equals(newBluetoothAddress)) {
							sp.edit().putString("BluetoothAddress", newBluetoothAddress).commit();
						}
					}
					// A pending bill id or type starts the fetch, which then prints over the
					// connection just made.
					if (!TextUtils.isEmpty(printBillId) || !TextUtils.isEmpty(printBillType)) {
						new OrderInfoTask(printBillId,printBillType).execute();
					}
					break;
				case BluetoothChatService.MESSAGE_TOAST: //连接失败
					// The field is set to null so that a later failure message for the same
					// attempt does not show the hint a second time.
					if (mProgressDialog != null) {
						mProgressDialog.setMessage("连接失败...");
						mProgressDialog.dismiss();
						mProgressDialog = null;

						BaseTools.showDialogHint(RetailOrderActivity.this, RetailOrderActivity.this.getString(R.string.bluetooth_connect_failed));
					}
					break;

			}
		}
	};

	// 在子线程中获取单据信息
	private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {
		private final String printBillId;
		private final String printBillType;

		OrderInfoTask(String printBillId, String printBillType) {
			this.printBillId = printBillId;
			this.printBillType = printBillType;
		}

		private LoadingDialog loadingDialog;

		private PrintOrder order;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The request nests the bill id and type under bizparams.data and sends the session
			// values kept in MainActivity under sysparams, next to the target path in requrl.
			try {
				JSONObject paramsData = new JSONObject();
				paramsData.put("reportCode", "FromAndroid");
				paramsData.put("billId", printBillId);
				paramsData.put("billType",printBillType);

				JSONObject sysparams = new JSONObject();
				sysparams.put("bigGsdm", MainActivity.gsdm);
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);

				JSONObject bizparams = new JSONObject();
				bizparams.put("data", paramsData);

				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("requrl", "common/getBill");
				jsonRequest.put("bizparams", bizparams);
				jsonRequest.put("sysparams", sysparams);

				// A blocking call, allowed here because doInBackground runs off the main thread.
				String response = OkHttpUtils.post(1, jsonRequest.toString());
				JSONObject json = new JSONObject(response);
				// Only resultcode 200 counts as success; otherwise the server's resultmsg is kept
				// for the error toast. Any exception, such as a network error or a missing JSON
				// key, ends in false with mResultMsg possibly still null.
				if (json.getInt("resultcode") == 200) {
					JSONObject returnData = json.getJSONObject("returndata");
					JSONObject data = returnData.getJSONObject("data");
					if (data == null) {
						return true;
					}
					// The data object is mapped to PrintOrder through Gson.
					order = GsonUtils.gsonToBean(data.toString(), PrintOrder.class);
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
			// The dialog is closed in every case. Success without a parsed order prints nothing; a
			// failure shows the server message as a long toast or, without one, a short generic
			// one.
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
	 * Asks for coarse location only when it is not already granted; the answer comes back in
	 * onRequestPermissionsResult under request code 1.
	 */
	private void bluetoothPermissions() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);//自定义的code
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty grant array, which comes back when the request is cancelled, is treated like a
		// refusal.
		if (requestCode != 1 || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "用户拒绝了权限", Toast.LENGTH_SHORT).show();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here pairs with unregistering in onStop. initBluetooth runs on every start,
		// so if Bluetooth is still off the enable request appears again.
		EventBus.getDefault().register(this);
		initBluetooth();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the service only from STATE_NONE, leaving connecting or connected sessions
		// alone.
		if (mChatService != null) {
			//无连接时再次启动
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				mChatService.start();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the Bluetooth session when the activity is destroyed.
		if (mChatService != null)
			mChatService.stop();
	}

	/**
	 * If Bluetooth is off it asks the user to turn it on, and the REQUEST_ENABLE_BT result in
	 * onActivityResult then calls setupChat; if it is on, the service is created only when
	 * missing, so a session survives repeated onStart calls.
	 */
	private void initBluetooth() {
		if (mBluetoothAdapter == null) {
			//no bluetooth
			Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {  //如果蓝牙未开启, 发出请求打开蓝牙, 结果在onActivityResult中处理
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				// 状态OK，初始化对象
				if (mChatService == null)
					setupChat();
			}
		}
	}

	/**
	 * Returns true only when an adapter exists and is enabled. When it is off it opens the enable
	 * screen with startActivity, so no result returns to this activity and the caller simply
	 * stops.
	 */
	private boolean isOpenBluetooth() {
		if (mBluetoothAdapter == null) {
			//no bluetooth
			Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {  //如果蓝牙未开启, 发出请求打开蓝牙
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableIntent);
				Toast.makeText(getApplicationContext(), "请先打开蓝牙", Toast.LENGTH_SHORT).show();
			} else {
				return true;
			}
		}
		return false;
	}

	// 初始化BluetoothChatService，为后面蓝牙连接做准备
	private void setupChat() {
		// Replaces any earlier service object with a new one bound to mHandler.
		mChatService = new BluetoothChatService(this, mHandler);
	}

	private void sendDataToPrinter(PrintOrder orderInfo) {
		// Printing is skipped with a toast when the service reports any state other than
		// connected.
		if (mChatService != null && mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, "没有连接打印设备", Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		AlertDialog alertDialog = dialog.setTitle("提示")
				.setMessage("打印数据已发送,请等待一下不要多次点击")
				.setPositiveButton("确定", null)
				.create();
		alertDialog.show();

		try {
			// PrintBillsUtils writes the bill through mChatService; an encoding failure is only
			// logged, after the user has already seen the "sent" dialog.
			PrintBillsUtils.printOrderInfo(this, mChatService, orderInfo);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Log.i("info", ".......................打印了............................");
	}

	/**
	 * Runs the same saved-address lookup and connection as hasPairedDevice but reports no result.
	 */
	private void getPairedDevice() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// 如果配对设备记录存在，则自动连接
			String address = sp.getString("BluetoothAddress", "");
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if (device != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
					intent.putExtras(bundle);
					connectDevice(intent, true);
				}
			}
		}
	}

	/**
	 * Returns true only when at least one bonded device exists, the saved address passes
	 * checkBluetoothAddress, and getRemoteDevice returns a device; in that case it also starts
	 * connecting. Only the number of bonded devices is checked, not whether the saved address is
	 * one of them.
	 */
	private boolean hasPairedDevice() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			// 如果配对设备记录存在，则自动连接
			String address = sp.getString("BluetoothAddress", "");
			if (BluetoothAdapter.checkBluetoothAddress(address)) {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if (device != null) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
					intent.putExtras(bundle);
					connectDevice(intent, true);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads the address from the extras under DeviceListActivity.EXTRA_DEVICE_ADDRESS; an invalid
	 * address only shows a toast. Otherwise it opens the progress dialog, stores device for
	 * mHandler, creates the service if needed and connects. The outcome arrives later in mHandler
	 * as MESSAGE_DEVICE_NAME on success or MESSAGE_TOAST on failure.
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		Bundle bundle = data.getExtras();
		String address = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Check that the address is valid
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			Toast.makeText(this, "非常规蓝牙设备MAC地址！", Toast.LENGTH_SHORT).show();
		} else {
			mProgressDialog = ProgressDialog.show(this, "", "正在连接...");
			device = mBluetoothAdapter.getRemoteDevice(address);
			if (mChatService == null)
				mChatService = new BluetoothChatService(this, mHandler);
			mChatService.connect(device, secure);
		}
	}

}
