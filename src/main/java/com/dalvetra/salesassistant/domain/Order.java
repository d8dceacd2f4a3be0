/*
 * Retail order row: bill identity and type, company, member name and phone, quantity, amount,
 * creator, creation time and points-verification flag, all read-only.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 零售订单对象（saleAssiQuery/wxReportRetailOrder）
 */
public class Order {

    private String id;
    private String billId;
    private String billType;
    private String companyId;
    /** 会员姓名 */
    private String name;
    private String mobilePhone;
    /**
     * qty is an int and amounts a double, and this class keeps no unit price, so amounts is stored
     * as given and never derived from qty.
     */
    private int qty;
    private double amounts;
    private String createrName;
    /**
     * A long number, while other dates in these classes are strings; no conversion happens here.
     */
    private long createTime;
    /** 积分验证 */
    private int scoreVerify;

    public String getId() {
        return id;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillType() {
        return billType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getName() {
        return name;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public int getQty() {
        return qty;
    }

    public double getAmounts() {
        return amounts;
    }

    public String getCreaterName() {
        return createrName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getScoreVerify() {
        return scoreVerify;
    }
}
