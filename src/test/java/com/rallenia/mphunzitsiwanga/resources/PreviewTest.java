/*
 * Exercises the document viewer for each kind of reader: a free document, a paid one in preview, a
 * subscriber, a user on free trials and a signed-out user. It also covers the related-resources
 * sheet, back handling and the AI chat limit. The viewer is opened either by tapping a Resources
 * row or by building the intent that a related-resource tap sends. Each test waits on the PDF page
 * count and the primary button's label, which together show which access the screen settled on.
 * Downloads are read back from the download manager's queued requests.
 */
package com.rallenia.mphunzitsiwanga.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.AILimitPaywallActivity;
import com.rallenia.mphunzitsiwanga.Activities.DownloadPurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.PreviewActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.standin.AiStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;


public class PreviewTest extends AppTest {

    /**
     * The page count tells full from preview: the full test document has 3 pages, while a preview
     * shows 1.
     */
    private static int pages(PreviewActivity a) {
        return ((PDFView) a.findViewById(R.id.pdfView)).getPageCount();
    }

    /**
     * The label changes once access is known, so tests poll it rather than read it once.
     */
    private static String button(PreviewActivity a) {
        return ((MaterialButton) a.findViewById(R.id.btn_action_primary)).getText().toString();
    }

    /** Opens a row of the Resources tab as a teacher taps it. */
    private static PreviewActivity openRow(HomeActivity home, int position) {
        // AppHost.next hands back the activity that the tap started, and the cast expects it to be
        // the viewer.
        Screens.row(home, R.id.recycler_view_resources, position).performClick();
        return (PreviewActivity) AppHost.next();
    }

    /** The screen as a related-resource tap starts it: an API resource without a file address. */
    private static PreviewActivity openById(int id, String title, double price) {
        // RESOURCE_IS_FREE is derived from the price. So openById(1, ..., 0) opens a free document
        // and openById(5, ..., 1500) a paid one.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("RESOURCE_ID", String.valueOf(id)).putExtra("RESOURCE_TITLE", title)
                .putExtra("IS_API_RESOURCE", true).putExtra("RESOURCE_PRICE", price)
                .putExtra("RESOURCE_IS_FREE", price == 0).putExtra("RESOURCE_TYPE", "past_paper")
                .putExtra("RESOURCE_LEVEL", "MSCE").putExtra("RESOURCE_SUBJECT", "Biology");
        return AppHost.launch(PreviewActivity.class, i);
    }

