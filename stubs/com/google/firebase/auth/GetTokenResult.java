// Stands in for Firebase Auth's ID token result (firebase-auth, not served here): callers of
// FirebaseUser.getIdToken read getToken() and send it as the curriculum API's bearer token.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    @Nullable
    public String getToken() {
        return token;
    }
}
