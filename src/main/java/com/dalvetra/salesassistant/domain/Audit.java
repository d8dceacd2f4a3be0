/*
 * One bill in the approval center list, with its type, id, handler, dates and approval state.
 * After construction, only billType and approveDate can be changed.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 审批中心单据对象
 */
public class Audit {

    private String billTypeName;
    private String billId;
    private String billType;
    /** 经办人 */
    private String createUserName;
    private String businessDate;
    /** 审批日期 */
    private String approveDate;
    /** 审批状态 */
    private int approveStatus;
    /** 0 流程审批，1 自由审批 */
    private int approveType;

    /**
     * The no-argument form leaves every field null or 0.
     */
    public Audit() {
    }

    /**
     * Leaves billType and approveDate null and approveType at 0, which means flow approval. No
     * setter can change approveType.
     */
    public Audit(String billTypeName, String billId, String createUserName, String businessDate, int approveStatus) {
        this.billTypeName = billTypeName;
        this.billId = billId;
        this.createUserName = createUserName;
        this.businessDate = businessDate;
        this.approveStatus = approveStatus;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillType() {
        return billType;
    }

    /**
     * A separate setter is needed because no constructor takes a bill type.
     */
    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getApproveDate() {
        return approveDate;
    }

    /**
     * No constructor sets the approval date, so it is null until this setter is called.
     */
    public void setApproveDate(String approveDate) {
        this.approveDate = approveDate;
    }

    public int getApproveStatus() {
        return approveStatus;
    }

    public int getApproveType() {
        return approveType;
    }
}
