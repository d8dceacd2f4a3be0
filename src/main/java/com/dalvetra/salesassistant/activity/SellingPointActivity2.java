/*
 * Lets the user look up products either by name text or by IMEI, and opens the product detail
 * screen for a chosen hit. A search starts from the keyboard's search action, a tap on a saved
 * history keyword, or a camera scan. The radio group sets searchTag, which picks the background
 * task and how result rows are read. Name searches append pages into listData when the list is
 * scrolled to its end. Recent keywords are kept in SharedPreferences as one comma-joined string
 * and shown in a history panel that hides when results arrive.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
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
 * Acts as its own click, item-click and scroll listener; the isLoading, totalItemCount and
 * lastVisibleItem fields it uses for paging are not declared in this class.
 */
public class SellingPointActivity2 extends BaseActivity {

    /**
     * SharedPreferences key under which the whole history is stored as a single comma-joined
     * string.
     */
    public static final String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";

    /**
     * Rows backing lv_search: {productId, fullName} for name searches, or {productId, imei,
     * fullName} for IMEI searches. Both shapes keep the id at index 0.
     */
    private List<String[]> listData = new ArrayList<>();

    private ListView lv_history, lv_search;
    private CommonAdapter<String[]> mAdapter;
    private ArrayAdapter<String> mArrAdapter;

    private EditText et_search;
    private ImageButton ibtn_scan;
    private String inputText;//搜索框的输入文字
    private int searchTag;//搜索规则：0 商品名模糊搜索；1 商品串号搜索

    /**
     * Next 1-based page to request for a name search. Only ProductQueryTask advances it, and only
     * after a non-empty page.
     */
    private int page = 1;
    /**
     * Stays 0 until a task gets an empty data array; it is then set to listData.size(), and onLoad
     * compares against it to stop paging.
     */
    private int total;//分页的总数据量

