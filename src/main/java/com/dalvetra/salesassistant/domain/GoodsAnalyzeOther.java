/*
 * One row behind the "other" bucket of a ranking, shared by products, salespeople and stores: id,
 * name, quantity and two amount columns.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 分析排行中“其他”的明细行（商品、业务员、门店）
 */
public class GoodsAnalyzeOther {

    private String id;
    private String name;
    private double qty;
    private double amount1;
    private double amount2;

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

    public double getAmount2() {
        return amount2;
    }
}
