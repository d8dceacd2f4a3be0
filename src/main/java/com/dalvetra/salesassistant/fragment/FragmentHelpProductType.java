/*
 * Presents five fixed product-type rows in a full-screen list dialog and posts the tapped row to
 * the default EventBus. The first call to onCreateView inflates the layout and fills the list.
 * Later calls on the same instance detach and return the cached view, so the rows and listeners
 * are set up only once. onItemClick forwards the chosen row and closes the dialog, while the
 * cancel button only closes it.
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
 * Picker dialog for product type; rows use ids 0 to 4 and the choice is always posted with event
 * PRODUCT_TYPE_HELP_CODE.
 */
public class FragmentHelpProductType extends DialogFragment implements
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
     * @return A new instance of fragment FragmentHelpProductType.
     */
    public static FragmentHelpProductType newInstance(String param1,
                                                      String param2) {
        FragmentHelpProductType fragment = new FragmentHelpProductType();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpProductType() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view is detached from its old parent before it is handed back, because a View
        // cannot be added to a second parent. The list is built only in the branch that inflates.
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
        // Rows are appended without clearing first; initView runs once per instance, so the list
        // holds these five rows. Each row holds its id twice, followed by its label.
        listData.add(new String[]{"0","0","实物商品"});
        listData.add(new String[]{"1","1","套餐"});
        listData.add(new String[]{"2","2","保障服务"});
        listData.add(new String[]{"3","3","分期"});
        listData.add(new String[]{"4","4","虚拟商品"});

        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        // Cancel closes the dialog without posting an event, so subscribers receive nothing when
        // the user backs out.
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
        // This cast succeeds only if the adapter hands back the String[] row stored in listData
        // for this position.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // Receivers identify this picker by the fixed PRODUCT_TYPE_HELP_CODE; changing it breaks
        // whoever subscribes for it.
        EventBus.getDefault().post(new MessageEvent(Constants.PRODUCT_TYPE_HELP_CODE , arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so the full-screen setting is reapplied
        // each time the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }

}
