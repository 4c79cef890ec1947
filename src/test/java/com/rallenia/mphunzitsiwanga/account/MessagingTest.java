/*
 * These tests drive MyFirebaseMessagingService directly with built RemoteMessages and read the
 * resulting notifications through Robolectric's ShadowNotificationManager. They check each
 * notification's text and action buttons, and which activity its PendingIntents open. The
 * notification built from a message's data decides the whole path: tapping it, or its action,
 * leads to Home, the subscription screen, or the purchase flow that forwards to the download
 * screen. Token updates are checked against CurriculumStandIn, which records the push token per
 * user.
 */
package com.rallenia.mphunzitsiwanga.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.rallenia.mphunzitsiwanga.Activities.DownloadPurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.PurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.Utils.MyFirebaseMessagingService;
import com.rallenia.mphunzitsiwanga.standin.CurriculumStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

public class MessagingTest extends AppTest {

    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // setupService builds the service and runs its onCreate, so onMessageReceived can be
        // called directly.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The shadow records every notification posted, by id, for the assertions.
        notifications = shadowOf((NotificationManager) Account.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static RemoteMessage message(String... data) {
        Map<String, String> map = new HashMap<>();
        // data holds key/value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(map).build();
    }

    private static Intent target(PendingIntent pending) {
        // Reads the Intent held inside a PendingIntent without firing it.
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void anExpiringSubscriptionNotifiesWithRenewNow() {
        service.onMessageReceived(message("type", "subscription_expiring"));
        // Expiring-subscription notices use id 2001. Resource notices use id 0, so each one
        // replaces the last.
        Notification n = notifications.getNotification(2001);
        assertEquals("⏳ Subscription Expiring Soon", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your subscription is about to expire. Tap to renew.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Renew Now", n.actions[0].title.toString());
        assertEquals(SubscriptionActivity.class.getName(), target(n.actions[0].actionIntent).getComponent().getClassName());
        assertEquals(SubscriptionActivity.class.getName(), target(n.contentIntent).getComponent().getClassName());
    }

    @Test
    public void aNewResourceOpensHomeOrForSaleBuyNowLeadsToThePurchase() {
        // A message with only a title gets the default body text and no action buttons.
        service.onMessageReceived(message("title", "New: Form 2 Maths notes"));
        Notification n = notifications.getNotification(0);
        assertEquals("New: Form 2 Maths notes", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Check out the new content!", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(n.actions);
        assertEquals(HomeActivity.class.getName(), target(n.contentIntent).getComponent().getClassName());
        AppHost.signIn("u-reader", "fullName", "Thoko"); // (its FirebaseApp.initializeApp: FirebaseInitProvider's part on a device)
        assertEquals(HomeActivity.class, AppHost.start(target(n.contentIntent)).getClass());
        AppHost.startedWithin(0); // Home's notification permission request

        // A for-sale message carries the resource fields as strings. "video" maps to
        // ResourceType.VIDEO and "250" to the price 250.0.
        service.onMessageReceived(message("title", "Biology Paper 2", "body", "Now on sale", "isForSale", "true",
                "resourceId", "19", "price", "250", "fileName", "bio.pdf", "downloadUrl", "https://x.example/bio.pdf",
                "resourceType", "video"));
        n = notifications.getNotification(0);
        assertEquals("Buy Now", n.actions[0].title.toString());
        Intent buy = target(n.actions[0].actionIntent);
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(Resource.ResourceType.VIDEO, buy.getSerializableExtra("RESOURCE_TYPE"));

        // Starting PurchaseActivity with the Buy Now intent forwards straight to
        // DownloadPurchaseActivity with the resource extras and the message's price.
        AppHost.start(buy);
        Intent download = AppHost.startedWithin(1000);
        assertEquals(DownloadPurchaseActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("19", download.getStringExtra("RESOURCE_ID"));
        assertEquals("Biology Paper 2", download.getStringExtra("RESOURCE_TITLE"));
        assertEquals("bio.pdf", download.getStringExtra("RESOURCE_FILENAME"));
        assertEquals(250.0, download.getDoubleExtra("OVERRIDE_PRICE", 0), 0);
    }

    @Test
    public void eachForSaleMessageOpensItsOwnResource() {
        service.onMessageReceived(message("title", "Biology Paper 2", "isForSale", "true", "resourceId", "19", "price", "250"));
        // The second message reuses notification id 0. Both its action and content intents must
        // carry the second resource's extras, not the first's.
        service.onMessageReceived(message("title", "Chemistry Paper 1", "isForSale", "true", "resourceId", "7", "price", "300"));
        Notification n = notifications.getNotification(0);
        assertEquals("7", target(n.actions[0].actionIntent).getStringExtra("RESOURCE_ID"));
        assertEquals("Chemistry Paper 1", target(n.contentIntent).getStringExtra("RESOURCE_TITLE"));
    }

    @Test
    public void aNewPushTokenIsSentOnlyForASignedInTeacher() {
        // A token that arrives before sign-in is not sent for anyone, so no token is recorded for
        // the user who signs in afterwards.
        service.onNewToken("token-before-sign-in");
        String uid = AppHost.signIn("u-push").getUid();
        assertNull(CurriculumStandIn.fcmTokenOf(uid));
        service.onNewToken("fcm-token-1234567890-abcdef");
        // Once someone is signed in, the new token is sent asynchronously and recorded against
        // that user's uid.
        AppHost.waitFor(() -> "fcm-token-1234567890-abcdef".equals(CurriculumStandIn.fcmTokenOf(uid)));
    }
}
