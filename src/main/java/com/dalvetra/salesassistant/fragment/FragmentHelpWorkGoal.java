/*
 * A full-screen picker dialog that fetches work goal keys from the server and lets the user choose
 * one. On the first view inflation, initView wires the list and cancel button and starts
 * CompanyInfoTask. The task posts a JSON request through OkHttpUtils on a worker thread and
 * appends one three-string row per entry to listData. onPostExecute then hands listData to
 * HelpAdapter on the main thread. The request reads static session fields from MainActivity, so
 * those must be set before the dialog is shown.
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
 * Full-screen dialog that loads work goal keys once and posts the picked row as a MessageEvent
 * with WORK_GOAL_HELP_CODE before closing itself.
 */
public class FragmentHelpWorkGoal extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;
    /**
     * Written only by CompanyInfoTask in the background and read by onPostExecute after the task
     * finishes, so the two threads never touch it at the same time; it is not cleared here.
     */
    private List<String[]> listData = new ArrayList<>();
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;

    public static FragmentHelpWorkGoal newInstance(String param1, String param2) {
        FragmentHelpWorkGoal fragment = new FragmentHelpWorkGoal();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpWorkGoal() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment, reusing the existing view if present
        if (view != null) {
            // A View can have only one parent, so a retained view must be detached from its old
            // container before it is returned again, or adding it would throw
            // IllegalStateException; initView is skipped on this path, so no second request is
            // sent.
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

        // The adapter starts with no data; rows arrive later through onDataChanged once the
        // request succeeds.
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
        // The cast requires the adapter's items to be the String[] rows passed in through
        // onDataChanged.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // Subscribers tell this selection apart by WORK_GOAL_HELP_CODE; the array is posted as is,
        // in the order key, value, value.
        EventBus.getDefault().post(new MessageEvent(Constants.WORK_GOAL_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart, when the dialog and its window have been set up.
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Yields true only when resultcode is 200 and every entry parses; otherwise it yields false,
     * and mResultMsg is set only when the server answered with another code.
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Envelope layout: requrl names the endpoint, bizparams.data carries the query
                // fields and sysparams carries the session identity taken from MainActivity.
                JSONObject obj1 = new JSONObject();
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
                jsonObject.put("requrl", "workGoal/getWorkGoalKeyList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // Blocks the worker thread until the reply arrives; a network or JSON exception
                // here or below is caught, leaving mResultMsg null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // Each entry maps to key, value, value; for example {"kk":"A1","vv":"Sales"}
                    // becomes {"A1","Sales","Sales"}. An empty data array still returns true and
                    // leaves the list empty.
                    for(int i = 0; i < jsonArray.length(); i ++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("kk");
                        String gsdm = obj.getString("vv");
                        // the value doubles as the display name
                        listData.add(new String[]{id, gsdm, gsdm});
                    }
                    return true;
                }
                // If the reply lacks resultmsg, getString throws, the catch runs and the generic
                // toast is shown instead.
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skips all UI work if the fragment was detached while the request ran, since
            // getActivity would then be null.
            if(isAdded()) {
                if(success) {
                    adapter.onDataChanged(listData);
                } else {
                    // No server message gives the short fixed toast; a server message gets a long
                    // toast so it can be read.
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
