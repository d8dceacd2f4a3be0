/*
 * Lets the user pick a product for a purchase order by typed keyword, a saved history keyword or a
 * scanned barcode, then hands the chosen product back to the caller and closes. At start,
 * SysParamsInfoTask fetches the RECENT_PUR_PRICE setting into paramValue, which later decides
 * whether a tap on a product first fetches its price. Each search resets page, total and
 * loadGeneration and starts ProductQueryTask or ScanProductQueryTask, which fetch one page each
 * and append it to listData on the UI thread. Scrolling to the bottom of the results calls onLoad
 * for the next page of the same kind of search. Search history is kept in SharedPreferences as one
 * comma-joined string.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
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
import com.dalvetra.salesassistant.adapter.SellingPointAdapter;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHelpPurchaseOrderActivity extends BaseActivity {

	public static final String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";
	/**
	 * Result rows shared by both query tasks and the SellingPointAdapter; keyword rows are {id,
	 * fullName, imeiCount, validityPeriodTag} and scan rows are {id, fullName, imeiCount}.
	 */
	private List<String[]> listData = new ArrayList<>();
	private ImageButton ibtn_scan;
	private EditText et_search;
	private ListView lv_history;
	private ListView lv_search;
	/**
	 * Echoed back unchanged as both the result code and the "index" extra; it is -1 when the
	 * caller sent none.
	 */
	private int index;
	private int whichHelp;
	private String inputText;
	private int page = 1;
	/**
	 * Set to the loaded row count once a page comes back empty. After that, onLoad sees
	 * listData.size() == total and stops requesting more pages. It is cleared on every new search.
	 */
	private int total;
	/**
	 * Bumped by every new search; each query task copies it when it is built and drops its own
	 * answer if the value has moved on by the time it finishes.
	 */
	private int loadGeneration;
	private SellingPointAdapter adapter;
	/**
	 * Filled by SysParamsInfoTask; it stays 0 if that task fails, returns no rows or has not
	 * finished when a product is tapped.
	 */
	private int paramValue;
	private String companyId;
	private LinearLayout mSearchHistoryLl;
	private SharedPreferences mPref;
	private List<String> mHistoryKeywords;
	private ArrayAdapter<String> mArrAdapter;
	private String supplierCustId;
	private LoadingDialog loadingDialog2;
	/**
	 * Set after a scan result so that onResumeFragments shows the loading dialog once fragments
	 * have resumed.
	 */
	private boolean mShowDialog;
	/**
	 * Chooses which task onLoad uses for the next page, so paging keeps the same kind of search as
	 * the first page.
	 */
	private boolean mScanSearch;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selling_point);
		tv_title = ((TextView) findViewById(R.id.common_tv_title));
		ibtn_back = ((ImageButton) findViewById(R.id.common_ibtn_back));
		ibtn_back.setOnClickListener(this);
		lv_history = ((ListView) findViewById(R.id.selling_point_lv_history));
		lv_search = ((ListView) findViewById(R.id.selling_point_lv_search));
		ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		ibtn_scan.setOnClickListener(this);
		ibtn_scan.setVisibility(View.VISIBLE);
		tv_filter.setVisibility(View.GONE);
		et_search.setHint(this.getString(R.string.home_text_hint));
		tv_filter.setText(getString(R.string.cancel));

		Intent it = getIntent();
		String menuName = it.getStringExtra("menuName");
		index = it.getIntExtra("index", -1);
		whichHelp = it.getIntExtra("whichHelp",-1);
		companyId = it.getStringExtra("companyId");
		supplierCustId = it.getStringExtra("supplierCustId");
		// An empty or absent "companyId" extra falls back to MainActivity.companyId; only
		// ProductUnitPriceTask reads this field.
		if (TextUtils.isEmpty(companyId)) {
			companyId = MainActivity.companyId;
		}
		tv_title.setText(menuName+"选择商品");
		initHistoryView();
		setListener();
		// Started once per creation; its answer must arrive before a product tap for the price
		// lookup to be used.
		new SysParamsInfoTask().execute();
	}

	/**
	 * The activity itself handles taps and scrolling on the result list through onItemClick,
	 * onScrollStateChanged and onScroll.
	 */
	private void setListener() {
		lv_search.setOnItemClickListener(this);
		lv_search.setOnScrollListener(this);
		et_search.setHint(getString(R.string.home_text_hint));
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the key-up event starts a search. Every other key action is consumed so the
				// same key press does not trigger the default editor action as well. The search
				// action comes with a null event, which is treated as key-up; IME_NULL without an
				// event is not handled.
				if(actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {

					case KeyEvent.ACTION_UP:
						// inputText keeps the text as typed, spaces included, while
						// saveSearchHistory stores it with spaces removed.
						String input = et_search.getText().toString();
						if (!TextUtils.isEmpty(input)) {
							inputText = input;
							BaseTools.toggleSoftInput(getApplicationContext());
							saveSearchHistory();
							if (adapter!=null) {
								adapter.clear();
							}
							// Resetting page and total and bumping loadGeneration together starts
							// a fresh result set, so a page still in flight for the old keyword is
							// ignored.
							page = 1;
							total = 0;
							loadGeneration++;
							mScanSearch = false;
							new ProductQueryTask().execute();
							flag = true;
						}
						break;

					default:
						flag = true;
						break;
					}
				}
				return flag;
			}
		});

		// Replaces the listener set in onCreate, so onClick(View) never receives the scan button.
		ibtn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the camera permission is missing, this tap only asks for it with request
				// code 1 and does not open the scanner.
				if(!PermissionUtils.checkOpenCameraPermission(ProductHelpPurchaseOrderActivity.this)) {
					PermissionUtils.requestPermissions(ProductHelpPurchaseOrderActivity.this, new String[] { Manifest.permission.CAMERA }, 1);
				} else {
					Intent it = new Intent(ProductHelpPurchaseOrderActivity.this, CaptureActivity.class);
					startActivityForResult(it, 0);
				}
			}
		});
	}

	/**
	 * 初始化历史记录控件
	 */
	private void initHistoryView() {
		mPref = getSharedPreferences("search_history", MODE_PRIVATE);
		mHistoryKeywords = new ArrayList<String>();

		initSearchHistory();
	}

	/**
	 * 初始化历史记录相关的控件
	 */
	public void initSearchHistory() {
		mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);
		findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);
		String history = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");//前向引号里面是字段名，后面是如果为空值，给默认值
		if (!TextUtils.isEmpty(history)) {
			List<String> list = new ArrayList<String>();
			// Splitting drops the trailing comma written by saveSearchHistory, so "a,b," yields
			// [a, b].
			for (String string : history.split(",")) {
				list.add(string);
			}
			mHistoryKeywords = list;//把截取的字符串赋值给mHistoryKeywords
		}
		// With saved history the history panel is shown in place of the result list; without it
		// the result list is shown.
		if (mHistoryKeywords.size() > 0) {//如果有记录值，则把历史记录的布局显示出来
			mSearchHistoryLl.setVisibility(View.VISIBLE);
			lv_search.setVisibility(View.GONE);
		} else {
			mSearchHistoryLl.setVisibility(View.GONE);
			lv_search.setVisibility(View.VISIBLE);
		}
		// 创建ArrayAdapter 对象
		mArrAdapter = new ArrayAdapter<String>(this, R.layout.item_search_history, mHistoryKeywords);
		// The adapter is given mHistoryKeywords itself, so saveSearchHistory and clearHistory
		// change the list in place and only need notifyDataSetChanged.
		lv_history.setAdapter(mArrAdapter);
		lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Picking a history entry searches again without calling saveSearchHistory, so the
				// history order stays the same.
				inputText = mHistoryKeywords.get(position);
				et_search.setText(mHistoryKeywords.get(position));
				mSearchHistoryLl.setVisibility(View.GONE);
				if (adapter!=null) {
					adapter.clear();
				}
				page = 1;
				total = 0;
				loadGeneration++;
				mScanSearch = false;
				new ProductQueryTask().execute();
			}
		});
		mArrAdapter.notifyDataSetChanged();
	}

	/**
	 * 保存搜索记录
	 */
	public void saveSearchHistory() {
		// Spaces are removed before the duplicate check, so "ab c" and "abc" count as one keyword.
		String text = et_search.getText().toString().replace(" ","");
		// The duplicate check compares whole saved keywords. A keyword that is part of an older
		// one is therefore still saved.
		if (!TextUtils.isEmpty(text) && !mHistoryKeywords.contains(text)) {
			// The list keeps at most 7 entries: the oldest are dropped to make room for the
			// newest keyword.
			while (mHistoryKeywords.size() > 6) {
				mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
			}
			mHistoryKeywords.add(0, text);
			SharedPreferences.Editor editor = mPref.edit();
			// Newest first, with a trailing comma, which String.split drops when reading back.
			editor.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords) + ",");
			editor.commit();//提交修改
		}
		mArrAdapter.notifyDataSetChanged();
	}

	/**
	 * 清空历史记录
	 */
	public void clearHistory() {
		// Removes the saved key and empties the shared list, so the next start and the current
		// screen both show no history.
		mPref.edit().remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
		mHistoryKeywords.clear();
		mArrAdapter.notifyDataSetChanged();
		mSearchHistoryLl.setVisibility(View.GONE);//把布局隐藏
	}

	@Override
	public void onClick(View v) {
		// Only the back button and the clear-history button reach here; list and scan taps have
		// their own listeners.
		switch (v.getId()) {
		case R.id.common_ibtn_back:
			finish();
			break;
		case R.id.selling_point_btn_clear:
			clearHistory();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped item is one row array from listData.
		String[] array = (String[]) parent.getItemAtPosition(position);
		// A paramValue of 1 looks up the product's price before returning; any other value returns
		// at once with price "0.00".
		if (paramValue == 1) {
			new ProductUnitPriceTask(array).execute();
		}else{
			Intent it = new Intent();
			it.putExtra("index", index);
			it.putExtra("whichHelp", whichHelp);
			it.putExtra("product", array);
			it.putExtra("productUnitPrice", "0.00");
			// The result code is the caller's index rather than RESULT_OK.
			setResult(index, it);
			finish();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page is requested only once scrolling stops with the last row visible, and only
		// while no load is running; the task clears isLoading when it finishes.
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (!isLoading) {//如果正在加载中则返回
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Records the position after the last visible row; for example, rows 15 to 19 showing out
		// of 20 give 15 + 5 = 20, which equals totalItemCount, so the list is at its end.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// With pages of Constants.ROW = 20 rows (for example), two full pages give 40 rows and
		// page 3; an empty third page sets total to 40, so the next call only shows the "all
		// loaded" toast.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else if (mScanSearch) {
        	new ScanProductQueryTask().execute();
        } else {
        	new ProductQueryTask().execute();
        }
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK carrying data is read as a scan result; requestCode is not checked, and
		// the barcode text comes from the "code" extra.
		switch (resultCode) {
			case Activity.RESULT_OK:
				if (data != null) {
					inputText = data.getStringExtra("code");
					et_search.setText(inputText);
					saveSearchHistory();
					// The loading dialog for the scan search is left to onResumeFragments because
					// fragment transactions made here, before fragments resume, can fail after
					// state was saved.
					mShowDialog = true;
					mSearchHistoryLl.setVisibility(View.GONE);
					if (adapter!=null) {
						adapter.clear();
					}
					page = 1;
					total = 0;
					loadGeneration++;
					mScanSearch = true;
					new ScanProductQueryTask().execute();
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
			if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
				loadingDialog2 = new LoadingDialog();
				loadingDialog2.show(getSupportFragmentManager(), "LoadingDialog");
			}
		}
	}

	/**
	 * Scan search. Unlike ProductQueryTask, it sends companyId, containVirtual and scopeFlag, and
	 * its rows carry no validityPeriodTag.
	 */
	private class ScanProductQueryTask extends AsyncTask<Void,Void,Boolean>{

		private String mResultMsg;
		private List<String[]> mRows = new ArrayList<>();
		/**
		 * Copied from the activity when the task is constructed on the UI thread, before any later
		 * search can bump it.
		 */
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("fuzzyMatch", inputText);
				// Uses MainActivity.companyId directly, not the companyId field that may have come
				// from the intent.
				obj1.put("companyId", MainActivity.companyId);
				obj1.put("isEffective", MainActivity.isEffective);
				obj1.put("reportCode","FromAndroid");
				obj1.put("containVirtual", 1);
				obj1.put("scopeFlag", 1);
				JSONObject obj2 = new JSONObject();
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
				jsonObject.put("requrl","product/queryGrid");
				jsonObject.put("bizparams",obj0);
				jsonObject.put("sysparams",obj3);
				// Every request shares one envelope: requrl names the endpoint, bizparams carries
				// data and paging, and sysparams carries the session values; resultcode 200 means
				// success.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray != null && jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							// getString throws if a row lacks id, fullName or imeiCount, which
							// fails the whole page and ends in the "请求出错" toast.
							String productId = obj.getString("id");
							String fullName = obj.getString("fullName");
							String imeiCount = obj.getString("imeiCount");
							mRows.add(new String[]{productId,fullName,imeiCount});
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
			// Dismisses the dialog shown by onResumeFragments, whether or not this answer is still
			// current.
			if (loadingDialog2 != null && loadingDialog2.getDialog() != null && loadingDialog2.getDialog().isShowing()) {
				loadingDialog2.dismiss();
				loadingDialog2 = null;
			}
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// An empty page marks the end: total is set to the rows already loaded and page is
				// not advanced, so onLoad stops asking.
				if (mRows.isEmpty()) {
					total = listData.size();
				} else {
					page++;
				}
				listData.addAll(mRows);
				if (listData.size() > 0) {
					lv_search.setVisibility(View.VISIBLE);
					mSearchHistoryLl.setVisibility(View.GONE);
				} else {
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
				}
				// Unlike ProductQueryTask, the adapter is attached even when there are no rows.
				if (adapter == null) {
					adapter = new SellingPointAdapter(ProductHelpPurchaseOrderActivity.this,listData);
					lv_search.setAdapter(adapter);
				}else{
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

	/**
	 * Keyword search used for typed input, history picks and paging of their results. It returns
	 * one page, which is merged into listData on the UI thread.
	 */
	private class ProductQueryTask extends AsyncTask<Void,Void,List<String[]>>{

		private String mResultMsg;
		private LoadingDialog loadingDialog;
		private final int generation = loadGeneration;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each keyword load, including every further page, shows its own dialog that stays up
			// when the user touches outside it.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(ProductHelpPurchaseOrderActivity.this.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("fuzzyMatch", inputText);
				obj1.put("isEffective", MainActivity.isEffective);
				obj1.put("reportCode","FromAndroid");
				JSONObject obj2 = new JSONObject();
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
				jsonObject.put("requrl","product/queryGrid");
				jsonObject.put("bizparams",obj0);
				jsonObject.put("sysparams",obj3);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					List<String[]> list = new ArrayList<String[]>();
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray != null && jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							String productId = obj.getString("id");
							String fullName = obj.getString("fullName");
							String imeiCount = obj.getString("imeiCount");
							// Absent tags are stored as null in the fourth slot of the row.
							String validityPeriodTag = null;
							if (obj.has("validityPeriodTag")) {
								validityPeriodTag = obj.getString("validityPeriodTag");
							}
							list.add(new String[]{productId,fullName,imeiCount,validityPeriodTag});
						}
					}
					return list;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null, not an empty list, tells onPostExecute the request failed; an empty list means
			// no more rows.
			return null;
		}

		@Override
		protected void onPostExecute(List<String[]> returnDataList) {
			// The dialog and isLoading are cleared before the generation check, so a dropped
			// answer still ends its own load.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (returnDataList != null) {
				// A first page that comes back empty leaves listData empty and shows the "not
				// found" toast instead of attaching an adapter.
				if (returnDataList.isEmpty()) {
					total = listData.size();
				} else {
					page++;
				}
				listData.addAll(returnDataList);
				if (listData.size() > 0) {
					lv_search.setVisibility(View.VISIBLE);
					mSearchHistoryLl.setVisibility(View.GONE);
					if (adapter == null) {
						adapter = new SellingPointAdapter(ProductHelpPurchaseOrderActivity.this,listData);
						lv_search.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
				} else {
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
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
	 * Reads the RECENT_PUR_PRICE system parameter; only the paramValue of the first returned row
	 * is used.
	 */
	private class SysParamsInfoTask extends AsyncTask<Void, Void, Boolean> {

		private String mResultMsg;
		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(ProductHelpPurchaseOrderActivity.this.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode","FromAndroid");
				obj1.put("paramName", "RECENT_PUR_PRICE");
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);
				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl","sysParams/getMultiSysParams");
				jsonObject.put("bizparams",obj0);
				jsonObject.put("sysparams",obj3);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
					} else {
						JSONObject jsonObject1 = jsonArray.getJSONObject(0);
						// Written on the background thread and later read by onItemClick on the UI
						// thread.
						paramValue = jsonObject1.getInt("paramValue");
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
			// On failure the screen stays usable, and products are then returned with price "0.00"
			// because paramValue keeps its default.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (!success) {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "获取最近采购价控制参数失败，请检查网络或重新进入此界面！", Toast.LENGTH_LONG);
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
	 * Fetches the sale price of one product for the current supplier and company, then returns the
	 * product and that price as the result.
	 */
	private class ProductUnitPriceTask extends AsyncTask<String, Void, Boolean> {

		private String mResultMsg;
		private LoadingDialog loadingDialog;
		private String[] mArray;
		private String salePrice;

		public ProductUnitPriceTask(String[] array) {
			mArray = array;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(ProductHelpPurchaseOrderActivity.this.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("sellQtyFlag", 0);
				// The product id is sent both as productIdList and inside productBiz.
				obj1.put("productIdList", mArray[0]);
				obj1.put("supplierCustId", supplierCustId);
				JSONObject obj2 = new JSONObject();
				obj2.put("productId", mArray[0]);
				obj1.put("productBiz", obj2);
				JSONObject obj4 = new JSONObject();
				obj4.put("companyId", companyId);
				obj1.put("companyBiz", obj4);
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);
				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl","inventory/getProductInventoryAndSalePriceList");
				jsonObject.put("bizparams",obj0);
				jsonObject.put("sysparams",obj3);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
					} else {
						JSONObject salePriceObj = jsonArray.getJSONObject(0);
						if (salePriceObj.has("salePrice")) {
							// salePrice stays null when the data is empty or the first row has no
							// salePrice field, and that null is what goes to ArithUtils.format.
							salePrice = salePriceObj.getString("salePrice");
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
				Intent it = new Intent();
				it.putExtra("index", index);
				it.putExtra("whichHelp", whichHelp);
				it.putExtra("product", mArray);
				it.putExtra("productUnitPrice", ArithUtils.format(salePrice));
				setResult(index, it);
				finish();
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "获取采购价失败，请重新选择", Toast.LENGTH_SHORT);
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
