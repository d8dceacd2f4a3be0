/*
 * Runs the payment-collection screen for one retail order, keeping a dedicated cash row apart from
 * the other payment methods shown in an expandable list. On start, SysParamsInfoTask fetches
 * RETAIL_ACCOUNT_DISPLAY into paramValue and then starts CashListInfoTask, which fills listData,
 * moves the cash entry into its own views and hands the list to the adapter. Users add methods
 * through picker dialogs whose results arrive as EventBus events, and they import deposits and
 * attachments through onActivityResult. Confirming runs local validation, then a PromptDialog,
 * then CheckBeforeSaveTask, an optional UploadTask, and finally ConfirmReceiptTask. listData,
 * paramValue, dpId, presetBillId and the shared loadingDialog field carry state between these
 * steps.
 */
package com.dalvetra.salesassistant.activity;

import android.annotation.SuppressLint;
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
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.ReceiptMoneyUpdateAdapter;
import com.dalvetra.salesassistant.domain.CashWay;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.ImportDownPayment;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpAccount;
import com.dalvetra.salesassistant.fragment.FragmentHelpWay;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.PromptDialog;
import com.dalvetra.salesassistant.widget.SuccessPromptDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * Implements both dialog listeners, so confirmation prompts report back through onExecute and the
 * success prompt through onSuccessExecute.
 */
public class ReceiptMoneyUpdateActivity extends BaseActivity implements PromptDialog.OnExecuteListener, SuccessPromptDialog.OnExecuteListener {

    /**
     * Order id from the intent, used in the title, the adapter, both server checks and the final
     * submit.
     */
    private String billId;
    /**
     * Selects the pre-check endpoint: RETAIL_PRICE_APPLY goes to retailPriceApply, and any other
     * value, including null, goes to retailOrder.
     */
    private String billType;
    private String companyId;
    private String mobilePhone;
    /**
     * Created on the first tap of the payment-way picker and reused on later taps.
     */
    private FragmentHelpWay fragmentHelpWay;
    private TextView tv_cashName;
    private TextView tv_cashAmounts;
    private LinearLayout llyt_cash;
    private LinearLayout llyt_cashInfo;//现金账户详细信息的父布局
    private TextView tv_cashId;
    private TextView tv_cashAccountId;
    private TextView tv_cashAccount;
    private EditText et_cashExternalNo;
    private EditText et_cashRemark;
    /**
     * Shared by SysParamsInfoTask, CashListInfoTask and ConfirmReceiptTask. SysParamsInfoTask
     * shows it and CashListInfoTask dismisses it on the success path, so those two must run in
     * that order.
     */
    private LoadingDialog loadingDialog;
    private ArrayList<FileUri> uris;//附件页返回的附件信息
    private boolean isFromOrder;//是否是从【已销订单列表】或【未销订单列表】中过来的，由此判定提交成功后跳转回那个页面
    /**
     * Stays null until a deposit is returned from the import screen, and is then sent with the
     * submit.
     */
    private String dpId;// 定金业务id
    /**
     * Set only after a successful UploadTask, so it stays null when no attachments were uploaded.
     */
    private String presetBillId;// 会话ID
    private TextView tv_cashAccountDesc;//账户名称界面显示
    /**
     * Holds RETAIL_ACCOUNT_DISPLAY from the server and stays 0 when no row comes back. With 1, an
     * account is required for the cash row and for bank-income or cash-income methods. With 0, an
     * account is required only when the amount is above zero, and the cash account picker is
     * hidden.
     */
    private int paramValue;
    private ImageView iv_cashArrow;
    /**
     * Holds the non-cash payment methods. CashListInfoTask fills it, deposit imports extend it,
     * and ConfirmReceiptTask writes it after the cash row. The cash entry is kept out of it and
     * shown in the dedicated views.
     */
    private List<CashWay> listData = new ArrayList<>();
    private ReceiptMoneyUpdateAdapter adapter;
    /**
     * Passed to the adapter together with the phone number; it is 0 when the intent carries no
     * value.
     */
    private int scoreVerify;

