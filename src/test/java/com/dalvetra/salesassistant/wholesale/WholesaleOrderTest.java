/*
 * Exercises the wholesale order screen against the seed. The first test fills customer, channel
 * customer, warehouse, salesman, product and logistics choices, commits the order for approval and
 * then finds it in the order query. The second walks the phone-side checks and the server's stock
 * check that stop a commit. The third checks how the total follows edits to price and quantity.
 * pickFreeBuds wraps the product picker, which needs a search before its list holds the product,
 * and each picker result reaches the order through Screens.back.
 */
package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.WholesaleOrderActivity;
import com.dalvetra.salesassistant.activity.WholesaleOrderSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 批发订单 with its pickers, saved and sent for approval, then found in 批发订单查询. */
@RunWith(RobolectricTestRunner.class)
public class WholesaleOrderTest {

    @Test
    public void anOrderIsSavedSentForApprovalAndListed() {
        MainActivity main = TestApp.loginOld();
        WholesaleOrderActivity order = TestApp.open(main, "批发订单-移动端");
        // Seeing the default sale way shows that the screen's startup requests have been answered.
        TestApp.waitFor(() -> "门店自提".equals(Screens.text(order, R.id.wholesale_tv_sale_way)));   // the default 出库方式

        Screens.pick(order, order.findViewById(R.id.item_wholesale_llyt_cust), R.id.installment_help_lv, "诚信通讯");
        assertEquals("40000", Screens.text(order, R.id.item_wholesale_tv_available_amount));  // credit 50000 less 10000 owed
        assertEquals("赵六", Screens.text(order, R.id.wholesale_tv_salesman));
        assertEquals("徐汇区", Screens.text(order, R.id.item_wholesale_tv_area));
        // The channel customer can only be chosen once a customer is set, and choosing it ticks
        // the third-party upload box.
        Screens.pick(order, order.findViewById(R.id.wholesale_llyt_third_supplier_cust), R.id.installment_help_lv, "诚信通讯徐汇分店（华为渠道）");
        assertTrue(((CheckBox) order.findViewById(R.id.wholesale_cb_third_upload_tag)).isChecked());
        Screens.pick(order, order.findViewById(R.id.wholesale_llyt_warehouse), R.id.installment_help_lv, "旗舰店仓");
        Screens.pick(order, order.findViewById(R.id.wholesale_llyt_salesman), R.id.installment_help_lv, "张三");
        pickFreeBuds(order);
        assertEquals("450", Screens.text(order, R.id.item_wholesale_product_et_price));   // 批发价1 of the product
        // The + button raises the quantity from 1 to 2, so the total becomes 2 × 450 = 900.00.
        order.findViewById(R.id.item_wholesale_product_ibtn_add).performClick();
        assertEquals("￥900.00", Screens.text(order, R.id.wholesale_tv_total_money));
        // The logistics, type, pay-way and account fields each open a help dialog rather than a
        // picker activity, so each choice is made with Screens.help.
        order.findViewById(R.id.item_wholesale_llyt_logistics).performClick();
        Screens.help(order, "顺丰速运");
        order.findViewById(R.id.item_wholesale_llyt_logistics_type).performClick();
        Screens.help(order, "快递");
        order.findViewById(R.id.item_wholesale_llyt_pay_way).performClick();
        Screens.help(order, "月结");
        order.findViewById(R.id.item_wholesale_llyt_account).performClick();
        Screens.help(order, "工商银行基本户");
        assertEquals("顺丰速运/快递/月结/工商银行基本户", Screens.text(order, R.id.item_wholesale_tv_logistics) + "/"
                + Screens.text(order, R.id.item_wholesale_tv_logistics_type) + "/" + Screens.text(order, R.id.item_wholesale_tv_pay_way)
                + "/" + Screens.text(order, R.id.item_wholesale_tv_account));

        order.findViewById(R.id.wholesale_btn_commit).performClick();
        assertEquals("确认下单吗？", Screens.confirm(order));
        // The success dialog appears only once the commit has been answered, so the test waits for
        // its left button before reading the toast.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dlg_commit_success_btn_left) != null);
        assertEquals("提交审批成功！", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_commit_success_btn_left).performClick();   // 查看订单
        OrderInfoActivity info = TestApp.next(order);
        ListView lines = info.findViewById(R.id.order_info_lv);
        TestApp.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() > 0);
        // Row 1 holds the bill number after the 单号 label. Stripping the label keeps just the
        // number, which is then looked for in the search list.
        String bill = Screens.row(lines, 1).replace("单号|", "");
        assertEquals("客户|诚信通讯", Screens.row(lines, 3));
        // The status and amount rows are found by their label text rather than by position.
        assertEquals("审批状态|审批中", Screens.row(lines, Screens.find(lines, "审批状态|")));
        assertEquals("金额|900.00", Screens.row(lines, Screens.find(lines, "金额|")));

