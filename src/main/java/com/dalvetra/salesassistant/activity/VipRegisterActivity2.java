/*
 * Registers a new member from a form. Company and salesman start from the logged-in session and
 * can be changed through help dialogs, whose choices arrive as EventBus events in onMessageEvent
 * while the activity is started. Pressing register checks the name and mobile, copies the inputs
 * into fields, and runs VipRegisterTask, which posts them to member/saveBill and reads back the
 * saved member. If the Intent's fromOrdering flag is set, the result goes straight back to the
 * caller. Otherwise a success dialog lets the user either return or open VipInfoActivity for the
 * new member.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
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
 * 会员注册
 */
public class VipRegisterActivity2 extends BaseActivity {

    private static final String TAG = "info-vipregister-->>>";

    private Dialog successDialog;

    /**
     * These start as the session's company and user from MainActivity statics and are replaced
     * when a help dialog reports a choice. They are sent as companyId, companyCode and salesId.
     */
    private String companyId;
    private String companyCode;
    private String salesId;
    private String cardNo;
    private String name;
    private String mobilePhone;
    /**
     * -1 means no sex has been chosen, and the request then leaves out the sex key. onClick sets 1
     * for the man button and 0 for the woman button.
     */
    private int sex = -1;
    private String weixin;
    private String qq;
    private String birthday;
    private String remark;

    /**
     * Filled on the background thread from the server's saved record. They are read in
     * onPostExecute and the success dialog, which run only after the task completes.
     */
    private String billId;
    private String memberName;
    private String memberMobile;
    private String memberId;

    private EditText et_card_no;
    private TextView et_name;
    private TextView et_mobile;
    private EditText et_wechat;
    private EditText et_qq;
    private EditText et_remark;
    private TextView tv_company;
    private TextView tv_saleman;
    private TextView tv_birthday;
    private RadioGroup rdg_sex;
    /**
     * Holds the last picked birthday so the picker reopens on it. Before any pick it holds the
     * current date from Calendar.getInstance.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener dateListener;

    // 是否是从开单操作过来的
    private boolean fromOrdering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_register2);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        Button btn_register = (Button) findViewById(R.id.vip_register_btn_register);
        Button btn_sameWx = (Button) findViewById(R.id.vip_register_btn_samewx);
        tv_company = (TextView) findViewById(R.id.vip_register_tv_company);
        tv_saleman = (TextView) findViewById(R.id.vip_register_tv_saleman);
        // Name and mobile are handled only as TextView, since their text is the only thing read
        // from them.
        et_name = (TextView) findViewById(R.id.vip_register_et_name);
        et_mobile = (TextView) findViewById(R.id.vip_register_et_mobile);
        et_wechat = (EditText) findViewById(R.id.vip_register_et_wechat);
        et_qq = (EditText) findViewById(R.id.vip_register_et_qq);
        tv_birthday = (TextView) findViewById(R.id.vip_register_tv_birthday);
        et_card_no = (EditText) findViewById(R.id.vip_register_et_card_no);
        et_remark = (EditText) findViewById(R.id.vip_register_et_remark);
        rdg_sex = (RadioGroup) findViewById(R.id.vip_register_rdg_sex);

        ibtn_back.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        btn_sameWx.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_saleman.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);

        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        salesId = MainActivity.userId;

        tv_title.setText("会员注册");
        tv_company.setText(MainActivity.companyName);
        tv_saleman.setText(MainActivity.realName);

        // 日期选择

        setListener();

        // This flag is only consulted once registration succeeds, to decide between returning a
        // result and showing the dialog.
        fromOrdering = getIntent().getBooleanExtra("fromOrdering",false);

    }

    /**
     * Events posted while the activity is stopped are not delivered to onMessageEvent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 当acitivty启动的时候注册此activity到eventbus中
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 当activity停止的时候将此activity从eventbus中注销掉
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                this.finish();
                break;
            case R.id.vip_register_btn_samewx:
                // Copies the mobile text as typed, spaces included. The spaces are stripped from
                // WeChat later, when register is pressed.
                et_wechat.setText(et_mobile.getText().toString());
                break;
            case R.id.vip_register_btn_register:
                // A failed check breaks out of the switch after the toast, so no request is sent.
                name = et_name.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(name)) {
                    BaseTools.showToast(getApplicationContext(), "请输入姓名", Toast.LENGTH_SHORT);
                    break;
                }

                mobilePhone = et_mobile.getText().toString().replace(" ", "");
                if (!BaseTools.isMobileNO(mobilePhone)) {
                    BaseTools.showToast(getApplicationContext(), "请输入正确格式的手机号", Toast.LENGTH_SHORT);
                    break;
                }

                // If no button is checked, sex keeps whatever value it had. That is -1 at first,
                // so the key is omitted, but an earlier choice carries over to a later press.
                if (rdg_sex.getCheckedRadioButtonId() == R.id.vip_register_rbtn_sex_man) {
                    sex = 1;
                } else if (rdg_sex.getCheckedRadioButtonId() == R.id.vip_register_rbtn_sex_woman) {
                    sex = 0;
                }
                weixin = et_wechat.getText().toString().replace(" ", "");
                qq = et_qq.getText().toString().replace(" ", "");
                birthday = tv_birthday.getText().toString().replace(" ", "");
                cardNo = et_card_no.getText().toString().replace(" ", "");
                // Unlike the other fields, remark keeps its spaces.
                remark = et_remark.getText().toString();

                // A fresh task is made on every press, because an AsyncTask instance can only be
                // executed once.
                new VipRegisterTask().execute();
                break;
            case R.id.vip_register_tv_company:
                // Both help dialogs report the chosen row back through EventBus to onMessageEvent
                // rather than through a return value.
                FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.vip_register_tv_saleman:
                FragmentHelpSalesman fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null, "1");
                fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.vip_register_tv_birthday:
                // Moves the reused picker to the stored date before showing it.
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
        }
    }

    /**
     * 注册会员
     */
    private class VipRegisterTask extends AsyncTask<String, Void, Boolean> {

