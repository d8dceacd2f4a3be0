/*
 * Shows a full-screen list dialog of sale-type rows and posts the tapped row on the default
 * EventBus. onCreate keeps the first factory argument, and initView uses it to decide whether a
 * sixth row is added to the five fixed ones. onCreateView builds the list only on first inflation
 * and reuses the detached cached view afterwards. A tap posts the row and dismisses the dialog;
 * cancel dismisses it without posting.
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

public class FragmentHelpSaleType2 extends DialogFragment implements
        AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private ListView lv_help;
    private Button btn_cancel;

    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentHelpSaleType2.
     */
    public static FragmentHelpSaleType2 newInstance(String param1,
                                                    String param2) {
        FragmentHelpSaleType2 fragment = new FragmentHelpSaleType2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * First factory argument, compared in initView to decide whether a sixth row is added. It is
     * null when there are no arguments, which the literal-first equals check tolerates.
     */
    private String mParam1;

    public FragmentHelpSaleType2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because a View cannot have two parents, the cached view is detached before being
        // returned. Rows and listeners are therefore set up only once per instance.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        } else {
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        listData.clear();
        // Each row repeats its label in all three slots, so the posted array carries the label
        // itself as the id.
        listData.add(new String[]{"全部","全部","全部"});
        listData.add(new String[]{"批发","批发","批发"});
        listData.add(new String[]{"零售","零售","零售"});
        listData.add(new String[]{"调拨", "调拨", "调拨"});
        listData.add(new String[]{"移库", "移库", "移库"});
        // The extra row is added only when mParam1 exactly equals this literal. Any other value,
        // including null, leaves five rows.
        if ("销售查询".equals(mParam1))
            listData.add(new String[]{"售后配件出库","售后配件出库","售后配件出库"});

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
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The cast relies on the adapter returning the String[] row stored in listData for this
        // position.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // Posts with the same SALE_TYPE_HELP_CODE as FragmentHelpSaleType, so receivers must accept
        // the extra labels this list offers.
        EventBus.getDefault().post(new MessageEvent(Constants.SALE_TYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so the full-screen sizing is reapplied
        // each time the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }

}
