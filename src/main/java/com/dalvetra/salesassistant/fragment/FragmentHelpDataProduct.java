/*
 * Lists strings supplied by the caller in a full-screen dialog, and posts the tapped one as a
 * ProductEvent carrying the event code, the text and its position. newInstance stores the code and
 * the string list in the arguments, and onCreate reads them back. initView turns each string into
 * a row whose first slot is its index. Unlike the sibling dialogs, it posts only the row's label
 * and position rather than the whole row array.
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
import com.dalvetra.salesassistant.domain.ProductEvent;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 数据看板商品页的选项（战报类型、型号），选项由调用方传入，选中结果以 ProductEvent 发送
 */
public class FragmentHelpDataProduct extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private List<String[]> listData = new ArrayList<>();
    private View view;
    private int code;
    /**
     * A null value, from missing arguments, leaves the dialog with an empty list.
     */
    private ArrayList<String> items;

    public FragmentHelpDataProduct() {
        // Required empty public constructor
    }

    /**
     * @param code  选中后发送的事件码
     * @param items 选项
     */
    public static FragmentHelpDataProduct newInstance(int code, ArrayList<String> items) {
        FragmentHelpDataProduct fragment = new FragmentHelpDataProduct();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, code);
        args.putStringArrayList(ARG_PARAM2, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no stored value, getInt gives 0, so the ProductEvent would then carry code 0.
            code = getArguments().getInt(ARG_PARAM1);
            items = getArguments().getStringArrayList(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Detaches a kept view from any old parent so it can be returned and attached again.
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
        // Cleared first, so rebuilding never duplicates rows.
        listData.clear();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Example: items ["A", "B"] become the rows {"0", "A", "A"} and {"1", "B", "B"}.
                listData.add(new String[]{String.valueOf(i), items.get(i), items.get(i)});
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
        // arrays[2] is the original string, and position equals its index in items, because rows
        // were added in list order with none skipped.
        EventBus.getDefault().post(new ProductEvent(code, arrays[2], position));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The full-screen window sizing is reapplied through BaseTools on every start.
        BaseTools.setDialogFullScreen(this);
    }
}
