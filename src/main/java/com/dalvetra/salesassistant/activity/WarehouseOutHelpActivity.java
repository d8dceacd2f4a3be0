/*
 * Shows a paged, searchable list of warehouses from the server's warehouse/queryGrid request and
 * returns the tapped one to the calling screen. onCreate sets up the views and starts the first
 * WarehouseListTask. The search box's action restarts paging with a new fuzzy filter. Scrolling to
 * the end and stopping calls onLoad, which requests the next page until the end is known. Each
 * task posts one request using page, operaType and fuzzyMatchStr, then appends its rows to
 * listData on the UI thread. loadGeneration is bumped on each search so that a late answer to an
 * earlier query is dropped rather than mixed into the new list.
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
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarehouseOutHelpActivity extends BaseActivity {
	private EditText et_search;
	/**
	 * Next page number to request, starting at 1; it advances only after a successful load that is
	 * still current.
	 */
	private int page = 1;
	private CommonAdapter<String[]> mAdapter;
	private List<String[]> listData = new ArrayList<>();
	private String fuzzyMatchStr;
	private ListView lv_warehouse;
	private String operaType;
	/**
	 * Row count once the end of the data is known. It stays 0 until a page comes back empty, so
	 * onLoad keeps fetching until then; for example, pages of 20, 20 and then 0 rows set it to 40.
	 */
	private int total;
	/**
	 * Search counter. Each task copies it when it is built, and a task whose copy no longer
	 * matches has been overtaken by a newer search.
	 */
	private int loadGeneration;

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
		lv_warehouse = (ListView) findViewById(R.id.installment_help_lv);
		TextView tv_left = (TextView) findViewById(R.id.installment_help_tv_header_left);
		TextView tv_right = (TextView) findViewById(R.id.installment_help_tv_header_right);
		
		ibtn_scan.setVisibility(View.GONE);
		tv_filter.setVisibility(View.GONE);
		et_search.setHint(getString(R.string.search_box_inventory_prompt));
		tv_filter.setText(getString(R.string.cancel));
		tv_left.setText("仓库名称");
		tv_right.setText("公司");
		tv_title.setText("移库-选择移出仓");
		// Passed unchanged into the data block of every request.
		operaType = getIntent().getStringExtra("operaType");
		setListener();
		new WarehouseListTask().execute();
	}

	private void setListener() {
		lv_warehouse.setOnScrollListener(this);
		lv_warehouse.setOnItemClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
					// Enter or the search action fires both a down and an up event; only ACTION_UP
					// restarts the query, so one key press sends one request. The soft keyboard's
					// search action has no event and counts as ACTION_UP.
					if (event != null || actionId == R.id.search) {
						switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
						case KeyEvent.ACTION_DOWN:
							handled = true;
							break;
						case KeyEvent.ACTION_UP:
							// restart the query from the first page with the new filter
							fuzzyMatchStr = et_search.getText().toString()
									.replace(" ", "");
							BaseTools.toggleSoftInput(getApplicationContext());
							page = 1;
							total = 0;
							// Bumping the generation makes any task still in flight for the
							// previous filter discard its rows when it finishes.
							loadGeneration++;
							if (mAdapter != null) {
								listData.clear();
								mAdapter.notifyDataSetChanged();
							}
							new WarehouseListTask().execute();
							handled = true;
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
		
		// Each row is {id, name, companyName}. Only the name and company are shown; the id goes
		// back to the caller in onItemClick.
		mAdapter = new CommonAdapter<String[]>(getApplicationContext(), listData, R.layout.item_installment_help) {
			@Override
			public void convert(ViewHolder viewHolder, String[] strings) {
				viewHolder.setText(R.id.item_installment_tv_name, strings[1]);
				viewHolder.setText(R.id.item_installment_tv_type, strings[2]);
			}
		};
		lv_warehouse.setAdapter(mAdapter);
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
		String[] array = (String[]) parent.getItemAtPosition(position);
		Intent it = new Intent();
		it.putExtra("warehouse", array);
		// INVENTORY_HELP_CODE tells the calling screen a warehouse was picked; the extra "warehouse"
		// carries the {id, name, companyName} array.
		setResult(Constants.INVENTORY_HELP_CODE, it);
		finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More rows load only when the last visible position equals the item count (the list is at
		// its end) and scrolling has stopped. isLoading blocks a second request until the current
		// one ends.
		if (totalItemCount == lastVisibleItem
				&& scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// While total is still 0 and rows exist, this is false and a new page is requested. Once
		// an empty page has set total, the sizes match and only the toast shows. A search with no
		// results leaves total at 0 with an empty list, which stops further loads.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据",
					Toast.LENGTH_SHORT).show();
		} else {
			new WarehouseListTask().execute();
		}
	}

	private class WarehouseListTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private List<String[]> mRows = new ArrayList<>();
		/**
		 * Captured on the UI thread when the task is created, before doInBackground runs.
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
				JSONObject dataObj = new JSONObject();
				dataObj.put("reportCode", "FromAndroid");
				// Paging state (page, total) and rows are updated on the UI thread in
				// onPostExecute, which drops the answer of a load that a newer search has
				// replaced.
				dataObj.put("isEffective", MainActivity.isEffective);
				dataObj.put("operaType", operaType);
				dataObj.put("fuzzyMatch", fuzzyMatchStr);

				JSONObject pageObj = new JSONObject();
				pageObj.put("pageno", page);
				pageObj.put("pagesize", Constants.ROW);

				JSONObject sysObj = new JSONObject();
				sysObj.put("gsdm", MainActivity.gsdm);
				sysObj.put("platform", "003");
				sysObj.put("token", MainActivity.token);
				sysObj.put("userid", MainActivity.userId);

				JSONObject bizObj = new JSONObject();
				bizObj.put("data", dataObj);
				bizObj.put("page", pageObj);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "warehouse/queryGrid");
				jsonObject.put("bizparams", bizObj);
				jsonObject.put("sysparams", sysObj);

				String result = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(result);
				int resultCode = json.getInt("resultcode");
				// Only result code 200 yields rows; for any other code the server message is kept
				// for the toast. A missing field in any row throws, so the whole page counts as
				// failed and none of its rows are added.
				if (resultCode == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						String warehouesId = obj.getString("id");
						String name = obj.getString("name");
						String companyName = obj.getString("companyName");
						mRows.add(new String[]{warehouesId, name, companyName});
					}
					return true;
				}
				mResultMsg = json.getString("resultmsg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog and isLoading are reset before the staleness check, so a dropped answer
			// neither leaves the dialog on screen nor blocks later scroll loads.
			loadingDialog.dismiss();
			isLoading = false;
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				page++;
				if (mRows.isEmpty()) {
					// an empty page means everything has been loaded
					total = listData.size();
				}
				listData.addAll(mRows);
				mAdapter.notifyDataSetChanged();
			} else {
				// mResultMsg is empty when the request or the parsing threw, which gives a generic
				// short toast; a message from the server is shown for longer.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",
							Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,
							Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
