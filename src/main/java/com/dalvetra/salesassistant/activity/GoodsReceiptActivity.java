/*
 * Runs the goods-receipt screen: two tabs page between a pending-receipt list and a received list,
 * with a bill-number search box and a drop-down filter panel above them. Help dialogs opened from
 * the panel post their selections over EventBus, and onMessageEvent stores them in the public
 * filter fields and panel labels. Searching, confirming or resetting goes through onNextOperating,
 * which records the mode in tag and calls the fragment on the visible tab. The panel's views exist
 * only after its first opening, so every handler that touches them runs from inside that panel.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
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

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentGoodsReceipted;
import com.dalvetra.salesassistant.fragment.FragmentGoodsReceipting;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpInventory;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.widget.DeleteDialog;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GoodsReceiptActivity extends BaseActivity implements DeleteDialog.OnExecuteListener{

    /**
     * Tab titles by page index: 0 is the receipting tab and 1 the receipted tab, matching
     * mFragmentArrays.
     */
    private String[] mTabTitles = new String[2];

    /**
     * Page fragments by tab index; onExecute always casts index 0 to FragmentGoodsReceipting, so
     * that slot must keep that type.
     */
    private Fragment[] mFragmentArrays = new Fragment[2];

    private TabLayout mTabLayout = null;

    private ViewPager mViewPager;

    /**
     * Date the start picker opens on; it is updated by each start-date selection and replaced with
     * today on reset.
     */
    private Calendar calendar;

    /**
     * Same role as calendar, for the end-date picker.
     */
    private Calendar calendar2;

    /**
     * Current search text, or null when the box is empty or the filter was reset.
     */
    public String fuzzyMatchStr;

    public String companyCode;

    public String companyId;

    public String warehouseId;

    public String createrId;

    public String toWarehouseId;

    public String toCompanyCode;

    public String toCompanyId;

    /**
     * Chosen end date as the padded text shown in tv_dateEnd, or null when unset.
     */
    public String dateEnd;

    public String dateStart;

    /**
     * Bill number copied from the panel's input when a condition search is confirmed.
     */
    public String billId;

    public EditText et_search;

    private TextView tv_TransferOutCompany;

    private TextView tv_TransferOutWarehouse;

    private TextView tv_TransferInCompany;

    private TextView tv_TransferInWarehouse;

    private TextView tv_creater;

    /**
     * This and the other panel views stay null until initPopupWindow has run on the first filter
     * tap.
     */
    private EditText et_billid;

    private TextView tv_dateStart;

    private TextView tv_dateEnd;

    private PopupWindow mPopupWindow;

    private TextView tv_filter;

    private DatePickerDialog startDatePickerDialog;

    private DatePickerDialog endDatePickerDialog;

    private DatePickerDialog.OnDateSetListener startDateListener;

    private DatePickerDialog.OnDateSetListener endDateListener;

    private FragmentHelpCompany fragmentHelpCompany;

    private FragmentHelpCompany fragmentHelpCompany2;

    private FragmentHelpInventory fragmentHelpInventory;

    private FragmentHelpInventory fragmentHelpInventory2;

    private FragmentHelpSalesman fragmentHelpSaleman;

    /**
     * Last search mode set by onNextOperating: 1 after a box search, 2 after a confirmed filter, 0
     * after reset, and 0 before any search.
     */
    public int tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_receipt);
        initView();
    }

    /**
     * Wires the title bar, the two-tab pager and the search box; the filter panel itself is built
     * lazily on first use.
     */
    private void initView(){
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("收货");

        mTabTitles[0] = getString(R.string.goods_receipt_receipting);
        mTabTitles[1] = getString(R.string.goods_receipt_receipted);

        // Each page gets its tab index as first argument, so the fragment at position n is created
        // with n.
        mFragmentArrays[0] = FragmentGoodsReceipting.newInstance(0,0);
        mFragmentArrays[1] = FragmentGoodsReceipted.newInstance(1,0);

        mTabLayout = (TabLayout) findViewById(R.id.common_tab);
        mViewPager = (ViewPager) findViewById(R.id.common_vp);
        FragmentManager fm = getSupportFragmentManager();
        mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays, mTabTitles));
        // Binding the tabs to the pager makes the tab labels come from the adapter's titles.
        mTabLayout.setupWithViewPager(mViewPager);

        // 以下初始化搜索编辑框和查询筛选UI控件
        ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

        ibtn_scan.setVisibility(View.GONE);

        tv_filter.setOnClickListener(this);

        calendar = Calendar.getInstance();
        calendar2 = Calendar.getInstance();

        et_search.setHint("单据号");
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isFuzzySearch = false;
                // Only the search action or a hardware Enter (IME_NULL) that carries a key
                // event is handled; the search action with no event counts as the key release.
                // ACTION_DOWN falls to default and returns true so the key is consumed, and the
                // search then runs once, on ACTION_UP. An empty box on ACTION_UP returns false and
                // nothing is searched.
                if (actionId == R.id.search || (actionId == EditorInfo.IME_NULL && event != null)) {
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String inputSearch = et_search.getText().toString();
                            if (!TextUtils.isEmpty(inputSearch)) {
                                BaseTools.toggleSoftInput(getApplicationContext());
                                onNextOperating(1, inputSearch);
                                isFuzzySearch = true;
                            }
                            break;
                        default:
                            isFuzzySearch = true;
                            break;
                    }
                }
                return isFuzzySearch;
            }
        });
        // Keeps fuzzyMatchStr in step with every edit through afterTextChanged.
        et_search.addTextChangedListener(this);
    }


    /**
     * Maps an empty box to null so cleared text counts as no search term, not as an empty one.
     */
    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        if (TextUtils.isEmpty(s.toString())) {
            fuzzyMatchStr = null;
        }else {
            fuzzyMatchStr = s.toString();
        }
    }

    /**
     * Callback from DeleteDialog; pos is ignored and the delete always goes to the receipting page
     * with the two string parameters.
     */
    @Override
    public void onExecute(int pos,String mParam2,String mParam3) {
        FragmentGoodsReceipting fgr = (FragmentGoodsReceipting) mFragmentArrays[0];
        fgr.delete(mParam2,mParam3);
    }


    /**
     * Registering here and unregistering in onStop means help-dialog results reach onMessageEvent
     * only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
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
        if (id == ibtn_back.getId()){
            this.finish();
        }else if (id == R.id.common_search_tv_filter){
            // Creates the panel on first use; on later taps it dismisses an open panel before it
            // is shown again.
            getPopupWindowInstance();
            mPopupWindow.showAsDropDown(v, 0, 0);
        }else if (id == R.id.ppw_goods_receipt_tv_date_start){
            setStartDateListener();
            // The dialog is built once, so it is moved to the calendar's date before each showing
            // to reflect the last pick or a reset.
            startDatePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        }else if (id == R.id.ppw_goods_receipt_tv_date_end){
            setEndDateListener();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        }
        else if (id == R.id.ppw_goods_receipt_tv_transfer_out_company){
            // Each help dialog is created on its first tap and the same instance is shown again
            // later, all under the tag "HelpDialog".
            if (fragmentHelpCompany == null){
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null,null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        }else if (id == R.id.ppw_goods_receipt_tv_transfer_in_company){
            if (fragmentHelpCompany2 == null){
                // The transfer-in company dialog differs from the transfer-out one only by passing
                // "1" as its second argument; the same pattern holds for the two warehouse
                // dialogs.
                fragmentHelpCompany2 = FragmentHelpCompany.newInstance(null,"1");
            }
            fragmentHelpCompany2.show(getSupportFragmentManager(), "HelpDialog");
        }else if (id == R.id.ppw_goods_receipt_tv_transfer_out_warehouse){
            if (fragmentHelpInventory == null){
                fragmentHelpInventory = FragmentHelpInventory.newInstance(null,null);
            }
            fragmentHelpInventory.show(getSupportFragmentManager(), "HelpDialog");
        }else if (id == R.id.ppw_goods_receipt_tv_transfer_in_warehouse){
            if (fragmentHelpInventory2 == null){
                fragmentHelpInventory2 = FragmentHelpInventory.newInstance(null,"1");
            }
            fragmentHelpInventory2.show(getSupportFragmentManager(), "HelpDialog");
        }else if (id == R.id.ppw_goods_receipt_tv_creater){
            if (fragmentHelpSaleman == null){
                fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null,null);
            }
            fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
        }else if (id == R.id.ppw_filter_btn_reset){
            // Clearing the box also nulls fuzzyMatchStr through afterTextChanged before the
            // explicit null further down.
            et_search.setText(null);
            mPopupWindow.dismiss();
            // Both date pickers go back to today on their next open.
            calendar = Calendar.getInstance();
            calendar2 = Calendar.getInstance();
            et_billid.setText(null);
            tv_dateStart.setText(null);
            tv_dateEnd.setText(null);
            tv_TransferOutCompany.setText(null);
            tv_TransferOutWarehouse.setText(null);
            tv_TransferInCompany.setText(null);
            tv_TransferInWarehouse.setText(null);
            tv_creater.setText(null);
            companyCode = null;
            companyId = null;
            createrId = null;
            toWarehouseId = null;
            warehouseId = null;
            toCompanyCode = null;
            toCompanyId = null;
            dateEnd = null;
            dateStart = null;
            billId = null;
            fuzzyMatchStr = null;
            // Reset mode passes null, so onNextOperating leaves fuzzyMatchStr null as well.
            onNextOperating(3, null);
        }else if (id == R.id.ppw_filter_btn_confirm){
            mPopupWindow.dismiss();
            String inputSearch = et_search.getText().toString();
            // The box's current text goes along with the panel filters, so a confirmed filter also
            // records any typed bill number as fuzzyMatchStr.
            onNextOperating(2, inputSearch);
        }
    }


    /**
     * Takes the selection from a help dialog (id, code, display text) and stores it as a filter condition.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent){
        String id = messageEvent.getStrings()[0];
        String str = messageEvent.getStrings()[1];
        String showText = messageEvent.getStrings()[2];
        int code = messageEvent.getCode();
        switch (code){
            case Constants.COMPANY_HELP_CODE:
                tv_TransferOutCompany.setText(showText);
                companyId = id;
                companyCode = str;
                break;
            case Constants.TRANSFER_IN_COMPANY_HELP_CODE:
                tv_TransferInCompany.setText(showText);
                toCompanyId = id;
                toCompanyCode = str;
                break;
            case Constants.INVENTORY_HELP_CODE:
                tv_TransferOutWarehouse.setText(showText);
                warehouseId = id;
                break;
            case Constants.TRANSFER_IN_INVENTORY_HELP_CODE:
                tv_TransferInWarehouse.setText(showText);
                toWarehouseId = id;
                break;
            case Constants.SALEMAN_HELP_CODE:
                tv_creater.setText(showText);
                createrId = id;
                break;
        }
    }

    /**
     * Looks up the fragment on the visible tab through the adapter and dispatches by flag: 1 runs
     * a fuzzy search with the text, 2 runs a condition search after reading the bill number, and 3
     * resets. Any other flag only overwrites fuzzyMatchStr. Only the current tab is refreshed, so
     * the other tab keeps its previous results.
     */
    private void onNextOperating(int flag,String inputSearch){
        MyViewPagerAdapter myViewPagerAdapter = (MyViewPagerAdapter) mViewPager.getAdapter();
        FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) myViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        fuzzyMatchStr = inputSearch;
        if (flag==1){
            tag = 1;
            fragmentMyLazy.fuzzySearch(inputSearch);
        }else if (flag==2){
            tag = 2;
            // et_billid exists only after the panel was built; flag 2 comes only from the panel's
            // confirm button, so it is set by then.
            billId = et_billid.getText().toString();
            fragmentMyLazy.conditionSearch(null);
        }else if (flag==3){
            tag = 0;
            fragmentMyLazy.reset();
        }
    }


    /**
     * Builds the panel only once and reuses it, so typed filters and labels survive between
     * openings until reset.
     */
    private void getPopupWindowInstance() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }


    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.ppw_goods_receipt_search_filter, null);
        View rootView = findViewById(R.id.goods_receipt_container);
        //初始化
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight()-tv_filter.getHeight()-mTabLayout.getHeight()-tv_title.getHeight());
        // Focusable with a background so touches outside can dismiss it and the bill-number field
        // can take keyboard input.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        et_billid = (EditText) contentView.findViewById(R.id.ppw_goods_receipt_et_billid);
        tv_dateStart = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_date_start);
        tv_dateEnd = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_date_end);
        tv_TransferOutCompany = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_transfer_out_company);
        tv_TransferOutWarehouse = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_transfer_out_warehouse);

        tv_TransferInCompany = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_transfer_in_company);
        tv_TransferInWarehouse = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_transfer_in_warehouse);
        tv_creater = (TextView) contentView.findViewById(R.id.ppw_goods_receipt_tv_creater);

        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);

        // All panel controls report to the activity's onClick, which tells them apart by view id.
        tv_dateStart.setOnClickListener(this);
        tv_dateEnd.setOnClickListener(this);
        tv_TransferOutCompany.setOnClickListener(this);
        tv_TransferOutWarehouse.setOnClickListener(this);

        tv_TransferInCompany.setOnClickListener(this);
        tv_TransferInWarehouse.setOnClickListener(this);
        tv_creater.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
    }

    /**
     * Builds the start listener and dialog on first use only; later calls leave both unchanged.
     */
    private void setStartDateListener(){
        if (startDateListener==null) {
            startDateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // DatePicker months are 0-based, so one is added; single-digit parts get a
                    // leading zero, e.g. month index 8 gives "09" and day 7 gives "07".
                    tv_dateStart.setText(year + "-" + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-" + (day > 9 ? day : "0" + day));
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    // dateStart takes the same padded text that the label shows.
                    dateStart = tv_dateStart.getText().toString();
                }
            };
        }

        if (startDatePickerDialog==null) {
            startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                    startDateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void setEndDateListener(){
        // A new listener is made on every call, but the dialog is built only once, so it keeps the
        // listener from its first creation.
        endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_dateEnd.setText(year+"-"+(month+1>9?(month+1):"0"+(month+1))+"-"+(day>9?day:"0"+day));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
                // dateEnd takes the same padded text that the label shows.
                dateEnd = tv_dateEnd.getText().toString();
            }
        };

        if (endDatePickerDialog==null) {
            endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
                    endDateListener, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
        }
    }


}
