/*
 * Holds one aggregate row as a mutable bean with a string id, one text field and five doubles,
 * each reached through a plain get/set pair. Gson can fill the text field from many alternate JSON
 * keys.
 */
package com.dalvetra.salesassistant.domain;

import com.google.gson.annotations.SerializedName;

/**
 * 文件名：RegionalInfo
 * 实体类
 */
public class RegionalInfo {
    private String id;
    /**
     * salesAmounts, profit, purAmounts, salesQty and costAmounts default to 0.0. profit is stored
     * as given and not derived from salesAmounts and costAmounts.
     */
    private double salesAmounts;
    private double profit;
    private double purAmounts;
    /**
     * Gson fills this field from "productFullName" or whichever listed alternate key the JSON has.
     * Because businessDate is among them, the field can hold a date string rather than a name. If
     * several of these keys appear, the last one processed wins. When writing JSON, the key is
     * always "productFullName".
     */
    @SerializedName(value = "productFullName", alternate = {"companyName", "productCategoryName", "productBrandName", "productName", "warehouseName", "supplierName", "custName", "salesName", "businessDate", "topLevelCategoryName", "channelAreaName"})
    private String productFullName;
    private double salesQty;
    private double costAmounts;

    public double getPurAmounts() {
        return purAmounts;
    }

    public void setPurAmounts(double purAmounts) {
        this.purAmounts = purAmounts;
    }

    public double getCostAmounts() {
        return costAmounts;
    }

    public void setCostAmounts(double costAmounts) {
        this.costAmounts = costAmounts;
    }

    public double getSalesQty() {
        return salesQty;
    }

    public void setSalesQty(double salesQty) {
        this.salesQty = salesQty;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public double getSalesAmounts() {
        return salesAmounts;
    }

    public void setSalesAmounts(double salesAmounts) {
        this.salesAmounts = salesAmounts;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

}
