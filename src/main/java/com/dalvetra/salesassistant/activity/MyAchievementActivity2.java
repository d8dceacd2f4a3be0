/*
 * Shows a salesperson's sales performance for a date range: total quantity, amount, cost or
 * commission and KPI figures, each with store and company ranking, above a list of per-item sale
 * rows. onCreate works out the salesperson and date range, either from the launching Intent or
 * from a saved preset index, and starts AchieveInfoTask. The task posts one JSON request off the
 * main thread, parses the summary map and rows, then fills the header views and the adapter on the
 * main thread. A drop-down popup, built lazily on the first tap of the banner checkbox, lets the
 * user pick a preset or custom range and a category and brand filter. The category and brand come
 * back through EventBus, which is registered only between onStart and onStop, and confirming
 * re-runs the task.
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
import com.dalvetra.salesassistant.adapter.AchieveAdapter2;
import com.dalvetra.salesassistant.domain.MessageEvent;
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

public class MyAchievementActivity2 extends BaseActivity {
    private PopupWindow mPopupWindow;
    private TextView tv_start;
    private TextView tv_end;
    private Button btn_reset;
    private Button btn_confirm;
    private TextView tv_type;
    private TextView tv_brand;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;
    /**
     * Backing calendars for the start and end date pickers; each is reloaded from its text field
     * before its dialog opens and updated when a date is set.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();

    private TextView tv_totalQty;//销售总量数值
    private TextView tv_storeRank;
    private TextView tv_totalRank;
    private TextView tv_totalcurr1;//销售总金额
    private TextView tv_storeRank1;
    private TextView tv_totalRank1;
    private TextView tv_totalcurr2;
    private TextView tv_storeRank2;
    private TextView tv_totalRank2;

    private TextView tv_totalcurr3;
    private TextView tv_storeRank3;
    private TextView tv_totalRank3;

    private CheckBox cb_toggle;
    private String dateStart;
    private String dateEnd;
    private AchieveAdapter2 adapter;
    private List<SaleComms> listData = new ArrayList<>();
    private String salesId;
    /**
     * Range preset: 0 today, 1 this week, 2 whole current month, 3 custom (month start to today by
     * default, editable). The popup's radio group and the saved preference both use these values.
     */
    private int dateIndex;
    private static final int MONTH = 2;//本月(默认)

    /**
     * Optional product filters sent in productBiz. They are null until a picker result arrives
     * through onMessageEvent, and the brand is reset to null whenever the category picker is
     * opened.
     */
    private String productCategoryCode;
    private String productBrandId;
    private SharedPreferences sp;
    /**
     * Fallback when no preset has been saved yet, so a first visit shows the whole current month.
     */
    private int defaultIndex = MONTH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_achievement2);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("业绩");
        TextView tv_company = (TextView) findViewById(R.id.common_banner_tv_company);
        cb_toggle = (CheckBox) findViewById(R.id.common_banner_cb_toggle);

        ListView lv_achieve = (ListView) findViewById(R.id.achieve_explv);
        View headView = LayoutInflater.from(this).inflate(R.layout.header_my_achievement2, null);
        lv_achieve.addHeaderView(headView);

        tv_totalQty = (TextView) findViewById(R.id.achieve_tv_totalamount);
        tv_storeRank = (TextView) findViewById(R.id.achieve_tv_totalamount_store_rank);
        tv_totalRank = (TextView) findViewById(R.id.achieve_tv_totalamount_total_rank);

        tv_totalcurr1 = (TextView) findViewById(R.id.achieve_tv_totalcurr1);
        tv_storeRank1 = (TextView) findViewById(R.id.achieve_tv_totalcurr1_store_rank);
        tv_totalRank1 = (TextView) findViewById(R.id.achieve_tv_totalcurr1_total_rank);

        tv_totalcurr2 = (TextView) findViewById(R.id.achieve_tv_totalcurr2);
        tv_storeRank2 = (TextView) findViewById(R.id.achieve_tv_totalcurr2_store_rank);
        tv_totalRank2 = (TextView) findViewById(R.id.achieve_tv_totalcurr2_total_rank);

        tv_totalcurr3 = (TextView) findViewById(R.id.achieve_tv_totalcurr3);
        tv_storeRank3 = (TextView) findViewById(R.id.achieve_tv_totalcurr3_store_rank);
        tv_totalRank3 = (TextView) findViewById(R.id.achieve_tv_totalcurr3_total_rank);

        LinearLayout llyt_totalCurrCost = (LinearLayout) findViewById(R.id.achieve_llyt_totalcurr_cost);
        LinearLayout llyt_totalCurrKpi = (LinearLayout) findViewById(R.id.achieve_llyt_totalcurr_kpi);

        // 旧ERP只显示KPI，新ERP按考核方式选择显示
        if (BaseTools.isOldErp()) {
            llyt_totalCurrCost.setVisibility(View.GONE);
            llyt_totalCurrKpi.setVisibility(View.VISIBLE);
        } else {
            if (MainActivity.examine_way == 1) {
                llyt_totalCurrCost.setVisibility(View.VISIBLE);
            } else if (MainActivity.examine_way == 2) {
                llyt_totalCurrKpi.setVisibility(View.VISIBLE);
            } else {
                llyt_totalCurrCost.setVisibility(View.VISIBLE);
                llyt_totalCurrKpi.setVisibility(View.VISIBLE);
            }
        }

        // The adapter starts with no data; rows arrive only through onDataChanged after the first
        // task completes.
        adapter = new AchieveAdapter2(MyAchievementActivity2.this, null);
        lv_achieve.setAdapter(adapter);
        tv_company.setText(MainActivity.realName);
        cb_toggle.setOnClickListener(this);
        // Initial defaults of month start to today. They stay in effect when the saved index is
        // outside 0 to 3, because the switch below then matches no case.
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
        Intent it = getIntent();
        boolean isFromSalesmanAnalyze = it.getBooleanExtra("isFromSalesmanAnalyze", false);
        String id = it.getStringExtra("salesId");
        String saleName = it.getStringExtra("saleName");

        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // When opened from the salesman analysis screen, the range and salesperson come from the
        // extras and the saved index only seeds the popup's radio selection. Otherwise the current
        // user is queried and the dates are recomputed from the saved preset.
        if (isFromSalesmanAnalyze) {
            dateIndex = sp.getInt("dateIndexOfSalesClerk", defaultIndex);
            dateStart = it.getStringExtra("dateStart");
            dateEnd = it.getStringExtra("dateEnd");
            salesId = id;
            tv_company.setText(saleName);
        } else {
            dateIndex = sp.getInt("dateIndexOfAchieve", defaultIndex);
            salesId = MainActivity.userId;
            switch (dateIndex) {
                case 0:
                    String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                    dateStart = dateEnd = today;
                    break;
                case 1:
                    String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                    dateStart = weekRange[0];
                    dateEnd = weekRange[1];
                    break;
                case 2:
                    String[] monthRange = FormatUtils.getCurrentMonthRange();
                    dateStart = monthRange[0];
                    dateEnd = monthRange[1];
                    break;
                case 3:
                    String[] monthRange1 = FormatUtils.getCurrentMonthRange();
                    String today1 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                    dateStart = monthRange1[0];
                    dateEnd = today1;
                    break;
            }
        }
        // The banner text is built before the first query so the range is visible while loading.
        cb_toggle.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        new AchieveInfoTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to visibility so picker results are delivered only while the screen
        // is started; events posted while stopped are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creates the popup on the first call. If it already exists and is showing, it is dismissed
     * instead; if it exists but is hidden, nothing is done here and the caller shows it again.
     */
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
        View customView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range_achievement, null);
        View view = findViewById(R.id.achieve_container);

        // The height is computed at first use, after layout, so real view heights are available.
        // For example, a container of 1800 px minus a 120 px toggle and a 150 px title gives a
        // 1530 px window under the banner.
        mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, view.getHeight() - cb_toggle.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A non-null background together with outside-touchable and focusable lets a tap outside
        // or the back key dismiss the window.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A tap on the checkbox flips its checked state when the window opens; flipping it
                // again on dismiss keeps that state paired with the window being open, whichever
                // way the window closes.
                cb_toggle.toggle();
            }
        });
        RadioGroup rdg = (RadioGroup) customView.findViewById(R.id.ppw_range_rdg);
        tv_start = (TextView) customView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) customView.findViewById(R.id.ppw_range_tv_end);
        btn_reset = (Button) customView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) customView.findViewById(R.id.ppw_filter_btn_confirm);
        tv_type = (TextView) customView.findViewById(R.id.ppw_store_cost_tv_type);
        tv_brand = (TextView) customView.findViewById(R.id.ppw_store_cost_tv_brand);

        // The left button acts as cancel: it only dismisses the window and leaves dateStart,
        // dateEnd and the saved index unchanged.
        btn_reset.setText(getString(R.string.cancel));
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Date field listeners are cleared on every change so that only the custom preset
                // makes the start and end fields tappable; the other presets show fixed ranges.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_range_ibtn_today:
                        dateIndex = 0;
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_range_ibtn_week:
                        dateIndex = 1;
                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_month:
                        dateIndex = 2;
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_other:
                        // The custom preset starts with month start to today, and the user can
                        // then change either end through the date dialogs.
                        dateIndex = 3;
                        String[] monthRange1 = FormatUtils.getCurrentMonthRange();
                        String today1 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange1[0]);
                        tv_end.setText(today1);
                        tv_start.setOnClickListener(MyAchievementActivity2.this);
                        tv_end.setOnClickListener(MyAchievementActivity2.this);
                        break;
                }
            }
        });
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        tv_type.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        // Runs after the change listener is attached, so checking the saved preset fires the
        // listener and fills the start and end fields. If the index is outside 0 to 3, no button
        // is checked and the fields keep their layout text.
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
    }

    /**
     * Results from the type and brand pickers. A category carries its code in strings[1], a brand
     * its id in strings[0]. strings[2] is the label to show. Any other code is ignored. The array
     * must hold at least three entries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String id = messageEvent.getStrings()[0];
        String str = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case Constants.TYPE_HELP_CODE:
                tv_type.setText(showText);
                productCategoryCode = str;
                break;
            case Constants.BRAND_HELP_CODE:
                tv_brand.setText(showText);
                productBrandId = id;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares view ids. The popup views are compared only after the back and
        // toggle checks, so tv_start and friends exist by the time those later branches run.
        if (v.getId() == ibtn_back.getId()) {
            finish();
        } else if (v.getId() == cb_toggle.getId()) {
            getPopuoWindowInstance();
            // Shown right under the banner checkbox at zero offset, covering the rest of the
            // screen down to the computed height.
            mPopupWindow.showAsDropDown(cb_toggle, 0, 0);
        } else if (v.getId() == tv_start.getId()) {
            String startTime = tv_start.getText().toString();
            // The field text is parsed back into a date so the dialog opens on the date currently
            // shown rather than on an older picker value.
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (v.getId() == tv_end.getId()) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (v.getId() == R.id.ppw_store_cost_tv_type) {
            // Choosing a new category clears the brand, because the brand picker is filtered by
            // productCategoryCode and an old brand may not belong to the new category.
            FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
            fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
            tv_brand.setText(null);
            productBrandId = null;
        } else if (v.getId() == R.id.ppw_store_cost_tv_brand) {
            // Passes the current category (possibly null) so the brand list is restricted to it.
            FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
            fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
        } else if (v.getId() == btn_reset.getId()) {
            mPopupWindow.dismiss();
        } else if (v.getId() == btn_confirm.getId()) {
            mPopupWindow.dismiss();
            // The adapter is cleared before the new query, so the list does not show old rows
            // while the request runs.
            if (adapter != null) {
                adapter.clear();
            }
            // The committed range is read from the popup fields, so the preset's text and any
            // dates picked in the custom mode both take effect only here.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            cb_toggle.setText(dateStart + "至" + dateEnd);

            SharedPreferences.Editor editor = sp.edit();
            // Only the achievement-screen key is written, and commit() writes synchronously. The
            // next plain launch of this screen therefore reopens with the same preset.
            editor.putInt("dateIndexOfAchieve", dateIndex);
            editor.commit();
            new AchieveInfoTask().execute();
        }
    }

    /**
     * Rebuilds the dialog and listener on every tap, seeding them from calendar1, which the caller
     * has just set from the field text.
     */
    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, so 1 is added, and month and day below 10 get
                // a leading zero. For example, month index 2 and day 5 become "-03-05", keeping
                // the yyyy-MM-dd format that FormatUtils.stringToDate reads back.
                tv_start.setText(new StringBuilder().append(year).append("-").append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))).append("-").append(day > 9 ? day : "0" + day).toString());
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as the start dialog but for the end field and calendar2; the two ranges are not checked
     * against each other here.
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_end.setText(new StringBuilder().append(year).append("-").append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))).append("-").append(day > 9 ? day : "0" + day).toString());
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A single report query. The fields are written in doInBackground and read in onPostExecute,
     * which the AsyncTask contract orders after the background step, so the UI views are touched
     * only on the main thread.
     */
    private class AchieveInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private String storeCostRanking;
        private String companyQtyRanking;
        private String storeAmountsRanking;
        private String storeQtyRanking;
        private String companyCostRanking;
        private String companyRanking;
        private String companyAmountsRanking;
        private String storeRanking;
        /**
         * These stay 0 when the response omits them, so the header then shows a zero quantity and
         * amount.
         */
        private int qty;
        private double amounts;
        private LoadingDialog loadingDialog;
        /**
         * Parsed rows are kept on the task and merged into the shared listData only in
         * onPostExecute, so the activity's list is never changed off the main thread.
         */
        private List<SaleComms> mRows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touch-outside dismissal is turned off so the user cannot close the loading dialog
            // while the request is running.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request nests the query as bizparams.data, next to requrl naming the server
                // report and sysparams carrying the company code, platform, token and user id from
                // MainActivity. A null category or brand is written as a null value, which
                // org.json drops from the object.
                JSONObject queryData = new JSONObject();
                queryData.put("salesId", salesId);
                queryData.put("reportCode", "FromAndroid");
                queryData.put("dateStart", dateStart);
                queryData.put("dateEnd", dateEnd);
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", MainActivity.gsdm);
                queryData.put("companyBiz", companyBiz);
                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                queryData.put("productBiz", productBiz);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", queryData);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportSaleComms");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg for the toast, and a thrown exception leaves it null so a generic
                // error is shown.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject mapData = json.getJSONObject("returndata").getJSONObject("mapData");
                    // Each ranking is optional. A missing key leaves the field null, and
                    // onPostExecute then replaces it with "0".
                    if (mapData.has("storeCostRanking")) {
                        storeCostRanking = mapData.getString("storeCostRanking");
                    }
                    if (mapData.has("companyQtyRanking")) {
                        companyQtyRanking = mapData.getString("companyQtyRanking");
                    }
                    if (mapData.has("storeAmountsRanking")) {
                        storeAmountsRanking = mapData.getString("storeAmountsRanking");
                    }
                    if (mapData.has("storeQtyRanking")) {
                        storeQtyRanking = mapData.getString("storeQtyRanking");
                    }
                    if (mapData.has("companyCostRanking")) {
                        companyCostRanking = mapData.getString("companyCostRanking");
                    }
                    if (mapData.has("companyRanking")) {
                        companyRanking = mapData.getString("companyRanking");
                    }
                    if (mapData.has("companyAmountsRanking")) {
                        companyAmountsRanking = mapData.getString("companyAmountsRanking");
                    }
                    if (mapData.has("storeRanking")) {
                        storeRanking = mapData.getString("storeRanking");
                    }
                    if (mapData.has("amounts")) {
                        amounts = mapData.getDouble("amounts");
                    }
                    if (mapData.has("qty")) {
                        qty = mapData.getInt("qty");
                    }
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // Each row is mapped to SaleComms with Gson through its JSON text; an
                        // unparsable row throws and fails the whole task.
                        SaleComms saleComms = GsonUtils.gsonToBean(item.toString(), SaleComms.class);
                        // Rows are collected here and added to listData in onPostExecute.
                        mRows.add(saleComms);
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The loading dialog is dismissed on both outcomes before any result handling.
            loadingDialog.dismiss();
            isLoading = false;
            if (success) {
                // The new rows are appended to listData and the whole list is handed to the
                // adapter; removing old rows relies on the adapter's clear() before a confirmed
                // re-query.
                listData.addAll(mRows);
                adapter.onDataChanged(listData);
                // Empty or missing rankings are shown as NO.0 rather than blank or null text.
                if (TextUtils.isEmpty(storeQtyRanking)) {
                    storeQtyRanking = "0";
                }
                if (TextUtils.isEmpty(companyQtyRanking)) {
                    companyQtyRanking = "0";
                }
                tv_totalQty.setText(qty + "");
                tv_storeRank.setText("门店NO." + storeQtyRanking);
                tv_totalRank.setText("总NO." + companyQtyRanking);
                if (TextUtils.isEmpty(storeAmountsRanking)) {
                    storeAmountsRanking = "0";
                }
                if (TextUtils.isEmpty(companyAmountsRanking)) {
                    companyAmountsRanking = "0";
                }
                // The amount is formatted by ArithUtils.format4 with 2 as its first argument,
                // after a currency sign.
                tv_totalcurr1.setText("￥" + ArithUtils.format4(2,amounts));
                tv_storeRank1.setText("门店NO." + storeAmountsRanking);
                tv_totalRank1.setText("总NO." + companyAmountsRanking);

                if (TextUtils.isEmpty(storeCostRanking)) {
                    storeCostRanking = "0";
                }
                if (TextUtils.isEmpty(companyCostRanking)) {
                    companyCostRanking = "0";
                }

                // The totals come from the adapter after it has received the rows: index 0 feeds
                // the cost or commission block and index 1 the KPI block.
                String[] totalComms = adapter.getTotalAmounts();

                // The cost block is filled only for the new ERP, matching the onCreate rule that
                // hides it for the old ERP. A "~" total is shown unformatted instead of being
                // passed to the number formatter.
                if (!BaseTools.isOldErp()) {
                    String totalAmount = totalComms[0];
                    if ("~".equals(totalAmount)) {
                        tv_totalcurr2.setText(totalAmount);
                    } else {
                        tv_totalcurr2.setText(ArithUtils.format(totalComms[0]));
                    }

                    tv_storeRank2.setText("门店NO." + storeCostRanking);
                    tv_totalRank2.setText("总NO." + companyCostRanking);
                }

                if (TextUtils.isEmpty(storeRanking)) {
                    storeRanking = "0";
                }
                if (TextUtils.isEmpty(companyRanking)) {
                    companyRanking = "0";
                }
                // The KPI block is filled in both ERP modes, since it can be visible in either
                // one.
                tv_totalcurr3.setText(ArithUtils.format(totalComms[1]));
                tv_storeRank3.setText("门店NO." + storeRanking);
                tv_totalRank3.setText("总NO." + companyRanking);
            } else {
                // Falls back to a short generic message when no server message was captured, and
                // shows the server's own message for longer.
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
