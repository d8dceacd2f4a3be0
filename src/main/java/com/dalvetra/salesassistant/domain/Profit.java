/*
 * Holds profit figures as doubles: wholesale, other income, net, other outgoing, activity and
 * retail profit, plus four more categories. The two argument constructors fill the first four or
 * the first six figures. The four extra categories can only be set through their setters and
 * otherwise stay 0.0. No figure is derived from any other here, so netProfit is exactly the value
 * the caller passed in.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 毛利实体
 */

public class Profit {
    /**
     * Leaves every figure at 0.0.
     */
    public Profit() {
    }

    /**
     * In this four-value form, wsaProfit and retailProfit stay 0.0. The argument order is
     * saleProfit, otherIncomes, netProfit, otherOut, so netProfit comes third, not last.
     */
    public Profit(double saleProfit, double otherIncomes, double netProfit, double otherOut) {
        this.saleProfit = saleProfit;
        this.otherIncomes = otherIncomes;
        this.netProfit = netProfit;
        this.otherOut = otherOut;
    }

    /**
     * Adds wsaProfit and retailProfit after the first four values. For example, new Profit(10, 2,
     * 8, 4, 1, 3) sets netProfit to 8, otherOut to 4 and retailProfit to 3.
     */
    public Profit(double saleProfit, double otherIncomes, double netProfit, double otherOut, double wsaProfit, double retailProfit) {
        this.saleProfit = saleProfit;
        this.otherIncomes = otherIncomes;
        this.netProfit = netProfit;
        this.otherOut = otherOut;
        this.wsaProfit = wsaProfit;
        this.retailProfit = retailProfit;
    }

    /**
     * 批发毛利
     */
    private double saleProfit;
    private double otherIncomes;
    /**
     * 净利
     */
    private double netProfit;
    /**
     * 其他支出
     */
    private double otherOut;
    /**
     * 活动毛利
     */
    private double wsaProfit;
    /**
     * 零售毛利
     */
    private double retailProfit;


    //客户返保，
    private double custInsurRebateProfit;
    //调价毛利
    private double costAdjustProfit;
    //保险返利毛利
    private double suppInsurRebateProfit;
    //运输毛利
    private double transOutProfit;

    public double getSaleProfit() {
        return saleProfit;
    }

    public void setSaleProfit(double saleProfit) {
        this.saleProfit = saleProfit;
    }

    public double getOtherIncomes() {
        return otherIncomes;
    }

    public void setOtherIncomes(double otherIncomes) {
        this.otherIncomes = otherIncomes;
    }

    public double getNetProfit() {
        return netProfit;
    }

    public void setNetProfit(double netProfit) {
        this.netProfit = netProfit;
    }

    public double getOtherOut() {
        return otherOut;
    }

    public void setOtherOut(double otherOut) {
        this.otherOut = otherOut;
    }

    public double getWsaProfit() {
        return wsaProfit;
    }

    public void setWsaProfit(double wsaProfit) {
        this.wsaProfit = wsaProfit;
    }

    public double getRetailProfit() {
        return retailProfit;
    }

    public void setRetailProfit(double retailProfit) {
        this.retailProfit = retailProfit;
    }

    /**
     * The four categories from here on can only be set through these setters. Neither argument
     * constructor sets them, so an object built with six values still reads 0.0 for each of them.
     */
    public double getCustInsurRebateProfit() {
        return custInsurRebateProfit;
    }

    public void setCustInsurRebateProfit(double custInsurRebateProfit) {
        this.custInsurRebateProfit = custInsurRebateProfit;
    }

    public double getCostAdjustProfit() {
        return costAdjustProfit;
    }

    public void setCostAdjustProfit(double costAdjustProfit) {
        this.costAdjustProfit = costAdjustProfit;
    }

    public double getSuppInsurRebateProfit() {
        return suppInsurRebateProfit;
    }

    public void setSuppInsurRebateProfit(double suppInsurRebateProfit) {
        this.suppInsurRebateProfit = suppInsurRebateProfit;
    }

    public double getTransOutProfit() {
        return transOutProfit;
    }

    public void setTransOutProfit(double transOutProfit) {
        this.transOutProfit = transOutProfit;
    }
}
