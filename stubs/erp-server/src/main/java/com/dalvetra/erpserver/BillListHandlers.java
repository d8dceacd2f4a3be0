// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Bill-list family: stored bills of given types, filtered by the request, newest first, one row each.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class BillListHandlers {
    private BillListHandlers() {
    }

    interface Filter {
        boolean ok(Req r, Map<String, Object> b);
    }

    interface Row {
        Map<String, Object> of(Req r, Map<String, Object> b);
    }

    /** A list: bills of the types that pass the filter, as rows, newest first, paged; optional totals. */
    static final class BillList implements Req.Handler {
        final List<String> types;
        final Filter filter;
        final Row row;
        String[] totals = {};

        BillList(List<String> types, Filter filter, Row row) {
            this.types = types;
            this.filter = filter;
            this.row = row;
        }

        /** Sums over every matching row, answered in returndata.page.reportSummaryInfo: (fieldName, label, row key) triples. */
        BillList totals(String... nameLabelKey) {
            totals = nameLabelKey;
            return this;
        }

        List<Map<String, Object>> rows(Req r) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : r.store.list("bills")) {
                if (types.contains(Json.str(b, "billType")) && !Boolean.TRUE.equals(b.get("deleted")) && filter.ok(r, b)) out.add(row.of(r, b));
            }
            return Query.sort(out, "-businessDate", "-createTime", "-billId");
        }

        @Override
        public Object handle(Req r) {
            List<Map<String, Object>> rows = rows(r);
            if (totals.length > 0) Query.summaries(r, rows, totals);
            return Query.page(r, rows);
        }
    }

    static BillList list(List<String> types, Filter filter, Row row) {
        return new BillList(types, filter, row);
    }

    /** Filters most lists share: dates on businessDate, billId (part), creater, audit state, company/warehouse/partner. */
    static boolean common(Req r, Map<String, Object> b) {
        return Query.dates(r, b.get("businessDate")) && Query.fuzzy(b, r.s("billId"), "billId")
                && Query.in(r.s("creater"), b.get("createrId")) && Query.in(r.s("createrId"), b.get("createrId"))
                && Query.in(r.s("auditStatus"), b.get("auditStatus")) && Query.in(r.s("salesId"), b.get("salesId"))
                && Query.in(r.s("endTag"), b.get("endTag")) && Query.company(r, "companyBiz", b.get("companyId"))
                && Query.warehouse(r, "warehouseBiz", b.get("warehouseId"));
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("saleAssiQuery/wxReportRetailOrder", list(Arrays.asList("RETAIL_ORDER", "RETAIL_PRICE_APPLY"), (r, b) -> {
            // endTag = tab; queryScope 1 = the company's orders (collection screen), 0 = orders I created.
            if (Boolean.TRUE.equals(b.get("returned"))) return false;
            boolean mine = "0".equals(r.s("queryScope"));
            if (mine ? !r.userId().equals(Json.str(b, "createrId")) : r.s("companyBiz.companyId") == null && r.s("companyBiz.companyCode") == null
                    && !r.companyId().equals(Json.str(b, "companyId"))) return false;
            return common(r, b) && Query.in(r.s("billType"), b.get("billType")) && Query.in(r.s("platform"), b.get("platform"))
                    && Query.fuzzy(b, r.s("fuzzyMatch"), "billId", "name", "mobilePhone", "retailBillId")
                    && Query.fuzzy(b, r.s("memberName"), "name") && Query.fuzzy(b, r.s("mobilePhone"), "mobilePhone");
        }, (r, b) -> {
            boolean received = Json.num(b, "endTag") == 1;
            Map<String, Object> sale = received ? Bills.find(r.store, b.get("retailBillId")) : null;
            return Json.obj("id", sale != null ? sale.get("id") : b.get("id"), "billId", sale != null ? sale.get("billId") : b.get("billId"),
                    "orderBillId", b.get("billId"), "billType", b.get("billType"), "companyId", b.get("companyId"), "companyName", b.get("companyName"),
                    "name", str(b.get("name")), "mobilePhone", str(b.get("mobilePhone")), "qty", (long) Json.num(b, "qty"),
                    "amounts", Json.num(b, "amounts"), "createrName", b.get("createrName"),
                    "createTime", sale != null ? sale.get("createTime") : b.get("createTime"), "businessDate", b.get("businessDate"),
                    "auditStatus", b.get("auditStatus"), "endTag", b.get("endTag"), "scoreVerify", (long) Json.num(b, "scoreVerify"));
        }));
        t.put("downPayment/reportBillHeadList", list(Arrays.asList("RETAIL_DP"), (r, b) -> common(r, b)
                && Query.fuzzy(b, r.s("productFullName"), "productFullName") && Query.in(r.s("paymentTypeId"), b.get("paymentTypeId"))
                && Query.in(r.s("billStatus"), b.get("billStatus")) && Query.in(r.s("platForm"), b.get("platform"))
                && Query.fuzzy(b, r.s("memberBiz.fuzzyMatch"), "name", "mobilePhone"), BillListHandlers::downPayment));
        t.put("downPayment/queryDownPayment", list(Arrays.asList("RETAIL_DP"), (r, b) -> Bills.effective(b)
                && Query.in(r.s("billStatus"), b.get("billStatus")) && Query.fuzzy(b, r.s("fuzzyMatch"), "billId", "name", "mobilePhone"),
                BillListHandlers::downPayment));
        t.put("saleOrder/reportBillHeadList", list(Arrays.asList("WSAO"), (r, b) -> common(r, b) && Query.in(r.s("billPlatform"), b.get("platform"))
                && Query.in(r.s("saleWayId"), b.get("saleWayId")) && Query.partner(r, "custBiz", b.get("custId")),
                (r, b) -> Json.obj("billId", b.get("billId"), "businessDate", b.get("businessDate"), "endTag", b.get("endTag"),
                        "auditStatus", b.get("auditStatus"), "custName", str(b.get("custName")), "salesName", str(b.get("salesName")),
                        "warehouseName", str(b.get("warehouseName")), "qty", b.get("qty"), "amounts", b.get("amounts")))
                .totals("qty", "数量", "qty", "amounts", "金额", "amounts"));
        t.put("purchaseOrder/reportPurchaseOrderRecord", list(Arrays.asList("PO"), (r, b) -> common(r, b)
                && Query.partner(r, "supplierBiz", b.get("supplierId")), BillListHandlers::purchaseOrder));
        t.put("allocOrder/queryAllocOrder", list(Arrays.asList("ALLOC_ORDER"), (r, b) -> Bills.effective(b)
                && Query.in(r.s("endTag"), b.get("endTag")) && Query.in(r.s("allocStatus"), b.get("allocStatus") == null ? 0L : b.get("allocStatus"))
                && Query.fuzzy(b, r.s("fuzzyMatch"), "billId", "warehouseName", "toWarehouseName", "remark"),
                (r, b) -> Json.pick(b, "id", "billId", "businessDate", "warehouseName", "toWarehouseName", "auditStatus", "remark")));
        t.put("saleAssiQuery/wxReportNotAllocIn", list(Arrays.asList("IALCOUT", "TRANS_OUT"),
                (r, b) -> Json.num(b, "allocStatus") == 0 && Bills.effective(b) && incoming(r, b), BillListHandlers::transfer));
        t.put("saleAssiQuery/wxReportAllocIn", list(Arrays.asList("IALCIN", "TRANS_IN"), BillListHandlers::incoming, BillListHandlers::transfer));
        t.put("saleAssiQuery/wxReportAllocDetails", r -> {
            Map<String, Object> b = Bills.need(r.store, r.need("billId", "单号"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> l : Bills.lines(b, "productDetails")) {
                out.add(Json.obj("productId", l.get("productId"), "productFullName", l.get("productFullName"), "qty", (long) Bills.qty(l),
                        "unitPrice", Bills.unitPrice(l), "amounts", Bills.amount(l), "imeis", Bills.imeis(l)));
            }
            return out;
        });
        t.put("alloc/reportAlloc", list(Arrays.asList("IALCOUT", "TRANS_OUT"), (r, b) -> {
            Map<String, Object> in = Bills.find(r.store, b.get("inBillId"));
            String date = "2".equals(r.s("dateType")) ? (in == null ? null : Json.str(in, "businessDate")) : Json.str(b, "businessDate");
            return Query.dates(r, date) && Query.in(r.s("allocStatus"), b.get("allocStatus"))
                    && Query.company(r, "companyBiz", b.get("companyId")) && Query.company(r, "toCompanyBiz", b.get("toCompanyId"))
                    && Query.warehouse(r, "warehouseBiz", b.get("warehouseId")) && Query.warehouse(r, "toWarehouseBiz", b.get("toWarehouseId"));
        }, (r, b) -> {
            Map<String, Object> in = Bills.find(r.store, b.get("inBillId"));
            double cost = 0;
            for (Map<String, Object> l : Bills.lines(b, "productDetails")) {
                List<String> imeis = Bills.imeis(l);
                if (imeis.isEmpty()) cost += Bills.qty(l) * r.facts().unitCost(l.get("productId"), null);
                for (String imei : imeis) cost += r.facts().unitCost(l.get("productId"), imei);
            }
            // 入库单号/日期 stay empty until the transfer is received
            return Json.obj("billId", in == null ? "" : in.get("billId"), "billType", in == null ? b.get("billType") : in.get("billType"),
                    "businessDate", in == null ? "" : in.get("businessDate"), "outBillId", b.get("billId"),
                    "outBusinessDate", b.get("businessDate"), "moveOutId", b.get("id"),
                    "allocOutCompanyId", b.get("companyId"), "allocOutCompanyName", b.get("companyName"),
                    "allocInCompanyId", b.get("toCompanyId"), "allocInCompanyName", b.get("toCompanyName"),
                    "allocOutWarehouseId", b.get("warehouseId"), "allocOutWarehouse", b.get("warehouseName"),
                    "allocInWarehouseId", b.get("toWarehouseId"), "allocInWarehouse", b.get("toWarehouseName"),
                    "allocStatus", b.get("allocStatus"), "qty", (long) Json.num(b, "qty"), "amounts", Json.num(b, "amounts"),
                    "costAmounts", Json.round2(cost), "diffAmounts", Json.round2(Json.num(b, "amounts") - cost));
        }));
    }

    private static Map<String, Object> downPayment(Req r, Map<String, Object> b) {
        return Json.obj("id", b.get("id"), "billId", b.get("billId"), "billType", b.get("billType"), "billStatus", b.get("billStatus"),
                "auditStatus", b.get("auditStatus"), "businessDate", b.get("businessDate"), "name", str(b.get("name")),
                "mobilePhone", str(b.get("mobilePhone")), "productFullName", str(b.get("productFullName")), "amounts", b.get("amounts"),
                "avlAmount", Json.num(b, "avlAmount"), "companyName", b.get("companyName"), "createTime", b.get("createTime"),
                "createrName", b.get("createrName"), "platForm", b.get("platform"), "paymentTypeName", str(b.get("paymentTypeName")),
                "salesName", str(b.get("salesName")), "remark", str(b.get("remark")));
    }

    /** A PO with what has arrived on purchase bills that name it (poBillId), line by line up to the ordered quantity. */
    private static Map<String, Object> purchaseOrder(Req r, Map<String, Object> b) {
        double arrivedQty = 0, arrivedAmounts = 0;
        for (Map<String, Object> line : Bills.lines(b, "productDetails")) {
            double got = 0;
            for (Map<String, Object> p : r.store.list("bills")) {
                if (!"PURCHASE".equals(p.get("billType")) || !Json.str(b, "billId").equals(Json.str(p, "poBillId")) || !Bills.effective(p)) continue;
                for (Map<String, Object> l : Bills.lines(p, "productDetails")) {
                    if (Json.str(line, "productId").equals(Json.str(l, "productId"))) got += Bills.qty(l);
                }
            }
            got = Math.min(got, Bills.qty(line));
            arrivedQty += got;
            arrivedAmounts += got * Bills.unitPrice(line);
        }
        return Json.obj("billId", b.get("billId"), "businessDate", b.get("businessDate"), "supplierName", str(b.get("supplierName")),
                "salesName", str(b.get("salesName")), "createrName", str(b.get("createrName")), "orderNo", b.get("billId"),
                "orderStatus", (long) Json.num(b, "endTag"), "auditStatus", b.get("auditStatus"),
                "orderQty", Json.num(b, "qty"), "arrivalQty", arrivedQty, "unArrivalQty", Json.num(b, "qty") - arrivedQty,
                "orderAmounts", Json.num(b, "amounts"), "arrivalAmounts", arrivedAmounts, "unArrivalAmounts", Json.num(b, "amounts") - arrivedAmounts,
                "supplierAmounts", Json.round2(-r.facts().balance(b.get("supplierId"), null)),
                "rebatePredict", Json.round2(rebate(b)), "useableRebateAmounts", 0L, "useableInsuranceAmounts", 0L);
    }

    private static double rebate(Map<String, Object> b) {
        double s = 0;
        for (Map<String, Object> l : Bills.lines(b, "productDetails")) s += Bills.qty(l) * Json.num(l, "perRebate");
        return s;
    }

    /** Transfers coming into the asked company (companyBiz is the receiving side here). */
    private static boolean incoming(Req r, Map<String, Object> b) {
        return Query.company(r, "companyBiz", b.get("toCompanyId")) && Query.dates(r, b.get("businessDate"))
                && Query.fuzzy(b, r.s("fuzzyMatch"), "billId", "outBillId") && Query.fuzzy(b, r.s("billId"), "billId", "outBillId")
                && Query.in(r.s("createrId"), b.get("createrId")) && Query.in(r.s("allocOutCompanyId"), b.get("companyId"))
                && Query.in(r.s("allocInCompanyId"), b.get("toCompanyId")) && Query.in(r.s("allocOutWarehouseId"), b.get("warehouseId"))
                && Query.in(r.s("allocInWarehouseId"), b.get("toWarehouseId"));
    }

    private static Map<String, Object> transfer(Req r, Map<String, Object> b) {
        boolean in = String.valueOf(b.get("billType")).endsWith("IN");
        return Json.obj("id", b.get("id"), "billId", b.get("billId"), "billType", b.get("billType"), "businessDate", b.get("businessDate"),
                "createrName", b.get("createrName"), "outBillId", in ? b.get("outBillId") : b.get("billId"),
                "outBusinessDate", in ? b.get("outBusinessDate") : b.get("businessDate"),
                "warehouseName", b.get("warehouseName"), "toWarehouseName", b.get("toWarehouseName"),
                "totalQty", (long) Json.num(b, "qty"), "totalAmounts", Json.num(b, "amounts"));
    }

    private static Object str(Object v) {
        return v == null ? "" : v;
    }
}
