/*
 * Shows a company-level sales analysis for one metric chosen by the type argument: a daily line
 * chart, a pie chart of each company's share, a total figure and a tappable company list. Filters
 * reach the fragment three ways: lazyLoad copies them from the host StoreAnalyzeActivity,
 * conditionSearch takes them from a map, and reset restores defaults. Each of these then starts a
 * new StoreAnalyzeTask, which posts a JSON request through OkHttpUtils and parses the reply off
 * the main thread. Its onPostExecute fills the charts, total and adapter on the UI thread. The
 * fragment state holds the filters, which later travel to the detail activities when a row is
 * tapped.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.StoreAnalyzeActivity;
import com.dalvetra.salesassistant.activity.StoreAnalyzeDetailsActivity;
import com.dalvetra.salesassistant.activity.StoreAnalyzeOthersActivity;
import com.dalvetra.salesassistant.adapter.AnalyzeAdapter;
import com.dalvetra.salesassistant.domain.StoreAnalyze;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomXValueFormatter;
import com.dalvetra.salesassistant.widget.LineChartInViewPager;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.NewMarkerView;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be attached to a StoreAnalyzeActivity, and type must be set in onCreate before onCreateView
 * runs, because initView picks labels and the adapter mode from it.
 */
public class FragmentStoreAnalyze extends FragmentMyLazy implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Inflated once and kept, so later onCreateView calls reuse the same views and chart setup
     * instead of rebuilding them.
     */
    private View view;
    private LineChartInViewPager mLineChart;
    private PieChart mPieChart;
    //标记
    private boolean isPrepared;
    private boolean mHasLoadedOnce;

    private ListView lv_analyze;
    private AnalyzeAdapter adapter;
    private TextView tv_total;
    private TextView tv_filiale_total;
    /**
     * Backing list handed to the adapter; it is only replaced wholesale on the UI thread, from the
     * rows a finished task collected.
     */
    private List<StoreAnalyze.CompanySaleBean> listCompanySaleBean = new ArrayList<>();

    private String companyId, companyCode, companyName;
    private String productCategoryCode;//商品分类
    private String productBrandId;//品牌id
    private String productName;//商品名
    private String warehouseId;//门店部门
    private String warehouseName;
    private String warehouseTypeId;//门店类型
    private String warehouseTypeName;
    private String saleType;//销售类型
    private String productCategoryName;
    private String productBrandName;
    /**
     * Only 1 reads the integer qty fields; every other value, including the 0 left when no
     * arguments exist, reads amount1 in the charts and total.
     */
    private int type;//1销量，2销售额，3利润，4净利润

    /**
     * Set in onAttach; lazyLoad reads its current filter fields, and onItemClick reads its
     * dateIndex.
     */
    private StoreAnalyzeActivity activity;

    public FragmentStoreAnalyze() {
        // Required empty public constructor
    }

    /**
     * param1 becomes the metric type read in onCreate. Both Integers must be non-null, because
     * putInt unboxes them.
     */
    public static FragmentStoreAnalyze newInstance(Integer param1, Integer param2) {
        FragmentStoreAnalyze fragment = new FragmentStoreAnalyze();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With arguments present but no param1 key, type defaults to 1 (sales volume); without any
        // arguments it stays 0 and initView sets no metric labels.
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_PARAM1, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the view is recreated, the cached view is detached from its old parent first,
        // because a view can have only one parent and adding it again would throw.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_store_analyze, container, false);
            initView(view);
        }
        // Marks the views as ready; lazyLoad still returns early until isVisible is also true.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * Sets the metric-specific titles, builds an empty adapter and configures both charts. It also
     * seeds the default dates, which lazyLoad needs non-null because it calls dateStart.equals.
     */
    public void initView(View view) {
        TextView tv_total_desc = (TextView) view.findViewById(R.id.store_analyze_tv_total_desc);
        tv_total = (TextView) view.findViewById(R.id.store_analyze_tv_total);
        tv_filiale_total = (TextView) view.findViewById(R.id.store_analyze_tv_filiale_total);
        TextView tv_legend1 = (TextView) view.findViewById(R.id.store_analyze_tv_legend1);
        TextView tv_title1 = (TextView) view.findViewById(R.id.store_analyze_tv_title1);
        TextView tv_title2 = (TextView) view.findViewById(R.id.store_analyze_tv_title2);
        lv_analyze = (ListView) view.findViewById(R.id.store_analyze_lv);
        mLineChart = (LineChartInViewPager) view.findViewById(R.id.store_analyze_lc);
        mPieChart = (PieChart) view.findViewById(R.id.store_analyze_pc);
        lv_analyze.setOnItemClickListener(this);
        tv_title1.setText(R.string.company);
        if (type == 1) {
            tv_total_desc.setText(R.string.total_sales_volume);
            tv_filiale_total.setText(R.string.filiale_sales_volume);
            tv_title2.setText(R.string.sales_volume);
            tv_legend1.setText(R.string.sales_volume);
        } else if (type == 2) {
            tv_total_desc.setText(R.string.total_saleroom);
            tv_filiale_total.setText(R.string.filiale_saleroom);
            tv_title2.setText(R.string.saleroom);
            tv_legend1.setText(R.string.saleroom);
        } else if (type == 3) {
            tv_total_desc.setText(R.string.total_profit);
            tv_filiale_total.setText(R.string.filiale_profit);
            tv_title2.setText(R.string.profit);
            tv_legend1.setText(R.string.profit);
        } else if (type == 4) {
            tv_total_desc.setText(R.string.total_net_profit);
            tv_filiale_total.setText(R.string.filiale_net_profit);
            tv_title2.setText(R.string.net_profit);
            tv_legend1.setText(R.string.net_profit);
        }
        // Created with no rows; data arrives later through onDataChanged after each successful
        // task.
        adapter = new AnalyzeAdapter(getActivity(), null, type);
        lv_analyze.setAdapter(adapter);
        // Initial company comes from the static login fields, with gsdm doubling as the company
        // code.
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        // Default range is the first day of the current month through today, formatted yyyy-MM-dd.
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
        initLineChart();
        initPieChart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time on any other host, since lazyLoad and onItemClick read fields
        // of StoreAnalyzeActivity.
        if (context instanceof StoreAnalyzeActivity) {
            activity = (StoreAnalyzeActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "CastClassExeception...");
        }
    }

    /**
     * Pulls every filter from the host activity, so whatever it currently holds is what the next
     * request uses.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        // The equality checks only skip reassigning equal strings; the outcome matches a plain
        // copy, including copying a null from the activity.
        if (!dateStart.equals(activity.dateStart)) {
            dateStart = activity.dateStart;
        }
        if (!dateEnd.equals(activity.dateEnd)) {
            dateEnd = activity.dateEnd;
        }
        companyId = activity.companyId;
        companyCode = activity.companyCode;
        productCategoryCode = activity.productCategoryCode;
        productBrandId = activity.productBrandId;
        productName = activity.productName;
        warehouseId = activity.warehouseId;
        warehouseTypeId = activity.warehouseTypeId;
        saleType = activity.saleType;
        warehouseName = activity.warehouseName;
        warehouseTypeName = activity.warehouseTypeName;
        companyName = activity.companyName;
        productCategoryName = activity.productCategoryName;
        productBrandName = activity.productBrandName;
        // The task clears and refills this list itself on success; clearing it here as well
        // keeps rows from the previous query off the screen while loading or after a failure.
        listCompanySaleBean.clear();
        if (adapter != null) adapter.clear();
        new StoreAnalyzeTask().execute();
    }

    /**
     * Keys missing from the map come back as null and replace the current filter, so callers must
     * pass every filter they want to keep.
     */
    @Override
    public void conditionSearch(Map<String, String> value) {
        if (!isPrepared || !isVisible) {
            return;
        }
        listCompanySaleBean.clear();
        if (adapter != null) adapter.clear();
        dateStart = value.get("dateStart");
        dateEnd = value.get("dateEnd");
        companyId = value.get("companyId");
        companyCode = value.get("companyCode");
        productCategoryCode = value.get("productCategoryCode");
        productBrandId = value.get("productBrandId");
        productName = value.get("productName");
        warehouseId = value.get("warehouseId");
        warehouseTypeId = value.get("warehouseTypeId");
        saleType = value.get("saleType");
        warehouseName = value.get("warehouseName");
        warehouseTypeName = value.get("warehouseTypeName");
        companyName = value.get("companyName");
        productCategoryName = value.get("productCategoryName");
        productBrandName = value.get("productBrandName");
        new StoreAnalyzeTask().execute();
    }

    /**
     * Unlike initView, the end date becomes the last day of the current month, not today. The list
     * is not cleared up front here, so old rows stay visible until the task succeeds.
     */
    @Override
    public void reset() {
        if (!isPrepared || !isVisible) {
            return;
        }
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentMonthRange()[1];
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        productName = null;
        productBrandId = null;
        productCategoryCode = null;
        saleType = null;
        warehouseTypeId = null;
        warehouseId = null;
        productBrandName = null;
        productCategoryName = null;
        warehouseName = null;
        warehouseTypeName = null;
        new StoreAnalyzeTask().execute();
    }

    /**
     * 开始时间
     */
    private String dateStart;
    /**
     * 结束时间
     */
    private String dateEnd;

    /**
     * Configures touch, drag and scale on the line chart. The right axis and built-in legend are
     * disabled, and a layout TextView carries the legend text instead.
     */
    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setNoDataText("暂无数据");
        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setDrawMarkers(true);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setHighlightPerDragEnabled(true);
        mLineChart.setPinchZoom(false);
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(ContextCompat.getColor(getActivity(), R.color.common_background_white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(10);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(9f);
        // A minimum of 0 with granularity 1 keeps the x values on whole indexes, which
        // CustomXValueFormatter maps back to day names in setData.
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setSpaceTop(10f);
        leftAxis.setSpaceBottom(0f);
        leftAxis.setDrawLimitLinesBehindData(true);
        mLineChart.getAxisRight().setEnabled(false);
        mLineChart.animateY(2000);
        mLineChart.getLegend().setEnabled(false);
    }

    /**
     * Sets up the pie chart to show each slice as a percentage of the total, with entry labels
     * hidden and the legend centered below the chart.
     */
    private void initPieChart() {
        Description description = new Description();
        description.setText("");
        description.setTextColor(Color.RED);
        mPieChart.setDescription(description);
        mPieChart.setNoDataText("暂无数据");
        mPieChart.setDrawEntryLabels(false);
        // Together with the PercentFormatter in setPieChartData, each slice value is shown as its
        // share of the sum of all slices.
        mPieChart.setUsePercentValues(true);
        mPieChart.setExtraOffsets(5f, 5f, 5f, 5f);
        mPieChart.setDrawHoleEnabled(false);
        mPieChart.setHoleColor(Color.WHITE);
        mPieChart.setTransparentCircleColor(Color.YELLOW);
        mPieChart.setTransparentCircleAlpha(110);
        mPieChart.setTransparentCircleRadius(61f);
        mPieChart.setHoleRadius(60f);
        mPieChart.setDrawCenterText(true);
        mPieChart.setRotationAngle(20);
        // enable rotation of the chart by touch
        mPieChart.setRotationEnabled(true);
        mPieChart.setOnChartValueSelectedListener(null);
        Legend l = mPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setWordWrapEnabled(true);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setDrawInside(false);
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * Builds one slice per company, using qty when type is 1 and amount1 otherwise.
     */
    private void setPieChartData(StoreAnalyze storeAnalyze) {
        ArrayList<PieEntry> entries = new ArrayList<>();
        List<StoreAnalyze.CompanySaleBean> companySales = storeAnalyze.getCompanySale();
        for (int i = 0; i < companySales.size(); i++) {
            float num;
            if (type == 1) {
                num = companySales.get(i).getQty();
            } else {
                num = (float) companySales.get(i).getAmount1();
            }
            // Negative values become empty slices, because a pie cannot draw negative shares. For
            // example, amounts 300, -50 and 100 give slices 300, 0 and 100, shown as 75%, 0% and
            // 25%.
            if (num < 0) num = 0;
            entries.add(new PieEntry(num, companySales.get(i).getName()));
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueTextColor(Color.TRANSPARENT);
        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>();
        // Four palettes plus holo blue are concatenated so neighbouring companies get distinct
        // colors; with more slices than colors the list is reused from the start.
        for (int c : ColorTemplate.VORDIPLOM_COLORS) colors.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS) colors.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS) colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS) colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.3f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setValueLineVariableLength(true);
        dataSet.setValueLineColor(Color.RED);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        // The data-level call applies to every data set, so slice values end up drawn in black
        // despite the transparent color set on the data set above.
        data.setValueTextColor(Color.BLACK);
        mPieChart.setData(data);
        mPieChart.highlightValues(null);
        mPieChart.invalidate();
    }

    /**
     * Plots one point per day, with the list index as x and qty or amount1 as y, and keeps the day
     * names as axis labels in the same order.
     */
    private void setData(StoreAnalyze storeAnalyze) {
        ArrayList<Entry> values = new ArrayList<>();
        final List<String> xAxisLabels = new ArrayList<>();
        final List<StoreAnalyze.DaySaleBean> daySales = storeAnalyze.getDaySale();
        for (int i = 0; i < daySales.size(); i++) {
            if (type == 1) {
                values.add(new Entry(i, daySales.get(i).getQty()));
            } else {
                values.add(new Entry(i, (float) daySales.get(i).getAmount1()));
            }
            xAxisLabels.add(daySales.get(i).getName());
        }
        // Five or fewer labels fit flat; more are tilted -45 degrees to avoid overlap.
        if (xAxisLabels.size() <= 5) {
            mLineChart.getXAxis().setLabelRotationAngle(0);
        } else {
            mLineChart.getXAxis().setLabelRotationAngle(-45);
        }
        // One label per point, so each day name lines up with its index.
        mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
        mLineChart.getXAxis().setValueFormatter(new CustomXValueFormatter(xAxisLabels));

        //自定义一个气泡
        final NewMarkerView markerView = new NewMarkerView(getActivity(), R.layout.custom_marker_view);
        markerView.setChartView(mLineChart); // For bounds control
        // The marker converts the highlighted x back to an index into both daySales and
        // xAxisLabels, so the two lists must stay the same length and order.
        markerView.setCallBack(new NewMarkerView.CallBack() {
            @Override
            public void onCallBack(float x, String value) {
                int index = (int) x;
                if (index < 0 || index > daySales.size()) {
                    return;
                }
                String textTemp = xAxisLabels.get(index);
                // Sales volume shows the raw quantity; the money metrics show amount1 rounded to
                // two decimal places.
                if (type == 1) {
                    textTemp += " 销量:" + String.valueOf(daySales.get(index).getQty());
                } else if (type == 2) {
                    textTemp += " 销售额:" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                } else if (type == 3) {
                    textTemp += " 利润" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                } else if (type == 4) {
                    textTemp += " 净利润" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                }
                markerView.getTvContent().setText(textTemp);
            }
        });
        mLineChart.setMarker(markerView);
        // Reusing the existing data set keeps its styling and only swaps the values; the styling
        // block below runs only on the first successful load.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawIcons(false);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(ContextCompat.getColor(getActivity(), R.color.blue_text_color));
            set1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.blue_text_color));
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_hint));
            set1.setDrawFilled(false);
            set1.setFormLineWidth(1f);
            set1.setFormSize(15.f);
            //设置折线是否为平滑曲线或者线性
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            // Limits the viewport to six points at once, so longer ranges are scrolled by
            // dragging.
            mLineChart.setVisibleXRangeMaximum(6);
            //设置LineData数据。
            mLineChart.setData(data);
        }
        // dont forget to refresh the drawing
        mLineChart.invalidate();
    }

    /**
     * Forwards the current filters and metric to a drill-down screen for the tapped company.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StoreAnalyze.CompanySaleBean sales = (StoreAnalyze.CompanySaleBean) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("type", type);
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("productCategoryCode", productCategoryCode);
        it.putExtra("productBrandId", productBrandId);
        it.putExtra("productName", productName);
        it.putExtra("warehouseId", warehouseId);
        it.putExtra("warehouseName", warehouseName);
        it.putExtra("warehouseTypeId", warehouseTypeId);
        it.putExtra("warehouseTypeName", warehouseTypeName);
        it.putExtra("saleType", saleType);
        it.putExtra("productCategoryName", productCategoryName);
        it.putExtra("productBrandName", productBrandName);
        it.putExtra("dateIndex", activity.dateIndex);//日期分类id
        // The row named 其他 aggregates companies outside the top results, so it goes to the others
        // screen with the current company code and name rather than a single company id.
        if ("其他".equals(sales.getName())) {
            it.putExtra("companyCode", companyCode);
            it.putExtra("companyName", companyName);
            it.setClass(getActivity(), StoreAnalyzeOthersActivity.class);
        } else {
            it.putExtra("companyId", sales.getId());
            it.putExtra("companyName", sales.getName());
            it.setClass(getActivity(), StoreAnalyzeDetailsActivity.class);
        }
        startActivity(it);
    }

    /**
     * Collects rows into its own mRows on the background thread; the shared list and views are
     * only touched in onPostExecute on the UI thread. Each query uses a fresh instance.
     */
    private class StoreAnalyzeTask extends AsyncTask<Void, Void, Boolean> {
        private List<StoreAnalyze.CompanySaleBean> mRows = new ArrayList<>();
        private StoreAnalyze storeAnalyze;
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed first thing in onPostExecute. getActivity()
            // must be non-null when execute is called.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            // Guarantees onPostExecute sees null unless at least one element was parsed, which is
            // how it tells an empty result from data.
            storeAnalyze = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Filter fields that are null are dropped from the JSON, because org.json's put
                // removes the key for a null value, so unset filters are simply not sent.
                JSONObject requestData = new JSONObject();
                requestData.put("dateStart", dateStart);
                requestData.put("dateEnd", dateEnd);
                requestData.put("type", type);
                // Asks for the top five companies.
                requestData.put("topN", 5);
                requestData.put("reportCode", "FromAndroid");
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", companyCode);
                requestData.put("companyBiz", companyBiz);
                JSONObject productBiz = new JSONObject();
                productBiz.put("productCategoryCode", productCategoryCode);
                productBiz.put("productBrandId", productBrandId);
                productBiz.put("productName", productName);
                requestData.put("productBiz", productBiz);
                JSONObject warehouseBiz = new JSONObject();
                warehouseBiz.put("warehouseId", warehouseId);
                warehouseBiz.put("warehouseTypeId", warehouseTypeId);
                requestData.put("warehouseBiz", warehouseBiz);
                // A saleType of 全部 is omitted from the request, the same way a null one is.
                if (!"全部".equals(saleType)) {
                    requestData.put("saleType", saleType);
                }
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);//集团代码
                sysParams.put("platform", "003");//平台编码
                sysParams.put("token", MainActivity.token);//验证令牌
                sysParams.put("userid", MainActivity.userId);//员工主表id
                JSONObject bizParams = new JSONObject();//业务参数
                bizParams.put("data", requestData);//业务参数
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportCompanySale");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // The request wraps the business data under bizparams.data and the login identity
                // under sysparams, posted to the saleAssiAnalysis/wxReportCompanySale path.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // A missing or non-integer resultcode throws, which is caught below and reported
                // with the generic toast.
                String resultCode = json.getInt("resultcode") + "";
                if (resultCode.equals("200")) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray == null || jsonArray.length() == 0) {
                        // An empty result counts as success, but storeAnalyze stays null, so
                        // onPostExecute clears the charts and total to match the emptied list.
                        return true;
                    } else {
                        // Each element is parsed separately, and company rows from all of them
                        // accumulate in mRows, but storeAnalyze keeps only the last element. For
                        // example, two elements with 3 and 2 companies give 5 list rows, while the
                        // charts and total come from the second element only.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            storeAnalyze = GsonUtils.gsonToBean(item.toString(), StoreAnalyze.class);
                            mRows.addAll(storeAnalyze.getCompanySale());
                        }
                        return true;
                    }
                } else {
                    // A non-200 reply keeps the server's message for the toast and falls through
                    // to return false.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on a non-200 code or any exception; after an exception mResultMsg stays
            // null.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            // Reset before the isAdded check, so the loading flag clears even when the fragment
            // has gone.
            isLoading = false;
            // A detached fragment has no usable activity or views, so results are dropped after
            // the dialog is dismissed.
            if (!isAdded()) return;
            if (success) {
                // Rows replace the list only on success; on failure the list keeps whatever the
                // caller left in it.
                listCompanySaleBean.clear();
                listCompanySaleBean.addAll(mRows);
                if (storeAnalyze != null) {
                    if (storeAnalyze.getDaySale() == null
                            || storeAnalyze.getDaySale().size() == 0) {
                        mLineChart.clear();
                    } else {
                        setData(storeAnalyze);
                    }
                    if (storeAnalyze.getCompanySale() == null
                            || storeAnalyze.getCompanySale().size() == 0) {
                        mPieChart.clear();
                    } else {
                        setPieChartData(storeAnalyze);
                    }
                    // Sales volume is shown as a whole number; the money metrics get a currency
                    // sign and two decimal places.
                    if (type == 1) {
                        tv_total.setText(ArithUtils.format4(0, storeAnalyze.getTotalSale()) + "");
                    } else {
                        tv_total.setText("￥" + ArithUtils.format4(2, storeAnalyze.getTotalSale()));
                    }
                    mHasLoadedOnce = true;
                    adapter.onDataChanged(listCompanySaleBean);
                } else {
                    // An empty result clears both charts and the total so they match the emptied
                    // list.
                    mLineChart.clear();
                    mPieChart.clear();
                    tv_total.setText("");
                    adapter.onDataChanged(listCompanySaleBean);
                }
            } else {
                // With no server message, a short generic error is shown; a server message gets
                // the long duration.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
