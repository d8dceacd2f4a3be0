/*
 * Runs a sales data dashboard: a title bar showing the company name, query date and weekday, above
 * a TabLayout bound to a ViewPager with five page slots. Once the view exists and the fragment is
 * visible, AllMenuTask fetches the user's menu list off the main thread. On success it swaps the
 * placeholder pages for real data pages, either all five or only those whose menu names match, and
 * then builds the tabs. Tapping the title opens a date picker, or a company help dialog on tab
 * index 3. A picked date, or a company-change MessageEvent received while started, is forwarded to
 * the current page through conditionSearch.
 */
package com.dalvetra.salesassistant.fragment;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据看板
 */
public class FragmentDataWatch extends FragmentMyLazy implements View.OnClickListener {

    /**
     * Argument keys written by newInstance; onCreate checks for arguments but reads neither key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so the last chosen date is shared by every instance; kept in yyyy-MM-dd form by both
     * initView and onDateSet.
     */
    public static String queryDate;//查询日期
    private TextView tv_title;
    /**
     * companyName is fixed from MainActivity at init, while the Inventory pair starts equal to it
     * and is replaced by company-change events; tab 3's title shows companyNameInventory.
     */
    private String companyName, companyCodeInventory, companyNameInventory;

    private View view;
    private boolean isPrepared;
    /**
     * Set only when the menu request succeeds, so a failed load is retried the next time lazyLoad
     * passes its guards.
     */
    private boolean mHasLoadedOnce;
    private static final String FRAGMENT_TAG = "HelpDialog";
    /**
     * Holds the last picked day, so reopening the picker starts on that day instead of today.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * 帮助提示 Fragment
     */
    private FragmentHelpCompany fragmentHelpCompany;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private String[] mTabTitles;
    /**
     * Five slots indexed like the tabs; they start as BlankFragment placeholders and onPostExecute
     * may overwrite them.
     */
    private LazyLoadBaseFragment[] mFragmentArrays;

    /**
     * Updated by the tab listener; decides which page receives conditionSearch and whether a title
     * tap opens help or the date picker.
     */
    private int currentPosition;

    public static FragmentDataWatch newInstance(String param1, String param2) {
        FragmentDataWatch fragment = new FragmentDataWatch();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentDataWatch() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached across view re-creations; a reused view must be detached
        // from its old parent first, or adding it to the new container throws
        // IllegalStateException.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_data_watch, container, false);
            initView(view);
        }else {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        // isPrepared must be true before lazyLoad, since lazyLoad returns early without it.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    private void initView(View view) {
        //初始化变量
        companyName = companyNameInventory = MainActivity.companyName;
        //标题
        tv_title = (TextView) view.findViewById(R.id.common_tv_title);
        // 不需要显示 返回键
        ImageButton ibtn_back = ((ImageButton) view.findViewById(R.id.common_ibtn_back));
        ibtn_back.setVisibility(View.GONE);
        //添加监听器
        tv_title.setOnClickListener(this);

        //设置当前日期
        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        // The title is companyName, the date, then the weekday in parentheses; the tab listener
        // and onDateSet rebuild the same format.
        String weekDays = FormatUtils.dateToWeek(queryDate);
        tv_title.setText(companyName + queryDate +"("+ weekDays +")");

        //切换页
        mTabLayout = (TabLayout) view.findViewById(R.id.data_watch_tab);
        mViewPager = (ViewPager)view.findViewById(R.id.data_watch_vp);

        // The adapter pairs these titles with mFragmentArrays by index.
        mTabTitles = getResources().getStringArray(R.array.data_watch_tabs);
        //切换数据
        mFragmentArrays = new LazyLoadBaseFragment[5];

        // Placeholders keep every slot non-null, so a page the menu does not grant still has a
        // fragment behind its tab.
        mFragmentArrays[0] = BlankFragment.newInstance(null, null);
        mFragmentArrays[1] = BlankFragment.newInstance(null, null);
        mFragmentArrays[2] = BlankFragment.newInstance(null, null);
        mFragmentArrays[3] = BlankFragment.newInstance(null, null);
        mFragmentArrays[4] = BlankFragment.newInstance(null, null);

        //获取日历实例，用于日期选择会默认显示的日期
        calendar = Calendar.getInstance();

    }

