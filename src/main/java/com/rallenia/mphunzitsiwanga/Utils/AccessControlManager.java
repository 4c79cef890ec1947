/*
 * Decides what a user may do with a resource by reading the Firestore "users" document and the
 * "userResourceAccess" collection, and writes back counters for weekly free views and daily
 * downloads. Every Firestore call is asynchronous, so results reach the caller only through the
 * callback interfaces declared here. A missing document or a failed read yields the most limited
 * answer: FREE, 0 or false. canViewResource chains hasDownloadAccess and then getAccessLevel, so a
 * premium resource can cost up to three reads. The counter methods read the user document, compute
 * a new value and then send a separate update, with times held as epoch milliseconds compared
 * against System.currentTimeMillis().
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.content.Context;
import android.util.Log;

import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.Models.UserResourceAccess;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access Control Manager
 * Manages subscription and non-subscription access to resources
 */
public class AccessControlManager {
    
    private static final String TAG = "AccessControlManager";
    
    // Access level constants
    public enum AccessLevel {
        FREE,
        SUBSCRIBED
    }
    
    // View mode for free users
    public enum ViewMode {
        FULL_ACCESS,    // Can view + download
        PREVIEW_ONLY,   // Blurred preview, no full access
        NO_ACCESS       // No access at all (loading or error)
    }
    
    // Constants
    private static final long SEVEN_DAYS_MILLIS = 7 * 24 * 60 * 60 * 1000L;
    /**
     * One day, 86,400,000 ms, which is the daily download window; the seven-day constant above
     * sets the weekly view window the same way.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Written into weeklyViewsRemaining at every weekly reset and overwrites whatever count was
     * left, so unused views don't carry over.
     */
    private static final int FREE_USER_WEEKLY_VIEWS = 3; // Default weekly views for free users
    /**
     * getRemainingDailyDownloads returns this minus dailyDownloadCount, floored at zero: a count
     * of 2 gives 3, and a count of 7 gives max(0, -2) = 0.
     */
    private static final int DAILY_DOWNLOAD_LIMIT = 5; // Max downloads per day
    
