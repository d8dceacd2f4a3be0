/*
 * Checks the task screens for a signed-in user. The first test opens 任务 and reads the default
 * by-store view, where the store's goal is split over its salesmen. It then looks at the history
 * page and uses the filter popup: a dialog picks the goal type, a separate picker screen picks the
 * task and hands its result back, and confirming reloads the current list with that task. The
 * second test opens 门店任务, checks a store task's whole target, and opens its breakdown showing each
 * salesman's share. assertRate recomputes a row's percentage from that same row's done and target
 * figures, so the check holds whatever has been sold.
 */
package com.dalvetra.salesassistant.auditmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyTaskActivity;
import com.dalvetra.salesassistant.activity.StoreTaskActivity;
import com.dalvetra.salesassistant.activity.StoreTaskDetailActivity;
import com.dalvetra.salesassistant.activity.TaskHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My tasks (任务) with the filter and its pickers, the store tasks (门店任务) and a task's breakdown by salesman. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Test
    public void myTasksShowMyShareAndTheFilterPicksATaskOfTheSalesmen() {
        MainActivity main = TestApp.loginNew();
        MyTaskActivity tasks = TestApp.open(main, "任务");
        assertEquals("张三(达维通讯旗舰店)", Ui.text(tasks, R.id.my_task_tv_name));
        ListView current = page(tasks, 0);
        TestApp.waitFor(() -> Ui.count(current) == 1);   // by store (the default): my share of the store's goal
        View row = Ui.row(current, 0);
        assertEquals("本月门店销量任务", text(row, R.id.item_my_task_tv_name));
        assertEquals("10", text(row, R.id.item_my_task_tv_rwl));   // 20 for the store, two salesmen
        assertRate(row, R.id.item_my_task_tv_ywcrwl, R.id.item_my_task_tv_rwl, R.id.item_my_task_tv_rwwcl);
        ViewPager tabs = tasks.findViewById(R.id.common_vp);
        // Switching pages makes the pager build the second fragment's view, which page then waits
        // for.
        tabs.setCurrentItem(1);
        ListView history = page(tasks, 1);
        TestApp.waitFor(() -> Ui.count(history) == 1);
        assertEquals("上月手机销量任务", text(Ui.row(history, 0), R.id.item_my_task_tv_name));
        // The test returns to the first page, because the filter's outcome is read from the
        // current list.
        tabs.setCurrentItem(0);

        tasks.findViewById(R.id.common_search_tv_filter).performClick();
        // The filter is a PopupWindow rather than a dialog, so it is found as the latest popup
        // recorded by the application's shadow.
        PopupWindow filter = shadowOf(tasks.getApplication()).getLatestPopupWindow();
        View panel = filter.getContentView();
        panel.findViewById(R.id.ppw_store_task_filter_tv_goal_type).performClick();
        // The goal type comes from a DialogFragment tagged "HelpDialog"; Ui.dialog waits until
        // that dialog is showing.
        ListView kinds = Ui.dialog(tasks, "HelpDialog").findViewById(R.id.help_lv);
        Ui.clickRow(kinds, Ui.find(kinds, "按业务员"));
        panel.findViewById(R.id.ppw_store_task_filter_tv_name).performClick();
        // The intent is peeked so it stays queued, and is kept to pass the picker's result back to
        // the task screen.
        Intent toPicker = shadowOf(tasks).peekNextStartedActivity();
        TaskHelpActivity picker = TestApp.next(tasks);
        ListView goals = picker.findViewById(R.id.installment_help_lv);
        TestApp.waitFor(() -> Ui.find(goals, "本月店员销售额任务") >= 0);
        Ui.clickRow(goals, Ui.find(goals, "本月店员销售额任务"));
        // Without handing the result back, the panel's task name would stay unset, and the
        // assertion below would fail.
        Ui.result(tasks, toPicker, picker);
        assertEquals("按业务员", ((TextView) panel.findViewById(R.id.ppw_store_task_filter_tv_goal_type)).getText().toString());
        assertEquals("本月店员销售额任务", ((TextView) panel.findViewById(R.id.ppw_store_task_filter_tv_name)).getText().toString());
        // Confirming applies the filter. The wait requires exactly one row, and that the chosen
        // task is at position 0.
        panel.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        TestApp.waitFor(() -> Ui.count(current) == 1 && Ui.find(current, "本月店员销售额任务") == 0);
        row = Ui.row(current, 0);
        // In the by-salesman view the target is shown whole, with no split across salesmen.
        assertEquals("20000", text(row, R.id.item_my_task_tv_rwl));
        assertRate(row, R.id.item_my_task_tv_ywcrwl, R.id.item_my_task_tv_rwl, R.id.item_my_task_tv_rwwcl);

    }

    @Test
    public void aStoreTaskOpensItsBreakdownBySalesman() {
        MainActivity main = TestApp.loginNew();
        StoreTaskActivity tasks = TestApp.open(main, "门店任务");
        ListView current = page(tasks, 0);
        TestApp.waitFor(() -> Ui.find(current, "本月门店销量任务") >= 0);
        View row = Ui.row(current, Ui.find(current, "本月门店销量任务"));
        assertEquals("达维通讯旗舰店", text(row, R.id.item_my_task_tv_store));
        // Here the store's whole target is shown, twice the share of 10 that each salesman sees
        // under 任务.
        assertEquals("20", text(row, R.id.item_my_task_tv_rwl));
        assertRate(row, R.id.item_my_task_tv_ywcrwl, R.id.item_my_task_tv_rwl, R.id.item_my_task_tv_rwwcl);

        row.findViewById(R.id.item_store_task_btn_watch).performClick();
        StoreTaskDetailActivity detail = TestApp.next(tasks);
        assertEquals("本月门店销量任务", Ui.text(detail, R.id.task_detail_tv_task));
        assertEquals("达维通讯旗舰店", Ui.text(detail, R.id.task_detail_tv_store));
        ListView salesmen = detail.findViewById(R.id.task_detail_lv);
        // The breakdown lists one row per salesman, and two are expected.
        TestApp.waitFor(() -> Ui.count(salesmen) == 2);
        assertTrue(Ui.find(salesmen, "张三") >= 0 && Ui.find(salesmen, "李四") >= 0);
        // The first row's target is 10, half of the store's 20.
        assertEquals("10", text(Ui.row(salesmen, 0), R.id.item_task_detail_tv_rwl));
    }

    /**
     * Both pages of the pager use the same list id, so the page index selects current (0) or
     * history (1).
     */
    private static ListView page(Activity a, int page) {
        return Ui.page(a, R.id.common_vp, page).findViewById(R.id.my_task_lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The rate shown is what was done over the task, as a percentage with two decimals ("65.00%"). */
    private static void assertRate(View row, int done, int target, int rate) {
        String shown = text(row, rate);
        // The shown rate must be an optional minus, digits, a dot, exactly two decimals and a
        // percent sign; the string itself is the failure message.
        assertTrue(shown, shown.matches("-?\\d+\\.\\d\\d%"));
        // For example, done 13 and target 20 give 13 × 100 / 20 = 65.0.
        double expected = Double.parseDouble(text(row, done)) * 100 / Double.parseDouble(text(row, target));
        // The trailing % is stripped before parsing, so "65.00%" becomes 65.00. The tolerance of
        // 0.011 covers two-decimal rounding, which is off by at most 0.005.
        assertEquals(expected, Double.parseDouble(shown.substring(0, shown.length() - 1)), 0.011);
    }
}
