/*
 * Finishes sign-up for an already-authenticated Firebase user by merging a profile document into
 * users/{uid}, with defaults, zero credits and a fresh referral code of the user's own.
 * Firestore's merge option keeps fields not in the map but overwrites every listed key, so
 * repeating this step resets them. Only after that write succeeds is an entered referral code
 * claimed through CurriculumClient with a freshly refreshed ID token. Every path after a
 * successful write ends in finishRegistration; only a failed profile write leaves the user on this
 * screen with the button re-enabled.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.Models.GenericMutationResponse;
import com.rallenia.mphunzitsiwanga.Models.ReferralRequest;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.ReferralUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompleteRegistrationActivity extends AppCompatActivity {

    private TextInputEditText inputFullName, inputReferralCode;
    private MaterialButton buttonComplete;
    private ProgressBar progressBar;

    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    /**
     * Set only when the launching intent carries "PHONE"; otherwise it stays null and no phone
     * number is saved.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_registration);

        inputFullName = findViewById(R.id.input_full_name_complete);
        inputReferralCode = findViewById(R.id.input_referral_code_complete);
        buttonComplete = findViewById(R.id.button_complete_setup);
        progressBar = findViewById(R.id.progress_bar_complete);

        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();

        if (getIntent().hasExtra("PHONE")) {
            phone = getIntent().getStringExtra("PHONE");
        }

        buttonComplete.setOnClickListener(v -> onCompleteClicked());
    }

    private void onCompleteClicked() {
        // requireNonNull throws if the field returns no Editable; trimming means an all-space name
        // counts as empty.
        String name = Objects.requireNonNull(inputFullName.getText()).toString().trim();

        if (TextUtils.isEmpty(name)) {
            inputFullName.setError("Name is required");
            return;
        }

        // 1. Double-check User Authentication explicitly
        FirebaseUser u = mAuth.getCurrentUser();
        // Checked again here because the uid is needed for the document path and the token
        // request.
        if (u == null) {
            Toast.makeText(this, "Session error. Please restart.", Toast.LENGTH_SHORT).show();
            return;
        }

        setInProgress(true);

        // 2. Prepare User Data
        Map<String, Object> userData = new HashMap<>();
        userData.put("fullName", name);
        if (phone != null) userData.put("phoneNumber", phone);

        // Defaults
        userData.put("district", "unknown");
        userData.put("schoolType", "unknown");
        userData.put("createdAt", FieldValue.serverTimestamp());

        // Initial Credit Settings (0 Credits)
        userData.put("freeTrialsRemaining", 0);
        userData.put("isSubscribed", false);
        userData.put("lastSeen", FieldValue.serverTimestamp());

        // Generate Referral Code for this user
        userData.put("referralCode", ReferralUtil.generateShortCode());

        // 3. Write to Firestore
        db.collection("users").document(u.getUid())
                .set(userData, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    // 4. Handle Referral Logic
                    String refCode = inputReferralCode.getText() != null
                            ? inputReferralCode.getText().toString().trim()
                            : "";

                    // Runs only after the profile write succeeds, so the claim always targets an
                    // existing user document.
                    if (!refCode.isEmpty()) {
                        claimReferralCode(refCode);
                    } else {
                        // With no code entered, registration ends immediately without any network
                        // call.
                        setInProgress(false);
                        finishRegistration();
                    }
                })
                .addOnFailureListener(e -> {
                    setInProgress(false);
                    Toast.makeText(CompleteRegistrationActivity.this,
                            "Error saving profile: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    private void claimReferralCode(String code) {
        // Safety Check: Ensure we have a user before asking for a token
        if (mAuth.getCurrentUser() == null) {
            setInProgress(false);
            finishRegistration();
            return;
        }

        // Passing true forces a token refresh instead of reusing a cached one.
        mAuth.getCurrentUser().getIdToken(true)
                .addOnSuccessListener(result -> {
                    // Stores the token for CurriculumClient before getClient is called, so the
                    // claim request can carry it.
                    CurriculumClient.setFirebaseToken(result.getToken());
                    CurriculumClient.getClient().claimReferral(new ReferralRequest(code))
                            .enqueue(new Callback<GenericMutationResponse>() {
                                @Override
                                public void onResponse(Call<GenericMutationResponse> call, Response<GenericMutationResponse> response) {
                                    setInProgress(false);
                                    // Success needs a 2xx status, a body, and that body's success
                                    // flag all true.
                                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                        Toast.makeText(CompleteRegistrationActivity.this,
                                                "Registration & Referral successful! You got 1 free download.", Toast.LENGTH_LONG).show();
                                    } else {
                                        String msg = "Note: Invalid referral code provided.";
                                        if (response.errorBody() != null) {
                                            try {
                                                // A "message" field in the error body replaces the
                                                // default text; any read or parse error keeps the
                                                // default.
                                                JSONObject err = new JSONObject(response.errorBody().string());
                                                if (err.has("message")) msg = err.getString("message");
                                            } catch (Exception ignored) {}
                                        }
                                        Toast.makeText(CompleteRegistrationActivity.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                    // Called whether the claim succeeded or not, so a bad code
                                    // never blocks account creation.
                                    finishRegistration();
                                }

                                @Override
                                public void onFailure(Call<GenericMutationResponse> call, Throwable t) {
                                    setInProgress(false);
                                    // Don't block the user, just continue
                                    Toast.makeText(CompleteRegistrationActivity.this, "Code check failed, but account created.", Toast.LENGTH_SHORT).show();
                                    finishRegistration();
                                }
                            });
                })
                .addOnFailureListener(e -> {
                    // A failed token fetch skips the claim silently and still completes
                    // registration.
                    setInProgress(false);
                    finishRegistration();
                });
    }

    private void finishRegistration() {
        Intent intent = new Intent(CompleteRegistrationActivity.this, HomeActivity.class);
        // Clearing the task removes this screen and any earlier sign-up screens, so back cannot
        // return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setInProgress(boolean inProgress) {
        // Posted to the main thread because it is also called from Firebase and Retrofit
        // callbacks.
        runOnUiThread(() -> {
            if (inProgress) {
                progressBar.setVisibility(View.VISIBLE);
                buttonComplete.setEnabled(false);
            } else {
                progressBar.setVisibility(View.GONE);
                buttonComplete.setEnabled(true);
            }
        });
    }
}
