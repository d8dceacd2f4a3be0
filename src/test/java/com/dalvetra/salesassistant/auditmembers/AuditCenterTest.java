/*
 * Drives the audit center under Robolectric. The two helpers create and submit bills through
 * backend calls, and the app is then launched again so the home screen reflects them. The tests
 * select, pass or reject bills on the pending page (pager item 0) and check the audited page (item
 * 1), the approval history and what another approver receives. Ui helpers find rows by text, click
 * them, open dialogs by fragment tag and return an activity's result to the one that started it.
 */
package com.dalvetra.salesassistant.auditmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.AuditCenterActivity;
import com.dalvetra.salesassistant.activity.AuditHistoryActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.SaleManActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The audit center (home tab): bills waiting for me, pass or reject with an opinion, what I audited, the history. */
@RunWith(RobolectricTestRunner.class)
public class AuditCenterTest {

    @Test
    public void passingABillWithAnOpinionSendsItOnAndTheHistoryShowsIt() throws Exception {
        TestApp.loginNew();
        String bill = submitWholesaleOrder();
        MainActivity main = TestApp.next(TestApp.launch().get());   // the app started again shows the new count
        TextView badge = main.findViewById(R.id.home_tv_audit_count);
        TestApp.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The badge count is taken before the pass so the drop of exactly one can be checked.
        int waiting = Integer.parseInt(badge.getText().toString());

        main.findViewById(R.id.home_llyt_audit).performClick();
        AuditCenterActivity audit = TestApp.next(main);
        ListView pending = list(audit, 0);
        TestApp.waitFor(() -> Ui.find(pending, bill) >= 0);   // the list has come before the search
        Ui.search((EditText) audit.findViewById(R.id.common_search_et_input), bill);
        TestApp.waitFor(() -> Ui.count(pending) == 1);
        // Ui.texts joins a row's texts, each followed by "|", which is why the expected pieces end
        // in "|".
        assertTrue(Ui.texts(Ui.row(pending, 0)).contains("批发订单|"));
        Ui.clickRow(pending, 0);
        // The selection counter must read 1 after the row is ticked.
        assertEquals("1", Ui.text(audit, R.id.audit_tv_selected));
        audit.findViewById(R.id.audit_btn_pass).performClick();
        Dialog opinion = Ui.dialog(audit, "InputDialog");
        ((EditText) opinion.findViewById(R.id.dlg_et_input)).setText("同意 发货");
        opinion.findViewById(R.id.dlg_btn_confirm).performClick();
        // The pending list was narrowed to this one bill, so once it is passed the list comes back
        // empty and the toast shows.
        TestApp.waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(String.valueOf(waiting - 1), badge.getText().toString());

        ((ViewPager) audit.findViewById(R.id.audit_center_vp)).setCurrentItem(1);
        ListView audited = list(audit, 1);
        TestApp.waitFor(() -> Ui.find(audited, bill) >= 0);
        View row = Ui.row(audited, Ui.find(audited, bill));
        assertTrue(Ui.texts(row).contains("审批中"));   // on to the second step (财务审批)
        // Tapping the bill number in the audited row opens that order's info screen.
        row.findViewById(R.id.item_audit_tv_note_no).performClick();
        OrderInfoActivity info = TestApp.next(audit);
        TestApp.waitFor(() -> info.findViewById(R.id.order_info_btn_watch).getVisibility() == View.VISIBLE);
        info.findViewById(R.id.order_info_btn_watch).performClick();
        AuditHistoryActivity history = TestApp.next(info);
        ListView steps = history.findViewById(R.id.audit_history_lv);
        // The history must contain exactly two steps: the submission and this pass.
        TestApp.waitFor(() -> Ui.count(steps) == 2);
        assertEquals("审批记录", Ui.text(history, R.id.common_tv_title));
        String submitted = Ui.texts(Ui.row(steps, 0)), passed = Ui.texts(Ui.row(steps, 1));
        assertTrue(submitted, submitted.contains("张三|") && submitted.contains("提交审批|"));
        // The opinion was typed as "同意 发货" but is expected back as "同意发货|", without the space.
        assertTrue(passed, passed.startsWith("店长审批|") && passed.contains("张三|") && passed.contains("审批通过|") && passed.endsWith("同意发货|"));
    }

    @Test
    public void nothingChosenMixedKindsAndAnEmptyOpinionAreRefusedARejectReturnsTheBill() throws Exception {
        TestApp.loginNew();
        String flow = submitWholesaleOrder();
        String free = submitFreePurchaseOrder("U002");
        MainActivity main = TestApp.next(TestApp.launch().get());
        main.findViewById(R.id.home_llyt_audit).performClick();
        AuditCenterActivity audit = TestApp.next(main);
        ListView pending = list(audit, 0);
        TestApp.waitFor(() -> Ui.find(pending, flow) >= 0 && Ui.find(pending, free) >= 0);

        audit.findViewById(R.id.audit_btn_reject).performClick();
        assertEquals("请先选择要审批的单据！", ShadowToast.getTextOfLatestToast());
        Ui.clickRow(pending, Ui.find(pending, flow));
        Ui.clickRow(pending, Ui.find(pending, free));
        audit.findViewById(R.id.audit_btn_pass).performClick();
        assertEquals("审批类型【流程审批】和【自由审批】不能同时进行操作！", ShadowToast.getTextOfLatestToast());
        // Clicking the free bill again unticks it, leaving only the flow bill selected.
        Ui.clickRow(pending, Ui.find(pending, free));

        audit.findViewById(R.id.audit_btn_reject).performClick();
        Dialog opinion = Ui.dialog(audit, "InputDialog");
        ((EditText) opinion.findViewById(R.id.dlg_et_input)).setText("  ");
        opinion.findViewById(R.id.dlg_btn_confirm).performClick();
        assertEquals("请输入审批意见", ShadowToast.getTextOfLatestToast());
        // A blank opinion keeps the dialog open, so the same dialog is filled again below.
        assertTrue(opinion.isShowing());
        ((EditText) opinion.findViewById(R.id.dlg_et_input)).setText("价格不对");
        opinion.findViewById(R.id.dlg_btn_confirm).performClick();
        // Ui.count > 0 makes sure the reloaded list is read, not one that is still empty during
        // the reload.
        TestApp.waitFor(() -> Ui.count(pending) > 0 && Ui.find(pending, flow) < 0);
        assertTrue(Ui.find(pending, free) >= 0);

        ((ViewPager) audit.findViewById(R.id.audit_center_vp)).setCurrentItem(1);
        ListView audited = list(audit, 1);
        TestApp.waitFor(() -> Ui.find(audited, flow) >= 0);
        assertTrue(Ui.texts(Ui.row(audited, Ui.find(audited, flow))).contains("退回"));
    }

