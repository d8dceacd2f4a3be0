/*
 * Loads the server's dictionary type list into a full-screen dialog and broadcasts the type the
 * user taps. initView binds an empty HelpAdapter and starts CompanyInfoTask. The task sends the
 * query on a background thread and, back on the main thread, either feeds the parsed rows to the
 * adapter or shows a toast. A tap posts the row as a MessageEvent with BILLTYPE_HELP_CODE and
 * closes the dialog. The request needs the session fields of MainActivity to be filled before the
 * dialog opens.
 */
package com.dalvetra.salesassistant.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
 * 从字典类型列表里选择
 */
@SuppressLint("ValidFragment")
public class FragmentHelpBillType extends DialogFragment implements OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private ListView lv_help;
    private Button btn_cancel;
    private Button btn_confirm;
    private HelpAdapter adapter;
    /**
     * Rows are {id, dictTypeCode, dictTypeName}, with dictTypeCode null when the server omits it.
     */
    private List<String[]> listData = new ArrayList<>();

    public FragmentHelpBillType() {
    }

    /**
     * Returns a fragment without an arguments bundle; the query is built only from fixed values
     * and MainActivity fields.
     */
    public static FragmentHelpBillType newInstance(String param1, String param2) {
        FragmentHelpBillType fragment = new FragmentHelpBillType();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached. On later calls it is removed from its old parent before
        // being returned, since a view with a parent cannot be added again. initView and its
        // request therefore run once per instance.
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

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        btn_confirm = (Button) view.findViewById(R.id.help_btn_confirm);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // The adapter starts with no data and is filled only by onDataChanged after a successful
        // load.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }

        });
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.BILLTYPE_HELP_CODE, arrays));
        dismiss();
    }

    /**
     * 字典类型列表查询Task
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The body has the same three-part envelope as the user picker: requrl,
                // bizparams.data with the query fields, and sysparams with the session.
                JSONObject object1 = new JSONObject();
                object1.put("isEffective", MainActivity.isEffective);
                object1.put("reportCode", "FromAndroid");
                object1.put("modelName", "BC");
                JSONObject object3 = new JSONObject();
                object3.put("gsdm", MainActivity.gsdm);
                object3.put("platform", "003");
                object3.put("token", MainActivity.token);
                object3.put("userid", MainActivity.userId);
                JSONObject object0 = new JSONObject();
                object0.put("data", object1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictionaryTypeList");
                jsonObject.put("bizparams", object0);
                jsonObject.put("sysparams", object3);
                // Runs on the AsyncTask worker thread because the call blocks; a failure of the
                // call or of JSON parsing lands in the catch and returns false with no message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        // Only dictTypeCode is optional; a row missing id or dictTypeName makes
                        // getString throw and fails the whole load.
                        String dictTypeCode = null;
                        if (obj.has("dictTypeCode")) {
                            dictTypeCode = obj.getString("dictTypeCode");
                        }
                        String name = obj.getString("dictTypeName");
                        listData.add(new String[]{id, dictTypeCode, name});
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
            // Skips all UI work if the fragment was detached while the request was running, so
            // getActivity and the adapter are not touched afterwards.
            if (FragmentHelpBillType.this.isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // An empty mResultMsg means an exception or a missing resultmsg and is shown
                    // as a short generic toast; a server message is shown as a long toast.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

}
