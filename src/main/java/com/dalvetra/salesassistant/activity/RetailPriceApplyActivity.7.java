package com.dalvetra.salesassistant.activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.HashMap;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	private HashMap<String, BillFieldConfig> listConfigs = null;
	private LinearLayout llyt_assurances; // 保障
	private RelativeLayout rlyt_vipInfo; // 会员
	private LinearLayout llyt_vipName;
	private EditText et_memberName;
	private LinearLayout llyt_vipMobile;
	private EditText et_memberMobile;
	private LinearLayout llyt_phone;
	private EditText et_phone;
	private LinearLayout llyt_cardType;
	private TextView tv_card_type;
	private LinearLayout llyt_idcard;
	private EditText et_idcard;
	private LinearLayout llyt_sex;
	private RadioGroup rdg_sex;
	private LinearLayout llyt_birthday;
	private TextView tv_birthday;
	private LinearLayout llyt_cardNo;
	private EditText et_card_no;
	private LinearLayout llyt_totalPoints;
	private LinearLayout llyt_currentPoints;
	private LinearLayout llyt_headRemark;
	private EditText et_headRemark;
	private LinearLayout llyt_retailWay; // 零售方式
	private TextView tv_retailWay;

	/**
	 * 配件添加父容器
	 * @param data
	 */
	private void addAssuranceViewItem(Intent data) {
		// 商品数据
		String productId = data.getStringExtra("productId");// 商品Id
		String productFullName = data.getStringExtra("productFullName");// 商品
		String mbUnitPrice = data.getStringExtra("mbUnitPrice");// 会员零售价
		String cashUnitPrice = data.getStringExtra("cashUnitPrice");// 收银价
		int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);// 零售价主次显示标识
		String policyProductId = data.getStringExtra("policyProductId");// 对应商品Id

		// 数据载体容器
		final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);

		// 初始化控件
		final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);
		final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);// 商品编码
		final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);// 商品名称
		final TextView tv_qty = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_qty);
		final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
		final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
		final EditText et_billId = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);
		final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);
		final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
		final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
		final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
		final EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);// 商品关联串号
		final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);// 商品关联串号
		final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
		LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
		final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

		LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_name);
		LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_glimei);
		LinearLayout llyt_qty = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_qty);
		LinearLayout llyt_price = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_price);
		final RelativeLayout llyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount);
		RelativeLayout llyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_bill);
		LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk1);
		LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_salesclerk2);
		LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_remark);

		// Each configured field is applied to the new row before any values are filled in; with no
		// config every row field keeps its layout default.
		if(listConfigs != null && !listConfigs.isEmpty())
		{
			for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) { 
				String key = entry.getKey();
				BillFieldConfig config = entry.getValue();
				int displayTag = config.getDisplayTag();
				int editTag = config.getEditTag();
				this.setAssuranceVisibleAndEditStatus(key, displayTag,
						editTag, llyt_name, llyt_glimei,
						llyt_qty, llyt_price, llyt_amount,
						llyt_bill, llyt_salesclerk1, llyt_salesclerk2,
						llyt_remark, tv_assurance, et_relevanceImei,
						tv_qty, et_unitPrice, tv_amount, et_billId,
						tv_salesclerk1, tv_salesclerk2, et_remark);
			}
		}

		tv_policyProductId.setText(policyProductId);
		tv_assuranceId.setText(productId);
		tv_assurance.setText(productFullName);
		// The member retail price is the starting value for both the editable price and the
		// amount, so a new row shows amount equal to price.
		et_unitPrice.setText(mbUnitPrice);
		tv_amount.setText(mbUnitPrice);
		// 设置商品主辅币单位以及主辅币显示默认值
		et_amount2.setText(cashUnitPrice);
		// Only a tag of exactly 1 shows the cash price line; any other value, including the
		// default 0 when the extra is missing, hides it.
		if(retailDisplayTag == 1){
			llyt_amount2.setVisibility(View.VISIBLE);
		} else {
			llyt_amount2.setVisibility(View.GONE);
		}

		// The company choice is locked once a product is added, so the rows cannot mix companies.
		setCompanyEnabled(productId);

		// 删除事件
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is removed before renumbering, so the remaining rows are numbered
				// without a gap.
				llyt_assurances.removeView(childView);
				showSerialNumber(3);

				if(llyt_amount.getChildCount()==0)
				{
					setCompanyCanSelect();
				}
			}
		});

		tv_assurance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is looked up at click time because deleting an earlier row shifts this
				// row's position; the picker reports back by that index.
				int index = llyt_assurances.indexOfChild(childView);
				Intent it = new Intent(RetailPriceApplyActivity.this, AssuranceActivity.class);
				it.putExtra("menuName", "特权申请-");
				it.putExtra("index", index);
				it.putExtra("whichHelp", 3);
				// Request code 40 pairs with the result handling for the chosen product; it must
				// stay the same as the code checked there.
				startActivityForResult(it, 40);
			}
		});

		// When the current user is a salesperson, the first salesclerk defaults to that user, but
		// the field stays clickable so it can be changed.
		if(MainActivity.isSales == 1){
			tv_salesclerkId1.setText(MainActivity.userId);
			tv_salesclerk1.setText(MainActivity.realName);
		}
		tv_salesclerk1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_assurances.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				// Code 44 and option 1 or 2 tell the salesman picker which of the two salesclerk
				// fields on which row to fill; the reply comes back through a separate path, not
				// as an activity result.
				it.putExtra("code", 44);
				it.putExtra("index", index);
				it.putExtra("option", 1);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);

			}
		});


		tv_salesclerk2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = llyt_assurances.indexOfChild(childView);

				Intent it = new Intent(RetailPriceApplyActivity.this, HelpOrderSalesmanActivity.class);
				it.putExtra("code", 44);
				it.putExtra("index", index);
				it.putExtra("option", 2);
				it.putExtra("menuName", "特权申请-");
				startActivity(it);

			}
		});

		// 关联串号事件
		ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = llyt_assurances.indexOfChild(childView);
				// 44 is passed here as well, so the linked-serial lookup and its ChoiceEvent reply
				// are tied to this screen's rows.
				showRelevanceImei(44, index);
			}
		});

		// 添加至父容器
		llyt_assurances.addView(childView);
		// 设置数据变化监听事件
		setAssuranceDataChangeListener(et_unitPrice, tv_amount);
		// 计算合计
		calculatorTotalMoney();
		// 序号处理
		showSerialNumber(3);
	}

	/**
	 * TextWatcher:1,原内容disappear后,beforeTextChanged调用
	 *  		   2,当输入字或删除字后,onTextChanged调用
	 *  		   3,当内容更新完毕,afterTextChanged调用
	 * @param et_unitPrice
	 * @param tv_amount
	 */
	private void setAssuranceDataChangeListener(EditText et_unitPrice, final TextView tv_amount){
		//文本监听事件
		TextWatcher watcher1 = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				if(TextUtils.isEmpty(str)){
					// Clearing the price resets this row's amount to "0.00" and still recomputes
					// the total, so an empty field counts as zero rather than leaving a stale
					// amount.
					tv_amount.setText("0.00");
					//计算合计
					calculatorTotalMoney();
				}else{
					// A price that starts or ends with a dot is taken as still being typed, so the
					// amount and total keep their last values until the text is a complete number.
					if(!(str.charAt(0)=='.' || str.charAt(str.length()-1)=='.')){
						// Multiplying by "1" routes the raw text through ArithUtils, so the amount
						// shown is that method's formatted result, not the typed string.
						tv_amount.setText(ArithUtils.mul5(str,"1"));
						//计算合计
						calculatorTotalMoney();
					}
				}
			}
		};
		et_unitPrice.addTextChangedListener(watcher1);
	}

	private void showFreeAuditDialog() {
		// The dialog is created with no argument and posts its choice back as an AuditCenter event
		// handled below.
		FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
		freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAuditCenterEvent(AuditCenter auditCenter) {
		// "1" is sent with the auditor chosen in the audit dialog to submit the bill for approval.
		new BillApproveTask("1", auditCenter.getAuditorId()).execute();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSingleChoiceEvent(ChoiceEvent event) {
		String value = event.getValue();
		int index = event.getIndex();
		if (!TextUtils.isEmpty(value)) {
			// A blank value is ignored; otherwise the serial is looked up for the row at the
			// event's index.
			new QueryImeiTask(index, value).execute();
		}
	}

	// 判断必填字段是否未填写
	private boolean isRequired(String key, String inputField) {
		// Returns true only when the field is flagged required (requiredTag 1) and the input is
		// empty; with no config loaded nothing counts as required.
		boolean isRequired = false;
		if (listConfigs != null && !listConfigs.isEmpty()) {
			BillFieldConfig config = listConfigs.get(key);
			if (config == null) {
				// A key missing from the config shows a toast and is treated as not required, so
				// validation does not block on a bad key.
				BaseTools.showToastCenter(RetailPriceApplyActivity.this, "字段组合KEY(" + key + ")有问题，请查看！", 0);
			} else {
				int requiredTag = config.getRequiredTag();
				if (requiredTag == 1 && TextUtils.isEmpty(inputField)) {
					isRequired = true;
				}
			}
		}
		return isRequired;
	}

	// 设置控件是否显示及可编辑并设置其默认值
	private void setVisibleAndEditStatus(String key, int displayTag, int editTag) {
		// 会员手机号码
		if (key.equals("12mobilePhone")) {
			// For each header field a display tag of 1 shows it and an edit tag of 1 makes it
			// editable; any other display value hides the whole row, whatever the edit tag is.
			if (displayTag == 1) {
				if (editTag == 1) {
					et_memberMobile.setEnabled(true);
				} else {
					et_memberMobile.setEnabled(false);
				}
			} else {
				llyt_vipMobile.setVisibility(View.GONE);
			}
		}
		// 备注
		else if (key.equals("11remark")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_headRemark.setEnabled(true);
				} else {
					et_headRemark.setEnabled(false);
				}
			} else {
				llyt_headRemark.setVisibility(View.GONE);
			}
		}
		// 会员名称
		else if (key.equals("12name")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_memberName.setEnabled(true);
				} else {
					et_memberName.setEnabled(false);
				}
			} else {
				llyt_vipName.setVisibility(View.GONE);
			}
		}
		// 联系电话
		else if (key.equals("12phone")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_phone.setEnabled(true);
				} else {
					et_phone.setEnabled(false);
				}
			} else {
				llyt_phone.setVisibility(View.GONE);
			}
		}
		// 证件类型
		else if (key.equals("12cardTypeName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_card_type.setEnabled(true);
				} else {
					tv_card_type.setEnabled(false);
				}
			} else {
				llyt_cardType.setVisibility(View.GONE);
			}
		}
		// 证件号码
		else if (key.equals("12idcard")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_idcard.setEnabled(true);
				} else {
					et_idcard.setEnabled(false);
				}
			} else {
				llyt_idcard.setVisibility(View.GONE);
			}
		}
		// 性别
		else if (key.equals("12sex")) {
			if (displayTag == 1) {
				boolean isEnable = false;
				if (editTag == 1) {
					isEnable = true;
				}
				// The sex choice is locked button by button, because disabling the RadioGroup
				// alone does not stop its buttons being checked.
				for (int i = 0; i < rdg_sex.getChildCount(); i++) {
					rdg_sex.getChildAt(i).setEnabled(isEnable);
				}
			} else {
				llyt_sex.setVisibility(View.GONE);
			}
		}
		// 生日
		else if (key.equals("12birthday")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_birthday.setEnabled(true);
				} else {
					tv_birthday.setEnabled(false);
				}
			} else {
				llyt_birthday.setVisibility(View.GONE);
			}
		}
		// 会员卡号
		else if (key.equals("12cardNo")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_card_no.setEnabled(true);
				} else {
					et_card_no.setEnabled(false);
				}
			} else {
				llyt_cardNo.setVisibility(View.GONE);
			}
		}
		// 累计积分
		else if (key.equals("12totalPoints")) {
			// The points rows are display only, so their edit tag is ignored.
			if (displayTag != 1) {
				llyt_totalPoints.setVisibility(View.GONE);
			}
		}
		// 当前积分
		else if (key.equals("12currentPoints")) {
			if (displayTag != 1) {
				llyt_currentPoints.setVisibility(View.GONE);
			}
		}
		// 零售方式
		else if (key.equals("11retailWayName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_retailWay.setEnabled(true);
				} else {
					tv_retailWay.setEnabled(false);
				}
			} else {
				llyt_retailWay.setVisibility(View.GONE);
			}
		}
	}

	// 会员信息显示隐藏标识
	private void setMemberInfoVisibility() {
		// The member block is hidden only when every member row is gone; this must run after all
		// keys are applied, or a row hidden later would leave the empty block showing.
		if (llyt_vipMobile.getVisibility() == View.GONE && llyt_vipName.getVisibility() == View.GONE
				&& llyt_phone.getVisibility() == View.GONE && llyt_cardType.getVisibility() == View.GONE
				&& llyt_idcard.getVisibility() == View.GONE && llyt_sex.getVisibility() == View.GONE
				&& llyt_birthday.getVisibility() == View.GONE && llyt_cardNo.getVisibility() == View.GONE
				&& llyt_totalPoints.getVisibility() == View.GONE && llyt_currentPoints.getVisibility() == View.GONE) {
			rlyt_vipInfo.setVisibility(View.GONE);
		}
	}

	// 设置商品控件是否显示及可编辑并设置其默认值
	private void setProductVisibleAndEditStatus(String key, int displayTag, int editTag, LinearLayout rlyt_imei,
												LinearLayout llyt_product, RelativeLayout rlyt_qty, RelativeLayout rlyt_price,
												LinearLayout llyt_amount, LinearLayout llyt_warehouse, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
												LinearLayout llyt_remark, EditText et_imei, ImageButton ibtn_scan, TextView tv_product,
												EditText et_qty, ImageButton ibtn_add, ImageButton ibtn_sub, EditText et_price,
												TextView tv_amount, TextView tv_warehouse, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark,
												LinearLayout llyt_salePrice, LinearLayout llyt_lowestPrice, LinearLayout llyt_amountsOff,LinearLayout llyt_costUnit,
												TextView tv_mark, LinearLayout llyt_mark) {
		// 串号
		if (key.equals("21imei")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_imei.setEnabled(true);
				} else {
					et_imei.setEnabled(false);
					// A read-only serial also hides its scan button, as INVISIBLE so the row keeps
					// its layout width.
					ibtn_scan.setVisibility(View.INVISIBLE);
				}
			} else {
				rlyt_imei.setVisibility(View.GONE);
			}
		}
		// 商品
		else if (key.equals("21productFullName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_product.setEnabled(true);
				} else {
					tv_product.setEnabled(false);
				}
			} else {
				llyt_product.setVisibility(View.GONE);
			}
		}
		// 最低零售价
		else if (key.equals("21lowPrice")) {
			if (displayTag != 1) {
				llyt_lowestPrice.setVisibility(View.GONE);
			}
		}
		// 零售价
		else if (key.equals("21salePrice")) {
			if (displayTag != 1) {
				llyt_salePrice.setVisibility(View.GONE);
			}
		}
		// 数量
		else if (key.equals("21qty")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_qty.setEnabled(true);
				} else {
					// A locked quantity also drops its plus and minus buttons, so the count cannot
					// be stepped around the disabled field.
					ibtn_add.setVisibility(View.GONE);
					et_qty.setEnabled(false);
					ibtn_sub.setVisibility(View.GONE);
				}
			} else {
				rlyt_qty.setVisibility(View.GONE);
			}
		}
		// 申请价
		else if (key.equals("21unitPrice")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_price.setEnabled(true);
				} else {
					et_price.setEnabled(false);
				}
			} else {
				rlyt_price.setVisibility(View.GONE);
			}
		}
		// 金额
		else if (key.equals("21amounts")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_amount.setEnabled(true);
				} else {
					tv_amount.setEnabled(false);
				}
			} else {
				llyt_amount.setVisibility(View.GONE);
			}
		}
		// 省
		else if (key.equals("21amountsOff")) {
			if (displayTag != 1) {
				llyt_amountsOff.setVisibility(View.GONE);
			}
		}
		// 成本
		else if (key.equals("21costUnit")) {
			if (displayTag != 1) {
				llyt_costUnit.setVisibility(View.GONE);
			}
		}
		// 仓库
		else if (key.equals("21warehouseName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_warehouse.setEnabled(true);
				} else {
					tv_warehouse.setEnabled(false);
				}
			} else {
				llyt_warehouse.setVisibility(View.GONE);
			}
		}
		// 销售1
		else if (key.equals("21salesName")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		}
		// 销售2
		else if (key.equals("21salesName2")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		}
		// 备注
		else if (key.equals("21remark")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
		// 标注
		else if (key.contains("21productMark")) {
			if (displayTag == 1) {
				if (editTag == 1) {
					tv_mark.setEnabled(true);
				} else {
					tv_mark.setEnabled(false);
				}
			} else {
				llyt_mark.setVisibility(View.GONE);
			}
		}
	}

}
