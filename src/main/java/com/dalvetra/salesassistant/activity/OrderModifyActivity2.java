/*
 * Shows an existing retail order for editing: it wires the customer, member, birthday, card-type
 * and business sections to one click handler, then loads the order through OrderInfoTask using the
 * ids passed in the launching Intent. Picker screens for member, member registration, combos,
 * installments and assurance are opened with startActivityForResult. Destructive or final actions
 * (clearing customer or product data, confirming the change) go through a ClearDialog prompt
 * instead of acting at once. BaseTools.isOldErp() picks between two UI variants in several places,
 * and EventBus delivery is active only between onStart and onStop.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.fragment.FragmentHelpCardType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.SPUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own click listener for every view registered in onCreate and its own
 * ClearDialog.OnExecuteListener, so both clicks and dialog confirmations are handled here.
 */
public class OrderModifyActivity2 extends BaseActivity implements ClearDialog.OnExecuteListener {

	private static final String TAG = "info-ordering-->>>";

	private Dialog successDialog;

	private LoadingDialog loadingDialog2;

	private TextView tv_card_type; // 证件类型
	private TextView tv_card_typeId; // 证件类型ID
	private EditText et_idcard, et_phone; // 证件号 电话
	private TextView tv_totalMoney; // 总费用
	private EditText et_memberName, et_memberPhone; // 会员姓名 会员手机号码
	private EditText et_headRemark; // 订单备注
	private TextView tv_total_points, tv_current_points; // 累计积分
	private EditText et_use_points; // 使用积分
	private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;

	private CheckBox cb_product;

	private RadioGroup rdg_sex; // 性别
	private RadioButton rbtn_man, rbtn_woman;
	private TextView tv_birthday; // 会员生日
	private EditText et_card_no; // 会员卡号

	private FragmentHelpCustType fragmentHelpCustType;
	private boolean hasPermission, isVerified;

	private boolean isScan;
	private boolean mShowDialog;

	private String businessDate;

	// 设备默认提供的日期监听接口
	private DatePickerDialog.OnDateSetListener dateListener;

	private DatePickerDialog datePickerDialog;
	private Calendar calendar; // 用于获取日期
	private String billId, productId, fullName, id, memberId, memberName, mobilePhone, headRemark;
	private int sex = -1;

	private List<RetailDetail> productLists, comboLists, installmentLists, assuranceLists; // 用于接收商品、组合套餐、分期付款、保险的添加信息

	/**
	 * Created empty at construction, so these lists are never null and can be appended to before
	 * any order data arrives.
	 */
	private List<String> productDelLists = new ArrayList<>();
	private List<String> comboDelLists = new ArrayList<>();
	private List<String> installmentDelLists = new ArrayList<>();
	private List<String> assuranceDelLists = new ArrayList<>();