    @Test
    public void aFreeApprovalIsHandedToAnotherApproverWhoThenHasIt() throws Exception {
        TestApp.loginNew();
        String free = submitFreePurchaseOrder("U002");
        MainActivity main = TestApp.next(TestApp.launch().get());
        main.findViewById(R.id.home_llyt_audit).performClick();
        AuditCenterActivity audit = TestApp.next(main);
        ListView pending = list(audit, 0);
        TestApp.waitFor(() -> Ui.find(pending, free) >= 0);
        Ui.search((EditText) audit.findViewById(R.id.common_search_et_input), free);
        TestApp.waitFor(() -> Ui.count(pending) == 1);
        Ui.clickRow(pending, 0);
        audit.findViewById(R.id.audit_btn_pass).performClick();
        Dialog options = Ui.dialog(audit, "InputDialog");   // the free-approval dialog: pass or hand on
        options.findViewById(R.id.dlg_cb_audit_send).performClick();
        options.findViewById(R.id.dlg_btn_confirm).performClick();
        assertEquals("请选择审批人", ShadowToast.getTextOfLatestToast());

        options.findViewById(R.id.dlg_tv_auditor).performClick();
        // The intent is peeked before TestApp.next consumes it, so that Ui.result can later return
        // the picker's result for this request.
        Intent toPicker = shadowOf(audit).peekNextStartedActivity();
        SaleManActivity picker = TestApp.next(audit);
        ListView people = picker.findViewById(R.id.installment_help_lv);
        TestApp.waitFor(() -> Ui.find(people, "李四") >= 0);
        Ui.clickRow(people, Ui.find(people, "李四"));
        // Returns the picked person to the audit screen, which fills the dialog's approver field.
        Ui.result(audit, toPicker, picker);
        assertEquals("李四", ((TextView) options.findViewById(R.id.dlg_tv_auditor)).getText().toString());
        options.findViewById(R.id.dlg_btn_confirm).performClick();
        TestApp.waitFor(() -> "无数据".equals(ShadowToast.getTextOfLatestToast()));

        // The backend is queried as the other approver; exactly one entry with approveType 1 must
        // come back.
        JSONArray lisis = Ui.callAs("lisi", "billApprove/reportUnApproveDetail", new JSONObject().put("billId", free)).getJSONArray("data");
        assertEquals(1, lisis.length());
        assertEquals(1, lisis.getJSONObject(0).getInt("approveType"));
    }

    private static ListView list(AuditCenterActivity audit, int page) {
        // Pending and audited pages hold lists with the same id, so the list is looked up within
        // the chosen pager page.
        return Ui.page(audit, R.id.audit_center_vp, page).findViewById(R.id.audit_lv);
    }

    /** A wholesale order of the signed-in user, submitted to its two-step flow (店长审批 张三, then 财务审批). */
    static String submitWholesaleOrder() throws Exception {
        JSONObject line = new JSONObject().put("productId", "P008").put("qty", 1).put("unitPrice", 450);
        JSONObject data = new JSONObject().put("head", new JSONObject().put("custId", "S003").put("warehouseId", "W04"))
                .put("productDetails", new JSONObject().put("addDetails", new JSONArray().put(line)));
        // Submission needs the billId that only the save response returns, so save must come
        // first; the line is one unit at 450.
        String bill = Ui.call("saleOrder/saveBill", data).getJSONObject("data").getJSONObject("head").getString("billId");
        Ui.call("saleOrder/billApprove", new JSONObject().put("billId", bill).put("billType", "WSAO"));
        return bill;
    }

    /** A purchase order (free approval) submitted to the given approver. */
    static String submitFreePurchaseOrder(String approver) throws Exception {
        JSONObject line = new JSONObject().put("productId", "P009").put("qty", 2).put("unitPrice", 90);
        JSONObject data = new JSONObject().put("head", new JSONObject().put("supplierId", "S010"))
                .put("productDetails", new JSONObject().put("addDetails", new JSONArray().put(line)));
        // The save response gives the billId needed for submission, so saving comes first.
        String bill = Ui.call("purchaseOrder/saveBill", data).getJSONObject("data").getJSONObject("head").getString("billId");
        // freeApproveTag 1 together with freeApproveUserId sends the bill to the given approver
        // instead of a fixed flow.
        Ui.call("purchaseOrder/billApprove", new JSONObject().put("billId", bill).put("billType", "PO")
                .put("freeApproveTag", 1).put("freeApproveUserId", approver));
        return bill;
    }
}
