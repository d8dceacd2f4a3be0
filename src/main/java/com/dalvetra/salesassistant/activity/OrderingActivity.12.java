/*
 * Builds a retail order from the form and sends it to the server in two steps. QueryImeiTask looks
 * up a scanned serial for one product row in llyt_products and fills that row from the reply. It
 * also takes the company from the reply; after the first lookup that returns one, later lookups
 * are limited to that company. CheckBeforeSaveTask reads the form fields and serialises the header
 * fields plus the four detail lists into a pre-save check. Depending on the returned flag, it
 * starts CommitTask, asks for confirmation through a ClearDialog, or shows the server's message.
 * Both tasks wrap their payload as requrl, bizparams.data and sysparams, and post it with
 * OkHttpUtils.post(1, ...).
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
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
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Only overwritten when one of the two sex buttons is checked, so it keeps its last value
     * across later checks; while it is -1 the "sex" key is left out of the request head.
     */
    private int sex = -1;//1男0女
    /**
     * While true, serial lookups send no companyId, so the search is not limited to one company;
     * set to false only after a lookup returns a non-null company id.
     */
    private boolean isFirstScan = true;
    private EditText et_phone, et_card_no, et_use_points, et_idcard, et_couponCode;
    private TextView tv_birthday;
    private RadioGroup rdg_sex;
    private TextView tv_card_type, tv_card_typeId, tv_company;
    private CheckBox cb_company;
    private LinearLayout llyt_products;

    /**
     * Serialised into productDetails, mbpackDetails, stageDetails and assuranceDetails; all four
     * must be non-null before a check runs, because size() is called on each.
     */
    private List<RetailDetail> productLists;
    private List<RetailDetail> comboLists;
    private List<RetailDetail> installmentLists;
    private List<RetailDetail> assuranceLists;

    /**
     * Copied unchanged into the request head; org.json drops a key whose value is put as null, so
     * any of these left null is simply absent from the request.
     */
    private String businessDate;
    private String companyId;
    private String companyCCId;
    private String memberId;
    private String memberName;
    private String mobilePhone;
    private String headRemark;
    private String labelIds;
    private String labelNames;
    private String retailWayId;
    private String retailWayName;
    private String presetBillId;
    private String guiderName;
    private String guiderPhone;
    private String vipFlag;
    private int scoreVerify;

    /**
     * Runs the server pre-save check; the reply's flag picks the next step: 0 commits, 1 asks the
     * user to confirm, anything else shows the server message.
     */
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String phone;
        private String cardNo;
        private String birthday;
        private String cardTypeId;
        private String cardTypeName;
        private String couponCode;
        private String idcard;
        private String consumePoints;
        //返回数据
        private String msg;
        private int flag;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // Form values are read here, on the UI thread, because doInBackground runs on a worker
            // thread. Spaces are stripped from phone, card, birthday, card type and id fields,
            // while points and coupon code are sent exactly as typed.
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
            couponCode = et_couponCode.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Cancellation is checked only once, before the request is built; a cancel after this
            // point does not stop the network call.
            if (isCancelled()) {
                return result;
            }
            try {
                //data参数
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");

                //head
                JSONObject head = new JSONObject();
                head.put("businessDate", businessDate);
                head.put("createrId", MainActivity.userId);
                head.put("companyId", companyId);
                head.put("name", memberName);
                head.put("mobilePhone", mobilePhone);
                head.put("memberId", memberId);
                // Sent as the raw text of the points field, so an empty field gives an empty
                // string, not zero.
                head.put("consumePoints", consumePoints);
                head.put("remark", headRemark);
                head.put("cardNo", cardNo);
                // Omitted rather than sent as -1 when no sex was ever chosen.
                if (sex != -1) {
                    head.put("sex", sex);
                }
                head.put("birthday", birthday);
                head.put("cardTypeId", cardTypeId);
                head.put("cardTypeName", cardTypeName);
                head.put("idcard", idcard);
                head.put("phone", phone);
                head.put("companyCCId", companyCCId);
                head.put("labelIds", labelIds);
                head.put("labelNames", labelNames);
                head.put("retailWayName", retailWayName);
                head.put("retailWayId", retailWayId);
                head.put("presetBillId", presetBillId);
                head.put("guiderName",guiderName);
                head.put("guiderPhone",guiderPhone);
                // The key is spelled "vipflag" in lower case, unlike the field name.
                head.put("vipflag",vipFlag);
                head.put("couponCode",couponCode);
                head.put("scoreVerify",scoreVerify);
                data.put("head", head);

                //productDetails
                JSONObject productDetails = new JSONObject();
                JSONArray addDetails = new JSONArray();
                // Each product row sends its own imei, price, quantity and amount, plus warehouse
                // and up to two salespeople.
                for (int i = 0; i < productLists.size(); i++) {
                    RetailDetail rd = productLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("imei", rd.getImei());
                    jo.put("unitPrice", rd.getUnitPrice());
                    jo.put("qty", rd.getQty());
                    jo.put("amounts", rd.getAmounts());
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("warehouseId", rd.getWarehouseId());
                    jo.put("warehouseName", rd.getWarehouseName());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    jo.put("productMark", rd.getProductMark());
                    addDetails.put(jo);
                }
                // A section is attached only when its list has entries; an empty list leaves the
                // whole section out instead of sending an empty addDetails array.
                if (productLists.size() != 0) {
                    productDetails.put("addDetails", addDetails);
                    data.put("productDetails", productDetails);
                }

                //mbpackDetails
                JSONObject mbpackDetails = new JSONObject();
                JSONArray addDetails2 = new JSONArray();
                // Combo lines always send qty 1 and reuse amounts as unitPrice, so price times
                // quantity always equals amounts; for example, amounts 99 gives unitPrice 99 and
                // qty 1.
                for (int i = 0; i < comboLists.size(); i++) {
                    RetailDetail rd = comboLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("qty", 1);
                    jo.put("unitPrice", rd.getAmounts());
                    jo.put("amounts", rd.getAmounts());
                    jo.put("settleAmounts", rd.getSettleAmounts());
                    jo.put("point", rd.getPoint());
                    jo.put("keyPhone", rd.getKeyPhone());
                    jo.put("mbpackCustTypeName", rd.getMbpackCustTypeName());
                    jo.put("mbpackCustTypeId", rd.getMbpackCustTypeId());
                    jo.put("openningDate", rd.getOpenningDate());
                    jo.put("endingDate", rd.getEndingDate());
                    jo.put("ccTypeId", rd.getCcTypeId());
                    jo.put("ccTypeName", rd.getCcTypeName());
                    jo.put("supplierCustId", rd.getSupplierCustId());
                    jo.put("supplierCustName", rd.getSupplierCustName());
                    jo.put("relevanceImei", rd.getRelevanceImei());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    jo.put("policyProductId",rd.getPolicyProductId());
                    // The request key is "schemaId", filled from getSchemeId().
                    jo.put("schemaId",rd.getSchemeId());
                    addDetails2.put(jo);
                }
                if (comboLists.size() != 0) {
                    mbpackDetails.put("addDetails", addDetails2);
                    data.put("mbpackDetails", mbpackDetails);
                }

                //stageDetails
                JSONObject stageDetails = new JSONObject();
                JSONArray agemeArray = new JSONArray();
                // Installment lines send qty 1 with settleAmounts and commRate only; no unitPrice
                // or amounts are included.
                for (int i = 0; i < installmentLists.size(); i++) {
                    RetailDetail rd = installmentLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("settleAmounts", rd.getSettleAmounts());
                    jo.put("qty", 1);
                    jo.put("keyPhone", rd.getKeyPhone());
                    jo.put("commRate", rd.getCommRate());
                    jo.put("relevanceImei", rd.getRelevanceImei());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    agemeArray.put(jo);
                }
                if (installmentLists.size() != 0) {
                    stageDetails.put("addDetails", agemeArray);
                    data.put("stageDetails", stageDetails);
                }

                //assuranceDetails
                JSONObject assuranceDetails = new JSONObject();
                JSONArray insuranceArray = new JSONArray();
                // Assurance lines fix qty at 1 but keep the item's own unitPrice and amounts, and
                // repeat the creating user id on every line.
                for (int i = 0; i < assuranceLists.size(); i++) {
                    RetailDetail rd = assuranceLists.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("productId", rd.getProductId());
                    jo.put("productFullName", rd.getProductFullName());
                    jo.put("qty", 1);
                    jo.put("unitPrice", rd.getUnitPrice());
                    jo.put("amounts", rd.getAmounts());
                    jo.put("settleAmounts", rd.getSettleAmounts());
                    jo.put("keyPhone", rd.getKeyPhone());
                    jo.put("createrId", MainActivity.userId);
                    jo.put("relevanceImei", rd.getRelevanceImei());
                    jo.put("salesId", rd.getSalesId());
                    jo.put("salesName", rd.getSalesName());
                    jo.put("salesId2", rd.getSalesId2());
                    jo.put("salesName2", rd.getSalesName2());
                    jo.put("remark",rd.getRemark());
                    jo.put("policyProductId",rd.getPolicyProductId());
                    insuranceArray.put(jo);
                }
                if (assuranceLists.size() != 0) {
                    assuranceDetails.put("addDetails", insuranceArray);
                    data.put("assuranceDetails", assuranceDetails);
                }

                //sysparams
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                //bizParams
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject request = new JSONObject();
                request.put("requrl", "retailOrder/checkBeforeSave");
                request.put("bizparams", bizparams);
                request.put("sysparams", sysParams);

                // Blocking network call, allowed here because it runs off the UI thread. A failed
                // request, a reply that is not JSON or a missing key throws into the catch below.
                // The task then returns false with mResultMsg still empty, which produces the
                // generic error toast.
                String json = OkHttpUtils.post(1, request.toString());
                JSONObject jsonObject = new JSONObject(json);
                // Only resultcode 200 counts as success; any other code carries the server's
                // resultmsg back to the UI.
                int resultcode = jsonObject.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject returndata = jsonObject.getJSONObject("returndata");
                    JSONObject datas = returndata.getJSONObject("data");
                    // msg is optional in the reply, but flag is required; getInt throws when flag
                    // is missing, so result stays false.
                    if (datas.has("msg")) {
                        msg = datas.getString("msg");
                    }
                    flag = datas.getInt("flag");
                    result = true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The loading dialog is dismissed before any branch, so it never stays on screen over
            // the dialogs or toasts shown below.
            loadingDialog.dismiss();
            if (result) {
                // flag 0 means the check passed, so the commit starts at once without asking the
                // user.
                if (flag == 0) {
                    new CommitTask().execute();
                } else if (flag == 1) {
                    // flag 1 shows the server's msg in a ClearDialog with type 4 and two buttons,
                    // "back to edit" and "continue saving"; the activity receives the user's
                    // choice as the dialog's OnExecuteListener.
                    ClearDialog clearDialog = ClearDialog.newInstance(4,
                            getString(R.string.dialog_prompt),
                            msg);
                    clearDialog.setNegativeButtonText("返回修改");
                    clearDialog.setPositiveButtonText("继续保存");
                    clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                } else {
                    // Any other flag only displays msg, which is null when the server omitted it.
                    BaseTools.showToastCenter(getApplicationContext(), msg, Toast.LENGTH_LONG);
                }
            } else {
                // An empty mResultMsg means an exception, not a server refusal, so a generic short
                // toast is shown; otherwise the server text is shown for longer.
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
     * Looks up one serial and writes the first-found product data into the product row at position
     * index of llyt_products.
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private int index;
        private String mResultMsg;
        private ImeiInfo imeiInfo;
        private String imei;

        /**
         * index is the row's position in llyt_products when the task was created; the result is
         * written to whatever child is at that position when the reply arrives.
         */
        QueryImeiTask(int index, String imei) {
            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                //data参数
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // The lookup date is always today's device date in yyyy-MM-dd form, not the
                // order's businessDate field.
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                data.put("imei", imei);
                data.put("queryTag", 0);
                data.put("fromTag", 3);
                // After a scan has fixed the company, every later lookup is scoped to companyId.
                if(!isFirstScan){
                    data.put("companyId",companyId);
                }

                //sysparams
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                //bizparams
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jo = new JSONObject();
                jo.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jo.put("bizparams", bizparams);
                jo.put("sysparams", sysParams);

                String json = OkHttpUtils.post(1, jo.toString());
                JSONObject jsonObject = new JSONObject(json);
                int resultcode = jsonObject.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject returndata = jsonObject.getJSONObject("returndata");

                    JSONArray datasArr = returndata.getJSONArray("data");
                    // An empty data array still counts as success with imeiInfo left null, which
                    // onPostExecute reports as "serial does not exist" and uses to reset the row.
                    if (datasArr == null || datasArr.length() == 0) {
                        return true;
                    }
                    // Each element overwrites imeiInfo, so only the last entry is kept; with three
                    // matches, the third one fills the row.
                    for (int i = 0; i < datasArr.length(); i++) {
                        JSONObject datas = datasArr.getJSONObject(i);
                        String obj = datas.toString();
                        imeiInfo = GsonUtils.gsonToBean(obj, ImeiInfo.class);
                    }
                    result = true;
                } else {
                    mResultMsg = jsonObject.getString("resultmsg");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Guarded because the dialog may already be gone by the time the reply arrives.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // getChildAt returns null for an index out of range; in that case nothing is updated
            // and no message is shown, even on failure.
            View view = llyt_products.getChildAt(index);
            if (view != null) {
                EditText et_imei = view.findViewById(R.id.item_ordering_product_tv_imei);
                TextView tv_product = view.findViewById(R.id.item_ordering_product_tv_product);
                TextView tv_productId = view.findViewById(R.id.item_ordering_product_tv_product_id);
                EditText et_price = view.findViewById(R.id.item_ordering_product_et_price);
                EditText et_qty = view.findViewById(R.id.item_ordering_product_et_qty);
                TextView tv_amount = view.findViewById(R.id.item_ordering_product_tv_amount);
                TextView tv_warehouse = view.findViewById(R.id.item_ordering_product_tv_warehouse);
                TextView tv_warehouseId = view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
                TextView tv_mark = view.findViewById(R.id.item_ordering_product_tv_product_mark);
                TextView tv_imeiStatus = view.findViewById(R.id.item_ordering_product_tv_imei_status);

                if (result) {
                    if (imeiInfo != null) {
                        et_imei.setText(imeiInfo.getImei());
                        tv_product.setText(imeiInfo.getProductFullName());
                        tv_productId.setText(imeiInfo.getProductId());
                        // The price is formatted through ArithUtils.format4 with 2 as its first
                        // argument before it fills the editable price field.
                        et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                        et_qty.setText("" + imeiInfo.getQty());
                        tv_warehouse.setText(imeiInfo.getWarehouseName());
                        tv_warehouseId.setText(imeiInfo.getWarehouseId());
                        tv_mark.setText(BaseTools.getStringProductMark(imeiInfo.getProductMark()));
                        tv_imeiStatus.setText(imeiInfo.getImeiStatusName());
                        // The product is now set by the serial, so manual product choice is
                        // disabled while the serial field stays editable.
                        tv_product.setEnabled(false);
                        et_imei.setEnabled(true);
                        et_imei.setHint(getString(R.string.hint_input_imei));
                        // companyId takes the returned value even when it is null. Only a non-null
                        // id ends first-scan mode and swaps the company checkbox for a fixed
                        // company label.
                        companyId = imeiInfo.getCompanyId();
                        if(imeiInfo.getCompanyId()!=null){
                            isFirstScan = false;
                            String name = imeiInfo.getCompanyName();
                            cb_company.setText(name);
                            tv_company.setText(name);
                            cb_company.setVisibility(View.GONE);
                            tv_company.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // No match was found, so the row is reset to a blank main product: qty
                        // "1", mark "主商品", and the product picker enabled again.
                        Toast toast = Toast.makeText(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        et_imei.setText(null);
                        tv_product.setText(null);
                        tv_productId.setText(null);
                        et_price.setText(null);
                        et_qty.setText("1");
                        tv_amount.setText(null);
                        tv_warehouse.setText(null);
                        tv_warehouseId.setText(null);
                        tv_product.setEnabled(true);
                        tv_mark.setText("主商品");
                        tv_imeiStatus.setText(null);
                        // The serial field is re-enabled and its hint restored only if it was
                        // disabled, so an already enabled field is left alone.
                        if (!et_imei.isEnabled()) {
                            et_imei.setEnabled(true);
                            et_imei.setHint(getString(R.string.hint_input_imei));
                        }
                    }
                } else {
                    // On failure, manual product choice is always allowed again. The serial text
                    // is cleared only when the server message says the serial does not exist; any
                    // other message keeps what was typed.
                    tv_product.setEnabled(true);
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                    } else {
                        if (mResultMsg.contains("串号不存在")) {
                            et_imei.setText(null);
                            if (!et_imei.isEnabled()) {
                                et_imei.setEnabled(true);
                                et_imei.setHint(getString(R.string.hint_input_imei));
                            }
                        }
                        BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        /**
         * Does nothing on cancel; onPostExecute is not called for a cancelled task, so the row is
         * left unchanged.
         */
        @Override
        protected void onCancelled() {
        }
    }

}
