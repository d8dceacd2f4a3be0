/*
 * Shows one scope of retail orders as a paged list, fetching pages in the background from a report
 * query and sending cancel, return or delete requests for single bills. Loading starts only once
 * the view exists and the fragment is visible; each full reload resets page and total, bumps
 * loadGeneration and starts OrderStatusTask, which snapshots both before it posts. Scrolling to
 * the last row while idle fetches the next page unless a load is pending or listData has reached
 * total. Filter values come from fields of the host RetailOrderActivity, and a successful cancel,
 * return or delete triggers a fresh reload.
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
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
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
 * Listens to its own ListView's scrolling so that reaching the bottom can request the next page.
 */
public class FragmentOrder extends FragmentMyLazy implements AbsListView.OnScrollListener{

    /**
     * Argument keys; newInstance writes all three and onCreate reads back the first two.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    /**
     * Sent to the server as endTag and handed to the adapter.
     */
    private Integer mParam1;
    /**
     * A value of 1 makes the query send queryScope 1; any other value sends 0.
     */
    private Integer orderType;
    private View view;
    private RetailOrderActivity activity;
    /**
     * Rows from every page received since the last reload, shared by reference with the adapter
     * once it exists.
     */
    private List<Order> listData = new ArrayList<>();
    private OrderAdapter adapter;
    /**
     * Becomes true once the view is inflated, so loads never run before lv_read is bound.
     */
    private boolean isPrepared;
    private ListView lv_read;
    /**
     * Next page number to request; it starts at 1 and advances only after a non-empty page is
     * applied.
     */
    private int page = 1;
    /**
     * Stays 0 until an empty page arrives, then holds the row count at that point.
     */
    private int total;
    /**
     * Bumped by each reload so that results of requests started earlier can be recognised and
     * dropped.
     */
    private int loadGeneration;

    public FragmentOrder() {
        // Required empty public constructor
    }

