/*
 * Shows one grouped result of a profit query as a paged list of detail rows, with totals for
 * quantity, cost, amount and profit. onCreate copies the query filters from the launching Intent
 * into fields and starts ProfitSearchDetailTask for the first page. Scrolling to the end of the
 * list calls onLoad, which starts another task unless every row the server counted is already
 * shown. Each task builds the JSON request from the shared filter fields and page, posts it off
 * the UI thread, and in onPostExecute updates the totals and appends rows to listData, which the
 * adapter reads directly.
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
import com.dalvetra.salesassistant.adapter.ProfitSearchDetailAdapter;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.ProfitDetail;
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
 * 利润查询明细
 */
public class ProfitSearchDetailActivity extends BaseActivity {

    /**
     * The four total views are rewritten from the server's summary on every successful page; they
     * are not summed here.
     */
    private ListView lv_detail;
    private TextView tv_totalQty;
    private TextView tv_totalCost;
    private TextView tv_totalAmount;
    private TextView tv_totalProfit;

    /**
     * Created on the first non-empty page and bound to listData itself, so later pages only need
     * notifyDataSetChanged.
     */
    private ProfitSearchDetailAdapter adapter;
    /**
     * Every row loaded so far, in page order; this class only appends to it and never clears it.
     */
    private List<ProfitDetail> listData = new ArrayList<>();

    /**
     * Next page to request. It starts at 1 and the task raises it once the server answers with
     * result code 200, so a request the server refuses, or one that fails before its reply is
     * read, asks for the same page again.
     */
    private int page = 1; // 页码
    /**
     * Row count from the page info of the latest successful answer. It is written on the
     * background thread and compared with listData.size() in onLoad.
     */
    private int total; // 总数
    /**
     * This and the filter fields below are copied from the Intent in onCreate and sent unchanged
     * with every page request. An extra that was not supplied stays null, and org.json's put
     * removes a key whose value is null, so that key is left out of the request.
     */
    private String groupType; // 分组类型
    private String dateStart; // 开始日期
    private String dateEnd; // 结束日期
    private String companyCode; // 公司编号
    private String categoryCode; // 品类编号
    private String brandId; // 品牌编号
    private String productId; // 单品编号
    private String salesId; // 业务员编号
    private String productName; // 商品名称
    private String fuzzyMatch; // 模糊匹配
    private String saleType; // 销售类别
    private String billType; // 单据类型
    private String billId; // 单据主键
    private String saleInsuranceCalWay;// 保费计算方式
    private String mbPackTag; // 商品包
    private String channelAreaCode; // 渠道地区编号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_search_detail);

        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        TextView tv_groupName = findViewById(R.id.profit_search_detail_tv_group);
        TextView tv_dateRange = findViewById(R.id.profit_search_detail_tv_date);
        lv_detail = findViewById(R.id.profit_search_detail_lv);
        tv_totalQty = findViewById(R.id.profit_search_detail_tv_qty);
        tv_totalCost = findViewById(R.id.profit_search_detail_tv_cost);
        tv_totalAmount = findViewById(R.id.profit_search_detail_tv_amount);
        tv_totalProfit = findViewById(R.id.profit_search_detail_tv_profit);

        ibtn_back.setOnClickListener(this);
        lv_detail.setOnScrollListener(this);

        tv_title.setText("利润查询明细");

        // The caller supplies the filters as string extras; groupTypeName and name only build the
        // heading and are not sent.
        Intent it = getIntent();
        groupType =it.getStringExtra("groupType");
        dateStart = it.getStringExtra("dateStart");
        dateEnd = it.getStringExtra("dateEnd");
        String groupTypeName = it.getStringExtra("groupTypeName");
        String groupName = it.getStringExtra("name");
        productId = it.getStringExtra("productId");
        companyCode = it.getStringExtra("companyCode");
        categoryCode = it.getStringExtra("categoryCode");
        brandId = it.getStringExtra("brandId");
        productName = it.getStringExtra("productName");
        salesId = it.getStringExtra("salesId");
        fuzzyMatch = it.getStringExtra("fuzzyMatch");
        saleType = it.getStringExtra("saleType");
        billType = it.getStringExtra("billType");
        billId = it.getStringExtra("billId");
        saleInsuranceCalWay = it.getStringExtra("saleInsuranceCalWay");
        mbPackTag = it.getStringExtra("mbPackTag");
        channelAreaCode = it.getStringExtra("channelAreaCode");

        tv_dateRange.setText(getString(R.string.date_search_range2, dateStart, dateEnd));
        tv_groupName.setText(groupTypeName + "：" + groupName);

