/*
 * Robolectric tests of 卖点 searches from the menu and from the home page, and of
 * ProductInfoActivity's four pages: parameters, stock, prices with a commission worked out from a
 * typed selling price, and sales. search types into the box and fires the keyboard's search
 * action. scanned answers a search screen's scanner with a code. A scanned serial number that is
 * in stock opens its product, while a sold one or an unmatched search only shows a toast.
 */
package com.dalvetra.salesassistant.stock;

import static com.dalvetra.salesassistant.stock.Stock.page;
import static com.dalvetra.salesassistant.stock.Stock.row;
import static com.dalvetra.salesassistant.stock.Stock.text;
import static com.dalvetra.salesassistant.stock.Stock.texts;
import static com.dalvetra.salesassistant.stock.Stock.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.OrderingActivity;
import com.dalvetra.salesassistant.activity.ProductInfoActivity;
import com.dalvetra.salesassistant.activity.SellingPointActivity;
import com.dalvetra.salesassistant.activity.SellingPointActivity2;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 卖点 (menu and home page), the product's detail with its parameters, stock, prices and sales. */
@RunWith(RobolectricTestRunner.class)
public class SellingPointTest {

    @Test
    public void aSearchedProductShowsItsParamsStockPricesAndSales() {
        MainActivity main = TestApp.loginNew();
        SellingPointActivity search = TestApp.open(main, "卖点");
        search(search, "Mate 60");
        ListView found = Stock.rows(search, R.id.selling_point_lv_search);
        assertEquals(Arrays.asList("华为 Mate 60 Pro 12+512G 白沙银", "华为 Mate 60 Pro 12+512G 雅丹黑"), texts(found, R.id.selling_point_tv_type));
        shadowOf(found).performItemClick(1);
        ProductInfoActivity info = TestApp.next(search);
        assertEquals("华为 Mate 60 Pro 12+512G 雅丹黑", text(info.getWindow().getDecorView(), R.id.product_info_tv_fullname));
        ViewPager tabs = info.findViewById(R.id.common_vp);
        // The parameters page fills its description later, so the test waits for the expected
        // text.
        TestApp.waitFor(() -> "麒麟芯片，卫星通话，昆仑玻璃更耐摔。".equals(text(page(tabs, 0), R.id.params_tv_desc)));

        tabs.setCurrentItem(1);
        ListView stock = Stock.rows(info, R.id.inventory_lv);
        // The stock page's total equals the sum of its rows' totals.
        assertEquals(String.valueOf(sum(stock, R.id.inventory_tv_total)), text(page(tabs, 1), R.id.inventory_tv_total));

        tabs.setCurrentItem(2);
        View prices = page(tabs, 2);
        TestApp.waitFor(() -> "￥6500.00".equals(text(prices, R.id.product_quote_tv_lowprice)));
        assertEquals("￥6899.00", text(prices, R.id.product_quote_tv_retailsprice));
        // 固定提成 50 at or above cost (20 below), plus the price-segment reward: 50 from 6800, nothing under 6500
        EditText sellingPrice = prices.findViewById(R.id.product_quote_et_selling_price);
        // 6850 is from 6800 up and at or above cost, so 50 fixed plus 50 segment reward gives
        // 100.00.
        sellingPrice.setText("6850");
        assertEquals("100.00", text(prices, R.id.product_quote_tv_total_comms1));
        // 5000 is under 6500, so there is no segment reward, and it is below cost, so only the 20
        // remains.
        sellingPrice.setText("5000");
        assertEquals("20.00", text(prices, R.id.product_quote_tv_total_comms1));
        // and 2.5 % of the profit over the retail price (the seed's one tier): 25 on 1000, with 50 + 80
        sellingPrice.setText("7899");
        // 7899 is 1000 over the retail 6899, and 2.5 % of that is 25. Adding 50 fixed and 80
        // segment reward gives 155.00.
        assertEquals("155.00", text(prices, R.id.product_quote_tv_total_comms1));

        tabs.setCurrentItem(3);
        ListView sales = Stock.rows(info, R.id.history_lv);
        // The sales page's quantity is the sum of its rows' totals.
        assertEquals(String.valueOf(sum(sales, R.id.item_sale_tv_total)), text(page(tabs, 3), R.id.history_tv_qty));

        // The order button starts OrderingActivity with the product's id, P001, as the productId
        // extra.
        info.findViewById(R.id.product_info_btn_order).performClick();
        Intent order = shadowOf(info).getNextStartedActivity();
        assertEquals(OrderingActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("P001", order.getStringExtra("productId"));
    }

    @Test
    public void theHomePageFindsSerialNumbersAndOpensAScannedOneAndSaysWhatItCannotFind() {
        MainActivity main = TestApp.loginNew();
        main.findViewById(R.id.home_tv_search).performClick();
        SellingPointActivity2 search = TestApp.next(main);
        // A name search with no match only shows the toast.
        search(search, "没有这种商品");
        toast("搜索记录不存在！");

        // In serial number mode the search matches by prefix, so every listed serial number starts
        // with the typed digits.
        search.findViewById(R.id.selling_point_rbtn_imei).performClick();
        search(search, "86020000000006");
        ListView units = Stock.rows(search, R.id.selling_point_lv_search);
        for (String imei : texts(units, R.id.selling_point_tv_type)) assertTrue(imei, imei.startsWith("86020000000006"));
        String imei = text(row(units, 0), R.id.selling_point_tv_type);

        // The camera permission is granted first so that the scan button starts the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.home_ibtn_scan).performClick();
        SellingPointActivity2 scan = TestApp.next(main);
        Activity opened = scanned(scan, imei);
        assertEquals("小米 14 16+512G 黑色", text(opened.getWindow().getDecorView(), R.id.product_info_tv_fullname));

        // The search screen's own scan button starts the scanner again. The sold serial number is
        // not opened and is reported as out of stock.
        scan.findViewById(R.id.common_search_ibtn_scan).performClick();
        scanned(scan, "860100000000011");
        toast("串号860100000000011不在库存中（已出库）");
    }

    /** The keyboard's search key. */
    private static void search(Activity screen, String text) {
        // Fires IME_ACTION_SEARCH on the box, the action the keyboard's search key sends.
        EditText box = screen.findViewById(R.id.common_search_et_input);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The scanner, started by the screen, reads a code; returns what the screen opens for it (null if nothing). */
    private static Activity scanned(SellingPointActivity2 screen, String code) {
        // The screen may start other activities for a result before the scanner, so those are
        // skipped until the CaptureActivity intent appears.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        while (!CaptureActivity.class.getName().equals(capture.getComponent().getClassName())) {
            capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        // Takes one plain started activity off the queue, so it is not mistaken for what the
        // result opens.
        shadowOf(screen).getNextStartedActivity();
        // The scan result is delivered with the code in the code extra.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("code", code));
        // In these tests only codes beginning with 8602 open a product. For any other code, null
        // is returned without reading a started activity.
        if (!code.startsWith("8602")) return null;
        return TestApp.next(screen);
    }

    /**
     * Sums the integer texts of the view with the given id across the list's rows.
     */
    private static int sum(ListView lv, int id) {
        int s = 0;
        for (String q : texts(lv, id)) s += Integer.parseInt(q);
        return s;
    }
}
