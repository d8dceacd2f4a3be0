/*
 * Shows and edits one member record's base information inside a lazily loaded tab. Once the view
 * exists and the tab is visible, lazyLoad starts VipBaseInfoTask, which fetches the record named
 * by the first argument, fills the form and then chains LabelsInfoTask to build label check boxes
 * with the saved labels ticked. Mobile levels and brands are fetched on the first tap of their
 * fields and picked through dialogs whose results, like a chosen card type, come back as EventBus
 * events while the fragment is started. The confirm button copies the form into fields that
 * VipBaseInfoUpdate posts, and a successful save clears mHasLoadedOnce so the next lazyLoad
 * fetches again. Every request uses the same JSON envelope of requrl, bizparams and sysparams.
 */
package com.dalvetra.salesassistant.fragment;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.Dictionary;
import com.dalvetra.salesassistant.domain.MemberInfo;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.MultiChoiceEvent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.FlowLayout;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.MultiChoiceDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick switch serves every tappable view, and the isVisible flag read in lazyLoad joins
 * isPrepared and mHasLoadedOnce to decide when the record is fetched.
 */
public class FragmentVipInfo extends FragmentMyLazy implements View.OnClickListener {

  /**
   * Bundle keys under which newInstance stores its two arguments; onCreate reads back only
   * ARG_PARAM1.
   */
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  /**
   * Sent as billId by VipBaseInfoTask to choose which member record is fetched.
   */
  private String mParam1;
  private Button btn_confirm;
  private EditText et_card_no;
  private TextView tv_grade;
  private TextView tv_current_points;
  private TextView tv_total_points;
  private RadioGroup rdg_sex;
  private RadioButton rbtn_man;
  private RadioButton rbtn_woman;
  private TextView tv_birthday;
  private EditText et_wechat;
  private EditText et_qq;
  private EditText et_email;
  private TextView tv_card_type;
  private EditText et_idcard;
  private EditText et_addrs;
  private EditText et_hobby;
  private TextView tv_mobile_level;
  private TextView tv_brands;
  private EditText et_remark;
  private TextView tv_date;
  private TextView tv_company;
  private TextView tv_saleman;
  private FlowLayout labelsLayout;
  /**
   * Inflated once and kept, so a later onCreateView returns the same filled form instead of a
   * fresh one.
   */
  private View view;
  /**
   * Set by onCreateView; lazyLoad does nothing before it is true because the widgets would not
   * exist yet.
   */
  private boolean isPrepared;
  /**
   * True after a successful fetch and false again after a successful save, which is what lets
   * lazyLoad fetch once more.
   */
  private boolean mHasLoadedOnce;
  /**
   * Taken from the fetched record and sent back as the head id when saving.
   */
  private String memberId;
  /**
   * This field and those below up to remark are a snapshot of the form taken in onClick and read
   * on the background thread by VipBaseInfoUpdate.
   */
  private String cardNo;
  /**
   * -1 means no sex chosen, and the save then leaves the key out; 1 matches the man button and 0
   * the woman button.
   */
  private int sex = -1;
  private String birthday;
  private String weixin;
  private String qq;
  private String email;
  /**
   * Only onMessageEvent sets this; the fetch fills the card type text but not its id.
   */
  private String cardTypeId;
  private String cardTypeName;
  private String idcard;
  private String address;
  private String hobbits;
  /**
   * Seeded from the fetched record; onSingleChoiceEvent replaces the ids, while onClick rereads
   * the names from the text view.
   */
  private String mobileLevelIds;
  private String mobileLevelNames;
  private String brandIds;
  private String brandNames;
  /**
   * Comma-joined ids and display values of the ticked labels, built by getLabelIds at save time.
   */
  private String labelIds;
  private String labelNames;
  private String remark;

  /**
   * Built once in setListener and reopened on each birthday tap.
   */
  private DatePickerDialog datePickerDialog;
  private DatePickerDialog.OnDateSetListener dateListener;
  /**
   * Starts at the current date and follows each picked date, so the picker reopens on the last
   * choice.
   */
  private Calendar calendar;

