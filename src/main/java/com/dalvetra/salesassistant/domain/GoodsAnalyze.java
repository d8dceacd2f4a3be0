/*
 * Result of a product sales analysis: one grand total, a per-day trend list and a product ranking
 * list. The nested DaySaleBean and ProductSaleBean classes describe the entries of those two
 * lists.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 商品分析对象（saleAssiAnalysis/wxReportProductSale）
 */
public class GoodsAnalyze {

    /** 合计 */
    private double totalSale;
    /** 按日走势 */
    private List<DaySaleBean> daySale;
    /** 商品排行 */
    private List<ProductSaleBean> productSale;

    public double getTotalSale() {
        return totalSale;
    }

    public List<DaySaleBean> getDaySale() {
        return daySale;
    }

    public List<ProductSaleBean> getProductSale() {
        return productSale;
    }

    public static class DaySaleBean {

        /** 日期 */
        private String name;
        private double qty;
        /**
         * qty and amount1 are doubles, so fractional values pass through unchanged; the overall
         * figure is in totalSale, not in this entry.
         */
        private double amount1;

        public String getName() {
            return name;
        }

        public double getQty() {
            return qty;
        }

        public double getAmount1() {
            return amount1;
        }
    }

    public static class ProductSaleBean {

        /**
         * Same shape as DaySaleBean, plus an id that identifies the ranked product.
         */
        private String id;
        private String name;
        private double qty;
        private double amount1;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public double getQty() {
            return qty;
        }

        public double getAmount1() {
            return amount1;
        }
    }
}
