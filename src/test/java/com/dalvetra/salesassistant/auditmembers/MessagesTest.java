/*
 * Walks a freshly signed-in user from the home tab's two unread badges through one notice and one
 * subscribed message, and checks that reading each lowers its badge by one. The notice path opens
 * the message center's unread page, then the detail with its content and single attachment, opens
 * that attachment as a file on disk, and confirms so the notice leaves the unread page and shows
 * on the read page. The subscription path opens the group list, then one group's messages, marks a
 * line read and goes back. Each result a started screen gives back is passed on by hand with
 * Ui.result, pairing the intent peeked at the start with the finished screen.
 */
package com.dalvetra.salesassistant.auditmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MessageCenterActivity;
import com.dalvetra.salesassistant.activity.MessageDetailActivity;
import com.dalvetra.salesassistant.activity.MessageSubscribeActivity;
import com.dalvetra.salesassistant.activity.MsgSubscribeDetailActivity;
import com.dalvetra.salesassistant.activity.ReadAttachmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** My messages (notices with HTML text and attachments) and the subscribed messages, read from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void aNoticeIsReadWithItsAttachmentAndASubscribedMessageIsMarkedRead() throws Exception {
        MainActivity main = TestApp.loginNew();
        TextView notices = main.findViewById(R.id.home_tv_notice_count), subscribed = main.findViewById(R.id.home_tv_subscribe_count);
        // Both badges must be visible before they are read, because parseInt on a badge that has
        // not been filled yet would throw.
        TestApp.waitFor(() -> notices.getVisibility() == View.VISIBLE && subscribed.getVisibility() == View.VISIBLE);
        // These are baselines: later checks compare against them minus one, so the test holds
        // whatever the seed data's unread totals are.
        int unreadNotices = Integer.parseInt(notices.getText().toString());
        int unreadSubscribed = Integer.parseInt(subscribed.getText().toString());

        main.findViewById(R.id.home_llyt_notice).performClick();
        MessageCenterActivity center = TestApp.next(main);
        ListView unread = page(center, 0);
        // The list fills after a load, so the row is polled for before it is clicked.
        TestApp.waitFor(() -> Ui.find(unread, "国庆促销活动通知") >= 0);
        Ui.clickRow(unread, Ui.find(unread, "国庆促销活动通知"));
        // Peeked rather than taken, so the intent stays queued; it is kept so the detail's result
        // can later be handed back against it.
        Intent toDetail = shadowOf(center).peekNextStartedActivity();
        MessageDetailActivity detail = TestApp.next(center);
        ListView attachments = detail.findViewById(R.id.msg_dtl_lv_attach);
        // Attachments fill their own list; exactly one is expected for this notice.
        TestApp.waitFor(() -> Ui.count(attachments) == 1);
        assertEquals("系统管理员", Ui.text(detail, R.id.msg_dtl_tv_creater));
        assertTrue(Ui.text(detail, R.id.msg_dtl_tv_content).startsWith("国庆期间华为、苹果机型参加以旧换新，最高补贴 800 元。"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.msg_dtl_tv_attach).getVisibility());

        Ui.clickRow(attachments, 0);
        // A one-element array lets the lambda store the intent it polls for, since a lambda can
        // only capture effectively final locals.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, and the assignment and the null
        // test happen in one step.
        TestApp.waitFor(() -> (opened[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(ReadAttachmentActivity.class.getName(), opened[0].getComponent().getClassName());
        // The fileName extra holds a path on disk, so both the file name and its UTF-8 content can
        // be checked.
        File file = new File(opened[0].getStringExtra("fileName"));
        assertEquals("促销政策.txt", file.getName());
        assertEquals("以旧换新补贴：华为 800 元，苹果 500 元。", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Confirming finishes the detail; its result must then reach the center, or the unread
        // list would not reload.
        detail.findViewById(R.id.msg_dtl_btn_sure).performClick();
        TestApp.waitFor(detail::isFinishing);
        Ui.result(center, toDetail, detail);
        TestApp.waitFor(() -> Ui.count(unread) == unreadNotices - 1);
        assertEquals(-1, Ui.find(unread, "国庆促销活动通知"));
        // The badge hides at zero. For example, a baseline of 1 expects GONE, while a baseline of
        // 3 expects VISIBLE with the text "2".
        assertEquals(unreadNotices - 1 == 0 ? View.GONE : View.VISIBLE, notices.getVisibility());
        if (unreadNotices > 1) assertEquals(String.valueOf(unreadNotices - 1), notices.getText().toString());
        ((ViewPager) center.findViewById(R.id.common_vp)).setCurrentItem(1);
        // The pager is moved first, so the second fragment gets a view; page waits until that view
        // exists.
        ListView read = page(center, 1);
        TestApp.waitFor(() -> Ui.find(read, "国庆促销活动通知") >= 0);

        main.findViewById(R.id.home_llyt_subscribe).performClick();
        MessageSubscribeActivity subscriptions = TestApp.next(main);
        ListView groups = subscriptions.findViewById(R.id.msg_subs_lv);
        TestApp.waitFor(() -> Ui.find(groups, "库存预警") >= 0);
        // Row texts are joined by "|": the group's unread count 2, then its name, then a trailing
        // bar.
        assertEquals("2|库存预警|", Ui.texts(Ui.row(groups, Ui.find(groups, "库存预警"))));
        Ui.clickRow(groups, Ui.find(groups, "库存预警"));
        Intent toMessages = shadowOf(subscriptions).peekNextStartedActivity();
        MsgSubscribeDetailActivity messages = TestApp.next(subscriptions);
        assertEquals("库存预警", Ui.text(messages, R.id.common_tv_title));
        ListView lines = messages.findViewById(R.id.msg_subs_detail_lv);
        TestApp.waitFor(() -> Ui.count(lines) == 2);
        assertTrue(Ui.texts(Ui.row(lines, 0)).startsWith("万达店仓 华为 Mate 60 Pro 库存低于 2 台|"));
        // Reading is done through the row's own button. After the success toast, the list drops
        // that line, leaving one of the two.
        Ui.row(lines, 0).findViewById(R.id.item_subs_detail_btn_read).performClick();
        TestApp.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Ui.count(lines));

        // Going back sets the result. Once it is handed over, the group's count should drop from 2
        // to 1.
        messages.onBackPressed();
        Ui.result(subscriptions, toMessages, messages);
        TestApp.waitFor(() -> Ui.find(groups, "1|库存预警|") >= 0);
        assertEquals(String.valueOf(unreadSubscribed - 1), subscribed.getText().toString());
    }

    /**
     * Both pages of the center use the same list id, so the page index alone picks unread (0) or
     * read (1).
     */
    private static ListView page(Activity a, int page) {
        return Ui.page(a, R.id.common_vp, page).findViewById(R.id.read_lv);
    }
}
