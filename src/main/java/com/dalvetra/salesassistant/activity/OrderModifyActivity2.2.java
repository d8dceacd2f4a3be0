/*
 * Validates an order-modification form and converts its rows into RetailDetail objects.
 * hasEmptyData first reads the member fields and checks the points request. It then walks four row
 * containers in a fixed order: products, combos, installments, assurances. It stops at the first
 * invalid value with a toast and returns true. Each section resets its list just before filling
 * it, so after an early return the lists for later sections still hold what an earlier call left,
 * or null on the first call. Only a false result guarantees that all four lists and the head
 * fields describe the current screen.
 */
package com.dalvetra.salesassistant.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Form state lives in the view fields below; the list and String fields are outputs that
 * hasEmptyData rewrites on every call.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Order-level inputs; et_use_points holds the points the member wants to spend, and it is
     * checked against tv_current_points.
     */
    private EditText et_memberName, et_headRemark, et_memberPhone, et_use_points;
    private TextView tv_current_points;
    /**
     * Each container holds one inflated row per line item, and rows are read back through their
     * child view IDs rather than from a separate model.
     */
    private LinearLayout llyt_products, llyt_combos, llyt_assurances, llyt_installments;
    /**
     * Rebuilt from the row views by hasEmptyData; each holds one RetailDetail per row, in screen
     * order.
     */
    private List<RetailDetail> productLists, comboLists, assuranceLists, installmentLists;
    /**
     * hasEmptyData declares locals named productId and id inside its loops, so it never writes
     * these two fields; it only assigns headRemark, memberName and mobilePhone.
     */
    private String headRemark, productId, memberName, mobilePhone, id;

    /**
     * Checks the entered order form and, when it is valid, collects the product, combo,
     * installment and assurance lines into lists. Returns true when something is missing or invalid.
     */
    private boolean hasEmptyData() {
        // All spaces are stripped, not just the ends, so "138 0000 1111" becomes "13800001111";
        // the same applies to the member name.
        mobilePhone = et_memberPhone.getText().toString().replace(" ", "");
        memberName = et_memberName.getText().toString().replace(" ", "");

        //使用积分时必须先选择会员；输入积分超过当前积分时，弹出提示并清空输入。
        String usePoints = et_use_points.getText().toString();
        // The points check runs only when something was typed, so an empty points field skips both
        // the member and balance checks.
        if (!TextUtils.isEmpty(usePoints)) {
            if (TextUtils.isEmpty(memberName)) {
                BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
                return true;
            }

            String currentPoint = tv_current_points.getText().toString();
            // The string returned by ArithUtils.sub(currentPoint, usePoints) is parsed as an int,
            // and a negative result means the request exceeds the balance; with 100 current and
            // 150 requested the result is -50 and the form is rejected.
            int remainingPoints = Integer.parseInt(ArithUtils.sub(currentPoint, usePoints));
            if (remainingPoints < 0) {
                BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + currentPoint + "】!", Toast.LENGTH_SHORT);
                // The rejected points entry is cleared so the next submit does not repeat the same
                // error.
                et_use_points.setText(null);
                return true;
            }
        }

        // Unlike the per-row remarks below, the head remark is stored without trim().
        headRemark = et_headRemark.getText().toString();

        //商品
        productLists = new ArrayList<>();
        // Rows are read by position, so the 1-based number in each toast (i + 1) matches the row's
        // visual order in the container.
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View itemView = llyt_products.getChildAt(i);
            TextView tv_product = itemView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = itemView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = itemView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = itemView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = itemView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = itemView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = itemView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            EditText et_imei = itemView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            EditText et_remark = itemView.findViewById(R.id.item_ordering_product_et_remark);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_product_tv_id);

            // Name, price and quantity are required on every product row under both ERP modes.
            String product = tv_product.getText().toString();
            if (TextUtils.isEmpty(product)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String price = et_price.getText().toString();
            if (TextUtils.isEmpty(price)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String qty = et_qty.getText().toString();
            if (TextUtils.isEmpty(qty)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String warehouse = tv_warehouse.getText().toString();
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            // Old ERP requires the clerk 1 name on every row but the clerk 1 ID only on the first
            // row, and does not require a warehouse. New ERP requires the warehouse and both clerk
            // 1 fields on every row. For example, a second row with a clerk name but no ID passes
            // under old ERP and fails under new ERP.
            if (BaseTools.isOldErp()) {//以前的erp， 另外判断是否是第一个， 第一个商品店员为必填项
                if (TextUtils.isEmpty(salesclerk1) || (TextUtils.isEmpty(salesclerkId1) && i == 0)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            } else {//现在的erp
                if (TextUtils.isEmpty(warehouse)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
                if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            }

            // This local shadows the productId field, which keeps its previous value.
            String productId = tv_productId.getText().toString();
            String warehouseId = tv_warehouseId.getText().toString();
            // The line amount is taken as displayed and is not recomputed from price and quantity
            // here.
            String amount = tv_amount.getText().toString();
            // The IMEI is not trimmed, so the duplicate check below compares it exactly, spaces
            // included.
            String imei = et_imei.getText().toString();

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            String remark = et_remark.getText().toString().trim();
            String id = tv_id.getText().toString();

            // Clerk, remark and row ID are not constructor arguments and are set afterwards; the
            // row ID comes from the hidden tv_id view.
            RetailDetail detail = new RetailDetail(imei, qty, price, amount, warehouseId, warehouse, productId, product);
            detail.setSalesId(salesclerkId1);
            detail.setSalesName(salesclerk1);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setRemark(remark);
            detail.setId(id);
            productLists.add(detail);
        }

        // Duplicate IMEIs are checked only after every product row has passed its field checks, so
        // a missing field on a later row is reported first. Empty IMEIs are skipped, so several
        // rows without IMEI are allowed.
        for (int i = 0; i < productLists.size(); i++) {
            String number = productLists.get(i).getImei();
            // j runs from the end down to i + 1, so the first duplicate found pairs the earliest
            // row with its farthest match; with IMEIs A, B, A the message names items 1 and 3.
            for (int j = productLists.size() - 1; j > i; j--) {
                if (!TextUtils.isEmpty(number) && number.equals(productLists.get(j).getImei())) {
                    BaseTools.showToastCenter(getApplicationContext(), "串号：" + number + ",在第" + (i + 1) + "项和第" + (j + 1) + "项商品信息中重复", Toast.LENGTH_LONG);
                    return true;
                }
            }
        }

        //套餐
        comboLists = new ArrayList<>();
        // Combo rows need a number, amount, settlement amount, points, settlement unit and clerk
        // 1; the name, type and dates are optional here.
        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View itemView = llyt_combos.getChildAt(i);
            EditText et_mobile = itemView.findViewById(R.id.item_ordering_combos_et_mobile);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_combos_tv_name_id);
            TextView tv_name = itemView.findViewById(R.id.item_ordering_combos_tv_name);
            EditText et_amount = itemView.findViewById(R.id.item_ordering_combos_et_amount1);
            EditText et_amount2 = itemView.findViewById(R.id.item_ordering_combos_et_amount2);
            TextView tv_typeId = itemView.findViewById(R.id.item_ordering_combos_tv_type_id);
            TextView tv_type = itemView.findViewById(R.id.item_ordering_combos_tv_type);
            TextView tv_date = itemView.findViewById(R.id.item_ordering_combos_tv_date);
            EditText tv_remark = itemView.findViewById(R.id.item_ordering_combos_tv_remark);

            TextView tv_jsdwId = itemView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
            TextView tv_jsdw = itemView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            TextView tv_ywTypeId = itemView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
            TextView tv_ywType = itemView.findViewById(R.id.item_ordering_combos_tv_ywtype);
            TextView tv_relevanceImei = itemView.findViewById(R.id.item_ordering_combos_tv_glimei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);

            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);

            EditText et_point = itemView.findViewById(R.id.item_ordering_combos_et_point);

            TextView tv_combo_id = itemView.findViewById(R.id.item_ordering_combos_tv_id);
            TextView tv_policyProductId = itemView.findViewById(R.id.item_ordering_combos_tv_policy_id);

            String mobile = et_mobile.getText().toString();
            if (TextUtils.isEmpty(mobile)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String amount1 = et_amount.getText().toString();
            if (TextUtils.isEmpty(amount1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String amount2 = et_amount2.getText().toString();
            if (TextUtils.isEmpty(amount2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String point = et_point.getText().toString();
            if (TextUtils.isEmpty(point)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            // The points text is rejected when it starts with '.', when it is a lone '-', when it
            // contains "-.", or when it ends with '.'. For example ".5", "-", "-.5" and "5." fail,
            // while "-5" and "5.5" pass.
            if (point.charAt(0) == '.') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            }
            if (point.length() == 1 && point.charAt(0) == '-') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                return true;
            }
            // A single '.' was already caught by the leading-dot check, so the trailing-dot check
            // only needs strings of two or more characters.
            if (point.length() >= 2) {
                if (point.contains("-.")) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                    return true;
                } else {
                    if (point.charAt(point.length() - 1) == '.') {
                        BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
                        return true;
                    }
                }
            }


            String type = tv_type.getText().toString();
            // The end-date view is looked up only now, after the points checks, because nothing
            // earlier uses it.
            TextView tv_endDate = itemView.findViewById(R.id.item_ordering_combos_tv_end_date);
            String openingDate = tv_date.getText().toString();
            String endingDate = tv_endDate.getText().toString();

            // 开通日期必须小于等于结束日期
            if (!TextUtils.isEmpty(openingDate) && !TextUtils.isEmpty(endingDate)) {
                // A true result from compareDate is treated as the opening date lying after the
                // ending date. The comparison runs only when both dates are filled, so a row with
                // either date blank is accepted.
                boolean openDateBig = FormatUtils.compareDate(openingDate, endingDate);
                if (openDateBig) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
                    return true;
                }
            }

            String jsdw = tv_jsdw.getText().toString();
            String jsdwId = tv_jsdwId.getText().toString();
            // Both the displayed settlement unit and its hidden ID must be present; a name shown
            // without an ID is still rejected.
            if (TextUtils.isEmpty(jsdw) || TextUtils.isEmpty(jsdwId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId = tv_salesclerkId1.getText().toString();
            String salesclerk = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk) || TextUtils.isEmpty(salesclerkId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String policyProductId = tv_policyProductId.getText().toString();
            String id = tv_id.getText().toString();
            String name = tv_name.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String typeId = tv_typeId.getText().toString();
            String remark = tv_remark.getText().toString().trim();

            String ywTypeId = tv_ywTypeId.getText().toString();
            String ywType = tv_ywType.getText().toString();
            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            String combo_id = tv_combo_id.getText().toString();

            // amount1 is passed in both the first and third positions, with the literal "1"
            // between them, and the settlement amount and business number follow.
            RetailDetail detail = new RetailDetail(amount1, "1", amount1, id, name, amount2, mobile, type, typeId, openingDate, remark);
            detail.setCcTypeId(ywTypeId);
            detail.setCcTypeName(ywType);
            detail.setSupplierCustId(jsdwId);
            detail.setSupplierCustName(jsdw);
            detail.setRelevanceImei(relevanceImei);
            detail.setSalesId(salesclerkId);
            detail.setSalesName(salesclerk);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setPoint(point);
            // The item ID read from tv_id goes into the constructor, while setId receives the
            // row's own ID from tv_combo_id; the installment and assurance rows below split the
            // two IDs the same way.
            detail.setId(combo_id);
            detail.setPolicyProductId(policyProductId);
            // The ending date is not a constructor argument, so it is set separately here.
            detail.setEndingDate(endingDate);
            comboLists.add(detail);
        }

        //分期
        installmentLists = new ArrayList<>();
        // Installment rows need an amount, a bill number and clerk 1; the name is read but never
        // checked.
        for (int i = 0; i < llyt_installments.getChildCount(); i++) {
            View itemView = llyt_installments.getChildAt(i);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_name = itemView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = itemView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_bill = itemView.findViewById(R.id.item_ordering_installment_et_bill);
            EditText et_remark = itemView.findViewById(R.id.item_ordering_installment_tv_remark);
            TextView tv_relevanceImei = itemView.findViewById(R.id.item_ordering_installment_tv_glimei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_installment_id = itemView.findViewById(R.id.item_ordering_installment_tv_id);

            String name = tv_name.getText().toString();

            String amount = et_amount.getText().toString();
            if (TextUtils.isEmpty(amount)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String bill = et_bill.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId = tv_salesclerkId1.getText().toString();
            String salesclerk = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk) || TextUtils.isEmpty(salesclerkId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }
            String id = tv_id.getText().toString();
            String installment_id = tv_installment_id.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String remark = et_remark.getText().toString().trim();

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            // The constructor gets the item ID, name, amount and remark. The bill number is stored
            // through setKeyPhone because that constructor has no slot for it.
            RetailDetail detail = new RetailDetail(id, name, amount, remark);
            detail.setKeyPhone(bill);
            detail.setRelevanceImei(relevanceImei);
            detail.setSalesId(salesclerkId);
            detail.setSalesName(salesclerk);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setId(installment_id);
            installmentLists.add(detail);
        }

        //保障服务
        assuranceLists = new ArrayList<>();
        // Assurance rows need a price, a bill number and clerk 1. The amount comes from a TextView
        // and is not checked.
        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View itemView = llyt_assurances.getChildAt(i);
            TextView tv_id = itemView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            TextView tv_name = itemView.findViewById(R.id.item_ordering_assurance_tv_name);
            EditText et_price = itemView.findViewById(R.id.item_ordering_assurance_et_price);
            TextView tv_amount = itemView.findViewById(R.id.item_ordering_assurance_tv_amount);
            EditText et_bill = itemView.findViewById(R.id.item_ordering_assurance_et_bill);
            EditText et_remark = itemView.findViewById(R.id.item_ordering_assurance_tv_remark);
            TextView tv_relevanceImei = itemView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            TextView tv_salesclerkId1 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
            TextView tv_salesclerk1 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            TextView tv_salesclerk2 = itemView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            TextView tv_assurance_id = itemView.findViewById(R.id.item_ordering_assurance_tv_id);
            EditText et_amount2 = itemView.findViewById(R.id.item_ordering_assurance_et_amount2);
            TextView tv_policyProductId = itemView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            String name = tv_name.getText().toString();
            String price = et_price.getText().toString();
            if (TextUtils.isEmpty(price)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String bill = et_bill.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerk1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(salesclerk1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String amount2 = et_amount2.getText().toString();
            // A blank settlement amount defaults to "0.00", so setSettleAmounts below never
            // receives an empty string.
            if (TextUtils.isEmpty(amount2)) {
                amount2 = "0.00";
            }

            String policyProductId = tv_policyProductId.getText().toString();
            String id = tv_id.getText().toString();
            String assurance_id = tv_assurance_id.getText().toString();
            String relevanceImei = tv_relevanceImei.getText().toString();
            String amount = tv_amount.getText().toString();
            String remark = et_remark.getText().toString().trim();

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            String salesclerk2 = tv_salesclerk2.getText().toString();

            RetailDetail detail = new RetailDetail(price, amount, id, name, bill, remark);
            detail.setRelevanceImei(relevanceImei);
            detail.setSalesId(salesclerkId1);
            detail.setSalesName(salesclerk1);
            detail.setSalesId2(salesclerkId2);
            detail.setSalesName2(salesclerk2);
            detail.setId(assurance_id);
            detail.setSettleAmounts(amount2);
            detail.setPolicyProductId(policyProductId);
            assuranceLists.add(detail);
        }

        // The empty-form check runs after all four loops, which do nothing when their containers
        // have no children. It is still reached only after the points check has passed, so points
        // typed without a member are reported before the missing rows.
        if (llyt_products.getChildCount() == 0 && llyt_combos.getChildCount() == 0
                && llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) {
            BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
            return true;
        }

        // 有串号商品时，每个套餐都必须关联串号
        for (int i = 0; i < productLists.size(); i++) {
            if (TextUtils.isEmpty(productLists.get(i).getImei())) {
                continue;
            }
            // The inner scan repeats for each product with an IMEI, but the first blank link
            // returns immediately, so the outcome is the same as one pass.
            for (int j = 0; j < comboLists.size(); j++) {
                if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
                    BaseTools.showToast(getApplicationContext(), "第" + (j + 1) + "个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }

        // Reaching here means every row passed, and all four lists and the head fields now reflect
        // the current screen.
        return false;
    }


}
