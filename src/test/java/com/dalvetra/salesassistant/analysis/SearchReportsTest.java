/*
 * Robolectric tests of 销售查询, 利润查询 with its detail screen, and 红包奖励-移动端 with its policy picker.
 * chargerSales works the filter popup and the product picker so that sales narrow to the charger.
 * The main test records the sale totals and the charger's profit row, sells one charger, then
 * checks the new sale line, both totals, the profit row and the detail lines behind it. Each
 * picker's result is handed back to the screen that opened it with Robolectric's receiveResult,
 * and the screen is settled or its list awaited before anything is read.
 */
package com.dalvetra.salesassistant.analysis;

import static com.dalvetra.salesassistant.analysis.Shop.CHARGER_COST;
import static com.dalvetra.salesassistant.analysis.Shop.CHARGER_NAME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.ProductHelpMultiChoiceActivity;
import com.dalvetra.salesassistant.activity.ProfitSearchDetailActivity;
import com.dalvetra.salesassistant.activity.RedEnvelopePolicyActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sale search, profit search with its detail, red envelope rewards with the policy picker. */
@RunWith(RobolectricTestRunner.class)
public class SearchReportsTest {

    /** The first sale line of 销售查询 in detail mode (one group a line): its product, bill, qty and amount. */
    static String[] firstLine(Activity a) {
        ExpandableListView lv = a.findViewById(R.id.sale_expand_lv);
        // Waits for at least one group, since firstLine reads group 0 and its first child.
        TestApp.waitFor(() -> lv.getExpandableListAdapter() != null && lv.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter ad = lv.getExpandableListAdapter();
        // Both views are built straight from the adapter: product, quantity and amount come from
        // the group, and the bill id from its first child.
        View group = ad.getGroupView(0, false, null, lv), child = ad.getChildView(0, 0, false, null, lv);
        return new String[]{Shop.text(group, R.id.item_sale_group_tv_full_name), Shop.text(child, R.id.item_sale_child_tv_billid),
                Shop.text(group, R.id.item_sale_group_tv_qty), Shop.text(group, R.id.item_sale_group_tv_amount)};
    }

    /** Qty, amount, cost and profit of the charger's row in 利润查询. */
    static double[] profitRow(View row) {
        // A null row, when the charger has no line yet, gives four zeros, so the before-figures
        // start from 0.
        return row == null ? new double[4] : new double[]{Shop.num(row, R.id.item_profit_search_tv_qty), Shop.num(row, R.id.item_profit_search_tv_amount),
                Shop.num(row, R.id.item_profit_search_tv_cost), Shop.num(row, R.id.item_profit_search_tv_profit)};
    }

    static ListView loaded(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    /** 销售查询 filtered to the charger through the product picker; returns the screen once answered. */
    static Activity chargerSales(MainActivity main) {
        Activity sale = TestApp.open(main, "销售查询");
        // Settles the first query so that its loading dialog is gone before the filter is tapped.
        Shop.settle((FragmentActivity) sale);
        sale.findViewById(R.id.common_search_tv_filter).performClick();
        View filter = Shop.popup();
        filter.findViewById(R.id.ppw_sale_search_tv_full_name).performClick();
        ProductHelpMultiChoiceActivity picker = TestApp.next(sale);
        ListView products = loaded(picker, R.id.installment_help_lv);
        // Clicks every row whose name equals CHARGER_NAME exactly.
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            View row = products.getAdapter().getView(i, null, products);
            if (CHARGER_NAME.equals(Shop.text(row, R.id.item_installment_tv_name))) products.performItemClick(row, i, i);
        }
        picker.findViewById(R.id.cust_multi_choice_btn_confirm).performClick();
        // The picker's result code and intent reach the sale screen only through this explicit
        // receiveResult.
        shadowOf(sale).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picker writes the names it chose each followed by a comma, so one charger reads
        // CHARGER_NAME + ",".
        assertEquals(CHARGER_NAME + ",", Shop.text(filter, R.id.ppw_sale_search_tv_full_name));
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Shop.settle((FragmentActivity) sale);
        return sale;
    }

    @Test
    public void saleAndProfitSearchesShowTheSaleAndTheProfitDetailAddsUp() throws Exception {
        MainActivity main = TestApp.loginNew();
        View sale = Shop.content(chargerSales(main));
        double qty = Shop.num(sale, R.id.sale_tv_total_qty), amount = Shop.num(sale, R.id.sale_tv_total_amount);
        Activity profit = TestApp.open(main, "利润查询");
        // Reads the charger's profit row before the sale.
        double[] before = profitRow(Shop.line(loaded(profit, R.id.profit_search_lv), R.id.item_profit_search_tv_full_name, CHARGER_NAME));

        String bill = Shop.sell(Shop.CHARGER, 1, 149);

        Activity sale2 = chargerSales(main);
        // The first line is expected to be the new sale: the bill id that sell returned, quantity
        // "1" and amount "149.00".
        assertArrayEquals(new String[]{CHARGER_NAME, bill, "1", "149.00"}, firstLine(sale2));
        assertEquals(qty + 1, Shop.num(Shop.content(sale2), R.id.sale_tv_total_qty), 0.005);
        assertEquals(amount + 149, Shop.num(Shop.content(sale2), R.id.sale_tv_total_amount), 0.005);

        Activity profit2 = TestApp.open(main, "利润查询");
        ListView lv = loaded(profit2, R.id.profit_search_lv);
        View row = Shop.line(lv, R.id.item_profit_search_tv_full_name, CHARGER_NAME);
        double[] after = profitRow(row);
        // One charger adds qty 1, amount 149, cost 80 and profit 149 - 80 = 69.
        double[] sold = {1, 149, CHARGER_COST, 149 - CHARGER_COST};
        for (int i = 0; i < 4; i++) assertEquals(before[i] + sold[i], after[i], 0.005);

        int at = 0;
        while (!CHARGER_NAME.equals(Shop.text(lv.getAdapter().getView(at, null, lv), R.id.item_profit_search_tv_full_name))) at++;
        lv.performItemClick(row, at, at);
        ProfitSearchDetailActivity detail = TestApp.next(profit2);
        ListView lines = loaded(detail, R.id.profit_search_detail_lv);
        // The detail screen's amount and profit must match the row that was clicked.
        assertEquals(after[1], Shop.num(Shop.content(detail), R.id.profit_search_detail_tv_amount), 0.005);
        assertEquals(after[3], Shop.num(Shop.content(detail), R.id.profit_search_detail_tv_profit), 0.005);
        double cost = 0;
        // Each detail line must be the charger, and their costs must add up to the row's cost.
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            View l = lines.getAdapter().getView(i, null, lines);
            assertEquals("商品：" + CHARGER_NAME, Shop.text(l, R.id.item_profit_search_detail_tv_full_name));
            cost += Shop.num(l, R.id.item_profit_search_detail_tv_cost);
        }
        assertEquals(after[2], cost, 0.005);
    }

