/*
 * Builds one editable row per package line of an order being modified, filling it from the
 * server's detail bean and adding it to the llyt_combos container. Before filling, it applies each
 * field's display and edit settings from listConfigs. Each row wires its own pickers (other
 * activities, dialog fragments, date dialogs), and each passes the row's current position in
 * llyt_combos as "index" so the result can find the row again. Removing a row records its server
 * id in comboDelLists and renumbers the rows, and changing the sale price recalculates the total.
 * calendar and llyt_combos must be set before a row is added, because the date dialogs read
 * calendar as soon as they are created.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener{
	/**
	 * Parent of all package rows; a row's position here is the "index" handed to every picker,
	 * computed at click time so it reflects earlier removals.
	 */
	private LinearLayout llyt_combos;//套餐布局
	private String companyId, ccId;
	/**
	 * Keyed by field key; when null or empty, no entries are applied and every row field keeps its
	 * layout default.
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null;//套餐单据字段配置
	/**
	 * A single dialog shared by all rows and created on first use; later clicks only change its
	 * index.
	 */
	private FragmentHelpCustType fragmentHelpCustType;//用戶类别弹框
	/**
	 * One Calendar shared by every date dialog of every row; a click loads that row's date into it
	 * and onDateSet writes the picked date back.
	 */
	private Calendar calendar;//日历
	/**
	 * Server ids of removed rows; rows whose id text is empty are removed without being recorded
	 * here.
	 */
	private List<String> comboDelLists = new ArrayList<String>();//需要删除的套餐的id集合
	private String id;
	//服务器数据打包好之后,添加Item
	private void addComboViewItem2(OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean) {
		// A null bean adds no row and leaves the total and numbering untouched.
		if (addDetailsBean != null) {
			// 获取到初始布局
			View childView = View.inflate(this, R.layout.item_ordering_combos, null);
			TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);//清除
			EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);//手机号
			TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);//套餐id
			TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);//套餐名
			EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);//出售价
			EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);//结算金额
			TextView tv_typeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type_id);//用户类型ID
			TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);//用户类型
			TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);//开通日期
			TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);//截止日期
			EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);//备注
			// The id views hold keys filled alongside the matching name views, so each id/name
			// pair is set together below.
			TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
			TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
			TextView tv_salesclerk1=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
			TextView tv_salesclerk2=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
			TextView tv_commRate=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
			EditText et_relevanceImei=(EditText)childView.findViewById(R.id.item_ordering_combos_tv_glimei);
			ImageButton ibtn_relevanceImei=(ImageButton)childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
			TextView tv_ywType=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
			TextView tv_ywTypeId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
			TextView tv_jsdw=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
			TextView tv_jsdwId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
			EditText et_point=(EditText)childView.findViewById(R.id.item_ordering_combos_et_point);
			// Holds the row's server id; the delete handler adds it to comboDelLists only when it
			// is not empty.
			TextView tv_id=(TextView) childView.findViewById(R.id.item_ordering_combos_tv_id);
			TextView tv_policyProductId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
			TextView tv_schemeId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
			TextView tv_schemeName=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme);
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
			
