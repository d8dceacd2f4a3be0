/*
 * Robolectric tests of the new-ERP login. In this mode the app signs in through WeChat, gets the
 * server address from the domain config, and keeps it with the unionid and username in the
 * wx_unionid preferences. The first test checks that state and checks that a later launch with the
 * saved login goes straight to MainActivity. The other tests cover a missing WeChat, a cancelled
 * sign-in, a saved sign-in reused without WeChat, and a MainActivity that finds no host and sends
 * the user back. wxOpenIdOf reads the server's stored user record by reflection to see which
 * identity a login sent.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalvetra.erpserver.ErpServer;
import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login in new-ERP mode through the WeChat sign-in and the domain config; the cached login. */
@RunWith(RobolectricTestRunner.class)
public class NewErpLoginTest {

    @Test
    public void weChatSignInFindsTheServerAndLaterStartsGoStraightToMain() throws Exception {
        MainActivity main = TestApp.loginNew();

        assertFalse(MainActivity.isOldErp);
        assertEquals("张三", MainActivity.realName);
        SharedPreferences wx = main.getSharedPreferences("wx_unionid", Context.MODE_PRIVATE);
        // Only the o prefix of the saved unionid is checked.
        assertTrue(wx.getString("unionid", "").startsWith("o"));
        assertEquals("zhangsan", wx.getString("username", ""));
        // The saved host is TestApp's server, and the upload address is that host with erp/iffile
        // appended, so uploads go to the same server.
        assertEquals(TestApp.server(), wx.getString("host_dynamic_prefix", ""));
        assertEquals(TestApp.server() + "erp/iffile", Constants.UPLOAD_HOST);

        // With the login still saved, the launched LoginActivity finishes itself at once and
        // starts MainActivity, which opens on the home page tab.
        LoginActivity later = TestApp.launch().get();
        assertTrue(later.isFinishing());
        MainActivity again = TestApp.next(later);
        assertEquals("U002", MainActivity.userId);
        assertEquals(R.id.rbt_main_homepage, ((android.widget.RadioGroup) again.findViewById(R.id.rdg_main)).getCheckedRadioButtonId());

        // A login as another user must make the server store that login's own unionid for the
        // user, U004. The unionid is read back from this login's preferences for the comparison.
        MainActivity other = TestApp.loginNew("DV02", "wangwu", "123456");   // another sign-in: its first login sends its own identity
        String unionid = other.getSharedPreferences("wx_unionid", Context.MODE_PRIVATE).getString("unionid", "");
        assertEquals(unionid, wxOpenIdOf("U004"));
    }

    @Test
    public void withoutWeChatTheLoginAsksForItAndACancelledSignInStopsThere() {
        LoginActivity login = TestApp.launch().get();
        // In new-ERP mode the login button needs WeChat, and in the test environment the tap only
        // shows the request to install it.
        login.findViewById(R.id.login_rbtn_new_version).performClick();
        assertEquals("请先安装微信！", OldErpLoginTest.tryLogin(login, "DV01", "zhangsan", "123456"));

        // A SendAuth response with ERR_USER_CANCEL is delivered to WXEntryActivity as WeChat's
        // answer. The entry screen finishes, shows the cancel toast and starts nothing.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, TestApp.fromWeChat(resp)).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("已取消微信授权(1)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void aSavedSignInSkipsWeChatAndAMissingHostSendsBackToLogin() {
        MainActivity first = TestApp.loginNew();
        // Clearing only isLogin keeps the saved WeChat identity, so the next 登录 in new-ERP mode
        // logs in without a new sign-in.
        first.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("isLogin", false).commit();
        LoginActivity login = TestApp.launch().get();
        login.findViewById(R.id.login_rbtn_new_version).performClick();
        login.findViewById(R.id.login_btn_login).performClick();
        MainActivity main = TestApp.next(login);
        assertEquals("张三", MainActivity.realName);

        // Without host_dynamic_prefix, a freshly built MainActivity shows the expiry toast, starts
        // LoginActivity and removes the saved jsonInfo.
        main.getSharedPreferences("wx_unionid", Context.MODE_PRIVATE).edit().remove("host_dynamic_prefix").commit();
        Intent again = new Intent(main, MainActivity.class);
        MainActivity lost = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        assertTrue(ShadowToast.showedToast("登录失效,请重新登录！"));
        Intent back = shadowOf(lost).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(lost.getSharedPreferences("user", Context.MODE_PRIVATE).contains("jsonInfo"));
    }

    /** The wxOpenId the stand-in keeps for the user from the logins it got (a read-only look at its store). */
    private static Object wxOpenIdOf(String userId) throws ReflectiveOperationException {
        // Reads TestApp's private static server field and that server's private store, then calls
        // the store's byId with the users table and the user id. The result is cast to a map and
        // only its wxOpenId is returned.
        Field server = TestApp.class.getDeclaredField("server"), store = ErpServer.class.getDeclaredField("store");
        server.setAccessible(true);
        store.setAccessible(true);
        Object users = store.get(server.get(null));
        Method byId = users.getClass().getDeclaredMethod("byId", String.class, Object.class);
        byId.setAccessible(true);
        return ((Map<?, ?>) byId.invoke(users, "users", userId)).get("wxOpenId");
    }
}
