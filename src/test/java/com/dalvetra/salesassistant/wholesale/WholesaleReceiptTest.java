/*
 * Robolectric tests of the 收款登记 screen, driven as a user would with the TestApp and Screens
 * helpers. The first test enters a receipt for 顺达手机店 split between 现金 and 微信 and submits it. It
 * then logs in as the admin, passes the pending bill in the 审批中心, and checks that 往来查询 shows the
 * same total for that customer. The second test checks the refusals: no customer, a duplicate
 * payment way, and no amount.
 */
package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.AuditCenterActivity;
import com.dalvetra.salesassistant.activity.CheckAccountSearchActivity;
import com.dalvetra.salesassistant.activity.WholesaleReceiptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 收款登记 of a customer's payment in two ways, sent for approval; once approved, 往来查询 counts it. */
@RunWith(RobolectricTestRunner.class)
public class WholesaleReceiptTest {

    @Test
    public void aReceiptIsSentForApprovalAndOnceApprovedSettlesTheCustomer() {
        MainActivity main = TestApp.loginOld();
        WholesaleReceiptActivity receipt = TestApp.open(main, "收款登记");
        ListView ways = receipt.findViewById(R.id.wholesale_receipt_lv);
        // Waits for the one default row before a second way is added, so that rows 0 and 1 below
        // are 现金 and 微信 in that order.
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 1);   // 现金 comes first by default
        Screens.pick(receipt, receipt.findViewById(R.id.wholesale_receipt_tv_customer), R.id.installment_help_lv, "顺达手机店");
        // The customer's salesman is filled in from the pick, so this shows the customer choice
        // took effect.
        assertEquals("赵六", Screens.text(receipt, R.id.wholesale_receipt_tv_sale_man));
        receipt.findViewById(R.id.wholesale_receipt_btn_payway).performClick();
        Screens.help(receipt, "微信");
        // The amount helper types into the money field of the row's view, as a user would.
        amount(ways, 0, "300");
        amount(ways, 1, "200.5");
        assertEquals("现金|300 微信|200.5", Screens.row(ways, 0) + " " + Screens.row(ways, 1));
        // 300 + 200.5 = 500.5, shown with two decimals as "500.50".
        assertEquals("500.50", Screens.text(receipt, R.id.wholesale_receipt_tv_total_money));

        receipt.findViewById(R.id.wholesale_receipt_btn_commit).performClick();
        assertEquals("确认提交吗？", Screens.confirm(receipt));
        // The 新单 button is used as the sign that the save has finished.
        TestApp.waitFor(() -> receipt.findViewById(R.id.wholesale_receipt_btn_new).getVisibility() == View.VISIBLE);
        // The save's reply starts the approval; its toast comes after the save's own.
        TestApp.waitFor(() -> !"提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("提交审批成功！", ShadowToast.getTextOfLatestToast());

        // 收款审批 is the administrator's: his 审批中心 lists the receipt; he passes it.
        MainActivity admin = TestApp.loginOld("DV01", "admin", "123456");
        admin.findViewById(R.id.home_llyt_audit).performClick();
        AuditCenterActivity audit = TestApp.next(admin);
        ViewPager pages = audit.findViewById(R.id.audit_center_vp);
        TestApp.waitFor(() -> pages.getChildCount() > 0);
        ListView pending = pages.getChildAt(0).findViewById(R.id.audit_lv);
        TestApp.waitFor(() -> Screens.find(pending, "收款登记") >= 0);
        int at = Screens.find(pending, "收款登记");
        // The pattern accepts any SKDJ number but needs today's date and 张三 in the last field, so
        // the row is the one just submitted.
        assertTrue(Screens.row(pending, at), Screens.row(pending, at).matches("收款登记\\|" + Screens.today() + "\\|SKDJ\\d+\\|张三"));
        // Selects the bill's row so that 通过 acts on that bill.
        pending.performItemClick(pending.getAdapter().getView(at, null, pending), at, at);
        audit.findViewById(R.id.audit_btn_pass).performClick();
        Dialog opinion = Screens.dialog(audit, "InputDialog");
        ((EditText) opinion.findViewById(R.id.dlg_et_input)).setText("已到账");
        opinion.findViewById(R.id.dlg_btn_confirm).performClick();
        // The row leaving the pending list shows the pass has been handled, so the account query
        // below reads the approved state.
        TestApp.waitFor(() -> Screens.find(pending, "收款登记") < 0);

        CheckAccountSearchActivity accounts = TestApp.open(admin, "往来查询");
        ListView rows = accounts.findViewById(R.id.check_account_search_lv);
        TestApp.waitFor(() -> Screens.find(rows, "顺达手机店") >= 0);
        // The 收款 amount matches the 500.50 total entered on the receipt.
        assertTrue(Screens.row(rows, Screens.find(rows, "顺达手机店")).contains("|收款：|500.50|"));
    }

    @Test
    public void aReceiptNeedsACustomerAndMoney() {
        MainActivity main = TestApp.loginOld();
        WholesaleReceiptActivity receipt = TestApp.open(main, "收款登记");
        ListView ways = receipt.findViewById(R.id.wholesale_receipt_lv);
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 1);
        // Committing before any customer is picked must be refused with this toast.
        assertEquals("请先选择客户信息！", Screens.toastOf(receipt.findViewById(R.id.wholesale_receipt_btn_commit)));
        receipt.findViewById(R.id.wholesale_receipt_btn_payway).performClick();
        Screens.help(receipt, "现金");
        // 现金 is already the default row, so adding it again is refused and the list keeps a single
        // row.
        assertEquals("“现金”已存在，请勿重复添加", ShadowToast.getTextOfLatestToast());
        Screens.pick(receipt, receipt.findViewById(R.id.wholesale_receipt_tv_customer), R.id.installment_help_lv, "华强数码");
        receipt.findViewById(R.id.wholesale_receipt_btn_commit).performClick();
        Screens.confirm(receipt);
        // With a customer but no amounts, the confirm dialog still appears and the refusal comes
        // after it.
        TestApp.waitFor(() -> "请录入收款金额".equals(ShadowToast.getTextOfLatestToast()));
        // The commit button stays visible, unlike the first test where 新单 replaced it, so nothing
        // was saved.
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.wholesale_receipt_btn_commit).getVisibility());
    }

    /** Types the amount into the row of the payment list, as the user does. */
    private static void amount(ListView ways, int row, String value) {
        ((EditText) ways.getAdapter().getView(row, null, ways).findViewById(R.id.item_receipt_money_et_money)).setText(value);
    }
}
