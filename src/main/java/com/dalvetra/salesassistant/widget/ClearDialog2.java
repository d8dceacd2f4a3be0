/*
 * A confirmation dialog with fixed button texts that reports its tag as a ClearEvent on the
 * default EventBus rather than through a host interface, so any registered subscriber can handle
 * it.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dalvetra.salesassistant.domain.ClearEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * <h1>(确认对话框)</h1>
 * 供Fragment使用：点确定后发出ClearEvent(tag)，由订阅它的Fragment处理
 */
public class ClearDialog2 extends DialogFragment {

    /**
     * The arguments bundle keeps tag, title and message across fragment recreation.
     */
    private static final String ARG_TAG = "param0";
    private static final String ARG_TITLE = "param1";
    private static final String ARG_MESSAGE = "param2";

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public ClearDialog2() {

    }

    public static ClearDialog2 newInstance(int tag, String title, String message) {
        ClearDialog2 fragment = new ClearDialog2();
        Bundle args = new Bundle();
        args.putInt(ARG_TAG, tag);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The event reaches only subscribers registered on the default bus at the moment
                // of the click, and with none registered nothing handles the tag.
                EventBus.getDefault().post(new ClearEvent(args.getInt(ARG_TAG)));
            }
        });
        builder.setNegativeButton("取消", null);
        return builder.create();
    }
}
