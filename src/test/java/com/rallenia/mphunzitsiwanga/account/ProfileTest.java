/*
 * These tests open HomeActivity's profile tab and check what it shows for a subscribed and an
 * expired account, along with its referral, notification, support, log-out and delete actions.
 * openProfile() launches Home, consumes the notification permission request, switches to the
 * profile tab and waits until the subscription badge has text. That badge text is the sign that
 * the account has loaded. Actions that start other activities are read with started(), and
 * confirmation dialogs are accepted with confirm(). setUp reuses HomeTest's topic-store reset, so
 * the notification switch test sees only its own queue entries.
 */
package com.rallenia.mphunzitsiwanga.account;

import static com.rallenia.mphunzitsiwanga.account.Account.assertOn;
import static com.rallenia.mphunzitsiwanga.account.Account.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkRequest;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileTest extends AppTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        HomeTest.forgetTopicStore();
    }

    /** Home, then its Profile tab once the profile has loaded. */
    private View openProfile() {
        home = AppHost.launch(HomeActivity.class, new Intent(Account.app(), HomeActivity.class));
        AppHost.startedWithin(0); // the notification permission request
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_profile);
        View profile = home.getSupportFragmentManager().findFragmentByTag("PROFILE").requireView();
        // An empty badge means the profile has not loaded yet. Waiting on it keeps the later text
        // checks from reading placeholders.
        AppHost.waitFor(() -> profile.isShown() && !text(profile, R.id.text_subscription_badge).isEmpty());
        return profile;
    }

    private static Intent started() {
        // Waits up to 1000 ms for the next activity the app starts.
        return AppHost.startedWithin(1000);
    }

    private static void confirm() {
        // Takes the most recent dialog, checks that it is open and presses its positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_positive).performClick();
    }

    @Test
    public void headerSubscriptionCardStatsAndVersionShowTheAccount() throws Exception {
        // The end date is ten days plus one hour away. The extra hour keeps a whole-day count at
        // 10 even after the test has used some time.
        AppHost.signIn("u-profile", "fullName", "Chikondi Banda", "createdAt", new Date(1741600000000L),
                "isSubscribed", true, "subscriptionEndDate", new Date(System.currentTimeMillis() + 10 * DAY + 3600_000L),
                "subscriptionTier", "pro");
        SessionManager session = new SessionManager(Account.app());
        // Two saved purchases give the purchased stat "2" and the text "2 resources purchased".
        session.savePurchasedResource("r1");
        session.savePurchasedResource("r2");
        // A fresh ID token lets the test add one bookmark through CurriculumClient. The profile's
        // bookmark stat then shows "1".
        Task<GetTokenResult> token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(true);
        AppHost.waitFor(token::isComplete);
        CurriculumClient.setFirebaseToken(token.getResult().getToken());
        assertTrue(CurriculumClient.getClient().addBookmark(new BookmarkRequest(2)).execute().isSuccessful());

        View p = openProfile();
        // The bookmark count loads separately from the rest of the profile, so it gets its own
        // wait.
        AppHost.waitFor(() -> text(p, R.id.stat_profile_bookmarks).equals("1"));
        assertEquals("Chikondi Banda", text(p, R.id.text_profile_name));
        // A two-word name gives two initials. The one-word name in the next test gives one.
        assertEquals("CB", text(p, R.id.text_avatar_initials));
        assertEquals("No email set", text(p, R.id.text_profile_email));
        // The month name depends on the default locale, so the expected text is built with the
        // same pattern.
        assertEquals("Member since " + new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(1741600000000L)),
                text(p, R.id.text_member_since));
        assertEquals("Pro", text(p, R.id.text_subscription_badge));
        // Expects a three-letter month, a two-digit day, a four-digit year and the days-left count
        // in brackets.
        assertTrue(text(p, R.id.text_subscription_details).matches("Expires \\w{3} \\d{2}, \\d{4} \\(10 days left\\)"));
        assertEquals("Manage Subscription", text(p, R.id.button_manage_subscription));
        assertEquals("pro", session.getSubscriptionTier());
        assertEquals("2", text(p, R.id.stat_purchased));
        assertEquals("2 resources purchased", text(p, R.id.text_no_purchases));
        assertEquals("1", text(p, R.id.stat_days_active));
        assertEquals("v1.0 (1)", text(p, R.id.text_app_version));

        // Manage Subscription opens SubscriptionActivity. The bookmarks card instead switches Home
        // to the resources tab.
        p.findViewById(R.id.button_manage_subscription).performClick();
        assertEquals(SubscriptionActivity.class.getName(), started().getComponent().getClassName());
        p.findViewById(R.id.card_my_bookmarks).performClick();
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("RESOURCES").isVisible());
        assertEquals(R.id.nav_resources, ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void anExpiredPlanShowsFreeAndTheReferralSwitchAndSupportActionsWork() {
        // The account is still marked subscribed, but its end date, given in milliseconds, was
        // yesterday. The profile shows the free plan and stores the tier "none".
        String uid = AppHost.signIn("u-free", "fullName", "Thoko", "isSubscribed", true,
                "subscriptionEndDate", System.currentTimeMillis() - DAY).getUid();
        View p = openProfile();
        assertEquals("Free", text(p, R.id.text_subscription_badge));
        assertEquals("Upgrade for full access", text(p, R.id.text_subscription_details));
        assertEquals("Upgrade to Premium", text(p, R.id.button_manage_subscription));
        assertEquals("T", text(p, R.id.text_avatar_initials));
        assertEquals("none", new SessionManager(Account.app()).getSubscriptionTier());

        // no code yet: one is made, saved and shared
        p.findViewById(R.id.action_share_referral).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String code = (String) StandInStore.read("users/" + uid).get("referralCode");
        // The new code is eight characters drawn from A–Z and 2–9, and it is saved to the user
        // document.
        assertTrue(code.matches("[A-Z2-9]{8}"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Use my code " + code + " on signup"));

        // Waits for the subscribe queued at launch before toggling, so that the unsubscribe is
        // appended after it.
        AppHost.waitFor(() -> HomeTest.topicQueue().equals("S!new_resources,"));
        p.findViewById(R.id.switch_notifications).performClick();
        assertEquals("Notifications disabled", ShadowToast.getTextOfLatestToast());
        // The switch stores false under notifications_enabled, the same key HomeActivity reads at
        // launch.
        assertFalse(Account.app().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("notifications_enabled", true));
        AppHost.waitFor(() -> HomeTest.topicQueue().equals("S!new_resources,U!new_resources,"));

        p.findViewById(R.id.action_whatsapp).performClick();
        assertEquals("https://chat.whatsapp.com/INVITE_CODE_PLACEHOLDER", started().getDataString());
        p.findViewById(R.id.action_call).performClick();
        assertEquals("tel:+265000000000", started().getDataString());
        p.findViewById(R.id.action_faq).performClick();
        assertEquals("https://www.learning-app.example", started().getDataString());
        // mails and subjects are matched by index, so the two arrays must keep the same length and
        // order.
        int[] mails = {R.id.action_email, R.id.button_report_bug, R.id.button_suggest_feature};
        String[] subjects = {"Support Request", "Bug Report", "Feature Suggestion"};
        for (int i = 0; i < mails.length; i++) {
            p.findViewById(mails[i]).performClick();
            Intent mail = started();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:", mail.getDataString());
            // Each email action addresses the support address, with its own subject.
            assertArrayEquals(new String[]{"support@learning-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(subjects[i], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void logOutAfterConfirmingReturnsToWelcome() throws Exception {
        AppHost.signIn("u-out", "fullName", "Thoko");
        View p = openProfile();
        p.findViewById(R.id.action_logout).performClick();
        confirm();
        // Log-out routes through MainActivity, which sends a user with no session to Welcome.
        assertOn(MainActivity.class, AppHost.next());
        assertOn(WelcomeActivity.class, AppHost.next());
        assertNull(new SessionManager(Account.app()).getToken());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(home.isFinishing());
    }

    @Test
    public void deleteAccountAfterConfirmingRemovesTheProfileAndReturnsToWelcome() {
        String uid = AppHost.signIn("u-gone", "fullName", "Thoko").getUid();
        View p = openProfile();
        p.findViewById(R.id.action_delete_account).performClick();
        confirm();
        assertOn(MainActivity.class, AppHost.next());
        // The success toast is shown before MainActivity routes on to Welcome.
        assertEquals("Account deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertOn(WelcomeActivity.class, AppHost.next());
        // Deleting the account removes the user document, the Firebase user and the local token.
        assertNull(StandInStore.read("users/" + uid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(new SessionManager(Account.app()).getToken());
    }
}
