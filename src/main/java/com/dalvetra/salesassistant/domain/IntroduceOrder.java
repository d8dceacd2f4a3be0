/*
 * Summary row of a transfer order: bill number, business date, source and target warehouses,
 * remark and audit status. All fields are read-only, and auditStatus reads 0 when never filled.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 调拨订单对象（allocOrder/queryAllocOrder）
 */
public class IntroduceOrder {

    /** 移库单号 */
    private String billId;
    private String businessDate;
    /** 出库仓库 */
    private String warehouseName;
    /** 入库仓库 */
    private String toWarehouseName;
    private String remark;
    /** 审核状态 */
    private int auditStatus;

    public String getBillId() {
        return billId;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public String getToWarehouseName() {
        return toWarehouseName;
    }

    public String getRemark() {
        return remark;
    }

    public int getAuditStatus() {
        return auditStatus;
    }
}
