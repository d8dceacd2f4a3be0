package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalvetra.salesassistant.R;

/**
 * <h1>(加载中对话框)</h1>
 */
public class LoadingDialog extends DialogFragment {

    private static final String ARG_TOUCH_OUTSIDE = "param0";

    public LoadingDialog() {

    }

    /**
     * <h2>点击对话框外部是否关闭</h2>
     * Kept in the arguments so a recreated dialog behaves the same. Returns this, so it chains
     * after the constructor.
     */
    public LoadingDialog setOnTouchOutside(boolean cancel) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_TOUCH_OUTSIDE, cancel);
        setArguments(args);
        return this;
    }

    /**
     * <h2>对话框是否正在显示</h2>
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * <h2>关闭对话框</h2>
     * A request's answer may come after its screen saved its state or went away: the dialog then
     * closes without the state check, or is left alone.
     */
    @Override
    public void dismiss() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * <h2>关闭对话框</h2>
     * Whether the fragment is resumed or not, it closes as dismiss() does.
     */
    public void dismiss(boolean isResumed) {
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without setOnTouchOutside the dialog keeps its default, where a touch outside closes it.
        if (getArguments() != null && getArguments().containsKey(ARG_TOUCH_OUTSIDE)) {
            getDialog().setCanceledOnTouchOutside(getArguments().getBoolean(ARG_TOUCH_OUTSIDE));
        }
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_loading, null);
        builder.setView(view);
        return builder.create();
    }
}
