/*
 * Applies per-field display settings to an ordering screen. Each setter takes a field key plus
 * visible and edit flags, then either hides that field's row with GONE or enables or disables its
 * input. Member and header views are activity fields. The product, combo, installment and
 * insurance setters instead receive one row's views as parameters. Hiding is one-way except for
 * the IMEI status row, so once a section's keys are applied, setMemberInfoVisibility and
 * setBaseInfoVisibility collapse the member block and the header title when none of their rows is
 * left.
 */
package com.dalvetra.salesassistant.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.FlowLayout;

public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

	// 会员信息最外层
	private RelativeLayout rlyt_vipInfo;

	/**
	 * Row around the member label flow. It is hidden by the 12labelNames key and is one of the
	 * rows setMemberInfoVisibility checks.
	 */
	private LinearLayout llyt_labels;
	private FlowLayout labelsLayout;
	/**
	 * Sex choice. Its buttons are toggled individually under the 12sex key, and its row llyt_sex
	 * is hidden otherwise.
	 */
	private RadioGroup rdg_sex;

	// 会员信息部分
	private LinearLayout llyt_vipMobile;
	private LinearLayout llyt_vipName;
	private LinearLayout llyt_phone;
	private LinearLayout llyt_cardType;
	private LinearLayout llyt_idcard;
	private LinearLayout llyt_sex;
	private LinearLayout llyt_birthday;
	private LinearLayout llyt_cardNo;
	private LinearLayout llyt_totalPoints;
	private LinearLayout llyt_currentPoints;
	private LinearLayout llyt_usePoints;
	private EditText et_memberMobile;
	// 基本信息
	private TextView tv_baseInfoTitle;
	private LinearLayout llyt_headRemark;
	private EditText et_headRemark;

	/**
	 * Job number row and text. They are driven by the 23companyCCName key in
	 * setVisibleAndEditStatus, not by the combo setter.
	 */
	private LinearLayout llyt_jobNumber;
	private TextView tv_jobNumber;
	//零售类型
	private LinearLayout llyt_retailWay;
	/**
	 * Retail way text, toggled by the 11retailWayName key. Its row llyt_retailWay counts toward
	 * setBaseInfoVisibility.
	 */
	private TextView tv_retailWay;

	/**
	 * Member inputs toggled by their 12-prefixed keys. Card type and birthday are TextViews rather
	 * than EditTexts, but are switched the same way.
	 */
	private EditText et_memberName;
	private TextView tv_card_type;
	private EditText et_phone;
	private EditText et_idcard;
	private TextView tv_birthday;
	private EditText et_card_no;
	private EditText et_use_points;

	// 根据字段标识设置会员及基本信息输入框的编辑状态及可见性
	private void setVisibleAndEditStatus(String key, int visible, int edit) {
		// Keys are compared with equals, so a null key throws NullPointerException and a key with
		// no branch changes nothing. In every branch only visible == 1 keeps the row; any other
		// value, such as 0 or 2, hides it and ignores edit. Example: ("12phone", 1, 0) disables
		// et_phone and leaves llyt_phone shown, while ("12phone", 0, 1) hides llyt_phone and never
		// touches et_phone.
		if (key.equals("12mobilePhone")) {
			if (visible == 1) {
				if (edit == 1) {
					et_memberMobile.setEnabled(true);
				} else {
					et_memberMobile.setEnabled(false);
				}
			} else {
				// Nothing in this method sets a row back to VISIBLE. A later call with visible ==
				// 1 can re-enable the input, but a row hidden here stays hidden.
				llyt_vipMobile.setVisibility(View.GONE);
			}
		} else if (key.equals("11remark")) {
			if (visible == 1) {
				if (edit == 1) {
					et_headRemark.setEnabled(true);
				} else {
					et_headRemark.setEnabled(false);
				}
			} else {
				llyt_headRemark.setVisibility(View.GONE);
			}
		} else if (key.equals("12name")) {
			if (visible == 1) {
				if (edit == 1) {
					et_memberName.setEnabled(true);
				} else {
					et_memberName.setEnabled(false);
				}
			} else {
				llyt_vipName.setVisibility(View.GONE);
			}
		} else if (key.equals("12phone")) {
			if (visible == 1) {
				if (edit == 1) {
					et_phone.setEnabled(true);
				} else {
					et_phone.setEnabled(false);
				}
			} else {
				llyt_phone.setVisibility(View.GONE);
			}
		} else if (key.equals("12cardTypeName")) {
			if (visible == 1) {
				if (edit == 1) {
					// A disabled view receives no click handling from Android, so turning off this
					// TextView stops the user opening whatever picker is attached to it.
					tv_card_type.setEnabled(true);
				} else {
					tv_card_type.setEnabled(false);
				}
			} else {
				llyt_cardType.setVisibility(View.GONE);
			}
		} else if (key.equals("12idcard")) {
			if (visible == 1) {
				if (edit == 1) {
					et_idcard.setEnabled(true);
				} else {
					et_idcard.setEnabled(false);
				}
			} else {
				llyt_idcard.setVisibility(View.GONE);
			}
		} else if (key.equals("12sex")) {
			if (visible == 1) {
				boolean isEnabled;
				if (edit == 1) {
					isEnabled = true;
				} else {
					isEnabled = false;
				}
				// 性别单选按钮逐个启用或禁用
				for (int i = 0; i < rdg_sex.getChildCount(); i++) {
					// Calling setEnabled on the RadioGroup itself would not change its child
					// buttons, which is why each child is set. For a group of two buttons the loop
					// runs for i = 0 and i = 1.
					rdg_sex.getChildAt(i).setEnabled(isEnabled);
				}
			} else {
				llyt_sex.setVisibility(View.GONE);
			}
		} else if (key.equals("12birthday")) {
			if (visible == 1) {
				if (edit == 1) {
					tv_birthday.setEnabled(true);
				} else {
					tv_birthday.setEnabled(false);
				}
			} else {
				llyt_birthday.setVisibility(View.GONE);
			}
		} else if (key.equals("12cardNo")) {
			if (visible == 1) {
				if (edit == 1) {
					et_card_no.setEnabled(true);
				} else {
					et_card_no.setEnabled(false);
				}
			} else {
				llyt_cardNo.setVisibility(View.GONE);
			}
		} else if (key.equals("12totalPoints")) {
			// Both point totals are display-only here. The edit flag is ignored, and only a
			// visible value other than 1 has any effect.
			if (visible != 1) {
				llyt_totalPoints.setVisibility(View.GONE);
			}
		} else if (key.equals("12currentPoints")) {
			if (visible != 1) {
				llyt_currentPoints.setVisibility(View.GONE);
			}
		} else if (key.equals("12consumePoints")) {
			if (visible == 1) {
				if (edit == 1) {
					et_use_points.setEnabled(true);
				} else {
					et_use_points.setEnabled(false);
				}
			} else {
				llyt_usePoints.setVisibility(View.GONE);
			}
		} else if (key.equals("12labelNames")) {
			if (visible == 1) {
				if (edit == 1) {
					// Only the FlowLayout's own enabled state is set here; no separate loop is run
					// over its children.
					labelsLayout.setEnabled(true);
				} else {
					labelsLayout.setEnabled(false);
				}
			} else {
				llyt_labels.setVisibility(View.GONE);
			}
		} else if (key.equals("23companyCCName")) {
			// This 23-prefixed key is handled by the member setter, so the caller must pass it
			// here to affect the job number. setComboVisibleAndEditStatus has no branch for it.
			if (visible == 1) {
				if (edit == 1) {
					tv_jobNumber.setEnabled(true);
				} else {
					tv_jobNumber.setEnabled(false);
				}
			} else {
				llyt_jobNumber.setVisibility(View.GONE);
			}
		} else if (key.equals("11retailWayName")) {
			// The retail way row sits in the header section, like the 11remark key above.
			if (visible == 1) {
				if (edit == 1) {
					tv_retailWay.setEnabled(true);
				} else {
					tv_retailWay.setEnabled(false);
				}
			} else {
				llyt_retailWay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示或隐藏会员信息
	 */
	private void setMemberInfoVisibility() {

		// The whole member block collapses only when all twelve rows are GONE; an INVISIBLE or
		// VISIBLE row keeps it. The method checks state at the moment it runs and never shows the
		// block again, so call it after every member key has been applied.
		if (llyt_vipMobile.getVisibility() == View.GONE
				&& llyt_vipName.getVisibility() == View.GONE
				&& llyt_phone.getVisibility() == View.GONE
				&& llyt_cardType.getVisibility() == View.GONE
				&& llyt_idcard.getVisibility() == View.GONE
				&& llyt_sex.getVisibility() == View.GONE
				&& llyt_birthday.getVisibility() == View.GONE
				&& llyt_cardNo.getVisibility() == View.GONE
				&& llyt_labels.getVisibility() == View.GONE
				&& llyt_totalPoints.getVisibility() == View.GONE
				&& llyt_currentPoints.getVisibility() == View.GONE
				&& llyt_usePoints.getVisibility() == View.GONE) {
			rlyt_vipInfo.setVisibility(View.GONE);
		}

	}

	/**
	 * 基本信息各行都隐藏时隐藏基本信息标题
	 */
	private void setBaseInfoVisibility() {

		// Same rule as the member block: the title goes only when the remark, job number and
		// retail way rows are all GONE. Call it after the header keys are applied.
		if (llyt_headRemark.getVisibility() == View.GONE
				&& llyt_jobNumber.getVisibility() == View.GONE
				&& llyt_retailWay.getVisibility() == View.GONE) {
			tv_baseInfoTitle.setVisibility(View.GONE);
		}

	}
	/*
	---- 商品部分 ----
	 */

	// 根据附加字段或主键标识设置输入框编辑状态及可见性
	private void setProductVisibleAndEditStatus(String key, int visible, int edit, final LinearLayout llyt_useImei, LinearLayout llyt_product, RelativeLayout llyt_qty,
												RelativeLayout llyt_price, LinearLayout llyt_amount, LinearLayout llyt_warehouse, LinearLayout llyt_goodsSalesClerk1, LinearLayout llyt_goodsSalesClerk2, LinearLayout llyt_memo,
												final EditText et_imei, final ImageButton ibtn_scan, final TextView tv_product, final EditText et_qty, final ImageButton ibtn_add, final ImageButton ibtn_sub, EditText et_price, TextView tv_amount, TextView tv_warehouse, TextView tv_goodsSalesClerk1, TextView tv_goodsSalesClerk2, EditText et_memo,
												final TextView tv_mark, final LinearLayout llyt_mark, final TextView tv_useImeiStatus, final LinearLayout llyt_useImeiStatus) {
		// Views arrive as parameters, so one call configures one product row, and several rows
		// need one call per row and key. Matching uses equals except for the product mark branch,
		// which uses contains. A null key throws NullPointerException, and an unmatched key
		// changes nothing.
		if (key.equals("21imei")) {
			// ### 启用或禁用串号输入框的扫码按钮
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The tag holds a marker string while the field is editable and null
					// otherwise, so reading the tag tells the two states apart. The hint also
					// switches, between a literal prompt and a string resource.
					et_imei.setTag("字段配置激活编辑");
					et_imei.setEnabled(true);
					et_imei.setHint("请输入串号");
				} else {
					et_imei.setTag(null);
					et_imei.setEnabled(false);
					et_imei.setHint(R.string.hint_input_imei_enabled_false);
					// INVISIBLE keeps the scan button's space in the row. The editable branch
					// never sets the button's visibility, so a button hidden by an earlier call
					// stays hidden.
					ibtn_scan.setVisibility(View.INVISIBLE);
				}
			} else {
				llyt_useImei.setVisibility(View.GONE);
			}
		} else if (key.equals("21productFullName")) {
			// ### 启用或禁用商品输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_product.setEnabled(true);
				} else {
					tv_product.setEnabled(false);
				}
			} else {
				llyt_product.setVisibility(View.GONE);
			}
		} else if (key.equals("21qty")) {
			// ### 启用或禁用商品数量输入框及其加减按钮
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					et_qty.setEnabled(true);
				} else {
					// In read-only mode the plus and minus buttons go GONE along with disabling
					// the count. The editable branch neither shows them again nor toggles them.
					ibtn_add.setVisibility(View.GONE);
					et_qty.setEnabled(false);
					ibtn_sub.setVisibility(View.GONE);
				}
			} else {
				// The quantity row is a RelativeLayout, unlike most rows passed in. Hiding it
				// removes the count and both step buttons at once.
				llyt_qty.setVisibility(View.GONE);
			}
		} else if (key.equals("21unitPrice")) {
			if (visible == 1) {
				if (edit == 1) {
					et_price.setEnabled(true);
				} else {
					et_price.setEnabled(false);
				}
			} else {
				// Unit price follows the usual rule: a hidden row ignores edit, and a shown row
				// takes its enabled state from edit.
				llyt_price.setVisibility(View.GONE);
			}
		} else if (key.equals("21amounts")) {
			// ### 启用或禁用商品总金额输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The total amount is a TextView. Disabling it blocks clicks, not typing.
					tv_amount.setEnabled(true);
				} else {
					tv_amount.setEnabled(false);
				}
			} else {
				llyt_amount.setVisibility(View.GONE);
			}
		} else if (key.equals("21warehouseName")) {
			// ### 启用或禁用商品仓库的输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_warehouse.setEnabled(true);
				} else {
					tv_warehouse.setEnabled(false);
				}
			} else {
				llyt_warehouse.setVisibility(View.GONE);
			}
		} else if (key.equals("21salesName")) {
			// ### 启用或禁用商品营业员1的输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_goodsSalesClerk1.setEnabled(true);
				} else {
					tv_goodsSalesClerk1.setEnabled(false);
				}
			} else {
				llyt_goodsSalesClerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("21salesName2")) {
			// ### 启用或禁用商品营业员2的输入框
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_goodsSalesClerk2.setEnabled(true);
				} else {
					tv_goodsSalesClerk2.setEnabled(false);
				}
			} else {
				llyt_goodsSalesClerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("21remark")) {
			// ### 初始化商品备注
			if (visible == 1) {
				//启用
				if (edit == 1) {
					et_memo.setEnabled(true);
				} else {
					et_memo.setEnabled(false);
				}
			} else {
				llyt_memo.setVisibility(View.GONE);
			}
		} else if(key.contains("21productMark")){
			// ### 商品标签
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					tv_mark.setEnabled(true);
				} else {
					tv_mark.setEnabled(false);
				}
			} else {
				llyt_mark.setVisibility(View.GONE);
			}
		} else if (key.equals("21imeiStatus")) {
			// ### 显示或隐藏imei状态行
			if (visible == 1) {
				// This is the only branch in the file that sets a row to VISIBLE, so this row can
				// be shown again after being hidden. The edit flag is ignored.
				llyt_useImeiStatus.setVisibility(View.VISIBLE);
			} else {
				llyt_useImeiStatus.setVisibility(View.GONE);
			}
		}
	}

	// 套餐字段
	private void setComboVisibleAndEditStatus(String key, int visible, int edit, LinearLayout rlyt_combo_mobile, LinearLayout llyt_combo_scheme, LinearLayout rlyt_combo_name, LinearLayout rlyt_combo_ywtype,
											  LinearLayout rlyt_combo_glimei, RelativeLayout rlyt_combo_amount1, RelativeLayout rlyt_combo_amount2, RelativeLayout rlyt_combo_point,
											  LinearLayout rlyt_combo_type, LinearLayout llyt_combo_date, LinearLayout llyt_combo_end_date, LinearLayout llyt_combo_unit, LinearLayout rlyt_combo_salesclerk1, LinearLayout rlyt_combo_salesclerk2, LinearLayout rlyt_combo_memo,
											  EditText tv_combo_mobile, TextView tv_combo_scheme, TextView tv_combo_name, TextView tv_combo_ywType, EditText tv_combo_glimei, EditText tv_combo_jymoney, EditText tv_combo_jsmoney, EditText tv_combo_points,
											  TextView tv_combo_type, TextView tv_combo_date, TextView tv_combo_end_date, TextView tv_combo_jsdw, TextView tv_combo_salesclerk1, TextView tv_combo_salesclerk2, EditText et_combo_memo) {
		// Same visible and edit rule for the 23-prefixed package keys. Each key has one row
		// parameter and one input parameter; for example, 23amounts hides rlyt_combo_amount1 or
		// toggles tv_combo_jymoney. Keys without a branch, including 23companyCCName, change
		// nothing here.
		if (key.equals("23keyPhone")) //套餐关键号码
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_mobile.setEnabled(true);
				} else {
					tv_combo_mobile.setEnabled(false);
				}
			} else {
				rlyt_combo_mobile.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23schemaName"))//套餐方案
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_scheme.setEnabled(true);
				} else {
					tv_combo_scheme.setEnabled(false);
				}
			} else {
				llyt_combo_scheme.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23productFullName")) // 选择套餐
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_name.setEnabled(true);
				} else {
					tv_combo_name.setEnabled(false);
				}
			} else {
				rlyt_combo_name.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23ccTypeName")) // 业务类型
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_ywType.setEnabled(true);
				} else {
					tv_combo_ywType.setEnabled(false);
				}
			} else {
				rlyt_combo_ywtype.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23relevanceImei")) // 关联imei
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_glimei.setEnabled(true);
				} else {
					tv_combo_glimei.setEnabled(false);
				}
			} else {
				rlyt_combo_glimei.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23amounts")) // 金额
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// tv_combo_jymoney is an EditText despite its prefix, so disabling it stops
					// text entry as well as clicks.
					tv_combo_jymoney.setEnabled(true);
				} else {
					tv_combo_jymoney.setEnabled(false);
				}
			} else {
				rlyt_combo_amount1.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23settleAmounts")) // 结算金额
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 23settleAmounts pairs with the second amount row, rlyt_combo_amount2, and
					// its input tv_combo_jsmoney.
					tv_combo_jsmoney.setEnabled(true);
				} else {
					tv_combo_jsmoney.setEnabled(false);
				}
			} else {
				rlyt_combo_amount2.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23point")) // 积分
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_points.setEnabled(true);
				} else {
					tv_combo_points.setEnabled(false);
				}
			} else {
				rlyt_combo_point.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23mbpackCustTypeName")) // 类别
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_type.setEnabled(true);
				} else {
					tv_combo_type.setEnabled(false);
				}
			} else {
				rlyt_combo_type.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23openningDate")) // 开户时间
		{
			// The opening and ending dates each have their own key, row and text. Hiding one
			// leaves the other unaffected.
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_date.setEnabled(true);
				} else {
					tv_combo_date.setEnabled(false);
				}
			} else {
				llyt_combo_date.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23endingDate")) // 结束时间
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_end_date.setEnabled(true);
				} else {
					tv_combo_end_date.setEnabled(false);
				}
			} else {
				llyt_combo_end_date.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23supplierCustName")) // 结算单位
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 23supplierCustName drives the settlement unit text tv_combo_jsdw and its row
					// llyt_combo_unit.
					tv_combo_jsdw.setEnabled(true);
				} else {
					tv_combo_jsdw.setEnabled(false);
				}
			} else {
				llyt_combo_unit.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23salesName")) // 营业员1
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_salesclerk1.setEnabled(true);
				} else {
					tv_combo_salesclerk1.setEnabled(false);
				}
			} else {
				rlyt_combo_salesclerk1.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23salesName2")) // 营业员2
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_combo_salesclerk2.setEnabled(true);
				} else {
					tv_combo_salesclerk2.setEnabled(false);
				}
			} else {
				rlyt_combo_salesclerk2.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("23remark")) // 备注
		{
			if (visible == 1) {
				// 启用
				if (edit == 1) {
					et_combo_memo.setEnabled(true);
				} else {
					et_combo_memo.setEnabled(false);
				}

			} else {
				rlyt_combo_memo.setVisibility(View.GONE);// 隐藏
			}
		}

	}

	private void setInstallmentVisibleAndEditStatus(String key, int visible, int edit, LinearLayout rlyt_innstallment_name, LinearLayout rlyt_innstallment_glimei, RelativeLayout rlyt_innstallment_amount,
													RelativeLayout rlyt_innstallment_bill, RelativeLayout rlyt_innstallment_commRatio, LinearLayout llyt_innstallment_salesclerk1, LinearLayout llyt_innstallment_salesclerk2, LinearLayout llyt_installment_memo,
													TextView tv_innstallment_name, EditText tv_innstallment_glimei, EditText tv_innstallment_amount, EditText tv_innstallment_bill, TextView tv_innstallment_commRatio, TextView tv_innstallment_salesclerk1, TextView tv_salesclerk2, EditText et_innstallment_memo) {
		// Installment keys carry the 24 prefix and follow the same visible and edit rule. An
		// unmatched key, or one with another prefix, changes nothing.
		if (key.equals("24productFullName")) //商品名称
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_innstallment_name.setEnabled(true);
				} else {
					tv_innstallment_name.setEnabled(false);
				}
			} else {
				rlyt_innstallment_name.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("24relevanceImei")) //关联imei
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The linked IMEI input is an EditText, so disabling it blocks typing. Its row
					// hides under the same 24relevanceImei key.
					tv_innstallment_glimei.setEnabled(true);
				} else {
					tv_innstallment_glimei.setEnabled(false);
				}
			} else {
				rlyt_innstallment_glimei.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("24settleAmounts")) // 结算金额
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_innstallment_amount.setEnabled(true);
				} else {
					tv_innstallment_amount.setEnabled(false);
				}
			} else {
				rlyt_innstallment_amount.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("24keyPhone")) // 分期账单号
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 24keyPhone controls the installment bill field and its row
					// rlyt_innstallment_bill, not a phone input.
					tv_innstallment_bill.setEnabled(true);
				} else {
					tv_innstallment_bill.setEnabled(false);
				}
			} else {
				rlyt_innstallment_bill.setVisibility(View.GONE);//隐藏
			}
		} else if (key.equals("24commRate")) // 提成比
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// The commission ratio is a TextView and is toggled like the other
					// click-driven fields.
					tv_innstallment_commRatio.setEnabled(true);
				} else {
					tv_innstallment_commRatio.setEnabled(false);
				}
			} else {
				rlyt_innstallment_commRatio.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("24salesName")) // 营业员1
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_innstallment_salesclerk1.setEnabled(true);
				} else {
					tv_innstallment_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_innstallment_salesclerk1.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("24salesName2")) // 营业员2
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 24salesName2 toggles the parameter named tv_salesclerk2, while its row is
					// llyt_innstallment_salesclerk2.
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_innstallment_salesclerk2.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("24remark")) // 备注
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					et_innstallment_memo.setEnabled(true);
				} else {
					et_innstallment_memo.setEnabled(false);

				}

			} else {
				llyt_installment_memo.setVisibility(View.GONE);//隐藏

			}
		}

	}

	private void setAssuranceVisibleAndEditStatus(String key, int visible, int edit, LinearLayout rlyt_assurance_name, LinearLayout rlyt_assurance_glimei, LinearLayout rlyt_assurance_qty, LinearLayout rlyt_assurance_price,
												  RelativeLayout rlyt_assurance_amount, RelativeLayout rlyt_assurance_bill, LinearLayout rlyt_assurance_salesclerk1, LinearLayout rlyt_assurance_salesclerk2, LinearLayout rlyt_assurance_remark,
												  TextView tv_assurance_name, EditText tv_assurance_glimei, TextView tv_assurance_qty, EditText tv_assurance_price, TextView tv_assurance_amount, EditText tv_assurance_bill, TextView tv_assurance_salesclerk1, TextView tv_assurance_salesclerk2, EditText et_assurance_remark) {
		// Insurance keys carry the 25 prefix. Quantity, total amount and both sales clerks are
		// TextViews, while linked IMEI, price, bill and remark are EditTexts. Any visible value
		// other than 1 hides the row and skips the edit flag.
		if (key.equals("25productFullName")) //保险名称
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_name.setEnabled(true);
				} else {
					tv_assurance_name.setEnabled(false);
				}
			} else {
				rlyt_assurance_name.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("25relevanceImei")) //关联imei
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_glimei.setEnabled(true);
				} else {
					tv_assurance_glimei.setEnabled(false);
				}
			} else {
				rlyt_assurance_glimei.setVisibility(View.GONE);// 隐藏
			}
		} else if (key.equals("25qty")) // 数量
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// Quantity here is a TextView rather than an EditText with step buttons, so
					// only its enabled state changes.
					tv_assurance_qty.setEnabled(true);
				} else {
					tv_assurance_qty.setEnabled(false);

				}
			} else {
				rlyt_assurance_qty.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25unitPrice")) // 单价
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_price.setEnabled(true);

				} else {
					tv_assurance_price.setEnabled(false);

				}
			} else {
				rlyt_assurance_price.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25amounts")) // 总金额
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					tv_assurance_amount.setEnabled(true);
				} else {
					tv_assurance_amount.setEnabled(false);
				}
			} else {
				rlyt_assurance_amount.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25keyPhone")) // 账单号
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					// 25keyPhone drives the insurance bill input and its row rlyt_assurance_bill.
					tv_assurance_bill.setEnabled(true);
				} else {
					tv_assurance_bill.setEnabled(false);
				}
			} else {
				rlyt_assurance_bill.setVisibility(View.GONE);//隐藏
			}
		} else if (key.equals("25salesName")) // 营业员1
		{
			if (visible == 1) {
				// 可编辑
				if (edit == 1) {
					tv_assurance_salesclerk1.setEnabled(true);
				} else {
					tv_assurance_salesclerk1.setEnabled(false);
				}
			} else {
				rlyt_assurance_salesclerk1.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25salesName2")) // 营业员2
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					tv_assurance_salesclerk2.setEnabled(true);
				} else {
					tv_assurance_salesclerk2.setEnabled(false);
				}
			} else {
				rlyt_assurance_salesclerk2.setVisibility(View.GONE);//隐藏

			}
		} else if (key.equals("25remark")) // 备注
		{
			if (visible == 1) {
				//启用
				// 可编辑
				if (edit == 1) {
					// The remark is the last key this setter handles. Any later 25-prefixed key
					// leaves the row unchanged.
					et_assurance_remark.setEnabled(true);
				} else {
					et_assurance_remark.setEnabled(false);
				}
			} else {
				rlyt_assurance_remark.setVisibility(View.GONE);//隐藏
			}
		}

	}

}
