// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. A FieldValue is resolved against the stored value when the write is applied.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public abstract class FieldValue {

    FieldValue() {
    }

    /** The value to store, given the value stored before (null when there was none). */
    abstract Object applyTo(Object previous);

    /** The time at which the write is applied. */
    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object applyTo(Object previous) {
                return Timestamp.now();
            }
        };
    }

    /** Adds to the stored number; a missing or non-numeric value counts as 0. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object applyTo(Object previous) {
                if (previous instanceof Double) {
                    return (Double) previous + l;
                }
                return previous instanceof Long ? (Long) previous + l : l;
            }
        };
    }
}
