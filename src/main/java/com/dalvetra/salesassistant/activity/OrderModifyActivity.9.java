/*
 * Applies a field configuration to an order-editing screen. Each call takes one key and two
 * integer flags, and either hides that field's row or sets whether its input can be edited. The
 * two-digit key prefix selects the method: member and header fields use this activity's own
 * fields, while product, combo, installment and assurance rows use views the caller passes in.
 * After the member and header keys have been applied, the two section checks read the row
 * visibilities left behind and collapse a section whose rows are all gone. Apart from the IMEI
 * status row, rows are only ever hidden here, never shown again.
 */
package com.dalvetra.salesassistant.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.widget.ClearDialog;

/**
 * Keeps the member and header views as fields, so the key method and the two section checks share
 * the same views. Per-item views are not stored here; they arrive as method arguments. The class
 * is also declared as a listener for ClearDialog callbacks.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /** 手机号码输入框 */
    private EditText et_memberMobile;
    /** 会员姓名输入框 */
    private EditText et_memberName;
    /** 电话输入框 */
    private EditText et_phone;
    /** 基本信息标题TextView */
    private TextView tv_baseInfoTitle;
    /** 订单头备注输入框 */
    private EditText et_headRemark;
    /** 零售方式TextView */
    private TextView tv_retailWay;
    /** 零售方式布局 */
    private LinearLayout llyt_retailWay;
    /** 手机号码布局 */
    private LinearLayout llyt_vipMobile;
    /** 会员姓名布局 */
    private LinearLayout llyt_vipName;

    /** 电话布局 */
    private LinearLayout llyt_phone;
    /** 证件类型布局 */
    private LinearLayout llyt_cardType;
    /** 证件类型TextView */
    private TextView tv_card_type;
    /** 证件号布局 */
    private LinearLayout llyt_idcard;
    /** 证件号输入框 */
    private EditText et_idcard;
    /** 性别布局 */
    private LinearLayout llyt_sex;
    /** 出生日布局 */
    private LinearLayout llyt_birthday;
    /** 工号布局 */
    private LinearLayout llyt_jobNumber;
    /** 工号TextView */
    private TextView tv_jobNumber;
    /** 卡号布局 */
    private LinearLayout llyt_cardNo;
    /** 卡号输入框 */
    private EditText et_card_no;
    /** 总积分布局 */
    private LinearLayout llyt_totalPoints;
    /** 当前积分布局 */
    private LinearLayout llyt_currentPoints;
    /** 已用积分布局 */
    private LinearLayout llyt_usePoints;
    /** 头备注布局 */
    private LinearLayout llyt_headRemark;
    /** 会员信息区域 */
    private RelativeLayout rlyt_vipInfo;
    /** 性别RadioGroup */
    private RadioGroup rdg_sex;
    /** 出生日期TextView */
    private TextView tv_birthday;
    /** 已用积分输入框 */
    private EditText et_use_points;

    /**
     * 根据字段配置设置会员信息及基本信息字段的显示与编辑状态
     */
    private void setVisibleAndEditStatus(String key, int isDisplay, int isEdit) {
        // Keys must match exactly, so an unknown or differently cased key changes nothing, and a
        // null key throws NullPointerException at this first equals call. Only 1 counts as true
        // for either flag: an isDisplay of 0, 2 or -1 hides the row, and any isEdit other than 1
        // disables the input. For example, ("12mobilePhone", 1, 0) keeps the mobile row but
        // disables et_memberMobile, while ("12mobilePhone", 0, 1) hides llyt_vipMobile and ignores
        // isEdit.
        if (key.equals("12mobilePhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_memberMobile.setEnabled(true);
                } else {
                    et_memberMobile.setEnabled(false);
                }
            } else {
                // Hiding with GONE frees the row's space, and GONE is exactly what
                // setMemberInfoVisibility tests later. No branch sets a row back to VISIBLE, so a
                // hidden row stays hidden for the life of these views. Its enabled state is left
                // as it was.
                llyt_vipMobile.setVisibility(View.GONE);
            }
        } else if (key.equals("11remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_headRemark.setEnabled(true);
                } else {
                    et_headRemark.setEnabled(false);
                }
            } else {
                llyt_headRemark.setVisibility(View.GONE);
            }
        } else if (key.equals("12name")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_memberName.setEnabled(true);
                } else {
                    et_memberName.setEnabled(false);
                }
            } else {
                llyt_vipName.setVisibility(View.GONE);
            }
        } else if (key.equals("12phone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_phone.setEnabled(true);
                } else {
                    et_phone.setEnabled(false);
                }
            } else {
                llyt_phone.setVisibility(View.GONE);
            }
        } else if (key.equals("12cardTypeName")) {
            // The card type and birthday are TextViews rather than EditTexts. Only their enabled
            // flag changes here, and a disabled view does not respond to taps.
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_card_type.setEnabled(true);
                } else {
                    tv_card_type.setEnabled(false);
                }
            } else {
                llyt_cardType.setVisibility(View.GONE);
            }
        } else if (key.equals("12idcard")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_idcard.setEnabled(true);
                } else {
                    et_idcard.setEnabled(false);
                }
            } else {
                llyt_idcard.setVisibility(View.GONE);
            }
        } else if (key.equals("12sex")) {
            // A RadioGroup's enabled flag is not passed down to its RadioButtons, so the loop
            // below sets each child in turn. With isEdit 0 and two children, both buttons become
            // disabled while the group stays visible.
            if (isDisplay == 1) {
                boolean enabled = false;
                if (isEdit == 1) {
                    enabled = true;
                }
                for (int i = 0; i < rdg_sex.getChildCount(); i++) {
                    rdg_sex.getChildAt(i).setEnabled(enabled);
                }
            } else {
                llyt_sex.setVisibility(View.GONE);
            }
        } else if (key.equals("12birthday")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_birthday.setEnabled(true);
                } else {
                    tv_birthday.setEnabled(false);
                }
            } else {
                llyt_birthday.setVisibility(View.GONE);
            }
        } else if (key.equals("12cardNo")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_card_no.setEnabled(true);
                } else {
                    et_card_no.setEnabled(false);
                }
            } else {
                llyt_cardNo.setVisibility(View.GONE);
            }
        } else if (key.equals("12totalPoints")) {
            // Total and current points are display-only: isEdit is ignored, and only an isDisplay
            // other than 1 has any effect, which is to hide the row.
            if (isDisplay != 1) {
                llyt_totalPoints.setVisibility(View.GONE);
            }
        } else if (key.equals("12currentPoints")) {
            if (isDisplay != 1) {
                llyt_currentPoints.setVisibility(View.GONE);
            }
        } else if (key.equals("12consumePoints")) {
            // Used points is the only points field with an input, so it alone follows isEdit.
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_use_points.setEnabled(true);
                } else {
                    et_use_points.setEnabled(false);
                }
            } else {
                llyt_usePoints.setVisibility(View.GONE);
            }
        } else if (key.equals("23companyCCName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_jobNumber.setEnabled(true);
                } else {
                    tv_jobNumber.setEnabled(false);
                }
            } else {
                llyt_jobNumber.setVisibility(View.GONE);
            }
        } else if (key.equals("11retailWayName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_retailWay.setEnabled(true);
                } else {
                    tv_retailWay.setEnabled(false);
                }
            } else {
                llyt_retailWay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置会员信息区域的显示与隐藏
     */
    private void setMemberInfoVisibility() {
        // Call this only after every member key has gone through setVisibleAndEditStatus, because
        // it reads the visibility those calls left behind. All eleven member rows must be GONE. If
        // ten are gone but llyt_cardNo is still shown, rlyt_vipInfo stays visible. An INVISIBLE
        // row counts as present, since only GONE is compared.
        if (llyt_vipMobile.getVisibility() == View.GONE && llyt_vipName.getVisibility() == View.GONE &&
                llyt_phone.getVisibility() == View.GONE && llyt_cardType.getVisibility() == View.GONE &&
                llyt_idcard.getVisibility() == View.GONE && llyt_sex.getVisibility() == View.GONE &&
                llyt_birthday.getVisibility() == View.GONE && llyt_cardNo.getVisibility() == View.GONE &&
                llyt_totalPoints.getVisibility() == View.GONE && llyt_currentPoints.getVisibility() == View.GONE &&
                llyt_usePoints.getVisibility() == View.GONE) {
            // Hiding the whole area also removes its own surrounding views, and nothing here sets
            // the area back to VISIBLE.
            rlyt_vipInfo.setVisibility(View.GONE);
        }
    }

    /**
     * 设置基本信息区域的显示与隐藏
     */
    private void setBaseInfoVisibility() {
        // The same ordering rule applies: call this after the header keys and 23companyCCName have
        // been applied. Only the title TextView is hidden, once the headRemark, jobNumber and
        // retailWay rows are all GONE, so no heading is left above an empty section.
        if (llyt_headRemark.getVisibility() == View.GONE && llyt_jobNumber.getVisibility() == View.GONE &&
                llyt_retailWay.getVisibility() == View.GONE) {
            tv_baseInfoTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same flag rules as setVisibleAndEditStatus, but for one product line whose views
     * are passed in, so the caller can apply each 21-prefixed key to every item row it builds.
     * Each branch touches only the views named for its key; every other argument is left as it is.
     */
    private void setProductVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_imei, LinearLayout llyt_code,
                                                RelativeLayout rlyt_qty, RelativeLayout rlyt_price, LinearLayout rlyt_amount, LinearLayout llyt_warehouse,
                                                LinearLayout llyt_warehouse1, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
                                                LinearLayout llyt_remark, EditText et_imei, ImageButton ibt_imei, TextView tv_productName,
                                                EditText et_qty, ImageButton ibt_add, ImageButton ibt_sub, EditText et_price, TextView tv_amount,
                                                TextView tv_warehouse, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark,
                                                TextView tv_productMark, LinearLayout llyt_productMark_temp, TextView tv_imeiStatus,
                                                LinearLayout llyt_imeiStatus) {
        if (key.equals("21imei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    // Editable IMEI: the view gets a string tag and an input hint, so code that
                    // inspects the tag can see that the configuration opened the field. Nothing
                    // here makes ibt_imei visible again; it keeps whatever visibility it already
                    // had.
                    et_imei.setTag("字段配置激活编辑");
                    et_imei.setEnabled(true);
                    et_imei.setHint("请输入串号");
                } else {
                    // Read-only IMEI: the tag is cleared so no marker from an earlier editable
                    // pass stays on the view, and the hint switches to a string resource. The
                    // button beside the field becomes INVISIBLE, which keeps its space, so the row
                    // layout does not shift.
                    et_imei.setTag(null);
                    et_imei.setEnabled(false);
                    et_imei.setHint(R.string.hint_input_imei_enabled_false);
                    ibt_imei.setVisibility(View.INVISIBLE);
                }
            } else {
                llyt_imei.setVisibility(View.GONE);
            }
        } else if (key.equals("21productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_productName.setEnabled(true);
                } else {
                    tv_productName.setEnabled(false);
                }
            } else {
                // Hiding the product name removes llyt_code, the row passed in for this name,
                // rather than a row named after the name field.
                llyt_code.setVisibility(View.GONE);
            }
        } else if (key.equals("21qty")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_qty.setEnabled(true);
                } else {
                    // When quantity is read-only, the plus and minus buttons are removed with GONE
                    // and the field is disabled, so the value cannot be changed by typing or
                    // tapping. The editable branch enables only et_qty and leaves the buttons as
                    // they are.
                    ibt_add.setVisibility(View.GONE);
                    et_qty.setEnabled(false);
                    ibt_sub.setVisibility(View.GONE);
                }
            } else {
                rlyt_qty.setVisibility(View.GONE);
            }
        } else if (key.equals("21unitPrice")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_price.setEnabled(true);
                } else {
                    et_price.setEnabled(false);
                }
            } else {
                rlyt_price.setVisibility(View.GONE);
            }
        } else if (key.equals("21amounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_amount.setEnabled(true);
                } else {
                    tv_amount.setEnabled(false);
                }
            } else {
                rlyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("21warehouseName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_warehouse.setEnabled(true);
                } else {
                    tv_warehouse.setEnabled(false);
                }
            } else {
                llyt_warehouse.setVisibility(View.GONE);
            }
        } else if (key.equals("21salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("21salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("21remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_remark.setVisibility(View.GONE);
            }
        } else if (key.contains("21productMark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_productMark.setEnabled(true);
                } else {
                    tv_productMark.setEnabled(false);
                }
            } else {
                llyt_productMark_temp.setVisibility(View.GONE);
            }
        } else if (key.equals("21imeiStatus")) {
            // Unlike the other keys, this row is set to VISIBLE explicitly when shown, and isEdit
            // is ignored. The result therefore does not depend on the row's starting visibility.
            if (isDisplay == 1) {
                llyt_imeiStatus.setVisibility(View.VISIBLE);
            } else {
                llyt_imeiStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same rules to a combo line for 23-prefixed keys, pairing each input view with
     * its row container. For example, ("23settleAmounts", 1, 0) keeps llyt_amount2 visible but
     * disables et_amount2, while ("23settleAmounts", 0, 0) hides that row.
     */
    private void setComboVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_mobile, LinearLayout llyt_scheme,
                                              LinearLayout llyt_name, LinearLayout llyt_ywtype, LinearLayout llyt_glimei,
                                              RelativeLayout llyt_amount1, RelativeLayout llyt_amount2, RelativeLayout llyt_point,
                                              LinearLayout llyt_type, LinearLayout llyt_date, LinearLayout llyt_end_date,
                                              LinearLayout llyt_unit, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
                                              LinearLayout llyt_remark, EditText et_mobile, TextView tv_schemeName, TextView tv_combos,
                                              TextView tv_ywType, EditText et_relevanceImei, EditText et_amount1, EditText et_amount2,
                                              EditText et_point, TextView tv_type, TextView tv_date, TextView tv_end_date, TextView tv_jsdw,
                                              TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
        // The key phone setting drives et_mobile inside llyt_mobile.
        if (key.equals("23keyPhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_mobile.setEnabled(true);
                } else {
                    et_mobile.setEnabled(false);
                }
            } else {
                llyt_mobile.setVisibility(View.GONE);
            }
        } else if (key.equals("23schemaName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_schemeName.setEnabled(true);
                } else {
                    tv_schemeName.setEnabled(false);
                }
            } else {
                llyt_scheme.setVisibility(View.GONE);
            }
        } else if (key.equals("23productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_combos.setEnabled(true);
                } else {
                    tv_combos.setEnabled(false);
                }
            } else {
                llyt_name.setVisibility(View.GONE);
            }
        } else if (key.equals("23ccTypeName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_ywType.setEnabled(true);
                } else {
                    tv_ywType.setEnabled(false);
                }
            } else {
                llyt_ywtype.setVisibility(View.GONE);
            }
        } else if (key.equals("23relevanceImei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_relevanceImei.setEnabled(true);
                } else {
                    et_relevanceImei.setEnabled(false);
                }
            } else {
                llyt_glimei.setVisibility(View.GONE);
            }
        } else if (key.equals("23amounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_amount1.setEnabled(true);
                } else {
                    et_amount1.setEnabled(false);
                }
            } else {
                llyt_amount1.setVisibility(View.GONE);
            }
        } else if (key.equals("23settleAmounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_amount2.setEnabled(true);
                } else {
                    et_amount2.setEnabled(false);
                }
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }
        } else if (key.equals("23point")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_point.setEnabled(true);
                } else {
                    et_point.setEnabled(false);
                }
            } else {
                llyt_point.setVisibility(View.GONE);
            }
        } else if (key.equals("23mbpackCustTypeName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_type.setEnabled(true);
                } else {
                    tv_type.setEnabled(false);
                }
            } else {
                llyt_type.setVisibility(View.GONE);
            }
        } else if (key.equals("23openningDate")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_date.setEnabled(true);
                } else {
                    tv_date.setEnabled(false);
                }
            } else {
                llyt_date.setVisibility(View.GONE);
            }
        } else if (key.equals("23endingDate")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_end_date.setEnabled(true);
                } else {
                    tv_end_date.setEnabled(false);
                }
            } else {
                llyt_end_date.setVisibility(View.GONE);
            }
        } else if (key.equals("23supplierCustName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_jsdw.setEnabled(true);
                } else {
                    tv_jsdw.setEnabled(false);
                }
            } else {
                llyt_unit.setVisibility(View.GONE);
            }
        } else if (key.equals("23salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("23salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("23remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_remark.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same rules to an installment line for 24-prefixed keys. Every branch uses
     * equals, so the contains matching used for product marks does not apply here.
     */
    private void setInstallmentVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_name, LinearLayout llyt_glimei,
                                                    RelativeLayout rlyt_amount, RelativeLayout rlyt_bill, RelativeLayout rlyt_commRatio,
                                                    LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2, LinearLayout llyt_remark,
                                                    TextView tv_installment, EditText et_relevanceImei, EditText et_amount, EditText et_billId,
                                                    TextView tv_commRate, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
        if (key.equals("24productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_installment.setEnabled(true);
                } else {
                    tv_installment.setEnabled(false);
                }
            } else {
                llyt_name.setVisibility(View.GONE);
            }
        } else if (key.equals("24relevanceImei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_relevanceImei.setEnabled(true);
                } else {
                    et_relevanceImei.setEnabled(false);
                }
            } else {
                llyt_glimei.setVisibility(View.GONE);
            }
        } else if (key.equals("24settleAmounts")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_amount.setEnabled(true);
                } else {
                    et_amount.setEnabled(false);
                }
            } else {
                rlyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("24keyPhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_billId.setEnabled(true);
                } else {
                    et_billId.setEnabled(false);
                }
            } else {
                rlyt_bill.setVisibility(View.GONE);
            }
        } else if (key.equals("24commRate")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_commRate.setEnabled(true);
                } else {
                    tv_commRate.setEnabled(false);
                }
            } else {
                rlyt_commRatio.setVisibility(View.GONE);
            }
        } else if (key.equals("24salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("24salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("24remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_remark.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same rules to an assurance line for 25-prefixed keys. The caller passes both
     * LinearLayout and RelativeLayout rows; only setVisibility is called on them, so the container
     * type does not matter to this method.
     */
    private void setAssuranceVisibleAndEditStatus(String key, int isDisplay, int isEdit, LinearLayout llyt_name, LinearLayout llyt_glimei,
                                                  LinearLayout llyt_qty, LinearLayout llyt_price, RelativeLayout llyt_amount,
                                                  RelativeLayout llyt_bill, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
                                                  LinearLayout llyt_remark, TextView tv_assurance, EditText et_relevanceImei,
                                                  TextView tv_qty, EditText et_unitPrice, TextView tv_amount, EditText et_billId,
                                                  TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
        if (key.equals("25productFullName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_assurance.setEnabled(true);
                } else {
                    tv_assurance.setEnabled(false);
                }
            } else {
                llyt_name.setVisibility(View.GONE);
            }
        } else if (key.equals("25relevanceImei")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_relevanceImei.setEnabled(true);
                } else {
                    et_relevanceImei.setEnabled(false);
                }
            } else {
                llyt_glimei.setVisibility(View.GONE);
            }
        } else if (key.equals("25qty")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_qty.setEnabled(true);
                } else {
                    tv_qty.setEnabled(false);
                }
            } else {
                llyt_qty.setVisibility(View.GONE);
            }
        } else if (key.equals("25unitPrice")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_unitPrice.setEnabled(true);
                } else {
                    et_unitPrice.setEnabled(false);
                }
            } else {
                llyt_price.setVisibility(View.GONE);
            }
        } else if (key.equals("25amounts")) {
            // Amount is also a TextView. A read-only configuration disables it while its row stays
            // visible, and an isDisplay other than 1 hides llyt_amount.
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_amount.setEnabled(true);
                } else {
                    tv_amount.setEnabled(false);
                }
            } else {
                llyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("25keyPhone")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_billId.setEnabled(true);
                } else {
                    et_billId.setEnabled(false);
                }
            } else {
                llyt_bill.setVisibility(View.GONE);
            }
        } else if (key.equals("25salesName")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk1.setEnabled(true);
                } else {
                    tv_salesclerk1.setEnabled(false);
                }
            } else {
                llyt_salesclerk1.setVisibility(View.GONE);
            }
        } else if (key.equals("25salesName2")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    tv_salesclerk2.setEnabled(true);
                } else {
                    tv_salesclerk2.setEnabled(false);
                }
            } else {
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else if (key.equals("25remark")) {
            if (isDisplay == 1) {
                if (isEdit == 1) {
                    et_remark.setEnabled(true);
                } else {
                    et_remark.setEnabled(false);
                }
            } else {
                llyt_remark.setVisibility(View.GONE);
            }
        }
    }

}
