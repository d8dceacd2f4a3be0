/*
 * Holds one wholesale order row with customer, sales manager, bill id, warehouse, business date
 * and an int endTag; quantity and amount are strings, so any formatting is kept exactly as
 * supplied.
 */
package com.dalvetra.salesassistant.domain;

public class WholesaleOrder {
    private String businessDate;
    private int endTag;
    private String custName; //客户名字
    private String salesName; //销售经理
    private String billId;   // 订单号
    private String warehouseName;//仓库名
    /**
     * qty and amounts are never parsed here, so "12" and "12.0" remain different values.
     */
    private String qty;//订单数量
    private String amounts;//金额

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public int getEndTag() {
        return endTag;
    }

    public void setEndTag(int endTag) {
        this.endTag = endTag;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    /**
     * This pair is named getAmount and setAmount but backs the amounts field, so reflection over
     * fields sees amounts while JavaBean tools see a property called amount.
     */
    public String getAmount() {
        return amounts;
    }

    public void setAmount(String amount) {
        this.amounts = amount;
    }
}
