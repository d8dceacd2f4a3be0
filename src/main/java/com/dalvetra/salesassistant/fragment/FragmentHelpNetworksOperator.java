/*
 * Shows a full-screen picker of operator dictionary entries fetched from the server and reports
 * the tapped entry over EventBus. initView wires up the list and the cancel button, then starts
 * CompanyInfoTask. The task posts a JSON envelope through OkHttpUtils on a worker thread and
 * appends each returned entry to listData as {id, bigGsdm, dictValue}. onPostExecute either hands
 * listData to the HelpAdapter or shows a toast. A tap posts a MessageEvent with
 * OPERATOR_HELP_CODE, the row and the index given to setIndex, then dismisses the dialog.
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
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHelpNetworksOperator extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private HelpAdapter adapter;
    /**
     * Each row is {id, company code from bigGsdm, display name from dictValue}. The worker thread
     * appends to this list, and the adapter receives it only in onPostExecute after a 200 reply.
     */
    private List<String[]> listData = new ArrayList<>(); // 运营商列表

    private Button btn_cancel;
    private ListView lv_help;

    /**
     * Stays -1 unless setIndex is called, and is passed unchanged in the MessageEvent posted on a
     * tap.
     */
    private int index = -1; // 第几条

    public static FragmentHelpNetworksOperator newInstance(String param1, String param2) {
        FragmentHelpNetworksOperator fragment = new FragmentHelpNetworksOperator();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the user taps a row to have any effect. The value lives only in this
     * field and not in the arguments, so it returns to -1 if the system recreates the fragment.
     */
    public void setIndex(int index){
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field, so a repeated onCreateView on the same instance reuses it.
        // It must first be detached from its old parent, because a View can have only one parent.
        // initView and its request run only on the first inflation.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent !=null){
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
        // The adapter starts with no data; rows arrive through onDataChanged once the task
        // succeeds.
        adapter = new HelpAdapter(getActivity(),null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The request starts as soon as the views exist, and the list stays empty until it
        // returns.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on the HelpAdapter returning the String[] row at this position.
        String[] arrays = (String[]) parent.getItemAtPosition(position); // 获取点击的item内容
        EventBus.getDefault().post(new MessageEvent(Constants.OPERATOR_HELP_CODE,arrays,index));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when the server replies with a resultcode other than 200. On any exception it
         * stays null, which selects the generic toast.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "运营商");

                // sysparams identifies the caller using the MainActivity statics as they are when
                // the task runs, plus a fixed platform tag.
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                // requrl names the server endpoint, and OkHttpUtils.post receives the whole
                // envelope as one JSON string.
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultcode = json.getInt("resultcode");
                if(resultcode == 200){
                    JSONObject json0 = json.getJSONObject("returndata");
                    JSONArray jsonArray = json0.getJSONArray("data");
                    // A missing id, bigGsdm or dictValue key throws, so the task ends as a
                    // failure. Rows appended before that stay in listData but are never given to
                    // the adapter.
                    for(int i = 0; i<jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        String name = obj.getString("dictValue");
                        listData.add(new String[]{id,gsdm,name});
                    }
                    return  true;
                }else{
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The fragment may have been detached while the request ran; without this check
            // getActivity would be null for the toast.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // A null or empty message gives the short generic toast, while a server
                    // message is shown as a long toast.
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
