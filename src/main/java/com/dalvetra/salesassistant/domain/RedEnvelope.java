/*
 * Holds one row of bill data as a mutable bean. Its accessors only read or write the matching
 * private field, with no checks or conversion. qty is kept as a string and examineAmounts as a
 * boxed Double, so either can be null, and neither is parsed here.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 文件名：RedEnvelope
 * 实体类
 */
public class RedEnvelope {

    private String companyName;
    private String billId;
    private String businessDate;
    private String billType;
    /**
     * billType and billTypeName are set separately; changing the type does not update its name.
     */
    private String billTypeName;
    /**
     * qty is text, so summing rows means parsing each value, which fails on null or non-numeric
     * strings.
     */
    private String qty;
    private String productFullName;
    /**
     * examineAmounts is a boxed Double and stays null when unset. Unboxing it, for example total
     * += row.getExamineAmounts(), throws NullPointerException for such rows.
     */
    private Double examineAmounts;
    private String policyName;
    private String salesName;
    /**
     * salesName and salesName2 are independent fields. Setting one leaves the other untouched, and
     * neither falls back to the other when null.
     */
    private String salesName2;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public Double getExamineAmounts() {
        return examineAmounts;
    }

    public void setExamineAmounts(Double examineAmounts) {
        this.examineAmounts = examineAmounts;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getSalesName2() {
        return salesName2;
    }

    public void setSalesName2(String salesName2) {
        this.salesName2 = salesName2;
    }
}
