/*
 * One payment line of a bill: the method, its amount and account, an optional external number, a
 * remark and points used. It also holds a payment type, plus flags for imported deposits and
 * third-party entries. Most fields have setters. paymentTypeId, paymentTypeName and importPayment
 * are set only by the six-argument constructor, and nothing in the class sets isThird.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 收款方式对象
 */
public class CashWay {

    private String cashId;
    private String cashName;
    private String cashType;
    /** 金额 */
    private double amounts;
    private String accountId;
    private String accountName;
    /** 外部单号 */
    private String externalNo;
    private String remark;
    /** 使用积分 */
    private String usePoint;
    private String paymentTypeId;
    private String paymentTypeName;
    /** 是否为导入的定金 */
    private boolean importPayment;
    /** 1-第三方带入 */
    private int isThird;

    public CashWay() {
    }

    /**
     * Leaves the payment type null and importPayment false, so the line reads as not imported.
     */
    public CashWay(String cashId, String cashName, double amounts) {
        this.cashId = cashId;
        this.cashName = cashName;
        this.amounts = amounts;
    }

    /**
     * This is the only form that sets the payment type and the imported-deposit flag; isThird
     * stays 0.
     */
    public CashWay(String cashId, String cashName, double amounts, String paymentTypeId, String paymentTypeName, boolean importPayment) {
        this.cashId = cashId;
        this.cashName = cashName;
        this.amounts = amounts;
        this.paymentTypeId = paymentTypeId;
        this.paymentTypeName = paymentTypeName;
        this.importPayment = importPayment;
    }

    public String getCashId() {
        return cashId;
    }

    public void setCashId(String cashId) {
        this.cashId = cashId;
    }

    public String getCashName() {
        return cashName;
    }

    public void setCashName(String cashName) {
        this.cashName = cashName;
    }

    public String getCashType() {
        return cashType;
    }

    public void setCashType(String cashType) {
        this.cashType = cashType;
    }

    /**
     * The amount is a double, so summing lines can carry binary rounding error; for example, 0.1 +
     * 0.2 gives 0.30000000000000004.
     */
    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getExternalNo() {
        return externalNo;
    }

    public void setExternalNo(String externalNo) {
        this.externalNo = externalNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Points are held as text and must be parsed before any arithmetic.
     */
    public String getUsePoint() {
        return usePoint;
    }

    public void setUsePoint(String usePoint) {
        this.usePoint = usePoint;
    }

    public String getPaymentTypeName() {
        return paymentTypeName;
    }

    public boolean isImportPayment() {
        return importPayment;
    }

    public int getIsThird() {
        return isThird;
    }
}
