// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. A snapshot holds its own copy of the document as it was when read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    /** The document's fields, or null when it does not exist. */
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Null when the document does not exist. Dates come back as Timestamp. */
    public Map<String, Object> getData() {
        return data == null ? null : BeanMapper.copyMap(data);
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        return data == null ? null : BeanMapper.copy(data.get(field));
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Long getLong(String field) {
        Number value = typed(field, Number.class);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    /** Null when the document does not exist; otherwise a bean filled as the Firestore SDK does. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : BeanMapper.toBean(data, valueType);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}
