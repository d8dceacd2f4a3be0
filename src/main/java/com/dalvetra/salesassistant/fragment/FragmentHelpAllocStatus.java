/*
 * Offers a fixed choice of three allocation statuses in a full-screen dialog and posts the tapped
 * one on the EventBus. initView builds the rows in memory and passes them to the adapter at
 * construction, so the list is ready as soon as the view is inflated and no background task or
 * server call is involved. The view is inflated once and reused on later onCreateView calls.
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
 * Picker over a fixed local list of allocation statuses; the choice is posted with
 * ALLOC_STATUS_HELP_CODE and no network request is made.
 */
public class FragmentHelpAllocStatus extends DialogFragment implements AdapterView.OnItemClickListener {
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

    public static FragmentHelpAllocStatus newInstance(String param1, String param2) {
        FragmentHelpAllocStatus fragment = new FragmentHelpAllocStatus();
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
        // A reused view is detached from its old parent first, because a View can have only one
        // parent. initView therefore runs once per instance.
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

        // Cleared first so the rows cannot pile up if initView runs again. Each row repeats its
        // status code in the first two slots; for example, the last row is {"-1", "-1", label}.
        listData.clear();
        listData.add(new String[]{"0", "0", "未移入"});
        listData.add(new String[]{"1", "1", "已移入"});
        listData.add(new String[]{"-1", "-1", "已终止"});

        // The adapter receives listData at construction, unlike the server-backed pickers that
        // start with null.
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Falls back to the session company code from MainActivity when no usable argument was
        // passed.
        if (TextUtils.isEmpty(companyCode)) {
            companyCode = MainActivity.gsdm;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // Sends the row selected from the fixed list with ALLOC_STATUS_HELP_CODE, then dismisses.
        EventBus.getDefault().post(new MessageEvent(Constants.ALLOC_STATUS_HELP_CODE, arrays));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so its window can be resized.
        BaseTools.setDialogFullScreen(this);
    }

}
