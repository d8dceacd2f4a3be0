/*
 * Collects a new member's details on one form, checks the name and mobile number, and posts them
 * to the member/saveBill endpoint from a background task. Company and salesperson start from
 * values held statically in MainActivity. They can be replaced through picker fragments, whose
 * results arrive as EventBus events handled on the main thread while the activity is started;
 * single-choice, multi-choice and text-input results arrive the same way. Mobile-level and brand
 * option lists are fetched the first time their field is tapped, while member labels are fetched
 * at creation and shown as checkboxes ahead of an add button in a flow layout. Every request uses
 * the same JSON envelope of requrl, bizparams.data and sysparams built from MainActivity's session
 * values.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ChoiceEvent;
import com.dalvetra.salesassistant.domain.Dictionary;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.MultiChoiceEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpCompany;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.FlowLayout;
import com.dalvetra.salesassistant.widget.InputDialog;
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
 *  新增会员
 */
public class VipRegisterActivity extends BaseActivity{
	private TextView tv_company,tv_saleman,et_name,et_mobile,tv_birthday,tv_mobile_level,tv_brands;
	private EditText et_wechat,et_qq,et_card_no,et_remark;
	private SingleChoiceDialog singleChoiceDialog;
	private MultiChoiceDialog multiChoiceDialog;
	private RadioGroup rdg_sex;
	/**
	 * -1 means no sex was chosen, and VipRegisterTask then leaves the key out; onClick sets 1 for
	 * man and 0 for woman.
	 */
	private int sex = -1;
	/**
	 * Form values are copied from the views when register is tapped and read by VipRegisterTask on
	 * its background thread; companyId, companyCode and salesId start from MainActivity and are
	 * replaced by picker events.
	 */
	private String companyId, companyCode, salesId, name, mobilePhone, weixin, qq,
	birthday, cardNo, mobileLevelIds, mobileLevelNames, brandIds,
	brandNames,labelIds,labelNames, remark;
	/**
	 * Holds the last date picked, or today before any pick, so the date picker reopens on it.
	 */
	private Calendar calendar;
	private DatePickerDialog datePickerDialog;
	private DatePickerDialog.OnDateSetListener dateListener;
	/**
	 * Each entry is {id, dictValue} in server order; mobileLevels holds the names in the same
	 * order, so one dialog position indexes both.
	 */
	private List<String[]> listMobileLevels = new ArrayList<String[]>();
	/**
	 * Brand checkbox states from the last multi-choice event, passed back into the dialog so
	 * earlier picks stay checked; null until the first selection.
	 */
	private boolean [] eventChecks;
	private String[] mobileLevels;
	private String[] brands;
	/**
	 * {id, name} pairs parallel to brands, indexed by the positions in eventChecks.
	 */
	private List<String[]> listBrands = new ArrayList<String[]>();
	/**
	 * Set while BrandInfoTask runs so repeated taps on the brand field start only one request;
	 * cleared in its onPostExecute.
	 */
	private boolean loadingBrands;
	private int indexOfMobileLevels = -1;//档次下拉框选中位置
	private Dialog successDialog;
	/**
	 * Member data taken from the saveBill response and used by the success dialog and the result
	 * intent.
	 */
	private String billId, memberName, memberMobile, memberId;
	/**
	 * True when the launching intent asks for the new member to be returned as a result instead of
	 * showing the success dialog.
	 */
	private boolean fromOrdering;
	private FlowLayout labelsLayout;
	/**
	 * Label dictionaries in the same order as the checkboxes in labelsLayout, which getLabelIds
	 * relies on to map a child index to an entry.
	 */
	private List<Dictionary> listLabels = new ArrayList<Dictionary>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_register);
		
		tv_title=(TextView)findViewById(R.id.common_tv_title);
		ibtn_back=(ImageButton)findViewById(R.id.common_ibtn_back);
		
		Button btn_register = (Button) findViewById(R.id.vip_register_btn_register);
		Button btn_sameWx = (Button) findViewById(R.id.vip_register_btn_samewx);
		tv_company = (TextView) findViewById(R.id.vip_register_tv_company);
		tv_saleman = (TextView) findViewById(R.id.vip_register_tv_saleman);
		et_name = (TextView) findViewById(R.id.vip_register_et_name);
		et_mobile = (TextView) findViewById(R.id.vip_register_et_mobile);
		et_wechat = (EditText) findViewById(R.id.vip_register_et_wechat);
		et_qq = (EditText) findViewById(R.id.vip_register_et_qq);
		tv_birthday = (TextView) findViewById(R.id.vip_register_tv_birthday);
		et_card_no = (EditText) findViewById(R.id.vip_register_et_card_no);
		tv_mobile_level = (TextView) findViewById(R.id.vip_register_tv_mobile_level);
		tv_brands = (TextView) findViewById(R.id.vip_register_tv_brands);
		et_remark = (EditText) findViewById(R.id.vip_register_et_remark);
		rdg_sex = (RadioGroup) findViewById(R.id.vip_register_rdg_sex);
		labelsLayout = (FlowLayout) findViewById(R.id.flow_layout);
		ibtn_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		btn_sameWx.setOnClickListener(this);
		tv_company.setOnClickListener(this);
		tv_saleman.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);
		tv_mobile_level.setOnClickListener(this);
		tv_brands.setOnClickListener(this);

		// Defaults come from MainActivity's static session; the company and salesperson pickers
		// later overwrite them through onMessageEvent.
		companyId = MainActivity.companyId; companyCode = MainActivity.gsdm; salesId = MainActivity.userId;
		tv_title.setText("会员注册");
		tv_company.setText(MainActivity.companyName); tv_saleman.setText(MainActivity.realName);
		fromOrdering = getIntent().getBooleanExtra("fromOrdering", false);
		// Must run before any tap on the birthday field, which uses datePickerDialog and calendar.
		setListener();
		// With the layout still empty this only adds the add-label button; LabelsInfoTask later
		// calls addLabels again to insert the fetched labels in front of it.
		addLabels(1, null);
		new LabelsInfoTask().execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop limits event delivery to the time the
		// activity is started; picker dialogs shown over it post their results while it still is.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_ibtn_back:
			finish();
			break;
		case R.id.vip_register_btn_samewx:
			et_wechat.setText(et_mobile.getText().toString());
			break;
		case R.id.vip_register_btn_register:
			// Spaces are stripped anywhere in the value, not only at the ends, before the
			// emptiness check.
			name = et_name.getText().toString().replace(" ", "");
			if(TextUtils.isEmpty(name))
				BaseTools.showToast(getApplicationContext(), "请输入姓名", Toast.LENGTH_SHORT);
			else{
				mobilePhone = et_mobile.getText().toString().replace(" ", "");
				// The task starts only when the name is non-empty and BaseTools.isMobileNO accepts
				// the mobile number; each failure shows its own toast.
				if (!BaseTools.isMobileNO(mobilePhone)) {
					BaseTools.showToast(getApplicationContext(), "请输入正确格式的手机号", Toast.LENGTH_SHORT);
				} else {
					// 性别
					if (rdg_sex.getCheckedRadioButtonId() == R.id.vip_register_rbtn_sex_man)
						sex = 1;
					else if (rdg_sex.getCheckedRadioButtonId() == R.id.vip_register_rbtn_sex_woman)
						sex = 0;

					weixin = et_wechat.getText().toString().replace(" ", "");
					qq = et_qq.getText().toString().replace(" ", "");
					// Birthday, mobile-level and brand names are read from the display TextViews
					// that the pickers fill, not from separate fields.
					birthday = tv_birthday.getText().toString().replace(" ", "");
					cardNo = et_card_no.getText().toString().replace(" ", "");
					mobileLevelNames = tv_mobile_level.getText().toString().replace(" ", "");
					brandNames = tv_brands.getText().toString().replace(" ", "");
					remark = et_remark.getText().toString();
					// getLabelIds returns two elements, comma-joined ids and names, each null when
					// no label box is checked, so labelIds and labelNames are reset to null in
					// that case.
					String[] strs = getLabelIds();
					if(strs.length!=0){
						labelIds = strs[0];//会员标签id
						labelNames = strs[1];
					}
					// The task reads the fields assigned just above, so they must be set before
					// execute.
					new VipRegisterTask().execute();
				}
			}
			break;
		case R.id.vip_register_tv_company:
			FragmentHelpCompany fragmentHelpCompany = FragmentHelpCompany.newInstance(null, null);
			fragmentHelpCompany.show(getSupportFragmentManager(), "HelpDialog");
			break;
		case R.id.vip_register_tv_saleman:
			FragmentHelpSalesman  fragmentHelpSaleman = FragmentHelpSalesman.newInstance(null, "1");
			fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
			break;
		case R.id.vip_register_tv_birthday:
			// Moves the picker to the last chosen date, or to today before any choice, each time
			// it opens.
			datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
			break;
		case R.id.vip_register_tv_mobile_level:
			// The first tap only starts the fetch; MobileLevelInfoTask opens the dialog itself on
			// success, and after a failure mobileLevels stays null so the next tap retries.
			if(mobileLevels == null || mobileLevels.length == 0){
				//联网获取机型信息后加载
				new MobileLevelInfoTask().execute();
			}
			//创建单选的对话框
			else{
				// Passing indexOfMobileLevels preselects the previous choice, or nothing when it
				// is still -1.
				singleChoiceDialog = SingleChoiceDialog.newInstance(mobileLevels, indexOfMobileLevels);
				singleChoiceDialog.setTitleShow(true);
				singleChoiceDialog.setTitle("选择关注机型档次");
				singleChoiceDialog.show(getSupportFragmentManager(), "SingleChoiceDialog");
			}
			break;
		case R.id.vip_register_tv_brands://多选对话框
			if(brands == null || brands.length == 0){
				if(!loadingBrands){
					loadingBrands = true;
					new BrandInfoTask().execute();
				}
			}
			else{
				// eventChecks carries the previous selections into the new dialog.
				multiChoiceDialog = MultiChoiceDialog.newInstance(brands,eventChecks);
				multiChoiceDialog.setTitleShow(true);
				multiChoiceDialog.setTitle("选择关注品牌");
				multiChoiceDialog.show(getSupportFragmentManager(), "MultiChoiceDialog");
			}
			break;
		// Reached when the clicked view has this id; addLabels registers this activity as the add
		// button's listener.
		case R.id.vip_register_btn_label:
			InputDialog inputDialog = InputDialog.newInstance("添加标签");
			inputDialog.setHint("限15字");
			inputDialog.show(getSupportFragmentManager(),"InputDialog");
			break;
		}
	}

	/**
	 * Receives every String event posted on the default bus while started; empty text is ignored,
	 * and text over 15 characters is rejected before LabelAddTask sends it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInputEvent(String inputText){
		if(!TextUtils.isEmpty(inputText)){
			if(inputText.length()>15)
				BaseTools.showToast(getApplicationContext(), "请输入15字以内的标签！", Toast.LENGTH_SHORT);
			else{
				BaseTools.showToast(getApplicationContext(), inputText, Toast.LENGTH_SHORT);
				new LabelAddTask().execute(inputText);
			}
		}
	}
	
	/**
	 * 设置监听
	 */
	private void setListener(){
		// calendar starts at the current date and is updated on each pick, so the picker reopens
		// on the last chosen day.
		calendar = Calendar.getInstance();
		dateListener = new DatePickerDialog.OnDateSetListener(){

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month,int day){
				// The picker's month is 0-based and is shifted by one; month and day are
				// zero-padded, so 1990, 2, 5 gives 1990-03-05.
				tv_birthday.setText(year+"-"+(month+1>9?(month+1):("0"+(month+1)))+"-"+(day>9?day:("0"+day)));
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
			
		};
		// Built once with today's date; onClick moves it to the calendar value before each
		// showing.
		datePickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	// 点选公司或导购员后返回的事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		// The picker event carries id at index 0, code at 1 and display name at 2; it is a company
		// or a salesperson choice.
		String id = messageEvent.getStrings()[0];
		String str = messageEvent.getStrings()[2];
		// Only the company choice updates companyCode; a salesperson choice changes salesId alone
		// and leaves the company fields untouched.
		switch (messageEvent.getCode()) {
		case Constants.COMPANY_HELP_CODE:
			tv_company.setText(messageEvent.getStrings()[2]);
			companyId = id;
			companyCode = messageEvent.getStrings()[1];
			break;
		case Constants.SALEMAN_HELP_CODE:
			tv_saleman.setText(str);
			salesId = id;
			break;
		}
	}
	
	/**
	 * 注册成功弹出对话框
	 */
	private void showSucceededDialog(){
		// Neither back nor an outside touch closes the dialog, so the user leaves only through one
		// of its two buttons.
		successDialog = new Dialog(this, R.style.dialog_normal);
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.setCancelable(false);
		successDialog.show();
		successDialog.setContentView(R.layout.dlg_success_prompt);
		Button btn_left = (Button) successDialog.findViewById(R.id.dlg_success_btn_left);
		Button btn_right = (Button) successDialog.findViewById(R.id.dlg_success_btn_right);
		
		btn_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				successDialog.dismiss();
				successDialog = null;
				// Finishes with result code 1 and no data, unlike the fromOrdering path, which
				// attaches the member fields to the same code.
				setResult(1);
				finish();
			}
		});
		
		btn_right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				successDialog.dismiss();
				successDialog = null;
				// This screen finishes first, so the member info screen replaces the form instead
				// of stacking on it; the extras come from the saveBill response plus the selected
				// labels.
				finish();
				Intent it = new Intent(VipRegisterActivity.this, VipInfoActivity.class);
				it.putExtra("billId", billId);
				it.putExtra("memberName", memberName);
				it.putExtra("mobilePhone", memberMobile);
				it.putExtra("memberId", memberId);
				it.putExtra("labelIds", labelIds);
				it.putExtra("labelNames", labelNames);
				startActivity(it);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a still-showing success dialog so its window is not leaked when the activity
		// is destroyed.
		if(successDialog!= null && successDialog.isShowing())
			successDialog.dismiss();
	}

	// 单选事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSingleChoiceEvent(ChoiceEvent event) {
		// The position comes from a dialog built on mobileLevels, which mirrors listMobileLevels
		// in order, so it indexes the {id, name} pair directly; mobileLevelIds holds one id.
		indexOfMobileLevels = event.getPosition();
		mobileLevelIds = listMobileLevels.get(indexOfMobileLevels)[0];
		tv_mobile_level.setText(listMobileLevels.get(indexOfMobileLevels)[1]);
	}

	// 多选事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMultiChoiceEvent(MultiChoiceEvent event) {
		eventChecks = event.getChecks();
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		// Appends the id and name of each checked brand plus a comma, then drops the trailing
		// comma; checks {true, false, true} over ids 7, 8, 9 give brandIds "7,9". With nothing
		// checked, brandIds becomes null and the field is cleared.
		for (int i=0; i<eventChecks.length; i++) {
			if (eventChecks[i]) {
				sb.append(listBrands.get(i)[0] + ",");
				sb2.append(listBrands.get(i)[1] + ",");
			}
		}
		brandIds = sb.length() != 0 ? sb.substring(0, sb.length() - 1) : null;
		tv_brands.setText(sb2.length() != 0 ? sb2.substring(0, sb2.length() - 1) : "");
	}

	/**
	 * Fetches the mobile-level dictionary behind a loading dialog and opens the single-choice
	 * dialog when the fetch succeeds.
	 */
	private class MobileLevelInfoTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("isEffective", MainActivity.isEffective);
				dataJson.put("reportCode", "FromAndroid");
				// Entries are chosen by dictionary type name; LabelsInfoTask uses the same
				// endpoint for member labels.
				dataJson.put("dictTypeName", "机型档次");
				JSONObject sysParamsJson = new JSONObject();
				sysParamsJson.put("gsdm", MainActivity.gsdm);
				sysParamsJson.put("platform", "003");
				sysParamsJson.put("token", MainActivity.token);
				sysParamsJson.put("userid", MainActivity.userId);
				JSONObject bizParamsJson = new JSONObject();
				bizParamsJson.put("data", dataJson);
				JSONObject requestJson = new JSONObject();
				requestJson.put("requrl", "dictionary/getDictListByTypeName");
				requestJson.put("bizparams", bizParamsJson);
				requestJson.put("sysparams", sysParamsJson);
				String response = OkHttpUtils.post(1, requestJson.toString());
				JSONObject responseJson = new JSONObject(response);
				// Only resultcode 200 counts as success; otherwise the server's resultmsg is kept
				// for the toast.
				if (responseJson.getInt("resultcode") == 200) {
					JSONArray jsonArray = responseJson.getJSONObject("returndata").getJSONArray("data");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject itemJson = jsonArray.getJSONObject(i);
						String id = itemJson.getString("id");
						String name = itemJson.getString("dictValue");
						// Entries are appended and never cleared here.
						listMobileLevels.add(new String[] { id, name });
					}
					return true;
				} else
					mResultMsg = responseJson.getString("resultmsg");
			} catch (Exception e) {
				// Any exception ends here, including a network failure, a non-JSON body or a
				// missing key; mResultMsg then stays null, so onPostExecute shows the generic
				// error toast.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				// Copies only the names into mobileLevels in list order, which keeps positions
				// aligned for onSingleChoiceEvent.
				mobileLevels = new String[listMobileLevels.size()];
				for(int i=0; i<listMobileLevels.size(); i++){
					mobileLevels[i] = listMobileLevels.get(i)[1];
				}
				// -1 opens the dialog with nothing preselected, since no choice can exist before
				// the first load.
				singleChoiceDialog = SingleChoiceDialog.newInstance(mobileLevels,-1);
				singleChoiceDialog.setTitleShow(true);
				singleChoiceDialog.setTitle("选择关注机型档次");
				singleChoiceDialog.show(getSupportFragmentManager(), "SingleChoiceDialog");
			} else {
				if(TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Fetches the brand grid without a loading dialog; the loadingBrands flag keeps repeated taps
	 * from starting more requests.
	 */
	private class BrandInfoTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("isEffective", MainActivity.isEffective);
				dataJson.put("reportCode", "FromAndroid");
				JSONObject sysParamsJson = new JSONObject();
				sysParamsJson.put("gsdm", MainActivity.gsdm);
				sysParamsJson.put("platform", "003");
				sysParamsJson.put("token", MainActivity.token);
				sysParamsJson.put("userid", MainActivity.userId);
				JSONObject bizParamsJson = new JSONObject();
				bizParamsJson.put("data", dataJson);
				JSONObject requestJson = new JSONObject();
				requestJson.put("requrl", "brand/queryGrid");
				requestJson.put("bizparams", bizParamsJson);
				requestJson.put("sysparams", sysParamsJson);
				String response = OkHttpUtils.post(1, requestJson.toString());
				JSONObject responseJson = new JSONObject(response);
				if (responseJson.getInt("resultcode") == 200) {
					JSONArray jsonArray = responseJson.getJSONObject("returndata").getJSONArray("data");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject itemJson = jsonArray.getJSONObject(i);
						String id = itemJson.getString("id");
						// Brand items take their label from the name key, while dictionary items
						// use dictValue.
						String name = itemJson.getString("name");
						listBrands.add(new String[] { id, name });
					}
					return true;
				} else
					mResultMsg = responseJson.getString("resultmsg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before the result is handled, so after a failure the next tap on the brand
			// field can start a new request.
			loadingBrands = false;
			if (success) {
				brands = new String[listBrands.size()];
				for(int i=0; i<listBrands.size(); i++){
					brands[i] = listBrands.get(i)[1];
				}
				// null checks open the dialog with no brand selected.
				multiChoiceDialog = MultiChoiceDialog.newInstance(brands,null);
				multiChoiceDialog.setTitleShow(true);
				multiChoiceDialog.setTitle("选择关注品牌");
				multiChoiceDialog.show(getSupportFragmentManager(), "MultiChoiceDialog");
			} else {
				if(TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Posts the collected form to member/saveBill and, on success, either returns the member to
	 * the caller or shows the success dialog.
	 */
	private class VipRegisterTask extends AsyncTask<String, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("reportCode", "FromAndroid");
				JSONObject headJson = new JSONObject();
				headJson.put("companyId", companyId);
				headJson.put("companyCode", companyCode);
				headJson.put("salesId", salesId);
				headJson.put("name", name);
				// The sex key is left out when no radio button was chosen.
				if(sex!=-1)
					headJson.put("sex", sex);
				headJson.put("mobilePhone", mobilePhone);
				headJson.put("weixin", weixin);
				headJson.put("qq", qq);
				headJson.put("birthday", birthday);
				headJson.put("cardNo", cardNo);
				// Null values, such as brandIds or labelIds with nothing selected, are not
				// written, because org.json's put removes the key for a null value.
				headJson.put("mobileLevelIds", mobileLevelIds);
				headJson.put("mobileLevelNames", mobileLevelNames);
				headJson.put("brandIds", brandIds);
				headJson.put("brandNames", brandNames);
				headJson.put("labelIds", labelIds);
				headJson.put("labelNames", labelNames);
				headJson.put("remark", remark);
				headJson.put("fromSource", "APP");
				dataJson.put("head", headJson);
				JSONObject sysParamsJson = new JSONObject();
				// bigGsdm is sent with the same value as gsdm.
				sysParamsJson.put("bigGsdm", MainActivity.gsdm);
				sysParamsJson.put("gsdm", MainActivity.gsdm);
				sysParamsJson.put("platform", "003");
				sysParamsJson.put("token", MainActivity.token);
				sysParamsJson.put("userid", MainActivity.userId);
				JSONObject bizParamsJson = new JSONObject();
				bizParamsJson.put("data", dataJson);
				JSONObject requestJson = new JSONObject();
				requestJson.put("requrl", "member/saveBill");
				requestJson.put("bizparams", bizParamsJson);
				requestJson.put("sysparams", sysParamsJson);
				String response = OkHttpUtils.post(1, requestJson.toString());
				JSONObject responseJson = new JSONObject(response);
				if (responseJson.getInt("resultcode") == 200) {
					// The new member's head record supplies the bill id, name, mobile and id used
					// afterwards; a missing key throws into the catch, so the task returns false.
					JSONObject responseHead = responseJson.getJSONObject("returndata").getJSONObject("data").getJSONObject("head");
					billId = responseHead.getString("billId");
					memberName = responseHead.getString("name");
					memberMobile = responseHead.getString("mobilePhone");
					memberId = responseHead.getString("id");
					return true;
				} else
					mResultMsg = responseJson.getString("resultmsg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				// When opened from ordering, the member and selected labels go back with result
				// code 1 and the activity closes without the dialog.
				if(fromOrdering){
					Intent it = new Intent();
					it.putExtra("memberName", memberName);
					it.putExtra("mobilePhone", memberMobile);
					it.putExtra("memberId", memberId);
					it.putExtra("labelIds", labelIds);
					it.putExtra("labelNames", labelNames);
					setResult(1, it);
					finish();
				}
				else
					showSucceededDialog();
			} else {
				if(TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	// 添加标签
	private void addLabels(int flag, Dictionary dict) {
		// The first call on an empty layout adds only the add button, whatever the flag; later
		// calls insert checkboxes at childCount - 1, keeping the button last and the checkboxes in
		// listLabels order.
		if(labelsLayout.getChildCount() == 0){
			Button btn_add = (Button) View.inflate(this, R.layout.item_label2, null);
			btn_add.setOnClickListener(this);
			labelsLayout.addView(btn_add);
		}
		else if(flag == 0){
			// flag 0 appends one newly created label to both listLabels and the layout.
			listLabels.add(dict);
			CheckBox cb = (CheckBox) View.inflate(this, R.layout.item_label, null);
			String dictValue = dict.getDictValue();
			cb.setText(dictValue);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Counts checked boxes in layout order; when the count passes 5, the box just
					// tapped is unchecked.
					int sum = 0;
					for (int j = 0; j < labelsLayout.getChildCount(); j++) {
						View childView = labelsLayout.getChildAt(j);
						if (childView instanceof CheckBox) {
							if (((CheckBox) childView).isChecked())
								sum++;
							if (sum > 5) {
								BaseTools.showToast(getApplicationContext(),"最多只能选择5个标签！", Toast.LENGTH_SHORT);
								((CheckBox) v).toggle();
								break;
							}
						}
					}
				}
			});
			labelsLayout.addView(cb, labelsLayout.getChildCount() - 1);
		}else{
			// Any other flag adds a checkbox for every entry in listLabels; it is called this way
			// after LabelsInfoTask fills the list.
			for (int i = 0; i < listLabels.size(); i++) {
				final CheckBox cb = (CheckBox) View.inflate(this, R.layout.item_label, null);
				String dictValue = listLabels.get(i).getDictValue();
				cb.setText(dictValue);
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same limit as the single-label listener: once more than 5 boxes are
						// checked, the tap that crossed the limit is undone.
						int sum = 0;
						for (int j = 0; j < labelsLayout.getChildCount(); j++) {
							View childView = labelsLayout.getChildAt(j);
							if (childView instanceof CheckBox) {
								if (((CheckBox) childView).isChecked())
									sum++;
								if (sum > 5) {
									BaseTools.showToast(getApplicationContext(),"最多只能选择5个标签！", Toast.LENGTH_SHORT);
									((CheckBox) v).toggle();
									break;
								}
							}
						}
					}
				});
				labelsLayout.addView(cb, labelsLayout.getChildCount() - 1);
			}
		}
	}

	// 获取标签ids
	private String[] getLabelIds() {
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		// Child index i is used as an index into listLabels, which holds because checkboxes are
		// inserted in listLabels order ahead of the add button; with labels A, B, C and B and C
		// checked, the result is {"idB,idC", "B,C"}.
		for (int i = 0; i < labelsLayout.getChildCount(); i++) {
			View childView = labelsLayout.getChildAt(i);
			if (childView instanceof CheckBox && ((CheckBox) childView).isChecked()) {
				String id = listLabels.get(i).getId();
				String dictValue = listLabels.get(i).getDictValue();
				sb.append(id + ",");
				sb2.append(dictValue + ",");
			}
		}
		// Both stay null when nothing is checked.
		String ids = null, values = null;
		if (sb.length() != 0)
			ids = sb.substring(0, sb.length() - 1);
		if (sb2.length() != 0)
			values = sb2.substring(0, sb2.length() - 1);
		return new String[] { ids, values };
	}

	// 联网获取会员标签信息
	private class LabelsInfoTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("isEffective", MainActivity.isEffective);
				dataJson.put("reportCode", "FromAndroid");
				dataJson.put("dictTypeName", "会员标签");
				JSONObject sysParamsJson = new JSONObject();
				sysParamsJson.put("gsdm", MainActivity.gsdm);
				sysParamsJson.put("platform", "003");
				sysParamsJson.put("token", MainActivity.token);
				sysParamsJson.put("userid", MainActivity.userId);
				JSONObject bizParamsJson = new JSONObject();
				bizParamsJson.put("data", dataJson);
				JSONObject requestJson = new JSONObject();
				requestJson.put("requrl", "dictionary/getDictListByTypeName");
				requestJson.put("bizparams", bizParamsJson);
				requestJson.put("sysparams", sysParamsJson);
				String response = OkHttpUtils.post(1, requestJson.toString());
				JSONObject responseJson = new JSONObject(response);
				if (responseJson.getInt("resultcode") == 200) {
					JSONArray jsonArray = responseJson.getJSONObject("returndata").getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject itemJson = jsonArray.getJSONObject(i);
						// Each item is parsed whole into a Dictionary, whose getId and
						// getDictValue later feed getLabelIds.
						Dictionary dict = GsonUtils.gsonToBean(itemJson.toString(), Dictionary.class);
						listLabels.add(dict);
					}
					return true;
				} else
					mResultMsg = responseJson.getString("resultmsg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				// Called with flag 1 after the add button already exists, so this inserts a
				// checkbox for each fetched label.
				addLabels(1, null);
			} else {
				if (TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled() {}
	}

	//添加标签
	private class LabelAddTask extends AsyncTask<String,Void,Boolean>{
		private LoadingDialog loadingDialog;
		private String mResultMsg;
		private Dictionary dict;

		@Override protected void onPreExecute(){
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params){
			try{
				JSONObject dataJson = new JSONObject();
				dataJson.put("reportCode", "FromAndroid");
				// addList holds a single new dictionary entry of the member-label type that
				// carries the entered text.
				JSONArray addListJson = new JSONArray();
				JSONObject dictJson = new JSONObject();
				dictJson.put("dictTypeName", "会员标签");
				dictJson.put("dictValue", params[0]);
				dictJson.put("remark", "FromAndroid");
				addListJson.put(dictJson);
				dataJson.put("addList", addListJson);
				JSONObject sysParamsJson = new JSONObject();
				sysParamsJson.put("gsdm", MainActivity.gsdm);
				sysParamsJson.put("platform", "003");
				sysParamsJson.put("token", MainActivity.token);
				sysParamsJson.put("userid", MainActivity.userId);
				JSONObject bizParamsJson = new JSONObject();
				bizParamsJson.put("data", dataJson);
				JSONObject requestJson = new JSONObject();
				requestJson.put("requrl", "dictionary/saveGrid");
				requestJson.put("bizparams", bizParamsJson);
				requestJson.put("sysparams", sysParamsJson);
				String response = OkHttpUtils.post(1, requestJson.toString());
				JSONObject responseJson = new JSONObject(response);
				if (responseJson.getInt("resultcode") == 200) {
					JSONArray jsonArray = responseJson.getJSONObject("returndata").getJSONArray("data");
					// Each pass overwrites dict, so only the last returned record is kept; an
					// empty data array leaves dict null.
					for(int i=0;i<jsonArray.length();i++){
						JSONObject itemJson = jsonArray.getJSONObject(i);
						dict = GsonUtils.gsonToBean(itemJson.toString(),Dictionary.class);
					}
					return true;
				} else
					mResultMsg = responseJson.getString("resultmsg");
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success){
			loadingDialog.dismiss();
			if(success){
				// A success that returns no record adds nothing to the layout.
				if(dict!=null)
					addLabels(0,dict);
			}else{
				if (TextUtils.isEmpty(mResultMsg))
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				else
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onCancelled(){

		}
	}
}
