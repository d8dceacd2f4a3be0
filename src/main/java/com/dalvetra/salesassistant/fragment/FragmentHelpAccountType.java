/*
 * Shows a full-screen list of account types, loaded from the server's dictionary entries for one
 * type name, and posts the tapped entry on the EventBus. The view is inflated once; initView wires
 * the list and the cancel button, then starts CompanyInfoTask. The task sends the request with
 * session fields from MainActivity, collects rows into listData off the main thread, and passes
 * them to the adapter in onPostExecute. A tap posts the row with ACCOUNT_TYPE_HELP_CODE and closes
 * the dialog.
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
 * Full-screen picker for account types, read from the dictionary entries named "账户类型"; the choice
 * is posted with ACCOUNT_TYPE_HELP_CODE.
 */
public class FragmentHelpAccountType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Button btn_cancel;
    private View view;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows shaped {id, bigGsdm, dictValue}; filled by the background task and shown only after a
     * fully successful parse.
     */
    private List<String[]> listData = new ArrayList<>();
    /**
     * Sent as the position of the posted MessageEvent. Nothing in this class assigns it, so
     * receivers get -1.
     */
    private int index = -1;

    public static FragmentHelpAccountType newInstance(String param1, String param2) {
        FragmentHelpAccountType fragment = new FragmentHelpAccountType();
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
        // Reuses the cached view, detaching it from any old parent because a View can belong to
        // only one parent. initView, and with it the request, therefore runs once per instance.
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

        // Empty at first; filled through onDataChanged when the task succeeds.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Started after the adapter exists, because onPostExecute writes into it.
        new CompanyInfoTask().execute();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are the String[] rows built by the task.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.ACCOUNT_TYPE_HELP_CODE, arrays, index));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart has shown the dialog, so its window can be resized.
        BaseTools.setDialogFullScreen(this);
    }


    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // isEffective is taken from MainActivity, not a constant. Unlike the account
                // query, no start or limit is sent, so the server decides how many entries come
                // back.
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                // 字典类型名称
                obj1.put("dictTypeName", "账户类型");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // Blocking call made off the main thread. Any network or JSON exception ends in
                // the catch and returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                // Success needs resultcode 200. Otherwise the server's resultmsg is kept for the
                // toast.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        // An entry's display text comes from dictValue and goes in the third slot,
                        // giving the same three-slot rows as the other pickers. A missing key
                        // throws and fails the whole load.
                        String name = obj.getString("dictValue");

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
            // Does nothing if the fragment was detached during the request, since getActivity may
            // then be null.
            if (true == isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // A null or empty mResultMsg, as after an exception, gives the short generic
                    // toast. A server message is shown as a long toast.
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
