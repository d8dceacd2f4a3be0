package com.dalvetra.salesassistant.retaildocs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.util.MenuUtils;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the tests of this package do on screens: type and search, pick rows, answer dialogs, hand results back. */
final class Ui {
    private Ui() {
    }

    /** Opens a menu entry as the menus do and keeps the screen's controller, to close the screen later. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Activity from, String menuName) {
        MenuUtils.startActivity(from, menuName);
        Intent it = started(from);
        try {
            return TestApp.setup(Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next screen the activity starts and returns its intent (the screen is not built). */
    static Intent started(Activity a) {
        final Intent[] it = {null};
        TestApp.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        return it[0];
    }

    /** Waits for the picker to finish and hands its result back to the screen that started it. */
    static void back(Activity picker, Activity caller) {
        TestApp.waitFor(picker::isFinishing);
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Types the text and presses Enter, which the app's search boxes listen for. */
    static void search(EditText box, String text) {
        box.setText(text);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits until the list shows a row holding the text, then taps that row. */
    static void pick(Activity a, int listId, String text) {
        ListView lv = a.findViewById(listId);
        tap(lv, row(lv, text));
    }

    /** Waits for the help dialog (tag "HelpDialog") to list the text and taps that row. */
    static void help(FragmentActivity a, String text) {
        final ListView[] lv = {null};
        TestApp.waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("HelpDialog");
            lv[0] = f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.help_lv);
            return rowWith(lv[0], text) >= 0;
        });
        tap(lv[0], lv[0].getAdapter().getView(rowWith(lv[0], text), null, lv[0]));
    }

    /** Taps the row of the list that this view (made by the list's adapter) shows. */
    static void tap(ListView lv, View row) {
        int at = rowWith(lv, texts(row));
        lv.performItemClick(row, at, at);
    }

    /** Index of the first row whose text holds the text, or -1. */
    static int rowWith(ListView lv, String text) {
        if (lv == null || lv.getAdapter() == null) return -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) return i;
        }
        return -1;
    }

    /** The view of the first row holding the text, once the list shows it. */
    static View row(ListView lv, String text) {
        final int[] at = {-1};
        TestApp.waitFor(() -> (at[0] = rowWith(lv, text)) >= 0);
        return lv.getAdapter().getView(at[0], null, lv);
    }

    /** Every row of a list as its texts, one row a line. */
    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        if (lv.getAdapter() != null) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
        }
        return sb.toString();
    }

    /** Every payment way row of the receipt screen, one a line. */
    static String groups(ExpandableListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++) {
            sb.append(texts(lv.getExpandableListAdapter().getGroupView(i, false, null, lv))).append('\n');
        }
        return sb.toString();
    }

    /** The order list of a tab of the order lists (收款 / 我的订单), once that tab is on screen. */
    static ListView tab(FragmentActivity a, int index) {
        ViewPager vp = a.findViewById(R.id.common_vp);
        final ListView[] lv = {null};
        TestApp.waitFor(() -> {
            View v = ((FragmentPagerAdapter) vp.getAdapter()).getItem(index).getView();
            return (lv[0] = v == null ? null : (ListView) v.findViewById(R.id.order_lv)) != null;
        });
        return lv[0];
    }

    /** The shown texts of a view tree, each followed by '|'. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Text of a TextView inside a screen or a row. */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for the dialog fragment with this tag to show. */
    static DialogFragment dialog(FragmentActivity a, String tag) {
        final DialogFragment[] d = {null};
        TestApp.waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            d[0] = f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
            return d[0] != null;
        });
        return d[0];
    }

    /** The dialog fragments showing on the screen. */
    static List<DialogFragment> dialogs(FragmentActivity a) {
        List<DialogFragment> out = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                out.add((DialogFragment) f);
            }
        }
        return out;
    }

    /** Taps 确定 (the positive button) of the alert shown under the tag; toasts shown before are forgotten. */
    static void confirm(FragmentActivity a, String tag) {
        AlertDialog alert = (AlertDialog) dialog(a, tag).getDialog();
        ShadowToast.reset();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** On the bill detail: 通过, the opinion typed into the dialog, 确定. */
    static void pass(FragmentActivity detail, String opinion) {
        detail.findViewById(R.id.order_info_btn_pass).performClick();
        Dialog d = dialog(detail, "InputDialog").getDialog();
        ((EditText) d.findViewById(R.id.dlg_et_input)).setText(opinion);
        ShadowToast.reset();
        d.findViewById(R.id.dlg_btn_confirm).performClick();
    }

    /** Taps the view and returns the next toast shown (a check's message or the request's answer). */
    static String toastOf(View v) {
        ShadowToast.reset();
        v.performClick();
        return toast();
    }

    /** Waits for a toast (shown since the last tap made through this class) and returns its text. */
    static String toast() {
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return t;
    }

    /**
     * A camera preview frame (NV21, as wide and high as the code) showing the code: the luminance
     * plane is the code's modules in black on white, the colour plane is grey.
     */
    static byte[] frame(BitMatrix code) {
        int w = code.getWidth(), h = code.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        return nv21;
    }
}
