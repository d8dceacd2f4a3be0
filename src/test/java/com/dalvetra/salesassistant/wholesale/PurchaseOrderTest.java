/*
 * Drives the purchase-order screens under Robolectric against the seeded data, each test logging
 * in with TestApp.loginOld and opening a screen by its menu title. The first test fills an order
 * through the Screens picker helpers, commits it through the confirm dialog and the approver
 * dialog, and then looks for it in the tracking list. The second filters the purchase query to one
 * day and one supplier. The third walks the commit checks, supplying one missing field at a time.
 * Every step that reads the screen relies on Screens.back having delivered the last picker's
 * result first.
 */
package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.PurchaseDailySearchActivity;
import com.dalvetra.salesassistant.activity.PurchaseOrderActivity;
import com.dalvetra.salesassistant.activity.PurchaseOrderSearchActivity;

import java.time.LocalDate;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 采购订单 with its pickers sent to a chosen approver, tracked in 采购订单跟踪; 采购查询 of the purchases. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrderTest {

    @Test
    public void anOrderGoesToTheChosenApproverAndIsTracked() {
        MainActivity main = TestApp.loginOld();
        // The screen is reached by its menu title, and the call yields the typed activity that was
        // started.
        PurchaseOrderActivity order = TestApp.open(main, "采购订单-移动端");
        // Choosing the supplier also fills the salesman field. The supplier, invoice title,
        // warehouse and approver pickers list their rows in installment_help_lv, while the IMEI
        // status picker uses help_lv.
        Screens.pick(order, order.findViewById(R.id.purchase_order_llyt_supplier), R.id.installment_help_lv, "华为授权代理商");
        assertEquals("张三", Screens.text(order, R.id.purchase_order_tv_salesman));   // the supplier's buyer
        Screens.pick(order, order.findViewById(R.id.purchase_order_llyt_invoice_title), R.id.installment_help_lv, "达维通讯批发中心");
        // The product picker is driven step by step rather than through Screens.pick, because it
        // needs a search before its list holds the product.
        Activity product = Screens.picker(order, order.findViewById(R.id.item_purchase_order_product_tv_product));
        Screens.search((EditText) product.findViewById(R.id.common_search_et_input), "nova");
        Screens.choose((ListView) product.findViewById(R.id.selling_point_lv_search), "华为 nova 12 8+256G 樱语白");
        Screens.back(order, product);
        // The price comes from the chosen product, so it can only be read after Screens.back has
        // handed the picker's result to the order.
        assertEquals("2500.00", Screens.text(order, R.id.item_purchase_order_product_et_price));   // the last purchase price
        Screens.pick(order, order.findViewById(R.id.item_purchase_order_product_tv_warehouse), R.id.installment_help_lv, "旗舰店仓");
        Screens.pick(order, order.findViewById(R.id.item_purchase_order_product_tv_imei_status), R.id.help_lv, "良品");
        ((EditText) order.findViewById(R.id.item_purchase_order_product_et_qty)).setText("3");
        // The amount is price times quantity: 2500.00 × 3 = 7500.00.
        assertEquals("7500.00", Screens.text(order, R.id.item_purchase_order_product_tv_amount));

        order.findViewById(R.id.purchase_order_btn_commit).performClick();
        // Screens.confirm taps the positive button of the ExecuteDialog and returns its message,
        // so the assertion checks the question that was asked.
        assertEquals("确认提交订单吗？", Screens.confirm(order));
        // The approver dialog appears only after a round trip, so the test waits until the latest
        // dialog holds the auditor field before taking it.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dlg_free_audit_tv_auditor) != null);   // 自由审批
        Dialog approver = ShadowDialog.getLatestDialog();
        // Tapping approve with no approver chosen only shows a toast and leaves the dialog open
        // for the pick below.
        assertEquals("请选择审批人！", Screens.toastOf(approver.findViewById(R.id.dlg_free_audit_btn_left)));
        // The approver picker is started from a field inside the dialog, but its result goes to
        // the order activity that owns the dialog.
        Screens.pick(order, approver.findViewById(R.id.dlg_free_audit_tv_auditor), R.id.installment_help_lv, "系统管理员");
        approver.findViewById(R.id.dlg_free_audit_btn_left).performClick();
        // The order screen finishing marks the submission as done; only then does the latest toast
        // carry the success message.
        TestApp.waitFor(order::isFinishing);
        assertEquals("订单提交审批成功！", ShadowToast.getTextOfLatestToast());

        PurchaseOrderSearchActivity track = TestApp.open(main, "采购订单跟踪-移动端");
        ListView list = track.findViewById(R.id.retail_downpayment_search_lv);
        // mine holds the order's texts as Screens.row joins them with '|'. A single contains check
        // can therefore find the new row among earlier orders.
        String mine = "|供应商：|华为授权代理商|制单人：|张三|业务员：|张三|订货数量：|3|订货金额：|7500|";
        TestApp.waitFor(() -> Screens.find(list, mine) >= 0);
        // The whole row must start with a CGDD bill number and today's date. Pattern.quote keeps
        // the '|' separators of mine literal, and the arrival columns stay at zero because nothing
        // has been received yet.
        assertTrue(Screens.row(list, Screens.find(list, mine)).matches("CGDD\\d+\\|" + Screens.today() + Pattern.quote(mine) + "到货数量：\\|0\\|到货金额：\\|0"));
    }

    @Test
    public void thePurchasesOfASupplierOnAChosenDay() {
        MainActivity main = TestApp.loginOld();
        PurchaseDailySearchActivity search = TestApp.open(main, "采购查询-移动端");
        // The first query is allowed to finish before the filter opens, so its late answer cannot
        // replace the filtered rows.
        Screens.settled(search);
        search.findViewById(R.id.common_search_tv_filter).performClick();
        View filter = Screens.popup();
        // The other-range button switches the filter to a custom range, which the start and end
        // date fields then set.
        filter.findViewById(R.id.ppw_sale_search_ibtn_other).performClick();
        LocalDate day = LocalDate.now().minusDays(30);   // the seed's purchase CGRK000005 from 华为授权代理商
        Screens.pickDate(filter.findViewById(R.id.ppw_sale_search_tv_start), day);
        // Start and end are the same day, so only that day's purchases are counted.
        Screens.pickDate(filter.findViewById(R.id.ppw_sale_search_tv_end), day);
        Screens.pick(search, filter.findViewById(R.id.ppw_sale_search_tv_supplier), R.id.installment_help_lv, "华为授权代理商");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ExpandableListView goods = search.findViewById(R.id.sale_expand_lv);
        // The adapter is set when the answer arrives, and five groups mark the filtered result as
        // shown.
        TestApp.waitFor(() -> goods.getExpandableListAdapter() != null && goods.getExpandableListAdapter().getGroupCount() == 5);
        assertEquals("133", Screens.text(search, R.id.sale_tv_total_qty));
        assertEquals("40700.00", Screens.text(search, R.id.sale_tv_total_amount));
        // Screens.row renders the FreeBuds group row, which must show a quantity of 50.
        assertTrue(Screens.row(goods, Screens.find(goods, "华为 FreeBuds 5 无线耳机")).contains("|50|"));
    }

    @Test
    public void anOrderNeedsAnInvoiceTitleGoodsInAWarehouseAndASupplier() {
        MainActivity main = TestApp.loginOld();
        PurchaseOrderActivity order = TestApp.open(main, "采购订单-移动端");
        // This wait's condition always holds, so it only lets queued work run once and the screen
        // finishes setting up before the first commit.
        TestApp.waitFor(() -> true);
        assertEquals("第1个商品名称为空，请选择！", Screens.toastOf(order.findViewById(R.id.purchase_order_btn_commit)));
        Activity product = Screens.picker(order, order.findViewById(R.id.item_purchase_order_product_tv_product));
        Screens.search((EditText) product.findViewById(R.id.common_search_et_input), "FreeBuds");
        Screens.choose((ListView) product.findViewById(R.id.selling_point_lv_search), "华为 FreeBuds 5 无线耳机");
        Screens.back(order, product);
        assertEquals("第1个商品仓库为空，请选择！", Screens.toastOf(order.findViewById(R.id.purchase_order_btn_commit)));
        Screens.pick(order, order.findViewById(R.id.item_purchase_order_product_tv_warehouse), R.id.installment_help_lv, "旗舰店仓");
        ((EditText) order.findViewById(R.id.item_purchase_order_product_et_qty)).setText("0");
        // A zero quantity is refused on the phone before any request is sent.
        assertEquals("第1个商品数量为0，请重新输入！", Screens.toastOf(order.findViewById(R.id.purchase_order_btn_commit)));
        ((EditText) order.findViewById(R.id.item_purchase_order_product_et_qty)).setText("2");
        order.findViewById(R.id.purchase_order_btn_commit).performClick();   // no supplier: the server refuses
        Screens.confirm(order);
        // The refusal arrives later as a toast, so the test polls for that exact message instead
        // of reading the latest toast once.
        TestApp.waitFor(() -> "缺少必填字段：供应商(head.supplierId)".equals(ShadowToast.getTextOfLatestToast()));
        Screens.pick(order, order.findViewById(R.id.purchase_order_llyt_supplier), R.id.installment_help_lv, "苹果授权代理商");
        assertEquals("请选择发票抬头！", Screens.toastOf(order.findViewById(R.id.purchase_order_btn_commit)));   // it wants invoices
    }
}
