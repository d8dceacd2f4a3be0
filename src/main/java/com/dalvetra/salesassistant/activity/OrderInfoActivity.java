/*
 * Shows one bill's details fetched from the server and lets the user approve or reject it.
 * onCreate reads billId, billType and endTag from the launching Intent and starts OrderInfoTask.
 * That task posts a getBillText request and flattens the header, detail, flow and attachment
 * entries into one list of OrderInfo rows. Back on the main thread it scans those rows to decide
 * which buttons to show and whether free approval applies. Pressing pass or reject records
 * approveTag and opens an input dialog. String and AuditCenter events received through EventBus
 * between onStart and onStop each start ChangeAuditStatusTask, which posts approveBatch using the
 * shared approveTag and freeApproveTag.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.OrderInfoAdapter;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.OrderInfo;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.InputDialog;
import com.dalvetra.salesassistant.widget.InputDialogAudit;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单明细界面
 */
public class OrderInfoActivity extends BaseActivity {

    private ListView lv_info;
    private OrderInfoAdapter adapter;
    private Button btn_pass;
    private Button btn_reject;
    private Button btn_watch;
    private LinearLayout llyt_audit_watch;
    /**
     * The same list instance is filled by OrderInfoTask's background thread and handed to the
     * adapter in onPostExecute; it is only appended to, never cleared, here.
     */
    private List<OrderInfo> listData = new ArrayList<>();

    /**
     * Read from the Intent with a default of 2 when the extra is absent; only the value -1 keeps
     * the pass and reject buttons hidden.
     */
    private int endTag;
    /**
     * Set to 1 by pass and -1 by reject in onClick, then read by ChangeAuditStatusTask in the
     * background; it stays 0 if neither button was pressed.
     */
    private int approveTag;

