/*
 * Lets the user pick a salesman from a paged server list and hands the pick back to the caller.
 * SaleManInfoTask loads one page from user/queryGrid per run, using the shared page number, search
 * text and intent-given filters, and its onPostExecute appends the rows to listData. Scrolling to
 * the end of the list and stopping starts the next run through onLoad. A keyboard search clears
 * the list and restarts paging, and the loadGeneration counter makes replies from older searches
 * be dropped. A tap either posts a FreeAudit event or sets an activity result, then closes the
 * screen.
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
import com.dalvetra.salesassistant.domain.FreeAudit;
import com.dalvetra.salesassistant.domain.SaleMan;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  销售人员帮助
 */
public class SaleManActivity extends BaseActivity {

    private EditText et_search;
    private ListView lv_salesman;

    /**
     * Filter mode read from the "tag" extra, default 0; doInBackground maps it to request fields.
     */
    private int tag;
    /**
     * Row count, recorded once an empty page has come back; -1 while unknown, and since
     * listData.size() is never -1, onLoad keeps requesting until it is set.
     */
    private int total = -1;
    /**
     * One-based number of the next page to request; it is raised only after a successful reply for
     * the current search.
     */
    private int page = 1;
    /**
     * Bumped on each keyboard search; every task copies it when created and drops its reply if the
     * two differ by the time it finishes.
     */
    private int loadGeneration;
    /**
     * Search text with spaces removed; null until the first search, so the first load sends no
     * fuzzyMatch key.
     */
    private String fuzzyMatchStr;

    /**
     * Backs mAdapter, so every change is followed by notifyDataSetChanged on the main thread.
     */
    private List<SaleMan> listData = new ArrayList<>();
    private CommonAdapter<SaleMan> mAdapter;

    /**
     * isFreeAudit chooses how onItemClick returns the pick; fromDownPayment adds a gsdm filter to
     * each request.
     */
    private boolean isFreeAudit,fromDownPayment;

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
        lv_salesman = (ListView) findViewById(R.id.installment_help_lv);
        TextView tv_left_title = (TextView)findViewById(R.id.installment_help_tv_header_left);
        TextView tv_right_title = (TextView)findViewById(R.id.installment_help_tv_header_right);

        Intent it = getIntent();
        tag = it.getIntExtra("tag", 0);
        fromDownPayment = it.getBooleanExtra("fromDownPayment", false);
        isFreeAudit = it.getBooleanExtra("isFreeAudit", isFreeAudit);

        ibtn_scan.setVisibility(View.GONE);
        et_search.setHint("业务员名称");
        tv_filter.setText(getString(R.string.cancel));
        tv_filter.setVisibility(View.GONE);
        tv_title.setText("选择业务员");
        tv_left_title.setText("业务员名称");
        tv_right_title.setText("公司");

