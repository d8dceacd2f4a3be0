/*
 * Holds one row of a stock cost report: company, warehouse, product names, brand and category,
 * supplier, quantity, cost and stock-age values, purchase dates and up to three serial numbers.
 * Apart from qty, every value is kept as text, so costs, ages and dates must be parsed by the
 * caller. Only the implicit no-argument constructor exists, so each field is filled through its
 * setter and stays null, or 0 for qty, until then.
 */
package com.dalvetra.salesassistant.domain;

public class StoreCost {

    private String companyName;
    private String warehouseName;
    /**
     * Both a full and a short product name are kept, each set separately with no link between
     * them.
     */
    private String productFullName;
    /**
     * costAmount, costWarehouse and costWarehouseUnit are separate strings; nothing here derives
     * one from another or from qty.
     */
    private String costAmount;
    private String costWarehouse;
    private String costWarehouseUnit;
    /**
     * The warehouse-level and company-level ages, like purDate and companyPurDate below, are
     * independent fields with no ordering or consistency check between them.
     */
    private String stockAge;
    private String companyStockAge;
    private String supplierName;
    /**
     * There are exactly three serial-number slots, so a row with more has nowhere here to keep the
     * extras, and unused slots stay null.
     */
    private String imei1;
    private String imei2;
    private String imei3;
    private String productName;
    /**
     * The only numeric field, an int that defaults to 0 when never set.
     */
    private int qty;
    private String productBrandName;
    private String productCategoryName;
    private String purDate;
    private String companyPurDate;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getProductCategoryName() {
        return productCategoryName;
    }

    public void setProductCategoryName(String productCategoryName) {
        this.productCategoryName = productCategoryName;
    }

    public String getProductBrandName() {
        return productBrandName;
    }

    public void setProductBrandName(String productBrandName) {
        this.productBrandName = productBrandName;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getCompanyPurDate() {
        return companyPurDate;
    }

    public void setCompanyPurDate(String companyPurDate) {
        this.companyPurDate = companyPurDate;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getImei2() {
        return imei2;
    }

    public void setImei2(String imei2) {
        this.imei2 = imei2;
    }

    public String getImei3() {
        return imei3;
    }

    public void setImei3(String imei3) {
        this.imei3 = imei3;
    }

    public String getImei1() {
        return imei1;
    }

    public void setImei1(String imei1) {
        this.imei1 = imei1;
    }

    public int getQty() {
        return qty;
    }

    /**
     * Stores any int as given, including negative values.
     */
    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public String getPurDate() {
        return purDate;
    }

    public void setPurDate(String purDate) {
        this.purDate = purDate;
    }

    public String getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(String costAmount) {
        this.costAmount = costAmount;
    }

    public String getCostWarehouse() {
        return costWarehouse;
    }

    public void setCostWarehouse(String costWarehouse) {
        this.costWarehouse = costWarehouse;
    }

    public String getStockAge() {
        return stockAge;
    }

    public void setStockAge(String stockAge) {
        this.stockAge = stockAge;
    }

    public String getCompanyStockAge() {
        return companyStockAge;
    }

    public void setCompanyStockAge(String companyStockAge) {
        this.companyStockAge = companyStockAge;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getCostWarehouseUnit() {
        return costWarehouseUnit;
    }

    public void setCostWarehouseUnit(String costWarehouseUnit) {
        this.costWarehouseUnit = costWarehouseUnit;
    }
}
