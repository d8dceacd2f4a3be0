/*
 * Retail order loaded for editing, split into a head and four detail sections: products, packages,
 * installments and insurance. Each section wraps a list named addDetails whose element type
 * differs by section, so callers reach lines through calls such as
 * getProductDetails().getAddDetails(). Any section or list may be null, since nothing here creates
 * them. Money values in the lines are mostly strings, while commRate is a double and qty an int,
 * so amounts must be parsed before arithmetic.
 */
package com.dalvetra.salesassistant.domain;

import java.util.List;

/**
 * 零售订单（common/getBill），用于修改订单
 */
public class OrderModify {

    /**
     * The head holds order-level data: company, carrier staff number, retail way, member data,
     * points and coupon use, guide and remark.
     */
    private HeadBean head;
    /** 商品 */
    private ProductDetailsBean productDetails;
    /** 套餐 */
    private MbpackDetailsBean mbpackDetails;
    /** 分期 */
    private StageDetailsBean stageDetails;
    /** 保险 */
    private AssuranceDetailsBean assuranceDetails;

    /**
     * Returns the stored head directly, or null if it was never filled.
     */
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

    /**
     * Keeps ids beside display names for company, staff number, retail way and card type as
     * separate fields, so whoever fills them must keep each pair in step.
     */
    public static class HeadBean {

        private String id;
        private String companyId;
        private String companyName;
        /**
         * companyCCId and ccId are both kept; this class does not derive one from the other.
         */
        private String companyCCId;
        /** 工号 */
        private String companyCCName;
        private String ccId;
        /** 零售方式 */
        private String retailWayId;
        private String retailWayName;
        /**
         * Member data sits directly in the head as plain fields, with no link to a Member object.
         */
        private String memberId;
        /** 会员姓名 */
        private String name;
        private String mobilePhone;
        private String phone;
        /**
         * An Integer, so an absent sex stays null; unboxing it to an int without a check throws.
         */
        private Integer sex;
        private String birthday;
        private String idcard;
        private String cardNo;
        private String cardTypeId;
        private String cardTypeName;
        /**
         * Current, total and consumed points are strings, so any comparison between consumed and
         * current points needs parsing first.
         */
        private String currentPoints;
        private String totalPoints;
        /** 使用积分 */
        private String consumePoints;
        /** 券码 */
        private String couponCode;
        /**
         * The guide's name and phone are plain strings with no id, unlike the salesperson fields
         * in the lines.
         */
        private String guiderName;
        private String guiderPhone;
        private String vipflag;
        /**
         * An int that reads 0 when never filled.
         */
        private int scoreVerify;
        private String remark;

        public String getId() {
            return id;
        }

