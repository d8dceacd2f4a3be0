/*
 * Exercises the store, clerk and goods analysis screens under Robolectric. Each test signs in,
 * opens an analysis screen from the main activity by its menu label and reads a page's ranking
 * list, pie chart or line chart. Many tests record a sale through Shop.sell and reopen the screen
 * to compare the figures before and after. The helpers ranking and clickRow are shared: one waits
 * for a list and reads it as name-to-value text, the other taps a named row and returns the
 * activity that tap starts. Amounts are compared within 0.005, and sums of a line chart's points
 * within 0.05.
 */
package com.dalvetra.salesassistant.analysis;

import static com.dalvetra.salesassistant.analysis.Shop.entries;
import static com.dalvetra.salesassistant.analysis.Shop.num;
import static com.dalvetra.salesassistant.analysis.Shop.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.GoodsAnalyzeActivity;
import com.dalvetra.salesassistant.activity.GoodsAnalyzeDetailsActivity;
import com.dalvetra.salesassistant.activity.GoodsAnalyzeOthersActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity2;
import com.dalvetra.salesassistant.activity.SalesClerkAnalyzeActivity;
import com.dalvetra.salesassistant.activity.SalesClerkAnalyzeOthersActivity;
import com.dalvetra.salesassistant.activity.StoreAnalyzeActivity;
import com.dalvetra.salesassistant.activity.StoreAnalyzeDetailsActivity;
import com.github.mikephil.charting.charts.Chart;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store, clerk and goods analysis with their charts, details and "others" lists. */
@RunWith(RobolectricTestRunner.class)
public class StoreClerkGoodsTest {

    /** The ranking of a loaded page: name -> value as the list shows them. */
    static Map<String, String> ranking(View page, int listId, int nameId, int valueId) {
        // The list is looked up inside the given page, not in the activity, so each pager page
        // reads its own list even though they share ids.
        ListView lv = page.findViewById(listId);
        // Rows are only read once the adapter exists and has at least one row, so a list still
        // loading is never read as empty.
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return rows(lv, nameId, valueId);
    }

