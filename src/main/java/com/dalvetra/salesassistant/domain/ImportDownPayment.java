/*
 * Result of importing a deposit bill: a head holding the deposit id and a cash section listing the
 * payment lines. Every class here, nested ones included, is Serializable, because Java
 * serialization needs every object in the graph to be serializable.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 导入的定金单（downPayment/importDownPayment）
 */
public class ImportDownPayment implements Serializable {

    private HeadBean head;
    private CashDetailsBean cashDetails;

    public HeadBean getHead() {
        return head;
    }

    public CashDetailsBean getCashDetails() {
        return cashDetails;
    }

    public static class HeadBean implements Serializable {

        /** 定金单ID */
        private String dpId;

        public String getDpId() {
            return dpId;
        }
    }

    public static class CashDetailsBean implements Serializable {

        /**
         * Nothing here creates the list, so it is null unless it was filled; check for null before
         * iterating.
         */
        private List<AddDetailsBean> addDetails;

        public List<AddDetailsBean> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBean implements Serializable {

            private String cashId;
            private String cashName;
            /**
             * Each line links an amount to a cash account and a payment type, and each of those is
             * stored as an id and a name.
             */
            private double amounts;
            private String paymentTypeId;
            private String paymentTypeName;

            public String getCashId() {
                return cashId;
            }

            public String getCashName() {
                return cashName;
            }

            public double getAmounts() {
                return amounts;
            }

            public String getPaymentTypeId() {
                return paymentTypeId;
            }

            public String getPaymentTypeName() {
                return paymentTypeName;
            }
        }
    }
}
