/*
 * Shows a sales breakdown screen made of a store bar chart, a pie chart and list of full product
 * names, and a ranked list of product names, all fed by one report request. ProductsDataInfoTask
 * fetches the whole report when the fragment resumes or a search condition changes. It splits the
 * returned rows by objType into three shared lists, sorts each in descending order of the current
 * metric, and redraws the charts and adapters. The two switch labels open FragmentHelpDataProduct
 * dialogs, and their choices come back as ProductEvent posts on the EventBus. A metric choice
 * changes type and the header texts, a model choice changes productName, and both then run
 * ProductsDataInfoTask2, which refetches everything except the product-name list. The adapters and
 * charts read the same list instances, so the tasks clear and refill those lists in place on the
 * main thread.
 */
package com.dalvetra.salesassistant.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DataProductsFirstAdapter;
import com.dalvetra.salesassistant.adapter.DataProductsSecondAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.domain.ProductEvent;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.PercentFormatterCustom;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use the {@link FragmentDataProducts#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentDataProducts extends LazyLoadBaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private BarChart mBarChart;
    private PieChart mPieChart;
    /**
     * Rows whose objType is "company"; they feed the bar chart, which shows at most the first five
     * after sorting.
     */
    private List<DataInfo>storeList = new ArrayList<>();
    /**
     * Rows whose objType is "productName"; they feed firstAdapter and supply the first three
     * options of the model dialog. Only ProductsDataInfoTask refills this list.
     */
    private List<DataInfo>productNameList = new ArrayList<>();
    /**
     * Rows whose objType is "productFullName"; they feed secondAdapter and the pie chart. Both
     * tasks refill this list.
     */
    private List<DataInfo>productFullNameList = new ArrayList<>();
    /**
     * Only the metric dialog changes this value. Every comparator reads it at the moment it runs
     * and sorts by amount for any value other than 1 or 2, while the chart builders use 0 for any
     * value outside 0 to 2.
     */
    private int type;//销售额0,销售量1,销售利润2
    private LayoutInflater mInflater;
    private TextView tv_productNameDesc;
    private TextView tv_productFullNameDesc;
    private DataProductsFirstAdapter firstAdapter;
    private DataProductsSecondAdapter secondAdapter;
    private TextView tv_switch1,tv_switch2,tv_barChartDesc;
    /**
     * Created on the first tap of tv_switch1 and reused on later taps, so its option list is built
     * only once.
     */
    private FragmentHelpDataProduct fragmentHelpDataProduct1;
    private View view;
    /**
     * Model filter for ProductsDataInfoTask2. Null, or the text "全部型号", means no productBiz filter
     * is sent. A metric change resets it to null.
     */
    private String productName;

    public FragmentDataProducts() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentDataProducts.
     */
    public static FragmentDataProducts newInstance(String param1, String param2) {
        FragmentDataProducts fragment = new FragmentDataProducts();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_data_products;
    }

    @Override
    protected void initView(View view, LayoutInflater inflater) {
        // Both fields must be set before the no-argument initView runs, because that method reads
        // view and mInflater rather than taking parameters.
        this.view = view;
        mInflater = inflater;
        initView();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The report is refetched on each resume only while MainActivity.isDataWatch is set;
        // otherwise the lists and charts keep their last contents.
        if (MainActivity.isDataWatch){
            new ProductsDataInfoTask().execute();
        }
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        // Refetches the full report. The task builds its query from FragmentDataWatch.queryDate
        // and the MainActivity fields, not from this map.
        new ProductsDataInfoTask().execute();
    }

    private void initView() {
        ListView lv_first = (ListView) view.findViewById(R.id.data_products_lv1);
        ListView lv_second = (ListView) view.findViewById(R.id.data_products_lv2);

        mBarChart = (BarChart) view.findViewById(R.id.data_products_bc);

        mPieChart = (PieChart) view.findViewById(R.id.data_products_pc);

        tv_barChartDesc = (TextView) view.findViewById(R.id.data_products_bar_chart_desc);

        tv_switch1 = (TextView) view.findViewById(R.id.data_products_tv_switch1);
        tv_switch2 = (TextView) view.findViewById(R.id.data_products_tv_switch2);
        tv_switch1.setOnClickListener(this);
        tv_switch2.setOnClickListener(this);

        TextView tv_desc2 = (TextView) view.findViewById(R.id.common_little_title_tv_desc2);
        TextView tv_desc1 = (TextView) view.findViewById(R.id.common_little_title_tv_desc1);
        tv_desc1.setText("销售门店概览");
        tv_desc2.setText("品类销售概览");

        // Header views are inflated without a parent and added before setAdapter, so each list
        // shows its column titles above the rows.
        View headerThreeTitle = mInflater.inflate(R.layout.header_data_products_three_title, null);
        tv_productNameDesc = (TextView) headerThreeTitle.findViewById(R.id.header_data_products_product_name_desc);
        lv_first.addHeaderView(headerThreeTitle);
        // Each adapter keeps a reference to its list field. The tasks must therefore clear and add
        // to these same list objects rather than assign new lists, or the adapters would stop
        // seeing updates.
        firstAdapter = new DataProductsFirstAdapter(getActivity(), productNameList, 3);
        lv_first.setAdapter(firstAdapter);

        View headerTwoTitle = mInflater.inflate(R.layout.header_data_products_two_title, null);
        tv_productFullNameDesc = (TextView) headerTwoTitle.findViewById(R.id.header_data_products_product_fullname_desc);
        lv_second.addHeaderView(headerTwoTitle);
        secondAdapter = new DataProductsSecondAdapter(getActivity(),productFullNameList,5);
        lv_second.setAdapter(secondAdapter);

        initPieChart();//初始化
        initBarChart();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the metric dialog. The option order matches the type values, so choosing "销售量战报"
        // comes back as position 1.
        if(id == tv_switch1.getId()){
            if(fragmentHelpDataProduct1 == null){
                ArrayList<String> dataList = new ArrayList<>();
                dataList.add("销售额战报");
                dataList.add("销售量战报");
                dataList.add("销售利润战报");
                fragmentHelpDataProduct1 = FragmentHelpDataProduct.newInstance(Constants.DATA_PRODUCT_HELP_CODE, dataList);
            }
            fragmentHelpDataProduct1.show(getActivity().getSupportFragmentManager(), "HelpDialog");
        }
        else if(id == tv_switch2.getId()){
            // Offers at most the first three product names. Because productNameList is kept sorted
            // in descending order of the current metric, these are the top three. With two
            // products only two options are sent, and with none the dialog receives an empty list.
            ArrayList<String> dataList = new ArrayList<>();
            for (int i = 0; i < productNameList.size(); i++) {
                if(i < 3){
                    DataInfo dataInfo = productNameList.get(i);
                    dataList.add(dataInfo.getObjName());
                }
            }
            FragmentHelpDataProduct fragmentHelpDataProduct2 = FragmentHelpDataProduct.newInstance(Constants.DATA_PRODUCT_HELP_CODE2, dataList);
            fragmentHelpDataProduct2.show(getActivity().getSupportFragmentManager(), "HelpDialog");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription exists only between onStart and onStop, so dialog choices posted while
        // the fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProductEvent event) {
        int code = event.getCode();
        String value = event.getValue();
        int position = event.getPosition();//选中的位置

        // DATA_PRODUCT_HELP_CODE comes from the metric dialog and DATA_PRODUCT_HELP_CODE2 from the
        // model dialog opened in onClick; other codes are ignored.
        switch (code){
            case Constants.DATA_PRODUCT_HELP_CODE://select
                // A position of -1 means nothing was chosen, so the labels, sort and refetch are
                // all skipped.
                if(position != -1){
                    type = position;
                    if(position == 0){
                        tv_productNameDesc.setText("销售额");
                        tv_barChartDesc.setText("销售金额");
                        tv_productFullNameDesc.setText("销售额");
                    }else if(position == 1){
                        tv_productNameDesc.setText("销售量");
                        tv_barChartDesc.setText("销售数量");
                        tv_productFullNameDesc.setText("销售量");
                    }else{
                        tv_barChartDesc.setText("销售利润");
                        tv_productNameDesc.setText("销售利润");
                        tv_productFullNameDesc.setText("销售利润");
                    }
                    // productNameList is re-sorted here without a refetch, because
                    // ProductsDataInfoTask2 does not refill it. For example, switching to type 1
                    // with quantities 4, 9 and 2 reorders the list to 9, 4, 2.
                    Collections.sort(productNameList, new Comparator<DataInfo>() {
                        @Override
                        public int compare(DataInfo o1, DataInfo o2) {
                            int a;
                            if (type == 1) {
                                a = compareData(o2.getQty(), o1.getQty());
                            } else if (type == 2) {
                                a = compareData(o2.getProfit(), o1.getProfit());
                            } else {
                                a = compareData(o2.getAmounts(), o1.getAmounts());
                            }
                            return a;
                        }
                    });
                    // firstAdapter is refreshed now because its data will not change again.
                    // secondAdapter only gets the new type here and is refreshed in
                    // ProductsDataInfoTask2.onPostExecute after its list is refilled.
                    firstAdapter.setType(type);
                    firstAdapter.notifyDataSetChanged();
                    secondAdapter.setType(type);
                    // A metric change drops any model filter, so the refetch below covers all
                    // models and the label shows "全部型号" to match.
                    productName = null;
                    tv_switch1.setText(value);
                    tv_switch2.setText("全部型号");
                    // The single argument makes params.length > 0, which lets the task consider
                    // the productBiz filter. With productName null here, no filter is added.
                    new ProductsDataInfoTask2().execute(1);
                }
                break;
            case Constants.DATA_PRODUCT_HELP_CODE2:
                // A model choice keeps the current type, so the refetched lists are sorted and
                // charted by the same metric.
                productName = value;
                tv_switch2.setText(value);
                new ProductsDataInfoTask2().execute(1);
                break;
        }
    }

    private int compareData(double num1, double num2) {
        // Returns -1, 0 or 1. Callers pass (o2, o1), which gives descending order: for o1 = 10 and
        // o2 = 20, compareData(20, 10) returns 1, so o1 sorts after o2. Equal values return 0, and
        // Collections.sort is stable, so ties keep the server order.
        return num1 < num2 ? -1 : num1 == num2 ? 0 : 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    //饼状图
    private void initPieChart() {
        //设置文本信息
        Description description = new Description();
        description.setText("");
        description.setTextColor(Color.RED);
        mPieChart.setDescription(description);
        mPieChart.setNoDataText("暂无数据");

        // Slice names are not drawn on the slices; the legend at the bottom shows them instead.
        mPieChart.setDrawEntryLabels(false);
        // With percent values the chart converts each slice to its share of the total before
        // formatting. For example, slices 30 and 10 become 75 and 25.
        mPieChart.setUsePercentValues(true);//显示%，false则显示数值
        mPieChart.setExtraOffsets(5, 5, 5, 5);//偏移

        mPieChart.setDrawHoleEnabled(true);//空心true，实心false
        mPieChart.setHoleColor(Color.WHITE);//中心圆颜色

        mPieChart.setTransparentCircleColor(Color.YELLOW);
        mPieChart.setTransparentCircleAlpha(110);

        mPieChart.setTransparentCircleRadius(61f);//半透明圆
        mPieChart.setHoleRadius(60f);//透明圆

        mPieChart.setDrawCenterText(true);//中间文本

        mPieChart.setRotationAngle(20);
        // enable rotation of the chart by touch
        mPieChart.setRotationEnabled(true);
        mPieChart.setOnChartValueSelectedListener(null);
        Legend l = mPieChart.getLegend();//文本描述图例
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);//垂直
        l.setWordWrapEnabled(true);//自动换行
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);/*左右方向居中*/
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);/*图例水平排布*/
        l.setForm(Legend.LegendForm.CIRCLE);/*图例形状设置为圆形*/
        l.setDrawInside(false);
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * Needs a non-empty productFullNameList, sorted descending by the current metric; both callers
     * check emptiness first. The first five rows become slices, and any rows after them are merged
     * into one "其他" slice. For example, values 50, 30, 10, 5, 3, 1, 1 give five slices plus 其他 =
     * 2.
     */
    private void setPieChartData() {
        ArrayList<PieEntry> yVals1 = new ArrayList<>();
        float num;
        List<DataInfo> companySales = productFullNameList;

        // With five or fewer rows every row gets its own slice and nothing is merged.
        if (companySales.size() > 5) {
            for (int i = 0; i < 5; i++) {
                num = 0;
                if (type == 0) {
                    num = (float) companySales.get(i).getAmounts();
                } else if (type == 1) {
                    num = companySales.get(i).getQty();
                } else if (type == 2) {
                    num = (float) companySales.get(i).getProfit();
                }

                // Rows with a zero or negative value get no slice, so the pie can hold fewer than
                // five named slices. This is common for profit.
                if (num > 0) {
                    yVals1.add(new PieEntry(num, companySales.get(i).getObjName()));
                }
            }
            // 第五项之后的数据合并为"其他"
            double number;
            double sum = 0;
            for (int i = 5; i < companySales.size(); i++) {
                number = 0;
                DataInfo dataInfo = companySales.get(i);
                if (type == 0) {
                    number = dataInfo.getAmounts();
                } else if (type == 1) {
                    number = dataInfo.getQty();
                } else if (type == 2) {
                    number = dataInfo.getProfit();
                }
                // The tail is summed as it is, so negative profits lower the 其他 total. If the
                // total is not positive, that slice is left out.
                sum = ArithUtils.add3(sum, number);
            }
            if (sum > 0) {
                yVals1.add(new PieEntry((float) sum, "其他"));
            }
        } else {
            for (int i = 0; i < companySales.size(); i++) {
                num = 0;
                if (type == 0) {
                    num = (float) companySales.get(i).getAmounts();
                } else if (type == 1) {
                    num = companySales.get(i).getQty();
                } else if (type == 2) {
                    num = (float) companySales.get(i).getProfit();
                }
                if (num > 0) {
                    yVals1.add(new PieEntry(num, companySales.get(i).getObjName()));
                }
            }
        }


        // The empty label keeps the data set name out of the legend, which lists only the slice
        // names.
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);/*设置个饼状图之间的距离*/
        dataSet.setSelectionShift(5f);
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueTextColor(Color.TRANSPARENT);


        // add a lot of colors
        ArrayList<Integer> colors = new ArrayList<>();
        // Colors from several templates are joined into one list, and the chart cycles through it
        // by slice index. Adjacent slices, including 其他, therefore get distinct colors.
        for (int c : ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(c);
        }
        for (int c : ColorTemplate.JOYFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.COLORFUL_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.LIBERTY_COLORS) {
            colors.add(c);
        }

        for (int c : ColorTemplate.PASTEL_COLORS) {
            colors.add(c);
        }

        colors.add(ColorTemplate.getHoloBlue());
        dataSet.setColors(colors);//颜色集合
        dataSet.setValueLinePart1OffsetPercentage(80.f);/*数据连接线距图形片内部边界的距离，为百分数*/
        dataSet.setValueLinePart1Length(0.3f);//第一段连接线长度
        dataSet.setValueLinePart2Length(0.4f);//折线长度
        dataSet.setValueLineVariableLength(true);/*连接线在饼状图外面时的长度是否变长*/
        dataSet.setValueLineColor(Color.RED);//引导线颜色
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatterCustom());
        data.setValueTextSize(11f);/*设置所有DataSet内数据实体（百分比）的文本大小*/
        data.setValueTextColor(Color.BLACK);//文本颜色
        mPieChart.setData(data);/*设置数据*/
        // Clears any selected slice from the previous data, since an index kept from before could
        // point at a different product after the refresh.
        mPieChart.highlightValues(null);/*highlightValues(null)取消高亮*/
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    private void initBarChart() {
        // Starts from an empty chart so the no-data text shows until the first successful fetch
        // supplies stores.
        mBarChart.clear();
        mBarChart.getDescription().setEnabled(false);
        mBarChart.setNoDataText("暂无数据");// If no data     available

        // 设置值标签
        mBarChart.setDrawValueAboveBar(true);
        mBarChart.setTouchEnabled(true);
        // 不可拖拽
        mBarChart.setDragEnabled(false);
        // 禁止缩放
        mBarChart.setScaleEnabled(false);
        mBarChart.setPinchZoom(false);
        mBarChart.setDrawBarShadow(false);
        mBarChart.setDrawGridBackground(false);
        mBarChart.animateY(1500);
        XAxis xAxis = mBarChart.getXAxis();
        // 底部
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //不设网格线
        xAxis.setDrawGridLines(false);

        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_hint));
        // This minimum is replaced with -0.3 each time setBarChartData runs.
        xAxis.setAxisMinimum(0.0f);
        xAxis.setGranularity(1f);
        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        // Leaves room above the tallest bar so the value labels drawn above the bars are not cut
        // off at the top.
        leftAxis.setSpaceTop(30f);
        // 左侧标签颜色
        leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_text_color));
        leftAxis.setYOffset(0f);

        mBarChart.getAxisRight().setAxisMinimum(0f);
        mBarChart.getAxisRight().setEnabled(false);
        mBarChart.getAxisLeft().setEnabled(true);
        //不显示边框
        mBarChart.setDrawBorders(false);
        //图例
        Legend legend = mBarChart.getLegend();
        // 不显示图例
        legend.setEnabled(false);
    }

    /**
     * Needs a non-empty storeList, because the axis label formatter takes the index modulo the
     * label count; both callers check this first. Bars are taken in list order, so sorting must
     * happen before this call.
     */
    public void setBarChartData() {

        final ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<String> dateValueList = new ArrayList<>();
        String xValue;
        float yValue;
        // The loop stops at index 5, so at most five stores are drawn. For example, eight stores
        // give bars at x = 0 to 4, and the labels come from the first five names.
        int countShow = 5;
        for (int i = 0; i < storeList.size(); i++) {
            if (countShow != i) {
                DataInfo dataInfo;
                dataInfo = storeList.get(i);
                xValue = dataInfo.getObjName();

                dateValueList.add(xValue);
                yValue = 0;
                if (type == 0) {
                    yValue = (float) storeList.get(i).getAmounts();
                } else if (type == 1) {
                    yValue = storeList.get(i).getQty();
                } else if (type == 2) {
                    yValue = (float) storeList.get(i).getProfit();
                }

                // The x position equals the list index, so bar i lines up with label
                // dateValueList.get(i) in the axis formatter below.
                entries.add(new BarEntry(i, yValue));
            } else {
                break;
            }
        }

        BarDataSet set;

        // After the first draw the existing data set is reused, and only its entries are swapped.
        // It keeps the color and form settings made in the else branch.
        if (mBarChart.getData() != null &&
                mBarChart.getData().getDataSetCount() > 0) {
            set = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            set.setValues(entries);
            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();
        } else {
            // This label is never shown, because initBarChart turns the legend off.
            set = new BarDataSet(entries, "Sinus Function");
            set.setColor(Color.parseColor("#9689FF"));
            set.setFormLineWidth(1f);
            set.setFormSize(15.f);
            set.setDrawValues(false);//不显示值标签

        }

        // A new BarData is built around the set on every call, so the width and value formatter
        // below are applied again each time.
        BarData data = new BarData(set);
        data.setValueTextSize(10f);
        data.setDrawValues(true);
        //设置条的宽度
        data.setBarWidth(0.2f);
        data.setValueFormatter(new IValueFormatter() {
            @Override
            //柱形值保留两位小数
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return ArithUtils.format4(2, value);
            }
        });

        XAxis xAxis = mBarChart.getXAxis();
        // Bars are 0.2 wide and centered on their x value, so the first bar spans -0.1 to 0.1. A
        // minimum of -0.3 leaves a gap before it instead of cutting it at 0.
        xAxis.setAxisMinimum(-0.3f);
        xAxis.setGranularity(1);
        // One label per bar, and together with granularity 1 this keeps labels on whole-number
        // positions.
        xAxis.setLabelCount(dateValueList.size());
        mBarChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Maps an axis position back to a store name. With five labels, positions 0 to 4
                // map to themselves, and a position such as 6 would wrap to index 1.
                int index = ((int) Math.abs(value)) % dateValueList.size();
                return dateValueList.get(index);
            }
        });

        // Up to three names are drawn level. From four upward they are tilted -45 degrees so
        // longer names do not overlap.
        if(dateValueList.size() <= 3){
            mBarChart.getXAxis().setLabelRotationAngle(0);//旋转
        }else{
            mBarChart.getXAxis().setLabelRotationAngle(-45);//旋转
        }
        // setData followed by invalidate makes the chart redraw now with the new entries and axis
        // settings.
        mBarChart.setData(data);
        mBarChart.invalidate();
    }

    public static void NotShowNoDataText(Chart mChart) {
        // Clears the data first, because the chart draws its no-data text only when it has no
        // data; invalidate then forces the redraw.
        mChart.clear();
        mChart.notifyDataSetChanged();
        mChart.setNoDataText("你还没有记录数据");
        mChart.setNoDataTextColor(Color.WHITE);
        mChart.invalidate();
    }



    /**
     * Refetch used after a dialog choice. It refills only storeList and productFullNameList,
     * leaving productNameList and firstAdapter as they are, so the first list keeps showing every
     * product while the model filter applies to the charts and the second list.
     */
    private class ProductsDataInfoTask2 extends AsyncTask<Integer, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private List<DataInfo> mListData;
        private String mResultMsg;

        public ProductsDataInfoTask2() {
            mListData = new ArrayList<>();
            loadingDialog = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the main thread before the request starts. Touching outside
            // it does not close it, so it stays up until onPostExecute dismisses it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                JSONObject obj1 = new JSONObject();
                // These static values are read on the background thread when the request is built,
                // so the query reflects their current contents at that time.
                obj1.put("queryDate", FragmentDataWatch.queryDate);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", MainActivity.gsdm);
                obj1.put("companyBiz", obj4);

                // A productBiz filter is added only when the task got an argument and a specific
                // model is chosen; null or "全部型号" sends the request unfiltered.
                if (params.length > 0) {
                    if (productName != null && !"全部型号".equals(productName)) {
                        JSONObject obj6 = new JSONObject();
                        obj6.put("productName", productName);
                        obj1.put("productBiz", obj6);
                    }
                }

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();

                // The request envelope carries the endpoint path in requrl, the query in
                // bizparams.data, and the caller identity and token in sysparams.
                jsonObject.put("requrl", "bi/reportBiSaleDetail");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // This call blocks, which is why it runs in doInBackground rather than on the main
                // thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success. Each element of returndata.data is
                // converted into a DataInfo through Gson and kept in mListData.
                if (resultCode == 200) {
                    JSONObject jsonObject1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject1.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        DataInfo dataInfo = GsonUtils.gsonToBean(obj.toString(), DataInfo.class);
                        mListData.add(dataInfo);
                    }
                    return true;
                } else {
                    // For any other code the server message is kept for the toast, and the method
                    // falls through to return false.
                    mResultMsg = json.getString("resultmsg");
                }

            } catch (Exception e) {
                // Any exception from the request, the JSON parsing or Gson leads to false with
                // mResultMsg still null. The shared lists are then left untouched and a generic
                // error toast is shown.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has been detached while the request ran.
            loadingDialog.dismiss();
            // Once the fragment is detached, getActivity and the views can no longer be used, so
            // results and errors are dropped.
            if (isAdded()) {
                if (b) {
                    DataInfo dataInfo;
                    String objType;
                    // The lists are cleared and refilled in place so the adapters see the new
                    // rows. Rows with any other objType, including "productName", are skipped.
                    storeList.clear();
                    productFullNameList.clear();
                    for (int i = 0; i < mListData.size(); i++) {
                        dataInfo = mListData.get(i);
                        objType = dataInfo.getObjType();
                        if ("company".equals(objType)) {
                            storeList.add(dataInfo);
                        } else if ("productFullName".equals(objType)) {
                            productFullNameList.add(dataInfo);
                        }
                    }

                    // Both lists are sorted with the current type before the charts are built,
                    // because the charts take their leading rows as the top entries.
                    Collections.sort(storeList, new Comparator<DataInfo>() {
                        @Override
                        public int compare(DataInfo o1, DataInfo o2) {
                            int a;
                            if (type == 1) {
                                a = compareData(o2.getQty(), o1.getQty());
                            } else if (type == 2) {
                                a = compareData(o2.getProfit(), o1.getProfit());
                            } else {
                                a = compareData(o2.getAmounts(), o1.getAmounts());
                            }
                            return a;
                        }
                    });

                    Collections.sort(productFullNameList, new Comparator<DataInfo>() {
                        @Override
                        public int compare(DataInfo o1, DataInfo o2) {
                            int a;
                            if (type == 1) {
                                a = compareData(o2.getQty(), o1.getQty());
                            } else if (type == 2) {
                                a = compareData(o2.getProfit(), o1.getProfit());
                            } else {
                                a = compareData(o2.getAmounts(), o1.getAmounts());
                            }
                            return a;
                        }
                    });

                    // An empty result clears the chart so it shows its no-data text instead of the
                    // previous bars.
                    if (storeList.isEmpty()) {
                        mBarChart.clear();
                    } else {
                        setBarChartData();
                    }

                    if (productFullNameList.isEmpty()) {
                        mPieChart.clear();
                    } else {
                        setPieChartData();
                    }
                    // setType must come before notifyDataSetChanged so the rows are redrawn with
                    // the current metric.
                    secondAdapter.setType(type);
                    secondAdapter.notifyDataSetChanged();
                } else {
                    // An empty message means the request failed with an exception, which gets a
                    // short generic toast. A server message is shown longer.
                    if(TextUtils.isEmpty(mResultMsg)){
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    }else{
                        BaseTools.showToast(getActivity(), mResultMsg,  Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Full refetch used on resume and on a search condition change. Unlike ProductsDataInfoTask2,
     * it also refills productNameList and refreshes firstAdapter.
     */
    private class ProductsDataInfoTask extends AsyncTask<Integer, Void, Boolean> {

        private LoadingDialog loadingDialog;
        private List<DataInfo> mListData;
        private String mResultMsg;

        public ProductsDataInfoTask() {
            mListData = new ArrayList<>();
            loadingDialog = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("queryDate", FragmentDataWatch.queryDate);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", MainActivity.gsdm);
                obj1.put("companyBiz", obj4);

                // Both callers run this task with no arguments, so this branch is skipped and the
                // full report is always requested unfiltered.
                if (params.length > 0) {
                    JSONObject obj6 = new JSONObject();
                    obj6.put("productName", productName);
                    obj1.put("productBiz", obj6);
                }

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiSaleDetail");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject jsonObject1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject1.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        DataInfo dataInfo = GsonUtils.gsonToBean(obj.toString(), DataInfo.class);
                        mListData.add(dataInfo);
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
        protected void onPostExecute(Boolean b) {
            loadingDialog.dismiss();
            if (isAdded()) {
                if (b) {
                    DataInfo dataInfo;
                    String objType;
                    storeList.clear();
                    // All three lists are cleared together, so rows from an earlier fetch never
                    // mix with the new result.
                    productNameList.clear();
                    productFullNameList.clear();
                    for (int i = 0; i < mListData.size(); i++) {
                        dataInfo = mListData.get(i);
                        objType = dataInfo.getObjType();
                        if ("company".equals(objType)) {
                            storeList.add(dataInfo);
                        } else if ("productName".equals(objType)) {
                            productNameList.add(dataInfo);
                        } else if ("productFullName".equals(objType)) {
                            productFullNameList.add(dataInfo);
                        }
                    }

                    Collections.sort(storeList, new Comparator<DataInfo>() {
                        @Override
                        public int compare(DataInfo o1, DataInfo o2) {
                            int a;
                            if (type == 1) {
                                a = compareData(o2.getQty(), o1.getQty());
                            } else if (type == 2) {
                                a = compareData(o2.getProfit(), o1.getProfit());
                            } else {
                                a = compareData(o2.getAmounts(), o1.getAmounts());
                            }
                            return a;
                        }
                    });

                    Collections.sort(productNameList, new Comparator<DataInfo>() {
                        @Override
                        public int compare(DataInfo o1, DataInfo o2) {
                            int a;
                            if (type == 1) {
                                a = compareData(o2.getQty(), o1.getQty());
                            } else if (type == 2) {
                                a = compareData(o2.getProfit(), o1.getProfit());
                            } else {
                                a = compareData(o2.getAmounts(), o1.getAmounts());
                            }
                            return a;
                        }
                    });


                    Collections.sort(productFullNameList, new Comparator<DataInfo>() {
                        @Override
                        public int compare(DataInfo o1, DataInfo o2) {
                            int a;
                            if (type == 1) {
                                a = compareData(o2.getQty(), o1.getQty());
                            } else if (type == 2) {
                                a = compareData(o2.getProfit(), o1.getProfit());
                            } else {
                                a = compareData(o2.getAmounts(), o1.getAmounts());
                            }
                            return a;
                        }
                    });

                    if (storeList.isEmpty()) {
                        mBarChart.clear();
                    } else {
                        setBarChartData();
                    }

                    if (productFullNameList.isEmpty()) {
                        mPieChart.clear();
                    } else {
                        setPieChartData();
                    }
                    // Both adapters get the current type before being refreshed, so every list and
                    // both charts show the same metric.
                    firstAdapter.setType(type);
                    firstAdapter.notifyDataSetChanged();
                    secondAdapter.setType(type);
                    secondAdapter.notifyDataSetChanged();
                } else {
                    if(TextUtils.isEmpty(mResultMsg)){
                        BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                    }else{
                        BaseTools.showToast(getActivity(), mResultMsg,  Toast.LENGTH_LONG);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
