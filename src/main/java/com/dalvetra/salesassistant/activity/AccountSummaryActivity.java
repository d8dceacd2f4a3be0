/*
 * Shows an account income and expense report: a paged list of accounts with opening balance,
 * closing balance, receipts and payments, plus totals for all four. onCreate picks a date range
 * from the saved range index, or from the launch intent when isFromAsset is set, and starts the
 * first SearchTask. Scrolling to the bottom loads further pages until listData holds total rows. A
 * lazily built filter popup gathers date range, company, account company, account, account type,
 * account number, bank and a zero-balance flag into fields that SearchTask reads when it builds
 * its request; confirm and reset both restart the search from page 1. Picker results arrive
 * through onActivityResult for the account and through EventBus events for the other pickers.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dalvetra.salesassistant.domain.AccountSummary;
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
 * 账户收支查询
 */
public class AccountSummaryActivity extends BaseActivity {

    /**
     * Adapter over listData; the same list object is cleared and appended in place, so
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private CommonAdapter<AccountSummary> mAdapter;

    private TextView tv_dataRange;  //显示数据日期范围
    private TextView tv_filter;  //显示筛选器
    private ListView lv_search;

    //汇总信息
    private TextView tv_totalBeginAmount;
    private TextView tv_totalEndAmount;
    private TextView tv_totalReceiptAmount;
    private TextView tv_totalPaymentAmount;

    /**
     * Next page number to request. It is reset to 1 by onNextOperating and advanced only after the
     * current search returns a page successfully, so after the first page arrives it is 2.
     */
    private int page = 1;
    /**
     * Built on the first filter tap and then reused; the popup views below (rdg, tv_start, tv_end,
     * tv_company and the rest) stay null until initPopupWindow runs.
     */
    private PopupWindow mPopupWindow;
    /**
     * calendar1 and calendar2 hold the dates shown when the start and end pickers open; onClick
     * reloads them from the label text first, and onDateSet writes the picked date back.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private RadioGroup rdg;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_company;
    private TextView tv_account;
    private TextView tv_accountType;
    private EditText et_accountNo;
    private EditText et_bank;
    private CheckBox cb_notShowZero;
    private TextView tv_acctCompany;
    private String companyCode;  //公司代码
    private String bankName;  //银行名称
    private String accountName;  //付款账号名称
    private String accountId;  //付款账号ID
    private String accountNo;  //付款账号
    private String accountTypeId;  //账户类型ID
    private String acctCompanyId;  //账户公司id
    private String acctCompanyName;  //账户公司名称
    private int notShowZero = 0;  //是否不显示账户期初余额和期末余额均为0，默认为0，即显示
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpAcctCompany fragmentHelpAcctCompany;
    private FragmentHelpAccountType fragmentHelpAccountType;
    private String dateStart;
    private String dateEnd;
    private SharedPreferences sp;
    /**
     * Values 0 to 3 stand for today, current week, current month and a custom range. The value is
     * written to SharedPreferences only when the filter is confirmed.
     */
    private int dateIndex;  //日期范围选项的索引
    /**
     * Week option, used when no index has been saved yet and written back by reset.
     */
    private int defaultIndex = 1;
    /**
     * Read from the launch intent; when true, the account company and the date range come from the
     * intent instead of the saved index.
     */
    private boolean isFromAsset;

