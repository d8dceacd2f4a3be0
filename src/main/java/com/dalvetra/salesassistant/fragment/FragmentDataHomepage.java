/*
 * Shows a sales dashboard. A request to the report endpoint returns a flat list of DataInfo rows,
 * and the loader task splits them by objType into total, category, store and time-segment lists.
 * The total row fills the summary text views, the sorted category and store lists feed three list
 * adapters, and the time segments drive a two-line chart comparing current and previous amounts.
 * Data is loaded on resume when MainActivity.isDataWatch is set, on a condition search, and after
 * a bill-type event with code 20; every load reads FragmentDataWatch.queryDate and the billType
 * field.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.dalvetra.salesassistant.activity.DataHomepageSeeCompleteActivity;
import com.dalvetra.salesassistant.activity.DataHomepageSeeMoreActivity;
import com.dalvetra.salesassistant.activity.DataStoreSeeMoreActivity;
import com.dalvetra.salesassistant.adapter.DataFirstAdapter;
import com.dalvetra.salesassistant.adapter.DataSecondAdapter;
import com.dalvetra.salesassistant.adapter.DataThirdAdapter;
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
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentDataHomepage extends LazyLoadBaseFragment{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;

	private LineChartInViewPager mLineChart;
	private TextView tv_ssje, tv_ssje_ssl, tv_xsl, tv_xsl_ssl;
	private View view;
	private TextView tv_ssje2, tv_ssje_ssl2;
	private TextView tv_kdj, tv_kdj_ssl;
	private TextView tv_switch;

	private DataFirstAdapter firstAdapter;
	private DataSecondAdapter secondAdapter;
	private DataThirdAdapter thirdAdapter;

	/**
	 * These lists are cleared and refilled in place on each load, never reassigned, so the objects
	 * handed to the adapters in initView stay the ones that change before notifyDataSetChanged.
	 */
	private List<DataInfo> categoryList = new ArrayList<>();
	private List<DataInfo> storeList = new ArrayList<>();
	/**
	 * Holds the same company rows as storeList, but this list is sorted by quantity instead of
	 * amount.
	 */
	private List<DataInfo> storeQtyList = new ArrayList<>();
	private List<DataInfo> timeSegmentList = new ArrayList<>();
	/**
	 * Receives rows whose objType is "total"; only its first element is read, for the summary
	 * views and the see-more list.
	 */
	private List<DataInfo> totalList = new ArrayList<>();
	private LayoutInflater mInflater;
	/**
	 * Sent as the billType request parameter; it starts as "all" and is replaced by the id carried
	 * in a code-20 event.
	 */
	private String billType = "all"; 

	public static FragmentDataHomepage newInstance(String param1, String param2) {
		FragmentDataHomepage fragment = new FragmentDataHomepage();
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
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_data_homepage;
	}

	@Override
	protected void initView(View rootView, LayoutInflater inflater) {
		// Both the root view and the inflater must be stored before the private initView runs,
		// because it finds views through view and inflates headers and footers through mInflater.
		this.view = rootView;
		mInflater = inflater;
		initView();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Loads only while MainActivity.isDataWatch is set; otherwise resuming leaves the last
		// loaded figures on screen.
		if (MainActivity.isDataWatch) {
			new HomepageDataInfoTask().execute();
		}
	}

	@Override
	public void conditionSearch(Map<String, String> value) {
		// Ignores the passed map and reloads with the shared FragmentDataWatch.queryDate and the
		// current billType.
		new HomepageDataInfoTask().execute();
	}

	private void initView() {
		ListView lv_first = (ListView) view.findViewById(R.id.date_homepage_lv1);
		ListView lv_second = (ListView) view
				.findViewById(R.id.date_homepage_lv2);
		ListView lv_third = (ListView) view.findViewById(R.id.date_homepage_lv3);
		TextView tv_see_complete = (TextView) view
				.findViewById(R.id.data_homepage_tv_see_more);
		mLineChart = (LineChartInViewPager) view
				.findViewById(R.id.data_homepage_lc);
		tv_ssje = (TextView) view.findViewById(R.id.data_homepage_tv_ssje);
		tv_ssje_ssl = (TextView) view
				.findViewById(R.id.data_homepage_tv_ssje_ssl);
		tv_xsl = (TextView) view.findViewById(R.id.data_homepage_tv_xsl);
		tv_xsl_ssl = (TextView) view.findViewById(R.id.data_homepage_tv_xsl_ssl);
		tv_ssje2 = (TextView) view.findViewById(R.id.data_homepage_tv_ssje2);
		tv_ssje_ssl2 = (TextView) view
				.findViewById(R.id.data_homepage_tv_ssje_ssl2);
		tv_kdj = (TextView) view.findViewById(R.id.data_homepage_tv_kdj);
		tv_kdj_ssl = (TextView) view.findViewById(R.id.data_homepage_tv_kdj_ssl);
		tv_switch = (TextView) view.findViewById(R.id.data_homepage_tv_switch);

		// Headers and footers are added before setAdapter, so each ListView wraps its adapter with
		// them. As a result, the header takes position 0 and the footer comes last.
		View threeTitleHeader = mInflater.inflate(
				R.layout.header_data_three_title, null);
		View seeMoreFooter = mInflater.inflate(R.layout.footer_data_see_more,
				null);
		lv_first.addHeaderView(threeTitleHeader);
		lv_first.addFooterView(seeMoreFooter, null, true);
		firstAdapter = new DataFirstAdapter(getActivity(), categoryList, 5);
		lv_first.setAdapter(firstAdapter);

		View oneTitleHeader = mInflater.inflate(R.layout.header_data_one_title,
				null);
		View seeMoreFooter2 = mInflater.inflate(R.layout.footer_data_see_more,
				null);
		lv_second.addHeaderView(oneTitleHeader);
		lv_second.addFooterView(seeMoreFooter2, null, true);
		secondAdapter = new DataSecondAdapter(getActivity(), storeList, 5);
		lv_second.setAdapter(secondAdapter);

		View complexTitleHeader = mInflater.inflate(
				R.layout.header_data_complex_title, null);
		// The third list gets a header but no footer, so no item click handler is attached to it.
		lv_third.addHeaderView(complexTitleHeader);
		thirdAdapter = new DataThirdAdapter(getActivity(), storeQtyList, 5);
		lv_third.setAdapter(thirdAdapter);

		tv_see_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						DataHomepageSeeCompleteActivity.class);
				intent.putExtra("title", FragmentDataWatch.queryDate);
				startActivity(intent);
			}
		});

		lv_first.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This branch runs only for a tap on the footer. The clicked position must be the
				// last visible child, and the wrapped count must exceed the header plus the
				// footer. Example: header, 3 rows and footer give 5 children and a count of 5, so
				// only position 4, the footer, passes; with no rows the count is 2 and nothing
				// opens.
				if (parent.getChildCount() == position + 1
						&& parent.getAdapter().getCount() > 2) {
					// The renamed total row is put in front of a copy of categoryList, so the detail
					// page shows the overall figure first while the homepage's list stays as
					// loaded, however often the footer is tapped.
					ArrayList<DataInfo> seeMoreList = new ArrayList<>(categoryList);
					if (!totalList.isEmpty()) {
						DataInfo dataInfo = totalList.get(0);
						dataInfo.setObjName("销售额");
						seeMoreList.add(0, dataInfo);
					}
					Intent intent = new Intent(getActivity(), DataHomepageSeeMoreActivity.class);
					intent.putExtra("title", FragmentDataWatch.queryDate);
					intent.putExtra("categoryList", seeMoreList);
					startActivity(intent);
				} 
			}
		});
		lv_second.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same footer test as the category list: the tap must be on the last visible
				// child, and there must be at least one store row between the header and the
				// footer.
				if (parent.getChildCount() == position + 1
						&& parent.getAdapter().getCount() > 2) {
					Intent intent = new Intent(getActivity(),
							DataStoreSeeMoreActivity.class);
					intent.putExtra("title", FragmentDataWatch.queryDate);
					startActivity(intent);
				}
			}
		});
		tv_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					// Opens the bill-type picker with code 20, the same code that onMessageEvent
					// handles to apply the choice and reload.
					FragmentHelpDataBillType fragmentHelpDataBillType = FragmentHelpDataBillType.newInstance(20, null);
					fragmentHelpDataBillType.show(getActivity().getSupportFragmentManager(), "HelpDialog");
				}
			}
		});
		initLineChart();
	}

	private void initLineChart() {
		mLineChart.setDrawGridBackground(false);
		mLineChart.getDescription().setEnabled(false);
		mLineChart.setNoDataText("暂无数据");
		// enable touch gestures
		mLineChart.setTouchEnabled(true);
		// enable scaling and dragging
		mLineChart.setDragEnabled(true);
		mLineChart.setScaleEnabled(true);
		mLineChart.setPinchZoom(false);

		mLineChart.setDrawMarkers(true);
		// This later call overrides setScaleEnabled(true) above, so the chart ends up with scaling
		// turned off while dragging and highlight-on-drag stay on.
		mLineChart.setScaleEnabled(false);
		mLineChart.setDrawGridBackground(false);
		mLineChart.setHighlightPerDragEnabled(true);

		XAxis xAxis = mLineChart.getXAxis();
		xAxis.setDrawGridLines(true);
		xAxis.setGridColor(ContextCompat.getColor(getActivity(),
				R.color.common_background_white));
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(Color.GRAY);
		xAxis.setTextSize(7f);
		xAxis.setXOffset(0);
		// The axis starts at 0 and uses a granularity of 1, which lines the labels up with the
		// integer x indices that setData gives each time segment.
		xAxis.setAxisMinimum(0f);
		xAxis.setGranularityEnabled(true);
		xAxis.setGranularity(1f);

		YAxis leftAxis = mLineChart.getAxisLeft();
		leftAxis.setDrawGridLines(true);
		leftAxis.setDrawZeroLine(false);
		leftAxis.setSpaceTop(10f);
		leftAxis.setSpaceBottom(0f);
		leftAxis.setDrawLimitLinesBehindData(true);

		// Only the left axis shows values, and the legend is hidden because both datasets are
		// created with empty labels.
		mLineChart.getAxisRight().setEnabled(false);
		mLineChart.animateY(2000);

		// hide the legend
		Legend l = mLineChart.getLegend();
		l.setEnabled(false);
	}

	private void setData() {
		// Expects timeSegmentList to be sorted already, because list order becomes the x position.
		// The loader sorts it before calling this method, and calls it only when the list is
		// non-empty.
		final List<DataInfo> daySales = timeSegmentList;
		ArrayList<Entry> values = new ArrayList<>();
		final List<String> xAxisLabels = new ArrayList<>();
		for (int i = 0; i < daySales.size(); i++) {
			// Each point uses its list index as x and the current amount as y; objId is attached
			// as the entry's data and also used as the axis label.
			values.add(new Entry(i, (float)daySales.get(i).getAmounts(),
					daySales.get(i).getObjId()));
			xAxisLabels.add(daySales.get(i).getObjId());// x轴数据
		}
		ArrayList<Entry> values2 = new ArrayList<>();
		for (int i = 0; i < daySales.size(); i++) {
			// The second series uses the same x indices with the previous-period amount, so both
			// lines share one label per segment.
			values2.add(new Entry(i, (float)daySales.get(i).getPreAmounts()));
		}
		
		// Up to five labels are drawn flat; from six on they are tilted by -45 degrees so they do
		// not overlap.
		if (xAxisLabels.size() <= 5) {
			mLineChart.getXAxis().setLabelRotationAngle(0);
		} else {
			mLineChart.getXAxis().setLabelRotationAngle(-45f);
		}
		// 设置显示的个数
		mLineChart.getXAxis().setLabelCount(xAxisLabels.size());
		mLineChart.getXAxis().setValueFormatter(
				new CustomXValueFormatter(xAxisLabels));

		final NewMarkerView markerView = new NewMarkerView(getActivity(),
				R.layout.custom_marker_view);
		markerView.setChartView(mLineChart);
		markerView.setCallBack(new NewMarkerView.CallBack() {
			@Override
			public void onCallBack(float x, String value) {
				// The highlighted x value is cast to an index into daySales and xAxisLabels, which
				// is valid because entries were created at x = 0, 1, 2 and so on.
				int n = (int) x;
				if (n < 0 || n > daySales.size()) {
					return;
				}

				// The marker shows two lines for the segment: its label with the current amount,
				// then its label with the previous amount, each passed through ArithUtils.format4
				// with 2.
				String textTemp = xAxisLabels.get(n);
				textTemp += " 本期:"
						+ ArithUtils.format4(2, daySales.get(n).getAmounts());
				textTemp += "\n" + xAxisLabels.get(n) + " 上期:"
						+ ArithUtils.format4(2, daySales.get(n).getPreAmounts());
				markerView.getTvContent().setText(textTemp);
			}
		});
		mLineChart.setMarker(markerView);

		// When data from an earlier load exists, its two datasets are updated in place so their
		// styling is kept. This relies on the else branch always creating exactly two sets,
		// current at index 0 and previous at index 1. After mLineChart.clear() there is no data,
		// so the next call rebuilds both sets.
		if (mLineChart.getData() != null
				&& mLineChart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) mLineChart.getData()
					.getDataSetByIndex(0);
			LineDataSet set2 = (LineDataSet) mLineChart.getData()
					.getDataSetByIndex(1);
			set1.setValues(values);
			set2.setValues(values2);
			LineData data1 = mLineChart.getData();
			mLineChart.getData().notifyDataChanged();

			// Both the LineData and the chart must be notified so that axis ranges are recomputed
			// for the new values before the redraw.
			mLineChart.notifyDataSetChanged();
		} else {
			// create a dataset and give it a type
			LineDataSet set1 = new LineDataSet(values, "");

			set1.setDrawIcons(false);
			// draw dashed highlight line
			set1.enableDashedHighlightLine(10f, 5f, 0f);
			// lines and points
			set1.setColor(ContextCompat.getColor(getActivity(),
					R.color.blue_text_color));
			set1.setCircleColor(ContextCompat.getColor(getActivity(),
					R.color.blue_text_color));
			// line thickness and point size
			set1.setLineWidth(1f);
			set1.setCircleRadius(3f);
			// draw points as solid circles
			set1.setDrawCircleHole(false);

			// text size and color of values
			set1.setValueTextSize(9f);
			set1.setValueTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_color_hint));

			set1.setDrawFilled(false);

			// customize legend entry
			set1.setFormLineWidth(1f);
			set1.setFormSize(15.f);

			set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

			// The fill drawable is set only on API 18 and above, with a plain colour below that.
			// Neither is drawn while setDrawFilled stays false.
			if (Utils.getSDKInt() >= 18) {
				// fill drawable only supported on api level 18 and above
				Drawable drawable = ContextCompat.getDrawable(getActivity(),
						R.drawable.fade_red);
				set1.setFillDrawable(drawable);
			} else {
				set1.setFillColor(Color.BLACK);
			}

			ArrayList<ILineDataSet> dataSets = new ArrayList<>();
			dataSets.add(set1); // add the datasets

			// create a dataset and give it a type
			LineDataSet set2 = new LineDataSet(values2, "");

			set2.setDrawIcons(false);
			// draw dashed highlight line
			set2.enableDashedHighlightLine(10f, 5f, 0f);
			// lines and points
			set2.setColor(ContextCompat.getColor(getActivity(),
					R.color.yellow_text_color));
			set2.setCircleColor(ContextCompat.getColor(getActivity(),
					R.color.yellow_text_color));
			// line thickness and point size
			set2.setLineWidth(1f);
			set2.setCircleRadius(3f);
			// draw points as solid circles
			set2.setDrawCircleHole(false);

			// text size and color of values
			set2.setValueTextSize(9f);
			set2.setValueTextColor(ContextCompat.getColor(getActivity(),
					R.color.text_color_hint));

			set2.setDrawFilled(false);

			// customize legend entry
			set2.setFormLineWidth(1f);
			set2.setFormSize(15.f);

			set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

			dataSets.add(set2); // add the datasets

			// create a data object with the datasets
			LineData data = new LineData(dataSets);
			// Per-point value labels are turned off; the marker view shows the numbers instead.
			data.setDrawValues(false);// 不显示每个点上的汇总数值

			 mLineChart.setData(data);
		}
		mLineChart.invalidate();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Subscribing only between onStart and onStop means bill-type events are received only
		// while the fragment is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent){
	    // Reads index 0 as the bill type id and index 2 as the text shown on the switch, so the
	    // event's string array must have at least three elements.
	    String id = messageEvent.getStrings()[0];
	    int code = messageEvent.getCode();
	    String showText = messageEvent.getStrings()[2];
	    
	    switch (code) {
		// Code 20 matches the code that the switch click passes to the picker dialog. Other codes
		// are ignored.
		case 20:
	        // 切换单据类型后重新加载
	        billType = id;
	        tv_switch.setText(showText);
	        new HomepageDataInfoTask().execute();
			break;
		default:
			break;
		}
	}

	// 异步请求首页数据
	private class HomepageDataInfoTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Each execution creates its own task, with its own dialog, result message and parsed
		 * rows, because an AsyncTask instance can run only once.
		 */
		private LoadingDialog loadingDialog;

		private String mResultMsg;
		private List<DataInfo> mListData = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			// The blocking dialog cannot be dismissed by touching outside it, and it stays up
			// until onPostExecute.
			loadingDialog.show(getFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Builds the body as bizparams.data with queryDate, reportCode, billType and a
				// nested companyBiz, plus sysparams with company, platform, token and user id, all
				// routed by requrl.
				JSONObject obj1 = new JSONObject();
				obj1.put("queryDate", FragmentDataWatch.queryDate);
				obj1.put("reportCode", "FromAndroid");
				obj1.put("billType", billType);
				JSONObject obj4 = new JSONObject();
				obj4.put("companyCode", MainActivity.gsdm);
				obj1.put("companyBiz", obj4);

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

				// Runs on the background thread; any network, JSON or Gson failure is caught below
				// and reported as false.
				String result = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(result);
				// Only resultcode 200 counts as success. Each element of returndata.data is
				// converted from its JSON text into a DataInfo.
				if (json.getInt("resultcode") == 200) {
					JSONArray jsonArray = json.getJSONObject("returndata")
							.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						DataInfo dataInfo = GsonUtils.gsonToBean(
								obj.toString(), DataInfo.class);
						mListData.add(dataInfo);
					}
					return true;
				} else {
					// The server message is kept for the toast. If an exception occurs instead, it
					// stays null and the generic toast is shown.
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// The dialog is dismissed before the isAdded check, so it is closed even when the
			// fragment has been detached and the results are dropped.
			loadingDialog.dismiss();
			if (!isAdded()) {// 如果没有添加到fragment中，就直接返回
				return;
			}
			if (aBoolean) {
				// Every list is cleared before the new rows are distributed, so repeated loads
				// replace the old rows instead of adding to them.
				totalList.clear();
				categoryList.clear();
				storeList.clear();
				storeQtyList.clear();
				timeSegmentList.clear();
				for (int i = 0; i < mListData.size(); i++) {
					DataInfo dataInfo = mListData.get(i);
					String objType = dataInfo.getObjType();
					// Rows are routed by objType. Company rows go into both store lists, and rows
					// with any other type are dropped.
					if ("total".equals(objType)) {
						totalList.add(dataInfo);
					} else if ("category".equals(objType)) {
						categoryList.add(dataInfo);
					} else if ("company".equals(objType)) {
						storeList.add(dataInfo);
						storeQtyList.add(dataInfo);
					} else if ("timeSegment".equals(objType)) {
						timeSegmentList.add(dataInfo);
					}
				}
				// Sorts segments numerically. An objId containing 点 is parsed from the text before
				// its last occurrence, and any other objId is parsed whole. Example: "9点" gives 9
				// and "14" gives 14, so 9 comes first, which plain string order would reverse.
				Collections.sort(timeSegmentList, new Comparator<DataInfo>() {
					@Override
					public int compare(DataInfo lhs, DataInfo rhs) {
						String timeSegment1 = lhs.getObjId();
						String timeSegment2 = rhs.getObjId();
						int seg1, seg2;
						if (timeSegment1.contains("点")) {
							seg1 = Integer.parseInt(timeSegment1.substring(0,
									timeSegment1.lastIndexOf("点")));
						} else {
							seg1 = Integer.parseInt(timeSegment1);
						}
						if (timeSegment2.contains("点")) {
							seg2 = Integer.parseInt(timeSegment2.substring(0,
									timeSegment2.lastIndexOf("点")));
						} else {
							seg2 = Integer.parseInt(timeSegment2);
						}
						return seg1 - seg2;
					}
				});
				// An empty segment list clears the chart, which removes its data so the next
				// setData builds fresh datasets.
				if (timeSegmentList.isEmpty()) {// 没有时段数据时清空图表
					mLineChart.clear();
				} else {
					setData();
				}

				// 设置"总"内容
				DataInfo totalDataInfo = totalList.isEmpty() ? new DataInfo() : totalList.get(0);
				double amounts = totalDataInfo.getAmounts();
				double amountsIncRate = totalDataInfo.getAmountsIncRate();
				tv_ssje.setText(ArithUtils.format4(2, amounts));
				// BaseTools.switchTextColor takes the target view along with the rate and returns
				// the text that goes inside that view's label.
				String amountsIncRateStr = BaseTools.switchTextColor(
						getActivity(), tv_ssje_ssl, amountsIncRate);
				tv_ssje_ssl.setText(getString(
						R.string.data_watch_homepage_total_rate,
						amountsIncRateStr));
				tv_xsl.setText(totalDataInfo.getQty() + "");
				double qtyIncRate = totalDataInfo.getQtyIncRate();
				String qtyIncRateStr = BaseTools.switchTextColor(getActivity(),
						tv_xsl_ssl, qtyIncRate);
				tv_xsl_ssl.setText("(" + qtyIncRateStr + "%)");
				// The second amount block repeats the total amount and its rate, wrapped in "(…%)"
				// instead of the string resource used above.
				tv_ssje2.setText(ArithUtils.format4(2, amounts));
				String amountsIncRateStr2 = BaseTools.switchTextColor(
						getActivity(), tv_ssje_ssl2, amountsIncRate);
				tv_ssje_ssl2.setText("(" + amountsIncRateStr2 + "%)");
				tv_kdj.setText(ArithUtils.format4(2,
						totalDataInfo.getUnitPrice()));
				double unitPriceIncRate = totalDataInfo.getUnitPriceIncRate();
				String unitPriceIncRateStr = BaseTools.switchTextColor(
						getActivity(), tv_kdj_ssl, unitPriceIncRate);
				tv_kdj_ssl.setText("(" + unitPriceIncRateStr + "%)");

				// Sorts by amount in descending order: a comparison returns -1 when the left
				// amount is larger. Example: 300 against 100 gives -1, so the 300 row comes first.
				Collections.sort(categoryList, new Comparator<DataInfo>() {
					@Override
					public int compare(DataInfo lhs, DataInfo rhs) {
						double amount2 = rhs.getAmounts();
						double amount1 = lhs.getAmounts();
						return amount2 < amount1 ? -1
								: (amount2 == amount1 ? 0 : 1);
					}
				});
				Collections.sort(storeList, new Comparator<DataInfo>() {
					@Override
					public int compare(DataInfo lhs, DataInfo rhs) {
						double amount2 = rhs.getAmounts();
						double amount1 = lhs.getAmounts();
						return amount2 < amount1 ? -1
								: (amount2 == amount1 ? 0 : 1);
					}
				});
				// Orders the same company rows by quantity, largest first, for the third list.
				// This is independent of storeList's amount order.
				Collections.sort(storeQtyList, new Comparator<DataInfo>() {
					@Override
					public int compare(DataInfo lhs, DataInfo rhs) {
						double qty2 = rhs.getQty();
						double qty1 = lhs.getQty();
						return qty2 < qty1 ? -1 : (qty2 == qty1 ? 0 : 1);
					}
				});

				// The adapters are notified only after every list has been refilled and sorted, so
				// each list redraws once with its final order.
				firstAdapter.notifyDataSetChanged();
				secondAdapter.notifyDataSetChanged();
				thirdAdapter.notifyDataSetChanged();

			} else {
				// A failed request without a server message shows a short generic toast; a server
				// message is shown with the long duration.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getActivity(), mResultMsg,
							Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
