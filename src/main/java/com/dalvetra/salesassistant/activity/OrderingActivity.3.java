/*
 * Validates an order-entry form before it is submitted and converts its rows into RetailDetail
 * objects. The form has member and header fields plus four LinearLayout containers: products,
 * combos, installments and assurance services. Each container holds one inflated row view per
 * entry. hasEmptyData walks the header, then each container in that order, reading every row's
 * child views by id. It stops at the first failing check, shows a toast and returns true. Along
 * the way it fills the activity's fields and the four lists, so those are only complete when it
 * returns false.
 */
package com.dalvetra.salesassistant.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.ArrayList;
import java.util.List;

/**
 * Order-entry screen. The views below are its inputs, and the String and List fields receive the
 * validated values that hasEmptyData collects from them.
 */
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    private EditText et_memberMobile;   // 会员手机
    private EditText et_memberName;     // 会员姓名
    private EditText et_phone;          // 电话号码
    private TextView tv_card_type;      // 证件类型
    private EditText et_idcard;         // 证件号码
    private RadioGroup rdg_sex;         // 会员性别
    private TextView tv_birthday;       // 会员生日
    private EditText et_card_no;        // 会员卡号
    private EditText et_use_points;     // 使用积分
    private EditText et_couponCode;     // 优惠券编号
    private TextView tv_current_points; // 当前积分
    private EditText et_headRemark;     // 抬头备注
    private LinearLayout llyt_products;    // 商品容器
    private LinearLayout llyt_combos;      // 套餐容器
    private LinearLayout llyt_installments;// 分期容器
    private LinearLayout llyt_assurances;  // 保障容器
    /**
     * Not read from any view in hasEmptyData; it is checked as it stands, so it holds whatever was
     * last assigned to it.
     */
    private String companyCCId;         // 运营商工号
    /**
     * Taken from index 1 of the getLabelIds() array when that array is non-empty; otherwise it
     * keeps its previous value, which may still be null.
     */
    private String labelNames;          // 会员标签拼接
    /**
     * Taken from index 0 of the getLabelIds() array, under the same non-empty condition as
     * labelNames.
     */
    private String labelIds;            // 会员标签拼接
    /**
     * Like companyCCId, only checked in hasEmptyData and never assigned there.
     */
    private String retailWayName;       // 出库方式
    private String headRemark;          // 抬头描述
    private String productId;
    /**
     * Assigned in hasEmptyData from the name field with every space removed, and later reused to
     * decide whether points or a coupon may be entered.
     */
    private String memberName;
    /**
     * Assigned in hasEmptyData from the mobile field with every space removed, e.g. "138 0000
     * 0000" becomes "13800000000".
     */
    private String mobilePhone;
    /**
     * The four lists are replaced with new ArrayLists at the start of their section in each
     * hasEmptyData call. After an early return, lists for later sections still hold the previous
     * call's rows.
     */
    private List<RetailDetail> productLists;    // 商品列表
    private List<RetailDetail> comboLists;      // 套餐列表
    private List<RetailDetail> installmentLists;// 分期列表
    private List<RetailDetail> assuranceLists;  // 保障列表
    /**
     * -1 means neither sex radio button has been matched yet; 1 is set for the man button and 0
     * for the woman button.
     */
    private int sex = -1;
    private int productMark;

    /**
     * Returns true as soon as one check fails, after showing a toast that names the field and, for
     * rows, the 1-based row number. Returns false only when everything passes. The order of checks
     * is: header fields, product rows, duplicate IMEIs, combo rows, installment rows, assurance
     * rows, the empty-order check, then combo IMEI links. Many checks go through isRequired with a
     * key string, and the toast is shown only when it returns true. Plain TextUtils.isEmpty checks
     * apply regardless of isRequired.
     */
    private boolean hasEmptyData() {
        mobilePhone = et_memberMobile.getText().toString().replace(" ", "");// 客户手机号码
        if (isRequired("12mobilePhone", mobilePhone)) {
            BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！", 0);
            return true;
        }
        memberName = et_memberName.getText().toString().replace(" ", "");// 客户姓名
        if (isRequired("12name", memberName)) {
            BaseTools.showToast(getApplicationContext(), "请输入客户姓名！", 0);
            return true;
        }
        String phone = et_phone.getText().toString().replace(" ", "");// 电话号码
        if (isRequired("12phone", phone)) {
            BaseTools.showToast(getApplicationContext(), "请输入电话号码！", 0);
            return true;
        }
        String cardTypeName = tv_card_type.getText().toString().replace(" ", "");// 证件类型
        if (isRequired("12cardTypeName", cardTypeName)) {
            BaseTools.showToast(getApplicationContext(), "请选择证件类型！", 0);
            return true;
        }
        String idcard = et_idcard.getText().toString().replace(" ", "");// 证件号码
        if (isRequired("12idcard", idcard)) {
            BaseTools.showToast(getApplicationContext(), "请输入证件号码！", 0);
            return true;
        }
        // If neither button is checked, sex is left at its current value rather than reset.
        if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
            sex = 1;
        } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
            sex = 0;
        }
        // -1 is turned into an empty string so isRequired receives a blank value instead of "-1";
        // 1 and 0 are passed as "1" and "0".
        if (isRequired("12sex", sex == -1 ? "" : sex + "")) {
            BaseTools.showToast(getApplicationContext(), "请选择会员性别！", 0);
            return true;
        }
        String birthday = tv_birthday.getText().toString().replace(" ", "");// 会员生日
        if (isRequired("12birthday", birthday)) {
            BaseTools.showToast(getApplicationContext(), "请选择会员生日！", 0);
            return true;
        }
        String cardNo = et_card_no.getText().toString().replace(" ", "");// 会员卡号
        if (isRequired("12cardNo", cardNo)) {
            BaseTools.showToast(getApplicationContext(), "请输入会员卡号！", 0);
            return true;
        }
        String[] strs = getLabelIds();// 会员标签
        // Only a non-empty array is read. Index 0 goes to labelIds and index 1 to labelNames, so
        // the label check below may see a value left from an earlier call.
        if (strs.length != 0) {
            labelIds = strs[0];
            labelNames = strs[1];
        }
        if (isRequired("12labelNames", labelNames)) {
            BaseTools.showToast(getApplicationContext(), "请选择会员标签！", 0);
            return true;
        }
        // Unlike the other header fields, spaces are not stripped here, and the value is not
        // trimmed.
        String usePointsStr = et_use_points.getText().toString();// 使用积分
        if (isRequired("12consumePoints", usePointsStr)) {
            BaseTools.showToast(getApplicationContext(), "请输入使用积分！", 0);
            return true;
        }
        // Entering points needs a member. The name was already stripped of spaces, so a name made
        // only of spaces counts as empty here.
        if (!TextUtils.isEmpty(usePointsStr)) {
            if (TextUtils.isEmpty(memberName)) {
                BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", 0);
                return true;
            }
            String currentPoints = tv_current_points.getText().toString();
            // The ArithUtils.sub result is parsed as an int. A negative result, for example "-50",
            // means the entered points exceed the displayed current points; the points field is
            // then cleared and the form is rejected.
            int difference = Integer.parseInt(ArithUtils.sub(currentPoints, usePointsStr));
            if (difference < 0) {
                BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + currentPoints + "】!", 0);
                et_use_points.setText(null);
                return true;
            }
        }
        // 优惠券编号
        String couponCode = et_couponCode.getText().toString();
        // A coupon code is rejected when no member name is entered; an empty coupon is always
        // accepted here.
        if (TextUtils.isEmpty(memberName) && !TextUtils.isEmpty(couponCode)) {
            BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", 0);
            return true;
        }
        // headRemark is stored in its field before the check, so it is updated even when the check
        // fails.
        headRemark = et_headRemark.getText().toString();// 备注
        if (isRequired("11remark", headRemark)) {
            BaseTools.showToast(getApplicationContext(), "请输入底部备注！", 0);
            return true;
        }
        // These two values come from fields, not views, so they are validated without reading the
        // screen.
        if (isRequired("23companyCCName", companyCCId)) {
            BaseTools.showToast(getApplicationContext(), "请先选择运营商工号！", 0);
            return true;
        }
        if (isRequired("11retailWayName", retailWayName)) {
            BaseTools.showToast(getApplicationContext(), "请先选择出库方式！", 0);
            return true;
        }
        /***********************************************
         * 商品列表
         ************************************************/
        productLists = new ArrayList<RetailDetail>();
        // Each child of llyt_products is one product row. Its views are found by id inside that
        // row, so every row must be inflated from a layout containing all these ids.
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            // 商品名称
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
            // 商品单价
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
            // 商品数量
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
            // 合计
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            // 原仓库名字
            TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            // 原仓库id
            TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            // 商品串号
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
            // 店员id_1
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            // 店员id_2
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            // 店员姓名_1
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            // 店员姓名_2
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            // 备注
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
            // 商品标识
            TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);

            String imei = et_imei.getText().toString();
            // A row whose IMEI hint equals the R.string.hint_forbid_input_imei text skips the IMEI
            // requirement entirely. Any other row goes through isRequired for its IMEI.
            String noImeiHint = getString(R.string.hint_forbid_input_imei);
            if (!noImeiHint.equals(et_imei.getHint().toString())) {
                if (isRequired("21imei", imei)) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品串号为空！", 0);
                    return true;
                }
            }

            String productName = tv_product.getText().toString();
            if (TextUtils.isEmpty(productName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", 0);
                return true;
            }
            String productMark = tv_mark.getText().toString();
            if (TextUtils.isEmpty(productMark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品标识为空，请选择！", 0);
                return true;
            }
            String unitPrice = et_price.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", 0);
                return true;
            }
            // The mark is compared as displayed text. For a "赠品" row the price is parsed as a
            // double, so "0" and "0.00" pass and "1" or "0.01" is rejected.
            if ("赠品".equals(productMark)) {
                // 商品标识为赠品
                if (Double.parseDouble(unitPrice) != 0) {
                    BaseTools.showToastCenter(getApplicationContext(), "第" + (i + 1) + "个商品标识为赠品，单价必须为0！", 0);
                    return true;
                }
            }
            String quantity = et_qty.getText().toString();
            if (TextUtils.isEmpty(quantity)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", 0);
                return true;
            }

            // The warehouse name and clerk 1 are checked with isEmpty, so they are always
            // required. Clerk 2 and the remark go through isRequired.
            String warehouseName = tv_warehouse.getText().toString();
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerk1.getText().toString();
            if (TextUtils.isEmpty(warehouseName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", 0);
                return true;
            }
            // Both clerk 1's name and its id must be present; a name shown without a matching id
            // still fails.
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", 0);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("21salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员2为空，请选择！", 0);
                return true;
            }

            // The remark is trimmed, so a remark of only spaces counts as blank. The IMEI, price
            // and quantity are not trimmed.
            String remark = et_remark.getText().toString().trim();

            if (isRequired("21remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品备注为空！", 0);
                return true;
            }
            // 产品id
            String productId = tv_productId.getText().toString();
            // 仓库id
            String warehouseId = tv_warehouseId.getText().toString();
            // 合计
            String totalPrice = tv_amount.getText().toString();
            // 店员姓名_2
            String salesclerkName2 = tv_salesclerk2.getText().toString();
            // The row's textual mark is stored as an int through BaseTools.getIntProductMark,
            // after the empty check above.
            RetailDetail product = new RetailDetail(imei, quantity, unitPrice, totalPrice, warehouseId, warehouseName, productId, productName);
            product.setSalesId(salesclerkId1);
            product.setSalesName(salesclerkName1);
            product.setSalesId2(salesclerkId2);
            product.setSalesName2(salesclerkName2);
            product.setRemark(remark);
            product.setProductMark(BaseTools.getIntProductMark(productMark));

            productLists.add(product);
        }

        // Pairwise scan for repeated IMEIs, run only after every row has passed its own checks.
        // For each i, j counts down from the last row to i+1. With IMEIs A, B, A, the pass with
        // i=0 and j=2 reports rows 1 and 3. Empty IMEIs are never treated as duplicates.
        for (int i = 0; i < productLists.size(); i++) {
            String currentProduct = productLists.get(i).getImei();
            for (int j = productLists.size() - 1; j > i; j--) {
                // 判断当有串号相同且不为空时而重复
                if (!TextUtils.isEmpty(currentProduct) && currentProduct.equals(productLists.get(j).getImei())) {
                    BaseTools.showToastCenter(getApplicationContext(), "串号：" + currentProduct + ",在第" + (i + 1)
                            + "项和第" + (j + 1) + "项商品信息中重复", 1);
                    return true;
                }
            }
        }

        /************************************************
         * 套餐信息
         ************************************************/
        comboLists = new ArrayList<RetailDetail>();
        // Combo rows are read the same way as product rows, with their own set of view ids.
        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View childView = llyt_combos.getChildAt(i);
            // 套餐业务号码
            EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
            // 套餐id
            TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
            // 套餐名称
            TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
            // 金额
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            // 结算金额
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
            // 客户类型id
            TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);
            // 客户类型名称
            TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
            // 开通日期
            TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
            // 备注
            EditText tv_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
            // 结算单位id
            TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
            // 结算单位名称
            TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            // 套餐业务类型id
            TextView tv_ywTypeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
            // 套餐业务类型名称
            TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
            // 关联串号
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
            // 店员1id
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
            // 店员2id
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
            // 店员1名称
            TextView tv_salesclerkName1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
            // 店员2名称
            TextView tv_salesclerkName2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
            // 入网积分
            EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
            // 类型id
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
            // 佣金方案
            TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);

            // The key phone number is always required. The commission scheme, business type,
            // customer type, dates, clerk 2 and remark are gated by isRequired.
            String keyPhone = et_mobile.getText().toString();
            if (TextUtils.isEmpty(keyPhone)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", 0);
                return true;
            }
            // 酬金方案
            String schemeId = tv_schemeId.getText().toString();
            if (isRequired("23schemaName", schemeId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐佣金方案为空，请选择！", 0);
                return true;
            }
            // 名称
            String comboName = tv_combos.getText().toString();
            if (TextUtils.isEmpty(comboName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐名称为空，请重新选择！", 0);
                return true;
            }
            // 业务类型名称
            String ywTypeName = tv_ywType.getText().toString();
            if (isRequired("23ccTypeName", ywTypeName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐业务类型为空，请选择！", 0);
                return true;
            }

            // 金额
            String amounts = et_amount1.getText().toString();
            if (TextUtils.isEmpty(amounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", 0);
                return true;
            }
            // 结算金额
            String settleAmounts = et_amount2.getText().toString();
            if (TextUtils.isEmpty(settleAmounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", 0);
                return true;
            }

            // 入网积分
            String point = et_point.getText().toString();
            if (TextUtils.isEmpty(point)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", 0);
                return true;
            }
            // charAt(0) is reached only after the empty check, so point has at least one character
            // here.
            if (point.charAt(0) == '.') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", 0);
                return true;
            }
            // Rejects a lone "-", a string starting with '.', one containing "-." or one ending in
            // '.'. For example, ".5", "-", "-.5" and "12." fail while "12", "-3" and "1.5" pass
            // these checks.
            if (point.length() == 1 && point.charAt(0) == '-') {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", 0);
                return true;
            }
            if (point.length() >= 2) {
                if (point.contains("-.")) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", 0);
                    return true;
                }
                if (point.charAt(point.length() - 1) == '.') {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", 0);
                    return true;
                }
            }

            // 客户类型名称
            String typeName = tv_type.getText().toString();
            if (isRequired("23mbpackCustTypeName", typeName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐客户类型为空，请选择！", 0);
                return true;
            }
            // The end-date view is looked up here, after the customer-type check, rather than with
            // the other views.
            TextView tv_endDate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
            // 开通日期
            String date = tv_date.getText().toString();
            if (isRequired("23openningDate", date)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期为空，请选择！", 0);
                return true;
            }
            // 结束日期
            String endDate = tv_endDate.getText().toString();
            if (isRequired("23endingDate", endDate)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐到期日期为空，请选择！", 0);
                return true;
            }
            // 对日期进行比较，开通日期不能大于到期结束日期
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(endDate)) {
                boolean isOpenDateBig = FormatUtils.compareDate(date, endDate);
                if (isOpenDateBig) {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", 0);
                    return true;
                }
            }
            // 结算单位名称
            String unitName = tv_jsdw.getText().toString();
            String unitId = tv_jsdwId.getText().toString();
            // The settlement unit needs both its name and its id, whatever isRequired says.
            if (TextUtils.isEmpty(unitName) || TextUtils.isEmpty(unitId)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", 0);
                return true;
            }

            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerkName1.getText().toString();
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", 0);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("23salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员2为空，请选择！", 0);
                return true;
            }

            String remark = tv_remark.getText().toString().trim();

            if (isRequired("23remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐备注，请输入！", 0);
                return true;
            }
            // 类型id
            String policyProductId = tv_policyProductId.getText().toString();
            // 套餐id
            String comboId = tv_combosId.getText().toString();
            // 关联串号
            String relevanceImei = tv_relevanceImei.getText().toString();
            // 客户类型id
            String typeId = tv_typeId.getText().toString();
            // 业务类型id
            String ywTypeId = tv_ywTypeId.getText().toString();
            // 店员2名称
            String salesclerkName2 = tv_salesclerkName2.getText().toString();

            // The same amounts string fills two positions of the constructor, with a literal "1"
            // between them. The remaining details are applied through setters afterwards.
            RetailDetail combo = new RetailDetail(amounts, "1", amounts, comboId, comboName, settleAmounts, keyPhone,
                    typeName, typeId, date, remark);
            combo.setCcTypeId(ywTypeId);
            combo.setCcTypeName(ywTypeName);
            combo.setSupplierCustId(unitId);
            combo.setSupplierCustName(unitName);
            combo.setRelevanceImei(relevanceImei);
            combo.setSalesId(salesclerkId1);
            combo.setSalesName(salesclerkName1);
            combo.setSalesId2(salesclerkId2);
            combo.setSalesName2(salesclerkName2);
            combo.setPoint(point);
            combo.setPolicyProductId(policyProductId);
            combo.setEndingDate(endDate);
            combo.setSchemeId(schemeId);

            comboLists.add(combo);
        }
        /****************************************************
         * 分期信息
         ****************************************************/
        installmentLists = new ArrayList<RetailDetail>();
        // Installment rows. Only the amount, bill number and clerk 1 are always required; the
        // name, id, linked IMEI, clerk 2 name and rate are read without a check.
        for (int i = 0; i < llyt_installments.getChildCount(); i++) {
            View childView = llyt_installments.getChildAt(i);
            TextView tv_idInstallment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            // 分期名称
            TextView tv = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            // 分期贷款金额
            EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            // 分期业务单号
            EditText et_bill = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            // 备注
            EditText tv_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);
            // 关联串号
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            // 店员id1
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            // 店员id2
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            // 店员1名称
            TextView tv_salesclerkName1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            // 店员2名称
            TextView tv_salesclerkName2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_yjbl = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);

            String name = tv.getText().toString();

            String amounts = et_amount.getText().toString();
            if (TextUtils.isEmpty(amounts)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", 0);
                return true;
            }
            String bill = et_bill.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", 0);
                return true;
            }

            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerkName1.getText().toString();
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", 0);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("24salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员2为空，请选择！", 0);
                return true;
            }

            String remark = tv_remark.getText().toString().trim();
            if (isRequired("24remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期备注，请输入！", 0);
                return true;
            }
            String idName = tv_idInstallment.getText().toString();// 分期id
            String relevanceImei = tv_relevanceImei.getText().toString();// 关联串号
            String salesclerkName2 = tv_salesclerkName2.getText().toString();// 店员姓名2
            String yjbl = tv_yjbl.getText().toString();//佣金提成
            RetailDetail installment = new RetailDetail(idName, name, amounts, remark);
            // The installment's business bill number is stored through setKeyPhone.
            installment.setKeyPhone(bill);
            installment.setRelevanceImei(relevanceImei);
            installment.setSalesId(salesclerkId1);
            installment.setSalesName(salesclerkName1);
            installment.setSalesId2(salesclerkId2);
            installment.setSalesName2(salesclerkName2);
            // Drops the '%' and anything after it, so "12.5%" becomes "12.5". A value without '%',
            // or an empty one, is stored unchanged.
            if (!TextUtils.isEmpty(yjbl) && yjbl.contains("%")) {
                yjbl = yjbl.substring(0, yjbl.indexOf("%"));
            }
            installment.setCommRate(yjbl);

            installmentLists.add(installment);
        }
        /**************************************************
         * 保障服务
         **************************************************/
        assuranceLists = new ArrayList<RetailDetail>();
        // Assurance rows. The unit price, bill number and clerk 1 are always required; the name,
        // total, id and linked IMEI are passed through without a check.
        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View childView = llyt_assurances.getChildAt(i);
            // 保障服务id
            TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);

            TextView tv_assuranceName = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            // 保障服务单价
            EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            // 保障服务合计
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            // 保障服务单号
            EditText et_billnum = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);
            // 备注
            EditText tv_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);
            // 关联串号
            TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
            // 店员id1
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            // 店员id2
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
            // 店员姓名1
            TextView tv_salesclerkName1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            // 店员姓名2
            TextView tv_salesclerkName2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            // 结算金额
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            // 类型id
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            String name = tv_assuranceName.getText().toString();
            String unitPrice = et_unitPrice.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", 0);
                return true;
            }
            String bill = et_billnum.getText().toString();
            if (TextUtils.isEmpty(bill)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", 0);
                return true;
            }
            String salesclerkId1 = tv_salesclerkId1.getText().toString();
            String salesclerkName1 = tv_salesclerkName1.getText().toString();
            if (TextUtils.isEmpty(salesclerkName1) || TextUtils.isEmpty(salesclerkId1)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", 0);
                return true;
            }

            String salesclerkId2 = tv_salesclerkId2.getText().toString();
            if (isRequired("25salesName2", salesclerkId2)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员2为空，请选择！", 0);
                return true;
            }

            String remark = tv_remark.getText().toString().trim();
            if (isRequired("25remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务备注，请输入！", 0);
                return true;
            }
            // 结算金额
            String settleAmounts = et_amount2.getText().toString();
            // Unlike combos, an empty settlement amount is not an error here; it defaults to
            // "0.00".
            if (TextUtils.isEmpty(settleAmounts)){
                settleAmounts="0.00";
            }


            // 类型id
            String policyProductId = tv_policyProductId.getText().toString();
            // 保障服务id
            String assuranceId = tv_assuranceId.getText().toString();
            // 关联串号
            String relevanceImei = tv_relevanceImei.getText().toString();
            // 金额
            String amounts = tv_amount.getText().toString();
            // 店员姓名2
            String salesclerkName2 = tv_salesclerkName2.getText().toString();

            RetailDetail assurance = new RetailDetail(unitPrice, amounts, assuranceId, name, bill, remark);
            assurance.setRelevanceImei(relevanceImei);
            assurance.setSalesId(salesclerkId1);
            assurance.setSalesName(salesclerkName1);
            assurance.setSalesId2(salesclerkId2);
            assurance.setSalesName2(salesclerkName2);
            assurance.setSettleAmounts(settleAmounts);
            assurance.setPolicyProductId(policyProductId);

            assuranceLists.add(assurance);
        }
        // This runs after all four loops, so any row error is reported first. It fires only when
        // all four containers have no rows, because then every loop added nothing.
        if (llyt_products.getChildCount() == 0 && llyt_combos.getChildCount() == 0 && llyt_installments.getChildCount() == 0
                && llyt_assurances.getChildCount() == 0) {
            BaseTools.showToast(getApplicationContext(), "请添加信息！", 0);
            return true;
        }
        // 有带串号的商品时，每个套餐都必须关联串号
        for (int i = 0; i < productLists.size(); i++) {
            if (TextUtils.isEmpty(productLists.get(i).getImei())) {
                continue;
            }
            for (int j = 0; j < comboLists.size(); j++) {
                if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
                    BaseTools.showToast(getApplicationContext(), "第" + (j + 1) + "个套餐关联串号为空，请选择！", 0);
                    return true;
                }
            }
        }
        // Reaching here means every section passed, and mobilePhone, memberName, headRemark, sex
        // and the four lists all reflect the current screen.
        return false;
    }

}
