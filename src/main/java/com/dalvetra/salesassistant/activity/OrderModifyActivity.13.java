/*
 * Edits a saved retail order and sends the whole order back to the server in one save request. The
 * activity holds the order head values and four lists of detail rows: products, mobile business,
 * installment and insurance. Beside them are four lists of ids for rows removed since the order
 * was loaded. CommitTask reads the form widgets on the UI thread, builds and posts the JSON on a
 * background thread, and then picks the next step from the audit status and flow name that the
 * server returns. The background step reads the shared activity fields and writes billId and
 * billType back to them, so those fields must be set before the task runs.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
 * Also acts as a ClearDialog.OnExecuteListener. The fields below are shared between the form,
 * CommitTask and the task's result handling.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Form widgets that CommitTask.onPreExecute reads. They must be bound before the task is
     * executed.
     */
    private EditText et_phone;
    private EditText et_card_no;
    private EditText et_use_points;
    private EditText et_couponCode;
    private RadioGroup rdg_sex;
    private TextView tv_birthday;
    /**
     * 卡类型ID
     */
    private TextView tv_card_typeId;
    /**
     * 卡类型名称
     */
    private TextView tv_card_type;
    /**
     * 证件号码
     */
    private EditText et_idcard;
    /**
     * Id of the bill being edited, sent unchanged as the head id of the save request.
     */
    private String id;
    /**
     * A successful save response overwrites this with the bill type it returns, so after a commit
     * it holds the server's value rather than any earlier one.
     */
    private String billType;
    private String companyId;
    private String companyCCId;
    private String businessDate;
    /**
     * 导购员名称
     */
    private String guiderName;
    /**
     * 导购员手机号码
     */
    private String guiderPhone;
    /**
     * 主单主键
     */
    private String billId;
    private String headRemark;
    /**
     * Set to true after a successful commit when MainActivity.isSystem is 1. The shown code never
     * sets it back to false.
     */
    private boolean hasPermission;
    /**
     * Passed into the head under scoreVerify exactly as stored, with no conversion.
     */
    private int scoreVerify;

    private String memberName;
    private String memberId;
    /**
     * When this value contains a '*', doInBackground sends mobilePhone2 instead. A plain number or
     * an empty string is sent as is.
     */
    private String mobilePhone;
    /**
    * 手机号
     * */
    private String mobilePhone2;
    /**
     * 零售方式ID
     */
    private String retailWayId;
    private String retailWayName;
    /**
     * 五星客户标志
     */
    private String vipFlag;
    /**
     * -1 means no sex was chosen, and then doInBackground leaves the sex key out of the head
     * entirely. onPreExecute overwrites it only when one of the two radio buttons is checked, so
     * with neither checked the previous value stays.
     */
    private int sex = -1;
    /**
     * Current detail rows for each business kind. When the request is built, a row with an empty
     * id counts as newly added and a row with an id counts as an edit.
     */
    private List<RetailDetail> productLists;
    private List<RetailDetail> comboLists;
    private List<RetailDetail> installmentLists;
	private List<RetailDetail> assuranceLists;
    /**
     * Ids of detail rows to delete, one list per business kind. Each id becomes an entry holding
     * only that id in its section's delDetails array. The lists start empty, so the delete loops
     * run zero times when nothing was removed.
     */
    private List<String> productDelLists = new ArrayList<>();
    private List<String> comboDelLists = new ArrayList<>();
    private List<String> installmentDelLists = new ArrayList<>();
    private List<String> assuranceDelLists = new ArrayList<>();

    /**
     * Runs one save of the edited order. onPreExecute copies widget text into the task's own
     * fields. doInBackground sends the request and fills auditStatus and flowName, or mResultMsg
     * on a server error. onPostExecute reads those fields back on the UI thread.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String phone;
        private String birthday;
        private String cardNo;
        private String idcard;
        private String cardTypeId;
        private String cardTypeName;
        private String couponCode;
        private String consumePoints;
        /**
         * Server message from a non-200 result. It stays null when the failure is an exception,
         * which makes onPostExecute show a generic error instead.
         */
        private String mResultMsg;
        /**
         * 审核状态
         */
        private int auditStatus;
        /**
         * Approval flow name from the save response. onPostExecute compares it with the
         * free-approval name to choose between a dialog and starting approval directly.
         */
        private String flowName;

        /**
         * Runs on the UI thread before doInBackground, so every widget read happens here and the
         * background step uses only the copied strings.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and dismissed as the first step of onPostExecute, so the dialog covers
            // the whole network call.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            // Spaces are stripped from the phone, card number, birthday, card type name, card type
            // id and id card number, so input typed as "12 34" is sent as "1234".
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            // Man maps to 1 and woman to 0, and these values go straight into the head's sex key.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                sex = 0;
            }
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            // Points and the coupon code are sent as typed, with spaces kept.
            consumePoints = et_use_points.getText().toString();
            couponCode = et_couponCode.getText().toString();
        }

        /**
         * Builds one JSON request with a head object and four detail sections, then posts it.
         * Returns true only when resultcode is 200 and the returned data parses; any exception
         * returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Cancellation is checked only here, before any work starts. A cancel after this point
            // does not stop the request.
            if (isCancelled()) {
                return false;
            }
            try {
                //普通参数
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj4 = new JSONObject();
                obj4.put("id", id);//单据ID
                obj4.put("businessDate", businessDate);//业务日期
                obj4.put("createrId", MainActivity.userId);//制单人ID
                obj4.put("companyId", companyId);//公司ID
                obj4.put("name", memberName);//名称
                // 手机号被掩码(含*)时改用mobilePhone2
                if (!TextUtils.isEmpty(mobilePhone) && mobilePhone.contains("*")) {
                    obj4.put("mobilePhone", mobilePhone2);//手机号码
                } else {
                    obj4.put("mobilePhone", mobilePhone);//手机号码
                }
                obj4.put("memberId", memberId);//客户ID
                obj4.put("consumePoints", consumePoints);//使用积分
                obj4.put("remark", headRemark);//备注
                obj4.put("cardNo", cardNo);//实体卡号
                if (sex != -1) {
                    obj4.put("sex", sex);//性别
                }
                obj4.put("birthday", birthday);//生日
                obj4.put("cardTypeId", cardTypeId);//卡类型ID
                obj4.put("cardTypeName", cardTypeName);//卡类型名称
                obj4.put("idcard", idcard);//证件号码
                obj4.put("phone", phone);//电话号码
                obj4.put("companyCCId", companyCCId);
                obj4.put("retailWayName", retailWayName);//零售方式名称
                obj4.put("retailWayId", retailWayId);//零售方式ID
                obj4.put("guiderName", guiderName);//导购员名称
                obj4.put("guiderPhone", guiderPhone);//导购员手机号
                obj4.put("vipflag", vipFlag);//五星客户标志
                obj4.put("couponCode", couponCode);
                obj4.put("scoreVerify", scoreVerify);
                // The head object goes under data.head, and each detail section below is added
                // beside it under its own key.
                obj1.put("head", obj4);
                //明细参数 产品机
                JSONObject obj2 = new JSONObject();
                JSONArray addDetails = new JSONArray();//新增产品机明细
                JSONArray updateDetails = new JSONArray();//编辑产品机明细
                JSONArray delDetails = new JSONArray();//删除产品机明细
                // Worked example: two product rows with ids "" and "A1", plus productDelLists
                // ["B2"], give addDetails with the first row, updateDetails with the second, and
                // delDetails with one entry whose id is "B2".
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("imei", rd.getImei());
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("qty", rd.getQty());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("warehouseId", rd.getWarehouseId());
                    obj.put("warehouseName", rd.getWarehouseName());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("productMark", rd.getProductMark());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
                        addDetails.put(obj);
                    } else {
                        updateDetails.put(obj);
                    }
                }
                for (String delId : productDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetails.put(obj);
                }
                // Empty arrays are left out, but the section object is always put, so a list with
                // no changes still sends productDetails as an empty object.
                if (addDetails.length() != 0) {
                    obj2.put("addDetails", addDetails);
                }
                if (updateDetails.length() != 0) {
                    obj2.put("updateDetails", updateDetails);
                }
                if (delDetails.length() != 0) {
                    obj2.put("delDetails", delDetails);
                }
                obj1.put("productDetails", obj2);
                //明细参数 移动业务
                JSONObject obj5 = new JSONObject();
                JSONArray addDetailsCombo = new JSONArray();//新增移动业务明细
                JSONArray updateDetailsCombo = new JSONArray();//编辑移动业务明细
                JSONArray delDetailsCombo = new JSONArray();//删除移动业务明细
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Mobile business rows always send qty 1, and their unitPrice repeats the row
                    // amount. A row with amounts 50 sends unitPrice 50 and amounts 50, whatever
                    // getUnitPrice holds.
                    obj.put("qty", 1);
                    obj.put("unitPrice", rd.getAmounts());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("point", rd.getPoint());
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("mbpackCustTypeName", rd.getMbpackCustTypeName());
                    obj.put("mbpackCustTypeId", rd.getMbpackCustTypeId());
                    obj.put("openningDate", rd.getOpenningDate());
                    obj.put("endingDate", rd.getEndingDate());
                    obj.put("ccTypeId", rd.getCcTypeId());
                    obj.put("ccTypeName", rd.getCcTypeName());
                    obj.put("supplierCustId", rd.getSupplierCustId());
                    obj.put("supplierCustName", rd.getSupplierCustName());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    obj.put("schemaId", rd.getSchemeId());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
                        addDetailsCombo.put(obj);
                    } else {
                        updateDetailsCombo.put(obj);
                    }
                }
                for (String delId : comboDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetailsCombo.put(obj);
                }
                if (addDetailsCombo.length() != 0) {
                    obj5.put("addDetails", addDetailsCombo);
                }
                if (updateDetailsCombo.length() != 0) {
                    obj5.put("updateDetails", updateDetailsCombo);
                }
                if (delDetailsCombo.length() != 0) {
                    obj5.put("delDetails", delDetailsCombo);
                }
                obj1.put("mbpackDetails", obj5);
                //明细参数 分期业务
                JSONObject obj6 = new JSONObject();
                JSONArray addDetailsInstallment = new JSONArray();//新增分期明细
                JSONArray updateDetailsInstallment = new JSONArray();//编辑分期明细
                JSONArray delDetailsInstallment = new JSONArray();//删除分期明细
                // Installment rows send qty 1 with settleAmounts and commRate, but no unitPrice or
                // amounts keys.
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("qty", 1);
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("commRate", rd.getCommRate());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
                        addDetailsInstallment.put(obj);
                    } else {
                        updateDetailsInstallment.put(obj);
                    }
                }
                for (String delId : installmentDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetailsInstallment.put(obj);
                }
                if (addDetailsInstallment.length() != 0) {
                    obj6.put("addDetails", addDetailsInstallment);
                }
                if (updateDetailsInstallment.length() != 0) {
                    obj6.put("updateDetails", updateDetailsInstallment);
                }
                if (delDetailsInstallment.length() != 0) {
                    obj6.put("delDetails", delDetailsInstallment);
                }
                obj1.put("stageDetails", obj6);

                //明细参数 保险业务
                JSONObject obj7 = new JSONObject();
                JSONArray addDetailsAssurance = new JSONArray();//新增保险明细
                JSONArray updateDetailsAssurance = new JSONArray();//编辑保险明细
                JSONArray delDetailsAssurance = new JSONArray();//删除保险明细
                // Insurance rows also fix qty at 1. Unlike the other sections, they carry the
                // creator id on every row as well as in the head.
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);//明细ID
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("qty", 1);
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("createrId", MainActivity.userId);
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    if (TextUtils.isEmpty(childId)) {//新增的明细
                        addDetailsAssurance.put(obj);
                    } else {
                        updateDetailsAssurance.put(obj);
                    }
                }
                for (String delId : assuranceDelLists) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", delId);
                    delDetailsAssurance.put(obj);
                }
                if (addDetailsAssurance.length() != 0) {
                    obj7.put("addDetails", addDetailsAssurance);
                }
                if (updateDetailsAssurance.length() != 0) {
                    obj7.put("updateDetails", updateDetailsAssurance);
                }
                if (delDetailsAssurance.length() != 0) {
                    obj7.put("delDetails", delDetailsAssurance);
                }
                obj1.put("assuranceDetails", obj7);
                //系统参数
                JSONObject obj3 = new JSONObject();
                // System parameters carry the session's company code, token and user id. The
                // platform value is a fixed code sent with every request.
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                //合并参数
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                // Final shape: requrl, then bizparams holding data (reportCode, head and the four
                // detail sections), then sysparams.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // A blocking post on this background thread. A network or parse failure throws and
                // lands in the catch below, which returns false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // getInt throws if resultcode is absent, and that is also reported as a generic
                // failure.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnDataStr = json.getJSONObject("returndata");
                    String jsonStr = returnDataStr.getJSONObject("data").toString();
                    // Only the head of the returned bill is used. Its values replace the
                    // activity's billId and billType, and fill the task's auditStatus and flowName
                    // for onPostExecute.
                    BillReturnData billReturnData = GsonUtils.gsonToBean(jsonStr, BillReturnData.class);
                    BillReturnData.HeadBean head = billReturnData.getHead();
                    OrderModifyActivity.this.billId = head.getBillId();
                    auditStatus = head.getAuditStatus();
                    billType = head.getBillType();
                    flowName = head.getFlowName();
                } else {
                    // Kept so onPostExecute can show it. getString throws if resultmsg is missing,
                    // which leaves the field null and falls back to the generic error.
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismissed before either branch, so the dialog closes on success and on failure
            // alike.
            loadingDialog.dismiss();
            if (success) {
                /**
                 * 根据审核状态(auditStatus)判断
                 * -1、3、4：提示提交成功，再走审批流程
                 * 其他：直接显示成功弹框
                 */
                if (1 == MainActivity.isSystem) {
                    hasPermission = true;
                }
                // Example: auditStatus 3 shows the submitted toast and then moves on to approval,
                // while auditStatus 0 or 1 goes straight to the success dialog.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "零售单提交成功！", Toast.LENGTH_SHORT);
                    //自由审批的流程，需要多弹一个提交审核的弹出框
                    if (!"自由审批".equals(flowName)) {
                        // Starts BillApproveTask at once with two null arguments, without showing
                        // any extra dialog first.
                        new BillApproveTask(null, null).execute();
                    } else {
                        showFreeAuditDialog();
                    }
                } else {
                    showSucceededDialog2();
                }
            } else {
                // mResultMsg is set only for non-200 results. Exceptions leave it null, which
                // gives the short generic toast, while a server message is shown for the long
                // duration.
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
