/*
 * Dialog for choosing an auditor. Tapping the auditor field opens SaleManActivity, and the chosen
 * person comes back either through onActivityResult or as a FreeAudit event on EventBus. Confirm
 * posts an AuditCenter event with that person's id and name. The fragment stays subscribed to
 * EventBus from onCreate to onDestroy. The AlertDialog and its views are built in onCreateDialog,
 * and onCreateView only styles the dialog window.
 */
package com.dalvetra.salesassistant.fragment;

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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.SaleManActivity;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.FreeAudit;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FreeAuditFragment extends DialogFragment {

    private TextView tv_auditor;
    private String hint;
    /**
     * Id of the chosen person, set by the picker result or by the event; Confirm requires it along
     * with the shown name.
     */
    private String auditorId;

    private static final String TAG = "info";
    private static final String ARG_PARAM0 = "param0";
    private String mParam0;
    private String mParam1;

    public FreeAuditFragment() {
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public static FreeAuditFragment newInstance(String param0) {
        FreeAuditFragment fragment = new FreeAuditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM0, param0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam0 = getArguments().getString(ARG_PARAM0);
        }
        // Registered for the fragment's whole life and unregistered in onDestroy, so FreeAudit
        // events still arrive while the picker activity is in front.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog already exists here, because DialogFragment builds it through onCreateDialog
        // before it asks for a view. The transparent window lets the layout's own background show.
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
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_with_free_audit_options, null);

        Button btn_confirm = view.findViewById(R.id.dlg_btn_confirm);
        Button btn_cancel = view.findViewById(R.id.dlg_btn_cancel);
        tv_auditor = view.findViewById(R.id.dlg_tv_auditor);

        builder.setView(view);

        tv_auditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), SaleManActivity.class);
                it.putExtra("tag", 3);
                it.putExtra("isFreeAudit", true);
                // Request code 80; the picker reports back through onActivityResult with result
                // code SALEMAN_HELP_CODE.
                startActivityForResult(it, 80);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String auditorName = tv_auditor.getText().toString();
                // Both the shown name and the id are needed, so text without an id is refused.
                if (TextUtils.isEmpty(auditorName) || TextUtils.isEmpty(auditorId)) {
                    BaseTools.showToast(getActivity(), "请选择审批人", Toast.LENGTH_SHORT);
                    return;
                }

                getDialog().dismiss();
                // The dialog is dismissed before the event is posted; AuditCenter gets null as its
                // first value, then the chosen id and the name.
                EventBus.getDefault().post(new AuditCenter(null, auditorId, auditorName));
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOptionEvent(FreeAudit freeAudit) {
        auditorId = freeAudit.getAuditId();
        String salesName = freeAudit.getAuditName();
        tv_auditor.setText(salesName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the salesman picker's result code with data carries a chosen person; any other
        // result leaves the current selection unchanged.
        if (resultCode == Constants.SALEMAN_HELP_CODE && data != null) {
            // Either this path or the event path can set the selection, and whichever runs last
            // wins.
            auditorId = data.getStringExtra("saleId");
            String salesName = data.getStringExtra("saleName");
            tv_auditor.setText(salesName);
        }
    }

    public interface OnExecuteListener {
        void onExecute(String key);
    }
}
