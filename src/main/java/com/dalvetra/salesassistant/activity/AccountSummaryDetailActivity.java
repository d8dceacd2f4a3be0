/*
 * Shows a paged, filterable list of income and expense detail rows for one account, along with the
 * receipt and payment totals the server reports for the same query. onCreate restores the date
 * range from shared preferences, or from the launching intent when the stored choice is 3, fills
 * the header and starts a SearchTask. Scrolling to the end of the list asks for the next page
 * through onLoad. The filter popup collects criteria into fields that SearchTask reads when it
 * builds its request: help dialogs answer through EventBus and picker activities answer through
 * onActivityResult. Confirm and reset both go through onNextOperating, which restarts at page 1
 * and bumps loadGeneration so that answers from older searches are dropped.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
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
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.AccountSummaryDetail;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.fragment.FragmentHelpAccountType;
import com.dalvetra.salesassistant.fragment.FragmentHelpAcctCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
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
 * Uses tv_title, ibtn_back, isLoading, lastVisibleItem and totalItemCount without declaring them,
 * so they come from BaseActivity. The activity itself is passed as click and scroll listener, so
 * the onClick and scroll callbacks below are reached through it.
 */
public class AccountSummaryDetailActivity extends BaseActivity {
    private TextView tv_dataRange;
    private TextView tv_filter;
    private ListView lv_search;
    private TextView tv_totalReceiptAmount;//收入总金额
    private TextView tv_totalPaymentAmount;//支出总金额
    private TextView tv_headAccount;
    private TextView tv_headAccountCompany;
    private PopupWindow mPopupWindow;
    private RadioGroup rdg;
    private TextView tv_start;
    private TextView tv_end;
    /**
     * Next page number to request. onNextOperating resets it to 1, and it is advanced only after a
     * successful answer to the current search, so a failed page is requested again on the next
     * scroll.
     */
    private int page = 1;
    /**
     * Row count the server reports for the whole query; onLoad stops asking for pages once
     * listData holds this many rows. It stays 0 until the first successful answer arrives.
     */
    private int total;
    /**
     * Counter bumped by every new search. Each SearchTask copies it when created and discards its
     * answer if the counter has changed by the time the task finishes.
     */
    private int loadGeneration;
    /**
     * calendar1 and calendar2 hold the dates the start and end pickers open on. They are set from
     * the popup text just before a picker is shown and updated again when a date is picked.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    /**
     * Backing list of the adapter. It is only cleared in onNextOperating and only appended to in
     * onPostExecute, both on the main thread.
     */
    private List<AccountSummaryDetail> listData = new ArrayList<>();
    private CommonAdapter<AccountSummaryDetail> mAdapter;
    private SharedPreferences sp;
    /**
     * Date choice used when nothing is stored, and the one reset saves back: 1, the recent-week
     * range.
     */
    private int defaultIndex = 1;
    /**
     * Active date choice: 0 today, 1 week, 2 month, 3 other. The radio listener in the popup sets
     * it, and confirm stores it in shared preferences for the next launch.
     */
    private int dateIndex;
    private String dateStart;
    private String dateEnd;
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpAccountType fragmentHelpAccountType;
    private FragmentHelpAcctCompany fragmentHelpAcctCompany;
    private TextView tv_company;
    private TextView tv_account;
    private TextView tv_accountType;
    private EditText et_accountNo;
    private EditText et_bank;
    private TextView tv_accountCompany;
    private TextView tv_supplier;
    private TextView tv_creater;
    private TextView tv_handler;
    private String acctCompanyId;
    private String acctCompanyName;
    private String bankName;
    private String accountNo;
    private String accountTypeId;
    private String accountCompanyCode;
    private String accountCompanyName;
    private String companyCode;
    private String brokerUserId;
    private String createUserId;
    private String supplierId;
    private String accountName;
    private String accountId;
    private boolean isFromAsset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_summary_detail);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("账户收支明细");
        tv_dataRange = (TextView) findViewById(R.id.cash_search_tv_data_range);
        tv_filter = (TextView) findViewById(R.id.cash_search_tv_filter);
        lv_search = (ListView) findViewById(R.id.account_summary_search_lv);
        tv_totalReceiptAmount = (TextView) findViewById(R.id.account_summary_tv_receipt_amount);
        tv_totalPaymentAmount = (TextView) findViewById(R.id.account_summary_tv_payment_amount);
        tv_headAccount = (TextView) findViewById(R.id.account_summary_tv_account);
        tv_headAccountCompany = (TextView) findViewById(R.id.account_summary_tv_account_company);

        setListener();

        // 获取上次选择的日期范围,默认最近7天
        sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
        // The stored choice decides how dateStart and dateEnd are computed. A stored value outside
        // 0 to 3 leaves both null.
        dateIndex = sp.getInt("dateIndexOfAccountSummary", defaultIndex);
        switch (dateIndex) {
            case 0:// 今天
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateEnd = dateStart = today;
                break;
            case 1:// 最近七天
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                break;
            case 2:// 当月
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            case 3:// 其他
                String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange3[0];
                dateEnd = today3;
                break;
            default:
                break;
        }
        Intent intent = getIntent();
        accountName = intent.getStringExtra("accountName");
        accountCompanyName = intent.getStringExtra("accountCompanyName");
        // For choice 3 the computed range is replaced by the intent's dateStart and dateEnd
        // extras; getStringExtra returns null for any extra the caller did not send.
        if (dateIndex == 3) {// 其他选项,使用传入的日期范围
            dateStart = intent.getStringExtra("dateStart");
            dateEnd = intent.getStringExtra("dateEnd");
        }
        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        tv_headAccount.setText(accountName);
        tv_headAccountCompany.setText(accountCompanyName);
        // The first page loads right away. Every other filter field is still null at this point,
        // so the request narrows only by date and by the accountName passed in.
        new SearchTask().execute();
    }

    private void setListener() {
        tv_filter.setOnClickListener(this);

        // The adapter is built over listData itself, so the rows on screen change by clearing or
        // appending to that list and then calling notifyDataSetChanged.
        mAdapter = new CommonAdapter<AccountSummaryDetail>(getApplicationContext(), listData, R.layout.item_account_summary_detail) {

            @Override
            public void convert(ViewHolder viewHolder, AccountSummaryDetail item) {
                viewHolder.setText(R.id.item_account_summary_tv_company, item.getCompanyName());
                viewHolder.setText(R.id.item_account_summary_tv_bill_type, item.getBillTypeName());
                viewHolder.setText(R.id.item_account_summary_tv_bill, item.getBillId());
                viewHolder.setText(R.id.item_account_summary_tv_in_date, item.getBusinessDate());
                // In and out amounts go through ArithUtils.format4 with 2, the same call used for
                // the header totals in onPostExecute.
                viewHolder.setText(R.id.item_account_summary_tv_in_amount, ArithUtils.format4(2, item.getInAmount()));
                viewHolder.setText(R.id.item_account_summary_tv_out_amount, ArithUtils.format4(2, item.getOutAmount()));
                viewHolder.setText(R.id.item_account_summary_tv_summary, item.getSummary());
            }
        };
        lv_search.setAdapter(mAdapter);
        // onScroll records the list positions, and onScrollStateChanged uses them to decide when
        // to start the next page.
        lv_search.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because registration only lasts from onStart to onStop, help-dialog results posted while
        // the activity is stopped are not delivered to onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page starts only when the list comes to rest with its last row visible and no
        // load is running. For example, first visible 10 plus 10 visible gives 20, which equals a
        // total of 20 items. isLoading is set before onLoad so that a second idle event cannot
        // start another task.
        if (totalItemCount == lastVisibleItem && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading) {
            isLoading = true;
            onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position just past the last visible row, compared with totalItemCount in
        // onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Stops once every row the server counted is shown. isLoading must be cleared here because
        // no task will run to clear it. This branch is also taken while the list is empty and
        // total is still 0.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
            return;
        }
        new SearchTask().execute();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.ppw_account_summary_tv_company) {// 公司帮助
            // The company help dialog is created once and reused. The account-company branch below
            // builds a fresh instance on every click, with a title argument.
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_account_summary_tv_account_company) {//账户公司帮助
            FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, "账户公司");
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_account_summary_tv_account) {// 账户帮助
            Intent it = new Intent(this, AccountHelpActivity.class);//跳转到AccountHelpActivity
            // Request code 10 is shared with the supplier and creator pickers; onActivityResult
            // tells them apart by result code.
            startActivityForResult(it, 10);

        } else if (id == R.id.ppw_account_summary_tv_account_type) {// 账户类型帮助
            if (fragmentHelpAccountType == null) {
                fragmentHelpAccountType = FragmentHelpAccountType.newInstance(null, null);
            }
            fragmentHelpAccountType.show(getSupportFragmentManager(), "HelpDialog");

        } else if (id == R.id.ppw_account_summary_tv_supplier) {// 供应商帮助
            Intent it = new Intent(this, CustomerHelpActivity.class);
            startActivityForResult(it, 10);

        } else if (id == R.id.ppw_account_summary_tv_creater) {// 经办人帮助
            Intent it = new Intent(this, SaleManActivity.class);
            it.putExtra("tag", 1);
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_account_summary_tv_handler) {// 销售人帮助
            Intent it = new Intent(this, SaleManActivity.class);
            it.putExtra("tag", 1);
            // Same picker and tag as the creator branch, but with request 20 so that its answer
            // fills the handler field instead.
            startActivityForResult(it, 20);
        } else if (id == R.id.cash_search_tv_filter) {//收支明细筛选条件
            // The popup is built on first use and then kept, so its fields keep their values
            // between openings. If it is already showing, it is dismissed and then shown again by
            // the next line.
            getPopuoWindowInstance();//初始化PopupWindow
            mPopupWindow.showAsDropDown(tv_filter, 0, 0);//显示位置
        } else if (id == R.id.ppw_cash_search_tv_start) {//开始时间
            String startTime = tv_start.getText().toString();//获取的开始时间
            // The start picker opens on the date currently shown in the popup's start field,
            // parsed by FormatUtils.stringToDate.
            calendar1.setTime(FormatUtils.stringToDate(startTime));//开始时间设置为日期选择器当前时间
            showStartDateDialog();//开始时间选择器
            // showStartDateDialog has just built a new dialog from calendar1, so this updateDate
            // sets the same date again.
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                    calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();//显示开始时间对话框
        } else if (id == R.id.ppw_cash_search_tv_end) {//结束时间
            String endTime = tv_end.getText().toString();//获取结束时间
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                    calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_filter_btn_reset) {//重置
            mPopupWindow.dismiss();//关闭筛选框
            // Reset goes back to the week range, matching the defaultIndex saved below.
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();//获取当前周的开始和结束
            dateStart = weekRange[0];//开始
            dateEnd = weekRange[1];//结束
            tv_start.setText(dateStart);//设置开始
            tv_end.setText(dateEnd);//设置结束
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));//显示日期范围
            // Checking week fires the radio listener only if it changes the selection. In that
            // case the listener sets dateIndex to 1, writes the same week dates into the popup and
            // detaches the date-field click listeners.
            rdg.check(R.id.ppw_sale_search_ibtn_week);//重置为周
            tv_company.setText(null);//公司
            tv_accountType.setText(null);//账户类型
            et_accountNo.setText(null);//账号
            et_bank.setText(null);//开户行
            tv_accountCompany.setText(null);//账户公司
            tv_supplier.setText(null);//供应商
            tv_creater.setText(null);//经办人
            tv_handler.setText(null);//销售员
            tv_account.setText(null);//账户
            accountId = null;
            acctCompanyId = null;
            bankName = null;
            accountNo = null;
            accountTypeId = null;
            accountName = null;
            companyCode = null;
            brokerUserId = null;
            createUserId = null;
            supplierId = null;
            accountCompanyCode = null;
            accountCompanyName = null;

            // Saving defaultIndex makes the next launch start from the week range again.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfAccountSummary", defaultIndex);
            editor.commit();

            // Restarts the list from page 1 with every filter now null, including the account
            // passed in at launch.
            onNextOperating(1);

        } else if (id == R.id.ppw_filter_btn_confirm) {//确认
            mPopupWindow.dismiss();//关闭筛选界面
            // Whatever the two popup date fields show becomes the range sent to the server and
            // shown in the date bar.
            dateStart = tv_start.getText().toString();//获取筛选界面的开始时间
            dateEnd = tv_end.getText().toString();//获取筛选界面的结束时间
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));//显示日期范围

            // Account number and bank come from the edit fields. An empty field gives an empty
            // string rather than null, so that key is still sent in the request.
            accountNo = et_accountNo.getText().toString();//获取的账户的编号
            bankName = et_bank.getText().toString();//获取的账户的开户行
            // The header shows the account picked in the popup, or the name passed in at launch if
            // none was picked.
            tv_headAccount.setText(accountName);//明细界面表头账户
            tv_headAccountCompany.setText(accountCompanyName);//明细界面表头账户公司

            SharedPreferences.Editor editor = sp.edit();
            // Only the choice index is stored. For choice 3 the picked dates themselves are not
            // saved, and onCreate takes the range from the intent instead.
            editor.putInt("dateIndexOfAccountSummary", dateIndex);
            editor.commit();
            onNextOperating(2);
        }
    }

    /**
     * Starts a fresh search. The page goes back to 1, the generation is bumped so any task still
     * running is ignored when it finishes, and old rows are cleared from the screen before the new
     * task starts.
     */
    private void onNextOperating(int flag) {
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
            initPopupWindow();//初始化PopupWindow
        }
    }

    private void initPopupWindow() {
        // 获取自定义布局文件ppw_account_summary_detail_filter.xml的视图
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_account_summary_detail_filter, null);//筛选
        // The popup height is the container's height minus the date bar and the title, so it fills
        // the area below the date bar when shown as a drop-down under the filter text. These
        // heights come from views that have already been laid out; this method runs from a click,
        // after layout.
        View rootView = findViewById(R.id.account_summary_container);
        // 创建弹出式窗口对象
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_dataRange.getHeight() - tv_title.getHeight());
        // 设置PopupWindow外部区域是否可触摸
        mPopupWindow.setOutsideTouchable(true);//设置非PopupWindow区域可触摸
        // 设置PopupWindow可获得焦点
        mPopupWindow.setFocusable(true);
        // 设置PopupWindow的背景
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 根据id从contentView找到对应的控件
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_company);//公司
        tv_account = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_account);//账户
        tv_accountType = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_account_type);//账户类型
        et_accountNo = (EditText) contentView.findViewById(R.id.ppw_account_summary_et_account_no);//账号
        et_bank = (EditText) contentView.findViewById(R.id.ppw_account_summary_et_bank);//开户行
        tv_accountCompany = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_account_company);//账户公司
        tv_supplier = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_supplier);//供应商
        tv_creater = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_creater);//经办人
        tv_handler = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_handler);//销售人
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);//重置按钮
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);//确认按钮
        // 为对应的控件设置监听器
        tv_start.setOnClickListener(this);
        // The date fields get click listeners here, but the radio listener below detaches them
        // whenever any choice other than "other" becomes selected.
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_account.setOnClickListener(this);//选择账户 跳转 AccountHelpActivity
        tv_accountType.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        tv_accountCompany.setOnClickListener(this);
        tv_supplier.setOnClickListener(this);
        tv_creater.setOnClickListener(this);
        tv_handler.setOnClickListener(this);
        // Each choice writes its range into the popup date fields and sets dateIndex. Only choice
        // 3 re-attaches the click listeners so the dates can be picked by hand. dateStart and
        // dateEnd themselves change only on confirm or reset.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                tv_start.setOnClickListener(null);//仅"其他"选项允许手动选择日期
                tv_end.setOnClickListener(null);
                String today;
                switch (checkedId) {
                    case R.id.ppw_sale_search_ibtn_today:
                        dateIndex = 0;
                        today = FormatUtils.getCurrentDate("yyyy-MM-dd");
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
                        String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange3[0]);
                        tv_end.setText(today3);
                        tv_start.setOnClickListener(AccountSummaryDetailActivity.this);
                        tv_end.setOnClickListener(AccountSummaryDetailActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
        // Restoring the saved choice runs the listener above, which overwrites the date fields
        // with freshly computed ranges.
        switch (dateIndex) {// 选中之前选择的时间范围
            case 0:
                rdg.check(R.id.ppw_sale_search_ibtn_today);//选中今天
                break;
            case 1:
                rdg.check(R.id.ppw_sale_search_ibtn_week);//选中本周
                break;
            case 2:
                rdg.check(R.id.ppw_sale_search_ibtn_month);//本月
                break;
            case 3:
                rdg.check(R.id.ppw_sale_search_ibtn_other);//其他
                break;
            default:
                break;
        }
        // These lines then put back dateStart and dateEnd, so the popup shows the range actually
        // in use, such as the intent dates for choice 3.
        tv_start.setText(dateStart);
        tv_end.setText(dateEnd);
        // The account field starts with the name passed in from the intent, or with a later pick
        // if the popup is rebuilt.
        tv_account.setText(accountName);

    }

    /**
     * Builds a new start-date dialog on each call. Its listener writes the picked date as
     * yyyy-MM-dd, adding 1 to the zero-based month and padding to two digits, so month 2 and day 5
     * become "03" and "05".
     */
    private void showStartDateDialog() {// 起始时间
        DatePickerDialog.OnDateSetListener mStartDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {
                // 起始时间
                tv_start.setText(new StringBuilder().append(year).append(
                        "-").append((month + 1) > 9 ? (month + 1)
                        : ("0" + (month + 1))).append("-").append(
                        (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth))
                        .toString());
                // calendar1 keeps the pick as well, though onClick sets it again from the field
                // text before the next opening.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        // The dialog is created from calendar1's current values, which onClick has just taken from
        // the start field.
        startDatePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT, mStartDateListener,
                calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Mirror of showStartDateDialog for the end field: the same yyyy-MM-dd formatting, but writing
     * to tv_end and calendar2.
     */
    private void showEndDateDialog() {// 结束时间
        DatePickerDialog.OnDateSetListener mEndDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {
                // 结束时间
                tv_end.setText(new StringBuilder().append(year).append("-")
                        .append((month + 1) > 9 ? (month + 1) : ("0" + (month + 1)))
                        .append("-").append((dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth)).toString());
                // calendar2 keeps the picked end date for the next opening, which onClick
                // refreshes from the field text anyway.
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT, mEndDateListener,
                calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed without returning data gives null here and changes nothing.
        if (data != null) {
            // Request 10 is shared by the creator, supplier and account pickers and is told apart
            // by resultCode. The handler picker uses request 20 because it returns the same
            // resultCode as the creator picker.
            switch (requestCode) {
                // 经办人、供应商、账户
                case 10:
                    switch (resultCode) {
                        case Constants.SALEMAN_HELP_CODE:// 经办人
                            createUserId = data.getStringExtra("saleId");
                            String createrName = data.getStringExtra("saleName");
                            tv_creater.setText(createrName);
                            break;
                        case Constants.CUSTOMER_HELP_CODE:// 供应商
                            // The supplier picker returns a serialized Customer; its id becomes
                            // the supplier filter and its name is shown.
                            Customer customer = (Customer) data.getSerializableExtra("customer");
                            supplierId = customer.getId();
                            String custName = customer.getName();
                            tv_supplier.setText(custName);
                            break;
                        case Constants.ACCOUNT_SUMMARY_HELP_CODE:// 账户
                            // Picking an account also sets accountNo, but the confirm branch then
                            // overwrites accountNo with the account-number field's text, so that
                            // text is what gets sent.
                            accountId = data.getStringExtra("accountId");
                            accountName = data.getStringExtra("accountName");
                            accountNo = data.getStringExtra("accountNo");
                            tv_account.setText(accountName);
                            break;
                        default:
                            break;

                    }
                    break;
                // 销售人
                case 20:
                    // Only the salesperson result code is handled for request 20; its id becomes
                    // brokerUserId.
                    switch (resultCode) {
                        case Constants.SALEMAN_HELP_CODE:
                            brokerUserId = data.getStringExtra("saleId");
                            String createrName = data.getStringExtra("saleName");
                            tv_handler.setText(createrName);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Each event is read as at least three strings: an id, a code value and the text to show,
        // while the event code says which filter they belong to.
        String typeId = messageEvent.getStrings()[0];// 编码
        String codeValue = messageEvent.getStrings()[1];// 编码值
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        // Company and account company keep the code value, while account type keeps the id.
        switch (code) {
            case Constants.COMPANY_HELP_CODE:// 公司
                tv_company.setText(showText);
                companyCode = codeValue;
                break;
            case Constants.ACCOUNT_TYPE_HELP_CODE:// 账户类型
                tv_accountType.setText(showText);
                accountTypeId = typeId;
                break;
            // Besides the code value, the shown text is kept as accountCompanyName, which confirm
            // writes into the header.
            case 32:// 账户公司
                tv_accountCompany.setText(showText);
                accountCompanyName = showText;
                accountCompanyCode = codeValue;
                break;
            default:
                break;
        }
    }

    /**
     * Handles one request per page. It shows a loading dialog, builds and posts the query off the
     * main thread, then back on the main thread appends the rows and updates the totals if it is
     * still the current search.
     */
    private class SearchTask extends AsyncTask<Void, Void, Boolean> {
        private PageInfo pageInfo;
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private List<AccountSummaryDetail> rows = new ArrayList<>();
        /**
         * This field initializer runs when the task is constructed on the main thread, so it
         * records the generation of the search that created it.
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
            boolean isSuccess = false;
            try {
                // The filter fields are read from the activity on the background thread. put with
                // a null value leaves that key out of an org.json object, so filters that were
                // never set are omitted, while empty strings are kept.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportUrl", "web/report/report.jsp?type=accountDetail");
                data.put("dateStart", dateStart);
                data.put("dateEnd", dateEnd);
                data.put("brokerUserId", brokerUserId);
                data.put("createUserId", createUserId);

                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                companyBiz.put("acctCompanyId", acctCompanyId);
                data.put("companyBiz", companyBiz);

                JSONObject supplierCustBiz = new JSONObject();
                supplierCustBiz.put("supplierId", supplierId);
                data.put("supplierCustBiz", supplierCustBiz);

                JSONObject acctCompanyBiz = new JSONObject();
                acctCompanyBiz.put("companyCode", accountCompanyCode);
                data.put("accountCompanyBiz", acctCompanyBiz);

                JSONObject accountBiz = new JSONObject();
                accountBiz.put("accountId", accountId);
                accountBiz.put("accountName", accountName);
                accountBiz.put("accountNo", accountNo);
                accountBiz.put("accountTypeId", accountTypeId);
                accountBiz.put("bankName", bankName);
                data.put("accountBiz", accountBiz);


                // pageno is the page counter of the activity; pagesize comes from Constants.ROW.
                JSONObject pageParams = new JSONObject();
                pageParams.put("pageno", page);
                pageParams.put("pagesize", Constants.ROW);

                JSONObject sys = new JSONObject();
                sys.put("gsdm", MainActivity.gsdm);
                sys.put("platform", "003");
                sys.put("token", MainActivity.token);
                sys.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", pageParams);

                JSONObject requestParams = new JSONObject();
                requestParams.put("requrl", "bankInOut/reportAccountDetail");
                requestParams.put("bizparams", bizparams);
                requestParams.put("sysparams", sys);

                // Any failure while posting or parsing lands in the catch below, which gives false
                // with no message.
                String results = OkHttpUtils.post(1, requestParams.toString());
                // 将返回的json字符串转换为对象
                JSONObject jsonObject = new JSONObject(results);
                // Only resultcode 200 counts as success. Any other code keeps its resultmsg for
                // the toast in onPostExecute.
                int resultCode = jsonObject.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject jsonPage = jsonObject.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(jsonPage.toString(), PageInfo.class);
                    JSONArray jsonArray = jsonObject.getJSONObject("returndata").getJSONArray("data");
                    for (int ii = 0; ii < jsonArray.length(); ii++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(ii);
                        AccountSummaryDetail asd = GsonUtils.gsonToBean(jsonObject1.toString(), AccountSummaryDetail.class);
                        // Rows are collected here and added to listData in onPostExecute on the
                        // main thread, where the adapter is told.
                        rows.add(asd);
                    }
                    isSuccess = true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is dismissed and isLoading cleared for every task, including a replaced
            // one, because this happens before the generation check.
            loadingDialog.dismiss();//取消加载提示
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (success) {
                // The page is advanced only here, so after a failure the same page is requested
                // again on the next scroll.
                page++;// 页数加1
                listData.addAll(rows);
                mAdapter.notifyDataSetChanged();
                if (pageInfo != null) {
                    // total is refreshed from every answer, so onLoad always compares against the
                    // latest count.
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null && reportSummaryInfo.size() != 0) {
                        for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
                            String fieldDispalyName = reportInfoBean.getFieldDispalyName();
                            double summaryValue = reportInfoBean.getSummaryValue();
                            // Totals are matched by display name and other summary fields are
                            // ignored. If an answer carries no summary, the header keeps the
                            // previous totals.
                            if ("支出金额".equals(fieldDispalyName)) {
                                tv_totalPaymentAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("收入金额".equals(fieldDispalyName)) {
                                tv_totalReceiptAmount.setText(ArithUtils.format4(2, summaryValue));
                            }
                        }
                    }
                }
            } else {
                // A failure without a server message, from an exception or an answer with an empty
                // message, shows a generic short toast; a server message is shown as a long toast.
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
