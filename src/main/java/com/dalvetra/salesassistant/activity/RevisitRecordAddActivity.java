/*
 * Collects a revisit record for one member and saves it to the server. The member id arrives as
 * the "memberId" intent extra. The date comes from a date picker, while the visit way and the
 * visitor come from helper dialogs whose picks return as MessageEvent posts, received only between
 * onStart and onStop. Save checks that all five fields hold text, then RevisitHistoryAddTask sends
 * the record to memberVisit/saveBill on a background thread. On success the screen finishes with
 * result code 2; on failure it stays open and shows a toast.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpVisitWay;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 *  会员回访记录添加
 */
public class RevisitRecordAddActivity extends BaseActivity {

    private static final String TAG = "info-RevisitAdd-->>>";

    private TextView tv_date;
    private TextView tv_way;
    private TextView tv_name;
    private EditText et_content, et_opinion;
    private Button btn_save;

    /**
     * Member the record belongs to, read once in onCreate and sent as head.memberId.
     */
    private String memberId;
    /**
     * Id and name of the chosen visit way, set only by onMessageEvent and sent in the record head;
     * both stay null until a way is picked.
     */
    private String visitWayId,visitWayName;
    /**
     * Id and name of the chosen visitor, filled the same way as the visit way fields from a
     * SALEMAN_HELP_CODE event.
     */
    private String visitUserId,visitUserName;