    @Test
    public void aPolicyPickedFromItsListLimitsTheRewardsToItsGoods() {
        MainActivity main = TestApp.loginNew();
        Activity search = TestApp.open(main, "红包奖励-移动端");
        // Waits for the unfiltered list before the filter popup is opened.
        loaded(search, R.id.cash_search_lv);
        search.findViewById(R.id.cash_search_tv_filter).performClick();
        View filter = Shop.popup();
        filter.findViewById(R.id.ppw_red_envelope_search_tv_policy).performClick();
        RedEnvelopePolicyActivity picker = TestApp.next(search);
        ListView policies = loaded(picker, R.id.installment_help_lv);
        View pick = Shop.line(policies, R.id.item_installment_tv_name, "华为旗舰机红包");
        int at = 0;
        while (!"华为旗舰机红包".equals(Shop.text(policies.getAdapter().getView(at, null, policies), R.id.item_installment_tv_name))) at++;
        policies.performItemClick(pick, at, at);
        // Tapping a policy finishes the picker at once, with no confirm step.
        assertTrue(picker.isFinishing());
        shadowOf(search).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("华为旗舰机红包", Shop.text(filter, R.id.ppw_red_envelope_search_tv_policy));
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();

        ListView lv = loaded(search, R.id.cash_search_lv);
        // The list may still show its old rows, so settle waits until the filtered answer has
        // arrived before the rows are read.
        Shop.settle((FragmentActivity) search);
        double total = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View r = lv.getAdapter().getView(i, null, lv);
            assertTrue(Shop.text(r, R.id.item_red_envelope_reward_tv_product).startsWith("华为 Mate 60 Pro"));
            // Each reward row's examined amount must be 100 per unit sold, and every row must be a
            // 华为 Mate 60 Pro.
            assertEquals(100 * Shop.num(r, R.id.item_red_envelope_reward_tv_qty), Shop.num(r, R.id.item_red_envelope_reward_tv_examine_amounts), 0.005);
            total += Shop.num(r, R.id.item_red_envelope_reward_tv_examine_amounts);
        }
        // The screen's total must equal the sum of the rows' examined amounts.
        assertEquals(total, Shop.num(Shop.content(search), R.id.red_envelope_reward_search_tv_examine_amounts), 0.005);
    }
}
