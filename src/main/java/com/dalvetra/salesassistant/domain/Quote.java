/*
 * Holds one quote row as a mutable bean, with the nested GradeRateCommsBean type for entries of
 * its gradeRateComms list. Its accessors read or write fields directly and validate nothing. Three
 * price fields use boxed Double so they can be null; the other numbers are primitives that default
 * to zero. Commission data is spread over several parallel forms: the fixed and rate pairs, three
 * numbered segment price/comms pairs, and the graded list. The class neither picks among these
 * forms nor keeps them consistent.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

public class Quote {

    private String companyId;
    private String companyName;
    /**
     * costUnitPrice, lowPrice and retailsPrice are boxed Double, so null marks an absent value.
     * Assigning a getter result to a primitive, as in double c = quote.getCostUnitPrice(), throws
     * NullPointerException when the value is null.
     */
    private Double costUnitPrice;
    private Double lowPrice;
    private Double retailsPrice;
    private String productFullName;
    private String gradeRateCommsId;
    private String gradeRateCommsName;
    /**
     * The list is kept by reference: getGradeRateComms returns the same List object that was
     * passed to setGradeRateComms, so a change made through either reference shows through the
     * other. The field is null until it is set.
     */
    private List<GradeRateCommsBean> gradeRateComms;

    /**
     * segmentPrice1 to segmentPrice3 and segmentComms1 to segmentComms3 form three numbered
     * price/comms pairs in separate fields. Nothing here orders the prices or checks that a comms
     * value goes with its price.
     */
    private double segmentPrice1;
    private double segmentComms1;
    private double segmentPrice2;
    private double segmentComms2;
    private double segmentPrice3;
    private double segmentComms3;
    /**
     * salePrice is a primitive double, unlike the three boxed prices above, so an unset value
     * reads as 0.0 rather than null.
     */
    private double salePrice;
    private String businessDate;
    /**
     * fixCommsType and sumTag are raw ints with no interpretation here; both default to 0.
     */
    private int fixCommsType;
    private int sumTag;
    /**
     * fixedCommsDown/fixedComms and rateCommsDown/rateComms are two independent pairs. Setting one
     * member of a pair leaves the other unchanged, and nothing checks that the Down value is the
     * smaller.
     */
    private double fixedCommsDown;
    private double fixedComms;
    private double rateCommsDown;
    private double rateComms;
    private String productId;
    private String policyName;
    private String policyId;

    public int getSumTag() {
        return sumTag;
    }

    public void setSumTag(int sumTag) {
        this.sumTag = sumTag;
    }

    public double getFixedCommsDown() {
        return fixedCommsDown;
    }

    public void setFixedCommsDown(double fixedCommsDown) {
        this.fixedCommsDown = fixedCommsDown;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public double getFixedComms() {
        return fixedComms;
    }

    public void setFixedComms(double fixedComms) {
        this.fixedComms = fixedComms;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public Double getCostUnitPrice() {
        return costUnitPrice;
    }

    public void setCostUnitPrice(Double costUnitPrice) {
        this.costUnitPrice = costUnitPrice;
    }

    public Double getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(Double lowPrice) {
        this.lowPrice = lowPrice;
    }

    public Double getRetailsPrice() {
        return retailsPrice;
    }

    public void setRetailsPrice(Double retailsPrice) {
        this.retailsPrice = retailsPrice;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }


    public double getRateComms() {
        return rateComms;
    }

    public void setRateComms(double rateComms) {
        this.rateComms = rateComms;
    }

    public List<GradeRateCommsBean> getGradeRateComms() {
        return gradeRateComms;
    }

    public void setGradeRateComms(List<GradeRateCommsBean> gradeRateComms) {
        this.gradeRateComms = gradeRateComms;
    }

    public double getSegmentPrice1() {
        return segmentPrice1;
    }

    public void setSegmentPrice1(double segmentPrice1) {
        this.segmentPrice1 = segmentPrice1;
    }

    public double getSegmentComms1() {
        return segmentComms1;
    }

    public void setSegmentComms1(double segmentComms1) {
        this.segmentComms1 = segmentComms1;
    }

    public double getSegmentPrice2() {
        return segmentPrice2;
    }

    public void setSegmentPrice2(double segmentPrice2) {
        this.segmentPrice2 = segmentPrice2;
    }

    public double getSegmentComms2() {
        return segmentComms2;
    }

    public void setSegmentComms2(double segmentComms2) {
        this.segmentComms2 = segmentComms2;
    }

    public double getSegmentPrice3() {
        return segmentPrice3;
    }

    public void setSegmentPrice3(double segmentPrice3) {
        this.segmentPrice3 = segmentPrice3;
    }

    public double getSegmentComms3() {
        return segmentComms3;
    }

    public void setSegmentComms3(double segmentComms3) {
        this.segmentComms3 = segmentComms3;
    }

    public int getFixCommsType() {
        return fixCommsType;
    }

    public void setFixCommsType(int fixCommsType) {
        this.fixCommsType = fixCommsType;
    }

    public double getRateCommsDown() {
        return rateCommsDown;
    }

    public void setRateCommsDown(double rateCommsDown) {
        this.rateCommsDown = rateCommsDown;
    }

    /**
     * Holds one entry of a Quote's gradeRateComms list: an id plus four doubles, each read and
     * written directly. Being a static nested class, it can be created without an enclosing Quote
     * instance.
     */
    public static class GradeRateCommsBean {
        /**
         * amounts : 30
         * rate : 0.9
         * segmentUp : 0
         * segmentDown : 0
         */

        private String id;
        /**
         * amounts, rate, segmentUp and segmentDown default to 0.0 when unset. No check keeps
         * segmentDown at or below segmentUp.
         */
        private double amounts;
        private double rate;
        private double segmentUp;
        private double segmentDown;

        public double getAmounts() {
            return amounts;
        }

        public void setAmounts(double amounts) {
            this.amounts = amounts;
        }

        public double getRate() {
            return rate;
        }

        public void setRate(double rate) {
            this.rate = rate;
        }

        public double getSegmentUp() {
            return segmentUp;
        }

        public void setSegmentUp(double segmentUp) {
            this.segmentUp = segmentUp;
        }

        public double getSegmentDown() {
            return segmentDown;
        }

        public void setSegmentDown(double segmentDown) {
            this.segmentDown = segmentDown;
        }

        /**
         * id is the only non-numeric field of this bean and stays null until set.
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
