/*
 * Shows a product search screen: typed keywords, saved recent keywords or a scanned code lead to
 * product results, and a chosen result opens its detail screen. A keyword query runs in
 * ProductQueryTask, which fetches one page at a time and appends it to listData behind the list
 * adapter. Paging works through the shared page, total and inputText fields and the isLoading
 * flag, which scrolling checks before loading the next page. Recent keywords live in one
 * comma-joined preference string, mirrored by mHistoryKeywords. A scanned code goes to
 * QueryImeiTask or to the authorize-login screen.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SellingPointAdapter;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list and the scan button send their events back here, as does the clear-history button
 * through onClick. Scroll events drive the load-more checks, which use the totalItemCount,
 * lastVisibleItem and isLoading fields this class reads but does not declare.
 */
public class SellingPointActivity extends BaseActivity {

    /**
     * The preference key whose value holds every saved keyword joined by commas, newest first,
     * with a trailing comma.
     */
    public static final String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";
	/**
	 * Each row is {productId, fullName}, the layout that onItemClick reads back by index.
	 */
	private List<String[]> listData = new ArrayList<String[]>();
	/**
	 * The next page number to request; a new search resets it to 1 and only a non-empty page
	 * advances it.
	 */
	private int page = 1;
	/**
	 * Stays 0 during a search until an empty page arrives; it is then set to the row count so
	 * onLoad knows there is nothing more.
	 */
	private int total;
	
	private ListView lv_history;
	private ListView lv_search;
    private EditText et_search;
    /**
     * The keyword of the current search. A task captures it when created, and results are kept
     * only if it still matches.
     */
    private String inputText;
    /**
     * Created on the first successful query, then reused; a new search clears it before resetting
     * page and total.
     */
    private SellingPointAdapter adapter;

