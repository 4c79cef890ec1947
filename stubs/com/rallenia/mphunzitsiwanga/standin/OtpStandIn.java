// Stand-in for the sign-in servers otp-api.example, otp-service.example and backend.example
// (sign-in: plain). One state for all three: a 6-digit code per phone, "sent" by logging it as the
// SMS would carry it; verified codes open a session and a custom token for the Auth stand-in.
package com.rallenia.mphunzitsiwanga.standin;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /api/request-otp {phone} · POST /api/get-otp {phone} · POST /api/verify-otp {phone, code|otp}
 * · POST /api/session-refresh {token} · POST /api/session-validate {token}.
 * Errors are non-2xx replies with {"error": "..."}, which OtpApi shows.
 */
public final class OtpStandIn {

    static final long CODE_LIFETIME_MS = 10L * 60 * 1000;
    static final long SESSION_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;
    static final int MAX_ATTEMPTS = 5;

    private static final class Pending {
        final String code;
        final long expiresAt;
        int attempts;

        Pending(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Session {
        final String phone;
        final String uid;
        final long expiresAt;

        Session(String phone, String uid, long expiresAt) {
            this.phone = phone;
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private OtpStandIn() {}

    static void reset() {
        PENDING.clear();
        SESSIONS.clear();
    }

    /** The Firebase uid that a phone signs in as. */
    public static String uidForPhone(String phone) {
        return "u" + phone;
    }

    /** The code waiting for a phone (what its SMS said), or null. */
    public static String pendingCode(String phone) {
        Pending p = PENDING.get(normalize(phone));
        return p == null ? null : p.code;
    }

    static void handle(StandInHttp req) throws IOException {
        if (!"POST".equals(req.method)) {
            req.reply(405, StandInHttp.obj("error", "Use POST"));
            return;
        }
        JsonObject body = req.json();
        switch (req.path) {
            case "/api/request-otp":
                requestOtp(req, body);
                break;
            case "/api/get-otp":
                getOtp(req, body);
                break;
            case "/api/verify-otp":
                verifyOtp(req, body);
                break;
            case "/api/session-refresh":
                refresh(req, body);
                break;
            case "/api/session-validate":
                validate(req, body);
                break;
            default:
                req.reply(404, StandInHttp.obj("error", "Unknown endpoint " + req.path));
        }
    }

    /** Digits only; "0991234567" and "+265 991 234 567" both become "265991234567"; else null. */
    static String normalize(String raw) {
        if (raw == null) return null;
        String d = raw.replaceAll("[^0-9]", "");
        if (d.length() == 10 && d.startsWith("0")) d = "265" + d.substring(1);
        if (d.length() == 9 && !d.startsWith("0")) d = "265" + d;
        return d.matches("265[0-9]{9}") ? d : null;
    }

    private static void requestOtp(StandInHttp req, JsonObject body) throws IOException {
        String phone = normalize(StandInHttp.str(body, "phone"));
        if (phone == null) {
            req.reply(400, StandInHttp.obj("error", "Invalid phone number"));
            return;
        }
        String code = StandInHttp.randomDigits(6);
        long now = System.currentTimeMillis();
        PENDING.put(phone, new Pending(code, now + CODE_LIFETIME_MS));
        // no digit but the code's: the app's SMS reader keeps every digit of the message
        StandInHttp.log("sms", "to +" + phone + ": Your verification code is " + code + ". It expires soon.");
        req.reply(200, StandInHttp.obj("success", true, "message", "Code sent to +" + phone,
                "expiresIn", CODE_LIFETIME_MS / 1000));
    }

    private static void getOtp(StandInHttp req, JsonObject body) throws IOException {
        String phone = normalize(StandInHttp.str(body, "phone"));
        Pending p = phone == null ? null : PENDING.get(phone);
        if (p == null || p.expiresAt < System.currentTimeMillis()) {
            req.reply(404, StandInHttp.obj("error", "No pending code for this phone"));
            return;
        }
        req.reply(200, StandInHttp.obj("success", true, "otp", p.code));
    }

    private static void verifyOtp(StandInHttp req, JsonObject body) throws IOException {
        String phone = normalize(StandInHttp.str(body, "phone"));
        String code = StandInHttp.str(body, "code", "otp");
        if (phone == null) {
            req.reply(400, StandInHttp.obj("error", "Invalid phone number"));
            return;
        }
        if (code == null) {
            req.reply(400, StandInHttp.obj("error", "Code required"));
            return;
        }
        Pending p = PENDING.get(phone);
        long now = System.currentTimeMillis();
        if (p == null) {
            req.reply(400, StandInHttp.obj("error", "No code was requested for this phone"));
            return;
        }
        if (p.expiresAt < now) {
            PENDING.remove(phone, p);
            req.reply(400, StandInHttp.obj("error", "Code expired. Request a new one."));
            return;
        }
        if (!p.code.equals(code)) {
            synchronized (p) {
                p.attempts++;
                if (p.attempts >= MAX_ATTEMPTS) PENDING.remove(phone, p);
            }
            req.reply(400, StandInHttp.obj("error", p.attempts >= MAX_ATTEMPTS
                    ? "Too many wrong codes. Request a new one." : "Invalid code"));
            return;
        }
        if (!PENDING.remove(phone, p)) {
            req.reply(400, StandInHttp.obj("error", "Code already used"));
            return;
        }
        String uid = uidForPhone(phone);
        openSession(req, phone, uid, "Signed in");
    }

    private static void refresh(StandInHttp req, JsonObject body) throws IOException {
        String token = StandInHttp.str(body, "token");
        Session s = token == null ? null : SESSIONS.get(token);
        if (s == null || s.expiresAt < System.currentTimeMillis()) {
            if (s != null) SESSIONS.remove(token);
            req.reply(401, StandInHttp.obj("error", "Invalid or expired session"));
            return;
        }
        if (!SESSIONS.remove(token, s)) {
            req.reply(401, StandInHttp.obj("error", "Invalid or expired session"));
            return;
        }
        openSession(req, s.phone, s.uid, "Session renewed");
    }

    private static void validate(StandInHttp req, JsonObject body) throws IOException {
        String token = StandInHttp.str(body, "token");
        Session s = token == null ? null : SESSIONS.get(token);
        if (s == null || s.expiresAt < System.currentTimeMillis()) {
            req.reply(401, StandInHttp.obj("error", "Invalid or expired session"));
            return;
        }
        req.reply(200, StandInHttp.obj("success", true, "valid", true, "uid", s.uid, "expiresAt", s.expiresAt));
    }

    private static void openSession(StandInHttp req, String phone, String uid, String message) throws IOException {
        long expiresAt = System.currentTimeMillis() + SESSION_LIFETIME_MS;
        String token = StandInHttp.randomToken(24);
        SESSIONS.put(token, new Session(phone, uid, expiresAt));
        String firebaseToken = FirebaseAuth.issueCustomToken(uid);
        req.reply(200, StandInHttp.obj("success", true, "message", message, "uid", uid,
                "token", token, "expiresAt", expiresAt, "firebaseToken", firebaseToken));
    }
}
