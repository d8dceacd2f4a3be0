/*
 * Builds and submits a purchase order of bill type "PO" from header fields and a growing list of
 * product rows inflated into llyt_products. When MainActivity.bill_field_config is 1, a server
 * field configuration is loaded first; it hides or disables views and drives the required-field
 * checks in isRequired, keyed as fieldType + fieldSecondType + fieldName. Picker screens answer
 * through onActivityResult by request code, and every product-row picker uses request code 10,
 * with setDataReturnValues reading the result code as the row index. On commit, hasEmptyData
 * validates and fills the shared fields, a confirmation leads to onExecute(3), an optional
 * UploadTask runs, and then CommitTask saves the bill and chooses between the success dialog and
 * the approval path.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.Company;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.domain.Supplier;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * The confirmation dialogs report the user's choice back through onExecute with their menu number.
 * Views call onClick through setOnClickListener(this). tv_title and ibtn_back are inherited fields
 * that are assigned in onCreate.
 */
public class PurchaseOrderActivity extends BaseActivity implements ClearDialog.OnExecuteListener
{

    private RadioGroup rdg_invoice;
    private RadioButton rbtn_yes, rbtn_no;
    /**
     * tv_auditor does not belong to the activity layout. It is assigned only when
     * showFreeAuditDialog inflates the free-approval dialog, and request code 90 writes the chosen
     * approver's name into it.
     */
    private TextView tv_creater, tv_businessDate, tv_supplier, tv_balance, tv_salesman,
            tv_invoiceTitle, tv_delivery, tv_totalMoney, tv_totalQty, tv_balanceRange, tv_auditor;
    private EditText et_headRemark;
    private LinearLayout llyt_creater, llyt_businessDate, llyt_supplier, llyt_balance, llyt_salesman,
            llyt_invoice, llyt_invoiceTitle, llyt_delivery, llyt_products,
            llyt_balanceRange, llyt_headRemark;
    private CheckBox cb_product;
    private ImageView iv_range;

    /**
     * calendar holds the business date that the header picker reopens at. The product validity
     * pickers and their click handler also read and write it, so it is shared by all those
     * dialogs.
     */
    private DatePickerDialog.OnDateSetListener dateListener;
    private DatePickerDialog datePickerDialog;
    private Calendar calendar;
    /**
     * calendar2 belongs only to the estimated-delivery picker. onClick reads it before showing
     * endDatePickerDialog, so the dialog reopens at the last delivery date chosen.
     */
    private DatePickerDialog.OnDateSetListener endDateListener;
    private DatePickerDialog endDatePickerDialog;
    private Calendar calendar2;

    /**
     * Created lazily by initPopupWindow on the first tap of the balance-range row, then reused for
     * the lifetime of the activity.
     */
    private PopupWindow mPopupWindow;

    /**
     * businessDate starts as today's date. hasEmptyData re-reads it from tv_businessDate and
     * CommitTask sends it. clearMemberInfo sets it back to today.
     */
    private String businessDate;
    /**
     * Filled only by the supplier picker (request 60). While it is empty, the balance-range popup
     * items refuse to fetch a balance, and it is sent to the product picker as supplierCustId.
     */
    private String supplierId;
    private String supplierName;
    private String headRemark;
    private String createrName;
    /**
     * 1 means an invoice is needed and 0 means it is not. It is taken from the supplier and then
     * from the radio buttons during validation.
     */
    private int isNeedInvioces;
    private String invoiceCompanyId;
    private String invoiceCompanyName;
    private String salesId;
    private String salesName;
    private List<RetailDetail> productLists;
    /**
     * param_sale_divide is the SALE_DIVIDE value from SysParamsInfoTask. It stays 0 until that
     * task succeeds. Only the value 1, together with isNeedInvioces 1, makes the invoice title
     * mandatory.
     */
    private int param_sale_divide;
    /**
     * Set from request code 90 and sent as freeApproveUserId by CommitAuditTask(1).
     */
    private String auditorId;
    /**
     * Stays null when there are no attachments. It is set from UploadTask's random id only after a
     * successful upload, and both form-reset buttons clear it.
     */
    private String presetBillId;//预置单据号，有附件时上传前生成

    /**
     * Taken from the saveBill response in CommitTask. The success dialog text, the search button
     * check, and CommitAuditTask all read it.
     */
    private String billId;

    private FragmentHelpSalesman2 fragmentHelpSalesman2;
    //value{1-表示显示全部往来,2-表示显示核算公司往来,3-表示显示当前公司往来}
    private int commitScopeFlag = 2;//提交时scopeFlag该参数值
    /**
     * List of attachments chosen on the attachment screen (request 99). Null or empty means
     * CommitTask runs without an upload first.
     */
    private ArrayList<FileUri> uris;

    /**
     * Stays null until BillFieldConfigInfoTask succeeds. Keys look like "15createrName" or
     * "21qty". While it is null or empty, isRequired returns false for every key and no view is
     * hidden or disabled by configuration.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    /**
     * Order matters here. The date pickers must exist before a click can show them. The first
     * product row is added only after the configuration is known, so that row gets its visibility
     * and edit rules applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_order);

        tv_title = (TextView)this.findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton)findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("采购订单");

        // 初始化控件
        rdg_invoice = (RadioGroup)findViewById(R.id.purchase_order_rdg_invoice);
        rbtn_yes = (RadioButton)findViewById(R.id.purchase_order_rbtn_yes);
        rbtn_no = (RadioButton)findViewById(R.id.purchase_order_rbtn_no);
        tv_creater = (TextView)findViewById(R.id.purchase_order_tv_creater);
        tv_businessDate = (TextView)findViewById(R.id.purchase_order_tv_date);
        tv_supplier = (TextView)findViewById(R.id.purchase_order_tv_supplier);
        tv_balance = (TextView)findViewById(R.id.purchase_order_tv_balance);
        tv_salesman = (TextView)findViewById(R.id.purchase_order_tv_salesman);
        tv_invoiceTitle = (TextView)findViewById(R.id.purchase_order_tv_invoice_title);
        tv_delivery = (TextView)findViewById(R.id.purchase_order_tv_estimated_delivery);

        et_headRemark = (EditText)findViewById(R.id.purchase_order_et_remark);

        tv_totalMoney = (TextView)findViewById(R.id.purchase_order_tv_total_money);
        tv_totalQty = (TextView)findViewById(R.id.purchase_order_tv_total_qty);

        llyt_creater = (LinearLayout)findViewById(R.id.purchase_order_llyt_creater);
        llyt_businessDate = (LinearLayout)findViewById(R.id.purchase_order_llyt_date);
        llyt_supplier = (LinearLayout)findViewById(R.id.purchase_order_llyt_supplier);
        llyt_balance = (LinearLayout)findViewById(R.id.purchase_order_llyt_balance);
        llyt_salesman = (LinearLayout)findViewById(R.id.purchase_order_llyt_salesman);
        llyt_invoice = (LinearLayout)findViewById(R.id.purchase_order_llyt_invoice);
        llyt_invoiceTitle = (LinearLayout)findViewById(R.id.purchase_order_llyt_invoice_title);
        llyt_delivery = (LinearLayout)findViewById(R.id.purchase_order_llyt_estimated_delivery);
        llyt_headRemark = (LinearLayout)findViewById(R.id.purchase_order_llyt_remark);
        iv_range = (ImageView)findViewById(R.id.purchase_order_iv_balance_range);
        tv_balanceRange = (TextView)findViewById(R.id.purchase_order_tv_balance_range);
        llyt_balanceRange = (LinearLayout)findViewById(R.id.purchase_order_llyt_balance_range);

        cb_product = (CheckBox)findViewById(R.id.purchase_order_cb_product);
        llyt_products = (LinearLayout)findViewById(R.id.purchase_order_llyt_products);

        Button btn_commit = (Button)findViewById(R.id.purchase_order_btn_commit);
        CheckBox cb_attach = (CheckBox)findViewById(R.id.ordering_cb_attach);
        // Any value other than -1 turns on attachments. Only then is the checkbox shown and given
        // a listener; its click opens the attachment screen with request code 99.
        if (MainActivity.attach_po != -1)
        {
            cb_attach.setVisibility(View.VISIBLE);
            cb_attach.setOnClickListener(this);
        }

        // 设置数据
        tv_creater.setText(MainActivity.realName);
        // Starting with today's date means the business date is never blank unless the
        // configuration hides it.
        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        tv_businessDate.setText(businessDate);

        llyt_businessDate.setOnClickListener(this);
        llyt_supplier.setOnClickListener(this);
        llyt_salesman.setOnClickListener(this);
        llyt_invoiceTitle.setOnClickListener(this);
        llyt_delivery.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        cb_product.setOnClickListener(this);
        llyt_balanceRange.setOnClickListener(this);

        // setListener() builds both header DatePickerDialogs up front. onClick only calls
        // updateDate and show on them.
        setListener();
        // With configuration enabled, the first row is added in
        // BillFieldConfigInfoTask.onPostExecute. If the fetch fails or returns no fields, no row
        // is added and the user has to add one through cb_product.
        if (MainActivity.bill_field_config == 1)
        {
            new BillFieldConfigInfoTask().execute();
        } else
        {
            addProductViewItem();
        }

        // Loads SALE_DIVIDE, which later decides whether hasEmptyData requires an invoice title.
        new SysParamsInfoTask().execute();
    }

    /**
     * Creates the business-date and delivery-date dialogs, both starting at today. Each listener
     * writes a zero-padded yyyy-MM-dd string into its TextView and stores the choice in its own
     * Calendar.
     */
    private void setListener()
    {
        calendar = Calendar.getInstance();
        dateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day)
            {
                // DatePicker months are zero-based, so 1 is added before padding. For example,
                // month 2 and day 5 become "-03-05", while month 10 and day 12 become "-11-12".
                tv_businessDate.setText(year + "-" + ((month + 1) > 9 ? (month + 1) :
                        ("0" + (month + 1))) + "-" + (day > 9 ? day : "0" + day));
                // Storing the choice lets onClick reopen the dialog at the same date through
                // updateDate.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // The initial date comes from Calendar.getInstance(), which is the current date when the
        // activity is created.
        datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener
                , calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get
                (Calendar.DAY_OF_MONTH));

