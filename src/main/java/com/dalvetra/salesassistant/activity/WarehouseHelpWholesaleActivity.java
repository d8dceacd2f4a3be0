/*
 * Shows a searchable warehouse list that loads page by page from the warehouse/queryGrid service,
 * and hands the tapped row back to the calling screen. onCreate reads the extras, sets up the
 * listeners and adapter, then starts the first WarehouseListTask. Each task posts the search text,
 * page number and MainActivity's session values, and parses the rows into {id, name, companyName}
 * arrays. On the UI thread it appends them to listData. The fields page, total and loadGeneration
 * are shared by the search box, the scroll listener and the tasks.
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

/**
 * 选择仓库
 */
public class WarehouseHelpWholesaleActivity extends BaseActivity {
	private EditText et_search;
	private ListView lv_warehouse;
	private String fuzzyMatchStr;// 模糊匹配搜索
	private List<String[]> listData;// 对应后台出入参顺序(id,name,companyName)
	/**
	 * Raised only after a page comes back parsed; a new search sets it back to 1.
	 */
	private int page = 1;// 请求的页码
	/**
	 * Stays 0 until a page comes back empty, then holds the row count at that moment; onLoad
	 * compares listData's size against it.
	 */
	private int total;// 数据加载完时的总条数
	/**
	 * Raised by each new search; every task copies it when built and discards its result if the
	 * value has moved on.
	 */
	private int loadGeneration;
	private CommonAdapter<String[]> mAdapter;
	
