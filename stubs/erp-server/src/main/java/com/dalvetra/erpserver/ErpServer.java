// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// The HTTP side: routes by the tail of the path, so any prefix path the app uses works.
package com.dalvetra.erpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Start with {@code ErpServer server = ErpServer.start(0)} (127.0.0.1, a free port), point the app
 * at {@code server.baseUrl()} through the system property {@code erp.server}, {@code server.stop()}
 * at the end. {@code main} runs it by hand: {@code java ... com.dalvetra.erpserver.ErpServer [port]}.
 */
public final class ErpServer {
    private final HttpServer http;
    final Store store;
    /** requrl -> handler: the dispatch table of common/interfaceCall, one family file after the other. */
    private final Map<String, Req.Handler> table = new TreeMap<>();

    private ErpServer(int port) throws IOException {
        store = Store.fromResource();
        SessionHandlers.register(table);
        MenuHandlers.register(table);
        GridHandlers.register(table);
        DictionaryHandlers.register(table);
        LookupHandlers.register(table);
        BillHandlers.register(table);
        MemberHandlers.register(table);
        ApprovalHandlers.register(table);
        BillListHandlers.register(table);
        NoticeHandlers.register(table);
        ReportHandlers.register(table);
        AnalysisHandlers.register(table);
        BoardHandlers.register(table);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static ErpServer start(int port) {
        try {
            return new ErpServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("ERP stand-in could not start: " + e, e);
        }
    }

    /** Like http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        ErpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ERP stand-in listening on " + s.baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + http.getAddress().getPort() : host) + "/";
        byte[] body = read(ex.getRequestBody());
        try {
            synchronized (store) {
                if (path.endsWith("/common/interfaceCall")) {
                    reply(ex, 200, "application/json; charset=utf-8", call(new String(body, StandardCharsets.UTF_8), base));
                } else if (path.endsWith("/user/login")) {
                    reply(ex, 200, "application/json; charset=utf-8", envelope(SessionHandlers.login(store, object(body)), null));
                } else if (path.endsWith("/user/getUnionId")) {
                    reply(ex, 200, "application/json; charset=utf-8", envelope(SessionHandlers.unionId(object(body)), null));
                } else if (path.endsWith("/common/getDomainConfigs")) {
                    reply(ex, 200, "application/json; charset=utf-8", envelope(SessionHandlers.domainConfigs(store, base), null));
                } else if (path.endsWith("/update.xml")) {
                    reply(ex, 200, "text/xml; charset=utf-8", FileHandlers.updateXml(store, base));
                } else if (path.contains("/files/") && "GET".equals(ex.getRequestMethod())) {
                    byte[] file = FileHandlers.download(store, path.substring(path.indexOf("/files/")));
                    if (file == null) reply(ex, 404, "text/plain; charset=utf-8", "not found");
                    else reply(ex, 200, "application/octet-stream", file);
                } else if (path.endsWith("/iffile") || path.endsWith("/upload")) {
                    Object data = FileHandlers.upload(store, ex.getRequestHeaders().getFirst("Content-Type"), body, base);
                    reply(ex, 200, "application/json; charset=utf-8", envelope(data, null));
                } else {
                    reply(ex, 404, "application/json; charset=utf-8", fail(404, "未知地址：" + path));
                }
            }
        } catch (Req.Fail f) {
            reply(ex, 200, "application/json; charset=utf-8", fail(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 200, "application/json; charset=utf-8", fail(500, "服务器内部错误：" + e));
        }
    }

    /** common/interfaceCall: session check, then the handler of requrl. */
    private String call(String text, String base) {
        Map<String, Object> body = object(text.getBytes(StandardCharsets.UTF_8));
        Req r = new Req(store, body, base);
        if (r.requrl == null) throw new Req.Fail(400, "缺少必填字段：requrl");
        String userId = store.sessions.get(Json.str(r.sys, "token"));
        if (userId == null || !userId.equals(Json.str(r.sys, "userid"))) throw new Req.Fail(405, "登录已过期，请重新登录");
        r.user = store.byId("users", userId);
        r.company = store.byId("companies", r.user.get("companyId"));
        Req.Handler h = table.get(r.requrl);
        if (h == null) throw new Req.Fail(404, "未实现接口：" + r.requrl);
        Object data = h.handle(r);
        Map<String, Object> ret = Json.obj();
        if (data != null) ret.put("data", data);
        if (r.pageOut != null) ret.put("page", r.pageOut);
        if (r.mapData != null) ret.put("mapData", r.mapData);
        return Json.write(Json.obj("resultcode", 200L, "resultmsg", "操作成功", "returndata", ret));
    }

    private static String envelope(Object data, Object page) {
        Map<String, Object> ret = Json.obj("data", data);
        if (page != null) ret.put("page", page);
        return Json.write(Json.obj("resultcode", 200L, "resultmsg", "操作成功", "returndata", ret));
    }

    private static String fail(int code, String msg) {
        return Json.write(Json.obj("resultcode", (long) code, "resultmsg", msg));
    }

    private static Map<String, Object> object(byte[] body) {
        Map<String, Object> m;
        try {
            m = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw new Req.Fail(400, "请求不是有效的JSON");
        }
        if (m == null) throw new Req.Fail(400, "请求不是有效的JSON");
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, Object content) throws IOException {
        byte[] bytes = content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
