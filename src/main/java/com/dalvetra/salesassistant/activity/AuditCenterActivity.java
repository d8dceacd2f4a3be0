/*
 * Displays approval items on two tabs (pending on the first, processed on the second), each page
 * being a FragmentMyLazy held by a ViewPager, and sends search and filter requests to whichever
 * page is current. Entering text in the search box runs a fuzzy search, and the lazily built
 * filter popup collects operator, approval status, approval type and bill type into a map for a
 * condition search. The reset button clears all of these and asks the current page to reset. The
 * bill type and operator labels are filled by onMessageEvent from EventBus events, and the
 * activity is registered only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.MyViewPagerAdapter;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.fragment.FragmentAudit;
import com.dalvetra.salesassistant.fragment.FragmentAudited;
import com.dalvetra.salesassistant.fragment.FragmentHelpBillType;
import com.dalvetra.salesassistant.fragment.FragmentHelpSalesman;
import com.dalvetra.salesassistant.fragment.FragmentMyLazy;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
* 审批中心
* */
public class AuditCenterActivity extends BaseActivity {

	/**
	 * One slot per tab: index 0 is the pending tab and index 1 the processed tab. initData fills
	 * both before initView hands the arrays to the adapter.
	 */
	private String[] mTabTitles = new String[2];
	private Fragment[] mFragmentArrays = new Fragment[2];

	private TabLayout mTabLayout = null;
	private ViewPager mViewPager;

	/**
	 * Stays null until the first filter tap. The reset, confirm and picker handlers in onClick
	 * belong to views inside this popup, so they can only fire after it has been built.
	 */
	private PopupWindow mPopupWindow2;

	private EditText et_search;
	private TextView tv_filter;

	private TextView tv_noteType;// 单据类型
	private TextView tv_operant;// 经办人
	private RadioGroup radioGroup;// 审批结果单选组
	private RadioGroup rdg_type; // 审批类型单选组
	private Button btn_reset;// 重置
	private Button btn_confirm;// 确定

	private LinearLayout llyt_status;//审批状态容器

	/**
	 * The four filter values keep their values across popup openings until reset. A null value
	 * means the filter is unset and is passed into the condition map as null.
	 */
	public String salesId;// 经办人id,即选择的人员id
	public String approveStatus;// 审批结果
	public String billType;// 单据类型id
	public String approveType; //审批类型

	/**
	 * Updated in onPageSelected. It decides whether the approval status section of the popup is
	 * shown.
	 */
	private int index;// 当前选中的页码

	/**
	 * Written only by onNextOperating: flag 1 sets it to 1, flag 2 sets it to 2, and flag 3 sets
	 * it to 0.
	 */
	public int tag;// 0表示默认，1表示模糊，2表示条件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audit_center);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);

		ibtn_back.setOnClickListener(this);
		tv_title.setText("审批中心");
		// initData must run before initView, because initView builds the pager adapter from the
		// arrays that initData fills.
		initData();
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Events sent while the activity is stopped are not delivered here, so a picker result
		// only reaches onMessageEvent while the screen is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_ibtn_back:
			finish();
			break;
		case R.id.common_search_tv_filter: // 筛选按钮
			// The first tap builds the popup. Later taps dismiss it if it is open and refresh the
			// status section for the current tab before showing it again.
			getPopuoWindowInstance2();
			mPopupWindow2.showAsDropDown(v, 0, 0);
			break;
		case R.id.ppw_filter_btn_reset: // 重置
			mPopupWindow2.dismiss();
			tv_noteType.setText(null);
			tv_operant.setText(null);
			et_search.setText(null);

			approveStatus = null;
			billType = null;
			salesId = null;

			// clearCheck fires the rdg_type listener with id -1, which matches neither branch, so
			// approveType is nulled explicitly on the next line.
			radioGroup.clearCheck();
			rdg_type.clearCheck();
			approveType = null;

