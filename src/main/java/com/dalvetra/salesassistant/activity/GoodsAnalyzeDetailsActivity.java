/*
 * Shows a trend line chart of one product group's daily sales for the screen that launched it.
 * onCreate reads the filter and summary values from the Intent, fills the header texts, sets up
 * the chart, then starts GoodsAnalyze2Task. The task builds a nested JSON request from those
 * fields on a background thread and posts it. It parses each returned element into GoodsAnalyze
 * and hands the last parsed one to setData on the UI thread. setData turns that object's day list
 * into chart entries indexed 0..n-1, and x-axis labels and marker text are looked up by those same
 * indices.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.dalvetra.salesassistant.domain.GoodsAnalyze;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomXValueFormatter;
import com.dalvetra.salesassistant.widget.LineChartInViewPager;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.MyMarkerView;
import com.dalvetra.salesassistant.widget.NewMarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are filled once in onCreate from Intent extras and then read by both setData and the
 * background task, so they must be set before the task is executed.
 */
public class GoodsAnalyzeDetailsActivity extends BaseActivity {
    private LineChartInViewPager mLineChart;
    /**
     * Metric selector from the "type" extra: 1 plots quantity, any other value plots amount1, and
     * 2 and 3 only change the labels and prefix text; -1 when the extra is absent.
     */
    private int type;
    /**
     * Passed through to the request body unchanged.
     */
    private String saleType;
    private String companyCode;
    private String dateStart;
    private String dateEnd;
    private int groupTypeIndex;// 分类类型下标
    private String groupTypeName; //分类名

    /**
     * The task appends the day lists of every returned element here, while setData and its marker
     * read the list of the single object passed to it.
     */
    private List<GoodsAnalyze.DaySaleBean> daySales = new ArrayList<>();

    /**
     * Header shows the totals passed in the Intent, so they are not recomputed from the chart
     * data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_analyze2);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        tv_title.setText("商品销量分析-趋势");

        TextView tv_name = (TextView) findViewById(R.id.goods_analyze2_tv_name);
        TextView tv_desc = (TextView) findViewById(R.id.goods_analyze2_tv_desc);
        TextView tv_value = (TextView) findViewById(R.id.goods_analyze2_tv_value);
        TextView tv_legend = (TextView) findViewById(R.id.goods_analyze2_tv_legend); //曲线标识
        mLineChart = (LineChartInViewPager) findViewById(R.id.goods_analyze2_lc);

        Intent intent = getIntent();
        companyCode = intent.getStringExtra("companyCode");
        dateStart = intent.getStringExtra("dateStart");
        dateEnd = intent.getStringExtra("dateEnd");
        // Defaults to 1, which the task maps to the "category" group type.
        groupTypeIndex = intent.getIntExtra("groupTypeIndex", 1);
        groupTypeName = intent.getStringExtra("groupTypeName");

        String name = intent.getStringExtra("name");
        double amount1 = intent.getDoubleExtra("amount1", 0);
        double qty = intent.getDoubleExtra("qty", 0);

        type = intent.getIntExtra("type", -1);
        saleType = intent.getStringExtra("saleType");


        tv_name.setText(name);
        // For type 1 the quantity is shown without currency; for 2 and 3 amount1 is prefixed with
        // a yuan sign. Any other type, including the -1 default, leaves the value, description and
        // legend texts unset.
        if (type == 1) {
            tv_value.setText(ArithUtils.subZeroAndDot3(qty));
            tv_desc.setText(R.string.goods_sales_volume);
            tv_legend.setText(R.string.sales_volume);
        } else if (type == 2) {
            tv_value.setText("￥" + ArithUtils.format4(2, amount1));
            tv_desc.setText(R.string.goods_saleroom);
            tv_legend.setText(R.string.saleroom);
        } else if (type == 3) {
            tv_value.setText("￥" + ArithUtils.format4(2, amount1));
            tv_desc.setText(R.string.goods_profit);
            tv_legend.setText(R.string.profit);
        }

        // The chart must be configured before the task runs, because setData later only adjusts
        // axis labels and the marker and supplies data.
        initLineChart();

        GoodsAnalyze2Task task = new GoodsAnalyze2Task();
        task.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        }
    }

    /**
     * Configures the chart once; setData overrides the label count, rotation, formatter and marker
     * once data arrives.
     */
    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setNoDataText("暂无数据");

