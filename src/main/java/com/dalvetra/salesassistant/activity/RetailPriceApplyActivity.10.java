package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillReturnData;
import com.dalvetra.salesassistant.domain.RetailDetail;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：零售特权单
 */
public class RetailPriceApplyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {

    private RadioGroup rdg_sex;
    private CheckBox cb_applyType1, cb_applyType2;

    private EditText et_phone;//特权修改单的 表头信息
    private EditText et_card_no;//特权修改单的 表头信息
    private EditText et_idcard;//特权修改单的 表头信息
    private TextView tv_birthday;//特权修改单的 表头信息
    private TextView tv_card_type, tv_card_typeId;//特权修改单的 表头信息

    private String companyId;//主单的必传信息
    private String billId;//新增的单据号
    private String memberId;//主单的必传信息
    private String mobilePhone;//手机号码
    private String memberName;//主单的必传信息
    private String businessDate;//主单的必传信息
    private String retailWayName;//主单的必传信息
    private String retailWayId;//主单的必传信息
    private String headRemark;//主单的备注信息
    private int sex = -1;//性别，1为男，0为女，未选择时为-1
    private String presetBillId;//预售预约单

    private List<RetailDetail> productLists;//提交给后台的 零售商品的 数据
    private List<RetailDetail> comboLists;//提交给后台的 套餐 数据
    private List<RetailDetail> installmentLists;//提交给后台的 分期信息 数据
    private List<RetailDetail> assuranceLists;//提交给后台的 其他销售 数据


