/*
 * Shows an IMEI-level inventory list inside InventorySearchActivity. It fetches pages from the
 * saleAssiQuery/reportImeiInventoryDetail endpoint with an AsyncTask and appends each page as the
 * user scrolls to the bottom. The query parameters live in fields: lazyLoad copies them from the
 * host activity, conditionSearch fills them from a map, fuzzySearch replaces only the fuzzy string
 * and reset clears them. Each of these entry points restarts at page 1, raises loadGeneration and
 * starts one ImeiInventoryInfoTask. The task builds a nested JSON request in the background, and
 * onPostExecute merges the parsed rows into listData, drops repeated IMEIs and drives the adapter.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.activity.QuotedPriceActivity;
import com.dalvetra.salesassistant.adapter.ImeiAdapter;
import com.dalvetra.salesassistant.domain.ImeiInventory;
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
 * IMEI明细
 */
public class FragmentImei extends FragmentMyLazy implements AbsListView.OnScrollListener{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	
	/**
	 * Set once onCreateView has a view; lazyLoad and the three search callbacks do nothing until
	 * this and the inherited isVisible are both true.
	 */
	private boolean isPrepared;

	private TextView tv_company; //归属公司
	private TextView tv_date; //日期
	private CheckBox cb_toggle;
	private ListView lv_imei; //列表
	private ImeiAdapter adapter;
	/**
	 * Starts at 0 for each new query and is only set, to the number of rows held, when a page
	 * comes back empty; onLoad compares it with listData.size() to decide whether to stop
	 * requesting.
	 */
	private int total; //总数量
	/**
	 * Raised by each new query; a task remembers the value it was created with so onPostExecute
	 * can drop answers that belong to a superseded query.
	 */
	private int loadGeneration;
	/**
	 * Kept across onCreateView calls so the layout and its listeners are built only once.
	 */
	private View view;
	
	// IMEI库存列表请求参数
	private int page = 1; //页码 
	private String queryDate; //查询日期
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
	private String fuzzyMatchStr; //模糊搜索
	
	// 按公司穿透所需
	private String acctCompanyId; //公司核算ID
	private String companyName;
	
	private String productId; //商品Id
	private int tag; //0本地初次加载（没有执行完搜索、条件查询、重置）,1模糊搜索，2条件搜索
    private String[] passData; //模糊搜索所需数据
	
    /**
     * Rows shown so far across all loaded pages; the adapter is created with this list, and it is
     * only changed in onPostExecute on the main thread.
     */
    private List<ImeiInventory> listData = new ArrayList<ImeiInventory>();
    
