/*
 * Shows how much stock each warehouse holds under the filters of the hosting
 * InventorySearchActivity, as a paged list with a quantity total and, where allowed, amounts. Each
 * entry point (the first lazy display, fuzzy text, the condition map, reset, the price toggle)
 * clears the list, sets page to 1 and starts a WarehouseInfoInfoTask. Scrolling to the bottom
 * starts the same task for the next page. The task posts the filter fields and page number to the
 * report endpoint, then on the main thread appends the rows, drops repeated warehouses and updates
 * the totals. Loads from page 1 bump loadGeneration, so answers to an older query are discarded.
 * Tapping a row opens WarehouseDetailActivity with the same filters.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.activity.WarehouseDetailActivity;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.WarehouseInventory;
import com.dalvetra.salesassistant.util.ArithUtils;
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
 * Description: 仓库库存分布
 */
public class FragmentWarehouseInventory extends FragmentMyLazy implements AbsListView.OnScrollListener {

    /**
     * Root view kept across onCreateView calls, so a recreated view hierarchy reuses the inflated
     * layout and its adapter instead of inflating again.
     */
    private View view;

    private TextView tv_date;
    private TextView tv_total;
    private TextView tv_total_amount;
    private TextView tv_head_amount;
    private ListView lv_wi;
    private CheckBox cb_toggle_warehouse;

    private CommonAdapter<WarehouseInventory> wAdapter;
    /**
     * Next page number to request; 1 starts a new query. It only advances after a successful load,
     * so a failed page is asked for again on the next scroll.
     */
    private int page = 1;
    /**
     * Rows backing wAdapter, changed only on the main thread; the task collects its rows
     * separately and appends them in onPostExecute.
     */
    private List<WarehouseInventory> wData = new ArrayList<>();
    private InventorySearchActivity activity;

    /*需要传递给详情Activity的参数...*/
    private String queryDate;
    private String fuzzyMatchStr;

    private String companyId;
    private String acctCompanyId;
    private String companyCode;

    private String warehouseId;
    private String warehouseTypeId;

    private String productCategoryCode;
    private String productBrandId;
    private String productName;
    private String productColor;
    private String productMemory;
    private String productVersionTypeId;
    private Double amounts;

    /**
     * 1 when amounts are requested and their column is shown, 0 otherwise; only the checkbox
     * listener ever sets it to 1.
     */
    private int showPrice;
    /**
     * Quantity total from the last response's mapData, 0 when the key is absent; shown in
     * tv_total.
     */
    private int qty;
    /**
     * Row count at which paging stops. It is reset to 0 for a new query and set to the held row
     * count when a page comes back empty; onLoad compares wData's size with it.
     */
    private int total;
    /**
     * Counter of page-1 loads; each task copies it and drops its result if a newer query has
     * started meanwhile.
     */
    private int loadGeneration;

    /**
     * Set once the view exists; lazyLoad and the search entry points do nothing before that.
     */
    private boolean isPrepared;

    public FragmentWarehouseInventory() {
    }

    public static FragmentWarehouseInventory newInstance(int tag, String companyCode) {
        FragmentWarehouseInventory fragment = new FragmentWarehouseInventory();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment shown again after its view was destroyed gets the old view back. The view
        // must first be detached from its former parent, since a view can have only one parent.
        if (view != null) {
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_warehouse_inventory, container, false);
            initView();
        }
        // Marking the fragment ready before calling lazyLoad lets an already visible fragment load
        // at once; otherwise lazyLoad returns at its guard.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    private void initView() {
        tv_date = view.findViewById(R.id.warehouse_inventory_tv_date);
        tv_total = view.findViewById(R.id.warehouse_inventory_tv_total_qty);
        lv_wi = view.findViewById(R.id.warehouse_inventory_lv);
        cb_toggle_warehouse = view.findViewById(R.id.warehouse_inventory_cb_show_amount);
        tv_head_amount = view.findViewById(R.id.warehouse_inventory_tv_head_amount);
        tv_total_amount = view.findViewById(R.id.warehouse_inventory_tv_total_amount);