    /**
     * 请求服务器，线程的异步执行
     * 功能：新增的 提交 方法
     */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {

        private String mResultMsg;
        private String phone, cardNo, birthday, cardTypeName, cardTypeId, idcard, applyType;
        private String flowName; //单据审核方式
        private int auditStatus;//单据审核状态
        private LoadingDialog loadingDialog;

        /**
         * Runs on the UI thread before doInBackground. All widget reads happen here because the
         * background thread must not touch views.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            //这里的"LoadingDialog" 是 "正在加载"的弹出框
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

            // Spaces are stripped from every header field, so "138 0000 0000" goes out as
            // "13800000000". Only the space character is removed, not tabs or other whitespace.
            phone = et_phone.getText().toString().replace(" ", "");
            cardNo = et_card_no.getText().toString().replace(" ", "");
            // sex is an activity field and starts at -1. It is set here only when a radio button
            // is checked. With nothing checked it keeps its value, and a choice from an earlier
            // submit is not reset to -1.
            if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_man) {
                sex = 1;
            } else if (rdg_sex.getCheckedRadioButtonId() == R.id.ordering_rbtn_sex_woman) {
                sex = 0;
            }
            birthday = tv_birthday.getText().toString().replace(" ", "");
            cardTypeName = tv_card_type.getText().toString().replace(" ", "");
            cardTypeId = tv_card_typeId.getText().toString().replace(" ", "");
            idcard = et_idcard.getText().toString().replace(" ", "");
            // applyType reflects the two check boxes: both give "1,2", only the first "1", only
            // the second "2". With neither checked none of the branches runs, so applyType stays
            // null or keeps a value from an earlier run of this task.
            if (cb_applyType1.isChecked() && cb_applyType2.isChecked()) {
                applyType = "1,2";
            }
            if (cb_applyType1.isChecked() && !cb_applyType2.isChecked()) {
                applyType = "1";
            }
            if (!cb_applyType1.isChecked() && cb_applyType2.isChecked()) {
                applyType = "2";
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns early if the task was cancelled before it began. onPostExecute is not called
            // after cancel, and onCancelled does nothing here, so the loading dialog stays open.
            if (isCancelled()) {
                return false;
            }
            try {
                JSONObject dataJson = new JSONObject();

                dataJson.put("reportCode", "FromAndroid");//写死

                JSONObject headJson = new JSONObject();
                headJson.put("billType", "RETAIL_PACK");//单据类型，写死
                headJson.put("businessDate", businessDate);//业务日期
                headJson.put("createrId", MainActivity.userId);//建单人ID，用户ID
                headJson.put("companyId", companyId);//公司ID
                headJson.put("name", memberName);//客户名称
                headJson.put("mobilePhone", mobilePhone);//手机号码
                headJson.put("memberId", memberId);//会员ID
                headJson.put("remark", headRemark);//备注
                // # 特权用到的字段
                headJson.put("cardNo", cardNo);//证件号码
                // The "sex" key is left out when no choice was made, instead of sending -1.
                if (sex != -1) {
                    headJson.put("sex", sex);//性别，1为男，0为女
                }
                headJson.put("birthday", birthday);//出生日期
                headJson.put("cardTypeId", cardTypeId);//证件类型ID
                headJson.put("cardTypeName", cardTypeName);//证件类型名称
                headJson.put("idcard", idcard);//身份证
                headJson.put("phone", phone);//联系电话
                headJson.put("applyType", applyType);//特权类型
                headJson.put("retailWayName", retailWayName);//渠道名称
                headJson.put("retailWayId", retailWayId);//渠道ID
                headJson.put("presetBillId", presetBillId);//预售预约单号
                dataJson.put("head", headJson);

                JSONObject details = new JSONObject();
                JSONArray addDetails = new JSONArray();
                JSONObject detailJson;
                for (int i = 0; i < productLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = productLists.get(i);
                    detailJson.put("imei", retailDetail.getImei());//串号编码（imei）
                    detailJson.put("unitPrice", retailDetail.getUnitPrice());//单价
                    detailJson.put("costUnit", retailDetail.getCostUnit());//成本价格
                    detailJson.put("salePrice", retailDetail.getSalePrice());
                    detailJson.put("lowPrice", retailDetail.getLowPrice());
                    detailJson.put("amountsOff", retailDetail.getAmountsOff());//优惠金额
                    detailJson.put("qty", retailDetail.getQty());//数量
                    detailJson.put("amounts", retailDetail.getAmounts());//金额
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("warehouseId", retailDetail.getWarehouseId());//仓库ID
                    detailJson.put("warehouseName", retailDetail.getWarehouseName());//仓库名称
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    detailJson.put("productMark", retailDetail.getProductMark());//标识
                    addDetails.put(detailJson);
                }
                // Each detail group is added only when its list is non-empty. When a list is empty
                // the key is left out of the request, not sent as an empty array. The lists must
                // not be null, because size() is called on them.
                if (productLists.size() != 0) {
                    details.put("addDetails", addDetails);
                    dataJson.put("retailPriceApplyDetails", details);
                }

                // In combo lines qty is always 1 and unitPrice takes the line amount, so unitPrice
                // equals amounts. An amount of 199 gives qty 1, unitPrice 199, amounts 199.
                JSONObject comboProducts = new JSONObject();
                JSONArray addComboProducts = new JSONArray();
                for (int i = 0; i < comboLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = comboLists.get(i);
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("qty", 1);//数量
                    detailJson.put("unitPrice", retailDetail.getAmounts());//单价
                    detailJson.put("amounts", retailDetail.getAmounts());//金额
                    detailJson.put("settleAmounts", retailDetail.getSettleAmounts());
                    detailJson.put("point", retailDetail.getPoint());//积分
                    detailJson.put("keyPhone", retailDetail.getKeyPhone());
                    detailJson.put("mbpackCustTypeName", retailDetail.getMbpackCustTypeName());//客户类型
                    detailJson.put("mbpackCustTypeId", retailDetail.getMbpackCustTypeId());//客户类型ID
                    detailJson.put("openningDate", retailDetail.getOpenningDate());//开户时间
                    detailJson.put("endingDate", retailDetail.getEndingDate());
                    detailJson.put("ccTypeId", retailDetail.getCcTypeId());//产品类型ID
                    detailJson.put("ccTypeName", retailDetail.getCcTypeName());//产品类型名称
                    detailJson.put("supplierCustId", retailDetail.getSupplierCustId());//合作伙伴ID
                    detailJson.put("supplierCustName", retailDetail.getSupplierCustName());//合作伙伴名称
                    detailJson.put("relevanceImei", retailDetail.getRelevanceImei());//关联串号
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    detailJson.put("policyProductId", retailDetail.getPolicyProductId());//政策货品ID
                    // The key is spelled "schemaId" but it takes getSchemeId. The server reads
                    // this key as written.
                    detailJson.put("schemaId", retailDetail.getSchemeId());//套餐方案ID
                    addComboProducts.put(detailJson);
                }
                if (comboLists.size() != 0) {
                    comboProducts.put("addDetails", addComboProducts);
                    dataJson.put("mbpackDetails", comboProducts);
                }

                JSONObject stageSaleDetails = new JSONObject();
                JSONArray addStageSaleDetails = new JSONArray();
                // Installment lines send only settleAmounts as the money value, with qty fixed at
                // 1 and the fee rate in commRate.
                for (int i = 0; i < installmentLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = installmentLists.get(i);
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("settleAmounts", retailDetail.getSettleAmounts());//金额
                    detailJson.put("qty", 1);//数量
                    detailJson.put("keyPhone", retailDetail.getKeyPhone());
                    detailJson.put("commRate", retailDetail.getCommRate());//手续费率
                    detailJson.put("relevanceImei", retailDetail.getRelevanceImei());//关联串号
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    addStageSaleDetails.put(detailJson);
                }
                if (installmentLists.size() != 0) {
                    stageSaleDetails.put("addDetails", addStageSaleDetails);
                    dataJson.put("stageDetails", stageSaleDetails);
                }

                JSONObject otherSaleDetails = new JSONObject();
                JSONArray addOtherSaleDetails = new JSONArray();
                // Other-sale lines also carry createrId per line, unlike the other groups, and qty
                // is fixed at 1.
                for (int i = 0; i < assuranceLists.size(); i++) {
                    detailJson = new JSONObject();
                    RetailDetail retailDetail = assuranceLists.get(i);
                    detailJson.put("productId", retailDetail.getProductId());//货品ID
                    detailJson.put("productFullName", retailDetail.getProductFullName());//货品名称
                    detailJson.put("qty", 1);//数量
                    detailJson.put("unitPrice", retailDetail.getUnitPrice());//单价
                    detailJson.put("amounts", retailDetail.getAmounts());//金额
                    detailJson.put("settleAmounts", retailDetail.getSettleAmounts());//金额
                    detailJson.put("keyPhone", retailDetail.getKeyPhone());
                    detailJson.put("createrId", MainActivity.userId);//建单人ID
                    detailJson.put("relevanceImei", retailDetail.getRelevanceImei());//关联串号
                    detailJson.put("salesId", retailDetail.getSalesId());//业务员
                    detailJson.put("salesName", retailDetail.getSalesName());//业务员
                    detailJson.put("salesId2", retailDetail.getSalesId2());//销售工程师
                    detailJson.put("salesName2", retailDetail.getSalesName2());//销售工程师
                    detailJson.put("remark", retailDetail.getRemark());//备注
                    detailJson.put("policyProductId", retailDetail.getPolicyProductId());//政策货品ID
                    addOtherSaleDetails.put(detailJson);
                }
                if (assuranceLists.size() != 0) {
                    otherSaleDetails.put("addDetails", addOtherSaleDetails);
                    dataJson.put("assuranceDetails", otherSaleDetails);
                }

                // sysparams carries the login context from MainActivity. The request is the
                // envelope {requrl, bizparams:{data}, sysparams}.
                JSONObject sysparams = new JSONObject();
                sysparams.put("gsdm", MainActivity.gsdm);//公司代码
                sysparams.put("platform", "003");//平台
                sysparams.put("token", MainActivity.token);//用户登录标识
                sysparams.put("userid", MainActivity.userId);//userID

                JSONObject bizparams = new JSONObject();
                bizparams.put("data", dataJson);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "retailPriceApply/saveBill");//请求服务名
                jsonObject.put("bizparams", bizparams);
                jsonObject.put("sysparams", sysparams);

                // This is a blocking network call, allowed here only because doInBackground runs
                // off the UI thread.
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject jsonResult = new JSONObject(result);

                // Any resultcode other than 200 is a failure, and resultmsg is kept for the toast.
                // A missing key, bad JSON or a network error throws, and the catch returns false
                // with mResultMsg empty.
                int resultcode = jsonResult.getInt("resultcode");
                if (resultcode == 200) {
                    JSONObject jsonReturnData = jsonResult.getJSONObject("returndata");
                    JSONObject jsonData = jsonReturnData.getJSONObject("data");
                    BillReturnData data = GsonUtils.gsonToBean(jsonData.toString(), BillReturnData.class);
                    BillReturnData.HeadBean headBean = data.getHead();
                    // billId is written to the activity field so the approval step that follows
                    // can use the new bill number.
                    billId = headBean.getBillId();
                    auditStatus = headBean.getAuditStatus();
                    flowName = headBean.getFlowName();
                    return true;
                }
                mResultMsg = jsonResult.getString("resultmsg");
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The loading dialog is closed on both success and failure. It stays open only when
            // the task is cancelled.
            loadingDialog.dismiss();
            if (success) {
                if (auditStatus == -1 || auditStatus == 3 || auditStatus == 4) {
                    BaseTools.showToast(getApplicationContext(), "特权单提交成功！", 0);//提示
                    if (!"自由审批".equals(flowName)) {
                        //提交成功，提交审核
                        new BillApproveTask(null, null).execute();
                    } else {
                        showFreeAuditDialog();
                    }
                } else {
                    showSucceededDialog(0);//成功后弹出框提示
                }
            } else {
                // With no server message, as after an exception, a generic "请求出错" (request error)
                // toast is shown instead.
                if (TextUtils.isEmpty(mResultMsg)) {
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

}
