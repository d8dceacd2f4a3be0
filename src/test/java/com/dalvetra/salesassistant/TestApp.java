package com.dalvetra.salesassistant;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalvetra.erpserver.ErpServer;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.util.MenuUtils;
import com.dalvetra.salesassistant.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What every test needs to reach a screen as the app reaches it: the stand-in ERP server (once per
 * JVM, the app pointed at it by erp.server), waiting for AsyncTask answers, a real login through
 * LoginActivity (old ERP: account, user, password; new ERP: the WeChat reply, unionid, domain
 * configs, login) and opening a menu entry or the next started screen.
 */
public final class TestApp {
    /** A store clerk of the seed who may log in in both modes. */
    public static final String ACCOUNT = "DV01", USER = "zhangsan", PASSWORD = "123456";

    private static ErpServer server;
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();
    /** The app's AsyncTasks not ended yet; they run one after another, as execute() runs them. */
    private static final AtomicInteger TASKS = new AtomicInteger();
    private static final Executor COUNTED = task -> {
        TASKS.incrementAndGet();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                TASKS.decrementAndGet();
            }
        });
    };

    private TestApp() {
    }

    /** Begins the stand-in on 127.0.0.1 (a free port) once per JVM and sets erp.server to it. */
    public static synchronized String server() {
        if (server == null) {
            server = ErpServer.start(0);
            System.setProperty("erp.server", server.baseUrl());
        }
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        return server.baseUrl();
    }

    /**
     * Idles the main looper (the clock moves on with it) until the condition holds; fails after 15 s.
     * A running task's background work ends first: many screens add rows from doInBackground and
     * notify in onPostExecute, and a layout pass in between finds the adapter changed unannounced.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        while (true) {
            tasksEnd(end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            sleep(10);
        }
    }

    /**
     * setup() as Robolectric does it, but the first layout (visible()) waits, as waitFor does, for
     * the background work of the tasks that onCreate started.
     */
    public static <T extends Activity> ActivityController<T> setup(ActivityController<T> c) {
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        c.create().start().postCreate(null).resume();
        tasksEnd(System.currentTimeMillis() + 15000);
        return c.visible().topActivityResumed(true);
    }

    private static void tasksEnd(long end) {
        while (TASKS.get() > 0 && System.currentTimeMillis() < end) {
            sleep(1);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher (LoginActivity) as the system does; on first start the privacy notice is
     * accepted. Screens started before and not built are forgotten first (the record of started
     * screens is one for the whole app), so next() finds the one this start leads to.
     */
    public static ActivityController<LoginActivity> launch() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // dropped
        }
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, it).setup();
        CONTROLLERS.put(c.get(), c);
        Dialog privacy = ShadowDialog.getLatestDialog();   // or a dialog an earlier screen of the test left showing
        View enter = privacy != null && privacy.isShowing() ? privacy.findViewById(R.id.btn_enter) : null;
        if (enter != null) enter.performClick();
        return c;
    }

    /** Old-ERP login with the seed's clerk. */
    public static MainActivity loginOld() {
        return loginOld(ACCOUNT, USER, PASSWORD);
    }

    /** Old-ERP login: account, user, password, the old-version radio, the login button; returns the main screen. */
    public static MainActivity loginOld(String account, String user, String password) {
        LoginActivity login = loginScreen().get();
        fill(login, account, user, password);
        login.findViewById(R.id.login_rbtn_old_version).performClick();
        login.findViewById(R.id.login_btn_login).performClick();
        return next(login);
    }

    /** New-ERP login with the seed's clerk. */
    public static MainActivity loginNew() {
        return loginNew(ACCOUNT, USER, PASSWORD);
    }

    /**
     * New-ERP login: the fields, the new-version radio, the login button (it would open WeChat,
     * which is absent here), then WeChat's reply to WXEntryActivity, which hands the code to
     * LoginActivity: getUnionId, getDomainConfigs, login. Returns the main screen.
     */
    public static MainActivity loginNew(String account, String user, String password) {
        ActivityController<LoginActivity> c = loginScreen();
        LoginActivity login = c.get();
        fill(login, account, user, password);
        login.findViewById(R.id.login_rbtn_new_version).performClick();
        login.findViewById(R.id.login_btn_login).performClick();
        c.newIntent(wxEntry("code-" + user));
        return next(login);
    }

    /** WeChat's answer to the SendAuth request, through WXEntryActivity; returns the intent it starts. */
    public static Intent wxEntry(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp)).setup();
        Intent toLogin = shadowOf(entry.get()).getNextStartedActivity();
        assertNotNull("WXEntryActivity passed no code on", toLogin);
        entry.pause().stop().destroy();
        return toLogin;
    }

    /** The intent the WeChat app sends to the app's WXEntryActivity with its answer. */
    public static Intent fromWeChat(BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = b;
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens a menu entry as the menus do (MenuUtils.startActivity) and returns the screen it starts. */
    public static <T extends Activity> T open(Activity from, String menuName) {
        MenuUtils.startActivity(from, menuName);
        return next(from);
    }

    /**
     * Waits until the activity starts another one, then builds that one from its intent (setup());
     * a screen that finished on the way (LoginActivity after the login) is then stopped and destroyed
     * as the system does.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("not a screen of the app: " + started[0], started[0].getComponent());
        try {
            Class<T> cls = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            ActivityController<T> c = setup(Robolectric.buildActivity(cls, started[0]));
            CONTROLLERS.put(c.get(), c);
            ActivityController<?> old = CONTROLLERS.get(from);
            if (old != null && from.isFinishing()) old.pause().stop().destroy();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The controller of a screen next() built, to move it through its lifecycle (background, back). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) CONTROLLERS.get(activity);
    }

    /**
     * The launcher for a login by hand. A login kept from earlier in the test (another user's) would
     * send LoginActivity straight on to the main screen; as 退出 does, its saved answer is dropped first.
     */
    private static ActivityController<LoginActivity> loginScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().remove("jsonInfo").commit();
        return launch();
    }

    private static void fill(LoginActivity login, String account, String user, String password) {
        ((EditText) login.findViewById(R.id.login_et_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_et_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText(password);
    }
}
