/*
 * Shows a salesman analysis page inside SalesClerkAnalyzeActivity. The type argument picks what is
 * measured throughout: quantity for 1, amount1 for 2, and amount2 or totalSale2 for 3.
 * onCreateView marks the fragment prepared and calls lazyLoad, which starts SalemanAnalyzeTask
 * once the page is visible; conditionSearch restarts the task with new filters. The task clears
 * the shared row list on the UI thread, posts the report request in the background and stores the
 * parsed report in salemanAnalyze. Back on the UI thread it fills the daily line chart, the
 * per-salesman pie chart, the total and the list, and tapping a row opens that salesman's
 * achievement screen for the same dates.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.MyAchievementActivity2;
import com.dalvetra.salesassistant.activity.SalesClerkAnalyzeActivity;
import com.dalvetra.salesassistant.adapter.SalesClerkAdapter2;
import com.dalvetra.salesassistant.domain.SalesmanAnalyze;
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

public class FragmentSaleClerkAnalyze2 extends FragmentMyLazy implements AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Report kind read from ARG_PARAM1. It selects labels, chart values and total format, and is
     * also sent to the server as "type".
     */
    private int type;
    private Integer mParam2;

    private static final String TAG = "info-FrgtStoreAna-->>>";
    /**
     * Backing rows for the list. The same instance is cleared before each load and handed to the
     * adapter after each successful one.
     */
    private List<SalesmanAnalyze.SalesmanSaleBean> listCompanySaleBean = new ArrayList<>();
    private LineChartInViewPager mLineChart;
    private PieChart mPieChart;
    private ListView lv_analyze;
    private SalesClerkAdapter2 adapter;
    /**
     * Query range strings. They start as the current month up to today in initView, then lazyLoad
     * replaces them with the host's dates or conditionSearch replaces them with its own.
     */
    private String dateStart, dateEnd;
    private TextView tv_total;
    private TextView tv_filiale_total;
    private String companyId, companyCode;
    private SalesClerkAnalyzeActivity activty;
    /**
     * Last parsed report. It is written on the task's background thread and read in onPostExecute;
     * null means the server returned an empty data array.
     */
    private SalesmanAnalyze salemanAnalyze;
    private boolean isPrepared;
    /**
     * Set only after a successful load, so lazyLoad does not refetch each time the page becomes
     * visible again; a failed load leaves it false and the next lazyLoad retries.
     */
    private boolean mHasLoadedOnce;

    /**
     * Root view cached across view re-creation so initView and chart setup run once.
     */
    private View view;

    public FragmentSaleClerkAnalyze2() {
        // Required empty public constructor
    }

    /**
     * putInt unboxes both Integer arguments, so passing null throws NullPointerException here.
     */
    public static FragmentSaleClerkAnalyze2 newInstance(Integer param1, Integer param2) {
        FragmentSaleClerkAnalyze2 fragment = new FragmentSaleClerkAnalyze2();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key falls back to type 1. With no arguments Bundle at all, type stays 0:
            // no label or total branch matches, and the chart code takes its amount-based else
            // branches.
            type = getArguments().getInt(ARG_PARAM1, 1);
            mParam2 = getArguments().getInt(ARG_PARAM2, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a reused root is detached from its old container
        // before being returned again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_store_analyze, container, false);
            initView(view);
        }
        // Must be set before lazyLoad, which does nothing until the views and charts exist.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView(View view) {// 初始化视图
        TextView tv_total_desc = (TextView) view.findViewById(R.id.store_analyze_tv_total_desc);
        tv_total = (TextView) view.findViewById(R.id.store_analyze_tv_total);
        tv_filiale_total = (TextView) view.findViewById(R.id.store_analyze_tv_filiale_total);
        TextView tv_title1 = (TextView) view.findViewById(R.id.store_analyze_tv_title1);
        TextView tv_title2 = (TextView) view.findViewById(R.id.store_analyze_tv_title2);
        TextView tv_title3 = (TextView) view.findViewById(R.id.store_analyze_tv_title3);
        CheckBox box = (CheckBox) view.findViewById(R.id.store_analyze_cb_company);

        TextView tv_legend1 = (TextView) view.findViewById(R.id.store_analyze_tv_legend1);
        TextView view1 = (TextView) view.findViewById(R.id.store_analyze_tv_legend2_color);
        TextView view2 = (TextView) view.findViewById(R.id.store_analyze_tv_legend2);
        lv_analyze = (ListView) view.findViewById(R.id.store_analyze_lv);
        mLineChart = (LineChartInViewPager) view.findViewById(R.id.store_analyze_lc);
        mPieChart = (PieChart) view.findViewById(R.id.store_analyze_pc);
        // Column titles and legend text follow type.
        if (type == 1) {
            tv_total_desc.setText(R.string.total_sales_volume);
            tv_filiale_total.setText(R.string.salesman_sales_volume);
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.sales_volume);
            tv_legend1.setText(R.string.sales_volume);
        } else if (type == 2) {
            tv_total_desc.setText(R.string.total_saleroom);
            tv_filiale_total.setText(R.string.salesman_saleroom);
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.saleroom);
            tv_legend1.setText(R.string.saleroom);
        } else if (type == 3) {
            // Type 3 hides the second column title and shows the third one instead.
            tv_total_desc.setText("总提成(考核)：");
            tv_filiale_total.setText(R.string.salesman_commission2);
            tv_title1.setText(R.string.salesman);
            tv_title3.setVisibility(View.VISIBLE);
            tv_title3.setText(R.string.commission_kpi);
            tv_title3.setTextSize(12);

            tv_title2.setVisibility(View.GONE);
            tv_legend1.setText(R.string.commission_kpi);
        }

        // Created without data; rows arrive through onDataChanged after a successful load.
        adapter = new SalesClerkAdapter2(getActivity(), null, type);
        lv_analyze.setAdapter(adapter);
        lv_analyze.setOnItemClickListener(this);

        // Company defaults come from MainActivity's static fields. conditionSearch may later
        // overwrite them with filter values.
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
        // Charts are configured here only, since initView runs on first inflation alone.
        initLineChart();
        initPieChart();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be SalesClerkAnalyzeActivity because lazyLoad reads its dateStart and
        // dateEnd; any other host fails at attach time.
        if (context instanceof SalesClerkAnalyzeActivity) {
            this.activty = (SalesClerkAnalyzeActivity) context;
        } else {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
    }

    @Override
    protected void lazyLoad() {
        // Runs only when the views exist, the page is visible and no load has yet succeeded. The
        // host's dates then replace the defaults from initView.
        if (isPrepared && isVisible && !mHasLoadedOnce) {
            if (!dateStart.equals(activty.dateStart)) {
                dateStart = activty.dateStart;
            }
            if (!dateEnd.equals(activty.dateEnd)) {
                dateEnd = activty.dateEnd;
            }
            new SalemanAnalyzeTask().execute();
        }
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        // Unlike lazyLoad, this ignores mHasLoadedOnce, so every search while visible refetches. A
        // search while hidden changes nothing, and keys missing from the map become null fields.
        if (isPrepared && isVisible) {
            dateStart = value.get("dateStart");
            dateEnd = value.get("dateEnd");
            companyId = value.get("companyId");
            companyCode = value.get("companyCode");
            new SalemanAnalyzeTask().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SalesmanAnalyze.SalesmanSaleBean sales = (SalesmanAnalyze.SalesmanSaleBean) parent.getItemAtPosition(position);
        // The row named 其他 is not a single salesman, so it opens nothing; other rows pass their
        // id, name and the current range.
        if (!"其他".equals(sales.getName())) {
            Intent it = new Intent(getActivity(), MyAchievementActivity2.class);
            it.putExtra("salesId", sales.getId());
            it.putExtra("saleName", sales.getName());
            it.putExtra("dateStart", dateStart);
            it.putExtra("dateEnd", dateEnd);
            it.putExtra("isFromSalesmanAnalyze", true);
            startActivity(it);
        }
    }

    private class SalemanAnalyzeTask extends AsyncTask<Void, Void, Boolean> {
        private List<SalesmanAnalyze.SalesmanSaleBean> mRows = new ArrayList<>();
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by an outside touch; onPostExecute closes it on both
            // outcomes.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
            // The shared list is emptied on the UI thread before onPostExecute refills it, so a
            // new search never appends to old rows.
            listCompanySaleBean.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Query body: the date range, type, a fixed topN of 5 and reportCode, with company
                // id and code nested under companyBiz.
                JSONObject dataObj = new JSONObject();
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("type", type);
                dataObj.put("topN", 5);
                dataObj.put("reportCode", "FromAndroid");
                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyId", companyId);
                companyBizObj.put("companyCode", companyCode);
                dataObj.put("companyBiz", companyBizObj);

                JSONObject sysParams = new JSONObject();
                // Session values are read from MainActivity's static fields when the request is
                // built.
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);

                // Envelope: the endpoint path goes in requrl, the query under bizparams.data and
                // the session under sysparams. OkHttpUtils.post blocks on this background thread.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportSalesmanSale");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success; otherwise resultmsg is kept for the error
                // toast.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty data array still counts as success; salemanAnalyze is then null so
                    // the charts and total are cleared.
                    if (jsonArray != null && jsonArray.length() != 0) {
                        // Only the first element of returndata.data is used; its salesman list
                        // fills the task's private mRows.
                        JSONObject salesmanObj = jsonArray.getJSONObject(0);
                        salemanAnalyze = GsonUtils.gsonToBean(salesmanObj.toString(), SalesmanAnalyze.class);
                        mRows.addAll(salemanAnalyze.getSalesmanSale());
                    } else {
                        salemanAnalyze = null;
                    }
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Any exception, such as a network or JSON error, falls through to false with
                // mResultMsg still null, which makes onPostExecute show the generic message.
                e.printStackTrace();
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed before the isAdded check so it closes even if the fragment
            // has been detached.
            loadingDialog.dismiss();
            // isLoading is inherited and reset on both success and failure.
            isLoading = false;
            // Views are touched only while the fragment is still attached.
            if (isAdded()) {
                if (success) {
                    // Rows move into the shared list only on the UI thread, after onPreExecute
                    // emptied it.
                    listCompanySaleBean.addAll(mRows);
                    if (salemanAnalyze == null || salemanAnalyze.getDaySale() == null || salemanAnalyze.getDaySale().size() == 0) {
                        // clear() removes the chart's data, so the next setData builds a fresh
                        // data set instead of reusing one.
                        mLineChart.clear();
                    } else {
                        setData(salemanAnalyze);
                    }
                    if (salemanAnalyze == null || salemanAnalyze.getSalesmanSale() == null || salemanAnalyze.getSalesmanSale().size() == 0) {
                        mPieChart.clear();
                    } else {
                        // Passing true makes a type 3 pie use amount2, matching the commission
                        // total and line chart.
                        setPieChartData(salemanAnalyze, true);
                    }
                    if (salemanAnalyze == null) {
                        tv_total.setText("");
                    } else if (type == 1) {
                        // Type 1 shows a count with no decimals; types 2 and 3 show two decimals
                        // after ￥, and type 3 reads getTotalSale2 instead of getTotalSale.
                        tv_total.setText("" + ArithUtils.format4(0, salemanAnalyze.getTotalSale()));
                    } else if (type == 2) {
                        tv_total.setText("￥" + ArithUtils.format4(2, salemanAnalyze.getTotalSale()));
                    } else if (type == 3) {
                        tv_total.setText("￥" + ArithUtils.format4(2, salemanAnalyze.getTotalSale2()));
                    }
                    mHasLoadedOnce = true;
                    // The adapter receives the same list instance that onPreExecute clears on the
                    // next load.
                    adapter.onDataChanged(listCompanySaleBean);
                } else {
                    // A server message is shown longer than the generic fallback.
                    if (TextUtils.isEmpty(mResultMsg)) {
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    } else {
                        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Dragging and highlight-on-drag stay on, but the later setScaleEnabled(false) overrides the
     * earlier true, so zooming is off.
     */
    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setNoDataText("暂无数据");
        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(false);
        mLineChart.setDrawMarkers(true);

        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setHighlightPerDragEnabled(true);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(ContextCompat.getColor(getActivity(), R.color.common_background_white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(7f);
        // Entries use their list index as x starting at 0, and granularity 1 keeps labels on whole
        // indices so each maps to one day name.
        xAxis.setAxisMinimum(0);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1);


        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);
        // Adds 10 percent headroom above the highest point and none below the lowest.
        leftAxis.setSpaceTop(10);
        leftAxis.setSpaceBottom(0);
        leftAxis.setDrawLimitLinesBehindData(true);

        mLineChart.getAxisRight().setEnabled(false);
        // The animation set here plays with the chart's first data; setData itself does not
        // re-animate.
        mLineChart.animateY(2000);
        mLineChart.getLegend().setEnabled(false);
    }

    private void initPieChart() {
        Description description = new Description();
        description.setText("");
        description.setTextColor(Color.RED);
        mPieChart.setDescription(description);
        mPieChart.setNoDataText("暂无数据");

        mPieChart.setDrawEntryLabels(false);
        // Slices are shown as shares of the whole: values 30 and 10 display as 75% and 25%.
        mPieChart.setUsePercentValues(true);
        mPieChart.setExtraOffsets(5, 5, 5, 5);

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

        // No selection callback is attached; tapping a slice only highlights it.
        mPieChart.setOnChartValueSelectedListener(null);

        Legend l = mPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setWordWrapEnabled(true);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setDrawInside(false);
        // Runs while the chart is still empty; setPieChartData animates again each time data
        // arrives.
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * isChecked matters only for type 3, where true picks amount2 and false picks amount1. Each
     * salesman becomes one slice labelled by name.
     */
    private void setPieChartData(SalesmanAnalyze SalemanAnalyze, boolean isChecked) {
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        List<SalesmanAnalyze.SalesmanSaleBean> companySales = SalemanAnalyze.getSalesmanSale();
        for (int i = 0; i < companySales.size(); i++) {
            float num;
            if (type == 1) {
                num = (float) companySales.get(i).getQty();
            } else if (type == 2) {
                num = (float) companySales.get(i).getAmount1();
            } else {
                if (!isChecked) {
                    num = (float) companySales.get(i).getAmount1();
                } else {
                    num = (float) companySales.get(i).getAmount2();
                }
            }
            // Negative values are clamped to zero so they add no slice area; for example, -12.5
            // becomes 0 and drops out of the percentages.
            if (num < 0.0f) {
                num = 0.0f;
            }
            PieEntry pieEntry = new PieEntry(num, companySales.get(i).getName());
            pieEntries.add(pieEntry);
        }

        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        // Names and percentages are placed outside the slices on connector lines set up below.
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        // This transparent color is replaced for all data sets by the PieData value color set
        // further down.
        dataSet.setValueTextColor(Color.TRANSPARENT);
        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Four template palettes plus holo blue are concatenated; MPAndroidChart cycles through
        // the list when there are more slices than colors.
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);
        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);
        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);
        //一系列自定义的线，表示饼状的偏移位置
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.3f);
        dataSet.setValueLinePart2Length(0.4f);

        dataSet.setValueLineVariableLength(true);

        dataSet.setValueLineColor(Color.RED);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        PieData data = new PieData(dataSet);
        // Paired with setUsePercentValues, this appends a percent sign to each value.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mPieChart.setData(data);
        // undo all highlights
        mPieChart.highlightValues(null);

        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

    }

    /**
     * One point per daySales element, with x equal to its index and y chosen by type. Labels,
     * marker text and the point list are rebuilt from the same list so positions stay aligned.
     */
    private void setData(SalesmanAnalyze SalemanAnalyze) {

        ArrayList<Entry> values = new ArrayList<>();
        final List<String> xAxisLabels = new ArrayList<>();
        final List<SalesmanAnalyze.DaySaleBean> daySales = SalemanAnalyze.getDaySale();
        for (int i = 0; i < daySales.size(); i++) {
            if (type == 1) {
                values.add(new Entry(i, (float) daySales.get(i).getQty(), daySales.get(i).getName()));
            } else if (type == 2) {
                // For type 2 and any type other than 1, the amount is formatted to two decimals
                // and parsed back, so the plotted y holds the rounded value. Type 3 and others use
                // amount2.
                String y = ArithUtils.format4(2, daySales.get(i).getAmount1());
                values.add(new Entry(i, Float.parseFloat(y), daySales.get(i).getName()));
            } else {
                String y = ArithUtils.format4(2, daySales.get(i).getAmount2());
                values.add(new Entry(i, Float.parseFloat(y), daySales.get(i).getName()));
            }
            xAxisLabels.add(daySales.get(i).getName());
        }
        // Up to five labels stay horizontal; six or more are tilted -45 degrees so day names do
        // not overlap.
        if (xAxisLabels.size() <= 5) {
            mLineChart.getXAxis().setLabelRotationAngle(0f);
        } else {
            mLineChart.getXAxis().setLabelRotationAngle(-45f);
        }
        // Asks for one label per day; CustomXValueFormatter maps each x index to its name.
        mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
        mLineChart.getXAxis().setValueFormatter(new CustomXValueFormatter(xAxisLabels));
        // A new marker is made on every call; its callback captures this call's daySales and
        // labels.
        final NewMarkerView markerView = new NewMarkerView(getActivity(), R.layout.custom_marker_view);
        markerView.setChartView(mLineChart);
        markerView.setCallBack(new NewMarkerView.CallBack() {
            @Override
            public void onCallBack(float x, String value) {
                // The highlighted x is the entry's index into daySales and xAxisLabels; the text
                // adds the same measure the chart plots for this type.
                int index = (int) x;
                if (index >= 0 && index <= daySales.size()) {
                    String textTemp = xAxisLabels.get(index);
                    if (type == 1) {
                        textTemp = textTemp + " 销量:" + String.valueOf(daySales.get(index).getQty());
                    } else if (type == 2) {
                        textTemp = textTemp + " 销售额:" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                    } else if (type == 3) {
                        textTemp = textTemp + " 提成(考核价):" + ArithUtils.format4(2, daySales.get(index).getAmount2());
                    }
                    markerView.getTvContent().setText(textTemp);
                }
            }
        });
        mLineChart.setMarker(markerView);
        LineDataSet set1;
        // Existing data is reused after a previous successful load: only the values are swapped
        // and both data and chart are notified. After clear(), getData() is null and the else
        // branch builds a new set.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            set1.setValues(values); //设置数据
            LineData data = mLineChart.getData();
            Log.i("info", "info----" + data.toString());
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            // Line style is set only when the data set is created, so later reloads keep it.
            set1 = new LineDataSet(values, "");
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
            set1.setFormSize(15f);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            // The fill drawable needs API 18; older devices get a plain color instead. Filling
            // stays off while setDrawFilled is false.
            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            // Point values are hidden; the marker shows the value for a touched point instead.
            data.setDrawValues(false);
            // set data
            mLineChart.setData(data);
        }
        // Redraws the chart with the new or updated data.
        mLineChart.invalidate();
    }
}
