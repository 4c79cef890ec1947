/*
 * Registers a user by phone in two stages on one screen: the first tap validates the name and
 * phone, normalizes the number and asks the OTP backend to send a code; the second tap verifies
 * the code, typed or auto-filled from an SMS, read from the same field. A verified response
 * supplies a Firebase custom token that signs the user in, after which the session is saved and a
 * users document keyed by the Firebase uid is written to Firestore. An optional referral code is
 * then claimed through the curriculum API. The isOtpStage flag and the pending fields carry state
 * between stages, and once the Firestore write succeeds each outcome ends in navigateToMain.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.Models.GenericMutationResponse;
import com.rallenia.mphunzitsiwanga.Models.ReferralRequest;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.OtpApi;
import com.rallenia.mphunzitsiwanga.Utils.ReferralUtil;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";
    /**
     * Base address handed to OtpApi for both the request and the verify calls.
     */
    private static final String BASE_URL = ServerAddress.of("https://backend.example");

    private TextInputEditText inputFullName, inputPhoneNumber, inputReferralCode;
    private TextInputLayout inputLayoutReferralCode;
    private MaterialButton buttonRegisterPhone;
    private ProgressBar progressBar;
    private SessionManager sessionManager;
    private OtpApi otpApi;
    private FirebaseAuth mAuth;

    /**
     * False until an OTP request succeeds; the button listener reads it to choose between
     * requesting and verifying, and nothing on this screen sets it back to false.
     */
    private boolean isOtpStage = false;
    /**
     * Captured only when the OTP request succeeds, so later edits to the fields cannot change what
     * is verified and saved; pendingPhone already holds the normalized 265 form.
     */
    private String pendingPhone = null;
    private String pendingFullName = null;
    private String pendingReferralCode = null;

    /**
     * Null until beginSmsAutoFill registers it and reset to null on unregister, so at most one
     * receiver is registered at a time.
     */
    private BroadcastReceiver smsReceiver = null;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the consent screen returns the full SMS text.
     */
    private final ActivityResultLauncher<Intent> smsConsentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String message = result.getData().getStringExtra(
                            com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_SMS_MESSAGE
                    );
                    if (message != null) {
                        // Every non-digit is stripped, so "Your code is 4821" becomes "4821". It
                        // is written into the phone field, which holds the OTP in stage two, and
                        // at four or more digits it is submitted at once.
                        String otpDigits = message.replaceAll("\\D", "");
                        if (!otpDigits.isEmpty()) {
                            inputPhoneNumber.setText(otpDigits);
                            if (otpDigits.length() >= 4) verifyOtpInlineAsync();
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Bind UI
        inputFullName = findViewById(R.id.input_full_name);
        inputPhoneNumber = findViewById(R.id.input_phone_number);
        inputReferralCode = findViewById(R.id.input_referral_code);
        inputLayoutReferralCode = findViewById(R.id.input_layout_referral_code); // Find Layout
        buttonRegisterPhone = findViewById(R.id.button_register_phone);
        View textGoToLogin = findViewById(R.id.text_go_to_login);
        progressBar = findViewById(R.id.progress_bar);

        sessionManager = new SessionManager(this);
        otpApi = new OtpApi(BASE_URL);
        mAuth = FirebaseAuth.getInstance();

        // One button serves both stages, and which action runs depends only on isOtpStage.
        buttonRegisterPhone.setOnClickListener(v -> {
            if (!isOtpStage) startPhoneRegistrationAsync();
            else verifyOtpInlineAsync();
        });

        textGoToLogin.setOnClickListener(v -> {
            startActivity(new Intent(RegisterActivity.this, MainActivity.class));
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SMS receiver so it does not outlive the activity; unregisterSmsReceiver
        // tolerates a receiver that was never registered.
        unregisterSmsReceiver();
    }

    private void startPhoneRegistrationAsync() {
        inputFullName.setError(null);
        inputPhoneNumber.setError(null);
        String fullName = Objects.requireNonNull(inputFullName.getText()).toString().trim();
        String rawPhone = Objects.requireNonNull(inputPhoneNumber.getText()).toString().trim();

        if (TextUtils.isEmpty(fullName)) {
            inputFullName.setError(getString(R.string.full_name_is_required));
            inputFullName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(rawPhone)) {
            inputPhoneNumber.setError(getString(R.string.phone_number_is_required));
            inputPhoneNumber.requestFocus();
            return;
        }

        // Null means the digits do not reduce to one of the formats normalizePhone accepts, so no
        // request is sent.
        String phone = normalizePhone(rawPhone);
        if (phone == null) {
            inputPhoneNumber.setError(getString(R.string.invalid_phone_number));
            inputPhoneNumber.requestFocus();
            return;
        }

        // Capture the Referral Code (if any)
        String referral = inputReferralCode.getText() != null ? inputReferralCode.getText().toString().trim() : null;

        // Disabling the button keeps a second tap from sending another request while this one
        // runs, and both callbacks re-enable it.
        setInProgress(true);
        OtpApi.OtpCallback cb = new OtpApi.OtpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                setInProgress(false);
                // The pending values are committed only on success, so a failed request leaves the
                // screen in the first stage with nothing stored.
                pendingPhone = phone;
                pendingFullName = fullName;
                pendingReferralCode = referral; // Store it
                switchToOtpInput();
            }

            @Override
            public void onFailure(String error) {
                setInProgress(false);
                Toast.makeText(RegisterActivity.this, getString(R.string.request_failed, error), Toast.LENGTH_LONG).show();
            }
        };

        otpApi.requestOtpAsync(phone, cb);
    }

    private void switchToOtpInput() {
        isOtpStage = true;
        // From here on the phone field carries the OTP: it is cleared, re-hinted and set to
        // numeric input, and its text is read as the code.
        inputPhoneNumber.setText("");
        inputPhoneNumber.setHint(getString(R.string.enter_otp));
        inputPhoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputLayoutReferralCode.setVisibility(View.GONE); // Hide Referral in Step 2
        buttonRegisterPhone.setText(getString(R.string.verify_otp));
        Toast.makeText(this, getString(R.string.we_sent_a_code_to, pendingPhone), Toast.LENGTH_LONG).show();
        // Started only after the switch, because the consent result is written into the field as
        // an OTP.
        beginSmsAutoFill();
    }

    private void verifyOtpInlineAsync() {
        String otp = Objects.requireNonNull(inputPhoneNumber.getText()).toString().trim();
        if (TextUtils.isEmpty(otp)) {
            inputPhoneNumber.setError(getString(R.string.enter_the_otp_code));
            inputPhoneNumber.requestFocus();
            return;
        }
        // Guards against verifying before an OTP request has succeeded, when there is no phone to
        // verify against.
        if (pendingPhone == null || pendingFullName == null) {
            Toast.makeText(this, getString(R.string.unexpected_state_please_restart_registration), Toast.LENGTH_LONG).show();
            return;
        }

        setInProgress(true);
        OtpApi.OtpCallback cb = new OtpApi.OtpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString with a null fallback yields null when the key is absent; that counts
                // as failure, and progress is cleared here because no further async step follows.
                String firebaseToken = response.optString("firebaseToken", null);
                if (firebaseToken == null) {
                    setInProgress(false);
                    Toast.makeText(RegisterActivity.this, "Authentication failed. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The backend-issued custom token signs the user into Firebase, and the resulting
                // uid, not the phone, keys both the session and the Firestore document.
                mAuth.signInWithCustomToken(firebaseToken)
                        .addOnSuccessListener(authResult -> {
                            String uid = Objects.requireNonNull(authResult.getUser()).getUid();
                            String mongoToken = response.optString("token", null);
                            // Without an expiresAt from the server, the session lasts 30 days from
                            // now: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, kept in long
                            // arithmetic by the 30L.
                            long expiresAt = response.optLong("expiresAt", System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000L));

                            // mongoToken is null when the response has no token key, and it is
                            // passed on unchanged.
                            sessionManager.saveSession(mongoToken, uid, expiresAt);
                            // Pass UID to Firestore creation step
                            createFirestoreUserThenFinish(uid, pendingFullName, pendingPhone);
                        })
                        .addOnFailureListener(e -> {
                            Log.e(TAG, "Firebase custom auth failed", e);
                            setInProgress(false);
                            Toast.makeText(RegisterActivity.this, "Firebase authentication failed.", Toast.LENGTH_LONG).show();
                        });
            }

            @Override
            public void onFailure(String error) {
                setInProgress(false);
                // A failed verification shows the error on the field and stays in the OTP stage,
                // so another code can be tried.
                inputPhoneNumber.setError(error);
            }
        };

        otpApi.verifyOtpAsync(pendingPhone, otp, cb);
    }

    /**
     * Creates the user profile in Firestore.
     * After success, it triggers the Referral Claim if a code exists.
     */
    private void createFirestoreUserThenFinish(String uid, String fullName, String phoneNumber) {
        // Generate a referral code for this new user
        String newReferralCode = ReferralUtil.generateShortCode();

        // set() on users/{uid} writes the whole document, replacing any existing one for that uid.
        // The serverTimestamp placeholders are filled by Firestore on write, so createdAt and
        // lastSeen use server time.
        Map<String, Object> newUser = new HashMap<>();
        newUser.put("fullName", fullName);
        newUser.put("phoneNumber", phoneNumber);
        newUser.put("district", "unknown");
        newUser.put("schoolType", "unknown");
        newUser.put("createdAt", com.google.firebase.firestore.FieldValue.serverTimestamp());
        newUser.put("freeTrialsRemaining", 0);
        newUser.put("isSubscribed", false);
        newUser.put("lastSeen", com.google.firebase.firestore.FieldValue.serverTimestamp());
        newUser.put("referralCode", newReferralCode); // Save the generated code

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .set(newUser)
                .addOnSuccessListener(aVoid -> {
                    // --- STEP 1 COMPLETE: Check if we need to claim a referral ---
                    if (pendingReferralCode != null && !pendingReferralCode.isEmpty()) {
                        // Progress is not cleared here because claimReferralCode clears it and
                        // navigates in every one of its branches.
                        claimReferralCode(pendingReferralCode);
                    } else {
                        // No code to claim, finish up
                        setInProgress(false);
                        Toast.makeText(this, getString(R.string.registration_successful), Toast.LENGTH_SHORT).show();
                        navigateToMain();
                    }
                })
                .addOnFailureListener(e -> {
                    // After a failed write the user is already signed in and the session saved,
                    // but the screen stays in the OTP stage without navigating.
                    setInProgress(false);
                    Toast.makeText(this, getString(R.string.error_saving_user, e.getMessage()), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Calls the backend to claim the referral code.
     */
    private void claimReferralCode(String code) {
        // We need a fresh Firebase ID Token to call the backend
        if (mAuth.getCurrentUser() != null) {
            // getIdToken(true) forces a refresh instead of returning a cached token.
            mAuth.getCurrentUser().getIdToken(true).addOnSuccessListener(result -> {
                String firebaseToken = result.getToken();
                // Set token in CurriculumClient so Retrofit uses it
                CurriculumClient.setFirebaseToken(firebaseToken);

                CurriculumClient.getClient().claimReferral(new ReferralRequest(code))
                        .enqueue(new retrofit2.Callback<GenericMutationResponse>() {
                            @Override
                            public void onResponse(Call<GenericMutationResponse> call, Response<GenericMutationResponse> response) {
                                setInProgress(false); // Done loading
                                // Only a successful HTTP response whose body reports success
                                // counts; anything else falls through to a warning toast.
                                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                    Toast.makeText(RegisterActivity.this, "Registration & Referral successful! You got 1 free download.", Toast.LENGTH_LONG).show();
                                } else {
                                    // If referral fails (invalid code, etc), still let them in, but show a warning
                                    String msg = "Registered successfully, but invalid referral code.";
                                    // The error body's message replaces the default warning when
                                    // it is JSON with a message key; any failure to read or parse
                                    // it keeps the default.
                                    if (response.errorBody() != null) {
                                        try {
                                            // parse the error message from the response body
                                            org.json.JSONObject errObj = new org.json.JSONObject(response.errorBody().string());
                                            if (errObj.has("message")) msg = errObj.getString("message");
                                        } catch (Exception ignored) {}
                                    }
                                    Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_LONG).show();
                                }
                                // Navigation follows either outcome, so a rejected referral code
                                // never blocks entry.
                                navigateToMain();
                            }

                            @Override
                            public void onFailure(Call<GenericMutationResponse> call, Throwable t) {
                                setInProgress(false);
                                // A network failure is not reported as a referral problem; the
                                // toast only confirms the registration.
                                Toast.makeText(RegisterActivity.this, "Registration successful.", Toast.LENGTH_SHORT).show();
                                navigateToMain(); // Still go to main activity even if referral fails
                            }
                        });
            }).addOnFailureListener(e -> {
                // If the token refresh fails, the referral is dropped without notice and the user
                // still proceeds.
                setInProgress(false);
                navigateToMain();
            });
        } else {
            // With no signed-in user there is no token for the claim, so it is skipped.
            setInProgress(false);
            navigateToMain();
        }
    }

    private void beginSmsAutoFill() {
        try {
            com.google.android.gms.auth.api.phone.SmsRetrieverClient client = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this);
            // A null sender asks for consent on a message from any sender; a failure to start is
            // only logged, and manual entry still works.
            client.startSmsUserConsent(null);
        } catch (Exception e) { Log.w(TAG, "SmsRetriever start failed", e); }

        // Guarded so repeated calls never register a second receiver.
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        if (extras == null) return;
                        // Only a SUCCESS status carries a consent intent; other statuses, such as
                        // a timeout, are ignored.
                        com.google.android.gms.common.api.Status status = (com.google.android.gms.common.api.Status) extras.get(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_STATUS);
                        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                            Intent consentIntent = extras.getParcelable(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_CONSENT_INTENT);
                            if (consentIntent != null) {
                                // Launching shows the system consent screen, and its result is
                                // handled by smsConsentLauncher.
                                try { smsConsentLauncher.launch(consentIntent); } catch (ActivityNotFoundException e) { Log.w(TAG, "Consent activity not found", e); }
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION);
            // Play services sends the broadcast from its own app: the receiver is exported (the
            // flags overload, from API 33) and takes it only from a sender holding SEND_PERMISSION.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(smsReceiver, filter, com.google.android.gms.auth.api.phone.SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
            else registerReceiver(smsReceiver, filter, com.google.android.gms.auth.api.phone.SmsRetriever.SEND_PERMISSION, null);
        }
    }

    private void unregisterSmsReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is swallowed, so a second call does no harm.
        try { if (smsReceiver != null) { unregisterReceiver(smsReceiver); smsReceiver = null; } } catch (IllegalArgumentException ignored) {}
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    /**
     * Toggles the progress bar and the single action button together, which is what stops
     * overlapping requests between each async start and end.
     */
    private void setInProgress(boolean inProgress) {
        if (inProgress) { progressBar.setVisibility(View.VISIBLE); buttonRegisterPhone.setEnabled(false); }
        else { progressBar.setVisibility(View.GONE); buttonRegisterPhone.setEnabled(true); }
    }

    private void navigateToMain() {
        Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task before MainActivity starts, so Back
        // cannot return to registration; finish() also closes this screen.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Keeps digits only, then accepts two shapes. "+265 991 234 567" gives "265991234567" (12
     * digits starting 265), which is rewritten to "0991234567". That, like a typed "0881234567",
     * is 10 digits starting 08 or 09 and returns 265 plus the digits after the leading 0, giving
     * "265991234567". Every other input, including null, returns null.
     */
    public static String normalizePhone(String raw) {
        if (raw == null) return null;
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.length() == 12 && digits.startsWith("265")) digits = "0" + digits.substring(3);
        if (digits.length() == 10 && (digits.startsWith("08") || digits.startsWith("09"))) return "265" + digits.substring(1);
        return null;
    }
}
