// Stand-in for the curriculum API, curriculum-api.example/api/curriculum.mjs?action=… (working).
// Levels, subjects, resources, events and exam timetables come from stubs/data/curriculum.json;
// bookmarks, download tokens and push tokens are kept per user (the user comes from the Firebase
// ID token in the Authorization header); users' subscriptions and referral codes are read from
// the Firestore stand-in. Payment actions go to BillingStandIn, chat to AiStandIn. Without access
// (free, subscribed, bought), a view gets a preview, but 402 for a resource marked "no_preview", and
// a download gets 402.
package com.rallenia.mphunzitsiwanga.standin;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.StandInStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Actions (query parameter "action" of /api/curriculum.mjs): levels, subjects, resources, search,
 * related, get_price, events, event_details, event_timetable, bookmarks, bookmarks_add,
 * bookmarks_remove, download_request, download_redeem, claim_referral, update_fcm_token,
 * initiate_payment and verify_payment (BillingStandIn), chat (AiStandIn).
 */
public final class CurriculumStandIn {

    static final long DOWNLOAD_TOKEN_LIFETIME_MS = 10L * 60 * 1000;
    static final int PREVIEW_PAGES = 1;

    private static final class DownloadToken {
        final String uid;
        final int resourceId;
        final String purpose;
        final String access;
        final long expiresAt;

        DownloadToken(String uid, int resourceId, String purpose, String access, long expiresAt) {
            this.uid = uid;
            this.resourceId = resourceId;
            this.purpose = purpose;
            this.access = access;
            this.expiresAt = expiresAt;
        }
    }

    private static JsonObject data;
    /** uid → resource id → when it was bookmarked (insertion order = oldest first). */
    private static final Map<String, LinkedHashMap<Integer, Long>> BOOKMARKS = new ConcurrentHashMap<>();
    private static final Map<String, DownloadToken> DOWNLOAD_TOKENS = new ConcurrentHashMap<>();
    /** Redeemed file links: token → resource id. */
    private static final Map<String, Integer> FILE_TOKENS = new ConcurrentHashMap<>();
    /** Resources a user unlocked with a free download: uid → ids. */
    private static final Map<String, Set<Integer>> UNLOCKED = new ConcurrentHashMap<>();
    private static final Map<String, String> FCM_TOKENS = new ConcurrentHashMap<>();

    private CurriculumStandIn() {}

    static void reset() {
        BOOKMARKS.clear();
        DOWNLOAD_TOKENS.clear();
        FILE_TOKENS.clear();
        UNLOCKED.clear();
        FCM_TOKENS.clear();
    }

    /** The push token that a user's app last sent, or null. */
    public static String fcmTokenOf(String uid) {
        return FCM_TOKENS.get(uid);
    }

    static void handle(StandInHttp req) throws IOException {
        if (!"/api/curriculum.mjs".equals(req.path)) {
            req.reply(404, StandInHttp.obj("success", false, "error", "Unknown endpoint " + req.path));
            return;
        }
        String action = req.query.getOrDefault("action", "");
        switch (action) {
            case "levels": if (method(req, "GET")) levels(req); break;
            case "subjects": if (method(req, "GET")) subjects(req); break;
            case "resources": if (method(req, "GET")) resources(req); break;
            case "search": if (method(req, "GET")) search(req); break;
            case "related": if (method(req, "GET")) related(req); break;
            case "get_price": if (method(req, "GET")) price(req); break;
            case "events": if (method(req, "GET")) events(req); break;
            case "event_details": if (method(req, "GET")) eventDetails(req); break;
            case "event_timetable": if (method(req, "GET")) eventTimetable(req); break;
            case "bookmarks": if (method(req, "GET")) bookmarks(req); break;
            case "bookmarks_add": if (method(req, "POST")) bookmarkAdd(req); break;
            case "bookmarks_remove": if (method(req, "DELETE")) bookmarkRemove(req); break;
            case "download_request": if (method(req, "POST")) downloadRequest(req); break;
            case "download_redeem": if (method(req, "GET")) downloadRedeem(req); break;
            case "claim_referral": if (method(req, "POST")) claimReferral(req); break;
            case "update_fcm_token": if (method(req, "POST")) updateFcmToken(req); break;
            case "initiate_payment": if (method(req, "POST")) BillingStandIn.initiate(req); break;
            case "verify_payment": if (method(req, "GET")) BillingStandIn.verify(req); break;
            case "chat": if (method(req, "POST")) AiStandIn.chat(req); break;
            default:
                req.reply(400, StandInHttp.obj("success", false, "error", "Unknown action '" + action + "'"));
        }
    }

