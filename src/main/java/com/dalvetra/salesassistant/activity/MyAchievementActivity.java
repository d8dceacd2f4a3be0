/*
 * Shows one salesperson's sales and commission records for a date range as a paged list, with
 * summary totals at the top and a popup filter for range, date order, product category and brand.
 * onCreate picks which total rows to show, initData chooses the salesperson and the starting range
 * from the Intent or SharedPreferences, and then the first AchieveInfoTask runs. Each task posts a
 * nested JSON request for page `page`, appends the returned rows to listData and refreshes the
 * totals; scrolling to the bottom starts the next page until listData holds `total` rows. The
 * filter popup keeps its choices in pending fields that are copied into the live ones only on
 * confirm, which resets paging and bumps loadGeneration so answers to older requests are ignored.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.AchieveAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.SaleComms;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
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
 * Also serves as the click and scroll listener for its own views; isLoading, lastVisibleItem and
 * totalItemCount are fields it inherits from BaseActivity.
 */
public class MyAchievementActivity extends BaseActivity {

    private CheckBox cb_toggle;

    private ListView lv_achieve;

    private TextView tv_totalQty;//总数量
    private TextView tv_totalAmounts;//销售额
    //原预计提成总额
    private TextView tv_totalCostCommsAmounts;
    //当前预计提成总额
    private TextView tv_totalCommsAmounts;
    //原预计利润总额
    private TextView tv_totalProfitCost;
    //当前预计利润总额
    private TextView tv_totalProfitKpi;

    private AchieveAdapter adapter;

    private SharedPreferences sp;
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();

    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;

    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;

    private TextView tv_start;
    private TextView tv_end;

    private Button btn_reset;
    private Button btn_confirm;

    private PopupWindow mPopupWindow;

    /**
     * Range preset chosen in the popup: 0 today, 1 this week, 2 this month, 3 custom. It is stored
     * in SharedPreferences and used to pre-check the popup's radio button.
     */
    private int dateIndex;
    private String dateStart;
    private String dateEnd;
    //按日期排序方式
    private int order;
    /**
     * Order picked in the popup but not yet applied; confirm copies it into order, and cancel
     * leaves order as it was.
     */
    private int pendingOrder;

    private List<SaleComms> listData = new ArrayList<>();
    private String salesId;

    private CheckBox cb_order;

    private TextView tv_type;
    private TextView tv_brand;

    /**
     * Filter values sent with each request; they stay null until a filter is confirmed, so the
     * first load goes out with no category or brand.
     */
    private String productCategoryCode;
    private String productBrandId;
    /**
     * Picked through the help dialogs (see onMessageEvent) and moved into productCategoryCode and
     * productBrandId only when confirm is pressed.
     */
    private String pendingCategoryCode;
    private String pendingBrandId;

