/*
 * Holds one product row: pack tag, names, quantity, prices, an IMEI count and list, real inventory
 * and a product mark. The IMEI list reuses ProductDetail.ImeisBean, so the same equality rules
 * apply in both classes. The only logic here is the default returned when the mark is unset.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;
import java.util.List;

public class ProductHelp implements Serializable {

    private int mbPackTag;
    private String name;
    private String fullName;
    private int qty;
    private double unitPrice;
    private double costUnitPrice;
    private String id;
    /**
     * imeiCount is a separate int, and nothing here keeps it in step with the size of the imeis
     * list.
     */
    private int imeiCount;
    private List<ProductDetail.ImeisBean> imeis;
    private int realInventoryQty;
    /**
     * The field is boxed, so an unset mark (null) can be told apart from a mark of 0.
     */
    private Integer productMark;

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getCostUnitPrice() {
        return costUnitPrice;
    }

    public void setCostUnitPrice(double costUnitPrice) {
        this.costUnitPrice = costUnitPrice;
    }

    public int getRealInventoryQty() {
        return realInventoryQty;
    }

    public void setRealInventoryQty(int realInventoryQty) {
        this.realInventoryQty = realInventoryQty;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public int getMbPackTag() {
        return mbPackTag;
    }

    public void setMbPackTag(int mbPackTag) {
        this.mbPackTag = mbPackTag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getImeiCount() {
        return imeiCount;
    }

    public void setImeiCount(int imeiCount) {
        this.imeiCount = imeiCount;
    }

    public List<ProductDetail.ImeisBean> getImeis() {
        return imeis;
    }

    public void setImeis(List<ProductDetail.ImeisBean> imeis) {
        this.imeis = imeis;
    }

    /**
     * Returns 1 when no mark has been set, so a new object reads 1 while one set to 0 reads 0. The
     * result is never null.
     */
    public Integer getProductMark() {
        return productMark == null ? 1 : productMark;
    }

    /**
     * Takes a primitive int, so this setter cannot put null back into the field. Once any value is
     * set, the default of 1 no longer applies.
     */
    public void setProductMark(int productMark) {
        this.productMark = productMark;
    }
}
