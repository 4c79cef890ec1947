package com.rallenia.mphunzitsiwanga.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SessionManager — handles the session token lifecycle.
 *
 *   The session is cached locally in prefs for fast access and also written
 *   to the Firestore "sessions" collection.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";
    private static final String PREF_NAME = "nzeru_session";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_PURCHASED_RESOURCES = "purchased_resources";
    private static final String KEY_SUBSCRIPTION_TIER = "subscription_tier";

    // Firestore collection holding session documents
    private static final String SESSIONS_COLLECTION = "sessions";

    private final SharedPreferences prefs;
    private final FirebaseFirestore db;

    public SessionManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.db = FirebaseFirestore.getInstance();
    }

    /**
     * The local cache is written first, so getters see the new session at once. The Firestore
     * write happens later and its failures are only logged; the local session stays in place
     * either way.
     */
    public void saveSession(String token, String userId, long expiresAt) {
        // Save to SharedPreferences for immediate, offline access
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER_ID, userId)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .apply();

        // Also persist to Firestore
        // First, delete any old sessions for this user to keep the collection clean
        db.collection(SESSIONS_COLLECTION).whereEqualTo("userId", userId).get()
                .addOnSuccessListener(querySnapshot -> {
                    // Delete all old session documents for this user
                    for (QueryDocumentSnapshot doc : querySnapshot) {
                        // These deletes are not awaited. The query result was taken before the add
                        // below, so the new document is never in this loop.
                        db.collection(SESSIONS_COLLECTION).document(doc.getId()).delete();
                    }

                    // Now, create the new session document
                    Map<String, Object> sessionData = new HashMap<>();
                    sessionData.put("userId", userId);
                    sessionData.put("token", token);
                    sessionData.put("expiresAt", expiresAt);

                    // add() generates the document ID, so sessions are found later by their userId
                    // or token fields, never by ID.
                    db.collection(SESSIONS_COLLECTION).add(sessionData)
                            .addOnSuccessListener(documentReference -> Log.d(TAG,
                                    "Session saved to Firestore with ID: " + documentReference.getId()))
                            .addOnFailureListener(e -> Log.e(TAG, "Error saving session to Firestore", e));
                }).addOnFailureListener(e -> Log.e(TAG, "Error querying old sessions", e));
    }

    /**
     * 30 days is 2,592,000,000 ms. That exceeds the int range, so the 30L literal keeps the
     * arithmetic in long.
     */
    public void saveSession(String token, String userId) {
        // Default to 30 days if expiresAt not provided
        saveSession(token, userId, System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000));
    }

    public void clearSession() {
        // Read before the prefs are cleared. apply() updates memory at once, so a later read would
        // return null and the Firestore cleanup would be skipped.
        String token = getToken();
        // Clear from SharedPreferences
        prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_EXPIRES_AT)
                .apply();

        // Also delete from Firestore if we have a token
        if (token != null) {
            // Every document holding this token is deleted, not just one.
            db.collection(SESSIONS_COLLECTION).whereEqualTo("token", token).get()
                    .addOnSuccessListener(querySnapshot -> {
                        if (!querySnapshot.isEmpty()) {
                            for (QueryDocumentSnapshot doc : querySnapshot) {
                                db.collection(SESSIONS_COLLECTION).document(doc.getId()).delete()
                                        .addOnSuccessListener(aVoid -> Log.d(TAG, "Session deleted from Firestore."))
                                        .addOnFailureListener(e -> Log.e(TAG, "Error deleting session from Firestore",
                                                e));
                            }
                        } else {
                            Log.d(TAG, "No session found in Firestore to delete.");
                        }
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Error finding session to delete in Firestore", e));
        }
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public long getExpiresAt() {
        // 0 means no expiry is stored; isSessionExpired treats that as never expiring.
        return prefs.getLong(KEY_EXPIRES_AT, 0);
    }

    /**
     * Returns true if a token exists (even if potentially expired).
     * Callers should check isSessionExpired() if enforcing expiry.
     */
    public boolean hasSession() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /**
     * Returns true only if an expiry is stored and it has already passed.
     */
    public boolean isSessionExpired() {
        long expiresAt = getExpiresAt();
        if (expiresAt == 0) {
            // No expiry stored: treat the session as not expired.
            return false;
        }
        // Strict comparison: a session whose expiry equals the current time is still valid.
        return System.currentTimeMillis() > expiresAt;
    }

    // ── Purchased resource caching ────────────────────────────────────────────

    /**
     * Cache a purchased resource ID locally.
     */
    public void savePurchasedResource(String resourceId) {
        Set<String> current = prefs.getStringSet(KEY_PURCHASED_RESOURCES, new HashSet<>());
        // Must copy the set — SharedPreferences returns a live reference
        Set<String> updated = new HashSet<>(current);
        updated.add(resourceId);
        // apply() writes to disk asynchronously; the new set is visible to reads immediately.
        prefs.edit().putStringSet(KEY_PURCHASED_RESOURCES, updated).apply();
    }

    /**
     * Returns true if this resource was previously purchased and cached locally.
     */
    public boolean isResourcePurchased(String resourceId) {
        Set<String> purchased = prefs.getStringSet(KEY_PURCHASED_RESOURCES, new HashSet<>());
        return purchased.contains(resourceId);
    }

    /**
     * Returns all locally cached purchased resource IDs.
     */
    public Set<String> getAllPurchasedResources() {
        // This is the instance held by SharedPreferences, so callers must not modify it.
        return prefs.getStringSet(KEY_PURCHASED_RESOURCES, new HashSet<>());
    }

    public void setSubscriptionTier(String tier) {
        // A null tier is stored as "none"
        prefs.edit().putString(KEY_SUBSCRIPTION_TIER, tier == null ? "none" : tier).apply();
    }

    public String getSubscriptionTier() {
        // The default matches what the setter stores for null, so unset and null read the same.
        return prefs.getString(KEY_SUBSCRIPTION_TIER, "none");
    }
}
