/*
 * Checks what the main screen does on coming back from the background. If the server still knows
 * the token, the user stays logged in. If the server no longer knows the session, the user is sent
 * to login with the saved user info cleared. Both tests drive the lifecycle by hand through the
 * screen's ActivityController.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.dalvetra.erpserver.ErpServer;
import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Coming back from the background checks the token (common/tokenKeepalive). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void aTokenTheServerStillKnowsKeepsTheUserIn() {
        MainActivity main = TestApp.loginNew();
        ActivityController<MainActivity> c = TestApp.controller(main);
        // Pause and stop, then restart, start and resume, replay a trip to the background and
        // back, which is what triggers the token check.
        c.pause().stop();
        c.restart().start().resume();
        // Twenty waits on an always-true condition give the asynchronous keepalive time to answer
        // before the test asserts that no screen was started.
        for (int i = 0; i < 20; i++) TestApp.waitFor(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("isLogin", false));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSendsTheUserBackToLogin() {
        MainActivity main = TestApp.loginNew();
        ActivityController<MainActivity> c = TestApp.controller(main);
        c.pause().stop();
        String server = System.getProperty("erp.server");
        // Port 0 lets the new server take any free port; it has no sessions, so once erp.server
        // points at it the existing token is unknown.
        ErpServer restarted = ErpServer.start(0);   // the server was restarted meanwhile and forgot its sessions
        System.setProperty("erp.server", restarted.baseUrl());
        try {
            c.restart().start().resume();
            LoginActivity login = TestApp.next(main);
            assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
            assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertFalse(login.getSharedPreferences("user", Context.MODE_PRIVATE).contains("jsonInfo"));
        } finally {
            // Restores the original server address and stops the extra server so later tests talk
            // to the usual one.
            System.setProperty("erp.server", server);
            restarted.stop();
        }
    }
}
