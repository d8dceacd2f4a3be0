/*
 * Presents a searchable, paged list of package products from the server. When one is tapped, it
 * looks up that product's unit price and hands the choice back to the calling screen. onCreate
 * reads the caller's extras, setListener wires the search box, list scrolling and row clicks, and
 * the first CombosListTask starts straight away. Each CombosListTask posts one page request and
 * appends the rows; scrolling to the bottom while idle starts the next page, and isLoading keeps
 * to one page request at a time. A new search resets page, total and the list and raises
 * loadGeneration so that answers of older tasks are dropped, while a row tap runs
 * ProductUnitPriceTask, which closes the screen with a result only when the price request
 * succeeds.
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

public class CombosActivity extends BaseActivity {

    /**
     * Search text with every space removed; null until the first search, and sent as fuzzyMatch
     * with each page request.
     */
    private String fuzzyMatchStr;
    private CommonAdapter<Product> mAdapter;
    private EditText et_search;
    private ListView lv_combos;
    private List<Product> listData;
    /**
     * One-based number of the next page to request; it rises after every successful list answer,
     * empty or not, and a search puts it back to 1.
     */
    private int page;
    /**
     * total is the row count at which paging stops, fixed only when an empty page arrives; index
     * and whichHelp come from the caller's extras and are passed back unchanged in the result.
     */
    private int total, index, whichHelp;
    /**
     * Raised by each search; a list task keeps the value it saw when created and ignores its
     * answer if the two differ.
     */
    private int loadGeneration;
    /**
     * schemeId picks the list endpoint and is sent as schemaId when not empty; ccId is sent with
     * every page request.
     */
    private String schemeId, ccId;
    private String businessDate;

    /**
     * page starts at 1 and listData exists before setListener passes it to the adapter, which is
     * built over this same list that the tasks later fill and the search clears.
     */
    public CombosActivity() {
        super();
        page = 1;
        listData = new ArrayList<Product>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combos);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        TextView tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_combos = (ListView) findViewById(R.id.combos_help_lv);
        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint(getString(R.string.search_box_combos_prompt));
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);

        String menuName = getIntent().getStringExtra("menuName");
        tv_title.setText(menuName + "选择套餐");

        Intent intent = getIntent();
        // A missing extra gives -1 for these two and null for the two string extras below.
        index = intent.getIntExtra("index", -1);
        whichHelp = intent.getIntExtra("whichHelp", -1);
        ccId = intent.getStringExtra("ccId");
        schemeId = intent.getStringExtra("schemeId");

        setListener();
        // The first page loads at once with no search text, so the list is filled before the user
        // types anything.
        new CombosListTask().execute();
    }

    private void setListener() {
        lv_combos.setOnScrollListener(this);
        lv_combos.setOnItemClickListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean consumed = false;
                // Runs for the search action id or for IME_NULL, which is what a hardware Enter
                // key sends. Other actions fall through unconsumed.
                if (actionId == R.id.search
                        || actionId == EditorInfo.IME_NULL) {
                    // An IME_NULL action counts only when it carries a key event; the search
                    // action runs even with a null event, which the switch below treats as a key
                    // release.
                    if (actionId != EditorInfo.IME_NULL || event != null) {
                        // Only the key release starts a search, so the press and release of one
                        // Enter key bring one request; the press is still consumed.
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // For example "ab c" becomes "abc".
                            fuzzyMatchStr = et_search.getText().toString()
                                    .replace(" ", "");
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Paging starts over: page 1, total 0, a new generation so answers of
                            // tasks still running are dropped, and an empty list until the first
                            // page of the new search arrives.
                            page = 1;
                            total = 0;
                            loadGeneration++;
                            if (mAdapter != null) {
                                listData.clear();
                                mAdapter.notifyDataSetChanged();
                            }
                            new CombosListTask().execute();
                            consumed = true;
                            break;
                        default:
                            consumed = true;
                            break;
                        }
                    }
                }
                return consumed;
            }
        });

        // Each row shows the product name, operator name, validity as start~end, and two prices
        // passed through ArithUtils.format4 with 2.
        mAdapter = new CommonAdapter<Product>(getApplicationContext(),
                listData, R.layout.item_combos_help) {
            @Override
            public void convert(ViewHolder viewHolder, Product product) {
                viewHolder.setText(R.id.item_combos_tv_name,
                        product.getFullName());
                viewHolder.setText(R.id.item_combos_tv_operator,
                        product.getCcName());
                viewHolder.setText(R.id.item_combos_tv_validity,
                        product.getStartDate() + "~" + product.getEndDate());
                viewHolder.setText(R.id.item_combos_tv_amount,
                        ArithUtils.format4(2, product.getCashUnitPrice()));
                viewHolder.setText(R.id.item_combos_tv_retailsale,
                        ArithUtils.format4(2, product.getMbUnitPrice()));
            }
        };
        lv_combos.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Leaving by the back button sets no result.
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The list stays open while the price request runs; only a successful answer closes it.
        Product product = (Product) parent.getItemAtPosition(position);
        new ProductUnitPriceTask(product).execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equals totalItemCount when the last row is on screen; the check runs
        // only once scrolling stops, and isLoading, cleared in onPostExecute, blocks a second
        // request while one is running.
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
        // Example: first visible row 10 and 8 rows visible give 18, which matches an item count of
        // 18 when the bottom is reached.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Stops once the last page has come back empty and total was set from the list size.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Loads the page named by page; isLoading stays set until that task posts its answer.
        new CombosListTask().execute();
    }

    private class CombosListTask extends
            AsyncTask<Void, Void, List<Product>> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Read when the task is created on the UI thread, so it holds the generation of the search
         * that started it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be closed by touching outside it while the page loads.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<Product> doInBackground(Void... params) {
            try {
                String url;
                // The request is an envelope of requrl, bizparams holding data and page, and
                // sysparams holding the session values kept as static fields of MainActivity.
                JSONObject jsonObject = new JSONObject();
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("fuzzyMatch", fuzzyMatchStr);
                dataObj.put("ccId", ccId);
                dataObj.put("companyId", MainActivity.companyId);
                dataObj.put("onlyEffective", 1);
                // Without a scheme the general package list is queried; with one, the packages of
                // that scheme are queried and its id is sent under the key schemaId.
                if (TextUtils.isEmpty(schemeId)) {
                    url = "mbPack/queryGrid";
                } else {
                    dataObj.put("schemaId", schemeId);
                    url = "operCommissionSchema/queryMbpackBySchema";
                }
                jsonObject.put("requrl", url);
                JSONObject pageObj = new JSONObject();
                // page and fuzzyMatchStr are read here on the background thread, at the time the
                // request is built.
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);
                bizParams.put("page", pageObj);
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1,
                        jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success; any other code stores resultmsg for a
                // toast and leads to a null result.
                if (json.getInt("resultcode") == 200) {
                    List<Product> returnDataList = new ArrayList<Product>();
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // An empty page marks the end of the data: an empty list is returned, so the
                    // UI shows no error, and onPostExecute freezes total at the current row count.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return returnDataList;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Product product = GsonUtils.gsonToBean(item.toString(),
                                Product.class);
                        returnDataList.add(product);
                    }
                    return returnDataList;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Product> returnDataList) {
            // Dialog and isLoading are reset before the generation check, so even a dropped answer
            // frees paging for the next scroll.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // The page advances even on an empty answer. Example: two full pages then an empty
                // third set total to the row count and page to 4, and the next onLoad only shows
                // the all-loaded toast.
                page++;
                if (returnDataList.isEmpty()) {
                    total = listData.size();
                } else {
                    listData.addAll(returnDataList);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // A failed load leaves page as it was, so the next scroll asks for the same page
                // again.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错",
                            Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg,
                            Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the price of the tapped product for today's date and, on success, finishes the
     * activity with the product's fields as the result.
     */
    private class ProductUnitPriceTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private Product product;
        /**
         * Both stay null when the answer lacks the field; unitPrice holds the price already passed
         * through ArithUtils.format4 with 2.
         */
        private String unitPrice, policyProductId;

        public ProductUnitPriceTask(Product product) {
            this.product = product;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the list dialog, this one is not set with setOnTouchOutside(false).
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String url = "product/getProductUnitPrice";
                JSONObject jsonObject = new JSONObject();
                JSONObject dataObj = new JSONObject();
                // The date sent is today's, formatted yyyy-MM-dd when the request is built.
                dataObj.put("businessDate",
                        FormatUtils.getCurrentDate("yyyy-MM-dd"));

                JSONObject productBizObj = new JSONObject();
                productBizObj.put("productId", product.getId());
                dataObj.put("productBiz", productBizObj);
                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyId", MainActivity.companyId);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);
                jsonObject.put("requrl", url);
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1,
                        jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject data = returndata.getJSONObject("data");
                    // Either field may be absent; the request still counts as a success without
                    // them.
                    if (data.has("unitPrice")) {
                        unitPrice = ArithUtils.format4(2, data.getDouble("unitPrice"));
                    }
                    if (data.has("policyProductId")) {
                        policyProductId = data.getString("policyProductId");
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
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // The server price replaces the product's own mbUnitPrice only when present and
                // not formatted as "0.00"; a zero or missing server price keeps the list value.
                String mbUnitPrice = ArithUtils.format4(2, product.getMbUnitPrice());
                if (unitPrice != null && !unitPrice.equals("0.00")) {
                    mbUnitPrice = unitPrice;
                }
                Intent it = new Intent();
                it.putExtra("index", index);
                it.putExtra("whichHelp", whichHelp);
                it.putExtra("productId", product.getId());
                it.putExtra("productFullName", product.getFullName());
                it.putExtra("supplierCustId", product.getSupplierCustId());
                it.putExtra("supplierCustName", product.getSupplierCustName());
                it.putExtra("mbUnitPrice", mbUnitPrice);
                it.putExtra("cashUnitPrice", ArithUtils.format4(2,
                        product.getCashUnitPrice()));
                // The commission rate is sent as text with a percent sign appended.
                it.putExtra("commRate",
                        ArithUtils.format4(2, product.getCommRate()) + "%");
                it.putExtra("point", product.getPoint());
                it.putExtra("policyProductId", policyProductId);
                // The caller receives index as the result code as well as in the extras.
                setResult(index, it);
                finish();
            } else {
                // On failure the list stays open so another product can be chosen.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "获取单价失败，请重新选择",
                            Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg,
                            Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
