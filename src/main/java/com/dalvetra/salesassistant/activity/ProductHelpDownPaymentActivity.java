/*
 * Lets the user pick a product: a typed keyword, a tapped history entry or a scanned code starts a
 * paged product/queryGrid request, and tapping a result row finishes the screen with result code
 * 19 carrying productId and productFullName. Keyword searches run ProductQueryTask, which shows
 * its own loading dialog; scan results arrive in onActivityResult and run ScanProductQueryTask,
 * whose dialog is shown later from onResumeFragments through mShowDialog and loadingDialog2. Both
 * tasks share page, total, inputText and listData: each new search resets page to 1 and total to
 * 0, each non-empty page advances page, and an empty page sets total to listData.size() so onLoad
 * stops. Scrolling to the last row calls onLoad, which repeats whichever query type isScanSearch
 * records. Past keywords live in mHistoryKeywords, persisted as one comma-joined SharedPreferences
 * string.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择商品页面
 *
 */

public class ProductHelpDownPaymentActivity extends BaseActivity {
    private static final String TAG = "info-SellPoint-->>>";

    private ListView lv_history;
    private ListView lv_search;
    private EditText et_search;

    private SellingPointAdapter adapter;
    //存入SharedPreferences的Key
    public final static String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";
    //搜索记录集合
    private List<String> mHistoryKeywords;
    //保存搜索记录
    private SharedPreferences mPref;
    //搜索记录布局
    private LinearLayout mSearchHistoryLl;
    //适配器
    private ArrayAdapter<String> mArrAdapter;

    /**
     * Result rows as {id, fullName, imeiCount}, appended page by page on the UI thread and shared
     * by reference with SellingPointAdapter, so appended rows appear after notifyDataSetChanged.
     */
    private List<String[]> listData = new ArrayList<>();

    /**
     * Stays 0 while more pages may exist; a task that receives an empty page sets it to
     * listData.size(), after which onLoad only reports that everything is loaded.
     */
    private int total;  //数据总条数
    /**
     * Next page number to request; reset to 1 for each new search and incremented only when a page
     * returns rows.
     */
    private int page = 1;   //页码

    /**
     * Both are read from the launching intent in onCreate and are -1 when the extra is absent.
     */
    private int index;
    private int whichHelp;

