/*
 * These tests check the gates in front of paid features: the account status that allows AI
 * features, the weekly lesson-plan quota, and the ads and analytics helpers. status() and
 * lessonPlanLimit() turn the asynchronous callbacks of AuthManager and UsageManager into plain
 * strings. Each helper blocks with AppHost.waitFor until its callback has written a result. set()
 * edits the signed-in user's document between checks, so each assertion sees the state left by the
 * steps before it.
 */
package com.rallenia.mphunzitsiwanga.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.Utils.AdsManager;
import com.rallenia.mphunzitsiwanga.Utils.AnalyticsManager;
import com.rallenia.mphunzitsiwanga.Utils.AuthManager;
import com.rallenia.mphunzitsiwanga.Utils.UsageManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GatesTest extends AppTest {

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The long literal keeps products such
     * as 8 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = AppHost.launch(FragmentActivity.class, null);
    }

    private String status() {
        // A one-element array gives the lambda somewhere to write, since a captured local must be
        // effectively final; null means no answer yet.
        String[] out = new String[1];
        // The callback's flag and message are joined into one string, for example "true You are on
        // the Premium Plan.", so one assertion checks both.
        new AuthManager(activity).checkUserStatus((active, message) -> out[0] = active + " " + message);
        AppHost.waitFor(() -> out[0] != null);
        return out[0];
    }

    private static void set(String uid, Object... fields) {
        Map<String, Object> m = new HashMap<>();
        // fields holds name/value pairs in turn. An odd count throws
        // ArrayIndexOutOfBoundsException at fields[i + 1], and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fields.length; i += 2) m.put((String) fields[i], fields[i + 1]);
        StandInStore.write("users/" + uid, m, true);
    }

    private static String lessonPlanLimit(String uid) {
        String[] out = new String[1];
        UsageManager.checkLessonPlanLimit(uid, new UsageManager.UsageCallback() {
            @Override public void onSuccess(boolean canGenerate, int currentUsage, int limit) {
                out[0] = canGenerate + " " + currentUsage + "/" + limit;
            }
            // The failure text is kept as it is, so a test can compare it with an error message
            // such as "User not found".
            @Override public void onFailure(String error) { out[0] = error; }
        });
        AppHost.waitFor(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void aiFeaturesNeedASessionAndASubscriptionOrAFreeTrial() {
        // Before any sign-in there is no session, so the feature is refused with a log-in prompt.
        assertEquals("false Please log in to use this feature.", status());
        String uid = AppHost.signIn("u-gate", "fullName", "Thoko", "isSubscribed", false, "freeTrialsRemaining", 0).getUid();
        // With no subscription and zero trials the feature is refused. The next two steps raise
        // trials to 1, then subscribe, and the message changes each time.
        assertEquals("false No free trials left. Subscribe to continue.", status());
        set(uid, "freeTrialsRemaining", 1);
        assertEquals("true You have 1 free trials remaining.", status());
        set(uid, "isSubscribed", true);
        assertEquals("true You are on the Premium Plan.", status());
    }

    @Test
    public void weeklyLessonPlanCountsResetSevenDaysAfterTheLastReset() {
        String uid = AppHost.signIn("u-usage", "fullName", "Thoko").getUid();
        // After this check the user document holds a lastLessonPlanResetDate Timestamp, which the
        // next line asserts.
        assertEquals("true 0/5", lessonPlanLimit(uid)); // first check starts the week
        assertTrue(StandInStore.read("users/" + uid).get("lastLessonPlanResetDate") instanceof Timestamp);
        for (int i = 0; i < 5; i++) UsageManager.incrementLessonPlanCount(uid);
        // The five increments finish asynchronously, so the test waits until the stored count is
        // the Long 5 before it checks the limit again.
        AppHost.waitFor(() -> Long.valueOf(5).equals(StandInStore.read("users/" + uid).get("lessonPlanGenerationCount")));
        assertEquals("false 5/5", lessonPlanLimit(uid));
        set(uid, "lastLessonPlanResetDate", new Date(System.currentTimeMillis() - 6 * DAY));
        assertEquals("false 5/5", lessonPlanLimit(uid));
        set(uid, "lastLessonPlanResetDate", new Date(System.currentTimeMillis() - 8 * DAY));
        assertEquals("true 0/5", lessonPlanLimit(uid));
        assertEquals(0L, StandInStore.read("users/" + uid).get("lessonPlanGenerationCount"));
        // A uid with no user document goes to onFailure instead of onSuccess.
        assertEquals("User not found", lessonPlanLimit("u-nobody"));
    }

    @Test
    public void adsTakeTheNoAdPathAndAnalyticsEventsAreLogged() {
        AdsManager ads = new AdsManager(activity);
        FrameLayout slot = new FrameLayout(activity);
        // Slot 3 gets an AdView as its first child. Slot 8 in the next step gets no child at all.
        ads.loadBanner(slot, 3);
        assertTrue(slot.getChildAt(0) instanceof AdView);
        FrameLayout bad = new FrameLayout(activity);
        ads.loadBanner(bad, 8);
        assertEquals(0, bad.getChildCount());
        int[] closed = new int[1];
        ads.loadInterstitial(activity);
        AppHost.waitFor(() -> true);
        // Both show methods run their after-ad action at once, so the counter ends at 2.
        ads.showInterstitial(activity, () -> closed[0]++);
        ads.showInterstitial2(activity, () -> closed[0]++);
        assertEquals(2, closed[0]); // no ad is ever ready: the action after the ad runs at once

        new AnalyticsManager(activity).logResourceView("19", "Biology Paper 2", "PAST_PAPER", "Biology");
        // Robolectric's ShadowLog captures the analytics log line. The expected text lists the
        // event parameters in the order shown.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals(
                "logEvent select_content {content_type=PAST_PAPER, item_id=19, item_name=Biology Paper 2, subject=Biology}")));
    }
}
