/*
 * Robolectric tests cover 定金: taking one on the 定金 screen, finding it in 定金查询, importing saved
 * ones into an order's receipt screen, and the form's checks. Down payments and orders are seeded
 * through Bills, and the bill ids it returns are used to pick rows. The shared collect helper
 * opens the receipt screen for an order and returns once its payment ways have loaded. An import
 * only finds a down payment when the import list is searched with its customer's phone, so the
 * seeded bills of one test share a phone number.
 */
package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.ImportDownPaymentActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.ProductHelpDownPaymentActivity;
import com.dalvetra.salesassistant.activity.ReceiptMoneyUpdateActivity;
import com.dalvetra.salesassistant.activity.RetailDownPaymentActivity;
import com.dalvetra.salesassistant.activity.RetailDownPaymentSearchActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
import com.dalvetra.salesassistant.activity.SaleManActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 定金 taken, found in 定金查询, and imported into an order when its money is collected. */
@RunWith(RobolectricTestRunner.class)
public class DownPaymentTest {

    /**
     * The member is looked up from the phone when focus leaves the field, which fills the name and
     * card number. A clerk, a product and a 微信 row of 300 are added, so the total reads 300.00
     * while the 现金 row stays empty.
     */
    @Test
    public void aDownPaymentOfAMemberIsTakenAndFound() {
        MainActivity main = TestApp.loginNew();
        RetailDownPaymentActivity dp = TestApp.open(main, "定金");
        ListView ways = dp.findViewById(R.id.down_payment_lv);
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 1);   // the 现金 row
        EditText mobile = dp.findViewById(R.id.ordering_et_vip_mobile);
        // Focus is taken first so that moving it to the remark afterwards counts as leaving the
        // phone field.
        mobile.requestFocus();
        mobile.setText("13800000003");
        dp.findViewById(R.id.down_payment_et_remark).requestFocus();   // leaving the field looks the member up
        TestApp.waitFor(() -> "王强".equals(Ui.text(dp, R.id.ordering_et_vip_name)));
        assertEquals("VIP0003", Ui.text(dp, R.id.ordering_et_card_no));
        dp.findViewById(R.id.down_payment_tv_type).performClick();
        TestApp.waitFor(() -> "预订定金".equals(Ui.text(dp, R.id.down_payment_tv_type)));   // the default type is taken at once
        dp.findViewById(R.id.down_payment_tv_salesman).performClick();
        SaleManActivity clerk = TestApp.next(dp);
        Ui.pick(clerk, R.id.installment_help_lv, "李四");
        Ui.back(clerk, dp);
        dp.findViewById(R.id.down_payment_ibtn_product).performClick();
        ProductHelpDownPaymentActivity product = TestApp.next(dp);
        Ui.search(product.findViewById(R.id.common_search_et_input), "Mate 60");
        Ui.pick(product, R.id.selling_point_lv_search, "白沙银");
        Ui.back(product, dp);
        dp.findViewById(R.id.down_payment_btn_payway).performClick();
        Ui.help(dp, "微信");
        // A chosen way is added after the 现金 row, so its amount field is at position 1.
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 2);
        ((EditText) ways.getAdapter().getView(1, null, ways).findViewById(R.id.item_receipt_money_et_money)).setText("300");
        assertEquals("300.00", Ui.text(dp, R.id.down_payment_tv_amount));

        dp.findViewById(R.id.down_payment_btn_commit).performClick();
        Ui.confirm(dp, "ExecuteDialog");
        assertEquals("提交成功", Ui.toast());
        // The button for a new down payment becomes visible only after a successful commit.
        assertEquals(View.VISIBLE, dp.findViewById(R.id.down_payment_btn_new).getVisibility());

        RetailDownPaymentSearchActivity search = TestApp.open(main, "定金查询");
        ListView found = search.findViewById(R.id.retail_downpayment_search_lv);
        View row = Ui.row(found, "|王强|");
        // The bill number differs from run to run, so the row is matched by a pattern: LSDJ
        // followed by digits, the state 未冲减, and the full 300.00 still available.
        assertTrue(Ui.texts(row), Ui.texts(row).matches("LSDJ\\d+\\|未冲减\\|会员：\\|王强\\|来源：\\|APP\\|公司：\\|达维通讯旗舰店\\|商品：\\|华为Mate60Pro12\\+512G白沙银\\|可用金额：\\|300.00\\|"));
        Ui.tap(found, row);
        OrderInfoActivity detail = TestApp.next(search);
        ListView lines = detail.findViewById(R.id.order_info_lv);
        TestApp.waitFor(() -> Ui.rows(lines).contains("定金类型|预订定金|"));
        assertTrue(Ui.rows(lines), Ui.rows(lines).contains("收银方式|微信|\n金额|300.00|"));
    }

    /**
     * A down payment of 100 is imported into an order of 2 at 149, which is 298. The imported
     * payment shows as a 微信 group of 100.00, and cash falls to 298 − 100 = 198.
     */
    @Test
    public void anImportedDownPaymentPaysPartOfTheOrder() throws Exception {
        MainActivity main = TestApp.loginNew();
        String dp = Bills.downPayment("殷素素", "13900000031", "CI03", 100);
        String order = Bills.retailOrder("殷素素", "13900000031", "P010", 2, 149);
        ReceiptMoneyUpdateActivity pay = collect(main, order);
        pay.findViewById(R.id.receipt_money_btn_import_earnest).performClick();
        ImportDownPaymentActivity pick = TestApp.next(pay);
        Ui.search(pick.findViewById(R.id.common_search_et_input), "13900000031");
        Ui.row(pick.findViewById(R.id.introduces_order_lv), dp).findViewById(R.id.item_down_payment_btn_import).performClick();
        Ui.back(pick, pay);
        ExpandableListView ways = pay.findViewById(R.id.receipt_money_lv);
        assertTrue(Ui.groups(ways).contains("微信|100.00|"));
        assertEquals("198.00", Ui.text(pay, R.id.receipt_money_tv_cash_value));   // 298 less the down payment
        pay.findViewById(R.id.receipt_money_btn_confirm).performClick();
        Ui.confirm(pay, "ExecuteDialog");
        Ui.dialog(pay, "ExecuteDialog");   // 收款成功

        RetailDownPaymentSearchActivity search = TestApp.open(main, "定金查询");
        // Once the order is paid, the imported down payment is listed as 已冲减.
        assertTrue(Ui.texts(Ui.row(search.findViewById(R.id.retail_downpayment_search_lv), dp)).contains(dp + "|已冲减|"));
    }

    /**
     * A fresh getView for the same position reads the stored amount. Setting 50 and then clearing
     * it must leave the stored amount empty, not the earlier 50.
     */
    @Test
    public void aClearedAmountStaysEmptyWhenItsRowIsDrawnAgain() {
        MainActivity main = TestApp.loginNew();
        RetailDownPaymentActivity dp = TestApp.open(main, "定金");
        ListView ways = dp.findViewById(R.id.down_payment_lv);
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 1);
        EditText cash = ways.getAdapter().getView(0, null, ways).findViewById(R.id.item_receipt_money_et_money);
        cash.setText("50");
        cash.setText("");
        EditText again = ways.getAdapter().getView(0, null, ways).findViewById(R.id.item_receipt_money_et_money);
        assertEquals("", again.getText().toString());
    }

    /**
     * The client checks come in this order: a missing phone, a phone too short, then a total of 0.
     * After those, the server refuses a missing 定金类型. Finally, two down payments of different
     * customers cannot be imported together.
     */
    @Test
    public void theFormAndTheImportAskForWhatIsMissing() throws Exception {
        MainActivity main = TestApp.loginNew();
        RetailDownPaymentActivity dp = TestApp.open(main, "定金");
        ListView ways = dp.findViewById(R.id.down_payment_lv);
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 1);
        assertEquals("请输入客户手机号码！", Ui.toastOf(dp.findViewById(R.id.down_payment_btn_commit)));
        ((EditText) dp.findViewById(R.id.ordering_et_vip_mobile)).setText("1390000");
        assertEquals("请输入正确格式的手机号码！", Ui.toastOf(dp.findViewById(R.id.down_payment_btn_commit)));
        ((EditText) dp.findViewById(R.id.ordering_et_vip_mobile)).setText("13900000041");
        assertEquals("收银总金额不能为0！", Ui.toastOf(dp.findViewById(R.id.down_payment_btn_commit)));
        ((EditText) ways.getAdapter().getView(0, null, ways).findViewById(R.id.item_receipt_money_et_money)).setText("50");
        dp.findViewById(R.id.down_payment_btn_commit).performClick();   // no 定金类型 chosen: the server refuses
        Ui.confirm(dp, "ExecuteDialog");
        assertEquals("缺少必填字段：定金类型(head.paymentTypeId)", Ui.toast());

        Bills.downPayment("宋青书", "13900000042", "CI01", 20);
        Bills.downPayment("周颠", "13900000043", "CI01", 30);
        ReceiptMoneyUpdateActivity pay = collect(main, Bills.retailOrder("宋青书", "13900000042", "P010", 1, 149));
        pay.findViewById(R.id.receipt_money_btn_import_earnest).performClick();
        ImportDownPaymentActivity pick = TestApp.next(pay);
        // The partial phone 139000000 begins both seeded numbers, so both customers' rows appear
        // in the list.
        Ui.search(pick.findViewById(R.id.common_search_et_input), "139000000");
        ListView list = pick.findViewById(R.id.introduces_order_lv);
        ((CheckBox) Ui.row(list, "宋青书").findViewById(R.id.item_down_payment_cb)).setChecked(true);
        ((CheckBox) Ui.row(list, "周颠").findViewById(R.id.item_down_payment_cb)).setChecked(true);
        // Both customers' rows are ticked, so confirming the import is refused.
        assertEquals("请选择相同会员，相同门店的单据！", Ui.toastOf(pick.findViewById(R.id.introduces_order_btn)));
    }

    /** 收款 → the order's row → 收款: the receipt screen with its payment ways loaded. */
    static ReceiptMoneyUpdateActivity collect(MainActivity main, String order) {
        RetailOrderActivity orders = TestApp.open(main, "收款");
        Ui.row(orders.findViewById(R.id.order_lv), order).findViewById(R.id.item_order_btn_receipt).performClick();
        ReceiptMoneyUpdateActivity pay = TestApp.next(orders);
        ExpandableListView ways = pay.findViewById(R.id.receipt_money_lv);
        // Any group count above zero is enough here; callers that need a later row must wait for
        // it themselves.
        TestApp.waitFor(() -> ways.getExpandableListAdapter().getGroupCount() > 0);
        return pay;
    }
}
