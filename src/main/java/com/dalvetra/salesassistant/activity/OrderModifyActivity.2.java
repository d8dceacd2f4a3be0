/*
 * Validates an order-editing form and turns its rows into RetailDetail objects. hasEmptyData first
 * checks the customer and member header fields, then walks four row containers in turn: products,
 * combos, installments and assurances. Each row is read through the ids of its child views,
 * checked, and built into a RetailDetail added to the matching list field. The method stops at the
 * first problem it finds, shows a toast naming the field and, for rows, the 1-based row number,
 * and returns true. The list fields and header values are complete only when it returns false.
 */
package com.dalvetra.salesassistant.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
 * Order-editing screen whose fields hold both the input views and the values gathered from them
 * during validation.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

	/**
	 * Header input views; within this code they are only read, in hasEmptyData, never written
	 * except for clearing the points field.
	 */
	private EditText et_memberMobile;// 客户手机号码
	private EditText et_memberName;
	private EditText et_phone;// 电话号码
	private TextView tv_card_type;// 证件类型
	private EditText et_idcard;
	private RadioGroup rdg_sex;
	private TextView tv_birthday;
	private EditText et_card_no;
	private EditText et_use_points;
	private TextView tv_current_points;
	private EditText et_couponCode;
	/**
	 * Row containers: each child view is one row, and its sub-views are found by id during
	 * validation, so row layouts must contain every id looked up below.
	 */
	private LinearLayout llyt_products;
	private LinearLayout llyt_combos;
	private LinearLayout llyt_installments;
	private LinearLayout llyt_assurances;
	private EditText et_headRemark;

	/**
	 * retailWayName and companyCCId are not assigned in this code; hasEmptyData only tests them
	 * with isRequired, so they must be set before validation runs.
	 */
	private String retailWayName;
	private String companyCCId;
	private String id;
	/**
	 * mobilePhone, memberName and headRemark are written as a side effect of hasEmptyData, the
	 * first two with all spaces removed.
	 */
	private String mobilePhone,memberName,headRemark, productId;

	/**
	 * Each list is replaced with a new ArrayList on every hasEmptyData call; if validation stops
	 * partway, a list may hold only the rows read so far, or still be the list from an earlier
	 * call.
	 */
	private List<RetailDetail> productLists, comboLists, installmentLists, assuranceLists;


	/**
	 * -1 means no sex chosen yet, 1 is the man button and 0 the woman button; it is only
	 * overwritten when a button is checked.
	 */
	private int sex = -1;

	/**
	 * 判断必填数据是否为空
	 * 
	 * @return 若输入信息全部有效，则返回false,如果为空，则返回true
	 */
	private boolean hasEmptyData() {
		// replace removes every space, not only leading and trailing ones, so "12 34" is tested
		// and stored as "1234".
		mobilePhone = et_memberMobile.getText().toString().replace(" ", "");
		// Each header check passes a key and the value to isRequired; a true answer shows a toast
		// and ends validation at once, so later fields are not examined.
		if (isRequired("12mobilePhone", mobilePhone)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！", Toast.LENGTH_SHORT);
			return true;
		}
		memberName = et_memberName.getText().toString().replace(" ", "");
		if (isRequired("12name", memberName)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户姓名！", Toast.LENGTH_SHORT);
			return true;
		}
		String phone = et_phone.getText().toString().replace(" ", "");
		if (isRequired("12phone", phone)) {
			BaseTools.showToast(getApplicationContext(), "请输入电话号码！", Toast.LENGTH_SHORT);
			return true;
		}
		String cardTypeName = tv_card_type.getText().toString().replace(" ", "");
		if (isRequired("12cardTypeName", cardTypeName)) {
			BaseTools.showToast(getApplicationContext(), "请选择证件类型！", Toast.LENGTH_SHORT);
			return true;
		}
		String idcard = et_idcard.getText().toString().replace(" ", "");
		if (isRequired("12idcard", idcard)) {
			BaseTools.showToast(getApplicationContext(), "请输入证件号码！", Toast.LENGTH_SHORT);
			return true;
		}

		// If neither button is checked, sex keeps whatever value it had before, which is -1 on
		// first use.
		if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
			sex = 1;
		} else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
			sex = 0;
		}
		// Turns the -1 sentinel into an empty string so isRequired sees no value in the same way
		// as for text fields; 1 becomes "1" and 0 becomes "0".
		String sexStr = sex == -1 ? "" : sex + "";
		if (isRequired("12sex", sexStr)) {
			BaseTools.showToast(getApplicationContext(), "请选择会员性别！", Toast.LENGTH_SHORT);
			return true;
		}
		String birthday = tv_birthday.getText().toString().replace(" ", "");
		if (isRequired("12birthday", birthday)) {
			BaseTools.showToast(getApplicationContext(), "请选择会员生日！", Toast.LENGTH_SHORT);
			return true;
		}

		String cardNo = et_card_no.getText().toString().replace(" ", "");
		if (isRequired("12cardNo", cardNo)) {
			BaseTools.showToast(getApplicationContext(), "请输入会员卡号！", Toast.LENGTH_SHORT);
			return true;
		}
		// Unlike the fields above, the points text is used as typed, without removing spaces.
		String consumePoints = et_use_points.getText().toString();
		if (isRequired("12consumePoints", consumePoints)) {
			BaseTools.showToast(getApplicationContext(), "请输入使用积分！", Toast.LENGTH_SHORT);
			return true;
		}
		// Using points needs a member name even when isRequired let an empty name through above.
		if (!TextUtils.isEmpty(consumePoints)) {
			if (TextUtils.isEmpty(memberName)) {
				BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
				return true;
			}
			String current_points = tv_current_points.getText().toString();
			// The current balance minus the points to use, parsed as an int; with 500 shown and
			// 600 entered the difference is -100, so the next branch rejects it.
			int totalPrice = Integer.parseInt(ArithUtils.sub(current_points, consumePoints));
			if (totalPrice < 0) {
				BaseTools.showToastCenter(getApplicationContext(), "积分不能超过【" + current_points + "】!",
						Toast.LENGTH_SHORT);
				// Clears the rejected points entry so the user must type a new amount.
				et_use_points.setText(null);
				return true;
			}
		}

		String code = et_couponCode.getText().toString();
		// A coupon code also needs a member name; an empty code passes whatever the name.
		if (TextUtils.isEmpty(memberName) && !TextUtils.isEmpty(code)) {
			BaseTools.showToastCenter(getApplicationContext(), "请先选择会员！", Toast.LENGTH_SHORT);
			return true;
		}

		headRemark = et_headRemark.getText().toString();
		if (isRequired("11remark", headRemark)) {
			BaseTools.showToast(getApplicationContext(), "请输入底部备注！", Toast.LENGTH_SHORT);
			return true;
		}
		// companyCCId and retailWayName come from earlier selections, not from views read here.
		if (isRequired("23companyCCName", companyCCId )) {
			BaseTools.showToast(getApplicationContext(), "请先选择运营商工号！", Toast.LENGTH_SHORT);
			return true;
		}
		if (isRequired("11retailWayName", retailWayName)) {
			BaseTools.showToast(getApplicationContext(), "请先选择出库方式！", Toast.LENGTH_SHORT);
			return true;
		}
		// Product rows are checked in order; the first bad row stops validation, and its number in
		// the toast is i + 1.
		productLists = new ArrayList<>();
		for (int i = 0; i < llyt_products.getChildCount(); i++) {
			View view = llyt_products.getChildAt(i);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_productId = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) view.findViewById(R.id.item_ordering_product_et_price);
			EditText et_quantity = (EditText) view.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_product_tv_amount);
			TextView tv_warehouse = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_warehouse_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			EditText tv_imei = (EditText) view.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) view.findViewById(R.id.item_ordering_product_et_remark);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_id);
			TextView tv_product_mark = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_mark);

			String imei = tv_imei.getText().toString();
			// The IMEI field's hint acts as a flag: when it equals the "forbid input" hint string,
			// the row takes no IMEI and the isRequired check is skipped.
			String hint_imei = getString(R.string.hint_forbid_input_imei);// 禁止输入imei
			if (!hint_imei.equals(tv_imei.getHint().toString())) {
				if (isRequired("21imei", imei)) {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品串号为空！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			String name = tv_name.getText().toString();
			if (TextUtils.isEmpty(name)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String mark = tv_product_mark.getText().toString();
			if (TextUtils.isEmpty(mark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品标识为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String price = et_price.getText().toString();
			if (TextUtils.isEmpty(price)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// A row marked "赠品" must have price 0; "0" and "0.00" both pass because the text is
			// parsed as a double before comparing.
			if ("赠品".equals(mark) && Double.parseDouble(price) != 0) {
				BaseTools.showToastCenter(getApplicationContext(), "第" + (i + 1) + "个商品标识为赠品，单价必须为0！", Toast.LENGTH_SHORT);
				return true;
			}
			String quantity = et_quantity.getText().toString();
			if (TextUtils.isEmpty(quantity)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String warehouse = tv_warehouse.getText().toString();
			String salesId1 = tv_salesclerk_id1.getText().toString();
			String salesName1 = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(warehouse)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// Clerk 1 needs both the shown name and the id kept in a separate text view; a name
			// with no id is rejected.
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String salesId2 = tv_salesclerk_id2.getText().toString();
			// For clerk 2 only the id view is tested, and only when isRequired reports it as
			// required.
			if (isRequired("21salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			String remark = et_remark.getText().toString().trim();
			if (isRequired("21remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品备注为空！", Toast.LENGTH_SHORT);
				return true;
			}

			// These text views hold ids and values that are carried into the RetailDetail without
			// any check.
			String product_id = tv_productId.getText().toString();
			String warehouseId = tv_warehouse_id.getText().toString();
			String amount = tv_amount.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			// This local id is the row's own id and hides the activity's id field inside the loop.
			String id = tv_id.getText().toString();

			// Constructor arguments follow RetailDetail's product constructor order: imei,
			// quantity, price, amount, warehouse id, warehouse name, product id, name.
			RetailDetail product = new RetailDetail(imei, quantity, price, amount, warehouseId, warehouse, product_id,
					name);
			product.setSalesId(salesId1);
			product.setSalesName(salesName1);
			product.setSalesId2(salesId2);
			product.setSalesName2(salesName2);
			product.setRemark(remark);
			product.setId(id);
			// The text mark is stored as the int that BaseTools.getIntProductMark maps it to.
			product.setProductMark(BaseTools.getIntProductMark(mark));
			productLists.add(product);
		}

		// Compares each IMEI with every later row, scanning from the end back toward i; empty
		// IMEIs are skipped. If rows 1 and 3 share an IMEI, the toast names items 1 and 3.
		for (int i = 0; i < productLists.size(); i++) {
			String curStr = productLists.get(i).getImei();
			for (int j = productLists.size() - 1; j > i; j--) {
				if (!TextUtils.isEmpty(curStr) && curStr.equals(productLists.get(j).getImei())) {
					BaseTools.showToastCenter(getApplicationContext(),
							"串号：" + curStr + ",在第" + (i + 1) + "项和第" + (j + 1) + "项商品信息中重复", Toast.LENGTH_LONG);
					return true;
				}
			}
		}

		// Combo rows are checked in order, in the same way as product rows.
		comboLists = new ArrayList<>();
		for (int i = 0; i < llyt_combos.getChildCount(); i++) {
			View view = llyt_combos.getChildAt(i);
			EditText et_keyPhone = (EditText) view.findViewById(R.id.item_ordering_combos_et_mobile);
			TextView tv_name_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name);
			EditText et_amount1 = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount1);
			EditText et_amount2 = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount2);
			TextView tv_type_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type_id);
			TextView tv_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type);
			TextView tv_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_date);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_combos_tv_remark);
			TextView tv_jsdw_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
			TextView tv_jsdw = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw);
			TextView tv_yw_type_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
			TextView tv_yw_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype);
			TextView tv_imei = (TextView) view.findViewById(R.id.item_ordering_combos_tv_glimei);
			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
			EditText et_point = (EditText) view.findViewById(R.id.item_ordering_combos_et_point);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_id);
			TextView tv_policy_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_policy_id);
			TextView tv_scheme_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_scheme_id);

			// Reuses the header-level local phone for the combo's business number, so the header
			// phone value is no longer held here.
			phone = et_keyPhone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// The value tested and stored as the scheme comes from the scheme-id view, not from a
			// name view.
			String schemName = tv_scheme_id.getText().toString();
			if (isRequired("23schemaName", schemName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐佣金方案为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String comboName = tv_name.getText().toString();
			if (TextUtils.isEmpty(comboName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐名称为空，请重新选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String ywType = tv_yw_type.getText().toString();
			if (isRequired("23ccTypeName", ywType)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐业务类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String amounts = et_amount1.getText().toString();
			if (TextUtils.isEmpty(amounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String settleAmounts = et_amount2.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String integral = et_point.getText().toString();
			if (TextUtils.isEmpty(integral)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// Rejects points text that starts with '.', is a lone '-', contains "-.", or ends with
			// '.': ".5", "-", "-.5" and "5." fail, while "-5" and "12.5" pass.
			if (integral.charAt(0) == '.') {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			if (integral.length() == 1 && integral.charAt(0) == '-') {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			// The length guard keeps the trailing-'.' test from repeating the single-character
			// cases handled just above.
			if (integral.length() >= 2) {
				if (integral.contains("-.")) {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
				if (integral.charAt(integral.length() - 1) == '.') {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			String customerType = tv_type.getText().toString();
			if (isRequired("23mbpackCustTypeName", customerType)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐套餐客户类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			TextView tv_end_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_end_date);
			String startTime = tv_date.getText().toString();
			if (isRequired("23openningDate", startTime)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String endTime = tv_end_date.getText().toString();
			if (isRequired("23endingDate", endTime)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐到期日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// Dates are compared only when both are present; a true result from
			// FormatUtils.compareDate is treated as the opening date being after the ending date.
			if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
				boolean flag = FormatUtils.compareDate(startTime, endTime);
				if (flag) {
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			String settlement = tv_jsdw.getText().toString();
			String jsdwId = tv_jsdw_id.getText().toString();
			// The settlement unit needs both its name and its id view filled.
			if (TextUtils.isEmpty(settlement) || TextUtils.isEmpty(jsdwId)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales1Id = tv_salesclerk_id1.getText().toString();
			String sales1Name = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(sales1Name) || TextUtils.isEmpty(sales1Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales2Id = tv_salesclerk_id2.getText().toString();
			if (isRequired("23salesName2", sales2Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String remark = tv_remark.getText().toString().trim();
			if (isRequired("23remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个套餐备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			String policyId = tv_policy_id.getText().toString();
			String nameId = tv_name_id.getText().toString();
			String imei = tv_imei.getText().toString();
			String typeId = tv_type_id.getText().toString();
			String ywTypeId = tv_yw_type_id.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			String id = tv_id.getText().toString();

			// For a combo the quantity is always "1", and amounts fills both the price and the
			// amount positions.
			RetailDetail combo = new RetailDetail(amounts, "1", amounts, nameId, comboName, settleAmounts, phone,
					customerType, typeId, startTime, remark);
			combo.setCcTypeId(ywTypeId);
			combo.setCcTypeName(ywType);
			combo.setSupplierCustId(jsdwId);
			combo.setSupplierCustName(settlement);
			combo.setRelevanceImei(imei);
			combo.setSalesId(sales1Id);
			combo.setSalesName(sales1Name);
			combo.setSalesId2(sales2Id);
			combo.setSalesName2(salesName2);
			combo.setPoint(integral);
			combo.setId(id);
			combo.setPolicyProductId(policyId);
			combo.setEndingDate(endTime);
			// The scheme id read above is stored as the scheme.
			combo.setSchemeId(schemName);
			comboLists.add(combo);

		}

		// Installment rows need an amount, a bill number and clerk 1; clerk 2 and the remark are
		// checked only as isRequired decides.
		installmentLists = new ArrayList<>();
		for (int i = 0; i < llyt_installments.getChildCount(); i++) {
			View view = llyt_installments.getChildAt(i);
			TextView tv_name_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name);// installment
			EditText et_amount = (EditText) view.findViewById(R.id.item_ordering_installment_et_amount);
			EditText et_keyPhone = (EditText) view.findViewById(R.id.item_ordering_installment_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_installment_tv_remark);

			TextView tv_imei = (TextView) view.findViewById(R.id.item_ordering_installment_tv_glimei);

			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_id);
			TextView tv_commRate = (TextView) view.findViewById(R.id.item_ordering_installment_tv_yjbl);// 佣金比例

			// The installment name is read but not checked, so an empty name is accepted.
			String installmentName = tv_name.getText().toString();
			String amounts = et_amount.getText().toString();
			if (TextUtils.isEmpty(amounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String billId = et_keyPhone.getText().toString();
			if (TextUtils.isEmpty(billId)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales1Id = tv_salesclerk_id1.getText().toString();
			String sales1Name = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(sales1Name) || TextUtils.isEmpty(sales1Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales2Id = tv_salesclerk_id2.getText().toString();
			if (isRequired("24salesName2", sales2Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String remark = tv_remark.getText().toString().trim();
			if (isRequired("24remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个分期备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String nameId = tv_name_id.getText().toString();
			String imei = tv_imei.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			String id = tv_id.getText().toString();
			String commRate = tv_commRate.getText().toString();			

			RetailDetail installment = new RetailDetail(nameId, installmentName, amounts, remark);
			installment.setKeyPhone(billId);
			installment.setRelevanceImei(imei);
			installment.setSalesId(sales1Id);
			installment.setSalesName(sales1Name);
			installment.setSalesId2(sales2Id);
			installment.setSalesName2(salesName2);
			installment.setId(id);
			// Strips a percent sign and everything after it, so "3.5%" is stored as "3.5"; text
			// without '%' is kept as is.
			if (!TextUtils.isEmpty(commRate) && commRate.contains("%")) {
				commRate = commRate.substring(0, commRate.indexOf("%"));
			}
			installment.setCommRate(commRate);
			installmentLists.add(installment);

		}

		// Assurance rows need a unit price, a bill number and clerk 1; the settlement amount is
		// optional.
		assuranceLists = new ArrayList<>();
		for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
			View view = llyt_assurances.getChildAt(i);
			TextView tv_name_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name);
			EditText et_unitPrice = (EditText) view.findViewById(R.id.item_ordering_assurance_et_price);
			TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_amount);
			EditText et_keyPhone = (EditText) view.findViewById(R.id.item_ordering_assurance_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_assurance_tv_remark);
			TextView tv_imei = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_glimei);

			TextView tv_salesclerk_id1 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_id);
			EditText et_settleAmounts = (EditText) view.findViewById(R.id.item_ordering_assurance_et_amount2);
			TextView tv_policy_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_policy_id);

			String assuranceName = tv_name.getText().toString();
			String unitPrice = et_unitPrice.getText().toString();
			if (TextUtils.isEmpty(unitPrice)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String keyPhone = et_keyPhone.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales1Id = tv_salesclerk_id1.getText().toString();
			String sales1Name = tv_salesclerk1.getText().toString();
			if (TextUtils.isEmpty(sales1Name) || TextUtils.isEmpty(sales1Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String sales2Id = tv_salesclerk_id2.getText().toString();
			if (isRequired("25salesName2", sales2Id)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			String remark = tv_remark.getText().toString().trim();
			if (isRequired("25remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个保障服务备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// An empty settlement amount becomes "0.00" rather than failing validation.
			String settleAmounts = et_settleAmounts.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				settleAmounts = "0.00";
			}
			String policyId = tv_policy_id.getText().toString();
			String nameId = tv_name_id.getText().toString();
			String imei = tv_imei.getText().toString();
			String amounts = tv_amount.getText().toString();
			String salesName2 = tv_salesclerk2.getText().toString();
			String id = tv_id.getText().toString();

			// The total comes from the amount view, which is not checked; only the unit price is
			// required.
			RetailDetail assurance = new RetailDetail(unitPrice, amounts, nameId, assuranceName, keyPhone, remark);
			assurance.setRelevanceImei(imei);
			assurance.setSalesId(sales1Id);
			assurance.setSalesName(sales1Name);
			assurance.setSalesId2(sales2Id);
			assurance.setSalesName2(salesName2);
			assurance.setId(id);
			assurance.setSettleAmounts(settleAmounts);
			assurance.setPolicyProductId(policyId);
			assuranceLists.add(assurance);

		}

		// Rejects an order with no rows at all; the loops above do nothing on empty containers, so
		// this check can come after them.
		if (llyt_products.getChildCount() == 0 && llyt_combos.getChildCount() == 0
				&& llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) {
			BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
			return true;
		}
		
			// If any product row has an IMEI, every combo must have a linked IMEI. The first combo
			// without one is reported, and a single failure ends the method, so the outer loop
			// never repeats a message.
			for (int i = 0; i < productLists.size(); i++) {
				if (!TextUtils.isEmpty(productLists.get(i).getImei())) {// 商品绑定串号
					for (int j = 0; j < comboLists.size(); j++) {// 如果存在套餐，判断其是否绑定关联串号，绑定才提交
						if (TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())) {
							BaseTools.showToast(getApplicationContext(),
									"第" + (j + 1) + "个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
							return true;
						}
					}
				}
			}
			
		
		

		// Reaching here means every check passed and all four lists hold the current rows.
		return false;
	}

}
