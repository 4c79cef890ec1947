/*
 * Shows a modal rating dialog, loads a banner ad into it when the layout has one, and on submit
 * stores the star rating and comment in Firestore under the rated resource. Submission is rejected
 * while the rating is zero. Otherwise the Firestore write is started, the optional listener is
 * told, a thank-you Toast is shown and the dialog is dismissed, all without waiting for the write
 * to finish.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.rallenia.mphunzitsiwanga.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class RatingDialogHelper {

    /**
     * Called with the star value and the trimmed comment right after the Firestore write is
     * started, not after it completes.
     */
    public interface RatingSubmitListener {
        void onRatingSubmitted(float rating, String comment);
    }

    public static void showRatingDialog(Context context, String resourceId, RatingSubmitListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rating);

        // Make background transparent
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setCancelable(true);

        // --- ADMOB BANNER ---
        AdView adView = dialog.findViewById(R.id.adView_rating_dialog);
        // A layout without the ad view simply skips the ad; ad errors are printed to the log and
        // the dialog still opens.
        if (adView != null) {
            try {
                MobileAds.initialize(context, initializationStatus -> {});
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // --- HANDLE USER INPUT ---
        RatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        EditText commentInput = dialog.findViewById(R.id.input_rating_comment);
        Button submitButton = dialog.findViewById(R.id.button_rating_submit);
        Button cancelButton = dialog.findViewById(R.id.button_rating_cancel);

        submitButton.setOnClickListener(v -> {
            float ratingValue = ratingBar.getRating();
            String comment = commentInput.getText().toString().trim();

            // A zero rating shows a Toast and returns before dismiss, so the dialog stays open for
            // another attempt.
            if (ratingValue == 0) {
                Toast.makeText(context, "Please provide a star rating.", Toast.LENGTH_SHORT).show();
                return; // Don't close dialog
            }

            // --- SAVE TO FIREBASE ---
            saveRatingToFirestore(context, resourceId, ratingValue, comment);

            if (listener != null) {
                listener.onRatingSubmitted(ratingValue, comment);
            }

            Toast.makeText(context, "Thank you for your feedback!", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        // Cancel only dismisses the dialog, and nothing is saved; because the dialog is
        // cancelable, back and outside taps also close it without saving.
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * With no user id from SessionManager, nothing is written and no error is shown, although the
     * submit handler still thanks the user.
     */
    private static void saveRatingToFirestore(Context context, String resourceId, float rating, String comment) {
        SessionManager sessionManager = new SessionManager(context);
        String userId = sessionManager.getUserId();
        if (userId == null) {
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> ratingData = new HashMap<>();
        ratingData.put("userId", userId);
        ratingData.put("rating", rating);
        ratingData.put("comment", comment);
        // The timestamp is the device clock in epoch milliseconds.
        ratingData.put("timestamp", System.currentTimeMillis());

        // add() creates a new auto-id document under resources/{resourceId}/ratings, so repeated
        // submissions by one user accumulate as separate entries. Failures are only logged.
        db.collection("resources").document(resourceId).collection("ratings")
                .add(ratingData)
                .addOnSuccessListener(documentReference -> { })
                .addOnFailureListener(e -> android.util.Log.e("RatingDialogHelper", "Failed to save rating", e));
    }
}
