/*
 * Shows the detail rows for one WorkGoal passed in the intent, loading them page by page from the
 * server. onCreate fills the header from the WorkGoal and starts the first StoreTaskDetailTask.
 * Scrolling to the bottom while idle calls onLoad, which starts another task unless the end was
 * already found. Each task posts a JSON query in the background and on success appends the new
 * rows on the main thread. page, total and isLoading carry the paging state between these calls.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.StoreTaskDetailAdapter;
import com.dalvetra.salesassistant.domain.WorkGoal;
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
 * @describe:任务明细
 */

public class StoreTaskDetailActivity extends BaseActivity {

    private TextView tv_store, tv_task, tv_target, tv_date;
    private ListView lv_task_detail;

    private StoreTaskDetailAdapter adapter;
    private List<WorkGoal> listData = new ArrayList<>();
    /**
     * page is the next page to request, starting at 1; total stays 0 until a page comes back empty
     * and then holds the row count reached.
     */
    private int page = 1, status, channelTag, total;
    private String workGoalId, companyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_task_detail);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_store = (TextView) findViewById(R.id.task_detail_tv_store);
        tv_task = (TextView) findViewById(R.id.task_detail_tv_task);
        tv_target = (TextView) findViewById(R.id.task_detail_tv_target);
        tv_date = (TextView) findViewById(R.id.task_detail_tv_date);
        lv_task_detail = (ListView) findViewById(R.id.task_detail_lv);

        lv_task_detail.setOnScrollListener(this);

        ibtn_back.setOnClickListener(this);

        tv_title.setText("任务明细");

        Intent it = getIntent();
        // Missing extras give status 0 and channelTag 0, both sent unchanged in every request.
        status = it.getIntExtra("status", 0);
        WorkGoal workGoal = (WorkGoal) it.getSerializableExtra("workGoal");
        channelTag = it.getIntExtra("channelTag", 0);

        // Without a WorkGoal the IDs stay null; org.json's put with a null value removes the key,
        // so the request then leaves out workGoalId and companyCode.
        if (workGoal != null) {
            workGoalId = workGoal.getWorkGoalId();
            companyCode = workGoal.getCompanyCode();
            tv_store.setText(workGoal.getCompanyName());
            tv_task.setText(workGoal.getWorkGoalName());
            tv_target.setText(workGoal.getWorkGoalTarget());
            tv_date.setText(workGoal.getWorkGoalPeriod());
        }

        // The first page is requested right away, before any scrolling.
        new StoreTaskDetailTask().execute();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Bottom reached when the last visible position equals the item count, e.g. first 8 plus
        // 12 visible equals total 20, and the list has stopped scrolling; isLoading keeps a second
        // request from starting.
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
        // For example, if the very first page is empty, total becomes 0 and page becomes 2, so 0
        // rows equals total and loading stops with a toast.
        if (page > 1 && listData.size() == total) {
            isLoading = false;
            BaseTools.showToast(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT);
        } else {
            new StoreTaskDetailTask().execute();
        }
    }

    private class StoreTaskDetailTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Rows are collected here in the background and merged into listData only in onPostExecute
         * on the main thread.
         */
        private List<WorkGoal> mNewData = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new loading dialog is shown per request; a touch outside it does not close it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request nests the query in bizparams (data and paging) and the user's
                // session in sysparams.
                JSONObject dataObj = new JSONObject();
                dataObj.put("workGoalId", workGoalId);
                dataObj.put("status", status);
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("channelTag", channelTag);

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                JSONObject sysParamsObj = new JSONObject();
                sysParamsObj.put("gsdm", MainActivity.gsdm);
                sysParamsObj.put("platform", "003");
                sysParamsObj.put("token", MainActivity.token);
                sysParamsObj.put("userid", MainActivity.userId);

                JSONObject bizParamsObj = new JSONObject();
                bizParamsObj.put("data", dataObj);
                bizParamsObj.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportWorkGoalSalesman2");
                jsonObject.put("bizparams", bizParamsObj);
                jsonObject.put("sysparams", sysParamsObj);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success; page advances only then.
                if (json.getInt("resultcode") == 200) {
                    page++;

                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page marks the end: total is set to the rows already loaded, which
                    // stops later onLoad calls.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        total = listData.size();
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject workGoalJson = jsonArray.getJSONObject(i);
                            WorkGoal workGoal = GsonUtils.gsonToBean(workGoalJson.toString(), WorkGoal.class);
                            mNewData.add(workGoal);
                        }
                    }

                    return true;
                } else {
                    // A non-200 reply keeps the server's message for the toast; an exception
                    // leaves mResultMsg null.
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
            // isLoading is cleared on failure too, so a later scroll to the bottom can retry.
            isLoading = false;
            if (success) {
                listData.addAll(mNewData);
                // The adapter is created once over listData itself, so later pages only need
                // notifyDataSetChanged.
                if (adapter == null) {
                    adapter = new StoreTaskDetailAdapter(StoreTaskDetailActivity.this, listData);
                    lv_task_detail.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // With no server message a generic short toast is shown; a server message is shown
                // as a long toast.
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
