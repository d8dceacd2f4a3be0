/*
 * Shows a full-screen dialog listing three fixed sale-type rows and posts the chosen one on the
 * default EventBus. onCreateView inflates and fills the list only the first time for an instance;
 * later calls detach and return the cached view. onItemClick sends the row and dismisses the
 * dialog, while cancel only dismisses it. onCreate reads the first factory argument into
 * companyCode, and initView defaults it from MainActivity.gsdm.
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
 * Picker dialog for sale type (all, wholesale, retail); a choice is posted with
 * SALE_TYPE_HELP_CODE.
 */
public class FragmentHelpSaleType extends DialogFragment implements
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
     * @return A new instance of fragment FragmentHelpSaleType.
     */
    public static FragmentHelpSaleType newInstance(String param1,
                                                   String param2) {
        FragmentHelpSaleType fragment = new FragmentHelpSaleType();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpSaleType() {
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
        // Removing the cached view from its old parent is needed because a View can only be
        // attached once. initView runs only when the layout is inflated.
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
        // Each row repeats its label in all three slots, so a receiver gets the label text itself
        // wherever it would read an id or code.
        listData.add(new String[]{"全部","全部","全部"});
        listData.add(new String[]{"批发","批发","批发"});
        listData.add(new String[]{"零售","零售","零售"});

        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without posting, so subscribers of SALE_TYPE_HELP_CODE receive
                // nothing in that case.
                getDialog().dismiss();
            }
        });
        // A null or empty first argument falls back to MainActivity.gsdm. This runs after the rows
        // are set and does not change them.
        if (TextUtils.isEmpty(companyCode))
            companyCode = MainActivity.gsdm;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Works only if the adapter returns the String[] row stored for this position.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // SALE_TYPE_HELP_CODE is shared with FragmentHelpSaleType2, so one receiver handles both
        // pickers and cannot tell which one posted.
        EventBus.getDefault().post(new MessageEvent(Constants.SALE_TYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart has shown the dialog, so every start gets the full-screen
        // sizing.
        BaseTools.setDialogFullScreen(this);
    }

}
