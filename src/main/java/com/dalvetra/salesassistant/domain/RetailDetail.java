/*
 * Carries one line of an outbound sales document, mostly as strings, with a nested holder for a
 * list of serial-number entries. Four constructors each fill a different subset of fields for a
 * different kind of line, and a no-argument constructor leaves everything unset. Any field a
 * constructor skips stays null, or 0 for the int fields, until its setter is called. Every getter
 * and setter copies the field straight through with no checks, parsing or defaults, so numeric and
 * date values reach callers exactly as stored and must be parsed there.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 出库单明细实体类
 */
public class RetailDetail {

    /**
     * Price, quantity and amount are held as text, and nothing here ties amounts to unitPrice
     * times qty: a caller that changes qty to "2" after building the line must also update amounts
     * itself.
     */
    private String unitPrice;
    private String qty;
    private String amounts;
    private String productId;
    private String productFullName;
    /**
     * Settlement amount is kept apart from amounts; the eleven-argument constructor fills both,
     * but the four-argument one fills only this.
     */
    private String settleAmounts;
    private String keyPhone;
    private String mbpackCustTypeName;
    private String mbpackCustTypeId;
    /**
     * Set only by the eleven-argument constructor or setOpenningDate, and held as unparsed text.
     */
    private String openningDate;
    private String remark;
    /**
     * Set only by the eight-argument constructor or setImei.
     */
    private String imei;
    private String warehouseId;
    private String warehouseName;
    /**
     * Kept apart from the single imei string above; neither setter touches the other, so a line
     * can hold one, both or neither.
     */
    private List<ImeisBean> imeis;
    private String salesId;
    private String id;
    /**
     * Unlike the text prices, this is a whole-number int that no constructor sets, so it reads 0
     * until setCashUnitPrice is called and cannot hold a fractional price.
     */
    private int cashUnitPrice;
    private String code;
    private String createrId;
    /**
     * An int that no constructor sets, so it reads 0 until its setter runs.
     */
    private int additionalTag;
    private String policyProductId;
    private String salesName;   // 营业员名称1
    private String salesName2;  // 营业员名称2
    /**
     * Pairs with salesName2 the way salesId pairs with salesName; no constructor sets either pair.
     */
    private String salesId2;
    private String supplierCustId;  // 供货商ID
    private String supplierCustName;    // 供货商名称
    private String ccTypeId;    // 卡类型ID
    private String ccTypeName;  // 卡类型名称
    private String relevanceImei;   // 关联IMEI
    private String point;     // 积分

    /**
     * None of the pricing, rebate and stock fields from here down is set by any constructor; they
     * reach the line only through their setters.
     */
    private String salePrice;
    private String lowPrice;
    private String amountsOff;  // 返券金额
    private String schemeId;    // 方案ID
    private String costUnit;    // 成本价
    private String endingDate;  // 终止日期
    private String validityPeriodDate;  // 返券截止日期
    private String saleQty; // 销售数量
    private String productInventoryQty; // 产品库存
    private String perRebate;   // 每阶产品返券额
    /**
     * Stored as text, so the flag values compare as strings such as "1", not as ints.
     */
    private String validityPeriodTag;   // 出库时效标记 1 当日出库 2 当月出库
    private String commRate;    // 合作佣金返点

    private String imeiStatus;  // 串码状态
    private String imeiStatusName;
    /**
     * Because an int field defaults to 0 and no constructor sets it, a line that never calls
     * setProductMark counts as the normal product kind listed above.
     */
    private int productMark;// 产品标识 0 正常 1 返赠（非积分）2 赠品（积分） 3 置换（失效）

    public String getPolicyProductId() {
        return policyProductId;
    }

    public void setPolicyProductId(String policyProductId) {
        this.policyProductId = policyProductId;
    }

    public String getEndingDate() {
        return endingDate;
    }

    public void setEndingDate(String endingDate) {
        this.endingDate = endingDate;
    }

