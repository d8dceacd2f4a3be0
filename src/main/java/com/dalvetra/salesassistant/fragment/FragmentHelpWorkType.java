/*
 * A full-screen picker dialog for work type entries taken from the server's dictionary service.
 * The first inflation runs initView, which wires the list and cancel button and starts
 * CompanyInfoTask. The task requests the dictionary entries of one fixed type name, and each entry
 * becomes an {id, bigGsdm, dictValue} row in listData. onPostExecute passes those rows to
 * HelpAdapter. A tap posts the row with WORK_TYPE_HELP_CODE and the caller-supplied index, so
 * setIndex has to run before the user can pick.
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

public class FragmentHelpWorkType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;
    private List<String[]> listData = new ArrayList<>();
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * -1 means no slot was assigned; the value is copied unchanged into every event this dialog
     * posts.
     */
    private int index = -1;

    public static FragmentHelpWorkType newInstance(String param1, String param2) {
        FragmentHelpWorkType fragment = new FragmentHelpWorkType();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentHelpWorkType() {
        // Required empty public constructor
    }

    /**
     * Kept only in this field and not in the arguments Bundle, so a fragment re-created by the
     * system through the empty constructor falls back to -1.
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
        // Inflate the layout for this fragment, reusing the existing view if present
        if (view != null) {
            // A View can have only one parent, so a retained view is detached from its old
            // container before being returned; skipping initView here also avoids starting a
            // second request.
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

        // Starts empty; rows are supplied later by onDataChanged after a successful load.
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
        // The cast depends on the adapter's items being the String[] rows it received.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // WORK_TYPE_HELP_CODE marks this selection; index lets the receiver tell which slot the
        // choice belongs to.
        EventBus.getDefault().post(new MessageEvent(Constants.WORK_TYPE_HELP_CODE, arrays, index));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart so the dialog's window already exists when it is resized.
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Returns true only for resultcode 200 with every entry parsed; on any other code it keeps
     * resultmsg for the toast, and on an exception it leaves it null.
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                // The dictionary type name decides which list the server returns; changing it
                // changes every row this picker offers.
                obj1.put("dictTypeName", "经营任务分类");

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

                // A synchronous call on the worker thread; exceptions from it or from JSON parsing
                // land in the catch and yield false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // For example {"id":"7","bigGsdm":"G1","dictValue":"Retail"} becomes
                    // {"7","G1","Retail"}. An empty data array still counts as success and leaves
                    // the list empty.
                    for(int i = 0; i < jsonArray.length(); i ++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        String name = obj.getString("dictValue");
                        listData.add(new String[]{id, gsdm, name});
                    }
                    return true;
                }
                // A reply without resultmsg makes getString throw, so the generic fallback toast
                // is used.
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skips UI updates if the fragment was detached before the reply came back, since
            // getActivity would be null.
            if(isAdded()) {
                if(success) {
                    adapter.onDataChanged(listData);
                } else {
                    // The fixed short toast covers an exception or missing message; a server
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
