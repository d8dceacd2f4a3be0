/*
 * Lets the user search and page through customers, then pick one whose receivables are fetched
 * before it is returned. The search listener, the scroll callbacks and CustomerListTask share
 * page, total and loadGeneration. A search resets them and bumps the generation, each task copies
 * the generation when it is created, and only a task whose generation still matches appends rows
 * and advances page. The inherited fields isLoading, totalItemCount and lastVisibleItem are
 * written by the scroll callbacks and cleared when a load ends. Picking a row runs
 * GetCustomerBalanceTask, which sets the result and finishes.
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
 * Paged customer picker. A search or a scroll to the bottom loads pages of 20, and tapping a row
 * fetches that customer's receivables and returns the customer to the caller with
 * CUSTOMER_HELP_CODE.
 */
public class CustomerActivity extends BaseActivity {

    /**
     * Next page number to request. It starts at 1, goes back to 1 on each search, and rises by one
     * after every accepted successful load, including a load that returned no rows.
     */
    private int page = 1;
    /**
     * Row count at which loading stops. It stays 0 until a page comes back empty, so until then
     * onLoad treats only an empty list as complete.
     */
    private int total;
    /**
     * Bumped by each search so that tasks started before the search can tell their answer is
     * stale.
     */
    private int loadGeneration;
    private EditText et_search;
    private List<Customer> listData = new ArrayList<>();
    private ListView lv_installment;
    private CommonAdapter<Customer> mAdapter;
    /**
     * Current search text with spaces removed. It is null until the first search and is kept when
     * the box is emptied, because an empty search is ignored rather than clearing it.
     */
    private String fuzzyMatchStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_installment = (ListView) findViewById(R.id.installment_help_lv);
        TextView tv_left_title = (TextView) findViewById(R.id.installment_help_tv_header_left);
        TextView tv_right_title = (TextView) findViewById(R.id.installment_help_tv_header_right);

        // The scan button and filter text of the search bar are hidden; only the text box is used
        // here.
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_customer_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        tv_title.setText("选择客户");
        tv_left_title.setText("编码");
        tv_right_title.setText("客户名称");

        setListener();
        // The first load runs with fuzzyMatchStr still null, that is, without search text.
        new CustomerListTask().execute();
    }

    private void setListener() {
        lv_installment.setOnScrollListener(this);
        lv_installment.setOnItemClickListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    // Without a KeyEvent there is no action to check, so IME_NULL callbacks with
                    // a null event fall through unhandled; the search key comes without one.
                    if (event == null && actionId != R.id.search)
                        return false;

                    // ACTION_DOWN and other actions return true without searching, so a key press
                    // triggers one search, on its release.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            // Do nothing
                            break;
                        case KeyEvent.ACTION_UP:
                            // Spaces anywhere are removed, so "ab c" searches "abc", and text made
                            // only of spaces counts as empty.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (!TextUtils.isEmpty(input)) {
                                fuzzyMatchStr = input;
                                // 隐藏软键盘
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // Paging state is reset before the new task is built, because the
                                // task copies loadGeneration in its field initializer and reads
                                // page in doInBackground.
                                page = 1;
                                total = 0;
                                loadGeneration++;
                                if (mAdapter != null) {
                                    // Old rows are cleared at once so the new search's results do
                                    // not append to the previous ones.
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new CustomerListTask().execute();
                                break;
                            }
                            // Empty input is left unhandled and starts no load.
                            return false;
                        default:
                            break;
                    }
                    return true;
                }
                return false;
            }
        });

        // Each row shows the customer's help code on the left and the name on the right, under the
        // header titles set in onCreate.
        mAdapter = new CommonAdapter<Customer>(getApplicationContext(), listData, R.layout.item_installment_help) {
            @Override
            public void convert(ViewHolder viewHolder, Customer item) {
                viewHolder.setText(R.id.item_installment_tv_name, item.getHelpCode());
                viewHolder.setText(R.id.item_installment_tv_type, item.getName());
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
        // The tapped item is cast to Customer and returned only after its balance request
        // succeeds.
        Customer customer = (Customer) parent.getItemAtPosition(position);
        // 获取客户应收款项
        new GetCustomerBalanceTask(customer).execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page loads only when the list rests idle with its last row visible and no
        // scroll load is running; isLoading is set here and cleared by onLoad or by the task's
        // onPostExecute.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index just past the last visible row; for example, first row 15 plus 5 visible gives 20,
        // which equals a total of 20 once the bottom is reached.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // While total is still 0 this matches only an empty list. After 60 rows and then an empty
        // page, total is 60, so the next bottom scroll shows the toast instead of requesting
        // again.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            // 请求列表
            new CustomerListTask().execute();
        }
    }

    /**
     * 获取客户
     */
    private class CustomerListTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private List<Customer> mNewData = new ArrayList<>();
        /**
         * Copied from loadGeneration when the task object is created on the UI thread, before
         * doInBackground runs.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 业务参数
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("fuzzyMatch", fuzzyMatchStr);
                dataParams.put("isCustOrSupplier", 1);

                // 分页参数
                JSONObject pageParams = new JSONObject();
                // The page number is read from the activity field on the background thread when
                // the request is built.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                // 系统参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // 整和参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);

                // 真正发送的参数
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "custSupplier/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Any exception, such as a missing field or a non-JSON reply, is caught and
                // returns false with mResultMsg null, which selects the generic toast.
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(result);
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Customer customer = GsonUtils.gsonToBean(object.toString(), Customer.class);
                            // Rows are collected on the background thread and appended to listData
                            // in onPostExecute, where the adapter is notified.
                            mNewData.add(customer);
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            // isLoading is reset before the generation check, so even a dropped stale answer
            // allows the next scroll load.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // page advances even for an empty page; further requests are then stopped by
                // total, not by page.
                page++;
                // An empty page marks the end: total becomes the number of rows already held, so
                // onLoad stops requesting.
                if (mNewData.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mNewData);
                mAdapter.notifyDataSetChanged();
            } else {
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
     * 获取客户应收款项
     */
    private class GetCustomerBalanceTask extends AsyncTask<String, Void, Boolean> {

        private String receivableAmounts;
        private String mResultMsg;
        private Customer customer;
        private LoadingDialog loadingDialog;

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
                // 业务参数
                JSONObject dataParams = new JSONObject();
                // Asks receivable/getCustBalance for this customer's id, with onlyBanlance set to
                // 0.
                dataParams.put("onlyBanlance", 0);
                dataParams.put("supplierCustId", customer.getId());

                // 系统参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // 整和参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                // 真正发送的参数
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "receivable/getCustBalance");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(result);
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject dataobj = returndata.getJSONObject("data");
                    // A success without receivableAmounts leaves the field null, and that null is
                    // still set on the customer below.
                    if (dataobj.has("receivableAmounts")) {
                        receivableAmounts = dataobj.getString("receivableAmounts");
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // The chosen customer is returned even when the amount is null, and then the
                // screen closes.
                customer.setReceivableAmounts(receivableAmounts);
                Intent it = new Intent();
                it.putExtra("customer", customer);
                // CUSTOMER_HELP_CODE is what the caller receives with the "customer" extra. The
                // customer object is passed through putExtra as it is.
                setResult(Constants.CUSTOMER_HELP_CODE, it);
                finish();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    // On failure the screen stays open so that another row can be tapped.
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
