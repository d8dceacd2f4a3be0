/*
 * Shows a full-screen dialog with three fixed zero-value display choices and reports the tapped
 * one over EventBus. onCreateView inflates the shared help layout once and fills the list through
 * initView; later calls reuse that view. A tap in onItemClick reads the row back as a String[],
 * posts it with SHOW_ZERO_HELP_CODE and closes the dialog. The cancel button closes the dialog
 * without posting anything.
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
import com.dalvetra.salesassistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择零值显示方式
 */
@Deprecated
public class FragmentHelpShowZero extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Holds the inflated layout across onCreateView calls, so the list and its rows are built only
     * once per fragment instance.
     */
    private View view;

    /**
     * Rows handed to HelpAdapter. They are filled once in initView and read back through the list
     * view when a row is tapped.
     */
    private List<String[]> listData = new ArrayList<>();

    public FragmentHelpShowZero() {
        // Required empty public constructor
    }

    public static FragmentHelpShowZero newInstance(String param1, String param2) {
        FragmentHelpShowZero fragment = new FragmentHelpShowZero();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An Android view can have only one parent, so a cached view still attached to an old
        // container is detached before it is returned again.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null)
                parent.removeView(view);

        }else{
            view = inflater.inflate(R.layout.fragment_help,container,false);
            initView();
        }
        return view;
    }

    private void initView() {
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Each row is {id, second field, label}, the same three-slot shape the other pickers post,
        // so the receiver of SHOW_ZERO_HELP_CODE can read all of them alike.
        listData.add(new String[]{"1", "1", "不显示零金额"});
        listData.add(new String[]{"1", "1", "不显示零余额"});
        listData.add(new String[]{"1", "1", "不显示零发生额"});

        HelpAdapter adapter = new HelpAdapter(getActivity(), listData);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on HelpAdapter returning the String[] row for the position; for the first row
        // this is {"1", "1", "不显示零金额"}.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // SHOW_ZERO_HELP_CODE is fixed for this picker; the receiver tells pickers apart only by
        // this number.
        EventBus.getDefault().post(new MessageEvent(Constants.SHOW_ZERO_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, by which point the DialogFragment has created and shown its
        // dialog, so BaseTools.setDialogFullScreen works on a dialog that already exists.
        BaseTools.setDialogFullScreen(this);
    }
}
