/*
 * Offers a fixed three-row choice of bill type in a full-screen list dialog, and posts the tapped
 * row with the event code given to newInstance. The rows are built locally in initView, so there
 * is no network request and the list is ready as soon as the view is inflated. Each row keeps the
 * request value in its first two slots and the label in the third. Cancel closes the dialog
 * without posting.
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

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 数据看板的单据类型（全部、零售、批发），选中结果以调用方传入的事件码发送
 */
public class FragmentHelpDataBillType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private List<String[]> listData = new ArrayList<>();
    private View view;
    private int code;

    public FragmentHelpDataBillType() {
        // Required empty public constructor
    }

    /**
     * @param code   选中后发送的事件码
     * @param param2 未使用
     */
    public static FragmentHelpDataBillType newInstance(int code, String param2) {
        FragmentHelpDataBillType fragment = new FragmentHelpDataBillType();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, code);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt without a default gives 0 when the key is missing, so the event is then
            // posted with code 0.
            code = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Detaches a reused view from its previous parent before it is returned, so the dialog can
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
        // Cleared first, so a second run of initView would not append duplicate rows.
        listData.clear();
        // id 即请求里的 billType，"all" 为默认值
        listData.add(new String[]{"all", "all", "全部"});
        listData.add(new String[]{"RETAIL", "RETAIL", "零售"});
        listData.add(new String[]{"WSA", "WSA", "批发"});
        // The adapter is built directly from the filled list, so the rows appear immediately
        // without onDataChanged.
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
        // Posts the whole row; for example, tapping the second row sends {"RETAIL", "RETAIL",
        // "零售"}.
        EventBus.getDefault().post(new MessageEvent(code, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window sizing is delegated to BaseTools each time the dialog starts.
        BaseTools.setDialogFullScreen(this);
    }
}
