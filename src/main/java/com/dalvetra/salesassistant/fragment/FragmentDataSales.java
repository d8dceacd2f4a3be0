/*
 * Loads product sales figures from a remote report service and shows them as a pie chart of amount
 * shares plus two ranked lists. A fetch starts on resume when MainActivity.isDataWatch is set, and
 * on every conditionSearch. HomepageDataInfoTask posts a JSON request built from
 * FragmentDataWatch.queryDate and session fields on MainActivity, then parses the reply off the UI
 * thread. On the UI thread it sorts the rows by objType into saleTypeList and storeList, redraws
 * the chart and notifies both adapters. The view setup in initView must have run first, because
 * the task's result handler uses mPieChart and both adapters.
 */
package com.dalvetra.salesassistant.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DataSalesFirstAdapter;
import com.dalvetra.salesassistant.adapter.DataSalesSecondAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页--数据观察--商品销售
 */
public class FragmentDataSales extends LazyLoadBaseFragment {
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle; onCreate reads
     * them back with the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View view;
    private LayoutInflater mInflater;
    private DataSalesFirstAdapter firstAdapter;
    private DataSalesSecondAdapter secondAdapter;
    /**
     * Holds both "saleType" and "total" rows. It is the source for the first adapter and for the
     * pie slices, and is cleared and refilled in place rather than replaced.
     */
    private List<DataInfo> saleTypeList = new ArrayList<>();
    /**
     * Holds the "company" rows shown by the second adapter. Like saleTypeList, it is refilled in
     * place on each successful fetch.
     */
    private List<DataInfo> storeList = new ArrayList<>();
    private PieChart mPieChart;

