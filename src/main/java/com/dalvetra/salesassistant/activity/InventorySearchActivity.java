/*
 * Runs the inventory search screen: four tabbed pages in a swipe-disabled ViewPager share one
 * search box, a scan button and a filter popup. Typed text, scan results, filter confirm and
 * filter reset all go through onNextOperating, which calls fuzzySearch, conditionSearch or reset
 * on the current page's FragmentMyLazy. Filter values come back from help dialogs as EventBus
 * MessageEvents handled on the main thread, which fill the public filter fields and the popup
 * labels. The popup is inflated on the first filter tap, and most event cases write to its views
 * without a null check. The bus registration in onCreate is undone in onDestroy.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentGoods;
import com.dalvetra.salesassistant.fragment.FragmentHelpAcctCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductVersion;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.fragment.FragmentImei;
import com.dalvetra.salesassistant.fragment.FragmentImeiTrack;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentWarehouseInventory;
import com.dalvetra.salesassistant.fragment.RightDialogFragment;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as click listener for the header back button, the search bar and every popup control;
 * onClick sorts them by view id, so a new control must both register this listener and get its own
 * case there.
 */
public class InventorySearchActivity extends BaseActivity {

    /**
     * Built once by initDatePickerDialog and reused afterwards; onClick moves it to the calendar's
     * date before each show.
     */
    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Holds the last picked date so the picker reopens on it; the popup reset replaces it with a
     * fresh instance holding the current time.
     */
    private Calendar calendar;
    /**
     * The popup views from here through tv_company stay null until initPopupWindow runs on the
     * first filter tap.
     */
    private EditText et_color;
    private EditText et_memory;
    private TextView tv_acctCompany;
    private TextView tv_date;
    private TextView tv_version;
    private TextView tv_model;
    private TextView tv_brand;
    private TextView tv_type;
    private TextView tv_inventory_type;
    private TextView tv_inventory;
    private TextView tv_company;
    /**
     * Created lazily and kept for the life of the activity, so filter labels and typed color or
     * memory survive between openings.
     */
    private PopupWindow mPopupWindow;

    /**
     * Stays null until a GO_TO_INVENTORYIMEI_CODE event stores the id at index 0 and the IMEI
     * string at index 1; getPassData hands out this same array.
     */
    private String[] passData;//从其他页面传来的值
    /*四个视图*/
    private String[] mTabTitles = new String[4];
    /**
     * Indexes match mTabTitles and the pager positions, so position 1 is the IMEI page that the
     * scan and warehouse-return paths jump to.
     */
    private Fragment[] mFragmentArrays = new Fragment[4];
    /*viewpager 和tablayout*/
    private ViewPager mViewPager;
    /**
     * Wired to the pager in setListener; its height is also subtracted when sizing the popup.
     */
    private TabLayout mTabLayout = null;
    public EditText et_search;
    private TextView tv_filter;

    /**
     * Filled only from a SEARCH_IMEI_FROM_WAREHOUSE result and cleared by the popup reset; the
     * other search paths leave it as it is.
     */
    public String productId;//Fragment1 跳转Fragment2的标志
    /**
     * Written by three paths: the warehouse help event, the IMEI jump event and a
     * SEARCH_IMEI_FROM_WAREHOUSE result. It is cleared when a new company is picked and on reset.
     */
    public String warehouseId;

    //标志(Fragment2根据不同的条件去加载不同的数据:成色,名字,搜索条件搜索)
    //搜索数据的标志 0:默认searchdata 1:inputSearch 2:conditionSearch
    public int tag = 0;

    /*单据条件查询封装的信息*/
    public String productCategoryCode;
    /**
     * Only shown in the popup's type label; the reset branch clears the label and the code but not
     * this name, so a popup inflated later still shows it.
     */
    public String productCategoryName;//产品类别名称
    /**
     * Set from the warehouse-type help event and sent under the same key in the condition map.
     */
    public String warehouseTypeId;//仓库或门店id
    public String warehouseName;//仓库名称
    /**
     * Filled from index 1 of the event strings, while the label shows index 2.
     */
    public String warehouseTypeName;
    public String companyId;//公司id
    public String companyName;//公司名称
    /**
     * Passed to RightDialogFragment so the warehouse-type choice is made against the selected
     * company.
     */
    public String companyCode;
    public String productBrandId;
    public String productName;
    public String productColor;
    public String productMemory;
    public String productVersionTypeId;
    public String productVersionTypeName;
    /**
     * Always a yyyy-MM-dd string: the current date, the caller's dateEnd extra, or the date
     * picker's padded output.
     */
    public String queryDate;//时间
    private ImageButton ibtn_scan;
    /**
     * Only this id goes into the condition map; acctCompanyName feeds the popup label alone.
     */
    public String acctCompanyId;
    public String acctCompanyName;
    /*是否来自数据看板*/
    public boolean isFromAsset;

