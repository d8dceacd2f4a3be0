/*
 * Lets the user pick a product for a transfer document. A keyword typed in the search box, or one
 * tapped in the saved history, runs a paged fuzzy product query. Tapping a result fetches that
 * product's transfer-out price and real inventory for the warehouse given in the Intent, then
 * returns it to the caller with result code 19. A barcode scan instead returns the scanned code at
 * once with Constants.PRODUCT_BARCODE_HELP. Paging state (page, total, loadGeneration, listData)
 * is shared by the search listeners, the scroll-to-bottom loader and ProductQueryTask.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.ProductTransferAdapter;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调拨单的智能帮助
 */
public class ProductTransferHelpActivity extends BaseActivity {
	/**
	 * Key in the "search_history" preferences file; the stored value has the form "key1,key2,"
	 * with the newest keyword first.
	 */
	public static final String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";

	private ListView lv_history;
	private ListView lv_search;
	private List<ProductHelp> listData = new ArrayList<>();

	private ArrayAdapter<String> mArrAdapter;
	private List<String> mHistoryKeywords;
	private SharedPreferences mPref;
	private LinearLayout mSearchHistoryLl;
	private ProductTransferAdapter adapter;
	private EditText et_search;

	/**
	 * page is the next page number to request. total stays 0 until a page comes back empty, and is
	 * then set to listData.size() so onLoad can tell that everything is loaded.
	 */
	private int page = 1;
	private String inputText;
	private int total;
	/**
	 * Each new search increments it; a ProductQueryTask remembers the value it saw at creation and
	 * drops its result if the value has changed since.
	 */
	private int loadGeneration;
	private boolean mShowDialog;
	private LoadingDialog loadingDialog2;
	private int index;