// 获取查询到对应单据的字段显示和编辑配置，如果为空表示没有配置由客户自己根据单据来填写显示
			if (listConfigs != null&&!listConfigs.isEmpty()) {
				Set<Map.Entry<String, BillFieldConfig>> entrySet = listConfigs.entrySet();
				Iterator<Map.Entry<String, BillFieldConfig>> iterator = entrySet.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, BillFieldConfig> next = iterator.next();
					String key = next.getKey();
					BillFieldConfig value = next.getValue();
					int displayTag = value.getDisplayTag();
					int editTag = value.getEditTag();
					setComboVisibleAndEditStatus(key, displayTag, editTag, llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype,
							llyt_glimei, llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date, llyt_end_date, llyt_unit, 
							llyt_salesclerk1, llyt_salesclerk2, llyt_remark, et_mobile, tv_schemeName, tv_combos,
							tv_ywType, et_relevanceImei, et_amount1, et_amount2, et_point, tv_type, tv_date, tv_end_date, 
							tv_jsdw, tv_salesclerk1, tv_salesclerk2, et_remark);
				}
			}
			tv_schemeId.setText(addDetailsBean.getSchemaId());
			tv_schemeName.setText(addDetailsBean.getSchemaName());
			tv_policyProductId.setText(addDetailsBean.getPolicyProductId());
			tv_id.setText(addDetailsBean.getId());
			et_mobile.setText(addDetailsBean.getKeyPhone());
			tv_combosId.setText(addDetailsBean.getProductId());
			tv_combos.setText(addDetailsBean.getProductFullName());
			tv_ywType.setText(addDetailsBean.getCcTypeName());
			tv_ywTypeId.setText(addDetailsBean.getCcTypeId());
			et_relevanceImei.setText(addDetailsBean.getRelevanceImei());
			// Numeric amounts become text by string concatenation, so they appear in Java's
			// default number format.
			et_amount1.setText(addDetailsBean.getAmounts() + "");
			// The commission rate goes through ArithUtils.format4 with 2 as its first argument and
			// is shown with a trailing percent sign.
			tv_commRate.setText(ArithUtils.format4(2, addDetailsBean.getCommRate())+ "%");
			et_amount2.setText(addDetailsBean.getSettleAmounts() + "");
			et_point.setText(addDetailsBean.getPoint()+"");
			tv_type.setText(addDetailsBean.getMbpackCustTypeName());
			tv_typeId.setText(addDetailsBean.getMbpackCustTypeId());
			
			tv_date.setText(addDetailsBean.getOpenningDate());
			tv_end_date.setText(addDetailsBean.getEndingDate());

			tv_jsdwId.setText(addDetailsBean.getSupplierCustId());
			tv_jsdw.setText(addDetailsBean.getSupplierCustName());
			tv_salesclerk1.setText(addDetailsBean.getSalesName());
			tv_salesclerk2.setText(addDetailsBean.getSalesName2());
			tv_salesclerkId1.setText(addDetailsBean.getSalesId());
			tv_salesclerkId2.setText(addDetailsBean.getSalesId2());
			et_remark.setText(addDetailsBean.getRemark());

			// Each date view gets its own dialog, created once per row from calendar's value at
			// this moment; the click handlers move it to the right date before showing it.
			DatePickerDialog combosDatePickerDialog = setListener(tv_date);
			DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);
			tv_clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes only the view. The id is recorded next so the server side can be
					// told, and the remaining rows are renumbered.
					llyt_combos.removeView(childView);
					String id = tv_id.getText().toString();
					if (!TextUtils.isEmpty(id)) {
						comboDelLists.add(id);
					}
					showSerialNumber(1);
				}
			});
			/* 选择显示套餐名框 */
			tv_combos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 套餐选择主界面
					int index = llyt_combos.indexOfChild(childView);
					// The scheme id is read when clicked, not when the row was built, so a scheme
					// chosen later is passed on.
					TextView tv_schemeId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
					String schemeId=tv_schemeId.getText().toString();
					Intent it = new Intent(OrderModifyActivity.this, CombosActivity.class);
					it.putExtra("menuName", "零售开单-");//菜单名
					it.putExtra("index", index);//套餐布局item在父类中的index
					it.putExtra("whichHelp", 3);//套餐布局的name帮助
					it.putExtra("ccId", ccId);//接入号id集合
					it.putExtra("schemeId", schemeId);//商品组合ID
					startActivityForResult(it, 20);
				}
			});
			tv_schemeName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//佣金方案
					int index = llyt_combos.indexOfChild(childView);
					TextView tv_combosId=(TextView)childView.findViewById(R.id.item_ordering_combos_tv_name_id);
					String mbPackId=tv_combosId.getText().toString();
					Intent it = new Intent(OrderModifyActivity.this, CommissionSchemeActivity.class);
					it.putExtra("menuName", "零售开单-");//菜单名
					it.putExtra("index", index);//套餐布局item在父类中的index
					it.putExtra("whichHelp", 3);//套餐布局的name帮助
					it.putExtra("ccId", ccId);//接入号id集合
					it.putExtra("mbPackId", mbPackId);
					it.putExtra("companyId", companyId); //公司ID
					startActivityForResult(it, 90);
				}
			});
			// 套餐选择营销用户类别弹出框
			tv_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Both branches set the index, so the shared dialog always reports back to the
					// row clicked last.
					if (fragmentHelpCustType == null) {
						fragmentHelpCustType = FragmentHelpCustType.newInstance(null,null);
						fragmentHelpCustType.setIndex(index);
					}else{
						fragmentHelpCustType.setIndex(index);
					}
					fragmentHelpCustType.show(getSupportFragmentManager(),"HelpDialog");
				}
			});// ---------------------套餐选择营销用户类别弹出框

			// 点击选择日期控件,开通日期
			tv_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Text is expected as year-month-day split on hyphens. When the text is empty,
					// calendar is set to its own fields, so the picker opens on whatever date
					// calendar last held, possibly one from another row.
					String date = tv_date.getText().toString();
					if (TextUtils.isEmpty(date)) {
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					} else {
						String[] s = date.split("\\-");
						int year = Integer.parseInt(s[0]);
						int month = Integer.parseInt(s[1]);
						int day = Integer.parseInt(s[2]);
						// The text month is 1-based while Calendar months are 0-based, so a stored
						// month 03 becomes 2.
						calendar.set(year, month - 1, day);
					}
					// Needed because the dialog still carries the date it was created with at
					// row-build time.
					combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					combosDatePickerDialog.show();
				}
			});

			// 点击选择日期控件,截止日期
			tv_end_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same loading rule as the opening date: empty text keeps calendar's current
					// date, otherwise the stored date is parsed back into it.
					String date = tv_end_date.getText().toString();
					if (TextUtils.isEmpty(date)) {
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					} else {
						String[] s = date.split("\\-");
						int year = Integer.parseInt(s[0]);
						int month = Integer.parseInt(s[1]);
						int day = Integer.parseInt(s[2]);
						calendar.set(year, month - 1, day);
					}
					// Moves the end-date dialog to the loaded date before it is shown.
					combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					combosDatePickerDialog2.show();
				}
			});

			// 如果是营销用户
			if (MainActivity.isSales == 1) {
				tv_salesclerkId1.setText(MainActivity.userId);
				tv_salesclerk1.setText(MainActivity.realName);
			}
			tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// The first and second salesclerk handlers make the same call and differ only
					// in the last argument, 1 here and 2 below.
					FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(42,index,1);
					frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				}

			});
			tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same call as the first salesclerk, with 2 as the last argument.
					int index = llyt_combos.indexOfChild(childView);
					FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(42,index,2);
					frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
				}

			});
			// 关联IMEI的搜索按钮
			ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Passes only the row index; this row's IMEI field is not read here.
					showRelevanceImei(42,index);
				}
			});
			// 业务类型
			tv_ywType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					// Opens the business-type dialog for this row, keyed by its current index.
					FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(45,index);
					frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
				}

			});
			// 结算单位
			tv_jsdw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = llyt_combos.indexOfChild(childView);
					Intent it=new Intent(OrderModifyActivity.this, SupplierCustomerHelpActivity.class);
					it.putExtra("code", 46);
					it.putExtra("index", index);
					it.putExtra("menuName", "零售开单-");
					// Started without a request code, so no onActivityResult call comes from this
					// screen; the helper receives code 46 and the row index.
					startActivity(it);
				}
			});

			// The row joins the container before the total and numbering are refreshed below.
			llyt_combos.addView(childView); // 向显示布局中添加套餐item
			// Only the sale price is watched; edits to the settlement amount or points do not
			// trigger a recalculation. The watcher is attached after the server value was set, so
			// filling the row does not fire it.
			setComboDataChangeListener(et_amount1);// 套餐布局动态改变价格监听

			// Refreshes the total once the new row is in the container.
			calculatorTotalMoney();//计算金额
			showSerialNumber(1);//显示序号
		}
	}
	
	// 日期选择器
	private DatePickerDialog setListener(final TextView tv_date) {
		// Writes the date zero-padded, e.g. month index 2 and day 5 give "-03-05", and stores it
		// in the shared calendar so the next dialog opens there.
		DatePickerDialog.OnDateSetListener combosDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				tv_date.setText(year + "-"
						+ ((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
						+ "-" + (day > 9 ? day : "0" + day));

				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		};
		// Uses the holo light theme; the initial date is calendar's value when this is called,
		// later changed through updateDate.
		DatePickerDialog combosDatePickerDialog = new DatePickerDialog(
				OrderModifyActivity.this, DatePickerDialog.THEME_HOLO_LIGHT,
				combosDateListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		return combosDatePickerDialog;
	}
	
	// 套餐模块，当价格改变时，重新计算总金额
	private void setComboDataChangeListener(EditText et_amount1) {

		TextWatcher watcher1 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field still triggers recalculation. A value that starts or ends with a
				// dot, such as ".5" or "12." while typing, is skipped until it is a complete
				// number.
				String str = s.toString();
				if (TextUtils.isEmpty(str)) {
					calculatorTotalMoney();
				} else {
					// 以小数点开头或结尾时不计算
					if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
						return;
					}
					calculatorTotalMoney();
				}
			}
		};

		// Every change to this row's sale price now runs calculatorTotalMoney, subject to the dot
		// rule above.
		et_amount1.addTextChangedListener(watcher1);
	}
}
