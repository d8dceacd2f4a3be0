package com.dalvetra.salesassistant.order;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the order tests do on the screens: open a picker, pick a row, hand its answer back, confirm, read. */
final class Screens {
    private Screens() {
    }

    /** Clicks the view and builds the screen it starts. */
    static <T extends Activity> T open(Activity from, int viewId) {
        return open(from, from.findViewById(viewId));
    }

    static <T extends Activity> T open(Activity from, View clickable) {
        ShadowToast.reset();
        clickable.performClick();
        return next(from);
    }

    /** Waits for the next screen the activity starts (system prompts such as Bluetooth on are passed over) and builds it. */
    static <T extends Activity> T next(Activity from) {
        Intent[] started = new Intent[1];
        TestApp.waitFor(() -> {
            Intent it;
            while ((it = shadowOf(from).getNextStartedActivity()) != null) {
                if (it.getComponent() != null) {
                    started[0] = it;
                    return true;
                }
            }
            return false;
        });
        T screen = build(started[0]);
        TestApp.waitFor(() -> true);
        return screen;
    }

    /** Waits until the list of the screen shows at least one row of data, then taps the row at position. */
    static void pick(Activity screen, int listId, int position) {
        ListView lv = screen.findViewById(listId);
        pick(lv, position);
    }

    static void pick(ListView lv, int position) {
        TestApp.waitFor(() -> lv.getAdapter() != null && dataRows(lv) > position);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static int dataRows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Waits until the picker has finished and hands its result to the screen that started it for a result. */
    static void answer(Activity caller, Activity picker) {
        TestApp.waitFor(picker::isFinishing);
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestApp.waitFor(() -> true);
    }

    /** Types into a search box and presses Enter, once the list the screen opened with has come. */
    static void search(Activity screen, String text) {
        FragmentActivity f = (FragmentActivity) screen;
        TestApp.waitFor(() -> f.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
        EditText box = screen.findViewById(R.id.common_search_et_input);
        box.setText(text);
        enter(box);
    }

    /** The Enter key as the hardware keyboard sends it to the field's editor-action listener. */
    static void enter(View view) {
        TextView field = (TextView) view;
        shadowOf(field).getOnEditorActionListener().onEditorAction(field, EditorInfo.IME_NULL,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Picks a row in the help dialog fragment shown under the tag. */
    static void pickInDialog(FragmentActivity screen, String tag, int position) {
        TestApp.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        TestApp.waitFor(() -> f.getDialog() != null && f.getDialog().findViewById(R.id.help_lv) != null);
        pick((ListView) f.getDialog().findViewById(R.id.help_lv), position);
        TestApp.waitFor(() -> true);
    }

    /** Taps the positive button of the confirmation dialog (ClearDialog) and clears the toasts. */
    static void confirm(FragmentActivity screen) {
        TestApp.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("ExecuteDialog") != null);
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ExecuteDialog");
        ShadowToast.reset();
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The message of the shown confirmation dialog. */
    static String question(FragmentActivity screen) {
        TestApp.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("ExecuteDialog") != null);
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ExecuteDialog");
        return ((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the button and returns the toast it leads to. */
    static String toastOf(View button) {
        ShadowToast.reset();
        button.performClick();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the dialog that holds the view with this id (the success prompt after a save). */
    static Dialog dialogWith(int viewId) {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static View row(Activity screen, int listId, int index) {
        View row = ((ViewGroup) screen.findViewById(listId)).getChildAt(index);
        assertNotNull(row);
        return row;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T build(Intent it) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> c = (Class<T>) Class.forName(it.getComponent().getClassName());
            return TestApp.setup(Robolectric.buildActivity(c, it)).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