	private int whichHelp;
	private boolean fromWarehouseShifting;
	private String warehouseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selling_point);
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		lv_history = (ListView) findViewById(R.id.selling_point_lv_history);
		lv_search = (ListView) findViewById(R.id.selling_point_lv_search);
		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		ibtn_scan.setOnClickListener(this);

		ibtn_scan.setVisibility(View.VISIBLE);
		tv_filter.setVisibility(View.GONE);
		et_search.setHint(getString(R.string.home_text_hint));
		tv_filter.setText(getString(R.string.cancel));

		String menuName = getIntent().getStringExtra("menuName");
		tv_title.setText(menuName + "选择商品");
		Intent it = getIntent();
		index = it.getIntExtra("index", -1);
		whichHelp = it.getIntExtra("whichHelp", -1);
		fromWarehouseShifting = it.getBooleanExtra("fromWarehouseShifting", false);	//是否从调拨下来,并非从搜索下来
		warehouseId = it.getStringExtra("warehouseId");
		initHistoryView();
		lv_search.setOnItemClickListener(this);
		lv_search.setOnScrollListener(this);
		et_search.setHint(getString(R.string.home_text_hint));

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search action without an event counts as ACTION_UP. Only ACTION_UP with
				// non-empty text starts a search; other key actions return true so they are consumed.
				if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {// 判断导航事件
						case KeyEvent.ACTION_UP:
							// 发送请求,查询商品信息
							String input = et_search.getText().toString();
							if (!TextUtils.isEmpty(input)) {
								inputText = input;
								BaseTools.toggleSoftInput(getApplicationContext());
								saveSearchHistory();
								if (adapter != null)
									adapter.clear();
								page = 1;
								total = 0;
								// The increment must come before new ProductQueryTask(), because
								// the task copies loadGeneration when it is constructed; otherwise
								// the new task itself would look stale.
								loadGeneration++;
								new ProductQueryTask().execute();
								return true;// 代表事件已经处理
							}
							break;
						default:
							return true;
					}
				}
				// Actions other than search or Enter are not consumed, so the system handles them
				// as usual.
				return false;
			}
		});
		// 点击扫一扫图标，优先判断相机权限，在进入扫描页面
		ibtn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner opens only when camera permission is already held; otherwise this
				// tap just requests it with request code 1.
				if(!PermissionUtils.checkOpenCameraPermission(ProductTransferHelpActivity.this)){
					PermissionUtils.requestPermissions(ProductTransferHelpActivity.this,
							new String[]{Manifest.permission.CAMERA}, 1);
				}else {
					Intent it = new Intent(ProductTransferHelpActivity.this, CaptureActivity.class);
					// Request code 0 is used, but onActivityResult checks only resultCode and the
					// data.
					startActivityForResult(it, 0);
				}
			}
		});
	}

	private void initHistoryView() {
		mPref = getSharedPreferences("search_history", MODE_PRIVATE);
		mHistoryKeywords = new ArrayList<>();
		initSearchHistory();// 加载搜索历史
	}

	/**
	 * 搜索记录
	 */
	public void initSearchHistory() {
		mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);
		findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);

		// Returns "" when nothing has been saved yet, which leaves mHistoryKeywords as the empty
		// list.
		String history = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");// 存的keys
		if (!TextUtils.isEmpty(history)) {
			List<String> list = new ArrayList<>();
			// 按","拆分出各个关键字
			for (Object o : history.split(",")) {
				list.add((String) o);
			}
			// The history adapter below wraps this same list object, so later in-place edits show
			// up after notifyDataSetChanged.
			mHistoryKeywords = list;// 存的是key1,key2...,所以要用",隔开"split()
		}
		// 有搜索历史时显示历史,否则显示搜索结果列表
		if (mHistoryKeywords.size() > 0) {
			mSearchHistoryLl.setVisibility(View.VISIBLE);
			lv_search.setVisibility(View.GONE);
		} else {
			mSearchHistoryLl.setVisibility(View.GONE);
			lv_search.setVisibility(View.VISIBLE);
		}

		mArrAdapter = new ArrayAdapter<>(this, R.layout.item_search_history, mHistoryKeywords);
		lv_history.setAdapter(mArrAdapter);// 设置adapter

		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// A tapped history keyword resets paging the same way the search box does, but it
				// is not saved again, since it is already in the history.
				inputText = mHistoryKeywords.get(i);	//联入并查询
				et_search.setText(mHistoryKeywords.get(i));
				mSearchHistoryLl.setVisibility(View.GONE);

				if (adapter != null)
					adapter.clear();
				page = 1;
				total = 0;
				loadGeneration++;
				new ProductQueryTask().execute();
			}
		});
		mArrAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存搜索历史
	 */
	public void saveSearchHistory() {
		// Spaces are removed before saving. The keyword is skipped when it is already a saved
		// keyword.
		String text = et_search.getText().toString().replace(" ", "");
		if (!TextUtils.isEmpty(text) && !mHistoryKeywords.contains(text)) {
			// 历史记录不为空,并且历史记录里面没有重复的就保存
			while (mHistoryKeywords.size() > 6) {
				mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
			}
			mHistoryKeywords.add(0, text);
			SharedPreferences.Editor editor = mPref.edit();
			//key_search_history_keyword {key1,key2,}
			editor.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords) + ",");
			editor.commit();
		}
		mArrAdapter.notifyDataSetChanged();
	}

	/**
	 * 清空历史
	 */
	public void clearHistory() {
		// The stored string is removed, and the list is cleared in place so the adapter that wraps
		// it sees it empty.
		mPref.edit().remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
		mHistoryKeywords.clear();	//集合的清空方法
		mArrAdapter.notifyDataSetChanged();
		mSearchHistoryLl.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_ibtn_back:
				finish();
				break;
			case R.id.selling_point_btn_clear:
				clearHistory();
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's ProductHelp goes through the price lookup before it is returned to the
		// caller.
		ProductHelp product = (ProductHelp) parent.getItemAtPosition(position);
		new ProductUnitPriceTask2(product).execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { //滚动事件，触底加载数据
		// More rows load only when scrolling stops with the last row visible. isLoading blocks a
		// second request until ProductQueryTask's onPostExecute resets it.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {//当数据不是正在加载的时候调用
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This is one past the last visible row, so it equals totalItemCount at the bottom: first
		// 10 plus 10 visible, with 20 rows in total, gives 20 == 20.
		lastVisibleItem = (firstVisibleItem + visibleItemCount);
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {   // 上拉加载更多数据
		// listData.size() equals total only after an empty page has recorded the total, or while
		// both are still 0 (for example, before any search). In either case no request is sent.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new ProductQueryTask().execute();
		}
	}

	/**
	 * 扫描完成返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scanned code is not searched here; it goes back to the caller with PRODUCT_BARCODE_HELP and
		// this screen closes.
		if (resultCode == RESULT_OK && data != null) {
			String code = data.getStringExtra("code");
			Intent it = new Intent();
			it.putExtra("code", code);
			setResult(Constants.PRODUCT_BARCODE_HELP, it);
			finish();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The flag is cleared first, and a dialog is shown only if none tagged "LoadingDialog" is
		// already attached, so repeated resumes do not stack dialogs.
		if(mShowDialog){
			mShowDialog = false;
			if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
				loadingDialog2 = new LoadingDialog();
				loadingDialog2
						.show(getSupportFragmentManager(), "LoadingDialog");
			}
		}
	}
	/**
	 * 查询商品单价
	 */
	private class ProductUnitPriceTask2 extends AsyncTask<String, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private ProductHelp product;
		private String unitPrice;
		private String lowPrice;

		/**
		 * The same ProductHelp is filled in by doInBackground and then placed in the result
		 * Intent, so the caller receives the updated prices and quantity.
		 */
		public ProductUnitPriceTask2(ProductHelp product) {
			super();
			this.product = product;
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
				// The request sends today's date, the product id, the warehouseId from the Intent
				// and isCostPrice 1 as bizparams.data. It is posted with the MainActivity
				// credentials in sysparams to transOut/getProductPrice.
				JSONObject obj1 = new JSONObject();
				obj1.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
				obj1.put("productIds", product.getId());
				obj1.put("warehouseId", warehouseId);
				obj1.put("isCostPrice", 1);

				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "transOut/getProductPrice");
				jsonObject.put("bizparams", obj0);

				jsonObject.put("sysparams", obj3);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int result = json.getInt("resultcode");
				if (result == 200) {
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Only the first row is read. An empty data array still counts as success and
					// leaves the product's prices unchanged.
					if(jsonArray.length() > 0){
						JSONObject obj = jsonArray.getJSONObject(0);
						if(obj.has("transOutPrice")){
							// The transfer-out price becomes both the unit price and the cost unit
							// price.
							double transOutPrice = obj.getDouble("transOutPrice");
							product.setUnitPrice(transOutPrice);
							product.setCostUnitPrice(transOutPrice);
						}
						if(obj.has("realInventoryQty")){
							int realInventoryQty = obj.getInt("realInventoryQty");
							product.setRealInventoryQty(realInventoryQty);
						}
					}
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
		protected void onPostExecute(Boolean result) {
			loadingDialog.dismiss();
			if (result) {
					Intent it = new Intent();
					it.putExtra("product", product);
					// The caller reads the chosen product from the "product" extra under result
					// code 19; this screen then closes.
					setResult(19, it);
					finish();

			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "获取单价失败，请重新选择", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}
		@Override
		protected void onCancelled() { }
	}

	/**
	 * 查询商品
	 */
	private class ProductQueryTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private List<ProductHelp> rows = new ArrayList<>();
		/**
		 * Field initializers run inside the constructor on the calling thread, so this captures
		 * loadGeneration after the caller's increment.
		 */
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject obj1 = new JSONObject();
				// inputText is read on the background thread, so each caller sets it before
				// execute.
				obj1.put("fuzzyMatch", inputText);
				obj1.put("companyId", MainActivity.companyId);
				obj1.put("isEffective", MainActivity.isEffective);
				obj1.put("reportCode", "FromAndroid");
				obj1.put("containVirtual", 1);
				obj1.put("scopeFlag", 1);
				JSONObject obj2 = new JSONObject();
				// page is the current page number, and Constants.ROW gives the page size.
				obj2.put("pageno", page);
				obj2.put("pagesize", Constants.ROW);

				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				obj0.put("page", obj2);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "product/queryGrid");
				jsonObject.put("bizparams", obj0);

				jsonObject.put("sysparams", obj3);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int result = json.getInt("resultcode");
				if (result == 200) {
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// An empty page is a success with rows left empty, which onPostExecute treats
					// as the end of the data.
					if (jsonArray == null || jsonArray.length() == 0) {
						return true;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						ProductHelp product = GsonUtils.gsonToBean(obj.toString(), ProductHelp.class);
						// Rows are collected here and appended to listData, which the adapter
						// shares, on the main thread, so pages accumulate until a new search clears them.
						rows.add(product);
					}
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
		protected void onPostExecute(Boolean result) {
			loadingDialog.dismiss();
			// isLoading is reset even for stale or failed results, so a later scroll can try
			// again.
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (result) {
				if (rows.isEmpty()) {
					// 没有更多数据,记下总数
					total = listData.size();
				} else {
					// page advances only when rows arrived: if page 1 returns rows, the next
					// request asks for page 2.
					page++;
				}
				listData.addAll(rows);
				// With rows present, the result list replaces the history panel; if there are none
				// at all, a "no results" toast is shown instead.
				if (listData.size() > 0) {
					lv_search.setVisibility(View.VISIBLE);// 设置显示
					mSearchHistoryLl.setVisibility(View.GONE);// 隐藏布局
				} else {
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
				}

				// The adapter is created once, on the first successful load, around listData
				// itself; later loads only notify it of the rows appended to that list.
				if (adapter == null) {
					adapter = new ProductTransferAdapter(ProductTransferHelpActivity.this, listData);
					lv_search.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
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
