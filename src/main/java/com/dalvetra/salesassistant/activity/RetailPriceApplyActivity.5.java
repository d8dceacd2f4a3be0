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
 * Form activity that builds combo rows in llyt_combos and refills combo, installment and assurance
 * rows from the results of picker screens. Each row is addressed by its current child index in its
 * container, so the index sent to a picker and the one read back must refer to the same row.
 */
public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

	private Calendar calendar;

	private LinearLayout llyt_combos;
	private LinearLayout llyt_installments;
	private LinearLayout llyt_assurances;
	private String companyId;
	private FragmentHelpCustType fragmentHelpCustType;
	/**
	 * Per-field display and edit settings, keyed by field name; when null or empty, new combo rows
	 * keep their layout defaults.
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null;


	/**
	 * 用选择返回的数据更新指定位置的套餐、合约或保险视图
	 * code: 1--套餐;2--合约;3--保险;
	 * data: 位置、产品ID、产品名称、套餐金额、现金价、佣金比例、结算单位ID\名称、点数、政策产品ID等
	 */
	private void updateViewItem(int code, Intent data) {
		// An index of -1 means the result carried no row position, and then nothing is updated.
		int index = data.getIntExtra("index", -1);
		if(index != -1) {
			String productId = data.getStringExtra("productId");
			String productFullName = data.getStringExtra("productFullName");
			if(code == 1) {//1; 套餐
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				String commRate = data.getStringExtra("commRate");
				String supplierCustId = data.getStringExtra("supplierCustId");
				String supplierCustName = data.getStringExtra("supplierCustName");
				// A missing "point" extra becomes 0.0, so the point field then shows "0.0" rather
				// than staying empty.
				double point = data.getDoubleExtra("point", 0.0);
				String policyProductId = data.getStringExtra("policyProductId");


				// The index was taken when the picker opened; a row removed in the meantime shifts
				// the rest, so this may now point at another row or past the end.
				View childView = llyt_combos.getChildAt(index);
				TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
				TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
				EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
				TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
				TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
				EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
				TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);

				tv_policyProductId.setText(policyProductId);
				tv_combosId.setText(productId);
				tv_combos.setText(productFullName);
				et_amount1.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);
				tv_commRate.setText(commRate);
				tv_jsdwId.setText(supplierCustId);
				tv_jsdw.setText(supplierCustName);
				// Concatenating a double gives Java's default text, so 12 becomes "12.0".
				et_point.setText(point+"");

			} else if(code == 2) {//2; 合约
				String commRate = data.getStringExtra("commRate");

				View childView = llyt_installments.getChildAt(index);
				TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
				TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);

				tv_installmentId.setText(productId);
				tv_installment.setText(productFullName);
				tv_commRate.setText(commRate);

			}else if(code == 3) {//3; 保险
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				// A missing tag counts as 0, which hides the cash price block.
				int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
				String policyProductId = data.getStringExtra("policyProductId");

				View childView = llyt_assurances.getChildAt(index);
				TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
				TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
				EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
				TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
				EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
				LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
				TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

				tv_policyProductId.setText(policyProductId);
				tv_assuranceId.setText(productId);
				tv_assurance.setText(productFullName);
				et_unitPrice.setText(mbUnitPrice);
				// The unit price is copied into the amount field as well.
				tv_amount.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);

				if(retailDisplayTag == 1) {//显示现金价
					llyt_amount2.setVisibility(View.VISIBLE);
				} else {
					llyt_amount2.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 为套餐视图添加选择的数据
	 */
	private void addComboViewItem(Intent data) {
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String mbUnitPrice = data.getStringExtra("mbUnitPrice");
		String cashUnitPrice = data.getStringExtra("cashUnitPrice");
		String commRate = data.getStringExtra("commRate");
		String supplierCustId = data.getStringExtra("supplierCustId");
		String supplierCustName = data.getStringExtra("supplierCustName");
		double point = data.getDoubleExtra("point", 0.0);
		String policyProductId = data.getStringExtra("policyProductId");

		final View childView = View.inflate(this, R.layout.item_ordering_combos, null);
		TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
		EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
		TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
		TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
		EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
		EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
		TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
		TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
		TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
		TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
		TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
		EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
		ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
		TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
		TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
		TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);

		EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
		TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
		TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);

		LinearLayout llyt_mobile = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_mobile);
		LinearLayout llyt_scheme = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_scheme);
		LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_name);
		LinearLayout llyt_ywtype = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_ywtype);
		LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_glimei);
		RelativeLayout llyt_amount1 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount1);
		RelativeLayout llyt_amount2 = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_amount2);
		RelativeLayout llyt_point = (RelativeLayout) childView.findViewById(R.id.item_ordering_combos_llyt_point);
		LinearLayout llyt_type = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_type);
		LinearLayout llyt_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_date);
		LinearLayout llyt_end_date = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_end_date);
		LinearLayout llyt_unit = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_unit);
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2);
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_combos_llyt_remark);

		//根据配置设置该套餐栏位的显示隐藏和编辑状态
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String, BillFieldConfig> entry: listConfigs.entrySet()) {
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();

				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();

				//设置该套餐栏位的显示隐藏和编辑状态
				setComboVisibleAndEditStatus(key, displayTag, editTag, llyt_mobile, llyt_scheme,
						llyt_name, llyt_ywtype, llyt_glimei,
						llyt_amount1, llyt_amount2, llyt_point, llyt_type,
						llyt_date, llyt_end_date, llyt_unit,
						llyt_salesclerk1, llyt_salesclerk2, llyt_remark,
						et_mobile, tv_schemeName, tv_combos, tv_ywType,
						et_relevanceImei, et_amount1, et_amount2, et_point,
						tv_type, tv_date, tv_end_date, tv_jsdw,
						tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		tv_policyProductId.setText(policyProductId);
		tv_combosId.setText(productId);
		tv_combos.setText(productFullName);
		et_amount1.setText(mbUnitPrice);
		et_amount2.setText(cashUnitPrice);
		tv_commRate.setText(commRate);
		tv_jsdwId.setText(supplierCustId);
		tv_jsdw.setText(supplierCustName);
		et_point.setText(point+"");

		// Called with this row's product id; when the last row is deleted the company becomes
		// selectable again, so the two calls work as a pair.
		setCompanyEnabled(productId);
		// Each date field gets its own picker dialog, created once per row and reused on every
		// tap.
		final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
		final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);

		//删除点击事件
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llyt_combos.removeView(childView);
				// Row numbers are recomputed after removal so the numbering stays in order.
				showSerialNumber(1);
				if(llyt_combos.getChildCount() == 0) {
					//让公司可以再次被选择
					setCompanyCanSelect();
				}
			}
		});
		//选择套餐
		tv_combos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is read at click time, not at creation time, so it is still correct
				// after earlier rows are deleted.
				int index = llyt_combos.indexOfChild(childView);

				// The scheme id, if one has been chosen, narrows the combo picker; an empty id is
				// sent unchanged.
				TextView tv_schemeId = (TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
				String schemeId = tv_schemeId.getText().toString();

				Intent it = new Intent(RetailPriceApplyActivity.this, CombosActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				it.putExtra("schemeId", schemeId);
				// The result comes back through onActivityResult with request code 20.
				startActivityForResult(it, 20);
			}
		});
		tv_schemeName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				TextView tv_combosId = (TextView)childView.findViewById(R.id.item_ordering_combos_tv_name_id);
				// The combo id currently in this row, possibly empty, is passed so the scheme
				// picker can match it.
				String mbPackId = tv_combosId.getText().toString();

				Intent it = new Intent(RetailPriceApplyActivity.this, CommissionSchemeActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				it.putExtra("mbPackId", mbPackId);
				it.putExtra("companyId", companyId);
				// The result comes back with request code 90, alongside the selected company.
				startActivityForResult(it, 90);
			}
		});
		//选择客户类型
		tv_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				// A single customer-type dialog is shared by all rows; only its target index
				// changes.
				if(fragmentHelpCustType == null){
					fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
					fragmentHelpCustType.setIndex(index);
				} else {
					fragmentHelpCustType.setIndex(index);
				}
				// Removing an instance that is still attached first keeps show() from being called
				// on a fragment that is already added.
				if(fragmentHelpCustType.isAdded()) {
					getSupportFragmentManager().beginTransaction().remove(fragmentHelpCustType).commit();
				}
				fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		//选择套餐生效时间
		tv_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = tv_date.getText().toString();

				int year, month, day;
				if(TextUtils.isEmpty(date)) {
					// An empty field sets the shared calendar to its own current fields, which is
					// a no-op, so the picker opens on the last date that calendar held, not
					// necessarily today.
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					// Text is expected as year-month-day split on '-'; text in any other form
					// throws NumberFormatException or ArrayIndexOutOfBoundsException.
					String[] s = date.split("\\-");
					year = Integer.parseInt(s[0]);
					month = Integer.parseInt(s[1]);
					day = Integer.parseInt(s[2]);
					// Calendar months start at 0, so "2024-03-05" becomes set(2024, 2, 5).
					calendar.set(year, month-1, day);
				}

				combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog.show();
			}
		});
		//选择套餐失效时间
		tv_end_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String date = tv_end_date.getText().toString();

				int year, month, day;
				if(TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					year = Integer.parseInt(s[0]);
					month = Integer.parseInt(s[1]);
					day = Integer.parseInt(s[2]);
					calendar.set(year, month-1, day);
				}

				combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog2.show();
			}
		});
		//设置营业员1
		if(MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}
		//选择营业员1
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 42);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "特权申请-");
				// The salesman picker is started without a result code, so its choice reaches this
				// row through code 42 and the index, not through onActivityResult.
				startActivity(it);
			}
		});
		//选择营业员2
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 42);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);
			}
		});
		//关联串号
		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				showRelevanceImei(42, index);
			}
		});
		//选择业务类型
		tv_ywType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				// The business-type dialog is tied to code 45 and this row's index, and a new
				// instance is made on each tap.
				FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(45, index);
				frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		//选择结算单位
		tv_jsdw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, SupplierCustomerHelpActivity.class);
				it.putExtra("code", 46);
				it.putExtra("index", index);
				it.putExtra("menuName", "特权申请-");
				// The supplier picker returns through code 46 and the index, the same way as the
				// salesman picker.
				startActivity(it);
			}
		});
		
		// The row must be attached before the totals are computed and the rows numbered, because
		// both read the container's children.
		llyt_combos.addView(childView);//添加视图

		// Only amount1 gets a change listener, so edits to the cash price or the points do not
		// update the total.
		setComboDataChangeListener(et_amount1);
		calculatorTotalMoney();

		showSerialNumber(1);
	}
}
