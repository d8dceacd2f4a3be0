/*
 * Lets the user pick a customer from a paged, searchable server list and hands it back as the
 * activity result with its balance amounts filled in. On start and on each non-empty search,
 * CustomerListTask posts a custSupplier/queryGrid request for the current page and filter, then
 * appends the parsed rows to listData on the UI thread. Scrolling to the bottom while idle asks
 * for the next page, until a page comes back empty and fixes total. A search resets page, total
 * and the list, and bumps loadGeneration so replies from older loads are ignored. Tapping a row
 * runs GetCustomerBalanceTask, which finishes the activity once the amounts arrive.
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
 * <p>类描述：批发客户帮助</p>
 * <p/>
 * <p>包名为{@link com.dalvetra.salesassistant.activity}</p>
 *
 * <p>工程名为{@link com.dalvetra.salesassistant}</p>
 */
public class CustomerWholesaleHelpActivity extends BaseActivity {
    /**
     * Search text with spaces removed. It is null until the first search, and JSONObject.put
     * removes the key for a null value, so the first load is sent without a fuzzyMatch filter.
     */
    private String fuzzyMatchStr;
    /**
     * Next page number to request, starting at 1. It is advanced after each successful reply and
     * reset to 1 by a new search.
     */
    private int page = 1;
    private EditText et_search;
    private ListView lv_installment;
    /**
     * Rows shown by mAdapter, which is built on this same list, so changes must happen on the UI
     * thread and be followed by notifyDataSetChanged.
     */
    private List<Customer> listData = new ArrayList<Customer>();
    private CommonAdapter<Customer> mAdapter;
    /**
     * Row count at which paging stops; it is set to listData.size() when a page comes back empty.
     * Example: pages of 20 and 20 and then an empty one give total 40, after which onLoad only
     * shows the all-loaded toast. It is zero at start and after a search.
     */
    private int total;
    /**
     * Bumped by every search. Each CustomerListTask copies it when created and drops its reply if
     * the two no longer match.
     */
    private int loadGeneration;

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

        //设置控件
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_customer_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        tv_title.setText("选择客户");
        tv_left_title.setText("编码");
        tv_right_title.setText("客户名称");

        setListener();

        // First load: page 1, no filter.
        new CustomerListTask().execute();
    }

    /**
     * Wires paging, row taps and the keyboard search to the list and input, and creates mAdapter.
     * onCreate calls this before starting the first task, whose onPostExecute needs mAdapter.
     */
    private void setListener() {
        lv_installment.setOnScrollListener(this);
        lv_installment.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the search action, which comes without a KeyEvent, or to a hardware
                // Enter only when a KeyEvent comes with it.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    // A null event is treated as key up. An Enter key down is consumed without
                    // searching, so only its key up starts a load and one press runs one search.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces are removed everywhere, e.g. "ab c" becomes "abc". Input that
                            // is empty after this returns false and leaves the current list and
                            // filter as they are.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (!TextUtils.isEmpty(input)) {
                                fuzzyMatchStr = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                page = 1;
                                total = 0;
                                // Invalidates any load still in flight, so its rows for the old
                                // filter are not appended after the clear below.
                                loadGeneration++;
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new CustomerListTask().execute();
                                return true;
                            }
                            return false;
                        default:
                            return true;
                    }
                }
                return false;
            }
        });

        // Each row shows the help code on the left and the name on the right, under the header
        // titles set in onCreate.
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
        // The tapped row's Customer goes to a new balance request; each tap starts its own task
        // and loading dialog.
        Customer customer = (Customer) parent.getItemAtPosition(position);
        new GetCustomerBalanceTask(customer).execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs only when scrolling has stopped and the last visible position equals the item
        // count, i.e. the bottom row is on screen. isLoading blocks a second load until the
        // current one ends.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                // 加载更多
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the position just past the last visible row. Example: first row 10 with 8 rows
        // visible gives 18, which equals a count of 18 when the bottom row is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * When a page already came back empty, listData.size() equals total and no request is made.
     */
    @Override
    protected void onLoad() {
        // 加载更多
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            // isLoading stays set until this task's onPostExecute clears it.
            new CustomerListTask().execute();
        }
    }

    /**
     * Fetches receivable, available and balance amounts for one customer, attaches them to it and
     * returns it with CUSTOMER_HELP_CODE.
     */
    private class GetCustomerBalanceTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private Customer customer;
        private String receivableAmounts;
        private String availableAmount;
        private String balanceAmounts;

        private String mResultMsg;

        GetCustomerBalanceTask(Customer customer) {
            this.customer = customer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each task and is dismissed first thing in onPostExecute,
            // whatever the outcome.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject dataParams = new JSONObject();
                // Request envelope: the endpoint goes in requrl, the customer id in
                // bizparams.data, and the session values read from MainActivity in sysparams.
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

                // Runs on the background thread. Any network or JSON exception goes to the catch
                // and yields false with no message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Any resultcode other than 200 keeps the server's resultmsg for the toast in
                // onPostExecute.
                if (json.getInt("resultcode") == 200) {
                    JSONObject dataObj = json.getJSONObject("returndata").getJSONObject("data");
                    // Each amount is read only if its key is present. An absent one stays null and
                    // is written onto the customer as null.
                    if (dataObj.has("receivableAmounts"))
                        receivableAmounts = dataObj.getString("receivableAmounts");
                    if (dataObj.has("availableAmount"))
                        availableAmount = dataObj.getString("availableAmount");
                    if (dataObj.has("balanceAmounts"))
                        balanceAmounts = dataObj.getString("balanceAmounts");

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
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // The amounts are applied on the UI thread before the customer is put in the
                // "customer" extra.
                customer.setReceivableAmounts(receivableAmounts);
                customer.setAvailableAmount(availableAmount);
                customer.setBalanceAmounts(balanceAmounts);
                Intent it = new Intent();
                it.putExtra("customer", customer);
                // This result code is how the caller tells this result apart; it must match the
                // code checked there.
                setResult(Constants.CUSTOMER_HELP_CODE, it);
                finish();
            } else {
                // An empty message means the request or the parsing threw, so a generic prompt to
                // choose again is shown.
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

    /**
     * Loads one page of customers for the current filter and page number and appends it to
     * listData.
     */
    private class CustomerListTask extends AsyncTask<Void, Void, Boolean> {
        private List<Customer> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        /**
         * Copied from loadGeneration when the task is built on the UI thread, before any later
         * search can bump it.
         */
        private final int generation = loadGeneration;

        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataParams = new JSONObject();
                // The fuzzyMatch value carries the current search text.
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("fuzzyMatch", fuzzyMatchStr);
                dataParams.put("isCustOrSupplier", 1);  //是否客户

                JSONObject pageParams = new JSONObject();
                pageParams.put("pageno", page);
                // The page size is Constants.ROW. A short page does not stop paging; only an empty
                // page does.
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
                jsonObject.put("requrl", "custSupplier/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Runs off the UI thread. An exception here or while parsing returns false with
                // mResultMsg unset, which gives the generic error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            Customer customer = GsonUtils.gsonToBean(item.toString(), Customer.class);
                            // Rows are collected off the UI thread and appended to listData in
                            // onPostExecute, where the adapter is notified.
                            mRows.add(customer);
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
            // Cleared before the generation check, so a dropped reply still lets the next scroll
            // start a load.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // The page is advanced only once a reply has been parsed.
                page++;
                // An empty page fixes total at the current size, so the next onLoad stops without
                // making a request.
                if (mRows.isEmpty()) {
                    total = listData.size(); // 已加载总数
                }
                listData.addAll(mRows);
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
}
