/*
 * Carries one approval action: a tag choosing flow or free approval, an opinion, and optionally a
 * chosen auditor.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 审批事件对象
 * auditTag：0 流程审批（带审批意见），1 自由审批（转交给选中的审批人）
 */
public class AuditCenter {

    private int auditTag;
    /** 审批意见 */
    private String opinion;
    /** 审批人ID */
    private String auditorId;
    /** 审批人姓名 */
    private String auditorName;

    /**
     * Leaves auditorId and auditorName null.
     */
    public AuditCenter(int auditTag, String opinion) {
        this.auditTag = auditTag;
        this.opinion = opinion;
    }

    /**
     * The caller chooses the tag here; auditorName stays null.
     */
    public AuditCenter(int auditTag, String opinion, String auditorId) {
        this.auditTag = auditTag;
        this.opinion = opinion;
        this.auditorId = auditorId;
    }

    /**
     * 自由审批选择的审批人
     */
    public AuditCenter(String opinion, String auditorId, String auditorName) {
        // This form fixes the tag to 1, so it always means free approval with a named auditor.
        this.auditTag = 1;
        this.opinion = opinion;
        this.auditorId = auditorId;
        this.auditorName = auditorName;
    }

    public int getAuditTag() {
        return auditTag;
    }

    public String getOpinion() {
        return opinion;
    }

    public String getAuditorId() {
        return auditorId;
    }
}
