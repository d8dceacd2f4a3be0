// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Look-up family: prices from price policies, stock, partner balances, IMEIs, quotes, loyalty preview.
package com.dalvetra.erpserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LookupHandlers {
    private LookupHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("product/getProductUnitPrice", r -> {
            String productId = r.need("productBiz.productId", "商品");
            String company = r.s("companyBiz.companyId") != null ? r.s("companyBiz.companyId") : r.companyId();
            Map<String, Object> price = price(r.store, productId, company, r.s("businessDate"));
            price.put("costUnit", Json.round2(r.facts().unitCost(productId, null)));
            return price;
        });
        t.put("inventory/getProductInventoryAndSalePriceList", r -> {
            // Purchase price: the last price paid to this supplier when RECENT_PUR_PRICE=1, else the product's.
            List<Object> out = new ArrayList<>();
            String company = r.s("companyBiz.companyId") != null ? r.s("companyBiz.companyId") : r.companyId();
            boolean recent = "1".equals(Json.str(r.store.find("sysParams", "paramName", "RECENT_PUR_PRICE"), "paramValue"));
            for (String id : ids(r, "productIdList", "productBiz.productId")) {
                Map<String, Object> p = product(r, id);
                double price = Json.num(p, "purchasePrice");
                if (recent) {
                    for (Map<String, Object> b : r.store.list("bills")) {
                        if (!("PURCHASE".equals(b.get("billType")) || "PO".equals(b.get("billType")))) continue;
                        if (r.s("supplierCustId") != null && !r.s("supplierCustId").equals(Json.str(b, "supplierId"))) continue;
                        for (Map<String, Object> l : Bills.lines(b, "productDetails")) if (id.equals(Json.str(l, "productId"))) price = Bills.unitPrice(l);
                    }
                }
                out.add(Json.obj("productId", id, "salePrice", Json.round2(price), "productInventoryQty", (long) companyStock(r, company, id)));
            }
            return out;
        });
        t.put("inventory/getProductInventoryAndWholeSalePriceList", r -> {
            List<Object> out = new ArrayList<>();
            String wh = r.s("warehouseId");
            for (String id : ids(r, "productIdList", "productId")) {
                Map<String, Object> p = product(r, id);
                double stock = wh == null ? companyStock(r, r.companyId(), id) : r.facts().stockQty(wh, id);
                Map<String, Object> row = Json.obj("policyProductId", "WP" + id, "policyRtId", p.get("policyRtId") == null ? "" : p.get("policyRtId"),
                        "productId", id, "fullName", p.get("fullName"), "touristPrice", p.get("touristPrice"),
                        "wholeSalePrice1", p.get("wholeSalePrice1"), "wholeSalePrice2", p.get("wholeSalePrice2"), "wholeSalePrice3", p.get("wholeSalePrice3"),
                        "wholeSalePrice4", p.get("wholeSalePrice4"), "wholeSalePrice5", p.get("wholeSalePrice5"),
                        "lowPrice", p.get("lowPrice"), "costUnit", Json.round2(r.facts().unitCost(id, null)), "imeiCount", p.get("imeiCount"),
                        "qty", (long) stock, "productInventoryQty", (long) stock, "warehouseId", wh == null ? "" : wh,
                        "sellQty", (long) openQty(r, "WSAO", id, wh), "poOnWayQty", (long) openQty(r, "PO", id, wh),
                        "remark", "", "amount", p.get("wholeSalePrice1"));
                out.add(row);
            }
            return out;
        });
        t.put("transOut/getProductPrice", r -> {
            List<Object> out = new ArrayList<>();
            String wh = r.need("warehouseId", "调出仓库");
            for (String id : ids(r, "productIds", "productId")) out.add(transOut(r, wh, id));
            return out;
        });
        t.put("purchaseOrder/getSaleAndStockQty", r -> {
            // Sold in the last 30 days by the warehouse's company, and the stock of the warehouse.
            List<Object> out = new ArrayList<>();
            String since = LocalDate.now().minusDays(30).format(Store.DAY);
            for (Map<String, Object> d : Json.maps(r.data.get("details"))) {
                String id = Json.str(d, "productId"), wh = Json.str(d, "warehouseId");
                String company = wh == null ? r.companyId() : r.store.nameOf("warehouses", wh, "companyId");
                double sold = 0;
                for (Map<String, Object> f : r.facts().sales()) {
                    if (String.valueOf(id).equals(Json.str(f, "productId")) && company.equals(Json.str(f, "companyId"))
                            && Json.str(f, "businessDate").compareTo(since) >= 0) sold += Json.num(f, "qty");
                }
                double stock = wh == null ? companyStock(r, company, id) : r.facts().stockQty(wh, id);
                out.add(Json.obj("productId", id, "warehouseId", wh, "saleQty", (long) sold, "productInventoryQty", (long) stock));
            }
            return out;
        });
        t.put("receivable/getCustBalance", r -> {
            Map<String, Object> c = partner(r);
            GridHandlers.partnerBalances(r, c);
            return Json.pick(c, "receivableAmounts", "availableAmount", "balanceAmounts");
        });
        t.put("payable/getSupplierInfo", r -> {
            // scopeFlag: 1 all companies, 2 the accounting company of companyId, 3 companyId only.
            Map<String, Object> c = partner(r);
            String company = r.s("companyId") != null ? r.s("companyId") : r.companyId();
            String acct = r.store.nameOf("companies", company, "acctCompanyId");
            int scope = r.i("scopeFlag", 1);
            double payable = 0;
            for (Map<String, Object> e : r.facts().ledger()) {
                if (!Json.str(c, "id").equals(Json.str(e, "partnerId"))) continue;
                if (scope == 3 && !company.equals(Json.str(e, "companyId"))) continue;
                if (scope == 2 && !acct.equals(r.store.nameOf("companies", e.get("companyId"), "acctCompanyId"))) continue;
                payable += Json.num(e, "payableIncrease") - Json.num(e, "payableReduce");
            }
            return Json.obj("supplierCustId", c.get("id"), "balanceAmounts", Json.round2(payable));
        });
        t.put("imei/getImeiInventoryAndSalePriceList", LookupHandlers::imeiInfo);
        t.put("imei/getImeiInventoryListFast", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> st : r.facts().imeis(null).values()) {
                if (!Boolean.TRUE.equals(st.get("inStock")) || !Query.fuzzy(st, r.s("imei"), "imei", "imei2")) continue;
                if (!Query.in(r.s("productId"), st.get("productId")) || !Query.in(r.s("warehouseId"), st.get("warehouseId"))) continue;
                Map<String, Object> p = product(r, Json.str(st, "productId"));
                out.add(Json.obj("id", st.get("imei"), "imei", st.get("imei"), "fullName", p.get("fullName"), "name", p.get("name"),
                        "purDate", st.get("purDate"), "helpCode", st.get("imei2")));
            }
            return Query.page(r, Query.sort(out, "imei"));
        });
        t.put("saleAssiQuery/wxReportProductProperty", r -> {
            List<Object> out = new ArrayList<>();
            for (String id : ids(r, "productIds", "productId")) {
                Map<String, Object> p = product(r, id);
                out.add(Json.obj("productId", id, "talkScript", p.get("talkScript") == null ? "" : p.get("talkScript"),
                        "mbPackTag", p.get("mbPackTag"), "productMark", p.get("productMark") == null ? 1L : p.get("productMark"),
                        "imeiCount", p.get("imeiCount")));
            }
            return out;
        });
        t.put("saleAssiQuery/wxReportSalePrice", LookupHandlers::quotes);
        t.put("common/getQRCodeUrl", r -> {
            Map<String, Object> b = Bills.need(r.store, r.need("billId", "单号"));
            if (!"RETAIL".equals(b.get("billType"))) throw new Req.Fail(400, "只有零售单可以开具电子发票");
            return Json.obj("QRCodeUrl", r.baseUrl + "invoice?billId=" + b.get("billId"));
        });
        t.put("qguo/sendSms", r -> {
            String phone = r.need("phone", "手机号");
            if (r.store.find("members", "mobilePhone", phone) == null) throw new Req.Fail(404, "该手机号不是会员：" + phone);
            r.store.list("smsCodes").add(Json.obj("phone", phone, "code", r.store.setting("smsCode"), "sendTime", Store.now()));
            return null;
        });
        t.put("qguo/cashInfoPreview", LookupHandlers::loyaltyPreview);
    }

    /** Retail price of a product for a company on a day: the most specific valid price policy, else the list price. */
    static Map<String, Object> price(Store s, String productId, String companyId, String date) {
        Map<String, Object> p = s.byId("products", productId);
        if (p == null) throw new Req.Fail(404, "商品不存在：" + productId);
        String day = date == null ? Store.today() : date;
        Map<String, Object> best = null;
        for (Map<String, Object> pol : s.list("pricePolicies")) {
            if (!productId.equals(Json.str(pol, "productId")) || !Query.between(day, Json.str(pol, "dateStart"), Json.str(pol, "dateEnd"))) continue;
            if (Json.str(pol, "companyId") != null && !Json.str(pol, "companyId").equals(companyId)) continue;
            if (best == null || Json.str(pol, "companyId") != null) best = pol;
        }
        if (best == null) {
            return Json.obj("unitPrice", Json.num(p, "retailPrice"), "lowPrice", Json.num(p, "lowPrice"), "policyProductId", "", "policyName", "");
        }
        return Json.obj("unitPrice", Json.num(best, "unitPrice"), "lowPrice", Json.num(best, "lowPrice"),
                "policyProductId", best.get("id"), "policyName", best.get("policyName"));
    }

    /** Transfer-out price of a product from a warehouse: the average cost of its stock there, else the product's unit cost. */
    private static Map<String, Object> transOut(Req r, String wh, String id) {
        double qty = 0, cost = 0;
        for (Map<String, Object> st : r.facts().stock(null)) {
            if (id.equals(Json.str(st, "productId")) && wh.equals(Json.str(st, "warehouseId"))) {
                qty += Json.num(st, "qty");
                cost += Json.num(st, "costAmount");
            }
        }
        double price = qty > 0 ? cost / qty : r.facts().unitCost(id, null);
        return Json.obj("productId", id, "warehouseId", wh, "transOutPrice", Json.round2(price), "realInventoryQty", (long) qty);
    }

    private static Map<String, Object> product(Req r, String id) {
        Map<String, Object> p = r.store.byId("products", id);
        if (p == null) throw new Req.Fail(404, "商品不存在：" + id);
        return p;
    }

    private static Map<String, Object> partner(Req r) {
        Map<String, Object> c = r.store.byId("custSuppliers", r.need("supplierCustId", "往来单位"));
        if (c == null) throw new Req.Fail(404, "往来单位不存在：" + r.s("supplierCustId"));
        return Json.copy(c);
    }

    /** Product ids sent as a JSON array, a comma list or a single id under one of the keys. */
    static List<String> ids(Req r, String... keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys) {
            Object v = Json.at(r.data, k);
            if (v instanceof List) {
                for (Object x : (List<?>) v) if (Json.str(x) != null) out.add(Json.str(x));
            } else if (Json.str(v) != null) {
                for (String x : Json.str(v).split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
            }
            if (!out.isEmpty()) return out;
        }
        throw new Req.Fail(400, "缺少必填字段：商品(" + keys[0] + ")");
    }

    static double companyStock(Req r, String companyId, String productId) {
        double q = 0;
        for (Map<String, Object> st : r.facts().stock(null)) {
            if (productId.equals(Json.str(st, "productId")) && (companyId == null || companyId.equals(Json.str(st, "companyId")))) q += Json.num(st, "qty");
        }
        return q;
    }

    /**
     * Quantity of a product on open orders of a type, less what already went out on the bills
     * that name the order (WSAO: sold not yet shipped on WSA; PO: ordered not yet received on PURCHASE).
     */
    private static double openQty(Req r, String billType, String productId, String warehouseId) {
        String doneType = "PO".equals(billType) ? "PURCHASE" : "WSA", link = "PO".equals(billType) ? "poBillId" : "orderBillId";
        double q = 0;
        for (Map<String, Object> b : r.store.list("bills")) {
            if (!billType.equals(b.get("billType")) || Json.num(b, "endTag") != 0) continue;
            int audit = (int) Json.num(b, "auditStatus");
            if (audit == 3 || audit == 4) continue;
            for (Map<String, Object> l : Bills.lines(b, "productDetails")) {
                String wh = Json.str(l, "warehouseId") != null ? Json.str(l, "warehouseId") : Json.str(b, "warehouseId");
                if (productId.equals(Json.str(l, "productId")) && (warehouseId == null || warehouseId.equals(wh))) q += Bills.qty(l);
            }
            for (Map<String, Object> done : r.store.list("bills")) {
                if (!doneType.equals(done.get("billType")) || !Json.str(b, "billId").equals(Json.str(done, link)) || !Bills.effective(done)) continue;
                for (Map<String, Object> l : Bills.lines(done, "productDetails")) {
                    String wh = Json.str(l, "warehouseId") != null ? Json.str(l, "warehouseId") : Json.str(done, "warehouseId");
                    if (productId.equals(Json.str(l, "productId")) && (warehouseId == null || warehouseId.equals(wh))) q -= Bills.qty(l);
                }
            }
        }
        return Math.max(0, q);
    }

    /**
     * IMEI look-up of the retail screens: exact imei/imei2 first, else a fragment. queryTag 0 wants
     * a unit in stock (and in the pinned companyId); -2 (trace) any unit ever known. Unknown: [].
     */
    private static Object imeiInfo(Req r) {
        String text = r.need("imei", "串号");
        int queryTag = r.i("queryTag", 0);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> st : r.facts().imeis(null).values()) {
            if (text.equalsIgnoreCase(Json.str(st, "imei")) || text.equalsIgnoreCase(Json.str(st, "imei2"))) hits.add(st);
        }
        if (hits.isEmpty() && text.length() >= 4) {
            for (Map<String, Object> st : r.facts().imeis(null).values()) if (Query.fuzzy(st, text, "imei", "imei2")) hits.add(st);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> st : hits) {
            boolean inStock = Boolean.TRUE.equals(st.get("inStock"));
            if (queryTag == 0 && !inStock) {
                if (hits.size() == 1) throw new Req.Fail(400, "串号" + st.get("imei") + "不在库存中（已出库）");
                continue;
            }
            if (queryTag == 0 && r.s("companyId") != null && !r.s("companyId").equals(Json.str(st, "companyId"))) {
                if (hits.size() == 1) throw new Req.Fail(400, "串号" + st.get("imei") + "不在当前门店【" + r.store.nameOf("companies", r.s("companyId"), "name") + "】");
                continue;
            }
            Map<String, Object> p = product(r, Json.str(st, "productId"));
            Map<String, Object> price = price(r.store, Json.str(p, "id"), Json.str(st, "companyId"), r.s("businessDate"));
            out.add(Json.obj("id", st.get("imei"), "imei", st.get("imei"), "imei2", st.get("imei2"), "imei3", "",
                    "productId", p.get("id"), "productFullName", p.get("fullName"), "productCode", p.get("code"),
                    "warehouseId", st.get("warehouseId"), "warehouseName", r.store.nameOf("warehouses", st.get("warehouseId"), "name"),
                    "companyId", st.get("companyId"), "companyName", r.store.nameOf("companies", st.get("companyId"), "name"),
                    "unitPrice", price.get("unitPrice"), "lowPrice", price.get("lowPrice"), "policyProductId", price.get("policyProductId"),
                    "costUnit", Json.round2(r.facts().unitCost(p.get("id"), Json.str(st, "imei"))),
                    "transOutPrice", transOut(r, Json.str(st, "warehouseId"), Json.str(p, "id")).get("transOutPrice"),
                    "purUnitPrice", Json.num(st, "purUnitPrice"), "purDate", st.get("purDate"),
                    "supplierId", st.get("supplierId"), "supplierName", st.get("supplierName"), "qty", 1L,
                    "imeiCount", 1L, "realInventoryQty", inStock ? 1L : 0L, "imeiStatusName", st.get("imeiStatusName"),
                    "productMark", p.get("productMark") == null ? 1L : p.get("productMark"), "remark2", inStock ? "在库" : "已出库"));
        }
        return out;
    }

    /** Price quotes per product and company: price policy plus the commission policy of the product. */
    private static Object quotes(Req r) {
        String companyId = r.s("companyBiz.companyId");
        if (companyId == null && r.s("companyBiz.companyCode") != null) {
            Map<String, Object> c = r.store.find("companies", "gsdm", r.s("companyBiz.companyCode"));
            companyId = c == null ? null : Json.str(c, "id");
        }
        if (companyId == null) companyId = r.companyId();
        String day = r.s("queryDate") == null ? Store.today() : r.s("queryDate");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : r.store.list("products")) {
            if (Json.num(p, "mbPackTag") != 0 || !Query.product(r, "productBiz", p.get("id"))) continue;
            if (!Query.fuzzy(p, r.s("fuzzyMatch"), "name", "fullName", "code", "barcode")) continue;
            if (r.s("warehouseBiz.warehouseId") != null && r.facts().stockQty(r.s("warehouseBiz.warehouseId"), p.get("id")) <= 0) continue;
            Map<String, Object> price = price(r.store, Json.str(p, "id"), companyId, day);
            Map<String, Object> q = Json.obj("productId", p.get("id"), "productFullName", p.get("fullName"), "companyId", companyId,
                    "companyName", r.store.nameOf("companies", companyId, "name"), "retailsPrice", price.get("unitPrice"),
                    "lowPrice", price.get("lowPrice"), "costUnitPrice", Json.round2(r.facts().unitCost(p.get("id"), null)),
                    "salePrice", price.get("unitPrice"), "businessDate", day, "policyId", "", "policyName", "",
                    "fixCommsType", 0L, "sumTag", 0L, "fixedComms", 0L, "fixedCommsDown", 0L, "rateComms", 0L, "rateCommsDown", 0L,
                    "gradeRateCommsId", "", "gradeRateCommsName", "", "gradeRateComms", new ArrayList<Object>());
            Map<String, Object> comm = commission(r.store, Json.str(p, "id"), companyId, day);
            if (comm != null) {
                for (Map.Entry<String, Object> en : comm.entrySet()) {
                    if (!"id".equals(en.getKey()) && !"productId".equals(en.getKey()) && !"companyIds".equals(en.getKey())
                            && !"dateStart".equals(en.getKey()) && !"dateEnd".equals(en.getKey())) q.put(en.getKey(), Json.copy(en.getValue()));
                }
                q.put("policyId", comm.get("id"));
            }
            out.add(q);
        }
        return Query.page(r, Query.sort(out, "productFullName", "productId"));
    }

    /** The commission policy of a product valid for a company on a day, or null. */
    static Map<String, Object> commission(Store s, String productId, String companyId, String day) {
        for (Map<String, Object> c : s.list("commissionPolicies")) {
            if (productId.equals(Json.str(c, "productId")) && Query.between(day, Json.str(c, "dateStart"), Json.str(c, "dateEnd"))
                    && (c.get("companyIds") == null || GridHandlers.idIn(c.get("companyIds"), companyId))) return c;
        }
        return null;
    }

    /**
     * 青果 loyalty preview: a coupon (couponCode) or points (consumePoints with the SMS checkCode)
     * of the member of the order (billId) or of mobilePhone. 100 points are worth 1 yuan.
     */
    private static Object loyaltyPreview(Req r) {
        Map<String, Object> member = null;
        if (r.s("billId") != null) member = r.store.byId("members", Bills.need(r.store, r.s("billId")).get("memberId"));
        else if (r.s("mobilePhone") != null) member = r.store.find("members", "mobilePhone", r.s("mobilePhone"));
        if (r.s("couponCode") != null) {
            Map<String, Object> coupon = r.store.find("coupons", "couponCode", r.s("couponCode"));
            if (coupon == null) throw new Req.Fail(404, "卡券不存在：" + r.s("couponCode"));
            boolean usable = Json.num(coupon, "used") == 0 && Query.between(Store.today(), null, Json.str(coupon, "validTo"))
                    && (coupon.get("memberId") == null || member != null && Json.str(coupon, "memberId").equals(Json.str(member, "id")));
            return Json.obj("card", Json.obj("discnt", Json.str(coupon, "discnt"), "valid", usable ? 1L : 0L));
        }
        if (member == null) throw new Req.Fail(404, "未找到会员，无法使用积分");
        String code = r.need("checkCode", "短信验证码");
        boolean sent = false;
        for (Map<String, Object> sms : r.store.list("smsCodes")) sent |= Json.str(member, "mobilePhone").equals(Json.str(sms, "phone")) && code.equals(Json.str(sms, "code"));
        if (!sent) throw new Req.Fail(400, "验证码错误");
        double available = Json.num(member, "currentPoints");
        double use = Math.min(r.d("consumePoints"), available);
        return Json.obj("score", Json.obj("availableScore", String.valueOf((long) available), "reduceAmount", String.valueOf(Json.round2(use / 100)),
                "useDesc", "使用" + (long) use + "积分抵扣" + Json.round2(use / 100) + "元"));
    }
}
