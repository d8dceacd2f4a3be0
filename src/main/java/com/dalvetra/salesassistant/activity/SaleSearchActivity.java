/*
 * Shows a paged, expandable list of sale records from a report endpoint. The user can narrow it by
 * serial-number text, a scanned code, or a drop-down filter panel. Picker dialogs deliver filter
 * choices through EventBus events, and picker screens deliver them through activity results. Those
 * choices sit in activity fields until the next load. A new search, from onNextOperating or the
 * scan branch of onActivityResult, resets paging, raises a load counter and starts a
 * SaleSearchTask, and scrolling to the bottom starts further tasks for later pages. Each task
 * posts the filters as JSON off the main thread, then appends rows to the shared list, updates the
 * totals and drops replies that a newer search has replaced.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SaleSearchAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.SaleInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpGroupType3;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductColor;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductType;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductVersion;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleTypeMultiChoice;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scroll handling and the isLoading, lastVisibleItem, totalItemCount, tv_title and ibtn_back
 * members are not declared here, so they come from BaseActivity. onCreate hands this activity to
 * el_goods as its scroll listener and to the buttons as their click listener.
 */
public class SaleSearchActivity extends BaseActivity {

    private TextView tv_filter;

    private EditText et_search;

    private TextView tv_dateRange;

    private CheckBox cb_toggle;

    private ExpandableListView el_goods;

    private TextView tv_totalQty;

    private TextView tv_totalAmount;

    private TextView tv_titleLeft;

    private TextView tv_titleMiddle;

    private TextView tv_titleRight;


    private PopupWindow mPopupWindow;

    private RadioGroup rdg;

    private TextView tv_start;

    private TextView tv_end;

    private TextView tv_company;

    private TextView tv_companyType;

    private TextView tv_inventory;

    private TextView tv_salesman;

    private TextView tv_productCategory;

    private TextView tv_brand;

    private TextView tv_model;

    private TextView tv_productFullName;

    private TextView tv_productType;

    private TextView tv_saleType;

    private EditText et_billId;

    private TextView tv_groupType;

    private TextView tv_area;

    private TextView tv_customer;

    /**
     * Mirrors cb_toggle's checked state and is set only by its listener, so calling
     * cb_toggle.toggle() while checked is what clears it.
     */
    private boolean isShowDetailChecked;

    /**
     * Next page number to request. Every new search resets it to 1, and only a successful reply in
     * onPostExecute raises it.
     */
    private int page = 1; // 页码

    /**
     * The same list instance is handed to the adapter, so rows are added here and the adapter is
     * only notified. A new search clears both this list and the adapter.
     */
    private List<SaleInfo> listData = new ArrayList<>(); // 数据集合

    private SaleSearchAdapter adapter;

    /**
     * Row count reported by the server. onLoad compares it with listData.size() to decide whether
     * another page exists, and it stays 0 until a reply carries page info.
     */
    private int total; // 总记录数，由网络数据JSON得到

    /**
     * Raised by every new search. Each task records the value current when it was created and
     * ignores its own reply once the counter has moved on.
     */
    private int loadGeneration;

    /**
     * Date shown by the start-date dialog. It is refilled from tv_start's text before the dialog
     * opens and updated when a date is picked.
     */
    private Calendar calendar1 = Calendar.getInstance();

    /**
     * Plays the same role as calendar1, for the end date and tv_end.
     */
    private Calendar calendar2 = Calendar.getInstance();

    private DatePickerDialog startDatePickerDialog;

    private DatePickerDialog endDatePickerDialog;

    /**
     * Preferences file that keeps the last confirmed date preset under the key dateIndexOfSale2,
     * so the preset survives a restart.
     */
    private SharedPreferences sp;

    /**
     * Preset used when nothing is stored yet and after a reset; 1 is the current week.
     */
    private int defaultIndex = 1; // 日期默认选择索引

