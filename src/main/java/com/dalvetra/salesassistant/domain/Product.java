/*
 * Describes one product record: product, supplier and category ids and names, prices, points, int
 * tag codes, pack settings, audit ids and two long timestamps. It is a plain holder with two
 * pieces of logic: the date getters turn null into an empty string, and points can be set from
 * either an int or a double. Primitive fields read 0 when they are never set, so a tag of 0 can
 * mean either unset or the code 0.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 商品对象
 * 
 */
public class Product {
    /**商品id*/
    private String id;
    /**供应商id*/
    private String supplierCustId;
    /**供应商名字*/
    private String supplierCustName;
    /**供应商货号*/
    private String policyProductId;
    /**商品名字*/
    private String fullName;
    /**商品大类*/
    private String ccId;
    /**商品大类名字*/
    private String ccName;
    /**扣率*/
    private double commRate;

    private int riskTag;

    private int inoutTag;

    private double point;//返还积分
    private int version;//商品版本号
    /**
     * 厂商指导使用或管控价格
     */
    private double cashUnitPrice;
    private double mbUnitPrice;//兑换价
    private String cashId;
    private String cashName;// 现金价名称
    private int additionalTag;//是否为促销商品 1是
    private int isEffective;//是否在有效期内 1是
    private String mbPackSolutionId;//套餐解决方案id
    private String mbPackSolutionName;//套餐解决方案名字
    private String mbPackCategoryId;//套餐类别id
    private int mbPackTag;//旺旺套组标记0：无套餐配置  1：是套餐配置的配件  2：是套餐配置的主机的SKU
    private String createrId;//创建者标识
    private String modifierId;//最后更新负责人id
    private long modifyTime;
    private long createTime;
    /**
     * startDate and endDate are stored as text. Their getters replace null with an empty string,
     * but the fields themselves can still hold null.
     */
    private String startDate;
    private String endDate;
    private int retailDisplayTag;// 1允许展示,零售毛利率,0：不允许 其他：属性错误

    /**
     * These are the accessors for mbPackCategoryName. The field is declared just below them, and
     * in Java that ordering has no effect.
     */
    public String getMbPackCategoryName() {
        return mbPackCategoryName;
    }

    public void setMbPackCategoryName(String mbPackCategoryName) {
        this.mbPackCategoryName = mbPackCategoryName;
    }

    private String mbPackCategoryName;

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    /**
     * These are the accessors for bigGsdm. The field is declared further down, next to
     * negativeStockTag.
     */
    public String getBigGsdm() {
        return bigGsdm;
    }

    public void setBigGsdm(String bigGsdm) {
        this.bigGsdm = bigGsdm;
    }

    public String getCcName() {
        return ccName;
    }

    public void setCcName(String ccName) {
        this.ccName = ccName;
    }

    public double getPoint() {
        return point;
    }

    /**
     * This is the int overload of the points setter. It widens its argument to double, so
     * setPoint(3) stores 3.0. A double overload sits near the end of the class, and a call such as
     * setPoint(2.5) resolves to that one instead.
     */
    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * 大管商代码
     */
    private String bigGsdm;
    /**
     *负库存标志  性值例表，0：不允许 1允许，其他不正确
     *
     */
    private int negativeStockTag;
    /**
     * Returns the raw code. The field note says only 0 and 1 are meaningful, and no check here
     * rejects any other value.
     */
    public int getNegativeStockTag() {
        return negativeStockTag;
    }

    public void setNegativeStockTag(int negativeStockTag) {
        this.negativeStockTag = negativeStockTag;
    }

    public String getCashId() {
        return cashId;
    }

    public void setCashId(String cashId) {
        this.cashId = cashId;
    }
    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }
    public String getSupplierCustId() {
        return supplierCustId;
    }

    public void setSupplierCustId(String supplierCustId) {
        this.supplierCustId = supplierCustId;
    }
    public String getMbPackCategoryId() {
        return mbPackCategoryId;
    }

    public void setMbPackCategoryId(String mbPackCategoryId) {
        this.mbPackCategoryId = mbPackCategoryId;
    }
    public String getMbPackSolutionId() {
        return mbPackSolutionId;
    }

    public void setMbPackSolutionId(String mbPackSolutionId) {
        this.mbPackSolutionId = mbPackSolutionId;
    }
    public int getMbPackTag() {
        return mbPackTag;
    }

    public void setMbPackTag(int mbPackTag) {
        this.mbPackTag = mbPackTag;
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

    public int getAdditionalTag() {
        return additionalTag;
    }

    public void setAdditionalTag(int additionalTag) {
        this.additionalTag = additionalTag;
    }

    public String getSupplierCustName() {
        return supplierCustName;
    }

    public void setSupplierCustName(String supplierCustName) {
        this.supplierCustName = supplierCustName;
    }
    public double getMbUnitPrice() {
        return mbUnitPrice;
    }

    public void setMbUnitPrice(double mbUnitPrice) {
        this.mbUnitPrice = mbUnitPrice;
    }
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
    public int getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(int isEffective) {
        this.isEffective = isEffective;
    }
    public String getMbPackSolutionName() {
        return mbPackSolutionName;
    }

    public void setMbPackSolutionName(String mbPackSolutionName) {
        this.mbPackSolutionName = mbPackSolutionName;
    }
    public String getCashName() {
        return cashName;
    }

    public void setCashName(String cashName) {
        this.cashName = cashName;
    }
    public int getRiskTag() {
        return riskTag;
    }

    public void setRiskTag(int riskTag) {
        this.riskTag = riskTag;
    }
    public String getCcId() {
        return ccId;
    }

    public void setCcId(String ccId) {
        this.ccId = ccId;
    }
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
    public double getCashUnitPrice() {
        return cashUnitPrice;
    }

    public void setCashUnitPrice(double cashUnitPrice) {
        this.cashUnitPrice = cashUnitPrice;
    }

    public String getStartDate() {
        // An unset start date and one set explicitly to null both read as "", so this getter
        // cannot tell the two cases apart.
        return startDate == null ? "" : startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        // Follows the same null-to-empty rule as getStartDate. Code that compares dates through
        // these getters never sees null.
        return endDate == null ? "" : endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    public String getPolicyProductId() {
        return policyProductId;
    }

    public void setPolicyProductId(String policyProductId) {
        this.policyProductId = policyProductId;
    }

    public int getInoutTag() {
        return inoutTag;
    }

    public void setInoutTag(int inoutTag) {
        this.inoutTag = inoutTag;
    }

    public double getCommRate() {
        return commRate;
    }

    public void setCommRate(double commRate) {
        this.commRate = commRate;
    }

    /**
     * This double overload stores its argument unchanged, so setPoint(2.5) keeps 2.5. Both
     * overloads write the same point field.
     */
    public void setPoint(double point) {
        this.point = point;
    }

    /**
     * Returns the raw code. The field note gives 1 as allowed, 0 as not allowed and any other
     * value as an attribute error, and nothing here enforces that range.
     */
    public int getRetailDisplayTag() {
        return retailDisplayTag;
    }

    public void setRetailDisplayTag(int retailDisplayTag) {
        this.retailDisplayTag = retailDisplayTag;
    }
}
