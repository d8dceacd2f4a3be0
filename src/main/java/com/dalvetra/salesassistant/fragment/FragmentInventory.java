/*
 * Lists the current day's stock of one product per warehouse, loading page by page as the list is
 * scrolled to its bottom. lazyLoad runs once the view is ready and isVisible is set: it resets to
 * page 1, empties the list and starts WarehouseInfoInfoTask. onScrollStateChanged calls onLoad for
 * the next page when the last row is visible and scrolling stops. Each task captures
 * loadGeneration when created and drops a result whose generation no longer matches, so a reload
 * discards loads still in flight. Results are appended to the shared listData, de-duplicated by
 * warehouse, and the quantity from the response is shown in tv_total.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.dalvetra.salesassistant.domain.WarehouseInventory;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentInventory#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentInventory extends FragmentMyLazy implements AbsListView.OnScrollListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;

    /**
     * Read from ARG_PARAM1 and sent as both productId and productFullName in each request.
     */
    private String productId;
    /**
     * page is the next page to request. qty is the quantity from the last non-empty response.
     * total is the list size recorded when a page came back empty. Example: pages of 20, 20 and 5
     * distinct warehouses, then an empty page, set total to 45.
     */
    private int page=1,qty,total;
    /**
     * Incremented by each lazyLoad; a task compares it with the value it captured to tell whether
     * it is stale.
     */
    private int loadGeneration;
    /**
     * Set once in initView, so a view kept across onCreateView calls keeps the date of its first
     * creation.
     */
    private String queryDate;
    private ListView lv_inventory;
    private TextView tv_total;
    private List<WarehouseInventory> listData = new ArrayList<>();
    private CommonAdapter<WarehouseInventory> mAdapter;
    private boolean isPrepared;


    public FragmentInventory() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static FragmentInventory newInstance(String param1, String param2) {
        FragmentInventory fragment = new FragmentInventory();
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
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its previous parent first, because a View can have only
        // one parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_inventory, container, false);
            initView();
        }

        // isPrepared must be true before lazyLoad runs, since lazyLoad returns early while it is
        // false.
        isPrepared = true;
        lazyLoad();
        return view;
    }


    public void initView() {
        tv_total = (TextView) view.findViewById(R.id.inventory_tv_total);
        lv_inventory = (ListView) view.findViewById(R.id.inventory_lv);
        // The fragment receives the scroll callbacks that drive paging.
        lv_inventory.setOnScrollListener(this);//添加滚动监听
        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        // Built over listData itself, so any change to that list shows after notifyDataSetChanged.
        mAdapter = new CommonAdapter<WarehouseInventory>(getActivity(), listData, R.layout.item_product_inventory) {

            @Override
            public void convert(ViewHolder viewHolder, WarehouseInventory warehouseInventory) {
                viewHolder.setText(R.id.inventory_tv_name, warehouseInventory.getWarehouseName());
                viewHolder.setText(R.id.inventory_tv_total, warehouseInventory.getQty() + "");
            }
        };
        lv_inventory.setAdapter(mAdapter);
    }


    @Override
    protected void lazyLoad() {
        // Nothing loads until the view is built and isVisible is set.
        if (!isPrepared || !isVisible) {
            return;
        } else {
            page = 1;
            // Any task still running now holds an older generation, so its result will be ignored.
            loadGeneration++;
            if (mAdapter != null) {
                listData.clear();
                mAdapter.notifyDataSetChanged();
            }

            new WarehouseInfoInfoTask().execute();
        }
    }


    /**
     * Compares the values onScroll stored last. Example: rows 30 to 39 visible out of 40 give
     * lastVisibleItem 40, equal to totalItemCount, so stopping there asks for more. isLoading is
     * set before onLoad and blocks a second request until onPostExecute clears it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //当不滚动时
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                //加载更多数据
                onLoad();
            }
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position, so it equals totalItemCount exactly when the last
        // row is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }


    /**
     * total starts at 0 and changes only after an empty page, so before that an empty list also
     * counts as fully loaded. The branch clears isLoading itself because no task is started to
     * clear it.
     */
    protected void onLoad() {
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new WarehouseInfoInfoTask().execute();
        }
    }


    /**
     * 根据日期获取仓库存货列表
     */

    private class WarehouseInfoInfoTask extends AsyncTask<Void, Void, List<WarehouseInventory>> {
        /**
         * Stays null when the request throws.
         */
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Captured when the task object is created on the UI thread, that is, at the moment
         * lazyLoad or onLoad starts it.
         */
        private final int generation = loadGeneration;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示进度对话框
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);//禁止外部点击
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }


        /**
         * Sends queryDate, the product as productBiz and the page; companyBiz is added only when
         * BaseTools.isOldErp() returns true. On resultcode 200 an empty data array returns an
         * empty list before mapData is read, so qty keeps its previous value. Otherwise qty is
         * read from mapData and each item becomes a WarehouseInventory. A non-200 code stores
         * resultmsg; it and any exception, such as a missing mapData, return null.
         */
        protected List<WarehouseInventory> doInBackground(final Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("queryDate", queryDate);
                data.put("reportCode", "FromAndroid");

                if (BaseTools.isOldErp()) {
                    JSONObject companyBiz = new JSONObject();
                    companyBiz.put("companyId", MainActivity.companyId);
                    companyBiz.put("companyCode", MainActivity.gsdm);
                    data.put("companyBiz", companyBiz);
                }
                JSONObject productBiz = new JSONObject();
                productBiz.put("productId", productId);
                productBiz.put("productFullName", productId);
                data.put("productBiz", productBiz);


                JSONObject page1 = new JSONObject();
                page1.put("pageno", page);
                page1.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportWarehouseInventory");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    List<WarehouseInventory> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return list;
                    }
                    JSONObject mapData = json.getJSONObject("returndata").getJSONObject("mapData");
                    qty = mapData.getInt("qty");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        WarehouseInventory whs = GsonUtils.gsonToBean(item.toString(), WarehouseInventory.class);
                        list.add(whs);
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


        protected void onPostExecute(List<WarehouseInventory> returnDataList) {
            loadingDialog.dismiss();
            // Cleared before the stale or detached check, so a dropped result still lets paging
            // resume.
            isLoading = false;
            // The answer of a load that a newer reload has replaced is dropped.
            if (!isAdded() || generation != loadGeneration) {
                return;
            }

            if (returnDataList != null) {
                // page advances on every 200 response whose body was read, including an empty
                // one.
                page++;
                // total is taken before the empty result is added, so it is the size at which
                // onLoad stops fetching.
                if (returnDataList.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(returnDataList);

                // 按仓库去重
                for(int i=0;i<listData.size();i++){
                    // j walks down from the end, so a removal never shifts an index still to be
                    // checked, and the first row for each warehouseId is kept. Example: ids A, B,
                    // A, C become A, B, C, with the later A removed while i is 0.
                    for(int j=listData.size()-1;j>i;j--){
                        if(listData.get(i).getWarehouseId().equals(listData.get(j).getWarehouseId())){
                            listData.remove(j);
                        }
                    }
                }

                mAdapter.notifyDataSetChanged();
                // Shows qty from the last non-empty response, not a sum over listData.
                tv_total.setText(qty + "");

            } else {
                // A null mResultMsg means the request threw, so only the generic message can be
                // shown.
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
