/*
 * Confirms a login that was authorised by scanning a QR code. onCreate reads the scanned content
 * from the intent and a stored unionid. The login button starts ConfirmAuthorizeLoginTask, which
 * posts both values plus the current user and token from MainActivity to the qrConfirmLogin
 * endpoint. A progress dialog covers the request; on success the screen shows a toast and
 * finishes, and on failure it shows the server's message or a generic error. The close and cancel
 * controls simply go back.
 */
package com.dalvetra.salesassistant.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;

import org.json.JSONObject;

/**
 * 扫码授权登录页面
 */
public class AuthorizeLoginActivity extends BaseActivity {
	
	private String operateParam; // 扫码内容
	private String unionid; //微信id

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorize_login);

		TextView tv_close = (TextView) findViewById(R.id.authorize_login_tv_close);
		Button btn_login = (Button) findViewById(R.id.authorize_login_btn_login);
		Button btn_cancel = (Button) findViewById(R.id.authorize_login_btn_cancel);
		tv_close.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		operateParam = getIntent().getStringExtra("operateParam");
		// Loaded once at creation and sent as wxId with every confirm request.
		unionid = (String) SPUtils.get(this, "wx_unionid", "unionid", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.authorize_login_btn_cancel: 			//取消
		case R.id.authorize_login_tv_close: // 关闭按钮
			onBackPressed();
			break;
		case R.id.authorize_login_btn_login: // 登录
			// A null or empty scan result blocks the request, and the user is asked to scan again.
			if(TextUtils.isEmpty(operateParam)){
				BaseTools.showToast(getApplicationContext(), "扫码内容为空，请重新扫码", Toast.LENGTH_LONG);
			}else {
				showProgressDialog("正在登入......");
				new ConfirmAuthorizeLoginTask().execute(operateParam);
			}
			break;
		}
	}

	// 显示登录进度条
	private void showProgressDialog(String msg) {
		// The message is applied only when the dialog is created. Because the task nulls the
		// dialog when it finishes, the next login tap builds a fresh one with the new message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		}else if(!mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
	}

	private class ConfirmAuthorizeLoginTask extends AsyncTask<String, Void, Boolean> {

		private String mResultMsg;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject loginData = new JSONObject();
				// params[0] is the operateParam passed from onClick.
				loginData.put("operateParam", params[0]);
				loginData.put("bigGsdm", MainActivity.bigGsdm);
				loginData.put("userId", MainActivity.userId);
				loginData.put("wxId", unionid);
				loginData.put("token", MainActivity.token);

				JSONObject sysParams = new JSONObject();
				sysParams.put("bigGsdm", MainActivity.gsdm);
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);

				JSONObject bizParams = new JSONObject();
				bizParams.put("data", loginData);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "ext/qr/qrConfirmLogin");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);


				String response = OkHttpUtils.post(1, jsonObject.toString());
				// 解析数据
				JSONObject json = new JSONObject(response);
				// Only resultcode 200 counts as a confirmed login. Exceptions fall through to
				// false with no message, which gives the generic toast.
				if (json.getInt("resultcode") == 200) {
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
			// When cancelled, onPostExecute does not run, so the dialog is closed here instead.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(success){
				mProgressDialog.setMessage("登入成功......");
				BaseTools.showToast(getApplicationContext(), "登录成功", Toast.LENGTH_LONG);
				finish();
			}else {
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				}else {
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
			// The dialog is cancelled and nulled after either outcome, so a failed attempt can be
			// retried with a fresh dialog.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		}
	}
}
