/*
 * Shows the rows of the wxReportAllocIn query in a paged ListView and fetches the next page when
 * the user scrolls to the bottom. Every reload path (lazyLoad, fuzzySearch, conditionSearch,
 * reset) sets page to 1 and total to 0, bumps loadGeneration, clears the adapter and starts a
 * ReceiptedInfoTask. Scrolling to the end calls onLoad, which starts one more task unless total
 * shows every row is in. Each task reads its filters from the host GoodsReceiptActivity, posts one
 * JSON request, and on the UI thread appends the rows to listData, which the adapter shares. An
 * answer from a superseded generation is dropped, so it cannot land in a newer search's list.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.GoodsReceiptActivity;
import com.dalvetra.salesassistant.adapter.GoodsReceiptedAdapter;
import com.dalvetra.salesassistant.domain.AllocInNot;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 货物签收单查询-已签收的Fragment
 */
public class FragmentGoodsReceipted extends FragmentMyLazy implements AbsListView.OnScrollListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Inflated once and kept when the view is recreated; onCreateView detaches it from its old
     * parent before handing it back.
     */
    private View view;
    /**
     * Set once the view exists; every load path returns at once before that, because the task
     * writes into the list view.
     */
    private boolean isPrepared;
    /**
     * Reset to 1 by every reload and raised by one after each successful answer, empty answers
     * included.
     */
    private int page = 1; //页码
    /**
     * Set to the row count only when an empty page arrives; until then it is 0, so onLoad keeps
     * fetching while listData holds rows.
     */
    private int total;
    /**
     * Bumped by each reload. A task keeps the value it saw and onPostExecute ignores its answer if
     * the two differ: a load made at 3 still running when a search raises the counter to 4 has its
     * rows thrown away.
     */
    private int loadGeneration;
    /**
     * The adapter is given this same list, so appending here and then notifying the adapter is how
     * new rows reach the screen.
     */
    private List<AllocInNot> listData = new ArrayList<>();
    private ListView lv_goods_receipted;
    private GoodsReceiptedAdapter adapter;
    private GoodsReceiptActivity activity;

    public FragmentGoodsReceipted() {
        // Required empty public constructor
    }

    /**
     * A null Integer throws NullPointerException when it is unboxed for putInt.
     */
    public static FragmentGoodsReceipted newInstance(Integer param1, Integer param2) {
        FragmentGoodsReceipted fragment = new FragmentGoodsReceipted();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the kept view must leave its old container before it
        // is returned and attached again.
        if(view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null) {
                parent.removeView(view);
            }
        }else {
            view = inflater.inflate(R.layout.fragment_goods_receipt, container, false);
            initView();
        }
        isPrepared = true;
        // Does nothing unless isVisible is already set.
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_goods_receipted = view.findViewById(R.id.goods_receipt_lv);
        //设置加载更多监听器
        lv_goods_receipted.setOnScrollListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The tasks read their filters from the host's fields, so any other host is refused with a
        // RuntimeException at attach time.
        if (context instanceof GoodsReceiptActivity){
            activity= (GoodsReceiptActivity) context;
        }else {
            throw new RuntimeException(context.toString() +
                    "CastClassExeception...");
        }
    }

    @Override
    protected void lazyLoad() {
        if(!isPrepared || !isVisible) {
            return;
        }
        // The task created below takes the new loadGeneration, so the answers of tasks started
        // earlier are dropped.
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new ReceiptedInfoTask().execute();
    }

    @Override
    public void fuzzySearch(String inputText) {
        //可见时执行
        if(!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new ReceiptedInfoTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        //可见时执行
        if(!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new ReceiptedInfoTask().execute();
    }

    @Override
    public void reset() {
        //可见时执行
        if(!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new ReceiptedInfoTask().execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the last row on screen: first row 10 with 10 rows
        // visible out of 20 gives lastVisibleItem 20, equal to totalItemCount. isLoading blocks a
        // second request until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem
                && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records positions; onScrollStateChanged decides whether to load once the scroll is
        // idle.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    protected void onLoad() {
        // Equal only after an empty page, or while nothing has loaded and total is still 0. No
        // task runs then, so isLoading must be cleared here or later scrolls would never load
        // again.
        if(listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        }else {
            new ReceiptedInfoTask().execute();
        }
    }

    private class ReceiptedInfoTask extends AsyncTask<Void, Void, List<AllocInNot>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Read when the task object is created: right after a reload has bumped the counter, or
         * the current value for a next-page load from onLoad.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // getActivity is used here, so the fragment must be attached when execute is called.
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<AllocInNot> doInBackground(Void... params) {
            try {
                JSONObject dt = new JSONObject();
                dt.put("reportCode", "FromAndroid");
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", MainActivity.gsdm);
                dt.put("companyBiz", companyBiz);
                dt.put("fuzzyMatch", activity.fuzzyMatchStr);
                dt.put("billId", activity.billId);
                dt.put("dateStart", activity.dateStart);
                dt.put("dateEnd", activity.dateEnd);
                dt.put("createrId", activity.createrId);
                dt.put("allocOutCompanyId", activity.companyId);
                dt.put("allocInCompanyId", activity.toCompanyId);
                dt.put("allocOutWarehouseId", activity.warehouseId);
                dt.put("allocInWarehouseId", activity.toWarehouseId);

                JSONObject pageJson = new JSONObject();
                pageJson.put("pageno", page);
                pageJson.put("pagesize", Constants.ROW);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", dt);
                bizparams.put("page", pageJson);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportAllocIn");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                // Blocking network call, which is why it runs in doInBackground. Any exception
                // from the post or the JSON parsing reaches the catch, and the task returns null
                // with mResultMsg still unset.
                String result = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject jsonObj = new JSONObject(result);
                int resultcode = jsonObj.getInt("resultcode");
                // Any other resultcode yields null, with the server's resultmsg kept for the
                // toast.
                if(resultcode == 200) {
                    List<AllocInNot> returnDataList = new ArrayList<>();
                    JSONObject returndataObj = jsonObj.getJSONObject("returndata");
                    JSONArray jsonArray = returndataObj.getJSONArray("data");
                    if(jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            AllocInNot allocInNot = GsonUtils.gsonToBean(jsonItem.toString(), AllocInNot.class);
                            returnDataList.add(allocInNot);
                        }
                        return returnDataList;
                    }else {
                        // An empty page means the end of the data, so onPostExecute records the
                        // current count as the total.
                        return returnDataList;
                    }
                }else {
                    mResultMsg = jsonObj.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final List<AllocInNot> returnDataList) {
            loadingDialog.dismiss();
            // Cleared before the checks so scrolling can start a load again even when this answer
            // is ignored.
            isLoading = false;
            // The fragment may have been detached while the request ran; touching getActivity then
            // would fail. The answer of a load that a newer search or reset has replaced is
            // dropped.
            if(isAdded() && generation == loadGeneration) { // 是否Activity里已调用Fragment.onAttach()
                if (returnDataList != null) {
                    // Advanced for an empty page too. total is fixed at that point, so onLoad
                    // sends no further request.
                    page++;
                    if(returnDataList.isEmpty()) {
                        // Three full pages followed by an empty one leave total equal to the rows
                        // now in listData, and onLoad then only shows the all-loaded toast.
                        total = listData.size();
                    } else {
                        listData.addAll(returnDataList);

                        //设置列表项目
                        if(adapter == null) {
                            // Created on the first non-empty page and kept; later pages only
                            // notify it.
                            adapter = new GoodsReceiptedAdapter(getActivity(), listData);
                            lv_goods_receipted.setAdapter(adapter);
                        }else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // No message means the post or parsing failed, so a generic error toast is
                    // shown in place of a server text.
                    if(TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    }else {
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
