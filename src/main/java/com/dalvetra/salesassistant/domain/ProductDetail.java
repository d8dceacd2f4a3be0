/*
 * Carries one product line: quantity, unit and cost prices, an amounts text, real inventory and
 * the list of device identifier triples on that line. ImeisBean is Serializable as well, so the
 * list can serialize together with the detail. ImeisBean defines equality over all three
 * identifiers, so hash sets and list lookups treat two beans with the same three values as the
 * same device.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;
import java.util.List;

public class ProductDetail implements Serializable {

    private String productId;
    private String productFullName;
    private int qty;
    private double unitPrice;
    private double costUnitPrice;
    /**
     * amounts is a String, while qty and unitPrice are numbers. Nothing in this class computes
     * amounts from qty times unitPrice, so it holds whatever text it was given.
     */
    private String amounts;
    private int realInventoryQty;
    /**
     * Stays null until setImeis runs. The getter returns the stored list object itself, so any
     * change made through it shows up in this detail.
     */
    private List<ImeisBean> imeis;
    private double fixedIncrease;//    厂商指定定值

    public double getFixedIncrease() {
        return fixedIncrease;
    }

    public void setFixedIncrease(double fixedIncrease) {
        this.fixedIncrease = fixedIncrease;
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

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public double getCostUnitPrice() {
        return costUnitPrice;
    }

    public void setCostUnitPrice(double costUnitPrice) {
        this.costUnitPrice = costUnitPrice;
    }

    public String getAmounts() {
        return amounts;
    }

    public void setAmounts(String amounts) {
        this.amounts = amounts;
    }

    public int getRealInventoryQty() {
        return realInventoryQty;
    }

    public void setRealInventoryQty(int realInventoryQty) {
        this.realInventoryQty = realInventoryQty;
    }

    public List<ImeisBean> getImeis() {
        return imeis;
    }

    public void setImeis(List<ImeisBean> imeis) {
        this.imeis = imeis;
    }

    /**
     * Holds up to three identifiers for one device, and any of them may be null.
     */
    public static class ImeisBean implements Serializable {

        private String imei;
        private String imei2;
        private String imei3;

        /**
         * Two beans are equal only when they have the same class and imei, imei2 and imei3 all
         * match, with null matching only null. For example, (A, null, null) equals another (A,
         * null, null) but not (A, B, null). Because getClass is compared, a subclass instance
         * never equals a base instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImeisBean imeisBean = (ImeisBean) o;

            if (getImei() != null ? !getImei().equals(imeisBean.getImei()) : imeisBean.getImei() != null)
                return false;
            if (getImei2() != null ? !getImei2().equals(imeisBean.getImei2()) : imeisBean.getImei2() != null)
                return false;
            return getImei3() != null ? getImei3().equals(imeisBean.getImei3()) : imeisBean.getImei3() == null;

        }

        /**
         * Folds the three identifiers together with the usual 31 multiplier and uses 0 for each
         * null, so equal beans always get equal hashes. If all three are null, the result is 0.
         * Changing an identifier after the bean has gone into a HashSet changes its hash, and the
         * set may then fail to find it.
         */
        @Override
        public int hashCode() {
            int result = getImei() != null ? getImei().hashCode() : 0;
            result = 31 * result + (getImei2() != null ? getImei2().hashCode() : 0);
            result = 31 * result + (getImei3() != null ? getImei3().hashCode() : 0);
            return result;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getImei2() {
            return imei2;
        }

        public void setImei2(String imei2) {
            this.imei2 = imei2;
        }

        public String getImei3() {
            return imei3;
        }

        public void setImei3(String imei3) {
            this.imei3 = imei3;
        }
    }
}
