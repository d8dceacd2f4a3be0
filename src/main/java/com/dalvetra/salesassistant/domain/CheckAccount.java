/*
 * Holds one customer or supplier row of an account statement: opening and closing amounts, the
 * period's receivable, receipt, payable and payment totals, the channel area name and a viewDetail
 * string. There are two begin/end pairs (beginAmount/endAmount and
 * beginPayableAmount/endPayableAmount). The class keeps them as received and does not check that
 * the opening amount plus the movements equals the closing amount.
 */
package com.dalvetra.salesassistant.domain;

public class CheckAccount {
    /**
     * Amounts are doubles, so sums can show binary rounding, such as 0.1 + 0.2 giving
     * 0.30000000000000004; round before display or equality checks.
     */
    private double receivableAmount;
    private String supplierCustName;
    private double beginAmount;
    private double payableAmount;
    private String channelAreaName;
    private double paymentAmount;
    private double endAmount;
    private String supplierCustId;
    private double receiptAmount;
    /**
     * viewDetail is a String rather than a flag, and its content is not interpreted here.
     */
    private String viewDetail;
    private double beginPayableAmount;
    private double endPayableAmount;

    public String getViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(String viewDetail) {
        this.viewDetail = viewDetail;
    }

    public String getSupplierCustName() {
        return supplierCustName;
    }

    public void setSupplierCustName(String supplierCustName) {
        this.supplierCustName = supplierCustName;
    }

    public double getReceivableAmount() {
        return receivableAmount;
    }

    public void setReceivableAmount(double receivableAmount) {
        this.receivableAmount = receivableAmount;
    }

    public double getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(double paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public double getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(double payableAmount) {
        this.payableAmount = payableAmount;
    }

    public double getReceiptAmount() {
        return receiptAmount;
    }

    public void setReceiptAmount(double receiptAmount) {
        this.receiptAmount = receiptAmount;
    }

    public double getEndPayableAmount() {
        return endPayableAmount;
    }

    public void setEndPayableAmount(double endPayableAmount) {
        this.endPayableAmount = endPayableAmount;
    }

    public String getSupplierCustId() {
        return supplierCustId;
    }

    public void setSupplierCustId(String supplierCustId) {
        this.supplierCustId = supplierCustId;
    }

    public double getBeginAmount() {
        return beginAmount;
    }

    public void setBeginAmount(double beginAmount) {
        this.beginAmount = beginAmount;
    }

    public double getEndAmount() {
        return endAmount;
    }

    public void setEndAmount(double endAmount) {
        this.endAmount = endAmount;
    }

    public double getBeginPayableAmount() {
        return beginPayableAmount;
    }

    public void setBeginPayableAmount(double beginPayableAmount) {
        this.beginPayableAmount = beginPayableAmount;
    }

    public String getChannelAreaName() {
        return channelAreaName;
    }

    public void setChannelAreaName(String channelAreaName) {
        this.channelAreaName = channelAreaName;
    }
}
