/*
 * Shows a full-screen list dialog of goal types and reports the tapped row to the rest of the app
 * through EventBus. newInstance packs the company code into the arguments, onCreate reads it back,
 * and onCreateView inflates the layout once and hands off to initView. initView fills the two
 * rows, wires the cancel button and falls back to MainActivity.gsdm for the company code. A row
 * tap posts that row's String[] and closes the dialog.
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
 * 帮助
 */
public class FragmentHelpGoalType extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Each row is a three-element array whose first two entries are equal, e.g. {"1", "1", label},
     * and the whole array is what a tap posts.
     */
    private List<String[]> listData = new ArrayList<String[]>();
    private String companyCode;

    /**
     * Root view cached across onCreateView calls, so the list, adapter and listeners are built
     * only once per fragment instance.
     */
    private View view;

    public FragmentHelpGoalType() {
        // Required empty public constructor
    }

    /**
     * param1 becomes the company code in onCreate; keeping it in the arguments Bundle lets the
     * framework restore it when it re-creates the fragment.
     */
    public static FragmentHelpGoalType newInstance(String param1, String param2) {
        FragmentHelpGoalType fragment = new FragmentHelpGoalType();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
        // A cached view can still hang on the parent it was given last time, and a View may have
        // only one parent, so it is detached before being returned again.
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

    /**
     * 初始化数据
     */
    private void initView() {

        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);

        // Clearing first keeps the list at exactly these two rows.
        listData.clear();
        listData.add(new String[]{"1", "1", "按门店"});
        listData.add(new String[]{"2", "2", "按业务员"});

        HelpAdapter adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // 如果Bundle传递过来的公司代码为空，则使用默认的公司代码
        if (TextUtils.isEmpty(companyCode)) {
            companyCode = MainActivity.gsdm;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast depends on HelpAdapter returning the row array for a position; tapping position
        // 1 yields {"2", "2", label}.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // GOAL_TYPE_HELP_CODE tells subscribers this pick came from this dialog; the receiver must
        // handle it with a String[] payload.
        EventBus.getDefault().post(new MessageEvent(Constants.GOAL_TYPE_HELP_CODE, arrays));
        dismiss();
    }

    /**
     * 对话框全屏
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so the full-screen helper acts on a
        // dialog that is already up.
        BaseTools.setDialogFullScreen(this);
    }

}
