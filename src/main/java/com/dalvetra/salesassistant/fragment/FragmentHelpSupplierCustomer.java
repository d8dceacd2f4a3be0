/*
 * Shows a full-screen dialog that loads supplier and customer entries from the server and sends
 * the tapped one back over EventBus. newInstance stores an event code and an index in the
 * arguments, and onCreate reads them. onCreateView inflates the layout once and, through initView,
 * starts CombosTypeInfoTask. The task fills listData off the UI thread, then hands it to the
 * adapter on success or shows a toast on failure. onItemClick posts the row with the stored code
 * and index, then dismisses the dialog.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

/**
 * 选择供应商客户
 */
public class FragmentHelpSupplierCustomer extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    /**
     * Both default to 0 when the arguments are missing or lack a key. For example, newInstance(c,
     * 2) makes a tap post MessageEvent(c, row, 2), so callers choose which code and slot receive
     * the pick.
     */
    private int code, index; // 随选择结果回传的事件代码和下标
    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();

    public FragmentHelpSupplierCustomer() {
        // Required empty public constructor
    }

    public static FragmentHelpSupplierCustomer newInstance(int code, int index) {
        FragmentHelpSupplierCustomer fragment = new FragmentHelpSupplierCustomer();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, code);
        args.putInt(ARG_PARAM2, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            code = getArguments().getInt(ARG_PARAM1, 0);
            index = getArguments().getInt(ARG_PARAM2, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because initView runs only on first inflation, the server request is made once per
        // fragment instance, and a re-created view keeps the rows already loaded.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null)
                parent.removeView(view);

        }else{
            view = inflater.inflate(R.layout.fragment_help,container,false);
            initView();
        }
        return view;
    }

    private void initView() {
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);

        // The adapter starts with no rows; CombosTypeInfoTask supplies them later through
        // onDataChanged.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        new CombosTypeInfoTask().execute();
    }

    /**
     * 获取供应商客户信息
     */
    private class CombosTypeInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Builds the request envelope: requrl names the endpoint, bizparams.data carries the
            // query filters, and sysparams carries the company code, platform, token and user id
            // read from MainActivity's static fields.
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", 1);
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "custSupplier/getMbSupplierCust");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                // Any failure from the network, parsing or a missing key lands in the catch and
                // returns false with mResultMsg still null, which onPostExecute turns into the
                // generic short toast. A non-200 resultcode instead keeps the server's resultmsg
                // for a long toast.
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String name = obj.getString("name");
                        // The middle slot is "1" for every row, so {"id":"8","name":"A"} becomes
                        // {"8","1","A"}. Rows appended before a parse error stay in listData but
                        // are never shown, since the task then returns false.
                        listData.add(new String[]{id, "1", name});
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The request can outlive the dialog; once the fragment is no longer attached,
            // getActivity may be null, so no UI work is done.
            if(isAdded()){
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    if(TextUtils.isEmpty(mResultMsg))
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    else
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(code, arrays, index));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

}
