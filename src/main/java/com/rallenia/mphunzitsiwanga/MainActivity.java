/*
 * Launch screen that runs the startup checks in a fixed order and then leaves for another screen.
 * onCreate sets up Firebase with offline Firestore persistence, ads, the session store and the OTP
 * client. onStart starts the chain once. The chain fetches remote config, diverts to maintenance
 * or update-required screens, and only then checks the session. The session step waits for
 * Firebase auth to resolve. It then goes home if both the stored session and the Firebase user are
 * valid, tries a silent token refresh if either is missing or expired, or otherwise shows the
 * welcome screen. Every end of the chain starts another activity and finishes this one.
 */
package com.rallenia.mphunzitsiwanga;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.MaintenanceActivity;
import com.rallenia.mphunzitsiwanga.Activities.UpdateRequiredActivity;
import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;
import com.rallenia.mphunzitsiwanga.Utils.AccessControlManager;
import com.rallenia.mphunzitsiwanga.Utils.AdsManager;
import com.rallenia.mphunzitsiwanga.Utils.OtpApi;
import com.rallenia.mphunzitsiwanga.Utils.RemoteConfigManager;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import java.util.Objects;

import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String BASE_URL = ServerAddress.of("https://backend.example");
    private SessionManager sessionManager;
    private OtpApi otpApi;
    private FirebaseAuth mAuth;

    private AdsManager adsManager;
    /** The startup chain runs once per screen: it always ends by leaving it. */
    private boolean startupChecksStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize Firebase with offline persistence enabled
        FirebaseApp.initializeApp(this);
        // Firestore settings can only be applied before the instance is used for anything else, so
        // persistence is configured here at startup.
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.setFirestoreSettings(settings);

        // Initialize AdMob SDK
        MobileAds.initialize(this, initializationStatus -> {});

        // Initialize AdsManager
        adsManager = new AdsManager(this);

        // Initialize Helpers
        sessionManager = new SessionManager(this);
        // The OTP client takes the backend base address; it is used here only to refresh a
        // session.
        otpApi = new OtpApi(BASE_URL);
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground; the flag stops the chain from starting a
        // second time.
        if (startupChecksStarted) return;
        startupChecksStarted = true;
        checkForUpdate(); // This will chain to checkSessionAndNavigate
    }

    private void checkSessionAndNavigate() {
        if (!isFinishing() && !isDestroyed()) {

            // If a Firebase user is already available, evaluate immediately
            if (mAuth.getCurrentUser() != null) {
                evaluateSessionState();
                return;
            }

            // Otherwise wait for the auth state to resolve
            final FirebaseAuth.AuthStateListener[] authListener = new FirebaseAuth.AuthStateListener[1];
            // Firebase calls an auth listener as soon as it is registered, so this runs once with
            // the resolved state and is then removed.
            authListener[0] = firebaseAuth -> {
                if (authListener[0] != null) {
                    mAuth.removeAuthStateListener(authListener[0]);
                    authListener[0] = null;
                }
                evaluateSessionState();
            };
            mAuth.addAuthStateListener(authListener[0]);
        }
    }

    private void evaluateSessionState() {
        if (isFinishing() || isDestroyed()) return;

        boolean isFirebaseUserActive = (mAuth.getCurrentUser() != null);

        // Choices: a stored and unexpired session with a Firebase user goes home; a stored session
        // with either part missing or expired tries a refresh; no stored session goes to welcome.
        if (sessionManager.hasSession()) {
            // Both conditions are needed; for example, a valid stored session but no Firebase user
            // still goes through the refresh.
            if (isFirebaseUserActive && !sessionManager.isSessionExpired()) {
                // Both Firebase and our Session are valid.
                performStartupChecks(sessionManager.getUserId());
                navigateToHome();
            } else {
                // Session expired or no Firebase user: get a new Firebase custom token from the backend.
                attemptSilentRefresh();
            }
        } else {
            // No stored session: start over at the welcome screen.
            sessionManager.clearSession();
            navigateToWelcome();
        }
    }

    private void attemptSilentRefresh() {
        String accessToken = sessionManager.getToken();

        // Unlike the failure branches below, this path leaves the stored session in place before
        // going to welcome.
        if (accessToken == null) {
            // No stored token
            navigateToWelcome();
            return;
        }

        // Attempt to generate a new Firebase Custom Token in the background
        otpApi.refreshSessionAsync(accessToken, new OtpApi.OtpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The null fallback makes a missing "firebaseToken" detectable by the null check
                // below.
                String firebaseToken = response.optString("firebaseToken", null);
                if (firebaseToken == null) {
                    // No Firebase custom token returned: clear the session and start over.
                    sessionManager.clearSession();
                    navigateToWelcome();
                    return;
                }

                mAuth.signInWithCustomToken(firebaseToken).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // If the backend returns no new access token, the old one is kept.
                        String newAccessToken = response.optString("token", accessToken);
                        // The fallback is 2,592,000,000 ms, that is 30 × 24 × 3,600 × 1,000, added
                        // to the current time.
                        long validUntil = response.optLong("expiresAt", System.currentTimeMillis() + 2592000000L); // 30 days fallback
                        // Throws if the completed sign-in has no user, instead of saving a session
                        // with a null id.
                        String userId = Objects.requireNonNull(task.getResult().getUser()).getUid();

                        sessionManager.saveSession(newAccessToken, userId, validUntil);

                        // Weekly view counters are checked before going home, the same as on the
                        // direct home path.
                        performStartupChecks(userId);
                        navigateToHome();
                    } else {
                        // Firebase custom sign-in failed
                        sessionManager.clearSession();
                        navigateToWelcome();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // Refresh failed: clear the session and start over.
                sessionManager.clearSession();
                navigateToWelcome();
            }
        });
    }

    private void performStartupChecks(String userId) {
        // With no user id there is nothing to reset.
        if (userId == null) return;
        AccessControlManager.checkAndResetWeeklyViews(userId);
    }

    private void navigateToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Forwards a requested target fragment to the home screen, so a deep link survives the
        // launch screen.
        if (getIntent().hasExtra("NAVIGATE_TO_FRAGMENT")) {
            String fragmentToNavigate = getIntent().getStringExtra("NAVIGATE_TO_FRAGMENT");
            intent.putExtra("NAVIGATE_TO_FRAGMENT", fragmentToNavigate);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void navigateToWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }

    private void checkForUpdate() {
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        remoteConfigManager.fetchRemoteConfig(() -> {
            // The session check runs only after the remote config has been fetched.
            new Handler(getMainLooper()).post(() -> {
                // Skip if the activity was closed while the config was being fetched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (remoteConfigManager.isMaintenanceMode()) {
                    Intent intent = new Intent(MainActivity.this, MaintenanceActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                long minSupportedVersionCode = remoteConfigManager.getMinSupportedVersionCode();

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // versionCode is the int version code. For example, a current 12 below a
                    // minimum of 15 leads to the update screen.
                    long currentVersionCode = pInfo.versionCode;

                    if (currentVersionCode < minSupportedVersionCode) {
                        Intent intent = new Intent(MainActivity.this, UpdateRequiredActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the version gate is skipped and startup
                    // continues with the session check.
                    Log.e(TAG, "Package name not found", e);
                }
                // Session check runs after all other startup checks are complete.
                checkSessionAndNavigate();
            });
        });
    }
}
