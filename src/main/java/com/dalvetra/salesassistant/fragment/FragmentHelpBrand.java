/*
 * Fetches the brands of one product category from the server and lets the user pick one in a
 * full-screen dialog. onCreate reads the category code from the arguments. The first onCreateView
 * inflates the layout and runs initView, which binds an adapter with no rows and starts
 * CompanyInfoTask. The task sends a brand/queryGrid request built from that code and the session
 * values in MainActivity's static fields, then turns the reply into rows. Back on the UI thread it
 * either refreshes the adapter or shows a toast, and clicking a row posts it on the default
 * EventBus and closes the dialog.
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
 * Picker that loads brands for the product category given as the first argument and posts the
 * chosen row as BRAND_HELP_CODE.
 */
public class FragmentHelpBrand extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Category whose brands are requested, taken from ARG_PARAM1 in onCreate; it stays null when
     * the fragment has no arguments.
     */
    private String productCategoryCode;
    private String mParam2;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();
    private View view;

    public static FragmentHelpBrand newInstance(String param1, String param2) {
        FragmentHelpBrand fragment = new FragmentHelpBrand();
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
            productCategoryCode = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView, and with it the network request, only runs on first inflation, so re-showing
        // the cached view does not reload the brands.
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

    private void initView(){
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // The adapter starts with null instead of listData; rows reach it only through
        // onDataChanged after a successful request.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // The request runs on an AsyncTask background thread, so inflating the dialog does not
        // wait for the network.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row arrives in the {id, bigGsdm, name} order built by CompanyInfoTask, unlike the
        // {code, code, label} rows of the bill type pickers.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.BRAND_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    // Loads the brands of the current product category into the list
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server error text from resultmsg; it stays null when the load fails by exception, which
         * selects the generic toast.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                // Session values are read from MainActivity's static fields at request time, so
                // whatever they hold at that moment is sent.
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("categoryCode", productCategoryCode);
                dataObj.put("reportCode", "FromAndroid");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "brand/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // The reply body comes back as a string and is parsed as JSON; any network or
                // parsing failure lands in the catch and returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success; any other code returns false and keeps
                // the server's resultmsg for the toast.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // bigGsdm is required, since getString throws when it is missing and sends
                        // the whole load to the catch. A missing id or name just becomes an empty
                        // string. Rows added before a throw stay in listData but are not shown,
                        // because false skips onDataChanged.
                        String gsdm = item.getString("bigGsdm");
                        String id = "";
                        if (item.has("id")) {
                            id = item.getString("id");
                        }
                        String name = "";
                        if (item.has("name")) {
                            name = item.getString("name");
                        }
                        listData.add(new String[] {id, gsdm, name});
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // isAdded skips all UI work if the fragment was detached while the request ran, when
            // getActivity would return null.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // With no server message, meaning an exception or a blank resultmsg, a fixed
                    // short toast appears; otherwise the server text is shown for the long
                    // duration.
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
}
