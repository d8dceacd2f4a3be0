package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AuditCenterActivity;
import com.dalvetra.salesassistant.activity.MessageCenterActivity;
import com.dalvetra.salesassistant.activity.MessageSubscribeActivity;
import com.dalvetra.salesassistant.activity.SellingPointActivity2;
import com.dalvetra.salesassistant.domain.MsgRead;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：商品搜索、扫一扫，我的消息、订阅消息、审批中心入口及未读条数
 */
public class FragmentHomepage extends FragmentMyLazy implements View.OnClickListener {

    private View view;
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    private TextView tv_noticeCount;
    private TextView tv_subscribeCount;
    private TextView tv_auditCount;

    /** 未读公告数 */
    private int noticeCount;
    /** 未读订阅消息数 */
    private int subscribeCount;
    /** 待审批单据数 */
    private int auditCount;

    public FragmentHomepage() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 消息、审批在其他页面读完后以 MsgRead 通知，那时首页已不在前台，所以注册到 onDestroy 为止
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_homepage, container, false);
            initView(view);
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

    private void initView(View view) {
        TextView tv_search = (TextView) view.findViewById(R.id.home_tv_search);
        ImageButton ibtn_scan = (ImageButton) view.findViewById(R.id.home_ibtn_scan);
        LinearLayout llyt_notice = (LinearLayout) view.findViewById(R.id.home_llyt_notice);
        LinearLayout llyt_subscribe = (LinearLayout) view.findViewById(R.id.home_llyt_subscribe);
        LinearLayout llyt_audit = (LinearLayout) view.findViewById(R.id.home_llyt_audit);
        tv_noticeCount = (TextView) view.findViewById(R.id.home_tv_notice_count);
        tv_subscribeCount = (TextView) view.findViewById(R.id.home_tv_subscribe_count);
        tv_auditCount = (TextView) view.findViewById(R.id.home_tv_audit_count);

        tv_search.setOnClickListener(this);
        ibtn_scan.setOnClickListener(this);
        llyt_notice.setOnClickListener(this);
        llyt_subscribe.setOnClickListener(this);
        llyt_audit.setOnClickListener(this);
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        mHasLoadedOnce = true;
        new NoticeCountTask().execute();
        new SubscribeCountTask().execute();
        new AuditCountTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_tv_search: // 搜索商品
                Intent it = new Intent(getActivity(), SellingPointActivity2.class);
                it.putExtra("isFromHomePage", true);
                startActivity(it);
                break;
            case R.id.home_ibtn_scan: // 扫一扫
                Intent it2 = new Intent(getActivity(), SellingPointActivity2.class);
                it2.putExtra("isScan", true);
                startActivity(it2);
                break;
            case R.id.home_llyt_notice: // 我的消息
                startActivity(new Intent(getActivity(), MessageCenterActivity.class));
                break;
            case R.id.home_llyt_subscribe: // 订阅消息
                startActivity(new Intent(getActivity(), MessageSubscribeActivity.class));
                break;
            case R.id.home_llyt_audit: // 审批中心
                startActivity(new Intent(getActivity(), AuditCenterActivity.class));
                break;
        }
    }

    /**
     * 消息已读：1 公告，2 订阅消息，3 审批
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgRead(MsgRead msgRead) {
        switch (msgRead.getType()) {
            case 1:
                noticeCount = Math.max(0, noticeCount - msgRead.getNum());
                showCount(tv_noticeCount, noticeCount);
                break;
            case 2:
                subscribeCount = Math.max(0, subscribeCount - msgRead.getNum());
                showCount(tv_subscribeCount, subscribeCount);
                break;
            case 3:
                auditCount = Math.max(0, auditCount - msgRead.getNum());
                showCount(tv_auditCount, auditCount);
                break;
        }
    }

    private void showCount(TextView tv_count, int count) {
        if (tv_count == null) {
            return;
        }
        if (count > 0) {
            tv_count.setText(count > 99 ? "99+" : String.valueOf(count));
            tv_count.setVisibility(View.VISIBLE);
        } else {
            tv_count.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private JSONObject sysParams() throws Exception {
        JSONObject obj3 = new JSONObject();
        obj3.put("gsdm", MainActivity.gsdm);
        obj3.put("platform", "003");
        obj3.put("token", MainActivity.token);
        obj3.put("userid", MainActivity.userId);
        return obj3;
    }

    private void showError(String mResultMsg) {
        if (TextUtils.isEmpty(mResultMsg)) {
            BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
        } else {
            BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
        }
    }

    /**
     * 未读公告数
     */
    private class NoticeCountTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private int total;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("readTag", 0);
                obj1.put("readUserId", MainActivity.userId);
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj2 = new JSONObject();
                obj2.put("pageno", 1);
                obj2.put("pagesize", 20);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj2);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "notice/reportNoticeReadDetail");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", sysParams());

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    // 条数取分页信息的总数
                    total = json.getJSONObject("returndata").getJSONObject("page").getInt("totalcount");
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
        protected void onPostExecute(Boolean success) {
            if (!isAdded()) return;
            if (success) {
                noticeCount = total;
                showCount(tv_noticeCount, noticeCount);
            } else {
                showError(mResultMsg);
            }
        }
    }

    /**
     * 未读订阅消息数：各订阅的未读数之和
     */
    private class SubscribeCountTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private int total;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj2 = new JSONObject();
                obj2.put("pageno", "");

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj2);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "rssUserConfig/reportUnReadRssMsg");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", sysParams());

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // 与订阅消息页一样，跳过没有 rssConfigId 的行
                        if (obj.has("rssConfigId")) {
                            total += obj.getInt("msgCnt");
                        }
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
        protected void onPostExecute(Boolean success) {
            if (!isAdded()) return;
            if (success) {
                subscribeCount = total;
                showCount(tv_subscribeCount, subscribeCount);
            } else {
                showError(mResultMsg);
            }
        }
    }

    /**
     * 待我审批的单据数
     */
    private class AuditCountTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private int total;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("approveStatus", 0);
                JSONObject obj2 = new JSONObject();
                obj2.put("pageno", 1);
                obj2.put("pagesize", 20);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                obj0.put("page", obj2);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "billApprove/reportUnApproveDetail");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", sysParams());

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    total = json.getJSONObject("returndata").getJSONObject("page").getInt("totalcount");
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
        protected void onPostExecute(Boolean success) {
            if (!isAdded()) return;
            if (success) {
                auditCount = total;
                showCount(tv_auditCount, auditCount);
            } else {
                showError(mResultMsg);
            }
        }
    }
}
