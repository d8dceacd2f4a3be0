/*
 * Holds one purchase-order row as a mutable bean of private fields, each exposed by a get/set pair
 * that reads or writes it directly. Quantities and amounts are kept as strings rather than
 * numbers, so this class does no arithmetic or formatting, and a caller that needs to add or
 * compare them must parse them first. orderStatus is the only int field and defaults to 0; every
 * other field stays null until set.
 */
package com.dalvetra.salesassistant.domain;

public class PurchaseSearch {

    private String createrName;
    private String salesName;
    private String supplierName;
    /**
     * orderNo and billId are separate fields; setting one does not affect the other.
     */
    private String orderNo;
    /**
     * unArrivalAmounts, arrivalAmounts and orderAmounts are separate strings that accept any text.
     * The class does not check that unArrivalAmounts plus arrivalAmounts matches orderAmounts.
     */
    private String unArrivalAmounts;
    /**
     * orderStatus is a raw int with no meaning assigned here. An unset value reads as 0 and cannot
     * be told apart from an explicit 0.
     */
    private int orderStatus;
    private String supplierAmounts;
    /**
     * businessDate is plain text with no format check, so ordering by it compares strings.
     */
    private String businessDate;
    private String orderAmounts;
    /**
     * useableRebateAmounts, rebatePredict and useableInsuranceAmounts are strings that stay null
     * until set, so callers must check for null before parsing.
     */
    private String useableRebateAmounts;
    private String billId;
    private String rebatePredict;
    private String arrivalAmounts;
    /**
     * orderQty, arrivalQty and unArrivalQty are strings. Converting one with Double.parseDouble
     * throws NumberFormatException on non-numeric text and NullPointerException when the field is
     * null.
     */
    private String orderQty;
    private String arrivalQty;
    private String unArrivalQty;
    private String useableInsuranceAmounts;

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getUnArrivalAmounts() {
        return unArrivalAmounts;
    }

    public void setUnArrivalAmounts(String unArrivalAmounts) {
        this.unArrivalAmounts = unArrivalAmounts;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getSupplierAmounts() {
        return supplierAmounts;
    }

    public void setSupplierAmounts(String supplierAmounts) {
        this.supplierAmounts = supplierAmounts;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getOrderAmounts() {
        return orderAmounts;
    }

    public void setOrderAmounts(String orderAmounts) {
        this.orderAmounts = orderAmounts;
    }

    public String getUseableRebateAmounts() {
        return useableRebateAmounts;
    }

    public void setUseableRebateAmounts(String useableRebateAmounts) {
        this.useableRebateAmounts = useableRebateAmounts;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getRebatePredict() {
        return rebatePredict;
    }

    public void setRebatePredict(String rebatePredict) {
        this.rebatePredict = rebatePredict;
    }

    public String getArrivalAmounts() {
        return arrivalAmounts;
    }

    public void setArrivalAmounts(String arrivalAmounts) {
        this.arrivalAmounts = arrivalAmounts;
    }

    public String getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(String orderQty) {
        this.orderQty = orderQty;
    }

    public String getArrivalQty() {
        return arrivalQty;
    }

    public void setArrivalQty(String arrivalQty) {
        this.arrivalQty = arrivalQty;
    }

    public String getUnArrivalQty() {
        return unArrivalQty;
    }

    public void setUnArrivalQty(String unArrivalQty) {
        this.unArrivalQty = unArrivalQty;
    }

    public String getUseableInsuranceAmounts() {
        return useableInsuranceAmounts;
    }

    public void setUseableInsuranceAmounts(String useableInsuranceAmounts) {
        this.useableInsuranceAmounts = useableInsuranceAmounts;
    }
}
