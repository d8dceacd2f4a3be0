/*
 * Runs the new-ERP retail order form through whole sessions as the user TestApp.loginNew signs in.
 * Each test opens 零售开单 and fills the member, goods, instalment or assurance lines through their
 * pickers. It then taps 提交 and follows the prompts, toasts and saved-order dialog that come back,
 * asserting the exact text of each. Checks are met in two places: on the form before any request,
 * and in the server's answer after 确认下单吗？ is confirmed. typeImei is the shared step that turns an
 * IMEI or its tail into a filled goods line, and shows looks for a bill number in a list.
 */
package com.dalvetra.salesassistant.order;

import static com.dalvetra.salesassistant.order.Screens.answer;
import static com.dalvetra.salesassistant.order.Screens.confirm;
import static com.dalvetra.salesassistant.order.Screens.dialogWith;
import static com.dalvetra.salesassistant.order.Screens.enter;
import static com.dalvetra.salesassistant.order.Screens.next;
import static com.dalvetra.salesassistant.order.Screens.open;
import static com.dalvetra.salesassistant.order.Screens.pick;
import static com.dalvetra.salesassistant.order.Screens.pickInDialog;
import static com.dalvetra.salesassistant.order.Screens.question;
import static com.dalvetra.salesassistant.order.Screens.row;
import static com.dalvetra.salesassistant.order.Screens.search;
import static com.dalvetra.salesassistant.order.Screens.text;
import static com.dalvetra.salesassistant.order.Screens.toastOf;
import static com.dalvetra.salesassistant.order.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.OrderingActivity;
import com.dalvetra.salesassistant.activity.ReceiptMoneyUpdateActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
import com.dalvetra.salesassistant.widget.SuccessPromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A retail order in new-ERP mode (零售开单 -> OrderingActivity), its checks and what follows the save. */
@RunWith(RobolectricTestRunner.class)
public class NewErpOrderTest {

    @Test
    public void anOrderOfMemberGoodsInstalmentAndAssuranceIsSavedAndGoesOnToCollect() {
        // Each test starts from its own login and a new 零售开单 screen, so nothing typed in one test
        // reaches the next.
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        Activity vip = open(o, R.id.ordering_tv_vip);
        search(vip, "陈晓明");
        pick(vip, R.id.vip_help_lv, 0);
        // The member's mobile and points appear on the form once answer has handed the picker's
        // result back to o. The first option in flow_layout is expected to be ticked for this
        // member.
        answer(o, vip);
        View form = o.getWindow().getDecorView();
        assertEquals("13800000001", text(form, R.id.ordering_et_vip_mobile));
        assertEquals("8600", text(form, R.id.ordering_tv_current_points));
        assertTrue(((CheckBox) ((ViewGroup) o.findViewById(R.id.flow_layout)).getChildAt(0)).isChecked());

        // Only the tail 0000000013 is typed. The line is filled from the match with the full IMEI
        // 860100000000013, its product, its warehouse and the amount 6899.00.
        View goods = typeImei(o, 0, "0000000013");
        assertEquals("华为 Mate 60 Pro 12+512G 雅丹黑", text(goods, R.id.item_ordering_product_tv_product));
        assertEquals("860100000000013", text(goods, R.id.item_ordering_product_tv_imei));
        assertEquals("旗舰店仓", text(goods, R.id.item_ordering_product_tv_warehouse));
        assertEquals("6899.00", text(goods, R.id.item_ordering_product_tv_amount));

        Activity stages = open(o, R.id.ordering_cb_installment);
        pick(stages, R.id.installment_help_lv, 0);
        answer(o, stages);
        View stage = row(o, R.id.ordering_llyt_installments, 0);
        type(stage, R.id.item_ordering_installment_et_amount, "3000");
        type(stage, R.id.item_ordering_installment_et_bill, "XYK2024001");
        Activity services = open(o, R.id.ordering_cb_assurance);
        pick(services, R.id.assurance_help_lv, 1);
        answer(o, services);
        View service = row(o, R.id.ordering_llyt_assurances, 0);
        assertEquals("碎屏保一年", text(service, R.id.item_ordering_assurance_tv_name));
        type(service, R.id.item_ordering_assurance_et_bill, "SPB2024001");
        // 7098.00 is 199.00 above the goods line's 6899.00, so the total already counts the added
        // lines. The 3000 typed as the instalment amount is not taken off it.
        assertEquals("￥7098.00", text(form, R.id.ordering_tv_total_money));

        // 提交 first asks 确认下单吗？, and confirming it sends the save. The left button of the success
        // dialog then goes on to collection.
        o.findViewById(R.id.ordering_btn_commit).performClick();
        assertEquals("确认下单吗？", question(o));
        confirm(o);
        Dialog saved = dialogWith(R.id.dlg_commit_success_btn_left);
        saved.findViewById(R.id.dlg_commit_success_btn_left).performClick();
        ReceiptMoneyUpdateActivity receipt = next(o);
        // The bill number is assigned at save time, so the receipt title is matched against a
        // pattern. The amount to collect equals the order total of 7098.00.
        assertTrue(text(receipt.getWindow().getDecorView(), R.id.common_tv_title).matches("订单-LSDD\\d+ 收款"));
        assertEquals("7098.00", text(receipt.getWindow().getDecorView(), R.id.receipt_money_tv_totalcurr));
        // The payment method text arrives after the receipt screen is built, so it is polled. By
        // then the ordering form must be finishing.
        TestApp.waitFor(() -> "现金".equals(text(receipt.getWindow().getDecorView(), R.id.receipt_money_tv_cash)));
        assertTrue(o.isFinishing());
    }

