package com.dalvetra.salesassistant.analysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the analysis tests share: the data they make (a retail sale of the logged-in clerk, stored
 * as the app stores one: the order, then its money) and reading figures off the screens.
 */
final class Shop {
    /** 苹果 20W USB-C 充电器: goods without serial number, bought at 80 in every purchase of the seed (few in stock). */
    static final String CHARGER = "P010", CHARGER_NAME = "苹果 20W USB-C 充电器";
    static final double CHARGER_COST = 80;
    /** 高清钢化膜贴膜服务: a service, no stock needed, costing its list cost 10. */
    static final String FILM = "P011", FILM_NAME = "高清钢化膜贴膜服务";
    static final double FILM_COST = 10;

    private Shop() {
    }

    /**
     * Sells qty of the product at the price from the store's main warehouse, one line per clerk named
     * (the logged-in user when none), paid in cash. Returns the sale's bill id.
     */
    static String sell(String productId, int qty, double price, String... salesIds) throws Exception {
        if (salesIds.length == 0) salesIds = new String[]{MainActivity.userId};
        JSONArray lines = new JSONArray();
        for (String salesId : salesIds) {
            lines.put(new JSONObject().put("productId", productId).put("qty", qty).put("unitPrice", price)
                    .put("amounts", qty * price).put("warehouseId", "W01").put("salesId", salesId));
        }
        JSONObject order = call("retailOrder/saveBill", new JSONObject()
                .put("head", new JSONObject().put("companyId", MainActivity.companyId).put("warehouseId", "W01").put("name", "散客"))
                .put("productDetails", new JSONObject().put("addDetails", lines)));
        String orderId = order.getJSONObject("data").getJSONObject("head").getString("billId");
        JSONArray cash = new JSONArray().put(new JSONObject().put("cashId", "CI01").put("amounts", qty * price * salesIds.length));
        return call("saleAssiRetail/cashForRetailOrder", new JSONObject().put("billId", orderId).put("cashs", cash))
                .getJSONObject("data").getString("billId");
    }

    private static JSONObject call(String requrl, JSONObject data) throws Exception {
        JSONObject sys = new JSONObject().put("gsdm", MainActivity.gsdm).put("platform", "003")
                .put("token", MainActivity.token).put("userid", MainActivity.userId);
        JSONObject json = new JSONObject().put("requrl", requrl).put("bizparams", new JSONObject().put("data", data)).put("sysparams", sys);
        JSONObject answer = new JSONObject(OkHttpUtils.post(1, json.toString()));
        assertEquals(answer.optString("resultmsg"), 200, answer.getInt("resultcode"));
        return answer.getJSONObject("returndata");
    }

    /** Sets the date picker dialog that is showing and presses its OK button. */
    static void pick(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !picker.isShowing());
    }

    /** The page of a screen's tab pager (ViewPager common_vp), made current; its fragment's view. */
    static View page(Activity a, int index) {
        ViewPager vp = a.findViewById(R.id.common_vp);
        vp.setCurrentItem(index);
        return ((MyViewPagerAdapter) vp.getAdapter()).getItem(index).getView();
    }

    /** Waits until the screen shows no loading dialog: every request it made has been answered. */
    static void settle(FragmentActivity a) {
        TestApp.waitFor(() -> {
            a.getSupportFragmentManager().executePendingTransactions();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof LoadingDialog) return false;
            }
            return true;
        });
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The number in a label such as "￥1,234.50", "88.00元" or "数量：2". */
    static double num(CharSequence text) {
        String s = text.toString().replaceAll("[^0-9.\\-]", "");
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    static double num(View root, int id) {
        return num(((TextView) root.findViewById(id)).getText());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of a list as it draws them: each row's text of the view with the given id, keyed by the label id's text. */
    static Map<String, String> rows(AbsListView list, int labelId, int valueId) {
        Map<String, String> out = new LinkedHashMap<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView label = row.findViewById(labelId), value = row.findViewById(valueId);
            if (label != null && value != null) out.put(label.getText().toString().trim(), value.getText().toString());
        }
        return out;
    }

    /** The row of a list whose label (the view with nameId) reads name, as the list draws it; null if none. */
    static View line(ListView list, int nameId, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(nameId);
            if (label != null && label.getText().toString().contains(name)) return row;
        }
        return null;
    }

    /** The number of the first row whose label holds the name (labels carry numbering such as "一、"). */
    static double row(Map<String, String> rows, String name) {
        for (Map.Entry<String, String> e : rows.entrySet()) if (e.getKey().contains(name)) return num(e.getValue());
        throw new AssertionError("no row " + name + " in " + rows);
    }

    /** The chart's entries as the chart stand-in writes them: pie slices by label, others by x. */
    static Map<String, Float> entries(Chart<?> chart, int dataSet) {
        Map<String, Float> out = new LinkedHashMap<>();
        if (chart.getData() == null) return out;
        IDataSet<? extends Entry> set = chart.getData().getDataSetByIndex(dataSet);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            out.put(e instanceof PieEntry ? ((PieEntry) e).getLabel() : String.valueOf((int) e.getX()), e.getY());
        }
        return out;
    }

    static View content(Activity a) {
        return a.getWindow().getDecorView();
    }
}
