/*
 * Fetches unreceived (unsettled) amounts per customer from the server one page at a time, lists
 * them and shows two summary totals. onCreate turns the date preset saved in shared preferences
 * into a start and end date and starts the first SearchTask. Scrolling to the end of the list
 * starts more tasks for the next pages. A filter popup, built on first use, collects the date
 * range, company, company type, customer, customer type, salesman and area. Pickers answer through
 * onActivityResult or EventBus messages, which write ids into fields that every SearchTask reads,
 * and confirm or reset restarts paging through onNextOperating.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.UnreceivedSearch;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType2;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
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
 * 未收款资产查询
 */
public class UnreceivedAssetSearchActivity extends BaseActivity {

    private TextView tv_dataRange;
    // 筛选
    private TextView tv_filter;
    private ListView lv_search;
    // PopupWindow
    private PopupWindow mPopupWindow;
    private RadioGroup rdg;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_company;
    private TextView tv_companyType;
    private TextView tv_cust;
    private TextView tv_custType;
    private TextView tv_salesman;
    private TextView tv_area;
    private Button btn_reset;
    private Button btn_confirm;

    /**
     * Selected date preset: 0 today, 1 current week, 2 current month, 3 month start to today with
     * free picking. The radio listener changes it, and it is written to preferences under
     * dateIndexOfUnreceived only on confirm or reset.
     */
    private int dateIndex;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private android.app.DatePickerDialog.OnDateSetListener startDateListener;
    private android.app.DatePickerDialog.OnDateSetListener endDateListener;
    /**
     * Dates sent with every request, as yyyy-MM-dd text. Only onCreate, confirm and reset change
     * them, so editing the popup's date fields has no effect on loads until confirm.
     */
    private String dateStart;
    private String dateEnd;
    /**
     * Filter ids written by the pickers, where null means no filter. Android's JSONObject.put
     * removes the key for a null value, so a cleared filter is left out of the request body.
     */
    private String salesId;
    private String companyCode;
    private String companyTypeId;
    private String custId;
    private String custTypeId;
    private String channelAreaCode;
    private String channelAreaId;
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpCompanyType fragmentHelpCompanyType;
    private FragmentHelpSalesman2 fragmentHelpSalesman2;
    private CommonAdapter<UnreceivedSearch> mAdapter;
    /**
     * Hold the dates the start and end pickers open on and the last dates picked in them.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    /**
     * Next page to request, starting at 1. It advances only after a successful answer of the
     * current generation, and onNextOperating sets it back to 1.
     */
    private int page = 1;
    /**
     * Row count reported by the server. onLoad stops requesting once listData holds this many
     * rows.
     */
    private int total;
    /**
     * Raised on each restart of the search. Each SearchTask copies it when constructed and drops
     * its answer if the value has moved on since.
     */
    private int loadGeneration;
    /**
     * Shared with mAdapter. Rows are appended only in onPostExecute and removed only in
     * onNextOperating.
     */
    private List<UnreceivedSearch> listData = new ArrayList<>();
    private TextView tv_totalOldAmount;
    private TextView tv_totalUnreceived;
    private SharedPreferences sp;
    private int defaultIndex = 1; // 默认本周

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unreceived_asset_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("未收款查询");

        tv_dataRange = (TextView) findViewById(R.id.cash_search_tv_data_range);
        tv_filter = (TextView) findViewById(R.id.cash_search_tv_filter);
        lv_search = (ListView) findViewById(R.id.cash_search_lv);

