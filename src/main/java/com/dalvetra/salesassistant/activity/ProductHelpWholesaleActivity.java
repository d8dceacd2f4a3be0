/*
 * Lets the user find a product by keyword, history entry or scanned barcode, then returns it with
 * its wholesale price to the calling screen. Each new search resets paging, bumps loadGeneration
 * and starts a paged query. Rows of {id, full name, imei count} build up in listData, which the
 * adapter shows, and more pages load when the list is scrolled to its end. Tapping a row requests
 * that product's price for the given customer, warehouse and date, then passes the result back
 * through setResult. Keyword history is stored in shared preferences as one comma-joined string,
 * newest first.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SellingPointAdapter;
import com.dalvetra.salesassistant.domain.ProductWholesale;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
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
 * (批发添加商品)帮助页面：
 * 获取指定商品在指定客户的销售单价
 */
public class ProductHelpWholesaleActivity extends BaseActivity {
	private ListView lv_history;
	private ListView lv_search;
	private ImageButton ibtn_scan;
	private EditText et_search;
	private SellingPointAdapter adapter;
	
	/**
	 * Each row holds product id, full name and imei count at indexes 0, 1 and 2, as
	 * ProductUnitPriceTask reads them; the same list object is handed to SellingPointAdapter, so
	 * adding rows here and notifying the adapter is how the list grows.
	 */
	private List<String[]> listData = new ArrayList<String[]>();
	/**
	 * One-based number of the next page to request; it advances only after a page that had rows,
	 * so an empty page is not skipped past.
	 */
	private int page = 1;
	/**
	 * Stays 0 while more pages may exist; once an empty page arrives it is set to the row count,
	 * and onLoad then stops requesting.
	 */
	private int total;
	/**
	 * Bumped by every new search or scan; each query task copies it when created and ignores its
	 * answer if the value has moved on.
	 */
	private int loadGeneration;
	/**
	 * Keyword sent as fuzzyMatch by both query tasks; comes from typed text, a history entry or a
	 * scanned code.
	 */
	private String inputText;
	
	/**
	 * Dialog for the scan query only: created in onResumeFragments and closed and cleared in
	 * ScanProductQueryTask.onPostExecute.
	 */
	private LoadingDialog loadingDialog2;
	/**
	 * Set by onActivityResult and cleared by onResumeFragments, so the scan dialog is shown once,
	 * after fragments have resumed.
	 */
	private boolean mShowDialog;
	
	/**
	 * These three values come from the intent and go into the price request; warehouseId also
	 * narrows the keyword query.
	 */
	private String businessDate;
	private String supplierCustId;
	private String warehouseId;
	
	/**
	 * Both come from the intent with -1 when absent and are returned unchanged with the chosen
	 * product; index is also used as the result code.
	 */
	private int index;
	private int whichHelp;
	
	/**
	 * 搜索历史记录保存的关键字
	 */
	public static final String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";
	private SharedPreferences mPref;
	private android.widget.ArrayAdapter<String> mArrAdapter;// 搜索历史适配器
	/**
	 * Backs mArrAdapter; initSearchHistory may swap in a list built from preferences, and all
	 * later changes are made in place so the adapter sees them.
	 */
	private List<String> mHistoryKeywords;// 搜索历史记录集合
	private LinearLayout mSearchHistoryLl;// 搜索历史容器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selling_point);
		
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		lv_history = (ListView) findViewById(R.id.selling_point_lv_history);
		lv_search = (ListView) findViewById(R.id.selling_point_lv_search);
		ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		
		ibtn_scan.setOnClickListener(this);
		ibtn_scan.setVisibility(View.VISIBLE);
		tv_filter.setVisibility(View.GONE);
		et_search.setHint(getString(R.string.home_text_hint));
		tv_filter.setText(getString(R.string.cancel));
		
		Intent it = getIntent();
		String menuName = it.getStringExtra("menuName");
		index = it.getIntExtra("index", -1);
		whichHelp = it.getIntExtra("whichHelp", -1);
		businessDate = it.getStringExtra("businessDate");
		supplierCustId = it.getStringExtra("supplierCustId");
		warehouseId = it.getStringExtra("warehouseId");
		
		tv_title.setText(menuName + "选择商品");
		
