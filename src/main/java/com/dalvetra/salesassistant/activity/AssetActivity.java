/*
 * Shows an asset summary (total assets, total debt, net assets, inventory cost, bank, cash,
 * receivables and payables) for one accounting company as of one date. It starts with
 * MainActivity's company and today's date. Picking a date in the DatePickerDialog, or a company in
 * FragmentHelpAcctCompany, reruns AssetInfoTask; the company choice comes back as an EventBus
 * MessageEvent. The task posts the query, builds an Asset from the first element of the returned
 * data and fills the text views. Except on the old ERP, tapping the bank, receivable, payable or
 * inventory row opens a detail screen with the same company, and with the query date passed as
 * dateEnd. EventBus registration is tied to onCreate and onDestroy, and onDestroy also cancels the
 * most recently started task.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Asset;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpAcctCompany;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资产
 */
public class AssetActivity extends BaseActivity {

    private CheckBox cb_acctCompany;
    private CheckBox cb_date;

    private FragmentHelpAcctCompany fragmentHelpAcctCompany;

    /**
     * Holds the last date picked, used to preset the picker. It starts at the current moment,
     * matching the initial queryDate.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener dateListener;
    private DatePickerDialog datePickerDialog;

    private TextView tv_totalAsset;
    private TextView tv_totalDent;
    private TextView tv_netAsset;
    private TextView tv_inventoryCost;
    private TextView tv_bank;
    private TextView tv_cash;
    private TextView tv_receivable;
    private TextView tv_payable;

    private LinearLayout llyt_bank;
    private LinearLayout llyt_inventoryCost;
    private LinearLayout llyt_payable;
    private LinearLayout llyt_receivable;

    /**
     * Date string in yyyy-MM-dd form, sent to the server and passed to the detail screens as
     * dateEnd.
     */
    private String queryDate;
    private String acctCompanyId;
    private String acctCompanyName;

    /**
     * Set in onPreExecute, so it always refers to the most recently started task; only that one is
     * cancelled in onDestroy.
     */
    private AssetInfoTask assetInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        cb_acctCompany = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date = (CheckBox) findViewById(R.id.asset_cb_date);

        tv_totalAsset = (TextView) findViewById(R.id.asset_tv_total_asset);
        tv_totalDent = (TextView) findViewById(R.id.asset_tv_total_debt);
        tv_netAsset = (TextView) findViewById(R.id.asset_tv_net_asset);
        tv_inventoryCost = (TextView) findViewById(R.id.asset_tv_inventory_cost);
        tv_bank = (TextView) findViewById(R.id.asset_tv_bank);
        tv_cash = (TextView) findViewById(R.id.asset_tv_cash);
        tv_receivable = (TextView) findViewById(R.id.asset_tv_receivable);
        tv_payable = (TextView) findViewById(R.id.asset_tv_payable);

        llyt_receivable = (LinearLayout) findViewById(R.id.asset_llyt_receivable);
        llyt_payable = (LinearLayout) findViewById(R.id.asset_llyt_payable);
        llyt_bank = (LinearLayout) findViewById(R.id.asset_llyt_bank);
        llyt_inventoryCost = (LinearLayout) findViewById(R.id.asset_llyt_inventory_cost);

        calendar = Calendar.getInstance();
        tv_title.setText("资产");
        cb_acctCompany.setText(MainActivity.acctCompanyName);
        acctCompanyId = MainActivity.acctCompanyId;
        acctCompanyName = MainActivity.acctCompanyName;

        queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        cb_date.setText(queryDate);//默认当前日期
        // On the old ERP the company cannot be changed: the checkbox is disabled and its drawable
        // removed. setListener also leaves the detail rows without click listeners.
        if (BaseTools.isOldErp()) {
            cb_acctCompany.setEnabled(false);
            cb_acctCompany.setCompoundDrawables(null, null, null, null);
        }
        setListener();
        // Registered before the first task starts so that a company choice from the help dialog is
        // delivered to onMessageEvent.
        EventBus.getDefault().register(this);
        new AssetInfoTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (assetInfoTask != null) {
            // cancel(true) interrupts the background call; AsyncTask then runs the empty
            // onCancelled instead of onPostExecute, so no views are touched after destruction.
            assetInfoTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == cb_acctCompany.getId()) {
            // The help fragment is created once, with the company id current at that moment, and
            // the same instance is shown on every later tap.
            if (fragmentHelpAcctCompany == null) {
                fragmentHelpAcctCompany = FragmentHelpAcctCompany.newInstance(acctCompanyId, null);
            }
            fragmentHelpAcctCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == cb_date.getId()) {
            // The picker is reset to calendar each time, so it opens on the date last chosen
            // rather than the one it was built with.
            datePickerDialog.updateDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();
        } else if (id == llyt_bank.getId()) {
            // Every detail screen gets the same company, isFromAsset set to true, and queryDate as
            // dateEnd, so its figures line up with the summary shown here.
            Intent it = new Intent(this, AccountSummaryActivity.class);
            it.putExtra("acctCompanyId", acctCompanyId);
            it.putExtra("acctCompanyName", acctCompanyName);
            it.putExtra("isFromAsset", true);
            it.putExtra("dateEnd", queryDate);
            startActivity(it);
        } else if (id == llyt_receivable.getId()) {
            // Receivables and payables open the same search screen; custTag or supplierTag chooses
            // which side of the accounts it shows.
            Intent it = new Intent(this, CheckAccountSearchActivity.class);
            it.putExtra("acctCompanyId", acctCompanyId);
            it.putExtra("acctCompanyName", acctCompanyName);
            it.putExtra("isFromAsset", true);
            it.putExtra("dateEnd", queryDate);
            it.putExtra("custTag", 1);//客户往来
            startActivity(it);
        } else if (id == llyt_payable.getId()) {
            Intent it = new Intent(this, CheckAccountSearchActivity.class);
            it.putExtra("acctCompanyId", acctCompanyId);
            it.putExtra("acctCompanyName", acctCompanyName);
            it.putExtra("isFromAsset", true);
            it.putExtra("dateEnd", queryDate);
            it.putExtra("supplierTag", 1);//供应商往来
            startActivity(it);
        } else if (id == llyt_inventoryCost.getId()) {
            Intent it = new Intent(this, InventorySearchActivity.class);
            it.putExtra("acctCompanyId", acctCompanyId);
            it.putExtra("acctCompanyName", acctCompanyName);
            it.putExtra("isFromAsset", true);
            it.putExtra("dateEnd", queryDate);
            startActivity(it);
        }
    }

    /**
     * 设置监听和初始化
     */
    private void setListener() {
        if (!BaseTools.isOldErp()) {
            llyt_bank.setOnClickListener(this);
            llyt_payable.setOnClickListener(this);
            llyt_receivable.setOnClickListener(this);
            llyt_inventoryCost.setOnClickListener(this);
        }

        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month is 0-based and both parts are zero-padded to two digits. For example,
                // month index 2 and day 7 become "-03-07", which keeps the yyyy-MM-dd form of the
                // initial date.
                cb_date.setText(year + "-"
                        + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + "-"
                        + (day > 9 ? day : ("0" + day)));
                // calendar is updated so the next opening of the picker starts on this date.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                // queryDate is read back from the label so the value sent always matches the date
                // displayed.
                queryDate = cb_date.getText().toString();
                new AssetInfoTask().execute();
            }
        };

        // Built once with today's date; later openings go through updateDate in onClick.
        datePickerDialog = new DatePickerDialog(
                this,
                DatePickerDialog.THEME_HOLO_LIGHT,
                dateListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        cb_date.setOnClickListener(this);
        cb_acctCompany.setOnClickListener(this);
        //当关闭对话框时，CheckBox的状态也随之改变
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Tapping the CheckBox already toggled its checked state, so toggling again on
                // dismiss returns it to its previous state.
                cb_date.toggle();
            }
        });
    }

    /**
     * EventBus接收回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // strings[0] is read before the code is checked, so every MessageEvent delivered here must
        // carry at least one string. For the company case, index 2 holds the name.
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();

        // Only a company chosen in FragmentHelpAcctCompany is handled here; other codes are
        // ignored.
        switch (code) {
            case Constants.ACCTCOMPANY_HELP_CODE:
                acctCompanyName = messageEvent.getStrings()[2];//拿到名字
                cb_acctCompany.setText(acctCompanyName);
                acctCompanyId = id;//赋值ID
                // Undoes the checked state left by the tap that opened the company dialog.
                cb_acctCompany.toggle();

                new AssetInfoTask().execute();
                break;
        }
    }

    /**
     * 请求资产的异步Task
     */
    private class AssetInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Each task shows and dismisses its own loading dialog, so overlapping tasks each put up
         * their own.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private Asset asset;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            // Recorded here, on the main thread, so that onDestroy can cancel the task started
            // last.
            assetInfoTask = this;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("queryDate", queryDate);
                dataParams.put("acctCompanyId", acctCompanyId);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportAsset");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                int type = 1;//1代表type为post的请求方式
                String response = OkHttpUtils.post(type, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");

                if (resultCode == 200) {
                    JSONObject returnData = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");

                    if (jsonArray != null && jsonArray.length() != 0) {
                        JSONObject obj = jsonArray.getJSONObject(0);
                        // An empty object is still a success: an Asset built with no arguments is
                        // displayed in place of the figures.
                        if ("{}".equals(obj.toString())) {//当前账套没有拿到任何数据
                            asset = new Asset();
                            return true;
                        }
                        // 确保以下字段和后台的字段一致
                        double inventoryCost = obj.getDouble("inventoryCost");//存货项目
                        // getDouble throws when any of these keys is missing or not a number. The
                        // catch then makes the whole task fail, and the generic error is shown.
                        double totalAsset = obj.getDouble("totalAsset");//总资产
                        double bank = obj.getDouble("bank");//银行
                        double cash = obj.getDouble("cash");//现金
                        double receivable = obj.getDouble("receivable");//应收
                        double payable = obj.getDouble("payable");//应付
                        double netAsset = obj.getDouble("netAsset");//净资产
                        double totalDebt = obj.getDouble("totalDebt");//总负债

                        // The constructor order differs from the order the fields are read in
                        // (net, total, bank, payable, inventory, debt, receivable, cash), so
                        // arguments must be matched by name when editing.
                        asset = new Asset(netAsset, totalAsset, bank, payable, inventoryCost,
                                totalDebt, receivable, cash);
                        return true;
                    } else {
                        // An empty data array is handled the same way as an empty object.
                        asset = new Asset();
                        return true;
                    }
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
            loadingDialog.dismiss();
            isLoading = false;

            if (success) {
                // A successful result always leaves asset set. Each amount is shown with a "￥"
                // prefix and formatted by ArithUtils.
                if (asset != null) {
                    tv_totalAsset.setText("￥" + ArithUtils.formatDoubleToString(asset.getTotalAsset()));
                    tv_totalDent.setText("￥" + ArithUtils.formatDoubleToString(asset.getTotalDebt()));
                    tv_netAsset.setText("￥" + ArithUtils.formatDoubleToString(asset.getNetAsset()));
                    tv_inventoryCost.setText("￥" + ArithUtils.formatDoubleToString(asset.getInventoryCost()));
                    tv_bank.setText("￥" + ArithUtils.formatDoubleToString(asset.getBank()));
                    tv_cash.setText("￥" + ArithUtils.formatDoubleToString(asset.getCash()));
                    tv_receivable.setText("￥" + ArithUtils.formatDoubleToString(asset.getReceivable()));
                    tv_payable.setText("￥" + ArithUtils.formatDoubleToString(asset.getPayable()));
                }
            } else {
                // An empty mResultMsg means an exception or a missing resultmsg, so a generic
                // short message replaces the server's text.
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
