/*
 * Wraps one FirebaseFirestore instance with helper methods. Two reads try the local cache before
 * the server and report through listeners. Thin write helpers return Tasks for the caller to
 * observe. Three operations on specific collections are built from these: approvePostWithBatch
 * goes through batchWrite, and incrementResourceDownloadCount goes through incrementField.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;

import java.util.Map;

/**
 * Repository which uses Source.CACHE first and falls back to Source.SERVER.
 * Supports document/collection reads, simple updates, increments, deletes,
 * batched writes and transactions.
 */
public class FirestoreCacheRepository {

    private final FirebaseFirestore db;

    public FirestoreCacheRepository() {
        this.db = FirebaseFirestore.getInstance();
    }

    // --- READS ---
    public void getDocumentCacheFirst(DocumentReference ref,
                                      OnSuccessListener<DocumentSnapshot> onSuccess,
                                      OnFailureListener onFailure) {
        // A cache read that fails or finds no document falls through to the server, so a document
        // missing only from the cache is not reported as absent. A server read of a missing
        // document still reaches onSuccess, with exists() false.
        ref.get(Source.CACHE).addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot != null && documentSnapshot.exists()) {
                onSuccess.onSuccess(documentSnapshot);
            } else {
                ref.get(Source.SERVER).addOnSuccessListener(onSuccess).addOnFailureListener(onFailure);
            }
        }).addOnFailureListener(e -> {
            ref.get(Source.SERVER).addOnSuccessListener(onSuccess).addOnFailureListener(onFailure);
        });
    }

    public void getQueryCacheFirst(Query query,
                                   OnSuccessListener<QuerySnapshot> onSuccess,
                                   OnFailureListener onFailure) {
        // Unlike the document read, a successful cache query is delivered even when it holds no
        // documents; only a failed cache read is retried against the server.
        query.get(Source.CACHE).addOnSuccessListener(onSuccess).addOnFailureListener(ex ->
                query.get(Source.SERVER).addOnSuccessListener(onSuccess).addOnFailureListener(onFailure)
        );
    }

    // --- WRITES / UPDATES ---
    public Task<Void> setDocument(DocumentReference ref, Map<String, Object> data, boolean merge) {
        return merge ? ref.set(data, SetOptions.merge()) : ref.set(data);
    }

    public Task<Void> updateDocument(DocumentReference ref, Map<String, Object> fieldsToUpdate) {
        return ref.update(fieldsToUpdate);
    }

    /**
     * FieldValue.increment is applied on the server, so concurrent increments are not lost; update
     * fails if the document does not exist.
     */
    public Task<Void> incrementField(DocumentReference ref, String fieldName, long amount) {
        return ref.update(fieldName, FieldValue.increment(amount));
    }

    public Task<Void> deleteDocument(DocumentReference ref) {
        return ref.delete();
    }

    /**
     * The consumer only queues writes on the batch. An exception it throws becomes a failed Task
     * and nothing is committed, while a commit applies all queued writes or none.
     */
    public Task<Void> batchWrite(BatchConsumer consumer) {
        WriteBatch batch = db.batch();
        try {
            consumer.accept(batch);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return batch.commit();
    }

    public <T> Task<T> runTransaction(Transaction.Function<T> updateFunction) {
        return db.runTransaction(updateFunction);
    }

    // --- HIGH-LEVEL RESOURCE OPERATIONS ---

    /**
     * Atomically increments the downloadCount for a resource.
     */
    public Task<Void> incrementResourceDownloadCount(String resourceId) {
        DocumentReference resourceRef = db.collection("resources").document(resourceId);
        return incrementField(resourceRef, "downloadCount", 1L);
    }

    /**
     * Atomically decrement freeTrialsRemaining for a user with validation.
     */
    public Task<Boolean> transactionDecrementFreeTrials(String userId, long amount) {
        DocumentReference userRef = db.collection("users").document(userId);
        // Firestore may run this function more than once if the document changes meanwhile, so it
        // reads and writes only through the transaction. A missing field counts as 0. With 3
        // remaining, amount 1 writes 2 and yields true, while amount 5 writes nothing and yields
        // false. A missing user fails the Task with NOT_FOUND.
        return db.runTransaction(transaction -> {
            DocumentSnapshot snapshot = transaction.get(userRef);
            if (!snapshot.exists()) {
                throw new FirebaseFirestoreException("User not found",
                        FirebaseFirestoreException.Code.NOT_FOUND);
            }

            Long remaining = snapshot.getLong("freeTrialsRemaining");
            if (remaining == null) remaining = 0L;

            if (remaining < amount) {
                return false;
            }

            transaction.update(userRef, "freeTrialsRemaining", remaining - amount);
            return true;
        });
    }

    /**
     * Admin approves and records approval as an atomic batch.
     */
    public Task<Void> approvePostWithBatch(String postId, String approvedByUid, Map<String, Object> approvalMeta) {
        DocumentReference postRef = db.collection("forumPosts").document(postId);
        DocumentReference approvalRecordRef = db.collection("forumPosts").document(postId)
                .collection("approvals").document();

        return batchWrite(batch -> {
            batch.update(postRef, "approved", true);
            batch.update(postRef, "approvedBy", approvedByUid);
            batch.update(postRef, "approvedAt", FieldValue.serverTimestamp());
            if (approvalMeta != null && !approvalMeta.isEmpty()) {
                batch.set(approvalRecordRef, approvalMeta, SetOptions.merge());
            }
        });
    }

    /**
     * Lets the batch-filling lambda throw checked exceptions, which batchWrite turns into a failed
     * Task.
     */
    public interface BatchConsumer {
        void accept(WriteBatch batch) throws Exception;
    }

    // --- Small helpers ---
    public Task<DocumentReference> addDocument(String collection, Map<String, Object> data) {
        // add stores the document under a generated id, returned in the Task; addDocumentWithId
        // instead overwrites whatever is already at the given id.
        return this.db.collection(collection).add(data);
    }

    public Task<Void> addDocumentWithId(String collection, String id, Map<String, Object> data) {
        return this.db.collection(collection).document(id).set(data);
    }
}
