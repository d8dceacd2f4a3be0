/*
 * Shows a paged sales summary report, grouped by a chosen field, fetched from the server for a
 * date range and a set of filters. Filter state lives in this activity's fields. The filter popup
 * fills it, help dialogs fill it through EventBus events, and picker screens fill it through
 * activity results. Confirm or reset clears the list and starts a fresh OperatorSaleSearchTask.
 * Scrolling to the bottom starts the next page until the row count reaches the server's total. The
 * chosen date preset is stored in SharedPreferences and restored on the next launch.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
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
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.CashType;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.SaleAnalysis;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpGroupType4;
import com.dalvetra.salesassistant.fragment.FragmentHelpMbPackCategory;
import com.dalvetra.salesassistant.fragment.FragmentHelpNetworksOperator;
import com.dalvetra.salesassistant.fragment.FragmentHelpStoreTag;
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
 * 运营商销售汇总
 */

public class NetworksOperatorSaleSearchActivity extends BaseActivity {

    private ListView lv_search;
    private PopupWindow mPopupWindow;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_filter;
    private TextView tv_company; //公司
    /**
     * Company filter sent in the request's companyBiz object; it is filled from the company help
     * event's second string, not its id, and stays null until a company is picked or after a
     * reset.
     */
    private String companyCode;
    private TextView tv_companyType;//公司类型
    private String companyTypeId;
    private RadioGroup rdg;
    private CommonAdapter<SaleAnalysis> mAdapter;
    private List<SaleAnalysis> listData;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private Calendar calendar1 = Calendar.getInstance(); //用于保存日历对象
    private Calendar calendar2 = Calendar.getInstance();
    private String dateEnd;
    private String dateStart;
    private TextView tv_supplier;
    private TextView tv_ccName;
    private TextView tv_mbpackCategory;
    private TextView tv_mbpackCash;
    private TextView tv_mbpackAddTag;
    private TextView tv_groupType;
    /**
     * Key of the field the server groups rows by; null until a grouping is picked, in which case
     * the request sends "full_name" and rows are labelled as package names.
     */
    private String groupType;
    private TextView tv_bannerDateRange;
    private String supplierId;
    private String ccId;
    private String mbpackCategoryId;
    private String mbpackAdditionalTag;
    private String mbpackCashId;
    /**
     * One-based number of the next page to request; onNextOperating sets it back to 1 and each
     * successful answer advances it.
     */
    private int page = 1;
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpCompanyType fragmentHelpCompanyType;
    /**
     * Total row count reported by the server, or the loaded count once an empty page arrives;
     * onLoad stops paging when the list size equals it.
     */
    private int total;
    /**
     * Counter bumped by every new search; each task captures it when created and drops its result
     * if the counter has moved on since.
     */
    private int loadGeneration;
    private SharedPreferences sp;
    /**
     * Date preset: 0 today, 1 this week, 2 this month, 3 month start to today with editable dates.
     * The radio group changes it in memory, and only confirm saves it.
     */
    private int dateIndex;
    private TextView tv_totalQty;
    private TextView tv_totalAmount;
    private TextView tv_totalDiffAmount;
    private TextView tv_totalPoint;
    private TextView tv_totalSettleAmount;
    /**
     * Preset used when nothing is saved and written back by reset, which is the current week.
     */
    private int defaultIndex = 1;

