/*
 * Shows a full-screen warehouse picker whose rows come from a lookup keyed by a warehouse id, and
 * posts the tapped row under an event code that the caller chooses. newInstance packs that code
 * and the warehouse id into the arguments, and onCreate unpacks them. onCreateView inflates the
 * layout once, and initView wires the list and cancel button and starts CompanyInfoTask. The task
 * requests the first page of results off the main thread and stores each as {id, gsdm, name}, and
 * onPostExecute either fills the adapter or shows a toast.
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
import com.dalvetra.salesassistant.util.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/** 已弃用这个fragment
 * A simple {@link DialogFragment} subclass.
 * Use the {@link FragmentHelpInventory2#newInstance} factory method to
 * create an instance of this fragment.
 */
@Deprecated
public class FragmentHelpInventory2 extends DialogFragment implements AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Event code attached to the posted row; 0 when the argument is missing.
     */
    private int result_code;
    /**
     * Sent as data.warehouseId. If it is null, the key is absent from the request, because
     * JSONObject.put removes a mapping whose value is null.
     */
    private String warehouseId;
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Allocated in the constructor, filled by the task on a background thread, and read by the
     * adapter only after onPostExecute.
     */
    private List<String[]> listData;

    public FragmentHelpInventory2() {
        // Required empty public constructor
        listData = new ArrayList<>();
    }

    /**
     * param1 is the event code used in onItemClick, and warehouseId filters the lookup.
     */
    public static FragmentHelpInventory2 newInstance(int param1, String warehouseId) {
        FragmentHelpInventory2 fragment = new FragmentHelpInventory2();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, warehouseId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, result_code stays 0 and warehouseId stays null.
        if (getArguments() != null) {
            result_code = getArguments().getInt(ARG_PARAM1, 0);
            warehouseId = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its former parent, since a view with a parent cannot be
        // added to another container.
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

        // The adapter holds no rows until a successful request calls onDataChanged.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the dialog without posting any event.
                getDialog().dismiss();
            }
        });

        // Runs only on the first inflate, so the lookup is made once per fragment instance.
        CompanyInfoTask task = new CompanyInfoTask();
        task.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // 以调用方给定的事件码传递选中的仓库
        EventBus.getDefault().post(new MessageEvent(result_code, arrays));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied after super.onStart has shown the dialog and its window.
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the server replies with a non-200 code; an exception leaves it null.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("warehouseId", warehouseId);

                // Only page 1 is requested, with a page size of 1000, so this one call asks for at
                // most 1000 warehouses.
                JSONObject obj2 = new JSONObject();
                obj2.put("pageno", 1);
                obj2.put("pagesize", 1000);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                // bizparams carries both the filter (data) and the paging (page); sysparams
                // carries session identity taken from MainActivity.
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj2);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "warehouse/getListByWarehouseActCompany");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A blocking call, so it must stay in doInBackground; network errors, unparsable
                // replies and missing keys all end in the catch and give false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // Throws if returndata or its data array is missing, which counts as a
                    // failure.
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String gsdm = obj.getString("gsdm");
                        String id = obj.getString("id");
                        String name = obj.getString("name");

                        // The row order is {id, gsdm, name}, the same layout the other warehouse
                        // pickers post.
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
            // If the fragment is no longer attached, the result is dropped instead of touching the
            // adapter or a null activity.
            if (!isAdded()) return;

            if (success) {
                adapter.onDataChanged(listData);

            } else {
                // With no server message, a short generic toast is shown; otherwise the server
                // text is shown as a long toast.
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
