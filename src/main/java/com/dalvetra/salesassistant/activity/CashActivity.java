/*
 * Shows a cash report for one company on one day: a total at the top and one row per account with
 * its balance. The company defaults to the signed-in one and the date to today. Picking a date in
 * the dialog, receiving a company event over EventBus, or pulling to refresh clears the list and
 * starts a CashInfoTask. Each task posts one request off the main thread and parses the first
 * returned record; then, on the main thread, it appends the account rows and sets the total. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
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

public class CashActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private TextView tv_cash;
    private CheckBox cb_company, cb_date;
    private ListView lv_cash;
    private SwipeRefreshLayout cash_refresh;

    /**
     * companyCode is sent as companyBiz.companyCode. queryDate is the yyyy-MM-dd text shown on
     * cb_date and goes out unchanged.
     */
    private String companyCode, queryDate;
    /**
     * Set to the list size after every successful load, so onLoad sees size equal to total and
     * shows the toast unless the list has been cleared since.
     */
    private int total; // 已加载的数据总数

    /**
     * Each row is {account name, formatted cash}; the name is null when the server omits it.
     */
    private CommonAdapter<String[]> mAdapter;
    private List<String[]> listData = new ArrayList<>();
    private FragmentHelpCompany fragmentHelpCompany;
    private DatePickerDialog.OnDateSetListener dateListener;
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the chosen day so the date dialog reopens on it.
     */
    private Calendar calendar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date = (CheckBox) findViewById(R.id.asset_cb_date);
        lv_cash = (ListView) findViewById(R.id.cash_lv);
        tv_cash = (TextView) findViewById(R.id.cash_tv_cash);
        cash_refresh = (SwipeRefreshLayout) findViewById(R.id.cash_refresh);

        calendar = Calendar.getInstance();
        // Same yyyy-MM-dd form that onDateSet builds, so the first request and later ones send
        // dates alike.
        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        tv_title.setText("现金");
        cb_date.setText(queryDate);
        // The report company starts as the signed-in company, the same gsdm value that every
        // request also carries in sysparams.
        companyCode = MainActivity.gsdm;
        cb_company.setText(MainActivity.companyName);

        setListener();
        // Registered before the first load; company events are delivered on the main thread until
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        new CashInfoTask().execute();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        } else if (v.getId() == cb_company.getId()) {
            // 公司选择
            if (null == fragmentHelpCompany) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (v.getId() == cb_date.getId()) {
            // 日期选择
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }


    private void setListener() {
        lv_cash.setOnScrollListener(this);
        ibtn_back.setOnClickListener(this);
        cash_refresh.setOnRefreshListener(this);
        cash_refresh.setRefreshing(false);

        mAdapter = new CommonAdapter<String[]>(getApplicationContext(), listData, R.layout.item_cash) {
            @Override
            public void convert(ViewHolder viewHolder, String[] values) {
                viewHolder.setText(R.id.item_cash_tv_account, values[0]);
                viewHolder.setText(R.id.item_cash_tv_total, values[1]);
            }
        };
        lv_cash.setAdapter(mAdapter);

        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month is zero-based, so 1 is added, and a month or day below 10 gets a leading
                // zero: month 2 and day 5 give "-03-05", matching the yyyy-MM-dd form of the
                // initial date.
                cb_date.setText(new StringBuilder().append(year).append("-")
                        .append((month + 1) > 9 ? (month + 1) : "0" + (month + 1)).append("-")
                        .append((day > 9 ? day : "0" + day)).toString());
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // The query date is read back from the button text, so the request uses exactly
                // the string shown.
                queryDate = cb_date.getText().toString();
                // The adapter is notified after clearing, and the new rows are shown in
                // onPostExecute. If the request fails, the list is left empty.
                listData.clear();
                mAdapter.notifyDataSetChanged();
                new CashInfoTask().execute();
            }
        };
        datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        cb_company.setOnClickListener(this);
        cb_date.setOnClickListener(this);

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Undoes the state flip that the CheckBox made on its own click. This runs whether
                // a date was set or the dialog was cancelled, since both dismiss it.
                cb_date.toggle();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // SwipeRefreshLayout如何解决和ListView的滑动冲突问题?为了提升用户体验，这个颜色渐变圈只允许手指接触到ListView的第一个item时生效，用户向上或向下滑动ListView时，这个颜色渐变圈允许被屏蔽掉。
        boolean enable = false;
        // With no child views the flag stays false, so pull-to-refresh is off while the list shows
        // nothing.
        if (lv_cash != null && lv_cash.getChildCount() > 0) {
            // 检查是否滑动到最上面一个条目
            boolean firstItemVisible = lv_cash.getFirstVisiblePosition() == 0;
            // 第一个条目是否完全显示出来了，即是否滑动到顶部
            boolean topOfFirstItemVisible = lv_cash.getChildAt(0).getTop() == 0;
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        // 设置SwipeRefreshLayout是否能被使用
        cash_refresh.setEnabled(enable);
    }

    @Override
    public void onRefresh() {
        // 下拉刷新
        if (cash_refresh.isRefreshing()) {
            // The spinner is stopped at once; the LoadingDialog shown by the task indicates
            // progress instead.
            cash_refresh.setRefreshing(false);
        }
        // 点击刷新后清除已经加载好的数据
        if (mAdapter != null) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new CashInfoTask().execute();
    }

    @Override
    protected void onLoad() {
        // 加载更多
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else {
            new CashInfoTask().execute();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event carries strings: index 1 is the company code and index 2 is the company name.
        // Only the company event is handled, but the code at index 1 is read before the switch,
        // so any event needs at least two strings.
        String newCompanyCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // 公司
                cb_company.setText(messageEvent.getStrings()[2]);
                companyCode = newCompanyCode;
                // Undoes the state flip the CheckBox made when it was clicked to open the picker.
                cb_company.toggle();
                // 编辑过的就清除已经加载好的数据
                if (mAdapter != null) {
                    listData.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // The list was cleared above, so the new company's rows replace the old ones
                // instead of being appended.
                new CashInfoTask().execute();
                break;
            default:
                break;
        }
    }


    private class CashInfoTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Stays 0 when the response has no cash field.
         */
        private double totalCash;
        /**
         * Filled on the background thread and appended to listData only in onPostExecute, on the
         * main thread.
         */
        private List<String[]> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String requestUrl = "saleAssiAnalysis/wxReportCash";
            String resultJsonString;
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");// data对象属性值
                dataObj.put("queryDate", queryDate);//日期形式为 yyyy-mm-dd

                JSONObject companyObj = new JSONObject();
                companyObj.put("companyCode", companyCode);
                // The report company goes in a nested companyBiz object, while sysparams keeps
                // MainActivity.gsdm.
                dataObj.put("companyBiz", companyObj);

                // 系统数据对象
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");// 平台
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);// 将数据组成data对象

                JSONObject jsonObject = new JSONObject();// 最终组成json数据发送给服务器
                // 将url/data/sys组成json对象
                jsonObject.put("requrl", requestUrl);
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // 发送请求并提取返回数据
                resultJsonString = OkHttpUtils.post(1, jsonObject.toString());
                // 解析返回的json数据
                JSONObject json = new JSONObject(resultJsonString);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success; otherwise resultmsg is kept for the
                // toast, and any exception ends in false with no message.
                if (resultCode == 200) {
                    JSONObject jsonObject1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject1.getJSONArray("data");
                    // Only the first element of data is read. An empty array throws, and the task
                    // fails with the generic error.
                    JSONObject cashObject = jsonArray.getJSONObject(0);
                    if (cashObject.has("cash")) {
                        totalCash = cashObject.getDouble("cash");
                    }
                    // banks is required even though cash is optional; a missing banks array fails
                    // the whole load.
                    JSONArray bankArray = cashObject.getJSONArray("banks");
                    for (int i = 0; i < bankArray.length(); i++) {
                        JSONObject bank = bankArray.getJSONObject(i);
                        // An account without a name keeps a null name in its row.
                        String accountName = null;
                        if (bank.has("accountName")) {
                            accountName = bank.getString("accountName");
                        }
                        // Each account's cash is required; a row without it throws and fails the
                        // whole load, discarding any rows read so far.
                        String cash = "￥" + ArithUtils.formatDoubleToString(bank.getDouble("cash"));
                        rows.add(new String[]{accountName, cash});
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
            // The dialog is closed and isLoading is cleared whatever the outcome.
            loadingDialog.dismiss();
            isLoading = false;
            if (success) {
                listData.addAll(rows);
                // total becomes the full size, so the next onLoad reports that everything is
                // loaded.
                total = listData.size();
                mAdapter.notifyDataSetChanged();
                // The header total comes from the response's own cash field, not from a sum of the
                // account rows.
                tv_cash.setText("￥" + ArithUtils.format4(2, totalCash));
            } else {
                // No message means an exception or a missing resultmsg, so a generic error is
                // shown briefly; a server message is shown for longer.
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
