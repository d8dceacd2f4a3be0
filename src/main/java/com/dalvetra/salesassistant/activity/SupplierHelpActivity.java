/*
 * Lists suppliers in pages from the server, with keyboard search and load-on-scroll, and returns
 * the chosen one to the calling activity through setResult. GetSupplierListTask gathers each page
 * into its own newData list off the UI thread, and onPostExecute appends it to listData only when
 * no newer search has bumped loadGeneration. onLoad asks for the next page until a page comes back
 * empty and fixes total at the list size. When fromPurchaseOrder is set, a tap first runs
 * GetBalanceAmountsTask, and the activity finishes only after that request succeeds.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.Supplier;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 名称：供应商帮助文档
 *
 */
public class SupplierHelpActivity extends BaseActivity {

	/**
	 * Lists suppliers. Picking one returns it with SUPPLIER_HELP_CODE. From a purchase order, the
	 * supplier's running balance is fetched first.
	 */
	private ListView lv_common;
	private CommonAdapter<Supplier> mAdapter;
	private EditText et_search;
	
	/**
	 * Next pageno to request; reset to 1 by each search and incremented by each successful page.
	 */
	private int page = 1;
	private List<Supplier> listData = new ArrayList<>();
	/**
	 * Search text with spaces stripped; it is null before any search, so the first request omits
	 * fuzzyMatch, since org.json's put drops a key whose value is null.
	 */
	private String fuzzyMatchStr;
	/**
	 * Stays 0 until a page returns no rows, then holds listData.size(), the count at which onLoad
	 * stops requesting and shows a toast instead.
	 */
	private int total;
	/**
	 * Bumped by each search; list tasks remember the value they were created with and discard
	 * their answer if it has changed.
	 */
	private int loadGeneration;
	//是否来自采购订单模块
	private boolean fromPurchaseOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_installment);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);

		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		lv_common = (ListView) findViewById(R.id.installment_help_lv);
		TextView tv_left = (TextView) findViewById(R.id.installment_help_tv_header_left);
		TextView tv_right = (TextView) findViewById(R.id.installment_help_tv_header_right);
		
		ibtn_scan.setVisibility(View.GONE);
		tv_filter.setVisibility(View.GONE);
		et_search.setHint(getString(R.string.search_box_supplier_prompt));
		tv_filter.setText(getString(R.string.cancel));
		tv_left.setText("名称");
		tv_right.setText("渠道地区");
		
		Intent it = getIntent();
		// Defaults to false, so the balance lookup runs only when the caller sets this extra.
		fromPurchaseOrder = it.getBooleanExtra("fromPurchaseOrder", false);
		tv_title.setText("选择供应商");

		// setListener creates mAdapter, which GetSupplierListTask.onPostExecute needs, so it runs
		// before the first load.
		setListener();
		new GetSupplierListTask().execute();
	}

	private void setListener() {
		lv_common.setOnScrollListener(this);
		lv_common.setOnItemClickListener(this);
		
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the ACTION_UP of a non-null key event, or the soft keyboard's search action,
				// which has none, starts a search. Both down and up events are consumed, so a
				// single key press sends one query.
				if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
					if(event != null || actionId == R.id.search) {
						switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
						case KeyEvent.ACTION_UP:
							// Only plain spaces are removed, so input such as "ab c" is sent as
							// "abc".
							fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
							BaseTools.toggleSoftInput(getApplicationContext());
							// The reset happens before the new task is constructed, so that task
							// reads page 1 and captures the new generation, while any older task's
							// answer will be dropped.
							page = 1;
							total = 0;
							loadGeneration++;
							if (mAdapter != null) {
								// Old rows are removed at once; the new query's rows are appended
								// when they arrive.
								listData.clear();
								mAdapter.notifyDataSetChanged();
							}
							new GetSupplierListTask().execute();
							break;
						}
						return true;
					}
				}
				return false;
			}
		});
		
		// Each row shows the supplier's name and channel area, under the header labels set in
		// onCreate.
		mAdapter = new CommonAdapter<Supplier>(getApplicationContext(), listData, R.layout.item_common_help) {
			@Override
			public void convert(ViewHolder viewHolder, Supplier t) {
				viewHolder.setText(R.id.item_common_tv_left, t.getName());
				viewHolder.setText(R.id.item_common_tv_right, t.getChannelAreaName());
			}
		};
		lv_common.setAdapter(mAdapter);
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == ibtn_back.getId()) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Supplier supplier = (Supplier) parent.getItemAtPosition(position);
		// 采购订单确认时获取往来余额
		if (fromPurchaseOrder) {
			// The activity stays open until the balance request finishes; on failure it shows a
			// toast and the user can pick again.
			new GetBalanceAmountsTask(supplier).execute();
		} else {
			Intent it = new Intent();
			// putExtra accepts the Supplier only as a Serializable or Parcelable, so the type must
			// stay one of those for this call to compile.
			it.putExtra("supplier", supplier);
			// SUPPLIER_HELP_CODE is also used by GetBalanceAmountsTask. The caller sees the same code
			// whether or not a balance is attached.
			setResult(Constants.SUPPLIER_HELP_CODE, it);
			finish();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page once scrolling stops with the last row visible; isLoading blocks a
		// second scroll-triggered request until the current task completes.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// One past the last visible position: first 0 with 12 visible gives 12, which matches a
		// totalItemCount of 12 at the end of a 12-row list.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// Example: pages of 20 and 5 rows leave total at 0, so a third request goes out; it
		// returns nothing, total becomes 25, and the next scroll only shows the toast. With an
		// empty list and total 0, no request is sent.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new GetSupplierListTask().execute();
		}
	}

	private class GetSupplierListTask extends AsyncTask<Void, Void, Boolean> {

		// 错误消息
		private String mResultMsg;
		/**
		 * Filled only in doInBackground and read in onPostExecute after the background work has
		 * finished, so this task never touches listData off the UI thread.
		 */
		private List<Supplier> newData = new ArrayList<>();
		private LoadingDialog loadingDialog;
		/**
		 * Taken at construction, on the UI thread, from the activity's current loadGeneration.
		 */
		private final int generation = loadGeneration;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog =  new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns true with newData filled, possibly empty, on result code 200; returns false
			// with mResultMsg set on another code, or with it null when any step throws.
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				obj1.put("isEffective", MainActivity.isEffective);
				// isCustOrSupplier=2：供应商
				obj1.put("isCustOrSupplier", 2);
				obj1.put("fuzzyMatch", fuzzyMatchStr);
				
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
				
				// Envelope of the endpoint name, the business parameters (filter plus paging) and
				// the session fields from MainActivity.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "custSupplier/queryGrid");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					// 发送成功
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
						return true;
					}else {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							Supplier supplier = GsonUtils.gsonToBean(obj.toString(), Supplier.class);
							// Rows are collected here and added to listData in onPostExecute,
							// where the adapter learns of them.
							newData.add(supplier);
						}
						return true;
					}
				}else {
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
			// Reset before the generation check, so a discarded answer does not block later scroll
			// loads.
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// Only a successful load advances page; after a failure the same page is requested
				// again on the next scroll.
				page += 1;
				// An empty page marks the list complete at its current size.
				if (newData.isEmpty()) {
					total = listData.size();
				}
				listData.addAll(newData);
				mAdapter.notifyDataSetChanged();
			} else {
				// A failure without a server message gets a short generic toast; a server message
				// gets a long one.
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
	 * Fetches the chosen supplier's balance, then returns the supplier and the formatted balance
	 * with SUPPLIER_HELP_CODE.
	 */
	private class GetBalanceAmountsTask extends AsyncTask<String, Void, Boolean> {
		
		private LoadingDialog loadingDialog;
		// 错误消息
		private String mResultMsg;
		private Supplier supplier;
		/**
		 * Stays null when the server's data object lacks balanceAmounts, and that null is still
		 * passed to ArithUtils.format.
		 */
		private String balanceAmounts;
		
		public GetBalanceAmountsTask(Supplier supplier) {
			this.supplier = supplier;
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
				
				// Sends the supplier id and company with scopeFlag 2 and onlyBanlance 1; unlike
				// the list requests, bizparams carries no page object.
				JSONObject obj1 = new JSONObject();
				obj1.put("supplierCustId", supplier.getId());
				obj1.put("companyId", MainActivity.companyId);
				obj1.put("scopeFlag", 2);
				obj1.put("onlyBanlance", 1);
				
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);
				
				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "payable/getSupplierInfo");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				// Code 200 counts as success even when the balance field is missing, so the
				// supplier is still returned.
				if (json.getInt("resultcode") == 200) {
					// 保存往来余额
					JSONObject returndata = json.getJSONObject("returndata");
					JSONObject data = returndata.getJSONObject("data");
					if (data.has("balanceAmounts")) {
						balanceAmounts = data.getString("balanceAmounts");
					}
					return true;
				}else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loadingDialog.dismiss();
			// Only success sets the result and finishes; a failure leaves the list open for
			// another pick.
			if (result) {
				Intent it = new Intent();
				it.putExtra("supplier", supplier);
				it.putExtra("balanceAmounts", ArithUtils.format(balanceAmounts));
				/*
				 * Activity.setResult(int resultCode, Intent data):
				 * 调用setResult方法表示我将Intent对象返回给之前的那个Activity，这样就可以在onActivityResult方法中得到Intent对象
				 * 第一个参数是结果码，第二个参数是一个Intent的对象
				 */
				setResult(Constants.SUPPLIER_HELP_CODE, it);
				finish();
			}else {
				// Without a server message, the toast asks the user to choose the supplier again.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "获取往来余额失败，请重新选择供应商！", Toast.LENGTH_LONG);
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
