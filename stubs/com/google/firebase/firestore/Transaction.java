// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. Reads see the store; writes are kept until the function returns, then applied
// together (FirebaseFirestore.runTransaction holds the store for the whole run).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final List<StandInStore.Write> writes = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return new DocumentSnapshot(documentRef.path, StandInStore.read(documentRef.path));
    }

    /** The transaction fails with NOT_FOUND when the document does not exist. */
    public Transaction update(DocumentReference documentRef, String field, Object value,
                              Object... moreFieldsAndValues) {
        Map<String, Object> fields = BeanMapper.encodeData(
                DocumentReference.fieldsOf(field, value, moreFieldsAndValues));
        writes.add(() -> StandInStore.update(documentRef.path, fields));
        return this;
    }

    void commit() throws FirebaseFirestoreException {
        for (StandInStore.Write write : writes) {
            write.apply();
        }
    }
}
