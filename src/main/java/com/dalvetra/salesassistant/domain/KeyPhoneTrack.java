/*
 * Holds one row of a main phone-number tracking result: the number, opening date, linked IMEI,
 * handler, product, contract type, bill id, amounts, customer class, supplier and selling company.
 * Every field, including the monetary ones, is a String, so amounts arrive and leave as text and
 * nothing here parses or formats them. The class has only the implicit no-argument constructor, so
 * instances are filled entirely through setters, in any order.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 主号码跟踪
 */
public class KeyPhoneTrack {

    /** 号码 */
    private String keyPhone;

    /** 开户日期 */
    private String openningDate;

    /** 点 */
    private String point;

    /** 关联IMEI */
    private String relevanceImei;

    /**
     * amounts, like settleAmounts, is kept as text, and converting either to a number is left to
     * the reader. An unset value is null rather than 0, so parsing it without a null check fails.
     */
    private String amounts;

    /** 经办人 */
    private String salesName;

    /** 商品名称 */
    private String productFullName;

    /** 和约类型 */
    private String ccTypeName;

    /** 备注 */
    private String remark;

    /** 单据编号 */
    private String billId;

    /** 结算金额 */
    private String settleAmounts;

    /** 客户分类名称 */
    private String mbpackCustTypeName;

    /** 供应商名称（保卡公司） */
    private String supplierCustName;

    /** 销售公司 */
    private String companyName;

    public String getMbpackCustTypeName() {
        return mbpackCustTypeName;
    }

    public void setMbpackCustTypeName(String mbpackCustTypeName) {
        this.mbpackCustTypeName = mbpackCustTypeName;
    }

    public String getSupplierCustName() {
        return supplierCustName;
    }

    public void setSupplierCustName(String supplierCustName) {
        this.supplierCustName = supplierCustName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * settleAmounts is independent of amounts; neither is derived from the other here.
     */
    public String getSettleAmounts() {
        return settleAmounts;
    }

    public void setSettleAmounts(String settleAmounts) {
        this.settleAmounts = settleAmounts;
    }

    public String getKeyPhone() {
        return keyPhone;
    }

    public void setKeyPhone(String keyPhone) {
        this.keyPhone = keyPhone;
    }

    public String getOpenningDate() {
        return openningDate;
    }

    public void setOpenningDate(String openningDate) {
        this.openningDate = openningDate;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getRelevanceImei() {
        return relevanceImei;
    }

    public void setRelevanceImei(String relevanceImei) {
        this.relevanceImei = relevanceImei;
    }

    public String getAmounts() {
        return amounts;
    }

    public void setAmounts(String amounts) {
        this.amounts = amounts;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCcTypeName() {
        return ccTypeName;
    }

    public void setCcTypeName(String ccTypeName) {
        this.ccTypeName = ccTypeName;
    }
}
