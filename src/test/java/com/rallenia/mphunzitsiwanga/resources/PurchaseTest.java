/*
 * Tests a purchase from start to finish for a teacher with no trials and no subscription. My
 * Documents is shown empty first. The teacher then opens the priced resource in the preview, pays
 * on the purchase screen and returns to the preview. The test checks the queued download, the
 * preview's new button and the new My Documents entry. The preview is built with an
 * ActivityController so that it can be paused while the purchase screen is in front and resumed
 * afterwards.
 */
package com.rallenia.mphunzitsiwanga.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.button.MaterialButton;
import com.rallenia.mphunzitsiwanga.Activities.DownloadPurchaseActivity;
import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.MyDocumentsActivity;
import com.rallenia.mphunzitsiwanga.Activities.PreviewActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.standin.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A bought document, through the purchase screen: the viewer offers its download, My Documents lists it. */
public class PurchaseTest extends AppTest {

    /**
     * The preview's primary button label shows the access state: a price before the purchase, a
     * download label after it.
     */
    private static String button(PreviewActivity a) {
        return ((MaterialButton) a.findViewById(R.id.btn_action_primary)).getText().toString();
    }

    @Test
    public void boughtDocumentOffersItsDownloadAndIsListedInMyDocuments() {
        // Teacher.registered() sets zero free trials and no subscription, so resource 2 is offered
        // for sale instead of being opened in full.
        AppHost.signIn("t-buyer", Teacher.registered());
        HomeActivity home = Screens.resourcesTab();

        // The list is confirmed empty before the purchase, so the single entry checked later can
        // only come from this purchase.
        home.findViewById(R.id.chip_my_documents).performClick();
        MyDocumentsActivity none = (MyDocumentsActivity) AppHost.next();
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view_my_docs).getVisibility());
        none.finish();

        // Row 1 is the second row of the first load, which Screens.resourcesTab describes as
        // resource 2 at MWK 1,500.
        Screens.row(home, R.id.recycler_view_resources, 1).performClick();
        ActivityController<PreviewActivity> viewer =
                Robolectric.buildActivity(PreviewActivity.class, AppHost.startedWithin(10000)).setup();
        PreviewActivity preview = viewer.get();
        // The price label appears only once the preview has loaded the resource, so the click on
        // the next line waits for it.
        AppHost.waitFor(() -> "Buy for MWK 1,500".equals(button(preview)));
        preview.findViewById(R.id.btn_action_primary).performClick();
        // The preview is paused, as it would be while the purchase screen covers it; the later
        // resume brings it back with full access.
        viewer.pause();

        // The teacher pays with mobile money; the billing stand-in answers paid only when a test says so.
        BillingStandIn.payAll = true;
        DownloadPurchaseActivity pay = (DownloadPurchaseActivity) AppHost.next();
        ((RadioButton) pay.findViewById(R.id.radio_airtel_money)).setChecked(true);
        ((TextView) pay.findViewById(R.id.input_phone_number)).setText("0991234567");
        // Screens.waitTicking moves the main looper clock forward in 200 ms steps, so delayed
        // main-thread work can finish. It gives up after 20 s and needs both the screen finishing
        // and exactly one queued download.
        pay.findViewById(R.id.button_purchase_download).performClick();
        Screens.waitTicking(() -> pay.isFinishing() && Screens.downloads().size() == 1);
        // The download path names resource 2, which ties the request to the bought document and
        // not to the free one.
        assertTrue(Screens.downloads().get(0).getUri().toString().contains("/files/resources/2/"));

        viewer.resume();
        // Full access shows as three pages in the PDF view together with the download label in
        // place of the price.
        AppHost.waitFor(() -> ((PDFView) preview.findViewById(R.id.pdfView)).getPageCount() == 3
                && "Download Document".equals(button(preview)));

        home.findViewById(R.id.chip_my_documents).performClick();
        MyDocumentsActivity docs = (MyDocumentsActivity) AppHost.next();
        AppHost.waitFor(() -> Screens.count(docs, R.id.recycler_my_documents) == 1);
        String text = Screens.text(docs);
        // The whole visible text is the failure message, so a mismatch shows what the screen held;
        // its lines are title, type, subject • level • year and the purchased marker.
        assertTrue(text, text.contains("MSCE Biology Paper 2 2026\nPast Paper\nBiology • MSCE • 2026\nPurchased"));
        Screens.row(docs, R.id.recycler_my_documents, 0).performClick();
        Intent open = AppHost.startedWithin(10000);
        assertEquals(PreviewActivity.class.getName(), open.getComponent().getClassName());
        // Opening the entry carries full access and the bought resource's id as string extras.
        assertEquals("full", open.getStringExtra("ACCESS_LEVEL"));
        assertEquals("2", open.getStringExtra("RESOURCE_ID"));
    }
}
