/*
 * Full member details from a registration bill head: card, grade and points, personal data,
 * contacts, address, hobbies, labels, preferred handset tiers and brands, and the registration
 * date, salesperson and company. Every field is read-only, and nothing here sets them.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 会员详细信息（common/getBill 会员登记单头）
 */
public class MemberInfo {

    private String id;
    private String cardNo;
    /** 会员等级 */
    private String gradeName;
    /**
     * Points are strings, so parse them before use.
     */
    private String currentPoints;
    private String totalPoints;
    /**
     * An Integer rather than an int, so an absent value is null instead of 0; unboxing it into an
     * int without a null check throws NullPointerException.
     */
    private Integer sex;
    private String birthday;
    private String weixin;
    private String qq;
    private String email;
    private String cardTypeName;
    private String idcard;
    private String address;
    /** 爱好 */
    private String hobbits;
    private String remark;
    private String labelNames;
    /** 机型档次 */
    private String mobileLevelIds;
    private String mobileLevelNames;
    private String brandIds;
    private String brandNames;
    /** 登记日期 */
    private String businessDate;
    private String salesName;
    private String companyName;

    public String getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getCurrentPoints() {
        return currentPoints;
    }

    public String getTotalPoints() {
        return totalPoints;
    }

    public Integer getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getWeixin() {
        return weixin;
    }

    public String getQq() {
        return qq;
    }

    public String getEmail() {
        return email;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public String getIdcard() {
        return idcard;
    }

    public String getAddress() {
        return address;
    }

    public String getHobbits() {
        return hobbits;
    }

    public String getRemark() {
        return remark;
    }

    public String getLabelNames() {
        return labelNames;
    }

    public String getMobileLevelIds() {
        return mobileLevelIds;
    }

    public String getMobileLevelNames() {
        return mobileLevelNames;
    }

    public String getBrandIds() {
        return brandIds;
    }

    public String getBrandNames() {
        return brandNames;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getSalesName() {
        return salesName;
    }

    public String getCompanyName() {
        return companyName;
    }
}
