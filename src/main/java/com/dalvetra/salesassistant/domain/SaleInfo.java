/*
 * Read-only sales detail row. A group value ties the row to a grouping, and the row also holds the
 * bill, store, product, IMEI, quantity, amount and up to two salespeople. Only getters exist.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 销售明细对象（analysis/reportSaleDetailAnalysis）
 */
public class SaleInfo {

    /** 分组值 */
    private String groupName;
    private String businessDate;
    private String billId;
    private String companyName;
    private String productFullName;
    /**
     * Per-row IMEI; it is null if it was never assigned.
     */
    private String imei;
    /**
     * Quantity and amount are doubles, so fractional values stay as they are.
     */
    private double qty;
    private double amount;
    /** 营业员1 */
    private String saleMan;
    /** 营业员2 */
    private String saleMan1;

    public String getGroupName() {
        return groupName;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getBillId() {
        return billId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public String getImei() {
        return imei;
    }

    public double getQty() {
        return qty;
    }

    public double getAmount() {
        return amount;
    }

    public String getSaleMan() {
        return saleMan;
    }

    public String getSaleMan1() {
        return saleMan1;
    }
}
