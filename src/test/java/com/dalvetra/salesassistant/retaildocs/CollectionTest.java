/*
 * Robolectric tests drive the collection screens against the server. Each test logs in afresh,
 * seeds bills through Bills, then opens a menu screen, clicks through rows and dialogs, and checks
 * the texts shown. Bills returns the new bill's id, and that id is the text used to find the
 * bill's row in a list, so the bill must be saved before the screen loads. Lists and dialogs fill
 * asynchronously, so each one is awaited with TestApp.waitFor before an assertion reads its
 * adapter.
 */
package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.ReceiptMoneyUpdateActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
import com.dalvetra.salesassistant.widget.SuccessPromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 收款 on a retail order, 我的订单, a bill's detail and its audit. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    /**
     * An order of 2 at 199 comes to 398. Entering 500 by bank card leaves the cash field at 398 −
     * 500 = −102. After payment the order is turned into a sale that shows on the received tab
     * with both payment lines, bank card 500.00 and cash −102.00.
     */
    @Test
    public void anOrderIsPaidInTwoWaysAndShowsAsReceived() throws Exception {
        MainActivity main = TestApp.loginNew();
        String order = Bills.retailOrder("周芷若", "13900000012", "P009", 2, 199);
        RetailOrderActivity orders = TestApp.open(main, "收款");
        View row = Ui.row(orders.findViewById(R.id.order_lv), order);
        assertTrue(Ui.texts(row).contains("|周芷若 13900000012|数量：|2|金额：|￥398.00|下单人：|张三|"));
        row.findViewById(R.id.item_order_btn_receipt).performClick();
        ReceiptMoneyUpdateActivity pay = TestApp.next(orders);
        ExpandableListView ways = pay.findViewById(R.id.receipt_money_lv);
        // The three non-cash payment ways arrive asynchronously; reading the groups any earlier
        // would see an empty adapter.
        TestApp.waitFor(() -> ways.getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("订单-" + order + " 收款", Ui.text(pay, R.id.common_tv_title));
        assertEquals("银行卡||\n微信||\n支付宝||\n", Ui.groups(ways));
        assertEquals("398.00", Ui.text(pay, R.id.receipt_money_tv_cash_value));   // all in cash at first
        ((EditText) ways.getExpandableListAdapter().getGroupView(0, false, null, ways).findViewById(R.id.item_receipt_money_et_money)).setText("500");
        assertEquals("-102.00", Ui.text(pay, R.id.receipt_money_tv_cash_value));   // the change goes back in cash
        pay.findViewById(R.id.receipt_money_btn_confirm).performClick();
        Ui.confirm(pay, "ExecuteDialog");   // 确认提交收款吗？
        // The confirm dialog and the success prompt share the tag ExecuteDialog, so the second
        // confirm must wait until the tag names a SuccessPromptDialog, which happens once the
        // server has answered.
        TestApp.waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("ExecuteDialog") instanceof SuccessPromptDialog);
        Ui.confirm(pay, "ExecuteDialog");   // 查看已收
        Ui.back(pay, orders);

        ViewPager tabs = orders.findViewById(R.id.common_vp);
        // After 查看已收 the order list is expected to have switched itself to index 1, the received
        // tab.
        assertEquals(1, tabs.getCurrentItem());
        View received = Ui.row(Ui.tab(orders, 1), "周芷若 13900000012");
        String sale = Ui.text(received, R.id.item_order_tv_no);
        // The sale has a bill number of its own, not the order's id. So its row is found by the
        // customer text, and the number is checked only by its LSXS prefix.
        assertTrue(sale, sale.startsWith("LSXS"));
        received.findViewById(R.id.item_order_btn_watch).performClick();
        OrderInfoActivity detail = TestApp.next(orders);
        ListView lines = detail.findViewById(R.id.order_info_lv);
        // The detail rows load asynchronously; the order-number line is awaited so the list is
        // filled before the payment lines are read.
        TestApp.waitFor(() -> Ui.rows(lines).contains("订单号|" + order + "|"));
        assertTrue(Ui.rows(lines), Ui.rows(lines).contains("单据类型|零售|") && Ui.rows(lines).contains("收银方式|银行卡|\n金额|500.00|")
                && Ui.rows(lines).contains("收银方式|现金|\n金额|-102.00|"));
    }

    /**
     * An order of 1 at 149 shows under tab 0 of 我的订单. Once cancelled, the test expects −1 for its
     * position there and finds it under tab 2 instead.
     */
    @Test
    public void myOrdersListWhatIMadeAndACancelledOneMoves() throws Exception {
        MainActivity main = TestApp.loginNew();
        String order = Bills.retailOrder("杨逍", "13900000051", "P010", 1, 149);
        main.findViewById(R.id.rbt_main_assistant).performClick();   // loads the user's menus, which 我的 reads
        TestApp.waitFor(() -> main.getSharedPreferences("share_data", Context.MODE_PRIVATE).contains("menu"));
        main.findViewById(R.id.rbt_main_my).performClick();
        // The condition is true at once, so this call is made only for its waiting and checks
        // nothing.
        TestApp.waitFor(() -> true);
        main.findViewById(R.id.my_tv_order).performClick();
        MyOrderActivity mine = TestApp.next(main);
        assertEquals("我的订单", Ui.text(mine, R.id.common_tv_title));
        View row = Ui.row(Ui.tab(mine, 0), order);
        assertTrue(Ui.texts(row).contains("|杨逍 13900000051|数量：|1|金额：|￥149.00|下单人：|张三|"));
        row.findViewById(R.id.item_order_btn_cancel).performClick();
        Ui.confirm(mine, "ExecuteDialog");   // 确定要作废该订单吗？
        assertEquals("取消成功", Ui.toast());
        assertEquals(-1, Ui.rowWith(Ui.tab(mine, 0), order));
        ((ViewPager) mine.findViewById(R.id.common_vp)).setCurrentItem(2);
        assertTrue(Ui.texts(Ui.row(Ui.tab(mine, 2), order)).contains("|杨逍 13900000051|"));
    }

    /**
     * Bills.priceApply saves the 特权申请 and sends it to its flow. It is rejected here, first with a
     * blank opinion that is refused, then with a real one. Collecting on the rejected bill then
     * fails with a message that names its id.
     */
    @Test
    public void aRejectedApplicationCannotBeCollected() throws Exception {
        MainActivity main = TestApp.loginNew();
        String apply = Bills.priceApply("范遥", "13900000052", "P009", 150);
        RetailOrderActivity orders = TestApp.open(main, "收款");
        View row = Ui.row(orders.findViewById(R.id.order_lv), apply);
        row.findViewById(R.id.item_order_btn_watch).performClick();
        OrderInfoActivity detail = TestApp.next(orders);
        // The reject button only shows after the detail has loaded the bill's approval state, so
        // the click waits for it.
        TestApp.waitFor(() -> detail.findViewById(R.id.order_info_btn_reject).isShown());
        detail.findViewById(R.id.order_info_btn_reject).performClick();
        android.app.Dialog opinion = Ui.dialog(detail, "InputDialog").getDialog();
        ((EditText) opinion.findViewById(R.id.dlg_et_input)).setText(" ");
        assertEquals("请输入审批意见", Ui.toastOf(opinion.findViewById(R.id.dlg_btn_confirm)));   // nothing is sent
        ((EditText) opinion.findViewById(R.id.dlg_et_input)).setText("低于成本");
        assertEquals("操作成功", Ui.toastOf(opinion.findViewById(R.id.dlg_btn_confirm)));

        // The row view found before opening the detail is reused to reach the receipt screen for
        // the same bill.
        row.findViewById(R.id.item_order_btn_receipt).performClick();
        ReceiptMoneyUpdateActivity pay = TestApp.next(orders);
        ExpandableListView ways = pay.findViewById(R.id.receipt_money_lv);
        TestApp.waitFor(() -> ways.getExpandableListAdapter().getGroupCount() == 3);
        pay.findViewById(R.id.receipt_money_btn_confirm).performClick();
        Ui.confirm(pay, "ExecuteDialog");
        assertEquals("单据未审批通过，不能收款：" + apply, Ui.toast());

        pay.findViewById(R.id.receipt_money_tv_way).performClick();   // 青果卡券 needs its coupon number
        Ui.help(pay, "青果卡券");
        // Adding 青果卡券 raises the group count from 3 to 4. Confirming without its external number
        // gives the toast that names the way.
        TestApp.waitFor(() -> ways.getExpandableListAdapter().getGroupCount() == 4);
        assertEquals("收银方式【青果卡券】对应外部单号不能为空,请先填写！", Ui.toastOf(pay.findViewById(R.id.receipt_money_btn_confirm)));
    }
}