        // Loads page 1 at once; later pages come only through scroll-triggered onLoad.
        new ProfitSearchDetailTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the list is idle with its last item on screen and no task is
        // running. isLoading is set before onLoad so repeated idle events cannot start a second
        // task; it is cleared in onPostExecute, or in onLoad when nothing is left.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position. For example, first row 15 with 5 visible gives 20,
        // which equals a totalItemCount of 20 when the end of the list is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Stops only after at least one page has succeeded and the loaded rows match the reported
        // total. For example, pages of 20, 20 and 5 rows against a totalcount of 45 leave page at
        // 4 and size at 45, so a toast is shown and no request is made. While page is still 1, a
        // request is always sent.
        if (page > 1 && listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        }else{
            new ProfitSearchDetailTask().execute();
        }
    }

    /**
     * One page request: it shows a loading dialog, builds and posts the request in the background,
     * then applies the answer on the UI thread. A new instance is created for each load, because
     * an AsyncTask runs only once.
     */
    private class ProfitSearchDetailTask extends AsyncTask<Void, Void, List<ProfitDetail>> {

        private LoadingDialog loadingDialog;
        /**
         * The server's message when the result code is not 200. It stays null after an exception,
         * which selects the generic error toast.
         */
        private String mResultMsg;
        /**
         * Page block of the latest successful answer, kept so onPostExecute can read its summary
         * list.
         */
        private PageInfo pageInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * Returns the parsed rows, possibly none, on result code 200, and null on any other code
         * or any exception; onPostExecute treats null as failure.
         */
        @Override
        protected List<ProfitDetail> doInBackground(Void... params) {
            try {
                // 接口请求参数-业务参数-查询条件
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("reportUrl", "web/report/report.jsp?type=profitDetail");
                dataParams.put("dateStart", dateStart);
                dataParams.put("dateEnd", dateEnd);
                dataParams.put("fuzzyMatch", fuzzyMatch);
                dataParams.put("salesId", salesId);
                dataParams.put("billType", billType);
                dataParams.put("billId", billId);
                dataParams.put("saleInsuranceCalWay", saleInsuranceCalWay);
                // When the sale type is 全部, the saleType key is left out entirely instead of being
                // sent with that value.
                if (!"全部".equals(saleType)) {
                    dataParams.put("saleType", saleType);
                }
                // Without a group type, the request falls back to grouping by full_name.
                if (TextUtils.isEmpty(groupType)) {
                    dataParams.put("groupType", "full_name");
                } else {
                    dataParams.put("groupType", groupType);
                }

                // Company, product and customer filters go in nested objects under companyBiz,
                // productBiz and custBiz; productId is sent as productFullName.
                JSONObject companyParams = new JSONObject(); // 公司
                companyParams.put("companyCode", companyCode);
                dataParams.put("companyBiz", companyParams);

                JSONObject productParams = new JSONObject(); // 商品
                productParams.put("productCategoryCode", categoryCode);
                productParams.put("productBrandId", brandId);
                productParams.put("productName", productName);
                productParams.put("productFullName", productId);
                productParams.put("mbPackTag", mbPackTag);

                dataParams.put("productBiz", productParams);

                JSONObject custParams = new JSONObject(); // 客户
                custParams.put("channelAreaCode", channelAreaCode);
                dataParams.put("custBiz", custParams);

                // 接口请求参数-page
                JSONObject pageParams = new JSONObject();
                // Requests page number page with Constants.ROW rows per page; the page block in
                // the reply carries the totalcount read below.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                // 接口请求参数-系统参数
                JSONObject sysParams = new JSONObject();
                // Session values held in static fields of MainActivity are read when the request
                // is built.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // 接口请求参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);

                // 接口请求地址
                JSONObject jsonObject = new JSONObject();
                // The posted body wraps the endpoint path, the business parameters and the system
                // parameters in one object.
                jsonObject.put("requrl", "profit/reportProfitDetail");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // 请求网络
                String response = OkHttpUtils.post(1, jsonObject.toString());

                // A reply that is not JSON or has no resultcode throws here and ends in the catch,
                // which returns null.
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // The page counter moves on before the rows are parsed.
                    page++;
                    List<ProfitDetail> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    JSONObject pageObj = json.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(pageObj.toString(), PageInfo.class);
                    // total is refreshed from every successful answer, so the end check in onLoad
                    // uses the latest count.
                    total = pageInfo.getTotalcount();
                    for (int i=0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = jsonArray.getJSONObject(i);
                        ProfitDetail profitDetail = GsonUtils.gsonToBean(jsonItem.toString(), ProfitDetail.class);
                        list.add(profitDetail);
                    }
                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ProfitDetail> returnDataList) {
            // The dialog is dismissed and isLoading cleared on every outcome, so a failed load
            // does not block the next scroll-triggered load.
            loadingDialog.dismiss();
            isLoading = false;
            if (returnDataList != null) {
                // Totals are picked from the server's summary list by field name. qty is formatted
                // by subZeroAndDot3; amount, profit and costAmount are formatted by format4 with
                // 2; any other field name is ignored.
                if(pageInfo != null){
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo =  pageInfo.getReportSummaryInfo();
                    if(reportSummaryInfo != null){
                        for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo){
                            String fieldName = reportSummaryInfoBean.getFieldName();
                            if("qty".equals(fieldName)){
                                tv_totalQty.setText(ArithUtils.subZeroAndDot3(reportSummaryInfoBean.getSummaryValue()));
                            }else if("amount".equals(fieldName)){
                                tv_totalAmount.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }else if("profit".equals(fieldName)){
                                tv_totalProfit.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }else if("costAmount".equals(fieldName)){
                                tv_totalCost.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }
                        }
                    }
                }
                // An empty successful page leaves the list and adapter as they are, although page
                // has already advanced.
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    if (adapter == null) {
                        adapter = new ProfitSearchDetailAdapter(ProfitSearchDetailActivity.this, listData);
                        lv_detail.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (TextUtils.isEmpty(mResultMsg)) {
                // 请求出错
                BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
            } else {
                // 请求结果不为空,自定义提示
                BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        /**
         * Cancellation does nothing here; the dialog is dismissed only in onPostExecute.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
