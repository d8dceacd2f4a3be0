/*
 * Submits a retail sale order, built from the activity's form views, header fields and four detail
 * lists, to a backend, and then starts approval when the saved bill needs it. CommitTask reads the
 * views on the UI thread in onPreExecute and builds a nested request envelope (requrl,
 * bizparams.data, sysparams) in the background. It posts that request and, on success, stores the
 * returned billId and billType in the activity's fields. Its onPostExecute uses the audit status
 * and flow name to choose between running BillApproveTask, showing the free-audit dialog and
 * showing the success dialog. BillApproveTask reads the shared billId and billType, so it is only
 * meaningful after a successful save. Both tasks keep a LoadingDialog up during the request and
 * turn a non-200 resultcode or any exception into a toast.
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
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order-entry screen whose fields are the shared state the two nested tasks read and write; both
 * tasks are inner classes, so they reach these fields directly rather than receiving them as
 * parameters.
 */
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Read only in CommitTask.onPreExecute, where their text is copied into task fields before the
     * background work starts.
     */
    private RadioGroup rdg_sex;
    private EditText et_phone, et_card_no, et_idcard, et_use_points, et_couponCode;
    private TextView tv_birthday, tv_card_type, tv_card_typeId;

    /**
     * Each list becomes one detail section of the saveBill request; all four must be non-null
     * because size() is called on each unconditionally.
     */
    private List<RetailDetail> productLists;
    private List<RetailDetail> comboLists;
    private List<RetailDetail> installmentLists;
    private List<RetailDetail> assuranceLists;

    /**
     * Sent as-is in the order head; mobilePhone2 is used in place of mobilePhone only when
     * mobilePhone contains a '*'.
     */
    private String labelIds, labelNames, businessDate, companyId, companyCCId, memberId, mobilePhone, mobilePhone2,
            memberName, retailWayName, retailWayId, headRemark, presetBillId, guiderName, guiderPhone, vipFlag;

    /**
     * sex stays -1 until a radio button is checked, and while it is -1 the sex key is left out of
     * the request; 1 and 0 come from the man and woman buttons. scoreVerify is sent unchanged.
     */
    private int sex = -1, scoreVerify;

    /**
     * Written by CommitTask after a successful save and read by BillApproveTask, which tells the
     * server which bill to approve.
     */
    private String billId, billType;

    /**
     * Set to true after a successful save when MainActivity.isSystem is 1; nothing shown here sets
     * it back to false.
     */
    private boolean hasPermission;


    /**
     * Posts retailOrder/billApprove for the bill held in billId and billType, and reports true
     * only when the response's resultcode is 200.
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Both are null when the task is started from CommitTask; org.json's put removes a key
         * whose value is null, so such a request carries no freeApproveTag or freeApproveUserId at
         * all.
         */
        private String freeApproveTag, freeApproveUserId;

        BillApproveTask(String freeApproveTag, String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            // The dialog is shown on the UI thread before the request and is dismissed in
            // onPostExecute, whatever the outcome.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("billId", billId);
                obj1.put("billType", billType);
                obj1.put("approveTag", 0);
                obj1.put("freeApproveTag", freeApproveTag);
                obj1.put("freeApproveUserId", freeApproveUserId);

                JSONObject obj3 = new JSONObject();
                // The approve request carries bigGsdm as well as gsdm, both taken from
                // MainActivity.gsdm; the saveBill request sends only gsdm.
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();

                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/billApprove");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // A response that is not JSON or has no resultcode throws here; the catch below
                // then returns false with mResultMsg still null, so the user sees the generic
                // error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    return true;
                } else {
                    // getString throws if resultmsg is missing, which ends in the same
                    // generic-error path.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                // Approval was accepted, so the flow ends at the success dialog.
                showSucceededDialog2();
            } else {
                // An empty message means an exception occurred or the server gave no message, so
                // the fixed generic text is shown instead.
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
     * Saves the order through retailOrder/saveBill, then decides from the returned head whether
     * approval must follow.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * A snapshot of the form taken on the UI thread, so doInBackground never touches views.
         */
        private String phone, cardNo, birthday, cardTypeName, cardTypeId, idcard, consumePoints, couponCode;
        private String flowName;
        /**
         * Stays 0 unless a successful response sets it, and 0 leads to the success dialog rather
         * than approval.
         */
        private int auditStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // Spaces are stripped from the identity fields, so a phone typed as "138 0013 8000" is
            // sent as "13800138000"; the points and coupon fields keep their raw text.
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            // This writes the activity's sex field, not a task field, so doInBackground reads it
            // through the outer instance.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) sex = 1;
            else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) sex = 0;
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            consumePoints = et_use_points.getText().toString();
            couponCode = et_couponCode.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it starts sends nothing.
            if (isCancelled()) return false;

            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("businessDate", businessDate);
                obj4.put("createrId", MainActivity.userId);
                obj4.put("companyId", companyId);
                obj4.put("name", memberName);
                // A masked number (containing '*') is replaced by the unmasked one
                if (!TextUtils.isEmpty(mobilePhone) && mobilePhone.contains("*"))
                    obj4.put("mobilePhone", mobilePhone2);
                else obj4.put("mobilePhone", mobilePhone);
                obj4.put("memberId", memberId);
                // Sent as the raw string from the field, which is empty when no points were
                // entered.
                obj4.put("consumePoints", consumePoints);
                obj4.put("remark", headRemark);

                obj4.put("cardNo", cardNo);
                if (sex != -1) obj4.put("sex", sex);
                obj4.put("birthday", birthday);
                obj4.put("cardTypeId", cardTypeId);
                obj4.put("cardTypeName", cardTypeName);
                obj4.put("idcard", idcard);
                obj4.put("phone", phone);
                obj4.put("companyCCId", companyCCId);
                obj4.put("labelIds", labelIds);
                obj4.put("labelNames", labelNames);
                obj4.put("retailWayName", retailWayName);
                obj4.put("retailWayId", retailWayId);
                obj4.put("presetBillId", presetBillId);
                obj4.put("guiderName", guiderName);
                obj4.put("guiderPhone", guiderPhone);
                // Keys must match the server names exactly, so this one is "vipflag" even though
                // the field is vipFlag.
                obj4.put("vipflag", vipFlag);
                obj4.put("couponCode", couponCode);
                obj4.put("scoreVerify", scoreVerify);

                obj1.put("head", obj4);

                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                // Handset rows carry their own imei, quantity and unit price, unlike the other
                // three sections.
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    JSONObject obj = new JSONObject();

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
                    jsonArrays.put(obj);
                }
                // A section is added only when its list has rows, so an empty list sends no
                // productDetails key instead of an empty array; the same rule holds for the other
                // three sections.
                if (productLists.size() != 0) {
                    obj2.put("addDetails", jsonArrays);
                    obj1.put("productDetails", obj2);
                }

                JSONObject obj5 = new JSONObject();
                JSONArray jsonArrays5 = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    JSONObject obj = new JSONObject();

                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Combo rows always send quantity 1, with unitPrice copied from amounts; a row
                    // with amounts 99 goes out as qty 1, unitPrice 99, amounts 99.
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
                    // The request key is schemaId while the value comes from getSchemeId.
                    obj.put("schemaId", rd.getSchemeId());
                    jsonArrays5.put(obj);
                }
                if (comboLists.size() != 0) {
                    obj5.put("addDetails", jsonArrays5);
                    obj1.put("mbpackDetails", obj5);
                }

                JSONObject obj6 = new JSONObject();
                JSONArray jsonArrays6 = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    JSONObject obj = new JSONObject();

                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    // Installment rows have a fixed quantity of 1 and send settleAmounts and
                    // commRate but no unitPrice or amounts.
                    obj.put("qty", 1);

                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("commRate", rd.getCommRate());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());

                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    jsonArrays6.put(obj);
                }
                if (installmentLists.size() != 0) {
                    obj6.put("addDetails", jsonArrays6);
                    obj1.put("stageDetails", obj6);
                }

                JSONObject obj7 = new JSONObject();
                JSONArray jsonArrays7 = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    JSONObject obj = new JSONObject();

                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Assurance rows are also fixed at quantity 1, and each one repeats the
                    // current user as createrId.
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
                    jsonArrays7.put(obj);
                }
                if (assuranceLists.size() != 0) {
                    obj7.put("addDetails", jsonArrays7);
                    obj1.put("assuranceDetails", obj7);
                }


                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();

                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailOrder/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // Same transport call as the approve request; parse failures fall through to the
                // catch and return false.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // The saved bill's head is read from returndata.data through Gson; if any part
                    // of that path is missing, an exception is thrown, the result is false and
                    // billId is not updated.
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    BillReturnData billReturnData = GsonUtils.gsonToBean(obj.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = billReturnData.getHead();
                    // These are written on the background thread; AsyncTask makes doInBackground's
                    // writes visible to onPostExecute, which reads them next.
                    billId = headBean.getBillId();
                    billType = headBean.getBillType();
                    flowName = headBean.getFlowName();
                    auditStatus = headBean.getAuditStatus();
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
            loadingDialog.dismiss();
            if (success) {
                // hasPermission is set before the branch so that any dialog shown below already
                // sees it.
                if (1 == MainActivity.isSystem) hasPermission = true;
                // Only audit status -1, 3 or 4 starts an approval step, and any other value goes
                // straight to the success dialog. For example, status 3 with any other flow name,
                // including null, runs BillApproveTask, while status 3 with the free-approval flow
                // name opens the free-audit dialog.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "零售单提交成功！", Toast.LENGTH_SHORT);
                    if (!"自由审批".equals(flowName)) {
                        // Runs only after a successful save, so billId and billType hold this
                        // bill; null free-approval values leave both keys out of the request.
                        new BillApproveTask(null, null).execute();
                    } else showFreeAuditDialog();
                } else showSucceededDialog2();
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
