/*
 * Shows a paged profit report by building a JSON request from the filter fields, posting it in a
 * background task, and appending each returned page to a list under a row of totals. The filter
 * popup, the picker dialogs and the helper activities write into shared fields, through EventBus
 * messages and activity results. Nothing is queried until confirm, reset, a keyboard search or a
 * scan starts a new search. A new search returns to page 1, bumps a generation number and empties
 * the list, so answers from older loads are dropped. Scrolling to the bottom fetches further pages
 * until the list holds the server's total, and tapping a row opens a detail screen with the same
 * filters plus that row's grouping value.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.ProfitSearchAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.ProfitInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillType3;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpGroupType;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductColor;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductType;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductVersion;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleCalWay;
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
 * The activity is its own click and scroll listener, so onClick dispatches by view id for both the
 * screen and the filter popup.
 */
public class ProfitSearchActivity extends BaseActivity {
    private EditText et_search, et_billId;
    private TextView tv_filter, tv_area, tv_company, tv_model;
    private TextView tv_brand, tv_billType, tv_salesman;
    private TextView tv_start, tv_end, tv_dateRange;
    private TextView tv_productFullName, tv_productType, tv_saleType;
    private TextView tv_productCategory, tv_groupType, tv_way;
    private TextView tv_totalQty, tv_totalCost, tv_totalAmount, tv_totalProfit, tv_titleGroupType;

    private RadioGroup rdg;
    private PopupWindow mPopupWindow;
    private ListView lv_profit;

    /**
     * These filter values go to the server as they stand when a task runs. A null one is simply
     * absent from the request, because org.json removes a key that is put with a null value.
     */
    public String channelAreaCode;
    public String channelAreaId;
    public String companyCode;
    public String mbPackTag;
    private String fuzzyMatchStr;
    /**
     * After confirm, billId is an empty string rather than null when the bill box was left blank,
     * because it is read straight from the edit text.
     */
    public String salesId, billType, billId, dateStart, dateEnd;
    /**
     * productId comes from the product picker's result and is sent to the server under the
     * productFullName key of productBiz.
     */
    public String warehouseTypeId, warehouseId, warehouseTypeName, warehouseName, productId;
    /**
     * productName is the model picker's label. productBrandId comes from the brand picker and also
     * seeds the model, full-name and color pickers.
     */
    public String productCategoryCode, productCategoryName, productName, productBrandId;
    public String companyTypeId;
    private String saleInsuranceCalWay = "1"; // 成本算法1单独利润体现
    public String saleType, queryDate;
    /**
     * One-based number of the next page to ask for. It advances only after a successful load and
     * goes back to 1 on every new search.
     */
    private int page = 1;
    /**
     * Rows shown so far. The adapter is built over this same list, so adding a page and notifying
     * the adapter is enough to display it.
     */
    private List<ProfitInfo> listData = new ArrayList<>();
    private ProfitSearchAdapter adapter;
    /**
     * These two calendars seed the start and end pickers, and onClick resets each from the date
     * text shown before a dialog is built.
     */
    private Calendar calendar1 = Calendar.getInstance(); // 选择起始时间
    private Calendar calendar2 = Calendar.getInstance(); // 选择结束时间

    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private SharedPreferences sp;
    private FragmentHelpSalesman2 fragmentHelpSalesman2;
    private FragmentHelpCompany fragmentHelpCompany;
    /**
     * Date preset: 0 is today, 1 this week, 2 this month, and 3 the month's first day through
     * today with editable ends. It is saved on confirm and read back at the next launch.
     */
    private int dateIndex;
    /**
     * Server grouping key, default full_name. It also decides which tapped-row value the detail
     * screen receives in place of the filter value.
     */
    private String groupType = "full_name";

