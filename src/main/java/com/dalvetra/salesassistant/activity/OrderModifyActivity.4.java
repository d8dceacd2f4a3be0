/*
 * Builds and maintains the editable product rows of an order-modification screen and keeps the
 * order total in step with them. addProductViewItem inflates one row and applies the field
 * configuration to it. When the row comes from an existing detail, it also pre-fills the row from
 * that detail. It then wires pickers, IMEI lookup and scanning, and deletion.
 * setProductDataChangeListener recomputes the row amount as price times quantity.
 * calculatorTotalMoney then sums every product, combo and assurance row into the total. Each row
 * is identified by its current child index in llyt_products, looked up at click time, so requests
 * started from a row still point at the right row after earlier rows are deleted.
 */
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
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpProductMark;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows' add and clear labels register the activity itself as their click listener, so their
 * handling lives in the activity's onClick rather than in the row.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /**
     * Only its grandparent view is used here. That view is made visible again when the last
     * product row is deleted.
     */
    private CheckBox cb_product;
    /**
     * Holds one inflated row per product line. A row's position in this container is the index
     * passed to pickers, the scanner and the IMEI task.
     */
    private LinearLayout llyt_products;
    /**
     * Combo rows are only read here, through their amount1 field, when totals are summed.
     */
    private LinearLayout llyt_combos;
    /**
     * Assurance rows are only read here, through their amount field, when totals are summed.
     */
    private LinearLayout llyt_assurances;
    /**
     * Shows the grand total of products, combos and assurances, prefixed with a full-width yen
     * sign.
     */
    private TextView tv_totalMoney;

    /**
     * Passed to the product picker so the picker can scope its search.
     */
    private String companyId;
    /**
     * Together with productId, pre-fills the first row's product. This happens only when both
     * values are non-empty.
     */
    private String fullName;
    private String productId;
    private String id;

    /**
     * Collects the detail ids of rows that were loaded from the existing order and then deleted.
     * New rows have an empty id and are never added. Each row can be deleted only once, because
     * its view is removed.
     */
    private List<String> productDelLists = new ArrayList<>();

    /**
     * Field-name to display/edit configuration. When it is null or empty, rows keep the visibility
     * and editability from their layout.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    /**
     * Adds one product row to llyt_products. A null argument gives a blank row, and a non-null one
     * fills the row from an existing detail. Listeners are attached only after the pre-fill, so
     * the setText calls during pre-fill trigger none of the IMEI or amount watchers.
     */
    private void addProductViewItem(final OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX) {

        // Inflated with no parent. It receives its layout params when added to llyt_products near
        // the end of this method.
        final View childView = View.inflate(this, R.layout.item_ordering_product, null);

        final TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);//增加商品
        final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);//清空
        final TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);//删除

        final TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);//仓库
        // Holds the warehouse id paired with the name shown in tv_warehouse. The product and
        // salesclerk id views below follow the same name/id pairing.
        final TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);

        final TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);//商品名称
        final TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
        final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);//商品总价格

        final EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);
        final EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);//价格
        final EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);//数量

        final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
        final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
        final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);//业务员
        final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);//业务员

        final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);//备注
        final ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);//数量-
        final ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);//数量+

        final ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);//扫描IMEI

        // Non-empty only for rows loaded from an existing detail. The delete handler relies on
        // this to decide whether to record a removal.
        final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_product_tv_id);//原有明细id

        final LinearLayout rlyt_imei = (LinearLayout) childView.findViewById(R.id.item_ordering_product_rlyt_imei);
        final LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_product);
        final RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_qty);
        final RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_ordering_product_rlyt_price);
        final LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_amount);
        final LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);
        final LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
        final LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
        final LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_remark);
        final LinearLayout llyt_mark = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_mark);
        final TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
        final LinearLayout llyt_imeiStatus = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_imei_status);
        final TextView tv_imeiStatus = (TextView) childView.findViewById(R.id.item_ordering_product_tv_imei_status);

        // Each configured field is applied to this row once, with its display tag and edit tag.
        // HashMap order is unspecified, so the result must not depend on which field is applied
        // first.
        if (listConfigs != null && !listConfigs.isEmpty()) {
            for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                String name = entry.getKey();
                BillFieldConfig config = entry.getValue();
                int is_display = config.getDisplayTag();
                int fettle = config.getEditTag();//editable

                setProductVisibleAndEditStatus(name, is_display, fettle, rlyt_imei, llyt_product, rlyt_qty, rlyt_price
                        , llyt_amount, llyt_warehouse, llyt_warehouse, llyt_salesclerk1, llyt_salesclerk2
                        , llyt_remark, et_imei, ibtn_scan, tv_product, et_qty, ibtn_add, ibtn_sub, et_price
                        , tv_amount, tv_warehouse, tv_salesclerk1, tv_salesclerk2, et_remark, tv_mark, llyt_mark, tv_imeiStatus, llyt_imeiStatus);
            }

        }

        //初始化订单数据
        if (addDetailsBeanXX != null) {
            // The IMEI is written first. For items without an IMEI count it is cleared again
            // below.
            String imei = addDetailsBeanXX.getImei();
            et_imei.setText(imei);
            // A non-zero IMEI count means the line is tracked by IMEI, so the product and the
            // quantity are locked at their loaded values and the +/- buttons are hidden.
            if (addDetailsBeanXX.getImeiCount() != 0) {
                tv_product.setEnabled(false);
                et_qty.setEnabled(false);
                ibtn_add.setVisibility(View.GONE);
                ibtn_sub.setVisibility(View.GONE);
            } else {
                //无IMEI，禁止输入IMEI
                et_imei.setEnabled(false);
                et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                et_imei.setText(null);
                ibtn_scan.setVisibility(View.INVISIBLE);
            }
            tv_id.setText(addDetailsBeanXX.getId());
            tv_product.setText(addDetailsBeanXX.getProductFullName());
            tv_productId.setText(addDetailsBeanXX.getProductId());
            // Quantity, price and amount are copied as stored. No watcher exists yet, so the
            // amount is not recomputed from price and quantity here.
            et_qty.setText("" + addDetailsBeanXX.getQty());
            et_price.setText("" + addDetailsBeanXX.getUnitPrice());
            tv_amount.setText("" + addDetailsBeanXX.getAmounts());

            tv_warehouse.setText(addDetailsBeanXX.getWarehouseName());
            tv_warehouseId.setText(addDetailsBeanXX.getWarehouseId());
            tv_salesclerk1.setText(addDetailsBeanXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXX.getSalesId2());
            et_remark.setText(addDetailsBeanXX.getRemark());
            // intValue() unboxes the mark, so a detail with a null product mark would throw here.
            tv_mark.setText(BaseTools.getStringProductMark(addDetailsBeanXX.getProductMark().intValue()));
            tv_imeiStatus.setText(addDetailsBeanXX.getImeiStatusName());
        }

        // The row is the first one when the container is still empty. Only the first row shows the
        // clear label, while every row keeps the add label wired.
        if (llyt_products.getChildCount() == 0) {
            tv_clear.setVisibility(View.VISIBLE);
            tv_add.setOnClickListener(this);
            tv_clear.setOnClickListener(this);

            // Pre-selecting a product from the activity's fields applies only to the first row,
            // and after any detail data. It therefore overrides a loaded product in that row.
            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
                tv_product.setText(fullName);
                tv_productId.setText(productId);
            }

        } else {
            tv_add.setOnClickListener(this);
            tv_clear.setVisibility(View.GONE);
        }

        // Removing a row records its detail id and releases its IMEI. It then updates the header
        // view or promotes the new first row, and finally refreshes the total and the row
        // numbering.
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //获取需要删除项序号
                final int index = llyt_products.indexOfChild(childView);

                //不为空，表示原有的数据 拼接要删除的id
                String id = tv_id.getText().toString();
                // Only rows that came from the existing order have an id worth reporting as
                // deleted.
                if (!TextUtils.isEmpty(id)) {
                    productDelLists.add(id);
                }

                //清除关联 IMEI
                String imeiOfIndex = et_imei.getText().toString().replace(" ", "").trim();
                // Passes the row's IMEI with all spaces removed, together with the fixed first
                // argument 0.
                clearRelevanceImei(0, imeiOfIndex);

                llyt_products.removeView(childView);
                // With no rows left, the main product view (the checkbox's grandparent) is shown
                // again. If the first row was removed, the new first row takes over the clear and
                // add labels that only the first row carries.
                if (llyt_products.getChildCount() == 0) {
                    //让商品主视图可见
                    View view = (View) cb_product.getParent().getParent();
                    view.setVisibility(View.VISIBLE);
                } else if (index == 0) {
                    View childView = llyt_products.getChildAt(0);
                    TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
                    TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
                    tv_clear.setVisibility(View.VISIBLE);
                    tv_add.setVisibility(View.VISIBLE);
                    tv_add.setOnClickListener(OrderModifyActivity.this);
                    tv_clear.setOnClickListener(OrderModifyActivity.this);
                }

                // Runs after removeView, so the deleted row's amount no longer counts toward the
                // total.
                calculatorTotalMoney();

                showSerialNumber(0);

            }
        });

        //输入IMEI
        et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts only to the search action or IME_NULL together with a key event. Pressing
                // Enter, for example, delivers ACTION_DOWN and then ACTION_UP. The down event is
                // consumed by the default branch, and the up event starts the lookup when the
                // field has text.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null) {
                        switch (event.getAction()) {
                            // 当用户按下enter键并抬起时执行
                            case KeyEvent.ACTION_UP:
                                String imei = et_imei.getText().toString();
                                // If the field is empty on key-up, the switch breaks and the
                                // method returns false, so the event is not consumed.
                                if (!TextUtils.isEmpty(imei)) {

                                    //隐藏软键盘
                                    BaseTools.toggleSoftInput(OrderModifyActivity.this.getApplicationContext());

                                    if (!TextUtils.isEmpty(imei)) {
                                        //获取当前下标
                                        final int index = llyt_products.indexOfChild(childView);
                                        //查询
                                        new FuzzyMatchingIMEITask(index).execute(imei);
                                    }
                                    return true;
                                }
                                break;

                            default:
                                return true;
                        }
                    }
                }
                return false;
            }
        });

        //IMEI 改变数量可用
        et_imei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String imei = s.toString();

                // Typing an IMEI locks the quantity without changing its value. For example,
                // "1234" keeps the +/- buttons and an editable quantity, while "12345" hides them
                // and disables the field. Clearing the text unlocks it again.
                if (TextUtils.isEmpty(imei)) {
                    ibtn_add.setVisibility(View.VISIBLE);
                    ibtn_sub.setVisibility(View.VISIBLE);
                    et_qty.setEnabled(true);
                } else {
                    if (imei.length() >= 5) {//最小位数 是5位
                        ibtn_add.setVisibility(View.GONE);
                        ibtn_sub.setVisibility(View.GONE);
                        et_qty.setEnabled(false);
                    } else {//小于5 显示加减按钮
                        ibtn_add.setVisibility(View.VISIBLE);
                        ibtn_sub.setVisibility(View.VISIBLE);
                        et_qty.setEnabled(true);
                    }

                }

            }
        });

        //相机扫描
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                //判断是否有权限
                boolean permission = PermissionUtils.checkOpenCameraPermission(OrderModifyActivity.this);
                // When the camera permission is missing, the row index is used as the request code
                // of the permission request, so the grant can be tied back to this row.
                if (!permission) {
                    PermissionUtils.requestPermissions(OrderModifyActivity.this, new String[]{Manifest.permission.CAMERA}, index);
                } else {
                    Intent it = new Intent(OrderModifyActivity.this, CaptureActivity.class);
                    it.putExtra("index", index);
                    // Request code 60 marks a scan. The row index travels in the "index" extra.
                    OrderModifyActivity.this.startActivityForResult(it, 60);
                }
            }
        });

        //选择商品
        tv_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);

                Intent it = new Intent(OrderModifyActivity.this, ProductHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                it.putExtra("companyId", companyId);
                // Product and warehouse pickers both use request code 10. They differ in the
                // whichHelp extra: 1 for products, 2 for warehouses.
                OrderModifyActivity.this.startActivityForResult(it, 10);
            }
        });

        //选择仓库
        tv_warehouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);

                Intent it = new Intent(OrderModifyActivity.this, WarehouseHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 2);
                it.putExtra("operaType", "1");
                OrderModifyActivity.this.startActivityForResult(it, 10);
            }
        });

        //默认当前登录的业务员
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        //选择业务员1
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                // The last argument selects which salesclerk slot of this row the choice fills: 1
                // here, 2 in the next handler.
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(41, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }

        });

        //选择业务员2
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(41, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }

        });

        //选择商品状态
        tv_mark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //获取当前下标
                final int index = llyt_products.indexOfChild(childView);
                // Opens the product-mark picker for this row. The chosen mark belongs in tv_mark.
                FragmentHelpProductMark fragmentHelpProductMark = FragmentHelpProductMark.newInstance(66, index);
                fragmentHelpProductMark.show(getSupportFragmentManager(), "HelpDialog");
            }

        });

        // The row is added before the amount listeners and before renumbering, so both can find it
        // among the container's children.
        llyt_products.addView(childView);

        // Attached last, so nothing set during pre-fill triggers an amount recalculation.
        setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);

        showSerialNumber(0);

    }

    /**
     * 监听价格 和 数量 增加删除
     */
    private void setProductDataChangeListener(final EditText et_price
            , final ImageButton ibtn_sub
            , final ImageButton ibtn_add
            , final EditText et_qty, final TextView tv_amount) {

        // Recomputes the row amount whenever the quantity text changes. A lone "-" is let through
        // untouched so that a negative number can be typed. An empty price counts as 0.00. An
        // invalid price shows a toast and clears the price field. Integer.parseInt requires the
        // quantity to be a whole number.
        final TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {

                    if (str.charAt(0) == '-' && str.length() == 1) {

                    } else {
                        String unitPrice = et_price.getText().toString();
                        if (TextUtils.isEmpty(unitPrice)) unitPrice = "0.00";
                        if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                            BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", 0);
                            // Clearing the price fires the price watcher with empty text, which
                            // does nothing. The amount therefore keeps its previous value until a
                            // valid price is entered.
                            et_price.setText(null);
                        } else {
                            //设置此产品总价格
                            int count = Integer.parseInt(str);
                            // The line amount is price times count as computed by mul5. For
                            // example, 12.50 and 3 give 37.5 before mul5's formatting.
                            tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                            //修改商品总价格
                            calculatorTotalMoney();
                        }
                    }
                }
            }
        };
        et_qty.addTextChangedListener(watcher1);

        //减
        ibtn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果不移除，会重复计算。
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                // An empty quantity counts as 0.
                if (TextUtils.isEmpty(amount)) amount = "0";

                int count = Integer.parseInt(amount);
                // The count is not clamped, so 0 becomes -1 and the line amount turns negative.
                count--;

                et_qty.setText("" + count);
                //恢复监听
                et_qty.addTextChangedListener(watcher1);

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) unitPrice = "0.00";
                if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                    BaseTools.showToast(OrderModifyActivity.this.getApplicationContext(), "输入单价格式错误，请重输！", 0);
                    et_price.setText(null);
                } else {
                    //设置此产品总价格
                    tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                    //修改商品总价格
                    calculatorTotalMoney();

                }
            }
        });

        //加
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果不移除，会重复计算。
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount)) amount = "0";

                int count = Integer.parseInt(amount);
                // Same sequence as the minus button, with the count moving up by one. For example,
                // 2 becomes 3.
                count++;

                et_qty.setText("" + count);
                //恢复监听
                et_qty.addTextChangedListener(watcher1);

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) unitPrice = "0.00";
                if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                    BaseTools.showToast(OrderModifyActivity.this.getApplicationContext(), "输入单价格式错误，请重输！", 0);
                    et_price.setText(null);
                } else {
                    //设置此产品总价格
                    tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                    //修改商品总价格
                    calculatorTotalMoney();
                }


            }
        });

        //价格变动，更新此产品总价格
        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {

                    // Unlike the quantity path, an invalid price is ignored silently here: no
                    // toast, and the field is not cleared. An empty quantity counts as 0, so the
                    // amount becomes zero.
                    if (ArithUtils.isPriceFormatCorrect(str)) {

                        String qtyStr = et_qty.getText().toString();
                        if (TextUtils.isEmpty(qtyStr)) qtyStr = "0";

                        //设置此产品总价格
                        tv_amount.setText(ArithUtils.mul5(str, qtyStr));
                        //修改商品总价格
                        calculatorTotalMoney();
                    }

                }
            }
        });

    }

    /**
     * 合计所有价格
     */
    private void calculatorTotalMoney() {

        // Starts from 0.00 and adds every row's amount through add2. Empty amount fields count as
        // 0.00, so blank rows do not break the sum.
        String sum = "0.00";

        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            String curr = tv_itemTotalMoney.getText().toString();
            if (TextUtils.isEmpty(curr)) curr = "0.00";
            sum = ArithUtils.add2(sum, curr);
        }

        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View childView = llyt_combos.getChildAt(i);
            // Combo rows contribute the value of their editable amount1 field, not a computed
            // amount.
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            String currCombos = et_amount1.getText().toString();
            if (TextUtils.isEmpty(currCombos)) currCombos = "0.00";
            sum = ArithUtils.add2(sum, currCombos);
        }

        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View childView = llyt_assurances.getChildAt(i);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            String currAssurances = tv_amount.getText().toString();
            if (TextUtils.isEmpty(currAssurances)) currAssurances = "0.00";
            sum = ArithUtils.add2(sum, currAssurances);
        }

        // format3 is given the pattern "0.00" and the sum, and the result follows the full-width
        // yen sign.
        tv_totalMoney.setText("\uffe5" + ArithUtils.format3("0.00", sum));
    }

}
