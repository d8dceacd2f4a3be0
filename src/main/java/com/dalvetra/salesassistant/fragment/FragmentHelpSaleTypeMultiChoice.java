/*
 * Shows a full-screen dialog with a checkbox list of fixed option names, lets the user tick
 * several, and on confirm posts the ticked names to EventBus under Constants.SALE_TYPE_HELP_CODE.
 * The first argument decides whether a fifth option is added. The second argument is a
 * comma-separated list of names ticked last time, and matching rows start checked. Each HelpOption
 * in listData holds its own selected flag: onItemClick writes it, and both the adapter's convert
 * and sendMultiData read it. The inflated view is cached, so a recreated view keeps the same list
 * and ticks.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FragmentHelpSaleTypeMultiChoice extends DialogFragment
        implements AdapterView.OnItemClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * First argument. initView compares it with a fixed label to decide whether the extra option
     * row is added.
     */
    private String mParam1;

    private View view;
    /**
     * Backing list shared by the adapter, onItemClick and sendMultiData. The selected flag on each
     * element is the only record of what is ticked.
     */
    private List<HelpOption> listData=new ArrayList<>();

    /**
     * Read once from the second argument and used only in initView. Later ticks are never written
     * back here.
     */
    private String lastChoiceSaleType; //保存上次选择的结果

    public FragmentHelpSaleTypeMultiChoice() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentHelpSaleTypeMultiChoice.
     */
    public static FragmentHelpSaleTypeMultiChoice newInstance(String param1, String param2) {
        FragmentHelpSaleTypeMultiChoice fragment = new FragmentHelpSaleTypeMultiChoice();
        Bundle args = new Bundle();
        // The second value is read back in onCreate as the comma-separated previous selection.
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both fields stay null, so there is no extra option and no
        // pre-selection.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            lastChoiceSaleType = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // When the view is recreated, the cached view is detached from its old parent so it can be
        // returned again. initView runs only on the first inflate, so the adapter, listeners and
        // ticks carry over.
        if(view!=null){
            ViewGroup p=(ViewGroup)view.getParent();
            if(p!=null){
                p.removeView(view);
            }
        }else{
            view=inflater.inflate(R.layout.fragment_help,container,false);
            initView();
        }
        return view;
    }

    private void initView() {
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        Button btn_confirm = (Button) view.findViewById(R.id.help_btn_confirm);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);

        // The confirm button is shown explicitly because this dialog commits its result on
        // confirm, not on a row tap.
        btn_confirm.setVisibility(View.VISIBLE);

        // The list is cleared before the fixed options are added, so a repeated call starts from
        // an empty list instead of doubling the rows.
        listData.clear();
        //存储选择的数据名称
        listData.add(new HelpOption("批发"));
        listData.add(new HelpOption("零售"));
        listData.add(new HelpOption("调拨"));
        listData.add(new HelpOption("移库"));
        //只有在销售查询中才会有售后配件出库。
        if("销售查询".equals(mParam1)){
            listData.add(new HelpOption("售后配件出库"));
        }
        //选中上次选择的方式
        if(lastChoiceSaleType!=null){
            // An option is ticked when its name exactly equals any comma-separated piece. For
            // "A,B", the rows named A and B are checked. Pieces are not trimmed, so "A, B" matches
            // only A.
            String[] strings=lastChoiceSaleType.split(",");
            for(int i=0;i<listData.size();i++){
                String name=listData.get(i).getName();
                for (String string : strings) {
                    if (name != null && name.equals(string)) {
                        listData.get(i).setSelected(true);
                    }
                }
            }
        }

        // convert rebinds the name and checkbox from the HelpOption each time a row is drawn. A
        // recycled row therefore shows the model's state rather than whatever its checkbox held
        // before.
        CommonAdapter<HelpOption> mAdapter =new CommonAdapter<HelpOption>
                (getActivity(), listData, R.layout.item_cust_multi_choice_help) {
            @Override
            public void convert(ViewHolder viewHolder, HelpOption helpOption) {
                TextView tv_name= (TextView) viewHolder.getView(R.id.item_installment_tv_name);
                tv_name.setGravity(Gravity.CENTER);
                tv_name.setText(helpOption.getName());

                CheckBox cb_choice = (CheckBox) viewHolder.getView(R.id.item_audit_cb_select);
                cb_choice.setChecked(helpOption.isSelected());
            }
        };

        lv_help.setAdapter(mAdapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without posting anything.
                getDialog().dismiss();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMultiData();
            }
        });
    }

    /**
     * 将listData中选中的数据发送出去
     */
    private void sendMultiData(){
        // Collects the ticked names in list order, each followed by a comma.
        StringBuilder builder=new StringBuilder();
        for(HelpOption customer:listData){
            boolean selected= customer.isSelected();
            if(selected){
                builder.append(customer.getName()).append(",");
            }
        }

        // With nothing ticked, an array of three nulls is posted instead of names.
        if(TextUtils.isEmpty(builder.toString())){
            EventBus.getDefault().post(new MessageEvent(Constants.SALE_TYPE_HELP_CODE,new String[]{null,null,null}));
        }else{
            // The trailing comma is cut off. Ticking options A and C builds "A,C," and sends
            // "A,C". The joined string goes into slots 0 and 2, and slot 1 stays null.
            String sendDataStr = builder.substring(0, builder.lastIndexOf(","));
            String []str={sendDataStr,null,sendDataStr};
            EventBus.getDefault().post(new MessageEvent(Constants.SALE_TYPE_HELP_CODE,str));
        }
        // The dialog closes after posting in either branch.
        dismiss();
    }
    /**
     * The full-screen setting is applied in onStart, once the dialog window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's checkbox is reached through the ViewHolder kept as the row view's tag and is
        // toggled directly. Its new state is then copied onto the HelpOption so that later redraws
        // and sendMultiData see it.
        HelpOption choice= (HelpOption) parent.getItemAtPosition(position);
        CheckBox cb_choice= (CheckBox) ((ViewHolder)view.getTag()).getView(R.id.item_audit_cb_select);
        cb_choice.toggle();
        //把选中状态保存到javabean中
        choice.setSelected(cb_choice.isChecked());
        listData.set(position,choice);
    }
}
