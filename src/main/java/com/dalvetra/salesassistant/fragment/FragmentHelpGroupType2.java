/*
 * Lets the user pick a group-by field from a full-screen list and sends the choice to subscribers
 * over EventBus. Creation goes newInstance, then onCreate to read the company code from arguments,
 * then onCreateView, which inflates once and calls initView to build rows, attach the adapter and
 * listeners and default the company code. Later onCreateView calls reuse the cached view,
 * detaching it from any earlier parent. A tap posts the row array and closes the dialog, while
 * cancel just closes it.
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
 * Group-by picker that offers twelve fields, including date and channel region, and posts the
 * chosen row with GROUP_TYPE_HELP_CODE2.
 */
public class FragmentHelpGroupType2 extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Each entry is {key, key, label}; the key appears twice, e.g. {"code", "code", label}, and
     * the full array travels with the event.
     */
    private List<String[]> listData = new ArrayList<String[]>();
    private String companyCode;
    /**
     * Set once in initView and tied to the cached view; nothing else here reassigns them.
     */
    private HelpAdapter adapter;
    private ListView lv_help;
    private Button btn_cancel;

    /**
     * Cached so a second onCreateView returns the same content instead of inflating and refilling
     * the list.
     */
    private View view;

    public FragmentHelpGroupType2() {
        // Required empty public constructor
    }

    /**
     * param1 is stored under ARG_PARAM1 and read in onCreate as the company code, surviving
     * fragment re-creation through the Bundle.
     */
    public static FragmentHelpGroupType2 newInstance(String param1, String param2) {
        FragmentHelpGroupType2 fragment = new FragmentHelpGroupType2();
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
        // The cached view may still be attached to the previous container; since a View can have
        // one parent only, it is removed first.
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

        // Clearing before adding guarantees exactly twelve rows in this order, which fixes each
        // row's list position.
        listData.clear();
        listData.add(new String[]{"brand_id", "brand_id", "品牌"});
        listData.add(new String[]{"category_id", "category_id", "商品分类"});
        listData.add(new String[]{"name", "name", "商品型号"});
        listData.add(new String[]{"full_name", "full_name", "商品全称"});
        listData.add(new String[]{"gsid", "gsid", "公司"});
        listData.add(new String[]{"warehouse_id", "warehouse_id", "仓库"});
        listData.add(new String[]{"supplier_id", "supplier_id", "供应商"});
        listData.add(new String[]{"cust_id", "cust_id", "客户"});
        listData.add(new String[]{"sales_id", "sales_id", "业务员"});
        listData.add(new String[]{"business_date", "business_date", "按日期"});
        listData.add(new String[]{"TopLevelCategoryName", "TopLevelCategoryName", "按商品大类"});
        listData.add(new String[]{"code", "code", "按渠道地区"});

        // The adapter receives this same list, so positions in the ListView match indexes into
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
        // With the order above, position 0 yields {"brand_id", "brand_id", label} and position 11
        // yields {"code", "code", label}; the cast relies on HelpAdapter returning row arrays.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // GROUP_TYPE_HELP_CODE2 sets this dialog's events apart from the other group pickers, which
        // post GROUP_TYPE_HELP_CODE.
        EventBus.getDefault().post(new MessageEvent(Constants.GROUP_TYPE_HELP_CODE2, arrays));
        // Dismissed only after posting, so the event goes out before the dialog closes.
        dismiss();
    }

    /**
     * 对话框全屏
     */
    @Override
    public void onStart() {
        // super.onStart shows the dialog, so the full-screen helper runs on a dialog that is
        // already visible.
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

}