    private String billId;
    private String billType;
    /**
     * Becomes 1 once the flow row reads 自由审批, otherwise 0. It chooses which dialog pass opens, is
     * forwarded to AuditHistoryActivity, and adds freeApproveTag to the approve request.
     */
    private int freeApproveTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        btn_watch = (Button) findViewById(R.id.order_info_btn_watch);
        btn_pass = (Button) findViewById(R.id.order_info_btn_pass);
        btn_reject = (Button) findViewById(R.id.order_info_btn_reject);
        llyt_audit_watch = (LinearLayout) findViewById(R.id.order_info_llyt_watch);
        lv_info = (ListView) findViewById(R.id.order_info_lv);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("单据明细");
        Intent it = getIntent();
        billId = it.getStringExtra("billId");
        endTag = it.getIntExtra("endTag", 2);
        billType = it.getStringExtra("billType");
        // Only the back button gets a listener here; watch, pass and reject are wired up in
        // OrderInfoTask.onPostExecute once the bill's status is known.
        new OrderInfoTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairing register in onStart with unregister in onStop means events posted while the
        // activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.order_info_btn_watch:
                Intent it = new Intent(OrderInfoActivity.this, AuditHistoryActivity.class);
                it.putExtra("billId", billId);
                it.putExtra("billType", billType);
                it.putExtra("freeApproveTag", freeApproveTag);
                startActivity(it);
                break;
            case R.id.order_info_btn_pass:
                // approveTag must be stored before the dialog opens, because the later String
                // event carries only the typed text, not which button was pressed.
                approveTag = 1;
                // In a free-approval flow pass opens InputDialogAudit instead of InputDialog;
                // reject always uses InputDialog.
                if (freeApproveTag == 1) {
                    InputDialogAudit inputDialog = InputDialogAudit.newInstance(getString(R.string.audit_suggest));
                    inputDialog.show(getSupportFragmentManager(), "InputDialog");
                } else {
                    InputDialog inputDialog = InputDialog.newInstance(getString(R.string.audit_suggest));
                    inputDialog.show(getSupportFragmentManager(), "InputDialog");
                }
                break;
            case R.id.order_info_btn_reject:
                approveTag = -1;
                InputDialog inputDialog = InputDialog.newInstance(getString(R.string.audit_suggest));
                inputDialog.show(getSupportFragmentManager(), "InputDialog");
                break;
        }
    }

    /**
     * Any String posted on the default EventBus while this activity is started arrives here. Null
     * or empty text sends nothing. For example, pressing pass and then receiving "ok" starts
     * ChangeAuditStatusTask(null), which sends approveTag 1 with suggest "ok".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String inputText) {
        if (!TextUtils.isEmpty(inputText)) {
            new ChangeAuditStatusTask(null).execute(inputText);
        }
    }

    /**
     * AuditCenter events always start a request, with no emptiness check; the task chooses the
     * request fields from getAuditTag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter) {
        new ChangeAuditStatusTask(auditCenter).execute();
    }

    /**
     * Loads the bill in the background. doInBackground returns true only when resultcode is 200,
     * and onPostExecute then fills the list and sets button visibility.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // bizparams.data identifies the bill, sysparams carries the session values kept in
                // MainActivity, and requrl selects the endpoint; bigGsdm and gsdm both take
                // MainActivity.gsdm.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billId", billId);
                obj1.put("billType", billType);
                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBillText");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // Any exception from the request, parsing or a missing key is caught below and
                // returns false with mResultMsg still null, which produces the generic error
                // toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // Each of the four sections is optional. Those present are appended in a fixed
                    // order of header, detail, flow, then attachments, so the list shows them in
                    // that order.
                    JSONObject jsonObject1 = json.getJSONObject("returndata").getJSONObject("data");
                    //表头信息
                    if (jsonObject1.has("headf")) {
                        JSONArray headArray = jsonObject1.getJSONArray("headf");
                        for (int i = 0; i < headArray.length(); i++) {
                            JSONObject obj = headArray.getJSONObject(i);
                            OrderInfo orderInfo = GsonUtils.gsonToBean(obj.toString(), OrderInfo.class);
                            listData.add(orderInfo);
                        }
                    }
                    //表体信息
                    if (jsonObject1.has("detailf")) {
                        // detailf is an array of arrays, and every object of every inner array
                        // becomes its own row; for example, [[a,b],[c]] adds three rows a, b and
                        // c.
                        JSONArray detailArray = jsonObject1.getJSONArray("detailf");
                        for (int i = 0; i < detailArray.length(); i++) {
                            JSONArray jsonArray = detailArray.getJSONArray(i);
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject obj = jsonArray.getJSONObject(j);
                                OrderInfo orderInfo = GsonUtils.gsonToBean(obj.toString(), OrderInfo.class);
                                listData.add(orderInfo);
                            }
                        }
                    }
                    //流程信息
                    if (jsonObject1.has("judgef")) {
                        JSONArray judgefArray = jsonObject1.getJSONArray("judgef");
                        for (int i = 0; i < judgefArray.length(); i++) {
                            JSONObject obj = judgefArray.getJSONObject(i);
                            OrderInfo orderInfo = GsonUtils.gsonToBean(obj.toString(), OrderInfo.class);
                            listData.add(orderInfo);
                        }
                    }
                    //附件信息
                    if (jsonObject1.has("attachments")) {
                        JSONArray attachmentsArray = jsonObject1.getJSONArray("attachments");
                        for (int i = 0; i < attachmentsArray.length(); i++) {
                            JSONObject obj = attachmentsArray.getJSONObject(i);
                            OrderInfo orderInfo = GsonUtils.gsonToBean(obj.toString(), OrderInfo.class);
                            listData.add(orderInfo);
                        }
                    }
                    return true;
                } else {
                    // A non-200 code keeps the server message for the toast; if resultmsg is
                    // missing, getString throws and the catch leaves the message null.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // On the first success the adapter wraps listData itself, so later runs only need
                // to notify it because it already holds the same list.
                if (adapter == null) {
                    adapter = new OrderInfoAdapter(OrderInfoActivity.this, listData);
                    lv_info.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Every row is scanned, but only the 审批状态 and 单据流程 labels affect the screen.
                for (OrderInfo orderInfo : listData) {
                    String label = orderInfo.getFlabel();
                    if ("审批状态".equals(label)) {
                        int auditStatus = Integer.parseInt(orderInfo.getFvalue());
                        // Any status other than 0 or -1 reveals the history button. For example,
                        // status 2 shows history and also pass and reject unless endTag is -1,
                        // while status 1 shows only history.
                        if (auditStatus != 0 && auditStatus != -1) {
                            llyt_audit_watch.setVisibility(View.VISIBLE);
                            btn_watch.setVisibility(View.VISIBLE);
                            btn_watch.setOnClickListener(OrderInfoActivity.this);
                        }
                        if (auditStatus == 2 && endTag != -1) {
                            btn_pass.setVisibility(View.VISIBLE);
                            btn_reject.setVisibility(View.VISIBLE);
                            btn_pass.setOnClickListener(OrderInfoActivity.this);
                            btn_reject.setOnClickListener(OrderInfoActivity.this);
                        }
                    } else if ("单据流程".equals(label)) {
                        String fvalue = orderInfo.getFvalue();
                        if ("自由审批".equals(fvalue)) {
                            // freeApproveTag is only ever raised to 1 here and is never reset to
                            // 0.
                            freeApproveTag = 1;
                        }
                    }
                }
            } else {
                // With no server message the toast is short and generic; otherwise the server's
                // message is shown long.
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

    /**
     * Sends the approval decision. A null constructor argument means the text path from
     * onMessageEvent; a non-null one means the AuditCenter path. A loading dialog covers the time
     * from onPreExecute to onPostExecute.
     */
    private class ChangeAuditStatusTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private AuditCenter auditCenter;

        public ChangeAuditStatusTask(AuditCenter auditCenter) {
            this.auditCenter = auditCenter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                // On the text path approveTag comes from the last button pressed and suggest is
                // params[0], so execute must be given the text; freeApproveTag is added only when
                // it is 1.
                if (auditCenter == null) {
                    obj1.put("approveTag", approveTag);
                    obj1.put("suggest", params[0]);
                    if (freeApproveTag == 1) {
                        obj1.put("freeApproveTag", 1);
                    }
                } else {
                    // auditTag 0 sends the shared approveTag with the AuditCenter's opinion. Any
                    // other tag sends approveTag 2 with the auditor id under both user-id keys.
                    // Both branches mark free approval.
                    if (auditCenter.getAuditTag() == 0) {
                        obj1.put("approveTag", approveTag);
                        obj1.put("suggest", auditCenter.getOpinion());
                        obj1.put("freeApproveTag", 1);
                    } else {
                        obj1.put("approveTag", 2);
                        obj1.put("freeApproveTag", 1);
                        obj1.put("freeApproveUserId", auditCenter.getAuditorId());
                        obj1.put("freeApproeUserId", auditCenter.getAuditorId());
                    }
                }
                // billIds is an array holding one kk/vv pair of bill type and id, so this batch
                // endpoint is called for a single bill.
                JSONArray jsons = new JSONArray();
                JSONObject obj = new JSONObject();
                obj.put("kk", billType);
                obj.put("vv", billId);
                jsons.put(obj);
                obj1.put("billIds", jsons);
                // Unlike the getBillText request, sysparams here carries no bigGsdm.
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "billApprove/approveBatch");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success; the bill is not reloaded afterwards, so
                // the screen keeps the status it first fetched.
                if (json.getInt("resultcode") == 200) {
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
            // The loading dialog is dismissed before the toast on both the success and the failure
            // path.
            loadingDialog.dismiss();
            if (success) {
                BaseTools.showToast(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT);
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
