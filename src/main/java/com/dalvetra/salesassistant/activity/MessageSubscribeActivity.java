package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SubscribeCenterAdapter;
import com.dalvetra.salesassistant.domain.MsgRead;
import com.dalvetra.salesassistant.domain.Subscribe;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.EmptyDataUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists subscription groups with their unread counts; opening one shows its messages, and reading
 * a message there refreshes these counts.
 */
public class MessageSubscribeActivity extends BaseActivity {

    private ListView lv_subscribe;

    private List<Subscribe> listData = new ArrayList<>();

    private SubscribeCenterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_subscribe);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("订阅消息");
        lv_subscribe = (ListView) findViewById(R.id.msg_subs_lv);
        lv_subscribe.setOnItemClickListener(this);
        new SubsCountTask().execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Subscribe subscribe = (Subscribe) parent.getItemAtPosition(position);
        Intent it = new Intent(this, MsgSubscribeDetailActivity.class);
        it.putExtra("rssConfigId", subscribe.getRssConfigId());
        it.putExtra("menuName", subscribe.getRssConfigName());
        // Request code 0 is not checked in onActivityResult; only the result code matters.
        startActivityForResult(it, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 comes only when the detail screen marked a message read, and it always carries
        // data, so data is not null-checked here.
        if (resultCode == 1) {// 从详情也返回,某条订阅消息读完
            boolean isRead = data.getBooleanExtra("isRead", false);
            if (isRead) {// 外面刷新订阅数
                // Tells other screens that a message was read so their unread badges update.
                EventBus.getDefault().post(new MsgRead(2, 1));
                // Cleared before reloading because the task appends into the same list the adapter
                // already holds.
                listData.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                new SubsCountTask().execute();
            }
        }
    }

    private class SubsCountTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private List<Subscribe> mRows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj = new JSONObject();
                // An empty page number asks for the list without paging.
                obj.put("pageno", "");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "rssUserConfig/reportUnReadRssMsg");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String res = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(res);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj2 = jsonArray.getJSONObject(i);
                        Subscribe subscribe;
                        // Entries without rssConfigId are skipped; every other listed field must
                        // be present, or the whole load fails.
                        if (obj2.has("rssConfigId")) {
                            String rssConfigId = obj2.getString("rssConfigId");
                            int msgCnt = obj2.getInt("msgCnt");
                            String rssType = obj2.getString("rssType");
                            String rssConfigName = obj2.getString("rssConfigName");
                            subscribe = new Subscribe(rssConfigId, msgCnt, rssType, rssConfigName);
                            // Rows are collected here and added to listData in onPostExecute.
                            mRows.add(subscribe);
                        }
                    }
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                listData.addAll(mRows);
                // The empty state is set when nothing came back, but the adapter is still attached
                // so a later reload can fill it.
                if (listData.size() == 0) {
                    EmptyDataUtils.setEmptyData(MessageSubscribeActivity.this, lv_subscribe, false, false);
                }
                if (adapter == null) {
                    adapter = new SubscribeCenterAdapter(MessageSubscribeActivity.this, listData);
                    lv_subscribe.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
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