  private SingleChoiceDialog singleChoiceDialog;
  /**
   * Display names parallel to listMobileLevels; while null or empty, a tap fetches the list
   * instead of opening the dialog.
   */
  private String[] mobileLevels;
  /**
   * Pairs of {id, dictValue}, in server order.
   */
  private List<String[]> listMobileLevels = new ArrayList<>();
  /**
   * Position in mobileLevels of the current choice, or -1 when none is known.
   */
  private int indexOfMobileLevels = -1;
  /**
   * One flag per entry of brands, same index as listBrands, passed to the dialog so earlier picks
   * show as ticked.
   */
  private boolean[] eventChecks;
  private String[] brands;
  private List<String[]> listBrands = new ArrayList<>();
  /**
   * True while a BrandInfoTask runs, so repeated taps start no second request.
   */
  private boolean loadingBrands;
  private MultiChoiceDialog multiChoiceDialog;
  /**
   * Same order as the check boxes in labelsLayout; getLabelIds maps a child index straight to this
   * list.
   */
  private List<Dictionary> listLabels = new ArrayList<>();

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param param1 Parameter 1.
   * @param param2 Parameter 2.
   * @return A new instance of fragment FragmentVipInfo.
   */
  public static FragmentVipInfo newInstance(String param1, String param2) {
    // Arguments go into a Bundle so they survive the fragment being recreated by the system.
    FragmentVipInfo fragment = new FragmentVipInfo();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  public FragmentVipInfo() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only the first argument is kept; it becomes the billId of the fetch.
    if (getArguments() != null) {
      mParam1 = getArguments().getString(ARG_PARAM1);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view can have only one parent, so the kept view is detached from its old container before
    // being returned again.
    if (view != null) {
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) {
        parent.removeView(view);
      }
    } else {
      // First creation: inflate, look up widgets and build the date picker.
      view = inflater.inflate(R.layout.fragment_vip_base_info, container, false);
      initView();
    }
    // Marks the widgets ready and tries to load at once, in case the tab is already visible.
    isPrepared = true;
    lazyLoad();
    return view;
  }

  /**
   * Looks up every widget, routes the four tappable fields and the button to onClick, and ends by
   * building the date picker, which needs the activity.
   */
  private void initView() {
    btn_confirm = (Button) view.findViewById(R.id.base_info_btn_confirm);
    et_card_no = (EditText) view.findViewById(R.id.base_info_et_card_no);
    tv_grade = (TextView) view.findViewById(R.id.base_info_tv_grade);
    tv_current_points = (TextView) view.findViewById(R.id.base_info_tv_current_points);
    tv_total_points = (TextView) view.findViewById(R.id.base_info_tv_total_points);
    tv_birthday = (TextView) view.findViewById(R.id.base_info_tv_birthday);
    et_wechat = (EditText) view.findViewById(R.id.base_info_et_wechat);
    et_qq = (EditText) view.findViewById(R.id.base_info_et_qq);
    et_email = (EditText) view.findViewById(R.id.base_info_et_email);
    tv_card_type = (TextView) view.findViewById(R.id.base_info_tv_card_type);
    et_idcard = (EditText) view.findViewById(R.id.base_info_et_idcard);
    et_addrs = (EditText) view.findViewById(R.id.base_info_et_address);
    et_hobby = (EditText) view.findViewById(R.id.base_info_et_hobby);
    tv_mobile_level = (TextView) view.findViewById(R.id.base_info_tv_mobile_level);
    tv_brands = (TextView) view.findViewById(R.id.base_info_tv_brands);
    et_remark = (EditText) view.findViewById(R.id.base_info_et_remark);
    tv_date = (TextView) view.findViewById(R.id.base_info_tv_register_date);
    tv_company = (TextView) view.findViewById(R.id.base_info_tv_company);
    tv_saleman = (TextView) view.findViewById(R.id.base_info_tv_saleman);
    rdg_sex = (RadioGroup) view.findViewById(R.id.base_info_rdg_sex);
    rbtn_man = (RadioButton) view.findViewById(R.id.base_info_rbtn_sex_man);
    rbtn_woman = (RadioButton) view.findViewById(R.id.base_info_rbtn_sex_woman);
    labelsLayout = (FlowLayout) view.findViewById(R.id.flow_layout);
    tv_birthday.setOnClickListener(this);
    tv_card_type.setOnClickListener(this);
    tv_mobile_level.setOnClickListener(this);
    tv_brands.setOnClickListener(this);
    btn_confirm.setOnClickListener(this);
    setListener();
  }

