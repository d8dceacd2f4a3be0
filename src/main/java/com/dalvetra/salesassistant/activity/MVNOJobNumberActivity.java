/*
 * Lets the user pick a job number from a paged, searchable server list and returns it to the
 * caller as an activity result. onCreate wires the views and starts the first JobNumberListTask.
 * Further pages load when the list is scrolled to its end and left idle. A keyboard search resets
 * paging and starts again from page one. Each task posts one JSON request in the background, then
 * on the UI thread appends its rows to listData, advances page and, when a page comes back empty,
 * fixes total. loadGeneration lets a finishing task tell whether a newer search has replaced it.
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
import com.dalvetra.salesassistant.domain.JobNumber;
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
 * 选择运营商工号
 */
public class MVNOJobNumberActivity extends BaseActivity {

	private EditText et_search;
	private ListView lv_combos;

	/**
	 * Next page number to request. It starts at 1 and goes up by one after each successful load,
	 * including a load that returns no rows.
	 */
	private int page = 1;
	/**
	 * Row count at which paging stops. It stays 0 until a page comes back empty, then holds the
	 * number of rows loaded; for example, pages of 20, 20 and 5 rows followed by an empty fourth
	 * page set it to 45.
	 */
	private int total;
	/**
	 * Bumped by each new search. Every task copies it when constructed and ignores its own result
	 * if the value has changed since.
	 */
	private int loadGeneration;
	private List<JobNumber> listData = new ArrayList<JobNumber>();
	private CommonAdapter<JobNumber> mAdapter;

	/**
	 * Null until the first search, so the first request carries no fuzzyMatch key, because
	 * JSONObject.put with a null value removes the mapping.
	 */
	private String fuzzyMatchStr;// 模糊查询

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_combos);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		lv_combos = (ListView) findViewById(R.id.combos_help_lv);

		ibtn_scan.setVisibility(View.GONE);

		et_search.setHint("工号/运营商");
		tv_filter.setText(getString(R.string.cancel));
		tv_filter.setVisibility(View.GONE);

		Intent intent = getIntent();
		String menuName = intent.getStringExtra("menuName");
		tv_title.setText(menuName + "选择运营商工号");

		setListener();
		// The first load runs with page 1 and no search text.
		new JobNumberListTask().execute();
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		lv_combos.setOnScrollListener(this);
		lv_combos.setOnItemClickListener(this);

		// listData is the adapter's backing list, so tasks change that list and then call
		// notifyDataSetChanged rather than replacing it.
		mAdapter = new CommonAdapter<JobNumber>(this, listData, R.layout.item_job_number) {
			@Override
			public void convert(ViewHolder viewHolder, JobNumber t) {
				viewHolder.setText(R.id.item_number_tv_code, t.getCcCode());
				viewHolder.setText(R.id.item_number_tv_name, t.getCcName());
				viewHolder.setText(R.id.item_number_tv_branch_name, t.getBranchName());
				viewHolder.setText(R.id.item_number_tv_dealer_code_name, t.getDealerCodeName());
				viewHolder.setText(R.id.item_number_tv_type_name, t.getCcCompanyTypeName());
				viewHolder.setText(R.id.item_number_tv_company_name, t.getCompanyName());
				viewHolder.setText(R.id.item_number_tv_cust_name, t.getSupplierCustName());
			}
		};

		lv_combos.setAdapter(mAdapter);

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The search action comes with a null event and counts as the key release. The check
				// on ACTION_UP makes one key press fire one search, not two.
				if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
					case KeyEvent.ACTION_UP:
						// Every space is stripped, so "ab 12" is searched as "ab12".
						fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
						BaseTools.toggleSoftInput(getApplicationContext());

						// Paging starts over: page 1, total 0 so the end-of-data check cannot fire
						// on the old count, and a new generation so a task still running for the
						// old text is ignored when it finishes.
						page = 1;
						total = 0;
						loadGeneration++;
						if (mAdapter != null) {
							// Old rows are cleared before the new task starts, so the first page
							// of the new search is not appended after them.
							listData.clear();
							mAdapter.notifyDataSetChanged();
						}
						new JobNumberListTask().execute();
						break;
					}
					// A key-down of Enter is also reported as handled, although only the release
					// runs a search.
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ibtn_back.getId()) {// 返回
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JobNumber jobNumber = (JobNumber) parent.getItemAtPosition(position);
		Intent it = new Intent();
		// The caller receives id, ccId and ccCode, and setResult comes before finish so the result
		// goes back with the closing activity.
		it.putExtra("id", jobNumber.getId());
		it.putExtra("ccId", jobNumber.getCcId());
		it.putExtra("ccCode", jobNumber.getCcCode());
		setResult(RESULT_OK, it);
		finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load starts only when the last visible row is the last row and scrolling has stopped.
		// isLoading blocks a second request until the running task ends.
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (isLoading) {
				return;
			}
			isLoading = true;
			onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// Equal sizes mean an empty page has already arrived, or that nothing is loaded while
		// total is still 0, so no request is made. isLoading is cleared here because no task will
		// clear it.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new JobNumberListTask().execute();
		}
	}

	private class JobNumberListTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private List<JobNumber> mLoaded = new ArrayList<JobNumber>();
		/**
		 * Read on the UI thread when the task is created, before any later search can bump it.
		 */
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be dismissed by a touch outside it and stays up for the whole
			// request.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject dataParams = new JSONObject();
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("isEffective", MainActivity.isEffective);
				// fuzzyMatchStr and page are read from the activity when the background work runs,
				// not when the task is created.
				dataParams.put("fuzzyMatch", fuzzyMatchStr);
				dataParams.put("ccCodeNotNull", 1);
				JSONObject pageParams = new JSONObject();
				pageParams.put("pageno", page);
				pageParams.put("pagesize", Constants.ROW);
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", dataParams);
				bizParams.put("page", pageParams);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "companyCC/queryGrid");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				// The filter and page size go under bizparams and the session values under
				// sysparams.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultcode = json.getInt("resultcode");
				// Only resultcode 200 counts as success, even with no rows. Other codes keep the
				// server's resultmsg for the toast, while a network or parse exception leaves
				// mResultMsg null and gives the generic error.
				if (resultcode == 200) {
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					if (jsonArray != null && jsonArray.length() != 0) {
						for (int k = 0; k < jsonArray.length(); k++) {
							JSONObject item = jsonArray.getJSONObject(k);
							JobNumber jobNumber = GsonUtils.gsonToBean(item.toString(), JobNumber.class);
							// Rows are collected here and appended to listData, with the adapter
							// notified, in onPostExecute on the UI thread.
							mLoaded.add(jobNumber);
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
			// The dialog is dismissed and isLoading is cleared for replaced tasks too, so a
			// dropped load does not leave scrolling blocked.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// page advances even after an empty page.
				page += 1;
				if (mLoaded.isEmpty()) {// 获取下页时没有，因此证明没有下页，所以就总数=整体的数据量
					// The size is read before addAll, but mLoaded is empty here, so it equals the
					// final row count.
					total = listData.size();
				}
				listData.addAll(mLoaded);
				mAdapter.notifyDataSetChanged();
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

}
