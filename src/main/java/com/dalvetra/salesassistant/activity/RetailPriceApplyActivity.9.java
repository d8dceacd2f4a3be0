package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.SingleChoiceDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 零售特权单
 *
 */
public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    private String businessDate;
    private String billId;
	private LinearLayout llyt_products;
	private CheckBox cb_company;
	private TextView tv_company;
	private String companyId;
	/**
	 * Starts true so the first lookup is not limited to a company. It turns false once a lookup
	 * returns a company, and from then on every IMEI query sends companyId, which keeps later rows
	 * in that company.
	 */
	private boolean isFirstScan = true;
	/**
	 * Keyed by fieldType + fieldSecondType + fieldName, as built in BillFieldConfigInfoTask. Stays
	 * null until the config request succeeds.
	 */
	private HashMap<String, BillFieldConfig> listConfigs = null;
	/**
	 * 根据IMEI串号获取库存和零售指导价信息
	 *
	 */
	private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String imei;
        private int index;
        private ImeiInfo imeiInfo;

		QueryImeiTask(int index, String imei) {
			this.index = index;
			this.imei = imei;
		}

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("businessDate", businessDate);
                data.put("isEffective", MainActivity.isEffective);
                data.put("billType", "RETAIL_PRICE_APPLY");
                data.put("queryTag", 0);
				data.put("imei", imei);
                // After the first successful scan, companyId is sent to limit matches to the
                // company already chosen for this bill.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
				}

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jObject = new JSONObject();
                //getImeiInventoryAndSalePrice url
                jObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jObject.put("bizparams", bizparams);
                jObject.put("sysparams", sysparams);


                //HTTP周期
                String strResult = OkHttpUtils.post(1, jObject.toString());
                JSONObject jObject_result = new JSONObject(strResult);
                int resultcode = jObject_result.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jObject_return = jObject_result.getJSONObject("returndata");
                    JSONArray jArray = jObject_return.getJSONArray("data");
                    // An empty result still counts as success. imeiInfo stays null, so
                    // onPostExecute takes the "串号不存在" branch and clears the row instead of showing
                    // a request error.
                    if (jArray == null || jArray.length() == 0) {
                        result = true;
                        return result;
                    }
                    // Each record overwrites imeiInfo, so only the last record in the array fills
                    // the row.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject_record = jArray.getJSONObject(i);
                        imeiInfo = GsonUtils.gsonToBean(jObject_record.toString(), ImeiInfo.class);

                    }
                    result = true;
                } else {
                    // 错误
                    mResultMsg = jObject_result.getString("resultmsg");
                }
            } catch (Exception e) {
                // 错误
                e.printStackTrace();

            }

            // This is false both on a non-200 code (mResultMsg set) and on any exception
            // (mResultMsg empty, so a generic "请求出错" toast is shown).
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            // The row may have been removed while the request ran. In that case getChildAt returns
            // null and the reply is dropped.
            View view = llyt_products.getChildAt(index);
            if (view == null) {
                return;
            }

            EditText et_imei = (EditText) view.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = (TextView) view.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = (TextView) view.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = (EditText) view.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = (EditText) view.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = (TextView) view.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = (TextView) view.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_retailSale = (TextView) view.findViewById(R.id.item_ordering_product_tv_retailsale);
            TextView tv_lowPrice = (TextView) view.findViewById(R.id.item_ordering_product_tv_lowprice);
            TextView tv_disAmount = (TextView) view.findViewById(R.id.item_ordering_product_tv_discount_amount);
            TextView tv_costUnit = (TextView) view.findViewById(R.id.item_ordering_product_tv_cost_unit);

            if (result) {
                if (imeiInfo != null) {
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
					tv_lowPrice.setText(ArithUtils.format4(2, imeiInfo.getLowPrice()));
					// The guide price fills both the read-only retail-sale field and the editable
					// price. The user edits the price, and the guide price stays as the reference.
					tv_retailSale.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    // The quantity comes from the server record. The reset branch below puts it
                    // back to "1".
                    et_qty.setText(imeiInfo.getQty() + "");
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());
					tv_costUnit.setText(ArithUtils.format(imeiInfo.getCostUnit()+""));

					tv_product.setEnabled(false);
					et_imei.setEnabled(true);
					et_imei.setHint(getString(R.string.hint_input_imei));

                    // companyId is taken even when it is null. Only a non-null company flips
                    // isFirstScan and replaces the checkbox with the fixed company label.
                    companyId = imeiInfo.getCompanyId();
                    if (imeiInfo.getCompanyId() != null) {
                        isFirstScan = false;

                        String companyName = imeiInfo.getCompanyName();
                        cb_company.setText(companyName);
                        tv_company.setText(companyName);
                        cb_company.setVisibility(View.GONE);
                        tv_company.setVisibility(View.VISIBLE);
                    }

                } else {
					BaseTools.showToastCenter(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    et_imei.setText(null);
                    tv_product.setText(null);
                    tv_productId.setText(null);
                    et_price.setText(null);
                    // The quantity goes back to 1 rather than empty, so the row keeps a usable
                    // default for the next scan.
                    et_qty.setText("1");
                    tv_amount.setText(null);
                    tv_warehouse.setText(null);
                    tv_warehouseId.setText(null);
					tv_lowPrice.setText(null);
					tv_retailSale.setText(null);
					tv_disAmount.setText(null);
					tv_costUnit.setText(null);
					// The product field becomes selectable again, because no IMEI now fixes the
					// product.
					tv_product.setEnabled(true);
					if (!et_imei.isEnabled()) {
						et_imei.setEnabled(true);
						et_imei.setHint(getString(R.string.hint_input_imei));
					}
                }
            } else {
				tv_product.setEnabled(true);

                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // For an unknown IMEI only the IMEI text is cleared. The other fields keep
                    // what they held before.
                    if (mResultMsg.contains("串号不存在")) {
                        et_imei.setText(null);
						if (et_imei.isEnabled()) {
							et_imei.setEnabled(true);
							et_imei.setHint(getString(R.string.hint_input_imei));
						}
                    }
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * 模糊匹配IMEI串号
     *
     */
    private class FuzzyMatchingIMEITask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private ArrayList<String> listFuzzyImeis = new ArrayList<>();
        private String companyName;
        private String inputIMEI;
        private final int index;

        public FuzzyMatchingIMEITask(Integer index) {
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            try {
                inputIMEI = args[0];
                JSONObject data = new JSONObject();
                data.put("isEffective", MainActivity.isEffective);
                data.put("reportCode", "FromAndroid");
                data.put("billType", "RETAIL_PRICE_APPLY");
                data.put("queryTag", 0);
                data.put("imei", inputIMEI);
                // Same company restriction as the exact lookup, so fuzzy matches after the first
                // scan come only from the bill's company.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
				}

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jObject = new JSONObject();
                jObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jObject.put("bizparams", bizparams);
                jObject.put("sysparams", sysparams);

                //HTTP周期
                String strResult = OkHttpUtils.post(1, jObject.toString());
                JSONObject jObject_result = new JSONObject(strResult);
                int resultcode = jObject_result.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jObject_return = jObject_result.getJSONObject("returndata");
                    JSONArray jArray = jObject_return.getJSONArray("data");
                    // companyId (an activity field) and companyName are overwritten by each record
                    // that has them. The last record's company is the one kept, for example with 3
                    // matches the third record's company wins.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject_record = jArray.getJSONObject(i);
                        if (jObject_record.has("companyId")) {
                            companyId = jObject_record.getString("companyId");
						}
                        if (jObject_record.has("companyName")) {
                            companyName = jObject_record.getString("companyName");
						}

                        // getString throws if a record has no "imei". That lands in the catch and
                        // the whole lookup returns false.
                        String imei = jObject_record.getString("imei");
                        listFuzzyImeis.add(imei);
                    }
                    result = true;
                } else {
                    // 错误
                    mResultMsg = jObject_result.getString("resultmsg");
                }
            } catch (Exception e) {
                // 错误
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();

            if (result) {
                if (listFuzzyImeis.size() == 0) {
					BaseTools.showToast(RetailPriceApplyActivity.this, "无匹配串号！", Toast.LENGTH_SHORT);
                } else {
                    // Any match, even before one is chosen, fixes the company for the bill and
                    // hides the company checkbox.
                    isFirstScan = false;
                    cb_company.setText(companyName);
                    tv_company.setText(companyName);
                    cb_company.setVisibility(View.GONE);
                    tv_company.setVisibility(View.VISIBLE);

                    if (listFuzzyImeis.size() == 1) {
                        // 只有一条记录直接请求这个串号的信息
                        String matchIMEI = listFuzzyImeis.get(0);
                        // A second request fetches the full row data. The fuzzy reply is only used
                        // for its IMEI strings and company.
                        new QueryImeiTask(index, matchIMEI).execute();
                    } else {
                        // 弹出菜单让用户选择一个串号进行录入
                        String[] fuzzyImeis = new String[listFuzzyImeis.size()];
                        for (int i = 0; i < listFuzzyImeis.size(); i++) {
                            fuzzyImeis[i] = listFuzzyImeis.get(i);
                        }
                        // -1 means nothing is preselected. The row index goes with the dialog so
                        // the chosen IMEI can be sent back to the same row.
                        SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(fuzzyImeis, -1, index, 1);
                        singleChoiceDialog.setTitleShow(true);
                        singleChoiceDialog.setTitle("选择串号");
                        singleChoiceDialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getSimpleName());
                        
                    }
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
					BaseTools.showToast(RetailPriceApplyActivity.this, "请求出错", Toast.LENGTH_SHORT);
                } else {
					BaseTools.showToast(RetailPriceApplyActivity.this, mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

	/**
	 * 获取单据配置
	 *
	 */
	private class BillFieldConfigInfoTask extends AsyncTask<Void, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                JSONObject data = new JSONObject();
				data.put("reportCode", "FromAndroid");
				data.put("menuUrl", "web/retail/priceApply/retailSale.jsp?type=RETAIL_PRICE_APPLY");

				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);

				JSONObject bizparams = new JSONObject();
				bizparams.put("data", data);

				JSONObject jObject = new JSONObject();
				jObject.put("requrl", "billFieldConfig/queryGrid");
				jObject.put("bizparams", bizparams);
				jObject.put("sysparams", sysparams);


				//HTTP周期
				String strResult = OkHttpUtils.post(1, jObject.toString());
				JSONObject jObject_result = new JSONObject(strResult);
				int resultcode = jObject_result.getInt("resultcode");
				if (resultcode == 200) {
					JSONObject jObject_return = jObject_result.getJSONObject("returndata");
					JSONArray jArray = jObject_return.getJSONArray("data");
					// A new map is made on every successful reply, so fields from an earlier load
					// do not carry over.
					listConfigs = new HashMap<>();
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObject_record = jArray.getJSONObject(i);

						BillFieldConfig config = GsonUtils.gsonToBean(jObject_record.toString(), BillFieldConfig.class);
						// The value 1 in the *IsSystem flags forces the matching tag on. A
						// system-defined field whose tag is 0 is treated as shown, required or
						// editable anyway.
						if (config.getDisplayIsSystem() == 1) {
							if (config.getDisplayTag() == 0) {
								// 系统默认设置为非隐藏
								config.setDisplayTag(1);
							}
						}
						if (config.getRequiredIsSystem() == 1) {
							if (config.getRequiredTag() == 0) {
								config.setRequiredTag(1);
							}
						}
						if (config.getEditIsSystem() == 1) {
							if (config.getEditTag() == 0) {
								// 系统默认设置为可编辑
								config.setEditTag(1);
							}
						}

						// The key joins the values with no separator. For example, fieldType 1,
						// fieldSecondType 2 and fieldName "price" give "12price".
						String fieldType = "" + config.getFieldType();
						String fieldSecondType = "" + config.getFieldSecondType();
						String configName = fieldType + fieldSecondType + config.getFieldName();
						listConfigs.put(configName, config);
					}
					result = true;
				} else {
					// 错误
					mResultMsg = jObject_result.getString("resultmsg");
				}
			} catch (Exception e) {
				// 错误
				e.printStackTrace();
			}
			return result;
		}

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();
            loadingDialog = null;

            if (result) {
				// A successful reply with no rows counts as a configuration problem on the ERP
				// side. In that case no product row is added.
				if (listConfigs != null && !listConfigs.isEmpty()) {
                    for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                        String fieldName = entry.getKey();
						BillFieldConfig config = entry.getValue();
						int displayTag = config.getDisplayTag();
						int editTag = config.getEditTag();


                        // The map key, not the bare field name, is passed here, so
                        // setVisibleAndEditStatus must use the same combined form.
                        setVisibleAndEditStatus(fieldName, displayTag, editTag);
                    }

					// Member info visibility and the first product row are set up only after every
					// field status is applied, so new rows follow the loaded settings.
					setMemberInfoVisibility();
					addProductViewItem();
				} else {
					Toast.makeText(getApplicationContext(), "无配置字段信息，请在ERP端配置！", Toast.LENGTH_SHORT).show();
				}
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }

			}
		}

		@Override
		protected void onCancelled() {

		}
	}

    /**
     * 提交单据审批
     *
     */
    private class BillApproveTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String freeApproveTag;
        private String freeApproveUserId;

        public BillApproveTask(String freeApproveTag, String freeApproveUserId) {
            this.freeApproveTag = freeApproveTag;
            this.freeApproveUserId = freeApproveUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), LoadingDialog.class.getSimpleName());
        }

        @Override
        protected Boolean doInBackground(String... items) {
            boolean result = false;
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("billId", billId);
                data.put("billType", "RETAIL_PRICE_APPLY");
                data.put("approveTag", 0);
                data.put("freeApproveTag", freeApproveTag);
                data.put("freeApproveUserId", freeApproveUserId);

                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);
                sysparams.put("platform", "003");
                sysparams.put("token", MainActivity.token);
                sysparams.put("userid", MainActivity.userId);

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", data);

                JSONObject jObject = new JSONObject();
                //billApprove url
                jObject.put("requrl", "retailPriceApply/billApprove");
                jObject.put("bizparams", bizparams);
                jObject.put("sysparams", sysparams);


                //HTTP周期
                String strResult = OkHttpUtils.post(1, jObject.toString());
                JSONObject jObject_result = new JSONObject(strResult);
                int resultcode = jObject_result.getInt("resultcode");
                if (resultcode == 200) {
                    result = true;
                } else {
                    // 错误
                    mResultMsg = jObject_result.getString("resultmsg");
                }
            } catch (Exception e) {
                // 错误
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadingDialog.dismiss();

            if (result) {
                BaseTools.showToastCenter(getApplicationContext(), "特权单提交审批成功！", Toast.LENGTH_SHORT);
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }

            // The screen closes after both success and failure, so a failed submit cannot be
            // retried from here without reopening the bill.
            finish();
        }

        @Override
        protected void onCancelled() {

        }
    }
}
