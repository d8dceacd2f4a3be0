/*
 * Sets up crash reporting, leak detection and the QbSdk X5 web environment when the process
 * starts. Unless BaseTools.isOldErp() holds, it also counts started activities to tell when the
 * app goes to the background and comes back. On each return to the foreground it posts the saved
 * user's token to common/tokenKeepalive on a background thread. If the server answers with
 * Constants.RESULT_CODE_INVALID, it clears the stored preferences, shows the server's message and
 * opens LoginActivity. appCount and isRunInBackground are shared between the lifecycle callbacks,
 * back2App and leaveApp, all of which are called on the main thread.
 */
package com.dalvetra.salesassistant.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalvetra.salesassistant.BuildConfig;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.domain.User;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.Bugly;
import com.tencent.smtt.sdk.QbSdk;

import org.json.JSONObject;

public class MyApplication extends Application {

    public static final String APP_ID = "YOUR_BUGLY_APP_ID";

    /**
     * Number of activities that have passed onActivityStarted but not yet onActivityStopped; when
     * it falls back to 0 the app counts as backgrounded.
     */
    private int appCount;
    /**
     * Set by leaveApp when the count reaches 0 and cleared by back2App, so the token check runs
     * once per return to the foreground rather than on every activity start.
     */
    private boolean isRunInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        // ENVIRONMENT is "PROD" in this build, so Bugly is always initialised.
        if ("PROD".equals(BuildConfig.ENVIRONMENT)) {
            Bugly.init(getApplicationContext(), APP_ID, false);
        }
        // Everything below is skipped in LeakCanary's separate analyzer process, so the SDKs and
        // the lifecycle callback are set up only in the normal app process.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            // Both callbacks are empty, so the outcome of the X5 initialisation is not acted on
            // here.
            QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean arg0) {
                }

                @Override
                public void onCoreInitFinished() {
                }
            };
            QbSdk.initX5Environment(getApplicationContext(), cb);
            // Foreground and background tracking, and with it the token check, is registered only
            // when isOldErp() returns false.
            if (!BaseTools.isOldErp()) {
                initBackgroundCallBack();
            }
        }
    }

    /**
     * Counts starts against stops. Opening A and then B gives appCount 2, and stopping both brings
     * it to 0 and sets the background flag. The next start brings it to 1 and, because the flag is
     * set, calls back2App.
     */
    private void initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // On the very first start isRunInBackground is still false, so no token check runs
                // at launch.
                appCount++;
                if (isRunInBackground) {
                    //程序在前台
                    back2App(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                if (appCount == 0) {
                    //程序在后台
                    leaveApp(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Clears the flag first, so further starts while in the foreground queue no more checks, then
     * runs the keep-alive request with this activity as the one that launches the login screen.
     */
    private void back2App(Activity activity) {
        isRunInBackground=false;
        new GetTokenValidInfo(activity).execute();
    }

    /**
     * Only records the state; the token check waits for the next activity start.
     */
    private void leaveApp(Activity activity) {
        isRunInBackground=true;
    }

    /**
     * Returns true only when the stored profile exists, the request succeeds and the server
     * reports the invalid result code. An empty or missing profile, any other result code, or any
     * exception yields false, and onPostExecute then does nothing.
     */
    private class GetTokenValidInfo extends AsyncTask<String, Void, Boolean> {
        private User user;
        private int resultCode;
        /**
         * Filled only when the result code is the invalid one; used as the toast text.
         */
        private String mResultMsg;
        private Activity activity;


        public GetTokenValidInfo(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The "jsonInfo" entry of the private "user" preference file holds the logged-in
                // user as JSON, which GsonUtils turns back into a User.
                SharedPreferences sp=getSharedPreferences("user", Context.MODE_PRIVATE);
                String jsonStr=sp.getString("jsonInfo", null);
                if (!TextUtils.isEmpty(jsonStr)) {
                    user= GsonUtils.gsonToBean(jsonStr,User.class);
                    // sysparams identifies the session from the saved user's fields; platform is a
                    // fixed value.
                    JSONObject obj3 = new JSONObject();
                    obj3.put("bigGsdm", user.getBigGsdm());
                    obj3.put("gsdm", user.getGsdm());
                    obj3.put("platform", "003");
                    obj3.put("token", user.getToken());
                    obj3.put("userid", user.getId());

                    // Request envelope: requrl names the endpoint, sysparams carries the session
                    // fields and bizparams is empty for this call.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requrl", "common/tokenKeepalive");
                    jsonObject.put("sysparams", obj3);
                    jsonObject.put("bizparams", new JSONObject());
                    // A blocking network call, which is allowed here because doInBackground runs
                    // off the main thread.
                    String response = OkHttpUtils.post(1, jsonObject.toString());
                    JSONObject json = new JSONObject(response);
                    resultCode = json.getInt("resultcode");
                    if (resultCode == Constants.RESULT_CODE_INVALID){
                        mResultMsg = json.getString("resultmsg");
                        return true;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, where Toast and startActivity are allowed; both
            // SPUtils.clear calls finish before the login screen is launched from the activity
            // that triggered the check.
            if (success){
                SPUtils.clear(getApplicationContext(), "user");
                SPUtils.clear(getApplicationContext());
                Toast.makeText(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG).show();
                Intent it = new Intent(activity, LoginActivity.class);
                // If LoginActivity is already in the task, the activities above it are closed
                // instead of a second copy being stacked on top.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(it);
            }
        }
    }
}
