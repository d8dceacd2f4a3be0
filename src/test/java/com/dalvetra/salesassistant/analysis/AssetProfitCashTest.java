/*
 * Robolectric tests that read the asset, profit and cash screens under the new and old logins,
 * post a retail sale through Shop.sell, reopen the screens and check that each figure moved by the
 * sale's amount, cost or margin. statement and cash wait for a loaded list and turn its rows into
 * label-to-text maps, and Shop.row reads numbers out of those maps. Every before-figure is read
 * before the sale, because the checks compare differences rather than absolute values. drill
 * clicks a 资产 row and reads a figure from the screen that click opens.
 */
package com.dalvetra.salesassistant.analysis;

import static com.dalvetra.salesassistant.analysis.Shop.CHARGER_COST;
import static com.dalvetra.salesassistant.analysis.Shop.FILM_COST;
import static com.dalvetra.salesassistant.analysis.Shop.num;
import static com.dalvetra.salesassistant.analysis.Shop.row;
import static com.dalvetra.salesassistant.analysis.Shop.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.AssetActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Assets, profit and cash, new (资产(新), 利润(新)) and old (资产, 利润), from the stored bills. */
@RunWith(RobolectricTestRunner.class)
public class AssetProfitCashTest {

    /** The list rows of 资产(新) / 利润(新) once loaded: item name -> amount. */
    static Map<String, String> statement(Activity a) {
        ListView lv = a.findViewById(R.id.asset_new_lv);
        // Waits until the adapter exists and holds at least one row; reading any earlier would
        // give an empty map, and every later Shop.row lookup would throw.
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return rows(lv, R.id.item_asset_new_item, R.id.item_asset_new_amount);
    }

