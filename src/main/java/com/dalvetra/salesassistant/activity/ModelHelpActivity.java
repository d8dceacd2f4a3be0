/*
 * Lets the user pick one product from a paged server list, filtered by the brand and category
 * passed in the starting intent and optionally narrowed by text typed in the search box. onCreate
 * wires the list and adapter and then starts a ProductQueryTask; the search box and the
 * scroll-to-bottom handlers start further tasks. Each task posts one request for the page held in
 * page. Its onPostExecute appends the rows to listData, which the adapter shows, and either
 * advances page or fixes total. A new search must reset page and total and clear listData before
 * its task starts, and tapping a row posts that row on EventBus and closes the screen.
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
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModelHelpActivity extends BaseActivity {

	private ListView lv_search;
    private EditText et_search;
	private CommonAdapter<String[]> mAdapter;
    /**
     * Rows in the form {brandId, categoryId, name}, as built in doInBackground; the adapter shows
     * only index 2.
     */
    private List<String[]> listData = new ArrayList<String[]>();
    
    private String productCategoryCode;
    private String productBrandId;
    //模糊搜索关键字
    private String inputText;
    //(请求数据总数)
    private int total;
    //(请求数据页数)
    private int page = 1;
    private String productName;
    /**
     * Holds the task started last; a new search cancels it, while onLoad replaces the reference
     * without cancelling anything.
     */
    private ProductQueryTask mQueryTask;
    
    
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_product_common);
		
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
        lv_search = (ListView) findViewById(R.id.selling_point_lv_search);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        ibtn_scan.setOnClickListener(this);
        
        //隐藏后面2个图标
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setVisibility(View.GONE);
        tv_filter.setText(getString(R.string.cancel));
        
		Intent it = getIntent();
		tv_title.setText("选择商品");
		// Both extras go unchanged into the brandId and categoryCode fields of every request; an
		// absent extra is put as null, which org.json treats as removing the key.
		productCategoryCode = it.getStringExtra("productCategoryCode");
		productBrandId = it.getStringExtra("productBrandId");
		// setListener creates mAdapter, which the search handler and onPostExecute both use, so it
		// runs before any task can finish.
		setListener();
		et_search.setHint(getString(R.string.search_box_model_prompt));
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Accepts the IME search action or IME_NULL, which hardware Enter keys report; the
                // IME search action without a key event counts as the key release.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP: {
                                //搜索商品名称（模糊搜索）
                                String input = et_search.getText().toString();
                                // An empty box is ignored and flag stays false, so the key event
                                // falls through to default handling.
                                if (!TextUtils.isEmpty(input)) {
                                    inputText = input;
                                    //隐藏软键盘
                                    BaseTools.toggleSoftInput(getApplicationContext());
                                    // Cancelling keeps the old task's onPostExecute from appending
                                    // stale rows to the cleared list; AsyncTask calls its
                                    // onCancelled instead, which closes that task's dialog.
                                    if (mQueryTask != null) {
                                        mQueryTask.cancel(true);
                                    }
                                    // Resets paging so page 1 is requested next, and total 0 means
                                    // the end is not yet known.
                                    page = 1;
                                    total = 0;
                                    if (mAdapter != null) {
                                    	listData.clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    mQueryTask = new ProductQueryTask();
                                    mQueryTask.execute();
                                    flag = true;
                                }
                                break;
                            }
                            // Other actions, such as the ACTION_DOWN of a hardware Enter, are
                            // consumed so that only the release starts a search.
                            default:
                                flag = true;
                                break;
                        }
                    }
                }

                return flag;
            } 
        });
		
		// The first load runs with inputText still null, so the request carries no fuzzyMatch key.
		mQueryTask = new ProductQueryTask();
		mQueryTask.execute();
	}
	
	private void setListener() {
        /*listView item点击事件*/
        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);
        /*listView适配器*/
        mAdapter = new CommonAdapter<String[]>(getApplicationContext(), listData, R.layout.item_selling_point) {
            @Override
            public void convert(ViewHolder viewHolder, String[] item) {
            	// Only the name is shown; the two ids travel with the row to onItemClick.
            	viewHolder.setText(R.id.selling_point_tv_type, item[2]);
            }
        };
        
        lv_search.setAdapter(mAdapter);
    }
	
	private class ProductQueryTask extends AsyncTask<Void, Void, List<String[]>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示加载进度条
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
				// Builds the request envelope: requrl names the server action, bizparams holds the
				// filters under data and the paging under page, and sysparams carries the session
				// values kept as statics on MainActivity.
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				obj1.put("isEffective", MainActivity.isEffective);
				obj1.put("fuzzyMatch", inputText);
				obj1.put("brandId", productBrandId);
				obj1.put("categoryCode", productCategoryCode);

				JSONObject obj2 = new JSONObject();
				obj2.put("pageno", page);
				// The page size is fixed at 50, but the paging logic never compares sizes and
				// stops only after an empty page.
				obj2.put("pagesize", 50);

				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);
				obj0.put("page", obj2);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "product/getProductNameList");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);

				// post returns the body as a String on this background thread; any failure in the
				// call or in parsing goes to the catch and yields null.
				String result = OkHttpUtils.post(1, jsonObject.toString());

				JSONObject json = new JSONObject(result);

				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					List<String[]> returnDataList = new ArrayList<String[]>();
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
						// An empty page marks the end; onPostExecute then sets total.
						return returnDataList;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
		                JSONObject obj = jsonArray.getJSONObject(i);
		                String brandId = "";
		                // brandId is optional and defaults to an empty string, but a row missing
		                // categoryId or name makes getString throw, which fails the whole page
		                // through the catch.
		                if (obj.has("brandId")) {
		                	brandId = obj.getString("brandId");
		                }
		                String categoryId = obj.getString("categoryId");
		                String name = obj.getString("name");
		                returnDataList.add(new String[] {brandId, categoryId, name});
		            }
					return returnDataList;
				} else {
					// Non-200 replies keep the server message for the toast and fall through to
					// return null.
					mResultMsg = json.getString("resultmsg");
				}
        	} catch (Exception e) {
        		e.printStackTrace();
			}
            // null means failure and is distinct from an empty list, which means there are no more
            // rows.
            return null;
        }

        @Override
        protected void onPostExecute(List<String[]> returnDataList) {
        	loadingDialog.dismiss();
        	// Cleared here so that the next bottom scroll can start another page.
        	isLoading = false;
            if (returnDataList != null) {
            	if (returnDataList.isEmpty()) {
            		// For example, pages return 50 and 20 rows while page goes 1, 2, 3; page 3
            		// comes back empty, total becomes 70, and the next onLoad sees 70 == 70 and
            		// stops.
            		total = listData.size();
            		BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
            	} else {
            		page += 1;
            	}
            	listData.addAll(returnDataList);
            	mAdapter.notifyDataSetChanged();
            } else {
            	if (TextUtils.isEmpty(mResultMsg)) {
            		BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
            	}else{
            		BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            	}
            }
        }
        @Override
        protected void onCancelled() {
        	// A cancelled task never reaches onPostExecute, so the dialog it opened has to be
        	// closed here.
        	loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.common_ibtn_back:
			finish();
			break;
		}
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The item is the String[] row held by the adapter. It is posted with MODEL_HELP_CODE for
    	// whichever EventBus subscriber handles that code, and the screen closes without
    	// setResult.
    	String[] productNameInfo = (String[]) parent.getItemAtPosition(position);
    	EventBus.getDefault().post(new MessageEvent(Constants.MODEL_HELP_CODE, productNameInfo));
    	finish();
	}
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires once the last row is visible and scrolling has stopped; isLoading keeps a second
		// task from starting while one is running.
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (isLoading) return;
			isLoading = true;
			onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// This is one past the last visible index, so it equals totalItemCount only when the final
		// row is on screen, e.g. first 40 + 10 visible with 50 items.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	@Override
	protected void onLoad() {
		// total stays at its reset value until an empty page arrives, so sizes differ and another
		// page is fetched; an empty list with total 0 also counts as fully loaded.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			mQueryTask = new ProductQueryTask();
			mQueryTask.execute();
		}
	}

}
