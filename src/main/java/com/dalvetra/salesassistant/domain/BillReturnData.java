/*
 * Result of saving a bill: a head holding the bill's id and type, its approval flow name and its
 * approval status.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 单据保存返回对象
 */
public class BillReturnData {

    /**
     * Nothing here sets head, so it is null unless filled by reflection.
     */
    private HeadBean head;

    public HeadBean getHead() {
        return head;
    }

    /**
     * Static nested class, so it can be created without a BillReturnData instance.
     */
    public static class HeadBean {

        private String billId;
        private String billType;
        /** 审批流程名称 */
        private String flowName;
        /** 审批状态 */
        private int auditStatus;

        public String getBillId() {
            return billId;
        }

        public String getBillType() {
            return billType;
        }

        public String getFlowName() {
            return flowName;
        }

        public int getAuditStatus() {
            return auditStatus;
        }
    }
}
