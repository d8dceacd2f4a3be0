/*
 * Lets the user search channel areas by name, page through the results and pick one, which is
 * handed back to the calling activity. Entering search text resets the paging state, clears the
 * list and starts an AreaQueryTask. Scrolling to the end of the list while it is idle calls
 * onLoad, which either reports that everything is loaded or fetches the next page. Each task posts
 * a paged JSON query through OkHttpUtils, parses the rows in the background and appends them to
 * listData on the main thread. A counter kept in loadGeneration lets results from an outdated
 * search be dropped. Tapping a row returns its id, name and code with AREA_HELP_CODE and closes
 * the screen.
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
import com.dalvetra.salesassistant.domain.ChannelArea;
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
 * 选择渠道地区
 */
public class AreaHelpActivity extends BaseActivity {

    private boolean mShowDialog;
    private String inputText;
    /**
     * Next page number to request, starting at 1. A new search resets it to 1, and it goes up by
     * one after each page that returned rows.
     */
    private int page = 1;
    /**
     * Row count at which paging stops. It stays 0 until a page comes back empty, then takes the
     * list size so that onLoad's equality check ends further requests. A new search resets it to
     * 0.
     */
    private int total;
    /**
     * Goes up by one on every new search. Each AreaQueryTask keeps the value it was built with, so
     * a result for an older search can be recognised and ignored.
     */
    private int loadGeneration;
    private CommonAdapter<ChannelArea> mAdapter;
    private String productCategoryCode;
    private String productBrandId;
    private LoadingDialog loadingDialog2;
    private String productName;
    /**
     * Rows shown by mAdapter. Changes happen on the main thread only: appends in onPostExecute and
     * clearing when a new search starts.
     */
    private List<ChannelArea> listData = new ArrayList<>();

    private ListView lv_search;
    private EditText et_search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_common);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        lv_search = (ListView) findViewById(R.id.selling_point_lv_search);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

        ibtn_scan.setOnClickListener(this);
        ibtn_scan.setVisibility(View.GONE);//扫描按钮暂定隐藏
        tv_filter.setVisibility(View.GONE);//过滤按钮暂定隐藏
        tv_filter.setText(getString(R.string.cancel));

        Intent it = getIntent();
        it.getStringExtra("menuName");
        tv_title.setText("选择渠道地区");
        productCategoryCode = it.getStringExtra("productCategoryCode");
        productBrandId = it.getStringExtra("productBrandId");
        setListener();
        // The first load runs before any search text is entered, so inputText is still null, and
        // org.json leaves fuzzyMatch out of the request when it is put with null.
        new AreaQueryTask().execute();
    }

    /**
     * 设置监听器
     */
    private void setListener() {

        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);

        // The adapter is backed directly by listData, so new rows appear by adding them to that
        // list and calling notifyDataSetChanged.
        mAdapter = new CommonAdapter<ChannelArea>(getApplicationContext(), listData, R.layout.item_selling_point) {
            @Override
            public void convert(ViewHolder viewHolder, ChannelArea channelArea) {
                viewHolder.setText(R.id.selling_point_tv_type, channelArea.getName());
            }
        };

        lv_search.setAdapter(mAdapter);
        et_search.setHint("渠道名称");
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Acts on the search action, or on Enter when there is a key event to read. A
                // search action without a key event is treated as a key release.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String input = et_search.getText().toString();
                            // Blank text starts no search and leaves handled false, so the event
                            // goes on to the default handling.
                            if (!TextUtils.isEmpty(input)) {
                                inputText = input;
                                BaseTools.toggleSoftInput(AreaHelpActivity.this
                                        .getApplicationContext());

                                // Resetting page, total and the generation before clearing makes
                                // the next task fetch page 1. Any page still in flight for the old
                                // text is then thrown away when it returns.
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                if (mAdapter != null) {
                                    listData.clear();//当查询条件变化，之前的搜索结果全部清除掉
                                    mAdapter.notifyDataSetChanged();
                                }
                                new AreaQueryTask().execute();
                                handled = true;
                            }
                            break;
                        // Other actions, such as the key press that comes before its release, are
                        // consumed so that only the release starts a search.
                        default:
                            handled = true;
                            break;
                    }
                }
                return handled;
            }
        });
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
        // The item at the position is the ChannelArea that listData holds for that row.
        ChannelArea channelArea = (ChannelArea) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("channelAreaId", channelArea.getId());
        it.putExtra("channelAreaName", channelArea.getName());
        it.putExtra("channelAreaCode", channelArea.getCode());

        // AREA_HELP_CODE is what the caller must check for in onActivityResult to read the channel
        // area extras.
        setResult(Constants.AREA_HELP_CODE, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount come from onScroll and are equal when the last row is
        // on screen; for example, first 15 plus 5 visible of 20 rows. The isLoading flag stops a
        // second idle event from starting another load before onLoad or the task clears it.
        if (totalItemCount == lastVisibleItem
                && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * 自动加载
     */
    @Override
    protected void onLoad() {
        // total equals the list size only after an empty page has been seen. For example, pages of
        // 20, 20 and then none give total 40, so the next scroll to the end only shows the toast.
        // With total 0 and an empty list, this branch is taken too.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new AreaQueryTask().execute();
        }
    }

    /**
     * 查询渠道地区的异步类
     */
    private class AreaQueryTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        private List<ChannelArea> mNewRows = new ArrayList<>();

        private LoadingDialog loadingDialog;
        /**
         * Read from the activity when the task object is created, before execute, so it records
         * which search the task belongs to.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each page load shows its own dialog until onPostExecute; the dialog cannot be
            // dismissed by touching outside it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * Rows are collected here, then added to listData and the adapter told in onPostExecute.
         * Returns false on a non-200 result code or on any exception, such as a missing key or bad
         * JSON.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("fuzzyMatch", inputText);

                JSONObject pageParams = new JSONObject();
                // Page numbers are 1-based, and Constants.ROW sets the number of rows per page.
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
                jsonObject.put("requrl", "channelArea/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                int type = 1;//1代表type为post的请求方式
                String response = OkHttpUtils.post(type, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnData = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");

                    // An empty array still counts as success with no rows, which onPostExecute
                    // reads as the end of the data.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            ChannelArea channelArea = GsonUtils.gsonToBean(obj.toString(), ChannelArea.class);
                            mNewRows.add(channelArea);
                        }
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    // If resultmsg is missing as well, getString throws, mResultMsg stays null and
                    // onPostExecute shows the generic error.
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
            // isLoading is cleared even for an outdated task, so that a later scroll to the end
            // can trigger the next load.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // page only moves on when rows arrived. A failed request therefore asks for the
                // same page again on the next scroll to the end.
                if (mNewRows.isEmpty()) {
                    total = listData.size();//当返回的total=listData.size()时，表示全部加载完数据
                } else {
                    page++;
                }
                listData.addAll(mNewRows);
                // This toast appears only when the list is still empty after this page, meaning
                // the search found nothing.
                if (listData.size() > 0) {
                    lv_search.setVisibility(View.VISIBLE);
                } else {
                    BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // An empty mResultMsg means an exception or a missing resultmsg, so a generic
                // short message is shown instead of the server's text.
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
