/*
 * Handles every tap on the retail order-entry screen through one click handler. Each tap either
 * finishes the screen, opens a ClearDialog, shows a picker fragment, or starts a sub-screen for a
 * result, and every sub-screen has its own request code (50, 70, 30, 40, 99, 80). The dialog's
 * answer comes back through the OnExecuteListener callback. The fields datePickerDialog, calendar,
 * cb_product and cb_company are read here without null checks, so they must be set before any
 * click arrives.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleWay;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The number passed to ClearDialog.newInstance tells the listener callback which action was
 * confirmed: 1 clears the customer, 2 clears the products and 3 submits the order.
 */
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    private DatePickerDialog datePickerDialog;
    private CheckBox  cb_product, cb_company;
    private Calendar calendar;
    private Intent it;
    /**
     * Handed to the attachment screen under the key "uris" each time it is opened, as a parcelable
     * list.
     */
    private ArrayList<FileUri> uris;
    /**
     * Created on the first company tap and then kept, so later taps show the same fragment
     * instance.
     */
    private FragmentHelpCompany fragmentHelpCompany;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;
            case R.id.ordering_tv_clear://清空客户信息
                ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息", "确定要清空客户信息吗？");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                break;
            case R.id.ordering_tv_vip://会员身份验证
                Intent it2 = new Intent(this, HelpVipActivity.class);
                it2.putExtra("menuName", "零售开单-");
                // Request code 50 marks the member-verification result, and "menuName" carries the
                // same prefix that the other sub-screens get.
                startActivityForResult(it2, 50);
                break;
            case R.id.ordering_tv_vip_register://会员注册
                // When MainActivity.isSystem is 1, registration opens at once; otherwise the right
                // to open it comes from the menu JSON stored under "menu" in SPUtils.
                if (1 == MainActivity.isSystem) {
                    Intent it1 = new Intent(OrderingActivity.this, VipRegisterActivity.class);
                    it1.putExtra("fromOrdering", true);
                    startActivityForResult(it1, 70);
                } else {
                    String menu = (String) SPUtils.get(this, "menu", "");
                    if (!TextUtils.isEmpty(menu)) {
                        //是否有会员注册权限
                        boolean isHasRegister = false;
                        // If the stored list holds an entry named "会员", the loop sets the flag and
                        // stops; a list without that name leaves it false and the no-access toast
                        // is shown.
                        List<Menu> menus = GsonUtils.gsonToList(menu, Menu.class);
                        for (Menu menu1 : menus) {
                            if ("会员".equals(menu1.getMenuName())) {
                                isHasRegister = true;
                                break;
                            }
                        }
                        if (!isHasRegister) {
                            Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent it1 = new Intent(OrderingActivity.this, VipRegisterActivity.class);
                        it1.putExtra("fromOrdering", true);
                        startActivityForResult(it1, 70);
                    } else {
                        // An empty or missing stored menu string is treated the same as lacking
                        // the permission.
                        Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.ordering_tv_birthday:
                //生日选择
                datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;
            case R.id.ordering_tv_card_type://选择证件类型
                FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
                fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ordering_tv_retail_way://销售方式
                FragmentHelpSaleWay fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
                fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");
                break;
            case R.id.ordering_cb_combos://套餐
                addComboViewItem2();
                break;
            case R.id.ordering_cb_installment://分期
                Intent it = new Intent(this, InstallmentActivity.class);
                it.putExtra("menuName", "零售开单-");
                startActivityForResult(it, 30);
                break;
            case R.id.ordering_cb_assurance://保障
                Intent it1 = new Intent(this, AssuranceActivity.class);
                it1.putExtra("menuName", "零售开单-");
                startActivityForResult(it1, 40);
                break;
            case R.id.ordering_cb_product://商品
                addProductViewItem(v);
                ((View) cb_product.getParent().getParent()).setVisibility(View.GONE);
                break;
            case R.id.ordering_cb_attach://上传附件
                Intent attachIntent = new Intent(this, AttachmentUploadActivity.class);
                attachIntent.putParcelableArrayListExtra("uris", uris);
                startActivityForResult(attachIntent, 99);
                break;
            case R.id.item_ordering_product_tv_add://添加商品
                addProductViewItem(v);
                break;
            case R.id.item_ordering_product_tv_clear://清空商品
                ClearDialog clearDialog1 = ClearDialog.newInstance(2, "清空商品信息", "确认要清空全部商品信息吗？");
                clearDialog1.show(getSupportFragmentManager(), "ExecuteDialog");
                break;
            case R.id.ordering_btn_commit://提交按钮
                // Missing required data stops the submit before the confirmation dialog appears.
                if (hasEmptyData()) {
                    return;
                }
                ClearDialog clearDialog2 = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认下单吗？");
                // The button texts are changed only for this submit dialog; the clear dialogs keep
                // their defaults.
                clearDialog2.setNegativeButtonText("返回修改");
                clearDialog2.setPositiveButtonText("确认订单");
                clearDialog2.show(getSupportFragmentManager(), "ExecuteDialog");
                break;
            case R.id.ordering_tv_job_number://工号
                Intent intent = new Intent(this, MVNOJobNumberActivity.class);
                intent.putExtra("menuName", "零售开单-");
                startActivityForResult(intent, 80);
                break;
            default:
                // cb_company's id is not one of the case constants, so it is matched here by
                // comparing ids at run time.
                if (v.getId() == cb_company.getId()) {
                    //跳转公司帮助列表
                    if (null == fragmentHelpCompany) {
                        fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                    }
                    fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                }
        }
    }

}
