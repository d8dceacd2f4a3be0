/*
 * Carries one row of sales figures for the object named by objId, objName and objType. The row
 * holds the current quantity, amount, unit price and profit, their previous-period counterparts,
 * share rates, growth rates, and stock quantity with its share. Nothing is computed here: every
 * rate and price is stored exactly as supplied and never recalculated from the other fields.
 * Whether rates are fractions or percentages is not fixed by this class.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

public class DataInfo implements Serializable {

    //营业额总金额
    private double amounts;
    //主数量
    private int qty;
    //环比增长率 数量
    private double qtyIncRate;
    //环比增长率 金额
    private double amountsIncRate;
    //客户或商品部门编号
    private String objId;
    /**
     * objName and objType sit beside objId, and this class does not restrict the values objType
     * can take.
     */
    private String objName;
    private String objType;

    /**
     * Share rates, including the pre... versions, are stored as given and are not checked to add
     * up across rows.
     */
    private double qtyRate;
    private double amountsRate;
    /**
     * preQty is a double while qty is an int, so comparisons mix types; a qty of 3 against a
     * preQty of 2.5 is compared as 3.0 against 2.5.
     */
    private double preQty;
    private double preAmounts;
    /**
     * unitPrice is not derived from amounts and qty; amounts 100 with qty 4 yields 25 here only if
     * the source sends 25.
     */
    private double unitPrice;
    private double preUnitPrice;
    private double unitPriceIncRate;
    private double preAmountsRate;
    private double preQtyRate;
    /**
     * stockQty is an int like qty, and its share is kept separately in stockQtyRate.
     */
    private int stockQty;
    private double stockQtyRate;

    /**
     * Profit follows the same pattern as amounts: a current value, its share, a previous value and
     * share, and a growth rate.
     */
    private double profit;
    private double profitRate;

    private double preProfit;
    private double preProfitRate;
    /**
     * Like qtyIncRate, amountsIncRate and unitPriceIncRate, this is a supplied figure. Amounts of
     * 120 against preAmounts of 100 would suggest a 20% increase, but no growth rate is checked
     * against its current and pre values.
     */
    private double profitIncRate;

    public double getProfitIncRate() {
        return profitIncRate;
    }

    public void setProfitIncRate(double profitIncRate) {
        this.profitIncRate = profitIncRate;
    }

    public double getProfitRate() {
        return profitRate;
    }

    public void setProfitRate(double profitRate) {
        this.profitRate = profitRate;
    }

    public double getPreProfit() {
        return preProfit;
    }

    public void setPreProfit(double preProfit) {
        this.preProfit = preProfit;
    }

    public double getPreProfitRate() {
        return preProfitRate;
    }

    public void setPreProfitRate(double preProfitRate) {
        this.preProfitRate = preProfitRate;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getStockQtyRate() {
        return stockQtyRate;
    }

    public void setStockQtyRate(double stockQtyRate) {
        this.stockQtyRate = stockQtyRate;
    }

    public int getStockQty() {
        return stockQty;
    }

    public void setStockQty(int stockQty) {
        this.stockQty = stockQty;
    }

    public double getPreQtyRate() {
        return preQtyRate;
    }

    public void setPreQtyRate(double preQtyRate) {
        this.preQtyRate = preQtyRate;
    }

    public double getPreAmountsRate() {
        return preAmountsRate;
    }

    public void setPreAmountsRate(double preAmountsRate) {
        this.preAmountsRate = preAmountsRate;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getPreUnitPrice() {
        return preUnitPrice;
    }

    public void setPreUnitPrice(double preUnitPrice) {
        this.preUnitPrice = preUnitPrice;
    }

    public double getUnitPriceIncRate() {
        return unitPriceIncRate;
    }

    public void setUnitPriceIncRate(double unitPriceIncRate) {
        this.unitPriceIncRate = unitPriceIncRate;
    }

    public double getPreAmounts() {
        return preAmounts;
    }

    public void setPreAmounts(double preAmounts) {
        this.preAmounts = preAmounts;
    }

    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public double getQtyRate() {
        return qtyRate;
    }

    public void setQtyRate(double qtyRate) {
        this.qtyRate = qtyRate;
    }

    public double getAmountsRate() {
        return amountsRate;
    }

    public void setAmountsRate(double amountsRate) {
        this.amountsRate = amountsRate;
    }

    public double getPreQty() {
        return preQty;
    }

    public void setPreQty(double preQty) {
        this.preQty = preQty;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public double getQtyIncRate() {
        return qtyIncRate;
    }

    public void setQtyIncRate(double qtyIncRate) {
        this.qtyIncRate = qtyIncRate;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public double getAmountsIncRate() {
        return amountsIncRate;
    }

    public void setAmountsIncRate(double amountsIncRate) {
        this.amountsIncRate = amountsIncRate;
    }
}