    private LinearLayout mSearchHistoryLl;
    /**
     * Once initSearchHistory runs, this is the same list object the history ArrayAdapter displays,
     * so changes to it show after notifyDataSetChanged.
     */
    private List<String> mHistoryKeywords;
    private SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selling_point2);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        lv_history = (ListView) findViewById(R.id.selling_point_lv_history);
        lv_search = (ListView) findViewById(R.id.selling_point_lv_search);

        ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);

        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        tv_filter.setVisibility(View.GONE);

        // The title falls back to a fixed text when no menuName extra is given; isScan opens the
        // scanner right away.
        String menuName = getIntent().getStringExtra("menuName");
        boolean isScan = getIntent().getBooleanExtra("isScan", false);
        boolean isFromHomePage = getIntent().getBooleanExtra("isFromHomePage", false);

        if (TextUtils.isEmpty(menuName)) {
            tv_title.setText("卖点查询");
        } else {
            tv_title.setText(menuName);
        }

        // Focuses the search box and toggles the soft keyboard so the user can type at once when
        // arriving from the home page.
        if (isFromHomePage) {
            et_search.setFocusable(true);
            et_search.requestFocus();
            et_search.setFocusableInTouchMode(true);

            BaseTools.toggleSoftInput(getApplicationContext());
        }

        // History must be set up before setListener, because the search action calls
        // saveSearchHistory, which needs mPref and mArrAdapter.
        initHistoryView();

        setListener();

        //扫码
        if (isScan) {
            if (!PermissionUtils.checkOpenCameraPermission(this)) {
                PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                Intent it = new Intent(this, CaptureActivity.class);
                startActivityForResult(it, 0);
            }
        }

    }

    private void setListener() {
        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);

        // Each row shows index 1: the product name for a name search, the IMEI for an IMEI search.
        mAdapter = new CommonAdapter<String[]>(getApplicationContext(), listData, R.layout.item_selling_point) {
            @Override
            public void convert(ViewHolder holder, String[] data) {
                holder.setText(R.id.selling_point_tv_type, data[1]);
            }
        };
        lv_search.setAdapter(mAdapter);

        et_search.setHint(getString(R.string.home_text_hint));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts an Enter key (IME_NULL) or the search action. A null event covers IME
                // actions; checking ACTION_DOWN stops a hardware key from searching twice, on
                // press and on release.
                if ((actionId == R.id.search || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    String input = et_search.getText().toString();
                    if (!TextUtils.isEmpty(input)) {
                        inputText = input;
                        BaseTools.toggleSoftInput(getApplicationContext());

                        // The keyword is saved before the request starts, so it enters history
                        // even if the search fails.
                        saveSearchHistory();

                        if (null != mAdapter) {
                            listData.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        // A new search resets paging: rows are cleared and total is zeroed so
                        // onLoad does not report the end too early.
                        page = 1;
                        total = 0;
                        // searchTag 0 runs a paged name query; any other value runs the IMEI match
                        // with the typed text.
                        if (searchTag == 0) {
                            new ProductQueryTask().execute();
                        } else {
                            new FuzzyMatchingIMEITask().execute(inputText);
                        }

                        return true;
                    }
                }
                return false;
            }

        });

        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtils.checkOpenCameraPermission(SellingPointActivity2.this)) {
                    PermissionUtils.requestPermissions(SellingPointActivity2.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent it = new Intent(SellingPointActivity2.this, CaptureActivity.class);
                    startActivityForResult(it, 0);
                }
            }
        });

        RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.selling_point_rdg);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Changing the mode only updates the hint and searchTag; it does not rerun a
                // search or clear results already shown.
                switch (checkedId) {
                    case R.id.selling_point_rbtn_product:
                        et_search.setHint(getString(R.string.home_text_hint));
                        searchTag = 0;
                        break;
                    case R.id.selling_point_rbtn_imei:
                        et_search.setHint("商品串号");
                        searchTag = 1;
                        break;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the camera request, is handled; a denial or an empty result array
        // shows a toast instead of the scanner.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent it = new Intent(SellingPointActivity2.this, CaptureActivity.class);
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
        // requestCode is not checked, so any result carrying a non-empty "code" extra is treated
        // as a scan.
        if (resultCode == RESULT_OK && data != null) {
            String scanResult = data.getStringExtra("code");
            if (!TextUtils.isEmpty(scanResult)) {
                // When BaseTools.isOldErp() is true, every code is looked up as an IMEI; otherwise
                // a code containing either of the two markers goes to AuthorizeLoginActivity as
                // "operateParam".
                if (BaseTools.isOldErp()) {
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

    /**
     * 初始化搜索历史文本框
     */
    private void initHistoryView() {
        // Private preferences file shared by initSearchHistory, saveSearchHistory and
        // clearHistory.
        mPref = getSharedPreferences("search_history", MODE_PRIVATE);
        mHistoryKeywords = new ArrayList<String>();
        initSearchHistory();
    }

    /**
     * 初始化历史搜索记录
     */
    public void initSearchHistory() {
        mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);
        findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);

        String history = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");
        if (!TextUtils.isEmpty(history)) {
            List<String> list = new ArrayList<String>();
            // String.split drops trailing empty pieces, so the stored "b,a," reads back as ["b",
            // "a"] with no blank entry.
            for (String keyword : history.split(",")) {
                list.add(keyword);
            }
            mHistoryKeywords = list;
        }

        // With saved keywords the history panel shows and results are hidden; with none, the
        // results list shows.
        if (mHistoryKeywords.size() > 0) {
            mSearchHistoryLl.setVisibility(View.VISIBLE);
            lv_search.setVisibility(View.GONE);
        } else {
            mSearchHistoryLl.setVisibility(View.GONE);
            lv_search.setVisibility(View.VISIBLE);
        }

        // The adapter is built on the list assigned above; replacing mHistoryKeywords later with a
        // new list would stop the adapter from seeing changes.
        mArrAdapter = new ArrayAdapter<String>(this, R.layout.item_search_history, mHistoryKeywords);
        lv_history.setAdapter(mArrAdapter);
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs the same reset-and-search as the keyboard action, but does not save history
                // again, since the keyword is already in the list.
                inputText = mHistoryKeywords.get(position);
                et_search.setText(mHistoryKeywords.get(position));
                mSearchHistoryLl.setVisibility(View.GONE);

                if (null != mAdapter) {
                    listData.clear();
                    mAdapter.notifyDataSetChanged();
                }

                page = 1;
                total = 0;
                if (searchTag == 0) {
                    new ProductQueryTask().execute();
                } else {
                    new FuzzyMatchingIMEITask().execute(inputText);
                }
            }
        });
        mArrAdapter.notifyDataSetChanged();
    }

    /**
     * 保存搜索记录 (利用 Preference 保存轻量级的数据)<br>
     */
    public void saveSearchHistory() {
        // All spaces are removed before saving, so "a b" is stored as "ab", while the search
        // itself uses inputText with its spaces.
        String text = et_search.getText().toString().replace(" ", "");
        // A keyword already in the list is not saved again; the adapter is still refreshed.
        if (TextUtils.isEmpty(text) || mHistoryKeywords.contains(text)) {
            mArrAdapter.notifyDataSetChanged();
            return;
        }
        // The list holds at most 7 entries; once full, the oldest are dropped so the new keyword
        // is rotated in.
        while (mHistoryKeywords.size() > 6) {
            mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
        }
        // The in-memory list takes the new keyword at the front, and the saved string is written
        // from it, so the shown list and the saved string stay aligned.
        mHistoryKeywords.add(0, text);

        SharedPreferences.Editor editor = mPref.edit();
        // History is one comma-joined string, newest first: saving "b" over "a" stores "b,a,". A
        // keyword that itself contains a comma is split into several entries when read back.
        editor.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords) + ",");
        editor.commit();

        mArrAdapter.notifyDataSetChanged();
    }

    /**
     * 清空搜索历史
     */
    public void clearHistory() {
        // Removes the stored string and empties the list the adapter holds, so both the saved and
        // the shown history go blank together.
        mPref.edit().remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
        mHistoryKeywords.clear();
        mArrAdapter.notifyDataSetChanged();
        mSearchHistoryLl.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                this.finish();
                break;
            case R.id.selling_point_btn_clear:
                clearHistory();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row shape comes from the current searchTag: for IMEI rows {id, imei, name}, fullName
        // is index 2; a row of another length passes an empty name.
        String[] array = (String[]) parent.getItemAtPosition(position);
        Intent it = new Intent(SellingPointActivity2.this, ProductInfoActivity.class);
        it.putExtra("productId", array[0]);

        if (searchTag == 0) {
            it.putExtra("fullName", array[1]);
        } else {
            if (array.length == 3) {
                it.putExtra("fullName", array[2]);
            } else {
                it.putExtra("fullName", "");
            }
        }

        startActivity(it);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equal to totalItemCount means the last row is on screen; loading starts
        // only once scrolling stops and no load is running.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible row: first row 10 with 5 visible gives 15, which equals
        // totalItemCount when the list holds 15 rows.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Reports the end once an empty page has set total to the row count. For example, with 40
        // rows loaded and page 3 empty, total becomes 40 and the next scroll to the end shows the
        // toast. Only name searches load more pages.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            if (searchTag == 0) {
                new ProductQueryTask().execute();
            }
        }
    }

    /**
     * Posts one name-search page and returns its rows. A null result means failure and an empty
     * list means no more data; onPostExecute appends rows on the UI thread.
     */
    private class ProductQueryTask extends AsyncTask<Void, Void, List<String[]>> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                // The request body nests "data" and "page" under bizparams and the session values
                // from MainActivity under sysparams, with the endpoint in requrl.
                data.put("fuzzyMatch", inputText);
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportCode", "FromAndroid");

                JSONObject page = new JSONObject();
                // The local JSONObject named page hides the field, so the outer instance is named
                // to read the current page number.
                page.put("pageno", SellingPointActivity2.this.page);
                page.put("pagesize", Constants.ROW);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", page);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/queryGrid");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jo = new JSONObject(result);

                int resultcode = jo.getInt("resultcode");
                if (resultcode == 200) {
                    List<String[]> returnDataList = new ArrayList<String[]>();
                    JSONObject returndata = jo.getJSONObject("returndata");
                    JSONArray dataArray = returndata.getJSONArray("data");
                    // An empty page marks the end by setting total to the rows already held; an
                    // empty list goes back so the not-found toast shows.
                    if (dataArray == null || dataArray.length() == 0) {
                        total = listData.size();
                        return returnDataList;
                    }
                    // The page counter moves on only after data arrives, so a failed request
                    // retries the same page on the next scroll.
                    ++SellingPointActivity2.this.page;

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tempObject = dataArray.getJSONObject(i);
                        String productId = tempObject.getString("id");
                        String fullName = tempObject.getString("fullName");

                        String[] strArray = {productId, fullName};
                        returnDataList.add(strArray);
                    }
                    return returnDataList;
                } else {
                    mResultMsg = jo.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A non-200 code (with its resultmsg kept) or any thrown exception, including a
            // missing JSON field, ends here with null.
            return null;
        }

        @Override
        protected void onPostExecute(List<String[]> returnDataList) {

            // Clears the loading flag here, on the UI thread, so the next scroll to the end can
            // start another page.
            loadingDialog.dismiss();
            isLoading = false;

            if (returnDataList != null) {
                if (returnDataList.isEmpty()) {
                    BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
                } else {
                    lv_search.setVisibility(View.VISIBLE);
                    mSearchHistoryLl.setVisibility(View.GONE);
                }
                // Rows are appended rather than replacing the list, which is how later pages
                // extend earlier ones; each new search clears the list first.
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

    /**
     * 模糊匹配串号
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, List<String[]>> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<String[]> doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                // The lookup is for today's date, formatted as yyyy-MM-dd, with the given text as
                // the IMEI.
                data.put("imei", params[0]);
                data.put("queryTag", 0);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jo = new JSONObject(result);

                int resultcode = jo.getInt("resultcode");
                if (resultcode == 200) {
                    List<String[]> returnDataList = new ArrayList<String[]>();
                    JSONObject returndata = jo.getJSONObject("returndata");
                    JSONArray dataArray = returndata.getJSONArray("data");
                    // As in the name search, an empty result sets total to the current row count
                    // and returns an empty list for the not-found toast.
                    if (dataArray == null || dataArray.length() == 0) {
                        total = listData.size();
                        return returnDataList;
                    }

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tempObject = dataArray.getJSONObject(i);
                        String productId = tempObject.getString("productId");
                        String fullName = tempObject.getString("productFullName");
                        String imei = tempObject.getString("imei");

                        // The order {productId, imei, fullName} lets the adapter show the IMEI at
                        // index 1 and onItemClick take the name from index 2.
                        String[] strArray = {productId, imei, fullName};
                        returnDataList.add(strArray);
                    }
                    return returnDataList;
                } else {
                    mResultMsg = jo.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String[]> returnDataList) {
            loadingDialog.dismiss();
            isLoading = false;

            if (returnDataList != null) {
                if (returnDataList.isEmpty()) {
                    BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
                } else {
                    lv_search.setVisibility(View.VISIBLE);
                    mSearchHistoryLl.setVisibility(View.GONE);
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

    /**
     * 串号扫码后的查询
     */
    private class QueryImeiTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Looks up a scanned code and opens product details directly, with no list; productId and
         * fullName carry the match to onPostExecute.
         */
        private String mResultMsg;
        private String productId, fullName;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                data.put("imei", params[0]);
                data.put("queryTag", 0);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jo = new JSONObject(result);

                int resultcode = jo.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject returndata = jo.getJSONObject("returndata");
                    JSONArray dataArray = returndata.getJSONArray("data");
                    // No match still counts as success, so no error toast shows; productId stays
                    // null and no screen opens.
                    if (dataArray == null || dataArray.length() == 0) {
                        total = listData.size();

                        return true;
                    }
                    // When several entries come back, each one overwrites the fields, so the last
                    // entry picks the product that opens.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tempObject = dataArray.getJSONObject(i);
                        productId = tempObject.getString("productId");
                        fullName = tempObject.getString("productFullName");
                    }
                    return true;
                } else {
                    mResultMsg = jo.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean returnData) {

            loadingDialog.dismiss();
            isLoading = false;

            // Success with a productId opens ProductInfoActivity; failure shows the server's
            // resultmsg, or a generic error when none was read.
            if (returnData) {

                if (!TextUtils.isEmpty(productId)) {
                    Intent it = new Intent(SellingPointActivity2.this, ProductInfoActivity.class);
                    it.putExtra("productId", productId);
                    it.putExtra("fullName", fullName);

                    startActivity(it);
                }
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
