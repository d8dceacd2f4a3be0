/*
 * Shows a full-screen list of account companies fetched from the server and posts the tapped one
 * on the EventBus. The layout is inflated once, and initView wires the list and the cancel button
 * and starts CompanyInfoTask. The task builds the request from MainActivity's session fields,
 * parses rows into listData off the main thread, and feeds them to the adapter in onPostExecute. A
 * tap posts the row with ACCTCOMPANY_HELP_CODE and dismisses the dialog.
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
 * Full-screen picker for account companies; the choice is posted with ACCTCOMPANY_HELP_CODE and
 * carries no position.
 */
public class FragmentHelpAcctCompany extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Button btn_cancel;
    private View view;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows shaped {id, bigGsdm, acctCompanyName}; appended in the background and shown only when
     * the whole response parses.
     */
    private List<String[]> listData = new ArrayList<>();

    public static FragmentHelpAcctCompany newInstance(String param1, String param2) {
        FragmentHelpAcctCompany fragment = new FragmentHelpAcctCompany();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is detached from its old parent before being returned again, since a View
        // cannot be added to a second parent. This keeps initView and the request to one run per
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
        btn_cancel = view.findViewById(R.id.help_btn_cancel);
        lv_help = view.findViewById(R.id.help_lv);

        // Starts empty; onPostExecute supplies rows through onDataChanged.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Launched only after the adapter is created, because the task's result goes into it.
        new CompanyInfoTask().execute();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // Uses the two-argument MessageEvent, so unlike the account picker no position is posted.
        EventBus.getDefault().post(new MessageEvent(Constants.ACCTCOMPANY_HELP_CODE, arrays));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Follows super.onStart, which shows the dialog whose window is then made full screen.
        BaseTools.setDialogFullScreen(this);
    }


    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // Effective flag comes from MainActivity. No start or limit is sent, so paging is
                // left to the server.
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "acctCompany/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // Blocking post made off the main thread. Network or JSON errors are caught and
                // yield false with no server message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                // Only resultcode 200 is success. Any other code stores resultmsg for the toast.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        // The company name fills the third slot, matching the row shape of the
                        // other pickers. A row missing any of the three keys throws and fails the
                        // whole load.
                        String name = obj.getString("acctCompanyName");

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
            // Skips UI work once the fragment is detached, since getActivity may then return null.
            if (true == isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // No message, as after an exception, gives the short generic toast. A server
                    // message is shown as a long toast.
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
