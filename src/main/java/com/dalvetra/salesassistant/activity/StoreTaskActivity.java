/*
 * Shows a store-task screen with two FragmentStoreTask pages in a ViewPager, a search box, and a
 * filter popup whose pickers fill the public filter fields on this activity. Picker results arrive
 * in two ways: help dialogs post MessageEvents over EventBus, which are received only between
 * onStart and onStop, and the task picker answers through onActivityResult. A search key, the
 * popup's confirm button and its reset button all end in onNextOperating, which sets tag and calls
 * fuzzySearch, conditionSearch or reset on the fragment the adapter returns for the current tab.
 * The popup and its views are built on the first filter tap, so the popup's TextViews, buttons and
 * checkbox are null until then.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpStoreTag;
import com.dalvetra.salesassistant.fragment.FragmentHelpWorkGoal;
import com.dalvetra.salesassistant.fragment.FragmentHelpWorkPeriod;
import com.dalvetra.salesassistant.fragment.FragmentHelpWorkType;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentStoreTask;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @describe:门店任务
 */

public class StoreTaskActivity extends BaseActivity {

    /**
     * Date the picker opens on; onDateSet moves it to the picked day and reset replaces it with
     * today.
     */
    private Calendar calendar;//列出日历对象
    private View rootView;//页面根布局
    /**
     * Pages and titles are matched by index: entry 0 is the first tab and entry 1 the second.
     */
    private Fragment[] mFragmentArrays = new Fragment[2];
    private String[] mTabTitles = new String[2];
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager;
    private PopupWindow mPopupWindow;
    public EditText et_search;

    /**
     * Only tv_filter is bound in onCreate; the other views here are bound by initPopupWindow.
     */
    private TextView tv_filter, tv_store_tag, tv_company_type,
            tv_company, tv_task_name, tv_target, tv_period,
            tv_work_type, tv_date;
    private Button btn_reset, btn_confirm;
    private CheckBox cb_area;

    /**
     * Each help dialog is created on its first tap and the same instance is shown again on later
     * taps.
     */
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpCompanyType fragmentHelpCompanyType;
    private FragmentHelpStoreTag fragmentHelpStoreTag;
    private FragmentHelpWorkGoal fragmentHelpWorkGoal;
    private FragmentHelpWorkPeriod fragmentHelpWorkPeriod;
    private FragmentHelpWorkType fragmentHelpWorkType;

