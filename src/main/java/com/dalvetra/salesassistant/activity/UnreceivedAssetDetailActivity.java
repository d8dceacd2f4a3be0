/*
 * Shows one customer's receivable transactions for the date range and filters chosen on the
 * unreceived search screen, loading them page by page. onCreate fills the header from the intent
 * and the selected search row, binds the list adapter and runs the first DetailTask. Scrolling to
 * the bottom then calls onLoad, which starts another DetailTask until listData holds total rows.
 * Each task posts one page request with the saved filters and the shared page counter, and
 * collects that page's rows off the main thread. Its onPostExecute appends the rows, updates total
 * and the receivable summary, and clears isLoading.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.CheckAccountDetail;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.UnreceivedSearch;
import com.dalvetra.salesassistant.util.ArithUtils;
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
 * 未收款明细：未收款查询中一个客户在同一日期范围和筛选条件下的往来明细
 */
public class UnreceivedAssetDetailActivity extends BaseActivity {

    private ListView lv_detail;
    /**
     * Both totals come from the server's report summary, not from adding up the loaded rows, so
     * they cover all pages even before the list is fully scrolled.
     */
    private TextView tv_totalIncrease;
    private TextView tv_totalReduce;

    /**
     * These filter values are copied from the intent extras and resent unchanged with every page
     * request. An extra that is absent stays null, and org.json's put removes a key whose value is
     * null, so that filter is left out of the request.
     */
    private String dateStart;
    private String dateEnd;
    private String companyCode;
    private String companyTypeId;
    private String salesId;
    private String channelAreaCode;
    private String custTypeId;
    private String custId;

