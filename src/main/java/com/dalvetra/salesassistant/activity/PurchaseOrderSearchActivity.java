/*
 * Shows a paged list of purchase orders fetched from a server report endpoint, with a drop-down
 * panel of filters that reshapes the query. onCreate picks the first date range from a stored
 * preset index and starts the first PurchaseOrderSearchTask. Scrolling to the bottom calls onLoad
 * for the next page, while Reset or Confirm in the panel calls onNextOperating to empty the list
 * and start again at page 1. The filters live in activity fields: onMessageEvent fills them from
 * EventBus messages and onActivityResult fills the supplier, and the task reads them in the
 * background to build its JSON request. A generation counter lets late answers from replaced
 * queries be dropped.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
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
import com.dalvetra.salesassistant.adapter.PurchaseOrderSearchAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PurchaseSearch;
import com.dalvetra.salesassistant.domain.Supplier;
import com.dalvetra.salesassistant.fragment.FragmentHelpAuditStatus;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpEndTag;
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

/**
 * desc: 采购订单跟踪列表
 */
public class PurchaseOrderSearchActivity extends BaseActivity {
    private CheckBox cb_company;
    private CheckBox cb_date_range;
    private ListView lv_search;
    private Button btn_reset, btn_confirm;
    private TextView tv_start;
    private FragmentHelpCompanyType fragmentHelpCompanyType;
    private TextView tv_end;
    private TextView tv_company;
    private TextView tv_companyType;
    private PopupWindow mPopupWindow;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog.OnDateSetListener endDateListener;
    private DatePickerDialog endDatePickerDialog;
    private FragmentHelpCompany fragmentHelpCompany;
    private TextView tv_auditStatus;
    private TextView tv_salesman;
    private TextView tv_creater;
    private TextView tv_endTag;
    /**
     * 1-based page number sent as "pageno". It is set back to 1 by onNextOperating and moves
     * forward only after a successful answer that is still current.
     */
    private int page = 1;
    private int total;
    /**
     * Incremented on each filter change. Each task copies it when it is constructed and ignores
     * its own answer once the two no longer match.
     */
    private int loadGeneration;
    /**
     * Start from the logged-in company in MainActivity, are replaced by the company helper's
     * event, and are restored on reset.
     */
    public String companyCode;
    public String companyName;
    /**
     * Sent unchanged in the request. They are filled from the stored preset in onCreate and from
     * the panel's text views on Confirm.
     */
    public String dateStart;
    public String dateEnd;
    /**
     * Filter ids. Null means not chosen, and reset sets each back to null.
     */
    private String salesId;
    private String creater;
    private String endTag;
    private String auditStatus;
    private String billId;
    /**
     * Hold the dates the start and end pickers open on. Before either dialog opens, they are
     * re-read from the matching text view.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private PurchaseOrderSearchAdapter adapter;
    /**
     * The adapter is built with this same list object. The code only clears or appends to it in
     * place and then calls notifyDataSetChanged.
     */
    private List<PurchaseSearch> listData = new ArrayList<>();
    private SharedPreferences sp;
    /**
     * Preset 1 is the current week. It is used when no preference is stored and again on reset.
     */
    private int defaultIndex = 1;
    /**
     * Date preset: 0 today, 1 current week, 2 current month, 3 custom (starting as month start to
     * today). It is written under "dateIndexOfPurchase2" only by Reset and Confirm.
     */
    private int dateIndex;
    private RadioGroup rdg;
    private TextView tv_supplier;
    private String supplierId;
    private FragmentHelpSalesman2 fragmentHelpSalesman2;
    private FragmentHelpSalesman fragmentHelpSaleman;
    private EditText et_billid;
    private String companyTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retail_downpayment_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("采购订单跟踪");
        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);
        lv_search = (ListView) findViewById(R.id.retail_downpayment_search_lv);
        // The company can then be changed only through the panel's company field.
        cb_company.setEnabled(false);// 使可选项不可点击
        cb_company.setCompoundDrawables(null, null, null, null);
        cb_date_range.setOnClickListener(this);
        lv_search.setOnScrollListener(this);
        lv_search.setOnItemClickListener(this);

        // 获取单位名称
        companyCode = MainActivity.gsdm;
        companyName = MainActivity.companyName;
        cb_company.setText(companyName);

        sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
        // Restores the preset saved by the last Confirm or Reset. An index outside 0–3 matches no
        // case and leaves both dates unset.
        dateIndex = sp.getInt("dateIndexOfPurchase2", defaultIndex);
        switch (dateIndex) {
            case 0:
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = dateEnd = today;
                break;
            case 1:
                String[] week = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = week[0];
                dateEnd = week[1];
                break;
            case 2:
                String[] month = FormatUtils.getCurrentMonthRange();
                dateStart = month[0];
                dateEnd = month[1];
                break;
            // A saved custom range is not kept as such. It restarts from the first of the month to
            // today, so on the 15th of a month the range covers the 1st to the 15th.
            case 3:
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                String currentDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange[0];
                dateEnd = currentDate;
                break;
        }
        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        // First request: page 1 with generation 0, using the dates chosen above and no other
        // filters.
        new PurchaseOrderSearchTask().execute();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration runs only between onStart and onStop. Messages posted while the activity is
        // stopped are therefore not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the order detail, passing the row's order number as "billId" and the fixed type
        // "PO".
        PurchaseSearch purchaseSearch = (PurchaseSearch) parent.getItemAtPosition(position);
        Intent it = new Intent(this, OrderInfoActivity.class);
        it.putExtra("billId", purchaseSearch.getOrderNo());
        it.putExtra("billType", "PO");
        startActivity(it);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the last row is on screen, scrolling has stopped and no load is
        // running. isLoading is set before onLoad so repeated idle events cannot start duplicate
        // tasks, and onPostExecute or onLoad clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts the rows up to and including the last visible one. With firstVisibleItem 10 and 8
        // rows visible it is 18, which equals totalItemCount 18 when the list's end is showing.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // This equality holds only after a request has returned an empty page, because total is
        // assigned nowhere else, and every filter change sets it back to 0.
        if (listData.size() == total) {
            // Cleared here because no task is started that would clear it later.
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new PurchaseOrderSearchTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.common_ibtn_back) {
            finish();
        } else if (resId == R.id.asset_cb_company || resId == R.id.ppw_purchase_tv_company) {
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (resId == R.id.ppw_purchase_tv_company_type) {
            if (fragmentHelpCompanyType == null) {
                fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
            }
            fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (resId == R.id.ppw_purchase_tv_supplier) {
            Intent it = new Intent(this, SupplierHelpActivity.class);
            // Request code 10 is not checked when the answer comes back; onActivityResult matches
            // on the result code.
            startActivityForResult(it, 10);
        } else if (resId == R.id.ppw_purchase_tv_salesman) {
            if (fragmentHelpSalesman2 == null) {
                fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "2");
            }
            fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
        } else if (resId == R.id.ppw_purchase_tv_creater) {
            if (fragmentHelpSaleman == null) {
                fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null, null);
            }
            fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
        } else if (resId == R.id.ppw_purchase_tv_end_tag) {
            FragmentHelpEndTag fragmentHelpEndTag = FragmentHelpEndTag.newInstance(null, null);
            fragmentHelpEndTag.show(getSupportFragmentManager(), "HelpDialog");
        } else if (resId == R.id.ppw_purchase_tv_audit_status) {
            FragmentHelpAuditStatus fragmentHelpAuditStatus = FragmentHelpAuditStatus.newInstance(null, null);
            fragmentHelpAuditStatus.show(getSupportFragmentManager(), "HelpDialog");
        } else if (resId == R.id.asset_cb_date) {
            // On first use this builds the panel. If the panel is already showing, it is dismissed
            // and then shown again here.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
        } else if (resId == R.id.ppw_purchase_tv_start) {
            // Parses the shown text back into the calendar so the picker opens on the displayed
            // date. The dialog and its listener are rebuilt on every click.
            String startTime = tv_start.getText().toString();
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(
                    calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (resId == R.id.ppw_purchase_tv_end) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(
                    calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (resId == R.id.ppw_filter_btn_reset) {
            // Dismissing also fires the panel's dismiss listener, which toggles the date checkbox.
            mPopupWindow.dismiss();
            companyCode = MainActivity.gsdm;
            companyName = MainActivity.companyName;
            tv_company.setText(companyName);
            cb_company.setText(companyName);
            tv_companyType.setText(null);
            tv_supplier.setText(null);
            et_billid.setText(null);
            tv_salesman.setText(null);
            tv_auditStatus.setText(null);
            tv_creater.setText(null);
            tv_endTag.setText(null);
            String[] week = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = week[0];
            dateEnd = week[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            // If this changes the selection, the radio listener sets dateIndex to 1, rewrites the
            // same week dates into the text views and detaches the custom-date clicks.
            rdg.check(R.id.ppw_sale_search_ibtn_week);

            auditStatus = null;
            endTag = null;
            creater = null;
            salesId = null;
            billId = null;
            supplierId = null;
            companyTypeId = null;
            // Stores the default preset so the next launch also opens on the current week, then
            // reloads from page 1.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfPurchase2", defaultIndex);
            editor.commit();
            onNextOperating(1);
        } else if (resId == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();
            // The dates come from the panel's text views, which the radio group or the date
            // pickers filled. companyName was already replaced by the company helper's event.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            cb_date_range.setText(dateStart + "至" + dateEnd);
            cb_company.setText(companyName);
            // An empty field gives an empty string here, not null, so after Confirm "billId" is
            // always sent.
            billId = et_billid.getText().toString();
            SharedPreferences.Editor editor = sp.edit();
            // Saves the chosen preset so onCreate restores it on the next launch.
            editor.putInt("dateIndexOfPurchase2", dateIndex);
            editor.commit();
            onNextOperating(2);
        }
    }

    private void onNextOperating(int code) {
        // Resets paging first: total 0 lets onLoad fetch again. Bumping the generation before the
        // new task is built makes any older task still in flight drop its answer, and clearing the
        // list first removes stale rows right away.
        page = 1;
        total = 0;
        loadGeneration++;
        listData.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new PurchaseOrderSearchTask().execute();
    }

    private void getPopuoWindowInstance() {
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    /*创建PopupWindow*/
    private void initPopupWindow() {
        // Called once. The views found below stay bound to the fields for the activity's lifetime,
        // and Reset, onMessageEvent and onActivityResult write into them.
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_purchase_search_filter, null);
        // 根据根布局计算PopupWindow的高度
        View rootView = findViewById(R.id.retail_downpayment_search_container);
        // The height is the root height minus the date bar and the title, so the panel fills the
        // area below the bar. It is measured only once, when the panel is first built.
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the toggle the CheckBox made itself when it was clicked to open the
                // panel, so its checked state follows the panel.
                cb_date_range.toggle();
            }
        });
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_end);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_company_type);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_company);
        tv_supplier = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_supplier);
        et_billid = (EditText) contentView.findViewById(R.id.ppw_purchase_tv_billid);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_salesman);
        tv_creater = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_creater);
        tv_endTag = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_end_tag);
        tv_auditStatus = (TextView) contentView.findViewById(R.id.ppw_purchase_tv_audit_status);
        btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        // These listeners on the start and end fields stay only while the custom preset is
        // selected, because every change of the radio group detaches them first.
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_companyType.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_supplier.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        tv_creater.setOnClickListener(this);
        tv_endTag.setOnClickListener(this);
        tv_auditStatus.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                //当切换的时候，首先将自定义时间的监听事件设为null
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
                        String[] week = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(week[0]);
                        tv_end.setText(week[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month:
                        dateIndex = 2;
                        String[] month = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(month[0]);
                        tv_end.setText(month[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other:
                        dateIndex = 3;
                        String[] currentMonthRange = FormatUtils.getCurrentMonthRange();
                        String currentDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(currentMonthRange[0]);
                        tv_end.setText(currentDate);
                        //单独处理自定义时间段的监听事件
                        tv_start.setOnClickListener(PurchaseOrderSearchActivity.this);
                        tv_end.setOnClickListener(PurchaseOrderSearchActivity.this);
                        break;
                }
            }
        });

        // Runs only when the panel is first built. When it changes the selection it fires the
        // listener above, which fills the start and end fields with a freshly computed range for
        // the saved preset.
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

        tv_company.setText(companyName);
    }

    /*设置开始日期*/
    private void showStartDateDialog() {
        startDateListener = new DatePickerDialog.OnDateSetListener() {
            //日期改变时触发事件
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Builds "yyyy-MM-dd" with a zero-padded month and day. DatePicker months start at
                // 0, so month 2 and day 5 give "-03-05".
                tv_start.setText(new StringBuilder().append(year).append("-").
                        append(((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))).append("-").append((day > 9 ? day : "0" + day)));
                // Keeps the calendar in step with the chosen date for as long as this dialog
                // instance is used.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /*设置结束日期*/
    private void showEndDateDialog() {
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            //日期改变时触发事件
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_end.setText(new StringBuilder().append(year).append("-").
                        append(((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))).append("-").append((day > 9 ? day : "0" + day)));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are told apart by resultCode, not by the request code 10 used to launch the
        // supplier helper. SUPPLIER_HELP_CODE means a Supplier was sent back under the "supplier"
        // extra.
        if (data != null) {
            switch (resultCode) {
                case Constants.SUPPLIER_HELP_CODE:// 供应商
                    Supplier supplier = (Supplier) data.getSerializableExtra("supplier");
                    // A missing supplier extra leaves the earlier choice in place.
                    if (supplier != null) {
                        supplierId = supplier.getId();
                        tv_supplier.setText(supplier.getName());
                    }
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Expects at least three strings: the id, a company code and the display text. Only the
        // company case uses the second one. Each case writes the label to its panel view and the
        // id to the field the request sends.
        String id = messageEvent.getStrings()[0];
        String companyCodeValue = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(showText);
                // Both code and name are kept: the code goes into the request, and Confirm copies
                // the name onto the company checkbox.
                companyCode = companyCodeValue;
                companyName = showText;
                break;
            case Constants.SALEMAN_HELP_CODE:
                tv_creater.setText(showText);
                creater = id;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE:
                tv_companyType.setText(showText);
                companyTypeId = id;
                break;
            case Constants.AUDIT_STATUS_HELP_CODE:
                tv_auditStatus.setText(showText);
                auditStatus = id;
                break;
            case Constants.SALESMAN_HELP_CODE2:
                tv_salesman.setText(showText);
                salesId = id;
                break;
            case Constants.PURCHASE_END_TAG_HELP_CODE:
                tv_endTag.setText(showText);
                endTag = id;
                break;
        }
    }

    /**
     * Each execution makes one request. onPreExecute shows a loading dialog, doInBackground builds
     * the request from the activity's fields and parses the rows into mRows, and onPostExecute
     * merges them into the list on the main thread.
     */
    private class PurchaseOrderSearchTask extends AsyncTask<Void, Void, Boolean> {
        private List<PurchaseSearch> mRows = new ArrayList<>();
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Copied when the task object is constructed on the main thread, before execute is called.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // org.json drops a key when put is given a null value. Filters still null are
                // therefore left out of the request, not sent as nulls.
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("reportUrl", "web/report/report.jsp?type=purchaseOrderRecord");
                dataParams.put("dateStart", dateStart);
                dataParams.put("dateEnd", dateEnd);
                dataParams.put("billId", billId);
                dataParams.put("salesId", salesId);
                dataParams.put("creater", creater);
                dataParams.put("endTag", endTag);
                dataParams.put("auditStatus", auditStatus);
                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);
                companyBizObj.put("companyTypeId", companyTypeId);
                dataParams.put("companyBiz", companyBizObj);
                JSONObject supplierBizObj = new JSONObject();
                supplierBizObj.put("supplierId", supplierId);
                dataParams.put("supplierBiz", supplierBizObj);
                JSONObject pageParams = new JSONObject();
                // The 1-based page requested, with page size taken from Constants.ROW.
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);
                bizParams.put("page", pageParams);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "purchaseOrder/reportPurchaseOrderRecord");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only result code 200 counts as success. Any other code keeps "resultmsg" for the
                // toast, and any exception on the way returns false with no message, which leads
                // to the generic error toast.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // An empty or missing-length array still returns true with mRows empty.
                    // onPostExecute takes that as the end of the data.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject orderObj = jsonArray.getJSONObject(i);
                            PurchaseSearch purchase = GsonUtils.gsonToBean(orderObj.toString(), PurchaseSearch.class);
                            mRows.add(purchase);
                        }
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The loading dialog is dismissed and isLoading cleared even for a dropped, outdated
            // answer, so the scroll guard is always released.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer filter has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // The page advances even on an empty answer. If pages 1 and 2 are full and page 3
                // is empty, total becomes the rows from pages 1 and 2 and page becomes 4, but
                // onLoad asks for no more until the filters are applied again.
                page++;
                // An empty page is the only signal that no more rows exist. Here total is
                // frozen at the current list size, so onLoad's size check stops further
                // requests. Until that happens, total stays 0 and every scroll to the bottom
                // fetches another page. If the very first page is empty, total becomes 0, which
                // equals the empty list size. From then on, scrolling only shows the "all loaded"
                // toast until the filter is applied again.
                if (mRows.isEmpty()) {
                    total = listData.size();// 总数
                }
                listData.addAll(mRows);
                // The adapter is created on the first successful answer and reused for later pages
                // and filter changes.
                if (adapter == null) {
                    adapter = new PurchaseOrderSearchAdapter(PurchaseOrderSearchActivity.this, listData);
                    lv_search.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The server's message, when present, is shown longer than the generic error.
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
