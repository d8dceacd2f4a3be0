/*
 * Holds one approval step of a bill: the flow and node it belongs to, who approved it and when,
 * the result, an approved flag and the suggest text. Several values come in singular and plural
 * pairs (approveUserId/approveUserIds, approveUserName/approveUserNames) plus roleIds and
 * roleNames. All of these are single Strings, so any multi-value list is kept in whatever string
 * form the source supplies. The class only stores values and checks nothing.
 */
package com.dalvetra.salesassistant.domain;

public class AuditHistory {

    private String billType;
    /**
     * approveTime is a boxed Long, so it stays null when no time was supplied, whereas the int
     * fields result and approved default to 0.
     */
    private Long approveTime;
    private String approveUserId;
    private int result;
    private String nodeId;
    /**
     * The singular and plural name fields are independent; neither is derived from or kept in step
     * with the other.
     */
    private String approveUserName;
    private String approveUserNames;
    private int approved;
    private String roleIds;
    private String roleNames;
    private String flowName;
    private String flowId;
    private String approveUserIds;
    private String billId;
    private String nodeName;
    private String suggest;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getApproveUserId() {
        return approveUserId;
    }

    public void setApproveUserId(String approveUserId) {
        this.approveUserId = approveUserId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getApproveUserName() {
        return approveUserName;
    }

    public void setApproveUserName(String approveUserName) {
        this.approveUserName = approveUserName;
    }

    public int getApproved() {
        return approved;
    }

    public void setApproved(int approved) {
        this.approved = approved;
    }

    public String getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(String roleIds) {
        this.roleIds = roleIds;
    }

    public String getApproveUserNames() {
        return approveUserNames;
    }

    public void setApproveUserNames(String approveUserNames) {
        this.approveUserNames = approveUserNames;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getApproveUserIds() {
        return approveUserIds;
    }

    public void setApproveUserIds(String approveUserIds) {
        this.approveUserIds = approveUserIds;
    }

    public Long getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Long approveTime) {
        this.approveTime = approveTime;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(String roleNames) {
        this.roleNames = roleNames;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