        tv_totalOldAmount = (TextView) findViewById(R.id.unreceived_search_tv_old_amount);
        tv_totalUnreceived = (TextView) findViewById(R.id.unreceived_search_tv_unreceived);
        setListener();

        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // A missing preference falls back to the week preset.
        dateIndex = sp.getInt("dateIndexOfUnreceived", defaultIndex);
        // An index outside 0 to 3 matches no case and leaves dateStart and dateEnd null.
        switch (dateIndex) {
            case 0: {
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = today;
                dateEnd = today;
                break;
            }
            case 1: {
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                break;
            }
            case 2: {
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            }
            case 3: {
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange[0];
                dateEnd = today;
                break;
            }
        }
        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        // First page, with no filters beyond the date range.
        new SearchTask().execute();
    }

    private void setListener() {
        tv_filter.setOnClickListener(this);

        // Each row shows customer, manager, contact phone, salesman, original amount and
        // unreceived amount, the two amounts formatted with ArithUtils.format4.
        mAdapter = new CommonAdapter<UnreceivedSearch>(getApplicationContext(), listData, R.layout.item_unreceived_search) {
            @Override
            public void convert(ViewHolder viewHolder, UnreceivedSearch unreceivedSearch) {
                viewHolder.setText(R.id.item_unreceived_tv_cust, unreceivedSearch.getCustName());
                viewHolder.setText(R.id.item_unreceived_tv_manager, unreceivedSearch.getManager());
                viewHolder.setText(R.id.item_unreceived_tv_contact_phone, unreceivedSearch.getContactPhone());
                viewHolder.setText(R.id.item_unreceived_tv_salesman, unreceivedSearch.getSalesName());
                viewHolder.setText(R.id.item_unreceived_tv_amounts, ArithUtils.format4(2, unreceivedSearch.getAmounts()));
                viewHolder.setText(R.id.item_unreceived_tv_unreceived, ArithUtils.format4(2, unreceivedSearch.getUnSettleAmounts()));
            }
        };
        lv_search.setAdapter(mAdapter);
        // Row taps and scrolling are handled by this activity's onItemClick, onScroll and
        // onScrollStateChanged.
        lv_search.setOnItemClickListener(this);
        lv_search.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so picker dialogs' MessageEvents reach onMessageEvent on
        // the main thread only while this screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the end of the list is in view and scrolling has stopped. Example:
        // 20 items with first visible 12 and 8 visible give 20 == 20. isLoading blocks a second
        // task until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the position just past the last visible item for onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // When every reported row is already listed, this clears isLoading and shows a toast
        // instead of requesting. Example: the server reports 45 rows and 45 are listed, so no
        // request is sent.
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

        // The local custId comes from the tapped row and shadows the field, so the detail screen
        // gets the row's customer, not the customer filter.
        UnreceivedSearch unreceivedSearch = (UnreceivedSearch) parent.getItemAtPosition(position);
        String custId = unreceivedSearch.getCustId();

        Intent it = new Intent(this, UnreceivedAssetDetailActivity.class);
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("companyCode", companyCode);
        it.putExtra("companyTypeId", companyTypeId);
        it.putExtra("salesId", salesId);
        it.putExtra("channelAreaCode", channelAreaCode);
        it.putExtra("custTypeId", custTypeId);
        it.putExtra("custId", custId);

        // The whole row also goes along as "cust", which putExtra accepts only as Serializable or
        // Parcelable.
        it.putExtra("cust", unreceivedSearch);
        startActivity(it);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                this.finish();
                break;
            case R.id.ppw_cash_search_tv_company:
                // Created once and reused on every later tap.
                if (fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_cash_search_tv_company_type:
                if (fragmentHelpCompanyType == null) {
                    fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
                }
                fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
                break;

            // 筛选
            case R.id.cash_search_tv_filter:
                // Builds the popup on first use, or dismisses it if it is showing; the next line
                // shows it again either way.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(tv_filter, 0, 0);
                break;

            // 开始时间
            case R.id.ppw_cash_search_tv_start:
                // 初始化选定时间
                String startTime = tv_start.getText().toString();
                // Parses the field's text so the picker opens on the date already shown.
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                // A new dialog is built on each tap from calendar1 and then set to the parsed
                // date.
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONDAY), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;

            // 结束时间
            case R.id.ppw_cash_search_tv_end:
                // 初始化选定时间
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                // Same steps as the start field, using calendar2 and the end dialog.
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONDAY), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;

            // 直营 渠道 合作伙伴
            case R.id.ppw_profit_search_tv_area:
                // The area picker answers through onActivityResult with AREA_HELP_CODE as its
                // result code.
                Intent it = new Intent(this, AreaHelpActivity.class);
                it.putExtra("menuName", "未收款查询-");
                startActivityForResult(it, 10);
                break;

            // 业务员
            case R.id.ppw_profit_search_tv_salesman:
                if (fragmentHelpSalesman2 == null) {
                    // Created once; its choice arrives as a MessageEvent with SALESMAN_HELP_CODE2.
                    fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
                }
                fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
                break;

            // 客户
            case R.id.ppw_profit_search_tv_cust:
                // The customer picker answers through onActivityResult with CUSTOMER_HELP_CODE as
                // its result code.
                Intent it1 = new Intent(this, CustomerActivity.class);
                startActivityForResult(it1, 0);
                break;

            // 客户类型
            case R.id.ppw_profit_search_tv_cust_type:
                // Unlike the company pickers, a new dialog is built on each tap.
                FragmentHelpCustType2 fragmentHelpCustType2 = FragmentHelpCustType2.newInstance(null, null);
                fragmentHelpCustType2.show(getSupportFragmentManager(), "HelpDialog");
                break;

            // 重置
            case R.id.ppw_filter_btn_reset:
                // Reset restores the week preset, clears every filter in both the fields and the
                // popup, stores index 1 and reloads from page 1.
                mPopupWindow.dismiss();
                // 默认本周
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                tv_start.setText(dateStart);
                tv_end.setText(dateEnd);
                tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                // 重置单选按钮状态
                rdg.check(R.id.ppw_sale_search_ibtn_week);
                // 重置公司 客户
                tv_company.setText(null);
                tv_companyType.setText(null);
                tv_cust.setText(null);
                tv_custType.setText(null);
                tv_salesman.setText(null);
                tv_area.setText(null);

                // 清空
                salesId = null;
                custTypeId = null;
                custId = null;
                channelAreaCode = null;
                channelAreaId = null;

                companyTypeId = null;
                companyCode = null;

                // Saves the week preset so the next onCreate starts from it.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("dateIndexOfUnreceived", defaultIndex);
                editor.commit();

                // Starts a fresh search with the cleared filters.
                onNextOperating(1);
                break;

            // 确定
            case R.id.ppw_filter_btn_confirm:
                // Only the dates are read here; the other filter ids were stored as soon as each
                // picker answered.
                mPopupWindow.dismiss();
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();

                tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

                // 记录日期索引
                SharedPreferences.Editor editor2 = sp.edit();
                // Saves the popup's preset so the next onCreate rebuilds the same kind of range.
                editor2.putInt("dateIndexOfUnreceived", dateIndex);
                editor2.commit();

                // Starts a fresh search with the new dates and filters.
                onNextOperating(2);
                break;
        }
    }

    /**
     * 后续操作
     */
    private void onNextOperating(int flag) {
        // Starts a fresh search. The page goes back to 1, the generation is raised so any task
        // still running drops its answer, and the rows are cleared and the list redrawn empty
        // before the new task starts.
        this.page = 1;
        loadGeneration++;
        listData.clear();
        if (mAdapter != null) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new SearchTask().execute();
    }

    /**
     * 获取PopupWindow实例
     */
    private void getPopuoWindowInstance() {
        // An existing popup is kept with its field values, so choices survive between openings.
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    /**
     * 初始化PopupWindow布局
     */
    private void initPopupWindow() {

        // 筛选-日期布局
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_unreceived_search_filter, null);
        // The height is measured once, here, when the filter is first opened and the layout
        // already has its size.
        View rootView = findViewById(R.id.cash_search_container);

        // 设置宽度为屏幕宽度 高度为屏幕-标题高度-时间栏布局高度
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_dataRange.getHeight() - tv_title.getHeight());

        // 点击空白处PopuWindow消失
        mPopupWindow.setOutsideTouchable(true);
        // Focusable, so outside touches and the back key close the popup rather than reaching the
        // list.
        mPopupWindow.setFocusable(true);
        // 解决点击空间PopupWindow无法消失问题
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 控件
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        // These views exist only once this method has run. onMessageEvent and onActivityResult
        // write to them, which works because their pickers are opened from this popup.
        tv_start = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_company);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_company_type);
        tv_cust = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_cust);
        tv_custType = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_cust_type);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_salesman);
        tv_area = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_area);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        // 绑定事件
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_companyType.setOnClickListener(this);
        tv_cust.setOnClickListener(this);
        tv_custType.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        tv_area.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);


        // 根据索引定义不同单选按钮点击事件
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // 单选按钮组监听事件
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);

                switch (checkedId) {
                    // 日、周、月、其他
                    case R.id.ppw_sale_search_ibtn_today:
                        // Each preset sets dateIndex and fills the two fields; dateStart and
                        // dateEnd stay unchanged until confirm.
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
                        // The custom preset starts from the current month's first day up to today,
                        // and the user can then pick either end.
                        String[] monthRange2 = FormatUtils.getCurrentMonthRange();
                        String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange2[0]);
                        tv_end.setText(today2);
                        tv_start.setOnClickListener(UnreceivedAssetSearchActivity.this);
                        tv_end.setOnClickListener(UnreceivedAssetSearchActivity.this);
                        break;
                }
            }
        });

        // 按保存的日期索引选中单选按钮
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
    }

    private void showStartDateDialog() {
        // Each call replaces the listener and the dialog, so only the latest pair is live.
        startDateListener = new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is 0-based, so 1 is added, and a month or day below 10 gets a
                // leading zero. Example: month 2 and day 7 give year-03-07.
                tv_start.setText(new StringBuilder().append(year).append("-").append(month + 1 > 9 ? month + 1 : "0" + (month + 1)).append("-").append(day > 9 ? day : "0" + day).toString());
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        // The dialog opens on calendar1's date, which the caller has just set from the field's
        // text.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        endDateListener = new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start picker, with calendar2 as the end date.
                tv_end.setText(new StringBuilder().append(year).append("-").append(month + 1 > 9 ? month + 1 : "0" + (month + 1)).append("-").append(day > 9 ? day : "0" + day).toString());
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };


        // Built from calendar2, which the caller sets from the end field before this call.
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed without a choice returns no data and leaves the filters unchanged.
        if (data == null) {
            return;
        }

        // The branch depends on the result code each picker sets, for a customer or an area. The
        // request codes passed to startActivityForResult are not used here.
        switch (resultCode) {
            case Constants.CUSTOMER_HELP_CODE:
                // 客户
                Customer customer = (Customer) data.getSerializableExtra("customer");
                // The id is stored at once and used by any later page load, not only after
                // confirm.
                custId = customer.getId();
                String custName = customer.getName();
                tv_cust.setText(custName);
                break;
            case Constants.AREA_HELP_CODE:
                // 直营 渠道 合作伙伴
                channelAreaId = data.getStringExtra("channelAreaId");
                String channelAreaName = data.getStringExtra("channelAreaName");
                channelAreaCode = data.getStringExtra("channelAreaCode");
                tv_area.setText(channelAreaName);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Expects at least three strings: id, code and display text, in that order.
        String id = messageEvent.getStrings()[0];
        String code = messageEvent.getStrings()[1];
        int codeNum = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (codeNum) {
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(showText);
                // Company filters by code; company type, customer type and salesman filter by id.
                companyCode = code;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE:
                tv_companyType.setText(showText);
                companyTypeId = id;
                break;
            case Constants.CUSTTYPE_HELP_CODE:
                tv_custType.setText(showText);
                custTypeId = id;
                break;
            case Constants.SALESMAN_HELP_CODE2:
                tv_salesman.setText(showText);
                salesId = id;
                break;
        }
    }

    /**
     * Loads one page with the filters as they are when doInBackground runs and appends it on the
     * main thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private PageInfo pageInfo;
        private List<UnreceivedSearch> pageData = new ArrayList<>();
        /**
         * Copied when the task is constructed, on the main thread, so it matches the
         * loadGeneration value right after any restart.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            // Shown for the whole request and dismissed in onPostExecute.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 必要参数
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("salesId", salesId);

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);
                companyBizObj.put("companyTypeId", companyTypeId);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject custBizObj = new JSONObject();
                custBizObj.put("custId", custId);
                custBizObj.put("custTypeId", custTypeId);
                custBizObj.put("channelAreaCode", channelAreaCode);
                dataObj.put("custBiz", custBizObj);

                JSONObject pageObj = new JSONObject();
                // Asks for page number page with Constants.ROW rows per page.
                pageObj.put("pageno",page);
                pageObj.put("pagesize",Constants.ROW);

                JSONObject sysParamsObj = new JSONObject();
                sysParamsObj.put("gsdm", MainActivity.gsdm);
                sysParamsObj.put("platform","003");
                sysParamsObj.put("token",MainActivity.token);
                sysParamsObj.put("userid",MainActivity.userId);

                // 业务参数
                JSONObject bizParamsObj = new JSONObject();
                bizParamsObj.put("data", dataObj);
                bizParamsObj.put("page", pageObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/WxReportUnRectSettlement");
                jsonObject.put("bizparams", bizParamsObj);
                jsonObject.put("sysparams", sysParamsObj);

                // A blocking network call, made on the background thread; any failure here or in
                // parsing ends in the catch below.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");

                // 返回状态码 200 为正确，否则从提示消息字段取值展示
                if (resultCode == 200) {
                    JSONObject pageObject = json.getJSONObject("returndata").getJSONObject("page");
                    // Page info is read before the rows, so the total and summaries are known even
                    // when the page is empty.
                    pageInfo = GsonUtils.gsonToBean(pageObject.toString(), PageInfo.class);
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty page still counts as success with no rows added.
                    if (jsonArray == null || jsonArray.length() == 0){
                        return true;
                    }
                    // Rows are collected here and appended in onPostExecute to listData, which the
                    // adapter shares. Callers that start a new search must clear the list and reset
                    // page first, or old rows stay on top.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        UnreceivedSearch unreceivedSearch = GsonUtils.gsonToBean(item.toString(), UnreceivedSearch.class);
                        pageData.add(unreceivedSearch);
                    }
                    return true;
                } else {
                    // A non-200 answer keeps the server's message for the toast.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Exceptions end as failure with no message, which leads to the generic error
                // toast.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is dismissed and isLoading cleared on every outcome, including answers
            // dropped below.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }

            if (success) {
                // The page advances even when the page was empty.
                page++;
                if (pageData.isEmpty()) {
                    // An empty page caps total at the rows already listed, so the next onLoad
                    // shows the toast instead of requesting.
                    total = listData.size();
                }
                // The new rows go after the existing ones because onNextOperating cleared the list
                // when a new search began.
                listData.addAll(pageData);
                mAdapter.notifyDataSetChanged();
                if (pageInfo != null) {
                    // The server's total count replaces any value set above. It is read only
                    // when the response carried page info.
                    total = pageInfo.getTotalcount();

                    // 汇总信息
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    // Without summaries, the totals keep whatever they last showed.
                    if (reportSummaryInfo == null || reportSummaryInfo.size() == 0) {
                        return;
                    }
                    for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
                        String fieldDispalyName = reportInfoBean.getFieldDispalyName();
                        double summaryValue = reportInfoBean.getSummaryValue();
                        // Summaries are matched by their display names; any others are ignored.
                        if ("原始金额".equals(fieldDispalyName)) {
                            tv_totalOldAmount.setText(ArithUtils.format4(2, summaryValue));
                        } else if ("未收金额".equals(fieldDispalyName)) {
                            tv_totalUnreceived.setText(ArithUtils.format4(2, summaryValue));
                        }
                    }
                }
            } else {
                // A short toast with a generic text when the server gave no message, otherwise a
                // long one with the server's message.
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