        WholesaleOrderSearchActivity search = TestApp.open(main, "批发订单查询-移动端");
        ListView list = search.findViewById(R.id.wholesale_order_search_lv);
        TestApp.waitFor(() -> Screens.find(list, bill) >= 0);
        // The row shows the order as not yet ended, with today's date, the chosen warehouse and
        // salesman, and the quantity 2 and amount 900.
        assertEquals(bill + "|未结束|日期：|" + Screens.today() + "|仓库：|旗舰店仓|客户：|诚信通讯|业务员：|张三|数量：|2|金额：|900",
                Screens.row(list, Screens.find(list, bill)));
    }

    @Test
    public void missingChoicesAndShortStockStopTheOrder() {
        MainActivity main = TestApp.loginOld();
        WholesaleOrderActivity order = TestApp.open(main, "批发订单-移动端");
        // Any sale-way text shows that the screen has loaded; the value itself is not checked
        // here.
        TestApp.waitFor(() -> Screens.text(order, R.id.wholesale_tv_sale_way).length() > 0);
        assertEquals("请选择仓库！", Screens.toastOf(order.findViewById(R.id.wholesale_btn_commit)));
        Screens.pick(order, order.findViewById(R.id.wholesale_llyt_warehouse), R.id.installment_help_lv, "旗舰店仓");
        assertEquals("请选择客户！", Screens.toastOf(order.findViewById(R.id.wholesale_btn_commit)));
        // Screens started earlier are dropped, so the null check below sees only what this click
        // started.
        Screens.drain(order);
        assertEquals("请先选择客户！", Screens.toastOf(order.findViewById(R.id.wholesale_llyt_third_supplier_cust)));
        // Without a customer, the channel-customer field shows a toast and starts no picker.
        assertNull(shadowOf(order).getNextStartedActivityForResult());
        Screens.pick(order, order.findViewById(R.id.item_wholesale_llyt_cust), R.id.installment_help_lv, "华强数码");   // no credit limit: only the stock is checked
        assertEquals("第1个商品名称为空，请选择！", Screens.toastOf(order.findViewById(R.id.wholesale_btn_commit)));

        pickFreeBuds(order);
        ((EditText) order.findViewById(R.id.item_wholesale_product_et_qty)).setText("999");
        // A quantity of 999 passes the phone-side checks, so the stock shortage is only raised
        // after confirmation.
        order.findViewById(R.id.wholesale_btn_commit).performClick();
        Screens.confirm(order);
        String warning = Screens.cancel(order);   // the server's check asks; 返回修改 keeps the order unsaved
        // The available quantity is matched with \d+, since it depends on the stock in the seed.
        assertTrue(warning, warning.matches("商品【华为 FreeBuds 5 无线耳机】库存不足（可用\\d+），是否继续保存？"));
        // No success dialog may follow the cancel, and the guard covers the case where no dialog
        // was ever recorded.
        assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.dlg_commit_success_btn_left));
    }

    @Test
    public void theRowAmountFollowsTheQuantityAfterAWrongPriceAndALoneMinus() {
        MainActivity main = TestApp.loginOld();
        WholesaleOrderActivity order = TestApp.open(main, "批发订单-移动端");
        TestApp.waitFor(() -> Screens.text(order, R.id.wholesale_tv_sale_way).length() > 0);
        Screens.pick(order, order.findViewById(R.id.wholesale_llyt_warehouse), R.id.installment_help_lv, "旗舰店仓");
        Screens.pick(order, order.findViewById(R.id.item_wholesale_llyt_cust), R.id.installment_help_lv, "华强数码");
        pickFreeBuds(order);
        EditText price = order.findViewById(R.id.item_wholesale_product_et_price);
        EditText qty = order.findViewById(R.id.item_wholesale_product_et_qty);
        price.setText("450.");   // still being typed when + is tapped
        // A price that ends in a point is refused as soon as + is tapped.
        assertEquals("输入单价格式错误，请重输！", Screens.toastOf(order.findViewById(R.id.item_wholesale_product_ibtn_add)));
        price.setText("450");
        qty.setText("3");
        // 3 × 450 = 1350.00.
        assertEquals("￥1350.00", Screens.text(order, R.id.wholesale_tv_total_money));
        qty.setText("-");   // what is left of -1 (from the minus button) once its digit is deleted
        price.setText("460");
        // A lone minus counts as no quantity, so after the price change the total reads 0.00
        // rather than keeping the old amount.
        assertEquals("￥0.00", Screens.text(order, R.id.wholesale_tv_total_money));
    }

    /** Picks 华为 FreeBuds 5 无线耳机 for the order's product line. */
    private static void pickFreeBuds(WholesaleOrderActivity order) {
        // Screens.picker drains earlier started screens, then builds the product search activity
        // from the intent this click started.
        Activity product = Screens.picker(order, order.findViewById(R.id.item_wholesale_product_tv_product));
        Screens.search((EditText) product.findViewById(R.id.common_search_et_input), "FreeBuds");
        Screens.choose((ListView) product.findViewById(R.id.selling_point_lv_search), "华为 FreeBuds 5 无线耳机");
        Screens.back(order, product);
    }
}
