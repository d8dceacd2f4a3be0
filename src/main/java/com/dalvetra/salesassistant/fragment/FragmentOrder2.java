/*
 * Shows one tab of sales orders as a paged ListView filled from a JSON report endpoint. Each
 * reload path (lazyLoad, fuzzySearch, conditionSearch, reset) resets paging, bumps a generation
 * counter and starts an OrderStatusTask. Scrolling to the bottom calls onLoad, which runs the same
 * task for the next page. Filters come from fields of the MyOrderActivity the fragment must be
 * attached to, and auth values from static fields of MainActivity. Cancel, refund and delete tasks
 * each post one bill action and, on success, reload from page 1 through lazyLoad.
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
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.adapter.OrderAdapter;
import com.dalvetra.salesassistant.domain.Order;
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
 * Every reload is gated by isPrepared, which only onCreateView sets, together with the visibility
 * flag, so no request goes out before the view exists.
 */
public class FragmentOrder2 extends FragmentMyLazy implements AbsListView.OnScrollListener {
    private static final String TAG = "info-FrgtOrder-->>>";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Sent to the server as endTag and handed to OrderAdapter.
     */
    private Integer mParam1;
    /**
     * A value of 1 asks the report for queryScope 1; any other value, including the default 2,
     * sends 0.
     */
    private Integer orderType;
    private String mParam3;

    /**
     * Kept across onCreateView calls so the list, adapter and loaded rows are reused rather than
     * rebuilt.
     */
    private View view;            // 视图
    private ListView lv_read;
    /**
     * Next page number to request; reset to 1 on every reload and advanced only after a page that
     * brought rows.
     */
    private int page = 1;
    /**
     * This same list object is handed to OrderAdapter, so appending here and then calling
     * notifyDataSetChanged updates the rows shown.
     */
    private List<Order> listData = new ArrayList<>();
    private OrderAdapter adapter;

