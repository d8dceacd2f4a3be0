/*
 * Lets the user pick a product by typed keyword, history entry or scanned code, then fetches that
 * product's unit price and returns it to the launching activity as the result. A typed search, a
 * history click and a scan each clear the results, reset paging and bump loadGeneration before
 * starting a query task. Scrolling to the bottom loads further pages through onLoad. The query
 * tasks post a JSON envelope to product/queryGrid and append rows to listData on the main thread,
 * dropping answers whose captured generation is stale. Tapping a result runs ProductUnitPriceTask,
 * which finishes the activity on success.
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
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views register this activity itself as click, item-click and scroll listener, so the overrides
 * below receive those events.
 */
public class ProductHelpActivity extends BaseActivity {

    /**
     * Preference key whose value holds all saved keywords joined by commas, with a trailing comma.
     */
    public static final String KEY_SEARCH_HISTORY_KEYWORD = "key_search_history_keyword";
    /**
     * Read from the launching intent, -1 when absent, and sent back both as an extra and as the
     * result code.
     */
    private int index; // 点击的item位置
    /**
     * Read from the intent and passed back unchanged with the chosen product.
     */
    private int whichHelp; // 哪一个帮助
    private String companyId;
    private int page = 1; // 当前页
    private int total; // 总条数
    /**
     * Bumped on every new search; each query task copies it when constructed and discards its
     * answer if it has changed since, while page loads from onLoad reuse the current value.
     */
    private int loadGeneration;
    /**
     * Rows of the current search across all loaded pages; it is passed to mAdapter, and the code
     * clears and appends to it in place on the main thread, calling notifyDataSetChanged after.
     */
    private List<ProductHelp> listData = new ArrayList<ProductHelp>();
    private EditText et_search;
    private ListView lv_history;
    private ListView lv_search;
    private ImageButton ibtn_scan;
    private String inputText;
    private CommonAdapter<ProductHelp> mAdapter;
    /**
     * Set in onActivityResult and consumed in onResumeFragments, which shows the scan query's
     * loading dialog there.
     */
    private boolean mShowDialog;
    private LoadingDialog loadingDialog2;
    private SharedPreferences mPref;
    private ArrayAdapter<String> mArrAdapter;
    /**
     * Newest keyword first; after initSearchHistory the history adapter is built on this same list
     * object, so in-place edits show after notifyDataSetChanged.
     */
    private List<String> mHistoryKeywords;
    private LinearLayout mSearchHistoryLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selling_point);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        lv_history = (ListView) findViewById(R.id.selling_point_lv_history);
        lv_search = (ListView) findViewById(R.id.selling_point_lv_search);

        ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

        ibtn_scan.setOnClickListener(this);
        ibtn_scan.setVisibility(View.VISIBLE);
        tv_filter.setVisibility(View.GONE);

        et_search.setHint(getString(R.string.home_text_hint));
        tv_filter.setText(getString(R.string.cancel));

        Intent it = getIntent();
        String menuName = it.getStringExtra("menuName");
        index = it.getIntExtra("index", -1);
        whichHelp = it.getIntExtra("whichHelp", -1);
        companyId = it.getStringExtra("companyId");

        // An empty or missing companyId extra falls back to the shared company; of the requests
        // here, only the unit-price request reads this field.
        if (TextUtils.isEmpty(companyId)) {
            companyId = MainActivity.companyId;
        }
        tv_title.setText(menuName + "选择商品");

        // History loads first and decides whether the history panel or the result list is visible;
        // setListener then wires search, scan and the result adapter.
        initHistoryView();
        setListener();
    }

    /**
     * 初始化监听事件
     */
    private void setListener() {
        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);
        et_search.setHint(getString(R.string.home_text_hint));
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search action is handled with or without a KeyEvent, counting as ACTION_UP
                // when none comes; IME_NULL is handled only with a non-null event. ACTION_UP runs
                // the search; every other action is reported as handled so the down event does not
                // reach the view.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String input = et_search.getText().toString();
                            // A blank field leaves handled false, so the editor falls back to its
                            // default action.
                            if (!TextUtils.isEmpty(input)) {
                                // The query uses the text as typed, while saveSearchHistory stores
                                // it with spaces removed.
                                inputText = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                saveSearchHistory();
                                // Results are cleared and the page and total reset before each new
                                // query, so pages from an earlier keyword are not mixed in.
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                new ProductQueryTask().execute();
                                handled = true;
                            }
                            break;
                        default:
                            handled = true;
                            break;
                    }
                }

                return handled;
            }
        });

        // Without camera permission this tap only requests it and does not open the scanner.
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permission = PermissionUtils.checkOpenCameraPermission(ProductHelpActivity.this);
                if (!permission) {
                    PermissionUtils.requestPermissions(ProductHelpActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent it = new Intent(ProductHelpActivity.this, CaptureActivity.class);
                    // Request code 0; onActivityResult checks only the result code and the
                    // returned data.
                    startActivityForResult(it, 0);
                }
            }
        });

        // Each row shows only the product's full name.
        mAdapter = new CommonAdapter<ProductHelp>(getApplicationContext(), listData, R.layout.item_help2) {
            @Override
            public void convert(ViewHolder viewHolder, ProductHelp product) {
                viewHolder.setText(R.id.item_help2_tv, product.getFullName());
            }
        };

        lv_search.setAdapter(mAdapter);
    }

    /**
     * 初始化搜索历史的控件
     */
    private void initHistoryView() {
        // Private preferences file read and written for the keyword history.
        mPref = getSharedPreferences("search_history", MODE_PRIVATE);
        mHistoryKeywords = new ArrayList<>();
        initSearchHistory();
    }

    /**
     * 初始化搜索历史的数据
     */
    public void initSearchHistory() {
        mSearchHistoryLl = (LinearLayout) findViewById(R.id.selling_point_llyt_history);
        findViewById(R.id.selling_point_btn_clear).setOnClickListener(this);
        // A missing key gives the empty default, leaving the empty list created in
        // initHistoryView.
        String history = mPref.getString(KEY_SEARCH_HISTORY_KEYWORD, "");


        if (!TextUtils.isEmpty(history)) {

            List<String> list = new ArrayList<>();
            // String.split drops the trailing empty piece left by the comma that saveSearchHistory
            // appends, so "b,a," reloads as the two keywords b and a.
            for (String historyKeyword : history.split(",")) {
                list.add(historyKeyword);
            }

            mHistoryKeywords = list;
        }

        // With saved keywords the history panel replaces the result list; otherwise the result
        // list is shown at once.
        if (mHistoryKeywords.size() > 0) {

            mSearchHistoryLl.setVisibility(View.VISIBLE);
            lv_search.setVisibility(View.GONE);
        } else {

            mSearchHistoryLl.setVisibility(View.GONE);
            lv_search.setVisibility(View.VISIBLE);
        }

        // Built after the list is chosen, so the adapter and mHistoryKeywords are the same object
        // for all later edits.
        mArrAdapter = new ArrayAdapter<String>(this, R.layout.item_search_history, mHistoryKeywords);
        lv_history.setAdapter(mArrAdapter);

        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // A history entry is searched as stored, without going through saveSearchHistory,
                // so its place in the list does not change.
                inputText = mHistoryKeywords.get(position);
                et_search.setText(mHistoryKeywords.get(position));
                // The result list becomes visible only once the query returns rows.
                mSearchHistoryLl.setVisibility(View.GONE);

                if (mAdapter != null) {
                    listData.clear();
                    mAdapter.notifyDataSetChanged();
                }

                page = 1;
                total = 0;
                loadGeneration++;
                new ProductQueryTask().execute();
            }
        });

        mArrAdapter.notifyDataSetChanged();
    }


    /**
     * 保存搜索记录
     */
    public void saveSearchHistory() {
        // Spaces anywhere are removed, so "a b" and "ab" count as the same keyword.
        String text = et_search.getText().toString().replace(" ", "");

        // The new text must not already be a saved keyword; a keyword that is a substring of an
        // earlier one, for example "ab" after "abc", is still saved.
        if (!TextUtils.isEmpty(text) && !mHistoryKeywords.contains(text)) {

            // Once the in-memory list holds seven entries, the oldest are dropped to make room
            // for the new keyword.
            while (mHistoryKeywords.size() > 6) {
                mHistoryKeywords.remove(mHistoryKeywords.size() - 1);
            }
            // Inserting at index 0 keeps newest first, which is why the tail holds the oldest
            // entry.
            mHistoryKeywords.add(0, text);

            SharedPreferences.Editor editor = mPref.edit();
            // commit writes synchronously, so the stored string matches the list before the search
            // starts.
            editor.putString(KEY_SEARCH_HISTORY_KEYWORD, TextUtils.join(",", mHistoryKeywords) + ",");
            editor.commit();
        }

        // Runs even when nothing was added, for example for a keyword already saved.
        mArrAdapter.notifyDataSetChanged();
    }

    /**
     * 清空搜索记录
     */
    public void clearHistory() {

        // Both the stored key and the shared in-memory list are cleared, so the history adapter
        // empties without a reload.
        mPref.edit().remove(KEY_SEARCH_HISTORY_KEYWORD).commit();
        mHistoryKeywords.clear();
        mArrAdapter.notifyDataSetChanged();
        mSearchHistoryLl.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the clear button are handled here; the scan button gets its own
        // listener in setListener.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row is taken from the adapter and its price fetched; the selection completes
        // only if that request succeeds.
        ProductHelp product = (ProductHelp) parent.getItemAtPosition(position);
        new ProductUnitPriceTask(product).execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem is one past the last visible position, so with 15 rows, first visible 10
        // and 5 visible it equals 15 and the bottom is reached; isLoading blocks a second load
        // while one runs.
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
        // total starts at 0, is reset to 0 for each new search, and is set only when an empty
        // page comes back, so until then listData.size() rarely equals it and scrolling to the
        // bottom keeps asking for the next page.
        if (listData.size() == total) {
            // isLoading is released here because no task is started to release it.
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            // Requests the page held in page, which each non-empty answer advances; pages of 10
            // and 5 rows leave page at 3, that request returns empty, total becomes 15 and the
            // next bottom scroll only shows the toast.
            new ProductQueryTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result with data counts as a scan; the scanned text is read from the code extra.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                inputText = data.getStringExtra("code");
                et_search.setText(inputText);
                // History is saved from the field text set just above, with spaces removed.
                saveSearchHistory();// 保存历史记录
                // Showing a DialogFragment from onActivityResult can hit fragment state loss, so
                // the dialog is deferred to onResumeFragments.
                mShowDialog = true;
                mSearchHistoryLl.setVisibility(View.GONE);
                if (mAdapter != null) {
                    listData.clear();
                    mAdapter.notifyDataSetChanged();
                }

                page = 1;
                total = 0;
                loadGeneration++;
                // The scan uses its own task whose dialog is loadingDialog2; later pages for the
                // scanned code load through ProductQueryTask via onLoad.
                new ScanProductQueryTask().execute();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (mShowDialog) {
            mShowDialog = false;
            // Every task uses the tag LoadingDialog, so no second dialog is added while one with
            // that tag is present, and loadingDialog2 then keeps its old value.
            if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
                loadingDialog2 = new LoadingDialog();
                loadingDialog2.show(getSupportFragmentManager(),
                        "LoadingDialog");
            }
        }
    }

    /**
     * Fetches the chosen product's price for the current date and the activity's companyId, and on
     * success hands it with the product back to the caller.
     */
    private class ProductUnitPriceTask extends AsyncTask<String, Void, Boolean> {
        private String costUnit;
        private String lowPrice;
        private String policyProductId;
        private String unitPrice;
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private ProductHelp productHelp;

        ProductUnitPriceTask(ProductHelp productHelp) {
            this.productHelp = productHelp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(),
                    "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                JSONObject datas = new JSONObject();
                datas.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));

                JSONObject productBiz = new JSONObject();
                productBiz.put("productId", productHelp.getId());
                datas.put("productBiz", productBiz);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", companyId);
                datas.put("companyBiz", companyBiz);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", datas);

                // The same envelope of requrl, bizparams and sysparams with session values from
                // MainActivity is used by every request in this class.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/getProductUnitPrice");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                // Runs on the background thread; a network or parse failure throws into the catch
                // and the task returns false with no message.
                String result = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(result);
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    // Each price field is read only if present; an absent one stays null, but the
                    // call still counts as success.
                    JSONObject jsonArray = returndata.getJSONObject("data");

                    if (jsonArray.has("unitPrice")) {
                        unitPrice = ArithUtils.format4(2, jsonArray.getDouble("unitPrice"));
                    }
                    if (jsonArray.has("lowPrice")) {
                        lowPrice = ArithUtils.format4(2, jsonArray.getDouble("lowPrice"));
                    }
                    if (jsonArray.has("policyProductId")) {
                        policyProductId = jsonArray.getString("policyProductId");
                    }
                    if (jsonArray.has("costUnit")) {
                        costUnit = jsonArray.getString("costUnit");
                    }

                    return true;

                } else {
                    // Any other result code keeps the server's message for the toast.
                    mResultMsg = json.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // The dialog is dismissed before either branch runs.
            loadingDialog.dismiss();

            if (b) {
                Intent it = new Intent();
                it.putExtra("index", index);
                it.putExtra("whichHelp", whichHelp);
                it.putExtra("product", productHelp);
                it.putExtra("productUnitPrice", unitPrice);
                it.putExtra("productLowPrice", lowPrice);
                it.putExtra("policyProductId", policyProductId);
                it.putExtra("costUnit", costUnit);
                // The caller receives index both as the result code and as an extra, and this
                // activity closes.
                setResult(index, it);
                finish();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    // Without a server message the generic retry text is shown.
                    BaseTools.showToast(getApplicationContext(), "获取单价失败，请重新选择", Toast.LENGTH_SHORT);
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
     * Loads one page of products matching inputText, used for typed and history searches and for
     * every further page.
     */
    private class ProductQueryTask extends AsyncTask<Void, Void, List<ProductHelp>> {

        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Captured on the main thread when the task is created, after any increment by the search
         * that starts it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(),
                    "LoadingDialog");
        }

        @Override
        protected List<ProductHelp> doInBackground(Void... params) {

            try {
                JSONObject datas = new JSONObject();
                datas.put("fuzzyMatch", inputText);
                datas.put("companyId", MainActivity.companyId);
                datas.put("isEffective", MainActivity.isEffective);
                datas.put("reportCode", "FromAndroid");
                datas.put("containVirtual", 1);
                datas.put("scopeFlag", 1);

                JSONObject page2 = new JSONObject();
                page2.put("pageno", page);
                page2.put("pagesize", Constants.ROW);


                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", datas);
                bizparams.put("page", page2);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/queryGrid");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                String result = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(result);
                if (json.getInt("resultcode") == 200) {
                    List<ProductHelp> list = new ArrayList<>();
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");

                    // An empty list, unlike null, means success with no more rows, and makes
                    // onPostExecute fix total.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return list;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        ProductHelp productHelp = GsonUtils.gsonToBean(jObj.toString(), ProductHelp.class);
                        // Rows are collected in the returned list here on the background thread,
                        // and the addAll in onPostExecute moves them into listData on the main
                        // thread before notifyDataSetChanged.
                        list.add(productHelp);
                    }

                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null marks failure: a non-200 code, a parse error or a network error.
            return null;
        }

        @Override
        protected void onPostExecute(List<ProductHelp> productHelpList) {
            loadingDialog.dismiss();
            // isLoading is released before the generation check, so a dropped stale answer still
            // unblocks scroll loading.
            isLoading = false;

            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (productHelpList != null) {
                if (productHelpList.isEmpty()) {
                    // An empty page fixes total at the rows already shown, which is what ends
                    // paging in onLoad.
                    total = listData.size();
                } else {
                    // Only a non-empty page advances page, so the next load asks for the following
                    // one.
                    page++;
                }
                listData.addAll(productHelpList);
                if (listData.size() > 0) {
                    lv_search.setVisibility(View.VISIBLE);
                    mSearchHistoryLl.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Reached when even the first page is empty; nothing is added to the list.
                    BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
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


    /**
     * Runs the same query as ProductQueryTask for a scanned code, but shows no dialog of its own
     * and collects rows into mRows instead of returning them.
     */
    private class ScanProductQueryTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        /**
         * Filled in the background and read in onPostExecute after doInBackground has finished.
         */
        private List<ProductHelp> mRows = new ArrayList<>();
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            // No dialog is shown here; loadingDialog2 comes from onResumeFragments instead.
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                JSONObject datas = new JSONObject();
                datas.put("fuzzyMatch", inputText);
                datas.put("companyId", MainActivity.companyId);
                datas.put("isEffective", MainActivity.isEffective);
                datas.put("reportCode", "FromAndroid");
                datas.put("containVirtual", 1);
                datas.put("scopeFlag", 1);

                JSONObject page2 = new JSONObject();
                page2.put("pageno", page);
                page2.put("pagesize", Constants.ROW);


                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", datas);
                bizparams.put("page", page2);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/queryGrid");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                String result = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(result);
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");

                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        ProductHelp productHelp = GsonUtils.gsonToBean(jObj.toString(), ProductHelp.class);
                        mRows.add(productHelp);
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
        protected void onPostExecute(Boolean b) {

            // The dialog may never have been shown, for example when another one held the tag, so
            // it is dismissed only if present and showing, then dropped so the next scan creates a
            // new one.
            if (loadingDialog2 != null && loadingDialog2.getDialog() != null && loadingDialog2.getDialog().isShowing()) {
                loadingDialog2.dismiss();
                loadingDialog2 = null;
            }

            isLoading = false;

            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (b) {
                if (mRows.isEmpty()) {
                    // As in ProductQueryTask, an empty answer fixes total and stops further page
                    // loads.
                    total = listData.size();
                } else {
                    page++;
                }
                listData.addAll(mRows);
                if (listData.size() > 0) {
                    lv_search.setVisibility(View.VISIBLE);
                    mSearchHistoryLl.setVisibility(View.GONE);
                } else {
                    BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
                }
                // Unlike ProductQueryTask, the adapter is notified even when no rows were added.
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
