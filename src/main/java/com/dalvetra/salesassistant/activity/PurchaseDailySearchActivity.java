/*
 * Runs a paged purchase-detail report screen: a filter popup collects dates, company, warehouse,
 * supplier, staff and product choices into public fields, and PurchaseSearchTask posts them as one
 * JSON request and appends each returned page to an expandable list. onCreate restores the saved
 * date-range preset from SharedPreferences, derives the start and end dates and starts the first
 * load. Pickers report back either through onActivityResult, keyed by request code, or through
 * EventBus MessageEvents, keyed by code. Confirm and reset go through onNextOperating, which
 * restarts paging and bumps loadGeneration so late answers are dropped. Scrolling to the last row
 * calls onLoad, which fetches further pages until listData holds total rows.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalvetra.salesassistant.adapter.PurchaseDailyAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.PurchaseDetail;
import com.dalvetra.salesassistant.domain.Supplier;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.fragment.RightDialogFragment;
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
 * Serves as the click listener for the toolbar and every popup control and as the list's scroll
 * listener; both are handled by the overrides below, and isLoading, totalItemCount and
 * lastVisibleItem are inherited fields.
 */
public class PurchaseDailySearchActivity extends BaseActivity {
    /**
     * Preference file that holds only the date-range preset index under
     * "dateIndexOfPurchaseDaily". onCreate reads it, and confirm and reset write it.
     */
    private SharedPreferences sp;
    private TextView tv_filter, tv_dateRange, tv_totalQty, tv_totalAmount;
    private CheckBox cb_toggle;
    private ExpandableListView el_goods;

    /**
     * Built lazily on the first filter tap and reused afterwards, so rdg and the popup text fields
     * below stay null until then.
     */
    private PopupWindow mPopupWindow;
    private RadioGroup rdg;
    private TextView tv_start, tv_end, tv_company, tv_companyType,
            tv_inventory, tv_inventoryType, tv_supplier, tv_creater,
            tv_salesman, tv_productCategory, tv_brand, tv_model,tv_productFullName;
    private EditText et_billId;
    /**
     * Wraps listData itself, so later pages need only addAll plus notifyDataSetChanged; it is
     * created on the first non-empty page.
     */
    private PurchaseDailyAdapter adapter;
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpCompanyType fragmentHelpCompanyType;

    /**
     * Number of the next page to request; it is sent as "pageno".
     */
    private int page = 1; // 初始页码
    /**
     * Each PurchaseSearchTask captures this value when it is constructed, and onPostExecute
     * ignores results whose captured value no longer matches.
     */
    private int loadGeneration;
    /**
     * Rows from every page loaded so far for the current search; onLoad compares its size with
     * total to decide whether more pages exist.
     */
    private List<PurchaseDetail> listData = new ArrayList();
    /**
     * Mirrors cb_toggle so that groups added by later pages are expanded too.
     */
    private boolean isShowDetailChecked;

    /**
     * dateIndex values: 0 today, 1 this week, 2 this month, 3 custom. The same mapping is used in
     * onCreate, the radio listener and initPopupWindow.
     */
    private int total, dateIndex;// 本次查询的总记录数，日期范围选项的下标
    /**
     * Filter values read by PurchaseSearchTask; a null value is removed by JSONObject.put, so
     * unset filters are left out of the request.
     */
    public String dateStart, dateEnd, companyCode, companyTypeId, warehouseId,
            warehouseTypeId, supplierId, billId, salesId, creater,
            productCategoryCode, productBrandId, productName,
            channelAreaCode, saleType, mbPackTag, custId,productId;
    public String productCategoryName,warehouseName,warehouseTypeName;
    public String queryDate;