    static Map<String, String> cash(Activity a) {
        ListView lv = a.findViewById(R.id.cash_lv);
        // The cash total label is filled apart from the list, so the wait also needs that label to
        // hold text.
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0 && Shop.text(Shop.content(a), R.id.cash_tv_cash).length() > 0);
        Map<String, String> r = rows(lv, R.id.item_cash_tv_account, R.id.item_cash_tv_total);
        // The total goes into the same map under 现金合计, so Shop.row can read it like any list row.
        r.put("现金合计", Shop.text(Shop.content(a), R.id.cash_tv_cash));
        return r;
    }

    @Test
    public void newErpStatementsAndCashTakeInTheDaysSale() throws Exception {
        MainActivity main = TestApp.loginNew();
        Activity asset = TestApp.open(main, "资产(新)");
        Map<String, String> assetBefore = statement(asset);
        // Collapsed, the statement has exactly three rows, with the 资产合计 row first; the detail
        // checkbox later expands it to eight.
        assertTrue(assetBefore.toString(), assetBefore.size() == 3 && assetBefore.keySet().iterator().next().startsWith("一、资产合计"));
        Map<String, String> profitBefore = statement(TestApp.open(main, "利润(新)"));
        Map<String, String> cashBefore = cash(TestApp.open(main, "现金"));

        // Sells two films at 50, paid in cash, so revenue and cash each rise by 2 * 50 = 100.
        Shop.sell(Shop.FILM, 2, 50);

        asset = TestApp.open(main, "资产(新)");
        Map<String, String> assetAfter = statement(asset);
        // With FILM_COST 10 the margin is 2 * (50 - 10) = 80; total and net assets are still
        // expected to rise by the full 100.
        double margin = 2 * (50 - FILM_COST);
        assertEquals(row(assetBefore, "资产合计") + 100, row(assetAfter, "资产合计"), 0.005);
        assertEquals(row(assetBefore, "净资产") + 100, row(assetAfter, "净资产"), 0.005);
        ((CheckBox) asset.findViewById(R.id.asset_new_cb_show_detail)).setChecked(true);
        // The list is reread straight after the box is checked, with no wait, so the expanded rows
        // must already be in the adapter.
        Map<String, String> details = rows(asset.findViewById(R.id.asset_new_lv), R.id.item_asset_new_item, R.id.item_asset_new_amount);
        assertEquals(8, details.size());
        assertEquals(row(details, "现金") + row(details, "银行存款") + row(details, "库存商品") + row(details, "应收账款"),
                row(details, "资产合计"), 0.005);

        Map<String, String> profitAfter = statement(TestApp.open(main, "利润(新)"));
        assertEquals(row(profitBefore, "销售收入") + 100, row(profitAfter, "销售收入"), 0.005);
        // Sales cost grows by 2 * 10 = 20, so 销售收入 + 100 minus 销售成本 + 20 gives the 80 rise in 净利润.
        assertEquals(row(profitBefore, "销售成本") + 2 * FILM_COST, row(profitAfter, "销售成本"), 0.005);
        assertEquals(row(profitBefore, "净利润") + margin, row(profitAfter, "净利润"), 0.005);

        Map<String, String> cashAfter = cash(TestApp.open(main, "现金"));
        assertEquals(row(cashBefore, "现金账户") + 100, row(cashAfter, "现金账户"), 0.005);
        assertEquals(row(cashBefore, "现金合计") + 100, row(cashAfter, "现金合计"), 0.005);
    }

    @Test
    public void oldErpAssetsAndProfitTakeInTheDaysSale() throws Exception {
        // The old screens show their figures in labels, not lists, so each wait is on a label's
        // text.
        MainActivity main = TestApp.loginOld();
        Activity asset = TestApp.open(main, "资产");
        TestApp.waitFor(() -> Shop.text(Shop.content(asset), R.id.asset_tv_total_asset).length() > 0);
        Activity profit = TestApp.open(main, "利润");
        TestApp.waitFor(() -> Shop.text(Shop.content(profit), R.id.profit_tv_net_profit).length() > 0);

        // One charger sells at 149 with cost 80, so the margin is 69.
        Shop.sell(Shop.CHARGER, 1, 149);

        Activity asset2 = TestApp.open(main, "资产");
        TestApp.waitFor(() -> Shop.text(Shop.content(asset2), R.id.asset_tv_total_asset).length() > 0);
        double margin = 149 - CHARGER_COST;
        // The first `asset` screen still shows the before-figures, since the reopened one is a
        // separate instance: cash +149, stock -80, total assets +69.
        assertEquals(Shop.num(Shop.content(asset), R.id.asset_tv_cash) + 149, Shop.num(Shop.content(asset2), R.id.asset_tv_cash), 0.005);
        assertEquals(Shop.num(Shop.content(asset), R.id.asset_tv_inventory_cost) - CHARGER_COST,
                Shop.num(Shop.content(asset2), R.id.asset_tv_inventory_cost), 0.005);
        assertEquals(Shop.num(Shop.content(asset), R.id.asset_tv_total_asset) + margin, Shop.num(Shop.content(asset2), R.id.asset_tv_total_asset), 0.005);
        Activity profit2 = TestApp.open(main, "利润");
        TestApp.waitFor(() -> Shop.text(Shop.content(profit2), R.id.profit_tv_net_profit).length() > 0);
        assertEquals(Shop.num(Shop.content(profit), R.id.profit_tv_retail_profit) + margin,
                Shop.num(Shop.content(profit2), R.id.profit_tv_retail_profit), 0.005);
        assertEquals(Shop.num(Shop.content(profit), R.id.profit_tv_net_profit) + margin,
                Shop.num(Shop.content(profit2), R.id.profit_tv_net_profit), 0.005);
    }

    /** Clicks a row of 资产 and returns the figure the detail screen shows once it has answered. */
    static double drill(AssetActivity asset, int rowId, int figureId) {
        // TestApp.next gives the screen that the click started, and settle waits until that screen
        // shows no loading dialog.
        asset.findViewById(rowId).performClick();
        FragmentActivity detail = TestApp.next(asset);
        Shop.settle(detail);
        return Shop.num(Shop.content(detail), figureId);
    }

    @Test
    public void newErpAssetRowsOpenTheListsTheyAddUp() {
        AssetActivity asset = TestApp.open(TestApp.loginNew(), "资产");
        Shop.settle(asset);
        View v = Shop.content(asset);
        // The bank row's account summary ends at the cash plus bank figures of 资产.
        assertEquals(Shop.num(v, R.id.asset_tv_cash) + Shop.num(v, R.id.asset_tv_bank),
                drill(asset, R.id.asset_llyt_bank, R.id.account_summary_tv_end_amount), 0.005);
        assertEquals(Shop.num(v, R.id.asset_tv_receivable), drill(asset, R.id.asset_llyt_receivable, R.id.check_account_tv_end_receivable_amount), 0.005);
        // Payables are checked against the same receivable field of the check-account screen,
        // negated.
        assertEquals(-Shop.num(v, R.id.asset_tv_payable), drill(asset, R.id.asset_llyt_payable, R.id.check_account_tv_end_receivable_amount), 0.005);
        assertEquals(Shop.num(v, R.id.asset_tv_inventory_cost), drill(asset, R.id.asset_llyt_inventory_cost, R.id.goods_tv_total_amount), 0.005);
    }

    @Test
    public void anExpiredSessionShowsTheServersMessage() {
        MainActivity main = TestApp.loginNew();
        // The token is replaced after login, so the next request the app sends carries it.
        MainActivity.token = "expired";
        TestApp.open(main, "现金");
        // Passes only once the server's expiry message shows as the latest toast.
        TestApp.waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
