/*
 * Displays the analysis JSON received in the DECONSTRUCTION_DATA extra: the question, subject and
 * topic, key concept, explanation and success criteria. Below that, it runs a multiple-choice
 * practice quiz built from newQuestions. currentQuestionIndex steps through the array one item at
 * a time. loadQuestion builds the radio buttons and rebinds Submit and Next, and checkAnswer
 * compares the chosen option's text with "answer" and reveals the explanation. Next either
 * advances the index or hides the quiz after the last item. Without the extra, the screen closes
 * immediately.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.rallenia.mphunzitsiwanga.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeconstructionResultActivity extends AppCompatActivity {

    private TextView textOriginalQuestion, textSubjectTopic, textKeyConcept,
            textDetailedExplanation, textSuccessCriteria, textQuizQuestion, textQuizExplanation;
    private RadioGroup radioGroupOptions;
    private Button buttonSubmitAnswer, buttonNextQuestion;
    private LinearLayout quizContainer;
    private CardView cardExplanation;

    /**
     * Question objects, each read for question, options, answer and explanation; set once in
     * parseAndDisplayData.
     */
    private JSONArray newQuestions;
    /**
     * Index of the question on screen; only the Next handler increases it.
     */
    private int currentQuestionIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deconstruction_result);

        initializeToolbar();
        initializeViews();

        // Holds the raw server response string forwarded by DeconstructionActivity.
        String deconstructionData = getIntent().getStringExtra("DECONSTRUCTION_DATA");
        if (deconstructionData != null) {
            parseAndDisplayData(deconstructionData);
        } else {
            Toast.makeText(this, "Could not load analysis data.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_deconstruction_result);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Question Analysis");
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void initializeViews() {
        textOriginalQuestion = findViewById(R.id.text_original_question);
        textSubjectTopic = findViewById(R.id.text_subject_topic);
        textKeyConcept = findViewById(R.id.text_key_concept);
        textDetailedExplanation = findViewById(R.id.text_detailed_explanation);

        quizContainer = findViewById(R.id.quiz_container);
        textQuizQuestion = findViewById(R.id.text_quiz_question);
        radioGroupOptions = findViewById(R.id.radio_group_options);
        buttonSubmitAnswer = findViewById(R.id.button_submit_answer);
        buttonNextQuestion = findViewById(R.id.button_next_question);
        textQuizExplanation = findViewById(R.id.text_quiz_explanation);
        cardExplanation = findViewById(R.id.card_explanation);

        textSuccessCriteria = findViewById(R.id.text_success_criteria);
    }

    /**
     * getString throws when a key is missing, so parsing stops at the first absent field. Fields
     * set before that point stay shown, the quiz is not set up, and a toast is shown.
     */
    private void parseAndDisplayData(String jsonData) {
        try {
            JSONObject result = new JSONObject(jsonData);

            textOriginalQuestion.setText(result.getString("originalQuestion"));

            String subjectTopic = result.getString("subject") + " - " + result.getString("topic");
            textSubjectTopic.setText(subjectTopic);

            textKeyConcept.setText(result.getString("keyConcept"));
            textDetailedExplanation.setText(result.getString("detailedExplanation"));
            textSuccessCriteria.setText(result.getString("successCriteria"));

            newQuestions = result.getJSONArray("newQuestions");
            // An empty array hides the container, so an empty question is never shown.
            if (newQuestions.length() > 0) {
                quizContainer.setVisibility(View.VISIBLE);
                loadQuestion(currentQuestionIndex);
            } else {
                // Ensure the container is hidden if there are no questions
                quizContainer.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to parse analysis data.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadQuestion(int index) {
        try {
            JSONObject questionObj = newQuestions.getJSONObject(index);
            textQuizQuestion.setText(questionObj.getString("question"));

            // clearCheck resets the group's selection so that checkAnswer sees -1 until an option
            // of the new question is picked.
            radioGroupOptions.clearCheck();
            radioGroupOptions.removeAllViews();
            cardExplanation.setVisibility(View.GONE); // Hide explanation from previous question

            buttonSubmitAnswer.setVisibility(View.VISIBLE);
            buttonNextQuestion.setVisibility(View.GONE);

            JSONArray options = questionObj.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                // These buttons get no explicit id; RadioGroup assigns generated ids as they are
                // added, which getCheckedRadioButtonId and findViewById in checkAnswer depend on.
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(options.getString(i));
                radioButton.setTextSize(16f);
                radioButton.setPadding(16, 16, 16, 16);
                radioGroupOptions.addView(radioButton);
            }

            // Listeners are rebound for every question, so Submit checks the questionObj captured
            // for the question on screen.
            buttonSubmitAnswer.setOnClickListener(v -> checkAnswer(questionObj));

            buttonNextQuestion.setOnClickListener(v -> {
                // Increments before comparing. With 3 questions the index goes 0, 1, 2; the next
                // press makes it 3, which equals the length, so the quiz hides with a toast.
                currentQuestionIndex++;
                if (currentQuestionIndex < newQuestions.length()) {
                    loadQuestion(currentQuestionIndex);
                } else {
                    quizContainer.setVisibility(View.GONE);
                    Toast.makeText(this, "Practice quiz completed!", Toast.LENGTH_SHORT).show();
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkAnswer(JSONObject questionObj) {
        int selectedId = radioGroupOptions.getCheckedRadioButtonId();
        if (selectedId == -1) {
            Toast.makeText(this, "Please select an answer.", Toast.LENGTH_SHORT).show();
            return;
        }

        RadioButton selectedRadioButton = findViewById(selectedId);
        String selectedAnswer = selectedRadioButton.getText().toString();

        try {
            String correctAnswer = questionObj.getString("answer");
            String explanation = questionObj.getString("explanation");

            // Display explanation card for both right and wrong answers
            textQuizExplanation.setText(explanation);
            cardExplanation.setVisibility(View.VISIBLE);

            // Exact string match of the option text against "answer", so a difference in case or
            // spacing counts as wrong. Only the selected button is colored.
            if (selectedAnswer.equals(correctAnswer)) {
                selectedRadioButton.setTextColor(Color.parseColor("#388E3C")); // Green
                cardExplanation.setCardBackgroundColor(Color.parseColor("#E8F5E9")); // Light Green
            } else {
                selectedRadioButton.setTextColor(Color.parseColor("#D32F2F")); // Red
                cardExplanation.setCardBackgroundColor(Color.parseColor("#FFEBEE")); // Light Red
            }

            // Show the "Next" button and hide "Submit"
            buttonSubmitAnswer.setVisibility(View.GONE);
            buttonNextQuestion.setVisibility(View.VISIBLE);

            // Triggers only on the last index, length - 1; with 3 questions that is index 2, and
            // Next is relabeled "Finish Quiz".
            if (currentQuestionIndex >= newQuestions.length() - 1) {
                buttonNextQuestion.setText("Finish Quiz");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
