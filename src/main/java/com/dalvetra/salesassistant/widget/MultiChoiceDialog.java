/*
 * Shows a multi-select list dialog and posts the selection as a MultiChoiceEvent on the default
 * EventBus. It will not close through the positive button while more than three entries are
 * checked. newInstance puts the labels and the initial check states in the arguments; onCreate
 * loads the labels and copies the states into checks, which each list toggle then updates in
 * place. The positive button, wired only after the dialog is shown, counts the checked entries
 * before posting. setTitleShow and setTitle are read when the dialog and its window are created,
 * so they must be called before showing it.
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
import android.widget.Toast;

import com.dalvetra.salesassistant.domain.MultiChoiceEvent;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * <h1>(多选框)</h1>
 */
public class MultiChoiceDialog extends DialogFragment {

    // the fragment initialization parameters
    private static final String ARG_ITEMS = "param0";
    private static final String ARG_CHECKS = "param1";
    private boolean[] checks;       // 选择框状态
    private boolean[] oldChecks;
    private boolean isShowTitle;           // 是否显示标题
    private Map<Integer, Boolean> map = new HashMap();
    private String[] items;   // 对话框数据
    private String title;     // 标题
    private int position;

    public MultiChoiceDialog() {

    }

    /**
     * <h2>多选框</h2>
     */
    public static MultiChoiceDialog newInstance(String[] items, boolean[] checks) {
        MultiChoiceDialog fragment = new MultiChoiceDialog();

        // Supply params0 input as an argument.
        Bundle args = new Bundle();
        args.putStringArray(ARG_ITEMS, items);
        args.putBooleanArray(ARG_CHECKS, checks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * <h2>是否显示标题</h2>
     */
    public void setTitleShow(boolean isShowTitle) {
        this.isShowTitle = isShowTitle;
    }


    /**
     * <h2>为弹出框设置标题</h2>
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            items = getArguments().getStringArray(ARG_ITEMS);
            boolean[] oldChecks = getArguments().getBooleanArray(ARG_CHECKS);
            if (oldChecks != null) {
            	// Because of the clone, the array passed to newInstance keeps its values whatever
            	// the user does. With no states supplied, every entry starts unchecked.
            	this.checks = oldChecks.clone();
            } else {
            	this.checks = new boolean[items.length];
            }
        	
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The window title bar is removed only when no title is wanted; otherwise the AlertDialog
        // shows the title set in onCreateDialog.
        if (!isShowTitle) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isShowTitle) {
            builder.setTitle(title);
        }
        // checks needs one entry per item. The same array gives the list its initial state and is
        // updated on every toggle, so it matches what is on screen.
        builder.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checks[which] = isChecked;
            }
        });
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            	// 限制选择个数
            	int checkCount = 0;
            	// For example, with five items and entries 0, 2, 3 and 4 checked, the count is 4.
            	// The toast appears and the dialog stays open; unchecking one entry brings the
            	// count to 3, and the next press posts.
            	for (boolean c : checks) {
            		if (c) { checkCount += 1; }
            	}
            	// Zero checked entries are allowed; only a count above three is refused.
            	if (checkCount > 3) {
            		BaseTools.showToast(getActivity(), "最多只能关注三个品牌！", Toast.LENGTH_SHORT);
            		return;
            	}
                getDialog().dismiss();
            	EventBus.getDefault().post(new MultiChoiceEvent(checks));
            }
        };
        // Passing null here, and attaching the real handler in onShow, stops AlertDialog from
        // dismissing automatically on a positive click. This is what lets the over-limit case
        // leave the dialog open.
        builder.setPositiveButton("确定", null);
        // Cancel posts nothing; its toggles stay in this dialog's own copy of the checks.
        builder.setNegativeButton("取消", null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The buttons exist only once the dialog is shown, so the override has to be
                // installed in the show listener rather than right after create().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
            }
        });
        return dialog;
    }
}
