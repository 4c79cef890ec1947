/*
 * Collects scheme-of-work parameters from a form, checks sign-in, subscription tier and weekly
 * usage, and only then enables generation. onCreate wires the views, builds the HTTP client and
 * fills the dropdowns before checkUserStatus runs, because the status callbacks relabel and rewire
 * the generate button. handleSchemeGeneration validates the form, posts a JSON payload, and on
 * success hands the raw response to SchemeResultActivity. Usage limits are re-read after each
 * successful generation and after a 403, so the button label tracks the weekly count. The form is
 * locked by setUiInProgress during the request, and fail unlocks it and shows an alert dialog.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AuthManager;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.Utils.UsageManager;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class AISchemeGeneratorActivity extends AppCompatActivity {

    private static final String TAG = "AISchemeGenerator";

    // Form Views
    private AutoCompleteTextView autocompleteSubject, autocompleteForm, autocompleteTerm, autocompleteStudentAbility;
    private TextInputEditText inputYear, inputTermLength;
    /**
     * Holds one checkable chip per week of the term; a checked chip marks that week as excluded.
     */
    private ChipGroup chipGroupExcludedWeeks;
    private Button buttonGenerateScheme;
    private CircularProgressIndicator progressIndicator;

    // Back-end Components
    private AuthManager authManager;
    /**
     * Built once in onCreate and shared by every generation request from this screen.
     */
    private OkHttpClient client;
    /**
     * Content type for the request body created in handleSchemeGeneration.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aischeme_generator);

        authManager = new AuthManager(this);

        initializeToolbar();
        initializeViews();
        initializeHttpClient();
        setupDropdowns();
        checkUserStatus();

        // Listener to check when a term length is entered to update the chips
        inputTermLength.setOnFocusChangeListener((v, hasFocus) -> {
            // Chips are rebuilt only when the term-length field loses focus, not on each
            // keystroke.
            if (!hasFocus) {
                updateWeekSelectionChips();
            }
        });
    }

    private void initializeToolbar() {
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
    }

    private void initializeViews() {
        autocompleteSubject = findViewById(R.id.autocomplete_subject);
        autocompleteForm = findViewById(R.id.autocomplete_form);
        autocompleteTerm = findViewById(R.id.autocomplete_term);
        autocompleteStudentAbility = findViewById(R.id.autocomplete_student_ability);
        inputYear = findViewById(R.id.input_year);
        inputTermLength = findViewById(R.id.input_term_length);
        chipGroupExcludedWeeks = findViewById(R.id.chip_group_excluded_weeks);
        buttonGenerateScheme = findViewById(R.id.button_generate_scheme);
        progressIndicator = findViewById(R.id.progress_indicator_scheme);
    }

    private void initializeHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, including the userId in the payload.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Ninety-second connect, read and write timeouts allow for a slow generation call before
        // onFailure fires.
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    private void checkUserStatus() {
        // The button stays disabled until the status and limit checks assign it a label and a
        // click action.
        buttonGenerateScheme.setEnabled(false);
        authManager.checkUserStatus((isSignedIn, errorMessage) -> {
            if (isSignedIn) {
                SessionManager session = new SessionManager(this);
                // Check subscription tier (none and basic tiers are rejected)
                String tier = session.getSubscriptionTier();
                // Only the tiers "none" and "basic" (any case) are sent to the upgrade path; any
                // other value, including null, falls through to the usage check.
                if ("none".equalsIgnoreCase(tier) || "basic".equalsIgnoreCase(tier)) {
                    Toast.makeText(this, "Pro or Premium tier required for AI tools.", Toast.LENGTH_LONG).show();
                    buttonGenerateScheme.setText("Upgrade to Pro/Premium");
                    buttonGenerateScheme.setEnabled(true);
                    buttonGenerateScheme.setOnClickListener(v -> {
                        startActivity(new Intent(this, SubscriptionActivity.class));
                        finish();
                    });
                } else {
                    // User has a qualifying subscription, check scheme limits
                    String userId = session.getUserId();
                    // With no stored user id the button is left disabled with its original label.
                    if (userId != null) {
                        checkUsageLimits(userId);
                    }
                }
            } else {
                // Not signed in: the button opens SubscriptionActivity but, unlike the tier
                // branch, does not finish this screen.
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                buttonGenerateScheme.setText("Subscribe to Generate");
                buttonGenerateScheme.setEnabled(true);
                buttonGenerateScheme.setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivity.class)));
            }
        });
    }

    private void checkUsageLimits(String userId) {
        UsageManager.checkSchemeLimit(userId, new UsageManager.UsageCallback() {
            @Override
            public void onSuccess(boolean canGenerate, int currentUsage, int limit) {
                // The usage callback may arrive off the main thread, so all button changes are
                // posted to it.
                runOnUiThread(() -> {
                    if (canGenerate) {
                        // For example, currentUsage 2 and limit 5 give the label "Generate Scheme
                        // (2/5)".
                        buttonGenerateScheme.setText("Generate Scheme (" + currentUsage + "/" + limit + ")");
                        buttonGenerateScheme.setEnabled(true);
                        buttonGenerateScheme.setOnClickListener(v -> handleSchemeGeneration());
                    } else {
                        buttonGenerateScheme.setText("Weekly Limit Reached (" + limit + "/" + limit + ")");
                        // Disabled here, so the toast listener set below does not fire while the
                        // button stays disabled.
                        buttonGenerateScheme.setEnabled(false);
                        buttonGenerateScheme.setOnClickListener(v -> Toast.makeText(AISchemeGeneratorActivity.this,
                                "You have reached your weekly limit of " + limit + " scheme.", Toast.LENGTH_LONG).show());
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    Log.e(TAG, "Limit check failed: " + error);
                    // On a failed check generation stays blocked rather than allowing an unchecked
                    // request.
                    buttonGenerateScheme.setText("Error Checking Limits");
                    buttonGenerateScheme.setEnabled(false);
                });
            }
        });
    }

    private void setupDropdowns() {
        // Fixed option lists; the chosen text is sent to the server as-is in the payload.
        String[] subjects = {"English", "Biology", "Agriculture", "Mathematics", "History", "Chemistry", "Physics", "Geography", "Commerce", "ICT"};
        String[] forms = {"Form 1", "Form 2", "Form 3", "Form 4"};
        String[] terms = {"1", "2", "3"};
        String[] abilities = {"Beginner", "Intermediate", "Advanced", "Mixed Ability"};

        autocompleteSubject.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, subjects));
        autocompleteForm.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, forms));
        autocompleteTerm.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, terms));
        autocompleteStudentAbility.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, abilities));
    }

    private void updateWeekSelectionChips() {
        // Clearing first drops previous chips and their checked states whenever the length is
        // re-entered.
        chipGroupExcludedWeeks.removeAllViews();
        String weeksStr = inputTermLength.getText().toString();
        // An empty field leaves no chips, so no weeks can be excluded.
        if (weeksStr.isEmpty()) return;

        try {
            int totalWeeks = Integer.parseInt(weeksStr);
            // For "12", chips "Week 1" to "Week 12" are added; zero or a negative number adds
            // none.
            for (int i = 1; i <= totalWeeks; i++) {
                Chip chip = new Chip(this);
                chip.setText("Week " + i);
                chip.setCheckable(true);
                chipGroupExcludedWeeks.addView(chip);
            }
        } catch (NumberFormatException e) {
            // Non-numeric text is only logged; the chip group stays empty.
            Log.e(TAG, "Invalid number of weeks entered.");
        }
    }

    private List<Integer> getSelectedExcludedWeeks() {
        List<Integer> excludedWeeks = new ArrayList<>();
        for (int i = 0; i < chipGroupExcludedWeeks.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupExcludedWeeks.getChildAt(i);
            if (chip.isChecked()) {
                // Strips every non-digit from the chip label, so "Week 7" yields 7.
                String weekNumberStr = chip.getText().toString().replaceAll("\\D+", "");
                excludedWeeks.add(Integer.parseInt(weekNumberStr));
            }
        }
        return excludedWeeks;
    }

    /**
     * Checks only that fields are non-empty; year is not required, and a non-numeric term length
     * is caught later when the payload is built.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(autocompleteSubject.getText())) {
            Toast.makeText(this, "Please select a subject.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(autocompleteForm.getText())) {
            Toast.makeText(this, "Please select a form.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(autocompleteTerm.getText())) {
            Toast.makeText(this, "Please select a term.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(inputTermLength.getText())) {
            Toast.makeText(this, "Please enter the number of weeks.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(autocompleteStudentAbility.getText())) {
            Toast.makeText(this, "Please select student ability.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void handleSchemeGeneration() {
        if (!validateInputs()) {
            return;
        }
        // The user id is re-read from the session at click time rather than reused from the status
        // check.
        String uid = new SessionManager(this).getUserId();
        if (uid == null) {
            fail("You must be logged in to generate a scheme.");
            return;
        }

        // Locks the form before the request so values cannot change and a second tap cannot start
        // another request.
        setUiInProgress(true);

        // Build the JSON payload
        JSONObject payload = new JSONObject();
        try {
            payload.put("userId", uid);
            payload.put("subject", autocompleteSubject.getText().toString());
            payload.put("form", autocompleteForm.getText().toString());
            payload.put("term", autocompleteTerm.getText().toString());
            payload.put("year", inputYear.getText().toString());
            // Parsing here can throw NumberFormatException, which the catch below turns into a
            // local error dialog.
            payload.put("termLength", Integer.parseInt(inputTermLength.getText().toString()));
            payload.put("studentAbility", autocompleteStudentAbility.getText().toString());
            // Excluded weeks go as a JSON array of integers, e.g. weeks 3 and 7 checked give
            // [3,7].
            payload.put("excludedWeeks", new JSONArray(getSelectedExcludedWeeks()));
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "Failed to create JSON payload", e);
            fail("A local error occurred while preparing your request.");
            return;
        }

        RequestBody body = RequestBody.create(payload.toString(), JSON);
        Request request = new Request.Builder()
                .url(ServerAddress.of("https://api.example/api/generate-scheme"))
                .post(body)
                .build();

        // OkHttp runs these callbacks on a background thread, so every UI change inside goes
        // through runOnUiThread or fail.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "API call failed", e);
                fail("Failed to connect to the scheme generation server.");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A 403 (weekly limit) carries a JSON body like a success does, and is read below.
                if ((response.isSuccessful() || response.code() == 403) && response.body() != null) {
                    // The body can be read only once, so it is read here, off the main thread, and
                    // captured for the UI work.
                    final String responseBody = response.body().string();
                    runOnUiThread(() -> {
                        setUiInProgress(false);
                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            // A missing or non-boolean "success" field counts as false and takes
                            // the error branch.
                            if (jsonResponse.optBoolean("success")) {
                                // Successful generation: refresh the usage count shown on the button
                                String userId = new SessionManager(AISchemeGeneratorActivity.this).getUserId();
                                if (userId != null) {
                                    // Increments the stored scheme count, then re-reads the limit
                                    // so the button label shows the new usage.
                                    UsageManager.incrementSchemeCount(userId);
                                    checkUsageLimits(userId);
                                }

                                Intent intent = new Intent(AISchemeGeneratorActivity.this, SchemeResultActivity.class);
                                // The whole raw response string is passed on for the result screen
                                // to parse.
                                intent.putExtra("SCHEME_DATA", responseBody);
                                startActivity(intent);
                            } else {
                                // Falls back to a generic message when the server sends no "error"
                                // field.
                                String errorMessage = jsonResponse.optString("error", "Failed to generate the scheme.");
                                if (response.code() == 403) {
                                    // After a 403 the limit is re-read so the button switches to
                                    // its limit-reached state.
                                    fail("Weekly Limit Reached: " + errorMessage);
                                    String userId = new SessionManager(AISchemeGeneratorActivity.this).getUserId();
                                    if (userId != null) {
                                        checkUsageLimits(userId);
                                    }
                                } else {
                                    fail(errorMessage);
                                }
                            }
                        } catch (JSONException e) {
                            fail("Received an invalid response from the server.");
                        }
                    });
                } else {
                    // The body of any other non-2xx response is not parsed; only the status code is shown.
                    response.close();
                    // The status code stays readable after close, since it is held on the Response
                    // object rather than in the body.
                    runOnUiThread(() -> fail("The server returned an unexpected error. Code: " + response.code()));
                }
            }
        });
    }

    /**
     * Posts to the main thread so it can be called from network callbacks; the excluded-week chips
     * are not disabled here.
     */
    private void setUiInProgress(boolean inProgress) {
        runOnUiThread(() -> {
            progressIndicator.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            buttonGenerateScheme.setEnabled(!inProgress);
            // Disable form fields during generation
            autocompleteSubject.setEnabled(!inProgress);
            autocompleteForm.setEnabled(!inProgress);
            autocompleteTerm.setEnabled(!inProgress);
            inputYear.setEnabled(!inProgress);
            inputTermLength.setEnabled(!inProgress);
            autocompleteStudentAbility.setEnabled(!inProgress);
        });
    }

    private void fail(String message) {
        runOnUiThread(() -> {
            // Unlocks the form first so the user can correct inputs after dismissing the dialog.
            setUiInProgress(false);
            new CustomAlertDialog(this)
                    .setIcon(R.drawable.ic_alert_info)
                    .setTitle("Generation Error")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        });
    }
}
