/*
 * Member record as shown in member search results: identity and registration bill, contact
 * numbers, sex, birthday, ID and card data, points, labels, the guide, and the VIP and
 * points-verification flags. It is Serializable and read-only, so it can be passed between screens
 * unchanged.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 会员对象（saleAssiQuery/wxReportMember）
 */
public class Member implements Serializable {

    private String id;
    private String memberId;
    /** 会员登记单号 */
    private String billId;
    private String memberName;
    private String mobilePhone;
    /** 电话 */
    private String phone;
    /** 1 男，0 女 */
    private int sex;
    private String birthday;
    /** 证件号 */
    private String idcard;
    /** 卡号 */
    private String cardNo;
    private String cardTypeId;
    private String cardTypeName;
    /** 当前积分 */
    private String currentPoints;
    /** 累计积分 */
    private String totalPoints;
    /**
     * Labels are held as one id string and one name string; this class does not split them.
     */
    private String labelIds;
    private String labelNames;
    /** 导购 */
    private String guiderName;
    private String guiderPhone;
    /** 是否为vip */
    private String vipflag;
    /** 积分验证 */
    private int scoreVerify;

    public String getId() {
        return id;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getBillId() {
        return billId;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getPhone() {
        return phone;
    }

    public int getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public String getCurrentPoints() {
        return currentPoints;
    }

    public String getTotalPoints() {
        return totalPoints;
    }

    public String getLabelIds() {
        return labelIds;
    }

    public String getLabelNames() {
        return labelNames;
    }

    public String getGuiderName() {
        return guiderName;
    }

    public String getGuiderPhone() {
        return guiderPhone;
    }

    public String getVipflag() {
        return vipflag;
    }

    public int getScoreVerify() {
        return scoreVerify;
    }
}
