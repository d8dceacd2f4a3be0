/*
 * Runs a store-performance screen with four tabs of FragmentStoreAnalyze pages in a ViewPager, a
 * company selector, and a dropdown popup that holds the date range and the warehouse, product and
 * sale-type filters. Filter values live in public fields. onCreate seeds them from
 * SharedPreferences, EventBus events delivered to onMessageEvent change them, and the reset button
 * clears them. They reach the visible page only when onNextOperating builds a map and calls
 * conditionSearch, and the confirm button also writes them back to SharedPreferences. The popup
 * and its views are built lazily on the first date-checkbox click, so every filter event except
 * the company one assumes that click has already happened.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentStoreAnalyze;
import com.dalvetra.salesassistant.fragment.RightDialogFragment;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity itself is the click listener for its own views and for the popup's views, so every
 * clickable id is dispatched through the single onClick below.
 */
public class StoreAnalyzeActivity extends BaseActivity {

    private Fragment[] mFragmentArrays = new Fragment[4]; // 定义要装fragment的列表
    private String[] mTabTitles = new String[4];//定义tab标题

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager;

    private CheckBox cb_company;
    private CheckBox cb_date_range;
    /**
     * These popup views stay null until initPopupWindow inflates the popup, which happens on the
     * first click of the date checkbox.
     */
    private TextView tv_start, tv_end, tv_type, tv_brand, tv_model;
    private TextView tv_inventory, tv_inventory_type, tv_sale_type;
    private Button btn_reset, btn_confirm;
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    /**
     * calendar1 backs the start-date picker and calendar2 the end-date picker; each is reloaded
     * from its text view before the picker opens.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    public String companyId, companyCode, companyName;
    public String dateStart, dateEnd;
    //存货
    public String warehouseId, warehouseName, warehouseTypeId, warehouseTypeName;
    public String productCategoryCode, productCategoryName, productBrandId, productBrandName, productName;
    public String saleType;

    /**
     * Created once and then reused, so the view references and listeners set in initPopupWindow
     * persist across openings.
     */
    private PopupWindow mPopupWindow;

    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;

    /**
     * Set to true on confirm and never cleared in this class.
     */
    public boolean isNeedRefresh;
    public static final String SP_STORE_FILTER = "store_analyze";//SharedPreferences的名字
    /**
     * Holds the last confirmed filters under the same key names as the fields, plus the date
     * choice under "dateIndex2".
     */
    private SharedPreferences sp;

    private FragmentHelpCompany fragmentHelpCompany;
    /**
     * 0 means today, 1 the current week, 2 the current month, and 3 the custom range that starts
     * on the first of the month and ends today; onCreate, the radio listener and the stored
     * "dateIndex2" all use this numbering.
     */
    public int dateIndex = 1;//记录选中的时间范围


