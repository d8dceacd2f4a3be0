/*
 * List dialog that shows items with radio buttons, closes on the first tap and posts a ChoiceEvent
 * on the default EventBus instead of calling the host. All settings live in the arguments bundle.
 * newInstance stores the items and the preselected position, and the four-argument form adds the
 * calling row. setTitle and setTitleShow add a title, which is used only when showing is switched
 * on. Title settings must be made before the dialog is shown, because onCreateView and
 * onCreateDialog read them then.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalvetra.salesassistant.domain.ChoiceEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * <h1>(单选框)</h1>
 * 点选一项即关闭，并发出ChoiceEvent(选中的值, 选中的位置[, 发起选择的行])
 */
public class SingleChoiceDialog extends DialogFragment {

    /**
     * Keys into the arguments bundle that the factories and setters fill and the dialog reads.
     */
    private static final String ARG_ITEMS = "param0";
    private static final String ARG_CHECKED = "param1";
    private static final String ARG_INDEX = "param2";
    private static final String ARG_TITLE = "param3";
    private static final String ARG_SHOW_TITLE = "param4";

    public SingleChoiceDialog() {

    }

    /**
     * <h2>单选框</h2>
     * @param checkedIndex 默认选中的位置，-1为不选
     */
    public static SingleChoiceDialog newInstance(String[] items, int checkedIndex) {
        SingleChoiceDialog fragment = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putStringArray(ARG_ITEMS, items);
        // AlertDialog takes -1 as no item preselected.
        args.putInt(ARG_CHECKED, checkedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * <h2>单选框，选择结果带回发起选择的行</h2>
     * @param index  发起选择的行，随ChoiceEvent带回
     * @param option 调用方的选择类型（串号选择为1），事件中不带
     */
    public static SingleChoiceDialog newInstance(String[] items, int checkedIndex, int index, int option) {
        SingleChoiceDialog fragment = newInstance(items, checkedIndex);
        // Only this form stores a row index, and onClick checks for that key to tell the two forms
        // apart.
        fragment.getArguments().putInt(ARG_INDEX, index);
        return fragment;
    }

    /**
     * <h2>是否显示标题</h2>
     */
    public void setTitleShow(boolean isShowTitle) {
        // Needs the bundle from newInstance; if this is never called, the flag reads as false and
        // no title is shown.
        getArguments().putBoolean(ARG_SHOW_TITLE, isShowTitle);
    }

    /**
     * <h2>为弹出框设置标题</h2>
     */
    public void setTitle(String title) {
        getArguments().putString(ARG_TITLE, title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // An unset flag reads as false, so by default the dialog window loses its title area.
        if (!getArguments().getBoolean(ARG_SHOW_TITLE)) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String[] items = args.getStringArray(ARG_ITEMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getBoolean(ARG_SHOW_TITLE)) {
            // The title is set only when showing is on, so a title set without setTitleShow(true)
            // is not shown.
            builder.setTitle(args.getString(ARG_TITLE));
        }
        // The preselected index from newInstance marks the checked radio button when the dialog
        // opens.
        builder.setSingleChoiceItems(items, args.getInt(ARG_CHECKED), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // There is no confirm button: the first tap closes the dialog and reports the
                // choice.
                dialog.dismiss();
                // Only the four-argument form stores a row index, and only then is it sent back.
                if (args.containsKey(ARG_INDEX)) {
                    // With items {"A", "B"}, tapping B from a dialog opened for row 3 posts
                    // ChoiceEvent("B", 1, 3).
                    EventBus.getDefault().post(new ChoiceEvent(items[which], which, args.getInt(ARG_INDEX)));
                } else {
                    EventBus.getDefault().post(new ChoiceEvent(items[which], which));
                }
            }
        });
        return builder.create();
    }
}
