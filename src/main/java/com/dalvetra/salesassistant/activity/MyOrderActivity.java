/*
 * Shows the user's orders in three tabs, lets the user search them, and prints a chosen order on a
 * Bluetooth printer. Searching takes one of two routes: a fuzzy search from the search box, or a
 * condition search from a filter popup. The popup's values come from its text fields, from two
 * date pickers and from help dialogs, which report each choice back as an EventBus MessageEvent. A
 * print request arrives as an event too. The activity then reuses a live Bluetooth link,
 * reconnects to the saved printer address, or opens a device picker. After that it fetches the
 * bill from the server in an AsyncTask and sends it to the printer.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PrintOrder;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillFrom;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillType2;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.fragment.FragmentOrder2;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PrintBillsUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.PromptDialog;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Also acts as the PromptDialog listener. onExecute passes a cancel or refund choice to the
 * fragment of the visible tab.
 */
public class MyOrderActivity extends BaseActivity implements PromptDialog.OnExecuteListener {

    /**
     * Titles and fragments are paired by index, so tab i shows mFragmentArrays[i] under
     * mTabTitles[i].
     */
    private String[] mTabTitles = new String[3];
    private Fragment[] mFragmentArrays = new Fragment[3];
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager;

    /**
     * Public. afterTextChanged copies its text into fuzzyMatchStr, turning empty text into null.
     */
    public EditText et_search;

    private TextView tv_filter;
    private PopupWindow mPopupWindow;
    /**
     * calendar holds the last picked start date and calendar2 the last picked end date. Each date
     * dialog reopens on its own calendar.
     */
    private Calendar calendar;
    private Calendar calendar2;
    private DatePickerDialog.OnDateSetListener startDateListener;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    private FragmentHelpBillType2 fragmentHelpBillType2;
    private FragmentHelpBillFrom fragmentHelpBillFrom;
    private FragmentHelpCompanyType fragmentHelpCompanyType;
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpSalesman fragmentHelpSaleman;

    /**
     * The filter popup's views stay null until initPopupWindow runs on the first tap of the filter
     * text. The reset and confirm branches of onClick use them, and those branches can only be
     * reached from the popup.
     */
    private EditText et_billid;
    private TextView tv_billType;
    private TextView tv_dateStart;
    private TextView tv_dateEnd;
    private TextView tv_billFrom;
    private TextView tv_companyType;
    private TextView tv_company;
    private EditText et_member;
    private EditText et_mobile;
    private TextView tv_creater;

    /**
     * Public filter values, filled in from the popup fields, from help-dialog events and from the
     * date pickers. A null value means that condition is not set, and the reset button clears them
     * all together.
     */
    public String billId;
    public String dateStart;
    public String dateEnd;
    public String billType;
    public String platform;
    public String companyTypeId;
    public String companyId;
    public String companyCode;
    public String createrId;
    public String memberName;
    public String mobilePhone;
    public String fuzzyMatchStr;
    /**
     * onNextOperating sets this to 1 for a fuzzy search, 2 for a condition search and 0 after a
     * reset.
     */
    public int tag;//标记条件查询还是模糊查询


    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created by setupChat or lazily by connectDevice, restarted in onResume when idle, and
     * stopped in onDestroy.
     */
    private BluetoothChatService mChatService;

    /**
     * The device that connectDevice last targeted. The handler saves its address once the link
     * reports a device name.
     */
    private BluetoothDevice device;//蓝牙设备

    //打印单据相关信息
    private String printBillId;
    /**
     * The bill waiting to print. The handler reads these fields after a successful connection, so
     * a bill requested before the link was up still gets printed.
     */
    private String printBillType;
    /**
     * Shown by connectDevice and dismissed by the handler on success or failure. The failure
     * branch also sets it to null.
     */
    private ProgressDialog mProgressDialog;//连接设备的进度对话框