		// Must follow the findViewById calls above, because the history setup reads lv_history and
		// lv_search.
		initHistoryView();
		setListener();
	}
	
	private void setListener() {
		// The result list reports to this activity, so onItemClick and the scroll callbacks below
		// serve it; the history list gets its own listener in initSearchHistory.
		lv_search.setOnItemClickListener(this);
		lv_search.setOnScrollListener(this);
		
		et_search.setHint(getString(R.string.home_text_hint));
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is null when the action comes from an IME action button and then counts as
				// UP. DOWN is consumed and nothing else happens, so each Enter press searches once,
				// on UP.
				if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
					case KeyEvent.ACTION_UP:       //输入内容   注意是有两个动作：DOWN,UP
						
						
						// The query uses the text as typed, but saveSearchHistory strips spaces,
						// so searching "ab c" queries "ab c" and saves "abc".
						String input = et_search.getText().toString();
					    if(!TextUtils.isEmpty(input)) {
							inputText = input;
							BaseTools.toggleSoftInput(getApplicationContext());
							
							saveSearchHistory();
							
							// Resetting the adapter, page, total and generation before starting
							// the task makes the new search begin at page 1, and any load still
							// running for the old keyword is ignored.
							if(adapter != null) {
								adapter.clear();
							}
							page = 1;
							total = 0;
							loadGeneration++;
							new ProductQueryTask().execute();
							return true;
						}
						// Returning false for empty input leaves the action to the editor's
						// default handling.
						return false;
					default:
						return true;
					}
				}
				return false;
			}
		});
		
		// This listener replaces the one set to this activity earlier, so onClick never receives
		// the scan button.
		ibtn_scan.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without camera permission a tap only requests it, with request code 1; the
				// scanner opens on a tap when permission is already held.
				if(!PermissionUtils.checkOpenCameraPermission(ProductHelpWholesaleActivity.this)){
	                PermissionUtils.requestPermissions(ProductHelpWholesaleActivity.this, new String[]{Manifest.permission.CAMERA},1);
	            }else {
	                Intent it = new Intent(ProductHelpWholesaleActivity.this, CaptureActivity.class);
					// Request code 0; onActivityResult checks only the result code and data.
					startActivityForResult(it, 0);
	            }
			}
		});
		
	}
	
	/**
	 * 设置搜索历史记录视图
	 */
	private void initHistoryView() {
		mPref = getSharedPreferences("search_history", Context.MODE_PRIVATE);
		// Starts empty so the size check in initSearchHistory works when nothing has been stored.
		mHistoryKeywords = new ArrayList<String>();
		initSearchHistory();
	}
	
	/**
	 * 初始化搜索历史记录
	 */
	public void initSearchHistory() {
		mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);

		// 清除搜索历史记录
		findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);

		// 查询在sp中存在的历史搜索记录，多个以“，”隔开
		String history = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");
		// 将历史搜索记录转换成集合保存
		if (!TextUtils.isEmpty(history)) {
			List<String> list = new ArrayList<String>();
			// A stored value such as "abc,ab," gives ["abc", "ab"], because split drops trailing
			// empty strings.
			String[] split = history.split(",");
			for (String string : split) {
				list.add(string);
			}

			mHistoryKeywords = list;
		}
		
		// With history, the history panel is shown and the result list hidden; with none, the
		// result list is shown instead.
		if (mHistoryKeywords.size() > 0) {
			mSearchHistoryLl.setVisibility(View.VISIBLE);
			lv_search.setVisibility(View.GONE);
		} else {
			mSearchHistoryLl.setVisibility(View.GONE);
			lv_search.setVisibility(View.VISIBLE);
		}

		// 设置数据适配器
		mArrAdapter = new ArrayAdapter<String>(this, R.layout.item_search_history,
				mHistoryKeywords);
		lv_history.setAdapter(mArrAdapter);
		
		lv_history.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
				// 获取listview中点击position对应的item数据
				inputText = mHistoryKeywords.get(position);
				et_search.setText(mHistoryKeywords.get(position));
				mSearchHistoryLl.setVisibility(View.GONE);
				if(adapter != null) {
					adapter.clear();
				}
				page = 1;
				total = 0;
				loadGeneration++;
				
				new ProductQueryTask().execute();
			}

		});
		
		mArrAdapter.notifyDataSetChanged();
	}

	/**
	 * 搜索历史 保存
	 */
	public void saveSearchHistory() {
		// Spaces are removed before the duplicate check and save, so "a b" and "ab" count as one
		// keyword.
		String text = et_search.getText().toString().replace(" ", "");
		
		// contains() checks the whole saved keywords, so a keyword that is a substring of an
		// earlier one (for example "ab" after "abc") is still saved.
		if (!TextUtils.isEmpty(text) && !mHistoryKeywords.contains(text)) {
			// 记录最多显示7条，最新的显示在第一个
			while (mHistoryKeywords.size() > 6) {
				// Trims down to six before inserting, so the list holds at most seven: with seven
				// stored, one is removed and the new one makes seven again.
				mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
			}
			mHistoryKeywords.add(0, text);

			// 保存记录到sp中
			Editor edit = mPref.edit();
			// The new keyword is written to the front, so the most recent search comes first. The
			// stored value ends in a trailing comma, which String.split ignores when reading back.
			edit.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords) + ",");
			// commit writes synchronously on the UI thread, so the value is stored before the
			// search starts.
			edit.commit();
		}
		
		mArrAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 清除历史记录
	 */
	public void clearHistory() {
		// The list is cleared in place rather than replaced, because mArrAdapter holds this same
		// object.
		mPref.edit().remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
		mHistoryKeywords.clear();
		mArrAdapter.notifyDataSetChanged();
		
		// Only the history panel is hidden; the result list keeps its current visibility.
		mSearchHistoryLl.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.common_ibtn_back) {
			finish();
		} else if (id == R.id.selling_point_btn_clear) {
			clearHistory();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items of the result list are the String[] rows of listData.
		String[] str = (String[]) parent.getItemAtPosition(position);
		// The row goes in through the constructor; execute passes no parameters.
		new ProductUnitPriceTask(str).execute();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Paging starts only when the list is idle and the last visible row is the last
		// row. isLoading blocks a second request until onPostExecute clears it.
		if(totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if(isLoading == false){
            	isLoading = true;
                onLoad();
            }
        }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		 // This is one past the last visible position: with first 10, 5 visible and 15 total it
		 // gives 15, which equals the total, so an idle scroll at the bottom loads more.
		 lastVisibleItem = firstVisibleItem+visibleItemCount;//计算最后一条可见的视图项
		 this.totalItemCount = totalItemCount;//获取LisView的总条数
	}
	
	@Override
	protected void onLoad() {
		// During a search total is 0, so with rows present the sizes differ and a page is
		// requested; after an empty page sets total to the row count, the next scroll only shows
		// the toast. Before any search both are 0, so scrolling shows the toast too.
		if(listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		}else {
			new ProductQueryTask().execute();// 启动数据加载线程
		}
	}
	
	/**
	 * 异步线程：条码查询商品
	 */
	private class ScanProductQueryTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Server message when resultcode is not 200; stays null when an exception is thrown, so
		 * the generic error toast is shown.
		 */
		private String mResultMsg;
		/**
		 * Filled on the background thread and read only in onPostExecute.
		 */
		private List<String[]> mRows = new ArrayList<String[]>();
		/**
		 * Copied when the task object is created, right after onActivityResult bumps
		 * loadGeneration.
		 */
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("fuzzyMatch", inputText);
				data.put("companyId", MainActivity.companyId);
				data.put("isEffective", MainActivity.isEffective);
				data.put("reportCode", "FromAndroid");
				data.put("containVirtual", 1);
				data.put("scopeFlag", 1);
				
				//加载分页
				JSONObject pageno = new JSONObject();
				pageno.put("pageno", page);
				pageno.put("pagesize", Constants.ROW);
				
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", data);
				bizparams.put("page", pageno);
				
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("requrl", "product/queryGrid");
				jsonobject.put("bizparams", bizparams);
				jsonobject.put("sysparams", sysparams);
				
				// The response must carry resultcode; on 200 the rows are in returndata.data,
				// otherwise resultmsg holds the reason.
				String result = OkHttpUtils.post(1, jsonobject.toString());
				JSONObject jbean = new JSONObject(result);
				int resultcode = jbean.getInt("resultcode");
				if(resultcode == 200) {
					JSONObject returndataJsObj = jbean.getJSONObject("returndata");
					JSONArray array = returndataJsObj.getJSONArray("data");
					
					if(array != null && array.length() != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							// getString throws if a key is missing; the catch below then fails the
							// whole page, not just that row.
							String productId = object.getString("id");
							String fullName = object.getString("fullName");
							String imeiCount = object.getString("imeiCount");
							
							mRows.add(new String[] {productId, fullName, imeiCount});
						}
					}
					
					// Success is reported even with no rows; onPostExecute treats that empty page
					// as the end of paging.
					return true;
				}else {
					mResultMsg = jbean.getString("resultmsg");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// 通过loadingDialog对象把progressDialog取出来并且关闭它
			if (loadingDialog2 != null && loadingDialog2.getDialog() != null && loadingDialog2.getDialog().isShowing()) {
				loadingDialog2.dismiss();
				loadingDialog2 = null;
			}
			
			isLoading = false;
			// The answer of a load that a newer search or scan has replaced is dropped.
			if(generation != loadGeneration) {
				return;
			}
			if(result) {
				if(mRows.isEmpty()) {
					// Same end-of-paging rule as ProductQueryTask: an empty page fixes total at
					// the current row count.
					total = listData.size();
				}else {
					page++;
				}
				listData.addAll(mRows);
				if(listData.size() > 0) {
					lv_search.setVisibility(View.VISIBLE);
					mSearchHistoryLl.setVisibility(View.GONE);
				}else {
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
				}
				
				// The adapter is created once over listData; later pages only notify it.
				if(adapter == null) {
					adapter = new SellingPointAdapter(ProductHelpWholesaleActivity.this, listData);
					lv_search.setAdapter(adapter);
				}else {
					//刷新适配器，注意避免刷新适配器ListView返回顶部
					adapter.notifyDataSetChanged();
				}
			}else {
				if(TextUtils.isEmpty(mResultMsg)) {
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
	 * 查询指定商品的单价
	 * 
	 */
	private class ProductUnitPriceTask extends AsyncTask<String, Void, List<ProductWholesale>> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private String[] mArray;

		public ProductUnitPriceTask(String[] str) {
			// The tapped row: id, full name and imei count.
			mArray = str;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected List<ProductWholesale> doInBackground(String... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("sellQtyFlag", 1);
				data.put("poOnWayFlag", 1);
				data.put("businessDate", businessDate);
				data.put("supplierCustId", supplierCustId);
				data.put("warehouseId", warehouseId);
				// Only the tapped product's id is sent, as a single string.
				data.put("productIdList", mArray[0]);
				
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", data);
				
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("requrl", "inventory/getProductInventoryAndWholeSalePriceList");
				jsonobject.put("bizparams", bizparams);
				jsonobject.put("sysparams", sysparams);
				
				String result = OkHttpUtils.post(1, jsonobject.toString());
				JSONObject jbean = new JSONObject(result);
				int resultcode = jbean.getInt("resultcode");
				if(resultcode == 200) {
					List<ProductWholesale> list = new ArrayList<ProductWholesale>();
					JSONObject returndataJsObj = jbean.getJSONObject("returndata");
					JSONArray array = returndataJsObj.getJSONArray("data");
					
					// Only the first element is used; an empty array gives an empty list, which
					// onPostExecute reports as no price data, while null means the request failed.
					if(array != null && array.length() != 0) {
						JSONObject object = array.getJSONObject(0);
						// GsonUtils maps the JSON object onto ProductWholesale.
						ProductWholesale  productWholesale = GsonUtils.gsonToBean(object.toString(), ProductWholesale.class);
						list.add(productWholesale);
					}
					
					return list;
				}else {
					mResultMsg = jbean.getString("resultmsg");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(List<ProductWholesale> returnDataList) {
			loadingDialog.dismiss();
			
			if(returnDataList != null) {
				if(returnDataList.size() == 0) {
					BaseTools.showToast(getApplicationContext(), "此商品单价无数据返回，请重新选择", Toast.LENGTH_SHORT);
				}else {
					ProductWholesale productWholesale = returnDataList.get(0);
					// Name and imei count are taken from the search row, not from the price
					// response.
					productWholesale.setFullName(mArray[1]);
					productWholesale.setImeiCount(mArray[2]);
					
					Intent it = new Intent();
					it.putExtra("index", index);
					it.putExtra("whichHelp", whichHelp);
					// The product travels as an intent extra, so ProductWholesale must be
					// Serializable or Parcelable.
					it.putExtra("product", productWholesale);
					// The result code is index, not RESULT_OK, so the caller must read it as the
					// row index it passed in.
					setResult(index, it);
					finish();
				}
				
			}else {
				if(TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "获取单价失败，请重新选择", Toast.LENGTH_SHORT);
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
	 * 异步线程：按关键字分页查询商品
	 */
	private class ProductQueryTask extends AsyncTask<Void, Void, List<String[]>> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so each task shows and closes
		 * its own dialog.
		 */
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Copied when the task is created, after the caller has bumped loadGeneration for a new
		 * search; page loads from scrolling keep the current value.
		 */
		private final int generation = loadGeneration;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Outside taps do not close the dialog while the query runs.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("fuzzyMatch", inputText);
				data.put("isEffective", MainActivity.isEffective);
				data.put("reportCode","FromAndroid");
				data.put("containVirtual", 1);
				data.put("scopeFlag", 1);
				data.put("warehouseId", warehouseId);  //仓库Id
				
				//加载分页
				JSONObject pageno = new JSONObject();
				pageno.put("pageno", page);
				pageno.put("pagesize", Constants.ROW);
				
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", data);
				bizparams.put("page", pageno);
				
				JSONObject jsonobject = new JSONObject();
				jsonobject.put("requrl", "product/queryGrid");
				jsonobject.put("bizparams", bizparams);
				jsonobject.put("sysparams", sysparams);
				
				String result = OkHttpUtils.post(1, jsonobject.toString());
				JSONObject jbean = new JSONObject(result);
				int resultcode = jbean.getInt("resultcode");
				if(resultcode == 200) {
					List<String[]> list = new ArrayList<String[]>();
					JSONObject returndataJsObj = jbean.getJSONObject("returndata");
					JSONArray array = returndataJsObj.getJSONArray("data");
					
					if(array != null && array.length() != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							String productId = object.getString("id");
							String fullName = object.getString("fullName");
							String imeiCount = object.getString("imeiCount");
							
							list.add(new String[] {productId, fullName, imeiCount});
						}
					}
					
					return list;
				}else {
					mResultMsg = jbean.getString("resultmsg");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(List<String[]> returnDataList) {
			// The dialog is closed and isLoading cleared before the generation check, so a dropped
			// answer does not leave paging blocked.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search or scan has replaced is dropped.
			if(generation != loadGeneration) {
				return;
			}
			if(returnDataList != null) {
				// total is read from listData before this page's rows are added. The empty page
				// that sets it adds none, so the count is still correct.
				if(returnDataList.isEmpty()) {
					total = listData.size();
				}else {
					page++;
				}
				// Rows are appended, not replaced, so pages build up until a new search clears the
				// adapter.
				listData.addAll(returnDataList);
				
				if(listData.size() > 0) {
					lv_search.setVisibility(View.VISIBLE);
					mSearchHistoryLl.setVisibility(View.GONE);
					
					// The adapter is created on the first page that has rows and only notified
					// afterwards.
					if(adapter == null) {
						adapter = new SellingPointAdapter(ProductHelpWholesaleActivity.this, listData);
						lv_search.setAdapter(adapter);
					}else {
						adapter.notifyDataSetChanged();
					}
				}else {
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
				}
				
			}else {
				if(TextUtils.isEmpty(mResultMsg)) {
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result with data is treated as a scan; requestCode is not checked.
		if(resultCode == RESULT_OK && data != null) {
			inputText = data.getStringExtra("code");
			et_search.setText(inputText);
			
			// saveSearchHistory reads the field just set, so the scanned code is saved with spaces
			// removed.
			saveSearchHistory();
			
			// A DialogFragment shown from onActivityResult can run before fragment state is
			// restored, so showing it is deferred to onResumeFragments through this flag.
			mShowDialog = true;
			
			mSearchHistoryLl.setVisibility(View.GONE);
			if(adapter != null) {
				adapter.clear();
			}
			page = 1;
			total = 0;
			loadGeneration++;
			
			// Unlike ProductQueryTask, this task sends companyId but no warehouseId, so scan
			// lookups are not narrowed to the current warehouse.
			new ScanProductQueryTask().execute();
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (mShowDialog) {
			mShowDialog = false;
			// ProductQueryTask uses the same tag, so no second loading dialog is stacked when one
			// is already showing.
			if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
				loadingDialog2 = new LoadingDialog();
				loadingDialog2.show(getSupportFragmentManager(), "LoadingDialog");
			}
		}
	}
	
	
}
