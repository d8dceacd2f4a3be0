/*
 * Lets the user pick a product from a paged server search and hands the choice back to the calling
 * activity. Filters from the launching intent and optional typed search text are sent by a
 * background task that posts a JSON query to the product/queryGrid endpoint. Rows from each page
 * are appended to a shared list that backs the list view. Scrolling to the bottom while idle asks
 * for the next page until an empty page fixes total. A new search resets paging and bumps a
 * generation counter so that answers from older requests are ignored.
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
import com.dalvetra.salesassistant.adapter.SellingPointAdapter;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHelpCommonActivity extends BaseActivity {

	private ListView lv_search;
	/**
	 * Each row is {id, fullName, imeiCount} as built in doInBackground; the adapter is handed this
	 * same list, so appending here and notifying refreshes the view.
	 */
	private List<String[]> listData = new ArrayList<String[]>();
	private SellingPointAdapter adapter;
	private LoadingDialog loadingDialog2;
	/**
	 * Stays 0 until a page comes back empty; onLoad compares it with the list size to decide
	 * whether more pages exist.
	 */
	private int total;
	/**
	 * Bumped for every new search; each task copies it when constructed and discards its result if
	 * the value has moved on.
	 */
	private int loadGeneration;
	private EditText et_search;
    private String inputText;
    //分页
    private int page = 1;
    private boolean mShowDialog;
    private String productCategoryCode;
    private String productBrandId;
    private String productName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_common);
		
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		lv_search = (ListView)findViewById(R.id.selling_point_lv_search);
		
		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText)findViewById(R.id.common_search_et_input);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		
		ibtn_scan.setOnClickListener(this);
		ibtn_scan.setVisibility(ImageButton.GONE);
		tv_filter.setVisibility(TextView.GONE);
		tv_filter.setText(getString(R.string.cancel));
		
		Intent it = getIntent();
		String menuName = it.getStringExtra("menuName");
		tv_title.setText(menuName + "选择商品");
		// These extras go into every request as categoryCode, brandId and name, so they narrow
		// both the first load and later searches.
		productCategoryCode = it.getStringExtra("productCategoryCode");
		productBrandId = it.getStringExtra("productBrandId");
		productName = it.getStringExtra("productName");
		
		lv_search.setOnItemClickListener(this);
		lv_search.setOnScrollListener(this);
		et_search.setHint(getString(R.string.home_text_hint));
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Reacts to the keyboard search action or to IME_NULL, which is what the Enter key
				// gives; IME_NULL without a key event is ignored.
				if (actionId ==  R.id.search || actionId ==  EditorInfo.IME_NULL) {  
		            if (event != null || actionId != EditorInfo.IME_NULL) {  
		                // A search action arrives without an event and is treated like a key
		                // release; for Enter, the key-down is consumed by the default branch so
		                // the search runs once, on release.
		                switch (event != null ? event.getAction() : KeyEvent.ACTION_UP) {  
		                    case KeyEvent.ACTION_UP:  
		                    	String input = et_search.getText().toString();
		            			// Empty input starts no query and leaves the event unhandled.
		            			if(!TextUtils.isEmpty(input)) {
		        					inputText = input;
		        					BaseTools.toggleSoftInput(getApplicationContext());
		        					
		        					page = 1;
		        					total = 0;
		        					// A request still running for the old text will see a
		        					// different generation in onPostExecute and drop its rows.
		        					loadGeneration++;
		        					if(adapter != null) 
		        						adapter.clear();
		        					
		        					new ProductQueryTask().execute();
		        					handled = true;
		        				}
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
		
		// inputText is still null here, so the first page is fetched with only the intent filters.
		new ProductQueryTask().execute();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.common_ibtn_back) {
			finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String[] array = (String[]) parent.getItemAtPosition(position);
		Intent it = new Intent();
		it.putExtra("productId", array[0]);
		it.putExtra("productFullName", array[1]);
		// Indices 0 and 1 are the product id and full name taken from the row array.
		setResult(19, it);
		finish();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires once the last row is visible and scrolling has stopped; isLoading stops a second
		// request while one is pending and is cleared in onLoad or onPostExecute.
		if(totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if(!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// This is one past the last visible index: with first 10, 8 visible and 18 in total it
		// gives 18, matching totalItemCount.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	@Override
	protected void onLoad() {
		// With 25 rows loaded and total still 0 the sizes differ, so the next page is requested;
		// once an empty page sets total to 25 they match and only the toast shows.
		if(listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else
			new ProductQueryTask().execute();
	}

	private class ProductQueryTask extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private List<String[]> mNewRows = new ArrayList<String[]>();
		/**
		 * Captured on the UI thread when the task object is created, before any newer search can
		 * change the counter.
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
				JSONObject dataParams = new JSONObject();
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("isEffective", MainActivity.isEffective);
				dataParams.put("fuzzyMatch", inputText);
				dataParams.put("containVirtual", 0);
				dataParams.put("scopeFlag", 0);
				dataParams.put("searchType", 0);
				dataParams.put("categoryCode", productCategoryCode);
				dataParams.put("brandId", productBrandId);
				dataParams.put("name", productName);
				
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
				jsonObject.put("requrl", "product/queryGrid");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);

				// Any failure here, whether network, bad JSON or a missing key, lands in the catch
				// and returns false with no message, which shows the generic error toast.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// Any other code keeps the server's resultmsg for display.
				if(resultCode == 200) {
					JSONObject returnData = json.getJSONObject("returndata");
					JSONArray jsonArray = returnData.getJSONArray("data");
					// A null or empty data array still counts as success, with no new rows, which
					// is how the end of the results is detected.
					if(jsonArray != null && jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							String productId = item.getString("id");
							String fullName = item.getString("fullName");
							String imeiCount = item.getString("imeiCount");
							mNewRows.add(new String[] {productId, fullName, imeiCount});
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
			// Done before the generation check so that even a stale task removes its dialog and
			// lets scrolling load again.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// The page number advances only when rows arrive, so an empty reply leaves it
				// pointing at the page that came back empty. An empty page is the only place total
				// is set, so onLoad treats the list as complete only after the server has returned
				// a page with no rows.
				if (mNewRows.isEmpty()) {
					total = listData.size();
				} else {
					page++;
				}
				listData.addAll(mNewRows);
				// The toast appears only when there are no rows at all, not when a later page is
				// merely empty.
				if(listData.size() > 0)
					lv_search.setVisibility(ListView.VISIBLE);
				else
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
				
				// The adapter is created on the first successful load and reused afterwards; later
				// pages only need a change notification.
				if(adapter == null) {
					adapter = new SellingPointAdapter(ProductHelpCommonActivity.this, listData);
					lv_search.setAdapter(adapter);
				} else 
					adapter.notifyDataSetChanged();
			} else if(TextUtils.isEmpty(mResultMsg)) {
				BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
			} else {
				BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
