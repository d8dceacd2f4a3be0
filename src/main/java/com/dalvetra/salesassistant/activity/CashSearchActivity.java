/*
 * Shows a paged list of cash summary rows fetched from a report service for a chosen date range
 * and optional filters. onCreate restores the last date preset from shared preferences, derives
 * dateStart and dateEnd from it and starts a CashSearchTask. The task posts a JSON request built
 * from those fields and the current page, then appends the returned rows to listData and refreshes
 * the adapter. A filter popup lets the user pick a preset or custom dates, and pick a company,
 * company type and bill type through help dialog fragments that answer with EventBus
 * MessageEvents. Confirm or reset starts over from page 1, and scrolling to the end loads the next
 * page until listData reaches the server's total.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Context;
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
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillType4;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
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
import org.json.JSONObject;

/**
 * 收银查询
 */
public class CashSearchActivity extends BaseActivity {
    
    private TextView tv_dataRange;
    private TextView tv_filter;
    /**
     * Holds the file date_range_params, whose key dateIndexOfCashSearch2 stores the last confirmed
     * date preset index between launches.
     */
    private SharedPreferences sp;
    private String billType;//单据类型
    private String companyTypeId;//往来单位分类id
    private String companyCode;//往来单位编码
    private String dateStart;//开始日期
    private String dateEnd;//结束日期
    private ListView lv_search;
    /**
     * Next page number to request, starting at 1; CashSearchTask adds one after each successful
     * response and onNextOperating puts it back to 1.
     */
    private int page = 1;
    /**
     * Total row count from the last successful response, 0 before any; onLoad compares the size of
     * listData against it to decide whether another page exists.
     */
    private int total;
    private int loadGeneration;
    /**
     * Built on the first filter click and reused; the popup views below (rdg, tv_start, tv_end,
     * tv_company and so on) are only assigned when it is built, so code that touches them runs
     * after the popup has been opened.
     */
    private PopupWindow mPopupWindow;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    /**
     * Hold the dates for the start and end pickers; onClick loads them from the popup text before
     * a picker opens, and the picker callbacks write the chosen date back.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private TextView tv_start;
    private TextView tv_end;
    private Button btn_reset;
    private Button btn_confirm;
    private RadioGroup rdg;
    private TextView tv_company;
    private TextView tv_companyType;
    private TextView tv_billType;
    /**
     * Backing list shared with mAdapter; pages are appended to it and a new query clears it, each
     * change followed by notifyDataSetChanged.
     */
    private List<PageInfo.ReportSummaryInfoBean> listData = new ArrayList<>();
    private CommonAdapter<PageInfo.ReportSummaryInfoBean> mAdapter;
    private int defaultIndex = 1;// 日期选择radio控件默认选中的索引位置
    /**
     * 0 is today, 1 this week, 2 this month, 3 custom; set by the radio listener and saved to
     * preferences only when the filter is confirmed or reset.
     */
    private int dateIndex;// 日期选择控件选中的索引


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_search);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("收银查询");
        tv_dataRange = (TextView) findViewById(R.id.cash_search_tv_data_range);
        tv_filter = (TextView) findViewById(R.id.cash_search_tv_filter);
        lv_search = (ListView) findViewById(R.id.cash_search_lv);

        setListener();

        sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
        // With no saved value the default index 1 (this week) is used; an index outside 0 to 3
        // matches no case and leaves dateStart and dateEnd null.
        dateIndex = sp.getInt("dateIndexOfCashSearch2", defaultIndex);// 默认选中本周
        switch (dateIndex) {
            case 0:
                dateStart = dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
                break;
            case 1:
                String[] datetime = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = datetime[0];
                dateEnd = datetime[1];
                break;
            case 2:
                datetime = FormatUtils.getCurrentMonthRange();
                dateStart = datetime[0];
                dateEnd = datetime[1];
                break;
            // The custom preset does not restore earlier custom dates on startup; it uses the
            // first date of getCurrentMonthRange up to today.
            case 3:
                datetime = FormatUtils.getCurrentMonthRange();
                dateStart = datetime[0];
                dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
                break;
        }
        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        // First page fetch; page is still 1 and listData is empty here.
        new CashSearchTask().execute();
    }

    /**
     * Also builds the adapter and binds it to lv_search; this must happen before any
     * CashSearchTask finishes, since onPostExecute calls mAdapter.notifyDataSetChanged.
     */
    private void setListener() {
        tv_filter.setOnClickListener(this);

        mAdapter = new CommonAdapter<PageInfo.ReportSummaryInfoBean>(getApplicationContext(), listData, R.layout.item_cash_search) {
            @Override
            public void convert(ViewHolder viewHolder, PageInfo.ReportSummaryInfoBean bean) {
                viewHolder.setText(R.id.item_cash_search_tv_name, bean.getFieldDispalyName());
                viewHolder.setText(R.id.item_cash_search_tv_amount, ArithUtils.format4(2, bean.getSummaryValue()));
            }
        };

        lv_search.setAdapter(mAdapter);
        lv_search.setOnScrollListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started, so MessageEvents from the help dialogs
        // arrive between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Loads the next page once scrolling stops with the last row visible; isLoading blocks a
        // second request until onPostExecute clears it. Example: with 20 rows, first visible 12
        // and 8 visible give lastVisibleItem 20, equal to totalItemCount 20, so onLoad runs.
        if (totalItemCount == lastVisibleItem
                && scrollState == SCROLL_STATE_IDLE
                && !isLoading) {

            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index just past the last visible row, read by onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }


    @Override
    protected void onLoad() {
        // Example: total 45 with pages of 20; after three pages listData holds 45 and only the
        // toast shows. With 40 rows held, page is 3 and a third page is requested.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new CashSearchTask().execute();
        }
    }


    /**
     * 点击监听
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            // 往来单位选择
            case R.id.ppw_cash_search_tv_company:
                // The company and company type dialogs are made once and reused, keeping their
                // state between openings; the bill type dialog is made fresh each time because it
                // takes the current companyCode.
                if (null == fragmentHelpCompany) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            // 往来单位类型选择
            case R.id.ppw_cash_search_tv_company_type:
                if (null == fragmentHelpCompanyType) {
                    fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
                }
                fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            // 单据类型选择
            case R.id.ppw_cash_search_tv_bill_type:
                FragmentHelpBillType4 fragmentHelpBillType4 = FragmentHelpBillType4.newInstance(companyCode, null);
                fragmentHelpBillType4.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.cash_search_tv_filter:
                // Builds the popup on first use, or dismisses it if it is already showing, before
                // it is shown below the filter text.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(tv_filter, 0, 0);
                break;
            // These two date cases are reachable only under the custom preset, because the radio
            // listener detaches the tv_start and tv_end clicks for every other choice.
            case R.id.ppw_cash_search_tv_start:
                String start = tv_start.getText().toString();
                // The picker opens at the date now shown in tv_start, parsed by
                // FormatUtils.stringToDate; the dialog is rebuilt on each click, then updateDate
                // moves it to calendar1.
                calendar1.setTime(FormatUtils.stringToDate(start));
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR),
                        calendar1.get(Calendar.MONTH),
                        calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;
            case R.id.ppw_cash_search_tv_end:
                String end = tv_end.getText().toString();
                // Same steps as the start date, using tv_end and calendar2.
                calendar2.setTime(FormatUtils.stringToDate(end));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR),
                        calendar2.get(Calendar.MONTH),
                        calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;
            case R.id.ppw_filter_btn_reset:
                // Reset goes back to this week's range, clears company, company type and bill type
                // in both the views and the fields, and stores the default preset before querying
                // again from page 1.
                mPopupWindow.dismiss();
                // 将日期选择设置为默认显示的日期
                String[] dates = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = dates[0];
                dateEnd = dates[1];
                tv_start.setText(dateStart);
                tv_end.setText(dateEnd);
                tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                // 默认选中本周
                rdg.check(R.id.ppw_sale_search_ibtn_week);
                // 清空选中的往来单位、往来单位类型、单据类型
                tv_company.setText(null);
                tv_companyType.setText(null);
                tv_billType.setText(null);
                billType = null;
                companyTypeId = null;
                companyCode = null;
                // commit writes the preference synchronously, before the new query starts.
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("dateIndexOfCashSearch2", defaultIndex);
                edit.commit();
                onNextOperating(1);
                break;
            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();
                // Confirm takes the dates exactly as shown in the popup, whether set by a preset
                // or by the pickers, and stores dateIndex so the next onCreate restores the
                // preset; custom dates themselves are not stored.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                SharedPreferences.Editor edit2 = sp.edit();
                edit2.putInt("dateIndexOfCashSearch2", dateIndex);
                edit2.commit();
                onNextOperating(2);
                break;
        }
    }

    // 筛选器点击确定和重置按钮之后刷新列表
    private void onNextOperating(int flag) {
        // Starts a fresh query: the page goes back to 1 and the shared list is emptied and redrawn
        // before the task appends the new first page.
        page = 1;
        loadGeneration++;
        listData.clear();
        if (null != mAdapter) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new CashSearchTask().execute();
    }

    /**
     * 获取popupwindow实例
     */
    private void getPopuoWindowInstance() {
        // The popup is built only once, so its filter views keep their values between openings.
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    /**
     * 初始化筛选器
     */
    private void initPopupWindow() {
        // Height is the container minus the date range bar and title bar, read when the popup is
        // built from a click, so the popup fills the space under the filter bar.
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_cash_search_filter, null);
        View parent = findViewById(R.id.cash_search_container);
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, parent
                .getHeight() - tv_dataRange.getHeight() - tv_title.getHeight());
        // Focusable with a background drawable, so a touch outside or the back key dismisses it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_company);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_company_type);
        tv_billType = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_bill_type);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);


        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_companyType.setOnClickListener(this);
        tv_billType.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // 只有选择了自定义，才开启开始日期和结束日期的选择功能
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                // Each preset writes its range into tv_start and tv_end and sets dateIndex;
                // dateStart and dateEnd change only on confirm or reset.
                switch (checkedId) {
                    case R.id.ppw_sale_search_ibtn_today:
                        dateIndex = 0;
                        String curDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(curDate);
                        tv_end.setText(curDate);
                        break;
                    case R.id.ppw_sale_search_ibtn_week:
                        dateIndex = 1;
                        String[] dates = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(dates[0]);
                        tv_end.setText(dates[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month:
                        dateIndex = 2;
                        dates = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(dates[0]);
                        tv_end.setText(dates[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other:
                        dateIndex = 3;
                        dates = FormatUtils.getCurrentMonthRange();
                        curDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(dates[0]);
                        tv_end.setText(curDate);
                        tv_start.setOnClickListener(CashSearchActivity.this);
                        tv_end.setOnClickListener(CashSearchActivity.this);
                        break;
                }
            }
        });

        // Must come after the listener is set: if this changes the checked button, the listener
        // fills tv_start and tv_end for the restored preset.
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

    /**
     * 开始日期选择器
     */
    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // 保存修改后的时间
                String startTime = year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day));
                tv_start.setText(startTime);
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // A new listener and dialog are made on each call; onClick then calls updateDate and show
        // on the result.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 结束日期选择器
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // 保存修改后的时间
                String endTime = year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day));
                tv_end.setText(endTime);
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // Built from calendar2, which onClick has just loaded from tv_end.
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    private FragmentHelpCompany fragmentHelpCompany;// 往来单位
    private FragmentHelpCompanyType fragmentHelpCompanyType;//往来单位类型

    /**
     * fragment回传的信息
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // strings holds id, code and display name at indexes 0, 1 and 2, and the event code tells
        // which dialog answered. Bill type and company type keep the id, company keeps the code,
        // and each becomes the value doInBackground sends; other codes are ignored.
        String id = messageEvent.getStrings()[0];
        String queryCode = messageEvent.getStrings()[1];
        int fragmentId = messageEvent.getCode();
        String queryName = messageEvent.getStrings()[2];
        switch (fragmentId) {
            case Constants.BILLTYPE_HELP_CODE3://单据类型
                tv_billType.setText(queryName);
                billType = id;
                break;
            case Constants.COMPANY_HELP_CODE://往来单位
                tv_company.setText(queryName);
                companyCode = queryCode;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE://往来单位类型
                tv_companyType.setText(queryName);
                companyTypeId = id;
                break;
        }

    }

    /**
     * Each run requests the page held in page with 20 rows, shows its own loading dialog and
     * appends its rows to listData.
     */
    private class CashSearchTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private PageInfo pageInfo;
        private String mResultMsg;
        private final int generation = loadGeneration;

        /**
         * 首先显示加载进度对话框
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPostExecute dismisses this dialog whether or not the request worked.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * 请求数据
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Filters go in data, paging in page1, and session values from MainActivity in
                // sysParamJson; all three are wrapped with requrl into one request. JSONObject.put
                // with a null value removes the key, so unset filters are left out.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportUrl", "web/report/report.jsp?type=cashDetail");
                data.put("dateStart", dateStart);
                data.put("dateEnd", dateEnd);
                data.put("billType", billType);
                data.put("queryDaysLimited", 1);
                data.put("groupByCashProperty", 0);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                companyBiz.put("companyTypeId", companyTypeId);
                data.put("companyBiz", companyBiz);

                JSONObject page1 = new JSONObject();
                page1.put("pageno", page);
                page1.put("pagesize", Constants.ROW);

                JSONObject sysParamJson = new JSONObject();
                sysParamJson.put("gsdm", MainActivity.gsdm);
                sysParamJson.put("platform", "003");
                sysParamJson.put("token", MainActivity.token);
                sysParamJson.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page1);

                JSONObject requestJson = new JSONObject();
                requestJson.put("requrl", "retail/reportRetailCashDetail");
                requestJson.put("bizparams", bizParams);
                requestJson.put("sysparams", sysParamJson);

                // Runs on the background thread and returns the response text; a network or parse
                // failure reaches the catch and returns false with mResultMsg unset.
                String response = OkHttpUtils.post(1, requestJson.toString());
                JSONObject returnJson = new JSONObject(response);
                int code = returnJson.getInt("resultcode");
                if (code == 200) {
                    JSONObject returnpage = returnJson.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(returnpage.toString(), PageInfo.class);
                    return true;
                } else {
                    mResultMsg = returnJson.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (aBoolean) {
                // page moves on only after resultcode 200, so a failed page is asked for again
                // on the next load.
                page += 1;
                if (null != pageInfo) {
                    // total is refreshed from every response; rows are appended, never replaced,
                    // which is why a new query clears listData first.
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (null != reportSummaryInfo && reportSummaryInfo.size() != 0) {
                        listData.addAll(reportSummaryInfo);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // With no server message, as after an exception or a missing resultmsg, a short
                // generic toast shows; otherwise the server text shows for longer.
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
