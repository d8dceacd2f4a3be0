/*
 * Robolectric tests of the 数据看板 tab. board opens the tab and waits for its pager, page makes a
 * page current and settles it before returning its fragment view, and figures reads one number
 * from each of the five pages in a fixed order. The main test compares those figures before and
 * after one charger sale, then opens the see-complete, see-more, store and inventory screens from
 * the pages and checks that they agree. Other tests cover an answer that arrives while the app is
 * stopped, the categories footer tapped twice, and the week-before comparison.
 */
package com.dalvetra.salesassistant.analysis;

import static com.dalvetra.salesassistant.analysis.Shop.CHARGER_COST;
import static com.dalvetra.salesassistant.analysis.Shop.num;
import static com.dalvetra.salesassistant.analysis.Shop.row;
import static com.dalvetra.salesassistant.analysis.Shop.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.DataHomepageSeeCompleteActivity;
import com.dalvetra.salesassistant.activity.DataHomepageSeeMoreActivity;
import com.dalvetra.salesassistant.activity.DataStoreSeeMoreActivity;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The data board tab, its five pages and the see-more / see-complete screens. */
@RunWith(RobolectricTestRunner.class)
public class DataBoardTest {

    /** Opens the 数据看板 tab; returns its page pager once the home page has answered. */
    static ViewPager board(MainActivity main) {
        main.findViewById(R.id.rbt_main_data).performClick();
        ViewPager vp = main.findViewById(R.id.data_watch_vp);
        // The pager's adapter is set asynchronously, so the wait is for that adapter before settle
        // waits for the loading dialogs to close.
        TestApp.waitFor(() -> vp.getAdapter() != null);
        Shop.settle(main);
        return vp;
    }

    static View page(MainActivity main, ViewPager vp, int index) {
        // The page is made current and the screen settled before the fragment's view is read, so
        // the view holds that page's answered figures.
        vp.setCurrentItem(index);
        Shop.settle(main);
        return ((MyViewPagerAdapter) vp.getAdapter()).getItem(index).getView();
    }

    /** The figures of every page that a retail sale moves. */
    static Map<String, Double> figures(MainActivity main) {
        ViewPager vp = board(main);
        // Insertion order is kept so that the main test can pair each key with moved[i] by
        // position.
        Map<String, Double> f = new LinkedHashMap<>();
        View home = page(main, vp, 0);
        f.put("实收金额", Shop.num(home, R.id.data_homepage_tv_ssje));
        f.put("销售量", Shop.num(home, R.id.data_homepage_tv_xsl));
        f.put("零售", row(rows(page(main, vp, 1).findViewById(R.id.data_sales_lv1), R.id.data_sales_first1, R.id.data_sales_first3), "零售"));
        // Reads the first data set of the products chart; non-pie entries are keyed by their
        // integer x, so "0" is the entry at x 0.
        f.put("商品销售额", (double) Shop.entries(page(main, vp, 2).findViewById(R.id.data_products_bc), 0).get("0"));
        // On the inventory page, the row labelled 配件 holds the accessories stock.
        f.put("配件库存", row(rows(page(main, vp, 3).findViewById(R.id.data_inventory_lv), R.id.data_first_tv1, R.id.data_first_tv2), "配件"));
        f.put("利润", Shop.num(page(main, vp, 4), R.id.data_profit_tv_lr));
        return f;
    }

    @Test
    public void everyPageTakesInTheDaysSaleAndTheSeeMoreScreensAgree() throws Exception {
        // The after-figures come from a fresh login, so the board is built anew and has to load
        // again.
        Map<String, Double> before = figures(TestApp.loginNew());

        Shop.sell(Shop.CHARGER, 1, 149);

        MainActivity main = TestApp.loginNew();
        Map<String, Double> after = figures(main);
        // In the order of figures: 实收金额 +149, 销售量 +1, 零售 +149, 商品销售额 +149, 配件库存 -1 for the charger
        // that left stock, and 利润 149 - 80 = 69.
        double[] moved = {149, 1, 149, 149, -1, 149 - CHARGER_COST};
        int i = 0;
        for (String k : before.keySet()) assertEquals(k, before.get(k) + moved[i++], after.get(k), 0.005);

        ViewPager vp = (ViewPager) main.findViewById(R.id.data_watch_vp);
        // The 商品 page's first list shows models (productName), so its middle column is headed 型号.
        assertEquals("型号", ((TextView) ((ViewGroup) page(main, vp, 2).findViewById(R.id.header_data_products_product_name_desc).getParent()).getChildAt(1)).getText().toString());
        // The see-complete screen must show the same retail amount and quantity as the home page.
        View home = page(main, vp, 0);
        home.findViewById(R.id.data_homepage_tv_see_more).performClick();
        DataHomepageSeeCompleteActivity complete = TestApp.next(main);
        Shop.settle(complete);
        assertEquals(after.get("实收金额"), Shop.num(Shop.content(complete), R.id.data_see_complete_tv_xse_ls), 0.005);
        assertEquals(after.get("销售量"), Shop.num(Shop.content(complete), R.id.data_see_complete_tv_xsl_ls), 0.005);

        ListView categories = home.findViewById(R.id.date_homepage_lv1);
        // The last child of the list is taken to be its see-more footer; clicking it opens the
        // categories see-more screen.
        int footer = categories.getChildCount() - 1;
        categories.performItemClick(categories.getChildAt(footer), footer, footer);
        DataHomepageSeeMoreActivity more = TestApp.next(main);
        Shop.settle(more);
        assertEquals(after.get("实收金额"), row(rows(more.findViewById(R.id.see_more_gv1), R.id.item_data_tv1, R.id.item_data_tv2), "销售额"), 0.005);

        ListView stores = home.findViewById(R.id.date_homepage_lv2);
        footer = stores.getChildCount() - 1;
        stores.performItemClick(stores.getChildAt(footer), footer, footer);
        DataStoreSeeMoreActivity storesMore = TestApp.next(main);
        Shop.settle(storesMore);
        Map<String, String> today = rows(storesMore.findViewById(R.id.store_see_more_lv), R.id.store_see_more_tv2, R.id.store_see_more_tv4);
        // From 10000 on the list shows 万 to two places (1.01万), so the figure agrees to the shown digit.
        String shown = today.get("达维通讯旗舰店");
        // A 万 figure is given to 0.01万, which is 100, so the tolerance is half a step: 1.01万 reads
        // as 10100 and accepts anything from 10050 to 10150.
        assertEquals(after.get("实收金额"), shown.endsWith("万") ? num(shown) * 10000 : num(shown), shown.endsWith("万") ? 50 : 0.005);

        View stock = page(main, vp, 3);
        ListView lv = stock.findViewById(R.id.data_inventory_lv);
        // getView builds a fresh row for each position, and only the 配件 row is clicked.
        for (int r = 0; r < lv.getAdapter().getCount(); r++) {
            View line = lv.getAdapter().getView(r, null, lv);
            if ("配件".equals(Shop.text(line, R.id.data_first_tv1))) lv.performItemClick(line, r, r);
        }
        InventorySearchActivity inventory = TestApp.next(main);
        assertEquals("配件", inventory.getIntent().getStringExtra("productCategoryName"));
        // The inventory search gets both the category name and the code through its intent.
        assertEquals("02", inventory.getIntent().getStringExtra("productCategoryCode"));
    }

