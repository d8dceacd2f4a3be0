/*
 * Edits an existing ordering or sales document. The nested task looks up one IMEI on the server
 * and writes the result into one product row of llyt_products. It shows a loading dialog, builds
 * and posts the JSON request in the background, then fills or resets the row on the UI thread. Two
 * fields are shared across lookups, isFirstScan and companyId. The first lookup that returns a
 * company stores that company and shows its name, and every later query sends that companyId with
 * the request.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订货单、销单 更改信息
 *
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    private String id;
    private TextView tv_company;
    private LinearLayout llyt_products;
    /**
     * Replaced by the company id of every ImeiInfo found, even a null one. It is sent with the
     * request only after isFirstScan has turned false.
     */
    private String companyId;
    /**
     * Stays true until a found ImeiInfo carries a non-null company id. While it is true the
     * request leaves out companyId.
     */
    private boolean isFirstScan = true;

    /**
     * 检查该IMEI是否可用
     */
    private class QueryImeiTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Position of the row in llyt_products that receives the result. It must still point at an
         * existing child when onPostExecute runs, because getChildAt would return null for a
         * removed row.
         */
        private int index;
        private String imei;
        private String mResultMsg;
        private LoadingDialog loadingDialog;
        /**
         * Stays null when the server answers 200 with an empty or missing-entry list.
         * onPostExecute treats that as an IMEI that was not found.
         */
        private ImeiInfo imeiInfo;

        public QueryImeiTask(int index, String imei) {
            super();

            this.index = index;
            this.imei = imei;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the background work starts. It is dismissed at the top
            // of onPostExecute on every outcome.
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // True only after a 200 result has been parsed. A network or JSON exception leaves it
            // false with mResultMsg null, and onPostExecute then shows the generic request-error
            // toast.
            boolean flag = false;
            try {
                JSONObject data = new JSONObject();
                data.put("reportCode", "FromAndroid");
                data.put("businessDate", FormatUtils.getCurrentDate("yyyy-MM-dd"));
                data.put("imei", imei);
                data.put("queryTag", 0);
                data.put("fromTag", 3);
                // isFirstScan is read here on the background thread, while onPostExecute writes it
                // on the UI thread.
                if (!isFirstScan) {
                    data.put("companyId", companyId);
                }

                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", data);

                // The envelope names the endpoint in requrl, wraps the query under bizparams.data
                // and carries the session values from MainActivity in sysparams.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "imei/getImeiInventoryAndSalePriceList");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                String respMsg = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jObject = new JSONObject(respMsg);
                int resultcode = jObject.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jsonObject2 = jObject.getJSONObject("returndata");
                    JSONArray jsonArray = jsonObject2.getJSONArray("data");
                    // With three entries, imeiInfo is assigned three times and keeps the third.
                    if (null != jsonArray && 0 != jsonArray.length()) {
                        // the last entry of the list wins
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj1 = jsonArray.getJSONObject(i);
                            imeiInfo = GsonUtils.gsonToBean(obj1.toString(), ImeiInfo.class);
                        }
                    }
                    // Set for any 200 response, including an empty list, so not-found is signalled
                    // by a null imeiInfo rather than by the flag.
                    flag = true;
                } else {
                    // Keeps the server's message for a non-200 code so the UI can show it and
                    // check it for the not-found text.
                    mResultMsg = jObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // Every field of the row is looked up by id inside the child view at index. This
            // separates rows that share the same layout ids.
            View childView = llyt_products.getChildAt(index);
            EditText et_imei = childView.findViewById(R.id.item_ordering_product_tv_imei);
            TextView tv_product = childView.findViewById(R.id.item_ordering_product_tv_product);
            TextView tv_productId = childView.findViewById(R.id.item_ordering_product_tv_product_id);
            EditText et_price = childView.findViewById(R.id.item_ordering_product_et_price);
            EditText et_qty = childView.findViewById(R.id.item_ordering_product_et_qty);
            TextView tv_amount = childView.findViewById(R.id.item_ordering_product_tv_amount);
            TextView tv_warehouse = childView.findViewById(R.id.item_ordering_product_tv_warehouse);
            TextView tv_warehouseId = childView.findViewById(R.id.item_ordering_product_tv_warehouse_id);
            TextView tv_mark = childView.findViewById(R.id.item_ordering_product_tv_product_mark);
            TextView tv_imeiStatus = childView.findViewById(R.id.item_ordering_product_tv_imei_status);

            // Three outcomes are handled here: an item was found, a 200 response had no item, or
            // the request failed.
            if (result) {
                if (null != imeiInfo) {
                    et_imei.setText(imeiInfo.getImei());
                    tv_product.setText(imeiInfo.getProductFullName());
                    tv_productId.setText(imeiInfo.getProductId());
                    et_price.setText(ArithUtils.format4(2, imeiInfo.getUnitPrice()));
                    et_qty.setText("" + imeiInfo.getQty());
                    tv_warehouse.setText(imeiInfo.getWarehouseName());
                    tv_warehouseId.setText(imeiInfo.getWarehouseId());
                    tv_mark.setText(BaseTools.getStringProductMark(imeiInfo.getProductMark()));
                    tv_imeiStatus.setText(imeiInfo.getImeiStatusName());
                    // The product field is locked while its value comes from the IMEI. The IMEI
                    // field stays editable so the user can scan again.
                    tv_product.setEnabled(false);
                    et_imei.setEnabled(true);
                    et_imei.setHint(getString(R.string.hint_input_imei));

                    // This runs on every hit. Only a non-null company clears isFirstScan and shows
                    // the company header.
                    companyId = imeiInfo.getCompanyId();
                    if (null != imeiInfo.getCompanyId()) {
                        isFirstScan = false;
                        String companyName = imeiInfo.getCompanyName();

                        tv_company.setText(companyName);
                        tv_company.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On a not-found result the row is reset to defaults: quantity 1, the fixed
                    // main-product mark and empty price, amount and warehouse. The product field
                    // is unlocked for manual choice.
                    Toast toast = Toast.makeText(getApplicationContext(), "串号不存在！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    tv_product.setText(null);
                    tv_productId.setText(null);
                    et_price.setText(null);
                    et_qty.setText("1");
                    tv_amount.setText(null);
                    tv_warehouse.setText(null);
                    tv_warehouseId.setText(null);
                    tv_mark.setText("主商品");
                    tv_imeiStatus.setText(null);

                    tv_product.setEnabled(true);
                    if (!et_imei.isEnabled()) {
                        et_imei.setEnabled(true);
                        et_imei.setHint(getString(R.string.hint_input_imei));
                    }
                }
            } else {
                // On any failure the product field is unlocked so the row can still be filled by
                // hand.
                tv_product.setEnabled(true);
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // When the server message contains the not-found text, the typed IMEI is
                    // cleared for re-entry. The message is then shown with the long toast
                    // duration.
                    if (null != mResultMsg && mResultMsg.contains("串号不存在")) {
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
}
