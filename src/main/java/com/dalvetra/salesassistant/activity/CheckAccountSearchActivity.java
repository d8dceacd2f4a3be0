/*
 * Shows a paged list of account balances per customer or supplier for a date range, with filters
 * chosen in a drop-down popup and grand totals shown above the list. onCreate restores the last
 * date-range choice from SharedPreferences, may override the account, dates and tags from the
 * launching intent, and starts the first SearchTask. Filter picks arrive through click handlers,
 * onActivityResult for the customer and area screens, and EventBus events from the help dialogs;
 * none of these starts a request, and a new search begins only at the popup's confirm or reset
 * through onNextOperating. Each SearchTask sends the current fields as JSON, then appends its page
 * to listData on the main thread and fills the totals, while page, total and loadGeneration tie
 * scroll-driven paging to the current search. Tapping a row opens the detail screen with the date
 * range, the filter ids and that row's customer.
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
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.CheckAccount;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpAcctCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
import com.dalvetra.salesassistant.fragment.FragmentHelpSupplierType;
import com.dalvetra.salesassistant.util.ArithUtils;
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
 * 往来查询
 */

public class CheckAccountSearchActivity extends BaseActivity {

    //日期范围
    private TextView tv_dataRange;
    //筛选
    private TextView tv_filter;
    private ListView lv_search;
    private CommonAdapter<CheckAccount> mAdapter;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    /**
     * Created by initPopupWindow on the first filter tap and then kept, so its widgets and their
     * selections persist between openings; rdg and the popup text views and checkboxes below stay
     * null until then.
     */
    private PopupWindow mPopupWindow;
    private RadioGroup rdg;
    //开始日期
    private TextView tv_start;
    //结束日期
    private TextView tv_end;