    /**
     * Request codes for startActivityForResult, handled in onActivityResult. The permission
     * request uses its own literal 1 in a separate callback.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Private preferences file "BluetoothHistory", whose key "BluetoothAddress" stores the last
     * printer connected. It is assigned at the end of onCreate, before any print event can use it.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        // tv_title and ibtn_back are inherited fields. The back button routes through this
        // activity's onClick.
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("我的订单");

        mTabTitles[0] = getString(R.string.my_order_receipting);
        mTabTitles[1] = getString(R.string.my_order_receipted);
        mTabTitles[2] = getString(R.string.my_order_canceled);
        // Each tab gets its own first argument (0, 1, -1), matching the titles in order. The other
        // two arguments are the same for every tab.
        mFragmentArrays[0] = FragmentOrder2.newInstance(0, 2,null);
        mFragmentArrays[1] = FragmentOrder2.newInstance(1, 2,null);
        mFragmentArrays[2] = FragmentOrder2.newInstance(-1, 2,null);
        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The adapter gets both arrays, and the tab strip takes its titles and page count from the
        // pager.
        mViewPager.setAdapter(new MyViewPagerAdapter(fragmentManager, mFragmentArrays, mTabTitles));
        mTabLayout.setupWithViewPager(mViewPager);

        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        this.et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);
        // The scan button is hidden on this screen. The filter text opens the popup through
        // onClick.
        ibtn_scan.setVisibility(View.GONE);
        tv_filter.setOnClickListener(this);

        calendar = Calendar.getInstance();
        calendar2 = Calendar.getInstance();

        this.et_search.setHint("客户姓名/手机号");
        // Fires a fuzzy search on the R.id.search action or on a hardware Enter (IME_NULL). A
        // soft-keyboard action has no event and counts as key-up. A hardware Enter sends down and
        // then up: the down event is consumed and only the up event searches. Empty text on key-up
        // returns false, so nothing runs.
        this.et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == R.id.search || actionId == EditorInfo.IME_NULL) {
                    if (event != null || actionId == R.id.search) {
                        switch (event == null ? KeyEvent.ACTION_UP : event.getAction()){
                            case KeyEvent.ACTION_UP:
                                String inputSearch = MyOrderActivity.this.et_search.getText().toString();
                                if(!TextUtils.isEmpty(inputSearch)){
                                    // Hides the keyboard before the list reloads.
                                    BaseTools.toggleSoftInput(getApplicationContext());
                                    onNextOperating(1,inputSearch);
                                    handled = true;
                                }
                                break;
                            default:
                                handled=true;
                                break;
                        }
                    }
                }
                return handled;
            }
        });
        // The activity is the text watcher itself. The afterTextChanged override below keeps
        // fuzzyMatchStr in step with the box.
        this.et_search.addTextChangedListener(this);
        //蓝牙
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
        }else{
            //判断是否需要申请蓝牙相关权限
            bluetoothPermissions();
        }
        sp=getSharedPreferences("BluetoothHistory",MODE_PRIVATE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the base watcher's behaviour, then stores null for empty text so that "no fuzzy
        // term" has one form.
        super.afterTextChanged(s);
        if(TextUtils.isEmpty(s.toString())){
            fuzzyMatchStr=null;
        }else{
            fuzzyMatchStr=s.toString();
        }
    }

    @Override
    public void onExecute(int whichMenu, int pos, String mParam2, String mParam3,int option) {
        // Acts on the fragment of the visible tab only. whichMenu 0 cancels and 1 refunds, and any
        // other value does nothing.
        FragmentOrder2 fragment = (FragmentOrder2) mFragmentArrays[mViewPager.getCurrentItem()];
        if (whichMenu == 0) {
            fragment.cancel(mParam2,mParam3);
        } else if (whichMenu == 1) {
            fragment.refund(mParam2,mParam3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the device picker, RESULT_OK carries the chosen address in the intent's extras, but
        // the connection is only tried if Bluetooth is still on. For the enable request, RESULT_OK
        // creates the chat service.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    if(mBluetoothAdapter.isEnabled()){
                        connectDevice(data, true);
                    }else{
                        BaseTools.showToastCenter(this,"蓝牙已断开",Toast.LENGTH_SHORT);
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // 蓝牙已经成功打开，配置蓝牙
                    setupChat();
                } else {
                    Toast.makeText(this, "蓝牙没有成功打开,请重新打开蓝牙", Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the title bar, the filter text and every view in the popup, and it
        // tells them apart by view id.
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == R.id.common_search_tv_filter) {
            // Creates the popup on first use, or dismisses it if it is showing, and then shows it
            // again just below the filter text.
            getPopupWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);
        } else if (id == R.id.ppw_order_filter_tv_date_start) {
            // The dialog is built once. updateDate moves it to the last picked start date each
            // time, or to today after a reset, which replaces calendar.
            setStartDateListener();
            startDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_order_filter_tv_date_end) {
            setEndDateListener();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_order_filter_tv_bill_type) {
            // Each help dialog is created once and then reused. Its choice comes back as a
            // MessageEvent that onMessageEvent handles.
            if (fragmentHelpBillType2 == null) {
                fragmentHelpBillType2 = FragmentHelpBillType2.newInstance(null, null);
            }
            fragmentHelpBillType2.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_order_filter_tv_bill_from) {
            if (fragmentHelpBillFrom == null) {
                fragmentHelpBillFrom = FragmentHelpBillFrom.newInstance(null, null);
            }
            fragmentHelpBillFrom.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_order_filter_tv_company_type) {
            if (fragmentHelpCompanyType == null) {
                fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
            }
            fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_order_filter_tv_company) {
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_order_filter_tv_creater) {
            if (fragmentHelpSaleman == null) {
                fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null, null);
            }
            fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_filter_btn_reset) {
            //重置popupWindow,取消所有筛选条件
            et_search.setText(null);
            mPopupWindow.dismiss();
            calendar=Calendar.getInstance();
            et_billid.setText(null);
            tv_billType.setText(null);
            tv_dateStart.setText(null);
            tv_dateEnd.setText(null);
            tv_billFrom.setText(null);
            tv_companyType.setText(null);
            tv_company.setText(null);
            et_member.setText(null);
            et_mobile.setText(null);
            tv_creater.setText(null);
            companyCode=null;
            companyId=null;
            createrId=null;
            mobilePhone=null;
            memberName=null;
            companyTypeId=null;
            platform=null;
            dateEnd=null;
            dateStart=null;
            billType=null;
            billId=null;
            fuzzyMatchStr=null;
            onNextOperating(3,null);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            // Confirm sends the search box text together with the popup conditions.
            String inputSearch=et_search.getText().toString();
            mPopupWindow.dismiss();
            onNextOperating(2,inputSearch);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Expects at least three strings: [0] an id, [1] an extra value and [2] the text to show
        // in the popup.
        String id=messageEvent.getStrings()[0];
        String extra=messageEvent.getStrings()[1];
        String showText=messageEvent.getStrings()[2];
        int code=messageEvent.getCode();
        // The code says which help dialog made the choice, or asks for a print.
        switch (code){
            case Constants.BILLTYPE_HELP_CODE:
                // Each help code fills the matching popup text and filter value. Only the company
                // choice also keeps the extra as companyCode.
                tv_billType.setText(showText);
                billType=id;
                break;
            case Constants.BILL_FROM_HELP_CODE:
                tv_billFrom.setText(showText);
                platform=id;
                break;
            case Constants.COMPANY_TYPE_HELP_CODE:
                tv_companyType.setText(showText);
                companyTypeId=id;
                break;
            case Constants.COMPANY_HELP_CODE:
                tv_company.setText(showText);
                companyId=id;
                companyCode=extra;
                break;
            case Constants.SALEMAN_HELP_CODE:
                tv_creater.setText(showText);
                createrId=id;
                break;
            case Constants.SEND_PRINT_MSG:
                // isOpenBluetooth returns false and asks the user to turn Bluetooth on when it is
                // off, so the print request is dropped and has to be made again.
                if(isOpenBluetooth()){
                    if(TextUtils.isEmpty(id)){
                        BaseTools.showToastCenter(this,"单据号为空，无法打印",Toast.LENGTH_SHORT);
                        return;
                    }
                    // Stored before connecting, so the handler can print the bill once a new
                    // connection reports success.
                    printBillId=id;
                    printBillType=extra;
                    // With a link already up, the bill is fetched and printed straight away.
                    if(mChatService!=null && mChatService.getState() == BluetoothChatService.STATE_CONNECTED){
                        //已连接状态直接打印
                        new OrderInfoTask(printBillId,printBillType).execute();
                    }else{
                        // hasPairedDevice starts a connection to the saved address when it can,
                        // and then printing waits for the handler. If no address is saved, the
                        // empty default fails the address check and the device picker opens
                        // instead.
                        if(!hasPairedDevice()){
                            //以前没有连接设备，跳转到设备列表里选择
                            Intent serverIntent = new Intent(this, DeviceListActivity.class);
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                        }
                    }
                }
                break;
        }
    }

    //模糊查询和条件查询切换,或者重置
    private void onNextOperating(int flag,String inputSearch){
        // Only the visible tab's fragment is searched or reset. It is taken from the adapter and
        // cast to FragmentMyLazy.
        MyViewPagerAdapter myViewPagerAdapter= (MyViewPagerAdapter) mViewPager.getAdapter();
        FragmentMyLazy fragmentMyLazy= (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        // Overwritten for every flag, so a reset (flag 3 with null) also clears the fuzzy term.
        fuzzyMatchStr=inputSearch;
        if(flag==1){
            tag=1;
            fragmentMyLazy.fuzzySearch(inputSearch);
        }else if(flag==2){
            tag=2;
            //条件搜索的参数赋值
            billId=et_billid.getText().toString();
            memberName=et_member.getText().toString();
            mobilePhone=et_mobile.getText().toString();
            Map<String,String> value=new HashMap<>();
            value.put("inputSearch",inputSearch);
            fragmentMyLazy.conditionSearch(value);
        }else if(flag==3){
            tag=0;
            //清空所有查询条件，相当于初始化
            fragmentMyLazy.reset();
        }
    }

    private void getPopupWindowInstance() {
        // If the popup exists and is showing, it is dismissed so the caller can show it again. The
        // first call builds it.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_order_search_filter, null);
        View rootView = findViewById(R.id.order_list_container);
        // The height is what remains of the list container after the filter bar, tab strip and
        // title. For example, 1600 - 120 - 100 - 140 gives 1240 px. The views must already be laid
        // out, because their heights are 0 before layout.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_filter.getHeight() - mTabLayout.getHeight() - tv_title.getHeight());
        // Being focusable lets the popup's EditTexts take typing, and outside touches dismiss the
        // popup.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        et_billid = (EditText) contentView.findViewById(R.id.ppw_order_filter_et_billid);
        tv_billType = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_bill_type);
        tv_dateStart = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_date_start);
        tv_dateEnd = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_date_end);
        tv_billFrom = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_bill_from);
        tv_companyType = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_company_type);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_company);
        et_member = (EditText) contentView.findViewById(R.id.ppw_order_filter_et_member);
        et_mobile = (EditText) contentView.findViewById(R.id.ppw_order_filter_et_mobile);
        tv_creater = (TextView) contentView.findViewById(R.id.ppw_order_filter_tv_creater);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        // Every clickable popup view uses the activity's onClick, which finds the right branch by
        // id.
        tv_dateStart.setOnClickListener(this);
        tv_dateEnd.setOnClickListener(this);
        tv_billType.setOnClickListener(this);
        tv_billFrom.setOnClickListener(this);
        tv_companyType.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_creater.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
    }

    private void setStartDateListener() {
        if (startDateListener == null) {
            startDateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // The month arrives zero-based, so 1 is added. Month and day are padded to two
                    // digits: month index 2 and day 5 become "03" and "05".
                    tv_dateStart.setText(year + "-"
                            + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                            + (day > 9 ? day : "0" + day));
                    // Records the pick so the next updateDate opens the dialog on this date.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DATE, day);
                    // Copied from the formatted text, so dateStart always has the year-month-day
                    // form shown.
                    dateStart=tv_dateStart.getText().toString();
                }
            };
        }
        // Built only once, with the listener above. Later opens only move its date.
        if (startDatePickerDialog == null) {
            startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                    startDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        }
    }

    private void setEndDateListener() {
        // Works like the start picker, but writes to tv_dateEnd, calendar2 and dateEnd.
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_dateEnd.setText(year + "-"
                        + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (day > 9 ? day : "0" + day));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DATE, day);
                dateEnd=tv_dateEnd.getText().toString();
            }
        };
        if (endDatePickerDialog == null) {
            endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                    endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DATE));
        }
    }

    private void bluetoothPermissions(){
        // Checks coarse location and requests it with code 1 if it is not granted.
        // onRequestPermissionsResult receives the answer.
        int hasWriteContactsPermission=ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(hasWriteContactsPermission!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Nothing is needed when the permission is granted. Any other outcome shows a refusal
        // toast.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

        } else {
            Toast.makeText(this, "用户拒绝了权限", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from onStart to onStop, so help and print events are only handled while the
        // screen is visible.
        EventBus.getDefault().register(this);
        //初始化蓝牙
        initBluetooth();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the chat service when it has gone back to STATE_NONE, for example after the
        // screen was stopped.
        if (mChatService != null) {
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // 开始蓝牙
                mChatService.start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChatService != null) {
            mChatService.stop();
        }
    }

    //初始化蓝牙
    private void initBluetooth(){
        // If Bluetooth is off, the enable request is answered in onActivityResult under
        // REQUEST_ENABLE_BT, which then calls setupChat. If it is on and no service exists yet,
        // the service is created directly.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (mChatService == null) {
            setupChat();
        }
    }
    //打开蓝牙
    private boolean isOpenBluetooth(){
        // Unlike initBluetooth, this uses startActivity, so no result comes back. The method
        // returns false whenever Bluetooth is missing or off.
        boolean success=false;
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
        } else if(!mBluetoothAdapter.isEnabled()){
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableIntent);
            Toast.makeText(getApplicationContext(), "请先打开蓝牙", Toast.LENGTH_SHORT).show();
        }else{
            success=true;
        }
        return success;
    }

    private void setupChat() {
        // Each call makes a new service tied to mHandler and replaces any earlier one.
        mChatService = new BluetoothChatService(this, mHandler);
    }
    /**
     * Receives status messages from BluetoothChatService. Because it is created along with the
     * activity, it runs on the main thread and can touch dialogs and views.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothChatService.MESSAGE_STATE_CHANGE://连接状态变化
                    switch(msg.arg1){
                        case BluetoothChatService.STATE_CONNECTED:
                            Log.i("info","已连接...");
                            break;
                        case BluetoothChatService.STATE_NONE:
                        case BluetoothChatService.STATE_LISTEN:
                            Log.i("info","无连接...");
                            break;
                        case BluetoothChatService.STATE_CONNECTING://正在连接
                            Log.i("info","正在连接...");
                            break;
                    }
                    break;
                // A device-name message counts as a successful connection. It dismisses the
                // progress dialog, saves the printer address if it changed, and prints any pending
                // bill.
                case BluetoothChatService.MESSAGE_DEVICE_NAME://连接成功
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage("连接成功...");
                        mProgressDialog.dismiss();
                    }
                    if(sp!=null && device!=null){
                        String address=sp.getString("BluetoothAddress","");
                        String newAddress=device.getAddress();
                        // Writes only when the address differs, so the preferences file keeps the
                        // last printer that connected.
                        if(!address.equals(newAddress)){
                            sp.edit().putString("BluetoothAddress", newAddress).commit();
                        }
                    }
                    // Either field being non-empty is enough to start the fetch and print.
                    if(!TextUtils.isEmpty(printBillId) || !TextUtils.isEmpty(printBillType)){
                        //连接成功后才真正的去打印
                        new OrderInfoTask(printBillId,printBillType).execute();
                    }
                    break;
                case BluetoothChatService.MESSAGE_TOAST://连接失败
                    // The failure hint is only shown while a progress dialog exists. The dialog is
                    // then set to null, so a second failure message shows nothing.
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage("连接失败...");
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        BaseTools.showDialogHint(MyOrderActivity.this, getString(R.string.bluetooth_connect_failed));
                    }
                    break;
                case BluetoothChatService.MESSAGE_WRITE:
                    Log.i("info","print3: start...已发送数据给打印机，等待打印............");
                    break;
            }
        }
    };

    private void sendDataToPrinter(PrintOrder orderInfo){
        // Refuses only when a service exists and is not connected. Otherwise it shows a wait
        // notice and sends the order.
        if(mChatService != null && mChatService.getState() != BluetoothChatService.STATE_CONNECTED){
            Toast.makeText(this, "没有连接打印设备", Toast.LENGTH_SHORT).show();
        }else{
            new AlertDialog.Builder(MyOrderActivity.this)
                .setTitle("提示")
                .setMessage("打印数据已发送,请等待一下不要多次点击")
                .setPositiveButton("确定", null)
                .create()
                .show();
            try {
                // The encoding exception is only logged, and the notice has already been shown.
                PrintBillsUtils.printOrderInfo(MyOrderActivity.this,mChatService,orderInfo);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void getPairedDevice(){
        // Tries the saved address only if at least one device is bonded, and only if that address
        // passes the format check.
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            String address=sp.getString("BluetoothAddress", "");
            if(BluetoothAdapter.checkBluetoothAddress(address)){
                BluetoothDevice bluetoothDevice= mBluetoothAdapter.getRemoteDevice(address);
                if(bluetoothDevice!=null){
                    Intent intent=new Intent();
                    intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS,address);
                    connectDevice(intent,true);
                }
            }
        }
    }
    //有已配对设备且有上次连接的地址时直接连接
    private boolean hasPairedDevice(){
        // Returns true after a connection to the saved address has started, not after it has
        // succeeded; the outcome arrives later in mHandler. Returns false when no device is bonded
        // or no valid address is saved.
        boolean hasPairedDevice=true;
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            String address=sp.getString("BluetoothAddress", "");
            if(BluetoothAdapter.checkBluetoothAddress(address)){
                BluetoothDevice bluetoothDevice= mBluetoothAdapter.getRemoteDevice(address);
                if(bluetoothDevice!=null){
                    Intent intent=new Intent();
                    intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS,address);
                    connectDevice(intent,true);
                    return hasPairedDevice;
                }
            }
        }
        return false;
    }

    //连接蓝牙设备
    private void connectDevice(Intent data, boolean secure) {
        // The intent must carry extras holding the address, as both the device picker result and
        // hasPairedDevice provide.
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if(!BluetoothAdapter.checkBluetoothAddress(address)){
            Toast.makeText(this, "非常规蓝牙设备MAC地址！", Toast.LENGTH_SHORT).show();
        }else{
            // The progress dialog stays up until mHandler reports success or failure.
            mProgressDialog = ProgressDialog.show(this, "", "正在连接...");
            // Saved so that mHandler can store this address after the connection succeeds.
            device = mBluetoothAdapter.getRemoteDevice(address);
            if (mChatService == null) {
                mChatService = new BluetoothChatService(this, mHandler);
            }
            mChatService.connect(device, secure);
        }
    }

    /**
     * Fetches one bill from the server and, on success, sends it to the printer. The progress
     * dialog runs from onPreExecute to onPostExecute.
     */
    private class OrderInfoTask extends AsyncTask<String,Void,Boolean>{
        /**
         * These shadow the activity's fields, so the task uses the bill it was created with even
         * if another print request arrives later.
         */
        private final String printBillId;
        private final String printBillType;
        private LoadingDialog loadingDialog;
        private PrintOrder order;
        private String mResultMsg;

