/*
 * Shows a fixed list of seventeen bill types in a full-screen dialog and reports the user's pick
 * through the default EventBus. The first onCreateView inflates the shared help layout and calls
 * initView. initView fills listData, binds it to a HelpAdapter and wires the row and cancel
 * listeners. A row click sends the chosen String[] row inside a MessageEvent and then dismisses,
 * while cancel closes without sending anything.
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
 * Full-screen picker dialog listing fixed bill types; picking a row posts it on the default
 * EventBus as BILLTYPE_HELP_CODE3 and closes the dialog.
 */
public class FragmentHelpBillType3 extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows shown by the adapter; initView fills it only once, so reusing the cached view does not
     * add the entries a second time.
     */
    private List<String[]> listData = new ArrayList<>();
    private View view;

    /**
     * Factory that attaches the two strings as fragment arguments, which Android restores if the
     * fragment is re-created.
     */
    public static FragmentHelpBillType3 newInstance(String param1, String param2) {
        FragmentHelpBillType3 fragment = new FragmentHelpBillType3();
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
        // The inflated view is kept in a field and reused on later calls; it must first be removed
        // from its old parent, because Android refuses to add a view that already has one.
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
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Each row is {code, code, label}: the bill type code fills both of the first two slots
        // and the third holds its Chinese label.
        listData.add(new String[]{"RETAIL","RETAIL","零售"});
        listData.add(new String[]{"RETAILE","RETAILE","零售换机"});
        listData.add(new String[]{"RETAILR","RETAILR","零售退货"});
        listData.add(new String[]{"WSA","WSA","批发出库"});
        listData.add(new String[]{"WSAE","WSAE","批发换机"});
        listData.add(new String[]{"WSAR","WSAR","批发退货"});
        listData.add(new String[]{"TRANS_IN","TRANS_IN","调拨入库"});
        listData.add(new String[]{"SUPP_INSUR","SUPP_INSUR","供应商价保"});
        listData.add(new String[]{"SUPP_REBATE","SUPP_REBATE","供应商返利"});
        listData.add(new String[]{"CUST_INSUR","CUST_INSUR","客户价保"});
        listData.add(new String[]{"CUST_REBATE","CUST_REBATE","客户返利"});
        listData.add(new String[]{"IALCOUT","IALCOUT","移出库"});
        listData.add(new String[]{"IALCIN","IALCIN","移入库"});
        listData.add(new String[]{"COST_ADJUST","COST_ADJUST","商品成本调整"});
        listData.add(new String[]{"COST_ADJUST_IMEI","COST_ADJUST_IMEI","串号成本调整"});
        listData.add(new String[]{"ALLOC_ONE","ALLOC_ONE","一键移库"});
        listData.add(new String[]{"TRANS_ONE","TRANS_ONE","一键调拨"});
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here posts no event, so subscribers hear nothing when the user cancels.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast depends on HelpAdapter returning the same String[] row it was given; position 0
        // yields the RETAIL row.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // BILLTYPE_HELP_CODE3 is shared with the other bill type picker; receivers cannot tell
        // which list the row came from except by its contents.
        EventBus.getDefault().post(new MessageEvent(Constants.BILLTYPE_HELP_CODE3, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, where the dialog and its window already exist, so the setting applies
        // each time the dialog is shown.
        BaseTools.setDialogFullScreen(this);
    }
}