        public String getCompanyId() {
            return companyId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getCompanyCCId() {
            return companyCCId;
        }

        public String getCompanyCCName() {
            return companyCCName;
        }

        public String getCcId() {
            return ccId;
        }

        public String getRetailWayId() {
            return retailWayId;
        }

        public String getRetailWayName() {
            return retailWayName;
        }

        public String getMemberId() {
            return memberId;
        }

        public String getName() {
            return name;
        }

        public String getMobilePhone() {
            return mobilePhone;
        }

        public String getPhone() {
            return phone;
        }

        public Integer getSex() {
            return sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getIdcard() {
            return idcard;
        }

        public String getCardNo() {
            return cardNo;
        }

        public String getCardTypeId() {
            return cardTypeId;
        }

        public String getCardTypeName() {
            return cardTypeName;
        }

        public String getCurrentPoints() {
            return currentPoints;
        }

        public String getTotalPoints() {
            return totalPoints;
        }

        public String getConsumePoints() {
            return consumePoints;
        }

        public String getCouponCode() {
            return couponCode;
        }

        public String getGuiderName() {
            return guiderName;
        }

        public String getGuiderPhone() {
            return guiderPhone;
        }

        public String getVipflag() {
            return vipflag;
        }

        public int getScoreVerify() {
            return scoreVerify;
        }

        public String getRemark() {
            return remark;
        }
    }

    /**
     * The product section, whose lines use AddDetailsBeanXX, a class separate from the other
     * sections' line types even where the fields match.
     */
    public static class ProductDetailsBean {

        private List<AddDetailsBeanXX> addDetails;

        /**
         * Returns the list itself, not a copy, so changes made through it affect this object.
         */
        public List<AddDetailsBeanXX> getAddDetails() {
            return addDetails;
        }

        /**
         * One sold product line with quantity, price, amount, warehouse, IMEI data, product mark,
         * up to two salespeople and a remark.
         */
        public static class AddDetailsBeanXX {

            private String id;
            private String productId;
            private String productFullName;
            /**
             * qty is an int while unitPrice and amounts are strings, so a line of 2 at "1999.00"
             * needs parsing to reach 3998.00; the stored amounts is not recomputed here.
             */
            private int qty;
            private String unitPrice;
            private String amounts;
            private String warehouseId;
            private String warehouseName;
            /**
             * imei is one string even when qty is above 1; this class keeps no per-unit list.
             */
            private String imei;
            /** 1 串号管理 */
            private int imeiCount;
            private String imeiStatusName;
            /** 商品标记 */
            private Integer productMark;
            /** 营业员1 */
            private String salesId;
            private String salesName;
            /** 营业员2 */
            private String salesId2;
            private String salesName2;
            private String remark;

            public String getId() {
                return id;
            }

            public String getProductId() {
                return productId;
            }

            public String getProductFullName() {
                return productFullName;
            }

            public int getQty() {
                return qty;
            }

            public String getUnitPrice() {
                return unitPrice;
            }

            public String getAmounts() {
                return amounts;
            }

            public String getWarehouseId() {
                return warehouseId;
            }

            public String getWarehouseName() {
                return warehouseName;
            }

            public String getImei() {
                return imei;
            }

            public int getImeiCount() {
                return imeiCount;
            }

            public String getImeiStatusName() {
                return imeiStatusName;
            }

            public Integer getProductMark() {
                return productMark;
            }

            public String getSalesId() {
                return salesId;
            }

            public String getSalesName() {
                return salesName;
            }

            public String getSalesId2() {
                return salesId2;
            }

            public String getSalesName2() {
                return salesName2;
            }

            public String getRemark() {
                return remark;
            }
        }
    }

    /**
     * The package section, whose lines hold the scheme, phone number, card type, linked IMEI,
     * amounts, commission rate, points, customer type, dates, supplier and salespeople.
     */
    public static class MbpackDetailsBean {

        private List<AddDetailsBean> addDetails;

        public List<AddDetailsBean> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBean {

            private String id;
            /** 佣金方案 */
            private String schemaId;
            private String schemaName;
            /**
             * policyProductId and productId are separate ids; this class does not relate them.
             */
            private String policyProductId;
            private String productId;
            private String productFullName;
            /** 号码 */
            private String keyPhone;
            /** 卡类型 */
            private String ccTypeId;
            private String ccTypeName;
            /** 关联串号 */
            private String relevanceImei;
            /**
             * amounts and settleAmounts are separate strings, and neither is computed from the
             * other here.
             */
            private String amounts;
            private String settleAmounts;
            /** 合作佣金返点 */
            private double commRate;
            private String point;
            /** 套餐客户类型 */
            private String mbpackCustTypeId;
            private String mbpackCustTypeName;
            /**
             * Opening and ending dates are strings, with no parsing or ordering check here.
             */
            private String openningDate;
            private String endingDate;
            /** 供货商 */
            private String supplierCustId;
            private String supplierCustName;
            /** 营业员1 */
            private String salesId;
            private String salesName;
            /** 营业员2 */
            private String salesId2;
            private String salesName2;
            private String remark;

            public String getId() {
                return id;
            }

            public String getSchemaId() {
                return schemaId;
            }

            public String getSchemaName() {
                return schemaName;
            }

            public String getPolicyProductId() {
                return policyProductId;
            }

            public String getProductId() {
                return productId;
            }

            public String getProductFullName() {
                return productFullName;
            }

            public String getKeyPhone() {
                return keyPhone;
            }

            public String getCcTypeId() {
                return ccTypeId;
            }

            public String getCcTypeName() {
                return ccTypeName;
            }

            public String getRelevanceImei() {
                return relevanceImei;
            }

            public String getAmounts() {
                return amounts;
            }

            public String getSettleAmounts() {
                return settleAmounts;
            }

            public double getCommRate() {
                return commRate;
            }

            public String getPoint() {
                return point;
            }

            public String getMbpackCustTypeId() {
                return mbpackCustTypeId;
            }

            public String getMbpackCustTypeName() {
                return mbpackCustTypeName;
            }

            public String getOpenningDate() {
                return openningDate;
            }

            public String getEndingDate() {
                return endingDate;
            }

            public String getSupplierCustId() {
                return supplierCustId;
            }

            public String getSupplierCustName() {
                return supplierCustName;
            }

            public String getSalesId() {
                return salesId;
            }

            public String getSalesName() {
                return salesName;
            }

            public String getSalesId2() {
                return salesId2;
            }

            public String getSalesName2() {
                return salesName2;
            }

            public String getRemark() {
                return remark;
            }
        }
    }

    /**
     * The installment section, whose lines use AddDetailsBeanX and carry product, linked IMEI,
     * settle amount, phone number, commission rate and salespeople, but no qty or unit price.
     */
    public static class StageDetailsBean {

        private List<AddDetailsBeanX> addDetails;

        public List<AddDetailsBeanX> getAddDetails() {
            return addDetails;
        }

        /**
         * Nested inside StageDetailsBean, so refer to it as
         * OrderModify.StageDetailsBean.AddDetailsBeanX; the similar line class names across
         * sections are easy to mix up.
         */
        public static class AddDetailsBeanX {

            private String id;
            private String productId;
            private String productFullName;
            /**
             * relevanceImei and keyPhone link the installment to a device and a number as plain
             * strings.
             */
            private String relevanceImei;
            private String settleAmounts;
            private String keyPhone;
            /**
             * A double that reads 0.0 when never filled.
             */
            private double commRate;
            /** 营业员1 */
            private String salesId;
            private String salesName;
            /** 营业员2 */
            private String salesId2;
            private String salesName2;
            private String remark;

            public String getId() {
                return id;
            }

            public String getProductId() {
                return productId;
            }

            public String getProductFullName() {
                return productFullName;
            }

            public String getRelevanceImei() {
                return relevanceImei;
            }

            public String getSettleAmounts() {
                return settleAmounts;
            }

            public String getKeyPhone() {
                return keyPhone;
            }

            public double getCommRate() {
                return commRate;
            }

            public String getSalesId() {
                return salesId;
            }

            public String getSalesName() {
                return salesName;
            }

            public String getSalesId2() {
                return salesId2;
            }

            public String getSalesName2() {
                return salesName2;
            }

            public String getRemark() {
                return remark;
            }
        }
    }

    /**
     * The insurance section, whose lines use AddDetailsBeanXXX and, unlike installment lines,
     * include qty, unitPrice and amounts.
     */
    public static class AssuranceDetailsBean {

        private List<AddDetailsBeanXXX> addDetails;

        public List<AddDetailsBeanXXX> getAddDetails() {
            return addDetails;
        }

        public static class AddDetailsBeanXXX {

            private String id;
            private String policyProductId;
            private String productId;
            private String productFullName;
            /**
             * Links the insurance to a device by IMEI string.
             */
            private String relevanceImei;
            /**
             * qty is an int while unitPrice, amounts and settleAmounts are strings, and none of
             * them is derived from another here.
             */
            private int qty;
            private String unitPrice;
            private String amounts;
            private String keyPhone;
            private String settleAmounts;
            /**
             * An int flag that reads 0 when never filled; its values are not interpreted in this
             * class.
             */
            private int retailDisplayTag;
            /** 营业员1 */
            private String salesId;
            private String salesName;
            /** 营业员2 */
            private String salesId2;
            private String salesName2;
            private String remark;

            public String getId() {
                return id;
            }

            public String getPolicyProductId() {
                return policyProductId;
            }

            public String getProductId() {
                return productId;
            }

            public String getProductFullName() {
                return productFullName;
            }

            public String getRelevanceImei() {
                return relevanceImei;
            }

            public int getQty() {
                return qty;
            }

            public String getUnitPrice() {
                return unitPrice;
            }

            public String getAmounts() {
                return amounts;
            }

            public String getKeyPhone() {
                return keyPhone;
            }

            public String getSettleAmounts() {
                return settleAmounts;
            }

            public int getRetailDisplayTag() {
                return retailDisplayTag;
            }

            public String getSalesId() {
                return salesId;
            }

            public String getSalesName() {
                return salesName;
            }

            public String getSalesId2() {
                return salesId2;
            }

            public String getSalesName2() {
                return salesName2;
            }

            public String getRemark() {
                return remark;
            }
        }
    }
}
