/*
 * Shows one store's sales summary (quantity, amount, sale profit and net profit) for a date range
 * and a set of filters received through the launching intent. onCreate reads the extras into
 * fields, binds the summary views and starts StoreDetailsInfoTask, which builds a JSON request
 * from those fields on a background thread and writes the first returned row into the views.
 * Tapping the date banner builds a filter popup on first use and reuses it afterwards. Choices
 * made in the help dialogs and the model activity come back as EventBus MessageEvents that update
 * both the popup labels and the request fields. Confirming copies the popup dates into dateStart
 * and dateEnd and runs the task again.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.StoreAnalyzeDetail;
import com.dalvetra.salesassistant.fragment.FragmentHelpBrand;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.fragment.RightDialogFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back button, the banner and every popup control, routing all
 * of them through onClick by view id.
 */
public class StoreAnalyzeDetailsActivity extends BaseActivity {

    /**
     * The string fields below are the live filter state: StoreDetailsInfoTask reads them when it
     * runs, and onMessageEvent and onClick overwrite them as the user picks new filters.
     */
    private String dateStart;
    private String dateEnd;
    private String companyId;
    private String productCategoryCode;
    private String productBrandId;
    private String productName;
    private String warehouseId;
    private String warehouseTypeId;
    private String saleType;
    private String warehouseName;
    private String warehouseTypeName;
    private String companyName;
    private String productCategoryName;
    private String productBrandName;
    /**
     * Sent unchanged as the request's type value; defaults to 0 when the intent has no extra.
     */
    private int type;
    /**
     * Selects the preset checked when the popup is built: 0 today, 1 current week, 2 current
     * month, 3 custom; it defaults to 1, and other values check nothing.
     */
    private int dateIndex;
    private CheckBox cb_date_range;
    private TextView tv_qty;
    private TextView tv_amount;
    private TextView tv_saleProfit;
    private TextView tv_netProfit;
    private PopupWindow mPopupWindow;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_type;
    private TextView tv_brand;
    private TextView tv_model;
    private Button btn_reset;
    private Button btn_confirm;
    private TextView tv_inventory;
    private TextView tv_inventory_type;
    private TextView tv_sale_type;
    private CheckBox cb_company;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;
    /**
     * Hold the dates last shown in the start and end pickers; onClick seeds them from the popup
     * text before each picker opens.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_analyze_details);
        // initData must run before initView because initView prints companyName and the dates; the
        // task starts last because its result is written into views that initView binds.
        initData();
        initView();
        new StoreDetailsInfoTask().execute();
    }

    /**
     * Copies every filter extra into its field; missing string extras leave the field null.
     */
    private void initData() {
        Intent it = getIntent();
        dateStart = it.getStringExtra("dateStart");
        dateEnd = it.getStringExtra("dateEnd");
        companyId = it.getStringExtra("companyId");

        productCategoryCode = it.getStringExtra("productCategoryCode");
        productBrandId = it.getStringExtra("productBrandId");
        productName = it.getStringExtra("productName");

        warehouseId = it.getStringExtra("warehouseId");
        warehouseTypeId = it.getStringExtra("warehouseTypeId");
        saleType = it.getStringExtra("saleType");

        warehouseName = it.getStringExtra("warehouseName");
        warehouseTypeName = it.getStringExtra("warehouseTypeName");
        companyName = it.getStringExtra("companyName");

        productCategoryName = it.getStringExtra("productCategoryName");
        productBrandName = it.getStringExtra("productBrandName");
        type = it.getIntExtra("type", 0);
        dateIndex = it.getIntExtra("dateIndex", 1);
    }

