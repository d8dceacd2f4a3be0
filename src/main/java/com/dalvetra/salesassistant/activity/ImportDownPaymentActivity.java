/*
 * Lets the user pick one or more down-payment records from a paged server list and import them,
 * returning the server's import result to the calling screen. OrderListTask fetches one page at a
 * time into listData, which the adapter shows and where rows are checked. A new search resets
 * paging and bumps searchGeneration so a reply to an older request is dropped. Scrolling to the
 * bottom calls onLoad for the next page until an empty page fixes total. The import button checks
 * that the selected rows agree on company name and name, then ImportDownPaymentTask posts their
 * ids and finishes with RESULT_OK on success.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.ImportDownPaymentAdapter;
import com.dalvetra.salesassistant.domain.DownPayment;
import com.dalvetra.salesassistant.domain.ImportDownPayment;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 引入定金
 *
 */
public class ImportDownPaymentActivity extends BaseActivity {
    /**
     * 1-based page number sent as pageno. It is reset to 1 by a search and advanced only when a
     * current-generation OrderListTask succeeds.
     */
    private int page = 1;
    /**
     * Stays 0 until an empty page arrives, then holds listData.size(). onLoad compares against it
     * to decide whether anything is left.
     */
    private int total;
    /**
     * Null until the first search. Android's org.json drops a key that is put with a null value,
     * so the first load sends no fuzzyMatch filter.
     */
    private String fuzzyMatchStr;
    /**
     * Incremented on each new search; a task started before it discards its results.
     */
    private int searchGeneration;

    // UI
    private EditText et_search;
    private ListView lv_order;
    private Button btn_import;
    /**
     * Created on the first successful load and wrapping listData itself, so it is null before
     * then. Every use is null-checked.
     */
    private ImportDownPaymentAdapter adapter;

