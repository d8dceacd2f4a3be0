/*
 * Shows a searchable, paged list of companies and hands the tapped one back to the caller as the
 * activity result. onCreate builds the header and list, wires the listeners and starts the first
 * InvoiceTitleListTask. An editor search, or scrolling to the bottom while the list is idle,
 * starts further tasks. Each task posts a company/queryGrid request built from the shared page,
 * fuzzyMatchStr and MainActivity session fields, then on the UI thread appends the rows to
 * listData and refreshes mAdapter. page, total and loadGeneration are shared by the search
 * handler, onLoad and the tasks, and together decide which page is asked for next, when loading
 * stops and which answers are kept.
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
import com.dalvetra.salesassistant.domain.Company;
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
 * 选择发票表头界面
 */
public class InvoiceTitleActivity extends BaseActivity {


    /**
     * Next page number to request. It starts at 1, a new search resets it to 1, and it grows by
     * one after each successful answer.
     */
    private int page = 1;
    /**
     * Row count at which paging stops. It stays 0 until an empty page arrives, then holds
     * listData.size(). With 0 rows loaded and 0 here, onLoad also stops, so a search with no hits
     * loads nothing more.
     */
    private int total;
    /**
     * Counter bumped by every new search. Each task copies it when created, and onPostExecute
     * discards its result if the two no longer match.
     */
    private int loadGeneration;
    /**
     * Search text with all spaces removed. It is null until the first search and is sent as
     * fuzzyMatch in every request.
     */
    private String fuzzyMatchStr;
    private EditText et_search;//搜索区域
    private ListView lv_installment;//列表数据区域
    /**
     * Rows backing mAdapter. They are only changed on the UI thread, in onPostExecute and in the
     * search handler.
     */
    private List<Company> listData = new ArrayList<>();
    private CommonAdapter<Company> mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);

        // tv_title and ibtn_back are inherited fields assigned here, and clicks on ibtn_back go to
        // onClick.
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);

        lv_installment = (ListView) findViewById(R.id.installment_help_lv);

        TextView tv_left_title = (TextView) findViewById(R.id.installment_help_tv_header_left);
        TextView tv_right_title = (TextView) findViewById(R.id.installment_help_tv_header_right);
        // The scan button and filter text are hidden, so this screen offers only the text search.
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint("请输入关键字");
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        tv_title.setText("选择发票甜头");
        tv_left_title.setText("公司代码");
        tv_right_title.setText("公司名称");

        setListener();

        // The first page loads with fuzzyMatchStr still null, page 1 and generation 0.
        new InvoiceTitleListTask().execute();
    }


    /**
     * 绑定事件
     */
    private void setListener() {
        lv_installment.setOnScrollListener(this);
        lv_installment.setOnItemClickListener(this);
        //点击键盘软按键时候的事件
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the IME search action, which comes without a KeyEvent, or IME_NULL
                // (the Enter key). An Enter without a KeyEvent returns false and no search runs.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId == R.id.search) {
                        // A search action without an event is treated as a key release. For Enter,
                        // only the release starts a search, and the press is just consumed.
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                                BaseTools.toggleSoftInput(getApplicationContext());//隐藏虚拟键盘
                                // A new search restarts paging with page 1, no stop limit and a
                                // new generation, so a task still running for the old query is
                                // ignored when it finishes.
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                if (mAdapter != null) {
                                    // The old rows are cleared at once, so the list is empty while
                                    // the first page of the new query loads.
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new InvoiceTitleListTask().execute();
                            // ACTION_UP falls through to here and ends at the break.
                            case KeyEvent.ACTION_DOWN:
                                break;
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Each row shows the company's getGsdm() value in the left column and its name in the
        // right, matching the header labels set in onCreate.
        mAdapter = new CommonAdapter<Company>(getApplicationContext(), listData, R.layout.item_installment_help) {
            @Override
            public void convert(ViewHolder viewHolder, Company company) {
                viewHolder.setText(R.id.item_installment_tv_name, company.getGsdm());
                viewHolder.setText(R.id.item_installment_tv_type, company.getName());
            }
        };
        lv_installment.setAdapter(mAdapter);

    }


    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped Company goes back under the extra invoice_title with RESULT_OK, and the
        // activity closes.
        Company company = (Company) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("invoice_title", company);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More rows load only when the list has settled with its last item visible. For example,
        // 20 items with first visible 14 and 6 visible gives lastVisibleItem 20, equal to
        // totalItemCount. isLoading keeps a second scroll stop from starting another task before
        // the first ends.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is the position just past the last visible row, compared with the item count in
        // onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Loading stops once an empty page has fixed total. For example, with 25 rows loaded, an
        // empty third page sets total to 25, and the next bottom scroll only shows the all-loaded
        // toast. isLoading is cleared here because no task will clear it.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new InvoiceTitleListTask().execute();
        }
    }

    /**
     * Loads one page of companies. The Boolean result tells success, and the parsed rows wait in
     * mRows until onPostExecute.
     */
    private class InvoiceTitleListTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private List<Company> mRows = new ArrayList<>();
        /**
         * Captured when the task is constructed on the UI thread, so it names the search that
         * started this load.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The modal dialog cannot be closed by touching outside and stays up until
            // onPostExecute.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();//json请求对象
                //数据参数json对象
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");//报表编码
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("invoiceTitleTag", 1);//发票表头
                dataParams.put("fuzzyMatch", fuzzyMatchStr);
                //分页参数json对象
                JSONObject pageParams = new JSONObject();
                // page and fuzzyMatchStr are read here, when the background work runs, not when
                // the task was created.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);
                //系统参数json对象
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                //业务参数json对象
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);
                //请求内容json对象
                jsonObject.put("requrl", "company/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // A non-JSON reply, a missing key or a network error throws and is caught below,
                // giving false with no message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Company company = GsonUtils.gsonToBean(obj.toString(), Company.class);
                            // Rows are collected in doInBackground and appended to listData in
                            // onPostExecute, before notifyDataSetChanged.
                            mRows.add(company);
                        }
                    }
                    return true;
                } else {
                    // Any resultcode other than 200 ends as failure, and the server's resultmsg is
                    // kept for the toast. If that key is absent, getString throws and mResultMsg
                    // stays null.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog and isLoading are reset even for a stale answer, so a dropped load never
            // leaves the screen blocked.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // The page number is advanced once the page is parsed. An empty page still moves
                // it forward, and after that total blocks further loads.
                page++;
                if (mRows.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mRows);
                mAdapter.notifyDataSetChanged();
            } else {
                // Without a server message, as on the exception path, a short generic error is
                // shown. Otherwise the server's text is shown for longer.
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
