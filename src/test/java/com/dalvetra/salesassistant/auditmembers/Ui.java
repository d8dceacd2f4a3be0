package com.dalvetra.salesassistant.auditmembers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the tests of this package share: rows, search boxes, dialogs, results and data made through the server. */
final class Ui {
    private Ui() {
    }

    /** The row view the list shows at a position (made by its adapter, so its tag is set). */
    static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    static void clickRow(ListView lv, int position) {
        lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
    }

    /** Position of the first row whose texts contain the text, or -1. */
    static int find(ListView lv, String text) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (texts(row(lv, i)).contains(text)) return i;
        }
        return -1;
    }

    /** Every text of a view tree, joined by "|". */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int count(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** Types into a search box and sends the key release of Enter, as the keyboard does. */
    static void search(EditText et, String text) {
        et.setText(text);
        shadowOf(et).getOnEditorActionListener().onEditorAction(et, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The dialog of a DialogFragment shown under a tag, once it shows. */
    static Dialog dialog(FragmentActivity a, String tag) {
        final Dialog[] d = new Dialog[1];
        TestApp.waitFor(() -> {
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && (d[0] = f.getDialog()) != null && d[0].isShowing();
        });
        return d[0];
    }

    /** Picks a day in the date dialog the click opened. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !d.isShowing());   // the button's answer comes through the main looper
    }

    /** Hands the result a started screen gives back to the screen that started it. */
    static void result(Activity from, Intent started, Activity finished) {
        shadowOf(from).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** One common/interfaceCall with the session of the signed-in user; returns returndata, fails on another code. */
    static JSONObject call(String requrl, JSONObject data) {
        return call(MainActivity.userId, MainActivity.token, requrl, data);
    }

    /** The same call in a session of another seed user of DV01 (signed in on the side, the app's session stays). */
    static JSONObject callAs(String loginName, String requrl, JSONObject data) {
        try {
            JSONObject login = new JSONObject().put("gsdm", "DV01").put("companyId", "DV01").put("loginName", loginName)
                    .put("password", "123456").put("platform", "003");
            JSONObject user = new JSONObject(OkHttpUtils.post(0, login.toString())).getJSONObject("returndata").getJSONObject("data");
            return call(user.getString("id"), user.getString("token"), requrl, data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject call(String userId, String token, String requrl, JSONObject data) {
        try {
            JSONObject sys = new JSONObject().put("gsdm", "DV01").put("platform", "003").put("token", token).put("userid", userId);
            JSONObject body = new JSONObject().put("requrl", requrl)
                    .put("bizparams", new JSONObject().put("data", data)).put("sysparams", sys);
            JSONObject json = new JSONObject(OkHttpUtils.post(1, body.toString()));
            if (json.getInt("resultcode") != 200) throw new AssertionError(requrl + ": " + json.optString("resultmsg"));
            return json.getJSONObject("returndata");
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The view of a page of a pager of fragments, once the pager has made it. */
    static View page(Activity a, int pagerId, int page) {
        android.support.v4.view.ViewPager vp = a.findViewById(pagerId);
        final View[] v = new View[1];
        TestApp.waitFor(() -> (v[0] = ((android.support.v4.app.FragmentPagerAdapter) vp.getAdapter()).getItem(page).getView()) != null);
        return v[0];
    }
}
