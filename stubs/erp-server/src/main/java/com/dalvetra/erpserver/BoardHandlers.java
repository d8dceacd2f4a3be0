// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Data board (数据看板): one day's sales, profit and stock per kind of object (total, category,
// company, sale type, hour, model, product) with shares and growth against the same weekday a week before.
package com.dalvetra.erpserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BoardHandlers {
    private BoardHandlers() {
    }

    /** objType -> (objId, objName) of a fact. */
    interface Obj {
        String[] of(Map<String, Object> f);
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("bi/reportBiSale", r -> board(r, "total", "category", "company", "saleType", "timeSegment"));
        t.put("bi/reportBiProfit", r -> board(r, "total", "category", "company", "timeSegment"));
        t.put("bi/reportBiSaleDetail", r -> board(r, "total", "productName", "productFullName", "company"));
        t.put("bi/reportBiInventory", BoardHandlers::inventory);
    }

    private static String day(Req r) {
        String d = r.s("queryDate");
        return d == null ? Store.today() : d;
    }

    private static String[] obj(Req r, String type, Map<String, Object> f) {
        switch (type) {
            case "total": return new String[]{"total", "合计"};
            case "category": {
                // The top categories, or the children of the category being drilled into.
                String code = String.valueOf(f.get("categoryCode")), parent = r.s("productBiz.productCategoryCode");
                int len = parent == null ? 2 : Math.min(code.length(), parent.length() + 2);
                Map<String, Object> c = r.store.find("categories", "categoryCode", code.substring(0, Math.min(len, code.length())));
                return new String[]{c == null ? code : Json.str(c, "categoryCode"), c == null ? "未分类" : Json.str(c, "name")};
            }
            case "company": return new String[]{Json.str(f, "companyId"), Json.str(f, "companyName")};
            case "saleType": return new String[]{Json.str(f, "saleType"), Json.str(f, "saleType")};
            case "timeSegment": return new String[]{String.valueOf(f.get("hour")), f.get("hour") + "点"};
            case "productName": return new String[]{Json.str(f, "productName"), Json.str(f, "productName")};
            default: return new String[]{Json.str(f, "productId"), Json.str(f, "productFullName")};
        }
    }

    private static List<Map<String, Object>> facts(Req r, String day) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : r.facts().sales()) {
            if (!day.equals(f.get("businessDate")) || !Query.company(r, "companyBiz", f.get("companyId"))) continue;
            if (!Query.product(r, "productBiz", f.get("productId"))) continue;
            String billType = r.s("billType");
            if (billType != null && !"all".equals(billType) && !Query.in(billType, f.get("billType")) && !Query.in(billType, f.get("saleType"))) continue;
            out.add(f);
        }
        return out;
    }

    /** Rows of every asked objType for the day, with the same weekday a week before as comparison. */
    private static Object board(Req r, String... types) {
        String day = day(r), before = LocalDate.parse(day).minusWeeks(1).format(Store.DAY);
        List<Map<String, Object>> now = facts(r, day), pre = facts(r, before);
        List<Object> out = new ArrayList<>();
        for (String type : types) {
            Map<String, double[]> cur = sums(r, type, now), old = sums(r, type, pre);
            Map<String, String> names = new LinkedHashMap<>();
            for (Map<String, Object> f : now) names.put(obj(r, type, f)[0], obj(r, type, f)[1]);
            for (Map<String, Object> f : pre) if (!names.containsKey(obj(r, type, f)[0])) names.put(obj(r, type, f)[0], obj(r, type, f)[1]);
            if ("total".equals(type)) names.put("total", "合计");
            double[] all = total(cur), allPre = total(old);
            for (Map.Entry<String, String> en : names.entrySet()) {
                double[] c = cur.containsKey(en.getKey()) ? cur.get(en.getKey()) : new double[3];
                double[] p = old.containsKey(en.getKey()) ? old.get(en.getKey()) : new double[3];
                double unit = c[0] == 0 ? 0 : c[1] / c[0], preUnit = p[0] == 0 ? 0 : p[1] / p[0];
                out.add(Json.obj("objType", type, "objId", en.getKey(), "objName", en.getValue(),
                        "qty", (long) c[0], "amounts", c[1], "profit", c[2], "unitPrice", unit,
                        "qtyRate", Query.rate(c[0], all[0]), "amountsRate", Query.rate(c[1], all[1]), "profitRate", Query.rate(c[2], all[2]),
                        "preQty", p[0], "preAmounts", p[1], "preProfit", p[2], "preUnitPrice", preUnit,
                        "preQtyRate", Query.rate(p[0], allPre[0]), "preAmountsRate", Query.rate(p[1], allPre[1]), "preProfitRate", Query.rate(p[2], allPre[2]),
                        "qtyIncRate", growth(c[0], p[0]), "amountsIncRate", growth(c[1], p[1]), "unitPriceIncRate", growth(unit, preUnit),
                        "profitIncRate", growth(c[2], p[2]), "stockQty", 0L, "stockQtyRate", 0L));
            }
        }
        return out;
    }

    private static Map<String, double[]> sums(Req r, String type, List<Map<String, Object>> facts) {
        Map<String, double[]> m = new LinkedHashMap<>();
        for (Map<String, Object> f : facts) {
            String id = obj(r, type, f)[0];
            double[] s = m.get(id);
            if (s == null) m.put(id, s = new double[3]);
            s[0] += Json.num(f, "qty");
            s[1] += Json.num(f, "amount");
            s[2] += Json.num(f, "profit");
        }
        return m;
    }

    private static double[] total(Map<String, double[]> m) {
        double[] t = new double[3];
        for (double[] s : m.values()) for (int i = 0; i < 3; i++) t[i] += s[i];
        return t;
    }

    private static double growth(double now, double before) {
        return before == 0 ? (now == 0 ? 0 : 100) : Query.rate(now - before, Math.abs(before));
    }

    /** Stock board: stock on the day per total, category, company and product, with shares; amounts at cost. */
    private static Object inventory(Req r) {
        String day = day(r);
        List<Map<String, Object>> stock = new ArrayList<>();
        for (Map<String, Object> st : r.facts().stock(day)) {
            Map<String, Object> p = r.store.byId("products", st.get("productId"));
            if (!Query.company(r, "companyBiz", st.get("companyId")) || !Query.product(r, "productBiz", st.get("productId"))) continue;
            Map<String, Object> f = Json.copy(st);
            f.put("categoryCode", p.get("categoryCode"));
            f.put("productFullName", p.get("fullName"));
            f.put("companyName", r.store.nameOf("companies", st.get("companyId"), "name"));
            stock.add(f);
        }
        double all = Query.sum(stock, "qty"), allCost = Query.sum(stock, "costAmount");
        List<Object> out = new ArrayList<>();
        for (String type : new String[]{"total", "category", "company", "productFullName"}) {
            Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map<String, Object> f : stock) {
                String[] o = obj(r, type, f);
                Map<String, Object> row = rows.get(o[0]);
                if (row == null) rows.put(o[0], row = Json.obj("objType", type, "objId", o[0], "objName", o[1], "stockQty", 0L, "amounts", 0.0));
                row.put("stockQty", (long) (Json.num(row, "stockQty") + Json.num(f, "qty")));
                row.put("amounts", Json.num(row, "amounts") + Json.num(f, "costAmount"));
            }
            if ("total".equals(type) && rows.isEmpty()) rows.put("total", Json.obj("objType", "total", "objId", "total", "objName", "合计", "stockQty", 0L, "amounts", 0.0));
            for (Map<String, Object> row : rows.values()) {
                row.put("stockQtyRate", Query.rate(Json.num(row, "stockQty"), all));
                row.put("amountsRate", Query.rate(Json.num(row, "amounts"), allCost));
                row.put("qty", row.get("stockQty"));
                out.add(row);
            }
        }
        return out;
    }
}