        OrderInfoTask(String printBillId, String printBillType){
            this.printBillId=printBillId;
            this.printBillType=printBillType;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cannot be dismissed by touching outside, so the user waits for the request to
            // finish.
            loadingDialog=new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Builds the envelope {requrl, bizparams: {data: {reportCode, billId, billType}},
                // sysparams}. Its session values come from MainActivity's static fields.
                JSONObject data=new JSONObject();
                data.put("reportCode","FromAndroid");
                data.put("billId",printBillId);
                data.put("billType",printBillType);
                JSONObject sysParams=new JSONObject();
                sysParams.put("bigGsdm",MainActivity.gsdm);
                sysParams.put("gsdm",MainActivity.gsdm);
                sysParams.put("platform","003");
                sysParams.put("token",MainActivity.token);
                sysParams.put("userid",MainActivity.userId);
                JSONObject bizParams=new JSONObject();
                bizParams.put("data",data);
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("requrl","common/getBill");
                jsonObject.put("bizparams",bizParams);
                jsonObject.put("sysparams",sysParams);
                // A blocking post, safe here because doInBackground runs off the main thread.
                String response= OkHttpUtils.post(1,jsonObject.toString());
                JSONObject json=new JSONObject(response);
                // Only resultcode 200 succeeds. In that case returndata.data is parsed into a
                // PrintOrder by Gson.
                int resultCode= json.getInt("resultcode");
                if(resultCode==200){
                    JSONObject returndata=json.getJSONObject("returndata");
                    JSONObject data2=returndata.getJSONObject("data");
                    if(data2==null){
                        return true;
                    }else{
                        order = GsonUtils.gsonToBean(data2.toString(), PrintOrder.class);
                    }
                    return true;
                }else{
                    // The server's message is kept for onPostExecute to show.
                    mResultMsg=json.getString("resultmsg");
                }
            }catch (Exception e){
                // Network or JSON errors, including a missing key, end up here and return false
                // with no message, which leads to the generic error toast.
                e.printStackTrace();
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed before anything else, whatever the outcome.
            loadingDialog.dismiss();
            if(success){
                // A successful reply without an order prints nothing.
                if(order!=null){
                    sendDataToPrinter(order);
                }
            }else{
                if(TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getApplicationContext(),"请求出错",Toast.LENGTH_SHORT);
                }else{
                    BaseTools.showToast(getApplicationContext(),mResultMsg,Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
