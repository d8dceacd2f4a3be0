/*
 * Read-only holder for a printable receipt: a header with store, bill and member data, plus five
 * sections (products, packages, stages, assurance and cash received). Each section wraps a list of
 * line items under the same `addDetails` name, but each section uses its own item class with its
 * own fields. Only getters exist, so a field that is never assigned reads as null. Quantities and
 * amounts are kept as strings, so a caller must parse them before doing any arithmetic.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 打印小票的单据（common/getBill）
 */
public class PrintOrder {

    /**
     * Receipt header; the store, bill and member fields are each a plain string.
     */
    private HeadBean head;
    /**
     * Product lines; of all the sections, only these items also carry a list of IMEI entries.
     */
    private ProductDetailsBean productDetails;
    private MbpackDetailsBean mbpackDetails;
    /**
     * Stage lines carry only a product name, with no quantity or amount.
     */
    private StageDetailsBean stageDetails;
    private AssuranceDetailsBean assuranceDetails;
    /** 收款 */
    private CashDetailsBean cashDetails;

    public HeadBean getHead() {
        return head;
    }

    public ProductDetailsBean getProductDetails() {
        return productDetails;
    }

    public MbpackDetailsBean getMbpackDetails() {
        return mbpackDetails;
    }

    public StageDetailsBean getStageDetails() {
        return stageDetails;
    }

    public AssuranceDetailsBean getAssuranceDetails() {
        return assuranceDetails;
    }

    public CashDetailsBean getCashDetails() {
        return cashDetails;
    }

    public static class HeadBean {

        private String companyName;
        private String companyAddress;
        private String companyLogo;
        private String billId;
        private String orderType;
        /** 会员 */
        private String name;
        /**
         * Member contact and status fields. Points and dates are strings, so they are printed
         * exactly as they were received.
         */
        private String mobilePhone;
        private String memberDate;
        private String currentPoints;
        private String createrName;
        private String remark;

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyAddress() {
            return companyAddress;
        }

        public String getCompanyLogo() {
            return companyLogo;
        }

        public String getBillId() {
            return billId;
        }

        public String getOrderType() {
            return orderType;
        }

        public String getName() {
            return name;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getMemberDate() {
            return memberDate;
        }

        public String getCurrentPoints() {
            return currentPoints;
        }

        public String getCreaterName() {
            return createrName;
        }

        public String getRemark() {
            return remark;
        }
    }

    public static class ProductDetailsBean {

        /**
         * Null when no list was assigned, so check it before iterating.
         */
        private List<AddDetailsBeanXX> addDetails;

        public List<AddDetailsBeanXX> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBeanXX {

            private String productFullName;
            /**
             * Quantity and amount are text, not numbers. To sum a section, each value must be
             * parsed first.
             */
            private String qty;
            private String amounts;
            /**
             * IMEI entries for this product line; they can be null or empty.
             */
            private List<ImeiInfo> imeis;

            public String getProductFullName() {
                return productFullName;
            }

            public String getQty() {
                return qty;
            }

            public String getAmounts() {
                return amounts;
            }

            public List<ImeiInfo> getImeis() {
                return imeis;
            }
        }
    }

    /**
     * Package lines have the same three fields as assurance lines, but the two item classes are
     * separate types.
     */
    public static class MbpackDetailsBean {

        private List<AddDetailsBean> addDetails;

        public List<AddDetailsBean> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBean {

            private String productFullName;
            private String qty;
            private String amounts;

            public String getProductFullName() {
                return productFullName;
            }

            public String getQty() {
                return qty;
            }

            public String getAmounts() {
                return amounts;
            }
        }
    }

    public static class StageDetailsBean {

        private List<AddDetailsBeanX> addDetails;

        public List<AddDetailsBeanX> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBeanX {

            private String productFullName;

            public String getProductFullName() {
                return productFullName;
            }
        }
    }

    public static class AssuranceDetailsBean {

        private List<AddDetailsBeanXXX> addDetails;

        public List<AddDetailsBeanXXX> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBeanXXX {

            private String productFullName;
            private String qty;
            private String amounts;

            public String getProductFullName() {
                return productFullName;
            }

            public String getQty() {
                return qty;
            }

            public String getAmounts() {
                return amounts;
            }
        }
    }

    /**
     * Payment lines: one line per payment name, each with its amount as a string.
     */
    public static class CashDetailsBean {

        private List<CashDetailsBeanXXX> addDetails;

        public List<CashDetailsBeanXXX> getAddDetails() {
            return addDetails;
        }

        public static class CashDetailsBeanXXX {

            private String cashName;
            private String amounts;

            public String getCashName() {
                return cashName;
            }

            public String getAmounts() {
                return amounts;
            }
        }
    }
}
