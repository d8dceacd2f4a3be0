/*
 * Builds and submits a wholesale order from one screen: header fields, a chosen customer, delivery
 * and remittance details, and a list of product rows inflated into llyt_productParent. Choices
 * come back two ways, through onActivityResult request codes or through EventBus events posted by
 * help dialogs, and both write the same id and name fields that the save tasks read later.
 * Optional server field configuration, keyed by strings such as "11salesName", decides which rows
 * are shown, editable or required. Submitting runs hasEmptyData, then an optional attachment
 * upload, a server pre-save check, the save and an approval request. Each AsyncTask starts the
 * next one from its onPostExecute.
 */
package com.dalvetra.salesassistant.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AddressInfo;
import com.dalvetra.salesassistant.domain.AreaBean;
import com.dalvetra.salesassistant.domain.AuditCenter;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.CityBean;
import com.dalvetra.salesassistant.domain.Customer;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.ProductWholesale;
import com.dalvetra.salesassistant.domain.SaleWay;
import com.dalvetra.salesassistant.domain.UploadCustomer;
import com.dalvetra.salesassistant.fragment.FragmentHelpAccount;
import com.dalvetra.salesassistant.fragment.FragmentHelpLogistics;
import com.dalvetra.salesassistant.fragment.FragmentHelpLogisticsType;
import com.dalvetra.salesassistant.fragment.FragmentHelpPayWay;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleWay;
import com.dalvetra.salesassistant.fragment.FreeAuditFragment;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GetJsonDataUtil;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.ExpandLayout;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * 描述：批发订单
 */
