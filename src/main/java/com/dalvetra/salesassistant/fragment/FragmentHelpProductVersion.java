/*
 * Shows a full-screen list dialog whose rows come from a server dictionary request, and posts the
 * tapped row on the default EventBus. initView wires an adapter with no data and starts
 * CompanyInfoTask. The task builds a JSON request from MainActivity's static fields and parses the
 * returned rows into listData off the main thread. Back on the main thread, it either hands the
 * list to the adapter or shows a toast. Selecting a row posts it and dismisses the dialog.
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
 * Picker dialog whose rows are fetched from the server dictionary named "商品版本"; a choice is posted
 * with PRODUCT_VERSION_HELP_CODE.
 */
public class FragmentHelpProductVersion extends DialogFragment implements
        AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private ListView lv_help;
    private Button btn_cancel;

    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();
    /**
     * Company code read from the first factory argument. initView falls back to MainActivity.gsdm
     * when the argument is null or empty.
     */
    private String companyCode;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentHelpProductVersion.
     */
    public static FragmentHelpProductVersion newInstance(String param1,
                                                         String param2) {
        FragmentHelpProductVersion fragment = new FragmentHelpProductVersion();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpProductVersion() {
        // Required empty public constructor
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
        // Reusing the cached view means initView runs only once per instance. As a result, the
        // request task is started once, not every time the view is created.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        } else {
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // The adapter starts with no data. Rows appear only if CompanyInfoTask succeeds and calls
        // onDataChanged.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        if (TextUtils.isEmpty(companyCode))
            companyCode = MainActivity.gsdm;
        // The request starts after the fallback above has run, so companyCode is already set by
        // the time the task begins.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.PRODUCT_VERSION_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Fetches the dictionary rows in the background. success starts false and becomes true only
     * after every returned element has been parsed. mResultMsg holds the server's message when the
     * result code is not 200.
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private boolean success;
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // bizparams.data names the dictionary to load. sysparams carries the company code,
                // platform, token and user id, all read from MainActivity's static fields at the
                // time the request is sent.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "商品版本");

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

                // 执行请求操作
                String response = OkHttpUtils.post(1, jsonObject.toString());
                // A response that is not JSON, or that lacks resultcode, throws here and lands in
                // the catch. The task then reports failure without a server message.
                JSONObject json = new JSONObject(response);

                if (json.getInt("resultcode") == 200) {
                    json = json.getJSONObject("returndata");
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm"); // 公司代码
                        // dictValue is optional and becomes an empty label when absent. A missing
                        // id or bigGsdm throws and fails the whole task. Each row takes the same
                        // three-slot shape as the fixed pickers, {id, bigGsdm, label}.
                        String name = "";
                        if (obj.has("dictValue"))
                            name = obj.getString("dictValue");
                        listData.add(new String[]{id, gsdm, name});
                    }
                    success = true;
                } else {
                    // Any other result code leaves success false and records the server's message
                    // for the toast. If resultmsg is missing, getString throws and the generic
                    // text is shown instead.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog may have been dismissed while the request ran. isAdded guards both the
            // adapter update and the getActivity call that the toasts need.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // With no server message, the generic error text is shown briefly. A server
                    // message is shown for the long duration.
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
