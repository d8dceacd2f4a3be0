/*
 * Builds and refreshes the dynamic rows of the retail order screen. addComboViewItem inflates one
 * combo row, shows, hides or locks its fields per the bill field settings in listConfigs, fills it
 * from the picked combo's extras and wires each field to a picker or dialog. Each picker gets the
 * row's position in llyt_combos, read at click time. updateViewItem takes an Intent carrying that
 * "index" extra, finds the same row again under llyt_combos, llyt_installments or llyt_assurances,
 * and overwrites only that row's product fields. The shared calendar and the single cust-type
 * dialog fragment are reused by every row.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 功    能：零售开单
 */
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener{

	//套餐、分期、增值动态添加视图的父布局
	private LinearLayout llyt_combos, llyt_installments, llyt_assurances; 
	private Intent it;

	/**
	 * Sent as the "ccId" extra to both the combo picker and the commission scheme picker.
	 */
	private String ccId; // 客服ccid
	/**
	 * Keyed by field name. It is read only when a combo row is created, so a null or empty map
	 * leaves every field of new rows as the layout defines it, and later changes affect only rows
	 * added afterwards.
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null; //单据字段设置

	/**
	 * One dialog fragment is shared by all combo rows; each click points it at the clicked row
	 * with setIndex before showing it.
	 */
	private FragmentHelpCustType fragmentHelpCustType;

	/**
	 * Shared by the start date and end date fields of every row, so it always holds whatever date
	 * the last clicked field set.
	 */
	private Calendar calendar;
	private String productId; // 套餐id
	/**
	 * Sent as the "companyId" extra to the commission scheme picker.
	 */
	private String companyId; // 厂商id

	/**
	 * 更新视图Item
	 * @param flag 1-套餐，2-分期付，3-增值业务
	 * @param data
	 */
	private void updateViewItem(int flag, Intent data) {
		// A missing extra gives -1, and then no row is touched. Any other value is the row
		// position the picker was opened with.
		int index = data.getIntExtra("index", -1); // 获取该Activity对应的布局的索引
		if(index != -1){
			// The id and full name are read for all three flags. Every other extra is read only by
			// the branch that uses it.
			String productId = data.getStringExtra("productId"); // 套餐细项id
			String productFullName = data.getStringExtra("productFullName"); // 套餐细项名称
			
			if (flag == 1){ // 套餐
				String mbUnitPrice = data.getStringExtra("mbUnitPrice"); // 营业厅零售价
				String cashUnitPrice = data.getStringExtra("cashUnitPrice"); // 现金零售价
				String commRate = data.getStringExtra("commRate"); // 佣金比例
				String supplierCustId = data.getStringExtra("supplierCustId"); // 结算单位Id
				String supplierCustName = data.getStringExtra("supplierCustName"); // 结算单位
				// A missing extra gives 0. It is shown through point + "", so 0 appears as "0.0"
				// and 12 as "12.0".
				double point = data.getDoubleExtra("point", 0); // 积分
				String policyProductId = data.getStringExtra("policyProductId"); //佣金方案Id
				
				// The row is looked up by position only, so it is the row sitting at that index in
				// llyt_combos when the result is applied.
				View childView = llyt_combos.getChildAt(index); // 获取指定索引对应的布局视图
				
				// 套餐
				TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id); // 套餐id
				TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name); // 套餐
				EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1); // 营业厅零售价
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2); // 现金零售价
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl); // 佣金比例
				TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id); // 结算单位id
				TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw); // 结算单位
				EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point); // 积分
				TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id); //佣金方案id
				
				// Only product, price, rate, settlement unit, point and policy fields are
				// replaced. Mobile number, dates, salesclerks and remark keep what the user
				// entered.
				tv_policyProductId.setText(policyProductId); // 给佣金方案Id赋值
				tv_combosId.setText(productId); // 套餐Id
				tv_combos.setText(productFullName); // 套餐名称
				et_amount1.setText(mbUnitPrice); // 营业厅零售价
				et_amount2.setText(cashUnitPrice); // 现金零售价
				tv_commRate.setText(commRate); // 佣金比例
				tv_jsdwId.setText(supplierCustId); // 结算单位id
				tv_jsdw.setText(supplierCustName); // 结算单位
				et_point.setText(point + ""); // 积分
				
				// The same call is made with the new id when a row is created, so replacing a
				// combo re-evaluates the company setting just as adding one does.
				setCompanyEnabled(productId);
			}else if (flag == 2){ // 分期付
				String commRate = data.getStringExtra("commRate"); // 佣金比例
				
				// Installment rows receive only id, name and commission rate. No prices are read
				// for flag 2.
				View childView = llyt_installments.getChildAt(index); // 获取指定索引对应的布局视图
				
				// 分期付
				TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id); // 分期付id
				TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name); // 分期付
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl); // 佣金比例
				
				tv_installmentId.setText(productId); // 分期付id
				tv_installment.setText(productFullName); //分期付
				tv_commRate.setText(commRate); // 佣金比例
				
			}else if (flag == 3){ // 增值业务
				String mbUnitPrice = data.getStringExtra("mbUnitPrice"); // 营业厅零售价
				String cashUnitPrice = data.getStringExtra("cashUnitPrice"); // 现金零售价
				int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0); // 显示现金零售价(1-是，0-否)
				String policyProductId = data.getStringExtra("policyProductId"); // 佣金方案Id
				
				//根据索引获取对应的布局，找到控件，对控件赋值
				View childView = llyt_assurances.getChildAt(index); // 获取指定索引对应的布局视图
				
				// 增值业务
				TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id); // 增值业务id
				TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name); // 增值业务
				EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price); // 单价
				// The store retail price TextView shows mbUnitPrice, not a separate extra.
				TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount); // 营业厅零售价
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2); // 现金零售价
				LinearLayout llyt_amount2 = (LinearLayout)childView.findViewById(R.id.item_ordering_assurance_llyt_amount2); // 现金零售价所在的布局
				TextView tv_policyProductId = (TextView)childView.findViewById(R.id.item_ordering_assurance_tv_policy_id); // 佣金方案Id
				
				tv_policyProductId.setText(policyProductId); // 给佣金方案Id赋值
				tv_assuranceId.setText(productId); // 增值业务id
				tv_assurance.setText(productFullName); // 增值业务
				// mbUnitPrice goes into both the editable unit price and the store retail amount,
				// so both start equal after a pick.
				et_unitPrice.setText(mbUnitPrice); // 单价
				tv_amount.setText(mbUnitPrice); // 营业厅零售价
				et_amount2.setText(cashUnitPrice); // 现金零售价
				
				// Any value other than 1, including a missing extra (default 0), hides the cash
				// price block. Its text is still written either way.
				if(retailDisplayTag == 1){
					llyt_amount2.setVisibility(View.VISIBLE); // 显示现金零售价
				}else{
					llyt_amount2.setVisibility(View.GONE); // 隐藏现金零售价
				}
			}
		}
	}
	
	/**
	 * 添加视图Item（套餐）
	 * @param data
	 */
	private void addComboViewItem(Intent data) {
		// These are the same extras as the flag 1 branch of updateViewItem, so a new row starts
		// with the same values a later re-pick would write.
		String productId = data.getStringExtra("productId"); // 套餐细项id
		String productFullName = data.getStringExtra("productFullName"); // 套餐细项名称
		String mbUnitPrice = data.getStringExtra("mbUnitPrice"); // 营业厅零售价
		String cashUnitPrice = data.getStringExtra("cashUnitPrice"); // 现金零售价
		String commRate = data.getStringExtra("commRate"); // 佣金比例
		String supplierCustId = data.getStringExtra("supplierCustId"); // 结算单位Id
		String supplierCustName = data.getStringExtra("supplierCustName"); // 结算单位
		double point = data.getDoubleExtra("point", 0); // 积分
		String policyProductId = data.getStringExtra("policyProductId"); //佣金方案Id
		
		// Inflated with no parent and attached to llyt_combos only at the end. It is final because
		// every listener captures it to find this row's current position.
		final View childView = View.inflate(this, R.layout.item_ordering_combos, null);
		// 套餐
		TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del); // 删除
		EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile); // 手机号码
		TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id); // 套餐id
		TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name); // 套餐
		EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1); // 营业厅零售价
		EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2); // 现金零售价
		TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type); // 类型
		TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date); // 生效日期
		TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date); // 失效日期
		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark); // 备注
		TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1); // 业务员Id1
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1); // 业务员1
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2); // 业务员2
		TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl); // 佣金比例
		EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_glimei); // 关联IMEI
		ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);// 选择关联IMEI
		
		TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype); // 业务类型
		TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw); // 结算单位
		TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id); // 结算单位id
		EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point); // 积分
		TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id); //佣金方案id
		TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme); // 方案名称
		
		//基础配置字段项布局
		LinearLayout llyt_mobile = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_mobile); // 手机号码
		LinearLayout llyt_scheme = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_scheme); // 方案名称
		LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_name); // 套餐名称
		LinearLayout llyt_ywtype = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_ywtype); // 业务类型
		LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_glimei); // 关联IMEI
		RelativeLayout llyt_amount1 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount1); // 营业厅零售价
		RelativeLayout llyt_amount2 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount2); // 现金零售价
		RelativeLayout llyt_point = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_point); // 积分
		LinearLayout llyt_type = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_type); // 类型
		LinearLayout llyt_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_date); // 生效日期
		LinearLayout llyt_end_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_end_date); // 失效日期
		LinearLayout llyt_unit = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_unit); // 结算单位
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1); // 业务员1
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2); // 业务员2
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_remark); // 备注
		
		// 判断配置字段要求
		if(listConfigs != null && !listConfigs.isEmpty())
		{
			// One call per config entry. setComboVisibleAndEditStatus is given every container and
			// field, so the entry's field name decides which pair it changes. HashMap iteration
			// order is unspecified, but each field has its own entry.
			for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet())
			{
				String fieldName = entry.getKey(); // 字段名称
				BillFieldConfig billFieldConfig = entry.getValue(); // 字段配置bean
				int displayTag = billFieldConfig.getDisplayTag(); // 显示标记
				int editTag = billFieldConfig.getEditTag(); // 可编辑标记
				
				//根据不同的字段名称，设置不同的控件可见性和可编辑性
				setComboVisibleAndEditStatus(fieldName, displayTag, editTag, llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype, llyt_glimei,
						llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date, llyt_end_date, llyt_unit, llyt_salesclerk1, llyt_salesclerk2,
						llyt_remark, et_mobile, tv_schemeName, tv_combos, tv_ywType, et_relevanceImei, et_amount1, et_amount2, et_point, tv_type,
						tv_date, tv_end_date, tv_jsdw, tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}
		
		// 套餐
		tv_policyProductId.setText(policyProductId); // 给佣金方案Id赋值
		// The values are written after the config is applied, so a hidden or read-only field still
		// carries the picked data.
		tv_combosId.setText(productId); // 套餐Id
		tv_combos.setText(productFullName); // 套餐名称
		et_amount1.setText(mbUnitPrice); // 营业厅零售价
		et_amount2.setText(cashUnitPrice); // 现金零售价
		tv_commRate.setText(commRate); // 佣金比例
		tv_jsdwId.setText(supplierCustId); // 结算单位id
		tv_jsdw.setText(supplierCustName); // 结算单位
		et_point.setText(point + ""); // 积分
		
		// 根据套餐id，设置厂商是否可以编辑
		setCompanyEnabled(productId);
		
		// 生效日期
		final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
		// 失效日期
		final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);
		
		//1、删除图标
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is removed by reference, so the right row goes whatever its position is
				// now.
				llyt_combos.removeView(childView); // 移除该View
				showSerialNumber(1); // 判断是否超过一项，超过一项要显示序号
				// The count is checked after the removal, so 0 means this was the last combo row.
				if(llyt_combos.getChildCount() == 0){
					setCompanyCanSelect(); // 当删除所有套餐的时候，原来不可编辑厂商可编辑
				}
			}
		});
		// 套餐点击
		tv_combos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than when the row is built, so it
				// stays right after earlier rows have been deleted.
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The scheme id is read from the row's id TextView and sent with the request along
				// with the row's position.
				TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id); // 方案id
				String schemeId = tv_schemeId.getText().toString();
				
				Intent it = new Intent(OrderingActivity.this, CombosActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index); // 指定索引
				it.putExtra("whichHelp", 3);
				it.putExtra("ccId", ccId); // 客服Id
				it.putExtra("schemeId", schemeId); // 方案Id
				// Request code 20 here and 90 for the scheme picker keep the two results apart.
				startActivityForResult(it, 20); // 跳转到Activity的时候，带返回值回来的
			}
		});
		// 方案名称
		tv_schemeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// This reads the combo id now shown in the row, which a later re-pick through
				// updateViewItem may have replaced.
				TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id); // 套餐Id
				String mbPackId = tv_combosId.getText().toString(); // 套餐Id
				
				Intent it = new Intent(OrderingActivity.this, CommissionSchemeActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index); // 指定索引
				it.putExtra("whichHelp", 3);
				it.putExtra("ccId", ccId); // 客服id
				it.putExtra("mbPackId", mbPackId); // 套餐Id
				it.putExtra("companyId", companyId); // 厂商Id
				startActivityForResult(it, 90); // 跳转到Activity的时候，带返回值回来的
			}
		});
		// 类型
		tv_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The fragment is created on first use only, with null arguments. Later clicks
				// just retarget it.
				if (fragmentHelpCustType == null)
				{
					fragmentHelpCustType = FragmentHelpCustType.newInstance(null,
							null);
					fragmentHelpCustType.setIndex(index);
				} else {
					fragmentHelpCustType.setIndex(index);
				}

				// Showing a fragment that is still added throws IllegalStateException, so a
				// leftover instance is removed first.
				if (fragmentHelpCustType.isAdded()) {
					getSupportFragmentManager().beginTransaction()
							.remove(fragmentHelpCustType).commit();
				}

				fragmentHelpCustType.show(getSupportFragmentManager(),
						"HelpDialog");
			}
		});
		// 生效日期
		tv_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is expected as year-month-day joined by hyphens. The month part 3
				// becomes Calendar month 2, because Calendar months are zero-based.
				String date = tv_date.getText().toString();
				if (TextUtils.isEmpty(date)) {
					// Setting the calendar to its own fields leaves it unchanged. An empty field
					// therefore opens on the shared calendar's current date, which may be the date
					// another field last used.
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);
					calendar.set(year, month - 1, day);
				}
				// updateDate runs before show, so the reused dialog opens on this field's date and
				// not on the date it last showed.
				combosDatePickerDialog.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog.show();
			}
		});
		// 失效日期
		tv_end_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same steps as the start date, but this field has its own dialog instance.
				String date = tv_end_date.getText().toString();
				if (TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);
					calendar.set(year, month - 1, day);
				}
				combosDatePickerDialog2.updateDate(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog2.show();
			}
		});
		
		// When the user is a salesclerk, salesclerk 1 defaults to that user's id and name. The
		// picker below can still change it.
		if (MainActivity.isSales == 1) { // 判断当前用户是否是业务员
			tv_salesclerkId1.setText(MainActivity.userId); // 保存业务员1Id
			tv_salesclerk1.setText(MainActivity.realName); // 保存业务员1
		}
		// 业务员1
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// The picker is started without a request code. Page code 42, the row position and
				// the option number travel only as extras.
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 42); // 选择业务员页面的code
				it.putExtra("index", index); // 指定索引
				it.putExtra("option", 1); // 选择业务员1
				it.putExtra("menuName", "零售开单-"); // 标题栏内容
				startActivity(it);
			}
		});
		// 业务员2
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// Option 2 is the only difference from the salesclerk 1 launch.
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 42); // 选择业务员页面的code
				it.putExtra("index", index); // 指定索引
				it.putExtra("option", 2); // 选择业务员2
				it.putExtra("menuName", "零售开单-"); // 标题栏内容
				startActivity(it);
			}
		});
		// 关联IMEI
		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				// 42 is the same page code the salesclerk pickers use for combo rows.
				showRelevanceImei(42, index); // 显示关联IMEI
			}
		});
		
		// 业务类型事件监听
		tv_ywType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// A new fragment is created on every click, unlike the reused cust-type fragment,
				// so there is no leftover instance to remove first.
				FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(45, index);
				
				frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog"); // 显示对话框
			}
		});
		// 结算单位事件监听
		tv_jsdw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);  // 当前view的索引
				
				// Page code 46 identifies the settlement unit picker. It is started without a
				// request code.
				Intent it = new Intent(OrderingActivity.this, SupplierCustomerHelpActivity.class);
				it.putExtra("code", 46); // 结算单位页面的code
				it.putExtra("index", index); // 指定索引
				it.putExtra("menuName", "零售开单-"); // 标题栏内容
				startActivity(it);
			}
		});
		
		// The row is attached only after all its listeners are set. The total and serial number
		// updates that follow then count it.
		llyt_combos.addView(childView); // 添加该View
		// 监听营业厅零售价变化
		setComboDataChangeListener(et_amount1);
		// 更新总计金额
		calculatorTotalMoney();
		// 判断是否超过一项，超过一项要显示序号
		showSerialNumber(1);
	}
}