    private boolean isPrepared;
    /**
     * Stays 0 while pages keep arriving; an empty page sets it to the list size, after which
     * onLoad stops requesting. Example: pages of 20 and 20 rows, then an empty one, leave total at
     * 40 when no duplicates were dropped.
     */
    private int total;
    /**
     * Bumped by every reload. Each OrderStatusTask copies it when created and applies its rows
     * only if the value still matches. Example: a load started at 3 finishes after a search raised
     * it to 4; since 3 ≠ 4, its rows are dropped.
     */
    private int loadGeneration;
    /**
     * Set in onAttach and read by OrderStatusTask for filter and company values.
     */
    private MyOrderActivity activity;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param pageType   Parameter 1.
     * @param orderType  Parameter 2.
     * @return A new instance of fragment FragmentOrder2.
     */
    public static FragmentOrder2 newInstance(Integer pageType, Integer orderType, String param3) {
        // The values go into the arguments bundle so they survive the fragment being recreated;
        // onCreate reads them back.
        FragmentOrder2 fragment = new FragmentOrder2();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, pageType);
        args.putInt(ARG_PARAM2, orderType);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentOrder2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The defaults of 2 apply only when a key is missing from the bundle; newInstance
            // writes all three keys.
            mParam1 = getArguments().getInt(ARG_PARAM1, 2);
            orderType = getArguments().getInt(ARG_PARAM2, 2);
            mParam3 = getArguments().getString(ARG_PARAM3);
        }
    }

    /**
     * 复用已创建的视图，并触发懒加载
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is first detached from its old parent, because the
        // framework throws when it adds a view that still has a parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_order, container, false);
            initView();
        }
        // Marking the view ready and calling lazyLoad here loads data at once if the tab is
        // already visible; otherwise lazyLoad returns without a request.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_read = (ListView) view.findViewById(R.id.order_lv);
        // Scroll events feed onScroll and onScrollStateChanged, which together detect reaching the
        // end of the list.
        lv_read.setOnScrollListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The request builder reads filter and company fields from MyOrderActivity, so any other
        // host is refused with a RuntimeException.
        if (context instanceof MyOrderActivity) {
            activity = (MyOrderActivity)context;
        } else {
            throw new RuntimeException(context.toString()+"CastClassException...");
        }
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        // Raising the generation makes any task still running from an earlier load discard its
        // answer.
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        // The first page is fetched with page 1 and total 0, so onLoad keeps paging until an empty
        // page sets total.
        new OrderStatusTask().execute();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling has stopped and the position after the last visible row equals
        // the item count. Example: firstVisibleItem 15 with 5 visible gives 20; with 20 items the
        // bottom is reached.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            // isLoading blocks a second request until onPostExecute of the running task, or onLoad
            // itself, clears it.
            if (!isLoading) {
                isLoading = true;
                // 加载更多数据
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the index of the last visible row, compared with the item count in
        // onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * 上拉加载更多数据
     */
    protected void onLoad() {
        // Once an empty page has pinned total to the list size, the two match and only a toast is
        // shown. isLoading is cleared here because no task will clear it. Before that, total is 0,
        // so any non-empty list keeps loading.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new OrderStatusTask().execute();
        }
    }

    @Override
    public void fuzzySearch(String inputText) {
        // Resets paging and reloads like lazyLoad; the request takes its filter values from the
        // activity fields that doInBackground reads.
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new OrderStatusTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        // Same reset-and-reload sequence as fuzzySearch; the filters travel through the activity's
        // fields, not through this map.
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new OrderStatusTask().execute();
    }

    @Override
    public void reset() {
        // Starts again from page 1 with the activity's current filter fields.
        if (!isPrepared || !isVisible) {
            return;
        }
        page = 1;
        total = 0;
        loadGeneration++;
        if (adapter != null) {
            adapter.clear();
        }
        new OrderStatusTask().execute();
    }

    /**
     * Loads one page: it shows a dialog, posts the query on a background thread, then merges the
     * rows on the main thread.
     */
    private class OrderStatusTask extends AsyncTask<Void, Void, Boolean> {
        private List<Order> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Copied when the task object is created, before execute, so it records the reload that
         * started it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be closed by touching outside. onPostExecute dismisses it whether
            // or not the result is still wanted.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Filter values are read from the activity when this runs on the background
                // thread, not when the task was created.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("endTag", mParam1);
                if (orderType == 1) {
                    obj1.put("queryScope", 1);
                } else {
                    obj1.put("queryScope", 0);
                }
                obj1.put("fuzzyMatch", activity.fuzzyMatchStr);
                obj1.put("billId", activity.billId);
                obj1.put("billType", activity.billType);
                obj1.put("dateStart", activity.dateStart);
                obj1.put("dateEnd", activity.dateEnd);
                obj1.put("platform", activity.platform);
                obj1.put("memberName", activity.memberName);
                obj1.put("mobilePhone", activity.mobilePhone);
                obj1.put("createrId", activity.createrId);
                // Company identity goes in a nested companyBiz object inside the data block.
                JSONObject obj4 = new JSONObject();
                obj4.put("companyId", activity.companyId);
                obj4.put("companyCode", activity.companyCode);
                obj4.put("companyTypeId", activity.companyTypeId);
                obj1.put("companyBiz", obj4);
                // pageno is the page field as it stands now; page size is fixed by Constants.ROW.
                JSONObject obj2 = new JSONObject();
                obj2.put("pageno", page);
                obj2.put("pagesize", Constants.ROW);
                // Auth block shared by every request in this class: company code, token and user
                // id from MainActivity, with platform "003".
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj2);
                // Envelope: requrl names the endpoint, bizparams carries data and page, and
                // sysparams carries auth.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportRetailOrder");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // Blocking post on the background thread. Any exception, including a response that
                // isn't JSON or lacks resultcode, lands in the catch, so the task reports failure
                // with no message.
                String post = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(post);
                // Only resultcode 200 counts as success; any other code falls through to read
                // resultmsg.
                if (json.getInt("resultcode") == 200) {
                    JSONObject data = json.getJSONObject("returndata");
                    JSONArray jsonArray = data.getJSONArray("data");
                    // An empty page means the server has no more rows; onPostExecute then pins
                    // total to the current list size, and onLoad compares the two and stops
                    // issuing requests.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        JSONObject obj = jsonArray.getJSONObject(i1);
                        // Each row goes through its JSON text into an Order via Gson.
                        Order order = GsonUtils.gsonToBean(obj.toString(), Order.class);
                        // Rows are collected on the background thread and appended to listData
                        // in onPostExecute on the main thread, where the adapter is told.
                        mRows.add(order);
                    }
                    return true;
                }
                // A non-200 answer keeps the server's message for onPostExecute to show.
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            // isLoading is cleared even for a dropped result, so scrolling can ask for a page
            // again.
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (isAdded() && generation == loadGeneration) {
                if (success) {
                    // page advances only after a page with rows; an empty page pins total to the
                    // current size instead.
                    if (mRows.isEmpty()) {
                        total = listData.size();
                    } else {
                        page++;
                    }
                    listData.addAll(mRows);
                    // Removes later rows whose billId repeats an earlier one, keeping the first. j
                    // runs downward so removals don't shift rows not yet checked. Example:
                    // A,B,A,C,B becomes A,B,C,B when i=0, then A,B,C when i=1.
                    for (int i = 0; i < listData.size(); i++) {
                        for (int j = listData.size() - 1; j > i; j--) {
                            if (listData.get(i).getBillId().equals(listData.get(j).getBillId())) {
                                listData.remove(j);
                            }
                        }
                    }
                     // The adapter is built on the first successful load and bound to the shared
                     // listData; later loads only notify it.
                     if (adapter == null) {
                        adapter = new OrderAdapter(mParam1, orderType, getActivity(), listData);
                        lv_read.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else if (TextUtils.isEmpty(mResultMsg)) {
                    // An empty message means the request threw before a server message was read,
                    // or the server sent an empty one, so a generic short toast is shown.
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

    /**
     * On success the list loads again from page 1.
     */
    public void cancel(String id, String billType) {
        new CancelTask(id, billType).execute();
    }

    /**
     * Like cancel, the outcome shows as a toast, and success reloads the list from page 1.
     */
    public void refund(String billId, String billType) {
        new RefundTask(billId, billType).execute();
    }

    /**
     * Removes one bill by id; success reloads the list without a toast.
     */
    public void delete(String id) {
        new DeleteTask(id).execute();
    }

    /**
     * Posts a cancel for one bill; the id travels in a head object, and billType picks the
     * endpoint.
     */
    private class CancelTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String id;
        private String billType;

        public CancelTask(String id, String billType) {
            this.id = id;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj6 = new JSONObject();
                obj6.put("id", id);
                obj1.put("head", obj6);
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // equals is called on the constant, so a null billType takes the
                // retailOrder/cancel branch.
                if ("RETAIL_PRICE_APPLY".equals(billType)) {
                    jsonObject.put("requrl", "retailPriceApply/cancel");
                } else {
                    jsonObject.put("requrl", "retailOrder/cancel");
                }
                String post = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(post);
                if (json.getInt("resultcode") == 200) {
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            // Nothing is shown once the fragment is detached, since getActivity would return no
            // host. A reload through lazyLoad happens only while the tab is prepared and visible.
            if (isAdded()) {
                if (success) {
                    BaseTools.showToast(getActivity(), "取消成功", Toast.LENGTH_SHORT);
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                } else if (TextUtils.isEmpty(mResultMsg)) {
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

    /**
     * Unlike cancel and delete, sends billType and billId as plain data fields, and uses one
     * endpoint for every bill type.
     */
    private class RefundTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String billId;
        private String billType;

        public RefundTask(String billId, String billType) {
            this.billId = billId;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("billType", billType);
                obj1.put("billId", billId);
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                // A refund posts the bill's type and id and, on success, the list loads again.
                jsonObject.put("requrl", "saleAssiQuery/retailReturn");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String post = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(post);
                if (json.getInt("resultcode") == 200) {
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            // The same detach check as cancel applies; a failure shows the server message, or the
            // generic one when there is none.
            if (isAdded()) {
                if (success) {
                    BaseTools.showToast(getActivity(), "退货成功", Toast.LENGTH_SHORT);
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                } else if (TextUtils.isEmpty(mResultMsg)) {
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

    /**
     * Posts the deletion of one bill, identified by the id given to the constructor.
     */
    private class DeleteTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String id;

        public DeleteTask(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj4 = new JSONObject();
                obj4.put("id", id);
                obj1.put("head", obj4);
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                // A delete sends the row id inside a head object, like a cancel, and loads the list
                // again without showing a toast.
                jsonObject.put("requrl", "retail/deleteBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String post = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(post);
                if (json.getInt("resultcode") == 200) {
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            // Only success is silent; a failure still shows either the server message or the
            // generic one.
            if (isAdded()) {
                if (success) {
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                } else if (TextUtils.isEmpty(mResultMsg)) {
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
