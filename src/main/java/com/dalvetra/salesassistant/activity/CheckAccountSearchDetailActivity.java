/*
 * Shows a paged list of account-reconciliation detail rows for one supplier or customer. Each
 * request fetches 20 rows from the report service and appends them to listData, which backs the
 * list adapter. Query parameters come from the launching Intent in initData and can be changed in
 * a lazily built filter popup; its reset and confirm buttons both restart from page 1. Picker
 * dialogs report back either through EventBus MessageEvents, received only between onStart and
 * onStop, or through onActivityResult. Scrolling to the bottom while idle loads the next page
 * until listData reaches the server's total, and each successful SearchTask also refreshes the
 * summary totals and balance.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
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
import com.dalvetra.salesassistant.domain.CheckAccountDetail;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpAcctCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
import com.dalvetra.salesassistant.fragment.FragmentHelpSupplierType;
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

/**
 * 往来对账明细
 */
public class CheckAccountSearchDetailActivity extends BaseActivity {
	/**
	 * Created in setListener and backed by listData, so it is null until then; onNextOperating
	 * checks for that before notifying.
	 */
	private CommonAdapter<CheckAccountDetail> mAdapter;
	/**
	 * Built on the first filter click; rdg, tv_start, tv_end, tv_company and the other popup views
	 * stay null until initPopupWindow runs.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * Each help dialog is created on its first click with the arguments current at that moment,
	 * then reused on later clicks.
	 */
	private FragmentHelpCompany fragmentHelpCompany;
	private FragmentHelpCompanyType fragmentHelpCompanyType;
	private FragmentHelpSalesman2 fragmentHelpSalesman2;
	private FragmentHelpAcctCompany fragmentHelpAcctCompany;
	private FragmentHelpSupplierType fragmentHelpSupplierType;

	private ListView lv_search;
	private TextView tv_dataRange;//数据范围
	private TextView tv_filter;//筛选

	private RadioGroup rdg;
	private TextView tv_start;//开始日期
	private TextView tv_end;//结束日期
	private TextView tv_salesman;//业务员
	private TextView tv_company;//公司
	private TextView tv_area;//渠道地区
	private TextView tv_acctCompany;//核算公司
	private TextView tv_companyType;//公司类型
	private TextView tv_supplierCustName;//供应商客户名称
	private TextView tv_balance;//结余
	private TextView tv_totalPayableIncrease;//应付增加
	private TextView tv_totalPayableReduce;//应付减少
	private TextView tv_totalReceivableIncrease;//应收增加
	private TextView tv_totalReceivableReduce;//应收减少
	private CheckBox cb_productTag;//产品标志复选框
	//产品标志,勾选为1,否则为0
	private int productTag;

	/**
	 * Total row count from the last successful response; it stays 0 before any response, and
	 * onLoad stops paging when listData.size() equals it.
	 */
	private int total;
	//请求第几页的数据，默认从第一页开始
	private int page = 1;
	private int loadGeneration;

	/**
	 * calendar1 and calendar2 hold the dates the start and end pickers open on and are updated
	 * when the user picks a date.
	 */
	private Calendar calendar1 = Calendar.getInstance();
	private Calendar calendar2 = Calendar.getInstance();
	private DatePickerDialog startDatePickerDialog;
	private DatePickerDialog endDatePickerDialog;
	/**
	 * Rows accumulated across all loaded pages, in server order; only onNextOperating clears it.
	 */
	private List<CheckAccountDetail> listData = new ArrayList<>();

	//查询参数
	//开始结束日期
	private String dateStart;
	private String dateEnd;
	/**
	 * Date preset: 0 today, 1 current week, 2 current month, 3 custom range; initPopupWindow uses
	 * it to pick the radio button to check.
	 */
	private int dateIndex;
	//业务员ID
	private String salesId;
	private String salesName;
	//公司编码
	private String companyCode;
	private String companyName;
	//核算公司ID
	private String acctCompanyId;
	private String acctCompanyName;
	//渠道地区编码
	private String channelAreaCode;
	private String channelAreaName;
	//公司类型ID
	private String companyTypeId;
	//供应商类型名称
	private String supplierTypeName;
	//供应商类型ID
	private String supplierTypeId;
	//供应商客户名称
	private String supplierCustName;
	//供应商客户ID
	private String supplierCustId;