    /**
     * Fills eleven fields in the order given, while imei, the warehouse fields, imeis and all
     * sales, supplier and pricing extras stay null. Every parameter is a String, so the overloads
     * differ only by count (11, 6, 8 or 4 arguments), and swapping two arguments still compiles.
     */
    public RetailDetail(String unitPrice, String qty, String amounts, String productId, String productFullName,
                        String settleAmounts, String keyPhone, String mbpackCustTypeName, String mbpackCustTypeId,
                        String openningDate, String remark) {
        this.unitPrice = unitPrice;
        this.qty = qty;
        this.amounts = amounts;
        this.productId = productId;
        this.productFullName = productFullName;
        this.settleAmounts = settleAmounts;
        this.keyPhone = keyPhone;
        this.mbpackCustTypeName = mbpackCustTypeName;
        this.mbpackCustTypeId = mbpackCustTypeId;
        this.openningDate = openningDate;
        this.remark = remark;
    }

    /**
     * 套餐专用不需要openningDate和num
     */
    public RetailDetail(String unitPrice, String amounts, String productId,
                        String productFullName, String keyPhone, String remark) {
        // qty, settleAmounts, openningDate and the package-customer type fields stay null here, so
        // code reading getQty on such a line must handle null.
        this.unitPrice = unitPrice;
        this.amounts = amounts;
        this.productId = productId;
        this.productFullName = productFullName;
        this.keyPhone = keyPhone;
        this.remark = remark;
    }

    /**
     * Takes unitPrice after qty, the reverse of the eleven-argument constructor, and adds the
     * serial number and warehouse; settleAmounts, keyPhone and remark stay null.
     */
    public RetailDetail(String imei, String qty, String unitPrice, String amounts,
                        String warehouseId, String warehouseName,
                        String productId, String productFullName) {
        this.imei = imei;
        this.qty = qty;
        this.unitPrice = unitPrice;
        this.amounts = amounts;
        this.warehouseId = warehouseId;
        this.warehouseName = warehouseName;
        this.productId = productId;
        this.productFullName = productFullName;
    }

    /**
     * Sets only product, settlement amount and remark, so price, quantity and amounts stay null.
     */
    public RetailDetail(String productId, String productFullName, String settleAmounts, String remark) {
        this.productId = productId;
        this.productFullName = productFullName;
        this.settleAmounts = settleAmounts;
        this.remark = remark;
    }

    /**
     * Leaves every String and List field null and every int field 0, for callers that fill the
     * line through setters.
     */
    public RetailDetail() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getAmounts() {
        return amounts;
    }

