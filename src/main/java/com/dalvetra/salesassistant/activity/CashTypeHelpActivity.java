/*
 * Shows a paged, searchable list of cash types loaded from the server and hands the tapped one
 * back to the caller. onCreate builds the views, wires the listeners and starts the first
 * CashTypeListTask. Each task posts a JSON request for the current page and search text, then on
 * the UI thread appends the rows, advances page and clears isLoading. Reaching the list end while
 * idle calls onLoad, which starts another task until listData holds total rows. A search resets
 * page, total and the list and bumps loadGeneration, so answers from older tasks are ignored.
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
import com.dalvetra.salesassistant.domain.CashType;
import com.dalvetra.salesassistant.domain.Customer;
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
 * @PackageName:com.dalvetra.salesassistant.activity
 * @Description: 结算类型
 */
public class CashTypeHelpActivity extends BaseActivity {

    private EditText et_search;
    private ListView lv_help;
    /**
     * Search text with spaces removed; null until the first search, and org.json's put drops a key
     * whose value is null, so the first load sends no name filter.
     */
    private String fuzzyMatchStr;

    /**
     * Rows the adapter shows; each task appends to it and a new search empties it.
     */
    private List<CashType> listData = new ArrayList<>();
    private CommonAdapter<CashType> mAdapter;

    /**
     * Next page number to request; it only advances after a successful answer, so a failed page is
     * asked for again on the next load.
     */
    private int page = 1;
    /**
     * Stays 0 until a page comes back empty, then holds the number of rows loaded; onLoad stops
     * loading once listData reaches it.
     */
    private int total;
    /**
     * Counts searches; each task keeps the value from when it was created and compares it on
     * completion.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_help = (ListView) findViewById(R.id.help_lv);

        et_search.setHint("名称");
        tv_title.setText("选择结算类型");

        setListener();

        // The first load asks for page 1 with no name filter.
        new CashTypeListTask().execute();

    }

    private void setListener() {

        lv_help.setOnScrollListener(this);
        lv_help.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isExecute = false;
                // Key events are handled only on ACTION_UP; other event actions are consumed so
                // the search does not fire twice for one key press. The soft keyboard's search
                // action has no event and searches at once.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && null != event)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces are stripped from the input; empty input skips the search and
                            // the listener returns false, so the key is not consumed.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (!TextUtils.isEmpty(input)) {
                                fuzzyMatchStr = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // Paging state is reset before the new task so it asks for page 1
                                // again; for example, after four pages were loaded, a search
                                // starts over at page 1 with an empty list.
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                if (mAdapter != null) {
                                    // Old rows are cleared and the adapter notified at once so
                                    // they disappear while the first page of the new search loads.
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new CashTypeListTask().execute();
                                isExecute = true;
                            }
                            break;
                        default:
                            isExecute = true;
                            break;
                    }
                }
                return isExecute;
            }
        });

        mAdapter = new CommonAdapter<CashType>(getApplicationContext(), listData, R.layout.item_help2) {

            @Override
            public void convert(ViewHolder viewHolder, CashType cashType) {

                viewHolder.setText(R.id.item_help2_tv, cashType.getCashName());

            }
        };

        lv_help.setAdapter(mAdapter);

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        CashType cashType = (CashType) parent.getItemAtPosition(position);

        Intent it = new Intent();
        it.putExtra("cashType", cashType);
        // This result code tells the caller that a cash type was picked; the chosen CashType
        // travels in the "cashType" extra.
        setResult(Constants.CASHTYPE_HELP_CODE, it);
        finish();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equals totalItemCount only when the last row is on screen, and an empty
        // list (0 == 0) counts too; isLoading keeps a second task from starting while one is
        // running.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, firstVisibleItem 3 and 8 visible rows give 11; with 11 rows in the list
        // that is the end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }


    @Override
    protected void onLoad() {
        // Before any empty page arrives, total is 0, so any non-empty list keeps loading. If pages
        // bring 20, 20 and 5 rows and the fourth brings none, total becomes 45, and the next time
        // the end is reached this toast shows instead of a request. If the first page is empty, 0
        // equals 0 at once.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
            return;
        } else {
            new CashTypeListTask().execute();
        }

    }

    private class CashTypeListTask extends AsyncTask<Void, Void, List<CashType>> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * The field initializer runs when the task is constructed on the UI thread, fixing the
         * search this task belongs to.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task shows its own dialog, which a touch outside it does not close.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        }

        @Override
        protected List<CashType> doInBackground(Void... voids) {

            try {

                // The request is an envelope: requrl names the server query, bizparams holds the
                // filter data and paging, and sysparams carries the session values from
                // MainActivity.
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("name", fuzzyMatchStr);

                JSONObject pageParams = new JSONObject();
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
                jsonObject.put("requrl", "cashInfo/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject resultJson = new JSONObject(result);
                int resultCode = resultJson.getInt("resultcode");
                // On code 200, each element of returndata.data is turned into a CashType by Gson;
                // an empty array yields an empty list, which onPostExecute reads as the last page.
                if (resultCode == 200) {

                    List<CashType> list = new ArrayList<>();
                    JSONObject returnData = resultJson.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            CashType cashType = GsonUtils.gsonToBean(jsonObj.toString(), CashType.class);
                            list.add(cashType);
                        }
                    }
                    return list;
                } else {
                    // For any other code, the server's message is kept for the toast and the
                    // method falls through to return null.
                    mResultMsg = resultJson.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CashType> returnDataList) {

            // The dialog is dismissed and isLoading cleared before the generation check, so a
            // dropped answer still closes its own dialog and does not block later scroll loads.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // Page advances even for an empty page; total is then set to the size before the
                // empty list is added, which is the final row count.
                page++;
                if (returnDataList.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(returnDataList);
                mAdapter.notifyDataSetChanged();
            } else {
                // A null result without a server message gets a short generic toast; a server
                // message is shown as a long toast.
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
     * Fetches a customer's receivable balance, stores it on the customer and returns it with
     * CUSTOMER_HELP_CODE; nothing in this activity starts it.
     */
    private class GetCustomerBalanceTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Stays null when the answer has no receivableAmounts key; the call still counts as
         * success.
         */
        private String receivableAmounts;
        private Customer customer;

        GetCustomerBalanceTask(Customer customer) {
            this.customer = customer;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("onlyBanlance", 0);
                dataParams.put("supplierCustId", customer.getId());

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "receivable/getCustBalance");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject resultJson = new JSONObject(result);
                int resultCode = resultJson.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnDataObj = resultJson.getJSONObject("returndata");
                    JSONObject dataObj = returnDataObj.getJSONObject("data");
                    if (dataObj.has("receivableAmounts")) {
                        receivableAmounts = dataObj.getString("receivableAmounts");
                    }

                    return true;
                } else {
                    mResultMsg = resultJson.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean offLineInfo) {
            loadingDialog.dismiss();

            // doInBackground returns only true or false, so unboxing here never meets null.
            if (offLineInfo) {
                customer.setReceivableAmounts(receivableAmounts);
                Intent it = new Intent();
                it.putExtra("customer", customer);
                setResult(Constants.CUSTOMER_HELP_CODE, it);

                finish();

            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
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
}
