/*
 * Lets the user tick any number of customers from a paged, searchable server list and returns
 * their ids and names as comma-terminated strings. CustomerListTask posts a request for the shared
 * page and fuzzyMatchStr; onPostExecute appends the rows and advances page, and loadGeneration
 * discards answers from a replaced search. The caller may pass earlier choices in the custId
 * extra, and after every successful page those ids are ticked across all loaded rows. Tick state
 * lives in each Customer's selected flag, which onItemClick, the reset button and the adapter's
 * convert keep in line with the checkboxes.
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
import android.widget.Button;
import android.widget.CheckBox;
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
 * 功能描述：客户多勾选择
 */

public class CustomerHelpMultiChoiceActivity extends BaseActivity {

    /**
     * 0 until an empty page fixes it at the loaded row count; onLoad stops when listData.size()
     * equals it, and a new search resets it.
     */
    private int total;
    private EditText et_search;
    private ListView lv_cust;
    private Button btn_reset, btn_confirm;

    /**
     * Next page number to request; advanced only by a successful load of the current search.
     */
    private int page = 1;
    /**
     * Increased by each search; a task whose captured copy differs drops its answer.
     */
    private int loadGeneration;
    /**
     * fuzzyMatchStr stays null until the first search, so the first request has no fuzzyMatch key,
     * because org.json's put removes a key set to null. lastChoiceCustIds holds the caller's
     * comma-separated ids, or null when the extra is absent.
     */
    private String fuzzyMatchStr, lastChoiceCustIds;
    /**
     * Loaded customers; each one's selected flag decides whether its checkbox is ticked.
     */
    private List<Customer> listData = new ArrayList<>();
    private CommonAdapter<Customer> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cust_help_multi_choice);

        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = findViewById(R.id.common_search_tv_filter);
        et_search = findViewById(R.id.common_search_et_input);
        lv_cust = findViewById(R.id.installment_help_lv);
        btn_reset = findViewById(R.id.cust_multi_choice_btn_reset);
        btn_confirm = findViewById(R.id.cust_multi_choice_btn_confirm);

        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_customer_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);

        tv_title.setText("选择客户");

        // Read before the first load so the first page can already tick these customers.
        lastChoiceCustIds = getIntent().getStringExtra("custId");

        setListener();

        CustomerListTask task = new CustomerListTask();
        task.execute();
    }

    private void setListener() {
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        lv_cust.setOnScrollListener(this);
        lv_cust.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event == null && actionId != R.id.search) {
                        return false;
                    }
                    // A null event, from the IME search action, counts as a key release; for
                    // Enter, the down event is consumed by default and only the up event searches.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // All spaces are removed; empty input starts nothing and returns
                            // false.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (TextUtils.isEmpty(input)) {
                                break;
                            }
                            fuzzyMatchStr = input;
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Restarts paging for the new term and increases the generation.
                            // Clearing listData also drops every tick made so far, and only ids
                            // from lastChoiceCustIds are ticked again as pages arrive.
                            page = 1;
                            total = 0;
                            loadGeneration++;
                            if (mAdapter != null) {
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
        mAdapter = new CommonAdapter<Customer>(getApplicationContext(), listData, R.layout.item_cust_multi_choice_help) {
            @Override
            public void convert(ViewHolder viewHolder, Customer customer) {
                viewHolder.setText(R.id.item_installment_tv_name, customer.getHelpCode());
                viewHolder.setText(R.id.item_installment_tv_type, customer.getName());
                // Rows are recycled, so the checkbox is set from the model on every bind instead
                // of keeping a previous row's state.
                CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select);
                cb_choice.setChecked(customer.isSelected());
            }
        };
        lv_cust.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ibtn_back.getId()) {
            finish();
        } else if (viewId == btn_reset.getId()) {
            // Unticks only the rows loaded so far; lastChoiceCustIds is kept, so those ids are
            // ticked again when the next page loads.
            for (int i = 0; i < listData.size(); i++) {
                listData.get(i).setSelected(false);
            }
            mAdapter.notifyDataSetChanged();
        } else if (viewId == btn_confirm.getId()) {
            // Each selected id and name is followed by a comma, e.g. ids 12 and 15 give "12,15,".
            // With nothing ticked, both extras are empty strings and the result is still returned.
            StringBuilder custIds = new StringBuilder();
            StringBuilder custNames = new StringBuilder();
            boolean isSelected;
            // Only rows in listData count, so ticks made before the latest search are not
            // included.
            for (Customer customer : listData) {
                isSelected = customer.isSelected();
                if (isSelected) {
                    custIds.append(customer.getId()).append(",");
                    custNames.append(customer.getName()).append(",");
                }
            }
            Intent intent = new Intent();
            intent.putExtra("custIds", custIds.toString()); // 客户id集合
            intent.putExtra("custNames", custNames.toString()); // 客户名称集合
            setResult(Constants.CUSTOMER_HELP_CODE, intent);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Customer customer = (Customer) parent.getItemAtPosition(position);
        // The tapped row's ViewHolder comes from the view's tag; toggling its checkbox directly
        // updates that row without a full notifyDataSetChanged.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select);
        cb_choice.toggle();
        // The model copies the new checkbox state so the tick survives recycling through convert.
        customer.setSelected(cb_choice.isChecked());
        listData.set(position, customer);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Requests the next page only when the last row is visible, the list is idle and no load
        // is running.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Equals totalItemCount exactly when the last row is on screen, e.g. rows 30 to 39 visible
        // in a 40-row list give 40.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // If Constants.ROW were 20, a 47-row result loads 20, 20 and 7 rows, then an empty page
        // sets total to 47, and the next call only shows the toast.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            CustomerListTask task = new CustomerListTask();
            task.execute();
        }
    }

    /**
     * Parsed customers are collected on the background thread and added to listData in
     * onPostExecute, where the adapter is notified.
     */
    private class CustomerListTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private List<Customer> mNewData = new ArrayList<>();
        /**
         * Copied when the task is built on the UI thread, recording which search the task serves.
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
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("fuzzyMatch", fuzzyMatchStr);
                // Unlike the single-choice request, this one also sends isCustOrSupplier = 1.
                data.put("isCustOrSupplier", 1);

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
                // A blocking post on the background thread; any exception, including one from a
                // 200 answer that lacks returndata.data, is caught and yields false with no
                // message.
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject returnJson = new JSONObject(result);
                if (returnJson.getInt("resultcode") == 200) {
                    JSONArray jsonArray = returnJson.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null) {
                        Customer customer;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            customer = GsonUtils.gsonToBean(jsonObj.toString(), Customer.class);
                            mNewData.add(customer);
                        }
                    }
                    // true with no rows is a success, and onPostExecute treats the empty page as
                    // the end of the data.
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
            // Cleared before the stale check so a discarded answer does not block later loads.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnBool) {
                page++;
                if (mNewData.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mNewData);
                // Matching runs over every loaded row, not just the new page. With custId "12,15",
                // rows with id 12 or 15 are ticked, and any of them the user has unticked is
                // ticked again after each page load.
                if (lastChoiceCustIds != null) {
                    String[] custStrArr = lastChoiceCustIds.split(",");
                    for (int i = 0; i < listData.size(); i++) {
                        String custId = listData.get(i).getId();
                        for (String s : custStrArr) {
                            if (custId.equals(s)) {
                                listData.get(i).setSelected(true);
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // A failed load keeps page and the rows; a server message is shown long, otherwise
                // a generic error is shown short.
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
