/*
 * Lets the user pick a red envelope policy from a paged, searchable list and returns the choice to
 * the caller. onCreate relabels a shared search-and-list layout, wires the listeners and starts
 * PolicyListTask for page 1. Submitting text in the search box restarts paging with that text as
 * the fuzzy match. Scrolling to the end calls onLoad for the next page, and tapping a row sends it
 * back and finishes. Each task posts the query off the UI thread and, unless a newer search has
 * started, appends its rows to listData, which the adapter reads directly.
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
import com.dalvetra.salesassistant.domain.HelpOption;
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
 * 选择红包政策
 */
public class RedEnvelopePolicyActivity extends BaseActivity {

    private ListView lv_policy;
    private EditText et_search;

    /**
     * Next page to request. It is raised in onPostExecute after each current successful answer and
     * reset to 1 by a new search.
     */
    private int page = 1; // 页码
    /**
     * Unlike the profit screen, total is set when a page comes back empty, to the number of
     * rows already loaded, and is reset to 0 when a new search runs; until then onLoad keeps requesting.
     */
    private int total; // 总数
    /**
     * Raised by every new search. Each PolicyListTask copies it when constructed, so its answer
     * can be matched to the search that asked for it.
     */
    private int loadGeneration;
    /**
     * Rows shown by mAdapter. The adapter holds this same list, so it is cleared and appended in
     * place and never replaced.
     */
    private List<HelpOption> listData = new ArrayList<>();
    private CommonAdapter<HelpOption> mAdapter;

    // 查询条件
    private String fuzzyMatchStr; // 政策名称模糊匹配

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the installment layout; the scan button, the filter and the right header column
        // are hidden below and the texts are replaced.
        setContentView(R.layout.activity_installment);

        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        ImageButton ibtn_scan = findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = findViewById(R.id.common_search_tv_filter);
        et_search = findViewById(R.id.common_search_et_input);
        lv_policy = findViewById(R.id.installment_help_lv);
        TextView tv_left_title = findViewById(R.id.installment_help_tv_header_left);
        TextView tv_right_title = findViewById(R.id.installment_help_tv_header_right);

        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint("政策名称");
        tv_filter.setText(null);
        tv_filter.setVisibility(View.GONE);

        tv_title.setText("选择红包政策");
        tv_left_title.setText("政策名称");
        tv_right_title.setText(null);
        tv_right_title.setVisibility(View.GONE);

        setListener();
        new PolicyListTask().execute();
    }

    private void setListener() {
        lv_policy.setOnScrollListener(this);
        lv_policy.setOnItemClickListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the layout's search action and hardware Enter (IME_NULL). A search
                // action with a null event searches directly, and for key events only ACTION_UP
                // runs the search, so the key-down is consumed without searching twice.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId != EditorInfo.IME_NULL) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP: // 点击搜索
                                // Spaces are stripped anywhere in the input, so "a b" searches for
                                // "ab". Input that is empty after this returns false and leaves
                                // the current list and filter as they are.
                                String input = et_search.getText().toString().replace(" ", "");
                                if (!TextUtils.isEmpty(input)) {
                                    fuzzyMatchStr = input;
                                    // 收起键盘
                                    BaseTools.toggleSoftInput(getApplicationContext());
                                    // 查询数据
                                    page = 1;
                                    // Resetting page, total and the list, and raising
                                    // loadGeneration, starts the new search from page 1 and makes
                                    // any answer still pending for the old search be discarded.
                                    total = 0;
                                    loadGeneration++;
                                    // mAdapter is created at the end of setListener, before any
                                    // editor action can arrive, so this branch runs for every
                                    // search.
                                    if (mAdapter != null) {
                                        listData.clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    new PolicyListTask().execute();
                                    return true;
                                }
                                return false;
                            default:
                                return true;
                        }
                    }
                }
                return false;
            }
        });

        // Built with the application context; the type column of each row is cleared, matching the
        // hidden right header.
        mAdapter = new CommonAdapter<HelpOption>(this.getApplicationContext(), listData, R.layout.item_installment_help) {
            @Override
            public void convert(ViewHolder viewHolder, HelpOption option) {
                viewHolder.setText(R.id.item_installment_tv_name, option.getName());
                viewHolder.setText(R.id.item_installment_tv_type, null);
            }
        };

        lv_policy.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item is the HelpOption itself. Passing it as an extra requires HelpOption
        // to be Serializable or Parcelable.
        HelpOption option = (HelpOption) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("redEnvelope", option);
        // The caller tells this result apart by POLICY_HELP_CODE; the chosen option goes back under
        // the "redEnvelope" extra.
        setResult(Constants.POLICY_HELP_CODE, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the list is idle, its last row is visible and no task is running.
        // isLoading is set before onLoad, so idle events during a load are ignored.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position, compared with the item count to detect the end of
        // the list.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Ends paging once listData holds as many rows as total. For example, pages of 20 and 20
        // followed by an empty page set total to 40, so the next scroll shows the toast instead of
        // asking again. An empty list with total still 0 also matches.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new PolicyListTask().execute();
        }
    }

    /**
     * One page request. A new instance is made for each load, and its generation field is filled
     * on the UI thread when it is constructed.
     */
    private class PolicyListTask extends AsyncTask<Void, Void, List<HelpOption>> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * The value of loadGeneration at construction, compared in onPostExecute.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<HelpOption> doInBackground(Void... params) {

            try {
                // 接口请求参数-业务参数-查询条件
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                // isEffective is read from a static field of MainActivity when the request is
                // built.
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("fuzzyMatch", fuzzyMatchStr);

                // 接口请求参数-page
                JSONObject pageParams = new JSONObject();
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                // 接口请求参数-系统参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // 接口请求参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);

                // 接口请求地址
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "redPaperPolicy/reportBillHeadList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // 请求网络
                String response = OkHttpUtils.post(1, jsonObject.toString());

                // A reply that is not JSON or has no resultcode throws here and ends in the catch,
                // which returns null.
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    List<HelpOption> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            HelpOption option = GsonUtils.gsonToBean(jsonItem.toString(), HelpOption.class);
                            list.add(option);
                        }
                        return list;
                    } else {
                        return list;
                    }

                } else {
                    // Kept for the failure toast. It stays null after an exception, which selects
                    // the generic message.
                    mResultMsg = json.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<HelpOption> returnDataList) {
            // The dialog is dismissed and isLoading cleared even for a stale answer, so a replaced
            // load does not leave loading stuck.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page advances only for a current, successful answer, so a failed load asks for
                // the same page on the next scroll.
                page++;
                if (returnDataList.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(returnDataList);
                mAdapter.notifyDataSetChanged();
            } else if (TextUtils.isEmpty(mResultMsg)) {
                // 请求出错
                BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
            } else {
                // 请求结果不为空,自定义提示
                BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        /**
         * Cancellation does nothing here; the dialog is dismissed only in onPostExecute.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
