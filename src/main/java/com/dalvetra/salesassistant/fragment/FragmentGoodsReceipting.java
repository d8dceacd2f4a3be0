/*
 * Shows the rows of the wxReportNotAllocIn query in a paged ListView and sends the confirmReceive
 * request for a chosen bill. The reload paths (lazyLoad, fuzzySearch, conditionSearch, reset) set
 * page to 1, clear the adapter and start a ReceiptingInfoTask. Because page is 1, that task's
 * onPreExecute zeroes total and bumps loadGeneration. Scrolling to the bottom calls onLoad to
 * fetch the next page, and the request carries either the fragment's own fuzzy text or the host
 * activity's filter fields, chosen by the host's tag. delete runs a DeleteTask, which reloads from
 * page 1 once the server answers with success.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.dalvetra.salesassistant.adapter.GoodsReceiptingAdapter;
import com.dalvetra.salesassistant.domain.AllocInNot;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 货物签收单查询-待签收的Fragment
 */
public class FragmentGoodsReceipting extends FragmentMyLazy implements AbsListView.OnScrollListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Inflated once and reused; onCreateView detaches it from any old parent before returning it.
     */
    private View view;
    /**
     * The load paths return at once until this is set, because the task writes into the list view.
     */
    private boolean isPrepared;
    /**
     * Raised by one after each successful answer, including an empty one; a value of 1 tells the
     * task's onPreExecute that a new query starts.
     */
    private int page = 1; //页码
    /**
     * Zeroed when a page-1 load starts and set to the row count when an empty page arrives; onLoad
     * stops fetching once listData reaches it.
     */
    private int total;
    /**
     * A task copies it in onPreExecute, and onPostExecute drops the answer if a newer page-1 load
     * has raised it since.
     */
    private int loadGeneration;
    private String dateStart;
    private String dateEnd;
    /**
     * Set by fuzzySearch and sent only when the host's tag is 1.
     */
    private String fuzzyMatchStr;
    /**
     * Shared with the adapter, so rows appended here appear once the adapter is notified.
     */
    private List<AllocInNot> listData = new ArrayList<>();
    private ListView lv_goods_receipt;
    private GoodsReceiptingAdapter adapter;
    private GoodsReceiptActivity activity;

    public FragmentGoodsReceipting() {
        // Required empty public constructor
    }

    /**
     * A null Integer throws NullPointerException when unboxed for putInt.
     */
    public static FragmentGoodsReceipting newInstance(Integer param1, Integer param2) {
        FragmentGoodsReceipting fragment = new FragmentGoodsReceipting();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the kept view must leave its old container before it
        // is returned.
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
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_goods_receipt = view.findViewById(R.id.goods_receipt_lv);
        //设置加载更多监听器
        lv_goods_receipt.setOnScrollListener(this);

        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The tasks read the host's fields, so a host of any other type is refused with a
        // RuntimeException.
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
        // Only page is reset here. total and loadGeneration are reset by the task's onPreExecute
        // because it sees page 1, which also drops the answers of loads still running.
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }
        new ReceiptingInfoTask().execute();
    }

    @Override
    public void fuzzySearch(String inputText) {
        //可见时执行
        if(!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }
        // Stored before the task starts, so the request built in doInBackground sends this text,
        // provided the host's tag is 1.
        fuzzyMatchStr = inputText;
        new ReceiptingInfoTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        //可见时执行
        if(!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }
        // The filter values are taken from the host activity's fields when the request is built,
        // and only if its tag is 2.
        new ReceiptingInfoTask().execute();
    }

    @Override
    public void reset() {
        //可见时执行
        if(!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        if (adapter != null) {
            adapter.clear();
        }
        new ReceiptingInfoTask().execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the last row visible, e.g. first row 10 with 10 rows
        // visible out of 20 makes lastVisibleItem 20, equal to totalItemCount. isLoading blocks
        // further requests until an onPostExecute clears it.
        if (totalItemCount == lastVisibleItem
                && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only records positions for onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    protected void onLoad() {
        // Equal only after an empty page or while both are 0. No task is started then, so
        // isLoading is cleared here or later scrolls could never load again.
        if(listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        }else {
            new ReceiptingInfoTask().execute();
        }
    }

    /**
     * The list loads again when the server confirms.
     */
    public void delete(String billId, String billType) {
        // Returns at once; the request runs on a background thread, and the list is only reloaded
        // from DeleteTask.onPostExecute.
        new DeleteTask(billId, billType).execute();
    }

    /**
     * Posts confirmReceive for one bill and reports whether the server answered 200. The bill
     * comes from the constructor, and the execute arguments are not read.
     */
    private class DeleteTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String billId;
        private String billType;

        public DeleteTask(String billId, String billType) {
            this.billId = billId;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // getActivity is used here, so the fragment must be attached when delete is called.
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                JSONObject dt = new JSONObject();
                dt.put("reportCode", "FromAndroid");
                // Every "OUT" in the type becomes "IN", e.g. "XOUT" is sent as "XIN". A null
                // billType throws here, which the catch turns into a false result and the generic
                // error toast.
                dt.put("billType", billType.replace("OUT", "IN"));
                dt.put("billId", billId);
                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", dt);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/confirmReceive");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                // Blocking post; a network or parse exception falls to the catch and yields false
                // with mResultMsg unset.
                String result = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject jsonObj = new JSONObject(result);
                int resultcode = jsonObj.getInt("resultcode");
                // Only 200 counts as success; otherwise the server's message is kept for the
                // toast.
                if(resultcode == 200) {
                    return true;
                }else {
                    mResultMsg = jsonObj.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            // The answer can arrive after detach, so nothing touches the UI unless the fragment is
            // still added.
            if(isAdded()) { // 是否Activity里已调用Fragment.onAttach()
                if (success) {
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                    BaseTools.showToast(getActivity(), "操作成功", Toast.LENGTH_SHORT);
                } else {
                    // No message means the post or parsing failed, so a generic error toast is
                    // shown.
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

    private class ReceiptingInfoTask extends AsyncTask<Void, Void, List<AllocInNot>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Set in onPreExecute rather than at creation, so a page-1 load takes the bumped value and
         * a next-page load takes the current one.
         */
        private int generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load from page 1 starts a new query; the answers of older loads are then dropped.
            if (page == 1) {
                total = 0;
                loadGeneration++;
            }
            // execute calls onPreExecute on the calling UI thread before returning, so the bump
            // and this copy happen before any older task's onPostExecute can run.
            generation = loadGeneration;
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // getActivity is used here, so the fragment must be attached whenever a load starts.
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
                // A tag of 1 sends only the fuzzy text and a tag of 2 sends the host's filter
                // fields; any other value sends neither, so only the company code and the page
                // limit the query.
                if(activity.tag == 1) {
                    dt.put("fuzzyMatch", fuzzyMatchStr);
                }else if(activity.tag == 2) {
                    dt.put("billId", activity.billId);
                    dt.put("dateStart", activity.dateStart);
                    dt.put("dateEnd", activity.dateEnd);
                    dt.put("createrId", activity.createrId);
                    dt.put("allocOutCompanyId", activity.companyId);
                    dt.put("allocInCompanyId", activity.toCompanyId);
                    dt.put("allocOutWarehouseId", activity.warehouseId);
                    dt.put("allocInWarehouseId", activity.toWarehouseId);
                }

                JSONObject pageJson = new JSONObject();
                // page is read here on the background thread, after onPreExecute has already used
                // it to decide on the reset.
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
                jsonObject.put("requrl", "saleAssiQuery/wxReportNotAllocIn");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                // Blocking network call; any exception from it or from the parsing below ends in
                // null with mResultMsg unset.
                String result = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject jsonObj = new JSONObject(result);
                int resultcode = jsonObj.getInt("resultcode");
                // Any other resultcode yields null, and the server's resultmsg is kept for the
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
                        // An empty page marks the end of the data, and onPostExecute makes the
                        // current count the total.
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
            // is dropped.
            isLoading = false;
            // The request can finish after the fragment has been detached, so the UI is touched
            // only while it is added. The answer of a load that a newer search or reset has
            // replaced is dropped.
            if(isAdded() && generation == loadGeneration) { // 是否Activity里已调用Fragment.onAttach()
                if (returnDataList != null) {
                    // Advanced for an empty page too; total is then fixed, so onLoad requests
                    // nothing further.
                    page++;
                    if (returnDataList.isEmpty()) {
                        // Two full pages followed by an empty one leave total equal to the rows in
                        // listData, so the next onLoad only shows the all-loaded toast.
                        total = listData.size();
                    } else {
                        listData.addAll(returnDataList);

                        //设置列表项目
                        if (adapter == null) {
                            // Created on the first non-empty page and kept, so later pages only
                            // notify it.
                            adapter = new GoodsReceiptingAdapter(getActivity(), listData);
                            lv_goods_receipt.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // No message means the post or parsing failed, so a generic error toast is
                    // shown.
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
