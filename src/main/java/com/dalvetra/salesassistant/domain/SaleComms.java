/*
 * Holds one commission row for a sale: date, bill, salesperson, product, amount and quantity, plus
 * several commission and profit figures. All figures are primitive doubles that default to 0.0, so
 * an unset commission part reads as zero rather than null. The seven-argument constructor sets
 * product, amount, quantity and three commission parts. No code here combines the parts into
 * totalCommsAmounts, which holds only what a caller sets.
 */
package com.dalvetra.salesassistant.domain;

public class SaleComms {

    private String businessDate;
    private String billId;
    private String salesName;
    private double amounts;
    /**
     * Stored as double, but the constructor and setQty take an int that is widened on assignment,
     * so setQty(3) stores 3.0 and a fractional quantity cannot be set through them.
     */
    private double qty;
    private String productId;
    private String productFullName;
    private double manualCommsAmounts;
    private double rateCommsAmounts;
    private double segmentCommsAmounts;
    private String salesId;
    private double fixedCommsAmounts;
    private double costRateCommsAmounts;
    private double totalCostCommsAmounts;
    private double totalCommsAmounts;
    private double examineProfitAmounts;
    private double costProfitAmounts;

    /**
     * Leaves every string null and every figure 0.0.
     */
    public SaleComms() {
    }

    /**
     * Leaves salesId, salesName, businessDate and billId null, and the fixed, cost-rate, total and
     * profit figures at 0.0.
     */
    public SaleComms(String productId, String productFullName, double amounts, int qty, double manualCommsAmounts, double rateCommsAmounts, double segmentCommsAmounts) {
        this.productId = productId;
        this.productFullName = productFullName;
        this.amounts = amounts;
        this.qty = qty;
        this.manualCommsAmounts = manualCommsAmounts;
        this.rateCommsAmounts = rateCommsAmounts;
        this.segmentCommsAmounts = segmentCommsAmounts;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public double getManualCommsAmounts() {
        return manualCommsAmounts;
    }

    public void setManualCommsAmounts(double manualCommsAmounts) {
        this.manualCommsAmounts = manualCommsAmounts;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public double getRateCommsAmounts() {
        return rateCommsAmounts;
    }

    public void setRateCommsAmounts(double rateCommsAmounts) {
        this.rateCommsAmounts = rateCommsAmounts;
    }

    public double getSegmentCommsAmounts() {
        return segmentCommsAmounts;
    }

    public void setSegmentCommsAmounts(double segmentCommsAmounts) {
        this.segmentCommsAmounts = segmentCommsAmounts;
    }

    /**
     * Returns the primitive boxed into a Double, so the result is never null.
     */
    public Double getCostRateCommsAmounts() {
        return costRateCommsAmounts;
    }

    /**
     * The boxed argument is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setCostRateCommsAmounts(Double costRateCommsAmounts) {
        this.costRateCommsAmounts = costRateCommsAmounts;
    }

    public double getFixedCommsAmounts() {
        return fixedCommsAmounts;
    }

    public void setFixedCommsAmounts(double fixedCommsAmounts) {
        this.fixedCommsAmounts = fixedCommsAmounts;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Boxed return as in getCostRateCommsAmounts, so it is never null.
     */
    public Double getTotalCostCommsAmounts() {
        return totalCostCommsAmounts;
    }

    /**
     * As with setCostRateCommsAmounts, a null argument throws NullPointerException on unboxing.
     */
    public void setTotalCostCommsAmounts(Double totalCostCommsAmounts) {
        this.totalCostCommsAmounts = totalCostCommsAmounts;
    }

    public double getTotalCommsAmounts() {
        return totalCommsAmounts;
    }

    /**
     * Stored as given, with no check against the manual, rate, segment and fixed parts.
     */
    public void setTotalCommsAmounts(double totalCommsAmounts) {
        this.totalCommsAmounts = totalCommsAmounts;
    }

    public double getExamineProfitAmounts() {
        return examineProfitAmounts;
    }

    public void setExamineProfitAmounts(double examineProfitAmounts) {
        this.examineProfitAmounts = examineProfitAmounts;
    }

    public double getCostProfitAmounts() {
        return costProfitAmounts;
    }

    public void setCostProfitAmounts(double costProfitAmounts) {
        this.costProfitAmounts = costProfitAmounts;
    }
}
