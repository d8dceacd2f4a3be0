/*
 * Shows a detail screen for one query date: a line chart of sales per time segment for the current
 * period against a previous period, a total sales figure with its rate, and a grid of the
 * categories passed in by the caller. initView reads the date and category list from the launching
 * Intent, builds the title, takes the second category as the starting filter, sets up the chart
 * and starts HomepageDataInfoTask. That task posts a JSON request in the background. Back on the
 * main thread it splits the returned rows into total rows and time-segment rows, sorts the
 * segments by hour and hands them to setData, which builds or refills two line data sets. Picking
 * another category in the FragmentHelpCategory dialog arrives as an EventBus MessageEvent, which
 * replaces productCategoryCode and runs the task again.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DataCategorySeeMoreAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.domain.DataInfoHelp;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCategory;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomGridView;
import com.dalvetra.salesassistant.widget.CustomXValueFormatter;
import com.dalvetra.salesassistant.widget.LineChartInViewPager;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.NewMarkerView;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据看板 首页 -查看更多（分时销售）
 */
public class DataHomepageSeeMoreActivity extends BaseActivity {

    /**
     * Date string read from the "title" extra; it feeds the title and is sent as queryDate in
     * every request.
     */
    private String queryDate;
    /**
     * Categories passed in by the caller, possibly null; when null the switch label does nothing
     * and no category code is preset.
     */
    private ArrayList<DataInfo> lastCategoryList;
    /**
     * Category picker, built on the first switch tap and reused afterwards, so its entries reflect
     * lastCategoryList as it was at that first tap.
     */
    private FragmentHelpCategory fragmentHelpCategory;
    /**
     * Filter sent as productBiz.productCategoryCode; it starts as the id of lastCategoryList index
     * 1, is replaced by each category event, and stays null when the list has fewer than two
     * entries.
     */
    private String productCategoryCode;

    private TextView tv_xse; //销售额
    private TextView tv_xse_ssl; //销售额 上升率
    private TextView tv_switch;

    private LineChartInViewPager mLineChart;
    /**
     * Shared list: onPostExecute clears and refills it on the main thread, and setData plus its
     * marker callback read the same list object.
     */
    private List<DataInfo> timeSegmentList = new ArrayList<DataInfo>();

