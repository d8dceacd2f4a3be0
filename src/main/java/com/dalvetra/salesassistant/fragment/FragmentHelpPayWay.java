/*
 * Shows a full-screen list of payment-method dictionary entries and reports the tapped one over
 * EventBus. onCreate reads a company code from the first argument, and initView falls back to
 * MainActivity.gsdm when that code is empty. initView then starts CompanyInfoTask, which asks
 * dictionary/getDictListByTypeName for the payment type on a worker thread. Each entry becomes a
 * row {id, bigGsdm, dictValue-or-empty}. On success onPostExecute gives the rows to the
 * HelpAdapter, otherwise it shows a toast. A tap posts MessageEvent(PAY_WAY_HELP_CODE, row) with
 * no index and closes the dialog.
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

/**
 * Full-screen picker for payment methods; the tapped row is posted as PAY_WAY_HELP_CODE.
 */
public class FragmentHelpPayWay extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private HelpAdapter adapter;
    /**
     * Rows are {id, bigGsdm, name}, where name is an empty string when the server entry has no
     * dictValue.
     */
    private List<String[]> listData = new ArrayList<>(); // 付款方式列表

    private Button btn_cancel;
    private ListView lv_help;

    /**
     * Taken from the first argument and replaced by MainActivity.gsdm in initView when null or
     * empty.
     */
    private String companyCode;

    public static FragmentHelpPayWay newInstance(String param1, String param2) {
        FragmentHelpPayWay fragment = new FragmentHelpPayWay();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments companyCode stays null, which the empty check in initView then covers.
        if (getArguments() != null) {
            companyCode = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so a second onCreateView detaches it from its old parent and skips
        // reinflation, initView and a new request.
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
        // The adapter begins with null data; onDataChanged supplies the rows after a successful
        // reply.
        adapter = new HelpAdapter(getActivity(),null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // TextUtils.isEmpty treats both null and an empty string as missing, so either case takes
        // the MainActivity company code.
        if(TextUtils.isEmpty(companyCode)){
            companyCode = MainActivity.gsdm;
        }

        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on the HelpAdapter returning the String[] row for this position.
        String[] arrays = (String[]) parent.getItemAtPosition(position); // 获取点击的item内容
        // Only the help code and the row are posted here; this event has no index field.
        EventBus.getDefault().post(new MessageEvent(Constants.PAY_WAY_HELP_CODE,arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only on a non-200 reply; exceptions leave it null.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // The dictionary type is chosen by its name string, and isEffective is read from
                // MainActivity when the task runs.
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "付款方式");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                // Same endpoint and envelope shape as the operator lookup, differing only in
                // dictTypeName.
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultcode = json.getInt("resultcode");
                if(resultcode == 200){
                    JSONObject json0 = json.getJSONObject("returndata");
                    JSONArray jsonArray = json0.getJSONArray("data");
                    for(int i = 0; i<jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        String name = "";
                        // dictValue is optional here, so an entry without it still yields a row
                        // with an empty display name. A missing id or bigGsdm still throws and
                        // ends the task as a failure.
                        if(obj.has("dictValue")){
                            name = obj.getString("dictValue");
                        }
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
            // The request may finish after the dialog was dismissed; isAdded stops the adapter
            // update and the toast in that case.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // A null or empty message gives the short generic toast; otherwise the server
                    // message is shown long.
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