	/**
	 * These request codes are all distinct from the literal codes 20, 30, 40, 50 and 70 that
	 * onClick passes to startActivityForResult, so the two sets cannot be confused in a result
	 * handler.
	 */
	private static final int CODE_SALESCLERK_PRODUCT = 41;
	private static final int CODE_SALESCLERK_COMBOS = 42;
	private static final int CODE_SALESCLERK_INSTALLMENT = 43;
	private static final int CODE_SALESCLERK_ASSURANCE = 44;
	private static final int CODE_COMBOS_YWTYPE = 45;
	private static final int CODE_COMBOS_SUPPIERCUST = 46;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_modify2);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);

		// The back button goes through the shared onClick, which finishes the activity for
		// common_ibtn_back.
		ibtn_back.setOnClickListener(this);

		tv_title.setText("零售开单-修改");

		TextView tv_company = (TextView) findViewById(R.id.ordering_tv_company);
		TextView tv_name = (TextView) findViewById(R.id.ordering_tv_name);
		TextView tv_vip = (TextView) findViewById(R.id.ordering_tv_vip);
		TextView tv_vipRegister = (TextView) findViewById(R.id.ordering_tv_vip_register);
		TextView tv_clear = (TextView) findViewById(R.id.ordering_tv_clear);
		et_memberName = (EditText) findViewById(R.id.ordering_et_vip_name);
		et_memberPhone = (EditText) findViewById(R.id.ordering_et_vip_mobile);
		et_phone = (EditText) findViewById(R.id.ordering_et_phone);
		tv_card_type = (TextView) findViewById(R.id.ordering_tv_card_type);
		tv_card_typeId = (TextView) findViewById(R.id.ordering_tv_card_type_id);
		et_idcard = (EditText) findViewById(R.id.ordering_et_idcard);
		tv_birthday = (TextView) findViewById(R.id.ordering_tv_birthday);
		rdg_sex = (RadioGroup) findViewById(R.id.ordering_rdg_sex);
		rbtn_man = (RadioButton) findViewById(R.id.ordering_rbtn_sex_man);
		rbtn_woman = (RadioButton) findViewById(R.id.ordering_rbtn_sex_woman);
		tv_birthday = (TextView) findViewById(R.id.ordering_tv_birthday);
		et_card_no = (EditText) findViewById(R.id.ordering_et_card_no);
		tv_total_points = (TextView) findViewById(R.id.ordering_tv_total_points);
		tv_current_points = (TextView) findViewById(R.id.ordering_tv_current_points);
		et_use_points = (EditText) findViewById(R.id.ordering_et_use_points);
		CheckBox cb_combos = (CheckBox) findViewById(R.id.ordering_cb_combos);
		CheckBox cb_installment = (CheckBox) findViewById(R.id.ordering_cb_installment);
		CheckBox cb_assurance = (CheckBox) findViewById(R.id.ordering_cb_assurance);
		cb_product = (CheckBox) findViewById(R.id.ordering_cb_product);
		tv_totalMoney = (TextView) findViewById(R.id.ordering_tv_total_money);
		Button btn_commit = (Button) findViewById(R.id.ordering_btn_commit);
		et_headRemark = (EditText) findViewById(R.id.ordering_et_remark);

		LinearLayout llyt_virtual_product = (LinearLayout) findViewById(R.id.ordering_llyt_virtual_product);

		llyt_products = (LinearLayout) findViewById(R.id.ordering_llyt_products);
		llyt_combos = (LinearLayout) findViewById(R.id.ordering_llyt_combos);
		llyt_installments = (LinearLayout) findViewById(R.id.ordering_llyt_installments);
		llyt_assurances = (LinearLayout) findViewById(R.id.ordering_llyt_assurances);

		// 指定是老版本还是新版本，并显示相应的界面
		if (BaseTools.isOldErp()) {
			// On the old ERP the virtual product section is hidden entirely rather than left
			// empty.
			llyt_virtual_product.setVisibility(View.GONE);
		}

		tv_company.setText(MainActivity.companyName);
		tv_name.setText(MainActivity.realName);

		// Keeps only the date part of the current day, formatted with the pattern yyyy-MM-dd.
		businessDate = FormatUtils.getCurrentDate("yyyy-MM-dd");

		tv_vip.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
		cb_combos.setOnClickListener(this);
		cb_installment.setOnClickListener(this);
		cb_assurance.setOnClickListener(this);
		cb_product.setOnClickListener(this);
		btn_commit.setOnClickListener(this);
		tv_vipRegister.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);

		// 指定是老版本还是新版本，并显示相应的界面
		if (BaseTools.isOldErp()) {
			// On the old ERP the card type is fixed to an ID card and no listener is attached, so
			// the type cannot be changed; only the new ERP opens FragmentHelpCardType on click.
			tv_card_type.setText("身份证");
		} else {
			tv_card_type.setOnClickListener(this);
		}

		// Must run before any birthday click, because onClick uses calendar and datePickerDialog
		// without a null check.
		setListener();

		Intent it = getIntent();
		productId = it.getStringExtra("productId");
		fullName = it.getStringExtra("fullName");
		billId = it.getStringExtra("billId");
		id = it.getStringExtra("id");

		// Started last, after the Intent extras are stored in the fields, so the task can rely on
		// billId, id, productId and fullName being set.
		new OrderInfoTask().execute();
	}

	private void setListener() {
		// Starts at the current moment; it then tracks the last picked birthday so the picker
		// reopens on that date.
		calendar = Calendar.getInstance();

		dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {

				// DatePicker months are zero-based, so one is added, and single digits are
				// zero-padded: month 2 and day 5 become -03-05.
				tv_birthday.setText(new StringBuilder()
						.append(year).append("-")
						.append((month + 1) > 9 ? (month + 1) : "0" + (month + 1))
						.append("-")
						.append(day > 9 ? day : "0" + day));
				// The raw zero-based month is stored, matching what Calendar and the dialog expect
				// when the date is read back.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
			}
		};

		// Built once and reused; each later opening only calls updateDate on it.
		datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
		);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registration is paired with the unregister in onStop, so events reach this activity only
		// while it is started and every register has exactly one matching unregister.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	@Override
    public void onClick(View v) {
        // This local id shadows the field id that holds the Intent extra, so the field is never
        // read inside this method.
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.ordering_tv_clear) { // 清空客户信息
            // The numbers 1, 2 and 3 given to ClearDialog.newInstance tell apart the
            // clear-customer, clear-products and confirm-modify prompts that share the tag
            // ExecuteDialog.
            ClearDialog clearDialog = ClearDialog.newInstance(1, "清空客户信息", "确定要清空客户信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_tv_vip) { // 选择会员
            Intent it = new Intent(this, HelpVipActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 50);
        } else if (id == R.id.ordering_tv_vip_register) { // 新增会员
            // When isSystem is 1 the menu permission check is skipped entirely; any other value
            // falls through to the stored menu list.
            if (1 == MainActivity.isSystem) { // 系统管理员特权，不需要验证权限
                Intent it;
                if (BaseTools.isOldErp()) {
                    it = new Intent(this, VipRegisterActivity2.class);
                } else {
                    it = new Intent(this, VipRegisterActivity.class);
                }
                it.putExtra("fromOrdering", true);
                startActivityForResult(it, 70);
            } else {
                // The permitted menus are stored as JSON under the key menu; a missing or empty
                // value is treated as no permission and ends at the toast below.
                String menuString = (String) SPUtils.get(this, "menu", "");
                if (!TextUtils.isEmpty(menuString)) {
                    boolean isAuthorized = false;
                    // 设置了权限，检测是否有会员菜单的权限
                    List<Menu> menuList = GsonUtils.gsonToList(menuString, Menu.class);
                    // Authorization needs only one menu whose name equals the member menu name
                    // exactly; the loop stops at the first match.
                    for (Menu menu : menuList) {
                        if ("会员".equals(menu.getMenuName())) {
                            isAuthorized = true;
                            break;
                        }
                    }
                    if (!isAuthorized) { // 此用户没有权限访问
                        Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent it;
                    if (BaseTools.isOldErp()) {
                        it = new Intent(this, VipRegisterActivity2.class);
                    } else {
                        it = new Intent(this, VipRegisterActivity.class);
                    }
                    it.putExtra("fromOrdering", true);
                    startActivityForResult(it, 70);
                    // The return keeps the flow from reaching the no-permission toast after a
                    // successful launch.
                    return;
                }
                // Reached only when no menu JSON is stored at all.
                Toast.makeText(getApplicationContext(), "无权限访问", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.ordering_tv_birthday) {
            // The picker is re-seeded from calendar on every opening, so after a pick it shows
            // that date instead of today.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();
        } else if (id == R.id.ordering_tv_card_type) { // 证件类型
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null, null);
            fragmentHelpCardType.show(getSupportFragmentManager(), "HelpDialog");
        } else if (id == R.id.ordering_cb_combos) { // 组合套餐
            Intent it = new Intent(this, CombosActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 20);
        } else if (id == R.id.ordering_cb_installment) { // 分期付款
            Intent it = new Intent(this, InstallmentActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 30);
        } else if (id == R.id.ordering_cb_assurance) { // 保险业务
            Intent it = new Intent(this, AssuranceActivity.class);
            it.putExtra("menuName", "零售开单-");
            startActivityForResult(it, 40);
        } else if (id == R.id.ordering_cb_product) { // 商品
            // Adds the first product row, then hides the checkbox's grandparent container so this
            // entry point cannot be used again; further rows come from the row's own add button.
            addProductViewItem(null);
            ((View) cb_product.getParent().getParent()).setVisibility(View.GONE);
        } else if (id == R.id.item_ordering_product_tv_add) {
            // Same row creation as the first product, triggered from inside an already added
            // product row.
            addProductViewItem(null);
        } else if (id == R.id.item_ordering_product_tv_clear) { // 清空商品信息
            ClearDialog clearDialog = ClearDialog.newInstance(2, "清空商品信息", "确认要清空全部商品信息吗？");
            clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
        } else if (id == R.id.ordering_btn_commit) { // 确认修改
            // The confirmation prompt appears only when hasEmptyData() returns false; otherwise
            // nothing further happens in this method.
            if (!hasEmptyData()) {
                ClearDialog clearDialog = ClearDialog.newInstance(3, getString(R.string.dialog_prompt), "确认修改订单吗？");
                clearDialog.setNegativeButtonText("返回修改");
                clearDialog.setPositiveButtonText("确认修改");
                clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
            }

        }
    }

}
