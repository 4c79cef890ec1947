/*
 * Enforces weekly per-user quotas on scheme generation, lesson plan generation and free downloads.
 * Each quota is a counter field paired with a reset-date field on the user's document in the
 * Firestore "users" collection. The public check methods choose a field pair and a limit and hand
 * off to checkLimit, which reads the document, restarts the window once it has lapsed, and answers
 * through UsageCallback. Checking never changes the counter, so the matching increment call must
 * follow each actual use for the quota to count.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.util.Log;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UsageManager - Handles weekly usage limits
 */
public class UsageManager {
    private static final String TAG = "UsageManager";
    
    public interface UsageCallback {
        /**
         * canGenerate is whether another use fits the limit, and currentUsage is the count already
         * used in the current window.
         */
        void onSuccess(boolean canGenerate, int currentUsage, int limit);
        void onFailure(String error);
    }

    /**
     * Limits apply per rolling 7-day window measured from the last reset, not per calendar week.
     */
    private static final int MAX_SCHEMES_PER_WEEK = 1;
    private static final int MAX_LESSON_PLANS_PER_WEEK = 5;

    public static void checkSchemeLimit(String userId, UsageCallback callback) {
        checkLimit(userId, "schemeGenerationCount", "lastSchemeResetDate", MAX_SCHEMES_PER_WEEK, callback);
    }

    public static void checkLessonPlanLimit(String userId, UsageCallback callback) {
        checkLimit(userId, "lessonPlanGenerationCount", "lastLessonPlanResetDate", MAX_LESSON_PLANS_PER_WEEK, callback);
    }

    public static void checkFreeDownloadLimit(String userId, UsageCallback callback) {
        // Dynamically fetch the limit from Remote Config
        int limit = (int) RemoteConfigManager.getInstance().getWeeklyFreeDownloadLimit();
        checkLimit(userId, "freeDownloadCount", "lastFreeDownloadResetDate", limit, callback);
    }

    public static void incrementSchemeCount(String userId) {
        incrementCount(userId, "schemeGenerationCount");
    }

    public static void incrementLessonPlanCount(String userId) {
        incrementCount(userId, "lessonPlanGenerationCount");
    }

    public static void incrementFreeDownloadCount(String userId) {
        incrementCount(userId, "freeDownloadCount");
    }

    private static void checkLimit(String userId, String countField, String dateField, int maxLimit, UsageCallback callback) {
        DocumentReference userRef = FirebaseFirestore.getInstance().collection("users").document(userId);

        userRef.get().addOnSuccessListener(doc -> {
            if (!doc.exists()) {
                callback.onFailure("User not found");
                return;
            }

            // A missing counter field is treated as zero uses.
            Long currentCount = doc.getLong(countField);
            Timestamp lastResetTimestamp = doc.getTimestamp(dateField);
            
            long count = (currentCount != null) ? currentCount : 0;
            Date now = new Date();
            
            // Check if we need to reset the counter (if more than 7 days have passed)
            boolean shouldReset = false;
            // A document with no reset date yet, such as a new user's, starts a fresh window right
            // away.
            if (lastResetTimestamp == null) {
                shouldReset = true;
            } else {
                Date lastReset = lastResetTimestamp.toDate();
                long diff = now.getTime() - lastReset.getTime();
                long oneWeekMillis = 7L * 24 * 60 * 60 * 1000;
                
                // Reset only when strictly more than a week has passed: a reset 8 days ago
                // restarts the window, while one exactly 7 days ago does not.
                if (diff > oneWeekMillis) {
                    shouldReset = true;
                }
            }

            if (shouldReset) {
                // Reset counter
                Map<String, Object> updates = new HashMap<>();
                updates.put(countField, 0);
                // The server timestamp becomes the new window start, and the merge leaves the
                // user's other fields untouched.
                updates.put(dateField, FieldValue.serverTimestamp());
                
                userRef.set(updates, SetOptions.merge())
                    .addOnSuccessListener(aVoid -> callback.onSuccess(true, 0, maxLimit))
                    .addOnFailureListener(e -> callback.onFailure("Failed to reset limit: " + e.getMessage()));
            } else {
                // Check current limit
                boolean canGenerate = count < maxLimit;
                callback.onSuccess(canGenerate, (int) count, maxLimit);
            }

        }).addOnFailureListener(e -> callback.onFailure("Error checking limits: " + e.getMessage()));
    }

    /**
     * The increment runs as an atomic server-side add, so concurrent increments are not lost;
     * update requires the user document to exist, and a failure is only logged.
     */
    private static void incrementCount(String userId, String countField) {
        FirebaseFirestore.getInstance().collection("users").document(userId)
            .update(countField, FieldValue.increment(1))
            .addOnFailureListener(e -> Log.e(TAG, "Failed to increment usage count: " + e.getMessage()));
    }
}
