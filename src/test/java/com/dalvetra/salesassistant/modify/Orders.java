package com.dalvetra.salesassistant.modify;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyOrderActivity;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the modify tests do: store an order of their own, reach it in 我的订单, edit the form, commit, read back. */
final class Orders {
    private Orders() {
    }

    /** A goods line of the order to store: product, quantity, unit price, from the warehouse. */
    static JSONObject line(String productId, int qty, int price, String warehouseId) throws Exception {
        return new JSONObject().put("productId", productId).put("qty", qty).put("unitPrice", price).put("amounts", qty * price)
                .put("warehouseId", warehouseId).put("salesId", MainActivity.userId).put("productMark", 1);
    }

    /** Stores a retail order as the logged-in user (the request OrderingActivity sends) and returns its bill number. */
    static String save(JSONObject head, JSONObject... lines) throws Exception {
        head.put("retailWayId", "D011").put("retailWayName", "门店自提");
        JSONArray goods = new JSONArray();
        for (JSONObject l : lines) goods.put(l);
        JSONObject data = new JSONObject().put("reportCode", "FromAndroid").put("head", head)
                .put("productDetails", new JSONObject().put("addDetails", goods));
        JSONObject sys = new JSONObject().put("gsdm", MainActivity.gsdm).put("platform", "003")
                .put("token", MainActivity.token).put("userid", MainActivity.userId);
        String body = new JSONObject().put("requrl", "retailOrder/saveBill").put("bizparams", new JSONObject().put("data", data))
                .put("sysparams", sys).toString();
        final String[] answer = new String[1];
        Thread t = new Thread(() -> {
            try {
                answer[0] = OkHttpUtils.post(1, body);
            } catch (Exception e) {
                answer[0] = e.toString();
            }
        });
        t.start();
        t.join();
        return new JSONObject(answer[0]).getJSONObject("returndata").getJSONObject("data").getJSONObject("head").getString("billId");
    }

    /** 我的 → 我的订单, as the tab offers it; waits for the first page of the list. */
    static MyOrderActivity myOrders(MainActivity main) {
        main.findViewById(R.id.rbt_main_assistant).performClick();
        TestApp.waitFor(() -> main.getSharedPreferences("share_data", Context.MODE_PRIVATE).contains("menu"));
        main.findViewById(R.id.rbt_main_my).performClick();
        main.findViewById(R.id.my_tv_order).performClick();
        MyOrderActivity list = TestApp.next(main);
        ListView lv = list.findViewById(R.id.order_lv);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return list;
    }

    /** The row of the order list that shows the bill number. */
    static View row(Activity list, String billId) {
        ListView lv = list.findViewById(R.id.order_lv);
        final View[] row = new View[1];
        TestApp.waitFor(() -> {
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                View v = lv.getAdapter().getView(i, null, lv);
                if (billId.equals(text(v, R.id.item_order_tv_no))) row[0] = v;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the row's 修改 and waits until the screen it opens shows the stored goods lines. */
    static <T extends Activity> T modify(Activity list, String billId) {
        row(list, billId).findViewById(R.id.item_order_btn_modify).performClick();
        T m = TestApp.next(list);
        TestApp.waitFor(() -> lines(m).getChildCount() > 0);
        return m;
    }

    static ViewGroup lines(Activity m) {
        return m.findViewById(R.id.ordering_llyt_products);
    }

    static String total(Activity m) {
        return text(m.getWindow().getDecorView(), R.id.ordering_tv_total_money);
    }

    /** Taps 提交 and returns the message it shows (a toast), or null when it asks 确认修改订单吗？ instead. */
    static String commit(FragmentActivity m) {
        ShadowToast.reset();
        m.findViewById(R.id.ordering_btn_commit).performClick();
        TestApp.waitFor(() -> true);
        DialogFragment ask = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("ExecuteDialog");
        if (ask == null) return ShadowToast.getTextOfLatestToast();
        TestApp.waitFor(() -> ask.getDialog() != null);
        assertTrue(message(ask).contains("确认修改订单吗？"));
        answer(m, DialogInterface.BUTTON_POSITIVE);
        return null;
    }

    /** Taps a button of the prompt (ClearDialog) the screen shows and waits until it is gone. */
    static void answer(FragmentActivity m, int which) {
        DialogFragment ask = prompt(m);
        ((AlertDialog) ask.getDialog()).getButton(which).performClick();
        TestApp.waitFor(() -> !ask.isAdded());
    }

    /** Waits for the prompt (ClearDialog) the screen shows. */
    static DialogFragment prompt(FragmentActivity m) {
        final DialogFragment[] f = new DialogFragment[1];
        TestApp.waitFor(() -> (f[0] = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("ExecuteDialog")) != null
                && f[0].getDialog() != null && f[0].getDialog().isShowing());
        return f[0];
    }

    static String message(DialogFragment ask) {
        return text(ask.getDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** Waits for a toast and returns it. */
    static String toast() {
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the dialog that tells the order was saved (提交成功！) and returns it. */
    static Dialog saved() {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_commit_success_btn_right) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view and builds the screen it starts. */
    static <T extends Activity> T open(Activity from, View clickable) {
        clickable.performClick();
        return TestApp.next(from);
    }

    /** Hands the result a picker set back to the screen that started it. */
    static void back(Activity picker, Activity caller) {
        TestApp.waitFor(picker::isFinishing);
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestApp.waitFor(() -> true);
    }

    /** Once the picker's first list has come (its loading dialog gone), types into its search box and presses Enter. */
    static void search(Activity picker, String text) {
        FragmentManager fm = ((FragmentActivity) picker).getSupportFragmentManager();
        TestApp.waitFor(() -> {
            fm.executePendingTransactions();
            return fm.findFragmentByTag("LoadingDialog") == null;
        });
        enter(picker, text);
    }

    /** Types into the screen's search box and presses Enter, whether or not an answer is still out. */
    static void enter(Activity picker, String text) {
        EditText box = picker.findViewById(R.id.common_search_et_input);
        box.setText(text);
        shadowOf(box).getOnEditorActionListener().onEditorAction(box, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for the picker's list and taps its first row. */
    static void pickFirst(Activity picker, int listId) {
        ListView lv = picker.findViewById(listId);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        int at = lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
    }

    /** All text of a view tree, each piece followed by |. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }
}
