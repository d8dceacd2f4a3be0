/*
 * Two-button result dialog that back presses and touches outside cannot close, and that reports
 * which button was pressed to the hosting activity. newInstance stores tag, title, message and
 * both button texts in the arguments. onCreateDialog builds the AlertDialog from those arguments.
 * Both buttons go through onChoose, the positive one with 1 and the negative one with 2.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * <h1>(操作成功对话框)</h1>
 * 两个按钮都回调宿主界面的onSuccessExecute：positiveText的按钮带回1，negativeText的按钮带回2
 */
public class SuccessPromptDialog extends DialogFragment {

    /**
     * Keys into the arguments bundle; onCreateDialog reads the title, message and button texts
     * back from it.
     */
    private static final String ARG_TAG = "param0";
    private static final String ARG_TITLE = "param1";
    private static final String ARG_MESSAGE = "param2";
    private static final String ARG_POSITIVE = "param3";
    private static final String ARG_NEGATIVE = "param4";

    public SuccessPromptDialog() {

    }

    public static SuccessPromptDialog newInstance(int tag, String title, String message,
                                                  String positiveText, String negativeText) {
        SuccessPromptDialog fragment = new SuccessPromptDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TAG, tag);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positiveText);
        args.putString(ARG_NEGATIVE, negativeText);
        fragment.setArguments(args);
        // The work is already done, so the dialog stays until one of the two ways on is chosen.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        // The button labels come from the caller; AlertDialog closes itself after either button is
        // clicked.
        builder.setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onChoose(1);
            }
        });
        builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onChoose(2);
            }
        });
        return builder.create();
    }

    /**
     * If the host activity does not implement OnExecuteListener, no callback happens and the
     * dialog still closes.
     */
    private void onChoose(int option) {
        if (getActivity() instanceof OnExecuteListener) {
            ((OnExecuteListener) getActivity()).onSuccessExecute(option);
        }
    }

    public interface OnExecuteListener {
        /**
         * The option is 1 for the positive button and 2 for the negative button.
         */
        void onSuccessExecute(int option);
    }
}
