/*
 * Shows a title-less modal dialog with one text field and posts the entered text on the default
 * EventBus. newInstance stores the prompt in the fragment arguments and onCreate reads it back.
 * onCreateDialog then builds the view, with the prompt shown above the field and the hint from
 * setHint shown inside it. The hint is read only once, when the dialog is created, so setHint must
 * be called before the dialog is shown. Confirm strips spaces from the input. If nothing is left
 * it shows a toast and stays open; otherwise it dismisses and posts the string.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;

import org.greenrobot.eventbus.EventBus;

/**
 * <h1>(弹出输入框)</h1>
 */
public class InputDialog extends DialogFragment {

    // the fragment initialization parameters
    private static final String ARG_MESSAGE = "param0";
    private String message;  // 弹出框信息
    private String extra;
    private String hint;

    public InputDialog() {

    }

    /**
     * <h2>(输入框)</h2>
     */
    public static InputDialog newInstance(String text) {
        InputDialog fragment = new InputDialog();
        // Supply params0 input as an argument.
        Bundle args = new Bundle();
        // The prompt is kept in the arguments bundle so it comes back when the system recreates
        // the fragment; hint lives only in a field.
        args.putString(ARG_MESSAGE, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * <h2>为弹出框设置提示信息</h2>
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The dialog already exists here because DialogFragment builds it in onCreateDialog before
        // this view step. The title feature must be dropped before the dialog is shown, and the
        // transparent window background means only the inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_with_edittext, null);
        final EditText et_input = (EditText) view.findViewById(R.id.dlg_et_input);
        TextView tv_hint = (TextView) view.findViewById(R.id.dlg_tv_hint);
        TextView tv_close = (TextView) view.findViewById(R.id.dlg_tv_close);
        TextView btn_confirm = (TextView) view.findViewById(R.id.dlg_btn_confirm);
        builder.setView(view);

        // 提示信息
        et_input.setHint(hint);
        tv_hint.setText(message);

        // 取消按钮
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // 确定按钮
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace removes every space character, not just the ends: " 12 3 " becomes
                // "123", and input of only spaces becomes empty and is rejected. Tabs and other
                // whitespace are left in.
                String inputStr = et_input.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(inputStr)) {
                    // The toast reuses the prompt text as its message, and the dialog stays open
                    // so the user can retry.
                    BaseTools.showToast(getActivity(), message, Toast.LENGTH_SHORT);
                } else {
                    // The result is posted as a bare String, so every subscriber on the default
                    // EventBus registered for String events receives it, not just the code that
                    // showed this dialog.
                    getDialog().dismiss();
                    // 数据通信
                    EventBus.getDefault().post(inputStr);
                }
            }
        });
        return builder.create();
    }

    public interface OnExecuteListener{
        void onExecute(String inputStr);
    }

}
