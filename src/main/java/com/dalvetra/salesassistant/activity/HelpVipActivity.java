/*
 * Shows a paged, searchable list of members from the "saleAssiQuery/wxReportMember" request,
 * latest sale date first, and returns the tapped member to the calling screen. Searches,
 * scroll-to-bottom loads, onActivityResult, conditionSearch and reset all start a VipDataTask,
 * which requests the current page and appends its rows to listData. The adapter is created only
 * when the first page with rows arrives. A footer row shows a loading indicator while a scroll
 * load runs. A search resets page, total and loadGeneration, so late replies for an earlier query
 * are dropped.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.dalvetra.salesassistant.adapter.MyVipAdapter;
import com.dalvetra.salesassistant.domain.Member;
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
 * 选择会员信息界面
 */
public class HelpVipActivity extends BaseActivity {
    /**
     * Paged, searchable member picker. The chosen Member goes back through setResult with
     * VIP_INFO_HELP_CODE.
     */
    private EditText et_search;
    private String inputText;
    private TextView tv_filter;
    private ListView lv_myVip;
    /**
     * Footer row whose load_layout part is visible only while a scroll-triggered load runs; onLoad
     * hides it when all data is loaded, and a successful reply hides it.
     */
    private View footer;
    /**
     * total stays -1 until an empty page arrives, so no list size matches it and loading continues.
     */
    private int total = -1;  //数据加载完毕时的条目数
    private MyVipAdapter adapter;
    private List<Member> listData = new ArrayList<>();
    private int page = 1;
    /**
     * Incremented by each search from the search box; a task whose captured value no longer
     * matches ignores its reply.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_vip);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        lv_myVip = (ListView) findViewById(R.id.vip_help_lv);

        String menuName = getIntent().getStringExtra("menuName");
        tv_title.setText(menuName + "选择会员");
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_my_vip_hint));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        // Inflated without a parent and added to the list before any adapter exists, with its
        // loading part hidden at first.
        footer = LayoutInflater.from(this).inflate(R.layout.footer_view, null);
        footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
        lv_myVip.addFooterView(footer);
        ibtn_back.setOnClickListener(this);
        lv_myVip.setOnItemClickListener(this);
        lv_myVip.setOnScrollListener(this);
        tv_filter.setOnClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search action comes without a key event; Enter counts only with one, and
                // only ACTION_UP starts the query.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces anywhere are removed, so "a b" is sent as "ab"; text made
                            // only of spaces is ignored and the event is left unhandled.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (!TextUtils.isEmpty(input)) {
                                inputText = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // adapter stays null until a page with rows has arrived, so a
                                // search before then has nothing to clear.
                                if (adapter != null) {
                                    adapter.clear();
                                }
                                // Resetting total to -1 keeps the previous query's end-of-data
                                // mark from stopping the new one, and the generation bump makes
                                // its running tasks discard their replies.
                                page = 1;
                                total = -1;
                                loadGeneration++;
                                new VipDataTask().execute();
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
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()
                || v.getId() == tv_filter.getId()) {
            onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Member member = (Member) parent.getItemAtPosition(position);
        // The footer was added without data, so tapping it yields a null item here and nothing
        // happens.
        if (member == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("member", member);
        // This is the result code the opening screen must check to read the "member" extra. That
        // extra needs Member to be Parcelable or Serializable.
        setResult(Constants.VIP_INFO_HELP_CODE, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 reloads from page 1; unlike a search, total and loadGeneration are
        // left as they are and inputText keeps the last search text.
        if (resultCode == 1) {
            page = 1;
            if (adapter != null) {
                adapter.clear();
            }
            new VipDataTask().execute();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A load starts only when the list is at rest with its last row visible and no load is
        // pending; the footer's indicator is shown before onLoad decides whether to request.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Once the adapter is set, totalItemCount includes the footer row, so the end is reached
        // when the footer itself comes into view.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        if (listData.size() == total) {
            // No request follows, so isLoading and the footer indicator are reset here; otherwise
            // the next scroll could never load and the footer would stay visible.
            isLoading = false;
            footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
            BaseTools.showToast(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT);
        } else {
            new VipDataTask().execute();
        }
    }

    /**
     * 条件查询
     */
    public void conditionSearch() {
        // Reloads page 1 with the current inputText; total and loadGeneration are not reset, so
        // tasks already running keep a matching generation and their replies are still used.
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }
        new VipDataTask().execute();
    }

    /**
     * 重置并重新加载数据
     */
    public void reset() {
        // Same steps as conditionSearch: page 1, cleared adapter, a new task with the current
        // inputText and total left unchanged.
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }
        new VipDataTask().execute();
    }

    private class VipDataTask extends AsyncTask<Void, Void, List<Member>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Taken when the task object is created on the main thread, so it records the generation
         * in force when the load was requested.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<Member> doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // Only effective members are requested, ordered by lastSaleDate descending; the
                // search text is null until a search has been made.
                data.put("isEffective", 1);
                data.put("fuzzyMatch", inputText);
                JSONArray orderBy = new JSONArray();
                JSONObject orderItem = new JSONObject();
                orderItem.put("kk", "lastSaleDate");
                orderItem.put("vv", "desc");
                orderBy.put(orderItem);
                data.put("orderBy", orderBy);
                // The companyBiz block with the company code is added only when
                // BaseTools.isOldErp() returns true.
                if (BaseTools.isOldErp()) {
                    JSONObject companyBiz = new JSONObject();
                    companyBiz.put("companyCode", MainActivity.gsdm);
                    data.put("companyBiz", companyBiz);
                }
                JSONObject page = new JSONObject();
                // Qualified to reach the activity's page counter, which the local JSONObject named
                // page hides.
                page.put("pageno", HelpVipActivity.this.page);
                page.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);
                JSONObject request = new JSONObject();
                request.put("requrl", "saleAssiQuery/wxReportMember");
                request.put("bizparams", bizParams);
                request.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, request.toString());
                JSONObject result = new JSONObject(response);
                // A result code other than 200 keeps resultmsg for the toast; an exception from
                // the call or the parsing leaves mResultMsg null, and both paths return null.
                int resultCode = result.getInt("resultcode");
                if (resultCode == 200) {
                    List<Member> list = new ArrayList<>();
                    JSONArray jsonArray = result.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array gives an empty list, not null, which onPostExecute
                    // treats as the end of the data.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        // 遍历json数组
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            Member member = GsonUtils.gsonToBean(item.toString(), Member.class);
                            list.add(member);
                        }
                    }
                    return list;
                } else {
                    mResultMsg = result.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Member> list) {
            // The dialog is closed and isLoading cleared before the generation check, so a
            // discarded reply still unblocks later scroll loads.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (list != null) {
                // page advances only on a non-null result, so a failed request retries that page
                // on the next load.
                page++;
                HelpVipActivity.this.footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
                // Example: two pages of 20 rows, then an empty page, give total = 40 and page = 4;
                // the next scroll to the bottom finds listData.size() equal to total in onLoad and
                // stops requesting.
                if (list.isEmpty()) {
                    total = listData.size();
                } else {
                    listData.addAll(list);
                    // The adapter is made on the first page with rows and given listData; after
                    // that, appending to listData and calling notifyDataSetChanged refreshes the
                    // list.
                    if (adapter == null) {
                        adapter = new MyVipAdapter(HelpVipActivity.this, listData);
                        lv_myVip.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Without a server message a generic request-error toast is shown; otherwise the
                // server's own message is displayed.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
