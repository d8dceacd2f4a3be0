/*
 * Shows a full-screen dialog with a fixed three-row list of status choices, with ids 0, 1 and -1,
 * and no network request. Tapping a row posts it over EventBus and closes the dialog; the cancel
 * button closes it without posting.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.HelpAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 结束标志帮助列表
 */
public class FragmentHelpEndTag extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Keys for the two strings newInstance stores in the argument Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Three fixed rows whose id and code are the same string: "0", "1" and "-1".
     */
    private List<String[]> listData = new ArrayList<>();


    public FragmentHelpEndTag() {
    }

    /**
     * The Bundle lets the arguments survive the framework recreating the fragment.
     */
    public static FragmentHelpEndTag newInstance(String param1, String param2) {
        FragmentHelpEndTag fragment = new FragmentHelpEndTag();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view is detached from its old parent before being handed back. Because initView
        // runs only on first inflation, the three rows below are added exactly once per instance.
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
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Nothing clears listData here; the one-time call from onCreateView is what keeps the rows
        // from doubling.
        listData.add(new String[]{"0", "0", "未结束"});
        listData.add(new String[]{"1", "1", "已结束"});
        listData.add(new String[]{"-1", "-1", "已取消"});

        // The rows exist before the adapter is built, so the list shows them at once.
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] strings = (String[]) parent.getItemAtPosition(position);
        // Receivers get {id, code, name} under PURCHASE_END_TAG_HELP_CODE.
        EventBus.getDefault().post(new MessageEvent(Constants.PURCHASE_END_TAG_HELP_CODE, strings));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Follows super.onStart, which shows the dialog, so the window can be resized to full
        // screen.
        BaseTools.setDialogFullScreen(this);
    }
}
