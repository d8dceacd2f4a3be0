/*
 * Shows a full-screen dialog listing supplier types fetched from the dictionary service and posts
 * the tapped one over EventBus with SUPPLIER_TYPE_HELP_CODE and a caller-set index. onCreateView
 * inflates the layout once, and initView binds the list and cancel button and starts
 * CompanyInfoTask. The task builds a request and parses the reply into listData on a background
 * thread. It then hands the rows to the adapter or shows a toast. onItemClick reads the index
 * field at the moment of the tap.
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
 * 选择供应商类型
 */
public class FragmentHelpSupplierType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;
    private ListView lv_help;
    private Button btn_cancel;

    /**
     * index stays -1 unless setIndex is called before the dialog is shown; it is sent back with
     * SUPPLIER_TYPE_HELP_CODE.
     */
    private int index = -1; // 随选择结果回传的下标
    private HelpAdapter adapter;
    private List<String[]> listData = new ArrayList<>();

    public FragmentHelpSupplierType() {
        // Required empty public constructor
    }

    public static FragmentHelpSupplierType newInstance(String param1, String param2) {
        FragmentHelpSupplierType fragment = new FragmentHelpSupplierType();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the field directly rather than through the arguments Bundle, so a fragment re-created
     * by the framework starts again at -1.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned. initView, and with it the request, runs only on first inflation.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent != null)
                parent.removeView(view);

        }else{
            view = inflater.inflate(R.layout.fragment_help,container,false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);

        // Starts with no rows; CompanyInfoTask supplies them through onDataChanged once the reply
        // is parsed.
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

    /**
     * 获取供应商类型
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // isEffective here comes from MainActivity.isEffective, and dictTypeName "供应商类型"
                // is sent as the type filter to dictionary/getDictListByTypeName.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "供应商类型");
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
                String response = OkHttpUtils.post(1, jsonObject.toString());

                // A non-200 resultcode stores the server's resultmsg for a long toast. Any
                // exception (network, JSON or a missing key) returns false with mResultMsg null,
                // which gives the short generic toast instead.
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        // For example, {"id":"3","bigGsdm":"G1","dictValue":"X"} becomes the row
                        // {"3","G1","X"}. A missing key throws and fails the whole load, leaving
                        // earlier rows in listData but unshown.
                        String gsdm = obj.getString("bigGsdm");
                        String name = obj.getString("dictValue");
                        // Rows are {id, bigGsdm, dictValue}; receivers of SUPPLIER_TYPE_HELP_CODE
                        // read them by position.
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
            // Skips all UI work when the dialog was closed before the reply arrived, since
            // getActivity may then be null.
            if(isAdded()){
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    if(TextUtils.isEmpty(mResultMsg))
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Relies on HelpAdapter returning the String[] row. The index sent is whatever the field
        // holds when the tap happens.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // SUPPLIER_TYPE_HELP_CODE identifies this picker to the receiver.
        EventBus.getDefault().post(new MessageEvent(Constants.SUPPLIER_TYPE_HELP_CODE, arrays, index));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart because the DialogFragment's dialog has been created and shown by
        // then.
        BaseTools.setDialogFullScreen(this);
    }
}