    //准备完成且可见时只加载一次
    @Override
    protected void lazyLoad() {
        // Loads only once the view exists, the fragment is visible and no earlier load has
        // succeeded.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        //查询关联菜单
        AllMenuTask allMenuTask = new AllMenuTask();
        // A new task is created per call, since an AsyncTask instance can be executed only once.
        allMenuTask.execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == tv_title.getId()) {
            // Index 3 is the inventory page in onPostExecute, where the title chooses a company
            // rather than a date.
            if (currentPosition == 3) {
                if (fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getFragmentManager(), FRAGMENT_TAG);
            } else {
                // Must run before the dialog is used: on the first tap datePickerDialog is still
                // null until setListener builds it.
                setListener();
                //显示DatePickerDialog组件
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        }
    }

    /**
     *  初始化日期对话框对象，并为它注册一个日期设置事件监听器
     */
    private void setListener() {
        // Listener and dialog are each built once and then reused, so later taps only reposition
        // the dialog through updateDate.
        if (dateListener == null) {
            dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    /* 用户改变日期时使该Textview显示当前日期 */
                    queryDate = year + "-" + (monthOfYear + 1 > 9 ? monthOfYear + 1 : ("0" + (monthOfYear + 1))) + "-"
                            + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth));
                    //当前时间也要相应改变，当再次点击选择日期时，显示选择的日期
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // queryDate is zero-padded above with a 1-based month: monthOfYear 0 becomes
                    // "01" and dayOfMonth 7 becomes "07", giving the yyyy-MM-dd form that initView
                    // also passes to dateToWeek.
                    String weekDays = FormatUtils.dateToWeek(queryDate);
                    tv_title.setText(companyName + queryDate +"("+ weekDays +")");