        // enable touch gestures
        mLineChart.setTouchEnabled(true);
        // enable scaling and dragging
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(true);

        // This marker is replaced by a NewMarkerView in setData, so it is only in place before
        // data loads.
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
        mv.setChartView(mLineChart); // For bounds control
        mLineChart.setMarker(mv);
        mLineChart.setDrawMarkers(true);

        // This later call turns scaling off, overriding the setScaleEnabled(true) above, while
        // drag and per-drag highlighting stay on.
        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setHighlightPerDragEnabled(true);

        mLineChart.setPinchZoom(true);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(true);//设置X轴竖线
        xAxis.setGridColor(ContextCompat.getColor(this, R.color.common_background_white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Ten labels only until setData sets the count to the number of days.
        xAxis.setLabelCount(10, false);
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(7);
        // Entries start at x = 0 and granularity 1 keeps labels on whole indices, which match
        // positions in the label list.
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);//设置y轴横线
        leftAxis.setDrawZeroLine(false);
        leftAxis.setSpaceTop(10);
        leftAxis.setSpaceBottom(0);
        leftAxis.setDrawLimitLinesBehindData(true);

        mLineChart.getAxisRight().setEnabled(false);

        // Animates the values up from the axis over two seconds whenever the chart is drawn after
        // this call.
        mLineChart.animateY(2000);
        mLineChart.getLegend().setEnabled(false); //隐藏曲线描述
    }


