/*
 * Shows a paged, searchable list of orders from the allocOrder/queryAllocOrder endpoint. When a
 * row is tapped, it loads that order's details from allocOut/importAllocOrder and returns them to
 * the calling activity as its result. OrderListTask runs at start, after each search, and whenever
 * the list is scrolled to the bottom while more rows may remain. It reads page and fuzzyMatchStr,
 * then on the UI thread advances page and appends to listData, which backs mAdapter. A search
 * bumps loadGeneration so that a page still in flight for the old query is thrown away, while the
 * inherited isLoading, lastVisibleItem and totalItemCount carry scroll state between the two
 * scroll callbacks.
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
import com.dalvetra.salesassistant.domain.IntroduceOrder;
import com.dalvetra.salesassistant.domain.IntroduceOrderInfo;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroducesOrderActivity extends BaseActivity {
	private EditText et_search;
	private ListView lv_order;
	/** 移库订单模糊匹配 */
	private String fuzzyMatchStr;
	/** 查询第几页的数据 */
	private int page = 1;
	/** 已加载的订单总数 */
	private int total;
	/**
	 * Counts searches; each OrderListTask copies it when created and drops its answer if a search
	 * has bumped it since, so rows for an old query never reach listData.
	 */
	private int loadGeneration;
	/**
	 * Backing list of mAdapter; it is changed only on the UI thread, in the search listener and in
	 * onPostExecute, never from doInBackground.
	 */
	private List<IntroduceOrder> listData = new ArrayList<IntroduceOrder>();
	private CommonAdapter<IntroduceOrder> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduces_order);
		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		lv_order = (ListView) findViewById(R.id.introduces_order_lv);

		et_search.setHint(getString(R.string.search_box_introduces_order));
		tv_title.setText("移库订单");
		// setListener has to run before the first load because onPostExecute calls
		// mAdapter.notifyDataSetChanged, and mAdapter is created there.
		setListener();

		// 初始化listView数据
		new OrderListTask().execute();
	}

	private void setListener() {
		lv_order.setOnScrollListener(this);
		lv_order.setOnItemClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// R.id.search, an unspecified action and the keyboard search action all start a
				// search; for any other action false is returned and default handling applies.
				if (actionId == R.id.search || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 开始搜索
					String input = et_search.getText().toString().replace(" ", "");
					// All spaces are removed, so input made only of spaces counts as empty and is
					// ignored, leaving the current list and query as they are.
					if (!TextUtils.isEmpty(input)) {
						fuzzyMatchStr = input;
						BaseTools.toggleSoftInput(getApplicationContext());
						// 每次搜索重置 page 为 1
						page = 1;
						// Clearing total forgets where the old result set ended; onPostExecute
						// sets it again when a page of the new query comes back empty.
						total = 0;
						// Bumped before the new task is created, so a task still running for the
						// old query sees a different generation in onPostExecute and discards its
						// rows.
						loadGeneration++;
						// listData is the adapter's backing list, so the list view is told
						// about the clear right away.
						listData.clear();
						mAdapter.notifyDataSetChanged();
						new OrderListTask().execute();
						handled = true;
					}
				}
				return handled;
			}
		});

		// Each row shows six fields of an IntroduceOrder; the audit status code is turned into
		// display text by BaseTools.getAuditStatus.
		mAdapter = new CommonAdapter<IntroduceOrder>(getApplicationContext(), listData, R.layout.item_introduce_order) {

			@Override
			public void convert(ViewHolder viewHolder, IntroduceOrder order) {
				viewHolder.setText(R.id.item_introduce_order_tv_billId, order.getBillId());// 移库单号
				viewHolder.setText(R.id.item_introduce_order_tv_date, order.getBusinessDate());// 业务日期
				viewHolder.setText(R.id.item_introduce_order_tv_warehouse, order.getWarehouseName());// 出库仓库
				viewHolder.setText(R.id.item_introduce_order_tv_to_warehouse, order.getToWarehouseName());// 入库仓库
				viewHolder.setText(R.id.item_introduce_order_tv_remark, order.getRemark());// 备注
				viewHolder.setText(R.id.item_introduce_order_tv_audit_status, BaseTools.getAuditStatus(order.getAuditStatus()));// 审核状态
			}
		};
		lv_order.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ibtn_back.getId()) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is the listData entry at that position; only its billId is passed on, and the
		// detail task closes this activity on success.
		IntroduceOrder introduceOrder = (IntroduceOrder) parent.getItemAtPosition(position);
		String billId = introduceOrder.getBillId();
		new OrderDetailTask(billId).execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 判断是否滚动到底部
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			// isLoading stays set until onLoad finds nothing more to fetch or the started task's
			// onPostExecute clears it, so further bottom events start no second page request
			// meanwhile.
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the index of the last visible row, so it equals totalItemCount exactly when the
		// final row is on screen; e.g. rows 10 to 17 visible of 18 gives 10 + 8 = 18.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// total matches the list size only after some page came back empty; e.g. after two full
		// pages of Constants.ROW rows and a third of 5, page is 4, that request returns nothing,
		// total becomes 2 × ROW + 5, and the next bottom scroll toasts instead of requesting.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new OrderListTask().execute();
		}
	}

	private class OrderListTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private List<IntroduceOrder> newRows = new ArrayList<IntroduceOrder>();
		/**
		 * Initialized when the task is constructed on the UI thread, so it records the search that
		 * was current when this load began.
		 */
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until onPostExecute, which dismisses it even for a discarded
			// load.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// filterParams
				JSONObject filterParams = new JSONObject();
				filterParams.put("reportCode", "FromAndroid");
				filterParams.put("isEffective", MainActivity.isEffective);
				// page and fuzzyMatchStr are read here on the background thread, at the moment the
				// request is built.
				filterParams.put("fuzzyMatch", fuzzyMatchStr);
				filterParams.put("endTag", 0);
				filterParams.put("allocStatus", 0);
				filterParams.put("allocOutTag", 1);

				// pageParams
				JSONObject pageParams = new JSONObject();
				pageParams.put("pageno", page);
				pageParams.put("pagesize", Constants.ROW);

				// 系统参数
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);

				// 业务参数
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", filterParams);
				bizParams.put("page", pageParams);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "allocOrder/queryAllocOrder");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);

				// Any exception from the network call, from parsing or from a missing key lands in
				// the catch and yields false with mResultMsg still null, which shows the generic
				// error toast.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				// Only resultcode 200 counts as success; an empty data array is still a success
				// with no rows, otherwise the server's resultmsg is kept for the toast.
				if (json.getInt("resultcode") == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray != null && jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject data = jsonArray.getJSONObject(i);
							IntroduceOrder introduceOrder = GsonUtils.gsonToBean(data.toString(), IntroduceOrder.class);
							// Rows are collected here and moved into the adapter's list on the
							// UI thread in onPostExecute.
							newRows.add(introduceOrder);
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
		protected void onPostExecute(Boolean result) {
			loadingDialog.dismiss();
			// isLoading is cleared and the dialog dismissed before the generation check, so a
			// discarded load neither leaves scrolling blocked nor leaves the dialog showing.
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (result) {
				// page advances only for a successful load of the current query, so after a
				// failure the same page is requested again on the next bottom scroll.
				page++;
				// An empty page marks the end of the data: total is pinned to the current count,
				// which onLoad compares against.
				if (newRows.isEmpty()) {
					total = listData.size();
				}
				listData.addAll(newRows);
				mAdapter.notifyDataSetChanged();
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

	private class OrderDetailTask extends AsyncTask<String, Void, Boolean> {
		private String mResultMsg;
		private String billId;
		private LoadingDialog loadingDialog;
		private IntroduceOrderInfo introduceOrderInfo;

		public OrderDetailTask(String billId) {
			this.billId = billId;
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
				// 系统参数
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);

				JSONObject bizParams = new JSONObject();
				// The bill id string alone is the data, unlike the nested filter and page objects
				// of the list request.
				bizParams.put("data", billId);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "allocOut/importAllocOrder");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);

				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					JSONObject data = json.getJSONObject("returndata").getJSONObject("data");
					introduceOrderInfo = GsonUtils.gsonToBean(data.toString(), IntroduceOrderInfo.class);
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
		protected void onPostExecute(Boolean result) {
			loadingDialog.dismiss();
			if (result) {
				Intent it = new Intent();
				// The details go back under the key introduceOrderInfo with RESULT_OK and this
				// activity closes; on failure it stays open so another order can be chosen.
				it.putExtra("introduceOrderInfo", introduceOrderInfo);
				setResult(RESULT_OK, it);
				finish();
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					// An empty mResultMsg means an exception rather than a server reply, and this
					// toast asks the user to choose again.
					BaseTools.showToast(getApplicationContext(), "获取单价失败，请重新选择", Toast.LENGTH_SHORT);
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
