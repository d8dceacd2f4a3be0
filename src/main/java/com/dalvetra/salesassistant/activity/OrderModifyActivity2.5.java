/*
 * Keeps an order's combo, installment and insurance rows as child views of three LinearLayouts,
 * with hidden text views holding the ids behind each visible name. addComboViewItem fills a new
 * combo row from a result Intent and wires its fields to pickers and help dialogs. Each handler
 * finds its row's position with indexOfChild only when tapped, so earlier deletions are already
 * accounted for, and sends that index out. updateViewItem later takes an Intent carrying that
 * index back and rewrites the matching row in the container chosen by its flag. Both date fields
 * of every row share the single calendar field.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpSupplierCustomer;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.Calendar;

/**
 * Implementing ClearDialog.OnExecuteListener lets this activity be passed to a ClearDialog as its
 * callback.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

	/**
	 * The order of children in these three layouts is the index that row handlers send out and
	 * that updateViewItem reads back.
	 */
	private LinearLayout llyt_combos;//套餐明细条目
	private LinearLayout llyt_installments;//分期品条目
	private LinearLayout llyt_assurances;//保险条目

	/**
	 * Created once and shared by all combo rows; setIndex re-targets it to the tapped row before
	 * each show.
	 */
	private FragmentHelpCustType fragmentHelpCustType;

	private String id;
	/**
	 * Reused by every date handler, so it must be initialised before any date field is tapped.
	 */
	private Calendar calendar;
	private String productId;

	/**
	 * 条目内容变更
	 * @param flag
	 * @param data
	 */
	private void updateViewItem(int flag, Intent data) {
		// A missing "index" extra yields -1 and the method does nothing. Any other value must name
		// an existing child of the chosen container, because getChildAt returns null out of range
		// and the findViewById calls then fail.
		int index = data.getIntExtra("index", -1);
		if(index != -1) {
			String productId = data.getStringExtra("productId");
			String productFullName = data.getStringExtra("productFullName");
	
			// Flag 1 targets llyt_combos, 2 llyt_installments and 3 llyt_assurances; any other
			// flag changes nothing.
			if(flag == 1) {
				//套餐内容变更
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");//销售价格
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				//套餐提成比例
				String commRate = data.getStringExtra("commRate");
				String supplierCustId = data.getStringExtra("supplierCustId");
				String supplierCustName = data.getStringExtra("supplierCustName");
				// A missing "point" extra becomes 0, so the field shows "0.0" after point + "" at
				// the end of this branch; 12.5 shows "12.5".
				double point = data.getDoubleExtra("point", 0);
				String policyProductId = data.getStringExtra("policyProductId");
				
				// These ids match the item_ordering_combos2 layout that addComboViewItem inflates.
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

				// Only product, prices, rate, settlement unit and points are replaced. Type,
				// dates, salesclerks, linked IMEI and business type keep what the user already
				// entered.
				tv_policyProductId.setText(policyProductId);
				tv_combosId.setText(productId);
				tv_combos.setText(productFullName);
				et_amount1.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);
				tv_commRate.setText(commRate);
				tv_jsdwId.setText(supplierCustId);
				tv_jsdw.setText(supplierCustName);
				et_point.setText(point + "");
			} else if(flag == 2) {
				//分期品内容变更
				String commRate = data.getStringExtra("commRate");
				
				View childView = llyt_installments.getChildAt(index);
				TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
				TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
				TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
				
				tv_installmentId.setText(productId);
				tv_installment.setText(productFullName);
				tv_commRate.setText(commRate);
				
			} else if(flag == 3) {
				//保险内容变更
				String mbUnitPrice = data.getStringExtra("mbUnitPrice");//销售价格
				String cashUnitPrice = data.getStringExtra("cashUnitPrice");
				// A missing "retailDisplayTag" extra defaults to 0, which hides the cash-price row
				// below.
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
				// The unit price is written to both the editable price field and the read-only
				// amount, so both start equal.
				tv_amount.setText(mbUnitPrice);
				et_amount2.setText(cashUnitPrice);
				// Only a tag of exactly 1 shows the cash-price layout; every other value,
				// including a missing extra, sets it GONE.
				if(retailDisplayTag == 1) {
					llyt_amount2.setVisibility(View.VISIBLE);
				} else {
					llyt_amount2.setVisibility(View.GONE);
				}
				
			}
		}
	}
	
	/**
	 * 新增套餐内容条目
	 * @param data
	 */
	private void addComboViewItem(Intent data) {
		// These extras use the same keys as the flag 1 branch of updateViewItem, so a new row and
		// an updated row are filled identically.
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String mbUnitPrice = data.getStringExtra("mbUnitPrice");//销售价格
		String cashUnitPrice = data.getStringExtra("cashUnitPrice");
		//套餐提成比例
		String commRate = data.getStringExtra("commRate");
		String supplierCustId = data.getStringExtra("supplierCustId");
		String supplierCustName = data.getStringExtra("supplierCustName");
		double point = data.getDoubleExtra("point", 0);
		String policyProductId = data.getStringExtra("policyProductId");
		
		// Inflated without a parent; the row becomes visible and indexable only when addView runs
		// at the end.
		final View childView = View.inflate(this, R.layout.item_ordering_combos2, null);
		// Declared final so the anonymous listeners below can capture them.
		final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
		
		final TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
		final TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
		final EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
		final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
		final TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
		final TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
		final TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
		final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
		final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
		final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
		final TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
		final TextView et_glimei = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_glimei);
		final ImageButton ibtn_glimei = (ImageButton) childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
		final TextView tv_ywType = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
		final TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
		final TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
		final EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
		TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
		
		tv_policyProductId.setText(policyProductId);
		tv_combosId.setText(productId);
		tv_combos.setText(productFullName);
		et_amount1.setText(mbUnitPrice);
		et_amount2.setText(cashUnitPrice);
		tv_commRate.setText(commRate);
		tv_jsdwId.setText(supplierCustId);
		tv_jsdw.setText(supplierCustName);
		et_point.setText(point + "");
		
		// One dialog per date field is built here and reused on every tap; setListener receives
		// the text view it belongs to.
		final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
		final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);

		//删除按钮点击事件
		tv_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removing a row shifts the index of every later row, so showSerialNumber(1) runs
				// right after to renumber the remaining combos.
				llyt_combos.removeView(childView);
				showSerialNumber(1);
			}
		});

		//套餐选择
		tv_combos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at click time rather than creation time, so the index stays correct after
				// rows above were deleted. It is sent with request code 20 and is expected back as
				// the "index" extra.
				int index = llyt_combos.indexOfChild(childView);
				Intent it = new Intent(OrderModifyActivity2.this,
						CombosActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				startActivityForResult(it, 20);
			}
		});
		
		//协议类型
		tv_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int index = llyt_combos.indexOfChild(childView);
				
				// Create on first use only; both branches set the index because the shared
				// fragment may last have served another row.
				if(fragmentHelpCustType == null) {
					fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
					fragmentHelpCustType.setIndex(index);
				} else {
					fragmentHelpCustType.setIndex(index);
				}
				fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		//生效时间选择
		tv_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Non-empty text must be three dash-separated integers: year, 1-based month, day.
				// Non-numeric parts throw NumberFormatException and fewer than three parts throw
				// ArrayIndexOutOfBoundsException.
				String date = tv_date.getText().toString();
				if(TextUtils.isEmpty(date)) {
					// Setting the calendar to its own fields leaves it unchanged, so an empty
					// field opens at whatever date the shared calendar last held.
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);

					// Calendar months are 0-based, so text month 1 is stored as 0 and month 12 as
					// 11.
					calendar.set(year, month-1, day);
				}
				// updateDate must come before show so the dialog opens at the parsed or
				// carried-over date.
				combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog.show();

			}
		});

		//过期时间选择
		tv_end_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the same parsing and shared calendar as the start date, but with this row's
				// second dialog.
				String date = tv_end_date.getText().toString();
				if(TextUtils.isEmpty(date)) {
					calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String[] s = date.split("\\-");
					int year = Integer.parseInt(s[0]);
					int month = Integer.parseInt(s[1]);
					int day = Integer.parseInt(s[2]);

					calendar.set(year, month-1, day);
				}
				combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				combosDatePickerDialog2.show();
			}
		});
		
		// When isSales is 1, the first salesclerk is prefilled with the logged-in user's id and
		// real name; otherwise both stay blank until picked.
		if(MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			String name = MainActivity.realName;
			tv_salesclerk1.setText(name);
		}

		//营业员选择
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				// This call and the one for the second salesclerk differ only in the last
				// argument, 1 here and 2 there, so the picker can tell which slot to fill.
				FragmentHelpOrderSalesman frgHelpOrderSaleman = 
						FragmentHelpOrderSalesman.newInstance(42, index, 1);
				frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				
			}
		});
		
		//营业员选择
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = llyt_combos.indexOfChild(childView);
				FragmentHelpOrderSalesman frgHelpOrderSaleman = 
						FragmentHelpOrderSalesman.newInstance(42, index, 2);
				frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				
			}
		});
		
		//关联串码选择
		ibtn_glimei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Passes the row's current index so the chosen IMEI can be written back to
					// this row.
					int index = llyt_combos.indexOfChild(childView);
					showRelevanceImei(42, index);
			}
		});
		
		//业务类型选择
		tv_ywType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Every help dialog here receives the row index so its selection lands on the
					// row that was tapped.
					FragmentHelpCombosType frgHelpCombosType = 
							FragmentHelpCombosType.newInstance(45, index);
					frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		/**
		 * 供应商选择
		 */
		tv_jsdw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);

					FragmentHelpSupplierCustomer frgHelpSuppierCust = 
							FragmentHelpSupplierCustomer.newInstance(46, index);
					frgHelpSuppierCust.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		// Appended last, so this row's index equals the child count before the add; any handler
		// fired from now on finds it with indexOfChild.
		llyt_combos.addView(childView);
		
		// Only the first amount field gets the change listener. calculatorTotalMoney and
		// showSerialNumber run after addView, once the new row is attached to llyt_combos.
		setComboDataChangeListener(et_amount1);
		calculatorTotalMoney();
		//序号
		showSerialNumber(1);
	}

}
