/*
 * Wholesale orders are fetched from a server one page at a time and shown in a list, with quantity
 * and amount totals below it. onCreate restores a saved date preset, works out dateStart/dateEnd
 * from it and starts the first WholesaleOrderSearchTask. A filter PopupWindow is built the first
 * time the date bar is clicked. Its picker fragments report choices through EventBus to
 * onMessageEvent, and two child activities report through onActivityResult; both store ids in
 * fields that the task reads when it runs. Confirm and reset go through onNextOperating, which
 * restarts paging and bumps loadGeneration so that stale replies are dropped. Scrolling to the
 * bottom appends pages through onLoad until listData reaches total.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.WholesaleOrder;
import com.dalvetra.salesassistant.fragment.FragmentHelpAuditStatus;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillFrom;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpEndTag;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleWay;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
import com.dalvetra.salesassistant.fragment.RightDialogFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class WholesaleOrderSearchActivity extends BaseActivity {
	/**
	 * Holds the date the start picker opens on. It is reloaded from the start field's text before
	 * each showing and updated whenever a date is picked.
	 */
	private Calendar calendar1 = Calendar.getInstance(); // 获取当前日期
	/**
	 * Same role as calendar1, for the end date and the end picker.
	 */
	private Calendar calendar2 = Calendar.getInstance(); // 获取当前日期
	/**
	 * Both listeners and both dialogs are rebuilt on every click of a date field, so no stale
	 * instance is reused.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener, endDateListener;
	private DatePickerDialog startDatePickerDialog, endDatePickerDialog;

	private RadioGroup rdg;
	private TextView tv_start, tv_end, tv_area, tv_companyType, tv_creater, tv_endTag, tv_auditStatus, tv_inventory, tv_inventoryType, tv_cust, tv_company, tv_salesman, tv_billFrom, tv_saleWay, tv_totalQty, tv_totalAmount;
	private Button btn_reset, btn_confirm;
	private EditText et_billid;
	private CheckBox cb_company, cb_date_range;
	private ListView lv_search;
	private CommonAdapter<WholesaleOrder> mAdapter;
	private PopupWindow mPopupWindow;

	private SharedPreferences sp;
	/**
	 * Filter values sent in every request. Reset sets them to null, and billId becomes the edit
	 * text's string on confirm. The popup labels show names while these fields hold ids.
	 */
	private String companyCode, warehouseTypeId, auditStatus, companyTypeId, creater, warehouseId, custId, channelAreaCode, salesId, endTag, billId, platform, saleWayId;
	/**
	 * page is the 1-based number of the next page to request. total is the row count onLoad
	 * compares listData against. dateIndex is the date preset: 0 today, 1 this week, 2 this month,
	 * 3 custom from the month start to today. defaultIndex selects the week preset.
	 */
	private int page = 1, total, dateIndex, defaultIndex = 1;
	/**
	 * Bumped by each new search. Every task copies it at construction and discards its reply if
	 * the value has moved on since.
	 */
	private int loadGeneration;
	private String companyName, dateStart, dateEnd;
	/**
	 * Backs the adapter as the same list instance. It is changed only on the main thread, in
	 * onNextOperating and onPostExecute, and each change is followed by notifyDataSetChanged.
	 */
	private final List<WholesaleOrder> listData = new ArrayList<>();

	/**
	 * These pickers are created once and reused. The inventory, end-tag and audit-status pickers
	 * are created anew on every click.
	 */
	private FragmentHelpCompany fragmentHelpCompany;
	private FragmentHelpCompanyType fragmentHelpCompanyType;
	private FragmentHelpSalesman fragmentHelpSaleman;
	private FragmentHelpSalesman2 fragmentHelpSalesman2;
	private FragmentHelpBillFrom fragmentHelpBillFrom;
	private FragmentHelpSaleWay fragmentHelpSaleWay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wholesale_order_search);
		tv_title = this.findViewById(R.id.common_tv_title);
		ibtn_back = this.findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("批发订单查询");
		cb_company = findViewById(R.id.asset_cb_company);
		cb_date_range = findViewById(R.id.asset_cb_date);
		lv_search = findViewById(R.id.wholesale_order_search_lv);
		tv_totalQty = findViewById(R.id.wholesale_order_search_tv_qty);
		tv_totalAmount = findViewById(R.id.wholesale_order_search_tv_amount);
		// The company box is disabled and stripped of its icon, so it only shows the company; the
		// company can be changed only from the popup.
		cb_company.setEnabled(false);
		cb_company.setCompoundDrawables(null, null, null, null);
		// The default company comes from MainActivity's static fields, and reset restores the same
		// pair.
		companyCode = MainActivity.gsdm;
		companyName = MainActivity.companyName;
		cb_company.setText(companyName);
		sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
		// The saved preset falls back to defaultIndex (the week) when nothing is stored. A stored
		// value outside 0 to 3 hits default and leaves both dates null.
		dateIndex = sp.getInt("dateIndexOfWholesale2", defaultIndex);
		switch (dateIndex) {
		case 0:
			String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
			dateStart = today;
			dateEnd = today;
			break;
		case 1:
			String[] weekers = FormatUtils.getCurrentWeekRangeNoTime();
			dateStart = weekers[0];
			dateEnd = weekers[1];
			break;
		case 2:
			String[] months = FormatUtils.getCurrentMonthRange();
			dateStart = months[0];
			dateEnd = months[1];
			break;
		case 3:
			// Preset 3 starts with the current month's first day and ends today rather than at the
			// month's end.
			String[] today1 = FormatUtils.getCurrentMonthRange();
			String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
			dateStart = today1[0];
			dateEnd = today2;
			break;
		default:
			break;
		}
		cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
		// The adapter must exist before any task finishes, because onPostExecute calls
		// mAdapter.notifyDataSetChanged without a null check.
		setListener();
		// 初始查询数据
		new WholesaleOrderSearchTask().execute();
	}

	private void setListener() {
		// The activity itself handles clicks, scrolling and item taps; onClick tells the sources
		// apart by view id.
		cb_date_range.setOnClickListener(this);
		lv_search.setOnScrollListener(this);
		lv_search.setOnItemClickListener(this);
		// The adapter wraps listData directly, so the list changes once listData is filled and
		// notifyDataSetChanged is called.
		mAdapter = new CommonAdapter<WholesaleOrder>(getApplicationContext(), listData, R.layout.item_wholesale_order_search) {
			@Override
			public void convert(ViewHolder viewHolder, WholesaleOrder order) {
				viewHolder.setText(R.id.item_wholesale_search_tv_billId, order.getBillId());
				viewHolder.setText(R.id.item_wholesale_search_tv_date, order.getBusinessDate());
				viewHolder.setText(R.id.item_wholesale_search_tv_inventory, order.getWarehouseName());
				viewHolder.setText(R.id.item_wholesale_search_tv_customer, order.getCustName());
				viewHolder.setText(R.id.item_wholesale_search_tv_salesman, order.getSalesName());
				viewHolder.setText(R.id.item_wholesale_search_tv_qty, order.getQty());
				viewHolder.setText(R.id.item_wholesale_search_tv_amount, order.getAmount());
				TextView tv_itemEndTag = (TextView) viewHolder.getView(R.id.item_wholesale_search_tv_end_tag);
				// End tag 0 shows not ended and 1 shows ended. Any other value, such as 2 or -1,
				// shows cancelled.
				int itemEndTag = order.getEndTag();
				if (itemEndTag == 0) {
					tv_itemEndTag.setText("未结束");
				} else if (itemEndTag == 1) {
					tv_itemEndTag.setText("已结束");
				} else {
					tv_itemEndTag.setText("已取消");
				}
			}
		};
		lv_search.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Picker selections arrive only while the activity is started, because it registers here
		// and unregisters in onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { //点击进入详情页面
		// The detail screen gets the row's bill id and the fixed bill type "WSAO".
		WholesaleOrder order = (WholesaleOrder) parent.getItemAtPosition(position);
		Intent it = new Intent(this, OrderInfoActivity.class);
		it.putExtra("billId", order.getBillId());
		it.putExtra("billType", "WSAO");
		startActivity(it);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 判断是否滚动到底部
		if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
			isLoading = true;
			onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the index of the last visible row, which equals the row count exactly when the
		// bottom row is on screen.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// Once the pages received add up to total, the next bottom stop only clears isLoading and
		// shows a toast. Otherwise the task fetches page number `page`, which an earlier success
		// has already advanced.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new WholesaleOrderSearchTask().execute();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.common_ibtn_back) { // 返回
			finish();
		} else if (id == R.id.asset_cb_company || id == R.id.ppw_wholesale_tv_company) { // 公司
			if (fragmentHelpCompany == null) {
				fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
			}
			fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_company_type) { // 公司类别
			if (fragmentHelpCompanyType == null) {
				fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
			}
			fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_inventory) { // 仓库
			FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
			fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_inventory_type) { // 仓库类别
			// The warehouse-type dialog receives the company code and the label's current text as
			// the existing selection.
			String warehouseTypeIds = tv_inventoryType.getText().toString();
			RightDialogFragment fullDialogFragment = RightDialogFragment.newInstance(companyCode, warehouseTypeIds);
			fullDialogFragment.show(getSupportFragmentManager(), RightDialogFragment.class.getSimpleName());
		} else if (id == R.id.ppw_wholesale_tv_salesman) { // 厂代
			if (fragmentHelpSalesman2 == null) {
				// Of the picker fragments, only this one is given a second argument, "1"; the rest
				// get two nulls.
				fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
			}
			fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_creater) { // 制单人
			if (fragmentHelpSaleman == null) {
				fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null, null);
			}
			fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_end_tag) { // 结束标记
			FragmentHelpEndTag fragmentHelpEndTag = FragmentHelpEndTag.newInstance(null, null);
			fragmentHelpEndTag.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_audit_status) { // 审核状态
			FragmentHelpAuditStatus fragmentHelpAuditStatus = FragmentHelpAuditStatus.newInstance(null, null);
			fragmentHelpAuditStatus.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_area) { // 业务区域
			Intent it = new Intent(this, AreaHelpActivity.class);
			it.putExtra("menuName", "批发订单查询-");
			// Request code 10 is passed here, but onActivityResult branches on resultCode, so the
			// code itself plays no part.
			startActivityForResult(it, 10);
		} else if (id == R.id.ppw_wholesale_tv_customer) { // 客户
			Intent it = new Intent(this, CustomerActivity.class);
			startActivityForResult(it, 0);
		} else if (id == R.id.ppw_wholesale_tv_bill_from) { // 单据来源
			if (fragmentHelpBillFrom == null) {
				fragmentHelpBillFrom = FragmentHelpBillFrom.newInstance(null, null);
			}
			fragmentHelpBillFrom.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_wholesale_tv_sale_type) { // 销售类型
			if (fragmentHelpSaleWay == null) {
				fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
			}
			fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.asset_cb_date) { // 日期
			// When the popup is already showing this only dismisses it. It is built on the first
			// click, after layout, because its height uses measured view heights.
			getPopuoWindowInstance();
			mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
		} else if (id == R.id.ppw_wholesale_tv_start) { // 起始日期
			String startTime = tv_start.getText().toString();
			// The field's text is parsed back into the calendar so the picker opens on the date
			// already shown. This click path exists only while the custom preset is active,
			// because the radio listener detaches it otherwise.
			calendar1.setTime(FormatUtils.stringToDate(startTime));
			showStartDateDialog();
			startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
			startDatePickerDialog.show();
		} else if (id == R.id.ppw_wholesale_tv_end) { // 结束日期
			String endTime = tv_end.getText().toString();
			calendar2.setTime(FormatUtils.stringToDate(endTime));
			showEndDateDialog();
			endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
			endDatePickerDialog.show();
		} else if (id == R.id.ppw_filter_btn_reset) { // 重置
			// Reset restores every filter to its starting state. The date range returns to the
			// current week, and the week preset is saved, whatever the preset was when the screen
			// opened.
			mPopupWindow.dismiss();
			companyCode = MainActivity.gsdm;
			companyName = MainActivity.companyName; // 公司
			et_billid.setText(null); // 单据编号
			tv_creater.setText(null); // 制单人
			tv_auditStatus.setText(null); // 审核状态
			tv_company.setText(companyName); // 厂家名称
			cb_company.setText(companyName);
			tv_companyType.setText(null); // 公司类别
			tv_inventory.setText(null); // 仓库
			tv_inventoryType.setText(null); // 仓库类别
			tv_cust.setText(null); // 客户
			tv_area.setText(null); // 业务区域
			tv_salesman.setText(null); // 厂代
			tv_endTag.setText(null); // 结束标记
			tv_billFrom.setText(null); // 单据来源
			tv_saleWay.setText(null); // 销售类型
			String[] current = FormatUtils.getCurrentWeekRangeNoTime();
			dateStart = current[0];
			dateEnd = current[1];
			tv_start.setText(dateStart);
			tv_end.setText(dateEnd);
			cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
			// If the week button was already checked, RadioGroup fires no change here, which is
			// why the date texts above are set directly.
			rdg.check(R.id.ppw_sale_search_ibtn_week);
			companyTypeId = null;
			auditStatus = null;
			creater = null;
			billId = null;
			saleWayId = null;
			platform = null;
			endTag = null;
			salesId = null;
			channelAreaCode = null;
			custId = null;
			warehouseTypeId = null;
			warehouseId = null;
			// commit writes synchronously, so the preset is stored before the new search starts.
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("dateIndexOfWholesale2", defaultIndex);
			editor.commit();
			onNextOperating();
		} else if (id == R.id.ppw_filter_btn_confirm) { // 确认
			mPopupWindow.dismiss();
			// The range is taken from the popup fields, which the radio listener or the date
			// pickers filled, not from the preset itself.
			dateStart = tv_start.getText().toString();
			dateEnd = tv_end.getText().toString();
			cb_date_range.setText(dateStart + "至" + dateEnd);
			cb_company.setText(companyName);
			// An empty edit box gives an empty string, not null, so the request then carries
			// billId as "".
			billId = et_billid.getText().toString();
			SharedPreferences.Editor editor = sp.edit();
			// The preset is saved only here and in reset. Choosing a preset and dismissing without
			// confirming changes dateIndex in memory but not the stored value.
			editor.putInt("dateIndexOfWholesale2", dateIndex);
			editor.commit();
			onNextOperating();
		}
	}

	private void onNextOperating() {
		// The order matters: the generation is bumped before the new task is created, so the new
		// task copies the new value. Any in-flight older task, such as one still fetching page 3
		// of the previous filter, sees a mismatch in onPostExecute and is ignored.
		page = 1;
		loadGeneration++;
		listData.clear();
		if (mAdapter != null) {
			// The list is cleared on screen at once instead of showing old rows until the reply
			// comes back.
			mAdapter.notifyDataSetChanged();
		}
		new WholesaleOrderSearchTask().execute();
	}

	private void getPopuoWindowInstance() {
		if (null != mPopupWindow) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
				return;
			}
		} else {
			initPopupWindow();
		}
	}

	private void initPopupWindow() {
		View popupWindow = LayoutInflater.from(this).inflate(R.layout.ppw_wholesale_search_filter, null);
		View rootView = this.findViewById(R.id.retail_downpayment_search_container);
		// The height is the root's height less the date bar and the title, so the popup fills the
		// space below the date bar.
		mPopupWindow = new PopupWindow(popupWindow, WindowManager.LayoutParams.MATCH_PARENT, rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		// A background drawable is set, transparent here, so that touches outside the window
		// dismiss it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clicking the checkbox checks it as the popup opens, and this toggle unchecks it
				// on every dismiss, so the checked state follows the popup.
				cb_date_range.toggle();
			}
		});
		rdg = popupWindow.findViewById(R.id.ppw_sale_search_rdg);
		tv_start = popupWindow.findViewById(R.id.ppw_wholesale_tv_start);
		tv_end = popupWindow.findViewById(R.id.ppw_wholesale_tv_end);
		tv_companyType = popupWindow.findViewById(R.id.ppw_wholesale_tv_company_type);
		tv_company = popupWindow.findViewById(R.id.ppw_wholesale_tv_company);
		et_billid = popupWindow.findViewById(R.id.ppw_wholesale_tv_billid);
		tv_salesman = popupWindow.findViewById(R.id.ppw_wholesale_tv_salesman);
		tv_creater = popupWindow.findViewById(R.id.ppw_wholesale_tv_creater);
		tv_endTag = popupWindow.findViewById(R.id.ppw_wholesale_tv_end_tag);
		tv_auditStatus = popupWindow.findViewById(R.id.ppw_wholesale_tv_audit_status);
		tv_inventory = popupWindow.findViewById(R.id.ppw_wholesale_tv_inventory);
		tv_inventoryType = popupWindow.findViewById(R.id.ppw_wholesale_tv_inventory_type);
		tv_cust = popupWindow.findViewById(R.id.ppw_wholesale_tv_customer);
		tv_area = popupWindow.findViewById(R.id.ppw_wholesale_tv_area);
		tv_billFrom = popupWindow.findViewById(R.id.ppw_wholesale_tv_bill_from);
		tv_saleWay = popupWindow.findViewById(R.id.ppw_wholesale_tv_sale_type);
		btn_reset = popupWindow.findViewById(R.id.ppw_filter_btn_reset);
		btn_confirm = popupWindow.findViewById(R.id.ppw_filter_btn_confirm);
		tv_start.setOnClickListener(this); // 起始日期
		tv_end.setOnClickListener(this); // 结束日期
		btn_confirm.setOnClickListener(this); // 确认按钮
		btn_reset.setOnClickListener(this); // 重置按钮
		tv_companyType.setOnClickListener(this); // 公司类型
		tv_company.setOnClickListener(this); // 公司名称
		tv_salesman.setOnClickListener(this); // 厂代
		tv_creater.setOnClickListener(this); // 制单人
		tv_endTag.setOnClickListener(this); // 结束标记
		tv_auditStatus.setOnClickListener(this); // 审核状态
		tv_inventory.setOnClickListener(this); // 仓库
		tv_inventoryType.setOnClickListener(this); // 仓库类别
		tv_cust.setOnClickListener(this); // 客户名称
		tv_area.setOnClickListener(this); // 业务区域
		tv_billFrom.setOnClickListener(this); // 单据来源
		tv_saleWay.setOnClickListener(this); // 销售方式
		rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				// Each preset change first detaches the date fields' click listeners. Only the
				// custom preset attaches them again, so only it lets the user pick dates by hand.
				tv_start.setOnClickListener(null);
				tv_end.setOnClickListener(null);
				switch (checkedId) {
				case R.id.ppw_sale_search_ibtn_today:
					dateIndex = 0;
					String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
					tv_start.setText(today);
					tv_end.setText(today);
					break;
				case R.id.ppw_sale_search_ibtn_week:
					dateIndex = 1;
					String[] weekers = FormatUtils.getCurrentWeekRangeNoTime();
					tv_start.setText(weekers[0]);
					tv_end.setText(weekers[1]);
					break;
				case R.id.ppw_sale_search_ibtn_month:
					dateIndex = 2;
					String[] months = FormatUtils.getCurrentMonthRange();
					tv_start.setText(months[0]);
					tv_end.setText(months[1]);
					break;
				case R.id.ppw_sale_search_ibtn_other:
					dateIndex = 3;
					String[] today1 = FormatUtils.getCurrentMonthRange();
					String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
					tv_start.setText(today1[0]);
					tv_end.setText(today2);
					tv_start.setOnClickListener(WholesaleOrderSearchActivity.this); // 起始日期
					tv_end.setOnClickListener(WholesaleOrderSearchActivity.this); // 结束日期
					break;
				}
			}
		});
		// The radio listener is attached before this check, so restoring the saved preset also
		// fills the date fields. A preset outside 0 to 3 checks nothing.
		switch (dateIndex) {
		case 0:
			rdg.check(R.id.ppw_sale_search_ibtn_today);
			break;
		case 1:
			rdg.check(R.id.ppw_sale_search_ibtn_week);
			break;
		case 2:
			rdg.check(R.id.ppw_sale_search_ibtn_month);
			break;
		case 3:
			rdg.check(R.id.ppw_sale_search_ibtn_other);
			break;
		}
		tv_company.setText(companyName);
	}

	// 显示起始日期对话框
	private void showStartDateDialog() {
		startDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Months arrive 0-based, hence the +1. Month and day are zero-padded to two
				// digits, so month index 2 and day 5 become "-03-05", in the yyyy-MM-dd form that
				// stringToDate reads back.
				tv_start.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
				calendar1.set(Calendar.YEAR, year);
				calendar1.set(Calendar.MONTH, month);
				calendar1.set(Calendar.DAY_OF_MONTH, day);
			}
		};
		// The dialog opens on calendar1's date in the holo light theme. It is only built here;
		// onClick updates it and shows it.
		startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
	}

	// 显示结束日期对话框
	private void showEndDateDialog() {
		endDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Same formatting as the start date, written to the end field and mirrored into
				// calendar2.
				tv_end.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
				calendar2.set(Calendar.YEAR, year);
				calendar2.set(Calendar.MONTH, month);
				calendar2.set(Calendar.DAY_OF_MONTH, day);
			}
		};
		endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// A child activity closed without result data, for example by back, leaves the filters
		// unchanged.
		if (data == null) {
			return;
		}
		// Results are told apart by resultCode rather than requestCode.
		switch (resultCode) {
		case Constants.AREA_HELP_CODE: // 业务区域页面返回的参数
			String channelAreaName = data.getStringExtra("channelAreaName");
			// The area's name is shown while its code is stored for the request.
			channelAreaCode = data.getStringExtra("channelAreaCode");
			tv_area.setText(channelAreaName);
			break;
		case Constants.CUSTOMER_HELP_CODE: // 客户页面返回的参数
			// The customer comes back as a serialized Customer; only its id is kept for the
			// request and its name for the label.
			Customer customer = (Customer) data.getSerializableExtra("customer");
			custId = customer.getId();
			String custName = customer.getName();
			tv_cust.setText(custName);
			break;
		default:
			break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		// The event carries three strings, the selected id, a company id and the display text.
		// Only the company case uses the company id. A stored id takes effect in whatever task
		// runs next, including a next-page load.
		String id = messageEvent.getStrings()[0];
		String companyId = messageEvent.getStrings()[1];
		int code = messageEvent.getCode();
		String showText = messageEvent.getStrings()[2];
		switch (code) {
		case Constants.COMPANY_HELP_CODE: // 公司
			tv_company.setText(showText);
			// Company is the one case where the stored value comes from the second string instead
			// of the first.
			companyCode = companyId;
			companyName = showText;
			break;
		case Constants.INVENTORY_HELP_CODE: // 仓库
			tv_inventory.setText(showText);
			warehouseId = id;
			break;
		case Constants.SALEMAN_HELP_CODE: // 制单人
			tv_creater.setText(showText);
			creater = id;
			break;
		case Constants.WAREHOUSE_TYPE_HELP_CODE: // 仓库类型
			tv_inventoryType.setText(showText);
			warehouseTypeId = id;
			break;
		case Constants.COMPANY_TYPE_HELP_CODE: // 公司类型
			tv_companyType.setText(showText);
			companyTypeId = id;
			break;
		case Constants.BILL_FROM_HELP_CODE: // 单据来源
			tv_billFrom.setText(showText);
			platform = id;
			break;
		case Constants.AUDIT_STATUS_HELP_CODE: // 审核状态
			tv_auditStatus.setText(showText);
			auditStatus = id;
			break;
		case Constants.SALESMAN_HELP_CODE2: // 厂代
			tv_salesman.setText(showText);
			salesId = id;
			break;
		case Constants.PURCHASE_END_TAG_HELP_CODE: // 结束标记
			tv_endTag.setText(showText);
			endTag = id;
			break;
		case Constants.SALE_WAY_HELP_CODE: // 销售类型
			tv_saleWay.setText(showText);
			saleWayId = id;
			break;
		default:
			break;
		}
	}

	// 获取批发订单查询数据
	private class WholesaleOrderSearchTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private PageInfo pageInfo;
		private final List<WholesaleOrder> rows = new ArrayList<>();
		/**
		 * The generation is copied at construction, on the main thread, before any later search
		 * can bump it.
		 */
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); // 数据加载对话框
			loadingDialog = new LoadingDialog();
			// The loading dialog stays up for the whole request and is dismissed in onPostExecute,
			// including for a stale reply.
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The request nests these search fields under bizparams.data, the paging under
				// bizparams.page and the session fields under sysparams. The requrl names the
				// server endpoint.
				JSONObject dataParams = new JSONObject();
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("reportUrl", "web/report/report.jsp?type=saleOrder");
				dataParams.put("dateStart", dateStart);
				dataParams.put("dateEnd", dateEnd);
				// In org.json, put with a null value removes the key, so each filter that is null
				// is left out of the body altogether.
				dataParams.put("billId", billId);
				dataParams.put("creater", creater);
				dataParams.put("auditStatus", auditStatus);
				dataParams.put("salesId", salesId);
				dataParams.put("endTag", endTag);
				dataParams.put("billPlatform", platform);
				dataParams.put("saleWayId", saleWayId);
				// 公司参数
				JSONObject companyBiz = new JSONObject();
				companyBiz.put("companyCode", companyCode);
				companyBiz.put("companyTypeId", companyTypeId);
				dataParams.put("companyBiz", companyBiz);
				// 仓库参数
				JSONObject warehouseBiz = new JSONObject();
				warehouseBiz.put("warehouseId", warehouseId);
				warehouseBiz.put("warehouseTypeId", warehouseTypeId);
				dataParams.put("warehouseBiz", warehouseBiz);
				// 客户参数
				JSONObject custBiz = new JSONObject();
				custBiz.put("custId", custId);
				custBiz.put("channelAreaCode", channelAreaCode);
				dataParams.put("custBiz", custBiz);
				// 分页参数
				JSONObject pageParams = new JSONObject();
				// page is read at run time: 1 after onNextOperating, or the value the last success
				// advanced it to.
				pageParams.put("pageno", page);
				pageParams.put("pagesize", Constants.ROW);
				// 系统参数
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", dataParams);
				bizParams.put("page", pageParams);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "saleOrder/reportBillHeadList");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				// 获取返回数据
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				// Only result code 200 counts as success. Any other code keeps the server's
				// message for the toast.
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { // pagination 分页信息
					// Page info is kept even when the data array turns out to be empty, because
					// onPostExecute needs it to set total.
					JSONObject pageObject = json.getJSONObject("returndata").getJSONObject("page");
					pageInfo = GsonUtils.gsonToBean(pageObject.toString(), PageInfo.class);
					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					// An empty page makes onPostExecute set total to the current size, so onLoad
					// stops requesting even if the server's count disagrees.
					if (jsonArray == null || jsonArray.length() == 0) {
						return true;
					}
					for (int i = 0; i < jsonArray.length(); ++i) {
						JSONObject obj = jsonArray.getJSONObject(i);
						WholesaleOrder wholesaleOrder = GsonUtils.gsonToBean(obj.toString(), WholesaleOrder.class);
						// Rows are collected off the main thread and added to listData in
						// onPostExecute, right before the adapter is notified.
						rows.add(wholesaleOrder);
					}
					return true;
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				// Network or parse failures land here and return false with no message, which
				// shows the generic error toast.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			loadingDialog.dismiss();
			// isLoading is cleared before the generation check, so a dropped stale reply cannot
			// block later bottom loads.
			isLoading = false;
			// The answer of a load that a newer search or reset has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// The page counter moves forward only once a reply has been read.
				page += 1;
				// Rows are appended, not replaced, so each page extends the list that
				// onNextOperating emptied.
				listData.addAll(rows);
				mAdapter.notifyDataSetChanged();
				if (pageInfo != null) {
					// The server's total count is used unless this page was empty, in which case
					// the list size stands. This is what onLoad compares the list size against.
					total = rows.isEmpty() ? listData.size() : pageInfo.getTotalcount();
					List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
					// Without summary entries the total labels keep their earlier values.
					if (reportSummaryInfo == null || reportSummaryInfo.size() == 0) {
						return;
					}
					for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
						String fieldDispalyName = reportInfoBean.getFieldDispalyName();
						double summaryValue = reportInfoBean.getSummaryValue();
						// Summary entries are matched by their display names, quantity (数量) and
						// amount (金额). Each is formatted by its own ArithUtils helper, and entries
						// with other names are ignored.
						if ("数量".equals(fieldDispalyName)) {
							tv_totalQty.setText(ArithUtils.subZeroAndDot3(summaryValue));
						} else if ("金额".equals(fieldDispalyName)) {
							tv_totalAmount.setText(ArithUtils.format4(2, summaryValue));
						}
					}
				}
			} else {
				// A server message is shown for longer than the generic error text.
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
