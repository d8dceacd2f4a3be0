/*
 * Modifies new-ERP orders opened through 修改 in 我的订单. Each test saves an order through the Orders
 * helpers, opens it in OrderModifyActivity and drives its form. The tests cover four cases. The
 * first is a full change checked in both the list and the bill detail. The second covers the
 * form's checks (empty quantity, points over the balance), a server stock refusal and a low-price
 * prompt answered yes. The third is a store where the change goes to approval, after which the
 * order is locked. The fourth is a search typed while an earlier search's answer is still waiting.
 */
package com.dalvetra.salesassistant.modify;

import static com.dalvetra.salesassistant.modify.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.OrderModifyActivity;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 零售开单-修改 (new ERP), opened by 修改 of an order in 我的订单. */
@RunWith(RobolectricTestRunner.class)
public class ModifyOrderTest {

    @Test
    public void aSavedOrderIsChangedAndTheListAndTheBillShowTheChange() throws Exception {
        MainActivity main = TestApp.loginNew();
        String billId = save(new JSONObject().put("name", "周芷若").put("mobilePhone", "13911110001"),
                line("P008", 1, 599, "W01").put("salesId2", "U003").put("salesName2", "李四"), line("P009", 1, 199, "W01"));
        OrderModifyActivity m = modify(myOrders(main), billId);
        View form = m.getWindow().getDecorView();
        assertEquals("周芷若", text(form, R.id.ordering_et_vip_name));
        assertEquals(2, lines(m).getChildCount());
        assertEquals("华为 66W 快充充电器", text(lines(m).getChildAt(1), R.id.item_ordering_product_tv_product));
        // The opening total is 599 + 199 = 798.
        assertEquals("￥798.00", total(m));

        type(form, R.id.ordering_et_vip_name, "赵敏");
        type(lines(m).getChildAt(0), R.id.item_ordering_product_et_qty, "2");
        // Deleting the second line removes those goods, so the bill must no longer mention them.
        lines(m).getChildAt(1).findViewById(R.id.item_ordering_product_tv_del).performClick();
        // The add button on the first line inserts an empty line, which then sits at position 1.
        lines(m).getChildAt(0).findViewById(R.id.item_ordering_product_tv_add).performClick();
        View added = lines(m).getChildAt(1);
        Activity products = open(m, added.findViewById(R.id.item_ordering_product_tv_product));
        search(products, "20W");
        pickFirst(products, R.id.selling_point_lv_search);
        back(products, m);
        Activity warehouses = open(m, added.findViewById(R.id.item_ordering_product_tv_warehouse));
        pickFirst(warehouses, R.id.installment_help_lv);
        back(warehouses, m);
        assertEquals("苹果 20W USB-C 充电器", text(added, R.id.item_ordering_product_tv_product));
        // Ticking installments opens a stage picker; the first stage row it adds is then filled
        // in.
        Activity stages = open(m, m.findViewById(R.id.ordering_cb_installment));
        pickFirst(stages, R.id.installment_help_lv);
        back(stages, m);
        View stage = ((ViewGroup) m.findViewById(R.id.ordering_llyt_installments)).getChildAt(0);
        type(stage, R.id.item_ordering_installment_et_amount, "2400");
        type(stage, R.id.item_ordering_installment_et_bill, "XYK2024002");
        // The total is 2 × 599 = 1198 for the first line plus 149 for the added goods; the
        // installment amount does not enter it.
        assertEquals("￥1347.00", total(m));
        assertEquals(null, commit(m));
        saved().findViewById(R.id.dlg_commit_success_btn_right).performClick();   // 查看订单
        // In this mode 查看订单 finishes the modify screen, so the list is opened again from the main
        // screen.
        assertTrue(m.isFinishing());

        MyOrderActivity list = myOrders(main);
        View row = row(list, billId);
        assertEquals("赵敏 13911110001", text(row, R.id.item_order_tv_cust));
        // The quantity column is 2 + 1 after the deleted line is gone.
        assertEquals("3", text(row, R.id.item_order_tv_amount));
        assertEquals("￥1347.00", text(row, R.id.item_order_tv_total));
        row.findViewById(R.id.item_order_btn_watch).performClick();
        OrderInfoActivity info = TestApp.next(list);
        ListView lv = info.findViewById(R.id.order_info_lv);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        StringBuilder bill = new StringBuilder();
        // The texts of every bill row are concatenated into one string.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) bill.append(texts(lv.getAdapter().getView(i, null, lv)));
        // Empty text views leave runs of "|", so these are collapsed to let the expected sequences
        // match.
        String shown = bill.toString().replaceAll("\\|+", "|");
        assertTrue(shown, shown.contains("|会员|赵敏|"));
        assertTrue(shown.contains("|商品|华为 FreeBuds 5 无线耳机|数量|2|单价|599.00|金额|1198.00|营业员|张三|营业员2|李四|"));
        assertTrue(shown.contains("|商品|信用卡分期24期|") && shown.contains("|结算金额|2400.00|"));
        assertTrue(shown.contains("|商品|苹果 20W USB-C 充电器|数量|1|"));
        assertFalse(shown.contains("66W"));
    }

