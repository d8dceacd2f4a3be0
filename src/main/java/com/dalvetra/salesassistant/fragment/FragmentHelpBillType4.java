/*
 * Offers a fixed list of ten bill types in a full-screen dialog and hands the user's choice to
 * subscribers of the default EventBus. The first onCreateView inflates the shared help layout and
 * runs initView, which builds the rows and connects the list and cancel button. Later calls only
 * detach and return the same view. Clicking a row posts a MessageEvent carrying that row and
 * dismisses the dialog, while cancel just closes it.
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
 * Full-screen picker for retail, deposit, recycle, after-sale and presale bill types; a pick posts
 * BILLTYPE_HELP_CODE3 and closes the dialog.
 */
public class FragmentHelpBillType4 extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Row store for the adapter; initView runs once per fragment instance, so the ten entries are
     * added only on first inflation.
     */
    private List<String[]> listData = new ArrayList<>();
    private View view;

    public static FragmentHelpBillType4 newInstance(String param1, String param2) {
        FragmentHelpBillType4 fragment = new FragmentHelpBillType4();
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
        // Reuses the cached view after detaching it from any previous parent; only the first call
        // inflates and runs initView.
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
        // Rows follow the {code, code, label} layout expected by the adapter and by whoever
        // handles BILLTYPE_HELP_CODE3.
        listData.add(new String[]{"RETAIL", "RETAIL", "零售"});
        listData.add(new String[]{"RETAILE", "RETAILE", "零售换机"});
        listData.add(new String[]{"RETAILR", "RETAILR", "零售退货"});
        listData.add(new String[]{"RETAIL_DP","RETAIL_DP","零售定金"});
        listData.add(new String[]{"RETAIL_DP_R","RETAIL_DP_R","零售退定金"});
        listData.add(new String[]{"RECYCLE", "RECYCLE", "旧机回收"});
        listData.add(new String[]{"RECYCLER", "RECYCLER", "旧机退货"});
        listData.add(new String[]{"AFTERSALE_CASH", "AFTERSALE_CASH", "售后收银"});
        listData.add(new String[]{"PRESALE_ORDER", "PRESALE_ORDER", "预售订单"});
        listData.add(new String[]{"PRESALE_ORDER_RETURN", "PRESALE_ORDER_RETURN", "预售退订单"});
        // The adapter receives listData after it is fully filled, so no later refresh call is
        // needed.
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without posting, so no MessageEvent is sent for this dialog.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 5, for example, gives the {RECYCLE, RECYCLE, label} row, which is posted
        // exactly as stored in listData.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.BILLTYPE_HELP_CODE3, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied on every start, after the dialog's window exists, to make the dialog full
        // screen.
        BaseTools.setDialogFullScreen(this);
    }
}
