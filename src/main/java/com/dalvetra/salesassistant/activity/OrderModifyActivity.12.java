/*
 * Lets a user edit an existing retail order and then either save it or send the bill for approval.
 * CheckBeforeSaveTask reads the member and card fields from the views on the main thread. On a
 * worker thread it builds one JSON request: a head, plus product, combo, installment and insurance
 * groups, each split into added, updated and deleted lines. It posts this to
 * retailOrder/checkBeforeSave, and the returned flag decides whether CommitTask runs at once, a
 * confirm dialog appears, or only a message is shown. BillApproveTask posts billId and billType to
 * retailOrder/billApprove. Both tasks read the activity's fields and the static session values in
 * MainActivity.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单修改的Activity
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

	/**
	 * Sent in the head with businessDate and companyId to identify the retail order being changed.
	 */
	private String id; // 零售单Id
	private String businessDate; // 业务日期
	private String companyId; // 公司Id

	private String memberId; // 会员Id
	private String memberName; // 会员姓名
	private String mobilePhone; // 会员手机号
	/**
	 * Ids of lines already stored on the server that the user removed. Each becomes an {"id": ...}
	 * entry under productDetails.delDetails, and the combo, installment and insurance lists below
	 * feed their own groups the same way.
	 */
	private List<String> productDelLists = new ArrayList<String>(); // 删除的商品列表
	private List<String> comboDelLists = new ArrayList<String>(); // 删除的套餐列表
	private List<String> installmentDelLists = new ArrayList<String>(); // 删除的分期购列表
	private List<String> assuranceDelLists = new ArrayList<String>(); // 删除的保险列表
	private String headRemark; // 备注

	private EditText et_card_no; // 卡号

	private String companyCCId; // 开卡收银公司Id
	/**
	 * -1 means no choice. onPreExecute sets 1 for the man button and 0 for the woman button, and
	 * the head gets a sex key only when the value is not -1. If no button is checked, it keeps
	 * whatever value it already had.
	 */
	private int sex = -1; // 性别0|1
	private RadioGroup rdg_sex;
	private TextView tv_birthday; // 生日
	private TextView tv_card_type; // 证件类型名字
	private TextView tv_card_typeId; // 证件类型Id
	private EditText et_idcard; // 证件号
	private EditText et_phone; // 会员证件联系电话

	private String retailWayName; // 零售渠道名字
	private String retailWayId; // 零售渠道Id
	private String vipFlag; // 合约购买标识
	private EditText et_use_points; // 使用积分
	private EditText et_couponCode; // 优惠券

	private String guiderName; // 导购员名字，导购员手机号电话
	private String guiderPhone;

	private String billId; // 单据Id
	private String billType; // 单据类型
	private int scoreVerify; // 积分使用是否需要核销，0不需要 1需要

	/**
	 * Current lines of each group. A line whose getId() is empty is sent as an addition and any
	 * other as an update, so existing lines must keep their server id.
	 */
	private List<RetailDetail> productLists; // 商品
	private List<RetailDetail> comboLists; // 套餐
	private List<RetailDetail> installmentLists; // 分期购
	private List<RetailDetail> assuranceLists; // 保险


	/**
	 * Sends the whole edited order for a server-side check and acts on the returned flag: 0
	 * commits at once, 1 asks the user to confirm, and any other value only shows the server
	 * message. It must be started on the main thread, because onPreExecute reads the views.
	 */
	private class CheckBeforeSaveTask extends AsyncTask<Void, Void, Boolean> {
		private LoadingDialog loadingDialog;

		private String cardNo; // 卡号
		private String phone;
		private String birthday;
		private String cardTypeName;
		private String cardTypeId;
		private String idcard;
		private String consumePoints;
		private String couponCode;
		
		/**
		 * mResultMsg holds resultmsg when the resultcode is not 200. msg and flag are read from
		 * returndata.data on success.
		 */
		private String mResultMsg;
      private String msg;
      private int flag;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

			// The views are read here on the main thread, so doInBackground only touches plain
			// strings. Spaces are stripped, so "12 34" becomes "1234", while the points and coupon
			// code are taken exactly as typed.
			phone = et_phone.getText().toString().replace(" ", "");
			cardNo = et_card_no.getText().toString().replace(" ", "");
			if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man){
				sex = 1;
			}else if(rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman){
				sex = 0;
			}
			birthday = tv_birthday.getText().toString().replace(" ", "");
			cardTypeName = tv_card_type.getText().toString().replace(" ", "");
			cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
			idcard = et_idcard.getText().toString().replace(" ", "");
			consumePoints = et_use_points.getText().toString(); // 使用积分
			couponCode = et_couponCode.getText().toString(); // 优惠券
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A cancelled task returns at once, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			if (isCancelled()) {
				return false;
			}
			try {
				// obj1 is the business payload: the head plus the four detail groups, later
				// wrapped as bizparams.data.
				JSONObject obj1 = new JSONObject();
				obj1.put("reportCode", "FromAndroid");
				
				JSONObject obj4 = new JSONObject();
				obj4.put("id", id); // 零售单Id
				obj4.put("businessDate", businessDate);
				obj4.put("createrId", MainActivity.userId);
				obj4.put("companyId", companyId);
				obj4.put("name", memberName); // 会员姓名
				obj4.put("mobilePhone", mobilePhone); // 会员手机号
				obj4.put("memberId", memberId); // 会员Id
				obj4.put("consumePoints", consumePoints); // 使用会员点数
				obj4.put("remark", headRemark); // 备注
				obj4.put("cardNo", cardNo); // 卡号
				if(sex != -1){
					obj4.put("sex", sex); // 性别
				}
				obj4.put("birthday", birthday); // 生日
				obj4.put("cardTypeId", cardTypeId);
				obj4.put("cardTypeName", cardTypeName);
				obj4.put("idcard", idcard); // 证件号
				obj4.put("phone", phone); // 会员证件联系电话
				obj4.put("companyCCId", companyCCId); // 开卡收银公司
				obj4.put("retailWayName", retailWayName);
				obj4.put("retailWayId", retailWayId);
				obj4.put("guiderName", guiderName);
				obj4.put("guiderPhone", guiderPhone);
				obj4.put("vipflag", vipFlag);
				obj4.put("couponCode", couponCode); // 优惠券
				obj4.put("scoreVerify", scoreVerify); // 积分使用是否需要核销，0不需要 1需要
				obj1.put("head", obj4);
				
				
				JSONObject obj2 = new JSONObject(); // 构建修改产品对象
				JSONArray addDetails = new JSONArray(); // 产品新增对象集
				JSONArray updateDetails = new JSONArray(); // 产品修改对象集
				JSONArray delDetails = new JSONArray(); // 产品删除对象集
				for (int i = 0; i < productLists.size(); i++) {
					RetailDetail retailDetail = productLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId); // 明细Id
					obj.put("imei", retailDetail.getImei()); // --串号
					obj.put("unitPrice", retailDetail.getUnitPrice());
					obj.put("qty", retailDetail.getQty());
					obj.put("amounts", retailDetail.getAmounts());
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					obj.put("warehouseId", retailDetail.getWarehouseId());
					obj.put("warehouseName", retailDetail.getWarehouseName());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					obj.put("productMark", retailDetail.getProductMark()); // 实销标识

					// An empty or null id means the line is not yet on the server, so it goes to
					// addDetails.
					if (TextUtils.isEmpty(childId)) {
						addDetails.put(obj);
					} else {
						updateDetails.put(obj);
					}
				}
				for (String delProId : productDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delProId);
					delDetails.put(obj);
				}
				// Empty arrays are left out, so a group with no changes is sent as an empty
				// object, but its key (productDetails here) is always present.
				if(addDetails.length() != 0){
					obj2.put("addDetails", addDetails);
				}
				if(updateDetails.length() != 0){
					obj2.put("updateDetails", updateDetails);
				}
				if(delDetails.length() != 0){
					obj2.put("delDetails", delDetails);
				}
				obj1.put("productDetails", obj2);
				
				JSONObject obj5 = new JSONObject(); // 构建修改套餐对象
				JSONArray addDetailsCombo = new JSONArray(); // 套餐新增对象集
				JSONArray updateDetailsCombo = new JSONArray(); // 套餐修改对象集
				JSONArray delDetailsCombo = new JSONArray(); // 套餐删除对象集
				for (int i = 0; i < comboLists.size(); i++) {
					RetailDetail retailDetail = comboLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId);
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					// A combo line is always one unit priced at its amounts value, so unitPrice
					// and amounts carry the same number.
					obj.put("qty", 1);
					obj.put("unitPrice", retailDetail.getAmounts());
					obj.put("amounts", retailDetail.getAmounts());
					obj.put("settleAmounts", retailDetail.getSettleAmounts());
					obj.put("point", retailDetail.getPoint()); // 积分
					obj.put("keyPhone", retailDetail.getKeyPhone()); // 平台号码
					obj.put("mbpackCustTypeName", retailDetail.getMbpackCustTypeName());
					obj.put("mbpackCustTypeId", retailDetail.getMbpackCustTypeId());
					obj.put("openningDate", retailDetail.getOpenningDate()); // 生效时间
					obj.put("endingDate", retailDetail.getEndingDate()); // 失效时间
					obj.put("ccTypeId", retailDetail.getCcTypeId()); // --CC类型Id
					obj.put("ccTypeName", retailDetail.getCcTypeName()); // CC类型名称
					obj.put("supplierCustId", retailDetail.getSupplierCustId()); // --供应商Id
					obj.put("supplierCustName", retailDetail.getSupplierCustName()); // 供应商名称
					obj.put("relevanceImei", retailDetail.getRelevanceImei());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					obj.put("policyProductId", retailDetail.getPolicyProductId());
					obj.put("schemaId", retailDetail.getSchemeId());

					if (TextUtils.isEmpty(childId)) {
						addDetailsCombo.put(obj);
					} else {
						updateDetailsCombo.put(obj);
					}
				}
				for (String delMbpackId : comboDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delMbpackId);
					delDetailsCombo.put(obj);
				}
				if(addDetailsCombo.length() != 0){
					obj5.put("addDetails", addDetailsCombo);
				}
				if(updateDetailsCombo.length() != 0){
					obj5.put("updateDetails", updateDetailsCombo);
				}
				if(delDetailsCombo.length() != 0){
					obj5.put("delDetails", delDetailsCombo);
				}
				obj1.put("mbpackDetails", obj5);
				
				JSONObject obj6 = new JSONObject(); // 构建分期购分解对象
				JSONArray addDetailsInstallment = new JSONArray(); // 分期购新增对象集
				JSONArray updateDetailsInstallment = new JSONArray(); // 分期购修改对象集
				JSONArray delDetailsInstallment = new JSONArray(); // 分期购删除对象集
				for (int i = 0; i < installmentLists.size(); i++) {
					RetailDetail retailDetail = installmentLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId); // 明细Id
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					obj.put("settleAmounts", retailDetail.getSettleAmounts());
					// Installment lines carry quantity 1 and only settleAmounts and commRate as
					// money fields, with no unitPrice or amounts.
					obj.put("qty", 1);
					obj.put("keyPhone", retailDetail.getKeyPhone());
					obj.put("commRate", retailDetail.getCommRate()); // 提成率
					obj.put("relevanceImei", retailDetail.getRelevanceImei());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					
					if (TextUtils.isEmpty(childId)) {
						addDetailsInstallment.put(obj);
					} else {
						updateDetailsInstallment.put(obj);
					}
				}
				for (String delStageId : installmentDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delStageId);
					delDetailsInstallment.put(obj);
				}
				if(addDetailsInstallment.length() != 0){
					obj6.put("addDetails", addDetailsInstallment);
				}
				if(updateDetailsInstallment.length() != 0){
					obj6.put("updateDetails", updateDetailsInstallment);
				}
				if(delDetailsInstallment.length() != 0){
					obj6.put("delDetails", delDetailsInstallment);
				}
				obj1.put("stageDetails", obj6);
				
				JSONObject obj7 = new JSONObject(); // 构建保险对象
				JSONArray addDetailsAssurance = new JSONArray(); // 保险新增对象集
				JSONArray updateDetailsAssurance = new JSONArray(); // 保险修改对象集
				JSONArray delDetailsAssurance = new JSONArray(); // 保险删除对象集
				for (int i = 0; i < assuranceLists.size(); i++) {
					RetailDetail retailDetail = assuranceLists.get(i);
					String childId = retailDetail.getId();
					
					JSONObject obj = new JSONObject();
					obj.put("id", childId);
					obj.put("productId", retailDetail.getProductId());
					obj.put("productFullName", retailDetail.getProductFullName());
					obj.put("qty", 1);
					obj.put("unitPrice", retailDetail.getUnitPrice());
					obj.put("amounts", retailDetail.getAmounts());
					obj.put("settleAmounts", retailDetail.getSettleAmounts());
					obj.put("keyPhone", retailDetail.getKeyPhone());
					// Unlike the other groups, each insurance line also carries the current user
					// as createrId.
					obj.put("createrId", MainActivity.userId);
					obj.put("relevanceImei", retailDetail.getRelevanceImei());
					obj.put("salesId", retailDetail.getSalesId());
					obj.put("salesName", retailDetail.getSalesName());
					obj.put("salesId2", retailDetail.getSalesId2());
					obj.put("salesName2", retailDetail.getSalesName2());
					obj.put("remark", retailDetail.getRemark());
					obj.put("policyProductId", retailDetail.getPolicyProductId());

					if (TextUtils.isEmpty(childId)) {
						addDetailsAssurance.put(obj);
					} else {
						updateDetailsAssurance.put(obj);
					}
				}
				for (String delAssId : assuranceDelLists) {
					JSONObject obj = new JSONObject();
					obj.put("id", delAssId);
					delDetailsAssurance.put(obj);
				}
				if(addDetailsAssurance.length() != 0){
					obj7.put("addDetails", addDetailsAssurance);
				}
				if(updateDetailsAssurance.length() != 0){
					obj7.put("updateDetails", updateDetailsAssurance);
				}
				if(delDetailsAssurance.length() != 0){
					obj7.put("delDetails", delDetailsAssurance);
				}
				obj1.put("assuranceDetails", obj7);

				// System params identify the caller from the static session values in
				// MainActivity. BillApproveTask builds the same requrl, bizparams and sysparams
				// envelope.
				JSONObject obj3 = new JSONObject();
				obj3.put("gsdm", MainActivity.gsdm);
				obj3.put("platform", "003");
				obj3.put("token", MainActivity.token);
				obj3.put("userid", MainActivity.userId);

				JSONObject obj0 = new JSONObject();
				obj0.put("data", obj1);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "retailOrder/checkBeforeSave");
				jsonObject.put("bizparams", obj0);
				jsonObject.put("sysparams", obj3);
				
				// The blocking HTTP call runs on the worker thread. Any failure here or while
				// parsing, including a missing key, lands in the catch, returns false and leaves
				// mResultMsg empty.
				String response = OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json = new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) {
					JSONObject returndata = json.getJSONObject("returndata");
					JSONObject object = returndata.getJSONObject("data");
					// msg is optional, but flag is required: getInt throws when it is absent,
					// which turns the whole check into a failure.
					if(object.has("msg")){
						msg = object.getString("msg");
					}
					flag = object.getInt("flag"); // 0直接提交  1提示确认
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
		protected void onPostExecute(final Boolean success) {
			// The loading dialog is dismissed first, so it never stays on top of the dialog or
			// toast that follows.
			loadingDialog.dismiss();
			if (success) {
				if(flag == 0){
					// No confirmation is needed, so the order is saved straight away by
					// CommitTask.
					new CommitTask().execute();
				}else if(flag == 1){
					// Shows the server's msg with one button to go back and edit and one to keep
					// saving.
					ClearDialog clearDialog = ClearDialog.newInstance(4, getString(R.string.dialog_prompt), msg);
	        		clearDialog.setNegativeButtonText("返回修改");
	        		clearDialog.setPositiveButtonText("继续保存");
					clearDialog.show(getSupportFragmentManager(), "ExecuteDialog");
				}else{
					// Any flag other than 0 or 1 stops here and only shows the server's msg.
					BaseTools.showToastCenter(getApplicationContext(), msg, 1);
				}
			} else {
				// An empty mResultMsg means no server error text was read, for example after an
				// exception, so a generic error is shown.
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getApplicationContext(), "请求出错", 0);
				}else{
					BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
				}
			}
		}

		@Override
		protected void onCancelled() {
			
		}

	}
	
	/**
	 * Submits the saved bill, identified by billId and billType, to retailOrder/billApprove. It
	 * can also send a free-deduction request, and on success it shows a toast followed by
	 * showSucceededDialog2.
	 */
	private class BillApproveTask extends AsyncTask<String, Void, Boolean> {
      private LoadingDialog loadingDialog;

      /**
       * Both values are passed in through the constructor and go into the request unchanged. A
       * freeApproveTag of 1 marks a free-deduction request.
       */
      private String freeApproveTag; // 免抵扣申请 1申请
      private String freeApproveUserId; // 免抵扣申请人
      
      private String mResultMsg;
      
      public BillApproveTask(String freeApproveTag, String freeApproveUserId){
      	this.freeApproveTag = freeApproveTag;
      	this.freeApproveUserId = freeApproveUserId;
      }
      
      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          loadingDialog = new LoadingDialog();
          loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
      }

      @Override
      protected Boolean doInBackground(String... params) {
          try {
              JSONObject obj1 = new JSONObject();
              obj1.put("billId", billId);
              obj1.put("billType", billType);
              // approveTag is always sent as 0 by this task.
              obj1.put("approveTag", 0);
              obj1.put("freeApproveTag", freeApproveTag); // 免抵扣申请 1申请
              obj1.put("freeApproveUserId", freeApproveUserId); // 免抵扣申请人

              JSONObject obj3 = new JSONObject();
              // bigGsdm is filled with the same gsdm value. Apart from that extra key, sysparams
              // match the ones CheckBeforeSaveTask sends.
              obj3.put("bigGsdm", MainActivity.gsdm);
              obj3.put("gsdm", MainActivity.gsdm);
              obj3.put("platform", "003");
              obj3.put("token", MainActivity.token);
              obj3.put("userid", MainActivity.userId);

              JSONObject obj0 = new JSONObject();
              obj0.put("data", obj1);

              JSONObject jsonObject = new JSONObject();
              jsonObject.put("requrl", "retailOrder/billApprove");
              jsonObject.put("bizparams", obj0);
              jsonObject.put("sysparams", obj3);
              
              String response = OkHttpUtils.post(1, jsonObject.toString());
              JSONObject jsonObject2 = new JSONObject(response);
              int resultCode = jsonObject2.getInt("resultcode");
              // Only resultcode 200 counts as success, and nothing else in the response body is
              // read on that path.
              if (resultCode == 200) {
            	  return true;
              } else {
            	  mResultMsg = jsonObject2.getString("resultmsg");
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
        	  BaseTools.showToastCenter(getApplicationContext(), "提交审批成功！", 0);
        	  showSucceededDialog2();
          } else {
				// As in CheckBeforeSaveTask, an empty mResultMsg means the request failed before a
				// server message was read, so the generic error text is used.
				if(TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getApplicationContext(), "请求出错", 0);
				}else{
					BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
				}
          }
     }

      @Override
      protected void onCancelled() {

      }

	}


}
