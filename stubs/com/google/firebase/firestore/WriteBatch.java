// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. commit() applies all writes or, if one fails, none.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WriteBatch {

    private final List<StandInStore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        Objects.requireNonNull(options, "Provided options must not be null.");
        Map<String, Object> fields = BeanMapper.encodeData(data);
        return add(() -> StandInStore.set(documentRef.path, fields, true));
    }

    /** The commit fails with NOT_FOUND when the document does not exist. */
    public WriteBatch update(DocumentReference documentRef, String field, Object value,
                             Object... moreFieldsAndValues) {
        Map<String, Object> fields = BeanMapper.encodeData(
                DocumentReference.fieldsOf(field, value, moreFieldsAndValues));
        return add(() -> StandInStore.update(documentRef.path, fields));
    }

    public Task<Void> commit() {
        checkNotCommitted();
        committed = true;
        return FirebaseFirestore.later(() -> StandInStore.atomically(() -> {
            for (StandInStore.Write write : writes) {
                write.apply();
            }
            return null;
        }));
    }

    private WriteBatch add(StandInStore.Write write) {
        checkNotCommitted();
        writes.add(write);
        return this;
    }

    private void checkNotCommitted() {
        if (committed) {
            throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
        }
    }
}
