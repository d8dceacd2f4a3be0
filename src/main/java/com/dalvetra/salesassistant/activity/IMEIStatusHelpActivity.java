/*
 * Shows a searchable, paged list of IMEI statuses and returns the tapped one to the caller.
 * onCreate reads the index and whichHelp extras and starts a StatusListTask. A non-empty search or
 * scrolling to the end of the list starts another task. Each task posts an imeiStatus/queryGrid
 * request using the shared page counter and passes the parsed rows to onPostExecute, which
 * advances page, sets total when a page comes back empty and appends to listData. loadGeneration
 * tags each task so that rows belonging to a search that has since been replaced are thrown away.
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMEIStatusHelpActivity extends BaseActivity {

	private EditText et_search;
	private ListView lv_help;
	private CommonAdapter<HelpOption> mAdapter;
	private int page = 1;
	/**
	 * 0 until an empty page arrives, then the final row count; onLoad fetches again while the two
	 * differ.
	 */
	private int total;
	/**
	 * Counts searches and changes only in the editor action.
	 */
	private int loadGeneration;
	private List<HelpOption> listData = new ArrayList<HelpOption>();
	/**
	 * Null until the first non-empty search, so the first request carries no name key, because put
	 * with null removes it.
	 */
	private String fuzzyMatchStr;
	/**
	 * -1 when the caller sent no "index" extra; it is also used as the result code.
	 */
	private int index;
	private int whichHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		lv_help = (ListView) findViewById(R.id.help_lv);
		
		et_search.setHint("名称");
		tv_title.setText("选择串号状态");
		index = getIntent().getIntExtra("index", -1);
		whichHelp = getIntent().getIntExtra("whichHelp", -1);
		setListener();
		new StatusListTask().execute();
	}

	private void setListener() {
		lv_help.setOnScrollListener(this);
		lv_help.setOnItemClickListener(this);
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;  
                // Only the enter key or the search action starts a query. A null event outside the
                // search action returns false, leaving default handling in place.
                if (actionId == EditorInfo.IME_NULL || actionId == R.id.search) {   
                	if(event == null && actionId != R.id.search){  
                        return false;  
                    }
                	switch(event == null ? KeyEvent.ACTION_UP : event.getAction()){  
	                    case KeyEvent.ACTION_UP:  
	                    	String input = et_search.getText().toString().replace(" ", "");
	                    	// Empty or all-space input is ignored and result stays false, which
	                    	// leaves the key to its default handling.
	                    	if(!TextUtils.isEmpty(input)){
	                    		fuzzyMatchStr = input;
	                    		BaseTools.toggleSoftInput(getApplicationContext());
	                    		page = 1;//searching again
	                    		total = 0;
	                    		// Raised before the list is cleared, so a task still running for
	                    		// the old search is ignored when it finishes.
	                    		loadGeneration++;
	                    		if (mAdapter != null) {
	                    			listData.clear();
	                    			mAdapter.notifyDataSetChanged();
	                    		}
	                    		new StatusListTask().execute();
	                    		result = true;
	                    	}
	                        break;              
	                    default:  
	                        result = true;  
	                        break;  
                	} 
                }  
                return result;  
			}
		});
		mAdapter = new CommonAdapter<HelpOption>(getApplicationContext(), listData, R.layout.item_help2) {

			@Override
			public void convert(ViewHolder viewHolder, HelpOption option) {
				// Each row shows only the status name.
				viewHolder.setText(R.id.item_help2_tv, option.getName());
			}
		};
		lv_help.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ibtn_back.getId()) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HelpOption helpOption = (HelpOption) parent.getItemAtPosition(position);
		Intent it = new Intent();
		it.putExtra("helpOption", helpOption);
		it.putExtra("index", index);
		it.putExtra("whichHelp", whichHelp);
		// The result code is the index itself rather than RESULT_OK, and the index also goes in
		// the extras. With no index extra it is -1, which equals RESULT_OK.
		setResult(index, it);
		finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fetches more only when the last row is visible and scrolling has stopped, and only when
		// no load is already running.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	@Override
	protected void onLoad() {
		// Example: pages of 20 and 5 rows, then an empty page, fix total at 25, so the next scroll
		// only shows the toast.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		}else {
			new StatusListTask().execute();
		}
	}
	
	private class StatusListTask extends AsyncTask<Void, Void, List<HelpOption>> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Set when new StatusListTask() runs on the main thread, so the task carries the search
		 * that was current before execute.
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
			try {
				JSONObject dataParams = new JSONObject();
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("isEffective", MainActivity.isEffective);
				dataParams.put("name", fuzzyMatchStr);
				JSONObject pageParams = new JSONObject();
				pageParams.put("pageno", page);
				// Page size comes from Constants.ROW and is sent with page under bizparams.page.
				pageParams.put("pagesize", Constants.ROW);
				
				// 构建系统参数
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				// 构建业务参数
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", dataParams);
				bizParams.put("page", pageParams);
				// 构建最外层jsonobject
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "imeiStatus/queryGrid");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				
				// A network or parse failure is caught below, and the task then returns null.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					List<HelpOption> list = new ArrayList<HelpOption>();
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					// An empty page returns an empty list (not null), so it counts as success.
					if (jsonArray == null || jsonArray.length() == 0) {
						return list;
					}else {
						HelpOption option;
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							option = GsonUtils.gsonToBean(obj.toString(), HelpOption.class);
							list.add(option);
						}
						return list;
					}
				}else {
					// A non-200 keeps resultmsg for the toast and falls through to return null.
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// null is the failure signal, whether from a non-200 or from an exception; an empty
			// list means success.
			return null;
		}
		
		@Override
		protected void onPostExecute(List<HelpOption> returnDataList) {
			loadingDialog.dismiss();
			// isLoading is cleared before the generation check, so even a dropped answer
			// re-enables the scroll trigger.
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (returnDataList != null) {
				// page advances only on resultcode 200, so a failure retries the same page. An
				// empty page fixes total at the current size.
				page++;
				if (returnDataList.isEmpty()) {
					total = listData.size();
				}
				// New rows go after the loaded ones; an empty list adds nothing but has already
				// set total.
				listData.addAll(returnDataList);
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