    /**
     * Preset used when nothing is saved yet and after reset, namely this week.
     */
    private int defaultIndex = 1;
    /**
     * Row count the server reports for the current search. It is 0 until the first page arrives.
     */
    private int total;
    /**
     * Bumped on every new search. Each task records the value at its creation and discards its
     * answer if the two differ by the time it finishes.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_search);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_dateRange = (TextView) findViewById(R.id.sale_tv_date);
        lv_profit = (ListView) findViewById(R.id.profit_search_lv);
        tv_titleGroupType = (TextView) findViewById(R.id.profit_search_tv_group_type);

        tv_totalQty = (TextView) findViewById(R.id.profit_search_tv_qty);
        tv_totalCost = (TextView) findViewById(R.id.profit_search_tv_cost);
        tv_totalAmount = (TextView) findViewById(R.id.profit_search_tv_amount);
        tv_totalProfit = (TextView) findViewById(R.id.profit_search_tv_profit);

        ibtn_back.setOnClickListener(this);

        tv_filter.setOnClickListener(this);
        ibtn_scan.setVisibility(View.GONE);
        tv_title.setText("利润查询");
        et_search.setHint(getString(R.string.search_box_prompt));
        tv_titleGroupType.setText("商品全称");

        // The saved preset picks the first range. An index outside 0 to 3 leaves dateStart and
        // dateEnd null, so the first request then carries no dates.
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        dateIndex = sp.getInt("dateIndexOfProfitSearch2", defaultIndex);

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
            // Custom dates themselves are never saved, so preset 3 reopens as the month's first
            // day through today, recomputed each launch.
            case 3:
                String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange3[0];
                dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
                break;
        }

        tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        setListener();
        // This first page is queried with the date range, the default cost method and the default
        // grouping only, since every other filter field is still null here.
        new ProfitSearchTask().execute(); // 直接执行查询
    }

    private void setListener() {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A key event that is not null counts, and so does the soft keyboard's search
                // action, which has none. ACTION_DOWN is consumed without searching, so the search
                // runs once, on ACTION_UP.
                if ((actionId == R.id.search || actionId == EditorInfo.IME_NULL) && (event != null || actionId == R.id.search)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String fuzzyMatch = et_search.getText().toString();
                            if (!TextUtils.isEmpty(fuzzyMatch)) {
                                BaseTools.toggleSoftInput(getApplicationContext());
                                // The filter fields stay as last confirmed; only the fuzzy text
                                // changes, and the search restarts from page 1.
                                onNextOperating(1, fuzzyMatch);
                                return true;
                            }
                            // A blank box starts nothing and returns false, so the key is not
                            // consumed and the current results stay on screen.
                            return false;
                        default:
                            return true;
                    }
                }
                return false;
            }
        });

        lv_profit.setOnScrollListener(this);
        lv_profit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each extra starts from the active filter. For the current grouping dimension,
                // the tapped row's own value replaces it, so the detail screen narrows to that
                // row.
                ProfitInfo profitInfo = (ProfitInfo) parent.getItemAtPosition(position);
                Intent it = new Intent(ProfitSearchActivity.this, ProfitSearchDetailActivity.class);
                it.putExtra("name", profitInfo.getProductFullName());
                it.putExtra("dateStart", dateStart);
                it.putExtra("dateEnd", dateEnd);
                it.putExtra("groupType", groupType);
                it.putExtra("groupTypeName", tv_titleGroupType.getText().toString());
                it.putExtra("fuzzyMatch", fuzzyMatchStr);
                it.putExtra("saleType", saleType);
                it.putExtra("billType", billType);
                // This billId extra is replaced by the second put further down, since a later put
                // under the same key overwrites the earlier one.
                it.putExtra("billId", billId);
                it.putExtra("saleInsuranceCalWay", saleInsuranceCalWay);
                it.putExtra("mbPackTag", mbPackTag);
                it.putExtra("channelAreaCode", channelAreaCode);
                // For example, with gsid grouping the row's company code is sent, while productId,
                // categoryCode, brandId and the rest keep the filter values.
                if ("full_name".equals(groupType)) {
                    it.putExtra("productId", profitInfo.getProductId());
                } else {
                    it.putExtra("productId", productId);
                }

                if ("gsid".equals(groupType)) {
                    it.putExtra("companyCode", profitInfo.getCompanyCode());
                } else {
                    it.putExtra("companyCode", companyCode);
                }

                if ("category_id".equals(groupType)) {
                    it.putExtra("categoryCode", profitInfo.getCategoryCode());
                } else {
                    it.putExtra("categoryCode", productCategoryCode);
                }

                if ("brand_id".equals(groupType)) {
                    it.putExtra("brandId", profitInfo.getBrandId());
                } else {
                    it.putExtra("brandId", productBrandId);
                }

                if ("name".equals(groupType)) {
                    it.putExtra("productName", profitInfo.getProductFullName());
                } else {
                    it.putExtra("productName", productName);
                }

                if ("sales_id".equals(groupType)) {
                    it.putExtra("salesId", profitInfo.getSalesId());
                } else {
                    it.putExtra("salesId", salesId);
                }

                if ("bill_id".equals(groupType)) {
                    // With bill_id grouping, the row's full-name field is what gets sent as the
                    // bill number.
                    it.putExtra("billId", profitInfo.getProductFullName());
                } else {
                    it.putExtra("billId", billId);
                }

                startActivity(it);
            }
        });
    }

    /**
     * Starts a search from scratch. It stores the fuzzy text (the popup buttons pass null, which
     * drops it), returns to page 1, invalidates any load in flight and empties the list before
     * fetching.
     */
    private void onNextOperating(int flag, String inputSearch) {
        fuzzyMatchStr = inputSearch;
        page = 1;
        // This must run before the new task is created, because the task copies loadGeneration in
        // its field initializer.
        loadGeneration++;
        listData.clear();
        if (adapter != null) {
            adapter.clear();
        }
        new ProfitSearchTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen comes back to the foreground, and EventBus throws if a
        // subscriber registers twice, hence the check. Registration lasts through onStop, so
        // picker events posted while a helper activity covers this one still arrive.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onStart, so a destroyed activity no longer receives
        // picker events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            onBackPressed();
        } else if (id == R.id.common_search_tv_filter) { // 打开过滤器
            // Tapping the filter while the popup is open closes it first, then shows it again
            // below the filter text.
            getPopupWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);
        } else if (id == R.id.ppw_profit_search_tv_compay) { // 选择公司
            if (fragmentHelpCompany == null) {
                // The company and salesman pickers are created once and reused. The other pickers
                // are built anew on every tap.
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
            // A newly picked company clears any warehouse choice.
            warehouseName = null;
            warehouseId = null;
            warehouseTypeName = null;
            warehouseTypeId = null;
        } else if (id == R.id.ppw_profit_search_tv_salesman) { // 选择业务员
            if (fragmentHelpSalesman2 == null) {
                fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
            }
            fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_product_category) {
            FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
            fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
            // A new category invalidates the brand, model and product chosen under it, so those
            // are cleared at once. The category itself is set later, when the picker's event
            // arrives.
            tv_brand.setText(null);
            tv_model.setText(null);
            productName = null;
            productBrandId = null;
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_profit_search_tv_brand) {
            FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode,
                    null);
            fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
            // Choosing a new brand clears the model and product, which depend on the brand.
            tv_model.setText(null);
            productName = null;
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_profit_search_tv_model) {
            Intent it = new Intent(this, ModelHelpActivity.class);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productCategoryCode", productCategoryCode);
            startActivity(it);
            // The product is cleared because the model is about to change.
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_profit_search_tv_full_name) {
            Intent it = new Intent(this, ProductHelpCommonActivity.class);
            it.putExtra("menuName", "利润查询-");
            it.putExtra("productCategoryCode", productCategoryCode);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productName", productName);
            // This uses the same request code as the area picker. onActivityResult tells the two
            // apart by result code, not by request code.
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_profit_search_tv_color) {
            FragmentHelpProductColor fragmentHelpProductColor = FragmentHelpProductColor.newInstance(productBrandId,
                    null);
            fragmentHelpProductColor.show(getSupportFragmentManager(),
                    "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_version) {
            FragmentHelpProductVersion fragmentHelpProductVersion = FragmentHelpProductVersion.newInstance(null,
                    null);
            fragmentHelpProductVersion.show(getSupportFragmentManager(),
                    "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_area) {
            Intent it = new Intent(this, AreaHelpActivity.class);
            it.putExtra("menuName", "利润查询-");
            // This is the same request code 10 as the product picker. The two are told apart in
            // onActivityResult by their result codes.
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_profit_search_tv_product_type) {
            FragmentHelpProductType fragmentHelpProductType = FragmentHelpProductType.newInstance(null, null);
            fragmentHelpProductType.show(getSupportFragmentManager(),
                    "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_sale_type) {
            FragmentHelpSaleTypeMultiChoice fragmentHelpSaleType = FragmentHelpSaleTypeMultiChoice.newInstance(null, saleType);
            fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_bill_type) {
            FragmentHelpBillType3 fragmentHelpBillType3 = FragmentHelpBillType3.newInstance(companyCode, null);
            fragmentHelpBillType3.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_way) {
            FragmentHelpSaleCalWay fragmentHelpSaleCalWay = FragmentHelpSaleCalWay.newInstance(companyCode, null);
            fragmentHelpSaleCalWay.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_group_type) {
            FragmentHelpGroupType fragmentHelpGroupType = FragmentHelpGroupType.newInstance(companyCode, null);
            fragmentHelpGroupType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_profit_search_tv_start) {
            // The dialog is rebuilt on each tap and seeded from the text currently shown, so it
            // opens on the date last set.
            String startTime = tv_start.getText().toString();
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                    calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_profit_search_tv_end) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                    calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_filter_btn_reset) {
            // Reset returns every filter and label to its default, switches back to the week
            // preset, saves that preset and searches again.
            et_search.setText(null);
            mPopupWindow.dismiss();
            calendar1 = Calendar.getInstance();
            calendar2 = Calendar.getInstance();
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = weekRange[0];
            dateEnd = weekRange[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            tv_dateRange.setText(getString(R.string.date_search_range2, dateStart, dateEnd));
            // Checking week runs the radio listener, which sets dateIndex to 1, rewrites both date
            // views and detaches their pickers. If week is already checked the group fires
            // nothing, but dateIndex is then already 1.
            rdg.check(R.id.ppw_profit_search_ibtn_week);

            tv_company.setText(null);
            tv_salesman.setText(null);
            tv_productCategory.setText(null);
            tv_brand.setText(null);
            tv_model.setText(null);
            tv_productFullName.setText(null);
            tv_productType.setText(null);
            tv_saleType.setText(null);
            et_billId.setText(null);
            tv_billType.setText(null);
            tv_area.setText(null);
            tv_way.setText("单独利润体现");
            tv_groupType.setText("商品全称");
            tv_titleGroupType.setText("商品全称");
            salesId = null;
            warehouseName = null;
            warehouseId = null;
            companyTypeId = null;
            companyCode = null;
            billId = null;
            channelAreaCode = null;
            channelAreaId = null;
            billType = null;
            saleType = null;
            mbPackTag = null;
            productId = null;
            productName = null;
            productBrandId = null;
            productCategoryCode = null;
            // Restores the default cost method and grouping to match the labels set just above.
            saleInsuranceCalWay = "1";
            groupType = "full_name";

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfProfitSearch2", defaultIndex);
            editor.commit();

            // The fuzzy text becomes null, so the keyword is dropped from the query as well as
            // cleared from the box.
            onNextOperating(3, null);
        } else if (id == R.id.ppw_filter_btn_confirm) { // 过滤器的确认按钮

            et_search.setText(null);
            mPopupWindow.dismiss();
            // Confirm takes the dates shown in the popup, not the calendars, plus the typed bill
            // number. Every other filter was already stored when its picker reported back.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            tv_dateRange.setText(getString(R.string.date_search_range2, dateStart, dateEnd));

            billId = et_billId.getText().toString();

            SharedPreferences.Editor editor = sp.edit();
            // Saving the preset makes the next launch start on the same kind of range, recomputed
            // for that day.
            editor.putInt("dateIndexOfProfitSearch2", dateIndex);
            editor.commit();

            onNextOperating(2, null);
        } else if (id == R.id.common_search_ibtn_scan) {
            // Camera permission is requested with code 1. onRequestPermissionsResult opens the
            // scanner once it is granted.
            if (!PermissionUtils.checkOpenCameraPermission(this)) {
                PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                Intent it = new Intent(this, CaptureActivity.class);
                // Request code 0. The scanned value comes back through the RESULT_OK branch of
                // onActivityResult.
                startActivityForResult(it, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent it = new Intent(this, CaptureActivity.class);
                    startActivityForResult(it, 0);
                } else {
                    BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page loads only when the last row is on screen and the list has come to rest.
        // isLoading blocks a second load until onPostExecute or onLoad clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first visible row 40 with 20 rows visible gives 60. That equals a total of
        // 60, so the bottom is reached.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // When the rows held equal the server's total there is nothing left to fetch, and
        // isLoading is cleared here because no task will clear it. With 40 of 45 rows loaded
        // another page is fetched; at 45 the toast shows. An empty result leaves both at 0, so
        // scrolling only shows the toast.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new ProfitSearchTask().execute();
        }
    }

    private void getPopupWindowInstance() {
        // The popup and its views are built only once. Later calls just close it if it is open, so
        // choices made in its views survive between openings.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_profit_search_filter, null);
        View rootView = findViewById(R.id.store_cost_search_container);
        // The height is the container minus the filter bar and title, so the popup dropped below
        // the filter bar fills the rest of the screen. It reads laid-out heights, which are
        // available when this runs from a click.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
        // Focusable lets the bill number field take typing and lets back close the popup. A
        // background drawable is set because on older Android versions a PopupWindow closes on an
        // outside touch only when it has one.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_profit_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_compay);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_salesman);
        tv_productCategory = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_product_category);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_model);
        tv_productFullName = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_full_name);
        tv_productType = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_product_type);
        tv_saleType = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_sale_type);
        et_billId = (EditText) contentView.findViewById(R.id.ppw_profit_search_tv_billid);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_billType = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_bill_type);
        tv_way = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_way);
        tv_groupType = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_group_type);
        tv_area = (TextView) contentView.findViewById(R.id.ppw_profit_search_tv_area);

        // These labels match the starting values of saleInsuranceCalWay and groupType.
        tv_way.setText("单独利润体现");
        tv_groupType.setText("商品全称");

        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_groupType.setOnClickListener(this);
        tv_way.setOnClickListener(this);
        tv_billType.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        tv_productCategory.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        tv_productFullName.setOnClickListener(this);
        tv_productType.setOnClickListener(this);
        tv_saleType.setOnClickListener(this);
        tv_area.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Both date views lose their picker first. Only the custom preset gives it back,
                // so a preset range cannot be edited by hand.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_profit_search_ibtn_today:
                        dateIndex = 0;
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_profit_search_ibtn_week:
                        dateIndex = 1;
                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    case R.id.ppw_profit_search_ibtn_month:
                        dateIndex = 2;
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_profit_search_ibtn_other:
                        // The custom preset starts as the month's first day through today, and
                        // then both ends can be changed.
                        dateIndex = 3;
                        String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange3[0]);
                        tv_end.setText(today3);
                        tv_start.setOnClickListener(ProfitSearchActivity.this);
                        tv_end.setOnClickListener(ProfitSearchActivity.this);
                        break;
                }

            }
        });

        // The saved preset is checked after the listener is attached, so the listener fills in
        // tv_start and tv_end for the first opening.
        switch (dateIndex) {
            case 0:
                rdg.check(R.id.ppw_profit_search_ibtn_today);
                break;
            case 1:
                rdg.check(R.id.ppw_profit_search_ibtn_week);
                break;
            case 2:
                rdg.check(R.id.ppw_profit_search_ibtn_month);
                break;
            case 3:
                rdg.check(R.id.ppw_profit_search_ibtn_other);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // This switches on the result code, not the request code. RESULT_OK comes back from the
            // scanner, AREA_HELP_CODE from the area picker and 19 from the product picker.
            switch (resultCode) {
                case Activity.RESULT_OK: // 扫一扫回调
                    // A scan starts a new search the same way onNextOperating does, with the
                    // scanned code as the fuzzy text, also shown in the box.
                    fuzzyMatchStr = data.getStringExtra("code");
                    et_search.setText(fuzzyMatchStr);
                    page = 1;
                    loadGeneration++;
                    listData.clear();
                    if (adapter != null) {
                        adapter.clear();
                    }
                    new ProfitSearchTask().execute();
                    break;
                case Constants.AREA_HELP_CODE:
                    // Only channelAreaCode is sent with the query and passed to the detail screen;
                    // channelAreaId is stored but never sent.
                    channelAreaId = data.getStringExtra("channelAreaId");
                    String channelAreaName = data.getStringExtra("channelAreaName");
                    channelAreaCode = data.getStringExtra("channelAreaCode");
                    tv_area.setText(channelAreaName);
                    break;
                case 19:
                    // Only the id enters the query, under productFullName. The name is only
                    // displayed.
                    productId = data.getStringExtra("productId");
                    String productFullName = data.getStringExtra("productFullName");
                    tv_productFullName.setText(productFullName);
                    break;
                default:
                    break;
            }
        }
    }

    private void showStartDateDialog() {
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int
                    dayOfMonth) {
                // monthOfYear is zero-based, hence the +1, and values below 10 get a leading zero,
                // so month index 2 and day 5 give -03-05. This local dateStart shadows the field,
                // which changes only on confirm.
                String dateStart = new StringBuilder().append(year).append("-")
                        .append((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))).append("-")
                        .append(dayOfMonth > 9 ? dayOfMonth : ("0" + (dayOfMonth))).toString();
                tv_start.setText(dateStart);

                // Keeping calendar1 in step with the text means the next dialog opens on the day
                // just picked.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, monthOfYear);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int
                    dayOfMonth) {
                // Formatted the same way as the start date. The local variable shadows the dateEnd
                // field, which stays unchanged until confirm.
                String dateEnd = new StringBuilder().append(year).append("-")
                        .append((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))).append("-")
                        .append(dayOfMonth > 9 ? dayOfMonth : ("0" + (dayOfMonth))).toString();
                tv_end.setText(dateEnd);
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, monthOfYear);
                calendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Each picker posts a code and three strings. Index 2 is the label shown, and indexes 0
        // and 1 carry ids or codes depending on the picker. All three are read before the switch,
        // so an event with fewer than three strings fails here whatever its code.
        String firstString = messageEvent.getStrings()[0];
        String secondString = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        // The code tells which picker sent the event. Any other code is ignored.
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(showText);
                // Company and category keep the second string, while every other picker's value is
                // the first string.
                companyCode = secondString;
                break;
            case Constants.TYPE_HELP_CODE:
                tv_productCategory.setText(showText);
                productCategoryName = showText;
                productCategoryCode = secondString;
                break;
            case Constants.BRAND_HELP_CODE:
                tv_brand.setText(showText);
                productBrandId = firstString;
                break;
            case Constants.MODEL_HELP_CODE:
                tv_model.setText(showText);
                // The model picker's label itself becomes the productName filter.
                productName = showText;
                break;
            case Constants.SALE_TYPE_HELP_CODE:
                tv_saleType.setText(showText);
                saleType = firstString;
                break;
            case Constants.SALESMAN_HELP_CODE2:
                tv_salesman.setText(showText);
                salesId = firstString;
                break;
            case Constants.PRODUCT_TYPE_HELP_CODE:
                tv_productType.setText(showText);
                mbPackTag = firstString;
                break;
            case Constants.BILLTYPE_HELP_CODE3:
                tv_billType.setText(showText);
                billType = firstString;
                break;
            case Constants.SALE_INSURANCE_CALWAY_HELP_CODE:
                tv_way.setText(showText);
                saleInsuranceCalWay = firstString;
                break;
            case Constants.GROUP_TYPE_HELP_CODE:
                // The grouping choice also renames the list's column header, and it takes effect
                // only with the next search.
                tv_groupType.setText(showText);
                groupType = firstString;
                tv_titleGroupType.setText(showText);
                break;
        }
    }

    /**
     * Fetches the page numbered by page, using the filter fields as they are when doInBackground
     * runs, and merges the answer on the main thread.
     */
    private class ProfitSearchTask extends AsyncTask<Void, Void, List<ProfitInfo>> {
        private PageInfo pageInfo;
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Copied when the task is constructed on the main thread, before execute is called.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            // Each task shows its own loading dialog and dismisses it in onPostExecute.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<ProfitInfo> doInBackground(Void... params) {

            try {
                // The request nests filters in report data with companyBiz, productBiz and custBiz
                // sub-objects, wrapped with page and sysparams blocks. Any field still null is
                // left out of the JSON.
                JSONObject reportParams = new JSONObject();
                reportParams.put("reportCode", "FromAndroid");
                reportParams.put("reportUrl", "web/report/report.jsp?type=profit");
                reportParams.put("dateStart", dateStart);
                reportParams.put("dateEnd", dateEnd);
                reportParams.put("fuzzyMatch", fuzzyMatchStr);
                reportParams.put("salesId", salesId);
                reportParams.put("billType", billType);
                reportParams.put("billId", billId);
                reportParams.put("saleInsuranceCalWay", saleInsuranceCalWay);
                reportParams.put("saleType", saleType);
                // An empty or null groupType falls back to full_name, the same default the screen
                // starts with.
                if (TextUtils.isEmpty(groupType)) {
                    reportParams.put("groupType", "full_name");
                } else {
                    reportParams.put("groupType", groupType);
                }

                // 业务条件
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                reportParams.put("companyBiz", companyBiz);
                // 商品条件
                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                // The picked product's id travels under the productFullName key.
                productBiz.put("productFullName", productId);
                productBiz.put("mbPackTag", mbPackTag);
                reportParams.put("productBiz", productBiz);
                JSONObject custBiz = new JSONObject();
                custBiz.put("channelAreaCode", channelAreaCode);
                reportParams.put("custBiz", custBiz);

                // 分页参数
                JSONObject pageParams = new JSONObject();
                // pageno is the one-based page to fetch, and pagesize is the shared row constant.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sysParams = new JSONObject();
                // Session values held by MainActivity identify the company, user and token to the
                // server.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", reportParams);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "profit/reportProfit");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // post returns the response body, so this call blocks the background thread until
                // the answer arrives.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Any other code keeps the server's message
                // for the toast and returns null. A missing field or bad JSON throws, is caught
                // below, and also returns null, with no message.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    List<ProfitInfo> list = new ArrayList<ProfitInfo>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    JSONObject pageObj = json.getJSONObject("returndata").getJSONObject("page");
                    // The page block carries the total row count and the summary totals shown
                    // above the list.
                    pageInfo = GsonUtils.gsonToBean(pageObj.toString(), PageInfo.class);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        ProfitInfo profitInfo = GsonUtils.gsonToBean(item.toString(), ProfitInfo.class);
                        list.add(profitInfo);
                    }
                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ProfitInfo> returnDataList) {
            loadingDialog.dismiss();
            // Cleared before the generation check, so even a dropped answer lets the next scroll
            // start a load.
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page advances only on success, so a failed page is asked for again on the next
                // scroll.
                page++;
                if (pageInfo != null) {
                    // The totals row is set from the server's summary fields, not summed from the
                    // rows loaded so far.
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null) {
                        for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo) {
                            String fieldName = reportSummaryInfoBean.getFieldName();
                            if ("qty".equals(fieldName)) {
                                tv_totalQty.setText(ArithUtils.subZeroAndDot3(reportSummaryInfoBean.getSummaryValue()));
                            } else if ("amount".equals(fieldName)) {
                                tv_totalAmount.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            } else if ("profit".equals(fieldName)) {
                                tv_totalProfit.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            } else if ("costAmount".equals(fieldName)) {
                                tv_totalCost.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }
                        }
                    }
                }

                // An empty page leaves the list and adapter as they are. The adapter is created
                // with the first rows and afterwards only notified.
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    if (adapter == null) {
                        adapter = new ProfitSearchAdapter(ProfitSearchActivity.this, listData);
                        lv_profit.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }


            } else {
                // With no message the failure was a network, parse or other exception. A server
                // message is shown for longer.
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
