/*
 * Holds one row of profit data as a mutable bean. Each private field is reached through a get/set
 * pair that reads or writes it directly. No method computes anything: profit, cost, day counts and
 * names are kept exactly as set, so the class keeps no link between related values. The only
 * accessor with logic is getImei, which turns a stored null into an empty string. A new instance
 * starts with null strings and zero numbers, and nothing is checked when values are set.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 文件名：ProfitDetail
 * 实体类
 */
public class ProfitDetail {
    /**
     * businessDate is a String, so no date parsing or format check happens here. Comparing two of
     * these compares text, which matches calendar order only when both strings use the same
     * fixed-width layout.
     */
    private String businessDate;
    /**
     * modifyTime and createTime are primitive longs, while the other dates in this class are
     * strings. An unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    private long modifyTime;
    private String gsdm;
    /**
     * companyId, companyName, companyType and companyTypeName are set independently. Changing an
     * id or type code does not update its name, so a caller must set both to keep them in step.
     */
    private String companyId;
    private String companyName;
    /**
     * billId, billType and billTypeName are separate fields; setting billType leaves billTypeName
     * as it was.
     */
    private String billId;
    private String billType;
    private String billTypeName;
    /**
     * categoryCode, categoryName, topLevelCategoryName and fullCategoryName are independent
     * strings. No code here derives one from another.
     */
    private String categoryCode;
    private String categoryName;
    /**
     * The id/name pairs (salesId/salesName, custId, createrId/createrName,
     * supplierId/supplierName, modifierId/modifierName) are stored separately, and nothing checks
     * that a name belongs to its id.
     */
    private String salesId;
    private String salesName;
    private String custId;
    /**
     * warehouseName, warehouseId and warehouseDate are kept apart; none is looked up from another.
     */
    private String warehouseName;
    private String warehouseDate;
    /**
     * qty is a double, so fractional quantities are accepted, and an unset quantity reads as 0.0.
     */
    private double qty;
    /**
     * amount, costAmount, costUnitPrice and profit are stored separately. For example, after
     * setAmount(100) and setCostAmount(80), getProfit() still returns whatever was last passed to
     * setProfit, or 0.0 if it was never called, not 20.
     */
    private double amount;
    private double costAmount;
    private double costUnitPrice;
    private double profit;
    /**
     * productFullName, productName and productId are independent, so a caller that changes the
     * product must update all three.
     */
    private String productFullName;
    private String productName;
    private String topLevelCategoryName;
    private String companyTypeName;
    private String createrId;
    private String createrName;
    private String purDate;
    private String companyType;
    private String groupName;
    private String fullCategoryName;
    private String warehouseId;
    /**
     * purDays and warehouseDays are stored as given and are not computed from purDate or
     * warehouseDate. An unset value reads as 0.
     */
    private int purDays;
    private int warehouseDays;
    /**
     * setRate does no range check, so rate accepts any double, including negatives, NaN or
     * infinity.
     */
    private double rate;
    /**
     * mbPackTag and auditStatus are kept as raw ints. Nothing here interprets their values, and
     * both default to 0.
     */
    private int mbPackTag;
    private double unitPrice;
    private String supplierId;
    private String supplierName;
    private String modifierId;
    private String modifierName;
    private long createTime;
    private int auditStatus;
    /**
     * imei is the only field whose getter substitutes a value for null; every other getter returns
     * its field unchanged.
     */
    private String imei;
    private String productId;
    private String brandName;

    public int getPurDays() {
        return purDays;
    }

    public void setPurDays(int purDays) {
        this.purDays = purDays;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getGsdm() {
        return gsdm;
    }

    public void setGsdm(String gsdm) {
        this.gsdm = gsdm;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }


    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getWarehouseDate() {
        return warehouseDate;
    }

    public void setWarehouseDate(String warehouseDate) {
        this.warehouseDate = warehouseDate;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public int getMbPackTag() {
        return mbPackTag;
    }

    public void setMbPackTag(int mbPackTag) {
        this.mbPackTag = mbPackTag;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getPurDate() {
        return purDate;
    }

    public void setPurDate(String purDate) {
        this.purDate = purDate;
    }

    /**
     * Returns the stored value; nothing in this class recalculates profit from amount and
     * costAmount.
     */
    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public String getCompanyTypeName() {
        return companyTypeName;
    }

    public void setCompanyTypeName(String companyTypeName) {
        this.companyTypeName = companyTypeName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getWarehouseDays() {
        return warehouseDays;
    }

    public void setWarehouseDays(int warehouseDays) {
        this.warehouseDays = warehouseDays;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getTopLevelCategoryName() {
        return topLevelCategoryName;
    }

    public void setTopLevelCategoryName(String topLevelCategoryName) {
        this.topLevelCategoryName = topLevelCategoryName;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public double getCostAmount() {
        return costAmount;
    }

    public void setCostAmount(double costAmount) {
        this.costAmount = costAmount;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public double getCostUnitPrice() {
        return costUnitPrice;
    }

    public void setCostUnitPrice(double costUnitPrice) {
        this.costUnitPrice = costUnitPrice;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getFullCategoryName() {
        return fullCategoryName;
    }

    public void setFullCategoryName(String fullCategoryName) {
        this.fullCategoryName = fullCategoryName;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public int getAuditStatus() {
        return auditStatus;
    }

    public void setAuditStatus(int auditStatus) {
        this.auditStatus = auditStatus;
    }

    /**
     * Returns "" in place of null so that callers can use length() or equals on the result without
     * a null check. For example, after setImei(null), getImei() returns "", while getProductId()
     * on an unset object returns null.
     */
    public String getImei() {
        return imei == null ? "" : imei;
    }

    /**
     * Stores null as given. The null-to-empty conversion happens only in the getter, so the field
     * itself can still hold null.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }
}
