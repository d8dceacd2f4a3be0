/*
 * Offers a fixed list of bill sources in a full-screen dialog and broadcasts the chosen one.
 * initView builds eight {code, name, name} rows, binds them to a HelpAdapter and wires the cancel
 * button. onItemClick posts the whole row on the default EventBus and dismisses the dialog. No
 * network request is made.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
 * Full-screen picker over a fixed list of bill sources; the chosen row is posted as a MessageEvent
 * with BILL_FROM_HELP_CODE.
 */
public class FragmentHelpBillFrom extends DialogFragment implements OnItemClickListener {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private ListView lv_help;
    private Button btn_cancel;
    private HelpAdapter adapter;
    /**
     * Each row is {code, name, name}; receivers of BILL_FROM_HELP_CODE get the whole array, so the
     * column order is part of the event contract.
     */
    private List<String[]> listData = new ArrayList<>();

    public FragmentHelpBillFrom() {
    }

    public static FragmentHelpBillFrom newInstance(String param1, String param2) {
        FragmentHelpBillFrom fragment = new FragmentHelpBillFrom();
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view after detaching it from its old parent, since a view can have
        // only one parent; initView runs only on first inflation, so the rows are added once.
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
        // Codes are kept as strings with their leading zeros, and the order of these calls is the
        // display order.
        listData.add(new String[]{"001", "erp", "erp"});
        listData.add(new String[]{"002", "销售助手", "销售助手"});
        listData.add(new String[]{"003", "APP", "APP"});
        listData.add(new String[]{"004", "O2O", "O2O"});
        listData.add(new String[]{"005", "B2B", "B2B"});
        listData.add(new String[]{"007", "开放平台", "开放平台"});
        listData.add(new String[]{"020", "淘宝/天猫", "淘宝/天猫"});
        listData.add(new String[]{"021", "京东", "京东"});
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }

        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is looked up from the adapter by position; the event carries the full array, so
        // receivers can read the code at index 0 and the label at index 2.
        String[] item = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.BILL_FROM_HELP_CODE, item));
        FragmentHelpBillFrom.this.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, so the dialog is already shown when it is made full screen.
        BaseTools.setDialogFullScreen(this);
    }
}