    @Test
    public void theFormsChecksAndTheServersCheckStopOrAskBeforeTheSave() throws Exception {
        MainActivity main = TestApp.loginNew();
        // Saving with a memberId makes the form load that member's points balance, shown as 8600.
        String billId = save(new JSONObject().put("memberId", "V01"), line("P008", 1, 599, "W01"));
        OrderModifyActivity m = modify(myOrders(main), billId);
        View form = m.getWindow().getDecorView();
        View goods = lines(m).getChildAt(0);
        assertEquals("8600", text(form, R.id.ordering_tv_current_points));

        type(goods, R.id.item_ordering_product_et_qty, "");
        assertEquals("第1个商品数量为空，请输入！", commit(m));
        type(goods, R.id.item_ordering_product_et_qty, "1");
        type(form, R.id.ordering_et_use_points, "9000");
        // Asking for 9000 points is more than the balance of 8600; the form refuses and clears the
        // points field.
        assertEquals("积分不能超过【8600】!", commit(m));
        assertEquals("", text(form, R.id.ordering_et_use_points));

        type(goods, R.id.item_ordering_product_et_qty, "999");
        assertEquals(null, commit(m));
        // With the form's checks passed, the server refuses the quantity for lack of stock.
        assertTrue(toast().startsWith("商品【华为 FreeBuds 5 无线耳机】库存不足（可用"));

        type(goods, R.id.item_ordering_product_et_qty, "1");
        type(goods, R.id.item_ordering_product_et_price, "500");
        assertEquals(null, commit(m));
        // A price of 500 is below the minimum of 549, so the server's check asks before saving.
        assertEquals("商品【华为 FreeBuds 5 无线耳机】售价500低于最低价549，是否继续保存？", message(prompt(m)));
        answer(m, DialogInterface.BUTTON_POSITIVE);   // 继续保存
        saved();
        // The order is saved at the lowered price: one item at 500.
        assertEquals("￥500.00", text(row(myOrders(main), billId), R.id.item_order_tv_total));
    }

    @Test
    public void inAStoreWithFreeApprovalTheChangeGoesToTheChosenAuditorAndTheOrderIsThenLocked() throws Exception {
        // This store routes changes through free approval.
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        String billId = save(new JSONObject().put("name", "刘备").put("mobilePhone", "13911110002"), line("P009", 1, 199, "W03"));
        OrderModifyActivity m = modify(myOrders(main), billId);
        type(lines(m).getChildAt(0), R.id.item_ordering_product_et_qty, "2");
        assertEquals(null, commit(m));
        // After the submit toast, an approval DialogFragment appears, and the test waits for its
        // tag.
        assertEquals("零售单提交成功！", toast());
        TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("FreeAuditFragment") != null);
        Dialog audit = ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("FreeAuditFragment")).getDialog();
        Activity auditors = open(m, audit.findViewById(R.id.dlg_tv_auditor));
        search(auditors, "张三");
        pickFirst(auditors, R.id.installment_help_lv);
        // The auditor picker finishes by itself once a row is picked, so no back is needed.
        TestApp.waitFor(auditors::isFinishing);
        TestApp.waitFor(() -> "张三".equals(text(audit.getWindow().getDecorView(), R.id.dlg_tv_auditor)));
        // Earlier toasts are cleared, so the next check can only see a toast raised by confirming
        // the approval.
        ShadowToast.reset();
        audit.findViewById(R.id.dlg_btn_confirm).performClick();
        assertEquals("提交审批成功！", toast());
        saved().findViewById(R.id.dlg_commit_success_btn_right).performClick();

        OrderModifyActivity again = modify(myOrders(main), billId);
        // The reopened form shows the changed quantity, but saving is refused while the approval
        // is pending.
        assertEquals("2", text(lines(again).getChildAt(0), R.id.item_ordering_product_et_qty));
        assertEquals(null, commit(again));
        assertEquals("单据审批中，不能修改：" + billId, toast());
    }

    @Test
    public void aSearchMadeBeforeTheLastOnesAnswerIsShownListsOnlyWhatItFinds() throws Exception {
        MainActivity main = TestApp.loginNew();
        save(new JSONObject().put("name", "段誉").put("mobilePhone", "13911110005"), line("P009", 1, 199, "W01"));
        String billId = save(new JSONObject().put("name", "虚竹").put("mobilePhone", "13911110006"), line("P009", 1, 199, "W01"));
        MyOrderActivity list = myOrders(main);
        search(list, "段誉");
        CountDownLatch answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this marker runs only after the first
        // search's background work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);   // its answer is in, not shown yet
        answered.await();
        enter(list, "虚竹");
        // The row for the second search's order must be found; the count then shows that the first
        // search's late answer added nothing.
        row(list, billId);
        assertEquals(1, ((ListView) list.findViewById(R.id.order_lv)).getAdapter().getCount());
    }
}
