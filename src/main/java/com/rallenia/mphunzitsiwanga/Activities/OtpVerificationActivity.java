/*
 * Verifies a phone number with a one-time code and then signs the user in. The phone comes from
 * the launching intent. From launch, the code is polled from the OTP service every 3 s, up to 10
 * times; a returned code is filled in and submitted automatically, or the user can type it and tap
 * verify. A successful verify returns a Firebase custom token, which is used to sign in; the
 * session is saved and the Firestore users document decides whether to open the home screen or the
 * registration screen. The polling handler and runnable are shared state, and nulling them in
 * stopOtpPolling stops any further rescheduling.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.OtpApi;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Objects;

import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class OtpVerificationActivity extends AppCompatActivity {

    private static final String BASE_URL = ServerAddress.of("https://otp-service.example");
    /**
     * Together with MAX_POLLING_ATTEMPTS, polling covers about 10 × 3 s = 30 s, plus request time,
     * before it gives up.
     */
    private static final int POLLING_INTERVAL_MS = 3000;
    private static final int MAX_POLLING_ATTEMPTS = 10;

    private String phone;

    private OtpApi otpApi;
    private SessionManager sessionManager;
    private FirebaseAuth mAuth;

    private TextInputEditText inputCode;
    private MaterialButton buttonVerify;
    private ProgressBar progressBar;
    private TextView textResend, textInstructions;

    // Polling Variables
    private Handler otpPollingHandler;
    private Runnable otpPollingRunnable;
    /**
     * Counts fetches started, including failed ones; startOtpPolling resets it, and both the
     * runnable and scheduleNextPoll check it against the limit.
     */
    private int pollingAttempts = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        // Every OtpApi call needs the phone, and it is also forwarded to registration; without it
        // the activity finishes before any view is bound or polling starts.
        phone = getIntent().getStringExtra("PHONE");
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "Error: Phone number missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        inputCode = findViewById(R.id.input_otp_code);
        buttonVerify = findViewById(R.id.button_verify_otp);
        progressBar = findViewById(R.id.progress_bar_otp);
        textResend = findViewById(R.id.text_resend_code);
        textInstructions = findViewById(R.id.text_otp_instruction);

        textInstructions.setText("Enter the code sent to " + phone);

        otpApi = new OtpApi(BASE_URL);
        sessionManager = new SessionManager(this);
        mAuth = FirebaseAuth.getInstance();

        buttonVerify.setOnClickListener(v -> onVerifyClicked());
        textResend.setOnClickListener(v -> onResendClicked());

        // Must run after otpApi is created, because the runnable calls it.
        startOtpPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending poll so the runnable is not run after destroy, and nulls the fields so
        // later callbacks cannot reschedule.
        stopOtpPolling();
    }

    private void startOtpPolling() {
        otpPollingHandler = new Handler(Looper.getMainLooper());
        pollingAttempts = 0;

        otpPollingRunnable = () -> {
            // After the tenth run pollingAttempts is 10, so both this guard and scheduleNextPoll
            // (10 < 10 is false) end polling.
            if (pollingAttempts >= MAX_POLLING_ATTEMPTS) {
                return;
            }
            pollingAttempts++;

            otpApi.fetchOtpAsync(phone, new OtpApi.OtpCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    Log.d("OtpActivity", "Fetch OTP Success");
                    // With a null fallback, a missing key gives null; a null or empty value means
                    // no code is ready yet, so another poll is scheduled.
                    String otp = data.optString("otp", null);
                    if (otp != null && !otp.isEmpty()) {
                        // Stops before the UI update so no further fetch is queued once a code is
                        // found.
                        stopOtpPolling();
                        runOnUiThread(() -> {
                            inputCode.setText(otp);
                            Toast.makeText(OtpVerificationActivity.this, "OTP Auto-filled", Toast.LENGTH_SHORT).show();
                            
                            // Submits through the same path as a manual tap.
                            onVerifyClicked();
                        });
                    } else {
                        scheduleNextPoll();
                    }
                }

                @Override
                public void onFailure(String error) {
                    Log.e("OtpActivity", "Fetch OTP Error: " + error);
                    scheduleNextPoll();
                }
            });
        };

        // The first fetch waits one interval. Each later one is posted only from a callback, so at
        // most one fetch is in flight.
        otpPollingHandler.postDelayed(otpPollingRunnable, POLLING_INTERVAL_MS);
    }

    private void scheduleNextPoll() {
        // Becomes a no-op once stopOtpPolling has nulled the fields or the attempt limit is
        // reached.
        if (otpPollingHandler != null && otpPollingRunnable != null && pollingAttempts < MAX_POLLING_ATTEMPTS) {
            otpPollingHandler.postDelayed(otpPollingRunnable, POLLING_INTERVAL_MS);
        }
    }

    private void stopOtpPolling() {
        if (otpPollingHandler != null && otpPollingRunnable != null) {
            otpPollingHandler.removeCallbacks(otpPollingRunnable);
            otpPollingHandler = null;
            otpPollingRunnable = null;
        }
    }

    private void onVerifyClicked() {
        // requireNonNull throws if the field's text is null. A blank entry is trimmed to empty and
        // rejected without a request.
        String code = Objects.requireNonNull(inputCode.getText()).toString().trim();
        if (TextUtils.isEmpty(code)) {
            inputCode.setError("Code required");
            return;
        }

        // Verify and resend stay disabled until a failure path or the Firestore lookup clears
        // progress.
        setInProgress(true);

        otpApi.verifyOtpAsync(phone, code, new OtpApi.OtpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                String firebaseToken = data.optString("firebaseToken", null);

                // A response without firebaseToken is treated as a failed authentication.
                if (firebaseToken != null) {
                    mAuth.signInWithCustomToken(firebaseToken).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // The session stores this separate "token" value, not the Firebase
                            // token; it is null if the response lacks it.
                            String customToken = data.optString("token", null);
                            FirebaseUser user = task.getResult().getUser();
                            // Throws if the sign-in result carries no user.
                            String uid = Objects.requireNonNull(user).getUid();

                            // SAVE SESSION
                            long expiresAt = data.optLong("expiresAt", System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000));
                            // When expiresAt is absent, the expiry defaults to now plus 30 × 24 ×
                            // 60 × 60 × 1000 = 2,592,000,000 ms, that is 30 days.
                            sessionManager.saveSession(customToken, uid, expiresAt);

                            // CHECK FIRESTORE PROFILE
                            checkUserProfileAndRedirect(uid);

                        } else {
                            setInProgress(false);
                            runOnUiThread(() -> Toast.makeText(OtpVerificationActivity.this, "Firebase Auth failed.", Toast.LENGTH_SHORT).show());
                        }
                    });
                } else {
                    setInProgress(false);
                    runOnUiThread(() -> Toast.makeText(OtpVerificationActivity.this, "Authentication failed.", Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void onFailure(String error) {
                setInProgress(false);
                runOnUiThread(() -> {
                    Toast.makeText(OtpVerificationActivity.this, "Verify failed: " + error, Toast.LENGTH_LONG).show();
                    inputCode.setError("Invalid code");
                });
            }
        });
    }

    private void checkUserProfileAndRedirect(String uid) {
        // Progress stays shown through the lookup and is cleared on either outcome.
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
                .addOnSuccessListener(documentSnapshot -> {
                    setInProgress(false);
                    Intent intent;

                    // If document exists AND has a name, go Home
                    if (documentSnapshot.exists() && documentSnapshot.contains("fullName")) {
                        // The profile counts as complete only if the document exists and has a
                        // fullName field, whatever that field holds.
                        intent = new Intent(this, HomeActivity.class);
                        // Clears the task so Back from home cannot return to the sign-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // Otherwise, go to Registration
                        intent = new Intent(this, CompleteRegistrationActivity.class);
                        // Registration gets the phone, and finish removes this screen from the
                        // back stack.
                        intent.putExtra("PHONE", phone);
                        startActivity(intent);
                        finish();
                    }
                })
                .addOnFailureListener(e -> {
                    setInProgress(false);
                    // Default to registration if Firestore fails (safety fallback)
                    Log.e("OtpActivity", "Error checking user", e);
                    // Any Firestore error routes to registration, the same as a missing profile.
                    startActivity(new Intent(this, CompleteRegistrationActivity.class).putExtra("PHONE", phone));
                    finish();
                });
    }

    private void onResendClicked() {
        // Disables both controls during the request. Resending does not restart the stopped or
        // exhausted polling.
        setInProgress(true);

        otpApi.requestOtpAsync(phone, new OtpApi.OtpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                setInProgress(false);
                runOnUiThread(() -> Toast.makeText(OtpVerificationActivity.this, "Code resent!", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onFailure(String error) {
                setInProgress(false);
                runOnUiThread(() -> Toast.makeText(OtpVerificationActivity.this, "Resend failed: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void setInProgress(boolean inProgress) {
        // Posting to the UI thread lets the OtpApi and Firebase callbacks call this directly.
        runOnUiThread(() -> {
            if (inProgress) {
                progressBar.setVisibility(View.VISIBLE);
                buttonVerify.setEnabled(false);
                textResend.setEnabled(false);
            } else {
                progressBar.setVisibility(View.GONE);
                buttonVerify.setEnabled(true);
                textResend.setEnabled(true);
            }
        });
    }
}
