/*
 * Presents a full-screen dialog of dictionary entries for the type named in the request, loaded
 * from the server, and reports the chosen row over EventBus with WAREHOUSE_TYPE_HELP_CODE.
 * initView wires the list and cancel button on first inflation, defaults companyCode to the
 * session's gsdm, and starts CompanyInfoTask. The task fills listData in the background.
 * onPostExecute then either hands the rows to the adapter or toasts the error.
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
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帮助类
 */
public class FragmentHelpWarehouseType extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Each entry is {id, bigGsdm, dictValue}, appended by the background task and shown only when
     * the whole request succeeds.
     */
    private List<String[]> listData = new ArrayList<>();
    private HelpAdapter adapter;
    private Button btn_cancel;
    private ListView lv_help;
    /**
     * Company code from the first argument. It stays null when there are no arguments, and
     * initView then falls back to MainActivity.gsdm.
     */
    private String companyCode;

    /**
     * Cached root view, so a recreated view reuses the list, adapter and already loaded rows
     * instead of requesting again.
     */
    private View view;

    public FragmentHelpWarehouseType() {
        // Required empty public constructor
    }

    /**
     * Arguments survive fragment recreation; only the first one is read back in onCreate.
     */
    public static FragmentHelpWarehouseType newInstance(String param1, String param2) {
        FragmentHelpWarehouseType fragment = new FragmentHelpWarehouseType();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view may still sit in a previous container, and a View with a parent cannot
        // be added again, so it is removed first.
        if(view!=null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent!=null) parent.removeView(view);
        }else {
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }

        return view;
    }

    private void initView() {

        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Created empty; onPostExecute supplies listData once the request succeeds.
        adapter = new HelpAdapter(getActivity(),null);

        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // TextUtils.isEmpty covers both null and "", so an empty first argument also takes the
        // session code.
        if(TextUtils.isEmpty(companyCode)){
            companyCode= MainActivity.gsdm;
        }
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Expects each adapter item to be the String[] row produced by CompanyInfoTask.
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // The event carries the picker's code and the chosen row. Dismissing right after means
        // only one selection is sent per opening.
        EventBus.getDefault().post(new MessageEvent(Constants.WAREHOUSE_TYPE_HELP_CODE,arrays));
        dismiss();
    }


    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Worker-thread fetch of the dictionary list. The Boolean result tells onPostExecute whether
     * to fill the adapter or show an error.
     */
    private class CompanyInfoTask extends AsyncTask<Void,Void,Boolean>{

        /**
         * Server error text, left null when the failure came from an exception instead of a
         * non-200 reply.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Selects active entries of the dictionary type named below.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective",MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "仓库类型");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                // Same envelope shape as the other pickers: endpoint path, business data wrapped
                // under data, and session parameters.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only 200 counts as success; other codes keep the server's resultmsg for the
                // toast.
                if(resultCode==200){
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // Every element must have id, bigGsdm and dictValue, or getString throws and
                    // the whole result becomes false.
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        String name = obj.getString("dictValue");
                        listData.add(new String[]{id,gsdm,name});
                    }
                    return true;
                }else{
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Swallowed after printing, so the user only sees the generic toast.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Skips all UI work if the fragment was detached before the request finished.
            if(isAdded()){
                if(success){
                    adapter.onDataChanged(listData);
                }else{
                    // A null or empty server message falls back to the fixed short toast;
                    // otherwise the server text is shown long.
                    if(TextUtils.isEmpty(mResultMsg)){
                        BaseTools.showToast(getActivity(),"请求出错", Toast.LENGTH_SHORT);
                    }else{
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
}