    /**
     * Current date preset: 0 is today, 1 this week, 2 this month and 3 a custom range. The radio
     * group listener changes it, and only confirm or reset writes a value to preferences.
     */
    private int dateIndex;

    /**
     * The company, company type and salesman pickers are created once and reused; the other picker
     * dialogs are built anew on every click.
     */
    private FragmentHelpCompany fragmentHelpCompany;

    private FragmentHelpCompanyType fragmentHelpCompanyType;

    private FragmentHelpSalesman2 fragmentHelpSalesman2;

    /**
     * Serial-number text sent as imei. A search started from the filter panel sets it to null, so
     * no imei goes out.
     */
    private String fuzzyMatchStr;

    /**
     * SaleSearchTask reads this and the filter fields below when it builds the request; a null
     * field is left out of the JSON entirely.
     */
    public String dateStart;

    public String dateEnd;

    public String companyCode;

    public String companyTypeId;

    public String warehouseId;

    public String warehouseName;

    public String productCategoryName;

    public String productCategoryCode;

    public String salesId;

    public String productBrandId;

    public String productId;

    public String productName;

    public String saleType;

    public String mbPackTag;

    public String billId;

    /**
     * Summary mode chosen in the group-type picker. While set, the column titles change, the
     * detail checkbox is hidden and the adapter is given the mode on the next load.
     */
    private String groupType;

    public String queryDate;

    public String channelAreaCode;

    public String custId;

