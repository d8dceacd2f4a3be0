/*
 * Lets the user pick an account from a server-side list that is fetched page by page and can be
 * filtered by a typed name. Each AccountQueryTask posts an account/queryGrid request built from
 * the search text, the page number and the session fields in MainActivity, then collects the rows
 * it gets back. Scrolling to the bottom asks for the next page, and a new search resets the paging
 * state and raises searchId. Before touching the list, each task compares the page and search id
 * it started with against the current ones, so late replies cannot mix into a newer result.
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
import com.dalvetra.salesassistant.domain.Account;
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
 * Paged account picker. The chosen account is returned through result code
 * ACCOUNT_SUMMARY_HELP_CODE with the extras accountId, accountName and accountNo.
 */
public class AccountHelpActivity extends BaseActivity {
    private ListView lv_search;
    private EditText et_search;
    /**
     * Backing list shared with mAdapter. It is changed only on the UI thread, and the adapter is
     * notified afterwards.
     */
    private List<Account> listData = new ArrayList<Account>();
    private CommonAdapter<Account> mAdapter;
    /**
     * page is the next page to request, starting at 1. total holds the final list size once an
     * empty page comes back (-1 until then), and paging stops when listData reaches it.
     */
    private int total = -1, page = 1;
    /**
     * Raised on each new search. A task remembers the value it started with, and its reply is
     * dropped if a later search has raised it since.
     */
    private int searchId;

    /**
     * Last submitted search text, null before the first search. org.json removes a key that is put
     * with a null value, so the first request is sent without fuzzyMatch.
     */
    private String inputText;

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
        // 隐藏二维码搜索和筛选按钮
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setVisibility(View.GONE);
        tv_filter.setText(getString(R.string.cancel));

        getIntent();
        tv_title.setText("选择账户");

        // mAdapter is created here, before the first task starts, so it exists when that task's
        // onPostExecute notifies it.
        setListener();

        // Loads page 1 with no filter as soon as the screen opens.
        new AccountQueryTask().execute();
    }

    private void setListener() {
        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);

        // Each row shows only the account name; the id and number are read from the clicked item
        // instead.
        mAdapter = new CommonAdapter<Account>(getApplicationContext(), listData, R.layout.item_selling_point) {
            @Override
            public void convert(ViewHolder viewHolder, Account account) {
                viewHolder.setText(R.id.selling_point_tv_type, account.getName());
            }
        };
        lv_search.setAdapter(mAdapter);

        /*************搜索键盘监听********************/
        et_search.setHint("账户名称");
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                // The handler acts on the search action (the layout's imeActionId), which may
                // arrive without a key event, and on IME_NULL actions that arrive with a key
                // event, only on key up. The matching key down returns true so the event is
                // consumed.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        String input = et_search.getText().toString();

                        // Empty input is ignored by returning false, and the current list stays as
                        // it is.
                        if (!TextUtils.isEmpty(input)) {
                            inputText = input;
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Resets paging so the new search starts again at page 1 with no known
                            // total. searchId++ makes any reply still pending for the old search
                            // be dropped.
                            page = 1;
                            total = -1;
                            searchId++;
                            // The list is emptied at once so old rows do not stay on screen under
                            // the new query while it loads.
                            if (mAdapter != null) {
                                listData.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            new AccountQueryTask().execute();
                            return true;
                        }
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // getItemAtPosition returns the adapter's Account for the tapped row.
        Account account = (Account) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("accountId", account.getId());
        it.putExtra("accountName", account.getName());
        it.putExtra("accountNo", account.getAccountNo());
        setResult(Constants.ACCOUNT_SUMMARY_HELP_CODE, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount come from onScroll and are equal when the last row is
        // on screen; the load runs only once scrolling stops. isLoading stops a second task from
        // starting while one is pending.
        if (totalItemCount == lastVisibleItem
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // This is one past the index of the last visible row. For example, first 10 with 10
        // visible gives 20, which matches a total of 20 when the end of the list is showing.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * When the known total is reached, isLoading is reset here because no task will run to reset
     * it. Example with 20 rows per page and 45 accounts: pages 1 to 3 bring 20, 20 and 5 rows,
     * page 4 is empty so total becomes 45, and the next scroll to the bottom shows the all-loaded
     * message.
     */
    @Override
    protected void onLoad() {
        // Until an empty page arrives, total stays -1, so no list size matches it and loading
        // continues.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new AccountQueryTask().execute();
        }
    }

    /**
     * Request and response are handled on a background thread. The rows are collected there, and
     * listData is updated and the adapter notified afterwards on the UI thread.
     */
    private class AccountQueryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server message for a reply whose resultcode is not 200. It stays null when the request
         * or parsing throws, which selects the generic error text.
         */
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Copies of page and searchId taken on the UI thread in onPreExecute and compared again in
         * onPostExecute.
         */
        private int mPage, mSearchId;
        /**
         * Filled only on the background thread and copied into listData only after the checks in
         * onPostExecute.
         */
        private final List<Account> mRows = new ArrayList<Account>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPage = page;
            mSearchId = searchId;
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // 组装bizparams
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("fuzzyMatch", inputText);

                // pagingParam
                JSONObject pages = new JSONObject();
                pages.put("pageno", mPage);
                // Constants.ROW sets the page size asked from the server.
                pages.put("pagesize", Constants.ROW);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", pages);

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("requrl", "account/queryGrid");
                jsonObj.put("bizparams", bizparams);
                jsonObj.put("sysparams", sysparams);

                // 提交并获取结果
                String result = OkHttpUtils.post(1, jsonObj.toString());
                // 获取返回的json串，并构造JSONObject对象
                JSONObject jsonResult = new JSONObject(result);

                // 判断是否返回成功
                if (jsonResult.getInt("resultcode") == 200) {
                    JSONObject returndata = jsonResult.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // 数组为空，退出处理
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }

                    // 将数组添加到集合中
                    for (int m = 0; m < jsonArray.length(); m++) {
                        JSONObject obj = jsonArray.getJSONObject(m);
                        Account account = GsonUtils.gsonToBean(obj.toString(), Account.class);
                        mRows.add(account);
                    }
                    return true;
                } else {
                    mResultMsg = jsonResult.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed and isLoading cleared before the stale check, so a dropped
            // reply still lets the next load start.
            loadingDialog.dismiss();
            isLoading = false;
            // A response for an older search or an already loaded page is dropped.
            if (mSearchId != searchId || mPage != page) {
                return;
            }
            if (result) {
                // No rows means every page has been read, so the current size becomes the total.
                // Otherwise the page counter moves on only after rows arrive, so a failed page is
                // requested again on the next scroll.
                if (mRows.isEmpty()) {
                    total = listData.size();
                } else {
                    page++;
                    listData.addAll(mRows);
                }
                // The not-found message shows whenever the list is still empty, including after a
                // search with no match.
                if (listData.size() > 0) {
                    lv_search.setVisibility(View.VISIBLE);
                } else {
                    BaseTools.showToast(getApplicationContext(), "搜索记录不存在！", Toast.LENGTH_SHORT);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
