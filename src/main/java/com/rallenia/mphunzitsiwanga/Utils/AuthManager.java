/*
 * Decides whether the signed-in user may use a generate feature and sets up a button to match.
 * checkUserStatus first rejects a missing or expired local session, then reads the user's
 * Firestore document: a true isSubscribed flag or a positive freeTrialsRemaining count makes the
 * user active. handleFeatureAccess takes that result and message and wires the button either to
 * run the feature or to open SubscriptionPaymentActivity. Nothing here lowers the trial count.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.rallenia.mphunzitsiwanga.Activities.SubscriptionPaymentActivity;
import com.google.firebase.firestore.FirebaseFirestore;

public class AuthManager {
    private static final String TAG = "AuthManager";
    private final Activity activity;
    private final FirebaseFirestore db;
    private final SessionManager sessionManager;
    public interface AuthStatusCallback {
        void onStatusChecked(boolean isActive, String message);
    }

    public AuthManager(Activity activity) {
        this.activity = activity;
        this.db = FirebaseFirestore.getInstance();
        this.sessionManager = new SessionManager(activity);
    }

    public void checkUserStatus(AuthStatusCallback callback) {
        // Both checks use local session data only, so an unusable session is rejected without a
        // network read.
        if (!sessionManager.hasSession() || sessionManager.isSessionExpired()) {
            callback.onStatusChecked(false, "Please log in to use this feature.");
            return;
        }

        String userId = sessionManager.getUserId();
        if (userId == null) {
            callback.onStatusChecked(false, "Please log in to use this feature.");
            return;
        }

        db.collection("users").document(userId)
                .get()
                .addOnSuccessListener(userDoc -> {
                    if (!userDoc.exists()) {
                        callback.onStatusChecked(false, "Unable to fetch user status. Please try again.");
                        return;
                    }

                    Boolean isSubscribed = userDoc.getBoolean("isSubscribed");
                    Long trialsRemaining = userDoc.getLong("freeTrialsRemaining");

                    // The subscription flag is checked before trials and, unlike
                    // AccessControlManager.getAccessLevel, without any end-date test.
                    if (isSubscribed != null && isSubscribed) {
                        callback.onStatusChecked(true, "You are on the Premium Plan.");
                    } else if (trialsRemaining != null && trialsRemaining > 0) {
                        // A count of 2 gives "You have 2 free trials remaining."; zero, negative
                        // or missing counts fall to the inactive branch.
                        callback.onStatusChecked(true, "You have " + trialsRemaining + " free trials remaining.");
                    } else {
                        callback.onStatusChecked(false, "No free trials left. Subscribe to continue.");
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error fetching user trial status", e);
                    callback.onStatusChecked(false, "Error fetching trial status.");
                });
    }

    /**
     * Meant to take the isActive and message values from checkUserStatus; onSuccess must be
     * non-null when isActive is true.
     */
    public void handleFeatureAccess(Button btnGenerate, TextView tvStatus, boolean isActive, String message, Runnable onSuccess) {
        tvStatus.setText(message);
        if (isActive) {
            btnGenerate.setText("Generate");
            // The button stays enabled in both states; only its label and click action change.
            btnGenerate.setEnabled(true);
            // Setting the listener replaces any earlier one, so calling this again after a new
            // status check rewires the button.
            btnGenerate.setOnClickListener(v -> onSuccess.run());
        } else {
            btnGenerate.setText("Subscribe");
            btnGenerate.setEnabled(true);
            btnGenerate.setOnClickListener(v -> {
                Intent intent = new Intent(activity, SubscriptionPaymentActivity.class);
                activity.startActivity(intent);
            });
        }
    }
}
