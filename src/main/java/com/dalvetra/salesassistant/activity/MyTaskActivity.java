/*
 * Shows the user's tasks in two tabs, current and history, and lets the user narrow them with a
 * search box and a filter panel. Filter choices are kept in public fields on the activity. Help
 * dialogs' picks arrive as MessageEvent through EventBus while the activity is started, the task
 * picker's pick comes back through onActivityResult, and the date picker writes endDate. Search,
 * confirm and reset all go through onNextOperating, which records the mode in tag and calls
 * fuzzySearch, conditionSearch or reset on the fragment of the tab now shown. The panel's views
 * exist only once the panel has been opened.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.dalvetra.salesassistant.fragment.FragmentHelpGoalType;
import com.dalvetra.salesassistant.fragment.FragmentHelpStoreTag;
import com.dalvetra.salesassistant.fragment.FragmentHelpWorkGoal;
import com.dalvetra.salesassistant.fragment.FragmentHelpWorkPeriod;
import com.dalvetra.salesassistant.fragment.FragmentHelpWorkType;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentMyTask;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyTaskActivity extends BaseActivity {
    public EditText et_search;
    /**
     * Index 0 is the current-task tab and index 1 the history tab; both arrays go to the adapter
     * together, so they must keep the same length and order.
     */
    private Fragment[] mFragmentArrays = new Fragment[2];
    private String[] mTabTitles = new String[2];
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager;
    private TextView tv_filter;
    private PopupWindow mPopupWindow;
    private View rootView;

    //筛选面板的控件
    private TextView tv_date;
    private TextView tv_company;
    private TextView tv_company_type;
    private TextView tv_task_name;
    private TextView tv_work_type;
    private TextView tv_period;
    private TextView tv_target;
    private TextView tv_store_tag;
    private TextView tv_goal_type;
    private Button btn_reset;
    private Button btn_confirm;
    private CheckBox cb_area;

    /**
     * The last search mode run: 1 for a text search, 2 for a confirmed filter, 0 after reset or
     * before any search.
     */
    public int tag;
    public String companyId;
    public String companyTypeId;
    public String workId;
    public String workCycle;
    public String storeTag;
    public String workTypeId;
    public String workGoal;
    public String endDate;
    public String fuzzyMatchStr;
    public String companyCode;
    /**
     * Set only when the filter is confirmed: 1 if the area checkbox is checked, else 0.
     */
    public int channelTag;
    /**
     * The default "1" pairs with the label 按门店, which initPopupWindow sets and reset restores.
     */
    public String goalType = "1";

    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Holds the date the picker opens on; onDateSet updates it, and reset replaces it with today.
     */
    private Calendar calendar;
    /**
     * Each help dialog is created on first use and kept, so later taps reopen the same instance.
     */
    private FragmentHelpWorkGoal fragmentHelpWorkGoal;
    private FragmentHelpWorkPeriod fragmentHelpWorkPeriod;
    private FragmentHelpWorkType fragmentHelpWorkType;
    private FragmentHelpStoreTag fragmentHelpStoreTag;
    private FragmentHelpCompanyType fragmentHelpCompanyType;
    private FragmentHelpCompany fragmentHelpCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_task);
        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("任务");

        mTabTitles[0] = getString(R.string.my_task_tasking);
        mTabTitles[1] = getString(R.string.my_task_history_task);

        // The first argument follows the tab order, 0 for the current tab and 1 for the history
        // tab; both get -1 as the second.
        mFragmentArrays[0] = FragmentMyTask.newInstance(0, -1);
        mFragmentArrays[1] = FragmentMyTask.newInstance(1, -1);

        mTabLayout = findViewById(R.id.common_tab);
        mViewPager = findViewById(R.id.common_vp);

        TextView tv_name = findViewById(R.id.my_task_tv_name);
        // The header reads static fields on MainActivity, so those must be filled before this
        // screen opens.
        tv_name.setText(MainActivity.realName + "(" + MainActivity.companyName + ")");

        FragmentManager fm = getSupportFragmentManager();
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));

        mTabLayout.setupWithViewPager(mViewPager);

        ImageButton ibtn_scan = findViewById(R.id.common_search_ibtn_scan);
        et_search = findViewById(R.id.common_search_et_input);
        tv_filter = findViewById(R.id.common_search_tv_filter);
        ibtn_scan.setVisibility(View.GONE);
        // Only the filter text gets the listener here; the panel's own views get it when the panel
        // is built.
        tv_filter.setOnClickListener(this);

        calendar = Calendar.getInstance();

        et_search.setHint("任务名称/统计指标");
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Only the search action or IME_NULL is handled, IME_NULL only when a KeyEvent is
                // present; the soft keyboard's search action has none and counts as ACTION_UP.
                // ACTION_UP with non-empty text runs the search. Any other key action only
                // consumes the event, so the search does not run twice for one key press.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (null != event || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                String inputSearch = et_search.getText().toString();
                                // With empty text, flag stays false, so the action is not consumed
                                // and no search runs.
                                if (TextUtils.isEmpty(inputSearch)) {
                                    break;
                                }
                                //刷新任务列表
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // Mode 1 runs a text-only search on the tab now shown.
                                onNextOperating(1, inputSearch);
                                flag = true;
                                break;
                            default:
                                flag = true;
                                break;
                        }
                    }
                }
                return flag;
            }
        });
        // The activity is the TextWatcher, so afterTextChanged below keeps fuzzyMatchStr in step
        // with the box.
        et_search.addTextChangedListener(this);

        // The filter date starts as today in yyyy-MM-dd, the same format onDateSet writes.
        endDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        // The company filter defaults to the user's own company; reset restores this value.
        companyId = MainActivity.companyId;
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // Empty text is stored as null, not as an empty string.
        if (TextUtils.isEmpty(s.toString())) {
            fuzzyMatchStr = null;
        } else {
            fuzzyMatchStr = s.toString();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so events posted while the activity is
        // stopped are not received here.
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
            // The popup must exist before showAsDropDown, so getPopupWindowInstance builds it on
            // the first tap.
            getPopupWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);
        } else if (id == R.id.ppw_store_task_filter_tv_date) {
            setListener();
            // The dialog is created only once, so each opening resets it to calendar, the last
            // picked date or today after a reset.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else if (id == R.id.ppw_store_task_filter_tv_company) {
            if (null == fragmentHelpCompany) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            // Every help dialog is shown under the same fragment tag.
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_name) {
            Intent it = new Intent(this, TaskHelpActivity.class);
            // onActivityResult checks only resultCode, not this request code 0.
            startActivityForResult(it, 0);
        } else if (id == R.id.ppw_store_task_filter_tv_target) {
            if (null == fragmentHelpWorkGoal) {
                fragmentHelpWorkGoal = FragmentHelpWorkGoal.newInstance(null, null);
            }
            fragmentHelpWorkGoal.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_period) {
            if (null == fragmentHelpWorkPeriod) {
                fragmentHelpWorkPeriod = FragmentHelpWorkPeriod.newInstance(null, null);
            }
            fragmentHelpWorkPeriod.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_category) {
            if (null == fragmentHelpWorkType) {
                fragmentHelpWorkType = FragmentHelpWorkType.newInstance(null, null);
            }
            fragmentHelpWorkType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_store_tag) {
            if (null == fragmentHelpStoreTag) {
                fragmentHelpStoreTag = FragmentHelpStoreTag.newInstance(null, null);
            }
            fragmentHelpStoreTag.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_type) {
            if (null == fragmentHelpCompanyType) {
                fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
            }
            fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_store_task_filter_tv_goal_type) {
            // Unlike the other help dialogs, the goal-type dialog is created anew on each tap.
            FragmentHelpGoalType fragmentHelpGoalType = FragmentHelpGoalType.newInstance(null, null);
            fragmentHelpGoalType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_filter_btn_reset) {
            //重置（search框、company、name、target、category清空）
            // 日期置为当前时间
            et_search.setText(null);
            mPopupWindow.dismiss();
            // A fresh Calendar makes the next picker open on today, since onClick reads it before
            // each show.
            calendar = Calendar.getInstance();
            endDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
            tv_date.setText(endDate);
            tv_company.setText(null);
            tv_task_name.setText(null);
            tv_target.setText(null);
            tv_period.setText(null);
            tv_work_type.setText(null);
            tv_store_tag.setText(null);
            tv_company_type.setText(null);
            tv_goal_type.setText("按门店");
            /// 恢复默认值
            companyId = MainActivity.companyId;
            // Clearing the box above has already nulled fuzzyMatchStr through afterTextChanged;
            // onNextOperating(3, null) nulls it again.
            fuzzyMatchStr = null;
            companyTypeId = null;
            workId = null;
            workCycle = null;
            storeTag = null;
            workTypeId = null;
            workGoal = null;
            companyCode = null;
            channelTag = 0;
            goalType = "1";
            // Unchecking the box means the next confirm sets channelTag to 0.
            cb_area.setChecked(false);
            // Mode 3 sets tag to 0 and asks the shown tab's fragment to reset.
            onNextOperating(3, null);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            //确认
            mPopupWindow.dismiss();
            // The checkbox is read only here, so ticking it has no effect until Confirm is
            // pressed.
            if (cb_area.isChecked()) {
                channelTag = 1;
            } else {
                channelTag = 0;
            }
            // Confirm takes whatever is in the search box, even text never submitted with the
            // search key.
            String inputSearch = et_search.getText().toString();
            onNextOperating(2, inputSearch);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event carries at least three strings: [0] the id, [1] a secondary value (used as
        // companyCode for a company), and [2] the display text. The code selects which filter is
        // set. Unknown codes are ignored.
        String id = messageEvent.getStrings()[0];
        String str = messageEvent.getStrings()[1];
        String showText = messageEvent.getStrings()[2];
        int code = messageEvent.getCode();
        // Each case sets one filter's label and field. A later event with the same code overwrites
        // the earlier pick.
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // tv_company and the other labels exist only after initPopupWindow, so these
                // events must arrive only after the panel has been built.
                tv_company.setText(showText);
                companyId = id;
                companyCode = str;
                break;
            case Constants.WORK_GOAL_HELP_CODE:
                tv_target.setText(showText);
                workGoal = id;
                break;
            case Constants.WORK_PERIOD_HELP_CODE:
                tv_period.setText(showText);
                workCycle = id;
                break;
            case Constants.WORK_TYPE_HELP_CODE:
                tv_work_type.setText(showText);
                workTypeId = id;
                break;
            case Constants.STORE_TAG_HELP_CODE:
                tv_store_tag.setText(showText);
                storeTag = id;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE:
                tv_company_type.setText(showText);
                companyTypeId = id;
                break;
            case Constants.GOAL_TYPE_HELP_CODE:
                tv_goal_type.setText(showText);
                goalType = id;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the task picker's result is handled. The extra "task" holds [0] the task id and [1]
        // its display name.
        if (resultCode == Constants.TASK_NAME_HELP_CODE) {
            // When resultCode matches, data is read without a null check, so the picker must
            // return an Intent with that result.
            String[] strings = data.getStringArrayExtra("task");
            if (null != strings) {
                tv_task_name.setText(strings[1]);
                workId = strings[0];
            }
        }
    }

    /**
     * Only the fragment of the tab now shown is searched; the other tab keeps its earlier results.
     * A flag other than 1, 2 or 3 only sets fuzzyMatchStr.
     */
    private void onNextOperating(int flag, String inputSearch) {
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        // The cast requires the adapter's item at the current page to be a FragmentMyLazy.
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());

        // This overwrites the value afterTextChanged stored, so a confirm with an empty box leaves
        // an empty string here rather than null.
        fuzzyMatchStr = inputSearch;
        if (flag == 1) {
            tag = 1;
            fragmentMyLazy.fuzzySearch(inputSearch);
        } else if (flag == 2) {
            tag = 2;
            Map<String, String> value = new HashMap<>();
            value.put("inputSearch", inputSearch);
            // The map holds only the search text under "inputSearch".
            fragmentMyLazy.conditionSearch(value);
        } else if (flag == 3) {
            tag = 0;
            fragmentMyLazy.reset();
        }
    }

    /**
     * Builds the popup on first use. If it is already showing it is dismissed, and the caller's
     * showAsDropDown then shows it again.
     */
    private void getPopupWindowInstance() {
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    //初始化弹窗的布局
    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_store_task_search_filter, null);
        rootView = findViewById(R.id.store_task_container);
        // The height is the container's height less the filter bar, tabs and title, read once when
        // the panel is built. For example 1800 - 120 - 100 - 140 gives 1440 pixels.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_filter.getHeight() - mTabLayout.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        // Outside-touchable and focusable let a tap outside the panel, or the back key, close it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tv_company = contentView.findViewById(R.id.ppw_store_task_filter_tv_company);
        tv_task_name = contentView.findViewById(R.id.ppw_store_task_filter_tv_name);
        tv_target = contentView.findViewById(R.id.ppw_store_task_filter_tv_target);
        tv_period = contentView.findViewById(R.id.ppw_store_task_filter_tv_period);
        tv_work_type = contentView.findViewById(R.id.ppw_store_task_filter_tv_category);
        tv_date = contentView.findViewById(R.id.ppw_store_task_filter_tv_date);
        tv_store_tag = contentView.findViewById(R.id.ppw_store_task_filter_tv_store_tag);
        tv_company_type = contentView.findViewById(R.id.ppw_store_task_filter_tv_type);
        btn_reset = contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = contentView.findViewById(R.id.ppw_filter_btn_confirm);
        LinearLayout llyt_area = contentView.findViewById(R.id.ppw_store_task_filter_llyt_area);
        cb_area = contentView.findViewById(R.id.ppw_store_task_filter_cb_area);
        LinearLayout llyt_goal_type = contentView.findViewById(R.id.ppw_filter_llyt_goal_type);
        tv_goal_type = contentView.findViewById(R.id.ppw_store_task_filter_tv_goal_type);

        // The goal-type row is made visible here for this screen.
        llyt_goal_type.setVisibility(View.VISIBLE);

        tv_company.setOnClickListener(this);
        tv_task_name.setOnClickListener(this);
        tv_target.setOnClickListener(this);
        tv_period.setOnClickListener(this);
        tv_work_type.setOnClickListener(this);
        tv_store_tag.setOnClickListener(this);
        tv_company_type.setOnClickListener(this);
        tv_date.setOnClickListener(this);
        tv_goal_type.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        // The date label shows endDate as it stands when the panel is first built.
        tv_date.setText(endDate);
        // For the old ERP the area row is hidden, so the user cannot tick the area checkbox.
        if (BaseTools.isOldErp()) {
            llyt_area.setVisibility(View.GONE);
        }

        tv_goal_type.setText("按门店");
    }

    //筛选面板中【日期】部分的设定
    private void setListener() {
        // The listener and dialog are each created once and reused on every later date tap.
        if (null == dateListener) {
            dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // month is zero-based and both parts get a leading zero below 10, so month 8
                    // and day 7 give "-09-07" after the year.
                    tv_date.setText(new StringBuilder().append(year).append("-")
                            .append((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
                            .append("-")
                            .append(day > 9 ? day : "0" + day)
                            .toString());
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, day);
                    // endDate is taken from the label so it keeps the yyyy-MM-dd format.
                    endDate = tv_date.getText().toString();
                }
            };
        }
        if (null == datePickerDialog) {
            // The first opening starts on calendar's date at that moment; later openings rely on
            // updateDate in onClick.
            datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener, calendar.get
                    (Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }
}
