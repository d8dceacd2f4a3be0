/*
 * Lists warehouse transfer records, each row showing the outbound and inbound bill numbers,
 * warehouses, business dates and a coloured allocation status. A bill number that is present is
 * underlined and opens OrderInfoActivity for that bill. A record with status 0 gets an end button
 * when MainActivity.alloc_out_end is 1; it opens a DeleteDialog carrying the position, move-out id
 * and bill id. endWarehouseShifting runs an EndTask that posts an allocOut/end request and, on
 * success, sets that record's status to -1 and redraws the list. The adapter's list and activity
 * are shared by the rows and the task.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.domain.WarehouseShifting;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.DeleteDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.List;

import org.json.JSONObject;

public class WarehouseShiftingSearchAdapter extends BaseAdapter {

	private List<WarehouseShifting> data;
	private LayoutInflater inflater;
	private AppCompatActivity activity;

	public WarehouseShiftingSearchAdapter(AppCompatActivity activity, List<WarehouseShifting> data) {
		this.data = data;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show up on the next
	 * redraw.
	 */
	public void onDataChanged(List<WarehouseShifting> list) {
		this.data = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Empties the list in place, which also empties it for any caller holding the same list.
	 */
	public void clear() {
		if (data != null) {
			this.data.clear();
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public WarehouseShifting getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHodler;
		if (convertView == null) {
			viewHodler = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_warehouse_shifting_search, null);
			viewHodler.tv_outBillId = (TextView) convertView.findViewById(R.id.item_warehouse_shifting_tv_out_billId);
			viewHodler.tv_outWarehouse = (TextView) convertView
					.findViewById(R.id.item_warehouse_shifting_tv_out_warehouse);
			viewHodler.tv_outBusinessDate = (TextView) convertView
					.findViewById(R.id.item_warehouse_shifting_tv_out_business_date);
			viewHodler.tv_billId = (TextView) convertView.findViewById(R.id.item_warehouse_shifting_tv_billId);
			viewHodler.tv_inWarehouse = (TextView) convertView.findViewById(R.id.item_warehouse_shifting_tv_in_warehouse);
			viewHodler.tv_businessDate = (TextView) convertView
					.findViewById(R.id.item_warehouse_shifting_tv_business_date);
			viewHodler.tv_allocStatus = (TextView) convertView.findViewById(R.id.item_warehouse_shifting_tv_alloc_status);
			viewHodler.tv_end = (TextView) convertView.findViewById(R.id.item_warehouse_shifting_tv_end);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHolder) convertView.getTag();
		}

		final WarehouseShifting warehouseShifting = data.get(position);
		int allocStatus = warehouseShifting.getAllocStatus();
		final String outBillId = warehouseShifting.getOutBillId();
		final String billId = warehouseShifting.getBillId();
		final String billType = warehouseShifting.getBillType();
		viewHodler.tv_outBillId.setText(outBillId);
		viewHodler.tv_outWarehouse.setText(warehouseShifting.getAllocOutWarehouse());
		viewHodler.tv_outBusinessDate.setText(warehouseShifting.getOutBusinessDate());
		viewHodler.tv_billId.setText(billId);
		viewHodler.tv_inWarehouse.setText(warehouseShifting.getAllocInWarehouse());
		viewHodler.tv_businessDate.setText(warehouseShifting.getBusinessDate());
		viewHodler.tv_allocStatus.setText(BaseTools.getAllocStatus(allocStatus));
		// Hidden by default because a recycled row may have shown the button for an earlier
		// status-0 record.
		viewHodler.tv_end.setVisibility(View.GONE);
		// Status 0 gets yellow and may get the end button, -1 (the value EndTask sets) gets its
		// own colour, and any other value gets blue.
		if (0 == allocStatus) {
			// 未出库
			viewHodler.tv_allocStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.yellow_text_color));
			// The end button also depends on the static flag alloc_out_end held on MainActivity.
			if (MainActivity.alloc_out_end == 1) {
				viewHodler.tv_end.setVisibility(View.VISIBLE);
				viewHodler.tv_end.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The move-out id is read when the button is clicked, from the record
						// captured at bind time.
						String id = warehouseShifting.getMoveOutId();
						DeleteDialog deleteDialog = DeleteDialog.newInstance(position,
								activity.getString(R.string.warehouse_shifting_end_hint),id,billId);
						deleteDialog.show(activity.getSupportFragmentManager(),"ExecuteDialog");
					}
				});
			}
		} else if (-1 == allocStatus) {
			// 结束
			viewHodler.tv_allocStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.list_item_text_color10));
		} else {
			// 已入库
			viewHodler.tv_allocStatus.setBackgroundColor(ContextCompat.getColor(activity, R.color.blue_text_color));
		}

		// 出库单号
		if (!TextUtils.isEmpty(outBillId)) {
			// Paint.setFlags replaces every paint flag with the underline alone, so anti-aliasing
			// has to be turned on again on the next line.
			viewHodler.tv_outBillId.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//加下划线
			viewHodler.tv_outBillId.getPaint().setAntiAlias(true);//抗锯齿
			viewHodler.tv_outBillId.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(activity, OrderInfoActivity.class);
					it.putExtra("billId", outBillId);
					// The outbound bill is always opened with the fixed type "IALCOUT", while the
					// inbound bill below uses the record's own bill type.
					it.putExtra("billType", "IALCOUT");
					activity.startActivity(it);
				}
			});
		} else {
			// Clears the underline and the click handler so a recycled row does not keep the link
			// of the row it showed before.
			viewHodler.tv_outBillId.setPaintFlags(viewHodler.tv_outBillId.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			viewHodler.tv_outBillId.setOnClickListener(null);
		}
		// 入库单号
		if (!TextUtils.isEmpty(billId)) {
			viewHodler.tv_billId.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//加下划线
			viewHodler.tv_billId.getPaint().setAntiAlias(true);//抗锯齿
			viewHodler.tv_billId.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(activity, OrderInfoActivity.class);
					it.putExtra("billId", billId);
					it.putExtra("billType", billType);
					activity.startActivity(it);
				}
			});
		} else {
			// Same reset for the inbound bill number as for the outbound one above.
			viewHodler.tv_billId.setPaintFlags(viewHodler.tv_billId.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			viewHodler.tv_billId.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * pos must still index the same record in data when the task finishes, because onPostExecute
	 * updates data.get(pos).
	 */
	public void endWarehouseShifting(int pos,String id,String billId){
		new EndTask(pos,id,billId).execute();
	}

	class ViewHolder {
		TextView tv_outBillId;
		TextView tv_outWarehouse;
		TextView tv_outBusinessDate;
		TextView tv_billId;
		TextView tv_inWarehouse;
		TextView tv_businessDate;
		TextView tv_allocStatus;
		TextView tv_end;
	}

	private class EndTask extends AsyncTask <String,Void,Boolean>{
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		private int position;
		private String id;
		private String billId;//	String	单据号

		public EndTask(int position,String id,String billId){
			this.position=position;
			this.id=id;
			this.billId=billId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog cannot be dismissed by touching outside it, which blocks other
			// input while the request runs.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(activity.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				// The request nests the id under bizparams.data.head next to a fixed reportCode,
				// while sysparams carries the company code, platform code, token and user id held
				// on MainActivity.
				JSONObject data =new JSONObject();
				data.put("reportCode","FromAndroid");
				JSONObject head=new JSONObject();
				head.put("id",id);
				data.put("head",head);
				JSONObject sysparams=new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				JSONObject bizparams=new JSONObject();
				bizparams.put("data", data);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "allocOut/end");
				jsonObject.put("bizparams", bizparams);
				jsonObject.put("sysparams", sysparams);

				// The post runs synchronously on the AsyncTask's background thread, and its reply
				// is parsed as JSON right away.
				String jsonData = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject returnJson = new JSONObject(jsonData);
				int resultCode = returnJson.getInt("resultcode");
				// Only resultcode 200 counts as success; any other code keeps the server's
				// resultmsg for the toast.
				if (resultCode == 200) {
					return true;
				} else {
					mResultMsg = returnJson.getString("resultmsg");
				}

			} catch (Exception e) {
				// A network or JSON failure leaves mResultMsg unset and falls through to return
				// false.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before any toast, whatever the outcome.
			loadingDialog.dismiss();
			if (result) {
				// The record is marked ended locally without fetching again, so the redrawn row
				// takes the -1 colour and loses its end button.
				data.get(position).setAllocStatus(-1);
				notifyDataSetChanged();
				BaseTools.showToast(activity,"操作成功",Toast.LENGTH_SHORT);
			}else{
				// An empty message means the request failed before a server message was read, so a
				// generic error is shown.
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(activity,"请求出错",Toast.LENGTH_SHORT);
				}else{
					BaseTools.showToast(activity,mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}


		@Override
		protected void onCancelled() {

		}
	}
}