        // Each row shows the warehouse name and quantity. The amount cell follows showPrice at
        // bind time, so a toggle takes effect on the next notifyDataSetChanged.
        wAdapter = new CommonAdapter<WarehouseInventory>(getActivity(), wData, R.layout.item_warehouse_inventory) {
            @Override
            public void convert(ViewHolder helper, WarehouseInventory item) {
                WarehouseInventory whs = item;
                helper.setText(R.id.item_wi_tv_name, whs.getWarehouseName());
                helper.setText(R.id.item_wi_tv_qty, whs.getQty() + "");

                if (showPrice == 1) {
                    helper.getView(R.id.item_wi_tv_amount).setVisibility(View.VISIBLE);
                    helper.setText(R.id.item_wi_tv_amount, "￥" + ArithUtils.format5(2, whs.getAmounts()));
                } else {
                    helper.getView(R.id.item_wi_tv_amount).setVisibility(View.GONE);
                }
            }
        };
        lv_wi.setAdapter(wAdapter);
        lv_wi.setOnScrollListener(this);
        // The detail screen gets the current filters plus the tapped row's own warehouse id, name
        // and amount, rather than the warehouseId filter field.
        lv_wi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WarehouseInventory whs = (WarehouseInventory) parent.getItemAtPosition(position);
                Intent it = new Intent(getActivity(), WarehouseDetailActivity.class);
                it.putExtra("queryDate", queryDate);
                it.putExtra("fuzzyMatch", fuzzyMatchStr);
                it.putExtra("companyId", companyId);
                it.putExtra("companyCode", companyCode);
                it.putExtra("warehouseId", whs.getWarehouseId());
                it.putExtra("warehouseName", whs.getWarehouseName());
                it.putExtra("productCategoryCode", productCategoryCode);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productName", productName);
                it.putExtra("productColor", productColor);
                it.putExtra("productMemory", productMemory);
                it.putExtra("productVersionTypeId", productVersionTypeId);
                it.putExtra("amounts", whs.getAmounts());
                startActivityForResult(it, 0);
            }
        });

        // Today's date, until lazyLoad copies the host's date.
        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        tv_date.setText(queryDate);

        // The amount toggle is offered only when both global flags are 1; otherwise showPrice
        // stays 0, and amounts are never requested or shown.
        if (MainActivity.canShowCost == 1 && MainActivity.ware_amount == 1) {
            cb_toggle_warehouse.setVisibility(View.VISIBLE);

            cb_toggle_warehouse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showPrice = 1;
                        tv_head_amount.setVisibility(View.VISIBLE);
                        tv_total_amount.setVisibility(View.VISIBLE);
                    } else {
                        showPrice = 0;
                        tv_head_amount.setVisibility(View.GONE);
                        tv_total_amount.setVisibility(View.GONE);
                    }

                    // showPrice is part of the request, so toggling reloads from page 1 rather
                    // than only redrawing the rows.
                    page = 1;
                    if (wAdapter != null) {
                        wData.clear();
                        wAdapter.notifyDataSetChanged();
                    }

                    new WarehouseInfoInfoTask().execute();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // lazyLoad reads its filters from the host's fields, so any other host is rejected at
        // attach time.
        if (context instanceof InventorySearchActivity) {
            activity = (InventorySearchActivity) context;
        } else {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
    }

    @Override
    protected void lazyLoad() {
        // Loads only once the view exists and the fragment is visible. Either condition can become
        // true first, so onCreateView calls this too.
        if (!isPrepared || !isVisible) {
            return;
        }

        // Clearing before the load shows an empty list while the request runs, and keeps old rows
        // from mixing with the new query's pages.
        page = 1;
        if (wAdapter != null) {
            wData.clear();
            wAdapter.notifyDataSetChanged();
        }

        // Filters are taken from the host each time, replacing any set by conditionSearch or
        // reset; the fuzzy text is left as it was.
        queryDate = activity.queryDate;
        companyId = activity.companyId;
        companyCode = activity.companyCode;
        warehouseId = activity.warehouseId;
        warehouseTypeId = activity.warehouseTypeId;
        productCategoryCode = activity.productCategoryCode;
        productBrandId = activity.productBrandId;
        productName = activity.productName;
        productColor = activity.productColor;
        productMemory = activity.productMemory;
        productVersionTypeId = activity.productVersionTypeId;

        tv_date.setText(queryDate);

        acctCompanyId = activity.acctCompanyId;

        new WarehouseInfoInfoTask().execute();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when the list has stopped scrolling with its last row in view
        // and no load is running. isLoading is cleared again in onPostExecute or in onLoad.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position one past the last visible row. With firstVisibleItem 12 and 8 rows visible it
        // is 20, which equals totalItemCount 20 when the bottom is shown.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    protected void onLoad() {
        // Example: page 1 gave 20 rows and page 2 came back empty, so total became 20; further
        // scrolls to the bottom only show this toast.
        if (wData.size() == total) {
            isLoading = false;
            Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new WarehouseInfoInfoTask().execute();
        }
    }

    @Override
    public void fuzzySearch(String value) {
        // Calls made before the view exists or while the fragment is hidden are ignored, and the
        // text is not kept for later.
        if (!isPrepared || !isVisible) {
            return;
        }

        page = 1;
        if (wAdapter != null) {
            wData.clear();
            wAdapter.notifyDataSetChanged();
        }

        // Only the text changes; the other filters stay as they were last set.
        fuzzyMatchStr = value;
        new WarehouseInfoInfoTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        if (!isPrepared || !isVisible) {
            return;
        }

        page = 1;
        if (wAdapter != null) {
            wData.clear();
            wAdapter.notifyDataSetChanged();
        }

        // Each filter is replaced from the map. A key the map lacks sets its filter to null, which
        // leaves it out of the request.
        queryDate = value.get("queryDate");
        companyId = value.get("companyId");
        companyCode = value.get("companyCode");
        warehouseId = value.get("warehouseId");
        warehouseTypeId = value.get("warehouseTypeId");
        productCategoryCode = value.get("productCategoryCode");
        productBrandId = value.get("productBrandId");
        productName = value.get("productName");
        productColor = value.get("productColor");
        productMemory = value.get("productMemory");
        productVersionTypeId = value.get("productVersionTypeId");
        // The map's inputSearch entry replaces the fuzzy text as well.
        fuzzyMatchStr = value.get("inputSearch");

        acctCompanyId = value.get("acctCompanyId");

        tv_date.setText(queryDate);

        new WarehouseInfoInfoTask().execute();
    }

    @Override
    public void reset() {
        if (!isPrepared || !isVisible) {
            return;
        }

        page = 1;
        if (wAdapter != null) {
            wData.clear();
            wAdapter.notifyDataSetChanged();
        }

        // Clears every filter and returns the date to today; null filters are left out of the
        // request JSON.
        fuzzyMatchStr = null;

        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        companyId = null;
        acctCompanyId = null;
        companyCode = null;
        productName = null;
        productBrandId = null;
        productCategoryCode = null;
        warehouseTypeId = null;
        warehouseId = null;
        productVersionTypeId = null;
        productMemory = null;
        productColor = null;

        tv_date.setText(queryDate);

        new WarehouseInfoInfoTask().execute();
    }

    /**
     * Loads one page. onPreExecute and onPostExecute run on the main thread and doInBackground
     * runs on a worker. Each entry point creates a new instance, since an AsyncTask can be
     * executed only once.
     */
    private class WarehouseInfoInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Rows of this page, kept apart from wData so the adapter's list is not changed off the
         * main thread.
         */
        private List<WarehouseInventory> mRows = new ArrayList<>();

        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private int generation;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load from page 1 starts a new query; the answers of older loads are then dropped.
            if (page == 1) {
                total = 0;
                loadGeneration++;
            }
            // Loads of page 2 and later take the current generation, so a newer query makes them
            // stale too.
            generation = loadGeneration;
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // Modal dialog that a touch outside can't dismiss; onPostExecute dismisses it even
            // when the result is dropped.
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                // Android's JSONObject.put removes the key for a null value, so any unset filter
                // here and below is simply absent from the request.
                data.put("queryDate", queryDate);
                data.put("showWarehouseDetail", 1);
                data.put("reportCode", "FromAndroid");
                data.put("fuzzyMatch", fuzzyMatchStr);
                data.put("showPrice", showPrice);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", companyId);
                companyBiz.put("companyCode", companyCode);
                companyBiz.put("acctCompanyId", acctCompanyId);
                data.put("companyBiz", companyBiz);

                JSONObject warehouseBiz = new JSONObject();
                warehouseBiz.put("warehouseId", warehouseId);
                warehouseBiz.put("warehouseTypeId", warehouseTypeId);
                data.put("warehouseBiz", warehouseBiz);

                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                productBiz.put("productColor", productColor);
                productBiz.put("productMemory", productMemory);
                productBiz.put("productVersionTypeId", productVersionTypeId);
                data.put("productBiz", productBiz);

                // This local shadows the page field, hence the qualified
                // FragmentWarehouseInventory.this.page.
                JSONObject page = new JSONObject();
                page.put("pageno", FragmentWarehouseInventory.this.page);
                page.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);

                // The envelope has requrl naming the report, bizparams holding the filters and
                // paging, and sysparams holding the session values from MainActivity.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportWarehouseInventory");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Blocking post on this worker thread. A missing field or an unparsable response
                // throws into the catch, and the task reports failure.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Any code other than 200 is a failure; its resultmsg, if present, is shown to the
                // user.
                if (resultCode == 200) {
                    JSONObject mapData = json.getJSONObject("returndata").getJSONObject("mapData");
                    // Both totals are optional in mapData and default to 0.
                    if (mapData.has("qty")) {
                        qty = mapData.getInt("qty");
                    } else {
                        qty = 0;
                    }

                    if (mapData.has("amounts")) {
                        amounts = mapData.getDouble("amounts");
                    } else {
                        amounts = 0.0;
                    }

                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page marks the end: total is pinned to the rows held (in
                    // onPostExecute) so onLoad stops requesting.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        WarehouseInventory whs = GsonUtils.gsonToBean(item.toString(), WarehouseInventory.class);
                        // The rows are added to wData in onPostExecute, where the adapter is
                        // told.
                        mRows.add(whs);
                    }
                    return true;
                }
                // getString throws when resultmsg is absent, which leaves mResultMsg null so that
                // the generic message is shown.
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            // The dialog and the loading flag are reset first, so paging is not left blocked.
            // Results for a detached fragment or an older query are then dropped.
            if (!isAdded() || generation != loadGeneration) {
                return;
            }

            if (success) {
                // Advanced even for an empty page; wData's size now equals total, which already
                // stops further requests.
                page++;
                if (mRows.isEmpty()) {
                    total = wData.size();
                }
                wData.addAll(mRows);
                // Removes later rows whose warehouseId matches an earlier row. The inner loop
                // scans backwards, so a removal doesn't shift indices still to be checked; ids A,
                // B, A become A, B.
                for (int i = 0; i < wData.size(); i++) {
                    for (int j = wData.size() - 1; j > i; j--) {
                        if ((wData.get(i).getWarehouseId()).equals(wData.get(j).getWarehouseId())) {
                            wData.remove(j);
                        }
                    }
                }
                wAdapter.notifyDataSetChanged();
                tv_total.setText(qty + "");
                tv_total_amount.setText(ArithUtils.format5(2, amounts));
            } else {
                // The server's message gets a long toast, and the generic error a short one.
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
