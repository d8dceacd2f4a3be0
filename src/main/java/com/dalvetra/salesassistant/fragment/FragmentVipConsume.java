/*
 * Shows a member's purchase history as a paged list with a running total of spend. When the
 * fragment becomes visible, lazyLoad resets paging and starts a SaleHistoryTask. Each later scroll
 * to the bottom of the list starts another task for the next page. Each task posts a JSON query in
 * the background, parses the rows, then on the UI thread appends them to listData, refreshes the
 * adapter and shows the total. The shared fields page, total, amounts and the isLoading flag carry
 * paging state between the scroll callbacks and the tasks.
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
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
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
 * Registers itself as the list's scroll listener so that reaching the bottom of the list loads the
 * next page.
 */
public class FragmentVipConsume extends FragmentMyLazy implements
        AbsListView.OnScrollListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the second factory argument and sent as memberBiz.memberId in every history
     * request.
     */
    private String memberId;

    private View view;
    private ListView lv_consume;
    private CommonAdapter<SaleHistory> mAdapter;
    private TextView tv_amount;

    /**
     * Owned by this fragment and shared by reference with mAdapter, so it is cleared and appended
     * to, never replaced.
     */
    private List<SaleHistory> listData = new ArrayList<>();

    /**
     * Next page number to request. lazyLoad resets it to 1, and every 200 response advances it,
     * even one whose page comes back empty.
     */
    private int page = 1;   //页码
    /**
     * Stays 0 until the server returns an empty page; then it is set to the number of rows loaded,
     * which onLoad uses to stop paging.
     */
    private int total;      //记录总数
    /**
     * Spend total from the response's mapData, replaced by each non-empty page and shown in
     * tv_amount.
     */
    private double amounts;     //消费总计

    private boolean isPrepared; // 标志位，标志已经初始化完成。
    /**
     * Set only after a successful load, so a failed first load is tried again the next time
     * lazyLoad passes its other checks.
     */
    private boolean mHasLoadedOnce; // 是否已加载过数据


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentVipConsume.
     */
    public static FragmentVipConsume newInstance(String param1, String param2) {
        FragmentVipConsume fragment = new FragmentVipConsume();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentVipConsume() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            memberId = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached across view recreation. It must be detached from its
        // previous parent before being returned, because a view can have only one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_vip_consume, container, false);
            initView();
        }
        // Marks the views as ready before lazyLoad, whose guard needs this flag together with
        // visibility.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_consume = (ListView) view.findViewById(R.id.vip_consume_lv);
        tv_amount = (TextView) view.findViewById(R.id.vip_consume_tv_amount);
        lv_consume.setOnScrollListener(this);

        // The adapter works on the same listData instance that each task's rows are appended to.
        // Changes only show after notifyDataSetChanged.
        mAdapter = new CommonAdapter<SaleHistory>(getActivity(), listData, R.layout.item_vip_consume) {
            // Numbers are shown through string concatenation. salesName may be null when the
            // response row had no such key.
            @Override
            public void convert(ViewHolder viewHolder, SaleHistory saleHistory) {
                viewHolder.setText(R.id.item_consume_tv_goods, saleHistory.getProductFullName());
                viewHolder.setText(R.id.item_consume_tv_price, ""+saleHistory.getUnitPrice());
                viewHolder.setText(R.id.item_consume_tv_total,""+saleHistory.getAmounts());
                viewHolder.setText(R.id.item_consume_tv_sum,""+saleHistory.getQty());
                viewHolder.setText(R.id.item_consume_tv_date,saleHistory.getBusinessDate());
                viewHolder.setText(R.id.item_consume_tv_saleman,saleHistory.getSalesName());
                viewHolder.setText(R.id.item_consume_tv_store,saleHistory.getCompanyName());
            }
        };
        lv_consume.setAdapter(mAdapter);
    }

    @Override
    protected void lazyLoad() {
        // Loads only once both the view and visibility are ready, and only until a load has
        // succeeded.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        page = 1;
        total = 0;
        // Clears earlier rows so that a fresh load starts again from page 1.
        if(mAdapter != null){
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new SaleHistoryTask().execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the last visible position equals the item count and scrolling has
        // stopped. isLoading keeps a second task from starting while one is running.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Position one past the last visible row. For example, first 15 + visible 5 = 20, which
        // equals a total of 20 at the bottom.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    protected void onLoad() {
        // For example, if 20 rows are loaded and page 3 came back empty, total became 20, so the
        // next bottom scroll shows the "all loaded" toast without sending a request.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(),"已加载完全部数据",Toast.LENGTH_SHORT).show();
        } else {
            new SaleHistoryTask().execute();
        }
    }

    /**
     * Fetches one page of sale history. Parsing runs off the UI thread, and listData is touched
     * only in onPostExecute.
     */
    private class SaleHistoryTask extends AsyncTask<Void, Void, Boolean> {
        private List<SaleHistory> mRows = new ArrayList<>();
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocking dialog shown for the length of the request; touching outside it does not
            // close it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Builds the request: requrl selects the report, bizparams carries the member,
                // company and paging, and sysparams carries the session token and user.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);
                JSONObject memberBiz = new JSONObject();
                memberBiz.put("memberId", memberId); //fragment传递的会员Id
                data.put("memberBiz", memberBiz);
                JSONObject page = new JSONObject();
                // Uses the fragment's page field, because the local JSONObject named page hides it
                // here.
                page.put("pageno", FragmentVipConsume.this.page);
                page.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportSaleRecord");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String json = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject res = new JSONObject(json);
                int resultcode = res.getInt("resultcode");
                if (resultcode == 200) {
                    //请求成功
                    FragmentVipConsume.this.page++;
                    // The page number has already been advanced, so an empty array here still
                    // moves paging forward.
                    JSONArray jsonArray = res.getJSONObject("returndata").getJSONArray("data");
                    // An empty page marks the end of the data, fixing total at the current row
                    // count.
                    if(jsonArray == null || jsonArray.length() == 0){
                        total = listData.size(); //总数赋值
                        return true;
                    }

                    JSONObject mapData = res.getJSONObject("returndata").getJSONObject("mapData");
                     // Sets the fragment's total. The per-row local amounts declared in the loop
                     // below hides this field and does not change it.
                     amounts = mapData.getDouble("amounts");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        String productFullName = jsonObject1.getString("productFullName");
                        double unitPrice = jsonObject1.getDouble("unitPrice");
                        double amounts = jsonObject1.getDouble("amounts");
                        int qty = jsonObject1.getInt("qty");
                        String businessDate = jsonObject1.getString("businessDate");
                        String companyName = jsonObject1.getString("companyName");

                        // salesName is optional. Every other key is required, and a missing one
                        // throws, so the whole page is dropped and the task returns false.
                        String salesName = null;
                        if(jsonObject1.has("salesName")){
                            salesName = jsonObject1.getString("salesName");
                        }

                        SaleHistory saleHistory = new SaleHistory(businessDate,companyName,salesName,unitPrice,qty);
                        saleHistory.setAmounts(amounts);
                        saleHistory.setProductFullName(productFullName);
                        // Rows are collected here and added to listData in onPostExecute, where
                        // the list view is told about them.
                        mRows.add(saleHistory);
                    }
                    return true;
                } else {
                    mResultMsg = res.getString("resultmsg");
                }
            } catch (Exception e) {
                // Any exception, whether from the network or from parsing, falls through to false
                // with no server message.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed and isLoading is cleared on every outcome, so a failed page can
            // be retried by scrolling again.
            loadingDialog.dismiss();
            isLoading = false;

            // If the fragment is no longer attached, the fetched rows and messages are dropped.
            if (isAdded()) {
                if (success) {
                    listData.addAll(mRows);
                    mHasLoadedOnce = true;
                    mAdapter.notifyDataSetChanged();

                    // Shows the total from the most recent non-empty page.
                    tv_amount.setText(ArithUtils.format4(2,amounts));

                } else {
                    // A non-200 reply shows the server's resultmsg as a long toast. Exceptions
                    // show a generic short error toast.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
