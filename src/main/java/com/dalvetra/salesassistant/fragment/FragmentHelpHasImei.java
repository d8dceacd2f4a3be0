/*
 * Offers a yes/no choice in a full-screen list dialog, and posts the tapped row with
 * Constants.HAS_IMEI_HELP_CODE. The two rows are built locally in initView, so no network call is
 * made and the list is ready as soon as the view is inflated. Each row carries "1" or "0" in its
 * first two slots and the label in the third. Cancel dismisses without posting.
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
 * 是否为IMEI商品，选中结果以事件 43 发送
 */
public class FragmentHelpHasImei extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private List<String[]> listData = new ArrayList<>();
    /**
     * Kept between onCreateView calls, so the layout and its rows are created only once per
     * fragment instance.
     */
    private View view;

    public FragmentHelpHasImei() {
        // Required empty public constructor
    }

    public static FragmentHelpHasImei newInstance(String param1, String param2) {
        FragmentHelpHasImei fragment = new FragmentHelpHasImei();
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
        // Detaches a reused view from its former parent before it is returned, so the dialog can
        // attach it again.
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
        // Cleared first, so the two rows are never added twice.
        listData.clear();
        listData.add(new String[]{"1", "1", "是"});
        // Example: tapping the second row posts {"0", "0", "否"}, so a receiver reads the flag from
        // slot 0 or slot 1.
        listData.add(new String[]{"0", "0", "否"});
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
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // The event code is fixed, so subscribers tell this choice apart only by
        // Constants.HAS_IMEI_HELP_CODE.
        EventBus.getDefault().post(new MessageEvent(Constants.HAS_IMEI_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hands the window sizing to BaseTools every time the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }
}