    private void initView() {
        // tv_title and ibtn_back are base-class fields; tv_title's height is also used later to
        // size the popup.
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        cb_date_range = (CheckBox) findViewById(R.id.common_banner_cb_toggle);
        TextView tv_company = (TextView) findViewById(R.id.common_banner_tv_company);
        tv_qty = (TextView) findViewById(R.id.store_analyze_details_tv_qty);
        tv_amount = (TextView) findViewById(R.id.store_analyze_details_tv_amount);
        tv_saleProfit = (TextView) findViewById(R.id.store_analyze_details_tv_sale_profit);
        tv_netProfit = (TextView) findViewById(R.id.store_analyze_details_tv_net_profit);

        ibtn_back.setOnClickListener(this);

        tv_title.setText("门店经营分析");
        tv_company.setText(companyName);
        cb_date_range.setOnClickListener(this);
        // A missing date extra is printed here as the text "null", since string concatenation does
        // not skip null.
        cb_date_range.setText(dateStart + "至" + dateEnd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.ppw_range_tv_inventory:
                FragmentHelpInventory fragmentHelpInventory = FragmentHelpInventory.newInstance(null, null);
                fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ppw_range_tv_inventory_type:
                // The current label text, not an id, is what the warehouse-type dialog receives as
                // its second argument.
                String warehouseTypeIds = tv_inventory_type.getText().toString();
                RightDialogFragment fullDialogFragment = RightDialogFragment.newInstance(null, warehouseTypeIds);
                fullDialogFragment.show(getSupportFragmentManager(), RightDialogFragment.class.getSimpleName());
                break;
            case R.id.ppw_range_tv_sale_type:
                FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(null, null);
                fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.common_banner_cb_toggle:
                // Reuses the popup if it exists (hiding it first when showing) or builds it once,
                // then anchors it just below the banner.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
                break;
            case R.id.ppw_range_tv_start: {
                String startTime = tv_start.getText().toString();
                // Seeding calendar1 from the label means the picker opens on the date currently
                // shown rather than on the last date picked.
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                // A new dialog and listener are built on each tap; updateDate then moves the
                // picker to the seeded date.
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
            }
            break;
            case R.id.ppw_range_tv_end: {
                String endTime = tv_end.getText().toString();
                // Same seeding as the start date, using calendar2 and the end label.
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
            }
            break;
            case R.id.ppw_range_tv_type:
                FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
                fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
                // Brand and model depend on the category, so both are cleared as soon as the
                // category dialog opens, before any new category is chosen.
                tv_brand.setText(null);
                tv_model.setText(null);
                productName = null;
                productBrandId = null;
                break;
            case R.id.ppw_range_tv_brand:
                // The brand list is limited by the current category code.
                FragmentHelpBrand fragmentHelpBrand = FragmentHelpBrand.newInstance(productCategoryCode, null);
                fragmentHelpBrand.show(getSupportFragmentManager(), "HelpDialog");
                // Model depends on brand, so it is cleared when the brand dialog opens.
                tv_model.setText(null);
                productName = null;
                break;
            case R.id.ppw_range_tv_model:
                // The model chooser is a separate activity; its choice comes back as a
                // MessageEvent, which reaches this activity because EventBus registration lasts
                // until onDestroy.
                Intent it = new Intent(this, ModelHelpActivity.class);
                it.putExtra("productBrandId", productBrandId);
                it.putExtra("productCategoryCode", productCategoryCode);
                startActivity(it);
                break;
            case R.id.ppw_filter_btn_reset:
                // The reset button is relabelled as cancel and only hides the popup; the date
                // labels keep their edits, and filters already stored by onMessageEvent stay in
                // effect for the next request.
                mPopupWindow.dismiss();
                break;
            case R.id.ppw_filter_btn_confirm:
                // Only the dates are copied here, because onMessageEvent already stored the other
                // filters as they were picked.
                mPopupWindow.dismiss();
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                cb_date_range.setText(dateStart + "至" + dateEnd);
                new StoreDetailsInfoTask().execute();
                break;
        }
    }

