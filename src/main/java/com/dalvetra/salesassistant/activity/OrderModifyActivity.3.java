/*
 * Lets the user edit an existing retail order, with member details, product rows, bundled-product
 * (combo) rows, installment rows, insurance rows and an order total. Helper screens are opened for
 * results, and onActivityResult routes each result by request code into the matching row or member
 * field. For product rows the result code is the row index, and the scanner carries the index as
 * an extra. ClearDialog menu choices arrive at onExecute, which clears the member or products or
 * starts the check-before-save and commit tasks. After a commit, one of two success dialogs lets
 * the user reset the form for a new entry, move to another screen or close.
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

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

/**
 * Implements ClearDialog.OnExecuteListener so that the menu codes 1 to 4 handled in onExecute
 * drive clearing, checking and committing.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    private RadioGroup rdg_sex;                                         // 性别
    private RadioButton rbtn_man;                                       // 男
    private RadioButton rbtn_woman;                                     // 女
    private EditText et_card_no;                                        // 会员卡号
    /**
     * mobilePhone2 keeps the unmasked number of a member chosen through request 50, and it is the
     * number passed to the receipt screen. mobilePhone is filled only by the member search result
     * (request 70). companyCCId remembers the last chosen company job-number id so that a change
     * can be detected.
     */
    private String ccId, mobilePhone2, id, companyCCId, companyId, memberId, memberName, mobilePhone;
    /**
     * -1 means no sex selected. clearMemberInfo resets it to -1 together with
     * rdg_sex.clearCheck().
     */
    private int sex = -1;                                               // 性别
    private TextView tv_birthday, tv_total_points, tv_current_points;   // 出生年月，累计积分，可用积分
    private TextView tv_jobNumber;                                      // 公司工号
    private TextView tv_totalMoney;                                     // 商品总计
    private EditText et_phone, et_idcard;
    private EditText et_memberName, et_memberMobile;                    // 会员姓名，会员手机号码
    private EditText et_headRemark, et_use_points, et_couponCode;       // 备注，使用积分，优惠券码
    private TextView tv_card_type, tv_card_typeId;                      // 会员卡类型，会员卡类型id
    private TextView tv_retailWay;                                      // 零售方式
    /**
     * Each container holds one child view per row. Request codes 90 and 10 address children of
     * llyt_combos and llyt_products by index, so the child order must match the indexes handed to
     * the helper screens.
     */
    private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;
    private String guiderName, guiderPhone;
    private String retailWayId, retailWayName;

    /**
     * The bill id that showSucceededDialog2 needs before it opens the receipt screen. The left
     * button refuses to continue while it is empty.
     */
    private String billId;
    /**
     * Read only by the left button of showSucceededDialog2 when hasPermission is false. If true,
     * the user is told there is no receipt permission; if false, AllMenuTask runs instead.
     */
    private boolean isVerified;

    private boolean hasPermission;

    /**
     * Taken from the selected Member and forwarded to the receipt screen as scoreVerify.
     * clearMemberInfo resets it to 0.
     */
    private int scoreVerify;

    private String vipFlag;

    /**
     * 清空商品，只保留第一个商品视图并恢复为默认值
     */
    private void clearProducts() {
        // With no product rows at all, nothing is reset. Otherwise every row except index 0 is
        // removed, so one empty row always remains. For example, 3 rows become 1 through
        // removeViews(1, 2).
        if (llyt_products.getChildCount() != 0) {
            llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
            // 根据view的索引获取view
            View childView = llyt_products.getChildAt(0);
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);                       // 串号 条码
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);                 // 商品
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);            // 商品id
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);                     // 商品单价
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);                         // 数量
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);                   // 金额
            TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);        // 仓库id
            TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);             // 仓库
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);   // 第一营业员id
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);   // 第二营业员id
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);        // 第一营业员
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);        // 第二营业员
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);                  // 备注
            TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_product_tv_id);                           // id
            ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);             // 扫描
            TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);               // 商品属性
            // 初始化有关的控件为默认值
            tv_id.setText(null);
            et_imei.setText(null);
            tv_product.setText(null);
            tv_productId.setText(null);
            et_price.setText(null);
            // Quantity goes back to 1, not empty, matching the locked quantity used for
            // serial-numbered products in setDataReturnValues.
            et_qty.setText("1");
            tv_amount.setText(null);
            tv_warehouse.setText(null);
            tv_warehouseId.setText(null);
            tv_salesclerkId1.setText(null);
            tv_salesclerkId2.setText(null);
            tv_salesclerk1.setText(null);
            tv_salesclerk2.setText(null);
            et_remark.setText(null);
            // Re-enables serial input and shows the scan button, because choosing a product with
            // an imei count of 0 may have disabled them on this row.
            et_imei.setEnabled(true);
            et_imei.setHint(getString(R.string.hint_input_imei));
            et_imei.setText(null);
            ibtn_scan.setVisibility(View.VISIBLE);
            // The first row is labelled as the main product again, whatever mark the previously
            // chosen product set.
            tv_mark.setText("主商品");
            // Also clears the serial numbers linked to the first row, so none left over from the
            // old product remain.
            clearRelevanceImei(1, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each helper screen is started with its own request code. Products use 10, and the result
        // code carries the product row index rather than a status.
        switch (requestCode) {
            case 10:// 商品
                setDataReturnValues(data, resultCode);
                break;
            // For combos (20), installments (30) and insurance (40), a returned whichHelp of 3 is
            // passed to updateViewItem with 1, 2 or 3 respectively. Any other value appends a new
            // row through the matching add method. A null intent, as on a plain back press,
            // changes nothing.
            case 20:// 搭售商品
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(1, data);
                    } else {
                        addComboViewItem(data);
                    }
                }
                break;
            case 30:// 分期方案
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(2, data);
                    } else {
                        addInstallmentViewItem(data);
                    }
                }
                break;
            case 40:// 保险
                if (data != null) {
                    int whichHelp = data.getIntExtra("whichHelp", -1);
                    if (whichHelp == 3) {
                        updateViewItem(3, data);
                    } else {
                        addAssuranceViewItem(data);
                    }
                }
                break;
            case 50:// 会员
                // Only result code 25 counts as a chosen member. The mobile field shows a starred
                // form from BaseTools.replaceMobileWithStar, depending on
                // MainActivity.canPhoneNumber, while the raw number stays in mobilePhone2.
                if (resultCode == 25) {
                    Member member = (Member) data.getSerializableExtra("member");
                    if (member != null) {
                        memberName = member.getMemberName();// 会员姓名
                        mobilePhone2 = member.getMobilePhone();// 手机号码
                        memberId = member.getMemberId();// 会员id
                        et_memberName.setText(memberName);
                        et_memberMobile.setText(BaseTools.replaceMobileWithStar(mobilePhone2, MainActivity.canPhoneNumber));
                        et_phone.setText(member.getPhone());
                        tv_card_typeId.setText(member.getCardTypeId());
                        tv_card_type.setText(member.getCardTypeName());
                        et_idcard.setText(member.getIdcard());
                        // Sex 1 checks man and 0 checks woman. Any other value leaves the radio
                        // group as it was.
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
                        // Guider, VIP flag and score-verify values are only stored in fields here,
                        // and clearMemberInfo resets them together.
                        guiderName = member.getGuiderName();
                        guiderPhone = member.getGuiderPhone();
                        vipFlag = member.getVipflag();// 是否为vip标识
                        scoreVerify = member.getScoreVerify();
                    }
                }
                break;
            // Scanner results come back under 60 with the product row index that
            // onRequestPermissionsResult put into the intent. An index of -1 means the extra was
            // missing, and the scan is then ignored.
            case 60:// 串号扫描
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // 获取扫描结果
                        String scanResult = data.getStringExtra("code");
                        // 获取所有扫码时传递过来的参数
                        int index = data.getIntExtra("index", -1);
                        if (index != -1) {
                            // The scanned code and row index go to QueryImeiTask, which runs in
                            // the background. For example, a scan from row 2 becomes new
                            // QueryImeiTask(2, code).
                            new QueryImeiTask(index, scanResult).execute();
                        }
                    }
                }
                break;
            case 70:// 会员搜索检索
                // The member search reports a hit with result code 1. Only the name, mobile and id
                // are taken over, and the mobile is shown without starring.
                if (resultCode == 1) {
                    memberName = data.getStringExtra("memberName");// 会员姓名
                    mobilePhone = data.getStringExtra("mobilePhone");// 手机号码
                    memberId = data.getStringExtra("memberId");// 会员id
                    et_memberName.setText(memberName);
                    et_memberMobile.setText(mobilePhone);
                }
                break;
            case 80:// 公司工号
                if (resultCode == Activity.RESULT_OK) {
                    // ccId is the value passed as ccId, while the extra named id is what gets
                    // compared with companyCCId to detect a change of job number.
                    ccId = data.getStringExtra("ccId");
                    String lastCompanyCCId = data.getStringExtra("id");
                    String ccCode = data.getStringExtra("ccCode");
                    tv_jobNumber.setText(ccCode);
                    // 判断返回的公司工号id与上次选中的是否一样
                    // 只要选中的公司工号发生了变化，就清空之前添加的搭售商品的视图数据
                    if (!lastCompanyCCId.equals(companyCCId)) {
                        companyCCId = lastCompanyCCId;
                        int size = llyt_combos.getChildCount();
                        for (int i = 0; i < size; i++) {
                            View childView = llyt_combos.getChildAt(i);
                            TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);// 活动id
                            TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);// 活动名称
                            TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);// 套餐id
                            TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);// 套餐名称
                            tv_combos.setText(null);
                            tv_combosId.setText(null);
                            tv_schemeId.setText(null);
                            tv_schemeName.setText(null);
                        }
                    }
                }
                break;
            case 90:// 搭售商品的方案选择
                if (data != null) {
                    // The index extra picks which combo row receives the chosen scheme. The scheme
                    // is written only on RESULT_OK, so cancelling keeps the old one.
                    int index = data.getIntExtra("index", -1);
                    if (index != -1) {
                        if (resultCode == Activity.RESULT_OK) {
                            String schemeId = data.getStringExtra("schemeId");
                            String schemeName = data.getStringExtra("schemeName");
                            View childView = llyt_combos.getChildAt(index);
                            TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);// 套餐id
                            TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);// 套餐名称
                            tv_schemeId.setText(schemeId);
                            tv_schemeName.setText(schemeName);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The permission request code is reused as the product row index. For example, a request
        // made with code 2 opens CaptureActivity with index 2, and the scan then returns through
        // request 60 to that row. A denied or empty result only shows a toast.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 开启相机正常
            Intent it = new Intent(this, CaptureActivity.class);
            it.putExtra("index", requestCode);
            startActivityForResult(it, 60);
        } else {
            BaseTools.showToast(getApplicationContext(),
                    getString(R.string.open_camera_unsuccess),
                    Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onExecute(int whichMenu) {
        // Menu 1 clears member data with flag 0, which keeps the header remark. Menu 2 resets the
        // product rows. Menu 3 runs the check-before-save task, and menu 4 commits directly.
        if (whichMenu == 1) {
            // 清空会员信息
            clearMemberInfo(0);
        } else if (whichMenu == 2) {
            // 清空商品
            clearProducts();
        } else if (whichMenu == 3) {
            // 保存前检验
            new CheckBeforeSaveTask().execute();
        } else if (whichMenu == 4) {
            // 正常提交
            new CommitTask().execute();
        }
    }

    /**
     * Shared by both success dialogs. Each button dismisses it and sets it to null before it
     * resets the form or leaves.
     */
    private Dialog successDialog;

    /**
     * 显示提交成功对话框
     */

    private void showSucceededDialog() {
        // The dialog cannot be cancelled by back or by an outside tap, so the user must pick one
        // of its buttons. setContentView comes after show, and the buttons are looked up only
        // after the layout is set.
        successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);// 设置窗口外部点击无效
        successDialog.setCancelable(false);// 设置back键监听无效
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt);
        Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
        // Prepares the screen for a new entry: member data including the remark is cleared, the
        // combo, insurance and installment rows are all removed, and the products shrink to one
        // blank row.
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // 清空会员信息
                clearMemberInfo(1);
                llyt_combos.removeAllViews();
                llyt_assurances.removeAllViews();
                llyt_installments.removeAllViews();
                // 删除多余的商品视图
                clearProducts();
            }
        });
        // Closes this screen and opens RetailOrderActivity.
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                finish();
                Intent it = new Intent(OrderModifyActivity.this, RetailOrderActivity.class);
                startActivity(it);
            }
        });
    }

    /**
     * 显示提交成功对话框2
     */

    private void showSucceededDialog2() {
        successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);// 设置窗口外部点击无效
        successDialog.setCancelable(false);// 设置back键监听无效
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt2);
        Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With receipt permission and a non-empty billId, the total is passed on without
                // its currency sign. For example, "￥1299.00" becomes "1299.00", which is sent as
                // amounts with billType RETAIL_ORDER, companyId, the unmasked mobilePhone2 and
                // scoreVerify.
                if (hasPermission) {// 有权限跳转到收款界面
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        successDialog.dismiss();
                        successDialog = null;
                        String amounts = tv_totalMoney.getText().toString().replace("￥", "");
                        Intent it = new Intent(OrderModifyActivity.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        it.putExtra("billType", "RETAIL_ORDER");
                        it.putExtra("companyId", companyId);
                        it.putExtra("mobilePhone", mobilePhone2);
                        it.putExtra("scoreVerify", scoreVerify);
                        startActivity(it);
                        finish();
                    }
                } else {
                    // On both paths without permission the dialog stays open, because it is
                    // dismissed only in the branch that opens the receipt screen.
                    if (isVerified) {
                        Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
                    } else {
                        new AllMenuTask().execute();
                    }
                }
            }
        });
        // Clears the form like the single-dialog reset, then still closes this screen and opens
        // OrderingActivity. The reset acts only on the views being finished.
        btn_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                successDialog = null;
                // 清空会员信息
                clearMemberInfo(1);
                llyt_combos.removeAllViews();
                llyt_assurances.removeAllViews();
                llyt_installments.removeAllViews();
                // 删除多余的商品视图
                clearProducts();
                finish();
                Intent it = new Intent(OrderModifyActivity.this, OrderingActivity.class);
                startActivity(it);
            }
        });
        // Only closes this screen and opens nothing new.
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
     * 清空会员信息
     *
     * @param flag
     *         为1时同时清空备注
     */
    private void clearMemberInfo(int flag) {
        // Clears the stored member identity and the cached guider, VIP and score-verify values
        // along with the widgets, so a later commit or receipt cannot reuse the previous member's
        // data.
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
        // Flag 1 is used after a successful commit and also wipes the header remark. Flag 0, from
        // the clear menu, keeps it.
        if (flag == 1) {
            et_headRemark.setText(null);
        }
        // The retail way, points to use and coupon code are also cleared on every call, even
        // though they are not member fields.
        tv_retailWay.setText(null);
        retailWayId = null;
        retailWayName = null;
        et_use_points.setText(null);
        et_couponCode.setText(null);
        guiderName = null;
        guiderPhone = null;
        vipFlag = null;
        scoreVerify = 0;
    }

    /**
     * 接收返回的值
     *
     * @param data
     *         意图
     * @param resultCode
     *         结果码，即商品视图的索引
     */
    private void setDataReturnValues(Intent data, int resultCode) {
        if (data != null) {
            int whichHelp = data.getIntExtra("whichHelp", -1);
            // resultCode is used as the child index, so result 0 fills the first product row. An
            // index with no child, or a null intent, is ignored.
            View childView = llyt_products.getChildAt(resultCode);
            if (childView != null) {
                // whichHelp 1 means a product was picked. The name, id, unit price and product
                // mark come from the ProductHelp extra and the productUnitPrice extra.
                if (whichHelp == 1) {
                    TextView tv_product = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_product);// 商品名称
                    TextView tv_productId = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_product_id);// 商品id
                    EditText et_unitPrice = (EditText) childView
                            .findViewById(R.id.item_ordering_product_et_price);// 商品单价
                    EditText et_imei = (EditText) childView
                            .findViewById(R.id.item_ordering_product_tv_imei);// 串号 条码
                    EditText et_qty = (EditText) childView
                            .findViewById(R.id.item_ordering_product_et_qty);// 数量
                    ImageButton ibtn_sub = (ImageButton) childView
                            .findViewById(R.id.item_ordering_product_ibtn_sub);// 减号按钮
                    ImageButton ibtn_add = (ImageButton) childView
                            .findViewById(R.id.item_ordering_product_ibtn_add);// 加号按钮
                    ImageButton ibtn_scan = (ImageButton) childView
                            .findViewById(R.id.item_ordering_product_ibtn_scan);// 扫描按钮
                    TextView tv_mark = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_product_mark);

                    String unitPrice = data.getStringExtra("productUnitPrice");// 商品单价
                    final ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");// 商品实体
                    tv_product.setText(productHelp.getFullName());
                    tv_productId.setText(productHelp.getId());
                    et_unitPrice.setText(unitPrice);
                    tv_mark.setText(BaseTools.getStringProductMark(productHelp.getProductMark()));
                    int imeiCount = productHelp.getImeiCount();
                    // An imei count of 0 means the product has no serial number. Serial input is
                    // disabled, scanning is hidden and the quantity can be changed with the plus
                    // and minus buttons.
                    if (imeiCount == 0) {
                        et_imei.setEnabled(false);
                        et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                        et_imei.setText(null);
                        ibtn_scan.setVisibility(View.INVISIBLE);
                        // 显示加号减号按钮
                        ibtn_add.setVisibility(View.VISIBLE);
                        ibtn_sub.setVisibility(View.VISIBLE);
                        et_qty.setEnabled(true);
                    } else {
                        // For serial-numbered products, the serial field becomes editable with
                        // scanning shown only when its tag is the field-configuration activation
                        // text. Otherwise the enabled state is left as it is and scanning is
                        // hidden.
                        if ("字段配置激活编辑".equals(et_imei.getTag())) {
                            et_imei.setEnabled(true);
                            et_imei.setHint(getString(R.string.hint_input_imei));
                            et_imei.setText(null);
                            ibtn_scan.setVisibility(View.VISIBLE);
                        } else {
                            et_imei.setHint(R.string.hint_input_imei_enabled_false);
                            et_imei.setText(null);
                            ibtn_scan.setVisibility(View.INVISIBLE);
                        }
                        // A serial-numbered product is always counted singly: the plus and minus
                        // buttons disappear, and the quantity is locked at 1.
                        ibtn_add.setVisibility(View.GONE);
                        ibtn_sub.setVisibility(View.GONE);
                        et_qty.setEnabled(false);
                        et_qty.setText("1");
                    }
                } else if (whichHelp == 2) {
                    TextView tv_warehouse = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_warehouse);// 仓库名称
                    TextView tv_warehouseId = (TextView) childView
                            .findViewById(R.id.item_ordering_product_tv_warehouse_id);// 仓库id
                    String[] strs = data.getStringArrayExtra("warehouse");
                    tv_warehouse.setText(strs[1]);
                    tv_warehouseId.setText(strs[0]);
                }
            }
        }
    }
}
