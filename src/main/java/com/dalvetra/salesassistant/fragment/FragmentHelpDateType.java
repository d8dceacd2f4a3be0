/*
 * Shows a full-screen dialog with a fixed two-row list built locally, with no network request. A
 * tapped row is posted over EventBus and the dialog closes. onCreate takes a company code from the
 * first argument, and initView falls back to MainActivity.gsdm when that code is empty.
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
 * 帮助列表：日期类型
 */
public class FragmentHelpDateType extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from ARG_PARAM1 in onCreate; initView replaces it with MainActivity.gsdm when null or
     * empty.
     */
    private String companyCode;
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Fixed rows in {id, code, name} form, with id and code equal.
     */
    private List<String[]> listData = new ArrayList<>();


    public FragmentHelpDateType() {
    }

    /**
     * The Bundle keeps both strings across the framework recreating the fragment.
     */
    public static FragmentHelpDateType newInstance(String param1, String param2) {
        FragmentHelpDateType fragment = new FragmentHelpDateType();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A reused view is unhooked from its old parent before being returned, because a view
        // cannot be added to two parents. initView runs only on first inflation.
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
        // Clearing first guarantees exactly two rows even if initView were ever reached again.
        listData.clear();
        listData.add(new String[]{"1", "1", "移出日期"});
        listData.add(new String[]{"2", "2", "移入日期"});


        // The list is complete before the adapter is created, so no later onDataChanged call is
        // needed.
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // TextUtils.isEmpty covers both a missing argument (null) and an empty string.
        if (TextUtils.isEmpty(companyCode)) {
            companyCode = MainActivity.gsdm;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // Receivers must handle DATE_TYPE_HELP_CODE and read the String[] {id, code, name}.
        EventBus.getDefault().post(new MessageEvent(Constants.DATE_TYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so its window exists to be made full
        // screen.
        BaseTools.setDialogFullScreen(this);
    }
}
