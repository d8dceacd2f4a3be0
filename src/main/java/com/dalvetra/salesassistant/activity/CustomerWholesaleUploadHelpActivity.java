/*
 * Lets the user pick a channel customer linked to the supplier customer id from the "custId"
 * extra, using a paged, searchable server list, and returns the chosen row as the activity result.
 * CustomerListTask posts a thirdPartSupplierCustRelate/queryGrid request for the current page and
 * filter and appends the rows to listData, which are shown as third-party code and name. Scrolling
 * to the bottom while idle asks for the next page until an empty page sets total. A search resets
 * paging, clears the list and bumps loadGeneration so replies from older loads are dropped.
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
import com.dalvetra.salesassistant.domain.UploadCustomer;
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
 * <p>类描述：选择上传客户</p>
 * <p/>
 * <p>包名为{@link com.dalvetra.salesassistant.activity}</p>
 *
 * <p>工程名为{@link com.dalvetra.salesassistant}</p>
 */
public class CustomerWholesaleUploadHelpActivity extends BaseActivity {
    private String fuzzyMatchStr;
    /**
     * Supplier customer id from the launching intent. It is null if the extra is absent, and in
     * that case JSONObject.put leaves supplierCustId out of the request.
     */
    private String custId;
    /**
     * Next page to request. It starts at 1, is reset by a search and is advanced after each
     * successful reply.
     */
    private int page = 1;
    private EditText et_search;
    private ListView lv_installment;
    private List<UploadCustomer> listData = new ArrayList<UploadCustomer>();
    private CommonAdapter<UploadCustomer> mAdapter;
    /**
     * Size at which paging stops, set when a page comes back empty. Example: 20 plus 15 rows and
     * then an empty page give 35. It is zero at start and after a search.
     */
    private int total;
    /**
     * Bumped by each search. A task whose copied value differs ignores its reply.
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
        // Clears any hint the layout sets.
        et_search.setHint(null);
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        tv_title.setText("选择上传客户");
        tv_left_title.setText("渠道客户编码");
        tv_right_title.setText("渠道客户名称");

        // Read before the first task starts, because that task's doInBackground sends this id.
        custId = getIntent().getStringExtra("custId");
        setListener();

        new CustomerListTask().execute();
    }

    private void setListener() {
        lv_installment.setOnScrollListener(this);
        lv_installment.setOnItemClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action, which comes without a KeyEvent, or Enter with a
                // non-null KeyEvent starts a search.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    // A null event counts as key up. An Enter key down is consumed without
                    // searching, so one press runs one load.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // Spaces are removed everywhere, e.g. "a b" becomes "ab". Blank input
                            // returns false and keeps the current list.
                            String input = et_search.getText().toString().replace(" ", "");
                            if (!TextUtils.isEmpty(input)) {
                                fuzzyMatchStr = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                page = 1;
                                total = 0;
                                // Makes every task started before this search discard its reply.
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

        // Rows show the third-party customer code and name under the headers set in onCreate.
        mAdapter = new CommonAdapter<UploadCustomer>(getApplicationContext(), listData, R.layout.item_installment_help) {
            @Override
            public void convert(ViewHolder viewHolder, UploadCustomer customer) {
                viewHolder.setText(R.id.item_installment_tv_name, customer.getThirdSupplierCustCode());
                viewHolder.setText(R.id.item_installment_tv_type, customer.getThirdSupplierCustName());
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
        // The row is returned directly with CUSTOMER_UPLOAD_TAG_HELP_CODE under the
        // "UploadCustomer" extra; no further request is made.
        UploadCustomer customer = (UploadCustomer) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("UploadCustomer", customer);
        setResult(Constants.CUSTOMER_UPLOAD_TAG_HELP_CODE, it);
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling has stopped with the last item visible. isLoading blocks
        // loads from overlapping.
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
        // Position just past the last visible row; it equals totalItemCount when the bottom row is
        // on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // 加载更多
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new CustomerListTask().execute();
        }
    }

    private class CustomerListTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;

        private String mResultMsg;

        private List<UploadCustomer> mPageData = new ArrayList<UploadCustomer>();
        /**
         * Captured on the UI thread when the task is created, so it reflects the search that was
         * current at that moment.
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
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("fuzzyMatch", fuzzyMatchStr);
                // Query filters: all third parties, the current search text and the supplier
                // customer id from the intent.
                dataParams.put("thirdPartCode", "all");
                dataParams.put("supplierCustId", custId);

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
                jsonObject.put("requrl", "thirdPartSupplierCustRelate/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Runs off the UI thread. A network or parse exception returns false without a
                // message, which gives the generic toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page still counts as success, so onPostExecute sees no rows and
                    // fixes total.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            UploadCustomer customer = GsonUtils.gsonToBean(item.toString(), UploadCustomer.class);
                            mPageData.add(customer);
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
            // Cleared ahead of the generation check, so a dropped reply does not block later
            // scroll loads.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // Incremented only after a page was read, so a failure while reading rows asks
                // for the same page again.
                page++;
                // A page with no rows marks the end: total takes the current size and onLoad stops
                // making requests.
                if (mPageData.isEmpty()) {
                    total = listData.size(); // 已加载总数
                }
                listData.addAll(mPageData);
                mAdapter.notifyDataSetChanged();
            } else {
                // No server message means the request or the parsing failed.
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
