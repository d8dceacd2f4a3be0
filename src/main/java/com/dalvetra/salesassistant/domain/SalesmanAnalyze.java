/*
 * Read-only salesperson analysis: two overall totals, a per-day trend list and a per-salesperson
 * ranking list. Both row types hold a quantity and two amounts, amount1 and amount2. The class
 * does no summing, so the totals are read as given and are not checked against the rows.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 业务员分析对象（saleAssiAnalysis/wxReportSalesmanSale）
 */
public class SalesmanAnalyze {

    /** 合计 */
    private double totalSale;
    /** 合计（提成） */
    private double totalSale2;
    /** 按日走势 */
    private List<DaySaleBean> daySale;
    /** 业务员排行 */
    private List<SalesmanSaleBean> salesmanSale;

    public double getTotalSale() {
        return totalSale;
    }

    public double getTotalSale2() {
        return totalSale2;
    }

    public List<DaySaleBean> getDaySale() {
        return daySale;
    }

    public List<SalesmanSaleBean> getSalesmanSale() {
        return salesmanSale;
    }

    /**
     * A day row is keyed only by its name, which holds the date; it has no id.
     */
    public static class DaySaleBean {

        /** 日期 */
        private String name;
        private int qty;
        private double amount1;
        /**
         * Second amount per row, kept beside amount1 in the same way that totalSale2 sits beside
         * totalSale.
         */
        private double amount2;

        public String getName() {
            return name;
        }

        public int getQty() {
            return qty;
        }

        public double getAmount1() {
            return amount1;
        }

        public double getAmount2() {
            return amount2;
        }
    }

    /**
     * A ranking row carries an id as well as a display name, so it can point back to one specific
     * salesperson.
     */
    public static class SalesmanSaleBean {

        private String id;
        private String name;
        private int qty;
        private double amount1;
        private double amount2;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getQty() {
            return qty;
        }

        public double getAmount1() {
            return amount1;
        }

        public double getAmount2() {
            return amount2;
        }
    }
}
