/*
 * Lets the logged-in user change the password. onClick checks the three fields and starts
 * PwdModifyTask with the old and new values. The task posts them with the session's user id, login
 * name and token. On success it saves the new password locally and closes the screen; on failure
 * it shows the server's message or a generic error.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import org.json.JSONObject;

/**
 *  修改登录密码：原密码、新密码、确认新密码
 */
public class UserPwdModifyActivity extends BaseActivity {

    private EditText et_old, et_new, et_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pwd_modify);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        et_old = (EditText) findViewById(R.id.pwd_modify_et_old);
        et_new = (EditText) findViewById(R.id.pwd_modify_et_new);
        et_confirm = (EditText) findViewById(R.id.pwd_modify_et_confirm);
        Button btn_commit = (Button) findViewById(R.id.pwd_modify_btn_commit);

        tv_title.setText("修改密码");
        ibtn_back.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {             //返回
            finish();

        } else if (id == R.id.pwd_modify_btn_commit) { //确定
            // The fields are read exactly as typed, with no trimming, so leading or trailing
            // spaces become part of the password.
            String oldPwd = et_old.getText().toString();
            String newPwd = et_new.getText().toString();
            String confirmPwd = et_confirm.getText().toString();
            // The checks run in this order and stop at the first failure. An empty confirmation
            // with a non-empty new password fails the equality check below.
            if (TextUtils.isEmpty(oldPwd)) {
                BaseTools.showToast(getApplicationContext(), "请输入原密码", Toast.LENGTH_SHORT);
                return;
            }
            if (TextUtils.isEmpty(newPwd)) {
                BaseTools.showToast(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT);
                return;
            }
            if (!newPwd.equals(confirmPwd)) {
                BaseTools.showToast(getApplicationContext(), "两次输入的新密码不一致", Toast.LENGTH_SHORT);
                return;
            }
            // Argument order matters: doInBackground reads index 0 as the old password and index 1
            // as the new one.
            new PwdModifyTask().execute(oldPwd, newPwd);
        }
    }

    /**
     *  修改密码
     *   参数： 原密码、新密码
     */
    private class PwdModifyTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Kept from the background parameters so onPostExecute can store the same value that was
         * sent to the server.
         */
        private String newPwd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            newPwd = params[1];
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("userId", MainActivity.userId);
                dataParams.put("loginName", MainActivity.loginName);
                dataParams.put("oldPassword", params[0]);
                dataParams.put("newPassword", params[1]);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/modifyPwd");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // 200 is the only success; otherwise resultmsg (e.g. a wrong old password) is shown.
                if (json.getInt("resultcode") == 200) {
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network and JSON failures end here and leave mResultMsg null, which selects the
                // generic error toast in onPostExecute.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed first on both outcomes, so a failure never leaves it on
            // screen.
            loadingDialog.dismiss();
            if (result) {
                // The login screen fills in the saved password, so it follows the change.
                SPUtils.put(getApplicationContext(), "user", "password", newPwd);
                BaseTools.showToast(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT);
                // The screen closes only on success, so after an error the user can correct the
                // fields and submit again.
                finish();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }

}
