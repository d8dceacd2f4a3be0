// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Member family: registration and updates, member lists, revisit and store-visit records.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class MemberHandlers {
    private MemberHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("member/saveBill", MemberHandlers::save);
        t.put("saleAssiQuery/wxReportMember", MemberHandlers::list);
        t.put("memberVisit/saveBill", r -> record(r, "memberVisits", "visitDesc", "回访内容"));
        t.put("memberArrival/saveBill", r -> record(r, "memberArrivals", "arrivalDesc", "到店说明"));
        t.put("memberVisit/deleteBill", r -> delete(r, "memberVisits"));
        t.put("memberArrival/deleteBill", r -> delete(r, "memberArrivals"));
        t.put("memberVisit/reportBillHeadList", r -> records(r, "memberVisits"));
        t.put("memberArrival/reportBillHeadList", r -> records(r, "memberArrivals"));
    }

    /** Registers a member (MEM_REG) or, with head.id, updates one. */
    private static Object save(Req r) {
        Map<String, Object> head = Json.map(r.data.get("head"));
        if (head == null) throw new Req.Fail(400, "缺少必填字段：会员信息(head)");
        String id = Json.str(head, "id");
        Map<String, Object> m;
        if (id != null) {
            m = r.store.byId("members", id);
            if (m == null) throw new Req.Fail(404, "会员不存在：" + id);
        } else {
            String name = Json.str(head, "name"), phone = Json.str(head, "mobilePhone");
            if (name == null) throw new Req.Fail(400, "缺少必填字段：会员姓名(head.name)");
            if (phone == null) throw new Req.Fail(400, "缺少必填字段：手机号(head.mobilePhone)");
            if (r.store.find("members", "mobilePhone", phone) != null) throw new Req.Fail(400, "手机号" + phone + "已注册会员");
            String companyId = Json.str(head, "companyId") != null ? Json.str(head, "companyId") : r.companyId();
            m = Json.obj("id", r.store.newId(), "billId", r.store.newBillId("MEM_REG"), "companyId", companyId,
                    "businessDate", Store.today(), "currentPoints", 0L, "totalPoints", 0L, "gradeName", "普通会员", "isEffective", 1L,
                    "createrId", r.userId(), "createTime", Store.now());
            r.store.list("members").add(m);
        }
        for (Map.Entry<String, Object> en : head.entrySet()) {
            if (!Arrays.asList("id", "billId", "currentPoints", "totalPoints", "companyCode").contains(en.getKey())) m.put(en.getKey(), Json.copy(en.getValue()));
        }
        m.put("modifyTime", Store.now());
        return Json.obj("head", Json.obj("id", m.get("id"), "billId", m.get("billId"), "name", m.get("name"), "mobilePhone", m.get("mobilePhone")));
    }

    /** The member as the member screens read it (MemberInfo). */
    static Map<String, Object> info(Req r, Map<String, Object> m) {
        Map<String, Object> out = Json.pick(m, "id", "billId", "name", "mobilePhone", "birthday", "cardNo", "cardTypeId", "cardTypeName",
                "idcard", "phone", "weixin", "qq", "email", "address", "hobbits", "remark", "labelIds", "labelNames", "mobileLevelIds",
                "mobileLevelNames", "brandIds", "brandNames", "businessDate", "gradeName", "guiderName", "guiderPhone");
        if (Json.str(m.get("sex")) != null) out.put("sex", m.get("sex")); // a number on the app side: left out when unknown
        out.put("memberName", m.get("name"));
        out.put("currentPoints", (long) Json.num(m, "currentPoints"));
        out.put("totalPoints", (long) Json.num(m, "totalPoints"));
        out.put("companyName", r.store.nameOf("companies", m.get("companyId"), "name"));
        out.put("salesName", r.store.nameOf("users", m.get("salesId"), "realName"));
        return out;
    }

    private static Object list(Req r) {
        String text = r.s("memberBiz.fuzzyMatch") != null ? r.s("memberBiz.fuzzyMatch") : r.s("fuzzyMatch");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : r.store.list("members")) {
            if ("1".equals(r.s("isEffective")) && Json.num(m, "isEffective") == 0) continue;
            if (!Query.fuzzy(m, text, "name", "mobilePhone", "cardNo", "billId") || !Query.company(r, "companyBiz", m.get("companyId"))) continue;
            if (!Query.in(r.s("memberBiz.salesId"), m.get("salesId")) || !Query.dates(r, m.get("businessDate"))) continue;
            Map<String, Object> row = info(r, m);
            row.put("memberId", m.get("id"));
            row.put("vipflag", m.get("vipflag") == null ? 1L : m.get("vipflag"));
            row.put("scoreVerify", m.get("scoreVerify") == null ? 0L : m.get("scoreVerify"));
            String last = "";
            for (Map<String, Object> b : r.store.list("bills")) {
                if ("RETAIL".equals(b.get("billType")) && Bills.effective(b) && Json.str(m, "id").equals(Json.str(b, "memberId"))
                        && Json.str(b, "businessDate").compareTo(last) > 0) last = Json.str(b, "businessDate");
            }
            row.put("lastSaleDate", last);
            out.add(row);
        }
        String order = "-lastSaleDate";
        for (Map<String, Object> o : Json.maps(r.data.get("orderBy"))) {
            if (Json.str(o, "kk") != null) order = ("asc".equalsIgnoreCase(Json.str(o, "vv")) ? "" : "-") + Json.str(o, "kk");
        }
        return Query.page(r, Query.sort(out, order, "memberId"));
    }

    /** A revisit or store-visit record of a member. */
    private static Object record(Req r, String coll, String textKey, String label) {
        String memberId = r.need("head.memberId", "会员");
        if (r.store.byId("members", memberId) == null) throw new Req.Fail(404, "会员不存在：" + memberId);
        r.need("head." + textKey, label);
        Map<String, Object> row = Json.copy(Json.map(r.data.get("head")));
        row.put("id", r.store.newId());
        if (Json.str(row.get("businessDate")) == null) row.put("businessDate", Store.today());
        row.put("companyId", r.s("companyBiz.companyId") != null ? r.s("companyBiz.companyId") : r.companyId());
        row.put("billType", r.s("billType") != null ? r.s("billType") : "memberVisits".equals(coll) ? "MEMBER_VISIT" : "MEMBER_ARRIVAL");
        row.put("billTypeName", Bills.typeName(r.store, row.get("billType")));
        row.put("createrId", r.userId());
        row.put("createTime", Store.now());
        if ("memberVisits".equals(coll) && Json.str(row.get("visitUserId")) != null && Json.str(row.get("visitUserName")) == null) {
            row.put("visitUserName", r.store.nameOf("users", row.get("visitUserId"), "realName"));
        }
        r.store.list(coll).add(row);
        return null;
    }

    private static Object delete(Req r, String coll) {
        String id = r.need("head.id", "记录");
        for (Iterator<Map<String, Object>> it = r.store.list(coll).iterator(); it.hasNext(); ) {
            Map<String, Object> row = it.next();
            if (id.equals(Json.str(row, "id"))) {
                if (r.s("memberBiz.memberId") != null && !r.s("memberBiz.memberId").equals(Json.str(row, "memberId"))) {
                    throw new Req.Fail(400, "记录不属于该会员");
                }
                it.remove();
                return null;
            }
        }
        throw new Req.Fail(404, "记录不存在：" + id);
    }

    private static Object records(Req r, String coll) {
        String memberId = r.need("memberBiz.memberId", "会员");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : r.store.list(coll)) {
            if (memberId.equals(Json.str(row, "memberId"))) out.add(Json.copy(row));
        }
        return Query.page(r, Query.sort(out, "-businessDate", "-createTime"));
    }
}
