/*
 * Robolectric tests of the 库存 screen, a ViewPager whose pages cover stock by product, by serial
 * number, a serial number's track, and stock by warehouse. Using the Stock helpers to read rows
 * and page views, the tests check that totals agree across views. A product's quantity must match
 * its warehouses, a warehouse's total must match its products, and tapping a row must switch pages
 * with the matching search or filter. The last test leaves the track page while its search runs
 * and destroys the screen.
 */
package com.dalvetra.salesassistant.stock;

import static com.dalvetra.salesassistant.stock.Stock.back;
import static com.dalvetra.salesassistant.stock.Stock.enter;
import static com.dalvetra.salesassistant.stock.Stock.page;
import static com.dalvetra.salesassistant.stock.Stock.picker;
import static com.dalvetra.salesassistant.stock.Stock.row;
import static com.dalvetra.salesassistant.stock.Stock.text;
import static com.dalvetra.salesassistant.stock.Stock.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.activity.OrderingActivity2;
import com.dalvetra.salesassistant.activity.WarehouseDetailActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 库存 by product and its warehouses, by serial number, by warehouse with its detail, and a serial number's track. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    @Test
    public void aProductsStockOpensItsWarehousesAndTheirSerialNumbers() {
        MainActivity main = TestApp.loginOld();
        InventorySearchActivity stock = TestApp.open(main, "库存");
        ViewPager tabs = stock.findViewById(R.id.ordering_vp);
        ExpandableListView goods = page(tabs, 0).findViewById(R.id.goods_expandlv);
        // The product list counts as ready once it has more than one row; the search then narrows
        // it to a single product.
        TestApp.waitFor(() -> goods.getAdapter() != null && goods.getCount() > 1);
        enter(stock.findViewById(R.id.common_search_et_input), "小米 14");
        TestApp.waitFor(() -> texts(goods, R.id.item_goods_group_tv_name).equals(Collections.singletonList("小米 14 16+512G 黑色")));
        String qty = text(row(goods, 0), R.id.item_goods_group_tv_amount);
        // With only one product listed, the row's amount is also the page's total quantity.
        assertEquals(qty, text(page(tabs, 0), R.id.goods_tv_total_qty));

        // Tapping the group expands it, and the rows after position 0 are its warehouses. Their
        // quantities must add up to the product's amount, for example 3 + 2 for an amount of 5.
        goods.performItemClick(row(goods, 0), 0, goods.getItemIdAtPosition(0));
        TestApp.waitFor(() -> goods.getCount() > 1);
        int inWarehouses = 0;
        for (int i = 1; i < goods.getCount(); i++) inWarehouses += Integer.parseInt(text(row(goods, i), R.id.item_goods_child_tv_qty));
        assertEquals(Integer.parseInt(qty), inWarehouses);

        // Tapping a warehouse row moves to page 1 with the product's name put into the search box.
        // Every serial number listed there belongs to that product.
        goods.performItemClick(row(goods, 1), 1, goods.getItemIdAtPosition(1));
        assertEquals(1, tabs.getCurrentItem());
        assertEquals("小米 14 16+512G 黑色", ((EditText) stock.findViewById(R.id.common_search_et_input)).getText().toString());
        ListView units = page(tabs, 1).findViewById(R.id.imei_lv);
        TestApp.waitFor(() -> units.getAdapter() != null && units.getCount() > 0);
        TestApp.waitFor(() -> new HashSet<>(texts(units, R.id.item_imei_tv_name)).equals(Collections.singleton("小米 14 16+512G 黑色")));

        // The order button of a serial number row starts OrderingActivity2 with that serial number
        // as the imei extra.
        String imei = text(row(units, 0), R.id.item_imei_tv_imei);
        row(units, 0).findViewById(R.id.item_imei_btn_ordering).performClick();
        Intent order = shadowOf(stock).getNextStartedActivity();
        assertEquals(OrderingActivity2.class.getName(), order.getComponent().getClassName());
        assertEquals(imei, order.getStringExtra("imei"));
    }

    @Test
    public void aWarehousesDetailOpensItsProductsSerialNumbersAndASoldOneHasItsTrack() {
        MainActivity main = TestApp.loginNew();
        InventorySearchActivity stock = TestApp.open(main, "库存");
        ViewPager tabs = stock.findViewById(R.id.ordering_vp);
        // Page 3 holds the warehouse list, and Stock.rows returns that list view.
        tabs.setCurrentItem(3);
        ListView warehouses = Stock.rows(stock, R.id.warehouse_inventory_lv);
        // The page's total is the sum of each warehouse row's quantity.
        assertEquals(String.valueOf(sum(texts(warehouses, R.id.item_wi_tv_qty))), text(page(tabs, 3), R.id.warehouse_inventory_tv_total_qty));
        int at = texts(warehouses, R.id.item_wi_tv_name).indexOf("旗舰店仓");
        String inFlagship = text(row(warehouses, at), R.id.item_wi_tv_qty);

        // Tapping a warehouse opens its detail, obtained through picker. The detail's heading and
        // total match the tapped row, and its products' quantities add up to that total.
        shadowOf(warehouses).performItemClick(at);
        WarehouseDetailActivity detail = picker(stock);
        ListView products = Stock.rows(detail, R.id.warehouse_detail_lv);
        assertEquals("仓库：旗舰店仓", text(detail.getWindow().getDecorView(), R.id.warehouse_detail_tv_warehouse));
        assertEquals("合计数量：" + inFlagship, text(detail.getWindow().getDecorView(), R.id.warehouse_detail_tv_amount));
        assertEquals(Integer.parseInt(inFlagship), sum(texts(products, R.id.item_wd_tv_qty)));
        int mate = texts(products, R.id.item_wd_tv_name).indexOf("华为 Mate 60 Pro 12+512G 雅丹黑");
        String mates = text(row(products, mate), R.id.item_wd_tv_qty);
        // Tapping a product in the detail and going back leaves the stock screen on page 1. That
        // page lists the product's serial numbers in this warehouse, as many as the detail row
        // showed.
        shadowOf(products).performItemClick(mate);
        back(stock, detail);

        assertEquals(1, tabs.getCurrentItem());
        ListView units = page(tabs, 1).findViewById(R.id.imei_lv);
        TestApp.waitFor(() -> units.getAdapter() != null && units.getCount() == Integer.parseInt(mates));
        assertEquals(Collections.singleton("旗舰店仓"), new HashSet<>(texts(units, R.id.item_imei_tv_current_warehouse)));
        assertEquals(Collections.singleton("华为 Mate 60 Pro 12+512G 雅丹黑"), new HashSet<>(texts(units, R.id.item_imei_tv_name)));

        // On page 2 the serial number search fills a header with the serial number and the product
        // name, plus a list of documents. The first document is the purchase receipt, and a 零售 row
        // is among the rest.
        tabs.setCurrentItem(2);
        enter(stock.findViewById(R.id.common_search_et_input), "860100000000011");
        ListView track = Stock.rows(stock, R.id.imei_track_lv);
        View banner = page(tabs, 2);
        assertEquals("串号：860100000000011", text(banner, R.id.imei_tack_tv_imei));
        assertEquals("商品名称：华为 Mate 60 Pro 12+512G 雅丹黑", text(banner, R.id.imei_tack_tv_name));
        assertEquals("采购入库", text(row(track, 0), R.id.item_imei_track_tv_notetype));
        assertEquals("CGRK000001", text(row(track, 0), R.id.item_imei_track_tv_noteno));
        assertTrue(texts(track, R.id.item_imei_track_tv_notetype).contains("零售"));
    }

    @Test
    public void leavingTheTrackWhileItsSearchRunsClosesTheScreen() {
        MainActivity main = TestApp.loginNew();
        InventorySearchActivity stock = TestApp.open(main, "库存");
        ViewPager tabs = stock.findViewById(R.id.ordering_vp);
        tabs.setCurrentItem(2);
        enter(stock.findViewById(R.id.common_search_et_input), "860100000000011");
        // The back press and the lifecycle run down to destroy while the track search started
        // above may still be running. The test passes when the screen ends up destroyed without an
        // error from that search.
        stock.onBackPressed();
        TestApp.controller(stock).pause().stop().destroy();
        TestApp.waitFor(() -> true);
        assertTrue(stock.isDestroyed());
    }

    /**
     * Adds the quantity texts as integers; a text that is not a number throws
     * NumberFormatException.
     */
    private static int sum(List<String> qtys) {
        int s = 0;
        for (String q : qtys) s += Integer.parseInt(q);
        return s;
    }
}
