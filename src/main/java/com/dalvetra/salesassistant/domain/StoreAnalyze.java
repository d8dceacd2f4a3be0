/*
 * Read-only store analysis: one total, a per-day trend list and a per-store ranking list, each row
 * holding a quantity and one amount. Unlike the salesperson analysis, it has no second amount or
 * second total.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 门店分析对象（saleAssiAnalysis/wxReportCompanySale）
 */
public class StoreAnalyze {

    /** 合计 */
    private double totalSale;
    /** 按日走势 */
    private List<DaySaleBean> daySale;
    /** 门店排行 */
    private List<CompanySaleBean> companySale;

    public double getTotalSale() {
        return totalSale;
    }

    public List<DaySaleBean> getDaySale() {
        return daySale;
    }

    public List<CompanySaleBean> getCompanySale() {
        return companySale;
    }

    /**
     * A separate class from SalesmanAnalyze.DaySaleBean even though the name is the same, and it
     * has no amount2.
     */
    public static class DaySaleBean {

        /** 日期 */
        private String name;
        private int qty;
        private double amount1;

        public String getName() {
            return name;
        }

        public int getQty() {
            return qty;
        }

        public double getAmount1() {
            return amount1;
        }
    }

    /**
     * Store ranking row. The id identifies the store, and name is what gets displayed.
     */
    public static class CompanySaleBean {

        private String id;
        private String name;
        private int qty;
        private double amount1;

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
    }
}
