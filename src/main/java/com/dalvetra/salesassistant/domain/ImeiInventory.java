/*
 * Carries one row of an IMEI stock-age query: the two IMEI strings, product and warehouse names,
 * age counters for all warehouses and for the current one, the matching days-over values, purchase
 * dates, prices, first supplier and status. The seven-argument constructor fills the identifying
 * strings and three of the int values in one step; the rest are set afterwards through setters.
 * The no-argument constructor leaves every field for setters. No accessor derives or validates
 * anything.
 */
package com.dalvetra.salesassistant.domain;

/**
 * IMEI 周转查询对象
 */
public class ImeiInventory {

    /** IMEI */
    private String imei1;

    /** IMEI2 */
    private String imei;

    /** 名称 */
    private String productName;

    /** 仓库 */
    private String warehouseName;

    /** 总周转 */
    private int totalInventoryAge;

    /** 当前周转 */
    private int currentInventoryAge;

    /**
     * qty has no constructor parameter; it stays 0 until setQty is called.
     */
    private int qty;

    /** 所有仓库总周转超天数 */
    private int exceedStockage;

    /** 当前仓库周转超天数 */
    private int alarmStockage;

    /** 当前仓库库存采购时间 */
    private String currentWarehousePurDate;

    /** 最后一次采购日期 */
    private String lastPurchaseDate;

    /** 采购单值 */
    private Double purUnitPrice;

    /** 成本单价 */
    private Double costUnit;

    /** 商品全名 */
    private String productFullName;

    /** 首次供应商 */
    private String originSupplierName;

    /** IMEI状态 */
    private String imeiStatus;

    /**
     * Arguments are positional. imei1 comes first and imei second, so the second string lands in
     * the field documented as IMEI2; swapping them at a call site compiles without error because
     * both are String. The three ints go to totalInventoryAge, currentInventoryAge and
     * exceedStockage in that order. alarmStockage is not among them and stays 0.
     */
    public ImeiInventory(String imei1, String imei, String productName, String warehouseName, int totalInventoryAge, int currentInventoryAge, int exceedStockage) {
        this.imei1 = imei1;
        this.imei = imei;
        this.productName = productName;
        this.warehouseName = warehouseName;
        this.totalInventoryAge = totalInventoryAge;
        this.currentInventoryAge = currentInventoryAge;
        this.exceedStockage = exceedStockage;
    }

    /**
     * Leaves the ints at 0 and every String and boxed price at null.
     */
    public ImeiInventory() {
    }

    public int getAlarmStockage() {
        return alarmStockage;
    }

    public void setAlarmStockage(int alarmStockage) {
        this.alarmStockage = alarmStockage;
    }

    /**
     * Both purchase dates are plain text and are not compared with each other or parsed here.
     */
    public String getCurrentWarehousePurDate() {
        return currentWarehousePurDate;
    }

    public void setCurrentWarehousePurDate(String currentWarehousePurDate) {
        this.currentWarehousePurDate = currentWarehousePurDate;
    }

    public String getLastPurchaseDate() {
        return lastPurchaseDate;
    }

    public void setLastPurchaseDate(String lastPurchaseDate) {
        this.lastPurchaseDate = lastPurchaseDate;
    }

    public int getTotalInventoryAge() {
        return totalInventoryAge;
    }

    public void setTotalInventoryAge(int totalInventoryAge) {
        this.totalInventoryAge = totalInventoryAge;
    }

    public String getImei1() {
        return imei1;
    }

    public void setImei1(String imei1) {
        this.imei1 = imei1;
    }

    public int getCurrentInventoryAge() {
        return currentInventoryAge;
    }

    public void setCurrentInventoryAge(int currentInventoryAge) {
        this.currentInventoryAge = currentInventoryAge;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getExceedStockage() {
        return exceedStockage;
    }

    public void setExceedStockage(int exceedStockage) {
        this.exceedStockage = exceedStockage;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * purUnitPrice and costUnit are boxed Double, so an unset price reads as null rather than 0.
     * Assigning it to a double unboxes it and throws NullPointerException.
     */
    public Double getPurUnitPrice() {
        return purUnitPrice;
    }

    public void setPurUnitPrice(Double purUnitPrice) {
        this.purUnitPrice = purUnitPrice;
    }

    public Double getCostUnit() {
        return costUnit;
    }

    public void setCostUnit(Double costUnit) {
        this.costUnit = costUnit;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public String getOriginSupplierName() {
        return originSupplierName;
    }

    public void setOriginSupplierName(String originSupplierName) {
        this.originSupplierName = originSupplierName;
    }

    public String getImeiStatus() {
        return imeiStatus;
    }

    public void setImeiStatus(String imeiStatus) {
        this.imeiStatus = imeiStatus;
    }

}
