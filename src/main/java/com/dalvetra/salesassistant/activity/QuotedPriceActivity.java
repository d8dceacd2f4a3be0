/*
 * Shows a paged list of product price quotes for one query date, loaded from the server by
 * QuoteInfoTask and searched by typed text, a side letter bar or a filter popup. Each new search
 * bumps loadGeneration, resets page and total, clears the adapter and starts a fresh
 * QuoteInfoTask. Scrolling to the bottom calls onLoad for the next page until an empty page marks
 * the end. Filter values picked in help dialogs or pages arrive as EventBus MessageEvents and are
 * held in fields that the task reads when it builds its request. A scanned code goes through
 * QueryImeiTask, and a found product, like a tapped row, opens ProductInfoActivity.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.QuoteAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.Quote;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductVersion;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SideBar;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuotedPriceActivity extends BaseActivity {
	private TextView tv_header;
	private TextView tv_company;
	private TextView tv_date;
	private CheckBox cb_toggle;	
	private TextView tv_filter;
	private ImageButton ibtn_scan;
	private EditText et_search;
	private ListView lv_price;
	private SideBar mSideBar;
	
	/**
	 * Holds the rows of every page loaded for the current search; QuoteAdapter is built on this
	 * same list, so rows appended here show after notifyDataSetChanged.
	 */
	private List<Quote> listData = new ArrayList<Quote>();
	private QuoteAdapter adapter;
	/**
	 * Next page number to request; starts at 1 and grows by one after each successful load,
	 * including the empty page that ends the list.
	 */
	private int page = 1;
	private String queryDate;
	/**
	 * Sent as fuzzyMatch; set by a typed search or a side-bar letter, and left unchanged by filter
	 * search and reset.
	 */
	private String inputText;
	/**
	 * Stays 0 until an empty page comes back, then holds the row count reached; onLoad stops
	 * paging once listData.size() equals it.
	 */
	private int total;
	/**
	 * Raised by every new search or reset; each QuoteInfoTask copies it at construction and drops
	 * its answer if it has changed since.
	 */
	private int loadGeneration;

	private PopupWindow mPopupWindow;
	private PopupWindow ppwFilter;
	private TextView tv_filter_company;
	private TextView tv_filter_type;
	private TextView tv_filter_brand;
	private TextView tv_filter_model;
	private TextView tv_filter_version;
	private TextView tv_filter_warehouse;
	private EditText et_filter_color;
	private EditText et_filter_memory;
	/**
	 * The filter fields below are null until chosen; org.json's put removes a key given a null
	 * value, so unset filters are left out of the request.
	 */
	private String companyCode;
	private String companyId;
	private String warehouseId;
	private String productColor;
	private String productMemory;
	private String productVersionTypeId;
	private String companyName;
	private String productName;
	private String productCategoryCode;
	private String productBrandId;
	private DatePickerDialog datePickerDialog;
	private TextView tv_filter_date;
	/**
	 * Date shown by the picker; onDateSet moves it to the chosen day, and reset replaces it with a
	 * new instance for today.
	 */
	private Calendar calendar = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quote);

		// tv_title and ibtn_back are inherited fields; tv_title's height is later used to size the
		// filter popup.
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("报价");

		tv_company = (TextView) findViewById(R.id.quote_tv_company);
		tv_date = (TextView) findViewById(R.id.quote_tv_date);
		tv_header = (TextView) findViewById(R.id.quote_tv_search_header);
		cb_toggle = (CheckBox) findViewById(R.id.quote_cb_toggle);		

		ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		lv_price = (ListView) findViewById(R.id.quote_lv);
		
		mSideBar = (SideBar) findViewById(R.id.quote_sidebar);
		TextView tv_show = (TextView) findViewById(R.id.quote_tv_dialog);
		mSideBar.setTvDialog(tv_show);

		setListener();
		
		tv_company.setText(MainActivity.companyName);

		// The first load asks for today's prices; the same string seeds the filter popup's date
		// when it is created.
		queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
		tv_date.setText(queryDate);

		// Registered before the first load so help-page selections reach onMessageEvent; it is
		// unregistered in onDestroy.
		EventBus.getDefault().register(this);
		
		// 加载数据
		new QuoteInfoTask().execute();
	}

	private void setListener() {
		ibtn_scan.setOnClickListener(this);		
		tv_filter.setOnClickListener(this);		
		cb_toggle.setOnClickListener(this);
		
		// 侧边字母栏监听器
		mSideBar.setOnTouchLetterChangeListener(new SideBar.OnTouchLetterChangeListener() {
					@Override
					public void letterChange(String s) {
						// A touched letter becomes the fuzzyMatch text and is shown in the header,
						// replacing any typed search for the next loads.
						tv_header.setVisibility(View.VISIBLE);
						tv_header.setText(s);
						if (adapter != null) {
							adapter.clear();
						}
						page = 1;
						total = 0;
						// Bumped before the new task is created, so the task copies the new value
						// and any older task still running drops its rows.
						loadGeneration++;
						inputText = s;
						new QuoteInfoTask().execute();
					}
				});

		lv_price.setOnScrollListener(this);
		
		lv_price.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转到商品详情
				Intent it = new Intent(QuotedPriceActivity.this, ProductInfoActivity.class);
				Quote quote = (Quote) parent.getItemAtPosition(position);
				it.putExtra("productId", quote.getProductId());
				it.putExtra("fullName", quote.getProductFullName());
				// The date is read from the header label, which holds the date of the last
				// confirmed filter search or reset.
				it.putExtra("queryDate", tv_date.getText().toString());
				startActivity(it);
			}
		});

		
		// 输入区域监听器
		et_search.setHint(getString(R.string.search_box_prompt));
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;
				
				// A null event with IME_NULL is ignored; only a real key event or the search
				// action goes on.
				if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
					// Only the key-up half of a hardware enter/search key runs the search, so one
					// press does not trigger two requests. The soft keyboard's search action comes
					// with a null event and runs it at once.
					if (event != null || actionId == R.id.search) {
						// With no event the soft-keyboard action is treated as key-up; a hardware
						// key-down matches no case but still returns true without searching.
						switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
						case KeyEvent.ACTION_UP:
							// All spaces are stripped, so input of only spaces counts as empty and
							// returns false without starting a search.
							String input = et_search.getText().toString().replace(" ", "");
							if (TextUtils.isEmpty(input)) {
				                return processed;
				            }
							inputText = input;
							// The letter header is hidden because a typed search replaces the
							// side-bar letter as fuzzyMatch.
							tv_header.setVisibility(View.GONE);
							BaseTools.toggleSoftInput(getApplicationContext());
							if (adapter != null) {
								adapter.clear();
							}
							page = 1;							
							total = 0;
							loadGeneration++;
							new QuoteInfoTask().execute();
							break;
						}
						processed = true;
					}
				}
				
				return processed;
			}
		});
		
		// Sets only the popup's date label and calendar; queryDate changes only when the filter is
		// confirmed.
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {								
				// DatePicker months start at 0, so one is added and single digits get a leading
				// zero: month 2 and day 5 give "-03-05".
				tv_filter_date.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		};

		// Built once with the calendar's date at setup; onClick calls updateDate before each show
		// so it opens on the last chosen day.
		datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches the camera request from the scan button; the scanner opens
			// only if the first result is a grant.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent it = new Intent(this, CaptureActivity.class);
					startActivityForResult(it, 0);
				} else {
					BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
				}
				break;
		}
	}

	/**
	 * 条形码扫描结果回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scanner returns the scanned code under the "code" extra, and that code is looked up
		// as an IMEI.
		if (resultCode == RESULT_OK && data != null) {
			// onActivityResult does not check the request code, so any OK result with data is
			// looked up this way.
			String scanResult = data.getStringExtra("code");
			new QueryImeiTask().execute(scanResult);
		}
	}
	
	/**
	 * 按钮点击监听
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ibtn_back.getId()) {			
			// 返回
			finish();		
		} else if (id == R.id.common_search_tv_filter) {
			//  筛选按钮
			getPpwFilterInstance();
			// getPpwFilterInstance dismisses a showing popup first, so it can be shown again at
			// the filter button.
			ppwFilter.showAsDropDown(v, 0, 0);
		} else if (id == R.id.quote_cb_toggle) {		
			// 中间列表更多功能按钮
			getPopuoWindowInstance();
			// The content has not been laid out yet, so it is measured first to learn its width.
			mPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
			// The x offset lines the popup's right edge up with the toggle's right edge: a toggle
			// 100 wide and content 240 wide give an offset of -140.
			mPopupWindow.showAsDropDown(cb_toggle, cb_toggle.getWidth() - mPopupWindow.getContentView().getMeasuredWidth(), 0);
		} else if (id == R.id.ppw_quote_tv_company) {
			// 公司帮助页面
			FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
			fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_quote_tv_warehouse) {
			// 仓库帮助页面
			FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
			fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_quote_tv_type) {
			// 品类帮助页面
			FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
			fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
			// Choosing a new category clears brand and model, since a brand list is filtered by
			// category and a model list by both.
			tv_filter_brand.setText(null);
			tv_filter_model.setText(null);
			productName = null;
			productBrandId = null;
		} else if (id == R.id.ppw_quote_tv_brand) {
			// 品牌帮助页面
			FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
			fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
			// A new brand clears the model, which depends on the brand.
			tv_filter_model.setText(null);
			productName = null;
		} else if (id == R.id.ppw_quote_tv_model) {
			// 型号帮助页面
			Intent it = new Intent(this, ModelHelpActivity.class);
			// The model page is given the current brand and category so its choices match them; it
			// answers through a MessageEvent.
			it.putExtra("productBrandId", productBrandId);
			it.putExtra("productCategoryCode", productCategoryCode);
			startActivity(it);
		} else if (id == R.id.ppw_quote_tv_version) {
			// 版本帮助页面
			FragmentHelpProductVersion fragmentHelpProductVersion = FragmentHelpProductVersion.newInstance(null, null);
			fragmentHelpProductVersion.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_quote_tv_date) {
			// 日期选择
			datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			// Shows the picker at the calendar's last chosen day; the picked date takes effect
			// only on confirm.
			datePickerDialog.show();
		} else if (id == R.id.ppw_filter_btn_reset) {
			// 重置搜索
			ppwFilter.dismiss();
			// The date goes back to today in the calendar, the header and the popup before reset
			// clears the other filters and reloads.
			calendar = Calendar.getInstance();
			queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
			tv_date.setText(queryDate);
			tv_filter_date.setText(queryDate);
			tv_filter_company.setText(null);
			tv_filter_type.setText(null);
			tv_filter_brand.setText(null);
			tv_filter_model.setText(null);
			tv_filter_warehouse.setText(null);
			et_filter_color.setText(null);
			et_filter_memory.setText(null);
			tv_filter_version.setText(null);
			reset();
		} else if (id == R.id.ppw_filter_btn_confirm) {
			// 条件搜索
			ppwFilter.dismiss();		
			// Color and memory are read from the popup text boxes only on confirm, while the other
			// filters are set as soon as a help page answers.
			productMemory = et_filter_memory.getText().toString();
			productColor = et_filter_color.getText().toString();
			// The popup's date label becomes the query date and the header date, which row taps
			// then pass on to ProductInfoActivity.
			queryDate = tv_filter_date.getText().toString();
			tv_date.setText(queryDate);
			conditionSearch();
		} else if (id == R.id.ppw_quote_tv_function) {
			// 报价界面查看库存
			mPopupWindow.dismiss();
			Intent it = new Intent(this, InventorySearchActivity.class);
			startActivity(it);
		}  else if (id == R.id.ppw_quote_tv_function2) {
			// 查看IMEI
			mPopupWindow.dismiss();
			Intent it = new Intent(this, InventorySearchActivity.class);
			// This extra is passed to InventorySearchActivity for the IMEI entry of the menu; the
			// inventory entry passes none.
			it.putExtra("setCurrentPage", 1);
			startActivity(it);
		} else if (v.getId() == ibtn_scan.getId()) {
			// 扫码
			if (!PermissionUtils.checkOpenCameraPermission(this)) {
				// Request code 1 ties the answer to onRequestPermissionsResult, which opens the
				// scanner on a grant.
				PermissionUtils.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
			} else {
				Intent it = new Intent(this, CaptureActivity.class);
				startActivityForResult(it, 0);
			}
		}
	}

	/**
	 * 接收帮助页面选中的筛选条件
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		// The strings array is read as [id, code, display text]. The event code selects which
		// filter it fills.
		String id = messageEvent.getStrings()[0];
		// The strings array is indexed directly, so a sender must supply at least three entries.
		String codeText = messageEvent.getStrings()[1];
		int code = messageEvent.getCode();
		String showText = messageEvent.getStrings()[2];
		// A code matching none of the cases leaves every filter unchanged.
		switch (code) {
		case Constants.COMPANY_HELP_CODE:
			tv_filter_company.setText(showText);
			companyId = id;
			companyCode = codeText;
			companyName = showText;
			tv_filter_company.setText(companyName);
			// The company choice also replaces the header's company label; reset sets it back to
			// MainActivity.companyName.
			tv_company.setText(companyName);
			break;
		case Constants.INVENTORY_HELP_CODE:
			tv_filter_warehouse.setText(showText);
			warehouseId = id;
			break;
		case Constants.TYPE_HELP_CODE:
			tv_filter_type.setText(showText);
			// Only the category code is kept; it is what the brand dialog and the model page are
			// given.
			productCategoryCode = codeText;			
			break;
		case Constants.BRAND_HELP_CODE:
			tv_filter_brand.setText(showText);
			productBrandId = id;
			break;
		case Constants.MODEL_HELP_CODE:
			tv_filter_model.setText(showText);
			// For the model the display text itself is stored and sent as productName.
			productName = showText;
			break;
		case Constants.PRODUCT_VERSION_HELP_CODE:
			tv_filter_version.setText(showText);
			productVersionTypeId = id;
			break;
		}
	}

	/**
	 * Looks up one scanned IMEI on the server and opens the product page of the product it belongs
	 * to.
	 */
	private class QueryImeiTask extends AsyncTask<String, Void, Boolean> {

		private String mResultMsg;
		private String productId;
		private String fullName;
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A loading dialog that outside touches do not close covers the screen until
			// onPostExecute dismisses it.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// 自定义提交数据
				JSONObject obj1 = new JSONObject();
				// Request body is nested as requrl, bizparams.data with the lookup fields, and
				// sysparams with the login data held in MainActivity's static fields.
				obj1.put("reportCode", "FromAndroid");
				obj1.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
				obj1.put("imei", params[0]);
				obj1.put("queryTag", 0);

				// 系统提交数据
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);

				// The whole request goes as one JSON string through OkHttpUtils.post; any network
				// or JSON error falls to the catch and returns false.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// Only resultcode 200 counts as success; any other code keeps resultmsg for the
				// toast.
				if (resultCode == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					// Every row is read in turn, so when several rows come back the last row's
					// productId and fullName are the ones used.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						productId = obj.getString("productId");
						fullName = obj.getString("productFullName");
					}
					// An empty data array still returns true; onPostExecute then opens nothing,
					// since productId stays null.
					return true;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				// After an exception mResultMsg is usually still null, so the generic error toast
				// is shown.
				e.printStackTrace();
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			loadingDialog.dismiss();
			// isLoading is cleared here as well as by QuoteInfoTask.
			isLoading = false;
			if (success) {
				// Opening the product page needs a productId; unlike a row tap, no queryDate extra
				// is sent.
				if (!TextUtils.isEmpty(productId)) {
					Intent it = new Intent(QuotedPriceActivity.this, ProductInfoActivity.class);
					it.putExtra("productId", productId);
					it.putExtra("fullName", fullName);
					startActivity(it);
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
		protected void onCancelled() {}
	}
	
	/**
	 * 加载报价列表异步任务
	 */
	private class QuoteInfoTask extends AsyncTask<Void, Void, List<Quote>> {

		private String mResultMsg;
		private LoadingDialog loadingDialog;
		/**
		 * Copies loadGeneration when the task is constructed, which every caller does right after
		 * bumping it.
		 */
		private final int generation = loadGeneration;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
	
		@Override
		protected List<Quote> doInBackground(Void... params) {
			try {
				// 自定义提交数据
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				obj1.put("queryDate", queryDate);
				// Fields are read on the background thread when the request is built, so they hold
				// the values set before execute was called.
				obj1.put("fuzzyMatch", inputText);
				
				JSONObject obj4 = new JSONObject();
				obj4.put("companyId", companyId);
				obj4.put("companyCode", companyCode);
				// Company, warehouse and product filters each go in their own nested object under
				// data.
				obj1.put("companyBiz", obj4);
				
				JSONObject obj5 = new JSONObject();
				obj5.put("warehouseId", warehouseId);
				obj1.put("warehouseBiz", obj5);
				
				JSONObject obj6 = new JSONObject();
				obj6.put("productCategoryCode", productCategoryCode);
				obj6.put("productBrandId", productBrandId);
				obj6.put("productName", productName);			
				obj6.put("productColor", productColor);
				obj6.put("productMemory", productMemory);
				obj6.put("productVersionTypeId", productVersionTypeId);
				obj1.put("productBiz", obj6);
				
				// 页码
				JSONObject obj2 = new JSONObject();
				// Asks for page number page with Constants.ROW rows per page.
				obj2.put("pageno", page);
				obj2.put("pagesize", Constants.ROW);
				
				// 系统提交数据
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);
				
				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				obj0.put("page", obj2);
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "saleAssiQuery/wxReportSalePrice");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				
				// Same request envelope and post as the IMEI lookup, with the quote report as
				// requrl.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// A 200 answer returns a list, empty at the end of the data; failure returns null,
				// which onPostExecute shows as an error.
				if (resultCode == 200) {
					List<Quote> list = new ArrayList<>();
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						// Each row is turned into a Quote through Gson by way of its JSON text.
						Quote quote = GsonUtils.gsonToBean(obj.toString(), Quote.class);
						list.add(quote);
					}
					return list;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
				// The non-200 path returns null with resultmsg kept for the toast.
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(final List<Quote> returnDataList) {
			loadingDialog.dismiss();
			isLoading = false;
			
			// Rows are appended to listData, which the adapter was built on. The adapter is
			// created only once, on the first non-empty page; later pages just notify it. Callers
			// clear the adapter and set page to 1 before a new search; the answer of a load that a
			// newer search or reset has replaced is dropped, so old rows never mix with new ones.
			if (generation != loadGeneration) {
				return;
			}
			// A stale answer has already returned above, after the dialog was dismissed and
			// isLoading cleared.
			if (returnDataList != null) {
				// The page advances on every successful answer, so the next scroll asks for the
				// page after this one.
				page += 1;
				if (returnDataList.isEmpty()) {
					// An empty page sets total to the row count reached; onLoad then sees
					// listData.size() equal to total and stops asking.
					total = listData.size();
				} else {
					listData.addAll(returnDataList);

					// The adapter is first set on the list here; before any non-empty page
					// arrives, adapter stays null and the search paths skip clear.
					if (adapter == null) {
						adapter = new QuoteAdapter(QuotedPriceActivity.this, listData);
						lv_price.setAdapter(adapter);						
					} else {
						adapter.notifyDataSetChanged();
					}					
				}
			} else {
				// A null list means failure: the server's message is shown if one came back, else
				// a generic error.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_SHORT);
				}
			}			
		}
	
		@Override
		protected void onCancelled() {}
	}

	// 初始化并设置条件搜索popupwindow
	private void getPpwFilterInstance() {
		// The popup is built once and reused, so chosen filters stay in its views between
		// openings.
		if (ppwFilter != null) {
			if (ppwFilter.isShowing()) {
				ppwFilter.dismiss();
			}
		} else {
			initPpwFilter();
		}
	}

	private void initPpwFilter() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_quote_filter, null);
		View rootView = findViewById(R.id.quote_price_container);
		// Height is the container height less the filter bar and title heights, measured once at
		// first creation, after the layout is done.
		ppwFilter = new PopupWindow(contentView, ActionBar.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
		ppwFilter.setOutsideTouchable(true);
		ppwFilter.setFocusable(true);
		// A background drawable is set alongside outside-touchable so touches outside dismiss the
		// popup.
		ppwFilter.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		tv_filter_company = (TextView) contentView.findViewById(R.id.ppw_quote_tv_company);
		tv_filter_type = (TextView) contentView.findViewById(R.id.ppw_quote_tv_type);
		tv_filter_brand = (TextView) contentView.findViewById(R.id.ppw_quote_tv_brand);
		tv_filter_model = (TextView) contentView.findViewById(R.id.ppw_quote_tv_model);
		tv_filter_warehouse = (TextView) contentView.findViewById(R.id.ppw_quote_tv_warehouse);
		et_filter_color = (EditText) contentView.findViewById(R.id.ppw_quote_et_color);
		et_filter_memory = (EditText) contentView.findViewById(R.id.ppw_quote_et_memory);
		tv_filter_version = (TextView) contentView.findViewById(R.id.ppw_quote_tv_version);
		tv_filter_date = (TextView) contentView.findViewById(R.id.ppw_quote_tv_date);

		Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
		Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

		tv_filter_company.setOnClickListener(this);
		tv_filter_type.setOnClickListener(this);
		tv_filter_brand.setOnClickListener(this);
		tv_filter_model.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		tv_filter_warehouse.setOnClickListener(this);
		tv_filter_version.setOnClickListener(this);
		tv_filter_date.setOnClickListener(this);

		// The popup opens on the current query date; later changes come only from the picker or
		// reset.
		tv_filter_date.setText(queryDate);
	}

	// 初始化并设置更多功能popupwindow
	private void getPopuoWindowInstance() {
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		} else {
			initPopupWindow();
		}
	}

	private void initPopupWindow() {
		View popupWindow = LayoutInflater.from(this).inflate(R.layout.ppw_qutoe_toggle, null);
		
		// Sized to its content; the content is measured in onClick to place it under the toggle.
		mPopupWindow = new PopupWindow(popupWindow, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true); // 边框外可点击
		mPopupWindow.setFocusable(true); // 获取焦点
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 背景透明
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				// Clicking cb_toggle checks it before the menu shows; dismissal flips it back, so
				// it reads as checked only while the menu is open.
				cb_toggle.toggle();
			}
		});
		
		TextView tv_watchInventory = (TextView) popupWindow.findViewById(R.id.ppw_quote_tv_function);
		TextView tv_watchImei = (TextView) popupWindow.findViewById(R.id.ppw_quote_tv_function2);
		tv_watchInventory.setText(getString(R.string.quote_watch_inventory));
		tv_watchImei.setText(getString(R.string.quote_watch_imei));
		tv_watchInventory.setOnClickListener(this);
		tv_watchImei.setOnClickListener(this);
	}

	// 列表滚动监听实现的接口方法
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// onScroll keeps lastVisibleItem and totalItemCount current; a load starts only when the
		// last row is visible, scrolling has stopped and no load is running.
		if ((totalItemCount == lastVisibleItem) && (scrollState == SCROLL_STATE_IDLE)) {
			if (!isLoading) {
				isLoading = true;
				// 滚动到底部时加载下一页数据
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the last visible position, so it equals totalItemCount only when the last row
		// is on screen.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// Equality means an empty page has already ended the list; it also holds while both are 0,
		// before any row has loaded.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			// The task asks for the current page, which the previous successful load advanced.
			new QuoteInfoTask().execute();
		}
	}

	/**
	 * 点击条件搜索后触发
	 */
	public void conditionSearch() {
		// Starts over at page 1 with the filters confirmed in onClick and the current fuzzyMatch
		// text.
		page = 1;
		total = 0;
		loadGeneration++;
		if (adapter != null) {
			adapter.clear();
		}
		new QuoteInfoTask().execute();
	}

	/**
	 * 重置过滤条件按钮触发
	 */
	public void reset() {
		page = 1;
		total = 0;
		loadGeneration++;
		if (adapter != null) {
			adapter.clear();
		}
		// Every filter field is set back to null so the reload sends none of them; inputText and
		// queryDate are not touched here.
		companyName = null;
		
		// 重置筛选条件
		companyCode = null;
		companyId = null;
		productName = null;
		productBrandId = null;
		productCategoryCode = null;
		warehouseId = null;
		productColor = null;
		productMemory = null;
		productVersionTypeId = null;		
		// The header's company label goes back to the logged-in company from MainActivity.
		tv_company.setText(MainActivity.companyName);
		new QuoteInfoTask().execute();
	}

}
