/*
 * Tests the home dashboard for a registered teacher, a subscriber, a guest and a referral share.
 * Most tests sign a user in through AppHost with the record from Accounts.registered, and some
 * first add bookmarks through the curriculum client. Each then opens HomeActivity and waits for
 * the name, events or bookmarks to load before asserting. After a tap, AppHost.startedWithin reads
 * the intent that was started. Queued started activities are cleared first, because the
 * notification permission request is queued ahead of them. Taps that stay inside the app switch
 * the bottom navigation to the resources tab and set its type filter.
 */
package com.rallenia.mphunzitsiwanga.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.StandInStore;
import com.google.android.gms.tasks.Task;
import com.rallenia.mphunzitsiwanga.Activities.AILessonPlanGeneratorActivity;
import com.rallenia.mphunzitsiwanga.Activities.AISchemeGeneratorActivity;
import com.rallenia.mphunzitsiwanga.Activities.DeconstructionActivity;
import com.rallenia.mphunzitsiwanga.Activities.EventDetailActivity;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.SmartQuizGenActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.Activities.SyllabusSearchActivity;
import com.rallenia.mphunzitsiwanga.Activities.UploadResourceActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkRequest;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DashboardTest extends AppTest {

    @Before
    public void setUp() {
        // the app's process starts at MainActivity, which initialises Firebase before HomeActivity opens
        FirebaseApp.initializeApp(Accounts.app());
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Adds a bookmark through the same client the dashboard reads from. A fresh ID token from the
     * signed-in user is set on CurriculumClient, and then the call runs synchronously with
     * execute.
     */
    private static void bookmark(int resourceId) throws Exception {
        Task<GetTokenResult> t = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true);
        AppHost.waitFor(t::isComplete);
        CurriculumClient.setFirebaseToken(t.getResult().getToken());
        assertTrue(CurriculumClient.getClient().addBookmark(new BookmarkRequest(resourceId)).execute().isSuccessful());
    }

    @Test
    public void dashboardGreetsTheTeacherAndLeadsToEachScreen() throws Exception {
        AppHost.signIn("u-dash", Accounts.registered("Chikondi Banda"));
        bookmark(2);
        bookmark(19);
        HomeActivity home = AppHost.launch(HomeActivity.class, null);
        RecyclerView bookmarks = home.findViewById(R.id.recycler_bookmarks);
        // All three conditions are awaited together because the name, events and bookmarks load
        // separately. The two bookmarks expected are the two added above.
        AppHost.waitFor(() -> text(home, R.id.text_dashboard_username).equals("Chikondi Banda")
                && text(home, R.id.text_event_primary).equals("JCE Examinations")
                && bookmarks.getAdapter().getItemCount() == 2);

        // The greeting switches before hour 12 and before hour 17, and evening covers the rest;
        // for example, hour 16 gives Good afternoon.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour < 12 ? "Good morning" : hour < 17 ? "Good afternoon" : "Good evening", text(home, R.id.text_greeting));
        // The teacher has no subscription, so the subscription card offers an upgrade.
        assertEquals("Upgrade to Premium", text(home, R.id.text_subscribe_title));
        assertEquals("PSLCE Examinations", text(home, R.id.text_event_secondary));
        assertEquals("PSLCE • Exam", text(home, R.id.text_event_secondary_meta));
        // the start date, parsed from the server's ISO date and shown as a day
        assertTrue(text(home, R.id.text_event_primary_meta).matches("\\w{3}, \\d{2} \\w{3} \\d{4}"));
        // no ad loads: the banner slot holds an empty ad view
        FrameLayout ad = home.findViewById(R.id.adContainerBanner2);
        assertTrue(ad.getChildAt(0) instanceof AdView && ((AdView) ad.getChildAt(0)).getChildCount() == 0);
        String shown = AppHost.visibleText(home);
        // visibleText gathers the bound bookmark rows, whose title line and "level • subject" line
        // are checked.
        assertTrue(shown, shown.contains("MSCE Biology Paper 2 2026") && shown.contains("MSCE • Biology"));

        shadowOf(Accounts.app()).clearNextStartedActivities(); // the notification permission request
        home.findViewById(R.id.card_events).performClick();
        // The event card opens the primary event and passes its id, title and level as extras.
        Intent event = AppHost.startedWithin(2000);
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(1, event.getIntExtra("event_id", -1));
        assertEquals("JCE Examinations", event.getStringExtra("event_title"));
        assertEquals("JCE", event.getStringExtra("event_level"));

        home.findViewById(R.id.action_subscribe).performClick();
        assertEquals(SubscriptionActivity.class.getName(), AppHost.startedWithin(2000).getComponent().getClassName());

        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        // The marking-schemes card stays in HomeActivity: it selects the resources tab and presets
        // that tab's type filter.
        home.findViewById(R.id.card_marking_schemes).performClick();
        AppHost.waitFor(() -> nav.getSelectedItemId() == R.id.nav_resources);
        assertEquals("Type: Marking Scheme", text(home, R.id.chip_filter_type));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("RESOURCES").isVisible());

        nav.setSelectedItemId(R.id.nav_dashboard);
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("DASHBOARD").isVisible());
        // Tapping a bookmark row also switches to the resources tab.
        bookmarks.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.waitFor(() -> nav.getSelectedItemId() == R.id.nav_resources);

        nav.setSelectedItemId(R.id.nav_dashboard);
        home.findViewById(R.id.btn_see_all_bookmarks).performClick();
        AppHost.waitFor(() -> nav.getSelectedItemId() == R.id.nav_resources);
        // See all leaves the filter at All, unlike the marking-schemes card.
        assertEquals("Type: All", text(home, R.id.chip_filter_type));
    }

    @Test
    public void toolCardsAndUploadButtonOpenTheirScreens() {
        AppHost.signIn("u-tools", Accounts.registered("Chisomo Mwale"));
        // Starts from the launcher intent so that MainActivity runs its start-up and hands over to
        // HomeActivity, which AppHost.next returns.
        AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        HomeActivity home = (HomeActivity) AppHost.next();
        shadowOf(Accounts.app()).clearNextStartedActivities(); // the notification permission request
        int[] taps = {R.id.card_lesson_plan, R.id.card_scheme_of_work, R.id.card_assessment,
                R.id.card_deconstruct_question, R.id.card_syllabus_search, R.id.button_upload_resource};
        Class<?>[] screens = {AILessonPlanGeneratorActivity.class, AISchemeGeneratorActivity.class, SmartQuizGenActivity.class,
                DeconstructionActivity.class, SyllabusSearchActivity.class, UploadResourceActivity.class};
        // taps and screens are paired by index, and each click must start its matching screen
        // within 2 s.
        for (int i = 0; i < taps.length; i++) {
            home.findViewById(taps[i]).performClick();
            assertEquals(screens[i].getName(), AppHost.startedWithin(2000).getComponent().getClassName());
        }
    }

    @Test
    public void activeSubscriptionShowsTierAndExpiry() {
        AppHost.signIn("u-pro", Accounts.registered("Grace Phiri"));
        // Twenty days and an hour remain, and the expected expiry below is computed from the same
        // offset.
        Accounts.subscribed("u-pro", "termly_subscription", "pro", 20);
        HomeActivity home = AppHost.launch(HomeActivity.class, null);
        AppHost.waitFor(() -> text(home, R.id.text_subscribe_title).equals("Pro Active"));
        // The expected text uses the MMM dd, yyyy pattern in the default locale.
        String expiry = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 20 * Accounts.DAY + 3600_000L));
        assertEquals("Expires on: " + expiry, text(home, R.id.text_subscribe_subtitle));
    }

    @Test
    public void signedOutVisitorSeesGuestDashboard() {
        // With no sign-in, the name falls back to Teacher and the bookmarks section is hidden,
        // while events still load.
        HomeActivity home = AppHost.launch(HomeActivity.class, null);
        AppHost.waitFor(() -> text(home, R.id.text_event_primary).equals("JCE Examinations"));
        assertEquals("Teacher", text(home, R.id.text_dashboard_username));
        assertEquals("Upgrade to Premium", text(home, R.id.text_subscribe_title));
        assertEquals(View.GONE, home.findViewById(R.id.section_bookmarks).getVisibility());
    }

    @Test
    public void shareReferralMakesAndKeepsACode() {
        AppHost.signIn("u-ref", Accounts.registered("Mercy Tembo"));
        HomeActivity home = AppHost.launch(HomeActivity.class, null);
        AppHost.waitFor(() -> text(home, R.id.text_dashboard_username).equals("Mercy Tembo"));
        shadowOf(Accounts.app()).clearNextStartedActivities(); // the notification permission request
        home.findViewById(R.id.button_share_referral).performClick();
        Intent chooser = AppHost.startedWithin(5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The code is also written to users/u-ref, and the shared text must carry that same code.
        AppHost.waitFor(() -> StandInStore.read("users/u-ref").get("referralCode") != null);
        String code = (String) StandInStore.read("users/u-ref").get("referralCode");
        assertTrue(shared, shared.contains("Use my code " + code + " ") && shared.contains("https://app-download.example/"));
        assertFalse(code.isEmpty());

        // Left before the teacher's record is read: nothing is shared.
        ActivityController<HomeActivity> left = Robolectric.buildActivity(HomeActivity.class).setup();
        AppHost.waitFor(() -> text(left.get(), R.id.text_dashboard_username).equals("Mercy Tembo"));
        shadowOf(Accounts.app()).clearNextStartedActivities();
        left.get().findViewById(R.id.button_share_referral).performClick();
        left.pause().stop().destroy();
        assertNull(AppHost.startedWithin(500));
    }
}
