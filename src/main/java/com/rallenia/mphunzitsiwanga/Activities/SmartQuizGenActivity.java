/*
 * Collects the inputs for an assessment (subject, form, topic, question type, Bloom level, and
 * either a question count or total marks), posts them as JSON with OkHttp, and opens
 * QuizResultActivity with the raw response on success. onCreate builds the views, the HTTP client
 * and the dropdowns, then asks AuthManager for the user's status. The generate button stays
 * disabled until that answer comes back, and the answer decides whether the button starts
 * generation or opens SubscriptionActivity. The request runs asynchronously and its callbacks come
 * off the main thread, so every UI change goes through runOnUiThread. Errors at every stage end in
 * fail, which re-enables the form and shows a dialog.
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

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AnalyticsManager;
import com.rallenia.mphunzitsiwanga.Utils.AuthManager;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class SmartQuizGenActivity extends AppCompatActivity {
    private static final String TAG = "SmartQuizGenActivity";
    private AutoCompleteTextView autocompleteSubject, autocompleteForm, autocompleteQuestionType, autocompleteBloomLevel;
    private TextInputEditText editTextTopic, editTextNumQuestions, editTextTotalMarks;
    private TextInputLayout textInputLayoutNumQuestions, textInputLayoutTotalMarks;
    private MaterialButton buttonGenerateQuiz;
    private CircularProgressIndicator progressIndicator;
    private AuthManager authManager;
    private AnalyticsManager analyticsManager;
    private OkHttpClient client;
    /**
     * Content type for the request body; OkHttp encodes the string body in the UTF-8 charset
     * declared here.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_quiz_gen);

        authManager = new AuthManager(this);
        analyticsManager = new AnalyticsManager(this);

        initializeToolbar();
        initializeViews();
        initializeHttpClient();
        setupDropdowns();
        setupListeners();
        checkUserStatus();
    }

    private void initializeToolbar() { }

    private void initializeViews() {
        findViewById(R.id.button_back).setOnClickListener(v -> finish());

        autocompleteSubject = findViewById(R.id.autocomplete_subject_quiz);
        autocompleteForm = findViewById(R.id.autocomplete_form_quiz);
        autocompleteQuestionType = findViewById(R.id.autocomplete_question_type);
        autocompleteBloomLevel = findViewById(R.id.autocomplete_bloom_level);
        editTextTopic = findViewById(R.id.edit_text_topic);
        editTextNumQuestions = findViewById(R.id.edit_text_num_questions);
        editTextTotalMarks = findViewById(R.id.edit_text_total_marks);
        textInputLayoutNumQuestions = findViewById(R.id.text_input_layout_num_questions);
        textInputLayoutTotalMarks = findViewById(R.id.text_input_layout_total_marks);
        buttonGenerateQuiz = findViewById(R.id.button_generate_quiz);
        progressIndicator = findViewById(R.id.progress_indicator_quiz);
    }

    private void initializeHttpClient() {
        // At BODY level the interceptor logs the full request and response bodies, including
        // everything the user typed.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // With these limits, a server that takes longer than 90 seconds to connect or to send data
        // ends the call in onFailure.
        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    private void checkUserStatus() {
        // Disabled until the status callback decides what the button does; each branch sets its
        // own click listener, so the button has exactly one action at a time.
        buttonGenerateQuiz.setEnabled(false);
        authManager.checkUserStatus((isActive, message) -> {
            if (isActive) {
                buttonGenerateQuiz.setText("Generate Assessment");
                buttonGenerateQuiz.setEnabled(true);
                buttonGenerateQuiz.setOnClickListener(v -> handleQuizGeneration());
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                buttonGenerateQuiz.setText("Subscribe to Generate");
                buttonGenerateQuiz.setEnabled(true);
                // The button stays enabled here so that tapping it leads to subscription instead
                // of generation.
                buttonGenerateQuiz.setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivity.class)));
            }
        });
    }

    private void setupDropdowns() {
        String[] subjects = new String[]{"Agriculture", "Art", "Bible Knowledge", "Biology", "Business Studies", "Chemistry", "Chichewa", "Computer Studies", "English", "French", "Geography", "History", "Home Economics", "Life Skills", "Mathematics", "Metalwork", "Music", "Physical Science", "Social Studies", "Technical Drawing", "Woodwork"};
        String[] forms = new String[]{"Form 1", "Form 2", "Form 3", "Form 4"};
        String[] questionTypes = new String[]{"Multiple Choice", "Structured", "Essay"};
        String[] bloomLevels = new String[]{"Remembering", "Understanding", "Applying", "Analyzing", "Evaluating", "Creating"};

        ArrayAdapter<String> adapterSubjects = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, subjects);
        ArrayAdapter<String> adapterForms = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, forms);
        ArrayAdapter<String> adapterQuestionTypes = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, questionTypes);
        ArrayAdapter<String> adapterBloomLevels = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, bloomLevels);

        autocompleteSubject.setAdapter(adapterSubjects);
        autocompleteForm.setAdapter(adapterForms);
        autocompleteQuestionType.setAdapter(adapterQuestionTypes);
        autocompleteBloomLevel.setAdapter(adapterBloomLevels);

        // Passing false sets the text without filtering or opening the dropdown; these defaults
        // mean question type and Bloom level are never empty at start.
        autocompleteQuestionType.setText(questionTypes[0], false);
        autocompleteBloomLevel.setText(bloomLevels[0], false);
        // Matches the default question type set just above, so the matching count or marks field
        // is shown from the start.
        updateAssessmentOptionsVisibility("Multiple Choice");
    }

    private void setupListeners() {
        // Only picking an item from the dropdown fires this; the text set in code above does not.
        autocompleteQuestionType.setOnItemClickListener((parent, view, position, id) -> updateAssessmentOptionsVisibility((String) parent.getItemAtPosition(position)));
    }

    /**
     * Multiple Choice asks for a question count, while Structured, Essay or any other text asks
     * for total marks; the hidden field is GONE and takes no space.
     */
    private void updateAssessmentOptionsVisibility(String selectedType) {
        if ("Multiple Choice".equals(selectedType)) {
            textInputLayoutNumQuestions.setVisibility(View.VISIBLE);
            textInputLayoutTotalMarks.setVisibility(View.GONE);
        } else {
            textInputLayoutNumQuestions.setVisibility(View.GONE);
            textInputLayoutTotalMarks.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the fields in screen order and stops at the first empty one with its own toast; the
     * count and marks fields are not checked here, and their parse below handles blanks.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(autocompleteSubject.getText())) { Toast.makeText(this, "Please select a subject.", Toast.LENGTH_SHORT).show(); return false; }
        if (TextUtils.isEmpty(autocompleteForm.getText())) { Toast.makeText(this, "Please select a form.", Toast.LENGTH_SHORT).show(); return false; }
        if (TextUtils.isEmpty(editTextTopic.getText())) { Toast.makeText(this, "Please enter a topic.", Toast.LENGTH_SHORT).show(); return false; }
        if (TextUtils.isEmpty(autocompleteQuestionType.getText())) { Toast.makeText(this, "Please select a question type.", Toast.LENGTH_SHORT).show(); return false; }
        if (TextUtils.isEmpty(autocompleteBloomLevel.getText())) { Toast.makeText(this, "Please select a Bloom's Taxonomy level.", Toast.LENGTH_SHORT).show(); return false; }
        return true;
    }

    private void handleQuizGeneration() {
        if (!validateInputs()) return;
        setUiInProgress(true);

        String typeUi = autocompleteQuestionType.getText().toString();
        // Maps the label to the value sent to the server: "Structured" gives "structured", "Essay"
        // gives "essay", and anything else, including "Multiple Choice", gives "multipleChoice".
        String type = "Structured".equals(typeUi) ? "structured" : ("Essay".equals(typeUi) ? "essay" : "multipleChoice");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("subject", autocompleteSubject.getText().toString());
            jsonBody.put("form", autocompleteForm.getText().toString());
            jsonBody.put("topic", editTextTopic.getText().toString());
            jsonBody.put("questionType", type);
            jsonBody.put("bloomLevel", autocompleteBloomLevel.getText().toString());

            // Only the field that matches the type is sent; for example, Essay with "40" in total
            // marks sends "totalMarks": 40, and a blank or non-numeric entry throws
            // NumberFormatException.
            if ("multipleChoice".equals(type)) {
                jsonBody.put("numQuestions", Integer.parseInt(editTextNumQuestions.getText().toString()));
            } else {
                jsonBody.put("totalMarks", Integer.parseInt(editTextTotalMarks.getText().toString()));
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "Failed to create JSON payload", e);
            fail("A local error occurred while preparing your request.");
            return;
        }

        RequestBody body = RequestBody.create(jsonBody.toString(), JSON);
        Request request = new Request.Builder()
                .url(ServerAddress.of("https://quizgen.example/api/generate-questions"))
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's worker threads, and both callbacks run there rather
        // than on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "API call failed", e);
                fail("Failed to connect to the assessment server.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because string() blocks; only the
                // resulting text is passed into the UI lambda.
                if (response.isSuccessful() && response.body() != null) {
                    String res = response.body().string();
                    runOnUiThread(() -> {
                        setUiInProgress(false);
                        try {
                            JSONObject resJson = new JSONObject(res);
                            // The reply must carry "success": true. Otherwise its "error" text, or
                            // a fallback message, is shown, and a body that is not JSON ends in
                            // the catch below.
                            if (resJson.optBoolean("success", false)) {
                                // --- ANALYTICS EVENT ---
                                analyticsManager.logAssessmentGenerated(
                                        autocompleteSubject.getText().toString(),
                                        editTextTopic.getText().toString(),
                                        autocompleteForm.getText().toString()
                                );
                                // The whole response text is passed on as QUIZ_DATA, and the form
                                // is already re-enabled so the user can come back and generate
                                // again.
                                Intent i = new Intent(SmartQuizGenActivity.this, QuizResultActivity.class);
                                i.putExtra("QUIZ_DATA", res);
                                startActivity(i);
                            } else {
                                String msg = resJson.optString("error", "Failed to generate the assessment.");
                                fail(msg);
                            }
                        } catch (JSONException e) { fail("Received an invalid response from the server."); }
                    });
                } else {
                    // Closed because the body is never read in this branch; the status code stays
                    // readable afterwards, so a 500 shows "Code: 500".
                    response.close();
                    runOnUiThread(() -> fail("The server returned an unexpected error. Code: " + response.code()));
                }
            }
        });
    }

    private void setUiInProgress(boolean inProgress) {
        // Callable from any thread; on the main thread runOnUiThread runs the block at once, so
        // the UI is locked before the request is built.
        runOnUiThread(() -> {
            progressIndicator.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            buttonGenerateQuiz.setEnabled(!inProgress);
            autocompleteSubject.setEnabled(!inProgress);
            autocompleteForm.setEnabled(!inProgress);
            editTextTopic.setEnabled(!inProgress);
            autocompleteQuestionType.setEnabled(!inProgress);
            autocompleteBloomLevel.setEnabled(!inProgress);
        });
    }

    private void fail(String message) {
        // Already on the main thread inside this block, so setUiInProgress runs right away, before
        // the dialog is shown.
        runOnUiThread(() -> {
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
