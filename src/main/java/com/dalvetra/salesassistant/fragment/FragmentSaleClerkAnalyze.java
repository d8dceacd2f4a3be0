/*
 * Shows one salesman metric, chosen by the type argument: volume, sales amount, commission or
 * profit. When the fragment is prepared and visible, it copies the filter values from its
 * SalesClerkAnalyzeActivity host and runs SalesmanAnalyzeTask, which posts a JSON request. The
 * response fills a total label, a line chart of daily values, a pie chart of per-salesman shares
 * and a clickable salesman list. The last response is kept so the checkbox can redraw the pie
 * without another request. Call order matters: onAttach must receive the host activity, onCreate
 * reads type before initView uses it, and initView sets the dates before lazyLoad compares them.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.SalesClerkAnalyzeActivity;
import com.dalvetra.salesassistant.activity.SalesClerkAnalyzeOthersActivity;
import com.dalvetra.salesassistant.adapter.SalesClerkAdapter;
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

/**
 * Use the {@link FragmentSaleClerkAnalyze#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentSaleClerkAnalyze extends FragmentMyLazy implements AdapterView.OnItemClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Stored by newInstance, but onCreate reads only ARG_PARAM1.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Picks the labels, the "type" request field, the values plotted and how the total is
     * formatted; values outside 1–4 match no branch.
     */
    private int type; //1代表销量分析，2代表销售额分析，3代表提成分析 4代表利润分析

    private TextView tv_total, tv_filiale_total;
    private ListView lv_analyze;
    private LineChartInViewPager mLineChart;
    private PieChart mPieChart;
    private View view;
    private SalesClerkAnalyzeActivity activity;

    private SalesClerkAdapter adapter;

    /**
     * Backing list handed to SalesClerkAdapter; it is cleared in onPreExecute and refilled in
     * onPostExecute, so the adapter sees each reload through the same list object.
     */
    private List<SalesmanAnalyze.SalesmanSaleBean> listCompanySaleBean = new ArrayList<>();
    /**
     * Last non-null response; the checkbox listener reuses it to redraw the pie.
     */
    private SalesmanAnalyze salesmanAnalyze;
    /**
     * Starts as the first entry of FormatUtils.getCurrentMonthRange() and is set in initView;
     * lazyLoad and conditionSearch later replace it.
     */
    private String dateStart;
    private String dateEnd;
    private String companyId;
    private String companyCode;
    private String companyName;
    /**
     * Sent as "saleType" in the request unless it equals the fixed literal checked in
     * doInBackground.
     */
    private String saleType;//传给其他人的销售
    /**
     * isPrepared becomes true in onCreateView; lazyLoad and conditionSearch do nothing until then.
     */
    private boolean isPrepared, mHasLoadedOnce;//是否已被加载过一次

    /**
     * Copied from MainActivity's static field when the fragment is constructed; 1 selects
     * amount1-only views, 2 selects amount2-only views, and any other value shows both with a
     * toggle.
     */
    private int examine_way = MainActivity.examine_way;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type  Parameter 1.
     * @param param Parameter 2.
     * @return A new instance of fragment FragmentSaleClerkAnalyze.
     */
    public static FragmentSaleClerkAnalyze newInstance(Integer type, Integer param) {
        // The Integer arguments are unboxed by putInt, so passing null throws
        // NullPointerException.
        FragmentSaleClerkAnalyze fragment = new FragmentSaleClerkAnalyze();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, type);
        args.putInt(ARG_PARAM2, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to 1 when the key is absent; with no arguments at all, type stays 0 and
            // no label branch in initView applies.
            type = getArguments().getInt(ARG_PARAM1, 1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across onCreateView calls, so it must be detached from its
        // previous parent before it is returned again; adding a view that still has a parent
        // throws IllegalStateException. initView therefore runs once, and listeners and chart
        // setup are not repeated.
        if (view != null) {
            ViewGroup parent = ((ViewGroup) view.getParent());
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_store_analyze, container, false);
            initView(view);
        }
        // Set before lazyLoad so the first visible call can start a request.
        isPrepared = true;
        lazyLoad();
        return view;
    }

    /**
     * Binds the views, sets the headers and legends for type and examine_way, seeds the company
     * and date filters, configures both charts and wires the commission/profit toggle.
     */
    public void initView(View view) {
        TextView tv_total_desc = view.findViewById(R.id.store_analyze_tv_total_desc);
        tv_total = view.findViewById(R.id.store_analyze_tv_total);
        //网点销售额，实物门店销售额
        tv_filiale_total = view.findViewById(R.id.store_analyze_tv_filiale_total);
        TextView tv_title1 = view.findViewById(R.id.store_analyze_tv_title1);
        TextView tv_title2 = view.findViewById(R.id.store_analyze_tv_title2);
        TextView tv_title3 = view.findViewById(R.id.store_analyze_tv_title3);
        TextView tv_title4 = view.findViewById(R.id.store_analyze_tv_title4);
        CheckBox cb_toggle = view.findViewById(R.id.store_analyze_cb_company);

        TextView tv_legend1 = view.findViewById(R.id.store_analyze_tv_legend1);
        TextView tv_legend1Color = view.findViewById(R.id.store_analyze_tv_legend1_color);
        TextView tv_legend2Color = view.findViewById(R.id.store_analyze_tv_legend2_color);
        TextView tv_legend2 = view.findViewById(R.id.store_analyze_tv_legend2);

        lv_analyze = view.findViewById(R.id.store_analyze_lv);
        mLineChart = view.findViewById(R.id.store_analyze_lc);
        mPieChart = view.findViewById(R.id.store_analyze_pc);

        //type 1销量  2是销售额  3提成  4利润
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
            // Types 3 and 4 show a third column, a second legend and the toggle for both amounts.
            // The examine_way block below then hides one of them; for example, type 3 with
            // examine_way 2 keeps only legend 2 and hides tv_title2 and the toggle.
            tv_title4.setVisibility(View.GONE);
            tv_total_desc.setText(R.string.total_commission);
            tv_filiale_total.setText(R.string.salesman_commission);
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.commission_cost);
            tv_title3.setVisibility(View.VISIBLE);
            tv_title3.setText(R.string.commission_kpi);
            tv_title2.setTextSize(12);
            tv_title3.setTextSize(12);
            //图例的设置
            tv_legend2Color.setVisibility(View.VISIBLE);
            tv_legend2.setVisibility(View.VISIBLE);
            tv_legend1.setText(R.string.commission_cost);
            tv_legend2.setText(R.string.commission_kpi);
            cb_toggle.setVisibility(View.VISIBLE);
            //考核的更改
            if (examine_way == 1) {
                tv_legend1Color.setVisibility(View.VISIBLE);
                tv_legend2Color.setVisibility(View.GONE);
                tv_legend1.setVisibility(View.VISIBLE);
                tv_legend2.setVisibility(View.GONE);
                tv_total_desc.setText("总提成(成本)：");
                tv_filiale_total.setText(R.string.salesman_commission);
                cb_toggle.setVisibility(View.GONE);
                tv_title3.setVisibility(View.GONE);
            } else if (examine_way == 2) {
                tv_legend1Color.setVisibility(View.GONE);
                tv_legend2Color.setVisibility(View.VISIBLE);
                tv_legend1.setVisibility(View.GONE);
                tv_legend2.setVisibility(View.VISIBLE);
                tv_total_desc.setText("总提成(考核)：");
                tv_filiale_total.setText(R.string.salesman_commission2);
                cb_toggle.setVisibility(View.GONE);
                tv_title2.setVisibility(View.GONE);
            }
        } else if (type == 4) {
            tv_title4.setVisibility(View.GONE);
            tv_total_desc.setText(R.string.total_salesman_profit);
            tv_filiale_total.setText(R.string.salesman_profit_cost_price);
            tv_title1.setText(R.string.salesman);
            tv_title2.setText(R.string.salesman_profit_cost);
            tv_title3.setVisibility(View.VISIBLE);
            tv_title3.setText(R.string.salesman_profit_kpi);
            tv_legend2Color.setVisibility(View.VISIBLE);
            tv_legend2.setVisibility(View.VISIBLE);
            tv_legend1.setText(R.string.salesman_profit_cost);
            tv_legend2.setText(R.string.salesman_profit_kpi);
            cb_toggle.setVisibility(View.VISIBLE);
            if (examine_way == 1) {
                tv_legend1Color.setVisibility(View.VISIBLE);
                tv_legend2Color.setVisibility(View.GONE);
                tv_legend1.setVisibility(View.VISIBLE);
                tv_legend2.setVisibility(View.GONE);
                tv_total_desc.setText("总利润(成本)：");
                tv_filiale_total.setText(R.string.salesman_profit_cost_price);
                cb_toggle.setVisibility(View.GONE);
                tv_title3.setVisibility(View.GONE);
            } else if (examine_way == 2) {
                tv_legend1Color.setVisibility(View.GONE);
                tv_legend2Color.setVisibility(View.VISIBLE);
                tv_legend1.setVisibility(View.GONE);
                tv_legend2.setVisibility(View.VISIBLE);
                tv_total_desc.setText("总利润(考核)：");
                tv_filiale_total.setText(R.string.salesman_profit_kpi_price);
                cb_toggle.setVisibility(View.GONE);
                tv_title2.setVisibility(View.GONE);
            }
        }
        lv_analyze.setOnItemClickListener(this);
        companyId = MainActivity.companyId;
        companyCode = MainActivity.gsdm;
        // Both dates must be non-null before lazyLoad, because lazyLoad calls equals on them;
        // dateEnd is today formatted as yyyy-MM-dd.
        dateStart = FormatUtils.getCurrentMonthRange()[0];
        dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
        // Both charts are configured before any data arrives, so their no-data text shows while
        // loading.
        initLineChart();
        initPieChart();
        // The toggle is visible only for types 3 and 4 when examine_way is neither 1 nor 2.
        // Checking it switches the subtitle to the amount2 wording and redraws the pie from
        // amount2; unchecking it returns to amount1.
        cb_toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (type == 3) {
                    tv_filiale_total.setText(R.string.salesman_commission2);
                } else if (type == 4) {
                    tv_filiale_total.setText(R.string.salesman_profit_kpi_price);
                }
            } else {
                if (type == 3) {
                    tv_filiale_total.setText(R.string.salesman_commission);
                } else if (type == 4) {
                    tv_filiale_total.setText(R.string.salesman_profit_cost_price);
                }
            }
            // Null until the first successful load; in that case only the label changes.
            if (salesmanAnalyze != null) {
                if (salesmanAnalyze.getSalesmanSale() != null && salesmanAnalyze.getSalesmanSale().size() != 0) {
                    setPieChartData(salesmanAnalyze, isChecked);
                } else {
                    //如果没有显示数据的话，那么就将图表的图层清空
                    mPieChart.clear();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be SalesClerkAnalyzeActivity because lazyLoad and onItemClick read its
        // public filter fields; any other host fails right away.
        if (context instanceof SalesClerkAnalyzeActivity) {
            activity = (SalesClerkAnalyzeActivity) context;
        } else {
            throw new RuntimeException(context.toString() + "CastClassExeception...");
        }
    }

    @Override
    protected void lazyLoad() {
        // Skips until the view exists and the visibility flag used by the lazy base is set; a
        // skipped call is not queued.
        if (!isPrepared || !isVisible) {
            return;
        }
        // Each load takes the current filter values from the host activity, so the request always
        // reflects what the activity holds at that moment.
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
        // A new task is created for each load because an AsyncTask instance can execute only once.
        new SalesmanAnalyzeTask().execute();
    }

    @Override
    public void conditionSearch(Map<String, String> value) {
        if (!isPrepared || !isVisible) {
            return;
        }
        dateStart = value.get("dateStart");
        dateEnd = value.get("dateEnd");
        companyId = value.get("companyId");
        companyName = value.get("companyName");
        companyCode = value.get("companyCode");
        saleType = value.get("saleType");
        new SalesmanAnalyzeTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's bean supplies the salesman id and name; the current date range and the
        // host's dateIndex go along for the detail screen.
        SalesmanAnalyze.SalesmanSaleBean sales = (SalesmanAnalyze.SalesmanSaleBean) parent.getItemAtPosition(position);
        Intent it = new Intent();
        it.putExtra("salesId", sales.getId());
        it.putExtra("saleName", sales.getName());
        it.putExtra("dateStart", dateStart);
        it.putExtra("dateEnd", dateEnd);
        it.putExtra("isFromSalesmanAnalyze", true);
        it.putExtra("dateIndex", activity.dateIndex);
        // In the non-old ERP mode, a row whose name equals this literal opens
        // SalesClerkAnalyzeOthersActivity with the full company and sale-type filter. Any other
        // row opens MyAchievementActivity, except for type 4, where the click does nothing.
        if (!BaseTools.isOldErp() && "其他".equals(sales.getName())) {
            it.putExtra("type", type);
            it.putExtra("companyId", companyId);
            it.putExtra("companyCode", companyCode);
            it.putExtra("companyName", companyName);
            it.putExtra("saleType", saleType);
            it.setClass(getActivity(), SalesClerkAnalyzeOthersActivity.class);
        } else {
            if (type == 4) {
                return;
            }
            it.setClass(getActivity(), MyAchievementActivity.class);
        }
        startActivity(it);
    }

    /**
     * Fetches the analysis off the main thread and applies it to the charts, the total and the
     * list. A null result means failure; mResultMsg holds the server message when there is one.
     */
    private class SalesmanAnalyzeTask extends AsyncTask<Void, Void, SalesmanAnalyze> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by touching outside it, which blocks input until
            // onPostExecute dismisses it.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getFragmentManager(), "LoadingDialog");
            // Clearing and notifying empties the list before the request, so rows from earlier
            // filters do not stay on screen; after a failure the list stays empty.
            listCompanySaleBean.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected SalesmanAnalyze doInBackground(Void... params) {
            // The body has this shape: requrl, then bizparams.data holding the dates, type, topN
            // 5, reportCode, optional saleType and companyBiz.companyCode, then sysparams holding
            // the session values read from MainActivity's static fields.
            String url = "saleAssiAnalysis/wxReportSalesmanSale";
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("dateStart", dateStart);
                obj1.put("dateEnd", dateEnd);
                obj1.put("type", type);
                obj1.put("topN", 5);
                obj1.put("reportCode", "FromAndroid");
                // saleType is omitted when it equals this literal. When it is null, the condition
                // is true, but put with null also omits the key.
                if (!"全部".equals(saleType)) {
                    obj1.put("saleType", saleType);
                }
                JSONObject obj4 = new JSONObject();
                obj4.put("companyCode", companyCode);
                obj1.put("companyBiz", obj4);
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);

                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", url);
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success, and only the first element of
                // returndata.data is parsed. An empty array yields a blank SalesmanAnalyze, so the
                // charts are cleared rather than an error shown. Other codes record resultmsg and
                // return null. Any exception, such as a network error or a missing key, returns
                // null with mResultMsg unset.
                if (json.getInt("resultcode") == 200) {
                    JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        JSONObject obj = jsonArray.getJSONObject(0);
                        SalesmanAnalyze analyze = GsonUtils.gsonToBean(obj.toString(), SalesmanAnalyze.class);
                        return analyze;
                    } else {
                        return new SalesmanAnalyze();
                    }

                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final SalesmanAnalyze respSalesmanAnalyze) {
            // The dialog and the isLoading flag are reset before the isAdded check, so they are
            // released even when the fragment has been detached; the views are touched only while
            // it is attached.
            loadingDialog.dismiss();
            isLoading = false;
            if (!isAdded()) {
                return;
            }
            if (respSalesmanAnalyze != null) {
                // Saved for the checkbox listener, so toggling redraws from this response.
                salesmanAnalyze = respSalesmanAnalyze;
                //填充LineChart
                if (respSalesmanAnalyze.getDaySale() != null && respSalesmanAnalyze.getDaySale().size() != 0) {
                    setData(respSalesmanAnalyze);
                } else {
                    //如果没有显示数据的话，那么就将图表的图层清空
                    mLineChart.clear();
                }
                if (respSalesmanAnalyze.getSalesmanSale() != null && respSalesmanAnalyze.getSalesmanSale().size() != 0) {
                    // Passes false, so in combined mode the pie starts from amount1.
                    setPieChartData(respSalesmanAnalyze, false);
                } else {
                    //如果没有显示数据的话，那么就将图表的图层清空
                    mPieChart.clear();
                }

                // Type 1 shows a plain count with 0 decimals. Type 2 shows a currency amount with
                // 2 decimals. Types 3 and 4 show totalSale, totalSale2, or both joined by "/" when
                // examine_way is neither 1 nor 2.
                if (type == 1) {
                    tv_total.setText(ArithUtils.format4(0, respSalesmanAnalyze.getTotalSale()));
                } else if (type == 2) {
                    tv_total.setText("￥" + ArithUtils.format4(2, respSalesmanAnalyze.getTotalSale()));
                } else if (type == 3 || type == 4) {
                    if (examine_way == 1) {
                        tv_total.setText("￥" + ArithUtils.format4(2, respSalesmanAnalyze.getTotalSale()));
                    } else if (examine_way == 2) {
                        tv_total.setText("￥" + ArithUtils.format4(2, respSalesmanAnalyze.getTotalSale2()));
                    } else {
                        tv_total.setText("￥" + ArithUtils.format4(2, respSalesmanAnalyze.getTotalSale()) + "/" + "￥" + ArithUtils.format4(2, respSalesmanAnalyze.getTotalSale2()));
                    }
                }
                mHasLoadedOnce = true;
                // The new rows are appended to the shared list. The adapter is created on the
                // first success with type, so its rows can format per metric; after that it is
                // only notified.
                if (respSalesmanAnalyze.getSalesmanSale() != null) {
                    listCompanySaleBean.addAll(respSalesmanAnalyze.getSalesmanSale());
                }
                if (adapter == null) {
                    adapter = new SalesClerkAdapter(getActivity(), listCompanySaleBean, type);
                    lv_analyze.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Without a server message a short generic toast is shown; otherwise the server's
                // message is shown for longer.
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

    /**
     * 初始化折线图
     */
    private void initLineChart() {
        // Configures the line chart once: touch and drag highlighting stay on for the marker,
        // while zooming ends up disabled because the later setScaleEnabled(false) call wins.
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
        //显示表格线
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(ContextCompat.getColor(getActivity(), R.color.common_background_white));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setTextSize(7);
        // Minimum 0 and granularity 1 keep the axis labels on whole indices, matching the x
        // positions 0..n-1 that setData gives the entries.
        xAxis.setAxisMinimum(0f);
        //设置横轴间距
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f);
        YAxis leftAxis = mLineChart.getAxisLeft();
        //显示表格线
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setSpaceTop(10f);
        leftAxis.setSpaceBottom(0f);
        leftAxis.setDrawLimitLinesBehindData(true);
        mLineChart.getAxisRight().setEnabled(false);
        mLineChart.animateY(2000);

        Legend l = mLineChart.getLegend();
        l.setEnabled(false);
    }

    /**
     * 初始化饼状图
     */
    private void initPieChart() {
        // A description with empty text keeps any description from being visible.
        Description description = new Description();
        description.setText("");
        //设置文字颜色
        description.setTextColor(Color.RED);
        mPieChart.setDescription(description);
        mPieChart.setNoDataText("暂无数据");
        // Slice labels are hidden and values are shown as percentages, so each slice reads as that
        // salesman's share of the sum of all slice values.
        mPieChart.setDrawEntryLabels(false);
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
        mPieChart.setRotationEnabled(true);
        // No selection callback is registered for the pie.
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
     * 设置饼状图的数据
     */
    private void setPieChartData(SalesmanAnalyze salesmanAnalyze, boolean isChecked) {
        // Builds one slice per salesman. The value is qty for type 1 and amount1 for type 2. For
        // other types it depends on MainActivity.examine_way read at call time: 1 gives amount1, 2
        // gives amount2, and anything else follows the checkbox.
        ArrayList<PieEntry> yVals1 = new ArrayList<>();
        List<SalesmanAnalyze.SalesmanSaleBean> companySales = salesmanAnalyze.getSalesmanSale();
        if (companySales == null || companySales.size() == 0) {
            return;
        }
        for (int i = 0; i < companySales.size(); i++) {
            float num = 0;
            if (type == 1) {
                num = (float) companySales.get(i).getQty();
            } else if (type == 2) {
                num = (float) companySales.get(i).getAmount1();
            } else if (MainActivity.examine_way == 1) {
                num = (float) companySales.get(i).getAmount1();
            } else if (MainActivity.examine_way == 2) {
                num = (float) companySales.get(i).getAmount2();
            } else {
                if (!isChecked) {
                    num = (float) companySales.get(i).getAmount1();
                } else {
                    num = (float) companySales.get(i).getAmount2();
                }
            }
            // Negative values are set to 0 before entering the pie. For example, amounts 300, -50
            // and 100 become 300, 0 and 100, which show as 75%, 0% and 25%.
            if (num < 0) {
                num = 0;
            }
            yVals1.add(new PieEntry(num, companySales.get(i).getName()));
        }

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setValueTextColor(Color.TRANSPARENT);

        // The palettes are concatenated into one list; the data set reuses colours by index modulo
        // the list size when there are more salesmen than colours.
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
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.3f);
        dataSet.setValueLinePart2Length(0.4f);
        dataSet.setValueLineVariableLength(true);
        dataSet.setValueLineColor(Color.RED);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        PieData data = new PieData(dataSet);
        // PieData.setValueTextColor applies to every data set, so the value text ends up black
        // despite the transparent colour set on dataSet above.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        mPieChart.setData(data);
        // undo all highlights
        mPieChart.highlightValues(null);
        mPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }


    /**
     * Plots one entry per day at x = index. Type 1 uses qty; other types pass amount1 through
     * ArithUtils.format4(2, …) and parse it back, so the plotted y is the formatted value.
     * xAxisLabels holds the day names in the same order.
     */
    private void setData(SalesmanAnalyze analyze) {
        ArrayList<Entry> values = new ArrayList<>();
        final List<String> xAxisLabels = new ArrayList<>();
        final List<SalesmanAnalyze.DaySaleBean> daySales = analyze.getDaySale();
        for (int i = 0; i < daySales.size(); i++) {
            String y = ArithUtils.format4(2, daySales.get(i).getAmount1());
            if (type == 1) {
                values.add(new Entry(i, (float) daySales.get(i).getQty(), daySales.get(i).getName()));
            } else {
                values.add(new Entry(i, Float.parseFloat(y), daySales.get(i).getName()));
            }
            xAxisLabels.add(daySales.get(i).getName());
        }
        //如果是佣金，有考核考核也是一条折线
        ArrayList<Entry> values2 = new ArrayList<>();
        // The amount2 series is always built, but only types 3 and 4 display it.
        for (int i = 0; i < daySales.size(); i++) {
            values2.add(new Entry(i, (float) daySales.get(i).getAmount2()));
        }
        // Labels are drawn flat for up to 5 days; with 6 or more, for example a 7-day range, they
        // are rotated by -45 degrees.
        if (xAxisLabels.size() <= 5) {
            mLineChart.getXAxis().setLabelRotationAngle(0f);
        } else {
            //旋转45度
            mLineChart.getXAxis().setLabelRotationAngle(-45f);
        }
        // One label per day, with CustomXValueFormatter mapping each index back to its day name.
        mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
        mLineChart.getXAxis().setValueFormatter(new CustomXValueFormatter(xAxisLabels));
        // A new marker is set on every call; its callback receives the highlighted entry's x and
        // uses it as an index into daySales and xAxisLabels.
        final NewMarkerView markerView = new NewMarkerView(getActivity(), R.layout.custom_marker_view);
        markerView.setChartView(mLineChart);
        markerView.setCallBack(new NewMarkerView.CallBack() {
            @Override
            public void onCallBack(float x, String value) {
                // Entries sit on whole x values, so the cast yields the exact day index.
                int index = (int) x;
                if (index < 0 || index > daySales.size()) {
                    return;
                }
                String textTemp = xAxisLabels.get(index);
                // The marker text matches the metric. In combined examine_way mode, commission and
                // profit show two lines, the amount1 figure first and the amount2 figure below it.
                if (type == 1) {
                    textTemp = textTemp + " 销量:" + daySales.get(index).getQty();
                } else if (type == 2) {
                    textTemp = textTemp + " 销售额:" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                } else if (type == 3) {
                    if (examine_way == 1) {
                        textTemp = textTemp + " 提成(成本价):" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                    } else if (examine_way == 2) {
                        textTemp = xAxisLabels.get(index) + " 提成(考核价):" + ArithUtils.format4(2, daySales.get(index).getAmount2());
                    } else {
                        textTemp = textTemp + " 提成(成本价):" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                        textTemp = textTemp + "\n" + xAxisLabels.get(index) + " 提成(考核价):" + ArithUtils.format4(2, daySales.get(index).getAmount2());
                    }
                } else if (type == 4) {
                    if (examine_way == 1) {
                        textTemp = textTemp + " 成本利润:" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                    } else if (examine_way == 2) {
                        textTemp = xAxisLabels.get(index) + " 考核利润:" + ArithUtils.format4(2, daySales.get(index).getAmount2());
                    } else {
                        textTemp = textTemp + " 成本利润:" + ArithUtils.format4(2, daySales.get(index).getAmount1());
                        textTemp = textTemp + "\n" + xAxisLabels.get(index) + " 考核利润:" + ArithUtils.format4(2, daySales.get(index).getAmount2());
                    }
                }
                markerView.getTvContent().setText(textTemp);
            }
        });
        // MarkerView
        mLineChart.setMarker(markerView);
        // When data already exists, the values are replaced in place, keeping the colours and set
        // count from the first build. getDataSetByIndex returns null for index 1 when only one set
        // was added, hence the set2 check.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mLineChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) mLineChart.getData().getDataSetByIndex(1);
            set1.setValues(values);
            if (set2 != null) {
                set2.setValues(values2);
            }
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;
            set1 = new LineDataSet(values, "");
            set1.setDrawIcons(false);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            //如果是成本的话，那么就是蓝色，如果是考核的话，那么就是橙色
            if (examine_way == 1 || examine_way == 3 || type == 1 || type == 2) {
                set1.setColor(ContextCompat.getColor(getActivity(), R.color.blue_text_color));
                set1.setCircleColor(ContextCompat.getColor(getActivity(), R.color.blue_text_color));
            } else {
                set1.setColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                set1.setCircleColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
            }
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_hint));
            set1.setDrawFilled(false);
            set1.setFormLineWidth(1f);
            set1.setFormSize(15.f);
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            if (Utils.getSDKInt() >= 18) {
                //填充背景
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.fade_red);
                set1.setFillDrawable(drawable);
            } else {
                set1.setFillColor(Color.BLACK);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets
            // The orange amount2 line exists only for types 3 and 4, and is added only when
            // examine_way is 2 or 3. For example, type 3 with examine_way 1 shows one blue line.
            if (type == 3 || type == 4) {
                LineDataSet set2;
                set2 = new LineDataSet(values2, "");
                set2.setDrawIcons(false);
                set2.enableDashedHighlightLine(10f, 5f, 0f);
                set2.setColor(ContextCompat.getColor(getActivity(), R.color.orange));
                set2.setCircleColor(ContextCompat.getColor(getActivity(), R.color.orange));
                set2.setLineWidth(1f);
                set2.setCircleRadius(3f);
                set2.setDrawCircleHole(false);
                set2.setValueTextSize(9f);
                set2.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_hint));
                set2.setDrawFilled(false);
                set2.setFormLineWidth(1f);
                set2.setFormSize(15.f);
                set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                if (examine_way == 2 || examine_way == 3) {
                    dataSets.add(set2);
                }
            }

            LineData data = new LineData(dataSets);
            // Point values are hidden, so the marker is the only place day values appear.
            data.setDrawValues(false);//不显示数字
            mLineChart.setData(data);
        }
        // Forces a redraw so both the rebuilt data and the in-place updates appear at once.
        mLineChart.invalidate();
    }
}
