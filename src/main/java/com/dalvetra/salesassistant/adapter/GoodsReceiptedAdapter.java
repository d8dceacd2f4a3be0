/*
 * Binds received transfer bills (AllocInNot) to ListView rows, each showing bill numbers, dates,
 * warehouses and totals, with a collapsed nested ListView for the bill's product lines. Ticking a
 * row's checkbox shows the nested list and starts a ProductDetailInfoTask. That task posts a
 * detail query off the main thread, parses returndata.data into ProductDetailsBean items and gives
 * them to a GoodsReceiptItemAdapter on the nested list. Each time a row is bound it is reset to
 * unticked, hidden and adapter-less, so details are fetched again every time a row is opened.
 */
package com.dalvetra.salesassistant.adapter;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AllocInNot;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调拨单已收货Adapter
 */
public class GoodsReceiptedAdapter extends BaseAdapter {
	/**
	 * Kept by reference, not copied: clear() empties the caller's own list, while onDataChanged
	 * swaps in another reference.
	 */
	private List<AllocInNot> data; //（总）数据
	/**
	 * Used to inflate rows, to reach the fragment manager for the loading dialog, and as the
	 * context for toasts and the nested adapter.
	 */
	private FragmentActivity acty;
	private LayoutInflater inflater;

	/**
	 * Captures one row's views and bill keys at bind time; getView installs a fresh one on every
	 * bind, so a recycled row never fetches its previous bill.
	 */
	private class MyClickListener implements View.OnClickListener {

		private CheckBox checkBox;
		private ListView lv_receipted;
		private String billId;
		private String billType;

		MyClickListener(CheckBox checkBox, ListView lv_receipted, String billId, String billType) {
			this.checkBox = checkBox;
			this.lv_receipted = lv_receipted;
			this.billId = billId;
			this.billType = billType;
		}

		@Override
		public void onClick(View v) {
			// The checkbox has already flipped its state when onClick runs, so checked means
			// expand and fetch, and unchecked means only hide.
			if (checkBox.isChecked()) {
				lv_receipted.setVisibility(View.VISIBLE);
				new ProductDetailInfoTask(billId, billType, lv_receipted).execute();
			} else {
				lv_receipted.setVisibility(View.GONE);
			}
		}
	}

	public GoodsReceiptedAdapter(FragmentActivity acty, List<AllocInNot> data) {
		this.data = data;
		this.acty = acty;
		inflater = LayoutInflater.from(acty);
	}

