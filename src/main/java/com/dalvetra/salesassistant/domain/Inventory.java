/*
 * Summarises stock for one product: its id, full name and total quantity, an optional
 * per-warehouse breakdown held as nested WarehouseDetailsBean items, and cost figures. Both
 * constructors require product id, quantity and name. The four-argument form also attaches the
 * breakdown list, which otherwise stays null. The total qty is stored as given and is not summed
 * from the warehouse entries, so keeping the two consistent is up to the caller.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 库存查询（按商品）对象
 */
public class Inventory {

    /** 商品ID */
    private String productId;

    /** 商品片名 */
    private String productFullName;

    /** 总库存 */
    private int qty;

    /** 仓库详情 */
    private List<WarehouseDetailsBean> warehouseDetails;

    /** 总成本 */
    private String costAmount;

    /** 单值 */
    private String avgCost;

    /** 资金数 */
    private Double amounts;

    /**
     * Leaves warehouseDetails null, so code iterating getWarehouseDetails must check for null
     * first.
     */
    public Inventory(String productId, int qty, String productFullName) {
        this.productId = productId;
        this.qty = qty;
        this.productFullName = productFullName;
    }

    /**
     * Stores the list reference as passed, without copying, so later changes to that list show
     * through this object.
     */
    public Inventory(String productId, int qty, String productFullName, List<WarehouseDetailsBean> warehouseDetails) {
        this.productId = productId;
        this.qty = qty;
        this.productFullName = productFullName;
        this.warehouseDetails = warehouseDetails;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public List<WarehouseDetailsBean> getWarehouseDetails() {
        return warehouseDetails;
    }

    public void setWarehouseDetails(List<WarehouseDetailsBean> warehouseDetails) {
        this.warehouseDetails = warehouseDetails;
    }

    /**
     * costAmount and avgCost are held as text, while amounts is a boxed Double that is null until
     * set. None of the three is calculated from qty or from the others here.
     */
    public String getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(String costAmount) {
        this.costAmount = costAmount;
    }

    public String getAvgCost() {
        return avgCost;
    }

    public void setAvgCost(String avgCost) {
        this.avgCost = avgCost;
    }

    public Double getAmounts() {
        return amounts;
    }

    public void setAmounts(Double amounts) {
        this.amounts = amounts;
    }

    /**
     * Static nested, so entries can be created without an enclosing Inventory. Each pairs a
     * warehouse id and name with that warehouse's quantity, and its only constructor requires all
     * three.
     */
    public static class WarehouseDetailsBean {

        public WarehouseDetailsBean(String warehouseId, int qty, String warehouseName) {
            this.warehouseId = warehouseId;
            this.qty = qty;
            this.warehouseName = warehouseName;
        }

        private String warehouseId;
        private int qty;
        private String warehouseName;

        public String getWarehouseId() {
            return warehouseId;
        }

        public void setWarehouseId(String warehouseId) {
            this.warehouseId = warehouseId;
        }

        public int getQty() {
            return qty;
        }

        public void setQty(int qty) {
            this.qty = qty;
        }

        public String getWarehouseName() {
            return warehouseName;
        }

        public void setWarehouseName(String warehouseName) {
            this.warehouseName = warehouseName;
        }

    }

}
