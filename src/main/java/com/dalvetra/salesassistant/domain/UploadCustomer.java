/*
 * Holds one customer mapping for upload, pairing a local supplier customer id and name with a
 * third-party customer id, code and name, plus third-party province, city, area and part codes and
 * the creator's id and name. Every field is a String with a plain getter and setter, so the class
 * does no conversion, checking or defaulting, and anything unset reads back as null.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so the default one Java computes changes whenever
 * fields are added, removed or retyped, and copies serialized before such a change will fail to
 * load.
 */
public class UploadCustomer implements Serializable {

    private String bigGsdm;
    private String createrName;
    /**
     * id, supplierCustId and thirdSupplierCustId are three separate strings; nothing here links or
     * compares them, so any relation between them must be kept by callers.
     */
    private String id;
    private String supplierCustName;
    /**
     * The third-party location codes are stored as given, each on its own; no hierarchy between
     * the province, city, area and part codes is enforced.
     */
    private String thirdAreaCode;
    private String thirdCityCode;
    private String thirdPartCode;
    private String thirdProvinceCode;
    private String thirdSupplierCustCode;
    private String createrId;
    private String supplierCustId;
    private String thirdSupplierCustId;
    private String thirdSupplierCustName;


    public String getThirdCityCode() {
        return thirdCityCode;
    }

    public void setThirdCityCode(String thirdCityCode) {
        this.thirdCityCode = thirdCityCode;
    }



    public String getSupplierCustName() {
        return supplierCustName;
    }

    public void setSupplierCustName(String supplierCustName) {
        this.supplierCustName = supplierCustName;
    }

    public String getThirdSupplierCustId() {
        return thirdSupplierCustId;
    }

    public void setThirdSupplierCustId(String thirdSupplierCustId) {
        this.thirdSupplierCustId = thirdSupplierCustId;
    }

    public String getBigGsdm() {
        return bigGsdm;
    }

    public void setBigGsdm(String bigGsdm) {
        this.bigGsdm = bigGsdm;
    }

    public String getThirdAreaCode() {
        return thirdAreaCode;
    }

    public void setThirdAreaCode(String thirdAreaCode) {
        this.thirdAreaCode = thirdAreaCode;
    }

    public String getThirdPartCode() {
        return thirdPartCode;
    }

    public void setThirdPartCode(String thirdPartCode) {
        this.thirdPartCode = thirdPartCode;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getSupplierCustId() {
        return supplierCustId;
    }

    public void setSupplierCustId(String supplierCustId) {
        this.supplierCustId = supplierCustId;
    }

    public String getThirdProvinceCode() {
        return thirdProvinceCode;
    }

    public void setThirdProvinceCode(String thirdProvinceCode) {
        this.thirdProvinceCode = thirdProvinceCode;
    }

    public String getThirdSupplierCustCode() {
        return thirdSupplierCustCode;
    }

    public void setThirdSupplierCustCode(String thirdSupplierCustCode) {
        this.thirdSupplierCustCode = thirdSupplierCustCode;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThirdSupplierCustName() {
        return thirdSupplierCustName;
    }

    public void setThirdSupplierCustName(String thirdSupplierCustName) {
        this.thirdSupplierCustName = thirdSupplierCustName;
    }
}
