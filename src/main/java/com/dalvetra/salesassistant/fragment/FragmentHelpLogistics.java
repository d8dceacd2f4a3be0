/*
 * Shows a full-screen list of logistics companies from the server dictionary and reports the
 * user's pick to other screens. onCreateView inflates the layout once, and initView wires the list
 * and the cancel button and then starts CompanyInfoTask. The task sends a dictionary request on a
 * background thread and fills listData with three-string rows. onPostExecute either hands those
 * rows to HelpAdapter or shows a toast. Tapping a row posts that row's array on EventBus and
 * dismisses the dialog, and the session fields in the request are read from static fields on
 * MainActivity when the task runs.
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
 * Full-screen dialog that loads the "物流公司" dictionary list and posts the tapped row on the
 * EventBus with LOGISTICS_HELP_CODE, then closes.
 */
public class FragmentHelpLogistics extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Company code from the first argument, replaced by MainActivity.gsdm in initView when it is
     * null or empty.
     */
    private String companyCode;
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows are {id, bigGsdm, dictValue}. Only the background task writes them, and onPostExecute
     * reads them after the task completes, so the adapter receives the finished list in one call.
     */
    private List<String[]> listData = new ArrayList<>();

    /**
     * Both strings go into the arguments Bundle so they are restored if the system recreates the
     * fragment; onCreate reads only param1.
     */
    public static FragmentHelpLogistics newInstance(String param1, String param2) {
        FragmentHelpLogistics fragment = new FragmentHelpLogistics();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance, leaving companyCode null until initView fills it.
        if (getArguments() != null) {
            companyCode = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so it must first leave its old parent; adding a
        // View that still has a parent to the new container throws IllegalStateException.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            // Only this first-time branch calls initView, so listeners are attached and the
            // request is sent once per fragment instance, not each time the view is recreated.
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // The adapter starts empty; rows reach it later through onDataChanged when the task
        // succeeds.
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
        // The request runs off the UI thread, and the list stays empty until it finishes.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is the same three-string row the task built: index 0 is the id, 1 is bigGsdm
        // and 2 is dictValue, which may be empty.
        String[] arrays = (String[]) adapterView.getItemAtPosition(position);
        // Receivers tell this selection apart from the other help dialogs by LOGISTICS_HELP_CODE.
        EventBus.getDefault().post(new MessageEvent(Constants.LOGISTICS_HELP_CODE, arrays));
        dismiss();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Called after super.onStart, by which point DialogFragment has shown its dialog, so the
        // window exists and can be resized.
        BaseTools.setDialogFullScreen(this);
    }

    // 物流公司接口访问
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server error text, set only when resultcode is not 200 and resultmsg is present; while
         * it is null, the generic toast is chosen.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... voids) {
            String resultCode;
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("dictTypeName", "物流公司");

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
                // The integer code becomes text before the comparison: 200 turns into "200" and
                // takes the success branch, while 401 turns into "401" and falls to the resultmsg
                // branch.
                resultCode = jsonResult.getInt("resultcode") + "";

                if ("200".equals(resultCode)) {
                    JSONObject data = jsonResult.getJSONObject("returndata");
                    JSONArray jsonArray = data.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String gsdm = json.getString("id");
                        String gsjc = json.getString("bigGsdm");
                        String gsmc = "";
                        // dictValue is optional, so a row without it keeps an empty display name
                        // instead of failing the whole load; id and bigGsdm are required.
                        if (json.has("dictValue")) {
                            gsmc = json.getString("dictValue");
                        }
                        listData.add(new String[]{gsdm, gsjc, gsmc});
                    }
                    return true;
                } else {
                    // If resultmsg is missing, getString throws, the catch block runs, and
                    // mResultMsg stays null.
                    mResultMsg = jsonResult.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The task can finish after the dialog is gone; isAdded stops it from touching a
            // detached fragment, whose getActivity would return null.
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
