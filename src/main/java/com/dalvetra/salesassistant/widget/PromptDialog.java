/*
 * Confirmation dialog fragment that keeps everything it shows and reports in its arguments bundle.
 * newInstance fills the bundle and setOption adds to it afterwards. onCreateDialog builds an
 * AlertDialog with fixed confirm and cancel buttons. Confirm passes tag, position, id, bill type
 * and option back to the hosting activity if it implements OnExecuteListener. Cancel only closes
 * the dialog.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * <h1>(提示确认对话框)</h1>
 * 点确定后回调宿主界面的onExecute(tag, position, id, billType, option)
 */
public class PromptDialog extends DialogFragment {

    /**
     * Keys into the arguments bundle; each value is read back in onCreateDialog and its click
     * listener.
     */
    private static final String ARG_TAG = "param0";
    private static final String ARG_POSITION = "param1";
    private static final String ARG_TITLE = "param2";
    private static final String ARG_MESSAGE = "param3";
    private static final String ARG_ID = "param4";
    private static final String ARG_BILL_TYPE = "param5";
    private static final String ARG_OPTION = "param6";

    public PromptDialog() {

    }

    /**
     * @param tag      区分同一界面的不同操作
     * @param position 操作的行
     */
    public static PromptDialog newInstance(int tag, int position, String title, String message,
                                           String id, String billType) {
        PromptDialog fragment = new PromptDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TAG, tag);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_ID, id);
        args.putString(ARG_BILL_TYPE, billType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * <h2>附加的操作类型，回调时带回，默认0</h2>
     */
    public void setOption(int option) {
        // Writes into the bundle that newInstance created, so call it on an instance from
        // newInstance before the dialog is shown; if it is never called, getInt returns 0 for the
        // option.
        getArguments().putInt(ARG_OPTION, option);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final because the click listener reads the bundle later, when confirm is pressed.
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback target is the activity, not a fragment; an activity that does not
                // implement the interface gets nothing, and the dialog just closes.
                if (getActivity() instanceof OnExecuteListener) {
                    ((OnExecuteListener) getActivity()).onExecute(args.getInt(ARG_TAG),
                            args.getInt(ARG_POSITION), args.getString(ARG_ID),
                            args.getString(ARG_BILL_TYPE), args.getInt(ARG_OPTION));
                }
            }
        });
        // A null listener means cancel only closes the dialog.
        builder.setNegativeButton("取消", null);
        return builder.create();
    }

    public interface OnExecuteListener {
        void onExecute(int tag, int position, String id, String billType, int option);
    }
}
