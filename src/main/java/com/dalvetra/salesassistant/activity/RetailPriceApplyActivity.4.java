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
import java.util.Set;

public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener{

	private LinearLayout llyt_products;
	private LinearLayout llyt_combos;
	private LinearLayout llyt_installments;
	private LinearLayout llyt_assurances;
	private CheckBox cb_product;
	private TextView tv_totalMoney;
	private HashMap<String, BillFieldConfig> listConfigs = null;
	private String companyId;

	private void addProductViewItem(){
		final View childView = View.inflate(this, R.layout.item_retail_price_apply_product, null);

		final TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
		final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
		TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);

		final TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
		final TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
		final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);

		final EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
		final EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
		final EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);

		final TextView tv_retailSale = (TextView) childView.findViewById(R.id.item_ordering_product_tv_retailsale);
		final TextView tv_disAmount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_discount_amount);

		final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
		TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
		TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);

		final ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
		final ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
		ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
		LinearLayout llyt_costUnit = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_cost_unit);

		EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
		//根据后台参数控制某项是否展示
		LinearLayout rlyt_imei = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_imei);
		LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_product);
		RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_qty);
		RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_price);
		LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_amount);
		LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_remark);
		LinearLayout llyt_amountsOff = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_amounts_off);
		LinearLayout llyt_salePrice = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_sale_price);
		LinearLayout llyt_lowestPrice = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_lowest_price);
		LinearLayout llyt_mark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_mark);
		TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);

		// Each field config may hide a sub-view or make it read-only; rows added before the
		// configs are loaded keep the layout defaults.
		if(listConfigs!=null&&!listConfigs.isEmpty()){
			Set<Map.Entry<String, BillFieldConfig>> set = listConfigs.entrySet();
			for(Map.Entry<String, BillFieldConfig> entry : set){
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				//设置商品中部分控件是否显示，是否可以编辑
				setProductVisibleAndEditStatus(key, displayTag, editTag, rlyt_imei, llyt_product, rlyt_qty, rlyt_price, llyt_amount, llyt_warehouse, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, et_imei, ibtn_scan, tv_product, et_qty, ibtn_add, ibtn_sub, et_price, tv_amount, tv_warehouse, tv_salesclerk1, tv_salesclerk2, et_remark, llyt_salePrice, llyt_lowestPrice, llyt_amountsOff, llyt_costUnit, tv_mark, llyt_mark);
			}
		}

		// Cost is shown only when the global flag is exactly 1; any other value hides it.
		if(MainActivity.canShowCost==1){
			llyt_costUnit.setVisibility(View.VISIBLE);
		}else{
			llyt_costUnit.setVisibility(View.GONE);
		}

		// Only the first product row shows the clear button; later rows keep add but hide clear,
		// and the delete handler moves this role when row 0 is removed.
		if(llyt_products.getChildCount() == 0){
			tv_clear.setVisibility(View.VISIBLE);
			tv_add.setOnClickListener(this);
			tv_clear.setOnClickListener(this);
		}else{
			tv_add.setOnClickListener(this);
			tv_clear.setVisibility(View.GONE);
		}

		tv_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is read before removal so it still tells whether the removed row was
				// the first one.
				int position = llyt_products.indexOfChild(childView);

				llyt_products.removeView(childView);

				// With no product rows left, the grandparent of cb_product is shown again.
				if(llyt_products.getChildCount() == 0){
					//如果商品列表为0的话,显示所有都品部分的控件
					View view = (View) cb_product.getParent().getParent();
					view.setVisibility(View.VISIBLE);
				}else{
					// Only the first row carries the clear action, so when it is removed the new
					// first row takes over the visible add and clear buttons.
					if(position==0){
						//如果是第一行改变清空的显示
						View childView1 = llyt_products.getChildAt(0);
						TextView tv_add = (TextView) childView1.findViewById(R.id.item_ordering_product_tv_add);
						TextView tv_clear = (TextView) childView1.findViewById(R.id.item_ordering_product_tv_clear);

						tv_clear.setVisibility(View.VISIBLE);
						tv_add.setVisibility(View.VISIBLE);

						tv_add.setOnClickListener(RetailPriceApplyActivity.this);
						tv_clear.setOnClickListener(RetailPriceApplyActivity.this);
					}
				}

				calculatorTotalMoney();
			}
		});

		et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consume = false;
				// Both the search action and IME_NULL (hardware Enter) arrive here; with IME_NULL
				// the event may be null, which is passed through unconsumed.
				if(actionId == R.id.search || actionId == EditorInfo.IME_NULL){
					if(event==null){
						return false;
					}

					switch (event.getAction()) {
					// The lookup runs only on key release; every other key action is consumed so
					// that the same press does not also trigger the default Enter handling.
					case KeyEvent.ACTION_UP:
						String text = et_imei.getText().toString();
						if(!TextUtils.isEmpty(text)){
							BaseTools.toggleSoftInput(getApplicationContext());
							if(!TextUtils.isEmpty(text)){
								// The row position is taken at the time of the lookup, because
								// earlier rows may have been deleted since this row was added.
								final int index = llyt_products.indexOfChild(childView);
								new FuzzyMatchingIMEITask(index).execute(text);
							}
							consume = true;
						}
						break;
					default:
						consume = true;
						break;
					}
				}
				return consume;
			}
		});

		et_imei.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if(TextUtils.isEmpty(text)){
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
				}else{
					// Text of five or more characters is taken as a serial number, which pins the
					// quantity: the plus and minus buttons are hidden and the quantity field is
					// locked. Shorter text restores them.
					if(text.length() >= 5){
						ibtn_add.setVisibility(View.GONE);
						ibtn_sub.setVisibility(View.GONE);
						et_qty.setEnabled(false);
					}else{
						ibtn_add.setVisibility(View.VISIBLE);
						ibtn_sub.setVisibility(View.VISIBLE);
						et_qty.setEnabled(true);
					}
				}
			}
		});

		//二维码识别
		ibtn_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every handler looks up the row's current index instead of capturing it at
				// creation, since deleting rows shifts the positions; the index is sent with the
				// request so the result can be routed back to this row.
				int index = llyt_products.indexOfChild(childView);
				//检测相机权限
				if(PermissionUtils.checkOpenCameraPermission(RetailPriceApplyActivity.this)){
					Intent it = new Intent(RetailPriceApplyActivity.this,CaptureActivity.class);
					it.putExtra("index", index);
					startActivityForResult(it, 60);
				}else{
					// The row index is used as the permission request code, so the permission
					// result can identify the row that asked for the camera.
					PermissionUtils.requestPermissions(RetailPriceApplyActivity.this, new String[]{Manifest.permission.CAMERA}, index);
				}
			}
		});

		tv_product.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it = new Intent(RetailPriceApplyActivity.this,ProductHelpActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 1);
				it.putExtra("companyId", companyId);
				startActivityForResult(it, 10);
			}
		});

		tv_warehouse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it = new Intent(RetailPriceApplyActivity.this,WarehouseHelpActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 2);
				it.putExtra("operaType", "1");
				startActivityForResult(it, 10);
			}
		});

		//如果为销售人员，则第一个业务员默认为当前用户
		if(MainActivity.isSales==1){
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}

		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it=new Intent(RetailPriceApplyActivity.this,HelpOrderSalesmanActivity.class);
				it.putExtra("code", 41);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "-");
				startActivity(it);
			}
		});

		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				Intent it=new Intent(RetailPriceApplyActivity.this,HelpOrderSalesmanActivity.class);
				it.putExtra("code", 41);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);
			}
		});

		tv_mark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_products.indexOfChild(childView);
				FragmentHelpProductMark fragmentHelpProductMark = FragmentHelpProductMark.newInstance(66, index);
				fragmentHelpProductMark.show(getSupportFragmentManager(), "HelpDialog");
			}
		});

		// The row is attached before the listeners are wired; the delete and lookup handlers
		// locate it through indexOfChild.
		llyt_products.addView(childView);
		setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount, tv_retailSale ,tv_disAmount);
	}

	/**
	 * This wires up quantity, price and the plus and minus buttons so the line amount is always
	 * price * qty, computed with ArithUtils. An empty price counts as 0.00 and an empty quantity
	 * as 0.
	 */
	private void setProductDataChangeListener(final EditText et_price, final ImageButton ibtn_sub,final  ImageButton ibtn_add,final  EditText et_qty, final TextView tv_amount,final TextView tv_retailSale,final TextView tv_disAmount){
		final TextWatcher watcher1 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String qty = s.toString();
				if(!TextUtils.isEmpty(qty)){
					// A lone "-" is an unfinished negative number; Integer.parseInt("-") would
					// throw, so the line waits for a digit.
					if(qty.charAt(0)== '-' && qty.length()== 1){
						return;
					}
					String price = et_price.getText().toString();
					if(TextUtils.isEmpty(price)){
						price="0.00";
					}
					// Input such as "1." or an out-of-range number would throw here; it is parsed
					// as a plain int.
					int amount = Integer.parseInt(qty);
					tv_amount.setText(ArithUtils.mul5(price, amount+""));
					calculatorTotalMoney();
				}
			}
		};
		et_qty.addTextChangedListener(watcher1);
		ibtn_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Detached while the field is rewritten so that setText below does not fire
				// watcher1 and recompute the amount and total a second time; it is re-added
				// afterwards and the total is recalculated once.
				et_qty.removeTextChangedListener(watcher1);
				String amount = et_qty.getText().toString();
				if(TextUtils.isEmpty(amount)){
					amount = "0";
				}
				int count = Integer.parseInt(amount);
				count--;
				et_qty.setText(count+"");
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)){
					price="0.00";
				}
				tv_amount.setText(ArithUtils.mul5(price, count+""));
				et_qty.addTextChangedListener(watcher1);
				calculatorTotalMoney();
			}
		});

		ibtn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Detached for the same reason as the minus button: setText would otherwise
				// trigger watcher1 and a duplicate recalculation.
				et_qty.removeTextChangedListener(watcher1);
				String amount = et_qty.getText().toString();
				if(TextUtils.isEmpty(amount)){
					amount = "0";
				}
				int count = Integer.parseInt(amount);
				count++;
				et_qty.setText(count+"");
				String price = et_price.getText().toString();
				if(TextUtils.isEmpty(price)){
					price="0.00";
				}
				tv_amount.setText(ArithUtils.mul5(price, count+""));
				et_qty.addTextChangedListener(watcher1);
				calculatorTotalMoney();
			}
		});

		et_price.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				String price = s.toString();
				if(!TextUtils.isEmpty(price)){
					// A leading or trailing dot such as ".5" or "12." is treated as still being
					// typed, so the amount and discount are left unchanged until the price is
					// complete.
					if(price.charAt(0)== '.' || price.charAt(price.length()-1) == '.'){
						return;
					}
					String qty = et_qty.getText().toString();
					if(TextUtils.isEmpty(qty)){
						qty="0";
					}
					tv_amount.setText(ArithUtils.mul5(price, qty));
					//优惠额 = (商品零售价 - 商品成交价) * 数量
					String tmpretailSale = tv_retailSale.getText().toString();

					if(TextUtils.isEmpty(tmpretailSale)){
						tmpretailSale = "0.00";
					}
					// The discount is computed only when a retail price is known; with an empty or
					// zero retail price it is shown as "0" rather than going negative as (0 -
					// price) * qty.
					if(Double.parseDouble(tmpretailSale)>0){
						// Discount = (retail - price) * qty, for example retail 100.00, price
						// 90.00 and qty 2 give 20.00.
						tv_disAmount.setText(ArithUtils.mul5(ArithUtils.sub(tmpretailSale, price), qty));
					}else{
						tv_disAmount.setText("0");
					}

					calculatorTotalMoney();
				}
			}
		});
	}

	/**
	 * The grand total covers products, combos and assurances; installments are not included. Empty
	 * amount fields count as 0.00. Every change to a row calls this, so it always rebuilds the
	 * total from all rows.
	 */
	private void calculatorTotalMoney(){
		int childCount = llyt_products.getChildCount();
		String sum = "0.00";
		for (int i = 0; i < childCount; i++) {
			View childView = llyt_products.getChildAt(i);
			TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
			String curr = tv_itemTotalMoney.getText().toString();
			if(TextUtils.isEmpty(curr)){
				curr = "0.00";
			}
			sum = ArithUtils.add2(sum, curr);
		}
		//其他项
		int childCountCombos = llyt_combos.getChildCount();
		for (int i = 0; i < childCountCombos; i++) {
			View childView = llyt_combos.getChildAt(i);
			EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
			String currCombos = et_amount1.getText().toString();
			if(TextUtils.isEmpty(currCombos)){
				currCombos = "0.00";
			}
			sum = ArithUtils.add2(sum, currCombos);
		}
		//一次性服务
		int childCountAssurances = llyt_assurances.getChildCount();
		for (int i = 0; i < childCountAssurances; i++) {
			View childView = llyt_assurances.getChildAt(i);
			TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
			String currAssurances = tv_amount.getText().toString();
			if(TextUtils.isEmpty(currAssurances)){
				currAssurances = "0.00";
			}
			sum = ArithUtils.add2(sum, currAssurances);
		}
		// The total is shown with two decimals and a leading yen sign, for example a sum of 12.5
		// is shown as ￥12.50.
		tv_totalMoney.setText("￥"+ArithUtils.format3("0.00", sum));
	}

	/**
	 * The row numbers are 1-based, as "#1", "#2", …; flags 0 to 3 choose products, combos,
	 * installments or assurances, and any other flag does nothing.
	 */
	private void showSerialNumber(int flag){//添加完部分修改，序号动态变化
		if(flag == 0){
			//如果为0的话，修改商品部分的序号
			for (int i = 0; i < llyt_products.getChildCount(); i++) {
				View childView = llyt_products.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_product_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(flag == 1){
			//如果为1的话，修改销售组合的序号
			for (int i = 0; i < llyt_combos.getChildCount(); i++) {
				View childView = llyt_combos.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(flag == 2){
			//如果为2的话，修改分期的序号
			for (int i = 0; i < llyt_installments.getChildCount(); i++) {
				View childView = llyt_installments.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}else if(flag == 3){
			//如果为3的话，修改一次性服务的序号
			for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
				View childView = llyt_assurances.getChildAt(i);
				TextView tv_number = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_number);
				tv_number.setText("#"+(i+1));
			}
		}
	}
}
