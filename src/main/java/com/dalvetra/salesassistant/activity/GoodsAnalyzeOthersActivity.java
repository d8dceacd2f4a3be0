/*
 * Shows a paged list of product sales figures, grouped by a chosen field, for a company and date
 * range passed in the launching Intent. The user can change the company, dates and sale type, and
 * can open a detail screen for any row. onCreate reads the Intent, wires the views and starts a
 * GoodsAnalyzeTask, which posts a JSON request built from the current filter fields and appends
 * the returned rows to listData behind the adapter. Paging state lives in page, total and
 * loadGeneration: every filter change resets them and clears the list before a new task runs, and
 * scrolling to the bottom asks onLoad for the next page. Choices from the help dialogs come back
 * as EventBus MessageEvents, which are received only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.GoodsAnalyzeOtherAdapter;
import com.dalvetra.salesassistant.domain.GoodsAnalyzeOther;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSaleType;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsAnalyzeOthersActivity extends BaseActivity {

    private String companyId;
    private String companyCode;
    private String companyName;
    private String dateStart;
    private String dateEnd;
    /**
     * Grouping field index from 0 to 4, used in three places: the column header, the groupType
     * sent to the server, and which row value is passed on as groupTypeName; any other value sets
     * none of these.
     */
    private int groupTypeIndex;
    /**
     * Measure shown: 1 volume, 2 amount, 3 profit, sent unchanged as "type"; the default of -1
     * matches no label.
     */
    private int type;
    /**
     * Sale type filter; "全部" means no filter and keeps the key out of the request.
     */
    private String saleType;
    /**
     * Picks which preset radio button the popup starts on: 0 today, 1 week, 2 month, 3 custom
     * range.
     */
    private int dateIndex;
    /**
     * Next page number to request, starting at 1; it is raised only after a successful answer, so
     * a failed load asks for the same page again.
     */
    private int page = 1;
    private CheckBox cb_company;
    private CheckBox cb_date_range;
    private PopupWindow mPopupWindow;
    private TextView tv_start;
    private TextView tv_end;
    private TextView tv_sale_type;
    private List<GoodsAnalyzeOther> listData = new ArrayList<>();
    private GoodsAnalyzeOtherAdapter adapter;
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private FragmentHelpCompany fragmentHelpCompany;
    /**
     * calendar1 and calendar2 hold the dates shown in the start and end pickers; each is reset
     * from the popup text before its picker opens.
     */
    private Calendar calendar1 = Calendar.getInstance(), calendar2 = Calendar.getInstance();
    /**
     * Row count at which paging stops; it stays 0 until a page comes back empty, then holds the
     * list size at that moment. An empty list with total 0 also counts as complete, so onLoad
     * sends no request then.
     */
    private int total;
    /**
     * Raised on every reset of the list; each task copies it when created so that onPostExecute
     * can tell whether its answer still belongs to the current filter.
     */
    private int loadGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_analyze_others);

        initData();
        initView();
        // The first page is loaded with the filter exactly as received, before the user can change
        // anything.
        new GoodsAnalyzeTask().execute();
    }

    private void initData() {
        Intent intent = getIntent();
        companyId = intent.getStringExtra("companyId");
        companyCode = intent.getStringExtra("companyCode");
        companyName = intent.getStringExtra("companyName");
        dateStart = intent.getStringExtra("dateStart");
        dateEnd = intent.getStringExtra("dateEnd");
        // Missing extras fall back to grouping by last-level category (1), no measure (-1) and the
        // week preset (1).
        groupTypeIndex = intent.getIntExtra("groupTypeIndex", 1);
        type = intent.getIntExtra("type", -1);
        saleType = intent.getStringExtra("saleType");
        dateIndex = intent.getIntExtra("dateIndex", 1);
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ListView lv_analyze = (ListView) findViewById(R.id.goods_analyze_lv);
        TextView tv_title1 = (TextView) findViewById(R.id.goods_analyze_tv_title1);
        TextView tv_title2 = (TextView) findViewById(R.id.goods_analyze_tv_title2);
        cb_company = (CheckBox) findViewById(R.id.asset_cb_company);
        cb_date_range = (CheckBox) findViewById(R.id.asset_cb_date);

        ibtn_back.setOnClickListener(this);
        lv_analyze.setOnItemClickListener(this);
        cb_company.setOnClickListener(this);
        cb_date_range.setOnClickListener(this);

        // The measure is appended to the title; for a type other than 1, 2 or 3 the title stays
        // the bare prefix and tv_title2 keeps its layout text.
        tv_title.setText("商品销量分析-");
        if (type == 1) {
            tv_title2.setText(R.string.sales_volume);
            tv_title.append("销量");
        } else if (type == 2) {
            tv_title2.setText(R.string.saleroom);
            tv_title.append("销售额");
        } else if (type == 3) {
            tv_title2.setText(R.string.profit);
            tv_title.append("利润");
        }

        if (groupTypeIndex == 0) {
            tv_title1.setText("品牌");
        } else if (groupTypeIndex == 1) {
            tv_title1.setText("末级分类");
        } else if (groupTypeIndex == 2) {
            tv_title1.setText("型号");
        } else if (groupTypeIndex == 3) {
            tv_title1.setText("全称");
        } else if (groupTypeIndex == 4) {
            tv_title1.setText("大类");
        }

        cb_date_range.setText(dateStart + "至" + dateEnd);
        cb_company.setText(companyName);

        adapter = new GoodsAnalyzeOtherAdapter(this, listData, type);
        lv_analyze.setAdapter(adapter);
        // The activity itself is the scroll listener, and it feeds lastVisibleItem and
        // totalItemCount to onScrollStateChanged.
        lv_analyze.setOnScrollListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means company and sale type picks are
        // received only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                finish();
                break;

            case R.id.asset_cb_company:
                // The company help dialog is built once and reused on later clicks.
                if (fragmentHelpCompany == null)
                    fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
                fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
                break;

            case R.id.asset_cb_date:
                // Builds the popup on first use; if it is already showing, it is dismissed first
                // and then shown again below the date checkbox.
                getPopuoWindowInstance();
                mPopupWindow.showAsDropDown(cb_date_range, 0, 0);
                break;

            case R.id.ppw_range_tv_start:
                // The picker opens on the date currently in the popup text, parsed back into
                // calendar1; a new dialog is made on each click.
                String startTime = tv_start.getText().toString();
                calendar1.setTime(FormatUtils.stringToDate(startTime));
                showStartDateDialog();
                startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                        calendar1.get(Calendar.DAY_OF_MONTH));
                startDatePickerDialog.show();
                break;

            case R.id.ppw_range_tv_end:
                String endTime = tv_end.getText().toString();
                calendar2.setTime(FormatUtils.stringToDate(endTime));
                showEndDateDialog();
                endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
                        calendar2.get(Calendar.DAY_OF_MONTH));
                endDatePickerDialog.show();
                break;

            case R.id.ppw_range_tv_sale_type:
                // A sale type pick only updates saleType and the popup text through
                // onMessageEvent; nothing reloads until Confirm.
                FragmentHelpSaleType fragmentHelpSaleType = FragmentHelpSaleType.newInstance(companyCode, null);
                fragmentHelpSaleType.show(getSupportFragmentManager(), "HelpDialog");
                break;

            case R.id.ppw_filter_btn_reset:
                // Cancel only closes the popup, so dateStart and dateEnd keep their old values
                // even though the popup texts may show other dates.
                mPopupWindow.dismiss();
                break;

            case R.id.ppw_filter_btn_confirm:
                mPopupWindow.dismiss();
                // Dates are taken from the popup texts only here, at Confirm; saleType was already
                // set when it was picked.
                dateStart = tv_start.getText().toString();
                dateEnd = tv_end.getText().toString();
                cb_date_range.setText(dateStart + "至" + dateEnd);

                // Resetting the paging fields, raising loadGeneration and clearing the list before
                // the new task means its first page replaces the old rows, and any task still
                // running for the old filter has its answer dropped.
                page = 1;
                total = 0;
                loadGeneration++;
                listData.clear();
                adapter.notifyDataSetChanged();
                new GoodsAnalyzeTask().execute();
                break;

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // lastVisibleItem equals totalItemCount once the last row is on screen: a first visible
        // row of 15 plus 5 visible rows gives 20, matching 20 rows in all. Loading starts only
        // when scrolling has also stopped, and isLoading keeps a second load from starting until
        // the current one ends.
        if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                onLoad();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    protected void onLoad() {
        // Once total has been set by an empty page, equal sizes mean there are no more rows;
        // isLoading is cleared here because no task will clear it.
        if (listData.size() == total) {
            isLoading = false;
            Toast.makeText(this.getApplicationContext(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
        } else
            new GoodsAnalyzeTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GoodsAnalyzeOther product = (GoodsAnalyzeOther) parent.getItemAtPosition(position);
        Intent intent = new Intent(GoodsAnalyzeOthersActivity.this, GoodsAnalyzeDetailsActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("companyCode", companyCode);
        intent.putExtra("dateStart", dateStart);
        intent.putExtra("dateEnd", dateEnd);
        intent.putExtra("type", type);
        intent.putExtra("qty", product.getQty());
        intent.putExtra("amount1", product.getAmount1());
        intent.putExtra("groupTypeIndex", groupTypeIndex);
        intent.putExtra("name", product.getName());
        // The detail screen gets the row's id as groupTypeName for the brand, category, full name
        // and top-level category groupings, but the row's name for the model grouping (2).
        if (groupTypeIndex == 0 || groupTypeIndex == 1 || groupTypeIndex == 3 || groupTypeIndex == 4)
            intent.putExtra("groupTypeName", product.getId());
        else
            intent.putExtra("groupTypeName", product.getName());
        startActivity(intent);
    }

    private void getPopuoWindowInstance() {
        // Only the first call builds the popup; later calls just make sure it is not left showing.
        if (null != mPopupWindow) {
            if (mPopupWindow.isShowing())
                mPopupWindow.dismiss();
        } else
            initPopupWindow();
    }

    private void initPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_date_range2, null);
        View rootView = findViewById(R.id.goods_analyze_other_container);
        // The height is measured once, when the popup is first built: the container height minus
        // the date checkbox and title heights, so the popup fills the space under the checkbox.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                rootView.getHeight() - cb_date_range.getHeight() - tv_title.getHeight());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clicking the checkbox toggles its checked state, so toggling again on dismiss
                // puts it back each time the popup closes.
                cb_date_range.toggle();
            }
        });

        RadioGroup rangeGroup = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);
        tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
        tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);
        Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
        Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
        LinearLayout llyt_saleType;
        // The sale type row is shown only when BaseTools.isOldErp() is false; otherwise
        // tv_sale_type stays null and saleType is left as received.
        if (!BaseTools.isOldErp()) {
            llyt_saleType = (LinearLayout) contentView.findViewById(R.id.ppw_range_llyt_sale_type);
            tv_sale_type = (TextView) contentView.findViewById(R.id.ppw_range_tv_sale_type);
            llyt_saleType.setVisibility(View.VISIBLE);
            tv_sale_type.setOnClickListener(this);
            // An empty or missing sale type becomes "全部", the value that doInBackground leaves out
            // of the request.
            if (TextUtils.isEmpty(saleType))
                saleType = "全部";
            tv_sale_type.setText(saleType);
        }

        btn_reset.setText(getString(R.string.cancel));
        btn_confirm.setOnClickListener(this);
        btn_reset.setOnClickListener(this);
        rangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Both date texts lose their click listeners on every change, and only the custom
                // option restores them, so dates can be picked by hand only in that mode.
                tv_start.setOnClickListener(null);
                tv_end.setOnClickListener(null);
                switch (checkedId) {
                    case R.id.ppw_range_ibtn_today:
                        String today = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(today);
                        tv_end.setText(today);
                        break;
                    case R.id.ppw_range_ibtn_week:
                        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
                        tv_start.setText(weekRange[0]);
                        tv_end.setText(weekRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_month:
                        String[] monthRange = FormatUtils.getCurrentMonthRange();
                        tv_start.setText(monthRange[0]);
                        tv_end.setText(monthRange[1]);
                        break;
                    case R.id.ppw_range_ibtn_other:
                        // The custom option starts at the first day of the current month and ends
                        // today, with both dates editable.
                        String[] monthRange2 = FormatUtils.getCurrentMonthRange();
                        String today2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
                        tv_start.setText(monthRange2[0]);
                        tv_end.setText(today2);
                        tv_start.setOnClickListener(GoodsAnalyzeOthersActivity.this);
                        tv_end.setOnClickListener(GoodsAnalyzeOthersActivity.this);
                        break;
                }
            }
        });

        // The received dates are set first; when rangeGroup.check then changes the selection, the
        // listener replaces them with the preset's computed range.
        tv_start.setText(dateStart);
        tv_end.setText(dateEnd);
        switch (dateIndex) {
            case 0:
                rangeGroup.check(R.id.ppw_range_ibtn_today);
                break;
            case 1:
                rangeGroup.check(R.id.ppw_range_ibtn_week);
                break;
            case 2:
                rangeGroup.check(R.id.ppw_range_ibtn_month);
                break;
            case 3:
                rangeGroup.check(R.id.ppw_range_ibtn_other);
                break;
        }
    }

    private void showStartDateDialog() {
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker dp, int year, int month,
                                  int dayOfMonth) {
                // The picker's month counts from 0, so 1 is added, and values below 10 get a
                // leading zero: month 2 and day 9 give "-03-09", while day 15 stays "15".
                tv_start.setText(year + "-"
                        + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth));
                // calendar1 keeps the picked date so a reopened picker starts from it.
                calendar1.set(Calendar.YEAR, year);
                calendar1.set(Calendar.MONTH, month);
                calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        startDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, startDateListener, calendar1.get(Calendar.YEAR),
                calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH));
    }

    private void showEndDateDialog() {
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // Same formatting as the start date: one is added to the month and single digits
                // get a leading zero.
                tv_end.setText(year + "-"
                        + (month + 1 > 9 ? (month + 1) : "0" + (month + 1)) + "-"
                        + (dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth));
                calendar2.set(Calendar.YEAR, year);
                calendar2.set(Calendar.MONTH, month);
                // the index of month is from zero
                calendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        endDatePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, endDateListener, calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * MAIN thread mode lets the handler update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Index 0 is the picked id, 1 the company code and 2 the display name; the local
        // companyCode shadows the field, hence this.companyCode below.
        String id = messageEvent.getStrings()[0];
        String companyCode = messageEvent.getStrings()[1];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.COMPANY_HELP_CODE:
                // The click that opened the company dialog toggled this checkbox, and toggling
                // here flips it back.
                cb_company.toggle();
                cb_company.setText(messageEvent.getStrings()[2]);
                companyId = id;
                this.companyCode = companyCode;
                companyName = messageEvent.getStrings()[2];

                // A company change reloads from page 1 in the same way as a confirmed date range.
                page = 1;
                total = 0;
                loadGeneration++;
                listData.clear();
                adapter.notifyDataSetChanged();
                new GoodsAnalyzeTask().execute();
                break;

            case Constants.SALE_TYPE_HELP_CODE:
                // A sale type pick is stored right away but takes effect only when the date range
                // is confirmed.
                tv_sale_type.setText(messageEvent.getStrings()[2]);
                saleType = id;
                break;

        }
    }

    /**
     * Loads one page for the current filter fields, building the request on a background thread
     * and merging the rows on the main thread.
     */
    private class GoodsAnalyzeTask extends AsyncTask<Void, Void, List<GoodsAnalyzeOther>> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Copied from loadGeneration when the task is constructed on the main thread, before
         * execute.
         */
        private final int generation = loadGeneration;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            // A loading dialog that ignores touches outside it covers the screen for every load,
            // including each next page.
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected List<GoodsAnalyzeOther> doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                // Filter fields are read when the background work runs, not when the task was
                // created.
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("type", type);
                if (!"全部".equals(saleType))
                    dataObj.put("saleType", saleType);
                // The grouping index maps to the server's groupType names; outside 0 to 4 the key
                // is left out.
                if (groupTypeIndex == 0)
                    dataObj.put("groupType", "brand");
                else if (groupTypeIndex == 1)
                    dataObj.put("groupType", "category");
                else if (groupTypeIndex == 2)
                    dataObj.put("groupType", "name");
                else if (groupTypeIndex == 3)
                    dataObj.put("groupType", "fullName");
                else if (groupTypeIndex == 4)
                    dataObj.put("groupType", "TopLevelCategoryName");

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", companyCode);
                dataObj.put("companyBiz", companyBizObj);

                // The page number and the page size Constants.ROW go in a separate page object
                // next to data.
                JSONObject pageObj = new JSONObject();
                pageObj.put("pageno", page);
                pageObj.put("pagesize", Constants.ROW);

                // sysparams carry the session values held in static MainActivity fields.
                JSONObject sysParamsObj = new JSONObject();
                sysParamsObj.put("gsdm", MainActivity.gsdm);
                sysParamsObj.put("platform", "003");
                sysParamsObj.put("token", MainActivity.token);
                sysParamsObj.put("userid", MainActivity.userId);

                JSONObject bizParamsObj = new JSONObject();
                bizParamsObj.put("data", dataObj);
                bizParamsObj.put("page", pageObj);

                JSONObject requestObj = new JSONObject();
                requestObj.put("requrl", "saleAssiAnalysis/wxReportProductSale");
                requestObj.put("bizparams", bizParamsObj);
                requestObj.put("sysparams", sysParamsObj);
                String response = OkHttpUtils.post(1, requestObj.toString());
                JSONObject responseJson = new JSONObject(response);
                int resultCode = responseJson.getInt("resultcode");
                // Only resultcode 200 yields a list, which may be empty; any other code stores
                // resultmsg and returns null.
                if (resultCode == 200) {
                    List<GoodsAnalyzeOther> returnDataList = new ArrayList<>();
                    JSONArray jsonArray = responseJson.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject itemObj = jsonArray.getJSONObject(i);
                            // Each array item is turned back into a string and mapped onto
                            // GoodsAnalyzeOther by Gson.
                            GoodsAnalyzeOther goodsAnalyzeOther = GsonUtils.gsonToBean(itemObj.toString(), GoodsAnalyzeOther.class);
                            returnDataList.add(goodsAnalyzeOther);
                        }
                    }
                    return returnDataList;
                } else {
                    mResultMsg = responseJson.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network, parsing and JSON errors all end here, so the method returns null and
                // the generic toast is shown.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<GoodsAnalyzeOther> returnDataList) {
            // The dialog and isLoading are cleared before the generation check, so a dropped
            // answer still ends its spinner.
            loadingDialog.dismiss();
            isLoading = false;
            // The answer of a load that a newer filter or company change has replaced is dropped.
            if (generation != loadGeneration) {
                return;
            }
            if (returnDataList != null) {
                // An empty page still advances page and fixes total at the current size, so onLoad
                // reports the end on the next bottom scroll.
                page++;
                if (returnDataList.isEmpty()) {
                    total = listData.size();
                }
                listData.addAll(returnDataList);
                adapter.notifyDataSetChanged();
            } else {
                // A server message is shown as a long toast; when there is none, as after an
                // exception, a short generic one is shown.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
