package com.dalvetra.salesassistant.retaildocs;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bills the tests of this package start from, saved through the server's own endpoints as the
 * logged-in user (the retail order screen itself is the ORDER area's).
 */
final class Bills {
    private Bills() {
    }

    /** Saves a retail order of the user's store: qty of a product without serial numbers from the store's warehouse at the price. Returns its billId. */
    static String retailOrder(String name, String mobilePhone, String productId, int qty, double unitPrice) throws Exception {
        return retailOrder(null, name, mobilePhone, productId, qty, unitPrice);
    }

    /** The same for a registered member (memberId). */
    static String retailOrder(String memberId, String name, String mobilePhone, String productId, int qty, double unitPrice) throws Exception {
        JSONObject line = new JSONObject().put("productId", productId).put("qty", qty).put("unitPrice", unitPrice)
                .put("amounts", qty * unitPrice).put("warehouseId", "W01").put("salesId", MainActivity.userId).put("productMark", 1);
        JSONObject data = new JSONObject().put("reportCode", "FromAndroid")
                .put("head", new JSONObject().put("companyId", MainActivity.companyId).put("memberId", memberId).put("name", name).put("mobilePhone", mobilePhone))
                .put("productDetails", new JSONObject().put("addDetails", new JSONArray().put(line)));
        return call("retailOrder/saveBill", data).getJSONObject("head").getString("billId");
    }

    /** Registers a member of the user's store; returns the member's id. */
    static String member(String name, String mobilePhone) throws Exception {
        call("member/saveBill", new JSONObject().put("head", new JSONObject().put("name", name).put("mobilePhone", mobilePhone)));
        JSONObject found = new JSONObject(OkHttpUtils.post(1, envelope("saleAssiQuery/wxReportMember", new JSONObject().put("fuzzyMatch", mobilePhone)).toString()));
        return found.getJSONObject("returndata").getJSONArray("data").getJSONObject(0).getString("id");
    }

    /** Takes the whole amount of an order in cash (现金 of the store); returns the billId of the retail sale made from it. */
    static String collect(String orderBillId, double amount) throws Exception {
        JSONArray cash = new JSONArray().put(new JSONObject().put("cashId", "CI01").put("cashName", "现金").put("amounts", amount));
        return call("saleAssiRetail/cashForRetailOrder", new JSONObject().put("billId", orderBillId).put("billType", "RETAIL_ORDER")
                .put("cashs", cash)).getString("billId");
    }

    /** Saves a 特权申请 of one product without serial numbers at the price and sends it to its flow. Returns its billId. */
    static String priceApply(String name, String mobilePhone, String productId, double unitPrice) throws Exception {
        JSONObject line = new JSONObject().put("productId", productId).put("qty", 1).put("unitPrice", unitPrice)
                .put("amounts", unitPrice).put("warehouseId", "W01").put("salesId", MainActivity.userId).put("productMark", 1);
        JSONObject data = new JSONObject()
                .put("head", new JSONObject().put("companyId", MainActivity.companyId).put("name", name).put("mobilePhone", mobilePhone).put("applyType", "1"))
                .put("retailPriceApplyDetails", new JSONObject().put("addDetails", new JSONArray().put(line)));
        String billId = call("retailPriceApply/saveBill", data).getJSONObject("head").getString("billId");
        call("retailPriceApply/billApprove", new JSONObject().put("billId", billId).put("billType", "RETAIL_PRICE_APPLY").put("approveTag", 0));
        return billId;
    }

    /** Saves a 预订定金 of the user's store paid with one payment way (cashInfo id). Returns its billId. */
    static String downPayment(String name, String mobilePhone, String cashId, double amount) throws Exception {
        JSONObject head = new JSONObject().put("companyId", MainActivity.companyId).put("name", name).put("mobilePhone", mobilePhone)
                .put("paymentTypeId", "D081").put("paymentTypeName", "预订定金").put("totalAmounts", amount);
        JSONObject data = new JSONObject().put("head", head).put("cashDetails", new JSONObject()
                .put("addDetails", new JSONArray().put(new JSONObject().put("cashId", cashId).put("amounts", amount))));
        return call("downPayment/saveBill", data).getJSONObject("head").getString("billId");
    }

    /** returndata.data of a call through the gateway, or AssertionError with the server's message. */
    static JSONObject call(String requrl, JSONObject data) throws Exception {
        JSONObject json = new JSONObject(OkHttpUtils.post(1, envelope(requrl, data).toString()));
        if (json.getInt("resultcode") != 200) throw new AssertionError(requrl + ": " + json.optString("resultmsg"));
        return json.getJSONObject("returndata").optJSONObject("data");
    }

    private static JSONObject envelope(String requrl, JSONObject data) throws Exception {
        JSONObject sys = new JSONObject().put("gsdm", MainActivity.gsdm).put("platform", "003")
                .put("token", MainActivity.token).put("userid", MainActivity.userId);
        return new JSONObject().put("requrl", requrl).put("bizparams", new JSONObject().put("data", data)).put("sysparams", sys);
    }
}
