/*
 * Runs a regional sales report screen that posts a filtered, paged query to the server and lists
 * product rows with sales quantity and amount, plus totals from the page summary. The date range
 * starts from a preset index kept in SharedPreferences, and a filter popup collects criteria
 * through help activities (onActivityResult) and help dialogs (EventBus events into
 * onMessageEvent). Keyboard search, scan, confirm and reset all clear the list, set page back to 1
 * and bump loadGeneration before starting a SaleSearchTask. Scrolling to the bottom loads the next
 * page until listData reaches total. Each task reads the shared filter fields when it runs and
 * drops its answer if loadGeneration has changed since it was created.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.RegionalInfo;
import com.dalvetra.salesassistant.domain.Supplier;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType2;
import com.dalvetra.salesassistant.fragment.FragmentHelpGroupType2;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductColor;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductVersion;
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
 * 区域销售查询
 */
public class RegionalSalesSearchActivity extends BaseActivity {

    /**
     * Opens the filter popup, and its height is also subtracted when sizing that popup.
     */
    private TextView tv_filter;
    private EditText et_search;
    private ListView lv_profit;
    private TextView tv_titleGroupType;
    private TextView tv_totalQty;
    private TextView tv_totalAmount;
    private TextView tv_dateRange;   // 时间段显示textview
    /**
     * Set from keyboard search text or a scanned code; confirm and reset set it to null. It is
     * sent as fuzzyMatch.
     */
    private String fuzzyMatchStr;    // 模糊搜索
    /**
     * Number of the next page to request; it advances only after a successful, current load and
     * goes back to 1 whenever the query restarts.
     */
    private int page = 1;
    /**
     * The same list instance backs mAdapter, so it is cleared or appended in place and followed by
     * notifyDataSetChanged.
     */
    private List<RegionalInfo> listData = new ArrayList<>();
    private CommonAdapter<RegionalInfo> mAdapter;

    /**
     * Both pickers are rebuilt on every click on the start or end field.
     */
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    /**
     * Hold the dates shown in the start and end pickers; reset replaces both with the current
     * time.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    /**
     * Keeps only the date preset index, under the key dateIndexOfRegional2.
     */
    private SharedPreferences sp;
    /**
     * This and the popup widgets below stay null until initPopupWindow first runs.
     */
    private RadioGroup rdg;
    private TextView tv_start, tv_end, tv_supplier, tv_cust, tv_custType, tv_productCategory,
            tv_brand, tv_model, tv_model_detail, tv_color, tv_version, tv_groupType;
    private EditText et_billId, et_memory;
    private PopupWindow mPopupWindow;
    /**
     * Row count reported by the server's page info; onLoad stops paging when listData.size()
     * equals it. It is 0 until a load succeeds.
     */
    private int total;
    /**
     * Raised on each query restart; every SaleSearchTask copies it when created and ignores its
     * answer if the value has since moved on.
     */
    private int loadGeneration;
    /**
     * These filter fields are put into the request as they are; reset sets them back to null.
     */
    public String supplierId;     // 供应商Id
    public String companyCode;
    public String productCategoryCode;       // 商品类别编码
    public String productCategoryName;   // 商品类别名称
    public String productBrandId;    // 商品品牌Id
    public String productName;   // 商品型号
    /**
     * Sent to the server under the key productFullName, not productId.
     */
    public String productId;     // 商品全名Id
    /**
     * Filled from the stored preset in onCreate, then from the popup's start and end texts on
     * confirm.
     */
    public String dateStart;
    public String dateEnd;
    public String productColor;      // 颜色
    public String productMemory;     // 内存
    public String custId;            // 客户Id
    public String custTypeId;        // 客户类型
    public String queryDate;     // 日期
    public String billId;         // 单号
    public String productVersionTypeId;
    /**
     * Grouping key sent as groupType; a null or empty value is sent as full_name. The group type
     * event replaces it with the chosen id.
     */
    private String groupType = "full_name";     // 分组类型

    /**
     * 0 is today, 1 this week, 2 this month, 3 month start to today with editable dates; confirm
     * saves it.
     */
    private int dateIndex;   // 时间段点击标记
    private int defaultIndex = 1;      // 默认时间段类型

