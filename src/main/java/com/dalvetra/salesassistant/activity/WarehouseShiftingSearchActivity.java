/*
 * Shows a paged list of warehouse transfer bills fetched from the server. The user can narrow it
 * by date range, date type, source and target company, source and target warehouse, and transfer
 * status, all set in a drop-down filter popup. onCreate restores the last date option from
 * SharedPreferences, derives start and end dates from it and starts the first
 * WarehouseShiftingSearchTask. Scrolling to the bottom and coming to rest loads the next page,
 * while confirm or reset in the popup empties the list and starts again from page one. Filter
 * values picked in help dialogs arrive through EventBus and are kept in fields that every later
 * request reads.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.WarehouseShiftingSearchAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.WarehouseShifting;
import com.dalvetra.salesassistant.fragment.FragmentHelpAllocStatus;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpDateType;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.DeleteDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class WarehouseShiftingSearchActivity extends BaseActivity
        implements DeleteDialog.OnExecuteListener {

    private ListView lv_search;
    private WarehouseShiftingSearchAdapter adapter;
    /**
     * cb_company only displays the current company name and is disabled in onCreate. cb_date_range
     * shows the active range and opens the filter popup when clicked.
     */
    private CheckBox cb_company, cb_date_range;

    /**
     * Backing dates for the start and end pickers. Each is reloaded from its text view before its
     * picker opens, and the picker's listener writes the chosen day back into it.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();

    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private DatePickerDialog.OnDateSetListener startDateListener, endDateListener;

    /**
     * The same list instance is handed to the adapter, so clearing it or adding to it here changes
     * what the list view shows once notifyDataSetChanged runs.
     */
    private List<WarehouseShifting> listData = new ArrayList<>();

    private PopupWindow mPopupWindow; // 筛选弹窗
    private RadioGroup rdg;

    private TextView tv_dateType, tv_start, tv_end, tv_company, tv_toCompany, tv_warehouse, tv_toWarehouse, tv_allocStatus;
    private Button btn_confirm, btn_reset;

    private FragmentHelpCompany fragmentHelpCompany, fragmentHelpCompany2;
    private FragmentHelpInventory fragmentHelpInventory, fragmentHelpInventory2;

    /**
     * Current filter values sent with each request. A null value is left out of the JSON entirely,
     * because org.json's put with a null value removes the key.
     */
    private String dateType, dateStart, dateEnd, companyCode, toCompanyCode, warehouseId, toWarehouseId, allocStatus;

    /**
     * total stays 0 until a page comes back empty; at that point it is set to the number of rows
     * already loaded, which onLoad treats as the end of the data. page is the next page to request
     * and only advances after a successful, current answer.
     */
    private int total,
    page = 1, // 当前页码，默认请求第一页
    dateIndex;         // 单据日期选项的下标
    /**
     * Bumped by onNextOperating each time the search restarts. Each task copies it when created,
     * so an answer belonging to an older search can be recognised and dropped.
     */
    private int loadGeneration;
    private SharedPreferences sp; // 记录单据日期选项的下标

    /**
     * Index 1 is the current-week option in both date switches; reset stores this value back.
     */
    private int defaultIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_shifting_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("移库查询");

        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);
        lv_search = (ListView) findViewById(R.id.warehouse_shifting_search_lv);

        cb_company.setEnabled(false);
        cb_company.setCompoundDrawables(null, null, null, null);
        cb_date_range.setOnClickListener(this);
        lv_search.setOnScrollListener(this);

        cb_company.setText(MainActivity.companyName);

        sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
        // The saved index chooses which of the four date options sets the first request's range; 1
        // (this week) is used if nothing was saved yet.
        dateIndex = sp.getInt("dateIndexOfShifting2", defaultIndex);

        switch (dateIndex) {
            case 0: // 今天
                dateStart = dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
                break;

            case 1: // 本周
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                break;

            case 2: // 本月
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;

            // The "other" option starts as the first day of the current month up to today, the
            // same default the radio group uses before the user edits either end.
            case 3: // 其他
                String[] monthRange1 = FormatUtils.getCurrentMonthRange();
                String endDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange1[0];
                dateEnd = endDate;
                break;
        }
        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        // The first page is requested as soon as the view is built, using the restored range and
        // no other filters.
        new WarehouseShiftingSearchTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Filter choices are only received while the activity is started, between this register
        // and the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount are filled in by onScroll. For example, with first
        // visible item 12 and 8 items visible, lastVisibleItem is 20; with 20 rows loaded, the
        // next page loads once scrolling stops. isLoading stops a second task from starting while
        // one is still running, and onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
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

    // 执行加载更多
    @Override
    protected void onLoad() {
        // Equality means the end was reached: total only becomes the row count after an empty
        // page. For example, if page 3 returns no rows after 40 rows were loaded, total becomes 40
        // and further scrolls just show the toast. While total is still 0 and the list is empty,
        // the two are also equal, so the toast shows then as well.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new WarehouseShiftingSearchTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();

        } else if (id == R.id.ppw_warehouse_search_tv_date_type) { // 单据日期类型帮助
            FragmentHelpDateType fragmentHelpDateType = FragmentHelpDateType.newInstance(null, null);
            fragmentHelpDateType.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_warehouse_search_tv_company) { // 所属公司帮助
            // The company and warehouse help dialogs are created once and reused. The second
            // argument "1" marks the instances used for the target company and target warehouse.
            if (fragmentHelpCompany == null)
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);

            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_warehouse_search_tv_to_company) { // 调入公司帮助
            if (fragmentHelpCompany2 == null)
                fragmentHelpCompany2 = FragmentHelpCompany.newInstance(null, "1");

            fragmentHelpCompany2.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_warehouse_search_tv_warehouse) { // 调出仓库帮助
            if (fragmentHelpInventory == null)
                fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);

            fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_warehouse_search_tv_to_warehouse) { // 调入仓库帮助
            if (fragmentHelpInventory2 == null)
                fragmentHelpInventory2 = FragmentHelpInventory.newInstance(null, "1");

            fragmentHelpInventory2.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_warehouse_search_tv_alloc_status) { // 调拨状态帮助
            FragmentHelpAllocStatus fragmentHelpAllocStatus = FragmentHelpAllocStatus.newInstance(null, null);
            fragmentHelpAllocStatus.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.asset_cb_date) { // 查询日期范围
            // Either creates the popup on first use or dismisses it if it is already showing;
            // showAsDropDown then displays it just below the date checkbox.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(cb_date_range, 0, 0);

        } else if (id == R.id.ppw_warehouse_search_tv_start) {
            String startTime = tv_start.getText().toString();
            // The picker opens on whatever date the start text currently shows, so a date typed in
            // by a radio option or picked earlier is the starting point.
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR),
                    calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();

        } else if (id == R.id.ppw_warehouse_search_tv_end) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR),
                    calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();

        } else if (id == R.id.ppw_filter_btn_reset) {
            // Reset restores the current-week range, the default date type "1" with its label, and
            // clears every company, warehouse and status filter. It saves index 1 and reloads at
            // once, without waiting for confirm.
            mPopupWindow.dismiss();

            // 恢复为默认的一周
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = weekRange[0];
            dateEnd = weekRange[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);

            cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));

            // Checking the week button fires the radio listener, which writes the same week range
            // into the start and end text views again and disables their pickers.
            rdg.check(R.id.ppw_sale_search_ibtn_week);

            // 点击重置，所有的维度都样式恢复初始值
            dateType = "1";
            tv_dateType.setText("移出日期");
            tv_company.setText(null);
            tv_toCompany.setText(null);
            tv_warehouse.setText(null);
            tv_toWarehouse.setText(null);
            tv_allocStatus.setText(null);

            // Setting these to null drops them from the next request's JSON, leaving each nested
            // company and warehouse object empty.
            toCompanyCode = companyCode = allocStatus = toWarehouseId = warehouseId = null;

            // 将重置的这一天下标更新到 SharedPreferences
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfShifting2", defaultIndex);
            editor.commit();
            // The search restarts from page one with the cleared filters.
            onNextOperating(1);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();
            // Confirm takes the dates from the popup's text views, not from the calendars, so
            // whatever the radio option or picker wrote there is what gets sent.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            cb_date_range.setText(dateStart + "至" + dateEnd);

            // 将刷选的这一天下标更新到 SharedPreferences
            SharedPreferences.Editor editor = sp.edit();
            // dateIndex holds the option last chosen in the radio group, so the next onCreate
            // rebuilds the same kind of range, relative to the date at that time.
            editor.putInt("dateIndexOfShifting2", dateIndex);
            editor.commit();
            onNextOperating(2);
        }
    }

    // flag == 1 点击重置
    // flag == 2 点击确定
    private void onNextOperating(int flag) {
        // Resetting page, total and the list together makes the next task fetch page one into an
        // empty list. Incrementing loadGeneration makes any task still running discard its result
        // when it finishes.
        page = 1;
        total = 0;
        loadGeneration++;
        listData.clear();

        // The adapter exists only after the first successful load, so before that there is no list
        // view to refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        new WarehouseShiftingSearchTask().execute();
    }

    /**
     * The popup is built once and kept, so its text views and filter choices survive between
     * openings.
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
        // 一个自定义的布局，作为显示的内容
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_warehouse_shifting_search_filter, null);// 《新添加的筛选布局》
        View rootView = findViewById(R.id.warehouse_shifting_search_container);
        // 创建实例
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());

        // 响应触摸事件，点击外部时取消
        mPopupWindow.setOutsideTouchable(true);
        // Being focusable together with a background drawable lets a touch outside the popup, or
        // the back key, dismiss it.
        mPopupWindow.setFocusable(true);
        // 设置弹窗外可点击
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(00000000));
        // 设置弹窗消失监听

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clicking the checkbox flips its checked state before the popup opens, and this
                // flips it back when the popup closes, so the two stay in step.
                cb_date_range.toggle();
            }
        });

        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_dateType = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_date_type);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_company);
        tv_toCompany = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_to_company);
        tv_warehouse = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_warehouse);
        tv_toWarehouse = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_to_warehouse);
        tv_allocStatus = (TextView) contentView.findViewById(R.id.ppw_warehouse_search_tv_alloc_status);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_dateType.setOnClickListener(this);
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_toCompany.setOnClickListener(this);
        tv_warehouse.setOnClickListener(this);
        tv_toWarehouse.setOnClickListener(this);
        tv_allocStatus.setOnClickListener(this);

        // All date clicks are switched off first and turned back on only for the "other" option,
        // so the start and end pickers work only in that mode. The preset options fill both text
        // views directly.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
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
                        String[] week = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(week[0]);
                        tv_end.setText(week[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month:
                        dateIndex = 2;
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other:
                        dateIndex = 3;
                        String[] monthRange1 = FormatUtils.getCurrentMonthRange();
                        String endDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange1[0]);
                        tv_end.setText(endDate);
                        tv_start.setOnClickListener(WarehouseShiftingSearchActivity.this);
                        tv_end.setOnClickListener(WarehouseShiftingSearchActivity.this);
                        break;
                }
            }
        });
        // Checking the button for the saved index runs the listener above, which fills the start
        // and end views and sets which of them are clickable when the popup first opens.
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

    // 设置开始日期日历弹窗
    private void showStartDateDialog() {
        // A new listener and dialog are built on every open, seeded from calendar1, which the
        // caller has just set from the start text.
        startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are 0-based, so one is added, and single-digit months and days
                // get a leading zero. For example, month 2 and day 5 become "-03-05" after the
                // year, matching the yyyy-MM-dd text that stringToDate later reads back.
                tv_start.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))
                        + "-" + (day > 9 ? day : ("0" + day)));
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    // 设置结束日期日历弹窗
    private void showEndDateDialog() {
        // Mirrors the start dialog, but for the end date, calendar2 and tv_end.
        endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_end.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))
                        + "-" + (day > 9 ? day : ("0" + day)));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Runs on the main thread, so text views can be updated directly. strings[0] holds an id,
     * strings[1] a code and strings[2] the label to show; companies store the code, while
     * warehouses, date type and status store the id. The new values only go into the next request,
     * whether that is a confirm, a reset or a scroll load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String id = messageEvent.getStrings()[0];
        String codeValue = messageEvent.getStrings()[1];
        int code = messageEvent.getCode(); // 选择的帮助类型
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case Constants.COMPANY_HELP_CODE: // 所属公司
                tv_company.setText(showText);
                companyCode = codeValue;
                break;

            case Constants.INVENTORY_HELP_CODE: // 调出仓库
                tv_warehouse.setText(showText);
                warehouseId = id;
                break;

            case Constants.TRANSFER_IN_INVENTORY_HELP_CODE: // 调入仓库
                tv_toWarehouse.setText(showText);
                toWarehouseId = id;
                break;

            case Constants.TRANSFER_IN_COMPANY_HELP_CODE: // 调入公司
                tv_toCompany.setText(showText);
                toCompanyCode = codeValue;
                break;

            case Constants.DATE_TYPE_HELP_CODE: // 日期类型
                tv_dateType.setText(showText);
                dateType = id;
                break;

            case Constants.ALLOC_STATUS_HELP_CODE: // 调拨状态
                tv_allocStatus.setText(showText);
                allocStatus = id;
                break;
        }
    }

    // 修改适配器列表移库单的状态为结束
    @Override
    public void onExecute(int pos, String id, String billId) {
        // DeleteDialog callback: the row at pos is marked as ended through the adapter, if the
        // list has been shown yet.
        if (adapter != null) {
            adapter.endWarehouseShifting(pos, id, billId);
        }
    }

    /**
     * Loads one page with the filters and page number read at run time. It builds the request and
     * parses rows off the main thread, then appends them to listData on the main thread in
     * onPostExecute.
     */
    private class WarehouseShiftingSearchTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private List<WarehouseShifting> mNewRows = new ArrayList<>();
        /**
         * Copied from loadGeneration when the task object is created on the main thread, before
         * any later restart can change it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A blocking loading dialog covers every page load, including scroll loads.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject JSONData = new JSONObject();
                JSONData.put("reportCode", "FromAndroid");
                JSONData.put("isEffective", MainActivity.isEffective);
                JSONData.put("reportUrl", "web/report/report.jsp?type=allocSummary");
                JSONData.put("dateStart", dateStart);
                JSONData.put("dateEnd", dateEnd);
                JSONData.put("groupType", "bill_id");
                JSONData.put("allocStatus", allocStatus);
                // With no date type chosen yet, type "1" is sent; this is the same value reset
                // sets, with the label 移出日期.
                if (TextUtils.isEmpty(dateType)) {
                    JSONData.put("dateType", "1");
                } else {
                    JSONData.put("dateType", dateType);
                }
                // Each company and warehouse filter is sent wrapped in its own object. The object
                // is still sent when the filter is null, but it is empty.
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);

                JSONData.put("companyBiz", companyBiz);

                JSONObject toCompanyBiz = new JSONObject();
                toCompanyBiz.put("companyCode", toCompanyCode);
                JSONData.put("toCompanyBiz", toCompanyBiz);

                JSONObject warehouseBiz = new JSONObject();
                warehouseBiz.put("warehouseId", warehouseId);
                JSONData.put("warehouseBiz", warehouseBiz);

                JSONObject toWarehouseBiz = new JSONObject();
                toWarehouseBiz.put("warehouseId", toWarehouseId);
                JSONData.put("toWarehouseBiz", toWarehouseBiz);

                JSONObject JSONPage = new JSONObject();
                // Pagination uses the 1-based page field and a fixed page size of Constants.ROW.
                JSONPage.put("pageno", page);
                JSONPage.put("pagesize", Constants.ROW);

                JSONObject JSONSys = new JSONObject();
                JSONSys.put("gsdm", MainActivity.gsdm);
                JSONSys.put("platform", "003");
                JSONSys.put("token", MainActivity.token);
                JSONSys.put("userid", MainActivity.userId);

                JSONObject JSONBiz = new JSONObject();
                JSONBiz.put("data", JSONData);
                JSONBiz.put("page", JSONPage);

                // The request has three parts: requrl names the server action, bizparams carries
                // data and page, and sysparams carries the session identity.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "alloc/reportAlloc");
                jsonObject.put("bizparams", JSONBiz);
                jsonObject.put("sysparams", JSONSys);

                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg for the toast, and a network or parse exception falls through to false
                // with no message.
                if (resultCode == 200) {
                    JSONObject returnDataObject = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnDataObject.getJSONArray("data");

                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            WarehouseShifting warehouseShifting = GsonUtils.gsonToBean(item.toString(), WarehouseShifting.class);
                            // Rows are collected here and appended to the list the adapter holds
                            // in onPostExecute, on the main thread.
                            mNewRows.add(warehouseShifting);
                        }
                    }

                    // Success is reported even when the page holds no rows; onPostExecute uses
                    // that empty result to mark the end of the data.
                    return true;

                } else { // 请求失败
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog and isLoading are released before the generation check, so a dropped
            // answer still frees the loading flag for later scrolls.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }

            if (result) {
                // page only advances on a successful, current answer, so a failed page is
                // requested again on the next scroll.
                page++;
                if (mNewRows.isEmpty()) { // 该页没有符合条件的数据
                    total = listData.size();// 总数等于已有数据长度，再执行onload方法时不执行了
                }
                listData.addAll(mNewRows);
                // The adapter is created on the first successful load, around listData itself;
                // every later load only notifies it.
                if (adapter == null) {
                    adapter = new WarehouseShiftingSearchAdapter(WarehouseShiftingSearchActivity.this, listData);
                    lv_search.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // A server message is shown as a long toast. A failure without one, such as an
                // exception, shows the generic "请求出错" short toast.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