    @Test
    public void freeDocumentOpensInFullAndDownloadsToPublicDownloads() {
        AppHost.signIn("t-free", Teacher.registered());
        PreviewActivity preview = openRow(Screens.resourcesTab(), 0);
        // The Resources row tells the viewer its access level through the intent.
        assertEquals("full", preview.getIntent().getStringExtra("ACCESS_LEVEL"));
        AppHost.waitFor(() -> pages(preview) == 3 && "Download Document".equals(button(preview)));
        // No preview banner is shown when the whole document is open.
        assertEquals(View.GONE, preview.findViewById(R.id.card_preview_banner).getVisibility());

        preview.findViewById(R.id.btn_action_primary).performClick();
        AppHost.waitFor(() -> Screens.downloads().size() == 1);
        ShadowDownloadManager.ShadowRequest r = Screens.downloads().get(0);
        assertEquals("MSCE Biology Paper 1 2026", r.getTitle().toString());
        assertEquals("Downloading MSCE Biology Paper 1 2026.pdf", r.getDescription().toString());
        // The file lands in the public Download folder under the resource title plus ".pdf". The
        // full path is the failure message.
        assertTrue(r.getDestination().toString(), r.getDestination().getPath().endsWith("/Download/MSCE Biology Paper 1 2026.pdf"));
        // The source address carries the resource id, which is 1 for the first row.
        assertTrue(r.getUri().toString().contains("/files/resources/1/"));
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullDownloadAsksForARatingUntilTheTeacherHasRated() {
        AppHost.signIn("t-rate", Teacher.registered());
        PreviewActivity preview = openRow(Screens.resourcesTab(), 0);
        AppHost.waitFor(() -> "Download Document".equals(button(preview)));
        preview.findViewById(R.id.btn_action_primary).performClick();
        // The first full download raises the rating dialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(5);
        rating.findViewById(R.id.button_rating_submit).performClick();
        // The rating is stored under the resource's ratings with the user's id, and the second
        // download waits for that record.
        AppHost.waitFor(() -> !StandInStore.findIds("resources/1/ratings", "userId", "t-rate").isEmpty());

        preview.findViewById(R.id.btn_action_primary).performClick();
        AppHost.waitFor(() -> Screens.downloads().size() == 2);
        // The latest dialog is still the rating one. So no new rating prompt followed the second
        // download, even though that download was still queued.
        assertSame(rating, ShadowDialog.getLatestDialog());
    }

    @Test
    public void paidDocumentPreviewsFirstPageAndBuyOpensPurchase() {
        AppHost.signIn("t-preview", Teacher.registered());
        PreviewActivity preview = openRow(Screens.resourcesTab(), 1);
        // Row 1 is paid, so only the first page loads and the button offers purchase.
        AppHost.waitFor(() -> pages(preview) == 1 && button(preview).startsWith("Buy"));
        assertEquals("Buy for MWK 1,500", button(preview));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.card_preview_banner).getVisibility());
        assertEquals("Preview Mode: Showing first 1 page(s) only.",
                ((TextView) preview.findViewById(R.id.text_preview_info)).getText().toString());

        preview.findViewById(R.id.btn_action_primary).performClick();
        Intent buy = AppHost.startedWithin(5000);
        assertEquals(DownloadPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        // The purchase screen receives the id with an "api_" prefix, unlike the bare id in the
        // related-resource extras.
        assertEquals("api_2", buy.getStringExtra("RESOURCE_ID"));
        // The price shown on the button travels as OVERRIDE_PRICE.
        assertEquals(1500.0, buy.getDoubleExtra("OVERRIDE_PRICE", 0), 0);
    }

    @Test
    public void subscriberSeesFreeToViewThenTheFullDocumentAtTheTierPrice() {
        // An active "pro" subscription that ends in 30 days.
        AppHost.signIn("t-sub", Teacher.registered("isSubscribed", true, "subscriptionEndDate", Teacher.inDays(30),
                "subscriptionTier", "pro"));
        HomeActivity home = Screens.resourcesTab();
        // The list itself marks rows "Free to View" for a subscriber before any row is opened.
        AppHost.waitFor(() -> Screens.text(home).contains("Free to View"));
        assertTrue(Screens.text(home).contains("Free\n"));

        PreviewActivity preview = openRow(home, 1);
        AppHost.waitFor(() -> pages(preview) == 3 && button(preview).startsWith("Download for"));
        // 1,500 less 20% for the pro tier is 1,200. Viewing is full, but downloading still costs.
        assertEquals("Download for MWK 1,200 (20% off)", button(preview));
    }

