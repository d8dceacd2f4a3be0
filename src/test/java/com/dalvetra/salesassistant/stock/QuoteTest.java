/*
 * Robolectric test of the 报价 screen. A brand chosen in the filter popup and a search text narrow
 * the quote list, and tapping a quote opens ProductInfoActivity. The popup's brand field is filled
 * through Stock.help, and the list is read with Stock.rows and texts.
 */
package com.dalvetra.salesassistant.stock;

import static com.dalvetra.salesassistant.stock.Stock.enter;
import static com.dalvetra.salesassistant.stock.Stock.text;
import static com.dalvetra.salesassistant.stock.Stock.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.ProductInfoActivity;
import com.dalvetra.salesassistant.activity.QuotedPriceActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 报价 with its filters; a quote opens the product at the quote's date. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTest {

    @Test
    public void aBrandFilterAndASearchNarrowTheQuotesAndOneOpensItsProduct() {
        MainActivity main = TestApp.loginNew();
        QuotedPriceActivity quotes = TestApp.open(main, "报价");
        ListView lv = Stock.rows(quotes, R.id.quote_lv);
        assertEquals("达维通讯旗舰店", text(quotes.getWindow().getDecorView(), R.id.quote_tv_company));

        quotes.findViewById(R.id.common_search_tv_filter).performClick();
        View filter = Stock.popup();
        filter.findViewById(R.id.ppw_quote_tv_brand).performClick();
        Stock.help(quotes, "苹果");
        assertEquals("苹果", text(filter, R.id.ppw_quote_tv_brand));
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        // After the filter is confirmed, only the three 苹果 quotes remain, in this order.
        TestApp.waitFor(() -> texts(lv, R.id.item_quote_tv_name).equals(Arrays.asList(
                "苹果 20W USB-C 充电器", "苹果 iPhone 15 128G 黑色", "苹果 iPhone 15 256G 蓝色")));

        // The search narrows the brand-filtered list to the one 256G item, and its check price is
        // shown with ￥.
        enter(quotes.findViewById(R.id.common_search_et_input), "256G");
        TestApp.waitFor(() -> texts(lv, R.id.item_quote_tv_name).equals(Collections.singletonList("苹果 iPhone 15 256G 蓝色")));
        assertTrue(text(Stock.row(lv, 0), R.id.item_quote_tv_checkprice).startsWith("￥"));

        shadowOf(lv).performItemClick(0);
        ProductInfoActivity info = TestApp.next(quotes);
        assertEquals("苹果 iPhone 15 256G 蓝色", text(info.getWindow().getDecorView(), R.id.product_info_tv_fullname));
        // The queryDate extra must equal the text of the quote screen's date view; the two are
        // compared as strings.
        assertEquals(text(quotes.getWindow().getDecorView(), R.id.quote_tv_date), info.getIntent().getStringExtra("queryDate"));
    }
}
