/*
 * Checks the settlement queries against the seeded bills. Each test logs in, sets a custom date
 * range through Screens.period, and reads list rows as the '|'-joined texts that Screens.row
 * builds. A row's detail is opened with performItemClick followed by TestApp.next, which returns
 * the activity the click started. The expected amounts follow from the seed: 12600 + 2400 = 15000
 * receivable, and 15000 − 5000 paid leaves 10000 unreceived.
 */
package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.CashSearchActivity;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 未收款查询, 往来查询 and 账户收支查询 with their details, and 收银查询, over periods of the seed's
 * bills: 诚信通讯 bought 12600 ten days ago and 2400 yesterday (an approved order) and paid 5000 five days ago.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconciliationTest {
    /**
     * TODAY is set once when the class loads, so every range in a run is built from the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void unreceivedAmountsOfACustomerAndTheBillsBehindThem() {
        MainActivity main = TestApp.loginOld();
        Activity search = TestApp.open(main, "未收款查询");
        // The range from ten days back to today covers both purchases and the payment, which gives
        // the full 15000 and the 10000 balance.
        Screens.period(search, R.id.cash_search_tv_filter, R.id.ppw_cash_search_tv_start, R.id.ppw_cash_search_tv_end, TODAY.minusDays(10), TODAY)
                .findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ListView rows = search.findViewById(R.id.cash_search_lv);
        // The list fills only after the answer arrives, and the row is found by the customer's
        // name rather than by position.
        TestApp.waitFor(() -> Screens.find(rows, "诚信通讯") >= 0);
        int at = Screens.find(rows, "诚信通讯");
        assertEquals("诚信通讯|负责人：|陈诚|电话：|13700000001|业务员：|赵六|金额：|15000.00|未收：|10000.00", Screens.row(rows, at));

        // The row is opened with its position passed as both position and id.
        rows.performItemClick(null, at, at);
        Activity detail = TestApp.next(search);
        ListView bills = detail.findViewById(R.id.unreceived_detail_lv);
        // Waiting for four bill rows ensures the detail's request has been answered before its
        // totals are read.
        TestApp.waitFor(() -> bills.getAdapter().getCount() == 4);
        assertEquals("未收款明细|10000.00", Screens.text(detail, R.id.common_tv_title) + "|" + Screens.text(detail, R.id.unreceived_detail_tv_unreceived));
        // Increase minus reduction gives the unreceived amount shown above: 15000.00 − 5000.00 =
        // 10000.00.
        assertEquals("15000.00|5000.00", Screens.text(detail, R.id.unreceived_detail_tv_receivable_increase) + "|"
                + Screens.text(detail, R.id.unreceived_detail_tv_receivable_reduce));
        // Row 0 is a sale of 20 at 450.00, which gives 9,000.00. Detail rows print amounts with
        // thousands separators, unlike the summary row.
        assertTrue(Screens.row(bills, 0), Screens.row(bills, 0).contains("|批发出库|") && Screens.row(bills, 0).contains("|华为 FreeBuds 5 无线耳机|20X450.00|应收增加：|9,000.00|"));
        assertTrue(Screens.row(bills, 2), Screens.row(bills, 2).contains("|收款登记|") && Screens.row(bills, 2).contains("|应收减少：|5,000.00|"));
    }

    @Test
    public void accountsWithCustomersOrSuppliersAndTheLedgerOfOne() {
        MainActivity main = TestApp.loginOld();
        Activity search = TestApp.open(main, "往来查询");
        View filter = Screens.period(search, R.id.cash_search_tv_filter, R.id.ppw_cash_search_tv_start, R.id.ppw_cash_search_tv_end,
                TODAY.minusDays(10), TODAY);
        filter.findViewById(R.id.ppw_check_search_cb_supplier_tag).performClick();   // suppliers only
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ListView rows = search.findViewById(R.id.check_account_search_lv);
        TestApp.waitFor(() -> Screens.find(rows, "华为授权代理商") >= 0);
        // A result of -1 from Screens.find means no row holds the text, so the customer has been
        // filtered out.
        assertEquals(-1, Screens.find(rows, "诚信通讯"));

        // After reopening the filter, the test reuses the popup view kept in filter. The supplier
        // box is clicked again to clear it before customers are chosen.
        search.findViewById(R.id.cash_search_tv_filter).performClick();
        filter.findViewById(R.id.ppw_check_search_cb_supplier_tag).performClick();
        filter.findViewById(R.id.ppw_check_search_cb_cust_tag).performClick();       // customers only
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        TestApp.waitFor(() -> Screens.find(rows, "诚信通讯") >= 0);
        assertEquals(-1, Screens.find(rows, "华为授权代理商"));
        int at = Screens.find(rows, "诚信通讯");
        // The closing receivable is opening plus receivable minus received: 0.00 + 15000.00 −
        // 5000.00 = 10000.00.
        assertEquals("诚信通讯|期初应收：|0.00|期末应收：|10000.00|应收：|15000.00|收款：|5000.00|应付：|0.00|付款：|0.00", Screens.row(rows, at));

        rows.performItemClick(null, at, at);
        Activity ledger = TestApp.next(search);
        ListView lines = ledger.findViewById(R.id.check_account_search_lv);
        TestApp.waitFor(() -> lines.getAdapter().getCount() == 4);
        // Row 3 is the approved wholesale order: 20 at 120.00 gives 2,400.00.
        assertTrue(Screens.row(lines, 3), Screens.row(lines, 3).contains("|批发订单|") && Screens.row(lines, 3).contains("|华为 66W 快充充电器|20X120.00|应收增加：|2,400.00|"));
        assertEquals("5,000.00", Screens.text(ledger, R.id.check_account_tv_receivable_reduce));
    }

    @Test
    public void moneyInAndOutOfAnAccountAndTheCashTakenByWay() {
        MainActivity main = TestApp.loginOld();
        Activity accounts = TestApp.open(main, "账户收支查询");
        LocalDate paid = TODAY.minusDays(25);   // the seed's payment FK000001 of 20000 to 华为授权代理商
        Screens.period(accounts, R.id.cash_search_tv_filter, R.id.ppw_cash_search_tv_start, R.id.ppw_cash_search_tv_end, paid, paid)
                .findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ListView rows = accounts.findViewById(R.id.account_summary_search_lv);
        TestApp.waitFor(() -> Screens.find(rows, "工商银行基本户") >= 0);
        int at = Screens.find(rows, "工商银行基本户");
        // Splitting on '|' gives the account name, then label and value pairs. Indexes 2 and 4
        // hold the opening and closing balances, and copyOfRange takes elements 5 through 8, the
        // income and spending pairs.
        String[] row = Screens.row(rows, at).split("\\|");
        assertEquals("收入：|0.00|支出：|20000.00", String.join("|", Arrays.copyOfRange(row, 5, 9)));
        assertEquals(Double.parseDouble(row[2]) - 20000, Double.parseDouble(row[4]), 0.001);   // 期末 = 期初 - 支出
        rows.performItemClick(null, at, at);
        Activity detail = TestApp.next(accounts);
        ListView moves = detail.findViewById(R.id.account_summary_search_lv);
        // The one-day range holds only that payment, so exactly one movement is expected.
        TestApp.waitFor(() -> moves.getAdapter().getCount() == 1);
        // The date in the row must read as LocalDate.toString prints it, year-month-day.
        assertEquals("公司：|达维通讯批发中心|日期：|" + paid + "|单据类型：|付款单|单号：|FK000001|收入：|0.00|支出：|20000.00|摘要：|支付华为货款",
                Screens.row(moves, 0));

        CashSearchActivity cash = TestApp.open(main, "收银查询");
        LocalDate day = TODAY.minusDays(3);     // a retail sale paid by 支付宝 and a down payment by 微信
        View filter = Screens.period(cash, R.id.cash_search_tv_filter, R.id.ppw_cash_search_tv_start, R.id.ppw_cash_search_tv_end, day, day);
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        ListView ways = cash.findViewById(R.id.cash_search_lv);
        // There is one row per payment way used that day.
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 2);
        assertEquals("微信|500.00 支付宝|4599.00", Screens.row(ways, 0) + " " + Screens.row(ways, 1));
        cash.findViewById(R.id.cash_search_tv_filter).performClick();
        // The bill-type field opens a help dialog. Choosing 零售定金 there leaves only the 500.00 down
        // payment paid by 微信.
        filter.findViewById(R.id.ppw_cash_search_tv_bill_type).performClick();
        Screens.help(cash, "零售定金");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        TestApp.waitFor(() -> ways.getAdapter().getCount() == 1);
        assertEquals("微信|500.00", Screens.row(ways, 0));
    }
}
