/*
 * Lists product names for one brand in a full-screen dialog and broadcasts the row the user taps.
 * onCreate reads the brand id from the first argument, and the first onCreateView inflates the
 * layout and runs initView, which starts CompanyInfoTask. The task posts a product-name request in
 * the background and builds {brandId, categoryId, name} rows in listData. onPostExecute either
 * passes the rows to HelpAdapter or shows a toast. A row tap posts the row with MODEL_HELP_CODE
 * and dismisses the dialog.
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

public class FragmentHelpModel extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Brand id from param1, sent as brandId to filter the product list.
     */
    private String productBrandId;
    private View view;
    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    /**
     * Holds {brandId, categoryId, name} rows, whose field order differs from the dictionary
     * dialogs that share HelpAdapter.
     */
    private List<String[]> listData = new ArrayList<>();

    /**
     * Stores both strings in arguments so the brand id survives recreation; onCreate reads only
     * param1.
     */
    public static FragmentHelpModel newInstance(String param1, String param2) {
        FragmentHelpModel fragment = new FragmentHelpModel();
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
            productBrandId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses an earlier view by detaching it from its old parent, since a View cannot be added
        // to a second container while it still has a parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            // initView runs only on first inflation, so the request is sent once per fragment
            // instance.
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Empty until onDataChanged receives the parsed rows.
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
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row's index 0 is brandId (possibly empty), index 1 is categoryId and index 2 is the
        // product name.
        String[] arrays = (String[]) adapterView.getItemAtPosition(position);
        // MODEL_HELP_CODE marks a product model selection for subscribers.
        EventBus.getDefault().post(new MessageEvent(Constants.MODEL_HELP_CODE, arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called after super.onStart, when DialogFragment has already shown the dialog and its
        // window can be resized.
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when the server returns a code other than 200 together with resultmsg; it stays
         * null after exceptions.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... voids) {
            String resultCode;
            try {
                JSONObject dataParams = new JSONObject();
                dataParams.put("isEffective", MainActivity.isEffective);
                // org.json's put removes the key when the value is null, so a missing brand id
                // sends the request without brandId.
                dataParams.put("brandId", productBrandId);
                dataParams.put("reportCode", "FromAndroid");

                // sysparams 系统级参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // bizParams 业务参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "product/getProductNameList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jsonResult = new JSONObject(result);
                // The numeric code is compared as text: 200 becomes "200" and succeeds.
                resultCode = jsonResult.getInt("resultcode") + "";

                if ("200".equals(resultCode)) {
                    JSONObject data = jsonResult.getJSONObject("returndata");
                    JSONArray jsonArray = data.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String gsdm = "";
                        // brandId is optional per row, but categoryId and name are required; a row
                        // missing either throws and fails the whole load.
                        if (json.has("brandId")) {
                            gsdm = json.getString("brandId");
                        }
                        String gsjc = json.getString("categoryId");
                        String gsmc = json.getString("name");
                        listData.add(new String[]{gsdm, gsjc, gsmc});
                    }
                    return true;
                } else {
                    // A missing resultmsg makes this throw, leaving mResultMsg null.
                    mResultMsg = jsonResult.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Prevents UI work on a detached fragment, whose getActivity would be null.
            if (isAdded()){
                if (result) {
                    adapter.onDataChanged(listData);
                } else if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }
}
