/*
 * Holds one customer revisit record as plain strings, with dates left as unparsed text. The
 * six-argument constructor fills every field except billTypeName, which only setBillTypeName sets.
 * The no-argument constructor leaves all seven null for setter-based filling.
 */
package com.dalvetra.salesassistant.domain;

public class Revisit {
    private String id;
    private String visitUserName;
    private String businessDate;
    private String visitWayName;
    private String visitDesc;
    private String custSuggest;
    /**
     * Not a constructor parameter, so it stays null on objects built with the six-argument
     * constructor until its setter runs.
     */
    private String billTypeName;

    public Revisit() {
    }

    /**
     * Arguments are all Strings taken in field order, so swapping two of them, such as visitDesc
     * and custSuggest, still compiles.
     */
    public Revisit(String id, String visitUserName, String businessDate, String visitWayName, String visitDesc, String custSuggest) {
        this.id = id;
        this.visitUserName = visitUserName;
        this.businessDate = businessDate;
        this.visitWayName = visitWayName;
        this.visitDesc = visitDesc;
        this.custSuggest = custSuggest;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVisitUserName() {
        return visitUserName;
    }

    public void setVisitUserName(String visitUserName) {
        this.visitUserName = visitUserName;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getVisitWayName() {
        return visitWayName;
    }

    public void setVisitWayName(String visitWayName) {
        this.visitWayName = visitWayName;
    }

    public String getVisitDesc() {
        return visitDesc;
    }

    public void setVisitDesc(String visitDesc) {
        this.visitDesc = visitDesc;
    }

    public String getCustSuggest() {
        return custSuggest;
    }

    public void setCustSuggest(String custSuggest) {
        this.custSuggest = custSuggest;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }
}
