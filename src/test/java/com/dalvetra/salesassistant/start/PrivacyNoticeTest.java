/*
 * Robolectric tests of the privacy notice that LoginActivity shows as a dialog when it is launched
 * the way the launcher does. start builds that launch, clickLink taps the clickable span over a
 * link text in the notice, and webView gets the view of the page a link opens so its loaded URL
 * can be checked. Accepting the notice keeps it from showing on later starts; exiting finishes the
 * screen, and the notice shows again.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.dalvetra.salesassistant.activity.PrivacyPolicyActivity;
import com.dalvetra.salesassistant.activity.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The privacy notice of the first start. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticeTest {

    @Test
    public void firstStartShowsTheNoticeItsPagesOpenAndEnteringAcceptsIt() {
        LoginActivity login = start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        TextView tips = notice.findViewById(R.id.tv_privacy_tips);

        // Both links start their pages from login, and each page loads a bundled asset file in its
        // WebView.
        TermsActivity terms = TestApp.next(clickLink(tips, "《用户协议》", login));
        assertEquals("用户协议", ((TextView) terms.findViewById(R.id.common_tv_title)).getText().toString());
        assertEquals("file:///android_asset/user_agreement.html", shadowOf(webView(terms)).getLastLoadedUrl());
        PrivacyPolicyActivity policy = TestApp.next(clickLink(tips, "《隐私政策》", login));
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(webView(policy)).getLastLoadedUrl());

        notice.findViewById(R.id.btn_enter).performClick();
        assertFalse(notice.isShowing());
        assertFalse(login.isFinishing());
        start();
        // ShadowDialog keeps every dialog shown during the test, so a single shown dialog after
        // two starts means the second start showed none.
        assertEquals("accepted once, not asked again", 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exitingLeavesAndTheNoticeComesBackNextTime() {
        LoginActivity login = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(login.isFinishing());
        start();
        // There are two shown dialogs, because exiting did not accept the notice and the second
        // start showed it again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static LoginActivity start() {
        // TestApp.server() is called before the launch, and its return value is not used here.
        TestApp.server();
        Context app = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, so LoginActivity starts the way the launcher starts
        // it.
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, it).setup().get();
    }

    /** Taps the span of the notice text that covers the link text. */
    private static LoginActivity clickLink(TextView tips, String link, LoginActivity login) {
        Spanned text = (Spanned) tips.getText();
        int at = text.toString().indexOf(link);
        // The span is looked up one character inside the link text, so a span that only ends where
        // the link begins is not picked, and exactly one span must cover it. If the link were
        // missing, indexOf would give -1 and the range would be 0 to 1.
        ClickableSpan[] spans = text.getSpans(at + 1, at + 2, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(tips);
        return login;
    }

    private static WebView webView(android.app.Activity page) {
        // The WebView is the first child of the page's container.
        return (WebView) ((FrameLayout) page.findViewById(R.id.web_view_container)).getChildAt(0);
    }
}
