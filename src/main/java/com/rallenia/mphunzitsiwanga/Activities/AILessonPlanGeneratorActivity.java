/*
 * Generates an AI lesson plan from one of the user's saved schemes and a chosen week by posting
 * JSON to a backend. Setup follows one gate chain. The generate button starts disabled.
 * checkUserStatus then decides between a subscribe prompt, an upgrade prompt for "none" and
 * "basic" tiers, or a usage-limit check plus loading of the user's schemes from Firestore.
 * checkUsageLimits is the only place that turns the button into the real generate action. Choosing
 * a scheme fills the week dropdown. handleLessonPlanGeneration builds the request from the
 * selected scheme, week, duration and student count. OkHttp callbacks run off the main thread, so
 * every UI change goes through runOnUiThread, either directly or via setUiInProgress and fail.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.Models.UserScheme;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AuthManager;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.Utils.UsageManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class AILessonPlanGeneratorActivity extends AppCompatActivity {

    private static final String TAG = "AILessonPlanGenerator";
    /**
     * Content type for every JSON request body this screen sends.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private MaterialButton buttonGenerate;
    private AutoCompleteTextView autocompleteScheme, autocompleteWeek;
    private TextInputEditText editTextDuration, editTextNumStudents;
    private CircularProgressIndicator progressIndicator;

    private FirebaseFirestore db;
    private AuthManager authManager;
    private OkHttpClient client;

    /**
     * Kept in the same order as the names shown in the scheme dropdown, so a dropdown position
     * indexes straight into this list.
     */
    private List<UserScheme> userSchemes = new ArrayList<>();
    /**
     * Null until the user picks a scheme; generation refuses to run while it is null.
     */
    private UserScheme selectedScheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ailesson_plan_generator);

        db = FirebaseFirestore.getInstance();
        authManager = new AuthManager(this);
        // Both timeouts are 90 seconds, so a slow generation is not cut off by the shorter OkHttp
        // defaults.
        client = new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();

        initializeToolbar();
        initializeViews();

        checkUserStatus();
    }

    private void initializeToolbar() {
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
    }

    private void initializeViews() {
        autocompleteScheme = findViewById(R.id.autocomplete_scheme);
        autocompleteWeek = findViewById(R.id.autocomplete_week);
        editTextDuration = findViewById(R.id.edit_text_duration);
        editTextNumStudents = findViewById(R.id.edit_text_num_students);
        buttonGenerate = findViewById(R.id.button_generate_lesson_plan);
        progressIndicator = findViewById(R.id.progress_indicator_lesson_plan);
    }

    private void checkUserStatus() {
        // The button stays disabled until a branch below enables it. If the user is authorized but
        // the session has no user id, no branch does, so it stays disabled.
        buttonGenerate.setEnabled(false); // Disable by default until check completes
        authManager.checkUserStatus((isAuthorized, message) -> {
            if (isAuthorized) {
                SessionManager sessionManager = new SessionManager(this);
                String tier = sessionManager.getSubscriptionTier();
                
                // The tier match ignores case, so "Basic" and "NONE" also lead to the upgrade
                // prompt; any other tier, including null, continues to the limit check.
                if ("none".equalsIgnoreCase(tier) || "basic".equalsIgnoreCase(tier)) {
                    Toast.makeText(this, "Pro or Premium tier required for AI tools.", Toast.LENGTH_LONG).show();
                    buttonGenerate.setText("Upgrade to Pro/Premium");
                    buttonGenerate.setEnabled(true);
                    buttonGenerate.setOnClickListener(v -> {
                        startActivity(new Intent(this, com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity.class));
                        // This activity finishes after opening the subscription screen, unlike the
                        // unauthorized branch below, which keeps it open underneath.
                        finish();
                    });
                    return;
                }

                String userId = sessionManager.getUserId();
                if (userId != null) {
                    // Check if the user has reached their lesson plan limit
                    checkUsageLimits(userId);
                }
                // If authorized, fetch user schemes
                fetchUserSchemes();
            } else {
                Toast.makeText(AILessonPlanGeneratorActivity.this, message, Toast.LENGTH_LONG).show();
                buttonGenerate.setText("Subscribe to Generate");
                buttonGenerate.setEnabled(true);
                buttonGenerate.setOnClickListener(v -> startActivity(new Intent(AILessonPlanGeneratorActivity.this, SubscriptionActivity.class)));
            }
        });
    }

    private void checkUsageLimits(String userId) {
        UsageManager.checkLessonPlanLimit(userId, new UsageManager.UsageCallback() {
            @Override
            public void onSuccess(boolean canGenerate, int usedCount, int limit) {
                // The callback thread is not known here, so button changes are posted to the UI
                // thread.
                runOnUiThread(() -> {
                    if (canGenerate) {
                        buttonGenerate.setEnabled(true);
                        // Shows usage in the label; for example 3 used of a limit of 5 reads
                        // "Generate Lesson Plan (3/5)".
                        buttonGenerate.setText("Generate Lesson Plan (" + usedCount + "/" + limit + ")");
                        buttonGenerate.setOnClickListener(v -> handleLessonPlanGeneration());
                    } else {
                        buttonGenerate.setEnabled(false);
                        // Both numbers are the limit, so a limit of 5 reads "(5/5)" whatever the
                        // used count is.
                        buttonGenerate.setText("Weekly Limit Reached (" + limit + "/" + limit + ")");
                        buttonGenerate.setOnClickListener(v -> {
                             Toast.makeText(AILessonPlanGeneratorActivity.this, 
                                 "You have reached your weekly limit of " + limit + " lesson plans.", 
                                 Toast.LENGTH_LONG).show();
                        });
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    Log.e(TAG, "Limit check failed: " + error);
                    buttonGenerate.setEnabled(false);
                    // A failed check leaves generation disabled rather than letting the user try
                    // without a known limit.
                    buttonGenerate.setText("Error Checking Limits");
                });
            }
        });
    }

    private void fetchUserSchemes() {
        String userId = new SessionManager(this).getUserId();
        if (userId == null) return;

        // Only this user's schemes are fetched, newest first by createdAt.
        db.collection("userSchemes")
                .whereEqualTo("userId", userId)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // Clearing before refilling keeps userSchemes and schemeNames index-aligned
                    // across repeated loads.
                    userSchemes.clear();
                    List<String> schemeNames = new ArrayList<>();
                    for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                        UserScheme scheme = document.toObject(UserScheme.class);
                        // The Firestore document id is copied into the model because it is sent as
                        // schemeId in the generation request.
                        scheme.setId(document.getId());
                        userSchemes.add(scheme);
                        // Label format, for example "Biology - Form 2 (Term 1)".
                        schemeNames.add(scheme.getSubject() + " - " + scheme.getForm() + " (Term " + scheme.getTerm() + ")");
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, schemeNames);
                    autocompleteScheme.setAdapter(adapter);
                    // The listener is attached only after the adapter exists, so position always
                    // refers to the current userSchemes contents.
                    setupSchemeSelectionListener();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error fetching user schemes", e);
                    Toast.makeText(this, "Failed to load your saved schemes.", Toast.LENGTH_SHORT).show();
                });
    }

    private void setupSchemeSelectionListener() {
        autocompleteScheme.setOnItemClickListener((parent, view, position, id) -> {
            selectedScheme = userSchemes.get(position);
            populateWeekDropdown(selectedScheme);
        });
    }

    private void populateWeekDropdown(UserScheme scheme) {
        // A scheme without weeks leaves the week dropdown as it was.
        if (scheme == null || scheme.getWeeks() == null) return;
        List<String> weeks = scheme.getWeeks().stream()
                .map(week -> "Week " + week.getWeekNumber())
                .collect(Collectors.toList());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, weeks);
        autocompleteWeek.setAdapter(adapter);
        // Clears any week chosen for a previous scheme without filtering the list; the false
        // argument suppresses filtering.
        autocompleteWeek.setText("", false);
    }

    private void handleLessonPlanGeneration() {
        if (selectedScheme == null || TextUtils.isEmpty(autocompleteWeek.getText())) {
            Toast.makeText(this, "Please select a scheme and a week.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress state is set before parsing, so every early exit below goes through fail,
        // which turns it off again.
        setUiInProgress(true);

        String weekText = autocompleteWeek.getText().toString();
        // Removes every non-digit, so "Week 12" becomes "12" and then 12.
        int weekNumber = Integer.parseInt(weekText.replaceAll("\\D+", ""));

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("schemeId", selectedScheme.getId());
            requestBody.put("weekNumber", weekNumber);
            requestBody.put("lessonDuration", Integer.parseInt(editTextDuration.getText().toString()));
            requestBody.put("studentCount", Integer.parseInt(editTextNumStudents.getText().toString()));
        } catch (JSONException | NumberFormatException e) {
            fail("Error creating request.");
            return;
        }

        RequestBody body = RequestBody.create(requestBody.toString(), JSON);
        Request request = new Request.Builder().url(ServerAddress.of("https://lessonplans.example/api/generate-lesson-plan")).post(body).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail("Failed to connect to the server.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // The body is read on the OkHttp thread before switching threads, since the
                    // stream can be consumed only once.
                    String responseString = response.body().string();
                    runOnUiThread(() -> {
                        setUiInProgress(false);
                        try {
                            JSONObject jsonResponse = new JSONObject(responseString);
                            // optBoolean yields false when "success" is missing, so that case is
                            // treated as a failure.
                            if (jsonResponse.optBoolean("success")) {
                                String uid = new SessionManager(AILessonPlanGeneratorActivity.this).getUserId();
                                if (uid != null) {
                                    // The usage count is incremented only after the server reports
                                    // success, and only when a user id exists.
                                    UsageManager.incrementLessonPlanCount(uid);
                                }

                                Toast.makeText(AILessonPlanGeneratorActivity.this, "Lesson Plan Generated!", Toast.LENGTH_SHORT).show();
                                // Update usage limit UI immediately
                                checkUsageLimits(uid);
                            } else {
                                fail(jsonResponse.optString("error", "Failed to generate lesson plan."));
                            }
                        } catch (JSONException e) {
                            fail("Invalid response from server.");
                        }
                    });
                } else {
                    // The unsuccessful response is closed here because its body is never read.
                    response.close();
                    fail("Server returned an error: " + response.code());
                }
            }
        });
    }

    private void setUiInProgress(boolean inProgress) {
        // Posts to the UI thread, so it can be called from either thread.
        runOnUiThread(() -> {
            progressIndicator.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            buttonGenerate.setEnabled(!inProgress);
        });
    }

    /**
     * Shows an error dialog and always clears the in-progress state, so the button is usable again
     * after any failure.
     */
    private void fail(String message) {
        runOnUiThread(() -> {
            setUiInProgress(false);
            new CustomAlertDialog(this).setTitle("Error").setMessage(message).setPositiveButton("OK", null).show();
        });
    }
}
