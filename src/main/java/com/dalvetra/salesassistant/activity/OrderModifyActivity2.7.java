/*
 * Builds and maintains the editable installment and insurance rows of an order being modified,
 * each row inflated from a layout and added to its own vertical container. Rows come either from a
 * picker screen's result Intent or, for installments, from a detail bean of the loaded order.
 * Every row's click handlers capture that row's view and look up its position with indexOfChild at
 * click time, then pass the position to the product pickers (request codes 30 and 40) or the
 * salesman and IMEI dialogs (codes 43 and 44). The product rows in llyt_products are the only
 * source for the IMEI list. Each add or remove ends with showSerialNumber, called with 2 for the
 * installment container and 3 for the insurance container.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpRelevanceImei;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 订单修改2.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

    private String id;

    /**
     * Holds one child view per insurance row; a row's position here is the index sent to pickers
     * and dialogs opened from it.
     */
    private LinearLayout llyt_assurances;

    /**
     * Holds one child view per installment row; positions shift when an earlier row is removed,
     * which is why handlers recompute them on each click.
     */
    private LinearLayout llyt_installments;

    /**
     * Product rows whose item_ordering_product_tv_imei text supplies the choices offered by
     * showRelevanceImei.
     */
    private LinearLayout llyt_products;

    private String productId;

    /**
     * Collects the ids of installment rows loaded from the existing order that the user removed.
     * Only rows built by addInstallmentViewItem2 set tv_id, so rows added from a picker never
     * contribute here.
     */
    private List<String> installmentDelLists = new ArrayList<>();


    /**
     * 添加一个分期购项
     *
     */
    private void addInstallmentViewItem(Intent data) {
        // A null Intent adds nothing. Only id, name and commission rate come from the extras;
        // amount, bill, remark and the second clerk keep the layout's defaults.
        if (data != null) {
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String commRate = data.getStringExtra("commRate");

            // Each call inflates a separate row, and the listeners below close over this
            // childView, so they always act on their own row.
            final View childView = View.inflate(OrderModifyActivity2.this, R.layout.item_ordering_installment, null);

            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            final TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            final TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            final TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);


            // The id sits in a separate view from the display name, so both can be read back from
            // the row independently.
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            tv_commRate.setText(commRate);

            // tv_id is never filled for a row created here, so deleting it only detaches the view
            // and leaves installmentDelLists unchanged.
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    showSerialNumber(2);
                }
            });

            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is taken when clicked, not when the row was added: with rows A, B,
                    // C, removing A makes C report 1 instead of 2.
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // Request code 30 marks an installment pick. The index extra lets the returned
                    // choice name the row it belongs to.
                    startActivityForResult(it, 30);
                }
            });

            // When the current user is a salesperson (isSales equals 1), the first clerk defaults
            // to that user, with the id in a separate field and the name in the visible one.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }

            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    // 43 identifies the installment container. The last argument picks the clerk
                    // slot: 1 for the first clerk, 2 for the second.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(43, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(43, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    // Uses the same code 43, so the chosen IMEI is routed back to an installment
                    // row, not an insurance row.
                    showRelevanceImei(43, index);
                }
            });

            // Appended last, so the new row's index equals the child count before this call.
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * 添加一个分期购项
     *
     */
    private void addInstallmentViewItem2(OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX) {
        // Rebuilds a row from a saved order detail. Unlike the Intent version, it also fills the
        // record id, linked IMEI, amount, bill, remark and both clerks, and it shows the
        // commission rate formatted with ArithUtils.format4 followed by a percent sign.
        if (addDetailsBeanX != null) {
            final View childView = View.inflate(OrderModifyActivity2.this, R.layout.item_ordering_installment, null);

            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            final TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            final TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            final EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            final EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);

            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            final TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);

            final TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_id);

            // The saved record id marks the row as existing, which the delete handler relies on.
            tv_id.setText(addDetailsBeanX.getId());
            tv_installmentId.setText(addDetailsBeanX.getProductId());
            tv_installment.setText(addDetailsBeanX.getProductFullName());
            tv_relevanceImei.setText(addDetailsBeanX.getRelevanceImei());
            // Concatenating with an empty string turns the amount into text for the EditText.
            et_amount.setText(addDetailsBeanX.getSettleAmounts() + "");
            et_ywBillId.setText(addDetailsBeanX.getKeyPhone());
            tv_commRate.setText(ArithUtils.format4(2, addDetailsBeanX.getCommRate()) + "%");
            tv_salesclerk1.setText(addDetailsBeanX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanX.getSalesId2());
            et_remark.setText(addDetailsBeanX.getRemark());

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    // The row is already detached, but tv_id is still readable through the
                    // captured reference. An empty id is skipped, so only rows with a saved id are
                    // recorded.
                    String id = tv_id.getText().toString();
                    if (!TextUtils.isEmpty(id)) {
                        installmentDelLists.add(id);
                    }
                    showSerialNumber(2);
                }
            });

            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 30);
                }
            });

            // This runs after the saved values are set, so for a salesperson the saved first clerk
            // (name and id) is replaced by the current user. The second clerk is kept.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }

            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(43, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(43, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    showRelevanceImei(43, index);
                }
            });

            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }



    /**
     * 显示关联的串号选择
     */
    private void showRelevanceImei(int code, int index) {
        // Gathers every non-empty IMEI from the product rows, in row order. With none, only a
        // toast appears and no dialog opens. Otherwise code and index go to the dialog, so its
        // choice can return to the right container and row.
        ArrayList<String> data = new ArrayList<>();

        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            // Assumes every child of llyt_products contains the item_ordering_product_tv_imei
            // view.
            TextView tv_relevanceImei = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_imei);
            String relevanceImei = tv_relevanceImei.getText().toString();
            if (!TextUtils.isEmpty(relevanceImei)) {
                data.add(relevanceImei);
            }
        }

        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
        } else {
            FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
            frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
        }
    }


    /**
     * 添加一个保险项
     *
     */
    private void addAssuranceViewItem(Intent data) {

        // A null Intent adds nothing. A missing retailDisplayTag reads as 0, so the second-amount
        // block shows only when the extra is exactly 1.
        if (data != null) {
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
            String policyProductId = data.getStringExtra("policyProductId");

            final View childView = View.inflate(OrderModifyActivity2.this, R.layout.item_ordering_assurance, null);

            final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);
            final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);

            final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            final LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
            final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);

            // The policy product id is kept in its own field of the row, separate from the product
            // id.
            tv_policyProductId.setText(policyProductId);

            tv_assuranceId.setText(productId);
            tv_assurance.setText(productFullName);
            // The member unit price seeds both the editable price and the amount display, so they
            // start equal, e.g. "99" in both. The cash price goes to the second amount field.
            et_unitPrice.setText(mbUnitPrice);
            tv_amount.setText(mbUnitPrice);

            et_amount2.setText(cashUnitPrice);
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }

            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing an insurance row records no id, unlike a loaded installment row.
                    llyt_assurances.removeView(childView);
                    showSerialNumber(3);
                }
            });

            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // Request code 40 marks an insurance pick, with the same index and whichHelp
                    // extras as the installment picker.
                    startActivityForResult(it, 40);
                }
            });

            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }

            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(44, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman =
                            FragmentHelpOrderSalesman.newInstance(44, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });

            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    // The same code 44 routes the chosen IMEI back to this insurance row.
                    showRelevanceImei(44, index);
                }
            });

            // These calls run after addView, so any pass over llyt_assurances inside them already
            // sees the new row.
            llyt_assurances.addView(childView);
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);
            calculatorTotalMoney();

            showSerialNumber(3);
        }
    }




}
