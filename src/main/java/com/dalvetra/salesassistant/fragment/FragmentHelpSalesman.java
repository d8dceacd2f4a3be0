/*
 * Shows a full-screen list of users fetched from the user/queryGrid endpoint and posts the tapped
 * row to EventBus under Constants.SALEMAN_HELP_CODE before closing. The first argument is sent as
 * the company filter, and the second is sent unchanged as the isSales filter. initView creates an
 * empty adapter and starts CompanyInfoTask. The task fills listData with {id, gsdm, realName}
 * arrays off the UI thread and then, on the UI thread, either feeds the adapter or shows a toast.
 * Login values come from static fields on MainActivity.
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

public class FragmentHelpSalesman extends DialogFragment
        implements AdapterView.OnItemClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Sent as the gsdm query filter. There is no fallback; with org.json, a null value makes put
     * drop the key.
     */
    private String companyCode;
    /**
     * Passed through as the isSales filter exactly as given. A null value leaves the key out of
     * the request.
     */
    private String mParam2;

    private Button btn_cancel;
    private ListView lv_help;
    private HelpAdapter adapter;
    private List<String[]> listData=new ArrayList<String[]>();

    private View view;

    public FragmentHelpSalesman() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentHelpSalesman.
     */
    public static FragmentHelpSalesman newInstance(String param1, String param2) {
        FragmentHelpSalesman fragment = new FragmentHelpSalesman();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cached view is reused after being detached from its previous parent. Only the first
        // inflate wires the views and sends the request.
        if(view!=null){
            ViewGroup p=(ViewGroup)view.getParent();
            if(p!=null){
                p.removeView(view);
            }
        }else{
            view=inflater.inflate(R.layout.fragment_help,container,false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_cancel = (Button) view.findViewById(R.id.help_btn_cancel);
        lv_help = (ListView) view.findViewById(R.id.help_lv);

        // The adapter has no data until onPostExecute calls onDataChanged.
        adapter = new HelpAdapter(getActivity(), null);
        lv_help.setAdapter(adapter);
        lv_help.setOnItemClickListener(this);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The request starts after the adapter exists, because its result is delivered into that
        // adapter.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The posted array keeps the order id, company code, real name.
        String[] item= (String[]) parent.getItemAtPosition(position);
        EventBus.getDefault().post(new MessageEvent(Constants.SALEMAN_HELP_CODE,item));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    /**
     * 获取公司的业务员列表
     */
    private class CompanyInfoTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Holds the server's message for a non-200 reply. It stays null after an exception.
         */
        private String mResultMsg;
        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                // The filters go under bizparams.data, and the login values and platform code go
                // under sysparams.
                JSONObject obj1=new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("gsdm", companyCode);
                obj1.put("isSales", mParam2);

                JSONObject obj3=new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform","003");
                obj3.put("token",MainActivity.token);
                obj3.put("userid",MainActivity.userId);

                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","user/queryGrid");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json=new JSONObject(response);
                // Only resultcode 200 fills the list. For any other code, resultmsg is kept and
                // false is returned.
                if(json.getInt("resultcode")==200){
                    JSONObject returnObj=json.getJSONObject("returndata");
                    JSONArray jsonArray=returnObj.getJSONArray("data");
                    for(int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject temp=jsonArray.getJSONObject(i);
                        String id=temp.getString("id");
                        String gsdm=temp.getString("gsdm");
                        // id, gsdm and realName are all required. One missing field throws and
                        // turns the whole load into the generic error toast.
                        String name=temp.getString("realName");

                        String[] data={id,gsdm,name};
                        listData.add(data);
                    }
                    return true;
                }else{
                    mResultMsg=json.getString("resultmsg");
                }

            }catch (Exception e){
                // Errors are only printed. The false return and the null message lead to the short
                // generic toast.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
	        // The isAdded check keeps a late result from touching a detached fragment, whose
	        // getActivity may be null.
	        if(isAdded()){
		        if (success) {
			        adapter.onDataChanged(listData);
		        } else {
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
