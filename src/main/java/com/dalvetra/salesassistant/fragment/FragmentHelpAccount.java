/*
 * Shows a full-screen list of accounts fetched from the server and posts the tapped row on the
 * EventBus. onCreateView inflates the layout once and calls initView. initView wires the list and
 * the cancel button, then starts CompanyInfoTask. The task builds its request from session fields
 * held statically on MainActivity, fills listData off the main thread, and hands the rows to the
 * adapter in onPostExecute. A tap posts the row's String[] with the group position given to
 * newInstance, then closes the dialog.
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
 * Full-screen picker dialog that loads accounts from the server and posts the chosen row on the
 * EventBus with ACCOUNT_HELP_CODE and the group position it was opened for.
 */
public class FragmentHelpAccount extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "info-FrgtHelp-->>>";
    private static final String ARG_PARAM1 = "param1";

    /**
     * Group position from newInstance, echoed back unchanged in the posted MessageEvent so the
     * receiver knows which group the pick belongs to; stays 0 when there are no arguments.
     */
    private int groupPostion;
    private Button btn_cancel;
    private View view;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows shaped {id, bigGsdm, name}, appended by the background task and given to the adapter
     * only after the whole response has parsed.
     */
    private List<String[]> listData = new ArrayList<>();

    /**
     * The position goes into the arguments Bundle rather than a field, so it comes back when the
     * system recreates the fragment; onCreate reads it from there.
     */
    public static FragmentHelpAccount newInstance(int groupPostion) {
        FragmentHelpAccount fragment = new FragmentHelpAccount();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, groupPostion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupPostion = getArguments().getInt(ARG_PARAM1, 0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field. On a later call it is first detached from its
        // old parent, because a View that still has a parent cannot be added to a new one. This
        // also limits initView, and so the network request, to one run per fragment instance.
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
        btn_cancel = view.findViewById(R.id.help_btn_cancel);
        lv_help = view.findViewById(R.id.help_lv);

        // Starts with no rows; they arrive through onDataChanged once the task succeeds.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each adapter item is one of the String[] rows built by the task, hence the cast.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.ACCOUNT_HELP_CODE, arrays, groupPostion));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart, which is where DialogFragment shows its dialog.
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // Requests effective rows only, from offset 0 and at most 1000, so accounts beyond
                // the first 1000 are not listed.
                obj1.put("isEffective", 1);
                obj1.put("start", 0);
                obj1.put("limit", 1000);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "account/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A blocking call, allowed here because doInBackground runs off the main thread.
                // Network or JSON failures fall into the catch and return false with mResultMsg
                // still null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg for the toast.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // getString throws when a row lacks id, bigGsdm or name, which fails the
                        // whole load instead of skipping that row.
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        String name = obj.getString("name");
                        listData.add(new String[]{id, gsdm, name});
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
            // Skips all UI work if the fragment was detached while the request ran, since
            // getActivity may then return null.
            if (true == isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // An exception leaves mResultMsg empty and shows the short generic text. A
                    // non-200 reply shows the server's message as a long toast.
                    if (TextUtils.isEmpty(mResultMsg))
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
}