    private static boolean method(StandInHttp req, String expected) throws IOException {
        if (expected.equals(req.method) || ("GET".equals(expected) && "HEAD".equals(req.method))) return true;
        req.reply(405, StandInHttp.obj("success", false, "error", "Use " + expected + " for this action"));
        return false;
    }

    /** The caller's uid, or null after a 401 reply. */
    static String requireUser(StandInHttp req) throws IOException {
        String uid = req.uid();
        if (uid == null) {
            req.reply(401, StandInHttp.obj("success", false, "error", "Unauthorized", "message", "Please sign in again."));
        }
        return uid;
    }

    // ---------------------------------------------------------------- data

    static synchronized JsonObject data() {
        if (data == null) {
            Path file = StandInServer.dataDir().resolve("curriculum.json");
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file.toAbsolutePath(), e);
            }
        }
        return data;
    }

    static List<JsonObject> allResources() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("resources")) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject resource(int id) {
        for (JsonObject r : allResources()) {
            if (r.get("id").getAsInt() == id) return r;
        }
        return null;
    }

    static double priceOf(JsonObject r) {
        return r.has("price_mwk") ? r.get("price_mwk").getAsDouble() : 0;
    }

    static boolean isFree(JsonObject r) {
        return priceOf(r) <= 0;
    }

    /** A resource as the app's CurriculumResource reads it. */
    static Map<String, Object> resourceJson(JsonObject r) {
        String type = r.get("type").getAsString();
        return StandInHttp.obj(
                "id", r.get("id").getAsInt(),
                "title", r.get("title").getAsString(),
                "type", type,
                "level", r.get("level").getAsString(),
                "subject", r.get("subject").getAsString(),
                "year", r.has("year") ? r.get("year").getAsInt() : null,
                "price_mwk", priceOf(r),
                "is_free", isFree(r),
                "currency", "MWK",
                "format", type.contains("video") ? "mp4" : "pdf");
    }

    private static boolean same(String filter, JsonObject r, String key) {
        return filter == null || filter.isEmpty() || filter.equalsIgnoreCase(r.get(key).getAsString());
    }

    private static int limit(StandInHttp req, int dflt) {
        Integer l = StandInHttp.parseInt(req.query.get("limit"));
        return l == null ? dflt : Math.max(1, Math.min(200, l));
    }

    private static int offset(StandInHttp req) {
        Integer o = StandInHttp.parseInt(req.query.get("offset"));
        return o == null ? 0 : Math.max(0, o);
    }

    /** Newest year first, then by title. */
    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparingInt((JsonObject r) -> r.has("year") ? -r.get("year").getAsInt() : 0)
            .thenComparing(r -> r.get("title").getAsString());

    private static Map<String, Object> page(List<JsonObject> matched, int limit, int offset) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = offset; i < matched.size() && out.size() < limit; i++) out.add(resourceJson(matched.get(i)));
        return StandInHttp.obj("success", true, "data", out, "total", matched.size(),
                "limit", limit, "offset", offset, "hasMore", offset + out.size() < matched.size());
    }

    // ---------------------------------------------------------------- catalogue

    private static void levels(StandInHttp req) throws IOException {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("levels")) out.add(e);
        req.reply(200, StandInHttp.obj("success", true, "data", out));
    }

    private static void subjects(StandInHttp req) throws IOException {
        String level = req.query.get("level");
        JsonObject byLevel = data().getAsJsonObject("subjects");
        List<Map<String, Object>> out = new ArrayList<>();
        if (level == null || level.isEmpty()) {
            Set<String> all = new TreeSet<>();
            for (Map.Entry<String, JsonElement> e : byLevel.entrySet()) all.addAll(StandInHttp.strings(e.getValue().getAsJsonArray()));
            for (String s : all) out.add(StandInHttp.obj("name", s));
        } else {
            for (Map.Entry<String, JsonElement> e : byLevel.entrySet()) {
                if (!e.getKey().equalsIgnoreCase(level)) continue;
                for (String s : StandInHttp.strings(e.getValue().getAsJsonArray())) out.add(StandInHttp.obj("name", s, "level", e.getKey()));
            }
        }
        req.reply(200, StandInHttp.obj("success", true, "data", out));
    }

    private static void resources(StandInHttp req) throws IOException {
        List<JsonObject> matched = new ArrayList<>();
        String ids = req.query.get("ids");
        if (ids != null) {
            Set<Integer> wanted = new LinkedHashSet<>();
            for (String s : ids.split(",")) {
                Integer id = StandInHttp.parseInt(s.trim().replaceFirst("^api_", ""));
                if (id != null) wanted.add(id);
            }
            for (Integer id : wanted) {
                JsonObject r = resource(id);
                if (r != null) matched.add(r);
            }
        } else {
            String level = req.query.get("level");
            String subject = req.query.get("subject");
            String type = req.query.get("type");
            Integer year = StandInHttp.parseInt(req.query.get("year"));
            Integer from = StandInHttp.parseInt(req.query.get("fromYear"));
            Integer to = StandInHttp.parseInt(req.query.get("toYear"));
            for (JsonObject r : allResources()) {
                int y = r.has("year") ? r.get("year").getAsInt() : 0;
                if (!same(level, r, "level") || !same(subject, r, "subject") || !same(type, r, "type")) continue;
                if (year != null && y != year) continue;
                if (from != null && y < from) continue;
                if (to != null && y > to) continue;
                matched.add(r);
            }
            matched.sort(NEWEST_FIRST);
        }
        req.reply(200, page(matched, limit(req, 20), offset(req)));
    }

    private static void search(StandInHttp req) throws IOException {
        String q = req.query.get("q");
        if (q == null || q.trim().isEmpty()) {
            req.reply(400, StandInHttp.obj("success", false, "error", "Search text (q) is required"));
            return;
        }
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject r : allResources()) {
            if (!same(req.query.get("level"), r, "level") || !same(req.query.get("subject"), r, "subject")) continue;
            String text = (r.get("title").getAsString() + " " + r.get("type").getAsString().replace('_', ' '))
                    .toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all) matched.add(r);
        }
        matched.sort(NEWEST_FIRST);
        Map<String, Object> reply = page(matched, limit(req, 50), offset(req));
        reply.put("query", q.trim());
        req.reply(200, reply);
    }

    private static void related(StandInHttp req) throws IOException {
        Integer id = StandInHttp.parseInt(req.query.get("resourceId"));
        JsonObject self = id == null ? null : resource(id);
        String level = req.query.getOrDefault("level", self == null ? null : self.get("level").getAsString());
        String subject = req.query.getOrDefault("subject", self == null ? null : self.get("subject").getAsString());
        String type = req.query.getOrDefault("type", self == null ? null : self.get("type").getAsString());
        List<JsonObject> matched = new ArrayList<>();
        if (level != null || subject != null) {
            for (JsonObject r : allResources()) {
                if (id != null && r.get("id").getAsInt() == id) continue;
                if (same(level, r, "level") && same(subject, r, "subject")) matched.add(r);
            }
        }
        // Same type first, then newest.
        matched.sort(Comparator.comparingInt((JsonObject r) -> type != null && type.equalsIgnoreCase(r.get("type").getAsString()) ? 0 : 1)
                .thenComparing(NEWEST_FIRST));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < matched.size() && i < 6; i++) out.add(resourceJson(matched.get(i)));
        req.reply(200, StandInHttp.obj("success", true, "data", out));
    }

    private static void price(StandInHttp req) throws IOException {
        Integer id = StandInHttp.parseInt(req.query.get("resourceId"));
        JsonObject r = id == null ? null : resource(id);
        if (r == null) {
            req.reply(404, StandInHttp.obj("success", false, "error", "Resource not found"));
            return;
        }
        req.reply(200, StandInHttp.obj("success", true, "data", StandInHttp.obj(
                "resource_id", id, "price_mwk", priceOf(r), "is_free", isFree(r), "currency", "MWK")));
    }

    // ---------------------------------------------------------------- events

    private static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    private static Map<String, Object> eventJson(JsonObject e) {
        LocalDate start = today().plusDays(e.get("starts_in_days").getAsInt());
        LocalDate end = start.plusDays(Math.max(1, e.get("lasts_days").getAsInt()) - 1);
        return StandInHttp.obj(
                "id", e.get("id").getAsInt(),
                "title", e.get("title").getAsString(),
                "description", e.get("description").getAsString(),
                "start_date", start + "T07:30:00.000Z",
                "end_date", end + "T16:00:00.000Z",
                "level", e.get("level").getAsString(),
                "type", e.get("type").getAsString());
    }

    private static JsonObject event(Integer id) {
        if (id == null) return null;
        for (JsonElement e : data().getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static void events(StandInHttp req) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        String level = req.query.get("level");
        for (JsonElement e : data().getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            if (same(level, o, "level")) list.add(o);
        }
        list.sort(Comparator.comparingInt(o -> o.get("starts_in_days").getAsInt()));
        int limit = limit(req, 10);
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (out.size() < limit) out.add(eventJson(o));
        }
        req.reply(200, StandInHttp.obj("success", true, "data", out));
    }

    private static void eventDetails(StandInHttp req) throws IOException {
        JsonObject e = event(StandInHttp.parseInt(req.query.get("id")));
        if (e == null) {
            req.reply(404, StandInHttp.obj("success", false, "error", "Event not found"));
            return;
        }
        Map<String, Object> json = eventJson(e);
        json.put("papers", e.getAsJsonArray("timetable").size());
        req.reply(200, StandInHttp.obj("success", true, "data", json));
    }

    private static void eventTimetable(StandInHttp req) throws IOException {
        JsonObject e = event(StandInHttp.parseInt(req.query.get("id")));
        if (e == null) {
            req.reply(404, StandInHttp.obj("success", false, "error", "Event not found"));
            return;
        }
        LocalDate start = today().plusDays(e.get("starts_in_days").getAsInt());
        int eventId = e.get("id").getAsInt();
        List<Map<String, Object>> out = new ArrayList<>();
        JsonArray rows = e.getAsJsonArray("timetable");
        for (int i = 0; i < rows.size(); i++) {
            JsonObject t = rows.get(i).getAsJsonObject();
            out.add(StandInHttp.obj(
                    "id", eventId * 100 + i + 1,
                    "exam_date", start.plusDays(t.get("day").getAsInt()).toString(),
                    "start_time", t.get("start_time").getAsString(),
                    "end_time", t.get("end_time").getAsString(),
                    "paper_name", t.get("paper_name").getAsString(),
                    "subject", t.get("subject").getAsString()));
        }
        req.reply(200, StandInHttp.obj("success", true, "data", out));
    }

    // ---------------------------------------------------------------- bookmarks

    private static void bookmarks(StandInHttp req) throws IOException {
        String uid = requireUser(req);
        if (uid == null) return;
        List<Map<String, Object>> all = new ArrayList<>();
        LinkedHashMap<Integer, Long> mine = BOOKMARKS.get(uid);
        if (mine != null) {
            synchronized (mine) {
                for (Map.Entry<Integer, Long> b : mine.entrySet()) {
                    JsonObject r = resource(b.getKey());
                    if (r == null) continue;
                    all.add(StandInHttp.obj("resource_id", b.getKey(), "title", r.get("title").getAsString(),
                            "level", r.get("level").getAsString(), "subject", r.get("subject").getAsString(),
                            "type", r.get("type").getAsString(), "bookmarked_at", b.getValue()));
                }
            }
        }
        Collections.reverse(all); // most recent first
        int limit = limit(req, 50);
        int offset = offset(req);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = offset; i < all.size() && out.size() < limit; i++) out.add(all.get(i));
        req.reply(200, StandInHttp.obj("success", true, "data", out, "total", all.size()));
    }

    private static void bookmarkAdd(StandInHttp req) throws IOException {
        String uid = requireUser(req);
        if (uid == null) return;
        Integer id = StandInHttp.integer(req.json(), "resource_id");
        if (id == null) id = StandInHttp.integer(req.json(), "resourceId");
        if (id == null || resource(id) == null) {
            req.reply(id == null ? 400 : 404, StandInHttp.obj("success", false,
                    "error", id == null ? "resource_id is required" : "Resource not found"));
            return;
        }
        LinkedHashMap<Integer, Long> mine = BOOKMARKS.computeIfAbsent(uid, k -> new LinkedHashMap<>());
        boolean added;
        synchronized (mine) {
            added = !mine.containsKey(id);
            if (added) mine.put(id, System.currentTimeMillis());
        }
        req.reply(200, StandInHttp.obj("success", true, "resource_id", id,
                "message", added ? "Saved to bookmarks" : "Already bookmarked"));
    }

    private static void bookmarkRemove(StandInHttp req) throws IOException {
        String uid = requireUser(req);
        if (uid == null) return;
        Integer id = StandInHttp.parseInt(req.query.get("resourceId"));
        if (id == null) {
            req.reply(400, StandInHttp.obj("success", false, "error", "resourceId is required"));
            return;
        }
        LinkedHashMap<Integer, Long> mine = BOOKMARKS.get(uid);
        boolean removed = false;
        if (mine != null) {
            synchronized (mine) {
                removed = mine.remove(id) != null;
            }
        }
        req.reply(200, StandInHttp.obj("success", true, "resource_id", id,
                "message", removed ? "Removed from bookmarks" : "Was not bookmarked"));
    }

    // ---------------------------------------------------------------- access and downloads

    /** users/{uid}.isSubscribed with a subscriptionEndDate still ahead. */
    static boolean isSubscribed(String uid) {
        Map<String, Object> user = StandInStore.read("users/" + uid);
        if (user == null || !StandInHttp.truthy(user.get("isSubscribed"))) return false;
        Long end = StandInHttp.millis(user.get("subscriptionEndDate"));
        return end != null && end > System.currentTimeMillis();
    }

    /** Bought through billing, or recorded as bought in Firestore, or unlocked by a free download. */
    static boolean owns(String uid, int id) {
        if (BillingStandIn.hasBought(uid, id)) return true;
        Set<Integer> unlocked = UNLOCKED.get(uid);
        if (unlocked != null && unlocked.contains(id)) return true;
        Map<String, Object> access = StandInStore.read("userResourceAccess/" + uid + "_" + id);
        if (access != null && StandInHttp.truthy(access.get("hasPurchasedDownload"))) return true;
        Map<String, Object> user = StandInStore.read("users/" + uid);
        Object list = user == null ? null : user.get("purchasedDownloads");
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                if (String.valueOf(id).equals(String.valueOf(o)) || ("api_" + id).equals(String.valueOf(o))) return true;
            }
        }
        return false;
    }

    /** Uses one of the user's free downloads (users/{uid}.freeTrialsRemaining) if there is one. */
    private static synchronized boolean useFreeDownload(String uid, int id) {
        Map<String, Object> user = StandInStore.read("users/" + uid);
        if (user == null || StandInHttp.asLong(user.get("freeTrialsRemaining")) <= 0) return false;
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("freeTrialsRemaining", FieldValue.increment(-1));
        StandInStore.write("users/" + uid, change, true);
        UNLOCKED.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(id);
        StandInHttp.log("curriculum", uid + " used a free download on resource " + id);
        return true;
    }

    private static void downloadRequest(StandInHttp req) throws IOException {
        String uid = requireUser(req);
        if (uid == null) return;
        JsonObject body = req.json();
        Integer id = StandInHttp.integer(body, "resourceId");
        String purpose = StandInHttp.str(body, "purpose");
        if (purpose == null) purpose = "view";
        purpose = purpose.toLowerCase(Locale.ROOT);
        if (id == null || (!"view".equals(purpose) && !"download".equals(purpose))) {
            req.reply(400, StandInHttp.obj("success", false, "error", "resourceId and purpose (view or download) are required",
                    "code", "BAD_REQUEST"));
            return;
        }
        JsonObject r = resource(id);
        if (r == null) {
            req.reply(404, StandInHttp.obj("success", false, "error", "Resource not found", "code", "NOT_FOUND"));
            return;
        }
        String why = isFree(r) ? "free" : isSubscribed(uid) ? "subscription" : owns(uid, id) ? "purchase" : null;
        if (why == null && "download".equals(purpose) && useFreeDownload(uid, id)) why = "free download";
        String access = why != null ? "full" : "preview";
        // a resource marked no_preview has no free preview either
        if (why == null && ("download".equals(purpose) || r.has("no_preview"))) {
            req.reply(402, StandInHttp.obj("success", false, "error", "Payment required to " + purpose + " this resource",
                    "code", "PAYMENT_REQUIRED", "price_mwk", priceOf(r)));
            return;
        }
        String token = "dl_" + StandInHttp.randomToken(16);
        long expiresAt = System.currentTimeMillis() + DOWNLOAD_TOKEN_LIFETIME_MS;
        DOWNLOAD_TOKENS.put(token, new DownloadToken(uid, id, purpose, access, expiresAt));
        req.reply(200, StandInHttp.obj("success", true, "token", token, "access_level", access,
                "pages_allowed", "full".equals(access) ? null : PREVIEW_PAGES,
                "expires_in_seconds", DOWNLOAD_TOKEN_LIFETIME_MS / 1000,
                "price_mwk", priceOf(r), "reason", why));
    }

    private static void downloadRedeem(StandInHttp req) throws IOException {
        String token = req.query.get("token");
        DownloadToken t = token == null ? null : DOWNLOAD_TOKENS.remove(token);
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            req.reply(410, StandInHttp.obj("success", false, "error", "Invalid or expired token", "code", "TOKEN_INVALID"));
            return;
        }
        JsonObject r = resource(t.resourceId);
        String ext = r.get("type").getAsString().contains("video") ? ".mp4" : ".pdf";
        String name = r.get("title").getAsString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-|-$", "") + ext;
        String fileToken = StandInHttp.randomToken(16);
        FILE_TOKENS.put(fileToken, t.resourceId);
        String url = req.base() + "/files/resources/" + t.resourceId + "/" + name + "?token=" + fileToken;
        req.reply(200, StandInHttp.obj("success", true, "download_url", url, "access_level", t.access,
                "pages_allowed", "full".equals(t.access) ? null : PREVIEW_PAGES,
                "expires_in_seconds", DOWNLOAD_TOKEN_LIFETIME_MS / 1000, "purpose", t.purpose));
    }

    static boolean fileTokenValid(String token, int id) {
        Integer forId = token == null ? null : FILE_TOKENS.get(token);
        return forId != null && forId == id;
    }

    // ---------------------------------------------------------------- account actions

    private static void claimReferral(StandInHttp req) throws IOException {
        String uid = requireUser(req);
        if (uid == null) return;
        String code = StandInHttp.str(req.json(), "referrerId", "referralCode", "code");
        if (code == null) {
            req.reply(400, StandInHttp.obj("success", false, "message", "Enter a referral code."));
            return;
        }
        synchronized (CurriculumStandIn.class) {
            Map<String, Object> me = StandInStore.read("users/" + uid);
            if (me != null && me.get("referredBy") != null) {
                req.reply(409, StandInHttp.obj("success", false, "message", "You have already used a referral code."));
                return;
            }
            List<String> owners = new ArrayList<>(StandInStore.findIds("users", "referralCode", code));
            if (owners.isEmpty() && !code.equals(code.toUpperCase(Locale.ROOT))) {
                owners.addAll(StandInStore.findIds("users", "referralCode", code.toUpperCase(Locale.ROOT)));
            }
            owners.remove(uid);
            if (owners.isEmpty()) {
                boolean own = me != null && code.equalsIgnoreCase(String.valueOf(me.get("referralCode")));
                req.reply(own ? 400 : 404, StandInHttp.obj("success", false, "message",
                        own ? "You cannot use your own referral code." : "Referral code '" + code + "' was not found."));
                return;
            }
            String referrer = owners.get(0);
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("freeTrialsRemaining", FieldValue.increment(1));
            change.put("referredBy", referrer);
            change.put("referralClaimedAt", new Date(System.currentTimeMillis()));
            StandInStore.write("users/" + uid, change, true);
            StandInHttp.log("curriculum", uid + " claimed referral code " + code + " of " + referrer);
            req.reply(200, StandInHttp.obj("success", true, "message", "Referral applied: you have 1 free download.",
                    "freeTrialsAdded", 1));
        }
    }

    private static void updateFcmToken(StandInHttp req) throws IOException {
        String uid = requireUser(req);
        if (uid == null) return;
        String token = StandInHttp.str(req.json(), "fcmToken", "fcm_token", "token");
        if (token == null) {
            req.reply(400, StandInHttp.obj("success", false, "message", "fcmToken is required"));
            return;
        }
        FCM_TOKENS.put(uid, token);
        req.reply(200, StandInHttp.obj("success", true, "message", "Push token saved"));
    }
}
