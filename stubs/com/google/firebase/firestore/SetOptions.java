// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. The app only merges, so any SetOptions means merge.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** Fields in the written data replace the stored ones; nested maps merge; other fields stay. */
    public static SetOptions merge() {
        return MERGE;
    }
}
