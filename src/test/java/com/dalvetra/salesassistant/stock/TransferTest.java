/*
 * Robolectric tests of the 移库 form, its pickers, 移库查询 and 收货. Each test logs in and opens screens
 * by menu name. Pickers are driven the same way each time: Stock.picker builds the activity from
 * the intent the form started, choose taps a row, and back hands the picker's result to the form.
 * A bill saved through save is known only by the number parsed from the success toast. That number
 * is then looked up in 移库查询, in 收货 after logging in as another user, and through the moved serial
 * in 库存. Expected names, orders and counts all come from the seeded data.
 */
package com.dalvetra.salesassistant.stock;

import static com.dalvetra.salesassistant.stock.Stock.back;
import static com.dalvetra.salesassistant.stock.Stock.choose;
import static com.dalvetra.salesassistant.stock.Stock.confirm;
import static com.dalvetra.salesassistant.stock.Stock.enter;
import static com.dalvetra.salesassistant.stock.Stock.page;
import static com.dalvetra.salesassistant.stock.Stock.picker;
import static com.dalvetra.salesassistant.stock.Stock.row;
import static com.dalvetra.salesassistant.stock.Stock.text;
import static com.dalvetra.salesassistant.stock.Stock.texts;
import static com.dalvetra.salesassistant.stock.Stock.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.GoodsReceiptActivity;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.WarehouseShiftingActivity;
import com.dalvetra.salesassistant.activity.WarehouseShiftingSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 移库 with its pickers, 移库查询 with its actions, and 收货 of the transfer. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void aTransferIsSavedListedReceivedAndTheStockShowsIt() {
        MainActivity main = TestApp.loginNew();
        WarehouseShiftingActivity form = TestApp.open(main, "移库");
        // The out warehouse comes first: until it is set, the form only toasts when the
        // in-warehouse picker is tapped, and the in picker leaves the chosen out warehouse off its
        // list.
        warehouses(form, "旗舰店仓", "万达店仓");
        addProduct(form, "66W", "华为 66W 快充充电器");
        // Row 0 is the charger just added; its quantity is typed straight into that row's
        // EditText.
        qty(form, 0, "2");
        addProduct(form, "小米 14", "小米 14 16+512G 黑色");
        // Row 1 is the phone; its serial button opens a multi-choice picker, and the name of that
        // picker's first row is kept as the serial checked later in 收货 and 库存.
        products(form).getChildAt(1).findViewById(R.id.item_warehouse_shifting_product_btn_imei).performClick();
        Activity imeis = picker(form);
        ListView imeiList = Stock.rows(imeis, R.id.installment_help_lv);
        String imei = text(row(imeiList, 0), R.id.item_installment_tv_name);
        // Tapping row 0 only marks it; the picker returns its result when its confirm button is
        // pressed.
        org.robolectric.Shadows.shadowOf(imeiList).performItemClick(0);
        imeis.findViewById(R.id.cust_multi_choice_btn_confirm).performClick();
        back(form, imeis);
        // Total 3 is the 2 chargers typed on row 0 plus the 1 serial picked for row 1.
        assertEquals("3", text(form.getWindow().getDecorView(), R.id.warehouse_shifting_tv_total_qty));
        // A scanned serial adds a third product row, whose price text is checked once the row
        // appears.
        scan(form, "353100000000043");
        TestApp.waitFor(() -> products(form).getChildCount() == 3);
        assertEquals("5200.00", text(products(form).getChildAt(2), R.id.item_warehouse_shifting_product_tv_price));

        String billId = save(form);
        // After a successful submit the form shows its new button, which the fourth test uses to
        // start another bill.
        assertEquals(View.VISIBLE, form.findViewById(R.id.warehouse_shifting_btn_new).getVisibility());

        WarehouseShiftingSearchActivity search = TestApp.open(main, "移库查询");
        // find fails with every listed bill number in its message when the saved bill is missing.
        View listed = find(Stock.rows(search, R.id.warehouse_shifting_search_lv), R.id.item_warehouse_shifting_tv_out_billId, billId);
        assertEquals("未移入", text(listed, R.id.item_warehouse_shifting_tv_alloc_status));
        assertEquals("旗舰店仓", text(listed, R.id.item_warehouse_shifting_tv_out_warehouse));
        assertEquals("万达店仓", text(listed, R.id.item_warehouse_shifting_tv_in_warehouse));

        // From here on the returned main activity of the second user replaces main.
        MainActivity wanda = Stock.relogin(main, "DV02", "wangwu");
        GoodsReceiptActivity receipt = TestApp.open(wanda, "收货");
        ViewPager tabs = receipt.findViewById(R.id.common_vp);
        // Tab 0 of 收货 lists bills still waiting; list polls until that page's ListView has rows.
        ListView waiting = list(page(tabs, 0), R.id.goods_receipt_lv);
        int at = texts(waiting, R.id.item_receipting_tv_no).indexOf(billId);
        View bill = row(waiting, at);
        assertEquals("移出单号：", text(bill, R.id.item_receipting_tv_no_desc));
        // 4 units: the 2 chargers and the picked serial (3 before the scan) plus the scanned unit.
        assertEquals("4", text(bill, R.id.item_receipting_tv_qty));
        // The toggle expands the bill so its nested line list gets an adapter, which list then
        // waits for.
        bill.findViewById(R.id.item_receipting_cb_toggle).performClick();
        ListView lines = list(bill, R.id.item_receipting_lv);
        assertEquals("华为 66W 快充充电器", text(row(lines, 0), R.id.item_receipting_item_tv_product));
        // The charger line shows its quantity as X2, from the 2 typed on the form.
        assertEquals("X2", text(row(lines, 0), R.id.item_receipting_item_tv_qty));
        assertTrue(text(row(lines, 1), R.id.item_receipting_item_tv_imeis).contains(imei));
        bill.findViewById(R.id.item_receipting_btn_confirm).performClick();
        confirm();
        toast("操作成功");
        // Once confirmed, the bill must leave the waiting list; texts rebuilds the rows from the
        // current adapter, so it sees the refreshed data.
        assertFalse(texts(waiting, R.id.item_receipting_tv_no).contains(billId));

        tabs.setCurrentItem(1);
        // Tab 1 lists received bills, found by their out bill number.
        View received = find(list(page(tabs, 1), R.id.goods_receipt_lv), R.id.item_receipted_tv_out_no, billId);
        assertEquals("王五", text(received, R.id.item_receipted_tv_creater_name));
        assertEquals("万达店仓", text(received, R.id.item_receipted_tv_to));

        InventorySearchActivity stock = TestApp.open(wanda, "库存");
        ViewPager stockTabs = stock.findViewById(R.id.ordering_vp);
        stockTabs.setCurrentItem(1);
        // The second tab of 库存 lists units by serial; the search must leave exactly the picked
        // serial, now shown in the in warehouse.
        ListView units = list(page(stockTabs, 1), R.id.imei_lv);
        enter(stock.findViewById(R.id.common_search_et_input), imei);
        TestApp.waitFor(() -> texts(units, R.id.item_imei_tv_imei).equals(java.util.Collections.singletonList(imei)));
        View unit = row(units, 0);
        assertEquals("万达店仓", text(unit, R.id.item_imei_tv_current_warehouse));
    }

    @Test
    public void theFormAsksForWhatIsMissingAndShowsTheServersRefusal() {
        MainActivity main = TestApp.loginNew();
        WarehouseShiftingActivity form = TestApp.open(main, "移库");
        // Each check reads the latest toast right after the click, so these refusals come from the
        // form before any request.
        form.findViewById(R.id.warehouse_shifting_btn_commit).performClick();
        assertEquals("请选择移出仓库！", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.warehouse_shifting_tv_to_warehouse).performClick();
        assertEquals("请先选择移出仓库！", ShadowToast.getTextOfLatestToast());
        // Reset because the next check expects the same text as the one before and must not pass
        // on the old toast.
        ShadowToast.reset();
        form.findViewById(R.id.warehouse_shifting_btn_add_product).performClick();
        assertEquals("请先选择移出仓库！", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.warehouse_shifting_tv_warehouse).performClick();
        // choose returns the picker, and back waits until it is finishing before delivering its
        // result.
        back(form, choose(picker(form), R.id.installment_help_lv, R.id.item_installment_tv_name, "旗舰店仓"));
        form.findViewById(R.id.warehouse_shifting_btn_commit).performClick();
        assertEquals("请选择移入仓库！", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.warehouse_shifting_tv_to_warehouse).performClick();
        Activity in = picker(form);
        // The in picker leaves out the warehouse already chosen as out.
        assertFalse(texts(Stock.rows(in, R.id.installment_help_lv), R.id.item_installment_tv_name).contains("旗舰店仓"));
        back(form, choose(in, R.id.installment_help_lv, R.id.item_installment_tv_name, "旗舰店样机仓"));
        form.findViewById(R.id.warehouse_shifting_btn_commit).performClick();
        assertEquals("请添加商品！", ShadowToast.getTextOfLatestToast());

        addProduct(form, "小米 14", "小米 14 16+512G 黑色");
        form.findViewById(R.id.warehouse_shifting_btn_commit).performClick();
        // A phone added without a quantity fails the quantity > 0 check.
        assertEquals("商品【小米 14 16+512G 黑色】数量必须大于0！", ShadowToast.getTextOfLatestToast());
        // Deleting the only row means the next product added is row 0 again.
        products(form).getChildAt(0).findViewById(R.id.item_warehouse_shifting_product_ibtn_del).performClick();
        addProduct(form, "FreeBuds", "华为 FreeBuds 5 无线耳机");
        // 9999 passes the form's own checks; the refusal comes back after confirm, and the commit
        // button stays visible.
        qty(form, 0, "9999");
        form.findViewById(R.id.warehouse_shifting_btn_commit).performClick();
        confirm();
        // String.valueOf turns a missing toast into "null", so startsWith can be polled without a
        // null check.
        TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("商品【华为 FreeBuds 5 无线耳机】库存不足"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.warehouse_shifting_btn_commit).getVisibility());
    }

    @Test
    public void anImportedOrderIsSavedAndItsTransferCanBeEnded() {
        MainActivity main = TestApp.loginNew();
        WarehouseShiftingActivity form = TestApp.open(main, "移库");
        form.findViewById(R.id.warehouse_shifting_tv_introduce_order).performClick();
        // Importing order DBDD000002 fills both warehouses, the remark and a total of 10 from that
        // order.
        back(form, choose(picker(form), R.id.introduces_order_lv, R.id.item_introduce_order_tv_billId, "DBDD000002"));
        assertEquals("批发中心总仓", text(form.getWindow().getDecorView(), R.id.warehouse_shifting_tv_warehouse));
        assertEquals("万达店仓", text(form.getWindow().getDecorView(), R.id.warehouse_shifting_tv_to_warehouse));
        assertEquals("万达店充电器补货", text(form.getWindow().getDecorView(), R.id.warehouse_shifting_et_remark));
        assertEquals("10", text(form.getWindow().getDecorView(), R.id.warehouse_shifting_tv_total_qty));
        String billId = save(form);

        WarehouseShiftingSearchActivity search = TestApp.open(main, "移库查询");
        ListView lv = Stock.rows(search, R.id.warehouse_shifting_search_lv);
        // The row's end action asks for confirmation before it takes effect.
        find(lv, R.id.item_warehouse_shifting_tv_out_billId, billId).findViewById(R.id.item_warehouse_shifting_tv_end).performClick();
        confirm();
        toast("操作成功");
        // row builds a fresh view from the adapter, so the lookup is repeated to see the ended
        // state.
        View ended = find(lv, R.id.item_warehouse_shifting_tv_out_billId, billId);
        assertEquals("已终止", text(ended, R.id.item_warehouse_shifting_tv_alloc_status));
        assertEquals(View.GONE, ended.findViewById(R.id.item_warehouse_shifting_tv_end).getVisibility());
        ended.findViewById(R.id.item_warehouse_shifting_tv_out_billId).performClick();
        // Tapping the bill number opens OrderInfoActivity; field 0 holds the bill type and field 1
        // the number.
        OrderInfoActivity bill = TestApp.next(search);
        ListView fields = Stock.rows(bill, R.id.order_info_lv);
        assertEquals("移出库", text(row(fields, 0), R.id.item_order_info_tv_value));
        assertEquals(billId, text(row(fields, 1), R.id.item_order_info_tv_value));

        form.findViewById(R.id.warehouse_shifting_tv_introduce_order).performClick();
        ListView orders = Stock.rows(picker(form), R.id.introduces_order_lv);
        // The imported order must no longer be offered for import.
        assertFalse(texts(orders, R.id.item_introduce_order_tv_billId).contains("DBDD000002"));
    }

    @Test
    public void anImportedOrderStaysOpenWhenTheTransferTakesAnotherOutWarehouse() {
        MainActivity main = TestApp.loginNew();
        WarehouseShiftingActivity form = TestApp.open(main, "移库");
        form.findViewById(R.id.warehouse_shifting_tv_introduce_order).performClick();
        back(form, choose(picker(form), R.id.introduces_order_lv, R.id.item_introduce_order_tv_billId, "DBDD000001"));
        // The out warehouse is changed after the import, so the saved transfer takes another out
        // warehouse than the one the import set.
        warehouses(form, "旗舰店仓", "万达店仓");
        addProduct(form, "66W", "华为 66W 快充充电器");
        qty(form, 0, "1");
        save(form);

        // The new button starts a fresh bill; the import picker must still offer DBDD000001.
        form.findViewById(R.id.warehouse_shifting_btn_new).performClick();
        form.findViewById(R.id.warehouse_shifting_tv_introduce_order).performClick();
        ListView orders = Stock.rows(picker(form), R.id.introduces_order_lv);
        assertTrue(texts(orders, R.id.item_introduce_order_tv_billId).contains("DBDD000001"));
    }

    @Test
    public void aReceivedMovesLinesHideTheirPriceAsTheMoveDoes() {
        // Logs straight in as the second user and reads seeded received bill YKRK000002 from tab
        // 1.
        MainActivity wanda = TestApp.loginNew("DV02", "wangwu", TestApp.PASSWORD);
        ViewPager tabs = TestApp.<GoodsReceiptActivity>open(wanda, "收货").findViewById(R.id.common_vp);
        tabs.setCurrentItem(1);
        View received = find(list(page(tabs, 1), R.id.goods_receipt_lv), R.id.item_receipted_tv_no, "YKRK000002");
        received.findViewById(R.id.item_receipted_cb_toggle).performClick();
        View line = row(list(received, R.id.item_receipted_lv), 0);
        // The received line's unit price view must be GONE.
        assertEquals(View.GONE, line.findViewById(R.id.item_receipting_item_tv_unitprice).getVisibility());
    }

    /**
     * The order is required: the form refuses the in-warehouse picker until an out warehouse is
     * set.
     */
    private static void warehouses(WarehouseShiftingActivity form, String out, String in) {
        form.findViewById(R.id.warehouse_shifting_tv_warehouse).performClick();
        back(form, choose(picker(form), R.id.installment_help_lv, R.id.item_installment_tv_name, out));
        form.findViewById(R.id.warehouse_shifting_tv_to_warehouse).performClick();
        back(form, choose(picker(form), R.id.installment_help_lv, R.id.item_installment_tv_name, in));
    }

    /** 添加商品: searches the product picker and takes the product. */
    private static void addProduct(WarehouseShiftingActivity form, String search, String fullName) {
        // Needs an out warehouse already set; otherwise the form only toasts.
        form.findViewById(R.id.warehouse_shifting_btn_add_product).performClick();
        Activity products = picker(form);
        enter(products.findViewById(R.id.common_search_et_input), search);
        // The search narrows the picker's list, and choose taps the row named fullName or fails
        // listing every name.
        back(form, choose(products, R.id.selling_point_lv_search, R.id.item_help2_tv, fullName));
    }

    /** 添加商品, then the picker's scan key; the camera answers with the code. */
    private static void scan(WarehouseShiftingActivity form, String code) {
        // The camera permission is granted before the scan key is pressed; the test then expects a
        // camera activity started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.warehouse_shifting_btn_add_product).performClick();
        Activity products = picker(form);
        products.findViewById(R.id.common_search_ibtn_scan).performClick();
        Intent camera = shadowOf(products).getNextStartedActivityForResult().intent;
        // The camera is answered with RESULT_OK and the code in extra "code", after which back
        // hands the picker's result to the form.
        shadowOf(products).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("code", code));
        back(form, products);
    }

    /**
     * Product rows are this layout's children in the order they were added.
     */
    private static LinearLayout products(WarehouseShiftingActivity form) {
        return form.findViewById(R.id.warehouse_shifting_llyt_products);
    }

    /**
     * row is a child index in that layout.
     */
    private static void qty(WarehouseShiftingActivity form, int row, String qty) {
        ((EditText) products(form).getChildAt(row).findViewById(R.id.item_warehouse_shifting_product_et_qty)).setText(qty);
    }

    /** 提交, confirmed; returns the bill number the message shows. */
    private static String save(WarehouseShiftingActivity form) {
        // Submit asks for confirmation; the bill number is whatever follows the prefix 提交成功，单号： in
        // the toast, e.g. "提交成功，单号：ABC" gives "ABC".
        form.findViewById(R.id.warehouse_shifting_btn_commit).performClick();
        confirm();
        TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("提交成功，单号："));
        return ShadowToast.getTextOfLatestToast().substring("提交成功，单号：".length());
    }

    private static ListView list(View parent, int id) {
        // Same wait as Stock.rows, but for a ListView inside any view, such as a tab page or an
        // expanded bill.
        ListView lv = parent.findViewById(id);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getCount() > 0);
        return lv;
    }

    private static View find(ListView lv, int id, String text) {
        // The returned row is built anew from the adapter, so it shows the list's current data.
        int i = texts(lv, id).indexOf(text);
        if (i < 0) throw new AssertionError(text + " not in " + texts(lv, id));
        return row(lv, i);
    }
}
