// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// The stored bill: head fields at the top level plus "sections" of detail lines; shared bill helpers.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Bills {
    private Bills() {
    }

    static final List<String> SECTIONS = Arrays.asList("productDetails", "retailPriceApplyDetails", "mbpackDetails",
            "stageDetails", "assuranceDetails", "cashDetails");
    /** Sections whose amounts make up what the customer pays for a retail bill. */
    static final List<String> PAID = Arrays.asList("productDetails", "retailPriceApplyDetails", "mbpackDetails", "assuranceDetails");

    static Map<String, Object> find(Store s, Object billId) {
        return s.find("bills", "billId", billId);
    }

    static Map<String, Object> byId(Store s, Object id) {
        return s.find("bills", "id", id);
    }

    /** The stored bill with this billId, else 404. */
    static Map<String, Object> need(Store s, Object billId) {
        Map<String, Object> b = find(s, billId);
        if (b == null) throw new Req.Fail(404, "单据不存在：" + billId);
        return b;
    }

    @SuppressWarnings("unchecked")
    static Map<String, List<Map<String, Object>>> sections(Map<String, Object> b) {
        Object v = b.get("sections");
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<String, Object>();
            b.put("sections", v);
        }
        return (Map<String, List<Map<String, Object>>>) v;
    }

    static List<Map<String, Object>> lines(Map<String, Object> b, String section) {
        List<Map<String, Object>> l = sections(b).get(section);
        return l == null ? new ArrayList<Map<String, Object>>() : l;
    }

    /** Goods lines: productDetails, or the price-apply lines of a RETAIL_PRICE_APPLY. */
    static List<Map<String, Object>> goods(Map<String, Object> b) {
        List<Map<String, Object>> l = new ArrayList<>(lines(b, "productDetails"));
        l.addAll(lines(b, "retailPriceApplyDetails"));
        return l;
    }

    static double qty(Map<String, Object> line) {
        if (Json.str(line.get("qty")) != null) return Json.num(line.get("qty"));
        return Json.num(line.get("confirmQty"));
    }

    static double amount(Map<String, Object> line) {
        if (Json.str(line.get("amounts")) != null) return Json.num(line.get("amounts"));
        if (Json.str(line.get("confirmAmounts")) != null) return Json.num(line.get("confirmAmounts"));
        double price = Json.str(line.get("unitPrice")) != null ? Json.num(line.get("unitPrice")) : Json.num(line.get("confirmUnitPrice"));
        return qty(line) * price;
    }

    static double unitPrice(Map<String, Object> line) {
        if (Json.str(line.get("unitPrice")) != null) return Json.num(line.get("unitPrice"));
        if (Json.str(line.get("confirmUnitPrice")) != null) return Json.num(line.get("confirmUnitPrice"));
        double q = qty(line);
        return q == 0 ? 0 : amount(line) / q;
    }

    /** Serial numbers of a line: "imei" and the "imeis" list (strings or {imei}). */
    static List<String> imeis(Map<String, Object> line) {
        List<String> out = new ArrayList<>();
        String one = Json.str(line.get("imei"));
        if (one != null) out.add(one);
        Object many = line.get("imeis");
        if (many instanceof List) {
            for (Object x : (List<?>) many) {
                String v = x instanceof Map ? Json.str(Json.map(x), "imei") : Json.str(x);
                if (v != null && !out.contains(v)) out.add(v);
            }
        } else if (many instanceof String) {
            for (String v : ((String) many).split(",")) if (!v.trim().isEmpty() && !out.contains(v.trim())) out.add(v.trim());
        }
        return out;
    }

    /** Counts as done business: not waiting for approval, not cancelled or deleted. */
    static boolean effective(Map<String, Object> b) {
        int audit = (int) Json.num(b.get("auditStatus"));
        return (audit == 0 || audit == 1) && Json.num(b.get("endTag")) != -1 && !Boolean.TRUE.equals(b.get("deleted"));
    }

    static String typeName(Store s, Object billType) {
        String n = Json.str(s.settings("billTypeNames"), Json.str(billType));
        return n == null ? Json.str(billType) : n;
    }

    /** Applies {addDetails, updateDetails, delDetails} of each section in data to the bill; new lines get ids. */
    static void applySections(Store s, Map<String, Object> b, Map<String, Object> data) {
        for (String sec : SECTIONS) {
            Map<String, Object> change = Json.map(data.get(sec));
            if (change == null) continue;
            List<Map<String, Object>> lines = new ArrayList<>(lines(b, sec));
            for (Map<String, Object> del : Json.maps(change.get("delDetails"))) {
                String id = Json.str(del, "id");
                for (Iterator<Map<String, Object>> it = lines.iterator(); it.hasNext(); ) {
                    if (id != null && id.equals(Json.str(it.next().get("id")))) it.remove();
                }
            }
            for (Map<String, Object> upd : Json.maps(change.get("updateDetails"))) {
                Map<String, Object> old = null;
                for (Map<String, Object> l : lines) if (Json.str(upd, "id") != null && Json.str(upd, "id").equals(Json.str(l.get("id")))) old = l;
                if (old != null) old.putAll(Json.copy(upd));
                else lines.add(newLine(s, upd));
            }
            for (Map<String, Object> add : Json.maps(change.get("addDetails"))) lines.add(newLine(s, add));
            sections(b).put(sec, lines);
        }
    }

    private static Map<String, Object> newLine(Store s, Map<String, Object> sent) {
        Map<String, Object> line = Json.copy(sent);
        String id = Json.str(line.get("id"));
        if (id == null || id.startsWith("-")) line.put("id", s.newId());
        return line;
    }

    /**
     * Fills what the server derives for a stored bill: names of referenced rows, line ids and
     * totals (qty, amounts), and the default states. Run on seeded bills and after every save.
     */
    static void normalize(Store s, Map<String, Object> b) {
        if (Json.str(b.get("id")) == null) b.put("id", s.newId());
        if (Json.str(b.get("businessDate")) == null) b.put("businessDate", Store.today());
        if (b.get("createTime") == null) b.put("createTime", Store.now());
        if (b.get("auditStatus") == null) b.put("auditStatus", 0L);
        if (b.get("endTag") == null) b.put("endTag", 0L);
        if (Json.str(b.get("flowName")) == null) b.put("flowName", "");
        if ((Json.str(b.get("companyId")) == null || String.valueOf(b.get("billType")).endsWith("OUT")) && Json.str(b.get("warehouseId")) != null) {
            b.put("companyId", s.nameOf("warehouses", b.get("warehouseId"), "companyId"));
        }
        Map<String, Object> company = s.byId("companies", b.get("companyId"));
        if (company != null) {
            b.put("companyName", company.get("name"));
            b.put("gsdm", company.get("gsdm"));
        }
        name(s, b, "createrId", "createrName", "users", "realName");
        name(s, b, "salesId", "salesName", "users", "realName");
        name(s, b, "custId", "custName", "custSuppliers", "name");
        name(s, b, "supplierId", "supplierName", "custSuppliers", "name");
        name(s, b, "warehouseId", "warehouseName", "warehouses", "name");
        name(s, b, "toWarehouseId", "toWarehouseName", "warehouses", "name");
        if (Json.str(b.get("toWarehouseId")) != null) {
            b.put("toCompanyId", s.nameOf("warehouses", b.get("toWarehouseId"), "companyId"));
            b.put("toCompanyName", s.nameOf("companies", b.get("toCompanyId"), "name"));
        }
        if (Json.str(b.get("memberId")) != null && Json.str(b.get("name")) == null) {
            Map<String, Object> m = s.byId("members", b.get("memberId"));
            if (m != null) {
                b.put("name", m.get("name"));
                b.put("mobilePhone", m.get("mobilePhone"));
            }
        }
        double qty = 0, amounts = 0, cash = 0;
        for (String sec : SECTIONS) {
            for (Map<String, Object> line : lines(b, sec)) {
                if (Json.str(line.get("id")) == null || Json.str(line.get("id")).startsWith("-")) line.put("id", s.newId());
                if (Json.str(line.get("productId")) != null && Json.str(line.get("productFullName")) == null) {
                    line.put("productFullName", s.nameOf("products", line.get("productId"), "fullName"));
                }
                name(s, line, "warehouseId", "warehouseName", "warehouses", "name");
                name(s, line, "salesId", "salesName", "users", "realName");
                if ("cashDetails".equals(sec)) {
                    Map<String, Object> info = s.byId("cashInfos", line.get("cashId"));
                    if (info != null) {
                        if (Json.str(line.get("cashName")) == null) line.put("cashName", info.get("cashName"));
                        if (Json.str(line.get("cashType")) == null) line.put("cashType", info.get("cashType"));
                        if (Json.str(line.get("accountId")) == null) line.put("accountId", info.get("accountId"));
                    }
                    name(s, line, "accountId", "accountName", "accounts", "name");
                    cash += Json.num(line.get("amounts"));
                } else if (PAID.contains(sec)) {
                    amounts += amount(line);
                    if (!"mbpackDetails".equals(sec) && !"assuranceDetails".equals(sec)) qty += qty(line);
                }
            }
        }
        if (Json.str(b.get("salesId")) == null && !goods(b).isEmpty() && Json.str(goods(b).get(0).get("salesId")) != null) {
            b.put("salesId", goods(b).get(0).get("salesId"));
            b.put("salesName", goods(b).get(0).get("salesName"));
        }
        b.put("qty", qty);
        if (goods(b).isEmpty() && lines(b, "mbpackDetails").isEmpty() && lines(b, "assuranceDetails").isEmpty()) {
            if (Json.str(b.get("totalAmounts")) != null) amounts = Json.num(b.get("totalAmounts"));
            else if (cash != 0) amounts = cash;
            else amounts = Json.num(b.get("amounts"));
        }
        b.put("amounts", Json.round2(amounts));
        if (Json.str(b.get("billStatus")) == null && "RETAIL_DP".equals(b.get("billType"))) {
            b.put("billStatus", 1L);
            b.put("avlAmount", b.get("amounts"));
        }
        if ("IALCOUT".equals(b.get("billType")) || "TRANS_OUT".equals(b.get("billType"))) {
            if (b.get("allocStatus") == null) b.put("allocStatus", 0L);
        }
    }

    private static void name(Store s, Map<String, Object> row, String idKey, String nameKey, String coll, String field) {
        if (Json.str(row.get(idKey)) != null && Json.str(row.get(nameKey)) == null) row.put(nameKey, s.nameOf(coll, row.get(idKey), field));
    }

    /** Stores a new bill under a fresh bill number of its type. */
    static void add(Store s, Map<String, Object> b) {
        if (Json.str(b.get("billId")) == null) b.put("billId", s.newBillId(Json.str(b.get("billType"))));
        s.list("bills").add(b);
    }

    /** The head of a bill as rows show it: everything but the sections. */
    static Map<String, Object> head(Map<String, Object> b) {
        Map<String, Object> h = new LinkedHashMap<>();
        for (Map.Entry<String, Object> en : b.entrySet()) {
            if (!"sections".equals(en.getKey()) && !"approval".equals(en.getKey())) h.put(en.getKey(), Json.copy(en.getValue()));
        }
        return h;
    }
}
