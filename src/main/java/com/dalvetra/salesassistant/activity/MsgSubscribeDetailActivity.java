package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.SubscribeDetailAdapter;
import com.dalvetra.salesassistant.domain.MsgSubscribe;
import com.dalvetra.salesassistant.domain.Notice;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订阅消息
 */
public class MsgSubscribeDetailActivity extends BaseActivity{

    private String rssConfigId;
    private List<Notice> listData = new ArrayList<>();
    private SubscribeDetailAdapter adapter;
    private ListView lv_detail;
    /**
     * This is the next page to request, starting at 1 and growing by one after each successful
     * fetch.
     */
    private int page = 1;
    /**
     * Becomes true after any successful mark-as-read and is never reset here. It is returned to
     * the caller on back.
     */
    private boolean isRead;
    /**
     * Stays 0 until the server returns an empty page, then holds the count of loaded rows.
     */
    private int total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_subscribe_detail);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        rssConfigId = getIntent().getStringExtra("rssConfigId");
        String menuName = getIntent().getStringExtra("menuName");
        tv_title.setText(menuName);

        lv_detail = (ListView) findViewById(R.id.msg_subs_detail_lv);
        lv_detail.setOnScrollListener(this);
        new SubscribeInfoTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only while the activity is started. A MsgSubscribe posted while it
        // is stopped does not reach onSubscribeMsgRead.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeMsgRead(MsgSubscribe msgSubscribe) {
        int p = msgSubscribe.getPosition();
        String id = msgSubscribe.getId();
        new ChangeMsgSubscribeStateTask(id, p).execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        Intent it = new Intent();
        it.putExtra("isRead", isRead);
        // The caller receives result code 1 with isRead on every back press, including when
        // nothing was marked read.
        setResult(1, it);
        super.onBackPressed();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loading starts only when the last visible row equals the total row count and scrolling
        // has stopped. For example, first 0 plus 10 visible equals 10 rows.
        if (totalItemCount == lastVisibleItem && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is the index one past the last visible row, so it equals totalItemCount exactly
        // when the list is scrolled to the bottom.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // total stays 0 until a page comes back empty. While the list is also empty, sizes 0 and 0
        // match and no request is sent.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        }else{
            new SubscribeInfoTask().execute();
        }
    }

    /**
     * Fetches one page of 20 unread messages for rssConfigId and appends them to listData. It
     * returns false on a non-200 code or any exception.
     */
    private class SubscribeInfoTask extends AsyncTask<Void,Void,Boolean>{
        private String mResultMsg;
        private final List<Notice> newData = new ArrayList<>();
        // A load from page 1 replaces the rows shown, so a reload after a read leaves no duplicate.
        private final boolean fromStart = page == 1;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                // readTag 0 asks only for unread messages.
                data.put("readTag", 0);
                data.put("rssConfigId", rssConfigId);
                data.put("reportCode", "FromAndroid");

                JSONObject page = new JSONObject();
                // This reads the outer page counter, not the local JSONObject named page that
                // shadows it.
                page.put("pageno", MsgSubscribeDetailActivity.this.page);
                page.put("pagesize", Constants.ROW);

                // sysparams
                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                bizparams.put("page", page);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "rssUserConfig/reportRssMsg");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String resultData = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jsonobj = new JSONObject(resultData);
                int resultcode = jsonobj.getInt("resultcode");
                if (resultcode == 200) {
                    // The page number advances only on a 200 reply, so a failed request is retried
                    // with the same pageno on the next load. A reply with no rows still advances
                    // it.
                    ++MsgSubscribeDetailActivity.this.page;
                    JSONObject returndata = jsonobj.getJSONObject("returndata");
                    JSONArray datas = returndata.getJSONArray("data");
                    // Rows are appended without deduplication, so fetching the same page twice
                    // would add the same notices twice.
                    if (null != datas && datas.length()!=0) {
                        for (int i = 0; i <datas.length(); i++) {
                            JSONObject jsonObject1 = datas.getJSONObject(i);
                            String msgId = jsonObject1.getString("id");
                            String content = jsonObject1.getString("content");
                            long createTime = jsonObject1.getLong("createTime");
                            Notice notice = new Notice();
                            notice.setId(msgId);
                            notice.setCreateTime(FormatUtils.formatMillisecondDateTime(createTime));
                            notice.setContent(content);
                            newData.add(notice);
                        }
                    }
                    return true;
                } else {
                    mResultMsg = jsonobj.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            loadingDialog.dismiss();
            isLoading = false;
            if (aBoolean) {
                if (fromStart) listData.clear();
                listData.addAll(newData);
                // An empty page means the server has no more rows, so total is pinned to the rows
                // now held; onLoad then stops requesting.
                if (newData.isEmpty()) total = listData.size();
                // The adapter is created on the first successful load and wraps listData itself.
                // Later loads only need to be notified, because the rows are added to that same
                // list.
                if (null == adapter) {
                    adapter = new SubscribeDetailAdapter(
                            MsgSubscribeDetailActivity.this,
                            listData);
                    lv_detail.setAdapter(adapter);
                    // The empty view is set only on the first success, so it does not appear after
                    // an initial failed request.
                    lv_detail.setEmptyView(findViewById(android.R.id.empty));
                } else {
                    adapter.notifyDataSetChanged();
                }
            }else{
                // A missing resultmsg, which includes exceptions and network failures, falls back
                // to the generic error text.
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(
                            getApplicationContext(),
                            "请求出错",
                            Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(
                            getApplicationContext(),
                            mResultMsg,
                            Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Marks a single message as read on the server. On success it drops the row at pos from the
     * visible list.
     */
    private class ChangeMsgSubscribeStateTask extends AsyncTask<String,Void,Boolean>{
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private String id;
        private int pos;

        ChangeMsgSubscribeStateTask(String id, int pos){
            this.id = id;
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                JSONObject data = new JSONObject();
                data.put("readUserId", MainActivity.userId);
                data.put("reportCode", "FromAndroid");

                JSONObject head = new JSONObject();
                head.put("id", id);//消息id
                // Sets the message to read, where 1 means read and 0 means unread.
                head.put("readTag", 1);//阅读状态[0未读；1已读]

                data.put("head", head);

                // sysparams
                JSONObject sysparams = new JSONObject();
                // Both bigGsdm and gsdm carry the same MainActivity.gsdm value.
                sysparams.put("bigGsdm", MainActivity.gsdm);//集团代码
                sysparams.put("gsdm", MainActivity.gsdm);//公司代码
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "notice/readNotice");
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                String resultData = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jsonobj = new JSONObject(resultData);
                int resultcode = jsonobj.getInt("resultcode");
                if (resultcode == 200) {
                    return true;
                } else {
                    mResultMsg = jsonobj.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The dialog is dismissed before the result is checked, so it closes on both success
            // and failure.
            loadingDialog.dismiss();
            if (aBoolean) {
                isRead = true;
                // pos comes from the event and is used as an index into listData. It is removed
                // only when it differs from the current size. isRead is set even when nothing is
                // removed.
                if (pos!=listData.size()){
                    listData.remove(pos);
                    adapter.notifyDataSetChanged();
                    // The server's unread pages shift once a message is read, so they are fetched
                    // again from page 1.
                    page = 1;
                    total = 0;
                    new SubscribeInfoTask().execute();
                    BaseTools.showToast(
                            getApplicationContext(),
                            "操作成功",
                            Toast.LENGTH_LONG);
                }
            }else{
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(
                            getApplicationContext(),
                            "请求出错",
                            Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(
                            getApplicationContext(),
                            mResultMsg,
                            Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