    private CommonAdapter<CheckAccountDetail> mAdapter;
    /**
     * Rows loaded so far. It is only changed in onPostExecute on the main thread, right before
     * notifyDataSetChanged.
     */
    private List<CheckAccountDetail> listData = new ArrayList<>();
    /**
     * Next page number to request. It starts at 1 and is advanced only inside a 200 response, so a
     * request that fails on the network is asked for again on the next load.
     */
    private int page = 1;
    /**
     * Row count reported by the server, which onLoad compares with listData.size() to decide
     * whether more pages remain. It stays 0 until the first response, but the first page is
     * started directly from onCreate, not through onLoad.
     */
    private int total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unreceived_asset_detail);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("未收款明细");

        TextView tv_dataRange = (TextView) findViewById(R.id.unreceived_detail_tv_data_range);
        TextView tv_cust = (TextView) findViewById(R.id.unreceived_detail_tv_cust);
        TextView tv_manager = (TextView) findViewById(R.id.unreceived_detail_tv_manager);
        TextView tv_contactPhone = (TextView) findViewById(R.id.unreceived_detail_tv_contact_phone);
        TextView tv_salesman = (TextView) findViewById(R.id.unreceived_detail_tv_salesman);
        TextView tv_amounts = (TextView) findViewById(R.id.unreceived_detail_tv_amounts);
        TextView tv_unreceived = (TextView) findViewById(R.id.unreceived_detail_tv_unreceived);
        tv_totalIncrease = (TextView) findViewById(R.id.unreceived_detail_tv_receivable_increase);
        tv_totalReduce = (TextView) findViewById(R.id.unreceived_detail_tv_receivable_reduce);
        lv_detail = (ListView) findViewById(R.id.unreceived_detail_lv);

        Intent it = getIntent();
        dateStart = it.getStringExtra("dateStart");
        dateEnd = it.getStringExtra("dateEnd");
        companyCode = it.getStringExtra("companyCode");
        companyTypeId = it.getStringExtra("companyTypeId");
        salesId = it.getStringExtra("salesId");
        channelAreaCode = it.getStringExtra("channelAreaCode");
        custTypeId = it.getStringExtra("custTypeId");
        custId = it.getStringExtra("custId");
        // Null when the extra was not passed, in which case the header shows only the date range.
        UnreceivedSearch cust = (UnreceivedSearch) it.getSerializableExtra("cust");

        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        // 客户信息取自查询列表的这一行
        if (cust != null) {
            tv_cust.setText(cust.getCustName());
            tv_manager.setText(cust.getManager());
            tv_contactPhone.setText(cust.getContactPhone());
            tv_salesman.setText(cust.getSalesName());
            tv_amounts.setText(ArithUtils.format4(2, cust.getAmounts()));
            tv_unreceived.setText(ArithUtils.format4(2, cust.getUnSettleAmounts()));
        }

        mAdapter = new CommonAdapter<CheckAccountDetail>(getApplicationContext(), listData, R.layout.item_check_account_search_detail) {
            @Override
            public void convert(ViewHolder viewHolder, CheckAccountDetail checkAccountDetail) {
                viewHolder.setText(R.id.item_check_account_detail_company, checkAccountDetail.getCompanyName());
                viewHolder.setText(R.id.item_check_account_detail_date, checkAccountDetail.getBusinessDate());
                viewHolder.setText(R.id.item_check_account_detail_bill_type, checkAccountDetail.getBillTypeName());
                viewHolder.setText(R.id.item_check_account_detail_bill_id, checkAccountDetail.getBillId());
                viewHolder.setText(R.id.item_check_account_detail_salesman, checkAccountDetail.getSaleName());
                viewHolder.setText(R.id.item_check_account_detail_payable_increase, ArithUtils.format5(2, checkAccountDetail.getPayableIncrease()));
                viewHolder.setText(R.id.item_check_account_detail_payable_reduce, ArithUtils.format5(2, checkAccountDetail.getPayableReduce()));
                viewHolder.setText(R.id.item_check_account_detail_receivable_increase, ArithUtils.format5(2, checkAccountDetail.getReceivableIncrease()));
                viewHolder.setText(R.id.item_check_account_detail_receivable_reduce, ArithUtils.format5(2, checkAccountDetail.getReceivableReduce()));
                //产品标志为0时显示产品信息
                if (checkAccountDetail.getProductTag() == 0) {
                    // Both branches set the product block's visibility, so a row's look depends
                    // only on its own item and not on what that view showed before.
                    viewHolder.getView(R.id.item_check_account_detail_llyt_product).setVisibility(View.VISIBLE);
                    viewHolder.setText(R.id.item_check_account_detail_tv_product, checkAccountDetail.getProductFullName());
                    String unitPrice = ArithUtils.format5(2, checkAccountDetail.getUnitPrice());
                    // Quantity and unit price are joined by "X"; for example, a quantity of 3
                    // gives text starting with "3X", followed by the price as formatted by
                    // format5.
                    viewHolder.setText(R.id.item_check_account_detail_tv_total, checkAccountDetail.getQty() + "X" + unitPrice);
                } else {
                    viewHolder.getView(R.id.item_check_account_detail_llyt_product).setVisibility(View.GONE);
                }
            }
        };
        lv_detail.setAdapter(mAdapter);
        // The activity itself is the scroll listener: onScroll records the last visible position
        // and the total, and onScrollStateChanged uses them to decide when to page.
        lv_detail.setOnScrollListener(this);

        // The first page is loaded here without going through onLoad and without setting
        // isLoading.
        new DetailTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_ibtn_back) {
            finish();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More rows load only once the list has stopped scrolling with its last row on screen. For
        // example, with 20 rows and rows 12 to 19 showing, lastVisibleItem is 12 + 8 = 20, which
        // equals totalItemCount.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            // isLoading is set before onLoad and cleared in onPostExecute or in onLoad's "all
            // loaded" branch. Repeated idle events at the bottom therefore start no second request
            // from this path while one is running.
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // When every row has arrived, no task will run to clear the flag, so it is cleared here.
        // For example, with total 45 and 45 rows loaded, only the toast is shown.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new DetailTask().execute();
        }
    }

    /**
     * 客户往来明细
     */
    private class DetailTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Server message for a non-200 result. It stays null after an exception, which selects the
         * generic error toast.
         */
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private PageInfo pageInfo;
        /**
         * This page's rows are gathered here in the background and appended to listData only on
         * the main thread.
         */
        private List<CheckAccountDetail> newData = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("reportUrl", "web/report/report.jsp?type=checkAccountDetail");
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);
                companyBizObj.put("companyTypeId", companyTypeId);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject custBizObj = new JSONObject();
                custBizObj.put("channelAreaCode", channelAreaCode);
                custBizObj.put("custTypeId", custTypeId);
                dataObj.put("custBiz", custBizObj);

                // 往来单位即该客户
                JSONObject supplierCustBizObj = new JSONObject();
                supplierCustBizObj.put("salesId", salesId);
                supplierCustBizObj.put("supplierId", custId);
                dataObj.put("supplierCustBiz", supplierCustBizObj);

                JSONObject pageObj = new JSONObject();
                // The page number plus Constants.ROW as the page size; the server splits the
                // detail rows by these.
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                JSONObject sysParamsObj = new JSONObject();
                sysParamsObj.put("gsdm", MainActivity.gsdm);
                sysParamsObj.put("platform", "003");
                sysParamsObj.put("token", MainActivity.token);
                sysParamsObj.put("userid", MainActivity.userId);

                JSONObject bizParamsObj = new JSONObject();
                bizParamsObj.put("data", dataObj);
                bizParamsObj.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "payable/reportCheckAccountDetail");
                jsonObject.put("bizparams", bizParamsObj);
                jsonObject.put("sysparams", sysParamsObj);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // The counter moves on as soon as the result code is 200, before the page body
                    // is parsed. If parsing later throws, the task returns false, but the counter
                    // has already advanced.
                    page++;
                    JSONObject pageObject = json.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(pageObject.toString(), PageInfo.class);
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page sets total to the rows already held, which marks the list
                    // complete. onPostExecute then replaces total with the server's totalcount
                    // whenever the page object was parsed.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        total = listData.size();
                        return true;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        newData.add(GsonUtils.gsonToBean(item.toString(), CheckAccountDetail.class));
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
            // Cleared whether or not the request succeeded, so the next scroll to the bottom can
            // try again.
            isLoading = false;

            if (success) {
                listData.addAll(newData);
                mAdapter.notifyDataSetChanged();
                if (pageInfo != null) {
                    // Read from every successful response, so the count follows the server if it
                    // changes between pages.
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    // With no summary entries, the header totals keep their previous text.
                    if (reportSummaryInfo == null || reportSummaryInfo.size() == 0) {
                        return;
                    }
                    // 汇总信息
                    for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
                        String fieldDispalyName = reportInfoBean.getFieldDispalyName();
                        double summaryValue = reportInfoBean.getSummaryValue();
                        // Summary entries are matched by their display name. Only the
                        // receivable-increase and receivable-reduce entries are shown, and any
                        // other entry is ignored.
                        if ("应收增加".equals(fieldDispalyName)) {
                            tv_totalIncrease.setText(ArithUtils.format4(2, summaryValue));
                        } else if ("应收减少".equals(fieldDispalyName)) {
                            tv_totalReduce.setText(ArithUtils.format4(2, summaryValue));
                        }
                    }
                }
            } else {
                // An empty message covers both an exception and a non-200 result that has no text.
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
