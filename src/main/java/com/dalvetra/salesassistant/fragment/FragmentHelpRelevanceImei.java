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
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择关联串号：列出调用方传入的商品串号，选中结果以 RelevanceImeiEvent 发送
 */
public class FragmentHelpRelevanceImei extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private List<String[]> listData = new ArrayList<>();
    private View view;
    private ArrayList<String> imeis;
    private int code;
    private int index;

    public FragmentHelpRelevanceImei() {
        // Required empty public constructor
    }

    /**
     * @param imeis 可选的串号
     * @param code  42 套餐，43 分期，44 保险
     * @param index 发起选择的行
     */
    public static FragmentHelpRelevanceImei newInstance(ArrayList<String> imeis, int code, int index) {
        FragmentHelpRelevanceImei fragment = new FragmentHelpRelevanceImei();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PARAM1, imeis);
        args.putInt(ARG_PARAM2, code);
        args.putInt(ARG_PARAM3, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imeis = getArguments().getStringArrayList(ARG_PARAM1);
            code = getArguments().getInt(ARG_PARAM2);
            index = getArguments().getInt(ARG_PARAM3, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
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
        listData.clear();
        if (imeis != null) {
            for (String imei : imeis) {
                listData.add(new String[]{imei, imei, imei});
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
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new RelevanceImeiEvent(code, index, arrays[0]));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }
}
