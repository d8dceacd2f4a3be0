/*
 * Transfer order imported into a stock-move bill: a head with source and target warehouse ids and
 * names, plus product detail lines. The outer class and the head are Serializable, so the whole
 * object can be returned to the calling screen.
 */
package com.dalvetra.salesassistant.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 引入的调拨订单（allocOut/importAllocOrder）：单头和商品明细，回传给移库单
 */
public class IntroduceOrderInfo implements Serializable {

    private HeadBean head;
    private List<ProductDetail> productDetails;

    public HeadBean getHead() {
        return head;
    }

    public List<ProductDetail> getProductDetails() {
        return productDetails;
    }

    public static class HeadBean implements Serializable {

        /** 调拨订单号 */
        private String billId;
        /**
         * Each warehouse keeps its id and its display name as separate fields, and both must be
         * set for the pair to be usable.
         */
        private String warehouseId;
        /** 出库仓库 */
        private String warehouseName;
        private String toWarehouseId;
        /** 入库仓库 */
        private String toWarehouseName;
        private String remark;

        public String getBillId() {
            return billId;
        }

        public String getWarehouseId() {
            return warehouseId;
        }

        public String getWarehouseName() {
            return warehouseName;
        }

        public String getToWarehouseId() {
            return toWarehouseId;
        }

        public String getToWarehouseName() {
            return toWarehouseName;
        }

        public String getRemark() {
            return remark;
        }
    }
}
