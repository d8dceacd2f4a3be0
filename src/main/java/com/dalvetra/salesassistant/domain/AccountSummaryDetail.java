/*
 * Read-only line of an account statement: the company and bill that produced it, the business
 * date, incoming and outgoing amounts, and a summary text.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 账户明细对象（bankInOut/reportAccountDetail）
 */
public class AccountSummaryDetail {

    private String companyName;
    private String billTypeName;
    private String billId;
    private String businessDate;
    /** 收入金额 */
    private double inAmount;
    /** 支出金额 */
    private double outAmount;
    /** 摘要 */
    private String summary;

    public String getCompanyName() {
        return companyName;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public String getBillId() {
        return billId;
    }

    /**
     * The date is kept as a string in whatever format arrives; it is never parsed here.
     */
    public String getBusinessDate() {
        return businessDate;
    }

    /**
     * Money in and money out are two separate fields rather than one signed amount.
     */
    public double getInAmount() {
        return inAmount;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public String getSummary() {
        return summary;
    }
}
