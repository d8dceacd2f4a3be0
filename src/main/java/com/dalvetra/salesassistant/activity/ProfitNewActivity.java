/*
 * Shows a profit report as a styled list and lets the user narrow it by date range, company and
 * company type. On creation it restores the saved date-range choice from shared preferences, works
 * out the start and end dates, and runs ProfitInfoTask, which posts the query and fills two cached
 * lists: every returned row, and only the rows whose needTab is null. The detail checkbox copies
 * one of these caches into listData, the list the adapter is bound to. The filter popup sets the
 * preset, the custom dates and the company choices; the company choices arrive as EventBus
 * MessageEvents. Confirm and reset save the preset index, clear the caches and reload. The
 * EventBus registration made in onCreate is undone in onDestroy.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.AssetNew;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.Profit;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompanyType;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * - 利润报表
 */
public class ProfitNewActivity extends BaseActivity {

  private TextView tv_filter;
  private ListView lv_search;
  private TextView tv_bannerDate;
  private CheckBox cb_showDetail;

  private PopupWindow mPopupWindow;
  private RadioGroup rdg;
  private TextView tv_start;
  private TextView tv_end;
  private TextView tv_company;
  private TextView tv_companyType;

  private DatePickerDialog.OnDateSetListener endDateListener;
  private DatePickerDialog endDatePickerDialog;
  private DatePickerDialog.OnDateSetListener startDateListener;
  private DatePickerDialog startDatePickerDialog;

  private FragmentHelpCompany fragmentHelpCompany;
  private FragmentHelpCompanyType fragmentHelpCompanyType;
  private SharedPreferences sp;


  private Calendar calendar1 = Calendar.getInstance();
  private Calendar calendar2 = Calendar.getInstance();

  /**
   * Preset used when no index has been saved and when the filter is reset; index 1 is the week
   * range in every switch on dateIndex.
   */
  private final int defaultIndex = 1;
  /**
   * dateStart and dateEnd are the strings sent to the server; dateIndex is the preset (0 today, 1
   * week, 2 month, 3 custom) that is saved on confirm.
   */
  private String dateStart;
  private String dateEnd;
  private int dateIndex;

  /**
   * Both stay null until the user picks a company or a type, and are set back to null on reset.
   */
  private String companyTypeId;
  private String companyCode;

