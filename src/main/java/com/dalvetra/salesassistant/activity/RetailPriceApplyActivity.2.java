package com.dalvetra.salesassistant.activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.ArrayList;
import java.util.List;

public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

	private EditText et_memberMobile, et_memberName, et_phone, et_idcard,
			et_card_no;
	private RadioGroup rdg_sex;
	private int sex = -1;
	private TextView tv_card_type, tv_birthday;
	private CheckBox cb_applyType1, cb_applyType2;

	private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;

	private EditText et_headRemark;

	private String memberName, mobilePhone, headRemark;

	private String retailWayName;

	private List<RetailDetail> productLists;
	private List<RetailDetail> comboLists;
	private List<RetailDetail> installmentLists;
	private List<RetailDetail> assuranceLists;

	/**
	 * 判断是否有空数据
	 */
	private boolean hasEmptyData() {
		// Returns true as soon as the first problem is found, after showing a toast for it, and
		// false only when every check passes. Checks run top to bottom, so only the earliest
		// missing field is reported. Along the way it writes mobilePhone, memberName, headRemark
		// and sex, and it replaces all four detail lists on every call, so a failed call can leave
		// some lists rebuilt and others still holding the previous call's rows.
		mobilePhone = et_memberMobile.getText().toString()
				.replace(" ", "");
		// The first argument is a key string passed to isRequired together with the value. Whether
		// an empty value counts as an error depends on what isRequired returns for that key, not
		// on a fixed rule here.
		if (isRequired("12mobilePhone", mobilePhone)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户手机号码！",
					Toast.LENGTH_SHORT);
			return true;
		}

		memberName = et_memberName.getText().toString()
				.replace(" ", "");
		if (isRequired("12name", memberName)) {
			BaseTools.showToast(getApplicationContext(), "请输入客户姓名！",
					Toast.LENGTH_SHORT);
			return true;
		}

		String phone = et_phone.getText().toString()
				.replace(" ", "");
		if (isRequired("12phone", phone)) {
			BaseTools.showToast(getApplicationContext(), "请输入电话号码！",
					Toast.LENGTH_SHORT);
			return true;
		}
		String cardType = tv_card_type.getText().toString()
				.replace(" ", "");
		if (isRequired("12cardTypeName", cardType)) {
			BaseTools.showToast(getApplicationContext(), "请选择证件类型！",
					Toast.LENGTH_SHORT);
			return true;
		}
		String idcard = et_idcard.getText().toString()
				.replace(" ", "");
		if (isRequired("12idcard", idcard)) {
			BaseTools.showToast(getApplicationContext(), "请输入证件号码！",
					Toast.LENGTH_SHORT);
			return true;
		}

		if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
			// sex is a field and is never reset to -1 in this method. If neither button is
			// checked, the value from an earlier call is kept.
			sex = 1;
		} else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
			sex = 0;
		}
		// -1 means "not chosen" and is turned into an empty string, so isRequired sees it the same
		// way as an empty text field.
		if (isRequired("12sex", sex == -1 ? "" : sex + "")) {
			BaseTools.showToast(getApplicationContext(), "请选择会员性别！",
					Toast.LENGTH_SHORT);
			return true;
		}

		String birthday = tv_birthday.getText().toString()
				.replace(" ", "");
		if (isRequired("12birthday", birthday)) {
			BaseTools.showToast(getApplicationContext(), "请选择会员生日！",
					Toast.LENGTH_SHORT);
			return true;
		}

		String cardNo = et_card_no.getText().toString()
				.replace(" ", "");
		if (isRequired("12cardNo", cardNo)) {
			BaseTools.showToast(getApplicationContext(), "请输入会员卡号！",
					Toast.LENGTH_SHORT);
			return true;
		}

		// Unlike the header fields above, spaces are not removed here, so a remark of only spaces
		// is passed to isRequired as it is.
		headRemark = et_headRemark.getText().toString();
		if (isRequired("11remark", headRemark)) {
			BaseTools.showToast(getApplicationContext(), "请输入底部备注！", Toast.LENGTH_SHORT);
			return true;
		}

		// At least one of the two apply-type boxes must be ticked. Both ticked is allowed.
		if(!cb_applyType1.isChecked() && !cb_applyType2.isChecked()){
			BaseTools.showToastCenter(getApplicationContext(), "申请类型至少勾选一项，请先勾选！", Toast.LENGTH_SHORT);
			return true;
		}

		// retailWayName is not read from a view in this method. It has to be set before this runs
		// and may still be null here.
		if (isRequired("11retailWayName", retailWayName)) {
			BaseTools.showToast(getApplicationContext(), "请先选择出库方式！", Toast.LENGTH_SHORT);
			return true;
		}
		// 添加商品信息
		productLists = new ArrayList<>();
		String productId, productName, productMark, salesId1, salesName1, salesId2, salesName2, warehouseId, warehouseName, unitPrice, qty, amounts, keyPhone, remark;
		String imei;
		String cost_unit, lowPrice, disprice, dissamounts;

		// Product rows are read in layout order. Messages number them from 1, so the first child
		// is "第1个".
		for (int i = 0; i < llyt_products.getChildCount(); i++) {
			View view = llyt_products.getChildAt(i);
			TextView tv_proName = (TextView) view.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_proId = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) view.findViewById(R.id.item_ordering_product_et_price);
			EditText et_qty = (EditText) view.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_product_tv_amount);
			TextView tv_storage_name = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_storage_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			EditText et_imei = (EditText) view.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) view.findViewById(R.id.item_ordering_product_et_remark);
			TextView tv_xsjg = (TextView) view.findViewById(R.id.item_ordering_product_tv_retailsale);
			TextView tv_zdxsjg = (TextView) view.findViewById(R.id.item_ordering_product_tv_lowprice);
			TextView tv_zkje = (TextView) view.findViewById(R.id.item_ordering_product_tv_discount_amount);
			TextView tv_cjbhs = (TextView) view.findViewById(R.id.item_ordering_product_tv_cost_unit);
			TextView tv_productMark = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_mark);

			productName = tv_proName.getText().toString();
			if (TextUtils.isEmpty(productName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			productMark = tv_productMark.getText().toString();
			if (TextUtils.isEmpty(productMark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品标识为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			unitPrice = et_price.getText().toString();
			if (TextUtils.isEmpty(unitPrice)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// 当商品标识为赠品时，判断单价是否为0
			if("赠品".equals(productMark) && (Double.parseDouble(unitPrice) != 0)){
				BaseTools.showToastCenter(getApplicationContext(),"第"+(i+1)+"个商品标识为赠品，单价必须为0！", Toast.LENGTH_SHORT);
				return true;
			}
			qty = et_qty.getText().toString();
			if (TextUtils.isEmpty(qty)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			warehouseName = tv_storage_name.getText().toString();
			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();

			// Warehouse is checked by name only, but the clerk-1 check below needs both name and
			// id to be filled.
			if (TextUtils.isEmpty(warehouseName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品仓库为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			// The value checked is the clerk-2 id, even though the key says salesName2.
			if (isRequired("21salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			remark = et_remark.getText().toString().trim();
			if (isRequired("21remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个商品备注为空！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// These values are stored without any check and may be empty.
			productId = tv_proId.getText().toString();
			warehouseId = tv_storage_id.getText().toString();
			amounts = tv_amount.getText().toString();
			imei = et_imei.getText().toString();
			salesName2 = tv_salesclerk_name2.getText().toString();
			// 零售价格
			cost_unit = tv_xsjg.getText().toString();
			// 最低价格
			lowPrice = tv_zdxsjg.getText().toString();
			// 折扣金额
			disprice = tv_zkje.getText().toString();
			// 成本价不含税
			dissamounts = tv_cjbhs.getText().toString();

			// Constructor argument order matters: imei, qty, unit price, amount, warehouse id,
			// warehouse name, product id, product name.
			RetailDetail detail = new RetailDetail(imei, qty, unitPrice,
					amounts, warehouseId, warehouseName, productId, productName
			);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			detail.setRemark(remark);
			detail.setSalePrice(cost_unit);
			detail.setLowPrice(lowPrice);
			detail.setAmountsOff(disprice);
			detail.setCostUnit(dissamounts);
			// The mark is stored as the int that BaseTools maps it to, not as the displayed text.
			detail.setProductMark(BaseTools.getIntProductMark(productMark));
			productLists.add(detail);
		}

		// 判断串号是否重复
		for (int i = 0; i < productLists.size(); i++) {
			String imei1 = productLists.get(i).getImei();
			for (int j = productLists.size() - 1; j > i; j--) {
				if (!TextUtils.isEmpty(imei1)
						&& imei1.equals(productLists.get(j).getImei())) {
					BaseTools.showToastCenter(getApplicationContext(), "串号："
							+ imei1 + ",在第" + (i + 1) + "项和第" + (j + 1)
							+ "项商品信息中重复", Toast.LENGTH_LONG);
					return true;
				}
			}
		}

		// 添加套餐信息
		comboLists = new ArrayList<>();
		String settleAmounts;
		String schemeName, combosName, combosId, ccType, ccTypeId, mbpackCustTypeName, mbpackCustTypeId,
				openSDate, endSDate, jsdwName, jsdwId, policyProductId, relevance_imei;
		for (int i = 0; i < llyt_combos.getChildCount(); i++) {
			View view = llyt_combos.getChildAt(i);

			EditText et_phone = (EditText) view.findViewById(R.id.item_ordering_combos_et_mobile);
			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_name);
			EditText tv_amount = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount1);
			EditText tv_js_amount = (EditText) view.findViewById(R.id.item_ordering_combos_et_amount2);
			TextView tv_typeid = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type_id);
			TextView tv_type = (TextView) view.findViewById(R.id.item_ordering_combos_tv_type);
			TextView tv_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_date);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_combos_tv_remark);
			TextView tv_jsdw_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
			TextView tv_jsdw_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_jsdw);
			// 业务类型id
			TextView tv_ywType_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
			TextView tv_ywType = (TextView) view.findViewById(R.id.item_ordering_combos_tv_ywtype);
			TextView tv_glimei = (TextView) view.findViewById(R.id.item_ordering_combos_tv_glimei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
			EditText et_point = (EditText)view.findViewById(R.id.item_ordering_combos_et_point);
			TextView tv_policy_product_id = (TextView)view.findViewById(R.id.item_ordering_combos_tv_policy_id);
			TextView tv_schemeId = (TextView)view.findViewById(R.id.item_ordering_combos_tv_scheme_id);
			

			keyPhone = et_phone.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐业务号码为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// The scheme field is filled from the scheme-id view, so schemeName holds that view's
			// text, and it is later passed to setSchemeId.
			schemeName = tv_schemeId.getText().toString();
			if(isRequired("23" + "schemaName", schemeName)){			
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐佣金方案为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			
			combosName = tv_name.getText().toString();
			if (TextUtils.isEmpty(combosName)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐名称为空，请重新选择！", Toast.LENGTH_SHORT);
				return true;
			}
			
			ccType = tv_ywType.getText().toString();
			if(isRequired("23ccTypeName", ccType)){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐套餐业务类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			
			amounts = tv_amount.getText().toString();
			if (TextUtils.isEmpty(amounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			settleAmounts = tv_js_amount.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐结算金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			
			String point = et_point.getText().toString();
			if(TextUtils.isEmpty(point)){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐积分为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			// 积分不可以为.开头
			if(point.charAt(0) == '.'){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			// 积分不可为-
			if(point.length() == 1 && point.charAt(0) == '-'){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// With a single character, "." and "-" are already rejected by the checks above, so
			// these two rules only matter for longer text.
			if(point.length() >= 2){
				// 积分中不可出现"-."
				if(point.contains("-.")){
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
							+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
				
				// 积分不可以.结尾
				if(point.charAt(point.length() - 1) == '.'){
					BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
							+ "个套餐积分数据格式错误，请重输！", Toast.LENGTH_SHORT);
					return true;
				}
			}

			mbpackCustTypeName = tv_type.getText().toString();
			if(isRequired("23mbpackCustTypeName", mbpackCustTypeName)){
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐套餐客户类型为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// The end-date view is looked up here rather than with the other views, but it belongs
			// to the same row.
			TextView tv_end_date = (TextView) view.findViewById(R.id.item_ordering_combos_tv_end_date);
			openSDate = tv_date.getText().toString();
			if (isRequired("23openningDate", openSDate)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐开通日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			endSDate = tv_end_date.getText().toString();
			if (isRequired("23endingDate", endSDate)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐到期日期为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			// isRequired may accept an empty date for these keys, so the comparison runs only when
			// both dates are present.
			if(!TextUtils.isEmpty(openSDate) && !TextUtils.isEmpty(endSDate)){
				// 判断开通日期是否大于到期日期
				boolean isOpenDateBig = FormatUtils.compareDate(openSDate, endSDate);
				if(isOpenDateBig){
					BaseTools.showToast(getApplicationContext(), "第"+(i+1)+"个套餐开通日期大于到期日期！", Toast.LENGTH_SHORT);
					return true;
				}
			}
			
			jsdwName = tv_jsdw_name.getText().toString();
			jsdwId = tv_jsdw_id.getText().toString();
			if (TextUtils.isEmpty(jsdwName) || TextUtils.isEmpty(jsdwId)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐结算单位为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			if (isRequired("23salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			remark = tv_remark.getText().toString().trim();
			if (isRequired("23remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个套餐备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			policyProductId = tv_policy_product_id.getText().toString();
			combosId = tv_id.getText().toString();
			relevance_imei = tv_glimei.getText().toString();
			mbpackCustTypeId = tv_typeid.getText().toString();
			ccTypeId = tv_ywType_id.getText().toString();
			
			salesName2 = tv_salesclerk_name2.getText().toString();
			
			// For a combo the amount is passed twice and the quantity is always "1", so one combo
			// row counts as one unit.
			RetailDetail detail = new RetailDetail(amounts, "1", amounts,
					combosId, combosName, settleAmounts, keyPhone,
					mbpackCustTypeName, mbpackCustTypeId, openSDate, remark);
			detail.setCcTypeId(ccTypeId);
			detail.setCcTypeName(ccType);
			detail.setSupplierCustId(jsdwId);
			detail.setSupplierCustName(jsdwName);
			detail.setRelevanceImei(relevance_imei);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			detail.setPoint(point);
			
			detail.setPolicyProductId(policyProductId);
			detail.setEndingDate(endSDate);
			// The scheme id is taken from schemeName, the value read from tv_schemeId.
			detail.setSchemeId(schemeName);

			comboLists.add(detail);
		}

		// 添加分期信息
		installmentLists = new ArrayList<>();
		String instalmentId, instalmentName, commRate;
		for (int i = 0; i < llyt_installments.getChildCount(); i++) {
			View view = llyt_installments.getChildAt(i);

			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_installment_tv_name);
			EditText tv_amount = (EditText) view.findViewById(R.id.item_ordering_installment_et_amount);
			EditText tv_bill = (EditText) view.findViewById(R.id.item_ordering_installment_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_installment_tv_remark);
			TextView tv_glimei = (TextView) view.findViewById(R.id.item_ordering_installment_tv_glimei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_installment_tv_salesclerk2);

			TextView tv_salesclerk_commrate = (TextView) view.findViewById(R.id.item_ordering_installment_tv_yjbl);

			// The instalment name is not checked and may be empty.
			instalmentName = tv_name.getText().toString();
			settleAmounts = tv_amount.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期贷款金额为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			keyPhone = tv_bill.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			if (isRequired("24salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}

			remark = tv_remark.getText().toString().trim();
			if (isRequired("24remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个分期备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}

			instalmentId = tv_id.getText().toString();
			relevance_imei = tv_glimei.getText().toString();

			salesName2 = tv_salesclerk_name2.getText().toString();
			
			commRate = tv_salesclerk_commrate.getText().toString();
			
			RetailDetail detail = new RetailDetail(instalmentId,
					instalmentName, settleAmounts, remark);
			detail.setKeyPhone(keyPhone);
			detail.setRelevanceImei(relevance_imei);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			// A trailing percent sign is cut off, so "3.5%" is stored as "3.5". A value without
			// "%" is stored unchanged.
			if(!TextUtils.isEmpty(commRate) && commRate.contains("%")){
				commRate = commRate.substring(0, commRate.indexOf("%"));
			}
			detail.setCommRate(commRate);
			installmentLists.add(detail);
		}

		// 添加保障服务信息
		assuranceLists = new ArrayList<>();

		String singlePrice, amounts2;
		String assuranceId, assuranceName;
		for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
			View view = llyt_assurances.getChildAt(i);

			TextView tv_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name_id);
			TextView tv_name = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_name);
			EditText tv_singlePrice = (EditText) view.findViewById(R.id.item_ordering_assurance_et_price);
			TextView tv_amounts = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_amount);
			EditText tv_keyPhone = (EditText) view.findViewById(R.id.item_ordering_assurance_et_bill);
			EditText tv_remark = (EditText) view.findViewById(R.id.item_ordering_assurance_tv_remark);
			TextView tv_glimei = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_glimei);
			TextView tv_salesclerk_id = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
			TextView tv_salesclerk_id2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
			TextView tv_salesclerk_name = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
			TextView tv_salesclerk_name2 = (TextView) view.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
			EditText et_amount2 = (EditText)view.findViewById(R.id.item_ordering_assurance_et_amount2);
			TextView tv_policy_product_id = (TextView)view.findViewById(R.id.item_ordering_assurance_tv_policy_id);

			// The assurance name is not checked and may be empty.
			assuranceName = tv_name.getText().toString();

			singlePrice = tv_singlePrice.getText().toString();
			if (TextUtils.isEmpty(singlePrice)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务单价为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			keyPhone = tv_keyPhone.getText().toString();
			if (TextUtils.isEmpty(keyPhone)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务业务单号为空，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId1 = tv_salesclerk_id.getText().toString();
			salesName1 = tv_salesclerk_name.getText().toString();
			if (TextUtils.isEmpty(salesName1) || TextUtils.isEmpty(salesId1)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务店员1为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			salesId2 = tv_salesclerk_id2.getText().toString();
			if (isRequired("25salesName2", salesId2)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务店员2为空，请选择！", Toast.LENGTH_SHORT);
				return true;
			}
			remark = tv_remark.getText().toString().trim();
			if (isRequired("25remark", remark)) {
				BaseTools.showToast(getApplicationContext(), "第" + (i + 1)
						+ "个保障服务备注，请输入！", Toast.LENGTH_SHORT);
				return true;
			}
			
			// An empty settlement amount is stored as "0.00" rather than rejected, unlike the
			// combo and instalment amounts.
			settleAmounts = et_amount2.getText().toString();
			if (TextUtils.isEmpty(settleAmounts)) {
				settleAmounts = "0.00";
			}

			policyProductId = tv_policy_product_id.getText().toString();
			assuranceId = tv_id.getText().toString();
			relevance_imei = tv_glimei.getText().toString();
			amounts2 = tv_amounts.getText().toString();
			salesName2 = tv_salesclerk_name2.getText().toString();

			// The amount comes from a TextView and is not checked, so it may be empty.
			RetailDetail detail = new RetailDetail(singlePrice, amounts2,
					assuranceId, assuranceName, keyPhone, remark);
			detail.setRelevanceImei(relevance_imei);
			detail.setSalesId(salesId1);
			detail.setSalesName(salesName1);
			detail.setSalesId2(salesId2);
			detail.setSalesName2(salesName2);
			detail.setSettleAmounts(settleAmounts);
			detail.setPolicyProductId(policyProductId);

			assuranceLists.add(detail);
		}
		
		// 商品是否必须添加
		if(llyt_products.getChildCount() == 0){
			BaseTools.showToast(getApplicationContext(), "请添加商品信息！", Toast.LENGTH_SHORT);
			return true;
		}
		
		// 套餐必须关联串号
		for(int i = 0; i < productLists.size(); i++){
			// 当串号不为空时，判断套餐是否关联
			if(!TextUtils.isEmpty(productLists.get(i).getImei())){
				for(int j = 0; j < comboLists.size(); j++){
					if(TextUtils.isEmpty(comboLists.get(j).getRelevanceImei())){
						BaseTools.showToast(getApplicationContext(), "第"+(j+1)+"个套餐关联串号为空，请选择！", Toast.LENGTH_SHORT);
						return true;
					}
				}
			}
		}

		// Reaching here means productLists, comboLists, installmentLists and assuranceLists were
		// all rebuilt from the current rows.
		return false;
	}

}
