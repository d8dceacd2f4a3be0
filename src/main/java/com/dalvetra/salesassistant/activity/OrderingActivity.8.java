/*
 * Builds a retail order form whose product, combo, installment and assurance lines are rows
 * inflated into four containers, with each row's field visibility and editability set from
 * listConfigs. Installment and assurance rows are created from picker result extras. Each row's
 * click handlers open helper screens or dialogs and pass the row's current child index plus a
 * container code (42 combos, 43 installments, 44 assurances). EventBus subscribers then receive
 * that code and index and write the chosen value back into the matching row. Editing an
 * assurance's unit price recomputes that row's amount and the order total through
 * calculatorTotalMoney.
 */
package com.dalvetra.salesassistant.activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpRelevanceImei;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	private Intent it;

	/**
	 * Row containers, one inflated child view per order line. A row's position among its
	 * container's children is the "index" sent to helper screens and echoed back in events.
	 */
	private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;

	/**
	 * Field settings keyed by field combination key. When null or empty, rows keep their layout
	 * defaults and isRequired never reports a missing field.
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null;//单据字段设置（按字段组合KEY）

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRelevanceImeiEvent(RelevanceImeiEvent event) {
		// The code picks the container and the index picks the row. The index must still name an
		// existing child when the event arrives, because it is used directly with getChildAt.
		int code = event.getCode();
		int index = event.getIndex();
		String relevanceImei = event.getImei();
		switch (code) {
			case 42:
				TextView tv_relevanceImei = llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
				tv_relevanceImei.setText(relevanceImei);
				break;
			case 43:
				// tv_relevanceImei was declared in case 42, but a switch body is one block, so the
				// later cases reuse that variable instead of redeclaring it.
				tv_relevanceImei = llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
				tv_relevanceImei.setText(relevanceImei);
				break;
			case 44:
				tv_relevanceImei = llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
				tv_relevanceImei.setText(relevanceImei);
				break;
            // Codes other than 42, 43 and 44 are ignored, so no row is touched.
            default:
                break;
		}
	}

	/**
	 * 添加分期付款子项
	 */
	private void addInstallmentViewItem(Intent data) {
		// All three values come from the installment picker's result Intent and are shown
		// unchanged; commRate is displayed as text, not parsed.
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String commRate = data.getStringExtra("commRate");
		final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
		TextView tv_clear = childView.findViewById(R.id.item_ordering_installment_tv_del);
		TextView tv_installmentId = childView.findViewById(R.id.item_ordering_installment_tv_name_id);
		TextView tv_installment = childView.findViewById(R.id.item_ordering_installment_tv_name);
		EditText et_amount = childView.findViewById(R.id.item_ordering_installment_et_amount);
		EditText et_billId = childView.findViewById(R.id.item_ordering_installment_et_bill);
		EditText et_remark = childView.findViewById(R.id.item_ordering_installment_tv_remark);
		TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
		TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
		TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
		TextView tv_commRate = childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
		EditText et_relevanceImei = childView.findViewById(R.id.item_ordering_installment_tv_glimei);
		ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
		LinearLayout llyt_name = childView.findViewById(R.id.item_ordering_installment_llyt_name);
		LinearLayout llyt_glimei = childView.findViewById(R.id.item_ordering_installment_llyt_glimei);
		RelativeLayout rlyt_amount = childView.findViewById(R.id.item_ordering_installment_llyt_amount);
		RelativeLayout rlyt_bill = childView.findViewById(R.id.item_ordering_installment_llyt_bill);
		RelativeLayout rlyt_commissionRatio = childView.findViewById(R.id.item_ordering_installment_llyt_yjbl);
		LinearLayout llyt_salesclerk1 = childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk2);
		LinearLayout llyt_remark = childView.findViewById(R.id.item_ordering_installment_llyt_remark);
		// Every entry in the map, not only installment keys, is passed with its display and edit
		// tags and all of this row's field views to setInstallmentVisibleAndEditStatus. Matching
		// on the key is therefore left to that method.
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String,BillFieldConfig> entry : listConfigs.entrySet()) {
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				setInstallmentVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_installment, et_relevanceImei, et_amount, et_billId, tv_commRate, tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		tv_installmentId.setText(productId);
		tv_installment.setText(productFullName);
		tv_commRate.setText(commRate);
		// Adding a row calls setCompanyEnabled, and the delete handler calls setCompanyCanSelect
		// only once the container is empty. The two calls bracket the time during which at least
		// one installment row exists.
		setCompanyEnabled(productId);

		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llyt_installments.removeView(childView);
				// Rows are renumbered after each removal; 2 selects the installment container here
				// and 3 the assurance container.
				showSerialNumber(2);
				if(llyt_installments.getChildCount() == 0) {
					setCompanyCanSelect();
				}
			}
		});

		//添加分期付款的帮助界面
		tv_installment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time, not captured at creation, because earlier
				// rows may have been deleted since. For example, a row added third has index 2,
				// but after the first row is removed it becomes 1.
				final int index = llyt_installments.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, InstallmentActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				// Request code 30 marks an installment replacement, and 40 is used for assurances.
				// The index extra identifies which row the result belongs to.
				startActivityForResult(it, 30);
			}
		});

		// When the current user is a salesperson (isSales == 1), the first salesclerk defaults to
		// that user's id and name. The second salesclerk is always left blank.
		if (MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}

		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_installments.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				// Code 43 names the installment container, and option 1 or 2 names the salesclerk
				// slot. The helper is opened with startActivity, so nothing returns through
				// onActivityResult.
				it.putExtra("code", 43);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_installments.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 43);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = llyt_installments.indexOfChild(childView);
				// Code 43 comes back in RelevanceImeiEvent, which routes the chosen IMEI to this
				// container's row at the same index.
				showRelevanceImei(43, index);
			}
		});

		// The row is added before renumbering so the new row gets a serial number too.
		llyt_installments.addView(childView);
		showSerialNumber(2);
	}

	/**
	 * 关联IMEI
	 */
	private void showRelevanceImei(int code, int index) {
		// Only IMEIs already entered on product rows can be linked. For example, three product
		// rows with one blank IMEI offer two choices.
		ArrayList<String> data = new ArrayList<>();
		for(int i=0; i< llyt_products.getChildCount(); i++) {
			TextView tv_relevanceImei = llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_imei);
			String relevanceImei = tv_relevanceImei.getText().toString();
			if(!TextUtils.isEmpty(relevanceImei)) {
				data.add(relevanceImei);
			}
		}
		// If no product row has an IMEI, only a toast is shown and no dialog opens, so no event is
		// posted.
		if(data.size() == 0) {
			Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
		} else {
			// The dialog is given code and index so the selection can be sent back to the right
			// container and row.
			FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
			frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
		}
	}

	/**
	 * 添加服务项
	 */
	private void addAssuranceViewItem(Intent data) {
		String productId = data.getStringExtra("productId");
		String productFullName = data.getStringExtra("productFullName");
		String mbUnitPrice = data.getStringExtra("mbUnitPrice"); //(面板售价)
		String cashUnitPrice= data.getStringExtra("cashUnitPrice"); //(现金售价)
		// When the extra is absent it defaults to 0, which hides the cash price row.
		int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
		String policyProductId = data.getStringExtra("policyProductId");
		final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
		final TextView tv_clear = childView.findViewById(R.id.item_ordering_assurance_tv_del);
		TextView tv_assuranceId = childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
		TextView tv_assurance = childView.findViewById(R.id.item_ordering_assurance_tv_name);
		TextView tv_qty = childView.findViewById(R.id.item_ordering_assurance_tv_qty);
		EditText et_unitPrice = childView.findViewById(R.id.item_ordering_assurance_et_price);
		TextView tv_amount =childView.findViewById(R.id.item_ordering_assurance_tv_amount);
		EditText et_billId = childView.findViewById(R.id.item_ordering_assurance_et_bill);
		EditText et_remark = childView.findViewById(R.id.item_ordering_assurance_tv_remark);
		TextView tv_salesclerkId1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
		TextView tv_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
		TextView tv_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
		EditText et_relevanceImei = childView.findViewById(R.id.item_ordering_assurance_tv_glimei);
		ImageButton ibtn_relevanceImei = childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);
		EditText et_amount2 = childView.findViewById(R.id.item_ordering_assurance_et_amount2);
		LinearLayout llyt_amount2 = childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
		TextView tv_policyProductId = childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);
		LinearLayout llyt_name = childView.findViewById(R.id.item_ordering_assurance_llyt_name);
		LinearLayout llyt_glimei = childView.findViewById(R.id.item_ordering_assurance_llyt_glimei);
		LinearLayout llyt_qty = childView.findViewById(R.id.item_ordering_assurance_llyt_qty);
		LinearLayout llyt_price = childView.findViewById(R.id.item_ordering_assurance_llyt_price);
		RelativeLayout llyt_amount = childView.findViewById(R.id.item_ordering_assurance_llyt_amount);
		RelativeLayout llyt_bill = childView.findViewById(R.id.item_ordering_assurance_llyt_bill);
		LinearLayout llyt_salesclerk1 = childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk2);
		LinearLayout llyt_remark = childView.findViewById(R.id.item_ordering_assurance_llyt_remark);
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String,BillFieldConfig> entry : listConfigs.entrySet()) {
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				setAssuranceVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, llyt_qty, llyt_price, llyt_amount, llyt_bill, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_assurance, et_relevanceImei, tv_qty, et_unitPrice, tv_amount, et_billId, tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		// The policy product id is kept in a row view alongside the product id.
		tv_policyProductId.setText(policyProductId);
		tv_assuranceId.setText(productId);
		tv_assurance.setText(productFullName);
		et_unitPrice.setText(mbUnitPrice); //设置单价(面板售价)
		// Quantity is fixed at 1 for assurances, so the initial amount is just the panel price.
		tv_amount.setText(mbUnitPrice); //默认面板售价 = 金额

		// The cash price is filled in even when its row is hidden by retailDisplayTag.
		et_amount2.setText(cashUnitPrice); //设置现金售价
		if(retailDisplayTag == 1) {
			llyt_amount2.setVisibility(View.VISIBLE);
		} else {
			llyt_amount2.setVisibility(View.GONE);
		}

		setCompanyEnabled(productId);

		//item删除按钮的点击监听
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llyt_assurances.removeView(childView);
				showSerialNumber(3);
				// As with installments, company selection is released only after the last
				// assurance row is gone.
				if(llyt_assurances.getChildCount() == 0) {
					setCompanyCanSelect();
				}
			}
		});

		//添加服务项的帮助界面
		tv_assurance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, AssuranceActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				// Request code 40 separates the assurance picker result from the installment
				// picker's 30.
				startActivityForResult(it, 40);
			}
		});

		if (MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}

		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				// Code 44 routes the salesman choice to the assurance container; option selects
				// salesclerk 1 or 2.
				it.putExtra("code", 44);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 44);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "零售开单-");
				startActivity(it);
			}
		});

		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int index = llyt_assurances.indexOfChild(childView);
				// Code 44 ties the returned IMEI to the assurance container.
				showRelevanceImei(44, index);
			}
		});

		llyt_assurances.addView(childView);
		// The watcher is attached after the initial price was set, so that setText does not fire
		// it. The total is therefore recomputed explicitly on the next line to include the new
		// row.
		setAssuranceDataChangeListener(et_unitPrice, tv_amount);
		calculatorTotalMoney();
		showSerialNumber(3);
	}

	/**
	 * 服务项控件的数据变动监听（现在只是单价）
	 */
	private void setAssuranceDataChangeListener(EditText et_unitPrice, final TextView tv_amount) {
		TextWatcher watcher1 = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// On an empty price the amount becomes 0.00 and the total is refreshed. A price
				// that starts or ends with '.', such as "12.", is treated as still being typed, so
				// both amount and total keep their previous values.
				String str = s.toString();
				if(TextUtils.isEmpty(str)) {
					tv_amount.setText("0.00");
					calculatorTotalMoney();
				} else if(str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
				} else {
					//金额=数量*单价
					tv_amount.setText(ArithUtils.mul5(str,"1"));
					// The amount is the price run through ArithUtils.mul5 with a quantity of "1".
					// For example, "12.5" becomes mul5("12.5", "1").
					calculatorTotalMoney();
				}
			}
		};
		et_unitPrice.addTextChangedListener(watcher1);
	}

	/**
	 * 免审提交项
	 */
	private void showFreeAuditDialog() {
		// The free audit dialog is created with no argument. The auditor picked there arrives
		// later as an AuditCenter event.
		FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
		freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAuditCenterEvent(AuditCenter auditCenter) {
		// Approval runs as a BillApproveTask with "1" and the chosen auditor's id.
		new BillApproveTask("1", auditCenter.getAuditorId()).execute();
	}

	@Subscribe(threadMode = ThreadMode.MAIN) //在ui线程执行
	public void onSingleChoiceEvent(ChoiceEvent event) {
		String value = event.getValue();
		int index = event.getIndex();
		if (!TextUtils.isEmpty(value)) {
			// A non-empty choice starts an IMEI query for the row at index; an empty value does
			// nothing.
			new QueryImeiTask(index, value).execute();
		}
	}

	/**
	 * 根据key判断指定编辑项是否为必填项且未输入
	 */
	private boolean isRequired(String key, String inputField) {
		// Returns true only when the key has a config whose requiredTag is 1 and the input is
		// empty. For example, requiredTag 1 with "" gives true, and with "A" gives false.
		if(listConfigs != null && !listConfigs.isEmpty()) {
			BillFieldConfig config = listConfigs.get(key);
			if(config == null) {
				// An unknown key shows a centered toast naming it and then falls through to false,
				// so it never blocks the caller.
				BaseTools.showToastCenter(this, "字段组合KEY(" + key + ")有问题，请查看！", Toast.LENGTH_SHORT);
			} else {
				int requiredTag = config.getRequiredTag();
				// 如果为必填项，并且未输入
				return requiredTag == 1 && TextUtils.isEmpty(inputField);
			}
		}
		return false;
	}
}
