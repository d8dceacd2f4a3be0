/*
 * Shows a full-screen list of users fetched from the server and posts the tapped one, together
 * with three caller-supplied integers, over EventBus. newInstance stores code, index and option in
 * the arguments, and onCreate reads them back. initView then wires the list and the cancel button
 * and starts CompanyInfoTask, which queries user/queryGrid on a worker thread and collects rows as
 * {id, gsdm, realName}. onPostExecute fills the HelpAdapter or shows a toast. A tap posts
 * MessageEvent(row, code, index, option) and dismisses the dialog.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.HelpAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHelpOrderSalesman extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys for the three integers. Their meaning is given by the trailing comments, and
     * each defaults to 0 when absent.
     */
    private static final String ARG_PARAM1 = "param1"; // code
    private static final String ARG_PARAM2 = "param2"; // index
    private static final String ARG_PARAM3 = "param3"; // option

    private View view;

    private HelpAdapter adapter;
    /**
     * Rows are {id, gsdm, realName}, appended on the worker thread and given to the adapter only
     * after a 200 reply.
     */
    private List<String[]> listData = new ArrayList<>(); // 帮助列表

    private Button btn_cancel;
    private ListView lv_help;

    /**
     * These three values are copied from the arguments in onCreate and echoed back unchanged in
     * the posted event.
     */
    private int code;
    private int index;
    private int option;

    public static FragmentHelpOrderSalesman newInstance(int code, int index, int option) {
        FragmentHelpOrderSalesman fragment = new FragmentHelpOrderSalesman();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, code);
        args.putInt(ARG_PARAM2, index);
        args.putInt(ARG_PARAM3, option);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment is built without newInstance; all three fields
        // then keep their default of 0.
        if (getArguments() != null) {
            code = getArguments().getInt(ARG_PARAM1, 0);
            index = getArguments().getInt(ARG_PARAM2, 0);
            option = getArguments().getInt(ARG_PARAM3, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the cached view: it is detached from its previous parent, since a View can have
        // only one parent. Inflation, initView and the request happen once per instance.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null){
                parent.removeView(view);
            }
        }else{
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView(){
        btn_cancel = view.findViewById(R.id.help_btn_cancel);
        lv_help = view.findViewById(R.id.help_lv);
        adapter = new HelpAdapter(getActivity(),null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The request starts right after the views are wired, and the list stays empty until it
        // returns.
        new CompanyInfoTask().execute();
    }

    /**
     * onCreate overwrites option from the arguments. A value set here before onCreate runs, for
     * example right after newInstance, is therefore replaced, and only a call after onCreate takes
     * effect.
     */
    public void setOption(int option){
        this.option = option;
    }

    /**
     * 点击条目后的接口回调
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position); // 获取点击的item内容
        // The event carries the row first, followed by the code, index and option this dialog was
        // created with.
        EventBus.getDefault().post(new MessageEvent(arrays,code,index,option));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // Unlike the dictionary lookups, the filters here are the literals isEffective 1
                // and isSales 1 rather than MainActivity values.
                obj1.put("isEffective", 1);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("isSales", 1);

                // Caller identity is taken from the MainActivity statics at the moment the task
                // runs.
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // The whole envelope goes out as one JSON string; a missing resultcode throws and
                // ends in the catch with false.
                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultcode = json.getInt("resultcode");
                if(resultcode == 200){
                    JSONObject json0 = json.getJSONObject("returndata");
                    JSONArray jsonArray = json0.getJSONArray("data");
                    // Each user must carry id, gsdm and realName. A missing key throws, which
                    // makes the task report failure, though earlier rows stay in listData unshown.
                    for(int i = 0; i<jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("gsdm");
                        String name = obj.getString("realName");
                        listData.add(new String[]{id,gsdm,name});
                    }
                    return  true;
                }else{
                    // A missing resultmsg also throws, leaving mResultMsg null so the generic
                    // toast appears.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skips all UI work if the fragment was detached while the request ran.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // An empty or null message gives the short generic toast; otherwise the server
                    // text is shown long.
                    if (TextUtils.isEmpty(mResultMsg)){
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    } else{
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
