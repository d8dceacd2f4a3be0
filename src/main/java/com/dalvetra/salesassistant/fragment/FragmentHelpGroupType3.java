/*
 * Shows a full-screen list of group-by fields and hands the chosen one to EventBus subscribers.
 * newInstance stores the company code in arguments; onCreate reads it, and initView swaps in
 * MainActivity.gsdm when it is empty. onCreateView inflates and calls initView only the first
 * time, caching the root view and detaching it from an old parent on later calls. A row tap posts
 * the row's String[] and dismisses, and the cancel button dismisses without posting.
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
 * Group-by picker with the same twelve fields as FragmentHelpGroupType2 in a different order, but
 * it posts GROUP_TYPE_HELP_CODE, not GROUP_TYPE_HELP_CODE2.
 */
public class FragmentHelpGroupType3 extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Rows are {key, key, label}, e.g. {"warehouse_id", "warehouse_id", label}; the tapped array
     * is sent unchanged.
     */
    private List<String[]> listData = new ArrayList<String[]>();
    private String companyCode;
    /**
     * Assigned only in initView and bound to the cached view, so they stay valid as long as that
     * view is reused.
     */
    private HelpAdapter adapter;
    private ListView lv_help;
    private Button btn_cancel;

    /**
     * Holds the inflated layout so later onCreateView calls skip inflating and rebuilding the
     * list.
     */
    private View view;

    public FragmentHelpGroupType3() {
        // Required empty public constructor
    }

    /**
     * Only param1 is read back, as the company code; the arguments Bundle keeps it when the
     * framework re-creates the fragment.
     */
    public static FragmentHelpGroupType3 newInstance(String param1, String param2) {
        FragmentHelpGroupType3 fragment = new FragmentHelpGroupType3();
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
        // A reused view may still sit in its former container, and a View can have only one
        // parent, so it is detached before being returned.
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

        // Cleared so the list holds exactly twelve rows in the order below, which is what decides
        // each row's position.
        listData.clear();
        listData.add(new String[]{"brand_id", "brand_id", "品牌"});
        listData.add(new String[]{"TopLevelCategoryName", "TopLevelCategoryName", "按商品大类"});
        listData.add(new String[]{"category_id", "category_id", "商品分类"});
        listData.add(new String[]{"name", "name", "商品型号"});
        listData.add(new String[]{"full_name", "full_name", "商品全称"});
        listData.add(new String[]{"gsid", "gsid", "公司"});
        listData.add(new String[]{"warehouse_id", "warehouse_id", "仓库"});
        listData.add(new String[]{"supplier_id", "supplier_id", "供应商"});
        listData.add(new String[]{"cust_id", "cust_id", "客户"});
        listData.add(new String[]{"business_date", "business_date", "按日期"});
        listData.add(new String[]{"sales_id", "sales_id", "业务员"});
        listData.add(new String[]{"code", "code", "按渠道地区"});

        // The adapter gets this list instance, so ListView positions line up with listData
        // indexes.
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
        // Because of the order above, position 1 yields the TopLevelCategoryName row and position
        // 10 the sales_id row; the cast assumes HelpAdapter returns row arrays.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // GROUP_TYPE_HELP_CODE is shared with FragmentHelpGroupType and FragmentHelpGroupType4, so
        // one subscriber gets picks from all three and sees only the posted row array.
        EventBus.getDefault().post(new MessageEvent(Constants.GROUP_TYPE_HELP_CODE, arrays));
        // Posting happens before dismissal, so the event is sent while the dialog is still open.
        dismiss();
    }

    /**
     * 对话框全屏
     */
    @Override
    public void onStart() {
        // Called after super.onStart has shown the dialog, so the full-screen helper acts on a
        // visible dialog.
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

}