    /**
     * Preset used when SharedPreferences holds no saved index, so a first visit starts on this
     * week's range.
     */
    private int defaultIndex = 1;
    /**
     * Next page to request, starting at 1; it goes up only after a successful load and goes back
     * to 1 on confirm.
     */
    private int page = 1;
    /**
     * Total row count from the server's page info; onLoad compares listData.size() with it to know
     * when every page is in.
     */
    private int total;
    /**
     * Incremented on each confirmed filter change; every AchieveInfoTask records the value it saw
     * when created, and onPostExecute drops its result if the value has changed since.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_achievement);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("业绩");

        TextView tv_company = (TextView) findViewById(R.id.common_banner_tv_company);
        cb_toggle = (CheckBox) findViewById(R.id.common_banner_cb_toggle);

        lv_achieve = (ListView) findViewById(R.id.achieve_lv);
        // The header is an extra list row, so it is included in the totalItemCount that onScroll
        // records for the end-of-list check.
        lv_achieve.addHeaderView(LayoutInflater.from(this).inflate(R.layout.header_my_achievement, null));

        tv_totalQty = (TextView) findViewById(R.id.achieve_tv_total_qty);
        tv_totalAmounts = (TextView) findViewById(R.id.achieve_tv_total_amounts);
        tv_totalCostCommsAmounts = (TextView) findViewById(R.id.achieve_tv_total_commission_cost);
        tv_totalCommsAmounts = (TextView) findViewById(R.id.achieve_tv_total_commission_kpi);
        tv_totalProfitCost = (TextView) findViewById(R.id.achieve_tv_total_profit_cost);
        tv_totalProfitKpi = (TextView) findViewById(R.id.achieve_tv_total_profit_kpi);

        LinearLayout llyt_totalCurrCost = (LinearLayout) findViewById(R.id.achieve_llyt_total_commission_cost);
        LinearLayout llyt_totalCurrKpi = (LinearLayout) findViewById(R.id.achieve_llyt_total_commission_kpi);
        LinearLayout llyt_totalProfitCost = (LinearLayout) findViewById(R.id.achieve_llyt_total_profit_cost);
        LinearLayout llyt_totalProfitKpi = (LinearLayout) findViewById(R.id.achieve_llyt_total_profit_kpi);

        // Chooses which commission total row to show: 1 shows only the cost-based row, 2 only the
        // KPI-based row, and any other value shows both.
        int examine_way = MainActivity.examine_way;
        if (examine_way == 1) {
            llyt_totalCurrCost.setVisibility(View.VISIBLE);
        } else if (examine_way == 2) {
            llyt_totalCurrKpi.setVisibility(View.VISIBLE);
        } else {
            llyt_totalCurrCost.setVisibility(View.VISIBLE);
            llyt_totalCurrKpi.setVisibility(View.VISIBLE);
        }

        // Profit rows depend on canShowCost as well. For example, examine_way 1 with canShowCost 1
        // shows the cost commission and cost profit rows and hides the KPI commission row, while
        // canShowCost other than 1 always hides the cost profit row.
        if (MainActivity.canShowCost == 1) {
            if (examine_way == 1) {
                llyt_totalProfitCost.setVisibility(View.VISIBLE);
                llyt_totalCurrKpi.setVisibility(View.GONE);
            } else if (examine_way == 2) {
                llyt_totalProfitCost.setVisibility(View.GONE);
                llyt_totalProfitKpi.setVisibility(View.VISIBLE);
            } else {
                llyt_totalProfitCost.setVisibility(View.VISIBLE);
                llyt_totalProfitKpi.setVisibility(View.VISIBLE);
            }
        } else {
            llyt_totalProfitCost.setVisibility(View.GONE);
            if (examine_way == 1) {
                llyt_totalProfitKpi.setVisibility(View.GONE);
            } else if (examine_way == 2) {
                llyt_totalProfitKpi.setVisibility(View.VISIBLE);
            } else {
                llyt_totalProfitKpi.setVisibility(View.VISIBLE);
            }
        }

        // initData must run before the first task, because the task reads dateStart, dateEnd,
        // salesId and order from these fields.
        initData(tv_company);

        setListener();

        // First page load; later pages come from onLoad and filter changes come from the confirm
        // button.
        new AchieveInfoTask().execute();
    }

    /**
     * Sets the salesperson, date range and order that the first request will use, and writes the
     * range into the toggle's label.
     */
    private void initData(TextView tv_company) {

        tv_company.setText(MainActivity.realName);

        cb_toggle.setOnClickListener(this);

        Intent intent = getIntent();
        boolean isFromSalesmanAnalyze = intent.getBooleanExtra("isFromSalesmanAnalyze", false);
        String id = intent.getStringExtra("salesId");
        String saleName = intent.getStringExtra("saleName");

        // One preferences file holds the preset for both entry paths under separate keys, as well
        // as the shared date order.
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);

        // When opened from salesman analysis, the dates come straight from the Intent and only the
        // preset index is read from preferences; the banner then shows the salesperson's name in
        // place of MainActivity.realName.
        if (isFromSalesmanAnalyze) {
            dateIndex = sp.getInt("dateIndexOfSalesClerk", defaultIndex);
            dateStart = intent.getStringExtra("dateStart");
            dateEnd = intent.getStringExtra("dateEnd");

            salesId = id;

            tv_company.setText(saleName);
        } else {
            // Otherwise the range is rebuilt from the stored preset; custom (3) is not remembered
            // as exact dates and restarts from the first day of this month to today. An index
            // outside 0 to 3 leaves dateStart and dateEnd null.
            dateIndex = sp.getInt("dateIndexOfAchieve2", defaultIndex);

            salesId = MainActivity.userId;

            switch (dateIndex) {
                case 0: {
                    // 日期范围：当天
                    String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                    dateStart = today;
                    dateEnd = today;
                    break;
                }
                case 1: {
                    // 日期范围：本周
                    String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                    dateStart = weekRange[0];
                    dateEnd = weekRange[1];
                    break;
                }
                case 2: {
                    // 日期范围：本月
                    String[] monthRange = FormatUtils.getCurrentMonthRange();

                    dateStart = monthRange[0];
                    dateEnd = monthRange[1];
                    break;
                }
                case 3: {
                    // 日期范围：自定义
                    String[] monthRange = FormatUtils.getCurrentMonthRange();
                    String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                    dateStart = monthRange[0];
                    dateEnd = today;
                    break;
                }
            }
        }

