/*
 * Drives the resource purchase screen through Robolectric, from the intents other screens send to
 * what ends up in preferences, the session and the store. Each charge test signs a user in, types
 * a phone number and taps buy. The buy helper returns only once a "CHG-" reference sits under
 * pending_dl_tx_ref in payment_prefs, and later asserts use that key to tell a pending charge from
 * a settled or dropped one. BillingStandIn.payAll decides whether charges come back paid. The
 * tests cover a signed-out launch, a pending charge across reopening, a paid charge, a paid answer
 * that arrives late, tier pricing with free and owned downloads, and the push forwarder.
 */
package com.rallenia.mphunzitsiwanga.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.DownloadPurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.PurchaseActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.standin.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DownloadPurchaseTest extends AppTest {

    /** What PreviewActivity sends for a curriculum resource it priced. */
    private static Intent curriculum(int id, String title, double price) {
        // Builds a priced curriculum intent. The id gets an "api_" prefix, so curriculum(2, ...)
        // targets "api_2". The price travels as a double under OVERRIDE_PRICE and is shown as it
        // is, so 1500 reads "MWK 1,500".
        return new Intent(Accounts.app(), DownloadPurchaseActivity.class)
                .putExtra("RESOURCE_ID", "api_" + id).putExtra("RESOURCE_TITLE", title)
                .putExtra("RESOURCE_FILENAME", "paper.pdf").putExtra("OVERRIDE_PRICE", price);
    }

    private static String text(DownloadPurchaseActivity a, int id) {
        // Reads a text view's current text as a String, so asserts compare against formatted text
        // such as "MWK 1,500".
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void buy(DownloadPurchaseActivity a, String phone) {
        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText(phone);
        a.findViewById(R.id.button_purchase_download).performClick();
        // Blocks until the charge reference is stored, so callers can destroy the screen or poll
        // for the outcome knowing a charge exists. The default value lets the check run before the
        // key is written.
        AppHost.waitFor(() -> Accounts.prefs("payment_prefs").getString("pending_dl_tx_ref", "").startsWith("CHG-"));
    }

    @Test
    public void signedOutVisitorLeavesAtOnce() {
        // No one is signed in, so the screen finishes during launch and gives the reason in a
        // toast.
        DownloadPurchaseActivity a = AppHost.launch(DownloadPurchaseActivity.class, curriculum(2, "MSCE Biology Paper 2 2026", 1500));
        assertTrue(a.isFinishing());
        assertEquals("Authentication error. Please log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseStaysPendingAndResumesOnlyForTheSameResource() throws Exception {
        AppHost.signIn("u-buy", Accounts.registered("Grace Phiri"));
        ActivityController<DownloadPurchaseActivity> first =
                Robolectric.buildActivity(DownloadPurchaseActivity.class, curriculum(2, "MSCE Biology Paper 2 2026", 1500)).setup();
        DownloadPurchaseActivity a = first.get();
        assertEquals("MSCE Biology Paper 2 2026", text(a, R.id.text_resource_title));
        // 1500 is shown with a grouping comma after the MWK prefix.
        assertEquals("MWK 1,500", text(a, R.id.text_download_price));
        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText("0881234567");
        // Typing a number that starts with 08 is enough for the detected network to appear, before
        // any tap.
        assertEquals("TNM Mpamba", text(a, R.id.text_detected_network));
        // Advances the main looper one second before the tap, as the subscription test does for
        // the hint and radio animations.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        buy(a, "0881234567");
        assertEquals("Awaiting Payment", Accounts.alertTitle());
        // Keeps the awaiting dialog so it can still be checked after its screen is destroyed.
        Dialog awaiting = ShadowDialog.getLatestDialog();
        first.pause().stop().destroy();
        assertFalse(awaiting.isShowing()); // leaving the screen stops its checks

        // reopened for the same resource: the same charge is checked until the time runs out
        DownloadPurchaseActivity again = AppHost.launch(DownloadPurchaseActivity.class, curriculum(2, "MSCE Biology Paper 2 2026", 1500));
        assertEquals("Awaiting Payment", Accounts.alertTitle());
        // The unpaid charge is rechecked until its waiting time ends and the alert turns to
        // "Verification Pending". Even then the resource is not marked bought, and the reference
        // stays stored so a later visit can check it again.
        Accounts.pollUntil(() -> "Verification Pending".equals(Accounts.alertTitle()), 16);
        assertFalse(new SessionManager(again).isResourcePurchased("api_2"));
        assertTrue(Accounts.prefs("payment_prefs").contains("pending_dl_tx_ref"));

        // opened for another resource: the stale check is dropped without a word
        Accounts.pressAlert(R.id.button_positive);
        AppHost.launch(DownloadPurchaseActivity.class, curriculum(5, "MSCE Biology Paper 2 2025", 1500));
        assertFalse(Accounts.prefs("payment_prefs").contains("pending_dl_tx_ref"));
    }

    @Test
    public void paidPurchaseIsKeptAndTheDownloadStarts() {
        AppHost.signIn("u-paid", Accounts.registered("Grace Phiri"));
        BillingStandIn.payAll = true; // the teacher approves the prompt on the phone
        DownloadPurchaseActivity a = AppHost.launch(DownloadPurchaseActivity.class, curriculum(2, "MSCE Biology Paper 2 2026", 1500));
        buy(a, "0991234567");
        // Accepts either sign of success, because the screen may already be closing by the time
        // the toast is looked for.
        Accounts.pollUntil(() -> a.isFinishing() || ShadowToast.showedToast("Purchase successful! Initiating download..."), 2);
        // A paid charge marks "api_2" as bought in the session and clears the pending reference.
        assertTrue(new SessionManager(a).isResourcePurchased("api_2"));
        assertFalse(Accounts.prefs("payment_prefs").contains("pending_dl_tx_ref"));
        AppHost.waitFor(() -> ShadowToast.showedToast("Download started..."));
        // Once the download has started, the screen closes after the looper moves two seconds on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPaidAnswerThatArrivesAfterTheScreenClosedIsLeftToTheReopenedScreen() {
        AppHost.signIn("u-left", Accounts.registered("Grace Phiri"));
        BillingStandIn.payAll = true;
        ActivityController<DownloadPurchaseActivity> c =
                Robolectric.buildActivity(DownloadPurchaseActivity.class, curriculum(2, "MSCE Biology Paper 2 2026", 1500)).setup();
        buy(c.get(), "0991234567");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the first check goes out
        c.pause().stop().destroy();
        // The store record is keyed by the user id and the bare resource id, "u-left_2", without
        // the "api_" prefix.
        AppHost.waitFor(() -> StandInStore.read("userResourceAccess/u-left_2") != null); // and is answered paid
        // Leaves a short window for any screen start before asserting that nothing reacted to the
        // answer.
        AppHost.startedWithin(300);
        // With the screen destroyed, the paid answer reaches only the store. There is no toast and
        // no local purchase, and the kept reference leaves the local bookkeeping to the next
        // launch.
        assertFalse(ShadowToast.showedToast("Purchase successful! Initiating download..."));
        assertFalse(new SessionManager(Accounts.app()).isResourcePurchased("api_2"));
        assertTrue(Accounts.prefs("payment_prefs").contains("pending_dl_tx_ref"));
    }

    @Test
    public void priceFollowsTheTierAndOwnedOrNearlyFreeResourcesDownload() {
        AppHost.signIn("u-sub", Accounts.registered("Grace Phiri"));
        // The subscription is recorded in the store and then in the local session, so the pro tier
        // is known wherever the screen reads it.
        Accounts.subscribed("u-sub", "termly_subscription", "pro", 30);
        new SessionManager(Accounts.app()).setSubscriptionTier("pro");
        // resources as Firestore keeps them, under the curriculum's ids, which DownloadHelper asks the API for
        Map<String, Object> res = new HashMap<>();
        res.put("resourceId", "4");
        res.put("title", "Genetics Notes");
        res.put("fileName", "genetics.pdf");
        res.put("authorId", "u-author");
        res.put("forSale", true);
        res.put("price", 1000);
        StandInStore.write("resources/4", res, false);
        // Resource 5 reuses the same map with only its id, title and price changed, so both
        // resources are for sale with the same file and author.
        res.put("resourceId", "5");
        res.put("title", "Cell Notes");
        res.put("price", 60);
        StandInStore.write("resources/5", res, false);

        // This intent has no OVERRIDE_PRICE and no "api_" prefix, so the price must come from the
        // stored resource. That is why the asserts below wait for it.
        Intent intent = new Intent(Accounts.app(), DownloadPurchaseActivity.class).putExtra("RESOURCE_ID", "4")
                .putExtra("RESOURCE_TITLE", "Genetics Notes");
        DownloadPurchaseActivity gen = AppHost.launch(DownloadPurchaseActivity.class, intent);
        // Worked example: 1000 less the pro tier's 20% is 800. It is shown as the price, next to
        // the 1,000 original and a 200 discount chip.
        AppHost.waitFor(() -> text(gen, R.id.text_download_price).equals("MWK 800") && gen.findViewById(R.id.layout_discount).getVisibility() == View.VISIBLE);
        assertEquals("MWK 1,000", text(gen, R.id.text_original_price));
        assertEquals("- MWK 200 (20%)", text(gen, R.id.chip_subscriber_discount));

        // 60 less 20% is under the 50 kwacha minimum: free to a subscriber
        DownloadPurchaseActivity cell = AppHost.launch(DownloadPurchaseActivity.class,
                new Intent(intent).putExtra("RESOURCE_ID", "5").putExtra("RESOURCE_TITLE", "Cell Notes"));
        // 60 less 20% is 48, so the buy path is replaced by the free download button labelled
        // "Download Now".
        AppHost.waitFor(() -> cell.findViewById(R.id.button_download_free).getVisibility() == View.VISIBLE);
        assertEquals("Download Now", text(cell, R.id.button_download_free));
        assertEquals("FREE", text(cell, R.id.text_download_price));

        // bought before: downloaded again without paying
        new SessionManager(Accounts.app()).savePurchasedResource("4");
        DownloadPurchaseActivity owned = AppHost.launch(DownloadPurchaseActivity.class, intent);
        AppHost.waitFor(() -> owned.findViewById(R.id.button_download_free).getVisibility() == View.VISIBLE);
        assertEquals("Download Again", text(owned, R.id.button_download_free));
        assertEquals(View.GONE, owned.findViewById(R.id.button_purchase_download).getVisibility());
        // The tap closes the screen and hands the download on. The single DownloadManager request
        // shows the file was queued.
        owned.findViewById(R.id.button_download_free).performClick();
        assertTrue(ShadowToast.showedToast("Requesting secure download..."));
        assertTrue(owned.isFinishing());
        assertEquals("Verifying access...", ShadowToast.getTextOfLatestToast()); // DownloadHelper has it
        DownloadManager dm = (DownloadManager) Accounts.app().getSystemService(Context.DOWNLOAD_SERVICE);
        AppHost.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
    }

    @Test
    public void purchaseNotificationForwardsToTheBuyScreen() {
        // A purchase push carries its price as RESOURCE_PRICE, along with a file URL, and the
        // forwarder is launched while signed out.
        Intent push = new Intent(Accounts.app(), PurchaseActivity.class).putExtra("RESOURCE_ID", "api_19")
                .putExtra("RESOURCE_TITLE", "Senior Secondary Biology Book 3").putExtra("RESOURCE_PRICE", 5000.0)
                .putExtra("RESOURCE_FILENAME", "book3.pdf").putExtra("RESOURCE_URL", "https://files.example/book3.pdf");
        PurchaseActivity pa = AppHost.launch(PurchaseActivity.class, push);
        // The forwarder finishes and starts the buy screen with the price moved to OVERRIDE_PRICE,
        // so the forwarded intent has no RESOURCE_PRICE.
        assertTrue(pa.isFinishing());
        Intent out = AppHost.startedWithin(1000);
        assertEquals(DownloadPurchaseActivity.class.getName(), out.getComponent().getClassName());
        assertEquals("api_19", out.getStringExtra("RESOURCE_ID"));
        assertEquals("book3.pdf", out.getStringExtra("RESOURCE_FILENAME"));
        assertEquals(5000.0, out.getDoubleExtra("OVERRIDE_PRICE", 0), 0);
        assertNull(out.getStringExtra("RESOURCE_PRICE"));

        // Signing in only now shows the forwarded intent works on its own once a user exists, with
        // 5000 shown as "MWK 5,000".
        AppHost.signIn("u-push", Accounts.registered("Grace Phiri"));
        DownloadPurchaseActivity buy = (DownloadPurchaseActivity) AppHost.start(out);
        assertEquals("MWK 5,000", text(buy, R.id.text_download_price));
    }
}
