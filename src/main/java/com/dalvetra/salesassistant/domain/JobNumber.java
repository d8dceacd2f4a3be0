/*
 * Carrier staff number record with its ids, code and name, branch, dealer code, company type,
 * company and supplier. Every field is a read-only string, and nothing in the class sets them.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 运营商工号对象（companyCC/queryGrid）
 */
public class JobNumber {

    /**
     * id and ccId are separate identifiers; this class does not relate them, so use whichever one
     * the caller's request expects.
     */
    private String id;
    private String ccId;
    /** 工号 */
    private String ccCode;
    private String ccName;
    /** 网点 */
    private String branchName;
    /** 渠道编码 */
    private String dealerCodeName;
    private String ccCompanyTypeName;
    private String companyName;
    private String supplierCustName;

    public String getId() {
        return id;
    }

    public String getCcId() {
        return ccId;
    }

    public String getCcCode() {
        return ccCode;
    }

    public String getCcName() {
        return ccName;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getDealerCodeName() {
        return dealerCodeName;
    }

    public String getCcCompanyTypeName() {
        return ccCompanyTypeName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSupplierCustName() {
        return supplierCustName;
    }
}
