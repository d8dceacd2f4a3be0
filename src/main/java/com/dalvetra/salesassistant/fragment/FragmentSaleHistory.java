/*
 * Shows the sales history of one product as a paged list, with a summary quantity and amount above
 * it. onCreateView inflates the layout once and reuses it, then lazyLoad clears the list, restarts
 * at page 1 and runs a SaleHistoryTask. Scrolling to the bottom and stopping calls onLoad, which
 * runs another task for the next page. The fragment and its tasks share page, total, listData, qty
 * and amounts. Each task copies loadGeneration when it is created, so onPostExecute can drop an
 * answer that a later reload has replaced.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SaleHistoryAdapter;
import com.dalvetra.salesassistant.domain.SaleHistory;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史业绩 页面
 */
public class FragmentSaleHistory extends FragmentMyLazy implements AbsListView.OnScrollListener {
    /**
     * Argument keys written by newInstance and read back in onCreate; the first carries the
     * product id sent with every request.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "info-" + "FrgtSaleHis-->>>";

    private TextView tv_qty;
    private TextView tv_amounts;
    private ListView lv_history;
    private SaleHistoryAdapter adapter;
    private View view;
    /**
     * Summary totals from the server's mapData, written by the background task and shown in
     * onPostExecute; an empty page leaves them at their last values.
     */
    private int qty;
    private double amounts;
    /**
     * Row count at which paging stops; 0 until an empty page sets it.
     */
    private int total;
    /**
     * Incremented by every reload; each task compares its own copy against it.
     */
    private int loadGeneration;

    private String productId;
    private String mParam2;
    private boolean isPrepared;
    /**
     * Next page number to request, starting at 1 and advanced after each successful answer.
     */
    private int page = 1;


    private List<SaleHistory> listData = new ArrayList<>();

    public FragmentSaleHistory() {
    }

    /**
     * Keeps both strings in the arguments Bundle so they are still there when the framework
     * recreates the fragment; onCreate reads them back.
     */
    public static FragmentSaleHistory newInstance(String param1, String param2) {
        FragmentSaleHistory fragment = new FragmentSaleHistory();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so a kept view is detached from its old container
        // before it is returned again; only a fresh inflate needs initView.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_sale_history, container, false);
            initView();
        }
        // isPrepared must be set before lazyLoad, whose guard otherwise returns at once.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        tv_qty = (TextView) view.findViewById(R.id.history_tv_qty);
        tv_amounts = (TextView) view.findViewById(R.id.history_tv_amounts);
        lv_history = (ListView) view.findViewById(R.id.history_lv);
        // The adapter starts with no rows; lazyLoad and onPostExecute hand it listData through
        // onDataChanged.
        adapter = new SaleHistoryAdapter(getActivity(), null);
        lv_history.setAdapter(adapter);
        lv_history.setOnScrollListener(this);
    }

    @Override
    protected void lazyLoad() {
        // Runs only once the view exists and the inherited isVisible flag is set, so a hidden
        // fragment sends no request.
        if (!isPrepared || !isVisible) {
            return;
        }
        // Resetting page and total and clearing listData makes the new task's rows replace the old
        // ones rather than extend them.
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            listData.clear();
            adapter.onDataChanged(listData);
        }
        new SaleHistoryTask().execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equals totalItemCount when the last row is on screen; for example, rows
        // 10 to 19 visible out of 20 gives 10 + 10 = 20. The load starts only once scrolling has
        // stopped there.
        if (totalItemCount == lastVisibleItem && scrollState ==
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // 防止在一次加载拉动中 反复加载数据
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Saves the positions for onScrollStateChanged, which receives no counts of its own.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * 加载更多
     */
    protected void onLoad() {
        // total changes only when the server returns an empty page; until then it stays 0, as
        // every reload sets it back. Once the list size matches it, no further request is sent.
        if (listData.size() == total) {
            // 加载完毕
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            // The task asks for the current page, which the last successful answer has already
            // advanced.
            new SaleHistoryTask().execute();
        }
    }

    /**
     * 销售 历史业绩 网络请求
     */
    private class SaleHistoryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Rows parsed from this one page; onPostExecute appends them to listData.
         */
        private List<SaleHistory> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * The field initialiser runs when lazyLoad or onLoad constructs the task on the UI thread,
         * so this holds the generation current at that moment.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal dialog that ignores outside touches until onPostExecute dismisses it; this
            // needs the fragment to be attached to an activity.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request nests requrl, bizparams (data and page) and sysparams, which carries
                // the session values held statically on MainActivity.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);

                JSONObject productBiz = new JSONObject();
                productBiz.put("productId", productId);
                data.put("productBiz", productBiz);

                JSONObject pageParams = new JSONObject();
                // page is read here on the background thread; the page size comes from
                // Constants.ROW.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportSaleRecord");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array still counts as success, with no rows; onPostExecute
                    // takes it as the end of the list, and mapData is not read.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    JSONObject mapData = json.getJSONObject("returndata").getJSONObject("mapData");
                    qty = mapData.getInt("qty");
                    amounts = mapData.getDouble("amounts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        String businessDate = item.getString("businessDate");
                        String companyName = item.getString("companyName");
                        double unitPrice = item.getDouble("unitPrice");
                        // This local qty is the row's own quantity and shadows the summary field
                        // set from mapData above.
                        int qty = item.getInt("qty");
                        String salesName = null;
                        // salesName is optional; rows without it keep null.
                        if (item.has("salesName")) {
                            salesName = item.getString("salesName");
                        }
                        SaleHistory saleHistory = new SaleHistory(businessDate, companyName,
                                salesName,
                                unitPrice, qty);
                        mRows.add(saleHistory);
                    }
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is dismissed and isLoading cleared before the stale check, so a dropped
            // answer still closes the dialog and lets scrolling load again.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer reload has replaced is dropped.
            if(!isAdded() || generation != loadGeneration)
                return;
            if (success) {
                // page advances even for an empty page. For example, after pages 1 and 2 bring 20
                // rows, an empty page 3 sets total to 20 and page to 4.
                page++;
                if (mRows.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mRows);
                adapter.onDataChanged(listData);
                // Summary values are redrawn on every success, including an empty page that left
                // them unchanged.
                tv_qty.setText("" + qty);
                tv_amounts.setText(ArithUtils.format4(2, amounts));
            } else {
                // A server message stays on screen longer; a null or empty one falls back to a
                // short generic error.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
