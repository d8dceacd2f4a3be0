/*
 * Shows a full-screen list dialog of DataInfoHelp options supplied by the caller, and posts the
 * tapped row on the EventBus. newInstance stores the options in the argument Bundle, and onCreate
 * reads them back. onCreateView then builds the rows from them once, so the options must be in
 * place before the view is first created. Each row is a three-string array that HelpAdapter
 * displays, and onItemClick posts that same array with Constants.DATA_CATEGORY_HELP_CODE before
 * dismissing. Cancel closes the dialog without posting.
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
import com.dalvetra.salesassistant.domain.DataInfoHelp;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 数据看板的商品类别，选项由调用方传入，选中结果以事件 18 发送
 */
public class FragmentHelpCategory extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Rows handed to the adapter; each is {id, id, name}, so the first two slots always hold the
     * same value.
     */
    private List<String[]> listData = new ArrayList<>();
    /**
     * Kept across onCreateView calls so the layout is inflated and the rows are built only once
     * per fragment instance.
     */
    private View view;
    private ArrayList<DataInfoHelp> options;

    public FragmentHelpCategory() {
        // Required empty public constructor
    }

    /**
     * @param options 可选的类别
     * @param param2  未使用
     */
    public static FragmentHelpCategory newInstance(ArrayList<DataInfoHelp> options, String param2) {
        FragmentHelpCategory fragment = new FragmentHelpCategory();
        Bundle args = new Bundle();
        // The list goes in as a Serializable, so its DataInfoHelp elements must themselves be
        // serializable when the fragment's arguments are saved.
        args.putSerializable(ARG_PARAM1, options);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The unchecked cast is why onCreate carries the SuppressWarnings annotation; with no
            // arguments, options stays null and the dialog shows an empty list.
            options = (ArrayList<DataInfoHelp>) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a repeat call the kept view may still be attached to its old parent; detaching it
        // first avoids the "child already has a parent" error when the dialog adds it again.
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
        // Cleared before filling, so the rows are not duplicated if initView ever runs again.
        listData.clear();
        if (options != null) {
            // id 为商品类别编码
            for (DataInfoHelp option : options) {
                // Example: an option with id "A01" and name "Phones" becomes the row {"A01",
                // "A01", "Phones"}.
                listData.add(new String[]{option.getId(), option.getId(), option.getName()});
            }
        }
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
        // The cast expects HelpAdapter to return the row array it was built from at this position.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.DATA_CATEGORY_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the full-screen window sizing through BaseTools each time the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }
}
