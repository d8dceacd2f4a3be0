/*
 * Holds one row of profit statistics as a mutable bean. Its accessors read and write fields
 * directly, with no computation. The Gson annotation lets the single Java field productFullName
 * take its value from any of several JSON keys, so responses that name their text column
 * differently all fill the same field. Numbers are primitive doubles, so a key missing from the
 * JSON leaves 0.0, which cannot be told apart from a real zero.
 */
package com.dalvetra.salesassistant.domain;

import com.google.gson.annotations.SerializedName;

public class ProfitInfo {
    /**
     * amount and costAmount are stored independently. profit is not derived from them: amount 100
     * and costAmount 80 leave profit at whatever was set.
     */
    private double amount;
    /**
     * amountRate and the other rate fields hold whatever number was supplied. Nothing here fixes
     * whether they are fractions or percentages or limits their range.
     */
    private double amountRate;
    private double costAmount;
    private String productId;
    /**
     * When reading JSON, Gson accepts "productFullName" or any alternate key listed here. If a
     * payload carries more than one of these keys, the one processed last wins and the others are
     * dropped. When writing JSON, Gson always emits the key "productFullName".
     */
    @SerializedName(value = "productFullName", alternate = {"companyName", "fullCategoryName", "brandName", "productName", "salesName", "billId"})
    private String productFullName;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * These fields are declared after the first accessors, which has no effect on behavior: Java
     * fields are visible to every method of the class whatever their order, and none has an
     * initializer.
     */
    private double unitProfit;
    /**
     * The mom and yoy fields form two parallel sets: unit profit, unit profit rate, quantity rate
     * and profit rate. Each is set on its own, and none is computed from unitProfit, qty or
     * profit.
     */
    private double momUnitProfit;
    private double momUnitProfitRate;
    private double momQtyRate;
    private double momProfitRate;
    private double profit;
    private double yoyUnitProfit;
    private double yoyUnitProfitRate;
    private double yoyQtyRate;
    private double yoyProfitRate;
    private double profitRate;
    private double rate;
    /**
     * qty is a double, so a missing value reads as 0.0. A caller that divides profit by qty gets
     * Infinity or NaN rather than an exception and must handle that case itself.
     */
    private double qty;
    private double unitCost;
    /**
     * companyCode, categoryCode, brandId and salesId are plain strings that stay null when absent.
     * Unlike productFullName, they have no alternate JSON key names.
     */
    private String companyCode;
    private String categoryCode;
    private String brandId;
    private String salesId;

    public double getYoyUnitProfitRate() {
        return yoyUnitProfitRate;
    }

    public void setYoyUnitProfitRate(double yoyUnitProfitRate) {
        this.yoyUnitProfitRate = yoyUnitProfitRate;
    }

    public double getMomQtyRate() {
        return momQtyRate;
    }

    public void setMomQtyRate(double momQtyRate) {
        this.momQtyRate = momQtyRate;
    }

    public double getYoyUnitProfit() {
        return yoyUnitProfit;
    }

    public void setYoyUnitProfit(double yoyUnitProfit) {
        this.yoyUnitProfit = yoyUnitProfit;
    }

    public double getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(double amountRate) {
        this.amountRate = amountRate;
    }

    public double getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(double costAmount) {
        this.costAmount = costAmount;
    }

    public double getYoyProfitRate() {
        return yoyProfitRate;
    }

    public void setYoyProfitRate(double yoyProfitRate) {
        this.yoyProfitRate = yoyProfitRate;
    }

    public double getProfitRate() {
        return profitRate;
    }

    public void setProfitRate(double profitRate) {
        this.profitRate = profitRate;
    }

    public double getUnitProfit() {
        return unitProfit;
    }

    public void setUnitProfit(double unitProfit) {
        this.unitProfit = unitProfit;
    }

    public double getMomUnitProfit() {
        return momUnitProfit;
    }

    public void setMomUnitProfit(double momUnitProfit) {
        this.momUnitProfit = momUnitProfit;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(double unitCost) {
        this.unitCost = unitCost;
    }

    public double getYoyQtyRate() {
        return yoyQtyRate;
    }

    public void setYoyQtyRate(double yoyQtyRate) {
        this.yoyQtyRate = yoyQtyRate;
    }

    public String getProductFullName() {

        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public double getMomUnitProfitRate() {
        return momUnitProfitRate;
    }

    public void setMomUnitProfitRate(double momUnitProfitRate) {
        this.momUnitProfitRate = momUnitProfitRate;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getMomProfitRate() {
        return momProfitRate;
    }

    public void setMomProfitRate(double momProfitRate) {
        this.momProfitRate = momProfitRate;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }


}
