/*
 * Shows an inventory report in an expandable list. Each group is a product row, paged in from the
 * server, and its children are per-warehouse stock rows fetched the first time the group is
 * expanded. Query conditions are copied from the host InventorySearchActivity on each lazy load,
 * or replaced by fuzzySearch, conditionSearch, reset, the side-bar letter or the cost toggle. Each
 * of these resets page to 1 and starts an InventoryInfoTask. Scrolling to the bottom starts the
 * next page's task. The shared counter loadGeneration lets onPostExecute drop answers that belong
 * to a query already replaced by a newer page-1 load.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.adapter.GoodsAdapter;
import com.dalvetra.salesassistant.domain.Inventory;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentGoods extends FragmentMyLazy implements AbsListView.OnScrollListener{

	private View view;

	private SideBar mSideBar;
	private TextView tv_show;
	private ExpandableListView el_goods;
	private TextView tv_company;
	private TextView tv_date;
	private CheckBox cb_toggle;
	private TextView tv_header;
	// 总数量
	private TextView tv_totalQty;
	// 总金额
	private TextView tv_totalAmount;
	private LinearLayout llyt_totalAmount;
	private GoodsAdapter adapter;
	/**
	 * Rows shown by the list. Page results are appended here in onPostExecute, and the adapter is
	 * built over this same list.
	 */
	private List<Inventory> listData = new ArrayList<Inventory>();
	private InventorySearchActivity activity;
	/**
	 * Next page number to request. It goes back to 1 on every new query and moves forward only
	 * after a successful response.
	 */
	private int page = 1;
	/**
	 * Set once the view exists. lazyLoad and the search entry points do nothing before that.
	 */
	private boolean isPrepared;
	private String queryDate;
	private String companyName;
	private String companyId;
	private String companyCode;
	private String warehouseId;
	private String warehouseTypeId;
	private String productCategoryCode;
	private String productBrandId;
	private String productName;
	private String productColor;
	private String productMemory;
	private String productVersionTypeId;
	private String fuzzyMatchStr;
	private int tag;
	private String acctCompanyId;
	/**
	 * 1 when the cost toggle is checked. This adds showPrice to the request and shows the amount
	 * column and total.
	 */
	private int showPrice;
	/**
	 * Totals from mapData of the latest list response, written on the background thread and shown
	 * in onPostExecute.
	 */
	private int qty;
	private String costAmount;
	/**
	 * Row count at which paging stops. It is reset to 0 by each page-1 load and set to
	 * listData.size() when a page comes back empty.
	 */
	private int total;
	/**
	 * Incremented by every page-1 load. Each InventoryInfoTask keeps the value current at its
	 * start and compares it when its result arrives.
	 */
	private int loadGeneration;

	public static FragmentGoods newInstance(int flag, String text) {
		FragmentGoods fragment = new FragmentGoods();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 缓存本fragment的之前的加载状态  解析别的不用了 用之前生成的就可以了。
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.fragment_goods, container, false);
			initView(view);
		}

		// Marked prepared before lazyLoad, so that the first visible load can run from here.
		isPrepared = true;
		lazyLoad();

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be InventorySearchActivity, since lazyLoad reads its public query fields.
		// Any other host makes attach fail at once.
		if (context instanceof InventorySearchActivity) {
			activity = (InventorySearchActivity)context;
		} else {
			throw new RuntimeException(context.toString() + "CastClassExeception...");
		}
	}

	@Override
	protected void lazyLoad() {
		// Runs only once the view exists and the fragment is visible, so a hidden page sends no
		// request.
		if (!isPrepared || !isVisible) {
			return;
		}
		
		// 每次需进行数据清空与重新请求
		page = 1;
		if (adapter != null) {
			listData.clear();
			adapter.onDataChanged(listData);
		}
		
		// All query conditions are copied from the activity, so every lazy load reflects the
		// activity's current filter.
		tag = activity.tag;
		queryDate = activity.queryDate;
		companyId = activity.companyId;
		companyName = activity.companyName;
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
		tv_company.setText(companyName);
		
		acctCompanyId = activity.acctCompanyId;
		
		// 是否来自asset模块
		if (activity.isFromAsset && MainActivity.canShowCost == 1 && cb_toggle != null) {
			cb_toggle.setVisibility(View.VISIBLE);
			if (cb_toggle.isChecked()) {
				new InventoryInfoTask().execute();
			} else {
				cb_toggle.setChecked(true);
			}
		} else { // 正常的查询
			new InventoryInfoTask().execute();
		}
	}
	
	private void initView(View view) {
		tv_company = (TextView) view.findViewById(R.id.goods_tv_company);
		tv_date = (TextView) view.findViewById(R.id.goods_tv_date);
		cb_toggle = (CheckBox) view.findViewById(R.id.goods_cb_toggle);
		tv_header = (TextView) view.findViewById(R.id.goods_tv_search_header);
		tv_totalQty = (TextView) view.findViewById(R.id.goods_tv_total_qty);
		el_goods = (ExpandableListView) view.findViewById(R.id.goods_expandlv);
		mSideBar = (SideBar) view.findViewById(R.id.goods_sidebar);
		tv_show = (TextView) view.findViewById(R.id.goods_tv_dialog);
		llyt_totalAmount = (LinearLayout) view.findViewById(R.id.goods_llyt_total_amount);
		tv_totalAmount = (TextView) view.findViewById(R.id.goods_tv_total_amount);
		
		// 日期默认为当前系统日期
		queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
		
		mSideBar.setTvDialog(tv_show);

		tv_company.setText(MainActivity.companyName);
		tv_date.setText(queryDate);

		if (MainActivity.canShowCost == 1) {
			cb_toggle.setVisibility(View.VISIBLE);
			
			// The listener exists only when canShowCost is 1, which lazyLoad also checks before
			// calling setChecked.
			cb_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						showPrice = 1;
					} else {
						showPrice = 0;
					}
					
					// 清除上一次的信息，请求第一页数据
					page = 1;
					if (adapter != null) {
						listData.clear();
						adapter.notifyDataSetChanged();
					}
					
					new InventoryInfoTask().execute();
				}
			});
		}

		el_goods.setOnScrollListener(this);
		
		el_goods.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// groupPosition and childPosition index listData and the group's warehouse details
				// directly. A child can only be clicked after those details were loaded.
				Inventory inventory = listData.get(groupPosition);
				String productFullName = inventory.getProductFullName();
				String warehouseId = inventory.getWarehouseDetails().get(childPosition).getWarehouseId();
				String warehouseName = inventory.getWarehouseDetails().get(childPosition).getWarehouseName();
				// GO_TO_INVENTORYIMEI_CODE carries warehouseId, productFullName and warehouseName
				// in that order; receivers depend on this order.
				EventBus.getDefault().post(new MessageEvent(Constants.GO_TO_INVENTORYIMEI_CODE, new String[]{warehouseId, productFullName, warehouseName}));
				// Returning false leaves the click unconsumed.
				return false;
			}
		});

		el_goods.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Only a collapsing-to-expanding click on a group whose details are still null
				// starts a fetch. Already fetched details are reused on later expansions.
				if (!parent.isGroupExpanded(groupPosition)) {
					Inventory group = adapter.getGroup(groupPosition);
					if (group.getWarehouseDetails() == null) {
						String productId = group.getProductId();
						new WarehouseInventoryInfoTask(groupPosition, productId).execute();
					}
				}
				// Returning false lets the list perform its default expand or collapse as well.
				return false;
			}
		});
		
		mSideBar.setOnTouchLetterChangeListener(new SideBar.OnTouchLetterChangeListener() {
			@Override
			public void letterChange(String s) {
				// The chosen letter is shown as a header and becomes the fuzzy match for a fresh
				// page-1 query.
				tv_header.setVisibility(View.VISIBLE);
				tv_header.setText(s);
				fuzzySearchOfSideBar(s);
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// At the bottom of the list and idle, the next page is requested. Example: first visible
		// 30 plus 10 visible gives 40, and with 40 items in total the load starts. isLoading
		// blocks a second request until onPostExecute clears it.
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
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	
	protected void onLoad() {
		// Example: an empty page arrives while 60 rows are held, so total becomes 60. The next
		// bottom scroll finds 60 == 60, shows the "all loaded" toast and sends nothing.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new InventoryInfoTask().execute();
		}
	}

	public void fuzzySearchOfSideBar(String condition) {
		// 点击侧边字母栏后进行操作
		// 设置 页码、tag、清空adapter、 监听的fuzzySearchStr
		page = 1;
		// Unlike fuzzySearch, this path also clears listData itself before the new query.
		tag = 3;
		
		if (adapter != null) {
			adapter.clear();
		}
		
		listData.clear();
		
		fuzzyMatchStr = condition;
		
		new InventoryInfoTask().execute();
	}

	@Override
	public void fuzzySearch(String condition) {
		// 点击searchview中的搜索键后进行操作
		if (isPrepared && isVisible) {
			tv_header.setVisibility(View.GONE);
			// 设置 页码、tag、清空adapter、 监听的fuzzySearchStr
			page = 1;
			tag = 1;
			
			if (adapter != null) {
				adapter.clear();
			}
			
			fuzzyMatchStr = condition;
			
			new InventoryInfoTask().execute();
		}
		
	}

	@Override
	public void conditionSearch(Map<String, String> condition) {
		// 点击弹框的查询按钮时使用
		if (isPrepared && isVisible) {
			
			tv_header.setVisibility(View.GONE);
			// 设置 页码、tag、清空adapter、 监听的fuzzySearchStr
			page = 1;
			tag = 2;
			
			if (adapter != null) {
				adapter.clear();
			}
			
			// 接收传来的条件
			queryDate = condition.get("queryDate");
			companyId = condition.get("companyId");
			companyName = condition.get("companyName");
			companyCode = condition.get("companyCode");
			warehouseId = condition.get("warehouseId");
			warehouseTypeId = condition.get("warehouseTypeId");
			productCategoryCode = condition.get("productCategoryCode");
			productBrandId = condition.get("productBrandId");
			productName = condition.get("productName");
			productColor = condition.get("productColor");
			productMemory = condition.get("productMemory");
			productVersionTypeId = condition.get("productVersionTypeId");
			fuzzyMatchStr = condition.get("inputSearch");
			

			// The account company comes from the dialog here, while lazyLoad takes it from the
			// activity.
			acctCompanyId = condition.get("acctCompanyId");
			
			tv_date.setText(queryDate);
			tv_company.setText(companyName);

			//执行AsyncTask查询数据
			new InventoryInfoTask().execute();
		}
	}
	
	@Override
	public void reset() {
		if (isPrepared && isVisible) {
			tv_header.setVisibility(View.GONE);
			// 设置 页码、tag、清空adapter、 监听的fuzzySearchStr
			page = 1;
			tag = 0;
			
			if (adapter != null) {
				adapter.clear();
			}
			
			// 恢复默认条件
			queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
			
			acctCompanyId = null;
			companyCode = null;
			companyId = null;
			productName = null;
			productBrandId = null;
			productCategoryCode = null;
			warehouseTypeId = null;
			warehouseId = null;
			productVersionTypeId = null;
			productMemory = null;
			productColor = null;
			fuzzyMatchStr = null;
			
			tv_date.setText(queryDate);
			tv_company.setText(MainActivity.companyName);

			//执行AsyncTask查询数据
			new InventoryInfoTask().execute();
		}
	}

	/**
	 * 联网获取数据的类
	 */
	private class InventoryInfoTask extends AsyncTask<Void, Void, List<Inventory>> {
		
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Copy of loadGeneration at start. onPostExecute applies the result only while the two
		 * still match.
		 */
		private int generation;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			// A load from page 1 starts a new query; the answers of older loads are then dropped.
			if (page == 1) {
				total = 0;
				loadGeneration++;
			}
			// Example: a search starts with generation 3, then a reset starts generation 4 before
			// it returns. The search's result carries 3, so it is dropped. Next-page loads keep
			// the current generation.
			generation = loadGeneration;
	        loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected List<Inventory> doInBackground(Void... params) {
			try {
				// The request nests the query under bizparams.data, the paging under
				// bizparams.page, and the session fields under sysparams.
				JSONObject dataObj = new JSONObject();
				dataObj.put("reportCode", "FromAndroid");
				dataObj.put("queryDate", queryDate);
				dataObj.put("showWarehouseDetail", 0);
				// showPrice is sent only when 1. With the toggle off, the key is absent rather
				// than 0.
				if (showPrice == 1) {
					dataObj.put("showPrice", 1);
				}
				
				JSONObject companyBizObj = new JSONObject();
				// companyId is sent only for the old ERP mode. companyCode and acctCompanyId are
				// always put.
				if (BaseTools.isOldErp()) {
					companyBizObj.put("companyId", companyId);
				}
				companyBizObj.put("companyCode", companyCode);
				companyBizObj.put("acctCompanyId", acctCompanyId);
				dataObj.put("companyBiz", companyBizObj);
				
				dataObj.put("fuzzyMatch", fuzzyMatchStr);
				
				JSONObject warehouseBizObj = new JSONObject();
				warehouseBizObj.put("warehouseId", warehouseId);
				warehouseBizObj.put("warehouseTypeId", warehouseTypeId);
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
				// The page size Constants.ROW together with page selects the slice. page is read
				// from the field, so it reflects the value when this thread runs.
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
				jsonObject.put("requrl", "saleAssiQuery/wxReportInventory");
				jsonObject.put("bizparams", bizParamsObj);
				jsonObject.put("sysparams", sysParamsObj);
				
				// The call blocks on this background thread. Any network or parse error is caught
				// below and ends as a null result.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// Only resultcode 200 is a success. Any other code keeps resultmsg for the toast.
				if (resultCode == 200) {
					JSONObject mapData = json.getJSONObject("returndata").getJSONObject("mapData");
					// Missing totals default to 0 and "0.00", so the footer never shows stale
					// values from a previous query.
					if (mapData.has("qty")) {
						qty = mapData.getInt("qty");
					} else {
						qty = 0;
					}
					if (mapData.has("costAmount")) {
						// The server's cost string is formatted with the "0.00" pattern before
						// display.
						costAmount = ArithUtils.format3("0.00", mapData.getString("costAmount"));
					} else {
						costAmount = "0.00";
					}
					
					List<Inventory> returnDataList = new ArrayList<Inventory>();
					
					JSONArray jsonArray = json.getJSONObject("returndata")
							.getJSONArray("data");
					// An empty data array still returns an empty list. onPostExecute treats that
					// as the end of the paging.
					if (jsonArray != null && jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							Inventory inventory = GsonUtils.gsonToBean(item.toString(), Inventory.class);
							returnDataList.add(inventory);
						}
					}
					// A non-null result means success, even when empty. Null means failure.
					return returnDataList;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-200 code, in which case mResultMsg is set, or on an exception, in
			// which case it stays null and the generic message is shown.
			return null;
		}

		@Override
		protected void onPostExecute(List<Inventory> returnDataList) {
			// The dialog is dismissed and isLoading cleared even when the result is dropped, so
			// paging is never left locked.
			loadingDialog.dismiss();
			isLoading = false;
			
			// The fragment may have been detached while the request ran; view and Activity access
			// is skipped then. The answer of a load that a newer search or reset has replaced is
			// dropped.
			if (isAdded() && generation == loadGeneration) {
				if (returnDataList != null) {
					// page advances only on success, so a failed request retries the same page
					// next time. An empty page marks the end of the data: total is set to the rows
					// already held, which stops onLoad.
					page++;
					if (returnDataList.isEmpty()) {
						total = listData.size();
					}
					// The quantity shown is the qty of this latest response.
					tv_totalQty.setText(qty + "");
					listData.addAll(returnDataList);
					// The adapter is created on the first successful load. Later loads only toggle
					// the money display and notify. Both branches update the amount footer the
					// same way.
					if (adapter == null) {
						adapter = new GoodsAdapter(getActivity(), listData);
						if (showPrice == 1) {
							 // 1、设置显示
							adapter.showMoney(true);
							// 2、设置金额
							tv_totalAmount.setText(costAmount);
							// 3、设置最外层布局显示
							llyt_totalAmount.setVisibility(View.VISIBLE);
						} else {
							adapter.showMoney(false);
							llyt_totalAmount.setVisibility(View.GONE);
						}
						// The adapter is attached to the list here, after listData already holds
						// the first page.
						el_goods.setAdapter(adapter);
					} else {
						if (showPrice == 1) {
							 // 1、设置显示
							adapter.showMoney(true);
							// 2、设置金额
							tv_totalAmount.setText(costAmount);
							// 3、设置最外层布局显示
							llyt_totalAmount.setVisibility(View.VISIBLE);
						} else {
							adapter.showMoney(false);
							llyt_totalAmount.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					// Failure toast: the server message is shown long, and the generic error
					// short.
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
	
	/**
	 * 联网获取某商品各仓库库存的类
	 */
	private class WarehouseInventoryInfoTask extends AsyncTask<Void, Void, Boolean> {
		
		private LoadingDialog loadingDialog;
		private int groupPosition;
		private String productId;
		/**
		 * Stays null when the server returns no warehouse rows, so the group keeps null details
		 * and a later expansion fetches again.
		 */
		private List<Inventory.WarehouseDetailsBean> mDetails;
		private String mResultMsg;

		/**
		 * groupPosition is taken at click time; the result is written to the row at that index
		 * only if it still holds productId when the result arrives.
		 */
		public WarehouseInventoryInfoTask(int groupPosition, String productId) {
			this.groupPosition = groupPosition;
			this.productId = productId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
	        loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The request repeats the current list filters and adds productId, so only this
				// product's warehouses come back.
				JSONObject dataObj = new JSONObject();
				dataObj.put("queryDate", queryDate);
				dataObj.put("reportCode", "FromAndroid");
				
				JSONObject companyBizObj = new JSONObject();
				companyBizObj.put("companyId", companyId);
				companyBizObj.put("companyCode", companyCode);
				dataObj.put("companyBiz", companyBizObj);

				JSONObject productBizObj = new JSONObject();
				productBizObj.put("productCategoryCode", productCategoryCode);
				productBizObj.put("productBrandId", productBrandId);
				productBizObj.put("productName", productName);
				productBizObj.put("productColor", productColor);
				productBizObj.put("productMemory", productMemory);
				productBizObj.put("productVersionTypeId", productVersionTypeId);
				
				productBizObj.put("productId", productId);  // 与查询list不同的地方
				dataObj.put("productBiz", productBizObj);

				JSONObject warehouseBizObj = new JSONObject();
				warehouseBizObj.put("warehouseId", warehouseId);
				warehouseBizObj.put("warehouseTypeId", warehouseTypeId);
				dataObj.put("warehouseBiz", warehouseBizObj);
				
				// 不需要分页數據，故设置为1页  5000条
				JSONObject pageObj = new JSONObject();
				// One page of up to 5000 rows fetches all warehouses at once. Any rows beyond that
				// are not requested.
				pageObj.put("pageno", 1);
				pageObj.put("pagesize", 5000);
				
				JSONObject sysParamsObj = new JSONObject();
				sysParamsObj.put("gsdm", MainActivity.gsdm);
				sysParamsObj.put("platform", "003");
				sysParamsObj.put("token", MainActivity.token);
				sysParamsObj.put("userid", MainActivity.userId);
				
				JSONObject bizParamsObj = new JSONObject();
				bizParamsObj.put("data", dataObj);
				bizParamsObj.put("page", pageObj);
				
				JSONObject jsonObject = new JSONObject();
				// The endpoint path depends on MainActivity.isOldErp. The body is the same for
				// both.
				if (MainActivity.isOldErp) {
					jsonObject.put("requrl", "saleAssiQuery/wxReportWarehouseInventory");
				} else {
					jsonObject.put("requrl", "saleAssiQuery/wxReportInventory_warehouseDetail");
				}
				jsonObject.put("bizparams", bizParamsObj);
				jsonObject.put("sysparams", sysParamsObj);
				
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata")
							.getJSONArray("data");
					// Each element must carry warehouseId, qty and warehouseName. A missing key
					// throws and the task reports failure.
					if (jsonArray != null && jsonArray.length() != 0) {
						List<Inventory.WarehouseDetailsBean> wareHousesLists = new ArrayList<Inventory.WarehouseDetailsBean>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = jsonArray.getJSONObject(i);
							String warehouseId = item.getString("warehouseId");
							int warehouseQty = item.getInt("qty");
							String warehouseName = item.getString("warehouseName");
							Inventory.WarehouseDetailsBean wareHouseDetail = new Inventory.WarehouseDetailsBean(warehouseId, warehouseQty, warehouseName);
							wareHousesLists.add(wareHouseDetail);
						}
						mDetails = wareHousesLists;
						return true;
					} else {  // 有返回结果，但是没有信息
						// Success with no rows leaves mDetails null.
						return true;
					}
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-200 code or an exception. onPostExecute then shows resultmsg, or
			// the generic error when it is empty.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			isLoading = false;
			
			if (isAdded()) {
				if (success) {
					// The index taken at click time is trusted only if it is still in range and
					// that row still has the same productId. A list reloaded meanwhile leaves the
					// details unset.
					if (mDetails != null && groupPosition < listData.size()
							&& TextUtils.equals(listData.get(groupPosition).getProductId(), productId)) {
						listData.get(groupPosition).setWarehouseDetails(mDetails);
					}
					if (adapter != null) {
						// Invalidating rebuilds the list's rows, so the group's new children are
						// shown.
						adapter.notifyDataSetInvalidated();
					}
				} else {
					// Failure toast: the server message is shown long, and the generic error
					// short.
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
