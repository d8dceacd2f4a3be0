/*
 * Two report screens are driven after loginOld, both around the seeded package sale LSXS000003
 * dated yesterday. That is why dates come from LocalDate.now. 运营商销售汇总 is limited to that one day
 * and then narrowed step by step through its filter popup, and 业务号码跟踪 is searched by phone
 * numbers. Expected rows are written as label and value texts joined by |. Screens.settled is
 * awaited before rows are counted after a change.
 */
package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.KeyPhoneTrackActivity;
import com.dalvetra.salesassistant.activity.NetworksOperatorSaleSearchActivity;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 运营商销售汇总 of yesterday's package sale (the seed's LSXS000003) and 业务号码跟踪 of its number. */
@RunWith(RobolectricTestRunner.class)
public class OperatorReportsTest {

    @Test
    public void packageSalesOfADayBySettlingUnitAndOperator() {
        MainActivity main = TestApp.loginOld();
        NetworksOperatorSaleSearchActivity search = TestApp.open(main, "运营商销售汇总-移动端");
        // Start and end are both yesterday, the one day holding the seeded sale.
        LocalDate day = LocalDate.now().minusDays(1);
        View filter = Screens.period(search, R.id.operators_sale_search_tv_filter, R.id.ppw_operators_sale_tv_start, R.id.ppw_operators_sale_tv_end, day, day);
        Screens.pick(search, filter.findViewById(R.id.ppw_operators_sale_tv_mbpack_cash), R.id.help_lv, "现金");
        filter.findViewById(R.id.ppw_operators_sale_tv_group_type).performClick();
        Screens.help(search, "结算单位");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ListView rows = search.findViewById(R.id.operators_sale_search_lv);
        // One row for 现金 grouped by 结算单位: amount 128.00 against settlement 300.00 gives 128 − 300
        // = −172.00, and as the only row it takes 100.00% of both count and amount.
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("结算单位：|中国移动上海分公司|数量：|1|数量占比：|100.00%|金额：|128.00|金额占比：|100.00%|结算金额：|300.00|差额：|-172.00|积分：|20.00",
                Screens.row(rows, 0));

        // The popup view obtained on the first opening is reused at each reopening.
        search.findViewById(R.id.operators_sale_search_tv_filter).performClick();
        filter.findViewById(R.id.ppw_operators_sale_tv_mbpack_additional_tag).performClick();
        Screens.help(search, "核心门店");   // the 门店标签 of the selling store, 达维通讯旗舰店
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Screens.settled(search);
        // Adding the 核心门店 tag still leaves the single row.
        assertEquals(1, rows.getAdapter().getCount());

        search.findViewById(R.id.operators_sale_search_tv_filter).performClick();
        filter.findViewById(R.id.ppw_operators_sale_tv_cc_name).performClick();
        Screens.help(search, "中国联通");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        Screens.settled(search);
        // Choosing 中国联通 leaves no rows, as the sale's operator is 中国移动.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aBusinessNumberIsTrackedToItsSale() {
        MainActivity main = TestApp.loginOld();
        KeyPhoneTrackActivity track = TestApp.open(main, "业务号码跟踪");
        EditText numbers = track.findViewById(R.id.common_search_et_input);
        ListView rows = track.findViewById(R.id.key_phone_track_lv);
        Screens.search(numbers, "13800000000，13900000001");   // several numbers, as typed with a Chinese comma
        // The test polls until find gives a non-negative row index for the bill.
        TestApp.waitFor(() -> Screens.find(rows, "LSXS000003") >= 0);
        // The opening date is yesterday's ISO date, the same day the sales report uses.
        assertEquals("零售单号：|LSXS000003|公司：|达维通讯旗舰店|套餐：|移动畅享套餐128元|业务类型：|中国移动|客户类型：|新入网|关联串号：|353100000000041"
                + "|金额：|128.0|结算金额：|300.0|积分：|20.0|开户日期：|" + LocalDate.now().minusDays(1) + "|运营商：|中国移动上海分公司|业务员：|李四|备注：",
                Screens.row(rows, Screens.find(rows, "LSXS000003")));

        Screens.search(numbers, "13800000000");
        Screens.settled(track);
        // Searching 13800000000 alone finds nothing, so of the two numbers only 13900000001 leads
        // to the sale.
        assertEquals(0, rows.getAdapter().getCount());
        // The reset lets the wait below see only a toast raised by the empty search.
        ShadowToast.reset();
        Screens.search(numbers, "");
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("业务号码"));
    }

    @Test
    public void theKeyboardsSearchKeyTracksANumber() {
        KeyPhoneTrackActivity track = TestApp.open(TestApp.loginOld(), "业务号码跟踪");
        EditText numbers = track.findViewById(R.id.common_search_et_input);
        ListView rows = track.findViewById(R.id.key_phone_track_lv);
        numbers.setText("13900000001");
        numbers.onEditorAction(R.id.search);   // the soft keyboard's 搜索 key: the field's imeActionId, no key event
        // The sale is reached only if the editor action by itself started the search.
        TestApp.waitFor(() -> Screens.find(rows, "LSXS000003") >= 0);
    }
}
