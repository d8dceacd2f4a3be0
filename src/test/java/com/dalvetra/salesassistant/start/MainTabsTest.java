/*
 * Checks the bottom tabs of the main screen in the new and old ERP modes. Each visible tab shows
 * its label and, when tapped, brings up its page class; the 数据看板 tab is hidden in the old ERP or
 * when the user's dataBoard is 0. assertTabs walks TABS against parallel arrays of labels and page
 * classes, where a null entry means the tab must be GONE. A last test closes the main screen while
 * the assistant tab is still loading.
 */
package com.dalvetra.salesassistant.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.fragment.FragmentAnalyze;
import com.dalvetra.salesassistant.fragment.FragmentAnalyze2;
import com.dalvetra.salesassistant.fragment.FragmentAssistant;
import com.dalvetra.salesassistant.fragment.FragmentAssistant2;
import com.dalvetra.salesassistant.fragment.FragmentDataWatch;
import com.dalvetra.salesassistant.fragment.FragmentHomepage;
import com.dalvetra.salesassistant.fragment.FragmentMy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main tabs in each mode, the data board shown or hidden as dataBoard says. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * Radio button ids in tab order; the label and page arrays passed to assertTabs use the same
     * indexes.
     */
    private static final int[] TABS = {R.id.rbt_main_homepage, R.id.rbt_main_assistant, R.id.rbt_main_data,
            R.id.rbt_main_analyze, R.id.rbt_main_my};

    @Test
    public void newErpHasFiveTabsEachOpeningItsPage() {
        MainActivity main = TestApp.loginNew();   // 张三: dataBoard 1
        assertTabs(main, new String[]{"首页", "销售助手", "数据看板", "经营分析", "我的"},
                FragmentHomepage.class, FragmentAssistant2.class, FragmentDataWatch.class, FragmentAnalyze2.class, FragmentMy.class);
        tap(main, R.id.rbt_main_data);
        // MainActivity.isDataWatch is static: it is set while the data board tab is current and
        // cleared once another tab is chosen.
        assertTrue(MainActivity.isDataWatch);
        tap(main, R.id.rbt_main_my);
        assertFalse(MainActivity.isDataWatch);
    }

    @Test
    public void oldErpHasNoDataBoardAndTheOtherTabsKeepTheirPages() {
        MainActivity main = TestApp.loginOld();   // the same user: dataBoard 1 does not count in the old ERP
        assertTabs(main, new String[]{"首页", "销售助手", null, "经营分析", "我的"},
                FragmentHomepage.class, FragmentAssistant.class, null, FragmentAnalyze.class, FragmentMy.class);
    }

    @Test
    public void newErpHidesTheDataBoardTabOfAUserWithoutIt() {
        // Another user of the same store, one whose dataBoard is 0.
        MainActivity main = TestApp.loginNew("DV01", "lisi", "123456");   // dataBoard 0
        assertTabs(main, new String[]{"首页", "销售助手", null, "经营分析", "我的"},
                FragmentHomepage.class, FragmentAssistant2.class, null, FragmentAnalyze2.class, FragmentMy.class);
    }

    @Test
    public void leavingTheMainScreenWhileTheAssistantMenuLoadsClosesIt() {
        MainActivity main = TestApp.loginNew();
        main.findViewById(R.id.rbt_main_assistant).performClick();
        // The screen is finished and destroyed right after the tap, while the assistant menu may
        // still be loading; the wait that follows lets any pending work run against the destroyed
        // screen.
        main.finish();
        TestApp.controller(main).pause().stop().destroy();
        TestApp.waitFor(() -> true);
        assertTrue(main.isDestroyed());
    }

    /** Each shown tab has its label and, tapped, shows its page (a null label: the tab is hidden). */
    private static void assertTabs(MainActivity main, String[] labels, Class<?>... pages) {
        ViewPager pager = main.findViewById(R.id.viewpager_main);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        // Goes from the last tab to the first; a hidden tab is only checked for GONE and is never
        // tapped.
        for (int i = TABS.length - 1; i >= 0; i--) {
            RadioButton tab = main.findViewById(TABS[i]);
            if (labels[i] == null) {
                assertEquals(View.GONE, tab.getVisibility());
                continue;
            }
            assertEquals(View.VISIBLE, tab.getVisibility());
            assertEquals(labels[i], tab.getText().toString());
            tap(main, TABS[i]);
            // The label doubles as the failure message, and the page is read from the pager's
            // current item rather than from the tab id.
            assertEquals(labels[i], pages[i], adapter.getItem(pager.getCurrentItem()).getClass());
            // getUserVisibleHint checks that the adapter marked the page as the visible one.
            assertTrue(adapter.getItem(pager.getCurrentItem()).getUserVisibleHint());
        }
    }

    /**
     * Clicks the radio button, then waits once on an always-true condition so posted work runs
     * before the caller checks the pager.
     */
    private static void tap(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        TestApp.waitFor(() -> true);
    }
}
