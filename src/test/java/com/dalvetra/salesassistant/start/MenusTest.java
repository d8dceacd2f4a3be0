/*
 * Checks the menus the server's user/getMenuList sends. They show in the assistant and analysis
 * tabs, each grid cell opens its screen with its menuName, the old ERP maps some names to its own
 * screens, and a name with no screen only toasts 敬请期待. It also drives the 全部 screen: adding and
 * saving often-used menus, the cap of seven, and search. The helpers work on the view tree: find
 * returns the shown TextView with the exact text, cell climbs to the AdapterView child holding it,
 * tap clicks that cell through its grid, and menus reads every Menu from the nested grids of the
 * 全部 list.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.AllMenuActivity2;
import com.dalvetra.salesassistant.activity.AssetNewActivity;
import com.dalvetra.salesassistant.activity.CashActivity;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity2;
import com.dalvetra.salesassistant.activity.OrderingActivity2;
import com.dalvetra.salesassistant.activity.WholesaleOrderSearchActivity;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.MenuUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The menus of user/getMenuList, every entry opening its screen, 全部 and the often-used menu. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void theUsersMenusShowInTheirGroupsAndOpenTheirScreens() {
        MainActivity main = TestApp.loginNew();
        main.findViewById(R.id.rbt_main_assistant).performClick();
        // Menus arrive asynchronously, so the test waits until the 库存 cell exists before tapping
        // anything.
        TestApp.waitFor(() -> cell(main.findViewById(R.id.viewpager_main), "库存") != null);
        // Uses find, not cell, so this text only has to be shown somewhere in the page, not inside
        // a grid cell.
        assertNotNull(find(main.findViewById(R.id.viewpager_main), "批发管理"));

        // tap returns the main screen itself, so TestApp.next gets the screen that the tap
        // started.
        InventorySearchActivity stock = TestApp.next(tap(main, "库存"));
        assertEquals("库存", stock.getIntent().getStringExtra("menuName"));
        WholesaleOrderSearchActivity orders = TestApp.next(tap(main, "批发订单查询"));
        assertEquals("批发订单查询", orders.getIntent().getStringExtra("menuName"));

        main.findViewById(R.id.rbt_main_analyze).performClick();
        TestApp.waitFor(() -> cell(main.findViewById(R.id.viewpager_main), "资产(新)") != null);
        assertTrue(TestApp.next(tap(main, "资产(新)")) instanceof AssetNewActivity);
    }

    @Test
    public void theAnalysisTabShowsTheSameMenusOnItsFirstLoadAsFromTheCache() {
        List<String> first = analysisMenus(TestApp.loginNew());   // no cache yet; 张三 has 资产, 利润 and their (新) twins
        // The first login loads the menus from the server and a relaunch reads them from the
        // cache; the two lists must match in order.
        assertEquals(analysisMenus(TestApp.next(TestApp.launch().get())), first);   // a later start reads the cache
    }

    @Test
    public void everyMenuOfTheSystemUserOpensItsScreen() {
        MainActivity main = TestApp.loginNew("DV01", "admin", "123456");
        AllMenuActivity2 all = TestApp.open(main, "全部");
        TestApp.waitFor(() -> menus(all).size() > 0);
        // The count is checked before any screen opens, so a change in the server's menu list
        // fails here rather than midway through the loop.
        assertEquals("every entry of MenuUtils", 42, menus(all).size());
        for (Menu menu : menus(all)) {
            ShadowToast.reset();
            String name = menu.getMenuName();
            Activity screen = TestApp.open(all, name);
            // A name such as 数据看板-首页 carries a suffix after '-'; the started screen gets only the
            // part before it as menuName, and a name without '-' passes through whole.
            assertEquals(name.split("-")[0], screen.getIntent().getStringExtra("menuName"));
            // Toasts were reset just before this open, so a 敬请期待 toast here means this entry has
            // no screen.
            assertNotEquals(name, "敬请期待", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theOldErpOpensItsOwnOrderingAndAchievementScreens() {
        MainActivity main = TestApp.loginOld();
        main.findViewById(R.id.rbt_main_assistant).performClick();
        TestApp.waitFor(() -> cell(main.findViewById(R.id.viewpager_main), "零售开单") != null);
        assertTrue(TestApp.next(tap(main, "零售开单")) instanceof OrderingActivity2);
        assertTrue(TestApp.next(tap(main, "业绩")) instanceof MyAchievementActivity2);
        main.findViewById(R.id.rbt_main_analyze).performClick();
        TestApp.waitFor(() -> cell(main.findViewById(R.id.viewpager_main), "现金") != null);
        assertTrue(TestApp.next(tap(main, "现金")) instanceof CashActivity);
        // The old ERP has no data board, so this server menu name only toasts instead of starting
        // a screen.
        MenuUtils.startActivity(main, "数据看板-首页");   // a menu of the server this app has no screen for
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());

        // The relaunch must show the old ERP menus again, read from the cache.
        MainActivity again = TestApp.next(TestApp.launch().get());   // a later start shows the cached menus
        again.findViewById(R.id.rbt_main_assistant).performClick();
        TestApp.waitFor(() -> cell(again.findViewById(R.id.viewpager_main), "零售开单") != null);
    }

    @Test
    public void editingTheOftenUsedMenuSavesIt() {
        MainActivity main = TestApp.loginNew("DV01", "lisi", "123456");
        AllMenuActivity2 all = TestApp.open(main, "全部");
        GridView often = all.findViewById(R.id.all_menu_gv_common_use);
        TestApp.waitFor(() -> often.getAdapter() != null && menus(all).size() > 0);
        List<String> before = names(often);

        ((CheckBox) all.findViewById(R.id.all_menu_cb_edit)).setChecked(true);
        // Checking the edit box switches the grids into edit mode; the wait lets them redraw with
        // their add buttons.
        TestApp.waitFor(() -> true);
        String added = null;
        for (Menu m : menus(all)) {
            // Keeps the last menu in list order that is neither often-used already nor a dashed
            // name, so the added entry is new to the often-used grid.
            if (!before.contains(m.getMenuName()) && !m.getMenuName().contains("-")) added = m.getMenuName();
        }
        // Starts from the shown text and climbs parents until the parent is an AdapterView,
        // reaching the grid cell that holds the add button.
        View cell = find(all.getWindow().getDecorView(), added);
        while (!(cell.getParent() instanceof AdapterView)) cell = (View) cell.getParent();
        cell.findViewById(R.id.item_assit_analyze_ibtn_add).performClick();
        ((CheckBox) all.findViewById(R.id.all_menu_cb_edit)).setChecked(false);
        // Unchecking edit ends editing and the screen finishes with RESULT_OK; reopening 全部 below
        // proves the choice was saved.
        TestApp.waitFor(all::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());

        AllMenuActivity2 again = TestApp.open(main, "全部");
        GridView oftenAgain = again.findViewById(R.id.all_menu_gv_common_use);
        // The often-used grid loads asynchronously, so the test waits until it has grown past its
        // old size.
        TestApp.waitFor(() -> oftenAgain.getAdapter() != null && oftenAgain.getAdapter().getCount() > before.size());
        assertTrue(names(oftenAgain).contains(added));
    }

    @Test
    public void theAllMenuScreenHoldsAtMostSevenOftenUsedMenusAndSearches() {
        AllMenuActivity2 all = TestApp.open(TestApp.loginNew("DV01", "lisi", "123456"), "全部");
        GridView often = all.findViewById(R.id.all_menu_gv_common_use);
        TestApp.waitFor(() -> often.getAdapter() != null && menus(all).size() > 0);

        ((CheckBox) all.findViewById(R.id.all_menu_cb_edit)).setChecked(true);
        TestApp.waitFor(() -> true);
        // Eight candidates, those already present skipped, so adds keep coming until the grid
        // would pass seven.
        for (String name : new String[]{"库存", "卖点", "报价", "定金", "定金查询", "零售开单", "收款", "会员"}) {
            if (names(often).contains(name)) continue;
            View cell = find(all.findViewById(R.id.all_menu_lv_all), name);
            while (!(cell.getParent() instanceof AdapterView)) cell = (View) cell.getParent();
            cell.findViewById(R.id.item_assit_analyze_ibtn_add).performClick();
            TestApp.waitFor(() -> true);
        }
        // The grid stops at seven, and the refused add leaves the limit toast as the latest one.
        assertEquals(7, often.getAdapter().getCount());
        assertEquals("最多添加7个菜单", ShadowToast.getTextOfLatestToast());

        EditText search = all.findViewById(R.id.all_menu_tv_search);
        search.setText("定金");
        // The search runs on the IME search action; afterwards the list holds only menus whose
        // names contain 定金.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> found = new ArrayList<>();
        for (Menu m : menus(all)) found.add(m.getMenuName());
        // The order of the results is checked too: 定金 first, then 定金查询.
        assertEquals(Arrays.asList("定金", "定金查询"), found);
        all.findViewById(R.id.common_ibtn_back).performClick();   // left without 完成: nothing is saved
        assertTrue(all.isFinishing());
    }

    /** The menus the all-menu list holds, group by group. */
    static List<Menu> menus(AllMenuActivity2 all) {
        List<Menu> out = new ArrayList<>();
        AdapterView<?> list = all.findViewById(R.id.all_menu_lv_all);
        // Before the menus arrive the list has no adapter, and the empty result lets callers keep
        // polling.
        if (list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates each row afresh, so rows off screen are
            // counted as well; each row is one group with its own GridView.
            View row = list.getAdapter().getView(i, null, list);
            GridView grid = row.findViewById(R.id.item_all_menu_gv);
            for (int j = 0; j < grid.getAdapter().getCount(); j++) out.add((Menu) grid.getAdapter().getItem(j));
        }
        return out;
    }

    private static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        // Reads the grid's Menu items in adapter order, not its on-screen children.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((Menu) grid.getAdapter().getItem(i)).getMenuName());
        return out;
    }

    /** The names the 经营分析 tab shows, once it shows 现金. */
    private static List<String> analysisMenus(MainActivity main) {
        main.findViewById(R.id.rbt_main_analyze).performClick();
        TestApp.waitFor(() -> cell(main.findViewById(R.id.viewpager_main), "现金") != null);
        // The grid is the parent of the 现金 cell, so the names returned are that whole grid's
        // menus.
        return names((GridView) cell(main.findViewById(R.id.viewpager_main), "现金").getParent());
    }

    /** Taps the grid cell that shows the text. */
    static Activity tap(Activity a, String text) {
        View cell = cell(a.getWindow().getDecorView(), text);
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        // The position and id come from the grid itself, so performItemClick reports what a real
        // tap would.
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        return a;
    }

    /** The cell of a menu grid that shows the text, or null; the 我的 tab shows some names outside a grid. */
    static View cell(View v, String text) {
        // Depth first: a deeper match is returned first, so nested grids yield their own cell. A
        // child of an AdapterView is returned only when no deeper level matched. Text outside any
        // AdapterView gives null.
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i), inner = cell(child, text);
            if (inner != null) return inner;
            if (v instanceof AdapterView && find(child, text) != null) return child;
        }
        return null;
    }

    static View find(View v, String text) {
        // Matches the whole text exactly; isShown also needs every ancestor to be visible, so
        // texts of hidden tabs and pages are skipped.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
