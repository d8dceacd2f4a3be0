/*
 * Shows a full-screen list dialog of companies loaded from the server, and posts the tapped row on
 * the EventBus. onCreate reads only the second argument, and whether it is empty decides the event
 * code. onCreateView inflates the layout once and starts CompanyInfoTask. The task posts a company
 * query on a worker thread and turns each returned record into an {id, gsdm, name} row.
 * onPostExecute then either hands the rows to the adapter or shows a toast. Selecting a row posts
 * it and dismisses the dialog; Cancel dismisses without posting.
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
 * 选择公司，选中结果以事件 1 发送；第二个参数非空时（调入公司、账户公司）以事件 32 发送。
 */
public class FragmentHelpCompany extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2"; // 非空时选中结果以事件 32 发送，否则以事件 1 发送

    /**
     * Read once in onCreate; only whether it is empty matters, since its text is never posted.
     */
    private String mParam2;

    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Filled by CompanyInfoTask on the background thread and handed to the adapter on the main
     * thread in onPostExecute.
     */
    private List<String[]> listData = new ArrayList<>();

    public FragmentHelpCompany() {
        // Required empty public constructor
    }

    public static FragmentHelpCompany newInstance(String param1, String param2) {
        FragmentHelpCompany fragment = new FragmentHelpCompany();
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
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaches a reused view from its old parent before returning it, so it can be attached
        // again without an "already has a parent" error.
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

        // The adapter starts empty; the company rows are supplied later through onDataChanged.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The request runs once per inflated view, because initView is reached only on the branch
        // that creates the view.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 行数据：id, gsdm(公司编码), name
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // TextUtils.isEmpty treats null and "" alike, so newInstance(x, null) and newInstance(x,
        // "") both post Constants.COMPANY_HELP_CODE, while newInstance(x, "in") posts event 32.
        if (!TextUtils.isEmpty(mParam2)) {
            EventBus.getDefault().post(new MessageEvent(32, arrays));
        } else {
            EventBus.getDefault().post(new MessageEvent(Constants.COMPANY_HELP_CODE, arrays));
        }

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * 公司列表查询
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only for a non-200 result; a null value after a failure means an exception occurred
         * instead.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Unlike the dictionary lookups in the sibling dialogs, this query sends no
                // type-name filter, only isEffective and reportCode.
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
                jsonObject.put("requrl", "company/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A blocking network call on the worker thread; a failure here or in parsing is
                // caught below, and the task returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                // Only resultcode 200 is treated as success; any other code keeps the server's
                // resultmsg for the toast.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String gsdm = obj.getString("gsdm");
                        String name = obj.getString("name");
                        // Row layout {id, gsdm, name}, matching what onItemClick posts; a missing
                        // key throws and abandons the load.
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
            // Returns early if the fragment is no longer attached, because getActivity and the
            // adapter's view would then be unusable.
            if (!isAdded()) return;

            if (success) {
                adapter.onDataChanged(listData);
            } else {
                // With no server message the failure came from an exception, so a short generic
                // toast is shown; otherwise the server's own text is shown for longer.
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
