package com.rallenia.mphunzitsiwanga.resources;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Signs a teacher in as the OTP path leaves them: Firebase user, session, users/{uid} as registration writes it. */
final class Teacher {

    private Teacher() {}

    static String signIn(String uid, Object... userFields) {
        // MainActivity, the app's only entry, initialises Firebase before any other screen runs.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.issueCustomToken(uid));
        AppHost.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        new SessionManager(RuntimeEnvironment.getApplication()).saveSession("session-" + uid, uid);
        Map<String, Object> user = new HashMap<>();
        user.put("fullName", "Test Teacher");
        user.put("freeTrialsRemaining", 0);
        user.put("isSubscribed", false);
        for (int i = 0; i < userFields.length; i += 2) user.put((String) userFields[i], userFields[i + 1]);
        StandInStore.write("users/" + uid, user, false);
        return uid;
    }

    /** A date some days from now, as the billing backend writes a subscription's end. */
    static java.util.Date inDays(int days) {
        return new java.util.Date(System.currentTimeMillis() + days * 86_400_000L);
    }
}
