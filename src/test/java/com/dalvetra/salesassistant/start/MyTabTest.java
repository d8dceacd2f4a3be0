/*
 * Robolectric tests of the 我的 tab and its settings screen. Each test logs in through TestApp,
 * switches MainActivity to that tab, taps views by id, and checks the screens started, the toasts
 * shown and the values kept in the user and share_data preferences. The static helpers build on
 * one another: myTab loads the menus and then shows the tab, passwordForm goes from it through
 * setup to the password screen, change fills that form and returns the latest toast, and logout
 * confirms the ClearDialog. myTab and logout are package-visible, and tryLogin comes from
 * OldErpLoginTest.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.activity.MySetupActivity;
import com.dalvetra.salesassistant.activity.MyTaskActivity;
import com.dalvetra.salesassistant.activity.MyVipActivity;
import com.dalvetra.salesassistant.activity.PrivacyPolicyActivity;
import com.dalvetra.salesassistant.activity.TermsActivity;
import com.dalvetra.salesassistant.activity.UserPwdModifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 我的 and the settings: the user's details, change of password, the version, logout. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    @Test
    public void theUsersDetailsAndEntriesOpenTheirScreens() {
        // myTab first waits until the menus are cached, so the entries below are checked against
        // menus that are already loaded.
        MainActivity main = myTab(TestApp.loginNew());
        assertEquals("张三", ((TextView) main.findViewById(R.id.my_tv_name)).getText().toString());
        assertEquals("达维通讯旗舰店", ((TextView) main.findViewById(R.id.my_tv_desc)).getText().toString());

        // Each click returns main itself, so TestApp.next reads the activity that tap started from
        // main. The 会员 entry also passes its menu name as the menuName extra.
        MyVipActivity vip = TestApp.next(click(main, R.id.my_tv_vip));
        assertEquals("我的会员", vip.getIntent().getStringExtra("menuName"));
        assertTrue(TestApp.next(click(main, R.id.my_tv_order)) instanceof MyOrderActivity);
        assertTrue(TestApp.next(click(main, R.id.my_tv_task)) instanceof MyTaskActivity);
        assertTrue(TestApp.next(click(main, R.id.my_tv_achievement)) instanceof MyAchievementActivity);

        // Settings is a second hop: terms and privacy are tapped on setup, so the next activity is
        // read from setup and not from main.
        MySetupActivity setup = TestApp.next(click(main, R.id.my_tv_setup));
        assertEquals("1.8.1", ((TextView) setup.findViewById(R.id.my_setup_tv_version)).getText().toString());
        assertTrue(TestApp.next(click(setup, R.id.my_setup_tv_terms)) instanceof TermsActivity);
        assertTrue(TestApp.next(click(setup, R.id.my_setup_tv_privacy)) instanceof PrivacyPolicyActivity);
    }

    @Test
    public void entriesOutsideTheUsersMenusAreRefused() {
        // DV03/zhaoliu is a login whose menus leave out all four entries tried below, as the
        // trailing comment says.
        MainActivity main = myTab(TestApp.loginNew("DV03", "zhaoliu", "123456"));   // no 会员, 零售开单, 任务, 业绩
        for (int entry : new int[]{R.id.my_tv_vip, R.id.my_tv_order, R.id.my_tv_task, R.id.my_tv_achievement}) {
            // The toast record is reset before each tap, so each assertion sees that entry's own
            // refusal and not one left from the previous pass of the loop.
            ShadowToast.reset();
            click(main, entry);
            assertEquals("您没有此功能权限！", ShadowToast.getTextOfLatestToast());
        }
        // No tap may have started an activity, because a refused entry only shows the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void changingThePasswordMakesTheNewOneTheLoginPassword() {
        MainActivity main = myTab(TestApp.loginNew("DV02", "wangwu", "123456"));
        UserPwdModifyActivity pwd = passwordForm(main);
        // The wrong old password is tried first and must change nothing, which is why the second
        // attempt with 123456 still succeeds.
        assertEquals("原密码错误", change(pwd, "111111", "abc123", "abc123"));
        assertEquals("密码修改成功", change(pwd, "123456", "abc123", "abc123"));
        // A successful change closes the form and writes the new password to the user preferences
        // under the key password.
        assertTrue(pwd.isFinishing());
        assertEquals("abc123", main.getSharedPreferences("user", Context.MODE_PRIVATE).getString("password", ""));

        LoginActivity login = logout(main);
        // After logout the server refuses the old password. Only the password box is then
        // replaced, since tryLogin has already filled the account and user fields.
        assertEquals("密码错误", OldErpLoginTest.tryLogin(login, "DV02", "wangwu", "123456"));
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText("abc123");
        login.findViewById(R.id.login_btn_login).performClick();
        MainActivity again = TestApp.next(login);
        assertEquals("王五", MainActivity.realName);
        // Sets the password back to the seed's 123456, so a later login as DV02/wangwu with that
        // password still works.
        assertEquals("密码修改成功", change(passwordForm(myTab(again)), "abc123", "123456", "123456"));   // as the seed has it
    }

    @Test
    public void thePasswordFormChecksItsFieldsFirst() {
        TestApp.loginNew();
        // The form is built directly rather than reached through the 我的 tab, because only its own
        // field checks are tested. loginNew runs first so that a user is logged in.
        UserPwdModifyActivity pwd = org.robolectric.Robolectric.buildActivity(UserPwdModifyActivity.class).setup().get();
        // The checks run in order. An empty old password is reported before the new fields are
        // looked at, an empty new one is reported before the match, and abc123 against abc124
        // gives the mismatch.
        assertEquals("请输入原密码", change(pwd, "", "abc123", "abc123"));
        assertEquals("请输入新密码", change(pwd, "123456", "", ""));
        assertEquals("两次输入的新密码不一致", change(pwd, "123456", "abc123", "abc124"));
        // None of the failed checks closes the form.
        assertFalse(pwd.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginAndGoesBackToLogin() {
        MainActivity main = myTab(TestApp.loginNew());
        LoginActivity login = logout(main);

        // Logout finishes the main screen and starts login with FLAG_ACTIVITY_CLEAR_TOP. The
        // account box is empty, isLogin is false and the cached menu key is gone, so the next
        // login must load the menus again.
        assertTrue(main.isFinishing());
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.login_et_account)).getText().toString());
        assertFalse(login.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("isLogin", false));
        assertFalse(login.getSharedPreferences("share_data", Context.MODE_PRIVATE).contains("menu"));
    }

    /** 退出, confirmed in its dialog; returns the login screen it goes back to. */
    static LoginActivity logout(MainActivity main) {
        // Logout asks first. The tap shows a DialogFragment tagged ClearDialog, and the wait lets
        // the fragment manager add it before it is looked up.
        click(main, R.id.my_btn_logout);
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ClearDialog") != null);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ClearDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts the login screen from main, and TestApp.next returns it.
        return TestApp.next(main);
    }

    private static UserPwdModifyActivity passwordForm(MainActivity main) {
        // This takes two hops: the setup entry of 我的 opens MySetupActivity, and its my_rlyt_setup
        // row opens the password form.
        return TestApp.next(click(TestApp.next(click(main, R.id.my_tv_setup)), R.id.my_rlyt_setup));
    }

    /** The 我的 tab, after 销售助手 has loaded (and cached) the user's menus. */
    static MainActivity myTab(MainActivity main) {
        // Opening 销售助手 is what loads the user's menus. Waiting until share_data holds menu makes
        // the permission checks of the 我的 entries run against those menus.
        main.findViewById(R.id.rbt_main_assistant).performClick();
        TestApp.waitFor(() -> main.getSharedPreferences("share_data", Context.MODE_PRIVATE).contains("menu"));
        main.findViewById(R.id.rbt_main_my).performClick();
        // The condition is already true, so this wait ends at its first check after the tab
        // switch.
        TestApp.waitFor(() -> true);
        return main;
    }

    private static Activity click(Activity a, int id) {
        // Returns the same activity, so the call can feed TestApp.next or another click.
        a.findViewById(id).performClick();
        return a;
    }

    /** Fills the password form, taps 确定 and returns the message shown. */
    private static String change(UserPwdModifyActivity pwd, String old, String neu, String confirm) {
        ((EditText) pwd.findViewById(R.id.pwd_modify_et_old)).setText(old);
        ((EditText) pwd.findViewById(R.id.pwd_modify_et_new)).setText(neu);
        ((EditText) pwd.findViewById(R.id.pwd_modify_et_confirm)).setText(confirm);
        // Reset before the tap so the wait below ends on this submission's toast and not an
        // earlier one; this lets change be called again on the same form.
        ShadowToast.reset();
        pwd.findViewById(R.id.pwd_modify_btn_commit).performClick();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
