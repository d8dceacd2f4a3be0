/*
 * Shows a paged list of red-envelope reward rows fetched from a report endpoint and filtered by
 * date range, company, bill type, bill number, salesman, policy and product fields. onCreate
 * restores the saved date preset, fills dateStart and dateEnd and starts the first SearchTask;
 * scrolling to the bottom calls onLoad, which starts another task for the next page until listData
 * holds total rows. Filter picks arrive through onActivityResult or as EventBus MessageEvents and
 * are kept in fields that SearchTask reads when it builds its request. Confirm and reset in the
 * filter popup go through onNextOperating, which restarts paging at page one and bumps
 * loadGeneration so answers of older tasks are ignored.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.HelpOption;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.PageInfo;
import com.dalvetra.salesassistant.domain.RedEnvelope;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillType5;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman2;
import com.dalvetra.salesassistant.fragment.FragmentHelpType;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter values are String fields written on the main thread by the popup, picker results and
 * events, and read on SearchTask's background thread when the request is built. A null field puts
 * no key in the request, because org.json's JSONObject.put with a null value removes the key.
 */
public class RedEnvelopeRewardSearchActivity extends BaseActivity {

    /**
     * 公司
     */
    private String companyCode;
    //开始日期
    private String dateStart;
    //结束日期
    private String dateEnd;
    //业务类型
    private String billType;
    //单据编号
    private String billId;
    //导购
    private String salesId;
    //产品类别
    private String productCategoryCode;
    //产品品牌
    private String productBrandId;
    //产品型号
    private String productName;
    //产品全名
    private String productFullName;
    /**
     * Product ids from the result with code 19; SearchTask sends this value under the key
     * productFullName, not productFullName's own field.
     */
    private String productId;
    /**
     * Id of the HelpOption returned under "redEnvelope" by the policy picker.
     */
    private String policyId;
    private TextView tv_dataRange;
    private TextView tv_filter;
    /**
     * Built on the first filter tap; every popup view below (tv_start through tv_salesman,
     * et_billId, rdg) stays null until then, so the handlers that touch them can only run after
     * that tap.
     */
    private PopupWindow mPopupWindow;
    //开始日期
    private TextView tv_start;
    //结束日期
    private TextView tv_end;
    //公司
    private TextView tv_company;
    //业务类型
    private TextView tv_billType;
    private TextView tv_category;
    private TextView tv_brand;
    private TextView tv_model;
    private TextView tv_productFullName;
    private TextView tv_salesman;
    /**
     * These two summary labels are in the main layout, not the popup, and are written from the
     * report summary in onPostExecute.
     */
    private TextView tv_totalQty;
    private TextView tv_totalExamineAmounts;
    //政策
    private TextView tv_policy;
    //单据编号
    private EditText et_billId;
    /**
     * Both dialogs are created once and reused on later taps, while the bill type and category
     * dialogs are built anew on each tap.
     */
    private FragmentHelpCompany fragmentHelpCompany;
    private FragmentHelpSalesman2 fragmentHelpSalesman2;

