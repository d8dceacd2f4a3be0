/*
 * Holds one set of balance figures as plain doubles: net and total assets, bank and cash,
 * receivables, payables, inventory cost and total debt. Nothing is derived here, so netAsset
 * equals totalAsset minus totalDebt only if whoever fills the object makes it so.
 */
package com.dalvetra.salesassistant.domain;

public class Asset {

    //净资产
    private double netAsset;

    //总资产
    private double totalAsset;

    //银行款
    private double bank;

    //应付款
    private double payable;

    //库存成本
    private double inventoryCost;

    //总负债
    private double totalDebt;

    //应收款
    private double receivable;

    //现金
    private double cash;

    /**
     * Leaves every figure at 0.0 until the setters fill them.
     */
    public Asset() {
    }

    /**
     * Eight doubles in a row, so swapped arguments still compile. The order is net, total, bank,
     * payable, inventory cost, total debt, receivable, cash, and it differs from the order in
     * which the fields are read elsewhere.
     */
    public Asset(double netAsset, double totalAsset, double bank, double payable, double inventoryCost, double totalDebt, double receivable, double cash) {
        this.netAsset = netAsset;
        this.totalAsset = totalAsset;
        this.bank = bank;
        this.payable = payable;
        this.inventoryCost = inventoryCost;
        this.totalDebt = totalDebt;
        this.receivable = receivable;
        this.cash = cash;
    }

    public double getNetAsset() {
        return netAsset;
    }

    public void setNetAsset(double netAsset) {
        this.netAsset = netAsset;
    }

    public double getTotalAsset() {
        return totalAsset;
    }

    public void setTotalAsset(double totalAsset) {
        this.totalAsset = totalAsset;
    }

    public double getBank() {
        return bank;
    }

    public void setBank(double bank) {
        this.bank = bank;
    }

    public double getPayable() {
        return payable;
    }

    public void setPayable(double payable) {
        this.payable = payable;
    }

    public double getInventoryCost() {
        return inventoryCost;
    }

    public void setInventoryCost(double inventoryCost) {
        this.inventoryCost = inventoryCost;
    }

    public double getTotalDebt() {
        return totalDebt;
    }

    public void setTotalDebt(double totalDebt) {
        this.totalDebt = totalDebt;
    }

    public double getReceivable() {
        return receivable;
    }

    public void setReceivable(double receivable) {
        this.receivable = receivable;
    }

    public double getCash() {
        return cash;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }
}