    /**
     * Builds the tabs, then restores the saved filters, then derives the initial date range from
     * the saved date choice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_analyze);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("门店经营分析");

        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);

        //给FragmentArray列表中加入四个Fragment
        mTabTitles[0] = getString(R.string.goods_analyze_sale_amount);
        mTabTitles[1] = getString(R.string.goods_analyze_saleroom);
        mTabTitles[2] = getString(R.string.goods_analyze_profit);
        mTabTitles[3] = getString(R.string.goods_analyze_net_profit);

        // The pages differ only in their first argument, 1 to 4, paired by position with the
        // titles above.
        mFragmentArrays[0] = FragmentStoreAnalyze.newInstance(1, 0);
        mFragmentArrays[1] = FragmentStoreAnalyze.newInstance(2, 0);
        mFragmentArrays[2] = FragmentStoreAnalyze.newInstance(3, 0);
        mFragmentArrays[3] = FragmentStoreAnalyze.newInstance(4, 0);

        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);

        FragmentManager fm = getSupportFragmentManager();
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        mTabLayout.setupWithViewPager(mViewPager);
        // With four pages, a limit of four keeps every page alive once created, so switching tabs
        // does not destroy and rebuild them.
        mViewPager.setOffscreenPageLimit(4);
        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);

        cb_company.setText(MainActivity.companyName);
        // This current-month range is only a fallback; the switch below overwrites both dates for
        // any saved choice from 0 to 3.
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentMonthRange()[1];
        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        // The company starts from MainActivity's static values on every launch; it is not stored
        // in SharedPreferences.
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        companyName = MainActivity.companyName;

        //初始化SharedPreferences的某些字段值，过滤
        sp = getSharedPreferences(SP_STORE_FILTER, MODE_PRIVATE);
        warehouseId = sp.getString("warehouseId", null);
        warehouseName = sp.getString("warehouseName", null);
        warehouseTypeId = sp.getString("warehouseTypeId", null);
        warehouseTypeName = sp.getString("warehouseTypeName", null);
        // Sale type defaults to "全部" when nothing is stored, while the other filters default to
        // null, meaning no filter.
        saleType = sp.getString("saleType", "全部");
        productCategoryCode = sp.getString("productCategoryCode", null);
        productCategoryName = sp.getString("productCategoryName", null);
        productBrandId = sp.getString("productBrandId", null);
        productBrandName = sp.getString("productBrandName", null);
        productName = sp.getString("productName", null);
        // With no stored value the week range is used, so a fresh install opens on the current
        // week rather than on the month set above.
        dateIndex = sp.getInt("dateIndex2", 1);
        // Dates are recomputed from today rather than restored, so a saved custom choice (3)
        // reopens as month start through today, not as the dates the user picked.
        switch (dateIndex) {
            case 0:
                dateStart = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateEnd = dateStart;
                break;
            case 1:
                String[] weekRangeNoTime = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRangeNoTime[0];
                dateEnd = weekRangeNoTime[1];
                break;
            case 2:
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            case 3:
                String[] monthRangeOther = FormatUtils.getCurrentMonthRange();
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRangeOther[0];
                dateEnd = today;
                break;
        }
        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on each return to the foreground, so this check avoids registering twice,
        // which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering only here keeps events flowing while the activity is stopped, so events
        // posted while another activity such as ModelHelpActivity is in front still reach
        // onMessageEvent.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Except for type, brand, reset and confirm, the branches only open a picker or the popup;
        // the filter fields themselves change in onMessageEvent.
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.asset_cb_company:
                // The company dialog is created once and reused, while the other pickers are
                // created anew on every click.
                if (fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_range_tv_inventory:
                FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
                fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_range_tv_inventory_type:
                // The value passed is the text currently shown, which is the warehouse-type
                // display name, not warehouseTypeId.
                String warehouseTypeIds = tv_inventory_type.getText().toString();
                RightDialogFragment fullDialogFragment = RightDialogFragment.newInstance(companyCode, warehouseTypeIds);
                fullDialogFragment.show(getSupportFragmentManager(), RightDialogFragment.class.getSimpleName());
                break;
            case R.id.ppw_range_tv_sale_type:
                FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(companyCode, null);
                fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.asset_cb_date:
                // Clicking the checkbox has already checked it, and the popup's dismiss listener
                // toggles it back. If the popup is showing, getPopuoWindowInstance dismisses it
                // and it is shown again at once.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
                break;
            case R.id.ppw_range_tv_start:
                // Start and end views get this listener only while the custom option is checked.
                // Their text is parsed back into calendar1 so the picker opens on the date shown
                // rather than on the last one picked.
                String startTime = tv_start.getText().toString();
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;
            case R.id.ppw_range_tv_end:
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;
            case R.id.ppw_range_tv_type:
                // Brand and model depend on the category, so both are cleared as soon as the
                // category picker opens, even if no new category is then chosen.
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
                tv_brand.setText(null);
                tv_model.setText(null);
                productName = null;
                productBrandId = null;
                break;
            case R.id.ppw_range_tv_brand:
                // The brand picker is filtered by the current category code, and a new brand
                // invalidates the model, so the model is cleared.
                FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
                fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
                tv_model.setText(null);
                productName = null;
                break;
            case R.id.ppw_range_tv_model:
                // Model picking runs in a separate activity that receives the current brand id and
                // category code as extras.
                Intent intent = new Intent(this, ModelHelpActivity.class);
                intent.putExtra("productBrandId", productBrandId);
                intent.putExtra("productCategoryCode", productCategoryCode);
                startActivity(intent);
                break;
            case R.id.ppw_filter_btn_reset:
                // Clears every non-date filter in the fields, views and storage. The popup stays
                // open and the date views and dateIndex are untouched, but clear() also removes
                // the saved "dateIndex2", so a later launch without a confirm falls back to the
                // week range.
                tv_inventory.setText(null);
                tv_inventory_type.setText(null);
                tv_sale_type.setText("全部");
                tv_type.setText(null);
                tv_brand.setText(null);
                tv_model.setText(null);
                warehouseTypeName = null;
                warehouseTypeId = null;
                warehouseName = null;
                warehouseId = null;
                productName = null;
                productBrandName = null;
                productBrandId = null;
                productCategoryName = null;
                productCategoryCode = null;
                // saleType becomes null while the view shows "全部"; initPopupWindow and the default
                // in onCreate treat a missing value the same way.
                saleType = null;
                sp.edit().clear().commit();
                break;
            case R.id.ppw_filter_btn_confirm:
                // Order matters here. Dismissing fires the listener that unchecks the date
                // checkbox, then the dates are read from the popup's views and sent to the visible
                // page, and only then are they persisted. Only the page showing now receives
                // conditionSearch.
                mPopupWindow.dismiss();
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                onNextOperating(2);
                isNeedRefresh = true;
                //记录过滤项
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("warehouseId", warehouseId);
                editor.putString("warehouseName", warehouseName);
                editor.putString("warehouseTypeId", warehouseTypeId);
                editor.putString("warehouseTypeName", warehouseTypeName);
                // Passing null to putString removes the key, so a reset sale type is read back in
                // onCreate as the default "全部".
                editor.putString("saleType", saleType);
                editor.putString("productCategoryCode", productCategoryCode);
                editor.putString("productCategoryName", productCategoryName);
                editor.putString("productBrandId", productBrandId);
                editor.putString("productBrandName", productBrandName);
                editor.putString("productName", productName);
                // The date choice is stored as an index, not as dates, so the next launch rebuilds
                // the range from that day's date.
                editor.putInt("dateIndex2", dateIndex);
                editor.commit();
                break;
        }
    }

    /**
     * Only flag 2 does anything: it snapshots every filter field, nulls included, into a map and
     * hands it to the fragment at the current tab. That adapter item must be a FragmentMyLazy or
     * the cast fails.
     */
    private void onNextOperating(int flag) {
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        if (flag == 2) {
            // HashMap accepts null values, so unset filters are passed as null entries rather than
            // being left out.
            Map<String, String> value = new HashMap<>();
            value.put("dateStart", dateStart);
            value.put("dateEnd", dateEnd);
            value.put("companyId", companyId);
            value.put("companyCode", companyCode);
            value.put("companyName", companyName);
            value.put("productCategoryCode", productCategoryCode);
            value.put("productBrandId", productBrandId);
            value.put("productName", productName);
            value.put("warehouseId", warehouseId);
            value.put("warehouseName", warehouseName);
            value.put("warehouseTypeId", warehouseTypeId);
            value.put("warehouseTypeName", warehouseTypeName);
            value.put("saleType", saleType);
            value.put("productCategoryName", productCategoryName);
            value.put("productBrandName", productBrandName);

            fragmentMyLazy.conditionSearch(value);
        }
    }