    /**
     * Created on the first tap of cb_toggle and reused afterwards.
     */
    private PopupWindow mPopupWindow;
    
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment FragmentImei.
	 */
	public static FragmentImei newInstance(int param1, String param2) {
		FragmentImei fragment = new FragmentImei();
		Bundle args = new Bundle();
		args.putInt(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentImei() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(view != null){
        	// A cached view may still be attached to the container of an earlier pass, and a view
        	// can have only one parent, so it is detached before being returned again.
        	ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }else{
			view = inflater.inflate(R.layout.fragment_imei, container, false);
			initView(view);
        }
        // Marking readiness before lazyLoad lets a fragment that is already visible load at once.
        isPrepared = true;
        lazyLoad();
        return view;
    }
    
    private void initView(View view){
		tv_company = (TextView) view.findViewById(R.id.imei_tv_company); //公司
		tv_date = (TextView) view.findViewById(R.id.imei_tv_date); //日期
		cb_toggle = (CheckBox) view.findViewById(R.id.imei_cb_toggle); //弹出PopupWindow
		lv_imei = (ListView) view.findViewById(R.id.imei_lv);
		
		tv_company.setText(MainActivity.companyName);
		queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd"); //获取当前日期
		tv_date.setText(queryDate);
		//小按钮点击
		cb_toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPopuoWindowInstance();
				// measure(0, 0) uses unspecified specs so the WRAP_CONTENT content has a width
				// before the popup is shown. The x offset then lines up the popup's right edge
				// with the checkbox's right edge: a 120px checkbox and a 300px popup give -180.
				mPopupWindow.getContentView().measure(0, 0);
				mPopupWindow.showAsDropDown(cb_toggle, cb_toggle.getWidth() - mPopupWindow.getContentView().getMeasuredWidth(), 0);
			}
		});
		
		lv_imei.setOnScrollListener(this);
		//默认公司时登录时的公司
		companyId = MainActivity.companyId; //公司ID
		companyCode = MainActivity.gsdm; //公司编码
	}
    
	@Override  
    protected void lazyLoad() {  
        if(!isPrepared || !isVisible) {  
            return;  
        } 
        //获取查询条件  
		InventorySearchActivity mActivity = (InventorySearchActivity) getActivity();
		
		tag = mActivity.tag; //0本地初次加载 1模糊搜索 2条件搜索
		
		page = 1; //每次查询都要从第一页开始
		total = 0;
		loadGeneration++;
		
		//页面激活的时候，判断搜索输入框内是否有请求参数(查询条件存在优先级，模糊搜索>条件搜索>重置)
		fuzzyMatchStr = mActivity.et_search.getText().toString().trim();
		if(!TextUtils.isEmpty(fuzzyMatchStr)){ //模糊查询
			tag = 1; //模糊搜索
			passData = mActivity.getPassData(); //接受传进来的参数
		}
		
		//每次切换时都清空
		if(adapter != null){
			adapter.clear();
		}
		 
		queryDate = mActivity.queryDate;
		companyId = mActivity.companyId;
		companyName = mActivity.companyName;
		companyCode = mActivity.companyCode;
		warehouseId = mActivity.warehouseId;
		warehouseTypeId = mActivity.warehouseTypeId;
		productCategoryCode = mActivity.productCategoryCode;
		productBrandId = mActivity.productBrandId;
		productName = mActivity.productName;
		productColor = mActivity.productColor;
		productMemory = mActivity.productMemory;
		productVersionTypeId = mActivity.productVersionTypeId;
		productId = mActivity.productId;
		
		tv_date.setText(queryDate); //日期
		tv_company.setText(companyName); //公司名称
		
		//按公司穿透所需参数
		acctCompanyId = mActivity.acctCompanyId;
		
		//请求手机库存列表数据
		new ImeiInventoryInfoTask().execute();
    }

    private void getPopuoWindowInstance() {  
        // A tap while the popup is open only dismisses it; the dismiss listener then flips the
        // checkbox.
        if (mPopupWindow != null) {  
            if(mPopupWindow.isShowing()){
            	mPopupWindow.dismiss();
            }  
        } else {  
            initPopupWindow();  
        }  
    } 
    
	 private void initPopupWindow() { 
		View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.ppw_toggle, null);
		mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		// A background drawable is set so that outside touches can dismiss the popup.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));  
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Flips cb_toggle after every dismissal, whether it comes from an outside touch,
				// the function item or a second tap, so the checked state follows the popup.
				cb_toggle.toggle();
			}
		});
		
		TextView tv = (TextView)popupView.findViewById(R.id.ppw_tv_function);
		tv.setText(getString(R.string.goods_watch_price));
		
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent it = new Intent(getActivity(), QuotedPriceActivity.class);
				getActivity().startActivity(it);
				// The host activity is finished, so going to the quoted price screen leaves this
				// search screen.
				getActivity().finish();
			}
		});
    }  

	
