// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Shared helpers of every family: paging, the request's filters (by dimension), sums and groups.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Query {
    private Query() {
    }

    interface Key {
        String of(Map<String, Object> row);
    }

    /** The requested page of rows (all rows without a page) and returndata.page with the total. */
    static List<Map<String, Object>> page(Req r, List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = rows;
        if (r.paged()) {
            int from = Math.min(rows.size(), (r.pageNo() - 1) * r.pageSize());
            out = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + r.pageSize())));
        }
        Map<String, Object> p = Json.obj("totalcount", (long) rows.size(), "pagesize", (long) (r.paged() ? r.pageSize() : rows.size()),
                "requestpage", (long) (r.paged() ? r.pageNo() : 1));
        if (r.pageOut != null) p.putAll(r.pageOut);
        r.pageOut = p;
        return out;
    }

    /** Adds reportSummaryInfo to returndata.page: {fieldName, display name, total} triples. */
    static void summaries(Req r, List<Map<String, Object>> rows, String... nameLabelKey) {
        List<Object> info = new ArrayList<>();
        for (int i = 0; i + 2 < nameLabelKey.length; i += 3) {
            info.add(Json.obj("fieldName", nameLabelKey[i], "fieldDispalyName", nameLabelKey[i + 1],
                    "summaryValue", Json.round2(sum(rows, nameLabelKey[i + 2]))));
        }
        if (r.pageOut == null) r.pageOut = new LinkedHashMap<>();
        r.pageOut.put("reportSummaryInfo", info);
    }

    /** A request value matches when absent/empty, else when it (or one of its comma-separated parts) equals the row value. */
    static boolean in(String want, Object rowValue) {
        if (want == null) return true;
        String v = Json.str(rowValue);
        if (v == null) return false;
        for (String w : want.split(",")) if (w.trim().equals(v)) return true;
        return false;
    }

    static boolean fuzzy(Map<String, Object> row, String text, String... keys) {
        if (text == null) return true;
        String t = text.toLowerCase();
        for (String k : keys) {
            String v = Json.str(row.get(k));
            if (v != null && v.toLowerCase().contains(t)) return true;
        }
        return false;
    }

    /** dateStart/dateEnd of the request (inclusive, yyyy-MM-dd) against a date or date-time. */
    static boolean dates(Req r, Object date) {
        return between(Json.str(date), r.s("dateStart"), r.s("dateEnd"));
    }

    static boolean between(String date, String start, String end) {
        if (date == null) return start == null && end == null;
        String d = date.length() > 10 ? date.substring(0, 10) : date;
        return (start == null || d.compareTo(start) >= 0) && (end == null || d.compareTo(end.length() > 10 ? end.substring(0, 10) : end) <= 0);
    }

    /** Filters of a company sub-object (companyBiz, toCompanyBiz): code (a group code means all), id, type, accounting company. */
    static boolean company(Req r, String prefix, Object companyId) {
        String code = r.s(prefix + ".companyCode"), id = r.s(prefix + ".companyId");
        String type = r.s(prefix + ".companyTypeId"), acct = r.s(prefix + ".acctCompanyId");
        if (code == null && id == null && type == null && acct == null) return true;
        Map<String, Object> c = r.store.byId("companies", companyId);
        if (c == null) return false;
        if (code != null && !in(code, c.get("gsdm")) && !in(code, c.get("bigGsdm"))) return false;
        return in(id, c.get("id")) && in(type, c.get("companyTypeId")) && in(acct, c.get("acctCompanyId"));
    }

    /** Filters of a product sub-object (productBiz): ids (also sent as productFullName), category subtree, brand, model... */
    static boolean product(Req r, String prefix, Object productId) {
        Map<String, Object> p = r.store.byId("products", productId);
        if (p == null) return !hasAny(r, prefix, "productId", "productFullName", "productCategoryCode", "productBrandId", "productName",
                "productColor", "productMemory", "productVersionTypeId", "mbPackTag", "hasImei", "fuzzyMatch");
        String cat = r.s(prefix + ".productCategoryCode");
        if (cat != null && !Json.str(p, "categoryCode").startsWith(cat)) return false;
        String hasImei = r.s(prefix + ".hasImei");
        if (hasImei != null && ("1".equals(hasImei) != (Json.num(p, "imeiCount") == 1))) return false;
        return in(r.s(prefix + ".productId"), p.get("id")) && in(r.s(prefix + ".productFullName"), p.get("id"))
                && in(r.s(prefix + ".productBrandId"), p.get("brandId")) && in(r.s(prefix + ".productName"), p.get("name"))
                && in(r.s(prefix + ".productColor"), p.get("color")) && in(r.s(prefix + ".productMemory"), p.get("memory"))
                && in(r.s(prefix + ".productVersionTypeId"), p.get("versionTypeId")) && in(r.s(prefix + ".mbPackTag"), p.get("mbPackTag"))
                && fuzzy(p, r.s(prefix + ".fuzzyMatch"), "name", "fullName", "code", "barcode", "helpCode");
    }

    static boolean warehouse(Req r, String prefix, Object warehouseId) {
        String id = r.s(prefix + ".warehouseId"), type = r.s(prefix + ".warehouseTypeId");
        if (id == null && type == null) return true;
        Map<String, Object> w = r.store.byId("warehouses", warehouseId);
        return w != null && in(id, w.get("id")) && in(type, w.get("warehouseTypeId"));
    }

    /** Filters of a partner sub-object (custBiz, supplierBiz, supplierCustBiz). */
    static boolean partner(Req r, String prefix, Object partnerId) {
        String id = r.s(prefix + ".custId"), sid = r.s(prefix + ".supplierId");
        String custType = r.s(prefix + ".custTypeId"), supType = r.s(prefix + ".supplierTypeId"), area = r.s(prefix + ".channelAreaCode");
        String sales = r.s(prefix + ".salesId");
        if (id == null && sid == null && custType == null && supType == null && area == null && sales == null) return true;
        Map<String, Object> c = r.store.byId("custSuppliers", partnerId);
        if (c == null) return false;
        return in(id, c.get("id")) && in(sid, c.get("id")) && in(custType, c.get("custTypeId")) && in(supType, c.get("supplierTypeId"))
                && in(sales, c.get("salesId")) && (area == null || Json.str(c, "channelAreaCode") != null && Json.str(c, "channelAreaCode").startsWith(area));
    }

    private static boolean hasAny(Req r, String prefix, String... keys) {
        for (String k : keys) if (r.has(prefix + "." + k)) return true;
        return false;
    }

    static double sum(List<Map<String, Object>> rows, String key) {
        double s = 0;
        for (Map<String, Object> row : rows) s += Json.num(row.get(key));
        return s;
    }

    /**
     * Groups rows by key; each group row copies the first row's `keep` fields and sums `sums`.
     * The group key lands in "groupKey".
     */
    static List<Map<String, Object>> group(List<Map<String, Object>> rows, Key key, String[] keep, String... sums) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String k = key.of(row);
            Map<String, Object> g = groups.get(k);
            if (g == null) {
                g = Json.pick(row, keep);
                g.put("groupKey", k == null ? "" : k);
                for (String s : sums) g.put(s, 0.0);
                groups.put(k, g);
            }
            for (String s : sums) g.put(s, Json.num(g.get(s)) + Json.num(row.get(s)));
        }
        return new ArrayList<>(groups.values());
    }

    static String[] keys(String... k) {
        return k;
    }

    /** Sorts by the given keys; a key starting with "-" sorts descending. Numbers compare as numbers. */
    static List<Map<String, Object>> sort(List<Map<String, Object>> rows, final String... keys) {
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                for (String k : keys) {
                    boolean desc = k.startsWith("-");
                    String key = desc ? k.substring(1) : k;
                    Object x = a.get(key), y = b.get(key);
                    int c;
                    if (x instanceof Number && y instanceof Number) c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                    else c = text(x).compareTo(text(y));
                    if (c != 0) return desc ? -c : c;
                }
                return 0;
            }
        });
        return rows;
    }

    private static String text(Object v) {
        String s = Json.str(v);
        return s == null ? "" : s;
    }

    static double rate(double part, double whole) {
        return whole == 0 ? 0 : Json.round2(part * 100 / whole);
    }
}
