// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Approval family: submit a saved bill, pass/reject/forward it, the approver's lists and the history.
// auditStatus: 0 无需审批, -1 未提交, 1 通过, 2 审批中, 3 退回, 4 撤销. The pending approvers of a bill
// in approval are kept in its "approval" entry {node, approverIds, free}.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApprovalHandlers {
    private ApprovalHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        for (String prefix : BillHandlers.KINDS.keySet()) t.put(prefix + "/billApprove", ApprovalHandlers::submit);
        t.put("billApprove/approveBatch", ApprovalHandlers::decide);
        t.put("common/queryBillApproveRecord", r -> {
            String billId = r.need("billId", "单号");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> rec : r.store.list("approveRecords")) if (billId.equals(Json.str(rec, "billId"))) out.add(Json.copy(rec));
            return out;
        });
        t.put("billApprove/reportUnApproveDetail", r -> {
            // Bills waiting for my decision.
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : r.store.list("bills")) {
                Map<String, Object> ap = Json.map(b.get("approval"));
                if (Json.num(b, "auditStatus") != 2 || ap == null || !GridHandlers.idIn(ap.get("approverIds"), r.userId())) continue;
                Map<String, Object> row = row(r, b, ap);
                if (filters(r, row)) out.add(row);
            }
            return Query.page(r, Query.sort(out, "-approveDate", "billId"));
        });
        t.put("billApprove/queryGrid", r -> {
            // Bills I have passed, rejected or forwarded, with their current state.
            Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map<String, Object> rec : r.store.list("approveRecords")) {
                if (!r.userId().equals(Json.str(rec, "approveUserId")) || Json.num(rec, "result") == 0) continue;
                Map<String, Object> b = Bills.find(r.store, rec.get("billId"));
                if (b == null) continue;
                Map<String, Object> row = row(r, b, Json.map(b.get("approval")));
                row.put("approveDate", rec.get("approveTime"));
                if (filters(r, row)) rows.put(Json.str(b, "billId"), row);
            }
            return Query.page(r, Query.sort(new ArrayList<>(rows.values()), "-approveDate", "billId"));
        });
    }

    private static Map<String, Object> row(Req r, Map<String, Object> b, Map<String, Object> ap) {
        return Json.obj("billId", b.get("billId"), "billType", b.get("billType"), "billTypeName", Bills.typeName(r.store, b.get("billType")),
                "businessDate", b.get("businessDate"), "createUserId", b.get("createrId"), "createUserName", b.get("createrName"),
                "approveStatus", b.get("auditStatus"), "approveType", ap != null && Boolean.TRUE.equals(ap.get("free")) ? 1L : 0L,
                "approveDate", ap == null ? b.get("createTime") : ap.get("submitTime"), "amounts", b.get("amounts"));
    }

    private static boolean filters(Req r, Map<String, Object> row) {
        return Query.fuzzy(row, r.s("billId"), "billId") && Query.in(r.s("createUserId"), row.get("createUserId"))
                && Query.in(r.s("billType"), row.get("billType")) && Query.in(r.s("approveType"), row.get("approveType"))
                && ("0".equals(r.s("approveStatus")) || Query.in(r.s("approveStatus"), row.get("approveStatus")));
    }

    /** X/billApprove (approveTag 0): submits a saved bill to its flow, or to the chosen approver in a free flow. */
    private static Object submit(Req r) {
        Map<String, Object> b = Bills.need(r.store, r.need("billId", "单号"));
        if (r.s("billType") != null && !r.s("billType").equals(b.get("billType"))) throw new Req.Fail(400, "单据类型不符：" + b.get("billId"));
        Map<String, Object> flow = flow(r.store, b);
        long audit = (long) Json.num(b, "auditStatus");
        if (flow == null || audit == 0) throw new Req.Fail(400, "该单据无需审批：" + b.get("billId"));
        if (audit != -1 && audit != 3 && audit != 4) throw new Req.Fail(400, "单据" + (audit == 2 ? "已在审批中" : "已审批通过") + "：" + b.get("billId"));
        boolean free = "1".equals(r.s("freeApproveTag")) || "自由审批".equals(Json.str(flow, "flowName"));
        List<Object> approvers = new ArrayList<>();
        if (free) {
            approvers.add(r.need("freeApproveUserId", "审批人"));
            if (r.store.byId("users", r.s("freeApproveUserId")) == null) throw new Req.Fail(404, "审批人不存在：" + r.s("freeApproveUserId"));
        } else {
            approvers.addAll((List<?>) Json.maps(flow.get("steps")).get(0).get("approverIds"));
        }
        b.put("auditStatus", 2L);
        b.put("approval", Json.obj("node", 0L, "approverIds", approvers, "free", free, "submitTime", Store.now()));
        record(r, b, flow, free ? "自由审批" : nodeName(flow, 0), 0, null, approvers);
        return null;
    }

    /** billApprove/approveBatch: approveTag 1 pass (next node or approved), -1 reject, 2 forward to freeApproveUserId. */
    private static Object decide(Req r) {
        int tag = r.i("approveTag", 0);
        if (tag != 1 && tag != -1 && tag != 2) throw new Req.Fail(400, "审批操作无效：approveTag=" + r.s("approveTag"));
        List<Map<String, Object>> items = Json.maps(r.data.get("billIds"));
        if (items.isEmpty()) throw new Req.Fail(400, "缺少必填字段：单据(billIds)");
        for (Map<String, Object> item : items) {
            Map<String, Object> b = Bills.need(r.store, Json.str(item, "vv"));
            Map<String, Object> ap = Json.map(b.get("approval"));
            if (Json.num(b, "auditStatus") != 2 || ap == null) throw new Req.Fail(400, "单据不在审批中：" + b.get("billId"));
            if (!GridHandlers.idIn(ap.get("approverIds"), r.userId())) throw new Req.Fail(403, "您不是单据" + b.get("billId") + "的当前审批人");
        }
        for (Map<String, Object> item : items) {
            Map<String, Object> b = Bills.need(r.store, Json.str(item, "vv"));
            Map<String, Object> ap = Json.map(b.get("approval"));
            Map<String, Object> flow = flow(r.store, b);
            boolean free = Boolean.TRUE.equals(ap.get("free"));
            int node = (int) Json.num(ap, "node");
            String nodeName = free ? "自由审批" : nodeName(flow, node);
            if (tag == -1) {
                b.put("auditStatus", 3L);
                b.remove("approval");
                record(r, b, flow, nodeName, -1, r.s("suggest"), null);
            } else if (tag == 2) {
                List<Object> to = new ArrayList<>();
                to.add(r.need("freeApproveUserId", "转交审批人"));
                ap.put("approverIds", to);
                record(r, b, flow, nodeName, 3, r.s("suggest"), to);
            } else {
                List<Map<String, Object>> steps = flow == null ? new ArrayList<Map<String, Object>>() : Json.maps(flow.get("steps"));
                if (!free && node + 1 < steps.size()) {
                    ap.put("node", (long) node + 1);
                    ap.put("approverIds", Json.copy(steps.get(node + 1).get("approverIds")));
                    record(r, b, flow, nodeName, 1, r.s("suggest"), null);
                } else {
                    b.put("auditStatus", 1L);
                    b.remove("approval");
                    b.put("approveDate", Store.now());
                    record(r, b, flow, nodeName, 4, r.s("suggest"), null);
                }
            }
        }
        return null;
    }

    /** The approval flow of a bill: the first of its bill type that names no companies or names the bill's company. */
    static Map<String, Object> flow(Store s, Map<String, Object> b) {
        for (Map<String, Object> f : s.list("approvalFlows")) {
            if (Json.str(f, "billType").equals(Json.str(b, "billType"))
                    && (f.get("companyIds") == null || GridHandlers.idIn(f.get("companyIds"), b.get("companyId")))) return f;
        }
        return null;
    }

    private static String nodeName(Map<String, Object> flow, int node) {
        List<Map<String, Object>> steps = flow == null ? new ArrayList<Map<String, Object>>() : Json.maps(flow.get("steps"));
        return node < steps.size() ? Json.str(steps.get(node), "nodeName") : "";
    }

    /** One AuditHistory row; result -1 退回, 0 提交, 1 通过, 3 提交待处理, 4 最后节点完成. */
    private static void record(Req r, Map<String, Object> b, Map<String, Object> flow, String nodeName, int result, String suggest, List<Object> next) {
        List<String> names = new ArrayList<>();
        if (next != null) for (Object id : next) names.add(r.store.nameOf("users", id, "realName"));
        r.store.list("approveRecords").add(Json.obj("billId", b.get("billId"), "billType", b.get("billType"),
                "flowId", flow == null ? "" : flow.get("id"), "flowName", b.get("flowName"), "nodeId", nodeName, "nodeName", nodeName,
                "approveUserId", r.userId(), "approveUserName", r.userName(),
                "approveUserIds", next == null ? "" : joined(next), "approveUserNames", String.join(",", names),
                "roleIds", "", "roleNames", "", "approved", result == 0 ? 0L : 1L, "result", (long) result,
                "suggest", suggest == null ? "" : suggest, "approveTime", Store.now()));
    }

    private static String joined(List<Object> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) sb.append(sb.length() == 0 ? "" : ",").append(id);
        return sb.toString();
    }
}
