/*
 * Runs one whole old-ERP retail order. Signing in with TestApp.loginOld opens OrderingActivity2,
 * where a product and a member are picked and the order is saved. The saved-order dialog's right
 * button then leads to 我的订单, whose top row must show this order. The steps use the same picker
 * helpers as the new-ERP tests, but the goods line here has no warehouse to choose.
 */
package com.dalvetra.salesassistant.order;

import static com.dalvetra.salesassistant.order.Screens.answer;
import static com.dalvetra.salesassistant.order.Screens.confirm;
import static com.dalvetra.salesassistant.order.Screens.dialogWith;
import static com.dalvetra.salesassistant.order.Screens.next;
import static com.dalvetra.salesassistant.order.Screens.open;
import static com.dalvetra.salesassistant.order.Screens.pick;
import static com.dalvetra.salesassistant.order.Screens.row;
import static com.dalvetra.salesassistant.order.Screens.search;
import static com.dalvetra.salesassistant.order.Screens.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.activity.OrderingActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A retail order in old-ERP mode (零售开单 -> OrderingActivity2), listed in 我的订单 after the save. */
@RunWith(RobolectricTestRunner.class)
public class OldErpOrderTest {

    @Test
    public void anOrderOfPickedGoodsIsSavedAndListedInMyOrders() {
        OrderingActivity2 o = TestApp.open(TestApp.loginOld(), "零售开单");
        View goods = row(o, R.id.ordering_llyt_products, 0);
        // Old-ERP goods lines hide the warehouse field, so the product is picked without one.
        assertEquals(View.GONE, goods.findViewById(R.id.item_ordering_product_llyt_warehouse).getVisibility());
        Activity products = open(o, goods.findViewById(R.id.item_ordering_product_tv_product));
        search(products, "耳机");
        pick(products, R.id.selling_point_lv_search, 0);
        answer(o, products);
        // The add button raises the quantity from 1 to 2. The amount becomes 1198.00, twice a
        // 599.00 unit price, and the form total matches it.
        goods.findViewById(R.id.item_ordering_product_ibtn_add).performClick();
        assertEquals("华为 FreeBuds 5 无线耳机", text(goods, R.id.item_ordering_product_tv_product));
        assertEquals("1198.00", text(goods, R.id.item_ordering_product_tv_amount));
        Activity vip = open(o, R.id.ordering_tv_vip);
        search(vip, "林雪");
        pick(vip, R.id.vip_help_lv, 0);
        answer(o, vip);
        assertEquals("￥1198.00", text(o.getWindow().getDecorView(), R.id.ordering_tv_total_money));

        o.findViewById(R.id.ordering_btn_commit).performClick();
        confirm(o);
        // In this mode the success dialog's right button opens 我的订单 rather than the receipt
        // screen.
        dialogWith(R.id.dlg_commit_success_btn_right).findViewById(R.id.dlg_commit_success_btn_right).performClick();
        MyOrderActivity mine = next(o);
        ListView orders = mine.findViewById(R.id.order_lv);
        // The list fills asynchronously, and row 0 is taken as the newest order. It shows the
        // member with mobile, the quantity 2 and the total.
        TestApp.waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getCount() > 0);
        View first = orders.getAdapter().getView(0, null, orders);
        assertEquals("林雪 13800000002", text(first, R.id.item_order_tv_cust));
        assertEquals("2", text(first, R.id.item_order_tv_amount));
        assertEquals("￥1198.00", text(first, R.id.item_order_tv_total));
    }
}