    /**
     * Binds the views, reads the order from the intent and builds the adapter with no initial
     * data. It then starts the load chain that supplies the payment methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_money_update);
        tv_title = this.findViewById(R.id.common_tv_title);
        ibtn_back = this.findViewById(R.id.common_ibtn_back);
        TextView tv_way = this.findViewById(R.id.receipt_money_tv_way);// 收银方式
        TextView tv_totalMoney = this.findViewById(R.id.receipt_money_tv_totalcurr);// 收银总金额
        ExpandableListView lv_receipt = this.findViewById(R.id.receipt_money_lv); // 收款列表
        Button btn_confirm = this.findViewById(R.id.receipt_money_btn_confirm);// 确定收款按钮
        // 现金收银方式
        llyt_cash = findViewById(R.id.receipt_money_llyt_cash);

        tv_cashName = findViewById(R.id.receipt_money_tv_cash);
        tv_cashAmounts = findViewById(R.id.receipt_money_tv_cash_value);
        tv_cashId = findViewById(R.id.receipt_money_tv_cash_id);

        llyt_cashInfo = findViewById(R.id.receipt_money_llyt_cash_info);
        tv_cashAccountId = findViewById(R.id.header_receipt_child_tv_account_id);
        tv_cashAccount = findViewById(R.id.header_receipt_child_tv_account);
        et_cashExternalNo = findViewById(R.id.header_receipt_child_et_external_no);
        et_cashRemark = findViewById(R.id.header_receipt_child_et_remark);
        tv_cashAccountDesc = findViewById(R.id.header_receipt_child_tv_account_desc);
        iv_cashArrow = findViewById(R.id.header_receipt_child_iv_arrow);
        //引入定金
        Button btn_importEarnest = findViewById(R.id.receipt_money_btn_import_earnest);
        CheckBox cb_attach = this.findViewById(R.id.ordering_cb_attach);
        // The attachment checkbox is shown and given a click handler only when
        // MainActivity.attach_retail is not -1; otherwise it keeps its layout visibility.
        if (MainActivity.attach_retail != -1) {
            cb_attach.setVisibility(View.VISIBLE);
            //点击事件
            cb_attach.setOnClickListener(this);
        }
        ibtn_back.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        tv_way.setOnClickListener(this);
        tv_cashName.setOnClickListener(this);
        tv_cashAccount.setOnClickListener(this);
        btn_importEarnest.setOnClickListener(this);

        Intent it = getIntent();
        isFromOrder = it.getBooleanExtra("isFromOrder", false);
        billId = it.getStringExtra("billId");
        String amounts = it.getStringExtra("amounts");
        billType = it.getStringExtra("billType");
        companyId = it.getStringExtra("companyId");
        mobilePhone = it.getStringExtra("mobilePhone");
        scoreVerify = it.getIntExtra("scoreVerify", 0);
        //设置标题
        tv_title.setText("订单-" + billId + " 收款");
        tv_totalMoney.setText(amounts);
        //设置数据
        adapter = new ReceiptMoneyUpdateAdapter(billId, lv_receipt, this, null, amounts, tv_cashAmounts);
        lv_receipt.setAdapter(adapter);
        adapter.setMemberInfo(mobilePhone, scoreVerify);
        //启动异步任务
        new SysParamsInfoTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means picker events are delivered only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Handles every registered click. The confirm branch only opens the first prompt; server
        // work begins in onExecute.
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                onBackPressed();
                break;
            case R.id.receipt_money_tv_way:
                if (fragmentHelpWay == null) {
                    fragmentHelpWay = FragmentHelpWay.newInstance(companyId, null);
                }
                fragmentHelpWay.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.receipt_money_tv_cash:
                // Tapping the cash name toggles its account, external number and remark section.
                if (llyt_cashInfo.getVisibility() == View.VISIBLE) {
                    llyt_cashInfo.setVisibility(View.GONE);
                } else {
                    llyt_cashInfo.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.header_receipt_child_tv_account:
                // Passes index -1; onMessageEvent treats an ACCOUNT_HELP_CODE event with index -1
                // as the cash row, and any other index as an adapter row.
                FragmentHelpAccount fragmentHelpAccount = FragmentHelpAccount.newInstance(-1);
                fragmentHelpAccount.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.receipt_money_btn_confirm:
                // Empty text is rejected here first, because isNecessaryDataEmpty parses this
                // value as a number when paramValue is 0.
                String realCash = tv_cashAmounts.getText().toString();
                if (TextUtils.isEmpty(realCash)) {
                    Toast.makeText(this, "现金收银方式金额为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (isNecessaryDataEmpty()) {
                        return;
                    }
                    //提交确认提示框
                    PromptDialog promptDialog = PromptDialog.newInstance(1, 1, getString(R.string.dialog_prompt),
                            getString(R.string.order_confirm_prompt), billId, "RETAIL");
                    promptDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                }
                break;
            case R.id.receipt_money_btn_import_earnest:
                //进入订金选择界面
                Intent it = new Intent(ReceiptMoneyUpdateActivity.this, ImportDownPaymentActivity.class);
                // onActivityResult does not branch on this request code 10; it branches on the
                // result code.
                startActivityForResult(it, 10);
                break;
            case R.id.ordering_cb_attach:
                it = new Intent(ReceiptMoneyUpdateActivity.this, AttachmentUploadActivity.class);
                // Hands over the current attachment list so that the attachment screen starts from
                // it.
                it.putParcelableArrayListExtra("uris", uris);
                startActivityForResult(it, 99);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Branches on resultCode only: RESULT_OK is read as a returned deposit and
        // ATTACHMENT_RESULT_OK as an attachment list. A null Intent is ignored.
        if (data != null) {
            switch (resultCode) {
                case RESULT_OK: // 引入定金成功并返回
                    ImportDownPayment importDownPayment = (ImportDownPayment) data.getSerializableExtra("ImportDownPayment");
                    // 设置定金的业务id
                    dpId = importDownPayment.getHead().getDpId();
                    ImportDownPayment.CashDetailsBean cashDetails = importDownPayment.getCashDetails();
                    if (cashDetails == null) {
                        BaseTools.showToast(this,"定金数据为空，无法引入！", Toast.LENGTH_LONG);
                        return;
                    }
                    List<ImportDownPayment.CashDetailsBean.AddDetailsBean> addDetailsBeanList = cashDetails.getAddDetails();
                    if (addDetailsBeanList == null || addDetailsBeanList.isEmpty()) {
                        BaseTools.showToast(this,"定金数据为空，无法引入！", Toast.LENGTH_LONG);
                        return;
                    }
                    // 现金收银方式单独显示，不从定金中引入
                    for (int i=0;i<addDetailsBeanList.size();i++) {
                        ImportDownPayment.CashDetailsBean.AddDetailsBean addDetailsBean = addDetailsBeanList.get(i);
                        String cashName = addDetailsBean.getCashName();
                        if ("现金".equals(cashName)) {
                            addDetailsBeanList.remove(i);
                            break;
                        }
                    }
                    // When listData is empty, the imported methods are appended as they are; for
                    // example, imports [A, B] give [A, B].
                    if (listData.isEmpty()) {
                        for (ImportDownPayment.CashDetailsBean.AddDetailsBean addDetailsBean : addDetailsBeanList) {
                            String importCashName = addDetailsBean.getCashName();
                            String importCashId = addDetailsBean.getCashId();
                            double importAmounts = addDetailsBean.getAmounts();
                            String paymentTypeId = addDetailsBean.getPaymentTypeId();
                            String paymentTypeName = addDetailsBean.getPaymentTypeName();
                            CashWay newCashWay = new CashWay(importCashId, importCashName, importAmounts, paymentTypeId, paymentTypeName, true);
                            listData.add(newCashWay);
                        }
                    } else {
                        for (ImportDownPayment.CashDetailsBean.AddDetailsBean addDetailsBean : addDetailsBeanList) {
                            String importCashId = addDetailsBean.getCashId();
                            String importCashName = addDetailsBean.getCashName();
                            double importAmounts = addDetailsBean.getAmounts();
                            String paymentTypeId = addDetailsBean.getPaymentTypeId();
                            String paymentTypeName = addDetailsBean.getPaymentTypeName();
                            CashWay newCashWay = new CashWay(importCashId, importCashName, importAmounts, paymentTypeId, paymentTypeName, true);
                            listData.add(newCashWay);
                        }

                        // 按cashId去重（保留后加入的一项），重新放入listData中
                        LinkedHashMap<String, CashWay> linkedHashMap = new LinkedHashMap<>();
                        for (CashWay cashWay : listData) {
                            String cashId = cashWay.getCashId();
                            linkedHashMap.put(cashId, cashWay);
                        }
                        listData.clear();
                        Iterator<Map.Entry<String, CashWay>> iterator = linkedHashMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, CashWay> entry = iterator.next();
                            CashWay value = entry.getValue();
                            listData.add(value);
                        }

                    }
                    //重新刷新界面
                    adapter.refresh();
                    break;
                // The attachment screen carries the attachment list back. It replaces uris
                // entirely, so an empty list means nothing is uploaded.
                case Constants.ATTACHMENT_RESULT_OK: // 引入附件并返回
                    uris = data.getParcelableArrayListExtra("uris");
                    break;
            }
        }
    }

    //接收EventBus发布事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // arrays[0] is read as an id for every event code. For CASHWAY_HELP_CODE, arrays[1] is the
        // cash type and arrays[2] the name, and a five-item payload adds the account id and name.
        String[] arrays = messageEvent.getStrings();
        String cashId = arrays[0];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.CASHWAY_HELP_CODE:
                String cashName = arrays[2];
                // These four methods (deposit offset, non-settlement trade-in, presale offset,
                // points deduction) are generated by the system and cannot be added by hand.
                if ("定金冲减".equals(cashName) || "以旧换新（非结算类）".equals(cashName) || "预售冲减".equals(cashName) || "积分抵扣".equals(cashName)) {
                    BaseTools.showToast(this.getApplicationContext(), "“" + cashName + "”由系统生成，请选择其他收银方式", Toast.LENGTH_SHORT);
                } else if ("现金".equals(cashName)) {
                    //提示“现金”已存在，请勿重复添加
                    BaseTools.showToast(this.getApplicationContext(), "“" + cashName + "”已存在，请勿重复添加", Toast.LENGTH_SHORT);
                } else {
                    // 判断lv_receipt中是否已添加数据
                    boolean isContain = false;
                    // The duplicate check compares cashId against listData, not the name; the
                    // first match stops the scan with a toast.
                    for (CashWay cashWay : listData) {
                        if (cashWay.getCashId().equals(cashId)) {
                            BaseTools.showToast(this.getApplicationContext(), "“" + cashName + "”已存在，请勿重复添加", Toast.LENGTH_SHORT);
                            isContain = true;
                            break;
                        }
                    }
                    if (!isContain) {
                        //取出来之后如果  银行收入  和  现金收入 需要   账户名称  和账户ID
                        String cashType = arrays[1];
                        // A newly picked method starts at amount 0.0 for the user to fill in the
                        // list.
                        CashWay cashWay = new CashWay(cashId, cashName, 0.0);
                        cashWay.setCashType(cashType);
                        // Only a five-item payload carries an account. Shorter payloads leave it
                        // empty, which isNecessaryDataEmpty can later reject for bank-income or
                        // cash-income types.
                        if (arrays.length == 5) {
                            cashWay.setAccountId(arrays[3]);
                            cashWay.setAccountName(arrays[4]);
                        }
                        adapter.addItem(cashWay);
                    }
                }
                break;
            case Constants.ACCOUNT_HELP_CODE:
                // Index -1 fills the cash row's account name and id; any other index is passed to
                // the adapter row with the whole payload.
                int index = messageEvent.getIndex();
                if (index == -1) {
                    tv_cashAccount.setText(arrays[2]);
                    tv_cashAccountId.setText(cashId);
                } else {
                    adapter.updateChildValue(index, arrays);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onExecute(int whichMenu, int pos, String mParam2, String mParam3, int option) {
        if (whichMenu == 1) {
            // 执行提交前的检查，如果通过检查，执行提交保存
            new CheckBeforeSaveTask().execute();
        } else if (whichMenu == 2) {
            // Attachments are uploaded first because the upload's generated id becomes
            // presetBillId in the submit.
            if (uris == null || uris.size() == 0) {
                new ConfirmReceiptTask().execute();
            } else {
                // 上传文件到服务器，然后执行提交订单
                new UploadTask().execute();
            }
        }
    }

    @Override
    public void onSuccessExecute(int option) {
        if (isFromOrder) {
            // 启动回对应的Tab列表
            Intent it = new Intent(this, RetailOrderActivity.class);
            it.putExtra("isFromOrder", true);
            if (option == 1) {
                it.putExtra("current_page", 1);
            } else if (option == 2) {
                it.putExtra("current_page", 0);
            }
            startActivity(it);
        } else {
            if (option == 1) {
                this.setResult(10);
            } else if (option == 2) {
                this.setResult(20);
            }
        }
        this.finish();
    }

    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * This task's own dialog; it shadows the activity field, so the shared loadingDialog is
         * left untouched.
         */
        private LoadingDialog loadingDialog;

