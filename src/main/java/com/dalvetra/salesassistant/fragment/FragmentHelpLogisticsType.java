/*
 * Loads the logistics method dictionary into a full-screen list dialog and broadcasts the row the
 * user taps. The view is inflated once, and initView attaches the list and cancel handlers and
 * starts CompanyInfoTask. The task posts a dictionary request in the background and collects
 * three-string rows into listData. On the UI thread, onPostExecute either passes the rows to
 * HelpAdapter or shows an error toast. A row tap sends the row on EventBus with
 * LOGISTICS_TYPE_HELP_CODE and closes the dialog.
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
 * Same as the logistics company dialog but for the "物流方式" dictionary; the selection is posted with
 * LOGISTICS_TYPE_HELP_CODE.
 */
public class FragmentHelpLogisticsType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Taken from param1 in onCreate; initView falls back to MainActivity.gsdm when it is null or
     * empty.
     */
    private String companyCode;
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Filled with {id, bigGsdm, dictValue} rows by the background task and handed to the adapter
     * only after the whole response has been parsed.
     */
    private List<String[]> listData = new ArrayList<>();

    /**
     * Stores both strings in the arguments Bundle, which survives fragment recreation; only param1
     * is read back.
     */
    public static FragmentHelpLogisticsType newInstance(String param1, String param2) {
        FragmentHelpLogisticsType fragment = new FragmentHelpLogisticsType();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was created without newInstance.
        if (getArguments() != null) {
            companyCode = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A second call reuses the earlier view; detaching it from its previous parent is
        // required, because a View with a parent cannot be added to another container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            // initView runs only on the first inflation, so the request is sent once per fragment
            // instance.
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Created with no data; onDataChanged supplies the rows later.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);

        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        if (TextUtils.isEmpty(companyCode)) {
            companyCode = MainActivity.gsdm;
        }
        // Runs asynchronously, so the list is empty until the response arrives.
        new CompanyInfoTask().execute();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Returns the {id, bigGsdm, dictValue} array built by the task; dictValue can be empty.
        String[] arrays = (String[]) adapterView.getItemAtPosition(position);
        // LOGISTICS_TYPE_HELP_CODE marks a logistics type choice for subscribers.
        EventBus.getDefault().post(new MessageEvent(Constants.LOGISTICS_TYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart, by which time DialogFragment has shown the dialog and its
        // window exists.
        BaseTools.setDialogFullScreen(this);
    }

    // 物流方式接口访问
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds resultmsg when the server answers with a code other than 200; it stays null after
         * any exception.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... voids) {
            String resultCode;
            try {

                JSONObject dataParams = new JSONObject();
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("dictTypeName", "物流方式");

                // sysparams 系统级参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // bizParams 业务参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jsonResult = new JSONObject(result);
                // getInt and concatenation turn the numeric code into text: 200 becomes "200" and
                // matches the success check, and any other value does not.
                resultCode = jsonResult.getInt("resultcode") + "";

                if ("200".equals(resultCode)) {
                    JSONObject data = jsonResult.getJSONObject("returndata");
                    JSONArray jsonArray = data.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String gsdm = json.getString("id");
                        String gsjc = json.getString("bigGsdm");
                        String gsmc = "";
                        // A row without dictValue keeps an empty third field; a row without id or
                        // bigGsdm throws, and the whole load fails.
                        if (json.has("dictValue")) {
                            gsmc = json.getString("dictValue");
                        }
                        listData.add(new String[]{gsdm, gsjc, gsmc});
                    }
                    return true;
                } else {
                    // When resultmsg is absent, this getString throws and the catch block leaves
                    // mResultMsg null.
                    mResultMsg = jsonResult.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Skips all UI work when the fragment is no longer attached, because getActivity would
            // be null after dismissal.
            if (isAdded()){
                if (result) {
                    adapter.onDataChanged(listData);
                } else if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }
}
