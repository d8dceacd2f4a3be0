/*
 * Shows the approval record list for a single bill. onCreate reads billId, billType and
 * freeApproveTag from the launching intent and attaches a list adapter bound to listData. It then
 * starts AuditHistoryTask, which shows a loading dialog, posts a queryBillApproveRecord request in
 * the background and parses each returned record. On the main thread the task appends the records
 * to listData and refreshes the list, or shows the server's message or a generic error toast.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.AuditHistory;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditHistoryActivity extends BaseActivity {

	private ListView lv_audit_history;
	private String billId;
	private String billType;
	/**
	 * Defaults to 0 when the intent lacks the extra. Only the value 1 adds the freeApproveTag
	 * field to the request.
	 */
	private int freeApproveTag;

	/**
	 * This is the same list the adapter displays. It is changed only on the main thread in
	 * onPostExecute.
	 */
	private List<AuditHistory> listData = new ArrayList<>();
	private CommonAdapter<AuditHistory> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audit_history);

		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		lv_audit_history = (ListView) findViewById(R.id.audit_history_lv);
		ibtn_back.setOnClickListener(this);
		tv_title.setText("审批记录");

		// The adapter is attached before the task starts, so notifyDataSetChanged in onPostExecute
		// has a list to refresh.
		setListener();

		Intent it = getIntent();
		billId = it.getStringExtra("billId");
		billType = it.getStringExtra("billType");
		freeApproveTag = it.getIntExtra("freeApproveTag", 0);

		new AuditHistoryTask().execute();
	}

	private void setListener() {
		mAdapter = new CommonAdapter<AuditHistory>(getApplicationContext(),
				listData, R.layout.item_audit_history) {
			@Override
			public void convert(ViewHolder viewHolder, AuditHistory auditHistory) {
				// A null approve time leaves the date cell empty instead of formatting it.
				Long date = auditHistory.getApproveTime();
				if (date == null) {
					viewHolder.setText(R.id.item_audit_history_tv_date, null);
				} else {
					viewHolder
							.setText(
									R.id.item_audit_history_tv_date,
									FormatUtils.formatMillisecondDateTime(date));
				}
				viewHolder.setText(R.id.item_audit_history_tv_title,
						auditHistory.getNodeName());
				viewHolder.setText(R.id.item_audit_history_tv_handler,
						auditHistory.getApproveUserName());
				// The raw result value is turned into display text by BaseTools.getApproveResult.
				viewHolder.setText(R.id.item_audit_history_tv_result, BaseTools
						.getApproveResult(auditHistory.getResult()));
				viewHolder.setText(R.id.item_audit_history_tv_opinion,
						auditHistory.getSuggest());
			}
		};
		lv_audit_history.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view given this listener, so any click here leaves the
		// screen.
		onBackPressed();
	}

	private class AuditHistoryTask extends AsyncTask<String, Void, Boolean> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;
		/**
		 * Filled on the background thread. It is kept apart from listData so the displayed list is
		 * not touched off the main thread.
		 */
		private List<AuditHistory> mFetched = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject auditData = new JSONObject();
				auditData.put("reportCode", "FromAndroid");
				// 加入要传过去的字段
				auditData.put("billId", billId);
				auditData.put("billType", billType);
				if (freeApproveTag == 1) {
					auditData.put("freeApproveTag", 1);
				}

				JSONObject sysParams = new JSONObject();
				sysParams.put("bigGsdm", MainActivity.gsdm);
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);

				JSONObject bizParams = new JSONObject();
				bizParams.put("data", auditData);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "common/queryBillApproveRecord");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);

				// Any failure in the request, the JSON parsing or a missing key is caught below,
				// returning false with mResultMsg still null, which leads to the generic toast.
				String response = OkHttpUtils.post(1, jsonObject.toString());

				// 解析数据
				JSONObject json = new JSONObject(response);
				// Only resultcode 200 counts as success. Any other code stores resultmsg for
				// display.
				if (json.getInt("resultcode") == 200) {
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						AuditHistory auditHistory = GsonUtils.gsonToBean(obj.toString(), AuditHistory.class);
						// Records are gathered here and handed to listData on the main thread,
						// in onPostExecute.
						mFetched.add(auditHistory);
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
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The dialog is dismissed for both outcomes before the result is handled.
			loadingDialog.dismiss();
			if (success) {
				listData.addAll(mFetched);
				mAdapter.notifyDataSetChanged();
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
				} else {
					// Server messages stay on screen longer than the generic error.
					BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

	}

}
