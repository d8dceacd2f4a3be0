/*
 * Read-only summary of one account: opening, received, paid and closing amounts, plus the account
 * and company names. The class sets none of these itself.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 账户汇总对象（bankInOut/reportAccount）
 */
public class AccountSummary {

    /** 账户名称 */
    private String accountName;
    /** 账户公司 */
    private String accountCompanyName;
    /** 期初金额 */
    private double beginAmount;
    /** 收款金额 */
    private double receiptAmount;
    /** 付款金额 */
    private double paymentAmount;
    /** 期末金额 */
    private double endAmount;

    public String getAccountName() {
        return accountName;
    }

    public String getAccountCompanyName() {
        return accountCompanyName;
    }

    /**
     * All four amounts are doubles, so comparing a computed total against one of them needs a
     * rounding tolerance.
     */
    public double getBeginAmount() {
        return beginAmount;
    }

    public double getReceiptAmount() {
        return receiptAmount;
    }

    public double getPaymentAmount() {
        return paymentAmount;
    }

    public double getEndAmount() {
        return endAmount;
    }
}
