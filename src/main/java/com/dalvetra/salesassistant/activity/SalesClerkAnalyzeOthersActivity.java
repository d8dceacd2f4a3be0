/*
 * Shows a paged list of per-salesperson figures (sales volume, sales amount, commission or profit,
 * chosen by the intent's type) for one company and date range, and lets the user change the
 * company, the date range and the sale type. The starting filters come from the intent, and each
 * page is fetched by a SalesClerkAnalyzeTask that posts a JSON report request and appends the rows
 * to a list the adapter shares. Scrolling to the end while idle fetches the next page until an
 * empty page marks the end. Company and sale type choices come back as EventBus messages.
 * Confirming the date popup or picking a company clears the list and restarts at page 1, and a
 * generation counter makes replies to older requests be ignored.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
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
import com.dalvetra.salesassistant.adapter.SalesClerkAnalyzeOtherAdapter;
import com.dalvetra.salesassistant.domain.GoodsAnalyzeOther;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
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
 * 店员经营分析：销量，销售额，提成，利润
 */

public class SalesClerkAnalyzeOthersActivity extends BaseActivity {

    /**
     * Only assigned when the sale type row is shown in the popup, which happens when
     * BaseTools.isOldErp() is false.
     */
    private TextView tv_sale_type;
    private CheckBox cb_company, cb_date_range;
    private ListView lv_analyze;
    /**
     * page is the 1-based number of the next page to request. total stays 0 until a page comes
     * back empty and then holds the final row count. dateIndex picks the preset radio button (0 to
     * 3) checked when the popup is built.
     */
    private int page = 1, total, type,dateIndex;
    /**
     * Bumped on every filter reset. Each task copies it when constructed, so a reply can tell
     * whether it is still current.
     */
    private int loadGeneration;
    private String companyCode, companyName, dateStart, dateEnd,saleType;
    /**
     * The same list instance is handed to the adapter, so rows are only added or cleared here and
     * the adapter is then notified.
     */
    private List<GoodsAnalyzeOther> listData = new ArrayList<>();
    private SalesClerkAnalyzeOtherAdapter adapter;
    private FragmentHelpCompany fragmentHelpCompany;
    private TextView tv_start, tv_end;
    private DatePickerDialog.OnDateSetListener startDateListener, endDateListener;
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    /**
     * These hold the dates last shown in the start and end picker dialogs and seed those dialogs
     * when they are opened.
     */
    private Calendar calendar1 = Calendar.getInstance(), calendar2 = Calendar.getInstance();