    @Test
    public void theFormsChecksStopTheSaveWithTheirMessages() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        View commit = o.findViewById(R.id.ordering_btn_commit);
        assertEquals("第1个商品名称为空，请选择！", toastOf(commit));

        View goods = row(o, R.id.ordering_llyt_products, 0);
        type(goods, R.id.item_ordering_product_tv_imei, "9999999999");
        // The old toast is cleared first. Otherwise the wait below could be met by the earlier
        // message instead of the answer to this lookup.
        ShadowToast.reset();
        enter(goods.findViewById(R.id.item_ordering_product_tv_imei));
        TestApp.waitFor(() -> "无匹配串号！".equals(ShadowToast.getTextOfLatestToast()));

        goods = typeImei(o, 0, "0000000042");
        goods.findViewById(R.id.item_ordering_product_tv_add).performClick();
        typeImei(o, 1, "353100000000042");
        assertEquals("串号：353100000000042,在第1项和第2项商品信息中重复", toastOf(commit));
        row(o, R.id.ordering_llyt_products, 1).findViewById(R.id.item_ordering_product_tv_del).performClick();

        // Option 1 of the HelpDialog marks the line 赠品. A nonzero price then fails the gift check,
        // and typing 0 clears it.
        goods.findViewById(R.id.item_ordering_product_tv_product_mark).performClick();
        pickInDialog(o, "HelpDialog", 1);
        assertEquals("赠品", text(goods, R.id.item_ordering_product_tv_product_mark));
        assertEquals("第1个商品标识为赠品，单价必须为0！", toastOf(commit));
        type(goods, R.id.item_ordering_product_et_price, "0");