        setListener();
        // The first page loads at once, with no search text.
        new SaleManInfoTask().execute();
    }

    private void setListener(){
        lv_salesman.setOnScrollListener(this);
        lv_salesman.setOnItemClickListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the layout's search action and IME_NULL, which is sent for a
                // hardware Enter key. For Enter, only ACTION_UP starts a search; other key actions
                // are consumed.
                if(actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)){
                    // Only the search action is taken with a null event; it searches at once.
                    switch(event == null ? KeyEvent.ACTION_UP : event.getAction()){
                        case KeyEvent.ACTION_UP:
                            // Spaces are removed anywhere in the text; if nothing is left, the
                            // break falls through to return false and the action is not consumed.
                            String input = et_search.getText().toString().replace(" ","");
                            if(!TextUtils.isEmpty(input)){
                                fuzzyMatchStr = input;
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // Restarts paging for the new text: page 1, total unknown, and a
                                // new generation so that replies of loads still running are
                                // ignored.
                                page = 1;
                                total = -1;
                                loadGeneration++;
                                if(mAdapter != null){
                                    // Old rows are cleared at once instead of when the new reply
                                    // arrives.
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new SaleManInfoTask().execute();
                                return true;
                            }
                            break;

                        default:
                            return true;
                    }
                }
                return false;
            }
        });

        mAdapter = new CommonAdapter<SaleMan>(getApplicationContext(), listData, R.layout.item_installment_help) {
            @Override
            public void convert(ViewHolder viewHolder, SaleMan saleMan) {
                // Each row shows the salesman's real name on the left and the company name on the
                // right.
                viewHolder.setText(R.id.item_installment_tv_name,saleMan.getRealName());
                viewHolder.setText(R.id.item_installment_tv_type, saleMan.getCompanyName());
            }
        };
        lv_salesman.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, which is backed by listData.
        SaleMan saleMan = (SaleMan) parent.getItemAtPosition(position);
        if(isFreeAudit) {
            // In free-audit mode the choice is posted over EventBus. Otherwise it goes back to the
            // caller with SALEMAN_HELP_CODE.
            EventBus.getDefault().post(new FreeAudit(saleMan.getId(),saleMan.getRealName()));
        }else{
            Intent it = new Intent();
            // The caller reads the pick from the saleId and saleName extras.
            it.putExtra("saleId",saleMan.getId());
            it.putExtra("saleName",saleMan.getRealName());
            setResult(Constants.SALEMAN_HELP_CODE, it);
        }
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount come from onScroll and are equal when the last row is
        // on screen; for example, first visible 10 and 10 visible rows out of 20 give 10 + 10 =
        // 20. isLoading keeps a second load from starting before the first ends.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Count of rows up to and including the last visible one, compared with totalItemCount
        // once scrolling stops.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // While total is still -1 this never matches, so a request is sent; isLoading is reset
        // here because no task runs that would reset it.
        if(listData.size() == total){
            isLoading = false;
            Toast.makeText(getApplicationContext(),"已加载完全部数据",Toast.LENGTH_SHORT).show();
        }else{
            new SaleManInfoTask().execute();
        }
    }

    private class SaleManInfoTask extends AsyncTask<Void,Void,Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private List<SaleMan> mPageData = new ArrayList<>();
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode","FromAndroid");
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("fuzzyMatch", fuzzyMatchStr);
                // For a down payment, gsdm is bigGsdm when retailSalerSelf is 1 and the own gsdm
                // otherwise; tag 3 below puts bigGsdm in either case.
                if(fromDownPayment){
                    //零售商业务员  0、否   1、是
                    if(MainActivity.retailSalerSelf == 1) {
                        dataParams.put("gsdm", MainActivity.bigGsdm);
                    }else {
                        dataParams.put("gsdm", MainActivity.gsdm);
                    }
                }
                // Tag 0 asks for isSales 1 and tag 2 for isBuyer 1. Tags 1 and 3 call put with
                // null, which in Android's JSONObject removes the key, so no isSales filter is
                // sent. Any other tag adds no flag.
                if(tag == 0){
                    dataParams.put("isSales",1);
                }else if(tag == 1){
                    dataParams.put("isSales",null);
                }else if(tag == 2){
                    dataParams.put("isBuyer",1);
                }else if(tag == 3){
                    dataParams.put("gsdm", MainActivity.bigGsdm);
                    dataParams.put("isSales",null);
                }

                JSONObject pageParams = new JSONObject();
                // page is read here on the background thread; the main thread changes it only in
                // onPostExecute or in a new search.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm",MainActivity.gsdm);
                sysParams.put("platform","003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/queryGrid");
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);

                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if(json.getInt("resultcode") == 200){
                    // A missing returndata or data makes getJSONObject or getJSONArray throw, so
                    // the catch returns false.
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if(jsonArray != null && jsonArray.length() != 0){
                        for(int i = 0;i < jsonArray.length();i++){
                            JSONObject item = jsonArray.getJSONObject(i);
                            SaleMan saleMan = GsonUtils.gsonToBean(item.toString(),SaleMan.class);
                            // Rows are collected here and added to listData in onPostExecute.
                            mPageData.add(saleMan);
                        }
                        return true;
                    }
                    // An empty page also counts as success; onPostExecute then records the total.
                    return true;
                }else{
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            // Dismissal and the isLoading reset come before the generation check, so a dropped
            // reply still closes its own dialog and frees scroll loading.
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if(generation != loadGeneration){
                return;
            }
            if(result){
                // page advances even for an empty page. For example, if page 3 returns no rows,
                // page becomes 4 and total becomes the current row count, after which onLoad stops
                // requesting.
                page++;
                if(mPageData.isEmpty()){
                    // 无更多数据时记录总数
                    total = listData.size();
                }
                // Adds the rows fetched in the background and repaints the list.
                listData.addAll(mPageData);
                mAdapter.notifyDataSetChanged();
            }else{
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(),"请求出错",Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
