/*
 * Shows a full-screen list of users fetched from the server and lets the user pick one.
 * onCreateView inflates the layout once, and initView wires the list and the cancel button and
 * starts CompanyInfoTask. The task fills listData off the main thread, and onPostExecute either
 * hands the rows to the adapter or shows a toast. Tapping a row wraps its id and name in a
 * HelpOption, posts it on the default EventBus as an OptionEvent and closes the dialog. The
 * request reads session values from static fields of MainActivity, so those must be set before the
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
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.domain.OptionEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择审核人
 */
@SuppressLint("ValidFragment")
public class FragmentHelpAuditor extends DialogFragment implements OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private ListView lv_help;
    private Button btn_cancel;
    private HelpAdapter adapter;
    /**
     * Rows are {id, gsdm, realName}; the background task fills this list, and the adapter receives
     * it only in onPostExecute.
     */
    private List<String[]> listData = new ArrayList<>();
    /**
     * Taken from ARG_PARAM2 and sent unchanged as the isSales field of the query; it stays null
     * when the fragment has no arguments.
     */
    private String mParam2;

    public FragmentHelpAuditor() {
    }

    public static FragmentHelpAuditor newInstance(String param1, String param2) {
        FragmentHelpAuditor fragment = new FragmentHelpAuditor();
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
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls. A reused view must be detached from its old
        // parent first, because Android throws if a view that still has a parent is added again.
        // Only the first call inflates, so initView and the network request run once per fragment
        // instance.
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
        lv_help = (ListView) view.findViewById(R.id.help_lv);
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
        // Column 0 is the user id and column 2 the realName from the server; column 1 (gsdm) is
        // not passed on.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        String optionId = arrays[0];
        String optionName = arrays[2];
        HelpOption option = new HelpOption(optionId, optionName);
        EventBus.getDefault().post(new OptionEvent(7, option));
        dismiss();
    }

    /**
     * 审核人列表查询Task
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Request envelope: requrl names the endpoint, bizparams.data carries the query
                // fields and sysparams carries the session taken from MainActivity.
                JSONObject object1 = new JSONObject();
                object1.put("isEffective", MainActivity.isEffective);
                object1.put("reportCode", "FromAndroid");
                object1.put("gsdm", MainActivity.bigGsdm);
                object1.put("isSales", mParam2);
                JSONObject object3 = new JSONObject();
                object3.put("gsdm", MainActivity.gsdm);
                object3.put("platform", "003");
                object3.put("token", MainActivity.token);
                object3.put("userid", MainActivity.userId);
                JSONObject object0 = new JSONObject();
                object0.put("data", object1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/queryGrid");
                jsonObject.put("bizparams", object0);
                jsonObject.put("sysparams", object3);
                // This is a blocking call, which is why it runs in doInBackground; any network or
                // JSON error jumps to the catch and yields false with mResultMsg still null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // getString throws if a row lacks id, gsdm or realName, which fails the
                        // whole load; rows already added stay in listData but are never shown
                        // because false is returned.
                        String id = obj.getString("id");
                        String gsdm = obj.getString("gsdm");
                        String name = obj.getString("realName");
                        listData.add(new String[]{id, gsdm, name});
                    }
                    return true;
                } else {
                    // If resultmsg is missing as well, getString throws, the catch runs, and the
                    // user sees the generic short toast instead.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The task may finish after the dialog has closed; isAdded keeps getActivity and the
            // adapter from being used on a detached fragment.
            if (FragmentHelpAuditor.this.isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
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
        // Applied after super.onStart, which is when DialogFragment shows its dialog, so the
        // window exists to be resized.
        BaseTools.setDialogFullScreen(this);
    }

}
