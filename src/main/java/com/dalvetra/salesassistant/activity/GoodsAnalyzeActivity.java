/*
 * Shows goods sales analysis in three swipeable tabs and lets the user narrow it by company, date
 * range and, on the newer ERP, sale type. The chosen date preset comes from SharedPreferences at
 * start, is edited in a drop-down popup and is written back only on confirm. Company and sale type
 * choices arrive from help dialogs as EventBus events. Each finished choice is passed on by
 * onNextOperating, which hands the filter fields as a map to the fragment on the current tab.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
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
import com.dalvetra.salesassistant.fragment.FragmentGoodsAnalyze;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoodsAnalyzeActivity extends BaseActivity {

    /**
     * Tab titles and tab fragments are parallel arrays: index i holds the title and the page shown
     * at ViewPager position i.
     */
    private String[] mTabTitles = new String[3];
    private Fragment[] mFragmentArrays = new Fragment[3];

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager;

    /**
     * calendar1 and calendar2 hold the start and end dates the pickers open on; each is reset from
     * its TextView before its picker is shown.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private TextView tv_start;
    private TextView tv_end;
    private CheckBox cb_company;
    private CheckBox cb_date_range;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;

    /**
     * Preset used when nothing is stored yet: 1 is the current week.
     */
    private int defaultIndex = 1;
    /**
     * Preset index: 0 today, 1 current week, 2 current month, 3 first of the month to today with
     * editable ends. It changes as soon as a radio button is picked but is saved only on confirm.
     */
    public int dateIndex;
    private SharedPreferences sp;
    private PopupWindow mPopupWindow;
    private Button btn_reset;
    private Button btn_confirm;

    private FragmentHelpCompany fragmentHelpCompany;
    private TextView tv_sale_type;

    //查询参数
    public String dateStart, dateEnd;
    public String companyId, companyCode, companyName; //公司ID,公司编码,公司名称
    public String  saleType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_analyze);
        initView();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("商品销量分析");
        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);
       mTabTitles[0] = getString(R.string.goods_analyze_sale_amount);
        mTabTitles[1] = getString(R.string.goods_analyze_saleroom);
        mTabTitles[2] = getString(R.string.goods_analyze_profit);
        // The three tabs differ only in the first argument, 1, 2 and 3, which follows the tab
        // order.
        mFragmentArrays[0] = FragmentGoodsAnalyze.newInstance(1, 0);
        mFragmentArrays[1] = FragmentGoodsAnalyze.newInstance(2, 0);
        mFragmentArrays[2] = FragmentGoodsAnalyze.newInstance(3, 0);

        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);

        FragmentManager fm = getSupportFragmentManager();
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        mTabLayout.setupWithViewPager(mViewPager);
        // With three pages, a limit of 3 keeps every tab's fragment alive while the user swipes
        // between them.
        mViewPager.setOffscreenPageLimit(3);

        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);

        // The starting company is copied from MainActivity's static fields; later company picks
        // change only this activity's copies.
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        companyName = MainActivity.companyName;
        cb_company.setText(companyName);

        sp = getSharedPreferences("date_range_params",MODE_PRIVATE);
        // Restores the last confirmed preset. For example a stored 2 sets dateStart and dateEnd to
        // the current month's bounds, while a value outside 0 to 3 matches no case and leaves both
        // null.
        dateIndex = sp.getInt("dateIndexOfGoods2",defaultIndex);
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
                String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange3[0];
                dateEnd = today3;
                break;
        }
        cb_date_range.setText(getString(R.string.date_search_range,dateStart,dateEnd));
    }

    /************* start EventBus methods  *************/
    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so help dialog results are delivered only while the
        // activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    /************** end Eventbus methods  **************/

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.asset_cb_company) {
            // The company dialog is built once and shown again on later clicks.
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.asset_cb_date) {
            // Builds the popup on the first click; if it is already showing, this dismisses it.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(cb_date_range, 0, 0);

        } else if (id == R.id.ppw_range_tv_start) {
            String startTime = tv_start.getText().toString();
            // The picker opens on the date in the field: the text is parsed into calendar1, a new
            // dialog is built from it and updateDate sets it again before showing.
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_range_tv_end) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_range_tv_sale_type) {  //销售类型
            // The sale type list is requested for the current company code.
            FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(companyCode, null);
            fragmentHelpSaleType.show(getSupportFragmentManager(),"HelpDialog");

        } else if (id == R.id.ppw_filter_btn_reset) {
            mPopupWindow.dismiss();
            // Flag 3 matches no branch in onNextOperating, so cancelling only closes the popup and
            // runs no query.
            onNextOperating(3);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();
            // The query dates come from the popup fields, so a preset or picked date becomes
            // active only here.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            cb_date_range.setText(dateStart + "至" + dateEnd);

            SharedPreferences.Editor edt = sp.edit();
            // Only a confirmed preset is saved, so the next launch rebuilds the same kind of range
            // for its own current day.
            edt.putInt("dateIndexOfGoods2", dateIndex);
            edt.commit();
            onNextOperating(2);
        }
    }


    //执行查询动作
    private void onNextOperating(int flag) {
        // Takes whatever the adapter returns for the visible page and casts it to FragmentMyLazy,
        // so every tab fragment must be that type.
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        // Only flag 2 builds the filter map and starts a search; any other flag does nothing.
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
                return;
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range2, null);
        View rootView = findViewById(R.id.goods_analyze_container);
        // The popup fills the space below the filter row. For example a root of 1920 px with a 120
        // px date row and a 150 px title gives 1920 - 120 - 150 = 1650 px. The views must already
        // be laid out here, or their heights read 0.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - cb_date_range.getHeight()-tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);//设置窗口外可以点击
        mPopupWindow.setFocusable(true);//设置窗口内可以获取焦点
        // A transparent drawable is set together with outside-touchable so that a tap outside the
        // popup closes it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));//设置pop弹出框的背景
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The click that opened the popup checked the date box; toggling on every dismiss
                // unchecks it, so its state follows whether the popup is open.
                cb_date_range.toggle();
            }
        });

        RadioGroup rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);

         tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);

         tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);


        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        // The sale type row is shown only for the newer ERP. Under the old one tv_sale_type stays
        // null, so a sale type event would fail there.
        if (!BaseTools.isOldErp()) { //销售类型
            LinearLayout llyt_saleType = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_sale_type);
            tv_sale_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_sale_type);
            llyt_saleType.setVisibility(View.VISIBLE);
            tv_sale_type.setOnClickListener(this);
            tv_sale_type.setText("全部");
        }

        // The reset button is relabelled as cancel and only closes the popup.
        btn_reset.setText(getString(R.string.cancel));
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Click listeners are removed first, so the date fields stay read-only for the
                // fixed presets and only the custom option turns them back on.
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
                        // The custom preset starts at the first of the month and ends today, and
                        // only this case makes both fields open date pickers.
                        dateIndex = 3;
                        String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange3[0]);
                        tv_end.setText(today3);
                        tv_start.setOnClickListener(GoodsAnalyzeActivity.this);
                        tv_end.setOnClickListener(GoodsAnalyzeActivity.this);
                        break;
                }

            }
        });
        // The radio button is checked after its listener is set, so the listener runs and fills
        // the date fields with the stored preset's range; checking first would leave them empty.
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


    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are 0-based, so 1 is added, and one-digit values get a leading
                // zero: month index 2 and day 5 become "03" and "05". This keeps the yyyy-MM-dd
                // form the other presets use.
                tv_start.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
                // calendar1 is updated as well, although the next click on the field parses the
                // text into it again anyway.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // A new dialog and listener are built on every call, so nothing from an earlier pick is
        // kept.
        startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start picker: a 0-based month gets +1 and values under 10
                // are zero-padded.
                tv_end.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * Runs on the main thread, so it may change views directly. strings[0] is the picked id,
     * strings[1] the code and strings[2] the display name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String id = messageEvent.getStrings()[0];
        String value = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.COMPANY_HELP_CODE: //公司
                // The click that opened the dialog checked the company box; toggling it here
                // reverses that once a company is picked.
                cb_company.toggle();
                cb_company.setText(messageEvent.getStrings()[2]);
                companyId = id;
                companyCode = value;
                companyName = messageEvent.getStrings()[2];

                // A new company reloads the current tab at once, using the date range that is
                // already active.
                onNextOperating(2);
                break;

            case Constants.SALE_TYPE_HELP_CODE: //销售类型
                tv_sale_type.setText(messageEvent.getStrings()[2]);
                // A sale type only updates the label and saleType; it is sent with the next
                // confirm and starts no query by itself.
                saleType = id;
                break;
        }
    }
}
