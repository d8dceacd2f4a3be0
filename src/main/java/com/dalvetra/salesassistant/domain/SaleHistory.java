/*
 * Member sale record. The constructor fixes date, store, salesperson, unit price and quantity;
 * only amount and product name can change afterwards.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 会员销售记录
 */
public class SaleHistory {

    private String businessDate;
    /** 门店 */
    private String companyName;
    private String salesName;
    private double unitPrice;
    private int qty;
    /**
     * Never derived from unitPrice and qty. It stays 0.0 until setAmounts is called, even if, for
     * example, the unit price is 10.0 and qty is 3.
     */
    private double amounts;
    /**
     * Null until setProductFullName is called, because the constructor leaves it out.
     */
    private String productFullName;

    public SaleHistory(String businessDate, String companyName, String salesName, double unitPrice, int qty) {
        this.businessDate = businessDate;
        this.companyName = companyName;
        this.salesName = salesName;
        this.unitPrice = unitPrice;
        this.qty = qty;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSalesName() {
        return salesName;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public int getQty() {
        return qty;
    }

    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }
}
