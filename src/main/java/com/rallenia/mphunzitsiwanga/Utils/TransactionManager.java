/*
 * Answers asynchronously whether the current user has a successful purchase of a given resource.
 * It reads the user id from SessionManager's local prefs, then looks for any "transactions"
 * document in Firestore whose userId, resourceId and status ("SUCCESS") all match.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;

public class TransactionManager {

    private static final String COLLECTION_NAME = "transactions";
    private final FirebaseFirestore db;
    private final Context context;

    public interface TransactionCheckCallback {
        void onResult(boolean hasPurchased);
    }

    public TransactionManager(Context context) {
        this.db = FirebaseFirestore.getInstance();
        this.context = context;
    }

    /**
     * Checks for a successful transaction of the current user for the given resource.
     */
    public void hasPurchased(String resourceId, TransactionCheckCallback callback) {
        String userId = new SessionManager(context).getUserId();
        // Without a stored user id the callback gets false at once, and no query is made.
        if (userId == null) {
            callback.onResult(false);
            return;
        }

        db.collection(COLLECTION_NAME)
                .whereEqualTo("userId", userId)
                .whereEqualTo("resourceId", resourceId)
                .whereEqualTo("status", "SUCCESS")
                .get()
                .addOnSuccessListener(query -> callback.onResult(!query.isEmpty()))
                .addOnFailureListener(e -> {
                    // A failed query also reports false, the same as finding no match.
                    Log.e("TransactionManager", "Failed to check purchase: ", e);
                    callback.onResult(false);
                });
    }
}
