/*
 * Read-only member visit entry: an id, a business date and a visit description, exposed through
 * getters only.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 会员到店记录（memberArrival/reportBillHeadList）
 */
public class VisitHistory {

    private String id;
    private String businessDate;
    /** 到店说明 */
    private String arrivalDesc;

    public String getId() {
        return id;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public String getArrivalDesc() {
        return arrivalDesc;
    }
}