    /**
     * 日期类型的索引
     */
    private int dateIndex;
    private SharedPreferences sp;
    private RadioGroup rdg;
    private ListView lv_search;
    /**
     * One-based page number sent as pageno; only onPostExecute advances it and onNextOperating
     * puts it back to 1.
     */
    private int page = 1;
    /**
     * Row count at which onLoad stops paging; set from the server's totalcount or, after an empty
     * page, from the rows already held.
     */
    private int total;
    /**
     * Each SearchTask copies this when it is constructed; onNextOperating increments it so tasks
     * started before a confirm or reset drop their answers.
     */
    private int loadGeneration;
    private DatePickerDialog startDatePickerDialog;
    private DatePickerDialog endDatePickerDialog;
    /**
     * calendar1 and calendar2 hold the dates the start and end pickers open on.
     */
    private Calendar calendar1 = Calendar.getInstance();
    private Calendar calendar2 = Calendar.getInstance();
    private List<RedEnvelope> listData = new ArrayList<>();
    private CommonAdapter<RedEnvelope> mAdapter;
    /**
     * Index 1 (this week) is used when nothing is saved and is what reset stores.
     */
    private int defaultIndex = 1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelope_raward_search);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("红包奖励查询");
        tv_dataRange = (TextView) findViewById(R.id.cash_search_tv_data_range);
        tv_filter = (TextView) findViewById(R.id.cash_search_tv_filter);
        lv_search = (ListView) findViewById(R.id.cash_search_lv);
        tv_totalQty = (TextView) findViewById(R.id.red_envelope_reward_search_tv_qty);
        tv_totalExamineAmounts = (TextView) findViewById(R.id.red_envelope_reward_search_tv_examine_amounts);
        setListener();
        sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
        // Any stored index other than 0 to 3 matches no case, so dateStart and dateEnd stay null
        // and the first request carries no dates.
        dateIndex = sp.getInt("dateIndexOfRedEnvelope", defaultIndex);
        switch (dateIndex) {
            case 0:
                //当天显示数据
                String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = dateEnd = today;
                break;
            case 1:
                //获取本周日期（不带时间）
                String[] weeks = FormatUtils.getCurrentWeekRangeNoTime();
                dateStart = weeks[0];
                dateEnd = weeks[1];
                break;
            case 2:
                //月份
                String[] months = FormatUtils.getCurrentMonthRange();
                dateStart = months[0];
                dateEnd = months[1];
                break;
            case 3:
                //本月初至今天
                String[] months3 = FormatUtils.getCurrentMonthRange();
                String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                dateStart = months3[0];
                dateEnd = today3;
                break;
        }
        tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
        // First load uses only the date range; all other filters are still null.
        new SearchTask().execute();
    }

    private void setListener() {
        tv_filter.setOnClickListener(this);
        lv_search.setOnScrollListener(this);
        // The adapter wraps listData itself, so appending to or clearing that list and calling
        // notifyDataSetChanged is how the list on screen changes.
        mAdapter = new CommonAdapter<RedEnvelope>(getApplicationContext(), listData, R.layout.item_red_envelope_reward_search) {
            @Override
            public void convert(ViewHolder viewHolder, RedEnvelope item) {
                viewHolder.setText(R.id.item_red_envelope_reward_tv_company, item.getCompanyName());
                viewHolder.setText(R.id.item_red_envelope_reward_tv_date, item.getBusinessDate());
                viewHolder.setText(R.id.item_red_envelope_reward_tv_bill_type, item.getBillTypeName());
                viewHolder.setText(R.id.item_red_envelope_reward_tv_bill, item.getBillId());
                viewHolder.setText(R.id.item_red_envelope_reward_tv_product, item.getProductFullName());
                viewHolder.setText(R.id.item_red_envelope_reward_tv_qty, item.getQty());
                // The second salesman is shown after a comma only when present: "A" with "B" gives
                // "A,B", and "A" with an empty second name gives just "A".
                String salesName2 = item.getSalesName2();
                if (!TextUtils.isEmpty(salesName2)) {
                    salesName2 = "," + salesName2;
                } else {
                    salesName2 = "";
                }
                viewHolder.setText(R.id.item_red_envelope_reward_tv_examine_amounts, ArithUtils.format4(2, item.getExamineAmounts()));
                viewHolder.setText(R.id.item_red_envelope_reward_tv_salesman, item.getSalesName() + salesName2);
            }
        };
        lv_search.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so picker events posted while the activity is
        // stopped do not reach onMessageEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when the list has come to rest with its last row visible; isLoading
        // keeps a second task from starting until onPostExecute clears it.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastVisibleItem is a count, not an index: with rows 10 to 19 visible it is 10 + 10 = 20,
        // which equals totalItemCount 20 when the last row shows.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Paging ends when the rows held equal total; if totalcount is 45 and pages bring 20, 20
        // and 5 rows, the next bottom scroll shows this toast instead of a request.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
            return;
        }
        new SearchTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.ppw_red_envelope_search_tv_company) {
            if (fragmentHelpCompany == null) {
                fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
            }
            fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_red_envelope_search_tv_bill_type) {
            // The bill type dialog receives the company chosen so far, or null when none is
            // chosen.
            FragmentHelpBillType5 fragmentHelpBillType5 = FragmentHelpBillType5.newInstance(companyCode, null);
            fragmentHelpBillType5.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.cash_search_tv_filter) {
            //弹出pop
            getPopuoWindowInstance();
            // getPopuoWindowInstance dismisses the popup if it is showing or builds it if absent,
            // so this call shows it in every case.
            mPopupWindow.showAsDropDown(tv_filter, 0, 0);
        } else if (id == R.id.ppw_red_envelope_search_tv_start) {
            // The picker opens on whatever date the start label holds; FormatUtils.stringToDate
            // parses that text before the dialog is rebuilt and moved to it.
            String startTime = tv_start.getText().toString();
            Date startDate = FormatUtils.stringToDate(startTime);
            calendar1.setTime(startDate);
            showStartDateDialog();
            startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                    calendar1.get(Calendar.DAY_OF_MONTH));
            startDatePickerDialog.show();
        } else if (id == R.id.ppw_red_envelope_search_tv_end) {
            String endTime = tv_end.getText().toString();
            Date endDate = FormatUtils.stringToDate(endTime);
            calendar2.setTime(endDate);
            showEndDateDialog();
            endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                    calendar2.get(Calendar.DAY_OF_MONTH));
            endDatePickerDialog.show();
        } else if (id == R.id.ppw_red_envelope_search_tv_category) {
            // Brand, model and product belong to a category, so they are cleared as soon as the
            // dialog opens; productCategoryCode itself is replaced only when the category event
            // arrives.
            FragmentHelpType fragmentHelpType = FragmentHelpType.newInstance(null, null);
            fragmentHelpType.show(getSupportFragmentManager(), "HelpDialog");
            tv_brand.setText(null);
            tv_model.setText(null);
            productName = null;
            productBrandId = null;
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_red_envelope_search_tv_brand) {
            // Choosing a brand clears model and product right away, before any result returns,
            // while the brand field keeps its value until the picker answers.
            Intent it = new Intent(this, BrandHelpMultiChoiceActivity.class);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productCategoryCode", productCategoryCode);
            startActivityForResult(it, 0);
            tv_model.setText(null);
            productName = null;
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_red_envelope_search_tv_model) {
            // Current category, brand and model are passed so the picker can preselect and narrow
            // its list; product is cleared since it depends on the model.
            Intent it = new Intent(this, ModelHelpMultiChoiceActivity.class);
            it.putExtra("productName", productName);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productCategoryCode", productCategoryCode);
            startActivityForResult(it, 10);
            tv_productFullName.setText(null);
            productId = null;
        } else if (id == R.id.ppw_red_envelope_search_tv_product) {
            Intent it = new Intent(this, ProductHelpMultiChoiceActivity.class);
            it.putExtra("menuName", "红包奖励查询-");
            it.putExtra("productId", productId);
            it.putExtra("productCategoryCode", productCategoryCode);
            it.putExtra("productBrandId", productBrandId);
            it.putExtra("productName", productName);
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_red_envelope_search_tv_policy) {
            Intent it = new Intent(this, RedEnvelopePolicyActivity.class);
            startActivityForResult(it, 10);
        } else if (id == R.id.ppw_red_envelope_search_tv_salesman) {
            if (fragmentHelpSalesman2 == null) {
                fragmentHelpSalesman2 = FragmentHelpSalesman2.newInstance(null, "1");
            }
            fragmentHelpSalesman2.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ppw_filter_btn_reset) {
            mPopupWindow.dismiss();
            String[] weeks = FormatUtils.getCurrentWeekRangeNoTime();
            dateStart = weeks[0];
            dateEnd = weeks[1];
            tv_start.setText(dateStart);
            tv_end.setText(dateEnd);
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            // RadioGroup.check does not call the listener when this button is already checked, so
            // the setText calls above fill the date labels in either case.
            rdg.check(R.id.ppw_sale_search_ibtn_week);
            tv_company.setText(null);
            tv_salesman.setText(null);
            tv_policy.setText(null);
            tv_billType.setText(null);
            tv_category.setText(null);
            tv_brand.setText(null);
            tv_model.setText(null);
            tv_productFullName.setText(null);
            tv_salesman.setText(null);
            et_billId.setText(null);
            productId = null;
            policyId = null;
            billType = null;
            //单据编号
            billId = null;
            //导购
            salesId = null;
            //公司
            companyCode = null;
            productFullName = null;
            productName = null;
            productBrandId = null;
            productCategoryCode = null;
            // commit writes synchronously, so the next onCreate reads the default preset.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("dateIndexOfRedEnvelope", defaultIndex);
            editor.commit();
            onNextOperating(1);
        } else if (id == R.id.ppw_filter_btn_confirm) {
            mPopupWindow.dismiss();
            dateStart = tv_start.getText().toString();
            dateEnd = tv_end.getText().toString();
            tv_dataRange.setText(getString(R.string.date_search_range, dateStart, dateEnd));
            billId = et_billId.getText().toString();
            SharedPreferences.Editor editor = sp.edit();
            // Only the preset index is saved, not the dates; on the next launch index 3 is rebuilt
            // as month start to today, so custom dates are lost.
            editor.putInt("dateIndexOfRedEnvelope", dateIndex);
            editor.commit();
            onNextOperating(2);
        }
    }

    /**
     * 确认和重置后的操作
     *
     * @param flag 1-重置，2-确认
     */
    private void onNextOperating(int flag) {
        // loadGeneration must be incremented before new SearchTask() because the task copies it in
        // its field initializer; listData is cleared so the new results are not appended to the
        // old ones.
        page = 1;
        loadGeneration++;
        listData.clear();
        if (mAdapter != null) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        new SearchTask().execute();
    }

    /**
     * 首次创建PopupWindow，已显示时先关闭
     */
    private void getPopuoWindowInstance() {
        // The popup is built only once; later taps reuse it, so any filter text left in it stays
        // until reset.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } else {
            initPopupWindow();
        }
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_red_envelope_reward_search_filter, null);
        View rootView = findViewById(R.id.cash_search_container);
        // Height is the container minus the range bar and title, so the popup covers the list
        // area; it relies on views already laid out, which holds by the time the filter can be
        // tapped.
        int height = rootView.getHeight() - tv_dataRange.getHeight() - tv_title.getHeight();
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        // A background drawable is set so that outside touches and the back key dismiss the popup
        // on older platform versions.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rdg = (RadioGroup) contentView.findViewById(R.id.ppw_sale_search_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_end);
        tv_company = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_company);
        tv_policy = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_policy);
        tv_billType = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_bill_type);
        et_billId = (EditText) contentView.findViewById(R.id.ppw_red_envelope_search_et_bill);
        //产品
        tv_category = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_category);
        tv_brand = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_brand);
        tv_model = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_model);
        tv_productFullName = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_product);
        //导购
        tv_salesman = (TextView) contentView.findViewById(R.id.ppw_red_envelope_search_tv_salesman);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        tv_company.setOnClickListener(this);
        tv_policy.setOnClickListener(this);
        tv_billType.setOnClickListener(this);
        tv_category.setOnClickListener(this);
        tv_brand.setOnClickListener(this);
        tv_model.setOnClickListener(this);
        tv_productFullName.setOnClickListener(this);
        tv_salesman.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        // The date labels are tappable only under the "other" preset; every other preset fills
        // them with a fixed range.
        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Both listeners are removed first so that only the "other" case below gives them
                // back.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_sale_search_ibtn_today:
                        dateIndex = 0;
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_sale_search_ibtn_week:
                        dateIndex = 1;
                        String[] weeks = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weeks[0]);
                        tv_end.setText(weeks[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_month:
                        dateIndex = 2;
                        String[] months = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(months[0]);
                        tv_end.setText(months[1]);
                        break;
                    case R.id.ppw_sale_search_ibtn_other:
                        dateIndex = 3;
                        String[] months3 = FormatUtils.getCurrentMonthRange();
                        String today3 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(months3[0]);
                        tv_end.setText(today3);
                        tv_start.setOnClickListener(RedEnvelopeRewardSearchActivity.this);
                        tv_end.setOnClickListener(RedEnvelopeRewardSearchActivity.this);
                        break;
                }
            }
        });
        // When the matching button is not already checked in the layout, this check runs the
        // listener above, which fills tv_start and tv_end and enables date taps for index 3.
        switch (dateIndex) {
            case 0:
                rdg.check(R.id.ppw_sale_search_ibtn_today);
                break;
            case 1:
                rdg.check(R.id.ppw_sale_search_ibtn_week);
                break;
            case 2:
                rdg.check(R.id.ppw_sale_search_ibtn_month);
                break;
            case 3:
                rdg.check(R.id.ppw_sale_search_ibtn_other);
                break;
        }
    }

    /**
     * 日期选择对话框
     */
    private void showStartDateDialog() {
        // The picker's month is zero-based, so it is incremented and zero-padded: month 2 and day
        // 5 become "-03-05" after the year, matching the yyyy-MM-dd text the click handler parses
        // back.
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_start.setText(new StringBuilder().append(year).append("-")
                        .append((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
                        .append("-").append(day > 9 ? day : "0" + day).toString());
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        // The dialog is rebuilt on each tap; the click handler then calls updateDate with the same
        // calendar before showing it.
        startDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Same as the start picker but writes tv_end and calendar2.
     */
    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                tv_end.setText(new StringBuilder().append(year).append("-")
                        .append((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
                        .append("-").append(day > 9 ? day : "0" + day).toString());
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                calendar2.set(Calendar.DAY_OF_MONTH, day);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent, as when a picker is left with back, changes nothing. The switch is on
        // resultCode, so each picker's returned code selects the branch and the request codes
        // passed to startActivityForResult are not consulted.
        if (data != null) {
            switch (resultCode) {
                // The brand result deliberately falls through into the model case: after a brand
                // choice the returned intent is also read for "productNames", so the model field
                // and its label are overwritten from the same result (to null and empty when the
                // extra is absent). Adding a break here would leave a stale model selected under a
                // new brand.
                case Constants.BRAND_HELP_CODE:
                    productBrandId = data.getStringExtra("brandIds");
                    String brandNames = data.getStringExtra("brandNames");
                    tv_brand.setText(brandNames);
                    //品牌返回后同样读取型号
                case Constants.MODEL_HELP_CODE:
                    productName = data.getStringExtra("productNames");
                    tv_model.setText(productName);
                    break;
                // A result code of 19 carries the product ids and their full names for display.
                case 19:
                    productId = data.getStringExtra("productIds");
                    String productFullNames = data.getStringExtra("productFullNames");
                    tv_productFullName.setText(productFullNames);
                    break;
                case Constants.POLICY_HELP_CODE:
                    // The cast requires the policy picker to return a HelpOption under
                    // "redEnvelope"; an absent extra would make option null.
                    HelpOption option = (HelpOption) data.getSerializableExtra("redEnvelope");
                    policyId = option.getId();
                    tv_policy.setText(option.getName());
                    break;
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The event carries a strings array of at least three elements: index 0 an id, 1 a value
        // and 2 the text shown. The salesman case keeps the id while the other cases keep the
        // value.
        String id = messageEvent.getStrings()[0];
        String value = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];//中文
        switch (code) {
            // A new company does not clear billType, even though the bill type dialog is opened
            // with the company code.
            case Constants.COMPANY_HELP_CODE:
                //公司
                tv_company.setText(showText);
                companyCode = value;
                break;
            case Constants.TYPE_HELP_CODE:
                tv_category.setText(showText);
                productCategoryCode = value;
                break;
            case Constants.BILLTYPE_HELP_CODE:
                //业务类型
                tv_billType.setText(showText);
                billType = value;
                break;
            case Constants.SALESMAN_HELP_CODE2:
                tv_salesman.setText(showText);
                salesId = id;
                break;
        }
    }

    /**
     * Runs one report request for the current page and appends the parsed rows to listData; the
     * loading dialog is shown before the request and dismissed after.
     */
    private class SearchTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        private LoadingDialog loadingDialog;
        private PageInfo pageInfo;
        private List<RedEnvelope> rows = new ArrayList<>();
        /**
         * Initialized on the main thread when the task is constructed, so it holds the generation
         * current at that moment.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Request body is {requrl, bizparams: {data, page}, sysparams}; data carries the
                // filters, with company and product filters nested in companyBiz and productBiz.
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportUrl", "web/report/report.jsp?type=redPaperPolicyExamineDetail");
                data.put("dateStart", dateStart);
                data.put("dateEnd", dateEnd);
                data.put("policyId", policyId);
                data.put("billType", billType);
                data.put("billId", billId);
                data.put("salesId", salesId);
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                data.put("companyBiz", companyBiz);
                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                productBiz.put("productFullName", productId);
                data.put("productBiz", productBiz);
                // Page size comes from Constants.ROW; the activity's page field is reached through
                // the outer this because this local is also named page.
                JSONObject page = new JSONObject();
                page.put("pageno", RedEnvelopeRewardSearchActivity.this.page);
                page.put("pagesize", Constants.ROW);
                //sysparams
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                //bizparams
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                bizParams.put("page", page);
                JSONObject jb = new JSONObject();
                jb.put("requrl", "redPaperPolicy/reportRedPaperExamineDetail");
                jb.put("bizparams", bizParams);
                jb.put("sysparams", sysParams);
                // The post runs synchronously on the background thread; any network or JSON
                // exception falls to the catch below and the task returns false.
                String info = OkHttpUtils.post(1, jb.toString());
                JSONObject result = new JSONObject(info);
                // Only resultcode 200 counts as success; any other code keeps resultmsg for the
                // toast shown in onPostExecute.
                int status = result.getInt("resultcode");
                if (status == 200) {
                    JSONObject pageJson = result.getJSONObject("returndata").getJSONObject("page");
                    pageInfo = GsonUtils.gsonToBean(pageJson.toString(), PageInfo.class);
                    JSONArray jsonArray = result.getJSONObject("returndata").getJSONArray("data");
                    // An empty page is still a success; with rows left empty, onPostExecute fixes
                    // total at the rows already held, which ends paging.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Rows are collected in server order and appended in onPostExecute onto
                        // what earlier pages already added, which is why a new search must clear
                        // listData first.
                        JSONObject json = jsonArray.getJSONObject(i);
                        RedEnvelope item = GsonUtils.gsonToBean(json.toString(), RedEnvelope.class);
                        rows.add(item);
                    }
                    return true;
                } else {
                    mResultMsg = result.getString("resultmsg");
                }
            } catch (Exception e) {
                // mResultMsg stays null here, so onPostExecute shows the generic error toast.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dialog and isLoading are reset even for a stale task, so a dropped answer never
            // leaves the spinner up or blocks later scroll loads.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer search or reset has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (result) {
                // The page counter advances only once a page with resultcode 200 is parsed, so a
                // failed request retries the same page next time.
                page++;
                if (rows.isEmpty()) {
                    // An empty page pins total to the rows already held, e.g. 40, so the next
                    // onLoad ends with the toast.
                    total = listData.size();
                }
                listData.addAll(rows);
                mAdapter.notifyDataSetChanged();
                if (pageInfo != null) {
                    // On a non-empty page the server's totalcount sets total, so onLoad
                    // stops once the rows held reach this count. If the count never matches the
                    // rows actually returned, paging continues until an empty page pins total.
                    if (!rows.isEmpty()) total = pageInfo.getTotalcount();
                    List<PageInfo.ReportSummaryInfoBean> reportSummaryInfo = pageInfo.getReportSummaryInfo();
                    // Without summary entries the two total labels keep whatever an earlier search
                    // wrote.
                    if (reportSummaryInfo == null || reportSummaryInfo.size() == 0) return;
                    for (PageInfo.ReportSummaryInfoBean reportSummaryInfoBean : reportSummaryInfo) {
                        String fieldDispalyName = reportSummaryInfoBean.getFieldDispalyName();
                        double summaryValue = reportSummaryInfoBean.getSummaryValue();
                        // Summary entries are matched by their display name; entries with other
                        // names are ignored, and each value is formatted by ArithUtils.format4
                        // with 2.
                        if ("数量".equals(fieldDispalyName)) {
                            tv_totalQty.setText(ArithUtils.format4(2, summaryValue));
                        } else if ("奖励金额".equals(fieldDispalyName)) {
                            tv_totalExamineAmounts.setText(ArithUtils.format4(2, summaryValue));
                        }
                    }
                }
            } else {
                // A non-200 code shows the server message for longer; an exception or an empty
                // message shows the generic text.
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
