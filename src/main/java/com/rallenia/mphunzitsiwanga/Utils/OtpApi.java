/*
 * Sends small JSON POST requests to five authentication endpoints under a base URL fixed at
 * construction, and delivers each outcome to the caller on the main thread. All public methods
 * follow the same pattern: build a JSON body, wrap it as a UTF-8 JSON request with an Accept
 * header, and enqueue it on one shared OkHttp client with a GenericCallback around the caller's
 * callback. GenericCallback runs on OkHttp's background thread, reads the response body once and
 * turns non-2xx statuses into a readable error message. It parses success bodies into a JSONObject
 * and posts the result through a Handler bound to the main looper.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OtpApi
 *
 * Thin client that talks to the auth server.
 *
 * - No network call is done on the main thread (enforced by OkHttp + Android).
 * - All callbacks are delivered on the main (UI) thread.
 *
 * Public Methods:
 *  - requestOtpAsync(phone, cb)          -> POST /api/request-otp
 *  - verifyOtpAsync(phone, code, cb)     -> POST /api/verify-otp
 *  - validateSessionAsync(token, cb)     -> POST /api/session-validate
 *  - refreshSessionAsync(token, cb)      -> POST /api/session-refresh
 *  - fetchOtpAsync(phone, cb)            -> POST /api/get-otp
 */
public class OtpApi {

    /**
     * Implemented by callers; GenericCallback invokes it only from Runnables posted to the main
     * looper, never from OkHttp's worker thread.
     */
    public interface OtpCallback {
        /** Called on the main thread when request succeeds. */
        void onSuccess(JSONObject response);
        /** Called on the main thread when request fails (network, non-2xx, JSON error). */
        void onFailure(String error);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    /**
     * Stored without a trailing slash, so the "/api/..." suffixes never produce a double slash;
     * for example "base/" becomes "base", and requests go to "base/api/get-otp". Only one slash is
     * removed, so "base//" keeps one.
     */
    private final String baseUrl;
    /**
     * Created in the constructor from Looper.getMainLooper(), so the instance may be built on any
     * thread and still post callbacks to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OtpApi(@NonNull String baseUrl) {
        // Normalize base (no trailing slash)
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

        // The 20-second callTimeout caps the whole call, including connect and read, so a slow
        // connect followed by a slow read still fails at 20 seconds rather than 30.
        this.client = new OkHttpClient.Builder()
                .callTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /* ----------------------------- Public API ----------------------------- */

    /** Sends OTP to phone (async). */
    public void requestOtpAsync(@NonNull String phone, @NonNull OtpCallback cb) {
        JSONObject body = new JSONObject();
        // A failing put is swallowed, so the request is still sent, possibly without the "phone"
        // field; the server's reply then decides the outcome.
        try { body.put("phone", phone); } catch (Exception ignored) {}

        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "/api/request-otp")
                .post(rb)
                .addHeader("Accept", "application/json")
                .build();

        // enqueue returns at once; the network work and GenericCallback run on OkHttp's dispatcher
        // threads.
        client.newCall(request).enqueue(new GenericCallback(cb));
    }

    /** Verifies OTP. */
    public void verifyOtpAsync(@NonNull String phone, @NonNull String code, @NonNull OtpCallback cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
            body.put("code", code);
            // The code is sent under both "code" and "otp"
            body.put("otp", code);
        } catch (Exception ignored) {}

        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "/api/verify-otp")
                .post(rb)
                .addHeader("Accept", "application/json")
                .build();

        client.newCall(request).enqueue(new GenericCallback(cb));
    }

    /** Validates the server-issued session token. */
    public void validateSessionAsync(@NonNull String token, @NonNull OtpCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("token", token); } catch (Exception ignored) {}

        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "/api/session-validate")
                .post(rb)
                .addHeader("Accept", "application/json")
                .build();

        client.newCall(request).enqueue(new GenericCallback(cb));
    }

    /** Refreshes a session token. */
    public void refreshSessionAsync(@NonNull String token, @NonNull OtpCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("token", token); } catch (Exception ignored) {}

        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "/api/session-refresh")
                .post(rb)
                .addHeader("Accept", "application/json")
                .build();

        client.newCall(request).enqueue(new GenericCallback(cb));
    }

    /**
     * Retrieves the OTP for a phone number from the server.
     */
    public void fetchOtpAsync(@NonNull String phone, @NonNull OtpCallback cb) {
        JSONObject body = new JSONObject();
        try { body.put("phone", phone); } catch (Exception ignored) {}

        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "/api/get-otp")
                .post(rb)
                .addHeader("Accept", "application/json")
                .build();

        client.newCall(request).enqueue(new GenericCallback(cb));
    }

    /* --------------------------- Response helper -------------------------- */

    private class GenericCallback implements Callback {
        private final OtpCallback cb;

        GenericCallback(@NonNull OtpCallback cb) {
            this.cb = cb;
        }

        /**
         * Reached for connection failures, timeouts and cancellation, where no HTTP status exists;
         * the IOException message is prefixed so callers can tell it apart from server errors.
         */
        @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
            postFailure("Network error: " + e.getMessage());
        }

        @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
            try {
                // The body can be consumed only once, so it is read into a string before branching
                // on the status; a null body is treated as empty.
                String bodyStr = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    String message = "Server error: " + response.code();
                    try {
                        // Error text is taken from the first key present, in this order: "error",
                        // then "msg", then "message". For example, a 404 with {"msg":"no user"}
                        // yields "no user", while a 500 with the non-JSON body "oops" yields
                        // "Server error: 500 - oops".
                        JSONObject err = new JSONObject(bodyStr);
                        if (err.has("error")) message = err.optString("error", message);
                        else if (err.has("msg")) message = err.optString("msg", message);
                        else if (err.has("message")) message = err.optString("message", message);
                        else message += " - " + bodyStr;
                    } catch (Exception ignored) {
                        message += " - " + bodyStr;
                    }
                    postFailure(message);
                    return;
                }

                // Parse JSON success
                try {
                    // An empty 2xx body is reported as success with an empty JSONObject. A JSON
                    // array or HTML body fails parsing and becomes "Invalid JSON response".
                    JSONObject json = bodyStr.isEmpty() ? new JSONObject() : new JSONObject(bodyStr);
                    postSuccess(json);
                } catch (Exception jsonEx) {
                    postFailure("Invalid JSON response");
                }

            } catch (IOException e) {
                // Only the body read can throw IOException here; the message is prefixed so it is
                // distinct from connection failures.
                postFailure("Read error: " + e.getMessage());
            } finally {
                // The response is closed on every path, including early returns, so its connection
                // is released back to the client.
                if (response.body() != null) response.close();
            }
        }

        /**
         * If the caller's onSuccess throws, the same callback also receives onFailure with
         * "Callback error: ...", so a callback can see both methods for one request.
         */
        private void postSuccess(@NonNull JSONObject json) {
            mainHandler.post(() -> {
                try { cb.onSuccess(json); }
                catch (Exception e) { cb.onFailure("Callback error: " + e.getMessage()); }
            });
        }

        /**
         * Exceptions thrown by the caller's onFailure are swallowed, so they do not propagate out
         * of the main looper's message dispatch.
         */
        private void postFailure(@NonNull String msg) {
            mainHandler.post(() -> {
                try { cb.onFailure(msg); } catch (Exception ignored) {}
            });
        }
    }
}
