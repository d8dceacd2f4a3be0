/*
 * Describes a logged-in operator: identity and company fields, a token, int permission flags and a
 * nested AdditionalMapBean of further int settings bound to JSON keys through Gson annotations.
 * The class only stores values, and whatever reads the flags decides what 0 or any other value
 * means. Both User and the nested bean are Serializable, so a whole User, nested map included, can
 * be written as one object.
 */
package com.dalvetra.salesassistant.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * <pre>
 *   这是一个操作员Bean
 * </pre>
 */
public class User implements Serializable {

    private String id;
    private String bigGsdm;
    private String gsdm;
    private String companyId;
    private String companyName;
    private String acctCompanyId;
    private String acctCompanyCode;
    private String acctCompanyName;
    private String loginName;
    private String realName;
    /**
     * These flags are ints rather than booleans, so a value that arrived as 0 and one that was
     * never set look the same; a flag missing from the source stays 0.
     */
    private int isSystem;
    private int isEffective;//是否有效
    /**
     * The token is kept alongside the profile as a plain string; nothing here refreshes or clears
     * it.
     */
    private String token;
    private int isSales;//是否是销售人员
    private int dataBoard;//是否可以看数据面板
    private int canShowCost;//是否可以看成本
    /**
     * The field is named isOldErp while its accessors are isOldErp and setOldErp; field-based JSON
     * mapping uses the key "isOldErp", whereas bean-style tools see a property named oldErp.
     */
    private boolean isOldErp;
    /**
     * Null until set, so code reading its flags must handle a User whose additionalMap was absent.
     */
    private AdditionalMapBean additionalMap;
    private int canPhoneNumber;
    private int canShowAllocPrice;//是否可以查看配送价

    public String getAcctCompanyCode() {
        return acctCompanyCode;
    }

    public void setAcctCompanyCode(String acctCompanyCode) {
        this.acctCompanyCode = acctCompanyCode;
    }

    public int getCanShowCost() {
        return canShowCost;
    }

    public void setCanShowCost(int canShowCost) {
        this.canShowCost = canShowCost;
    }

    public int getDataBoard() {
        return dataBoard;
    }

    public void setDataBoard(int dataBoard) {
        this.dataBoard = dataBoard;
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

    public String getAcctCompanyId() {
        return acctCompanyId;
    }

    public void setAcctCompanyId(String acctCompanyId) {
        this.acctCompanyId = acctCompanyId;
    }

    public int getIsSales() {
        return isSales;
    }

    public void setIsSales(int isSales) {
        this.isSales = isSales;
    }

    public String getBigGsdm() {
        return bigGsdm;
    }

    public void setBigGsdm(String bigGsdm) {
        this.bigGsdm = bigGsdm;
    }

    public int getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(int isEffective) {
        this.isEffective = isEffective;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(int isSystem) {
        this.isSystem = isSystem;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAcctCompanyName() {
        return acctCompanyName;
    }

    public void setAcctCompanyName(String acctCompanyName) {
        this.acctCompanyName = acctCompanyName;
    }

    public boolean isOldErp() {
        return isOldErp;
    }

    /**
     * Assigns the field directly; the parameter name differs from the field name, so no this
     * qualifier is needed.
     */
    public void setOldErp(boolean oldErp) {
        isOldErp = oldErp;
    }

    public AdditionalMapBean getAdditionalMap() {
        return additionalMap;
    }

    public void setAdditionalMap(AdditionalMapBean additionalMap) {
        this.additionalMap = additionalMap;
    }

    public int getCanShowAllocPrice() {
        return canShowAllocPrice;
    }

    public void setCanShowAllocPrice(int canShowAllocPrice) {
        this.canShowAllocPrice = canShowAllocPrice;
    }

    public int getCanPhoneNumber() {
        return canPhoneNumber;
    }

    public void setCanPhoneNumber(int canPhoneNumber) {
        this.canPhoneNumber = canPhoneNumber;
    }

    public static class AdditionalMapBean implements Serializable {
        @SerializedName("BlueTooth_Print")
        private int bluetooth_print;
        @SerializedName("EXAMINE_WAY")
        private int examine_way;
        @SerializedName("GREEN_FRUIT_RETAIL")
        private int green_fruit_retail;
        @SerializedName("RETAIL_SALE_SELF")
        private int retail_sale_self;
        /**
         * The blank line does not detach this annotation: it applies to the next declaration,
         * alloc_out_end, so that field is bound to the key ALLOC_OUT_END.
         */
        @SerializedName("ALLOC_OUT_END")

        private int alloc_out_end;
        @SerializedName("WARE_AMOUNT")
        private int ware_amount;

        public int getBluetooth_print() {
            return bluetooth_print;
        }

        public void setBluetooth_print(int bluetooth_print) {
            this.bluetooth_print = bluetooth_print;
        }

        public int getExamine_way() {
            return examine_way;
        }

        public void setExamine_way(int examine_way) {
            this.examine_way = examine_way;
        }

        public int getGreen_fruit_retail() {
            return green_fruit_retail;
        }

        public void setGreen_fruit_retail(int green_fruit_retail) {
            this.green_fruit_retail = green_fruit_retail;
        }

        public int getRetail_sale_self() {
            return retail_sale_self;
        }

        public void setRetail_sale_self(int retail_sale_self) {
            this.retail_sale_self = retail_sale_self;
        }


        public int getAlloc_out_end() {
            return alloc_out_end;
        }

        public void setAlloc_out_end(int alloc_out_end) {
            this.alloc_out_end = alloc_out_end;
        }

        public int getWare_amount() {
            return ware_amount;
        }

        public void setWare_amount(int ware_amount) {
            this.ware_amount = ware_amount;
        }
    }
}
