// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// One envelope call: {requrl, bizparams:{data, page}, sysparams} with the session it belongs to.
package com.dalvetra.erpserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Req {
    /** A handler turns a request into returndata.data (null for plain commands). */
    interface Handler {
        Object handle(Req r);
    }

    /** An answer other than 200: resultcode and resultmsg. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final Store store;
    final String requrl;
    final Object rawData;                 // bizparams.data as sent (a string for allocOut/importAllocOrder)
    final Map<String, Object> data;       // bizparams.data when it is an object, else empty
    final Map<String, Object> page;       // bizparams.page or null
    final Map<String, Object> sys;
    final String baseUrl;                 // http://host:port/ as the app reached us
    Map<String, Object> user;             // the signed-in user (null for calls without a session)
    Map<String, Object> company;          // the user's company

    /** Filled by handlers that answer returndata.page / returndata.mapData as well. */
    Map<String, Object> pageOut;
    Map<String, Object> mapData;
    private Facts facts;

    /** Facts derived from the bills, computed once per request. */
    Facts facts() {
        if (facts == null) facts = new Facts(store);
        return facts;
    }

    Req(Store store, Map<String, Object> body, String baseUrl) {
        this.store = store;
        this.baseUrl = baseUrl;
        requrl = Json.str(body, "requrl");
        Map<String, Object> biz = Json.map(body.get("bizparams"));
        rawData = biz == null ? null : biz.get("data");
        Map<String, Object> d = Json.map(rawData);
        data = d == null ? new LinkedHashMap<String, Object>() : d;
        page = biz == null ? null : Json.map(biz.get("page"));
        Map<String, Object> s = Json.map(body.get("sysparams"));
        sys = s == null ? new LinkedHashMap<String, Object>() : s;
    }

    /** Text at a dotted path of bizparams.data; null when absent or "". */
    String s(String path) {
        return Json.str(data, path);
    }

    double d(String path) {
        return Json.num(data, path);
    }

    int i(String path, int def) {
        String v = s(path);
        return v == null ? def : (int) Json.num(v);
    }

    boolean has(String path) {
        return s(path) != null;
    }

    /** A required field: refused with 400 and a message naming it when missing. */
    String need(String path, String label) {
        String v = s(path);
        if (v == null) throw new Fail(400, "缺少必填字段：" + label + "(" + path + ")");
        return v;
    }

    String userId() {
        return Json.str(user, "id");
    }

    String userName() {
        return Json.str(user, "realName");
    }

    /** The group the user's company belongs to. */
    String bigGsdm() {
        return Json.str(company, "bigGsdm");
    }

    String companyId() {
        return Json.str(company, "id");
    }

    /** Paging is applied only when the request carries a numeric page.pageno. */
    boolean paged() {
        return page != null && Json.str(page, "pageno") != null && Json.num(page, "pageno") >= 1;
    }

    int pageNo() {
        return (int) Json.num(page, "pageno");
    }

    int pageSize() {
        int n = (int) Json.num(page, "pagesize");
        return n <= 0 ? 20 : n;
    }
}
