/*
 * Represents one entry in an IMEI's movement history: the business date, bill type and bill id,
 * the amount, the product, where the item came from and went to, and the two user names recorded
 * on the bill. Instances are built either in one step through the nine-argument constructor or
 * empty and filled by setters. Every accessor simply stores or returns its field.
 */
package com.dalvetra.salesassistant.domain;

/**
 * Imei 跟踪
 */
public class ImeiTrack {

    /** 业务日期 */
    private String businessDate;

    /** 单据类型 */
    private String billTypeName;

    /** 发生金额 */
    private double amounts;

    /** 商品名称 */
    private String productName;

    /** 来自 */
    private String comeFrom;

    /** 去往，发展至 */
    private String goTo;

    /** 单据编号 */
    private String billId;

    /** 制单人 */
    private String modifyUserName;

    /** 维护人 */
    private String createUserName;

    /**
     * Eight of the nine parameters are String, so businessDate, billTypeName, productName,
     * comeFrom, goTo, billId, modifyUserName and createUserName must be passed in exactly this
     * order; a swap compiles silently. Note that modifyUserName comes before createUserName, the
     * reverse of the order their getters appear in.
     */
    public ImeiTrack(String businessDate, String billTypeName, double amounts, String productName, String comeFrom, String goTo, String billId, String modifyUserName, String createUserName) {
        this.businessDate = businessDate;
        this.billTypeName = billTypeName;
        this.amounts = amounts;
        this.productName = productName;
        this.comeFrom = comeFrom;
        this.goTo = goTo;
        this.billId = billId;
        this.modifyUserName = modifyUserName;
        this.createUserName = createUserName;
    }

    /**
     * Leaves every String null and amounts at 0.0.
     */
    public ImeiTrack() {
    }

    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public String getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(String comeFrom) {
        this.comeFrom = comeFrom;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getModifyUserName() {
        return modifyUserName;
    }

    public void setModifyUserName(String modifyUserName) {
        this.modifyUserName = modifyUserName;
    }

    public String getGoTo() {
        return goTo;
    }

    public void setGoTo(String goTo) {
        this.goTo = goTo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }
}
