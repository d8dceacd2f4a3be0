/*
 * Shows a full-screen dialog listing dictionary entries of one type fetched from the server, and
 * hands the tapped entry to the rest of the app through EventBus. The layout is inflated and wired
 * once in initView, which also starts CompanyInfoTask. The task fills listData on a worker thread;
 * back on the UI thread it passes the rows to the adapter or shows a toast. Tapping a row posts it
 * with VISITWAY_HELP_CODE and closes the dialog.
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
 * 回访方式
 */
public class FragmentHelpVisitWay extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "info-FrgtHelp-->>>";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String productCategoryCode;
    private String mParam2;

    /**
     * Rows collected by CompanyInfoTask, each {id, bigGsdm, dictValue} as three strings. The list
     * lives on the fragment and is handed whole to the adapter on success.
     */
    private List<String[]> listData = new ArrayList<>();

    private HelpAdapter adapter;
    private Button btn_cancel;
    private ListView lv_help;

    /**
     * Root view kept across view recreation, so the layout is inflated, and the request sent, only
     * once per fragment instance.
     */
    private View view;

    public FragmentHelpVisitWay() {
        // Required empty public constructor
    }

    /**
     * Both strings go into the arguments Bundle so the framework can restore them when it
     * recreates the fragment through the empty constructor.
     */
    public static FragmentHelpVisitWay newInstance(String param1, String param2) {
        FragmentHelpVisitWay fragment = new FragmentHelpVisitWay();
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
            productCategoryCode = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the cached root is detached from its old container
        // before it is returned again. Adding it while still attached would throw
        // IllegalStateException.
        if(view!=null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent!=null) parent.removeView(view);
        }else{
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }

        return view;
    }

    private void initView() {

        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Starts with no data; rows arrive later through onDataChanged in onPostExecute.
        adapter = new HelpAdapter(getActivity(),null);

        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Started from initView, so it runs only with the first inflation and not each time the
        // view is recreated.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter returning the String[] rows it was given.
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // Subscribers tell this picker's result apart by the code; the array is the row {id,
        // bigGsdm, dictValue}.
        EventBus.getDefault().post(new MessageEvent(Constants.VISITWAY_HELP_CODE,arrays));
        dismiss();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Called on every start, after super.onStart has shown the dialog.
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Loads the dictionary list off the UI thread. doInBackground only fills listData and
     * mResultMsg, and onPostExecute applies the outcome to the views.
     */
    private class CompanyInfoTask extends AsyncTask<Void,Void,Boolean>{

        /**
         * Set only when the server answers with a code other than 200. It stays null after an
         * exception, which selects the generic toast.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Business filter: the session's active-state flag plus the dictionary type name
                // to list.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective",MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "回访方式");

                // Session fields read from MainActivity static state identify the company, user
                // and token on every call.
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                // Envelope: requrl names the server endpoint, bizparams wraps the filter under
                // data, and sysparams carries the session.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Any other code is a server refusal whose resultmsg is shown. A missing key makes
                // getInt or getString throw into the catch.
                if(resultCode==200){
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array still returns true and gives an empty list. If getString
                    // throws midway, rows already added stay in listData, but the task returns
                    // false.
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
                // Network and JSON failures are only printed; returning false with mResultMsg null
                // leads to the generic message.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The task can finish after the dialog is closed. isAdded keeps getActivity from being
            // used once the fragment is no longer attached.
            if(isAdded()){
                if(success){
                    adapter.onDataChanged(listData);
                }else{
                    if(TextUtils.isEmpty(mResultMsg)){
                        // Fixed fallback text, shown briefly; the server's own message below is
                        // shown for longer.
                        BaseTools.showToast(getActivity(),"请求出错", Toast.LENGTH_SHORT);
                    }else{
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
}
