/*
 * Modifies saved orders in old-ERP mode. Each test signs in with loginOld, saves an order through
 * the Orders helpers, opens it in OrderModifyActivity2 from the order list and changes it. The
 * first test swaps the member through a picker and raises a quantity, then checks the list reached
 * through 查看订单. The second test shows the form's own check for an empty first clerk, then a server
 * refusal for stock, after which the stored total is unchanged.
 */
package com.dalvetra.salesassistant.modify;

import static com.dalvetra.salesassistant.modify.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.activity.OrderModifyActivity2;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 零售开单-修改 in old-ERP mode (OrderModifyActivity2). The order list hides 修改 in this
 * mode; its listener, which opens this screen with the order's id and bill number, is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyOrderOldErpTest {

    @Test
    public void aSavedOrderGetsAnotherMemberAndQuantityAndTheOrderListShowsIt() throws Exception {
        MainActivity main = TestApp.loginOld();
        String billId = save(new JSONObject().put("name", "周伯通").put("mobilePhone", "13911110003"),
                line("P008", 1, 599, "W01"), line("P010", 1, 149, "W01"));
        MyOrderActivity list = myOrders(main);
        // The modify button is hidden in this mode, yet modify below still reaches the screen.
        assertEquals(View.GONE, row(list, billId).findViewById(R.id.item_order_btn_modify).getVisibility());
        OrderModifyActivity2 m = modify(list, billId);
        View form = m.getWindow().getDecorView();
        assertEquals("周伯通", text(form, R.id.ordering_et_vip_name));
        // The opening total is 599 + 149 = 748.
        assertEquals("￥748.00", total(m));

        // The member picker opens from the member field; searching, taking the first hit and going
        // back hands the chosen member to the form.
        Activity members = open(m, m.findViewById(R.id.ordering_tv_vip));
        search(members, "林雪");
        pickFirst(members, R.id.vip_help_lv);
        back(members, m);
        assertEquals("13800000002", text(form, R.id.ordering_et_vip_mobile));
        // Raising the second line to 3 gives 599 + 3 × 149 = 1046.
        type(lines(m).getChildAt(1), R.id.item_ordering_product_et_qty, "3");
        assertEquals("￥1046.00", total(m));
        // A null here means the form raised no message of its own, so the save went on to the
        // server.
        assertEquals(null, commit(m));
        saved().findViewById(R.id.dlg_commit_success_btn_right).performClick();   // 查看订单

        // In this mode 查看订单 starts the retail order list, where the changed row is looked up.
        RetailOrderActivity orders = TestApp.next(m);
        View row = row(orders, billId);
        assertEquals("林雪 13800000002", text(row, R.id.item_order_tv_cust));
        // The quantity column is the sum of the lines, 1 + 3 = 4.
        assertEquals("4", text(row, R.id.item_order_tv_amount));
        assertEquals("￥1046.00", text(row, R.id.item_order_tv_total));
    }

    @Test
    public void theFirstLineNeedsAClerkAndTheServerRefusesWhatItsCheckWouldRefuse() throws Exception {
        MainActivity main = TestApp.loginOld();
        String billId = save(new JSONObject().put("name", "黄蓉").put("mobilePhone", "13911110004"), line("P009", 1, 199, "W01"));
        OrderModifyActivity2 m = modify(myOrders(main), billId);
        View goods = lines(m).getChildAt(0);
        // Emptying the first line's clerk triggers the form's check, which names the goods by
        // their position.
        type(goods, R.id.item_ordering_product_tv_salesclerk1, "");
        assertEquals("第1个商品店员1为空，请选择！", commit(m));

        type(goods, R.id.item_ordering_product_tv_salesclerk1, "张三");
        type(goods, R.id.item_ordering_product_et_qty, "999");
        // This time the form's checks pass, and the server refuses the stock instead, reporting
        // through a toast.
        assertEquals(null, commit(m));
        assertTrue(toast().startsWith("商品【华为 66W 快充充电器】库存不足（可用"));
        // The refused save leaves the stored order at its original 199.
        assertEquals("￥199.00", text(row(myOrders(main), billId), R.id.item_order_tv_total));
    }
}
