/*
 * Loads one member's record into an editable form and saves edits back to the server. When the
 * fragment becomes visible, lazyLoad starts VipBaseInfoTask, which fetches the record by the first
 * factory argument and fills every field. It also stores the member id that a later save needs.
 * Pressing confirm copies the form into fields and starts VipBaseInfoUpdate, which posts them.
 * Tapping the birthday opens a date picker that writes a formatted date into the birthday text.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.MemberInfo;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 获取、更新会员资料
 */
public class FragmentVipInfo2 extends FragmentMyLazy implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "info-fragVipinfo-->>>";

    /**
     * Sent as billId when fetching the record.
     */
    private String mParam1;
    /**
     * Filled only from a fetched record, so a save sends the id of the record loaded last.
     */
    private String memberId;

    private View view;
    private Button btn_confirm;
    private TextView tv_grade,tv_current_points,tv_total_points,tv_company,tv_saleman, tv_date;
    private TextView tv_birthday;
    private EditText et_card_no, et_wechat, et_qq, et_email, et_idcard,
            et_addrs, et_hobby, et_remark;
    private RadioGroup rdg_sex;
    private RadioButton rbtn_man, rbtn_woman;

    private DatePickerDialog.OnDateSetListener dateListener;
    private DatePickerDialog datePickerDialog;
    private Calendar calendar;
    /**
     * -1 means no gender was chosen, and the save then leaves the sex key out of the request.
     */
    private int sex = -1;

    /**
     * Snapshot of the form taken in onClick on the UI thread and read by the update task in the
     * background.
     */
    private String cardNo, birthday, weixin, qq, email, idcard,
            address, hobbits, remark;  //用于更新会员信息

    private boolean isPrepared; // 标志位，标志已经初始化完成。
    private boolean mHasLoadedOnce; // 是否已加载过数据


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentVipInfo2.
     */
    public static FragmentVipInfo2 newInstance(String param1, String param2) {
        FragmentVipInfo2 fragment = new FragmentVipInfo2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentVipInfo2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the cached view and detaches it from its old parent, because a view can have only
        // one parent. Views are looked up only on first inflation.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_vip_base_info2, container, false);
            initView();
        }
        isPrepared = true;
        lazyLoad();
        return view;
    }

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
        et_idcard = (EditText) view.findViewById(R.id.base_info_et_idcard);
        et_addrs = (EditText) view.findViewById(R.id.base_info_et_address);
        et_hobby = (EditText) view.findViewById(R.id.base_info_et_hobby);
        et_remark = (EditText) view.findViewById(R.id.base_info_et_remark);
        tv_date = (TextView) view.findViewById(R.id.base_info_tv_register_date);
        tv_company = (TextView) view.findViewById(R.id.base_info_tv_company);
        tv_saleman = (TextView) view.findViewById(R.id.base_info_tv_saleman);

        rdg_sex = (RadioGroup) view.findViewById(R.id.base_info_rdg_sex);
        rbtn_man = (RadioButton) view.findViewById(R.id.base_info_rbtn_sex_man);
        rbtn_woman = (RadioButton) view.findViewById(R.id.base_info_rbtn_sex_woman);

        tv_birthday.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        // Must run after tv_birthday is found, because the date listener it creates writes into
        // that view.
        setListener();

    }

    @Override
    protected void lazyLoad() {
        // Fetches only when the views are ready and the fragment is visible, and skips once a load
        // has succeeded until a save clears the flag.
        if (!isPrepared || !isVisible || mHasLoadedOnce) {
            return;
        }
        new VipBaseInfoTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.base_info_btn_confirm) {
            // Spaces are removed from every text field except remark, which is sent as typed.
            cardNo = et_card_no.getText().toString().replace(" ", "");  //会员卡号

            // Radio selection maps to 1 for man and 0 for woman. With neither checked, sex keeps
            // its last value.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.base_info_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.base_info_rbtn_sex_woman) {
                sex = 0;
            }

            birthday = tv_birthday.getText().toString().replace(" ", "");   //生日
            weixin = et_wechat.getText().toString().replace(" ", "");   //微信
            qq = et_qq.getText().toString().replace(" ", "");   //qq
            email = et_email.getText().toString().replace(" ", "");     //邮箱
            idcard = et_idcard.getText().toString().replace(" ", "");   //身份证
            address = et_addrs.getText().toString().replace(" ", "");   //地址
            hobbits = et_hobby.getText().toString().replace(" ", "");   //爱好
            remark = et_remark.getText().toString();    //备注

            new VipBaseInfoUpdate().execute();

        } else if (v.getId() == R.id.base_info_tv_birthday) {
            // Opens the picker on the date held in calendar, which is the last date picked or
            // today, not the loaded birthday.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE));
            datePickerDialog.show();
        } else if (id == R.id.base_info_tv_card_type) {
            //会员类型
            FragmentHelpCardType fragmentHelpCardType = FragmentHelpCardType.newInstance(null,null);
            // Opens the card type help dialog.
            fragmentHelpCardType.show(getActivity().getSupportFragmentManager(),"HelpDialog");
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a picker that is still showing so that its window does not outlive the fragment.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.cancel();
            datePickerDialog = null;
        }
        super.onDestroy();
    }

    private void setListener() {
        // Starts at the current date.
        calendar = Calendar.getInstance();

        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Formats as year-month-day with zero padding and a one-based month. For example,
                // 1990, monthOfYear 2 and day 5 give "1990-03-05".
                tv_birthday.setText(year + "-"
                        + (monthOfYear + 1 > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1))) + "-"
                        + (dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)));

                // Remembers the pick so the dialog opens on it next time.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };
        // Created once per inflated view, using the holo light theme and the starting date from
        // calendar.
        datePickerDialog = new DatePickerDialog(getActivity(),
                DatePickerDialog.THEME_HOLO_LIGHT, dateListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
    }

    //更新会员基本信息
    private class VipBaseInfoUpdate extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                // The update sends the form fields under data.head, keyed by the member id.
                data.put("reportCode", "003");
                JSONObject head = new JSONObject();
                head.put("id", memberId); //会员id
                head.put("cardNo", cardNo);
                // Leaves the gender unchanged on the server when none was chosen.
                if (sex != -1) {
                    head.put("sex", sex);
                }
                head.put("birthday", birthday);
                head.put("weixin", weixin);
                head.put("qq", qq);
                head.put("email", email);
                head.put("idcard", idcard);
                head.put("address", address);
                head.put("hobbits", hobbits);
                head.put("remark", remark);


                data.put("head", head);
                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "member/saveBill");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // The reply's resultcode decides success, and resultmsg carries the server's
                // reason for a failure.
                String json = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject res = new JSONObject(json);
                int resultcode = res.getInt("resultcode");
                if (resultcode == 200) {
                    //请求成功

                    return true;
                } else {
                    mResultMsg = res.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();

            if (success) {
                // Clears the loaded flag so the next lazyLoad that passes its checks fetches the
                // saved record again.
                mHasLoadedOnce = false;
                BaseTools.showToast(getActivity(),"保存成功",Toast.LENGTH_SHORT);
            } else {
                // A non-200 reply shows resultmsg as a long toast. An exception shows a generic
                // short error toast.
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

    //获取会员基本信息
    private class VipBaseInfoTask extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;
        private MemberInfo memberInfo;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                // Requests the member registration bill named by mParam1 and includes more than
                // its head, since onlyHead is 0.
                data.put("billId", mParam1); //传递的会员id
                data.put("billType", "MEM_REG");
                data.put("onlyHead", 0);
                JSONObject sysParams = new JSONObject();
                sysParams.put("bigGsdm", MainActivity.gsdm);
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBill");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String json = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject res = new JSONObject(json);
                int resultcode = res.getInt("resultcode");
                if (resultcode == 200) {
                    //请求成功
                    JSONObject returndata = res.getJSONObject("returndata");
                    JSONObject objectData = returndata.getJSONObject("data");
                    JSONObject objectHead = objectData.getJSONObject("head");


                    // Maps the head JSON onto MemberInfo by its field names.
                    memberInfo = GsonUtils.gsonToBean(objectHead.toString(), MemberInfo.class);


                    return true;
                } else {
                    mResultMsg = res.getString("resultmsg");
                }
            } catch (Exception e) {
                // Exceptions leave mResultMsg null, which selects the generic error toast.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                // Stops further lazyLoad fetches until a save clears the flag.
                mHasLoadedOnce = true;

                // Stores the record's own id for use by later saves.
                memberId = memberInfo.getId();
                et_card_no.setText(memberInfo.getCardNo());
                tv_grade.setText(memberInfo.getGradeName());
                tv_current_points.setText("" + memberInfo.getCurrentPoints());
                tv_total_points.setText(""+memberInfo.getTotalPoints());
                // A null sex, or a value other than 0 or 1, leaves the radio buttons as they are.
                Integer sex = memberInfo.getSex();
                if (sex != null) {
                    if (sex == 1) {
                        rbtn_man.setChecked(true);
                    } else if (sex == 0) {
                        rbtn_woman.setChecked(true);
                    }
                }
                // Shows the birthday as text only. calendar is not updated from it, so the picker
                // still opens at its own date.
                tv_birthday.setText(memberInfo.getBirthday());
                et_wechat.setText(memberInfo.getWeixin());
                et_qq.setText(memberInfo.getQq());
                et_email.setText(memberInfo.getEmail());
                et_idcard.setText(memberInfo.getIdcard());
                et_addrs.setText(memberInfo.getAddress());
                et_hobby.setText(memberInfo.getHobbits());
                et_remark.setText(memberInfo.getRemark());
                tv_date.setText(memberInfo.getBusinessDate());
                tv_saleman.setText(memberInfo.getSalesName());
                tv_company.setText(memberInfo.getCompanyName());
            } else {
                // Same error display as the update task: the server message if present, otherwise
                // a generic error.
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

}
