package com.rallenia.mphunzitsiwanga.standin;

// Shared request/reply helpers for the stand-in server's parts (not a stand-in itself).

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One HTTP request as a part sees it: method, path below the host, query, JSON body, caller. */
final class StandInHttp {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    final HttpExchange exchange;
    final String method;
    /** The path below "/&lt;host&gt;.example", e.g. "/api/request-otp". */
    final String path;
    final Map<String, String> query;
    private final byte[] body;
    private boolean bodyParsed;
    private JsonObject json;

    StandInHttp(HttpExchange exchange, String path) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = path;
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
    }

    /** The body as a JSON object, or null when it is empty or not a JSON object. */
    JsonObject json() {
        if (!bodyParsed) {
            bodyParsed = true;
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e != null && e.isJsonObject()) json = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
                json = null;
            }
        }
        return json;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The Firebase uid behind the request's ID token (Authorization: Bearer, else X-Firebase-Token). */
    String uid() {
        String auth = header("Authorization");
        String token = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) token = auth.substring(7).trim();
        String uid = token == null || token.isEmpty() ? null : FirebaseAuth.uidForIdToken(token);
        if (uid == null) {
            String alt = header("X-Firebase-Token");
            if (alt != null && !alt.isEmpty()) uid = FirebaseAuth.uidForIdToken(alt.trim());
        }
        return uid;
    }

    /** Scheme, host and port that the caller used, e.g. "http://127.0.0.1:41234". */
    String base() {
        return StandInServer.base();
    }

    // ---------------------------------------------------------------- replies

    void reply(int code, Object value) throws IOException {
        send(code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    void send(int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method);
        exchange.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    // ---------------------------------------------------------------- JSON building and reading

    /** An ordered map from alternating keys and values; null values are left out. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String str(JsonObject o, String... keys) {
        if (o == null) return null;
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                String s = e.getAsString().trim();
                if (!s.isEmpty()) return s;
            }
        }
        return null;
    }

    /** An integer from a JSON number or numeric string; null if absent or not an integer. */
    static Integer integer(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        return parseInt(e.getAsString());
    }

    static Integer parseInt(String s) {
        if (s == null) return null;
        try {
            double d = Double.parseDouble(s.trim());
            if (d != Math.rint(d) || Double.isInfinite(d)) return null;
            return (int) d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Double number(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (JsonElement e : a) {
            if (e != null && e.isJsonPrimitive()) out.add(e.getAsString());
        }
        return out;
    }

    // ---------------------------------------------------------------- Firestore values

    static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        return v instanceof String && Boolean.parseBoolean((String) v);
    }

    static long asLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            Integer i = parseInt((String) v);
            return i == null ? 0 : i;
        }
        return 0;
    }

    /** Epoch ms of a Firestore Timestamp, Date, number or numeric string; null otherwise. */
    static Long millis(Object v) {
        if (v == null) return null;
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try { // com.google.firebase.Timestamp (read reflectively: only its toDate() is needed)
            Method toDate = v.getClass().getMethod("toDate");
            Object d = toDate.invoke(v);
            return d instanceof Date ? ((Date) d).getTime() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- misc

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** A Firestore-like 20-character document id. */
    static String randomId() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    static void log(String part, String message) {
        System.out.println("[stand-in " + part + "] " + message);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