    /**
     * Putting the values in the arguments bundle, not in fields, lets the framework restore them
     * when it recreates the fragment.
     */
    public static FragmentDataSales newInstance(String param1, String param2) {
        FragmentDataSales fragment = new FragmentDataSales();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so state must come
     * through arguments.
     */
    public FragmentDataSales() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    protected int getLayoutRes() {
        return  R.layout.fragment_data_sales;
    }

    /**
     * Saves the root view and inflater into fields before calling the private initView(), which
     * reads both.
     */
    @Override
    protected void initView(View rootView, LayoutInflater inflater) {
        view = rootView;
        mInflater = inflater;
        initView();
    }

    /**
     * Each qualifying resume starts a new task, so every resume triggers its own request and
     * loading dialog.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (MainActivity.isDataWatch) {
            new HomepageDataInfoTask().execute();
        }
    }

    /**
     * The request takes its date from FragmentDataWatch.queryDate inside doInBackground, so this
     * call just starts a fresh fetch.
     */
    @Override
    public void conditionSearch(Map<String, String> value) {
        new HomepageDataInfoTask().execute();
    }

    private void initView() {
        //三合一
        ListView lv_first = (ListView) view.findViewById(R.id.data_sales_lv1);
        //第二合一
        ListView lv_second = (ListView) view.findViewById(R.id.data_sales_lv2);
        //饼状图
        mPieChart = (PieChart) view.findViewById(R.id.data_sales_pc);
        // Headers are added before setAdapter, the order older ListView versions require.
        View threeTitleHeader = mInflater.inflate(R.layout.header_data_sales_three_title, null);
        lv_first.addHeaderView(threeTitleHeader);
        firstAdapter = new DataSalesFirstAdapter(getActivity(), saleTypeList);
        lv_first.setAdapter(firstAdapter);

        View fourTitleHeader = mInflater.inflate(R.layout.header_data_sales_four_title, null);
        lv_second.addHeaderView(fourTitleHeader);
        secondAdapter = new DataSalesSecondAdapter(getActivity(), storeList, 10);
        lv_second.setAdapter(secondAdapter);
        initPieChart();
    }

    /**
     * Chart styling is set once here; data arrives later through setPieChartData or is removed
     * with clear(). With percent values on, amounts of 300 and 100 show as 75% and 25%. A hole
     * radius of 60 inside a translucent circle of 61 leaves a thin yellow ring.
     */
    private void initPieChart() {
        //设置描述文本
        Description description = new Description();
        // An empty description text keeps the corner description label from showing text.
        description.setText("");
        description.setTextColor(Color.RED);
        mPieChart.setDescription(description);

        mPieChart.setNoDataText("暂无数据");         //没有数据时的文本描述
        mPieChart.setDrawEntryLabels(false);        //设置是否显示区块文本(不是pieChart右边的注释内容)
        mPieChart.setUsePercentValues(true);        //设置是否使用百分比
        mPieChart.setCenterText("金额占比");         //饼状图中间的文字
        mPieChart.setExtraOffsets(5, 5, 5, 5);      //饼状图距离边缘的间隙

        mPieChart.setDrawHoleEnabled(true);         //饼状图是否是空心
        mPieChart.setHoleColor(Color.WHITE);        //饼状图中间的颜色
        mPieChart.setTransparentCircleColor(Color.YELLOW);  //半透明圈
        mPieChart.setTransparentCircleAlpha(110);   //半透明圈透明度
        mPieChart.setTransparentCircleRadius(61f);  //半透明圈半径
        mPieChart.setHoleRadius(60f);               //饼状图中间空洞的大小

        mPieChart.setDrawCenterText(true);
        mPieChart.setRotationAngle(20);             //饼状图初始角度
        mPieChart.setRotationEnabled(true);         //设置饼状图是否可以手动旋转
        mPieChart.setOnChartValueSelectedListener(null);    //设置饼状图选择监听器
        //设置描述文本位置和排列方向
        Legend l = mPieChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setWordWrapEnabled(true);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setForm(Legend.LegendForm.CIRCLE);        //类型
        l.setDrawInside(false);

        // This first animation runs while the chart has no data; setPieChartData animates again
        // once entries exist.
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * Turns saleTypeList into slices, skipping "total" rows and clamping negative amounts to 0.
     * For example, amounts 300, -50 and 100 become slices 300, 0 and 100, which show as 75%, 0%
     * and 25%. It runs before onPostExecute sorts the list, so slice order follows the server's
     * row order.
     */
    private void setPieChartData() {
        ArrayList<PieEntry> yVals1 = new ArrayList<>();
        List<DataInfo> companySales = new ArrayList<>();
        //数据，由于总额是不需要的，所以作单独处理
        for (DataInfo dataInfo : saleTypeList) {
            if (!"total".equals(dataInfo.getObjType()))
                companySales.add(dataInfo);
        }
        for (int i = 0; i < companySales.size(); i++) {
            float num = (float) companySales.get(i).getAmounts();
            if (num < 0) num = 0;
            yVals1.add(new PieEntry(num, companySales.get(i).getObjName()));
        }
        // With entry labels off on the chart, each slice's objName appears only in the legend; the
        // empty dataset label adds no legend text of its own.
        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);          //设置饼状图区块之间的间隙距离
        dataSet.setSelectionShift(5f);      //选中区块时的放大距离
        //xvalue是否显示在区块内
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        // The PieData.setValueTextColor call below applies to all datasets afterwards, so the
        // percentages end up drawn in black.
        dataSet.setValueTextColor(Color.TRANSPARENT);
        //区块设置颜色
        ArrayList<Integer> colors = new ArrayList<>();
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
        dataSet.setValueLinePart1OffsetPercentage(80f);
        dataSet.setValueLinePart1Length(0.3f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setValueLineVariableLength(true);   //设置是否变长
        dataSet.setValueLineColor(Color.RED);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);//Y轴上数值的位置

        PieData data = new PieData(dataSet);
        // PercentFormatter appends "%" to values the chart has already turned into percentages
        // because setUsePercentValues is on.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);

        mPieChart.setData(data);
        //undo all highlights
        mPieChart.highlightValues(null);
        //刷新饼状图
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    //set pie center's text
    private SpannableString generateCenterSpannableText(String totalStr) {
        // The span ranges are fixed indices into this literal: 0 to 5 covers the number plus the
        // newline, and the last 6 characters cover the label. Changing the text means recomputing
        // both ranges. AbsoluteSizeSpan(int) sizes are in pixels.
        SpannableString s = new SpannableString("5000\n今日订单总数");
        s.setSpan(new AbsoluteSizeSpan(63), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new AbsoluteSizeSpan(41), s.length() - 6, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Collects parsed rows in its own mListData on the background thread. Only onPostExecute, on
     * the UI thread, copies them into the fragment's lists, so the adapters' lists are never
     * changed off the UI thread.
     */
    private class HomepageDataInfoTask extends AsyncTask<Void, Void, Boolean> {
        private String mResultMsg;
        private List<DataInfo> mListData = new ArrayList<>();
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be closed by tapping outside it. It requires getActivity() to be
            // non-null when the task starts.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("queryDate", FragmentDataWatch.queryDate);
                data.put("reportCode", "FromAndroid");
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiSale");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    //返回数据成功
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // Each array element is turned back into a string and mapped to DataInfo
                        // by Gson.
                        DataInfo dataInfo = GsonUtils.gsonToBean(item.toString(), DataInfo.class);
                        mListData.add(dataInfo);
                    }
                    // An empty data array still counts as success; the lists are then emptied and
                    // the chart is cleared.
                    return true;
                } else
                    mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            //一些相关的取消
            loadingDialog.dismiss();
            // Once detached, the fragment has no activity for toasts, so nothing else runs.
            if (!FragmentDataSales.this.isAdded()) return;
            if (success) {
                //获取数据成功
                storeList.clear();
                saleTypeList.clear();
                // Rows whose objType is neither "saleType", "total" nor "company" are dropped.
                for (int i=0; i<mListData.size(); i++) {
                    DataInfo dataInfo = mListData.get(i);
                    String objType = dataInfo.getObjType();
                    if ("saleType".equals(objType) || "total".equals(objType))
                        saleTypeList.add(dataInfo);
                    else if ("company".equals(objType))
                        storeList.add(dataInfo);
                }
                // An empty list makes the chart show its "no data" text. If the only rows are
                // "total" ones, setPieChartData still runs but produces zero slices.
                if (saleTypeList.isEmpty())
                    mPieChart.clear();
                else setPieChartData();

                //排序
                Collections.sort(saleTypeList, new Comparator<DataInfo>() {
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        // Sorts in descending order by amount; for amounts 100 and 300, the 300
                        // row comes first. "total" rows are sorted along with the rest.
                        return Double.valueOf(o2.getAmounts()).compareTo(o1.getAmounts());
                    }
                });
                firstAdapter.notifyDataSetChanged();

                //排序
                Collections.sort(storeList, new Comparator<DataInfo>() {
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        // Sorts in descending order by quantity. Integer.compareTo avoids the
                        // overflow that subtracting two quantities could cause.
                        return Integer.valueOf(o2.getQty()).compareTo(o1.getQty());
                    }
                });
                secondAdapter.notifyDataSetChanged();
            } else {
                // A short generic toast appears when there is no server message; the server's
                // resultmsg is shown as a long toast.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                else BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