    /**
     * Makes sure mPopupWindow exists and is not showing: the first call builds it, and later calls
     * only dismiss it if it is open. The caller shows it right after.
     */
    private void getPopuoWindowInstance() {
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }


    private void initPopupWindow() {
        // Inflated once with no parent; the views found below are kept in fields and reused on
        // later openings.
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range, null);
        View rootView = findViewById(R.id.goods_analyze_container);
        // The height fills the space left after the checkbox and title. For example, a 1800 px
        // container with a 120 px checkbox and a 150 px title gives 1530 px. It is measured only
        // at creation, so later size changes are not picked up.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());

        // Being outside-touchable and focusable, together with the background drawable, lets taps
        // outside the popup close it.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the check the date checkbox received from its own click, so the checkbox
                // reads unchecked while the popup is closed.
                cb_date_range.toggle();
            }
        });

        RadioGroup rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);
        LinearLayout llyt_other = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_others);
        LinearLayout llyt_other1 = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_others1);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);
        tv_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_type);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_range_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_range_tv_model);
        tv_inventory = (TextView) contentView.findViewById(R.id.ppw_range_tv_inventory);
        tv_inventory_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_inventory_type);
        tv_sale_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_sale_type);

        // Both extra filter rows are forced visible, because this screen uses the warehouse,
        // sale-type and product filters along with the dates.
        llyt_other.setVisibility(View.VISIBLE);
        llyt_other1.setVisibility(View.VISIBLE);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_type.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_inventory.setOnClickListener(this);
        tv_inventory_type.setOnClickListener(this);
        tv_sale_type.setOnClickListener(this);

        // Registered before the initial check below so that the check fills the date views; in the
        // reverse order they would stay empty.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Every choice first disables date editing, and only the custom branch enables it
                // again. dateIndex changes on selection, before confirm, but is persisted only on
                // confirm.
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
                        String[] weekRangeNoTime = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRangeNoTime[0]);
                        tv_end.setText(weekRangeNoTime[1]);
                        break;
                    case R.id.ppw_range_ibtn_month:
                        dateIndex = 2;
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_other:
                        dateIndex = 3;
                        String[] monthRangeOther = FormatUtils.getCurrentMonthRange();
                        String today1 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRangeOther[0]);
                        tv_end.setText(today1);
                        tv_start.setOnClickListener(StoreAnalyzeActivity.this);
                        tv_end.setOnClickListener(StoreAnalyzeActivity.this);
                        break;
                }
            }
        });
        // The popup views start from the field values, which on the first opening are the ones
        // restored from SharedPreferences.
        tv_inventory.setText(warehouseName);
        tv_inventory_type.setText(warehouseTypeName);
        tv_sale_type.setText(saleType == null ? "全部" : saleType);
        tv_type.setText(productCategoryName);
        tv_brand.setText(productBrandName);
        tv_model.setText(productName);
        //根据记录的信息，初始化选中的项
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
     * Creates a new listener and dialog on each call. The picker month is zero-based, so the
     * listener adds one and zero-pads, e.g. month 2 and day 5 become "-03-05" after the year.
     */
    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_start.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1)))
                        + "-" + (day > 9 ? day : ("0" + day)));
                // calendar1 mirrors the picked date, though onClick still reloads it from tv_start
                // before each opening.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        startDatePickerDialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Works like the start dialog but writes tv_end and calendar2; nothing here checks that the
     * end comes after the start.
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_end.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1)))
                        + "-" + (day > 9 ? day : ("0" + day)));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        endDatePickerDialog = new DatePickerDialog(this,
                DatePickerDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Delivery on the main thread is needed because every branch writes to views. The event must
     * carry at least three strings: id, code value, and display text. The code chooses the filter.
     * The popup views must already exist for every code but the company's.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // An event with fewer than three strings throws ArrayIndexOutOfBoundsException here,
        // before the code is read.
        String id = messageEvent.getStrings()[0];
        String stringValue = messageEvent.getStrings()[1];//String类型
        String showText = messageEvent.getStrings()[2];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // The checkbox click that opened the company dialog left it checked, and toggling
                // unchecks it. Unlike the other filters, a company change refreshes the visible
                // page at once with the current dates and filters.
                cb_company.toggle();
                cb_company.setText(showText);
                companyId = id;
                companyCode = stringValue;
                companyName = showText;
                onNextOperating(2);
                break;
            case Constants.INVENTORY_HELP_CODE:
                // These cases only update a field and a popup view. They take effect on the next
                // confirm, and the view is still null if the popup was never opened.
                tv_inventory.setText(showText);
                warehouseId = id;
                warehouseName = showText;
                break;
            case Constants.TYPE_HELP_CODE:
                tv_type.setText(showText);
                // Category keeps the code value, while brand, warehouse and warehouse type keep
                // the id.
                productCategoryCode = stringValue;
                productCategoryName = showText;
                break;
            case Constants.BRAND_HELP_CODE:
                tv_brand.setText(showText);
                productBrandId = id;
                productBrandName = showText;
                break;
            case Constants.MODEL_HELP_CODE:
                tv_model.setText(showText);
                // Model keeps only the display text as productName; no id is stored.
                productName = showText;
                break;
            case Constants.SALE_TYPE_HELP_CODE:
                tv_sale_type.setText(showText);
                // Sale type keeps the id, and initPopupWindow later shows that stored value in
                // tv_sale_type.
                saleType = id;
                break;
            case Constants.WAREHOUSE_TYPE_HELP_CODE:
                tv_inventory_type.setText(showText);
                warehouseTypeId = id;
                warehouseTypeName = showText;
                break;
        }
    }

}
