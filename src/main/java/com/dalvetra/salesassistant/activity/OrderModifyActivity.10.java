/*
 * Loads an existing retail order into this edit form and then hands it on for payment, through a
 * chain of background requests. Every request posts the same JSON envelope: requrl, bizparams.data
 * and sysparams, with the session values read from MainActivity. The field-configuration task runs
 * first. Only when it returns a non-empty map does it apply the display and edit flags and start
 * the order task, which copies the bill head into the form, adds rows for each detail list and
 * then totals them. The serial-number lookup narrows a typed fragment to one match, and the menu
 * task checks for the payment menu before opening the receipt screen and closing this one.
 */
package com.dalvetra.salesassistant.activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below hold both the form widgets and the order head values. The tasks fill these
 * values in, and the menu task later forwards some of them to the receipt screen.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    private EditText et_memberMobile;
    private TextView tv_card_type;
    private EditText et_idcard;
    private RadioButton rbtn_woman;
    private TextView tv_total_points;
    private TextView tv_company;
    private TextView tv_jobNumber;
    private TextView tv_retailWay;
    private TextView tv_totalMoney;
    private EditText et_headRemark;
    private TextView tv_current_points;
    private EditText et_use_points;
    private EditText et_phone;
    private EditText et_couponCode;
    private EditText et_memberName;
    private RadioButton rbtn_man;
    private TextView tv_card_typeId;
    private EditText et_card_no;
    private TextView tv_birthday;
    private CheckBox cb_product;
    /**
     * Identifies the bill that OrderInfoTask loads and that AllMenuTask forwards. AllMenuTask
     * stops with a toast instead of navigating when this is empty.
     */
    private String billId;
    /**
     * Record id of the order head, copied from the loaded bill.
     */
    private String id;
    private String retailWayId;
    private String retailWayName;
    /**
     * Member id taken from the loaded order head.
     */
    private String memberId;
    private String vipFlag;
    private String ccId;
    /**
     * Starts as the company of the loaded order head. It is overwritten by any serial-number
     * lookup item that carries a companyId. Later lookups send it once isFirstScan is false, and
     * it is forwarded to the receipt screen.
     */
    private String companyId;
    private String companyCCId;
    private String guiderName;
    private String guiderPhone;
    private int sex = -1;
    /**
     * Copied from the order head and passed unchanged to the receipt screen as an extra.
     */
    private int scoreVerify;
    /**
     * Stays true until a lookup returns at least one serial number. While it is true the lookup
     * request leaves out companyId, so the query is not limited by company.
     */
    private boolean isFirstScan = true;
    /**
     * Configuration keyed by field type, second type and field name joined together. It stays null
     * until BillFieldConfigInfoTask gets a 200 response.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;
    /**
     * Set once the menu list has been fetched successfully, whether or not the payment entry was
     * found.
     */
    private boolean isVerified;
    /**
     * Becomes true when the menu list contains the payment entry. Nothing in these tasks sets it
     * back to false.
     */
    private boolean hasPermission;
    /**
     * Closed before moving to the receipt screen so it does not stay attached to a finishing
     * activity.
     */
    private Dialog successDialog;
    /**
     * The raw member mobile number. The on-screen field holds a starred copy, so this unmasked
     * value is what goes to the receipt screen.
     */
    private String mobilePhone2;

    /**
     * First step of the screen: fetches the retail-order field configuration, stores it in
     * listConfigs, and on success applies it to the form and starts loading the order.
     */
    private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;

        /**
         * The loading dialog stays up from here until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The menuUrl and reportCode select the retail-order configuration. Session values go
            // in sysparams, as in every other request here.
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("menuUrl", "web/retail/retailOrder.jsp?type=RETAIL_ORDER");

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "billFieldConfig/queryGrid");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // A network failure, non-JSON body or missing key throws into the catch. The task
                // then returns false with mResultMsg unset, so the user sees the generic
                // request-error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject resultData = json.getJSONObject("returndata");
                    JSONArray jsonArray = resultData.getJSONArray("data");

                    // A fresh map replaces any earlier configuration each time a 200 response
                    // arrives.
                    listConfigs = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        BillFieldConfig config = GsonUtils.gsonToBean(item.toString(), BillFieldConfig.class);

                        // A system-fixed setting forces its flag on. When displayIsSystem is 1 and
                        // displayTag is 0, displayTag becomes 1. The required and edit flags below
                        // follow the same rule, so a config with all three system markers ends up
                        // displayed, required and editable.
                        if (config.getDisplayIsSystem() == 1 && config.getDisplayTag() == 0) {
                            config.setDisplayTag(1);
                        }

                        if (config.getRequiredIsSystem() == 1 && config.getRequiredTag() == 0) {
                            config.setRequiredTag(1);
                        }

                        if (config.getEditIsSystem() == 1 && config.getEditTag() == 0) {
                            config.setEditTag(1);
                        }

                        // Concatenating with an empty string turns each type into text. This lets
                        // the three parts join into a single string key.
                        String fieldType = "" + config.getFieldType();
                        String fieldSecondType = "" + config.getFieldSecondType();

                        // Parts are joined with no separator. Field type 1, second type 2 and name
                        // memberName give the key 12memberName. Two configs that produce the same
                        // string keep only the later one.
                        String key = fieldType + fieldSecondType + config.getFieldName();//用三个字段作为key
                        listConfigs.put(key, config);
                    }
                    return true;
                } else {
                    // A non-200 result carries a server message, which onPostExecute shows as a
                    // long toast.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            // The dialog is dismissed on both outcomes, and the reference is cleared because this
            // task shows it only once.
            loadingDialog.dismiss();
            loadingDialog = null;
            if (b) {
                // An empty configuration ends the chain here. The order is never requested and the
                // form stays unfilled.
                if (listConfigs != null && !listConfigs.isEmpty()) {
                    for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                        String key = entry.getKey();
                        BillFieldConfig config = entry.getValue();
                        int displayTag = config.getDisplayTag();
                        int editTag = config.getEditTag();
                        // Each entry is applied by its combined key together with its resolved
                        // display and edit tags.
                        setVisibleAndEditStatus(key, displayTag, editTag);
                    }

                    // These two calls run after every per-field update and before the order
                    // request starts.
                    setMemberInfoVisibility();
                    setBaseInfoVisibility();

                    // Starting the order load from here keeps it behind the configuration pass, so
                    // the loaded values land in a form whose fields have already been configured.
                    new OrderInfoTask().execute();
                } else {
                    Toast.makeText(OrderModifyActivity.this,
                            "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
                }
            } else {
                // An empty message means the failure came from the catch rather than from the
                // server.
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
     * Resolves a typed serial-number fragment. One match goes straight to QueryImeiTask, several
     * open a single-choice dialog, and none shows a toast. The index given to the constructor is
     * passed unchanged to whichever of those follows.
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;
        private String companyName;
        private ArrayList<String> listFuzzyImeis = new ArrayList<>();
        private String inputIMEI;
        private LoadingDialog loadingDialog;
        private final int index;

        FuzzyMatchingIMEITask(Integer index) {
            this.index = index;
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
                // The first parameter is the user's input and the only one read.
                inputIMEI = params[0];

                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);

                data.put("reportCode", "FromAndroid");
                data.put("queryTag", 0);
                data.put("imei", inputIMEI);
                data.put("fromTag", 3);

                // After the first lookup that finds anything, queries are limited to the company
                // set by that result.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
                }

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (200 == json.getInt("resultcode")) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");

                    // companyId and companyName are taken from every item that has them, so after
                    // the loop they hold the last such item's values. companyId is written
                    // straight to the activity field from this background thread.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        if (item.has("companyId")) {
                            companyId = item.getString("companyId");
                        }
                        if (item.has("companyName")) {
                            companyName = item.getString("companyName");
                        }
                        // getString throws when an item lacks imei, which fails the whole lookup
                        // rather than skipping that item.
                        String imei = item.getString("imei");

                        listFuzzyImeis.add(imei);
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
        protected void onPostExecute(final Boolean b) {
            loadingDialog.dismiss();
            if (b) {
                // A 200 response with no items is reported as no matching serial number and leaves
                // isFirstScan unchanged.
                if (listFuzzyImeis.size() == 0) {
                    BaseTools.showToast(OrderModifyActivity.this, "无匹配串号！", Toast.LENGTH_SHORT);
                } else {
                    // Only a non-empty result clears isFirstScan and shows the company name taken
                    // from the results.
                    isFirstScan = false;
                    tv_company.setText(companyName);
                    if (listFuzzyImeis.size() == 1) {
                        String matchIMEI = listFuzzyImeis.get(0);
                        new QueryImeiTask(index, matchIMEI).execute();
                    } else {
                        // The matches are copied into an array for the dialog, keeping their
                        // server order.
                        String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                        for (int i = 0; i < listFuzzyImeis.size(); i++) {
                            fuzzyImeis[i] = listFuzzyImeis.get(i);
                        }
                        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1, index, 1);
                        singleChoiceDialog.setTitleShow(true);
                        singleChoiceDialog.setTitle("选择串号");
                        singleChoiceDialog.show(getSupportFragmentManager(), "SingleChoiceDialog");
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(OrderModifyActivity.this, "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(OrderModifyActivity.this, mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the bill named by billId and fills the form: head fields first, then a row for each
     * device, package, stage and assurance detail, and finally the total.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private OrderModify orderModify;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touching outside is disabled for this loading dialog, which the configuration task
            // does not do.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // The bill type is fixed to RETAIL_ORDER, matching the configuration that was
                // loaded.
                data.put("billId", billId);
                data.put("billType", "RETAIL_ORDER");

                JSONObject sysParams = new JSONObject();
                // bigGsdm and gsdm are both sent with the same session value.
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBill");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (200 == json.getInt("resultcode")) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject orderObj = returndata.getJSONObject("data");
                    if (orderObj == null) {
                        return true;
                    }

                    // The whole data object is mapped onto OrderModify. A mapping exception counts
                    // as a failed request.
                    orderModify = GsonUtils.gsonToBean(orderObj.toString(), OrderModify.class);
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
        protected void onPostExecute(final Boolean b) {
            loadingDialog.dismiss();
            if (b) {
                // A successful response with no parsed order changes nothing on screen and shows
                // no message.
                if (orderModify != null) {
                    if (orderModify.getHead() != null) {
                        OrderModify.HeadBean headBean = orderModify.getHead();
                        memberId = headBean.getMemberId();
                        String memberTel = headBean.getMobilePhone();
                        // The real number is kept for later use before the field gets a starred
                        // copy that depends on MainActivity.canPhoneNumber.
                        mobilePhone2 = memberTel;
                        et_memberMobile.setText(BaseTools.replaceMobileWithStar(memberTel, MainActivity.canPhoneNumber));
                        et_memberName.setText(headBean.getName());
                        et_phone.setText(headBean.getPhone());

                        tv_card_typeId.setText(headBean.getCardTypeId());
                        tv_card_type.setText(headBean.getCardTypeName());

                        et_idcard.setText(headBean.getIdcard());

                        // This local shadows the sex field. A value of 1 checks the male button
                        // and 0 the female one; null or any other value leaves both buttons as
                        // they were.
                        Integer sex = headBean.getSex();
                        if (sex != null) {
                            if (sex == 1) {
                                rbtn_man.setChecked(true);
                            } else if (sex == 0) {
                                rbtn_woman.setChecked(true);
                            }
                        }

                        tv_birthday.setText(headBean.getBirthday());
                        et_card_no.setText(headBean.getCardNo());
                        tv_current_points.setText(headBean.getCurrentPoints());
                        tv_total_points.setText(headBean.getTotalPoints());

                        et_use_points.setText(headBean.getConsumePoints());

                        et_headRemark.setText(headBean.getRemark());

                        // The values kept in fields from here on are not all shown, but some are
                        // forwarded later by AllMenuTask.
                        id = headBean.getId();

                        tv_jobNumber.setText(headBean.getCompanyCCName());
                        companyCCId = headBean.getCompanyCCId();
                        ccId = headBean.getCcId();

                        companyId = headBean.getCompanyId();
                        String companyName = headBean.getCompanyName();
                        tv_company.setText(companyName);

                        // The retail-way id and name are kept, and only the name is displayed.
                        retailWayId = headBean.getRetailWayId();
                        retailWayName = headBean.getRetailWayName();
                        tv_retailWay.setText(retailWayName);

                        guiderName = headBean.getGuiderName();
                        guiderPhone = headBean.getGuiderPhone();

                        vipFlag = headBean.getVipflag();

                        et_couponCode.setText(headBean.getCouponCode());

                        scoreVerify = headBean.getScoreVerify();
                    }

                    //设	备
                    OrderModify.ProductDetailsBean productDetails = orderModify.getProductDetails();
                    if (productDetails != null) {
                        // When there are device lines, each becomes a row. When there are none,
                        // the grandparent view of the product checkbox is made visible instead. A
                        // missing device section does neither.
                        if (productDetails.getAddDetails().size() != 0) {
                            List<OrderModify.ProductDetailsBean.AddDetailsBeanXX> addDetails = productDetails.getAddDetails();
                            for (OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX : addDetails) {
                                addProductViewItem(addDetailsBeanXX);
                            }
                        } else {
                            ((View) cb_product.getParent().getParent()).setVisibility(View.VISIBLE);
                        }
                    }
                    // Package, stage and assurance sections are each skipped when absent or empty.
                    // Otherwise every line adds one row of its own kind.
                    OrderModify.MbpackDetailsBean mbpackDetails = orderModify.getMbpackDetails();
                    if (mbpackDetails != null && mbpackDetails.getAddDetails().size() != 0) {
                        List<OrderModify.MbpackDetailsBean.AddDetailsBean> addDetails = mbpackDetails.getAddDetails();
                        for (OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean : addDetails) {
                            addComboViewItem2(addDetailsBean);
                        }
                    }
                    OrderModify.StageDetailsBean stageDetails = orderModify.getStageDetails();
                    if (stageDetails != null && stageDetails.getAddDetails().size() != 0) {
                        List<OrderModify.StageDetailsBean.AddDetailsBeanX> addDetails = stageDetails.getAddDetails();
                        for (OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX : addDetails) {
                            addInstallmentViewItem2(addDetailsBeanX);
                        }
                    }
                    OrderModify.AssuranceDetailsBean assuranceDetails = orderModify.getAssuranceDetails();
                    if (assuranceDetails != null && assuranceDetails.getAddDetails().size() != 0) {
                        List<OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX> addDetails = assuranceDetails.getAddDetails();
                        for (OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX : addDetails) {
                            addAssuranceViewItem2(addDetailsBeanXXX);
                        }
                    }

                    // The total is calculated only after all detail rows have been added, so it
                    // covers every section.
                    calculatorTotalMoney();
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

    /**
     * Checks the user's menu list for the payment entry. If it is present and billId is set, the
     * activity opens the receipt screen with this order's amount and closes itself.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm",MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // The menu request sends an empty data object; the session values in sysparams are
                // enough for it.
                JSONObject data=new JSONObject();
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Any failure in reading the list lands in this inner catch and falls through to
                // the false result.
                try {
                    if (resultCode == 200) {
                        JSONObject resultData = json.getJSONObject("returndata");
                        JSONArray jsonArray = resultData.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            String menuName = item.getString("menuName");
                            // The Chinese name means receiving payment. Only an exact match grants
                            // permission, and other entries never clear it.
                            if ("收款".equals(menuName)) {
                                hasPermission = true;
                            }
                        }
                        return true;
                    } else {
                        mResultMsg = json.getString("resultmsg");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean b) {
            loadingDialog.dismiss();
            if (b) {
                // Set on any successful fetch, before the permission is checked.
                isVerified = true;
                if (hasPermission) {
                    // Without a bill id there is nothing to pay against, so the user stays on this
                    // screen.
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.dismiss();
                            successDialog = null;
                        }

                        // Strips the fullwidth yen sign used in the total display, so ￥99.00 is
                        // sent as 99.00.
                        String amounts = tv_totalMoney.getText().toString().replace("\uffe5", "");
                        // The receipt screen gets the bill, its type, the company, the unmasked
                        // mobile and scoreVerify, with isFromOrder set to true.
                        Intent it = new Intent(OrderModifyActivity.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        it.putExtra("billType", "RETAIL_ORDER");
                        it.putExtra("companyId", companyId);
                        it.putExtra("mobilePhone", mobilePhone2);
                        it.putExtra("scoreVerify", scoreVerify);
                        startActivity(it);
                        // Finishing removes this edit screen, so going back from the receipt
                        // screen does not return here.
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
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