        private String randomBillId;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // 生成随机的billId
                randomBillId = "" + (System.currentTimeMillis() + new Random().nextInt(1000));

                List<File> photos = new ArrayList<>();
                List<File> otherFiles = new ArrayList<>();
                for (FileUri fileUri : uris) {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();

                    // File type 0 is treated as a photo and resolved to a filesystem path through
                    // PhotoUtils; any other type builds a File from the Uri's string form.
                    if (fileType == 0) {
                        File file = new File(PhotoUtils.getPath(ReceiptMoneyUpdateActivity.this, uri));
                        photos.add(file);
                    } else {
                        File file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }
                // Luban compresses only the photo list, with a skip threshold of 150 for small
                // files; other files are uploaded unchanged.
                List<File> files = Luban.with(ReceiptMoneyUpdateActivity.this).load(photos).ignoreBy(150).get();

                String response = OkHttpUtils.upload(randomBillId, "RETAIL", files, otherFiles);
                JSONObject json = new JSONObject(response);
                // A non-200 code keeps resultmsg for the toast. Any exception, including a missing
                // key, returns false with mResultMsg null, which shows the generic error toast.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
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
            loadingDialog.dismiss();

            if (success) {
                // presetBillId must be set before ConfirmReceiptTask starts, because its
                // doInBackground reads the field.
                presetBillId = randomBillId;
                new ConfirmReceiptTask().execute();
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

    @SuppressLint("StaticFieldLeak")
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;

        private String msg;
        private int flag;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if (isCancelled()) {
                return false;
            }

            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                JSONObject head = new JSONObject();
                head.put("billId", billId);
                head.put("billType", billType);

                data.put("head", head);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // The endpoint depends on billType, while the payload is the same for both.
                if ("RETAIL_PRICE_APPLY".equals(billType)) {
                    jsonObject.put("requrl", "retailPriceApply/checkBeforeSave");
                } else {
                    jsonObject.put("requrl", "retailOrder/checkBeforeSave");
                }

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // On an old ERP server no return data is read, so flag stays 0 and msg null,
                    // and the flow goes straight on to submission.
                    if (!BaseTools.isOldErp()) {
                        JSONObject returndata = json.getJSONObject("returndata");
                        JSONObject resultData = returndata.getJSONObject("data");
                        if (resultData.has("msg")) {
                            msg = resultData.getString("msg");
                        }
                        // flag is required in the new-server reply; if it is missing, getInt
                        // throws and the task reports failure.
                        flag = resultData.getInt("flag");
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
            loadingDialog.dismiss();

            if (success) {
                // Flag 0 proceeds to upload or submit. Flag 1 shows msg in a second prompt, whose
                // whichMenu 2 reaches onExecute. Any other flag only shows msg as a centred toast
                // and stops.
                if (flag == 0) {
                    if (uris == null || uris.size() == 0) {
                        new ConfirmReceiptTask().execute();
                    } else {
                        // 上传文件到服务器，然后执行提交订单
                        new UploadTask().execute();
                    }
                } else if (flag == 1) {
                    PromptDialog promptDialog = PromptDialog.newInstance(2, 2, getString(R.string.dialog_prompt),
                            msg, billId, "RETAIL");
                    promptDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                } else {
                    BaseTools.showToastCenter(getApplicationContext(), msg, Toast.LENGTH_LONG);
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

    @SuppressLint("StaticFieldLeak")
    private class ConfirmReceiptTask extends AsyncTask<String, Void, Boolean> {

        private String mResultMsg;
        private String cashId;
        private String cashName;
        private String cashAmounts;
        private String cashAccountId; // 账户id
        private String cashAccountName; // 账户名称
        private String cashExternalNo;
        private String cashRemark;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Reuses the activity's loadingDialog field and replaces whatever instance it held
            // before.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            //读取现金收银方式的输入值
            cashId = tv_cashId.getText().toString();
            cashAmounts = tv_cashAmounts.getText().toString();
            cashName = tv_cashName.getText().toString();
            cashAccountName = tv_cashAccount.getText().toString();
            cashAccountId = tv_cashAccountId.getText().toString();
            cashExternalNo = et_cashExternalNo.getText().toString();
            cashRemark = et_cashRemark.getText().toString();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("billId", billId);
                data.put("dpId", dpId);
                data.put("billType", billType);
                // org.json drops a key whose value is null, so dpId and presetBillId are omitted
                // when no deposit was imported or no upload ran.
                data.put("presetBillId", presetBillId);

                JSONArray cashJsonArray = new JSONArray();
                /***
                 * 首先上传当前账户的现金信息
                 * */
                JSONObject mainCashJson = new JSONObject();
                mainCashJson.put("cashId", cashId);
                mainCashJson.put("cashName", cashName);
                // The cash amount is sent as the displayed string, while list items send the
                // numeric value from getAmounts.
                mainCashJson.put("amounts", cashAmounts);
                mainCashJson.put("accountName", cashAccountName);
                mainCashJson.put("accountId", cashAccountId);
                mainCashJson.put("externalNo", cashExternalNo);
                mainCashJson.put("remark", cashRemark);

                cashJsonArray.put(mainCashJson);

                for (CashWay cashWay : listData) {
                    JSONObject cashJson = new JSONObject();
                    cashJson.put("cashId", cashWay.getCashId());
                    cashJson.put("cashName", cashWay.getCashName());
                    cashJson.put("amounts", cashWay.getAmounts());
                    cashJson.put("accountName", cashWay.getAccountName());
                    cashJson.put("accountId", cashWay.getAccountId());
                    cashJson.put("externalNo", cashWay.getExternalNo());
                    cashJson.put("remark", cashWay.getRemark());

                    cashJsonArray.put(cashJson);
                    // Only an item named 青果积分 adds the top-level points value, taken from its used
                    // points.
                    if ("青果积分".equals(cashWay.getCashName())) {
                        data.put("points", cashWay.getUsePoint());
                    }
                }
                data.put("cashs", cashJsonArray);

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiRetail/cashForRetailOrder");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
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
            loadingDialog.dismiss();

            if (success) {
                // Option 1 is passed here, so onSuccessExecute receives the option chosen in this
                // dialog.
                SuccessPromptDialog successPromptDialog = SuccessPromptDialog.newInstance(1,
                        getApplicationContext().getString(R.string.dialog_prompt), getApplicationContext().getString(R.string.order_commit_success_prompt),
                        "查看已收", "回待收款");
                successPromptDialog.show(getSupportFragmentManager(), "ExecuteDialog");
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


    /**
     * 获取是否显示账户信息的系统参数（RETAIL_ACCOUNT_DISPLAY）
     */
    @SuppressLint("StaticFieldLeak")
    private class SysParamsInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("paramName", "RETAIL_ACCOUNT_DISPLAY");
                data.put("paramDefaultValue", "0");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "sysParams/getMultiSysParams");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray dataList = returndata.getJSONArray("data");
                    // With an empty array, paramValue keeps its default 0, which matches the
                    // paramDefaultValue sent in the request.
                    if (dataList != null && dataList.length() != 0) {
                        JSONObject jsonObj = dataList.getJSONObject(0);
                        // paramValue must be numeric; getInt throws on other text, and the task
                        // then fails with the generic toast.
                        paramValue = jsonObj.getInt("paramValue");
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
            // On success the loading dialog stays open for CashListInfoTask to dismiss; only the
            // failure branch closes it here.
            if (success) {
                // 启动异步任务，请求用户账户的信息
                new CashListInfoTask().execute();
            } else {
                loadingDialog.dismiss();
                loadingDialog = null;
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


    @SuppressLint("StaticFieldLeak")
    private class CashListInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("billId", billId);
                data.put("billType", billType);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiRetail/cashListForRetailOrder");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray dataList = returndata.getJSONArray("data");
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject cashJson = dataList.getJSONObject(i);

                        // Each element is mapped to a CashWay with Gson and appended to listData,
                        // not swapped in, so the list must be empty beforehand.
                        CashWay cashWay = GsonUtils.gsonToBean(cashJson.toString(), CashWay.class);
                        listData.add(cashWay);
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

            // Closes the dialog opened by SysParamsInfoTask, whatever the outcome of this request.
            loadingDialog.dismiss();

            isLoading = false;

            if (success) {
                // 现金收银方式从列表中取出，单独显示
                for (int i = 0; i < listData.size(); i++) {
                    CashWay cashWay = listData.get(i);
                    String cashName = cashWay.getCashName();
                    if (cashName != null && "现金".equals(cashName)) {
                        listData.remove(i);
                        llyt_cash.setVisibility(View.VISIBLE);
                        tv_cashName.setText(cashName);
                        tv_cashId.setText(cashWay.getCashId());
                        tv_cashAmounts.setText(ArithUtils.format4(2, cashWay.getAmounts()));
                        tv_cashAccount.setText(cashWay.getAccountName());
                        tv_cashAccountId.setText(cashWay.getAccountId());
                        et_cashExternalNo.setText(cashWay.getExternalNo());
                        et_cashRemark.setText(cashWay.getRemark());

                        // With paramValue 0, the account picker and arrow are hidden and the
                        // read-only account description is shown instead.
                        if (paramValue == 0) {
                            tv_cashAccount.setVisibility(View.GONE);
                            tv_cashAccountDesc.setVisibility(View.VISIBLE);
                            iv_cashArrow.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
                // 数据改变刷新界面
                adapter.onDataChange(listData, paramValue);
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_LONG);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

    }


    /**
     * 提交前检查收银方式的必要数据（账户信息、外部单号、积分金额）是否为空
     *
     * @return true空，false不为空
     */
    private boolean isNecessaryDataEmpty() {
        // The checks run in order and stop at the first failure, each with its own toast; false
        // means every check passed.
        String cashAccountName = tv_cashAccount.getText().toString();
        // paramValue 1 always needs a cash account. paramValue 0 needs one only for a positive
        // amount: 0.00 with no account passes, but 50.00 fails. Other values skip the cash check.
        if (paramValue == 1) {
            if (TextUtils.isEmpty(cashAccountName)) {
                Toast.makeText(getApplicationContext(), "【现金】收银方式未选择收银账户!", Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (paramValue == 0) {
            String realCash = tv_cashAmounts.getText().toString();
            // This relies on onClick having rejected empty text; the text is expected to hold a
            // number.
            double cashAmounts = Double.parseDouble(realCash);
            if (TextUtils.isEmpty(cashAccountName) && cashAmounts > 0) {
                Toast.makeText(getApplicationContext(), "【现金】收银方式账户信息为空，请联系系统管理员设置!", Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        // 验证收银方式为银行收入、现金收入的账户不能为空
        if (adapter.getGroupCount() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                CashWay cashWay = listData.get(i);
                String cashType = cashWay.getCashType();
                if (paramValue == 1) {
                    if ("银行收入".equals(cashType) || "现金收入".equals(cashType)) {
                        if (TextUtils.isEmpty(cashWay.getAccountName())) {
                            String cashName = cashWay.getCashName();
                            Toast.makeText(getApplicationContext(), "【" + cashName + "】收银方式未选择收银账户!", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                } else if (paramValue == 0) {
                    if ("银行收入".equals(cashType) || "现金收入".equals(cashType)) {
                        if (TextUtils.isEmpty(cashWay.getAccountName())) {
                            // Inside the empty-account branch, this rejects only amounts above
                            // zero, so a zero-amount line without an account passes.
                            if (TextUtils.isEmpty(cashWay.getAccountName()) && cashWay.getAmounts() > 0) {
                                String cashName = cashWay.getCashName();
                                Toast.makeText(getApplicationContext(), "【" + cashName + "】收银方式账户信息为空，请联系系统管理员设置！", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                    }
                }
                // 验证收银方式为青果卡券的对应外部单号不能为空
                String cashName = cashWay.getCashName();
                // A coupon method named 青果卡券 needs an external number under either paramValue.
                if ("青果卡券".equals(cashName)) {
                    if (TextUtils.isEmpty(cashWay.getExternalNo())) {
                        BaseTools.showToast(getApplicationContext(), "收银方式【青果卡券】对应外部单号不能为空,请先填写！", Toast.LENGTH_SHORT);
                        return true;
                    }
                }

                // 验证收银方式为青果积分的金额不为0
                if ("青果积分".equals(cashName) && cashWay.getAmounts() == 0) {
                    BaseTools.showToast(getApplicationContext(), "收银方式【青果积分】金额为0，如果您已经预核销，请删除该收银方式！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }

        return false;
    }


}