    //搜索记录布局
    private ArrayAdapter<String> mArrAdapter;
    private LinearLayout mSearchHistoryLl;
    /**
     * Backs the "search_history" preference file, which holds only the joined keyword string.
     */
    private SharedPreferences mPref;
    private List<String> mHistoryKeywords;   // 历史记录缓存

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selling_point);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		lv_history = (ListView) findViewById(R.id.selling_point_lv_history);
		lv_search = (ListView) findViewById(R.id.selling_point_lv_search);
		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
		tv_filter.setVisibility(View.GONE);

		Intent intent = getIntent();
		// Launch flags: isScan opens the scanner at once, and isFromHomePage focuses the search
		// box and shows the keyboard.
		String menuName = intent.getStringExtra("menuName");
		boolean isScan = intent.getBooleanExtra("isScan", false);
		boolean isFromHomePage = intent.getBooleanExtra("isFromHomePage", false);
		if(TextUtils.isEmpty(menuName)) {
			tv_title.setText("卖点查询");
		} else {
			tv_title.setText(menuName);
		}
		
		if(isFromHomePage) {
			et_search.setFocusable(true);
			et_search.requestFocus();
			et_search.setFocusableInTouchMode(true);
			BaseTools.toggleSoftInput(getApplicationContext());
		}
		
		initHistoryView();

		lv_search.setOnItemClickListener(this);
		lv_search.setOnScrollListener(this);
		et_search.setHint(getString(R.string.home_text_hint));
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// The search key from the keyboard, the Enter key (IME_NULL, on its key-down only)
				// or the layout action id all start a query. It returns true only when a query was
				// actually started, so empty input is passed on.
				if ((actionId == R.id.search || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
						&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
					String input = et_search.getText().toString();
					if(!TextUtils.isEmpty(input)) {
						inputText = input;
						BaseTools.toggleSoftInput(getApplicationContext());
                        // History is saved before the query so the keyword appears in the list
                        // even if the request fails.
                        saveSearchHistory();
						if(adapter != null)
							adapter.clear();
						// Paging restarts from scratch, so the first response is page 1 and total
						// 0 leaves onLoad free to request more.
						page = 1;
						total = 0;
						new ProductQueryTask().execute();
						flag = true;
					}
				}
				return flag;
			}
		});

		// Without camera permission a request with code 1 is made, and onRequestPermissionsResult
		// opens the scanner once it is granted.
		if(isScan) {
			if(!PermissionUtils.checkOpenCameraPermission(this)) {
				PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
			} else {
				Intent it= new Intent(this, CaptureActivity.class);
				startActivityForResult(it, 0);
			}
		}
		
		ibtn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!PermissionUtils.checkOpenCameraPermission(SellingPointActivity.this)) {
					PermissionUtils.requestPermissions(SellingPointActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
				} else {
					Intent it= new Intent(SellingPointActivity.this, CaptureActivity.class);
					startActivityForResult(it, 0);
				}
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// The check reads only the first result, because just the camera permission is
			// requested.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent it = new Intent(this, CaptureActivity.class);
				startActivityForResult(it, 0);
			} else {
				BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The requestCode is not checked, so any OK result that carries a non-empty "code" extra
		// is handled as a scan.
		if (resultCode == RESULT_OK && data != null) {
			String scanResult = data.getStringExtra("code");
			if (!TextUtils.isEmpty(scanResult)) {
				// In old-ERP mode every code is looked up as an IMEI. Otherwise a code containing
				// either marker is passed whole to the authorize-login screen as "operateParam".
				if(BaseTools.isOldErp()) {
					new QueryImeiTask().execute(scanResult);
				} else {
					if (scanResult.contains("_safebabe") || scanResult.contains("_commonbabe")) {
						Intent it = new Intent(this, AuthorizeLoginActivity.class);
						it.putExtra("operateParam", scanResult);
						startActivity(it);
						overridePendingTransition(R.anim.push_bottom_out, R.anim.fake_anim);
					} else {
						new QueryImeiTask().execute(scanResult);
					}
				}
			}
		}
	}

    private void initHistoryView() {
        // Must run before initSearchHistory, which reads mPref and falls back to this empty list
        // when nothing is stored.
        mPref = this.getSharedPreferences("search_history", MODE_PRIVATE);
        mHistoryKeywords = new ArrayList<String>();
        initSearchHistory();
    }

    /**
     *  加载绑定搜索历史布局
     */
    public void initSearchHistory() {
        mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);
        findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);
        String history = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");
        if (!TextUtils.isEmpty(history)) {
            List<String> list = new ArrayList<String>();
            // String.split drops trailing empty strings, so the stored "phone,case," gives just
            // ["phone", "case"].
            String[] historyArray = history.split(",");
            for (String keyword : historyArray) {
                list.add(keyword);
            }
            mHistoryKeywords = list;
        }
        // When any keyword is saved, the history panel replaces the result list; with none, the
        // result list shows.
        if (mHistoryKeywords.size() > 0) {
            mSearchHistoryLl.setVisibility(View.VISIBLE);
            lv_search.setVisibility(View.GONE);
        } else {
            mSearchHistoryLl.setVisibility(View.GONE);
            lv_search.setVisibility(View.VISIBLE);
        }
        // ArrayAdapter keeps this list object, so later edits to mHistoryKeywords show up after
        // notifyDataSetChanged.
        mArrAdapter = new ArrayAdapter<String>(this, R.layout.item_search_history, mHistoryKeywords);
        lv_history.setAdapter(mArrAdapter);
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A tapped keyword is already saved, so it starts a query directly without
                // touching the history or the keyboard.
                inputText = mHistoryKeywords.get(position);
                et_search.setText(mHistoryKeywords.get(position));
                mSearchHistoryLl.setVisibility(View.GONE);
                if (adapter != null)
                    adapter.clear();
                page = 1;
                total = 0;
                new ProductQueryTask().execute();
            }
        });
        mArrAdapter.notifyDataSetChanged();
    }

    /**
     *  保存搜索历史记录
     */
    public void saveSearchHistory() {
        // Spaces are stripped only for the saved keyword; the query itself still uses the text as
        // typed.
        String text = et_search.getText().toString().replace(" ", "");
        // A keyword already in the list is neither added again nor moved to the front.
        if (!TextUtils.isEmpty(text) && !mHistoryKeywords.contains(text)) {
            // At most 7 are kept; the oldest make room for the new keyword.
            while (mHistoryKeywords.size() > 6)
                mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
            mHistoryKeywords.add(0, text);
            SharedPreferences.Editor editor = mPref.edit();
            // The new keyword is prepended. Saving "phone" over "case" stores "phone,case,", in
            // the same order as the in-memory list.
            editor.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords) + ",");
            editor.commit();
        }
        mArrAdapter.notifyDataSetChanged();
    }

    /**
     *  清空搜索历史记录
     */
    public void clearHistory() {
        // The list is cleared in place rather than replaced, because the adapter holds this same
        // object.
        mPref.edit().remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
        mHistoryKeywords.clear();
        mArrAdapter.notifyDataSetChanged();
        mSearchHistoryLl.setVisibility(View.GONE);
    }
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.common_ibtn_back:
        		finish();
        		break;
            case R.id.selling_point_btn_clear:
                clearHistory();
                break;
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The cast relies on the adapter returning the String[] rows it was built on.
		String[] array = (String[]) adapterView.getItemAtPosition(position);
		Intent it = new Intent(this, ProductInfoActivity.class);
		it.putExtra("productId", array[0]);
		it.putExtra("fullName", array[1]);
		startActivity(it);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading starts only when the list is idle with its last item in view, and isLoading
		// stops a second request while one runs.
		if(totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if(!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the index of the last visible item; equal to totalItemCount when the list's end
		// is on screen.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// Before any search, listData is empty and total is 0, so reaching the end shows the "all
		// loaded" toast instead of sending a request.
		if(listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new ProductQueryTask().execute();
		}
	}
	
	private class ProductQueryTask extends AsyncTask<Void, Void, Boolean> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Taken when the task is built, so a later search cannot change which keyword this request
		 * used.
		 */
		private String mKeyword = inputText;
		private List<String[]> mRows = new ArrayList<String[]>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject object = new JSONObject();
				// The request nests the keyword and filter under bizparams.data, paging under
				// bizparams.page, and the session values from MainActivity under sysparams.
				object.put("fuzzyMatch", mKeyword);
				object.put("isEffective", MainActivity.isEffective);
				object.put("reportCode", "FromAndroid");
				
				JSONObject param = new JSONObject();
				param.put("pageno", page);
				// Each request asks for Constants.ROW rows of page number page, which advances
				// only after a non-empty page.
				param.put("pagesize", Constants.ROW);
				
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", object);
				bizparams.put("page", param);
				
				JSONObject data = new JSONObject();
				data.put("requrl", "product/queryGrid");
				data.put("bizparams", bizparams);
				data.put("sysparams", sysparams);
				
				String result = OkHttpUtils.post(1, data.toString());
				JSONObject object2 = new JSONObject(result);
				// Any code other than 200 keeps the server's resultmsg for the toast; JSON or
				// network errors return false with mResultMsg null.
				if(object2.getInt("resultcode") == 200) {
					JSONObject object3 = object2.getJSONObject("returndata");
					JSONArray data2 = object3.getJSONArray("data");
					// Rows are collected here and added to listData in onPostExecute.
					if(data2 != null) {
						String productId, fullName;
						JSONObject obj2;
						for(int i=0; i<data2.length(); i++) {
							obj2 = data2.getJSONObject(i);
							productId = obj2.getString("id");
							fullName = obj2.getString("fullName");
							mRows.add(new String[] { productId, fullName });
						}
					}
					return true;
				} else {
					mResultMsg = object2.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// isLoading is cleared on every outcome, so a failed page can be retried by scrolling
			// again.
			loadingDialog.dismiss();
			isLoading = false;
			if (isSuccess) {
				// A result for a keyword that has since been replaced is dropped.
				if (!TextUtils.equals(mKeyword, inputText))
					return;
				// An empty page marks the end. total is fixed at the current count so onLoad
				// stops requesting. The page advances only when rows arrived, so a retry after an
				// empty page asks for the same page number.
				if (mRows.isEmpty()) {
					total = listData.size();
				} else {
					page += 1;
					listData.addAll(mRows);
				}
				if (listData.size() > 0) {
					lv_search.setVisibility(View.VISIBLE);
					mSearchHistoryLl.setVisibility(View.GONE);
				} else {
					// Reached when a search's first page is empty, since listData was cleared
					// beforehand.
					BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
				}
				if (adapter == null) {
					adapter = new SellingPointAdapter(SellingPointActivity.this, listData);
					lv_search.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Without a server message, a fixed error text is shown briefly; a server message
				// is shown longer.
				if(TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	private class QueryImeiTask extends AsyncTask<String, Void, Boolean> {
		
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private String productId;
		private String fullName;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike the search dialog, this one is set not to close on an outside touch while the
			// lookup runs.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("reportCode", "FromAndroid");
				// The lookup sends the scanned code as "imei", with today's date as yyyy-MM-dd and
				// queryTag 0.
				data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
				data.put("imei", params[0]);
				data.put("queryTag", 0);

				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
	            sysParams.put("userid", MainActivity.userId);

	            JSONObject bizParams = new JSONObject();
				bizParams.put("data", data);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);

				String result = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.getInt("resultcode") == 200) {
					JSONObject returnData = resultObj.getJSONObject("returndata");
					JSONArray data2 = returnData.getJSONArray("data");
					if (data2 != null) {
						JSONObject obj2;
						// Each row overwrites productId and fullName, so the last row returned is
						// the product that opens.
						for (int i = 0; i < data2.length(); i++) {
							obj2 = data2.getJSONObject(i);
							productId = obj2.getString("productId");
							fullName = obj2.getString("productFullName");
						}
					}
					return true;
				} else {
					mResultMsg = resultObj.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			loadingDialog.dismiss();
			isLoading = false;
			if (isSuccess) {
				// A successful reply with no rows leaves productId null, and nothing opens or
				// shows.
				if (!TextUtils.isEmpty(productId)) {
					Intent it = new Intent(SellingPointActivity.this, ProductInfoActivity.class);
					it.putExtra("productId", productId);
					it.putExtra("fullName", fullName);
					startActivity(it);
				}
			} else {
				if(TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
