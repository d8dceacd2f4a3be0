/*
 * Lets the user tick several inventory IMEIs for one warehouse and product and sends them back to
 * the caller. onCreate reads the caller's index, warehouse and product extras and starts an
 * ImeiListTask. A search from the box, or scrolling to the end of the list, starts another task.
 * Each task posts a JSON request and parses the rows on a worker thread, then appends them to
 * listData in onPostExecute; page and total are shared by all tasks and drive the paging. A row
 * click flips the selected flag on the HelpOption itself, and confirm joins the selected IMEIs
 * into one newline-separated result.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.EditTextWithDel;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMEIHelpMultiChoiceActivity extends BaseActivity {

	private EditTextWithDel et_search;
	private ListView lv_cust;
	private Button btn_reset;
	private Button btn_confirm;
	private CommonAdapter<HelpOption> mAdapter;
	/**
	 * Next page to request. A new search resets it to 1, and every resultcode 200 raises it.
	 */
	private int page = 1;
	/**
	 * Row count at which paging stops. It stays 0 until a task gets an empty page and then holds
	 * the size listData had before that page, so until then onLoad keeps asking for pages.
	 */
	private int total;
	/**
	 * Backing list of the adapter. It is changed only on the main thread: by the search reset, the
	 * reset and confirm buttons, row clicks and onPostExecute.
	 */
	private List<HelpOption> listData = new ArrayList<HelpOption>();
	/**
	 * Search text with spaces removed, sent as the imei filter. It is null until the first search.
	 */
	private String fuzzyMatchStr;
	private String warehouseId;
	private String productId;
	/**
	 * Caller's "index" extra, -1 when absent, returned unchanged with the confirmed IMEIs.
	 */
	private int indexOfChild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imei_help_multi_choice);
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		et_search = (EditTextWithDel) findViewById(R.id.common_search_et_input);
		lv_cust = (ListView) findViewById(R.id.installment_help_lv);
		btn_reset = (Button) findViewById(R.id.cust_multi_choice_btn_reset);
		btn_confirm = (Button) findViewById(R.id.cust_multi_choice_btn_confirm);
		
		ibtn_scan.setVisibility(View.GONE);
		tv_filter.setVisibility(View.GONE);
		tv_title.setText("取库存串号");
		
		indexOfChild = getIntent().getIntExtra("index", -1);
		warehouseId = getIntent().getStringExtra("warehouseId");
		// Read under the key "prodcustId" as it stands; a caller using any other key leaves
		// productId null.
		productId = getIntent().getStringExtra("prodcustId");
		setListener();
		// The first load runs with fuzzyMatchStr still null, and JSONObject.put with a null value
		// leaves the imei key out of the request.
		new ImeiListTask().execute();
	}

	private void setListener() {
		btn_reset.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		lv_cust.setOnItemClickListener(this);
		lv_cust.setOnScrollListener(this);
		et_search.setHint(getString(R.string.search_box_prompt2));
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;  
                // Only the enter key (IME_NULL) or the search action starts a query. The search
                // action arrives with a null event; an Enter without one returns false and leaves
                // default handling in place.
                if (actionId == EditorInfo.IME_NULL || actionId == R.id.search) {   
                	if(event == null && actionId != R.id.search){  
                        return false;  
                    }
                	// A null event can get here only with the search action and is treated as a
                	// key release. A key-down returns true without searching, so one Enter press
                	// runs one query.
                	switch(event == null ? KeyEvent.ACTION_UP : event.getAction()){  
	                    case KeyEvent.ACTION_UP:  
	                    	// An empty box is not rejected; it is sent as an empty imei string.
	                    	fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
	                    	BaseTools.toggleSoftInput(getApplicationContext());
	                    	page = 1;//searching again
	                    	// total goes back to 0 so that onLoad keeps paging until the new
	                    	// search reaches an empty page.
	                    	total = 0;
	                    	if (mAdapter != null) {
								// Old rows are cleared before the task starts, so the new results
								// are not appended after them.
								listData.clear();
								mAdapter.notifyDataSetChanged();
							}
	    					new ImeiListTask().execute();
	    					result = true;
	                        break;              
	                    default:  
	                        result = true;  
	                        break;  
                	} 
                }  
                return result;  
			}
		});
		mAdapter = new CommonAdapter<HelpOption>(getApplicationContext(), listData, R.layout.item_cust_multi_choice_help) {

			@Override
			public void convert(ViewHolder viewHolder, HelpOption helpOption) {

				viewHolder.setText(R.id.item_installment_tv_name, helpOption.getImei());
				viewHolder.setText(R.id.item_installment_tv_type, helpOption.getPurDate());
				
				CheckBox cb_choice = viewHolder.getView(R.id.item_audit_cb_select);
				// The checkbox is set from the model on every bind because ListView reuses row
				// views; the HelpOption, not the view, holds the choice.
				cb_choice.setChecked(helpOption.isSelected());
			}
		};
		lv_cust.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ibtn_back.getId()) {
			finish();
		}else if(id == btn_reset.getId()){
			// Clears the selected flag on every loaded row and redraws; the rows themselves are
			// kept.
			for (int i = 0; i < listData.size(); i++) {
				listData.get(i).setSelected(false);
			}
			mAdapter.notifyDataSetChanged();
		}else if(id == btn_confirm.getId()){
			StringBuilder sb = new StringBuilder();
			// Walks the rows in list order and appends each selected IMEI followed by a newline.
			// Picking A and B gives "A\nB\n"; picking none gives an empty string, which is still
			// returned with RESULT_OK.
			for (HelpOption option : listData) {
				boolean selected = option.isSelected();
				if (selected) {
					sb.append(option.getImei()).append("\n");
				}
			}
			Intent it = new Intent();
			it.putExtra("imeis", sb.toString());
			it.putExtra("index", indexOfChild);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HelpOption option = (HelpOption) parent.getItemAtPosition(position);
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		CheckBox cb_choice = viewHolder.getView(R.id.item_audit_cb_select);
		// Flips the visible checkbox first and copies its new state into the option, so view and
		// model agree; set stores the same object back at its own position.
		cb_choice.toggle();
		option.setSelected(cb_choice.isChecked());
		listData.set(position, option);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More rows are fetched only when the last row is visible and scrolling has stopped.
		// isLoading blocks a second request until onPostExecute or onLoad clears it.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the last visible position, so it equals totalItemCount when the end is shown.
		// For example, first 20 plus 10 visible gives 30, which matches 30 rows.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	@Override
	protected void onLoad() {
		// Example: a page of 30 rows, then an empty page, leaves total at 30, and the next scroll
		// only shows the toast. If a search finds nothing, both values are 0 and the toast shows
		// at once.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		}else {
			new ImeiListTask().execute();
		}
	}
	
	/**
	 * Fetches one page for the current page, fuzzyMatchStr, productId and warehouseId, with a
	 * loading dialog shown while it runs.
	 */
	private class ImeiListTask extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Buffer for this run only; every execute uses a new task, so rows from different runs
		 * never mix here.
		 */
		private List<HelpOption> newRows = new ArrayList<HelpOption>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject dataParams = new JSONObject();
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("isEffective", MainActivity.isEffective);
				dataParams.put("fromTag", 0);
				dataParams.put("writeQueryLog", 0);
				dataParams.put("queryTag", 0);
				dataParams.put("imei", fuzzyMatchStr);
				dataParams.put("productId", productId);
				dataParams.put("warehouseId", warehouseId);
				
				JSONObject pageParams = new JSONObject();
				pageParams.put("pageno", page);
				pageParams.put("pagesize", 5000);
				// 构建系统参数
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", dataParams);
				// 构建最外层jsonobject
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "imei/getImeiInventoryListFast");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				
				// Posts the whole envelope: requrl, the filters under bizparams.data, and company
				// code, token and user id under sysparams. Any network or JSON error ends in the
				// catch and returns false.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					// page rises on every resultcode 200, including the empty page that marks the
					// end.
					page++;
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
						// An empty page ends paging: total becomes the number of rows already
						// loaded, which is what onLoad compares against.
						total = listData.size();
						return true;
					}else {
						HelpOption option;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							option = GsonUtils.gsonToBean(obj.toString(), HelpOption.class);
							// Rows are collected on the background thread. They are added to
							// listData and the adapter is told about them in onPostExecute.
							newRows.add(option);
						}
						return true;
					}
				}else {
					// Keeps the server's message for the toast and falls through to return false.
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean s) {
			loadingDialog.dismiss();
			isLoading = false;
			// On failure listData is left as it was. The server message shows as a long toast, or
			// a generic error shows as a short one when there is no message.
			if (s) {
				listData.addAll(newRows);
				mAdapter.notifyDataSetChanged();
			}else if (TextUtils.isEmpty(mResultMsg)) {
				BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
			}else {
				BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
