/*
 * Read-only purchase detail row: a product, its quantity and unit price, supplier, warehouse,
 * bill, date and salesperson. Only getters exist, so fields that are never assigned read as null
 * or 0.0.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 采购明细对象（purchase/reportPurchaseDetail）
 */
public class PurchaseDetail {

    private String productFullName;
    /**
     * Quantity and unit price are doubles, so fractional values pass through unchanged. The class
     * stores no line total.
     */
    private double qty;
    private double unitPrice;
    /** 供应商 */
    private String supplierName;
    private String warehouseName;
    private String billId;
    private String businessDate;
    private String salesName;

    public String getProductFullName() {
        return productFullName;
    }

    public double getQty() {
        return qty;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public String getBillId() {
        return billId;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getSalesName() {
        return salesName;
    }
}
