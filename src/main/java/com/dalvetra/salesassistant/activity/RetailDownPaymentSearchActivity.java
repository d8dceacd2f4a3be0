/*
 * Shows a paged list of down-payment bills for one company and date range, with a drop-down filter
 * panel and help dialogs for picking filter values. The filter state lives in the activity's
 * fields. DownPaymentSearchTask reads those fields on a background thread, sends them as one JSON
 * request and appends each returned page to listData, which the adapter shows. A first search
 * starts from onCreate, scrolling to the bottom loads the next page, and confirm, reset or a
 * company change restart from page 1 through onNextOperating. Values picked in help dialogs arrive
 * as EventBus events, and the chosen date preset is kept in SharedPreferences between launches.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.RetailDownPaymentAdapter;
import com.dalvetra.salesassistant.domain.DownPayment;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpAuditStatus;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillFrom2;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillStatus;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpDownPaymentType;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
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

public class RetailDownPaymentSearchActivity extends BaseActivity{
    private Button btn_reset, btn_confirm;
    private CheckBox cb_company, cb_date_range;
    public String companyCode;
    private ListView lv_search;
    private TextView tv_start, tv_end;
    /**
     * Next page number to request, 1-based; it goes up only after a successful load and goes back
     * to 1 in onNextOperating.
     */
    private int page = 1;
    /**
     * Bumped on every restart; each task keeps the value it saw when it was built, so results from
     * tasks started before a restart can be told apart and dropped.
     */
    private int loadGeneration;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog.OnDateSetListener endDateListener;
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private RetailDownPaymentAdapter adapter;
    /**
     * Holds every page loaded so far in order; the adapter is built on this same list, so it is
     * cleared and added to in place and never replaced.
     */
    private List<DownPayment> listData = new ArrayList<>();
    private PopupWindow mPopupWindow;
    private SharedPreferences sp;
    private FragmentHelpCompany fragmentHelpCompany;
    private TextView tv_billStatus, tv_downpaymentType, tv_auditStatus, tv_creater;
    private TextView tv_billFrom, tv_salesman;
    private EditText et_product, et_member, et_billid;
    private RadioGroup rdg;
    private FragmentHelpSalesman fragmentHelpSaleman;
    private FragmentHelpSalesman2 fragmentHelpSalesman2;
    private FragmentHelpBillFrom2 fragmentHelpBillFrom;
    /**
     * Filter values sent with each request; null means no filter, because org.json drops a key
     * whose value is put as null.
     */
    private String salesId, productFullName, memberStr, billId, auditStatus, billStatus, paymentTypeId;
    /**
     * Current query range as yyyy-MM-dd text; it starts from the stored preset and changes only on
     * confirm or reset.
     */
    public String dateStart, dateEnd;
    private String creater, platform;
    /**
     * total stays 0 until a page comes back empty and is then set to the loaded count; dateIndex
     * is the preset, where 0 is today, 1 is this week, 2 is this month and 3 is month start to
     * today with editable dates.
     */
    private int total, dateIndex, defaultIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_downpayment_search);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("定金查询");

        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);
        lv_search = (ListView) findViewById(R.id.retail_downpayment_search_lv);
        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);
        lv_search.setOnScrollListener(this);
        lv_search.setOnItemClickListener(this);
        cb_company.setText(MainActivity.companyName);
        // The search starts on the company the user is logged in to; the company help dialog can
        // change it later.
        companyCode = MainActivity.gsdm;
        // The preset index saved by the last confirm or reset, defaulting to 1 (this week) on
        // first use.
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        dateIndex = sp.getInt("dateIndexOfDownPayment2", defaultIndex);
        // Turns the preset into concrete dates; case 3 runs from the first day of this month to
        // today, the same start date the filter panel shows for its custom option.
        switch (dateIndex) {
            case 0:
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = today;
                dateEnd = today;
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
            case 3:
                String[] monthRange2 = FormatUtils.getCurrentMonthRange();
                String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange2[0];
                dateEnd = today2;
                break;
        }
        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        // Loads page 1 right away; the list adapter is created when this first result arrives.
        new DownPaymentSearchTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Help dialog selections are only received while the activity is started, since the
        // activity unregisters again in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter items are DownPayment objects, and the detail screen looks up the bill by
        // its id and type.
        DownPayment downPayment = (DownPayment) parent.getItemAtPosition(position);
        Intent it = new Intent(this, OrderInfoActivity.class);
        it.putExtra("billId", downPayment.getBillId());
        it.putExtra("billType", downPayment.getBillType());
        startActivity(it);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem and totalItemCount come from onScroll; when they are equal the last row
        // is on screen. For example, with rows 10 to 19 visible out of 20, 10 + 10 = 20 matches.
        // isLoading blocks a second request until the current task finishes.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is one past the index of the last visible row, so it equals the item count exactly
        // when the list is scrolled to its end.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // total only matches once an empty page has set it, or when nothing has loaded yet and
        // both are 0. Otherwise the next page is requested. isLoading is cleared here because no
        // task will clear it.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new DownPaymentSearchTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.asset_cb_company) {
            // The company, creator, salesman and bill source dialogs are made once and shown
            // again; the type and status dialogs below are created anew on each click.
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_downpayment_tv_salesman) {
            if (fragmentHelpSalesman2 == null) {
                fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
            }
            fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_downpayment_tv_downpayment_type) {
            FragmentHelpDownPaymentType fragmentHelpDownPaymentType = FragmentHelpDownPaymentType.newInstance(null, null);
            fragmentHelpDownPaymentType.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_downpayment_tv_audit_status) {
            FragmentHelpAuditStatus fragmentHelpAuditStatus = FragmentHelpAuditStatus.newInstance(null, null);
            fragmentHelpAuditStatus.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_downpayment_tv_bill_status) {
            FragmentHelpBillStatus fragmentHelpBillStatus = FragmentHelpBillStatus.newInstance(null, null);
            fragmentHelpBillStatus.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_downpayment_tv_creater) {
            if (fragmentHelpSaleman == null) {
                fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null, null);
            }
            fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_order_filter_tv_bill_from) {
            if (fragmentHelpBillFrom == null) {
                fragmentHelpBillFrom = FragmentHelpBillFrom2.newInstance(null ,null);
            }
            fragmentHelpBillFrom.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.asset_cb_date) {
            // The panel is built on first use; if it is already showing it is dismissed first, so
            // the show below does not stack a second one.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(cb_date_range, 0, 0);

        } else if (id == R.id.ppw_downpayment_tv_start) {
            // The picker opens on the date already in the field; this field only has a click
            // listener while the custom preset is selected.
            String startTime = tv_start.getText().toString();
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                    calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();

        } else if (id == R.id.ppw_downpayment_tv_end) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                    calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();

        } else if (id == R.id.ppw_filter_btn_reset) {
            // Reset clears every filter field and value, goes back to this week's range, saves the
            // default preset and searches again.
            mPopupWindow.dismiss();
            tv_salesman.setText(null);
            et_product.setText(null);
            et_member.setText(null);
            tv_downpaymentType.setText(null);
            et_billid.setText(null);
            tv_auditStatus.setText(null);
            tv_billStatus.setText(null);
            tv_creater.setText(null);
            tv_billFrom.setText(null);
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = weekRange[0];
            dateEnd = weekRange[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            // Checking the week button fires the radio listener, which sets dateIndex to 1 and
            // writes the same week range into the date fields.
            rdg.check(R.id.ppw_sale_search_ibtn_week);
            memberStr = null;
            productFullName = null;
            billId = null;
            platform = null;
            creater = null;
            billStatus = null;
            auditStatus = null;
            paymentTypeId = null;
            salesId = null;
            // commit writes synchronously, so the next launch reads the default preset in
            // onCreate.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfDownPayment2", defaultIndex);
            editor.commit();
            onNextOperating(1);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();
            // Confirm copies the panel's dates and text fields into the query fields; values
            // picked in dialogs were already stored by onMessageEvent.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            cb_date_range.setText(dateStart + "至" + dateEnd);
            //getEditText
            billId = et_billid.getText().toString();
            productFullName = et_product.getText().toString();
            memberStr = et_member.getText().toString();

            // The preset is saved only on confirm, so picking a radio button and closing the panel
            // does not change the next launch's default.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfDownPayment2", dateIndex);
            editor.commit();
            onNextOperating(2);
        }
    }

    /**
     * Restarts the search from the first page.
     */
    private void onNextOperating(int reset) {
        // page, total and listData are reset together so the end-of-data check in onLoad starts
        // over. notifyDataSetChanged clears the rows on screen before the new page arrives.
        page = 1;
        total = 0;
        // Any task still running was built with the old generation, so its result is ignored when
        // it finishes.
        loadGeneration++;
        listData.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new DownPaymentSearchTask().execute();
    }

    private void getPopuoWindowInstance() {
        // The panel and its child views are only created here, so the panel fields stay null until
        // the date checkbox is first clicked.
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
     * contentView为popupwindow对应的一个布局
     */
    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_downpayment_search_filter, null);
        View rootView = findViewById(R.id.retail_downpayment_search_container);
        // The height is the root view minus the date checkbox and title bar, so the panel fills
        // the space below the checkbox; this needs the layout to be measured, which it is by the
        // time a user click arrives.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Toggling the date checkbox on every dismiss keeps its checked state in step with the
        // panel, since the click that opened it also toggled it.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                cb_date_range.toggle();
            }
        });
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_end);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_salesman);
        et_product = (EditText) contentView.findViewById(R.id.ppw_downpayment_tv_product);
        et_member = (EditText) contentView.findViewById(R.id.ppw_downpayment_tv_member);
        tv_downpaymentType = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_downpayment_type);
        et_billid = (EditText) contentView.findViewById(R.id.ppw_downpayment_tv_billid);
        tv_auditStatus = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_audit_status);
        tv_billStatus = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_bill_status);
        tv_creater = (TextView) contentView.findViewById(R.id.ppw_downpayment_tv_creater);
        tv_billFrom = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_bill_from);

        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        tv_downpaymentType.setOnClickListener(this);
        tv_auditStatus.setOnClickListener(this);
        tv_billStatus.setOnClickListener(this);
        tv_creater.setOnClickListener(this);
        tv_billFrom.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The date fields are made read-only first, and only the custom case turns
                // clicking back on, so only the custom range can be edited by hand.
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
                        String[] monthRange2 = FormatUtils.getCurrentMonthRange();
                        String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange2[0]);
                        tv_end.setText(today2);
                        tv_start.setOnClickListener(RetailDownPaymentSearchActivity.this);
                        tv_end.setOnClickListener(RetailDownPaymentSearchActivity.this);
                        break;
                }
            }
        });
        // Checking the saved preset fires the listener above, so dateIndex and the two date fields
        // are filled when the panel opens.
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

    private void showStartDateDialog() {
        // A new listener and dialog are built on each click from calendar1, which onClick has just
        // set to the field's date.
        startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker gives a 0-based month, so 1 is added and single digits get a leading
                // zero; for example month 2 and day 5 give "03" and "05".
                tv_start.setText(year + "-" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (day > 9 ? day : "0" + day));
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DATE, day);
            }
        };
        // The Holo light theme is passed to the dialog; calendar1 also keeps the picked date for
        // the next time it opens.
        startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start date: the 0-based month is shifted and padded, so
                // the text matches the yyyy-MM-dd form that stringToDate reads back.
                tv_end.setText(year + "-" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (day > 9 ? day : "0" + day));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DATE, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Help dialogs send strings as [0] selected id, [1] company code, [2] display text. The
        // code says which filter they belong to. Only a company change starts a search at once. The
        // others are stored and used on the next confirm or scroll load.
        String id = messageEvent.getStrings()[0];
        String companyCodeAPI = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // The company checkbox was toggled when its dialog opened, so toggling it here
                // puts it back; the new company code takes effect in the restart just below.
                cb_company.toggle();
                cb_company.setText(showText);
                companyCode = companyCodeAPI;
                onNextOperating(2);
                break;
            case Constants.SALEMAN_HELP_CODE:
                tv_creater.setText(showText);
                creater = id;
                break;
            case Constants.BILL_FROM_HELP_CODE:
                tv_billFrom.setText(showText);
                platform = id;
                break;
            case Constants.DOWNPAYMENT_TYPE_HELP_CODE:
                tv_downpaymentType.setText(showText);
                paymentTypeId = id;
                break;
            case Constants.AUDIT_STATUS_HELP_CODE:
                tv_auditStatus.setText(showText);
                auditStatus = id;
                break;
            case Constants.BILL_STATUS_HELP_CODE:
                tv_billStatus.setText(showText);
                billStatus = id;
                break;
            case Constants.SALESMAN_HELP_CODE2:
                tv_salesman.setText(showText);
                salesId = id;
                break;

        }
    }

    private class DownPaymentSearchTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private List<DownPayment> mPageData = new ArrayList<>();
        /**
         * Field initialisers run when the task is built on the main thread, so this captures the
         * generation of the search that created it.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            // A loading dialog covers the screen during every request, including scroll loads.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The data part carries the date range and all filters; null filters are dropped,
                // while companyBiz and memberBiz are always present as nested objects.
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("salesId", salesId);
                dataObj.put("productFullName", productFullName);
                dataObj.put("paymentTypeId", paymentTypeId);
                dataObj.put("billId", billId);
                dataObj.put("auditStatus", auditStatus);
                dataObj.put("billStatus", billStatus);
                dataObj.put("creater", creater);
                dataObj.put("platForm", platform);

                JSONObject companyObj = new JSONObject();
                companyObj.put("companyCode", companyCode);
                dataObj.put("companyBiz", companyObj);

                JSONObject memberObj = new JSONObject();
                memberObj.put("fuzzyMatch", memberStr);
                dataObj.put("memberBiz", memberObj);

                // Constants.ROW is the page size; an empty page marks the end of the data.
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                // System parameters identify the logged-in user and session; gsdm here is the
                // login company, while the searched company goes in companyBiz.
                JSONObject sysObj = new JSONObject();
                sysObj.put("gsdm", MainActivity.gsdm);
                sysObj.put("platform", "003");
                sysObj.put("token", MainActivity.token);
                sysObj.put("userid", MainActivity.userId);

                JSONObject bizObj = new JSONObject();
                bizObj.put("data", dataObj);
                bizObj.put("page", pageObj);

                // The request envelope names the server route in requrl and carries the bizparams
                // and sysparams parts.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "downPayment/reportBillHeadList");
                jsonObject.put("bizparams", bizObj);
                jsonObject.put("sysparams", sysObj);

                // The call blocks this background thread until the response text arrives; any
                // network or parse error falls to the catch below and the task returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success; an empty data array still returns true,
                // which is what tells onPostExecute that the last page was reached.
                if (resultCode == 200) {
                    JSONObject jsonObject1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject1.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            DownPayment downPayment = GsonUtils.gsonToBean(item.toString(), DownPayment.class);
                            mPageData.add(downPayment);
                        }
                    }
                    return true;
                } else {
                    // Keeps the server's message for the toast; if this read throws, mResultMsg
                    // stays null and the generic error toast is shown.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The dialog is closed and isLoading is cleared even for stale results, so scrolling
            // is never left blocked.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (isSuccess) {
                // page only advances after a 200 response, so a failed request retries the
                // same page on the next scroll. onNextOperating resets it to 1 before starting a
                // new task.
                page++;
                listData.addAll(mPageData);
                if (mPageData.isEmpty()) {
                    // no more pages: remember the final count
                    total = listData.size();
                }
                // The adapter is made on the first successful load and reused after that, since it
                // shares listData.
                if (adapter == null) {
                    adapter = new RetailDownPaymentAdapter(RetailDownPaymentSearchActivity.this, listData);
                    lv_search.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Failures keep page unchanged; a server message is shown for longer than the
                // generic error text.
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
