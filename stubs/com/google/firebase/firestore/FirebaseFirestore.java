// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. All instances share the one process-wide store kept by StandInStore.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Objects;
import java.util.concurrent.Callable;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    /** Works with or without FirebaseApp.initializeApp. */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        Objects.requireNonNull(settings, "Provided settings must not be null.");
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /** Runs the function at once against the store; its writes apply only if it returns. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        Objects.requireNonNull(updateFunction, "Provided transaction update function must not be null.");
        return later(() -> StandInStore.atomically(() -> {
            Transaction transaction = new Transaction();
            TResult result = updateFunction.apply(transaction);
            transaction.commit();
            return result;
        }));
    }

    /**
     * Does the operation now and completes the task later on the main looper, as the SDK delivers
     * its results.
     */
    static <T> Task<T> later(Callable<T> operation) {
        TaskCompletionSource<T> completion = new TaskCompletionSource<>();
        T result = null;
        Exception failure = null;
        try {
            result = operation.call();
        } catch (Exception e) {
            failure = e;
        }
        T finalResult = result;
        Exception finalFailure = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (finalFailure != null) {
                completion.setException(finalFailure);
            } else {
                completion.setResult(finalResult);
            }
        });
        return completion.getTask();
    }
}
