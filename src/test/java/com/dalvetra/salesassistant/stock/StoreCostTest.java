/*
 * Robolectric tests open 门店成本查询 from the main screen, wait until its cost list has rows, and use
 * the first non-empty serial number in that list as the search key. One test types the serial and
 * presses enter through the Stock helpers. It then checks the single matching row and narrows the
 * list with the company picker in the filter popup. The other test fires the field's search action
 * directly. Both need the first load to finish before searching, because the serial is read from
 * the rows it shows.
 */
package com.dalvetra.salesassistant.stock;

import static com.dalvetra.salesassistant.stock.Stock.enter;
import static com.dalvetra.salesassistant.stock.Stock.row;
import static com.dalvetra.salesassistant.stock.Stock.text;
import static com.dalvetra.salesassistant.stock.Stock.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.StoreCostSearchActivity;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 门店成本查询, its search by serial number and a filter. */
@RunWith(RobolectricTestRunner.class)
public class StoreCostTest {

    @Test
    public void storeCostsAreListedFoundBySerialNumberAndFilteredByStore() {
        MainActivity main = TestApp.loginNew();
        StoreCostSearchActivity costs = TestApp.open(main, "门店成本查询");
        ListView lv = Stock.rows(costs, R.id.store_cost_lv);
        // Reading the serial from the loaded list means the test does not fix a unit number in
        // advance; firstSerial returns null when every row's serial text is empty.
        String serial = firstSerial(lv);

        enter(costs.findViewById(R.id.common_search_et_input), serial);
        // The search answers asynchronously, so the test polls until the serial column holds
        // exactly this one value and nothing else left from the first load.
        TestApp.waitFor(() -> texts(lv, R.id.item_store_cost_tv_imei).equals(Collections.singletonList(serial)));
        View unit = row(lv, 0);
        // one unit: its cost is the warehouse cost of one
        assertEquals(text(unit, R.id.item_store_cost_tv_cost_amount), text(unit, R.id.item_store_cost_tv_cost_warehouse));
        assertFalse(text(unit, R.id.item_store_cost_tv_supplier).isEmpty());

        costs.findViewById(R.id.common_search_tv_filter).performClick();
        View filter = Stock.popup();
        // The company field opens the help dialog; Stock.help taps 达维通讯万达店 and waits for the
        // dialog to close before the popup's confirm applies the filter.
        filter.findViewById(R.id.ppw_store_cost_tv_compay).performClick();
        Stock.help(costs, "达维通讯万达店");
        filter.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        assertEquals("达维通讯万达店", text(costs.getWindow().getDecorView(), R.id.store_cost_tv_company));
        // More than one row is required, so the single row left by the serial search cannot pass;
        // the set of warehouse names must then be exactly {万达店仓}.
        TestApp.waitFor(() -> lv.getCount() > 1 && new HashSet<>(texts(lv, R.id.item_store_cost_tv_warehouse)).equals(Collections.singleton("万达店仓")));
    }

    @Test
    public void theKeyboardsSearchKeyFindsASerialNumber() {
        MainActivity main = TestApp.loginNew();
        StoreCostSearchActivity costs = TestApp.open(main, "门店成本查询");
        ListView lv = Stock.rows(costs, R.id.store_cost_lv);
        String imei = firstSerial(lv);

        EditText box = costs.findViewById(R.id.common_search_et_input);
        box.setText(imei);
        box.onEditorAction(R.id.search);   // the search key the layout gives the keyboard
        // Same exact-match check as the enter test, so it passes only if the editor action by
        // itself started the search.
        TestApp.waitFor(() -> texts(lv, R.id.item_store_cost_tv_imei).equals(Collections.singletonList(imei)));
    }

    /** The first serial number the cost list shows. */
    private static String firstSerial(ListView lv) {
        // Returns the first non-empty text in list order, or null if all are empty.
        for (String s : texts(lv, R.id.item_store_cost_tv_imei)) if (!s.isEmpty()) return s;
        return null;
    }
}
