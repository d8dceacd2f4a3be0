// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Notices and subscribed messages: lists by read state of the user, content, marking read.
package com.dalvetra.erpserver;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NoticeHandlers {
    private NoticeHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("notice/reportNoticeReadDetail", r -> {
            String reader = r.s("readUserId") != null ? r.s("readUserId") : r.userId();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> n : r.store.list("notices")) {
                if (!addressed(r, n)) continue;
                boolean read = GridHandlers.idIn(n.get("readBy"), reader);
                if (r.s("readTag") != null && read != "1".equals(r.s("readTag"))) continue;
                Map<String, Object> row = Json.pick(n, "id", "billId", "billType", "title", "createrName", "createTime");
                row.put("readTag", read ? 1L : 0L);
                out.add(row);
            }
            return Query.page(r, Query.sort(out, "-createTime", "billId"));
        });
        t.put("notice/getNoticeContent", r -> {
            Map<String, Object> n = r.store.find("notices", "billId", r.need("billId", "单号"));
            if (n == null || !addressed(r, n)) throw new Req.Fail(404, "公告不存在：" + r.s("billId"));
            Map<String, Object> out = Json.pick(n, "id", "billId", "billType", "title", "content", "createrName", "createTime");
            List<Object> files = new ArrayList<>();
            for (Map<String, Object> a : Json.maps(n.get("billAttachments"))) {
                String path = "/files/notice-" + n.get("id") + "/" + a.get("name");
                if (!r.store.files.containsKey(path)) r.store.files.put(path, String.valueOf(a.get("content")).getBytes(StandardCharsets.UTF_8));
                files.add(Json.obj("name", a.get("name"), "url", r.baseUrl + urlPath(path.substring(1))));
            }
            out.put("billAttachments", files);
            return out;
        });
        t.put("notice/readNotice", r -> {
            String id = r.need("head.id", "公告");
            String reader = r.s("readUserId") != null ? r.s("readUserId") : r.userId();
            Map<String, Object> n = r.store.byId("notices", id);
            if (n == null) n = r.store.byId("rssMessages", id);
            if (n == null) throw new Req.Fail(404, "消息不存在：" + id);
            List<Object> readBy = n.get("readBy") instanceof List ? Json.copy(castList(n.get("readBy"))) : new ArrayList<Object>();
            if (!readBy.contains(reader) && r.i("head.readTag", 1) == 1) readBy.add(reader);
            n.put("readBy", readBy);
            return null;
        });
        t.put("rssUserConfig/reportUnReadRssMsg", r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : r.store.list("rssConfigs")) {
                if (c.get("subscriberIds") != null && !GridHandlers.idIn(c.get("subscriberIds"), r.userId())) continue;
                long unread = 0;
                for (Map<String, Object> m : r.store.list("rssMessages")) {
                    if (Json.str(c, "id").equals(Json.str(m, "rssConfigId")) && !GridHandlers.idIn(m.get("readBy"), r.userId())) unread++;
                }
                out.add(Json.obj("rssConfigId", c.get("id"), "rssConfigName", c.get("name"), "rssType", c.get("rssType"), "msgCnt", unread));
            }
            return Query.page(r, out);
        });
        t.put("rssUserConfig/reportRssMsg", r -> {
            String config = r.need("rssConfigId", "订阅");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : r.store.list("rssMessages")) {
                boolean read = GridHandlers.idIn(m.get("readBy"), r.userId());
                if (!config.equals(Json.str(m, "rssConfigId")) || r.s("readTag") != null && read != "1".equals(r.s("readTag"))) continue;
                out.add(Json.pick(m, "id", "rssConfigId", "content", "createTime"));
            }
            return Query.page(r, Query.sort(out, "-createTime", "id"));
        });
    }

    /** A notice goes to its listed companies (toCompanyIds), or to every user when it lists none. */
    private static boolean addressed(Req r, Map<String, Object> n) {
        return n.get("toCompanyIds") == null || GridHandlers.idIn(n.get("toCompanyIds"), r.companyId());
    }

    /** A path as a URL carries it: characters outside ASCII (file names like 促销政策.txt) percent-encoded as UTF-8. */
    private static String urlPath(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object v) {
        return (List<Object>) v;
    }
}