    /**
     * Built once on the first open and then reused, so its fields keep their last values between
     * openings.
     */
    private PopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_clerk_analyze_others);
        initData();
        initView();
        // The first page loads straight away with the intent's filters, so it does not wait for a
        // scroll.
        new SalesClerkAnalyzeTask().execute();
    }

    private void initData() {
        Intent intent = getIntent();
        companyCode = intent.getStringExtra("companyCode");
        companyName = intent.getStringExtra("companyName");
        dateStart = intent.getStringExtra("dateStart");
        dateEnd = intent.getStringExtra("dateEnd");
        // type selects the column headers and title here, is sent as the report type, and is
        // passed to the adapter. Its values are 1 volume, 2 sales amount, 3 commission and 4
        // profit.
        type = intent.getIntExtra("type", -1);
        saleType = intent.getStringExtra("saleType");
        // Defaults to 1, so the popup opens on the current-week preset when the intent gives no
        // index.
        dateIndex = intent.getIntExtra("dateIndex",1);
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        lv_analyze = (ListView) findViewById(R.id.store_analyze_lv);
        TextView tv_title1 = (TextView) findViewById(R.id.store_analyze_tv_title1);
        TextView tv_title2 = (TextView) findViewById(R.id.store_analyze_tv_title2);
        TextView tv_title3 = (TextView) findViewById(R.id.store_analyze_tv_title3);
        TextView tv_title4 = (TextView) findViewById(R.id.store_analyze_tv_title4);
        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);

        ibtn_back.setOnClickListener(this);
        lv_analyze.setOnItemClickListener(this);
        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);

        // The suffix appended below names the figure being shown. Any other type leaves the title
        // ending with the dash.
        tv_title.setText("店员经营分析-");
        if (type == 1) {
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.sales_volume);
            tv_title.append("销量");
        } else if (type == 2) {
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.saleroom);
            tv_title.append("销售额");
        } else if (type == 3) {
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.commission_cost);
            tv_title3.setVisibility(View.VISIBLE);
            tv_title3.setText(R.string.commission_kpi);
            tv_title2.setTextSize(12);
            tv_title3.setTextSize(12);
            tv_title.append("提成");
            // For commission the two columns are cost based and KPI based, and
            // MainActivity.examine_way keeps only one of them: 1 shows cost, 2 shows KPI. Any
            // other value shows both.
            if (MainActivity.examine_way == 1) {
                tv_title2.setText("总提成(成本)：");
                tv_title3.setVisibility(View.GONE);
            } else if (MainActivity.examine_way == 2) {
                tv_title2.setVisibility(View.GONE);
                tv_title3.setText("总提成(考核)：");
            }
        } else if (type == 4) {
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.salesman_profit_cost);
            tv_title3.setVisibility(View.VISIBLE);
            tv_title3.setText(R.string.salesman_profit_kpi);
            tv_title.append("利润");
        }

        cb_date_range.setText(dateStart + "至" + dateEnd);
        cb_company.setText(companyName);

        // Scroll callbacks feed the end-of-list check that triggers paging.
        lv_analyze.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so picker results are delivered while the
        // activity is started, and on the main thread per the subscriber's ThreadMode.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.asset_cb_company: {
                // The company picker is created once and shown again on later clicks.
                if (fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            }
            case R.id.asset_cb_date:
                // Creates the popup the first time, or closes it if it is already open, before it
                // is shown below the date checkbox.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
                break;

            case R.id.ppw_range_tv_start: {
                String startTime = tv_start.getText().toString();
                // The dialog opens on the date already in the field. The end field below works the
                // same way with calendar2.
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                // The dialog is rebuilt on every click, so it also needs updateDate to move it to
                // the date just read from the field.
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR),
                        calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;
            }
            case R.id.ppw_range_tv_end: {
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));

                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR),
                        calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;
            }
            case R.id.ppw_range_tv_sale_type:{
                FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(companyCode,null);
                fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            }
            // Cancel only closes the popup. The filters in use stay as they were, while the popup
            // fields keep any dates picked.
            case R.id.ppw_filter_btn_reset:
                mPopupWindow.dismiss();
                break;
            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();
                // The applied range is read back from the popup fields, which the presets or the
                // picker dialogs filled.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                cb_date_range.setText(dateStart + "至" + dateEnd);
                // Same reset as a company change: the list restarts from page 1 and the generation
                // bump voids any task still running.
                page = 1;
                total = 0;
                loadGeneration++;
                listData.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new SalesClerkAnalyzeTask().execute();
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount come from onScroll. A load starts only when the last
        // row is on screen, scrolling has stopped and no other load is running.
        if (totalItemCount == lastVisibleItem &&
                scrollState == SCROLL_STATE_IDLE &&
                !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the index of the last visible row. When this equals totalItemCount the list is
        // scrolled to its end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // total only matches the list size after an empty page. For example, if page 1 returns 20
        // rows, total is still 0, so the scroll loads page 2. If page 2 is empty, total becomes 20
        // and the next scroll shows this message. An empty first page gives 0 equal to 0 at once.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new SalesClerkAnalyzeTask().execute();
        }
    }

    /**
     * Profit rows (type 4) do nothing. Others open that salesperson's achievement screen for the
     * same date range.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //利润界面不可点击
        if (type != 4) {
            GoodsAnalyzeOther sales = (GoodsAnalyzeOther) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, MyAchievementActivity.class);
            intent.putExtra("salesId", sales.getId());
            intent.putExtra("saleName", sales.getName());
            intent.putExtra("dateStart",dateStart);
            intent.putExtra("dateEnd",dateEnd);
            intent.putExtra("isFromSalesmanAnalyze",true);
            startActivity(intent);
        }
    }

    /**
     * When the popup already exists, this only closes it if it is showing, and the caller then
     * shows it again.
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
        // 获取自定义布局文件的视图
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.ppw_date_range2, null);
        View rootView = findViewById(R.id.sales_clerk_analyze_others_container);
        // Full width, and as tall as the screen container minus the date checkbox and the title,
        // so it fills the area below the checkbox.
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.FILL_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        //setBackgroundDrawable()方法是设置点击PopupWindow外部点击事件的监听
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // PopupWindow退出监听器
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clicking the checkbox checked it when the popup opened. Toggling on dismiss
                // unchecks it, so its checked state follows whether the popup is open.
                cb_date_range.toggle();
            }
        });

        RadioGroup rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);

        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        // The sale type row appears only when BaseTools.isOldErp() is false. An empty saleType is
        // shown as "全部", which the request treats as no sale type filter.
        if (!BaseTools.isOldErp()){
            LinearLayout llyt_saleType = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_sale_type);
            tv_sale_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_sale_type);
            llyt_saleType.setVisibility(View.VISIBLE);
            tv_sale_type.setOnClickListener(this);
            if (TextUtils.isEmpty(saleType)){
                saleType = "全部";
            }
            tv_sale_type.setText(saleType);
        }
        btn_reset.setText(getString(R.string.cancel));

        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        // Each preset writes both date fields. Only "other" makes the fields tappable for the
        // picker dialogs, so every change first removes their click listeners.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                String today, todayDate1, todayDate2;

                switch (checkedId) {
                    case R.id.ppw_range_ibtn_today:
                        today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_range_ibtn_week:
                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_month:
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    // The custom range starts out as the first day of the current month through
                    // today.
                    case R.id.ppw_range_ibtn_other:
                        todayDate1 = FormatUtils.getCurrentMonthRange()[0];
                        todayDate2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(todayDate1);
                        tv_end.setText(todayDate2);

                        tv_start.setOnClickListener(SalesClerkAnalyzeOthersActivity.this);
                        tv_end.setOnClickListener(SalesClerkAnalyzeOthersActivity.this);
                        break;
                }
            }
        });
        // These intent dates stay only if dateIndex is outside 0 to 3. Otherwise rdg.check fires
        // the listener above, which overwrites them with the preset's range.
        tv_start.setText(dateStart);
        tv_end.setText(dateEnd);
        switch (dateIndex){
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
     * Builds a fresh start date dialog and listener on each call, seeded from calendar1.
     */
    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are 0-based, so 1 is added, and month and day are padded to
                // two digits. Month index 2 and day 7 give "year-03-07".
                tv_start.setText(new StringBuilder().append(year).append("-")
                        .append(month + 1 > 9 ? month + 1 : ("0" + (month + 1))).append("-")
                        .append(day > 9 ? day : ("0" + day)).toString());

                // calendar1 keeps the picked date. The next click still reseeds it from the field
                // text first.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as the start dialog, but for the end field and calendar2.
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_end.setText(new StringBuilder().append(year).append("-")
                        .append(month + 1 > 9 ? month + 1 : ("0" + (month + 1))).append("-")
                        .append(day > 9 ? day : ("0" + day)).toString());

                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);

            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Indexes 0 and 1 are read for every event code before the switch, so each message needs
        // at least two strings.
        String id = messageEvent.getStrings()[0];
        String newCompanyCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        switch (code) {
            // This comes from the company picker. strings holds id, company code and company name
            // at indexes 0, 1 and 2. A company change reloads right away, the same way the filter
            // confirm does.
            case Constants.COMPANY_HELP_CODE:
                cb_company.toggle();
                cb_company.setText(messageEvent.getStrings()[2]);
                companyCode = newCompanyCode;
                companyName = messageEvent.getStrings()[2];

                page = 1;
                total = 0;
                loadGeneration++;
                listData.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new SalesClerkAnalyzeTask().execute();
                break;
            // This is a sale type choice. It only updates the popup field; the list reloads when
            // the filter is confirmed.
            case Constants.SALE_TYPE_HELP_CODE:
                tv_sale_type.setText(messageEvent.getStrings()[2]);
                // The id at index 0 is what gets sent as the saleType filter, while index 2 is
                // only the label shown.
                saleType = id;
                break;
        }
    }

    /**
     * One task fetches one page. It gathers the rows in its own pageData off the main thread and
     * merges them into listData only in onPostExecute, on the main thread.
     */
    private class SalesClerkAnalyzeTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private List<GoodsAnalyzeOther> pageData = new ArrayList<>();
        /**
         * Read when the task is constructed on the main thread, before execute, so it records the
         * generation the request was made for.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touches outside the loading dialog do not close it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * The request nests the filters under bizparams.data and the paging under bizparams.page,
         * with session values from MainActivity in sysparams.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("type", type);
                // "全部" means every sale type, so the key is left out. A null saleType is also left
                // out, since JSONObject.put with a null value removes the name.
                if (!"全部".equals(saleType)) {
                    dataObj.put("saleType", saleType);
                }

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);

                dataObj.put("companyBiz", companyBizObj);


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
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportSalesmanSale");
                jsonObject.put("bizparams", bizParamsObj);
                jsonObject.put("sysparams", sysParamsObj);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Any other code keeps resultmsg for the
                // toast shown in onPostExecute.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            // Each array item is re-serialised and mapped to a GoodsAnalyzeOther
                            // with Gson.
                            GoodsAnalyzeOther goodsAnalyzeOther = GsonUtils.gsonToBean(item.toString(), GoodsAnalyzeOther.class);
                            pageData.add(goodsAnalyzeOther);
                        }
                    }
                    // An empty data array still counts as success. onPostExecute treats it as the
                    // end of the data.
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network, parse and missing-key errors all end here with mResultMsg unset, which
                // leads to the generic "请求出错" toast.
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the main thread. It always closes this task's own dialog and clears isLoading,
         * even for a reply that is then dropped, so paging is not left blocked.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer filter or company change has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // page moves on only after a successful reply. After a failure the next scroll
                // retries the same page.
                page++;
                // An empty page fixes total at the current size, which makes the next end-of-list
                // scroll stop paging.
                if (pageData.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(pageData);
                // The adapter is created on the first successful load and wraps listData, so later
                // pages only need a notify.
                if (adapter == null) {
                    adapter = new SalesClerkAnalyzeOtherAdapter(SalesClerkAnalyzeOthersActivity.this, listData,type);
                    lv_analyze.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // A server message is shown for longer than the generic error.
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
