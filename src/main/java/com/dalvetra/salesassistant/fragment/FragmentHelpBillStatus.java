/*
 * Lets the user pick one of seven fixed bill states from a full-screen list and broadcasts the
 * choice. onCreate reads companyCode from the first argument, and initView replaces it with
 * MainActivity.gsdm if it is empty. initView also builds the rows and wires the list and the
 * cancel button. A tap posts the row array on the default EventBus and dismisses the dialog.
 */
package com.dalvetra.salesassistant.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
 * Full-screen picker over the seven fixed bill states; the selection is posted as a MessageEvent
 * with BILL_STATUS_HELP_CODE.
 */
@SuppressLint("ValidFragment")
public class FragmentHelpBillStatus extends DialogFragment implements OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private ListView lv_help;
    private Button btn_cancel;
    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();
    /**
     * Set from ARG_PARAM1 in onCreate; a null or empty value is replaced by MainActivity.gsdm in
     * initView, which runs after onCreate.
     */
    private String companyCode;

    public FragmentHelpBillStatus() {
    }

    public static FragmentHelpBillStatus newInstance(String param1, String param2) {
        FragmentHelpBillStatus fragment = new FragmentHelpBillStatus();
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
        // A cached view is detached from its former parent and returned as is, so initView,
        // including the list rebuild and the companyCode fallback, runs only on first inflation.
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
        // Clearing before adding keeps exactly seven rows even if initView runs on a list that
        // already holds entries.
        listData.clear();
        // Each row is {code, code, label}; repeating the code in the first two columns gives the
        // row the same three-column shape the other pickers give HelpAdapter.
        listData.add(new String[]{"1", "1", "未冲减"});
        listData.add(new String[]{"2", "2", "已冲减"});
        listData.add(new String[]{"3", "3", "已退还"});
        listData.add(new String[]{"4", "4", "部分冲减"});
        listData.add(new String[]{"5", "5", "部分退还"});
        listData.add(new String[]{"6", "6", "部分冲减部分退还"});
        listData.add(new String[]{"7", "7", "已冲减且已退还"});
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new OnClickListener() {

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
        String[] item = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.BILL_STATUS_HELP_CODE, item));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }
}