    /**
     * 获取popupWindow的实例，若正在显示则先隐藏
     */
    private void getPopuoWindowInstance() {
        // The popup is built once and kept, so its labels and radio choice carry over between
        // openings.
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
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range, null);
        View rootView = findViewById(R.id.store_analyze_details_container);
        // Its height is the container minus the banner and the title bar, so it fills the space
        // below the banner; this needs measured views, which holds because it is only built from a
        // click.
        mPopupWindow = new PopupWindow(contentView
                , ViewGroup.LayoutParams.MATCH_PARENT
                , rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        // Outside touches and the back key dismiss it; a background drawable is set so outside
        // touches are delivered.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The banner checkbox toggled itself when tapped to open the popup, so toggling on
                // dismiss puts it back and keeps its state matched to the popup.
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

        // Both extra filter rows are shown because this screen uses warehouse, sale type and
        // product filters along with the dates.
        llyt_other.setVisibility(View.VISIBLE);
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
                // Every preset first disables tapping the date labels; only the custom option
                // turns it back on, so preset dates cannot be edited by hand.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                String[] monthRange;
                String today;
                switch (checkedId) {
                    case R.id.ppw_range_ibtn_today:
                        // Today fills both ends with the current date in yyyy-MM-dd form.
                        today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_range_ibtn_week:
                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_month:
                        monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_other:
                        // Custom starts as the first element of the current month range through
                        // today, and can then be edited with the pickers.
                        monthRange = FormatUtils.getCurrentMonthRange();
                        today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(today);
                        tv_start.setOnClickListener(StoreAnalyzeDetailsActivity.this);
                        tv_end.setOnClickListener(StoreAnalyzeDetailsActivity.this);
                        break;
                }
            }
        });

        // These defaults are applied before the radio group is checked below, so a fixed preset that
        // gets checked overwrites the start and end dates passed in through the intent; the custom
        // option keeps them.
        tv_start.setText(dateStart);
        tv_end.setText(dateEnd);
        tv_inventory.setText(warehouseName);
        tv_inventory_type.setText(warehouseTypeName);
        tv_sale_type.setText(saleType);
        tv_type.setText(productCategoryName);
        tv_brand.setText(productBrandName);
        tv_model.setText(productName);

        // Checking a button fires the listener above, which overwrites the labels set just before.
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
                // For the custom option the labels are set again after the listener ran, so the
                // intent's dates are shown instead of the month-to-today default.
                tv_start.setText(dateStart);
                tv_end.setText(dateEnd);
                break;
        }
    }

    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Picker months are zero-based, so one is added, and month and day below 10 get a
                // leading zero: year Y, month index 2, day 5 becomes Y-03-05.
                tv_start.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                // calendar1 keeps the chosen date so it matches the label.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start picker, applied to the end label and calendar2.
                tv_end.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after each return from a stopped state, such as coming back from the
        // model chooser, so the check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering only in onDestroy keeps events posted while this activity is stopped, such
        // as the model choice, deliverable.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event carries an id, a name and display text at indexes 0, 1 and 2, so its string
        // array must have at least three entries.
        String id = messageEvent.getStrings()[0];
        String name = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        // The code tells which help dialog sent the event; unknown codes are ignored.
        switch (code) {
            case Constants.INVENTORY_HELP_CODE:
                tv_inventory.setText(showText);
                warehouseId = id;
                warehouseName = name;
                break;
            case Constants.TYPE_HELP_CODE:
                tv_type.setText(showText);
                // For category the name slot, not the id slot, is stored as the category code.
                productCategoryCode = name;
                break;
            case Constants.BRAND_HELP_CODE:
                tv_brand.setText(showText);
                productBrandId = id;
                break;
            case Constants.MODEL_HELP_CODE:
                tv_model.setText(showText);
                // The model filter uses the display text itself as the product name.
                productName = showText;
                break;
            case Constants.WAREHOUSE_TYPE_HELP_CODE:
                tv_inventory_type.setText(showText);
                warehouseTypeId = id;
                warehouseTypeName = name;
                break;
            case Constants.SALE_TYPE_HELP_CODE:
                tv_sale_type.setText(showText);
                // Sale type keeps the id slot, which the request then compares against the
                // catch-all literal.
                saleType = id;
                break;
        }
    }

    /**
     * Runs one summary request per execute; every run reads the activity's current filter fields,
     * so a later run picks up any filter changed since.
     */
    private class StoreDetailsInfoTask extends AsyncTask<Void, Void, Boolean> {

        private StoreAnalyzeDetail storeAnalyzeDetail;
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog cannot be closed by an outside touch, which keeps it up until
            // onPostExecute dismisses it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // org.json removes a key whose value is put as null, so any filter still unset is
                // left out of the request.
                JSONObject data = new JSONObject();
                data.put("dateStart", dateStart);
                data.put("dateEnd", dateEnd);
                data.put("type", type);
                data.put("reportCode", "FromAndroid");
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", companyId);
                data.put("companyBiz", companyBiz);
                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                data.put("productBiz", productBiz);
                JSONObject warehouseBiz = new JSONObject();
                warehouseBiz.put("warehouseId", warehouseId);
                warehouseBiz.put("warehouseTypeId", warehouseTypeId);
                data.put("warehouseBiz", warehouseBiz);
                // Sale type is sent only when it differs from the catch-all literal, letting that
                // choice mean no sale-type filter.
                if (!"全部".equals(saleType)) {
                    data.put("saleType", saleType);
                }

                // sysparams carries the session credentials held statically on MainActivity;
                // platform is a fixed code.
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                // The envelope names the server endpoint in requrl and nests the filters as
                // bizparams.data.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportCompanyPerformanceSummary");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                // Only resultcode 200 counts as success; any other code stores resultmsg for the
                // toast and falls through to return false.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty result still succeeds, with a new blank detail object, so the views
                    // are refreshed with its default values instead of showing an error.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        storeAnalyzeDetail = new StoreAnalyzeDetail();
                        return true;
                    }
                    // Only the first row of the returned array is used.
                    JSONObject firstItem = jsonArray.getJSONObject(0);
                    storeAnalyzeDetail = GsonUtils.gsonToBean(firstItem.toString(), StoreAnalyzeDetail.class);
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network, parsing and missing-key failures all end here with mResultMsg still
                // null, which selects the generic toast.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog shown in onPreExecute is dismissed on both outcomes, and the base class's
            // isLoading flag is cleared.
            loadingDialog.dismiss();
            isLoading = false;

            if (success) {
                if (storeAnalyzeDetail != null) {
                    // Each value goes through ArithUtils.format4 with argument 2; the amount and
                    // both profits get a currency sign prefix, the quantity does not.
                    tv_qty.setText(ArithUtils.format4(2,storeAnalyzeDetail.getQty()));
                    tv_amount.setText("￥"+ArithUtils.format4(2,storeAnalyzeDetail.getAmount()));
                    tv_saleProfit.setText("￥"+ArithUtils.format4(2,storeAnalyzeDetail.getSaleProfit()));
                    tv_netProfit.setText("￥"+ArithUtils.format4(2,storeAnalyzeDetail.getNetProfit()));
                }
            } else {
                // A server message is shown for a long time, while the fixed fallback text for
                // exceptions is shown briefly.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(),"请求出错",Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(),mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }
}