    /**
     * Binds the header views, restores the date preset, sets up the list, then starts the first
     * load with no filters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regional_sales_search);
        tv_title = ((TextView) findViewById(R.id.common_tv_title));
        ibtn_back = ((ImageButton) findViewById(R.id.common_ibtn_back));
        // The scan button is hidden and gets no click listener here, so only back and filter
        // respond in the header.
        ImageButton ibtn_scan = ((ImageButton) findViewById(R.id.common_search_ibtn_scan));
        tv_filter = ((TextView) findViewById(R.id.common_search_tv_filter));
        et_search = ((EditText) findViewById(R.id.common_search_et_input));
        tv_dateRange = ((TextView) findViewById(R.id.sale_tv_date));
        lv_profit = ((ListView) findViewById(R.id.profit_search_lv));
        tv_titleGroupType = ((TextView) findViewById(R.id.profit_search_tv_group_type));
        TextView tv_titleRight = ((TextView) findViewById(R.id.profit_search_tv_right_title));
        tv_totalQty = ((TextView) findViewById(R.id.sale_tv_total_qty));
        tv_totalAmount = ((TextView) findViewById(R.id.sale_tv_total_amount));

        ibtn_back.setOnClickListener(this);
        tv_filter.setOnClickListener(this);
        ibtn_scan.setVisibility(View.GONE);

        tv_title.setText("区域销售查询");
        et_search.setHint(getString(R.string.search_box_prompt));
        tv_titleGroupType.setText("商品全称");
        tv_titleRight.setText("销售额");

        // Restores the preset last saved by confirm or reset, falling back to 1. For example, a
        // stored 3 gives dateStart as the month's first day and dateEnd as today.
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        dateIndex = sp.getInt("dateIndexOfRegional2", defaultIndex);
        // An index outside 0 to 3 matches no case and leaves dateStart and dateEnd null.
        switch (dateIndex) {
            case 0:
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = dateEnd = today;
                break;
            case 1:
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();   // 本周
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                break;
            case 2:
                String[] monthRange = FormatUtils.getCurrentMonthRange();   //本月
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            case 3:
                String[] monthRange2 = FormatUtils.getCurrentMonthRange();  //本月到今天
                String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange2[0];
                dateEnd = today2;
                break;
        }
        tv_dateRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        // setListener must run first because it creates mAdapter, which onPostExecute needs.
        setListener();
        new SaleSearchTask().execute();
    }

    /**
     * Also attaches the scroll listener and creates the adapter that binds each row.
     */
    private void setListener() {     // Activity键盘搜索事件
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true tells the framework the event was handled. A soft keyboard search
                // action with a null event is handled like a key release.
                boolean isEnter = false;
                // IME_NULL is the plain Enter key from a hardware keyboard. For it, only ACTION_UP
                // starts a search, and other actions return true so the key event is consumed.
                // Empty input starts nothing and returns false.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    // With IME_NULL and no event, the switch is skipped and false is returned.
                    if (event != null || actionId != EditorInfo.IME_NULL) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                String inputSearch = et_search.getText().toString();
                                if (!TextUtils.isEmpty(inputSearch)) {
                                    BaseTools.toggleSoftInput(getApplicationContext());
                                    // Restarts the query at page 1 with this text as the fuzzy
                                    // match.
                                    onNextOperating(1, inputSearch);
                                    isEnter = true;
                                }
                                break;
                            default:
                                isEnter = true;
                                break;
                        }
                    }
                }
                return isEnter;
            }
        });
        // The activity itself is the scroll listener; onScroll and onScrollStateChanged below
        // drive paging.
        lv_profit.setOnScrollListener(this);
        mAdapter = new CommonAdapter<RegionalInfo>(getApplicationContext(), listData, R.layout.item_regional_sales_search) {
            @Override
            public void convert(ViewHolder viewHolder, RegionalInfo regionalInfo) {
                viewHolder.setText(R.id.item_sale_group_tv_full_name, regionalInfo.getProductFullName());
                viewHolder.setText(R.id.item_sale_group_tv_qty, ArithUtils.subZeroAndDot3(regionalInfo.getSalesQty()));
                viewHolder.setText(R.id.item_sale_group_tv_amount, ArithUtils.format4(2, regionalInfo.getSalesAmounts()));
                ImageView iv = ((ImageView) viewHolder.getView(R.id.item_sale_group_iv));
                // INVISIBLE hides the icon but keeps its space, so columns stay aligned.
                iv.setVisibility(View.INVISIBLE);
            }
        };
        lv_profit.setAdapter(mAdapter);
    }

    /**
     * flag为1时模糊搜索，为2时点击筛选确定，为3时重置；均从第一页重新请求
     */
    private void onNextOperating(int flag, String inputSearch) {
        // The flag is not read here; each caller restarts the same way.
        fuzzyMatchStr = inputSearch;
        page = 1;
        // Raising the generation before the new task starts makes any task still running discard
        // its page. For example, if page 3 is loading when the user searches, that task sees 0
        // versus 1 and appends nothing.
        loadGeneration++;
        // Before the adapter exists, the list is left as it is.
        if (mAdapter != null) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new SaleSearchTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, and EventBus throws if the same
        // subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering only in onDestroy means dialog events are still delivered while the
        // activity is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // One handler serves the header and every popup widget; popup ids can only arrive after
        // initPopupWindow has set their listeners.
        switch (v.getId()) {
            case R.id.common_ibtn_back:     // 返回按钮
                this.onBackPressed();
                break;
            case R.id.common_search_tv_filter:   // 筛选按钮
                // The popup is created once and reused, so its field values persist between
                // openings.
                getPopupWindowInstance();
                mPopupWindow.showAsDropDown(v, 0, 0);
                break;
            case R.id.ppw_profit_search_tv_supplier:      // 筛选选择供应商
                // Supplier, customer and scanner results are told apart by result code in
                // onActivityResult, so the request codes 10 and 0 are not checked there.
                Intent it = new Intent(this, SupplierHelpActivity.class);
                startActivityForResult(it, 10);
                break;
            case R.id.ppw_profit_search_tv_cust:        // 筛选选择客户
                it = new Intent(this, CustomerActivity.class);
                startActivityForResult(it, 0);
                break;
            case R.id.ppw_profit_search_tv_cust_type:       // 筛选选择客户类型
                // Help dialogs report their choice through EventBus to onMessageEvent rather than
                // through a return value.
                FragmentHelpCustType2 fragmentHelpCustType2 = FragmentHelpCustType2.newInstance(null, null);
                fragmentHelpCustType2.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_profit_search_tv_product_category:    // 筛选选择商品类别
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
                // Brand, model and full name depend on the category, so they are cleared as soon
                // as the category dialog opens, even if nothing is picked.
                tv_brand.setText(null);     // 商品品牌置空
                tv_model.setText(null);     // 商品型号置空
                productName = null;
                productBrandId = null;
                tv_model_detail.setText(null);     // 商品全名置空
                productId = null;
                break;
            case R.id.ppw_profit_search_tv_brand:       // 筛选选择商品品牌
                // The brand list is narrowed by the current category code, which may be null.
                FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
                fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
                tv_model.setText(null);     // 商品型号置空
                productName = null;
                tv_model_detail.setText(null);     // 商品全名置空
                productId = null;
                break;
            case R.id.ppw_profit_search_tv_model:
                // Started without a request code, so no result reaches onActivityResult;
                // onMessageEvent has a model case that sets the model text.
                it = new Intent(this, ModelHelpActivity.class);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productCategoryCode", productCategoryCode);
                startActivity(it);
                tv_model_detail.setText(null);     // 商品全名置空
                productId = null;
                break;
            case R.id.ppw_profit_search_tv_full_name:       // 筛选选择商品全名
                // The full name picker is narrowed by category, brand and model; its choice
                // returns with result code 19.
                it = new Intent(this, ProductHelpCommonActivity.class);
                it.putExtra("menuName", "销售查询-");
                it.putExtra("productCategoryCode", productCategoryCode);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productName", productName);
                startActivityForResult(it, 10);
                break;
            case R.id.ppw_profit_search_tv_color:
                FragmentHelpProductColor fragmentHelpProductColor = FragmentHelpProductColor.newInstance(productBrandId, null);
                fragmentHelpProductColor.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_profit_search_tv_version:
                FragmentHelpProductVersion fragmentHelpProductVersion = FragmentHelpProductVersion.newInstance(null, null);
                fragmentHelpProductVersion.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_profit_search_tv_group_type:
                FragmentHelpGroupType2 fragmentHelpGroupType2 = FragmentHelpGroupType2.newInstance(companyCode, null);
                fragmentHelpGroupType2.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_profit_search_tv_start:
                // The start field only has this listener in custom mode (index 3). Its text is
                // parsed so the picker opens at the date shown.
                String startTime = tv_start.getText().toString();
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;
            case R.id.ppw_profit_search_tv_end:
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;
            case R.id.ppw_filter_btn_reset:     // 重置按钮
                et_search.setText(null);
                mPopupWindow.dismiss();

                // Fresh calendars start the pickers at the current time again.
                calendar1 = java.util.Calendar.getInstance();
                calendar2 = java.util.Calendar.getInstance();

                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();   // 本周
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                tv_start.setText(dateStart);
                tv_end.setText(dateEnd);
                tv_dateRange.setText(getString(R.string.date_search_range2, dateStart, dateEnd));
                // If week is not already checked, this also fires the radio listener, which sets
                // dateIndex to 1 and writes the same week range into the date fields.
                rdg.check(R.id.ppw_profit_search_ibtn_week);

                tv_supplier.setText(null);     // 供应商置空
                tv_cust.setText(null);      // 客户置空
                tv_custType.setText(null);      // 客户类型置空
                tv_productCategory.setText(null);   // 商品类别置空
                tv_brand.setText(null);     // 商品品牌置空
                tv_model.setText(null);     // 商品型号置空
                tv_model_detail.setText(null);     // 商品全名置空
                et_billId.setText(null);
                tv_version.setText(null);
                et_memory.setText(null);
                tv_color.setText(null);
                tv_groupType.setText("商品全称");
                tv_titleGroupType.setText("商品全称");
                supplierId = null;
                companyCode = null;
                billId = null;
                productId = null;
                productName = null;
                productBrandId = null;
                productCategoryCode = null;
                productColor = null;
                productMemory = null;
                productVersionTypeId = null;
                custTypeId = null;
                custId = null;
                groupType = "full_name";

                // commit writes synchronously, so the default preset is stored before the reload
                // starts.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("dateIndexOfRegional2", defaultIndex);
                editor.commit();

                onNextOperating(3, null);
                break;
            case R.id.ppw_filter_btn_confirm:       // 确定按钮
                // Confirm drops the keyboard search text. An empty bill id or memory field is sent
                // as an empty string, not null.
                et_search.setText(null);
                mPopupWindow.dismiss();
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                tv_dateRange.setText(getString(R.string.date_search_range2, dateStart, dateEnd));
                billId = et_billId.getText().toString();
                productMemory = et_memory.getText().toString();

                editor = sp.edit();
                // Only the preset index is saved, not custom dates; a saved 3 is restored next
                // time as month start to today.
                editor.putInt("dateIndexOfRegional2", dateIndex);
                editor.commit();

                onNextOperating(2, null);
                break;
            case R.id.common_search_ibtn_scan:
                // Request code 1 is answered in onRequestPermissionsResult, which opens the
                // scanner if permission is granted.
                if (!PermissionUtils.checkOpenCameraPermission(this)) {
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    it = new Intent(this, CaptureActivity.class);
                    startActivityForResult(it, 0);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, such as from a cancelled request, is treated as denied and
        // shows the toast.
        switch (requestCode) {
            case 1:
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
     * 滚动加载
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when scrolling stops with the last row visible. For example, with 20 rows,
        // first visible 12 and 8 visible, lastVisibleItem is 20 and a load starts. isLoading
        // blocks repeats until onPostExecute or onLoad clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A count just past the last visible row, so it equals totalItemCount at the bottom.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // With total at 45 and 45 rows held, no request is made and a toast is shown; otherwise
        // the page in page is requested.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new SaleSearchTask().execute();
        }
    }

    /**
     * 利用单例模式创建PopupWindow
     */
    private void getPopupWindowInstance() {
        // A popup that is showing is dismissed so the caller's showAsDropDown can show it again.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    /**
     * 创建筛选PopupWindow
     */
    private void initPopupWindow() {
        // Sized to the screen container minus the filter and title heights, which are measured by
        // the time the user taps filter.
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_regional_sales_search_filter, null);
        View headView = findViewById(R.id.store_cost_search_container);
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, headView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // The transparent background is set together with outside touch so that taps outside close
        // the popup.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        rdg = ((RadioGroup) contentView.findViewById(R.id.ppw_profit_search_rdg));
        tv_start = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_start));
        tv_end = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_end));
        tv_supplier = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_supplier));
        tv_cust = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_cust));
        tv_custType = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_cust_type));
        tv_productCategory = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_product_category));
        tv_brand = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_brand));
        tv_model = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_model));
        tv_model_detail = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_full_name));
        et_billId = ((EditText) contentView.findViewById(R.id.ppw_profit_search_tv_billid));
        tv_groupType = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_group_type));
        tv_version = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_version));
        et_memory = ((EditText) contentView.findViewById(R.id.ppw_profit_search_et_memory));
        tv_color = ((TextView) contentView.findViewById(R.id.ppw_profit_search_tv_color));
        Button btn_reset = ((Button) contentView.findViewById(R.id.ppw_filter_btn_reset));
        Button btn_confirm = ((Button) contentView.findViewById(R.id.ppw_filter_btn_confirm));

        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_supplier.setOnClickListener(this);
        tv_cust.setOnClickListener(this);
        tv_custType.setOnClickListener(this);
        tv_productCategory.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        tv_model_detail.setOnClickListener(this);
        tv_color.setOnClickListener(this);
        tv_version.setOnClickListener(this);
        tv_groupType.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        // Only the label is reset here; groupType keeps whatever value it already has.
        tv_groupType.setText("商品全称");
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Date click listeners are removed first and restored only in custom mode, so the
                // pickers work only for index 3.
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
                        dateIndex = 3;
                        String[] monthRange2 = FormatUtils.getCurrentMonthRange();
                        String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange2[0]);
                        tv_end.setText(today2);
                        tv_start.setOnClickListener(RegionalSalesSearchActivity.this);
                        tv_end.setOnClickListener(RegionalSalesSearchActivity.this);
                        break;
                }
            }
        });

        // Checking the button for the current preset fires the listener above when the checked
        // button changes, so the date fields are filled from the current day rather than from
        // dateStart and dateEnd.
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

    /**
     * 回调结果，刷新ListView
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are told apart by result code, not request code; 19 is a product full name and
        // RESULT_OK a scanned code. Data without extras is ignored.
        if (data != null) {
            switch (resultCode) {
                case Constants.SUPPLIER_HELP_CODE:
                    Supplier supplier = (Supplier) data.getSerializableExtra("supplier");
                    // A missing supplier extra leaves the previous supplier in place.
                    if (supplier != null) {
                        supplierId = supplier.getId();
                        tv_supplier.setText(supplier.getName());
                    }
                    break;
                case Constants.CUSTOMER_HELP_CODE:
                    Customer customer = ((Customer) data.getSerializableExtra("customer"));
                    custId = customer.getId();
                    String custName = customer.getName();
                    tv_cust.setText(custName);
                    break;
                case 19:
                    productId = data.getStringExtra("productId");
                    String productFullName = data.getStringExtra("productFullName");
                    tv_model_detail.setText(productFullName);
                    break;
                // Repeats the restart steps of onNextOperating but keeps the scanned code in the
                // search box; the generation bump drops older answers.
                case RESULT_OK:
                    fuzzyMatchStr = data.getStringExtra("code");
                    et_search.setText(fuzzyMatchStr);

                    page = 1;
                    loadGeneration++;
                    if (mAdapter != null) {
                        listData.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    new SaleSearchTask().execute();
                    break;
            }
        }
    }

    /**
     * 显示开始时间日历选择
     */
    private void showStartDateDialog() {
        // Builds yyyy-MM-dd with zero padding; the picker's month is zero-based, so a month index
        // of 8 is written as 09 and a day of 5 as 05. Only the text view and calendar1 change;
        // dateStart is set on confirm.
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String dateStart = year + "-"
                        + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-"
                        + (day > 9 ? day : ("0" + day));
                tv_start.setText(dateStart);
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // Created from calendar1, then updateDate in onClick sets it again to the parsed start
        // text.
        startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 显示结束时间日历选择
     */
    private void showEndDateDialog() {
        // Same format and zero padding as the start picker; it updates only tv_end and calendar2,
        // and dateEnd is set on confirm.
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // 拼接字符串输出
                String dateEnd = year + "-"
                        + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-"
                        + (day > 9 ? day : ("0" + day));
                tv_end.setText(dateEnd);
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Results come back from the help dialogs as events. strings[0] is the id, strings[1] the
     * category code, and strings[2] the display text. The code chooses which filter is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)    //接收EventBus结果
    public void onMessageEvent(MessageEvent messageEvent) {
        // All three strings are read for every event, although each case uses only some of them.
        String id = messageEvent.getStrings()[0];
        String categoryCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case Constants.TYPE_HELP_CODE:
                tv_productCategory.setText(showText);
                // The category text and code are stored, but brand and model are not cleared here;
                // that happens when the category dialog opens.
                productCategoryName = showText;
                productCategoryCode = categoryCode;
                break;
            case Constants.BRAND_HELP_CODE:
                tv_brand.setText(showText);
                productBrandId = id;
                break;
            case Constants.MODEL_HELP_CODE:
                tv_model.setText(showText);
                productName = showText;
                break;
            case Constants.CUSTTYPE_HELP_CODE:
                tv_custType.setText(showText);
                custTypeId = id;
                break;
            case Constants.PRODUCT_COLOR_HELP_CODE:
                tv_color.setText(showText);
                productColor = showText;
                break;
            case Constants.PRODUCT_VERSION_HELP_CODE:
                tv_version.setText(showText);
                productVersionTypeId = id;
                break;
            case Constants.GROUP_TYPE_HELP_CODE2:
                tv_groupType.setText(showText);
                // The chosen id becomes the grouping key, and its text also relabels the list's
                // first column heading.
                groupType = id;
                tv_titleGroupType.setText(showText);
                break;
        }
    }

    /**
     * Loads one page per execution. Filter fields are read on the background thread when
     * doInBackground runs, so changes made before that point are included.
     */
    private class SaleSearchTask extends AsyncTask<Void, Void, List<RegionalInfo>> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private PageInfo pageInfo;
        /**
         * Field initializers run in the constructor on the main thread, so this captures the
         * generation at the time execute was called.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task shows its own dialog, so overlapping loads can stack dialogs.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<RegionalInfo> doInBackground(Void... params) {
            try {
                // The request is requrl plus bizparams (report data and paging) plus sysparams
                // (session values). Android's JSONObject.put with a null value removes the key, so
                // unset filters are left out.
                JSONObject reportBiz = new JSONObject();
                reportBiz.put("reportCode", "FromAndroid");
                reportBiz.put("reportUrl", "web/report/report.jsp?type=areaSales");
                reportBiz.put("dateStart", dateStart);
                reportBiz.put("dateEnd", dateEnd);
                reportBiz.put("fuzzyMatch", fuzzyMatchStr);
                reportBiz.put("billId", billId);
                // A null or empty groupType falls back to full_name.
                if (TextUtils.isEmpty(groupType)) {
                    reportBiz.put("groupType", "full_name");
                } else {
                    reportBiz.put("groupType", groupType);
                }
                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                productBiz.put("productFullName", productId);
                productBiz.put("productColor", productColor);
                productBiz.put("productMemory", productMemory);
                productBiz.put("productVersionTypeId", productVersionTypeId);
                reportBiz.put("productBiz", productBiz);
                JSONObject supplierBiz = new JSONObject();
                supplierBiz.put("supplierId", supplierId);
                reportBiz.put("supplierBiz", supplierBiz);
                JSONObject custBiz = new JSONObject();
                custBiz.put("custId", custId);
                custBiz.put("custTypeId", custTypeId);
                reportBiz.put("custBiz", custBiz);

                JSONObject pageParams = new JSONObject();
                // Requests the current page, with Constants.ROW rows per page.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", reportBiz);
                bizParams.put("page", pageParams);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "analysis/reportAreaSalesDetails");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 yields data. Any other code keeps resultmsg and returns
                // null, and any exception, such as a network or parse error, also returns null
                // with mResultMsg left null.
                if (resultCode == 200) {
                    List<RegionalInfo> data = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");

                    JSONObject pageObj = json.getJSONObject("returndata").getJSONObject("page");
                    // pageInfo is set only on success, and onPostExecute reads it only when data
                    // came back.
                    pageInfo = GsonUtils.gsonToBean(pageObj.toString(), PageInfo.class);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        RegionalInfo regionalInfo = GsonUtils.gsonToBean(obj.toString(), RegionalInfo.class);
                        data.add(regionalInfo);
                    }
                    return data;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<RegionalInfo> returnDataList) {
            // The dialog is dismissed and isLoading is cleared even for a stale answer, so later
            // scrolls can still load.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // The page advances only on success, so a failed page is requested again on the
                // next scroll to the bottom.
                page++;
                if (pageInfo != null) {
                    // total is refreshed from every page, and only the summary fields salesQty and
                    // salesAmounts update the totals row.
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null) {
                        for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo) {
                            String fieldName = reportSummaryInfoBean.getFieldName();
                            if ("salesQty".equals(fieldName)) {
                                tv_totalQty.setText(ArithUtils.subZeroAndDot3(reportSummaryInfoBean.getSummaryValue()));
                            } else if ("salesAmounts".equals(fieldName)) {
                                tv_totalAmount.setText(ArithUtils.format4(2, reportSummaryInfoBean.getSummaryValue()));
                            }
                        }
                    }

                }
                // Rows are appended with no duplicate check, so the paging order from the server
                // is kept.
                listData.addAll(returnDataList);
                mAdapter.notifyDataSetChanged();
            } else {
                // A server message is shown for longer; a failure without one gets a generic error
                // toast.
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
