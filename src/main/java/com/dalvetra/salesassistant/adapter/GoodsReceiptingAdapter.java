/*
 * Binds in-progress transfer bills (AllocInNot) to ListView rows with bill number, date,
 * warehouses and totals, an expandable nested list of product lines, and a receipt-confirm button.
 * A single MyClickListener class handles both the checkbox and the button, telling them apart by
 * view id. Ticking the checkbox shows the nested list and runs ProductDetailInfoTask, which posts
 * the detail query in the background and fills the list with a GoodsReceiptItemAdapter. The
 * confirm button opens a DeleteDialog carrying the row position and bill keys. It is hidden, with
 * no listener set, when BaseTools.isOldErp() is true.
 */
package com.dalvetra.salesassistant.adapter;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.dalvetra.salesassistant.widget.DeleteDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调拨单收货中Adapter
 */
public class GoodsReceiptingAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so clear() empties the caller's list, and confirm clicks read bills from
	 * it by position at click time.
	 */
	private List<AllocInNot> data; //（总）数据
	private FragmentActivity acty;
	private LayoutInflater inflater;

	/**
	 * data may be null; getCount then reports zero rows.
	 */
	public GoodsReceiptingAdapter(FragmentActivity acty, List<AllocInNot> data) {
		this.data = data;
		this.acty = acty;
		inflater = LayoutInflater.from(acty);
	}

	public void onDataChanged(List<AllocInNot> list){
		this.data = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Empties in place; a null list is left alone.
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
		// No bounds check, so position must be below getCount().
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Child views are looked up only on first inflation, and recycled rows take the cached
		// holder from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_goods_receipt, null);
			viewHolder.cb_toggle = convertView.findViewById(R.id.item_receipting_cb_toggle);
			viewHolder.lv_receipting = convertView.findViewById(R.id.item_receipting_lv);
			viewHolder.iv_status = convertView.findViewById(R.id.item_receipting_iv_status);
			viewHolder.btn_confirm = convertView.findViewById(R.id.item_receipting_btn_confirm);
			viewHolder.tv_no = convertView.findViewById(R.id.item_receipting_tv_no);
			viewHolder.tv_noDesc = convertView.findViewById(R.id.item_receipting_tv_no_desc);
			viewHolder.tv_dateDesc = convertView.findViewById(R.id.item_receipting_tv_date_desc);
			viewHolder.tv_date = convertView.findViewById(R.id.item_receipting_tv_date);
			viewHolder.tv_from = convertView.findViewById(R.id.item_receipting_tv_from);
			viewHolder.tv_to = convertView.findViewById(R.id.item_receipting_tv_to);
			viewHolder.tv_totalQty = convertView.findViewById(R.id.item_receipting_tv_qty);
			viewHolder.tv_totalAmount = convertView.findViewById(R.id.item_receipting_tv_amount);
			viewHolder.tv_totalAmountDesc = convertView.findViewById(R.id.item_receipting_tv_amount_desc);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AllocInNot allocInNot = data.get(position);
		String billType = allocInNot.getBillType();
		String billId = allocInNot.getBillId();
		// Both listeners are rebuilt on every bind so they carry this row's position and bill
		// keys, not those of the bill the recycled view showed before.
		viewHolder.cb_toggle.setOnClickListener(new MyClickListener(viewHolder.cb_toggle, viewHolder.lv_receipting, viewHolder.btn_confirm, position, billId, billType));
		viewHolder.cb_toggle.setChecked(false);
		// Collapses the row and drops any nested adapter left over from an earlier bill before the
		// new data is shown.
		viewHolder.lv_receipting.setVisibility(View.GONE);
		viewHolder.lv_receipting.setAdapter(null);
		// When isOldErp() is true the button is hidden and gets no new listener; otherwise the
		// same listener class that serves the checkbox handles it.
		if(BaseTools.isOldErp()){
			viewHolder.btn_confirm.setVisibility(View.GONE);
		}else{
			viewHolder.btn_confirm.setOnClickListener(new MyClickListener(viewHolder.cb_toggle, viewHolder.lv_receipting, viewHolder.btn_confirm, position, billId, billType));
		}
		// IALCOUT and TRANS_OUT differ in number label, icon, date label and amount visibility;
		// any other type leaves these as the view last had them.
		if ("IALCOUT".equals(billType)) { //移动出仓库
			viewHolder.tv_noDesc.setText("移出单号：");
			viewHolder.iv_status.setImageResource(R.mipmap.good_receipt_out);
			viewHolder.tv_dateDesc.setText(acty.getString(R.string.date));
			viewHolder.tv_totalAmountDesc.setVisibility(View.GONE);
			viewHolder.tv_totalAmount.setVisibility(View.GONE);
		} else if ("TRANS_OUT".equals(billType)) { //调拨出仓库
			viewHolder.tv_noDesc.setText("调出单号：");
			viewHolder.iv_status.setImageResource(R.mipmap.goods_receipt_allot);
			viewHolder.tv_dateDesc.setText(acty.getString(R.string.out_business_date));
			viewHolder.tv_totalAmountDesc.setVisibility(View.VISIBLE);
			viewHolder.tv_totalAmount.setVisibility(View.VISIBLE);
		}
		viewHolder.tv_no.setText(billId);
		viewHolder.tv_date.setText(allocInNot.getBusinessDate());
		viewHolder.tv_from.setText(allocInNot.getWarehouseName());
		viewHolder.tv_to.setText(allocInNot.getToWarehouseName());
		// Quantity and amount go through ArithUtils.format4 with different first arguments, and
		// the amount is prefixed with ￥.
		viewHolder.tv_totalQty.setText(ArithUtils.format4(0, allocInNot.getTotalQty()));
		viewHolder.tv_totalAmount.setText("￥" + ArithUtils.format4(2, allocInNot.getTotalAmounts()));
		return convertView;
	}

	/**
	 * Caches one row's child views in its tag.
	 */
	class ViewHolder {
		CheckBox cb_toggle;
		ListView lv_receipting; //（子）列表
		ImageView iv_status;
		Button btn_confirm;
		TextView tv_noDesc;
		TextView tv_dateDesc;
		TextView tv_no;
		TextView tv_date;
		TextView tv_from;
		TextView tv_to;
		TextView tv_totalQty;
		TextView tv_totalAmount;
		TextView tv_totalAmountDesc;
	}

	/**
	 * 展开明细 / 去收货
	 */
	class MyClickListener implements View.OnClickListener {
		private CheckBox checkBox;
		private ListView lv_receipting;
		private Button btn_confirm;
		private String billId;
		private String billType;
		private int pos;

		public MyClickListener(CheckBox checkBox, ListView lv_receipting, Button btn_confirm, int pos, String billId, String billType) {
			this.checkBox = checkBox;
			this.lv_receipting = lv_receipting;
			this.btn_confirm = btn_confirm;
			this.pos = pos;
			this.billId = billId;
			this.billType = billType;
		}

		@Override
		public void onClick(View v) {
			// Matches by id, so the checkbox and the button must have different ids in the row
			// layout.
			if (v.getId() == checkBox.getId()) {
				// onClick runs after the checkbox has toggled, so isChecked() already holds the
				// new state.
				if (checkBox.isChecked()) {
					//显示列表
					lv_receipting.setVisibility(View.VISIBLE);
					new ProductDetailInfoTask(pos, billId, billType, lv_receipting).execute();
				} else {
					//隐藏列表
					lv_receipting.setVisibility(View.GONE);
				}
			} else if (v.getId() == btn_confirm.getId()) {
				//收货中的收货确认
				final String billType = data.get(pos).getBillType();
				// These locals shadow the fields with values read at click time; with an unchanged
				// list they are the same bill.
				final String billId = data.get(pos).getBillId();
				// The prompt comes from the goods_receipting_prompt string, and the position and
				// bill keys are passed to DeleteDialog.newInstance.
				DeleteDialog deleteDialog = DeleteDialog.newInstance(pos, acty.getString(R.string.goods_receipting_prompt), billId, billType);
				deleteDialog.show(acty.getSupportFragmentManager(), "ExecuteDialog");
			}
		}

	}

	/**
	 * 获取单据商品明细
	 */
	private class ProductDetailInfoTask extends AsyncTask<String, Void, List<AllocInNot.ProductDetailsBean>> {
		private String mResultMsg;
		/**
		 * Stored from the listener's pos; only the bill keys and the nested list are used by the
		 * request and its result.
		 */
		private int position;
		private String billId;
		private String billType;
		private ListView lv_receipting;
		private LoadingDialog loadingDialog;

		public ProductDetailInfoTask(int pos, String billId, String billType, ListView lv_receipting) {
			this.position = pos;
			this.billId = billId;
			this.billType = billType;
			this.lv_receipting = lv_receipting;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the request starts; onPostExecute dismisses it.
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(acty.getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected List<AllocInNot.ProductDetailsBean> doInBackground(String... params) {
			try {
				// Envelope: requrl names the query, bizparams.data holds reportCode, billType and
				// billId, and sysparams holds MainActivity's static gsdm, token and userId plus a
				// platform code.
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
				// Synchronous call that returns the body as a String, run here off the main
				// thread.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				// Only resultcode 200 is success; each element of returndata.data is re-serialized
				// and parsed into a ProductDetailsBean, so 3 elements give 3 beans.
				if (resultCode == 200) {
					List<AllocInNot.ProductDetailsBean> list = new ArrayList<>();
					//获取returndata里面json对象的数组
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// A missing data key makes getJSONArray throw, which is caught and returns
					// null; an empty array returns an empty list.
					if(jsonArray != null && jsonArray.length() != 0){
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							AllocInNot.ProductDetailsBean productDetailsBean = GsonUtils.gsonToBean(obj.toString(), AllocInNot.ProductDetailsBean.class);
							list.add(productDetailsBean);
						}
					}
					return list;
				} else {
					// If resultmsg is missing too, getString throws and mResultMsg stays null.
					mResultMsg = json.getString("resultmsg");
					return null;
				}
			} catch (Exception e) {
				// Network and parsing errors alike are printed and end as a null result.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<AllocInNot.ProductDetailsBean> returnDataList) {
			// Dismissed before any branching so the dialog closes on every outcome.
			loadingDialog.dismiss();
			if (returnDataList != null) {
				//获取列表成功
				if(!returnDataList.isEmpty()){
					GoodsReceiptItemAdapter itemAdapter = new GoodsReceiptItemAdapter(acty, returnDataList, billType);
					lv_receipting.setAdapter(itemAdapter);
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
