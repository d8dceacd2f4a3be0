/*
 * Offers a fixed choice of six approval statuses in a full-screen dialog and posts the tapped one
 * on the EventBus with AUDIT_STATUS_HELP_CODE. initView builds the rows in memory and hands them
 * to the adapter at construction, so no background task or server call is involved. The view is
 * inflated once and reused on later onCreateView calls, and each tap closes the dialog.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.HelpAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Picker over a fixed local list of approval statuses; the choice is posted with
 * AUDIT_STATUS_HELP_CODE.
 */
public class FragmentHelpAuditStatus extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Company code from the first argument. initView replaces it with MainActivity.gsdm when it is
     * null or empty.
     */
    private String companyCode;

    private Button btn_cancel;
    private View view;
    private ListView lv_help;
    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();

    public static FragmentHelpAuditStatus newInstance(String param1, String param2) {
        FragmentHelpAuditStatus fragment = new FragmentHelpAuditStatus();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            companyCode = getArguments().getString(ARG_PARAM1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches a cached view from its old parent before returning it again, since a View
        // cannot be added to a second parent. initView runs once per instance.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }

        return view;
    }


    private void initView() {
        btn_cancel = view.findViewById(R.id.help_btn_cancel);
        lv_help = view.findViewById(R.id.help_lv);

        // Clearing first prevents duplicate rows if initView runs again.
        listData.clear();
        /*0	无需审批
        -1	未提交审批
        1	审批通过
        2	审批中
        3	审批退回
        4	审批撤销*/
        listData.add(new String[]{"0", "0", "无需审批"});
        // Each row puts the status code in both of its first two slots, so "-1" here fills slots 0
        // and 1 and the label fills slot 2.
        listData.add(new String[]{"-1", "-1", "未提交审批"});
        listData.add(new String[]{"1", "1", "审批通过"});
        listData.add(new String[]{"2", "2", "审批中"});
        listData.add(new String[]{"3", "3", "审批退回"});
        listData.add(new String[]{"4", "4", "审批撤销"});

        // The adapter holds the filled list from the start. Server-backed pickers begin with null
        // instead.
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Falls back to MainActivity's session company code when no usable argument was given.
        if (TextUtils.isEmpty(companyCode)) {
            companyCode = MainActivity.gsdm;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is one of the String[] rows added in initView.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.AUDIT_STATUS_HELP_CODE, arrays));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so its window can be made full screen.
        BaseTools.setDialogFullScreen(this);
    }

}
