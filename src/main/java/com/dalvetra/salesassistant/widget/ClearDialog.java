/*
 * A confirmation dialog whose tag, title, message and button texts live in the arguments bundle,
 * so they survive the fragment being recreated. onCreateDialog builds an AlertDialog from them,
 * and the positive button reports the tag to the host activity.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * <h1>(确认对话框)</h1>
 * 点确定后回调宿主界面的onExecute(tag)，宿主界面须实现OnExecuteListener
 */
public class ClearDialog extends DialogFragment {

    /**
     * Keys into the arguments bundle: newInstance and the setters write them, and onCreateDialog
     * reads them.
     */
    private static final String ARG_TAG = "param0";
    private static final String ARG_TITLE = "param1";
    private static final String ARG_MESSAGE = "param2";
    private static final String ARG_NEGATIVE = "param3";
    private static final String ARG_POSITIVE = "param4";

    /**
     * The framework recreates fragments through this public no-argument constructor, which is why
     * all data travels through setArguments.
     */
    public ClearDialog() {

    }

    /**
     * @param tag 回调时原样带回，区分同一界面的不同确认
     */
    public static ClearDialog newInstance(int tag, String title, String message) {
        ClearDialog fragment = new ClearDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TAG, tag);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * <h2>取消按钮文字，默认“取消”</h2>
     */
    public void setNegativeButtonText(String text) {
        // Works only on an instance from newInstance, since getArguments is null otherwise. It
        // must also be called before the dialog is shown, because onCreateDialog reads the text
        // only once.
        getArguments().putString(ARG_NEGATIVE, text);
    }

    /**
     * <h2>确定按钮文字，默认“确定”</h2>
     */
    public void setPositiveButtonText(String text) {
        getArguments().putString(ARG_POSITIVE, text);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setPositiveButton(args.getString(ARG_POSITIVE, "确定"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is fetched at click time, so a host recreated after rotation still
                // gets the call. A host that does not implement the interface makes the button
                // only close the dialog.
                if (getActivity() instanceof OnExecuteListener) {
                    ((OnExecuteListener) getActivity()).onExecute(args.getInt(ARG_TAG));
                }
            }
        });
        // Cancel just closes the dialog.
        builder.setNegativeButton(args.getString(ARG_NEGATIVE, "取消"), null);
        return builder.create();
    }

    public interface OnExecuteListener {
        void onExecute(int tag);
    }
}
