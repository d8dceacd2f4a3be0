/*
 * Loads and shows a profit report: a background task posts a JSON request built from the shared
 * query date, company code, session values and the chosen bill type, and parses each returned row
 * into a DataInfo. On success the rows are split by objType into a total row, category rows,
 * company rows and time-segment rows. Time segments drive a two-line chart of current against
 * previous profit, the total row fills the summary views, and category and company rows, sorted by
 * descending profit, back two ranking lists. A reload runs on resume while
 * MainActivity.isDataWatch is set, on conditionSearch, and on a code-20 EventBus message, which
 * arrives only between onStart and onStop.
 */
package com.dalvetra.salesassistant.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DataProfitSecondAdapter;
import com.dalvetra.salesassistant.adapter.DataProfitThirdAdapter;
import com.dalvetra.salesassistant.domain.DataInfo;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomXValueFormatter;
import com.dalvetra.salesassistant.widget.LineChartInViewPager;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.NewMarkerView;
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
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据简析/利润
 */
public class FragmentDataProfit extends LazyLoadBaseFragment {
    /**
     * Argument keys written by newInstance; onCreate does not read either value back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Root view passed in by the base class; every lookup in initView() goes through it.
     */
    private View view;

    private LayoutInflater mInflater;
    /**
     * Ranking adapters built in initView over storeList and categoryList and notified after each
     * successful load.
     */
    private DataProfitThirdAdapter thirdAdapter;
    private DataProfitSecondAdapter secondAdapter;
    private LineChartInViewPager mLineChart;

    /**
     * Summary views filled from the total row in onPostExecute: profit, quantity and amount, each
     * followed by its rate view.
     */
    private TextView tv_lr;
    private TextView tv_lr_ssl;
    private TextView tv_xsl;
    private TextView tv_xsl_ssl;
    private TextView tv_xse;
    private TextView tv_xse_ssl;

    /**
     * tv_lr2 and tv_lr_ssl2 repeat the profit and its rate; tv_switch opens the bill-type picker
     * and later shows the chosen type's text.
     */
    private TextView tv_lr2;
    private TextView tv_lr_ssl2;
    private TextView tv_switch;

    /**
     * Each successful load clears these lists and refills them in place, then notifies the
     * adapters that were built over them.
     */
    private List<DataInfo> categoryList = new ArrayList<>();
    private List<DataInfo> storeList = new ArrayList<>();
    private List<DataInfo> timeSegmentList = new ArrayList<>();
    /**
     * Sent as billType in every request; starts as "all" and is replaced by the id carried in a
     * code-20 message.
     */
    private String billType = "all";


    /**
     * The framework re-creates fragments through this public no-argument constructor.
     */
    public FragmentDataProfit() {
        // Required empty public constructor
    }


    public static FragmentDataProfit newInstance(String param1, String param2) {
        FragmentDataProfit fragment = new FragmentDataProfit();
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
        return R.layout.fragment_data_profit;
    }

    @Override
    protected void initView(View rootView, LayoutInflater inflater) {
        view = rootView;
        mInflater = inflater;
        initView();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (MainActivity.isDataWatch) {
            new ProfitDataInfoTask().execute();
        }
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        new ProfitDataInfoTask().execute();
    }

