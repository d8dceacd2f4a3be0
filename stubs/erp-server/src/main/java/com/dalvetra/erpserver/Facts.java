// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Facts derived from the stored bills on each request: sale lines, stock moves and IMEI states,
// cash movements and receivable/payable movements. Reports, analysis and look-ups read these.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Facts {
    static final List<String> SALE_TYPES = Arrays.asList("RETAIL", "RETAILR", "WSA", "WSAR");
    private static final List<String> SALE_SECTIONS = Arrays.asList("productDetails", "mbpackDetails", "assuranceDetails", "stageDetails");

    final Store s;
    private final Map<String, Map<String, Object>> purchaseOfImei = new HashMap<>();
    private final Map<String, double[]> purchaseOfProduct = new HashMap<>();
    private List<Map<String, Object>> sales, moves, cash, ledger;
    private final Map<String, List<Map<String, Object>>> stockCache = new HashMap<>();

    Facts(Store s) {
        this.s = s;
        for (Map<String, Object> b : s.list("bills")) {
            if (!"PURCHASE".equals(b.get("billType")) || !Bills.effective(b)) continue;
            for (Map<String, Object> line : Bills.lines(b, "productDetails")) {
                double[] t = purchaseOfProduct.get(Json.str(line.get("productId")));
                if (t == null) purchaseOfProduct.put(Json.str(line.get("productId")), t = new double[2]);
                t[0] += Bills.qty(line);
                t[1] += Bills.amount(line);
                for (String imei : Bills.imeis(line)) {
                    purchaseOfImei.put(imei, Json.obj("purUnitPrice", Bills.unitPrice(line), "purDate", b.get("businessDate"),
                            "supplierId", b.get("supplierId"), "supplierName", b.get("supplierName"), "productId", line.get("productId"),
                            "imeiStatusName", line.get("imeiStatusName") == null ? "良品" : line.get("imeiStatusName"),
                            "imei2", imei2(line, imei)));
                }
            }
        }
    }

    private static Object imei2(Map<String, Object> line, String imei) {
        Map<String, Object> second = Json.map(line.get("imei2s"));
        return second == null || second.get(imei) == null ? "" : second.get(imei);
    }

    /** Purchase facts of one serial number: purUnitPrice, purDate, supplierId/Name, productId, imeiStatusName, imei2. */
    Map<String, Object> purchase(String imei) {
        return purchaseOfImei.get(imei);
    }

    /** Cost of one unit: the IMEI's purchase price, else the product's average purchase price, else its list cost. */
    double unitCost(Object productId, String imei) {
        Map<String, Object> p = imei == null ? null : purchaseOfImei.get(imei);
        if (p != null) return Json.num(p.get("purUnitPrice"));
        double[] t = purchaseOfProduct.get(Json.str(productId));
        if (t != null && t[0] != 0) return t[1] / t[0];
        return Json.num(s.byId("products", productId), "purchasePrice");
    }

    /** One row per sold line of effective RETAIL/RETAILR/WSA/WSAR bills (returns negative). */
    List<Map<String, Object>> sales() {
        if (sales != null) return sales;
        sales = new ArrayList<>();
        for (Map<String, Object> b : s.list("bills")) {
            String type = Json.str(b.get("billType"));
            if (!SALE_TYPES.contains(type) || !Bills.effective(b)) continue;
            int sign = type.endsWith("R") ? -1 : 1;
            for (String sec : SALE_SECTIONS) {
                for (Map<String, Object> line : Bills.lines(b, sec)) {
                    Map<String, Object> p = s.byId("products", line.get("productId"));
                    if (p == null) p = new HashMap<>();
                    double qty = sign * (Bills.qty(line) == 0 ? 1 : Bills.qty(line));
                    double amount = sign * ("stageDetails".equals(sec) ? Json.num(line.get("settleAmounts")) : Bills.amount(line));
                    String imei = Bills.imeis(line).isEmpty() ? null : Bills.imeis(line).get(0);
                    double cost = "productDetails".equals(sec) ? qty * unitCost(line.get("productId"), imei) : qty * Json.num(p.get("purchasePrice"));
                    String warehouseId = Json.str(line.get("warehouseId")) != null ? Json.str(line.get("warehouseId")) : Json.str(b.get("warehouseId"));
                    Map<String, Object> pur = imei == null ? null : purchaseOfImei.get(imei);
                    Map<String, Object> f = Json.obj("billId", b.get("billId"), "billType", type, "billTypeName", Bills.typeName(s, type),
                            "businessDate", b.get("businessDate"), "createTime", b.get("createTime"), "hour", hour(b),
                            "companyId", b.get("companyId"), "companyName", b.get("companyName"), "companyCode", b.get("gsdm"),
                            "companyTypeId", s.nameOf("companies", b.get("companyId"), "companyTypeId"),
                            "companyTypeName", s.nameOf("companies", b.get("companyId"), "companyTypeName"),
                            "warehouseId", warehouseId, "warehouseName", s.nameOf("warehouses", warehouseId, "name"),
                            "productId", line.get("productId"), "productFullName", p.get("fullName") != null ? p.get("fullName") : line.get("productFullName"),
                            "productName", p.get("name"), "categoryCode", p.get("categoryCode"), "categoryName", categoryName(p),
                            "topCategoryName", topCategoryName(p), "brandId", p.get("brandId"), "brandName", s.nameOf("brands", p.get("brandId"), "name"),
                            "productCode", p.get("code"), "mbPackTag", p.get("mbPackTag") == null ? 0L : p.get("mbPackTag"),
                            "imei", imei == null ? "" : imei, "qty", qty, "unitPrice", Bills.unitPrice(line), "amount", amount,
                            "costAmount", cost, "profit", amount - cost,
                            "salesId", first(line.get("salesId"), b.get("salesId")), "salesName", first(line.get("salesName"), b.get("salesName")),
                            "salesId2", line.get("salesId2"), "salesName2", line.get("salesName2"),
                            "custId", b.get("custId"), "custName", b.get("custName"), "memberId", b.get("memberId"),
                            "channelAreaName", s.nameOf("channelAreas", s.nameOf("custSuppliers", b.get("custId"), "channelAreaId"), "name"),
                            "memberName", b.get("name"), "saleType", type.startsWith("RETAIL") ? "零售" : "批发",
                            "keyPhone", line.get("keyPhone"), "relevanceImei", line.get("relevanceImei"), "openningDate", line.get("openningDate"),
                            "point", Json.num(line.get("point")), "settleAmounts", sign * Json.num(line.get("settleAmounts")),
                            "ccTypeId", line.get("ccTypeId"), "ccTypeName", line.get("ccTypeName"), "ccId", p.get("ccId"),
                            "mbPackCategoryId", p.get("mbPackCategoryId"), "mbPackCategoryName", p.get("mbPackCategoryName"),
                            "cashId", p.get("cashId"), "storeTagId", s.nameOf("companies", b.get("companyId"), "storeTagId"),
                            "mbpackCustTypeName", line.get("mbpackCustTypeName"), "supplierCustId", line.get("supplierCustId"),
                            "supplierCustName", line.get("supplierCustName"), "remark", line.get("remark"),
                            "supplierId", pur == null ? "" : pur.get("supplierId"), "supplierName", pur == null ? "" : pur.get("supplierName"),
                            "createrId", b.get("createrId"), "createrName", b.get("createrName"), "section", sec);
                    sales.add(f);
                }
            }
        }
        return sales;
    }

    private static Object first(Object a, Object b) {
        return Json.str(a) != null ? a : b;
    }

    private static long hour(Map<String, Object> b) {
        long t = (long) Json.num(b.get("createTime"));
        return java.time.Instant.ofEpochMilli(t).atZone(java.time.ZoneId.systemDefault()).getHour();
    }

    String categoryName(Map<String, Object> p) {
        Map<String, Object> c = s.find("categories", "categoryCode", p.get("categoryCode"));
        return c == null ? "" : Json.str(c, "name");
    }

    String topCategoryName(Map<String, Object> p) {
        String code = Json.str(p.get("categoryCode"));
        if (code == null) return "";
        Map<String, Object> c = s.find("categories", "categoryCode", code.substring(0, Math.min(2, code.length())));
        return c == null ? "" : Json.str(c, "name");
    }

    /**
     * Stock moves of physical goods, in time order: purchases in, sales out, returns in,
     * transfers out of the source (unless terminated) and into the target once received.
     */
    List<Map<String, Object>> moves() {
        if (moves != null) return moves;
        moves = new ArrayList<>();
        for (Map<String, Object> b : s.list("bills")) {
            String type = Json.str(b.get("billType"));
            if (!Bills.effective(b)) continue;
            int sign;
            String wh;
            if ("PURCHASE".equals(type) || "RETAILR".equals(type) || "WSAR".equals(type)) {
                sign = 1;
                wh = Json.str(b.get("warehouseId"));
            } else if ("RETAIL".equals(type) || "WSA".equals(type)) {
                sign = -1;
                wh = Json.str(b.get("warehouseId"));
            } else if (type.endsWith("OUT") && Json.num(b.get("allocStatus")) != -1) {
                sign = -1;
                wh = Json.str(b.get("warehouseId"));
            } else if (type.endsWith("IN")) {
                sign = 1;
                wh = Json.str(b.get("toWarehouseId"));
            } else {
                continue;
            }
            for (Map<String, Object> line : Bills.lines(b, "productDetails")) {
                Map<String, Object> p = s.byId("products", line.get("productId"));
                if (p == null || Json.num(p.get("mbPackTag")) != 0) continue;
                String w = Json.str(line.get("warehouseId")) != null && !type.endsWith("IN") ? Json.str(line.get("warehouseId")) : wh;
                List<String> imeis = Bills.imeis(line);
                if (imeis.isEmpty()) {
                    double q = sign * Bills.qty(line);
                    moves.add(move(b, w, p, null, q, q * unitCost(p.get("id"), null)));
                } else {
                    for (String imei : imeis) moves.add(move(b, w, p, imei, sign, sign * unitCost(p.get("id"), imei)));
                }
            }
        }
        Query.sort(moves, "businessDate", "createTime", "seq");
        return moves;
    }

    private Map<String, Object> move(Map<String, Object> b, String warehouseId, Map<String, Object> p, String imei, double qty, double cost) {
        return Json.obj("businessDate", b.get("businessDate"), "createTime", b.get("createTime"), "seq", (long) (moves.size()),
                "billId", b.get("billId"), "billType", b.get("billType"), "warehouseId", warehouseId,
                "companyId", s.nameOf("warehouses", warehouseId, "companyId"), "productId", p.get("id"), "imei", imei,
                "qty", qty, "costAmount", cost, "createrName", b.get("createrName"), "amounts", qty * Bills.unitPrice(firstLine(b, p, imei)));
    }

    private static Map<String, Object> firstLine(Map<String, Object> b, Map<String, Object> p, String imei) {
        for (Map<String, Object> l : Bills.lines(b, "productDetails")) {
            if (Json.str(p.get("id")).equals(Json.str(l.get("productId"))) && (imei == null || Bills.imeis(l).contains(imei))) return l;
        }
        return new HashMap<>();
    }

    /** Stock on a day (null = now) per warehouse and product: {warehouseId, companyId, productId, qty, costAmount}. */
    List<Map<String, Object>> stock(String asOf) {
        List<Map<String, Object>> cached = stockCache.get(String.valueOf(asOf));
        if (cached != null) return cached;
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> m : moves()) {
            if (asOf != null && Json.str(m.get("businessDate")).compareTo(asOf) > 0) continue;
            String k = m.get("warehouseId") + "|" + m.get("productId");
            Map<String, Object> row = rows.get(k);
            if (row == null) {
                rows.put(k, row = Json.obj("warehouseId", m.get("warehouseId"), "companyId", m.get("companyId"),
                        "productId", m.get("productId"), "qty", 0.0, "costAmount", 0.0));
            }
            row.put("qty", Json.num(row.get("qty")) + Json.num(m.get("qty")));
            row.put("costAmount", Json.num(row.get("costAmount")) + Json.num(m.get("costAmount")));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows.values()) if (Json.num(row.get("qty")) != 0) out.add(row);
        stockCache.put(String.valueOf(asOf), out);
        return out;
    }

    double stockQty(Object warehouseId, Object productId) {
        double q = 0;
        for (Map<String, Object> row : stock(null)) {
            if ((warehouseId == null || Json.str(warehouseId).equals(Json.str(row.get("warehouseId"))))
                    && Json.str(productId).equals(Json.str(row.get("productId")))) q += Json.num(row.get("qty"));
        }
        return q;
    }

    /**
     * State of every known serial number on a day (null = now): productId, warehouseId, inStock,
     * purDate (first purchase), currentWarehousePurDate (arrival in its warehouse), purchase facts.
     */
    Map<String, Map<String, Object>> imeis(String asOf) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> m : moves()) {
            String imei = Json.str(m.get("imei"));
            if (imei == null || asOf != null && Json.str(m.get("businessDate")).compareTo(asOf) > 0) continue;
            Map<String, Object> st = out.get(imei);
            if (st == null) {
                st = Json.obj("imei", imei, "productId", m.get("productId"), "purDate", m.get("businessDate"));
                Map<String, Object> pur = purchaseOfImei.get(imei);
                if (pur != null) st.putAll(pur);
                out.put(imei, st);
            }
            boolean in = Json.num(m.get("qty")) > 0;
            st.put("inStock", in);
            st.put("warehouseId", m.get("warehouseId"));
            st.put("companyId", m.get("companyId"));
            if (in) st.put("currentWarehousePurDate", m.get("businessDate"));
        }
        return out;
    }

    /** Money in and out of accounts: receipts of retail, down payments and wholesale receipts, payments, incomes, expenses. */
    List<Map<String, Object>> cash() {
        if (cash != null) return cash;
        cash = new ArrayList<>();
        for (Map<String, Object> b : s.list("bills")) {
            String type = Json.str(b.get("billType"));
            if (!Bills.effective(b)) continue;
            int sign;
            if (Arrays.asList("RETAIL", "RETAIL_DP", "SALE_RECEIPT", "INCOME").contains(type)) sign = 1;
            else if (Arrays.asList("RETAILR", "PAYMENT", "EXPENSE").contains(type)) sign = -1;
            else continue;
            for (Map<String, Object> line : Bills.lines(b, "cashDetails")) {
                double a = Json.num(line.get("amounts"));
                if (a == 0 || Boolean.TRUE.equals(line.get("fromDp"))) continue; // down payment money came in with the RETAIL_DP
                cash.add(Json.obj("businessDate", b.get("businessDate"), "createTime", b.get("createTime"), "billId", b.get("billId"),
                        "billType", type, "billTypeName", Bills.typeName(s, type), "companyId", b.get("companyId"), "companyName", b.get("companyName"),
                        "accountId", line.get("accountId"), "accountName", line.get("accountName"),
                        "accountCompanyId", s.nameOf("accounts", line.get("accountId"), "acctCompanyId"),
                        "cashId", line.get("cashId"), "cashName", line.get("cashName"), "cashType", line.get("cashType"),
                        "inAmount", sign > 0 ? a : 0.0, "outAmount", sign < 0 ? a : 0.0, "amount", sign * a,
                        "partnerId", first(b.get("custId"), b.get("supplierId")), "createrId", b.get("createrId"),
                        "brokerUserId", first(b.get("salesId"), b.get("createrId")),
                        "summary", Json.str(b.get("remark")) != null ? b.get("remark") : Bills.typeName(s, type) + " " + first(b.get("custName"), first(b.get("supplierName"), b.get("name")))));
            }
        }
        return cash;
    }

    /** Receivable and payable movements per partner: wholesale sales and orders, receipts, purchases, payments. */
    List<Map<String, Object>> ledger() {
        if (ledger != null) return ledger;
        ledger = new ArrayList<>();
        for (Map<String, Object> b : s.list("bills")) {
            String type = Json.str(b.get("billType"));
            if (!Bills.effective(b)) continue;
            if ("WSA".equals(type) || "WSAR".equals(type) || "WSAO".equals(type) || "PURCHASE".equals(type)) {
                boolean recv = !"PURCHASE".equals(type);
                int sign = "WSAR".equals(type) ? -1 : 1;
                for (Map<String, Object> line : Bills.lines(b, "productDetails")) {
                    double a = Bills.amount(line);
                    ledger.add(entry(b, recv ? b.get("custId") : b.get("supplierId"), line, recv && sign > 0 ? a : 0, recv && sign < 0 ? a : 0,
                            recv ? 0 : a, 0));
                }
            } else if ("SALE_RECEIPT".equals(type)) {
                ledger.add(entry(b, b.get("custId"), null, 0, Json.num(b.get("amounts")), 0, 0));
            } else if ("PAYMENT".equals(type)) {
                ledger.add(entry(b, b.get("supplierId"), null, 0, 0, 0, Json.num(b.get("amounts"))));
            }
        }
        Query.sort(ledger, "businessDate", "createTime");
        return ledger;
    }

    private Map<String, Object> entry(Map<String, Object> b, Object partnerId, Map<String, Object> line, double recvUp, double recvDown, double payUp, double payDown) {
        Map<String, Object> p = line == null ? null : s.byId("products", line.get("productId"));
        return Json.obj("businessDate", b.get("businessDate"), "createTime", b.get("createTime"), "billId", b.get("billId"),
                "billType", b.get("billType"), "billTypeName", Bills.typeName(s, b.get("billType")),
                "companyId", b.get("companyId"), "companyName", b.get("companyName"),
                "partnerId", partnerId, "partnerName", s.nameOf("custSuppliers", partnerId, "name"),
                "productFullName", line == null ? "" : line.get("productFullName"), "productTag", p == null ? 0L : p.get("mbPackTag"),
                "qty", line == null ? 0.0 : Bills.qty(line), "unitPrice", line == null ? 0.0 : Bills.unitPrice(line),
                "receivableIncrease", recvUp, "receivableReduce", recvDown, "payableIncrease", payUp, "payableReduce", payDown,
                "salesId", b.get("salesId"), "saleName", b.get("salesName"));
    }

    /** Receivable of a customer (positive = owes us) and payable to a supplier, from the ledger up to a day (null = now). */
    double balance(Object partnerId, String asOf) {
        double bal = 0;
        for (Map<String, Object> e : ledger()) {
            if (!Json.str(partnerId).equals(Json.str(e.get("partnerId")))) continue;
            if (asOf != null && Json.str(e.get("businessDate")).compareTo(asOf) > 0) continue;
            bal += Json.num(e.get("receivableIncrease")) - Json.num(e.get("receivableReduce"))
                    - (Json.num(e.get("payableIncrease")) - Json.num(e.get("payableReduce")));
        }
        return bal;
    }
}