    private DatePickerDialog.OnDateSetListener dateListener;
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the last confirmed date, starting at the current time, so the picker can reopen on it.
     */
    private Calendar calendar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revisit_record_add);
        memberId = getIntent().getStringExtra("memberId");

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        tv_date = (TextView) findViewById(R.id.revisit_add_tv_date);
        tv_way = (TextView) findViewById(R.id.revisit_add_tv_way);
        et_content = (EditText) findViewById(R.id.revisit_add_et_content);
        et_opinion = (EditText) findViewById(R.id.revisit_add_et_opinion);
        tv_name = (TextView) findViewById(R.id.revisit_add_tv_name);
        btn_save = (Button) findViewById(R.id.revisit_add_btn_save);

        tv_title.setText("会员回访记录");
        ibtn_back.setOnClickListener(this);
        tv_date.setOnClickListener(this);
        tv_way.setOnClickListener(this);
        tv_name.setOnClickListener(this);
        btn_save.setOnClickListener(this);

        // Must run before any click on the date field, because onClick uses the dialog and
        // calendar that setListener creates.
        setListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts while the activity is started, so picks posted by the helper dialogs
        // shown over it arrive here; events posted after onStop are not delivered to this screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {             //返回
            finish();

        } else if (id == R.id.revisit_add_tv_date) {   //日期
            // Resets the dialog to the stored date before showing it, so a dialog whose wheels
            // were moved and then dismissed opens again on the last confirmed pick.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

        } else if (id == R.id.revisit_add_tv_way) {    //回访方式
            // Both helper dialogs use the same fragment tag; their choice comes back through
            // onMessageEvent and is told apart by the event code, not by this click.
            FragmentHelpVisitWay fragmentHelpVisitWay = FragmentHelpVisitWay.newInstance(null,null);
            fragmentHelpVisitWay.show(getSupportFragmentManager(),"HelpDialog");

        } else if (id == R.id.revisit_add_tv_name) {   //回访人
            FragmentHelpSalesman fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null,"1");
            fragmentHelpSaleman.show(getSupportFragmentManager(),"HelpDialog");

        } else if (id == R.id.revisit_add_btn_save) {  //保存
            // Fields are checked in screen order and the first empty one stops the save with the
            // same toast, so no request is sent until all five hold text.
            String date = tv_date.getText().toString();
            if(TextUtils.isEmpty(date)){
                BaseTools.showToast(getApplicationContext(),"必填项不能为空！",Toast.LENGTH_SHORT);
                return;
            }
            // In this class the way and visitor text is set only by onMessageEvent, which stores
            // the matching id and name at the same time; the task sends those fields, not this
            // text.
            String way = tv_way.getText().toString();
            if(TextUtils.isEmpty(way)){
                BaseTools.showToast(getApplicationContext(),"必填项不能为空！",Toast.LENGTH_SHORT);
                return;
            }
            String content = et_content.getText().toString();
            if(TextUtils.isEmpty(content)){
                BaseTools.showToast(getApplicationContext(),"必填项不能为空！",Toast.LENGTH_SHORT);
                return;
            }
            String opinion = et_opinion.getText().toString();
            if(TextUtils.isEmpty(opinion)){
                BaseTools.showToast(getApplicationContext(),"必填项不能为空！",Toast.LENGTH_SHORT);
                return;
            }
            String name = tv_name.getText().toString();
            if(TextUtils.isEmpty(name)){
                BaseTools.showToast(getApplicationContext(),"必填项不能为空！",Toast.LENGTH_SHORT);
                return;
            }
            // Only date, content and opinion are passed, in this order, matching params[0] to
            // params[2] in doInBackground; way and visitor are read from the fields instead.
            new RevisitHistoryAddTask().execute(date,content,opinion);
        }
    }

    /**
     *  初始化  dataPicker
     */
    private void setListener(){
        // Starts at the current date and time; onDateSet later overwrites year, month and day.
        calendar  = Calendar.getInstance();
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so one is added, and month and day below 10 get a
                // leading zero: monthOfYear 2 and dayOfMonth 5 give a text ending in -03-05.
                tv_date.setText(new StringBuilder()
                        .append(year)
                        .append("-")
                        .append(monthOfYear + 1 > 9 ? monthOfYear + 1 : "0" + (monthOfYear + 1))
                        .append("-")
                        .append(dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth).toString());
                // Keeps the pick so the next click reopens the picker on it; MONTH stays
                // zero-based here, unlike the displayed text.
                calendar.set(Calendar.YEAR,year);
                calendar.set(Calendar.MONTH,monthOfYear);
                calendar.set(Calendar.DATE,dayOfMonth);
            }
        };
        datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     *  使用EventBus获取回传数据
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        // Indexes 0 and 2 are read before the code is checked, so every event received here, even
        // one that is ignored, needs at least three strings.
        String id = event.getStrings()[0];
        String name = event.getStrings()[2];
        int code = event.getCode();
        switch (code){
            // The salesman code carries the chosen visitor and the visit-way code the chosen visit
            // way. Other codes are ignored.
            case Constants.SALEMAN_HELP_CODE:             //回访人
                tv_name.setText(name);
                visitUserId = id;
                visitUserName = name;
                break;

            case Constants.VISITWAY_HELP_CODE:             //回访方式
                tv_way.setText(name);
                visitWayId = id;
                visitWayName = name;
                break;

            default:

                break;
        }
    }

    /**
     *  回访记录 添加
     *   参数： 回访时间、回访内容、会员建议
     */
    private class RevisitHistoryAddTask extends AsyncTask<String,Void,Boolean> {

        private LoadingDialog loadingDialog;
        /**
         * Server message for a non-200 reply; it stays null when the request or the parsing
         * throws, which selects the generic toast.
         */
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Builds the request envelope: requrl names the server action, bizparams.data
                // holds the bill with its head and companyBiz parts, and sysparams carries the
                // session values kept in MainActivity.
                JSONObject dataParams = new JSONObject();
                dataParams.put("reportCode","FromAndroid");
                dataParams.put("billType","MEMBER_VISIT");

                JSONObject headParams = new JSONObject();
                headParams.put("memberId",memberId);
                headParams.put("businessDate",params[0]);
                headParams.put("visitDesc",params[1]);
                headParams.put("custSuggest",params[2]);
                // Ids and names not yet picked are null, and Android's JSONObject.put with a null
                // value leaves the key out; the same holds for a null memberId.
                headParams.put("visitUserId",visitUserId);
                headParams.put("visitUserName",visitUserName);
                headParams.put("visitWayId",visitWayId);
                headParams.put("visitWayName",visitWayName);
                dataParams.put("head",headParams);

                JSONObject companyParams = new JSONObject();
                companyParams.put("companyId",MainActivity.companyId);
                companyParams.put("companyCode",MainActivity.gsdm);
                dataParams.put("companyBiz",companyParams);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm",MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data",dataParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "memberVisit/saveBill");
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);

                // Returns the reply body as a string on this background thread; any exception from
                // the call or from parsing the reply falls to the catch, which leads to false.
                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if(json.getInt("resultcode") == 200){
                   return true;
                }else{
                    // If the reply lacks resultmsg, getString throws, the catch runs and
                    // mResultMsg stays null, so the generic toast is shown.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground; the loading dialog is closed on both
            // outcomes before the result is handled.
            loadingDialog.dismiss();
            isLoading = false;
            if(result){
                // Result code 2, sent without data, tells the caller that a record was saved.
                setResult(2);
                finish();
            }else{
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(),"请求出错",Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
