package com.dalvetra.salesassistant.order;

import static com.dalvetra.salesassistant.order.Screens.answer;
import static com.dalvetra.salesassistant.order.Screens.confirm;
import static com.dalvetra.salesassistant.order.Screens.dialogWith;
import static com.dalvetra.salesassistant.order.Screens.next;
import static com.dalvetra.salesassistant.order.Screens.open;
import static com.dalvetra.salesassistant.order.Screens.pick;
import static com.dalvetra.salesassistant.order.Screens.pickInDialog;
import static com.dalvetra.salesassistant.order.Screens.row;
import static com.dalvetra.salesassistant.order.Screens.search;
import static com.dalvetra.salesassistant.order.Screens.text;
import static com.dalvetra.salesassistant.order.Screens.type;

import android.app.Activity;
import android.view.View;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.OrderingActivity;
import com.dalvetra.salesassistant.activity.ReceiptMoneyUpdateActivity;
import com.dalvetra.salesassistant.widget.SuccessPromptDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a retail order whose line is a gift (赠品, price 0) is saved and collected. */
@RunWith(RobolectricTestRunner.class)
public class GiftLineTest {

    @Test
    public void aGiftLineIsNotAskedAboutTheLowestPriceAtSaveNorAtCollection() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        View goods = row(o, R.id.ordering_llyt_products, 0);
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

        o.findViewById(R.id.ordering_btn_commit).performClick();
        confirm(o);   // 确认下单吗？ is the only question
        dialogWith(R.id.dlg_commit_success_btn_left).findViewById(R.id.dlg_commit_success_btn_left).performClick();
        ReceiptMoneyUpdateActivity receipt = next(o);
        TestApp.waitFor(() -> "现金".equals(text(receipt.getWindow().getDecorView(), R.id.receipt_money_tv_cash)));
        receipt.findViewById(R.id.receipt_money_btn_confirm).performClick();
        confirm(receipt);   // 确认提交收款吗？
        TestApp.waitFor(() -> receipt.getSupportFragmentManager().findFragmentByTag("ExecuteDialog") instanceof SuccessPromptDialog);
    }
}
