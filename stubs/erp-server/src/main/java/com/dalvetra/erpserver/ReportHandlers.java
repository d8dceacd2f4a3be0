// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Detail reports: sale, profit, purchase, partner and account ledgers, cash, stock, IMEI, tasks —
// every row computed from the facts of the stored bills, filtered, grouped, summed and paged.
package com.dalvetra.erpserver;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReportHandlers {
    private ReportHandlers() {
    }

    /** Label of a sale fact under a report's groupType (the group the row belongs to). */
    static String groupLabel(Map<String, Object> f, String groupType) {
        String key;
        switch (groupType == null ? "full_name" : groupType) {
            case "gsid": key = "companyName"; break;
            case "category_id": case "category": key = "categoryName"; break;
            case "brand_id": case "brand": key = "brandName"; break;
            case "name": key = "productName"; break;
            case "warehouse_id": key = "warehouseName"; break;
            case "supplier_id": key = "supplierName"; break;
            case "cust_id": key = Json.str(f, "custName") != null ? "custName" : "memberName"; break;
            case "business_date": key = "businessDate"; break;
            case "sales_id": key = "salesName"; break;
            case "TopLevelCategoryName": key = "topCategoryName"; break;
            case "code": key = "channelAreaName"; break;   // 按渠道地区: the customer's channel area
            case "bill_id": key = "billId"; break;
            case "company_type": key = "companyTypeName"; break;
            case "MbpackCategory": key = "mbPackCategoryName"; break;
            case "MbpackCustSupplier": key = "supplierCustName"; break;
            default: key = "productFullName";
        }
        String v = Json.str(f, key);
        return v == null ? "未指定" : v;
    }

    /** Sale facts passing the filters every sale report shares. */
    static List<Map<String, Object>> sales(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : r.facts().sales()) {
            if (!Query.dates(r, f.get("businessDate")) || !Query.in(r.s("saleType"), f.get("saleType"))) continue;
            if (!Query.in(r.s("billType"), f.get("billType")) || !Query.fuzzy(f, r.s("billId"), "billId")) continue;
            if (!Query.in(r.s("salesId"), f.get("salesId")) && !Query.in(r.s("salesId"), f.get("salesId2"))) continue;
            if (!Query.fuzzy(f, r.s("imei"), "imei") || !Query.fuzzy(f, r.s("fuzzyMatch"), "productFullName", "imei", "billId")) continue;
            if (!Query.company(r, "companyBiz", f.get("companyId")) || !Query.warehouse(r, "warehouseBiz", f.get("warehouseId"))) continue;
            if (!Query.product(r, "productBiz", f.get("productId")) || !Query.partner(r, "custBiz", f.get("custId"))) continue;
            if (r.s("supplierBiz.supplierId") != null && !Query.in(r.s("supplierBiz.supplierId"), f.get("supplierId"))) continue;
            out.add(f);
        }
        return out;
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("analysis/reportSaleDetailAnalysis", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> f : sales(r)) {
                rows.add(Json.obj("businessDate", f.get("businessDate"), "billId", f.get("billId"), "companyName", f.get("companyName"),
                        "productFullName", f.get("productFullName"), "imei", f.get("imei"), "qty", f.get("qty"), "amount", f.get("amount"),
                        "saleMan", nz(f.get("salesName")), "saleMan1", nz(f.get("salesName2")), "groupName", groupLabel(f, r.s("groupType")),
                        "createTime", f.get("createTime")));
            }
            Query.sort(rows, "groupName", "-businessDate", "-createTime", "billId");
            Query.summaries(r, rows, "qty", "数量", "qty", "amount", "金额", "amount");
            return Query.page(r, rows);
        });
        t.put("analysis/reportAreaSalesDetails", r -> {
            List<Map<String, Object>> facts = new ArrayList<>();
            for (Map<String, Object> f : sales(r)) if ("批发".equals(f.get("saleType"))) facts.add(f);
            List<Map<String, Object>> rows = grouped(r, facts, r.s("groupType"));
            for (Map<String, Object> g : rows) {
                g.put("id", g.get("groupId"));
                g.put("productFullName", g.get("groupKey"));
                g.put("salesQty", g.get("qty"));
                g.put("salesAmounts", g.get("amount"));
                g.put("costAmounts", g.get("costAmount"));
                g.put("purAmounts", g.get("costAmount"));
            }
            Query.summaries(r, rows, "salesQty", "销量", "salesQty", "salesAmounts", "销售额", "salesAmounts");
            return Query.page(r, Query.sort(rows, "-salesAmounts", "productFullName"));
        });
        t.put("profit/reportProfit", ReportHandlers::profit);
        t.put("profit/reportProfitDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> f : sales(r)) {
                Map<String, Object> row = Json.copy(f);
                row.put("costUnitPrice", Json.num(f, "qty") == 0 ? 0 : Json.num(f, "costAmount") / Json.num(f, "qty"));
                row.put("rate", Query.rate(Json.num(f, "profit"), Json.num(f, "amount")));
                row.put("gsdm", f.get("companyCode"));
                row.put("groupName", groupLabel(f, r.s("groupType")));
                row.put("auditStatus", 1L);
                rows.add(row);
            }
            Query.sort(rows, "-businessDate", "-createTime", "billId");
            Query.summaries(r, rows, "qty", "数量", "qty", "amount", "金额", "amount", "profit", "利润", "profit", "costAmount", "成本", "costAmount");
            return Query.page(r, rows);
        });
        t.put("purchase/reportPurchaseDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> b : r.store.list("bills")) {
                if (!"PURCHASE".equals(b.get("billType")) || !Bills.effective(b) || !BillListHandlers.common(r, b)) continue;
                if (!Query.partner(r, "supplierBiz", b.get("supplierId"))) continue;
                for (Map<String, Object> l : Bills.lines(b, "productDetails")) {
                    if (!Query.product(r, "productBiz", l.get("productId"))) continue;
                    rows.add(Json.obj("billId", b.get("billId"), "businessDate", b.get("businessDate"), "createTime", b.get("createTime"),
                            "supplierName", nz(b.get("supplierName")), "warehouseName", nz(b.get("warehouseName")),
                            "productFullName", l.get("productFullName"), "qty", Bills.qty(l), "unitPrice", Bills.unitPrice(l),
                            "amounts", Bills.amount(l), "salesName", nz(b.get("salesName"))));
                }
            }
            Query.sort(rows, "-businessDate", "-createTime", "billId");
            Query.summaries(r, rows, "qty", "数量", "qty", "amounts", "金额", "amounts");
            return Query.page(r, rows);
        });
        t.put("payable/reportCheckAccount", ReportHandlers::checkAccount);
        t.put("payable/reportCheckAccountDetail", r -> {
            String partner = r.s("supplierCustBiz.supplierId");
            double balance = 0;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> e : ledger(r)) {
                if (partner != null && !Query.in(partner, e.get("partnerId"))) continue;
                double move = Json.num(e, "receivableIncrease") - Json.num(e, "receivableReduce") - Json.num(e, "payableIncrease") + Json.num(e, "payableReduce");
                if (r.s("dateStart") != null && Json.str(e, "businessDate").compareTo(r.s("dateStart")) < 0) {
                    balance += move;
                    continue;
                }
                if (!Query.dates(r, e.get("businessDate"))) continue;
                balance += move;
                Map<String, Object> row = Json.copy(e);
                row.put("balance", Json.round2(balance));
                rows.add(row);
            }
            Query.summaries(r, rows, "payableIncrease", "应付增加", "payableIncrease", "payableReduce", "应付减少", "payableReduce",
                    "receivableIncrease", "应收增加", "receivableIncrease", "receivableReduce", "应收减少", "receivableReduce");
            return Query.page(r, rows);
        });
        t.put("bankInOut/reportAccount", ReportHandlers::accounts);
        t.put("bankInOut/reportAccountDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : cash(r)) {
                if (!Query.dates(r, c.get("businessDate")) || !Query.in(r.s("brokerUserId"), c.get("brokerUserId"))) continue;
                if (!Query.in(r.s("createUserId"), c.get("createrId")) || !Query.in(r.s("supplierCustBiz.supplierId"), c.get("partnerId"))) continue;
                rows.add(Json.copy(c));
            }
            Query.sort(rows, "-businessDate", "-createTime", "billId");
            Query.summaries(r, rows, "outAmount", "支出金额", "outAmount", "inAmount", "收入金额", "inAmount");
            return Query.page(r, rows);
        });
        t.put("retail/reportRetailCashDetail", r -> {
            // One entry per payment method: the screen lists returndata.page.reportSummaryInfo.
            List<String> retailTypes = Arrays.asList("RETAIL", "RETAILE", "RETAILR", "RETAIL_DP", "RETAIL_DP_R", "RECYCLE", "RECYCLER",
                    "AFTERSALE_CASH", "PRESALE_ORDER", "PRESALE_ORDER_RETURN");
            Map<String, Map<String, Object>> byCash = new LinkedHashMap<>();
            for (Map<String, Object> c : r.facts().cash()) {
                if (!retailTypes.contains(Json.str(c, "billType")) || !Query.in(r.s("billType"), c.get("billType"))) continue;
                if (!Query.dates(r, c.get("businessDate")) || !Query.company(r, "companyBiz", c.get("companyId"))) continue;
                Map<String, Object> g = byCash.get(Json.str(c, "cashName"));
                if (g == null) byCash.put(Json.str(c, "cashName"), g = Json.obj("cashId", c.get("cashId"), "cashName", c.get("cashName"), "amounts", 0.0));
                g.put("amounts", Json.num(g, "amounts") + Json.num(c, "amount"));
            }
            List<Map<String, Object>> rows = Query.page(r, Query.sort(new ArrayList<>(byCash.values()), "cashName"));
            List<Object> info = new ArrayList<>();
            for (Map<String, Object> g : rows) {
                info.add(Json.obj("fieldName", g.get("cashId"), "fieldDispalyName", g.get("cashName"), "summaryValue", Json.round2(Json.num(g, "amounts"))));
            }
            r.pageOut.put("reportSummaryInfo", info);
            return rows;
        });
        t.put("saleAssiQuery/WxReportUnRectSettlement", ReportHandlers::unreceived);
        t.put("ccMbpack/reportCcMbpack", r -> {
            List<Map<String, Object>> facts = new ArrayList<>();
            for (Map<String, Object> f : sales(r)) {
                if (!"mbpackDetails".equals(f.get("section")) || !Query.in(r.s("ccId"), f.get("ccId"))) continue;
                if (!Query.in(r.s("mbpackCategoryId"), f.get("mbPackCategoryId")) || !Query.in(r.s("mbpackCashId"), f.get("cashId"))) continue;
                // 附加标识 is chosen with the 门店标签 picker (event 29), so it is the selling store's tag.
                if (!Query.in(r.s("mbpackAdditionalTag"), f.get("storeTagId")) || !Query.in(r.s("supplierCustBiz.supplierId"), f.get("supplierCustId"))) continue;
                facts.add(f);
            }
            List<Map<String, Object>> rows = grouped(r, facts, r.s("groupType"));
            double qty = Query.sum(rows, "qty"), amount = Query.sum(rows, "amount");
            for (Map<String, Object> g : rows) {
                g.put("groupName", g.get("groupKey"));
                g.put("productFullName", g.get("groupKey"));
                g.put("diffAmounts", Json.num(g, "amount") - Json.num(g, "settleAmounts"));
                g.put("qtyRate", qty == 0 ? 0 : Json.num(g, "qty") / qty);          // shares as fractions: the screen shows ×100 %
                g.put("amountRate", amount == 0 ? 0 : Json.num(g, "amount") / amount);
            }
            Query.summaries(r, rows, "qty", "销量", "qty", "amount", "销售额", "amount", "diffAmounts", "差额", "diffAmounts",
                    "point", "积分", "point", "settleAmounts", "结算金额", "settleAmounts");
            return Query.page(r, Query.sort(rows, "-amount", "groupName"));
        });
        t.put("redPaperPolicy/reportRedPaperExamineDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> pol : r.store.list("redPaperPolicies")) {
                if (!Query.in(r.s("policyId"), pol.get("id"))) continue;
                for (Map<String, Object> f : sales(r)) {
                    if (!GridHandlers.idIn(pol.get("productIds"), f.get("productId")) || !GridHandlers.idIn(pol.get("billTypes"), f.get("billType"))) continue;
                    if (!Query.between(Json.str(f, "businessDate"), Json.str(pol, "dateStart"), Json.str(pol, "dateEnd"))) continue;
                    Map<String, Object> row = Json.pick(f, "billId", "billType", "billTypeName", "businessDate", "companyName", "productFullName",
                            "salesName", "salesName2", "createTime");
                    row.put("qty", String.valueOf((long) Json.num(f, "qty")));
                    row.put("examineAmounts", Json.num(f, "qty") * Json.num(pol, "rewardPerUnit"));
                    row.put("policyName", pol.get("name"));
                    rows.add(row);
                }
            }
            Query.sort(rows, "-businessDate", "-createTime", "billId");
            Query.summaries(r, rows, "qty", "数量", "qty", "examineAmounts", "奖励金额", "examineAmounts");
            return Query.page(r, rows);
        });
        t.put("examine/reportExamineDetail", r -> {
            List<Map<String, Object>> rows = commissions(r);
            Query.sort(rows, "1".equals(r.s("order")) ? "-businessDate" : "businessDate", "billId");
            Query.summaries(r, rows, "qty", "数量", "qty", "amounts", "金额", "amounts", "totalCommsAmounts", "提成", "totalCommsAmounts",
                    "totalCostCommsAmounts", "成本提成", "totalCostCommsAmounts", "costProfitAmounts", "成本毛利", "costProfitAmounts",
                    "examineProfitAmounts", "考核毛利", "examineProfitAmounts");
            return Query.page(r, rows);
        });
        t.put("saleAssiQuery/wxReportSaleComms", ReportHandlers::saleComms);
        t.put("saleAssiQuery/wxReportSaleRecord", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> f : sales(r)) {
                if (!Query.in(r.s("memberBiz.memberId"), f.get("memberId"))) continue;
                rows.add(Json.obj("businessDate", f.get("businessDate"), "createTime", f.get("createTime"), "billId", f.get("billId"),
                        "companyName", f.get("companyName"), "productFullName", f.get("productFullName"), "unitPrice", f.get("unitPrice"),
                        "qty", (long) Json.num(f, "qty"), "amounts", f.get("amount"), "salesName", nz(f.get("salesName"))));
            }
            Query.sort(rows, "-businessDate", "-createTime", "billId");
            r.mapData = Json.obj("qty", (long) Query.sum(rows, "qty"), "amounts", Query.sum(rows, "amounts"));
            return Query.page(r, rows);
        });
        t.put("inventory/reportCompanyProductInventoryCost", ReportHandlers::storeCost);
        t.put("saleAssiQuery/reportImeiInventoryDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> st : r.facts().imeis(r.s("queryDate")).values()) {
                Map<String, Object> p = r.store.byId("products", st.get("productId"));
                // the box asks for 串号/商品名称 (and the 商品库存 tab hands over a product's full name)
                if (!stockRowOk(r, st) || !Query.fuzzy(st, r.s("fuzzyMatch"), "imei", "imei2") && !Query.fuzzy(p, r.s("fuzzyMatch"), "name", "fullName")) continue;
                long age = days(Json.str(st, "purDate"), r.s("queryDate")), here = days(Json.str(st, "currentWarehousePurDate"), r.s("queryDate"));
                rows.add(Json.obj("imei", st.get("imei"), "imei1", st.get("imei"), "productName", p.get("name"), "productFullName", p.get("fullName"),
                        "warehouseName", r.store.nameOf("warehouses", st.get("warehouseId"), "name"), "qty", 1L,
                        "purUnitPrice", Json.num(st, "purUnitPrice"), "costUnit", r.facts().unitCost(st.get("productId"), Json.str(st, "imei")),
                        "currentWarehousePurDate", st.get("currentWarehousePurDate"), "lastPurchaseDate", st.get("purDate"),
                        "totalInventoryAge", age, "currentInventoryAge", here, "exceedStockage", age > 90 ? 1L : 0L, "alarmStockage", age > 60 ? 1L : 0L,
                        "originSupplierName", nz(st.get("supplierName")), "imeiStatus", nz(st.get("imeiStatusName"))));
            }
            return Query.page(r, Query.sort(rows, "-totalInventoryAge", "imei"));
        });
        t.put("imei/reportImeiRecord", r -> {
            String imei = r.need("imei", "串号");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> m : r.facts().moves()) {
                if (!Query.fuzzy(m, imei, "imei")) continue;
                Map<String, Object> b = Bills.find(r.store, m.get("billId"));
                String wh = r.store.nameOf("warehouses", m.get("warehouseId"), "name");
                String partner = Json.str(b, "supplierName") != null ? Json.str(b, "supplierName") : Json.str(b, "custName") != null ? Json.str(b, "custName")
                        : Json.str(b, "name") != null ? Json.str(b, "name") : Json.str(m, "billType").endsWith("IN") ? Json.str(b, "warehouseName") : "零售客户";
                boolean in = Json.num(m, "qty") > 0;
                rows.add(Json.obj("businessDate", m.get("businessDate"), "billId", m.get("billId"), "billTypeName", Bills.typeName(r.store, m.get("billType")),
                        "productName", r.store.nameOf("products", m.get("productId"), "fullName"), "amounts", Json.num(b, "amounts"),
                        "comeFrom", in ? partner : wh, "goTo", in ? wh : String.valueOf(m.get("billType")).endsWith("OUT") ? nz(b.get("toWarehouseName")) : partner,
                        "createUserName", nz(b.get("createrName")), "modifyUserName", nz(r.store.nameOf("users", b.get("modifierId"), "realName")),
                        "imei", m.get("imei")));
            }
            return Query.page(r, rows);
        });
        t.put("retail/reportKeyPhoneTrack", r -> {
            String phone = r.need("keyPhones", "业务号码");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> f : r.facts().sales()) {
                boolean hit = false;                                   // several numbers come comma-separated
                for (String one : phone.split(",")) hit |= !one.trim().isEmpty() && Query.fuzzy(f, one.trim(), "keyPhone");
                if (Json.str(f, "keyPhone") == null || !hit) continue;
                Map<String, Object> row = Json.pick(f, "keyPhone", "openningDate", "relevanceImei", "salesName", "productFullName", "ccTypeName",
                        "remark", "billId", "mbpackCustTypeName", "supplierCustName", "companyName", "businessDate");
                row.put("point", String.valueOf(Json.num(f, "point")));
                row.put("amounts", String.valueOf(Json.num(f, "amount")));
                row.put("settleAmounts", String.valueOf(Json.num(f, "settleAmounts")));
                rows.add(row);
            }
            return Query.page(r, Query.sort(rows, "-businessDate", "billId"));
        });
        t.put("saleAssiQuery/wxReportInventory", r -> inventoryByProduct(r));
        t.put("saleAssiQuery/wxReportWI_productDetail", r -> inventoryByProduct(r));
        t.put("saleAssiQuery/wxReportWarehouseInventory", r -> inventoryByWarehouse(r));
        t.put("saleAssiQuery/wxReportInventory_warehouseDetail", r -> inventoryByWarehouse(r));
        t.put("saleAssiQuery/wxReportWorkGoal2", r -> {
            if (!r.has("goalType")) r.data.put("goalType", "1"); // the store task screen lists store goals
            return goals(r, false);
        });
        t.put("saleAssiQuery/wxReportWorkGoalSalesman2", r -> goals(r, true));
    }

    /** Sale facts grouped by groupType: qty, amount, cost, profit, points and settlement summed; ids of the group kept. */
    static List<Map<String, Object>> grouped(Req r, List<Map<String, Object>> facts, final String groupType) {
        List<Map<String, Object>> rows = Query.group(facts, f -> groupLabel(f, groupType),
                Query.keys("productId", "companyCode", "companyId", "categoryCode", "brandId", "salesId", "productName", "custId", "warehouseId"),
                "qty", "amount", "costAmount", "profit", "point", "settleAmounts");
        for (Map<String, Object> g : rows) {
            String gt = groupType == null ? "full_name" : groupType;
            g.put("groupId", "gsid".equals(gt) ? g.get("companyCode") : "category_id".equals(gt) ? g.get("categoryCode")
                    : "brand_id".equals(gt) ? g.get("brandId") : "sales_id".equals(gt) ? g.get("salesId")
                    : "cust_id".equals(gt) ? g.get("custId") : "warehouse_id".equals(gt) ? g.get("warehouseId")
                    : "full_name".equals(gt) ? g.get("productId") : g.get("groupKey"));
        }
        return rows;
    }

    /** 利润查询: groups with profit, rates and comparisons with the previous period (mom) and last year (yoy). */
    private static Object profit(Req r) {
        String start = r.s("dateStart") == null ? Store.today() : r.s("dateStart"), end = r.s("dateEnd") == null ? Store.today() : r.s("dateEnd");
        long span = ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1;
        List<Map<String, Object>> rows = grouped(r, sales(r), r.s("groupType"));
        Map<String, Map<String, Object>> mom = byKey(r, shifted(r, LocalDate.parse(start).minusDays(span), LocalDate.parse(end).minusDays(span)));
        Map<String, Map<String, Object>> yoy = byKey(r, shifted(r, LocalDate.parse(start).minusYears(1), LocalDate.parse(end).minusYears(1)));
        double amount = Query.sum(rows, "amount"), profit = Query.sum(rows, "profit");
        for (Map<String, Object> g : rows) {
            double q = Json.num(g, "qty"), a = Json.num(g, "amount"), p = Json.num(g, "profit");
            g.put("productFullName", g.get("groupKey"));
            g.put("profitRate", Query.rate(p, a));
            g.put("unitCost", q == 0 ? 0 : Json.num(g, "costAmount") / q);
            g.put("unitProfit", q == 0 ? 0 : p / q);
            g.put("amountRate", Query.rate(a, amount));
            g.put("rate", Query.rate(p, profit));
            compare(g, mom.get(Json.str(g, "groupKey")), "mom");
            compare(g, yoy.get(Json.str(g, "groupKey")), "yoy");
        }
        Query.summaries(r, rows, "qty", "数量", "qty", "amount", "金额", "amount", "profit", "利润", "profit", "costAmount", "成本", "costAmount");
        return Query.page(r, Query.sort(rows, "-profit", "productFullName"));
    }

    private static List<Map<String, Object>> shifted(Req r, LocalDate start, LocalDate end) {
        Object s = r.data.get("dateStart"), e = r.data.get("dateEnd");
        r.data.put("dateStart", start.format(Store.DAY));
        r.data.put("dateEnd", end.format(Store.DAY));
        List<Map<String, Object>> out = grouped(r, sales(r), r.s("groupType"));
        r.data.put("dateStart", s);
        r.data.put("dateEnd", e);
        return out;
    }

    private static Map<String, Map<String, Object>> byKey(Req r, List<Map<String, Object>> rows) {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        for (Map<String, Object> g : rows) m.put(Json.str(g, "groupKey"), g);
        return m;
    }

    private static void compare(Map<String, Object> g, Map<String, Object> before, String prefix) {
        double q0 = before == null ? 0 : Json.num(before, "qty"), p0 = before == null ? 0 : Json.num(before, "profit");
        double u0 = q0 == 0 ? 0 : p0 / q0, u = Json.num(g, "unitProfit");
        g.put(prefix + "UnitProfit", u0);
        g.put(prefix + "UnitProfitRate", u0 == 0 ? 0 : Query.rate(u - u0, Math.abs(u0)));
        g.put(prefix + "QtyRate", q0 == 0 ? 0 : Query.rate(Json.num(g, "qty") - q0, Math.abs(q0)));
        g.put(prefix + "ProfitRate", p0 == 0 ? 0 : Query.rate(Json.num(g, "profit") - p0, Math.abs(p0)));
    }

    /** Ledger entries of the asked company side (companyBiz) and partners (custBiz/supplierCustBiz). */
    private static List<Map<String, Object>> ledger(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : r.facts().ledger()) {
            if (!Query.company(r, "companyBiz", e.get("companyId")) || !Query.partner(r, "custBiz", e.get("partnerId"))) continue;
            if (!Query.partner(r, "supplierCustBiz", e.get("partnerId"))) continue;
            out.add(e);
        }
        return out;
    }

    /** 往来查询: per partner, the balance before the period, what was owed and settled in it, and the end balance. */
    private static Object checkAccount(Req r) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> c : r.store.list("custSuppliers")) {
            if (!Query.partner(r, "custBiz", c.get("id")) || !Query.partner(r, "supplierCustBiz", c.get("id"))) continue;
            // custTag=1 / supplierTag=1: only customers / only suppliers; both or neither: all partners.
            boolean custs = "1".equals(r.s("custBiz.custTag")), suppliers = "1".equals(r.s("supplierCustBiz.supplierTag"));
            if (custs != suppliers && Json.num(c, "type") != (custs ? 1 : 2)) continue;
            rows.put(Json.str(c, "id"), Json.obj("supplierCustId", c.get("id"), "supplierCustName", c.get("name"),
                    "channelAreaName", r.store.nameOf("channelAreas", c.get("channelAreaId"), "name"), "beginAmount", 0.0,
                    "beginPayableAmount", 0.0, "receivableAmount", 0.0, "receiptAmount", 0.0, "payableAmount", 0.0, "paymentAmount", 0.0,
                    "endAmount", 0.0, "endPayableAmount", 0.0, "viewDetail", "1"));
        }
        for (Map<String, Object> e : ledger(r)) {
            Map<String, Object> row = rows.get(Json.str(e, "partnerId"));
            if (row == null) continue;
            boolean before = r.s("dateStart") != null && Json.str(e, "businessDate").compareTo(r.s("dateStart")) < 0;
            if (!before && !Query.dates(r, e.get("businessDate"))) continue;
            double recv = Json.num(e, "receivableIncrease") - Json.num(e, "receivableReduce"), pay = Json.num(e, "payableIncrease") - Json.num(e, "payableReduce");
            if (before) {
                add(row, "beginAmount", recv - pay);
                add(row, "beginPayableAmount", pay);
            } else {
                add(row, "receivableAmount", Json.num(e, "receivableIncrease"));
                add(row, "receiptAmount", Json.num(e, "receivableReduce"));
                add(row, "payableAmount", Json.num(e, "payableIncrease"));
                add(row, "paymentAmount", Json.num(e, "payableReduce"));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows.values()) {
            double moved = Json.num(row, "receivableAmount") + Json.num(row, "receiptAmount") + Json.num(row, "payableAmount") + Json.num(row, "paymentAmount");
            row.put("endAmount", Json.num(row, "beginAmount") + Json.num(row, "receivableAmount") - Json.num(row, "receiptAmount")
                    - Json.num(row, "payableAmount") + Json.num(row, "paymentAmount"));
            row.put("endPayableAmount", Json.num(row, "beginPayableAmount") + Json.num(row, "payableAmount") - Json.num(row, "paymentAmount"));
            boolean zeroEnd = Math.abs(Json.num(row, "endAmount")) < 0.005, noMove = moved < 0.005;
            if ("1".equals(r.s("showZero")) && zeroEnd && noMove || "1".equals(r.s("showEndAmount")) && zeroEnd || "1".equals(r.s("showAmount")) && noMove) continue;
            out.add(row);
        }
        Query.summaries(r, out, "beginAmount", "期初应收付", "beginAmount", "payableAmount", "本期应付", "payableAmount", "paymentAmount", "本期付款", "paymentAmount",
                "receivableAmount", "本期应收", "receivableAmount", "receiptAmount", "本期收款", "receiptAmount", "endAmount", "期末应收付", "endAmount");
        return Query.page(r, Query.sort(out, "-endAmount", "supplierCustName"));
    }

    private static void add(Map<String, Object> row, String key, double v) {
        row.put(key, Json.num(row, key) + v);
    }

    /** Cash movements of the asked company side and accounts (accountBiz, companyBiz.acctCompanyId on the account). */
    private static List<Map<String, Object>> cash(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : r.facts().cash()) {
            Map<String, Object> a = r.store.byId("accounts", c.get("accountId"));
            if (a == null || !accountOk(r, a) || !Query.company(r, "companyBiz", c.get("companyId"))) continue;
            if (r.s("accountCompanyBiz.companyCode") != null && !Query.in(r.s("accountCompanyBiz.companyCode"), r.store.nameOf("companies", c.get("companyId"), "gsdm"))) continue;
            out.add(c);
        }
        return out;
    }

    private static boolean accountOk(Req r, Map<String, Object> a) {
        String acct = r.s("companyBiz.acctCompanyId");
        return Query.in(r.s("accountBiz.accountId"), a.get("id")) && Query.fuzzy(a, r.s("accountBiz.accountName"), "name")
                && Query.fuzzy(a, r.s("accountBiz.accountNo"), "accountNo") && Query.in(r.s("accountBiz.accountTypeId"), a.get("accountTypeId"))
                && Query.fuzzy(a, r.s("accountBiz.bankName"), "bankName") && Query.in(acct, a.get("acctCompanyId"));
    }

    /** 账户收支查询: per account, opening balance, money in and out in the period, closing balance. */
    private static Object accounts(Req r) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> a : r.store.list("accounts")) {
            if (!accountOk(r, a)) continue;
            rows.put(Json.str(a, "id"), Json.obj("accountId", a.get("id"), "accountName", a.get("name"),
                    "accountCompanyName", r.store.nameOf("acctCompanies", a.get("acctCompanyId"), "acctCompanyName"),
                    "beginAmount", Json.num(a, "openingBalance"), "receiptAmount", 0.0, "paymentAmount", 0.0, "endAmount", 0.0));
        }
        for (Map<String, Object> c : cash(r)) {
            Map<String, Object> row = rows.get(Json.str(c, "accountId"));
            if (row == null) continue;
            if (r.s("dateStart") != null && Json.str(c, "businessDate").compareTo(r.s("dateStart")) < 0) add(row, "beginAmount", Json.num(c, "amount"));
            else if (Query.dates(r, c.get("businessDate"))) {
                add(row, "receiptAmount", Json.num(c, "inAmount"));
                add(row, "paymentAmount", Json.num(c, "outAmount"));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows.values()) {
            row.put("endAmount", Json.num(row, "beginAmount") + Json.num(row, "receiptAmount") - Json.num(row, "paymentAmount"));
            boolean zero = Math.abs(Json.num(row, "beginAmount")) + Json.num(row, "receiptAmount") + Json.num(row, "paymentAmount") < 0.005;
            if (!("1".equals(r.s("notShowZero")) && zero)) out.add(row);
        }
        Query.summaries(r, out, "beginAmount", "期初余额", "beginAmount", "endAmount", "期末余额", "endAmount",
                "paymentAmount", "本期付款", "paymentAmount", "receiptAmount", "本期收款", "receiptAmount");
        return Query.page(r, out);
    }

    /** 未收款查询: per customer, wholesale sales of the period and the part still unpaid (receipts settle the oldest first). */
    private static Object unreceived(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : r.store.list("custSuppliers")) {
            if (Json.num(c, "type") != 1 || !Query.partner(r, "custBiz", c.get("id")) || !Query.in(r.s("salesId"), c.get("salesId"))) continue;
            double sold = 0;
            for (Map<String, Object> e : ledger(r)) {
                if (Json.str(c, "id").equals(Json.str(e, "partnerId")) && Query.dates(r, e.get("businessDate"))) sold += Json.num(e, "receivableIncrease");
            }
            double open = Math.min(sold, Math.max(0, r.facts().balance(c.get("id"), null)));
            if (open <= 0.005) continue;
            out.add(Json.obj("custId", c.get("id"), "custName", c.get("name"), "manager", nz(c.get("manager")), "contactPhone", nz(c.get("contactPhone")),
                    "salesId", nz(c.get("salesId")), "salesName", r.store.nameOf("users", c.get("salesId"), "realName"),
                    "amounts", Json.round2(sold), "unSettleAmounts", Json.round2(open)));
        }
        Query.summaries(r, out, "amounts", "原始金额", "amounts", "unSettleAmounts", "未收金额", "unSettleAmounts");
        return Query.page(r, Query.sort(out, "-unSettleAmounts", "custName"));
    }

    /** Sale lines of salesmen with their commission from the product's commission policy. */
    private static List<Map<String, Object>> commissions(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : sales(r)) {
            Map<String, Object> pol = LookupHandlers.commission(r.store, Json.str(f, "productId"), Json.str(f, "companyId"), Json.str(f, "businessDate"));
            double qty = Json.num(f, "qty"), amount = Json.num(f, "amount"), profit = Json.num(f, "profit");
            double fixed = pol == null ? 0 : qty * Json.num(pol, "fixedComms"), rate = pol == null ? 0 : amount * Json.num(pol, "rateComms") / 100;
            double costRate = pol == null ? 0 : profit * Json.num(pol, "costRateComms") / 100;
            rows.add(Json.obj("businessDate", f.get("businessDate"), "billId", f.get("billId"), "salesId", f.get("salesId"), "salesName", nz(f.get("salesName")),
                    "companyId", f.get("companyId"), "productId", f.get("productId"), "productFullName", f.get("productFullName"), "qty", qty, "amounts", amount,
                    "manualCommsAmounts", 0L, "rateCommsAmounts", rate, "segmentCommsAmounts", 0L, "fixedCommsAmounts", fixed,
                    "costRateCommsAmounts", costRate, "totalCommsAmounts", fixed + rate, "totalCostCommsAmounts", costRate,
                    "costProfitAmounts", profit, "examineProfitAmounts", profit - fixed - rate));
        }
        return rows;
    }

    /** 业绩 (old ERP): my commission lines and my rank among the salesmen of my store and of the group. */
    private static Object saleComms(Req r) {
        String me = r.s("salesId") != null ? r.s("salesId") : r.userId();
        Object salesId = r.data.remove("salesId");
        List<Map<String, Object>> all = commissions(r);
        r.data.put("salesId", salesId);
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> row : all) if (me.equals(Json.str(row, "salesId"))) mine.add(row);
        String myCompany = r.store.nameOf("users", me, "companyId");
        List<Map<String, Object>> store = new ArrayList<>();
        for (Map<String, Object> row : all) if (myCompany.equals(r.store.nameOf("users", row.get("salesId"), "companyId"))) store.add(row);
        Map<String, Object> map = Json.obj("qty", (long) Query.sum(mine, "qty"), "amounts", Query.sum(mine, "amounts"));
        String[][] ranks = {{"Ranking", "totalCommsAmounts"}, {"QtyRanking", "qty"}, {"AmountsRanking", "amounts"}, {"CostRanking", "totalCostCommsAmounts"}};
        for (String[] k : ranks) {
            map.put("store" + k[0], rank(store, me, k[1]));
            map.put("company" + k[0], rank(all, me, k[1]));
        }
        r.mapData = map;
        return Query.sort(mine, "-businessDate", "billId");
    }

    private static String rank(List<Map<String, Object>> rows, String me, String key) {
        List<Map<String, Object>> per = Query.sort(Query.group(rows, x -> Json.str(x, "salesId"), Query.keys("salesId"), key), "-" + key);
        int pos = 0;
        for (int i = 0; i < per.size(); i++) if (me.equals(Json.str(per.get(i), "groupKey"))) pos = i + 1;
        return (pos == 0 ? "-" : String.valueOf(pos)) + "/" + per.size();
    }

    /** 门店成本查询: one row per serial number in stock, one per product and warehouse for goods without. */
    private static Object storeCost(Req r) {
        String day = r.s("queryDate");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> st : r.facts().imeis(day).values()) {
            if (!stockRowOk(r, st) || !Query.fuzzy(st, r.s("imei"), "imei", "imei2")) continue;
            if (!Query.in(r.s("supplierBiz.supplierId"), st.get("supplierId"))) continue;
            double cost = r.facts().unitCost(st.get("productId"), Json.str(st, "imei"));
            rows.add(storeCostRow(r, st, st.get("productId"), 1, cost, Json.str(st, "purDate"), Json.str(st, "currentWarehousePurDate"),
                    Json.str(st, "imei"), Json.str(st, "imei2"), nz(st.get("supplierName"))));
        }
        if (r.s("imei") == null && r.s("supplierBiz.supplierId") == null) {
            for (Map<String, Object> st : r.facts().stock(day)) {
                Map<String, Object> p = r.store.byId("products", st.get("productId"));
                if (Json.num(p, "imeiCount") == 1 || !stockRowOk(r, st)) continue;
                rows.add(storeCostRow(r, st, st.get("productId"), (long) Json.num(st, "qty"), Json.num(st, "costAmount"), "", "", "", "", ""));
            }
        }
        return Query.page(r, Query.sort(rows, "warehouseName", "productFullName", "imei1"));
    }

    private static Map<String, Object> storeCostRow(Req r, Map<String, Object> st, Object productId, long qty, double cost, String purDate,
                                                    String here, String imei, String imei2, Object supplier) {
        Map<String, Object> p = r.store.byId("products", productId);
        Object wh = st.get("warehouseId");
        return Json.obj("companyName", r.store.nameOf("companies", r.store.nameOf("warehouses", wh, "companyId"), "name"),
                "warehouseName", r.store.nameOf("warehouses", wh, "name"), "productFullName", p.get("fullName"), "productName", p.get("name"),
                "productBrandName", r.store.nameOf("brands", p.get("brandId"), "name"), "productCategoryName", r.facts().categoryName(p),
                "supplierName", supplier, "imei1", imei, "imei2", nz(imei2), "imei3", "", "qty", qty,
                "costAmount", String.format(java.util.Locale.ROOT, "%.2f", cost), "costWarehouse", String.format(java.util.Locale.ROOT, "%.2f", cost),
                "costWarehouseUnit", String.format(java.util.Locale.ROOT, "%.2f", qty == 0 ? 0 : cost / qty), "purDate", purDate, "companyPurDate", here,
                "stockAge", purDate.isEmpty() ? "" : String.valueOf(days(purDate, r.s("queryDate"))),
                "companyStockAge", here.isEmpty() ? "" : String.valueOf(days(here, r.s("queryDate"))));
    }

    /** Company, warehouse and product filters of a stock row or serial-number state. */
    private static boolean stockRowOk(Req r, Map<String, Object> st) {
        if (st.containsKey("inStock") && !Boolean.TRUE.equals(st.get("inStock"))) return false;
        return Query.company(r, "companyBiz", st.get("companyId")) && Query.warehouse(r, "warehouseBiz", st.get("warehouseId"))
                && Query.product(r, "productBiz", st.get("productId"));
    }

    private static List<Map<String, Object>> stockRows(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> st : r.facts().stock(r.s("queryDate"))) {
            Map<String, Object> p = r.store.byId("products", st.get("productId"));
            if (stockRowOk(r, st) && Query.fuzzy(p, r.s("fuzzyMatch"), "name", "fullName", "code", "barcode")) out.add(st);
        }
        return out;
    }

    /** 库存 by product, with totals in mapData and per-warehouse lines when showWarehouseDetail=1. */
    private static Object inventoryByProduct(Req r) {
        boolean price = !"0".equals(r.s("showPrice"));
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> st : stockRows(r)) {
            Map<String, Object> p = r.store.byId("products", st.get("productId"));
            Map<String, Object> row = rows.get(Json.str(p, "id"));
            if (row == null) {
                rows.put(Json.str(p, "id"), row = Json.obj("productId", p.get("id"), "productFullName", p.get("fullName"), "qty", 0L,
                        "costAmount", 0.0, "amounts", 0.0));
                // without showWarehouseDetail the app loads a product's warehouses when its row is opened
                if ("1".equals(r.s("showWarehouseDetail"))) row.put("warehouseDetails", new ArrayList<Object>());
            }
            row.put("qty", (long) (Json.num(row, "qty") + Json.num(st, "qty")));
            row.put("costAmount", Json.num(row, "costAmount") + Json.num(st, "costAmount"));
            row.put("amounts", Json.num(row, "amounts") + Json.num(st, "qty") * Json.num(p, "retailPrice"));
            if ("1".equals(r.s("showWarehouseDetail"))) {
                @SuppressWarnings("unchecked") List<Object> wh = (List<Object>) row.get("warehouseDetails");
                wh.add(Json.obj("warehouseId", st.get("warehouseId"), "warehouseName", r.store.nameOf("warehouses", st.get("warehouseId"), "name"),
                        "qty", (long) Json.num(st, "qty")));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>(rows.values());
        double cost = Query.sum(out, "costAmount");
        for (Map<String, Object> row : out) {
            double q = Json.num(row, "qty");
            row.put("avgCost", price ? String.valueOf(Json.round2(q == 0 ? 0 : Json.num(row, "costAmount") / q)) : "");
            row.put("costAmount", price ? String.valueOf(Json.round2(Json.num(row, "costAmount"))) : "");
        }
        r.mapData = Json.obj("qty", (long) Query.sum(out, "qty"), "costAmount", price ? String.valueOf(Json.round2(cost)) : "",
                "amounts", Query.sum(out, "amounts"));
        return Query.page(r, Query.sort(out, "productFullName", "productId"));
    }

    /** 库存 by warehouse: qty and cost per warehouse, totals in mapData. */
    private static Object inventoryByWarehouse(Req r) {
        boolean price = !"0".equals(r.s("showPrice"));
        List<Map<String, Object>> out = Query.group(stockRows(r), st -> Json.str(st, "warehouseId"), Query.keys("warehouseId"), "qty", "costAmount");
        for (Map<String, Object> g : out) {
            g.put("warehouseName", r.store.nameOf("warehouses", g.get("warehouseId"), "name"));
            g.put("qty", (long) Json.num(g, "qty"));
            g.put("amounts", price ? Json.round2(Json.num(g, "costAmount")) : 0.0);
            g.remove("costAmount");
            g.remove("groupKey");
        }
        r.mapData = Json.obj("qty", (long) Query.sum(out, "qty"), "amounts", Query.sum(out, "amounts"));
        return Query.page(r, Query.sort(out, "warehouseId"));
    }

    /**
     * Work goals: store goals (goalType 1) have targets per company, salesman goals (2) per
     * salesman. completeQty sums the goal's measure (qty or amount) of sales in its period;
     * completeRate and diffRate are fractions (0.6541 = 65.41%, BigDecimal so that the
     * writer keeps the four places). status 0 = current goals, 1 = finished
     * ones; dateEnd (截止日期) keeps the goals begun by that day. bySalesman answers one row per
     * salesman (a store goal is then split evenly among the store's salesmen).
     */
    private static Object goals(Req r, boolean bySalesman) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String today = Store.today();
        for (Map<String, Object> g : r.store.list("workGoals")) {
            boolean history = Json.str(g, "dateEnd").compareTo(today) < 0;
            if (r.s("status") != null && history != "1".equals(r.s("status"))) continue;
            if (!Query.in(r.s("workGoalId"), g.get("id")) || !Query.fuzzy(g, r.s("fuzzyMatch"), "workName", "workGoalName")) continue;
            // workCycle is the id of the 工作周期 entry; the goal keeps the period's name
            String cycle = r.store.byId("dictionaries", r.s("workCycle")) == null ? r.s("workCycle") : r.store.nameOf("dictionaries", r.s("workCycle"), "dictValue");
            if (!Query.in(r.s("workGoal"), g.get("workGoalTarget")) || !Query.in(cycle, g.get("workGoalPeriod"))) continue;
            if (!Query.in(r.s("workTypeId"), g.get("workTypeId")) || !Query.in(r.s("goalType"), g.get("goalType"))) continue;
            if (r.s("dateEnd") != null && Json.str(g, "dateStart").compareTo(r.s("dateEnd")) > 0) continue;
            for (Map<String, Object> target : Json.maps(g.get("targets"))) {
                List<String[]> who = new ArrayList<>(); // {companyId, salesId, share}
                if (Json.str(target, "salesId") != null) {
                    who.add(new String[]{r.store.nameOf("users", target.get("salesId"), "companyId"), Json.str(target, "salesId"), "1"});
                } else if (bySalesman) {
                    List<String> men = new ArrayList<>();
                    for (Map<String, Object> u : r.store.list("users")) {
                        if (Json.num(u, "isSales") == 1 && Json.str(target, "companyId").equals(Json.str(u, "companyId"))) men.add(Json.str(u, "id"));
                    }
                    for (String m : men) who.add(new String[]{Json.str(target, "companyId"), m, String.valueOf(1.0 / men.size())});
                } else {
                    who.add(new String[]{Json.str(target, "companyId"), null, "1"});
                }
                for (String[] w : who) {
                    if (!Query.company(r, "companyBiz", w[0]) || bySalesman && !Query.in(r.s("salesId"), w[1])) continue;
                    if (!Query.in(r.s("storeTag"), r.store.nameOf("companies", w[0], "storeTagId"))) continue;
                    rows.add(goalRow(r, g, w[0], w[1], Json.num(target, "qty") * Double.parseDouble(w[2])));
                }
            }
        }
        return Query.page(r, Query.sort(rows, "-completeRate", "workGoalId", "companyId", "salesId"));
    }

    private static Map<String, Object> goalRow(Req r, Map<String, Object> g, String companyId, String salesId, double target) {
        String start = Json.str(g, "dateStart"), end = Json.str(g, "dateEnd");
        boolean byAmount = "amount".equals(Json.str(g, "measure"));
        double done = 0;
        for (Map<String, Object> f : r.facts().sales()) {
            if (!Query.between(Json.str(f, "businessDate"), start, end) || !companyId.equals(Json.str(f, "companyId"))) continue;
            if (salesId != null && !salesId.equals(Json.str(f, "salesId"))) continue;
            if (Json.str(g, "categoryCode") != null && !String.valueOf(f.get("categoryCode")).startsWith(Json.str(g, "categoryCode"))) continue;
            done += Json.num(f, byAmount ? "amount" : "qty");
        }
        long total = ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) + 1;
        long passed = Math.max(0, Math.min(total, ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.now()) + 1));
        double rate = Query.rate(done, target);
        return Json.obj("workGoalId", g.get("id"), "workGoalName", g.get("workGoalName"), "workGoalTarget", g.get("workGoalTarget"),
                "workGoalPeriod", g.get("workGoalPeriod"), "companyId", companyId, "companyCode", r.store.nameOf("companies", companyId, "gsdm"),
                "companyName", r.store.nameOf("companies", companyId, "name"), "salesId", salesId == null ? "" : salesId,
                "salesName", salesId == null ? "" : r.store.nameOf("users", salesId, "realName"), "workGoalQty", Json.round2(target),
                "completeQty", Json.round2(done), "completeRate", BigDecimal.valueOf(rate).movePointLeft(2),
                "diffRate", BigDecimal.valueOf(Json.round2(rate - Query.rate(passed, total))).movePointLeft(2),
                "dateStart", start, "dateEnd", end);
    }

    static long days(String from, String to) {
        if (from == null || from.isEmpty()) return 0;
        return ChronoUnit.DAYS.between(LocalDate.parse(from.substring(0, 10)), to == null ? LocalDate.now() : LocalDate.parse(to));
    }

    static Object nz(Object v) {
        return v == null ? "" : v;
    }
}