public class WholesaleOrderActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    // 基础信息
    private LinearLayout llyt_creater;
    private LinearLayout llyt_date;
    private LinearLayout llyt_salesman;
    private LinearLayout llyt_manualNumber;
    private LinearLayout llyt_warehouse;
    private LinearLayout llyt_saleWay;
    private LinearLayout llyt_cashTerm;
    private LinearLayout llyt_needInvoice;
    private LinearLayout llyt_thirdSupplierCust;
    private LinearLayout llyt_thirdUploadTag;
    private LinearLayout llyt_goverTag;
    private LinearLayout llyt_baseRemark;
    private TextView tv_creater;
    private TextView tv_date;
    private EditText et_manualNumber;
    private EditText et_baseRemark;
    private TextView tv_salesman;
    private TextView tv_warehouse;
    private TextView tv_saleWay;
    private RadioGroup rdg_needInvoice;
    private RadioButton rbtn_needInvoiceYes;
    private RadioButton rbtn_needInvoiceNo;
    private RadioGroup rdg_cashTerm;
    private RadioButton rbtn_cashTermYes;
    private RadioButton rbtn_cashTermNo;
    private TextView tv_thirdSupplierCust;
    private CheckBox cb_thirdUploadTag;
    private CheckBox cb_goverTag;
    private TextView tv_totalMoney;
    private TextView tv_totQty;

    // 客户信息
    private LinearLayout llyt_custName;
    private TextView tv_custName;
    private LinearLayout llyt_custGrade;
    private TextView tv_custGrade;
    private LinearLayout llyt_balanceAmounts;
    private TextView tv_balanceAmounts;
    private LinearLayout llyt_receivableAmounts;
    private TextView tv_receivableAmounts;
    private LinearLayout llyt_custAccountPeriod;
    private TextView tv_custAccountPeriod;
    private LinearLayout llyt_custCredit;
    private TextView tv_custCredit;
    private LinearLayout llyt_availableAmount;
    private TextView tv_availableAmount;

    // 物流信息
    private LinearLayout llyt_receiver;
    private EditText et_receiver;
    private LinearLayout llyt_contactPhone;
    private EditText et_contactPhone;
    private LinearLayout llyt_province;
    private TextView tv_province;
    private LinearLayout llyt_city;
    private TextView tv_city;
    private LinearLayout llyt_area;
    private TextView tv_area;
    private LinearLayout llyt_address;
    private EditText et_address;
    private LinearLayout llyt_logistics;
    private TextView tv_logistics;
    private LinearLayout llyt_payWay;
    private TextView tv_payWay;
    private LinearLayout llyt_logisticsType;
    private TextView tv_logisticsType;
    private LinearLayout llyt_logisticsNo;
    private EditText et_logisticsNo;
    private LinearLayout llyt_goodsWeight;
    private EditText et_goodsWeight;

    // 移动终端·汇款信息
    private LinearLayout llyt_account;
    private TextView tv_account;
    private LinearLayout llyt_remitAmount;
    private EditText et_remitAmount;
    private LinearLayout llyt_remitRemark;
    private EditText et_remitRemark;

    // 商品栏目
    private LinearLayout llyt_productParent;

    // 修改业务日期
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the business date as yyyy-MM-dd text. It starts as today's date and changes only
     * through the date picker. It is sent with every product price lookup and in the order head.
     */
    private String businessDate;
    /**
     * Built fresh by showSucceededDialog2 and set back to null by each of its buttons after
     * dismissing it.
     */
    private Dialog successDialog;

    // 业务员、仓库、出库方式....
    private String warehouseId, warehouseName;
    private String salesId, salesName;
    private String custId;
    private String payWayName, payWay;
    private String logisticsTypeName, logisticsTypeId;
    private String logisticsName, logisticsId;
    private String thirdSupplierCustId, thirdSupplierCustName;
    private String saleWayName, saleWayId;
    private String accountId, accountName;
    private String provinceName, cityName, areaName;
    private String provinceCode, cityCode, areaCode;
    /**
     * The full customer object from the customer help screen. CheckBeforeSaveTask and CommitTask
     * call its getters directly, so hasEmptyData must reject a null customer before any save task
     * runs.
     */
    private Customer customer;
    /**
     * Attachments chosen on the attachment screen. When this is null or empty, onExecute goes
     * straight to the pre-save check and skips UploadTask.
     */
    private ArrayList<FileUri> uris;
    /**
     * Rebuilt from the product rows on every call to hasEmptyData. Both save tasks read it, so
     * validation has to run before them to keep the sent rows in step with the screen.
     */
    private List<ProductWholesale> productLists;
    /**
     * Temporary id under which attachments were uploaded. It is set only after a successful upload
     * and sent in the order head so the server can link the files. It stays null when there are no
     * attachments.
     */
    private String presetBillId;
    /**
     * Set from the save response in CommitTask. BillApproveTask and the success dialog's view
     * button both read it, and the "open another order" button clears it along with billType.
     */
    private String billId;
    private String billType;
    /**
     * Field configurations keyed by type, second type and field name. It stays null until
     * BillFieldConfigInfoTask succeeds. While it is null or empty, isRequired returns false and no
     * visibility or edit rules are applied.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    // 地址选择器
    private static final int MSG_LOAD_DATA = 1;
    private static final int MSG_LOAD_SUCCESS = 2;
    private static final int MSG_LOAD_FAILED = 3;
    /**
     * The background loader for province data. It is created only on the first MSG_LOAD_DATA, so
     * repeated clicks before loading finishes do not start a second parse.
     */
    private Thread thread;
    /**
     * Set once MSG_LOAD_SUCCESS arrives. After that, clicks on the address rows open the picker
     * directly instead of loading again.
     */
    private boolean isLoaded = false;
    /**
     * Three parallel lists for the address picker. options2Items.get(p) holds the cities of
     * province p, and options3Items.get(p).get(c) holds the areas of city c in province p. The
     * picker relies on all three having matching shapes.
     */
    private ArrayList<AddressInfo> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<CityBean>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<AreaBean>>> options3Items = new ArrayList<>();

    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which is the main
     * thread during activity construction. That lets the loader thread post results that then
     * touch dialogs and views safely on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Three message kinds drive the address loading: LOAD_DATA starts the parse thread,
            // LOAD_SUCCESS hides the progress dialog and opens the picker, and LOAD_FAILED only
            // hides the progress dialog.
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    // The null check makes the thread a one-time resource for the activity's
                    // lifetime. A later LOAD_DATA after a failure does not start a new parse.
                    if (thread == null) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initJsonData();
                            }
                        });
                        thread.start();
                    }
                    break;
                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    // Any first argument other than 0 hides the dialog; see showProgressDialog.
                    showProgressDialog(1, null);
                    showPickerView();
                    break;
                case MSG_LOAD_FAILED:
                    showProgressDialog(1, null);
                    break;
            }
        }
    };
    /**
     * Replaced with a new instance on each show. Hiding cancels it and sets it back to null, so a
     * hide with nothing showing does nothing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // View lookups must finish before the field-config task and addProductViewItem run,
        // because both read the view fields and llyt_productParent that these init methods fill
        // in.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_wholesale_order);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("批发订单");

        // 初始化View
        initView();

        // 初始化基础信息部分的View
        initBaseInfoView();

        // 监听
        setListener();

        // 初始化客户信息
        addCustomerView();

        // 初始化物流信息
        addLogisticsView();

        // 初始化移动终端汇款信息
        addRemittanceView();

        /**
         * 是否启动定制化单据字段配置功能
         *
         * 1：正常启用,就需要查询对应的菜单字段配置
         * 其他：没有启动，就按照老方式加载
         */
        if (MainActivity.bill_field_config == 1) {
            // With configuration enabled, the first product row is added only in
            // BillFieldConfigInfoTask.onPostExecute, after listConfigs exists, so that row picks
            // up the per-row display and edit settings. The default sale way task below runs at
            // the same time, independent of this branch.
            BillFieldConfigInfoTask task = new BillFieldConfigInfoTask();
            task.execute();
        } else {
            // 刷新商品信息
            addProductViewItem();
        }


        // 设置默认的出库方式
        new GetDefaultSaleWayTask().execute();
    }

    /**
     * Finds the header views, routes their row clicks to onClick, and fills in the creator and
     * today's date. The creator text later counts as required in hasEmptyData.
     */
    private void initBaseInfoView() {
        llyt_creater = (LinearLayout) findViewById(R.id.wholesale_llyt_creater);
        tv_creater = (TextView) findViewById(R.id.wholesale_tv_creater);
        llyt_date = (LinearLayout) findViewById(R.id.wholesale_llyt_date);
        tv_date = (TextView) findViewById(R.id.wholesale_tv_date);
        llyt_salesman = (LinearLayout) findViewById(R.id.wholesale_llyt_salesman);
        tv_salesman = (TextView) findViewById(R.id.wholesale_tv_salesman);
        llyt_manualNumber = (LinearLayout) findViewById(R.id.wholesale_llyt_manual_number);
        et_manualNumber = (EditText) findViewById(R.id.wholesale_et_manual_number);
        llyt_warehouse = (LinearLayout) findViewById(R.id.wholesale_llyt_warehouse);
        tv_warehouse = (TextView) findViewById(R.id.wholesale_tv_warehouse);
        llyt_saleWay = (LinearLayout) findViewById(R.id.wholesale_llyt_sale_way);
        tv_saleWay = (TextView) findViewById(R.id.wholesale_tv_sale_way);
        llyt_needInvoice = (LinearLayout) findViewById(R.id.wholesale_llyt_need_invoice);
        rdg_needInvoice = (RadioGroup) findViewById(R.id.wholesale_rdg_need_invoice);
        rbtn_needInvoiceYes = (RadioButton) findViewById(R.id.wholesale_rbtn_need_invoice_yes);
        rbtn_needInvoiceNo = (RadioButton) findViewById(R.id.wholesale_rbtn_need_invoice_no);
        llyt_cashTerm = (LinearLayout) findViewById(R.id.wholesale_llyt_cash_term);
        rdg_cashTerm = (RadioGroup) findViewById(R.id.wholesale_rdg_cash_term);
        rbtn_cashTermYes = (RadioButton) findViewById(R.id.wholesale_rbtn_cash_term_yes);
        rbtn_cashTermNo = (RadioButton) findViewById(R.id.wholesale_rbtn_cash_term_no);
        llyt_thirdSupplierCust = (LinearLayout) findViewById(R.id.wholesale_llyt_third_supplier_cust);
        tv_thirdSupplierCust = (TextView) findViewById(R.id.wholesale_tv_third_supplier_cust);
        llyt_thirdUploadTag = (LinearLayout) findViewById(R.id.wholesale_llyt_third_upload_tag);
        cb_thirdUploadTag = (CheckBox) findViewById(R.id.wholesale_cb_third_upload_tag);
        llyt_goverTag = (LinearLayout) findViewById(R.id.wholesale_llyt_third_gover_tag);
        cb_goverTag = (CheckBox) findViewById(R.id.wholesale_cb_third_gover_tag);
        llyt_baseRemark = (LinearLayout) findViewById(R.id.wholesale_llyt_base_remark);
        et_baseRemark = (EditText) findViewById(R.id.wholesale_et_base_remark);
        tv_totQty = (TextView) findViewById(R.id.wholesale_tv_total_qty);
        tv_totalMoney = (TextView) findViewById(R.id.wholesale_tv_total_money);
        llyt_creater = (LinearLayout) findViewById(R.id.wholesale_llyt_creater);
        tv_creater = (TextView) findViewById(R.id.wholesale_tv_creater);

        // 产品信息
        llyt_productParent = (LinearLayout) findViewById(R.id.wholesale_llyt_products);
        CheckBox cb_attach = (CheckBox) findViewById(R.id.wholesale_cb_attach);
        cb_attach.setOnClickListener(this);

        // Clicks on these rows go to the shared onClick, which tells them apart by view id.
        llyt_creater.setOnClickListener(this);
        llyt_date.setOnClickListener(this);
        llyt_salesman.setOnClickListener(this);
        llyt_warehouse.setOnClickListener(this);
        llyt_saleWay.setOnClickListener(this);
        llyt_thirdSupplierCust.setOnClickListener(this);

        // The creator is the logged-in user's real name from MainActivity. No click handler
        // changes it, so an empty value here can only be corrected by reopening the screen.
        tv_creater.setText(MainActivity.realName);

        // Uses the same yyyy-MM-dd layout that the date picker listener produces, so product
        // lookups get one date format whichever path set it.
        businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        tv_date.setText(businessDate);
    }

    /**
     * Sets up the four collapsible sections: the base section starts expanded and the customer,
     * logistics and remittance sections start collapsed. Each header label swaps its own text
     * between two words and then calls toggleExpand on its section.
     */
    private void initView() {
        ExpandLayout expand_base = (ExpandLayout) findViewById(R.id.expand_base);
        ExpandLayout expand_customer = (ExpandLayout) findViewById(R.id.expand_customer);
        ExpandLayout expand_logistics = (ExpandLayout) findViewById(R.id.expand_logistics);
        ExpandLayout expand_remittance = (ExpandLayout) findViewById(R.id.expand_remittance);

        // true opens the section at start and false keeps it closed.
        expand_base.initExpand(true);
        expand_customer.initExpand(false);
        expand_logistics.initExpand(false);
        expand_remittance.initExpand(false);

        final TextView tv_expand_base = (TextView) findViewById(R.id.wholesale_tv_expand_base);
        final TextView tv_expand_cust = (TextView) findViewById(R.id.wholesale_tv_expand_customer);
        final TextView tv_expand_logistics = (TextView) findViewById(R.id.wholesale_tv_expand_logistics);
        final TextView tv_expand_remit = (TextView) findViewById(R.id.wholesale_tv_expand_remittance);
        Button btn_commit = (Button) findViewById(R.id.wholesale_btn_commit);
        CheckBox cb_attach = (CheckBox) findViewById(R.id.wholesale_cb_attach);
        cb_attach.setOnClickListener(this);

        // 监听
        btn_commit.setOnClickListener(this);
        // The current label text decides which word to show next. toggleExpand runs on every click
        // whichever word was shown.
        tv_expand_base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_expand_base.getText().toString().equals("展开")) {
                    tv_expand_base.setText("收起");
                } else {
                    tv_expand_base.setText("展开");
                }
                expand_base.toggleExpand();
            }
        });

        tv_expand_cust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_expand_cust.getText().toString().equals("展开")) {
                    tv_expand_cust.setText("收起");
                } else {
                    tv_expand_cust.setText("展开");
                }
                expand_customer.toggleExpand();
            }
        });

        tv_expand_logistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_expand_logistics.getText().toString().equals("展开")) {
                    tv_expand_logistics.setText("收起");
                } else {
                    tv_expand_logistics.setText("展开");
                }
                expand_logistics.toggleExpand();
            }
        });

        tv_expand_remit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_expand_remit.getText().toString().equals("展开")) {
                    tv_expand_remit.setText("收起");
                } else {
                    tv_expand_remit.setText("展开");
                }
                expand_remittance.toggleExpand();
            }
        });
    }

    /**
     * Looks up the customer summary views. Only the customer name row is clickable; the other rows
     * are display-only values filled from the chosen Customer.
     */
    private void addCustomerView() {
        llyt_custName = (LinearLayout) findViewById(R.id.item_wholesale_llyt_cust);
        tv_custName = (TextView) findViewById(R.id.item_wholesale_tv_cust);
        llyt_custGrade = (LinearLayout) findViewById(R.id.item_wholesale_llyt_cust_grade);
        tv_custGrade = (TextView) findViewById(R.id.item_wholesale_tv_cust_grade);
        llyt_balanceAmounts = (LinearLayout) findViewById(R.id.item_wholesale_llyt_balance_amounts);
        tv_balanceAmounts = (TextView) findViewById(R.id.item_wholesale_tv_balance_amounts);
        llyt_receivableAmounts = (LinearLayout) findViewById(R.id.item_wholesale_llyt_receivable_amounts);
        tv_receivableAmounts = (TextView) findViewById(R.id.item_wholesale_tv_receivable_amounts);
        llyt_custAccountPeriod = (LinearLayout) findViewById(R.id.item_wholesale_llyt_cust_account_period);
        tv_custAccountPeriod = (TextView) findViewById(R.id.item_wholesale_tv_cust_account_period);
        llyt_custCredit = (LinearLayout) findViewById(R.id.item_wholesale_llyt_cust_credit);
        tv_custCredit = (TextView) findViewById(R.id.item_wholesale_tv_cust_credit);
        llyt_availableAmount = (LinearLayout) findViewById(R.id.item_wholesale_llyt_available_amount);
        tv_availableAmount = (TextView) findViewById(R.id.item_wholesale_tv_available_amount);

        // 监听
        llyt_custName.setOnClickListener(this);
    }

    /**
     * Looks up the delivery views. The province, city and area rows all lead to the same address
     * picker through onClick. Logistics company, pay way and logistics type open help dialogs
     * whose choices come back as EventBus events.
     */
    private void addLogisticsView() {
        llyt_receiver = (LinearLayout) findViewById(R.id.item_wholesale_llyt_receiver);
        et_receiver = (EditText) findViewById(R.id.item_wholesale_et_receiver);
        llyt_contactPhone = (LinearLayout) findViewById(R.id.item_wholesale_llyt_contact_phone);
        et_contactPhone = (EditText) findViewById(R.id.item_wholesale_et_contact_phone);
        llyt_province = (LinearLayout) findViewById(R.id.item_wholesale_llyt_province);
        tv_province = (TextView) findViewById(R.id.item_wholesale_tv_province);
        llyt_city = (LinearLayout) findViewById(R.id.item_wholesale_llyt_city);
        tv_city = (TextView) findViewById(R.id.item_wholesale_tv_city);
        llyt_area = (LinearLayout) findViewById(R.id.item_wholesale_llyt_area);
        tv_area = (TextView) findViewById(R.id.item_wholesale_tv_area);
        llyt_address = (LinearLayout) findViewById(R.id.item_wholesale_llyt_address);
        et_address = (EditText) findViewById(R.id.item_wholesale_et_address);
        llyt_logistics = (LinearLayout) findViewById(R.id.item_wholesale_llyt_logistics);
        tv_logistics = (TextView) findViewById(R.id.item_wholesale_tv_logistics);
        llyt_payWay = (LinearLayout) findViewById(R.id.item_wholesale_llyt_pay_way);
        tv_payWay = (TextView) findViewById(R.id.item_wholesale_tv_pay_way);
        llyt_logisticsType = (LinearLayout) findViewById(R.id.item_wholesale_llyt_logistics_type);
        tv_logisticsType = (TextView) findViewById(R.id.item_wholesale_tv_logistics_type);
        llyt_logisticsNo = (LinearLayout) findViewById(R.id.item_wholesale_llyt_logistics_no);
        et_logisticsNo = (EditText) findViewById(R.id.item_wholesale_et_logistics_no);
        llyt_goodsWeight = (LinearLayout) findViewById(R.id.item_wholesale_llyt_goods_weight);
        et_goodsWeight = (EditText) findViewById(R.id.item_wholesale_et_goods_weight);

        // 监听
        llyt_province.setOnClickListener(this);
        llyt_city.setOnClickListener(this);
        llyt_area.setOnClickListener(this);
        llyt_address.setOnClickListener(this);
        llyt_logistics.setOnClickListener(this);
        llyt_payWay.setOnClickListener(this);
        llyt_logisticsType.setOnClickListener(this);
    }

    /**
     * Looks up the remittance views. Only the account row opens a chooser; amount and remark are
     * typed in directly.
     */
    private void addRemittanceView() {
        llyt_account = (LinearLayout) findViewById(R.id.item_wholesale_llyt_account);
        tv_account = (TextView) findViewById(R.id.item_wholesale_tv_account);
        llyt_remitAmount = (LinearLayout) findViewById(R.id.item_wholesale_llyt_remit_amount);
        et_remitAmount = (EditText) findViewById(R.id.item_wholesale_et_remit_amount);
        llyt_remitRemark = (LinearLayout) findViewById(R.id.item_wholesale_llyt_remit_remark);
        et_remitRemark = (EditText) findViewById(R.id.item_wholesale_et_remit_remark);

        // 监听
        llyt_account.setOnClickListener(this);
    }

    /**
     * 监听
     */
    private void setListener() {
        // 修改业务日期
        calendar = Calendar.getInstance();
        // The listener keeps three things in step: the businessDate string, the date label and the
        // calendar that seeds the picker next time. It then refreshes prices for the new date.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Month arrives zero-based, so it is shifted by one and padded to two digits.
                // Month index 0 becomes "01", month index 9 becomes "10", and day 9 becomes "09"
                // while day 10 stays "10".
                businessDate = year + "-" + ((month + 1 > 9) ? (month + 1) : "0" + (month + 1)) + "-" + ((day > 9) ? day : "0" + day);
                tv_date.setText(businessDate);
                // Keeping the calendar updated matters because onClick calls updateDate from it
                // before each show, so the picker reopens on the last chosen date rather than
                // today.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // Product prices and stock are fetched per business date, so a new date triggers a
                // refresh for every row that already has a product.
                refreshProductInfo();
            }
        };
        // The dialog is created once here and reused. It starts on today's date from the fresh
        // Calendar instance.
        datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /*==========================
     *     EventBus注册
     *==========================*/
    @Override
    protected void onStart() {
        // onStart runs again each time the screen returns to the foreground. EventBus throws if
        // the same subscriber registers twice, hence the isRegistered guard. Registration lasts
        // until onDestroy, so events are still delivered while the screen is stopped.
        super.onStart();
        //判断此Activity是否注册了EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            //注册EventBus
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onStart, so the activity stops receiving help-dialog
        // and audit events once it is destroyed.
        super.onDestroy();

        //解除EventBus注册
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // All clicks registered with this activity arrive here and are dispatched by view id. Row
        // clicks for help screens start activities for result, while dialog choices come back
        // through EventBus.
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {

            // 返回
            finish();
        } else if (id == R.id.wholesale_tv_clear) {

            // 清空基础信息
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空基础信息", "确定要清空基础信息吗？");
            // Menu code 1 comes back through onExecute and runs clearMemberInfo when the user
            // confirms.
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (v.getId() == R.id.wholesale_llyt_date) {

            // 修改业务日期
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // updateDate resets the picker to the stored calendar first, so a date changed but
            // cancelled in the dialog is not kept.
            datePickerDialog.show();
        } else if (id == R.id.wholesale_llyt_salesman) {

            // 选择业务员
            Intent it = new Intent(this, SaleManActivity.class);
            // Request code 80 is handled in onActivityResult. It accepts only the
            // SALEMAN_HELP_CODE result code.
            it.putExtra("tag", 0);
            startActivityForResult(it, 80);
        } else if (id == R.id.wholesale_llyt_warehouse) {

            // 获取仓库信息
            Intent it = new Intent(this, WarehouseHelpWholesaleActivity.class);
            it.putExtra("menuName", "批发订单-");
            it.putExtra("operaType", "1");
            // Request code 82 is handled in onActivityResult. A warehouse can also arrive through
            // the INVENTORY_HELP_CODE event, and both paths store the warehouse and refresh prices
            // the same way.
            startActivityForResult(it, 82);
        } else if (id == R.id.wholesale_llyt_sale_way) {

            // 获取出库方式
            FragmentHelpSaleWay fragmentHelpSaleWay = FragmentHelpSaleWay.newInstance(null, null);
            // The chosen sale way is posted back as an EventBus event with SALE_WAY_HELP_CODE and
            // handled in onMessageEvent.
            fragmentHelpSaleWay.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.wholesale_llyt_third_supplier_cust) {

            // 第三方供应链厂商选择
            if (TextUtils.isEmpty(custId)) {
                // The third-party customer list is requested per customer id, so it cannot open
                // until a customer is chosen.
                BaseTools.showToast(getApplicationContext(), "请先选择客户！", Toast.LENGTH_SHORT);
            } else {
                Intent it = new Intent(this, CustomerWholesaleUploadHelpActivity.class);
                it.putExtra("custId", custId);
                startActivityForResult(it, 81);
            }
        } else if (id == R.id.item_wholesale_llyt_cust) {

            // 客户信息
            Intent it = new Intent(this, CustomerWholesaleHelpActivity.class);
            // Request code 91 returns a Customer that fills the customer, delivery and salesman
            // fields in one go.
            startActivityForResult(it, 91);
        } else {
            // The three address rows share one picker. Every other id is handled inside this
            // branch, which then returns, so the code after it runs only for province, city or
            // area clicks.
            if (id != R.id.item_wholesale_llyt_province && id != R.id.item_wholesale_llyt_city && id != R.id.item_wholesale_llyt_area) {
                if (id == R.id.item_wholesale_llyt_logistics) {

                    // 物流
                    FragmentHelpLogistics fragmentHelpLogistics = FragmentHelpLogistics.newInstance(null, null);
                    // The chosen logistics company comes back as a LOGISTICS_HELP_CODE event.
                    fragmentHelpLogistics.show(getSupportFragmentManager(), "HelpDialog");
                } else if (id == R.id.item_wholesale_llyt_pay_way) {

                    // 付款方式
                    FragmentHelpPayWay fragmentHelpPayWay = FragmentHelpPayWay.newInstance(null, null);
                    fragmentHelpPayWay.show(getSupportFragmentManager(), "HelpDialog");
                } else if (id == R.id.item_wholesale_llyt_logistics_type) {

                    // 物流方式
                    FragmentHelpLogisticsType fragmentHelpLogisticsType = FragmentHelpLogisticsType.newInstance(null, null);
                    fragmentHelpLogisticsType.show(getSupportFragmentManager(), "HelpDialog");
                } else if (id == R.id.item_wholesale_llyt_account) {

                    // 汇款账号
                    FragmentHelpAccount fragmentHelpAccount = FragmentHelpAccount.newInstance(-1);
                    // The chosen account comes back as an ACCOUNT_HELP_CODE event and fills
                    // accountId and accountName.
                    fragmentHelpAccount.show(getSupportFragmentManager(), "HelpDialog");
                } else if (id == R.id.item_wholesale_product_tv_add) {

                    // 增加产品
                    addProductViewItem();
                } else if (id == R.id.wholesale_cb_attach) {

                    // 附件
                    Intent it = new Intent(this, AttachmentUploadActivity.class);
                    // The current list is passed in so the attachment screen can show what was
                    // already chosen. Request code 99 replaces it with the returned list.
                    it.putParcelableArrayListExtra("uris", uris);
                    startActivityForResult(it, 99);
                } else if (id == R.id.item_wholesale_product_tv_clear) {

                    // 清空商品信息
                    ClearDialog clearDialog = ClearDialog.newInstance(2, "清空商品信息", "确认要清空全部商品信息吗？");
                    // Menu code 2 runs clearProducts when the user confirms.
                    clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                } else if (id == R.id.wholesale_btn_commit) {

                    // 提交
                    if (!hasEmptyData()) {
                        // The confirmation dialog appears only after all local checks pass. Its
                        // menu code 3 leads to the upload or the pre-save check in onExecute.
                        ClearDialog clearDialog = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认下单吗？");
                        clearDialog.setNegativeButtonText("返回修改");
                        clearDialog.setPositiveButtonText("确认订单");
                        clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                    }
                }

                // The return keeps the non-address clicks handled above from falling through to
                // the address picker code.
                return;
            }

            // The first address click parses the bundled province data on a background thread.
            // Later clicks reuse the lists already built.
            if (isLoaded) {
                showPickerView();
            } else {
                // The progress dialog stays up until the handler receives MSG_LOAD_SUCCESS or
                // MSG_LOAD_FAILED, and both of those hide it.
                showProgressDialog(0, "初始化数据......");
                mHandler.sendEmptyMessage(MSG_LOAD_DATA);
            }
        }
    }

    /**
     * 判断是否有空数据
     *
     * @return
     */
    private boolean hasEmptyData() {
        // Checks run in a fixed order and stop at the first problem with a toast, returning true.
        // Creator, date, warehouse, sale way, customer and product rows are checked whatever the
        // configuration says; most others go through isRequired. As a side effect the method
        // rebuilds productLists from the rows, which the save tasks depend on.
        String creater = tv_creater.getText().toString();
        if (TextUtils.isEmpty(creater)) {
            BaseTools.showToast(getApplicationContext(), "制单人为空，请重新进入此界面！", Toast.LENGTH_SHORT);
            return true;
        }

        String date = tv_date.getText().toString();
        if (TextUtils.isEmpty(date)) {
            BaseTools.showToast(getApplicationContext(), "日期为空，请选择！", Toast.LENGTH_SHORT);
            return true;
        }

        // 业务员
        if (isRequired("11salesName", salesName)) {
            BaseTools.showToast(getApplicationContext(), "请选择业务员！", Toast.LENGTH_SHORT);
            return true;
        }

        // 手工单号
        String manualNumber = et_manualNumber.getText().toString().replace(" ", "");
        // Removing every space first means input made only of spaces counts as empty; for example
        // "  " becomes "" and fails a required check.
        if (isRequired("11manualNumber", manualNumber)) {
            BaseTools.showToast(getApplicationContext(), "请输入手工单号！", Toast.LENGTH_SHORT);
            return true;
        }

        // 仓库
        if (TextUtils.isEmpty(warehouseName)) {
            BaseTools.showToast(getApplicationContext(), "请选择仓库！", Toast.LENGTH_SHORT);
            return true;
        }

        // 出库方式
        if (TextUtils.isEmpty(saleWayName)) {
            BaseTools.showToast(getApplicationContext(), "请选择出库方式！", Toast.LENGTH_SHORT);
            return true;
        }

        // 备注
        String baseRemark = et_baseRemark.getText().toString().replace(" ", "");
        if (isRequired("11remark", baseRemark)) {
            BaseTools.showToast(getApplicationContext(), "请输入备注！", Toast.LENGTH_SHORT);
            return true;
        }

        // 客户
        if (customer == null) {
            BaseTools.showToast(getApplicationContext(), "请选择客户！", Toast.LENGTH_SHORT);
            return true;
        }

        // 客户名称
        if (isRequired("11custName", customer.getName())) {
            BaseTools.showToast(getApplicationContext(), "请选择客户！", Toast.LENGTH_SHORT);
            return true;
        }

        // 收货人
        String receiver = et_receiver.getText().toString().replace(" ", "");
        if (isRequired("11receiver", receiver)) {
            BaseTools.showToast(getApplicationContext(), "请输入收货人！", Toast.LENGTH_SHORT);
            return true;
        }

        // 联系电话
        String contactPhone = et_contactPhone.getText().toString().replace(" ", "");
        if (isRequired("11contactPhone", contactPhone)) {
            BaseTools.showToast(getApplicationContext(), "请输入联系电话！", Toast.LENGTH_SHORT);
            return true;
        }

        // 省份
        String provinceName = tv_province.getText().toString().replace(" ", "");
        // This local provinceName hides the field of the same name. The required check and the
        // SF_EXPRESS check below use the text shown on screen, while the save tasks send the
        // field.
        if (isRequired("11provinceName", provinceName)) {
            BaseTools.showToast(getApplicationContext(), "请选择省份！", Toast.LENGTH_SHORT);
            return true;
        }

        // 城市
        String cityName = tv_city.getText().toString().replace(" ", "");
        if (isRequired("11cityName", cityName)) {
            BaseTools.showToast(getApplicationContext(), "请选择城市！", Toast.LENGTH_SHORT);
            return true;
        }

        // 区县
        String areaName = tv_area.getText().toString().replace(" ", "");
        if (isRequired("11areaName", areaName)) {
            BaseTools.showToast(getApplicationContext(), "请选择区县！", Toast.LENGTH_SHORT);
            return true;
        }

        // 详细地址
        String address = et_address.getText().toString().replace(" ", "");
        if (isRequired("11address", address)) {
            BaseTools.showToast(getApplicationContext(), "请输入详细地址！", Toast.LENGTH_SHORT);
            return true;
        }

        // 物流公司
        String logisticsName = tv_logistics.getText().toString().replace(" ", "");
        if (isRequired("14logisticsName", logisticsName)) {
            BaseTools.showToast(getApplicationContext(), "请选择物流公司！", Toast.LENGTH_SHORT);
            return true;
        }

        // 付款方式
        String payWay = tv_payWay.getText().toString().replace(" ", "");
        if (isRequired("14payWayName", payWay)) {
            BaseTools.showToast(getApplicationContext(), "请选择付款方式！", Toast.LENGTH_SHORT);
            return true;
        }

        // When MainActivity.sf_express is 1 and a logistics company text is present, the address
        // parts and pay way become mandatory regardless of configuration. Province, city, area and
        // address here are the local texts read above, while payWayName is the field set by the
        // pay-way event.
        if (MainActivity.sf_express == 1) {
            // 顺丰快递启用且已选物流公司时，省、市、区、详细地址以及付款方式必填
            if (!TextUtils.isEmpty(logisticsName)) {
                // A single combined toast covers all five fields, so the user is not told which
                // one is missing.
                if (TextUtils.isEmpty(provinceName) || TextUtils.isEmpty(cityName) || TextUtils.isEmpty(areaName) || TextUtils.isEmpty(address) || TextUtils.isEmpty(payWayName)) {
                    BaseTools.showToastCenter(getApplicationContext(), "系统参数SF_EXPRESS开启时，省、市、区、详细地址以及付款方式必填！", Toast.LENGTH_LONG);
                    return true;
                }
            }
        }

        // 物流方式
        String logisticsTypeName = tv_logisticsType.getText().toString().replace(" ", "");
        if (isRequired("14logisticsTypeName", logisticsTypeName)) {
            BaseTools.showToast(getApplicationContext(), "请选择物流方式！", Toast.LENGTH_SHORT);
            return true;
        }

        // 物流单号
        String logisticsNo = et_logisticsNo.getText().toString().replace(" ", "");
        if (isRequired("14logisticsNo", logisticsNo)) {
            BaseTools.showToast(getApplicationContext(), "请输入物流单号！", Toast.LENGTH_SHORT);
            return true;
        }

        // 商品重量
        String goodsWeight = et_goodsWeight.getText().toString().replace(" ", "");
        if (isRequired("14goodsWeight", goodsWeight)) {
            BaseTools.showToast(getApplicationContext(), "请输入商品重量！", Toast.LENGTH_SHORT);
            return true;
        }

        // 汇款账户
        String accountName = tv_account.getText().toString().replace(" ", "");
        if (isRequired("17accountName", accountName)) {
            BaseTools.showToast(getApplicationContext(), "请选择银行账户！", Toast.LENGTH_SHORT);
            return true;
        }

        // 汇款金额
        String remitAmount = et_remitAmount.getText().toString().replace(" ", "");
        if (isRequired("17remitAmount", remitAmount)) {
            BaseTools.showToast(getApplicationContext(), "请输入汇款金额！", Toast.LENGTH_SHORT);
            return true;
        }

        // 汇款备注，Remitting remark
        String remitRemark = et_remitRemark.getText().toString().replace(" ", "");
        if (isRequired("17remitRemark", remitRemark)) {
            BaseTools.showToast(getApplicationContext(), "请输入汇款备注！", Toast.LENGTH_SHORT);
            return true;
        }

        // 商品信息，默认商品信息是必填的
        productLists = new ArrayList<>();
        // Each row is read through the same child view ids that addProductViewItem inflated.
        // Hidden TextViews in the row carry the product ids and stock figures.
        for (int i = 0; i < llyt_productParent.getChildCount(); i++) {
            View childView = llyt_productParent.getChildAt(i);
            TextView tv_product = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product_id);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_wholesale_product_et_qty);
            EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_wholesale_product_et_price);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_amount);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_wholesale_product_et_remark);
            TextView tv_imeiCount = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_imei_count);
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_policy_product_id);
            TextView tv_inventoryQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_inventory_qty);
            TextView tv_sellQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_sell_qty);
            TextView tv_poOnWayQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_po_onway_qty);

            String productFullName = tv_product.getText().toString();
            // Name, quantity, price and amount are required in every row regardless of
            // configuration. The message numbers rows from 1, so the check at index 0 reports the
            // first row.
            if (TextUtils.isEmpty(productFullName)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品名称为空，请选择！", Toast.LENGTH_SHORT);
                return true;
            }

            String qty = et_qty.getText().toString();
            if (TextUtils.isEmpty(qty)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品数量为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String unitPrice = et_unitPrice.getText().toString();
            if (TextUtils.isEmpty(unitPrice)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品单价为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            String amount = tv_amount.getText().toString();
            if (TextUtils.isEmpty(amount)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品金额为空，请输入！", Toast.LENGTH_SHORT);
                return true;
            }

            // The remark is trimmed, so inner spaces are kept, unlike the header fields above,
            // which have all spaces removed. Only the remark goes through configuration, under key
            // "21remark".
            String remark = et_remark.getText().toString().trim();
            if (isRequired("21remark", remark)) {
                BaseTools.showToast(getApplicationContext(), "第" + (i + 1) + "个商品备注为空！", Toast.LENGTH_SHORT);
                return true;
            }

            // 商品ID
            String productId = tv_productId.getText().toString();
            String policyProductId = tv_policyProductId.getText().toString();
            String imeiCount = tv_imeiCount.getText().toString();
            String productInventoryQty = tv_inventoryQty.getText().toString();
            String sellQty = tv_sellQty.getText().toString();
            String poOnWayQty = tv_poOnWayQty.getText().toString();

            // Quantity, price and amount are copied as the exact texts shown in the row. No
            // conversion happens here, so the server receives what the user sees.
            ProductWholesale ProductWholesale = new ProductWholesale();
            ProductWholesale.setProductId(productId);
            ProductWholesale.setFullName(productFullName);
            ProductWholesale.setPolicyProductId(policyProductId);
            ProductWholesale.setQty(qty);
            ProductWholesale.setWholeSalePrice1(unitPrice);
            ProductWholesale.setAmount(amount);
            ProductWholesale.setRemark(remark);
            ProductWholesale.setProductInventoryQty(productInventoryQty);
            ProductWholesale.setSellQty(sellQty);
            ProductWholesale.setImeiCount(imeiCount);
            ProductWholesale.setPoOnWayQty(poOnWayQty);
            productLists.add(ProductWholesale);
        }

        // 判断是否有商品信息
        if (llyt_productParent.getChildCount() == 0) {
            BaseTools.showToast(getApplicationContext(), "请添加信息！", Toast.LENGTH_SHORT);
            return true;
        }

        return false;
    }

    /**
     * 清空商品信息
     */
    private void clearProducts() {
        // 1、移除除首部外的全部子View
        if (llyt_productParent.getChildCount() != 0) {
            // Every row except the first is removed. For four rows, removeViews(1, 3) removes
            // indexes 1 to 3 and leaves index 0. The guard skips the reset when there are no rows
            // at all.
            llyt_productParent.removeViews(1, llyt_productParent.getChildCount() - 1);

            // 2、重置首部View
            View childView = llyt_productParent.getChildAt(0);
            TextView tv_product = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product_id);
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_policy_product_id);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_wholesale_product_et_qty);
            EditText et_price = (EditText) childView.findViewById(R.id.item_wholesale_product_et_price);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_amount);
            TextView tv_inventoryQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_inventory_qty);
            TextView tv_sellQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_sell_qty);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_wholesale_product_et_remark);

            // The first row is emptied rather than removed so one row always stays for entry. Its
            // quantity goes back to 1 and the other fields back to empty.
            tv_product.setText(null);
            tv_productId.setText(null);
            tv_policyProductId.setText(null);
            et_qty.setText("1");
            et_price.setText(null);
            tv_amount.setText(null);
            tv_inventoryQty.setText(null);
            tv_sellQty.setText(null);
            et_remark.setText(null);
        }
    }

    /**
     * 重写onActivityResult，获取各帮助界面的返回值
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent, as when the user backs out of a help screen, leaves every field
        // unchanged. Each case also checks its own result code, so a result with an unexpected
        // code is ignored too.
        if (data != null) {
            switch (requestCode) {
                case 10:
                    // 商品帮助界面
                    setDataReturnValues(data, resultCode);
                    break;
                case 80:
                    // 业务员
                    if (resultCode == Constants.SALEMAN_HELP_CODE) {
                        salesId = data.getStringExtra("saleId");
                        salesName = data.getStringExtra("saleName");
                        tv_salesman.setText(salesName);
                    }
                    break;
                case 81:
                    // 第三方厂商客户
                    if (resultCode == Constants.CUSTOMER_UPLOAD_TAG_HELP_CODE) {
                        // The returned UploadCustomer supplies both the id and the name. The name
                        // is shown even when the id is empty.
                        UploadCustomer uploadCustomer = (UploadCustomer) data.getSerializableExtra("UploadCustomer");
                        thirdSupplierCustName = uploadCustomer.getThirdSupplierCustName();
                        thirdSupplierCustId = uploadCustomer.getThirdSupplierCustId();
                        tv_thirdSupplierCust.setText(thirdSupplierCustName);
                        // The upload checkbox is shown, enabled and ticked only when a third-party
                        // id came back.
                        if (!TextUtils.isEmpty(thirdSupplierCustId)) {
                            cb_thirdUploadTag.setVisibility(View.VISIBLE);
                            cb_thirdUploadTag.setEnabled(true);
                            cb_thirdUploadTag.setChecked(true);
                        }
                    }
                    break;
                case 82:
                    // 仓库
                    if (resultCode == Constants.INVENTORY_HELP_CODE) {
                        // The warehouse arrives as a two-element array: index 0 is the id and
                        // index 1 is the display name. Prices are then refreshed because they
                        // depend on the warehouse.
                        String[] strs = data.getStringArrayExtra("warehouse");
                        warehouseId = strs[0];
                        warehouseName = strs[1];
                        tv_warehouse.setText(warehouseName);

                        // 刷新商品信息
                        refreshProductInfo();
                    }
                    break;
                case 91:
                    // 客户
                    if (resultCode == Constants.CUSTOMER_HELP_CODE) {
                        // One customer choice fills the customer summary, the invoice choice,
                        // receiver, phone, address texts and codes, and the salesman. Anything
                        // typed into those fields before is overwritten.
                        customer = (Customer) data.getSerializableExtra("customer");
                        custId = customer.getId();
                        String custName = customer.getName();
                        tv_custName.setText(custName);

                        tv_custGrade.setText(customer.getCustGrade());
                        tv_balanceAmounts.setText(customer.getBalanceAmounts());
                        tv_receivableAmounts.setText(customer.getReceivableAmounts());
                        tv_custAccountPeriod.setText(customer.getCustAccountPeriod());
                        tv_custCredit.setText(customer.getCustCredit());
                        tv_availableAmount.setText(customer.getAvailableAmount());

                        // Only the value 1 selects "needs invoice"; any other value selects no.
                        int isNeedInvioces = customer.getIsNeedInvioces();
                        if (isNeedInvioces == 1) {
                            rdg_needInvoice.check(R.id.wholesale_rbtn_need_invoice_yes);
                        } else {
                            rdg_needInvoice.check(R.id.wholesale_rbtn_need_invoice_no);
                        }

                        // 自动填充物流信息
                        et_receiver.setText(customer.getManager());
                        et_contactPhone.setText(customer.getContactPhone());
                        tv_province.setText(customer.getProvinceName());
                        tv_city.setText(customer.getCityName());
                        tv_area.setText(customer.getAreaName());
                        et_address.setText(customer.getAddress());

                        // 自动填充业务员信息
                        tv_salesman.setText(customer.getSalesName());
                        // The customer's salesman replaces any salesman chosen earlier, both on
                        // screen and in the fields sent with the order.
                        salesId = customer.getSalesId();
                        salesName = customer.getSalesName();

                        // Names and codes are copied from the customer so the order head has area
                        // codes even when the address picker is never opened.
                        provinceName = customer.getProvinceName();
                        provinceCode = customer.getProvinceCode();
                        cityName = customer.getCityName();
                        cityCode = customer.getCityCode();
                        areaName = customer.getAreaName();
                        areaCode = customer.getAreaCode();

                        // 刷新商品单价
                        refreshProductInfo();
                    }
                    break;
                case 99:
                    // 附件
                    if (resultCode == Constants.ATTACHMENT_RESULT_OK) {
                        // The returned list replaces the previous one entirely, so removals made
                        // on the attachment screen take effect.
                        uris = data.getParcelableArrayListExtra("uris");
                    }
                    break;
            }
        }
    }

    /* ============================================
     *             实现ClearDialog接口
     *============================================*/
    @Override
    public void onExecute(int whichMenu) {
        // The menu code says which confirmation dialog was accepted: 1 clears the header, 2 clears
        // the products, 3 starts the submission, and 4 saves after the server's pre-save warning.
        if (whichMenu == 1) {
            clearMemberInfo();
        } else if (whichMenu == 2) {
            clearProducts();
        } else if (whichMenu == 3) {
            // Without attachments the pre-save check runs directly. Otherwise UploadTask runs
            // first and starts the check itself once the upload succeeds.
            if (uris == null || uris.size() == 0) {
                CheckBeforeSaveTask task = new CheckBeforeSaveTask();
                task.execute();
            } else {
                UploadTask task = new UploadTask();
                task.execute();
            }
        } else if (whichMenu == 4) {
            // Code 4 comes only from the prompt that CheckBeforeSaveTask shows when the server
            // returns flag 1, so this saves despite that warning.
            CommitTask task = new CommitTask();
            task.execute();
        }
    }

    /**
     * 提交成功弹窗（查看订单、再开一单）
     */
    private void showSucceededDialog2() {
        // 提交成功弹窗
        successDialog = new Dialog(this, R.style.dialog_normal);
        // The dialog cannot be dismissed by touching outside or pressing back, so one of the three
        // buttons has to be chosen.
        successDialog.setCanceledOnTouchOutside(false);
        successDialog.setCancelable(false);
        successDialog.show();
        successDialog.setContentView(R.layout.dlg_commit_success_prompt2);

        Button btn_left = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_left);
        Button btn_middle = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_middle);
        Button btn_right = (Button) successDialog.findViewById(R.id.dlg_commit_success_btn_right);

        btn_left.setText("查看订单");
        btn_middle.setText("再开一单");
        btn_right.setText("关闭");
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // billId comes from the save response. If it is empty, the dialog stays open and
                // only a toast appears.
                if (TextUtils.isEmpty(billId)) {
                    Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
                } else {
                    successDialog.dismiss();
                    successDialog = null;

                    Intent it = new Intent(WholesaleOrderActivity.this, OrderInfoActivity.class);
                    it.putExtra("billId", billId);
                    // The order screen is opened with the literal bill type "WSAO", not with the
                    // billType field.
                    it.putExtra("billType", "WSAO");
                    startActivity(it);
                    finish();
                }
            }
        });
        btn_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the screen for a new order without leaving it. The creator, business date
                // and sale way are kept, because clearMemberInfo does not touch them.
                successDialog.dismiss();
                successDialog = null;

                // 清除基础信息
                clearMemberInfo();

                // 清空商品详情
                clearProducts();

                // 重置附件默认值
                uris = null;
                presetBillId = null;

                // 重置订单ID和单据类型
                billId = billType = null;
                // CommitTask disables the commit button after a save, so starting a new order has
                // to enable it again here.
                findViewById(R.id.wholesale_btn_commit).setEnabled(true);

                // 清空总共金额
                tv_totalMoney.setText("￥0.00");
                // The total quantity label is set to 1 to match the single reset row, whose
                // quantity clearProducts sets to 1.
                tv_totQty.setText("1");
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the activity without opening the order.
                successDialog.dismiss();
                successDialog = null;
                finish();
            }
        });
    }

    /**
     * 清除基础信息
     */
    private void clearMemberInfo() {
        // The chained assignment sets every listed field to null in one statement. saleWayId,
        // saleWayName and businessDate are not in the chain, so they keep their values.
        accountName = accountId = warehouseName = warehouseId = salesName = salesId = custId = payWayName = payWay = logisticsTypeName = logisticsTypeId = logisticsName = logisticsId
                = thirdSupplierCustId = thirdSupplierCustName = null;
        customer = null;
        provinceCode
                = cityCode
                = areaCode
                = cityName
                = areaName
                = provinceName = null;

        // 清除基础信息
        tv_salesman.setText(null);
        et_manualNumber.setText(null);
        tv_warehouse.setText(null);
        // Both radio groups return to their "no" option, not to an unselected state.
        rdg_cashTerm.check(R.id.wholesale_rbtn_cash_term_no);
        rdg_needInvoice.check(R.id.wholesale_rbtn_need_invoice_no);
        tv_thirdSupplierCust.setText(null);
        cb_thirdUploadTag.setChecked(false);
        cb_goverTag.setChecked(false);
        et_baseRemark.setText(null);

        // 客户信息
        tv_custName.setText(null);
        tv_custGrade.setText(null);
        tv_balanceAmounts.setText(null);
        tv_receivableAmounts.setText(null);
        tv_custAccountPeriod.setText(null);
        tv_custCredit.setText(null);
        tv_availableAmount.setText(null);

        // 物流信息
        et_receiver.setText(null);
        et_contactPhone.setText(null);
        tv_province.setText(null);
        tv_city.setText(null);
        tv_area.setText(null);
        et_address.setText(null);
        tv_logistics.setText(null);
        tv_payWay.setText(null);
        tv_logisticsType.setText(null);
        et_logisticsNo.setText(null);
        et_goodsWeight.setText(null);

        // 汇款信息
        tv_account.setText(null);
        et_remitAmount.setText(null);
        et_remitRemark.setText(null);
    }

    /**
     * 获取从帮助界面回来的数据
     *
     * @param data
     * @param resultCode 商品位置
     */
    private void setDataReturnValues(Intent data, int resultCode) {
        // Applies a product chosen on the help screen to the row at the index carried by
        // resultCode. Only whichHelp 1 is handled.
        if (data != null) {
            int whichHelp = data.getIntExtra("whichHelp", -1);
            View childView = llyt_productParent.getChildAt(resultCode);
            if (whichHelp == 1) {
                // 商品
                TextView tv_product = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product);
                TextView tv_productId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product_id);
                TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_policy_product_id);
                TextView tv_imeiCount = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_imei_count);
                EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_wholesale_product_et_price);
                TextView tv_inventoryQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_inventory_qty);
                TextView tv_sellQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_sell_qty);
                TextView tv_poOnWayQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_po_onway_qty);

                // Name, ids, price and stock figures are filled in and the quantity is left as it
                // was. Setting the price fires that row's price watcher, which recomputes the line
                // amount and the order total.
                ProductWholesale productWholesale = (ProductWholesale) data.getSerializableExtra("product");
                tv_product.setText(productWholesale.getFullName());
                tv_productId.setText(productWholesale.getProductId());
                tv_policyProductId.setText(productWholesale.getPolicyProductId());
                et_unitPrice.setText(productWholesale.getWholeSalePrice1());
                tv_inventoryQty.setText(productWholesale.getProductInventoryQty());
                tv_sellQty.setText(productWholesale.getSellQty());
                tv_imeiCount.setText(productWholesale.getImeiCount());
                tv_poOnWayQty.setText(productWholesale.getPoOnWayQty());
            }
        }
    }

    // 商品信息Panel
    private void addProductViewItem() {
        // Inflates one product row, applies any field configuration to it, wires its listeners,
        // appends it to the list and renumbers every row. It runs once when the screen opens and
        // again for each add click.
        final View childView = View.inflate(this, R.layout.item_wholesale_order_product, null);
        final TextView tv_clear = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_clear);
        final TextView tv_add = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_add);
        final TextView tv_del = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_del);
        LinearLayout llyt_product = (LinearLayout) childView.findViewById(R.id.item_wholesale_product_llyt_product);
        TextView tv_product = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product);
        RelativeLayout rlyt_qty = (RelativeLayout) childView.findViewById(R.id.item_wholesale_product_rlyt_qty);
        ImageButton ibtn_sub = (ImageButton) childView.findViewById(R.id.item_wholesale_product_ibtn_sub);
        EditText et_qty = (EditText) childView.findViewById(R.id.item_wholesale_product_et_qty);
        ImageButton ibtn_add = (ImageButton) childView.findViewById(R.id.item_wholesale_product_ibtn_add);
        RelativeLayout rlyt_price = (RelativeLayout) childView.findViewById(R.id.item_wholesale_product_rlyt_price);
        EditText et_price = (EditText) childView.findViewById(R.id.item_wholesale_product_et_price);
        LinearLayout llyt_amount = (LinearLayout) childView.findViewById(R.id.item_wholesale_product_llyt_amount);
        TextView tv_amount = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_amount);
        LinearLayout llyt_inventoryQty = (LinearLayout) childView.findViewById(R.id.item_wholesale_product_llyt_inventory_qty);
        TextView tv_inventoryQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_inventory_qty);
        LinearLayout llyt_sellQty = (LinearLayout) childView.findViewById(R.id.item_wholesale_product_llyt_sell_qty);
        TextView tv_sellQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_sell_qty);
        LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_wholesale_product_llyt_remark);
        EditText et_remark = (EditText) childView.findViewById(R.id.item_wholesale_product_et_remark);

        // 根据定制化字段配置，动态加载每个商品字段的可见状态和可编辑性，默认商品信息必填
        if (listConfigs != null && !listConfigs.isEmpty()) {
            for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                String key = entry.getKey();
                BillFieldConfig config = entry.getValue();
                int displayTag = config.getDisplayTag(); // 可见状态
                int editTag = config.getEditTag(); // 可编辑性

                setProductVisibleAndEditStatus(key, displayTag, editTag,
                        llyt_product, tv_product,
                        rlyt_qty, et_qty, ibtn_add, ibtn_sub,
                        rlyt_price, et_price,
                        llyt_amount, tv_amount,
                        llyt_inventoryQty, tv_inventoryQty,
                        llyt_sellQty, tv_sellQty,
                        llyt_remark, et_remark);
            }
        }

        // 设置监听器
        tv_add.setOnClickListener(this);

        // A count of 0 means this row is the first one. The first row gets the clear label and
        // later rows get the delete label instead.
        if (llyt_productParent.getChildCount() == 0) {
            // 当唯一
            tv_clear.setVisibility(View.VISIBLE);
            tv_clear.setOnClickListener(this);
            tv_del.setVisibility(View.GONE);
        } else {
            // 当不唯一
            tv_clear.setVisibility(View.GONE);
            tv_del.setVisibility(View.VISIBLE);
        }

        tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_productParent.indexOfChild(childView);

                // A row is removed only while more than one exists, so the last remaining row
                // stays. The total and the row numbers are recalculated either way.
                if (llyt_productParent.getChildCount() > 1) {
                    llyt_productParent.removeView(childView);
                }

                if (llyt_productParent.getChildCount() == 0) {
                    tv_clear.setVisibility(View.VISIBLE);
                    tv_add.setVisibility(View.VISIBLE);
                    tv_del.setVisibility(View.GONE);
                    tv_clear.setOnClickListener(WholesaleOrderActivity.this);
                }

                // 计算总共金额
                calculatorTotalMoney();

                // 显示商品编号
                showSerialNumber(0);
            }
        });

        // Opening the product help is the only way a row gets its product id, policy id and stock
        // figures.
        tv_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is taken at click time, not when the row was created, so it stays
                // correct after earlier rows are deleted. It comes back as the result code and is
                // used by setDataReturnValues.
                int index = llyt_productParent.indexOfChild(childView);
                Intent it = new Intent(WholesaleOrderActivity.this, ProductHelpWholesaleActivity.class);
                it.putExtra("menuName", "批发订单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 1);
                // Date, customer and warehouse are passed along so the help screen can show prices
                // and stock for the current selection. Any of them may still be null at this
                // point.
                it.putExtra("businessDate", businessDate);
                it.putExtra("supplierCustId", custId);
                it.putExtra("warehouseId", warehouseId);
                startActivityForResult(it, 10);
            }
        });

        // 把商品item添加到商品布局中
        llyt_productParent.addView(childView);

        // 价格、数量、总金额以及删除信息增加监听器
        setProductDataChangeListener(et_price, ibtn_sub, ibtn_add, et_qty, tv_amount);

        // 显示商品编号
        showSerialNumber(0);
    }

    /**
     * 价格、数量、总金额以及删除信息增加监听器
     *
     * @param et_price
     * @param ibtn_sub
     * @param ibtn_add
     * @param et_qty
     * @param tv_amount
     */
    private void setProductDataChangeListener(final EditText et_price, final ImageButton ibtn_sub, final ImageButton ibtn_add, final EditText et_qty, final TextView tv_amount) {
        // 数量监听
        final TextWatcher watcher1 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Quantity watcher: it recomputes this row's amount from the typed quantity and
                // the row's price, then updates the order total.
                String str = s.toString();
                // Empty text and a lone "-" are skipped so partly typed input is not parsed. "-"
                // is ignored while "-2" is parsed to -2.
                if (!(TextUtils.isEmpty(str) || (str.charAt(0) == '-' && str.length() == 1))) {
                    String unitPrice = et_price.getText().toString();
                    if (TextUtils.isEmpty(unitPrice)) {
                        unitPrice = "0.00";
                    }

                    // A price that fails the format check is cleared. The cleared text reaches the
                    // price watcher, which ignores empty input, so the line amount keeps its old
                    // value.
                    if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                        BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
                        et_price.setText(null);
                    } else {
                        // Integer.parseInt accepts only whole numbers with an optional sign. An
                        // empty price has already been turned into "0.00" above.
                        int count = Integer.parseInt(str);
                        tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));

                        // 计算全部商品总额
                        calculatorTotalMoney();
                    }
                }
            }
        };
        // Only this watcher instance is removed and re-added by the plus and minus buttons. The
        // button handlers need the reference, which is why it is held in a final local.
        et_qty.addTextChangedListener(watcher1);

        // 减按钮事件
        ibtn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is detached so the setText below does not run it. This handler
                // computes the amount itself and re-attaches the watcher afterwards.
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                // An empty quantity counts as 0, and nothing sets a lower bound: from 0 a press
                // gives -1, and the amount follows that negative count.
                int count = Integer.parseInt(amount) - 1;
                et_qty.setText(count + "");

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }

                // The watcher is re-attached before the amount is computed, so later typing is
                // tracked again even if the price turns out invalid.
                et_qty.addTextChangedListener(watcher1);
                if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                    BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
                    et_price.setText(null);
                } else {
                    tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));

                    // 计算全部商品总额
                    calculatorTotalMoney();
                }
            }
        });

        // 加按钮事件
        ibtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the minus button: the watcher is detached, the quantity is set,
                // the watcher is re-attached and the amount is computed directly.
                et_qty.removeTextChangedListener(watcher1);
                String amount = et_qty.getText().toString();
                if (TextUtils.isEmpty(amount)) {
                    amount = "0";
                }
                // An empty quantity counts as 0, so the first press shows 1.
                int count = Integer.parseInt(amount) + 1;
                et_qty.setText(count + "");

                String unitPrice = et_price.getText().toString();
                if (TextUtils.isEmpty(unitPrice)) {
                    unitPrice = "0.00";
                }

                et_qty.addTextChangedListener(watcher1);
                if (!ArithUtils.isPriceFormatCorrect(unitPrice)) {
                    BaseTools.showToast(getApplicationContext(), "输入单价格式错误，请重输！", Toast.LENGTH_SHORT);
                    et_price.setText(null);
                } else {
                    tv_amount.setText(ArithUtils.mul5(unitPrice, count + ""));

                    // 计算全部商品总额
                    calculatorTotalMoney();
                }
            }
        });

        // 单价监听
        et_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Price watcher: an empty price is ignored. An incorrectly formatted price is also
                // ignored without a toast, unlike the quantity paths, which clear the price.
                String str = s.toString();
                if (!TextUtils.isEmpty(str)) {
                    if (ArithUtils.isPriceFormatCorrect(str)) {
                        String str2 = et_qty.getText().toString();
                        // An empty quantity or a lone "-" counts as 0, so the line amount becomes
                        // the price times zero.
                        if (TextUtils.isEmpty(str2) || "-".equals(str2)) {
                            str2 = "0";
                        }
                        int count = Integer.parseInt(str2);
                        tv_amount.setText(ArithUtils.mul5(str, count + ""));

                        // 计算全部商品总额
                        calculatorTotalMoney();
                    }
                }
            }
        });
    }

    /**
     * 计算全部商品总额
     */
    private void calculatorTotalMoney() {
        // The sum is kept as a string and built with ArithUtils.add2, starting at "0.00". Each
        // row's amount text is added in turn, with an empty amount counted as "0.00". Quantities
        // are summed as plain ints.
        String sum = "0.00";
        int sumQty = 0;
        for (int i = 0; i < llyt_productParent.getChildCount(); i++) {
            View childView = llyt_productParent.getChildAt(i);
            TextView tv_itemTotalMoney = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_amount);
            EditText et_qty = (EditText) childView.findViewById(R.id.item_wholesale_product_et_qty);

            String curr = tv_itemTotalMoney.getText().toString();
            String qty = et_qty.getText().toString();
            if (TextUtils.isEmpty(curr)) {
                curr = "0.00";
            }

            if (TextUtils.isEmpty(qty) || "-".equals(qty)) {
                qty = "0";
            }

            // The amount label is used as stored, so a row whose amount was not recomputed keeps
            // its old value in the total.
            sum = ArithUtils.add2(sum, curr);
            // This uses the quantity text as typed, with a lone "-" counted as 0.
            sumQty = sumQty + Integer.parseInt(qty);
        }

        // The total is shown with the "0.00" pattern and a ￥ prefix. Both save tasks strip the
        // prefix and spaces off again before sending it.
        tv_totalMoney.setText("￥" + ArithUtils.format3("0.00", sum));
        tv_totQty.setText("" + sumQty);
    }

    /**
     * 显示商品编号
     *
     * @param flag
     */
    private void showSerialNumber(int flag) {
        // Only flag 0 does anything. Rows are labelled #1, #2 and so on in child order. After the
        // middle row of three is deleted, the remaining two become #1 and #2.
        if (flag == 0) {
            // 依次增加明细序号数
            for (int i = 0; i < llyt_productParent.getChildCount(); i++) {
                View childView = llyt_productParent.getChildAt(i);
                TextView tv_number = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_number);
                tv_number.setText("#" + (i + 1));
            }
        }
    }

    /*====================================================================
     *                            EventBus接收消息
     *====================================================================*/
    // 这里使用EventBus接收消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Help dialogs post a MessageEvent whose strings hold the id at index 0 and the display
        // text at index 2. The code selects which id and name pair to fill. ThreadMode.MAIN
        // delivers it on the UI thread, so views can be updated directly.
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            // Same effect as request code 82 in onActivityResult, including the price refresh for
            // the new warehouse.
            case Constants.INVENTORY_HELP_CODE:
                // 仓库
                tv_warehouse.setText(showText);
                warehouseId = id;
                warehouseName = showText;

                // 刷新商品信息
                refreshProductInfo();
                break;
            // Account, sale way, logistics company and logistics type only store and show the
            // choice; none of them triggers a price refresh.
            case Constants.ACCOUNT_HELP_CODE:
                // 账户
                tv_account.setText(showText);
                accountId = id;
                accountName = showText;
                break;
            case Constants.SALE_WAY_HELP_CODE:
                // 出库方式
                tv_saleWay.setText(showText);
                saleWayId = id;
                saleWayName = showText;
                break;
            case Constants.LOGISTICS_HELP_CODE:
                // 物流公司
                tv_logistics.setText(showText);
                logisticsId = id;
                logisticsName = showText;
                break;
            case Constants.LOGISTICS_TYPE_HELP_CODE:
                // 物流方式
                tv_logisticsType.setText(showText);
                logisticsTypeId = id;
                logisticsTypeName = showText;
                break;
            case Constants.PAY_WAY_HELP_CODE:
                // 付款方式
                tv_payWay.setText(showText);
                // payWay holds the id and payWayName the text. The SF_EXPRESS check in
                // hasEmptyData reads payWayName.
                payWay = id;
                payWayName = showText;
                break;
        }
    }

    /**
     * 显示自由审批弹窗
     */
    private void showFreeAuditDialog() {
        // 自由审批
        FreeAuditFragment freeAuditFragment = FreeAuditFragment.newInstance(null);
        // Opened when the saved order's flow requires choosing an auditor. onAuditCenterEvent
        // handles the AuditCenter event that carries the chosen auditor.
        freeAuditFragment.show(getSupportFragmentManager(), "FreeAuditFragment");
    }

    /**
     * 自由审批完成、返回的审批人
     *
     * @param auditCenter
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditCenterEvent(AuditCenter auditCenter) {
        // Free approval passes tag "1" with the chosen auditor's id, while the automatic path in
        // CommitTask passes two nulls.
        BillApproveTask task = new BillApproveTask("1", auditCenter.getAuditorId());
        task.execute();
    }

    /**
     * 定制化字段名组合Key值从数据库对应字段中对查找配置，验证是否为必填性
     *
     * @param key        字段组合名
     * @param inputField 用户输入值
     * @return true ：是必填的，但用户输入值为空；false：不是必填的，或者是必填的，但用户输入值不为空
     */
    private boolean isRequired(String key, String inputField) {
        // Example: with configs loaded and "11receiver" having requiredTag 1, an empty receiver
        // gives true and "Li" gives false. With requiredTag 0 it is always false. With no configs
        // loaded it returns false without any lookup.
        boolean flag = false;
        if (listConfigs != null && !listConfigs.isEmpty()) {
            BillFieldConfig billFieldConfig = listConfigs.get(key);
            // A configured setup that lacks a key gets a centred toast naming the key, and the
            // field is then treated as optional.
            if (billFieldConfig == null) {
                BaseTools.showToastCenter(WholesaleOrderActivity.this, "字段组合KEY(" + key + ")有问题，请查看！", Toast.LENGTH_SHORT);
            } else {
                int requiredTag = billFieldConfig.getRequiredTag(); // 是否必填性
                // Only requiredTag 1 makes a field required; other values do not.
                flag = (requiredTag == 1) && TextUtils.isEmpty(inputField); // 是必填的，但用户输入值为空
            }
        }

        return flag;
    }

    /**
     * 定制化字段配置：设置可见状态和是否可编辑性
     *
     * @param key
     * @param displayTag
     * @param editTag
     */
    private void setVisibleAndEditStatus(String key, int displayTag, int editTag) {
        // Applies one configuration entry to the header, customer, delivery and remittance rows.
        // displayTag 1 keeps the row visible and editTag 1 enables its input. Any other displayTag
        // hides the whole row, and unmatched keys are ignored. Rows are only hidden or disabled
        // here, never shown again.
        switch (key) {
            case "15createrName":
                // 制单人
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_creater.setEnabled(true);
                    } else {
                        tv_creater.setEnabled(false);
                    }
                } else {
                    llyt_creater.setVisibility(View.GONE);
                }
                break;
            case "15businessDate":
                // 日期
                if (displayTag == 1) {
                    // The business date needs two conditions to be editable: the config's editTag
                    // and MainActivity.waso_update_business_date_tag being 1 or 2.
                    if (editTag == 1
                            && (MainActivity.waso_update_business_date_tag == 1 || MainActivity.waso_update_business_date_tag == 2)) {
                        tv_date.setEnabled(true);
                    } else {
                        tv_date.setEnabled(false);
                    }
                } else {
                    llyt_date.setVisibility(View.GONE);
                }
                break;
            case "11salesName":
                // 业务员
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_salesman.setEnabled(true);
                    } else {
                        tv_salesman.setEnabled(false);
                    }
                } else {
                    llyt_salesman.setVisibility(View.GONE);
                }
                break;
            case "11manualNumber":
                // 手工单号
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_manualNumber.setEnabled(true);
                    } else {
                        et_manualNumber.setEnabled(false);
                    }
                } else {
                    llyt_manualNumber.setVisibility(View.GONE);
                }
                break;
            case "11warehouseName":
                // 仓库
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_warehouse.setEnabled(true);
                    } else {
                        tv_warehouse.setEnabled(false);
                    }
                } else {
                    llyt_warehouse.setVisibility(View.GONE);
                }
                break;
            case "11saleWayName":
                // 出库方式
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_saleWay.setEnabled(true);
                    } else {
                        tv_saleWay.setEnabled(false);
                    }
                } else {
                    llyt_saleWay.setVisibility(View.GONE);
                }
                break;
            case "11isNeedInvioces":
                // 是否需要发票
                if (displayTag == 1) {
                    boolean isEnabled;
                    if (editTag == 1) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }

                    // A RadioGroup is disabled by setting each child button in turn, so the
                    // enabled state follows editTag for all of them.
                    for (int i = 0; i < rdg_needInvoice.getChildCount(); i++) {
                        View radioButton = rdg_needInvoice.getChildAt(i);
                        radioButton.setEnabled(isEnabled);
                    }
                } else {
                    llyt_needInvoice.setVisibility(View.GONE);
                }
                break;
            case "11cashTerm":
                // 现款条件
                if (displayTag == 1) {
                    boolean isEnabled;
                    if (editTag == 1) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }

                    for (int i = 0; i < rdg_cashTerm.getChildCount(); i++) {
                        View radioButton = rdg_cashTerm.getChildAt(i);
                        radioButton.setEnabled(isEnabled);
                    }
                } else {
                    llyt_cashTerm.setVisibility(View.GONE);
                }
                break;
            case "11remark":
                // 备注
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_baseRemark.setEnabled(true);
                    } else {
                        et_baseRemark.setEnabled(false);
                    }
                } else {
                    llyt_baseRemark.setVisibility(View.GONE);
                }
                break;
            case "11custName":
                // 客户名称
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_custName.setEnabled(true);
                    } else {
                        tv_custName.setEnabled(false);
                    }
                } else {
                    llyt_custName.setVisibility(View.GONE);
                }
                break;
            // The customer summary rows are display-only, so their keys control visibility alone
            // and editTag is ignored.
            case "13custGrade":
                // 客户等级
                if (displayTag != 1) {
                    llyt_custGrade.setVisibility(View.GONE);
                }
                break;
            // "11balanceAmounts" controls the balance row while "13balance" controls the
            // receivable row. This matches the save head, which sends the receivable amount under
            // "balance".
            case "11balanceAmounts":
                // 回款平衡
                if (displayTag != 1) {
                    llyt_balanceAmounts.setVisibility(View.GONE);
                }
                break;
            case "13balance":
                // 应收金额
                if (displayTag != 1) {
                    llyt_receivableAmounts.setVisibility(View.GONE);
                }
                break;
            case "13custAccountPeriod":
                // 账期
                if (displayTag != 1) {
                    llyt_custAccountPeriod.setVisibility(View.GONE);
                }
                break;
            case "13custCredit":
                // 信用额
                if (displayTag != 1) {
                    llyt_custCredit.setVisibility(View.GONE);
                }
                break;
            case "13availableAmount":
                // 可用余额
                if (displayTag != 1) {
                    llyt_availableAmount.setVisibility(View.GONE);
                }
                break;
            case "11receiver":
                // 收货人
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_receiver.setEnabled(true);
                    } else {
                        et_receiver.setEnabled(false);
                    }
                } else {
                    llyt_receiver.setVisibility(View.GONE);
                }
                break;
            case "11contactPhone":
                // 收货人联系电话
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_contactPhone.setEnabled(true);
                    } else {
                        et_contactPhone.setEnabled(false);
                    }
                } else {
                    llyt_contactPhone.setVisibility(View.GONE);
                }
                break;
            case "11provinceName":
                // 省份
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_province.setEnabled(true);
                    } else {
                        tv_province.setEnabled(false);
                    }
                } else {
                    llyt_province.setVisibility(View.GONE);
                }
                break;
            case "11cityName":
                // 城市
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_city.setEnabled(true);
                    } else {
                        tv_city.setEnabled(false);
                    }
                } else {
                    llyt_city.setVisibility(View.GONE);
                }
                break;
            case "11areaName":
                // 区县
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_area.setEnabled(true);
                    } else {
                        tv_area.setEnabled(false);
                    }
                } else {
                    llyt_area.setVisibility(View.GONE);
                }
                break;
            case "11address":
                // 地址
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_address.setEnabled(true);
                    } else {
                        et_address.setEnabled(false);
                    }
                } else {
                    llyt_address.setVisibility(View.GONE);
                }
                break;
            case "14logisticsName":
                // 物流公司
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_logistics.setEnabled(true);
                    } else {
                        tv_logistics.setEnabled(false);
                    }
                } else {
                    llyt_logistics.setVisibility(View.GONE);
                }
                break;
            case "14payWayName":
                // 付款方式
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_payWay.setEnabled(true);
                    } else {
                        tv_payWay.setEnabled(false);
                    }
                } else {
                    llyt_payWay.setVisibility(View.GONE);
                }
                break;
            case "14logisticsTypeName":
                // 物流方式
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_logisticsType.setEnabled(true);
                    } else {
                        tv_logisticsType.setEnabled(false);
                    }
                } else {
                    llyt_logisticsType.setVisibility(View.GONE);
                }
                break;
            case "14logisticsNo":
                // 物流单号
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_logisticsNo.setEnabled(true);
                    } else {
                        et_logisticsNo.setEnabled(false);
                    }
                } else {
                    llyt_logisticsNo.setVisibility(View.GONE);
                }
                break;
            case "14goodsWeight":
                // 商品重量
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_goodsWeight.setEnabled(true);
                    } else {
                        et_goodsWeight.setEnabled(false);
                    }
                } else {
                    llyt_goodsWeight.setVisibility(View.GONE);
                }
                break;
            case "17accountName":
                // 出款账户
                if (displayTag == 1) {
                    if (editTag == 1) {
                        tv_account.setEnabled(true);
                    } else {
                        tv_account.setEnabled(false);
                    }
                } else {
                    llyt_account.setVisibility(View.GONE);
                }
                break;
            case "17remitAmount":
                // 汇款金额
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_remitAmount.setEnabled(true);
                    } else {
                        et_remitAmount.setEnabled(false);
                    }
                } else {
                    llyt_remitAmount.setVisibility(View.GONE);
                }
                break;
            case "17remitRemark":
                // 汇款备注
                if (displayTag == 1) {
                    if (editTag == 1) {
                        et_remitRemark.setEnabled(true);
                    } else {
                        et_remitRemark.setEnabled(false);
                    }
                } else {
                    llyt_remitRemark.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 定制化字段配置：设置商品信息布局可见性和内容可编辑性
     *
     * @param key
     * @param displayTag
     * @param editTag
     * @param llyt_product
     * @param tv_product
     * @param rlyt_qty
     * @param et_qty
     * @param ibtn_add
     * @param ibtn_sub
     * @param rlyt_price
     * @param et_price
     * @param llyt_amount
     * @param tv_amount
     * @param llyt_inventoryQty
     * @param tv_inventoryQty
     * @param llyt_sellQty
     * @param tv_sellQty
     * @param llyt_remark
     * @param et_remark
     */
    private void setProductVisibleAndEditStatus(String key, int displayTag, int editTag, LinearLayout llyt_product, TextView tv_product, RelativeLayout rlyt_qty, EditText et_qty, ImageButton ibtn_add, ImageButton ibtn_sub, RelativeLayout rlyt_price, EditText et_price, LinearLayout llyt_amount, TextView tv_amount, LinearLayout llyt_inventoryQty, TextView tv_inventoryQty, LinearLayout llyt_sellQty, TextView tv_sellQty, LinearLayout llyt_remark, EditText et_remark) {
        // Applied to each new row once per configuration entry. Only the seven "21..." keys have
        // an effect. Hidden parts go GONE and stay gone for that row.
        if (key.equals("21productFullName")) {
            // 商品名称
            if (displayTag == 1) {
                if (editTag == 1) {
                    tv_product.setEnabled(true);
                } else {
                    tv_product.setEnabled(false);
                }
            } else {
                llyt_product.setVisibility(View.GONE);
            }
        } else if (key.equals("21qty")) {
            // 数量
            if (displayTag == 1) {
                // A read-only quantity also hides the plus and minus buttons, so it cannot be
                // changed through them either.
                if (editTag == 1) {
                    et_qty.setEnabled(true);
                } else {
                    ibtn_add.setVisibility(View.GONE);
                    et_qty.setEnabled(false);
                    ibtn_sub.setVisibility(View.GONE);
                }
            } else {
                rlyt_qty.setVisibility(View.GONE);
            }
        } else if (key.equals("21unitPrice")) {
            // 单价
            if (displayTag == 1) {
                if (editTag == 1) {
                    et_price.setEnabled(true);
                } else {
                    et_price.setEnabled(false);
                }
            } else {
                rlyt_price.setVisibility(View.GONE);
            }
        } else if (key.equals("21amounts")) {
            // 金额
            if (displayTag == 1) {
                if (editTag == 1) {
                    tv_amount.setEnabled(true);
                } else {
                    tv_amount.setEnabled(false);
                }
            } else {
                llyt_amount.setVisibility(View.GONE);
            }
        } else if (key.equals("21productInventoryQty")) {
            // 库存
            if (displayTag == 1) {
                if (editTag == 1) {
                    tv_inventoryQty.setEnabled(true);
                } else {
                    tv_inventoryQty.setEnabled(false);
                }
            } else {
                llyt_inventoryQty.setVisibility(View.GONE);
            }
        } else if (key.equals("21sellQty")) {
            // 在销
            if (displayTag == 1) {
                if (editTag == 1) {
                    tv_sellQty.setEnabled(true);
                } else {
                    tv_sellQty.setEnabled(false);
                }
            } else {
                llyt_sellQty.setVisibility(View.GONE);
            }
        } else if (key.equals("21remark")) {
            // 备注
            if (displayTag == 1) {
                if (editTag == 1) {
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
     * 上传附件
     */
    private void uploadAttachment() {
        UploadTask task = new UploadTask();
        task.execute();
    }

    /**
     * 加载圈
     */
    private void showProgressDialog(int visibility, String msg) {
        // 0 creates and shows a new non-cancellable dialog with the message. Any other value hides
        // the current one, if there is one, and releases it.
        if (visibility == 0) {
            // 显示
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        } else {
            // 隐藏
            if (mProgressDialog != null) {
                // The message is set just before cancelling, so it has no visible effect.
                mProgressDialog.setMessage(msg);
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    /**
     * 地址选择器
     */
    private void showPickerView() {// 弹出选择器
        // Opens the three-level address picker on the lists built by initJsonData. The listener
        // writes names and codes into the fields the save tasks send, and the names into the three
        // labels.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                provinceName = options1Items.get(options1).getPickerViewText();
                provinceCode = options1Items.get(options1).getCode();

                // The selected positions index the parallel lists: province p, city c of p, and
                // area a of city c.
                cityName = options2Items.get(options1).get(options2).getName();
                cityCode = options2Items.get(options1).get(options2).getCode();
                areaName = options3Items.get(options1).get(options2).get(options3).getName();
                areaCode = options3Items.get(options1).get(options2).get(options3).getCode();

                tv_province.setText(provinceName);
                tv_city.setText(cityName);
                tv_area.setText(areaName);
            }
        })

                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK)
                .setContentTextSize(20)
                .build();

        // setPicker needs the three lists to have matching shapes, which initJsonData ensures by
        // giving every city at least one area entry.
        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
        pvOptions.show();
    }

    /**
     * 地址联动
     */
    private void initJsonData() {
        /**
         * 注意:
         * assets 目录下的json文件仅供参考
         * 实际使用可自行根据自己的需求,
         * 对json数据结构和解析进行调整
         */
        String JsonData = new GetJsonDataUtil().getJson(this, "province.json");//获取assets目录下的json文件数据

        // Runs on the loader thread. parseData returns whatever entries it managed to parse,
        // possibly none.
        ArrayList<AddressInfo> jsonBean = parseData(JsonData);//用Gson 转成实体

        /**
         * 添加省份数据
         */

        options1Items = jsonBean;

        // For each province it builds one city list and one list of area lists in the same order
        // as the provinces, so the indexes line up across levels.
        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<CityBean> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<AreaBean>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三级）

            for (int c = 0; c < jsonBean.get(i).getCity().size(); c++) {//遍历该省份的所有城市
                CityBean cityBean = jsonBean.get(i).getCity().get(c);
                CityList.add(cityBean);//添加城市
                ArrayList<AreaBean> City_AreaList = new ArrayList<>();//该城市的所有地区列表

                //如果无地区数据，建议添加空字符串，防止数据为null 导致三个选项长度不匹配造成崩溃
                if (jsonBean.get(i).getCity().get(c).getArea() == null || jsonBean.get(i).getCity().get(c).getArea().size() == 0) {
                    // A city with a null or empty area list gets one placeholder AreaBean with an
                    // empty name and a null code. This keeps the third level the same shape as the
                    // second. Choosing it stores an empty area name and a null code.
                    City_AreaList.add(new AreaBean("", null));
                } else {
                    City_AreaList.addAll(jsonBean.get(i).getCity().get(c).getArea());
                }
                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList);

            /**
             * 添加地区数据
             */
            options3Items.add(Province_AreaList);
        }

        // The success message hides the progress dialog, marks the data as loaded and opens the
        // picker on the main thread.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);

    }

    /**
     * Each array element is converted to an AddressInfo with Gson one at a time. An exception
     * stops the loop, logs it and posts MSG_LOAD_FAILED, and the entries read so far are still
     * returned.
     */
    public ArrayList<AddressInfo> parseData(String result) {//Gson 解析
        ArrayList<AddressInfo> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                AddressInfo entity = gson.fromJson(data.optJSONObject(i).toString(), AddressInfo.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

    /**
     * 刷新商品信息
     */
    private void refreshProductInfo() {
        // Collects the product ids of rows that already have a product; empty rows are skipped.
        // For three rows where the middle one is empty, the request carries two ids. With no ids
        // at all, nothing is sent.
        ArrayList<String> listProductIds = new ArrayList<>();
        for (int i = 0; i < llyt_productParent.getChildCount(); i++) {
            View childView = llyt_productParent.getChildAt(i);
            TextView tv_productId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product_id);
            String productId = tv_productId.getText().toString();
            if (!TextUtils.isEmpty(productId)) {
                listProductIds.add(productId);
            }
        }

        if (listProductIds.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < listProductIds.size(); i++) {
                jsonArray.put(listProductIds.get(i));
            }

            // 刷新部分商品信息
            RefreshProductUnitPriceTask refreshProductUnitPriceTask = new RefreshProductUnitPriceTask(jsonArray);
            refreshProductUnitPriceTask.execute();
        }
    }

    /*====================================================================
     *                              后台任务
     *====================================================================*/

    /**
     * 根据业务日期+客户+仓库+产品刷新部分商品信息，主要是：单价、产品政策ID
     */
    @SuppressLint("StaticFieldLeak")
    private class RefreshProductUnitPriceTask extends AsyncTask<String, Void, List<ProductWholesale>> {
        /**
         * Holds the id array for the request and the server's failure message, which onPostExecute
         * shows instead of the generic toast.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private JSONArray jsonArray;

        /**
         * The array is built on the main thread by refreshProductInfo and only read in the
         * background.
         */
        public RefreshProductUnitPriceTask(JSONArray jsonArray) {
            this.jsonArray = jsonArray;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 开启进度框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<ProductWholesale> doInBackground(String... params) {
            try {
                // Both flags ask the server for on-sale and in-transit quantities as well. Date,
                // customer and warehouse select the price context, and any of them may be null.
                JSONObject obj1 = new JSONObject();
                obj1.put("sellQtyFlag", 1);
                obj1.put("poOnWayFlag", 1);
                obj1.put("businessDate", businessDate);
                obj1.put("supplierCustId", custId);
                obj1.put("warehouseId", warehouseId);
                obj1.put("productIdList", jsonArray);

                // Every request in this activity sends the same sysparams: company code, platform
                // "003", token and user id from MainActivity.
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                // The request envelope used throughout this file: requrl names the server path,
                // bizparams wraps the business data under "data", and sysparams carries the
                // session values.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "inventory/getProductInventoryAndWholeSalePriceList");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // OkHttpUtils.post blocks, which is why it runs in doInBackground.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // A resultcode of 200 means success. Anything else keeps resultmsg for the toast
                // and falls through to return null, and so does any exception.
                if (json.getInt("resultcode") == 200) {
                    List<ProductWholesale> list = new ArrayList<>();

                    JSONObject Productwholesale = json.getJSONObject("returndata");
                    // This local jsonArray hides the task's field of the same name; from here on
                    // it refers to the returned data.
                    JSONArray jsonArray = Productwholesale.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json2 = jsonArray.getJSONObject(i);
                            ProductWholesale productWholesale = GsonUtils.gsonToBean(json2.toString(), ProductWholesale.class);
                            list.add(productWholesale);
                        }
                    }

                    return list;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<ProductWholesale> returnDataList) {
            // The loading dialog is dismissed before the result is looked at, so it closes on both
            // success and failure.
            loadingDialog.dismiss();

            if (returnDataList != null) {
                if (returnDataList.size() != 0) {
                    // Each row is compared with every returned product by id. If two rows hold the
                    // same product, both get the same update. Rows whose id is missing from the
                    // response keep their values.
                    for (int i = 0; i < llyt_productParent.getChildCount(); i++) {
                        View childView = llyt_productParent.getChildAt(i);
                        TextView tv_productId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_product_id);
                        String productId = tv_productId.getText().toString();
                        EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_wholesale_product_et_price);
                        TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_policy_product_id);
                        TextView tv_inventoryQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_inventory_qty);
                        TextView tv_sellQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_sell_qty);
                        TextView tv_poOnWayQty = (TextView) childView.findViewById(R.id.item_wholesale_product_tv_po_onway_qty);

                        for (ProductWholesale product : returnDataList) {
                            String respProductId = product.getProductId();
                            String policyProductId = product.getPolicyProductId();
                            if (productId.equals(respProductId)) {
                                // 1、刷新产品政策ID
                                tv_policyProductId.setText(product.getPolicyProductId());

                                // 2、刷新产品库存、在销、在途数量
                                tv_inventoryQty.setText(product.getProductInventoryQty());
                                tv_sellQty.setText(product.getSellQty());
                                tv_poOnWayQty.setText(product.getPoOnWayQty());

                                // Only products with a policy id get their price replaced, and a
                                // null price becomes "0.00". Setting the price fires the row's
                                // price watcher, which recomputes the line amount.
                                if (!TextUtils.isEmpty(policyProductId)) {
                                    // 政策产品：重新刷新产品单价
                                    // 普通产品：单价就是用户选择的那个单价，不重新刷新
                                    et_unitPrice.setText((product.getWholeSalePrice1() == null) ? "0.00" : product.getWholeSalePrice1());
                                }
                            }
                        }
                    }

                    // 3、计算商品总额
                    calculatorTotalMoney();
                }
            } else {
                // A null result means the request failed. An empty list is a success with nothing
                // to apply, so it neither toasts nor recalculates the total.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "刷新商品信息失败！", Toast.LENGTH_SHORT);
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
     * 上传附件Task
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * randomBillId is generated in the background and copied into presetBillId only after a
         * successful upload.
         */
        private LoadingDialog loadingDialog3;
        private String randomBillId;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The temporary id is a numeric sum, not a concatenation: the long and the int are
            // added first and only then turned into text. A clock of 1000 with a random 37 gives
            // "1037", not "100037". The random part ranges from 0 to 999.
            try {
                // 临时billId：当前时间戳加随机数
                randomBillId = System.currentTimeMillis() + new Random().nextInt(1000) + "";

                List<File> photos = new ArrayList<>();
                List<File> otherFiles = new ArrayList<>();
                // fileType 0 marks a photo, which is resolved to a file path through PhotoUtils.
                // Every other type builds a File straight from the Uri's string.
                for (FileUri fileUri : uris) {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();
                    if (fileType == 0) {
                        File file = new File(PhotoUtils.getPath(WholesaleOrderActivity.this, uri));
                        photos.add(file);
                    } else {
                        File file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }

                // Luban compresses the photos in this call, and ignoreBy sets the size below which
                // a photo is left as it is. get() works synchronously, which is why it sits inside
                // doInBackground.
                List<File> files = Luban.with(WholesaleOrderActivity.this).load(photos).ignoreBy(150).get();

                // Compressed photos and other files go up in one request under the temporary id
                // and bill type "WSAO".
                String response = OkHttpUtils.upload(randomBillId, "WSAO", files, otherFiles);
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
            loadingDialog3.dismiss();

            if (success) {
                // Only a successful upload continues to the pre-save check. On failure the order
                // is neither checked nor saved, and the user can retry from the commit button.
                presetBillId = randomBillId;

                // 保存前校验
                CheckBeforeSaveTask checkBeforeSaveTask = new CheckBeforeSaveTask();
                checkBeforeSaveTask.execute();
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
     * 是否存在第三方厂商客户API配置的Task：有且生效，才会有第三方厂商客户上传功能
     */
    @SuppressLint("StaticFieldLeak")
    private class GetThirdPartApiConfigTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog3;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("thirdPartCode", "all");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "thirdPartApiConfig/queryGrid");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject obj4 = json.getJSONObject("returndata");
                    JSONArray jsonArray = obj4.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.has("apiStatus")) {
                            int apiStatus = obj.getInt("apiStatus");
                            if (apiStatus == 1) {
                                // 启用
                                return true;
                            }
                        }
                    }
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog3.dismiss();

            if (success != null) {
                // 【第三方厂商客户API配置】的有，并且生效
                llyt_thirdSupplierCust.setVisibility(View.VISIBLE);
                llyt_thirdUploadTag.setVisibility(View.VISIBLE);
                llyt_goverTag.setVisibility(View.VISIBLE);
                cb_goverTag.setEnabled(true);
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
     * 默认出库方式
     */
    @SuppressLint("StaticFieldLeak")
    private class GetDefaultSaleWayTask extends AsyncTask<Void, Void, SaleWay> {
        /**
         * Holds the loading dialog and the server message for a failed lookup.
         */
        private LoadingDialog loadingDialog3;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected SaleWay doInBackground(Void... params) {
            try {
                // The dictionary is queried by type name, and the first entry flagged as default
                // is used.
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "出库方式");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject obj = json.getJSONObject("returndata");
                    JSONArray jsonArray = obj.getJSONArray("data");
                    // The loop returns the first entry whose isDefault is 1. With no default, or
                    // on an error, null is returned.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json2 = jsonArray.getJSONObject(i);
                        SaleWay saleWay = GsonUtils.gsonToBean(json2.toString(), SaleWay.class);
                        if (saleWay.getIsDefault() == 1) {
                            // 默认值
                            return saleWay;
                        }
                    }
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SaleWay saleWay) {
            loadingDialog3.dismiss();

            // Fills the sale way fields and label. With no default found, the label stays empty
            // and hasEmptyData will ask the user to choose one.
            if (saleWay != null) {
                saleWayId = saleWay.getId();
                saleWayName = saleWay.getDictValue();
                tv_saleWay.setText(saleWayName);
            } else {
                // The toast appears only when the server sent a message; a missing default without
                // an error message shows nothing.
                if (!TextUtils.isEmpty(mResultMsg)) {
                    Toast.makeText(WholesaleOrderActivity.this, mResultMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * 根据菜单配置对应的字段信息，用于字段是否隐藏性，必填性，可编辑性
     */
    @SuppressLint("StaticFieldLeak")
    private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Loads the field configuration for this bill's menu into listConfigs. On success it
         * applies the configuration to the header views and adds the first product row.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 开启进度框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                // menuUrl selects which bill's field settings the server returns.
                obj1.put("menuUrl", "web/saleOrder/saleOrderBill.jsp?type=WSAO");

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003"); //订单模块platform为003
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
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // A new map replaces any earlier one. It is filled on the background thread
                    // and read only after onPostExecute runs.
                    listConfigs = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json2 = jsonArray.getJSONObject(i);
                        // Entries whose display, required or edit setting is marked as system
                        // default, but whose matching tag is 0, have that tag forced to 1. Such a
                        // field ends up shown, required or editable respectively.
                        BillFieldConfig billFieldConfig = GsonUtils.gsonToBean(json2.toString(), BillFieldConfig.class);

                        // 特殊处理
                        if (billFieldConfig.getDisplayIsSystem() == 1 && billFieldConfig.getDisplayTag() == 0) {
                            // 是否可见性为系统默认，但display标识为0的，应该同是否可见性一致，显示出来；
                            billFieldConfig.setDisplayTag(1);
                        }

                        if (billFieldConfig.getRequiredIsSystem() == 1 && billFieldConfig.getRequiredTag() == 0) {
                            // 是否为必填性为系统默认，但required标识为0的，应该同是否必填性一致，必填
                            billFieldConfig.setRequiredTag(1);
                        }

                        if (billFieldConfig.getEditIsSystem() == 1 && billFieldConfig.getEditTag() == 0) {
                            // 是否可编辑性为系统默认，但edit标识为0的，应该同是否可编辑性一致，可编辑
                            billFieldConfig.setEditTag(1);
                        }

                        // The key joins field type, second type and field name as text. Type 1,
                        // second type 1 and name "receiver" give "11receiver"; type 2, second type
                        // 1 and name "qty" give "21qty". These keys are what isRequired and the
                        // two status methods look up.
                        String fieldType = "" + billFieldConfig.getFieldType();
                        String fieldSecondType = "" + billFieldConfig.getFieldSecondType();
                        String key = fieldType + fieldSecondType + billFieldConfig.getFieldName();
                        // If two entries produce the same key, the later one replaces the earlier.
                        listConfigs.put(key, billFieldConfig);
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
            // The dialog is dismissed and released before the result is handled.
            loadingDialog.dismiss();
            loadingDialog = null;

            if (success) {
                // result本身就代表了加载网络数据是否成功
                if (listConfigs != null && !listConfigs.isEmpty()) {
                    // 根据配置设置那些控件需要隐藏/显示，那些控件可编辑/不可编辑
                    for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                        // Every entry goes through setVisibleAndEditStatus. Keys without a
                        // matching case, such as the "21..." product keys, are ignored there and
                        // applied per row in addProductViewItem.
                        String key = entry.getKey();
                        BillFieldConfig config = entry.getValue();
                        int displayTag = config.getDisplayTag(); // 可见状态
                        int editTag = config.getEditTag(); // 可编辑性

                        // ===================================【订单基础信息】字段值设置===================================
                        setVisibleAndEditStatus(key, displayTag, editTag);
                    }

                    // 刷新产品信息
                    addProductViewItem();
                } else {
                    // With an empty configuration, no product row is added and the user is told to
                    // configure fields.
                    Toast.makeText(WholesaleOrderActivity.this, "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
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
     * 保存前校验Task
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The view values are copied into these fields in onPreExecute on the main thread, so
         * doInBackground reads no views.
         */
        private LoadingDialog loadingDialog;
        private String manualNumber;
        private int cashTerm;
        private int isNeedInvioces;
        private int thirdUploadTag;
        private int goverTag;
        private String totalAmounts;
        private String receiver;
        private String contactPhone;
        private String address;
        private String logisticsNo;
        private String goodsWeight;
        private String remitAmount;
        private String remitRemark;
        private String baseRemark;
        private String mResultMsg;
        private String msg;
        private int flag; // flag=0：跳过此验证；flag=1：出现提示信息，需要用户确认；其他：报错信息

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 开启进度框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // 手工单号，可选
            manualNumber = et_manualNumber.getText().toString().replace(" ", "");

            // Radio buttons and checkboxes become 1 or 0 for the request.
            if (rbtn_cashTermYes.isChecked()) {
                cashTerm = 1;
            } else {
                cashTerm = 0;
            }

            if (rbtn_needInvoiceYes.isChecked()) {
                isNeedInvioces = 1;
            } else {
                isNeedInvioces = 0;
            }

            if (cb_thirdUploadTag.isChecked()) {
                thirdUploadTag = 1;
            } else {
                thirdUploadTag = 0;
            }

            if (cb_goverTag.isChecked()) {
                goverTag = 1;
            } else {
                goverTag = 0;
            }

            // The ￥ prefix and spaces are stripped from the total label, so "￥1234.50" is sent as
            // "1234.50".
            totalAmounts = tv_totalMoney.getText().toString().replace(" ", "").replace("￥", "");

            // 收货人
            receiver = et_receiver.getText().toString().replace(" ", "");

            // 收货人联系电话
            contactPhone = et_contactPhone.getText().toString().replace(" ", "");

            // 详细地址
            address = et_address.getText().toString().replace(" ", "");

            // 物流单号
            logisticsNo = et_logisticsNo.getText().toString().replace(" ", "");

            // 商品重量
            goodsWeight = et_goodsWeight.getText().toString().replace(" ", "");

            // 汇款金额
            remitAmount = et_remitAmount.getText().toString().replace(" ", "");

            // 汇款备注
            remitRemark = et_remitRemark.getText().toString().replace(" ", "");

            // 基础信息备注
            baseRemark = et_baseRemark.getText().toString().replace(" ", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A task cancelled before it started returns false, which onPostExecute reports as a
            // failed request.
            if (isCancelled())
                return false;

            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                // An id of -1 marks the head, and each detail row below, as new.
                obj4.put("id", -1);
                obj4.put("companyId", MainActivity.companyId);
                obj4.put("createrId", MainActivity.userId);
                obj4.put("createrName", MainActivity.realName);
                obj4.put("businessDate", businessDate);
                obj4.put("salesId", salesId);
                obj4.put("salesName", salesName);
                obj4.put("manualNumber", manualNumber);
                obj4.put("warehouseId", warehouseId);
                obj4.put("warehouseName", warehouseName);
                obj4.put("saleWayId", saleWayId);
                obj4.put("saleWayName", saleWayName);
                obj4.put("cashTerm", cashTerm);
                obj4.put("isNeedInvioces", isNeedInvioces);
                obj4.put("thirdSupplierCustId", thirdSupplierCustId);
                obj4.put("thirdSupplierCustName", thirdSupplierCustName);
                obj4.put("thirdUploadTag", thirdUploadTag);
                obj4.put("goverTag", goverTag);
                obj4.put("remark", baseRemark);
                obj4.put("amounts", totalAmounts);
                obj4.put("custId", custId);
                // These getters need a non-null customer. hasEmptyData guarantees one because it
                // returns before the confirmation dialog whenever customer is null.
                obj4.put("custName", customer.getName());
                obj4.put("custGrade", customer.getCustGrade());
                obj4.put("balanceAmounts", customer.getBalanceAmounts());
                obj4.put("balance", customer.getReceivableAmounts());
                obj4.put("custAccountPeriod", customer.getCustAccountPeriod());
                obj4.put("custCredit", customer.getCustCredit());
                obj4.put("availableAmount", customer.getAvailableAmount());
                obj4.put("receiver", receiver);
                obj4.put("contactPhone", contactPhone);
                obj4.put("provinceName", provinceName);
                obj4.put("provinceCode", provinceCode);
                obj4.put("cityName", cityName);
                obj4.put("cityCode", cityCode);
                obj4.put("areaName", areaName);
                obj4.put("areaCode", areaCode);
                obj4.put("address", address);
                obj4.put("logisticsId", logisticsId);
                obj4.put("logisticsName", logisticsName);
                obj4.put("payWay", payWay);
                obj4.put("payWayName", payWayName);
                obj4.put("logisticsTypeId", logisticsTypeId);
                obj4.put("logisticsTypeName", logisticsTypeName);
                obj4.put("logisticsNo", logisticsNo);
                obj4.put("goodsWeight", goodsWeight);
                obj4.put("accountId", accountId);
                obj4.put("accountName", accountName);
                obj4.put("remitAmount", remitAmount);
                obj4.put("remitRemark", remitRemark);
                obj4.put("billType", "WSAO");
                obj4.put("presetBillId", presetBillId); // 上传附件时生成的billId
                obj1.put("head", obj4);

                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                // Rows come from productLists as hasEmptyData built them, in screen order.
                for (int i = 0; i < productLists.size(); i++) {
                    ProductWholesale rd = productLists.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id", -1);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getFullName());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    obj.put("confirmQty", rd.getQty());
                    obj.put("confirmUnitPrice", rd.getWholeSalePrice1());
                    obj.put("confirmAmounts", rd.getAmount());
                    obj.put("productInventoryQty", rd.getProductInventoryQty());
                    obj.put("sellQty", rd.getSellQty());
                    obj.put("imeiCount", rd.getImeiCount());
                    obj.put("poOnWayQty", rd.getPoOnWayQty());
                    obj.put("remark", rd.getRemark());
                    jsonArrays.put(obj);
                }

                // productDetails is added only when there are rows. Validation ensures at least
                // one, so it is normally present.
                if (productLists.size() != 0) {
                    obj2.put("addDetails", jsonArrays);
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
                // The body matches CommitTask's save request; only the server path differs.
                jsonObject.put("requrl", "saleOrder/checkBeforeSave");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject data = returndata.getJSONObject("data");
                    // msg is optional, but flag is required. A missing flag throws a
                    // JSONException, and the task then reports a generic failure.
                    if (data.has("msg")) {
                        msg = data.getString("msg");
                    }

                    flag = data.getInt("flag");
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
                // flag 0 saves directly. flag 1 asks the user, with menu code 4 leading to the
                // save. Any other value shows the server message and stops.
                if (flag == 0) {
                    // 跳过此验证，直接执行提交保存功能
                    CommitTask task = new CommitTask();
                    task.execute();
                } else {
                    if (flag == 1) {
                        // 出现提示信息，但还可以继续保存
                        ClearDialog clearDialog = ClearDialog.newInstance(4, getString(R.string.dialog_prompt), msg);
                        clearDialog.setNegativeButtonText("返回修改");
                        clearDialog.setPositiveButtonText("继续保存");
                        clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
                    } else {
                        // 报错信息，不可以继续保存
                        BaseTools.showToastCenter(getApplicationContext(), msg, Toast.LENGTH_LONG);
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
     * 提交订单Task
     */
    @SuppressLint("StaticFieldLeak")
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Takes the same snapshot of the screen as CheckBeforeSaveTask, so the saved order matches
         * what was checked unless the user edited in between.
         */
        private LoadingDialog loadingDialog;
        private String manualNumber;
        private int cashTerm;
        private int isNeedInvioces;
        private int thirdUploadTag;
        private int goverTag;
        private String totalAmounts;
        private String receiver;
        private String contactPhone;
        private String address;
        private String logisticsNo;
        private String goodsWeight;
        private String remitAmount;
        private String remitRemark;
        private String baseRemark;
        private String mResultMsg;
        /**
         * Both come from the save response and choose between automatic approval, free approval
         * and going straight to the success dialog.
         */
        private int auditStatus;
        private String flowName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 开启进度框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // 手工单号，可选
            manualNumber = et_manualNumber.getText().toString().replace(" ", "");

            if (rbtn_cashTermYes.isChecked()) {
                cashTerm = 1;
            } else {
                cashTerm = 0;
            }

            if (rbtn_needInvoiceYes.isChecked()) {
                isNeedInvioces = 1;
            } else {
                isNeedInvioces = 0;
            }

            if (cb_thirdUploadTag.isChecked()) {
                thirdUploadTag = 1;
            } else {
                thirdUploadTag = 0;
            }

            if (cb_goverTag.isChecked()) {
                goverTag = 1;
            } else {
                goverTag = 0;
            }

            totalAmounts = tv_totalMoney.getText().toString().replace(" ", "").replace("￥", "");

            // 收货人
            receiver = et_receiver.getText().toString().replace(" ", "");

            // 收货人联系电话
            contactPhone = et_contactPhone.getText().toString().replace(" ", "");

            // 详细地址
            address = et_address.getText().toString().replace(" ", "");

            // 物流单号
            logisticsNo = et_logisticsNo.getText().toString().replace(" ", "");

            // 商品重量
            goodsWeight = et_goodsWeight.getText().toString().replace(" ", "");

            // 汇款金额
            remitAmount = et_remitAmount.getText().toString().replace(" ", "");

            // 汇款备注
            remitRemark = et_remitRemark.getText().toString().replace(" ", "");

            // 基础信息备注
            baseRemark = et_baseRemark.getText().toString().replace(" ", "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled())
                return false;

            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("id", -1);
                obj4.put("companyId", MainActivity.companyId);
                obj4.put("createrId", MainActivity.userId);
                obj4.put("createrName", MainActivity.realName);
                obj4.put("businessDate", businessDate);
                obj4.put("salesId", salesId);
                obj4.put("salesName", salesName);
                obj4.put("manualNumber", manualNumber);
                obj4.put("warehouseId", warehouseId);
                obj4.put("warehouseName", warehouseName);
                obj4.put("saleWayId", saleWayId);
                obj4.put("saleWayName", saleWayName);
                obj4.put("cashTerm", cashTerm);
                obj4.put("isNeedInvioces", isNeedInvioces);
                obj4.put("thirdSupplierCustId", thirdSupplierCustId);
                obj4.put("thirdSupplierCustName", thirdSupplierCustName);
                obj4.put("thirdUploadTag", thirdUploadTag);
                obj4.put("goverTag", goverTag);
                obj4.put("remark", baseRemark);
                obj4.put("amounts", totalAmounts);
                obj4.put("custId", custId);
                obj4.put("custName", customer.getName());
                obj4.put("custGrade", customer.getCustGrade());
                obj4.put("balanceAmounts", customer.getBalanceAmounts());
                obj4.put("balance", customer.getReceivableAmounts());
                obj4.put("custAccountPeriod", customer.getCustAccountPeriod());
                obj4.put("custCredit", customer.getCustCredit());
                obj4.put("availableAmount", customer.getAvailableAmount());
                obj4.put("receiver", receiver);
                obj4.put("contactPhone", contactPhone);
                obj4.put("provinceName", provinceName);
                obj4.put("provinceCode", provinceCode);
                obj4.put("cityName", cityName);
                obj4.put("cityCode", cityCode);
                obj4.put("areaName", areaName);
                obj4.put("areaCode", areaCode);
                obj4.put("address", address);
                obj4.put("logisticsId", logisticsId);
                obj4.put("logisticsName", logisticsName);
                obj4.put("payWay", payWay);
                obj4.put("payWayName", payWayName);
                obj4.put("logisticsTypeId", logisticsTypeId);
                obj4.put("logisticsTypeName", logisticsTypeName);
                obj4.put("logisticsNo", logisticsNo);
                obj4.put("goodsWeight", goodsWeight);
                obj4.put("accountId", accountId);
                obj4.put("accountName", accountName);
                obj4.put("remitAmount", remitAmount);
                obj4.put("remitRemark", remitRemark);
                obj4.put("billType", "WSAO");
                obj4.put("presetBillId", presetBillId); // 上传附件时生成的billId
                obj1.put("head", obj4);

                JSONObject obj2 = new JSONObject();
                JSONArray jsonArrays = new JSONArray();
                for (int i = 0; i < productLists.size(); i++) {
                    ProductWholesale rd = productLists.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("id", -1);
                    obj.put("productId", rd.getProductId());
                    obj.put("productFullName", rd.getFullName());
                    obj.put("policyProductId", rd.getPolicyProductId());
                    obj.put("confirmQty", rd.getQty());
                    obj.put("confirmUnitPrice", rd.getWholeSalePrice1());
                    obj.put("confirmAmounts", rd.getAmount());
                    obj.put("productInventoryQty", rd.getProductInventoryQty());
                    obj.put("sellQty", rd.getSellQty());
                    obj.put("imeiCount", rd.getImeiCount());
                    obj.put("poOnWayQty", rd.getPoOnWayQty());
                    obj.put("remark", rd.getRemark());
                    jsonArrays.put(obj);
                }

                if (productLists.size() != 0) {
                    obj2.put("addDetails", jsonArrays);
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
                // Same head and rows as the pre-save check, sent to the save path.
                jsonObject.put("requrl", "saleOrder/saveBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject data = returndata.getJSONObject("data");

                    // 将Json格式字符串转成Bean
                    BillReturnData billReturnData = GsonUtils.gsonToBean(data.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = billReturnData.getHead();

                    billId = headBean.getBillId();
                    auditStatus = headBean.getAuditStatus();
                    billType = headBean.getBillType();
                    flowName = headBean.getFlowName();

                    return true;
                } else {
                    // 返回失败信息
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
                // The order is saved; committing again would save a second one.
                findViewById(R.id.wholesale_btn_commit).setEnabled(false);
                // Statuses -1, 3 and 4 lead on to approval. Any other status goes straight to the
                // success dialog without an approval request.
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "批发订单提交成功！", Toast.LENGTH_SHORT);
                    // A flow name equal to the free-approval literal asks the user to pick an
                    // auditor. Any other flow is submitted for approval at once.
                    if (!"自由审批".equals(flowName)) {
                        // 订单提交成功，自动提交审批
                        BillApproveTask task = new BillApproveTask(null, null);
                        task.execute();
                    } else {
                        showFreeAuditDialog();
                    }
                } else {
                    // 提交成功弹窗
                    showSucceededDialog2();
                }
            } else {
                // On failure the commit button stays enabled, so the user can try again.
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

    /*====================================================================
     *                             订单审批
     *====================================================================*/

    /**
     * 提交审批Task
     */
    @SuppressLint("StaticFieldLeak")
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Submits the saved bill for approval and shows the success dialog once the server accepts
         * it.
         */
        private LoadingDialog loadingDialog;
        private String freeApproveTag;
        private String freeApproveUserId;
        private String mResultMsg;

        /**
         * Two nulls mean automatic approval. Tag "1" with an auditor id means free approval to
         * that auditor.
         */
        BillApproveTask(String freeApproveTag, String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 开启进度框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // billId and billType are the activity fields set by CommitTask, so this task must
                // run after a successful save.
                obj1.put("billId", billId);
                obj1.put("billType", billType);
                // approveTag is always 0 here.
                obj1.put("approveTag", 0);
                obj1.put("freeApproveTag", freeApproveTag);
                obj1.put("freeApproveUserId", freeApproveUserId);

                JSONObject obj3 = new JSONObject();
                // This request also sends the company code as bigGsdm, unlike the other requests
                // in this file.
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleOrder/billApprove");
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

            // The success dialog appears only after approval succeeds. On failure the order stays
            // saved and the commit button stays disabled.
            if (success) {
                BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", Toast.LENGTH_SHORT);

                // 提交审批成功弹窗
                showSucceededDialog2();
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
}
