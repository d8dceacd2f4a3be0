/*
 * Presents a full-screen picker of seven group-by fields and broadcasts the chosen row over
 * EventBus. The company code arrives through newInstance arguments, is read in onCreate, and is
 * replaced by MainActivity.gsdm in initView when it is empty. onCreateView inflates the layout
 * only on first use and reuses the cached view afterwards, so initView and its row list run once
 * per instance. Tapping a row posts the row array and dismisses; the cancel button only dismisses.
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
 * 分组类型
 */
public class FragmentHelpGroupType extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Rows are {key, key, label} arrays, e.g. {"gsid", "gsid", label}; the whole array is the
     * event payload.
     */
    private List<String[]> listData = new ArrayList<String[]>();
    private String companyCode;
    /**
     * Adapter and views are fields here, but only initView assigns them, and they point into the
     * cached root view.
     */
    private HelpAdapter adapter;
    private ListView lv_help;
    private Button btn_cancel;

    /**
     * Kept between onCreateView calls so the dialog's content survives being shown again without
     * rebuilding.
     */
    private View view;

    public FragmentHelpGroupType() {
        // Required empty public constructor
    }

    /**
     * Only param1 is read back, as the company code; the Bundle keeps it across fragment
     * re-creation.
     */
    public static FragmentHelpGroupType newInstance(String param1, String param2) {
        FragmentHelpGroupType fragment = new FragmentHelpGroupType();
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
        // A View can belong to only one parent, so the cached view is removed from its old
        // container before it is handed back.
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

        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);

        // Cleared before filling so the list holds exactly the seven rows below, in this order.
        listData.clear();
        listData.add(new String[]{"full_name", "full_name", "商品全称"});
        listData.add(new String[]{"gsid", "gsid", "公司"});
        listData.add(new String[]{"category_id", "category_id", "分类"});
        listData.add(new String[]{"brand_id", "brand_id", "品牌"});
        listData.add(new String[]{"name", "name", "型号"});
        listData.add(new String[]{"sales_id", "sales_id", "业务员"});
        listData.add(new String[]{"bill_id", "bill_id", "单据"});

        // The adapter gets the same list instance, so it sees the rows just added.
        adapter = new HelpAdapter(getActivity(), listData);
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
        // Position maps straight to the order above: position 3 gives {"brand_id", "brand_id",
        // label}; the cast assumes HelpAdapter hands back the row array.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // GROUP_TYPE_HELP_CODE routes this pick to its subscriber; FragmentHelpGroupType3 and
        // FragmentHelpGroupType4 post the same code, so the receiver cannot tell which dialog sent
        // it.
        EventBus.getDefault().post(new MessageEvent(Constants.GROUP_TYPE_HELP_CODE, arrays));
        dismiss();
    }

    /**
     * 对话框全屏
     */
    @Override
    public void onStart() {
        // super.onStart shows the dialog first, so the full-screen call works on a live dialog
        // window.
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

}
