/*
 * Shows a title-less approval dialog and posts the user's choice on the default EventBus as an
 * AuditCenter. The user either approves with a written opinion or forwards the item to another
 * approver picked on a separate screen. The prompt travels in the fragment arguments, and two
 * checkboxes select the action and are kept mutually exclusive. Tapping the approver label starts
 * SaleManActivity for a result; onActivityResult stores the returned id in auditorId and the name
 * in tv_auditor, and confirm checks both. Confirm posts AuditCenter with 0 and the opinion to
 * approve, or with 1 and the approver id to forward.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.SaleManActivity;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import org.greenrobot.eventbus.EventBus;

/**
 * <h1>(弹出输入框)</h1>
 * 备注：仅用于审批中心
 */
public class InputDialogAudit extends DialogFragment {

    // the fragment initialization parameters
    private static final String ARG_MESSAGE = "param0";
    private String message;  // 弹出框信息
    private String extra;
    private String hint;
    /**
     * Set only by onActivityResult; it stays null until a pick arrives, and while null the forward
     * action is refused.
     */
    private String auditorId;

    /**
     * Held as a field rather than a local so that onActivityResult can write the chosen name into
     * it.
     */
    private TextView tv_auditor;

    public InputDialogAudit() {

    }

    /**
     * <h2>(输入框)</h2>
     */
    public static InputDialogAudit newInstance(String text) {
        InputDialogAudit fragment = new InputDialogAudit();
        // Supply params0 input as an argument.
        Bundle args = new Bundle();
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
        // This runs after onCreateDialog, so getDialog() returns the built dialog. Touches outside
        // do not cancel it, which leaves the close and confirm controls as the way out.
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
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_with_options, null);
        final EditText et_input = (EditText) view.findViewById(R.id.dlg_et_input);
        TextView tv_hint = (TextView) view.findViewById(R.id.dlg_tv_hint);
        TextView tv_close = (TextView) view.findViewById(R.id.dlg_tv_close);
        TextView btn_confirm = (TextView) view.findViewById(R.id.dlg_btn_confirm);
        final CheckBox cb_audit = (CheckBox) view.findViewById(R.id.dlg_cb_audit);
        final CheckBox cb_audit_send = (CheckBox) view.findViewById(R.id.dlg_cb_audit_send);
        tv_auditor = (TextView) view.findViewById(R.id.dlg_tv_auditor);
        builder.setView(view);

        // 提示信息
        tv_hint.setText(message);

        // 两个选项的CheckBox
        cb_audit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking a box clears the other one. Unchecking leaves both clear, and in
                // that state confirm neither posts nor shows a toast.
                if (isChecked) {
                    cb_audit_send.setChecked(false);
                }
            }
        });
        cb_audit_send.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked(false) on the other box fires its listener with isChecked false,
                // which does nothing, so the two listeners never bounce back and forth.
                if (isChecked) {
                    cb_audit.setChecked(false);
                }
            }
        });

        // 审批人
        tv_auditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), SaleManActivity.class);
                it.putExtra("tag", 3);  // 用于区分这是选择的审批人
                // The activity is started from the fragment, so its result returns to this
                // fragment's onActivityResult. Only the result code is checked there, never the
                // request code 80.
                startActivityForResult(it, 80);
            }
        });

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
                if (cb_audit.isChecked()) {  // 审批
                    // All spaces are removed before the emptiness check, so an opinion of only
                    // spaces is rejected with the prompt shown as a toast. The posted opinion is
                    // the space-free text; for example "ok now" is sent as "oknow".
                    String inputOpinion = et_input.getText().toString().replace(" ", "");
                    if (TextUtils.isEmpty(inputOpinion)) {
                        BaseTools.showToast(getActivity(), message, Toast.LENGTH_SHORT);
                    } else {
                        getDialog().dismiss();
                        // 关闭软键盘
                        BaseTools.toggleSoftInput(getActivity());
                        // 数据通信
                        EventBus.getDefault().post(new AuditCenter(0, inputOpinion));
                    }
                } else if (cb_audit_send.isChecked()) {  // 转交审批
                    String auditor = tv_auditor.getText().toString();
                    // Both checks are needed because the label can show a name while auditorId is
                    // null, when the picker returned a saleName extra but no saleId.
                    if (TextUtils.isEmpty(auditor) || TextUtils.isEmpty(auditorId)) {
                        BaseTools.showToast(getActivity(), "请选择审批人", Toast.LENGTH_SHORT);
                    } else {
                        getDialog().dismiss();
                        // The first argument tells approve (0) from forward (1), and the opinion
                        // slot is null on this path.
                        EventBus.getDefault().post(new AuditCenter(1, null, auditorId));
                    }
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the salesman picker's result code is treated as a successful pick. Other codes
        // leave the previous auditor in place.
        if (resultCode == Constants.SALEMAN_HELP_CODE) {  // 回调成功存放审批人
            // A null Intent leaves both auditorId and the label as they were.
            if (data != null) {
                auditorId = data.getStringExtra("saleId");
                String salesName = data.getStringExtra("saleName");
                // Each successful pick overwrites the earlier one, so the last selection wins.
                tv_auditor.setText(salesName);
            }
        }
    }

    public interface OnExecuteListener{
        void onExecute(String inputStr);
    }

}