    private void initView() {
        ListView lv_first = (ListView) view.findViewById(R.id.date_profit_lv1);
        ListView lv_second = (ListView) view.findViewById(R.id.date_profit_lv2);
        mLineChart = (LineChartInViewPager) view.findViewById(R.id.data_profit_lc);

        tv_lr = (TextView) view.findViewById(R.id.data_profit_tv_lr);
        tv_lr_ssl = (TextView) view.findViewById(R.id.data_profit_tv_lr_ssl);
        tv_xsl = (TextView) view.findViewById(R.id.data_profit_tv_xsl);
        tv_xsl_ssl = (TextView) view.findViewById(R.id.data_profit_tv_xsl_ssl);
        tv_xse = (TextView) view.findViewById(R.id.data_profit_tv_xse);
        tv_xse_ssl = (TextView) view.findViewById(R.id.data_profit_tv_xse_ssl);

        tv_lr2 = (TextView) view.findViewById(R.id.data_profit_tv_lr2);
        tv_lr_ssl2 = (TextView) view.findViewById(R.id.data_profit_tv_lr_ssl2);
        tv_switch = (TextView) view.findViewById(R.id.data_profit_tv_switch);

        // Headers are added before setAdapter, the order ListView requires on older platform
        // versions.
        View complexTitleHeader = mInflater.inflate(R.layout.header_data_complex_title, null);
        TextView tv_title = (TextView) complexTitleHeader.findViewById(R.id.header_data_complex_tv1);
        tv_title.setText("门店排行(利润)");
        lv_first.addHeaderView(complexTitleHeader);
        thirdAdapter = new DataProfitThirdAdapter(getActivity(), storeList, 5);
        lv_first.setAdapter(thirdAdapter);

        View oneTitleHeader = mInflater.inflate(R.layout.header_data_one_title, null);
        TextView tv_title_second = (TextView) oneTitleHeader.findViewById(R.id.header_data_one_tv1);
        tv_title_second.setText("商品排行(利润)");
        lv_second.addHeaderView(oneTitleHeader);
        secondAdapter = new DataProfitSecondAdapter(getActivity(), categoryList, 5);
        lv_second.setAdapter(secondAdapter);

        // Opens the bill-type dialog with code 20, the same code onMessageEvent handles, which is
        // how the chosen type comes back here.
        tv_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    FragmentHelpDataBillType fragmentHelpDataBillType = FragmentHelpDataBillType.newInstance(20, null);
                    fragmentHelpDataBillType.show(getActivity().getSupportFragmentManager(), "HelpDialog");
                }
            }
        });

        // Styling is applied once here; setData only supplies and updates the data sets.
        initLineChart();
    }


    /**
     * One-time chart setup: no description, grid or legend, touch and drag on, and the right axis
     * hidden.
     */
    private void initLineChart() {
        mLineChart.setDrawGridBackground(false);

        // no description text
        mLineChart.getDescription().setEnabled(false);
        mLineChart.setNoDataText("暂无数据");
        // enable touch gestures
        mLineChart.setTouchEnabled(true);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setPinchZoom(false);
        mLineChart.setDrawMarkers(true);
        // This later call wins, so scaling ends up disabled while drag and highlight-per-drag stay
        // on.
        mLineChart.setScaleEnabled(false);

        mLineChart.setDrawGridBackground(false);
        mLineChart.setHighlightPerDragEnabled(true);

        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(ContextCompat.getColor(getActivity(), R.color.common_background_white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(7.0f);
        // A minimum of 0 and granularity 1 keep the axis on the integer indexes that setData uses
        // as x values, one per time segment.
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1.0f);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);

        leftAxis.setSpaceTop(10f);
        leftAxis.setSpaceBottom(0f);
        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        mLineChart.getAxisRight().setEnabled(false);
        // The Y animation lasts 2000 ms and plays when the chart is drawn.
        mLineChart.animateY(2000);

        mLineChart.getLegend().setEnabled(false);
    }

    /**
     * Builds two entry lists that share x positions: the list index is x, the current set carries
     * the segment id as entry data, and the second set holds the previous period's profit.
     * Segments "9点", "10点", "11点" give x 0, 1, 2 with labels in that order.
     */
    private void setData() {
        ArrayList<Entry> values = new ArrayList<>();
        final List<String> xAxisLabels = new ArrayList<>();
        final List<DataInfo> daySales = timeSegmentList;
        int i;
        for (i = 0; i < daySales.size(); i++) {
            //利润现在
            values.add(new Entry(i, (float) daySales.get(i).getProfit(), daySales.get(i).getObjId()));
            xAxisLabels.add(daySales.get(i).getObjId());
        }
        ArrayList<Entry> values2 = new ArrayList<>();
        for (i = 0; i < daySales.size(); i++) {
            // 利润之前
            values2.add(new Entry(i, (float) daySales.get(i).getPreProfit()));
        }

        //设置x轴刻度数量
        if (xAxisLabels.size() <= 5) {
            mLineChart.getXAxis().setLabelRotationAngle(0);
        } else {
            mLineChart.getXAxis().setLabelRotationAngle(-45);
        }
        mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
        // The formatter receives the labels in the same order as the entry x values.
        mLineChart.getXAxis().setValueFormatter(new CustomXValueFormatter(xAxisLabels));

        // A new marker is made on every call, and its callback captures this call's label and
        // segment lists.
        final NewMarkerView markerView = new NewMarkerView(getActivity(), R.layout.custom_marker_view);
        markerView.setChartView(mLineChart); // For bounds control

        markerView.setCallBack(new NewMarkerView.CallBack() {
            @Override
            public void onCallBack(float x, String value) {
                int index = (int) x;
                String textTemp;
                if (index >= 0 && index <= daySales.size()) {
                    textTemp = xAxisLabels.get(index);
                    textTemp += " 本期:" + ArithUtils.format4(2, daySales.get(index).getProfit());

                    textTemp += "\n" + xAxisLabels.get(index) + " 上期:" + ArithUtils.format4(2, daySales.get(index).getPreProfit());
                    markerView.getTvContent().setText(textTemp);
                }
            }
        });

        mLineChart.setMarker(markerView);


        // After the first load the two existing sets get new values and a notify, which keeps
        // their styling; index 0 is current and index 1 previous, as the else branch builds them.
        // After mLineChart.clear() the chart holds no data, so the else branch runs again.
        if (mLineChart.getData() != null &&
                mLineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) mLineChart.getData().getDataSetByIndex(1);
            set1.setValues(values);
            set2.setValues(values2);
            LineData data = mLineChart.getData();
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;

            // The current-period line is drawn in blue as a horizontal bezier with small solid
            // circles.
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
            set1.setFormSize(15.f);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            // The fill drawable is used from API 18 on and a black fill colour below it;
            // setDrawFilled(false) keeps either fill from showing.
            if (Utils.getSDKInt() >= 18) {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            LineDataSet set2;
            // create a dataset and give it a type
            set2 = new LineDataSet(values2, "");
            set2.setDrawIcons(false);
            set2.enableDashedHighlightLine(10f, 5f, 0f);
            set2.setColor(ContextCompat.getColor(getActivity(), R.color.yellow_text_color));

            set2.setCircleColor(ContextCompat.getColor(getActivity(), R.color.yellow_text_color));
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setDrawCircleHole(false);
            set2.setValueTextSize(9f);
            set2.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_hint));
            set2.setDrawFilled(false);
            set2.setFormLineWidth(1f);
            set2.setFormSize(15.f);
            set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSets.add(set2);


            LineData data = new LineData(dataSets);
            // Point values are hidden; numbers appear only in the marker text.
            data.setDrawValues(false);

            mLineChart.setData(data);
        }

        // Redraws the chart with the changed data and axis settings.
        mLineChart.invalidate();

    }


    @Override
    public void onStart() {
        super.onStart();
        // Bill-type messages posted while the fragment is stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        String showText = messageEvent.getStrings()[2];
        switch (code) {
            case 20:
                billType = id;
                tv_switch.setText(showText);
                new ProfitDataInfoTask().execute();
                break;
        }
    }

    /**
     * Each load creates and executes a fresh instance, since an AsyncTask can run only once.
     */
    private class ProfitDataInfoTask extends AsyncTask<Void, Void, Boolean> {
        private List<DataInfo> mListData = new ArrayList<>();
        /**
         * Holds the server's resultmsg for a non-200 reply; stays null when an exception ends the
         * request.
         */
        private String mResultMsg;

        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("queryDate", FragmentDataWatch.queryDate);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billType", billType);

                //公司业务参数
                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", MainActivity.gsdm);
                obj1.put("companyBiz", obj4);

                //公共入参
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "bi/reportBiProfit");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                // The response string this call returns is parsed as JSON on the worker thread.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Each element of returndata.data is converted to a DataInfo through Gson.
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
            // The dialog is closed before the isAdded check so it goes away even if the fragment
            // has detached; later steps need the activity and resources.
            loadingDialog.dismiss();
            if (!isAdded()) {
                return;
            }
            if (success) {
                // Rows are sorted into lists by objType; unknown types are dropped and only the
                // first total row is used.
                List<DataInfo> totalList = new ArrayList<>();
                categoryList.clear();
                storeList.clear();
                timeSegmentList.clear();
                for (int i = 0; i < mListData.size(); i++) {
                    DataInfo dataInfo = mListData.get(i);
                    String objType = dataInfo.getObjType();
                    if ("total".equals(objType)) {
                        totalList.add(dataInfo);
                    } else if ("category".equals(objType)) {
                        categoryList.add(dataInfo);
                    } else if ("company".equals(objType)) {
                        storeList.add(dataInfo);
                    } else if ("timeSegment".equals(objType)) {
                        timeSegmentList.add(dataInfo);
                    }
                }

                // Orders segments by their leading integer, so "9点" (9) precedes "10点" (10), the
                // reverse of string order; an id without a number throws NumberFormatException
                // here.
                Collections.sort(timeSegmentList, new Comparator<DataInfo>() {
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        String timeSegment1 = o1.getObjId();
                        String timeSegment2 = o2.getObjId();
                        int a, b;
                        if (timeSegment1.contains("点")) {
                            a = Integer.parseInt(timeSegment1.substring(0, timeSegment1.lastIndexOf("点")));
                        } else {
                            a = Integer.parseInt(timeSegment1);
                        }
                        if (timeSegment2.contains("点")) {
                            b = Integer.parseInt(timeSegment2.substring(0, timeSegment2.lastIndexOf("点")));
                        } else {
                            b = Integer.parseInt(timeSegment2);
                        }
                        return a - b;
                    }
                });

                // An empty segment list clears the chart, which removes its data so the next
                // setData builds fresh sets.
                if (timeSegmentList.isEmpty()) {
                    mLineChart.clear();
                } else {
                    setData();
                }
                // With no total row, a new DataInfo is used, so the summary shows that object's
                // default values.
                DataInfo totalDataInfo = totalList.isEmpty() ? new DataInfo() : totalList.get(0);
                double profit = totalDataInfo.getProfit();
                double profitIncRate = totalDataInfo.getProfitIncRate();

                // Profit is shown as the raw double, while the amount below is formatted to two
                // places; each rate view gets the text switchTextColor returns.
                tv_lr.setText(profit + "");
                String amountsIncRateStr = BaseTools.switchTextColor(getActivity(), tv_lr_ssl, profitIncRate);
                tv_lr_ssl.setText(getString(R.string.data_watch_profit_total_rate, amountsIncRateStr));

                tv_xsl.setText("" + totalDataInfo.getQty());

                double qtyIncRate = totalDataInfo.getQtyIncRate();
                String qtyIncRateStr = BaseTools.switchTextColor(getActivity(), tv_xsl_ssl, qtyIncRate);
                tv_xsl_ssl.setText("(" + qtyIncRateStr + "%)");

                double amounts = totalDataInfo.getAmounts();
                double amountsIncRate = totalDataInfo.getAmountsIncRate();
                tv_xse.setText(ArithUtils.format4(2, amounts));
                String amountsIncRateStr2 = BaseTools.switchTextColor(getActivity(), tv_xse_ssl, amountsIncRate);
                tv_xse_ssl.setText("(" + amountsIncRateStr2 + "%)");

                tv_lr2.setText(profit + "");
                String profitIncRateStr = BaseTools.switchTextColor(getActivity(), tv_lr_ssl2, profitIncRate);
                tv_lr_ssl2.setText("(" + profitIncRateStr + "%)");

                // Both rankings sort by profit, highest first, so 30.0 comes before 12.5, before
                // the adapters are notified.
                Collections.sort(categoryList, new Comparator<DataInfo>() {
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        return new Double(o2.getProfit()).compareTo(new Double(o1.getProfit()));
                    }
                });
                Collections.sort(storeList, new Comparator<DataInfo>() {
                    @Override
                    public int compare(DataInfo o1, DataInfo o2) {
                        return new Double(o2.getProfit()).compareTo(new Double(o1.getProfit()));
                    }
                });
                secondAdapter.notifyDataSetChanged();
                thirdAdapter.notifyDataSetChanged();

            } else {
                // The short generic toast appears when there is no server message; a server
                // message is shown long.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        /**
         * Does nothing; tasks are executed without keeping a reference, so this class never
         * cancels one.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
