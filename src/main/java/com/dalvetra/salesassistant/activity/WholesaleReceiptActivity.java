/*
 * Runs the wholesale receipt entry screen, where the user picks a customer and a salesperson,
 * builds a list of payment methods with amounts, can attach files, and submits the bill. On start,
 * the adapter is seeded with the company's cash payment method fetched from the server. Submitting
 * runs a chain of tasks: the confirm dialog calls onExecute, which runs UploadTask first when
 * attachments exist (and UploadTask then runs CommitTask) or runs CommitTask directly. After a
 * successful save, CommitTask may run BillApproveTask at once, or it may open FreeAuditFragment,
 * whose AuditCenter event then runs BillApproveTask. The background tasks read and write the
 * activity's fields, such as billId, billType and presetBillId, so the order of that chain
 * matters. EventBus events reach this screen only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.WholesalePayWayAdapter;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.CashWay;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpWay2;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.CustomListView;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * Handles clicks for every view wired in initView through one onClick method, and receives the
 * confirm dialog's result through onExecute.
 */
public class WholesaleReceiptActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    //客户信息
    private String custId;
    private String custName;
    private String custGrade;
    private String custAccountPeriod;
    private String custCredit;
    private String balance;
    /**
     * Set by UploadTask to the id its attachments were uploaded under, so the saved bill head can
     * point at them. It stays null when there are no attachments.
     */
    private String presetBillId;//预定Id
    /**
     * Created on first use and then reused on later clicks of the payment-method help button.
     */
    private FragmentHelpWay2 fragmentHelpWay2;

    //控件
    private TextView tv_company;
    private TextView tv_name;
    private TextView tv_customer;
    private TextView tv_sale_man;
    private TextView tv_level;
    private TextView tv_bill_date;
    private TextView tv_credit_line;
    private TextView tv_accounts_due;
    private EditText et_remark;
    private Button btn_import;
    private Button btn_payway;

    private CustomListView lv_pay_way; // 付款方式列表
    /**
     * Payment lines for the bill. onMessageEvent checks it for duplicate cash ids, and CommitTask
     * turns each entry into one cashDetails line.
     */
    private List<CashWay> listData = new ArrayList<>();
    private WholesalePayWayAdapter adapter;
    private TextView tv_total_money;
    private Button btn_commit;
    private Button btn_new;



    /**
     * Set once in initView to today's date as yyyy-MM-dd. The new-bill button does not reset it,
     * so it keeps the date on which the screen was opened.
     */
    private String businessDate;
    private String salesId;
    private String salesName;
    /**
     * billId and billType come from CommitTask's response, and BillApproveTask sends them to say
     * which bill to approve.
     */
    private String billId;//业务id
    private String billType;
    /**
     * Attachments returned by AttachmentUploadActivity. When it is null or empty, onExecute skips
     * the upload and commits directly.
     */
    private ArrayList<FileUri> uris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wholesale_receipt);
        initView();
    }

    /**
     * tv_title and ibtn_back are not declared here and are assigned as inherited fields. Every
     * clickable view registers this activity as its listener, so all clicks go to onClick.
     */
    private void initView(){
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);

        tv_company = (TextView) findViewById(R.id.wholesale_receipt_tv_company);
        tv_name = (TextView) findViewById(R.id.wholesale_receipt_tv_name);
        tv_customer = (TextView) findViewById(R.id.wholesale_receipt_tv_customer);
        tv_sale_man = (TextView) findViewById(R.id.wholesale_receipt_tv_sale_man);
        tv_level = (TextView) findViewById(R.id.wholesale_receipt_tv_level);
        tv_bill_date = (TextView) findViewById(R.id.wholesale_receipt_tv_bill_date);
        tv_credit_line = (TextView) findViewById(R.id.wholesale_receipt_tv_credit_line);
        tv_accounts_due = (TextView) findViewById(R.id.wholesale_receipt_tv_accounts_due);
        et_remark = (EditText) findViewById(R.id.wholesale_receipt_et_remark);
        btn_import = (Button) findViewById(R.id.wholesale_receipt_btn_import_earnest);
        btn_payway = (Button) findViewById(R.id.wholesale_receipt_btn_payway);

        tv_total_money = (TextView) findViewById(R.id.wholesale_receipt_tv_total_money);
        btn_commit = (Button) findViewById(R.id.wholesale_receipt_btn_commit);
        btn_new = (Button) findViewById(R.id.wholesale_receipt_btn_new);

        lv_pay_way = (CustomListView) findViewById(R.id.wholesale_receipt_lv);

        // The attachment checkbox stays hidden and gets no listener unless
        // MainActivity.attach_sale_receipt is something other than -1.
        CheckBox cb_attach = (CheckBox) findViewById(R.id.ordering_cb_attach);
        if (MainActivity.attach_sale_receipt != -1) {
            cb_attach.setVisibility(View.VISIBLE);
            cb_attach.setOnClickListener(this);
        }

        ibtn_back.setOnClickListener(this);
        tv_customer.setOnClickListener(this);
        tv_sale_man.setOnClickListener(this);
        btn_import.setOnClickListener(this);
        btn_payway.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        btn_new.setOnClickListener(this);

        // Company and operator names come from the static fields on MainActivity, not from this
        // bill.
        tv_company.setText(MainActivity.companyName);
        tv_name.setText(MainActivity.realName);
        tv_title.setText("批发收款登记");

        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

        // The adapter is given the total label along with the list. The new-bill button also
        // writes ￥0.00 into that label itself.
        adapter = new WholesalePayWayAdapter(this,listData,tv_total_money);
        lv_pay_way.setAdapter(adapter);
        // Loads the default cash payment method and puts it first in the list, so every new bill
        // starts with a cash line.
        new GetPayWayInfoTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregistering in onStop, so an object is never registered
        // twice. A CASHWAY_HELP_CODE message or AuditCenter event posted while the screen is
        // stopped is not delivered here.
        EventBus.getDefault().register(this);//注册EventBus
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()){
            onBackPressed();
        }else if(id == tv_customer.getId()){ // 选择客户
            Intent it = new Intent(this, CustomerActivity.class);
            this.startActivityForResult(it,0);
        }else if(id == tv_sale_man.getId()){// 选择业务员
            Intent it = new Intent(this,SaleManActivity.class);
            this.startActivityForResult(it, 0);
        }else if(id == btn_import.getId()){ // 导入定金

        }else if (id == btn_payway.getId()){ // 收款方式帮助
            // The dialog is created lazily and kept, so the same FragmentHelpWay2 instance is
            // shown again each time.
            if (fragmentHelpWay2 == null){
                fragmentHelpWay2 = FragmentHelpWay2.newInstance(null,null);
            }
            fragmentHelpWay2.show(getSupportFragmentManager(),"HelpDialog");
        }else if (id == btn_commit.getId()){
            // The checks run in order (customer, then salesperson, then at least one payment
            // line), and the first one that fails shows its toast and stops the submit.
            if (TextUtils.isEmpty(custId)){
                BaseTools.showToast(getApplicationContext(), "请先选择客户信息！",Toast.LENGTH_SHORT);
                return;
            }
            if (TextUtils.isEmpty(salesId)){
                BaseTools.showToast(getApplicationContext(), "请先选择业务员！",Toast.LENGTH_SHORT);
                return;
            }
            if (adapter.getCount() == 0){
                BaseTools.showToast(getApplicationContext(), "请添加收银方式！",Toast.LENGTH_SHORT);
                return;
            }

            // Menu id 3 must match the value onExecute checks. The dialog only opens here, and the
            // submit itself starts from onExecute.
            ClearDialog clearDialog = ClearDialog.newInstance(3,getString(R.string.dialog_prompt),"确认提交吗？");
            clearDialog.setNegativeButtonText("返回修改");
            clearDialog.setPositiveButtonText("确认");
            clearDialog.show(getSupportFragmentManager(),"ExecuteDialog");

        }else if (id == btn_new.getId()){
            btn_new.setVisibility(View.GONE);
            btn_commit.setVisibility(View.VISIBLE);
            custName = null;
            custId = null;
            salesName = null;
            salesId = null;
            balance = null;
            custCredit = null;
            custGrade = null;
            custAccountPeriod = null;
            tv_customer.setText(null);
            tv_sale_man.setText(null);
            tv_level.setText(null);
            tv_bill_date.setText(null);
            tv_credit_line.setText(null);
            tv_accounts_due.setText(null);
            et_remark.setText(null);
            listData.clear();
            adapter.notifyDataSetChanged();
            tv_total_money.setText("￥0.00");
            uris = null;
            presetBillId = null;
            billType = null;
            billId = null;
            new GetPayWayInfoTask().execute();
        }else if(id == R.id.ordering_cb_attach){ // 附件
            Intent it = new Intent(this, AttachmentUploadActivity.class);
            // Passes the current attachment list in, so the upload screen can start from the files
            // already chosen.
            it.putParcelableArrayListExtra("uris", uris);
            this.startActivityForResult(it,99);
        }
    }

    /**
     * For CASHWAY_HELP_CODE the strings are [0] cash id, [1] cash type and [2] cash name. When
     * there are exactly five entries, [3] and [4] are the account id and account name; any other
     * length leaves the account unset. strings[0] is read before the code is checked, so every
     * event needs at least one entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        String[] strings = messageEvent.getStrings();
        String cashId = strings[0];
        switch (messageEvent.getCode()){
            case Constants.CASHWAY_HELP_CODE: // 选择收款方式返回
                String cashName = strings[2];
                // With an empty list, the chosen method is added at once without a duplicate
                // check. New lines always start with an amount of 0.00.
                if (listData.isEmpty()){
                    String cashType = strings[1];
                    CashWay cashWay = new CashWay(cashId,cashName,0.00);
                    cashWay.setCashType(cashType);
                    if (strings.length==5){
                        cashWay.setAccountId(strings[3]);
                        cashWay.setAccountName(strings[4]);
                    }
                    adapter.addItem(cashWay);
                }else{
                    boolean isContain = false;
                    // Duplicates are found by cash id only. A match shows a toast naming the
                    // method, and nothing is added.
                    for (CashWay cashWay : listData){
                        if (cashWay.getCashId().equals(cashId)){
                            BaseTools.showToast(getApplicationContext(), "“"+cashName+"”已存在，请勿重复添加",Toast.LENGTH_SHORT);
                            isContain = true;
                            break;
                        }
                    }
                    if (!isContain){
                        String cashType = strings[1];
                        CashWay cashWay = new CashWay(cashId,cashName,0.00);
                        cashWay.setCashType(cashType);
                        if (strings.length==5){
                            cashWay.setAccountId(strings[3]);
                            cashWay.setAccountName(strings[4]);
                        }
                        adapter.addItem(cashWay);
                    }
                }
                break;
        }
    }

    @Override
    public void onExecute(int whichMenu) {
        // Only the commit dialog's menu 3 starts work; any other value is ignored.
        if (whichMenu == 3){
            if (uris == null || uris.size()==0){
                new CommitTask().execute();
            }else{
                new UploadTask().execute();
            }
        }
    }

    /**
     * Saves the receipt bill through saveBill. On success it records the bill id, type, audit
     * status and flow name that decide whether approval follows.
     */
    private class CommitTask extends AsyncTask<Void,Void,Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String remark;
        private int auditStatus;
        private String flowName;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
            // The remark is read here, on the main thread, before doInBackground runs.
            remark = et_remark.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()){
                return false;
            }
            try {
                //合并
                JSONObject obj1 = new JSONObject();

                //head
                JSONObject obj4 = new JSONObject();
                // The head and each detail line are sent with id "-1". The other head values come
                // from activity fields that were filled by the pickers and by UploadTask.
                obj4.put("id", "-1");
                obj4.put("billType", "SALE_RECEIPT");
                obj4.put("createrId", MainActivity.userId);
                obj4.put("createrName", MainActivity.realName);
                obj4.put("companyId",MainActivity.companyId);
                obj4.put("companyName",MainActivity.companyName);
                obj4.put("businessDate",businessDate);
                obj4.put("salesId",salesId);
                obj4.put("salesName",salesName);
                obj4.put("custId",custId);
                obj4.put("custName",custName);
                obj4.put("custGrade",custGrade);
                obj4.put("custAccountPeriod",custAccountPeriod);
                obj4.put("custCredit",custCredit);
                obj4.put("balance",balance);
                obj4.put("remark",remark);
                obj4.put("presetBillId",presetBillId);


                obj1.put("head",obj4);

                //cashDetails
                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                // Each payment line sends its cash id, name, type, amount and account id. The
                // account name set in onMessageEvent is not sent.
                for (int i = 0 ; i < listData.size() ;i++){
                    CashWay cashWay = listData.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id","-1");
                    obj.put("cashId",cashWay.getCashId());
                    obj.put("cashName",cashWay.getCashName());
                    obj.put("cashType",cashWay.getCashType());
                    obj.put("amounts",cashWay.getAmounts());
                    obj.put("accountId",cashWay.getAccountId());
                    jsonArrays.put(obj);
                }
                // cashDetails is added only when at least one line exists, though the commit
                // button already refuses an empty list.
                if (listData.size() != 0){
                    obj2.put("addDetails",jsonArrays);
                    obj1.put("cashDetails",obj2);
                }

                //sysparams
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                //data
                JSONObject obj0 = new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl","saleReceipt/saveBill");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1,jsonObject.toString());

                // A network failure, a body that is not JSON or a missing key throws into the
                // catch below. That returns false with mResultMsg still null, which shows the
                // generic error toast.
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200){
                    JSONObject object = json.getJSONObject("returndata");
                    JSONObject obj = object.getJSONObject("data");
                    BillReturnData billReturnData = GsonUtils.gsonToBean(obj.toString(),BillReturnData.class);
                    BillReturnData.HeadBean headBean = billReturnData.getHead();
                    // These values are written from the background thread. billId and billType are
                    // what BillApproveTask later sends.
                    billId = headBean.getBillId();
                    auditStatus = headBean.getAuditStatus();
                    billType = headBean.getBillType();
                    flowName = headBean.getFlowName();
                    return true;
                }else {
                    // A result code other than 200 keeps the server's message for onPostExecute to
                    // show as a long toast.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success){
                BaseTools.showToast(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT);
                // The bill is saved, so the commit button gives way to the new-bill button.
                btn_commit.setVisibility(View.GONE);
                btn_new.setVisibility(View.VISIBLE);
                // Audit status -1, 3 or 4 means the saved bill still has to be sent for approval.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4){
                    // For the 自由审批 flow, the user first picks an auditor in FreeAuditFragment, and
                    // onAuditCenterEvent then starts approval with tag "1". Every other flow
                    // starts approval at once with no free-approval tag or user.
                    if("自由审批".equals(flowName)){
                        showFreeAuditDialog();
                    }else{
                        new BillApproveTask(null,null).execute();
                    }
                }
            }else{
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    /**
     * Asks cashInfo/getByField for the company's payment method named 现金 and turns the returned
     * data object into a CashWay with no amount set.
     */
    private class GetPayWayInfoTask extends AsyncTask<Void,Void,Boolean>{
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private CashWay cashWay;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This loading dialog cannot be dismissed by touching outside it, so the user waits
            // for the default line to arrive.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //合并
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode","FromAndroid");
                obj1.put("companyId", MainActivity.companyId);
                obj1.put("name", "现金");

                //sysparams
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                //data
                JSONObject obj0 = new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl","cashInfo/getByField");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);
                String response = OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200){
                    JSONObject object = json.getJSONObject("returndata");
                    JSONObject obj = object.getJSONObject("data");
                    String cashId = obj.getString("id");
                    String cashName = obj.getString("cashName");
                    String cashType = obj.getString("cashType");
                    String accountId = null;
                    // accountId is optional in the response and stays null when it is missing. id,
                    // cashName and cashType are required, and a missing one fails the whole
                    // request.
                    if (obj.has("accountId")){
                        accountId = obj.getString("accountId");
                    }
                    cashWay = new CashWay();
                    cashWay.setCashId(cashId);
                    cashWay.setCashName(cashName);
                    cashWay.setCashType(cashType);
                    cashWay.setAccountId(accountId);
                    return true;
                }else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success){
                if (cashWay != null){
                    // The cash line goes in at the front, ahead of any lines the user has added.
                    // No duplicate check is made against listData here.
                    adapter.addItemAtFrist(cashWay);
                }

            }else{
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The switch is on resultCode, not requestCode, so each picker screen is identified by the
        // code it returns. A null Intent is ignored whatever the code.
        if (data != null){
            switch (resultCode){
                // Choosing a customer also overwrites the salesperson with the customer's own, so
                // a salesperson picked before the customer is replaced. One picked after the
                // customer is kept.
                case Constants.CUSTOMER_HELP_CODE: // 选择客户返回
                    Customer customer = (Customer) data.getSerializableExtra("customer");
                    custId = customer.getId();
                    custName = customer.getName();
                    custGrade = customer.getCustGrade();
                    custAccountPeriod = customer.getCustAccountPeriod();
                    custCredit = customer.getCustCredit();
                    balance = customer.getReceivableAmounts();
                    salesId = customer.getSalesId();
                    salesName = customer.getSalesName();
                    tv_customer.setText(custName);
                    tv_level.setText(custGrade);
                    tv_bill_date.setText(custAccountPeriod);
                    tv_credit_line.setText(custCredit);
                    tv_accounts_due.setText(balance);
                    tv_sale_man.setText(salesName);
                    break;
                case Constants.SALEMAN_HELP_CODE: // 选择业务员返回
                    salesId = data.getStringExtra("saleId");
                    salesName = data.getStringExtra("saleName");
                    tv_sale_man.setText(salesName);
                    break;
                case Constants.ATTACHMENT_RESULT_OK: // 附件上传返回
                    // Replaces the whole attachment list with what the upload screen returned,
                    // which may be empty.
                    uris = data.getParcelableArrayListExtra("uris");
                    break;
            }
        }
    }

    /**
     * Uploads the chosen attachments under a generated id. Only when the upload succeeds does it
     * store that id as presetBillId and run CommitTask.
     */
    private class UploadTask extends AsyncTask<Void,Void,Boolean>{
        private LoadingDialog loadingDialog3;
        private String randomBillId;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(),"LoadingDialog");
        }


        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The long and the int are added together as numbers before the string conversion.
                // For example, 1000000 milliseconds plus a random 42 gives "1000042", so two calls
                // can produce the same id.
                randomBillId = System.currentTimeMillis() + new Random().nextInt(1000) + "";
                List<File> photos = new ArrayList<>();
                List<File> otherFiles = new ArrayList<>();
                // Images (file type 0) are turned into file paths through PhotoUtils and collected
                // for compression. Any other type is used directly as a path built from
                // uri.toString().
                for (FileUri fileUri : uris) {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();
                    File file;
                    if (fileType == 0) { // 图片
                        file = new File(PhotoUtils.getPath(WholesaleReceiptActivity.this, uri));
                        photos.add(file);
                    } else {
                        file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }
                // Luban compresses only the images and leaves files under 150 KB as they are.
                // Non-image files are uploaded without compression.
                List<File> files = Luban.with(WholesaleReceiptActivity.this).load(photos).ignoreBy(150).get();

                // The upload is tagged with the bill type SALE_RECEIPT and the generated id, so a
                // failure here means the bill is never committed.
                String response = OkHttpUtils.upload(randomBillId, "SALE_RECEIPT", files, otherFiles);
                final JSONObject json = new JSONObject(response);
                int rcode = json.getInt("resultcode");
                if (rcode == 200) {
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog3.dismiss();
            if (success) {
                // Setting presetBillId before CommitTask runs makes the saved head carry the
                // attachment id.
                presetBillId = randomBillId;
                new CommitTask().execute();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }
    /**
     * Opens the auditor picker. Its choice comes back as an AuditCenter event handled by
     * onAuditCenterEvent.
     */
    private void showFreeAuditDialog(){
        FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
        freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
    }
    /**
     * Every AuditCenter event received while the screen is started sends an approval request for
     * the current billId, with free-approval tag "1" and the chosen auditor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter){
        String freeAuditUserId = auditCenter.getAuditorId();
        new BillApproveTask("1",freeAuditUserId).execute();
    }
    /**
     * Sends the saved bill for approval through billApprove. The free-approval values come from
     * the constructor, and the execute parameters are not used.
     */
    private class BillApproveTask extends AsyncTask<String,Void,Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String freeApproveTag;
        private String freeApproveUserId;
        BillApproveTask(String freeApproveTag,String freeApproveUserId){
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("billId",billId);
                obj1.put("billType",billType);
                // approveTag is always 0. freeApproveTag is null for normal flows and "1" when an
                // auditor was picked.
                obj1.put("approveTag", 0);
                obj1.put("freeApproveTag",freeApproveTag);
                obj1.put("freeApproveUserId",freeApproveUserId);

                JSONObject obj3 = new JSONObject();
                // bigGsdm and gsdm carry the same value from MainActivity.
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl","saleReceipt/billApprove");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1,jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200){
                    return true;
                }else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            // CommitTask already swapped the buttons on save, so this only repeats that state.
            if (success){
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                btn_commit.setVisibility(View.GONE);
                btn_new.setVisibility(View.VISIBLE);
            }else{
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