    /**
     * Builds every row through the adapter instead of reading on-screen children, so rows outside
     * the visible area are also found; the first row whose name view equals name is clicked, and
     * TestApp.next(a) supplies the activity the click started, typed by the caller; no match ends
     * in an AssertionError.
     */
    static <T extends Activity> T clickRow(Activity a, View page, int listId, String name, int nameId) {
        ListView lv = page.findViewById(listId);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(Shop.text(row, nameId))) {
                // The row index is passed as both position and id, which is what the list's
                // item-click listener receives.
                lv.performItemClick(row, i, i);
                return TestApp.next(a);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Takes the flagship store's row, the page total and today's line chart point, sells two units
     * at 50, and checks that each grew by 100; that the pie slice equals the list value; that page
     * 3's total equals the sum of its line chart points; and that the store's details show the new
     * amount.
     */
    @Test
    public void storeSalesTakeInTheSaleAndTheStoreDetailsAgree() throws Exception {
        MainActivity main = TestApp.loginNew();
        StoreAnalyzeActivity before = TestApp.open(main, "门店");
        View page = Shop.page(before, 1);
        Map<String, String> rank = ranking(page, R.id.store_analyze_lv, R.id.item_analyze_tv1, R.id.item_analyze_tv2);
        // The line chart's x labels are day offsets from dateStart: if dateStart is six days ago,
        // today's key is "6".
        int today = (int) ChronoUnit.DAYS.between(LocalDate.parse(before.dateStart), LocalDate.now());
        // Today's point is read before the sale so that it can be expected to be 100 higher
        // afterwards.
        float day = entries(page.findViewById(R.id.store_analyze_lc), 0).get(String.valueOf(today));

        Shop.sell(Shop.FILM, 2, 50);

        StoreAnalyzeActivity after = TestApp.open(main, "门店");
        View page2 = Shop.page(after, 1);
        Map<String, String> rank2 = ranking(page2, R.id.store_analyze_lv, R.id.item_analyze_tv1, R.id.item_analyze_tv2);
        // Two units at 50 each add 2 × 50 = 100 to the store's ranking value.
        assertEquals(num(rank.get("达维通讯旗舰店")) + 100, num(rank2.get("达维通讯旗舰店")), 0.005);
        assertEquals(num(Shop.text(page, R.id.store_analyze_tv_total)) + 100, Shop.num(page2, R.id.store_analyze_tv_total), 0.005);
        assertEquals(num(rank2.get("达维通讯旗舰店")), entries(page2.findViewById(R.id.store_analyze_pc), 0).get("达维通讯旗舰店"), 0.005);
        assertEquals(day + 100, entries(page2.findViewById(R.id.store_analyze_lc), 0).get(String.valueOf(today)), 0.005);
        View net = Shop.page(after, 3);
        // Page 3 fills its chart separately, so the test waits for chart data before summing the
        // points.
        TestApp.waitFor(() -> ((Chart<?>) net.findViewById(R.id.store_analyze_lc)).getData() != null);
        double days = 0;
        for (float v : entries(net.findViewById(R.id.store_analyze_lc), 0).values()) days += v;
        // The summed float points are compared with the shown total within 0.05, a looser bound
        // than for single values.
        assertEquals(Shop.num(net, R.id.store_analyze_tv_total), days, 0.05);

        // The row is clicked on the list read after the sale, so the details open for the updated
        // figures.
        StoreAnalyzeDetailsActivity details = clickRow(after, page2, R.id.store_analyze_lv, "达维通讯旗舰店", R.id.item_analyze_tv1);
        View d = Shop.content(details);
        // The details load their amount asynchronously; an empty text means not loaded yet.
        TestApp.waitFor(() -> Shop.text(d, R.id.store_analyze_details_tv_amount).length() > 0);
        assertEquals("达维通讯旗舰店", Shop.text(d, R.id.common_banner_tv_company));
        assertEquals(num(rank2.get("达维通讯旗舰店")), Shop.num(d, R.id.store_analyze_details_tv_amount), 0.005);
    }

    /**
     * Sets a custom range starting 40 days back through the date filter popup, then opens a
     * store's details and checks that the banner shows that same range, both on opening and after
     * confirming the details' own filter without changes.
     */
    @Test
    public void aStoresDetailsKeepTheCustomRangeTheyWereOpenedWith() {
        MainActivity main = TestApp.loginNew();
        StoreAnalyzeActivity a = TestApp.open(main, "门店");
        Shop.settle(a);
        a.findViewById(R.id.asset_cb_date).performClick();
        View filter = Shop.popup();
        filter.findViewById(R.id.ppw_range_ibtn_other).performClick();
        filter.findViewById(R.id.ppw_range_tv_start).performClick();
        LocalDate start = LocalDate.now().minusDays(40);
        // Shop.pick gets the month as LocalDate's 1-based month minus one, so March is passed as
        // 2.
        Shop.pick(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Shop.settle(a);
        View page = Shop.page(a, 1);
        // The ranking is read only to wait until the list has rows; the result is not needed.
        ranking(page, R.id.store_analyze_lv, R.id.item_analyze_tv1, R.id.item_analyze_tv2);

        StoreAnalyzeDetailsActivity details = clickRow(a, page, R.id.store_analyze_lv, "达维通讯旗舰店", R.id.item_analyze_tv1);
        Shop.settle(details);
        // The expected banner text is the ISO start date, the separator 至 and the ISO date of
        // today.
        String range = start + "至" + LocalDate.now();
        assertEquals(range, Shop.text(Shop.content(details), R.id.common_banner_cb_toggle));
        details.findViewById(R.id.common_banner_cb_toggle).performClick();
        // Confirming the details' filter without touching it must not reset the range passed in
        // from the store screen.
        Shop.popup().findViewById(R.id.ppw_filter_btn_confirm).performClick();
        assertEquals(range, Shop.text(Shop.content(details), R.id.common_banner_cb_toggle));
    }

    /**
     * Same before-and-after check as for stores, for the signed-in clerk's row and pie slice, then
     * the clerk's achievement screen must show the new total.
     */
    @Test
    public void clerkSalesTakeInTheSaleAndAClerkOpensTheirAchievement() throws Exception {
        MainActivity main = TestApp.loginNew();
        Activity before = TestApp.open(main, "店员");
        Map<String, String> rank = ranking(Shop.page(before, 1), R.id.store_analyze_lv, R.id.item_analyze_salesclerk_tv1, R.id.item_analyze_salesclerk_tv2);

        Shop.sell(Shop.FILM, 2, 50);

        Activity after = TestApp.open(main, "店员");
        View page = Shop.page(after, 1);
        Map<String, String> rank2 = ranking(page, R.id.store_analyze_lv, R.id.item_analyze_salesclerk_tv1, R.id.item_analyze_salesclerk_tv2);
        double mine = num(rank2.get("张三"));
        // Selling two units at 50 raises this clerk's value by 100.
        assertEquals(num(rank.get("张三")) + 100, mine, 0.005);
        assertEquals(mine, entries(page.findViewById(R.id.store_analyze_pc), 0).get("张三"), 0.005);

        MyAchievementActivity achievement = clickRow(after, page, R.id.store_analyze_lv, "张三", R.id.item_analyze_salesclerk_tv1);
        View a = Shop.content(achievement);
        TestApp.waitFor(() -> Shop.text(a, R.id.achieve_tv_total_amounts).length() > 0);
        assertEquals("张三", Shop.text(a, R.id.common_banner_tv_company));
        assertEquals(mine, Shop.num(a, R.id.achieve_tv_total_amounts), 0.005);
    }

    /**
     * With examine way 2 set, the first data set of page 0's line chart must not be drawn in a
     * transparent colour.
     */
    @Test
    public void underExamineWayTwoTheClerksVolumeLineIsNotTransparent() {
        MainActivity main = TestApp.loginNew();
        MainActivity.examine_way = 2;   // as a login whose additional map says EXAMINE_WAY 2 sets it
        Activity a = TestApp.open(main, "店员");
        Chart<?> line = Shop.page(a, 0).findViewById(R.id.store_analyze_lc);
        TestApp.waitFor(() -> line.getData() != null);
        // Only the colour of the first entry of data set 0 is checked.
        assertNotEquals(Color.TRANSPARENT, line.getData().getDataSetByIndex(0).getColor(0));
    }

    /**
     * On the old ERP, the value in the third column of the first row on clerk page 2 must equal
     * the figure the achievement screen opened from that row shows.
     */
    @Test
    public void oldErpClerkCommissionIsTheOneTheirAchievementShows() throws Exception {
        MainActivity main = TestApp.loginOld();
        Shop.sell(Shop.FILM, 2, 50);
        SalesClerkAnalyzeActivity a = TestApp.open(main, "店员");
        View page = Shop.page(a, 2);
        // The list is read straight from its adapter here, without the wait in ranking, so settle
        // must come first.
        Shop.settle(a);
        ListView lv = page.findViewById(R.id.store_analyze_lv);
        View first = lv.getAdapter().getView(0, null, lv);
        String name = Shop.text(first, R.id.item_analyze_salesclerk_tv1);
        // The value is taken from whichever clerk ranks first, so the test does not depend on a
        // fixed clerk name.
        double examined = Shop.num(first, R.id.item_analyze_salesclerk_tv3);

        MyAchievementActivity2 achievement = clickRow(a, page, R.id.store_analyze_lv, name, R.id.item_analyze_salesclerk_tv1);
        View v = Shop.content(achievement);
        TestApp.waitFor(() -> Shop.text(v, R.id.achieve_tv_totalcurr3).length() > 0);
        assertEquals(name, Shop.text(v, R.id.common_banner_tv_company));
        assertEquals(examined, Shop.num(v, R.id.achieve_tv_totalcurr3), 0.005);
    }

    /**
     * Sales by four more user codes for today must produce a ranking of six rows including an "其他"
     * row; that row opens a list of clerks not named in the ranking, whose values add up to the
     * row's value.
     */
    @Test
    public void aSixthClerkOfTheDayIsListedUnderOthers() throws Exception {
        MainActivity main = TestApp.loginNew();
        Shop.sell(Shop.FILM, 1, 50, "U001", "U004", "U005", "U006");
        SalesClerkAnalyzeActivity a = TestApp.open(main, "店员");
        Shop.settle(a);
        a.findViewById(R.id.asset_cb_date).performClick();
        // Each step re-fetches the popup, since Shop.popup is asked for the current one after
        // every click.
        Shop.popup().findViewById(R.id.ppw_range_ibtn_today).performClick();
        Shop.popup().findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Shop.settle(a);
        View page = Shop.page(a, 0);
        ListView clerks = page.findViewById(R.id.store_analyze_lv);
        // The count of 6 includes the "其他" row asserted below.
        TestApp.waitFor(() -> clerks.getAdapter() != null && clerks.getAdapter().getCount() == 6);
        Map<String, String> rank = rows(page.findViewById(R.id.store_analyze_lv), R.id.item_analyze_salesclerk_tv1, R.id.item_analyze_salesclerk_tv2);
        assertTrue(rank.toString(), rank.containsKey("其他"));

        SalesClerkAnalyzeOthersActivity others = clickRow(a, page, R.id.store_analyze_lv, "其他", R.id.item_analyze_salesclerk_tv1);
        ListView lv = others.findViewById(R.id.store_analyze_lv);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        double sum = 0;
        for (Map.Entry<String, String> e : rows(lv, R.id.item_analyze_salesclerk_tv1, R.id.item_analyze_salesclerk_tv2).entrySet()) {
            // A clerk listed under "其他" must not also have a row of their own in the ranking.
            assertFalse(rank.containsKey(e.getKey()));
            sum += num(e.getValue());
        }
        assertEquals(num(rank.get("其他")), sum, 0.005);
    }

    /**
     * Over a ten-day custom range, grouping goods by full name must give six rows including "其他";
     * each row must match its pie slice; the "其他" list must add up to that row; and the first
     * goods item's trend chart must add up to its amount.
     */
    @Test
    public void goodsByFullNameListTheRestUnderOthersAndTrendEachOne() {
        MainActivity main = TestApp.loginNew();
        GoodsAnalyzeActivity a = TestApp.open(main, "商品");
        View page = Shop.page(a, 1);
        Shop.settle(a);
        a.findViewById(R.id.asset_cb_date).performClick();
        View filter = Shop.popup();
        filter.findViewById(R.id.ppw_range_ibtn_other).performClick();
        filter.findViewById(R.id.ppw_range_tv_start).performClick();
        LocalDate start = LocalDate.now().minusDays(10);
        Shop.pick(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Shop.settle(a);
        page.findViewById(R.id.goods_analyze_tv_toggle).performClick();
        // Pending fragment transactions are run first so that the grouping dialog fragment can be
        // found by its tag.
        a.getSupportFragmentManager().executePendingTransactions();
        DialogFragment groups = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SingleChoiceDialog");
        ((AlertDialog) groups.getDialog()).getListView().performItemClick(null, 3, 3);
        // Choosing item 3 in the grouping dialog makes the first column title read "全称", checked
        // on the next line.
        Shop.settle(a);
        assertEquals("全称", Shop.text(page, R.id.goods_analyze_tv_title1));
        Map<String, String> rank = rows(page.findViewById(R.id.goods_analyze_lv), R.id.item_analyze_goods_sale_tv1, R.id.item_analyze_goods_sale_tv2);
        assertTrue(rank.toString(), rank.containsKey("其他"));
        assertEquals(6, rank.size());
        Map<String, Float> pie = entries(page.findViewById(R.id.goods_analyze_pc), 0);
        // Each ranking value is compared with the pie slice of the same name.
        for (Map.Entry<String, String> e : rank.entrySet()) assertEquals(num(e.getValue()), pie.get(e.getKey()), 0.005);

        GoodsAnalyzeOthersActivity others = clickRow(a, page, R.id.goods_analyze_lv, "其他", R.id.item_analyze_goods_sale_tv1);
        ListView lv = others.findViewById(R.id.goods_analyze_lv);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // The "其他" list reuses the clerk row layout, so its name and value ids are the clerk ones.
        Map<String, String> rest = rows(lv, R.id.item_analyze_salesclerk_tv1, R.id.item_analyze_salesclerk_tv2);
        double sum = 0;
        for (String v : rest.values()) sum += num(v);
        assertEquals(num(rank.get("其他")), sum, 0.005);

        // Takes whichever name the returned map yields first.
        String first = rest.keySet().iterator().next();
        GoodsAnalyzeDetailsActivity trend = clickRow(others, Shop.content(others), R.id.goods_analyze_lv, first, R.id.item_analyze_salesclerk_tv1);
        View t = Shop.content(trend);
        TestApp.waitFor(() -> ((Chart<?>) t.findViewById(R.id.goods_analyze2_lc)).getData() != null);
        assertEquals(first, Shop.text(t, R.id.goods_analyze2_tv_name));
        double days = 0;
        for (float v : entries(t.findViewById(R.id.goods_analyze2_lc), 0).values()) days += v;
        // The daily points of the goods item's trend line must add up to its amount in the "其他"
        // list.
        assertEquals(num(rest.get(first)), days, 0.005);
    }
}
