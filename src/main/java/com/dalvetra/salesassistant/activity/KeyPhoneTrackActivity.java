/*
 * Lets the user search business tracking records for one or more phone numbers typed into the
 * search box, and lists every field of each returned record. initView wires the back button, the
 * editor search action and the adapter, and nothing loads until a search is submitted. Each search
 * clears listData and starts a KeyPhoneTrackTask. The task posts a retail/reportKeyPhoneTrack
 * request with the cleaned text and MainActivity session fields, then appends the returned rows on
 * the UI thread. All results come back in one response, with no paging.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.KeyPhoneTrack;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyPhoneTrackActivity extends BaseActivity {

    private EditText et_search;//搜索区域
    private ListView lv_track;//列表数据区域
    /**
     * Search text with spaces removed and full-width commas turned into ASCII commas. It is sent
     * as keyPhones.
     */
    private String fuzzyMatchStr;
    private List<KeyPhoneTrack> listData = new ArrayList<>();
    private CommonAdapter<KeyPhoneTrack> mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_phone_track);
        initView();

    }


    /**
     * 初始化View
     */
    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        et_search = (EditText) findViewById(R.id.common_search_et_input);

        lv_track = (ListView) findViewById(R.id.key_phone_track_lv);

        et_search.setHint(getString(R.string.search_box_key_phone_track_prompt));
        tv_title.setText("业务号码跟踪");
        // Scroll callbacks go to this activity, but this class declares no scroll methods of its
        // own and never requests a further page.
        lv_track.setOnScrollListener(this);

        //点击键盘软按键时候的事件
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    // The editor search action arrives without an event. Enter arrives with one,
                    // and only its release starts a search.
                    if (actionId == R.id.search || event != null) {
                        switch (event != null ? event.getAction() : KeyEvent.ACTION_UP) {
                            case KeyEvent.ACTION_UP:
                                fuzzyMatchStr = et_search.getText().toString().replace(" ", "");
                                if (!TextUtils.isEmpty(fuzzyMatchStr)) {
                                    // A full-width comma becomes an ASCII comma, so "a，b" is sent
                                    // as "a,b", letting several numbers go in one request.
                                    fuzzyMatchStr = fuzzyMatchStr.replace("，", ",");
                                }
                                BaseTools.toggleSoftInput(getApplicationContext());//隐藏虚拟键盘
                                // Old results are cleared before the new request, so the list
                                // shows nothing while it runs.
                                if (mAdapter != null) {
                                    listData.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                                new KeyPhoneTrackTask().execute();
                            // ACTION_UP falls through to this break.
                            case KeyEvent.ACTION_DOWN:
                                break;
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Each row fills thirteen text views from the record's getters, one field per view.
        mAdapter = new CommonAdapter<KeyPhoneTrack>(getApplicationContext(), listData, R.layout.item_key_phone_track) {

            @Override
            public void convert(ViewHolder viewHolder, KeyPhoneTrack track) {
                viewHolder.setText(R.id.item_track_tv_retail_no, track.getBillId());
                viewHolder.setText(R.id.item_track_tv_company, track.getCompanyName());
                viewHolder.setText(R.id.item_track_tv_combos, track.getProductFullName());
                viewHolder.setText(R.id.item_track_tv_cctype, track.getCcTypeName());
                viewHolder.setText(R.id.item_track_tv_relevance_imei, track.getRelevanceImei());
                viewHolder.setText(R.id.item_track_tv_amount, track.getAmounts());
                viewHolder.setText(R.id.item_track_tv_settle_amounts, track.getSettleAmounts());
                viewHolder.setText(R.id.item_track_tv_points, track.getPoint());
                viewHolder.setText(R.id.item_track_tv_open_date, track.getOpenningDate());
                viewHolder.setText(R.id.item_track_tv_mbpack_cust_type, track.getMbpackCustTypeName());
                viewHolder.setText(R.id.item_track_tv_supplier_cust, track.getSupplierCustName());
                viewHolder.setText(R.id.item_track_tv_salesman, track.getSalesName());
                viewHolder.setText(R.id.item_track_tv_remark, track.getRemark());
            }
        };
        lv_track.setAdapter(mAdapter);
    }

    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    /**
     * Runs the single report request. A non-null list means success, possibly empty, and null
     * means failure.
     */
    private class KeyPhoneTrackTask extends AsyncTask<Void, Void, List<KeyPhoneTrack>> {
        private LoadingDialog loadingDialog;
        /**
         * Holds the server's resultmsg for a non-200 answer. It stays null when an exception ended
         * the request.
         */
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking dialog stays until onPostExecute dismisses it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<KeyPhoneTrack> doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();//json请求对象
                JSONObject dataParams = new JSONObject();//数据参数json对象
                dataParams.put("reportCode", "FromAndroid");//报表编码
                dataParams.put("menuUrl", "web/report/report.jsp?type=keyPhoneTrack");
                dataParams.put("keyPhones", fuzzyMatchStr);

                JSONObject sysParams = new JSONObject();//系统参数json对象
                // Session fields are read from static MainActivity state at the time the request
                // runs.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();//业务参数json对象
                bizParams.put("data", dataParams);

                jsonObject.put("requrl", "retail/reportKeyPhoneTrack");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Exceptions from the network call or JSON parsing are caught below and end as
                // null.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    List<KeyPhoneTrack> list = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array yields an empty list, so no error toast is shown and the
                    // list stays cleared.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            KeyPhoneTrack track = GsonUtils.gsonToBean(obj.toString(), KeyPhoneTrack.class);
                            list.add(track);
                        }
                    }
                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<KeyPhoneTrack> returnDataList) {
            loadingDialog.dismiss();
            // isLoading is cleared whatever the outcome.
            isLoading = false;
            // An empty result leaves the cleared list as it is and shows no message.
            if (returnDataList != null) {
                if (!returnDataList.isEmpty()) {
                    listData.addAll(returnDataList);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Without a server message, as on the exception path, a short generic error is
                // shown. Otherwise the server's text is shown for longer.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
