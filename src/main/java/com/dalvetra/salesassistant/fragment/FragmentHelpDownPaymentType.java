/*
 * Presents a full-screen dialog listing dictionary entries fetched from the server for a single
 * type name, and posts the tapped entry over EventBus. onCreate reads a company code from the
 * arguments, and initView falls back to MainActivity.gsdm when that code is empty. initView then
 * binds the adapter to listData, which is empty at that point, and starts CompanyInfoTask. The
 * task parses rows into its own mRows list in the background. Only onPostExecute, on the main
 * thread, copies them into listData and refreshes the adapter, so listData is never touched off
 * the main thread.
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
 * 帮助列表：定金类型
 */
public class FragmentHelpDownPaymentType extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Taken from ARG_PARAM1, or from MainActivity.gsdm when empty. The request's gsdm is read
     * separately from MainActivity.gsdm.
     */
    private String companyCode;
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Backing list for the adapter. It gains rows only in onPostExecute and stays empty if the
     * request fails.
     */
    private List<String[]> listData = new ArrayList<>();


    public FragmentHelpDownPaymentType() {
    }

    /**
     * Arguments travel in a Bundle so they are restored when the framework recreates the fragment.
     */
    public static FragmentHelpDownPaymentType newInstance(String param1, String param2) {
        FragmentHelpDownPaymentType fragment = new FragmentHelpDownPaymentType();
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
            companyCode = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and cached. A reused view is detached from its previous parent
        // before being returned, and initView, with its request, is not run again.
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

        // The adapter is bound to the still-empty listData; rows appear when onPostExecute adds
        // them and calls onDataChanged.
        adapter = new HelpAdapter(getActivity(), listData);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Covers both a null argument and an empty string.
        if (TextUtils.isEmpty(companyCode)) {
            companyCode = MainActivity.gsdm;
        }

        // Started after the adapter is attached, since the task's completion updates it.
        new CompanyInfoTask().execute();
    }

    /**
     * Fetches the dictionary list in the background and returns true only on resultcode 200 with a
     * fully parsed array. mResultMsg holds the server's message otherwise.
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        /**
         * Task-local buffer filled on the worker thread. A parse failure partway through leaves
         * these rows unused, because listData is only extended on success.
         */
        private List<String[]> mRows = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = "dictionary/getDictListByTypeName";

                // bizparams.data selects the dictionary by the dictTypeName literal.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "定金类型");

                // sysparams holds session values read from MainActivity statics when the task
                // runs.
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);


                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", url);
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                /** 网络请求 */
                String response = OkHttpUtils.post(1, jsonObject.toString());

                // Invalid JSON, or a missing resultcode, returndata or data, throws into the
                // catch, which returns false with no message.
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata")
                            .getJSONArray("data");

                    String id;
                    String gsdm;
                    String name;
                    // Every element must carry id, bigGsdm and dictValue. One missing key returns
                    // false and discards all of mRows. An empty array returns true and adds
                    // nothing.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        id = obj.getString("id");
                        gsdm = obj.getString("bigGsdm");
                        name = obj.getString("dictValue");

                        mRows.add(new String[]{id, gsdm, name});
                    }

                    return true;
                } else {
                    // If resultmsg is missing as well, getString throws and the catch returns
                    // false with mResultMsg still null.
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have been removed while the request ran; isAdded guards getActivity
            // and the adapter update.
            if (isAdded()) {
                if (success) {
                    // Appends rather than replaces, so listData holds exactly the rows of this
                    // single request, because initView starts the task only once.
                    listData.addAll(mRows);
                    adapter.onDataChanged(listData);
                } else {
                    // No message means an exception path, which gets a short generic toast. A
                    // server message is shown in a long toast.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast depends on HelpAdapter returning the String[] row at that position.
        String[] strings = (String[]) parent.getItemAtPosition(position);
        // DOWNPAYMENT_TYPE_HELP_CODE identifies this picker to EventBus subscribers.
        EventBus.getDefault().post(new MessageEvent(Constants.DOWNPAYMENT_TYPE_HELP_CODE, strings));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called after super.onStart, which shows the dialog, so the window being resized already
        // exists.
        BaseTools.setDialogFullScreen(this);
    }
}
