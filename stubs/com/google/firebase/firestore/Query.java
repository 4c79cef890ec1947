// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. A query is an immutable description; get() runs it against the store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String path;
    final List<Map.Entry<String, Object>> equalTo;
    final List<Map.Entry<String, Direction>> orderBy;
    /** The most documents to return, or -1 for no limit. */
    final long limit;

    Query(String collectionPath) {
        this(collectionPath, Collections.emptyList(), Collections.emptyList(), -1);
    }

    private Query(String path, List<Map.Entry<String, Object>> equalTo,
                  List<Map.Entry<String, Direction>> orderBy, long limit) {
        this.path = path;
        this.equalTo = equalTo;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Objects.requireNonNull(field, "Provided field path must not be null.");
        return new Query(path, with(equalTo, field, BeanMapper.encode(value)), orderBy, limit);
    }

    /** As in Firestore, documents without the field are left out of the result. */
    public Query orderBy(String field, Direction direction) {
        Objects.requireNonNull(field, "Provided field path must not be null.");
        Objects.requireNonNull(direction, "Provided direction must not be null.");
        return new Query(path, equalTo, with(orderBy, field, direction), limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit
                    + ") is invalid. Limit must be positive.");
        }
        return new Query(path, equalTo, orderBy, limit);
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<QuerySnapshot> get(Source source) {
        return FirebaseFirestore.later(() -> new QuerySnapshot(StandInStore.query(this)));
    }

    private static <V> List<Map.Entry<String, V>> with(List<Map.Entry<String, V>> list, String field, V value) {
        List<Map.Entry<String, V>> copy = new ArrayList<>(list);
        copy.add(new AbstractMap.SimpleImmutableEntry<>(field, value));
        return Collections.unmodifiableList(copy);
    }
}
