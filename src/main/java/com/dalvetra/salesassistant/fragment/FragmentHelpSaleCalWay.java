/*
 * Builds a full-screen list dialog from three fixed calculation-way rows and forwards the tapped
 * row on the default EventBus. onCreate reads the first factory argument as a company code, and
 * initView defaults it from MainActivity.gsdm. onCreateView fills the list only on first inflation
 * and afterwards returns the cached view. A tap posts the row and dismisses the dialog; cancel
 * dismisses it without posting.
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
 * Picker dialog for the sale calculation way with three fixed choices; a selection is posted with
 * SALE_INSURANCE_CALWAY_HELP_CODE.
 */
public class FragmentHelpSaleCalWay extends DialogFragment implements
        AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private ListView lv_help;
    private Button btn_cancel;

    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();
    private String companyCode;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentHelpSaleCalWay.
     */
    public static FragmentHelpSaleCalWay newInstance(String param1,
                                                     String param2) {
        FragmentHelpSaleCalWay fragment = new FragmentHelpSaleCalWay();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpSaleCalWay() {
        // Required empty public constructor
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
        // A View cannot belong to two parents, so the cached view is removed from its previous
        // container before it is reused. Only the inflating branch calls initView.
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
        // Clearing leaves exactly the three rows below in the list.
        listData.clear();
        // Rows are {id, code, label}; ids 1 to 3 are what receivers of
        // SALE_INSURANCE_CALWAY_HELP_CODE get as the choice.
        listData.add(new String[]{"1","1","单独利润体现"});
        listData.add(new String[]{"2","2","计入串号成本"});
        listData.add(new String[]{"3","3","计入串号利润"});

        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through cancel posts nothing, so a subscriber waiting on this code sees
                // no event.
                getDialog().dismiss();
            }
        });
        // An absent or empty first argument falls back to MainActivity.gsdm. This check runs after
        // the list is built and has no effect on the rows.
        if (TextUtils.isEmpty(companyCode))
            companyCode = MainActivity.gsdm;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The cast depends on the adapter returning the String[] row for the position. The full
        // array is posted, not only its id.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.SALE_INSURANCE_CALWAY_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so the full-screen sizing is reapplied on
        // each start.
        BaseTools.setDialogFullScreen(this);
    }

}