        View form = o.getWindow().getDecorView();
        // Points typed before any member is chosen are refused. With 林雪 the limit shown is 1200,
        // so 1500 is refused and the field is emptied, not cut down to 1200.
        type(form, R.id.ordering_et_use_points, "100");
        assertEquals("请先选择会员！", toastOf(commit));
        Activity vip = open(o, R.id.ordering_tv_vip);
        search(vip, "林雪");
        pick(vip, R.id.vip_help_lv, 0);
        answer(o, vip);
        type(form, R.id.ordering_et_use_points, "1500");
        assertEquals("积分不能超过【1200】!", toastOf(commit));
        assertEquals("", text(form, R.id.ordering_et_use_points));
    }

    @Test
    public void theServersCheckAsksBelowTheLowestPriceAndRefusesAnImeiAnotherOrderHolds() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        // The product found by 0000000073 has a lowest price of 749. The price 700 typed makes the
        // server ask after 确认下单吗？ has been confirmed, and the second confirm saves anyway.
        View goods = typeImei(o, 0, "0000000073");
        type(goods, R.id.item_ordering_product_et_price, "700");
        o.findViewById(R.id.ordering_btn_commit).performClick();
        confirm(o);
        assertEquals("商品【小米 Redmi 13C 4+128G 星岩黑】售价700低于最低价749，是否继续保存？", question(o));
        confirm(o);
        Dialog saved = dialogWith(R.id.dlg_commit_success_btn_middle);
        saved.findViewById(R.id.dlg_commit_success_btn_middle).performClick();
        assertEquals("", text(row(o, R.id.ordering_llyt_products, 0), R.id.item_ordering_product_tv_imei));

        // The same tail is typed again, and this time the line fails the 店员1 check. The clerk
        // picker is not followed by answer: its choice reaches the line by itself, so the field is
        // polled.
        goods = typeImei(o, 0, "0000000073");
        assertEquals("第1个商品店员1为空，请选择！", toastOf(o.findViewById(R.id.ordering_btn_commit)));
        Activity clerks = open(o, goods.findViewById(R.id.item_ordering_product_tv_salesclerk1));
        search(clerks, "张三");
        pick(clerks, R.id.installment_help_lv, 0);
        TestApp.waitFor(() -> "张三".equals(text(row(o, R.id.ordering_llyt_products, 0), R.id.item_ordering_product_tv_salesclerk1)));
        o.findViewById(R.id.ordering_btn_commit).performClick();
        confirm(o);
        // The server refuses the second order because the first saved order holds 860200000000073.
        // The holder's bill number is cut out of the toast with the same LSDD pattern.
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("串号860200000000073已被订单LSDD\\d+占用"));
        String holder = ShadowToast.getTextOfLatestToast().replaceAll(".*(LSDD\\d+).*", "$1");

        // The holder is then looked up in the 收款 list, and the wait ends when some row shows that
        // number.
        RetailOrderActivity list = TestApp.open(o, "收款");
        ListView orders = list.findViewById(R.id.order_lv);
        TestApp.waitFor(() -> orders.getAdapter() != null && shows(orders, holder));
    }

    @Test
    public void aGiftLineIsNotAskedAboutTheLowestPriceAtSaveNorAtCollection() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        View goods = row(o, R.id.ordering_llyt_products, 0);
        // The warehouse and the product are picked by hand. The line is then marked 赠品 and priced
        // 0, which is under the product's lowest price.
        Activity warehouses = open(o, goods.findViewById(R.id.item_ordering_product_tv_warehouse));
        pick(warehouses, R.id.installment_help_lv, 0);
        answer(o, warehouses);
        Activity products = open(o, goods.findViewById(R.id.item_ordering_product_tv_product));
        search(products, "20W");   // 苹果 20W USB-C 充电器, lowest price 129
        pick(products, R.id.selling_point_lv_search, 0);
        answer(o, products);
        goods.findViewById(R.id.item_ordering_product_tv_product_mark).performClick();
        pickInDialog(o, "HelpDialog", 1);   // 赠品
        type(goods, R.id.item_ordering_product_et_price, "0");

        // The receipt screen is reached after one confirmation. Collecting there also needs a
        // single confirmation before a SuccessPromptDialog takes the ExecuteDialog tag.
        o.findViewById(R.id.ordering_btn_commit).performClick();
        confirm(o);   // 确认下单吗？ is the only question
        dialogWith(R.id.dlg_commit_success_btn_left).findViewById(R.id.dlg_commit_success_btn_left).performClick();
        ReceiptMoneyUpdateActivity receipt = next(o);
        TestApp.waitFor(() -> "现金".equals(text(receipt.getWindow().getDecorView(), R.id.receipt_money_tv_cash)));
        receipt.findViewById(R.id.receipt_money_btn_confirm).performClick();
        confirm(receipt);   // 确认提交收款吗？
        TestApp.waitFor(() -> receipt.getSupportFragmentManager().findFragmentByTag("ExecuteDialog") instanceof SuccessPromptDialog);
    }

    @Test
    public void aStoreWithFreeApprovalSendsTheOrderToTheAuditorChosen() {
        // The DV02 store sends a saved order to approval. After 确认下单吗？ the FreeAuditFragment
        // dialog appears and must be completed first.
        OrderingActivity o = TestApp.open(TestApp.loginNew("DV02", "wangwu", "123456"), "零售开单");
        typeImei(o, 0, "0000000075");
        o.findViewById(R.id.ordering_btn_commit).performClick();
        confirm(o);
        TestApp.waitFor(() -> o.getSupportFragmentManager().findFragmentByTag("FreeAuditFragment") != null);
        Dialog audit = ((DialogFragment) o.getSupportFragmentManager().findFragmentByTag("FreeAuditFragment")).getDialog();
        // Confirming with no auditor is refused with 请选择审批人. The auditor picker finishes by
        // itself, and its choice shows up in the dialog without answer.
        assertEquals("请选择审批人", toastOf(audit.findViewById(R.id.dlg_btn_confirm)));
        Activity auditors = open(o, audit.findViewById(R.id.dlg_tv_auditor));
        search(auditors, "张三");
        pick(auditors, R.id.installment_help_lv, 0);
        TestApp.waitFor(auditors::isFinishing);
        assertEquals("张三", text(audit.getWindow().getDecorView(), R.id.dlg_tv_auditor));
        audit.findViewById(R.id.dlg_btn_confirm).performClick();
        // After 提交审批成功！ the saved-order dialog with its left button appears, as after a plain
        // save.
        TestApp.waitFor(() -> "提交审批成功！".equals(ShadowToast.getTextOfLatestToast()));
        dialogWith(R.id.dlg_commit_success_btn_left);
    }

    /** Types an IMEI (or its tail) into the goods line and presses Enter; waits until the line is filled. */
    static View typeImei(Activity o, int index, String imei) {
        // Enter is pressed through the field's editor action, and the wait ends once the product
        // name is non-empty. It therefore suits IMEIs that match; an IMEI with no match is checked
        // separately by its toast.
        View line = row(o, R.id.ordering_llyt_products, index);
        type(line, R.id.item_ordering_product_tv_imei, imei);
        enter(line.findViewById(R.id.item_ordering_product_tv_imei));
        TestApp.waitFor(() -> text(line, R.id.item_ordering_product_tv_product).length() > 0);
        return line;
    }

    private static boolean shows(ListView list, String text) {
        // Each row is built afresh from the adapter and its bill number text is compared. A row
        // without item_order_tv_no is skipped, and the first match returns true.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.item_order_tv_no) != null && text.equals(((TextView) v.findViewById(R.id.item_order_tv_no)).getText().toString())) return true;
        }
        return false;
    }
}