	/**
	 * Fallback preset when the Intent carries no dateIndex, which selects the week preset.
	 */
	private int defaultIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_account_search_detail);
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("往来对账明细");

		tv_dataRange = (TextView) findViewById(R.id.cash_search_tv_data_range);
		tv_filter = (TextView) findViewById(R.id.cash_search_tv_filter);

		lv_search = (ListView) findViewById(R.id.check_account_search_lv);

		tv_supplierCustName = (TextView) findViewById(R.id.check_account_tv_supplier_cust_name);

		//结余
		tv_balance = (TextView) findViewById(R.id.check_account_tv_balance);
		//应付增加
		tv_totalPayableIncrease = (TextView) findViewById(R.id.check_account_tv_payable_increase);
		//应付减少
		tv_totalPayableReduce = (TextView) findViewById(R.id.check_account_tv_payable_reduce);
		//应收增加
		tv_totalReceivableIncrease = (TextView) findViewById(R.id.check_account_tv_receivable_increase);
		//应收减少
		tv_totalReceivableReduce = (TextView) findViewById(R.id.check_account_tv_receivable_reduce);

		// initData must run after the views are found because it writes into them, and setListener
		// must attach mAdapter before the first task's onPostExecute calls notifyDataSetChanged.
		initData();
		setListener();
		// The first page loads at once, using only the parameters taken from the Intent.
		new SearchTask().execute();
	}

	/**
	 * Copies the query parameters from the Intent; any missing extra leaves its field null, and a
	 * null field is then sent unchanged in the request.
	 */
	private void initData() {
		Intent it = getIntent();
		//获取参数
		dateStart = it.getStringExtra("dateStart");
		dateEnd = it.getStringExtra("dateEnd");

		supplierCustName = it.getStringExtra("supplierCustName");
		supplierCustId = it.getStringExtra("supplierCustId");
		//供应商客户名称
		tv_supplierCustName.setText(supplierCustName);

		companyCode = it.getStringExtra("companyCode");
		companyName = it.getStringExtra("companyName");
		acctCompanyId = it.getStringExtra("acctCompanyId");
		acctCompanyName = it.getStringExtra("acctCompanyName");

		channelAreaCode = it.getStringExtra("channelAreaCode");
		channelAreaName = it.getStringExtra("channelAreaName");

		salesId = it.getStringExtra("salesId");
		salesName = it.getStringExtra("salesName");
		dateIndex = it.getIntExtra("dateIndex", defaultIndex);

		//显示查询范围
		tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
	}

	/**
	 * Registers this activity for filter clicks, scroll paging and item clicks, and binds each
	 * CheckAccountDetail to one row layout.
	 */
	private void setListener() {
		tv_filter.setOnClickListener(this);
		lv_search.setOnScrollListener(this);
		mAdapter = new CommonAdapter<CheckAccountDetail>(getApplicationContext(), listData, R.layout.item_check_account_search_detail) {
			@Override
			public void convert(ViewHolder viewHolder, CheckAccountDetail checkAccountDetail) {
				viewHolder.setText(R.id.item_check_account_detail_company, checkAccountDetail.getCompanyName());
				viewHolder.setText(R.id.item_check_account_detail_date, checkAccountDetail.getBusinessDate());
				viewHolder.setText(R.id.item_check_account_detail_bill_type, checkAccountDetail.getBillTypeName());
				viewHolder.setText(R.id.item_check_account_detail_bill_id, checkAccountDetail.getBillId());
				viewHolder.setText(R.id.item_check_account_detail_salesman, checkAccountDetail.getSaleName());
				// All four amounts are formatted with ArithUtils.format5 at scale 2.
				viewHolder.setText(R.id.item_check_account_detail_payable_increase, ArithUtils.format5(2, checkAccountDetail.getPayableIncrease()));
				viewHolder.setText(R.id.item_check_account_detail_payable_reduce, ArithUtils.format5(2, checkAccountDetail.getPayableReduce()));
				viewHolder.setText(R.id.item_check_account_detail_receivable_increase, ArithUtils.format5(2, checkAccountDetail.getReceivableIncrease()));
				viewHolder.setText(R.id.item_check_account_detail_receivable_reduce, ArithUtils.format5(2, checkAccountDetail.getReceivableReduce()));
				//产品标志为0时显示产品信息
				if (checkAccountDetail.getProductTag() == 0) {
					viewHolder.getView(R.id.item_check_account_detail_llyt_product).setVisibility(View.VISIBLE);
					viewHolder.setText(R.id.item_check_account_detail_tv_product, checkAccountDetail.getProductFullName());
					String unitPrice = ArithUtils.format5(2, checkAccountDetail.getUnitPrice());
					viewHolder.setText(R.id.item_check_account_detail_tv_total, checkAccountDetail.getQty() + "X" + unitPrice);
				} else {
					// The product block is hidden explicitly because row views are recycled and
					// may still be visible from an earlier product row.
					viewHolder.getView(R.id.item_check_account_detail_llyt_product).setVisibility(View.GONE);
				}
			}
		};
		lv_search.setAdapter(mAdapter);
		lv_search.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is limited to the visible period, so help-dialog events delivered while
		// stopped are not received.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//滑到底部后自动加载下一页
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Records the values onScrollStateChanged compares once scrolling stops.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	protected void onLoad() {
		// When every reported row is loaded, a toast is shown instead of another request.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new SearchTask().execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.common_ibtn_back) {
			finish();
		} else if (id == R.id.ppw_check_search_tv_company) {
			//选择公司
			if (fragmentHelpCompany == null) {
				fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
			}
			fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_check_search_tv_company_type) {
			//公司类型
			if (fragmentHelpCompanyType == null) {
				fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
			}
			fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
		} else if (v.getId() == R.id.ppw_check_search_tv_acct_company) {
			//核算公司
			if (fragmentHelpAcctCompany == null) {
				fragmentHelpAcctCompany = FragmentHelpAcctCompany.newInstance(null, null);
			}
			fragmentHelpAcctCompany.show(getSupportFragmentManager(), "HelpDialog");
		} else if (v.getId() == R.id.ppw_check_search_tv_supplier_type) {
			//供应商类型
			if (fragmentHelpSupplierType == null) {
				// The accounting company ID passed in is the one selected at first creation; later
				// clicks reuse this instance as it stands.
				fragmentHelpSupplierType = FragmentHelpSupplierType.newInstance(acctCompanyId, null);
			}
			fragmentHelpSupplierType.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.cash_search_tv_filter) {
			// getPopuoWindowInstance either builds the popup or dismisses it if it is showing;
			// either way it is then shown below the filter label.
			getPopuoWindowInstance();
			mPopupWindow.showAsDropDown(tv_filter, 0, 0);
		} else if (id == R.id.ppw_cash_search_tv_start) {
			String startTime = tv_start.getText().toString();
			// The start field's text is parsed so the picker opens on the date already shown; the
			// dialog is rebuilt on every click and then moved to that date.
			calendar1.setTime(FormatUtils.stringToDate(startTime));
			showStartDateDialog();
			startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE));
			startDatePickerDialog.show();
		} else if (id == R.id.ppw_cash_search_tv_end) {
			String endTime = tv_end.getText().toString();
			// Same as the start branch, but using calendar2 and the end field.
			calendar2.setTime(FormatUtils.stringToDate(endTime));
			showEndDateDialog();
			endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));
			endDatePickerDialog.show();
		} else if (id == R.id.ppw_check_search_tv_area) {
			//渠道地区
			Intent it = new Intent(this, AreaHelpActivity.class);
			it.putExtra("menuName", "往来查询-");
			startActivityForResult(it, 10);
		} else if (id == R.id.ppw_check_search_tv_salesman) {
			//业务员
			if (fragmentHelpSalesman2 == null) {
				fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
			}
			fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
		} else if (id == R.id.ppw_check_search_tv_cust) {
			//选择客户
			Intent it = new Intent(this, CustomerHelpActivity.class);
			startActivityForResult(it, 0);
		} else if (id == R.id.ppw_filter_btn_reset) {
			mPopupWindow.dismiss();
			// Reset restores the week range. Checking the week button fires the radio listener,
			// which sets dateIndex to 1 and rewrites both date fields, and unchecking the box
			// fires its listener, which sets productTag back to 0.
			String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
			dateStart = weekRange[0];
			dateEnd = weekRange[1];
			tv_start.setText(dateStart);
			tv_end.setText(dateEnd);
			tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

			rdg.check(R.id.ppw_sale_search_ibtn_week);
			tv_company.setText(null);
			tv_acctCompany.setText(null);
			tv_companyType.setText(null);
			tv_salesman.setText(null);
			tv_area.setText(null);
			cb_productTag.setChecked(false);

			companyTypeId = null;
			salesId = null;
			channelAreaCode = null;
			companyCode = null;
			acctCompanyId=null;
			supplierTypeId = null;
			supplierCustId = getIntent().getStringExtra("supplierCustId");

			salesName = null;
			supplierTypeName = null;
			companyName = null;
			acctCompanyName = null;
			channelAreaName = null;
			// The cleared filters are sent straight away rather than waiting for confirm.
			onNextOperating(1);
		} else if (id == R.id.ppw_filter_btn_confirm) {
			mPopupWindow.dismiss();
			// Only the dates are read here; the company, salesman and other IDs were already
			// stored when they were chosen.
			dateStart = tv_start.getText().toString();
			dateEnd = tv_end.getText().toString();
			tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
			onNextOperating(2);
		}
	}

	/**
	 * Restarts paging: page returns to 1 and the list is emptied and redrawn before the new
	 * request, so rows from the old filter don't stay on screen.
	 */
	private void onNextOperating(int flag) {
		page = 1;
		loadGeneration++;
		listData.clear();
		if (mAdapter != null) {
			listData.clear();
			mAdapter.notifyDataSetChanged();
		}
		new SearchTask().execute();
	}

	/**
	 * Only the first call builds the popup, so its views and listeners are set up once for the
	 * activity's lifetime.
	 */
	private void getPopuoWindowInstance() {
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		} else {
			initPopupWindow();
		}
	}

	private void initPopupWindow() {
		View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_check_account_search_detail_filter, null);
		View rootView = findViewById(R.id.cash_search_container);

		// Its height is the container height minus the range label and title, so it fills the area
		// below the filter bar.
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_dataRange.getHeight() - tv_title.getHeight());
		mPopupWindow.setOutsideTouchable(true);
		// Outside touches and focus let a tap outside or the back key close the popup, and the
		// transparent drawable keeps its window see-through.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

		rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
		tv_start = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_start);
		tv_end = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_end);
		tv_company = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_company);
		tv_acctCompany = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_acct_company);
		tv_area = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_area);
		tv_salesman = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_salesman);
		cb_productTag = (CheckBox) contentView.findViewById(R.id.ppw_check_search_cb_product_tag);
		//公司类型
		tv_companyType = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_company_type);

		Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
		Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

		tv_start.setOnClickListener(this);
		tv_end.setOnClickListener(this);
		tv_company.setOnClickListener(this);
		tv_salesman.setOnClickListener(this);
		tv_area.setOnClickListener(this);
		tv_acctCompany.setOnClickListener(this);
		tv_companyType.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		btn_reset.setOnClickListener(this);

		rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				// Date fields are made unclickable first, so only the custom preset (case 3)
				// reattaches the pickers; every preset writes its range into both fields.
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
						String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
						tv_start.setText(weekRange[0]);
						tv_end.setText(weekRange[1]);
						break;
					case R.id.ppw_sale_search_ibtn_month:
						dateIndex = 2;
						String[] monthRange = FormatUtils.getCurrentMonthRange();
						tv_start.setText(monthRange[0]);
						tv_end.setText(monthRange[1]);
						break;
					case R.id.ppw_sale_search_ibtn_other:
						dateIndex = 3;
						String[] monthRange2 = FormatUtils.getCurrentMonthRange();
						String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
						tv_start.setText(monthRange2[0]);
						tv_end.setText(today2);

						tv_start.setOnClickListener(CheckAccountSearchDetailActivity.this);
						tv_end.setOnClickListener(CheckAccountSearchDetailActivity.this);
						break;
				}
			}
		});
		// The listener is attached before this check, so restoring the saved preset also fills the
		// date fields.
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

		cb_productTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					productTag = 1;
				} else {
					productTag = 0;
				}
			}
		});
		// The custom preset fills month-start to today, so the dates passed in are written back
		// over it here.
		if (dateIndex == 3 && !TextUtils.isEmpty(dateStart)) {
			tv_start.setText(dateStart);
			tv_end.setText(dateEnd);
		}

		//公司
		tv_company.setText(companyName);
		//核算公司
		tv_acctCompany.setText(acctCompanyName);
		//渠道地区
		tv_area.setText(channelAreaName);
		//业务员
		tv_salesman.setText(salesName);
	}

	private void showStartDateDialog() {
		DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Builds yyyy-MM-dd with zero padding; DatePicker months are 0-based, so month 2
				// and day 5 give "-03-05".
				tv_start.setText(new StringBuilder().append(year).append("-").append(((month + 1) > 9) ? (month + 1) : ("0" + (month + 1))).append("-").append((day > 9) ? day : ("0" + day)).toString());
				calendar1.set(Calendar.YEAR, year);
				calendar1.set(Calendar.MONTH, month);
				calendar1.set(Calendar.DAY_OF_MONTH, day);
			}
		};
		startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE));
	}

	private void showEndDateDialog() {
		DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				tv_end.setText(new StringBuilder().append(year).append("-").append(((month + 1) > 9) ? (month + 1) : ("0" + (month + 1))).append("-").append((day > 9) ? day : ("0" + day)).toString());
				calendar2.set(Calendar.YEAR, year);
				calendar2.set(Calendar.MONTH, month);
				calendar2.set(Calendar.DAY_OF_MONTH, day);
			}
		};
		endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));
	}

	/**
	 * The branches switch on resultCode, not on the request codes 10 and 0: the customer picker's
	 * carries a customer and the area picker's a channel area.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (resultCode) {
				case Constants.CUSTOMER_HELP_CODE:
					//返回客户
					Customer customer = (Customer) data.getSerializableExtra("customer");
					// Only the customer ID is kept, and the next search sends it as supplierId.
					supplierCustId = customer.getId();
					customer.getName();
					break;
				case Constants.AREA_HELP_CODE:
					//返回渠道地区
					String channelAreaName = data.getStringExtra("channelAreaName");
					channelAreaCode = data.getStringExtra("channelAreaCode");
					tv_area.setText(channelAreaName);
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		String id = messageEvent.getStrings()[0];
		String companyCode = messageEvent.getStrings()[1];
		int code = messageEvent.getCode();
		String showText = messageEvent.getStrings()[2];
		switch (code) {
			//核算公司
			case Constants.ACCTCOMPANY_HELP_CODE:
				tv_acctCompany.setText(showText);
				acctCompanyId = id;
				break;
			//公司
			case Constants.COMPANY_HELP_CODE:
				tv_company.setText(showText);
				this.companyCode = companyCode;
				break;
			//公司类型
			case Constants.COMPANY_TYPE_HELP_CODE:
				tv_companyType.setText(showText);
				companyTypeId = id;
				break;
			//业务员
			case Constants.SALESMAN_HELP_CODE2:
				tv_salesman.setText(showText);
				salesId = id;
				break;
		}
	}


	//异步执行网络请求
	private class SearchTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		private PageInfo pageInfo;
		private List<CheckAccountDetail> pageRows = new ArrayList<>();
		private final int generation = loadGeneration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new loading dialog is shown for every request and dismissed in onPostExecute.
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Body layout: requrl names the service, bizparams holds the filter data and
				// paging, and sysparams holds the session values from MainActivity.
				JSONObject data = new JSONObject();
				data.put("reportCode", "FromAndroid");
				//是否查询有效数据
				data.put("isEffective", MainActivity.isEffective);
				data.put("reportUrl", "web/report/report.jsp?type=checkAccountDetail");
				data.put("dateStart", dateStart);
				data.put("dateEnd", dateEnd);
				//产品标志
				data.put("productTag", productTag);

				JSONObject companyBiz = new JSONObject();
				companyBiz.put("companyTypeId", companyTypeId);
				companyBiz.put("companyCode", companyCode);
				companyBiz.put("acctCompanyId", acctCompanyId);
				data.put("companyBiz", companyBiz);

				JSONObject custBiz = new JSONObject();
				custBiz.put("channelAreaCode", channelAreaCode);
				data.put("custBiz", custBiz);

				JSONObject supplierCustBiz = new JSONObject();
				supplierCustBiz.put("salesId", salesId);
				//供应商客户ID(supplierId)
				supplierCustBiz.put("supplierId", supplierCustId);
				//供应商类型ID
				supplierCustBiz.put("supplierTypeId", supplierTypeId);
				data.put("supplierCustBiz", supplierCustBiz);

				JSONObject pageParams = new JSONObject();
				pageParams.put("pageno", page);
				// The page size is fixed at 20, so with a total of 45 it takes three requests
				// before onLoad reports that everything is loaded.
				pageParams.put("pagesize", Constants.ROW);

				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);

				JSONObject bizParams = new JSONObject();
				bizParams.put("data", data);
				bizParams.put("page", pageParams);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "payable/reportCheckAccountDetail");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);

				String response = OkHttpUtils.post(1, jsonObject.toString());

				// Any network failure, parse error or missing key lands in the catch and returns
				// false with mResultMsg unset, which leads to the generic toast.
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONObject pageJson = json.getJSONObject("returndata").getJSONObject("page");
					pageInfo = GsonUtils.gsonToBean(pageJson.toString(), PageInfo.class);

					JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						CheckAccountDetail checkAccount = GsonUtils.gsonToBean(item.toString(), CheckAccountDetail.class);
						// Rows are collected here, in the background, and added to the list
						// only in onPostExecute.
						pageRows.add(checkAccount);
					}
					return true;
				} else {
					// A non-200 response keeps the server's message for the error toast.
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is closed and isLoading is cleared whatever the outcome, so scrolling can
			// start the next load.
			loadingDialog.dismiss();
			isLoading = false;
			// The answer of a load that a newer search or reset has replaced is dropped.
			if (generation != loadGeneration) {
				return;
			}
			if (success) {
				// page advances only on code 200, so a failed page is requested again on the
				// next load.
				page++;
				listData.addAll(pageRows);
				mAdapter.notifyDataSetChanged();
				//汇总信息
				if (pageInfo != null) {
					// total comes from the most recent page, so a changed server count takes
					// effect on the next onLoad.
					total = pageInfo.getTotalcount();
					List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
					//显示汇总数据
					if (reportSummaryInfo != null && reportSummaryInfo.size() != 0) {
						for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
							String fieldDispalyName = reportInfoBean.getFieldDispalyName();
							double summaryValue = reportInfoBean.getSummaryValue();
							// Totals are matched by exact display name; any other name is ignored
							// and leaves its field unchanged.
							if ("应付增加".equals(fieldDispalyName)) {
								tv_totalPayableIncrease.setText(ArithUtils.format5(2, summaryValue));
							} else if ("应付减少".equals(fieldDispalyName)) {
								tv_totalPayableReduce.setText(ArithUtils.format5(2, summaryValue));
							} else if ("应收增加".equals(fieldDispalyName)) {
								tv_totalReceivableIncrease.setText(ArithUtils.format5(2, summaryValue));
							} else if ("应收减少".equals(fieldDispalyName)) {
								tv_totalReceivableReduce.setText(ArithUtils.format5(2, summaryValue));
							}
						}

						// The balance shown is that of the last loaded row, e.g. row 40 after two
						// pages, and it is updated only when the summary list is non-empty.
						int size = listData.size();
						if (size > 0) {
							CheckAccountDetail checkAccountDetail = listData.get(size - 1);
							//显示结余
							tv_balance.setText(ArithUtils.format5(2, checkAccountDetail.getBalance()));
						}
					}
				}
			} else {
				// With no server message the toast is a short generic error; otherwise the
				// server's message is shown for longer.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}
	}
}
