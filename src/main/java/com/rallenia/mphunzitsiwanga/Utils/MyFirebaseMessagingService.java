/*
 * Receives Firebase Cloud Messaging events and turns them into local notifications or a backend
 * call. onMessageReceived sorts each message into a subscription warning, a notification-payload
 * message or a data-only message, fills in defaults for a missing title or body, and passes it to
 * one of two builders. Each builder makes sure its channel exists first. A resource message marked
 * for sale opens PurchaseActivity with the resource's details instead of HomeActivity. onNewToken
 * sends each new messaging token to the backend, authenticated with the signed-in user's Firebase
 * ID token.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.PurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.Models.FcmTokenRequest;
import com.rallenia.mphunzitsiwanga.Models.GenericMutationResponse;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.rallenia.mphunzitsiwanga.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles both:
 *  1. New resource / purchase notifications
 *  2. Subscription expiration warnings
 * And forwards refreshed FCM tokens to the backend so it
 * always has an up-to-date token for each user.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_SUBSCRIPTION = "SubscriptionFCMChannel";
    private static final String CHANNEL_RESOURCES    = "NewResourceFCMChannel";
    /**
     * Value of the data key "type" that marks a subscription warning. It is checked before
     * anything else, so such a message never produces a resource notification.
     */
    private static final String TYPE_SUBSCRIPTION_EXPIRING = "subscription_expiring";

    // ─── Incoming message ─────────────────────────────────────────────────────

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Subscription expiry warning (data-only message)
        if (TYPE_SUBSCRIPTION_EXPIRING.equals(remoteMessage.getData().get("type"))) {
            String title = remoteMessage.getData().get("title");
            String body  = remoteMessage.getData().get("body");
            if (title == null || title.isEmpty()) {
                title = "⏳ Subscription Expiring Soon";
            }
            if (body == null || body.isEmpty()) {
                body = "Your subscription is about to expire. Tap to renew.";
            }
            sendSubscriptionNotification(title, body);
            return;
        }

        // Notification payload
        if (remoteMessage.getNotification() != null) {
            sendResourceNotification(
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getData()
            );
            return;
        }

        // Data-only message
        if (!remoteMessage.getData().isEmpty()) {
            String title = remoteMessage.getData().get("title");
            String body  = remoteMessage.getData().get("body");
            if (title == null || title.isEmpty()) {
                title = "New Resource Available!";
            }
            if (body == null || body.isEmpty()) {
                body = "Check out the new content!";
            }
            sendResourceNotification(title, body, remoteMessage.getData());
        }
    }

    // ─── Token refresh → forward to backend ──────────────────────────────────

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // At most the first 20 characters are logged; a 160-character token shows its first 20
        // followed by "...".
        Log.d(TAG, "Refreshed FCM token: " + token.substring(0, Math.min(20, token.length())) + "...");

        sendTokenToBackend(token);
    }

    /**
     * Needs a signed-in user; without one this method sends nothing for the token.
     * getIdToken(false) reuses the cached ID token unless it has expired. Outcomes are only logged
     * and never retried.
     */
    private void sendTokenToBackend(String fcmToken) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Log.d(TAG, "No signed-in user. FCM token will be sent after login.");
            return;
        }

        // The Firebase ID token lets the backend verify the user
        user.getIdToken(false).addOnSuccessListener(result -> {
            String firebaseToken = result.getToken();
            if (firebaseToken == null) return;

            CurriculumClient.setFirebaseToken(firebaseToken);
            MalawiCurriculumApi api = CurriculumClient.getClient();
            api.updateFcmToken(new FcmTokenRequest(fcmToken))
                    .enqueue(new Callback<GenericMutationResponse>() {
                        @Override
                        public void onResponse(Call<GenericMutationResponse> call,
                                               Response<GenericMutationResponse> response) {
                            if (response.isSuccessful()) {
                                Log.d(TAG, "FCM token registered with backend successfully.");
                            } else {
                                Log.w(TAG, "Failed to register FCM token. HTTP " + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<GenericMutationResponse> call, Throwable t) {
                            Log.e(TAG, "Network error registering FCM token: " + t.getMessage());
                        }
                    });
        }).addOnFailureListener(e ->
                Log.e(TAG, "Could not get Firebase ID token: " + e.getMessage()));
    }

    // ─── Notification builders ────────────────────────────────────────────────

    private void sendSubscriptionNotification(String title, String body) {
        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The same
        // PendingIntent serves both the tap and the Renew Now action, so both open
        // SubscriptionActivity, and CLEAR_TOP reuses an instance already in the task instead of
        // stacking another.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 200, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        ensureChannel(CHANNEL_SUBSCRIPTION, "Subscription Alerts", NotificationManager.IMPORTANCE_HIGH);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SUBSCRIPTION)
                .setSmallIcon(R.drawable.ic_lightbulb)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_check_circle, "Renew Now", pendingIntent);

        // A fixed id means each new warning replaces the previous one instead of adding another.
        getNotificationManager().notify(2001, builder.build());
    }

    /**
     * The tap target starts as HomeActivity and is swapped for PurchaseActivity only when the data
     * marks the item for sale and carries a resourceId.
     */
    private void sendResourceNotification(String title, String body, Map<String, String> data) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        boolean isForSale = false;

        // If the payload contains resource info, construct a PurchaseActivity intent or show buy action
        if (data != null && !data.isEmpty()) {
            // parseBoolean yields true only for "true" in any letter case; a missing key counts as
            // not for sale.
            isForSale = Boolean.parseBoolean(data.get("isForSale"));
            String priceStr = data.get("price");
            String resourceId = data.get("resourceId");
            String resourceTitle = data.get("title");
            String url = data.get("downloadUrl");
            String filename = data.get("fileName");
            String typeStr = data.get("resourceType");

            if (isForSale && resourceId != null) {
                intent = new Intent(this, PurchaseActivity.class);
                intent.putExtra("RESOURCE_ID", resourceId);
                intent.putExtra("RESOURCE_TITLE", resourceTitle);
                try {
                    // A missing or non-numeric price, such as null or "free", throws and is stored
                    // as 0.0, while "12.5" is stored as 12.5.
                    double price = Double.parseDouble(priceStr);
                    intent.putExtra("RESOURCE_PRICE", price);
                } catch (Exception ex) {
                    intent.putExtra("RESOURCE_PRICE", 0.0);
                }
                intent.putExtra("RESOURCE_URL", url);
                intent.putExtra("RESOURCE_FILENAME", filename);
                // Any type other than "VIDEO" in any letter case, including a missing one, is sent
                // as DOCUMENT.
                Resource.ResourceType type = Resource.ResourceType.DOCUMENT;
                if (typeStr != null && "VIDEO".equalsIgnoreCase(typeStr)) type = Resource.ResourceType.VIDEO;
                intent.putExtra("RESOURCE_TYPE", type);
            }
        }

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent the system already
        // holds, so it carries the latest resource details.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        ensureChannel(CHANNEL_RESOURCES, "New Resources", NotificationManager.IMPORTANCE_HIGH);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_RESOURCES)
                .setSmallIcon(R.drawable.ic_lightbulb)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        if (isForSale) {
            // Add a buy action if it's for sale (pendingIntent variant for PurchaseActivity)
            PendingIntent buyPI = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_check_circle, "Buy Now", buyPI);
        }

        // Fixed id 0: each resource notification replaces the one before it.
        getNotificationManager().notify(0, builder.build());
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Channels exist only from Android 8.0. Creating one whose id already exists leaves its
     * importance unchanged, so calling this before every notification changes nothing after the
     * first time.
     */
    private void ensureChannel(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, importance);
            getNotificationManager().createNotificationChannel(channel);
        }
    }
}
