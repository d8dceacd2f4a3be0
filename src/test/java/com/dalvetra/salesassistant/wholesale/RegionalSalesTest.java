/*
 * Checks the regional sales query. It first runs a custom range over the last ten days grouped by
 * channel area, then narrows the same range to one customer grouped by full product name. The
 * filter popup is driven by hand rather than through Screens.period, because this screen uses the
 * profit-search field ids.
 */
package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.RegionalSalesSearchActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 区域销售查询 of the wholesale sales in a chosen period, by channel area, then of one customer. */
@RunWith(RobolectricTestRunner.class)
public class RegionalSalesTest {

    @Test
    public void wholesaleSalesByChannelAreaAndOfOneCustomer() {
        MainActivity main = TestApp.loginOld();
        RegionalSalesSearchActivity search = TestApp.open(main, "区域销售查询");
        // The first query must be answered before filtering, or its late result could replace the
        // filtered rows.
        Screens.settled(search);
        search.findViewById(R.id.common_search_tv_filter).performClick();
        View filter = Screens.popup();
        filter.findViewById(R.id.ppw_profit_search_ibtn_other).performClick();
        // The seed's wholesale sales: 10 days ago to 诚信通讯 (上海), 2 days ago to 顺达手机店 (江苏).
        Screens.pickDate(filter.findViewById(R.id.ppw_profit_search_tv_start), LocalDate.now().minusDays(10));
        Screens.pickDate(filter.findViewById(R.id.ppw_profit_search_tv_end), LocalDate.now());
        filter.findViewById(R.id.ppw_profit_search_tv_group_type).performClick();
        Screens.help(search, "按渠道地区");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ListView rows = search.findViewById(R.id.profit_search_lv);
        // Two areas have sales in the range, one row each.
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("按渠道地区", Screens.text(search, R.id.profit_search_tv_group_type));
        assertEquals("上海|销量：|50|销售额：|12600.00", Screens.row(rows, 0));
        assertEquals("江苏|销量：|11|销售额：|1800.00", Screens.row(rows, 1));
        // The totals add up the area rows: 50 + 11 = 61 and 12600.00 + 1800.00 = 14400.00.
        assertEquals("61|14400.00", Screens.text(search, R.id.sale_tv_total_qty) + "|" + Screens.text(search, R.id.sale_tv_total_amount));

        // The popup is reopened with the range still set, so only the customer and the grouping
        // change.
        search.findViewById(R.id.common_search_tv_filter).performClick();
        Screens.pick(search, filter.findViewById(R.id.ppw_profit_search_tv_cust), R.id.installment_help_lv, "顺达手机店");
        filter.findViewById(R.id.ppw_profit_search_tv_group_type).performClick();
        Screens.help(search, "商品全称");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        // The list holds two rows both before and after the change, so the wait also checks that
        // the first row has become the customer's product.
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 2 && Screens.row(rows, 0).startsWith("苹果"));
        assertEquals("苹果 20W USB-C 充电器|销量：|10|销售额：|1100.00", Screens.row(rows, 0));
        // The customer's two products add up to the 江苏 row: 10 + 1 = 11 and 1100.00 + 700.00 =
        // 1800.00.
        assertEquals("小米 Redmi 13C 4+128G 星岩黑|销量：|1|销售额：|700.00", Screens.row(rows, 1));
    }
}