	/**
	 * Read once from the starting intent and sent unchanged as operaType in every request.
	 */
	private String operaType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_installment);
		listData = new ArrayList<>();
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
		// A missing menuName extra is concatenated as the text null in front of the title suffix.
		String menuName = getIntent().getStringExtra("menuName");
		tv_title.setText(menuName+"选择仓库");
		
		operaType = getIntent().getStringExtra("operaType");
		
		// Listeners and adapter must be in place before the first task, since its onPostExecute
		// calls mAdapter.notifyDataSetChanged().
		setListener();
		new WarehouseListTask().execute();
	}
	
	private void setListener() {
		lv_warehouse.setOnScrollListener(this);
		lv_warehouse.setOnItemClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Requires a non-null key event, so the editor action is handled only when
						// a key event comes with it, or the soft keyboard's search action, which
						// has none and counts as a key release.
						if ((actionId == R.id.search || actionId == EditorInfo.IME_NULL) && (event != null || actionId == R.id.search)) {
							// A null event is treated as ACTION_UP, so the search action reloads
							// once, while a key's down event is consumed without a reload.
							switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {//只触发抬起事件
							case KeyEvent.ACTION_UP:
								// Every plain space is stripped, so typing "A B 1" sends "AB1"; an
								// empty box sends an empty string.
								fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
								BaseTools.toggleSoftInput(getApplicationContext());
								// Paging is reset and the generation raised before the list is
								// cleared and page 1 is asked for, so a task still running for the
								// old text has its rows dropped.
								page = 1;
								total = 0;
								loadGeneration++;
								if (mAdapter != null) {
									listData.clear();
									mAdapter.notifyDataSetChanged();
								}
								new WarehouseListTask().execute();
								break;
							default:
								break;
							}
							return true;
						}
						return false;
					}
				});
		// 填充ListView
		mAdapter = new CommonAdapter<String[]>(getApplicationContext(),
				listData, R.layout.item_installment_help) {
			@Override
			public void convert(ViewHolder viewHolder, String[] strings) {
				// strings[1] is the name and strings[2] the company; strings[0], the id, only
				// travels back on click.
				viewHolder.setText(R.id.item_installment_tv_name, strings[1]);
				viewHolder.setText(R.id.item_installment_tv_type, strings[2]);// 公司
			}
		};
		lv_warehouse.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==ibtn_back.getId()) {// 后退
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the {id, name, companyName} array itself; the caller reads it under "warehouse"
		// with INVENTORY_HELP_CODE.
		String[] array = (String[]) parent.getItemAtPosition(position);
		Intent it = new Intent();
		it.putExtra("warehouse", array);
		setResult(Constants.INVENTORY_HELP_CODE, it);
		finish();
	}
	
	// 滑倒底部listView加载
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when the list rests with its last row on screen, e.g. first visible 12 plus 8
		// visible gives 20 against 20 items; isLoading blocks a second request until onPostExecute
		// clears it.
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}
	@Override //记录最后一个可见条目的位置和条目总数
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;// 最后一个可见条目的位置，即当前页面的个数
		this.totalItemCount = totalItemCount;// 所有条目的总数
	}
	
	@Override
	protected void onLoad() {
		// Example: 30 rows are loaded and a later empty page has set total to 30, so the sizes
		// match and only the toast shows. A last page shorter than pagesize leaves total alone, so
		// one more request is made, and its empty answer ends the list.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new WarehouseListTask().execute();
		}
	}
	/**
	 * 仓库列表异步任务
	 */
	private class WarehouseListTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;// 服务端返回的错误信息描述
		private List<String[]> mRows = new ArrayList<>();// 本页解析出的数据
		private LoadingDialog loadingDialog;
		/**
		 * The field initialiser runs when the task object is built on the UI thread, so it records
		 * the generation of the search that started it.
		 */
		private final int generation = loadGeneration;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can't be closed by touching outside it; onPostExecute dismisses it.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// 入参
				JSONObject jsonData = new JSONObject();
				jsonData.put("isEffective", MainActivity.isEffective);
				jsonData.put("reportCode", "FromAndroid");
				jsonData.put("operaType", operaType);
				jsonData.put("fuzzyMatch", fuzzyMatchStr);// 模糊搜索关键词
				JSONObject datajson2 = new JSONObject();// 页码入参
				datajson2.put("pageno", page);
				datajson2.put("pagesize", Constants.ROW);
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", jsonData);
				bizparams.put("page", datajson2);
				// The body puts requrl beside bizparams, which holds the search fields and
				// {pageno, pagesize}, and sysparams, which holds company code, platform, token and
				// user id.
				JSONObject submit = new JSONObject();
				submit.put("requrl", "warehouse/queryGrid");
				submit.put("bizparams", bizparams);
				submit.put("sysparams", sysparams);
				
				//发送请求,返回消息
				String result = OkHttpUtils.post(1, submit.toString());
				JSONObject jsonObject = new JSONObject(result);
				// An unparsable reply, a missing resultcode or a failed post ends in the catch,
				// returning false with mResultMsg still unset.
				int resultCode = jsonObject.getInt("resultcode");
				if (resultCode==200) {
					JSONArray jsonArray = jsonObject.getJSONObject("returndata")
							.getJSONArray("data");
					if (jsonArray==null||jsonArray.length()==0) {
						return true;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						// A row lacking id, name or companyName throws, so the whole page is
						// discarded and mRows is never shown.
						JSONObject jb = jsonArray.getJSONObject(i);
						String warehouesId = jb.getString("id");
						String name = jb.getString("name");
						String companyName = jb.getString("companyName");// 公司名称
						mRows.add(new String[] { warehouesId, name,companyName });
					}
					return true;
				}else {
					// Keeps the server's message for the toast; if resultmsg is absent, getString
					// throws and the generic message is shown instead.
					mResultMsg = jsonObject.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog and isLoading are cleared before the generation check, so even a dropped
			// result lets scrolling start another load.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// Advanced only after the whole page parsed, so a page whose rows fail to parse is
				// requested again.
				page++;// 页码自增
				// An empty page still counts as success: page moves on, and total is fixed at the
				// current row count.
				if (mRows.isEmpty()) {
					total = listData.size();// 当前页没有数据时total赋值为已加载的条数
				}
				// listData only changes on the UI thread, here and in the search listener, so the
				// adapter never sees it change from the background.
				listData.addAll(mRows);
				mAdapter.notifyDataSetChanged();
			}else if (TextUtils.isEmpty(mResultMsg)) {
				BaseTools.showToast(getApplicationContext(),"请求出错",Toast.LENGTH_SHORT);
			} else {
				BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