    /**
     * Order matters: the adapter is installed in setListener before the intent's start page is
     * applied, and the bus is registered before any help dialog can post.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("库存查询");

        // Default date for condition searches; initPopupWindow sets it again unless the screen
        // came from the data board.
        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        /*初始化数据 4个标签*/
        mTabTitles[0] = getString(R.string.inventory_search_goods);
        mTabTitles[1] = getString(R.string.inventory_search_imei);
        mTabTitles[2] = getString(R.string.inventory_search_where);
        mTabTitles[3] = getString(R.string.inventory_search_other);
        /*4个标签对应的Fragment*/
        mFragmentArrays[0] = FragmentGoods.newInstance(0, null);
        mFragmentArrays[1] = FragmentImei.newInstance(1, null);
        mFragmentArrays[2] = FragmentImeiTrack.newInstance(2, null);
        mFragmentArrays[3] = FragmentWarehouseInventory.newInstance(3, null);

        /*初始化控件*/
        mTabLayout = (TabLayout) findViewById(R.id.ordering_tab);
        mViewPager = (ViewPager) findViewById(R.id.ordering_vp);
        ibtn_scan = ((ImageButton) findViewById(R.id.common_search_ibtn_scan));
        et_search = ((EditText) findViewById(R.id.common_search_et_input));
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        ibtn_scan.setVisibility(View.GONE);

        /*监听设置*/
        setListener();

        /*获取意图中的数据*/
        Intent intent = getIntent();
        // Missing extra means page 0; for example, 2 opens the IMEI tracking page without
        // animation.
        int setCurrentPage = intent.getIntExtra("setCurrentPage", 0);
        mViewPager.setCurrentItem(setCurrentPage, false);
        // Page 0 gets its hint here, the same hint onPageSelected gives pages 0 and 3.
        if (setCurrentPage == 0) {
            et_search.setHint(getString(R.string.search_box_prompt));
        }
        // Balanced by the unregister in onDestroy; a second register call on the same object would
        // make EventBus throw.
        EventBus.getDefault().register(this);

        /*用于日期选择*/
        calendar = Calendar.getInstance();

