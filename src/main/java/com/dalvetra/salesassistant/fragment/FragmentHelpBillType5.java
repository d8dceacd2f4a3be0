/*
 * Lets the user pick one of six retail and wholesale bill types from a fixed list shown full
 * screen. The view is inflated once and cached. initView fills listData and holds the cancel
 * button, list and adapter only as local variables. A row click posts that row in a MessageEvent
 * on the default EventBus and dismisses the dialog. Cancel closes the dialog without posting.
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
 * Picker for the six retail and wholesale bill types; unlike the other bill type lists it posts
 * BILLTYPE_HELP_CODE.
 */
public class FragmentHelpBillType5 extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Filled by initView on first inflation only; the adapter reads its rows from this list.
     */
    private List<String[]> listData = new ArrayList<>();
    private View view;

    public static FragmentHelpBillType5 newInstance(String param1, String param2) {
        FragmentHelpBillType5 fragment = new FragmentHelpBillType5();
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
        // A second onCreateView returns the same view after detaching it, because Android will not
        // attach a view that still has a parent; only the first call inflates.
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

    private void initView(){
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);
        // The six rows use the same {code, code, label} shape as the other bill type pickers, so
        // element 0 is always the bill type code.
        listData.add(new String[]{"RETAIL","RETAIL","零售"});
        listData.add(new String[]{"RETAILE","RETAILE","零售换机"});
        listData.add(new String[]{"RETAILR","RETAILR","零售退货"});
        listData.add(new String[]{"WSA","WSA","批发出库"});
        listData.add(new String[]{"WSAE","WSAE","批发换机"});
        listData.add(new String[]{"WSAR","WSAR","批发退货"});
        HelpAdapter adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; no event is posted.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 3, for example, gives the {WSA, WSA, label} row, which reaches subscribers as
        // the same array stored in listData.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // BILLTYPE_HELP_CODE routes the choice to a different receiver than the BILLTYPE_HELP_CODE3
        // bill type pickers.
        EventBus.getDefault().post(new MessageEvent(Constants.BILLTYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart, once the dialog window exists, so the full-screen setting is reapplied
        // whenever the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }
}