    @Test
    public void aPageAnsweringWhileTheAppIsInTheBackgroundShowsWhenItComesBack() {
        MainActivity main = TestApp.loginNew();
        ViewPager vp = board(main);
        vp.setCurrentItem(1);
        ActivityController<MainActivity> c = TestApp.controller(main);
        // Pauses, saves state and stops the activity, as when the app goes to the background; the
        // waitFor that always passes lets the pending answers run while it is stopped.
        c.pause().saveInstanceState(new Bundle()).stop();
        TestApp.waitFor(() -> true);
        // Brings the activity back through restart, start and resume, then settles, so the sales
        // page must show the answer that arrived in the background.
        c.restart().start().resume();
        Shop.settle(main);
        ListView types = page(main, vp, 1).findViewById(R.id.data_sales_lv1);
        assertTrue(types.getAdapter().getCount() > 0);
    }

    @Test
    public void theCategoriesSeeMoreFooterLeavesTheHomepageListAsItIs() {
        MainActivity main = TestApp.loginNew();
        ListView categories = page(main, board(main), 0).findViewById(R.id.date_homepage_lv1);
        Map<String, String> shown = rows(categories, R.id.data_first_tv1, R.id.data_first_tv2);
        DataHomepageSeeMoreActivity more = null;
        // The footer is tapped twice, and each tap opens a new see-more screen; the home list must
        // stay unchanged, and the second screen must still hold just one 销售额 row.
        for (int tap = 0; tap < 2; tap++) {
            int footer = categories.getChildCount() - 1;
            categories.performItemClick(categories.getChildAt(footer), footer, footer);
            more = TestApp.next(main);
            Shop.settle(more);
        }
        assertEquals(shown, rows(categories, R.id.data_first_tv1, R.id.data_first_tv2));
        ListAdapter detail = ((AbsListView) more.findViewById(R.id.see_more_gv1)).getAdapter();
        int totals = 0;
        for (int i = 0; i < detail.getCount(); i++) if ("销售额".equals(((DataInfo) detail.getItem(i)).getObjName())) totals++;
        assertEquals(1, totals);
    }

    @Test
    public void theDayIsComparedWithTheSameWeekdayAWeekBefore() {
        MainActivity main = TestApp.loginNew();
        View home = page(main, board(main), 0);
        ListView stores = home.findViewById(R.id.date_homepage_lv2);
        int footer = stores.getChildCount() - 1;
        stores.performItemClick(stores.getChildAt(footer), footer, footer);
        DataStoreSeeMoreActivity more = TestApp.next(main);
        Shop.settle(more);
        // One week back falls on the same weekday; the title must contain "vs" followed by that
        // date in ISO form.
        String weekBefore = LocalDate.now().minusWeeks(1).toString();
        assertTrue(Shop.text(Shop.content(more), R.id.common_tv_title), Shop.text(Shop.content(more), R.id.common_tv_title).contains("vs" + weekBefore));
        // The store list's third column holds the week-before figure, while the fourth, read in
        // the main test, holds today's.
        Map<String, String> then = rows(more.findViewById(R.id.store_see_more_lv), R.id.store_see_more_tv2, R.id.store_see_more_tv3);
        // The seed's sale of that day in the store: a nova 12 (2899) and a screen film (50).
        assertEquals(2949, num(then.get("达维通讯旗舰店")), 0.005);
    }
}