        /*如果来自数据看板的数据 包含公司,产品类别等信息*/
        boolean fromDataWatchInventory = intent.getBooleanExtra("fromDataWatchInventory", false);
        // The preset company and category become filters before the popup exists; initPopupWindow
        // copies companyName and productCategoryName into its labels.
        if (fromDataWatchInventory) {
            companyId = intent.getStringExtra("companyId");
            companyName = intent.getStringExtra("companyName");
            companyCode = intent.getStringExtra("companyCode");
            productCategoryCode = intent.getStringExtra("productCategoryCode");
            productCategoryName = intent.getStringExtra("productCategoryName");
            // Marks the state as a condition search so the pages treat the preset fields as active
            // filters.
            tag = 2;
        }
        isFromAsset = intent.getBooleanExtra("isFromAsset", false);
        if (isFromAsset) {//来自数据看板
            acctCompanyId = intent.getStringExtra("acctCompanyId");
            acctCompanyName = intent.getStringExtra("acctCompanyName");
            // The caller's end date replaces today's date, and because isFromAsset is true,
            // initPopupWindow keeps it.
            queryDate = intent.getStringExtra("dateEnd");
        }
    }

    /**
     * Wires the tabs, the pager and the search box; it must run after the views are found and
     * before setCurrentItem is used.
     */
    private void setListener() {
        // Called before the adapter is set, ahead of any page being shown.
        BaseTools.initViewPagerScroll(mViewPager);
        FragmentManager fm = getSupportFragmentManager();
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        // Builds the tabs from the adapter's titles; the extra listener below moves the pager
        // without animation when a tab is tapped.
        mTabLayout.setupWithViewPager(mViewPager);
        /*tablayout*/
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        /*viewpager*/
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change first shows both controls and clears the text, then the switch
                // hides what that page lacks: pages 0 and 3 lose the scan button, page 2 loses the
                // filter.
                ibtn_scan.setVisibility(View.VISIBLE);
                tv_filter.setVisibility(View.VISIBLE);
                // This clearing is why the IMEI jump in onMessageEvent writes the search text
                // again after switching pages.
                et_search.setText(null);
                switch (position) {
                    case 0:
                    case 3:
                        ibtn_scan.setVisibility(View.GONE);
                        et_search.setHint(getString(R.string.search_box_prompt));
                        break;
                    case 2:
                        tv_filter.setVisibility(View.GONE);
                        et_search.setHint(getString(R.string.search_box_prompt2));
                        break;
                    case 1:
                        et_search.setHint(getString(R.string.search_box_prompt3));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        /*扫一扫*/
        ibtn_scan.setOnClickListener(this);
        /*筛选*/
        tv_filter.setOnClickListener(this);

        // Runs a fuzzy search on the current page when the keyboard's search key or an Enter key
        // event is received.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandled = false;
                // IME_NULL is handled only when a KeyEvent is present; the soft keyboard's search
                // action has none and counts as ACTION_UP. Only ACTION_UP with non-empty text
                // starts a fuzzy search; any other key action is consumed so the search runs once
                // per key press.
                if ((actionId == R.id.search || actionId == EditorInfo.IME_NULL)
                        && (event != null || actionId == R.id.search)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String inputSearch = et_search.getText().toString();
                            // Empty text falls through with isHandled still false, so the editor
                            // action is left to default handling.
                            if (!TextUtils.isEmpty(inputSearch)) {
                                /*输入法隐藏*/
                                BaseTools.toggleSoftInput(getApplicationContext());
                                /*执行操作*/
                                onNextOperating(1, inputSearch);
                                // Only this path sets tag to 1, inside onNextOperating.
                                isHandled = true;
                            }
                            break;
                        default:
                            isHandled = true;
                            break;
                    }
                }
                return isHandled;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters after super.onDestroy so no more help-dialog events arrive after this screen
        // is gone.
        super.onDestroy();
        /*解除注册*/
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Cases starting with ppw_ belong to the popup and can only fire after initPopupWindow has
        // set this activity as their listener.
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                onBackPressed();
                break;
            case R.id.common_search_tv_filter:
                // Creates the popup on the first tap; on later taps it dismisses a popup that is
                // already showing, so it is shown again anchored under the filter text.
                getPopupWindowInstance();
                mPopupWindow.showAsDropDown(v, 0, 0);
                break;
            /*门店或仓库*/
            case R.id.ppw_inventory_search_filter_tv_compay:
                FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                // Picking a new company clears the warehouse and warehouse-type choice right away,
                // in both labels and fields; the new company arrives later through
                // COMPANY_HELP_CODE.
                tv_inventory.setText(null);
                warehouseName = null;
                warehouseId = null;
                tv_inventory_type.setText(null);
                warehouseTypeName = null;
                warehouseTypeId = null;
                break;
            case R.id.ppw_inventory_search_filter_tv_inventory:
                FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
                fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_inventory_search_filter_tv_acct_company:
                FragmentHelpAcctCompany fragmentHelpAcctCompany = FragmentHelpAcctCompany.newInstance(null, null);
                fragmentHelpAcctCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_inventory_search_filter_tv_inventory_type:
                /*选择类型*/
                String warehouseTypeIds = tv_inventory_type.getText().toString();
                // Sends the current company code and the current type label text as the dialog's
                // starting selection; the choice returns as WAREHOUSE_TYPE_HELP_CODE.
                RightDialogFragment fullDialogFragment = RightDialogFragment.newInstance(companyCode, warehouseTypeIds);
                fullDialogFragment.show(getSupportFragmentManager(), RightDialogFragment.class.getSimpleName());
                break;
            case R.id.ppw_inventory_search_filter_tv_type:
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
                // A new category makes brand and model stale, so both are cleared before the
                // choice comes back.
                tv_brand.setText(null);
                tv_model.setText(null);
                productName = null;
                productBrandId = null;
                break;
            case R.id.ppw_inventory_search_filter_tv_brand:
                // Brands are offered for the current category code, which may be null, and the
                // chosen model is dropped.
                FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
                fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
                tv_model.setText(null);
                productName = null;
                break;
            case R.id.ppw_inventory_search_filter_tv_model:
                // Opens the model picker with the chosen brand and category; started without a
                // result, so the model is expected back as MODEL_HELP_CODE.
                Intent it = new Intent(this, ModelHelpActivity.class);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productCategoryCode", productCategoryCode);
                startActivity(it);
                break;
            case R.id.ppw_inventory_search_filter_tv_version:
                FragmentHelpProductVersion fragmentHelpProductVersion = FragmentHelpProductVersion.newInstance(null, null);
                fragmentHelpProductVersion.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_inventory_search_filter_tv_date:
                initDatePickerDialog();
                // Moves the single reused dialog to the last chosen date, because its constructor
                // date only applies the first time it is built.
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            // Resets every filter field and label back to empty, sets the date to today, then
            // tells the current page to reset.
            case R.id.ppw_filter_btn_reset:
                /*重置*/
                et_search.setText(null);
                mPopupWindow.dismiss();
                // A fresh Calendar makes the next picker open on today instead of the old choice.
                calendar = Calendar.getInstance();
                queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                tv_date.setText(queryDate);

                tv_company.setText(null);
                tv_inventory.setText(null);
                tv_inventory_type.setText(null);

                tv_type.setText(null);
                tv_brand.setText(null);
                tv_model.setText(null);
                productName = null;
                productBrandId = null;
                // productCategoryName is left as it is, so only the label is cleared for the
                // category name.
                productCategoryCode = null;

                warehouseName = null;
                warehouseId = null;

                companyName = null;
                companyCode = null;
                companyId = null;

                warehouseTypeName = null;
                warehouseTypeId = null;

                acctCompanyId = null;
                productVersionTypeName = null;
                productVersionTypeId = null;


                productMemory = null;
                productColor = null;
                et_memory.setText(null);
                et_color.setText(null);

                tv_version.setText(null);
                tv_acctCompany.setText(null);
                productId = null;

                // Sets tag back to 0; page 2 gets no reset call, as onNextOperating shows.
                onNextOperating(3, null);
                break;
            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();
                // Any text in the search box is sent with the filters under the key inputSearch.
                String inputSearch = et_search.getText().toString();
                onNextOperating(2, inputSearch);
                break;
            case R.id.common_search_ibtn_scan:
                /*扫一扫*/
                if (!PermissionUtils.checkOpenCameraPermission(this)) {
                    // Request code 1 must match the case in onRequestPermissionsResult, which
                    // opens the scanner once the permission is granted.
                    PermissionUtils.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    Intent i = new Intent(this, CaptureActivity.class);
                    // Request code 0 is not checked on return; onActivityResult decides only by
                    // result code and data.
                    startActivityForResult(i, 0);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the failure toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, CaptureActivity.class);
                    startActivityForResult(i, 0);
                } else {
                    BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored, including a cancelled scan.
        if (data != null) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text goes into the search box on every page, but only pages 1 and 2
                // search at once; on pages 0 and 3 the user must submit it.
                String scanResult = data.getStringExtra("code");
                et_search.setText(scanResult);
                /*调到imei搜索或者串码跟踪*/
                int currentPage = mViewPager.getCurrentItem();
                // This path calls fuzzySearch directly without going through onNextOperating, so
                // tag keeps its old value.
                if (currentPage == 1 || currentPage == 2) {
                    MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
                    // Gets the current page's fragment from the adapter and casts it, so the cast
                    // fails unless that item is a FragmentMyLazy.
                    FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                    fragmentMyLazy.fuzzySearch(scanResult);
                }
            } else if (resultCode == Constants.SEARCH_IMEI_FROM_WAREHOUSE) {
                /*从其他页面返回,传的参数imei或Id*/
                productId = data.getStringExtra("productId");
                // With tag 2 and these ids set, the switch to the IMEI page below is animated, and
                // onPageSelected clears the search box.
                warehouseId = data.getStringExtra("warehouseId");
                tag = 2;
                /*跳转到imei*/
                mViewPager.setCurrentItem(1);
            }
        }
    }

    /**
     * @param flag        执行逻辑的标志(search,conditionSearch,reset)
     * @param inputSearch 模糊搜索
     */
    private void onNextOperating(int flag, String inputSearch) {
        // The page index is read once and decides which flags reach the fragment; flag 1 reaches
        // every page.
        int indexPage = mViewPager.getCurrentItem();
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        // The same adapter lookup as in onActivityResult; its result is used only for the chosen
        // branch.
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        if (flag == 1) {//模糊查询
            /*Fragment根据flag和模糊搜索去发请请求*/
            tag = 1;
            fragmentMyLazy.fuzzySearch(inputSearch);
        } else if (flag == 2) {//高级查询
            // Reads the popup's color and memory inputs, so this branch needs the popup inflated;
            // it is reached only from the confirm button, which lives in the popup.
            tag = 2;
            /*成色*/
            productColor = et_color.getText().toString();
            /*内存*/
            productMemory = et_memory.getText().toString();
            /*封装参数*/
            Map<String, String> value = new HashMap<>();
            // Unset filters go in as null values, which HashMap accepts, so all 16 keys are always
            // present.
            value.put("queryDate", queryDate);
            value.put("companyId", companyId);
            value.put("companyCode", companyCode);
            value.put("companyName", companyName);
            value.put("warehouseId", warehouseId);
            value.put("warehouseName", warehouseName);
            value.put("warehouseTypeId", warehouseTypeId);
            value.put("warehouseTypeName", warehouseTypeName);
            value.put("productCategoryCode", productCategoryCode);
            value.put("productBrandId", productBrandId);
            value.put("productName", productName);
            value.put("productColor", productColor);
            value.put("productMemory", productMemory);
            value.put("productVersionTypeId", productVersionTypeId);
            value.put("inputSearch", inputSearch);
            value.put("acctCompanyId", acctCompanyId);
            /*模糊搜索与高级搜索(仓库库存)*/
            switch (indexPage) {
                // Page 2 gets no condition search, yet tag has already been set to 2 above.
                case 0:
                case 1:
                case 3:
                    fragmentMyLazy.conditionSearch(value);
                    break;
            }
        } else if (flag == 3) {//重置
            // Like the condition branch, the page 2 case only changes tag.
            tag = 0;
            switch (indexPage) {
                case 0:
                case 1:
                case 3:
                    fragmentMyLazy.reset();
                    break;
            }
        }
    }

    /*初始化PopupWindow*/
    private void getPopupWindowInstance() {
        // The existing popup is kept, never rebuilt, so it keeps its labels and typed values
        // between showings.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            // Inflation waits for the first tap because the height below needs laid-out views.
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_inventory_search_filter, null);
        View rootView = findViewById(R.id.inventory_search_container);
        // Height fills the space under the search bar: for example, a root of 1920 px minus a
        // filter of 120, tabs of 144 and a title of 144 gives 1512 px.
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - tv_filter.getHeight() - mTabLayout.getHeight() - tv_title.getHeight());
        // Focusable plus outside-touchable lets taps outside dismiss it; the transparent
        // background is set so outside taps are received.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv_company = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_compay);
        tv_inventory = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_inventory);
        tv_inventory_type = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_inventory_type);
        tv_type = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_type);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_model);
        tv_version = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_version);
        et_color = (EditText) contentView.findViewById(R.id.ppw_inventory_search_filter_et_color);
        et_memory = (EditText) contentView.findViewById(R.id.ppw_inventory_search_filter_et_memory);
        tv_date = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_date);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        /*核算公司*/
        tv_acctCompany = (TextView) contentView.findViewById(R.id.ppw_inventory_search_filter_tv_acct_company);
        /*监听设置*/
        tv_company.setOnClickListener(this);
        tv_inventory.setOnClickListener(this);
        tv_inventory_type.setOnClickListener(this);
        tv_type.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        tv_version.setOnClickListener(this);
        tv_date.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_acctCompany.setOnClickListener(this);
        /*回显数据*/
        tv_inventory.setText(warehouseName);
        tv_company.setText(companyName);
        tv_type.setText(productCategoryName);
        tv_acctCompany.setText(acctCompanyName);

        /*如果来自数据看板使用外界传过来的时间*/
        if (!isFromAsset) {
            // The date is only moved to today on this first inflation; later openings keep
            // whatever the picker or reset left.
            queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        }
        // The label is set from queryDate, so it starts out matching the value sent in the
        // condition map.
        tv_date.setText(queryDate);
    }

    /**
     * 第三方框架解析
     * 此方法在主线程执行
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        /*0:id,1:code,2:name*/
        String id = messageEvent.getStrings()[0];
        // Indexes 0 to 2 are read with no length check, so every poster must send at least three
        // strings.
        String str = messageEvent.getStrings()[1];
        String showText = messageEvent.getStrings()[2];
        // The code picks which filter the event fills; an unknown code changes nothing.
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // All cases but the IMEI jump touch popup views such as tv_company and tv_type with
                // no null check, so they assume the popup was already inflated; the help dialogs
                // that post these codes are opened only from popup clicks.
                tv_company.setText(showText);
                /*公司id Code*/
                companyId = id;
                companyCode = str;
                companyName = showText;
                break;
            case Constants.INVENTORY_HELP_CODE:
                // The label shows the name at index 2, while warehouseName takes index 1.
                tv_inventory.setText(showText);
                /*仓库id 仓库code*/
                warehouseId = id;
                warehouseName = str;
                break;
            case Constants.TYPE_HELP_CODE:
                /*产品类别*/
                tv_type.setText(showText);
                productCategoryName = showText;
                // The category code is kept for the brand dialog and the model picker, which
                // filter by it.
                productCategoryCode = str;
                break;
            case Constants.BRAND_HELP_CODE:
                /*品牌*/
                tv_brand.setText(showText);
                // Only the id is kept; the brand name exists only in the label.
                productBrandId = id;
                break;
            case Constants.MODEL_HELP_CODE:
                /*型号*/
                tv_model.setText(showText);
                // Model has no separate id; the shown text is sent as productName.
                productName = showText;
                break;
            case Constants.ACCTCOMPANY_HELP_CODE:
                /*核算公司*/
                tv_acctCompany.setText(showText);
                acctCompanyId = id;
                acctCompanyName = showText;
                break;
            case Constants.WAREHOUSE_TYPE_HELP_CODE:
                /*仓库类型*/
                tv_inventory_type.setText(showText);
                warehouseTypeId = id;
                // Like the warehouse and version cases, the name field takes index 1 while the
                // label shows index 2.
                warehouseTypeName = str;
                break;
            case Constants.PRODUCT_VERSION_HELP_CODE:
                /*产品版本*/
                tv_version.setText(showText);
                productVersionTypeId = id;
                // The version id is sent in the condition map; this name field is not sent.
                productVersionTypeName = str;
                break;
            case Constants.GO_TO_INVENTORYIMEI_CODE:
                // Creates a new array on each jump, so a caller holding the array from getPassData
                // keeps the old values.
                passData = new String[2];
                // This case writes the search box twice on purpose: switching to page 1 fires
                // onPageSelected, which clears et_search, so the text is set again after
                // setCurrentItem. Dropping the second setText leaves the search bar empty after
                // the jump.
                passData[0] = id;
                passData[1] = str;
                /*来自串码跟踪fragment第一步,跳转到imei*/
                /*imei就是 str 所以直接设置*/
                et_search.setText(str);
                /*先设置 后更新*/
                mViewPager.setCurrentItem(1, false);
                /*切换页面会清空搜索栏,重新设置*/
                et_search.setText(str);
                /*顺便把仓库信息初始化*/
                warehouseName = showText;
                warehouseId = id;
                // The popup may not be inflated yet; if it is not, initPopupWindow shows
                // warehouseName later.
                if (tv_inventory != null) {
                    tv_inventory.setText(warehouseName);
                }
                break;
        }
    }

    /**
     * Builds the listener and the dialog once each; later calls return without change.
     */
    private void initDatePickerDialog() {
        if (dateListener == null) {
            dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // 更新TextView的日期
                    tv_date.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                    // The calendar follows each pick, so the next updateDate in onClick reopens on
                    // it.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    // Reading the label back keeps queryDate in the same zero-padded form: month
                    // index 2 with day 5 comes out as -03-05, and day 12 stays as 12.
                    queryDate = tv_date.getText().toString();
                }
            };
        }
        // The starting date comes from the calendar at build time; later moves come from
        // updateDate.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this,
                    DatePickerDialog.THEME_HOLO_LIGHT,
                    dateListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * 来自其他页面的数据
     */
    public String[] getPassData() {
        // Returns null until an IMEI jump event has arrived.
        return passData;
    }

    @Override
    public void onBackPressed() {
        // Ends the screen directly instead of running the superclass back handling.
        finish();
    }
}
