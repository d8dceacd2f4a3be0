/*
 * Shows a profit report for one company over a date range, split into totals and per-category
 * profit figures. onCreate restores the saved range choice, turns it into start and end dates, and
 * starts ProfitInfoTask. ProfitInfoTask posts the company code and dates as nested JSON, parses
 * the first record of the reply into a Profit and writes each figure into its TextView. The date
 * popup and the company dialog change dateStart, dateEnd or companyCode. After confirming a range
 * or picking a company the task runs again, so the figures always follow those fields.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.Profit;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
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

public class ProfitActivity extends BaseActivity
{

    /**
     * Both date listeners and both dialogs are built anew each time a date field is tapped, so
     * they always start from the latest calendar values.
     */
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog.OnDateSetListener endDateListener;
    private DatePickerDialog endDatePickerDialog;
    /**
     * Built only on the first tap of the date checkbox and reused after that. tv_start, tv_end and
     * both popup buttons stay null until then.
     */
    private PopupWindow mPopupWindow;
    private CheckBox cb_company;
    /**
     * Starts as MainActivity.gsdm and changes only when a company is picked from
     * FragmentHelpCompany. It is sent as companyBiz.companyCode.
     */
    private String companyCode;
    private CheckBox cb_date_range;
    private TextView tv_start;
    private TextView tv_end;
    private Button btn_reset;
    private Button btn_confirm;
    /**
     * Holds the start date last shown in the picker. onClick refreshes it from tv_start before the
     * dialog opens. calendar2 does the same for the end date.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    /**
     * Used when nothing is saved under "dateIndexOfProfit2", so a first launch shows the current
     * week.
     */
    private int defaultIndex = 1;
    /**
     * 0 is today, 1 the current week, 2 the current month, 3 month start to today with editable
     * dates. The radio buttons set it, and it is saved only on confirm.
     */
    private int dateIndex;
    private SharedPreferences sp;
    private FragmentHelpCompany fragmentHelpCompany;
    /**
     * dateStart and dateEnd are the bounds the task sends. They change only in onCreate and on
     * confirm, not while the popup radio buttons are being switched.
     */
    private String dateStart;
    private String dateEnd;
    /**
     * Set in onDestroy so a task finishing later does not touch the views or the dialog.
     */
    private boolean destroyed;
    /**
     * 销售利润含金融
     */
    private TextView tv_saleProfit;
    /**
     * 其它收入
     */
    private TextView tv_otherIncomes;
    /**
     * 其它支出
     */
    private TextView tv_otherOut;
    /**
     * 合计净利润
     */
    private TextView tv_netProfit;
    /**
     * 零售利润
     */
    private TextView tv_retailProfit;
    /**
     * 批发利润
     */
    private TextView tv_wholesaleProfit;
    /**
     * 调拨出利润
     */
    private TextView tv_transOutProfit;
    /**
     * 供应商返点利润
     */
    private TextView tv_suppInsurRebateProfit;
    /**
     * 客户返点利润
     */
    private TextView tv_custInsurRebateProfit;
    /**
     * 调价调帐利润
     */
    private TextView tv_costAdjustProfit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit);
        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        cb_company = findViewById(R.id.asset_cb_company);
        cb_date_range = findViewById(R.id.asset_cb_date);

        tv_saleProfit = findViewById(R.id.profit_tv_sale_profit);
        tv_otherIncomes = findViewById(R.id.profit_tv_other_incomes);
        tv_otherOut = findViewById(R.id.profit_tv_other_out);
        tv_netProfit = findViewById(R.id.profit_tv_net_profit);
        tv_retailProfit = findViewById(R.id.profit_tv_retail_profit);
        tv_wholesaleProfit = findViewById(R.id.profit_tv_wholesale_profit);
        tv_transOutProfit = findViewById(R.id.profit_tv_trans_out_profit);
        tv_suppInsurRebateProfit = findViewById(R.id.profit_tv_supp_insur_rebate_profit);
        tv_custInsurRebateProfit = findViewById(R.id.profit_tv_cust_insur_rebate_profit);
        tv_costAdjustProfit = findViewById(R.id.profit_tv_cost_adjust_profit);

        ibtn_back.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);
        cb_company.setOnClickListener(this);
        // Fallback when the stored index is not 0 to 3, because then the switch below assigns
        // nothing: month start to today.
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");

        tv_title.setText("利润");
        cb_company.setText(MainActivity.companyName);
        companyCode = MainActivity.gsdm;

        sp = getSharedPreferences("date_range_params", Context.MODE_PRIVATE);
        // For index 3 only the choice is stored, not the picked dates, so a relaunch recomputes
        // month start to today instead of any custom dates.
        dateIndex = sp.getInt("dateIndexOfProfit2", defaultIndex);
        switch (dateIndex)
        {
            case 0:
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = today;
                dateEnd = today;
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
                String[] month2 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = month2[0];
                dateEnd = today3;
                break;
        }
        cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));

        // Registered here and unregistered in onDestroy, so company picks come in only while the
        // activity exists.
        EventBus.getDefault().register(this);
        if (savedInstanceState != null)
        {
            // After recreation the FragmentManager can restore a LoadingDialog whose task no
            // longer exists. It is removed before a new task shows its own dialog under the same
            // tag.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("LoadingDialog");
            if (restored != null)
            {
                getSupportFragmentManager().beginTransaction().remove(restored).commit();
            }
        }
        new ProfitInfoTask().execute();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        destroyed = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v)
    {
        // Popup views are compared only after the back button, company box and date box. Those are
        // the only listeners set before the popup exists, so the null popup fields are never read
        // on those clicks.
        if (v.getId() == ibtn_back.getId())
        {
            finish();
        } else if (v.getId() == cb_company.getId())
        {
            if (fragmentHelpCompany == null)
            {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (v.getId() == cb_date_range.getId())
        {
            // If the popup is already showing it is dismissed first and then shown again as a
            // drop-down under the checkbox.
            getPopuoWindowInstance();
            mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
        } else if (v.getId() == tv_start.getId())
        {
            String startTime = tv_start.getText().toString();
            // The text is parsed back into calendar1 so the picker opens on the date now shown,
            // including one picked earlier.
            calendar1.setTime(FormatUtils.stringToDate(startTime));
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (v.getId() == tv_end.getId())
        {
            String endTime = tv_end.getText().toString();
            calendar2.setTime(FormatUtils.stringToDate(endTime));
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (v.getId() == btn_reset.getId())
        {
            // Closes the popup without copying tv_start or tv_end, so the query dates stay as they
            // were.
            mPopupWindow.dismiss();
        } else if (v.getId() == btn_confirm.getId())
        {
            mPopupWindow.dismiss();
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            cb_date_range.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfProfit2", dateIndex);
            // commit writes synchronously, so the stored index is saved before the new task
            // starts.
            editor.commit();
            new ProfitInfoTask().execute();
        }
    }

    /**
     * Creates the popup the first time. Later it only dismisses a popup that is showing, and the
     * caller re-shows it.
     */
    private void getPopuoWindowInstance()
    {
        if (mPopupWindow != null)
        {
            if (mPopupWindow.isShowing())
            {
                mPopupWindow.dismiss();
            }
        } else
        {
            initPopupWindow();
        }
    }

    private void initPopupWindow()
    {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range, null);
        // The height is read at click time, after layout, so the popup fills the space below the
        // title and the checkbox.
        View rootView = findViewById(R.id.profit_container);
        /**
         * 获取title高度
         */
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        // Outside touch, focus and a background together let taps outside or the back key dismiss
        // the popup.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Clicking the checkbox flips its checked state. Toggling on every dismiss flips
                // it back, whatever closed the popup.
                cb_date_range.toggle();
            }
        });
        RadioGroup rdg = contentView.findViewById(R.id.ppw_range_rdg);
        tv_start = contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = contentView.findViewById(R.id.ppw_range_tv_end);
        btn_reset = contentView.findViewById(R.id.ppw_filter_btn_reset);
        btn_confirm = contentView.findViewById(R.id.ppw_filter_btn_confirm);

        btn_reset.setText(getString(R.string.cancel));

        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final RadioGroup group, @IdRes final int checkedId)
            {
                // Both date fields lose their click listeners on every change. Only the custom
                // option adds them back, so dates can be typed in only there.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId)
                {
                    case R.id.ppw_range_ibtn_today:
                        dateIndex = 0;
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_range_ibtn_week:
                        dateIndex = 1;
                        String[] week = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(week[0]);
                        tv_end.setText(week[1]);
                        break;
                    case R.id.ppw_range_ibtn_month:
                        dateIndex = 2;
                        String[] month = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(month[0]);
                        tv_end.setText(month[1]);
                        break;
                    case R.id.ppw_range_ibtn_other:
                        dateIndex = 3;
                        String[] month2 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(month2[0]);
                        tv_end.setText(today3);
                        tv_start.setOnClickListener(ProfitActivity.this);
                        tv_end.setOnClickListener(ProfitActivity.this);
                        break;
                }
            }
        });
        btn_reset.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        // check() fires the listener above, so the listener must be set first. That call fills
        // tv_start and tv_end for the saved index. With an index outside 0 to 3 nothing is checked
        // and the fields keep their layout text.
        switch (dateIndex)
        {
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

    private void showStartDateDialog()
    {
        startDateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, final int year, final int month, final int day)
            {
                // DatePicker months start at 0, so one is added. Both parts are padded to two
                // digits: month index 2 and day 5 become "03" and "05". This yyyy-MM-dd text is
                // what confirm copies into dateStart.
                tv_start.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // Built with calendar1's current values. The caller also calls updateDate with the same
        // values before show.
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog()
    {
        endDateListener = new DatePickerDialog.OnDateSetListener()
        {

            @Override
            public void onDateSet(DatePicker datePicker, final int year, final int month, final int day)
            {
                // Same formatting as the start picker, applied to tv_end and calendar2.
                tv_end.setText(year + "-" + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent)
    {
        // Indexes 0 and 1 are read for every event. The company case also needs index 2, so it
        // expects at least three strings.
        String userText = messageEvent.getStrings()[0];
        String userCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        switch (code)
        {
            // Only the company code is handled. Other codes fall through once the first two
            // strings have been read. The third string is the display name, and the second becomes
            // the code sent to the server.
            case Constants.COMPANY_HELP_CODE:
                String companyName = messageEvent.getStrings()[2];
                cb_company.setText(companyName);
                companyCode = userCode;
                // Toggled so the company checkbox changes state again after the pick, and then the
                // report reloads for the new company.
                cb_company.toggle();
                new ProfitInfoTask().execute();
                break;
        }
    }

    /**
     * Each run owns its own loading dialog and result. A run succeeds only on resultcode 200. An
     * empty reply yields a default Profit rather than a failure.
     */
    private class ProfitInfoTask extends AsyncTask<Void, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private Profit profit;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // Shown under the tag that onCreate looks for, so a dialog left behind after
            // recreation can be found and removed.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            try
            {
                // Request shape: requrl, bizparams.data with reportCode, dates and companyBiz, and
                // sysparams with gsdm, platform, token and userid.
                JSONObject json1 = new JSONObject();
                json1.put("reportCode", "FromAndroid");
                // These activity fields are read on the background thread when the JSON is built,
                // so they must be set before execute.
                json1.put("dateStart", dateStart);
                json1.put("dateEnd", dateEnd);
                JSONObject json2 = new JSONObject();
                json2.put("companyCode", companyCode);
                json1.put("companyBiz", json2);

                JSONObject json3 = new JSONObject();
                json3.put("gsdm", MainActivity.gsdm);
                json3.put("platform", "003");
                json3.put("token", MainActivity.token);
                json3.put("userid", MainActivity.userId);

                JSONObject json4 = new JSONObject();
                json4.put("data", json1);

                JSONObject json = new JSONObject();
                json.put("requrl", "saleAssiAnalysis/wxReportProfit");
                json.put("bizparams", json4);
                json.put("sysparams", json3);

                String result = OkHttpUtils.post(1, json.toString());
                JSONObject jsonObject1 = new JSONObject(result);
                int resultCode = jsonObject1.getInt("resultcode");
                if (resultCode == 200)
                {
                    // getJSONObject and getJSONArray throw if the key is missing. The catch then
                    // returns false with no message, which leads to the generic toast.
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject2.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // A first record of "{}" is treated like an empty array: an empty Profit,
                        // shown with its default values.
                        if ("{}".equals(jsonObject.toString()))
                        {
                            profit = new Profit();
                            return true;
                        }
                        profit = GsonUtils.gsonToBean(jsonObject.toString(), Profit.class);
                        return true;
                    } else
                    {
                        profit = new Profit();
                        return true;
                    }
                } else
                {
                    // Stored for onPostExecute. If resultmsg is missing, getString throws and the
                    // catch leaves mResultMsg null.
                    mResultMsg = jsonObject1.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // After onDestroy, dismissing the dialog or setting views would act on a dead
            // activity, so the run is dropped here.
            if (destroyed)
            {
                return;
            }
            loadingDialog.dismiss();
            // isLoading is set to false for every completed run, success or failure, on a live
            // activity.
            isLoading = false;
            if (success)
            {
                // On success every figure goes through ArithUtils.format4 with 2 and the money
                // string resource.
                if (profit != null)
                {
                    tv_saleProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getSaleProfit())));
                    tv_otherIncomes.setText(getString(R.string.money, ArithUtils.format4(2, profit.getOtherIncomes())));
                    tv_otherOut.setText(getString(R.string.money, ArithUtils.format4(2, profit.getOtherOut())));
                    tv_netProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getNetProfit())));

                    tv_retailProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getRetailProfit())));
                    tv_wholesaleProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getWsaProfit())));
                    tv_transOutProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getTransOutProfit())));
                    tv_suppInsurRebateProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getSuppInsurRebateProfit())));
                    tv_custInsurRebateProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getCustInsurRebateProfit())));
                    tv_costAdjustProfit.setText(getString(R.string.money, ArithUtils.format4(2, profit.getCostAdjustProfit())));
                }
            } else
            {
                // With no server message (an exception, a missing key or an unparsable reply) a
                // short generic toast is shown. A server message is shown as a long toast.
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        /**
         * Does nothing on cancellation. The loading dialog is dismissed only in onPostExecute.
         */
        @Override
        protected void onCancelled()
        {
        }
    }
}
