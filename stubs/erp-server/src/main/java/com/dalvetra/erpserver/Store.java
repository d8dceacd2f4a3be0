// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// The in-memory store: collections of rows loaded from erp-seed.json, plus sessions and uploads.
package com.dalvetra.erpserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** Seed dates are written relative to the day the server starts: "T-3", "T+15" or "T-3 10:30". */
    private static final Pattern REL_DATE = Pattern.compile("T([+-]\\d+)(?: (\\d{1,2}):(\\d{2}))?");

    private final Map<String, List<Map<String, Object>>> colls = new LinkedHashMap<>();
    private final Map<String, Object> settings;
    final Map<String, String> sessions = new HashMap<>();          // token -> user id
    final Map<String, byte[]> files = new HashMap<>();             // download path -> bytes
    final Map<String, List<Map<String, Object>>> uploads = new HashMap<>(); // client bill id -> [{name,url}]
    private long seq = 100000;
    private final Map<String, Integer> billSeq = new HashMap<>();

    @SuppressWarnings("unchecked")
    Store(String seedJson) {
        Map<String, Object> seed = Json.map(resolveDates(null, Json.parse(seedJson)));
        settings = Json.map(seed.remove("settings"));
        for (Map.Entry<String, Object> en : seed.entrySet()) {
            if (en.getValue() instanceof List) colls.put(en.getKey(), Json.maps(en.getValue()));
        }
        for (Map<String, Object> b : list("bills")) {
            if (Json.str(b.get("billId")) == null) throw new IllegalStateException("seed bill without billId: " + b.get("id"));
            Bills.normalize(this, b);
        }
    }

    static Store fromResource() {
        try (InputStream in = Store.class.getResourceAsStream("/erp-seed.json")) {
            if (in == null) throw new IllegalStateException("erp-seed.json not on the class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new Store(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object resolveDates(String key, Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            for (Map.Entry<String, Object> en : m.entrySet()) en.setValue(resolveDates(en.getKey(), en.getValue()));
        } else if (v instanceof List) {
            List<Object> l = (List<Object>) v;
            for (int i = 0; i < l.size(); i++) l.set(i, resolveDates(key, l.get(i)));
        } else if (v instanceof String) {
            Matcher mt = REL_DATE.matcher((String) v);
            if (mt.matches()) {
                LocalDate day = LocalDate.now().plusDays(Long.parseLong(mt.group(1)));
                if (key != null && key.endsWith("Time")) {
                    int h = mt.group(2) == null ? 9 : Integer.parseInt(mt.group(2));
                    int min = mt.group(3) == null ? 0 : Integer.parseInt(mt.group(3));
                    return day.atTime(h, min).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                }
                return day.format(DAY);
            }
        }
        return v;
    }

    List<Map<String, Object>> list(String coll) {
        List<Map<String, Object>> l = colls.get(coll);
        if (l == null) {
            l = new ArrayList<>();
            colls.put(coll, l);
        }
        return l;
    }

    Map<String, Object> find(String coll, String key, Object value) {
        String want = Json.str(value);
        if (want == null) return null;
        for (Map<String, Object> row : list(coll)) if (want.equals(Json.str(row.get(key)))) return row;
        return null;
    }

    Map<String, Object> byId(String coll, Object id) {
        return find(coll, "id", id);
    }

    /** A field of the row with this id, or "" (used for names of companies, users, products...). */
    String nameOf(String coll, Object id, String field) {
        Map<String, Object> row = byId(coll, id);
        String s = row == null ? null : Json.str(row.get(field));
        return s == null ? "" : s;
    }

    String setting(String key) {
        return Json.str(settings, key);
    }

    Map<String, Object> settings(String key) {
        return Json.map(settings.get(key));
    }

    synchronized String newId() {
        return String.valueOf(++seq);
    }

    /** Bill numbers look like LSDD202401150003: a prefix per bill type, the day and a counter. */
    synchronized String newBillId(String billType) {
        Map<String, Object> prefixes = settings("billIdPrefix");
        String prefix = prefixes == null ? null : Json.str(prefixes, billType);
        if (prefix == null) prefix = billType.replace("_", "");
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        Integer n = billSeq.get(prefix + day);
        n = n == null ? 1 : n + 1;
        billSeq.put(prefix + day, n);
        String id = String.format("%s%s%04d", prefix, day, n);
        return find("bills", "billId", id) == null ? id : newBillId(billType);
    }

    synchronized String newToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    static String today() {
        return LocalDate.now().format(DAY);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String dayOf(long millis) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toLocalDate().format(DAY);
    }
}