                    //根据查询日期更新数据
                    mFragmentArrays[currentPosition].conditionSearch(null);
                }
            };
        }
        // Created with the calendar's day at first use; onClick later calls updateDate to show the
        // last chosen day.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(getActivity(),
                    DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so company-change events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart so the default bus keeps no reference to a stopped fragment.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        // Every event is expected to carry at least two strings, and COMPANY_HELP_CODE needs a
        // third holding the company name; fewer throws here.
        String id = messageEvent.getStrings()[0];
        // Index 0 is the company id and index 1 the company code, both sent on to the page below.
        String companyCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        // Only COMPANY_HELP_CODE is handled; any other code is ignored.
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                //更换公司
                tv_title.setText(messageEvent.getStrings()[2]);
                companyCodeInventory = companyCode;
                companyNameInventory = messageEvent.getStrings()[2];

                Map<String, String> value = new HashMap<>();
                value.put("companyId", id);
                value.put("companyCode", companyCodeInventory);
                value.put("companyName", companyNameInventory);
                // The title now shows only the company name, without the date, and just the
                // current page is asked to reload with these three keys.
                mFragmentArrays[currentPosition].conditionSearch(value);
                break;
            default:
                break;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so the loading
     * dialog covers the whole request and the fragment array is only changed on the main thread.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;
        private final List<Menu> menuList = new ArrayList<>();
        private LoadingDialog loadingDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The business data object is sent empty; the user and company come from the
                // sysparams built below.
                JSONObject data = new JSONObject();
                JSONObject sysObject = new JSONObject();

                sysObject.put("bigGsdm", MainActivity.gsdm);
                sysObject.put("gsdm", MainActivity.gsdm);
                sysObject.put("platform", "003");
                sysObject.put("token", MainActivity.token);
                sysObject.put("userid", MainActivity.userId);


                JSONObject bizObject = new JSONObject();
                bizObject.put("data", data);

                JSONObject requestObject = new JSONObject();
                requestObject.put("requrl", "user/getMenuList");
                requestObject.put("bizparams", bizObject);
                requestObject.put("sysparams", sysObject);

                String responseStr = OkHttpUtils.post(1, requestObject.toString());
                JSONObject jsonObject = new JSONObject(responseStr);
                // A resultcode other than 200 keeps the server's resultmsg; any exception
                // (network, JSON or Gson) leaves mResultMsg null and returns false.
                if (jsonObject.getInt("resultcode") == 200) {
                    JSONObject returnObj = jsonObject.getJSONObject("returndata");
                    JSONArray dataArray = returnObj.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject menuArray = dataArray.getJSONObject(i);
                        // Each array element is re-serialized and mapped to a Menu through Gson.
                        menuList.add(GsonUtils.gsonToBean(menuArray.toString(), Menu.class));
                    }
                    return true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismissed first in every branch, so the dialog never outlives the request.
            loadingDialog.dismiss();
            if (success) {
                // Set before the empty-list check, so an empty menu list still counts as loaded
                // and is not re-requested.
                mHasLoadedOnce = true;
                // isSystem equal to 1 gets all five pages without checking the menu list.
                if (MainActivity.isSystem == 1) {
                    mFragmentArrays[0] = FragmentDataHomepage.newInstance(null, null);
                    mFragmentArrays[1] = FragmentDataSales.newInstance(null, null);
                    mFragmentArrays[2] = FragmentDataProducts.newInstance(null, null);
                    mFragmentArrays[3] = FragmentDataInventory.newInstance(null, null);
                    mFragmentArrays[4] = FragmentDataProfit.newInstance(null, null);
                } else {

                    // With no menus the method returns before initTabs, so the pager gets no
                    // adapter and no tabs appear.
                    if (menuList.size() == 0) {
                        BaseTools.showToast(getActivity(), "无数据", Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // Names must match exactly; a slot whose name is absent keeps its
                        // BlankFragment, and a repeated name just replaces that slot again.
                        for (Menu menu : menuList) {
                            String name = menu.getMenuName();
                            if ("数据看板-首页".equals(name)) {
                                mFragmentArrays[0] = FragmentDataHomepage.newInstance(null, null);
                            }
                            if ("数据看板-销售".equals(name)) {
                                mFragmentArrays[1] = FragmentDataSales.newInstance(null, null);
                            }
                            if ("数据看板-商品".equals(name)) {
                                mFragmentArrays[2] = FragmentDataProducts.newInstance(null, null);
                            }
                            if ("数据看板-库存".equals(name)) {
                                mFragmentArrays[3] = FragmentDataInventory.newInstance(null, null);
                            }
                            if ("数据看板-利润".equals(name)) {
                                mFragmentArrays[4] = FragmentDataProfit.newInstance(null, null);
                            }
                        }
                    }
                }

                initTabs();
            } else {
                // An empty message means an exception or a response without resultmsg, so a
                // generic error toast is shown.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Tabs切换
     */
    private void initTabs() {
        //View pager
        //把每一页的数据放到viewpager中；
        mViewPager.setOffscreenPageLimit(5);
        // The child manager is used because the pages live inside this fragment rather than
        // directly in the activity.
        FragmentManager fm = getChildFragmentManager();
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles);

        mViewPager.setAdapter(adapter);
        //TabLayout
        //Tab与Viewpager是关联的，Tab切换了也会切换到对应的viewpager
        mTabLayout.setupWithViewPager(mViewPager);
        // Keeps currentPosition and the title in step with the selected tab; onClick and
        // conditionSearch depend on that index.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //不要加动画
                currentPosition = tab.getPosition();
                // Passing false switches pages without the scroll animation.
                mViewPager.setCurrentItem(tab.getPosition(), false);
                // Tab 3 shows only the inventory company name; every other tab rebuilds the date
                // title from the static queryDate.
                switch (currentPosition) {
                    case 3:
                        tv_title.setText(companyNameInventory);
                        break;
                    default:
                        tv_title.setText(companyName+ queryDate +"("+ FormatUtils.dateToWeek(queryDate) +")");
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

}
