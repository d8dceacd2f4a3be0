/*
 * One deposit bill as listed for import: bill identity and type, deduction status, company, member
 * contact, product, usable amount, creator, creation time, remark and source. Only the checked
 * flag can change after creation, through its setter, so a list can track which deposits the user
 * has picked.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 定金单对象
 */
public class DownPayment {

    private String id;
    private String billId;
    private String billType;
    /** 冲减状态 */
    private int billStatus;
    private String companyName;
    /** 会员姓名 */
    private String name;
    private String mobilePhone;
    private String productFullName;
    /** 可用金额 */
    private double avlAmount;
    private String createrName;
    /**
     * Stored as a long number rather than a formatted string; this class does no conversion.
     */
    private long createTime;
    private String remark;
    /** 单据来源 */
    private String platForm;
    /** 导入时是否选中 */
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillType() {
        return billType;
    }

    /**
     * Reads 0 when the status was never filled.
     */
    public int getBillStatus() {
        return billStatus;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getName() {
        return name;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public double getAvlAmount() {
        return avlAmount;
    }

    public String getCreaterName() {
        return createrName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getPlatForm() {
        return platForm;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
