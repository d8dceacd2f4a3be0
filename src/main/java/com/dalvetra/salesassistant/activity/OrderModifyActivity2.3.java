/*
 * Drives the edit screen of a retail order: member details, product rows and combo, installment
 * and assurance lists that are filled from helper screens, a camera scan for IMEI codes, and the
 * follow-up choices shown after a save. onActivityResult is the hub. Each request code routes
 * returned data into a row updater or a list adder. A scan sets flags that onResumeFragments reads
 * later to show a loading dialog. The two success dialogs share one Dialog field. Their buttons
 * reset the form through clearMemberInfo and clearProducts, or leave for another screen.
 * hasPermission and isVerified decide whether the receipt step may open.
 */
package com.dalvetra.salesassistant.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

public class OrderModifyActivity2 extends BaseActivity implements
		ClearDialog.OnExecuteListener {
	private String id;
	private String billId;
	private EditText et_headRemark;
	private String mobilePhone;
	private String memberId;
	private String memberName;
	private LinearLayout llyt_products;
	private LinearLayout llyt_combos;
	private LinearLayout llyt_installments;
	private LinearLayout llyt_assurances;
	private RadioGroup rdg_sex;
	private RadioButton rbtn_man, rbtn_woman;
	private EditText et_memberPhone;
	private EditText et_memberName;
	private EditText et_phone;
	private TextView tv_card_type;
	private EditText et_idcard;
	private TextView tv_current_points; // 当前积分
	private TextView tv_total_points; // 累计积分
	private EditText et_card_no; // 会员卡
	private TextView tv_birthday; // 出生日期
	/**
	 * Stays -1 while no sex is chosen; clearMemberInfo puts it back to -1 together with clearing
	 * the radio group.
	 */
	private int sex = -1; // 会员性别
	private TextView tv_card_typeId; // 卡片类型id

	/**
	 * Set when a scan result arrives so that onResumeFragments shows the loading dialog once, and
	 * reset there so it is not shown again on the next resume.
	 */
	private boolean mShowDialog;
	private LoadingDialog loadingDialog2;
	private TextView tv_totalMoney;

	/**
	 * True once the permission lookup has run; with hasPermission still false it means the user
	 * lacks the receipt right, so no further lookup is started.
	 */
	private boolean isVerified; // 是否拿到了收款权限

	private boolean hasPermission; // 是否有收款权限
	private Dialog successDialog;
	/**
	 * Set only on the scan path in onActivityResult, before QueryImeiTask starts.
	 */
	private boolean isScan; // 是否是扫一扫

	/**
	 * 清空所有的产品
	 */
	private void clearProducts() {
		// With no rows there is nothing to reset, so the whole method does nothing.
		if (llyt_products.getChildCount() != 0) {
			// Keeps the first row and drops the rest. With 4 rows, removeViews(1, 3) leaves only
			// row 0, which is then blanked in place so the product list always keeps one input
			// row.
			llyt_products
					.removeViews(1, llyt_products.getChildCount() - 1);
			View childView = llyt_products.getChildAt(0);
			EditText et_imei = (EditText) childView
					.findViewById(R.id.item_ordering_product_tv_imei);
			TextView tv_product = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_product);
			TextView tv_productId = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_product_id);
			EditText et_price = (EditText) childView
					.findViewById(R.id.item_ordering_product_et_price);
			EditText et_qty = (EditText) childView
					.findViewById(R.id.item_ordering_product_et_qty);
			TextView tv_amount = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_amount);
			TextView tv_warehouseId = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_warehouse_id);
			TextView tv_warehouse = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_warehouse);
			TextView tv_salesclerkId1 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
			TextView tv_salesclerkId2 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
			TextView tv_salesclerk1 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk1);
			TextView tv_salesclerk2 = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_salesclerk2);
			EditText et_remark = (EditText) childView
					.findViewById(R.id.item_ordering_product_et_remark);
			TextView tv_id = (TextView) childView
					.findViewById(R.id.item_ordering_product_tv_id);
			ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
			tv_id.setText(null);
			et_imei.setText(null);
			tv_product.setText(null);
			tv_productId.setText(null);
			et_price.setText(null);
			// The quantity goes back to 1 rather than empty, the same value a row gets when its
			// product needs an IMEI.
			et_qty.setText("1");
			tv_amount.setText(null);
			tv_warehouse.setText(null);
			tv_warehouseId.setText(null);
			tv_salesclerkId1.setText(null);
			tv_salesclerkId2.setText(null);
			tv_salesclerk1.setText(null);
			tv_salesclerk2.setText(null);
			et_remark.setText(null);
			// Undoes the locked state setDataReturnValues gives the IMEI field when the chosen
			// product has no IMEI.
			et_imei.setEnabled(true);
			et_imei.setHint(getString(R.string.hint_input_imei));
			et_imei.setText(null);
			ibtn_scan.setVisibility(View.VISIBLE);
			// Also clears IMEI links held outside this row, using index 1 and a null code.
			clearRelevanceImei(1, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For product help the resultCode is not a status but the index of the product row to
		// fill; setDataReturnValues reads it as a child position.
		case 10:
			setDataReturnValues(data, resultCode);
			break;
		// Requests 20, 30 and 40 share one rule: whichHelp 3 means an existing entry was edited
		// and is updated in list 1, 2 or 3 (combos, installments, assurances); any other value
		// appends a new entry.
		case 20:
			if (data != null) {
				int whichHelp = data.getIntExtra("whichHelp", -1);
				if (whichHelp == 3) {
					updateViewItem(1, data);
				} else {
					addComboViewItem(data);
				}
			}
			break;
		case 30:
			if (data != null) {
				int whichHelp = data.getIntExtra("whichHelp", -1);
				if (whichHelp == 3) {
					updateViewItem(2, data);
				} else {
					addInstallmentViewItem(data);
				}
			}
			break;
		case 40:
			if (data != null) {
				int whichHelp = data.getIntExtra("whichHelp", -1);
				if (whichHelp == 3) {
					updateViewItem(3, data);
				} else {
					addAssuranceViewItem(data);
				}
			}
			break;
		case 50:
			// 查询会员
			if (resultCode == 25) {
				Member member = (Member) data.getSerializableExtra("member");
				if (member != null) {
					memberName = member.getMemberName();
					mobilePhone = member.getMobilePhone();
					memberId = member.getMemberId();
					et_memberName.setText(memberName);
					et_memberPhone.setText(mobilePhone);
					et_phone.setText(member.getPhone());
					// Old ERP data carries no card type, so the label is fixed to the ID-card text
					// and the type id is not set.
					if (BaseTools.isOldErp()) {
						tv_card_type.setText("身份证");
					} else {
						tv_card_typeId.setText(member.getCardTypeId());
						tv_card_type.setText(member.getCardTypeName());
					}

					et_idcard.setText(member.getIdcard());
					int sex = member.getSex();
					// 1 checks the male button and 0 the female one; any other value leaves the
					// radio group unchanged.
					if (sex == 1) {
						rbtn_man.setChecked(true);
					} else if (sex == 0) {
						rbtn_woman.setChecked(true);
					}
					tv_birthday.setText(member.getBirthday());
					et_card_no.setText(member.getCardNo());
					tv_current_points.setText(member.getCurrentPoints());
					tv_total_points.setText(member.getTotalPoints());
				}
			}
			break;
		case 60:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String scanResult = data.getStringExtra("code");
					int index = data.getIntExtra("index", -1);
					// Without a row index the scanned code cannot be placed, so it is dropped.
					if (index == -1) return;
					// onActivityResult runs before the activity resumes, so the loading dialog is
					// only flagged here and shown in onResumeFragments, where fragment
					// transactions can be committed.
					mShowDialog = true;
					isScan = true;
					(new QueryImeiTask(index, scanResult)).execute();
				}
			}
			break;
		case 70:
			// Result 1 returns only name, phone and member id, so the other member fields keep
			// their current text.
			if (resultCode == 1) {
				memberName = data.getStringExtra("memberName");
				mobilePhone = data.getStringExtra("mobilePhone");
				memberId = data.getStringExtra("memberId");
				et_memberName.setText(memberName);
				et_memberPhone.setText(mobilePhone);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent it = new Intent(OrderModifyActivity2.this, CaptureActivity.class);
				// The permission request code is passed as the row index, so a scan started here
				// always comes back with index 1.
				it.putExtra("index", requestCode);
				startActivityForResult(it, 60);
			} else {
				// When the camera permission is denied, only a toast is shown and no scan starts.
				BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (mShowDialog) {
			mShowDialog = false;
			// The tag lookup stops a second LoadingDialog when one is already attached.
			if (getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null) {
				loadingDialog2 = new LoadingDialog();
				loadingDialog2.show(getSupportFragmentManager(), "LoadingDialog");
			}
		}
	}

	@Override
	public void onExecute(int whichMenu) {
		// Menu codes from ClearDialog: 1 clears the member, 2 clears products, 3 runs the pre-save
		// check and 4 commits.
		if (whichMenu == 1) {
			clearMemberInfo(0);
		} else if (whichMenu == 2) {
			clearProducts();
		} else if (whichMenu == 3) {
			(new CheckBeforeSaveTask()).execute();// 保存前检查
		} else if (whichMenu == 4) {
			(new CommitTask()).execute();
		}
	}

	/**
	 * def:保存成功后弹出的提示框
	 */
	private void showSucceededDialog() {
		// The dialog is created once and reused. Each button handler sets it back to null after
		// dismissing, so the next save builds a new one.
		if (successDialog == null) {
			successDialog = new Dialog(this, R.style.dialog_normal);
		}
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();
		// The content view is set after show(), and the buttons are looked up in that layout, so
		// this order must be kept.
		successDialog.setContentView(R.layout.dlg_commit_success_prompt);
		Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
		Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
		btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				// Flag 1 also clears the head remark, so the form is fully reset for a new order.
				clearMemberInfo(1);
				llyt_combos.removeAllViews();
				llyt_assurances.removeAllViews();
				llyt_installments.removeAllViews();
				clearProducts();
			}
		});
		
		btn_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				// The edit screen closes and the retail order list opens.
				finish();
				Intent it = new Intent(OrderModifyActivity2.this, RetailOrderActivity.class);
				startActivity(it);
			}
		});
	}

	/*
	 * def:保存成功后弹出的提示框,带中间按钮
	 * */
	private void showSucceededDialog2() {
		if (successDialog == null) {
			successDialog = new Dialog(this, R.style.dialog_normal);
		}
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();
		successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
		Button btn_left = (Button) successDialog
				.findViewById(R.id.dlg_commit_success_btn_left);
		Button btn_middle = (Button) successDialog
				.findViewById(R.id.dlg_commit_success_btn_middle);
		Button btn_right = (Button) successDialog
				.findViewById(R.id.dlg_commit_success_btn_right);
		btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (hasPermission) {
					// 单据号为空,返回数据有问题.
					if (TextUtils.isEmpty(billId)) {
						Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
						return;
					}
					successDialog.dismiss();
					successDialog = null;
					String amounts = tv_totalMoney.getText().toString().replace("\uffe5", "");
					Intent it = new Intent(OrderModifyActivity2.this,
							ReceiptMoneyUpdateActivity.class);
					it.putExtra("isFromOrder", true);
					it.putExtra("billId", billId);
					it.putExtra("amounts", amounts); // 应收金额传过去
					startActivity(it);
					finish();
				} else {
					// When permissions were already fetched and the right is missing, this just
					// says so; otherwise AllMenuTask is run to fetch the menu list first.
					if (isVerified) { // 证明用户没有收款权限
						Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
					} else {
						AllMenuTask allMenuTask = new AllMenuTask();
						allMenuTask.execute();// 获取菜单列表。
					}
				}
			}
		});
		
		btn_middle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				clearMemberInfo(1);
				llyt_combos.removeAllViews();
				llyt_assurances.removeAllViews();
				llyt_installments.removeAllViews();
				// The form is cleared before this screen closes and a new ordering screen opens.
				clearProducts();
				finish();
				Intent it = new Intent(OrderModifyActivity2.this, OrderingActivity2.class);
				startActivity(it);
			}
		});

		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				successDialog.dismiss();
				successDialog = null;
				finish();
			}
		});
	}

	/**
	 * def:清空会员信息
	 */
	private void clearMemberInfo(int flag) {
		mobilePhone = null;
		memberId = null;
		memberName = null;
		et_memberPhone.setText(null);
		et_memberName.setText(null);
		et_phone.setText(null);
		// For old ERP the card type label holds fixed text set at member lookup, so it is kept and
		// only the id is cleared.
		if (!BaseTools.isOldErp()) {
			tv_card_type.setText(null);
		}
		tv_card_typeId.setText(null);
		et_idcard.setText(null);
		rdg_sex.clearCheck();
		sex = -1;
		tv_birthday.setText(null);
		et_card_no.setText(null);
		tv_total_points.setText(null);
		tv_current_points.setText(null);
		// Only flag 1, used after a save, clears the head remark; menu clear (flag 0) keeps it.
		if (flag == 1) { // 保存
			et_headRemark.setText(null);
		}
	}

	/**
	 * @param data
	 *            def:处理产品选择的结果
	 */
	private void setDataReturnValues(Intent data, int resultCode) {
		if (data != null) {
			int whichHelp = data.getIntExtra("whichHelp", -1);
			// The result code is used as the row position. A stale or out-of-range index gives
			// null, and the result is ignored.
			View childView = llyt_products.getChildAt(resultCode);
			if (null == childView) {
				return;
			}
			if (whichHelp == 1) {
				TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
				TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
				EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
				EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
				EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
				ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
				ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
				ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
				String unitPrice = data.getStringExtra("productUnitPrice");
				ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
				tv_product.setText(productHelp.getFullName());
				tv_productId.setText(productHelp.getId());
				et_unitPrice.setText(unitPrice);
				int imeiCount = productHelp.getImeiCount();
				// Products with no IMEI let the quantity be typed or stepped with the +/- buttons,
				// and the IMEI field and scan button are turned off.
				if (imeiCount == 0) { // 不需要imei
					et_imei.setEnabled(false);
					et_imei.setHint(getString(R.string.hint_forbid_input_imei));
					et_imei.setText(null);
					ibtn_scan.setVisibility(View.INVISIBLE);
					ibtn_add.setVisibility(View.VISIBLE);
					ibtn_sub.setVisibility(View.VISIBLE);
					et_qty.setEnabled(true);
				} else {
					et_imei.setEnabled(true);
					et_imei.setHint(getString(R.string.hint_input_imei));
					et_imei.setText(null);
					ibtn_scan.setVisibility(View.VISIBLE);
					ibtn_add.setVisibility(View.GONE);
					ibtn_sub.setVisibility(View.GONE);
					// Products with IMEIs fix each row to quantity 1 and hide the +/- buttons, so
					// one row holds one IMEI; any IMEI typed before is cleared because it belonged
					// to the old product.
					et_qty.setEnabled(false);
					et_qty.setText("1");
				}
			} else if (whichHelp == 2) {
				TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
				TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
				String[] strs = data.getStringArrayExtra("warehouse");
				// The warehouse array holds the id at index 0 and the display name at index 1.
				tv_warehouse.setText(strs[1]);
				tv_warehouseId.setText(strs[0]);
			}
		}
	}

}
