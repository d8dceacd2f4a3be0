/*
 * Shows a full-screen warehouse picker that asks for the warehouse grid of one company code and
 * lists each result as {id, gsdm, name}. newInstance stores the company code and a flag string,
 * and onCreate reads both. onCreateView inflates the layout once, and initView falls back to the
 * session company code before starting CompanyInfoTask. The task sends the request off the main
 * thread, and onPostExecute passes the rows to the adapter or shows a toast. Tapping a row posts
 * it on the default EventBus under one of two event codes, chosen by mParam2, and closes the
 * dialog.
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
 * Dialog listing warehouses for a company code and posting the chosen row as
 * TRANSFER_IN_INVENTORY_HELP_CODE or INVENTORY_HELP_CODE, depending on whether the second argument
 * is empty.
 */
public class FragmentHelpInventory extends DialogFragment implements AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1"; // 店铺编码
    private static final String ARG_PARAM2 = "param2"; // 非空时选中结果以事件 33 发送，否则以事件 2 发送

    /**
     * Null or empty means the logged-in company; that fallback is resolved in initView, before the
     * task reads this field.
     */
    private String companyCode;
    /**
     * Only whether this is empty matters; its content is never sent or posted.
     */
    private String mParam2;

    /**
     * Cached view: initView, and therefore the request, runs once per fragment instance; later
     * onCreateView calls only detach and return it.
     */
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows of {id, gsdm, name}, appended by the background task and handed to the adapter on the
     * main thread.
     */
    private List<String[]> listData;

    public FragmentHelpInventory() {
        // Required empty public constructor
        listData = new ArrayList<>();
    }

    public static FragmentHelpInventory newInstance(String param1, String param2) {
        FragmentHelpInventory fragment = new FragmentHelpInventory();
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
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must leave its previous parent first, or adding it to the new container throws.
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
        btn_cancel = view.findViewById(R.id.help_btn_cancel);
        lv_help = view.findViewById(R.id.help_lv);

        // The adapter is empty until onDataChanged receives the rows after a 200 reply.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through cancel posts no event.
                getDialog().dismiss();
            }
        });

        // This must run before the task starts, because doInBackground copies companyCode into the
        // request. Example: newInstance(null, "") queries MainActivity.gsdm.
        if (TextUtils.isEmpty(companyCode))
            companyCode = MainActivity.gsdm;

        CompanyInfoTask task = new CompanyInfoTask();
        task.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // Example: mParam2 "x" posts TRANSFER_IN_INVENTORY_HELP_CODE, and null or "" posts
        // INVENTORY_HELP_CODE; both carry the same row array.
        if (!TextUtils.isEmpty(mParam2)){
            EventBus.getDefault().post(new MessageEvent(Constants.TRANSFER_IN_INVENTORY_HELP_CODE, arrays));
        } else {
            EventBus.getDefault().post(new MessageEvent(Constants.INVENTORY_HELP_CODE, arrays));
        }

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called after super.onStart has shown the dialog, so the window it resizes exists.
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the server's resultmsg only for a non-200 reply; it stays null when an exception
         * is caught.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // data.gsdm is the chosen company, while sysparams.gsdm is always the session
                // company. Example: companyCode "A" with session "B" sends data.gsdm "A" and
                // sysparams.gsdm "B".
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("gsdm", companyCode);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "warehouse/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A blocking call, kept off the main thread; any failure from here on lands in the
                // catch and the task returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        // getString throws when a row lacks a key, which aborts the loop with the
                        // earlier rows already added but the task marked as failed.
                        String gsdm = obj.getString("gsdm");
                        String id = obj.getString("id");
                        String name = obj.getString("name");

                        // Stored as id first, then gsdm, then name, regardless of the order they
                        // were read in.
                        listData.add(new String[]{id,gsdm,name});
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
            // Skips all UI work if the fragment left its activity while the request was running.
            if (!isAdded()) return;

            if (success) {
                adapter.onDataChanged(listData);

            } else {
                // An empty message falls back to a short generic toast; otherwise the server text
                // is shown for longer.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