    /**
     * Entries are built by index, so the day at position i is plotted at x = i and labelled by
     * xAxisLabels[i].
     */
    private void setData(final GoodsAnalyze goodsAnalyze) {

        ArrayList<Entry> values = new ArrayList<Entry>();
        List<String> xAxisLabels = new ArrayList<>();

        // Uses the day list of the passed object only, not the activity field the task accumulates
        // into.
        final List<GoodsAnalyze.DaySaleBean> daySales = goodsAnalyze.getDaySale();
            for (int i = 0; i < daySales.size(); i++) {
                if (type == 1) {
                    values.add(new Entry(i, (float) daySales.get(i).getQty()));
                } else {
                    values.add(new Entry(i, (float) daySales.get(i).getAmount1()));
                }
                xAxisLabels.add(daySales.get(i).getName());
            }


        // Labels stay horizontal for up to five days and tilt -45 degrees beyond, e.g. 3 days
        // gives 0 and 8 days gives -45.
        if(xAxisLabels.size() <= 5){
            mLineChart.getXAxis().setLabelRotationAngle(0f);
        }else{
            mLineChart.getXAxis().setLabelRotationAngle(-45f);
        }

        // One label per day so each point gets its name.
        mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
        mLineChart.getXAxis().setValueFormatter(new CustomXValueFormatter(xAxisLabels));

        // Marker text is rebuilt on each highlight from the callback's x value rather than the
        // plotted value, so it can include the day name and formatted figure.
        final NewMarkerView mv = new NewMarkerView(GoodsAnalyzeDetailsActivity.this, R.layout.custom_marker_view);
        mv.setChartView(mLineChart); // For bounds control
        mv.setCallBack(new NewMarkerView.CallBack() {
            @Override
            public void onCallBack(float x, String value) {
                // Casting truncates the highlighted x to the day index, e.g. 2.0 gives 2 and
                // selects the third day.
                int i = (int) x;
                if (i >= 0 && i <= daySales.size()) {
                    String textTemp = xAxisLabels.get(i);
                    if (type == 1) {
                        textTemp += " 销量:" + ArithUtils.subZeroAndDot3(daySales.get(i).getQty());
                    } else if (type == 2) {
                        textTemp += " 销售额:" + ArithUtils.format4(2, daySales.get(i).getAmount1());
                    } else if (type == 3) {
                        textTemp += " 利润" + ArithUtils.format4(2, daySales.get(i).getAmount1());
                    }
                    mv.getTvContent().setText(textTemp);
                }
            }
        });
        mLineChart.setMarker(mv);

        // When the chart already holds a data set, only its values are replaced and the chart is
        // notified, keeping the existing styling; otherwise a new styled set is built.
        if (mLineChart.getData() != null &&
                mLineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            // Empty label because the legend is hidden in initLineChart.
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setDrawIcons(false);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(ContextCompat.getColor(this, R.color.blue_text_color));
            set1.setCircleColor(ContextCompat.getColor(this, R.color.blue_text_color));
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setValueTextColor(ContextCompat.getColor(this, R.color.text_color_hint));

            set1.setDrawFilled(false);

            set1.setFormLineWidth(1f);
            set1.setFormSize(15.f);
            // Horizontal bezier smooths the line between daily points.
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            if (Utils.getSDKInt() >= 18) {
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            // Point values are hidden on the line; figures appear only in the marker.
            data.setDrawValues(false);

            // set data
            mLineChart.setData(data);
        }
        // Redraws so the new data or updated values appear.
        mLineChart.invalidate();
    }

    /**
     * Runs the request off the UI thread; onPreExecute and onPostExecute run on the UI thread, so
     * the dialog and chart are only touched there.
     */
    private class GoodsAnalyze2Task extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        /**
         * Holds the last element parsed from the response array; stays null when the array is
         * empty or the request fails.
         */
        private GoodsAnalyze goodsAnalyze;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("dateStart", dateStart);
                dataObj.put("dateEnd", dateEnd);
                dataObj.put("type", type);
                // Fixed request options sent with every call.
                dataObj.put("topN", 5);
                dataObj.put("chartType", 2);
                dataObj.put("saleType", saleType);

                JSONObject companyObj = new JSONObject();
                companyObj.put("companyCode", companyCode);

                JSONObject productObj = new JSONObject();
                // The group index picks both the groupType string and the product field that
                // carries groupTypeName; index 3 sends it as both id and full name. Any index
                // outside 0 to 4 sends no groupType and an empty productBiz.
                if (groupTypeIndex == 0) {
                    dataObj.put("groupType", "brand");
                    productObj.put("productBrandId", groupTypeName);
                } else if (groupTypeIndex == 1) {
                    dataObj.put("groupType", "category");
                    productObj.put("productCategoryCode", groupTypeName);
                } else if (groupTypeIndex == 2) {
                    dataObj.put("groupType", "name");
                    productObj.put("productName", groupTypeName);
                } else if (groupTypeIndex == 3) {
                    dataObj.put("groupType", "fullName");
                    productObj.put("productId", groupTypeName);
                    productObj.put("productFullName", groupTypeName);
                }else if (groupTypeIndex == 4) {
                    dataObj.put("groupType", "TopLevelCategoryName");
                    productObj.put("productCategoryCode", groupTypeName);
                }
                dataObj.put("companyBiz", companyObj);
                dataObj.put("productBiz", productObj);

                // Session values are read from static fields of MainActivity at request time.
                JSONObject sysObj = new JSONObject();
                sysObj.put("gsdm", MainActivity.gsdm);
                sysObj.put("platform", "003");
                sysObj.put("token", MainActivity.token);
                sysObj.put("userid", MainActivity.userId);

                JSONObject bizObj = new JSONObject();
                bizObj.put("data", dataObj);

                // Envelope with the endpoint path plus business and system parameter objects,
                // serialised as one JSON string.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiAnalysis/wxReportProductSale");
                jsonObject.put("bizparams", bizObj);
                jsonObject.put("sysparams", sysObj);

                // A missing result code or a malformed body throws and is caught below, giving
                // false with no message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    JSONObject returnData = json.getJSONObject("returndata");
                    JSONArray jsonArray = returnData.getJSONArray("data");
                    // Empty data counts as success with goodsAnalyze still null, so no data is set
                    // and the chart keeps its no-data text.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        return true;
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Each element overwrites goodsAnalyze, so after the loop it refers to the
                        // last element.
                        goodsAnalyze = GsonUtils.gsonToBean(obj.toString(), GoodsAnalyze.class);
                        daySales.addAll(goodsAnalyze.getDaySale());
                    }
                    return true;
                } else {
                    // Stored so onPostExecute can show the server's own message; if the key is
                    // absent getString throws and the generic message is used.
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Exceptions are only printed; the result falls through to false.
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the UI thread, so dismissing the dialog and touching the chart here is allowed.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            if (success) {
                // Guards the empty-array success case, where nothing was parsed.
                if (goodsAnalyze != null) {
                    setData(goodsAnalyze);
                }
            } else {
                // With no server message, for example after an exception, a short generic error
                // toast is shown; a server message gets a long toast.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }

        }

        /**
         * Cancellation does nothing, so the loading dialog is not dismissed if the task is
         * cancelled.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