    /**
     * Parses timestamp fields that may be stored as numbers, {@link Date}, {@link Timestamp},
     * or numeric strings. Returns null for missing or unparseable values.
     */
    public static Long getTimestampMillisFromField(Object value) {
        // Null and every unparseable form come back as null, not 0, so callers must treat null as
        // "no date".
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof Number) {
                // Numbers are taken as epoch milliseconds already and truncated to long, so a
                // Double 1.5E12 becomes 1500000000000.
                return ((Number) value).longValue();
            }
            if (value instanceof Date) {
                return ((Date) value).getTime();
            }
            if (value instanceof Timestamp) {
                // A Firestore Timestamp goes through Date, so any precision finer than a
                // millisecond is dropped.
                return ((Timestamp) value).toDate().getTime();
            }
            if (value instanceof String) {
                String s = ((String) value).trim();
                // Blank or whitespace-only strings return null without attempting a parse.
                if (s.isEmpty()) {
                    return null;
                }
                try {
                    // Only plain integer text parses: "1700000000000" yields that value, while
                    // formatted date text throws here and falls through to the final null.
                    return Long.parseLong(s);
                } catch (NumberFormatException ignored) {
                    // Not a numeric epoch string
                }
            }
        } catch (Exception e) {
            // Any other failure is logged and turned into null, so the Firestore listeners that
            // call this never see an exception.
            Log.w(TAG, "Failed to parse timestamp field", e);
        }
        return null;
    }
    
    /** subscriptionEndDate in ms, or null if missing/unparseable. */
    public static Long getSubscriptionEndMillis(DocumentSnapshot userDoc) {
        if (userDoc == null) {
            return null;
        }
        // The field may be stored as a number, Date, Timestamp or numeric string; a null snapshot
        // or absent field gives null.
        return getTimestampMillisFromField(userDoc.get("subscriptionEndDate"));
    }
    
    /**
     * Callback interface for access-related operations
     */
    public interface AccessLevelCallback {
        void onResult(AccessLevel accessLevel);
    }
    
    public interface ViewAccessCallback {
        /**
         * remainingViews is -1 whenever canViewResource grants full access and 0 for a preview.
         */
        void onResult(ViewMode viewMode, int remainingViews);
    }
    
    public interface DownloadAccessCallback {
        void onResult(boolean canDownload);
    }
    
    public interface RemainingViewsCallback {
        /**
         * Also used by getRemainingDailyDownloads, where the value is a count of downloads left
         * rather than views.
         */
        void onResult(int remainingViews);
    }
    
    /**
     * Get the current access level for a user
     * SUBSCRIBED = Has active paid subscription
     */
    public static void getAccessLevel(String userId, AccessLevelCallback callback) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(doc -> {
                // A user with no document is treated as free, not as an error.
                if (!doc.exists()) {
                    callback.onResult(AccessLevel.FREE);
                    return;
                }
                
                // Check subscription flag
                Boolean isSubscribed = doc.getBoolean("isSubscribed");
                if (isSubscribed != null && isSubscribed) {
                    // Ensure active (unexpired) subscription
                    Long subscriptionEndTime = getSubscriptionEndMillis(doc);
                    // SUBSCRIBED needs both the flag and an end date strictly in the future: an
                    // end 1000 ms ahead passes, an end equal to now or a missing or unparseable
                    // end date falls through to FREE.
                    if (subscriptionEndTime != null && subscriptionEndTime > System.currentTimeMillis()) {
                        callback.onResult(AccessLevel.SUBSCRIBED);
                        return;
                    }
                }
                
                callback.onResult(AccessLevel.FREE);
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error fetching access level", e);
                // Read failures are reported as FREE instead of passing the error on.
                callback.onResult(AccessLevel.FREE);
            });
    }
    
    /**
     * Check if user can view a resource
     * Free resources are always viewable; premium ones need a purchase or a subscription
     */
    public static void canViewResource(Context context, String userId, Resource resource, ViewAccessCallback callback) {
        // Free resources are always accessible
        if (resource.isFree() || resource.getDownloadPrice() == 0) {
            // Either the isFree flag or a price of exactly 0 is enough; no Firestore read happens
            // on this path.
            callback.onResult(ViewMode.FULL_ACCESS, -1);
            return;
        }

        // For Premium resources, check Download/Purchase Access
        hasDownloadAccess(context, userId, resource.getResourceId(), hasAccess -> {
            // Purchase is checked before subscription, so the extra read in getAccessLevel only
            // happens for premium resources not already bought.
            if (hasAccess) {
                callback.onResult(ViewMode.FULL_ACCESS, -1);
            } else {
                // If not purchased, check if they are a subscriber
                getAccessLevel(userId, accessLevel -> {
                    if (accessLevel == AccessLevel.SUBSCRIBED) {
                        callback.onResult(ViewMode.FULL_ACCESS, -1);
                    } else {
                        // For non-subscribers viewing premium, force Preview (blurred)
                        callback.onResult(ViewMode.PREVIEW_ONLY, 0);
                    }
                });
            }
        });
    }
    
    /**
     * Get remaining free views for non-subscribers
     */
    public static void getRemainingFreeViews(String userId, RemainingViewsCallback callback) {
        // Returns the stored count as is; the seven-day reset is applied only by
        // checkAndResetWeeklyViews.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(doc -> {
                if (!doc.exists()) {
                    callback.onResult(0);
                    return;
                }
                
                Long remaining = doc.getLong("weeklyViewsRemaining");
                // A missing field gives 0, and the stored Long is narrowed to int.
                callback.onResult(remaining != null ? remaining.intValue() : 0);
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error fetching remaining views", e);
                callback.onResult(0);
            });
    }
    
    /**
     * Decrement view count for non-subscribers after viewing a resource
     */
    public static void decrementViewCount(String userId) {
        // Fire-and-forget: nothing reports back, and failures are only logged.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(doc -> {
                if (!doc.exists()) return;
                
                Long currentViews = doc.getLong("weeklyViewsRemaining");
                // Only positive counts are lowered, e.g. 3 becomes 2, so the field never goes
                // below zero; 0 or a missing field leaves the document untouched.
                if (currentViews != null && currentViews > 0) {
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("weeklyViewsRemaining", currentViews - 1);
                    
                    db.collection("users").document(userId)
                        .update(updates)
                        .addOnSuccessListener(aVoid -> {
                            Log.d(TAG, "View count decremented successfully");
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "Error decrementing view count", e);
                        });
                }
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error fetching user for view decrement", e);
            });
    }
    
    /**
     * Reset weekly views for non-subscribers
     */
    public static void checkAndResetWeeklyViews(String userId) {
        // Fire-and-forget reset of the weekly allowance for users whose isSubscribed flag is not
        // true.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(doc -> {
                if (!doc.exists()) return;
                
                Boolean isSubscribed = doc.getBoolean("isSubscribed");
                // Only the flag is checked here, not subscriptionEndDate as in getAccessLevel, so
                // a flagged user with an expired end date gets no reset.
                if (isSubscribed != null && isSubscribed) {
                    // Subscribed users don't need view reset
                    return;
                }
                
                Long lastResetTimestamp = doc.getLong("lastViewResetTimestamp");
                long currentTime = System.currentTimeMillis();
                
                // A missing timestamp counts as due, starting a fresh allowance; a reset 8 days
                // ago is due, while exactly 7 days is not, because the comparison is strict.
                if (lastResetTimestamp == null || (currentTime - lastResetTimestamp) > SEVEN_DAYS_MILLIS) {
                    // Reset weekly views for non-subscribers
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("weeklyViewsRemaining", FREE_USER_WEEKLY_VIEWS);
                    updates.put("lastViewResetTimestamp", currentTime);
                    
                    db.collection("users").document(userId)
                        .update(updates)
                        .addOnSuccessListener(aVoid -> {
                            Log.d(TAG, "Weekly views reset successfully");
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "Error resetting weekly views", e);
                        });
                }
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error checking weekly view reset", e);
            });
    }
    
    /**
     * Check if user has permanent download access to a resource
     */
    public static void hasDownloadAccess(Context context, String userId, String resourceId, DownloadAccessCallback callback) {
        // Look in SessionManager local persistence first (Failsafe)
        if (context != null) {
            // The local purchase record is consulted first and, when it matches, answers without
            // any network read; a null context skips this step.
            SessionManager sm = new SessionManager(context);
            // Both the plain id and the "api_"-prefixed id count as purchased.
            if (sm.isResourcePurchased(resourceId) || sm.isResourcePurchased("api_" + resourceId)) {
                Log.d(TAG, "Access granted via local persistence failsafe");
                callback.onResult(true);
                return;
            }
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        // Method 1: Check user's purchasedDownloads array
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(userDoc -> {
                // If the user document is absent, the check does not stop but falls through to the
                // access document.
                if (userDoc.exists()) {
                    @SuppressWarnings("unchecked")
                    List<String> purchasedDownloads = (List<String>) userDoc.get("purchasedDownloads");
                    if (purchasedDownloads != null && purchasedDownloads.contains(resourceId)) {
                        callback.onResult(true);
                        return;
                    }
                }
                
                // Method 2: Check userResourceAccess collection
                String accessDocId = userId + "_" + resourceId;
                // The id joins user and resource with an underscore, e.g. "u1_r9";
                // grantDownloadAccess writes to the same id.
                db.collection("userResourceAccess").document(accessDocId)
                    .get()
                    .addOnSuccessListener(accessDoc -> {
                        if (accessDoc.exists()) {
                            Boolean hasPurchased = accessDoc.getBoolean("hasPurchasedDownload");
                            // Access needs hasPurchasedDownload to be exactly true; a missing
                            // field counts as false.
                            callback.onResult(hasPurchased != null && hasPurchased);
                        } else {
                            callback.onResult(false);
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Error checking UserResourceAccess", e);
                        callback.onResult(false);
                    });
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error checking download access", e);
                // A failed user read ends the check with false without trying the access document.
                callback.onResult(false);
            });
    }
    
    /**
     * Grant permanent download access after purchase
     */
    public static void grantDownloadAccess(String userId, String resourceId, double priceKes) {
        // Starts two independent writes at once, the purchasedDownloads array update and the
        // access document, with no callback, so the caller cannot tell when or whether either
        // finished.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        // Update user's purchasedDownloads array
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(userDoc -> {
                // The array is only updated when the user document already exists; update() is
                // used, not set().
                if (userDoc.exists()) {
                    @SuppressWarnings("unchecked")
                    List<String> purchasedDownloads = (List<String>) userDoc.get("purchasedDownloads");
                    if (purchasedDownloads == null) {
                        purchasedDownloads = new ArrayList<>();
                    }
                    
                    // Skipping ids already present keeps each id once in the array; the whole list
                    // is then written back.
                    if (!purchasedDownloads.contains(resourceId)) {
                        purchasedDownloads.add(resourceId);
                        
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("purchasedDownloads", purchasedDownloads);
                        
                        db.collection("users").document(userId)
                            .update(updates)
                            .addOnSuccessListener(aVoid -> {
                                Log.d(TAG, "Download access granted successfully");
                            })
                            .addOnFailureListener(e -> {
                                Log.e(TAG, "Error granting download access", e);
                            });
                    }
                }
            });
        
        // Create UserResourceAccess document
        String accessDocId = userId + "_" + resourceId;
        // set() replaces any existing access document for this pair, so a repeat purchase
        // overwrites the earlier timestamp and price.
        UserResourceAccess access = new UserResourceAccess(userId, resourceId);
        access.setHasPurchasedDownload(true);
        access.setPurchaseTimestamp(System.currentTimeMillis());
        access.setPricePaid(priceKes);
        
        db.collection("userResourceAccess").document(accessDocId)
            .set(access)
            .addOnSuccessListener(aVoid -> {
                Log.d(TAG, "UserResourceAccess document created");
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error creating UserResourceAccess", e);
            });
    }
    
    /**
     * Get remaining daily downloads for a user
     */
    public static void getRemainingDailyDownloads(String userId, RemainingViewsCallback callback) {
        // Also resets the counter when the 24-hour window has passed, so this call can write as
        // well as read.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(doc -> {
                if (!doc.exists()) {
                    callback.onResult(0);
                    return;
                }
                
                Long lastResetTimestamp = doc.getLong("lastDownloadResetTimestamp");
                long currentTime = System.currentTimeMillis();
                
                // Reset if more than 24 hours passed
                if (lastResetTimestamp == null || (currentTime - lastResetTimestamp) > ONE_DAY_MILLIS) {
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("dailyDownloadCount", 0);
                    updates.put("lastDownloadResetTimestamp", currentTime);
                    // The update is not awaited, and the callback below reports the full limit
                    // whatever the write's outcome.
                    db.collection("users").document(userId).update(updates);
                    callback.onResult(DAILY_DOWNLOAD_LIMIT);
                } else {
                    Long count = doc.getLong("dailyDownloadCount");
                    // A missing count counts as none used.
                    int used = count != null ? count.intValue() : 0;
                    callback.onResult(Math.max(0, DAILY_DOWNLOAD_LIMIT - used));
                }
            })
            .addOnFailureListener(e -> {
                Log.e(TAG, "Error fetching daily downloads", e);
                callback.onResult(0);
            });
    }
    
    /**
     * Increment daily download count
     */
    public static void incrementDailyDownloadCount(String userId) {
        // Raises the counter without checking the limit or the window; use
        // getRemainingDailyDownloads beforehand to gate downloads.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        
        db.collection("users").document(userId)
            .get()
            .addOnSuccessListener(doc -> {
                if (!doc.exists()) return;
                
                Long currentCount = doc.getLong("dailyDownloadCount");
                // A missing count starts from 0, so the first download stores 1.
                int newCount = (currentCount != null ? currentCount.intValue() : 0) + 1;
                
                Map<String, Object> updates = new HashMap<>();
                updates.put("dailyDownloadCount", newCount);
                // The window start is only set when absent, so the first recorded download opens a
                // 24-hour window if no reset has happened yet.
                if (doc.getLong("lastDownloadResetTimestamp") == null) {
                    updates.put("lastDownloadResetTimestamp", System.currentTimeMillis());
                }
                
                db.collection("users").document(userId)
                    .update(updates)
                    .addOnSuccessListener(aVoid -> {
                        Log.d(TAG, "Download count incremented");
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Error incrementing download count", e);
                    });
            });
    }
}