    /**
     * Keyword sent as fuzzyMatch by both tasks; onLoad reuses it rather than the text box, so
     * later pages follow the search that produced the rows even if the box has been edited since.
     */
    private String inputText;
    /**
     * Chooses which task onLoad uses for later pages, so paging keeps the request shape of the
     * first page.
     */
    private boolean isScanSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selling_point);

        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        lv_history = findViewById(R.id.selling_point_lv_history);
        lv_search = findViewById(R.id.selling_point_lv_search);
        ImageButton ibtn_scan = findViewById(R.id.common_search_ibtn_scan);
        et_search = findViewById(R.id.common_search_et_input);
        TextView tv_filter = findViewById(R.id.common_search_tv_filter);

        ibtn_scan.setOnClickListener(this);

        ibtn_scan.setVisibility(View.VISIBLE);
        tv_filter.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.home_text_hint));
        tv_filter.setText(getString(R.string.cancel));

        String menuName = getIntent().getStringExtra("menuName");

        tv_title.setText(menuName + "选择商品");

        Intent it = getIntent();
        index = it.getIntExtra("index", -1);
        whichHelp = it.getIntExtra("whichHelp", -1);

        initHistoryView();
        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);

        et_search.setHint(getString(R.string.home_text_hint));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean isHandled = false;


                // Handles both the search action and the Enter key (IME_NULL). With a key event,
                // only ACTION_UP starts the search, and other actions are consumed so they are not
                // handled twice. The search action without a key event counts as ACTION_UP.
                if (i == R.id.search || i == EditorInfo.IME_NULL) {
                    if (keyEvent != null || i == R.id.search) {
                        switch (keyEvent == null ? KeyEvent.ACTION_UP : keyEvent.getAction()) {
                            default:
                                isHandled = true;
                                break;
                            case KeyEvent.ACTION_UP:
                                String input = et_search.getText().toString();
                                // Empty input starts nothing and leaves isHandled false, so the
                                // event falls through to default handling.
                                if (!TextUtils.isEmpty(input)) {
                                    inputText = input;
                                    BaseTools.toggleSoftInput(getApplicationContext());
                                    saveSearchHistory();
                                    // Paging state is reset before the first request; total 0
                                    // keeps onLoad from treating the new search as already
                                    // finished.
                                    if (adapter != null) adapter.clear();
                                    page = 1;
                                    total = 0;
                                    isScanSearch = false;
                                    new ProductQueryTask().execute();
                                    isHandled = true;
                                }
                                break;
                        }
                    }
                }
                return isHandled;
            }
        });

        // This replaces the listener set on ibtn_scan above, so scan taps reach this handler
        // rather than onClick. Without camera permission it only requests it (request code 1) and
        // the user must tap again; with it, CaptureActivity's result comes back through
        // onActivityResult.
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PermissionUtils.checkOpenCameraPermission(ProductHelpDownPaymentActivity.this)) {
                    PermissionUtils.requestPermissions(ProductHelpDownPaymentActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent it = new Intent(ProductHelpDownPaymentActivity.this, CaptureActivity.class);
                    startActivityForResult(it, 0);
                }
            }
        });
    }

    private void initHistoryView() {
        mPref = getSharedPreferences("search_history", MODE_PRIVATE);
        mHistoryKeywords = new ArrayList<>();

        initSearchHistory();
    }

    /**
     * 初始化搜索记录布局
     */
    public void initSearchHistory() {
        mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);
        //清除历史记录按钮
        findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);

        // The stored value is comma-joined with a trailing comma; split drops the trailing empty
        // piece, so "a,b," gives [a, b].
        String result = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");

        if (!TextUtils.isEmpty(result)) {
            String[] historyArray = result.split(",");
            List<String> list = new ArrayList<>();
            for (String h : historyArray) {
                list.add(h);
            }
            mHistoryKeywords = list;
        }

        // With history present the history layout is shown in place of the result list, and the
        // reverse when there is none.
        if (mHistoryKeywords.size() > 0) {
            mSearchHistoryLl.setVisibility(View.VISIBLE);
            lv_search.setVisibility(View.GONE);
        } else {
            mSearchHistoryLl.setVisibility(View.GONE);
            lv_search.setVisibility(View.VISIBLE);
        }

        // ArrayAdapter 一个简单的适配器实现
        mArrAdapter = new ArrayAdapter<>(this, R.layout.item_search_history, mHistoryKeywords);
        // 将适配器添加到listView
        lv_history.setAdapter(mArrAdapter);
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A history tap searches directly with the stored keyword and does not save it
                // again, since it is already in the list.
                inputText = mHistoryKeywords.get(position);
                et_search.setText(mHistoryKeywords.get(position));
                mSearchHistoryLl.setVisibility(View.GONE);
                if (adapter != null) adapter.clear();
                page = 1;
                total = 0;
                isScanSearch = false;
                new ProductQueryTask().execute();
            }
        });

        mArrAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the box text, with all spaces removed, at the front of the history. A keyword already
     * present keeps its position and nothing is written. The loop trims to at most 6 before
     * inserting, so the list holds at most 7: with 7 entries one is dropped from the end and the
     * new one brings it back to 7.
     */
    public void saveSearchHistory() {
        String text = et_search.getText().toString().replace(" ", "");
        if (!TextUtils.isEmpty(text)) {
            if (!mHistoryKeywords.contains(text)) {
                while (mHistoryKeywords.size() > 6)
                    mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
                mHistoryKeywords.add(0, text); // 添加到集合中
                //存入sharedPreferences中
                SharedPreferences.Editor editor = mPref.edit();
                // The trailing comma is harmless because split in initSearchHistory discards the
                // empty last piece.
                editor.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords)
                        + ",");
                // commit writes synchronously, so the new history is stored before the search
                // request starts.
                editor.commit();
            }
        }
        mArrAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the stored key and empties the list in place, so mArrAdapter, which wraps the same
     * list, then shows nothing.
     */
    public void clearHistory() {
        SharedPreferences.Editor editor = mPref.edit();

        editor.remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
        mHistoryKeywords.clear();
        mArrAdapter.notifyDataSetChanged();
        mSearchHistoryLl.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.selling_point_btn_clear:
                clearHistory();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are the String[] {id, fullName, imeiCount} built by the query tasks; only id and
        // fullName go back to the caller.
        String[] array = (String[]) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("productId", array[0]);
        it.putExtra("productFullName", array[1]);
        // The caller receives 19 as the result code instead of RESULT_OK.
        setResult(19, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // onScroll records where the visible range ends. When scrolling stops with the last row
        // visible, one load starts, and isLoading blocks further loads until a task's
        // onPostExecute clears it. Example: first 10, visible 10, total 20 gives 20 == 20.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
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
        // Example: total stays 0 until an empty page arrives, so with 40 rows loaded the next page
        // is requested; once an empty page sets total to 40, the next call only shows the toast.
        // isLoading is cleared here because no task will run to clear it.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else if (isScanSearch) {
            new ScanProductQueryTask().execute();
        } else {
            new ProductQueryTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted; the scanned value in the "code" extra becomes both the
        // search text and a history entry.
        if (resultCode == RESULT_OK && data != null) {
            inputText = data.getStringExtra("code");
            et_search.setText(inputText);
            saveSearchHistory();
            // The dialog is only flagged here and shown from onResumeFragments, because fragment
            // transactions can fail before the activity's fragments have resumed.
            mShowDialog = true;
            mSearchHistoryLl.setVisibility(View.GONE);
            if (adapter != null) adapter.clear();
            page = 1;
            total = 0;
            // Marks the search as scan-based so that onLoad pages with ScanProductQueryTask.
            isScanSearch = true;
            new ScanProductQueryTask().execute();
        }
    }

    /**
     * Keyword search for one page: it shows a modal LoadingDialog, posts the query off the UI
     * thread and merges the rows into listData on completion. The same class serves both new
     * searches and scroll paging.
     */
    private class ProductQueryTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Filled on the worker thread and copied into listData only in onPostExecute, so the
         * shared list is touched only on the UI thread.
         */
        private List<String[]> mRows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Request layout: bizparams.data holds the search filters, bizparams.page holds
                // the page number and size, and sysparams carries the session values held in
                // MainActivity.
                JSONObject jsParamsData = new JSONObject();

                jsParamsData.put("reportCode", "FromAndroid");
                jsParamsData.put("isEffective",MainActivity.isEffective);
                jsParamsData.put("fuzzyMatch", inputText);
                jsParamsData.put("containVirtual",1);
                jsParamsData.put("scopeFlag",0);
                jsParamsData.put("searchType",0);

                JSONObject jsParamsPage = new JSONObject();
                jsParamsPage.put("pageno", page);                      //页码
                jsParamsPage.put("pagesize", Constants.ROW);                  //每页的大小

                JSONObject jsParamsSys = new JSONObject();
                jsParamsSys.put("gsdm", MainActivity.gsdm);                 //公司代码
                jsParamsSys.put("platform", "003");                //平台
                jsParamsSys.put("token", MainActivity.token);               //Token码
                jsParamsSys.put("userid", MainActivity.userId);             //用户ID

                JSONObject jsParamsBiz = new JSONObject();
                jsParamsBiz.put("data", jsParamsData);
                jsParamsBiz.put("page", jsParamsPage);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/queryGrid");
                jsonObject.put("bizparams", jsParamsBiz);
                jsonObject.put("sysparams", jsParamsSys);

                // Network, parse or missing-key failures throw and are caught below, which returns
                // false with mResultMsg unset and leads to the generic error toast.
                String s = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(s);
                int code = json.getInt("resultcode");

                if (code == 200) {
                    JSONArray array = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page marks the end of the results: total now equals the number of
                    // rows held, which stops onLoad.
                    if (array == null || array.length() == 0) {
                        total = listData.size();
                        return true;
                    }
                    // page advances only when rows arrive, so a failed request retries the same
                    // page on the next load.
                    page ++;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j = array.getJSONObject(i);
                        String id = j.getString("id");
                        String fullName = j.getString("fullName");
                        String imeiCount = j.getString("imeiCount");

                        mRows.add(new String[] { id, fullName, imeiCount });
                    }
                    return true;
                }

                // Any resultcode other than 200 is a failure whose server message is shown as a
                // long toast.
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            // Clearing isLoading allows the next scroll to the bottom to request another page.
            isLoading = false;

            if (success) {
                listData.addAll(mRows);

                // The empty-result toast appears only when no rows exist at all, not when a later
                // page comes back empty.
                if (listData.size() > 0) {
                    lv_search.setVisibility(View.VISIBLE);
                    mSearchHistoryLl.setVisibility(View.GONE);
                }
                else BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);

                // The adapter is created once over listData; later pages only need
                // notifyDataSetChanged because the adapter sees the same list.
                if (adapter == null) {
                    adapter = new SellingPointAdapter(ProductHelpDownPaymentActivity.this, listData);
                    lv_search.setAdapter(adapter);
                } else adapter.notifyDataSetChanged();
            } else {
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Same request as ProductQueryTask but sends companyId and scopeFlag 1 and no searchType. It
     * has no dialog of its own and only dismisses loadingDialog2 if onResumeFragments showed one,
     * so pages loaded by scrolling show no dialog.
     */
    private class ScanProductQueryTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private List<String[]> mRows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject jsParamsData = new JSONObject();

                jsParamsData.put("fuzzyMatch", inputText);
                jsParamsData.put("companyId", MainActivity.companyId);
                jsParamsData.put("isEffective", MainActivity.isEffective);
                jsParamsData.put("reportCode", "FromAndroid");
                jsParamsData.put("containVirtual", 1);
                jsParamsData.put("scopeFlag", 1);

                JSONObject jsParamsPage = new JSONObject();
                jsParamsPage.put("pageno", page);                       //页码
                jsParamsPage.put("pagesize", Constants.ROW);                  //每页的大小

                JSONObject jsParamsSys = new JSONObject();
                jsParamsSys.put("gsdm", MainActivity.gsdm);                 //公司代码
                jsParamsSys.put("platform", "003");                //平台
                jsParamsSys.put("token", MainActivity.token);               //Token码
                jsParamsSys.put("userid", MainActivity.userId);             //用户ID

                JSONObject jsParamsBiz = new JSONObject();
                jsParamsBiz.put("data", jsParamsData);
                jsParamsBiz.put("page", jsParamsPage);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/queryGrid");
                jsonObject.put("bizparams", jsParamsBiz);
                jsonObject.put("sysparams", jsParamsSys);

                String s = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(s);
                int code = json.getInt("resultcode");

                if (code == 200) {
                    JSONArray array = json.getJSONObject("returndata").getJSONArray("data");
                    if (array == null || array.length() == 0) {
                        total = listData.size();
                        return true;
                    }
                    page ++;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject j = array.getJSONObject(i);
                        String id = j.getString("id");
                        String fullName = j.getString("fullName");
                        String imeiCount = j.getString("imeiCount");

                        mRows.add(new String[] { id, fullName, imeiCount });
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
        protected void onPostExecute(final Boolean success) {
            // The dialog may never have been created, or may already be gone, so each step is
            // checked before dismissing.
            if (loadingDialog2 != null && loadingDialog2.getDialog() != null && loadingDialog2.getDialog().isShowing()) {
                loadingDialog2.dismiss();
                // Nulling it keeps later paging runs of this task from dismissing it again.
                loadingDialog2 = null;
            }
            isLoading = false;

            if (success) {
                listData.addAll(mRows);

                if (listData.size() > 0) {
                    lv_search.setVisibility(View.VISIBLE);
                    mSearchHistoryLl.setVisibility(View.GONE);
                }
                else BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);

                if (adapter == null) {
                    adapter = new SellingPointAdapter(ProductHelpDownPaymentActivity.this, listData);
                    lv_search.setAdapter(adapter);
                } else adapter.notifyDataSetChanged();
            } else {
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Dialog shown on behalf of a scan search; created in onResumeFragments and dismissed by
     * ScanProductQueryTask.
     */
    private LoadingDialog loadingDialog2;
    /**
     * Set by onActivityResult and consumed by the next onResumeFragments, so the dialog is shown
     * at most once per scan.
     */
    private boolean mShowDialog;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mShowDialog) {
            mShowDialog = false;
            // No second dialog is created while one tagged LoadingDialog, such as
            // ProductQueryTask's, is still attached; loadingDialog2 then keeps its previous value.
            if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
                loadingDialog2 = new LoadingDialog();
                loadingDialog2.show(getSupportFragmentManager(), "LoadingDialog");
            }
        }
    }
}
