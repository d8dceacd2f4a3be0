/*
 * Read-only transfer-in bill: the source and target warehouses, the outgoing bill it came from,
 * the totals and the creator. It also nests a row type for the products on such a bill.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 调拨入库单对象（已收货/未收货）
 */
public class AllocInNot {

    private String billId;
    private String billType;
    private String businessDate;
    /** 调出单号 */
    private String outBillId;
    /** 调出日期 */
    private String outBusinessDate;
    /** 调出仓库 */
    private String warehouseName;
    /** 调入仓库 */
    private String toWarehouseName;
    /** 总数量 */
    private double totalQty;
    /** 总金额 */
    private double totalAmounts;
    private String createrName;

    public String getBillId() {
        return billId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getOutBillId() {
        return outBillId;
    }

    public String getOutBusinessDate() {
        return outBusinessDate;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public String getToWarehouseName() {
        return toWarehouseName;
    }

    /**
     * totalQty is a double, while each ProductDetailsBean.qty is an int.
     */
    public double getTotalQty() {
        return totalQty;
    }

    public double getTotalAmounts() {
        return totalAmounts;
    }

    public String getCreaterName() {
        return createrName;
    }

    /**
     * 调拨单商品明细（saleAssiQuery/wxReportAllocDetails）
     */
    public static class ProductDetailsBean {

        private String productFullName;
        private int qty;
        /**
         * This is the price per unit; no line total is held in the row.
         */
        private double unitPrice;
        /** 串号 */
        private List<String> imeis;

        public String getProductFullName() {
            return productFullName;
        }

        public int getQty() {
            return qty;
        }

        public double getUnitPrice() {
            return unitPrice;
        }

        /**
         * Returns the list as held, not a copy, so changes made by a caller show in this object.
         */
        public List<String> getImeis() {
            return imeis;
        }
    }
}