    private DatePickerDialog.OnDateSetListener startDateListener, endDateListener;
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    /**
     * Hold the dates the start and end pickers open on; reset replaces them with the current time.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    /**
     * Fallback preset when no index is saved, and the value that reset writes back.
     */
    private int defaultIndex=1;//本周

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_daily_search);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) this.findViewById(R.id.common_ibtn_back);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        tv_dateRange = (TextView) findViewById(R.id.sale_tv_date);
        cb_toggle = (CheckBox) findViewById(R.id.sale_cb_toggle);
        el_goods = (ExpandableListView) findViewById(R.id.sale_expand_lv);
        tv_totalQty = (TextView) findViewById(R.id.sale_tv_total_qty);
        tv_totalAmount = (TextView) findViewById(R.id.sale_tv_total_amount);

        tv_title.setText("采购查询");
        ibtn_back.setOnClickListener(this);
        tv_filter.setOnClickListener(this);

        //日期范围起止时间的保存
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // An index outside 0 to 3 reaches the default branch and leaves dateStart and dateEnd null
        // for the first request.
        dateIndex = sp.getInt("dateIndexOfPurchaseDaily", defaultIndex);
        switch (dateIndex) {
            case 0: // 今天
                dateStart = dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
                break;
            case 1: // 本周
                String[] weeks = FormatUtils.getCurrentWeekRangeNoTime();//获取本周起止日期
                dateStart = weeks[0];
                dateEnd = weeks[1];
                break;
            case 2: //本月
                String[] months = FormatUtils.getCurrentMonthRange();
                dateStart = months[0];
                dateEnd = months[1];
                break;
            case 3: // 自定义
                // Only the index is persisted, not the picked dates, so a saved custom range comes
                // back as the month's first day through today.
                String[] months1 = FormatUtils.getCurrentMonthRange();
                String date = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = months1[0];
                dateEnd = date;
                break;

            default:
                break;
        }
        tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        setListener();
        // The first load uses the restored dates and no other filters.
        new PurchaseSearchTask().execute();
    }

    private void setListener() {
        // Expands or collapses every group present now; onPostExecute applies the same expansion
        // to groups that arrive later.
        cb_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isShowDetailChecked = isChecked;
                if (adapter != null) {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (isChecked) {
                            el_goods.expandGroup(i);
                        } else {
                            el_goods.collapseGroup(i);
                        }

                    }
                }
            }

        });

        el_goods.setOnScrollListener(this);

        el_goods.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Returning false lets ExpandableListView perform its normal expand or collapse on a
            // group tap.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (!parent.isGroupExpanded(groupPosition)) {
                }
                return false;
            }

        });
    }

    /**
     * Starts a fresh search with the current filter fields: it restarts at page 1, empties the
     * rows and starts a new task.
     */
    private void onNextOperating(int flag, String inputSearch) {
        // Page numbering restarts at 1 because onPostExecute advances it only after a successful
        // response.
        page = 1;
        // The increment makes any task still in flight for the previous search discard its result.
        loadGeneration++;
        listData.clear();
        if (adapter != null)
            adapter.clear();
        // toggle() fires the checkbox listener, which collapses groups and clears
        // isShowDetailChecked. Reset and confirm already toggle before calling here, so on those
        // paths the flag is false by this point.
        if (isShowDetailChecked)
            cb_toggle.toggle();

        new PurchaseSearchTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen returns to the foreground, so the check prevents
        // registering twice; the registration is removed only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id for the toolbar buttons and for every control inside the filter
        // popup.
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                onBackPressed();
                break;
            case R.id.common_search_tv_filter:
                // Builds the popup on the first call; later calls only dismiss it if it is
                // showing, and the next line shows it again below the filter text.
                getPopupWindowInstance();
                mPopupWindow.showAsDropDown(v, 0, 0);// 从下方弹出显示
                break;
            case R.id.ppw_sale_search_tv_compay: //公司
                // The company help dialog is cached. Its selection arrives as a MessageEvent with
                // COMPANY_HELP_CODE, and the warehouse is cleared as soon as the dialog opens,
                // even if no company is then chosen.
                if (fragmentHelpCompany == null)
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                //当公司帮助信息发生改变时，清空仓库
                tv_inventory.setText(null);
                warehouseName=null;
                warehouseId = null;
                break;
            case R.id.ppw_sale_search_tv_company_type://公司类型
                if (fragmentHelpCompanyType == null)
                    fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
                fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_sale_search_tv_inventory: //仓库帮助文档
                // A new warehouse dialog is made on each tap so it receives the current
                // companyCode; its answer arrives as an INVENTORY_HELP_CODE event.
                FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(companyCode, null);
                fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_sale_search_tv_inventory_type:
                // The warehouse-type text currently shown is handed to the dialog, and its
                // selection returns as a WAREHOUSE_TYPE_HELP_CODE event.
                String warehouseTypeIds = tv_inventoryType.getText().toString();
                RightDialogFragment fullDialogFragment = RightDialogFragment.newInstance(companyCode, warehouseTypeIds);
                fullDialogFragment.show(getSupportFragmentManager(), RightDialogFragment.class.getSimpleName());
                break;
            case R.id.ppw_sale_search_tv_supplier://供应商帮助文档
                // Request codes 60, 80 and 70 match the cases in onActivityResult. Salesman and
                // creator both open SaleManActivity with different tags, and both reply with
                // SALEMAN_HELP_CODE, so only the request code tells the two results apart.
                Intent it = new Intent(this, SupplierHelpActivity.class);
                it.putExtra("fromPurchaseOrder", true);
                startActivityForResult(it, 60);
                break;
            case R.id.ppw_sale_search_tv_salesman://业务员帮助文档
                it = new Intent(this, SaleManActivity.class);
                it.putExtra("tag", 2);
                startActivityForResult(it, 80);
                break;
            case R.id.ppw_sale_search_tv_creater://创建人帮助文档
                it = new Intent(this, SaleManActivity.class);
                it.putExtra("tag", 1);
                startActivityForResult(it, 70);
                break;
            case R.id.ppw_sale_search_tv_product_category: // 商品类型
                // The category arrives as a TYPE_HELP_CODE event. Changing it clears the brand,
                // model and product form, which hang below it.
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null,null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
                //当商品类型改变时，品牌型号和形态清空
                tv_brand.setText(null);
                tv_model.setText(null);
                productName=null;
                productBrandId = null;
                tv_productFullName.setText(null);
                productId=null;
                break;
            case R.id.ppw_sale_search_tv_brand: // 商品品牌
                // Brand, model and product form share request code 10; onActivityResult tells them
                // apart only by resultCode.
                it = new Intent(this, BrandHelpMultiChoiceActivity.class);
                it.putExtra("productBrandId",productBrandId);
                it.putExtra("productCategoryCode",productCategoryCode);
                startActivityForResult(it, 10);
                tv_model.setText(null);
                productName=null;
                tv_productFullName.setText(null);
                productId=null;
                break;
            case R.id.ppw_sale_search_tv_model:             //商品品牌型号
                // The current model, brand and category go to the picker, and the product form
                // that depends on them is cleared.
                it = new Intent(this, ModelHelpMultiChoiceActivity.class);
                it.putExtra("productName",productName);
                it.putExtra("productBrandId",productBrandId);
                it.putExtra("productCategoryCode",productCategoryCode);
                startActivityForResult(it, 10);
                tv_productFullName.setText(null);
                productId=null;
                break;
            case R.id.ppw_sale_search_tv_full_name:          //商品形态
                // Passes every level above the product form so the picker can narrow its choices.
                it = new Intent(this, ProductHelpMultiChoiceActivity.class);
                it.putExtra("menuName","销售查询-");
                it.putExtra("productId",productId);
                it.putExtra("productCategoryCode",productCategoryCode);
                it.putExtra("productBrandId",productBrandId);
                it.putExtra("productName",productName);
                startActivityForResult(it, 10);
                break;
            case R.id.ppw_sale_search_tv_start: // 起始日期选择
                // These date fields respond only while the custom option is checked, because the
                // radio listener attaches their click handler only in that case. The picker opens
                // on the date already shown in the field.
                String startTime = tv_start.getText().toString();
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                // Creates a new dialog and listener each time; updateDate then moves it to
                // calendar1 before show.
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;
            case R.id.ppw_sale_search_tv_end: // 结束日期选择
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;
            // Restores the week preset, clears every filter label and value, saves defaultIndex,
            // then reloads.
            case R.id.ppw_filter_btn_reset:
                mPopupWindow.dismiss();
                calendar1 = Calendar.getInstance();
                calendar2 = Calendar.getInstance();
                String[] weeks = FormatUtils.getCurrentWeekRangeNoTime();//获取本周起止日期
                dateStart = weeks[0];
                dateEnd = weeks[1];
                tv_start.setText(dateStart);
                tv_end.setText(dateEnd);
                tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                // If another option was checked, this fires the radio listener, which sets
                // dateIndex to 1, rewrites the date fields and detaches their click handlers.
                rdg.check(R.id.ppw_sale_search_ibtn_week);
                tv_company.setText(null);
                tv_companyType.setText(null);
                tv_inventory.setText(null);
                tv_salesman.setText(null);
                tv_productCategory.setText(null);
                tv_brand.setText(null);
                tv_model.setText(null);
                tv_productFullName.setText(null);
                et_billId.setText(null);

                tv_inventoryType.setText(null);
                tv_supplier.setText(null);
                tv_creater.setText(null);

                cb_toggle.setVisibility(View.VISIBLE);
                supplierId = null;
                creater = null;
                salesId = null;
                warehouseName = null;
                warehouseId = null;
                warehouseTypeId = null;
                warehouseTypeName = null;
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
                productCategoryCode=null;
                // commit writes the preference synchronously before the reload starts.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("dateIndexOfPurchaseDaily", defaultIndex);
                editor.commit();
                if (isShowDetailChecked)
                    cb_toggle.toggle();
                onNextOperating(3, null);
                break;
            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();
                // Only the dates and the bill number are read from the popup here; every other
                // filter field was already set when its picker returned.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
                billId = et_billId.getText().toString();

                // Saves the preset chosen in the popup so the next launch derives its dates from
                // that preset again.
                editor = sp.edit();
                editor.putInt("dateIndexOfPurchaseDaily", dateIndex);
                editor.commit();
                if (isShowDetailChecked)
                    cb_toggle.toggle();
                onNextOperating(2, null);
                break;
            case R.id.common_search_ibtn_scan: //二维码扫物品帮助
                // Request code 1 is answered in onRequestPermissionsResult, which opens the same
                // scanner once the permission is granted.
                if (!PermissionUtils.checkOpenCameraPermission(this))
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            1);
                else {
                    it = new Intent(this, CaptureActivity.class);
                    startActivityForResult(it, 10);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent it = new Intent(this, CaptureActivity.class);
                    startActivityForResult(it, 10);
                } else {
                    BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equals totalItemCount only when the last row is on screen; for example,
        // first visible 12 plus 8 visible equals 20 of 20 rows. The load starts when scrolling
        // stops there, and isLoading blocks a second concurrent load.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Positions count the flattened list, so expanded child rows are included in both numbers.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // total comes from the last successful page; once every row has arrived, for example 45 of
        // 45, no request is sent and the flag is released here instead of in onPostExecute.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new PurchaseSearchTask().execute();
        }
    }

    private void getPopupWindowInstance() {
        // Dismisses the popup if it is already showing, or builds it on first use.
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing())
                mPopupWindow.dismiss();
        } else {
            initPopupWindow();
        }
    }

    // 初始化PopuWindow,这里可自定义各种不同布局的PopupWindow
    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_purchase_daily_filter, null);

        // The height is measured on the first tap, after layout, so the popup fills the screen
        // below the title and the filter bar.
        View rootView = findViewById(R.id.store_cost_search_container);
        // 初始化PopupWindow
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
        // PopupWindow点击区域外消失设置
        mPopupWindow.setOutsideTouchable(true);
        // 设置点击PopuWindow区域外可以响应返回建事件
        mPopupWindow.setFocusable(true);
        // 设置PopupWindow的背景
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //初始化popuwindow布局控件
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_compay);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_company_type);
        tv_inventory = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_inventory);
        tv_inventoryType = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_inventory_type);
        tv_supplier = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_supplier);
        et_billId = (EditText) contentView.findViewById(R.id.ppw_sale_search_tv_billid);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_salesman);
        tv_creater = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_creater);
        tv_productCategory = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_product_category);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_model);
        tv_productFullName= (TextView) contentView.findViewById(R.id.ppw_sale_search_tv_full_name);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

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
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_inventoryType.setOnClickListener(this);
        tv_supplier.setOnClickListener(this);
        tv_creater.setOnClickListener(this);

        // Every option first detaches the date click handlers, and only custom re-attaches them,
        // so the dates can be typed in only in custom mode. dateIndex changes at once, but
        // dateStart and dateEnd change only on confirm.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_sale_search_ibtn_today: // 今天
                        dateIndex = 0;
                        String date = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(date);
                        tv_end.setText(date);
                        break;
                    case R.id.ppw_sale_search_ibtn_week: // 本周
                        dateIndex = 1;
                        String[] weeks = FormatUtils.getCurrentWeekRangeNoTime();//获取本周起止日期
                        tv_start.setText(weeks[0]);
                        tv_end.setText(weeks[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month: // 本月
                        dateIndex = 2;
                        String[] months = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(months[0]);
                        tv_end.setText(months[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other: // 自定义
                        dateIndex = 3;
                        String[] months1 = FormatUtils.getCurrentMonthRange();
                        String date1 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(months1[0]);
                        tv_end.setText(date1);
                        tv_start.setOnClickListener(PurchaseDailySearchActivity.this);
                        tv_end.setOnClickListener(PurchaseDailySearchActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
        // Runs after the listener is attached so that check() triggers it: the date fields are
        // filled for the saved preset, and date taps are enabled for custom. Because the popup is
        // built once, this sync happens only on first open.
        switch (dateIndex) {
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
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without an Intent are ignored, which leaves the previous selection in place.
        if (data != null) {
            switch (requestCode) {
                case 10: //品牌、型号、商品形态帮助
                    // BRAND_HELP_CODE returns a brand choice together with its models,
                    // MODEL_HELP_CODE returns models only and 19 returns product forms.
                    if (resultCode == Constants.BRAND_HELP_CODE) {
                        // A brand reply also replaces the model list, keeping the brand and model
                        // consistent.
                        productBrandId = data.getStringExtra("brandIds");
                        String brandNames = data.getStringExtra("brandNames");
                        tv_brand.setText(brandNames);
                        productName = data.getStringExtra("productNames");
                        tv_model.setText(productName);
                    }else if(resultCode==Constants.MODEL_HELP_CODE){
                        productName = data.getStringExtra("productNames");
                        tv_model.setText(productName);
                    }else if(resultCode==19){
                        productId = data.getStringExtra("productIds");
                        String productFullNames = data.getStringExtra("productFullNames");
                        tv_productFullName.setText(productFullNames);
                    }
                    break;
                case 60: // 供应商帮助
                    if (resultCode == Constants.SUPPLIER_HELP_CODE) {
                        // This result code is expected to carry a Supplier extra; a missing one
                        // would throw on getId.
                        Supplier supplier = (Supplier) data.getSerializableExtra("supplier");
                        // Keeps the id for the request and shows the name.
                        supplierId = supplier.getId();
                        tv_supplier.setText(supplier.getName());
                    }
                    break;
                case 70: // 创建人帮助
                    if (resultCode == Constants.SALEMAN_HELP_CODE) {
                        // The creator picker returns the person under the same "saleId" and
                        // "saleName" keys as the salesman picker.
                        creater = data.getStringExtra("saleId");
                        String createrName = data.getStringExtra("saleName");
                        tv_creater.setText(createrName);
                    }
                    break;
                case 80: // 销售人员帮助
                    if (resultCode == Constants.SALEMAN_HELP_CODE) {
                        salesId = data.getStringExtra("saleId");
                        String salesName = data.getStringExtra("saleName");
                        tv_salesman.setText(salesName);
                    }
                    break;
            }
        }
    }

    // 创建开始日期对话框Dialog
    private void showStartDateDialog() {
        // Formats the chosen date as year-MM-dd with zero padding. DatePicker months start at 0,
        // so month 2 and day 5 become "03" and "05". The local dateStart shadows the field, which
        // changes only on confirm.
        startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String dateStart = new StringBuilder().append(year).append("-")
                        .append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))).append("-")
                        .append((day > 9 ? day : "0" + day)).toString();
                tv_start.setText(dateStart);
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        // calendar1 also updates on each choice, so reopening the picker starts from the last
        // picked date.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));

    }

    // 创建结束日期对话框Dialog
    private void showEndDateDialog() {
        // Same formatting as the start picker, written into tv_end and calendar2.
        endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String dateEnd = new StringBuilder().append(year).append("-")
                        .append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))).append("-")
                        .append((day > 9 ? day : "0" + day)).toString();
                tv_end.setText(dateEnd);
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /*下面的@Subscribe注解是在当欲执行onMessageEvent()方法时，告诉EventBus类需要切换到UI线程来执行它
             * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event must carry at least three strings: id, value and display text. Codes not
        // listed in the switch are ignored.
        String id = messageEvent.getStrings()[0];
        String value = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];

        // Company and category keep the value string, while company type, warehouse and warehouse
        // type keep the id.
        switch (code) {
            case Constants.COMPANY_HELP_CODE: // 公司
                companyCode = value;
                tv_company.setText(showText);
                break;
            case Constants.COMPANY_TYPE_HELP_CODE: // 公司类型
                tv_companyType.setText(showText);
                companyTypeId = id;
                break;
            case Constants.TYPE_HELP_CODE: // 商品类型
                tv_productCategory.setText(showText);
                productCategoryName=showText;
                productCategoryCode = value;
                break;
            case Constants.WAREHOUSE_TYPE_HELP_CODE: // 仓库类型
                tv_inventoryType.setText(showText);
                warehouseTypeId = id;
                warehouseTypeName=value;
                break;
            case Constants.INVENTORY_HELP_CODE: // 仓库
                tv_inventory.setText(showText);
                warehouseId = id;
                warehouseName=value;
                break;
        }

    }

    /**
     * Runs one page request off the main thread. Filter fields are read when doInBackground runs,
     * while the generation is fixed when the task is constructed.
     */
    private class PurchaseSearchTask extends AsyncTask<Void, Void, List<PurchaseDetail>> {

        private String mResultMsg;
        private PageInfo pageInfo;
        private LoadingDialog loadingDialog;
        /**
         * The field initializer runs in the constructor on the main thread, so it records the
         * search this task belongs to.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A loading dialog is shown for every page request, including scroll loads.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<PurchaseDetail> doInBackground(Void... params) {
            try {
                //data
                JSONObject reportData = new JSONObject();
                reportData.put("reportCode", "FromAndroid");
                reportData.put("reportUrl", "web/report/report.jsp?type=purchaseDaily");
                reportData.put("dateStart", dateStart);
                reportData.put("dateEnd", dateEnd);
                reportData.put("billId", billId);
                reportData.put("salesId", salesId);
                reportData.put("creater", creater);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                companyBiz.put("companyTypeId", companyTypeId);
                reportData.put("companyBiz", companyBiz);

                JSONObject warehouseBiz = new JSONObject();
                warehouseBiz.put("warehouseId", warehouseId);
                warehouseBiz.put("warehouseTypeId", warehouseTypeId);
                reportData.put("warehouseBiz", warehouseBiz);

                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                productBiz.put("productFullName", productId);
                reportData.put("productBiz", productBiz);

                JSONObject supplierBiz = new JSONObject();
                supplierBiz.put("supplierId", supplierId);
                reportData.put("supplierBiz", supplierBiz);

                //page
                JSONObject pageParams = new JSONObject();
                // Pages are Constants.ROW rows long, and numbering starts at 1.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                //sys
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", reportData);
                bizParams.put("page", pageParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "purchase/reportPurchaseDetail");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // A success reply needs resultcode 200 plus returndata.data as an array and
                // returndata.page as the paging object. Any other code stores resultmsg and falls
                // through to return null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    List<PurchaseDetail> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    JSONObject pageObj = json.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(pageObj.toString(), PageInfo.class);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject item = jsonArray.getJSONObject(j);
                        PurchaseDetail purchaseDetail = GsonUtils.gsonToBean(item.toString(), PurchaseDetail.class);
                        list.add(purchaseDetail);
                    }
                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network or parse failures also return null with no message, which leads to the
                // generic error toast.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(final List<PurchaseDetail> returnDataList) {
            // These run before the generation check so a stale task still closes its dialog and
            // releases isLoading.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // page advances only on success, so a failed page is requested again on the next
                // scroll.
                page++;
                total = pageInfo.getTotalcount();
                if (pageInfo != null) {
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null) {
                        // Only the "qty" and "amounts" summary entries update the total labels;
                        // other field names are skipped.
                        for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo) {
                            String fieldName = reportSummaryInfoBean.getFieldName();
                            if ("qty".equals(fieldName)) {
                                tv_totalQty.setText(ArithUtils.subZeroAndDot3(reportSummaryInfoBean.getSummaryValue()));
                            } else if ("amounts".equals(fieldName)) {
                                tv_totalAmount.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }
                        }
                    }
                }
                // An empty page leaves the list and adapter as they are.
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    // The adapter is created on the first non-empty page of the activity's life;
                    // after that, later pages and new searches only notify it.
                    if (adapter == null) {
                        adapter = new PurchaseDailyAdapter(PurchaseDailySearchActivity.this, listData);
                        el_goods.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Expands groups added by this page when the detail checkbox is on.
                    if (isShowDetailChecked) {
                        for (int i = 0; i < adapter.getGroupCount(); i++) {
                            if (!el_goods.isGroupExpanded(i))
                                el_goods.expandGroup(i);
                        }
                    }
                }
            } else {
                // A server message is shown for longer; with no message, the generic error text is
                // used.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }
}
