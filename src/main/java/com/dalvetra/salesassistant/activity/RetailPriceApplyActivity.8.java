package com.dalvetra.salesassistant.activity;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.SaleWay;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
	private CheckBox cb_company;
	private LinearLayout llyt_assurances;
	private LinearLayout llyt_combos;
	private LinearLayout llyt_installments;
	private LinearLayout llyt_products;
	private String presetBillId;
	private String retailWayId;
	private String retailWayName;
	private TextView tv_retailWay;
	private ArrayList<FileUri> uris;

	/**
	 * Applies one server field rule to the combo (23-prefixed keys) form. When visible is 1, the
	 * field's enabled state follows isEditable; any other visible value hides the whole row. An
	 * unknown key is ignored. Nothing here ever makes a hidden row visible again, so this method
	 * is meant for freshly inflated items.
	 */
	private void setComboVisibleAndEditStatus(String key, int visible, int isEditable, LinearLayout llyt_mobile, LinearLayout llyt_scheme,
	                                          LinearLayout llyt_name, LinearLayout llyt_ywtype, LinearLayout llyt_glimei, RelativeLayout llyt_amount1,
	                                          RelativeLayout llyt_amount2, RelativeLayout llyt_point, LinearLayout llyt_type, LinearLayout llyt_date,
	                                          LinearLayout llyt_end_date, LinearLayout llyt_unit, LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2,
	                                          LinearLayout llyt_remark, EditText et_mobile, TextView tv_schemeName, TextView tv_combos, TextView tv_ywType,
	                                          EditText et_relevanceImei, EditText et_amount1, EditText et_amount2, EditText et_point, TextView tv_type,
	                                          TextView tv_date, TextView tv_end_date, TextView tv_jsdw, TextView tv_salesclerk1, TextView tv_salesclerk2,
	                                          EditText et_remark) {
		if (key.equals("23keyPhone")) { //手机号码
			if (visible == 1) {
				if (isEditable == 1) {
					et_mobile.setEnabled(true);
				} else {
					et_mobile.setEnabled(false);
				}
			} else {
				llyt_mobile.setVisibility(View.GONE);
			}
		} else if (key.equals("23schemaName")) { //方案名称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_schemeName.setEnabled(true);
				} else {
					tv_schemeName.setEnabled(false);
				}
			} else {
				llyt_scheme.setVisibility(View.GONE);
			}
		} else if (key.equals("23productFullName")) { //号卡+全称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_combos.setEnabled(true);
				} else {
					tv_combos.setEnabled(false);
				}
			} else {
				llyt_name.setVisibility(View.GONE);
			}
		} else if (key.equals("23ccTypeName")) { //业务类型
			if (visible == 1) {
				if (isEditable == 1) {
					tv_ywType.setEnabled(true);
				} else {
					tv_ywType.setEnabled(false);
				}
			} else {
				llyt_ywtype.setVisibility(View.GONE);
			}
		} else if (key.equals("23relevanceImei")) { //关联imei
			if (visible == 1) {
				if (isEditable == 1) {
					et_relevanceImei.setEnabled(true);
				} else {
					et_relevanceImei.setEnabled(false);
				}
			} else {
				llyt_glimei.setVisibility(View.GONE);
			}
		} else if (key.equals("23amounts")) { //销售额
			if (visible == 1) {
				if (isEditable == 1) {
					et_amount1.setEnabled(true);
				} else {
					et_amount1.setEnabled(false);
				}
			} else {
				llyt_amount1.setVisibility(View.GONE);
			}
		} else if (key.equals("23settleAmounts")) { //结算额
			if (visible == 1) {
				if (isEditable == 1) {
					et_amount2.setEnabled(true);
				} else {
					et_amount2.setEnabled(false);
				}
			} else {
				llyt_amount2.setVisibility(View.GONE);
			}
		} else if (key.equals("23point")) { //赠送积分
			if (visible == 1) {
				if (isEditable == 1) {
					et_point.setEnabled(true);
				} else {
					et_point.setEnabled(false);
				}
			} else {
				llyt_point.setVisibility(View.GONE);
			}
		} else if (key.equals("23mbpackCustTypeName")) { //合约类型
			if (visible == 1) {
				if (isEditable == 1) {
					tv_type.setEnabled(true);
				} else {
					tv_type.setEnabled(false);
				}
			} else {
				llyt_type.setVisibility(View.GONE);
			}
		} else if (key.equals("23openningDate")) { //开户日期
			if (visible == 1) {
				if (isEditable == 1) {
					tv_date.setEnabled(true);
				} else {
					tv_date.setEnabled(false);
				}
			} else {
				llyt_date.setVisibility(View.GONE);
			}
		} else if (key.equals("23endingDate")) { //离网日期
			if (visible == 1) {
				if (isEditable == 1) {
					tv_end_date.setEnabled(true);
				} else {
					tv_end_date.setEnabled(false);
				}
			} else {
				llyt_end_date.setVisibility(View.GONE);
			}
		} else if (key.equals("23supplierCustName")) { //结算单位
			if (visible == 1) {
				if (isEditable == 1) {
					tv_jsdw.setEnabled(true);
				} else {
					tv_jsdw.setEnabled(false);
				}
			} else {
				llyt_unit.setVisibility(View.GONE);
			}
		} else if (key.equals("23salesName")) { //主营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("23salesName2")) { //辅营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("23remark")) { //备注
			if (visible == 1) {
				if (isEditable == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same rule as for combos, for installment items (24-prefixed keys). Keys from another section
	 * never match here.
	 */
	private void setInstallmentVisibleAndEditStatus(String key, int visible, int isEditable, LinearLayout llyt_name, LinearLayout llyt_glimei,
	                                                RelativeLayout rlyt_amount, RelativeLayout rlyt_bill, RelativeLayout rlyt_commRatio,
	                                                LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2, LinearLayout llyt_remark,
	                                                TextView tv_installment, EditText et_relevanceImei, EditText et_amount, EditText et_billId, TextView tv_commRate,
	                                                TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
		if (key.equals("24productFullName")) { //商品名称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_installment.setEnabled(true);
				} else {
					tv_installment.setEnabled(false);
				}
			} else {
				llyt_name.setVisibility(View.GONE);
			}
		} else if (key.equals("24relevanceImei")) { //关联imei
			if (visible == 1) {
				if (isEditable == 1) {
					et_relevanceImei.setEnabled(true);
				} else {
					et_relevanceImei.setEnabled(false);
				}
			} else {
				llyt_glimei.setVisibility(View.GONE);
			}
		} else if (key.equals("24settleAmounts")) { //分期额
			if (visible == 1) {
				if (isEditable == 1) {
					et_amount.setEnabled(true);
				} else {
					et_amount.setEnabled(false);
				}
			} else {
				rlyt_amount.setVisibility(View.GONE);
			}
		} else if (key.equals("24keyPhone")) { //出账号码
			if (visible == 1) {
				if (isEditable == 1) {
					et_billId.setEnabled(true);
				} else {
					et_billId.setEnabled(false);
				}
			} else {
				rlyt_bill.setVisibility(View.GONE);
			}
		} else if (key.equals("24commRate")) { //佣金比率
			if (visible == 1) {
				if (isEditable == 1) {
					tv_commRate.setEnabled(true);
				} else {
					tv_commRate.setEnabled(false);
				}
			} else {
				rlyt_commRatio.setVisibility(View.GONE);
			}
		} else if (key.equals("24salesName")) { //主营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("24salesName2")) { //辅营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("24remark")) { //备注
			if (visible == 1) {
				if (isEditable == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same rule as for combos, for assurance items (25-prefixed keys).
	 */
	private void setAssuranceVisibleAndEditStatus(String key, int visible, int isEditable, LinearLayout llyt_name, LinearLayout llyt_glimei,
	                                              LinearLayout llyt_qty, LinearLayout llyt_price, RelativeLayout llyt_amount, RelativeLayout llyt_bill,
	                                              LinearLayout llyt_salesclerk1, LinearLayout llyt_salesclerk2, LinearLayout llyt_remark,
	                                              TextView tv_assurance, EditText et_relevanceImei, TextView tv_qty, EditText et_unitPrice, TextView tv_amount,
	                                              EditText et_billId, TextView tv_salesclerk1, TextView tv_salesclerk2, EditText et_remark) {
		if (key.equals("25productFullName")) { //商品名称
			if (visible == 1) {
				if (isEditable == 1) {
					tv_assurance.setEnabled(true);
				} else {
					tv_assurance.setEnabled(false);
				}
			} else {
				llyt_name.setVisibility(View.GONE);
			}
		} else if (key.equals("25relevanceImei")) { //关联imei
			if (visible == 1) {
				if (isEditable == 1) {
					et_relevanceImei.setEnabled(true);
				} else {
					et_relevanceImei.setEnabled(false);
				}
			} else {
				llyt_glimei.setVisibility(View.GONE);
			}
		} else if (key.equals("25qty")) { //数量
			if (visible == 1) {
				if (isEditable == 1) {
					tv_qty.setEnabled(true);
				} else {
					tv_qty.setEnabled(false);
				}
			} else {
				llyt_qty.setVisibility(View.GONE);
			}
		} else if (key.equals("25unitPrice")) { //单价
			if (visible == 1) {
				if (isEditable == 1) {
					et_unitPrice.setEnabled(true);
				} else {
					et_unitPrice.setEnabled(false);
				}
			} else {
				llyt_price.setVisibility(View.GONE);
			}
		} else if (key.equals("25amounts")) { //金额
			if (visible == 1) {
				if (isEditable == 1) {
					tv_amount.setEnabled(true);
				} else {
					tv_amount.setEnabled(false);
				}
			} else {
				llyt_amount.setVisibility(View.GONE);
			}
		} else if (key.equals("25keyPhone")) { //出账号码
			if (visible == 1) {
				if (isEditable == 1) {
					et_billId.setEnabled(true);
				} else {
					et_billId.setEnabled(false);
				}
			} else {
				llyt_bill.setVisibility(View.GONE);
			}
		} else if (key.equals("25salesName")) { //主营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk1.setEnabled(true);
				} else {
					tv_salesclerk1.setEnabled(false);
				}
			} else {
				llyt_salesclerk1.setVisibility(View.GONE);
			}
		} else if (key.equals("25salesName2")) { //辅营销员
			if (visible == 1) {
				if (isEditable == 1) {
					tv_salesclerk2.setEnabled(true);
				} else {
					tv_salesclerk2.setEnabled(false);
				}
			} else {
				llyt_salesclerk2.setVisibility(View.GONE);
			}
		} else if (key.equals("25remark")) { //备注
			if (visible == 1) {
				if (isEditable == 1) {
					et_remark.setEnabled(true);
				} else {
					et_remark.setEnabled(false);
				}
			} else {
				llyt_remark.setVisibility(View.GONE);
			}
		}
	}

	//没有已选商品、套餐、分期、保险时，公司仓库恢复可选
	private void setCompanyCanSelect() {
		// The company box is unlocked only when no section holds any item. Product rows whose
		// product id is still empty count as no product, which is handled by the else branch.
		if (llyt_products.getChildCount() == 0) { //商品
			if (llyt_combos.getChildCount() == 0 && llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) { //套餐 分期 保险
				cb_company.setEnabled(true);
				// The arrow drawable is put back because setCompanyEnabled removed it when it
				// locked the box.
				Drawable img_company = getDrawable(R.drawable.sel_cb_white_bg_arrow);
				cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, img_company, null);
			}
		} else if (llyt_products.getChildCount() > 0) {
			// result stays true only if every product row has an empty id; one filled id keeps the
			// box locked.
			boolean result = true;
			for (int i = 0; i < llyt_products.getChildCount(); i++) {
				View production_view = llyt_products.getChildAt(i);
				TextView tv_productId = (TextView) production_view.findViewById(R.id.item_ordering_product_tv_product_id);
				String productId = tv_productId.getText().toString();
				if (!TextUtils.isEmpty(productId)) {
					result = false;
					break;
				}
			}
			if (result) {
				if (llyt_combos.getChildCount() == 0 && llyt_installments.getChildCount() == 0 && llyt_assurances.getChildCount() == 0) { //套餐 分期 保险
					cb_company.setEnabled(true);
					Drawable img_company = getDrawable(R.drawable.sel_cb_white_bg_arrow);
					cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, img_company, null);
				}
			}
		}
	}

	//如果存在该码商品，设置公司仓库选择不可选
	private void setCompanyEnabled(String productId) {
		// An empty id means no product was actually chosen, so the box is left as it is.
		if (!TextUtils.isEmpty(productId)) {
			cb_company.setEnabled(false);
			// Clearing the drawables hides the selection arrow as well as disabling the box.
			// setCompanyCanSelect restores both.
			cb_company.setCompoundDrawables(null, null, null, null);
		}
	}

	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		private String randomBillId;
		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. Any failure, including a missing "resultcode" key or an
			// unparsable response, is caught and ends in false, so onPostExecute shows the generic
			// toast unless the server supplied "resultmsg".
			try {
				//第一步：自定义info id
				randomBillId = System.currentTimeMillis() + new Random().nextInt(1000) + "";
				//第二步：全部上传
				List<File> photos = new ArrayList<>();
				List<File> otherFiles = new ArrayList<>();
				for (FileUri fileUri : uris) {
					int fileType = fileUri.getFileType();
					Uri uri = fileUri.getUri();
					// File type 0 marks a picture, which goes through the compression step. Every
					// other type is sent as is, with a File built from the raw Uri string, so only
					// path-like uris give a usable file there.
					if (fileType == 0) { //图片
						File file = new File(PhotoUtils.getPath(RetailPriceApplyActivity.this, uri));
						photos.add(file);
					} else {
						File file = new File(uri.toString());
						otherFiles.add(file);
					}
				}
				// Luban compresses only the photos; 150 is the size threshold below which an image
				// is passed through unchanged. The call runs synchronously here, which is why it
				// sits inside doInBackground.
				List<File> files = Luban.with(RetailPriceApplyActivity.this).load(photos).ignoreBy(150).get();
				// The same randomBillId is sent with the files, and on success it becomes
				// presetBillId. The later commit therefore relies on this upload having succeeded
				// first.
				String response = OkHttpUtils.upload(randomBillId, "RETAIL_PRICE_APPLY", files, otherFiles);
				//解析返回值
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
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
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed before branching, so it closes on success and failure alike.
			loadingDialog.dismiss();
			if (result) {
				// presetBillId is set only on success and right before CommitTask starts, so the
				// commit always sees the id the files were uploaded under.
				presetBillId = randomBillId;
				CommitTask commitTask = new CommitTask();
				commitTask.execute();
			} else {
				if (TextUtils.isEmpty(mResultMsg)) {
					// With no server message the generic error is shown. A server "resultmsg" is
					// shown with the other duration flag instead.
					BaseTools.showToast(getApplicationContext(), "请求出错", 0);
				} else {
					BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	//默认出库方式
	private class GetDefaultSaleWayTask extends AsyncTask<Void, Void, SaleWay> {
		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog();
			loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected SaleWay doInBackground(Void... params) {
			// The request is wrapped in the shared envelope: "requrl" names the endpoint,
			// "bizparams.data" holds the query and "sysparams" holds the session fields from
			// MainActivity.
			try {
				//初始化数据
				JSONObject dataObj = new JSONObject();
				dataObj.put("isEffective", MainActivity.isEffective); //是否可用
				dataObj.put("reportCode", "FromAndroid");
				dataObj.put("dictTypeName", "出库方式");
				JSONObject sysparams = new JSONObject();
				sysparams.put("gsdm", MainActivity.gsdm);
				sysparams.put("platform", "003");
				sysparams.put("token", MainActivity.token);
				sysparams.put("userid", MainActivity.userId);
				JSONObject bizparams = new JSONObject();
				bizparams.put("data", dataObj);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requrl", "dictionary/getDictListByTypeName");
				jsonObject.put("bizparams", bizparams);
				jsonObject.put("sysparams", sysparams);
				String response = OkHttpUtils.post(1, jsonObject.toString());
				//解析返回值
				JSONObject json = new JSONObject(response);
				if (json.getInt("resultcode") == 200) {
					JSONObject data = json.getJSONObject("returndata");
					JSONArray jsonArray = data.getJSONArray("data");
					// Only the first entry with isDefault == 1 is used. If none is flagged, or the
					// list is empty, null is returned and no message is set, so nothing is shown
					// and the retail way stays as it was.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						SaleWay saleWay = GsonUtils.gsonToBean(obj.toString(), SaleWay.class);
						if (saleWay.getIsDefault() == 1) {
							return saleWay;
						}
					}
				} else {
					mResultMsg = json.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SaleWay saleWay) {
			loadingDialog.dismiss();
			// retailWayId and retailWayName change only when a default was found; otherwise the
			// earlier values are kept.
			if (saleWay != null) {
				retailWayId = saleWay.getId();
				retailWayName = saleWay.getDictValue();
				tv_retailWay.setText(retailWayName);
			} else {
				// A null result with no server message (network error or no default) is silent on
				// purpose; only a server-reported failure produces a toast.
				if (!TextUtils.isEmpty(mResultMsg)) {
					Toast.makeText(RetailPriceApplyActivity.this, mResultMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
