/*
 * Lets the user pick one customer from a server list that is fetched page by page and filtered by
 * a search term. onCreate wires the views and starts a first CustomerListTask with no search term.
 * The editor action listener starts a fresh search, and reaching the bottom of the list while it
 * is idle calls onLoad for the next page. Each task posts a JSON request built from the shared
 * page and fuzzyMatchStr fields, then on the UI thread appends the results to listData and
 * advances page. loadGeneration ties each task to the search that started it, so late answers from
 * an older search are discarded, and tapping a row returns that Customer to the caller and closes
 * the activity.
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
 * @description: 客户帮助
 */
public class CustomerHelpActivity extends BaseActivity {

    /**
     * Number of customers the server holds for the current search, known only once a page comes
     * back empty; it is 0 until then and is reset to 0 by each new search. onLoad stops requesting
     * when listData.size() equals it, so an onLoad while the list is still empty reports
     * everything loaded instead of requesting.
     */
    private int total;
    /**
     * Incremented by each new search; every CustomerListTask copies it when it is created and
     * ignores its own result if the value has changed since.
     */
    private int loadGeneration;
    private EditText et_search;
    private ListView lv_installment;

    /**
     * 1-based page number sent as pageno in the next request; it advances only after a successful
     * load of the current search, so a failed load retries the same page.
     */
    private int page = 1;
    /**
     * Search term sent as fuzzyMatch; null until the first search, and org.json's put removes a
     * key whose value is null, so the first load is sent without a filter.
     */
    private String fuzzyMatchStr;
    /**
     * Rows shown by mAdapter; changed only on the UI thread, cleared by a new search or appended
     * to in onPostExecute.
     */
    private List<Customer> listData = new ArrayList<>();
    private CommonAdapter<Customer> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);

        // tv_title and ibtn_back are inherited fields; the activity itself is the click listener,
        // so back clicks arrive in onClick.
        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = findViewById(R.id.common_search_tv_filter);
        et_search = findViewById(R.id.common_search_et_input);
        lv_installment = findViewById(R.id.installment_help_lv);

        TextView tv_left_title = findViewById(R.id.installment_help_tv_header_left);
        TextView tv_right_title = findViewById(R.id.installment_help_tv_header_right);
        // The shared search bar is reused with its scan button and filter text hidden, leaving
        // only the text input.
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_customer_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);

        tv_title.setText("选择客户");
        tv_left_title.setText("编码");
        tv_right_title.setText("客户名称");

        setListener();

        // The first page loads with no search term.
        CustomerListTask task = new CustomerListTask();
        task.execute();
    }

    private void setListener() {
        lv_installment.setOnScrollListener(this);
        lv_installment.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Reacts to the keyboard search action, which comes without an event, or to Enter;
                // an Enter action with a null event returns false and triggers nothing.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event == null && actionId != R.id.search) {
                        return false;
                    }
                    // A null event, from the IME search action, is treated as a key release. Enter
                    // sends a down and an up event: the down falls to default and is consumed, and
                    // only the up runs the search, so one press searches once.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces are removed anywhere in the input, e.g. " ab c " becomes
                            // "abc"; if the result is empty, flag stays false and nothing starts.
                            String searchStr = et_search.getText().toString().replace(" ", "");
                            if (TextUtils.isEmpty(searchStr)) {
                                break;
                            }
                            fuzzyMatchStr = searchStr;
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // A new search restarts paging with page 1, an unknown total and a new
                            // generation, so any task still running for the old term discards its
                            // answer.
                            page = 1;
                            total = 0;
                            loadGeneration++;
                            if (mAdapter != null) {
                                // The old rows are removed at once so the list does not show the
                                // previous term's results while the first page loads.
                                listData.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            CustomerListTask task = new CustomerListTask();
                            task.execute();
                            flag = true;
                            break;
                        default:
                            flag = true;
                            break;
                    }
                }
                return flag;
            }
        });
        // Each row shows the help code in the left column and the name in the right, matching the
        // headers set in onCreate.
        mAdapter = new CommonAdapter<Customer>(getApplicationContext(), listData, R.layout.item_installment_help) {
            @Override
            public void convert(ViewHolder viewHolder, Customer customer) {
                viewHolder.setText(R.id.item_installment_tv_name, customer.getHelpCode());
                viewHolder.setText(R.id.item_installment_tv_type, customer.getName());
            }
        };
        lv_installment.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item goes back with CUSTOMER_HELP_CODE as is; GetCustomerBalanceTask, which would add
        // the receivable balance first, is never started from this class.
        Customer customer = (Customer) parent.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.putExtra("customer", customer); // 客户信息
        // CUSTOMER_HELP_CODE is passed as the result code instead of RESULT_OK, so the caller has
        // to test the result code against that constant.
        setResult(Constants.CUSTOMER_HELP_CODE, intent);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the last row is visible, scrolling has stopped and no load is
        // running; isLoading is set here and cleared by onLoad or by the task's onPostExecute.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the index of the last visible row. If the first visible row is 10 and 8 rows
        // are visible, this gives 18, which equals totalItemCount in an 18-row list, meaning the
        // end is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Suppose Constants.ROW were 20. Three full pages give 60 rows and page 4; page 4 comes
        // back empty, so total becomes 60 and page 5, and the next call sees 60 == 60 and only
        // shows the toast. A last page shorter than ROW does not set total, so one more request is
        // made to reach the empty page.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        }else {
            CustomerListTask task = new CustomerListTask();
            task.execute();
        }
    }

    /**
     * Loads one page for the current page and fuzzyMatchStr; a null result means the request
     * failed or the server reported an error.
     */
    private class CustomerListTask extends AsyncTask<Void, Void, List<Customer>> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Captured when the task object is built on the UI thread, before execute, so it records
         * which search the task belongs to.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by touching outside it; Back still closes it, so a
            // new search can start while the page loads.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // Shown on the UI thread before the request and dismissed in onPostExecute, whether or
            // not the result is kept.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<Customer> doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("fuzzyMatch", fuzzyMatchStr);

                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "custSupplier/queryGrid");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);
                // A blocking call, run here because doInBackground is off the UI thread; any
                // exception from it or from parsing is caught below and turns into a null result.
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject returnJson = new JSONObject(result);
                // Only resultcode 200 counts as success; otherwise the server's resultmsg is kept
                // for the toast. A 200 answer without returndata.data throws, so it also ends as
                // null, with no message.
                if (returnJson.getInt("resultcode") == 200) {
                    List<Customer> returnDataList = new ArrayList<>();
                    JSONArray jsonArray = returnJson.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        Customer customer;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            // Each element is re-serialised to text and mapped to a Customer by
                            // Gson.
                            customer = GsonUtils.gsonToBean(jsonObj.toString(), Customer.class);
                            returnDataList.add(customer);
                        }
                    }
                    // An empty list, unlike null, is a success, and onPostExecute takes it as the
                    // end of the data.
                    return returnDataList;
                } else {
                    mResultMsg = returnJson.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Customer> returnDataList) {
            loadingDialog.dismiss();
            // Cleared before the generation check, so a dropped stale answer still lets scrolling
            // trigger further loads.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page advances only for a successful load of the current search.
                page++;
                if (returnDataList.isEmpty()) {
                    // An empty page fixes total at the number of rows already held, which stops
                    // onLoad from requesting again.
                    total = listData.size();
                }
                listData.addAll(returnDataList);
                mAdapter.notifyDataSetChanged();
            } else {
                // A failure leaves page, total and listData unchanged; a server message is shown
                // long, otherwise a generic error is shown short.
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
     * 功能描述：获取客户的应收余额
     */

    private class GetCustomerBalanceTask extends AsyncTask<String, Void, Boolean> {

        private String receivableAmounts;
        private String mResultMsg;
        private LoadingDialog loadingDialog;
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
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("onlyBanlance", 0);
                data.put("supplierCustId", customer.getId());

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "receivable/getCustBalance");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject returnJson = new JSONObject(result);
                if (returnJson.getInt("resultcode") == 200) {
                    JSONObject returnData = returnJson.getJSONObject("returndata");
                    JSONObject data1 = returnData.getJSONObject("data");
                    if (data1.has("receivableAmounts")) {
                        receivableAmounts = data1.getString("receivableAmounts");
                    }
                    return true;
                } else {
                    mResultMsg = returnJson.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean returnBool) {
            loadingDialog.dismiss();
            if (returnBool) {
                customer.setReceivableAmounts(receivableAmounts);

                Intent intent = new Intent();
                intent.putExtra("customer", customer); // 客户信息
                setResult(Constants.CUSTOMER_HELP_CODE, intent);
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
