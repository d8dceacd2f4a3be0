/*
 * Lets the user choose a warehouse from a paged list that can be searched, and hands the choice
 * back to the calling screen. onCreate reads menuName, index, whichHelp and operaType from the
 * intent and starts WarehouseListTask. That task posts a query with the current search text and
 * page and turns each returned item into a String[] of id, name and company name. A search from
 * the keyboard resets page, total and the list and raises loadGeneration, so answers from loads
 * started before it are discarded. Scrolling to the end loads the next page, and tapping a row
 * returns its array with index as the result code.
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

public class WarehouseHelpActivity extends BaseActivity {
	
	private EditText et_search;
	/**
	 * Read from the intent with -1 as the default; it is echoed back and also used as the result
	 * code.
	 */
	private int index;
	private String fuzzyMatchStr;
	private String operaType;
	private ListView lv_warehouse;
	private CommonAdapter<String[]> mAdapter;
	private int whichHelp;

	private int page = 1;
	private int total;
	/**
	 * Raised by each new search; every task copies it when created and compares it again when its
	 * answer arrives.
	 */
	private int loadGeneration;
	private List<String[]> listData = new ArrayList<String[]>();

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
		
		String menuName = getIntent().getStringExtra("menuName");
		tv_title.setText(menuName + "选择仓库");
		index = getIntent().getIntExtra("index", -1);
		whichHelp = getIntent().getIntExtra("whichHelp", -1);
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
				// R.id.search is the custom IME action id; IME_NULL is what the Enter key on a
				// hardware keyboard reports.
				if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
					// A null event with IME_NULL returns false here; the soft keyboard's search
					// action has none and searches.
					if (event == null && actionId != R.id.search)
						return false;

					// A hardware Enter sends both a down and an up event; only ACTION_UP starts a
					// search, so each key press searches once. ACTION_DOWN goes to default and is
					// consumed by returning true.
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
					case KeyEvent.ACTION_UP:
						// All spaces are removed, so "north  store" is sent as "northstore".
						fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
						BaseTools.toggleSoftInput(getApplicationContext());
						
						// A new search starts from page 1 with an empty list and total reset.
						page = 1;
						total = 0;
						loadGeneration++;
						if(mAdapter != null){
							listData.clear();
							mAdapter.notifyDataSetChanged();
						}
						
						new WarehouseListTask().execute();
					default:
						return true;
					}
				}
				return false;
			}
		});
		
		mAdapter = new CommonAdapter<String[]>(getApplicationContext(), listData, R.layout.item_installment_help) {

			@Override
			public void convert(ViewHolder viewHolder, String[] strings) {
				// The indexes follow the array built in doInBackground: [1] is the warehouse name
				// and [2] the company name; [0], the id, is not shown.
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The whole array, id included, goes back to the caller. When the index extra was absent
		// the result code is -1, the value of Activity.RESULT_OK.
		String[] array = (String[]) parent.getItemAtPosition(position);
		Intent it = new Intent();
		it.putExtra("index", index);
		it.putExtra("whichHelp", whichHelp);
		it.putExtra("warehouse", array);
		setResult(index, it);
		finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(!isLoading){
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
		// total is 0 until an empty page arrives, so as in the detail screen one extra request is
		// made before the end is reported.
		if(listData.size() == total){
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		}else{
			new WarehouseListTask().execute();
		}
	}
	
	private class WarehouseListTask extends AsyncTask<Void, Void, List<String[]>>{
		
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Captured on the UI thread when the task is created, before any later search can raise
		 * loadGeneration.
		 */
		private final int generation = loadGeneration;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				JSONObject dataObj = new JSONObject();
				// The search text and operaType are sent with the company code and isEffective
				// flag held in MainActivity.
				dataObj.put("isEffective", MainActivity.isEffective);
				dataObj.put("gsdm", MainActivity.gsdm);
				dataObj.put("reportCode", "FromAndroid");
				dataObj.put("operaType", operaType);
				dataObj.put("fuzzyMatch", fuzzyMatchStr);

				JSONObject pageObj = new JSONObject();
				pageObj.put("pageno", page);
				pageObj.put("pagesize", Constants.ROW);

				JSONObject sysParamsObj = new JSONObject();
				sysParamsObj.put("gsdm", MainActivity.gsdm);
				sysParamsObj.put("platform", "003");
				sysParamsObj.put("token", MainActivity.token);
				sysParamsObj.put("userid", MainActivity.userId);

				JSONObject bizParamsObj = new JSONObject();
				bizParamsObj.put("data", dataObj);
				bizParamsObj.put("page", pageObj);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "warehouse/queryGrid");
				jsonObject.put("bizparams", bizParamsObj);
				jsonObject.put("sysparams", sysParamsObj);

				String response = OkHttpUtils.post(1, jsonObject.toString());
				
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					List<String[]> list = new ArrayList<String[]>();
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if(jsonArray == null || jsonArray.length() == 0) {
                        return list;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemObj = jsonArray.getJSONObject(i);

						// getString throws if any of these keys is missing, and the catch then
						// makes the whole page null.
						String warehouesId = itemObj.getString("id");
						String name = itemObj.getString("name");//仓库名字
						String companyName = itemObj.getString("companyName");//公司名称
						list.add(new String[]{warehouesId, name, companyName});
					}
					return list;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<String[]> returnDataList) {
			// The dialog is closed and isLoading cleared before the generation check, so each
			// task, stale or not, closes its own dialog.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			
			if (returnDataList != null) {
				// Here page advances only for answers that are kept and not null, unlike the
				// detail screen, which advances it in the background.
				page++;
				if (returnDataList.isEmpty()) {
					// An empty page marks the end, so the next scroll shows the "all loaded"
					// toast.
					total = listData.size();
				}
				listData.addAll(returnDataList);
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

}
