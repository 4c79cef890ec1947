// Stands in for Firebase Auth's entry point (firebase-auth, which no registry serves here). The app
// takes getInstance(), reads getCurrentUser(), waits for the first auth state with
// addAuthStateListener/removeAuthStateListener (MainActivity, ResourcesFragment), signs in with
// signInWithCustomToken(the OTP server's firebaseToken) and signs out (ProfileFragment).
// Sign-in is a service that is not rebuilt: a plain stand-in. Only tokens that the OTP stand-in got
// from issueCustomToken are accepted; the curriculum stand-in maps ID tokens back with uidForIdToken.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /** Called once when added (on the main looper), then on each sign-in and sign-out. */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final SecureRandom RANDOM = new SecureRandom();
    // The stand-in servers call the static hooks from their own threads: all state is under LOCK.
    private static final Object LOCK = new Object();
    private static final Map<String, String> customTokens = new HashMap<>(); // custom token -> uid
    private static final Map<String, String> idTokens = new HashMap<>();     // ID token -> uid
    private static final Map<String, Long> creationTimes = new HashMap<>();  // uid -> first sign-in ms

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Accepts, once, a token made by issueCustomToken; anything else fails the task. */
    @NonNull
    public Task<AuthResult> signInWithCustomToken(@NonNull String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final String uid;
        synchronized (LOCK) {
            uid = token == null ? null : customTokens.remove(token);
        }
        post(() -> {
            if (uid == null) {
                source.setException(new FirebaseException(
                        "The custom token is not one the sign-in server issued, or it was already used."));
                return;
            }
            long created;
            synchronized (LOCK) {
                Long known = creationTimes.get(uid);
                created = known != null ? known : System.currentTimeMillis();
                creationTimes.put(uid, created);
            }
            FirebaseUser user = new FirebaseUser(uid, created);
            currentUser = user;
            source.setResult(() -> user);
            notifyListeners();
        });
        return source.getTask();
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        notifyListeners();
    }

    // ---- Hooks for the stand-in servers and tests (not part of the real SDK) ----

    /** The OTP stand-in's custom token for uid: a new random token, accepted once. */
    @NonNull
    public static String issueCustomToken(@NonNull String uid) {
        String token = "custom-" + randomHex();
        synchronized (LOCK) {
            customTokens.put(token, uid);
        }
        return token;
    }

    /** The uid an ID token (from FirebaseUser.getIdToken) was made for, or null when unknown. */
    @Nullable
    public static String uidForIdToken(@Nullable String idToken) {
        if (idToken == null) return null;
        synchronized (LOCK) {
            return idTokens.get(idToken);
        }
    }

    /** Signs out, forgets listeners, custom and ID tokens and the accounts' creation times. */
    public static void resetForTest() {
        INSTANCE.currentUser = null;
        INSTANCE.listeners.clear();
        synchronized (LOCK) {
            customTokens.clear();
            idTokens.clear();
            creationTimes.clear();
        }
    }

    // ---- Used by FirebaseUser ----

    Task<GetTokenResult> idToken(FirebaseUser user, boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        post(() -> {
            String token;
            synchronized (LOCK) {
                if (!creationTimes.containsKey(user.getUid())) {
                    token = null;
                } else {
                    token = user.cachedIdToken;
                    if (forceRefresh || token == null || !idTokens.containsKey(token)) {
                        token = "idtoken-" + randomHex();
                        idTokens.put(token, user.getUid());
                        user.cachedIdToken = token;
                    }
                }
            }
            if (token == null) {
                source.setException(new FirebaseException("There is no user record for this user; it may have been deleted."));
            } else {
                source.setResult(new GetTokenResult(token));
            }
        });
        return source.getTask();
    }

    Task<Void> delete(FirebaseUser user) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(() -> {
            String uid = user.getUid();
            synchronized (LOCK) {
                creationTimes.remove(uid);
                for (Iterator<String> it = idTokens.values().iterator(); it.hasNext(); ) {
                    if (uid.equals(it.next())) it.remove();
                }
            }
            FirebaseUser current = currentUser;
            if (current != null && uid.equals(current.getUid())) {
                currentUser = null;
                notifyListeners();
            }
            source.setResult(null);
        });
        return source.getTask();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
