/*
 * First step of phone sign-in. It reads a phone number, normalizes it to Malawi country-prefixed
 * digits, and asks the OTP service to send a code. On success it opens OtpVerificationActivity
 * with the normalized number in the "PHONE" extra. The continue button is disabled while the
 * request is outstanding so it cannot be sent twice. On failure the button is re-enabled and the
 * error is shown as a toast.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.OtpApi;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class WelcomeActivity extends AppCompatActivity {

    private static final String BASE_URL = ServerAddress.of("https://otp-api.example");

    private TextInputEditText inputPhone;
    private MaterialButton buttonContinue;
    private ProgressBar progressBar;

    private OtpApi otpApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        inputPhone = findViewById(R.id.input_phone_welcome);
        buttonContinue = findViewById(R.id.button_continue_welcome);
        progressBar = findViewById(R.id.progress_bar_welcome);

        otpApi = new OtpApi(BASE_URL);

        buttonContinue.setOnClickListener(v -> onContinueClicked());
    }

    private void onContinueClicked() {
        // Clears any earlier error so a corrected entry doesn't keep showing it.
        inputPhone.setError(null);

        // Trimming runs before the empty check, so input made only of spaces counts as missing.
        String raw = Objects.requireNonNull(inputPhone.getText()).toString().trim();
        if (TextUtils.isEmpty(raw)) {
            inputPhone.setError("Phone number is required");
            inputPhone.requestFocus();
            return;
        }
        String phone = normalizePhone(raw);
        // For example, "12345" has five digits, fits no accepted length, and is rejected here.
        if (phone == null) {
            inputPhone.setError("Invalid phone number");
            inputPhone.requestFocus();
            return;
        }

        setInProgress(true);

        otpApi.requestOtpAsync(phone, new OtpApi.OtpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Progress is reset before navigating, so the button is usable again if the user
                // comes back to this screen.
                setInProgress(false);
                // Start OtpVerificationActivity and pass phone
                Intent i = new Intent(WelcomeActivity.this, OtpVerificationActivity.class);
                // The extra carries the normalized form, such as "265991234567", not the raw text
                // the user typed.
                i.putExtra("PHONE", phone);
                startActivity(i);
            }

            @Override
            public void onFailure(String errorMessage) {
                setInProgress(false);
                runOnUiThread(() -> Toast.makeText(WelcomeActivity.this, "Failed: " + errorMessage, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void setInProgress(final boolean inProgress) {
        // runOnUiThread runs the block at once when called on the main thread and posts it
        // otherwise, so the OTP callbacks can call this from any thread.
        runOnUiThread(() -> {
            if (inProgress) {
                progressBar.setVisibility(View.VISIBLE);
                buttonContinue.setEnabled(false);
            } else {
                progressBar.setVisibility(View.GONE);
                buttonContinue.setEnabled(true);
            }
        });
    }

    /**
     * Normalize Malawi phone input to country-prefixed digits for the backend.
     * Non-digits are stripped; a 10-digit number starting with 0 or a 9-digit
     * local number gets the 265 prefix, and 12 digits starting 265 are kept.
     *
     * Returns null for null input and for any other number of digits.
     */
    public static String normalizePhone(String raw) {
        // Digits are pulled out first, so "+265 991-234-567" becomes "265991234567" before the
        // length rules run.
        if (raw == null) return null;
        // Remove everything except digits
        String digits = raw.replaceAll("[^0-9]", "");

        // Handle "0xxxxxxxxx" (10 digits starting with 0) -> 265xxxxxxxxx
        if (digits.length() == 10 && digits.startsWith("0")) {
            // "0991234567" drops its leading 0 and gains 265, giving "265991234567".
            return "265" + digits.substring(1);
        }

        // Handle 9-digit local numbers (without leading 0) -> 265xxxxxxxxx
        if (digits.length() == 9) {
            // "991234567" is prefixed unchanged, giving "265991234567".
            return "265" + digits;
        }

        // Twelve digits starting with 265 pass through as is. An 11-digit number, or 12 digits
        // with any other start, returns null.
        return digits.length() == 12 && digits.startsWith("265") ? digits : null;
    }
}
