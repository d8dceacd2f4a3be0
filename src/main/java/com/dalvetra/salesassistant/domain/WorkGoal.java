/*
 * Records a work goal and its progress, tied to a company and a sales person: target quantity,
 * completed quantity, completion and difference rates, period, target and name. It is filled
 * either by the no-arg constructor plus setters or by the eight-argument constructor, and nothing
 * computes the rates from the quantities.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so changing the field set changes the computed version
 * and older serialized goals will no longer load.
 */
public class WorkGoal implements Serializable {
    private String salesId;
    private String salesName;
    /**
     * completeRate and diffRate are stored as given; with completeQty 30 and workGoalQty 120 the
     * class does not produce 0.25, so whoever fills it must supply rates that match the
     * quantities.
     */
    private double completeQty;
    private String companyId;
    private double diffRate;
    /**
     * workGoalPeriod is a plain string, and no date parsing happens here.
     */
    private String workGoalPeriod;
    private String companyName;
    private double completeRate;
    private double workGoalQty;
    private String workGoalId;
    private String workGoalTarget;
    private String workGoalName;
    private String companyCode;

    public WorkGoal() {
    }

    /**
     * Sets eight of the thirteen fields; salesId, salesName, companyId, workGoalId and companyCode
     * stay null until their setters are called, so goals built this way carry a company name but
     * no company id or code.
     */
    public WorkGoal(double completeQty, double diffRate, String workGoalPeriod, String companyName, double completeRate, double workGoalQty, String workGoalTarget, String workGoalName) {
        this.completeQty = completeQty;
        this.diffRate = diffRate;
        this.workGoalPeriod = workGoalPeriod;
        this.companyName = companyName;
        this.completeRate = completeRate;
        this.workGoalQty = workGoalQty;
        this.workGoalTarget = workGoalTarget;
        this.workGoalName = workGoalName;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public double getCompleteQty() {
        return completeQty;
    }

    public void setCompleteQty(double completeQty) {
        this.completeQty = completeQty;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public double getDiffRate() {
        return diffRate;
    }

    public void setDiffRate(double diffRate) {
        this.diffRate = diffRate;
    }

    public String getWorkGoalPeriod() {
        return workGoalPeriod;
    }

    public void setWorkGoalPeriod(String workGoalPeriod) {
        this.workGoalPeriod = workGoalPeriod;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public double getCompleteRate() {
        return completeRate;
    }

    public void setCompleteRate(double completeRate) {
        this.completeRate = completeRate;
    }

    public double getWorkGoalQty() {
        return workGoalQty;
    }

    public void setWorkGoalQty(double workGoalQty) {
        this.workGoalQty = workGoalQty;
    }

    public String getWorkGoalId() {
        return workGoalId;
    }

    public void setWorkGoalId(String workGoalId) {
        this.workGoalId = workGoalId;
    }

    public String getWorkGoalTarget() {
        return workGoalTarget;
    }

    public void setWorkGoalTarget(String workGoalTarget) {
        this.workGoalTarget = workGoalTarget;
    }

    public String getWorkGoalName() {
        return workGoalName;
    }

    public void setWorkGoalName(String workGoalName) {
        this.workGoalName = workGoalName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }
}
