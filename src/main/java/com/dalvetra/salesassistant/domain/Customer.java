/*
 * Describes a trading partner for customer lists: identity and grade, credit figures, the
 * invoicing flag, the assigned salesperson, a contact person and a province/city/area address.
 * Most fields are read-only. The receivable, balance and available figures and the selected flag
 * also have setters, so a screen can refresh amounts or mark entries in a multi-select list
 * without replacing the object. It is Serializable so it can be handed between screens.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * 往来单位对象（custSupplier/queryGrid）
 */
public class Customer implements Serializable {

    private String id;
    private String name;
    /** 助记码 */
    private String helpCode;
    /** 客户等级 */
    private String custGrade;
    /** 信用额度 */
    private String custCredit;
    /** 账期 */
    private String custAccountPeriod;
    /** 应收金额 */
    private String receivableAmounts;
    /** 余额 */
    private String balanceAmounts;
    /** 可用额度 */
    private String availableAmount;
    /** 是否需要开票 */
    private int isNeedInvioces;
    private String salesId;
    private String salesName;
    /** 联系人 */
    private String manager;
    private String contactPhone;
    /**
     * Each address level keeps a code and a display name as independent fields, so changing one
     * never updates the other.
     */
    private String provinceCode;
    private String provinceName;
    private String cityCode;
    private String cityName;
    private String areaCode;
    private String areaName;
    private String address;
    /** 多选时是否选中 */
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHelpCode() {
        return helpCode;
    }

    public String getCustGrade() {
        return custGrade;
    }

    public String getCustCredit() {
        return custCredit;
    }

    public String getCustAccountPeriod() {
        return custAccountPeriod;
    }

    public String getReceivableAmounts() {
        return receivableAmounts;
    }

    public void setReceivableAmounts(String receivableAmounts) {
        this.receivableAmounts = receivableAmounts;
    }

    public String getBalanceAmounts() {
        return balanceAmounts;
    }

    public void setBalanceAmounts(String balanceAmounts) {
        this.balanceAmounts = balanceAmounts;
    }

    public String getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(String availableAmount) {
        this.availableAmount = availableAmount;
    }

    public int getIsNeedInvioces() {
        return isNeedInvioces;
    }

    public String getSalesId() {
        return salesId;
    }

    public String getSalesName() {
        return salesName;
    }

    public String getManager() {
        return manager;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
