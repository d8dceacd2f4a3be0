/*
 * Shows a goods sales report for one measure (quantity, sales amount or profit, chosen by the type
 * argument) as a header total, a pie chart and a list, with the data fetched by an AsyncTask.
 * Filters start from MainActivity statics and the current month, are refreshed from the host
 * GoodsAnalyzeActivity in lazyLoad, or are replaced wholesale by conditionSearch. A grouping
 * picked in SingleChoiceDialog comes back as a ChoiceEvent over EventBus. Each reload path empties
 * the shared list, notifies the adapter and starts a new GoodsAnalyzeTask, which refills the list
 * and redraws the chart and total on the main thread. Tapping a row opens a details screen with
 * the current filters, or a separate screen for the merged "其他" row.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dalvetra.salesassistant.activity.GoodsAnalyzeActivity;
import com.dalvetra.salesassistant.activity.GoodsAnalyzeDetailsActivity;
import com.dalvetra.salesassistant.activity.GoodsAnalyzeOthersActivity;
import com.dalvetra.salesassistant.adapter.GoodsAnalyzeAdapter;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.GoodsAnalyze;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be attached to a GoodsAnalyzeActivity, because lazyLoad and onItemClick read its public
 * filter fields; onAttach throws for any other host.
 */
public class FragmentGoodsAnalyze extends FragmentMyLazy implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private GoodsAnalyzeActivity activity;
    private GoodsAnalyzeAdapter adapter;

    /**
     * Measure selector: 1 quantity, 2 sales amount, 3 profit. It picks the labels, the request's
     * type field, the total's format and which product value feeds the chart.
     */
    private int type;
    private String companyId;
    private String companyName;
    private String companyCode;
    private String saleType;
    private String dateStart, dateEnd;
    /**
     * Set once a view exists, so lazyLoad and conditionSearch do nothing before the widgets they
     * update are bound.
     */
    private boolean isPrepared;
    /**
     * Becomes true after the first successful load that returns data, and from then on lazyLoad
     * empties the list before reloading.
     */
    private boolean mHasLoadedOnce;
    /**
     * Index of the chosen grouping, 0 (brand) by default; 0 to 4 map to the request's groupType
     * values brand, category, name, fullName and TopLevelCategoryName.
     */
    private int groupTypeIndex;

    private TextView tv_total;
    private TextView tv_title1;
    private ListView lv_analyze;
    private PieChart mPieChart;
    /**
     * Shared with the adapter and only cleared and refilled in place, never reassigned, so the
     * adapter always sees the same list object.
     */
    private List<GoodsAnalyze.ProductSaleBean> listProductSaleBean = new ArrayList<>();

    public FragmentGoodsAnalyze() {
        // Required empty public constructor
    }

    /**
     * onCreate reads ARG_PARAM1 back as the measure type. Both Integer arguments are unboxed by
     * putInt, so passing null throws NullPointerException.
     */
    public static FragmentGoodsAnalyze newInstance(Integer param1, Integer param2) {
        FragmentGoodsAnalyze fragment = new FragmentGoodsAnalyze();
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
            // Falls back to 1 (quantity) when the key is absent. Without arguments, type stays 0
            // and none of the type branches apply.
            type = getArguments().getInt(ARG_PARAM1, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls and first detached from its old
        // parent, since a view with a parent cannot be added to another one. initView therefore
        // runs only on the first inflation, so listeners and chart setup are not repeated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_goods_analyze, container, false);
            initView(view);
        }
        // Marked prepared before lazyLoad so that a fragment already visible loads straight away.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    public void initView(View view) {
        TextView tv_total_desc = (TextView) view.findViewById(R.id.goods_analyze_tv_total_desc);
        tv_total = (TextView) view.findViewById(R.id.goods_analyze_tv_total);
        tv_title1 = (TextView) view.findViewById(R.id.goods_analyze_tv_title1);
        TextView tv_title2 = (TextView) view.findViewById(R.id.goods_analyze_tv_title2);
        TextView tv_toggle = (TextView) view.findViewById(R.id.goods_analyze_tv_toggle);
        lv_analyze = (ListView) view.findViewById(R.id.goods_analyze_lv);
        mPieChart = (PieChart) view.findViewById(R.id.goods_analyze_pc);

        // A type outside 1 to 3 leaves the layout's default label texts.
        if (type == 1) {
            tv_total_desc.setText(R.string.goods_sales_volume);
            tv_title2.setText(R.string.sales_volume);
        } else if (type == 2) {
            tv_total_desc.setText(R.string.goods_saleroom);
            tv_title2.setText(R.string.saleroom);
        } else if (type == 3) {
            tv_total_desc.setText(R.string.goods_profit);
            tv_title2.setText(R.string.profit);
        }
        lv_analyze.setOnItemClickListener(this);

        // Initial filters run from the start of the current month to today. These fields must be
        // non-null before lazyLoad, which compares against them, and lazyLoad then replaces them
        // with the activity's values.
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");

        tv_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old ERP backends get four groupings; otherwise a fifth, top-level category, is
                // offered as index 4. The dialog preselects the current index, and the pick
                // returns through onSingleChoiceEvent.
                if (BaseTools.isOldErp()){
                    String[] group_types = {"按品牌", "按分类", "按型号", "按商品全称"};
                    SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(group_types, groupTypeIndex);
                    singleChoiceDialog.show(getFragmentManager(), "SingleChoiceDialog");
                }else {
                    String[] group_types = {"按品牌", "按分类", "按型号", "按商品全称", "按商品大类"};
                    SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(group_types, groupTypeIndex);
                    singleChoiceDialog.show(getFragmentManager(), "SingleChoiceDialog");
                }
            }
        });

        // Needs mPieChart, which is bound above.
        initPieChart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so choice events are only handled while the fragment
        // is started and it is never registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it updates views. It sets the first column's title, empties
     * the list and reloads; unlike lazyLoad it does not check isPrepared or isVisible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleChoiceEvent(ChoiceEvent event) {
        groupTypeIndex = event.getPosition();
        if (groupTypeIndex == 0) {
            tv_title1.setText("品牌");
        }else if (groupTypeIndex == 1) {
            tv_title1.setText("末级分类");
        }else if (groupTypeIndex == 2) {
            tv_title1.setText("型号");
        }else if (groupTypeIndex == 3) {
            tv_title1.setText("全称");
        }else if (groupTypeIndex == 4) {
            tv_title1.setText("大类");
        }
        // 列表数据清空,然后刷新
        if (adapter != null) {
            listProductSaleBean.clear();
            adapter.notifyDataSetChanged();
        }
        new GoodsAnalyzeTask().execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here keeps later reads of activity fields from hitting a wrong host type.
        if (!(context instanceof GoodsAnalyzeActivity)) {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
        activity = (GoodsAnalyzeActivity) context;
    }

    /**
     * Copies every filter from the host activity, so switching back to this page picks up changes
     * made elsewhere, then reloads.
     */
    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible){
            return;
        }
        // dateStart and dateEnd must already be non-null here; initView sets them before
        // isPrepared becomes true.
        if (!dateStart.equals(activity.dateStart)) {
            dateStart = activity.dateStart;
        }
        if (!dateEnd.equals(activity.dateEnd)) {
            dateEnd = activity.dateEnd;
        }
        companyId = activity.companyId;
        companyCode = activity.companyCode;
        companyName = activity.companyName;
        saleType = activity.saleType;
        // Before the first successful load there is nothing shown to clear.
        if (adapter != null && mHasLoadedOnce) {
            listProductSaleBean.clear();
            adapter.notifyDataSetChanged();
        }
        new GoodsAnalyzeTask().execute();
    }

    /**
     * Replaces all filters with the map's values; a missing key sets the field to null.
     */
    @Override
    public void conditionSearch(Map<String, String> value) {
        if (!isPrepared || !isVisible){
            return;
        }
        dateStart = value.get("dateStart");
        dateEnd = value.get("dateEnd");
        companyId = value.get("companyId");
        companyName = value.get("companyName");
        companyCode = value.get("companyCode");
        saleType = value.get("saleType");
        // 列表数据清空,然后刷新
        if (adapter != null) {
            listProductSaleBean.clear();
            adapter.notifyDataSetChanged();
        }
        new GoodsAnalyzeTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so the row position maps directly to
        // listProductSaleBean.
        GoodsAnalyze.ProductSaleBean product = (GoodsAnalyze.ProductSaleBean) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("companyId", companyId);
        it.putExtra("companyCode", companyCode);
        it.putExtra("companyName", companyName);
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("type", type);
        it.putExtra("qty", product.getQty());
        it.putExtra("amount1", product.getAmount1());
        it.putExtra("groupTypeIndex", groupTypeIndex);
        it.putExtra("name", product.getName());
        it.putExtra("saleType", saleType);
        it.putExtra("dateIndex", activity.dateIndex);
        // 按型号分组时传名称，其余分组传id
        if (groupTypeIndex == 0 || groupTypeIndex == 1 || groupTypeIndex == 3 || groupTypeIndex == 4) {
            it.putExtra("groupTypeName", product.getId());
        } else {
            it.putExtra("groupTypeName", product.getName());
        }
        // "其他" is the row that merges everything beyond the top 5 requested, so it opens its own
        // screen instead of the per-item details.
        if ("其他".equals(product.getName())) {
            it.setClass(getActivity(), GoodsAnalyzeOthersActivity.class);
        } else {
            it.setClass(getActivity(), GoodsAnalyzeDetailsActivity.class);
        }
        startActivity(it);
    }

    /**
     * Each execution sends one report request with the fragment's current filters and, on success,
     * replaces the contents of the shared list with the result on the main thread, so results do
     * not pile up across requests.
     */
    private class GoodsAnalyzeTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private GoodsAnalyze goodsAnalyze;
        private String mResultMsg;
        private List<GoodsAnalyze.ProductSaleBean> rows = new ArrayList<>();
        public GoodsAnalyzeTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable loading dialog, closed in onPostExecute whatever the result.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dateStart", dateStart);
                obj1.put("dateEnd", dateEnd);
                obj1.put("type", type); // 销售类型：1按数量统计、2按销售金额统计、3按毛利统计
                obj1.put("topN", 5); // 取TOP N条记录，其余合并为其他
                obj1.put("chartType", 1);
                // "全部" means no sale-type filter, so the key is left out of the request.
                if (!"全部".equals(saleType)) {
                    obj1.put("saleType", saleType);
                }

                // 按品牌1/按分类2/按型号3/按商品全称4/按商品大类5
                if (groupTypeIndex == 0) {
                    obj1.put("groupType", "brand");
                } else if (groupTypeIndex == 1) {
                    obj1.put("groupType", "category");
                } else if (groupTypeIndex == 2) {
                    obj1.put("groupType", "name");
                } else if (groupTypeIndex == 3) {
                    obj1.put("groupType", "fullName");
                } else if (groupTypeIndex == 4) {
                    obj1.put("groupType", "TopLevelCategoryName");
                }

                // The request envelope nests the report filters under bizparams.data and the
                // session values from MainActivity under sysparams, next to the target requrl.
                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", companyCode); // 指定的公司代码
                obj1.put("companyBiz", obj4);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportProductSale");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // Blocking network call, run off the main thread. Any exception from the call or
                // from parsing falls to the catch and returns false with mResultMsg unset, which
                // shows the generic error toast.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Any resultcode other than 200 keeps the server's message for the toast and
                // returns false.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    // An empty array still counts as success. goodsAnalyze stays null, so
                    // onPostExecute clears the chart and total to match the emptied list.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    // Rows from every array element are collected for the list. goodsAnalyze keeps
                    // only the last element, and its total and product list drive the chart and
                    // header.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        goodsAnalyze = GsonUtils.gsonToBean(obj.toString(), GoodsAnalyze.class);
                        rows.addAll(goodsAnalyze.getProductSale());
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
        protected void onPostExecute(final Boolean success) {
            // The dialog is closed before the isAdded check, so it never stays open after a late
            // result.
            loadingDialog.dismiss();
            // Clears the loading flag of the superclass so another load can start.
            FragmentGoodsAnalyze.this.isLoading = false;
            // 数据返回后如果界面被销毁
            if (!isAdded()){
                return;
            }
            if (success) {
                // Replacing instead of appending keeps repeated loads from duplicating rows.
                listProductSaleBean.clear();
                listProductSaleBean.addAll(rows);
                // goodsAnalyze is null only when the server returned an empty data array.
                if (goodsAnalyze != null) {
                    if (goodsAnalyze.getProductSale() == null || goodsAnalyze.getProductSale().size() == 0) {
                        mPieChart.clear();
                    } else {
                        setPieChartData(goodsAnalyze);
                    }
                    // Quantity is formatted with 0 and money values with 2 as the first argument,
                    // and money gets a ￥ prefix; for example 1234.5 in sales amount shows with two
                    // decimals after the sign.
                    if (type == 1) {
                        tv_total.setText("" + ArithUtils.format4(0, goodsAnalyze.getTotalSale()));
                    } else if (type == 2) {
                        tv_total.setText("￥" + ArithUtils.format4(2, goodsAnalyze.getTotalSale()));
                    } else if (type == 3) {
                        tv_total.setText("￥" + ArithUtils.format4(2, goodsAnalyze.getTotalSale()));
                    }

                    mHasLoadedOnce = true;
                    // The adapter is created once, on the first successful load, and bound to the
                    // shared list; later loads only notify it.
                    if (adapter == null) {
                        adapter = new GoodsAnalyzeAdapter(getActivity(), listProductSaleBean, type);
                        lv_analyze.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty result clears the chart and total, and the already emptied list is
                    // redrawn.
                    mPieChart.clear();
                    tv_total.setText("");
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // The server message is shown longer; with no message (exception path) a short
                // generic error is shown.
                if (TextUtils.isEmpty(mResultMsg)){
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                }else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * One-time chart setup. Percent values make each slice show its share of the total, and entry
     * labels are off, so names appear only in the legend below the chart.
     */
    private void initPieChart() {
        Description description = new Description();
        description.setText("");
        description.setTextColor(Color.RED);
        mPieChart.setDescription(description);  // 设置 描述内容
        mPieChart.setNoDataText("暂无数据");

        mPieChart.setDrawEntryLabels(false); // chart 绘制 标签开关（即环形 区域显示 内容）
        mPieChart.setUsePercentValues(true);  // 使用百分比显示
        mPieChart.setExtraOffsets(5, 5, 5, 5); // 饼状图距离 上下左右的偏移量

        mPieChart.setDrawHoleEnabled(false); // 绘制 饼状图 中间的圆
        mPieChart.setHoleColor(Color.WHITE); // 中间圆的颜色

        mPieChart.setTransparentCircleColor(Color.YELLOW); //设置 圆环 透明圆 的颜色
        mPieChart.setTransparentCircleAlpha(110); // 设置 透明度
        mPieChart.setTransparentCircleRadius(61f); // 设置 透明圆 的半径

        mPieChart.setHoleRadius(60f); //饼状图 中间的圆的半径
        mPieChart.setDrawCenterText(true);  // 绘制 中间的圆 内的字体内容

        mPieChart.setRotationAngle(20); // 设置 起始角度
        mPieChart.setRotationEnabled(true); // 设置 是否可以 手动旋转饼图

        mPieChart.setOnChartValueSelectedListener(null);  // 设置 外部点击监听

        Legend l = mPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setWordWrapEnabled(true);     // 设置 legend 换行
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER); //设置 水平方向 居中
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL); // 图例横向排列
        l.setForm(Legend.LegendForm.CIRCLE); // 图例形状
        l.setDrawInside(false); // 设置 是否绘制在图表里面

        // The animation starts during setup, before any data is set.
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad); // 设置 y轴 的动画效果
    }

    /**
     * Builds one slice per product: quantity when type is 1, otherwise amount1 for both sales
     * amount and profit.
     */
    private void setPieChartData(GoodsAnalyze goodsAnalyze) {
        ArrayList<PieEntry> yVals1 = new ArrayList<>();
        List<GoodsAnalyze.ProductSaleBean> companySales = goodsAnalyze.getProductSale();
        for (int i = 0; i < companySales.size(); i++) {
            float num;
            if (type == 1) {
                num = (float) companySales.get(i).getQty();
            } else {
                num = (float) companySales.get(i).getAmount1();
            }
            // Negative values are clamped because a pie cannot show negative shares; a product
            // with profit -120 gets a zero-size slice but keeps its legend entry.
            if (num < 0) {
                num = 0;
            }
            yVals1.add(new PieEntry(num, companySales.get(i).getName()));
        }
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);  // 设置 两个相邻饼状图的 空白的宽度
        dataSet.setSelectionShift(5f); // 设置 饼状图当手指 点击时，饼状图 突出的 宽度
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE); // 标签绘制在饼图外面
        dataSet.setValueTextColor(Color.TRANSPARENT); //设置 饼头上 百分比 以及文字的颜色

        // Colors from four templates plus holo blue are joined in order, so the first slices take
        // the first template's colors.
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors); // 设置 饼图块的 颜色

        dataSet.setValueLinePart1OffsetPercentage(88f); // 设置 连接线 进入饼图前的线的长度（占半径长度的百分比）
        dataSet.setValueLinePart1Length(.6f); // 第一段连接线相对于饼图半径的长度
        dataSet.setValueLineVariableLength(true); // 设置 连接线的长度 是否是动态改变的
        dataSet.setValueLineColor(Color.RED); // 设置 连接线的 颜色
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE); // 将 连接线绘制在图表的外面

        PieData dt = new PieData(dataSet);
        dt.setValueFormatter(new PercentFormatter());
        dt.setValueTextSize(11f);
        // PieData applies this color to all of its data sets, so it replaces the transparent value
        // color set on dataSet above.
        dt.setValueTextColor(Color.BLACK);
        mPieChart.setData(dt);
        // Clears any highlight left from the previous data, whose selected index may not exist in
        // the new set.
        mPieChart.highlightValues(null); // 清除选中高亮
        mPieChart.invalidate(); // 刷新 饼图
    }
}
