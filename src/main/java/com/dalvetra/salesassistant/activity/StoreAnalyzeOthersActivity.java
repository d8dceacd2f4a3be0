/*
 * Shows a paged list of store analysis figures per business unit for one measure (type 1 to 4,
 * taken from the launching intent) and lets the user change the company, the date range and the
 * product, warehouse and sale-type filters. initData reads the filters from the intent, and
 * initView and the lazily built popup display them. Help dialogs report the user's choices back as
 * EventBus MessageEvents, which onMessageEvent copies into the filter fields. Each
 * StoreAnalyzeTask posts the current filters and page number as one JSON request and appends the
 * returned rows to listData, and scrolling to the bottom asks onLoad for the next page. Changing
 * the company or confirming the popup restarts paging and bumps loadGeneration so that answers to
 * older requests are ignored.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.StoreAnalyzeOthersAdapter;
import com.dalvetra.salesassistant.domain.GoodsAnalyzeOther;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.fragment.RightDialogFragment;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 门店经营分析--按经营单位列表
 *
 */
public class StoreAnalyzeOthersActivity extends BaseActivity {
    /**
     * These two checkboxes act as header buttons: clicking one opens the company help dialog or
     * the date popup, and their text shows the current choice.
     */
    private CheckBox cb_company, cb_date_range;
    private ListView lv_analyze;
    private Button btn_reset, btn_confirm;
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private DatePickerDialog.OnDateSetListener startDateListener, endDateListener;
    /**
     * Hold the dates last shown in the start and end pickers; each picker click first re-parses
     * the matching field's text into them, so the dialog opens on the displayed date.
     */
    private Calendar calendar1 = Calendar.getInstance(), calendar2 = Calendar.getInstance();
    private TextView tv_start, tv_end,//开始结束日期
            tv_type, tv_brand, tv_model,//商品类别 商品品牌 商品型号
            tv_inventory, tv_inventory_type, tv_sale_type;//仓库名称 仓库类型 销售类型
    /**
     * total is the row count at which paging stops; 0 means the end has not been found yet, and it
     * is set only when a page comes back empty. type selects the measure and is sent unchanged in
     * every request.
     */
    private int total, type;
    //公司代码，开始时间，结束时间，公司名称
    private String companyCode, dateStart, dateEnd, companyName;
    //商品类型代码，商品品牌，商品型号，销售类型
    private String productCategoryCode, productBrandId, productName, saleType;
    //商品类别名称，商品品牌名称
    private String productCategoryName, productBrandName;
    //仓库Id，仓库名称，仓库类型Id，仓库类型名称
    private String warehouseId, warehouseName, warehouseTypeId, warehouseTypeName;
    //时间筛选索引值
    private int dateIndex;

    private StoreAnalyzeOthersAdapter adapter;
    private PopupWindow mPopupWindow;

    /**
     * Created on the first company click and reused afterwards, so the same dialog instance is
     * shown each time.
     */
    private FragmentHelpCompany fragmentHelpCompany;

    /**
     * One-based number of the next page to request; it advances only after a successful, current
     * load.
     */
    private int page = 1;
    /**
     * Counter copied into each task at construction; any filter change increments it so in-flight
     * tasks can tell they are stale.
     */
    private int loadGeneration;

