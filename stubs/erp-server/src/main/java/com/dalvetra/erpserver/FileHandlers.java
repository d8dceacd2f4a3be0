// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Files family: attachment upload (multipart) and download, the update XML.
package com.dalvetra.erpserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FileHandlers {
    private FileHandlers() {
    }

    /**
     * Keeps every file part of a multipart upload under the client's temporary billId; the next
     * save that carries the same presetBillId gets them as attachments.
     */
    static Object upload(Store s, String contentType, byte[] body, String base) {
        if (contentType == null || !contentType.contains("boundary=")) throw new Req.Fail(400, "上传请求必须是 multipart/form-data");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        Map<String, String> fields = new LinkedHashMap<>();
        List<Object[]> files = new ArrayList<>();
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the boundary
            byte[] content = new byte[Math.max(0, dataEnd - headerEnd - 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            String name = param(headers, "name"), filename = param(headers, "filename");
            if (filename != null) files.add(new Object[]{filename, content});
            else if (name != null) fields.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
        String billId = null;
        for (Map.Entry<String, String> en : fields.entrySet()) if (en.getKey().equalsIgnoreCase("billId")) billId = en.getValue().trim();
        if (billId == null || billId.isEmpty()) throw new Req.Fail(400, "缺少必填字段：billId");
        if (files.isEmpty()) throw new Req.Fail(400, "没有上传文件");
        List<Map<String, Object>> kept = s.uploads.get(billId);
        if (kept == null) s.uploads.put(billId, kept = new ArrayList<>());
        List<Object> out = new ArrayList<>();
        for (Object[] f : files) {
            String id = s.newId();
            String path = "/files/" + id + "/" + f[0];
            s.files.put(path, (byte[]) f[1]);
            // The link carries the name percent-encoded; download() looks it up decoded.
            String link;
            try {
                link = base + "files/" + id + "/" + URLEncoder.encode((String) f[0], "UTF-8").replace("+", "%20");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            Map<String, Object> a = Json.obj("name", f[0], "url", link, "billType", fields.get("billType"));
            kept.add(a);
            out.add(a);
        }
        return Json.obj("billId", billId, "files", out);
    }

    /** Moves the uploads of the bill's presetBillId onto the bill. */
    static void attach(Store s, Map<String, Object> b) {
        String preset = Json.str(b.get("presetBillId"));
        List<Map<String, Object>> kept = preset == null ? null : s.uploads.remove(preset);
        if (kept == null) return;
        List<Map<String, Object>> all = Json.maps(b.get("attachments"));
        for (Map<String, Object> a : kept) all.add(Json.obj("name", a.get("name"), "url", a.get("url")));
        b.put("attachments", all);
    }

    /** The path arrives already percent-decoded (URI.getPath). */
    static byte[] download(Store s, String path) {
        return s.files.get(path);
    }

    static String updateXml(Store s, String base) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<banben banben=\"" + s.setting("versionCode") + "\"><version>"
                + s.setting("versionName") + "</version><url>" + base + "files/app.apk</url><description>"
                + s.setting("versionDescription") + "</description></banben>\n";
    }

    /** A parameter (name, filename) of the part's Content-Disposition header. */
    private static String param(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String part : line.split(";")) {
                String p = part.trim();
                if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
