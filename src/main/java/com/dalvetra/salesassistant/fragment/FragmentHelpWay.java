/*
 * Offers a full-screen, non-cancelable dialog listing the payment entries of one company, fetched
 * from the server, and posts the chosen one over EventBus with CASHWAY_HELP_CODE. onCreate picks
 * the company id from the arguments or the session. initView, run once per fragment, wires the
 * list and starts CompanyInfoTask. The task builds five-field rows in listData, and onPostExecute
 * hides the progress bar and fills the adapter or toasts the error. show first removes this
 * instance from the manager before showing it.
 */
package com.dalvetra.salesassistant.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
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
 * 收款方式
 */
public class FragmentHelpWay extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Company whose payment entries are requested; it is never left empty when arguments were
     * supplied.
     */
    private String companyId;

    /**
     * Each row is {id, cashType, cashName, accountId, accountName}. The last two are null when the
     * server omits them.
     */
    private List<String[]> listData = new ArrayList<>();

    private HelpAdapter adapter;
    private Button btn_cancel;
    private ListView lv_help;
    /**
     * Visible while loading; hidden in onPostExecute on both success and failure.
     */
    private ProgressBar mProgressBar;

    private View view;

    public FragmentHelpWay() {
        // Required empty public constructor
    }

    /**
     * The second argument is stored but never read back by this class.
     */
    public static FragmentHelpWay newInstance(String param1, String param2) {
        FragmentHelpWay fragment = new FragmentHelpWay();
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
            companyId = getArguments().getString(ARG_PARAM1);
            // Runs only when arguments exist. newInstance always sets them, so a null or empty
            // first argument becomes the session companyId.
            if(TextUtils.isEmpty(companyId)){
                companyId = MainActivity.companyId;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root still attached to a previous container must be detached, since a View
        // cannot have two parents.
        if(view!=null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent!=null) parent.removeView(view);
        }else {
            view = inflater.inflate(R.layout.fragment_help_pay, container, false);
            initView();
        }
        // setCancelable(false) stops back-key dismissal, and the next line stops taps outside.
        // Only the cancel button or a row selection closes the dialog.
        setCancelable(false);
        /*外侧不能取消*/
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    private void initView() {

        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);
        // Looked up with the other views so onPostExecute can hide it later.
        mProgressBar = (ProgressBar) view.findViewById(R.id.help_progress_bar);
        adapter = new HelpAdapter(getActivity(),null);

        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Sent once per fragment instance, because initView runs only on the first inflation.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the adapter hands back the five-element rows given to it.
        String[] arrays = (String[]) parent.getItemAtPosition(position);

        // Listeners receive the whole row, including possibly null account fields.
        EventBus.getDefault().post(new MessageEvent(Constants.CASHWAY_HELP_CODE,arrays));
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * Fetches the company's payment entries on a worker thread; the Boolean result drives
     * onPostExecute.
     */
    private class CompanyInfoTask extends AsyncTask<Void,Void,Boolean>{

        /**
         * Holds the server's resultmsg on a non-200 reply; it stays null if an exception ended the
         * request.
         */
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("isEffective",MainActivity.isEffective);
                // Uses the id resolved in onCreate, which may be the session company.
                obj1.put("companyId", companyId);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                // Different endpoint from the dictionary pickers, filtered by companyId instead of
                // a type name.
                jsonObject.put("requrl", "cashInfo/getListByCompanyId");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Any code but 200 is treated as failure, with the server message kept for the
                // toast.
                if(resultCode==200){
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String id = obj.getString("id");
                        String cashtype = obj.getString("cashType");
                        String cashname = obj.getString("cashName");
                        // accountId and accountName are optional per element. The has checks avoid
                        // the JSONException getString throws on a missing key, so such rows keep
                        // null there.
                        String accountId = null;
                        if(obj.has("accountId")){
                            accountId = obj.getString("accountId");
                        }
                        String accountName = null;
                        if(obj.has("accountName")){
                            accountName = obj.getString("accountName");
                        }
                        // Field order matters: subscribers read the row by index.
                        listData.add(new String[]{id,cashtype,cashname,accountId,accountName});
                    }
                    return true;
                }else{
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Printed only; the return below then reports failure with no server message.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs before the isAdded check, so the bar is hidden even when the fragment was
            // detached.
            mProgressBar.setVisibility(View.GONE);
            // Guards the toasts, which need getActivity to still return the host activity.
            if(isAdded()){
                if(success){
                    adapter.onDataChanged(listData);
                }else{
                    // Empty or null server text falls back to a fixed short message.
                    if(TextUtils.isEmpty(mResultMsg)){
                        BaseTools.showToast(getActivity(),"请求出错", Toast.LENGTH_SHORT);
                    }else{
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }
}
