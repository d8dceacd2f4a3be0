/*
 * Shows a full-screen list dialog with four fixed product-mark rows and broadcasts the tapped row
 * on the default EventBus. The caller chooses an event code and an index through newInstance, and
 * onCreate reads them back from the arguments. onCreateView builds the list only once per instance
 * and reuses that view afterwards. onItemClick posts a MessageEvent that carries the code, the row
 * array and the index, then closes the dialog. The cancel button closes it without posting.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FragmentHelpProductMark extends DialogFragment implements
        AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private ListView lv_help;
    private Button btn_cancel;

    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();

    /**
     * Event code given by the caller and posted unchanged with every selection; it stays 0 when
     * the fragment has no arguments.
     */
    private int code;

    /**
     * Echoed back in the posted event next to the row. It is -1 when the arguments lack the key,
     * but 0 when there are no arguments at all, since the field keeps its Java default.
     */
    private int index;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param code  event code posted with the selected item.
     * @param index index posted with the selected item.
     * @return A new instance of fragment FragmentHelpProductMark.
     */
    public static FragmentHelpProductMark newInstance(int code, int index) {
        FragmentHelpProductMark fragment = new FragmentHelpProductMark();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, code);
        args.putInt(ARG_PARAM2, index);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpProductMark() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            code = getArguments().getInt(ARG_PARAM1,0);
            index = getArguments().getInt(ARG_PARAM2,-1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so a cached view still attached to an earlier container
        // is detached before it is returned. Because of this branch, initView runs only on the
        // first inflation of this instance.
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
        // Clearing leaves exactly these four rows. Each row repeats its number in the first two
        // slots and holds the display label in the third.
        listData.clear();
        listData.add(new String[]{"1","1","主商品"});
        listData.add(new String[]{"2","2","赠品"});
        listData.add(new String[]{"3","3","搭售"});
        listData.add(new String[]{"4","4","套装"});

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
        // The cast relies on HelpAdapter returning the String[] row for each position. The whole
        // array, not just the id, goes to the receiver.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(code , arrays,index));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so the full-screen sizing is applied each
        // time the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }

}
