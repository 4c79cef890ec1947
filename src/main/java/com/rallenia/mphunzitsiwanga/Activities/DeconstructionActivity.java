/*
 * Lets a signed-in user either photograph a question or type one; typed text is posted as JSON to
 * an analysis server, and a successful reply opens DeconstructionResultActivity with the raw
 * response. onCreate wires the views. The capture button runs the permission check and then the
 * camera launcher, and fetchUserTrialStatus later swaps the analyze button's click handler based
 * on the Firestore user record. Typed text and a held photo exclude each other: non-blank text
 * clears imageUri, and a successful capture clears the text. Network callbacks run on OkHttp's
 * threads, and their view changes go through runOnUiThread, either directly or via setUiInProgress
 * and fail.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AnalyticsManager;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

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

public class DeconstructionActivity extends AppCompatActivity {

    private static final String TAG = "DeconstructionActivity";
    /**
     * Media type of the POST body that analyzeText sends.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private ImageView imageView;
    private Button buttonCapture, buttonAnalyze;
    private ProgressBar progressBar;
    private TextView textInstruction;
    private EditText editTextQuestion;
    private TextInputLayout textInputLayoutQuestion;
    /**
     * Content Uri that launchCamera inserts into MediaStore before the camera runs; the camera
     * writes the photo there. The text watcher resets it to null once the user types a question.
     */
    private Uri imageUri;
    private String recognizedText;
    private FirebaseFirestore db;
    private SessionManager sessionManager;
    /**
     * One client per activity, with 60-second connect, read and write timeouts; hitting any of
     * them ends in onFailure and the connection error dialog.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. The result is true when the camera saved a photo to
     * imageUri.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            result -> {
                if (result) {
                    // Image captured, show it and let the user start the analysis
                    imageView.setImageURI(imageUri);
                    // Clearing the text fires onTextChanged with an empty string, but imageUri is
                    // already set, so the watcher keeps the analyze button visible instead of
                    // hiding it.
                    editTextQuestion.setText("");
                    buttonCapture.setText("Retake Photo");
                    buttonAnalyze.setVisibility(View.VISIBLE);
                    textInstruction.setText("Photo captured! Press 'Analyze Question' to continue.");
                } else {
                    Toast.makeText(this, "Failed to capture image.", Toast.LENGTH_SHORT).show();
                }
            }
    );

    /**
     * A grant goes straight to launchCamera, so the user does not have to press capture a second
     * time.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    launchCamera();
                } else {
                    Toast.makeText(this, "Camera permission is required to use this feature.", Toast.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deconstruction);

        sessionManager = new SessionManager(this);
        db = FirebaseFirestore.getInstance();

        initializeViews();

        // The analyze listener set here is only the starting handler; fetchUserTrialStatus
        // replaces it once the Firestore lookup returns.
        buttonCapture.setOnClickListener(v -> checkCameraPermissionAndLaunch());
        buttonAnalyze.setOnClickListener(v -> handleAnalysis());
        // Asynchronous: until the lookup completes, the listener set just above stays in effect.
        fetchUserTrialStatus();
        editTextQuestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-blank text shows the analyze button and drops any held photo, so only one
                // input source is kept. For example, typing "x" after a capture clears the image
                // and relabels the button "Capture Photo".
                if (s.toString().trim().length() > 0) {
                    buttonAnalyze.setVisibility(View.VISIBLE);
                    if (imageUri != null) {
                        imageView.setImageURI(null);
                        imageUri = null;
                        buttonCapture.setText("Capture Photo");
                    }
                } else {
                    // Blank text hides the analyze button only when no photo is held, so emptying
                    // the field after a capture keeps the button available.
                    if (imageUri == null) {
                        buttonAnalyze.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

    }

    /**
     * Reads users/{userId} and decides what the analyze button does. Subscribed users, or users
     * with freeTrialsRemaining above 0, get handleAnalysis. All other cases get a "Subscribe"
     * button that opens SubscriptionActivity: trials at 0, absent fields, a missing document, a
     * failed lookup, or no stored user id. For example, a document with no isSubscribed field and
     * freeTrialsRemaining 0 falls through to Subscribe.
     */
    private void fetchUserTrialStatus() {
        String currentUserId = sessionManager.getUserId();
        if (currentUserId != null) {
            db.collection("users").document(currentUserId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        // getBoolean and getLong return null when the field is absent, which is
                        // why both checks below test for null before reading the value.
                        Boolean isSubscribed = documentSnapshot.getBoolean("isSubscribed");
                        Long freeTrialsRemaining = documentSnapshot.getLong("freeTrialsRemaining");

                        if (isSubscribed != null && isSubscribed) {
                            buttonAnalyze.setText("Analyze Question");
                            buttonAnalyze.setEnabled(true);
                            buttonAnalyze.setOnClickListener(v -> handleAnalysis());
                        } else if (freeTrialsRemaining != null && freeTrialsRemaining > 0) {
                            buttonAnalyze.setText("Analyze Question");
                            buttonAnalyze.setEnabled(true);
                            buttonAnalyze.setOnClickListener(v -> handleAnalysis());
                        } else {
                            buttonAnalyze.setText("Subscribe");
                            buttonAnalyze.setEnabled(true);
                            buttonAnalyze.setOnClickListener(v -> {
                                startActivity(new Intent(this, SubscriptionActivity.class));
                            });
                        }
                    } else {
                        Toast.makeText(this, "Unable to fetch user status.", Toast.LENGTH_SHORT).show();
                        buttonAnalyze.setText("Subscribe");
                        buttonAnalyze.setEnabled(true);
                        buttonAnalyze.setOnClickListener(v -> {
                            startActivity(new Intent(this, SubscriptionActivity.class));
                        });
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Error fetching user trial status", e);
                    Toast.makeText(this, "Failed to load trial status.", Toast.LENGTH_SHORT).show();
                    buttonAnalyze.setText("Subscribe");
                    buttonAnalyze.setEnabled(true);
                    buttonAnalyze.setOnClickListener(v -> {
                        startActivity(new Intent(this, SubscriptionActivity.class));
                    });
                });
        } else {
            Toast.makeText(this, "Please log in to use this feature.", Toast.LENGTH_LONG).show();
            buttonAnalyze.setText("Subscribe");
            buttonAnalyze.setEnabled(true);
            buttonAnalyze.setOnClickListener(v -> {
                startActivity(new Intent(this, SubscriptionActivity.class));
            });
        }
    }

    /**
     * Must run after setContentView so the lookups resolve. The analyze button stays hidden until
     * a photo is captured or text is typed.
     */
    private void initializeViews() {
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        imageView = findViewById(R.id.image_view_question);
        buttonCapture = findViewById(R.id.button_capture_image);
        buttonAnalyze = findViewById(R.id.button_analyze_image);
        progressBar = findViewById(R.id.progress_bar_deconstruction);
        textInstruction = findViewById(R.id.text_instruction);
        editTextQuestion = findViewById(R.id.edit_text_question);
        textInputLayoutQuestion = findViewById(R.id.text_input_layout_question);

        // Hide analyze button initially
        buttonAnalyze.setVisibility(View.GONE);
    }

    /**
     * The system prompt appears only when CAMERA is not yet granted; the grant path reaches
     * launchCamera through requestPermissionLauncher.
     */
    private void checkCameraPermissionAndLaunch() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Inserts an empty MediaStore image row first so the camera has a content Uri to write to. The
     * same Uri is kept in imageUri so the capture callback can display it.
     */
    private void launchCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Question");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Past Paper");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        takePictureLauncher.launch(imageUri);
    }

    /**
     * Typed text, after trimming, takes precedence over a photo; with neither present, only a
     * toast is shown.
     */
    private void handleAnalysis() {
        String typedQuestion = editTextQuestion.getText().toString().trim();

        if (!typedQuestion.isEmpty()) {
            // User typed a question, analyze the text
            analyzeText(typedQuestion);
        } else if (imageUri != null) {
            // A captured image is not analyzed here
        } else {
            // Neither image nor text is present
            Toast.makeText(this, "Please capture a photo or type a question.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables input and posts {"questionText": question}. If the reply's JSON has success set to
     * true, it logs analytics and opens the result screen with the untouched body string. Every
     * other outcome ends in fail, which re-enables the form and shows a dialog.
     */
    private void analyzeText(String question) {
        setUiInProgress(true);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("questionText", question);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create JSON payload", e);
            fail("A local error occurred.");
            // Returning here means no request is sent and the form is already re-enabled by fail.
            return;
        }

        RequestBody body = RequestBody.create(requestJson.toString(), JSON);

        Request request = new Request.Builder()
                .url(ServerAddress.of("https://deconstruct.example/api/deconstruct-question"))
                .post(body)
                .build();

        // enqueue returns at once and the callbacks arrive on an OkHttp background thread, which
        // is why the view work below is posted to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "API call failed", e);
                fail("Failed to connect to the analysis server.");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // Read the response body once so it can be used in the lambda
                    String responseString = response.body().string();
                    Log.d(TAG, "Deconstruction Response: " + responseString);
                    runOnUiThread(() -> {
                        setUiInProgress(false);
                        try {
                            JSONObject jsonResponse = new JSONObject(responseString);
                            // optBoolean yields false when "success" is missing or not a boolean,
                            // so such replies take the error branch and show "error" or the
                            // default message.
                            if (jsonResponse.optBoolean("success")) {
                                AnalyticsManager analytics = new AnalyticsManager(DeconstructionActivity.this);
                                analytics.logSyllabusDecode(true);
                                // Start the new Result Activity and pass the JSON string
                                Intent intent = new Intent(DeconstructionActivity.this, DeconstructionResultActivity.class);
                                // The whole response string is forwarded as the extra that
                                // DeconstructionResultActivity parses.
                                intent.putExtra("DECONSTRUCTION_DATA", responseString);
                                startActivity(intent);
                            } else {
                                String error = jsonResponse.optString("error", "Failed to deconstruct the question.");
                                fail(error);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to parse JSON response", e);
                            fail("Received an invalid response from the server.");
                        }
                    });
                } else {
                    Log.e(TAG, "Server returned an error: " + response.code());
                    // The body is not read on this path, so closing the response releases its
                    // connection.
                    response.close();
                    fail("The server returned an unexpected error. Please try again.");
                }
            }
        });
    }

    /**
     * Wrapped in runOnUiThread so network callbacks can call it; when already on the UI thread,
     * the block runs immediately.
     */
    private void setUiInProgress(boolean isInProgress) {
        runOnUiThread(() -> {
            progressBar.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
            buttonCapture.setEnabled(!isInProgress);
            buttonAnalyze.setEnabled(!isInProgress);
            editTextQuestion.setEnabled(!isInProgress);
        });
    }

    /**
     * Callable from any thread. It clears the in-progress state before showing the dialog, so the
     * form is usable again once the dialog is dismissed.
     */
    private void fail(String reason) {
        runOnUiThread(() -> {
            setUiInProgress(false);
            new CustomAlertDialog(this)
                    .setIcon(R.drawable.ic_alert_info)
                    .setTitle("Analysis Error")
                    .setMessage(reason)
                    .setPositiveButton("OK", null)
                    .show();
        });
    }
}
