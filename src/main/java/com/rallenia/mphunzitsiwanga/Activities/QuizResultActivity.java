/*
 * Shows a generated quiz passed in the QUIZ_DATA intent extra as a JSON string. onCreate wires the
 * toolbar and a RecyclerView whose adapter is built from questionList, then hands the string to
 * parseAndDisplayQuiz. That method sets the toolbar subtitle from the topic, parses the quiz
 * object with Gson plus QuizQuestionDeserializer, refills questionList in place and notifies the
 * adapter. Parse errors are logged and reported by toast, and no questions are shown.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Adapters.QuizzAdapter;
import com.rallenia.mphunzitsiwanga.Models.QuizQuestions;
import com.rallenia.mphunzitsiwanga.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResultActivity extends AppCompatActivity {

    private static final String TAG = "QuizResultActivity";

    /**
     * Created in the constructor so it exists before onCreate gives it to the adapter;
     * parseAndDisplayQuiz mutates this same list instead of assigning a new one, then calls
     * notifyDataSetChanged.
     */
    private List<QuizQuestions> questionList;
    private QuizzAdapter adapter;

    public QuizResultActivity() {
        this.questionList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_result);

        Toolbar toolbar = findViewById(R.id.toolbar_quiz_result);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recycler_view_quiz);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuizzAdapter(questionList, this);
        recyclerView.setAdapter(adapter);

        // Without the extra the list stays empty, and only the toast and log entry explain why.
        String quizJsonString = getIntent().getStringExtra("QUIZ_DATA");
        if (quizJsonString != null) {
            parseAndDisplayQuiz(quizJsonString);
        } else {
            Toast.makeText(this, "Could not load quiz data.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "No QUIZ_DATA extra found in intent.");
        }
    }

    /**
     * Parses the quiz JSON string and displays it in the RecyclerView.
     *
     * @param quizJson The raw quiz JSON string.
     */
    private void parseAndDisplayQuiz(String quizJson) {
        try {
            JSONObject fullResponse = new JSONObject(quizJson);
            // A missing topic falls back to "Generated Assessment", so the subtitle is always set
            // whenever an action bar exists.
            String topic = fullResponse.optString("topic", "Generated Assessment");

            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle("Topic: " + topic);
            }

            // getJSONObject throws JSONException when quiz is absent or not an object, which lands
            // in the catch below.
            JSONObject quizData = fullResponse.getJSONObject("quiz");

            // Use a custom deserializer to handle the different question types
            GsonBuilder gsonBuilder = new GsonBuilder();
            // registerTypeAdapter matches the exact QuizQuestions type, so this deserializer runs
            // only where that type is requested, which is the single-object branch.
            gsonBuilder.registerTypeAdapter(QuizQuestions.class, new QuizQuestionDeserializer());
            Gson gson = gsonBuilder.create();

            questionList.clear();

            // A "questions" array is read as a list of multiple-choice questions
            if (quizData.has("questions")) {
                JSONArray questionsArray = quizData.getJSONArray("questions");
                // Array elements are bound straight to MultipleChoiceQuestion, bypassing the
                // deserializer, so a questionType on an element is never consulted. An empty array
                // yields an empty list and the "No questions" toast.
                Type listType = new TypeToken<List<QuizQuestions.MultipleChoiceQuestion>>() {}.getType();
                List<QuizQuestions.MultipleChoiceQuestion> parsedQuestions = gson.fromJson(questionsArray.toString(), listType);
                questionList.addAll(parsedQuestions);
            } else {
                // If there's no "questions" array, assume the quiz data is a single question object
                QuizQuestions singleQuestion = gson.fromJson(quizData.toString(), QuizQuestions.class);
                questionList.add(singleQuestion);
            }

            if (questionList.isEmpty()) {
                Toast.makeText(this, "No questions were generated.", Toast.LENGTH_SHORT).show();
            }

            // Runs after every successful parse, including the empty case, so the adapter reflects
            // the refilled list.
            adapter.notifyDataSetChanged();

        } catch (JSONException | JsonParseException e) {
            Log.e(TAG, "Fatal error parsing quiz JSON", e);
            Toast.makeText(this, "Failed to read the generated assessment. The format was unexpected.", Toast.LENGTH_LONG).show();
        }
    }
}
