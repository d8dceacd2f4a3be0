/*
 * Read-only summary of store performance: quantity, sales amount, gross profit and net profit, all
 * as doubles exposed through getters.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 门店业绩汇总（saleAssiQuery/wxReportCompanyPerformanceSummary）
 */
public class StoreAnalyzeDetail {

    /**
     * A double, so fractional totals come through without rounding.
     */
    private double qty;
    /** 销售额 */
    private double amount;
    /** 销售毛利 */
    private double saleProfit;
    /** 净利润 */
    private double netProfit;

    public double getQty() {
        return qty;
    }

    public double getAmount() {
        return amount;
    }

    public double getSaleProfit() {
        return saleProfit;
    }

    public double getNetProfit() {
        return netProfit;
    }
}
