// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Bill family: check before save, save, cancel/delete/return, taking money, imports, read back.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BillHandlers {
    private BillHandlers() {
    }

    /** What a save screen stores: bill type, required head fields (path, label) and whether lines are required. */
    static final class Kind {
        final String billType;
        final String[] required;
        final boolean needsLines;

        Kind(String billType, boolean needsLines, String... required) {
            this.billType = billType;
            this.needsLines = needsLines;
            this.required = required;
        }
    }

    static final Map<String, Kind> KINDS = new LinkedHashMap<>();

    static {
        KINDS.put("retailOrder", new Kind("RETAIL_ORDER", true, "companyId", "门店", "businessDate", "业务日期"));
        KINDS.put("retailPriceApply", new Kind("RETAIL_PRICE_APPLY", true, "companyId", "门店", "businessDate", "业务日期", "applyType", "申请类型"));
        KINDS.put("saleOrder", new Kind("WSAO", true, "custId", "客户", "warehouseId", "仓库", "businessDate", "业务日期"));
        KINDS.put("saleReceipt", new Kind("SALE_RECEIPT", false, "custId", "客户", "businessDate", "业务日期"));
        KINDS.put("purchaseOrder", new Kind("PO", true, "supplierId", "供应商", "businessDate", "业务日期"));
        KINDS.put("downPayment", new Kind("RETAIL_DP", false, "businessDate", "业务日期", "totalAmounts", "定金金额", "paymentTypeId", "定金类型"));
        KINDS.put("allocOut", new Kind("IALCOUT", true, "warehouseId", "调出仓库", "toWarehouseId", "调入仓库", "businessDate", "业务日期"));
    }

    static void register(Map<String, Req.Handler> t) {
        for (final Map.Entry<String, Kind> k : KINDS.entrySet()) {
            t.put(k.getKey() + "/saveBill", r -> save(r, k.getValue()));
        }
        for (final String prefix : Arrays.asList("retailOrder", "retailPriceApply", "saleOrder")) {
            t.put(prefix + "/checkBeforeSave", r -> check(r, KINDS.get(prefix)));
        }
        t.put("retailOrder/cancel", r -> cancel(r, "RETAIL_ORDER"));
        t.put("retailPriceApply/cancel", r -> cancel(r, "RETAIL_PRICE_APPLY"));
        t.put("saleAssiRetail/cashListForRetailOrder", BillHandlers::cashList);
        t.put("saleAssiRetail/cashForRetailOrder", BillHandlers::takeMoney);
        t.put("retail/deleteBill", BillHandlers::deleteRetail);
        t.put("saleAssiQuery/retailReturn", BillHandlers::retailReturn);
        t.put("downPayment/importDownPayment", BillHandlers::importDownPayment);
        t.put("allocOut/importAllocOrder", r -> {
            Map<String, Object> b = Bills.need(r.store, Json.str(r.rawData));
            if (!"ALLOC_ORDER".equals(b.get("billType"))) throw new Req.Fail(400, "不是调拨订单：" + r.rawData);
            if (Json.num(b, "endTag") != 0 || Json.num(b, "allocStatus") != 0) throw new Req.Fail(400, "调拨订单已移库：" + r.rawData);
            // The order's head and lines, each line with the cost and stock of the source warehouse.
            List<Object> lines = new ArrayList<>();
            for (Map<String, Object> l : Bills.lines(b, "productDetails")) {
                double stock = r.facts().stockQty(b.get("warehouseId"), l.get("productId"));
                Map<String, Object> line = Json.obj("productId", l.get("productId"), "productFullName", l.get("productFullName"), "qty", (long) Bills.qty(l),
                        "unitPrice", Bills.unitPrice(l), "costUnitPrice", Json.round2(r.facts().unitCost(l.get("productId"), null)),
                        "amounts", Json.str(Json.round2(Bills.amount(l))), "realInventoryQty", (long) stock);
                // only serial-managed goods carry an (empty) imeis list: the transfer screen picks their serials
                if (Json.num(r.store.byId("products", l.get("productId")), "imeiCount") == 1) line.put("imeis", new ArrayList<Object>());
                lines.add(line);
            }
            return Json.obj("head", Json.pick(b, "id", "billId", "businessDate", "companyId", "warehouseId", "warehouseName",
                    "toWarehouseId", "toWarehouseName", "remark"), "productDetails", lines);
        });
        t.put("allocOut/end", r -> {
            Map<String, Object> b = Bills.byId(r.store, r.need("head.id", "移库单"));
            if (b == null || !String.valueOf(b.get("billType")).endsWith("OUT")) throw new Req.Fail(404, "移出单不存在：" + r.s("head.id"));
            if (Json.num(b, "allocStatus") != 0) throw new Req.Fail(400, "只有未移入的单据可以终止");
            b.put("allocStatus", -1L);
            b.put("modifyTime", Store.now());
            return null;
        });
        t.put("saleAssiQuery/confirmReceive", BillHandlers::confirmReceive);
        t.put("common/getBill", r -> {
            String billId = r.need("billId", "单号");
            Map<String, Object> m = r.store.find("members", "billId", billId);
            if (m != null) return Json.obj("head", MemberHandlers.info(r, m));
            return readBack(r, Bills.need(r.store, billId));
        });
        t.put("common/getBillText", BillHandlers::billText);
    }

    /** Builds the bill a save would store (a copy, nothing stored yet) and checks the required fields. */
    private static Map<String, Object> build(Req r, Kind kind) {
        Map<String, Object> head = Json.map(r.data.get("head"));
        if (head == null) throw new Req.Fail(400, "缺少必填字段：单据表头(head)");
        String id = Json.str(head, "id");
        Map<String, Object> old = id == null || id.startsWith("-") ? null : Bills.byId(r.store, id);
        if (id != null && !id.startsWith("-") && old == null) throw new Req.Fail(404, "单据不存在：" + id);
        Map<String, Object> b;
        if (old != null) {
            if (!kind.billType.equals(old.get("billType"))) throw new Req.Fail(400, "单据类型不符：" + old.get("billId"));
            if (Json.num(old, "endTag") != 0) throw new Req.Fail(400, "单据已结束，不能修改：" + old.get("billId"));
            long audit = (long) Json.num(old, "auditStatus");
            if (audit == 1 || audit == 2) throw new Req.Fail(400, "单据" + (audit == 1 ? "已审批" : "审批中") + "，不能修改：" + old.get("billId"));
            b = Json.copy(old);
            for (Map.Entry<String, Object> en : head.entrySet()) {
                if (!Arrays.asList("id", "billId", "billType", "createrId", "createTime").contains(en.getKey())) b.put(en.getKey(), Json.copy(en.getValue()));
            }
            b.put("modifyTime", Store.now());
            b.put("modifierId", r.userId());
        } else {
            b = Json.copy(head);
            b.remove("id");
            b.put("billType", kind.billType);
            b.put("createrId", r.userId());
            b.put("createrName", r.userName());
            b.put("createTime", Store.now());
            b.put("platform", "003");
            if (Json.str(b.get("companyId")) == null) b.put("companyId", r.companyId());
            if (Json.str(b.get("businessDate")) == null) b.put("businessDate", Store.today());
        }
        for (int i = 0; i < kind.required.length; i += 2) {
            if (Json.str(b.get(kind.required[i])) == null) throw new Req.Fail(400, "缺少必填字段：" + kind.required[i + 1] + "(head." + kind.required[i] + ")");
        }
        Bills.applySections(r.store, b, r.data);
        if (kind.needsLines && Bills.goods(b).isEmpty() && Bills.lines(b, "mbpackDetails").isEmpty()
                && Bills.lines(b, "stageDetails").isEmpty() && Bills.lines(b, "assuranceDetails").isEmpty()) {
            throw new Req.Fail(400, "请至少录入一行商品明细");
        }
        for (Map<String, Object> line : Bills.goods(b)) {
            if (Json.str(line.get("productId")) == null) throw new Req.Fail(400, "缺少必填字段：商品(productId)");
            if (Bills.qty(line) <= 0) throw new Req.Fail(400, "商品【" + r.store.nameOf("products", line.get("productId"), "fullName") + "】数量必须大于0");
        }
        Bills.normalize(r.store, b);
        return b;
    }

    static Object save(Req r, Kind kind) {
        Map<String, Object> b = build(r, kind);
        for (String[] p : problems(r, b)) if ("2".equals(p[0])) throw new Req.Fail(400, p[1]);
        if ("RETAIL_DP".equals(kind.billType) || "SALE_RECEIPT".equals(kind.billType)) {
            double cash = 0;
            for (Map<String, Object> l : Bills.lines(b, "cashDetails")) cash += Json.num(l, "amounts");
            if (cash <= 0) throw new Req.Fail(400, "请录入收款金额");
            if ("RETAIL_DP".equals(kind.billType) && Math.abs(cash - Json.num(b, "totalAmounts")) > 0.005) {
                throw new Req.Fail(400, "收款金额合计" + Json.str(Json.round2(cash)) + "与定金金额" + Json.str(b.get("totalAmounts")) + "不一致");
            }
            b.put("avlAmount", b.get("amounts"));
        }
        if ("IALCOUT".equals(kind.billType)) {
            if (Json.str(b, "warehouseId").equals(Json.str(b, "toWarehouseId"))) throw new Req.Fail(400, "调出仓库与调入仓库不能相同");
            Map<String, Object> order = Bills.find(r.store, b.get("allocOrderBillId"));
            if (order != null && Json.num(order, "allocStatus") != 0) throw new Req.Fail(400, "调拨订单已移库：" + order.get("billId"));
            if (order != null) order.put("allocStatus", 1L);
        }
        Map<String, Object> flow = ApprovalHandlers.flow(r.store, b);
        long audit = (long) Json.num(b, "auditStatus");
        if (flow == null) audit = 0;
        else if (audit == 0 || audit == 3 || audit == 4) audit = -1;
        b.put("auditStatus", audit);
        b.put("flowName", flow == null ? "" : flow.get("flowName"));
        FileHandlers.attach(r.store, b);
        Map<String, Object> old = Bills.byId(r.store, b.get("id"));
        if (old != null) {
            old.clear();
            old.putAll(b);
        } else {
            Bills.add(r.store, b);
        }
        return Json.obj("head", Json.obj("id", b.get("id"), "billId", b.get("billId"), "billType", b.get("billType"),
                "auditStatus", b.get("auditStatus"), "flowName", b.get("flowName")));
    }

    /** checkBeforeSave: flag 0 go on, 1 ask the user (msg), 2 refuse (msg). Only head.billId: re-check a stored bill. */
    private static Object check(Req r, Kind kind) {
        Map<String, Object> head = Json.map(r.data.get("head"));
        Map<String, Object> b;
        if (head != null && Json.str(head, "billId") != null && r.data.get("productDetails") == null) {
            b = Bills.need(r.store, Json.str(head, "billId"));
            if (Json.num(b, "endTag") != 0) return Json.obj("flag", 2L, "msg", "单据已结束：" + b.get("billId"));
            if (!Bills.effective(b)) return Json.obj("flag", 2L, "msg", "单据未审批通过，不能收款：" + b.get("billId"));
        } else {
            b = build(r, kind);
        }
        StringBuilder ask = new StringBuilder();
        for (String[] p : problems(r, b)) {
            if ("2".equals(p[0])) return Json.obj("flag", 2L, "msg", p[1]);
            ask.append(ask.length() == 0 ? "" : "；").append(p[1]);
        }
        return ask.length() == 0 ? Json.obj("flag", 0L, "msg", "") : Json.obj("flag", 1L, "msg", ask + "，是否继续保存？");
    }

    /**
     * Business rules of a bill: {"2", msg} refuses, {"1", msg} asks. Serial numbers must be in
     * stock in the bill's company and not held by another open order; goods without serial
     * numbers need stock; retail prices not below the floor; points and customer credit suffice.
     */
    static List<String[]> problems(Req r, Map<String, Object> b) {
        List<String[]> out = new ArrayList<>();
        String type = Json.str(b.get("billType"));
        Facts f = r.facts();
        Map<String, Map<String, Object>> imeis = f.imeis(null);
        Map<String, Double> wanted = new HashMap<>();
        for (Map<String, Object> line : Bills.goods(b)) {
            Map<String, Object> p = r.store.byId("products", line.get("productId"));
            if (p == null) {
                out.add(new String[]{"2", "商品不存在：" + line.get("productId")});
                continue;
            }
            if (Json.num(p, "mbPackTag") != 0) continue;
            List<String> serials = Bills.imeis(line);
            if (Json.num(p, "imeiCount") == 1 && serials.isEmpty() && !"WSAO".equals(type) && !"PO".equals(type)) {
                out.add(new String[]{"2", "商品【" + p.get("fullName") + "】需要录入串号"});
            }
            for (String imei : serials) {
                Map<String, Object> st = imeis.get(imei);
                if (st == null || !Boolean.TRUE.equals(st.get("inStock"))) out.add(new String[]{"2", "串号" + imei + "不在库存中"});
                else if (type.endsWith("OUT") && !Json.str(st, "warehouseId").equals(Json.str(b, "warehouseId"))) out.add(new String[]{"2", "串号" + imei + "不在仓库【" + b.get("warehouseName") + "】"});
                else if (!Json.str(st, "companyId").equals(Json.str(b, "companyId"))) out.add(new String[]{"2", "串号" + imei + "不属于门店【" + b.get("companyName") + "】"});
                else if (!Json.str(st, "productId").equals(Json.str(line, "productId"))) out.add(new String[]{"2", "串号" + imei + "与商品【" + p.get("fullName") + "】不符"});
                String holder = holder(r, imei, Json.str(b, "billId"));
                if (holder != null) out.add(new String[]{"2", "串号" + imei + "已被订单" + holder + "占用"});
            }
            if (serials.isEmpty() && !"PO".equals(type)) {
                String wh = Json.str(line, "warehouseId") != null ? Json.str(line, "warehouseId") : Json.str(b, "warehouseId");
                String k = wh + "|" + p.get("id");
                wanted.put(k, (wanted.containsKey(k) ? wanted.get(k) : 0) + Bills.qty(line));
                double have = wh == null ? LookupHandlers.companyStock(r, Json.str(b, "companyId"), Json.str(p, "id")) : f.stockQty(wh, p.get("id"));
                if (wanted.get(k) > have) out.add(new String[]{"WSAO".equals(type) ? "1" : "2", "商品【" + p.get("fullName") + "】库存不足（可用" + (long) have + "）"});
            }
            if (type.startsWith("RETAIL") && Json.num(line, "productMark") != 2) {
                Map<String, Object> price = LookupHandlers.price(r.store, Json.str(p, "id"), Json.str(b, "companyId"), Json.str(b, "businessDate"));
                if (Json.str(line, "unitPrice") != null && Bills.unitPrice(line) < Json.num(price, "lowPrice")) {
                    out.add(new String[]{"1", "商品【" + p.get("fullName") + "】售价" + Json.str(Bills.unitPrice(line)) + "低于最低价" + Json.str(price.get("lowPrice"))});
                }
            }
        }
        if (Json.num(b, "consumePoints") > 0) {
            Map<String, Object> m = r.store.byId("members", b.get("memberId"));
            if (m == null || Json.num(m, "currentPoints") < Json.num(b, "consumePoints")) out.add(new String[]{"2", "会员积分不足"});
        }
        if ("WSAO".equals(type)) {
            Map<String, Object> c = Json.copy(r.store.byId("custSuppliers", b.get("custId")));
            if (c == null) {
                out.add(new String[]{"2", "客户不存在：" + b.get("custId")});
            } else if (Json.num(c, "custCredit") > 0) {
                GridHandlers.partnerBalances(r, c);
                double mine = Bills.byId(r.store, b.get("id")) != null && Bills.effective(Bills.byId(r.store, b.get("id"))) ? Json.num(Bills.byId(r.store, b.get("id")), "amounts") : 0;
                if (Json.num(b, "amounts") > Json.num(c, "availableAmount") + mine) {
                    out.add(new String[]{"1", "客户【" + c.get("name") + "】可用额度" + Json.num(c, "availableAmount") + "不足"});
                }
            }
        }
        return out;
    }

    /** The open retail order (other than billId) holding a serial number, or null. */
    private static String holder(Req r, String imei, String billId) {
        for (Map<String, Object> o : r.store.list("bills")) {
            String t = Json.str(o, "billType");
            if (!("RETAIL_ORDER".equals(t) || "RETAIL_PRICE_APPLY".equals(t)) || Json.num(o, "endTag") != 0) continue;
            long audit = (long) Json.num(o, "auditStatus");
            if (audit == 3 || audit == 4 || Json.str(o, "billId").equals(billId)) continue;
            for (Map<String, Object> l : Bills.goods(o)) if (Bills.imeis(l).contains(imei)) return Json.str(o, "billId");
        }
        return null;
    }

    private static Object cancel(Req r, String billType) {
        Map<String, Object> b = Bills.byId(r.store, r.need("head.id", "单据"));
        if (b == null || !billType.equals(b.get("billType"))) throw new Req.Fail(404, "单据不存在：" + r.s("head.id"));
        if (Json.num(b, "endTag") != 0) throw new Req.Fail(400, "只有未收款的单据可以取消：" + b.get("billId"));
        b.put("endTag", -1L);
        b.put("modifyTime", Store.now());
        return null;
    }

    /**
     * Payment methods of the order's company for the receipt screen; the 现金 row starts with the
     * whole amount due. Third-party ways (isThird) are not offered here: the clerk adds them.
     */
    private static Object cashList(Req r) {
        Map<String, Object> order = Bills.need(r.store, r.need("billId", "单号"));
        List<Object> out = new ArrayList<>();
        boolean due = true;
        for (Map<String, Object> c : r.store.list("cashInfos")) {
            if (c.get("companyIds") != null && !GridHandlers.idIn(c.get("companyIds"), order.get("companyId"))) continue;
            if (Json.num(c, "isThird") == 1) continue;
            boolean cash = due && "现金".equals(c.get("cashName"));
            if (cash) due = false;
            out.add(Json.obj("cashId", c.get("id"), "cashName", c.get("cashName"), "cashType", c.get("cashType"),
                    "accountId", c.get("accountId") == null ? "" : c.get("accountId"), "accountName", r.store.nameOf("accounts", c.get("accountId"), "name"),
                    "amounts", cash ? Json.num(order, "amounts") : 0L, "externalNo", "", "remark", "", "isThird", 0L,
                    "importPayment", false, "paymentTypeName", "", "usePoint", ""));
        }
        return out;
    }

    /**
     * Takes the money of a retail order: the payments (including imported down payments) must add
     * up to the order total; a RETAIL sale is created from the order's lines (stock and serial
     * numbers go out, money comes in), the order is finished and linked to it.
     */
    private static Object takeMoney(Req r) {
        Map<String, Object> order = Bills.need(r.store, r.need("billId", "单号"));
        if (Json.num(order, "endTag") != 0) throw new Req.Fail(400, "单据已结束：" + order.get("billId"));
        if (!Bills.effective(order)) throw new Req.Fail(400, "单据未审批通过，不能收款：" + order.get("billId"));
        for (String[] p : problems(r, order)) if ("2".equals(p[0])) throw new Req.Fail(400, p[1]);
        List<Map<String, Object>> dps = new ArrayList<>();
        Map<String, Double> dpByCash = new HashMap<>();
        for (String id : String.valueOf(r.s("dpId") == null ? "" : r.s("dpId")).split(",")) {
            if (id.trim().isEmpty()) continue;
            Map<String, Object> dp = Bills.byId(r.store, id.trim());
            if (dp == null || !"RETAIL_DP".equals(dp.get("billType")) || Json.num(dp, "billStatus") != 1) throw new Req.Fail(400, "定金不可用：" + id);
            dps.add(dp);
            for (Map<String, Object> l : Bills.lines(dp, "cashDetails")) {
                String k = Json.str(l, "cashId");
                dpByCash.put(k, (dpByCash.containsKey(k) ? dpByCash.get(k) : 0) + Json.num(l, "amounts"));
            }
        }
        List<Object> cash = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> c : Json.maps(r.data.get("cashs"))) {
            double a = Json.num(c, "amounts");
            if (a == 0) continue;
            total += a;
            String k = Json.str(c, "cashId");
            double fromDp = dpByCash.containsKey(k) ? Math.max(0, Math.min(a, dpByCash.get(k))) : 0;
            if (fromDp > 0) {
                dpByCash.put(k, dpByCash.get(k) - fromDp);
                Map<String, Object> dpLine = Json.copy(c);
                dpLine.put("amounts", fromDp);
                dpLine.put("fromDp", true);
                cash.add(dpLine);
            }
            if (Math.abs(a - fromDp) > 0.001) {
                Map<String, Object> line = Json.copy(c);
                line.put("amounts", a - fromDp);
                cash.add(line);
            }
        }
        if (Math.abs(total - Json.num(order, "amounts")) > 0.005) {
            throw new Req.Fail(400, "收款金额合计" + Json.str(Json.round2(total)) + "与订单金额" + Json.str(order.get("amounts")) + "不一致");
        }
        Map<String, Object> sale = Bills.head(order);
        for (String k : Arrays.asList("id", "billId", "createTime", "modifyTime", "auditStatus", "flowName", "attachments", "presetBillId")) sale.remove(k);
        sale.put("billType", "RETAIL");
        sale.put("orderBillId", order.get("billId"));
        sale.put("businessDate", Store.today());
        sale.put("createrId", r.userId());
        sale.put("createrName", r.userName());
        sale.put("presetBillId", r.s("presetBillId"));
        sale.put("dpId", r.s("dpId"));
        Map<String, Object> secs = new LinkedHashMap<>();
        List<Map<String, Object>> goods = Json.copy(Bills.goods(order));
        secs.put("productDetails", goods);
        for (String sec : Arrays.asList("mbpackDetails", "stageDetails", "assuranceDetails")) secs.put(sec, Json.copy(Bills.lines(order, sec)));
        secs.put("cashDetails", cash);
        sale.put("sections", secs);
        if (!goods.isEmpty() && Json.str(goods.get(0), "warehouseId") != null) sale.put("warehouseId", goods.get(0).get("warehouseId"));
        for (List<Map<String, Object>> lines : Bills.sections(sale).values()) for (Map<String, Object> l : lines) l.remove("id");
        Bills.normalize(r.store, sale);
        FileHandlers.attach(r.store, sale);
        Bills.add(r.store, sale);
        order.put("endTag", 1L);
        order.put("retailBillId", sale.get("billId"));
        order.put("retailId", sale.get("id"));
        for (Map<String, Object> dp : dps) {
            dp.put("billStatus", 2L);
            dp.put("avlAmount", 0L);
            dp.put("usedBy", sale.get("billId"));
        }
        Map<String, Object> m = r.store.byId("members", order.get("memberId"));
        if (m != null) {
            double used = Json.num(order, "consumePoints") + r.d("points");
            double earned = Math.floor(Json.num(order, "amounts"));
            m.put("currentPoints", (long) (Json.num(m, "currentPoints") - used + earned));
            m.put("totalPoints", (long) (Json.num(m, "totalPoints") + earned));
            m.put("lastSaleDate", sale.get("businessDate"));
        }
        return Json.obj("billId", sale.get("billId"), "id", sale.get("id"));
    }

    /** Deletes a retail sale taken from an order: its stock and money effects go, the order is open again. */
    private static Object deleteRetail(Req r) {
        Map<String, Object> sale = Bills.byId(r.store, r.need("head.id", "单据"));
        if (sale == null || !"RETAIL".equals(sale.get("billType")) || Boolean.TRUE.equals(sale.get("deleted"))) {
            throw new Req.Fail(404, "零售单不存在：" + r.s("head.id"));
        }
        if (sale.get("returnBillId") != null) throw new Req.Fail(400, "零售单已退货，不能删除：" + sale.get("billId"));
        sale.put("deleted", true);
        Map<String, Object> order = Bills.find(r.store, sale.get("orderBillId"));
        if (order != null) {
            order.put("endTag", 0L);
            order.remove("retailBillId");
            order.remove("retailId");
        }
        for (Map<String, Object> dp : r.store.list("bills")) {
            if (Json.str(dp, "usedBy") != null && Json.str(dp, "usedBy").equals(Json.str(sale, "billId"))) {
                dp.put("billStatus", 1L);
                dp.put("avlAmount", dp.get("amounts"));
                dp.remove("usedBy");
            }
        }
        return null;
    }

    /** Returns a retail sale: a RETAILR bill reverses its lines and money; the order leaves the order lists. */
    private static Object retailReturn(Req r) {
        Map<String, Object> sale = Bills.need(r.store, r.need("billId", "单号"));
        if (!"RETAIL".equals(sale.get("billType")) || Boolean.TRUE.equals(sale.get("deleted"))) throw new Req.Fail(400, "只有零售单可以退货");
        if (sale.get("returnBillId") != null) throw new Req.Fail(400, "零售单已退货：" + sale.get("returnBillId"));
        Map<String, Object> ret = Json.copy(sale);
        for (String k : Arrays.asList("id", "billId", "createTime", "attachments", "presetBillId")) ret.remove(k);
        ret.put("billType", "RETAILR");
        ret.put("returnOf", sale.get("billId"));
        ret.put("businessDate", Store.today());
        ret.put("createrId", r.userId());
        ret.put("createrName", r.userName());
        List<Map<String, Object>> cash = new ArrayList<>();
        for (Map<String, Object> l : Bills.lines(ret, "cashDetails")) if (!Boolean.TRUE.equals(l.get("fromDp"))) cash.add(l);
        Bills.sections(ret).put("cashDetails", cash);
        for (List<Map<String, Object>> lines : Bills.sections(ret).values()) for (Map<String, Object> l : lines) l.remove("id");
        Bills.normalize(r.store, ret);
        Bills.add(r.store, ret);
        sale.put("returnBillId", ret.get("billId"));
        Map<String, Object> order = Bills.find(r.store, sale.get("orderBillId"));
        if (order != null) order.put("returned", true);
        return null;
    }

    /** Down payments picked on the receipt screen: their ids and money lines. */
    private static Object importDownPayment(Req r) {
        List<String> ids = new ArrayList<>();
        List<Object> lines = new ArrayList<>();
        double total = 0;
        for (String id : r.need("id", "定金").split(",")) {
            if (id.trim().isEmpty()) continue;
            Map<String, Object> dp = Bills.byId(r.store, id.trim());
            if (dp == null || !"RETAIL_DP".equals(dp.get("billType"))) throw new Req.Fail(404, "定金单不存在：" + id);
            if (Json.num(dp, "billStatus") != 1 || !Bills.effective(dp)) throw new Req.Fail(400, "定金单" + dp.get("billId") + "不可引入");
            ids.add(id.trim());
            total += Json.num(dp, "avlAmount");
            for (Map<String, Object> l : Bills.lines(dp, "cashDetails")) {
                lines.add(Json.obj("cashId", l.get("cashId"), "cashName", l.get("cashName"), "amounts", Json.num(l, "amounts"),
                        "paymentTypeId", dp.get("paymentTypeId"), "paymentTypeName", dp.get("paymentTypeName")));
            }
        }
        return Json.obj("head", Json.obj("dpId", String.join(",", ids), "amounts", total),
                "cashDetails", Json.obj("addDetails", lines));
    }

    /** Receives a transfer: an IN bill moves the goods into the target warehouse; the OUT bill becomes 已移入. */
    private static Object confirmReceive(Req r) {
        Map<String, Object> out = Bills.need(r.store, r.need("billId", "单号"));
        String inType = r.need("billType", "单据类型");
        if (!String.valueOf(out.get("billType")).endsWith("OUT") || !inType.equals(String.valueOf(out.get("billType")).replace("OUT", "IN"))) {
            throw new Req.Fail(400, "单据类型不符：" + out.get("billId"));
        }
        if (Json.num(out, "allocStatus") != 0) throw new Req.Fail(400, "单据已" + (Json.num(out, "allocStatus") == 1 ? "移入" : "终止") + "：" + out.get("billId"));
        if (Json.num(r.user, "isSystem") != 1 && !Json.str(out, "toCompanyId").equals(r.companyId())) throw new Req.Fail(403, "只能由调入门店确认收货");
        Map<String, Object> in = Json.copy(out);
        for (String k : Arrays.asList("id", "billId", "createTime", "allocStatus")) in.remove(k);
        in.put("billType", inType);
        in.put("outBillId", out.get("billId"));
        in.put("outBusinessDate", out.get("businessDate"));
        in.put("businessDate", Store.today());
        in.put("companyId", out.get("toCompanyId"));
        in.put("createrId", r.userId());
        in.put("createrName", r.userName());
        for (List<Map<String, Object>> lines : Bills.sections(in).values()) for (Map<String, Object> l : lines) l.remove("id");
        Bills.normalize(r.store, in);
        Bills.add(r.store, in);
        out.put("allocStatus", 1L);
        out.put("inBillId", in.get("billId"));
        return null;
    }

    /**
     * A stored bill in its saved structure for the modify and print screens: the head (plus names
     * the screens show) and every section as {addDetails:[...]}.
     */
    static Map<String, Object> readBack(Req r, Map<String, Object> b) {
        Map<String, Object> head = Bills.head(b);
        Map<String, Object> company = r.store.byId("companies", b.get("companyId"));
        head.put("companyAddress", company == null ? "" : company.get("address"));
        head.put("companyLogo", company == null ? "" : company.get("logo"));
        head.put("orderType", Bills.typeName(r.store, b.get("billType")));
        Map<String, Object> m = r.store.byId("members", b.get("memberId"));
        head.put("currentPoints", m == null ? 0L : m.get("currentPoints"));
        head.put("totalPoints", m == null ? 0L : m.get("totalPoints"));
        head.put("memberDate", m == null ? "" : m.get("businessDate"));
        head.put("companyCCName", r.store.nameOf("companyCCs", b.get("companyCCId"), "ccName"));
        if (head.get("remark") == null) head.put("remark", "");
        Map<String, Object> out = Json.obj("head", head);
        Map<String, Map<String, Object>> imeis = r.facts().imeis(null);
        for (String sec : Bills.SECTIONS) {
            List<Object> rows = new ArrayList<>();
            List<Map<String, Object>> lines = "productDetails".equals(sec) ? Bills.goods(b) : Bills.lines(b, sec);
            if ("retailPriceApplyDetails".equals(sec)) continue;
            for (Map<String, Object> l : lines) {
                Map<String, Object> row = Json.copy(l);
                Map<String, Object> p = r.store.byId("products", l.get("productId"));
                if (p != null) {
                    row.put("imeiCount", p.get("imeiCount"));
                    row.put("retailDisplayTag", p.get("retailDisplayTag") == null ? 0L : p.get("retailDisplayTag"));
                    if (row.get("productMark") == null) row.put("productMark", p.get("productMark") == null ? 1L : p.get("productMark"));
                }
                List<Object> serials = new ArrayList<>();
                for (String imei : Bills.imeis(l)) {
                    serials.add(Json.obj("imei", imei));
                    if (imeis.get(imei) != null) row.put("imeiStatusName", imeis.get(imei).get("imeiStatusName"));
                }
                row.put("imeis", serials);
                if (Json.str(l, "schemaId") != null) row.put("schemaName", r.store.nameOf("commissionSchemes", l.get("schemaId"), "name"));
                if (row.get("qty") == null) row.put("qty", Bills.qty(l));
                if (row.get("amounts") == null) row.put("amounts", Bills.amount(l));
                rows.add(row);
            }
            out.put(sec, Json.obj("addDetails", rows));
        }
        return out;
    }

    /** common/getBillText: the bill as label/value rows for the generic detail screen. */
    private static Object billText(Req r) {
        Map<String, Object> b = Bills.need(r.store, r.need("billId", "单号"));
        Map<String, Object> labels = r.store.settings("billTextFields");
        List<Map<String, Object>> fields = Json.maps(labels.get(Json.str(b, "billType")));
        if (fields.isEmpty()) fields = Json.maps(labels.get("default"));
        List<Object> headf = new ArrayList<>();
        headf.add(text("head", "单据信息", "单据类型", "billTypeName", Bills.typeName(r.store, b.get("billType")), null, headf.size()));
        for (Map<String, Object> f : fields) {
            String key = Json.str(f, "key");
            Object v = b.get(key);
            if (Json.str(v) == null) continue;
            headf.add(text("head", "单据信息", Json.str(f, "label"), key, Json.str(v), Json.str(f, "ftype"), headf.size()));
        }
        headf.add(text("head", "单据信息", "审批状态", "auditStatus", String.valueOf((long) Json.num(b, "auditStatus")), null, headf.size()));
        headf.add(text("head", "单据信息", "单据流程", "flowName", Json.str(b, "flowName") == null ? "无" : Json.str(b, "flowName"), null, headf.size()));
        List<Object> detailf = new ArrayList<>();
        for (String sec : Arrays.asList("productDetails", "retailPriceApplyDetails", "mbpackDetails", "stageDetails", "assuranceDetails", "cashDetails")) {
            String group = Json.str(r.store.settings("sectionNames"), sec);
            for (Map<String, Object> l : Bills.lines(b, sec)) {
                List<Object> rows = new ArrayList<>();
                int seq = 0;
                if ("cashDetails".equals(sec)) {
                    rows.add(text(sec, group, "收银方式", "cashName", Json.str(l, "cashName"), null, seq++));
                    rows.add(text(sec, group, "金额", "amounts", String.valueOf(Json.num(l, "amounts")), "Double", seq++));
                } else {
                    rows.add(text(sec, group, "商品", "productFullName", Json.str(l, "productFullName"), null, seq++));
                    if (!Bills.imeis(l).isEmpty()) rows.add(text(sec, group, "串号", "imei", String.join(",", Bills.imeis(l)), null, seq++));
                    rows.add(text(sec, group, "数量", "qty", String.valueOf((long) Bills.qty(l)), null, seq++));
                    rows.add(text(sec, group, "单价", "unitPrice", String.valueOf(Bills.unitPrice(l)), "Double", seq++));
                    rows.add(text(sec, group, "金额", "amounts", String.valueOf(Bills.amount(l)), "Double", seq++));
                    if (Json.str(l, "settleAmounts") != null) rows.add(text(sec, group, "结算金额", "settleAmounts", String.valueOf(Json.num(l, "settleAmounts")), "Double", seq++));
                    if (Json.str(l, "salesName") != null) rows.add(text(sec, group, "营业员", "salesName", Json.str(l, "salesName"), null, seq++));
                    if (Json.str(l, "salesName2") != null) rows.add(text(sec, group, "营业员2", "salesName2", Json.str(l, "salesName2"), null, seq++));
                    if (Json.str(l, "keyPhone") != null) rows.add(text(sec, group, "业务号码", "keyPhone", Json.str(l, "keyPhone"), null, seq++));
                    if (Json.str(l, "remark") != null) rows.add(text(sec, group, "备注", "remark", Json.str(l, "remark"), null, seq++));
                }
                detailf.add(rows);
            }
        }
        List<Object> judgef = new ArrayList<>();
        for (Map<String, Object> rec : r.store.list("approveRecords")) {
            if (!Json.str(b, "billId").equals(Json.str(rec, "billId"))) continue;
            String v = Json.str(r.store.settings("approveResultNames"), Json.str(rec, "result"));
            if (Json.str(rec, "suggest") != null) v += "：" + rec.get("suggest");
            judgef.add(text("judge", "审批记录", Json.str(rec, "approveUserName"), "result", v, null, judgef.size()));
        }
        List<Object> attachments = new ArrayList<>();
        for (Map<String, Object> a : Json.maps(b.get("attachments"))) {
            attachments.add(text("billAttachments", "附件", Json.str(a, "name"), "attachment", Json.str(a, "url"), null, attachments.size()));
        }
        return Json.obj("headf", headf, "detailf", detailf, "judgef", judgef, "attachments", attachments);
    }

    private static Map<String, Object> text(String group, String groupName, String label, String name, String value, String ftype, int seq) {
        return Json.obj("fgroup", group, "fgroupName", groupName, "flabel", label, "fname", name, "fvalue", value == null ? "" : value,
                "ftype", ftype == null ? "" : ftype, "frow", (long) seq, "seqNo", (long) seq, "fwrap", 0L);
    }
}