    private List<AccountSummary> listData = new ArrayList<>();
    /**
     * Total count taken from the last successful response's page info; onLoad stops paging once
     * listData.size() equals it.
     */
    private int total;  //查询总记录数
    private int searchId;  //每次刷新加1，旧查询返回的数据不再加入列表
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_summary);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("账户收支查询");

        tv_dataRange = (TextView) findViewById(R.id.cash_search_tv_data_range);
        tv_filter = (TextView) findViewById(R.id.cash_search_tv_filter);
        lv_search = (ListView) findViewById(R.id.account_summary_search_lv);
        tv_totalBeginAmount = (TextView) findViewById(R.id.account_summary_tv_begin_amount);
        tv_totalEndAmount = (TextView) findViewById(R.id.account_summary_tv_end_amount);
        tv_totalReceiptAmount = (TextView) findViewById(R.id.account_summary_tv_receipt_amount);
        tv_totalPaymentAmount = (TextView) findViewById(R.id.account_summary_tv_payment_amount);
        setListener();

        //获取保存的上一次时间范围条件的索引
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // With nothing saved under this key the week range (defaultIndex 1) is used.
        dateIndex = sp.getInt("dateIndexOfAccountSummary", defaultIndex);

        switch (dateIndex) {
            case 0:  //当天
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = today;
                dateEnd = today;
                break;
            case 1:  //本周
                String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weekRange[0];
                dateEnd = weekRange[1];
                break;
            case 2:  //本月
                String[] monthRange = FormatUtils.getCurrentMonthRange();
                dateStart = monthRange[0];
                dateEnd = monthRange[1];
                break;
            // Custom range opens as the first day of the current month through today.
            case 3:  //其他
                String[] monthRange3 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = monthRange3[0];
                dateEnd = today3;
                break;
        }

        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        Intent intent = getIntent();
        isFromAsset = intent.getBooleanExtra("isFromAsset", false);
        // Overrides the saved range: the end date comes from the intent, and the start is derived
        // from it by FormatUtils.getPastDate with 7. dateIndex 3 makes the popup open on the
        // custom option, with date labels that can be tapped.
        if (isFromAsset) {
            acctCompanyId = intent.getStringExtra("acctCompanyId");
            acctCompanyName = intent.getStringExtra("acctCompanyName");
            dateEnd = intent.getStringExtra("dateEnd");
            dateIndex = 3;
            dateStart = FormatUtils.getPastDate(7, dateEnd, "yyyy-MM-dd");
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        }

        // The first page loads immediately; the task reads the filter fields when doInBackground
        // runs, so the intent values above are already included.
        new SearchTask().execute();
    }

    private void setListener() {
        // Wires the filter label, scroll-driven paging and row taps to this activity, and binds
        // the adapter to the list.
        tv_filter.setOnClickListener(this);

        lv_search.setOnScrollListener(this);
        mAdapter = new CommonAdapter<AccountSummary>(getApplicationContext(), listData, R.layout.item_account_summary_search) {
            @Override
            public void convert(ViewHolder viewHolder, AccountSummary accountSummary) {
                viewHolder.setText(R.id.item_account_summary_tv_account, accountSummary.getAccountName());
                // Each amount is rendered with ArithUtils.format4 using 2, the same call used for
                // the summary totals.
                viewHolder.setText(R.id.item_account_summary_tv_begin_amount, ArithUtils.format4(2, accountSummary.getBeginAmount()));
                viewHolder.setText(R.id.item_account_summary_tv_end_amount, ArithUtils.format4(2, accountSummary.getEndAmount()));
                viewHolder.setText(R.id.item_account_summary_tv_receipt_amount, ArithUtils.format4(2, accountSummary.getReceiptAmount()));
                viewHolder.setText(R.id.item_account_summary_tv_payment_amount, ArithUtils.format4(2, accountSummary.getPaymentAmount()));
            }
        };
        lv_search.setAdapter(mAdapter);

        lv_search.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so picker events are delivered only while the
        // activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A next page is requested only when the last visible position equals the item count and
        // scrolling has stopped. For example, with 20 items, first visible 12 and 8 visible,
        // lastVisibleItem is 20 and loading starts. isLoading blocks a second request until
        // onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the index of the last visible row; it is compared with totalItemCount in
        // onScrollStateChanged.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // When every row is already loaded, isLoading is cleared here because no task will run to
        // clear it. Otherwise the page number in page is fetched.
        if(listData.size()==total){
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        }else{
            new SearchTask().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        // Passes the current range with the tapped row's names and balances, so the detail screen
        // covers the same period as the list.
        AccountSummary accountSummary = (AccountSummary) parent.getItemAtPosition(position);
        Intent it = new Intent(this, AccountSummaryDetailActivity.class);
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("accountName", accountSummary.getAccountName());
        it.putExtra("accountCompanyName",accountSummary.getAccountCompanyName());
        it.putExtra("beginAmount", accountSummary.getBeginAmount());
        it.putExtra("endAmount", accountSummary.getEndAmount());
        startActivity(it);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id for the header, the popup controls and the date labels; popup ids
        // can only arrive once initPopupWindow has attached listeners.
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        }
        else if(id==R.id.ppw_account_summary_tv_company){
            // Each help dialog is created once and reused; the chosen item comes back through
            // onMessageEvent rather than a return value.
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        }
        else if(v.getId()==R.id.ppw_account_summary_tv_acct_company){
            if(fragmentHelpAcctCompany==null){
                fragmentHelpAcctCompany = FragmentHelpAcctCompany.newInstance(null,null);
            }
            fragmentHelpAcctCompany.show(getSupportFragmentManager(),"HelpDialog");
        }
        else if (id == R.id.ppw_account_summary_tv_account) {  //付款账号
            Intent it = new Intent(this, AccountHelpActivity.class);
            // The chosen account comes back in onActivityResult.
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_account_summary_tv_account_type) {
            if (fragmentHelpAccountType == null) {
                fragmentHelpAccountType = FragmentHelpAccountType.newInstance(null, null);
            }
            fragmentHelpAccountType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.cash_search_tv_filter) {  //过滤
            // getPopuoWindowInstance builds the popup on first use, or dismisses it if it is
            // already showing, before it is shown below the filter label.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(tv_filter, 0, 0);
        } else if (id == R.id.ppw_cash_search_tv_start) {
            String startTime = tv_start.getText().toString();
            // The picker is reopened at the date currently shown. These labels respond to taps
            // only while the custom range option is checked, because the radio listener removes
            // their click listeners for the other options.
            calendar1.setTime(FormatUtils.stringToDate(startTime));

            // The dialog is rebuilt, then updateDate sets it to the calendar just loaded from the
            // label.
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_cash_search_tv_end) {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));

            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_filter_btn_reset) {
            // Reset restores the week range, clears every picked and typed filter, saves the
            // default index and searches again from page 1.
            mPopupWindow.dismiss();

            //恢复成默认条件
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = weekRange[0];
            dateEnd = weekRange[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));

            // Checking the week option runs the radio listener when the selection changes, which
            // rewrites the date labels with the same week range and sets dateIndex to 1.
            rdg.check(R.id.ppw_sale_search_ibtn_week);
            tv_company.setText(null);
            tv_acctCompany.setText(null);
            tv_account.setText(null);
            tv_accountType.setText(null);
            et_accountNo.setText(null);
            et_bank.setText(null);
            // If the box was checked, unchecking it runs its listener, which sets notShowZero back
            // to 0.
            cb_notShowZero.setChecked(false);
            acctCompanyId = null;
            bankName = null;
            accountNo = null;
            accountTypeId = null;
            accountName = null;
            accountId = null;
            companyCode = null;

            //保存用户设置好的日期范围选项的索引值
            SharedPreferences.Editor editor = sp.edit();
            // Saving defaultIndex means the next launch also opens on the week range.
            editor.putInt("dateIndexOfAccountSummary", defaultIndex);
            editor.commit();

            onNextOperating(1);

        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();

            // Dates come from the popup labels, which the radio options or date pickers filled.
            // Account number and bank are read from the edit boxes here; company, account company,
            // account and type were already set by their pickers. Typed text replaces any
            // accountNo set by the account picker.
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();

            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            accountNo = et_accountNo.getText().toString();
            bankName = et_bank.getText().toString();

            //保存用户设置好的日期范围选项的索引值
            SharedPreferences.Editor editor = sp.edit();
            // Stores the option last selected in the radio group, so the next launch starts with
            // the same kind of range.
            editor.putInt("dateIndexOfAccountSummary", dateIndex);
            editor.commit();

            onNextOperating(2);
        }
    }

    private void onNextOperating(int flag){
        // Bumping searchId before anything else makes any task still in flight discard its rows.
        // For example, a request started under searchId 4 that finishes after this call sees 5 and
        // adds nothing. Flags 1 and 2 both restart from page 1 with an emptied list; other values
        // only bump the id.
        searchId++;
        if(flag == 2){
            //由于涉及到刷新数据操作，清空集合
            page=1;
            listData.clear();

            if (mAdapter != null) {
                listData.clear();
                // The list is emptied on screen before the new task starts, so no old rows stay
                // visible while it loads.
                mAdapter.notifyDataSetChanged();  //首先调用Adapter的notify方法更新ui
            }
            new SearchTask().execute();  //再重新加载数据
        }
        else if(flag == 1){
            page=1;
            listData.clear();
            if (mAdapter != null) {
                listData.clear();
                mAdapter.notifyDataSetChanged();  //首先调用Adapter的notify方法更新ui
            }
            new SearchTask().execute();  //再重新加载数据
        }
    }



    private void getPopuoWindowInstance() {
        // An existing popup that is not showing is left untouched; the caller shows it in either
        // case.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_account_summary_filter, null);
        View rootView = findViewById(R.id.account_summary_container);
        // Width fills the screen; height is the container height less the range label and title
        // heights, read when the filter is first tapped.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_dataRange.getHeight() - tv_title.getHeight());

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A background is set together with outside-touchable, so a touch outside the popup
        // dismisses it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_cash_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_company);
        tv_account = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_account);
        tv_accountType = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_account_type);
        et_accountNo = (EditText) contentView.findViewById(R.id.ppw_account_summary_et_account_no);
        et_bank = (EditText) contentView.findViewById(R.id.ppw_account_summary_et_bank);
        cb_notShowZero = (CheckBox) contentView.findViewById(R.id.ppw_account_summary_cb_tag);
        tv_acctCompany = (TextView) contentView.findViewById(R.id.ppw_account_summary_tv_acct_company);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_acctCompany.setOnClickListener(this);
        tv_account.setOnClickListener(this);
        tv_accountType.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);

        // Each selection first detaches the date label listeners, then writes that option's dates
        // into the labels and records dateIndex. Only the custom option reattaches the listeners
        // so the dates can be picked. The new dates reach dateStart and dateEnd only when the
        // filter is confirmed.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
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
                        String[] str = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(str[0]);
                        tv_end.setText(str[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month:
                        dateIndex = 2;
                        String[] str2 = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(str2[0]);
                        tv_end.setText(str2[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other:
                        dateIndex = 3;
                        String[] str3 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(str3[0]);
                        tv_end.setText(today3);

                        tv_start.setOnClickListener(AccountSummaryActivity.this);
                        tv_end.setOnClickListener(AccountSummaryActivity.this);
                        break;
                }
            }
        });

        // Restores the last selection, which runs the listener above when it changes the check and
        // fills the date labels.
        switch (dateIndex) {
            case 0:rdg.check(R.id.ppw_sale_search_ibtn_today);break;
            case 1:rdg.check(R.id.ppw_sale_search_ibtn_week);break;
            case 2:rdg.check(R.id.ppw_sale_search_ibtn_month);break;
            case 3:rdg.check(R.id.ppw_sale_search_ibtn_other);break;
        }

        // notShowZero is sent as 1 when the box is checked and 0 otherwise.
        cb_notShowZero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    notShowZero = 1;
                } else {
                    notShowZero = 0;
                }
            }
        });

        // Runs after the radio check, which wrote month start to today for the custom option, so
        // the labels show the intent range and account company name instead.
        if(isFromAsset){
            tv_acctCompany.setText(acctCompanyName);
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
        }
    }

    private void showStartDateDialog() {
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Builds yyyy-MM-dd text. The picker's month is zero-based, so 1 is added, and
                // values below 10 get a leading zero: month index 2 and day 5 become -03-05 after
                // the year.
                tv_start.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : ("0" + day)));

                // Keeps calendar1 in step with the label; onClick also reparses the label before
                // each open.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };

        // A new dialog is built on every tap.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Same formatting as the start date, applied to the end label.
                tv_end.setText(year + "-" + (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : ("0" + day)));

                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // Built from calendar2, which onClick has just loaded from the end label.
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account picker's result is handled. The request code 10 used when starting the
        // account picker is not checked.
        if (data == null) return;
        // Dispatches on resultCode. The account picker's code fills all three account fields that
        // are sent with the next search, and shows the account name in the popup.
        switch (resultCode) {
            case Constants.ACCOUNT_SUMMARY_HELP_CODE:
                accountId = data.getStringExtra("accountId");
                accountName = data.getStringExtra("accountName");
                accountNo = data.getStringExtra("accountNo");
                tv_account.setText(accountName);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Every event must carry at least three strings: id, company code and display text. The
        // company is set by its code, the account company and the account type by id. Other codes
        // are ignored.
        String id = messageEvent.getStrings()[0];
        String companyCodeValue = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];

        // companyCode is taken from the second string, while the account company and account type
        // keep the first string as their id.
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(showText);
                companyCode = companyCodeValue;
                break;
            case Constants.ACCTCOMPANY_HELP_CODE:
                tv_acctCompany.setText(showText);
                acctCompanyId = id;
                acctCompanyName = showText;
                break;
            case Constants.ACCOUNT_TYPE_HELP_CODE:
                tv_accountType.setText(showText);
                accountTypeId = id;
                break;
        }
    }
    /**
     * One paged report request per instance. The loading dialog is shown before the request, the
     * request is built from the current filter fields and page and posted off the main thread, and
     * rows reach listData only if no newer search has started in the meantime.
     */
    private class SearchTask extends AsyncTask<Void, Void, Boolean> {
        private PageInfo pageInfo;
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private List<AccountSummary> pageRows = new ArrayList<>();
        /**
         * Captured when the task object is constructed, so it marks the search the request belongs
         * to.
         */
        private int mSearchId = searchId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Filter fields that are null are left out of the request, because org.json's put
                // with a null value removes the key; unset filters are simply absent.
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("reportUrl", "web/report/report.jsp?type=account");
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("notShowZero", notShowZero);

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);
                companyBizObj.put("acctCompanyId", acctCompanyId);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject accountBizObj = new JSONObject();
                accountBizObj.put("accountId", accountId);
                accountBizObj.put("accountName", accountName);
                accountBizObj.put("accountNo", accountNo);
                accountBizObj.put("accountTypeId", accountTypeId);
                accountBizObj.put("bankName", bankName);
                dataObj.put("accountBiz", accountBizObj);

                JSONObject pageObj = new JSONObject();
                // page is read here on the worker thread; it only changes on the main thread
                // between tasks.
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                JSONObject sysParamsObj = new JSONObject();
                // Session identity comes from MainActivity's static fields.
                sysParamsObj.put("gsdm", MainActivity.gsdm);
                sysParamsObj.put("platform", "003");
                sysParamsObj.put("token", MainActivity.token);
                sysParamsObj.put("userid", MainActivity.userId);

                JSONObject bizParamsObj = new JSONObject();
                bizParamsObj.put("data", dataObj);
                bizParamsObj.put("page", pageObj);

                // Envelope sent to the server: the request path, the business parameters (data and
                // page) and the system parameters.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bankInOut/reportAccount");
                jsonObject.put("bizparams", bizParamsObj);
                jsonObject.put("sysparams", sysParamsObj);

                // Blocking post on the background thread. Any exception, from the network or from
                // a missing JSON key, is caught below and yields false with no message, which
                // shows the generic error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success; any other code keeps the server's
                // resultmsg for the toast.
                if (resultCode == 200) {
                    //先获取page信息，获取总数量，然后再取data数据进行操作
                    JSONObject pageJson = json.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(pageJson.toString(), PageInfo.class);

                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");

                    // Rows are collected in pageRows instead of listData, which is changed only on
                    // the main thread in onPostExecute, so rows from a discarded search never
                    // reach the list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject itemObj = jsonArray.getJSONObject(i);
                        AccountSummary accountSummary = GsonUtils.gsonToBean(itemObj.toString(), AccountSummary.class);
                        pageRows.add(accountSummary);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed and isLoading cleared even for a discarded search, so scroll
            // paging does not stay blocked.
            loadingDialog.dismiss();

            isLoading = false;
            if (mSearchId != searchId) {
                return;
            }
            if (success) {
                //修改当前页码
                page++;
                listData.addAll(pageRows);
                mAdapter.notifyDataSetChanged();

                //获取合计信息
                if (pageInfo != null) {
                    //更新记录总数
                    total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    if (reportSummaryInfo != null && reportSummaryInfo.size() != 0) {
                        for (PageInfo.ReportSummaryInfoBean reportInfoBean : reportSummaryInfo) {
                            String fieldDispalyName = reportInfoBean.getFieldDispalyName();
                            double summaryValue = reportInfoBean.getSummaryValue();
                            if ("期初余额".equals(fieldDispalyName)) {
                                tv_totalBeginAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("期末余额".equals(fieldDispalyName)) {
                                tv_totalEndAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("本期付款".equals(fieldDispalyName)) {
                                tv_totalPaymentAmount.setText(ArithUtils.format4(2, summaryValue));
                            } else if ("本期收款".equals(fieldDispalyName)) {
                                tv_totalReceiptAmount.setText(ArithUtils.format4(2, summaryValue));
                            }
                        }
                    }
                }
            } else {
                // With no server message a short generic toast is shown; a server message is shown
                // as a long toast.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }
}