			onNextOperating(3, null);
			break;
		case R.id.ppw_filter_btn_confirm: // 确定
			mPopupWindow2.dismiss();
			// If no status button is checked, no case matches and approveStatus keeps its earlier
			// value, for example null right after a reset.
			switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.ppw_audited_rbtn_pass:
				approveStatus = "1";
				break;
			case R.id.ppw_audited_rbtn_auditing:
				approveStatus = "2";
				break;
			case R.id.ppw_audited_rbtn_return:
				approveStatus = "3";
				break;
			case R.id.ppw_audited_rbtn_revocation:
				approveStatus = "4";
				break;
			}
			// approveType is not read here, because the rdg_type listener already set it when the
			// user made a choice.
			onNextOperating(2, null);
			break;
		case R.id.ppw_audited_tv_notetype: //选择单据
			FragmentHelpBillType fragmentHelpBillType = FragmentHelpBillType
					.newInstance(null, null);
			fragmentHelpBillType.show(getSupportFragmentManager(), "HelpDialog");
			break;
		case R.id.ppw_audited_tv_operant: //选择经办人
			FragmentHelpSalesman fragmentHelpSaleman = FragmentHelpSalesman
					.newInstance(null, null);
			fragmentHelpSaleman.show(getSupportFragmentManager(), "HelpDialog");
			break;
		}
	}

	/*
	* flag：1表示模糊查询，2表示筛选查询，3表示重置数据
	* */
	private void onNextOperating(int flag, String inputSearch) {
		// Only the fragment on the current page receives the search. The cast requires every page
		// fragment to be a FragmentMyLazy.
		MyViewPagerAdapter adapter = (MyViewPagerAdapter) mViewPager
				.getAdapter();
		FragmentMyLazy fragmentMyLazy = (FragmentMyLazy) adapter
				.getItem(mViewPager.getCurrentItem());
		if (flag == 1) {
			tag = 1;
			fragmentMyLazy.fuzzySearch(inputSearch);
		} else if (flag == 2) {
			tag = 2;
			// Example: if only an operator was picked, the map holds createUserId with that id,
			// and approveStatus, billType and approveType are null.
			Map<String, String> value = new HashMap<>();
			value.put("createUserId", salesId);
			value.put("approveStatus", approveStatus);
			value.put("billType", billType);
			value.put("approveType", approveType);
			fragmentMyLazy.conditionSearch(value);
		} else if (flag == 3) {
			tag = 0;
			fragmentMyLazy.reset();
		}
	}

	private void initData() {
		mTabTitles[0] = getString(R.string.audit_center_auditing);
		mTabTitles[1] = getString(R.string.audit_center_audited);

		mFragmentArrays[0] = FragmentAudit.newInstance(0, -1);
		mFragmentArrays[1] = FragmentAudited.newInstance(1, -1);

	}

	private void initView() {
		mTabLayout = (TabLayout) findViewById(R.id.audit_center_tab);
		mViewPager = (ViewPager) findViewById(R.id.audit_center_vp);

		ImageButton ibtn_scan = (ImageButton) findViewById(R.id.common_search_ibtn_scan);
		et_search = (EditText) findViewById(R.id.common_search_et_input);
		tv_filter = (TextView) findViewById(R.id.common_search_tv_filter);

		ibtn_scan.setVisibility(View.GONE);
		FragmentManager fm = getSupportFragmentManager();
		mViewPager.setAdapter(new MyViewPagerAdapter(fm, mFragmentArrays,
				mTabTitles));
		// Called after setAdapter so the tabs are created from the adapter's page titles.
		mTabLayout.setupWithViewPager(mViewPager);

		et_search.setHint(getString(R.string.note_number));
		tv_filter.setOnClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent event) {
				// Returning true consumes the action. For a hardware enter key, ACTION_DOWN is
				// consumed through the default branch and only ACTION_UP runs the search.
				boolean flag = false;

				// A search action is handled with or without a key event; IME_NULL is handled
				// only when it comes with a key event.
				if (actionId == R.id.search
						|| (actionId == EditorInfo.IME_NULL && event != null)) {
					// An editor search action with no key event is treated as ACTION_UP, so it
					// searches once.
					switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
					case KeyEvent.ACTION_UP:
						// 隐藏软键盘，模糊查询
						String inputText = et_search.getText().toString();
						// Empty input does nothing and returns false, leaving the event
						// unconsumed.
						if (!TextUtils.isEmpty(inputText)) {
							BaseTools.toggleSoftInput(getApplicationContext());
							onNextOperating(1, inputText);
							flag = true;
						}
						break;
					default:
						flag = true;
						break;
					}
				}
				return flag;
			}
		});
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// 清空搜索框
				et_search.setText("");
				// Tracking the page here lets the next popup opening hide or show the status
				// section.
				index = position;
			}
		});
	}

	private void getPopuoWindowInstance2() {
		if (mPopupWindow2 != null) {
			if (mPopupWindow2.isShowing()) {
				mPopupWindow2.dismiss();
			}
			// Example: on the processed tab (index 1) the status section is visible, and on the
			// pending tab (index 0) it is hidden.
			if (index == 0) {
				llyt_status.setVisibility(View.GONE);
			} else {
				llyt_status.setVisibility(View.VISIBLE);
			}
		} else {
			initPopupWindow2();
		}
	}

	private void initPopupWindow2() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.ppw_audited_filter, null);
		View rootView = findViewById(R.id.audit_container);
		// The height matches the container's current height, so the container must be laid out
		// before the first open.
		mPopupWindow2 = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, rootView.getHeight());
		// Outside-touchable plus focusable lets taps outside the popup, or the back key, close it.
		// The transparent background is set along with these.
		mPopupWindow2.setOutsideTouchable(true);
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setBackgroundDrawable(new ColorDrawable(0x00000000));

		// These views are bound once here, and onClick and onMessageEvent use them directly
		// afterwards.
		radioGroup = (RadioGroup) contentView.findViewById(R.id.ppw_audited_rdg);
		tv_noteType = (TextView) contentView.findViewById(R.id.ppw_audited_tv_notetype);
		tv_operant = (TextView) contentView.findViewById(R.id.ppw_audited_tv_operant);
		btn_reset = (Button) contentView.findViewById(R.id.ppw_filter_btn_reset);
		btn_confirm = (Button) contentView.findViewById(R.id.ppw_filter_btn_confirm);
		llyt_status = (LinearLayout) contentView.findViewById(R.id.ppw_audited_llyt_result);
		rdg_type = (RadioGroup) contentView.findViewById(R.id.ppw_audited_rdg_type);

		if (index == 0) {
			llyt_status.setVisibility(View.GONE);
		} else {
			llyt_status.setVisibility(View.VISIBLE);
		}
		tv_noteType.setOnClickListener(this);
		tv_operant.setOnClickListener(this);
		btn_reset.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		// approveType is written as soon as a type button is checked, not when confirm is pressed.
		// type1 maps to "0" and type2 maps to "1".
		rdg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				if(checkedId == R.id.ppw_audited_rbtn_type1){
					approveType = "0";
				}else if(checkedId == R.id.ppw_audited_rbtn_type2){
					approveType = "1";
				}
			}
		});
	}

	/**
	 * MAIN thread mode lets the handler update the popup labels directly. Events whose code
	 * matches neither case change nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		// Both indices 0 and 1 are read before the code is checked, so every MessageEvent that
		// reaches here must carry at least two strings, and the salesman and bill type events need
		// a third for the label.
		String id = messageEvent.getStrings()[0];
		String billTypeValue = messageEvent.getStrings()[1];
		int code = messageEvent.getCode();
		switch (code) {
		// Both pickers use the same "HelpDialog" tag.
		case Constants.BILLTYPE_HELP_CODE: // 单据类型
			tv_noteType.setText(messageEvent.getStrings()[2]);
			// The bill type takes its id from strings[1], while the operator below takes its id
			// from strings[0].
			billType = billTypeValue;
			break;
		case Constants.SALEMAN_HELP_CODE: // 经办人
			tv_operant.setText(messageEvent.getStrings()[2]);
			salesId = id;
			break;
		}
	}
}
