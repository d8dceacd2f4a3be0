/*
 * Read-only warehouse stock row: warehouse id and name, an integer quantity and a money value held
 * as a double.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 仓库库存对象（saleAssiQuery/wxReportWarehouseInventory）
 */
public class WarehouseInventory {

    private String warehouseId;
    private String warehouseName;
    private int qty;
    /** 资金 */
    private double amounts;

    public String getWarehouseId() {
        return warehouseId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public int getQty() {
        return qty;
    }

    public double getAmounts() {
        return amounts;
    }
}
