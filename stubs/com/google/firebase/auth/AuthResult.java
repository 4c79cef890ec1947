// Stands in for Firebase Auth's sign-in result (firebase-auth, not served here): after
// signInWithCustomToken the app reads getUser().getUid() (MainActivity, OtpVerificationActivity,
// RegisterActivity).
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
