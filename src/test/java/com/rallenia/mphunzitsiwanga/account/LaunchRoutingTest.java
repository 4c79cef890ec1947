/*
 * These tests check where the launcher entry sends the user: maintenance or forced-update screens
 * driven by remote-config switches, home for a valid or silently refreshed session, and welcome
 * for a revoked one. launchApp() starts MainActivity with a launcher intent and returns the
 * activity it starts next. It also asserts that MainActivity finishes after routing. tearDown
 * clears the two switches so that one test's settings cannot reach the next.
 */
package com.rallenia.mphunzitsiwanga.account;

import static com.rallenia.mphunzitsiwanga.account.Account.assertOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.MaintenanceActivity;
import com.rallenia.mphunzitsiwanga.Activities.UpdateRequiredActivity;
import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;

import org.junit.After;
import org.junit.Test;

public class LaunchRoutingTest extends AppTest {

    @After
    public void tearDown() {
        // Tests set these system properties to stand for remote-config values. Leaving them set
        // would block the app in later tests.
        System.clearProperty("remoteconfig.is_maintenance_mode");
        System.clearProperty("remoteconfig.min_supported_version_code");
    }

    private static Activity launchApp() {
        Activity main = AppHost.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity next = AppHost.next();
        assertTrue(main.isFinishing());
        return next;
    }

    @Test
    public void remoteSwitchesBlockTheAppForMaintenanceOrAnUpdate() throws Exception {
        System.setProperty("remoteconfig.is_maintenance_mode", "true");
        Activity maintenance = launchApp();
        assertOn(MaintenanceActivity.class, maintenance);
        // Pressing back does not close the maintenance screen, so the user cannot get past it.
        maintenance.onBackPressed();
        assertTrue(!maintenance.isFinishing());

        System.clearProperty("remoteconfig.is_maintenance_mode");
        System.setProperty("remoteconfig.min_supported_version_code", "2"); // the app is versionCode 1
        Activity update = launchApp();
        assertOn(UpdateRequiredActivity.class, update);
        update.findViewById(R.id.btn_update_now).performClick();
        // Waits up to 1000 ms for the browser intent that the update button starts.
        Intent browser = AppHost.startedWithin(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app-update.example/", browser.getDataString());
    }

    @Test
    public void aValidSessionGoesHomeAndResetsTheWeeklyViews() {
        // Zero views left and a last reset eight days ago are past a weekly window, so the reset
        // should run on launch.
        String uid = AppHost.signIn("u-launch", "fullName", "Thoko Phiri", "isSubscribed", false,
                "weeklyViewsRemaining", 0, "lastViewResetTimestamp", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).getUid();
        Activity main = AppHost.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("NAVIGATE_TO_FRAGMENT", "RESOURCES"));
        HomeActivity home = Account.nextIsHome();
        assertTrue(main.isFinishing());
        assertEquals("RESOURCES", home.getIntent().getStringExtra("NAVIGATE_TO_FRAGMENT"));
        // The reset writes 3 weekly views back to the user document asynchronously.
        AppHost.waitFor(() -> Long.valueOf(3).equals(StandInStore.read("users/" + uid).get("weeklyViewsRemaining")));
    }

    @Test
    public void anExpiredSessionIsRefreshedSilentlyOrSendsTheTeacherToWelcome() {
        Activity first = Account.signInThroughOtp("0881234567", "265881234567"); // no profile yet
        first.finish();
        SessionManager session = new SessionManager(Account.app());
        String uid = session.getUserId();
        String oldToken = session.getToken();
        // a month later: the session has expired
        Account.app().getSharedPreferences("nzeru_session", Context.MODE_PRIVATE).edit()
                .putLong("expires_at", System.currentTimeMillis() - 1000).commit();
        Activity home = launchApp();
        assertOn(HomeActivity.class, home);
        assertEquals(uid, session.getUserId());
        // The refresh keeps the same user id but issues a new token, and the session is no longer
        // expired.
        assertNotEquals(oldToken, session.getToken());
        assertTrue(!session.isSessionExpired());
        home.finish();
        AppHost.startedWithin(0); // Home's permission request

        // a token the server no longer knows
        session.saveSession("revoked-token", uid, System.currentTimeMillis() - 1000);
        assertOn(WelcomeActivity.class, launchApp());
        // A failed refresh clears the local token and removes the user's session records, then
        // routes to welcome.
        assertNull(session.getToken());
        AppHost.waitFor(() -> StandInStore.findIds("sessions", "userId", uid).isEmpty());
    }
}
