/*
 * Lets the user edit an existing retail order: the activity holds the member header fields, four
 * lists of detail rows (products, packages, installments, assurance) and, for each, a list of ids
 * of rows removed from the order. QueryImeiTask looks up one serial number on the server and fills
 * the matching product row inside llyt_products. CheckBeforeSaveTask reads the form, turns each
 * category into add, update and delete arrays, and posts the whole order to a server check. The
 * returned flag then decides whether CommitTask starts at once, a ClearDialog asks the user to
 * confirm, or the server message is shown. Both tasks share activity state, mainly isScan,
 * loadingDialog2 and sex, and they run their network calls in doInBackground and touch views only
 * in the pre and post callbacks.
 */
package com.dalvetra.salesassistant.activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the listener type for ClearDialog, which CheckBeforeSaveTask shows when the
 * server check returns flag 1.
 */
public class OrderModifyActivity2 extends BaseActivity
        implements ClearDialog.OnExecuteListener {
    /**
     * Id of the order being modified; sent as the head "id" so the server check knows which order
     * this is.
     */
    private String id;
    /**
     * Loading dialog owned by the activity for scan lookups; when isScan is true, QueryImeiTask
     * dismisses it and sets it to null, so whoever sets isScan must have shown it first.
     */
    private LoadingDialog loadingDialog2;
    /**
     * Chooses which loading dialog QueryImeiTask uses; onPostExecute always sets it back to false,
     * so each later lookup uses the task's own dialog unless a caller sets it again.
     */
    private boolean isScan;
    private TextView tv_card_type; // 卡类型
    /**
     * Order-level remark, sent unchanged as the head "remark".
     */
    private String headRemark;
    /**
     * Sent unchanged as the head "memberId"; the check task never reads it from a view.
     */
    private String memberId; // 会员id
    private String memberName; // 会员名称
    private LinearLayout llyt_products; // 商品list
    /**
     * Rows with an empty id are sent as additions and rows with an id as updates, so a row created
     * on this screen must keep its id empty until the order is saved.
     */
    private List<RetailDetail> productLists; // 商品list
    private List<RetailDetail> comboLists; // 套餐
    private List<RetailDetail> installmentLists; // 分期购
    private List<RetailDetail> assuranceLists; // 保障
    private EditText et_card_no; // 会员卡号
    private RadioGroup rdg_sex; // 性别
    /**
     * -1 means no sex chosen, and then the head omits "sex"; once a button has been checked the
     * value stays, because onPreExecute only overwrites it when one of the two buttons is checked.
     */
    private int sex = -1;
    /**
     * Holds the card type id next to the visible name in tv_card_type; both are sent only when
     * BaseTools.isOldErp() is false.
     */
    private TextView tv_card_typeId;
    private TextView tv_birthday;
    private EditText et_idcard; // 身份证号
    private EditText et_phone; // 电话
    private EditText et_use_points; // 本次消耗积分
    /**
     * Sent unchanged as the head "businessDate"; the serial lookup sends the current date instead.
     */
    private String businessDate;
    /**
     * Sent as the head "mobilePhone" next to "phone", which is read from et_phone at check time.
     */
    private String mobilePhone;

    /**
     * Ids of rows removed from the order, one list per category; each string becomes one {"id":
     * ...} object in that category's delDetails.
     */
    private List<String> productDelLists = new ArrayList<>();
    private List<String> comboDelLists = new ArrayList<>();
    private List<String> installmentDelLists = new ArrayList<>();
    private List<String> assuranceDelLists = new ArrayList<>();

    /**
     * Looks up one serial number and writes the result into the product row at position index of
     * llyt_products, so that row must still exist at that position when the result arrives.
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String imei;
        private String mResultMsg;
        private ImeiInfo imeiInfo;
        private int index;

        public QueryImeiTask(int index, String imei) {
            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isScan) {
                loadingDialog = new LoadingDialog();
                loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1=new JSONObject();
                obj1.put("reportCode","FromAndroid");
                obj1.put("businessDate",FormatUtils.getCurrentDate("yyyy-MM-dd"));
                obj1.put("imei",imei);
                obj1.put("queryTag",0);

                JSONObject obj3=new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                // Blocking call, allowed here because doInBackground runs off the UI thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnData = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");
                    // Every element is parsed but each one overwrites imeiInfo, so only the last
                    // survives: with three matches the row is filled from the third.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            imeiInfo = GsonUtils.gsonToBean(obj.toString(), ImeiInfo.class);
                        }
                    }
                    // A true result with imeiInfo still null tells onPostExecute that the serial
                    // was not found.
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismisses whichever dialog onPreExecute chose; the null and isShowing checks let a
            // scan lookup finish even if loadingDialog2 was never shown or is already gone.
            if (isScan) {
                if (loadingDialog2 != null && loadingDialog2.getDialog() != null
                        && loadingDialog2.getDialog().isShowing()) {
                    loadingDialog2.dismiss();
                    loadingDialog2 = null;
                }
            } else {
                loadingDialog.dismiss();
            }
            isScan = false;
            // The row views are found by position inside llyt_products each time, so the result
            // goes to the row that was at index when the task was created.
            View childView = llyt_products.getChildAt(index);
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            // Three outcomes: a match fills the row and locks the product picker; a 200 reply with
            // no match clears the row, resets qty to 1 and unlocks the picker; a failure unlocks
            // the picker and shows the server message or a generic error.
            if (success) {
                if (imeiInfo != null) {
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_qty.setText(imeiInfo.getQty() + "");
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());

                    // With the product fixed by the serial, the picker is disabled so the product
                    // can only change by entering another serial.
                    tv_product.setEnabled(false);
                    et_imei.setEnabled(true);
                    et_imei.setHint(getString(R.string.hint_input_imei));
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Clears everything except the serial the user typed, and sets quantity back
                    // to the default 1 so the row can be filled again by hand.
                    tv_product.setText(null);
                    tv_productId.setText(null);
                    et_price.setText(null);
                    et_qty.setText("1");
                    tv_amount.setText(null);
                    tv_warehouse.setText(null);
                    tv_warehouseId.setText(null);

                    tv_product.setEnabled(true);
                    if (!et_imei.isEnabled()) {
                        et_imei.setEnabled(true);
                        et_imei.setHint(getString(R.string.hint_input_imei));
                    }
                }
            } else {
                tv_product.setEnabled(true);
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // A server message that contains the not-found text also clears the serial
                    // field so the user can enter it again; any other message leaves the serial as
                    // typed.
                    if (mResultMsg.contains("串号不存在")) {
                        et_imei.setText(null);
                        if (et_imei.isEnabled()) {
                            et_imei.setEnabled(true);
                            et_imei.setHint(getString(R.string.hint_input_imei));
                        }
                    }
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sends the edited order to the server's pre-save check; the server's answer decides whether
     * saving goes ahead, needs confirmation, or is stopped with a message.
     */
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String phone;
        private String cardNo;
        private String cardTypeId;
        private String cardTypeName;
        private String idcard;
        private int flag;
        private String mResultMsg;
        private String consumePoints;
        private String msg;
        private String birthday;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                sex = 0;
            }
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            consumePoints = et_use_points.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                // head
                JSONObject obj1=new JSONObject();
                obj1.put("reportCode","FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("id", id);
                obj4.put("businessDate", businessDate);
                obj4.put("createrId", MainActivity.userId);
                obj4.put("companyId", MainActivity.companyId);
                obj4.put("name", memberName);
                obj4.put("mobilePhone", mobilePhone);
                obj4.put("memberId", memberId);
                obj4.put("consumePoints", consumePoints);
                obj4.put("remark", headRemark);
                obj4.put("cardNo", cardNo);
                // Leaves "sex" out of the head when no button has been chosen on any check so far.
                if (sex != -1) {
                    obj4.put("sex", sex);
                }
                obj4.put("birthday", birthday);
                // The card type fields are sent only when BaseTools.isOldErp() is false.
                if (!BaseTools.isOldErp()) {
                    obj4.put("cardTypeId", cardTypeId);
                    obj4.put("cardTypeName", cardTypeName);
                }
                obj4.put("idcard", idcard);
                obj4.put("phone", phone);
                obj1.put("head",obj4);

                JSONObject obj2 = new JSONObject();
                JSONArray addDetails = new JSONArray();
                JSONArray updateDetails = new JSONArray();
                JSONArray delDetails = new JSONArray();
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj = new JSONObject();
                    obj.put("id", childId);
                    obj.put("imei", rd.getImei());
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("qty", rd.getQty());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // When BaseTools.isOldErp() is true, only row 0 carries salesId and salesName
                    // and no row carries warehouse or second-salesperson fields; otherwise every
                    // row carries all of them.
                    if (BaseTools.isOldErp()) {
                        if (i == 0) { //旧版 只存入第一个商品业务员
                            obj.put("salesId", rd.getSalesId());
                            obj.put("salesName", rd.getSalesName());
                        }
                    } else {
                        obj.put("warehouseId", rd.getWarehouseId());
                        obj.put("warehouseName", rd.getWarehouseName());
                        obj.put("salesId", rd.getSalesId());
                        obj.put("salesName", rd.getSalesName());
                        obj.put("salesId2", rd.getSalesId2());
                        obj.put("salesName2", rd.getSalesName2());
                    }
                    obj.put("remark", rd.getRemark());
                    // The add or update choice rests only on whether the row already has an id.
                    if (TextUtils.isEmpty(childId)) {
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
                // Empty arrays are left out, but productDetails is always sent, as an empty object
                // when nothing changed.
                if (addDetails.length() != 0) obj2.put("addDetails", addDetails);
                if (updateDetails.length() != 0) obj2.put("updateDetails", updateDetails);
                if (delDetails.length() != 0) obj2.put("delDetails", delDetails);
                obj1.put("productDetails",obj2);

                JSONObject obj5=new JSONObject();

                JSONArray addDetailsCombo = new JSONArray();
                JSONArray updateDetailsCombo = new JSONArray();
                JSONArray delDetailsCombo = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj=new JSONObject();
                    obj.put("id", childId);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Package rows always send qty 1 and use amounts as the unit price, so a
                    // package priced 99 goes out with unitPrice 99, amounts 99 and qty 1.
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
                    if (TextUtils.isEmpty(childId)) {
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
                if (addDetailsCombo.length() != 0) obj5.put("addDetails", addDetailsCombo);
                if (updateDetailsCombo.length() != 0)
                    obj5.put("updateDetails", updateDetailsCombo);
                if (delDetailsCombo.length() != 0) obj5.put("delDetails", delDetailsCombo);
                obj1.put("mbpackDetails",obj5);


                JSONObject obj6=new JSONObject();

                JSONArray addDetailsInstallment = new JSONArray();
                JSONArray updateDetailsInstallment = new JSONArray();
                JSONArray delDetailsInstallment = new JSONArray();
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj=new JSONObject();
                    obj.put("id", childId);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    // Installment rows send settleAmounts but no unitPrice or amounts, only a
                    // fixed qty of 1.
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("qty", 1);
                    obj.put("keyPhone", rd.getKeyPhone());
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    if (TextUtils.isEmpty(childId)) {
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
                if (addDetailsInstallment.length() != 0)
                    obj6.put("addDetails", addDetailsInstallment);
                if (updateDetailsInstallment.length() != 0)
                    obj6.put("updateDetails", updateDetailsInstallment);
                if (delDetailsInstallment.length() != 0)
                    obj6.put("delDetails", delDetailsInstallment);
                obj1.put("stageDetails",obj6);

                JSONObject obj7=new JSONObject();
                JSONArray addDetailsAssurance = new JSONArray();
                JSONArray updateDetailsAssurance = new JSONArray();
                JSONArray delDetailsAssurance = new JSONArray();
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    String childId = rd.getId();
                    JSONObject obj=new JSONObject();
                    obj.put("id", childId);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("qty", 1);
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("settleAmounts", rd.getSettleAmounts());
                    obj.put("keyPhone", rd.getKeyPhone());
                    // Only assurance rows carry createrId, taken from the logged-in user just as
                    // in the head.
                    obj.put("createrId", MainActivity.userId);
                    obj.put("relevanceImei", rd.getRelevanceImei());
                    obj.put("salesId", rd.getSalesId());
                    obj.put("salesName", rd.getSalesName());
                    obj.put("salesId2", rd.getSalesId2());
                    obj.put("salesName2", rd.getSalesName2());
                    obj.put("remark", rd.getRemark());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    if (TextUtils.isEmpty(childId)) {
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
                if (addDetailsAssurance.length() != 0)
                    obj7.put("addDetails", addDetailsAssurance);
                if (updateDetailsAssurance.length() != 0)
                    obj7.put("updateDetails", updateDetailsAssurance);
                if (delDetailsAssurance.length() != 0)
                    obj7.put("delDetails", delDetailsAssurance);
                obj1.put("assuranceDetails",obj7);

                // Same sysparams block as the serial lookup, built from the login values held by
                // MainActivity.
                JSONObject obj3=new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0=new JSONObject();
                obj0.put("data",obj1);

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","retailOrder/checkBeforeSave");
                jsonObject.put("bizparams",obj0);
                jsonObject.put("sysparams",obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // When BaseTools.isOldErp() is false, a 200 reply must contain data.flag, or
                // getInt throws and the task returns false; on the old ERP flag keeps its default
                // 0, so the order goes straight to CommitTask.
                if (resultCode == 200) {
                    if (!BaseTools.isOldErp()) {
                        JSONObject returnData = json.getJSONObject("returndata");
                        JSONObject obj = returnData.getJSONObject("data");
                        if (obj.has("msg")) {
                            msg = obj.getString("msg");
                        }
                        flag = obj.getInt("flag");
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
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                if (flag == 0) {
                    new CommitTask().execute();
                } else if (flag == 1) {
                    ClearDialog clearDialog = ClearDialog.newInstance(4, getString(R.string.dialog_prompt), msg);
                    clearDialog.setNegativeButtonText("返回修改");
                    clearDialog.setPositiveButtonText("继续保存");
                    clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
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
}
