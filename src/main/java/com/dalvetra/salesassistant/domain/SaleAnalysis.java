/*
 * Holds one row of a sales analysis report with quantity, amount, point and settlement figures
 * plus a row label. Through Gson's SerializedName, the label field is filled from whichever of
 * several keys the row carries. That lets one class serve rows labelled by product, category,
 * company, salesperson, date or supplier.
 */
package com.dalvetra.salesassistant.domain;

import com.google.gson.annotations.SerializedName;

public class SaleAnalysis {

    private String groupName;
    /**
     * When reading, Gson accepts the main key or any alternate; when writing, it always emits
     * productFullName, so serialized rows lose the key they came in with.
     */
    @SerializedName(value = "productFullName", alternate = {"category", "mbPackCategoryName", "companyName", "companyTypeName", "saleMan", "businessDate", "supplierCustName"})
    private String productFullName;
    /**
     * Quantity is text while the money and rate figures below are numbers, so it must be parsed
     * before any arithmetic.
     */
    private String qty;
    /**
     * Boxed Doubles stay null when their key is absent, so callers can tell a missing figure from
     * 0 but must check before unboxing.
     */
    private Double amount;
    private Double point;
    private Double settleAmounts; // 结算金额
    private Double diffAmounts; // 结算差额

    private Double qtyRate; // 数量达成率
    private Double amountRate;// 金额达成率

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }


    public Double getQtyRate() {
        return qtyRate;
    }

    public void setQtyRate(Double qtyRate) {
        this.qtyRate = qtyRate;
    }

    public Double getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(Double amountRate) {
        this.amountRate = amountRate;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Double getSettleAmounts() {
        return settleAmounts;
    }

    public void setSettleAmounts(Double settleAmounts) {
        this.settleAmounts = settleAmounts;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public Double getPoint() {
        return point;
    }

    public void setPoint(Double point) {
        this.point = point;
    }

    public Double getDiffAmounts() {
        return diffAmounts;
    }

    public void setDiffAmounts(Double diffAmounts) {
        this.diffAmounts = diffAmounts;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }
}
