/*
 * Shows one warehouse's stock as a paged list, filtered by the values passed in the starting
 * intent, and lets the user pick a product to return to the caller. onCreate reads the filters and
 * starts WarehouseDetailTask, which posts a JSON query, turns the reply into Inventory rows and
 * appends them to listData, the list the adapter draws from. When the list comes to rest with its
 * last row visible, onLoad starts another task for the next page, unless the end has already been
 * found. The fields page, total, isLoading and showPrice are shared by the scroll callbacks, the
 * task and the adapter.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.Inventory;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarehouseDetailActivity extends BaseActivity {

	private String queryDate;
	private String companyId;
	private String companyCode;
	private String warehouseId;
	private String productCategoryCode;
	private String productBrandId;
	private String productName;
	private String fuzzyMatchStr;
	private String productColor;
	private String productMemory;
	private String productVersionTypeId;
	private TextView tv_amount;
	private TextView tv_head_avg_cost;
	private TextView tv_totalAmounts;
	private List<Inventory> listData = new ArrayList<Inventory>();
	private CommonAdapter<Inventory> mAdapter;
	private ListView lv_detail;
	private CheckBox cb_toggle;

	/**
	 * Next page number to request; starts at 1 and goes up by one for each reply with result code
	 * 200.
	 */
	private int page = 1;
	/**
	 * Stays 0 until a page comes back empty, then holds listData.size(); onLoad treats size ==
	 * total as "everything loaded".
	 */
	private int total;
	private int showPrice;//0 不显示 1显示金额

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warehouse_detail);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("分仓库存明细");

		TextView tv_date = (TextView) findViewById(R.id.warehouse_detail_tv_date);
		TextView tv_warehouse = (TextView) findViewById(R.id.warehouse_detail_tv_warehouse);
		tv_amount = (TextView) findViewById(R.id.warehouse_detail_tv_amount);
		lv_detail = (ListView) findViewById(R.id.warehouse_detail_lv);
		cb_toggle = (CheckBox) findViewById(R.id.warehouse_detail_cb_show_amount);
		tv_head_avg_cost = (TextView) findViewById(R.id.warehouse_detail_tv_head_avg_cost);
		tv_totalAmounts = (TextView) findViewById(R.id.warehouse_detail_tv_total_amount);
		setListener();
		
		Intent it = getIntent();
		queryDate = it.getStringExtra("queryDate");
		companyId = it.getStringExtra("companyId");
		companyCode = it.getStringExtra("companyCode");
		warehouseId = it.getStringExtra("warehouseId");
		String warehouseName = it.getStringExtra("warehouseName");
		productCategoryCode = it.getStringExtra("productCategoryCode");
		productBrandId = it.getStringExtra("productBrandId");
		productName = it.getStringExtra("productName");
		fuzzyMatchStr = it.getStringExtra("fuzzyMatch");
		productColor = it.getStringExtra("productColor");
		productMemory = it.getStringExtra("productMemory");
		productVersionTypeId = it.getStringExtra("productVersionTypeId");
		// Defaults to 0 when the extra is absent and is printed with Double's own toString, so
		// 1234.5 shows as "1234.5", not with two decimals as the row costs are.
		Double totalAmounts = it.getDoubleExtra("amounts", 0);
		
		tv_warehouse.setText(getString(R.string.inventory) + warehouseName);
		tv_date.setText(queryDate);
		tv_totalAmounts.setText("总金额：￥" + totalAmounts);
		
		// Loads page 1; later pages come only from scrolling.
		new WarehouseDetailTask().execute();
	}

	private void setListener() {
		lv_detail.setOnItemClickListener(this);
		lv_detail.setOnScrollListener(this);
		// The adapter holds listData itself, so appending to that list and calling
		// notifyDataSetChanged is enough to show new rows.
		mAdapter = new CommonAdapter<Inventory>(getApplicationContext(), listData, R.layout.item_warehouse_detail) {

			@Override
			public void convert(ViewHolder viewHolder, Inventory inventory) {
				viewHolder.setText(R.id.item_wd_tv_name, inventory.getProductFullName());
				viewHolder.setText(R.id.item_wd_tv_qty, inventory.getQty() + "");
				// showPrice is read each time a row is bound, so the notifyDataSetChanged in the
				// checkbox listener redraws every visible row with or without its cost.
				if(showPrice == 1){
					viewHolder.getView(R.id.item_wd_tv_amount).setVisibility(View.VISIBLE);
					viewHolder.setText(R.id.item_wd_tv_amount, "￥" + ArithUtils.format(2, inventory.getAvgCost()));
				}else{
					viewHolder.getView(R.id.item_wd_tv_amount).setVisibility(View.GONE);
				}
			}
		};
		lv_detail.setAdapter(mAdapter);

		// The toggle is wired only when both flags are 1; otherwise showPrice keeps its default 0
		// and no cost column is ever shown.
		if (MainActivity.canShowCost == 1 && MainActivity.ware_amount == 1) {
			cb_toggle.setVisibility(View.VISIBLE);
			cb_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						showPrice = 1;
						tv_head_avg_cost.setVisibility(View.VISIBLE);
						tv_totalAmounts.setVisibility(View.VISIBLE);
					} else {
						showPrice = 0;
						tv_head_avg_cost.setVisibility(View.GONE);
						tv_totalAmounts.setVisibility(View.GONE);
					}
					
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ibtn_back.getId()) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is the Inventory at that position in listData; only its productId and the
		// current warehouseId go back.
		Inventory inventory = (Inventory) parent.getItemAtPosition(position);
		String productId = inventory.getProductId();
		
		Intent intent = new Intent();
		intent.putExtra("productId", productId);
		intent.putExtra("warehouseId", warehouseId);
		// SEARCH_IMEI_FROM_WAREHOUSE returns the picked product and the warehouse to the caller.
		setResult(Constants.SEARCH_IMEI_FROM_WAREHOUSE, intent);
		
		finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastVisibleItem and totalItemCount come from onScroll; they are equal only when the last
		// row is on screen. For example, with 20 rows, first visible 14 and 6 visible, 14 + 6 =
		// 20. isLoading keeps a second task from starting while one is running.
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (!isLoading) {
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

	@Override
	protected void onLoad() {
		// Because total is 0 until an empty page arrives, the end is seen only after one extra
		// request. For example, with pages of 20 and 5 rows, listData holds 25 and total is 0, so
		// the next scroll asks for page 3. That page is empty and sets total to 25, and only the
		// scroll after that shows the "all loaded" toast.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new WarehouseDetailTask().execute();
		}
	}

	/**
	 * Each run requests the page number held in page. It shows a blocking LoadingDialog for the
	 * length of the request and hands the parsed rows to onPostExecute on the UI thread.
	 */
	private class WarehouseDetailTask extends AsyncTask<String, Void, List<Inventory>> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Server-side total quantity from mapData.qty; it stays 0 when the reply has no qty key.
		 */
		private int totalQty;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected List<Inventory> doInBackground(String... params) {
			try {
				// With no warehouse id no request is sent; null is returned with mResultMsg unset,
				// so the generic error toast appears.
				if(TextUtils.isEmpty(warehouseId)) return null;
				
				JSONObject dataObj = new JSONObject();
				dataObj.put("queryDate", queryDate);
				dataObj.put("showWarehouseDetail", 0);
				dataObj.put("isWarehouseInventory", 1);
				dataObj.put("reportCode", "FromAndroid");
				dataObj.put("fuzzyMatch", fuzzyMatchStr);
				
				JSONObject companyBizObj = new JSONObject();
				companyBizObj.put("companyId", companyId);
				companyBizObj.put("companyCode", companyCode);
				dataObj.put("companyBiz", companyBizObj);
				
				JSONObject warehouseBizObj = new JSONObject();
				warehouseBizObj.put("warehouseId", warehouseId);
				dataObj.put("warehouseBiz", warehouseBizObj);
				
				JSONObject productBizObj = new JSONObject();
				productBizObj.put("productCategoryCode", productCategoryCode);
				productBizObj.put("productBrandId", productBrandId);
				productBizObj.put("productName", productName);
				productBizObj.put("productColor", productColor);
				productBizObj.put("productMemory", productMemory);
				productBizObj.put("productVersionTypeId", productVersionTypeId);
				dataObj.put("productBiz", productBizObj);
				
				JSONObject pageObj = new JSONObject();
				pageObj.put("pageno", page);
				pageObj.put("pagesize", Constants.ROW);
				
				JSONObject sysParamsObj = new JSONObject();
				sysParamsObj.put("gsdm", MainActivity.gsdm);
				sysParamsObj.put("platform", "003");
				sysParamsObj.put("token", MainActivity.token);
				sysParamsObj.put("userid", MainActivity.userId);
				
				JSONObject bizParamsObj = new JSONObject();
				bizParamsObj.put("data", dataObj);
				bizParamsObj.put("page", pageObj);
				
				JSONObject jsonObject = new JSONObject();
				// isOldErp only picks the endpoint; both endpoints get the same body.
				if(MainActivity.isOldErp) {
					jsonObject.put("requrl", "saleAssiQuery/wxReportInventory");
				} else {
					jsonObject.put("requrl", "saleAssiQuery/wxReportWI_productDetail");
				}
				jsonObject.put("bizparams", bizParamsObj);
				jsonObject.put("sysparams", sysParamsObj);
				String response = OkHttpUtils.post(1, jsonObject.toString());

				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					// The page counter moves on as soon as the reply reports 200, before its body
					// is read.
					page++;
					
					// A reply without returndata.mapData throws here, and the catch below turns
					// that into a null result.
					JSONObject mapDataObj = json.getJSONObject("returndata").getJSONObject("mapData");
					if(mapDataObj.has("qty")){
						totalQty = mapDataObj.getInt("qty");
					}
					
					List<Inventory> returnDataList = new ArrayList<Inventory>();
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					// An empty page marks the end by fixing total at the current row count; the
					// empty list returned leaves the screen unchanged.
					if (jsonArray == null || jsonArray.length() == 0) {
						total = listData.size();
						return returnDataList;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemObj = jsonArray.getJSONObject(i);
						// Each array element is re-serialised and mapped onto Inventory by field
						// name.
						Inventory inventory = GsonUtils.gsonToBean(itemObj.toString(), Inventory.class);
						returnDataList.add(inventory);
					}
					return returnDataList;
				} else {
					// A non-200 reply keeps the server's message so onPostExecute can show it in
					// place of the generic one.
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-200 reply or after any exception (network, JSON or mapping); a null
			// result makes onPostExecute show an error toast.
			return null;
		}

		@Override
		protected void onPostExecute(List<Inventory> returnDataList) {
			// The dialog is closed and isLoading cleared on every outcome, so the next scroll can
			// start a new load.
			loadingDialog.dismiss();
			isLoading = false;
			if (returnDataList != null) {
				// The quantity header changes only when new rows arrive; it shows the server's
				// total quantity, not the number of rows loaded.
				if (!returnDataList.isEmpty()) {
					listData.addAll(returnDataList);
					mAdapter.notifyDataSetChanged();
					
					tv_amount.setText(getString(R.string.total_amount) + totalQty);
				}
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {

		}

	}

}
