/*
 * Checks that a sale by the seed's clerk raises the totals on the achievement screen, for the new
 * ERP (MyAchievementActivity) and the old ERP (MyAchievementActivity2). Each test logs in, opens
 * the menu entry to read the totals before the sale, sells through Shop, then opens a fresh screen
 * and compares the totals. The new-ERP test also sorts the list newest first and looks for the
 * sale's bill among today's rows. The old-ERP test checks the format of the commission column.
 */
package com.dalvetra.salesassistant.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My achievement, new ERP (MyAchievementActivity) and old ERP (MyAchievementActivity2). */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    /**
     * Waits until the given total field shows any text, which means the screen's load has filled
     * it. The view from Shop.content is returned so callers can read the fields from it.
     */
    static View loaded(Activity a, int totalId) {
        View v = Shop.content(a);
        TestApp.waitFor(() -> Shop.text(v, totalId).length() > 0);
        return v;
    }

    @Test
    public void newErpAchievementTakesInTheClerksSaleNewestFirstWhenAsked() throws Exception {
        MainActivity main = TestApp.loginNew();
        MyAchievementActivity before = TestApp.open(main, "业绩");
        View b = loaded(before, R.id.achieve_tv_total_amounts);
        assertEquals("张三", Shop.text(b, R.id.common_banner_tv_company));

        // The sale is 2 units at 50, so below, quantity must grow by exactly 2 and amount by 2 ×
        // 50 = 100.
        String bill = Shop.sell(Shop.FILM, 2, 50);

        // A new screen is opened instead of reusing the earlier one, so its totals come from a
        // load made after the sale.
        MyAchievementActivity after = TestApp.open(main, "业绩");
        View a = loaded(after, R.id.achieve_tv_total_amounts);
        // The 0.005 tolerance absorbs rounding in the parsed decimal figures.
        assertEquals(Shop.num(b, R.id.achieve_tv_total_qty) + 2, Shop.num(a, R.id.achieve_tv_total_qty), 0.005);
        assertEquals(Shop.num(b, R.id.achieve_tv_total_amounts) + 100, Shop.num(a, R.id.achieve_tv_total_amounts), 0.005);

        // The banner toggle opens the filter popup. Choosing descending order and confirming
        // reorders the list, and Shop.settle runs before the rows are read.
        after.findViewById(R.id.common_banner_cb_toggle).performClick();
        View filter = Shop.popup();
        filter.findViewById(R.id.ppw_achieve_rbtn_order_desc).performClick();
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Shop.settle(after);
        ListView lv = after.findViewById(R.id.achieve_lv);
        String today = LocalDate.now().toString();
        // The first row after the headers must carry today's date, which holds only when the
        // newest bills come first.
        assertEquals(today, Shop.text(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), R.id.item_myachieve_tv_date));
        List<String> bills = new ArrayList<>();
        // Several rows can share today's date, so every row dated today is collected and the
        // sale's bill only needs to be among them.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (today.equals(Shop.text(row, R.id.item_myachieve_tv_date))) bills.add(Shop.text(row, R.id.item_myachieve_tv_billid));
        }
        assertTrue(bills.toString(), bills.contains(bill));
    }

    @Test
    public void oldErpAchievementTakesInTheClerksSale() throws Exception {
        MainActivity main = TestApp.loginOld();
        MyAchievementActivity2 before = TestApp.open(main, "业绩");
        View b = loaded(before, R.id.achieve_tv_totalcurr1);

        Shop.sell(Shop.FILM, 2, 50);

        MyAchievementActivity2 after = TestApp.open(main, "业绩");
        View a = loaded(after, R.id.achieve_tv_totalcurr1);
        assertEquals("张三", Shop.text(a, R.id.common_banner_tv_company));
        assertEquals(Shop.num(b, R.id.achieve_tv_totalamount) + 2, Shop.num(a, R.id.achieve_tv_totalamount), 0.005);
        assertEquals(Shop.num(b, R.id.achieve_tv_totalcurr1) + 100, Shop.num(a, R.id.achieve_tv_totalcurr1), 0.005);
        ListView lv = after.findViewById(R.id.achieve_explv);
        View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        // Only the format is checked: an optional minus sign, digits, and exactly two decimals.
        assertTrue(Shop.text(row, R.id.item_myachieve_tv_tccurr2).matches("-?\\d+\\.\\d{2}"));   // 总提成（按考核）
    }
}
