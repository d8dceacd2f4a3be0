/*
 * Builds and saves a warehouse transfer bill on one screen. The user picks a source and a target
 * warehouse, adds product lines by picker, by scanned serial number or by importing a transfer
 * order, and then submits. All lines live in listData, and every addition, removal or replacement
 * in it is followed by refreshProductViews, which rebuilds the rows and totals. Pickers report
 * back through onActivityResult, keyed on the result code, or on the request code when the result
 * is RESULT_OK. Submitting runs ClearDialog, then CommitTask, then, for bills that need approval,
 * BillApproveTask, either directly or after FreeAuditFragment delivers an approver through
 * EventBus.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.domain.IntroduceOrderInfo;
import com.dalvetra.salesassistant.domain.ProductDetail;
import com.dalvetra.salesassistant.domain.ProductHelp;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 移库：录入移库单（移出仓、移入仓、商品和串号），可引入移库订单，保存后在移库查询中可查到
 */
public class WarehouseShiftingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    /** 引入订单、取库存串号、查看串号，这三个都以 RESULT_OK 返回，用请求码区分 */
    private static final int REQUEST_INTRODUCE_ORDER = 1;
    /**
     * The warehouse and product pickers are started with request code 0 and are told apart by
     * their own result codes instead.
     */
    private static final int REQUEST_IMEIS = 2;
    private static final int REQUEST_CHECK_IMEI = 3;

    private TextView tv_warehouse;
    private TextView tv_toWarehouse;
    private TextView tv_introduceOrder;
    private EditText et_remark;
    private Button btn_addProduct;
    private LinearLayout llyt_products;
    private TextView tv_totalQty;
    /**
     * Hidden together with its row when canShowAllocPrice is not 1; createProductView hides each
     * row's price the same way.
     */
    private TextView tv_totalAmount;
    private Button btn_commit;
    private Button btn_new;

    /**
     * Today's date, fixed when the screen is built. It is sent both with the saved bill and with
     * each serial number lookup.
     */
    private String businessDate;
    private String warehouseId;//移出仓库
    private String warehouseName;
    private String toWarehouseId;//移入仓库
    private String toWarehouseName;
    private String allocOrderBillId;//引入的移库订单号
    /** 商品明细；imeis 不为 null 的是串号商品，数量即串号个数 */
    private List<ProductDetail> listData = new ArrayList<>();

    /**
     * Number and type of the last saved bill. CommitTask sets them, BillApproveTask sends them,
     * including when approval starts later from onAuditCenterEvent, and the new-bill button clears
     * them.
     */
    private String billId;
    private String billType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_shifting);
        initView();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("移库");

        TextView tv_company = (TextView) findViewById(R.id.warehouse_shifting_tv_company);
        TextView tv_name = (TextView) findViewById(R.id.warehouse_shifting_tv_name);
        TextView tv_date = (TextView) findViewById(R.id.warehouse_shifting_tv_date);
        tv_warehouse = (TextView) findViewById(R.id.warehouse_shifting_tv_warehouse);
        tv_toWarehouse = (TextView) findViewById(R.id.warehouse_shifting_tv_to_warehouse);
        tv_introduceOrder = (TextView) findViewById(R.id.warehouse_shifting_tv_introduce_order);
        et_remark = (EditText) findViewById(R.id.warehouse_shifting_et_remark);
        btn_addProduct = (Button) findViewById(R.id.warehouse_shifting_btn_add_product);
        llyt_products = (LinearLayout) findViewById(R.id.warehouse_shifting_llyt_products);
        tv_totalQty = (TextView) findViewById(R.id.warehouse_shifting_tv_total_qty);
        tv_totalAmount = (TextView) findViewById(R.id.warehouse_shifting_tv_total_amount);
        btn_commit = (Button) findViewById(R.id.warehouse_shifting_btn_commit);
        btn_new = (Button) findViewById(R.id.warehouse_shifting_btn_new);

        // 不能查看配送价时不显示金额
        if (MainActivity.canShowAllocPrice != 1) {
            findViewById(R.id.warehouse_shifting_llyt_total_amount).setVisibility(View.GONE);
        }

        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        tv_company.setText(MainActivity.companyName);
        tv_name.setText(MainActivity.realName);
        tv_date.setText(businessDate);

        tv_warehouse.setOnClickListener(this);
        tv_toWarehouse.setOnClickListener(this);
        tv_introduceOrder.setOnClickListener(this);
        btn_addProduct.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        btn_new.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscriber is registered only between onStart and onStop, so an AuditCenter event
        // posted while the screen is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == tv_warehouse.getId()) { // 移出仓库
            Intent it = new Intent(this, WarehouseOutHelpActivity.class);
            startActivityForResult(it, 0);
        } else if (id == tv_toWarehouse.getId()) { // 移入仓库，按移出仓库所属核算公司取
            // The target picker is given warehouseId, so it cannot be opened before a source
            // warehouse is chosen.
            if (TextUtils.isEmpty(warehouseId)) {
                BaseTools.showToast(getApplicationContext(), "请先选择移出仓库！", Toast.LENGTH_SHORT);
                return;
            }
            Intent it = new Intent(this, WarehouseInHelpActivity.class);
            it.putExtra("warehouseId", warehouseId);
            startActivityForResult(it, 0);
        } else if (id == tv_introduceOrder.getId()) { // 引入移库订单
            Intent it = new Intent(this, IntroducesOrderActivity.class);
            startActivityForResult(it, REQUEST_INTRODUCE_ORDER);
        } else if (id == btn_addProduct.getId()) { // 添加商品
            if (TextUtils.isEmpty(warehouseId)) {
                BaseTools.showToast(getApplicationContext(), "请先选择移出仓库！", Toast.LENGTH_SHORT);
                return;
            }
            Intent it = new Intent(this, ProductTransferHelpActivity.class);
            it.putExtra("menuName", "移库-");
            it.putExtra("fromWarehouseShifting", true);
            it.putExtra("warehouseId", warehouseId);
            startActivityForResult(it, 0);
        } else if (id == btn_commit.getId()) {
            // Validation runs before the confirmation dialog is shown. The dialog's positive
            // choice comes back through onExecute with menu 1.
            if (isDataValid()) {
                ClearDialog clearDialog = ClearDialog.newInstance(1, getString(R.string.dialog_prompt), "确认提交吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
            }
        } else if (id == btn_new.getId()) { // 新增
            // After a save the source warehouse is always set, because isDataValid required it. So
            // setWarehouse(null, null) below also clears the target warehouse, the imported order
            // and the lines.
            btn_new.setVisibility(View.GONE);
            btn_commit.setVisibility(View.VISIBLE);
            setWarehouse(null, null);
            allocOrderBillId = null;
            tv_introduceOrder.setText(null);
            et_remark.setText(null);
            billId = null;
            billType = null;
            listData.clear();
            refreshProductViews();
        }
    }

    /**
     * 换了移出仓库，移入仓库和商品都要重新选
     */
    private void setWarehouse(String id, String name) {
        // TextUtils.equals treats two nulls as equal. Picking the same warehouse again, or
        // clearing one that is already empty, therefore keeps the lines, the target and the
        // imported order.
        if (!TextUtils.equals(id, warehouseId)) {
            toWarehouseId = null;
            toWarehouseName = null;
            tv_toWarehouse.setText(null);
            allocOrderBillId = null;
            tv_introduceOrder.setText(null);
            listData.clear();
            refreshProductViews();
        }
        // Assigned only after the comparison above, which needs the previous id.
        warehouseId = id;
        warehouseName = name;
        tv_warehouse.setText(name);
    }

    private boolean isDataValid() {
        // The checks stop at the first failure and show a single message; for example, an empty
        // list is reported before any per-line check runs.
        if (TextUtils.isEmpty(warehouseId)) {
            BaseTools.showToast(getApplicationContext(), "请选择移出仓库！", Toast.LENGTH_SHORT);
            return false;
        }
        if (TextUtils.isEmpty(toWarehouseId)) {
            BaseTools.showToast(getApplicationContext(), "请选择移入仓库！", Toast.LENGTH_SHORT);
            return false;
        }
        if (warehouseId.equals(toWarehouseId)) {
            BaseTools.showToast(getApplicationContext(), "移出仓库和移入仓库不能相同！", Toast.LENGTH_SHORT);
            return false;
        }
        if (listData.isEmpty()) {
            BaseTools.showToast(getApplicationContext(), "请添加商品！", Toast.LENGTH_SHORT);
            return false;
        }
        for (ProductDetail detail : listData) {
            // A quantity typed as 0, left empty or not a number fails here, because
            // afterTextChanged stores 0 for all of these.
            if (detail.getQty() <= 0) {
                BaseTools.showToast(getApplicationContext(), "商品【" + detail.getProductFullName() + "】数量必须大于0！", Toast.LENGTH_SHORT);
                return false;
            }
            // Serial-number lines need exactly one serial per unit: 3 serials with qty 3 pass, and
            // 2 serials with qty 3 fail. Manual lines have null imeis and skip this check.
            if (detail.getImeis() != null && detail.getImeis().size() != detail.getQty()) {
                BaseTools.showToast(getApplicationContext(), "商品【" + detail.getProductFullName() + "】串号个数与数量不符！", Toast.LENGTH_SHORT);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onExecute(int whichMenu) {
        // Menu 1 is the id the commit ClearDialog was created with; any other id does nothing.
        if (whichMenu == 1) {
            new CommitTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 自由审批对话框选审批人的结果要转给该 Fragment
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below reads extras, so a result that comes with no intent is ignored.
        if (data == null) {
            return;
        }
        // The switch is on resultCode because each picker returns its own code; only the RESULT_OK
        // branch also needs requestCode to tell its callers apart.
        switch (resultCode) {
            case Constants.INVENTORY_HELP_CODE: // 移出仓库 {id, name, companyName}
                String[] warehouse = data.getStringArrayExtra("warehouse");
                // Goes through setWarehouse, so a change of source also clears the target, the
                // imported order and the lines that depend on it.
                setWarehouse(warehouse[0], warehouse[1]);
                break;
            case Constants.TO_INVENTORY_HELP_CODE: // 移入仓库 {id, name, companyName}
                String[] toWarehouse = data.getStringArrayExtra("toWarehouse");
                // The target is taken without comparing it to the source; isDataValid rejects
                // equal warehouses when the bill is submitted.
                toWarehouseId = toWarehouse[0];
                toWarehouseName = toWarehouse[1];
                tv_toWarehouse.setText(toWarehouseName);
                break;
            case 19: // 选择商品
                ProductHelp product = (ProductHelp) data.getSerializableExtra("product");
                addProduct(product);
                break;
            case Constants.PRODUCT_BARCODE_HELP: // 扫描串号
                String code = data.getStringExtra("code");
                if (!TextUtils.isEmpty(code)) {
                    // The lookup runs in the background, and the line is added or updated later,
                    // in QueryImeiTask.onPostExecute.
                    new QueryImeiTask().execute(code);
                }
                break;
            case RESULT_OK:
                if (requestCode == REQUEST_INTRODUCE_ORDER) {
                    IntroduceOrderInfo info = (IntroduceOrderInfo) data.getSerializableExtra("introduceOrderInfo");
                    introduceOrder(info);
                } else if (requestCode == REQUEST_IMEIS) {
                    // index is the row the picker was opened from. The bounds check drops any
                    // result whose row no longer exists in listData.
                    int index = data.getIntExtra("index", -1);
                    String imeis = data.getStringExtra("imeis");
                    if (index >= 0 && index < listData.size() && !TextUtils.isEmpty(imeis)) {
                        // Serial numbers come one per line. Blank lines are skipped and addImei
                        // ignores duplicates, so an input of A, B, A on an empty row adds A and B
                        // and sets qty to 2.
                        for (String imei : imeis.split("\n")) {
                            if (!TextUtils.isEmpty(imei)) {
                                addImei(listData.get(index), imei);
                            }
                        }
                        refreshProductViews();
                    }
                } else if (requestCode == REQUEST_CHECK_IMEI) {
                    int index = data.getIntExtra("index", -1);
                    ProductDetail detail = (ProductDetail) data.getSerializableExtra("itemInfo");
                    if (index >= 0 && index < listData.size() && detail != null) {
                        setAmounts(detail);
                        // The returned detail replaces the row object whole. Its amount is
                        // recomputed first from its own price and quantity.
                        listData.set(index, detail);
                        refreshProductViews();
                    }
                }
                break;
        }
    }

    private void introduceOrder(IntroduceOrderInfo info) {
        // An order with no head changes nothing on the form.
        if (info == null || info.getHead() == null) {
            return;
        }
        IntroduceOrderInfo.HeadBean head = info.getHead();
        // The source must be set first, because setWarehouse may clear the target and the imported
        // order. Setting those afterwards keeps the values imported from the order.
        setWarehouse(head.getWarehouseId(), head.getWarehouseName());
        toWarehouseId = head.getToWarehouseId();
        toWarehouseName = head.getToWarehouseName();
        tv_toWarehouse.setText(toWarehouseName);
        allocOrderBillId = head.getBillId();
        tv_introduceOrder.setText(allocOrderBillId);
        et_remark.setText(head.getRemark());
        // The order's lines replace any lines already entered, even when setWarehouse kept them
        // because the source did not change.
        listData.clear();
        if (info.getProductDetails() != null) {
            for (ProductDetail detail : info.getProductDetails()) {
                // Each imported line's amount is recomputed locally from its unit price and
                // quantity, which overwrites the amount that came with the order.
                setAmounts(detail);
                listData.add(detail);
            }
        }
        refreshProductViews();
    }

    private void addProduct(ProductHelp product) {
        if (product == null) {
            return;
        }
        // Lines are kept one per product id; picking a product that is already listed only shows a
        // toast.
        for (ProductDetail detail : listData) {
            if (product.getId().equals(detail.getProductId())) {
                BaseTools.showToast(getApplicationContext(), "商品【" + product.getFullName() + "】已添加！", Toast.LENGTH_SHORT);
                return;
            }
        }
        ProductDetail detail = new ProductDetail();
        detail.setProductId(product.getId());
        detail.setProductFullName(product.getFullName());
        detail.setUnitPrice(product.getUnitPrice());
        detail.setCostUnitPrice(product.getCostUnitPrice());
        detail.setRealInventoryQty(product.getRealInventoryQty());
        // Products with serial numbers start at quantity 0 with an empty list, so they fail
        // validation until serials are added. Other products start at quantity 1.
        if (product.getImeiCount() > 0) {
            // 串号商品，数量随所选串号变化
            detail.setImeis(new ArrayList<ProductDetail.ImeisBean>());
            detail.setQty(0);
        } else {
            detail.setQty(1);
        }
        setAmounts(detail);
        listData.add(detail);
        refreshProductViews();
    }

    /**
     * 串号加入明细，已存在的不重复加入；数量为串号个数
     */
    private boolean addImei(ProductDetail detail, String imei) {
        ProductDetail.ImeisBean bean = new ProductDetail.ImeisBean();
        bean.setImei(imei);
        // A manual line for the same product, reached by a scanned serial, gets its list here.
        // That turns it into a serial line whose qty is the serial count, and the next rebuild
        // locks its quantity field.
        if (detail.getImeis() == null) {
            detail.setImeis(new ArrayList<ProductDetail.ImeisBean>());
        }
        for (ProductDetail.ImeisBean old : detail.getImeis()) {
            // Returns false on a duplicate without changing qty or amount, so the caller can
            // report it.
            if (imei.equals(old.getImei())) {
                return false;
            }
        }
        detail.getImeis().add(bean);
        // For example, a line holding serials A and B becomes qty 2, and its amount is recomputed
        // for that quantity.
        detail.setQty(detail.getImeis().size());
        setAmounts(detail);
        return true;
    }

    private void setAmounts(ProductDetail detail) {
        // The amount is derived from unit price and quantity, both passed to ArithUtils.mul5 as
        // strings made with String.valueOf, and it is stored as the string the method returns.
        detail.setAmounts(ArithUtils.mul5(String.valueOf(detail.getUnitPrice()), String.valueOf(detail.getQty())));
    }

    /**
     * 按明细重建商品行
     */
    private void refreshProductViews() {
        // Every row is rebuilt rather than patched, so each row's captured index matches its
        // position after any add, delete or replace.
        llyt_products.removeAllViews();
        for (int i = 0; i < listData.size(); i++) {
            llyt_products.addView(createProductView(i));
        }
        updateTotal();
    }

    private View createProductView(final int index) {
        final ProductDetail detail = listData.get(index);
        // Inflated with the container so it gets the right layout params, but not attached; the
        // loop in refreshProductViews adds it.
        View view = LayoutInflater.from(this).inflate(R.layout.item_warehouse_shifting_product, llyt_products, false);
        TextView tv_name = (TextView) view.findViewById(R.id.item_warehouse_shifting_product_tv_name);
        ImageButton ibtn_del = (ImageButton) view.findViewById(R.id.item_warehouse_shifting_product_ibtn_del);
        EditText et_qty = (EditText) view.findViewById(R.id.item_warehouse_shifting_product_et_qty);
        TextView tv_price = (TextView) view.findViewById(R.id.item_warehouse_shifting_product_tv_price);
        final TextView tv_amount = (TextView) view.findViewById(R.id.item_warehouse_shifting_product_tv_amount);
        LinearLayout llyt_price = (LinearLayout) view.findViewById(R.id.item_warehouse_shifting_product_llyt_price);
        LinearLayout llyt_imei = (LinearLayout) view.findViewById(R.id.item_warehouse_shifting_product_llyt_imei);
        TextView tv_imei = (TextView) view.findViewById(R.id.item_warehouse_shifting_product_tv_imei);
        Button btn_imei = (Button) view.findViewById(R.id.item_warehouse_shifting_product_btn_imei);

        tv_name.setText(detail.getProductFullName());
        // The quantity is written before the watcher is attached below, so this initial text does
        // not run afterTextChanged.
        et_qty.setText(String.valueOf(detail.getQty()));
        tv_price.setText(ArithUtils.format4(2, detail.getUnitPrice()));
        tv_amount.setText(detail.getAmounts());
        if (MainActivity.canShowAllocPrice != 1) {
            llyt_price.setVisibility(View.GONE);
        }

        ibtn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the row by its captured index and rebuilds at once, so the remaining
                // rows get their new indexes before another click can happen.
                listData.remove(index);
                refreshProductViews();
            }
        });

        if (detail.getImeis() != null) {
            // 串号商品：数量由串号决定，不能手输
            et_qty.setEnabled(false);
            llyt_imei.setVisibility(View.VISIBLE);
            // Shows the serial count, which equals qty for lines built through addImei.
            tv_imei.setText("串号：" + detail.getImeis().size());
            tv_imei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(WarehouseShiftingActivity.this, CheckImeiInfoActivity.class);
                    it.putExtra("index", index);
                    // The row's detail goes to the serial viewer, and the result comes back under
                    // REQUEST_CHECK_IMEI to replace the row at this index.
                    it.putExtra("itemInfo", detail);
                    startActivityForResult(it, REQUEST_CHECK_IMEI);
                }
            });
            btn_imei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(WarehouseShiftingActivity.this, IMEIHelpMultiChoiceActivity.class);
                    it.putExtra("index", index);
                    it.putExtra("warehouseId", warehouseId);
                    // 取库存串号页按 "prodcustId" 读取商品id
                    it.putExtra("prodcustId", detail.getProductId());
                    startActivityForResult(it, REQUEST_IMEIS);
                }
            });
        } else {
            llyt_imei.setVisibility(View.GONE);
            et_qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or non-numeric text gives qty 0, which isDataValid later rejects; for
                    // example, clearing the field shows a zero-quantity amount and lowers the
                    // totals.
                    int qty = 0;
                    try {
                        qty = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Only this row's amount and the totals are updated, not the whole list, so
                    // the EditText being typed in is not rebuilt and keeps its focus.
                    detail.setQty(qty);
                    setAmounts(detail);
                    tv_amount.setText(detail.getAmounts());
                    updateTotal();
                }
            });
        }
        return view;
    }

    private void updateTotal() {
        int totalQty = 0;
        // Amounts are added as decimal strings starting from "0", so an empty list shows 0 for
        // both quantity and amount.
        String totalAmount = "0";
        for (ProductDetail detail : listData) {
            totalQty += detail.getQty();
            totalAmount = ArithUtils.add2(totalAmount, detail.getAmounts());
        }
        tv_totalQty.setText(String.valueOf(totalQty));
        tv_totalAmount.setText(ArithUtils.format(totalAmount));
    }

    /**
     * 扫描的串号：须在移出仓库中，加到同一商品的行，没有则新增一行
     */
    private class QueryImeiTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String imei;
        private ImeiInfo imeiInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            imei = params[0];
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("queryTag", 0);
                obj1.put("imei", imei);
                obj1.put("businessDate", businessDate);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // Only the first returned record is used. An empty result still counts as
                    // success and leaves imeiInfo null, which onPostExecute reports as "not
                    // found".
                    if (jsonArray.length() > 0) {
                        imeiInfo = GsonUtils.gsonToBean(jsonArray.getJSONObject(0).toString(), ImeiInfo.class);
                    }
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
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                if (imeiInfo == null) {
                    BaseTools.showToast(getApplicationContext(), "串号【" + imei + "】不存在！", Toast.LENGTH_SHORT);
                    return;
                }
                // A serial that the lookup places in any warehouse other than the chosen source is
                // rejected, and no line is changed.
                if (!TextUtils.equals(warehouseId, imeiInfo.getWarehouseId())) {
                    BaseTools.showToast(getApplicationContext(), "串号【" + imei + "】不在移出仓库中！", Toast.LENGTH_SHORT);
                    return;
                }
                // A scanned serial joins the existing line for its product, found by product id,
                // or else starts a new serial line.
                ProductDetail target = null;
                for (ProductDetail detail : listData) {
                    if (imeiInfo.getProductId().equals(detail.getProductId())) {
                        target = detail;
                        break;
                    }
                }
                if (target == null) {
                    target = new ProductDetail();
                    target.setProductId(imeiInfo.getProductId());
                    target.setProductFullName(imeiInfo.getProductFullName());
                    // A new line takes the transfer-out price as both its unit price and its cost
                    // price. Its quantity is set by the addImei call below.
                    target.setUnitPrice(imeiInfo.getTransOutPrice());
                    target.setCostUnitPrice(imeiInfo.getTransOutPrice());
                    target.setImeis(new ArrayList<ProductDetail.ImeisBean>());
                    listData.add(target);
                }
                if (!addImei(target, imeiInfo.getImei())) {
                    BaseTools.showToast(getApplicationContext(), "串号【" + imei + "】已添加！", Toast.LENGTH_SHORT);
                }
                refreshProductViews();
            } else {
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
     * 保存移库单
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String remark;
        private int auditStatus;
        private String flowName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            // The remark is read here on the main thread, not in doInBackground, because views
            // must not be touched from the background thread.
            remark = et_remark.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");

                //head
                int totalQty = 0;
                // The head's totals are recomputed from the lines, in the same way as updateTotal,
                // rather than read from the summary views.
                String totalAmount = "0";
                JSONArray addDetails = new JSONArray();
                for (ProductDetail detail : listData) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", "-1");
                    obj.put("productId", detail.getProductId());
                    obj.put("productFullName", detail.getProductFullName());
                    obj.put("qty", detail.getQty());
                    obj.put("unitPrice", detail.getUnitPrice());
                    obj.put("costUnitPrice", detail.getCostUnitPrice());
                    obj.put("amounts", detail.getAmounts());
                    // Only serial lines carry an imeis array; manual lines send none.
                    if (detail.getImeis() != null) {
                        JSONArray imeis = new JSONArray();
                        for (ProductDetail.ImeisBean bean : detail.getImeis()) {
                            JSONObject imeiObj = new JSONObject();
                            imeiObj.put("imei", bean.getImei());
                            imeis.put(imeiObj);
                        }
                        obj.put("imeis", imeis);
                    }
                    addDetails.put(obj);
                    totalQty += detail.getQty();
                    totalAmount = ArithUtils.add2(totalAmount, detail.getAmounts());
                }

                JSONObject head = new JSONObject();
                head.put("id", "-1");
                head.put("billType", "IALCOUT");
                head.put("businessDate", businessDate);
                head.put("createrId", MainActivity.userId);
                head.put("createrName", MainActivity.realName);
                head.put("companyId", MainActivity.companyId);
                head.put("companyName", MainActivity.companyName);
                head.put("warehouseId", warehouseId);
                head.put("warehouseName", warehouseName);
                head.put("toWarehouseId", toWarehouseId);
                head.put("toWarehouseName", toWarehouseName);
                // Null when no order was imported. org.json's put removes the key for a null
                // value, so the field is then left out of the head.
                head.put("allocOrderBillId", allocOrderBillId);
                head.put("qty", totalQty);
                head.put("amounts", totalAmount);
                head.put("remark", remark);
                obj1.put("head", head);

                //productDetails
                JSONObject obj2 = new JSONObject();
                obj2.put("addDetails", addDetails);
                obj1.put("productDetails", obj2);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "allocOut/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    BillReturnData billReturnData = GsonUtils.gsonToBean(obj.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = billReturnData.getHead();
                    // These are kept in activity fields, not task fields, because approval may
                    // start later from onAuditCenterEvent, after this task has finished.
                    billId = headBean.getBillId();
                    billType = headBean.getBillType();
                    auditStatus = headBean.getAuditStatus();
                    flowName = headBean.getFlowName();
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
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                BaseTools.showToast(getApplicationContext(), "提交成功，单号：" + billId, Toast.LENGTH_SHORT);
                // The bill counts as saved here whether or not approval follows, so the screen
                // switches from committing to starting a new bill.
                btn_commit.setVisibility(View.GONE);
                btn_new.setVisibility(View.VISIBLE);
                // 未提交、退回、撤销的单据需提交审批
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    // A free-approval flow first asks the user for an approver, and the choice is
                    // handled in onAuditCenterEvent. Any other flow is sent for approval at once,
                    // with no approver.
                    if ("自由审批".equals(flowName)) {
                        FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
                        freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
                    } else {
                        new BillApproveTask(null, null).execute();
                    }
                }
            } else {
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
     * 自由审批选好审批人后提交审批
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter) {
        // Uses billId and billType from the last successful CommitTask. freeApproveTag "1" sends
        // the chosen auditor along with the request.
        new BillApproveTask("1", auditCenter.getAuditorId()).execute();
    }

    /**
     * 提交审批
     */
    private class BillApproveTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String freeApproveTag;
        private String freeApproveUserId;

        /**
         * Both values are null for fixed flows, and org.json's put with a null value leaves those
         * keys out of the request.
         */
        BillApproveTask(String freeApproveTag, String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("billId", billId);
                obj1.put("billType", billType);
                obj1.put("approveTag", 0);
                obj1.put("freeApproveTag", freeApproveTag);
                obj1.put("freeApproveUserId", freeApproveUserId);

                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "allocOut/billApprove");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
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
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);
                btn_commit.setVisibility(View.GONE);
                btn_new.setVisibility(View.VISIBLE);
            } else {
                // A failure only shows a message; billId and billType stay set from the save.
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
