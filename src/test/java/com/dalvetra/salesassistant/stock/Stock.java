package com.dalvetra.salesassistant.stock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the stock tests do on the screens: type and search, pickers started for a result, dialogs, lists. */
final class Stock {
    private Stock() {
    }

    /** Types into a search box and presses the keyboard's enter key (down, then up). */
    static void enter(EditText box, String text) {
        box.setText(text);
        TextView.OnEditorActionListener l = shadowOf(box).getOnEditorActionListener();
        l.onEditorAction(box, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        l.onEditorAction(box, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The screen the activity started for a result, built from its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T picker(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        try {
            Class<T> cls = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
            return TestApp.setup(Robolectric.buildActivity(cls, started.intent)).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands what the picker set as its result back to the screen that started it. */
    static void back(Activity from, Activity picker) {
        TestApp.waitFor(picker::isFinishing);
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps a list row and waits until the picker has answered; returns the picker. */
    static Activity choose(Activity picker, int listId, int row) {
        ListView lv = picker.findViewById(listId);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getCount() > row);
        shadowOf(lv).performItemClick(row);
        return picker;
    }

    /** Taps the row whose view textId shows the text and waits until the picker has answered; returns the picker. */
    static Activity choose(Activity picker, int listId, int textId, String text) {
        ListView lv = rows(picker, listId);
        int i = texts(lv, textId).indexOf(text);
        if (i < 0) throw new AssertionError(text + " not in " + texts(lv, textId));
        shadowOf(lv).performItemClick(i);
        return picker;
    }

    /** Takes an entry of the help dialog (选择…) the screen shows. */
    static void help(FragmentActivity screen, String entry) {
        TestApp.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("HelpDialog") != null
                && screen.getSupportFragmentManager().findFragmentByTag("HelpDialog").getView() != null);
        View dialog = screen.getSupportFragmentManager().findFragmentByTag("HelpDialog").getView();
        ListView lv = dialog.findViewById(R.id.help_lv);
        TestApp.waitFor(() -> texts(lv, R.id.item_help_tv).contains(entry));
        shadowOf(lv).performItemClick(texts(lv, R.id.item_help_tv).indexOf(entry));
        TestApp.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("HelpDialog") == null);
    }

    /** Taps the positive button of the dialog on screen. */
    static void confirm() {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a message. */
    static void toast(String text) {
        TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the list shows rows. */
    static ListView rows(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getCount() > 0);
        return lv;
    }

    /** The text of one view in each row of a list. */
    static List<String> texts(ListView lv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) out.add(text(row(lv, i), id));
        return out;
    }

    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The view of a tab's fragment. */
    static View page(ViewPager vp, int index) {
        return ((FragmentPagerAdapter) vp.getAdapter()).getItem(index).getView();
    }

    /** The filter popup on screen. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** 退出 on the 我的 tab, then a new-ERP login as another user. */
    static MainActivity relogin(MainActivity main, String account, String user) {
        main.findViewById(R.id.rbt_main_my).performClick();
        TestApp.waitFor(() -> main.findViewById(R.id.my_btn_logout) != null);
        main.findViewById(R.id.my_btn_logout).performClick();
        confirm();
        TestApp.next(main);
        return TestApp.loginNew(account, user, TestApp.PASSWORD);
    }
}
