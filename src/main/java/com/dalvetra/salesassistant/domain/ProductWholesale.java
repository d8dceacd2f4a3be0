/*
 * Holds one product's wholesale view: ids and name, a tourist price, five tiered wholesale prices,
 * several quantities, warehouse and policy ids, a low price, a cost and an accounting amount.
 * Every field is a String, even prices and counts. Callers must parse the values and deal with
 * null or non-numeric text themselves. There is no logic: each accessor reads or writes only its
 * own field.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 商品
 */
public class ProductWholesale implements Serializable {

    private String policyProductId;
    private String productId;
    private String fullName;

    /**
     * The tourist price is text, like the tier prices below, and no conversion happens here.
     */
    private String touristPrice;
    private String remark;//说明列
    /**
     * The five tier fields follow the order values in their notes. Order 0 is wholeSalePrice1 and
     * order 4 is wholeSalePrice5, so order n maps to wholeSalePrice(n+1); for example, order 2 is
     * wholeSalePrice3.
     */
    private String wholeSalePrice1;//pricetype="L1  order = 0  批发价
    private String wholeSalePrice2;//pricetype="L2  order = 1  会员价
    private String wholeSalePrice3;//pricetype="l3  order = 2  授权价
    private String wholeSalePrice4;//pricetype="v1  order = 3  金卡会员
    private String wholeSalePrice5;//pricetype="v2  order = 4  白金卡会员


    /**
     * imeiCount, qty, poOnWayQty and sellQty are counts stored as text. A null or empty value
     * passes through unchanged.
     */
    private String imeiCount;
    private String qty;
    private String poOnWayQty;
    private String sellQty;

    private String warehouseId;
    /**
     * productInventoryQty is kept apart from qty and from amount, and this class never relates
     * them.
     */
    private String productInventoryQty;
    private String policyRtId;
    /**
     * lowPrice is text, and nothing here compares it with the tier prices or with costUnit.
     */
    private String lowPrice;
    /**
     * 成本价
     */
    private String costUnit;
    /**
     * 账务数量
     */
    private String amount;

    public String getCostUnit() {
        return costUnit;
    }

    public void setCostUnit(String costUnit) {
        this.costUnit = costUnit;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The tier accessors are not listed in tier order, so check the field name rather than the
     * position when choosing a tier.
     */
    public String getWholeSalePrice2() {
        return wholeSalePrice2;
    }

    public void setWholeSalePrice2(String wholeSalePrice2) {
        this.wholeSalePrice2 = wholeSalePrice2;
    }

    public String getWholeSalePrice1() {
        return wholeSalePrice1;
    }

    public void setWholeSalePrice1(String wholeSalePrice1) {
        this.wholeSalePrice1 = wholeSalePrice1;
    }

    public String getWholeSalePrice4() {
        return wholeSalePrice4;
    }

    public void setWholeSalePrice4(String wholeSalePrice4) {
        this.wholeSalePrice4 = wholeSalePrice4;
    }

    public String getWholeSalePrice3() {
        return wholeSalePrice3;
    }

    public void setWholeSalePrice3(String wholeSalePrice3) {
        this.wholeSalePrice3 = wholeSalePrice3;
    }

    public String getWholeSalePrice5() {
        return wholeSalePrice5;
    }

    public void setWholeSalePrice5(String wholeSalePrice5) {
        this.wholeSalePrice5 = wholeSalePrice5;
    }

    public String getPolicyProductId() {
        return policyProductId;
    }

    public void setPolicyProductId(String policyProductId) {
        this.policyProductId = policyProductId;
    }

    public String getSellQty() {
        return sellQty;
    }

    public void setSellQty(String sellQty) {
        this.sellQty = sellQty;
    }

    public String getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(String lowPrice) {
        this.lowPrice = lowPrice;
    }

    public String getPolicyRtId() {
        return policyRtId;
    }

    public void setPolicyRtId(String policyRtId) {
        this.policyRtId = policyRtId;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getProductInventoryQty() {
        return productInventoryQty;
    }

    public void setProductInventoryQty(String productInventoryQty) {
        this.productInventoryQty = productInventoryQty;
    }

    public String getTouristPrice() {
        return touristPrice;
    }

    public void setTouristPrice(String touristPrice) {
        this.touristPrice = touristPrice;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getImeiCount() {
        return imeiCount;
    }

    public void setImeiCount(String imeiCount) {
        this.imeiCount = imeiCount;
    }

    public String getPoOnWayQty() {
        return poOnWayQty;
    }

    public void setPoOnWayQty(String poOnWayQty) {
        this.poOnWayQty = poOnWayQty;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Per its field note, this is the accounting quantity. It is stored as text separately from
     * qty and productInventoryQty, and this class never reconciles them.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
