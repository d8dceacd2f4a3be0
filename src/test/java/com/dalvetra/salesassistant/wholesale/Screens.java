package com.dalvetra.salesassistant.wholesale;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps the wholesale tests share: pickers opened for a result, help dialogs, filters, search boxes, rows as shown. */
final class Screens {
    private Screens() {
    }

    /** Clicks the view and builds the picker it starts for a result; the started intent is kept on the picker. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T picker(Activity caller, View click) {
        drain(caller);
        click.performClick();
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TestApp.waitFor(() -> (started[0] = shadowOf(caller).getNextStartedActivityForResult()) != null);
        try {
            Class<T> cls = (Class<T>) Class.forName(started[0].intent.getComponent().getClassName());
            return TestApp.setup(Robolectric.buildActivity(cls, started[0].intent)).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Forgets the screens started so far (the record is shared by all activities). */
    static void drain(Activity any) {
        while (shadowOf(any).getNextStartedActivityForResult() != null) {
            // dropped
        }
    }

    /** Opens the picker with a click, chooses the row showing the text in its list and hands the result back. */
    static void pick(Activity caller, View click, int listId, String text) {
        Activity p = picker(caller, click);
        choose((AdapterView<?>) p.findViewById(listId), text);
        back(caller, p);
    }

    /** Waits until the picker finishes, then hands its result to the caller as the system would. */
    static void back(Activity caller, Activity picker) {
        TestApp.waitFor(picker::isFinishing);
        ShadowActivity p = shadowOf(picker);
        shadowOf(caller).receiveResult(picker.getIntent(), p.getResultCode(), p.getResultIntent());
        TestApp.waitFor(() -> true);
    }

    /** Waits for the list to fill, then clicks the first row with a field equal to the wanted text. */
    static void choose(AdapterView<?> list, String text) {
        TestApp.waitFor(() -> list.getAdapter() != null && positionOf(list, text) >= 0);
        int at = positionOf(list, text);
        ListAdapter a = (ListAdapter) list.getAdapter();
        list.performItemClick(null, at, a.getItemId(at));
    }

    private static int positionOf(AdapterView<?> list, String text) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof Object[]) {
                if (Arrays.asList((Object[]) item).contains(text)) return i;
                continue;
            }
            if (text.equals(String.valueOf(item))) return i;
            try {
                for (Method m : item.getClass().getMethods()) {
                    if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getReturnType() == String.class
                            && text.equals(m.invoke(item))) return i;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return -1;
    }

    /** Picks a row in the help dialog (tag HelpDialog) the activity shows. */
    static void help(FragmentActivity activity, String text) {
        final DialogFragment[] d = new DialogFragment[1];
        TestApp.waitFor(() -> (d[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialog")) != null
                && d[0].getView() != null);
        AdapterView<?> list = d[0].getView().findViewById(R.id.help_lv);
        assertNotNull(list);
        choose(list, text);
    }

    /** The texts a list row shows, joined by "|" (the row view as the adapter builds it). */
    static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(sb.length() == 0 ? "" : "|").append(t);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Position of the first row whose texts contain the text, or -1. */
    static int find(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) if (row(list, i).contains(text)) return i;
        return -1;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** Waits until the screen's requests are answered (no LoadingDialog left). */
    static void settled(FragmentActivity a) {
        TestApp.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
    }

    /** The content of the filter popup window shown last. */
    static View popup() {
        TestApp.waitFor(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens the filter popup, chooses the custom range (自定义) and sets its days; returns the popup for more. */
    static View period(Activity a, int filterButton, int startId, int endId, LocalDate from, LocalDate to) {
        settled((FragmentActivity) a);
        a.findViewById(filterButton).performClick();
        View filter = popup();
        filter.findViewById(R.id.ppw_sale_search_ibtn_other).performClick();
        pickDate(filter.findViewById(startId), from);
        pickDate(filter.findViewById(endId), to);
        return filter;
    }

    /** Clicks the date field and sets the day in the date dialog it opens. */
    static void pickDate(View field, LocalDate day) {
        field.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !d.isShowing());
    }

    /** The dialog of the dialog fragment with this tag, once it shows. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        final Dialog[] d = new Dialog[1];
        TestApp.waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && (d[0] = f.getDialog()) != null && d[0].isShowing();
        });
        return d[0];
    }

    /** Clicks the view and returns the message it shows at once. */
    static String toastOf(View click) {
        ShadowToast.reset();
        click.performClick();
        TestApp.waitFor(() -> true);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the negative button of the confirm dialog (tag ExecuteDialog) and returns its message. */
    static String cancel(FragmentActivity activity) {
        return answer(activity, DialogInterface.BUTTON_NEGATIVE);
    }

    /** Taps the positive button of the confirm dialog (tag ExecuteDialog) and returns its message. */
    static String confirm(FragmentActivity activity) {
        return answer(activity, DialogInterface.BUTTON_POSITIVE);
    }

    private static String answer(FragmentActivity activity, int button) {
        final DialogFragment[] d = new DialogFragment[1];
        TestApp.waitFor(() -> (d[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ExecuteDialog")) != null
                && d[0].getDialog() != null && d[0].getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) d[0].getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        TestApp.waitFor(() -> !dialog.isShowing());
        return message;
    }

    /** Types the text into a search box and presses Enter, as the search boxes expect. */
    static void search(EditText box, String text) {
        box.setText(text);
        TextView.OnEditorActionListener l = shadowOf(box).getOnEditorActionListener();
        l.onEditorAction(box, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        l.onEditorAction(box, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}
