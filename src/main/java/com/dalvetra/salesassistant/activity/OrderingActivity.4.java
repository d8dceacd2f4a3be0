/*
 * Runs the retail order entry screen, where the order is built from member details, product rows,
 * combo rows, installment rows and assurance rows. Picker screens return their choices through
 * onActivityResult, and the request code decides which row and which fields get filled. Each row
 * keeps its chosen ids in hidden TextViews beside the visible names, so the row views act as the
 * order state. ClearDialog menu choices arrive in onExecute and clear member data, clear products,
 * save or commit. After a bill is entered, the success dialog lets the user collect payment, start
 * the next bill, leave or print.
 */
package com.dalvetra.salesassistant.activity;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.FlowLayout;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	/**
	 * Declared here but never assigned in this class; the click handlers build their own local
	 * Intent instead.
	 */
	private Intent it;
	// 收银权限
	private boolean hasPermission;
	/**
	 * Read only when hasPermission is false. If it is true, the refusal is shown directly; if it
	 * is false, AllMenuTask is run instead.
	 */
	private boolean isVerified;
	/**
	 * Kept alongside companyId. A company result (request 80) compares its id against this value
	 * to decide whether the combo rows must be cleared.
	 */
	private String companyCCId;
	private String ccId;
	/**
	 * Required by the success dialog: collecting payment is refused while it is empty, and
	 * printing posts it in the event payload.
	 */
	private String billId;
	private String billType;
	private BluetoothAdapter mBluetoothAdapter;
	private TextView tv_jobNumber;
	private TextView tv_retailWay;
	private TextView tv_totalMoney;
	
	// *********************************************************
	// * //////////////////////会员信息///////////////////
	private String memberId;
	private String memberName;
	/**
	 * Holds the number from a result on request 70, which is shown unmasked. Member picks on
	 * request 50 use mobilePhone2 instead.
	 */
	private String mobilePhone;
	/**
	 * Raw number of a member picked on request 50, while the field shows a starred copy; this raw
	 * value is what the payment screen receives.
	 */
	private String mobilePhone2;
	private String guiderName;
	private String guiderPhone;
	private String vipFlag;
	/**
	 * -1 means no sex is chosen, and clearMemberInfo restores that value. Member selection only
	 * checks a radio button and leaves this field as it is.
	 */
	private int sex = -1;
	private EditText et_memberMobile;
	// 会员姓名
	private EditText et_memberName;
	private EditText et_phone;
	// 证件类型
	private TextView tv_card_type;
	private TextView tv_card_typeId;
	// 证件号码
	private EditText et_idcard;
	// 性别（男、女）
	private RadioGroup rdg_sex;
	private RadioButton rbtn_man;
	private RadioButton rbtn_woman;
	// 出生日期
	private TextView tv_birthday;
	// 会员卡号
	private EditText et_card_no;
	// 当前积分
	private TextView tv_current_points;
	// 累计积分
	private TextView tv_total_points;
	
	// *********************************************************
	// * ///////////////单据商品节点///////////////////
	// 商品
	private String productId;
	private String fullName;
	/**
	 * Reset to 1 by clearProducts, matching the "主商品" mark written to the first row at the same
	 * time.
	 */
	private int productMark;
	private int imeiCount;
	/**
	 * The first child is the permanent product row, and any extra rows follow it. Result code 10
	 * uses the returned resultCode as the child index into this layout.
	 */
	private LinearLayout llyt_products;
	
	/**
	 * Keeps only row 0: removes views from index 1 onward and blanks every field of the remaining
	 * row. With no rows at all, nothing is reset, not even the product fields.
	 */
	private void clearProducts() {
		if (llyt_products.getChildCount() != 0) {
			llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
			View childView = llyt_products.getChildAt(0);
			EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
			EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
			// 此处的id为仓库对应的id
			TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_salesclerkId1 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerkId2 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
			ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
			TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
			
			et_imei.setText(null);
			tv_product.setText(null);
			tv_productId.setText(null);
			et_price.setText(null);
			// Quantity goes back to "1", not to empty, so the blank row still stands for one unit.
			et_qty.setText("1");
			tv_amount.setText(null);
			tv_warehouse.setText(null);
			tv_warehouseId.setText(null);
			tv_salesclerkId1.setText(null);
			tv_salesclerkId2.setText(null);
			tv_salesclerk1.setText(null);
			tv_salesclerk2.setText(null);
			et_remark.setText(null);
			et_imei.setEnabled(true);
			et_imei.setHint(getString(R.string.hint_input_imei));
			et_imei.setText(null);
			
			ibtn_scan.setVisibility(View.VISIBLE);
			tv_mark.setText("主商品");
			fullName = null;
			productId = null;
			productMark = 1;
			imeiCount = 0;
			
			// Runs only after productId is nulled, because the company choice was restricted by
			// the selected product through setCompanyEnabled.
			setCompanyCanSelect();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without an Intent is ignored for every request code, so a cancel that returns
		// no data changes nothing.
		if (data != null) {
			switch (requestCode) {
			// 蓝牙相关的
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					if (mBluetoothAdapter.isEnabled()) {
						connectDevice(data, true);
					} else {
						BaseTools.showToastCenter(this, "蓝牙已断开", Toast.LENGTH_SHORT);
					}
				}
				break;
			case 3:
				// 用户同意且成功打开蓝牙
				if (resultCode == Activity.RESULT_OK) {
					setupChat();
				} else {
					Toast.makeText(this, "蓝牙没有成功打开,请重新打开蓝牙", Toast.LENGTH_LONG).show();
				}
				break;
			// For this request the resultCode is not a status but the product row index. For
			// example, a result of 2 fills the third child of llyt_products.
			case 10:// 选择商品或仓库
				setDataReturnValues(data, resultCode);
				break;
			case 20:
				// For codes 20, 30 and 40, whichHelp 3 means an existing row is edited, and
				// updateViewItem gets 1, 2 or 3 for combo, installment or assurance. Any other
				// value adds a new row.
				int whichHelp1 = data.getIntExtra("whichHelp", -1);
				if (whichHelp1 == 3) {
					updateViewItem(1,data);
				} else {
					addComboViewItem(data);
				}
				break;
			case 30:
				int whichHelp2 = data.getIntExtra("whichHelp", -1);
				if (whichHelp2 == 3) {
					updateViewItem(2,data);
				} else {
					addInstallmentViewItem(data);
				}
				break;
			case 40:
				int whichHelp3 = data.getIntExtra("whichHelp", -1);
				if (whichHelp3 == 3) {
					updateViewItem(3,data);
				} else {
					addAssuranceViewItem(data);
				}
				break;
			case 50:// 选择会员
				// Only result 25 carries a member. Any other result leaves the current member
				// fields unchanged.
				if (resultCode == 25) {
					Member member = (Member) data.getSerializableExtra("member");
					if(member!=null){
						memberName = member.getMemberName();
						mobilePhone2 = member.getMobilePhone();
						memberId = member.getMemberId();
						et_memberName.setText(memberName);
						// The field shows a copy masked by replaceMobileWithStar according to
						// MainActivity.canPhoneNumber, and mobilePhone2 keeps the raw number.
						et_memberMobile.setText(BaseTools.replaceMobileWithStar(mobilePhone2, MainActivity.canPhoneNumber));
						et_phone.setText(member.getPhone());
						tv_card_typeId.setText(member.getCardTypeId());
						tv_card_type.setText(member.getCardTypeName());
						et_idcard.setText(member.getIdcard());
						// 1 checks the male button and 0 the female one. Any other value leaves
						// the radio group as it was, so a previous choice may remain.
						int sex = member.getSex();
						if (sex == 1) {
							rbtn_man.setChecked(true);
						} else if (sex == 0) {
							rbtn_woman.setChecked(true);
						}
						tv_birthday.setText(member.getBirthday());
						et_card_no.setText(member.getCardNo());
						tv_current_points.setText(member.getCurrentPoints());
						tv_total_points.setText(member.getTotalPoints());
						labelIds = member.getLabelIds();
						labelNames = member.getLabelNames();
						setDefaultChoiceLabels(1, labelNames);
						guiderName = member.getGuiderName();
						guiderPhone = member.getGuiderPhone();
						vipFlag = member.getVipflag();
						scoreVerify = member.getScoreVerify();
					}
				}
				break;
			case 60:
				if(resultCode == Activity.RESULT_OK){
					String scanResult =  data.getStringExtra("code");
					int index = data.getIntExtra("index", -1);
					// The index names the product row that asked for the scan. Without it no IMEI
					// query is started.
					if(index!=-1) new QueryImeiTask(index, scanResult).execute();
				}
				break;
			case 70:
				if (resultCode == 1) {
					memberName = data.getStringExtra("memberName");
					mobilePhone = data.getStringExtra("mobilePhone");
					memberId = data.getStringExtra("memberId");
					labelIds = data.getStringExtra("labelIds");
					labelNames = data.getStringExtra("labelNames");
					et_memberName.setText(memberName);
					et_memberMobile.setText(mobilePhone);
					setDefaultChoiceLabels(1, labelNames);
				}
				break;
			case 80:
				if(resultCode == Activity.RESULT_OK){
					ccId = data.getStringExtra("ccId");
					String id = data.getStringExtra("id");
					String ccCode = data.getStringExtra("ccCode");
					tv_jobNumber.setText(ccCode);
					// Calls equals on the returned id, so this result must carry a non-null "id".
					// Only a change of company clears the combo rows.
					if(!id.equals(companyCCId)){
						companyCCId = id;
						// Blanks both the combo and the scheme, names and ids, on every combo row,
						// so no choice made under the previous company id is kept.
						for(int i=0;i<llyt_combos.getChildCount();i++){
							View childView = llyt_combos.getChildAt(i);
							TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
							TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
							TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
							TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);
							tv_combos.setText(null);
							tv_combosId.setText(null);
							tv_schemeId.setText(null);
							tv_schemeName.setText(null);
						}

					}
				}
				break;
			// 选择套餐方案后执行的逻辑
			case 90:
				// Index of the combo row whose scheme was picked. The scheme views of that row are
				// updated only when the index is present and the result is RESULT_OK.
				int index1 = data.getIntExtra("index", -1);
				if(index1!=-1 && resultCode == Activity.RESULT_OK){
					String schemeId = data.getStringExtra("schemeId");
					String schemeName = data.getStringExtra("schemeName");
					View childView = llyt_combos.getChildAt(index1);
					TextView  tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
					TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);
					tv_schemeId.setText(schemeId);
					tv_schemeName.setText(schemeName);
				}
				break;
			case 99:
				if(resultCode == 56){
					// Replaces the whole attachment list. It is not merged with any earlier list.
					uris = data.getParcelableArrayListExtra("uris");
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onExecute(int whichMenu) {
		// Menu codes: 1 clears member data, 2 clears products, 3 saves and 4 commits. Other values
		// do nothing.
		if (whichMenu == 1) {
			//清空会员信息
			clearMemberInfo(0);
		} else if (whichMenu == 2) {
			//清空商品
			clearProducts();
		} else if (whichMenu == 3) {
			//保存
			if(uris!=null && uris.size()!=0){
				// Pending attachments are uploaded first. Only when the list is null or empty does
				// the save go straight to the bill check.
				new UploadTask().execute();
			}else{
				//检测单据
				new CheckBeforeSaveTask().execute();
			}
		} else if (whichMenu == 4) {
			//提单
			new CommitTask().execute();
		}
	}
	
	/**
	 * Set to null after every dismiss, so the click handlers only act on the dialog that is
	 * currently open.
	 */
	private Dialog successDialog;

	/**
	 * 显示单据录入成功对话框
	 */
	private void showSucceededDialog2() {
		// Neither the back key nor a touch outside closes this dialog, so the user must pick one
		// of its buttons.
		successDialog = new Dialog(this, R.style.dialog_normal);
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();

		Button btn_left;
		Button btn_middle;
		Button btn_right;
		// 判断是否开启打印，1（开启打印） 0（不开启打印）,
		Button btn_print = null;
		// The print button exists only in the layout used when bluetooth_print is 1. In the other
		// layout btn_print stays null, and the null check below skips its listener.
		if (MainActivity.bluetooth_print == 1) {
			successDialog.setContentView(R.layout.dlg_commit_success_prompt5);
			btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
			btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
			btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
			btn_print = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_print);
		} else {
			successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
			btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
			btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
			btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
		}

		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//收款
				if (hasPermission) {
					if (TextUtils.isEmpty(billId)) {
						Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
					} else {
						successDialog.dismiss();
						successDialog = null;
						// Strips the currency sign from the shown total. For example, "￥1280.00"
						// becomes "1280.00" before it is sent as amounts.
						String amounts = tv_totalMoney.getText().toString().replace("￥", "");
						Intent it = new Intent(OrderingActivity.this, ReceiptMoneyUpdateActivity.class);
						it.putExtra("isFromOrder", true);
						it.putExtra("billId", billId);
						it.putExtra("amounts", amounts);
						it.putExtra("billType", "RETAIL_ORDER");
						it.putExtra("companyId", companyId);
						it.putExtra("mobilePhone", mobilePhone2);
						it.putExtra("scoreVerify", scoreVerify);
						startActivity(it);
						// The order screen closes, so returning from the payment screen does not
						// reopen this bill.
						finish();
					}
				} else {//尚无收款权限
					// Once permissions are known (isVerified), the refusal is shown. Otherwise
					// AllMenuTask runs, and hasPermission is checked again on the next tap.
					if(isVerified){
						Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
					}else{
						new AllMenuTask().execute();
					}
				}
			}
		});

		btn_middle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 继续开单逻辑
				successDialog.dismiss();
				successDialog = null;
				// Flag 1 also clears the header remark, unlike the menu clear, which passes 0. The
				// next three lines then empty every combo, assurance and installment row before
				// products are reduced to one blank row.
				clearMemberInfo(1);
				llyt_combos.removeAllViews();
				llyt_assurances.removeAllViews();
				llyt_installments.removeAllViews();
				clearProducts();
				uris = null;
				// Dropping the attachments and presetBillId keeps the next bill from reusing
				// anything from the bill just entered.
				presetBillId = null;
			}
		});

		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				// The activity is finished before the retail order list is started, so back from
				// that list does not return here.
				finish();
				Intent it = new Intent(OrderingActivity.this, RetailOrderActivity.class);
				startActivity(it);
			}
		});

		if (btn_print != null) {
			btn_print.setOnClickListener(new View.OnClickListener() {

				/**
				 * 打印前发送action 提示用户连接蓝牙打印机进行打印
				 */
				@Override
				public void onClick(View v) {
					// Same reset as "continue" in the middle button handler above, but first an
					// event with code 100 is posted; its payload is billId followed by billType
					// twice.
					successDialog.dismiss();
					successDialog = null;
					//链接蓝牙打印机，发送蓝牙打印贴纸消息
					EventBus.getDefault().post(new MessageEvent(100, new String[] { billId, billType, billType }));
					clearMemberInfo(1);
					llyt_combos.removeAllViews();
					llyt_assurances.removeAllViews();
					llyt_installments.removeAllViews();
					clearProducts();
					uris = null;
					presetBillId = null;
				}
			});
		}
	}
	
	/**
	 * 清空会员信息
	 */
	private void clearMemberInfo(int flag){
		// Both phone fields are cleared, because either one may hold the member's number depending
		// on which screen supplied it.
		mobilePhone2 = null;
		mobilePhone = null;
		memberId = null;
		memberName = null;
		et_memberMobile.setText(null);
		et_memberName.setText(null);
		et_phone.setText(null);
		tv_card_type.setText(null);
		tv_card_typeId.setText(null);
		et_idcard.setText(null);
		rdg_sex.clearCheck();
		sex = -1;
		tv_birthday.setText(null);
		et_card_no.setText(null);
		tv_total_points.setText(null);
		tv_current_points.setText(null);
		// 只有flag为1时才清空备注
		if(flag == 1){
			et_headRemark.setText(null);
		}
		labelNames = null;
		labelIds = null;
		// The label chips are removed first, and setDefaultChoiceLabels(0, null) then rebuilds the
		// default state with no member labels.
		labelsLayout.removeAllViews();
		tv_retailWay.setText(null);
		retailWayId = null;
		retailWayName = null;
		setDefaultChoiceLabels(0, null);
		et_use_points.setText(null);
		et_couponCode.setText(null);
		guiderName = null;
		guiderPhone = null;
		vipFlag = null;
		// Zero turns off the score verification flag that a chosen member may have set.
		scoreVerify = 0;
	}
	
	/**
	 * 加载从选择商品或仓库 返回的数据
	 * 
	 * @param resultCode
	 */
	private void setDataReturnValues(Intent data, int resultCode) {
		if (data != null) {
			int whichHelp = data.getIntExtra("whichHelp", -1);
			// Uses resultCode as the row index, so a code beyond the last row returns null and the
			// result is dropped.
			View childView = llyt_products.getChildAt(resultCode);
			if (childView != null) {
				if (whichHelp == 1) {
					TextView  tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
					TextView  tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
					EditText  et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
					EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
					EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
					ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
					ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
					ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
					TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
					
					String unitPrice = data.getStringExtra("productUnitPrice");
					ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
					tv_product.setText(productHelp.getFullName());
					tv_productId.setText(productHelp.getId());
					et_unitPrice.setText(unitPrice);
					// getProductMark() is unboxed with intValue(), so a product without a mark
					// would throw here.
					tv_mark.setText(BaseTools.getStringProductMark(productHelp.getProductMark().intValue()));
					// Narrows the company choice to the chosen product; clearProducts later
					// reopens it through setCompanyCanSelect.
					setCompanyEnabled(productHelp.getId());
					int imeiCount = productHelp.getImeiCount();
					// With an IMEI count of 0, quantity is edited with the +/- buttons. Otherwise
					// each row is one serialised unit, so quantity is locked at "1" and the +/-
					// buttons are removed from the layout with GONE.
					if (imeiCount == 0) {//0，不需要填写imei
						et_imei.setEnabled(false);
						et_imei.setHint(getString(R.string.hint_forbid_input_imei));
						et_imei.setText(null);
						ibtn_scan.setVisibility(View.INVISIBLE);
						ibtn_add.setVisibility(View.VISIBLE);
						ibtn_sub.setVisibility(View.VISIBLE);
						et_qty.setEnabled(true);
					} else {//需要填写imei
						// The IMEI field becomes editable only when its tag equals this
						// configuration string. Otherwise only its hint and the hidden scan button
						// change, and its enabled state is left as it was.
						if("字段配置激活编辑".equals(et_imei.getTag())){
							et_imei.setEnabled(true);
							et_imei.setHint(getString(R.string.hint_input_imei));
							et_imei.setText(null);
							ibtn_scan.setVisibility(View.VISIBLE);
						}else{
							et_imei.setHint(R.string.hint_input_imei_enabled_false);
							et_imei.setText(null);
							ibtn_scan.setVisibility(View.INVISIBLE);
						}
						ibtn_add.setVisibility(View.GONE);
						ibtn_sub.setVisibility(View.GONE);
						et_qty.setEnabled(false);
						et_qty.setText("1");
					}
				} else if (whichHelp == 2) {
					TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
					TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
					// The array carries the id at index 0 and the name at index 1, so it needs at
					// least two entries.
					String[] strs = data.getStringArrayExtra("warehouse");
					tv_warehouse.setText(strs[1]);
					tv_warehouseId.setText(strs[0]);
				}
			}
		}
	}
	
	/**
	 * Attachments waiting to be uploaded. A non-empty list sends a save through UploadTask, and
	 * starting a new bill sets it back to null.
	 */
	private ArrayList<FileUri> uris;
	private LinearLayout llyt_combos;
	private LinearLayout llyt_assurances;
	private LinearLayout llyt_installments;
	private FlowLayout labelsLayout;
	private EditText et_use_points;
	private EditText et_couponCode;
	private EditText et_headRemark;
	private String companyId;
	// 是否需要密文校验
	private int scoreVerify;
	private String labelIds;
	private String labelNames;
	private String retailWayId;
	private String retailWayName;
	/**
	 * Cleared whenever a new bill is started from the success dialog.
	 */
	private String presetBillId;

}
