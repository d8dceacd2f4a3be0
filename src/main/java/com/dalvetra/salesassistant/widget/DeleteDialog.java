/*
 * A delete confirmation. newInstance stores the row position, the message and two ids in the
 * arguments, and the positive button hands them back unchanged to the host activity.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dalvetra.salesassistant.R;

/**
 * <h1>(删除确认对话框)</h1>
 * 由列表适配器弹出，点确定后回调宿主界面的onExecute(position, id, billId)
 */
public class DeleteDialog extends DialogFragment {

    /**
     * The arguments bundle keeps these values if the fragment is recreated.
     */
    private static final String ARG_POSITION = "param0";
    private static final String ARG_MESSAGE = "param1";
    private static final String ARG_ID = "param2";
    private static final String ARG_BILL_ID = "param3";

    public DeleteDialog() {

    }

    public static DeleteDialog newInstance(int position, String message, String id, String billId) {
        DeleteDialog fragment = new DeleteDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_ID, id);
        args.putString(ARG_BILL_ID, billId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The title is a fixed string resource, and only the message varies.
        builder.setTitle(R.string.dialog_prompt);
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is the value given to newInstance and is not re-read, so it refers
                // to the list as it was when the dialog opened. A host without OnExecuteListener
                // just sees the dialog close.
                if (getActivity() instanceof OnExecuteListener) {
                    ((OnExecuteListener) getActivity()).onExecute(args.getInt(ARG_POSITION),
                            args.getString(ARG_ID), args.getString(ARG_BILL_ID));
                }
            }
        });
        // A null listener means cancelling dismisses the dialog with no callback.
        builder.setNegativeButton("取消", null);
        return builder.create();
    }

    public interface OnExecuteListener {
        void onExecute(int position, String id, String billId);
    }
}
