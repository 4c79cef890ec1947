/*
 * These tests cover HomeActivity's three-tab bottom navigation and the notification topic
 * subscription it sets up. setUp clears the messaging library's cached topic store before signing
 * in, so each test's app starts with an empty queue. forgetTopicStore and topicQueue are
 * package-level helpers that ProfileTest reuses. topicQueue reads the pending subscribe ("S!") and
 * unsubscribe ("U!") entries, which the tests wait on.
 */
package com.rallenia.mphunzitsiwanga.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

public class HomeTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // This must run before sign-in, so that the app set up by signIn builds a fresh topic
        // store and does not reuse one from an earlier test.
        forgetTopicStore();
        AppHost.signIn("u-home", "fullName", "Thoko Phiri");
    }

    /**
     * firebase-messaging keeps the topic operations it has still to send to the server (none reach
     * it here) in its preferences, through a store it caches for the process: forget the cache, so
     * that this test's app gets its own.
     */
    static void forgetTopicStore() throws Exception {
        // TopicsStore and clearCaches are not public, so they are reached by reflection.
        // invoke(null) calls the method statically. If the library renames either of them, setUp
        // throws.
        Method clear = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches");
        clear.setAccessible(true);
        clear.invoke(null);
    }

    static String topicQueue() {
        // The queue string is read straight from the messaging library's preferences. It is ""
        // when nothing is queued.
        return Account.app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }

    @Test
    public void threeTabsSwitchAndEachKeepsItsState() {
        // All three tab fragments exist as soon as the activity starts, each under its own tag,
        // and only the dashboard is visible at first.
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent(Account.app(), HomeActivity.class));
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment dashboard = fm.findFragmentByTag("DASHBOARD");
        Fragment resources = fm.findFragmentByTag("RESOURCES");
        Fragment profile = fm.findFragmentByTag("PROFILE");
        assertTrue(dashboard.isVisible());
        assertTrue(resources.isHidden() && profile.isHidden());
        // The view is kept to show that switching tabs hides and shows fragments instead of
        // rebuilding them. assertSame then proves the same view and fragment came back.
        View resourcesView = resources.getView();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);

        nav.setSelectedItemId(R.id.nav_resources);
        AppHost.waitFor(() -> resources.isVisible() && dashboard.isHidden());
        nav.setSelectedItemId(R.id.nav_profile);
        AppHost.waitFor(() -> profile.isVisible() && resources.isHidden());
        nav.setSelectedItemId(R.id.nav_resources);
        AppHost.waitFor(resources::isVisible);
        assertSame(resourcesView, resources.getView());
        assertSame(resources, fm.findFragmentByTag("RESOURCES"));
        // Three fragments after several switches means no tab was added twice.
        assertEquals(3, fm.getFragments().size());
        // Notifications are on by default, so Home queues one subscribe to new_resources.
        AppHost.waitFor(() -> topicQueue().equals("S!new_resources,"));
    }

    @Test
    public void aNotificationOpensResourcesAndTheSwitchOffUnsubscribes() {
        // commit() writes synchronously, so the setting is in place before the activity reads it
        // on launch.
        Account.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("notifications_enabled", false).commit();
        HomeActivity home = AppHost.launch(HomeActivity.class,
                new Intent(Account.app(), HomeActivity.class).putExtra("NAVIGATE_TO_FRAGMENT", "RESOURCES"));
        FragmentManager fm = home.getSupportFragmentManager();
        AppHost.waitFor(() -> fm.findFragmentByTag("RESOURCES").isVisible());
        assertFalse(fm.findFragmentByTag("DASHBOARD").isVisible());
        assertEquals(R.id.nav_resources, ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // With notifications switched off, Home queues an unsubscribe instead of a subscribe.
        AppHost.waitFor(() -> topicQueue().equals("U!new_resources,"));
    }
}