    private DataCategorySeeMoreAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_homepage_see_more);
        initView();
    }

    /**
     * Order matters here: lastCategoryList and productCategoryCode are set before the adapter is
     * built and before the task starts, because doInBackground reads productCategoryCode.
     */
    private void initView() {
        Intent it = getIntent();
        queryDate = it.getStringExtra("title");
        lastCategoryList = (ArrayList<DataInfo>) it.getSerializableExtra("categoryList");

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setCompoundDrawables(null, null, null, null);

        String dayOfWeek = FormatUtils.dateToWeek(queryDate);
        String lastWeekDate = FormatUtils.getDayOfWeekInOneMonthRange(queryDate);
        String lastDayOfWeek = FormatUtils.dateToWeek(lastWeekDate);
        // The title has two lines: company name, query date and its weekday, then "vs" followed by
        // the comparison date from FormatUtils and its weekday.
        tv_title.setText(MainActivity.companyName + queryDate + "(" + dayOfWeek + ")\n vs" + lastWeekDate + "(" + lastDayOfWeek + ")");

        mLineChart = (LineChartInViewPager) findViewById(R.id.data_see_more_lc);
        tv_xse = (TextView) findViewById(R.id.data_see_more_tv_xse);
        tv_xse_ssl = (TextView) findViewById(R.id.data_see_more_tv_xse_ssl);

        tv_switch = (TextView) findViewById(R.id.data_see_more_tv_switch);
        tv_switch.setOnClickListener(this);
        // The size check guards get(1); with zero or one category the switch keeps its layout text
        // and productCategoryCode stays null.
        if (lastCategoryList != null && lastCategoryList.size() > 1) {
            DataInfo dataInfo = lastCategoryList.get(1);
            productCategoryCode = dataInfo.getObjId();
            tv_switch.setText(dataInfo.getObjName());
        }

        TextView tv_desc1 = (TextView) findViewById(R.id.common_little_title_tv_desc1);
        TextView tv_desc2 = (TextView) findViewById(R.id.common_little_title_tv_desc2);
        tv_desc1.setText("销售数据");
        tv_desc2.setText("商品销售额概览");

        CustomGridView gv1 = (CustomGridView) findViewById(R.id.see_more_gv1);
        adapter = new DataCategorySeeMoreAdapter(this, lastCategoryList);
        gv1.setAdapter(adapter);

        // The chart is configured before the first request, so axes and the no-data text are in
        // place when results arrive; setData only supplies data.
        initLineChart();
        new HomepageDataInfoTask().execute();
    }

    /**
     * Back and the category switch share this handler, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            onBackPressed();
        } else if (id == tv_switch.getId()) {
            if (lastCategoryList == null) {
                return;
            }

            // Entries named "销售额" are skipped, so a list [销售额, A, B] gives a dialog offering A and
            // B; the built dialog is cached and shown again on later taps.
            if (fragmentHelpCategory == null) {
                ArrayList<DataInfoHelp> data = new ArrayList<DataInfoHelp>();
                for (int i = 0; i < lastCategoryList.size(); i++) {
                    DataInfo dataInfo = lastCategoryList.get(i);

                    if ("销售额".equals(dataInfo.getObjName())) { //不显示最上面的销售额
                        continue;
                    }

                    String objName = dataInfo.getObjName();
                    String objId = dataInfo.getObjId();
                    DataInfoHelp dataInfoHelp = new DataInfoHelp(objId, objName);
                    data.add(dataInfoHelp);
                }
                fragmentHelpCategory = FragmentHelpCategory.newInstance(data, null);
            }

            fragmentHelpCategory.show(getSupportFragmentManager(), "HelpDialog");
        }
    }

    /**
     * Registering in onStart and unregistering in onStop means category events reach this screen
     * only while it is visible.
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

    /**
     * ThreadMode.MAIN runs this on the UI thread, so it can update tv_switch and start an
     * AsyncTask directly; codes other than DATA_CATEGORY_HELP_CODE are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Index 0 is read before the code is checked, so every MessageEvent delivered here needs
        // at least one string. The category event also needs index 2 for the label.
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        switch (code) {
            case Constants.DATA_CATEGORY_HELP_CODE:
                // Index 2 holds the new label and index 0 the category id; the request is then
                // repeated with that id, refreshing chart and totals.
                tv_switch.setText(messageEvent.getStrings()[2]);
                productCategoryCode = id;
                new HomepageDataInfoTask().execute();
                break;
            default:
                break;
        }
    }


    /**
     * Scaling ends up disabled because the later setScaleEnabled(false) replaces the earlier true;
     * touch, drag and highlight-per-drag stay on, and the legend and right axis are hidden.
     */
    private void initLineChart() {

        mLineChart.setDrawGridBackground(false);

        // no description text
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setNoDataText("暂无数据");

        // enable touch gestures
        mLineChart.setTouchEnabled(true);

        // enable scaling and dragging
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mLineChart.setPinchZoom(false);
        mLineChart.setDrawMarkers(true);

        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setHighlightPerDragEnabled(true);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(ContextCompat.getColor(this, R.color.common_background_white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(7f);
        // X values are list indices starting at 0 (see setData), so a minimum of 0 puts the first
        // point on the left edge.
        xAxis.setAxisMinimum(0f);

        xAxis.setGranularityEnabled(true);
        // Granularity 1 keeps axis labels on whole index positions, matching one label per data
        // point.
        xAxis.setGranularity(1f);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);

        // Leaves 10 percent headroom above the highest value and none below the lowest.
        leftAxis.setSpaceTop(10);
        leftAxis.setSpaceBottom(0);
        leftAxis.setDrawLimitLinesBehindData(true);

        mLineChart.getAxisRight().setEnabled(false);

        mLineChart.animateY(2000);

        // get the legend
        Legend l = mLineChart.getLegend();
        l.setEnabled(false);


    }

    /**
     * Builds two equal-length series from one list, both at x = list index: values holds current
     * amounts with the objId as entry data, and values2 holds preAmounts. Example: segments "9点"
     * and "10点" become x 0 and 1 with labels ["9点", "10点"].
     */
    private void setData(final List<DataInfo> timeSegmentList) {
        final ArrayList<Entry> values = new ArrayList<>();
        final List<String> xAxisLabels = new ArrayList<>();
        final List<DataInfo> daySales = timeSegmentList;

        for (int i = 0; i < daySales.size(); i++) {
            values.add(new Entry(i, (float) daySales.get(i).getAmounts(), daySales.get(i).getObjId()));
            xAxisLabels.add(daySales.get(i).getObjId());
        }

        ArrayList<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < daySales.size(); i++) {
            values2.add(new Entry(i, (float) daySales.get(i).getPreAmounts()));
        }


        // Example: up to 5 labels are drawn level; with 6 or more they are tilted by -45 degrees.
        if (xAxisLabels.size() <= 5) {
            mLineChart.getXAxis().setLabelRotationAngle(0);
        } else {
            mLineChart.getXAxis().setLabelRotationAngle(-45);
        }
        // One label per point, mapped from index to objId by CustomXValueFormatter.
        mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
        mLineChart.getXAxis().setValueFormatter(new CustomXValueFormatter(xAxisLabels));

        // The marker is rebuilt on every call; its text is made in the callback from the
        // highlighted x, truncated to an index into the labels and daySales. Example: x 1.0 gives
        // "10点 本期:<amount>" and on a second line "10点 上期:<previous amount>", both with two
        // decimals from ArithUtils.format4.
        final NewMarkerView markerView = new NewMarkerView(this, R.layout.custom_marker_view);
        markerView.setChartView(mLineChart); // For bounds control
        markerView.setCallBack(new NewMarkerView.CallBack() {
            @Override
            public void onCallBack(float x,String value) {
                int index = (int) x;
                if (index >= 0 && index <= daySales.size()) {
                    String textTemp =xAxisLabels.get(index);
                    textTemp += " 本期:" + ArithUtils.format4(2, daySales.get(index).getAmounts());
                    textTemp+="\n"+xAxisLabels.get(index)+" 上期:"+ArithUtils.format4(2, daySales.get(index).getPreAmounts());
                    markerView.getTvContent().setText(textTemp);
                }
            }
        });
        mLineChart.setMarker(markerView);

        LineDataSet set1, set2;

        // On later loads the existing two sets are refilled so their styling stays; both notify
        // calls make the chart recompute its data range before redrawing. After mLineChart.clear()
        // the chart data is null again, so the next call takes the else branch and builds fresh
        // sets.
        if (mLineChart.getData() != null &&
                mLineChart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            set2 = (LineDataSet) mLineChart.getData().getDataSetByIndex(1);
            set1.setValues(values);
            set2.setValues(values2);
            LineData data = mLineChart.getData();
            Log.i("info", "info----" + data.toString());
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            set1 = new LineDataSet(values, "");

            set1.setDrawIcons(false);

            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(ContextCompat.getColor(this, R.color.blue_text_color));
            set1.setCircleColor(ContextCompat.getColor(this, R.color.blue_text_color));


            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setValueTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
            set1.setDrawFilled(false);
            set1.setFormLineWidth(1f);
            set1.setFormSize(15.f);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);


            if (Utils.getSDKInt() >= 18) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a dataset and give it a type
            set2 = new LineDataSet(values2, "");

            set2.setDrawIcons(false);

            set2.enableDashedHighlightLine(10f, 5f, 0f);
            set2.setColor(ContextCompat.getColor(this, R.color.yellow_text_color));
            set2.setCircleColor(ContextCompat.getColor(this, R.color.yellow_text_color));


            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setDrawCircleHole(false);
            set2.setValueTextSize(9f);
            set2.setValueTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
            set2.setDrawFilled(false);
            set2.setFormLineWidth(1f);
            set2.setFormSize(15.f);
            set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            dataSets.add(set2); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            // Point values are not drawn on the chart; amounts show only in the marker.
            data.setDrawValues(false);

            // set data
            mLineChart.setData(data);
        }
        // Redraw is requested in both branches.
        mLineChart.invalidate();
    }


    /**
     * Sends the same request as HomepageDataInfoTask, but on success keeps only the time-segment
     * rows, sorts them by the text before the last "点" compared as strings, and leaves the total
     * figures untouched.
     */
    private class HomepageDataInfoTask2 extends AsyncTask<Void, Void, Boolean> {

        /**
         * Server message, set only when resultcode is not 200; it stays null when the failure is
         * an exception.
         */
        private String mResultMsg;
        private List<DataInfo> mListData = new ArrayList<>();
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog cannot be closed by touching outside it; onPostExecute dismisses
            // it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("queryDate", queryDate);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", MainActivity.gsdm);
                obj1.put("companyBiz", obj4);

                JSONObject obj6 = new JSONObject();
                obj6.put("productCategoryCode", productCategoryCode);
                obj1.put("productBiz", obj6);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiSale");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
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

        /**
         * Dismisses the dialog first so it closes on success and failure alike.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            isLoading = false;
            if (success) {

                List<DataInfo> daySalesList = new ArrayList<>();

                // Cleared before refilling so points from an earlier category do not remain; rows
                // of other types are dropped.
                timeSegmentList.clear();
                for (int i = 0; i < mListData.size(); i++) {
                    DataInfo dataInfo = mListData.get(i);
                    String objType = dataInfo.getObjType();
                    if ("timeSegment".equals(objType)) { // 分时销售
                        timeSegmentList.add(dataInfo);
                    }
                }


                Collections.sort(timeSegmentList, new Comparator<DataInfo>() {
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        String a = o1.getObjId().substring(0, o1.getObjId().lastIndexOf("点"));
                        String b = o2.getObjId().substring(0, o2.getObjId().lastIndexOf("点"));
                        String compareA = a.toString();
                        String compareB = b.toString();
                        return compareA.compareTo(compareB);
                    }
                });


                // An empty result clears the chart, which shows the no-data text.
                if (timeSegmentList.isEmpty()) {
                    mLineChart.clear();
                } else {
                    setData(timeSegmentList);
                }

            } else {
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Loads the screen's data for queryDate and productCategoryCode: the request runs in
     * doInBackground, and onPostExecute fills the chart and the total fields on the main thread.
     */
    private class HomepageDataInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Server message, set only when resultcode is not 200; when an exception ends the request
         * it stays null, which picks the generic toast.
         */
        private String mResultMsg;
        private List<DataInfo> mListData = new ArrayList<>();
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * The envelope puts the endpoint in requrl, date, category and company code under
         * bizparams.data, and session values from MainActivity's statics under sysparams. Any
         * exception, such as a non-JSON response or a missing key, is caught and the method
         * returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("queryDate", queryDate);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", MainActivity.gsdm);
                obj1.put("companyBiz", obj4);

                JSONObject obj6 = new JSONObject();
                obj6.put("productCategoryCode", productCategoryCode);
                obj1.put("productBiz", obj6);

                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiSale");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String response = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(response);
                // Only resultcode 200 reads returndata.data, mapping each element to a DataInfo
                // with Gson; any other code returns false carrying resultmsg.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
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
        protected void onPostExecute(final Boolean success) {
            // Dismissed before anything else so the dialog closes on both outcomes.
            loadingDialog.dismiss();
            isLoading = false;
            if (success) {

                List<DataInfo> totalList = new ArrayList<>();

                // Cleared before refilling so the previous category's points do not remain; rows
                // whose objType is neither "total" nor "timeSegment" are ignored.
                timeSegmentList.clear();
                for (int i = 0; i < mListData.size(); i++) {
                    DataInfo dataInfo = mListData.get(i);
                    String objType = dataInfo.getObjType();
                    if ("total".equals(objType)) { // 总数据
                        totalList.add(dataInfo);
                    } else if ("timeSegment".equals(objType)) { // 分时销售
                        timeSegmentList.add(dataInfo);
                    }
                }


                // sort by the hour number in front of "点"
                Collections.sort(timeSegmentList, new Comparator<DataInfo>() {

                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        // Ids with "点" are parsed up to its last occurrence, others whole: "9点"
                        // gives 9 and "14" gives 14, so 9 sorts first. An id that is not a number
                        // throws NumberFormatException on the main thread.
                        String timeSegment1 = o1.getObjId();
                        String timeSegment2 = o2.getObjId();
                        int a;
                        if (timeSegment1.contains("点"))
                            a = Integer.parseInt(timeSegment1.substring(0, timeSegment1.lastIndexOf("点")));
                        else
                            a = Integer.parseInt(timeSegment1);

                        int b;
                        if (timeSegment2.contains("点"))
                            b = Integer.parseInt(timeSegment2.substring(0, timeSegment2.lastIndexOf("点")));
                        else
                            b = Integer.parseInt(timeSegment2);

                        return (a - b);
                    }
                });

                // An empty segment list clears the chart, showing the no-data text and resetting
                // its data so the next setData builds new sets.
                if (timeSegmentList.isEmpty()) {
                    mLineChart.clear();
                } else {
                    setData(timeSegmentList);
                }

                // The total figures come from the first entry with objType "total"; without one
                // they show as zero.
                DataInfo totalDataInfo = totalList.isEmpty() ? new DataInfo() : totalList.get(0);
                double amounts = totalDataInfo.getAmounts();
                double amountsIncRate = totalDataInfo.getAmountsIncRate();

                // The total is shown with two decimals; BaseTools.switchTextColor returns the rate
                // text, which is placed into the data_watch_homepage_total_rate string resource.
                tv_xse.setText(ArithUtils.format4(2, amounts));
                String amountsIncRateStr = BaseTools.switchTextColor(getApplicationContext(), tv_xse_ssl, amountsIncRate);
                tv_xse_ssl.setText(getString(R.string.data_watch_homepage_total_rate, amountsIncRateStr));

            } else {
                // With no server message a short generic error toast is shown; otherwise the
                // server message is shown as a long toast.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                else BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