	/**
	 * A null list is accepted and shows zero rows, because getCount maps null to 0.
	 */
	public void onDataChanged(List<AllocInNot> list){
		this.data = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Empties the list in place, so the caller sees it emptied too; a null list is left untouched.
	 */
	public void clear() {
		if (data != null) {
			data.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public AllocInNot getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder kept in the view's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_goods_receipted, null);
			viewHolder.cb_toggle = convertView.findViewById(R.id.item_receipted_cb_toggle);
			viewHolder.lv_receipted = convertView.findViewById(R.id.item_receipted_lv);
			viewHolder.iv_status = convertView.findViewById(R.id.item_receipted_iv_status);
			viewHolder.tv_outNo = convertView.findViewById(R.id.item_receipted_tv_out_no);
			viewHolder.tv_outDate = convertView.findViewById(R.id.item_receipted_tv_out_date);
			viewHolder.tv_no = convertView.findViewById(R.id.item_receipted_tv_no);
			viewHolder.tv_date = convertView.findViewById(R.id.item_receipted_tv_date);
			viewHolder.tv_from = convertView.findViewById(R.id.item_receipted_tv_from);
			viewHolder.tv_to = convertView.findViewById(R.id.item_receipted_tv_to);
			viewHolder.tv_totalQty = convertView.findViewById(R.id.item_receipted_tv_qty);
			viewHolder.tv_totalAmount = convertView.findViewById(R.id.item_receipted_tv_amount);
			viewHolder.tv_totalAmountDesc = convertView.findViewById(R.id.item_receipted_tv_amount_desc);
			viewHolder.tv_createrName = convertView.findViewById(R.id.item_receipted_tv_creater_name);
			viewHolder.tv_noDesc = convertView.findViewById(R.id.item_receipted_tv_no_desc);
			viewHolder.tv_createrNameDesc = convertView.findViewById(R.id.item_receipted_tv_creater_name_desc);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Labels are overwritten only when BaseTools.isOldErp() is true; otherwise the layout's
		// own text stays.
		if(BaseTools.isOldErp()){
			viewHolder.tv_noDesc.setText("单据号：");
			viewHolder.tv_createrNameDesc.setText("接收人：");
		}
		AllocInNot allocInNot = data.get(position);
		String billType = allocInNot.getBillType();
		String billId = allocInNot.getBillId();
		viewHolder.cb_toggle.setOnClickListener(new MyClickListener(viewHolder.cb_toggle, viewHolder.lv_receipted, billId, billType));
		// A recycled view may still show another bill's expanded details, so every bind collapses
		// it and drops the nested adapter.
		viewHolder.cb_toggle.setChecked(false);
		viewHolder.lv_receipted.setVisibility(View.GONE);
		viewHolder.lv_receipted.setAdapter(null);
		// Bill type picks the status icon and whether the amount shows: IALCIN hides it, TRANS_IN
		// shows it, and any other type leaves icon and visibility untouched.
		if ("IALCIN".equals(billType)) { //收货入库单
			viewHolder.iv_status.setImageResource(R.mipmap.good_receipt_out);
			viewHolder.tv_totalAmountDesc.setVisibility(View.GONE);
			viewHolder.tv_totalAmount.setVisibility(View.GONE);
		} else if ("TRANS_IN".equals(billType)) { //收货调入单
			viewHolder.iv_status.setImageResource(R.mipmap.goods_receipt_allot);
			viewHolder.tv_totalAmountDesc.setVisibility(View.VISIBLE);
			viewHolder.tv_totalAmount.setVisibility(View.VISIBLE);
		}
		viewHolder.tv_outDate.setText(allocInNot.getOutBusinessDate());
		viewHolder.tv_outNo.setText(allocInNot.getOutBillId());
		viewHolder.tv_no.setText(billId);
		viewHolder.tv_date.setText(allocInNot.getBusinessDate());
		viewHolder.tv_from.setText(allocInNot.getWarehouseName());
		viewHolder.tv_to.setText(allocInNot.getToWarehouseName());
		viewHolder.tv_totalQty.setText(ArithUtils.format4(0, allocInNot.getTotalQty()));
		viewHolder.tv_totalAmount.setText("￥" + ArithUtils.format4(2, allocInNot.getTotalAmounts()));
		viewHolder.tv_createrName.setText(allocInNot.getCreaterName());
		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	class ViewHolder {
		CheckBox cb_toggle;
		ListView lv_receipted; //（子）列表
		ImageView iv_status;
		TextView tv_outNo; //移动单号
		TextView tv_outDate; //移动日期
		TextView tv_no; //单据号
		TextView tv_date; //业务日期
		TextView tv_from; //移出仓
		TextView tv_to; //移入仓
		TextView tv_totalQty; //总数量
		TextView tv_totalAmount; //金额
		TextView tv_totalAmountDesc; //金额
		TextView tv_createrName; //制单人
		TextView tv_noDesc;
		TextView tv_createrNameDesc;
	}

	/**
	 * Loads one bill's product lines, showing a loading dialog while the request runs. A null
	 * result means failure; an empty list means success with no lines.
	 */
	private class ProductDetailInfoTask extends AsyncTask<String, Void, List<AllocInNot.ProductDetailsBean>> {
		/**
		 * Set in doInBackground only when resultcode is not 200, and read in onPostExecute to
		 * choose the toast text.
		 */
		private String mResultMsg;
		private String billType;
		private String billId;
		private ListView lv_receipted;
		private LoadingDialog loadingDialog;

		public ProductDetailInfoTask(String billId, String billType, ListView lv_receipted) {
			this.billId = billId;
			this.billType = billType;
			this.lv_receipted = lv_receipted;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(acty.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected List<AllocInNot.ProductDetailsBean> doInBackground(String... params) {
			try {
				// Builds the envelope {requrl, bizparams:{data:{reportCode, billType, billId}},
				// sysparams:{gsdm, platform, token, userid}}, taking the sysparams values from
				// MainActivity's static fields.
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				obj1.put("billType", billType);
				obj1.put("billId", billId);

				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "saleAssiQuery/wxReportAllocDetails");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				// Returns the response body synchronously, which is acceptable here because
				// doInBackground runs off the main thread.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// Only resultcode 200 counts as success; each element of returndata.data is
				// re-serialized and parsed by Gson, so an array of 3 objects yields 3 beans.
				if (resultCode == 200) {
					List<AllocInNot.ProductDetailsBean> list = new ArrayList<>();
					//获取returndata里面json对象的数组
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// org.json's getJSONArray throws on a missing key, so a missing data array
					// ends up in the catch and returns null, while an empty array returns an empty
					// list.
					if(jsonArray != null && jsonArray.length() != 0){
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							AllocInNot.ProductDetailsBean productDetailsBean = GsonUtils.gsonToBean(obj.toString(), AllocInNot.ProductDetailsBean.class);
							list.add(productDetailsBean);
						}
					}
					return list;
				} else {
					// getString throws if resultmsg is absent, which leaves mResultMsg unset and
					// falls through to the catch.
					mResultMsg = json.getString("resultmsg");
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<AllocInNot.ProductDetailsBean> returnDataList) {
			// Dismissed first so the dialog closes on success and failure alike.
			loadingDialog.dismiss();
			if (returnDataList != null) {
				//获取列表成功
				if(!returnDataList.isEmpty()){
					GoodsReceiptItemAdapter itemAdapter = new GoodsReceiptItemAdapter(acty, returnDataList, billType);
					lv_receipted.setAdapter(itemAdapter);
				} else {
					lv_receipted.setAdapter(null);
				}
			} else {
				//获取列表错误
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(acty, "请求出错", Toast.LENGTH_SHORT);
				}else{
					BaseTools.showToast(acty, mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
