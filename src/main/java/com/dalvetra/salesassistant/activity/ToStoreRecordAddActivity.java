/*
 * Records a member's store visit. The user picks a date, enters a description, and saves, which
 * posts both values with the member id from the intent to the memberArrival/saveBill service. On
 * success the activity finishes with result code 1 so the caller can refresh. The date dialog and
 * the Calendar are built once in setListener, and the Calendar remembers the last chosen date so
 * the dialog reopens on it.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.Calendar;

import org.json.JSONObject;

public class ToStoreRecordAddActivity extends BaseActivity {
    private static final String TAG = "info-ToStoreAdd-->>>";
    private TextView tv_date;
    private EditText et_content;
    private DatePickerDialog datePickerDialog;
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener dateListener;
    private String memberId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_to_store_record_add);

        // If the intent has no "memberId" extra this is null, and org.json's put then leaves
        // memberId out of the request head.
        memberId = getIntent().getStringExtra("memberId");
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_date = (TextView) findViewById(R.id.to_store_add_tv_date);
        et_content = (EditText) findViewById(R.id.to_store_add_et_content);
        Button btn_save = (Button) findViewById(R.id.to_store_add_btn_save);
        tv_title.setText("会员到店记录");

        btn_save.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        tv_date.setOnClickListener(this);

        setListener();
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (v.getId() == R.id.to_store_add_tv_date) {
            // The dialog is moved to the calendar's date before it is shown, so it reopens on the
            // last picked day. Before any pick, that is the day the screen opened.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        } else if (id == R.id.to_store_add_btn_save) {
            // 保存到店记录
            String date = tv_date.getText().toString();
            // tv_date is filled only by the date dialog, so this check means the user must have
            // picked a date.
            if (TextUtils.isEmpty(date)) {
                BaseTools.showToast(getApplicationContext(), "必填项不能为空！", Toast.LENGTH_SHORT);
                return;
            }
            String content = et_content.getText().toString();
            // TextUtils.isEmpty rejects only an empty string, so a description of spaces passes.
            if (TextUtils.isEmpty(content)) {
                BaseTools.showToast(getApplicationContext(), "必填项不能为空！", Toast.LENGTH_SHORT);
                return;
            }
            // The order date then content must match params[0] and params[1] in doInBackground.
            new ToStoreHistoryAddTask().execute(date, content);
        }
    }

    private void setListener() {
        calendar = Calendar.getInstance();
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Months from the picker start at 0, so 1 is added, and one-digit values get a
                // leading zero. For example, monthOfYear 8 becomes "09", day 5 becomes "05" and
                // day 12 stays "12", giving yyyy-MM-dd.
                tv_date.setText(new StringBuilder().append(year)
                        .append("-")
                        .append((monthOfYear + 1) > 9 ? (monthOfYear + 1) : ("0" + (monthOfYear + 1)))
                        .append("-")
                        .append(dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)).toString());
                // The chosen date is kept in calendar so that the next onClick on the date field
                // can restore it in the dialog.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);
            }
        };

        datePickerDialog = new DatePickerDialog(ToStoreRecordAddActivity.this, DatePickerDialog.THEME_HOLO_LIGHT,
                dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private class ToStoreHistoryAddTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * The record goes under data.head, and the company id and code go under data.companyBiz.
         * The usual gsdm, token and userid sysparams sit beside bizparams.
         */
        @Override protected Boolean doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                JSONObject head = new JSONObject();
                head.put("memberId", memberId);
                head.put("businessDate", params[0]);
                head.put("arrivalDesc", params[1]);
                data.put("head", head);
                JSONObject companyBiz = new JSONObject();
                companyBiz.put("companyId", MainActivity.companyId);
                companyBiz.put("companyCode", MainActivity.gsdm);
                data.put("companyBiz", companyBiz);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);
                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);
                JSONObject params1 = new JSONObject();
                params1.put("requrl", "memberArrival/saveBill");
                params1.put("bizparams", bizparams);
                params1.put("sysparams", sysparams);
                String str = OkHttpUtils.post(1, params1.toString());
                JSONObject json = new JSONObject(str);
                int code = json.getInt("resultcode");
                // Only resultcode 200 counts as saved. Any other code keeps resultmsg for the
                // toast, and an exception leaves it null so the generic message is shown.
                if (code == 200) {
                    return true;
                } else
                    mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            isLoading = false;
            if (result) {
                // Result code 1 tells the caller a visit was saved. On failure the screen stays
                // open so the user can retry.
                setResult(1);
                finish();
            } else if (TextUtils.isEmpty(mResultMsg))
                BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
            else
                BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
        }

        @Override protected void onCancelled() {

        }
    }
}
