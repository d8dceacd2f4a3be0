/*
 * Shows a full-screen picker whose rows come from a dictionary lookup sent to the backend on a
 * background thread, and hands the chosen row to listeners on the default EventBus. newInstance
 * puts a boolean in the arguments, and onCreate reads it into isFirstShow. onCreateView inflates
 * the layout once, and initView wires the list and the cancel button and then starts
 * CompanyInfoTask. The task fills listData off the main thread. Its onPostExecute then either
 * picks a default row by itself, when isFirstShow is set, or passes all rows to the adapter.
 * Tapping a row posts that row's four-element array and closes the dialog.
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
 * Dialog that lists dictionary entries of the "定金类型" type and posts the chosen row as
 * DOWN_PAYMENT_HELP_CODE; on first show it may pick the default entry by itself and close.
 */
public class FragmentHelpIDType extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Key of the boolean that onCreate copies into isFirstShow.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * False unless the arguments set it; when true, the dialog can close itself without user input
     * as soon as the data arrives.
     */
    private boolean isFirstShow;
    /**
     * Cached so a recreated fragment view reuses the same list and loaded rows; initView, and
     * therefore the request, runs only when this is still null.
     */
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Rows of {id, bigGsdm, dictValue, isDefault}, built in the constructor so it is never null;
     * the background task appends to it and the main thread reads it only after onPostExecute.
     */
    private List<String[]> listData;

    public FragmentHelpIDType() {
        // Required empty public constructor
        listData = new ArrayList<>();
    }

    /**
     * param1 becomes isFirstShow; param2 is stored under ARG_PARAM2.
     */
    public static FragmentHelpIDType newInstance(boolean param1, String param2) {
        FragmentHelpIDType fragment = new FragmentHelpIDType();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the no-arg constructor is used directly, isFirstShow
        // keeps its default of false.
        if (getArguments() != null) {
            isFirstShow = getArguments().getBoolean(ARG_PARAM1, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view must leave its old parent before it is returned, because Android throws
        // when a view that already has a parent is added to another container.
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

        // The adapter starts with no data; rows reach it only through onDataChanged after a
        // successful request.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel posts no event, so listeners learn of no selection.
                getDialog().dismiss();
            }
        });

        // The request starts here, so it runs once per fragment instance rather than on every
        // onCreateView.
        CompanyInfoTask task = new CompanyInfoTask();
        task.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // 传递选中的类型
        EventBus.getDefault().post(new MessageEvent(Constants.DOWN_PAYMENT_HELP_CODE, arrays));

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so its window exists and can be
        // resized.
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Returns true only when resultcode is 200 and every row parses; mResultMsg is set only for a
     * non-200 reply and stays null after an exception.
     */
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // The request envelope is {requrl, bizparams: {data: obj1}, sysparams: obj3}; the
                // session values come from MainActivity's static fields.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "定金类型");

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

                // A blocking network call, which is why it runs in doInBackground; any exception,
                // whether from the network, bad JSON or a missing key, ends in the catch and
                // returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);

                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // If a row lacks id, bigGsdm or dictValue, getString throws midway and the
                    // task returns false. The adapter is then not updated, although earlier rows
                    // are already in listData.
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        String id = obj.getString("id");
                        String gsdm = obj.getString("bigGsdm");
                        String name = obj.getString("dictValue");
                        // Rows without isDefault count as "0" and never match the "1" check in
                        // onPostExecute.
                        String isDefault = "0";
                        if (obj.has("isDefault"))
                            isDefault = obj.getString("isDefault");

                        // Element order matters: onPostExecute reads index 3 as the default flag.
                        listData.add(new String[]{id, gsdm, name,isDefault});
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
            // The dialog may have been dismissed or detached while the request ran; stopping here
            // avoids using getActivity() or the adapter without a host.
            if (!isAdded()) return;

            if (success) {
                // 初次打开时，若存在默认类型，则直接选中该类型并关闭
                if (isFirstShow){
                    // The first row whose flag is exactly "1" wins. For flags "0","1","1" the
                    // second row is posted and the dialog closes. The return skips filling the
                    // adapter. With no "1" row, the full list is shown.
                    for (int i = 0; i < listData.size(); i++) {
                        String[] strings = listData.get(i);
                        String isDefault = strings[3];
                        if ("1".equals(isDefault)){
                            EventBus.getDefault().post(new MessageEvent(Constants.DOWN_PAYMENT_HELP_CODE, strings));
                            dismiss();
                            return;
                        }
                    }
                }

                adapter.onDataChanged(listData);

            } else {
                // No server message gives a short generic toast, and a server message gives a long
                // toast.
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
