/*
 * Shows one day's sales per store against a comparison date, as a grouped bar chart and a ranked
 * list. onCreate reads the date from the intent, builds the title, binds the list adapter to
 * storeList, styles the chart, then starts HomepageDataInfoTask. The task posts a JSON request off
 * the UI thread and parses each returned row into mListData. Its onPostExecute keeps the "company"
 * rows in storeList, sorts them by amount (highest first) and charts the first five. The adapter
 * and the chart both read storeList, so it must be filled and sorted before either is refreshed.
 */
package com.dalvetra.salesassistant.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DataStoreSeeMoreAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomListView;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataStoreSeeMoreActivity extends BaseActivity {

    /**
     * Date string taken from the intent's "title" extra; used both in the header text and as the
     * request's queryDate.
     */
    private String queryDate;

    /**
     * Raw rows parsed on the background thread in doInBackground, then read on the UI thread in
     * onPostExecute.
     */
    private List<DataInfo> mListData = new ArrayList<>();

    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private List<DataInfo> storeList = new ArrayList<>();

    private BarChart mBarChart;

    private DataStoreSeeMoreAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_store_see_more);
        queryDate = getIntent().getStringExtra("title");

        // 标题
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        // 取消drawableRight
        tv_title.setCompoundDrawables(null, null, null, null);
        // The header joins the company name, the query date and its weekday, then "vs" with a
        // second date derived by FormatUtils and that date's weekday.
        String dayOfWeek = FormatUtils.dateToWeek(queryDate);
        String lastWeekDate = FormatUtils.getDayOfWeekInOneMonthRange(queryDate);
        String lastDayOfWeek = FormatUtils.dateToWeek(lastWeekDate);
        tv_title.setText(MainActivity.companyName + queryDate + "(" + dayOfWeek + ")" + "\n vs" + lastWeekDate + "("+ lastDayOfWeek +")");

        mBarChart = (BarChart) findViewById(R.id.store_see_more_bc);
        CustomListView storeListView = (CustomListView) findViewById(R.id.store_see_more_lv);
        // Bound before any data arrives, so the list stays empty until onPostExecute calls
        // notifyDataSetChanged.
        adapter = new DataStoreSeeMoreAdapter(this, storeList);
        storeListView.setAdapter(adapter);

        TextView tv_desc1 = (TextView) findViewById(R.id.common_little_title_tv_desc1);
        TextView tv_desc2 = (TextView) findViewById(R.id.common_little_title_tv_desc2);

        tv_desc1.setText("门店销售概览");
        tv_desc2.setText("门店排行概览");

        // 初始化直方图
        initBarChart();

        // Started after initBarChart so that the chart's styling is in place before
        // setBarChartData runs.
        new HomepageDataInfoTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            onBackPressed();
        }
    }

    // 初始化直方图
    private void initBarChart() {
        // 重置图表
        mBarChart.clear();

        // 不显示描述
        mBarChart.getDescription().setEnabled(false);
        // 数值显示在柱子上方
        mBarChart.setDrawValueAboveBar(true);
        // 是否能够触摸
        mBarChart.setTouchEnabled(true);
        // 是否能够拖拽
        mBarChart.setDragEnabled(false);
        // 是否能够缩放
        mBarChart.setScaleEnabled(false);
        // 能否同时在x，y轴上缩放
        mBarChart.setPinchZoom(false);
        // 是否展示阴影区域
        mBarChart.setDrawBarShadow(false);
        mBarChart.setDrawGridBackground(false);
        // 动画
        mBarChart.animateY(1500);

        // X轴
        XAxis xAxis = mBarChart.getXAxis();
        // 设置x坐标轴显示的位置
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // 是否设置x轴分割线，false则表没有
        xAxis.setDrawGridLines(false);
        // 不避免首尾标签被裁剪
        xAxis.setAvoidFirstLastClipping(false);
        // 设置X轴的字体颜色
        xAxis.setTextColor(getResources().getColor(R.color.text_color_hint));
        // 设置x轴字体距离x轴的距离
        xAxis.setXOffset(-4);
        // 设置y轴字体距离x轴的距离
        xAxis.setYOffset(0);
        // 以1为间隔显示x轴数据
        xAxis.setGranularity(1);

        // Y轴
        YAxis leftAxis = mBarChart.getAxisLeft();
        // 赋予数值
        leftAxis.setValueFormatter(new LargeValueFormatter());
        // 设置网格线是否显示
        leftAxis.setDrawGridLines(true);
        // 距离顶端的空间
        leftAxis.setSpaceTop(30);

        // 设置y轴文字颜色
        leftAxis.setTextColor(ContextCompat.getColor(this, R.color.black_text_color));
        // 设置y坐标右边偏移位置
        leftAxis.setYOffset(0);
        //  设置坐标轴最小值
        leftAxis.setAxisMinimum(0f);
        // 设置右y轴的最小值
        mBarChart.getAxisRight().setAxisMinimum(0f);
        // 设置右y轴是否可见
        mBarChart.getAxisRight().setEnabled(false);
        // 设置左y轴是否可见
        mBarChart.getAxisLeft().setEnabled(true);
        // 不绘制边框
        mBarChart.setDrawBorders(false);

        // 解释内容
        Legend legend = mBarChart.getLegend();
        legend.setEnabled(false);
    }


    /**
     * Builds two grouped series from storeList, preAmounts in yellow and amounts in blue, using
     * each store's list index as its x value. If the chart already holds datasets, the values are
     * swapped into the datasets at index 0 and 1. Either way both sets are wrapped in a new
     * BarData.
     */
    public void setBarChartData() {
        final ArrayList<BarEntry> preAmountEntries = new ArrayList<BarEntry>();
        final ArrayList<BarEntry> amountEntries = new ArrayList<BarEntry>();
        // x轴的标记值
        final List<String> xValues = new ArrayList<String>();

        int maxCount = 5;
        // 最多取前5个门店
        for (int i = 0; i < storeList.size(); i++) {
            // storeList is already sorted by amounts, highest first, so these are the five
            // top-selling stores; a shorter list is charted in full.
            if (i < maxCount) {
                preAmountEntries.add(new BarEntry(i, (float) storeList.get(i).getPreAmounts()));
                amountEntries.add(new BarEntry(i, (float) storeList.get(i).getAmounts()));
                xValues.add(storeList.get(i).getObjName());
            }
        }

        BarDataSet set1;
        BarDataSet set2;

        // The reuse branch expects the chart to hold two datasets, as the else branch creates on a
        // previous call.
        if (mBarChart.getData() != null &&
                mBarChart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            set2 = (BarDataSet) mBarChart.getData().getDataSetByIndex(1);
            set1.setValues(preAmountEntries);
            set2.setValues(amountEntries);
            mBarChart.getData().notifyDataChanged();
            mBarChart.notifyDataSetChanged();
        } else {
            // create 2 DataSets
            set1 = new BarDataSet(preAmountEntries, "Sinus Function");
            // 设置颜色
            set1.setColor(Color.parseColor("#FCC33C"));

            set2 = new BarDataSet(amountEntries, "Sinus Function2");
            set2.setColor(Color.parseColor("#417AFD"));
        }
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);
        dataSets.add(set2);

        BarData data = new BarData(dataSets);
        data.setValueTextSize(10f);
        data.setDrawValues(true);

        // 开始计算柱形宽度，柱间距离
        float groupSpace = 0.3f;
        float barSpace = 0f;
        // With two sets, barWidth = (1 - 0.3) / 2 = 0.35. Two bars plus the 0.3 group space fill
        // exactly one x unit, so group i sits on the span [i, i+1).
        float barWidth = (1f - groupSpace) / dataSets.size();

        data.setBarWidth(barWidth);
        // groupBars starts at x 0, which matches the axis minimum of 0 and the maximum of
        // xValues.size(). With centered labels each name falls at i + 0.5.
        data.groupBars(0f, groupSpace, barSpace);

        // 拿到X轴对象
        XAxis xAxis = mBarChart.getXAxis();
        // 设置x轴线起点坐标
        xAxis.setAxisMinimum(0f);
        // 设置x轴线最大值
        xAxis.setAxisMaximum(xValues.size());
        // 设置x轴线在中间显示
        xAxis.setCenterAxisLabels(true);

        // 改写x轴数据格式
        mBarChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {

            // A centered label value such as 1.5 casts to index 1. Math.abs and the modulo keep
            // any value inside the list: with 3 names, a value of 4 maps to index 1. xValues is
            // never empty here, because the caller skips this method when storeList is empty.
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return xValues.get((int) Math.abs(value) % xValues.size());
            }
        });
        // 设置文字旋转
        if (xValues.size() <= 3) {
            // Three or fewer store names stay horizontal; four or five are tilted to -45 degrees
            // so they do not overlap.
            mBarChart.getXAxis().setLabelRotationAngle(0);
        } else {
            mBarChart.getXAxis().setLabelRotationAngle(-45);
        }

        // 设置显示数据
        mBarChart.setData(data);
        // Forces a redraw so the new data and axis settings show at once.
        mBarChart.invalidate();
    }


    // 门店概览
    private class HomepageDataInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the server answers with a resultcode other than 200. It stays null after
         * an exception, which selects the generic error toast.
         */
        private String mResultMsg;

        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be closed by touching outside it; onPostExecute dismisses it on
            // both success and failure.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request body nests data (queryDate, reportCode, companyBiz.companyCode) under
            // bizparams, and session fields (gsdm, platform, token, userid) under sysparams,
            // beside the requrl path.
            try {
                // 拼数据
                JSONObject dataObj = new JSONObject();
                dataObj.put("queryDate", queryDate);
                dataObj.put("reportCode", "FromAndroid");

                JSONObject companyBizObj = new JSONObject();
                companyBizObj.put("companyCode", MainActivity.gsdm);

                dataObj.put("companyBiz", companyBizObj);

                // 拼sysParams

                JSONObject sysParamsObj = new JSONObject();
                sysParamsObj.put("gsdm", MainActivity.gsdm);
                sysParamsObj.put("platform", "003");
                sysParamsObj.put("token", MainActivity.token);
                sysParamsObj.put("userid", MainActivity.userId);

                // 拼bizParams

                JSONObject bizParamsObj = new JSONObject();
                bizParamsObj.put("data", dataObj);

                // 拼总JSON
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiSale");
                jsonObject.put("bizparams", bizParamsObj);
                jsonObject.put("sysparams", sysParamsObj);

                // 将url和params传给OkHttp请求
                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only code 200 is parsed, as returndata.data, one DataInfo per array element.
                if (resultCode == 200) {
                    JSONObject returnDataObj = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnDataObj.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        DataInfo dataInfo = GsonUtils.gsonToBean(obj.toString(), DataInfo.class);
                        mListData.add(dataInfo);
                    }
                    return true;
                } else {
                    // Any other code returns false along with the server's resultmsg.
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                // Network, JSON or Gson failures all end here and fall through to return false.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the dialog, the list and the chart can be touched
            // directly.
            loadingDialog.dismiss();
            // isLoading is inherited from BaseActivity and is reset whatever the outcome.
            isLoading = false;
            if (result) {
                List<DataInfo> totalList = new ArrayList<>();
                // Rows are split by objType: "total" rows go to totalList, "company" rows to
                // storeList, and any other type is dropped.
                storeList.clear();
                for (int i = 0; i < mListData.size(); i++) {
                    DataInfo dataInfo = mListData.get(i);
                    String objType = dataInfo.getObjType();
                    if ("total".equals(objType)) {
                        totalList.add(dataInfo);
                    } else if ("company".equals(objType)) {
                        storeList.add(dataInfo);
                    }
                }

                // 按销售额降序排列
                Collections.sort(storeList, new Comparator<DataInfo>() {
                    // Descending order by amounts: if o1 is larger it returns -1 and sorts first,
                    // so stores at 500 and 300 end up as 500, 300.
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        if (o2.getAmounts() < o1.getAmounts()) {
                            return -1;
                        } else if (o2.getAmounts() == o1.getAmounts()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });

                // With no stores the chart is cleared instead of charted. Otherwise the label
                // formatter would take a modulo of zero.
                if (storeList.isEmpty()) {
                    mBarChart.clear();
                } else {
                    setBarChartData();
                }
                // Refreshes the ranked list from the now sorted storeList.
                adapter.notifyDataSetChanged();
            } else {
                // A server message is shown as a long toast; with no message, a generic short
                // error toast is shown.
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