  @Override
  protected void lazyLoad() {
    // Loads only when the view exists, the tab is visible and no successful load has happened
    // since the last save.
    if (!isPrepared || !isVisible || mHasLoadedOnce) {
      return;
    }
    // The fetch runs off the main thread; its onPostExecute fills the form.
    new VipBaseInfoTask().execute();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.base_info_btn_confirm://提交
        // Spaces are stripped from every field except remark, so for example "138 0000 0000" is
        // stored as "13800000000".
        cardNo = et_card_no.getText().toString().replace(" ", "");
        // When neither button is checked, sex keeps its earlier value, which is -1 until a choice
        // or a fetch sets one.
        if (rdg_sex.getCheckedRadioButtonId() == R.id.base_info_rbtn_sex_man) {
          sex = 1;
        } else if (rdg_sex.getCheckedRadioButtonId() == R.id.base_info_rbtn_sex_woman) {
          sex = 0;
        }
        birthday = tv_birthday.getText().toString().replace(" ", "");
        weixin = et_wechat.getText().toString().replace(" ", "");
        qq = et_qq.getText().toString().replace(" ", "");
        email = et_email.getText().toString().replace(" ", "");
        cardTypeName = tv_card_type.getText().toString().replace(" ", "");
        idcard = et_idcard.getText().toString().replace(" ", "");
        address = et_addrs.getText().toString().replace(" ", "");
        hobbits = et_hobby.getText().toString().replace(" ", "");
        mobileLevelNames = tv_mobile_level.getText().toString().replace(" ", "");
        brandNames = tv_brands.getText().toString().replace(" ", "");
        remark = et_remark.getText().toString();
        // getLabelIds returns {ids, values}, each null when no box is ticked.
        String[] strs = getLabelIds();
        if (strs.length != 0) {
          labelIds = strs[0];
          labelNames = strs[1];
        }
        // Posts the snapshot just taken; the fields must be filled before this line because the
        // task reads them.
        new VipBaseInfoUpdate().execute();
        break;
      case R.id.base_info_tv_birthday://生日-"选择"
        // Moves the picker to the last chosen date before showing it.
        datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
        break;
      case R.id.base_info_tv_card_type:
        // The chosen card type comes back as a MessageEvent with CARDTYPE_HELP_CODE and is handled
        // in onMessageEvent.
        FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
        fragmentHelpCardType.show(getActivity().getSupportFragmentManager(), "HelpDialog");
        break;
      case R.id.base_info_tv_mobile_level://关注的机型档次
        // On the first tap the levels are fetched and MobileLevelInfoTask opens the dialog itself,
        // so this tap returns here.
        if (mobileLevels == null || mobileLevels.length == 0) {
          new MobileLevelInfoTask().execute();
          return;
        }
        // The current index preselects the saved level in the dialog.
        singleChoiceDialog = SingleChoiceDialog.newInstance(mobileLevels, indexOfMobileLevels);
        singleChoiceDialog.setTitleShow(true);
        singleChoiceDialog.setTitle("选择关注机型档次");
        singleChoiceDialog.show(getFragmentManager(), "SingleChoiceDialog");
        break;
      case R.id.base_info_tv_brands://关注品牌
        // Brands load the same way as mobile levels, with loadingBrands blocking a second request
        // while the first is running.
        if (brands == null || brands.length == 0) {
          if (!loadingBrands) {
            loadingBrands = true;
            new BrandInfoTask().execute();
          }
          return;
        }
        // Passing eventChecks keeps the previous ticks in the reopened dialog.
        multiChoiceDialog = MultiChoiceDialog.newInstance(brands, eventChecks);
        multiChoiceDialog.setTitleShow(true);
        multiChoiceDialog.setTitle("选择关注品牌");
        multiChoiceDialog.show(getFragmentManager(), "MultiChoiceDialog");
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration lasts from onStart to onStop, so dialog results are received only while the
    // fragment is started.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pairs with the register call in onStart; events posted while stopped are not delivered here.
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent messageEvent) {
    // Index 0 carries the id and index 2 the display name. Only the card type's code is acted on
    // here.
    String id = messageEvent.getStrings()[0];
    String str = messageEvent.getStrings()[2];
    // Codes other than CARDTYPE_HELP_CODE fall through the switch and change nothing.
    int code = messageEvent.getCode();
    switch (code) {
      case Constants.CARDTYPE_HELP_CODE:
        tv_card_type.setText(str);
        cardTypeId = id;
        cardTypeName = str;
        break;
    }
  }