  /**
   * The adapter keeps a reference to listData, so the list object is never replaced; it is only
   * cleared and refilled from one of the two caches below.
   */
  private List<AssetNew> listData = new ArrayList<>();
  /**
   * listDataNoDetails holds only the rows whose needTab is null; listDataHasDetails holds every
   * row, so it is always a superset of the other.
   */
  private List<AssetNew> listDataNoDetails = new ArrayList<>();
  private List<AssetNew> listDataHasDetails = new ArrayList<>();
  private CommonAdapter<AssetNew> mAdapter;
  private boolean isShowDetail;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profit_new);

    tv_title = (TextView) findViewById(R.id.common_tv_title);

    ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
    tv_filter = (TextView) findViewById(R.id.asset_new_tv_filter);
    lv_search = (ListView) findViewById(R.id.asset_new_lv);
    tv_bannerDate = (TextView) findViewById(R.id.asset_new_tv_date);
    cb_showDetail = (CheckBox) findViewById(R.id.asset_new_cb_show_detail);

    setListener();

    // These defaults are overwritten by the switch for indexes 0 to 3; a stored index outside that
    // range keeps them (start from getCurrentMonthRange()[0], end today).
    dateStart = FormatUtils.getCurrentMonthRange()[0];
    dateEnd = FormatUtils.getCurrentDate("yyyy-MM-dd");
    tv_title.setText("利润");

    sp = getSharedPreferences("date_range_params", MODE_PRIVATE);
    // Uses the same key that the confirm and reset branches write, so the last confirmed preset
    // comes back on the next launch.
    dateIndex = sp.getInt("dateIndexOfProfit2", defaultIndex);
    switch (dateIndex) {
      case 0: // 今天
        dateEnd = dateStart = FormatUtils.getCurrentDate("yyyy-MM-dd");
        break;
      case 1: // 本周
        String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
        dateStart = weekRange[0];
        dateEnd = weekRange[1];
        break;
      case 2: // 本月
        String[] monthRange = FormatUtils.getCurrentMonthRange();
        dateStart = monthRange[0];
        dateEnd = monthRange[1];
        break;
      case 3: // 选择时间段
        String[] monthRange2 = FormatUtils.getCurrentMonthRange();
        String currentDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
        dateStart = monthRange2[0];
        dateEnd = currentDate;
        break;
    }
    tv_bannerDate.setText(getString(R.string.date_search_range, dateStart, dateEnd));
    // Registration is needed before the company help dialogs can deliver their picks to
    // onMessageEvent.
    EventBus.getDefault().register(this);

    // First load uses the dates computed above with no company filters.
    new ProfitInfoTask().execute();
  }

  private void setListener() {
    ibtn_back.setOnClickListener(this);
    tv_filter.setOnClickListener(this);

    lv_search.setOnScrollListener(this);
    // The row style depends on keyLevel: level 2 gets a normal font, a small indent and its
    // levelTwoNo; level 1 is bold and prefixed with firstLevelNo; any other level gets a deeper
    // indent in the hint color. ListView reuses row views, so every branch sets both the typeface
    // and the color; without that, a bold level-1 style could carry over to a detail row.
    mAdapter = new CommonAdapter<AssetNew>(getApplicationContext(), listData, R.layout.item_asset_new) {

      @Override
      public void convert(ViewHolder helper, AssetNew assetNew) {
        TextView tv_keyName = (TextView) helper.getView(R.id.item_asset_new_item);
        TextView tv_value = (TextView) helper.getView(R.id.item_asset_new_amount);

        if (assetNew.getKeyLevel() == 2) {

          tv_keyName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          // Trims the name and removes every space inside it before adding the two-space indent.
          helper.setText(R.id.item_asset_new_item, "  " + assetNew.getLevelTwoNo() + "、"
              + assetNew.getKeyName().trim().replace(" ", ""));
          tv_keyName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_text_color));
          tv_value.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          tv_value.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_text_color));
        } else if (assetNew.getKeyLevel() == 1) {
          tv_keyName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
          // Drops the 【 and 】 brackets from level-1 names.
          helper.setText(R.id.item_asset_new_item, assetNew.getFirstLevelNo() + "、" + assetNew.getKeyName().replace("【", "").replace("】", ""));
          tv_keyName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_text_color));
          tv_value.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
          tv_value.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_text_color));
        } else {
          tv_keyName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          helper.setText(R.id.item_asset_new_item, "        " + assetNew.getKeyName().replace(" ", ""));

          tv_keyName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color_hint));
          tv_value.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          tv_value.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color_hint));
        }

        // Every row, whatever its level, shows its value through ArithUtils.format4 with 2 as the
        // first argument.
        tv_value.setText(ArithUtils.format4(2, assetNew.getValue()));
      }
    };
    lv_search.setAdapter(mAdapter);
    lv_search.setOnItemClickListener(this);

    // Toggling the checkbox rebuilds the visible list from the cached rows without a new request.
    cb_showDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isShowDetail = isChecked;
        listData.clear();
        if (isChecked) {
          listData.addAll(listDataHasDetails);
        } else {
          listData.addAll(listDataNoDetails);
        }
        mAdapter.notifyDataSetChanged();
      }
    });
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Dispatches on the clicked view's id. tv_start and tv_end are null until the popup is built, so
   * the back and filter branches must be tested first.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == ibtn_back.getId()) {
      finish();
    } else if (id == R.id.asset_new_tv_filter) {
      // Builds the popup on first use, then shows it below the filter text.
      getPopupWindowInstance();
      mPopupWindow.showAsDropDown(v, 0, 0);
    } else if (id == R.id.ppw_asset_new_filter_tv_company) {
      if (fragmentHelpCompany == null) {
        fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
      }
      fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
    } else if (id == R.id.ppw_asset_new_filter_tv_company_type) {
      if (fragmentHelpCompanyType == null) {
        fragmentHelpCompanyType = FragmentHelpCompanyType.newInstance(null, null);
      }
      fragmentHelpCompanyType.show(getSupportFragmentManager(), "HelpDialog");
    } else if (id == tv_start.getId()) {
      // The picker opens at the date already in the field: the text is parsed into calendar1, a
      // fresh dialog is built, and updateDate moves it to that date before it is shown.
      String startTime = tv_start.getText().toString();
      calendar1.setTime(FormatUtils.stringToDate(startTime));
      showStartDateDialog();
      startDatePickerDialog.updateDate(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
          calendar1.get(Calendar.DAY_OF_MONTH));
      startDatePickerDialog.show();
    } else if (id == tv_end.getId()) {
      String endTime = tv_end.getText().toString();
      calendar2.setTime(FormatUtils.stringToDate(endTime));
      showEndDateDialog();
      endDatePickerDialog.updateDate(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
          calendar2.get(Calendar.DAY_OF_MONTH));
      endDatePickerDialog.show();
    } else if (id == R.id.ppw_filter_btn_reset) {//重置
      mPopupWindow.dismiss();
      String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
      dateStart = weekRange[0];
      dateEnd = weekRange[1];
      tv_start.setText(dateStart);
      tv_end.setText(dateEnd);
      tv_bannerDate.setText(getString(R.string.date_search_range, dateStart, dateEnd));
      rdg.check(R.id.ppw_range_ibtn_week);
      tv_company.setText(null);
      tv_companyType.setText(null);
      companyTypeId = null;
      companyCode = null;
      // The caches must be emptied because onPostExecute appends to them; if they were kept, the
      // reload would show every row twice.
      listData.clear();
      listDataHasDetails.clear();
      listDataNoDetails.clear();

      SharedPreferences.Editor editor = sp.edit();
      editor.putInt("dateIndexOfProfit2", defaultIndex);
      // commit writes synchronously, so the saved index is in place before the reload starts.
      editor.commit();
      onNextOperating(1);
    } else if (id == R.id.ppw_filter_btn_confirm) {//确定
      mPopupWindow.dismiss();
      // Confirm takes its dates from the popup fields, which were filled either by the radio
      // listener or by the date pickers.
      dateStart = tv_start.getText().toString();
      dateEnd = tv_end.getText().toString();
      tv_bannerDate.setText(getString(R.string.date_search_range, dateStart, dateEnd));
      listData.clear();
      listDataHasDetails.clear();
      listDataNoDetails.clear();
      SharedPreferences.Editor editor = sp.edit();
      editor.putInt("dateIndexOfProfit2", dateIndex);
      editor.commit();
      onNextOperating(2);
    }
  }

  /**
   * Clears the visible list and refreshes the adapter so old rows disappear while the loading
   * dialog is up, then starts a new request; callers clear the caches first.
   */
  private void onNextOperating(final int flag) {
    listData.clear();
    if (mAdapter != null) {
      listData.clear();
      mAdapter.notifyDataSetChanged();
    }
    new ProfitInfoTask().execute();
  }

  /**
   * Creates the popup on the first call; if it already exists and is showing, it is dismissed
   * instead.
   */
  private void getPopupWindowInstance() {
    if (null != mPopupWindow) {
      if (mPopupWindow.isShowing()) {
        mPopupWindow.dismiss();
        return;
      }
    } else {
      initPopupWindow();
    }
  }


  /**
   * - 初始popupWindow
   */
  private void initPopupWindow() {
    View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_profit_new_filter, null);
    View rootView = findViewById(R.id.asset_new_container);
    // The height is the container height minus the filter bar and the title, so the popup covers
    // the area below them. This relies on the views having been laid out, which holds because the
    // method runs from a click.
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
    mPopupWindow.setOutsideTouchable(true);
    mPopupWindow.setFocusable(true);
    mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    rdg = (RadioGroup) contentView.findViewById(R.id.ppw_range_rdg);
    tv_start = (TextView) contentView.findViewById(R.id.ppw_range_tv_start);
    tv_end = (TextView) contentView.findViewById(R.id.ppw_range_tv_end);
    tv_company = (TextView) contentView.findViewById(R.id.ppw_asset_new_filter_tv_company);
    tv_companyType = (TextView) contentView.findViewById(R.id.ppw_asset_new_filter_tv_company_type);
    Button btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
    Button btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
    // The click listeners on the date fields are removed first, so only the custom choice
    // (dateIndex 3) lets the user open the pickers. Choosing month, for example, sets dateIndex to
    // 2 and fills both fields from getCurrentMonthRange.
    rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        tv_start.setOnClickListener(null);
        tv_end.setOnClickListener(null);

        switch (checkedId) {
          case R.id.ppw_range_ibtn_today:
            dateIndex = 0;
            String currentDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
            tv_start.setText(currentDate);
            tv_end.setText(currentDate);
            break;
          case R.id.ppw_range_ibtn_week:
            dateIndex = 1;
            String[] weekRange = FormatUtils.getCurrentWeekRangeNoTime();
            tv_start.setText(weekRange[0]);
            tv_end.setText(weekRange[1]);
            break;
          case R.id.ppw_range_ibtn_month:
            dateIndex = 2;
            String[] monthRange = FormatUtils.getCurrentMonthRange();
            tv_start.setText(monthRange[0]);
            tv_end.setText(monthRange[1]);
            break;
          case R.id.ppw_range_ibtn_other:
            dateIndex = 3;
            String[] monthRange2 = FormatUtils.getCurrentMonthRange();
            String currentDate2 = FormatUtils.getCurrentDate("yyyy-MM-dd");
            tv_start.setText(monthRange2[0]);
            tv_end.setText(currentDate2);
            tv_start.setOnClickListener(ProfitNewActivity.this);
            tv_end.setOnClickListener(ProfitNewActivity.this);
            break;
        }
      }
    });

    tv_company.setOnClickListener(this);
    tv_companyType.setOnClickListener(this);
    btn_reset.setOnClickListener(this);
    btn_confirm.setOnClickListener(this);

    // Checks the button for the current preset. This fires the listener above, so the date fields
    // are filled before the popup is first shown.
    switch (dateIndex) {
      case 0:
        rdg.check(R.id.ppw_range_ibtn_today);
        break;
      case 1:
        rdg.check(R.id.ppw_range_ibtn_week);
        break;
      case 2:
        rdg.check(R.id.ppw_range_ibtn_month);
        break;
      case 3:
        rdg.check(R.id.ppw_range_ibtn_other);
        break;
    }
  }


  /**
   * Builds a new listener and dialog on each call but does not show the dialog; onClick moves it
   * to the field's date and shows it. Calendar months start at 0, so monthOfYear 2 with dayOfMonth
   * 7 is written as "-03-07", with a zero added below 10.
   */
  private void showStartDateDialog() {
    startDateListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        tv_start.setText(year + "-" + ((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))) + "-"
            + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)));
        calendar1.set(Calendar.YEAR, year);
        calendar1.set(Calendar.MONTH, monthOfYear);
        calendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      }
    };
    startDatePickerDialog = new DatePickerDialog(this,
        DatePickerDialog.THEME_HOLO_LIGHT, startDateListener,
        calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
        calendar1.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Same as showStartDateDialog, but for the end field and calendar2.
   */
  private void showEndDateDialog() {
    endDateListener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        tv_end.setText(year + "-" + ((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))) + "-"
            + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)));
        calendar2.set(Calendar.YEAR, year);
        calendar2.set(Calendar.MONTH, monthOfYear);
        calendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      }
    };
    endDatePickerDialog = new DatePickerDialog(this,
        DatePickerDialog.THEME_HOLO_LIGHT, endDateListener,
        calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH),
        calendar2.get(Calendar.DAY_OF_MONTH));
  }


  /**
   * strings[0] is the selected id, strings[1] the company code and strings[2] the display text.
   * Only the company and company-type codes are handled; other codes are ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent messageEvent) {
    String id = messageEvent.getStrings()[0];
    // The local companyCode hides the field of the same name, hence this.companyCode below. A
    // company pick stores strings[1], while a type pick stores the id in strings[0].
    String companyCode = messageEvent.getStrings()[1];
    int code = messageEvent.getCode();
    String showText = messageEvent.getStrings()[2];
    switch (code) {
      case Constants.COMPANY_HELP_CODE://公司
        tv_company.setText(showText);
        this.companyCode = companyCode;
        break;
      case Constants.COMPANY_TYPE_HELP_CODE://公司分类
        tv_companyType.setText(showText);
        companyTypeId = id;
        break;
    }
  }


  /**
   * Fetches the report: the loading dialog is shown on the UI thread, the request and the row
   * numbering run in the background, and the results are merged into the caches afterwards. A null
   * result means failure; an empty list means success with no rows.
   */
  private class ProfitInfoTask extends AsyncTask<Void, Void, List<AssetNew>> {

    private LoadingDialog loadingDialog;
    private String mResultMsg;
    private Profit profit;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The loading dialog cannot be dismissed by touching outside it, which keeps the filters
      // from being changed while a request is running.
      loadingDialog = new LoadingDialog().setOnTouchOutside(false);
      loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
    }

    @Override
    protected List<AssetNew> doInBackground(Void... params) {
      try {
        JSONObject data = new JSONObject();
        data.put("reportCode", "FromAndroid");
        data.put("menuUrl", "web/report/report.jsp?type=profits");
        data.put("dateStart", dateStart);
        data.put("dateEnd", dateEnd);

        JSONObject companyParam = new JSONObject();
        // org.json removes a key when the value put is null, so filters that are not set are left
        // out of the request.
        companyParam.put("companyCode", companyCode);
        companyParam.put("companyTypeId", companyTypeId);
        data.put("companyBiz", companyParam);

        JSONObject bizparams = new JSONObject();
        bizparams.put("data", data);
        JSONObject sysparams = new JSONObject();
        // The session values are read from MainActivity statics at the time of the request.
        sysparams.put("gsdm", MainActivity.gsdm);
        sysparams.put("platform", "003");
        sysparams.put("token", MainActivity.token);
        sysparams.put("userid", MainActivity.userId);

        JSONObject json = new JSONObject();
        json.put("requrl", "asserts/reportProfits");
        json.put("bizparams", bizparams);
        json.put("sysparams", sysparams);

        // The call runs synchronously on the background thread, and its string result is parsed as
        // JSON.
        String result = OkHttpUtils.post(1, json.toString());
        JSONObject jsonObject = new JSONObject(result);
        // For any code other than 200 the server message is kept for the toast and null is
        // returned; a missing resultmsg throws and ends in the catch block instead.
        int resultcode = jsonObject.getInt("resultcode");
        if (resultcode == 200) {
          JSONObject returndata = jsonObject.getJSONObject("returndata");
          JSONArray jsonArray = returndata.getJSONArray("data");
          List<AssetNew> list = new ArrayList<>();
          // An empty data array returns an empty list, which onPostExecute accepts without
          // changing the screen.
          if (null != jsonArray && jsonArray.length() != 0) {
            // Both counters start at 1 and never reset, so level-2 numbering runs across level-1
            // groups: for rows L1, L2, L2, L1, L2 the level-2 rows get 1, 2, 3, and the level-1
            // rows get BaseTools.read(1) and BaseTools.read(2).
            int levelFirstNo = 1;
            int levelSecondNo = 1;
            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject o = jsonArray.getJSONObject(i);
              AssetNew assetNew = GsonUtils.gsonToBean(o.toString(), AssetNew.class);
              if (assetNew.getKeyLevel() == 2) {
                assetNew.setLevelTwoNo(levelSecondNo);
                levelSecondNo++;
              } else if (assetNew.getKeyLevel() == 1) {
                assetNew.setFirstLevelNo(BaseTools.read(levelFirstNo));
                levelFirstNo++;
              }
              list.add(assetNew);
            }
          }
          return list;
        } else {
          mResultMsg = jsonObject.getString("resultmsg");
        }
      } catch (Exception e) {
        // Any network or parsing failure returns null with mResultMsg unset, which leads to the
        // generic error toast.
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(List<AssetNew> returnDataList) {
      // isLoading is cleared on every outcome, success or failure.
      loadingDialog.dismiss();
      isLoading = false;
      if (returnDataList != null) {
        if (!returnDataList.isEmpty()) {
          for (AssetNew assetNew : returnDataList) {
            // Only rows whose needTab is null go to the summary cache, while the full cache gets
            // every row, so the checkbox can switch views later without another request.
            if (assetNew.getNeedTab() == null) {
              listDataNoDetails.add(assetNew);
            }
          }
          listDataHasDetails.addAll(returnDataList);
          if (isShowDetail) {
            listData.addAll(listDataHasDetails);
          } else {
            listData.addAll(listDataNoDetails);
          }
          mAdapter.notifyDataSetChanged();
        }
      } else {
        // A server message is shown for longer; an empty message means an exception or a missing
        // response and gets the short generic text.
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
        } else {
          BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
        }
      }
    }

    /**
     * Nothing is released on cancel; the loading dialog is dismissed only in onPostExecute.
     */
    @Override
    protected void onCancelled() {
    }
  }
}