    /**
     * 由Activity加载产生
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载视图
        setContentView(R.layout.activity_sale_search);
        // 获取组件引用
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_dateRange = (TextView) findViewById(R.id.sale_tv_date);
        cb_toggle = (CheckBox) findViewById(R.id.sale_cb_toggle);
        el_goods = (ExpandableListView) findViewById(R.id.sale_expand_lv);
        tv_totalQty = (TextView) findViewById(R.id.sale_tv_total_qty);
        tv_totalAmount = (TextView) findViewById(R.id.sale_tv_total_amount);
        tv_titleLeft = (TextView) findViewById(R.id.sale_tv_title_left);
        tv_titleMiddle = (TextView) findViewById(R.id.sale_tv_title_middle);
        tv_titleRight = (TextView) findViewById(R.id.sale_tv_title_right);
        // 设置视图内容
        tv_title.setText("销售查询");
        et_search.setHint("请输入串号");
        // 设置监听器
        ibtn_back.setOnClickListener(this);
        ibtn_scan.setOnClickListener(this);
        tv_filter.setOnClickListener(this);
        // 初始化筛选对象
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // The stored preset decides the first query's dates before the filter panel has ever been
        // built. A stored value outside 0 to 3 leaves both dates null.
        dateIndex = sp.getInt("dateIndexOfSale2", defaultIndex);
        switch (dateIndex) {
            case 0: // 今天
                dateEnd = dateStart = FormatUtils.getCurrentDate("yyyy-MM-dd");
                break;
            case 1: // 本周
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                break;
            case 2: // 本月
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            // The custom preset starts on the first day of the current month and ends today,
            // rather than at month end like case 2.
            case 3: // 其他
                String[] monthRangeOther = FormatUtils.getCurrentMonthRange();
                String todayOther = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRangeOther[0];
                dateEnd = todayOther;
                break;
            default:
                break;
        }
        // The summary line shows the range used by the first load; only confirm and reset change
        // it afterwards.
        tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        // 设置监听
        setListener();
        // 开启异步任务后台加载数据
        new SaleSearchTask().execute();
    }

    /**
     * 设置监听事件
     */
    private void setListener() {
        // 搜索框输入或软盘回车搜索
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Handles both a hardware Enter key, which reports IME_NULL with a KeyEvent, and the
            // keyboard's search action, which reports R.id.search without one.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A key event reaches the search on ACTION_UP. The soft keyboard's search action
                // arrives without a KeyEvent and searches at once.
                if ((actionId == R.id.search ||
                        actionId == EditorInfo.IME_NULL) && (event != null || actionId == R.id.search)) {
                    // For a hardware key, ACTION_DOWN falls to the default branch and is consumed
                    // so it goes no further, and only ACTION_UP searches. A null event is treated
                    // as ACTION_UP.
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            // This local hides the field of the same name; onNextOperating copies
                            // it into the field used by the request.
                            String fuzzyMatchStr = et_search.getText().toString();
                            // Empty text breaks out and returns false, so the key is passed on and
                            // no search starts.
                            if (!TextUtils.isEmpty(fuzzyMatchStr)) {
                                // Hides the soft keyboard before the reload so the list is
                                // visible.
                                BaseTools.toggleSoftInput(getApplicationContext());
                                onNextOperating(1, fuzzyMatchStr);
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
        // 切换明细
        cb_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before any data has loaded, only the flag is kept. onPostExecute checks it later
                // and expands the groups that arrive.
                isShowDetailChecked = isChecked;
                if (adapter == null) return;
                // Expands or collapses every group already in the adapter; groups added later are
                // handled in onPostExecute.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (isChecked) el_goods.expandGroup(i);
                    else el_goods.collapseGroup(i);
                }
            }
        });
        // 分页加载监听
        el_goods.setOnScrollListener(this);
        // 父项点击按默认方式展开或收起
        el_goods.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning false leaves the list's default behaviour in place, so tapping a group
            // expands or collapses it.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
    }

    /**
     * 后续操作
     *
     * @param flag 1:扫码查询或键盘输入触发 2:筛选确定触发 3:筛选重置触发
     */
    private void onNextOperating(int flag, String inputSearch) {
        // All three callers share the same restart steps; a null argument, as sent by the filter
        // panel, removes the imei filter.
        fuzzyMatchStr = inputSearch;
        page = 1;
        // Raising the counter makes any task still running discard its reply, so pages from an
        // older query are never appended to the new list.
        loadGeneration++;
        // The adapter holds the same list, so both are cleared before the first page of the new
        // query arrives.
        listData.clear();
        if (adapter != null) adapter.clear();
        // Unchecking fires the checkbox listener, which collapses all groups and clears
        // isShowDetailChecked, so the new result starts collapsed.
        if (isShowDetailChecked) cb_toggle.toggle();
        new SaleSearchTask().execute();
    }

    /**
     * 开始解除界面使用
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 回收内存触发
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消EventBus注册
        EventBus.getDefault().unregister(this);
    }

    /**
     * 点击事件监听器
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) { // 返回按钮
            onBackPressed();
        } else if (id == R.id.common_search_tv_filter) { // 筛选按钮
            // On the first click the panel is built. Later clicks dismiss it if it is showing, and
            // it is then shown again under the filter button with the same views and choices.
            getPopupWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);
        } else if (id == R.id.ppw_sale_search_tv_compay) { // 单位
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
            // The inventory group is cleared as soon as the company picker opens, before any
            // company comes back. A warehouse from the earlier choice is therefore not sent with
            // the new company.
            tv_inventory.setText(null);
            warehouseName = null;
            warehouseId = null;
        } else if (id == R.id.ppw_sale_search_tv_company_type) { // 单位类型
            if (fragmentHelpCompanyType == null) {
                fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
            }
            fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_inventory) { // 进销存组别
            // The inventory, category, colour, version, product type, sale type and group type
            // pickers are new instances on each click; their choices arrive in onMessageEvent.
            FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
            fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_salesman) { // 销售人
            if (fragmentHelpSalesman2 == null) {
                fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
            }
            fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_product_category) { // 商品组别
            FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
            fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
            // Category, brand, model and full name are cleared as a chain. Opening the category
            // picker clears the other three, brand clears model and full name, and model clears
            // full name.
            tv_brand.setText(null);
            tv_model.setText(null);
            productName = null;
            productBrandId = null;
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_sale_search_tv_brand) { // 品牌
            // Brand, model, full name, area and customer are chosen in separate screens.
            // onActivityResult tells their results apart by result code, not by the request codes
            // 0 and 10 used here.
            Intent it = new Intent(this, BrandHelpMultiChoiceActivity.class);
            // The current brand ids and category code go to the brand screen along with the
            // request; the model and full-name screens receive them as well.
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productCategoryCode", productCategoryCode);
            startActivityForResult(it, 0);
            tv_model.setText(null);
            productName = null;
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_sale_search_tv_model) { // 型号
            Intent it = new Intent(this, ModelHelpMultiChoiceActivity.class);
            it.putExtra("productName", productName);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productCategoryCode", productCategoryCode);
            startActivityForResult(it, 10);
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_sale_search_tv_full_name) { // 全称
            Intent it = new Intent(this, ProductHelpMultiChoiceActivity.class);
            it.putExtra("menuName", "销售查询-");
            it.putExtra("productId", productId);
            it.putExtra("productCategoryCode", productCategoryCode);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productName", productName);
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_profit_search_tv_color) { // 颜色
            // The colour picker receives the current brand ids as its first argument.
            FragmentHelpProductColor fragmentHelpProductColor = FragmentHelpProductColor.newInstance(productBrandId, null);
            fragmentHelpProductColor.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_version) { // 版本
            FragmentHelpProductVersion fragmentHelpProductVersion = FragmentHelpProductVersion.newInstance(null, null);
            fragmentHelpProductVersion.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_product_type) { // 商品类别
            FragmentHelpProductType fragmentHelpProductType = FragmentHelpProductType.newInstance(null, null);
            fragmentHelpProductType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_sale_type) { // 销售类型
            // The current saleType value is handed to the multi-choice picker along with the menu
            // label.
            FragmentHelpSaleTypeMultiChoice fragmentHelpSaleType = FragmentHelpSaleTypeMultiChoice.newInstance("销售查询", saleType);
            fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_area) { // 区域
            Intent it = new Intent(this, AreaHelpActivity.class);
            it.putExtra("menuName", "销售查询-");
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_sale_search_tv_group_type) { // 汇总类型
            // The group-type picker receives the current companyCode.
            FragmentHelpGroupType3 fragmentHelpGroupType3 = FragmentHelpGroupType3.newInstance(companyCode, null);
            fragmentHelpGroupType3.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_sale_search_tv_customer) { // 客户
            Intent it = new Intent(this, CustomerHelpMultiChoiceActivity.class);
            it.putExtra("custId", custId);
            startActivityForResult(it, 0);
        } else if (id == R.id.ppw_sale_search_tv_start) { // 查询起始日期
            // Parses the date text in tv_start into calendar1. The dialog is rebuilt and then
            // moved to that date, so it always opens on what the panel shows.
            String startTime = tv_start.getText().toString();
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_sale_search_tv_end) { // 查询结束日期
            String endTime = tv_end.getText().toString();
            // Same steps as the start date, using tv_end and calendar2.
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_filter_btn_reset) { // 重置查询
            // Reset clears the search text and closes the panel, then restores the week preset,
            // empties every picker view and nulls every filter field.
            et_search.setText(null);
            mPopupWindow.dismiss();
            calendar1 = Calendar.getInstance();
            calendar2 = Calendar.getInstance();
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = weekRange[0];
            dateEnd = weekRange[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            // Checking the week button fires the radio listener, which sets dateIndex to 1,
            // refills tv_start and tv_end, and removes their click listeners.
            rdg.check(R.id.ppw_sale_search_ibtn_week);
            tv_company.setText(null);
            tv_companyType.setText(null);
            tv_inventory.setText(null);
            tv_salesman.setText(null);
            tv_productCategory.setText(null);
            tv_brand.setText(null);
            tv_model.setText(null);
            tv_productFullName.setText(null);
            tv_productType.setText(null);
            tv_saleType.setText(null);
            et_billId.setText(null);
            tv_area.setText(null);
            tv_groupType.setText(null);
            tv_customer.setText(null);
            // The detail-mode column titles and the detail checkbox come back because groupType is
            // cleared below.
            tv_titleLeft.setText("商品/串号");
            tv_titleMiddle.setText("数量");
            tv_titleRight.setText("单价");
            groupType = null;
            cb_toggle.setVisibility(View.VISIBLE);
            salesId = null;
            warehouseName = null;
            warehouseId = null;
            companyTypeId = null;
            companyCode = null;
            billId = null;
            custId = null;
            channelAreaCode = null;
            saleType = null;
            mbPackTag = null;
            productId = null;
            productName = null;
            productBrandId = null;
            productCategoryCode = null;
            // commit writes synchronously, so the default preset is stored before the reload
            // starts.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfSale2", defaultIndex);
            editor.commit();
            // The toggle fires the checkbox listener, which clears isShowDetailChecked, so the
            // same check inside onNextOperating then does nothing.
            if (isShowDetailChecked) cb_toggle.toggle();
            onNextOperating(3, null);
        } else if (id == R.id.ppw_filter_btn_confirm) { // 筛选确定
            et_search.setText(null);
            mPopupWindow.dismiss();
            // Only here do the panel's dates become the query dates. Changing presets or picking
            // dates without confirming leaves the running query unchanged.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            // A blank bill field is sent as an empty string, not left out like a null filter.
            billId = et_billId.getText().toString();
            SharedPreferences.Editor editor = sp.edit();
            // Stores whichever preset is currently selected, so the next launch starts with it.
            editor.putInt("dateIndexOfSale2", dateIndex);
            editor.commit();
            if (isShowDetailChecked) cb_toggle.toggle();
            onNextOperating(2, null);
        } else if (id == R.id.common_search_ibtn_scan) {
            // Request code 1 here is the code onRequestPermissionsResult waits for before opening
            // the scanner.
            if (!PermissionUtils.checkOpenCameraPermission(this)) {
                PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                Intent it = new Intent(this, CaptureActivity.class);
                startActivityForResult(it, 0);
            }
        }
    }

    /**
     * 权限回调自动调用方法
     *
     * @param requestCode  请求码
     * @param permissions  权限字符串
     * @param grantResults 响应码(成功或失败)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, is handled like
                // a refusal: a toast shows and the scanner stays closed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent it = new Intent(this, CaptureActivity.class);
                    startActivityForResult(it, 0);
                } else {
                    BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    /**
     * 滑动监听方法(支持分页加载)
     *
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling stops with the final row on screen. isLoading
        // blocks a second request until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    /**
     * 滑动监听方法(支持分页加载)
     *
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is the count of rows through the last visible one. For example, first 30, visible
        // 10 and total 40 give 40, which equals totalItemCount only at the end of the list.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * 滑动监听事件触发调用(支持分页加载)
     */
    @Override
    protected void onLoad() {
        // Example: with total 45 and 45 rows held, the toast shows and isLoading is cleared here.
        // With 40 held, a task fetches the page number currently in page.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new SaleSearchTask().execute();
        }
    }

    /**
     * 获取PopupWindow实例
     */
    private void getPopupWindowInstance() {
        // Reusing the window keeps earlier filter choices in its views between openings.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    /**
     * 初始化PopupWindow
     */
    private void initPopupWindow() {
        // 获取自定义布局文件ppw_sale_search_filter.xml的视图
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_sale_search_filter, null);
        // The panel height is the root height minus the title and filter bar heights, so the panel
        // fills the space below the filter bar. It is measured once, on first opening, after
        // layout has run.
        View rootView = findViewById(R.id.store_cost_search_container);
        int marginBottom = tv_title.getHeight() + tv_filter.getHeight();
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - marginBottom);
        // 设置允许在外点击消失
        mPopupWindow.setOutsideTouchable(true);
        // 设置可聚焦
        mPopupWindow.setFocusable(true);
        // 设置背景透明
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 获取自定义PopupWindow里的组件实例
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_compay);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_company_type);
        tv_inventory = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_inventory);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_salesman);
        tv_productCategory = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_product_category);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_model);
        tv_productFullName = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_full_name);
        tv_productType = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_product_type);
        tv_saleType = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_sale_type);
        et_billId = (EditText) contentView.findViewById(R.id.ppw_sale_search_tv_billid);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        tv_groupType = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_group_type);
        tv_area = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_area);
        tv_customer = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_customer);
        // 设置监听
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_companyType.setOnClickListener(this);
        tv_inventory.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        tv_productCategory.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        tv_productFullName.setOnClickListener(this);
        tv_productType.setOnClickListener(this);
        tv_saleType.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_groupType.setOnClickListener(this);
        tv_area.setOnClickListener(this);
        tv_customer.setOnClickListener(this);
        // Every preset change first removes the date views' click listeners, and only the custom
        // preset adds them back, so dates can be typed in through dialogs only in that mode.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_sale_search_ibtn_today:
                        dateIndex = 0;
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_sale_search_ibtn_week:
                        dateIndex = 1;
                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month:
                        dateIndex = 2;
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other:
                        dateIndex = 3;
                        String[] monthRangeOther = FormatUtils.getCurrentMonthRange();
                        String todayOther = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRangeOther[0]);
                        tv_end.setText(todayOther);
                        tv_start.setOnClickListener(SaleSearchActivity.this);
                        tv_end.setOnClickListener(SaleSearchActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
        // 设置日期筛选
        switch (dateIndex) {
            // The listener is set before this check, so selecting the stored preset also fills
            // tv_start and tv_end and sets their click state.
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
            default:
                break;
        }
    }

    /**
     * 活动结果返回方法(适用执结果后事件刷新)
     *
     * @param requestCode 请求代码
     * @param resultCode  结果代码
     * @param data        返回数据封装的Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 返回数据分支语句
        if (data != null) {
            // The branch is chosen by result code, and any screen returning RESULT_OK with data is
            // treated as a scan. The scan path repeats the restart steps of onNextOperating with
            // the scanned code.
            switch (resultCode) {
                case RESULT_OK: // 扫描查询
                    fuzzyMatchStr = data.getStringExtra("code");
                    et_search.setText(fuzzyMatchStr);
                    page = 1;
                    loadGeneration++;
                    listData.clear();
                    if (adapter != null) adapter.clear();
                    if (isShowDetailChecked) cb_toggle.toggle();
                    new SaleSearchTask().execute();
                    break;
                // The result codes tell the picker screens apart; the full-name picker returns 19.
                case Constants.BRAND_HELP_CODE:
                    // There is no break, so a brand result also sets the model text and
                    // productName from productNames in the same intent.
                    productBrandId = data.getStringExtra("brandIds");
                    String brandNames = data.getStringExtra("brandNames");
                    tv_brand.setText(brandNames);
                    // 无break，继续按返回数据设置型号
                case Constants.MODEL_HELP_CODE:
                    productName = data.getStringExtra("productNames");
                    tv_model.setText(productName);
                    break;
                case 19:
                    // productId holds the chosen product ids; the request sends them under
                    // productFullName.
                    productId = data.getStringExtra("productIds");
                    String productFullNames = data.getStringExtra("productFullNames");
                    tv_productFullName.setText(productFullNames);
                    break;
                case Constants.CUSTOMER_HELP_CODE:
                    // Customer and area choices are stored only; they take effect when the panel
                    // is confirmed.
                    custId = data.getStringExtra("custIds");
                    String custNames = data.getStringExtra("custNames");
                    tv_customer.setText(custNames);
                    break;
                case Constants.AREA_HELP_CODE:
                    String channelAreaName = data.getStringExtra("channelAreaName");
                    channelAreaCode = data.getStringExtra("channelAreaCode");
                    tv_area.setText(channelAreaName);
                    break;
            }
        }
    }

    /**
     * 配置起始日期对话框
     */
    private void showStartDateDialog() {
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's month is zero-based, so 1 is added, and values under 10 get a
                // leading zero; month index 2 and day 5 give "03" and "05". This local hides the
                // dateStart field, which changes only on confirm.
                String dateStart = year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))
                        + "-" + (day > 9 ? day : ("0" + day));
                tv_start.setText(dateStart);
                // calendar1 follows the picked date, though the next click rebuilds it from
                // tv_start anyway.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DATE, day);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DATE));

    }

    /**
     * 配置结束日期对话框
     */
    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start date. The local dateEnd hides the field, which
                // changes only on confirm.
                String dateEnd = year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))
                        + "-" + (day > 9 ? day : ("0" + day));
                tv_end.setText(dateEnd);
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DATE, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));

    }

    /**
     * 匹配EventBus事件处理数据显示
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event carries three strings in the order id, value and display text; each picker
        // code decides whether id or value is kept.
        String id = messageEvent.getStrings()[0];
        String value = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case Constants.COMPANY_HELP_CODE: // 单位
                // The company keeps the value string as its code, unlike the type, salesman and
                // sale-type pickers, which keep the id.
                companyCode = value;
                tv_company.setText(showText);
                break;
            case Constants.INVENTORY_HELP_CODE: // 进销存组别
                tv_inventory.setText(showText);
                warehouseId = id;
                // The inventory picker fills both the id sent in warehouseBiz and the name.
                warehouseName = value;
                break;
            case Constants.TYPE_HELP_CODE: // 商品组别
                tv_productCategory.setText(showText);
                productCategoryName = showText;
                productCategoryCode = value;
                break;
            case Constants.SALE_TYPE_HELP_CODE: // 销售类型
                tv_saleType.setText(messageEvent.getStrings()[2]);
                saleType = id;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE: // 单位类型
                tv_companyType.setText(showText);
                companyTypeId = id;
                break;
            case Constants.SALESMAN_HELP_CODE2: // 销售人
                tv_salesman.setText(showText);
                salesId = id;
                break;
            case Constants.PRODUCT_TYPE_HELP_CODE: // 商品类别 id：编码 value：名称
                tv_productType.setText(showText);
                mbPackTag = id;
                break;
            case Constants.GROUP_TYPE_HELP_CODE: // 汇总类型 id：编码 value：名称
                // Summary mode takes effect on the next load, when onPostExecute passes groupType
                // to the adapter; until then the list keeps its current rows.
                tv_groupType.setText(showText);
                groupType = id;
                tv_titleLeft.setText(showText);
                tv_titleMiddle.setText("销量");
                tv_titleRight.setText("销售额");
                // The detail toggle is hidden in summary mode, and onPostExecute also skips
                // expanding groups while groupType is set.
                cb_toggle.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 异步任务
     */
    private class SaleSearchTask extends AsyncTask<Void, Void, List<SaleInfo>> {

        private LoadingDialog loadingDialog;

        private String mResultMsg;

        private PageInfo pageInfo;

        /**
         * Captured on the main thread when new SaleSearchTask() runs, which always happens right
         * after any counter bump for that search.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A loading dialog is shown for every page load, including scroll-triggered ones, and
            // onPostExecute dismisses it.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<SaleInfo> doInBackground(Void... params) {
            JSONObject jsonObject;
            try {
                // 构造Business Data传递参数
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("reportUrl", "web/report/report.jsp?type=saleAnalysisDetail");
                // org.json's put with a null value removes the key, so filters that were never
                // chosen are absent from the request instead of being sent as null.
                dataParams.put("dateStart", dateStart);
                dataParams.put("dateEnd", dateEnd);
                dataParams.put("imei", fuzzyMatchStr);
                dataParams.put("billId", billId);
                dataParams.put("saleType", saleType);
                dataParams.put("groupType", groupType);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                companyBiz.put("companyTypeId", companyTypeId);
                dataParams.put("companyBiz", companyBiz);

                JSONObject warehouseBiz = new JSONObject();
                warehouseBiz.put("warehouseId", warehouseId);
                dataParams.put("warehouseBiz", warehouseBiz);

                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                // The full-name filter carries the selected product ids, not display names.
                productBiz.put("productFullName", productId);
                productBiz.put("mbPackTag", mbPackTag);
                dataParams.put("productBiz", productBiz);

                JSONObject custBiz = new JSONObject();
                custBiz.put("channelAreaCode", channelAreaCode);
                custBiz.put("custId", custId);
                dataParams.put("custBiz", custBiz);

                // 构造Page Data传递参数
                JSONObject pageParams = new JSONObject();
                // The page number and the page size Constants.ROW let the server return one slice
                // of the result per call.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                // 构造System Data传递参数
                JSONObject sysParams = new JSONObject();
                // The company code, token and user id come from static fields on MainActivity.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // 构造整体传递参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);
                jsonObject = new JSONObject();
                jsonObject.put("requrl", "analysis/reportSaleDetailAnalysis");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // This is a blocking network call, which is why the request is built and sent here
                // on the background thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Any other result code stores resultmsg and returns null. A network or parse
                // exception also returns null and leaves mResultMsg null.
                if (resultCode == 200) {
                    List<SaleInfo> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    JSONObject pageObj = json.getJSONObject("returndata").getJSONObject("page");
                    // The page info is kept in a field so onPostExecute can read the totals and
                    // summary lines on the main thread.
                    pageInfo = GsonUtils.gsonToBean(pageObj.toString(), PageInfo.class);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        SaleInfo saleInfo = GsonUtils.gsonToBean(item.toString(), SaleInfo.class);
                        list.add(saleInfo);
                    }
                    return list;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SaleInfo> returnDataList) {
            // The dialog is dismissed and isLoading cleared even for a discarded reply, so
            // scrolling can still request pages afterwards.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page advances on every successful reply, including an empty page.
                page++;
                if (pageInfo != null) {
                    // The total and the summary lines are replaced from each page's info. qty is
                    // shown by subZeroAndDot3 and amount by format4 with 2.
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null) {
                        for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo) {
                            String fieldName = reportSummaryInfoBean.getFieldName();
                            if ("qty".equals(fieldName)) {
                                tv_totalQty.setText(ArithUtils.subZeroAndDot3(reportSummaryInfoBean.
                                        getSummaryValue()));
                            } else if ("amount".equals(fieldName)) { // 销售额总和
                                tv_totalAmount.setText(ArithUtils.format4(2, reportSummaryInfoBean
                                        .getSummaryValue()));
                            }
                        }
                    }
                }
                // An empty page leaves the list and adapter untouched. If the first page of a
                // search is empty, no adapter exists yet and the checkbox listener stores only its
                // flag.
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    if (adapter == null) {
                        // The adapter is created once over listData. Later loads pass the current
                        // groupType and notify it instead of replacing it.
                        adapter = new SaleSearchAdapter(SaleSearchActivity.this, listData, groupType);
                        el_goods.setAdapter(adapter);
                    } else {
                        adapter.setGroupType(groupType);
                        adapter.notifyDataSetChanged();
                    }
                    // 显示明细时展开新加载的分组
                    if (isShowDetailChecked && groupType == null) {
                        // Skipped in summary mode; groups already expanded are left alone, so only
                        // newly added groups open.
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            if (!el_goods.isGroupExpanded(i)) {
                                el_goods.expandGroup(i);
                            }
                        }
                    }
                }
            } else {
                // Without a server message, as after an exception, a generic short toast is shown;
                // a server message is shown as a long toast.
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
