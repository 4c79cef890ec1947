package com.rallenia.mphunzitsiwanga.payments;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.os.SystemClock;

import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Users as the backend and the sign-in flow leave them, and the clock moves of the payment polls. */
final class Accounts {

    static final long DAY = 24L * 60 * 60 * 1000;

    private Accounts() {}

    /** users/{uid} as CompleteRegistration writes it, for AppHost.signIn. */
    static Map<String, Object> registered(String fullName) {
        return AppHost.fields("fullName", fullName, "phone", "0991234567");
    }

    /** An active subscription as the payment screen writes it, ending in daysLeft days (and an hour). */
    static void subscribed(String uid, String planId, String tier, int daysLeft) {
        Map<String, Object> f = new HashMap<>();
        f.put("isSubscribed", true);
        f.put("subscriptionEndDate", new Date(System.currentTimeMillis() + daysLeft * DAY + 3600_000L));
        f.put("lastSubscriptionPlanId", planId);
        f.put("subscriptionTier", tier);
        StandInStore.write("users/" + uid, f, true);
    }

    /** The title of the alert showing last, or null when none shows. */
    static String alertTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.dialog_title)).getText().toString() : null;
    }

    /** Presses a button of the alert showing last. */
    static void pressAlert(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Moves the main looper's clock in 5 s steps, one poll each, until the condition holds. */
    static void pollUntil(BooleanSupplier condition, int maxPolls) {
        for (int i = 0; i < maxPolls && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // the poll's reply arrives on the main looper and schedules the next poll 5 s on
            long end = System.currentTimeMillis() + 10000;
            while (!condition.getAsBoolean() && !nextPollScheduled() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("not reached after " + maxPolls + " polls");
    }

    private static boolean nextPollScheduled() {
        return ShadowLooper.shadowMainLooper().getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 5000;
    }
}
