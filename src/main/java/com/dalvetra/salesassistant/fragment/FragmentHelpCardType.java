/*
 * Fetches the list of ID document types from the server's dictionary and lets the user choose one
 * in a full-screen dialog. The first onCreateView inflates the shared help layout and runs
 * initView, which sets up the list with an empty adapter and starts CompanyInfoTask. That task
 * sends a dictionary/getDictListByTypeName request keyed by a fixed type name and the session
 * values in MainActivity's static fields. It builds one row per dictionary entry, then refreshes
 * the adapter or shows a toast once back on the UI thread. A row click posts the row on the
 * default EventBus and closes the dialog.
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
 * Picker that loads ID document types from the server dictionary and posts the chosen row as event
 * CARDTYPE_HELP_CODE.
 */
public class FragmentHelpCardType extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private HelpAdapter adapter;
    /**
     * Filled on the background thread by CompanyInfoTask and handed to the adapter afterwards; the
     * shown code never clears it.
     */
    private List<String[]> listData = new ArrayList<>();
    private View view;

    public static FragmentHelpCardType newInstance(String param1, String param2) {
        FragmentHelpCardType fragment = new FragmentHelpCardType();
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
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view is detached from any old parent and returned; only the first call
        // inflates it and starts the load.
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
        Button btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        ListView lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Given null rather than listData; onDataChanged supplies the rows once the request
        // succeeds.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Launching here ties the single request to the first inflation, so a reused view keeps
        // whatever rows were already loaded.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are {id, bigGsdm, dictValue}, so element 0 is the dictionary entry's id rather than
        // a code as in the bill type pickers.
        String[] arrays = (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.CARDTYPE_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    // Loads the ID document types from the dictionary into the list
    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Server error text from resultmsg; it remains null when the load fails by exception,
         * which leads to the generic toast.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("isEffective", MainActivity.isEffective);
                dataObj.put("reportCode", "FromAndroid");
                // The dictionary is selected by its type name, so this literal has to match the
                // name stored on the server for any entries to come back.
                dataObj.put("dictTypeName", "证件类型");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // The reply string is parsed as JSON; a network or parse failure ends in the catch
                // and returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // All three fields are read with getString, so an entry missing any of
                        // them throws, ends the load and shows the generic toast. Rows added
                        // before that remain in listData but are not displayed.
                        String id = item.getString("id");
                        String gsdm = item.getString("bigGsdm");
                        String name = item.getString("dictValue");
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
            // Skips the UI work when the fragment is no longer attached, since getActivity would
            // then return null.
            if (isAdded()) {
                if (success) {
                    adapter.onDataChanged(listData);
                } else {
                    // An empty message means an exception or blank resultmsg, so a fixed short
                    // toast is shown; otherwise the server's text is shown for the long duration.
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
