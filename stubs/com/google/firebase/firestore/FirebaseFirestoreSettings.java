// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. The stand-in keeps everything in memory, so the settings change nothing.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder setPersistenceEnabled(boolean value) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
