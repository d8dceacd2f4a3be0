/*
 * Shows a full-screen list of product color names loaded from the server and reports the tapped
 * color over EventBus. initView wires the cancel button and a CommonAdapter backed directly by
 * listData, then starts CompanyInfoTask. The task calls product/getColorList on a worker thread
 * and buffers the returned strings in its own list. Only in onPostExecute, on the UI thread, are
 * they appended to listData and the adapter notified. A tap sends the color as a three-element
 * array under PRODUCT_COLOR_HELP_CODE and dismisses the dialog.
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
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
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
 * Full-screen color picker; a color is a plain string, and the tapped one is posted as
 * PRODUCT_COLOR_HELP_CODE.
 */
public class FragmentHelpProductColor extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;

    private CommonAdapter<String> mAdapter;
    /**
     * Shared with mAdapter as its backing list, so it must be changed only on the UI thread and
     * followed by notifyDataSetChanged.
     */
    private List<String> listData = new ArrayList<>(); // 颜色列表

    private Button btn_cancel;
    private ListView lv_help;

    public static FragmentHelpProductColor newInstance(String param1, String param2) {
        FragmentHelpProductColor fragment = new FragmentHelpProductColor();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view is reused and detached from any old parent, since a View can have only
        // one parent. The adapter and the request are created only on the first inflation.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent !=null){
                parent.removeView(view);
            }
        }else{
            view = inflater.inflate(R.layout.fragment_help, container, false);
            initView();
        }
        return view;
    }

    private void initView(){
        btn_cancel = view.findViewById(R.id.help_btn_cancel);
        lv_help = view.findViewById(R.id.help_lv);
        // The click listener is set before the adapter exists. This is fine because taps can only
        // happen once rows are shown.
        lv_help.setOnItemClickListener(this);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The adapter wraps listData itself, so the task filling the list on the UI thread followed by
        // notifyDataSetChanged is enough to refresh it.
        mAdapter = new CommonAdapter<String>(getActivity(),listData,R.layout.item_help){
            @Override
            public void convert(ViewHolder viewHolder, String str) {
                // Each color string is bound to item_help_tv inside one item_help row.
                viewHolder.setText(R.id.item_help_tv,str);
            }
        };
        lv_help.setAdapter(mAdapter);

        // The task is started last, after mAdapter is assigned, because onPostExecute calls
        // mAdapter.notifyDataSetChanged.
        new CompanyInfoTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With CommonAdapter over List<String>, the item at this position is the color string
        // itself.
        String itemObject = (String) parent.getItemAtPosition(position); // 获取点击的item内容
        // Packing the color three times gives the same three-element shape as the {id, code, name}
        // rows the other help dialogs post.
        String[] arrays = {itemObject,itemObject,itemObject}; // 三个字段都填颜色名
        EventBus.getDefault().post(new MessageEvent(Constants.PRODUCT_COLOR_HELP_CODE,arrays));
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseTools.setDialogFullScreen(this);
    }

    private class CompanyInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        /**
         * Per-task buffer. If parsing fails partway, the colors gathered so far stay here and
         * never reach listData, so a failed request leaves the list unchanged.
         */
        private List<String> mColors = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // The request carries only isEffective and reportCode, with no dictionary type;
                // the endpoint alone decides what comes back.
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
                jsonObject.put("requrl", "product/getColorList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultcode = json.getInt("resultcode");
                if(resultcode == 200){
                    JSONObject json0 = json.getJSONObject("returndata");
                    // Here data is a plain array of strings rather than objects, so each element
                    // is read directly by position.
                    JSONArray jsonArray = json0.getJSONArray("data");
                    for(int i = 0; i<jsonArray.length(); i++){
                        String colorName = jsonArray.getString(i);
                        // Colors are collected here and copied into the adapter's list on the UI
                        // thread in onPostExecute.
                        mColors.add(colorName);
                    }
                    return  true;
                }else{
                    // A missing resultmsg throws and leaves mResultMsg null, which leads to the
                    // generic toast.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skips the update and the toast if the fragment was detached while the request ran,
            // since getActivity would then be null.
            if (isAdded()) {
                if (success) {
                    // Appends rather than replaces. This shows each color once because initView,
                    // and so the task, runs once per fragment instance.
                    listData.addAll(mColors);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // A null or empty message gives the short generic toast; a server message is
                    // shown long.
                    if (TextUtils.isEmpty(mResultMsg)){
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    } else{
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