  @Override
  public void onDestroy() {
    // Closes a showing picker so it does not outlive the fragment.
    if (datePickerDialog != null && datePickerDialog.isShowing()) {
      datePickerDialog.cancel();
      datePickerDialog = null;
    }
    super.onDestroy();
  }

  private void setListener() {
    // Taken once, so the first time the picker opens it shows the current date.
    calendar = Calendar.getInstance();
    dateListener = new DatePickerDialog.OnDateSetListener() {

      @Override
      public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Writes the date as year-month-day with two-digit month and day; the month from the
        // picker counts from 0, so month 8 is shown as "09", and day 12 stays "12".
        tv_birthday.setText(new StringBuilder().append(year).append("-").append((month + 1) > 9 ? (month + 1) :
            ("0" + (month + 1))).append("-").append(day > 9 ? day : ("0" + day)).toString());
        // Keeps calendar on the picked date so updateDate in onClick reopens the picker there.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
      }
    };
    // The dialog is created once with the current date and reused; onClick moves it to the saved
    // date before each show.
    datePickerDialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT,
        dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSingleChoiceEvent(ChoiceEvent event) {
    // The dialog position indexes listMobileLevels directly, since mobileLevels was built from it
    // in the same order.
    indexOfMobileLevels = event.getPosition();
    mobileLevelIds = listMobileLevels.get(indexOfMobileLevels)[0];
    // Only the ids field and the text change here; mobileLevelNames is reread from this text on
    // confirm.
    tv_mobile_level.setText(listMobileLevels.get(indexOfMobileLevels)[1]);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMultiChoiceEvent(MultiChoiceEvent event) {
    // Each true flag adds that brand's id and name; for flags {true, false, true} over brands A,
    // B, C the ids become "idA,idC" and the text "A,C".
    eventChecks = event.getChecks();
    StringBuilder sb = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();
    for (int i = 0; i < eventChecks.length; i++) {
      if (eventChecks[i]) {
        sb.append(listBrands.get(i)[0] + ",");
        sb2.append(listBrands.get(i)[1] + ",");
      }
    }
    // Drops the trailing comma, or gives "" when nothing is ticked.
    brandIds = sb.length() != 0 ? sb.substring(0, sb.length() - 1) : "";
    tv_brands.setText(sb2.length() != 0 ? sb2.substring(0, sb2.length() - 1) : "");
  }

  /**
   * 显示默认的标签
   */
  private void setDefaultChoiceLabels() {
    // labelNames holds the saved labels as comma-joined values; with none saved, strs stays null
    // and every box starts unticked.
    String[] strs = null;
    if (!TextUtils.isEmpty(labelNames)) {
      strs = labelNames.split(",");
    }
    for (int i = 0; i < listLabels.size(); i++) {
      // One check box per dictionary entry, added in listLabels order so the child index matches
      // the list index.
      CheckBox cb = (CheckBox) View.inflate(getActivity(), R.layout.item_label, null);
      String dictValue = listLabels.get(i).getDictValue();
      cb.setText(dictValue);
      cb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Enforces at most 5 checked labels. It counts checked boxes in layout order and,
          // when the count passes 5, unchecks the box just tapped. A warning is shown at the same
          // time.
          int sum = 0;
          for (int j = 0; j < labelsLayout.getChildCount(); j++) {
            View childView = labelsLayout.getChildAt(j);
            if (((CheckBox) childView).isChecked()) {
              sum++;
            }
            if (sum > 5) {
              BaseTools.showToast(getActivity(), "最多只能选择5个标签！", Toast.LENGTH_SHORT);
              ((CheckBox) v).toggle();
              break;
            }
          }
        }
      });
      // A box is ticked when its value equals any saved name; setChecked fires no click listener,
      // so the five-label limit is not applied to these defaults.
      if (strs != null) {
        for (int j = 0; j < strs.length; j++) {
          if (dictValue.equals(strs[j])) {
            cb.setChecked(true);
          }
        }
      }
      // Appending keeps the layout order equal to listLabels order, which getLabelIds depends on.
      labelsLayout.addView(cb);
    }
  }

  /**
   * Walks the check boxes and uses each child index i to read listLabels, then joins the ticked
   * ids and values with commas; ticking the first and third gives {"id1,id3", "value1,value3"},
   * and ticking none gives {null, null}.
   */
  private String[] getLabelIds() {
    StringBuilder sb = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();
    for (int i = 0; i < labelsLayout.getChildCount(); i++) {
      View childView = labelsLayout.getChildAt(i);
      // Only CheckBox children are counted.
      if (childView instanceof CheckBox) {
        if (((CheckBox) childView).isChecked()) {
          String id = listLabels.get(i).getId();
          String dictValue = listLabels.get(i).getDictValue();
          sb.append(id + ",");
          sb2.append(dictValue + ",");
        }
      }
    }
    String ids = null;
    String values = null;
    // Trims the trailing comma; with nothing ticked the entry stays null.
    if (sb.length() != 0) {
      ids = sb.substring(0, sb.length() - 1);
    }
    if (sb2.length() != 0) {
      values = sb2.substring(0, sb2.length() - 1);
    }
    return new String[]{ids, values};
  }


  //"会员标签"--"dictionary/getDictListByTypeName"
  private class LabelsInfoTask extends AsyncTask<Void, Void, Boolean> {
    private LoadingDialog loadingDialog;
    private String mResultMsg;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // A save makes lazyLoad fetch again, so the labels of the last load are dropped first.
      listLabels.clear();
      labelsLayout.removeAllViews();
      loadingDialog = new LoadingDialog();
      // The loading dialog stays up until onPostExecute dismisses it, on both success and failure.
      loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        // dictTypeName chooses which dictionary the shared getDictListByTypeName request returns;
        // here it is the member labels.
        JSONObject dataObj = new JSONObject();
        dataObj.put("isEffective", MainActivity.isEffective);
        dataObj.put("reportCode", "FromAndroid");
        dataObj.put("dictTypeName", "会员标签");
        JSONObject sysObj = new JSONObject();
        sysObj.put("gsdm", MainActivity.gsdm);
        sysObj.put("platform", "003");
        sysObj.put("token", MainActivity.token);
        sysObj.put("userid", MainActivity.userId);
        JSONObject bizObj = new JSONObject();
        bizObj.put("data", dataObj);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requrl", "dictionary/getDictListByTypeName");
        jsonObject.put("bizparams", bizObj);
        jsonObject.put("sysparams", sysObj);
        // Runs inside doInBackground, off the main thread; the reply must be a JSON object with
        // resultcode.
        String response = OkHttpUtils.post(1, jsonObject.toString());
        JSONObject json = new JSONObject(response);
        // Code 200 means success; any other code keeps resultmsg for the toast, and any exception,
        // such as a network or parse error, returns false with no message.
        if (json.getInt("resultcode") == 200) {
          JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            // Filled on the background thread; AsyncTask runs onPostExecute after doInBackground
            // returns, so setDefaultChoiceLabels sees the complete list.
            listLabels.add(GsonUtils.gsonToBean(obj.toString(), Dictionary.class));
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
    protected void onPostExecute(Boolean success) {
      loadingDialog.dismiss();
      if (success) {
        // Builds the check boxes, ticking those named in labelNames.
        setDefaultChoiceLabels();
      } else {
        // Without a server message a short generic error is shown; otherwise the server text is
        // shown for longer.
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
          return;
        }
        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  //"品牌"--"brand/queryGrid"
  private class BrandInfoTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * This task shows no loading dialog; loadingBrands alone marks it as running.
     */
    private String mResultMsg;

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        JSONObject dataObj = new JSONObject();
        dataObj.put("isEffective", MainActivity.isEffective);
        dataObj.put("reportCode", "FromAndroid");
        JSONObject sysObj = new JSONObject();
        sysObj.put("gsdm", MainActivity.gsdm);
        sysObj.put("platform", "003");
        sysObj.put("token", MainActivity.token);
        sysObj.put("userid", MainActivity.userId);
        JSONObject bizObj = new JSONObject();
        bizObj.put("data", dataObj);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requrl", "brand/queryGrid");
        jsonObject.put("bizparams", bizObj);
        jsonObject.put("sysparams", sysObj);
        String response = OkHttpUtils.post(1, jsonObject.toString());
        JSONObject json = new JSONObject(response);
        if (json.getInt("resultcode") == 200) {
          JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            // Each brand is kept as {id, name}; the id goes into brandIds and the name into the
            // dialog.
            String id = obj.getString("id");
            String name = obj.getString("name");
            listBrands.add(new String[]{id, name});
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
    protected void onPostExecute(Boolean success) {
      // Cleared before either branch so a failed load can be retried by tapping again.
      loadingBrands = false;
      if (success) {
        // Builds the dialog names from listBrands in the same order, so dialog positions index
        // listBrands.
        brands = new String[listBrands.size()];
        for (int i = 0; i < listBrands.size(); i++) {
          brands[i] = listBrands.get(i)[1];
        }
        // A new flag array sized to the brand list, all false until the saved names are matched
        // below.
        eventChecks = new boolean[brands.length];
        //设置默认品牌
        if (!TextUtils.isEmpty(brandNames)) {
          List<Integer> defaultIndexs = new ArrayList<>();
          String[] strs = brandNames.split(",");
          for (int i = 0; i < brands.length; i++) {
            for (String defaultValue : strs) {
              if (brands[i].equals(defaultValue)) {
                defaultIndexs.add(i);
              }
            }
          }
          for (int i = 0; i < defaultIndexs.size(); i++) {
            int sameIndex = defaultIndexs.get(i);
            eventChecks[sameIndex] = true;
          }
        }
        // The dialog opens right after loading, completing the tap that started the task.
        multiChoiceDialog = MultiChoiceDialog.newInstance(brands, eventChecks);
        multiChoiceDialog.setTitleShow(true);
        multiChoiceDialog.setTitle("选择关注品牌");
        multiChoiceDialog.show(getFragmentManager(), "MultiChoiceDialog");
      } else {
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
          return;
        }
        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  //"机型档次"--"dictionary/getDictListByTypeName"
  private class MobileLevelInfoTask extends AsyncTask<Void, Void, Boolean> {
    private LoadingDialog loadingDialog;
    private String mResultMsg;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingDialog = new LoadingDialog();
      loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        JSONObject dataObj = new JSONObject();
        dataObj.put("isEffective", MainActivity.isEffective);
        dataObj.put("reportCode", "FromAndroid");
        // Same request as LabelsInfoTask except for the dictionary name.
        dataObj.put("dictTypeName", "机型档次");
        JSONObject sysObj = new JSONObject();
        sysObj.put("gsdm", MainActivity.gsdm);
        sysObj.put("platform", "003");
        sysObj.put("token", MainActivity.token);
        sysObj.put("userid", MainActivity.userId);
        JSONObject bizObj = new JSONObject();
        bizObj.put("data", dataObj);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requrl", "dictionary/getDictListByTypeName");
        jsonObject.put("bizparams", bizObj);
        jsonObject.put("sysparams", sysObj);
        String response = OkHttpUtils.post(1, jsonObject.toString());
        JSONObject json = new JSONObject(response);
        if (json.getInt("resultcode") == 200) {
          JSONArray jsonArray = json.getJSONObject("returndata").getJSONArray("data");
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            String id = obj.getString("id");
            // A mobile level's display name is its dictValue, stored as {id, dictValue}.
            String name = obj.getString("dictValue");
            listMobileLevels.add(new String[]{id, name});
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
    protected void onPostExecute(Boolean success) {
      loadingDialog.dismiss();
      if (success) {
        // Builds the display names in listMobileLevels order and looks for the saved level among
        // them.
        mobileLevels = new String[listMobileLevels.size()];
        for (int i = 0; i < listMobileLevels.size(); i++) {
          mobileLevels[i] = listMobileLevels.get(i)[1];
          //获取默认的机型档次
          if (mobileLevels[i].equals(mobileLevelNames)) {
            indexOfMobileLevels = i;
          }
        }
        // Opens the choice dialog right after loading, with the saved level preselected when
        // found.
        singleChoiceDialog = SingleChoiceDialog.newInstance(mobileLevels, indexOfMobileLevels);
        singleChoiceDialog.setTitleShow(true);
        singleChoiceDialog.setTitle("选择关注机型档次");
        singleChoiceDialog.show(getFragmentManager(), "SingleChoiceDialog");
      } else {
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
          return;
        }
        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  //"提交"--"member/saveBill"
  private class VipBaseInfoUpdate extends AsyncTask<String, Void, Boolean> {
    private LoadingDialog loadingDialog;
    private String mResultMsg;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingDialog = new LoadingDialog().setOnTouchOutside(false);
      loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        JSONObject dataObj = new JSONObject();
        // Unlike the other requests, reportCode is "003" here.
        dataObj.put("reportCode", "003");
        JSONObject headObj = new JSONObject();
        // The record id from the fetch goes with the edited fields.
        headObj.put("id", memberId);
        headObj.put("cardNo", cardNo);
        // With no sex known (-1) the key is left out rather than sent as -1.
        if (sex != -1) {
          headObj.put("sex", sex);
        }
        // org.json removes a key when put is given a null value, so fields still null here, such
        // as cardTypeId when no card type was picked, are left out of the request.
        headObj.put("birthday", birthday);
        headObj.put("weixin", weixin);
        headObj.put("qq", qq);
        headObj.put("email", email);
        headObj.put("cardTypeId", cardTypeId);
        headObj.put("cardTypeName", cardTypeName);
        headObj.put("idcard", idcard);
        headObj.put("address", address);
        headObj.put("hobbits", hobbits);
        headObj.put("mobileLevelIds", mobileLevelIds);
        headObj.put("mobileLevelNames", mobileLevelNames);
        headObj.put("brandIds", brandIds);
        headObj.put("brandNames", brandNames);
        headObj.put("labelIds", labelIds);
        headObj.put("labelNames", labelNames);
        headObj.put("remark", remark);
        dataObj.put("head", headObj);
        JSONObject sysObj = new JSONObject();
        // bigGsdm and gsdm carry the same value.
        sysObj.put("bigGsdm", MainActivity.gsdm);
        sysObj.put("gsdm", MainActivity.gsdm);
        sysObj.put("platform", "003");
        sysObj.put("token", MainActivity.token);
        sysObj.put("userid", MainActivity.userId);
        JSONObject bizObj = new JSONObject();
        bizObj.put("data", dataObj);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requrl", "member/saveBill");
        jsonObject.put("bizparams", bizObj);
        jsonObject.put("sysparams", sysObj);
        String response = OkHttpUtils.post(1, jsonObject.toString());
        JSONObject json = new JSONObject(response);
        if (json.getInt("resultcode") == 200) {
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
    protected void onPostExecute(Boolean success) {
      loadingDialog.dismiss();
      if (success) {
        // Clears the loaded flag so the next lazyLoad call fetches the saved record again; the
        // form is not refreshed right away.
        mHasLoadedOnce = false;
        BaseTools.showToast(getActivity(), "保存成功", Toast.LENGTH_SHORT);
      } else {
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
          return;
        }
        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  //"ID"--"common/getBill"
  private class VipBaseInfoTask extends AsyncTask<String, Void, Boolean> {
    private LoadingDialog loadingDialog;
    private String mResultMsg;
    private MemberInfo memberInfo;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingDialog = new LoadingDialog().setOnTouchOutside(false);
      loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
    }

    @Override
    protected Boolean doInBackground(String... params) {
      try {
        JSONObject dataObj = new JSONObject();
        dataObj.put("reportCode", "FromAndroid");
        // billId comes from the fragment's first argument; billType and onlyHead go with it in the
        // request.
        dataObj.put("billId", mParam1);
        dataObj.put("billType", "MEM_REG");
        dataObj.put("onlyHead", 0);
        JSONObject sysObj = new JSONObject();
        sysObj.put("bigGsdm", MainActivity.gsdm);
        sysObj.put("gsdm", MainActivity.gsdm);
        sysObj.put("platform", "003");
        sysObj.put("token", MainActivity.token);
        sysObj.put("userid", MainActivity.userId);
        JSONObject bizObj = new JSONObject();
        bizObj.put("data", dataObj);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requrl", "common/getBill");
        jsonObject.put("bizparams", bizObj);
        jsonObject.put("sysparams", sysObj);
        String response = OkHttpUtils.post(1, jsonObject.toString());
        JSONObject json = new JSONObject(response);
        if (json.getInt("resultcode") == 200) {
          // Only the head object of the returned bill is mapped into MemberInfo.
          JSONObject objectHead = json.getJSONObject("returndata").getJSONObject("data")
              .getJSONObject("head");
          memberInfo = GsonUtils.gsonToBean(objectHead.toString(), MemberInfo.class);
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
    protected void onPostExecute(Boolean success) {
      loadingDialog.dismiss();
      if (success) {
        // Set first so lazyLoad does not fetch again while the form is being filled.
        mHasLoadedOnce = true;
        memberId = memberInfo.getId();
        et_card_no.setText(memberInfo.getCardNo());
        tv_grade.setText(memberInfo.getGradeName());
        // Joining with "" turns the points into text, so the CharSequence form of setText is used.
        tv_current_points.setText("" + memberInfo.getCurrentPoints());
        tv_total_points.setText("" + memberInfo.getTotalPoints());
        // The sex value may be null; values other than 1 and 0 leave both buttons as they were.
        Integer sex = memberInfo.getSex();
        if (sex != null) {
          if (sex == 1) {
            rbtn_man.setChecked(true);
          } else if (sex == 0) {
            rbtn_woman.setChecked(true);
          }
        }
        tv_birthday.setText(memberInfo.getBirthday());
        et_wechat.setText(memberInfo.getWeixin());
        et_qq.setText(memberInfo.getQq());
        et_email.setText(memberInfo.getEmail());
        tv_card_type.setText(memberInfo.getCardTypeName());
        et_idcard.setText(memberInfo.getIdcard());
        et_addrs.setText(memberInfo.getAddress());
        et_hobby.setText(memberInfo.getHobbits());
        et_remark.setText(memberInfo.getRemark());
        tv_mobile_level.setText(memberInfo.getMobileLevelNames());
        tv_brands.setText(memberInfo.getBrandNames());
        // Stored before LabelsInfoTask starts, so setDefaultChoiceLabels can tick the saved
        // labels.
        labelNames = memberInfo.getLabelNames();
        // 保存机型档次和品牌默认值
        mobileLevelIds = memberInfo.getMobileLevelIds();
        mobileLevelNames = memberInfo.getMobileLevelNames();
        brandIds = memberInfo.getBrandIds();
        brandNames = memberInfo.getBrandNames();
        tv_date.setText(memberInfo.getBusinessDate()); // 登记日期
        tv_saleman.setText(memberInfo.getSalesName());// 销售员
        tv_company.setText(memberInfo.getCompanyName());// 门店
        // Labels load only after the record, because their defaults come from labelNames.
        new LabelsInfoTask().execute();
      } else {
        // On failure mHasLoadedOnce stays false, so the next lazyLoad call tries again.
        if (TextUtils.isEmpty(mResultMsg)) {
          BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
          return;
        }
        BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
