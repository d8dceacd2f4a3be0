/*
 * Drives the retail-order entry screen through a chain of background requests that all post the
 * same JSON envelope (requrl, bizparams, sysparams) through OkHttpUtils.post(1, ...) and treat
 * resultcode 200 as success. BillFieldConfigInfoTask runs first: it loads the per-field
 * configuration, applies display and edit status to each field, adds the first product row, and
 * then optionally starts an IMEI lookup and the label request. FuzzyMatchingIMEITask resolves a
 * partial IMEI and fixes the order's company after the first hit. AllMenuTask checks the user's
 * menu list for the receipt permission before handing the bill to ReceiptMoneyUpdateActivity. The
 * tasks share state through the outer fields, which their background threads write and their
 * onPostExecute methods read on the UI thread.
 */
package com.dalvetra.salesassistant.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.Dictionary;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	private TextView tv_company;
	private TextView tv_totalMoney;
	private CheckBox cb_company;
	private LinearLayout llyt_labels;
	/**
	 * Read only after field configs load, for its "imei" extra, so it must be assigned before
	 * BillFieldConfigInfoTask finishes.
	 */
	private Intent it; 
	/**
	 * Must be non-empty before AllMenuTask completes, or the receipt screen is not opened and a
	 * toast is shown instead.
	 */
	private String billId;
	/**
	 * Overwritten by every successful fuzzy IMEI lookup whose items carry a companyId; sent with
	 * later lookups and forwarded to the receipt screen.
	 */
	private String companyId;
	/**
	 * Set to true when the menu request succeeds, whether or not the permission was found.
	 */
	private boolean isVerified; 
	/**
	 * Only ever set to true in the shown code, so once granted it stays granted for the life of
	 * the activity.
	 */
	private boolean hasPermission; 
	private Dialog successDialog;
	/**
	 * Stays true until a fuzzy lookup returns at least one IMEI; while it is true, lookups omit
	 * companyId and can match stock in any company.
	 */
	private boolean isFirstScan = true;
	/**
	 * Null until the config request succeeds; each key is fieldType, fieldSecondType and fieldName
	 * joined as text, e.g. 1, 2 and "price" give "12price".
	 */
	private HashMap<String, BillFieldConfig> listConfigs =  null;
	/**
	 * Appended to from LabelsInfoTask's background thread and never cleared here, so every run
	 * adds its results to the entries already present.
	 */
	private List<Dictionary> listLabels = new ArrayList<Dictionary>();
	/**
	 * If either value is empty, the labels start with no preselection (mode 0); otherwise
	 * labelNames is applied with mode 1.
	 */
	private String labelIds, labelNames;
	private class LabelsInfoTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
		        JSONObject dataParams = new JSONObject();
		        dataParams.put("isEffective", MainActivity.isEffective);
		        dataParams.put("reportCode", "FromAndroid");
		        dataParams.put("dictTypeName", "会员标签");
		        JSONObject sysParams = new JSONObject();
		        sysParams.put("gsdm", MainActivity.gsdm);
		        sysParams.put("platform", "003");
		        sysParams.put("token", MainActivity.token);
		        sysParams.put("userid", MainActivity.userId);
		        JSONObject bizParams = new JSONObject();
		        bizParams.put("data", dataParams);
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.put("requrl", "dictionary/getDictListByTypeName");
		        jsonObject.put("bizparams", bizParams);
		        jsonObject.put("sysparams", sysParams);
				// Any failure while posting or parsing, including a missing key, is caught and
				// returns false with mResultMsg still null.
				String response =  OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if ( resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Each entry goes through Gson via its JSON text, so Dictionary only gets the
					// fields Gson can map by name.
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Dictionary dict = GsonUtils.gsonToBean(item.toString(), Dictionary.class);
						listLabels.add(dict);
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
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				// Both the ids and the names must be present before the existing selection is
				// restored.
				if (TextUtils.isEmpty(labelIds) || TextUtils.isEmpty(labelNames)) {
					setDefaultChoiceLabels(0, null);
				} else {
					setDefaultChoiceLabels(1, labelNames);
				}
			} else {
				// mResultMsg is only set for a non-200 reply; exceptions leave it empty, which
				// gives the generic short toast instead of the server's message.
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,Toast.LENGTH_LONG);
				} 
			}
		}

		@Override
		protected void onCancelled() { 
		}
	}

	/**
	 * First request of the screen, and the one that triggers every later setup step once it
	 * succeeds.
	 */
	private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
		        JSONObject dataParams = new JSONObject();
		        dataParams.put("reportCode", "FromAndroid");
		        // menuUrl selects which bill's field configuration the server returns, here the
		        // retail order page.
		        dataParams.put("menuUrl", "web/retail/retailOrder.jsp?type=RETAIL_ORDER");
		        JSONObject sysParams = new JSONObject();
		        sysParams.put("gsdm", MainActivity.gsdm);
		        sysParams.put("platform", "003");
		        sysParams.put("token", MainActivity.token);
		        sysParams.put("userid", MainActivity.userId);
		        JSONObject bizParams = new JSONObject();
		        bizParams.put("data", dataParams);
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.put("requrl", "billFieldConfig/queryGrid");
		        jsonObject.put("bizparams", bizParams);
		        jsonObject.put("sysparams", sysParams);
				String response =  OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Replaced on each success, so configs from an earlier run are not kept.
					listConfigs = new HashMap<>();
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject item = jsonArray.getJSONObject(i);
						BillFieldConfig config = GsonUtils.gsonToBean(item.toString(), BillFieldConfig.class);
						// System fields are forced on: a flag of 1 with a tag of 0 becomes tag 1,
						// e.g. displayIsSystem 1 and displayTag 0 make the field shown; non-system
						// tags are kept as sent.
						if (config.getDisplayIsSystem() == 1 && config.getDisplayTag() == 0) config.setDisplayTag(1);
						if (config.getRequiredIsSystem() == 1 && config.getRequiredTag() == 0) config.setRequiredTag(1);
						if (config.getEditIsSystem() == 1 && config.getEditTag() == 0) config.setEditTag(1);
						
	        			// Appending "" makes the key plain text; when two configs produce the same
	        			// key, the later one replaces the earlier.
	        			String fieldType = config.getFieldType() + "";
	        			String fieldSecondType = config.getFieldSecondType()+ "";
	        			String key = fieldType + fieldSecondType + config.getFieldName();
	        			listConfigs.put(key, config);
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
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			// Cleared after dismissal so this task keeps no reference to the finished dialog.
			loadingDialog = null;
			if (success) {
	        	// A successful reply with no rows only shows a toast; no fields, product row or
	        	// follow-up requests are set up.
	        	if (listConfigs == null || listConfigs.isEmpty()) {
	        		Toast.makeText(OrderingActivity.this, "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
	        	} else {
		    		// Per-field display and edit status is applied first, then the member and
		    		// base-info sections, then one product row, so later steps see the final
		    		// layout.
		    		Iterator<Map.Entry<String, BillFieldConfig>> entrys =  listConfigs.entrySet().iterator();  
		    		while(entrys.hasNext()) {  
		    		    Map.Entry<String, BillFieldConfig> entry = entrys.next();  
		    			String key = entry.getKey();
		    			BillFieldConfig config = entry.getValue();
		    			int displayTag = config.getDisplayTag();
		    			int editTag = config.getEditTag();
		    			setVisibleAndEditStatus(key, displayTag, editTag);  
		    		} 
		    		setMemberInfoVisibility();
		    		setBaseInfoVisibility();	
		    		addProductViewItem(null); // start with one product row
					// An IMEI passed in at launch is looked up for row 0, the row that was just
					// added.
					String imei = it.getStringExtra("imei");
					if(!TextUtils.isEmpty(imei)) {
						new QueryImeiTask(0, imei).execute();
					}
					//	异步请求标签数据
					if (llyt_labels.getVisibility() == View.VISIBLE) {
						new LabelsInfoTask().execute();
					}
	        	}
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() { 
		}
	}

    /**
     * Both are only forwarded to the receipt screen, as the "mobilePhone" and "scoreVerify"
     * extras.
     */
    private String mobilePhone2;
    private int scoreVerify;
    /**
     * Checks the receipt permission by scanning the user's menu list, then moves the saved bill on
     * to the receipt screen.
     */
    private class AllMenuTask extends AsyncTask<String, Void, Boolean> {
		private String mResultMsg;
		private LoadingDialog loadingDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				JSONObject sysParams = new JSONObject();
				// bigGsdm and gsdm are both filled from the same MainActivity.gsdm value.
				sysParams.put("bigGsdm", MainActivity.gsdm);
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", new JSONObject());
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "user/getMenuList"); 
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				String response =  OkHttpUtils.post(1, jsonObject.toString());

				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
					JSONArray jsonArray = returndata.getJSONArray("data");
					// Every menu item is checked; one item whose name matches the receipt literal
					// is enough, and an item without menuName throws, failing the whole request.
					for (int i = 0; i < jsonArray.length(); i ++) {
						JSONObject item = jsonArray.getJSONObject(i);
						String menuName = item.getString("menuName");
						if ("收款".equals(menuName)) {
							hasPermission = true;
						}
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
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				isVerified = true;
				if (hasPermission) {
					// With the permission granted, an empty billId stops the hand-off and leaves
					// this screen open.
					if (TextUtils.isEmpty(billId)) {
						Toast.makeText(getApplicationContext(), "单据号为空，返回数据有问题。", Toast.LENGTH_SHORT).show();
						
					} else {
						// Only a dialog that is still showing is dismissed and released; a hidden
						// one keeps its reference.
						if (successDialog != null) {
							if (successDialog.isShowing()) {
								successDialog.dismiss();
								successDialog = null;
							}
						}
		                // Strips the currency sign from the displayed total, e.g. "￥128.00"
		                // becomes "128.00".
		                String amounts = tv_totalMoney.getText().toString().replace("￥", "");
		                // This local Intent hides the field of the same name; the field is not
		                // changed.
		                Intent it = new Intent(OrderingActivity.this, ReceiptMoneyUpdateActivity.class);
		                it.putExtra("isFromOrder", true);
		                it.putExtra("billId", billId);
		                it.putExtra("amounts", amounts);
		                it.putExtra("billType", "RETAIL_ORDER");
		                it.putExtra("companyId", companyId);
		                it.putExtra("mobilePhone", mobilePhone2);
		                it.putExtra("scoreVerify", scoreVerify);
		                startActivity(it);
						// Finishing removes the order screen, so Back from the receipt screen does
						// not return to this order.
						finish();
	                }
				} else {
					Toast.makeText(getApplicationContext(), "您没有收款权限", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(getApplicationContext(), "请求出错",Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
    /**
     * index ties the lookup to one product row, and et_imei is the input cleared when the request
     * fails.
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
		private String mResultMsg;
        private String companyName;
        private final int index;
        private String inputIMEI;
        private EditText et_imei;
        private LoadingDialog loadingDialog;
        private ArrayList<String> listFuzzyImeis = new ArrayList<String>();
		FuzzyMatchingIMEITask(Integer index, EditText et_imei) {
            this.index = index;
            this.et_imei = et_imei;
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
				// The text in params[0] is sent as typed; the server returns every IMEI that
				// matches it.
				inputIMEI = params[0];
				JSONObject dataParams = new JSONObject();
				dataParams.put("isEffective", MainActivity.isEffective);
				dataParams.put("reportCode", "FromAndroid");
				dataParams.put("queryTag", 0);
				dataParams.put("imei", inputIMEI);
				dataParams.put("fromTag", 3); 
            	// After the first successful match, later lookups are limited to the company fixed
            	// by that match.
            	if (!isFirstScan) {
            		dataParams.put("companyId", companyId);
            	}
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", dataParams);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
				jsonObject.put("bizparams", bizParams);
				jsonObject.put("sysparams", sysParams);
				String response =  OkHttpUtils.post(1, jsonObject.toString());
				JSONObject json =  new JSONObject(response);
				int resultCode = json.getInt("resultcode");
				if (resultCode == 200) { 
					JSONObject returndata = json.getJSONObject("returndata");
	                JSONArray jsonArray = returndata.getJSONArray("data");
	                // companyId and companyName are taken from each item in turn, so the last item
	                // carrying them wins; an item without imei throws and fails the request.
	                for (int i = 0; i < jsonArray.length(); i ++) {
	                    JSONObject item = jsonArray.getJSONObject(i);
	                    if (item.has("companyId")) {
	                        companyId = item.getString("companyId");
	                    }
	                    if (item.has("companyName")) {
	                        companyName = item.getString("companyName");
	                    }
	                    String imei = item.getString("imei");
	                    listFuzzyImeis.add(imei);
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
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			if (success) {
				// No matches leaves isFirstScan and the company display unchanged, so the next
				// scan is still unrestricted.
				if(listFuzzyImeis.size() == 0){
					BaseTools.showToast(OrderingActivity.this, "无匹配串号！", Toast.LENGTH_SHORT);
                } else {
                    // From here on the company is fixed: the checkbox is hidden and the company is
                    // shown as plain text.
                    isFirstScan = false;
                    cb_company.setText(companyName);
                    tv_company.setText(companyName);
                    cb_company.setVisibility(View.GONE); 
                    tv_company.setVisibility(View.VISIBLE);
                    // One match is queried straight away for this row; several matches open a
                    // chooser that is given the row index.
                    if(listFuzzyImeis.size() == 1){
                        String matchIMEI = listFuzzyImeis.get(0);
						new QueryImeiTask(index, matchIMEI).execute();
                    } else {
                        String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                        for (int i = 0; i < listFuzzyImeis.size(); i ++) {
                            fuzzyImeis[i] = listFuzzyImeis.get(i);
                        }
                        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1, index, 1);
                        singleChoiceDialog.setTitleShow(true);
                        singleChoiceDialog.setTitle("选择串号");
                        singleChoiceDialog.show(getSupportFragmentManager(), "SingleChoiceDialog");
                    }
                }
			} else {
                // The typed IMEI is cleared on any failure, so the user re-enters it instead of
                // resubmitting it.
                et_imei.setText(null);
				if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(OrderingActivity.this, "请求出错", Toast.LENGTH_SHORT);
				} else {
					BaseTools.showToast(OrderingActivity.this, mResultMsg,Toast.LENGTH_LONG);
				}
			}
		}

		/**
		 * Cancellation leaves the loading dialog as it is, because nothing is done here.
		 */
		@Override
		protected void onCancelled() {
		}
	}

}
