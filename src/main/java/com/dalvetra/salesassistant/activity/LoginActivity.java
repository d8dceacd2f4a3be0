/*
 * Runs the login screen: it restores saved credentials, gates entry behind a privacy dialog whose
 * answer is stored per app version, and signs the user in before handing a User to MainActivity. A
 * click validates input through IsDataEmpty. On the new-version path it may first request a WeChat
 * authorization code, exchange it for a unionid in GetUnionIdTask, fetch per-account host settings
 * in RequestConfigTask, and finally post the credentials in UserLoginTask. The tasks chain through
 * onPostExecute on the UI thread and share mProgressDialog, mAuthTask, unionid and nickname.
 */
package com.dalvetra.salesassistant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.BuildConfig;
import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.UnionInfo;
import com.dalvetra.salesassistant.domain.User;
import com.dalvetra.salesassistant.util.AppUtil;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.PrivacyDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Implements the radio-group listener so the old/new version choice updates isOldErp, which the
 * click handler and the login task both read.
 */
public class LoginActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private EditText et_account, et_username, et_pwd;
    /**
     * Non-null while a UserLoginTask runs; IsDataEmpty treats a non-null value as a reason to
     * stop, which blocks a second concurrent login, and the task's onPostExecute and onCancelled
     * reset it.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * One dialog shared by all three tasks; showProgressDialog creates it lazily, and each failure
     * or finish path cancels it and sets it back to null so the next call builds a fresh one with
     * the new message.
     */
    private ProgressDialog mProgressDialog;
    private SharedPreferences sp;
    /**
     * Set by onCheckedChanged; chooses between the direct login and the config/WeChat chain, and
     * is copied into MainActivity.isOldErp and saved with the credentials.
     */
    private boolean isOldErp;
    /**
     * Filled by the WeChat unionid step or from the wx_unionid preferences, and sent with the
     * login request together with nickname.
     */
    private String unionid;
    private String nickname;
    private IWXAPI iwxapi;
    /**
     * Preference file for the privacy notice; SP_PRIVACY holds whether the terms were accepted and
     * SP_VERSION_CODE the app version code at which the dialog was last answered.
     */
    private final static String USER_NOTICE = "user_notice";

    private String SP_PRIVACY = "sp_privacy";
    private String SP_VERSION_CODE = "sp_version_code";

    /**
     * versionCode is the stored code and currentVersionCode the installed one; check compares them
     * so a new app version shows the dialog again.
     */
    private long versionCode;
    private long currentVersionCode;
    private boolean isCheckPrivacy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the window draws no default background behind the
        // layout.
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
        // On API 21 and above the layout extends under a transparent status bar; older versions
        // keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_login);
        et_account = (EditText) findViewById(R.id.login_et_account);
        et_username = (EditText) findViewById(R.id.login_et_username);
        et_pwd = (EditText) findViewById(R.id.login_et_pwd);
        Button btn_login = (Button) findViewById(R.id.login_btn_login);
        RadioGroup rdg_version = (RadioGroup) findViewById(R.id.login_rgp_version);
        btn_login.setOnClickListener(this);
        // The listener is attached before the saved version is checked below, so that check fires
        // onCheckedChanged and sets the field isOldErp; the local isOldErp read from preferences
        // only decides which button to check.
        rdg_version.setOnCheckedChangeListener(this);

        // The user preferences hold the last successful login: credentials, the isLogin flag, the
        // version choice and the raw user JSON under jsonInfo.
        sp = getSharedPreferences("user", MODE_PRIVATE);
        String account = sp.getString("account", "");
        String username = sp.getString("username", "");
        String password = sp.getString("password", "");
        boolean isLogin = sp.getBoolean("isLogin", false);
        boolean isOldErp = sp.getBoolean("isOldErp", false);

        et_account.setText(account);
        et_username.setText(username);
        et_pwd.setText(password);
        if (isOldErp) {
            rdg_version.check(R.id.login_rbtn_old_version);
        } else {
            rdg_version.check(R.id.login_rbtn_new_version);
        }

        //填充IWXAPI对象
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        //注册已注册到微信
        iwxapi.registerApp("YOUR_WX_APP_ID");

        // Runs after the fields are filled and may finish this activity straight into
        // MainActivity.
        check(account, username, password, isLogin, isOldErp);
    }

    /**
     * 获取缓存的用户信息,供下次登录时免密码直接跳转到MainActivity
     */
    private void getCacheUserInfo(String account, String username, String password, boolean isLogin, boolean isOldErp) {
        // Auto-login needs the isLogin flag and non-empty account, username and password, plus
        // stored user JSON; if any is missing the screen stays open with the fields prefilled.
        if (isLogin && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            String jsonStr = sp.getString("jsonInfo", null);
            if (!TextUtils.isEmpty(jsonStr)) {
                // The static flag is set before MainActivity starts so it sees the same version
                // choice as the saved login.
                MainActivity.isOldErp = isOldErp;
                User user = GsonUtils.gsonToBean(jsonStr, User.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                Intent it = new Intent(getApplicationContext(), MainActivity.class);
                it.putExtra("login", bundle);
                startActivity(it);
                finish();
            }
        }
    }

    /**
     * 登录
     */
    @Override
    public void onClick(View v) {
        // In the DEV build the click skips the network check and the WeChat step: the old version
        // logs in directly, the new version goes straight to fetching host configs, and
        // attemptLogin still checks the fields later.
        if (BuildConfig.ENVIRONMENT.equals("DEV")) {  //用户提交基于调试模式
            if (isOldErp) {
                attemptLogin();
            } else {
                initLoginConfigs();
            }
        } else {  //用户提交基于发布模式
            // is() returns true when the click must stop: no network, a login already running, or
            // an empty field.
            IsDataEmpty isDataEmpty = new IsDataEmpty().invoke();
            if (!isDataEmpty.is()) {
                if (isOldErp) {
                    attemptLogin();
                } else {
                    String account = isDataEmpty.getAccount();
                    String username = isDataEmpty.getUsername();
                    unionid = (String) SPUtils.get(this, "wx_unionid", "unionid", "");
                    nickname = (String) SPUtils.get(this, "wx_unionid", "nickname", "");
                    String spAccount = (String) SPUtils.get(this, "wx_unionid", "account", "");
                    String spUsername = (String) SPUtils.get(this, "wx_unionid", "username", "");
                    // A fresh WeChat authorization is requested when no unionid is stored or when
                    // the stored one was saved for a different account or username; e.g. saved
                    // account A with typed account B forces a new request even though a unionid
                    // exists.
                    if (TextUtils.isEmpty(unionid) || !account.equals(spAccount) || !username.equals(spUsername)) {
                        if (!iwxapi.isWXAppInstalled()) {
                            Toast.makeText(this, "请先安装微信！", Toast.LENGTH_SHORT).show();
                        } else {//已安装微信
                            // The authorization result is not handled here; login continues in
                            // onNewIntent once an intent carrying a wx_code extra reaches this
                            // activity.
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_demo_test";
                            iwxapi.sendReq(req);
                        }
                    } else {
                        // The stored unionid and nickname already match the typed account and
                        // username, so the WeChat step is skipped.
                        initLoginConfigs();
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent);
        String wxCode = intent.getStringExtra("wx_code");
        // Intents without a wx_code extra are ignored and show no dialog.
        if (!TextUtils.isEmpty(wxCode)) {
            showProgressDialog("正在登入......");
            new GetUnionIdTask().execute(wxCode);
        }
    }

    /**
     * 获取unionID
     */
    private class GetUnionIdTask extends AsyncTask<String, Void, Boolean> {
        private UnionInfo unionInfo;
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(String... args) {
            // Sends the code as accessCode; a response with resultcode 200 carries the fields
            // under returndata.data, any other code leaves resultmsg for the toast. Exceptions
            // fall through to false with mResultMsg still null.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("accessCode", args[0]);
                String response = OkHttpUtils.post(2, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    unionInfo = GsonUtils.gsonToBean(obj.toString(), UnionInfo.class);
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
        protected void onPostExecute(final Boolean success) {
            // The unionid is saved with the account and username typed at this moment, which is
            // what onClick compares against next time to decide whether WeChat can be skipped.
            if (success) {
                String account = et_account.getText().toString();
                String username = et_username.getText().toString();
                unionid = unionInfo.getUnionid();
                nickname = unionInfo.getNickname();
                SPUtils.put(LoginActivity.this, "wx_unionid", "unionid", unionInfo.getUnionid());
                SPUtils.put(LoginActivity.this, "wx_unionid", "nickname", unionInfo.getNickname());
                SPUtils.put(LoginActivity.this, "wx_unionid", "headimgurl", unionInfo.getHeadimgurl());
                SPUtils.put(LoginActivity.this, "wx_unionid", "account", account);
                SPUtils.put(LoginActivity.this, "wx_unionid", "username", username);
                // The dialog stays up; since showProgressDialog only reshows an existing dialog,
                // it keeps the message set in onNewIntent.
                initLoginConfigs();
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                // A null message means the request threw or returned unusable data, so a generic
                // short toast is shown; a server message gets a long toast.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only closes the dialog; no toast is shown.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }


    /**
     * 判断数据是否为空
     */
    private class IsDataEmpty {
        /**
         * True means the login must not proceed; account, username and password stay null when
         * invoke stops at the network or running-task check.
         */
        private boolean myResult;
        private String account;
        private String username;
        private String password;

        boolean is() {
            return myResult;
        }

        public String getAccount() {
            return account;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Checks run in order and the first failure wins: network, a running UserLoginTask, then
         * account, username and password, focusing the first empty field. Returns this so callers
         * can chain new IsDataEmpty().invoke().
         */
        public IsDataEmpty invoke() {
            boolean hasNetwork = BaseTools.isNetworkAvailable(LoginActivity.this);
            if (!hasNetwork) {
                BaseTools.showToast(LoginActivity.this, "网络已断开,请开启网络", Toast.LENGTH_LONG);
                myResult = true;
                return this;
            }
            // A running login is turned away silently, without a toast.
            if (mAuthTask != null) {
                myResult = true;
                return this;
            }
            account = et_account.getText().toString();
            username = et_username.getText().toString();
            password = et_pwd.getText().toString();
            if (TextUtils.isEmpty(account)) {
                et_account.requestFocus();
                BaseTools.showToast(getApplicationContext(), "请输入账号", Toast.LENGTH_SHORT);
                myResult = true;
            } else if (TextUtils.isEmpty(username)) {
                et_username.requestFocus();
                BaseTools.showToast(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT);
                myResult = true;
            } else if (TextUtils.isEmpty(password)) {
                et_pwd.requestFocus();
                BaseTools.showToast(getApplicationContext(), "请输入登录密码", Toast.LENGTH_SHORT);
                myResult = true;
            } else {
                myResult = false;
            }
            return this;
        }
    }

    private void attemptLogin() {
        // Validates again even when reached from RequestConfigTask, so fields cleared in the
        // meantime stop the login here.
        IsDataEmpty isDataEmpty = new IsDataEmpty().invoke();
        if (isDataEmpty.is()) return;
        String account = isDataEmpty.getAccount();
        String username = isDataEmpty.getUsername();
        String password = isDataEmpty.getPassword();
        showProgressDialog("正在登入......");
        // mAuthTask is set before execute so a second click during the request is rejected by
        // IsDataEmpty.
        mAuthTask = new UserLoginTask(account, username, password);
        mAuthTask.execute((Void) null);
    }

    private void showProgressDialog(String msg) {
        // Builds the dialog only once; if it already exists the message passed here is ignored and
        // it is only reshown when hidden. The user cannot dismiss it, so every path must cancel
        // it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        } else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * 新旧版的选择block
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Any other id leaves isOldErp unchanged.
        switch (checkedId) {
            case R.id.login_rbtn_new_version:
                isOldErp = false;
                break;
            case R.id.login_rbtn_old_version:
                isOldErp = true;
                break;
        }
    }

    private void initLoginConfigs() {
        // Host settings are fetched before every new-version login so the endpoints follow the
        // typed account.
        showProgressDialog("正在登录......");
        new RequestConfigTask().execute();
    }

    private class RequestConfigTask extends AsyncTask<String, Void, Boolean> {
        private HashMap<String, String> configs = new HashMap<>();
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // On resultcode 200 each key of returndata.data is copied as a string into
                // configs; any other code keeps resultmsg.
                String response = OkHttpUtils.get("https://erp.example/sales_assistant/common/getDomainConfigs");
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    Iterator<String> iterator = obj.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = obj.getString(key);
                        configs.put(key, value);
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
        protected void onPostExecute(final Boolean success) {
            // Does nothing further when BaseTools.isViewActive reports the activity inactive.
            if (!BaseTools.isViewActive(LoginActivity.this)) return;
            if (success) {
                String account = et_account.getText().toString();
                // The host string is looked up by the account typed now. A value "a,b" sets prefix
                // a and upload host b; "a" gives prefix a and a null upload host; "a," also gives
                // length 1 because split drops trailing empty strings. An account with no entry
                // falls back to the default prefix.
                String host = configs.get(account);
                if (!TextUtils.isEmpty(host)) {
                    String[] split = host.split(",");
                    if (split.length >= 2) {
                        Constants.HOST_DYNAMIC_PREFIX = split[0];
                        Constants.UPLOAD_HOST = split[1];
                    } else {
                        Constants.HOST_DYNAMIC_PREFIX = split[0];
                        Constants.UPLOAD_HOST = null;
                    }
                } else {
                    Constants.HOST_DYNAMIC_PREFIX = "https://erp.example/sales_assistant/";
                    Constants.UPLOAD_HOST = null;
                }
                // The prefix is always persisted, while the upload host is written only when
                // non-empty, so an earlier stored upload host remains when the new one is null.
                SPUtils.put(LoginActivity.this, "wx_unionid", "host_dynamic_prefix", Constants.HOST_DYNAMIC_PREFIX);
                if (!TextUtils.isEmpty(Constants.UPLOAD_HOST)) {
                    SPUtils.put(LoginActivity.this, "wx_unionid", "host_upload_attachment", Constants.UPLOAD_HOST);
                }
                // attemptLogin reuses the dialog already shown and runs the final request.
                attemptLogin();
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    /**
     * 登录的请求
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mAccount;
        private final String mUsername;
        private final String mPassword;
        private Bundle mBundle = null;
        private String mResultMsg;
        /**
         * Raw user JSON kept so onPostExecute can store it as jsonInfo for the next auto-login.
         */
        private JSONObject obj;

        UserLoginTask(String account, String username, String password) {
            mAccount = account;
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // The static flag is written on the background thread before the request, so
                // MainActivity reads the choice in force when this login started.
                MainActivity.isOldErp = isOldErp;
                JSONObject jsonObject = new JSONObject();
                // The account is sent under both gsdm and companyId; unionid and nickname are
                // whatever the WeChat step or the saved preferences last supplied.
                jsonObject.put("gsdm", mAccount);
                jsonObject.put("companyId", mAccount);
                jsonObject.put("loginName", mUsername);
                jsonObject.put("password", mPassword);
                jsonObject.put("platform", "003");
                jsonObject.put("wxOpenId", unionid);
                jsonObject.put("wxName", nickname);
                String response = OkHttpUtils.post(0, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // On 200 the user is built from returndata.data and packed into the bundle
                // MainActivity receives under the login extra.
                if (resultCode == 200) {
                    obj = json.getJSONObject("returndata").getJSONObject("data");
                    mBundle = new Bundle();
                    User user = GsonUtils.gsonToBean(obj.toString(), User.class);
                    mBundle.putSerializable("user", user);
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
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt is allowed whether this one succeeded or failed.
            mAuthTask = null;
            if (success) {
                Intent it = new Intent(getApplicationContext(), MainActivity.class);
                it.putExtra("login", mBundle);
                startActivity(it);
                finish();
                mProgressDialog.setMessage("登入成功......");
                // Saves credentials, the login flag, the version choice and the user JSON for
                // getCacheUserInfo on the next launch; commit writes synchronously.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("account", mAccount);
                editor.putString("username", mUsername);
                editor.putString("password", mPassword);
                editor.putBoolean("isLogin", true);
                editor.putBoolean("isOldErp", isOldErp);
                if (obj != null) {
                    editor.putString("jsonInfo", obj.toString());
                }
                editor.commit();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
                // Focus returns to the password field after a failed login.
                et_pwd.requestFocus();
            }
            // Runs for both outcomes, so the shared dialog is closed and reset here.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Decides at startup between the cached auto-login and the privacy dialog.
     */
    private void check(String account, String username, String password, boolean isLogin, boolean isOldErp) {
        //获取当前版本号
        currentVersionCode = AppUtil.getAppVersionCode(this);
        //获取SpUtils保存的版本号
        versionCode = (long) SPUtils.get(this, USER_NOTICE, SP_VERSION_CODE, (long) 0);
        // A missing stored code reads as 0 and the accepted flag as false, so a first launch
        // always shows the dialog; it also returns when the installed code differs, e.g. stored 5
        // and installed 6 even after acceptance.
        isCheckPrivacy = (boolean) SPUtils.get(this, USER_NOTICE, SP_PRIVACY, false);
        // 判断版本号是否一致 如果软件版本号变化了则需要重新选择
        if (isCheckPrivacy && versionCode == currentVersionCode) {
            getCacheUserInfo(account, username, password, isLogin, isOldErp);
        } else {
            // Accepting the dialog triggers no auto-login; the user continues with the login
            // button.
            showPrivacy();
        }
    }

    private void showPrivacy() {
        final PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tv_privacy_tips = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
        TextView btn_exit = (TextView) dialog.findViewById(R.id.btn_exit);
        TextView btn_enter = (TextView) dialog.findViewById(R.id.btn_enter);

        dialog.show();
        String string = getResources().getString(R.string.privacy_tips);
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        String key2 = getResources().getString(R.string.privacy_tips_key2);

        // Each key phrase is located inside the tips text, and the color, size and click spans
        // below all cover the same range, from its start to start plus the key length.
        int start1 = string.indexOf(key1);
        int start2 = string.indexOf(key2);

        SpannableString spannedString = new SpannableString(string);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_text_color));
        spannedString.setSpan(colorSpan1, start1, start1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_text_color));
        spannedString.setSpan(colorSpan2, start2, start2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // 设置字体大小，true表示字体大小以dip为单位，false代表以px为单位
        AbsoluteSizeSpan sizeSpan1 = new AbsoluteSizeSpan(17, true);
        spannedString.setSpan(sizeSpan1, start1, start1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(17, true);
        spannedString.setSpan(sizeSpan2, start2, start2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Tapping the first phrase opens TermsActivity and the second PrivacyPolicyActivity;
        // updateDrawState only turns off the underline, so the blue from the color span stays.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, TermsActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannedString.setSpan(clickableSpan1, start1, start1 + key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannedString.setSpan(clickableSpan2, start2, start2 + key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // hides the press color.
        tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
        tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privacy_tips.setText(spannedString);

        Display display = this.getWindowManager().getDefaultDisplay();//获取屏幕大小
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is sized to 80 percent of the screen width, e.g. 1080 px gives 864.
        int width_d = display.getWidth();//获取宽度
        double width_d1 = width_d * 0.8;//按比例设置宽度
        params.width = (int) width_d1;
        dialog.getWindow().setAttributes(params);

        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining records the current version and false, then closes the screen, so the
                // dialog returns on the next launch.
                dialog.dismiss();
                SPUtils.put(LoginActivity.this, USER_NOTICE, SP_VERSION_CODE, currentVersionCode);
                SPUtils.put(LoginActivity.this, USER_NOTICE, SP_PRIVACY, false);
                finish();
            }
        });
        btn_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting records the current version and true, so the dialog stays hidden until
                // the version code changes.
                dialog.dismiss();
                SPUtils.put(LoginActivity.this, USER_NOTICE, SP_VERSION_CODE, currentVersionCode);
                SPUtils.put(LoginActivity.this, USER_NOTICE, SP_PRIVACY, true);
            }
        });
    }
}