    public int tag; //0为重置，1为模糊搜索，2为条件搜索
    public String fuzzyMatchStr;//模糊搜索字段
    /**
     * companyId and companyCode start from MainActivity's values and go back to them on reset
     * rather than to null; the company picker overwrites both.
     */
    public String companyId; //公司ID
    public String endDate;  //截止日期
    public String companyCode;//公司代码
    public String companyTypeId;//公司类型ID
    public String storeTag;//门店标签
    public String workId;//任务ID
    public String workGoal;//工作目标
    public String workCycle;//工作周期
    public String workTypeId;//工作类型ID
    /**
     * Set to 1 or 0 from the area checkbox only when the popup is confirmed; reset sets it to 0.
     */
    public int channelTag;//渠道标签

    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener dateListener;//DatePicker监听，用来设置TextView值


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_task);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("门店任务");

        mTabTitles[0] = getString(R.string.my_task_tasking);
        mTabTitles[1] = getString(R.string.my_task_history_task);

        mFragmentArrays[0] = FragmentStoreTask.newInstance(0, -1);
        mFragmentArrays[1] = FragmentStoreTask.newInstance(1, -1);

        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);
        FragmentManager fm = getSupportFragmentManager();
        // One adapter holds both pages; setupWithViewPager then takes the tab labels from it.
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setOffscreenPageLimit(0);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

        // The scan button in the shared search bar is hidden on this screen.
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setOnClickListener(this);

        calendar = Calendar.getInstance();
        et_search.setHint("任务名称/统计指标");
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search action is handled with or without a KeyEvent; an IME_NULL action is
                // handled only when it carries a KeyEvent.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    // A null event is treated as key-up. A key-down is consumed without searching,
                    // so a hardware key sending down then up runs one search. A key-up with an
                    // empty box breaks out and returns false.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String inputSearch = et_search.getText().toString();
                            if (!TextUtils.isEmpty(inputSearch)) {

                                // Non-empty text: the soft keyboard is toggled, then flag 1 runs a
                                // fuzzy search on the current tab.
                                BaseTools.toggleSoftInput(getApplicationContext());
                                onNextOperating(1, inputSearch);
                                return true;
                            }
                            break;
                        default:
                            return true;
                    }
                }
                return false;
            }
        });
        // The activity itself is the TextWatcher, so fuzzyMatchStr follows the box as the user
        // types, even without a search.
        et_search.addTextChangedListener(this);

        // Company filter defaults to the values MainActivity holds when this screen opens.
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
    }


    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        // An emptied box stores null, so fuzzyMatchStr is either null or non-empty text.
        if (TextUtils.isEmpty(s.toString())) {
            fuzzyMatchStr = null;
        } else {
            fuzzyMatchStr = s.toString();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to onStart/onStop, so help-dialog events posted while this activity
        // is stopped do not reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == R.id.common_search_tv_filter) {
            // Builds the popup on the first tap; on later taps an open popup is dismissed before
            // being shown again under the filter view.
            getPopupWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);
        } else if (id == R.id.ppw_store_task_filter_tv_date) {
            // setListener must run first because it creates the dialog on first use; updateDate
            // then moves the reused dialog to calendar, which is today after a reset.
            setListener();
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else if (id == R.id.ppw_store_task_filter_tv_company) {
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_name) {
            // Request code 0; onActivityResult checks only the result code.
            Intent it = new Intent(this, TaskHelpActivity.class);
            startActivityForResult(it, 0);
        } else if (id == R.id.ppw_store_task_filter_tv_target) {
            if (fragmentHelpWorkGoal == null) {
                fragmentHelpWorkGoal = FragmentHelpWorkGoal.newInstance(null, null);
            }
            fragmentHelpWorkGoal.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_period) {
            if (fragmentHelpWorkPeriod == null) {
                fragmentHelpWorkPeriod = FragmentHelpWorkPeriod.newInstance(null, null);
            }
            fragmentHelpWorkPeriod.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_category) {
            if (fragmentHelpWorkType == null) {
                fragmentHelpWorkType = FragmentHelpWorkType.newInstance(null, null);
            }
            fragmentHelpWorkType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_store_tag) {
            if (fragmentHelpStoreTag == null) {
                fragmentHelpStoreTag = FragmentHelpStoreTag.newInstance(null, null);
            }
            fragmentHelpStoreTag.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_type) {
            if (fragmentHelpCompanyType == null) {
                fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
            }
            fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_filter_btn_reset) {
            // Clearing the box also triggers afterTextChanged, which nulls fuzzyMatchStr.
            et_search.setText(null);
            mPopupWindow.dismiss();

            // A fresh Calendar makes the next date picker open on today.
            calendar = Calendar.getInstance();
            tv_date.setText(null);
            tv_company.setText(null);
            tv_task_name.setText(null);
            tv_target.setText(null);
            tv_period.setText(null);
            tv_work_type.setText(null);
            tv_store_tag.setText(null);
            tv_company_type.setText(null);

            companyId = MainActivity.companyId;
            companyCode = MainActivity.gsdm;
            endDate = null;
            fuzzyMatchStr = null;
            companyTypeId = null;
            workId = null;
            workCycle = null;
            storeTag = null;
            workTypeId = null;
            workGoal = null;
            channelTag = 0;
            cb_area.setChecked(false);

            // Flag 3 sets tag to 0 and calls reset on the current tab's fragment.
            onNextOperating(3, null);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();

            if (cb_area.isChecked()) {
                channelTag = 1;
            } else {
                channelTag = 0;
            }

            // The current box text is passed along, so a condition search keeps fuzzyMatchStr set
            // from the box together with the popup fields.
            String inputSearch = et_search.getText().toString();
            onNextOperating(2, inputSearch);
        }

    }

    /**
     * Delivered on the main thread, so the popup's TextViews are set directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // All three strings are read before the switch, so every MessageEvent reaching here needs
        // at least three entries, even one with an ignored code; index 0 is the ID, 1 the extra
        // string, 2 the text shown.
        String id = messageEvent.getStrings()[0];
        String str = messageEvent.getStrings()[1];
        String showText = messageEvent.getStrings()[2];

        int code = messageEvent.getCode();

        // Codes not listed here are ignored; only the company case also uses the second string, as
        // the company code.
        switch (code) {
            case Constants.COMPANY_HELP_CODE://公司
                tv_company.setText(showText);
                companyId = id;
                companyCode = str;
                break;
            case Constants.WORK_GOAL_HELP_CODE://工作目标
                tv_target.setText(showText);
                workGoal = id;
                break;
            case Constants.WORK_PERIOD_HELP_CODE://工作周期
                tv_period.setText(showText);
                workCycle = id;
                break;
            case Constants.WORK_TYPE_HELP_CODE://工作类型
                tv_work_type.setText(showText);
                workTypeId = id;
                break;
            case Constants.STORE_TAG_HELP_CODE://门店标签
                tv_store_tag.setText(showText);
                storeTag = id;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE://公司类型
                tv_company_type.setText(showText);
                companyTypeId = id;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the task picker's result is read; the task array is ID first, display name second.
        if (resultCode == Constants.TASK_NAME_HELP_CODE) {
            // When the result code matches, data is assumed non-null; a present array needs at
            // least two entries.
            String[] strings = data.getStringArrayExtra("task");
            if (strings != null) {
                tv_task_name.setText(strings[1]); //显示中文
                workId = strings[0]; //ID
            }
        }
    }

    /**
     * Maps flag to tag: 1 gives 1 (fuzzy), 2 gives 2 (condition), 3 gives 0 (reset); any other
     * flag only overwrites fuzzyMatchStr.
     */
    private void onNextOperating(int flag, String inputSearch) {
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        // Only the fragment for the selected tab is searched or reset; whatever the adapter
        // returns must be a FragmentMyLazy or the cast throws.
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        // Every call overwrites fuzzyMatchStr with the text passed, so a reset, which passes null,
        // clears it.
        fuzzyMatchStr = inputSearch;

        if (flag == 1) {
            tag = 1;
            fragmentMyLazy.fuzzySearch(inputSearch);
        } else if (flag == 2) {
            tag = 2;
            // The argument is null; the popup's chosen values remain only in this activity's
            // fields.
            fragmentMyLazy.conditionSearch(null);//查询
        } else if (flag == 3) {
            tag = 0;
            fragmentMyLazy.reset();
        }
    }

    /**
     * Leaves mPopupWindow non-null and not showing, ready for the caller's showAsDropDown.
     */
    private void getPopupWindowInstance() {
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) mPopupWindow.dismiss();
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_store_task_search_filter, null);
        rootView = findViewById(R.id.store_task_container);
        // The height fills the root below the title, tab and filter rows, measured at the first
        // tap when they are laid out; for example root 1800, filter 120, tab 100 and title 140
        // give 1440 pixels.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - tv_filter.getHeight() - mTabLayout.getHeight()
                        - tv_title.getHeight());
        // With a background drawable set, touches outside the focusable popup dismiss it; the
        // zero-alpha colour keeps that background invisible.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        //控件初始化
        tv_company = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_company);
        tv_task_name = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_name);
        tv_target = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_target);
        tv_period = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_period);
        tv_work_type = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_category);
        tv_date = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_date);
        tv_store_tag = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_store_tag);
        tv_company_type = (TextView) contentView.findViewById(R.id.ppw_store_task_filter_tv_type);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        LinearLayout llyt_area = (LinearLayout) contentView.findViewById(R.id.ppw_store_task_filter_llyt_area);
        cb_area = (CheckBox) contentView.findViewById(R.id.ppw_store_task_filter_cb_area);

        //控件设置监听
        tv_company.setOnClickListener(this);
        tv_task_name.setOnClickListener(this);
        tv_target.setOnClickListener(this);
        tv_period.setOnClickListener(this);
        tv_work_type.setOnClickListener(this);
        tv_store_tag.setOnClickListener(this);
        tv_company_type.setOnClickListener(this);
        tv_date.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        // Shows any end date already held in endDate when the popup is first built.
        tv_date.setText(endDate); //截止日期TextView设置

        // 判断是否升级ERP
        if (BaseTools.isOldErp()) {
            llyt_area.setVisibility(View.GONE);
        }

    }

    private void setListener() {
        // Created once and reused by the single DatePickerDialog.
        if (dateListener == null) {
            dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Month arrives zero-based and both parts are padded to two digits: month 2,
                    // day 5 gives "-03-05"; month 10, day 12 gives "-11-12".
                    tv_date.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-"
                            + (day > 9 ? day : "0" + day));
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);

                    // endDate is read back from the text just written, so it holds the same
                    // zero-padded year-month-day form.
                    endDate = tv_date.getText().toString();
                }
            };
        }

        // The dialog is built once with calendar's values at that moment; later openings rely on
        // the updateDate call in onClick.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(
                    this, DatePickerDialog.THEME_HOLO_LIGHT,
                    dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

}
