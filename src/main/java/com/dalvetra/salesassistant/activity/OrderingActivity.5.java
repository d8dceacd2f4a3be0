/*
 * Builds the product rows of a retail order form and keeps their amounts, numbering and total in
 * step. Each row is inflated from a layout, its fields are shown or locked per the listConfigs
 * entries, and it is appended to llyt_products. Every row handler looks up its own position with
 * indexOfChild when it fires, so the index it passes to helper screens, the camera scan or the
 * IMEI match task stays right after earlier rows are deleted. Quantity and price edits recompute
 * the row amount, then calculatorTotalMoney re-sums all amounts into tv_totalMoney, and
 * showSerialNumber renumbers rows after each add or delete.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductMark;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;
import java.util.HashMap;
import java.util.Map;

/**
 * The add and clear links receive this as their View.OnClickListener, so those clicks are handled
 * by this activity or its base class rather than by the row.
 */
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener{

	private CheckBox cb_product;
	/**
	 * Passed to the product help screen, so product lookup is scoped by this value.
	 */
	private String companyId;
	private String fullName;
	/**
	 * Decides how the prefilled first row treats IMEI: 0 locks IMEI entry and leaves quantity
	 * editable, while any other value requires an IMEI and fixes quantity at 1.
	 */
	private int imeiCount;
	private Intent it;
	private LinearLayout llyt_assurances;
	private LinearLayout llyt_combos;
	private LinearLayout llyt_installments;
	private LinearLayout llyt_products;	// 产品布局
	/**
	 * Together with fullName this prefills the first row, and only when both are non-empty.
	 */
	private String productId;
	/**
	 * Turned into display text by BaseTools.getStringProductMark for the first row's mark field.
	 */
	private int productMark;
	private TextView tv_totalMoney;

	/**
	 * Keyed by field name; when null or empty no per-field display or edit rules are applied and
	 * the row keeps its layout defaults.
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null;	// 零售开单字段配置集
	
	/**
	 * 添加产品
	 */
	private void addProductViewItem(View view) {
		
		// Inflated with no parent and attached only at the end of this method, after visibility
		// rules and listeners are in place; the handlers below all close over this final
		// reference.
		final View childView = View.inflate(this, R.layout.item_ordering_product, null);
		
		TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);	// 添加标签
		TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);	// 清空标签
		TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);	// 删除标签
		
		TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);	// 选仓库
		
		TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);	// 选产品
		TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);	// 产品ID
		TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);	// 金额
		
		EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);	// IMEI
		EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);	// 单价
		
		EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);	// 数量
		TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);	// 销售人员1
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);	// 销售人员2
		
		ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);	// 减
		
		ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);	// 加
		
		ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);	// 扫描按钮
		
		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark); // 备注

		// 扫描模块
		LinearLayout rlyt_imei = (LinearLayout)childView.findViewById(R.id.item_ordering_product_rlyt_imei);
		// 产品模块
		LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_product);
		// 数量模块
		RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_qty);
		// 单价模块
		RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_price);
		// 合计模块
		LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_amount);
		// 仓库模块
		LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
		// 销售人员1模块
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
		// 销售人员2模块
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
		// 备注模块
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_remark);
		// 产品标记
		LinearLayout llyt_mark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_mark);
		TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
		// IMEI状态
		LinearLayout llyt_imeiStatus = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_imei_status);
		TextView tv_imeiStatus = (TextView) childView.findViewById(R.id.item_ordering_product_tv_imei_status);
		
		// Each config entry is applied on its own, so HashMap iteration order does not matter as
		// long as each field name maps to distinct views.
		if(listConfigs != null && !listConfigs.isEmpty()) {
			for(Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
				String fieldName = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				setProductVisibleAndEditStatus(fieldName, displayTag, editTag, rlyt_imei, llyt_product,
						rlyt_qty, rlyt_price, llyt_amount, llyt_warehouse, llyt_salesclerk1, llyt_salesclerk2, llyt_remark,
						et_imei, ibtn_scan, tv_product, et_qty, ibtn_add, ibtn_sub, et_price, tv_amount, tv_warehouse, tv_salesclerk1, tv_salesclerk2,
						et_remark, tv_mark, llyt_mark, tv_imeiStatus, llyt_imeiStatus);
			}
		}
		
		// 判断是不是第一个商品
		if(llyt_products.getChildCount() == 0) {
			
			// The child count is read before addView, so this branch runs only when the list was
			// empty, making this row the head that carries the add and clear links.
			tv_clear.setVisibility(View.VISIBLE);
			
			tv_add.setOnClickListener(this);
			tv_clear.setOnClickListener(this);
			
			// Example: productId "P1", fullName "Phone" and imeiCount 0 give a row named Phone
			// with IMEI disabled and the plus and minus buttons visible.
			if(!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
				tv_product.setText(fullName);
				tv_productId.setText(productId);
				tv_mark.setText(BaseTools.getStringProductMark(productMark));
				// 设置IMEI输入状态
				if(imeiCount == 0) {
					et_imei.setEnabled(false);	// 不可输入
					et_imei.setHint(getString(R.string.hint_forbid_input_imei));
					et_imei.setText(null);
					// 数量可输入
					ibtn_scan.setVisibility(View.INVISIBLE);
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
				} else {
					et_imei.setEnabled(true);	// 可输入
					et_imei.setHint(getString(R.string.hint_input_imei));
					et_imei.setText(null);
					// 数量不可输入
					ibtn_scan.setVisibility(View.VISIBLE);
					ibtn_add.setVisibility(View.GONE);
					ibtn_sub.setVisibility(View.GONE);
					et_qty.setEnabled(false);
					// With an IMEI required each row stands for one unit, so quantity is forced to
					// 1 and its buttons are hidden.
					et_qty.setText("1");
				}
			}
		}else {
			// Non-head rows only get the add link wired; clear stays hidden so only the head row
			// can clear the form.
			tv_add.setOnClickListener(this);
			tv_clear.setVisibility(View.GONE);
		}
		
		// 删除点击
		tv_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The position is taken before removal so the handler can tell whether the head
				// row was the one deleted.
				int index = llyt_products.indexOfChild(childView);
				
				llyt_products.removeView(childView);
				
				if(llyt_products.getChildCount() == 0) {
					
					// With no rows left, the grandparent of cb_product is shown again and company
					// selection is re-enabled through setCompanyCanSelect.
					View cView = (View) cb_product.getParent().getParent();
					cView.setVisibility(View.VISIBLE);
					
					setCompanyCanSelect();
					
				}else {
					
					// If the head was removed, the former second row is now at index 0 and
					// receives the add and clear links, keeping the rule that the head row always
					// carries them.
					if(index == 0) {
						View childView0 = llyt_products.getChildAt(0);
						TextView tv_add = (TextView) childView0.findViewById(R.id.item_ordering_product_tv_add);
						TextView tv_clear = (TextView) childView0.findViewById(R.id.item_ordering_product_tv_clear);
						tv_clear.setVisibility(View.VISIBLE);
						tv_add.setVisibility(View.VISIBLE);
						tv_add.setOnClickListener(OrderingActivity.this);
						tv_clear.setOnClickListener(OrderingActivity.this);
					}
				}
				// The deleted row's amount must leave the total, and the remaining rows are
				// renumbered so their labels stay contiguous.
				calculatorTotalMoney();
				showSerialNumber(0);
			}
		});
		
		// 输入IMEI号监听（键盘点击搜索按钮触发）
		et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Matches either the search IME action or IME_NULL, which is what a hardware Enter
				// key delivers together with a KeyEvent.
				if (actionId == R.id.search
		                || actionId == EditorInfo.IME_NULL) {
					
					// When event is null, as for a soft keyboard action, handled stays false and
					// nothing is matched here; focus loss below still triggers matching.
					if (event != null) {
		    			switch (event.getAction()) {
		    			
		    			// 松开
		    			case KeyEvent.ACTION_UP:
		    				
		    				String imei = et_imei.getText().toString();
		    				
		    				if(!TextUtils.isEmpty(imei)) {
		    					
		    					BaseTools.toggleSoftInput(getApplicationContext());	// 收起键盘
		    					
		    					int index = llyt_products.indexOfChild(childView);
		    					// The task gets the row index and the field so its result can be
		    					// written back to this row.
		    					new FuzzyMatchingIMEITask(index,et_imei).execute(imei);
		    					
		    					handled = true;
		    				}
		    				break;

		    			default:
		    				handled = true;
		    				break;
		    			}

		    		}
				}
				
				return handled;
			}
		});
		
		et_imei.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				
				// Losing focus with text present also starts a match, so text typed and left is
				// matched even without pressing Enter; both paths can fire for the same text.
				if(!hasFocus) {
					
					String imei = et_imei.getText().toString();
					if(!TextUtils.isEmpty(imei)) {
						int index = llyt_products.indexOfChild(childView);
    					new FuzzyMatchingIMEITask(index,et_imei).execute(imei);
					}
				}
			}
		});
		
		
		// IMEI输入框内容监听
		et_imei.addTextChangedListener(new TextWatcher() {
			
			// 内容改变前
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}
			
			// 内容改变中
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			// 内容改变后
			@Override
			public void afterTextChanged(Editable editable) {
				
				String str = editable.toString();
				if(TextUtils.isEmpty(str)) {
				
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
					
				} else {
					
					// Text of 5 or more characters counts as an IMEI and locks quantity; e.g.
					// "1234" keeps the plus and minus buttons, while "12345" hides them and
					// disables the quantity field.
					if(str.length() >= 5){
						
						ibtn_add.setVisibility(View.GONE);
						ibtn_sub.setVisibility(View.GONE);
						et_qty.setEnabled(false);
						
					}else {
						
						ibtn_add.setVisibility(View.VISIBLE);
						ibtn_sub.setVisibility(View.VISIBLE);
						et_qty.setEnabled(true);
						
					}
				}
			
			}
		});
		
		
		// IMEI扫描
		ibtn_scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Without camera permission the row index is used as the permission request code
				// so the grant result can find the row; otherwise the scanner starts with request
				// code 60 and the index as an extra.
				int index = llyt_products.indexOfChild(childView);
				if (!PermissionUtils.checkOpenCameraPermission(OrderingActivity.this)) {
					PermissionUtils.requestPermissions(OrderingActivity.this,
							new String[]{Manifest.permission.CAMERA}, index);
				} else {
					Intent it = new Intent(OrderingActivity.this, CaptureActivity.class);
					it.putExtra("index", index);
					startActivityForResult(it, 60);
				}
			}
		});
		
		// 产品帮助界面
		tv_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Product and warehouse help share request code 10 and differ in whichHelp, so the
				// result handler must read whichHelp and index to route the pick to the right row.
				Intent it = new Intent(OrderingActivity.this, ProductHelpActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 1);
				it.putExtra("companyId", companyId);
				OrderingActivity.this.startActivityForResult(it, 10);
			}
		});
		
		// 仓库帮助界面
		tv_warehouse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, WarehouseHelpActivity.class);
				it.putExtra("menuName", "零售开单-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 2);
				it.putExtra("operaType", "1");
				OrderingActivity.this.startActivityForResult(it, 10);
			}
		});
		
		
		// 若当前操作人员为业务员，显示出来.
		if (MainActivity.isSales == 1) {
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}
		// 销售人员1
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				// Launched with startActivity, so no onActivityResult arrives from this launch;
				// option 1 or 2 tells the picker which salesperson slot of the row at index to
				// fill.
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 41);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "零售开单-");
				OrderingActivity.this.startActivity(it);
			}
		});
		// 销售人员2
		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it = new Intent(OrderingActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 41);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "零售开单-");
				OrderingActivity.this.startActivity(it);
			}
		});
		
		// 产品标记
		tv_mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int index = llyt_products.indexOfChild(childView);
				// The mark picker is a dialog fragment given 66 and the row index, so its choice
				// can be routed to this row.
				FragmentHelpProductMark helpProductMark = FragmentHelpProductMark.newInstance(66, index);
				helpProductMark.show(getSupportFragmentManager(), "HelpDialog");
			}
		});
		
		// Adding the row changes the child count, so the numbering that follows already includes
		// it.
		llyt_products.addView(childView);
		
		setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);
		showSerialNumber(0);
	}

	
	/**
	 * 数据变化监听
	 */
	private void setProductDataChangeListener(final EditText et_price, final ImageButton ibtn_sub, final ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount) {
		
		// Recomputes the row amount as price times quantity whenever quantity text changes; it is
		// held in a final variable so the plus and minus handlers can detach it while writing
		// quantity themselves and avoid a second recalculation.
		final TextWatcher watcher1 = new TextWatcher() {
			
			// 内容改变前
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}
			
			// 内容改变中
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			// 内容改变后
			@Override
			public void afterTextChanged(Editable editable) {
				
				String str = editable.toString();
				if(!TextUtils.isEmpty(str)) {
					
					// 只输入了负号时不计算
					if(str.charAt(0) == '-' && str.length() == 1) {

					}else{
						// An empty price counts as 0.00, so typing a quantity before a price gives
						// a zero amount rather than an error.
						String price = et_price.getText().toString();
						if(TextUtils.isEmpty(price)) {
							price = "0.00";
						}
						
						// A badly formatted price is cleared with a toast; clearing fires the
						// price watcher with empty text, which does nothing.
						if(!ArithUtils.isPriceFormatCorrect(price)) {
							BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", 0);
							et_price.setText(null);
						}else {
							// Example: price "12.50" and quantity "3" set the amount to mul5 of
							// "12.50" and "3", then refresh the total.
							int count = Integer.parseInt(str);
							tv_amount.setText(ArithUtils.mul5(price,count+""));
							calculatorTotalMoney();
						}
					}
				}
			}
		};
		et_qty.addTextChangedListener(watcher1);
		
		ibtn_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The watcher is removed first because setText below would otherwise run the same
				// amount calculation again.
				et_qty.removeTextChangedListener(watcher1);
				
				String str = et_qty.getText().toString();
				if(TextUtils.isEmpty(str)) {
					str = "0";
				}
				// An empty quantity is read as 0, so a minus tap on an empty field writes "-1"; no
				// lower bound is applied.
				int count = Integer.parseInt(str) - 1;
				et_qty.setText(count + "");
				
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)) {
					price = "0.00";
				}
				
				if(!ArithUtils.isPriceFormatCorrect(price)) {
					BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", 0);
					et_price.setText(null);
					// The watcher is reattached on both branches so later typing in quantity still
					// recomputes the amount.
					et_qty.addTextChangedListener(watcher1);
				}else {
					tv_amount.setText(ArithUtils.mul5(price,count+""));
					
					et_qty.addTextChangedListener(watcher1);
					calculatorTotalMoney();
				}
			}
		});
		
		ibtn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				et_qty.removeTextChangedListener(watcher1);
				
				String str = et_qty.getText().toString();
				if(TextUtils.isEmpty(str)) {
					str = "0";
				}
				// Example: quantity "2" becomes "3" and, with price "12.50", the amount becomes
				// mul5 of "12.50" and "3".
				int count = Integer.parseInt(str) + 1;
				et_qty.setText(count + "");
				
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)) {
					price = "0.00";
				}
				
				if(!ArithUtils.isPriceFormatCorrect(price)) {
					BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", 0);
					et_price.setText(null);
					et_qty.addTextChangedListener(watcher1);
				}else{
					tv_amount.setText(ArithUtils.mul5(price,count+""));
					
					et_qty.addTextChangedListener(watcher1);
					calculatorTotalMoney();
				}
			}
		});

		
		// Price edits recompute the amount from the current quantity, with empty quantity read as
		// 0; a badly formatted price is ignored here and the previous amount is kept.
		et_price.addTextChangedListener(new TextWatcher() {
			
			// 内容改变前
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
			}
			
			// 内容改变中
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
			}

			// 内容改变后
			@Override
			public void afterTextChanged(Editable editable) {
				
				String str = editable.toString();
				if(!TextUtils.isEmpty(str)) {
					
					if(!ArithUtils.isPriceFormatCorrect(str)) {
						// 格式错误
					}else {
						String qty = et_qty.getText().toString();
						if(TextUtils.isEmpty(qty)) {
							qty = "0";
						}
						int count = Integer.parseInt(qty);
						tv_amount.setText(ArithUtils.mul5(str,count+""));
						calculatorTotalMoney();
					}
				}
			}
		});
	}
	
	
	/**
	 * 总计金额
	 */
	private void calculatorTotalMoney() {
		
		// Sums the amount of each product row, the first amount field of each combo row and the
		// amount of each assurance row, counting empty text as 0.00; installment rows add nothing.
		String total = "0.00";
		int count = llyt_products.getChildCount();
		for(int i=0; i<count; i++) {
			TextView tv_itemTotalMoney = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_amount);
			String curr = tv_itemTotalMoney.getText().toString();
			if(TextUtils.isEmpty(curr)) {
				curr = "0.00";
			}
			total = ArithUtils.add2(total, curr);
		}
		
		int count1 = llyt_combos.getChildCount();
		for(int i=0; i<count1; i++) {
			EditText et_amount1 = (EditText) llyt_combos.getChildAt(i).findViewById(R.id.item_ordering_combos_et_amount1);
			String curr = et_amount1.getText().toString();
			if(TextUtils.isEmpty(curr)) {
				curr = "0.00";
			}
			total = ArithUtils.add2(total, curr);
		}
		
		int count2 = llyt_assurances.getChildCount();
		for(int i=0; i<count2; i++) {
			TextView tv_amount = (TextView) llyt_assurances.getChildAt(i).findViewById(R.id.item_ordering_assurance_tv_amount);
			String curr = tv_amount.getText().toString();
			if(TextUtils.isEmpty(curr)) {
				curr = "0.00";
			}
			total = ArithUtils.add2(total, curr);
		}
		
		// Example: product amounts 25.00 and empty plus a combo of 10 add up to 35 via add2, shown
		// with pattern 0.00 behind the ￥ sign.
		tv_totalMoney.setText("￥" + ArithUtils.format3("0.00",total));
	}
	
	
	/**
	 * 显示序号
	 * @param type:	0 -- 商品， 1 -- 套餐， 2 -- 分期， 3 -- 延保
	 */
	private void showSerialNumber(int type) {
		
		// Labels are rebuilt from position, 1-based, for the one list named by type; e.g. deleting
		// #2 of three products makes the former #3 read #2.
		if(type == 0) {
			int count = llyt_products.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(type == 1) {
			int count = llyt_combos.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_combos.getChildAt(i).findViewById(R.id.item_ordering_combos_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(type == 2) {
			
			int count = llyt_installments.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_installments.getChildAt(i).findViewById(R.id.item_ordering_installment_tv_number);
				tv_number.setText("#"+(i+1));
			}
			
		}else if(type == 3) {
			
			int count = llyt_assurances.getChildCount();
			for(int i=0; i<count; i++) {
				TextView tv_number = (TextView) llyt_assurances.getChildAt(i).findViewById(R.id.item_ordering_assurance_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}
	}
	
}