        /**
         * This is set only when the server answers with a resultcode other than 200. After an
         * exception it stays null, which leads onPostExecute to the generic toast.
         */
        private String mResultMsg;

        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request nests as requrl, bizparams.data{reportCode, head: member fields},
                // and sysparams: session identity from MainActivity.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");

                // 保存会员时字段 fromSource 值为"APP"
                JSONObject obj4 = new JSONObject();
                obj4.put("companyId", companyId);
                obj4.put("companyCode", companyCode);
                obj4.put("salesId", salesId);
                obj4.put("name", name);
                if (sex != -1) {
                    obj4.put("sex", sex);
                }
                obj4.put("mobilePhone", mobilePhone);
                obj4.put("weixin", weixin);
                obj4.put("qq", qq);
                obj4.put("birthday", birthday);
                obj4.put("cardNo", cardNo);
                obj4.put("remark", remark);
                obj4.put("fromSource", "APP");

                obj1.put("head",obj4);

                JSONObject obj3 = new JSONObject();
                // bigGsdm and gsdm both carry MainActivity.gsdm, alongside the session token and
                // userid.
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "member/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A blocking call, which is allowed here because doInBackground runs off the main
                // thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                // On 200 the member is read from returndata.data.head. A missing key throws
                // JSONException, which is caught below, so the task returns false with no message
                // and the user sees "请求出错".
                if (json.getInt("resultcode") == 200) {
                    JSONObject object = json.getJSONObject("returndata");
                    JSONObject object1 = object.getJSONObject("data");
                    JSONObject object2 = object1.getJSONObject("head");
                    billId = object2.getString("billId");
                    memberName = object2.getString("name");
                    memberMobile = object2.getString("mobilePhone");
                    memberId = object2.getString("id");
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for a non-200 reply and for any exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The loading dialog is dismissed on every outcome before the result is handled.
            loadingDialog.dismiss();
            if (success) {
                if (fromOrdering){
                    Intent it = new Intent();
                    it.putExtra("memberName", memberName);
                    it.putExtra("mobilePhone", memberMobile);
                    it.putExtra("memberId", memberId);
                    // Result code 1 carries the member's name, mobile and id back to the ordering
                    // caller, which started this screen for a result.
                    setResult(1,it);
                    finish();
                }else{
                    showSucceededDialog();
                }
            } else {
                // The server's own message is shown for a longer time. The generic fallback is
                // shown briefly.
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(),
                            "请求出错", Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),
                            mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void setListener() {
        calendar = Calendar.getInstance();
        dateListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // month is zero-based, so one is added, and values below 10 get a leading
                        // zero. For example, month 2 and day 5 produce "-03-05".
                        tv_birthday.setText(year + "-" +
                                (month + 1 > 9 ? month + 1 : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                        // Stored so the next picker opening starts on the chosen date.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                    }
                };
        datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * 接收到eventbus分发过来的消息，事件处理
     * 1.设置公司名称
     * 2.设置业务员名称
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Both event codes read indices 0 and 2 before switching, so every MessageEvent must carry
        // at least three strings or this throws. A company pick uses index 1 as the code.
        String id = messageEvent.getStrings()[0];
        String name = messageEvent.getStrings()[2];

        switch (messageEvent.getCode()) {
            case Constants.COMPANY_HELP_CODE:
                // Index 2 is the same value already held in name, shown as the company name.
                tv_company.setText(messageEvent.getStrings()[2]);
                companyId = id;
                companyCode = messageEvent.getStrings()[1];
                break;
            case Constants.SALEMAN_HELP_CODE:
                tv_saleman.setText(name);
                salesId = id;
                break;
            default:
                break;
        }
    }

    /**
     * 显示成功提示对话框
     */
    private void showSucceededDialog() {
        // The dialog is created once and reused. setContentView is called after show, and the
        // button lookups below depend on that content already being set.
        if (successDialog == null) {
            successDialog = new Dialog(this, R.style.dialog_normal);
        }
        // Both settings stop the dialog closing until a button is pressed.
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_success_prompt);

        Button btn_left = (Button) successDialog.findViewById(R.id.dlg_success_btn_left);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_success_btn_right);

        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // This sets result code 1 without extras, so the caller gets no member fields this
                // way.
                setResult(1);
                finish();
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // VipInfoActivity is given no labelIds or labelNames extras here, so those fields
                // are null on that page.
                finish();
                Intent it = new Intent(VipRegisterActivity2.this, VipInfoActivity.class);
                it.putExtra("billId", billId);
                it.putExtra("memberName", memberName);
                it.putExtra("mobilePhone", memberMobile);
                it.putExtra("memberId", memberId);
                startActivity(it);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still on screen so its window is not left attached to a destroyed
        // activity.
        if (successDialog != null && successDialog.isShowing()){
            successDialog.dismiss();
        }
    }
}
