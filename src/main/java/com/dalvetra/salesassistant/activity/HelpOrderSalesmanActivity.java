/*
 * Shows a paged list of salesmen from the "user/queryGrid" request and sends the tapped one back
 * through EventBus before closing. onCreate reads the code, index and option extras and starts the
 * first load. The search box, scroll-to-bottom and onLoad each start a GetSalesmanListTask, which
 * requests page number page and appends its rows to listData behind mAdapter. A new search resets
 * page and total and bumps loadGeneration, so any load still running for the old query throws its
 * rows away.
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
import com.dalvetra.salesassistant.domain.SaleMan;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择店员的帮助界面
 */
public class HelpOrderSalesmanActivity extends BaseActivity {
    private ListView lv_common;
    private EditText et_search;
    private int page = 1;
    private String fuzzyMatchStr;
    private CommonAdapter<SaleMan> mAdapter;
    private List<SaleMan> listData = new ArrayList<>();
    private int total = -1;  //数据加载完毕时的条目数
    /**
     * Bumped by each new search; every task copies it when created and compares it again in
     * onPostExecute, so only tasks started since the last search may change listData.
     */
    private int loadGeneration;
    /**
     * intent从上个页面获取的参数，用于设置EventBus传递的消息（选择店员信息）
     */
    private int code, index, option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        TextView tv_left = (TextView) findViewById(R.id.installment_help_tv_header_left);
        TextView tv_right = (TextView) findViewById(R.id.installment_help_tv_header_right);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_common = (ListView) findViewById(R.id.installment_help_lv);

        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_salesman_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        tv_left.setText("店员名称");
        tv_right.setText("公司");
        Intent intent = getIntent();
        /**接收intent传递过来的参数，用于给EventBus设值*/
        code = intent.getIntExtra("code", -1);
        index = intent.getIntExtra("index", -1);
        option = intent.getIntExtra("option", -1);
        // A missing menuName makes the title begin with the text null, since Java string
        // concatenation turns a null reference into "null".
        String menuName = intent.getStringExtra("menuName");
        tv_title.setText(menuName + "选择店员");
        setListener();
        // The first load runs with fuzzyMatchStr still null, so it asks for page 1 with no search
        // text.
        new GetSalesmanListTask().execute();
    }

    private void setListener() {
        /**分页设置*/
        lv_common.setOnScrollListener(this);
        lv_common.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search action comes without a key event; Enter counts only with one, and
                // ACTION_DOWN is swallowed so that only ACTION_UP runs the search.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces anywhere are removed, not just trimmed, so "a b" is searched
                            // as "ab"; input made only of spaces counts as empty and leaves the
                            // event unhandled.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (!TextUtils.isEmpty(input)) {
                                fuzzyMatchStr = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // page and total are reset so the new query starts at page 1 and
                                // cannot hit the old query's end-of-data mark; the generation bump
                                // makes tasks still running for the old query discard their
                                // replies.
                                page = 1;
                                total = -1;
                                loadGeneration++;
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new GetSalesmanListTask().execute();
                                handled = true;
                            }
                            break;
                        default:
                            handled = true;
                    }
                }
                return handled;
            }
        });
        // Each row shows the real name on the left and the company name on the right; the adapter
        // is given listData, and later loads append to that list and call notifyDataSetChanged.
        mAdapter = new CommonAdapter<SaleMan>(getApplicationContext(), listData, R.layout.item_common_help) {
            @Override
            public void convert(ViewHolder viewHolder, SaleMan saleMan) {
                viewHolder.setText(R.id.item_common_tv_left, saleMan.getRealName());
                viewHolder.setText(R.id.item_common_tv_right, saleMan.getCompanyName());
            }
        };
        lv_common.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    /**
     * 将选中的店员信息通过EventBus传回上个页面并关闭当前页面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The message carries the id first, an empty second slot and the real name third, plus the
        // code, index and option from the intent, passed on unchanged.
        SaleMan saleMan = (SaleMan) parent.getItemAtPosition(position);
        String[] arrays = new String[]{saleMan.getId(), "", saleMan.getRealName()};    //指定EventBus传递的参数数组
        EventBus.getDefault().post(new MessageEvent(arrays, code, index, option));
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A load starts only when scrolling has stopped with the last row visible; isLoading keeps
        // later idle events from starting a second task before onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position one past the last visible row; it equals totalItemCount only at the end of the
        // list, e.g. rows 10 to 19 visible of 20 gives 10 + 10 = 20.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // The end of data is known only after a request returns an empty page and sets total to
        // the loaded count. Until then total is -1, so no list size matches it and loading goes on.
        if (listData.size() == total) {
            // No task runs in this branch, so isLoading must be cleared here or no later scroll
            // could start a load.
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new GetSalesmanListTask().execute();
        }
    }

    private class GetSalesmanListTask extends AsyncTask<Void, Void, List<SaleMan>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Field initialisers run when the task is constructed on the main thread, so this holds
         * the generation in force when the load was requested, not when it finishes.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<SaleMan> doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("fuzzyMatch", fuzzyMatchStr);
                data.put("isSales", 1);
                // The company code in data is bigGsdm when retailSalerSelf is 1 and gsdm
                // otherwise; sysparams below always carries gsdm.
                if (MainActivity.retailSalerSelf == 1) {
                    data.put("gsdm", MainActivity.bigGsdm);
                } else {
                    data.put("gsdm", MainActivity.gsdm);
                }
                JSONObject page = new JSONObject();
                // Qualified to reach the activity's page counter, which the local JSONObject named
                // page hides.
                page.put("pageno", HelpOrderSalesmanActivity.this.page);
                page.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);
                JSONObject request = new JSONObject();
                request.put("requrl", "user/queryGrid");
                request.put("bizparams", bizParams);
                request.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, request.toString());
                JSONObject result = new JSONObject(response);
                // Any result code other than 200 keeps the server's resultmsg for the toast; an
                // exception from the call or the parsing leaves mResultMsg null, and both paths
                // end in the null return.
                if (result.getInt("resultcode") == 200) {
                    List<SaleMan> returnDataList = new ArrayList<>();
                    JSONArray jsonArray = result.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array yields an empty list rather than null, which
                    // onPostExecute treats as the end of the data.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            SaleMan saleMan = GsonUtils.gsonToBean(item.toString(), SaleMan.class);
                            returnDataList.add(saleMan);
                        }
                    }
                    return returnDataList;
                } else {
                    mResultMsg = result.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SaleMan> returnDataList) {
            // The dialog is closed and isLoading cleared before the generation check, so even a
            // discarded reply frees the way for the next scroll load.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page moves on only once the rows are parsed, so a failed page is requested
                // again.
                page++;
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Example: pages 1 and 2 bring 20 rows each and page 3 comes back empty, so
                    // total becomes 40 and page 4; the next scroll to the bottom finds 40 == 40 in
                    // onLoad and shows the all-loaded toast instead of requesting.
                    total = listData.size();
                }
            } else {
                // Without a server message a generic request-error toast is shown; a server
                // message is shown for the longer toast duration.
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
