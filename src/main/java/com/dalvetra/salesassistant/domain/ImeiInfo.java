/*
 * Holds one IMEI record as a mutable bean: identifiers, creation and modification stamps, bill,
 * warehouse, product, company and supplier references, several prices and counters, and up to
 * three IMEI strings with stored lengths for the first two. Each field is private and reached only
 * through its getter and setter, and no setter validates input or updates any other field, so
 * callers fill and read whatever subset they need. getProductMark is the one accessor with logic:
 * it reports 1 when no mark was set. Primitive numeric fields start at 0, while strings and the
 * boxed productMark start at null.
 */
package com.dalvetra.salesassistant.domain;

/**
 * Imei查询对象
 */
public class ImeiInfo {

    /** 编号 */
    private String id;
    /** 创建人id */
    private String createrId;
    /** 修改人id */
    private String modifierId;
    /** 区域公司代码 */
    private String bigGsdm;
    /** 修改时间 */
    private long modifyTime;
    /** 创建时间 */
    private long createTime;
    /** 单据类型 */
    private String billType;
    /** 单据编号 */
    private String relateId;
    /** 仓库id */
    private String warehouseId;
    /** 商品id */
    private String productId;
    /** 公司代码 */
    private String companyId;
    /** 采购日期 */
    private String purDate;
    /** 数量 */
    private int qty;
    //imei长度
    private int imeiLen;
    //imei2长度
    private int imei2Len;

    /** 成本单价 */
    private double costUnit;
    /** 最低售价(售价下限) */
    private double lowPrice;
    /** 商品名称 */
    private String productFullName;

    /** 主Imei */
    private String imei;
    /** 主Imei */
    private String revImei;

    /** 副Imei */
    private String imei2;
    /** 副Imei */
    private String revImei2;

    /** 主Imei3 */
    private String imei3;

    /** 采购发票单值 */
    private double purUnitPrice;
    /** 供应商id */
    private String supplierId;
    /** 供应商名称 */
    private String supplierName;
    /** 商品编码 */
    private String productCode;
    /** 仓库名称 */
    private String warehouseName;
    /** 公司名称 */
    private String companyName;
    /** 调拨IMEI */
    private String imeiss;
    /** 虚拟库存 */
    private int  imeiCount;
    /** 实际库存 */
    private int realInventoryQty;
    /** 调拨成本单价 */
    private double transOutPrice;
    /** IMEI状态 */
    private String imeiStatusName;
    /** 采购方式名称 */
    private String purWayName;
    /** 采购方式ID */
    private String purWayId;
    /** IMEI备注 */
    private String remark2;

    /**
     * 1-单品，2-套装，3-套餐
     */
    private Integer productMark;

    public String getImeiStatusName() {
        return imeiStatusName;
    }

    public void setImeiStatusName(String imeiStatusName) {
        this.imeiStatusName = imeiStatusName;
    }

    /**
     * Substitutes 1 when productMark is null, so a record built without a mark reads as a single
     * item (the 1 in the field's legend) and callers never unbox null. setProductMark still stores
     * null as given, so the raw field and this getter can differ: after setProductMark(null) the
     * field is null but this returns 1.
     */
    public Integer getProductMark() {
        return productMark == null ? 1 : productMark;
    }

    /**
     * Accepts null; the getter maps that back to 1.
     */
    public void setProductMark(Integer productMark) {
        this.productMark = productMark;
    }

    /**
     * Unlike imei and imei2, imei3 has no matching length field and no second variant stored
     * alongside it.
     */
    public String getImei3() {
        return imei3;
    }

    public void setImei3(String imei3) {
        this.imei3 = imei3;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    /**
     * unitPrice is declared below these accessors; Java resolves fields regardless of declaration
     * order, so its position has no effect.
     */
    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /** 单价 */
    private double unitPrice;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * lowPrice, unitPrice, costUnit, purUnitPrice and transOutPrice are five independent doubles.
     * No relation between them is enforced here, so any check of a price against the floor has to
     * happen in the caller.
     */
    public double getLowPrice() {
        return lowPrice;
    }

    public void setLowPrice(double lowPrice) {
        this.lowPrice = lowPrice;
    }

    public double getCostUnit() {
        return costUnit;
    }

    public void setCostUnit(double costUnit) {
        this.costUnit = costUnit;
    }

    /**
     * imeiLen is stored apart from imei, and setImei does not update it. The two agree only if the
     * caller sets both, for example setImei with a 15-character value followed by setImeiLen(15).
     */
    public int getImeiLen() {
        return imeiLen;
    }

    public void setImeiLen(int imeiLen) {
        this.imeiLen = imeiLen;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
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

    public String getBigGsdm() {
        return bigGsdm;
    }

    public void setBigGsdm(String bigGsdm) {
        this.bigGsdm = bigGsdm;
    }

    /**
     * revImei is stored separately from imei and is not derived from it here, so setting one
     * leaves the other unchanged. The same holds for revImei2 and imei2.
     */
    public String getRevImei() {
        return revImei;
    }

    public void setRevImei(String revImei) {
        this.revImei = revImei;
    }

    public String getPurWayName() {
        return purWayName;
    }

    public void setPurWayName(String purWayName) {
        this.purWayName = purWayName;
    }

    public String getImei2() {
        return imei2;
    }

    public void setImei2(String imei2) {
        this.imei2 = imei2;
    }

    /**
     * Like imeiLen, imei2Len is not recomputed when imei2 changes.
     */
    public int getImei2Len() {
        return imei2Len;
    }

    public void setImei2Len(int imei2Len) {
        this.imei2Len = imei2Len;
    }

    public double getTransOutPrice() {
        return transOutPrice;
    }

    public void setTransOutPrice(double transOutPrice) {
        this.transOutPrice = transOutPrice;
    }

    /**
     * Both time stamps are plain longs, and this class does not fix their unit. An unset stamp
     * reads as 0.
     */
    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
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

    /**
     * purDate is kept as text and never parsed here, so its format is whatever the producer
     * supplied.
     */
    public String getPurDate() {
        return purDate;
    }

    public void setPurDate(String purDate) {
        this.purDate = purDate;
    }

    public String getPurWayId() {
        return purWayId;
    }

    public void setPurWayId(String purWayId) {
        this.purWayId = purWayId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * realInventoryQty, imeiCount and qty are three independent counters; none is computed from
     * another in this class.
     */
    public int getRealInventoryQty() {
        return realInventoryQty;
    }

    public void setRealInventoryQty(int realInventoryQty) {
        this.realInventoryQty = realInventoryQty;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getRelateId() {
        return relateId;
    }

    public void setRelateId(String relateId) {
        this.relateId = relateId;
    }

    public String getRevImei2() {
        return revImei2;
    }

    public void setRevImei2(String revImei2) {
        this.revImei2 = revImei2;
    }

    public double getPurUnitPrice() {
        return purUnitPrice;
    }

    public void setPurUnitPrice(double purUnitPrice) {
        this.purUnitPrice = purUnitPrice;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /**
     * imeiss is held as one String and is not split or checked here.
     */
    public String getImeiss() {
        return imeiss;
    }

    public void setImeiss(String imeiss) {
        this.imeiss = imeiss;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getImeiCount() {
        return imeiCount;
    }

    public void setImeiCount(int imeiCount) {
        this.imeiCount = imeiCount;
    }

    public String getRemark2() {
        return remark2;
    }

    public void setRemark2(String remark2) {
        this.remark2 = remark2;
    }

}
