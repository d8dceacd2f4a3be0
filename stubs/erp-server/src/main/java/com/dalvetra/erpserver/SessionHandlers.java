// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Session family: login, WeChat unionid, domain configs, token keep-alive, QR login confirmation.
package com.dalvetra.erpserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

final class SessionHandlers {
    private SessionHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        // Reaching a handler means the token was issued here and is still known (else 405).
        t.put("common/tokenKeepalive", r -> null);
        t.put("user/modifyPwd", SessionHandlers::modifyPwd);
        t.put("ext/qr/qrConfirmLogin", r -> {
            String param = r.need("operateParam", "扫码参数");
            if (r.store.find("qrLogins", "operateParam", param) != null) throw new Req.Fail(400, "该二维码已确认登录，请重新扫码");
            r.store.list("qrLogins").add(Json.obj("operateParam", param, "userId", r.userId(), "wxId", r.s("wxId"),
                    "bigGsdm", r.bigGsdm(), "confirmTime", Store.now()));
            return null;
        });
    }

    /** user/modifyPwd: the signed-in user changes the password after giving the old one. */
    private static Object modifyPwd(Req r) {
        String old = r.need("oldPassword", "原密码"), newPassword = r.need("newPassword", "新密码");
        if (!old.equals(Json.str(r.user, "password"))) throw new Req.Fail(400, "原密码错误");
        if (newPassword.length() < 6) throw new Req.Fail(400, "新密码不能少于6位");
        r.user.put("password", newPassword);
        return null;
    }

    /** user/login (flat body): the account is a company code or the group code; answers the User bean. */
    static Object login(Store s, Map<String, Object> body) {
        String account = Json.str(body, "gsdm"), loginName = Json.str(body, "loginName"), password = Json.str(body, "password");
        if (account == null) throw new Req.Fail(400, "请输入账号");
        if (loginName == null) throw new Req.Fail(400, "请输入用户名");
        if (password == null) throw new Req.Fail(400, "请输入登录密码");
        String group = null;
        for (Map<String, Object> c : s.list("companies")) {
            if (account.equalsIgnoreCase(Json.str(c, "gsdm")) || account.equalsIgnoreCase(Json.str(c, "bigGsdm"))) group = Json.str(c, "bigGsdm");
        }
        if (group == null) throw new Req.Fail(401, "账号不存在：" + account);
        Map<String, Object> user = null;
        for (Map<String, Object> u : s.list("users")) {
            if (loginName.equals(Json.str(u, "loginName")) && group.equals(s.nameOf("companies", u.get("companyId"), "bigGsdm"))) user = u;
        }
        if (user == null) throw new Req.Fail(401, "用户不存在：" + loginName);
        if (!password.equals(Json.str(user, "password"))) throw new Req.Fail(401, "密码错误");
        if (Json.num(user, "isEffective") == 0) throw new Req.Fail(403, "用户已停用，请联系管理员");
        if (Json.str(body, "wxOpenId") != null) {
            user.put("wxOpenId", body.get("wxOpenId"));
            user.put("wxName", body.get("wxName"));
        }
        Map<String, Object> company = s.byId("companies", user.get("companyId"));
        Map<String, Object> acct = s.byId("acctCompanies", company.get("acctCompanyId"));
        Map<String, Object> u = Json.obj("id", user.get("id"), "bigGsdm", company.get("bigGsdm"), "gsdm", company.get("gsdm"),
                "companyId", company.get("id"), "companyName", company.get("name"),
                "acctCompanyId", company.get("acctCompanyId"), "acctCompanyCode", acct == null ? "" : acct.get("acctCompanyCode"),
                "acctCompanyName", acct == null ? "" : acct.get("acctCompanyName"),
                "loginName", user.get("loginName"), "realName", user.get("realName"));
        for (String k : new String[]{"isSystem", "isEffective", "isSales", "dataBoard", "canShowCost", "canShowAllocPrice", "canPhoneNumber"}) {
            u.put(k, (long) Json.num(user, k));
        }
        u.put("token", s.newToken(Json.str(user, "id")));
        Map<String, Object> extra = new LinkedHashMap<>();
        Map<String, Object> sys = s.settings("additionalMap");
        if (sys != null) extra.putAll(sys);
        Map<String, Object> own = Json.map(user.get("additionalMap"));
        if (own != null) extra.putAll(own);
        u.put("additionalMap", extra);
        return u;
    }

    /** user/getUnionId (flat body {accessCode}): a unionid and nickname derived from the sign-in code. */
    static Object unionId(Map<String, Object> body) {
        String code = Json.str(body, "accessCode");
        if (code == null) throw new Req.Fail(400, "缺少必填字段：accessCode");
        String hash = sha1(code);
        return Json.obj("unionid", "o" + hash.substring(0, 27), "nickname", "微信用户" + hash.substring(0, 4).toUpperCase(), "headimgurl", "");
    }

    /** common/getDomainConfigs: every account (company codes and group codes) -> this server, plus its upload address. */
    static Object domainConfigs(Store s, String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> c : s.list("companies")) {
            out.put(Json.str(c, "bigGsdm"), base + "," + base + "erp/iffile");
            out.put(Json.str(c, "gsdm"), base + "," + base + "erp/iffile");
        }
        return out;
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
