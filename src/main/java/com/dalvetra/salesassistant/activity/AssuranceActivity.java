/*
 * Lets the user pick an assurance service product for the row and assurance kind named by the
 * caller, then returns that product's details as the activity result. Rows come from the
 * "assurance/queryGrid" endpoint one page at a time through AssuranceListTask. The first page
 * loads in onCreate, a keyboard search restarts from page 1, and scrolling to the bottom while
 * idle pulls the next page through onLoad. These paths share page, total, listData and
 * loadGeneration. Tapping a row starts ProductUnitPriceTask, which asks
 * "product/getProductUnitPrice" for a price and, if that succeeds, sets the result and finishes.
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
import com.dalvetra.salesassistant.domain.Product;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssuranceActivity extends BaseActivity {

    private EditText et_search;
    private ListView lv_assurance;
    /**
     * Row index from the caller's "index" extra, -1 if absent. It is sent back both as an extra
     * and as the result code.
     */
    private int index;
    /**
     * Assurance kind from the "whichHelp" extra, -1 if absent; it is echoed back unchanged in the
     * result.
     */
    private int whichHelp;
    /**
     * Search text with its spaces removed. It is null until the first search, and org.json's put
     * drops a null value, so the first load sends no fuzzyMatch key.
     */
    private String fuzzyMatchStr;
    /**
     * Next page number to request; it advances only when a page comes back.
     */
    private int page = 1;
    /**
     * Set to the list size only when a page returns empty, and 0 until then; onLoad compares it
     * with listData.size() to decide whether to fetch more.
     */
    private int total;//总条数
    /**
     * Raised by each search. Every AssuranceListTask copies it when created and drops its answer
     * if the value has since moved on.
     */
    private int loadGeneration;
    /**
     * Backing list of mAdapter; a new search clears it and each received page is appended to it.
     */
    private List<Product> listData = new ArrayList<>();
    private CommonAdapter<Product> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assurance);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_assurance = (ListView) findViewById(R.id.assurance_help_lv);

        //隐藏扫描按钮
        ibtn_scan.setVisibility(View.GONE);

        et_search.setHint(getString(R.string.search_box_assurance_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);

        String menuName = getIntent().getStringExtra("menuName");
        tv_title.setText(menuName + "选择保障服务");
        //当前的索引index,选择完保障服务以后随结果返回
        index = getIntent().getIntExtra("index", -1);
        //选择的是哪一种保障,随结果返回
        whichHelp = getIntent().getIntExtra("whichHelp", -1);

        // setListener creates mAdapter, which the first task's onPostExecute notifies, so it runs
        // before that task starts.
        setListener();

        // 请求网络数据
        new AssuranceListTask().execute();
    }

    private void setListener() {
        // 设置listView滚动监听--加载更多
        lv_assurance.setOnScrollListener(this);
        // 设置listView条目点击事件
        lv_assurance.setOnItemClickListener(this);

        // 设置EditText的键盘事件
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // The action id is compared with the R.id.search resource id and with IME_NULL,
                // which an Enter key delivers.
                if (actionId == R.id.search
                    || actionId == EditorInfo.IME_NULL) {
                    // Soft-keyboard search actions arrive with a null event and start a query at
                    // once. Key events start a query only on ACTION_UP, so one key press does not
                    // fire the query twice.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        // 输入法的弹起事件
                        case KeyEvent.ACTION_UP:
                            // 获取搜索关键字
                            fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                            // 关闭输入法
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Resetting page, total and the list makes the search start again from
                            // page 1. Raising the generation makes any load still running for the
                            // old text discard its answer.
                            page = 1;
                            total = 0;
                            loadGeneration++;
                            if (mAdapter != null) {
                                listData.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            // 进行查询
                            new AssuranceListTask().execute();
                            break;
                    }
                    // Every key event is consumed, including ACTION_DOWN, so the EditText does
                    // not also act on the key. A soft-keyboard action is consumed as well.
                    result = true;
                }
                return result;
            }
        });

        // 设置adapter
        mAdapter = new CommonAdapter<Product>(getApplicationContext(), listData, R.layout.item_assurance_help) {
            @Override
            public void convert(ViewHolder viewHolder, Product product) {
                // Each row shows the product's full name and its mbUnitPrice passed through
                // ArithUtils.format4 with 2.
                viewHolder.setText(R.id.item_assurance_tv_name, product.getFullName());
                viewHolder.setText(R.id.item_assurance_tv_price,
                    ArithUtils.format4(2, product.getMbUnitPrice()));
            }
        };
        lv_assurance.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    //根据点击条目查询单价(保障类型单价) 返回页面product
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition reads from mAdapter, so this is the Product in listData at that
        // position.
        Product product = (Product) parent.getItemAtPosition(position);
        // The price lookup runs off the UI thread, and the chosen product is returned only once
        // that lookup succeeds.
        new ProductUnitPriceTask(product).execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 监听滚动状态的改变，SCROLL_STATE_IDLE为停止状态
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            // 处理数据
            if (!isLoading) {
                isLoading = true;
                // isLoading is cleared in AssuranceListTask.onPostExecute, or in onLoad when it
                // shows the "all loaded" toast instead of starting a task.
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 滚动时一直调用
        // firstVisibleItem 第一个可见条目索引
        // visibleItemCount 可见条目总数
        // totalItemCount 总条目个数
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        //判断是否加载完数据
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new AssuranceListTask().execute();
        }
    }

    //点具体保障后查询单价(保障类型单价),返回页面
    private class ProductUnitPriceTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private Product product;
        private String mResultMsg;

        /**
         * Server price already passed through ArithUtils.format4; it stays null if the reply has
         * no unitPrice.
         */
        private String unitPrice;//保障类型单价
        /**
         * Stays null when the reply has no policyProductId and is then sent back as a null extra.
         */
        private String policyProductId;//保单商品ID

        private ProductUnitPriceTask(Product product) {
            this.product = product;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is dismissed in onPostExecute on both success and failure.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {
                // 商品基本信息
                JSONObject dataObj = new JSONObject();
                // The request carries today's date, the product id and MainActivity's company id;
                // sysparams carry the shared session values.
                dataObj.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));

                JSONObject productBiz = new JSONObject();
                productBiz.put("productId", product.getId());
                dataObj.put("productBiz", productBiz);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                dataObj.put("companyBiz", companyBiz);
                /*************公参********************/
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                /**********************************************/

                bizParams.put("data", dataObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/getProductUnitPrice");//这里传递请求后台接口。
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);//这里是固定公参
                //使用POST方法
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Other codes keep the server's resultmsg
                // for the toast, while an exception leaves mResultMsg null so the generic message
                // is shown.
                if (json.getInt("resultcode") == 200) {
                    JSONObject returnData = json.getJSONObject("returndata").getJSONObject("data");
                    String key = "unitPrice";
                    // Both keys are optional, and a missing key leaves its field null instead of
                    // failing the task.
                    if (returnData.has(key)) {
                        unitPrice = ArithUtils.format4(2, returnData.getDouble(key));
                    }
                    key = "policyProductId";
                    if (returnData.has(key)) {
                        policyProductId = returnData.getString(key);
                    }
                    result = true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            if (result) {
                //明细最后一列显示保障类型单价,若无则是商品的单价.
                String mbUnitPrice = ArithUtils.format4(2, product.getMbUnitPrice());
                // A server price that is absent or formats to "0.00" falls back to the product's
                // own mbUnitPrice. For example, a returned 0 becomes "0.00", so the list price is
                // used.
                if (unitPrice != null && !unitPrice.equals("0.00")) {
                    mbUnitPrice = unitPrice;
                }
                Intent it = new Intent();
                it.putExtra("index", index);
                it.putExtra("whichHelp", whichHelp);
                it.putExtra("productId", product.getId());
                it.putExtra("productFullName", product.getFullName());
                it.putExtra("mbUnitPrice", mbUnitPrice);
                // 添加换购时的单价
                it.putExtra("cashUnitPrice", ArithUtils.format4(2, product.getCashUnitPrice()));
                // 获取零售界面展示标识
                it.putExtra("retailDisplayTag", product.getRetailDisplayTag());
                it.putExtra("policyProductId", policyProductId);
                // The result code is the caller's index (-1 if none was passed), so the caller
                // tells rows apart by result code rather than by RESULT_OK.
                setResult(index, it);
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

    //查询保障类型产品列表
    private class AssuranceListTask extends AsyncTask<Void, Void, List<Product>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Captured when the task object is built on the UI thread, before execute, so it reflects
         * the search in effect at that moment.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            // null signals a failure, while an empty list means the server had no more rows;
            // onPostExecute handles the two cases differently.
            List<Product> result = null;
            try {
                /*************bizParams 业务参数********************/
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");

                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("fuzzyMatch", fuzzyMatchStr);

                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                // pageno is read from page when the task runs, so it names the page after the last
                // one received.
                pageObj.put("pagesize", Constants.ROW);
                /*************公参********************/
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                /*********************************************************/

                bizParams.put("data", dataObj);
                bizParams.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "assurance/queryGrid");//这里传递请求后台接口。
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);//这里是固定公参
                //使用POST方法
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    List<Product> list = new ArrayList<>();
                    JSONObject returnObject = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        //有数据
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            // Gson maps each array element to a Product from its JSON text.
                            Product product = GsonUtils.gsonToBean(item.toString(), Product.class);
                            list.add(product);
                        }
                    }
                    result = list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Product> returnDataList) {
            // The dialog is dismissed and isLoading cleared before the generation check, so a
            // dropped answer still lets scroll loading resume.
            loadingDialog.dismiss();
            // 设置正在加载更多为false
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // The page advances only after a page was read, so a failed page is asked for
                // again on the next request.
                page++;
                // An empty page fixes total at the current list size, which makes onLoad stop
                // requesting.
                if (returnDataList.isEmpty()) {
                    //没有数据
                    total = listData.size();
                } else {
                    listData.addAll(returnDataList);
                    mAdapter.notifyDataSetChanged();
                }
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
