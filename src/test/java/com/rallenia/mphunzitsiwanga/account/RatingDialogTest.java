/*
 * The test drives RatingDialogHelper's dialog through its views. A submit with no stars is refused
 * and the dialog stays open. A rated submit closes the dialog, passes the rating and trimmed
 * comment to the callback, and stores them asynchronously in the resource's ratings collection
 * under the user's id.
 */
package com.rallenia.mphunzitsiwanga.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.RatingDialogHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class RatingDialogTest extends AppTest {

    @Test
    public void aRatingNeedsStarsAndIsStoredWithItsComment() throws Exception {
        String uid = AppHost.signIn("u-rater", "fullName", "Thoko").getUid();
        FragmentActivity host = AppHost.launch(FragmentActivity.class, null);
        // One-element arrays let the callback lambda hand back its rating and comment.
        float[] heard = new float[1];
        String[] comment = new String[1];
        RatingDialogHelper.showRatingDialog(host, "r19", (rating, text) -> { heard[0] = rating; comment[0] = text; });
        Dialog dialog = ShadowDialog.getLatestDialog();

        // With the rating still at zero, submitting only shows a toast.
        dialog.findViewById(R.id.button_rating_submit).performClick();
        assertEquals("Please provide a star rating.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.input_rating_comment)).setText("  Clear and useful ");
        dialog.findViewById(R.id.button_rating_submit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(4f, heard[0], 0);
        assertEquals("Clear and useful", comment[0]);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        // The rating is written asynchronously, so the test waits until a rating from this user
        // exists before reading it.
        AppHost.waitFor(() -> !StandInStore.findIds("resources/r19/ratings", "userId", uid).isEmpty());
        List<String> ids = StandInStore.findIds("resources/r19/ratings", "userId", uid);
        Map<String, Object> stored = StandInStore.read("resources/r19/ratings/" + ids.get(0));
        // The stored rating is read through Number, so the check passes whether it comes back as
        // an integer or a floating type.
        assertEquals(4.0, ((Number) stored.get("rating")).doubleValue(), 0);
        assertEquals("Clear and useful", stored.get("comment"));
    }
}
