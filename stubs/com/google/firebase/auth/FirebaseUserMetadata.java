// Stands in for Firebase Auth's user metadata (firebase-auth, not served here): ProfileFragment
// reads getCreationTimestamp() (ms) to show when the account was made.
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();
}
