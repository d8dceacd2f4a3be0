/*
 * Robolectric tests of the old-ERP login, where the account, user name and password are typed and
 * sent to the server. One test checks MainActivity's static fields, the 我的 views and the user
 * preferences after TestApp.loginOld. The others check that empty fields are refused in order
 * before any screen starts, and that each server refusal is shown as a toast. tryLogin is
 * package-visible, and the new-ERP and 我的 tests reuse it.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login in old-ERP mode with account, user and password, and its messages. */
@RunWith(RobolectricTestRunner.class)
public class OldErpLoginTest {

    @Test
    public void loginOpensTheMainScreenWithTheUsersData() {
        MainActivity main = TestApp.loginOld();

        // After an old-ERP login, MainActivity's static fields hold the mode, the user id and the
        // account code. The user preferences keep isLogin, isOldErp and the user's JSON with its
        // realName.
        assertTrue(MainActivity.isOldErp);
        assertEquals("U002", MainActivity.userId);
        assertEquals("DV01", MainActivity.gsdm);
        TextView name = main.findViewById(R.id.my_tv_name), company = main.findViewById(R.id.my_tv_desc);
        assertEquals("张三", name.getText().toString());
        assertEquals("达维通讯旗舰店", company.getText().toString());
        SharedPreferences user = main.getSharedPreferences("user", Context.MODE_PRIVATE);
        assertTrue(user.getBoolean("isLogin", false));
        assertTrue(user.getBoolean("isOldErp", false));
        assertTrue(user.getString("jsonInfo", "").contains("\"realName\":\"张三\""));
    }

    @Test
    public void emptyFieldsAreAskedForBeforeAnyRequest() {
        LoginActivity login = TestApp.launch().get();
        login.findViewById(R.id.login_rbtn_old_version).performClick();
        // The fields are checked from the top down. With the account empty the message names the
        // account even though the other fields are filled, and the same holds for each field down
        // to the password.
        assertEquals("请输入账号", tryLogin(login, "", "zhangsan", "123456"));
        assertEquals("请输入用户名", tryLogin(login, "DV01", "", "123456"));
        assertEquals("请输入登录密码", tryLogin(login, "DV01", "zhangsan", ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theServersRefusalsAreShown() {
        LoginActivity login = TestApp.launch().get();
        login.findViewById(R.id.login_rbtn_old_version).performClick();
        // Each refusal comes from the server: a wrong password, an unknown user, an unknown
        // account and a disabled user. The unknown name or account is echoed in its message.
        assertEquals("密码错误", tryLogin(login, "DV01", "zhangsan", "654321"));
        assertEquals("用户不存在：nobody", tryLogin(login, "DV01", "nobody", "123456"));
        assertEquals("账号不存在：XX99", tryLogin(login, "XX99", "zhangsan", "123456"));
        assertEquals("用户已停用，请联系管理员", tryLogin(login, "DV02", "sunqi", "123456"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a refusal the password box holds the focus.
        assertTrue(login.findViewById(R.id.login_et_pwd).hasFocus());
    }

    /** Fills the fields, taps 登录 and returns the message the user then sees. */
    static String tryLogin(LoginActivity login, String account, String user, String password) {
        ((EditText) login.findViewById(R.id.login_et_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_et_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText(password);
        // Reset first so the wait below ends on this tap's toast. Each call overwrites all three
        // fields, so the helper can be called again on the same screen.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn_login).performClick();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
