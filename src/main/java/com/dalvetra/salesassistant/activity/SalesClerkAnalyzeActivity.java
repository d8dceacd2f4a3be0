/*
 * Shows a clerk sales-analysis screen as tabs, one fragment per metric, with a filter bar for
 * company and date range. onCreate builds the tabs and sets up the company and date filter state,
 * and the date popup is only built on the first tap of the date checkbox. Confirming the popup
 * saves the chosen preset in SharedPreferences and hands the filter map to the fragment on the
 * current page through conditionSearch. Company and sale-type choices come back as EventBus
 * events, which arrive only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentSaleClerkAnalyze;
import com.dalvetra.salesassistant.fragment.FragmentSaleClerkAnalyze2;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SalesClerkAnalyzeActivity extends BaseActivity {
    private CheckBox cb_company;
    private CheckBox cb_date_range;
    private ViewPager mViewPager;
    private PopupWindow mPopupWindow;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_sale_type;
    private Button btn_reset;
    private Button btn_confirm;

    private String[] mTabTitles = null;
    private Fragment[] mFragmentArrays = null;
    private TabLayout mTabLayout = null;

    /**
     * calendar1 and calendar2 hold the dates the start and end pickers open on; they are reloaded
     * from the popup text before each dialog and updated when a date is set.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog startDatePickerDialog;
    private Calendar calendar2 = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener endDateListener;
    private DatePickerDialog endDatePickerDialog;

    private FragmentHelpCompany fragmentHelpCompany;
    private SharedPreferences sp;

    /**
     * Filter state shared by onCreate, the popup's radio group and the saved preference; dateIndex
     * is the preset: 0 today, 1 this week, 2 this month, 3 custom, which starts as month start to
     * today.
     */
    public int dateIndex;
    public String dateStart;
    public String dateEnd;
    public String companyId;
    public String companyCode;
    public String companyName;
    public String saleType;

    /**
     * Used when no preset has been saved yet, so a first visit shows the current week.
     */
    private int defaultIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_analyze);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("店员经营分析");

        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);

        // Both branches keep titles and fragments index-aligned; the profit tab takes argument 4
        // and sits third, so commission keeps argument 3 in either layout.
        if (BaseTools.isOldErp()) {
            mTabTitles = new String[3];
            mTabTitles[0] = getString(R.string.goods_analyze_sale_amount);
            mTabTitles[1] = getString(R.string.goods_analyze_saleroom);
            mTabTitles[2] = getString(R.string.goods_analyze_commission);

            mFragmentArrays = new Fragment[3];
            mFragmentArrays[0] = FragmentSaleClerkAnalyze2.newInstance(1, 0);
            mFragmentArrays[1] = FragmentSaleClerkAnalyze2.newInstance(2, 0);
            mFragmentArrays[2] = FragmentSaleClerkAnalyze2.newInstance(3, 0);
        } else {
            mTabTitles = new String[4];
            mTabTitles[0] = getString(R.string.goods_analyze_sale_amount);
            mTabTitles[1] = getString(R.string.goods_analyze_saleroom);
            mTabTitles[2] = getString(R.string.goods_analyze_profit);
            mTabTitles[3] = getString(R.string.goods_analyze_commission);

            mFragmentArrays = new Fragment[4];
            mFragmentArrays[0] = FragmentSaleClerkAnalyze.newInstance(1, 0);
            mFragmentArrays[1] = FragmentSaleClerkAnalyze.newInstance(2, 0);
            mFragmentArrays[2] = FragmentSaleClerkAnalyze.newInstance(4, 0);
            mFragmentArrays[3] = FragmentSaleClerkAnalyze.newInstance(3, 0);

        }

        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);

        FragmentManager fm = getSupportFragmentManager();
        // The adapter pairs mTabTitles[i] with mFragmentArrays[i], so both arrays must keep the
        // same length and order.
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        mTabLayout.setupWithViewPager(mViewPager);

        if (BaseTools.isOldErp()) {
            // The limit is set to the tab count so that switching between tabs keeps every
            // fragment loaded instead of recreating it.
            mViewPager.setOffscreenPageLimit(3);
        } else {
            mViewPager.setOffscreenPageLimit(4);
        }

        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);

        //初始化公司数据
        companyId = MainActivity.companyId;
        // Company filter starts from the static selection held by MainActivity.
        companyCode = MainActivity.gsdm;
        companyName = MainActivity.companyName;
        cb_company.setText(companyName);

        //初始化日期数据
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // Reads the same key that the confirm button writes; the switch repeats the radio group's
        // range rules so the checkbox label matches what the popup will show.
        dateIndex = sp.getInt("dateIndexOfSalesClerk2", defaultIndex);

        switch (dateIndex) {
            case 0:
                dateStart = dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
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

            // Custom preset defaults to the first day of this month through today, the same as the
            // "other" radio button.
            case 3:
                String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange3[0];
                dateEnd = today3;
                break;

        }

        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The selection dialogs open over this activity, so it stays started and receives the
        // events they post.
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
            //common
            case R.id.common_ibtn_back:
                SalesClerkAnalyzeActivity.this.finish();
                break;

            //cb_company
            case R.id.asset_cb_company:
                if (fragmentHelpCompany == null) {
                    // The company dialog is created once and reused on later clicks.
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;

            //cb_date_range
            case R.id.asset_cb_date:
                // Builds the popup on first use or dismisses it if already showing, then anchors
                // it directly below the date checkbox.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
                break;

            //tv_start
            case R.id.ppw_range_tv_start:
                // Parses the shown start text back into calendar1 so the picker opens on the date
                // currently displayed.
                String startTime = tv_start.getText().toString();
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;

            //tv_end
            case R.id.ppw_range_tv_end:
                // Same as the start field, using calendar2 for the end date.
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;

            //tv_sale_type
            case R.id.ppw_range_tv_sale_type:
                // Created fresh each time so the list is requested for the company code selected
                // at that moment.
                FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(companyCode, null);
                fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
                break;

            //btn_reset
            case R.id.ppw_filter_btn_reset:
                // The button is labelled cancel; the popup's dates are not copied into dateStart
                // or dateEnd, so the active filter stays as it was.
                mPopupWindow.dismiss();
                onNextOperating(3);
                break;

            //btn_confirm
            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();

                // Copies the popup's range into the filter, persists the preset with a synchronous
                // commit, then searches with the new values.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                cb_date_range.setText(dateStart + "至" + dateEnd);

                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("dateIndexOfSalesClerk2", dateIndex);
                editor.commit();

                onNextOperating(2);
                break;
        }

    }

    /**
     * Looks up the fragment of the visible page through the adapter and casts it to
     * FragmentMyLazy; only flag 2 builds the six-value filter map and calls conditionSearch, so
     * only the current tab is refreshed. saleType stays null until a sale-type event arrives.
     */
    private void onNextOperating(int flag) {
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        if (flag == 2) {
            Map<String, String> value = new HashMap<>();
            value.put("dateStart", dateStart);
            value.put("dateEnd", dateEnd);
            value.put("companyId", companyId);
            value.put("companyCode", companyCode);
            value.put("companyName", companyName);
            value.put("saleType", saleType);
            fragmentMyLazy.conditionSearch(value);
        }
    }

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
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range2, null);

        View rootView = findViewById(R.id.goods_analyze_container);
        // Height fills the space under the filter bar: with a 1800px container, 120px checkbox and
        // 150px title the popup is 1530px. It is measured once, when the popup is built.
        mPopupWindow = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        // Focusable with a background, so a touch outside or back dismisses it; the dismiss
        // listener toggles the checkbox back, undoing the toggle from the click that opened the
        // popup.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cb_date_range.toggle();
            }
        });

        RadioGroup rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        // The sale-type row is shown only outside old-ERP mode; the label starts at "全部" without
        // changing the saleType field.
        if (!BaseTools.isOldErp()) {
            LinearLayout llyt_saleType = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_sale_type);
            tv_sale_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_sale_type);

            llyt_saleType.setVisibility(View.VISIBLE);
            tv_sale_type.setOnClickListener(this);

            tv_sale_type.setText("全部");
        }

        btn_reset.setText(getString(R.string.cancel));
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        // Each selection first removes the date-field click handlers, so only the custom option
        // leaves the start and end fields tappable for the pickers.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                //先关闭DatePicker对话框的触发事件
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
                        dateIndex = 3;
                        String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange3[0]);
                        tv_end.setText(today3);

                        //开启DatePicker对话框的触发事件
                        tv_start.setOnClickListener(SalesClerkAnalyzeActivity.this);
                        tv_end.setOnClickListener(SalesClerkAnalyzeActivity.this);
                        break;
                }
            }
        });

        // The listener is registered before this check so that checking the saved preset fires it
        // and fills the date fields; since the popup is built once, later openings show whatever
        // text was last set.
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

    private void showStartDateDialog() {
        // Recreated on each open so the dialog is rebuilt from the current calendar1.
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // DatePicker months are zero-based, so one is added; month and day are
                // zero-padded, e.g. month 2 and day 7 give "-03-07".
                tv_start.setText(year + "-" +
                        ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" +
                        (day > 9 ? day : ("0" + day)));

                //更新校准
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        // Holo light theme, opening on calendar1's year, month and day.
        startDatePickerDialog = new DatePickerDialog(SalesClerkAnalyzeActivity.this,
                AlertDialog.THEME_HOLO_LIGHT,
                startDateListener,
                calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));

    }

    /**
     * Mirrors showStartDateDialog for the end field and calendar2.
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // Same zero-based month and padding rules as the start field.
                tv_end.setText(year + "-" +
                        ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" +
                        (day > 9 ? day : ("0" + day)));

                //更新校准
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        endDatePickerDialog = new DatePickerDialog(SalesClerkAnalyzeActivity.this,
                AlertDialog.THEME_HOLO_LIGHT,
                endDateListener,
                calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));

    }

    //Eventbus事件处理，用于公司和销售类型选择后的回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // strings holds id, code and name in that order. The codes come from the company and
        // sale-type dialogs.
        String id = messageEvent.getStrings()[0];
        String companyCodeValue = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // Opening the dialog toggled the checkbox, so toggling here restores its state
                // once a company is chosen.
                cb_company.toggle();

                cb_company.setText(messageEvent.getStrings()[2]);
                companyId = id;
                companyCode = companyCodeValue;
                companyName = messageEvent.getStrings()[2];

                // A company change searches the current tab at once, reusing the stored date range
                // and sale type.
                onNextOperating(2);

                break;

            case Constants.SALE_TYPE_HELP_CODE:
                // tv_sale_type is assigned only when the popup is built outside old-ERP mode; the
                // chosen type is just stored here and applied at the next search.
                tv_sale_type.setText(messageEvent.getStrings()[2]);
                saleType = id;
                break;

        }

    }
}
