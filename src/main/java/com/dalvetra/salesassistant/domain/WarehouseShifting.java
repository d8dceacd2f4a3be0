/*
 * Holds one warehouse transfer bill: the outgoing and incoming company and warehouse, each as an
 * id and a display name, a bill id, type and business date, an int quantity, an int status and
 * three double amounts, plus further ids and a date for an outbound record. The class only stores
 * and returns these values; it computes nothing, checks nothing and keeps no link between the
 * paired id and name fields. It does not implement Serializable, so Java serialization of an
 * object that holds one would throw NotSerializableException.
 */
package com.dalvetra.salesassistant.domain;

/**
 * <pre>
 *     desc   : 仓库移位
 * </pre>
 */
public class WarehouseShifting {
    private String allocInCompanyName;
    /**
     * costAmounts, amounts and diffAmounts are three independent doubles; diffAmounts is not
     * derived here, so setting amounts to 100 and costAmounts to 80 leaves diffAmounts at 0.0
     * until it is set.
     */
    private double costAmounts;
    private String allocInCompanyId;
    private String allocOutCompanyName;
    private String allocInWarehouse;
    private String allocInWarehouseId;
    private String allocOutCompanyId;
    private String allocOutWarehouse;
    private String allocOutWarehouseId;
    /**
     * allocStatus is a raw int code whose values come from whatever produces the data; it is 0
     * when never set.
     */
    private int allocStatus;
    private String billType;
    private double amounts;
    private String billId;
    private double diffAmounts;
    /**
     * Both dates are kept as strings and never parsed, so their format and ordering are up to the
     * source.
     */
    private String businessDate;
    private int qty;
    /**
     * moveOutId, outBillId and outBusinessDate are kept apart from billId and businessDate;
     * nothing here ties or compares them, and all three start as null.
     */
    private String moveOutId;
    private String outBillId;
    private String outBusinessDate;

    public String getAllocOutWarehouseId() {
        return allocOutWarehouseId;
    }

    public void setAllocOutWarehouseId(String allocOutWarehouseId) {
        this.allocOutWarehouseId = allocOutWarehouseId;
    }

    public String getAllocInCompanyName() {
        return allocInCompanyName;
    }

    public void setAllocInCompanyName(String allocInCompanyName) {
        this.allocInCompanyName = allocInCompanyName;
    }

    public String getAllocOutCompanyName() {
        return allocOutCompanyName;
    }

    public void setAllocOutCompanyName(String allocOutCompanyName) {
        this.allocOutCompanyName = allocOutCompanyName;
    }

    public String getAllocOutWarehouse() {
        return allocOutWarehouse;
    }

    public void setAllocOutWarehouse(String allocOutWarehouse) {
        this.allocOutWarehouse = allocOutWarehouse;
    }

    public int getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(int allocStatus) {
        this.allocStatus = allocStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getAllocInWarehouseId() {
        return allocInWarehouseId;
    }

    public void setAllocInWarehouseId(String allocInWarehouseId) {
        this.allocInWarehouseId = allocInWarehouseId;
    }

    public double getDiffAmounts() {
        return diffAmounts;
    }

    public void setDiffAmounts(double diffAmounts) {
        this.diffAmounts = diffAmounts;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getOutBillId() {
        return outBillId;
    }

    public void setOutBillId(String outBillId) {
        this.outBillId = outBillId;
    }

    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public String getAllocInCompanyId() {
        return allocInCompanyId;
    }

    public void setAllocInCompanyId(String allocInCompanyId) {
        this.allocInCompanyId = allocInCompanyId;
    }

    public String getOutBusinessDate() {
        return outBusinessDate;
    }

    public void setOutBusinessDate(String outBusinessDate) {
        this.outBusinessDate = outBusinessDate;
    }

    public String getAllocOutCompanyId() {
        return allocOutCompanyId;
    }

    public void setAllocOutCompanyId(String allocOutCompanyId) {
        this.allocOutCompanyId = allocOutCompanyId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getAllocInWarehouse() {
        return allocInWarehouse;
    }

    public void setAllocInWarehouse(String allocInWarehouse) {
        this.allocInWarehouse = allocInWarehouse;
    }

    public double getCostAmounts() {
        return costAmounts;
    }

    public void setCostAmounts(double costAmounts) {
        this.costAmounts = costAmounts;
    }

    public String getMoveOutId() {
        return moveOutId;
    }

    public void setMoveOutId(String moveOutId) {
        this.moveOutId = moveOutId;
    }
}
