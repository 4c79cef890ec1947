// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    final String path;

    DocumentReference(String documentPath) {
        this.path = StandInStore.checkPath(documentPath, true);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        Objects.requireNonNull(collectionPath, "Provided collection path must not be null.");
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<DocumentSnapshot> get(Source source) {
        // The source is ignored, so every read comes from the in-memory store; the SDK fails a
        // Source.CACHE read of an uncached document.
        return FirebaseFirestore.later(() -> new DocumentSnapshot(path, StandInStore.read(path)));
    }

    /** Replaces the whole document (a map or a bean). */
    public Task<Void> set(Object data) {
        return set(data, false);
    }

    public Task<Void> set(Object data, SetOptions options) {
        Objects.requireNonNull(options, "Provided options must not be null.");
        // Any options give a full merge here, whereas SetOptions.mergeFields in the SDK merges
        // only the listed fields.
        return set(data, true);
    }

    /** Fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> fields = BeanMapper.encodeData(data);
        return FirebaseFirestore.later(() -> {
            StandInStore.update(path, fields);
            return null;
        });
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(fieldsOf(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return FirebaseFirestore.later(() -> {
            StandInStore.delete(path);
            return null;
        });
    }

    private Task<Void> set(Object data, boolean merge) {
        Map<String, Object> fields = BeanMapper.encodeData(data);
        return FirebaseFirestore.later(() -> {
            StandInStore.set(path, fields, merge);
            return null;
        });
    }

    /** The field/value pairs of an update call, as a map. */
    static Map<String, Object> fieldsOf(String field, Object value, Object[] moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even"
                    + " number of arguments that alternate between field names and values");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(Objects.requireNonNull(field, "Provided field path must not be null."), value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String)) {
                throw new IllegalArgumentException("Expected field name at argument position " + (i + 2)
                        + " but got " + moreFieldsAndValues[i] + " in call to update.");
            }
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return fields;
    }
}
