/*
 * Presents the package category dictionary as a full-screen list and returns the tapped row, along
 * with a caller-supplied index, over EventBus. initView runs on the first inflation, attaches the
 * handlers and starts CompanyInfoTask. The task posts a dictionary request in the background and
 * fills listData, and onPostExecute passes those rows to HelpAdapter or shows a toast. Callers set
 * the index with setIndex after newInstance, and it is echoed back in the MessageEvent.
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
 * Full-screen dialog listing the "套餐分类" dictionary; the tapped row is posted with
 * MBPACK_CATEGORY_HELP_CODE together with the caller-supplied index.
 */
public class FragmentHelpMbPackCategory extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Holds {id, bigGsdm, dictValue} rows written by the background task and shown only after a
     * complete parse.
     */
    private List<String[]> listData = new ArrayList<>();
    /**
     * Echoed back in the event; stays -1 if setIndex is never called before the user taps a row.
     */
    private int index = -1;

    /**
     * Both strings are stored in arguments, but this class never reads them back.
     */
    public static FragmentHelpMbPackCategory newInstance(String param1, String param2) {
        FragmentHelpMbPackCategory fragment = new FragmentHelpMbPackCategory();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * index lives only in a field, not in arguments, so a fragment recreated by the system starts
     * again at -1.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * No arguments are read; the request needs nothing from the caller.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused across onCreateView calls, so it is removed from its old parent
        // first; otherwise adding it to the new container throws IllegalStateException.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_help, container, false);
            // Only the first inflation calls initView, so the request is sent once per fragment
            // instance.
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Starts empty; onDataChanged fills it when the task succeeds.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);

        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String[] arrays = (String[]) adapterView.getItemAtPosition(position);
        // The third argument passes index through unchanged: a caller that set 2 receives 2 with
        // the row, and one that never called setIndex receives -1.
        EventBus.getDefault().post(new MessageEvent(Constants.MBPACK_CATEGORY_HELP_CODE, arrays, index));
        dismiss();
    }
    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server error text, present only for a non-200 code that carries resultmsg.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... voids) {
            String resultCode;
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("isEffective", MainActivity.isEffective);
                dataParams.put("reportCode", "FromAndroid");
                dataParams.put("dictTypeName", "套餐分类");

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
                // The code is compared as text: 200 becomes "200" and succeeds, and any other
                // value takes the resultmsg branch.
                resultCode = jsonResult.getInt("resultcode") + "";

                if ("200".equals(resultCode)) {
                    JSONObject data = jsonResult.getJSONObject("returndata");
                    JSONArray jsonArray = data.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String gsdm = json.getString("id");
                        String gsjc = json.getString("bigGsdm");
                        // dictValue is required here, unlike in the logistics dialogs: one row
                        // without it throws, and the whole load ends in the generic toast.
                        String gsmc = json.getString("dictValue");
                        listData.add(new String[]{gsdm, gsjc, gsmc});
                    }
                    return true;
                } else {
                    // If resultmsg is missing, this throws, and mResultMsg remains null.
                    mResultMsg = jsonResult.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Guards against the task finishing after dismissal, when getActivity would be null.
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
