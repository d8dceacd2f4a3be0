/*
 * Offers a full-screen list of group-by fields and reports the tapped one through EventBus. The
 * company code goes in through newInstance arguments, comes out in onCreate, and defaults to
 * MainActivity.gsdm inside initView when empty. onCreateView inflates once and calls initView,
 * which builds the rows, sets the adapter and wires the list and cancel listeners; later calls
 * reuse the cached view. A tap posts the row array then dismisses; cancel only dismisses.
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
 * Group-by picker for package data with eight fields; it posts GROUP_TYPE_HELP_CODE, like
 * FragmentHelpGroupType and FragmentHelpGroupType3.
 */
public class FragmentHelpGroupType4 extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Rows are {key, key, label} arrays, e.g. {"MbpackCategory", "MbpackCategory", label}; the
     * tapped array is the payload as is.
     */
    private List<String[]> listData = new ArrayList<String[]>();
    private String companyCode;
    /**
     * Set once by initView against the cached view and not reassigned anywhere else here.
     */
    private HelpAdapter adapter;
    private ListView lv_help;
    private Button btn_cancel;

    /**
     * Caching the root view keeps the built list and listeners across repeated onCreateView calls.
     */
    private View view;

    public FragmentHelpGroupType4() {
        // Required empty public constructor
    }

    /**
     * param1 becomes the company code in onCreate; the arguments Bundle carries it through
     * fragment re-creation.
     */
    public static FragmentHelpGroupType4 newInstance(String param1, String param2) {
        FragmentHelpGroupType4 fragment = new FragmentHelpGroupType4();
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
        // A View may have only one parent, so a cached view still attached to a previous container
        // is removed before being returned.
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

        // Cleared first so the list holds exactly eight rows in the order below, fixing each row's
        // position.
        listData.clear();
        listData.add(new String[]{"category_id", "category_id", "商品分类"});
        listData.add(new String[]{"MbpackCategory", "MbpackCategory", "套餐分类"});
        listData.add(new String[]{"full_name", "full_name", "套餐名称"});
        listData.add(new String[]{"gsid", "gsid", "公司"});
        listData.add(new String[]{"company_type", "company_type", "公司类型"});
        listData.add(new String[]{"sales_id", "sales_id", "业务员"});
        listData.add(new String[]{"business_date", "business_date", "按日期"});
        listData.add(new String[]{"MbpackCustSupplier", "MbpackCustSupplier", "结算单位"});

        // The adapter is built on this same list, so a ListView position indexes straight into
        // listData.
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
        // Position 0 yields the category_id row and position 7 the MbpackCustSupplier row; the
        // cast assumes HelpAdapter returns the row array for a position.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // GROUP_TYPE_HELP_CODE is shared with two other pickers, so a receiver told apart only by
        // code cannot know this row came from the package list.
        EventBus.getDefault().post(new MessageEvent(Constants.GROUP_TYPE_HELP_CODE, arrays));
        // The event is posted before this call, so subscribers receive it before the dialog goes
        // away.
        dismiss();
    }

    /**
     * 对话框全屏
     */
    @Override
    public void onStart() {
        // super.onStart shows the dialog first, so the full-screen helper works on a dialog that
        // is already showing.
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

}
