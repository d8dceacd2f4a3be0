/*
 * Edits an existing order's product rows, built as inflated child views inside llyt_products, with
 * combos, installments and assurances held in sibling containers. addProductViewItem builds one
 * row, fills it from a loaded order detail when one is given, and wires its delete, IMEI, scan,
 * picker and salesclerk controls. setProductDataChangeListener links quantity and price to the row
 * amount, and every change ends in calculatorTotalMoney, which re-sums all containers into the
 * total. Deleting a row records its id, clears combo, installment and assurance links to its IMEI,
 * restores first-row controls on the new first row, then recomputes the total and renumbers the
 * rows.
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
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is passed as the click listener for the add and clear buttons of whichever
 * product row is currently first. All row state lives in the views, not in Java collections, so
 * rows are found by position in their container.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {
    /**
     * Never read in the shown code; the delete handler declares a local id that hides this field.
     */
    private String id;
    /**
     * Only used to prefill the first product row, and only when both productId and fullName are
     * non-empty.
     */
    private String productId;
    private String fullName;

    private LinearLayout llyt_products;
    private TextView tv_totalMoney;

    private CheckBox cb_product;

    /**
     * Gets the tv_id text of each deleted product row. tv_id is only set from a loaded detail, so
     * rows added blank contribute nothing.
     */
    private List<String> productDelLists = new ArrayList<>();
    private LinearLayout llyt_combos;
    private LinearLayout llyt_installments;
    private LinearLayout llyt_assurances;

    /**
     * 添加商品
     */
    private void addProductViewItem(final OrderModify.ProductDetailsBean.AddDetailsBeanXX addDetailsBeanXX) {

        // A null addDetailsBeanXX yields a blank row; otherwise the row mirrors an existing order
        // detail. The row is not attached until near the end, so every getChildCount call before
        // that still counts only the earlier rows.
        final View childView = View.inflate(this, R.layout.item_ordering_product2, null);
        final TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
        final TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
        final TextView tv_del = (TextView) childView.findViewById(R.id.item_ordering_product_tv_del);
        final TextView tv_warehouse = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse);
        final TextView tv_warehouseId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
        final TextView tv_product = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product);
        final TextView tv_productId = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_id);
        final TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
        final EditText et_imei = (EditText) childView.findViewById(R.id.item_ordering_product_tv_imei);

        final EditText et_price = (EditText) childView.findViewById(R.id.item_ordering_product_et_price);
        final EditText et_qty = (EditText) childView.findViewById(R.id.item_ordering_product_et_qty);

        final TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
        final TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
        final TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk1);
        final TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_product_tv_salesclerk2);

        final LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
        final LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);
        final LinearLayout llyt_warehouse = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_warehouse);

        final EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_product_et_remark);

        final ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_sub);
        final ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_add);
        final ImageButton ibtn_scan = (ImageButton) childView.findViewById(R.id.item_ordering_product_ibtn_scan);
        final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_product_tv_id);

        if (addDetailsBeanXX != null) {
            String imei = addDetailsBeanXX.getImei();
            // The IMEI and quantity text are set here, before the IMEI watcher and the quantity
            // watcher are attached further down. So loading does not toggle the plus and minus
            // buttons, and the loaded amount is shown as it was rather than recomputed.
            et_imei.setText(imei);
            int isClearStandardProduct = addDetailsBeanXX.getImeiCount();// 是否允许清空标准商品 0 允许，非 0 不允许
            // A non-zero ImeiCount locks product and quantity and hides the plus and minus
            // buttons. Zero blocks IMEI entry instead: the IMEI just set is wiped, a hint is
            // shown, and the scan button is made INVISIBLE, which keeps its layout space.
            if (isClearStandardProduct != 0) {// ImeiCount = 0 允许清空标准商品   ImeiCount != 0 不允许
                tv_product.setEnabled(false);
                et_qty.setEnabled(false);
                ibtn_add.setVisibility(View.GONE);
                ibtn_sub.setVisibility(View.GONE);
            } else {
                et_imei.setEnabled(false);
                et_imei.setHint(getString(R.string.hint_forbid_input_imei));
                et_imei.setText(null);
                ibtn_scan.setVisibility(View.INVISIBLE);
            }
            tv_id.setText(addDetailsBeanXX.getId());
            tv_product.setText(addDetailsBeanXX.getProductFullName());
            tv_productId.setText(addDetailsBeanXX.getProductId());
            // Quantity, price and amount are turned into text by string concatenation, so they
            // show in Java's default number format.
            et_qty.setText(addDetailsBeanXX.getQty() + "");
            et_price.setText(addDetailsBeanXX.getUnitPrice() + "");
            tv_amount.setText(addDetailsBeanXX.getAmounts() + "");
            tv_warehouse.setText(addDetailsBeanXX.getWarehouseName());
            tv_warehouseId.setText(addDetailsBeanXX.getWarehouseId());
            tv_salesclerk1.setText(addDetailsBeanXX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanXX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanXX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanXX.getSalesId2());
            et_remark.setText(addDetailsBeanXX.getRemark());
        }


        // The old-ERP mode hides the warehouse picker on every row.
        if (BaseTools.isOldErp()) {
            llyt_warehouse.setVisibility(View.GONE);
        }

        // The count is taken before this row is added, so zero means the row will be at position
        // 0. Only that row shows the clear button and listens for clear.
        if (llyt_products.getChildCount() == 0) {// 还没有子项
            //第一个添加子项
            tv_clear.setVisibility(View.VISIBLE);
            tv_add.setOnClickListener(this);
            tv_clear.setOnClickListener(this);

            //赋值
            if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(fullName)) {
                tv_product.setText(fullName);
                tv_productId.setText(productId);
            }

            // In old-ERP mode only the first row shows the first salesclerk field; later rows hide
            // both salesclerk fields.
            if (BaseTools.isOldErp()) {
                llyt_salesclerk1.setVisibility(View.VISIBLE);
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        } else {
            //其他依次添加子项

            tv_add.setOnClickListener(this);
            tv_clear.setVisibility(View.GONE);

            if (BaseTools.isOldErp()) {
                llyt_salesclerk1.setVisibility(View.GONE);
                llyt_salesclerk2.setVisibility(View.GONE);
            }
        }

        // 删除子项
        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read before the view is removed, so the handler can still tell
                // whether the first row was deleted.
                int indexOfChild = llyt_products.indexOfChild(childView);

                // The local id hides the field of the same name; only rows with a non-empty tv_id
                // are queued for deletion.
                String id = tv_id.getText().toString();
                if (!TextUtils.isEmpty(id)) {
                    productDelLists.add(id);
                }
                // Spaces are stripped so the value matches the stored links exactly. An empty IMEI
                // makes clearRelevanceImei clear nothing.
                String imeiOfIndex = et_imei.getText().toString().replace(" ", "").trim();
                clearRelevanceImei(0, imeiOfIndex);

                llyt_products.removeView(childView);
                // 判断商品列表子项是否为0
                if (llyt_products.getChildCount() == 0) {
                    // When the last row is gone, the grandparent of cb_product is shown again.
                    View view = (View) cb_product.getParent().getParent();
                    view.setVisibility(View.VISIBLE);
                } else {
                    // Removing row 0 promotes the next row. It gets the first-row setup again:
                    // clear and add buttons visible and bound to the activity, and in old-ERP mode
                    // the first salesclerk field shown.
                    if (indexOfChild == 0) {
                        View childView = llyt_products.getChildAt(0);
                        TextView tv_add = (TextView) childView.findViewById(R.id.item_ordering_product_tv_add);
                        TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_product_tv_clear);
                        tv_clear.setVisibility(View.VISIBLE);
                        tv_add.setVisibility(View.VISIBLE);
                        tv_add.setOnClickListener(OrderModifyActivity2.this);
                        tv_clear.setOnClickListener(OrderModifyActivity2.this);

                        LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk1);
                        LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_product_llyt_salesclerk2);

                        if (BaseTools.isOldErp()) {
                            llyt_salesclerk1.setVisibility(View.VISIBLE);
                            llyt_salesclerk2.setVisibility(View.GONE);
                        }

                    }
                }

                // The total is recomputed and the rows renumbered because both depend on the rows
                // that remain. For example, deleting #2 of three turns the old #3 into #2.
                calculatorTotalMoney();
                showSerialNumber(0);
            }
        });

        // 键盘点击搜索
        et_imei.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Handles the action id compared against R.id.search, or IME_NULL from a hardware
                // enter key. Empty input returns false so the default handling still runs.
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    String inputText = et_imei.getText().toString();
                    if (!TextUtils.isEmpty(inputText)) {
                        BaseTools.toggleSoftInput(getApplicationContext());
                        // The position is looked up at event time, not captured when the row was
                        // built, because deleting earlier rows shifts it. QueryImeiTask gets that
                        // position with the typed text.
                        int index = llyt_products.indexOfChild(childView);
                        new QueryImeiTask(index, inputText).execute();
                        return true;
                    }
                }
                return false;
            }
        });

        // Imei 输入变化
        et_imei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any IMEI of five or more characters locks the quantity and hides plus and minus.
                // Shorter or empty text unlocks them. For example, typing a fifth character locks
                // the row, and deleting one unlocks it again.
                String str = s.toString();
                if (TextUtils.isEmpty(str)) {
                    ibtn_add.setVisibility(View.VISIBLE);
                    ibtn_sub.setVisibility(View.VISIBLE);
                    et_qty.setEnabled(true);
                } else {
                    if (str.length() >= 5) {
                        ibtn_add.setVisibility(View.GONE);
                        ibtn_sub.setVisibility(View.GONE);
                        et_qty.setEnabled(false);
                    } else {
                        ibtn_add.setVisibility(View.VISIBLE);
                        ibtn_sub.setVisibility(View.VISIBLE);
                        et_qty.setEnabled(true);
                    }
                }

            }
        });

        // 扫码按钮
        ibtn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without camera permission, the row position is used as the permission request
                // code. Otherwise the scanner starts with request code 60 and the position in the
                // "index" extra.
                final int index = llyt_products.indexOfChild(childView);
                // turn on the camera
                if (!PermissionUtils.checkOpenCameraPermission(OrderModifyActivity2.this)) {
                    PermissionUtils.requestPermissions(OrderModifyActivity2.this, new String[]{Manifest.permission.CAMERA}, index);
                } else {
                    Intent it = new Intent(OrderModifyActivity2.this, CaptureActivity.class);
                    it.putExtra("index", index);
                    startActivityForResult(it, 60);
                }
            }
        });

        // 名称弹框帮助
        tv_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                // Product and warehouse pickers share request code 10; the whichHelp extra, 1 here
                // and 2 for warehouse, tells them apart, and the current row position travels as
                // "index".
                Intent it = new Intent(OrderModifyActivity2.this, ProductHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                startActivityForResult(it, 10);
            }
        });

        // 仓库弹框帮助
        tv_warehouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(OrderModifyActivity2.this, WarehouseHelpActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 2);
                startActivityForResult(it, 10);
            }
        });

        // This runs after the loaded detail is applied, so when MainActivity.isSales is 1 the
        // current user replaces any loaded first salesclerk.
        if (MainActivity.isSales == 1) {
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        // 业务员名称弹框帮助
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                // Both salesclerk fields open the same dialog with this row's current position;
                // only the last argument differs, 1 for the first field and 2 for the second.
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(41, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        // 业务员名称弹框帮助
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int index = llyt_products.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(41, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });

        // The row is attached before the quantity and price listeners are wired and before
        // numbering, so showSerialNumber already counts it.
        llyt_products.addView(childView);

        // Wires the quantity, price and plus and minus controls of this row so each change
        // rewrites tv_amount and then the order total.
        setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);

        showSerialNumber(0);
    }

    /**
     * 设置商品联动
     */
    private void setProductDataChangeListener(final EditText et_price, ImageButton ibtn_sub, ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount) {

        // 数量变化
        final TextWatcher watcher1 = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Empty quantity text leaves the amount unchanged. A lone minus sign is skipped
                // because it is the start of a negative number being typed; any other text goes to
                // Integer.parseInt.
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (str.charAt(0) == '-' && str.length() == 1) {
                        return;
                    }
                    // 价格
                    String unitPrice = et_price.getText().toString();
                    // An empty price becomes "0.00". For example, quantity "3" with no price
                    // writes ArithUtils.mul5("0.00", "3") into the amount.
                    if (TextUtils.isEmpty(unitPrice)) {
                        unitPrice = "0.00";
                    }
                    // 数量
                    int count = Integer.parseInt(str);
                    tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                    calculatorTotalMoney();
                }
            }
        };
        // This watcher is kept in a variable so the plus and minus handlers can detach and
        // reattach it.
        et_qty.addTextChangedListener(watcher1);
        // 减号点击事件
        ibtn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The watcher is detached while the quantity is rewritten so afterTextChanged does
                // not repeat the amount and total work this handler does itself. It is reattached
                // just before the total is computed.
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();

                // Empty quantity counts as 0, so minus writes -1 and plus writes 1. Minus has no
                // lower bound in this code.
                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                int count = Integer.parseInt(amount);
                --count;
                et_qty.setText(count + "");

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }
                tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                // Reattaching before calculatorTotalMoney keeps later typing in the quantity field
                // linked to the amount.
                et_qty.addTextChangedListener(watcher1);
                calculatorTotalMoney();
            }
        });

        // 加号点击事件
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same detach, update and reattach order as the minus button, with the count
                // raised by one. For example, "2" becomes "3" and the amount becomes
                // ArithUtils.mul5(price, "3").
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();

                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                int count = Integer.parseInt(amount);
                ++count;
                et_qty.setText(count + "");
                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }
                tv_amount.setText(ArithUtils.mul5(unitPrice, "" + count));
                et_qty.addTextChangedListener(watcher1);
                calculatorTotalMoney();
            }
        });

        // 价格变化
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
                    // A price that starts or ends with a dot, such as ".5" or "12." while typing,
                    // leaves the amount unchanged until the text is complete.
                    if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.') {
                        return;
                    }
                    // 数量
                    String str2 = et_qty.getText().toString();
                    // An empty quantity counts as 0 here, so a price typed into an empty row gives
                    // ArithUtils.mul5(price, "0").
                    if (TextUtils.isEmpty(str2)) {
                        str2 = "0";
                    }
                    int count = Integer.parseInt(str2);
                    tv_amount.setText(ArithUtils.mul5(str, "" + count));
                    calculatorTotalMoney();
                }
            }
        });
    }

    /**
     * 计算总金额
     */
    private void calculatorTotalMoney() {

        // Starts from "0.00" and folds in each product amount, each combo et_amount1 and each
        // assurance amount with ArithUtils.add2; installment rows add nothing. Empty fields count
        // as "0.00". For product amounts "100" and "50.5" and one assurance "20", sum becomes
        // add2(add2(add2("0.00","100"),"50.5"),"20").
        String sum = "0.00";
        // 计算商品的金额和
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            View childView = llyt_products.getChildAt(i);
            TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_ordering_product_tv_amount);
            String curr = tv_itemTotalMoney.getText().toString();
            if (TextUtils.isEmpty(curr)) {
                curr = "0.00";
            }
            sum = ArithUtils.add2(sum, curr);
        }

        // 计算套餐组合的金额和
        for (int i = 0; i < llyt_combos.getChildCount(); i++) {
            View childView = llyt_combos.getChildAt(i);
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            String currCombos = et_amount1.getText().toString();
            if (TextUtils.isEmpty(currCombos)) {
                currCombos = "0.00";
            }
            sum = ArithUtils.add2(sum, currCombos);
        }

        // 计算保险的金额和
        for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
            View childView = llyt_assurances.getChildAt(i);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            String currAssurances = tv_amount.getText().toString();
            if (TextUtils.isEmpty(currAssurances)) {
                currAssurances = "0.00";
            }
            sum = ArithUtils.add2(sum, currAssurances);
        }
        // The sum is formatted with the "0.00" pattern through ArithUtils.format3 and shown after
        // the currency sign.
        tv_totalMoney.setText("￥" + ArithUtils.format3("0.00", sum));
    }

    /**
     * 订单 商品-组合-分期-保险 子项进行编号
     *
     * @param flag 0 商品，1 组合，2 分期，3 保险
     */
    private void showSerialNumber(int flag) {
        // Numbers rows by their current position, from #1 to #n, in the container chosen by flag.
        // Any flag other than 0 to 3 changes nothing. Each caller renumbers only the container it
        // changed.
        if (flag == 0) {
            // 商品
            for (int i = 0; i < llyt_products.getChildCount(); i++) {
                View childViewProduct = llyt_products.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_product_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 1) {
            // 组合
            for (int i = 0; i < llyt_combos.getChildCount(); i++) {
                View childViewProduct = llyt_combos.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_combos_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 2) {
            // 分期
            for (int i = 0; i < llyt_installments.getChildCount(); i++) {
                View childViewProduct = llyt_installments.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_installment_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        } else if (flag == 3) {
            // 保险
            for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
                View childViewProduct = llyt_assurances.getChildAt(i);
                // 编号自增
                TextView tv_number = (TextView) childViewProduct.findViewById(R.id.item_ordering_assurance_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        }
    }

    /**
     * 清空关联的Imei
     *
     * @param clearTag      1 清空组合-分期-保险全部关联的Imei，其他值只清空与 imeiOfIndex 相同的关联Imei
     * @param imeiOfIndex   要清除关联的商品Imei
     */
    private void clearRelevanceImei(int clearTag, String imeiOfIndex) {
        // Runs the same pass over combos, installments and assurances, each found through its own
        // link field. A clearTag of 1 clears every link. Any other value clears only links whose
        // text equals imeiOfIndex exactly, and an empty imeiOfIndex clears nothing, so a row
        // without an IMEI never wipes empty links.
        if (llyt_combos.getChildCount() != 0) {
            for (int i = 0; i < llyt_combos.getChildCount(); i++) {
                View childViewProduct = llyt_combos.getChildAt(i);
                TextView tv_relevanceImei = (TextView) childViewProduct.findViewById(R.id.item_ordering_combos_tv_glimei);
                // 清空子项关联imei
                if (clearTag == 1) {
                    tv_relevanceImei.setText(null);
                } else {
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if (!TextUtils.isEmpty(imeiOfIndex)) {
                        // Matching uses exact, case-sensitive string equality. A link stored with
                        // spaces or different letter case stays in place.
                        if (imeiOfIndex.equals(relevanceImei)) {
                            tv_relevanceImei.setText(null);
                        }
                    }
                }

            }
        }
        // Installment links are cleared the same way, even though installment rows are left out of
        // the total.
        if (llyt_installments.getChildCount() != 0) {
            for (int i = 0; i < llyt_installments.getChildCount(); i++) {
                View childViewProduct = llyt_installments.getChildAt(i);
                TextView tv_relevanceImei = (TextView) childViewProduct.findViewById(R.id.item_ordering_installment_tv_glimei);
                // 清空子项关联imei
                if (clearTag == 1) {
                    tv_relevanceImei.setText(null);
                } else {
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if (!TextUtils.isEmpty(imeiOfIndex)) {
                        if (imeiOfIndex.equals(relevanceImei)) {
                            tv_relevanceImei.setText(null);
                        }
                    }
                }


            }
        }
        // Assurance rows are handled last with the same rules; their amounts stay in place, so the
        // total does not change when only the link is cleared.
        if (llyt_assurances.getChildCount() != 0) {
            for (int i = 0; i < llyt_assurances.getChildCount(); i++) {
                View childViewProduct = llyt_assurances.getChildAt(i);
                TextView tv_relevanceImei = (TextView) childViewProduct.findViewById(R.id.item_ordering_assurance_tv_glimei);
                // 清空子项关联imei
                if (clearTag == 1) {
                    tv_relevanceImei.setText(null);
                } else {
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if (!TextUtils.isEmpty(imeiOfIndex)) {
                        if (imeiOfIndex.equals(relevanceImei)) {
                            tv_relevanceImei.setText(null);
                        }
                    }
                }
            }
        }
    }


}