        // The order is restored on both paths, so opening the popup pre-checks the saved order.
        order = sp.getInt("orderByDate", 0);

        cb_toggle.setText(getString(R.string.date_search_range, dateStart, dateEnd));
    }

    private void setListener() {
        lv_achieve.setOnScrollListener(this);
    }

    /**
     * Subscribed only while started, so help-dialog results arriving while the activity is stopped
     * are not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts loading the next page when scrolling stops with the last row on screen; isLoading
     * blocks a second request until onPostExecute clears it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem is one past the last visible position, so it equals totalItemCount
        // exactly when the final row, counting the header, is visible.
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

    /**
     * Runs with isLoading already set; on the all-loaded branch it must clear the flag itself
     * because no task will do so.
     */
    @Override
    protected void onLoad() {
        // For example, with total 45 and 45 rows loaded only the toast appears; with 40 rows
        // loaded the task requests the current `page`.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new AchieveInfoTask().execute();
        }
    }

    /**
     * Creates the popup once and reuses it with its views and listeners; if it is already on
     * screen it is dismissed, and onClick then shows it again.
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

    /**
     * Inflates the filter popup and wires its controls. Its height is read from laid-out views, so
     * it must be built after the first layout, which building it on the first toggle click
     * ensures.
     */
    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range_achievement, null);

        View rootView = findViewById(R.id.achieve_container);

        // The height leaves out the title bar and the toggle, so the popup fills the area below
        // the toggle when it drops down from it.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_toggle.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A click on the CheckBox flips its checked state when the popup opens, and this flip on
        // dismiss restores it, so the checkmark tracks whether the popup is open.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cb_toggle.toggle();
            }
        });

        RadioGroup rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);

        tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);

        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_type = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_type);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_brand);

        RadioGroup rdg_order = (RadioGroup) contentView.findViewById(R.id.ppw_achieve_rdg_order);

        btn_reset.setText(getString(R.string.cancel));

        // Fills the start and end labels for the chosen preset and sets dateIndex right away;
        // dateStart and dateEnd are read from these labels only on confirm.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Only the custom preset lets the labels open date pickers, so the click listeners
                // are removed before each preset is applied and added back in the custom case.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);

                switch (checkedId) {
                    case R.id.ppw_range_ibtn_today: {
                        // 日期范围：当天
                        dateIndex = 0;

                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");

                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    }
                    case R.id.ppw_range_ibtn_week: {
                        // 日期范围：本周
                        dateIndex = 1;

                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();

                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    }
                    case R.id.ppw_range_ibtn_month: {
                        // 日期范围：本月
                        dateIndex = 2;

                        String[] monthRange = FormatUtils.getCurrentMonthRange();

                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    }
                    // Custom starts from the first day of this month to today and then lets the
                    // user edit each end with a date picker.
                    case R.id.ppw_range_ibtn_other: {
                        // 日期范围：自定义
                        dateIndex = 3;

                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");

                        tv_start.setText(monthRange[0]);
                        tv_end.setText(today);

                        tv_start.setOnClickListener(MyAchievementActivity.this);
                        tv_end.setOnClickListener(MyAchievementActivity.this);

                        break;
                    }
                }
            }
        });

        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        tv_type.setOnClickListener(this);
        tv_brand.setOnClickListener(this);

        // The range listener is attached before this check so that the check fills in the labels
        // for the saved preset.
        switch (dateIndex) {
            case 0:
                rdg.check(R.id.ppw_range_ibtn_today);
                break;
            case 1:
                rdg.check(R.id.ppw_range_ibtn_week);
                break;
            case 2:
                rdg.check(R.id.ppw_range_ibtn_month);
                break;
            case 3:
                rdg.check(R.id.ppw_range_ibtn_other);
                break;
        }

        // This listener only records pendingOrder; order itself changes on confirm.
        rdg_order.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.ppw_achieve_rbtn_order_asc: {
                        pendingOrder = 0;
                        break;
                    }
                    case R.id.ppw_achieve_rbtn_order_desc: {
                        pendingOrder = 1;
                        break;
                    }
                }
            }
        });

        // Checking the saved order triggers the listener above, so pendingOrder starts equal to
        // order each time the popup is built.
        switch (order) {
            case 0:
                rdg_order.check(R.id.ppw_achieve_rbtn_order_asc);
                break;
            case 1:
                rdg_order.check(R.id.ppw_achieve_rbtn_order_desc);
                break;
        }
    }

    /**
     * Results arrive from the type and brand help dialogs. A product category uses strings[1], a
     * brand uses strings[0]. strings[2] is the text shown in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // All three strings are read for every event, so each MessageEvent must carry at least
        // three entries whatever its code.
        String id = messageEvent.getStrings()[0];
        String categoryCode = messageEvent.getStrings()[1];

        int code = messageEvent.getCode();
        //showText实际为产品分类或品牌名称
        String showText = messageEvent.getStrings()[2];

        switch (code) {
            // 产品分类
            case Constants.TYPE_HELP_CODE: {
                tv_type.setText(showText);

                pendingCategoryCode = categoryCode;
                break;
            }
            // 品牌
            case Constants.BRAND_HELP_CODE: {
                tv_brand.setText(showText);

                pendingBrandId = id;
                break;
            }
        }
    }

    /**
     * Handles clicks for the back button, the range toggle and the popup's controls; tv_start,
     * tv_end, btn_reset and btn_confirm are set only once the popup exists.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == cb_toggle.getId()) {
            getPopuoWindowInstance();

            mPopupWindow.showAsDropDown(cb_toggle, 0, 0);
        } else if (id == tv_start.getId()) {
            String startTime = tv_start.getText().toString();

            // The picker opens on the date already in the label, so it works for preset text as
            // well as for an earlier pick.
            calendar1.setTime(FormatUtils.stringToDate(startTime));

            showStartDateDialog();

            // A new dialog is created on each click, and updateDate sets it to calendar1 once more
            // before it is shown.
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                    calendar1.get(Calendar.DATE));

            startDatePickerDialog.show();
        } else if (id == tv_end.getId()) {
            String endTime = tv_end.getText().toString();

            calendar2.setTime(FormatUtils.stringToDate(endTime));

            showEndDateDialog();

            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                    calendar2.get(Calendar.DATE));

            endDatePickerDialog.show();
        } else if (id == R.id.ppw_store_cost_tv_type) {
            FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
            fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");

            // The brand dialog is opened with the pending category code, so a brand picked earlier
            // is cleared whenever a category is picked again.
            tv_brand.setText(null);

            pendingBrandId = null;
        } else if (id == R.id.ppw_store_cost_tv_brand) {
            FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(pendingCategoryCode, null);
            fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == btn_reset.getId()) {
            mPopupWindow.dismiss();
        } else if (id == btn_confirm.getId()) {
            mPopupWindow.dismiss();

            // Clears the adapter's rows so the new filter's first page does not follow rows from
            // the old filter.
            if (adapter != null) {
                adapter.clear();
            }

            // The labels are the source of the range, whether they were set by a preset or by the
            // date pickers.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            order = pendingOrder;
            productCategoryCode = pendingCategoryCode;
            productBrandId = pendingBrandId;

            cb_toggle.setText(dateStart + "至" + dateEnd);

            // Confirm stores the preset under the achievement key on both entry paths; commit
            // writes it synchronously on the main thread.
            SharedPreferences.Editor editor = sp.edit();

            editor.putInt("dateIndexOfAchieve2", dateIndex);
            editor.putInt("orderByDate", order);

            editor.commit();

            // Starts again from page 1, and the bumped generation makes any request still running
            // under the old filter be ignored when it finishes.
            page = 1;
            loadGeneration++;

            new AchieveInfoTask().execute();
        }
    }

    /**
     * Builds the start-date picker around calendar1; onClick must call this before using
     * startDatePickerDialog, which is null until then.
     */
    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month is zero-based and single digits get a leading zero: month index 8 becomes
                // "09", index 9 becomes "10" and day 7 becomes "07", matching the yyyy-MM-dd text
                // that the labels are parsed from.
                String start = year + "-" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day);

                tv_start.setText(start);

                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DATE, day);
            }
        };

        startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE));
    }

    /**
     * Same as showStartDateDialog, but for the end label and calendar2.
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String end = year + "-" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day);

                tv_end.setText(end);

                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DATE, day);
            }
        };

        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));
    }

    /**
     * Fetches one page of achievement rows on a background thread and applies them on the main
     * thread. It returns null for a non-200 result or any exception, and only the non-200 case
     * leaves a server message in mResultMsg.
     */
    private class AchieveInfoTask extends AsyncTask<Void, Void, List<SaleComms>> {

        private LoadingDialog loadingDialog;

        private PageInfo pageInfo;

        private String mResultMsg;

        /**
         * Set when the task is constructed on the main thread, before execute, so it records the
         * generation that was current when the request began.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * Reads the current filter and page fields while building the request. The envelope holds
         * requrl, bizparams (the report filters under data and paging under page) and sysparams
         * (company, platform, token and user).
         */
        @Override
        protected List<SaleComms> doInBackground(Void... params) {
            try {
                JSONObject reportData = new JSONObject();

                reportData.put("reportCode", "FromAndroid");
                reportData.put("reportUrl", "web/report/report.jsp?type=examineDetail");

                reportData.put("dateStart", dateStart);
                reportData.put("dateEnd", dateEnd);
                reportData.put("salesId", salesId);
                reportData.put("order", order);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", MainActivity.gsdm);

                reportData.put("companyBiz", companyBiz);

                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);

                reportData.put("productBiz", productBiz);

                // Page size is Constants.ROW, so the server's totalcount divided by it gives the
                // number of loads needed.
                JSONObject pageParams = new JSONObject();

                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();

                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();

                bizParams.put("data", reportData);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("requrl", "examine/reportExamineDetail");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Any network failure, or a response that isn't JSON, throws here and ends in the
                // catch, so the method returns null with no message.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);

                int resultCode = json.getInt("resultcode");

                if (resultCode == 200) {
                    List<SaleComms> list = new ArrayList<>();

                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");

                    // The page object carries totalcount and the summary rows read in
                    // onPostExecute, as well as paging data.
                    JSONObject pageObj = json.getJSONObject("returndata").getJSONObject("page");

                    //汇总信息在返回的page对象里
                    pageInfo = GsonUtils.gsonToBean(pageObj.toString(), PageInfo.class);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        SaleComms saleComms = GsonUtils.gsonToBean(item.toString(), SaleComms.class);

                        list.add(saleComms);
                    }

                    return list;
                } else {
                    // A missing resultmsg throws inside the try, which also leads to null with no
                    // message.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("ResourceType")
        @Override
        protected void onPostExecute(List<SaleComms> returnDataList) {
            // The dialog is dismissed and isLoading cleared before the generation check, so a
            // dropped stale result still frees the scroll loader.
            loadingDialog.dismiss();
            isLoading = false;

            // The answer of a load that a newer filter has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }

            if (returnDataList != null) {
                // Incremented only after a successful load, so a failed page is requested again on
                // the next scroll.
                page++;

                // Totals are replaced, not added up, on every page, since each response carries
                // summaries for the whole filtered range.
                if (pageInfo != null) {
                    total = pageInfo.getTotalcount();

                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();

                    if (reportSummaryInfo != null) {
                        for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo) {
                            String fieldName = reportSummaryInfoBean.getFieldName();

                            // Matched by field name; unknown names are ignored. Quantity goes
                            // through ArithUtils.subZeroAndDot3, and every money total goes
                            // through ArithUtils.format4 with 2.
                            if ("qty".equals(fieldName)) {
                                tv_totalQty.setText(ArithUtils.subZeroAndDot3(reportSummaryInfoBean.getSummaryValue()));
                            } else if ("amounts".equals(fieldName)) {
                                tv_totalAmounts.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            } else if ("totalCommsAmounts".equals(fieldName)) {
                                tv_totalCommsAmounts.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            } else if ("totalCostCommsAmounts".equals(fieldName)) {
                                tv_totalCostCommsAmounts.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            } else if ("costProfitAmounts".equals(fieldName)) {
                                tv_totalProfitCost.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            } else if ("examineProfitAmounts".equals(fieldName)) {
                                tv_totalProfitKpi.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }
                        }
                    }
                }

                // listData is the list the adapter was built with, so appending here and calling
                // notifyDataSetChanged shows the new rows.
                listData.addAll(returnDataList);

                if (adapter == null) {
                    adapter = new AchieveAdapter(MyAchievementActivity.this, listData);
                    lv_achieve.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // Shows the server's message for a non-200 result and a generic error toast when
                // the failure came from an exception.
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