    /**
     * Shared by the adapter and by OrderListTask, which appends to it in onPostExecute on the UI
     * thread and then notifies the adapter.
     */
    private List<DownPayment> listData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_down_payment);
        initView();
    }

    /**
     * Binds the views, registers the click, scroll and search listeners, then starts the first
     * load for page 1 with no filter.
     */
    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_order = (ListView) findViewById(R.id.introduces_order_lv);
        btn_import = (Button) findViewById(R.id.introduces_order_btn);

        et_search.setHint(getString(R.string.search_box_import_earnest));
        tv_title.setText("引入定金");

        btn_import.setOnClickListener(this);

        // The scroll callbacks drive paging: onScroll records the positions and
        // onScrollStateChanged decides when to load.
        lv_order.setOnScrollListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Accepts the layout's custom search action, IME_NULL (an Enter key press) and the
                // keyboard's search action.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Every space is stripped, so "AB 12" searches "AB12". Input that is empty
                    // afterwards leaves the current list alone and returns false.
                    String input = et_search.getText().toString().replace(" ", "");
                    if (!TextUtils.isEmpty(input)) {
                        fuzzyMatchStr = input;
                        BaseTools.toggleSoftInput(getApplicationContext());
                        // The generation is bumped before the new task is built, because the task
                        // copies searchGeneration when it is constructed. Without this, a task
                        // still running for the old query could add its rows to the new list.
                        page = 1;
                        total = 0;
                        searchGeneration++;
                        // Clearing and notifying at once removes the old rows from the screen
                        // before the new page arrives.
                        listData.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        new OrderListTask().execute();
                        result = true;
                    }
                }
                // True consumes the action only when a search actually started.
                return result;
            }
        });
        new OrderListTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        } else if (v.getId() == btn_import.getId()) {
            // Nothing happens until rows are loaded. Selected rows are gathered in list order.
            if (adapter != null && !listData.isEmpty()) {
                List<DownPayment> selectList = new ArrayList<>();
                for (int i = 0; i < listData.size(); i++) {
                    DownPayment dowPayment = listData.get(i);
                    boolean checked = dowPayment.isChecked();
                    if (checked) {
                        selectList.add(dowPayment);
                    }
                }
                if (!selectList.isEmpty()) {
                    // Compares each selected row with every later one. Example: A(s1,m1),
                    // B(s1,m1), C(s2,m1) compares A–C, finds different company names, and rejects
                    // the selection. An empty company name or name on a row that has a later row
                    // also rejects it. A single selected row is never compared, so it always
                    // passes.
                    boolean hasDifferent = false;
                    for (int i = 0; i < selectList.size(); i++) {
                        DownPayment downPayment = selectList.get(i);
                        String companyName = downPayment.getCompanyName();
                        String name = downPayment.getName();
                        // Walks back from the last selection to i+1. break leaves only this inner
                        // loop, but hasDifferent stays true.
                        for (int j = selectList.size() - 1; j > i; j--) {
                            DownPayment otherDownPayment = selectList.get(j);
                            String otherCompanyName = otherDownPayment.getCompanyName();
                            String otherName = otherDownPayment.getName();
                            if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(name)) {
                                hasDifferent = true;
                                break;
                            }
                            if (!companyName.equals(otherCompanyName) || !name.equals(otherName)) {
                                hasDifferent = true;
                                break;
                            }
                        }
                    }
                    if (hasDifferent) {
                        Toast.makeText(this, "请选择相同会员，相同门店的单据！", Toast.LENGTH_SHORT).show();
                    } else {
                        // 拼接选中单据的ID
                        StringBuilder sb = new StringBuilder();
                        // Ids are joined with a trailing comma: ids 5 and 9 give "5,9,".
                        for (DownPayment dowPayment : selectList) {
                            sb.append(dowPayment.getId() + ",");
                        }
                        new ImportDownPaymentTask(sb.toString()).execute();
                    }
                }
            }
        }
    }

    /**
     * 导入定金
     *
     * @param id
     */
    public void importDownPayment(String id) {
        // Starts the import for an id string built elsewhere, without the selection checks that
        // onClick applies.
        new ImportDownPaymentTask(id).execute();
    }

    /**
     * AbsListView.OnScrollListener
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when the last row is visible and scrolling has stopped. isLoading blocks a
        // second request until the running task's onPostExecute, or onLoad's nothing-left branch,
        // clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible index. Example: first 10 and 5 visible gives 15, which equals
        // totalItemCount when a 15-row list is scrolled to its end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Sizes only match after an empty page has set total. Before that total is 0, so a list
        // holding rows always loads another page. An empty list with total 0 reports that
        // everything is loaded.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new OrderListTask().execute();
        }
    }

    /**
     * Posts a comma-joined id string to the import endpoint and, on success, returns the parsed
     * ImportDownPayment to the caller.
     */
    private class ImportDownPaymentTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute whatever the outcome.
         */
        private LoadingDialog loadingDialog;
        private ImportDownPayment importDownPayment;
        private String mResultMsg;// 服务器请求失败的错误信息
        private String id;

        public ImportDownPaymentTask(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", id);
                data.put("type", 2);

                JSONObject sysParams = new JSONObject();
                // The session values are read from MainActivity's static fields on the background
                // thread.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "downPayment/importDownPayment");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1,
                        jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg. Any exception, such as a network error or a missing key, returns
                // false with mResultMsg still null.
                if (json.getInt("resultcode") == 200) {
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    // The result object is read from returndata.data.
                    importDownPayment = GsonUtils.gsonToBean(obj.toString(), ImportDownPayment.class);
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
            loadingDialog.dismiss();

            if (success) {
                Intent intent = new Intent();
                // The caller reads the result under the key "ImportDownPayment" after RESULT_OK.
                intent.putExtra("ImportDownPayment", importDownPayment);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // A null or empty message means an exception or a blank server message, so a fixed
                // failure text is shown instead.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "引入定金失败，请重新引入", Toast.LENGTH_SHORT);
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
     * Fetches page `page` of down payments that match fuzzyMatchStr and, if its generation is
     * still current, appends them to listData.
     */
    private class OrderListTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;// 服务器请求失败的错误信息
        /**
         * Captured when the task is constructed on the UI thread, then compared with
         * searchGeneration in onPostExecute.
         */
        private final int generation = searchGeneration;
        /**
         * Rows are held here, not in listData, so a discarded stale reply never touches the shown
         * list.
         */
        private final List<DownPayment> pageData = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by touching outside it, so the user waits for the
            // request.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("fuzzyMatch", fuzzyMatchStr);
                data.put("billStatus", 1);
                data.put("fromTag", 1);

                JSONObject pageParams = new JSONObject();
                // page is read on the background thread. Because it advances only in
                // onPostExecute, a failed request leaves the same page number for the next try.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "downPayment/queryDownPayment");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1,
                        jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    // The page advances in onPostExecute on success only.
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page marks the end of the data; total is frozen at the current size
                    // in onPostExecute and success is still reported so the list refreshes.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            DownPayment downPayment = GsonUtils.gsonToBean(obj.toString(),
                                    DownPayment.class);
                            pageData.add(downPayment);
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
            // The dialog is dismissed and isLoading is cleared before the generation check, so a
            // stale task still releases both.
            loadingDialog.dismiss();
            // 加载结束
            isLoading = false;
            if (generation != searchGeneration) {
                return;
            }
            if (success) {
                // Example: pages of 20, 20 and then 7 rows take page from 1 to 4 and leave total
                // at 0. The next scroll fetches an empty page, which sets total to 47 so onLoad
                // then stops.
                page++;
                listData.addAll(pageData);
                if (pageData.isEmpty()) {
                    total = listData.size();
                }
                // The first success creates the adapter over listData. Later pages only need a
                // notify because the adapter holds the same list.
                if (adapter == null) {
                    adapter = new ImportDownPaymentAdapter(ImportDownPaymentActivity.this,
                            listData);
                    lv_order.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A null or empty mResultMsg means an exception or a blank server message.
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
