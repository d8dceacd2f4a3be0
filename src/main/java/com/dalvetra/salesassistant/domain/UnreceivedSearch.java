/*
 * Holds one result of the unreceived-payment search: a customer, the responsible sales person and
 * manager, a contact phone and two double amounts, all set and read through plain accessors with
 * no computation between them.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * <pre>
 *   未收款搜索
 * </pre>
 */
public class UnreceivedSearch implements Serializable {
    /**
     * amounts and unSettleAmounts are independent doubles; neither is derived from the other here,
     * and both stay 0.0 until set.
     */
    private double amounts;
    private String custId;
    private String custName;
    private String manager;
    private String salesId;
    private String salesName;
    private double unSettleAmounts;

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public double getAmounts() {
        return amounts;
    }

    public void setAmounts(double amounts) {
        this.amounts = amounts;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    /**
     * Declared after its accessors, which Java allows; it is an ordinary instance field like the
     * others and starts as null.
     */
    private String contactPhone;

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public double getUnSettleAmounts() {
        return unSettleAmounts;
    }

    public void setUnSettleAmounts(double unSettleAmounts) {
        this.unSettleAmounts = unSettleAmounts;
    }
}