    /**
     * param1 and param2 are unboxed by putInt, so neither may be null.
     */
    public static FragmentOrder newInstance(Integer param1, Integer param2,String param3) {
        FragmentOrder fragment = new FragmentOrder();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3,param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both fields default to 2 when the key is absent; if no arguments were set at all
            // they stay null, and the query's unboxing of orderType then requires newInstance to
            // have been used.
            mParam1 = getArguments().getInt(ARG_PARAM1,2);
            orderType = getArguments().getInt(ARG_PARAM2,2);
        }
    }

    /**
     * 避免创建多次View，作为成员变量保存view，而不每次都复新创建
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls, so a second call reuses it and skips inflation and
        // binding.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                // A view can belong to only one parent, and Android refuses to add one that still
                // has a parent, so it is detached from the old container first.
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_order,container,false);
            initView();
        }
        // Must be set before lazyLoad, whose guard needs it.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView() {
        lv_read = (ListView) view.findViewById(R.id.order_lv);
        lv_read.setOnScrollListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a RetailOrderActivity because the query reads its filter and company
        // fields.
        if (context instanceof RetailOrderActivity) {
            this.activity = (RetailOrderActivity) context;
        }else {
            throw new RuntimeException(context.toString() + "CastClassException...");
        }
    }

    @Override
    protected void lazyLoad() {
        //避免重复加载数据
        if (!isPrepared || !isVisible)  return;
        page = 1;
        total = 0;
        // Any OrderStatusTask still in flight now holds an older generation and its result is
        // ignored.
        loadGeneration++;
        if(adapter !=null){
            adapter.clear();
        }
        new OrderStatusTask().execute();

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem counts rows up to and past the last visible one, so equality means the
        // bottom row is on screen; for example rows 15 to 19 visible out of 20 give 15 + 5 = 20.
        if(totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE){
            if(!isLoading){
                // Set before onLoad so further idle events at the bottom don't start a second
                // request; it is cleared in onPostExecute or when nothing is left to load.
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

    protected void onLoad() {
        // total is only set when the server returns an empty page, so until then this check fails
        // and another request is sent.
        if(listData.size() == total){
            // Clears the flag here because no task will run to clear it.
            isLoading = false;
            Toast.makeText(getActivity(),"已加载完全部数据",Toast.LENGTH_SHORT).show();
        }else{
            new OrderStatusTask().execute();
        }
    }

    @Override
    public void fuzzySearch(String inputText) {
        // The search text isn't read here; the request takes its filters from the host activity's
        // fields, so those must be set before this call.
        if (!isPrepared || !isVisible)  return;
        page = 1;
        total = 0;
        loadGeneration++;
        if(adapter !=null){
            adapter.clear();
        }
        new OrderStatusTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        // Same reload as lazyLoad; the conditions are expected to be in the host activity's fields
        // already.
        if (!isPrepared || !isVisible)  return;
        page = 1;
        total = 0;
        loadGeneration++;
        if(adapter !=null){
            adapter.clear();
        }
        new OrderStatusTask().execute();
    }

    @Override
    public void reset() {
        // Same reload as lazyLoad, run after the host's filters are reset.
        if (!isPrepared || !isVisible)  return;
        page = 1;
        total = 0;
        loadGeneration++;
        if(adapter !=null){
            adapter.clear();
        }
        new OrderStatusTask().execute();
    }

    /**
     * Starts a request at once without checking isLoading; the list reloads only if it succeeds.
     */
    public void cancel(String id,String billType){
        new CancelTask(id,billType).execute();
    }

    /**
     * Sends billId and billType in the body, unlike cancel and delete, which send only the id.
     */
    public void refund(String billId,String billType){
        new RefundTask(billId,billType).execute();
    }

    public void delete(String id){
        new DeleteTask(id).execute();
    }

    /**
     * Fetches one page of orders; onPostExecute appends it, records the end of the data on an
     * empty page, or shows an error.
     */
    private class OrderStatusTask extends AsyncTask<Void, Void , List<Order>>{

        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private int requestPage;
        private int generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Taken on the UI thread before the background work, so a reset while the request runs
            // can't change which page this task asks for.
            requestPage = FragmentOrder.this.page;
            // Compared with loadGeneration on completion to tell whether a reload happened
            // meanwhile.
            generation = loadGeneration;
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // Needs the host to be a FragmentActivity for getSupportFragmentManager.
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected List<Order> doInBackground(Void... voids) {
            try {

                JSONObject data = new JSONObject();
                data.put("reportCode","FromAndroid");
                data.put("endTag",mParam1);
                // orderType 2, the default, gives queryScope 0.
                if (orderType == 1) {
                    data.put("queryScope",1);
                } else {
                    data.put("queryScope",0);
                }
                // Read from a background thread while the UI thread may be changing them.
                data.put("fuzzyMatch",activity.fuzzyMatchStr);
                data.put("billId",activity.billId);
                data.put("billType",activity. billType);
                data.put("dateStart",activity. dateStart);
                data.put("dateEnd",activity. dateEnd);
                data.put("platform",activity. platform);
                data.put("memberName",activity. memberName);
                data.put("mobilePhone",activity. mobilePhone);
                data.put("createrId",activity. createrId);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId",activity. companyId);
                companyBiz.put("companyCode",activity. companyCode);
                companyBiz.put("companyTypeId",activity. companyTypeId);
                data.put("companyBiz",companyBiz);

                JSONObject page = new JSONObject();
                // The page sent is the fragment's counter, read when the task starts, with a
                // fixed size of 20 rows.
                page.put("pageno",requestPage);
                page.put("pagesize",Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform","003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data",data);
                bizParams.put("page",page);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl","saleAssiQuery/wxReportRetailOrder");
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);

                // Blocking network call, allowed here because doInBackground runs off the UI
                // thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // A 200 result returns a list, empty when the page had no rows; any other code
                // stores the server's message and falls through to return null.
                if (resultCode == 200) {
                    List<Order> returnDataList = new ArrayList<>();
                    JSONObject object = json.getJSONObject("returndata");
                    // In org.json, getJSONArray throws when the key is missing, so a reply without
                    // data ends in the catch below and yields null.
                    JSONArray jsonArray = object.getJSONArray("data");
                    if(jsonArray != null && jsonArray.length()!=0){
                        for (int i =0; i<jsonArray.length();i++) {
                            JSONObject itemObj = jsonArray.getJSONObject(i);
                            Order order = GsonUtils.gsonToBean(itemObj.toString(), Order.class);//把以Json形式的字符串， 转换成Java类对象；
                            returnDataList.add(order);
                        }
                    }
                    return returnDataList;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Parse or network failures land here with mResultMsg still empty, so the UI shows
                // the generic error.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Order> list) {
            // The dialog is dismissed and the flag cleared even for a stale result, so the spinner
            // never stays open.
            loadingDialog.dismiss();
            isLoading = false;
            // Drops the result if the fragment is detached or a reload started after this request;
            // for example a task started with generation 3 that finishes after a search raised it
            // to 4 changes nothing.
            if(FragmentOrder.this.isAdded() && generation == loadGeneration){
                if(list != null){
                    if( !list.isEmpty()){
                        // Advances only for a non-empty page, so a failed or empty page is asked
                        // for again next time.
                        FragmentOrder.this.page++;
                        listData.addAll(list);
                        //去掉完全重复的
                        for (int i = 0; i < listData.size(); i++) {
                            // Runs from the end towards i so a removal doesn't shift rows still to
                            // be checked; ids A, B, A, C with i = 0 check C, remove the second A,
                            // check B, leaving A, B, C.
                            for (int j = listData.size() - 1; j > i; j--) {
                                if (listData.get(i).getBillId().equals(listData.get(j).getBillId())) {
                                    listData.remove(j);
                                }
                            }
                        }
                        // The adapter is made once around listData itself, so later pages only
                        // need a change notification.
                        if(adapter == null){
                            adapter = new OrderAdapter(mParam1,orderType, getActivity(),listData);
                            lv_read.setAdapter(adapter);
                        }else{
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        // Marks the end of the data; onLoad then sees size equal to total and
                        // stops requesting.
                        total = listData.size();
                    }
                } else {
                    // A server message is shown for longer; without one, only a generic error is
                    // shown.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(),"请求出错",Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(),mResultMsg,Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Cancels a single bill on the server and loads the list again on success.
     */
    private class CancelTask extends AsyncTask<String,Void,Boolean>{

        private String mResultMsg;
        private String id;
        private LoadingDialog loadingDialog;
        private String billType;

        /**
         * The id goes into the request's head object and billType picks the endpoint.
         */
        CancelTask(String id, String billType) {
            this.id = id;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the other tasks, the dialog keeps LoadingDialog's default touch-outside
            // setting.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                JSONObject data = new JSONObject();
                data.put("reportCode","FromAndroid");
                JSONObject head = new JSONObject();
                head.put("id",id);
                data.put("head",head);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform","003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data",data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);
                // Bills of type RETAIL_PRICE_APPLY are cancelled through the price-apply endpoint;
                // every other type uses the retail order one.
                if ("RETAIL_PRICE_APPLY".equals(billType)) {
                    jsonObject.put("requrl","retailPriceApply/cancel");
                }else{
                    jsonObject.put("requrl","retailOrder/cancel");
                }

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only a 200 result counts as success; any other code keeps the server's message
                // for the toast.
                if (resultCode == 200) {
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
        protected void onPostExecute(Boolean value) {
            loadingDialog.dismiss();
            // Cleared here too, which reopens bottom-of-list loading even if a page request is
            // still running.
            isLoading = false;
            // No toast or reload happens once the fragment is detached.
            if(FragmentOrder.this.isAdded()){
                if(value){
                    BaseTools.showToast(getActivity(),"取消成功",Toast.LENGTH_SHORT);
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                }else {
                    // Same error choice as the page query: server message for longer, else a
                    // generic error.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(),"请求出错",Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(),mResultMsg,Toast.LENGTH_LONG);
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Submits a return for one bill and loads the list again on success.
     */
    private class RefundTask extends AsyncTask<String,Void,Boolean>{

        private String mResultMsg;
        private String billId;
        private String billType;
        private LoadingDialog loadingDialog;

        /**
         * Both values go into the request's data object, not a head object as in cancel and
         * delete.
         */
        public RefundTask(String billId, String billType) {
            this.billId = billId;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touching outside doesn't dismiss the dialog, so it stays until the request ends.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {

                JSONObject data = new JSONObject();
                data.put("billType",billType);
                data.put("billId",billId);
                data.put("reportCode","FromAndroid");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform","003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data",data);

                JSONObject jsonObject = new JSONObject();
                // The endpoint is the same for every bill type.
                jsonObject.put("requrl","saleAssiQuery/retailReturn");
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only a 200 result counts as success; any other code keeps the server's message.
                if (resultCode == 200) {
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
        protected void onPostExecute(Boolean value) {
            loadingDialog.dismiss();
            isLoading = false;
            // The success toast and reload run only while the fragment is still attached.
            if(FragmentOrder.this.isAdded()){
                if(value){
                    BaseTools.showToast(getActivity(),"退货成功",Toast.LENGTH_SHORT);
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                }else {
                    // Same error choice as the other tasks.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(),"请求出错",Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(),mResultMsg,Toast.LENGTH_LONG);
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Deletes one bill on the server and loads the list again without a success toast.
     */
    private class DeleteTask extends AsyncTask<String,Void,Boolean>{

        private String mResultMsg;
        private String id;
        private LoadingDialog loadingDialog;

        /**
         * Only the id is sent; the endpoint doesn't depend on bill type.
         */
        public DeleteTask(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Same head-with-id body shape as the cancel request.
                JSONObject data = new JSONObject();
                data.put("reportCode","FromAndroid");
                JSONObject head = new JSONObject();
                head.put("id",id);
                data.put("head",head);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform","003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data",data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl","retail/deleteBill");
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only a 200 result counts as success; any other code keeps the server's message.
                if (resultCode == 200) {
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
        protected void onPostExecute(Boolean value) {
            loadingDialog.dismiss();
            isLoading = false;
            // On success the list just reloads, with no toast.
            if(FragmentOrder.this.isAdded()){
                if(value){
                    // The server's pages shift once the bill leaves this list, so the list loads
                    // again from page 1.
                    lazyLoad();
                }else {
                    // Failures show the server's message if any, else a generic error.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(),"请求出错",Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(),mResultMsg,Toast.LENGTH_LONG);
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {

        }
    }
}