    //公司
    private TextView tv_company;
    //账套
    private TextView tv_acctCompany;
    //客户
    private TextView tv_supplierCust;
    //区域
    private TextView tv_area;
    //供应商类型
    private TextView tv_supplierType;
    //业务员
    private TextView tv_salesman;
    //供应商
    private CheckBox cb_supplierTag;
    //客户
    private CheckBox cb_custTag;
    //显示0额记录
    private CheckBox cb_showZero;
    //已结束客户期末应收不为0的数据
    private CheckBox cb_showEndAmount;
    //显示金额
    private CheckBox cb_showAmount;
    //来往合计
    private TextView tv_totalBeginReceivableAmount;
    /**
     * Labels for the grand totals; onPostExecute fills them by matching each summary's display
     * name, and they keep their last values when a response brings no summaries.
     */
    private TextView tv_totalEndReceivableAmount;
    private TextView tv_totalPayableAmount;
    private TextView tv_totalPaymentAmount;
    private TextView tv_totalReceivableAmount;
    private TextView tv_totalReceiptAmount;
    /**
     * Next page number to request, starting at 1; it rises only after a successful load and goes
     * back to 1 when onNextOperating starts a new search.
     */
    private int page = 1;
    /**
     * Bumped by each new search; every SearchTask copies it when constructed and drops its result
     * if the value has moved on by the time it finishes.
     */
    private int loadGeneration;
    /**
     * calendar1 backs the start picker and calendar2 the end picker; each is reloaded from the
     * matching text view right before its dialog opens.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    /**
     * The same list instance the adapter was built on, so it is changed in place with clear and
     * addAll and never reassigned; a new list object would leave the adapter showing the old one.
     */
    private List<CheckAccount> listData = new ArrayList<>();
    /**
     * The current-week preset, used when nothing is stored yet and written back by the reset
     * button.
     */
    private int defaultIndex = 1;
    /**
     * 0 today, 1 current week, 2 current month, 3 custom range; saved under
     * dateIndexOfCheckAccount on confirm and reset.
     */
    private int dateIndex;
    /**
     * Dates as yyyy-MM-dd strings, sent unchanged in the request and passed to the detail screen.
     */
    private String dateStart;
    private String dateEnd;
    //总记录数
    private int total;
    //公司代码
    private String companyCode;
    /**
     * The names beside each id or code are not sent in the request; they are kept to pass to the
     * detail screen.
     */
    private String companyName;
    //账套ID
    private String acctCompanyId;
    private String acctCompanyName;
    //客户ID
    private String supplierCustId;
    //区域代码
    private String channelAreaCode;
    private String channelAreaName;
    //供应商类型ID
    private String supplierTypeId;
    private String supplierTypeName;
    //业务员ID
    private String salesId;
    private String salesName;
    //供应商标识
    private int supplierTag;
    //客户标识
    private int custTag;
    //显示0金额记录
    private int showZero;
    //已结束客户期末余额不为0的数据
    private int showEndAmount;
    //显示金额
    private int showAmount;
    /**
     * Help dialogs whose picks come back as EventBus events handled in onMessageEvent, not as
     * activity results.
     */
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpAcctCompany fragmentHelpAcctCompany;
    private FragmentHelpSupplierType fragmentHelpSupplierType;
    private FragmentHelpSalesman2 fragmentHelpSalesman2;
    /**
     * True when the launching intent sets isFromAsset; the popup then shows the account, tags and
     * dates taken from that intent.
     */
    private boolean isFromAsset;
    /**
     * Holds only the date-range index for this screen.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_account_search);

        //复用title
        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("往来查询");

        tv_dataRange = findViewById(R.id.cash_search_tv_data_range);
        tv_filter = findViewById(R.id.cash_search_tv_filter);
        lv_search = findViewById(R.id.check_account_search_lv);

        tv_totalBeginReceivableAmount = findViewById(R.id.check_account_tv_begin_receivable_amount);
        tv_totalEndReceivableAmount = findViewById(R.id.check_account_tv_end_receivable_amount);
        tv_totalPayableAmount = findViewById(R.id.check_account_tv_payable_amount);
        tv_totalPaymentAmount = findViewById(R.id.check_account_tv_payment_amount);
        tv_totalReceivableAmount = findViewById(R.id.check_account_tv_receivable_amount);
        tv_totalReceiptAmount = findViewById(R.id.check_account_tv_receipt_amount);

        // Must run before the first SearchTask, since onPostExecute calls notifyDataSetChanged on
        // mAdapter.
        setListener();

        //读取上次选择的日期范围
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // Falls back to defaultIndex when no choice has been saved.
        dateIndex = sp.getInt("dateIndexOfCheckAccount", defaultIndex);

        // A stored value outside 0 to 3 matches no case and leaves dateStart and dateEnd null.
        switch (dateIndex) {
            case 0:
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateEnd = dateStart = today;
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
            case 3:
                // The custom preset starts as the first day of this month through today; only the
                // index is saved, not the custom dates themselves.
                String[] month2 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = month2[0];
                dateEnd = today3;
                break;
        }

        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        //判断从哪跳转进来
        Intent intent = getIntent();
        // Coming from the asset screen, the intent's account and end date replace the saved
        // choice, the range becomes custom with its start computed from dateEnd by
        // FormatUtils.getPastDate with 7, and the supplier and customer tags are preset;
        // initPopupWindow later copies these into its widgets.
        isFromAsset = intent.getBooleanExtra("isFromAsset", false);
        if (isFromAsset) {
            acctCompanyId = intent.getStringExtra("acctCompanyId");
            acctCompanyName = intent.getStringExtra("acctCompanyName");
            dateEnd = intent.getStringExtra("dateEnd");
            // Set in memory only; the saved preference changes only on confirm or reset.
            dateIndex = 3;
            dateStart = FormatUtils.getPastDate(7, dateEnd, "yyyy-MM-dd");
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            supplierTag = intent.getIntExtra("supplierTag", 0);
            custTag = intent.getIntExtra("custTag", 0);
        }

        // First page, with page 1 and loadGeneration 0; listData is still empty, so the rows
        // simply fill the list.
        new SearchTask().execute();
    }

    private void setListener() {
        tv_filter.setOnClickListener(this);
        lv_search.setOnScrollListener(this);
        // Each row shows the name and six amounts, each formatted by ArithUtils.format4 with 2,
        // the same call used for the totals.
        mAdapter = new CommonAdapter<CheckAccount>(getApplicationContext(), listData, R.layout.item_check_account_search) {
            @Override
            public void convert(ViewHolder viewHolder, CheckAccount checkAccsount) {
                viewHolder.setText(R.id.item_check_tv_cust, checkAccsount.getSupplierCustName());
                viewHolder.setText(R.id.item_tv_begin_receivable_amount, ArithUtils.format4(2, checkAccsount.getBeginAmount()));
                viewHolder.setText(R.id.item_tv_end_receivable_amount, ArithUtils.format4(2, checkAccsount.getEndAmount()));
                viewHolder.setText(R.id.item_tv_payable_amount, ArithUtils.format4(2, checkAccsount.getPayableAmount()));
                viewHolder.setText(R.id.item_tv_payment_amount, ArithUtils.format4(2, checkAccsount.getPaymentAmount()));
                viewHolder.setText(R.id.item_tv_receivable_amount, ArithUtils.format4(2, checkAccsount.getReceivableAmount()));
                viewHolder.setText(R.id.item_tv_receipt_amount, ArithUtils.format4(2, checkAccsount.getReceiptAmount()));
            }
        };

        lv_search.setAdapter(mAdapter);
        lv_search.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so help dialog events posted while the
        // activity is stopped do not reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Equality means the bottom row is on screen. Example: 20 rows with 8 visible from
        // position 12 gives 12 + 8 = 20, so a load starts once scrolling stops; isLoading blocks a
        // second load until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position, so it equals the item count exactly when the bottom
        // row shows.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }


    @Override
    protected void onLoad() {
        //如果已经加载完全部数据
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            // isLoading stays true here until this task's onPostExecute resets it.
            new SearchTask().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // The row is read back from the adapter by position; the customer sent on is that row's,
        // not the customer filter chosen in the popup.
        CheckAccount checkAccsount = (CheckAccount) parent.getItemAtPosition(position);
        Intent it = new Intent(this, CheckAccountSearchDetailActivity.class);
        it.putExtra("dateIndex", dateIndex);
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("companyCode", companyCode);
        it.putExtra("companyName", companyName);
        it.putExtra("acctCompanyId", acctCompanyId);
        it.putExtra("acctCompanyName", acctCompanyName);
        it.putExtra("channelAreaCode", channelAreaCode);
        it.putExtra("channelAreaName", channelAreaName);
        it.putExtra("supplierTypeId", supplierTypeId);
        it.putExtra("supplierTypeName", supplierTypeName);
        it.putExtra("salesId", salesId);
        it.putExtra("salesName", salesName);
        it.putExtra("supplierCustName", checkAccsount.getSupplierCustName());
        it.putExtra("supplierCustId", checkAccsount.getSupplierCustId());
        startActivity(it);
    }

    @Override
    public void onClick(View v) {
        // The popup's widgets share this handler, so their ids can only arrive once
        // initPopupWindow has run.
        int id = v.getId();

        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.ppw_check_search_tv_company) {
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (v.getId() == R.id.ppw_check_search_tv_acct_company) {
            // Each help dialog is created once and reused. The supplier type dialog is created
            // again after the account changes.
            if (fragmentHelpAcctCompany == null) {
                fragmentHelpAcctCompany = FragmentHelpAcctCompany.newInstance(null, null);
            }
            fragmentHelpAcctCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (v.getId() == R.id.ppw_check_search_tv_supplier_type) {
            if (fragmentHelpSupplierType == null) {
                // The current acctCompanyId is handed over only when the dialog is built, which is
                // why an account change and reset null this field.
                fragmentHelpSupplierType = FragmentHelpSupplierType.newInstance(acctCompanyId, null);
            }
            fragmentHelpSupplierType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.cash_search_tv_filter) {
            // Creates the popup on first use; if it is already showing it is dismissed first, so
            // showAsDropDown below opens it afresh under the filter text.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(tv_filter, 0, 0);
        } else if (id == R.id.ppw_cash_search_tv_start) {
            String startTime = tv_start.getText().toString();
            // The picker opens on the date the text view shows now, whether that came from a
            // preset button or an earlier pick.
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            // Builds a new dialog each time; updateDate then applies the same calendar values
            // before showing.
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_cash_search_tv_end) {
            String endTime = tv_end.getText().toString();
            // Same steps as the start date, using calendar2 and tv_end.
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_check_search_tv_area) {
            Intent it = new Intent(this, AreaHelpActivity.class);
            it.putExtra("menuName", "往来查询-");
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_check_search_tv_salesman) {
            if (fragmentHelpSalesman2 == null) {
                fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
            }
            fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_check_search_tv_cust) {
            Intent it = new Intent(this, CustomerHelpActivity.class);
            startActivityForResult(it, 0);
        } else if (id == R.id.ppw_filter_btn_reset) {
            // Reset restores the week range, clears every filter and reloads straight away without
            // waiting for confirm.
            mPopupWindow.dismiss();
            String[] week = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = week[0];
            dateEnd = week[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            // Checking the week button fires the radio listener only if another button was
            // checked; that sets dateIndex to 1, refills the date texts and turns off date clicks.
            rdg.check(R.id.ppw_sale_search_ibtn_week);

            tv_company.setText(null);
            tv_acctCompany.setText(null);
            tv_salesman.setText(null);
            tv_area.setText(null);
            tv_supplierCust.setText(null);
            tv_supplierType.setText(null);
            // Unchecking fires a box's listener only when it was checked, which zeroes the
            // matching int flag such as custTag or supplierTag.
            cb_custTag.setChecked(false);
            cb_supplierTag.setChecked(false);
            cb_showZero.setChecked(false);
            cb_showEndAmount.setChecked(false);
            cb_showAmount.setChecked(false);
            salesId = null;
            channelAreaCode = null;
            companyCode = null;
            acctCompanyId = null;
            supplierTypeId = null;
            supplierCustId = null;
            salesName = null;
            supplierTypeName = null;
            companyName = null;
            acctCompanyName = null;
            channelAreaName = null;
            // Dropped so the next supplier type click builds the dialog again without an account
            // id.
            fragmentHelpSupplierType = null;

            // commit writes synchronously and stores the week index, so the next launch starts on
            // the week range.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfCheckAccount", defaultIndex);
            editor.commit();
            onNextOperating(1);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();
            // Confirm takes the dates from the popup's texts, filled by the presets or pickers,
            // and uses the filter fields the pickers and checkboxes already set; only the date
            // index is persisted.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfCheckAccount", dateIndex);
            editor.commit();
            onNextOperating(2);
        }
    }

    private void onNextOperating(int flag) {
        // A new search: page 1, a new generation so any task still running discards its result,
        // and an empty list so the old rows vanish before the first page arrives.
        page = 1;
        loadGeneration++;
        listData.clear();
        if (mAdapter != null) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new SearchTask().execute();
    }

    private void getPopuoWindowInstance() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_check_account_search_filter, null);
        View rootView = findViewById(R.id.cash_search_container);
        //高度为根布局减去日期范围栏和标题栏的高度
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_dataRange.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);//其他地方也能点击
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_company);
        tv_acctCompany = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_acct_company);
        tv_supplierCust = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_cust);
        tv_area = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_area);
        tv_supplierType = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_supplier_type);
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_check_search_tv_salesman);
        cb_supplierTag = contentView.findViewById(R.id.ppw_check_search_cb_supplier_tag);
        cb_custTag = contentView.findViewById(R.id.ppw_check_search_cb_cust_tag);
        cb_showZero = contentView.findViewById(R.id.ppw_check_search_cb_show_zero);
        cb_showEndAmount = contentView.findViewById(R.id.ppw_check_search_cb_show_end_amount);
        cb_showAmount = contentView.findViewById(R.id.ppw_check_search_cb_show_amount);

        Button btn_reset = contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        tv_area.setOnClickListener(this);
        tv_acctCompany.setOnClickListener(this);
        tv_supplierCust.setOnClickListener(this);
        tv_supplierType.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Both date texts lose their click handler on every change and only the custom
                // button puts it back, so dates can be picked by hand only in custom mode.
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
                        // Custom mode starts from the first of this month through today; either
                        // end can then be changed with the pickers.
                        dateIndex = 3;
                        String[] month2 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(month2[0]);
                        tv_end.setText(today3);
                        tv_start.setOnClickListener(CheckAccountSearchActivity.this);
                        tv_end.setOnClickListener(CheckAccountSearchActivity.this);
                        break;
                }
            }
        });

        // Runs after the listener is attached, so checking a button fills tv_start and tv_end
        // through it.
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

        // Each checkbox mirrors its state into an int flag, 1 when checked and 0 when not, which
        // SearchTask sends as is.
        cb_supplierTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    supplierTag = 1;
                } else {
                    supplierTag = 0;
                }
            }
        });

        cb_custTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    custTag = 1;
                } else {
                    custTag = 0;
                }
            }
        });

        cb_showZero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showZero = 1;
                } else {
                    showZero = 0;
                }
            }
        });

        cb_showEndAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showEndAmount = 1;
                } else {
                    showEndAmount = 0;
                }
            }
        });

        cb_showAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showAmount = 1;
                } else {
                    showAmount = 0;
                }
            }
        });

        // Runs after the radio check so the intent's dates overwrite the month-start-to-today
        // texts the custom preset just wrote; the checkboxes are set after their listeners exist,
        // so the flags stay in step.
        if (isFromAsset) {
            if (supplierTag == 1) {
                cb_supplierTag.setChecked(true);
            }

            if (custTag == 1) {
                cb_custTag.setChecked(true);
            }
            tv_acctCompany.setText(acctCompanyName);
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
        }
    }

    /**
     * 弹出开始日期对话框
     */
    private void showStartDateDialog() {
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Builds yyyy-MM-dd with month and day padded to two digits: month index 0 and day
                // 5 give -01-05, month index 10 and day 12 give -11-12.
                tv_start.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : "0" + day));
                // The calendar is updated too, though onClick reloads it from the text before the
                // next open.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        // A new dialog on each call, so the listener above replaces any earlier one.
        startDatePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT,
                startDateListener,
                calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 弹出结束日期对话框
     */
    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start picker.
                tv_end.setText(year + "-" + (month + 1 > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : "0" + day));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        endDatePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT,
                endDateListener,
                calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are told apart by the result code, not the request code. The customer picker's
        // carries a Customer and the area picker's the area name and code. Any other code, or a
        // null intent, changes nothing.
        if (data != null) {
            switch (resultCode) {
                case Constants.CUSTOMER_HELP_CODE:
                    //获取客户id
                    Customer customer = (Customer) data.getSerializableExtra("customer");
                    // Only the id goes into the request; the name is just shown.
                    supplierCustId = customer.getId();
                    String custName = customer.getName();
                    tv_supplierCust.setText(custName);
                    break;
                case Constants.AREA_HELP_CODE:
                    channelAreaName = data.getStringExtra("channelAreaName");
                    channelAreaCode = data.getStringExtra("channelAreaCode");
                    tv_area.setText(channelAreaName);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {

        // Events must carry at least three strings. Company keeps the second string as
        // its code, while the other pickers keep the first string as an id. The third string is
        // always the display text. Codes not listed here are ignored.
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
            case Constants.ACCTCOMPANY_HELP_CODE:
                tv_acctCompany.setText(showText);
                acctCompanyId = id;
                acctCompanyName = showText;
                // Clearing the cached dialog makes the next supplier type click build it with this
                // account id; a supplier type already chosen is kept.
                fragmentHelpSupplierType = null;
                break;
            case Constants.SALESMAN_HELP_CODE2:
                tv_salesman.setText(showText);
                salesId = id;
                salesName = showText;
                break;
            case Constants.SUPPLIER_TYPE_HELP_CODE:
                tv_supplierType.setText(showText);
                supplierTypeId = id;
                supplierTypeName = showText;
                break;
        }
    }


    private class SearchTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * One loading dialog per task, shown before the request and dismissed when it finishes.
         */
        private LoadingDialog loadingDialog;
        private PageInfo pageInfo;
        private String mResultMsg;
        /**
         * Rows of this page only; kept apart from listData so the background thread never touches
         * the adapter's list.
         */
        private List<CheckAccount> mPageData = new ArrayList<>();
        /**
         * Initialized on the main thread when the task is created, so it records the generation of
         * the search that started it.
         */
        private final int generation = loadGeneration;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Filter fields are read here on the background thread. Putting a null value into
                // Android's JSONObject removes the key, so unset filters such as companyCode are
                // left out, while the int flags are always sent as 0 or 1.
                JSONObject dataJson = new JSONObject();
                dataJson.put("reportCode", "FromAndroid");
                dataJson.put("isEffective", MainActivity.isEffective);
                dataJson.put("reportUrl", "web/report/report.jsp?type=checkAccount");
                dataJson.put("dateStart", dateStart);
                dataJson.put("dateEnd", dateEnd);
                dataJson.put("showZero", showZero);
                dataJson.put("showEndAmount", showEndAmount);
                dataJson.put("showAmount", showAmount);

                JSONObject companyBizJson = new JSONObject();
                companyBizJson.put("companyCode", companyCode);
                companyBizJson.put("acctCompanyId", acctCompanyId);
                dataJson.put("companyBiz", companyBizJson);

                JSONObject custBizJson = new JSONObject();
                custBizJson.put("channelAreaCode", channelAreaCode);
                custBizJson.put("custTag", custTag);
                dataJson.put("custBiz", custBizJson);

                JSONObject supplierCustBizJson = new JSONObject();
                supplierCustBizJson.put("salesId", salesId);
                supplierCustBizJson.put("supplierId", supplierCustId);
                supplierCustBizJson.put("supplierTypeId", supplierTypeId);
                supplierCustBizJson.put("supplierTag", supplierTag);
                dataJson.put("supplierCustBiz", supplierCustBizJson);

                JSONObject pageJson = new JSONObject();
                // pageno is the 1-based page field; pagesize comes from Constants.ROW.
                pageJson.put("pageno", page);
                pageJson.put("pagesize", Constants.ROW);

                JSONObject sysParamsJson = new JSONObject();
                // Session values held as static fields on MainActivity.
                sysParamsJson.put("gsdm", MainActivity.gsdm);
                sysParamsJson.put("platform", "003");
                sysParamsJson.put("token", MainActivity.token);
                sysParamsJson.put("userid", MainActivity.userId);

                JSONObject bizParamsJson = new JSONObject();
                bizParamsJson.put("data", dataJson);
                bizParamsJson.put("page", pageJson);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "payable/reportCheckAccount");
                jsonObject.put("bizparams", bizParamsJson);
                jsonObject.put("sysparams", sysParamsJson);

                // A blocking call, made here because doInBackground runs off the main thread; any
                // exception from it or from parsing lands in the catch and returns false with no
                // message.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success; any other code keeps the server's
                // resultmsg for the toast.
                if (resultCode == 200) {
                    JSONObject pageObject = json.getJSONObject("returndata").getJSONObject("page");
                    // This page object carries totalcount and the summary list that onPostExecute
                    // reads.
                    pageInfo = GsonUtils.gsonToBean(pageObject.toString(), PageInfo.class);

                    //解析本页数据
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        CheckAccount checkAccount = GsonUtils.gsonToBean(item.toString(), CheckAccount.class);
                        // Rows are collected here and appended to listData, the list the adapter
                        // was built on, in onPostExecute, so pages build up in order. A new search
                        // must clear listData and set page back to 1 first, as onNextOperating
                        // does; otherwise the new rows would follow the old ones.
                        mPageData.add(checkAccount);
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
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed and isLoading cleared even for a stale result, so scrolling can
            // trigger loads again.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // page advances only here, so a failed load retries the same page on the next
                // scroll.
                page++;
                listData.addAll(mPageData);
                mAdapter.notifyDataSetChanged();
                if (pageInfo != null) {
                    // total is replaced by each page's totalcount, which onLoad compares with
                    // listData.size().
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null && reportSummaryInfo.size() != 0) {
                        // Summaries are matched by display name; a name not listed here leaves its
                        // label unchanged.
                        for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
                            String fieldDispalyName = reportInfoBean.getFieldDispalyName();
                            double summaryValue = reportInfoBean.getSummaryValue();
                            if ("期初应收付".equals(fieldDispalyName)) {
                                tv_totalBeginReceivableAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("本期应付".equals(fieldDispalyName)) {
                                tv_totalPayableAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("本期付款".equals(fieldDispalyName)) {
                                tv_totalPaymentAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("本期应收".equals(fieldDispalyName)) {
                                tv_totalReceivableAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("本期收款".equals(fieldDispalyName)) {
                                tv_totalReceiptAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("期末应收付".equals(fieldDispalyName)) {
                                tv_totalEndReceivableAmount.setText(ArithUtils.format4(2, summaryValue));
                            }
                        }
                    }
                }
            } else {
                // Without a server message, as after an exception or a reply that is not JSON, a
                // short generic toast is shown; otherwise the server text stays up longer.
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
