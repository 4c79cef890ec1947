// Stands in for Firebase Auth's signed-in user (firebase-auth, not served here). The app reads
// getUid() and getEmail() (ProfileFragment, payment screens; always null for a phone sign-in),
// getMetadata().getCreationTimestamp() (ProfileFragment's "member since"), asks getIdToken(boolean)
// for the curriculum API's bearer token, and delete()s the account (ProfileFragment).
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final long creationTimestamp;
    String cachedIdToken; // guarded by FirebaseAuth's lock

    FirebaseUser(String uid, long creationTimestamp) {
        this.uid = uid;
        this.creationTimestamp = creationTimestamp;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getEmail() {
        return null;
    }

    @Nullable
    public FirebaseUserMetadata getMetadata() {
        return () -> creationTimestamp;
    }

    /** An opaque ID token; FirebaseAuth.uidForIdToken maps it back to this uid. */
    @NonNull
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.getInstance().idToken(this, forceRefresh);
    }

    /** Deletes the account (its ID tokens stop mapping) and signs it out. */
    @NonNull
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }
}