// ---------------------------------------------------------------------------------------------------
	
	/******************************************************* 上拉加载更多 ***************************************************/
	
	/**
	 * 滑动监听
	 * 最后一个可见item的位置等于item总数，且滚动状态为 SCROLL_STATE_IDLE，即滑到底时开启加载新数据
	 */
	@Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
        // lastVisibleItem is one past the last visible position, so it equals the item count only
        // when the final row is on screen. For example, first 12 plus 8 visible gives 20 of 20.
        // isLoading blocks a second request until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {  
			if(!isLoading){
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
	
    //加载更多数据
	protected void onLoad() {
		// Example: after an empty page, total becomes listData.size(), say 40, so 40 == 40 stops
		// further requests. Before that, total is 0 and differs from a non-empty list, so the next
		// page is fetched.
		if(listData.size() == total){ //判断是否已经加载完全部数据
			isLoading = false;
			Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		}else{
			//请求IMEI库存列表数据
			new ImeiInventoryInfoTask().execute();
		}
	}

	/**
	 * 模糊搜索
	 */
	@Override
	public void fuzzySearch(String inputText) {
		if(!isPrepared || !isVisible) {  
            return;  
        }
		// Only the fuzzy string changes here; the condition fields of the previous query stay and
		// are sent along with it.
		page = 1; //每次查询都要从第一页开始
		total = 0;
		loadGeneration++;
		tag = 1; //模糊搜索
		if(adapter != null){
			adapter.clear();
		}
		listData.clear();
		
		fuzzyMatchStr = inputText; //模糊匹配
		
		new ImeiInventoryInfoTask().execute();
	}

	/**
	 * 条件搜索
	 */
	@Override
	public void conditionSearch(Map<String, String> value) {
		if(!isPrepared || !isVisible) {  
            return;  
        }
		page = 1; //每次查询都要从第一页开始
		total = 0;
		loadGeneration++;
		tag = 2; //条件搜索
		if(adapter != null){
			adapter.clear();
		}
		listData.clear();
		
		// Keys missing from the map give null, and org.json's put with a null value leaves that
		// key out of the request.
		queryDate = value.get("queryDate");
		companyId = value.get("companyId");
		companyName = value.get("companyName");
		companyCode = value.get("companyCode");
		warehouseId = value.get("warehouseId");
		warehouseTypeId = value.get("warehouseTypeId");
		productCategoryCode = value.get("productCategoryCode");
		productBrandId = value.get("productBrandId");
		productName = value.get("productName");
		productColor = value.get("productColor");
		productMemory = value.get("productMemory");
		productVersionTypeId = value.get("productVersionTypeId");
		fuzzyMatchStr = value.get("inputSearch"); //将模糊匹配字段值传入
		
		acctCompanyId = value.get("acctCompanyId");
		
		tv_date.setText(queryDate); //日期
		tv_company.setText(companyName); //公司名称
		
		//请求手机库存列表数据
		new ImeiInventoryInfoTask().execute();
	}

	/**
	 * 重置
	 */
	@Override
	public void reset() {
		if(!isPrepared || !isVisible) {  
            return;  
        }
		page = 1; //每次查询都要从第一页开始
		total = 0;
		loadGeneration++;
		tag = 0; //0表示本地数据加载
		if(adapter != null){
			adapter.clear();
		}
		listData.clear();
		
		// Every filter here is set to null, which drops it from the request JSON; productId is not
		// touched.
		queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd"); //获取当前日期
		companyId = null; //公司ID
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
		
		fuzzyMatchStr = null; //重置模糊搜索内容
		
		tv_date.setText(queryDate); //日期
		tv_company.setText(MainActivity.companyName); //公司

		//请求手机库存列表数据
		new ImeiInventoryInfoTask().execute();			
	}

	//ImeiInventoryInfoTask 请求IMEI库存列表数据
	private class ImeiInventoryInfoTask extends AsyncTask<Void, Void, List<ImeiInventory>>
	{
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Captured when the task is constructed, which each caller does after raising
		 * loadGeneration.
		 */
		private final int generation = loadGeneration;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			// Shown on the main thread before the request starts and closed in onPostExecute.
			loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog"); 			
		}
		@Override
		protected List<ImeiInventory> doInBackground(Void... params)
		{			
			try
			{
     			// Runs on the background thread and reads the query fields that the main thread
     			// set before execute was called.
     			JSONObject dataObj = new JSONObject();//业务参数
    			dataObj.put("queryDate", queryDate); //查询日期
     			dataObj.put("reportCode", "FromAndroid");
    			dataObj.put("fuzzyMatch", fuzzyMatchStr); //进行匹配的字段
                JSONObject companyObj = new JSONObject();//公司
     			companyObj.put("companyId", companyId); //公司ID
     			companyObj.put("companyCode", companyCode);
     			companyObj.put("acctCompanyId", acctCompanyId); //核算公司ID
    			dataObj.put("companyBiz", companyObj);
     			JSONObject warehouseObj = new JSONObject();//仓库
      			warehouseObj.put("warehouseId", warehouseId);
      			warehouseObj.put("warehouseTypeId", warehouseTypeId);
     			dataObj.put("warehouseBiz", warehouseObj);
     			JSONObject productObj = new JSONObject();//商品
      			productObj.put("productCategoryCode", productCategoryCode);
      			productObj.put("productBrandId", productBrandId);
     			productObj.put("productName", productName);//商品名称
     			productObj.put("productColor", productColor);//颜色
     			productObj.put("productMemory", productMemory);//机身内存
     			productObj.put("productVersionTypeId", productVersionTypeId);//版本类型
     			productObj.put("productId", productId); //商品ID
     			dataObj.put("productBiz", productObj);			
				
                JSONObject pageObj = new JSONObject();//分页参数
				// Starts at 1 and is advanced only after a successful response, so a failed
				// request retries the same page on the next scroll.
				pageObj.put("pageno", page);
				pageObj.put("pagesize", Constants.ROW); //每页加载数据量
								
				JSONObject sysObj = new JSONObject();//系统参数
				sysObj.put("gsdm", MainActivity.gsdm);
				sysObj.put("platform", "003");
				sysObj.put("token", MainActivity.token);
				sysObj.put("userid", MainActivity.userId);

				JSONObject rootObj = new JSONObject();//请求参数根节点
				rootObj.put("data", dataObj);
				rootObj.put("page", pageObj);
								
				// The outer envelope names the endpoint in requrl and carries bizparams (data and
				// page) and sysparams (login identity taken from MainActivity).
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "saleAssiQuery/reportImeiInventoryDetail");//接口
				jsonObject.put("bizparams", rootObj);
				jsonObject.put("sysparams", sysObj);
				
				String response = OkHttpUtils.post(1, jsonObject.toString());			

				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// Code 200 returns a list, which is empty when the data array is empty. Any other
				// code records resultmsg and returns null. An exception also returns null but
				// leaves no message.
				if(resultCode == 200)
				{
					List<ImeiInventory> list = new ArrayList<>();
					JSONObject returnData = json.getJSONObject("returndata");
					JSONArray jsonArray = returnData.getJSONArray("data");
					if(null != jsonArray && jsonArray.length() != 0){//数据不为空
						for(int i = 0; i < jsonArray.length(); i++){
							JSONObject itemObj = jsonArray.getJSONObject(i);
							ImeiInventory imeiInventory = GsonUtils.gsonToBean(itemObj.toString(), ImeiInventory.class);
							list.add(imeiInventory);
						}
						return list;	
					}else{
						return list;
					}
					
				}
				else
				{
					mResultMsg = json.getString("resultmsg");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<ImeiInventory> returnDataList)
		{
			if(loadingDialog != null && loadingDialog.isVisible()){
				loadingDialog.dismiss();
			}
			
			// Cleared even for dropped or failed answers so that a later scroll can start a new
			// request.
			isLoading = false; //刷新完成后才能再一次刷新
			//只有当fragment已添加到activity时才去操作UI
			// The answer of a load that a newer search or reset has replaced is dropped.
			if(isAdded() && generation == loadGeneration){
				if (null != returnDataList)
	            {
					page++;
					// An empty page leaves the list and adapter untouched and sets total to the
					// rows already held, so the next scroll to the bottom makes onLoad stop
					// requesting and show the "all loaded" toast instead.
					if(returnDataList.isEmpty()){
						total = listData.size(); //已加载完全部数据
					}else{
						listData.addAll(returnDataList);
						//去除重复
						for(int i = 0; i < listData.size(); i++){
							for(int j = listData.size() - 1; j > i; j--){
								if(listData.get(i).getImei().equals(listData.get(j).getImei())){
									listData.remove(j);
								}
							}
						}
						// The adapter is created with listData on the first non-empty page and
						// only notified of changes afterwards.
						if(adapter == null){
							adapter = new ImeiAdapter(getActivity(), listData);
							lv_imei.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();
						}
					}
	            }
	            else
	            {	
	            	// mResultMsg is set only when the server answered with a non-200 code; after
	            	// an exception it is empty, so a generic error message is shown instead.
	            	if (TextUtils.isEmpty(mResultMsg))
	            		BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
	            	else
	            		BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
	            }
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

}
