// Part of the stand-in for the Firestore SDK (a small in-memory database), written from the app's
// callers; the SDK has no class of this name. It is the one process-wide store behind
// FirebaseFirestore, and a synchronous, thread-safe entry for the other stand-ins (the stand-in
// HTTP server runs on its own thread and reads and writes the same data without the main looper).
//
// Documents are kept by path ("users/abc", "resources/r1/ratings/x"). A write replaces a
// document's map and never changes a stored map in place, so a copy of the index is a snapshot.
//
// The seed, data that an administrator keeps, is read by reset() from stubs/firestore-seed.json
// relative to the working directory (the project root): one JSON object whose keys are document
// paths and whose values are the documents' fields. Whole numbers load as Long, others as Double.
// Without the file the store starts empty.
package com.google.firebase.firestore;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public final class StandInStore {

    private static final Path SEED = Paths.get("stubs", "firestore-seed.json");

    /** Document path to fields. */
    private static final TreeMap<String, Map<String, Object>> DOCUMENTS = new TreeMap<>();

    static {
        reset();
    }

    private StandInStore() {
    }

    /** A copy of the document's fields, or null when it does not exist. */
    public static synchronized Map<String, Object> read(String documentPath) {
        Map<String, Object> fields = DOCUMENTS.get(checkPath(documentPath, true));
        return fields == null ? null : BeanMapper.copyMap(fields);
    }

    /**
     * Writes a document as DocumentReference.set does: values as the app would pass them (Integer,
     * Date, maps, lists, FieldValue...); with merge, the other stored fields stay.
     */
    public static synchronized void write(String documentPath, Map<String, Object> fields, boolean merge) {
        set(checkPath(documentPath, true), BeanMapper.encodeData(fields), merge);
    }

    /** The ids of the collection's documents whose field equals the value (1 equals 1.0). */
    public static List<String> findIds(String collectionPath, String field, Object value) {
        List<String> ids = new ArrayList<>();
        for (String path : query(new Query(checkPath(collectionPath, false)).whereEqualTo(field, value)).keySet()) {
            ids.add(path.substring(path.lastIndexOf('/') + 1));
        }
        return ids;
    }

    /** Clears everything and loads the seed again. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset() {
        DOCUMENTS.clear();
        if (!Files.isRegularFile(SEED)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(SEED, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> document : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                DOCUMENTS.put(checkPath(document.getKey(), true), (Map<String, Object>) fromJson(document.getValue()));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load the Firestore seed " + SEED.toAbsolutePath(), e);
        }
    }

    /** A write of a batch or a transaction, applied by commit. */
    interface Write {
        void apply() throws FirebaseFirestoreException;
    }

    /** Runs the body holding the store; if it throws, the store is put back as it was. */
    static synchronized <T> T atomically(Callable<T> body) throws Exception {
        TreeMap<String, Map<String, Object>> before = new TreeMap<>(DOCUMENTS);
        try {
            return body.call();
        } catch (Exception e) {
            DOCUMENTS.clear();
            DOCUMENTS.putAll(before);
            throw e;
        }
    }

    /** Fields are already encoded. With merge, nested maps merge too, as in Firestore. */
    static synchronized void set(String path, Map<String, Object> fields, boolean merge) {
        Map<String, Object> document = new LinkedHashMap<>();
        if (merge && DOCUMENTS.containsKey(path)) {
            document.putAll(DOCUMENTS.get(path));
        }
        apply(document, fields, true);
        DOCUMENTS.put(path, document);
    }

    /** Fields are already encoded; each replaces the stored field. */
    static synchronized void update(String path, Map<String, Object> fields) throws FirebaseFirestoreException {
        Map<String, Object> stored = DOCUMENTS.get(path);
        if (stored == null) {
            throw new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND);
        }
        Map<String, Object> document = new LinkedHashMap<>(stored);
        apply(document, fields, false);
        DOCUMENTS.put(path, document);
    }

    /** Removes the document (its sub-collections stay, as in Firestore). */
    static synchronized void delete(String path) {
        DOCUMENTS.remove(path);
    }

    /** The query's documents, path to a copy of the fields, in the query's order. */
    static synchronized Map<String, Map<String, Object>> query(Query query) {
        String prefix = query.path + "/";
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : DOCUMENTS.tailMap(prefix).entrySet()) {
            String path = document.getKey();
            if (!path.startsWith(prefix)) {
                break;
            }
            if (path.indexOf('/', prefix.length()) < 0 && matches(document.getValue(), query)) {
                paths.add(path);
            }
        }
        boolean lastDescending = !query.orderBy.isEmpty()
                && query.orderBy.get(query.orderBy.size() - 1).getValue() == Query.Direction.DESCENDING;
        paths.sort((a, b) -> {
            for (Map.Entry<String, Query.Direction> order : query.orderBy) {
                int c = compare(DOCUMENTS.get(a).get(order.getKey()), DOCUMENTS.get(b).get(order.getKey()));
                if (c != 0) {
                    return order.getValue() == Query.Direction.DESCENDING ? -c : c;
                }
            }
            // Ties go by document id, in the direction of the last ordering.
            return lastDescending ? b.compareTo(a) : a.compareTo(b);
        });
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        for (String path : paths) {
            if (query.limit >= 0 && found.size() >= query.limit) {
                break;
            }
            found.put(path, BeanMapper.copyMap(DOCUMENTS.get(path)));
        }
        return found;
    }

    /** Checks a document path (even number of segments) or a collection path (odd). */
    static String checkPath(String path, boolean document) {
        String kind = document ? "document" : "collection";
        Objects.requireNonNull(path, "Provided " + kind + " path must not be null.");
        String[] segments = path.split("/", -1);
        if (Arrays.asList(segments).contains("") || (segments.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + kind + " path: '" + path + "'");
        }
        return path;
    }

    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> document, Map<String, Object> fields, boolean mergeMaps) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object stored = document.get(field.getKey());
            Object value = field.getValue();
            if (value instanceof FieldValue) {
                value = ((FieldValue) value).applyTo(stored);
            } else if (value instanceof Map) {
                Map<String, Object> nested = new LinkedHashMap<>();
                if (mergeMaps && stored instanceof Map) {
                    nested.putAll((Map<String, Object>) stored);
                }
                apply(nested, (Map<String, Object>) value, mergeMaps);
                value = nested;
            }
            document.put(field.getKey(), value);
        }
    }

    private static boolean matches(Map<String, Object> document, Query query) {
        for (Map.Entry<String, Object> filter : query.equalTo) {
            Object value = document.get(filter.getKey());
            boolean equal = value instanceof Number && filter.getValue() instanceof Number
                    ? compare(value, filter.getValue()) == 0 : Objects.equals(value, filter.getValue());
            if (!document.containsKey(filter.getKey()) || !equal) {
                return false;
            }
        }
        for (Map.Entry<String, Query.Direction> order : query.orderBy) {
            if (!document.containsKey(order.getKey())) {
                return false;
            }
        }
        return true;
    }

    /** Firestore's order: null, booleans, numbers, timestamps, strings, lists, maps. */
    private static int compare(Object a, Object b) {
        int byType = Integer.compare(typeRank(a), typeRank(b));
        if (byType != 0) {
            return byType;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof com.google.firebase.Timestamp) {
            return ((com.google.firebase.Timestamp) a).compareTo((com.google.firebase.Timestamp) b);
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int typeRank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof com.google.firebase.Timestamp) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return value instanceof List ? 5 : 6;
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), fromJson(entry.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(item -> list.add(fromJson(item)));
            return list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }
        return primitive.getAsString();
    }
}
