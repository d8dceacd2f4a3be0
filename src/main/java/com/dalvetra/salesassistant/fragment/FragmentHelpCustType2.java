/*
 * Presents a full-screen dialog listing dictionary entries fetched from the server for one type
 * name, and sends the chosen entry out over EventBus. initView runs once per instance from
 * onCreateView. It binds an empty HelpAdapter and launches CompanyInfoTask, whose background step
 * posts the request and appends {id, bigGsdm, dictValue} rows to listData. On the main thread,
 * onPostExecute then refreshes the adapter or shows an error toast. The int given to setIndex
 * before showing rides along in the posted event; tapping a row or cancel closes the dialog.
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
 * 帮助列表：客户类型
 */
public class FragmentHelpCustType2 extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Keys for the two strings newInstance places in the argument Bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Cached root view. Once set, later onCreateView calls reuse it instead of inflating again.
     */
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Holds one {id, bigGsdm, dictValue} array per dictionary entry, appended by
     * CompanyInfoTask.doInBackground.
     */
    private List<String[]> listData = new ArrayList<>();
    /**
     * Value passed back in the MessageEvent; -1 unless setIndex was called before the dialog was
     * shown.
     */
    private int index = -1;


    public FragmentHelpCustType2() {
    }

    /**
     * Arguments are stored in a Bundle so they are restored when the framework recreates the
     * fragment with the no-argument constructor.
     */
    public static FragmentHelpCustType2 newInstance(String param1, String param2) {
        FragmentHelpCustType2 fragment = new FragmentHelpCustType2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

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
        // On a repeat call the cached view is removed from its previous parent first, since adding
        // a view that already has a parent throws. The else branch alone runs initView, so the
        // network request fires only once.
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
        // Created with no rows; the list stays blank until onDataChanged receives listData after a
        // successful request.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Launched last, after the adapter is set, because the task's completion refreshes that
        // adapter.
        new CompanyInfoTask().execute();
    }

    /**
     * Background request for the dictionary list. It returns true only on resultcode 200 with a
     * parseable data array. mResultMsg is set only when the server answers with another code.
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String url = "dictionary/getDictListByTypeName";

                // Business part of the envelope: the filter that names which dictionary to list.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "客户类型");

                // System part of the envelope: company code, platform tag, token and user id taken
                // from MainActivity statics.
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

                // Parsing failures, and a missing resultcode or returndata.data, raise an
                // exception. The catch turns these into false with mResultMsg left null.
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata")
                            .getJSONArray("data");

                    String id;
                    String gsdm;
                    String name;
                    // A row lacking any of the three keys throws mid-loop and the task returns
                    // false, so the adapter is not refreshed. A zero-length array returns true and
                    // shows an empty list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        id = obj.getString("id");
                        gsdm = obj.getString("bigGsdm");
                        name = obj.getString("dictValue");

                        listData.add(new String[]{id, gsdm, name});
                    }

                    return true;
                } else {
                    // A non-200 answer without resultmsg throws here, which the catch reports as
                    // false with no message.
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
            // Skips all UI work if the fragment was detached while the request was in flight,
            // since getActivity would then be null.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // A null message comes from an exception and gets a short generic toast; a
                    // server message gets a long toast.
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
        // The cast assumes HelpAdapter hands back the String[] row stored in the list.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        // CUSTTYPE_HELP_CODE carries the selected {id, bigGsdm, dictValue} and the caller's index.
        EventBus.getDefault().post(new MessageEvent(Constants.CUSTTYPE_HELP_CODE, arrays, index));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Placed after super.onStart, which shows the dialog, so the window it resizes is
        // available.
        BaseTools.setDialogFullScreen(this);
    }
}
