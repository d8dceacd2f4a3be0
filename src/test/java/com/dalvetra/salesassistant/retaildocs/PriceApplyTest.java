/*
 * Robolectric tests of the 特权申请 form. One test prices a product below its floor, saves it, sends
 * it to 特权审批, and approves it from the detail screen reached through 收款. The other checks the
 * order of the form's first checks before anything is offered for saving.
 */
package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.ProductHelpActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
import com.dalvetra.salesassistant.activity.RetailPriceApplyActivity;
import com.dalvetra.salesassistant.activity.WarehouseHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 特权申请 — a price below the floor is entered, checked, saved, sent to its flow and approved. */
@RunWith(RobolectricTestRunner.class)
public class PriceApplyTest {

    /**
     * The price 499 is under the floor of 549.00, and with the price-apply box ticked the total
     * reads ￥499.00. After saving and submitting, the bill is listed under 收款 as 价格申请 and passes
     * with a single approval.
     */
    @Test
    public void anApplicationGoesToItsApproverWhoPassesIt() {
        MainActivity main = TestApp.loginNew();
        RetailPriceApplyActivity apply = TestApp.open(main, "特权申请");
        TestApp.waitFor(() -> "门店自提".equals(Ui.text(apply, R.id.ordering_tv_retail_way)));   // the default 出库方式
        ((EditText) apply.findViewById(R.id.ordering_et_vip_name)).setText("赵敏");
        ((EditText) apply.findViewById(R.id.ordering_et_vip_mobile)).setText("13900000011");
        // The form starts with one empty product row, which is its first child.
        View row = ((android.view.ViewGroup) apply.findViewById(R.id.ordering_llyt_products)).getChildAt(0);
        row.findViewById(R.id.item_ordering_product_tv_product).performClick();
        ProductHelpActivity product = TestApp.next(apply);
        Ui.search(product.findViewById(R.id.common_search_et_input), "FreeBuds");
        Ui.pick(product, R.id.selling_point_lv_search, "华为 FreeBuds 5 无线耳机");
        Ui.back(product, apply);
        assertEquals("549.00", Ui.text(row, R.id.item_ordering_product_tv_lowprice));   // the floor
        row.findViewById(R.id.item_ordering_product_tv_warehouse).performClick();
        WarehouseHelpActivity warehouse = TestApp.next(apply);
        Ui.pick(warehouse, R.id.installment_help_lv, "旗舰店仓");
        Ui.back(warehouse, apply);
        ((EditText) row.findViewById(R.id.item_ordering_product_et_price)).setText("499");
        ((CheckBox) apply.findViewById(R.id.ordering_cb_price_apply)).setChecked(true);
        assertEquals("￥499.00", Ui.text(apply, R.id.ordering_tv_total_money));

        apply.findViewById(R.id.ordering_btn_commit).performClick();
        Ui.confirm(apply, "ExecuteDialog");
        TestApp.waitFor(apply::isFinishing);   // saved (特权单提交成功！), then submitted to 特权审批
        // Only the toast from submitting is checked, because it replaces the one from saving that
        // came before it.
        assertEquals("特权单提交审批成功！", ShadowToast.getTextOfLatestToast());

        RetailOrderActivity orders = TestApp.open(main, "收款");
        View order = Ui.row(orders.findViewById(R.id.order_lv), "赵敏 13900000011");
        assertTrue(Ui.texts(order).contains("|价格申请|赵敏 13900000011|数量：|1|金额：|￥499.00|"));
        order.findViewById(R.id.item_order_btn_watch).performClick();
        OrderInfoActivity detail = TestApp.next(orders);
        // The pass button becomes visible once the detail has loaded an approval the user can act
        // on.
        TestApp.waitFor(() -> detail.findViewById(R.id.order_info_btn_pass).getVisibility() == View.VISIBLE);
        String shown = Ui.rows(detail.findViewById(R.id.order_info_lv));
        assertTrue(shown, shown.contains("申请类型|1|") && shown.contains("审批状态|审批中|") && shown.contains("单据流程|特权审批|")
                && shown.contains("商品|华为 FreeBuds 5 无线耳机|") && shown.contains("单价|499.00|") && shown.contains("审批记录|张三|提交审批|"));
        Ui.pass(detail, "同意特价");
        assertEquals("操作成功", Ui.toast());

        // Reopening the same row shows 审批通过 and the last-node note, and no pass button.
        order.findViewById(R.id.item_order_btn_watch).performClick();
        OrderInfoActivity again = TestApp.next(orders);
        ListView lines = again.findViewById(R.id.order_info_lv);
        TestApp.waitFor(() -> Ui.rows(lines).contains("审批状态|审批通过|"));
        assertTrue(Ui.rows(lines), Ui.rows(lines).contains("\n张三|最后节点审批完成：同意特价|"));
        assertFalse(again.findViewById(R.id.order_info_btn_pass).isShown());
    }

    /**
     * The apply type is checked before the products. With no type ticked, the message is about the
     * type; with one ticked, the empty first product row is reported.
     */
    @Test
    public void theFormAsksForAnApplyTypeAndAProduct() {
        MainActivity main = TestApp.loginNew();
        RetailPriceApplyActivity apply = TestApp.open(main, "特权申请");
        TestApp.waitFor(() -> "门店自提".equals(Ui.text(apply, R.id.ordering_tv_retail_way)));
        assertEquals("申请类型至少勾选一项，请先勾选！", Ui.toastOf(apply.findViewById(R.id.ordering_btn_commit)));
        ((CheckBox) apply.findViewById(R.id.ordering_cb_first_in_first_out)).setChecked(true);
        assertEquals("第1个商品名称为空，请选择！", Ui.toastOf(apply.findViewById(R.id.ordering_btn_commit)));
        assertTrue(Ui.dialogs(apply).isEmpty());   // nothing was offered for saving
    }
}
