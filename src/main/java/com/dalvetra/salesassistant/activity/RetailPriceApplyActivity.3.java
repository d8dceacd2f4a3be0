package com.dalvetra.salesassistant.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;
import java.util.ArrayList;

/**
 * <pre>
 * 类描述:   零售特权
 * </pre>
 */

public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    // 零售方式
    private TextView tv_retailWay;

    //会员姓名 手机号码 电话 会员卡类型 身份证 性别  生日 卡号 当前积分 总积分
    private EditText et_memberName;
    private EditText et_memberMobile;
    private EditText et_phone;
    private TextView tv_card_type;
    private TextView tv_birthday;
    private TextView tv_card_typeId;
    private EditText et_idcard;
    private RadioGroup rdg_sex;
    private RadioButton rbtn_man;
    private RadioButton rbtn_woman;
    private EditText et_card_no;
    private TextView tv_total_points;
    private TextView tv_current_points;


    // 商品明细
    private LinearLayout llyt_products;

    // 套餐明细
    private LinearLayout llyt_combos;

    // 备注
    private EditText et_headRemark;

    /** 清空商品 */
    private void clearProducts() {
        if (llyt_products.getChildCount() != 0) {
            // Only the first product row is kept and cleared in place; every row after it is
            // removed, so the list always keeps one row to enter a product into.
            llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
            View childView = llyt_products.getChildAt(0);
            EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouseId= (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_warehouse= (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);
            ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
            TextView tv_retailSale = (TextView) childView.findViewById(R.id.item_ordering_product_tv_retailsale);
            TextView tv_lowPrice = (TextView) childView.findViewById(R.id.item_ordering_product_tv_lowprice);
            TextView tv_disAmount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_discount_amount);//折后金额
            TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);//主，捆
            et_imei.setText(null);
            tv_product.setText(null);
            tv_productId.setText(null);
            et_price.setText(null);
            // The quantity is reset to 1 rather than left empty, matching the fixed quantity used
            // for rows that carry an IMEI.
            et_qty.setText("1");
            tv_amount.setText(null);
            tv_warehouse.setText(null);
            tv_warehouseId.setText(null);
            tv_salesclerkId1.setText(null);
            tv_salesclerkId2.setText(null);
            tv_salesclerk1.setText(null);
            tv_salesclerk2.setText(null);
            et_remark.setText(null);
            tv_retailSale.setText(null);
            tv_lowPrice.setText(null);
            tv_disAmount.setText(null);

            // These fields are re-enabled because a product without IMEIs may have disabled them.
            // Clearing the text alone would leave the row unable to take an IMEI.
            et_imei.setEnabled(true);
            et_imei.setHint(getString(R.string.hint_input_imei));
            et_imei.setText(null);
            ibtn_scan.setVisibility(View.VISIBLE);
            // After clearing, the remaining row is always marked as the main product.
            tv_mark.setText("主商品");
        }
    }

    /**
     * Each request code selects which kind of result is being returned. Cases 20, 30 and 40 share
     * one pattern: whichHelp 3 updates an existing item of type 1, 2 or 3, and any other value
     * adds a new item of that kind.
     */
    @Override protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(resultCode, resultCode, data);
        switch (requestCode) {
            case 10:
                setDataReturnValues(data, resultCode);
                break;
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
                // The member is only read when the result code is 25. data is not checked for null
                // on this path, so that result must always carry an intent.
                if (resultCode == 25) {
                    Member member = (Member) data.getSerializableExtra("member");
                    if (member != null) {
                        memberName = member.getMemberName();
                        mobilePhone = member.getMobilePhone();
                        memberId = member.getMemberId();
                        et_memberName.setText(memberName);
                        et_memberMobile.setText(mobilePhone);
                        et_phone.setText(member.getPhone());
                        tv_card_typeId.setText(member.getCardTypeId());
                        tv_card_type.setText(member.getCardTypeName());
                        et_idcard.setText(member.getIdcard());
                        // Only 1 and 0 select a radio button. Any other value leaves the previous
                        // selection unchanged.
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
                    }
                }
                break;
            case 60://扫码
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String scanResult = data.getStringExtra("code");
                    int index = data.getIntExtra("index", -1);
                    // Index -1 means the scan result named no row, so the result is dropped.
                    if (index != -1) {
                        new QueryImeiTask(index, scanResult).execute();
                    }
                }
                break;
            case 70:
                if (resultCode == 1) {
                    memberName = data.getStringExtra("memberName");
                    mobilePhone = data.getStringExtra("mobilePhone");
                    memberId = data.getStringExtra("memberId");
                    et_memberName.setText(memberName);
                    et_memberMobile.setText(mobilePhone);
                }
                break;
            case 90:
                if (data != null) {
                    int index = data.getIntExtra("index", -1);
                    // -1 is the value of Activity.RESULT_OK. The index names the combo row that
                    // receives the chosen scheme.
                    if (index != -1 && (resultCode == -1)) {
                        String schemeId = data.getStringExtra("schemeId");
                        String schemeName = data.getStringExtra("schemeName");
                        View childView = llyt_combos.getChildAt(index);
                        TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
                        TextView tv_schemeName = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme);
                        tv_schemeId.setText(schemeId);
                        tv_schemeName.setText(schemeName);
                    }
                }
                break;
            case 99:
                if (resultCode == 56) {
                    // This replaces the whole attachment list. onExecute reads it to decide
                    // whether an upload runs before the commit.
                    this.uris = data.getParcelableArrayListExtra("uris");
                }
                break;
        }
    }


    /**
     * Flag 0 and flag 1 choose the title text. Any other flag leaves the layout's own title. The
     * dialog cannot be cancelled, so only its button closes it, and that button also finishes this
     * screen.
     */
    private void showSucceededDialog(int flag) {
        final Dialog successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt4);

        // These views are looked up after setContentView, because before it the dialog has no
        // content to search.
        TextView tv_title = (TextView) successDialog.findViewById(R.id.dlg_commit_success_tv_title);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn);

        if (flag == 0) {
            tv_title.setText("特权单提交成功！");
        } else if (flag == 1) {
            tv_title.setText("特权单提交审批成功！");
        }
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                finish();
            }
        });
    }

    /** 清空会员信息 */
    private void clearMemberInfo(int flag) {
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
        // -1 is the "no sex selected" value, the same as the field's initial value, and it stays
        // in step with clearCheck above.
        sex = -1;
        tv_birthday.setText(null);
        et_card_no.setText(null);
        tv_total_points.setText(null);
        tv_current_points.setText(null);
        if (flag == 1) {
            et_headRemark.setText(null);
        }
        // The retail way is cleared together with the member, so choosing a new member always
        // starts without a retail way.
        tv_retailWay.setText(null);
        this.retailWayId = null;
        this.retailWayName = null;
    }

    private String mobilePhone;
    private String memberName;
    private String memberId;
    private int sex = -1;
    private ArrayList<FileUri> uris;
    private String retailWayId;
    private String retailWayName;

    /**
     * Menu 1 clears the member and keeps the header remark, because clearMemberInfo is called with
     * 0. Menu 2 clears the products. Menu 3 commits straight away when there are no attachments
     * and uploads them first otherwise.
     */
    @Override public void onExecute(int whichMenu) {
        if (whichMenu == 1) {
            clearMemberInfo(0);
        } else if (whichMenu == 2) {
            clearProducts();
        } else if (whichMenu == 3) {
            if (uris == null || uris.size() == 0) {
                new CommitTask().execute();
            } else {
                new UploadTask().execute();
            }
        }
    }

    /** 填入商品或仓库选择的返回结果，resultCode 为商品行的位置 */
    private void setDataReturnValues(Intent data, int resultCode) {
        if (data != null) {
            int whichHelp = data.getIntExtra("whichHelp", -1);
            // The result code is used as the product row's position here, not as a status, so the
            // returning screen must send back a valid row index. If no row sits at that position,
            // getChildAt gives null and the lookups below fail.
            View childView = llyt_products.getChildAt(resultCode);
            if (whichHelp == 1) {
                TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
                TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
                EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
                EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
                EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);
                ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
                ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
                ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
                TextView tv_retailSale = (TextView) childView.findViewById(R.id.item_ordering_product_tv_retailsale);
                TextView tv_lowPrice = (TextView) childView.findViewById(R.id.item_ordering_product_tv_lowprice);
                TextView tv_costUnit = (TextView) childView.findViewById(R.id.item_ordering_product_tv_cost_unit);
                TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);//主，捆
                String unitPrice = data.getStringExtra("productUnitPrice");
                String lowPrice = data.getStringExtra("productLowPrice");
                String costUnit = data.getStringExtra("costUnit");
                ProductHelp productHelp = (ProductHelp) data.getSerializableExtra("product");
                tv_product.setText(productHelp.getFullName());
                tv_productId.setText(productHelp.getId());
                tv_retailSale.setText(unitPrice);
                et_unitPrice.setText(unitPrice);
                tv_lowPrice.setText(lowPrice);
                tv_costUnit.setText(ArithUtils.format(costUnit));
                // intValue unboxes the mark, so the product must always carry a non-null product
                // mark.
                tv_mark.setText(BaseTools.getStringProductMark(productHelp.getProductMark().intValue()));
                int imeiCount = productHelp.getImeiCount();
                // A product with no IMEI count is sold by quantity, so the IMEI field is disabled
                // and the +/- buttons adjust the quantity. Otherwise each row holds one IMEI, so
                // the quantity is fixed at 1 and cannot be edited.
                if (imeiCount == 0) {
                    et_imei.setEnabled(false);
                    et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                    et_imei.setText(null);
                    // The scan button is made INVISIBLE so it keeps its space in the row. The +/-
                    // buttons are set GONE in the other branch, which collapses them.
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
                    et_qty.setEnabled(false);
                    et_qty.setText("1");
                }
            } else if (whichHelp == 2) {
                TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
                TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
                // The warehouse array must hold at least two entries: the id at position 0 and the
                // name at position 1.
                String[] strs = data.getStringArrayExtra("warehouse");
                tv_warehouse.setText(strs[1]);
                tv_warehouseId.setText(strs[0]);
            }
        }
    }

    /** 扫码 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission request code carries the product row index. It is passed to the scanner
        // as "index", and the scan result comes back under request code 60 so the IMEI can be
        // looked up for that same row.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent it = new Intent(this, CaptureActivity.class);
            it.putExtra("index", requestCode);
            startActivityForResult(it, 60);
        } else {
            // A duration of 0 equals Toast.LENGTH_SHORT.
            BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), 0);
        }

    }

}
