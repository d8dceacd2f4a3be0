/*
 * Event carrying the approver picked in a free-approval flow, with the id and name both set once
 * in the constructor.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 自由审批选择审批人事件
 */
public class FreeAudit {

    /** 审批人ID */
    private String auditId;
    /** 审批人姓名 */
    private String auditName;

    public FreeAudit(String auditId, String auditName) {
        this.auditId = auditId;
        this.auditName = auditName;
    }

    public String getAuditId() {
        return auditId;
    }

    public String getAuditName() {
        return auditName;
    }
}
