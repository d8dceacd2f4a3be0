/*
 * Presents three fixed bill sources, erp, 销售助手 and APP, in a full-screen dialog and broadcasts the
 * tapped row. The view is inflated once and cached; initView fills the list and wires the cancel
 * button, and onItemClick posts the row on the default EventBus and closes the dialog. Nothing is
 * fetched, so the list appears at once.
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
 * Shorter variant of FragmentHelpBillFrom offering only the first three sources, posting the same
 * BILL_FROM_HELP_CODE.
 */
public class FragmentHelpBillFrom2 extends DialogFragment implements OnItemClickListener {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private ListView lv_help;
    private Button btn_cancel;
    private HelpAdapter adapter;
    /**
     * Rows are built once in initView, and the adapter is given this list directly.
     */
    private List<String[]> listData = new ArrayList<>();


    public FragmentHelpBillFrom2() {
    }


    public static FragmentHelpBillFrom2 newInstance(String param1, String param2) {
        FragmentHelpBillFrom2 fragment = new FragmentHelpBillFrom2();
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
        // A cached view must be removed from its previous parent before it is reattached, or
        // adding it to the new dialog container throws; inflation and initView happen only when no
        // view is cached yet.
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
        // Rows are {code, name, name}; receivers of BILL_FROM_HELP_CODE cannot tell which of the
        // two pickers sent the row.
        listData.add(new String[]{"001", "erp", "erp"});
        listData.add(new String[]{"002", "销售助手", "销售助手"});
        listData.add(new String[]{"003", "APP", "APP"});
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without posting any event, so no selection reaches the
                // subscribers.
                getDialog().dismiss();
            }

        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The full row is posted, so a receiver reads the code from index 0 and the label from
        // index 2, the same layout FragmentHelpBillFrom uses.
        String[] item = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.BILL_FROM_HELP_CODE, item));
        FragmentHelpBillFrom2.this.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called after super.onStart has shown the dialog, so its window can be stretched to full
        // screen.
        BaseTools.setDialogFullScreen(this);
    }
}
