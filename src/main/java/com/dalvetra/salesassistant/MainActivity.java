/*
 * Hosts the app's main tab screen. It is a ViewPager of fragments driven by a bottom RadioGroup,
 * and it keeps the logged-in user's session and permission values in public static fields that
 * other screens read. onCreate copies the User passed in the "login" bundle into those statics.
 * Unless isOldErp is set, it then loads the dynamic host prefix and upload host from preferences
 * and either sends the user back to login or builds the tabs. initFragment fixes the page order,
 * and the two listeners translate between radio button ids and page indices in both directions, so
 * all three must agree on that order.
 */
package com.dalvetra.salesassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalvetra.salesassistant.activity.BaseActivity;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.domain.User;
import com.dalvetra.salesassistant.fragment.FragmentAnalyze;
import com.dalvetra.salesassistant.fragment.FragmentAnalyze2;
import com.dalvetra.salesassistant.fragment.FragmentAssistant;
import com.dalvetra.salesassistant.fragment.FragmentAssistant2;
import com.dalvetra.salesassistant.fragment.FragmentDataWatch;
import com.dalvetra.salesassistant.fragment.FragmentHomepage;
import com.dalvetra.salesassistant.fragment.FragmentMy;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.SPUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Session values shared across the app through static access. They are overwritten on each
     * onCreate that receives a login bundle and otherwise keep whatever they last held while the
     * process lives.
     */
    public static String companyId, userId, companyName, gsdm, acctCompanyId, acctCompanyName,
            loginName, realName, token, bigGsdm;
    /**
     * Copied straight from the User on login and read elsewhere; for example, isEffective is sent
     * with the account query in AccountHelpActivity.
     */
    public static int isEffective, isSystem, isSales, canShowCost, canShowAllocPrice, canPhoneNumber;
    /**
     * Business switches with defaults. Only the six read from the login's additional map are
     * replaced in this class, and only when that map is present; the attach_* flags and the others
     * keep the values set here unless other code assigns them.
     */
    public static int examine_way = 3,    //单据审核方式 -----0:关闭（可操作），1：先审核后生效，2：不允许操作, 3-允许操作，审核可单独进行
            attach_retail_order = -1,  //零售订单附件标识 -----0:关闭，1：开启，-1不展示
            attach_retail = -1,   //零售附件标识 ----- 0:关闭，1：开启，-1不展示
            attach_po = 1,  //门店进货订单附件标识 ----- 0:关闭，1：开启，-1不展示
            attach_retail_dp = -1, //附件展示 ------1:开启，-1：不开启
            attach_retail_price_apply = -1, //零售调价附件标识 ----- 0:关闭，1：开启，-1不展示
            attach_sale_receipt = -1, //验收单附件标识 ----- 0:关闭，1：开启，-1不展示
            attach_wsao = -1, //直营/加盟投诉 ----- 0:关闭，1：开启，-1不展示
            green_fruit_retail, retailSalerSelf, alloc_out_end, ware_amount,
            bluetooth_print, //是否用蓝牙打印 --- 0-否，1-是
            waso_update_business_date_tag = 1, //控制更新零售日期 0-不能修改，其余都可以
            sf_express, //是否开启顺丰 ---- 0:关闭，1：开启
            bill_field_config, //是否启用单据可编辑字段，0：不启用(则根据系统设置决定), 1：启用
            asd_songlian_upload_origin;    //0:文件服务器上传，
    /**
     * isDataWatch is true only while the data tab (page 2 in the new layout) is selected, and both
     * listeners keep it in step. isOldErp chooses the old four-page layout or the new five-page
     * one; it is read but never assigned here, so it stays false unless other code sets it.
     */
    public static boolean isDataWatch, isOldErp;


    /**
     * Pages in display order, filled by initFragment before the adapter is created.
     */
    private List<Fragment> list;

    /**
     * 管理数据板是否展示，1-展示，0-不展示
     */
    private static int dataBoard;
    private ViewPager mViewPage;
    /**
     * rbt_data is a tab only in the new layout; it is hidden in the old one or when the data board
     * is off.
     */
    private RadioButton rbt_homepage, rbt_assistant, rbt_data, rbt_analyze, rbt_my;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The bundle is present only when this screen is opened with the login extra; without it
        // the statics keep what they already hold.
        Bundle bundle = getIntent().getBundleExtra("login");
        if (bundle != null) {
            // The bundle must carry a serialized User under "user", because every field below is
            // read from it without a null check.
            User user = (User) bundle.getSerializable("user");
            gsdm = user.getGsdm();
            acctCompanyId = user.getAcctCompanyId();
            companyId = user.getCompanyId();
            userId = user.getId();
            token = user.getToken();
            companyName = user.getCompanyName();
            realName = user.getRealName();
            acctCompanyName = user.getAcctCompanyName();
            loginName = user.getLoginName();
            isEffective = user.getIsEffective();
            isSystem = user.getIsSystem();
            isSales = user.getIsSales();
            dataBoard = user.getDataBoard();
            canShowCost = user.getCanShowCost();
            bigGsdm = user.getBigGsdm();
            canShowAllocPrice = user.getCanShowAllocPrice();
            canPhoneNumber = user.getCanPhoneNumber();
            // Only these six switches come from the additional map; when the map is null they keep
            // their defaults or values from an earlier login.
            User.AdditionalMapBean map = user.getAdditionalMap();
            if (map != null) {
                examine_way = map.getExamine_way();
                green_fruit_retail = map.getGreen_fruit_retail();
                retailSalerSelf = map.getRetail_sale_self();
                alloc_out_end = map.getAlloc_out_end();
                ware_amount = map.getWare_amount();
                bluetooth_print = map.getBluetooth_print();
            }

            // The crash reporter user id is bigGsdm and loginName joined by a comma, and it is set
            // only when the build environment is PROD.
            if ("PROD".equals(BuildConfig.ENVIRONMENT)) {
                CrashReport.setUserId(user.getBigGsdm() + "," + user.getLoginName());
            }
        }

        // The new layout requires a host prefix from the "wx_unionid" preference file; the old
        // layout skips this check and builds the tabs directly.
        if (!isOldErp) {
            // Both hosts are stored in Constants for later requests; a missing key yields the
            // empty-string default.
            Constants.HOST_DYNAMIC_PREFIX = (String) SPUtils.get(this, "wx_unionid", "host_dynamic_prefix", "");
            Constants.UPLOAD_HOST = (String) SPUtils.get(this, "wx_unionid", "host_upload_attachment", "");
            // An empty prefix means there is no usable session. The user is sent to login in a
            // fresh task that clears this one, and both the "user" and the default preference
            // files are wiped. initView is not called, so no pages are set up.
            if (TextUtils.isEmpty(Constants.HOST_DYNAMIC_PREFIX)) {
                BaseTools.showToastCenter(getApplicationContext(), "登录失效,请重新登录！", Toast.LENGTH_SHORT);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SPUtils.clear(getApplicationContext(), "user");
                SPUtils.clear(getApplicationContext());
            } else {
                initView();
            }
        } else {
            initView();
        }
    }

    /**
     * Binds the tab views, builds the pages through initFragment and then wires both listeners, so
     * the list exists before the adapter receives it.
     */
    private void initView() {
        mViewPage = ((ViewPager) findViewById(R.id.viewpager_main));
        RadioGroup mRadioGroup = ((RadioGroup) findViewById(R.id.rdg_main));

        rbt_homepage = ((RadioButton) findViewById(R.id.rbt_main_homepage));
        rbt_assistant = ((RadioButton) findViewById(R.id.rbt_main_assistant));
        rbt_analyze = ((RadioButton) findViewById(R.id.rbt_main_analyze));
        rbt_my = ((RadioButton) findViewById(R.id.rbt_main_my));
        rbt_data = ((RadioButton) findViewById(R.id.rbt_main_data));
        // The shared back button from BaseActivity is hidden on the main screen.
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setVisibility(View.GONE);
        initFragment();

        BaseTools.initViewPagerScroll(mViewPage);
        FragmentManager fm = getSupportFragmentManager();
        MyPagerAdapter adapter = new MyPagerAdapter(fm, list);
        mViewPage.setAdapter(adapter);

        RadioGroupListener rdgListener = new RadioGroupListener();
        mRadioGroup.setOnCheckedChangeListener(rdgListener);

        ViewPagerListener pagerListener = new ViewPagerListener();
        mViewPage.addOnPageChangeListener(pagerListener);
        // A limit of 5 keeps up to five pages on each side of the current one alive, so with at
        // most five pages none is recreated when switching tabs.
        mViewPage.setOffscreenPageLimit(5);
        mViewPage.setCurrentItem(0);
        // Only the radio button is hidden when dataBoard is 0. FragmentDataWatch stays at index 2
        // in the new layout, so the indices of the later pages do not shift.
        if (isOldErp || dataBoard == 0) {
            rbt_data.setVisibility(View.GONE);
        } else {
            rbt_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * New layout order: 0 home, 1 Assistant2, 2 DataWatch, 3 Analyze2, 4 My. Old layout order: 0
     * home, 1 Assistant, 2 Analyze, 3 My. Both listeners hard-code these indices, so any change
     * here must be made there too.
     */
    public void initFragment() {
        list = new ArrayList<>();
        list.add(new FragmentHomepage());
        if (isOldErp) {
            list.add(new FragmentAssistant());
        } else {
            list.add(new FragmentAssistant2());
        }
        if (!isOldErp) {
            list.add(new FragmentDataWatch());
        }
        if (isOldErp) {
            list.add(new FragmentAnalyze());
        } else {
            list.add(new FragmentAnalyze2());
        }
        list.add(new FragmentMy());
    }


    /**
     * viewpage的adapter
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds the same list object built in initFragment; getItem returns the stored instance
         * for each position, and the count is 4 or 5.
         */
        private List<Fragment> list;

        public List<Fragment> getList() {
            return list;
        }

        MyPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

    }

    /**
     * 控制tab页的移动
     */
    private class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Maps the checked button to its page; passing false switches pages without the sliding
         * animation. The old layout has no data button, so analyze is index 2 there but 3 in the
         * new layout.
         */
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
            if (isOldErp) {
                switch (id) {
                    case R.id.rbt_main_homepage:
                        mViewPage.setCurrentItem(0, false);
                        break;
                    case R.id.rbt_main_assistant:
                        mViewPage.setCurrentItem(1, false);
                        break;
                    case R.id.rbt_main_analyze:
                        mViewPage.setCurrentItem(2, false);
                        break;
                    case R.id.rbt_main_my:
                        mViewPage.setCurrentItem(3, false);
                        break;
                }
            } else {
                // Cleared first so that only selecting the data button leaves it true.
                isDataWatch = false;
                switch (id) {
                    case R.id.rbt_main_homepage:
                        mViewPage.setCurrentItem(0, false);
                        break;
                    case R.id.rbt_main_assistant:
                        mViewPage.setCurrentItem(1, false);
                        break;
                    case R.id.rbt_main_data:
                        isDataWatch = true;
                        mViewPage.setCurrentItem(2, false);
                        break;
                    case R.id.rbt_main_analyze:
                        mViewPage.setCurrentItem(3, false);
                        break;
                    case R.id.rbt_main_my:
                        mViewPage.setCurrentItem(4, false);
                        break;
                }
            }
        }
    }

    /**
     * viewPage切换监听器
     */
    private class ViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Reverse of RadioGroupListener: it checks the button for the page swiped to. Checking
         * fires RadioGroupListener, which asks for the page already showing, so the tab and the
         * page stay in agreement.
         */
        @Override
        public void onPageSelected(int index) {
            if (isOldErp) {
                switch (index) {
                    case 0:
                        rbt_homepage.setChecked(true);
                        break;
                    case 1:
                        rbt_assistant.setChecked(true);
                        break;
                    case 2:
                        rbt_analyze.setChecked(true);
                        break;
                    case 3:
                        rbt_my.setChecked(true);
                        break;
                }
            } else {
                isDataWatch = false;
                switch (index) {
                    case 0:
                        rbt_homepage.setChecked(true);
                        break;
                    case 1:
                        rbt_assistant.setChecked(true);
                        break;
                    case 2:
                        isDataWatch = true;
                        rbt_data.setChecked(true);
                        break;
                    case 3:
                        rbt_analyze.setChecked(true);
                        break;
                    case 4:
                        rbt_my.setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Back on the main screen sends the whole task to the background instead of finishing this
     * activity, so the session and the loaded pages survive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
