/*
 * Edits an existing retail order. OrderInfoTask fetches the bill named by billId from the
 * common/getBill endpoint and parses it into an OrderModify. On the UI thread it fills the member
 * header fields and rebuilds the product, combo, installment and insurance rows, then recalculates
 * the total. Insurance rows are inflated into llyt_assurances by addAssuranceViewItem2; deleting a
 * row records its server id in assuranceDelLists, and editing its price updates its amount and the
 * total. AllMenuTask loads the user's menu list to check for the collection permission, then opens
 * ReceiptMoneyUpdateActivity with the bill id and total and finishes this screen.
 */
package com.dalvetra.salesassistant.activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {
    /**
     * Shown with a leading "￥"; AllMenuTask strips that symbol before passing the text on as the
     * amount to collect.
     */
    private TextView tv_totalMoney;
    /**
     * Dismissed and set to null by AllMenuTask before it leaves the screen, so no dialog window is
     * left open on a finished activity.
     */
    private Dialog successDialog;

    /*会员信息*/
    private EditText et_memberPhone;/*会员手机号*/
    private EditText et_memberName;/*会员姓名*/
    private EditText et_phone;/*手机*/
    private TextView tv_card_typeId;/*证件类型id*/
    private TextView tv_card_type;/*证件类型*/
    private EditText et_idcard;/*证件号码*/
    private RadioButton rbtn_man;/*男*/
    private RadioButton rbtn_woman;/*女*/
    private TextView tv_birthday;/*生日*/
    private EditText et_card_no;/*卡号*/
    private TextView tv_current_points;/*当前积分*/
    private TextView tv_total_points;/*累计积分*/
    private EditText et_use_points;/*使用积分*/
    private EditText et_headRemark;/*总备注*/

    /**
     * When the loaded order has an empty product list, the view two levels above this checkbox is
     * made visible instead of adding rows.
     */
    private CheckBox cb_product;
    private LinearLayout llyt_assurances;/*保险*/
    /**
     * Holds the server ids of insurance rows the user deleted. A row whose id text is empty is
     * removed from the screen without being added here.
     */
    private List<String> assuranceDelLists = new ArrayList<>();
    private int sex = -1;/*-1没选中，1男生，0女生*/

    /**
     * id is set from the loaded head's id. billId must already be set before either task runs:
     * OrderInfoTask sends it as the bill to fetch, and AllMenuTask refuses to continue when it is
     * empty.
     */
    private String id, billId;
    /**
     * hasPermission is set to true in the background once any menu entry is named "收款", and the
     * shown code never resets it. isVerified becomes true after any successful menu request,
     * whatever the permission result.
     */
    private boolean hasPermission, isVerified;

    /**
     * A null bean adds nothing. Otherwise the method inflates a row, fills it from the bean, wires
     * its click handlers, appends it to llyt_assurances, and then attaches the price watcher and
     * refreshes the total and numbering.
     */
    private void addAssuranceViewItem2(OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX) {
        if (addDetailsBeanXXX != null) {
            final View childView = View.inflate(this, R.layout.item_ordering_assurance, null);
            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_del);/*删除按钮*/
            final TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);/*保险产品id*/
            final TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);/*保险产品*/
            final TextView tv_qty = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_qty);/*保险数量*/
            final EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);/*保险单价*/
            final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);/*保险金额*/
            final EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_bill);/*关键串码*/
            final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_assurance_tv_remark);/*备注*/
            final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);/*店员id1*/
            final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);/*店员id2*/
            final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);/*店员姓名1*/
            final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);/*店员姓名2*/
            final TextView tv_relevanceImei = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_glimei);/*关联imei*/
            final ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_assurance_ibtn_glimei);/*ibtn关联imei*/
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_id);/*id*/
            final EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);//结算金额
            final LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);//结算金额包裹的布局
            final TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);/*保险政策id*/
            // The id views store the policy, row, product and clerk ids inside the row itself,
            // next to the names that are displayed.
            tv_policyProductId.setText(addDetailsBeanXXX.getPolicyProductId());

            tv_id.setText(addDetailsBeanXXX.getId());
            tv_assuranceId.setText(addDetailsBeanXXX.getProductId());
            tv_assurance.setText(addDetailsBeanXXX.getProductFullName());
            tv_relevanceImei.setText(addDetailsBeanXXX.getRelevanceImei());
            // Appending "" turns the numeric getters into text, so a quantity of 1 is shown as
            // "1".
            tv_qty.setText(addDetailsBeanXXX.getQty() + "");
            // The price is filled before setAssuranceDataChangeListener attaches its watcher, so
            // loading does not trigger it; the loaded amount comes from getAmounts, not from price
            // times quantity.
            et_unitPrice.setText(addDetailsBeanXXX.getUnitPrice() + "");
            tv_amount.setText(addDetailsBeanXXX.getAmounts() + "");
            et_ywBillId.setText(addDetailsBeanXXX.getKeyPhone());
            tv_salesclerk1.setText(addDetailsBeanXXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXXX.getSalesId2());
            et_remark.setText(addDetailsBeanXXX.getRemark());
            et_amount2.setText(addDetailsBeanXXX.getSettleAmounts() + "");
            // Only a flag of exactly 1 shows the settlement amount field; any other value hides
            // it.
            int retailDisplayTag = addDetailsBeanXXX.getRetailDisplayTag();/*零售订单-结算金额标志，1是显示，0是不显示*/
            if (retailDisplayTag == 1) {
                llyt_amount2.setVisibility(View.VISIBLE);
            } else {
                llyt_amount2.setVisibility(View.GONE);
            }
            /*删除保险*/
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row leaves the container first, so calculatorTotalMoney and
                    // showSerialNumber both run after it is gone.
                    llyt_assurances.removeView(childView);
                    String id = tv_id.getText().toString();
                    if (!TextUtils.isEmpty(id)) {
                        assuranceDelLists.add(id);
                    }
                    calculatorTotalMoney();
                    showSerialNumber(3);/*保险code=3*/
                }
            });
            /*选择保险*/
            tv_assurance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time rather than when the row is created,
                    // because deleting an earlier row shifts the positions. It goes to
                    // AssuranceActivity together with request code 40.
                    int index = llyt_assurances.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity2.this, AssuranceActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 40);
                }
            });
            /*默认店员*/
            if (MainActivity.isSales == 1) {/*是否店员，1是，0否*/
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            /*选择店员*/
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    // The helper gets order type 44, the row index and slot 1; the clerk 2 handler
                    // below differs only in passing slot 2.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(44, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(44, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            /*关联imei*/
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_assurances.indexOfChild(childView);
                    // The row's current index is taken on each click, for the same reason as when
                    // choosing the insurance product.
                    showRelevanceImei(44/*归属订单类型，44零售订单*/, index);
                }
            });
            // The row is appended before the total is recalculated, so each loaded row is included
            // as soon as it is added.
            llyt_assurances.addView(childView);
            setAssuranceDataChangeListener(et_unitPrice, tv_amount);/*保险：单价，金额，数据监听*/
            calculatorTotalMoney();
            showSerialNumber(3);/*保险code=3*/
        }
    }

    /* 保险：单价，金额，数据监听*/
    private void setAssuranceDataChangeListener(final EditText et_unitPrice, final TextView tv_amount) {
        TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // An empty price sets the amount to "0.00". Partial input with a leading or
                // trailing dot, such as ".5" or "12.", is skipped, so the amount keeps its last
                // value until the number is complete.
                if (TextUtils.isEmpty(str)) {
                    tv_amount.setText("0.00");
                    calculatorTotalMoney();
                } else if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
                    /*输入未完成，不计算*/
                } else {/*保险：金额=单价*1*/
                    // The quantity is fixed at one here, so the amount is the typed price passed
                    // through ArithUtils.mul5 with "1".
                    tv_amount.setText(ArithUtils.mul5(str, "1"));
                    calculatorTotalMoney();
                }
            }
        };
        et_unitPrice.addTextChangedListener(watcher1);
    }

    /**
     * Loads one retail bill in the background and, on the UI thread, rebuilds the whole form from
     * it. The loading dialog is shown before the request and dismissed first thing afterwards.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private OrderModify orderModify;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request body is data holding the report code, billId and bill type
                // RETAIL_ORDER. It is wrapped as bizparams, next to sysparams (company code,
                // platform, token, user id), under requrl common/getBill.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billId", billId);
                obj1.put("billType", "RETAIL_ORDER");

                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                // Blocking call, made on the background thread. Any exception from the network or
                // from JSON parsing is caught below and returns false with mResultMsg still null.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                // Only a result code of 200 counts as success; any other code saves the server's
                // resultmsg for the error toast.
                if (json.getInt("resultcode") == 200) {
                    JSONObject object1 = json.getJSONObject("returndata");
                    JSONObject object2 = object1.getJSONObject("data");
                    if (object2 == null) return true;
                    orderModify = GsonUtils.gsonToBean(object2.toString(), OrderModify.class);
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // A successful call with no parsed order leaves the form unchanged and skips the
                // total calculation.
                if (orderModify != null) {
                    if (orderModify.getHead() != null) {/*头*/
                        OrderModify.HeadBean headBean = orderModify.getHead();
                        et_memberPhone.setText(headBean.getMobilePhone());/*会员手机号*/
                        et_memberName.setText(headBean.getName());/*会员姓名*/
                        et_phone.setText(headBean.getPhone());/*手机*/
                        tv_card_typeId.setText(headBean.getCardTypeId());/*证件类型Id*/
                        tv_card_type.setText(headBean.getCardTypeName());/*证件类型名称*/
                        et_idcard.setText(headBean.getIdcard());/*证件号码*/
                        // This local variable hides the sex field, so loading checks a radio
                        // button but never updates the field. A value other than 1 or 0 leaves
                        // both buttons unchecked.
                        Integer sex = headBean.getSex();
                        if (sex != null) {
                            if (sex == 1) {/*男*/
                                rbtn_man.setChecked(true);
                            } else if (sex == 0) {/*女*/
                                rbtn_woman.setChecked(true);
                            }
                        }
                        tv_birthday.setText(headBean.getBirthday());/*生日*/
                        et_card_no.setText(headBean.getCardNo());/*会员卡号*/
                        tv_current_points.setText(headBean.getCurrentPoints());/*当前积分*/
                        tv_total_points.setText(headBean.getTotalPoints());/*累计积分*/
                        et_use_points.setText(headBean.getConsumePoints());/*使用积分*/
                        et_headRemark.setText(headBean.getRemark());/*总备注*/
                        id = headBean.getId();/*零售订单id*/
                    }
                    OrderModify.ProductDetailsBean productDetails = orderModify.getProductDetails();/*货品明细*/
                    if (productDetails != null) {
                        // A non-empty product list adds one row per item through
                        // addProductViewItem; an empty one only reveals the view above cb_product.
                        if (productDetails.getAddDetails().size() != 0) {
                            //显示
                            List<OrderModify.ProductDetailsBean.AddDetailsBeanXX> addDetails = productDetails.getAddDetails();
                            for (OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX : addDetails) {
                                addProductViewItem(addDetailsBeanXX);
                            }
                        } else {
                            View view = (View) cb_product.getParent().getParent();
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    /*套餐*/
                    OrderModify.MbpackDetailsBean mbpackDetails = orderModify.getMbpackDetails();
                    if (mbpackDetails != null) {
                        if (mbpackDetails.getAddDetails().size() != 0) {
                            List<OrderModify.MbpackDetailsBean.AddDetailsBean> addDetails = mbpackDetails.getAddDetails();
                            for (OrderModify.MbpackDetailsBean.AddDetailsBean addDetailsBean : addDetails) {
                                // Combo, installment and insurance rows are added in this order,
                                // one per item in each list.
                                addComboViewItem2(addDetailsBean);
                            }
                        }
                    }
                    /*分期*/
                    OrderModify.StageDetailsBean stageDetails = orderModify.getStageDetails();
                    if (stageDetails != null) {
                        if (stageDetails.getAddDetails().size() != 0) {
                            List<OrderModify.StageDetailsBean.AddDetailsBeanX> addDetails = stageDetails.getAddDetails();
                            for (OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX : addDetails) {
                                addInstallmentViewItem2(addDetailsBeanX);
                            }
                        }
                    }
                    /*保险*/
                    OrderModify.AssuranceDetailsBean assuranceDetails = orderModify.getAssuranceDetails();
                    if (assuranceDetails != null) {
                        if (assuranceDetails.getAddDetails().size() != 0) {
                            List<OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX> addDetails = assuranceDetails.getAddDetails();
                            for (OrderModify.AssuranceDetailsBean.AddDetailsBeanXXX addDetailsBeanXXX : addDetails) {
                                addAssuranceViewItem2(addDetailsBeanXXX);
                            }
                        }
                    }
                    // Each insurance row already recalculated the total as it was added; this call
                    // runs once after all sections are built, including orders that have no
                    // insurance rows.
                    calculatorTotalMoney();
                }
            } else {
                // Without a server message (an exception or a missing resultmsg), a short generic
                // error toast is shown; otherwise the server's text is shown for longer.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Checks whether the current user may collect payment, then hands the bill over to the receipt
     * screen. It posts user/getMenuList with an empty data object and the same sysparams envelope
     * as OrderInfoTask.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", new JSONObject());

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "user/getMenuList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject object1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = object1.getJSONArray("data");
                    // Every menu entry is scanned; a single entry named "收款" is enough to grant
                    // the permission.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object2 = jsonArray.getJSONObject(i);
                        String menuName = object2.getString("menuName");
                        if ("收款".equals(menuName)) {/*收款权限*/
                            hasPermission = true;
                        }
                    }
                    // Success means only that the request worked; onPostExecute judges the
                    // permission separately through hasPermission.
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                isVerified = true;
                if (hasPermission) {/*收款权限*/
                    // With an empty billId a toast is shown and the user stays on this screen.
                    if (TextUtils.isEmpty(billId)) {
                        Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                    } else {
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.dismiss();
                            successDialog = null;
                        }
                        // Removes the currency symbol, so "￥128.00" is sent as "128.00".
                        String amounts = tv_totalMoney.getText().toString().replace("￥", "");
                        Intent it = new Intent(OrderModifyActivity2.this, ReceiptMoneyUpdateActivity.class);
                        it.putExtra("isFromOrder", true);
                        it.putExtra("billId", billId);
                        it.putExtra("amounts", amounts);
                        startActivity(it);
                        // This screen is finished after the receipt screen starts, so pressing
                        // back does not return to the edited order.
                        finish();
                    }
                } else {
                    // A successful request without the permission only shows a toast; the user
                    // stays on this screen.
                    Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Request failures are reported the same way as in OrderInfoTask.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