    /**
     * Accumulates the rows of every loaded page in order; the adapter is handed this whole list
     * after each page.
     */
    private List<GoodsAnalyzeOther> listData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_analyze_others);

        // initData must run before initView, because initView builds the title, header and adapter
        // from type, the dates and companyName.
        initData();
        initView();
        // Loads the first page right away; onLoad is not used here, because with total still 0 and
        // an empty list it would report that everything is loaded.
        new StoreAnalyzeTask().execute();
    }

    private void initData() {
        Intent it = getIntent();
        // type defaults to 0 when the extra is missing, which leaves the second column header and
        // the title suffix unset in initView.
        type = it.getIntExtra("type", 0);
        dateStart = it.getStringExtra("dateStart");
        dateEnd = it.getStringExtra("dateEnd");
        companyCode = it.getStringExtra("companyCode");
        companyName = it.getStringExtra("companyName");
        productCategoryCode = it.getStringExtra("productCategoryCode");
        productBrandId = it.getStringExtra("productBrandId");
        productName = it.getStringExtra("productName");
        warehouseId = it.getStringExtra("warehouseId");
        warehouseTypeId = it.getStringExtra("warehouseTypeId");
        saleType = it.getStringExtra("saleType");
        warehouseName = it.getStringExtra("warehouseName");
        warehouseTypeName = it.getStringExtra("warehouseTypeName");
        productCategoryName = it.getStringExtra("productCategoryName");
        productBrandName = it.getStringExtra("productBrandName");
        // dateIndex defaults to 1, which selects the this-week preset when the popup is first
        // built.
        dateIndex = it.getIntExtra("dateIndex", 1);
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        lv_analyze = (ListView) findViewById(R.id.store_analyze_lv);
        TextView tv_title1 = (TextView) findViewById(R.id.store_analyze_tv_title1);
        TextView tv_title2 = (TextView) findViewById(R.id.store_analyze_tv_title2);
        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);

        lv_analyze.setOnItemClickListener(this);
        ibtn_back.setOnClickListener(this);
        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);


        tv_title.setText("门店经营分析");
        tv_title1.setText(R.string.company);
        // Maps the measure code to its column header and title suffix: 1 sales volume, 2 sales
        // amount, 3 profit, 4 net profit.
        if (type == 1) {
            tv_title2.setText(R.string.sales_volume);
            tv_title.append("-销量");
        } else if (type == 2) {
            tv_title2.setText(R.string.saleroom);
            tv_title.append("-销售额");
        } else if (type == 3) {
            tv_title2.setText(R.string.profit);
            tv_title.append("-利润");
        } else if (type == 4) {
            tv_title2.setText(R.string.net_profit);
            tv_title.append("-净利润");
        }
        cb_date_range.setText(dateStart + "至" + dateEnd);
        cb_company.setText(companyName);

        // The adapter starts with no rows and is filled by onDataChanged after each page; it also
        // gets type, matching the measure column.
        adapter = new StoreAnalyzeOthersAdapter(this, null, type);
        lv_analyze.setAdapter(adapter);
        lv_analyze.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so the check keeps the activity from
        // being registered twice; the single unregister in onDestroy matches it.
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
        // One handler serves the header checkboxes and also every view in the date popup, which
        // initPopupWindow wires to this activity.
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.asset_cb_company: //经营单位
                if (fragmentHelpCompany == null) {
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                }
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_range_tv_inventory:
                FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
                fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_range_tv_inventory_type:
                // The current display text of the warehouse type field is passed to the dialog
                // along with companyCode, so the dialog receives the present selection as its
                // second argument.
                String warehouseTypeIds = tv_inventory_type.getText().toString();
                RightDialogFragment fullDialogFragment = RightDialogFragment.newInstance(companyCode, warehouseTypeIds);
                fullDialogFragment.show(getSupportFragmentManager(), RightDialogFragment.class.getSimpleName());
                break;
            case R.id.ppw_range_tv_sale_type:
                FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(companyCode, null);
                fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.asset_cb_date:
                // Builds the popup on first use; on later clicks an open popup is dismissed first,
                // then it is shown again under the date checkbox.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
                break;
            case R.id.ppw_range_tv_start: //开始日期
                String startTime = tv_start.getText().toString();
                // The picker dialog is rebuilt on every click, so it always opens on the date
                // parsed from the field's current text rather than a stale one.
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;
            case R.id.ppw_range_tv_end: //结束日期
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;
            case R.id.ppw_range_tv_type://商品类别
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");

                // Brand and model depend on the category (the brand dialog is opened with
                // productCategoryCode), so picking a new category clears both the brand and model
                // text and their ids.
                tv_brand.setText(null);
                tv_model.setText(null);
                productName = null;
                productBrandId = null;
                break;
            case R.id.ppw_range_tv_brand://商品品牌
                FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
                fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");

                // A model belongs to a brand, so choosing a brand clears the model text and
                // productName.
                tv_model.setText(null);
                productName = null;
                break;
            case R.id.ppw_range_tv_model://商品型号
                // The model picker is a separate activity, given the current brand and category;
                // its choice comes back as a MODEL_HELP_CODE event.
                Intent it = new Intent(this, ModelHelpActivity.class);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productCategoryCode", productCategoryCode);
                startActivity(it);
                break;
            case R.id.ppw_filter_btn_reset:
                // The button labelled cancel only closes the popup; filter fields already changed
                // through help dialogs keep their new values.
                mPopupWindow.dismiss();
                break;
            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();
                // Only the dates are read back from the popup here; the other filters were already
                // stored in fields as each help dialog reported.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                cb_date_range.setText(dateStart + "至" + dateEnd);

                // Restarts paging for the new filters: page 1, end not yet known, the adapter
                // emptied and loadGeneration bumped so any running task's result is discarded.
                page = 1;
                total = 0;
                loadGeneration++;
                if (adapter != null) {
                    adapter.clear();
                }
                new StoreAnalyzeTask().execute();

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the details screen for the tapped row: its id and name are sent as companyId and
        // companyName, together with the date, product, warehouse and sale-type filters in use.
        GoodsAnalyzeOther goodsAnalyzeOther = (GoodsAnalyzeOther) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("type", type);
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("companyId", goodsAnalyzeOther.getId());
        it.putExtra("companyName", goodsAnalyzeOther.getName());
        it.putExtra("productCategoryCode", productCategoryCode);
        it.putExtra("productBrandId", productBrandId);
        it.putExtra("productName", productName);
        it.putExtra("warehouseId", warehouseId);
        it.putExtra("warehouseName", warehouseName);
        it.putExtra("warehouseTypeId", warehouseTypeId);
        it.putExtra("warehouseTypeName", warehouseTypeName);
        it.putExtra("saleType", saleType);

        it.setClass(this, StoreAnalyzeDetailsActivity.class);
        startActivity(it);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when the last item is visible and scrolling has stopped;
        // isLoading keeps repeated idle events from starting a second request before the first one
        // ends.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the position just past the last visible item; when it equals totalItemCount, the
        // list is scrolled to its end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;

    }

    @Override
    protected void onLoad() {
        // total equals the list size only once an empty page has been returned. For example, pages
        // of 20 and 20 rows followed by an empty page set total to 40, and the next bottom scroll
        // shows the all-loaded toast instead of sending a request.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new StoreAnalyzeTask().execute();
        }
    }

    private class StoreAnalyzeTask extends AsyncTask<Void, Void, Boolean> {
        private List<GoodsAnalyzeOther> mRows = new ArrayList<>();
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Captured when the task object is created, so it records the filter state the request was
         * built from.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a modal loading dialog that cannot be dismissed by touching outside;
            // onPostExecute always dismisses it, whether the load succeeded, failed or is stale.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("type", type);
                // The display value 全部 (all) means no sale-type filter, so the key is left out;
                // initPopupWindow substitutes it when saleType is empty.
                if(!"全部".equals(saleType)){
                    dataObj.put("saleType", saleType);
                }

                JSONObject companyBizObj = new JSONObject();
                // Android's JSONObject.put removes the key when the value is null, so filters that
                // were never set are absent from the request rather than sent as empty.
                companyBizObj.put("companyCode", companyCode);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject productBizObj = new JSONObject();
                productBizObj.put("productCategoryCode", productCategoryCode);
                productBizObj.put("productBrandId", productBrandId);
                productBizObj.put("productName", productName);
                dataObj.put("productBiz", productBizObj);

                JSONObject warehouseBizObj = new JSONObject();
                warehouseBizObj.put("warehouseId", warehouseId);
                warehouseBizObj.put("warehouseTypeId", warehouseTypeId);
                dataObj.put("warehouseBiz", warehouseBizObj);

                // pageObj carries the one-based page number and the page size Constants.ROW; the
                // server pages the rows.
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                // The system block identifies the caller through static session values kept in
                // MainActivity, plus a fixed platform code.
                JSONObject sysObj = new JSONObject();
                sysObj.put("gsdm", MainActivity.gsdm);
                sysObj.put("platform", "003");
                sysObj.put("token", MainActivity.token);
                sysObj.put("userid", MainActivity.userId);

                JSONObject bizObj = new JSONObject();
                bizObj.put("data", dataObj);
                bizObj.put("page", pageObj);

                // Final shape is {requrl, bizparams:{data, page}, sysparams}; OkHttpUtils.post
                // receives it as a JSON string.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportCompanySale");
                jsonObject.put("bizparams", bizObj);
                jsonObject.put("sysparams", sysObj);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Result code 200 means success. An empty data array still counts as success and
                // leaves mRows empty, which onPostExecute reads as the end of the data.
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // Each array element is converted with Gson separately; rows are collected
                        // in mRows and touched only on the UI thread in onPostExecute.
                        GoodsAnalyzeOther goodsAnalyzeOther = GsonUtils.gsonToBean(item.toString(), GoodsAnalyzeOther.class);
                        mRows.add(goodsAnalyzeOther);
                    }
                } else {
                    // A non-200 answer keeps the server's message for the toast. Exceptions from
                    // the request or from parsing leave mResultMsg null, which gives the generic
                    // error toast.
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            // isLoading is cleared before the staleness check, so a discarded answer still lets
            // the next bottom scroll start a load.
            isLoading = false;
            // The answer of a load that a newer filter has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // page advances even for an empty page, and total is then set to the current size,
                // so onLoad stops requesting further pages.
                page++;
                if (mRows.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(mRows);
                // The adapter gets the whole accumulated list, not just the new rows.
                adapter.onDataChanged(listData);
            } else {
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * 获取PopupWindow实例
     */
    private void getPopuoWindowInstance() {
        // Only the first call builds the popup; later calls reuse it with its fields and
        // selections as the user left them.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    /**
     * 创建PopupWindow
     */
    private void initPopupWindow() {
        // Inflating with a null parent means the popup content gets no layout params from a
        // container; the popup size is set explicitly below.
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range, null);
        View rootView = findViewById(R.id.store_analyze_others_container);
        // The popup fills the width and takes the container height minus the date checkbox and
        // title heights, so it covers the area below the header. It is built on the first click,
        // when these views have already been measured.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        // A focusable, outside-touchable popup with a background closes on a touch outside it or
        // on back; the transparent drawable provides that background.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // 点击其他地方消失
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clicking the checkbox checked it when the popup opened; toggling on every
                // dismissal unchecks it, so its checked state follows whether the popup is open.
                cb_date_range.toggle();
            }
        });

        RadioGroup rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);
        LinearLayout llyt_other = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_others);
        LinearLayout llyt_other1 = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_others1);

        tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);
        tv_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_type);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_range_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_range_tv_model);

        tv_inventory = (TextView) contentView.findViewById(R.id.ppw_range_tv_inventory);
        tv_inventory_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_inventory_type);
        tv_sale_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_sale_type);

        llyt_other.setVisibility(View.VISIBLE);//初始化显示
        llyt_other1.setVisibility(View.VISIBLE);

        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        btn_reset.setText(getString(R.string.cancel));

        tv_type.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_inventory.setOnClickListener(this);
        tv_inventory_type.setOnClickListener(this);
        tv_sale_type.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The date fields are made non-clickable first; only the custom range case below
                // makes them clickable again, so presets cannot be edited by hand.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_range_ibtn_today: //今天
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_range_ibtn_week: //本周
                        String[] week = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(week[0]);
                        tv_end.setText(week[1]);
                        break;
                    case R.id.ppw_range_ibtn_month: //本月
                        String[] month = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(month[0]);
                        tv_end.setText(month[1]);
                        break;
                    case R.id.ppw_range_ibtn_other: //其他
                        // The custom range starts as the first day of the current month through
                        // today, and the user then edits either end with the pickers.
                        String[] monthOther = FormatUtils.getCurrentMonthRange();
                        String todayOther = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthOther[0]);
                        tv_end.setText(todayOther);
                        tv_start.setOnClickListener(StoreAnalyzeOthersActivity.this);
                        tv_end.setOnClickListener(StoreAnalyzeOthersActivity.this);
                        break;
                }
            }
        });

        //初始化信息
        tv_start.setText(dateStart);
        // These texts come from the fields that initData filled from the intent, so the popup
        // opens on the caller's filters.
        tv_end.setText(dateEnd);
        tv_inventory.setText(warehouseName);
        tv_inventory_type.setText(warehouseTypeName);
        if (TextUtils.isEmpty(saleType)) {
            // Falls back to the all label for display; doInBackground treats this same value as no
            // sale-type filter.
            saleType = "全部";
        }
        tv_sale_type.setText(saleType);
        tv_type.setText(productCategoryName);
        tv_brand.setText(productBrandName);
        tv_model.setText(productName);
        // The listener is set above, so checking the stored preset runs onCheckedChanged and
        // replaces the start and end dates just set from dateStart and dateEnd with that preset's
        // range. For case 3 this gives month start to today and enables the pickers; an index
        // outside 0 to 3 keeps the intent dates.
        switch (dateIndex) {
            case 0:
                rdg.check(R.id.ppw_range_ibtn_today);
                break;
            case 1:
                rdg.check(R.id.ppw_range_ibtn_week);
                break;
            case 2:
                rdg.check(R.id.ppw_range_ibtn_month);
                break;
            case 3:
                rdg.check(R.id.ppw_range_ibtn_other);
                break;
        }
    }

    /**
     * 开始时间
     */
    private void showStartDateDialog() {
        // The picker gives a zero-based month, so 1 is added, and month and day are padded to two
        // digits; month 2 and day 5 become year-03-05. calendar1 also stores the choice.
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_start.setText(new StringBuilder().append(year).append("-").append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))).append("-")
                        .append((day > 9 ? day : ("0" + day))));
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // A new dialog and listener are built on every call; onClick then applies updateDate to
        // the same calendar date and shows it.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 结束时间
     */
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start picker: the zero-based month is shifted and padded,
                // and the chosen date is stored in calendar2.
                tv_end.setText(new StringBuilder().append(year).append("-").append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))).append("-")
                        .append((day > 9 ? day : ("0" + day))));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        // The end dialog is also rebuilt from calendar2 on every click, so it opens on the field's
        // current date.
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    // 从其他界面回调的事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event carries its strings as id, code value and display text, in that order, so the
        // array needs at least three entries. Warehouse, brand and warehouse type use the id,
        // company and category use the code value, and sale type stores the id as saleType.
        String id = messageEvent.getStrings()[0];
        String codeValue = messageEvent.getStrings()[1];
        // The code identifies which help dialog sent the event and so picks which filter field is
        // updated.
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];

        switch (code) {
            // Only a company change reloads at once, with the same reset as the confirm button:
            // page 1, total 0, generation bump, adapter cleared. The other filters take effect
            // when the popup is confirmed.
            case Constants.COMPANY_HELP_CODE:
                // The company checkbox was checked when the dialog opened; toggling here unchecks
                // it after a choice is made.
                cb_company.toggle();
                cb_company.setText(showText);
                companyCode = codeValue;
                companyName = showText;
                page = 1;
                total = 0;
                loadGeneration++;
                if (adapter != null) {
                    adapter.clear();
                }
                new StoreAnalyzeTask().execute();
                break;
            // This case and the filter cases below write into popup views, which exist only after
            // initPopupWindow has run; the help dialogs are opened from those views.
            case Constants.INVENTORY_HELP_CODE: //仓库
                tv_inventory.setText(showText);
                warehouseId = id;
                warehouseName = showText;
                break;
            case Constants.TYPE_HELP_CODE:  //商品类别
                tv_type.setText(showText);
                productCategoryCode = codeValue;
                productCategoryName = showText;
                break;
            case Constants.BRAND_HELP_CODE: //商品品牌
                tv_brand.setText(showText);
                productBrandId = id;
                productBrandName = showText;
                break;
            // A model is filtered by its display text: the request sends it as productName.
            case Constants.MODEL_HELP_CODE: //商品型号
                tv_model.setText(showText);
                productName = showText;
                break;
            case Constants.WAREHOUSE_TYPE_HELP_CODE: //仓库类型
                tv_inventory_type.setText(showText);
                warehouseTypeId = id;
                warehouseTypeName = showText;
                break;
            case Constants.SALE_TYPE_HELP_CODE: //销售类型
                tv_sale_type.setText(showText);
                // saleType stores the event id; if that id is the all label, doInBackground leaves
                // the sale-type filter out of the request.
                saleType = id;
                break;
        }
    }
}