        calendar2 = Calendar.getInstance();
        endDateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day)
            {
                tv_delivery.setText(year + "-" + ((month + 1) > 9 ? (month + 1) :
                        ("0" + (month + 1))) + "-" + (day > 9 ? day : "0" + day));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A single dispatcher for the header rows, the popup items, the first row's add and clear
     * buttons, and the commit button. The per-row delete, product, warehouse, date and
     * serial-status clicks use their own anonymous listeners instead.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.common_ibtn_back)
        {
            finish();
        } else if (id == R.id.purchase_order_tv_date || id == R.id.purchase_order_llyt_date)
        {
            // The dialog was built once in setListener, so updateDate moves it to the date stored
            // in calendar before it is shown.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else if (id == R.id.purchase_order_llyt_estimated_delivery)
        {
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get
                            (Calendar.MONTH),
                    calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.purchase_order_cb_product)
        {
            // The checkbox is only a way to add the first row, so it hides itself. The row delete
            // handler shows it again when the last row is removed.
            addProductViewItem();
            cb_product.setVisibility(View.INVISIBLE);
        } else if (id == R.id.item_purchase_order_product_tv_add)
        {
            addProductViewItem();
        } else if (id == R.id.ordering_cb_attach)
        {
            // The current list is passed in so the attachment screen starts with what was chosen
            // before. Its result replaces uris under request code 99.
            Intent it = new Intent(this, AttachmentUploadActivity.class);
            it.putParcelableArrayListExtra("uris", uris);
            startActivityForResult(it, 99);
        } else if (id == R.id.purchase_order_tv_supplier || id == R.id
                .purchase_order_llyt_supplier)
        {
            Intent it = new Intent(this, SupplierHelpActivity.class);
            // Request code 60 returns the Supplier together with its balance. The
            // fromPurchaseOrder extra is read by the picker.
            it.putExtra("fromPurchaseOrder", true);
            startActivityForResult(it, 60);
        } else if (id == R.id.purchase_order_llyt_balance_range)
        {
            // The popup is created or dismissed if it is already showing. measure(0, 0) measures
            // it unconstrained to get its width. The x offset of -popupWidth + iconWidth lines up
            // the popup's right edge with iv_range's right edge; for example, a 300 px popup and a
            // 40 px icon give x = -260, with y offset 8.
            getPopuoWindowInstance();
            mPopupWindow.getContentView().measure(0, 0);
            mPopupWindow.showAsDropDown(iv_range, -mPopupWindow.getContentView().getMeasuredWidth
                    () + iv_range.getWidth(), 8);
        } else if (id == R.id.purchase_order_tv_invoice_title || id == R.id
                .purchase_order_llyt_invoice_title)
        {
            Intent it = new Intent(this, InvoiceTitleActivity.class);
            startActivityForResult(it, 70);
        } else if (id == R.id.purchase_order_tv_salesman || id == R.id
                .purchase_order_llyt_salesman)
        {
            Intent it = new Intent(this, SaleManActivity.class);
            // tag 2 opens the salesman picker for the purchase salesman. The free-approval dialog
            // opens the same screen with tag 3.
            it.putExtra("tag", 2);
            startActivityForResult(it, 80);
        } else if (id == R.id.ppw_purchase_order_tv_function)
        {
            mPopupWindow.dismiss();
            if (TextUtils.isEmpty(supplierId))
            {
                BaseTools.showToastCenter(this, "请先选择供应商！", Toast.LENGTH_SHORT);
            } else
            {
                // The three popup items differ only in scope: 1 here, 2 and 3 below, with the
                // meanings given at commitScopeFlag. The label and commitScopeFlag change only
                // when the fetch succeeds.
                new GetBalanceAmountsTask().execute(1);
            }
        } else if (id == R.id.ppw_purchase_order_tv_function2)
        {
            mPopupWindow.dismiss();
            if (TextUtils.isEmpty(supplierId))
            {
                BaseTools.showToastCenter(this, "请先选择供应商！", Toast.LENGTH_SHORT);
            } else
            {
                new GetBalanceAmountsTask().execute(2);
            }
        } else if (id == R.id.ppw_purchase_order_tv_function3)
        {
            mPopupWindow.dismiss();
            if (TextUtils.isEmpty(supplierId))
            {
                BaseTools.showToastCenter(this, "请先选择供应商！", Toast.LENGTH_SHORT);
            } else
            {
                new GetBalanceAmountsTask().execute(3);
            }
        } else if (id == R.id.item_purchase_order_product_tv_clear)
        {
            // Menu number 2 makes onExecute call clearProducts after the user confirms.
            ClearDialog clearDialog = ClearDialog.newInstance(2,
                    "清空商品信息", "确认要清空全部商品信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.purchase_order_btn_commit)
        {
            // hasEmptyData shows its own toast for the first problem it finds and returns true.
            // The confirmation with menu 3 appears only when every check passes.
            if (!hasEmptyData())
            {
                ClearDialog clearDialog = ClearDialog.newInstance(3,
                        getString(R.string.dialog_prompt), "确认提交订单吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认提交");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
            }
        }
    }

    /**
     * Makes sure a popup instance exists and is not already showing before onClick calls
     * showAsDropDown. An open popup is dismissed here and shown again at once by the caller.
     */
    private void getPopuoWindowInstance()
    {
        if (mPopupWindow != null)
        {
            if (mPopupWindow.isShowing())
            {
                mPopupWindow.dismiss();
            }
        } else
        {
            initPopupWindow();
        }
    }

    /**
     * Inflates the three scope options and routes their clicks to onClick. Outside-touchable and
     * focusable together with a background drawable let a tap outside or the back key close it;
     * the drawable is set for platform versions that need one for outside-touch dismissal.
     */
    private void initPopupWindow()
    {
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.ppw_purchase_order_range,
                null);
        mPopupWindow = new PopupWindow(popupWindow, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tv_showAll = (TextView)popupWindow.findViewById(R.id.ppw_purchase_order_tv_function);
        TextView tv_showAcctCompany = (TextView)popupWindow.findViewById(R.id
                .ppw_purchase_order_tv_function2);
        TextView tv_showCurrentCompany = (TextView)popupWindow.findViewById(R.id
                .ppw_purchase_order_tv_function3);

        tv_showAll.setOnClickListener(this);
        tv_showAcctCompany.setOnClickListener(this);
        tv_showCurrentCompany.setOnClickListener(this);
    }

    /**
     * 确认提交时，验证所有输入数据
     */
    private boolean hasEmptyData()
    {
        //获取表头数据
        createrName = tv_creater.getText().toString().replace(" ", "");
        // Header checks run in screen order and stop at the first failure. Keys prefixed "15" or
        // "11" match the header entries of listConfigs. Spaces are stripped, so a name made only
        // of spaces counts as empty.
        if (isRequired("15createrName", createrName))
        {
            BaseTools.showToast(getApplicationContext(), "请选择制单人！", Toast.LENGTH_SHORT);
            return true;
        }
        // The date is not stripped because it always has the yyyy-MM-dd form that the pickers
        // write.
        businessDate = tv_businessDate.getText().toString();
        if (isRequired("15businessDate", businessDate))
        {
            BaseTools.showToast(getApplicationContext(), "请选择日期！", Toast.LENGTH_SHORT);
            return true;
        }
        supplierName = tv_supplier.getText().toString().replace(" ", "");
        if (isRequired("11supplierName", supplierName))
        {
            BaseTools.showToast(getApplicationContext(), "请选择供应商！", Toast.LENGTH_SHORT);
            return true;
        }
        salesName = tv_salesman.getText().toString().replace(" ", "");
        if (isRequired("11salesName", salesName))
        {
            BaseTools.showToast(getApplicationContext(), "请选择采购业务员！", Toast.LENGTH_SHORT);
            return true;
        }
        // If neither radio button is checked, isNeedInvioces keeps the value last set by the
        // supplier picker or by clearMemberInfo.
        if (rbtn_yes.isChecked())
        {
            isNeedInvioces = 1;
        } else if (rbtn_no.isChecked())
        {
            isNeedInvioces = 0;
        }
        // This check does not go through isRequired. The local invoiceCompanyName hides the field,
        // so validation does not change the title that is sent; that value comes only from request
        // code 70.
        if (isNeedInvioces == 1 && param_sale_divide == 1)
        {
            String invoiceCompanyName = tv_invoiceTitle.getText().toString().replace(" ", "");
            if (TextUtils.isEmpty(invoiceCompanyName))
            {
                BaseTools.showToast(getApplicationContext(), "请选择发票抬头！", Toast
                        .LENGTH_SHORT);
                return true;
            }
        }
        // The delivery date is not stored in a field here. CommitTask.onPreExecute reads
        // tv_delivery again on the UI thread.
        String estimatedDelivery = tv_delivery.getText().toString().replace(" ", "");
        if (isRequired("11estimatedDelivery", estimatedDelivery))
        {
            BaseTools.showToast(getApplicationContext(), "请选择预计到货日期！", Toast
                    .LENGTH_SHORT);
            return true;
        }
        // The head remark is kept untrimmed, unlike the row remark below.
        headRemark = et_headRemark.getText().toString();
        if (isRequired("11remark", headRemark))
        {
            BaseTools.showToast(getApplicationContext(), "请输入单据备注！", Toast
                    .LENGTH_SHORT);
            return true;
        }
        //获取表体数据
        productLists = new ArrayList<>();
        for (int i = 0; i < llyt_products.getChildCount(); i++)
        {
            View childView = llyt_products.getChildAt(i);
            TextView tv_product = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_product);
            TextView tv_productId = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_product_id);
            TextView tv_warehouse = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_warehouse);
            TextView tv_warehouseId = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_warehouse_id);
            EditText et_unitPrice = (EditText)childView
                    .findViewById(R.id.item_purchase_order_product_et_price);
            EditText et_qty = (EditText)childView
                    .findViewById(R.id.item_purchase_order_product_et_qty);
            TextView tv_amount = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_amount);
            TextView tv_validityPeriodTag = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_tag);
            TextView tv_endDate = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_date);
            EditText et_perRebate = (EditText)childView
                    .findViewById(R.id.item_purchase_order_product_et_per_rebate);
            EditText et_remark = (EditText)childView
                    .findViewById(R.id.item_purchase_order_product_et_remark);
            TextView tv_saleQty = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_sale_qty);
            TextView tv_inventory = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_inventory);
            TextView tv_imeiStatus = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_imei_status);
            TextView tv_imeiStatusId = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_imei_status_id);

            // Product, warehouse, quantity and unit price are checked regardless of the
            // configuration. The fields after them are checked only when isRequired says they are
            // required.
            String product = tv_product.getText().toString();
            if (TextUtils.isEmpty(product))
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            String warehouseName = tv_warehouse.getText().toString();
            if (TextUtils.isEmpty(warehouseName))
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品仓库为空，请选择！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            String qty = et_qty.getText().toString();
            if (TextUtils.isEmpty(qty))
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            // The quantity must parse as an int; "-" or other non-numeric text shows a toast.
            int qtyValue;
            // "-" and other non-numeric text are rejected before the quantity is stored in
            // RetailDetail.
            try
            {
                qtyValue = Integer.parseInt(qty);
            } catch (NumberFormatException e)
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量有误，请重新输入！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            // Only zero is rejected. A negative value such as "-3" parses and is accepted.
            if (qtyValue == 0)
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为0，请重新输入！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            String unitPrice = et_unitPrice.getText().toString();
            if (TextUtils.isEmpty(unitPrice))
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            // The hint decides whether a serial status is needed. setDataReturnValues sets a hint
            // containing "无串号" for products without serial numbers and "请选择" otherwise;
            // clearProducts also puts back "请选择".
            String imeiStatusId = tv_imeiStatusId.getText().toString();
            String imeiStatusName = tv_imeiStatus.getText().toString();
            String hintString = tv_imeiStatus.getHint().toString();
            if(!hintString.contains("无串号"))
            {//不含“无串号”提示，表示是有串号商品,必须选择串号状态
                if (isRequired("21imeiStatus", imeiStatusId))
                {
                    BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个串号状态为空，请选择！",
                            Toast.LENGTH_SHORT);
                    return true;
                }
            }


            String perRebate = et_perRebate.getText().toString();
            if (isRequired("21perRebate", perRebate))
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个单台固定返利为空！",
                        Toast.LENGTH_SHORT);
                return true;
            }
            String remark = et_remark.getText().toString().trim();
            if (isRequired("21remark", remark))
            {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品备注为空！", Toast
                        .LENGTH_SHORT);
                return true;
            }
            //以下为字段，不是表格
            String productId = tv_productId.getText().toString();
            String warehouseId = tv_warehouseId.getText().toString();
            String amounts = tv_amount.getText().toString();
            String validityPeriodDate = tv_endDate.getText().toString();
            String saleQty = tv_saleQty.getText().toString();
            String productInventoryQty = tv_inventory.getText().toString();
            String validityPeriodTag = tv_validityPeriodTag.getText().toString();

            // The arguments follow the RetailDetail constructor order, with null as the first
            // argument. The setters below add the fields that the constructor does not take.
            RetailDetail retailDetail = new RetailDetail(null, qty, unitPrice, amounts, warehouseId,
                    warehouseName, productId, product);
            retailDetail.setValidityPeriodDate(validityPeriodDate);
            retailDetail.setSaleQty(saleQty);
            retailDetail.setPerRebate(perRebate);
            retailDetail.setProductInventoryQty(productInventoryQty);
            retailDetail.setRemark(remark);
            retailDetail.setValidityPeriodTag(validityPeriodTag);
            retailDetail.setImeiStatus(imeiStatusId);//设置串号状态主键
            retailDetail.setImeiStatusName(imeiStatusName);
            productLists.add(retailDetail);
        }
        // With no rows the loop above does nothing, so this is the only check that stops an order
        // with no products.
        if (llyt_products.getChildCount() == 0)
        {
            BaseTools.showToast(getApplicationContext(), "请添加商品信息！", Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

    /**
     * Menu 2 calls this; the success and free-approval dialogs call it as well. It keeps row 0,
     * removes every later row, and clears row 0's values, leaving one blank row whose quantity is
     * 1.
     */
    private void clearProducts()
    {
        // With no rows there is no row 0 to reset, so the method returns before removeViews and
        // getChildAt(0).
        if (llyt_products.getChildCount() == 0)
        {
            return;
        }
        // removeViews(1, n - 1) keeps only index 0, the row that carries the visible clear button.
        // For example, with 4 rows it removes 3 starting at index 1.
        llyt_products.removeViews(1, llyt_products.getChildCount() - 1);
        View childView = llyt_products.getChildAt(0);

        TextView tv_product = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_product);
        TextView tv_productId = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_product_id);
        TextView tv_warehouse = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_warehouse);
        TextView tv_warehouseId = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_warehouse_id);
        EditText et_unitPrice = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_price);
        EditText et_qty = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_qty);
        TextView tv_amount = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_amount);
        TextView tv_endDate = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_date);
        TextView tv_validityPeriodTag = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_tag);
        ImageView iv_endDate = (ImageView)childView
                .findViewById(R.id.item_purchase_order_product_tv_date_iv);

        EditText et_perRebate = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_per_rebate);
        EditText et_remark = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_remark);
        TextView tv_saleQty = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_sale_qty);
        TextView tv_inventory = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_inventory);
        TextView tv_imeiStatus = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_imei_status);
        TextView tv_imeiStatusId = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_imei_status_id);

        tv_product.setText(null);
        tv_productId.setText(null);
        tv_warehouse.setText(null);
        tv_warehouseId.setText(null);
        // Setting the quantity fires that row's quantity watcher. The price and the amount are
        // cleared after it, so the row ends with an empty amount.
        et_qty.setText("1");
        et_unitPrice.setText(null);
        tv_amount.setText(null);
        tv_validityPeriodTag.setText(null);
        tv_endDate.setText(null);
        // The validity-date icon is hidden until a product whose validity tag is "1" is picked
        // again.
        iv_endDate.setVisibility(View.INVISIBLE);

        // 以下为字段，不是表格
        et_perRebate.setText(null);
        et_remark.setText(null);
        tv_saleQty.setText(null);
        tv_inventory.setText(null);
        // Restoring "请选择" makes hasEmptyData treat the row as needing a serial status, until the
        // product picker sets the "无串号" hint.
        tv_imeiStatus.setHint("请选择");
        tv_imeiStatus.setText(null);
        tv_imeiStatusId.setText(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pickers closed without an answer give null data, and nothing changes.
        if (data == null)
        {
            return;
        }
        switch (requestCode)
        {
            // All row pickers use request code 10. The result code carries the row index, and the
            // whichHelp extra tells product, warehouse and serial-status answers apart.
            case 10:
                setDataReturnValues(data, resultCode);
                break;
            case 60:
                // SUPPLIER_HELP_CODE is the result code the supplier picker uses for a chosen
                // supplier. Any other code leaves the current supplier unchanged.
                if (resultCode == Constants.SUPPLIER_HELP_CODE)
                {
                    Supplier supplier = (Supplier)data.getSerializableExtra("supplier");
                    String balanceAmounts = data.getStringExtra("balanceAmounts");
                    // A returned supplier also sets the displayed balance and the invoice radio
                    // buttons. It overrides the salesman only when both the market salesman id and
                    // name are present, and it resets the balance scope to 2 to match the label.
                    if (supplier != null)
                    {
                        supplierId = supplier.getId();
                        tv_supplier.setText(supplier.getName());
                        tv_balance.setText(balanceAmounts);
                        isNeedInvioces = supplier.getIsNeedInvioces();
                        if (isNeedInvioces == 1)
                        {
                            rbtn_yes.setChecked(true);
                        } else if (isNeedInvioces == 0)
                        {
                            rbtn_no.setChecked(true);
                        }

                        String marketSalesName = supplier.getMarketSalesName();
                        String marketSalesId = supplier.getMarketSalesId();
                        if (!TextUtils.isEmpty(marketSalesId) && !TextUtils.isEmpty(marketSalesName))
                        {
                            salesId = marketSalesId;
                            tv_salesman.setText(marketSalesName);
                        }

                        tv_balanceRange.setText("显示核算公司往来");
                        commitScopeFlag = 2;
                    }
                }
                break;
            // Request code 70 fills the invoice title id and name that CommitTask sends.
            case 70:
                if (resultCode == RESULT_OK)
                {
                    Company company = (Company)data.getSerializableExtra("invoice_title");
                    invoiceCompanyId = company.getId();
                    invoiceCompanyName = company.getName();
                    tv_invoiceTitle.setText(invoiceCompanyName);
                }
                break;
            case 80:
                // SALEMAN_HELP_CODE is the result code of the salesman picker. The same code is
                // used for 80 (purchase salesman) and 90 (free-approval auditor), so only the
                // request code tells them apart.
                if (resultCode == Constants.SALEMAN_HELP_CODE)
                {
                    salesId = data.getStringExtra("saleId");
                    salesName = data.getStringExtra("saleName");
                    tv_salesman.setText(salesName);
                }
                break;
            // tv_auditor is set in showFreeAuditDialog, which starts this request. A local
            // salesName is used so the purchase salesman field is left untouched.
            case 90:
                if (resultCode == Constants.SALEMAN_HELP_CODE)
                {
                    auditorId = data.getStringExtra("saleId");
                    String salesName = data.getStringExtra("saleName");
                    tv_auditor.setText(salesName);
                }
                break;
            case 99:
                // ATTACHMENT_RESULT_OK is the attachment screen's result code. The returned list
                // replaces the previous attachments entirely.
                if (resultCode == Constants.ATTACHMENT_RESULT_OK)
                {
                    uris = data.getParcelableArrayListExtra("uris");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by ClearDialog with the menu number it was created with. 1 clears the header but
     * keeps the remark, 2 clears the products, and 3 is the commit confirmation. 4 commits without
     * the attachment step.
     */
    @Override
    public void onExecute(int whichMenu)
    {
        if (whichMenu == 1)
        {
            clearMemberInfo(0);
        } else if (whichMenu == 2)
        {
            clearProducts();
        } else if (whichMenu == 3)
        {
            // With no attachments the save runs at once. Otherwise UploadTask runs first and
            // starts CommitTask only after a successful upload.
            if (uris == null || uris.size() == 0)
            {//为空-直接提交 不为空-先上传文件 成功后再提交
                new CommitTask().execute();
            } else
            {
                new UploadTask().execute();
            }
        } else if (whichMenu == 4)
        {
            new CommitTask().execute();
        }
    }

    /**
     * Uploads the chosen attachments under a generated id with bill type "PO". Photos are
     * compressed first. On success the id becomes presetBillId, so the bill saved next refers to
     * the uploaded files.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean>
    {
        private LoadingDialog loadingDialog3;
        private String mResultMsg;
        private String randomBillId;

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // The id is the current time in milliseconds plus a random 0 to 999, written as a
                // decimal string; for example, 1000000 plus 42 gives "1000042".
                randomBillId = "" + (System.currentTimeMillis() + new Random().nextInt(1000));
                List<File> photos = new ArrayList<>();
                List<File> otherFiles = new ArrayList<>();
                for (FileUri fileUri : uris)
                {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();
                    // fileType 0 marks a photo, whose content Uri PhotoUtils turns into a file
                    // path. Any other type uses uri.toString() directly as the path.
                    if (fileType == 0)
                    {
                        File file = new File(PhotoUtils.getPath(PurchaseOrderActivity.this, uri));
                        photos.add(file);
                    } else
                    {
                        File file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }
                // Luban compresses only the photos. Files under the ignoreBy threshold of 150,
                // which Luban measures in kilobytes, are passed through unchanged. Other files are
                // uploaded as they are.
                List<File> files = Luban.with(PurchaseOrderActivity.this).load(photos).ignoreBy
                        (150).get();//压缩
                String response = OkHttpUtils.upload(randomBillId, "PO", files, otherFiles);
                JSONObject json = new JSONObject(response);
                // resultcode 200 means success. Any other code stores resultmsg for the toast. An
                // exception leaves mResultMsg empty, so onPostExecute shows the generic error.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            loadingDialog3.dismiss();
            if (success)
            {
                // presetBillId is assigned before CommitTask starts because that task reads it in
                // its background request.
                presetBillId = randomBillId;
                new CommitTask().execute();
            } else
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * Fetches the SALE_DIVIDE system parameter. Every request in this class has the same shape:
     * requrl names the endpoint, bizparams.data holds the business fields, and sysparams holds
     * gsdm, the platform code, the token and the user id from MainActivity.
     */
    private class SysParamsInfoTask extends AsyncTask<Void, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("paramName", "SALE_DIVIDE");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "sysParams/getMultiSysParams");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // An empty data array still counts as success, and param_sale_divide stays 0,
                    // so the invoice title is never forced.
                    if (jsonArray != null && jsonArray.length() != 0)
                    {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                        param_sale_divide = jsonObject1.getInt("paramValue");
                    }
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            // The null and isShowing checks avoid dismissing a dialog that is not showing.
            if (loadingDialog != null && loadingDialog.isShowing())
            {
                loadingDialog.dismiss();
            }
            if (!success)
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "获取最近采购价控制参数失败，请" +
                            "检查网络或重新进入此界面！", Toast.LENGTH_LONG);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * Loads the field configuration for this bill form and turns it into listConfigs.
     * onPostExecute then applies the header rules and adds the first product row.
     */
    private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("menuUrl", "web/purchase/purchaseOrderBill.jsp?type=PO");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "billFieldConfig/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    listConfigs = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        BillFieldConfig billFieldConfig = GsonUtils.gsonToBean(obj.toString(),
                                BillFieldConfig.class);
                        // The three checks are alike. A flag owned by the system (its IsSystem
                        // value is 1) cannot be turned off, so a 0 tag is raised to 1, which
                        // always shows, requires or enables that field.
                        if (billFieldConfig.getDisplayIsSystem() == 1 && billFieldConfig
                                .getDisplayTag() == 0)
                        {
                            billFieldConfig.setDisplayTag(1);
                        }
                        if (billFieldConfig.getRequiredIsSystem() == 1 && billFieldConfig
                                .getRequiredTag() == 0)
                        {
                            billFieldConfig.setRequiredTag(1);
                        }
                        if (billFieldConfig.getEditIsSystem() == 1 && billFieldConfig.getEditTag
                                () == 0)
                        {
                            billFieldConfig.setEditTag(1);
                        }
                        String fieldType = billFieldConfig.getFieldType() + "";//表头或表体
                        String fieldSecondType = billFieldConfig.getFieldSecondType() + "";
                        String fieldName = billFieldConfig.getFieldName();//字段名
                        // For example, fieldType 2, fieldSecondType 1 and fieldName "qty" give the
                        // key "21qty". A later entry with the same key replaces an earlier one.
                        String key = fieldType + fieldSecondType + fieldName;

                        listConfigs.put(key, billFieldConfig);
                    }
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            loadingDialog.dismiss();
            // Set to null after dismissal, since the dialog is not needed again.
            loadingDialog = null;
            if (success)
            {
                if (listConfigs == null || listConfigs.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), "无配置字段信息，请在ERP端配置！", Toast
                            .LENGTH_SHORT).show();
                } else
                {
                    // Header keys change the activity views. Row keys have no header branch and
                    // are applied later, per row, in addProductViewItem.
                    for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet())
                    {
                        String key = entry.getKey();
                        BillFieldConfig value = entry.getValue();

                        int displayTag = value.getDisplayTag();
                        int editTag = value.getEditTag();

                        setVisibleAndEditStatus(key, displayTag, editTag);
                    }
                    // The first row is added only now, so that it, and every later row, gets the
                    // configuration applied when it is inflated.
                    addProductViewItem();
                }
            } else
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * Sends the saved billId for approval. freeApproveTag 1 adds the free-approval flag and the
     * chosen approver; both paths send approveTag 0. onPostExecute closes the activity whether or
     * not the request succeeds.
     */
    private class CommitAuditTask extends AsyncTask<String, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private int freeApproveTag;

        public CommitAuditTask(int freeApproveTag)
        {
            this.freeApproveTag = freeApproveTag;
        }

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billId", billId);
                obj1.put("billType", "PO");
                if (freeApproveTag == 1)
                {
                    obj1.put("approveTag", 0);
                    obj1.put("freeApproveTag", 1);
                    obj1.put("freeApproveUserId", auditorId);
                } else
                {
                    obj1.put("approveTag", 0);
                }

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "purchaseOrder/billApprove");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            loadingDialog.dismiss();

            if (success)
            {
                BaseTools.showToastCenter(getApplicationContext(), "订单提交审批成功！", Toast
                        .LENGTH_SHORT);
            } else
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
            finish();
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * Saves the bill. Most head values come from the fields that hasEmptyData just filled. The
     * response gives billId, auditStatus and flowName, which decide what happens next.
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String balanceAmounts;
        private String estimatedDelivery;
        private int auditStatus;
        private String flowName;

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
            // The views are read on the UI thread in onPreExecute because doInBackground runs on a
            // worker thread.
            balanceAmounts = tv_balance.getText().toString();
            estimatedDelivery = tv_delivery.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (isCancelled())
            {//向服务器发送请求前，检查是否已经取消
                return false;
            }
            try
            {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj4 = new JSONObject();
                obj4.put("billType", "PO");
                obj4.put("createrName", createrName);
                obj4.put("businessDate", businessDate);
                obj4.put("supplierId", supplierId);
                obj4.put("supplierName", supplierName);
                obj4.put("balanceAmounts", balanceAmounts);
                obj4.put("salesId", salesId);
                obj4.put("salesName", salesName);
                obj4.put("isNeedInvioces", isNeedInvioces);
                obj4.put("invoiceCompanyId", invoiceCompanyId);
                obj4.put("invoiceCompanyName", invoiceCompanyName);
                obj4.put("estimatedDelivery", estimatedDelivery);
                obj4.put("remark", headRemark);
                obj4.put("presetBillId", presetBillId);
                obj4.put("scopeFlag", commitScopeFlag);
                obj1.put("head", obj4);
                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                // Every row goes into addDetails, and updateDetails and delDetails are sent empty,
                // because this screen only creates new bills.
                for (int i = 0; i < productLists.size(); i++)
                {
                    RetailDetail rd = productLists.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getProductFullName());
                    obj.put("warehouseId", rd.getWarehouseId());
                    obj.put("warehouseName", rd.getWarehouseName());
                    obj.put("qty", rd.getQty());
                    obj.put("unitPrice", rd.getUnitPrice());
                    obj.put("amounts", rd.getAmounts());
                    obj.put("perRebate", rd.getPerRebate());
                    obj.put("saleQty", rd.getSaleQty());
                    obj.put("validityPeriodDate", rd.getValidityPeriodDate());
                    obj.put("validityPeriodTag", rd.getValidityPeriodTag());
                    obj.put("remark", rd.getRemark());
                    obj.put("imeiStatus", rd.getImeiStatus());
                    obj.put("imeiStatusName", rd.getImeiStatusName());

                    jsonArrays.put(obj);
                }
                // productDetails is left out when the list is empty. hasEmptyData already rejects
                // an order with no rows.
                if (productLists.size() != 0)
                {
                    obj2.put("addDetails", jsonArrays);
                    obj2.put("updateDetails", new JSONArray());
                    obj2.put("delDetails", new JSONArray());
                    obj1.put("productDetails", obj2);
                }
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "purchaseOrder/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject obj = returndata.getJSONObject("data");

                    BillReturnData billReturnData = GsonUtils.gsonToBean(obj.toString(),
                            BillReturnData.class);
                    BillReturnData.HeadBean head = billReturnData.getHead();
                    // billId is written here, on the worker thread, and read after onPostExecute
                    // by the dialogs and by CommitAuditTask.
                    billId = head.getBillId();
                    auditStatus = head.getAuditStatus();
                    flowName = head.getFlowName();
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            loadingDialog.dismiss();
            if (success)
            {
                // An audit status other than -1, 3 or 4 is treated as finished and shows the
                // success dialog. For example, status 3 takes the approval path: a flowName of
                // "自由审批" opens the approver dialog, and any other flow submits at once with
                // CommitAuditTask(0).
                if (auditStatus != -1 && auditStatus != 3 && auditStatus != 4)
                {//直接成功弹窗 重置界面
                    showSucceededDialog2();
                } else
                {
                    BaseTools.showToastCenter(getApplicationContext(), "订单提交成功，正在提交" +
                            "审批中！", Toast.LENGTH_LONG);
                    if ("自由审批".equals(flowName))
                    {
                        showFreeAuditDialog();
                    } else
                    {
                        new CommitAuditTask(0).execute();
                    }
                }
            } else
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * Fetches the sales quantity and stock for one product and warehouse pair. It holds the
     * TextViews of the row that asked, so the answer lands in that row even if rows are added or
     * moved meanwhile.
     */
    private class GetSalesAndInventoryTask extends AsyncTask<String, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String productId;
        private String warehouseId;
        private TextView tv_saleQty;
        private TextView tv_inventory;
        private String saleQty;
        private String productInventoryQty;

        public GetSalesAndInventoryTask(String productId, String warehouseId, TextView tv_saleQty,
                                        TextView tv_inventory)
        {
            this.productId = productId;
            this.warehouseId = warehouseId;
            this.tv_saleQty = tv_saleQty;
            this.tv_inventory = tv_inventory;
        }

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                JSONObject obj1 = new JSONObject();
                obj1.put("extendType", "PO");
                JSONArray jsonArray1 = new JSONArray();
                JSONObject obj2 = new JSONObject();
                obj2.put("productId", productId);
                obj2.put("warehouseId", warehouseId);
                jsonArray1.put(obj2);
                obj1.put("details", jsonArray1);


                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "purchaseOrder/getSaleAndStockQty");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // An empty data array counts as success with both values still null, so
                    // onPostExecute clears both TextViews.
                    if (jsonArray == null || jsonArray.length() == 0)
                    {
                        return true;//无数据
                    }
                    JSONObject object = jsonArray.getJSONObject(0);
                    // A missing key leaves that value null, which clears the matching view instead
                    // of keeping a stale number.
                    if (object.has("saleQty"))
                    {
                        saleQty = object.getString("saleQty");

                    }
                    if (object.has("productInventoryQty"))
                    {
                        productInventoryQty = object.getString("productInventoryQty");

                    }
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            loadingDialog.dismiss();

            if (success)
            {
                tv_saleQty.setText(saleQty);
                tv_inventory.setText(productInventoryQty);
            } else
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "获取采购价失败，请重新选择",
                            Toast.LENGTH_SHORT);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * Fetches the supplier's balance for the scope given as the task parameter. onlyBanlance is
     * sent as 1. On success it shows the formatted balance, sets the scope label, and stores the
     * scope for the commit.
     */
    private class GetBalanceAmountsTask extends AsyncTask<Integer, Void, Boolean>
    {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String balanceAmounts;
        private Integer scopeFlag;

        @Override
        protected void onPreExecute()
        {//start progress
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            try
            {
                // The scope is kept in a field so onPostExecute can choose the label and update
                // commitScopeFlag.
                scopeFlag = params[0];
                JSONObject obj1 = new JSONObject();
                obj1.put("supplierCustId", supplierId);
                obj1.put("companyId", MainActivity.companyId);
                obj1.put("scopeFlag", scopeFlag);
                obj1.put("onlyBanlance", 1);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "payable/getSupplierInfo");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200)
                {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject object2 = returndata.getJSONObject("data");
                    //BalanceAmounts账户余额往来金额
                    if (object2.has("balanceAmounts"))
                    {
                        balanceAmounts = object2.getString("balanceAmounts");
                    }
                    return true;
                } else
                {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {//stop progress
            loadingDialog.dismiss();
            if (success)
            {
                // ArithUtils.format formats the returned balance text before it is shown.
                tv_balance.setText(ArithUtils.format(balanceAmounts));
                //value{1-表示显示全部往来,2-表示显示核算公司往来,3-表示显示当前公司往来}
                if (scopeFlag == 1)
                {
                    tv_balanceRange.setText("显示全公司往来");
                } else if (scopeFlag == 2)
                {
                    tv_balanceRange.setText("显示核算公司往来");
                } else
                {
                    tv_balanceRange.setText("显示当前公司往来");
                }
                // commitScopeFlag changes only here, on success, so a failed fetch keeps the
                // earlier scope, which still matches the balance on screen.
                commitScopeFlag = scopeFlag;
            } else
            {
                if (TextUtils.isEmpty(mResultMsg))
                {
                    BaseTools.showToast(getApplicationContext(), "获取往来余额失败，请重新选择！",
                            Toast.LENGTH_LONG);
                } else
                {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled()
        {//as well as when you kill the async task doing bg work
        }
    }

    /**
     * A dialog that cannot be cancelled forces a choice after a save that needs no further
     * approval. show() is called before setContentView, and the views are looked up only after the
     * content is set.
     */
    private void showSucceededDialog2()
    {
        final Dialog successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();

        successDialog.setContentView(R.layout.dlg_commit_success_prompt_purchase_order);
        TextView tv_hint = (TextView)successDialog
                .findViewById(R.id.dlg_commit_success_tv_hint);
        Button btn_left = (Button)successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_middle = (Button)successDialog.findViewById(R.id
                .dlg_commit_success_btn_middle);
        Button btn_right = (Button)successDialog.findViewById(R.id
                .dlg_commit_success_btn_right);

        // The returned billId is put into the string resource's placeholder.
        tv_hint.setText(getString(R.string.dlg_purchase_order_commit_success_hint, billId));
        btn_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The search screen is opened only when a bill id came back. This activity stays
                // open underneath it.
                if (TextUtils.isEmpty(billId))
                {
                    Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题", Toast
                            .LENGTH_SHORT).show();
                } else
                {
                    successDialog.dismiss();
                    Intent it = new Intent(PurchaseOrderActivity.this,
                            PurchaseOrderSearchActivity.class);
                    startActivity(it);
                }
            }
        });
        btn_middle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                successDialog.dismiss();
                // Starting a new order clears the whole header, including the remark (flag 1),
                // trims the product rows to one blank row, and drops the attachments and
                // presetBillId so the next upload gets a new id.
                clearMemberInfo(1);
                clearProducts();
                uris = null;
                presetBillId = null;
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                successDialog.dismiss();
                // Closes the order screen after the save.
                finish();
            }
        });
    }

    /**
     * Asks for an approver when the saved bill's flow is free approval. tv_auditor is kept as a
     * field because the approver picker answers through onActivityResult request code 90.
     */
    private void showFreeAuditDialog()
    {//选择自由审批弹窗 自由审批-对应{自由审批 审批人 人员选择控件}
        final Dialog successDialog = new Dialog(this, R.style.dialog_normal);
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();

        successDialog.setContentView(R.layout.dlg_free_audit_purchase_order);
        tv_auditor = (TextView)successDialog
                .findViewById(R.id.dlg_free_audit_tv_auditor);
        Button btn_left = (Button)successDialog.findViewById(R.id.dlg_free_audit_btn_left);
        Button btn_right = (Button)successDialog.findViewById(R.id.dlg_free_audit_btn_right);

        tv_auditor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(PurchaseOrderActivity.this,
                        SaleManActivity.class);
                // tag 3 opens the salesman picker as an approver chooser. Its SALEMAN_HELP_CODE
                // answer is told apart from the purchase salesman only by the request code 90.
                it.putExtra("tag", 3);
                startActivityForResult(it, 90);
            }
        });
        btn_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both the bill id and the approver name shown in tv_auditor must be present. Only
                // then is the dialog closed and CommitAuditTask(1) sent with auditorId.
                if (TextUtils.isEmpty(billId))
                {
                    Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题", Toast
                            .LENGTH_SHORT).show();
                    return;
                }
                String auditor = tv_auditor.getText().toString();
                if (TextUtils.isEmpty(auditor))
                {
                    Toast.makeText(getApplicationContext(), "请选择审批人！", Toast.LENGTH_SHORT)
                            .show();
                } else
                {
                    successDialog.dismiss();
                    new CommitAuditTask(1).execute();
                }
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skipping free approval resets the form and drops attachments and presetBillId,
                // like the success dialog's continue button.
                successDialog.dismiss();
                // flag 1 makes clearMemberInfo clear the head remark as well.
                clearMemberInfo(1);
                clearProducts();
                uris = null;
                presetBillId = null;
            }
        });

    }

    /**
     * Resets the header fields and views. Business date goes back to today, the invoice choice to
     * "no", and the scope to 2 with an empty label. flag 1 also clears the remark. calendar and
     * calendar2 are not reset, so the pickers reopen at their last dates.
     */
    private void clearMemberInfo(int flag)
    {
        //清除表头信息
        invoiceCompanyName = null;
        invoiceCompanyId = null;
        salesName = null;
        salesId = null;
        supplierName = null;
        supplierId = null;

        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        tv_businessDate.setText(businessDate);
        tv_supplier.setText(null);
        tv_balance.setText(null);
        tv_salesman.setText(null);
        rbtn_no.setChecked(true);
        isNeedInvioces = 0;//0否1是
        tv_invoiceTitle.setText(null);
        tv_delivery.setText(null);
        if (flag == 1)
        {
            et_headRemark.setText(null);
        }
        tv_balanceRange.setText(null);
        commitScopeFlag = 2;
    }

    private void setDataReturnValues(Intent data, int resultCode)
    {
        // whichHelp says which picker answered: 1 for product, 2 for warehouse, 3 for serial
        // status. Other values change no fields, but the sales and stock fetch below can still
        // run.
        int whichHelp = data.getIntExtra("whichHelp", -1);
        // The result code is used as the index of the row that opened the picker. The pickers were
        // started with that index as an extra.
        View childView = llyt_products.getChildAt(resultCode);
        //以下为字段，不是表格
        TextView tv_saleQty = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_sale_qty);
        TextView tv_inventory = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_inventory);
        TextView tv_productId = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_product_id);
        TextView tv_warehouseId = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_warehouse_id);
        TextView tv_imeiStatus = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_imei_status);
        TextView tv_imeiStatusId = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_imei_status_id);

        if (whichHelp == 1)
        {//商品帮助返回数据
            TextView tv_product = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_product);
            EditText et_unitPrice = (EditText)childView
                    .findViewById(R.id.item_purchase_order_product_et_price);
            TextView tv_validityPeriodTag = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_tag);
            TextView tv_endDate = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_date);
            ImageView iv_endDate = (ImageView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_date_iv);

            String unitPrice = data.getStringExtra("productUnitPrice");
            // The product array is read by position: [0] id, [1] name, [2] serial-number flag, [3]
            // validity tag. The unit price comes in its own extra and fires the row's price
            // watcher when it is set.
            String[] products = data.getStringArrayExtra("product");
            tv_productId.setText(products[0]);
            tv_product.setText(products[1]);
            // 设置单价
            et_unitPrice.setText(unitPrice);
            String validityPeriodTag = products[3];
            tv_validityPeriodTag.setText(validityPeriodTag);
            // A validity tag of "1" enables the date field and shows its icon. Any other value
            // disables the field and removes the icon from the layout.
            if ("1".equals(validityPeriodTag))
            {
                tv_endDate.setEnabled(true);
                iv_endDate.setVisibility(View.VISIBLE);
            } else
            {
                tv_endDate.setEnabled(false);
                iv_endDate.setVisibility(View.GONE);
            }
            //{0无串号1有串号}
            if (products.length >= 3)
            {// 设置串号状态
                String imeiCount = products[2];
                if ("0".equals(imeiCount))
                {
                    tv_imeiStatus.setEnabled(false);
                    tv_imeiStatus.setHint("无串号商品，不可选择");
                    tv_imeiStatus.setText(null);
                    tv_imeiStatusId.setText(null);
                } else
                {
                    // A product with serial numbers gets its hint back, and "21imeiStatus" editTag
                    // decides whether it is enabled. Without that configuration entry, the enabled
                    // state is left as it was.
                    tv_imeiStatus.setHint("请选择");
                    //设置启用禁用
                    if (listConfigs != null)
                    {
                        BillFieldConfig billFieldConfig = listConfigs.get("21imeiStatus");
                        if (billFieldConfig != null)
                        {
                            if (billFieldConfig.getEditTag() == 1)
                            {//是否可编辑0否1是
                                tv_imeiStatus.setEnabled(true);
                            } else
                            {
                                tv_imeiStatus.setEnabled(false);
                            }
                        }
                    }
                }
            }
        } else if (whichHelp == 2)
        {//仓库帮助返回数据
            TextView tv_warehouse = (TextView)childView
                    .findViewById(R.id.item_purchase_order_product_tv_warehouse);
            // The warehouse array holds [0] id and [1] name. Only the id is sent as the row's
            // warehouseId.
            String[] strs = data.getStringArrayExtra("warehouse");
            tv_warehouse.setText(strs[1]);
            tv_warehouseId.setText(strs[0]);
        } else if (whichHelp == 3)
        {//设置串号状态
            HelpOption option = (HelpOption)data.getSerializableExtra("helpOption");
            tv_imeiStatusId.setText(option.getId());
            tv_imeiStatus.setText(option.getName());
        }


        String productId = tv_productId.getText().toString();
        String warehouseId = tv_warehouseId.getText().toString();
        if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(warehouseId))
        {//获取销量和库存
            new GetSalesAndInventoryTask(productId, warehouseId, tv_saleQty,
                    tv_inventory).execute();
        }
    }

    /**
     * Inflates one product row and applies the row-level configuration to it. It wires the row's
     * buttons and pickers, appends the row, attaches the quantity and price watchers, and
     * renumbers all rows.
     */
    private void addProductViewItem()
    {
        final View childView = View.inflate(this,
                R.layout.item_purchase_order_product, null);
        TextView tv_add = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_add);
        TextView tv_clear = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_clear);
        TextView tv_del = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_del);
        TextView tv_warehouse = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_warehouse);
        TextView tv_product = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_product);
        EditText et_unitPrice = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_price);
        EditText et_qty = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_qty);
        TextView tv_amount = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_amount);
        TextView tv_endDate = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_date);

        EditText et_perRebate = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_per_rebate);
        EditText et_remark = (EditText)childView
                .findViewById(R.id.item_purchase_order_product_et_remark);
        TextView tv_saleQty = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_sale_qty);
        TextView tv_inventory = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_inventory);

        ImageButton ibtn_sub = (ImageButton)childView
                .findViewById(R.id.item_purchase_order_product_ibtn_sub);
        ImageButton ibtn_add = (ImageButton)childView
                .findViewById(R.id.item_purchase_order_product_ibtn_add);

        LinearLayout llyt_product = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_product);
        LinearLayout llyt_warehouse = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_warehouse);
        RelativeLayout rlyt_qty = (RelativeLayout)childView
                .findViewById(R.id.item_purchase_order_product_rlyt_qty);
        LinearLayout llyt_price = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_price);
        LinearLayout llyt_amount = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_amount);
        LinearLayout llyt_endDate = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_date);
        LinearLayout llyt_perRebate = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_per_rebate);
        LinearLayout llyt_remark = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_remark);
        LinearLayout llyt_saleQty = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_sale_qty);
        LinearLayout llyt_inventory = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_inventory);
        LinearLayout llyt_imeiStatus = (LinearLayout)childView
                .findViewById(R.id.item_purchase_order_product_llyt_imei_status);
        TextView tv_imeiStatus = (TextView)childView
                .findViewById(R.id.item_purchase_order_product_tv_imei_status);
        // Every configuration entry is offered to the row. Header keys match no branch in
        // setProductVisibleAndEditStatus and have no effect.
        if (listConfigs != null && !listConfigs.isEmpty())
        {
            for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet())
            {
                String key = entry.getKey();
                BillFieldConfig config = entry.getValue();

                int displayTag = config.getDisplayTag();
                int editTag = config.getEditTag();

                setProductVisibleAndEditStatus(key, displayTag, editTag, llyt_product, llyt_warehouse
                        , rlyt_qty, llyt_price, llyt_amount, llyt_endDate, llyt_perRebate, llyt_remark,
                        llyt_saleQty, llyt_inventory, tv_product, tv_warehouse, et_qty, ibtn_add,
                        ibtn_sub, et_unitPrice, tv_amount, tv_endDate, et_perRebate, et_remark,
                        tv_saleQty, tv_inventory, tv_imeiStatus, llyt_imeiStatus);
            }
        }

        // The count is taken before this row is added. Zero means this is the first row, the only
        // one that shows the clear-all button. Every row's add button gets a listener.
        if (llyt_products.getChildCount() == 0)
        {
            tv_clear.setVisibility(View.VISIBLE);

            tv_add.setOnClickListener(this);
            tv_clear.setOnClickListener(this);
        } else
        {
            tv_add.setOnClickListener(this);
            tv_clear.setVisibility(View.GONE);
        }

        // Each row gets its own validity-date dialog, which writes into this row's tv_endDate but
        // shares the activity's calendar.
        final DatePickerDialog validityDatePickerDialog = setListener(tv_endDate);

        tv_del.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The index is read before removal. Removing the last row brings back cb_product.
                // Removing row 0 while others remain moves the add and clear buttons onto the new
                // first row, and the totals and numbers are recomputed afterwards.
                int indexOfChild = llyt_products.indexOfChild
                        (childView);
                llyt_products.removeView(childView);
                if (llyt_products.getChildCount() == 0)
                {
                    cb_product.setVisibility(View.VISIBLE);
                } else if (indexOfChild == 0)
                {
                    View childView1 = llyt_products.getChildAt(0);
                    TextView tv_add = (TextView)childView1
                            .findViewById(R.id.item_purchase_order_product_tv_add);
                    TextView tv_clear = (TextView)childView1
                            .findViewById(R.id.item_purchase_order_product_tv_clear);

                    tv_clear.setVisibility(View.VISIBLE);
                    tv_add.setVisibility(View.VISIBLE);

                    tv_add.setOnClickListener(PurchaseOrderActivity.this);
                    tv_clear.setOnClickListener(PurchaseOrderActivity.this);
                }

                calculatorTotalMoney();
                showSerialNumber();
            }
        });

        tv_product.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The index is computed at click time, not when the row was inflated, so deleting
                // earlier rows does not send answers to the wrong row.
                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(PurchaseOrderActivity.this, ProductHelpPurchaseOrderActivity.class);
                it.putExtra("menuName", "采购订单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                it.putExtra("supplierCustId", supplierId);
                startActivityForResult(it, 10);
            }
        });
        tv_warehouse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(PurchaseOrderActivity.this, WarehouseHelpActivity.class);
                it.putExtra("menuName", "采购订单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 2);
                it.putExtra("operaType", "1");//1采购订单选的仓库，0采购入库
                startActivityForResult(it, 10);
            }
        });

        tv_endDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A stored "yyyy-MM-dd" date is split on "-" and its month turned back to
                // zero-based; for example, "Y-03-05" sets month 2, day 5. An empty field sets
                // calendar to its own current values, leaving it unchanged.
                String date = tv_endDate.getText().toString();
                if (TextUtils.isEmpty(date))
                {
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get
                            (Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                } else
                {
                    String[] s = date.split("\\-");
                    int year = Integer.parseInt(s[0]);
                    int month = Integer.parseInt(s[1]);
                    int day = Integer.parseInt(s[2]);
                    calendar.set(year, month - 1, day);
                }
                validityDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get
                                (Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                validityDatePickerDialog.show();
            }
        });

        tv_imeiStatus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = llyt_products.indexOfChild(childView);
                Intent it = new Intent(PurchaseOrderActivity.this, IMEIStatusHelpActivity.class);
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                startActivityForResult(it, 10);
            }
        });

        // The row is added before the listeners and renumbering, so showSerialNumber includes it.
        llyt_products.addView(childView);
        setProductDataChangeListener(et_unitPrice, ibtn_sub, ibtn_add, et_qty, tv_amount);
        showSerialNumber();
    }

    /**
     * Keeps the row amount equal to unit price times quantity, computed with ArithUtils.mul5, and
     * refreshes the totals after each change. An empty price is treated as "0.00".
     */
    private void setProductDataChangeListener(final EditText et_price, ImageButton
            ibtn_sub, ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount)
    {
        final TextWatcher watcher1 = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String str = s.toString();
                // While the quantity is empty, the amount and the totals keep their last values.
                if (TextUtils.isEmpty(str))
                {
                    return;
                }
                Integer qty1 = 0;
                // Only the text "-" on its own is skipped. Any other text is parsed, so "-2" with
                // price 5 gives a negative amount.
                if (str.charAt(0) != '-' || str.length() != 1)
                {//只输入了负号时不计算
                    String unitPrice = et_price.getText().toString();
                    if (TextUtils.isEmpty(unitPrice))
                    {
                        unitPrice = "0.00";
                    }
                    qty1 = Integer.parseInt(str);
                    String multi = ArithUtils.mul5(unitPrice, qty1 + "");
                    tv_amount.setText(multi);
                    calculatorTotalMoney();
                }
            }
        };
        et_qty.addTextChangedListener(watcher1);

        ibtn_sub.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The watcher is removed so setText does not fire a second calculation. The amount
                // is computed directly and the watcher put back; for example, quantity "3" becomes
                // 2 with amount price × 2, and an empty quantity is treated as 0, giving -1.
                et_qty.removeTextChangedListener(watcher1);

                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount))
                {
                    amount = "0";
                }
                int count = Integer.parseInt(amount) - 1;
                et_qty.setText(count + "");

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice))
                {
                    unitPrice = "0.00";
                }
                String unitAmount = ArithUtils.mul5(unitPrice, count + "");
                tv_amount.setText(unitAmount);
                et_qty.addTextChangedListener(watcher1);
                calculatorTotalMoney();
            }
        });

        ibtn_add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Works like the minus button, except the count goes up by one; for example, an
                // empty quantity becomes 1.
                et_qty.removeTextChangedListener(watcher1);

                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount))
                {
                    amount = "0";
                }
                int count = Integer.parseInt(amount) + 1;
                et_qty.setText(count + "");

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice))
                {
                    unitPrice = "0.00";
                }
                String unitAmount = ArithUtils.mul5(unitPrice, count + "");
                tv_amount.setText(unitAmount);
                et_qty.addTextChangedListener(watcher1);
                calculatorTotalMoney();
            }
        });

        et_price.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Text that starts or ends with '.' is skipped, so "12." waits until "12.5" is
                // typed. An empty or "-" quantity counts as 0, giving an amount of zero.
                String str = s.toString();
                if (TextUtils.isEmpty(str))
                {
                    return;
                } else if (str.charAt(0) == '.' || str.charAt(str.length() - 1) == '.')
                {
                    return;
                }
                String qtyStr = et_qty.getText().toString();
                if (TextUtils.isEmpty(qtyStr) || "-".equals(qtyStr))
                {
                    qtyStr = "0";
                }
                String multi = ArithUtils.mul5(str, qtyStr);
                tv_amount.setText(multi);
                calculatorTotalMoney();
            }
        });
    }

    /**
     * Builds one row's validity-date dialog, starting at calendar's date. A chosen date is written
     * zero-padded into that row's TextView and stored in the shared calendar.
     */
    private DatePickerDialog setListener(final TextView tv_date)
    {
        DatePickerDialog.OnDateSetListener validityDateListener = new DatePickerDialog
                .OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day)
            {
                tv_date.setText(year + "-" + ((month + 1) > 9 ? (month + 1) :
                        ("0" + (month + 1))) + "-" + (day > 9 ? day : ("0" + day)));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        return new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                validityDateListener, calendar.get(Calendar.YEAR), calendar.get
                (Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    //商品总金额和总数量，数量、单价变化或删除商品后重新计算
    private void calculatorTotalMoney()
    {
        // Called after any quantity or price change and after a row is deleted. Empty amounts
        // count as 0.00; for example, rows of 10.50 and 4.50 show "￥15.00".
        String sum = "0.00";
        for (int i = 0; i < llyt_products.getChildCount(); i++)
        {
            TextView tv_itemTotalMoney = (TextView)llyt_products.getChildAt(i)
                    .findViewById(R.id.item_purchase_order_product_tv_amount);
            String curr = tv_itemTotalMoney.getText().toString();
            if (TextUtils.isEmpty(curr))
            {
                curr = "0.00";
            }
            sum = ArithUtils.add2(sum, curr);
        }
        tv_totalMoney.setText("￥" + ArithUtils.format3("0.00", sum));

        // Quantities are summed as ints, with empty text or "-" counted as 0; for example, rows of
        // 2, "-" and 3 give 5.
        int totalQty = 0;
        for (int i = 0; i < llyt_products.getChildCount(); i++)
        {
            TextView tv_itemQty = (TextView)llyt_products.getChildAt(i)
                    .findViewById(R.id.item_purchase_order_product_et_qty);
            String itemQtyStr = tv_itemQty.getText().toString();
            if (TextUtils.isEmpty(itemQtyStr) || "-".equals(itemQtyStr))
            {
                itemQtyStr = "0";
            }
            Integer itemQty = Integer.parseInt(itemQtyStr);
            totalQty += itemQty;
        }
        tv_totalQty.setText(totalQty + "");
    }

    /**
     * Renumbers the rows "#1", "#2" and so on in layout order. It runs after every add or delete
     * so the numbers have no gaps.
     */
    private void showSerialNumber()
    {
        for (int i = 0; i < llyt_products.getChildCount(); i++)
        {
            TextView tv_number = (TextView)llyt_products.getChildAt(i)
                    .findViewById(R.id.item_purchase_order_product_tv_number);
            tv_number.setText("#" + (i + 1));
        }
    }

    private boolean isRequired(String key, String inputField)
    {//字段必填且输入为空时返回true，否则返回false
        boolean flag = false;
        if (listConfigs != null && !listConfigs.isEmpty())
        {
            BillFieldConfig config = listConfigs.get(key);
            if (config == null)
            {
                BaseTools.showToastCenter(this, "字段组合KEY(" + key + ")有问题，请查看！",
                        Toast.LENGTH_SHORT);
            } else
            {
                int requiredTag = config.getRequiredTag();
                if (requiredTag == 1)
                {
                    if (TextUtils.isEmpty(inputField))
                    {
                        flag = true;
                    }
                }
            }
        }
        return flag;
    }

    private void setVisibleAndEditStatus(String key, int displayTag, int editTag)
    {//根据键值设置是否显示和是否可编辑
        if (key.equals("15createrName"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_creater.setEnabled(true);
                } else
                {
                    tv_creater.setEnabled(false);
                }
            } else
            {
                llyt_creater.setVisibility(View.GONE);
            }
        } else if (key.equals("15businessDate"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_businessDate.setEnabled(true);
                } else
                {
                    tv_businessDate.setEnabled(false);
                }
            } else
            {
                llyt_businessDate.setVisibility(View.GONE);
            }
        } else if (key.equals("11supplierName"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_supplier.setEnabled(true);
                } else
                {
                    tv_supplier.setEnabled(false);
                }
            } else
            {
                llyt_supplier.setVisibility(View.GONE);
            }
        } else if (key.equals("11balanceAmounts"))
        {//往来余额controls
            // The balance key controls two rows at once: the balance value and the scope selector.
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_balance.setEnabled(true);
                    tv_balanceRange.setEnabled(true);
                } else
                {
                    tv_balance.setEnabled(false);
                    tv_balanceRange.setEnabled(false);
                }
            } else
            {
                llyt_balance.setVisibility(View.GONE);
                llyt_balanceRange.setVisibility(View.GONE);
            }
        } else if (key.equals("11salesName"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_salesman.setEnabled(true);
                } else
                {
                    tv_salesman.setEnabled(false);
                }
            } else
            {
                llyt_salesman.setVisibility(View.GONE);
            }
        } else if (key.equals("11isNeedInvioces"))
        {//是否需要发票 radiobuttons
            // Each radio button in the invoice group is enabled or disabled separately.
            if (displayTag == 1)
            {//是否显示true可用
                boolean isEnabled;
                if (editTag == 1)
                {//是否可编辑
                    isEnabled = true;
                } else
                {
                    isEnabled = false;
                }
                //设置成员的启用禁用
                for (int i = 0; i < rdg_invoice.getChildCount(); i++)
                {
                    rdg_invoice.getChildAt(i).setEnabled(isEnabled);
                }
            } else
            {
                llyt_invoice.setVisibility(View.GONE);
            }
        } else if (key.equals("11invoiceCompanyName"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_invoiceTitle.setEnabled(true);
                } else
                {
                    tv_invoiceTitle.setEnabled(false);
                }
            } else
            {
                llyt_invoiceTitle.setVisibility(View.GONE);
            }
        } else if (key.equals("11estimatedDelivery"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_delivery.setEnabled(true);
                } else
                {
                    tv_delivery.setEnabled(false);
                }
            } else
            {
                llyt_delivery.setVisibility(View.GONE);
            }
        } else if (key.equals("11remark"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    et_headRemark.setEnabled(true);
                } else
                {
                    et_headRemark.setEnabled(false);
                }
            } else
            {
                llyt_headRemark.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Applies one row-level configuration entry to the views of a single row. Keys with no branch
     * here, including every header key, change nothing. It runs once per entry for each new row,
     * so rows added later get the same rules.
     */
    private void setProductVisibleAndEditStatus(String key, int displayTag, int editTag,
                                                LinearLayout llyt_product, LinearLayout
                                                        llyt_warehouse, RelativeLayout rlyt_qty,
                                                LinearLayout llyt_price, LinearLayout llyt_amount,
                                                LinearLayout llyt_endDate, LinearLayout
                                                        llyt_perRebate, LinearLayout llyt_remark,
                                                LinearLayout llyt_saleQty, LinearLayout
                                                        llyt_inventory, TextView tv_product,
                                                TextView tv_warehouse, EditText et_qty,
                                                ImageButton ibtn_add, ImageButton ibtn_sub, EditText
                                                        et_price, TextView tv_amount, TextView
                                                        tv_endDate, EditText et_perRebate,
                                                EditText et_remark, TextView tv_saleQty, TextView
                                                        tv_inventory, TextView tv_imeiStatus,
                                                LinearLayout llyt_imeiStatus)
    {
        if (key.equals("21productFullName"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_product.setEnabled(true);
                } else
                {
                    tv_product.setEnabled(false);
                }
            } else
            {
                llyt_product.setVisibility(View.GONE);
            }
        } else if (key.equals("21warehouseName"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_warehouse.setEnabled(true);
                } else
                {
                    tv_warehouse.setEnabled(false);
                }
            } else
            {
                llyt_warehouse.setVisibility(View.GONE);
            }
        } else if (key.equals("21qty"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    et_qty.setEnabled(true);
                } else
                {
                    // A quantity that cannot be edited also loses its plus and minus buttons,
                    // which would otherwise still change it.
                    ibtn_add.setVisibility(View.GONE);
                    et_qty.setEnabled(false);
                    ibtn_sub.setVisibility(View.GONE);
                }
            } else
            {
                rlyt_qty.setVisibility(View.GONE);
            }
        } else if (key.equals("21unitPrice"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    et_price.setEnabled(true);
                } else
                {
                    et_price.setEnabled(false);
                }
            } else
            {
                llyt_price.setVisibility(View.GONE);
            }
        } else if (key.equals("21amounts"))
        {
            // Amount, sales quantity and stock are display-only, so only their visibility is
            // configured.
            if (displayTag != 1)
            {
                llyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("21validityPeriodDate"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    tv_endDate.setEnabled(true);
                } else
                {
                    tv_endDate.setEnabled(false);
                }
            } else
            {
                llyt_endDate.setVisibility(View.GONE);
            }
        } else if (key.equals("21perRebate"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    et_perRebate.setEnabled(true);
                } else
                {
                    et_perRebate.setEnabled(false);
                }
            } else
            {
                llyt_perRebate.setVisibility(View.GONE);
            }
        } else if (key.equals("21remark"))
        {
            if (displayTag == 1)
            {//是否显示true可用
                if (editTag == 1)
                {//是否可编辑
                    et_remark.setEnabled(true);
                } else
                {
                    et_remark.setEnabled(false);
                }
            } else
            {
                llyt_remark.setVisibility(View.GONE);
            }
        } else if (key.equals("21saleQty"))
        {
            if (displayTag != 1)
            {
                llyt_saleQty.setVisibility(View.GONE);
            }
        } else if (key.equals("21productInventoryQty"))
        {
            if (displayTag != 1)
            {
                llyt_inventory.setVisibility(View.GONE);
            }
        } else if (key.equals("21imeiStatus"))
        {
            // Unlike the other keys, serial status is set to VISIBLE explicitly when it is
            // displayed.
            if (displayTag == 1)
            {//是否显示true可用 串号可编辑controls
                if (editTag == 1)
                {//是否可编辑
                    tv_imeiStatus.setEnabled(true);
                } else
                {
                    tv_imeiStatus.setEnabled(false);
                }
                llyt_imeiStatus.setVisibility(View.VISIBLE);
            } else
            {
                llyt_imeiStatus.setVisibility(View.GONE);
            }
        }

    }
}
