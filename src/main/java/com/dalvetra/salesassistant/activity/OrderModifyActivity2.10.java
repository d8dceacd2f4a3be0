/*
 * Saves an edited retail order to the server and, in the newer ERP mode, can then submit the saved
 * bill for approval. CommitTask reads the customer fields from the screen in onPreExecute. In the
 * background it builds one JSON payload from the activity fields and four detail lists (products,
 * combos, installments, assurance), each split into add, update and delete arrays, and posts it to
 * retailOrder/saveBill. On success its onPostExecute either shows a success dialog or starts
 * BillApproveTask with the bill id and type read from the response. BillApproveTask posts to
 * retailOrder/billApprove and then shows the success dialog. Both tasks share the activity's
 * fields and MainActivity's session values, show a LoadingDialog around the request, and report
 * failures by toast.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order-modify screen. Saves the edited order (product, combo, installment and
 * assurance details) and, where needed, submits the saved bill for approval.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Order head id, sent as head.id so the server updates this bill; it also travels with
     * businessDate, member data and headRemark, which are sent unchanged.
     */
    private String id;
    private String businessDate;
    private String memberId;
    private String memberName;
    private String mobilePhone;
    private String headRemark;
    private EditText et_phone;
    private EditText et_card_no;
    private RadioGroup rdg_sex;
    /**
     * Shared activity state: -1 means no sex chosen, and the head then omits the sex key.
     * onPreExecute only sets 1 or 0 and never resets it to -1, so once a choice has been made it
     * stays in effect for later submissions.
     */
    private int sex = -1;
    private TextView tv_birthday;
    private TextView tv_card_typeId;
    private TextView tv_card_type;
    private EditText et_idcard;
    private EditText et_use_points;//可用积分
    //商品
    private List<RetailDetail> productLists;
    /**
     * Ids of existing product rows the user removed; each one becomes an {"id": ...} entry under
     * productDetails.delDetails. The combo, installment and assurance lists below follow the same
     * rule for their own sections.
     */
    private List<String> productDelLists = new ArrayList<>();
    //套餐
    private List<RetailDetail> comboLists;
    private List<String> comboDelLists = new ArrayList<>();
    //分期
    private List<RetailDetail> installmentLists;
    private List<String> installmentDelLists = new ArrayList<>();
    //保障
    private List<RetailDetail> assuranceLists;
    private List<String> assuranceDelLists = new ArrayList<>();

    /**
     * Bill id taken from the save response in the newer ERP mode and handed to BillApproveTask; it
     * stays unset in the old ERP mode.
     */
    private String billId;

    /**
     * Saves the whole order in one request. It reads the views on the UI thread, builds and posts
     * the JSON in the background, and decides on the UI thread whether to show success or start an
     * approval.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        /**
         * Server error text; it stays null when an exception occurs, which makes onPostExecute
         * fall back to the generic error toast.
         */
        private String mResultMsg;
        private String phone;
        private String cardNo;
        private String birthday;
        private String cardTypeName;
        private String cardTypeId;
        private String idcard;
        private String consumePoints;

        @Override
        protected void onPreExecute() {
            // The view values are copied into task fields here because doInBackground runs off the
            // UI thread and must not read the widgets directly.
            super.onPreExecute();

            //show加载提示
            loadingDialog = new LoadingDialog();
            // The dialog is created and shown before the request and dismissed in onPostExecute
            // whatever the result.
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");

            //电话
            phone = et_phone.getText().toString().replace(" ","");
            //卡号
            cardNo = et_card_no.getText().toString().replace(" ","");
            //性别
            if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man){
                // Spaces are stripped from the text fields read here, so "12 34 56" is sent as
                // "123456". consumePoints is not stripped and is sent exactly as typed.
                sex = 1;
            }else if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman){
                sex = 0;
            }
            //出生日期
            birthday = tv_birthday.getText().toString().replace(" ","");
            //证件类型
            cardTypeName = tv_card_type.getText().toString().replace(" ","");
            // tv_card_typeId is a TextView that holds the chosen certificate type id next to its
            // display name; both values are only sent outside the old ERP mode.
            cardTypeId = tv_card_typeId.getText().toString().replace(" ","");
            //证件号码
            idcard = et_idcard.getText().toString().replace(" ","");
            //消费积分
            consumePoints = et_use_points.getText().toString();
        }

        /**
         * Returns true only when the server answers resultcode 200. Any exception, including a
         * network failure, a non-JSON body or a missing key, is caught and gives false with
         * mResultMsg still null.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            // Cancellation is only checked once, before the request is built; after this point the
            // task runs through to the end.
            if(isCancelled()){
                return false;
            }

            // Payload shape: {"reportCode", "head", "productDetails", "mbpackDetails",
            // "stageDetails", "assuranceDetails"}. It is wrapped further below as bizparams.data.
            try {
                //提交参数
                JSONObject jsonParams = new JSONObject();
                //add商品, mbpack套餐, assurance保障, stages分期
                jsonParams.put("reportCode", "FromAndroid");

                // The head mixes the member fields held by the activity (name, mobilePhone,
                // memberId) with the values just read from the screen, such as phone, cardNo and
                // idcard.
                JSONObject jsonHead = new JSONObject();
                //head
                jsonHead.put("id", id);
                jsonHead.put("businessDate", businessDate);
                jsonHead.put("createrId", MainActivity.userId);
                jsonHead.put("companyId", MainActivity.companyId);
                jsonHead.put("name", memberName);
                jsonHead.put("mobilePhone", mobilePhone);
                jsonHead.put("memberId", memberId);
                // Sent as the raw string from the points field; an empty field sends an empty
                // string, not zero.
                jsonHead.put("consumePoints", consumePoints);
                jsonHead.put("remark", headRemark);
                //卡号
                jsonHead.put("cardNo", cardNo);
                //性别
                if(sex != -1){jsonHead.put("sex", sex);}
                //出生日期
                jsonHead.put("birthday", birthday);
                //证件类型和证件类型Id
                if(!BaseTools.isOldErp()){
                    // Certificate type id and name are added only when not in the old ERP mode.
                    jsonHead.put("cardTypeId", cardTypeId);
                    jsonHead.put("cardTypeName", cardTypeName);
                }
                //证件号码
                jsonHead.put("idcard", idcard);
                //电话
                jsonHead.put("phone", phone);
                // Each of the four sections below puts its arrays into its own object only when
                // they are non-empty. With nothing to add, update or delete, the section is still
                // sent, as an empty object.
                jsonParams.put("head", jsonHead);
                //商品
                JSONObject jsonDetails = new JSONObject();
                JSONArray addDetails = new JSONArray();
                JSONArray updateDetails = new JSONArray();
                JSONArray delDetails = new JSONArray();
                // Rows are sorted by their id: an empty or null id marks a new row, any other id
                // an existing one. For example, rows with ids "" and "A1" plus a deletion list
                // ["B2"] give one add entry, one update entry and delDetails [{"id":"B2"}].
                for(int i = 0; i<productLists.size(); i++) {
                    RetailDetail productDetail = productLists.get(i);
                    String childId = productDetail.getId();
                    JSONObject productObj = new JSONObject();
                    productObj.put("id", childId);
                    productObj.put("imei", productDetail.getImei());
                    productObj.put("unitPrice", productDetail.getUnitPrice());
                    productObj.put("qty", productDetail.getQty());
                    productObj.put("amounts", productDetail.getAmounts());
                    productObj.put("productId", productDetail.getProductId());
                    productObj.put("productFullName", productDetail.getProductFullName());
                    //仓库名称(老ERP不提交)
                    if(BaseTools.isOldErp()){
                        // In the old ERP mode only the first product row carries the salesperson.
                        // With three products, index 0 gets salesId and salesName and the other
                        // two get none, and no warehouse or second salesperson is sent.
                        if(i == 0){
                            productObj.put("salesId", productDetail.getSalesId());
                            productObj.put("salesName", productDetail.getSalesName());
                        }
                    }else {
                        // The newer ERP mode sends the warehouse and both main and second
                        // salespeople on every product row.
                        productObj.put("warehouseId", productDetail.getWarehouseId());
                        productObj.put("warehouseName", productDetail.getWarehouseName());
                        //主销售员和辅销售员
                        productObj.put("salesId", productDetail.getSalesId());
                        productObj.put("salesName", productDetail.getSalesName());
                        productObj.put("salesId2", productDetail.getSalesId2());
                        productObj.put("salesName2", productDetail.getSalesName2());
                    }
                    //商品备注信息
                    productObj.put("remark", productDetail.getRemark());

                    // TextUtils.isEmpty treats both null and "" as a new row, so a row with an
                    // empty id goes to addDetails.
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails.put(productObj);
                    }else {//否则是更新的
                        updateDetails.put(productObj);
                    }
                }
                //需要删除的商品
                for(String childId : productDelLists){
                    // Deleted rows carry only their id; no other fields are needed to remove them.
                    JSONObject productObj = new JSONObject();
                    productObj.put("id", childId);
                    delDetails.put(productObj);
                }
                // Empty arrays are left out rather than sent as [].
                if(addDetails.length()!=0){jsonDetails.put("addDetails", addDetails);}
                if(updateDetails.length()!=0){jsonDetails.put("updateDetails", updateDetails);}
                if(delDetails.length()!=0){jsonDetails.put("delDetails", delDetails);}

                // The product section is sent under productDetails; combos, installments and
                // assurance follow under mbpackDetails, stageDetails and assuranceDetails.
                jsonParams.put("productDetails", jsonDetails);
                //套餐
                JSONObject jsonDetails2 = new JSONObject();
                JSONArray addDetails2 = new JSONArray();
                JSONArray updateDetails2 = new JSONArray();
                JSONArray delDetails2 = new JSONArray();
                // Combo rows are built the same way as products. They also carry package fields
                // such as dates, customer type, supplier and policy product.
                for(int i = 0; i<comboLists.size(); i++) {
                    RetailDetail comboDetail = comboLists.get(i);
                    String childId = comboDetail.getId();
                    JSONObject comboObj = new JSONObject();
                    comboObj.put("id", childId);
                    comboObj.put("productId", comboDetail.getProductId());
                    comboObj.put("productFullName", comboDetail.getProductFullName());
                    comboObj.put("qty", 1);//套餐qty=1
                    // A combo's unitPrice is its amounts, because its qty is fixed at 1, so unit
                    // price and total are always equal.
                    comboObj.put("unitPrice", comboDetail.getAmounts());
                    comboObj.put("amounts", comboDetail.getAmounts());
                    comboObj.put("settleAmounts", comboDetail.getSettleAmounts());
                    comboObj.put("point", comboDetail.getPoint());
                    comboObj.put("keyPhone", comboDetail.getKeyPhone());
                    comboObj.put("mbpackCustTypeName", comboDetail.getMbpackCustTypeName());
                    comboObj.put("mbpackCustTypeId", comboDetail.getMbpackCustTypeId());
                    comboObj.put("openningDate", comboDetail.getOpenningDate());
                    comboObj.put("endingDate", comboDetail.getEndingDate());
                    comboObj.put("ccTypeId", comboDetail.getCcTypeId());
                    comboObj.put("ccTypeName", comboDetail.getCcTypeName());
                    comboObj.put("supplierCustId", comboDetail.getSupplierCustId());
                    comboObj.put("supplierCustName", comboDetail.getSupplierCustName());
                    comboObj.put("relevanceImei", comboDetail.getRelevanceImei());
                    comboObj.put("salesId", comboDetail.getSalesId());
                    comboObj.put("salesName", comboDetail.getSalesName());
                    comboObj.put("salesId2", comboDetail.getSalesId2());
                    comboObj.put("salesName2", comboDetail.getSalesName2());
                    comboObj.put("remark", comboDetail.getRemark());
                    comboObj.put("policyProductId", comboDetail.getPolicyProductId());
                    // Combo rows with an empty id are added, the rest are updated, as with the
                    // products.
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails2.put(comboObj);
                    }else {//否则是更新的
                        updateDetails2.put(comboObj);
                    }
                }
                //需要删除的套餐
                for(String childId : comboDelLists){
                    JSONObject comboObj = new JSONObject();
                    comboObj.put("id", childId);
                    delDetails2.put(comboObj);
                }
                if(addDetails2.length()!=0){jsonDetails2.put("addDetails", addDetails2);}
                if(updateDetails2.length()!=0){jsonDetails2.put("updateDetails", updateDetails2);}
                if(delDetails2.length()!=0){jsonDetails2.put("delDetails", delDetails2);}

                // Combos are sent under mbpackDetails, matching the reportCode key list above.
                jsonParams.put("mbpackDetails", jsonDetails2);
                //分期
                JSONObject jsonDetails3 = new JSONObject();
                JSONArray addDetails3 = new JSONArray();
                JSONArray updateDetails3 = new JSONArray();
                JSONArray delDetails3 = new JSONArray();
                // Installment rows send settleAmounts but no unitPrice or amounts, and their qty
                // is fixed at 1.
                for(int i = 0; i<installmentLists.size(); i++) {
                    RetailDetail serviceDetail = installmentLists.get(i);
                    String childId = serviceDetail.getId();
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put("id", childId);
                    serviceObj.put("productId", serviceDetail.getProductId());
                    serviceObj.put("productFullName", serviceDetail.getProductFullName());
                    serviceObj.put("settleAmounts", serviceDetail.getSettleAmounts());
                    serviceObj.put("qty", 1);//分期qty=1
                    serviceObj.put("keyPhone", serviceDetail.getKeyPhone());//主号码
                    serviceObj.put("relevanceImei", serviceDetail.getRelevanceImei());
                    //销售员
                    serviceObj.put("salesId", serviceDetail.getSalesId());
                    serviceObj.put("salesName", serviceDetail.getSalesName());
                    serviceObj.put("salesId2", serviceDetail.getSalesId2());
                    serviceObj.put("salesName2", serviceDetail.getSalesName2());
                    serviceObj.put("remark", serviceDetail.getRemark());
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails3.put(serviceObj);
                    }else {//否则是更新的
                        updateDetails3.put(serviceObj);
                    }
                }
                //需要删除的分期
                for(String childId : installmentDelLists){
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put("id", childId);
                    delDetails3.put(serviceObj);
                }
                if(addDetails3.length()!=0){jsonDetails3.put("addDetails", addDetails3);}
                if(updateDetails3.length()!=0){jsonDetails3.put("updateDetails", updateDetails3);}
                if(delDetails3.length()!=0){jsonDetails3.put("delDetails", delDetails3);}

                // Installments are sent under stageDetails.
                jsonParams.put("stageDetails", jsonDetails3);
                //保障
                JSONObject jsonDetails4 = new JSONObject();
                JSONArray addDetails4 = new JSONArray();
                JSONArray updateDetails4 = new JSONArray();
                JSONArray delDetails4 = new JSONArray();
                // Assurance rows send the row's own unitPrice and amounts with qty fixed at 1,
                // unlike combos, which reuse amounts as the unit price.
                for(int i = 0; i<assuranceLists.size(); i++) {
                    RetailDetail assuranceDetail = assuranceLists.get(i);
                    String childId = assuranceDetail.getId();
                    JSONObject assuranceObj = new JSONObject();
                    assuranceObj.put("id", childId);
                    assuranceObj.put("productId", assuranceDetail.getProductId());
                    assuranceObj.put("productFullName", assuranceDetail.getProductFullName());
                    assuranceObj.put("qty", 1);//保障qty=1
                    assuranceObj.put("unitPrice", assuranceDetail.getUnitPrice());
                    assuranceObj.put("amounts", assuranceDetail.getAmounts());
                    assuranceObj.put("settleAmounts", assuranceDetail.getSettleAmounts());
                    assuranceObj.put("keyPhone", assuranceDetail.getKeyPhone());
                    // Only assurance rows carry createrId, the current user's id from
                    // MainActivity.
                    assuranceObj.put("createrId", MainActivity.userId);
                    assuranceObj.put("relevanceImei", assuranceDetail.getRelevanceImei());
                    //销售员
                    assuranceObj.put("salesId", assuranceDetail.getSalesId());
                    assuranceObj.put("salesName", assuranceDetail.getSalesName());
                    assuranceObj.put("salesId2", assuranceDetail.getSalesId2());
                    assuranceObj.put("salesName2", assuranceDetail.getSalesName2());
                    assuranceObj.put("remark", assuranceDetail.getRemark());
                    assuranceObj.put("policyProductId", assuranceDetail.getPolicyProductId());
                    if(TextUtils.isEmpty(childId)){//childId为null，则是新增的
                        addDetails4.put(assuranceObj);
                    }else {//否则是更新的
                        updateDetails4.put(assuranceObj);
                    }
                }
                //需要删除的保障
                for(String childId : assuranceDelLists){
                    JSONObject assuranceObj = new JSONObject();
                    assuranceObj.put("id", childId);
                    delDetails4.put(assuranceObj);
                }
                if(addDetails4.length()!=0){jsonDetails4.put("addDetails", addDetails4);}
                if(updateDetails4.length()!=0){jsonDetails4.put("updateDetails", updateDetails4);}
                if(delDetails4.length()!=0){jsonDetails4.put("delDetails", delDetails4);}

                // assuranceDetails completes the business payload.
                jsonParams.put("assuranceDetails", jsonDetails4);

                //系统参数
                JSONObject jsonSysParam = new JSONObject();
                // System parameters repeat the session values from MainActivity for the server to
                // use; this request sends gsdm but not bigGsdm.
                jsonSysParam.put("gsdm",  MainActivity.gsdm);
                jsonSysParam.put("platform", "003");
                jsonSysParam.put("token",  MainActivity.token);
                jsonSysParam.put("userid",  MainActivity.userId);

                //网络请求参数
                JSONObject jsonParams0 = new JSONObject();
                // Envelope:
                // {"requrl":"retailOrder/saveBill","bizparams":{"data":payload},"sysparams":{...}},
                // posted as one JSON string.
                jsonParams0.put("data", jsonParams);

                //params
                JSONObject params = new JSONObject();
                //请求的url
                params.put("requrl", "retailOrder/saveBill");
                //业务数据
                params.put("bizparams", jsonParams0);
                //系统参数
                params.put("sysparams", jsonSysParam);
                //网络请求
                String s = OkHttpUtils.post(1,
                        params.toString());
                //判断一下
                JSONObject jsonResponse = new JSONObject(s);
                // getInt throws if resultcode is missing; the catch below then turns that into a
                // failed result.
                int resultCode = jsonResponse.getInt("resultcode");
                //成功
                if(resultCode == 200){
                    // Only the newer ERP mode reads returndata.data, to get the bill id, audit
                    // status, bill type and flow name needed for the approval step.
                    if(!BaseTools.isOldErp()){
                        JSONObject jsonData = jsonResponse.getJSONObject("returndata").getJSONObject("data");
                        BillReturnData billReturnData = GsonUtils.gsonToBean(jsonData.toString(), BillReturnData.class);
                        BillReturnData.HeadBean head = billReturnData.getHead();
                        // These values are stored on the activity and the task so that
                        // onPostExecute, which runs on the UI thread, can decide whether to submit
                        // for approval.
                        billId = head.getBillId();
                        auditStatus = head.getAuditStatus();
                        billType = head.getBillType();
                        flowName = head.getFlowName();
                    }
                    return true;
                }else {
                    // A non-200 reply keeps the server's message for the toast; getString throws
                    // if resultmsg is absent, which again ends in the generic error toast.
                    mResultMsg = jsonResponse.getString("resultmsg");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Reached on a non-200 reply or any exception.
            return false;
        }
        /**
         * Filled from the save response in the newer ERP mode only. In the old ERP mode they keep
         * their Java defaults, but they are not read on that path.
         */
        private String billType;
        private String flowName;
        private int auditStatus;

        /**
         * Dismisses the dialog first, then picks the success path or shows an error toast.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            //关闭提示
            loadingDialog.dismiss();
            //结果
            if(aBoolean) {
                //系统管理员默认有审批权限
                if(1 == MainActivity.isSystem){
                    // When MainActivity.isSystem is 1, hasPermission is set to true; this is the
                    // only place it is changed here.
                    hasPermission = true;
                }
                //老ERP提交订单后不需要审批
                if(BaseTools.isOldErp()){
                    // The old ERP mode has no approval step and shows its own success dialog.
                    showSucceededDialog();
                }else {
                    // The bill goes to approval only when auditStatus is -1 and the flow is not
                    // "自由审批". For example, auditStatus -1 with flowName null starts
                    // BillApproveTask, because equals(null) is false; auditStatus 0 shows the
                    // success dialog directly.
                    if(auditStatus == -1 && !"自由审批".equals(flowName)){
                        //提交审批
                        new BillApproveTask(billId, billType).execute();
                    }else {
                        //提交订单成功
                        showSucceededDialog2();
                    }
                }
            }else{
                // An empty message means the failure came from an exception, not from the server,
                // so a generic text is shown.
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", 0);
                }else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Set to true for system users after a successful save.
     */
    private boolean hasPermission;
    /**
     * Second request, made only after a successful save. It sends the saved bill for approval and
     * shows the same success dialog as an order that needs no approval.
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean>{

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String billId;
        private String billType;

        /**
         * The bill id and type come in through the constructor; the execute() varargs are ignored.
         */
        public BillApproveTask( String billId, String billType) {
            this.billId = billId;
            this.billType = billType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //show加载提示
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        /**
         * Same envelope and result rule as the save request: true only for resultcode 200, false
         * with a null message on any exception.
         */
        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                //业务数据
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("billId", billId);
                jsonParams.put("billType", billType);
                // approveTag is sent as the constant 0 with the bill id and type.
                jsonParams.put("approveTag", 0);

                //系统参数
                JSONObject jsonSysParam = new JSONObject();
                // Unlike the save request, this one also sends bigGsdm, set to the same gsdm
                // value.
                jsonSysParam.put("bigGsdm",  MainActivity.gsdm);
                jsonSysParam.put("gsdm",  MainActivity.gsdm);
                jsonSysParam.put("platform", "003");
                jsonSysParam.put("token",  MainActivity.token);
                jsonSysParam.put("userid",  MainActivity.userId);

                //网络请求参数
                JSONObject jsonParams0 = new JSONObject();
                // Posted to retailOrder/billApprove in the same bizparams/sysparams envelope.
                jsonParams0.put("data", jsonParams);

                //params
                JSONObject params = new JSONObject();
                //请求的url
                params.put("requrl", "retailOrder/billApprove");
                //业务数据
                params.put("bizparams", jsonParams0);
                //系统参数
                params.put("sysparams", jsonSysParam);
                //网络请求
                String s = OkHttpUtils.post(1,
                        params.toString());
                //判断一下
                JSONObject jsonResponse = new JSONObject(s);
                // A non-200 code keeps the server message for the failure toast.
                int resultCode = jsonResponse.getInt("resultcode");
                if(resultCode == 200){
                    return true;
                }else {
                    mResultMsg = jsonResponse.getString("resultmsg");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            //关闭提示
            loadingDialog.dismiss();
            //结果
            if(aBoolean) {
                // After a successful approval the user sees a centred toast followed by the same
                // success dialog as the no-approval path.
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", 0);
                showSucceededDialog2();
            }else{
                // A failed approval only shows a toast. The order was already saved, so the bill
                // stays saved but not submitted.
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(), "请求出错", 0);
                }else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
