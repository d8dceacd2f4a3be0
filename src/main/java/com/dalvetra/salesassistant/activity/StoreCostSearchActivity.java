/*
 * Runs a paged store-cost report search. A first request reads the ALLOC_CHANGE_PRICE system
 * parameter; only when it returns 1 is the list shown and the first page fetched, and otherwise
 * the screen closes. Filter choices made in a drop-down popup are kept in the activity's fields.
 * They arrive from help dialogs over EventBus in onMessageEvent, or from helper activities and the
 * camera scanner in onActivityResult. Confirm, reset, the keyboard search action and a scan all
 * reset paging and start StoreCostSearchTask, which reads those fields, posts one JSON request per
 * page and appends the rows to the list the adapter shows. A generation counter lets a newer
 * search discard the answer of an older one still in flight.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.StoreCostSearchAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.StoreCost;
import com.dalvetra.salesassistant.domain.Supplier;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpHasImei;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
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

public class StoreCostSearchActivity extends BaseActivity {

    private Button btn_reset;//过滤重置按钮
    private Button btn_confirm;//过滤确认按钮
    private TextView tv_date;//库存日期
    private TextView tv_type;//商品分类
    private TextView tv_brand;//商品品牌
    private TextView tv_model;//商品三级
    private TextView tv_productFullName; //商品全称
    private TextView tv_hasImei; //是否IMEI商品
    private TextView tv_supplier; //供应商
    private TextView tv_inventory;//仓库
    private TextView tv_companyType;//公司类型
    private TextView tv_company; //公司
    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener dateListener;
    private Calendar calendar; //查询日期实例
    /**
     * Kept in yyyy-MM-dd form: it starts as today's date, is later read back from tv_date's text
     * after a date is picked, and is sent as queryDate in every search.
     */
    public String queryDate;//盘点日期
    /**
     * companyName and companyCode start as the logged-in company from MainActivity and are
     * replaced by a company picked in the filter. Reset sets both to null, after which the search
     * carries no companyCode.
     */
    public String companyName;//公司名
    public String companyCode;//公司代码
    public String warehouseTypeId;//仓库类型id
    public String warehouseName;//仓库名
    public String warehouseId;//仓库id
    public String warehouseTypeName;//仓库类型名
    public String productCategoryCode; //商品类型代码
    public String productCategoryName;//商品类型名
    public String productBrandId;//商品品牌id
    public String productName;//三级分类名
    /**
     * Id of the chosen product style. It is sent under the productFullName key, while
     * tv_productFullName shows the readable name.
     */
    public String productId;//商品的唯一id
    private String companyTypeId; //公司类型
    private String supplierId; //供应商Id
    /**
     * Holds the id of the option picked in the IMEI help dialog, not its display text.
     */
    private String hasImei;//是否为IMEI商品

    private View rootView;
    private PopupWindow mPopupWindow;

    public EditText et_search; //模糊匹配输入框
    private TextView tv_filter; //点击筛选
    private ImageButton ibtn_scan; //二维码扫描按钮
    private TextView tv_bannerCompany; //点击筛选将公司显示到头部
    private TextView tv_bannerDate; //当前请求日期
    /**
     * Created once and reused on later taps, unlike the other help dialogs, which are built anew
     * each time.
     */
    private FragmentHelpCompanyType fragmentHelpCompanyType; //公司类型fragment

    public int tag; //弹窗的标识

    private LinearLayout llyt_parent; //父容器
    private ListView lv_search;//列表组件
    /**
     * Page number the next StoreCostSearchTask will request. It starts at 1, goes back to 1 for
     * each new search and advances only after a successful response.
     */
    private int page = 1; //加载的页码
    /**
     * Backing list handed to the adapter when the adapter is created; new pages are appended to
     * this same object.
     */
    private List<StoreCost> listData = new ArrayList<>(); //列表数据
    /**
     * Serial number sent as imei. It is null when the search comes from the filter popup, so then
     * only the filters apply.
     */
    private String fuzzyMatchStr; //模糊查询字段
    private StoreCostSearchAdapter adapter; //列表适配器
    /**
     * Row count fixed once a page comes back empty, and 0 until then. onLoad compares
     * listData.size() with it to decide whether more pages exist, so an empty first result also
     * counts as fully loaded.
     */
    private int total; //总列表个数
    /**
     * Bumped for every fresh search. Each StoreCostSearchTask copies the value when it is created
     * and ignores its own answer if the counter has moved on. Example: a page-2 load made at
     * generation 3 returns after the user confirmed new filters (generation 4), so its rows are
     * not appended and page is not advanced.
     */
    private int loadGeneration;

    /**
     * Wires the search bar, list and back button to this activity's listeners and sets the default
     * date and company shown in the banner. It then checks the system parameter before any search
     * runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_cost_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

        lv_search = (ListView) findViewById(R.id.store_cost_lv);
        tv_bannerCompany = (TextView) findViewById(R.id.store_cost_tv_company);
        tv_bannerDate = (TextView) findViewById(R.id.store_cost_tv_date);

        llyt_parent = (LinearLayout) findViewById(R.id.store_cost_llyt_container);

        ibtn_scan.setOnClickListener(this);
        tv_filter.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        lv_search.setOnScrollListener(this);

        tv_title.setText("门店成本查询");
        et_search.setHint("请输入串号");

        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd"); //默认日期是当前日期
        calendar = Calendar.getInstance();

        // The banner company comes from MainActivity's static fields, so the first search is
        // scoped to the user's own company.
        companyName = MainActivity.companyName;
        companyCode = MainActivity.gsdm;

        tv_bannerCompany.setText(companyName);
        tv_bannerDate.setText(queryDate);

        //设置模糊匹配输入框的完成操作监听
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                // Both the search action id and IME_NULL trigger a search. IME_NULL is what
                // hardware Enter produces.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    // An IME_NULL action without a KeyEvent is ignored. A search action without an
                    // event is treated like a key-up, so both soft-keyboard search and hardware
                    // Enter end in the ACTION_UP branch.
                    if (event != null || actionId != EditorInfo.IME_NULL) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                            case KeyEvent.ACTION_UP:
                                String input = et_search.getText().toString(); //输入框字符以外的事件将不会触发模糊匹配
                                // An empty box leaves consumed false, so nothing is searched and
                                // the editor handles the action as usual.
                                if (!TextUtils.isEmpty(input)) {

                                    BaseTools.toggleSoftInput(getApplicationContext()); //收起软键盘

                                    // Starts a fresh page-1 search with the typed serial as the
                                    // imei filter.
                                    onNextOperating(1, input);

                                    consumed = true;
                                }
                                break;
                            // Other key actions, such as Enter's key-down, are reported as
                            // handled; the search waits for the matching key-up.
                            default:
                                consumed = true;
                                break;
                        }
                    }
                }
                return consumed;
            }
        });

        // Pairs with unregister in onDestroy; between the two calls, onMessageEvent receives
        // help-dialog selections.
        EventBus.getDefault().register(this);

        // The list stays unloaded until this parameter check succeeds. Its onPostExecute either
        // starts the first search or closes the screen.
        new SysParamsInfoTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * 滚动状态改变
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //上拉刷新操作
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            // The bottom row is on screen when lastVisibleItem equals the total from onScroll, and
            // the list must also have stopped. isLoading keeps a second load from starting before
            // the first finishes; it is cleared again in onLoad or in the task's onPostExecute.
            if (!isLoading) {
                isLoading = true;

                onLoad();
            }
        }
    }

    /**
     * 滚动时，更新条目上下限
     * @param view
     * @param firstVisibleItem
     * @param visibleItemCount
     * @param totalItemCount
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index just past the last visible row; it equals totalItemCount exactly when the bottom
        // row is shown.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Once an empty page has set total, equal sizes mean nothing is left to fetch, and
        // isLoading is cleared here because no task will clear it. Example: 40 rows are loaded and
        // the next page is empty, so total becomes 40; the next scroll to the bottom only shows
        // the toast. Otherwise the current page value is requested, which the last successful load
        // already advanced.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new StoreCostSearchTask().execute();
        }
    }

    /**
     * Handles the search bar, the popup's filter fields and its two buttons. Picking a filter that
     * others depend on clears the dependent ones here, while the new value itself arrives later
     * through onMessageEvent or onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                onBackPressed();
                break;

            // The popup is built on first use, or dismissed if already open, so the show call
            // below always starts from a closed window.
            case R.id.common_search_tv_filter:
                //带过滤条件的查询操作
                getPopupWindowInstance();

                mPopupWindow.showAsDropDown(v, 0, 0);
                break;

            case R.id.ppw_store_cost_tv_compay:
                //公司选择弹窗
                FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                // The warehouse filter is cleared as soon as the company dialog opens, before any
                // company is picked. The new company arrives later in onMessageEvent.
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

                //公司变动，相关控件清空
                tv_inventory.setText(null);

                warehouseName = null;
                warehouseId = null;
                warehouseTypeName = null;
                warehouseTypeId = null;
                break;

            case R.id.ppw_store_cost_tv_company_type:
                //公司类型弹窗
                if (fragmentHelpCompanyType == null) {
                    fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
                }

                fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
                break;

            case R.id.ppw_store_cost_tv_inventory:
                //仓库弹窗
                FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
                fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
                break;

            case R.id.ppw_store_cost_tv_type:
                //商品类型弹窗
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");

                //商品类型的变动，品牌、型号、款式重置
                tv_brand.setText(null);
                tv_model.setText(null);

                // Brand, model and style depend on the category, so they are cleared.
                // productCategoryCode itself changes only when onMessageEvent receives the new
                // choice.
                productName = null;
                productBrandId = null;

                tv_productFullName.setText(null);
                productId = null;
                break;

            case R.id.ppw_store_cost_tv_brand:
                //品牌弹窗
                FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
                // The brand list is scoped by the current productCategoryCode, which is still null
                // if no category has been chosen.
                fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");

                //品牌的变动，型号、款式重置
                tv_model.setText(null);

                productName = null;
                tv_productFullName.setText(null);
                productId = null;
                break;

            case R.id.ppw_store_cost_tv_model: //型号选择
                // ModelHelpActivity is started without a result request. tv_model and productName
                // are filled by the MODEL_HELP_CODE branch of onMessageEvent.
                Intent it = new Intent(this, ModelHelpActivity.class);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productCategoryCode", productCategoryCode);
                startActivity(it);

                //三级分类变动，款式重置
                tv_productFullName.setText(null);
                productId = null;
                break;

            case R.id.ppw_store_cost_tv_full_name: //款式选择
                // The style and supplier pickers both use request code 10, so onActivityResult
                // tells them apart by resultCode: 19 for a style, SUPPLIER_HELP_CODE for a
                // supplier.
                Intent itGoods = new Intent(this, ProductHelpCommonActivity.class);
                itGoods.putExtra("menuName", "门店成本-");
                itGoods.putExtra("productCategoryCode", productCategoryCode);
                itGoods.putExtra("productBrandId", productBrandId);
                itGoods.putExtra("productName", productName);
                startActivityForResult(itGoods, 10);
                break;

            case R.id.ppw_store_cost_tv_has_imei:
                //是否为IMEI商品
                FragmentHelpHasImei fragmentHelpHasImei = FragmentHelpHasImei.newInstance(null, null);
                fragmentHelpHasImei.show(getSupportFragmentManager(), "HelpDialog");
                break;

            case R.id.ppw_store_cost_tv_supplier:
                //供应商弹窗
                Intent itSupplier = new Intent(this, SupplierHelpActivity.class);
                startActivityForResult(itSupplier, 10);
                break;

            case R.id.ppw_store_cost_tv_date:
                //日期弹窗
                setListener();

                // setListener builds the dialog only once, so updateDate moves it to the
                // calendar's current day, which reset may have replaced with today.
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));
                datePickerDialog.show();
                break;

            case R.id.ppw_filter_btn_reset:
                // Reset empties every filter, including the company onCreate took from
                // MainActivity. The search that follows sends no companyCode, the banner company
                // goes blank and the date returns to today.
                et_search.setText(null);

                //重置变量
                mPopupWindow.dismiss();

                // calendar is replaced as well, so the date dialog next opens on today.
                calendar = Calendar.getInstance();
                queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

                tv_company.setText(null);
                tv_inventory.setText(null);
                tv_companyType.setText(null);
                tv_type.setText(null);
                tv_brand.setText(null);
                tv_model.setText(null);
                tv_productFullName.setText(null);
                tv_supplier.setText(null);
                tv_hasImei.setText(null);

                companyName = null;
                companyCode = null;
                productName = null;
                productBrandId = null;
                productCategoryCode = null;
                warehouseName = null;
                warehouseId = null;
                warehouseTypeName = null;
                warehouseTypeId = null;
                hasImei = null;
                supplierId = null;
                productId = null;
                companyTypeId = null;

                tv_date.setText(queryDate);
                tv_bannerDate.setText(queryDate);
                tv_bannerCompany.setText(companyName);

                onNextOperating(3, null);
                break;

            case R.id.ppw_filter_btn_confirm:
                // Confirm keeps the popup's filters but drops any typed serial, and copies the
                // chosen company and date to the banner.
                et_search.setText(null);

                //确认搜索
                mPopupWindow.dismiss();

                tv_bannerCompany.setText(companyName);
                tv_bannerDate.setText(queryDate);

                onNextOperating(2, null);
                break;

            case R.id.common_search_ibtn_scan:
                // Without camera permission, a request with code 1 is made, and
                // onRequestPermissionsResult opens the scanner once the permission is granted. The
                // scanner itself is started with request code 0.
                if (!PermissionUtils.checkOpenCameraPermission(this)) {
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent itScan = new Intent(this, CaptureActivity.class);
                    startActivityForResult(itScan, 0);
                }
                break;
        }
    }

    /**
     * 申请相机权限回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A cancelled permission request can deliver an empty result array, hence the
                // length check.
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
     * 回调值获取
     * @param requestCode
     * @param resultCode  代表值
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched on resultCode, and results without data are ignored. A scan
        // returning RESULT_OK runs a fresh search from page 1 using the scanned code.
        if (data != null) {
            switch (resultCode) {
                case 19: //商品名
                    // Result code 19 carries the chosen style: productId feeds the request, and
                    // the full name is only displayed.
                    productId = data.getStringExtra("productId"); //商品id
                    String productFullName = data.getStringExtra("productFullName"); //商品全称
                    tv_productFullName.setText(productFullName); //点击帮助中心商品全称
                    break;
                case Constants.SUPPLIER_HELP_CODE: //供应商
                    // A null supplier leaves the previous supplier filter unchanged.
                    Supplier supplier = (Supplier) data.getSerializableExtra("supplier");
                    if (supplier != null) {
                        supplierId = supplier.getId();
                        tv_supplier.setText(supplier.getName());
                    }
                    break;
                // Performs the same reset as onNextOperating, but also fills the search box with
                // the scanned code. Filters chosen in the popup still apply alongside it.
                case RESULT_OK: //扫描框返回码
                    //获取串码，进行通用查询并更新列表
                    fuzzyMatchStr = data.getStringExtra("code");
                    et_search.setText(fuzzyMatchStr);

                    page = 1; //初始化页码
                    total = 0;
                    loadGeneration++;
                    listData.clear(); //清空数据集

                    if (adapter != null) {
                        adapter.clear();
                    }

                    new StoreCostSearchTask().execute();
                    break;
            }
        }
    }

    /**
     * 下一步操作，重置、确认、模糊匹配
     * @param flag
     * @param inputSearch
     */
    private void onNextOperating(int flag, String inputSearch) {
        // All three callers ask for a fresh search from page 1. The query reads the activity
        // fields; confirm and reset empty the search box, so they drop its serial number too.
        fuzzyMatchStr = inputSearch;
        // Clearing listData and setting total to 0 starts the result set empty. The generation
        // bump makes any load still running discard its answer.
        page = 1; //初始化页码
        total = 0;
        loadGeneration++;
        listData.clear(); //清空条目数据

        if (adapter != null) {
            adapter.clear();
        }

        new StoreCostSearchTask().execute();
    }

    /**
     * 弹窗实例化
     */
    private void getPopupWindowInstance(){

        // An existing window is reused with its current field values; only the first call inflates
        // it.
        if (mPopupWindow != null) {

            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }

        } else {
            initPopupWindow();
        }
    }

    /**
     * 过滤选项弹窗内容填充
     */
    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_store_cost_search_filter, null);
        rootView = findViewById(R.id.store_cost_search_container);
        // The height is the container height less the filter bar and title heights, measured once
        // when the popup is first built.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
        // Outside touch, focus and a background drawable together let a tap outside the window
        // dismiss it. The drawable is fully transparent.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);

        //透明背景
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // These filter views exist only after this method runs. The handlers that write to them
        // are reached from the popup's own controls.
        tv_company = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_compay);
        tv_inventory = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_inventory);
        tv_type = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_type);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_brand); //品牌
        tv_model = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_model);
        tv_date = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_date); //日期
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_company_type); //公司类型
        tv_supplier = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_supplier); //供应商
        tv_productFullName = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_full_name); //商品全称
        tv_hasImei = (TextView) contentView.findViewById(R.id.ppw_store_cost_tv_has_imei); //是否为IMEI
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_company.setOnClickListener(this);
        tv_inventory.setOnClickListener(this);
        tv_companyType.setOnClickListener(this);
        tv_supplier.setOnClickListener(this);
        tv_productFullName.setOnClickListener(this);
        tv_hasImei.setOnClickListener(this);
        tv_type.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        tv_date.setOnClickListener(this);
        btn_confirm.setOnClickListener(this); //确认按钮
        btn_reset.setOnClickListener(this); //重置按钮

        // Shows the values current at first build. Later changes reach these views through the
        // click and result handlers, not by rebuilding.
        tv_date.setText(queryDate);
        tv_company.setText(companyName);
    }

    /**
     * 在主线程中接收Event事件
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // All three strings are read before the code is checked, so the array must hold at least
        // three entries. Company takes its code from [1] and its name from [2]. Warehouse takes
        // its id from [0] and its name from [1]. Category takes its code from [1]. Brand, company
        // type and the IMEI flag take the id from [0], and model keeps the display text as
        // productName. Unlisted codes are ignored.
        String id = messageEvent.getStrings()[0];
        String str = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];

        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(showText);
                companyCode = str;
                companyName = showText;
                break;
            case Constants.INVENTORY_HELP_CODE:
                tv_inventory.setText(showText);
                warehouseId = id;
                warehouseName = str;
                break;
            case Constants.TYPE_HELP_CODE:
                tv_type.setText(showText);
                productCategoryName = showText;
                productCategoryCode = str;
                break;
            case Constants.BRAND_HELP_CODE:
                tv_brand.setText(showText);
                productBrandId = id;
                break;
            case Constants.MODEL_HELP_CODE:
                tv_model.setText(showText);
                productName = showText;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE:
                tv_companyType.setText(showText);
                companyTypeId = id;
                break;
            case Constants.HAS_IMEI_HELP_CODE: //是否为IMEI
                tv_hasImei.setText(showText);
                hasImei = id;
                break;
        }
    }

    /**
     * 设置日期选择监听
     */
    private void setListener(){
        // Builds the listener and the dialog once; later calls reuse them, and onClick syncs the
        // shown day through updateDate.
        if (dateListener == null) {
            dateListener = new DatePickerDialog.OnDateSetListener() {

                @SuppressLint("SetTextI18n")
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // DatePicker months are zero-based, so 1 is added, and single digits get a
                    // leading zero. Example: month 2 and day 7 give year-03-07, matching the
                    // yyyy-MM-dd form of the default date.
                    tv_date.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) +
                            "-" + (day > 9 ? day : "0" + day));
                    // calendar keeps the pick so the dialog reopens on it.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);

                    // queryDate is read back from the label, so the request uses exactly the text
                    // shown. The banner date changes only on confirm.
                    queryDate = tv_date.getText().toString();
                }
            };
        }

        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }
    }

    /**
     * 查询是否开通变价移库功能
     */
    private class SysParamsInfoTask extends AsyncTask<Void, Void, Integer> {
        /**
         * doInBackground returns the parameter's paramValue. It returns null when the result code
         * is not 200, the data array is empty, or any step throws.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The parameter query sits under bizparams.data, the session values under
                // sysparams, and requrl names the endpoint; StoreCostSearchTask sends the same
                // envelope.
                JSONObject dataJson = new JSONObject();
                dataJson.put("reportCode", "FromAndroid");
                dataJson.put("isEffective", MainActivity.isEffective);
                dataJson.put("paramName", "ALLOC_CHANGE_PRICE");

                JSONObject sysParamsJson = new JSONObject();
                sysParamsJson.put("gsdm", MainActivity.gsdm);
                sysParamsJson.put("platform", "003");
                sysParamsJson.put("token", MainActivity.token);
                sysParamsJson.put("userid", MainActivity.userId);

                JSONObject bizParamsJson = new JSONObject();
                bizParamsJson.put("data", dataJson);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "sysParams/getMultiSysParams");
                jsonObject.put("bizparams", bizParamsJson);
                jsonObject.put("sysparams", sysParamsJson);

                String response = OkHttpUtils.post(1, jsonObject.toString());

                // A non-JSON body or a missing resultcode throws, is caught below and ends in
                // null.
                JSONObject json = new JSONObject(response);
                int jsonResultCode = json.getInt("resultcode");
                if (jsonResultCode == 200) {  //resultcode 200 为正常状态
                    JSONArray jsonArray = json.getJSONObject("returndata").
                            getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        // Only the first entry of the data array is read.
                        return jsonArray.getJSONObject(0).getInt("paramValue");
                    }
                } else {
                    // The server's message is kept so onPostExecute can show it instead of the
                    // generic error.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            loadingDialog.dismiss();
            loadingDialog = null;

            // A null result shows a toast, but the activity stays open and no search is started.
            if (result != null) {
                if (result == 1) {//1 开通，其他值 未开通
                    // The container is shown only on success, and the first page load uses the
                    // defaults set in onCreate.
                    llyt_parent.setVisibility(View.VISIBLE);

                    //已开通，才去进行门店成本查询
                    new StoreCostSearchTask().execute();
                } else {
                    BaseTools.showToastCenter(getApplicationContext(),
                            "未开通变价移库功能，无此菜单权限", Toast.LENGTH_LONG);
                    // Any value other than 1 closes the screen after the toast.
                    finish();
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(),
                            "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(),
                            mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * 门店成本查询
     */
    private class StoreCostSearchTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private List<StoreCost> mRows = new ArrayList<>();
        private String mResultMsg;
        /**
         * Field initializers run when the task object is created on the main thread. This captures
         * the counter at the moment the search was requested.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This loading dialog cannot be dismissed by touching outside it, but Back closes it,
            // so the user can start another search while one is running.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Filter fields are read here, on the worker thread, when the task starts rather than
            // when it was created.
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("reportCode", "FromAndroid");
                // JSONObject.put with a null value removes the key, so unset filters are left out
                // of the request rather than sent as null.
                dataJson.put("queryDate", queryDate);
                dataJson.put("imei", fuzzyMatchStr); //通用

                JSONObject companyBizJson = new JSONObject();
                companyBizJson.put("companyCode", companyCode);
                companyBizJson.put("companyTypeId", companyTypeId);
                dataJson.put("companyBiz", companyBizJson);

                JSONObject warehouseBizJson = new JSONObject();
                warehouseBizJson.put("warehouseId", warehouseId);
                dataJson.put("warehouseBiz", warehouseBizJson);

                JSONObject productBizJson = new JSONObject();
                productBizJson.put("productCategoryCode", productCategoryCode);
                productBizJson.put("productBrandId", productBrandId);
                productBizJson.put("productName", productName);
                productBizJson.put("productFullName", productId); //款式唯一标识
                productBizJson.put("hasImei", hasImei);
                dataJson.put("productBiz", productBizJson);

                JSONObject supplierBizJson = new JSONObject();
                supplierBizJson.put("supplierId", supplierId);
                dataJson.put("supplierBiz", supplierBizJson);

                JSONObject pageJson = new JSONObject();
                // page is a page number, not a row offset; the page size comes from Constants.ROW.
                pageJson.put("pageno", page);
                pageJson.put("pagesize", Constants.ROW);

                JSONObject sysParamsJson = new JSONObject();
                sysParamsJson.put("gsdm", MainActivity.gsdm);
                sysParamsJson.put("platform", "003");
                sysParamsJson.put("token", MainActivity.token);
                sysParamsJson.put("userid", MainActivity.userId);

                JSONObject bizParamsJson = new JSONObject();
                bizParamsJson.put("data", dataJson);
                bizParamsJson.put("page", pageJson);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "inventory/reportCompanyProductInventoryCost");
                jsonObject.put("bizparams", bizParamsJson);
                jsonObject.put("sysparams", sysParamsJson);

                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int jsonResultCode = json.getInt("resultcode");
                if (jsonResultCode == 200) {  //resultcode 200 为正常状态
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            // Each row is turned into a StoreCost by Gson through the row's JSON
                            // text.
                            StoreCost storeCost = GsonUtils.gsonToBean(item.toString(), StoreCost.class);

                            // Rows are collected here and appended in onPostExecute to the same
                            // list object the adapter was built with. That is why
                            // notifyDataSetChanged in onPostExecute is enough to show them.
                            mRows.add(storeCost);
                        }
                    }

                    // A 200 response counts as success even with no rows, and an empty page is
                    // what onPostExecute uses to fix total.
                    return true;

                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after a non-200 code or any exception, such as a network failure or an
            // unparseable response.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            // The dialog and isLoading are cleared before the generation check, so a discarded
            // load still releases the scroll guard.
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }

            if (result) {
                // The page counter advances only on a 200 response, so a failed request
                // retries the same page next time.
                page++;
                if (mRows.isEmpty()) {
                    // An empty page means every row has arrived, so total is set to the current
                    // count and onLoad stops. Example: earlier pages brought listData to 37 and
                    // the next request returns none, so total becomes 37.
                    total = listData.size();
                }
                listData.addAll(mRows);
                // The adapter is created on the first successful load. Until then, onNextOperating
                // and the scan branch skip adapter.clear().
                if (adapter == null) {
                    adapter = new StoreCostSearchAdapter(StoreCostSearchActivity.this, listData);
                    lv_search.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The server message is shown when there is one; otherwise a generic error is
                // shown.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(),
                            "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(),
                            mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
