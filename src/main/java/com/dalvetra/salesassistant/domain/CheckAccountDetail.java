/*
 * Holds one line of a receivable/payable reconciliation statement: the bill it comes from, the
 * counterparty and salesperson, an optional product line with quantity and unit price, the four
 * movement amounts and the running balance. Every field is read-only through its getter, and
 * nothing in the class assigns them.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 往来对账明细对象（payable/reportCheckAccountDetail）
 */
public class CheckAccountDetail {

    private String businessDate;
    private String billId;
    private String billTypeName;
    private String companyName;
    /** 业务员 */
    private String saleName;
    /** 0 不显示商品 */
    private int productTag;
    private String productFullName;
    /**
     * Quantity is an int while price and amounts are doubles, and no line total is stored, so a
     * line of 3 at 19.9 yields 59.7 only if the caller multiplies.
     */
    private int qty;
    private double unitPrice;
    /** 应收增加 */
    private double receivableIncrease;
    /** 应收减少 */
    private double receivableReduce;
    /** 应付增加 */
    private double payableIncrease;
    /** 应付减少 */
    private double payableReduce;
    /** 余额 */
    private double balance;

    public String getBusinessDate() {
        return businessDate;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSaleName() {
        return saleName;
    }

    /**
     * Returns 0 when the tag was never filled, which is the same value as the hide-products
     * marker.
     */
    public int getProductTag() {
        return productTag;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public int getQty() {
        return qty;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public double getReceivableIncrease() {
        return receivableIncrease;
    }

    public double getReceivableReduce() {
        return receivableReduce;
    }

    public double getPayableIncrease() {
        return payableIncrease;
    }

    public double getPayableReduce() {
        return payableReduce;
    }

    public double getBalance() {
        return balance;
    }
}
