// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents = new ArrayList<>();

    /** The found documents, path to fields, in query order. */
    QuerySnapshot(Map<String, Map<String, Object>> found) {
        found.forEach((path, data) -> documents.add(new QueryDocumentSnapshot(path, data)));
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return Collections.unmodifiableList(documents).iterator();
    }
}
