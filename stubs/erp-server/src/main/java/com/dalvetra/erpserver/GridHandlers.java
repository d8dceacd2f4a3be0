// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Master-data family: pickers and grids over one stored collection each, one table row per requrl.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GridHandlers {
    private GridHandlers() {
    }

    interface Where {
        boolean ok(Req r, Map<String, Object> row);
    }

    interface Decorate {
        void add(Req r, Map<String, Object> out);
    }

    /**
     * A grid: rows of one collection, kept when every filter passes, sorted, paged. Filters:
     * "fuzzy" (text param against several fields), "eq" (param equals a row field, comma lists
     * allowed), "where" (any rule). isEffective=1 hides rows stored with isEffective 0.
     */
    static final class Grid implements Req.Handler {
        final String coll;
        String fuzzyParam = "fuzzyMatch";
        String[] fuzzyKeys = {"name"};
        final List<String[]> eqs = new ArrayList<>();
        final List<Where> wheres = new ArrayList<>();
        String[] sort = {"id"};
        String[] fields;      // when set, only these fields (missing ones as "")
        Object[] defaults = {};
        Decorate decorate;

        Grid(String coll) {
            this.coll = coll;
        }

        Grid fuzzy(String param, String... keys) {
            fuzzyParam = param;
            fuzzyKeys = keys;
            return this;
        }

        Grid eq(String param, String rowKey) {
            eqs.add(new String[]{param, rowKey});
            return this;
        }

        Grid where(Where w) {
            wheres.add(w);
            return this;
        }

        Grid sort(String... keys) {
            sort = keys;
            return this;
        }

        Grid fields(String... keys) {
            fields = keys;
            return this;
        }

        /** Values for fields a stored row leaves out: key, value, key, value... */
        Grid defaults(Object... kv) {
            defaults = kv;
            return this;
        }

        Grid decorate(Decorate d) {
            decorate = d;
            return this;
        }

        List<Map<String, Object>> rows(Req r) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : r.store.list(coll)) {
                if ("1".equals(r.s("isEffective")) && row.get("isEffective") != null && Json.num(row, "isEffective") == 0) continue;
                if (!Query.fuzzy(row, r.s(fuzzyParam), fuzzyKeys)) continue;
                boolean ok = true;
                for (String[] e : eqs) ok &= Query.in(r.s(e[0]), row.get(e[1]));
                for (Where w : wheres) ok &= w.ok(r, row);
                if (!ok) continue;
                Map<String, Object> copy = fields == null ? Json.copy(row) : Json.pick(row, fields);
                copy.remove("password");
                for (int i = 0; i + 1 < defaults.length; i += 2) {
                    if (Json.str(copy.get((String) defaults[i])) == null) copy.put((String) defaults[i], defaults[i + 1]);
                }
                if (Json.str(copy.get("bigGsdm")) == null) copy.put("bigGsdm", r.bigGsdm()); // master data belongs to the group
                if (decorate != null) decorate.add(r, copy);
                out.add(copy);
            }
            return Query.sort(out, sort);
        }

        @Override
        public Object handle(Req r) {
            List<Map<String, Object>> rows = rows(r);
            if (r.has("limit")) {   // old-style offset/limit in data
                int start = Math.min(rows.size(), r.i("start", 0));
                rows = rows.subList(start, Math.min(rows.size(), start + r.i("limit", rows.size())));
            }
            return Query.page(r, rows);
        }
    }

    static Grid grid(String coll) {
        return new Grid(coll);
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("product/queryGrid", grid("products").fuzzy("fuzzyMatch", "name", "fullName", "code", "barcode", "helpCode")
                .where((r, p) -> Json.num(p, "mbPackTag") == 0 || "1".equals(r.s("containVirtual")) && Json.num(p, "mbPackTag") == 4)
                .where((r, p) -> r.s("categoryCode") == null || Json.str(p, "categoryCode").startsWith(r.s("categoryCode")))
                .eq("brandId", "brandId").eq("name", "name").sort("name", "fullName", "id")
                .decorate(GridHandlers::stockOfProduct));
        t.put("product/getProductNameList", r -> {
            // Distinct model names ("型号") of physical products, with their brand and category.
            Map<String, Map<String, Object>> names = new LinkedHashMap<>();
            for (Map<String, Object> p : grid("products").fuzzy("fuzzyMatch", "name", "fullName").eq("brandId", "brandId")
                    .where((q, x) -> Json.num(x, "mbPackTag") == 0)
                    .where((q, x) -> q.s("categoryCode") == null || Json.str(x, "categoryCode").startsWith(q.s("categoryCode")))
                    .sort("name").rows(r)) {
                Map<String, Object> c = r.store.find("categories", "categoryCode", p.get("categoryCode"));
                if (!names.containsKey(Json.str(p, "name"))) {
                    names.put(Json.str(p, "name"), Json.obj("id", p.get("name"), "name", p.get("name"), "brandId", p.get("brandId"),
                            "categoryId", c == null ? "" : c.get("id"), "categoryCode", p.get("categoryCode")));
                }
            }
            return Query.page(r, new ArrayList<>(names.values()));
        });
        t.put("product/getColorList", r -> {
            List<Object> colors = new ArrayList<>();
            for (Map<String, Object> p : grid("products").sort("color").rows(r)) {
                if (Json.str(p, "color") != null && !colors.contains(p.get("color"))) colors.add(p.get("color"));
            }
            return colors;
        });
        t.put("brand/queryGrid", grid("brands").fuzzy("fuzzyMatch", "name", "helpCode")
                .where((r, b) -> r.s("categoryCode") == null || brandInCategory(r, b.get("id"), r.s("categoryCode"))));
        t.put("category/queryGrid", grid("categories").sort("categoryCode"));
        t.put("warehouse/queryGrid", grid("warehouses").fuzzy("fuzzyMatch", "name", "code")
                .where((r, w) -> r.s("gsdm") == null || Query.in(r.s("gsdm"), r.store.nameOf("companies", w.get("companyId"), "gsdm"))
                        || Query.in(r.s("gsdm"), r.store.nameOf("companies", w.get("companyId"), "bigGsdm")))
                .decorate(GridHandlers::companyOfWarehouse));
        t.put("warehouse/getListByWarehouseActCompany", grid("warehouses").fuzzy("fuzzyMatch", "name", "code")
                .where((r, w) -> {
                    String source = r.need("warehouseId", "调出仓库");
                    String acct = r.store.nameOf("companies", r.store.nameOf("warehouses", source, "companyId"), "acctCompanyId");
                    return !source.equals(Json.str(w, "id")) && acct.equals(r.store.nameOf("companies", w.get("companyId"), "acctCompanyId"));
                }).decorate(GridHandlers::companyOfWarehouse));
        t.put("user/queryGrid", grid("users").fuzzy("fuzzyMatch", "realName", "loginName", "phone")
                .fields("id", "loginName", "realName", "companyId", "isSales", "isBuyer", "phone", "isEffective")
                .where((r, u) -> r.s("gsdm") == null || Query.in(r.s("gsdm"), r.store.nameOf("companies", u.get("companyId"), "gsdm"))
                        || Query.in(r.s("gsdm"), r.store.nameOf("companies", u.get("companyId"), "bigGsdm")))
                .where((r, u) -> {
                    boolean sales = "1".equals(r.s("isSales")), buyer = "1".equals(r.s("isBuyer"));
                    return !sales && !buyer || sales && Json.num(u, "isSales") == 1 || buyer && Json.num(u, "isBuyer") == 1;
                }).decorate((r, u) -> {
                    u.put("gsdm", r.store.nameOf("companies", u.get("companyId"), "gsdm"));
                    u.put("companyName", r.store.nameOf("companies", u.get("companyId"), "name"));
                }));
        t.put("custSupplier/queryGrid", grid("custSuppliers").fuzzy("fuzzyMatch", "name", "helpCode", "contactPhone", "manager")
                .eq("isCustOrSupplier", "type").sort("name", "id").decorate(GridHandlers::partnerBalances));
        t.put("custSupplier/getMbSupplierCust", grid("custSuppliers").fuzzy("fuzzyMatch", "name", "helpCode")
                .where((r, c) -> Json.num(c, "mbSupplier") == 1).fields("id", "name", "helpCode"));
        t.put("thirdPartSupplierCustRelate/queryGrid", grid("thirdPartCustRelations")
                .fuzzy("fuzzyMatch", "thirdSupplierCustName", "thirdSupplierCustCode", "supplierCustName")
                .where((r, c) -> "all".equals(r.s("thirdPartCode")) || Query.in(r.s("thirdPartCode"), c.get("thirdPartCode")))
                .eq("supplierCustId", "supplierCustId"));
        t.put("thirdPartApiConfig/queryGrid", grid("thirdPartApiConfigs")
                .where((r, c) -> "all".equals(r.s("thirdPartCode")) || Query.in(r.s("thirdPartCode"), c.get("thirdPartCode"))));
        t.put("account/queryGrid", grid("accounts").fuzzy("fuzzyMatch", "name", "accountNo", "bankName"));
        t.put("acctCompany/queryGrid", grid("acctCompanies"));
        t.put("company/queryGrid", grid("companies").fuzzy("fuzzyMatch", "name", "gsdm").eq("invoiceTitleTag", "invoiceTitleTag").sort("gsdm"));
        t.put("companyCC/queryGrid", grid("companyCCs").fuzzy("fuzzyMatch", "ccCode", "ccName", "companyName", "branchName")
                .where((r, c) -> !"1".equals(r.s("ccCodeNotNull")) || Json.str(c, "ccCode") != null));
        t.put("channelArea/queryGrid", grid("channelAreas").fuzzy("fuzzyMatch", "name", "code").sort("code"));
        t.put("imeiStatus/queryGrid", grid("imeiStatuses").fuzzy("name", "name"));
        t.put("cashInfo/queryGrid", grid("cashInfos").fuzzy("name", "cashName"));
        t.put("cashInfo/getListByCompanyId", grid("cashInfos").where(GridHandlers::cashOfCompany)
                .where((r, c) -> Query.in(r.s("type"), c.get("cashType"))).decorate(GridHandlers::accountOfCash));
        t.put("cashInfo/getByField", r -> {
            for (Map<String, Object> c : grid("cashInfos").where(GridHandlers::cashOfCompany).eq("name", "cashName").decorate(GridHandlers::accountOfCash).rows(r)) {
                return c;
            }
            throw new Req.Fail(404, "未找到收银方式：" + r.s("name"));
        });
        t.put("assurance/queryGrid", grid("products").fuzzy("fuzzyMatch", "name", "fullName", "code")
                .where((r, p) -> Json.num(p, "mbPackTag") == 2).sort("fullName", "id"));
        t.put("stageManagement/queryGrid", grid("products").fuzzy("fuzzyMatch", "name", "fullName", "code")
                .where((r, p) -> Json.num(p, "mbPackTag") == 3).sort("fullName", "id"));
        t.put("mbPack/queryGrid", packages());
        t.put("operCommissionSchema/queryMbpackBySchema", packages().where((r, p) -> {
            Map<String, Object> scheme = r.store.byId("commissionSchemes", r.need("schemaId", "佣金方案"));
            return scheme != null && idIn(scheme.get("mbpackIds"), p.get("id"));
        }));
        t.put("operCommissionSchema/reportBillHeadList", schemes());
        t.put("operCommissionSchema/querySchemaByMbpack", schemes().where((r, c) -> idIn(c.get("mbpackIds"), r.need("mbpackId", "套餐"))));
        t.put("workGoal/getWorkGoalKeyList", grid("workGoalKeys").sort("kk"));
        t.put("workGoal/reportBillHeadList", grid("workGoals").fuzzy("fuzzyMatch", "workName", "workGoalName"));
        t.put("redPaperPolicy/reportBillHeadList", grid("redPaperPolicies").fuzzy("fuzzyMatch", "name"));
        t.put("billFieldConfig/queryGrid", GridHandlers::billFieldConfigs);
        t.put("sysParams/getMultiSysParams", r -> {
            String name = r.need("paramName", "参数名");
            Map<String, Object> p = r.store.find("sysParams", "paramName", name);
            Object value = p != null ? p.get("paramValue") : r.s("paramDefaultValue");
            if (value == null) throw new Req.Fail(404, "系统参数未设置：" + name);
            List<Object> out = new ArrayList<>();
            out.add(Json.obj("paramName", name, "paramValue", value));
            return out;
        });
    }

    /** Mobile packages (mbPackTag 1) of an operator, valid today when onlyEffective=1. */
    private static Grid packages() {
        return grid("products").fuzzy("fuzzyMatch", "name", "fullName", "code")
                .where((r, p) -> Json.num(p, "mbPackTag") == 1).eq("ccId", "ccId")
                .where((r, p) -> !"1".equals(r.s("onlyEffective")) || Query.between(Store.today(), Json.str(p, "startDate"), Json.str(p, "endDate")))
                .sort("fullName", "id");
    }

    private static Grid schemes() {
        return grid("commissionSchemes").fuzzy("fuzzyMatch", "name", "ccName").eq("ccId", "ccId")
                .where((r, c) -> r.s("businessDate") == null || Query.between(r.s("businessDate"), Json.str(c, "dateStart"), Json.str(c, "dateEnd")))
                .where((r, c) -> r.s("companyId") == null || c.get("companyIds") == null || idIn(c.get("companyIds"), r.s("companyId")));
    }

    static boolean idIn(Object list, Object id) {
        if (!(list instanceof List)) return false;
        for (Object x : (List<?>) list) if (String.valueOf(Json.str(x)).equals(Json.str(id))) return true;
        return false;
    }

    private static boolean brandInCategory(Req r, Object brandId, String categoryCode) {
        for (Map<String, Object> p : r.store.list("products")) {
            if (Json.str(p, "brandId") != null && Json.str(p, "brandId").equals(Json.str(brandId)) && Json.str(p, "categoryCode").startsWith(categoryCode)) return true;
        }
        return false;
    }

    private static boolean cashOfCompany(Req r, Map<String, Object> c) {
        String company = r.s("companyId") != null ? r.s("companyId") : r.companyId();
        return c.get("companyIds") == null || idIn(c.get("companyIds"), company);
    }

    private static void accountOfCash(Req r, Map<String, Object> c) {
        c.put("accountName", r.store.nameOf("accounts", c.get("accountId"), "name"));
    }

    private static void companyOfWarehouse(Req r, Map<String, Object> w) {
        w.put("companyName", r.store.nameOf("companies", w.get("companyId"), "name"));
        w.put("gsdm", r.store.nameOf("companies", w.get("companyId"), "gsdm"));
    }

    /** Picker rows of a product: list price, cost and the stock of the asked warehouse (else of the user's company). */
    private static void stockOfProduct(Req r, Map<String, Object> p) {
        Facts f = r.facts();
        double qty = 0;
        for (Map<String, Object> st : f.stock(null)) {
            if (!Json.str(p, "id").equals(Json.str(st, "productId"))) continue;
            if (r.s("warehouseId") != null ? r.s("warehouseId").equals(Json.str(st, "warehouseId"))
                    : Json.str(st, "companyId").equals(r.s("companyId") != null ? r.s("companyId") : r.companyId())) qty += Json.num(st, "qty");
        }
        p.put("qty", (long) qty);
        p.put("realInventoryQty", (long) qty);
        p.put("unitPrice", Json.num(p, "retailPrice"));
        p.put("costUnitPrice", f.unitCost(p.get("id"), null));
        p.put("imeis", new ArrayList<Object>());
        if (p.get("productMark") == null) p.put("productMark", 1L);
        if (p.get("validityPeriodTag") == null) p.put("validityPeriodTag", 0L);
    }

    /** Customer rows carry their balances, computed from the ledger of bills. */
    static void partnerBalances(Req r, Map<String, Object> c) {
        double receivable = r.facts().balance(c.get("id"), null);
        c.put("receivableAmounts", Json.round2(Math.max(receivable, 0)));
        c.put("balanceAmounts", Json.round2(Math.max(-receivable, 0)));
        c.put("availableAmount", Json.round2(Json.num(c, "custCredit") - Math.max(receivable, 0)));
        c.put("salesName", r.store.nameOf("users", c.get("salesId"), "realName"));
        c.put("marketSalesName", r.store.nameOf("users", c.get("marketSalesId"), "realName"));
        c.put("channelAreaName", r.store.nameOf("channelAreas", c.get("channelAreaId"), "name"));
    }

    /**
     * billFieldConfig/queryGrid: the seed keeps each screen's fields as "fieldType fieldSecondType
     * fieldName" keys ("11remark") with the label; a leading "*" marks a required field, "#" a
     * read-only one, "-" a hidden one. Rows come out in the BillFieldConfig shape.
     */
    private static Object billFieldConfigs(Req r) {
        String menuUrl = r.need("menuUrl", "菜单地址");
        Map<String, Object> fields = Json.map(r.store.settings("billFieldConfigs").get(menuUrl));
        List<Object> out = new ArrayList<>();
        if (fields == null) return out;
        for (Map.Entry<String, Object> en : new LinkedHashMap<>(fields).entrySet()) {
            String key = en.getKey(), label = String.valueOf(en.getValue());
            boolean required = label.startsWith("*"), readOnly = label.startsWith("#"), hidden = label.startsWith("-");
            String name = required || readOnly || hidden ? label.substring(1) : label;
            out.add(Json.obj("headId", menuUrl, "menuUrl", menuUrl, "fieldType", (long) (key.charAt(0) - '0'),
                    "fieldSecondType", (long) (key.charAt(1) - '0'), "fieldName", key.substring(2), "displayName", name, "defaultName", name,
                    "displayTag", hidden ? 0L : 1L, "requiredTag", required ? 1L : 0L, "editTag", readOnly ? 0L : 1L,
                    "displayIsSystem", 0L, "requiredIsSystem", required ? 1L : 0L, "editIsSystem", 0L));
        }
        return out;
    }
}