    public void setAmounts(String amounts) {
        this.amounts = amounts;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this line.
     */
    public List<ImeisBean> getImeis() {
        return imeis;
    }

    /**
     * Keeps the caller's list reference rather than a copy, and stores null without complaint.
     */
    public void setImeis(List<ImeisBean> imeis) {
        this.imeis = imeis;
    }

    public String getSettleAmounts() {
        return settleAmounts;
    }

    public void setSettleAmounts(String settleAmounts) {
        this.settleAmounts = settleAmounts;
    }

    public String getKeyPhone() {
        return keyPhone;
    }

    public void setKeyPhone(String keyPhone) {
        this.keyPhone = keyPhone;
    }

    public String getMbpackCustTypeName() {
        return mbpackCustTypeName;
    }

    public void setMbpackCustTypeName(String mbpackCustTypeName) {
        this.mbpackCustTypeName = mbpackCustTypeName;
    }

    public String getMbpackCustTypeId() {
        return mbpackCustTypeId;
    }

    public void setMbpackCustTypeId(String mbpackCustTypeId) {
        this.mbpackCustTypeId = mbpackCustTypeId;
    }

    public String getOpenningDate() {
        return openningDate;
    }

    public void setOpenningDate(String openningDate) {
        this.openningDate = openningDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCashUnitPrice() {
        return cashUnitPrice;
    }

    /**
     * Takes an int, so a price such as 99.5 must be rounded by the caller before it can be stored.
     */
    public void setCashUnitPrice(int cashUnitPrice) {
        this.cashUnitPrice = cashUnitPrice;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public int getAdditionalTag() {
        return additionalTag;
    }

    public void setAdditionalTag(int additionalTag) {
        this.additionalTag = additionalTag;
    }

    public String getSalesName() {
        return salesName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public String getSalesName2() {
        return salesName2;
    }

    public void setSalesName2(String salesName2) {
        this.salesName2 = salesName2;
    }

    public String getSalesId2() {
        return salesId2;
    }

    public void setSalesId2(String salesId2) {
        this.salesId2 = salesId2;
    }

    public String getSupplierCustId() {
        return supplierCustId;
    }

    public void setSupplierCustId(String supplierCustId) {
        this.supplierCustId = supplierCustId;
    }

    public String getSupplierCustName() {
        return supplierCustName;
    }

    public void setSupplierCustName(String supplierCustName) {
        this.supplierCustName = supplierCustName;
    }

    public String getCcTypeId() {
        return ccTypeId;
    }

    public void setCcTypeId(String ccTypeId) {
        this.ccTypeId = ccTypeId;
    }

    public String getCcTypeName() {
        return ccTypeName;
    }

    public void setCcTypeName(String ccTypeName) {
        this.ccTypeName = ccTypeName;
    }

    public String getRelevanceImei() {
        return relevanceImei;
    }

    public void setRelevanceImei(String relevanceImei) {
        this.relevanceImei = relevanceImei;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(String salePrice) {
        this.salePrice = salePrice;
    }

    public String getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(String lowPrice) {
        this.lowPrice = lowPrice;
    }

    public String getAmountsOff() {
        return amountsOff;
    }

    public void setAmountsOff(String amountsOff) {
        this.amountsOff = amountsOff;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getCostUnit() {
        return costUnit;
    }

    public void setCostUnit(String costUnit) {
        this.costUnit = costUnit;
    }

    public String getValidityPeriodDate() {
        return validityPeriodDate;
    }

    public void setValidityPeriodDate(String validityPeriodDate) {
        this.validityPeriodDate = validityPeriodDate;
    }

    public String getSaleQty() {
        return saleQty;
    }

    public void setSaleQty(String saleQty) {
        this.saleQty = saleQty;
    }

    public String getProductInventoryQty() {
        return productInventoryQty;
    }

    public void setProductInventoryQty(String productInventoryQty) {
        this.productInventoryQty = productInventoryQty;
    }

    public String getPerRebate() {
        return perRebate;
    }

    public void setPerRebate(String perRebate) {
        this.perRebate = perRebate;
    }

    public String getValidityPeriodTag() {
        return validityPeriodTag;
    }

    public void setValidityPeriodTag(String validityPeriodTag) {
        this.validityPeriodTag = validityPeriodTag;
    }

    public String getCommRate() {
        return commRate;
    }

    public void setCommRate(String commRate) {
        this.commRate = commRate;
    }

    public String getImeiStatus() {
        return imeiStatus;
    }

    public void setImeiStatus(String imeiStatus) {
        this.imeiStatus = imeiStatus;
    }

    public String getImeiStatusName() {
        return imeiStatusName;
    }

    public void setImeiStatusName(String imeiStatusName) {
        this.imeiStatusName = imeiStatusName;
    }

    public int getProductMark() {
        return productMark;
    }

    public void setProductMark(int productMark) {
        this.productMark = productMark;
    }

    /**
     * Static, so entries can be created without an enclosing RetailDetail; each wraps just one
     * serial-number string and is reached through getImeis.
     */
    public static class ImeisBean {

        private String imei;

        public String getImei() {
            return imei;
        }

        /**
         * Plain store with no check, so an entry may hold null.
         */
        public void setImei(String imei) {
            this.imei = imei;
        }

    }
}
