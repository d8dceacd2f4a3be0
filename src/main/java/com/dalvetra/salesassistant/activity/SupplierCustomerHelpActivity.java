/*
 * Shows a searchable, page-by-page list of settlement units fetched from the server and hands the
 * tapped one back over EventBus. onCreate reads the caller's code, index and menu name, wires the
 * views through setListener and starts the first SupplierCustomerListTask. A keyboard search
 * resets page, total and the list and bumps loadGeneration before starting a fresh task. Scrolling
 * to the end while idle calls onLoad, which requests further pages until an empty page fixes
 * total. listData, page and total change only on the UI thread, in the search listener and in
 * onPostExecute.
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
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 名称：购销帮助文档
 *
 */
public class SupplierCustomerHelpActivity extends BaseActivity {
	
	private ListView lv_warehouse;
	private CommonAdapter<HelpOption> mAdapter;
	/**
	 * Sent as pageno in the next request; starts at 1, advances by one after each successful load
	 * and returns to 1 on each new search.
	 */
	private int page = 1;
	/**
	 * Backing list of the adapter, holding the rows of every loaded page in order; it is cleared
	 * on a new search and appended to only by a task of the current generation.
	 */
	private List<HelpOption> listData = new ArrayList<HelpOption>();
	/**
	 * Search text with all spaces removed; it stays null until the first search, so the first
	 * request carries no fuzzyMatch key, since org.json's put removes a key whose value is null.
	 */
	private String fuzzyMatchStr;
	private EditText et_search;

	/**
	 * Row count at which the list counts as complete; it is 0 until a page comes back empty, then
	 * set to listData.size(). While listData is empty and total is 0, onLoad reports everything
	 * loaded without sending a request.
	 */
	private int total;
	/**
	 * Incremented by each search; tasks compare it with the value they captured to tell whether
	 * their answer is still wanted.
	 */
	private int loadGeneration;
	/**
	 * Caller's code and row index from the intent extras, -1 when absent; both are only echoed
	 * back in the MessageEvent.
	 */
	private int code;
	private int index;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_installment);

		// 初始化ActionBar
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
		
		et_search.setHint("名称/助记码/编码");
		tv_filter.setText(getString(R.string.cancel));
		tv_left.setText("名称");
		tv_right.setText("助记码");
		
		Intent it = getIntent();
		code = it.getIntExtra("code", -1);
		index = it.getIntExtra("index", -1);
		String menuName = it.getStringExtra("menuName");
		// A missing menuName extra is concatenated as the text null.
		tv_title.setText(menuName + "选择结算单位");

		// setListener creates mAdapter, which the first task's onPostExecute uses, so it must run
		// before that task starts.
		setListener();
		new SupplierCustomerListTask().execute();
	}

	private void setListener() {
		lv_warehouse.setOnScrollListener(this);
		lv_warehouse.setOnItemClickListener(this);
		
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the ACTION_UP of a real key event, or the soft keyboard's search action,
				// which has no event, starts a search. Returning true for any non-null event also
				// consumes the matching ACTION_DOWN, so one key press runs only one query.
				if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
					if(event != null || actionId == R.id.search) {
						switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
						case KeyEvent.ACTION_UP:
							fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
							BaseTools.toggleSoftInput(getApplicationContext());
							// These resets happen before the new task is constructed, so it reads
							// page 1 and captures the bumped generation, and any task still
							// running for the old query is ignored when it returns.
							page = 1;
							total = 0;
							loadGeneration++;
							if (mAdapter != null) {
								// Clearing first keeps rows of the old query from mixing with the
								// new results, which onPostExecute appends.
								listData.clear();
								mAdapter.notifyDataSetChanged();
							}
							new SupplierCustomerListTask().execute();
							break;
						}
						return true;
					}
				}
				return false;
			}
		});
		
		mAdapter = new CommonAdapter<HelpOption>(getApplicationContext(), listData, R.layout.item_installment_help) {
			@Override
			public void convert(ViewHolder viewHolder, HelpOption t) {
				viewHolder.setText(R.id.item_installment_tv_name, t.getName());
				viewHolder.setText(R.id.item_installment_tv_type, t.getHelpCode());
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
		// The event carries id, an empty middle element and name, together with the caller's code
		// and index; the activity then finishes without setting a result.
		HelpOption option = (HelpOption) parent.getItemAtPosition(position);
		String[] arrays = {option.getId(), "", option.getName()};
		EventBus.getDefault().post(new MessageEvent(code, arrays, index));
		finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires when scrolling stops with the last row in view, that is, when lastVisibleItem from
		// onScroll equals the item count; isLoading keeps a second scroll from starting another
		// request while one is running.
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
		// One past the last visible position: a first row of 30 with 10 visible gives 40, which
		// equals a totalItemCount of 40 when the list is at its end.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// Example: pages of 20, 20 and 7 rows leave total at 0, so a fourth request is sent; it
		// returns no rows, total becomes 47, and the next scroll to the end only shows the toast.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new SupplierCustomerListTask().execute();
		}
	}
	
	
	private class SupplierCustomerListTask extends AsyncTask<Void, Void, List<HelpOption>> {

		// 错误消息
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		/**
		 * Captured when the task is constructed, on the UI thread just before execute.
		 */
		private final int generation = loadGeneration;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected List<HelpOption> doInBackground(Void... params) {
			// Returns the parsed rows, an empty list when the page has none, or null when the
			// server answers with another result code (mResultMsg set) or any step throws
			// (mResultMsg left null).
			try {
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				obj1.put("isEffective", MainActivity.isEffective);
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
				
				// Request envelope: requrl names the endpoint, bizparams holds the filter and
				// paging, and sysparams the session fields read from MainActivity.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "custSupplier/getMbSupplierCust");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					// 发送成功
					List<HelpOption> list = new ArrayList<HelpOption>();
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
						return list;
					}else {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							HelpOption supplier = GsonUtils.gsonToBean(obj.toString(), HelpOption.class);
							list.add(supplier);
						}
						return list;
					}
				}else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<HelpOption> returnDataList) {
			loadingDialog.dismiss();
			// Cleared before the generation check, so a superseded answer still lets scrolling
			// trigger the next load.
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (returnDataList != null) {
				// page advances only on success, so a failed page is requested again on the next
				// scroll to the end.
				page += 1;
				// An empty page fixes total at the current size, which makes onLoad stop
				// requesting.
				if (returnDataList.isEmpty()) {
					total = listData.size();
				}
				listData.addAll(returnDataList);
				mAdapter.notifyDataSetChanged();
			} else {
				// A failure without a server message shows a short generic toast; a server message
				// is shown for longer.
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