    /**
     * Restores the saved date preset, turns it into start and end strings, shows them in the
     * banner and loads the first page with no other filters set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_networks_operators_sale_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("运营商销售汇总");
        tv_bannerDateRange = (TextView) findViewById(R.id.operators_sale_search_tv_data_range);
        tv_filter = (TextView) findViewById(R.id.operators_sale_search_tv_filter);
        lv_search = (ListView) findViewById(R.id.operators_sale_search_lv);
        tv_totalQty = (TextView) findViewById(R.id.operators_sale_tv_total_qty);
        tv_totalAmount = (TextView) findViewById(R.id.operators_sale_tv_total_amounts);
        tv_totalDiffAmount = (TextView) findViewById(R.id.operators_sale_tv_total_diff_amounts);
        tv_totalPoint = (TextView) findViewById(R.id.operators_sale_tv_total_point);
        tv_totalSettleAmount = (TextView) findViewById(R.id.operators_sale_tv_total_settle_amounts);
        setListener();

        sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
        // With no saved value, the week preset (1) is used.
        dateIndex = sp.getInt("dateIndexOfOperatorsSale", defaultIndex);

        // There is no default branch, so any saved value outside 0 to 3 leaves both date strings
        // null for the first request.
        switch (dateIndex) {
            case 0:
                // 今天
                String date = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = date;
                dateEnd = date;
                break;
            case 1:

                //本周范围
                String[] weekRangeNoTime = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRangeNoTime[0];
                dateEnd = weekRangeNoTime[1];
                break;
            case 2:
                // 本月范围
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            // Preset 3 starts at the first day of the current month and ends today rather than at
            // month end.
            case 3:
                String[] monthRange2 = FormatUtils.getCurrentMonthRange();
                String date2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange2[0];
                dateEnd = date2;
                break;
        }
        tv_bannerDateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        // Before the first load, total is 0 and page is 1; the answer sets both.
        new OperatorSaleSearchTask().execute();
    }

    /**
     * Besides the filter click, creates the list adapter over listData, so later code can fill or
     * clear listData and call notifyDataSetChanged.
     */
    private void setListener() {
        tv_filter.setOnClickListener(this);

        listData = new ArrayList<>();
        mAdapter = new CommonAdapter<SaleAnalysis>(getApplicationContext(), listData, R.layout.item_operators_sale_search) {
            @Override
            public void convert(ViewHolder viewHolder, SaleAnalysis saleAnalysis) {
                viewHolder.setText(R.id.item_operators_sale_tv_mbpack_name, saleAnalysis.getProductFullName());
                viewHolder.setText(R.id.item_operators_sale_tv_qty, saleAnalysis.getQty());
                viewHolder.setText(R.id.item_operators_sale_tv_qty_rate, ArithUtils.format4(2, saleAnalysis.getQtyRate() * 100) + "%");
                viewHolder.setText(R.id.item_operators_sale_tv_amounts, ArithUtils.format4(2, saleAnalysis.getAmount()));
                viewHolder.setText(R.id.item_operators_sale_tv_amount_rate, ArithUtils.format4(2, saleAnalysis.getAmountRate() * 100) + "%");
                viewHolder.setText(R.id.item_operators_sale_tv_settle_amounts, ArithUtils.format4(2, saleAnalysis.getSettleAmounts()));
                viewHolder.setText(R.id.item_operators_sale_tv_diff_amounts, ArithUtils.format4(2, saleAnalysis.getDiffAmounts()));
                viewHolder.setText(R.id.item_operators_sale_tv_point, ArithUtils.format4(2, saleAnalysis.getPoint()));
                TextView tv_desc = (TextView) viewHolder.getView(R.id.item_operators_sale_tv_mbpack_name_desc);
                // 按分组方式显示名称标签
                if ("category_id".equals(groupType)) {
                    tv_desc.setText("商品分类：");
                } else if ("MbpackCategory".equals(groupType)) {
                    tv_desc.setText("套餐分类：");
                } else if ("full_name".equals(groupType)) {
                    tv_desc.setText("套餐名称：");
                } else if ("gsid".equals(groupType)) {
                    tv_desc.setText("公司：");
                } else if ("company_type".equals(groupType)) {
                    tv_desc.setText("公司类型：");
                } else if ("sales_id".equals(groupType)) {
                    tv_desc.setText("业务员：");
                } else if ("business_date".equals(groupType)) {
                    tv_desc.setText("日期：");
                } else if ("MbpackCustSupplier".equals(groupType)) {
                    tv_desc.setText("结算单位：");
                } else {
                    tv_desc.setText("套餐名称：");
                }
            }

        };
        lv_search.setAdapter(mAdapter);
        // The activity is its own scroll listener; onScroll records positions and
        // onScrollStateChanged decides when to load more.
        lv_search.setOnScrollListener(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The help dialogs report choices as EventBus events, so the activity only receives them
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    //停止时取消注册
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // The isLoading flag blocks a second request while one is running; onLoad or the
            // task's onPostExecute clears it.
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

    @Override
    protected void onLoad() {
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new OperatorSaleSearchTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.ppw_operators_sale_tv_company://弹出公司Fragment
                // Each help dialog instance is created once and shown again on later taps; the
                // other dialogs below are created anew on each tap.
                if ( fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_operators_sale_tv_company_type://公司类型
                if (fragmentHelpCompanyType == null) {
                    fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
                }
                fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_operators_sale_tv_cc_name://运营商弹出窗口
                // The current company code is passed to the operator, package category and
                // grouping dialogs.
                FragmentHelpNetworksOperator fragment = FragmentHelpNetworksOperator.newInstance(companyCode, null);
                fragment.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_operators_sale_tv_mbpack_category://套餐分类
                FragmentHelpMbPackCategory fragment2 = FragmentHelpMbPackCategory.newInstance(companyCode, null);
                fragment2.show(getSupportFragmentManager(), "HelpDialog");

                break;
            case R.id.ppw_operators_sale_tv_mbpack_cash://套餐类型
                Intent it = new Intent(this, CashTypeHelpActivity.class);
                // Cash types and customers come back through onActivityResult, which tells them
                // apart by result code rather than by these request codes.
                startActivityForResult(it, 1);

                break;
            case R.id.ppw_operators_sale_tv_mbpack_additional_tag://附加标识

                FragmentHelpStoreTag fragmentHelpStoreTag = FragmentHelpStoreTag.newInstance(null, null);
                fragmentHelpStoreTag.show(getSupportFragmentManager(), "HelpDialog");
                break;

            case R.id.ppw_operators_sale_tv_group_type://分组

                FragmentHelpGroupType4 fragmentHelpGroupType2 = FragmentHelpGroupType4.newInstance(companyCode, null);
                fragmentHelpGroupType2.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_operators_sale_tv_supplier://供应商弹出窗口选择

                Intent it2 = new Intent(this, CustomerHelpActivity.class);
                startActivityForResult(it2, 0);
                break;

            case R.id.operators_sale_search_tv_filter:

                // Makes sure the popup exists and is not already showing, then drops it below the
                // filter bar.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(v, 0, 0);
                break;
            case R.id.ppw_operators_sale_tv_start:
                // The dialog opens at the date currently in the start field, so the text must be
                // in the format FormatUtils.stringToDate parses. A new dialog is built on each
                // tap.
                String startTime = tv_start.getText().toString();
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                int year = calendar1.get(Calendar.YEAR);
                int month1 = calendar1.get(Calendar.MONTH);
                int day = calendar1.get(Calendar.DAY_OF_MONTH);
                startDatePickerDialog.updateDate(year, month1, day);
                startDatePickerDialog.show();
                break;
            case R.id.ppw_operators_sale_tv_end:
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                int year1 = calendar2.get(Calendar.YEAR);
                int month2 = calendar2.get(Calendar.MONTH);
                int day1 = calendar2.get(Calendar.DAY_OF_MONTH);
                endDatePickerDialog.updateDate(year1, month2, day1);
                endDatePickerDialog.show();
                break;

            // Restores every filter to its default: the week range, no company, operator,
            // category, cash type, tag or supplier, and grouping by package name. Then it saves
            // the week preset and reloads from page 1.
            case R.id.ppw_filter_btn_reset://重置按钮
                mPopupWindow.dismiss();
                //默认本周范围
                String[] weekRangeNoTime = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRangeNoTime[0];
                dateEnd = weekRangeNoTime[1];
                tv_start.setText(dateStart);
                tv_end.setText(dateEnd);
                tv_bannerDateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                // If this changes the selection, the radio listener sets dateIndex to 1 and writes
                // the week range into the fields again.
                rdg.check(R.id.ppw_sale_search_ibtn_week);
                //重置数据
                tv_company.setText(null);
                tv_companyType.setText(null);
                tv_ccName.setText(null);
                tv_mbpackCategory.setText(null);
                tv_mbpackCash.setText(null);
                tv_mbpackAddTag.setText(null);
                tv_supplier.setText(null);
                tv_groupType.setText("套餐名称");
                groupType = "full_name";
                companyTypeId = null;
                companyCode = null;
                supplierId = null;
                mbpackAdditionalTag = null;
                mbpackCashId = null;
                mbpackCategoryId = null;
                ccId =  null;
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("dateIndexOfOperatorsSale", defaultIndex);
                editor.commit();
                onNextOperating(1);
                break;
            case R.id.ppw_filter_btn_confirm://确定按钮
                mPopupWindow.dismiss();
                // Takes the dates from the popup fields, which either hold a preset range or hold
                // dates picked while "other" is checked.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                tv_bannerDateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                SharedPreferences.Editor editor1 = sp.edit();
                // Saves the preset chosen in the radio group so the next launch starts with the
                // same kind of range.
                editor1.putInt("dateIndexOfOperatorsSale", dateIndex);
                editor1.commit();
                onNextOperating(2);
                break;
        }
    }

    private void onNextOperating(int flag) {
        // Resets paging and raises the generation, so an answer still in flight from the old
        // filters is discarded instead of being appended to the new list.
        page = 1;
        loadGeneration++;

        listData.clear();
        if (mAdapter != null) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new OperatorSaleSearchTask().execute();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker with no data leaves the filters unchanged.
        if (data != null) {
            // The branch is chosen by the result code set by the helper screen, not by the request
            // code: the customer picker's carries a Customer and the cash type picker's a CashType.
            switch (resultCode) {
                case Constants.CUSTOMER_HELP_CODE://返回客户类
                    Customer customer = (Customer) data.getSerializableExtra("customer");
                    supplierId = customer.getId();
                    String custName = customer.getName();
                    tv_supplier.setText(custName);
                    break;
                case Constants.CASHTYPE_HELP_CODE://返回现金类
                    CashType cashType = (CashType) data.getSerializableExtra("cashType");
                    mbpackCashId = cashType.getId();
                    String cashName = cashType.getCashName();
                    tv_mbpackCash.setText(cashName);
                    break;

            }
        }
    }


    //检查当前popupwindow实例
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
     * 定义一个返回按钮可以关闭popupwindow的window
     */
    private void initPopupWindow() {

        // The popup height is the container height minus the filter bar and the title. For
        // example, 1800 minus 120 minus 150 gives 1530 pixels, so it fills the space under the
        // filter bar.
        final View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_operators_sale_search_filter, null);
        final View rootView = findViewById(R.id.operators_sale_search_container);
        //以popupwindow形式打开
        mPopupWindow = new PopupWindow(contentView,//xml布局文件
                LinearLayout.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
        //popupwindow设置
        mPopupWindow.setOutsideTouchable(true);
        // Focusable together with a background drawable lets the back key and outside touches
        // close the popup; the drawable is fully transparent.
        mPopupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0x00000000); // set transparent background
        mPopupWindow.setBackgroundDrawable(dw);
        //初始化contentView组件
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_company);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_company_type);
        tv_ccName = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_cc_name);
        tv_mbpackCategory = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_mbpack_category);
        tv_mbpackCash = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_mbpack_cash);
        tv_mbpackAddTag = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_mbpack_additional_tag);
        tv_groupType = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_group_type);
        tv_supplier = (TextView) contentView.findViewById(R.id.ppw_operators_sale_tv_supplier);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        //设置点击监听器
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);//公司弹出窗口
        tv_companyType.setOnClickListener(this);//公司类型
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_ccName.setOnClickListener(this);
        tv_mbpackCategory.setOnClickListener(this);
        tv_mbpackCash.setOnClickListener(this);
        tv_mbpackAddTag.setOnClickListener(this);
        tv_groupType.setOnClickListener(this);
        tv_supplier.setOnClickListener(this);

        // Each preset change first detaches the date fields' click handlers. Only "other" attaches
        // them again, so the dates can be edited only under that preset.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_sale_search_ibtn_today:
                        dateIndex = 0;
                        String date = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(date);
                        tv_end.setText(date);
                        break;
                    case R.id.ppw_sale_search_ibtn_week:
                        dateIndex = 1;
                        String[] weekRangeNoTime = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRangeNoTime[0]);
                        tv_end.setText(weekRangeNoTime[1]);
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
                        String date2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange2[0]);
                        tv_end.setText(date2);
                        tv_start.setOnClickListener(NetworksOperatorSaleSearchActivity.this);
                        tv_end.setOnClickListener(NetworksOperatorSaleSearchActivity.this);
                        break;
                }
            }
        });


        //到运营商汇总销售显示各自归属的checked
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


        // Only the label is set here; groupType keeps its value, and a null value is sent as
        // "full_name" anyway.
        tv_groupType.setText("套餐名称");// 套餐名称
    }

    /**
     * Creates the start-date dialog. On selection, it writes the date as yyyy-MM-dd with
     * zero-padded month and day, turning the zero-based month 2 into "03" and day 5 into "05", and
     * keeps calendar1 in step.
     */
    private void showStartDateDialog() {
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                tv_start.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-"
                        + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)));
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        // The dialog starts at calendar1; the click handler also calls updateDate with the same
        // values after building it.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as the start-date dialog, but it writes the end field and keeps calendar2 in step.
     */
    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                tv_end.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-"
                        + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }


    //订阅方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Event strings are read by position: 0 is the id, 1 is the company code and 2 is the text
        // to show. For the company event, the company code is stored instead of the id.
        String id = messageEvent.getStrings()[0];
        // This local shares its name with the companyCode field, so the field is assigned through
        // this.
        String companyCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];

        switch (code) {
            case Constants.COMPANY_HELP_CODE://公司
                tv_company.setText(showText);
                this.companyCode = companyCode;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE:
                tv_companyType.setText(showText);
                this.companyTypeId = id;
                break;
            case Constants.OPERATOR_HELP_CODE:
                tv_ccName.setText(showText);
                this.ccId = id;
                break;
            case Constants.MBPACK_CATEGORY_HELP_CODE:
                tv_mbpackCategory.setText(showText);
                this.mbpackCategoryId = id;
                break;
            case Constants.STORE_TAG_HELP_CODE:
                tv_mbpackAddTag.setText(showText);
                this.mbpackAdditionalTag =  id;
                break;
            case Constants.GROUP_TYPE_HELP_CODE:
                tv_groupType.setText(showText);
                this.groupType = id;
                break;


        }
    }


    /**
     * 网络请求类
     */

    private class OperatorSaleSearchTask extends AsyncTask<Void, Void, List<SaleAnalysis>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private PageInfo pageInfo;
        /**
         * Captured when the task is constructed, before execute, and compared in onPostExecute to
         * spot answers for an outdated search.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before every request, first page or later page, and dismissed in onPostExecute
            // whatever the outcome.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<SaleAnalysis> doInBackground(Void... params) {
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("reportUrl", "web/report/report.jsp?type=ccMpack");

                dataParams.put("dateStart", dateStart);
                dataParams.put("dateEnd", dateEnd);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                companyBiz.put("companyTypeId", companyTypeId);
                dataParams.put("companyBiz", companyBiz);
                dataParams.put("ccId", ccId);
                dataParams.put("mbpackCategoryId", mbpackCategoryId);
                dataParams.put("mbpackCashId", mbpackCashId);
                dataParams.put("mbpackAdditionalTag", mbpackAdditionalTag);
                // Null filter values are passed to JSONObject.put, which removes the key, so unset
                // filters are left out of the request.
                dataParams.put("groupType", groupType == null ? "full_name" : groupType);

                JSONObject supplierCustBiz = new JSONObject();
                supplierCustBiz.put("supplierId", supplierId);
                dataParams.put("supplierCustBiz", supplierCustBiz);


                JSONObject pageParams = new JSONObject();
                pageParams.put("pageno", page);
                // Requests the current page with Constants.ROW rows per page.
                pageParams.put("pagesize", Constants.ROW);


                JSONObject sysParams = new JSONObject();
                // The company code, token and user id come from static fields on MainActivity.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);


                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "ccMbpack/reportCcMbpack");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // This local shadows the page counter field within this block.
                    JSONObject page = json.getJSONObject("returndata")
                            .getJSONObject("page");
                    // pageInfo carries the total count and the summary values used in
                    // onPostExecute.
                    pageInfo = GsonUtils.gsonToBean(page.toString(), PageInfo.class);


                    List<SaleAnalysis> list = new ArrayList<>();
                    // 设置整个数据条目
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");


                    // An empty page is returned as an empty list rather than null, which
                    // onPostExecute treats as the end of the data.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return list;//到底部直接返回
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonItem = jsonArray.getJSONObject(i);
                        SaleAnalysis saleAnalysis = GsonUtils.gsonToBean(jsonItem.toString(),SaleAnalysis.class);
                        list.add(saleAnalysis);
                    }
                    return list;
                } else {
                    // The message is kept only for non-200 answers, so an exception leaves it null
                    // and the generic error toast is shown.
                    mResultMsg = json.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SaleAnalysis> returnDataList) {
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // The page counter moves forward even on an empty page, since the answer was still
                // successful.
                page++;
                if (returnDataList.isEmpty()) {
                    // With no more rows, the loaded count becomes the total, so the next onLoad
                    // call stops and shows the all-loaded toast.
                    total = listData.size();
                }
                // 获取数据
                listData.addAll(returnDataList);
                // 通知刷新数据
                mAdapter.notifyDataSetChanged();

                if (pageInfo == null) {
                    return;
                }

                // 设置总条目
                if (!returnDataList.isEmpty()) {
                    // The server's total count is taken only from a page that has rows.
                    total = pageInfo.getTotalcount();
                }
                List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                if (reportSummaryInfo == null ||reportSummaryInfo.size() == 0) {
                    return ;
                }


                // 设置合计等字段取得值
                for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
                    String fieldDispalyName1 = reportInfoBean.getFieldDispalyName();
                    double sumary1 = reportInfoBean.getSummaryValue();
                    if ("销量".equals(fieldDispalyName1)) {
                        // Quantity and points are shown as raw doubles, so 12 comes out as "12.0",
                        // while the money totals go through ArithUtils.format4.
                        tv_totalQty.setText(getString(R.string.qty, "" + sumary1));
                        continue;
                    }
                    if ("销售额".equals(fieldDispalyName1)) {
                        tv_totalAmount.setText(getString(R.string.amount, ArithUtils.format4(2,sumary1)));
                        continue;
                    }
                    if ("差额".equals(fieldDispalyName1)) {
                        tv_totalDiffAmount.setText(getString(R.string.diff_amounts, ArithUtils.format4(2,sumary1)));
                        continue;
                    }
                    if ("积分".equals(fieldDispalyName1)) {
                        tv_totalPoint.setText(getString(R.string.point, "" + sumary1));
                        continue;
                    }
                    if ("结算金额".equals(fieldDispalyName1)) {
                        tv_totalSettleAmount.setText(getString(R.string.settle_amounts, ArithUtils.format4(2,sumary1)));
                    }

                }

            } else {
                // A null result with no server message means a parse or network failure, shown as
                // a short generic error; a server message is shown as a long toast.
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
