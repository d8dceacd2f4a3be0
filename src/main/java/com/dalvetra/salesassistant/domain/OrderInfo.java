/*
 * Holds one labelled value from an order, tagged with the group it belongs to. The only
 * constructor sets fgroup, fgroupName, flabel and fvalue. fname, ftype and the int fields frow,
 * seqNo and fwrap stay null or 0 until their setters are called. No accessor checks or derives
 * anything.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 订货单信息对象
 */

public class OrderInfo {

    private String fname;
    private String fvalue;
    private String flabel;
    private String ftype;
    private int frow;
    /**
     * seqNo is not set by the constructor and defaults to 0, so entries built without setSeqNo all
     * share the same sequence number.
     */
    private int seqNo;
    private int fwrap;
    private String fgroup;
    private String fgroupName;

    /**
     * Takes group, group name, label and value in that order, which differs from the field
     * declaration order. All four are String, so a misplaced argument compiles without warning.
     */
    public OrderInfo(String fgroup, String fgroupName, String flabel, String fvalue) {
        this.fgroup = fgroup;
        this.fgroupName = fgroupName;
        this.flabel = flabel;
        this.fvalue = fvalue;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFvalue() {
        return fvalue;
    }

    public void setFvalue(String fvalue) {
        this.fvalue = fvalue;
    }

    public String getFlabel() {
        return flabel;
    }

    public void setFlabel(String flabel) {
        this.flabel = flabel;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public int getFrow() {
        return frow;
    }

    public void setFrow(int frow) {
        this.frow = frow;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public int getFwrap() {
        return fwrap;
    }

    public void setFwrap(int fwrap) {
        this.fwrap = fwrap;
    }

    public String getFgroup() {
        return fgroup;
    }

    public void setFgroup(String fgroup) {
        this.fgroup = fgroup;
    }

    public String getFgroupName() {
        return fgroupName;
    }

    public void setFgroupName(String fgroupName) {
        this.fgroupName = fgroupName;
    }

}