    @Test
    public void freeTrialDownloadsAndSignedOutUserIsSentToLogIn() {
        // Two free trials are left, and resource 5 costs 1,500, so it opens in preview.
        AppHost.signIn("t-trial", Teacher.registered("freeTrialsRemaining", 2));
        PreviewActivity preview = openById(5, "MSCE Biology Paper 2 2025", 1500);
        AppHost.waitFor(() -> pages(preview) == 1 && button(preview).startsWith("Free"));
        // The trial count appears in the label, and a tap downloads without payment.
        assertEquals("Free Download (2 left)", button(preview));
        preview.findViewById(R.id.btn_action_primary).performClick();
        AppHost.waitFor(() -> Screens.downloads().size() == 1);
        assertTrue(Screens.downloads().get(0).getUri().toString().contains("/files/resources/5/"));

        // Both the Firebase sign-in and the app's saved session are cleared. The next screen's
        // label is asserted at once, without waiting, so the signed-out label must be set from the
        // start.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        new com.rallenia.mphunzitsiwanga.Utils.SessionManager(preview).clearSession();
        PreviewActivity signedOut = openById(5, "MSCE Biology Paper 2 2025", 1500);
        assertEquals("Login to Download", button(signedOut));
        signedOut.findViewById(R.id.btn_action_primary).performClick();
        Intent login = AppHost.startedWithin(5000);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // The log-in screen is started with CLEAR_TOP.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void relatedSheetOpensTheTappedResourceAndBackClosesSheetsFirst() {
        AppHost.signIn("t-related", Teacher.registered());
        PreviewActivity preview = openById(1, "MSCE Biology Paper 1 2026", 0);
        // Waits for both the related list and the document, because both load asynchronously.
        AppHost.waitFor(() -> Screens.count(preview, R.id.recycler_related) > 0 && pages(preview) == 3);
        // Same level and subject, past papers first: the other 2026 paper.
        Screens.row(preview, R.id.recycler_related, 0).performClick();
        Intent related = AppHost.startedWithin(5000);
        assertEquals(PreviewActivity.class.getName(), related.getComponent().getClassName());
        // Related resources pass the bare id, here "2".
        assertEquals("2", related.getStringExtra("RESOURCE_ID"));

        BottomSheetBehavior<View> chat = BottomSheetBehavior.from(preview.findViewById(R.id.bottom_sheet_ai_chat));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(preview.findViewById(R.id.bottom_sheet_related));
        // The chat button half-expands the chat sheet.
        preview.findViewById(R.id.fab_ai_chat).performClick();
        Screens.waitTicking(() -> chat.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED);
        // Back presses work in order. The first closes the chat sheet, the next collapses an
        // expanded related sheet, and only then does a press finish the screen.
        preview.onBackPressed();
        Screens.waitTicking(() -> chat.getState() == BottomSheetBehavior.STATE_HIDDEN);
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        Screens.waitTicking(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        preview.onBackPressed();
        Screens.waitTicking(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        // The sheets were closed by the presses while the screen stayed open.
        assertFalse(preview.isFinishing());
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aiChatAnswersInMarkdownAndTheLimitOpensThePaywall() {
        AppHost.signIn("t-chat", Teacher.registered());
        PreviewActivity preview = openById(1, "MSCE Biology Paper 1 2026", 0);
        preview.findViewById(R.id.fab_ai_chat).performClick();
        TextView input = preview.findViewById(R.id.input_message_sheet);
        // Asks exactly the free number of questions, so that the next one must go to the paywall.
        for (int asked = 1; asked <= AiStandIn.FREE_CHAT_QUESTIONS; asked++) {
            input.setText("What is osmosis " + asked + "?");
            preview.findViewById(R.id.btn_send_sheet).performClick();
            // Each question adds its own row and an answer row, so after the third question there
            // are 6 rows. The send button re-enabling marks the answer as done.
            int rows = asked * 2;
            AppHost.waitFor(() -> Screens.count(preview, R.id.recycler_chat_sheet) == rows
                    && preview.findViewById(R.id.btn_send_sheet).isEnabled());
        }
        // Question and answer rows alternate from row 0, so row 9 is an answer.
        TextView answer = Screens.row(preview, R.id.recycler_chat_sheet, 9).findViewById(R.id.text_message_content);
        // The answer begins with the open document's title followed by its subject and level in
        // brackets.
        assertTrue(answer.getText().toString(), answer.getText().toString().startsWith("MSCE Biology Paper 1 2026 (Biology, MSCE 2026)"));

        // One question past the free allowance.
        input.setText("One more?");
        preview.findViewById(R.id.btn_send_sheet).performClick();
        Intent paywall = AppHost.startedWithin(10000);
        assertEquals(AILimitPaywallActivity.class.getName(), paywall.getComponent().getClassName());
    }
}
