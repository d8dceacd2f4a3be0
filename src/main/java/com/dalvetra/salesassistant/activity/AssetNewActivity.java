/*
 * Shows an asset report for one end date, optionally narrowed to a company and a company type, as
 * a numbered list whose rows are styled by level. On creation and after each filter confirm or
 * reset, AssetInfoTask posts the filters and the MainActivity session values to the server, then
 * numbers the level-1 and level-2 rows. Its results are split into two cached lists: rows without
 * a needTab value, and all rows. listData, which backs the adapter, is refilled from one of these
 * two depending on the detail checkbox. The filter popup is built on its first opening, and the
 * help dialogs report choices back through EventBus.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.AssetNew;
import com.dalvetra.salesassistant.domain.MessageEvent;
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
 * Activity for the report screen; click, scroll and item-click callbacks are routed to this
 * instance, so it must implement those listener interfaces through BaseActivity.
 */
public class AssetNewActivity extends BaseActivity {

  private TextView tv_filter;
  private TextView tv_date;
  private TextView tv_company;
  private TextView tv_companyType;
  private PopupWindow mPopupWindow;
  private ListView lv_search;
  private CommonAdapter<AssetNew> mAdapter;
  private DatePickerDialog.OnDateSetListener dateListener;
  private Calendar calendar;
  private DatePickerDialog datePickerDialog;
  private FragmentHelpCompany fragmentHelpCompany;
  private FragmentHelpCompanyType fragmentHelpCompanyType;
  private TextView tv_bannerDate;
  /**
   * End date sent to the server as yyyy-MM-dd; it changes only on start, reset or confirm, not
   * while the picker is being used.
   */
  private String queryDate;
  /**
   * Null until chosen in the company help dialog; reset sets it back to null.
   */
  private String companyCode;
  private String companyTypeId;
  /**
   * The adapter holds this same list instance, so it is only cleared and refilled, never
   * reassigned.
   */
  private List<AssetNew> listData = new ArrayList<>();
  /**
   * Only the rows whose needTab is null, used when details are hidden.
   */
  private List<AssetNew> listDataNoDetails = new ArrayList<>();
  /**
   * Every row of the last response, used when details are shown.
   */
  private List<AssetNew> listDataHasDetails = new ArrayList<>();
  private boolean isShowDetail;
  private CheckBox cb_showDetail;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_asset_new);
    tv_title = findViewById(R.id.common_tv_title);
    ibtn_back = findViewById(R.id.common_ibtn_back);
    ibtn_back.setOnClickListener(this);
    tv_title.setText("资产");
    tv_filter = findViewById(R.id.asset_new_tv_filter);
    lv_search = findViewById(R.id.asset_new_lv);
    tv_bannerDate = findViewById(R.id.asset_new_tv_date);
    cb_showDetail = findViewById(R.id.asset_new_cb_show_detail);
    calendar = Calendar.getInstance();
    queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
    tv_bannerDate.setText(queryDate);
    queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
    // Listeners and the adapter are set up before the first request so onPostExecute can notify
    // mAdapter.
    setListener();
    // Registered here and unregistered in onDestroy, so help-dialog events arrive only while this
    // activity exists.
    EventBus.getDefault().register(this);
    new AssetInfoTask().execute();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override public void onClick(View v) {
    final int id = v.getId();
    if (id == ibtn_back.getId()) {
      this.finish();
    } else if (id == R.id.asset_new_tv_filter) {
      // The popup views such as tv_date and tv_company exist only after this first call, so the
      // popup-branch cases below can run only once it has been opened.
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
    } else if (id == R.id.ppw_asset_new_filter_tv_date) {
      // The picker is re-seeded from calendar on every open, because calendar only changes when a
      // date is confirmed in onDateSet or the filter is reset.
      datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH));
      datePickerDialog.show();
    } else if (id == R.id.ppw_filter_btn_reset) {
      // Reset restores today's date, a fresh calendar and empty company filters, then reloads.
      mPopupWindow.dismiss();
      queryDate = FormatUtils.getCurrentDate("yyyy-MM-dd");
      tv_bannerDate.setText(queryDate);
      tv_date.setText(queryDate);
      calendar = Calendar.getInstance();
      tv_company.setText(null);
      tv_companyType.setText(null);
      companyTypeId = null;
      companyCode = null;
      // The cached lists must be emptied before a reload because onPostExecute appends to them, so
      // skipping this would duplicate rows.
      listData.clear();
      listDataHasDetails.clear();
      listDataNoDetails.clear();
      onNextOperating(1);
    } else if (id == R.id.ppw_filter_btn_confirm) {
      mPopupWindow.dismiss();
      // The confirmed date is read back from the popup text, which onDateSet or reset last wrote.
      queryDate = tv_date.getText().toString();
      tv_bannerDate.setText(queryDate);
      listData.clear();
      listDataHasDetails.clear();
      listDataNoDetails.clear();
      onNextOperating(2);
    }
  }

  private void setListener() {
    tv_filter.setOnClickListener(this);
    lv_search.setOnScrollListener(this);
    mAdapter = new CommonAdapter<AssetNew>(this.getApplicationContext(), listData,
        R.layout.item_asset_new) {
      // List rows are recycled, so each branch sets both typeface and colour; otherwise a reused
      // bold level-1 row would keep its style on a detail row.
      @Override public void convert(ViewHolder viewHolder, AssetNew assetNew) {
        final TextView tv_keyName = viewHolder.getView(R.id.item_asset_new_item);
        final TextView tv_value = viewHolder.getView(R.id.item_asset_new_amount);
        // Level-2 rows are indented by two spaces and prefixed with their running number; all
        // spaces inside the name are removed.
        if (assetNew.getKeyLevel() == 2) {
          tv_keyName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          viewHolder.setText(R.id.item_asset_new_item,
              "  " + assetNew.getLevelTwoNo() + "、" + assetNew.getKeyName().trim().replace(" ",
                  ""));
          tv_keyName.setTextColor(
              ContextCompat.getColor(AssetNewActivity.this.getApplicationContext(),
                  R.color.black_text_color));
          tv_value.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          tv_value.setTextColor(
              ContextCompat.getColor(AssetNewActivity.this.getApplicationContext(),
                  R.color.black_text_color));
        } else if (assetNew.getKeyLevel() == 1) {
          tv_keyName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
          viewHolder.setText(R.id.item_asset_new_item,
              assetNew.getFirstLevelNo() + "、" + assetNew.getKeyName()
                  .replace("【", "")
                  .replace("】", ""));
          tv_keyName.setTextColor(
              ContextCompat.getColor(AssetNewActivity.this.getApplicationContext(),
                  R.color.black_text_color));
          tv_value.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
          tv_value.setTextColor(
              ContextCompat.getColor(AssetNewActivity.this.getApplicationContext(),
                  R.color.black_text_color));
        } else {
          tv_keyName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          viewHolder.setText(R.id.item_asset_new_item,
              "        " + assetNew.getKeyName().replace(" ", ""));
          tv_keyName.setTextColor(
              ContextCompat.getColor(AssetNewActivity.this.getApplicationContext(),
                  R.color.text_color_hint));
          tv_value.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
          tv_value.setTextColor(
              ContextCompat.getColor(AssetNewActivity.this.getApplicationContext(),
                  R.color.text_color_hint));
        }
        tv_value.setText(ArithUtils.format4(2,assetNew.getValue()));
      }
    };
    lv_search.setAdapter(mAdapter);
    lv_search.setOnItemClickListener(this);
    dateListener = new DatePickerDialog.OnDateSetListener() {
      // The month from the picker is zero-based, so one is added and both parts are zero-padded; a
      // month index of 2 and a day of 5 give the suffix -03-05.
      @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        tv_date.setText((year + "-") + ((month + 1) > 9 ? (month + 1) : ("0" + (month + 1))) + (
            "-" + (day > 9 ? day : ("0" + day))));
        // calendar keeps the picked day so the picker reopens on it.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
      }
    };
    // Created once with the calendar at creation time; the date branch of onClick calls updateDate
    // before each show.
    datePickerDialog =
        new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
      }
    });
    // Toggling only swaps which cached list fills listData; no request is made.
    cb_showDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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

  /**
   * The cached lists are emptied by the callers before this runs, and the visible list is cleared
   * here so old rows disappear while the request is pending.
   */
  private void onNextOperating(int flag) {
    listData.clear();
    if (mAdapter != null) {
      listData.clear();
      mAdapter.notifyDataSetChanged();
    }
    new AssetInfoTask().execute();
  }

  private void getPopupWindowInstance() {
    // One popup is reused, so filter texts persist between openings; if it is already showing it
    // is dismissed first and the caller's showAsDropDown then opens it again.
    if (mPopupWindow != null) {
      if (mPopupWindow.isShowing()) {
        mPopupWindow.dismiss();
      }
    } else {
      initPopupWindow();
    }
  }

  private void initPopupWindow() {
    View contentView = LayoutInflater.from(this).inflate(R.layout.ppw_asset_new_filter, null);
    final View rootView = findViewById(R.id.asset_new_container);
    // The height is the container height minus the filter bar and title heights. This needs the
    // views to be laid out already, which holds when the popup is built from a click.
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        rootView.getHeight() - tv_filter.getHeight() - tv_title.getHeight());
    mPopupWindow.setOutsideTouchable(true);
    mPopupWindow.setFocusable(true);
    // A background drawable, even a transparent one, together with setOutsideTouchable, lets a tap
    // outside close the popup.
    mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    tv_date = contentView.findViewById(R.id.ppw_asset_new_filter_tv_date);
    tv_company = contentView.findViewById(R.id.ppw_asset_new_filter_tv_company);
    tv_companyType = contentView.findViewById(R.id.ppw_asset_new_filter_tv_company_type);
    Button btn_reset = contentView.findViewById(R.id.ppw_filter_btn_reset);
    Button btn_confirm = contentView.findViewById(R.id.ppw_filter_btn_confirm);
    tv_date.setOnClickListener(this);
    tv_company.setOnClickListener(this);
    tv_companyType.setOnClickListener(this);
    btn_confirm.setOnClickListener(this);
    btn_reset.setOnClickListener(this);
    // Seeds the popup with the current query date so confirm without picking keeps that date.
    tv_date.setText(queryDate);
  }

  /**
   * Both help dialogs, for a company and a company type, post their choice here on the main
   * thread. The event's strings must hold at least three entries in the order typeId,
   * companyCode, display text, or indexing throws. A selection only updates the
   * popup fields; nothing is reloaded until confirm is pressed.
   */
  @Subscribe(threadMode = ThreadMode.MAIN) public void onMessageEvent(MessageEvent messageEvent) {
    final String typeId = messageEvent.getStrings()[0];
    final String companyCode = messageEvent.getStrings()[1];
    int code = messageEvent.getCode();
    final String showText = messageEvent.getStrings()[2];
    // Events with any other code are ignored.
    switch (code) {
      case Constants.COMPANY_HELP_CODE:
        tv_company.setText(showText);
        this.companyCode = companyCode;
        break;
      case Constants.COMPANY_TYPE_HELP_CODE:
        tv_companyType.setText(showText);
        this.companyTypeId = typeId;
        break;
    }
  }

  /**
   * Runs one report request. Its dialog blocks touches until onPostExecute, and it reads
   * queryDate, companyCode and companyTypeId from the activity on the background thread.
   */
  private class AssetInfoTask extends AsyncTask<Void, Void, List<AssetNew>> {

    private LoadingDialog loadingDialog;
    private String mResultMsg;

    @Override protected void onPreExecute() {
      super.onPreExecute();
      loadingDialog = new LoadingDialog().setOnTouchOutside(false);
      loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
    }

    /**
     * Returns a numbered list on a 200 result (empty if the data array is empty), or null on any
     * other result code or on any exception.
     */
    @Override protected List<AssetNew> doInBackground(Void... params) {
      try {
        final JSONObject data = new JSONObject();
        data.put("reportCode", "FromAndroid");
        data.put("dateEnd", queryDate);
        data.put("menuUrl", "web/report/report.jsp?type=profit");
        final JSONObject companyBiz = new JSONObject();
        // With android's org.json, putting a null value removes the key, so unset filters are left
        // out of companyBiz.
        companyBiz.put("companyCode", companyCode);
        companyBiz.put("companyTypeId", companyTypeId);
        data.put("companyBiz", companyBiz);

        final JSONObject sysParams = new JSONObject();
        sysParams.put("gsdm", MainActivity.gsdm);
        sysParams.put("platform", "003");
        sysParams.put("token", MainActivity.token);
        sysParams.put("userid", MainActivity.userId);

        final JSONObject bizParams = new JSONObject();
        bizParams.put("data", data);

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("requrl", "asserts/reportAsserts");
        jsonObject.put("bizparams", bizParams);
        jsonObject.put("sysparams", sysParams);
        // The body is an envelope with the service path in requrl, the filters under
        // bizparams.data and the session fields under sysparams.
        final String response = OkHttpUtils.post(1, jsonObject.toString());
        final JSONObject json = new JSONObject(response);
        final int resultCode = json.getInt("resultcode");
        if (resultCode == 200) {
          final List<AssetNew> list = new ArrayList<>();
          final JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
          if (jsonArray == null || jsonArray.length() == 0) {
            return list;
          }
          // Both counters run over the whole response and the level-2 counter is not reset at a
          // new level-1 row, so levels 1,2,2,1,2 give level-2 numbers 1,2,3.
          int levelSecondNo = 1;
          int levelFirstNo = 1;
          for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject item = jsonArray.getJSONObject(i);
            AssetNew assetNew = GsonUtils.gsonToBean(item.toString(), AssetNew.class);
            if (assetNew.getKeyLevel() == 2) {//二级目录编号
              assetNew.setLevelTwoNo(levelSecondNo);
              levelSecondNo++;
            } else if (assetNew.getKeyLevel() == 1) {//一级目录编号
              assetNew.setFirstLevelNo(BaseTools.read(levelFirstNo));
              levelFirstNo++;
            }
            list.add(assetNew);
          }
          return list;
        }
        // Stored only for a non-200 result; an exception leaves it null, which selects the generic
        // toast.
        mResultMsg = json.getString("resultmsg");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    /**
     * Clears the inherited isLoading flag whatever the outcome.
     */
    @Override protected void onPostExecute(List<AssetNew> returnDataList) {
      loadingDialog.dismiss();
      isLoading = false;
      if (returnDataList != null) {
        // An empty successful result shows nothing and raises no toast.
        if (!returnDataList.isEmpty()) {
          for (AssetNew asset : returnDataList) {
            // Rows with no needTab go to the reduced list, while every row goes to the full list,
            // so the reduced list is always a subset.
            if (asset.getNeedTab() == null) {
              listDataNoDetails.add(asset);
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
        // A server message is shown for longer than the generic error text used when there is no
        // message.
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(
              AssetNewActivity.this.getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
        } else {
          BaseTools.showToast(
              AssetNewActivity.this.getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
        }
      }
    }

    @Override protected void onCancelled() {
    }
  }
}
