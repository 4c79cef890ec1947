/*
 * Sends quiz-generation and answer-marking prompts as JSON to two HTTP endpoints through one
 * shared OkHttpClient, then parses the JSON reply and reports the outcome to a callback. Both
 * public methods build a body of prompt and userId, enqueue the request, read the reply on
 * OkHttp's worker thread and hand parsing plus the callback to the UI thread via runOnUiThread.
 * Results are delivered only when the given Context is an AppCompatActivity. Failures arrive as
 * strings: payload build error, network error, the server's error field, or a parse error.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.Models.QuizQuestion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class AIQuizGenerator {

    private static final String GENERATE_URL = ServerAddress.of("https://quiz-api.example/api/generate-quiz");
    private static final String MARK_URL = ServerAddress.of("https://quiz-api.example/api/mark-answer"); 
    /**
     * A single client serves every call, so connections and the dispatcher are shared; all
     * requests are enqueued, none run synchronously.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Each generateQuiz call ends in at most one of these methods; only a payload build failure is
     * reported on the caller's thread instead of the UI thread.
     */
    public interface QuizCallback {
        void onSuccess(List<QuizQuestion> questions);
        void onFailure(String error);
    }

    /**
     * awardedMarks falls back to 0 and feedback to a fixed message when the reply omits them.
     */
    public interface MarkingCallback {
        void onSuccess(int awardedMarks, String feedback);
        void onFailure(String error);
    }

    // Quiz generation
    public static void generateQuiz(final Context context, String prompt, String userId, final QuizCallback callback) {
        // If building the payload throws, onFailure runs directly on the caller's thread and no
        // request is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("prompt", prompt);
            jsonObject.put("userId", userId);
        } catch (JSONException e) {
            callback.onFailure("Failed to create request payload.");
            return;
        }

        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        Request request = new Request.Builder().url(GENERATE_URL).post(body).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(context, () -> callback.onFailure("Network Error: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread so no network I/O happens on the UI
                // thread; only the finished string is captured by the lambda.
                final String responseBody = response.body().string();
                runOnUiThread(context, () -> {
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        // Success needs both a 2xx status and success true in the body; otherwise
                        // the body's error field, or the default message, is reported. A reply
                        // missing the quiz array throws and yields the parse-error message, as
                        // does a body that is not JSON.
                        if (response.isSuccessful() && responseJson.optBoolean("success")) {
                            callback.onSuccess(parseQuizResponse(responseJson.getJSONArray("quiz")));
                        } else {
                            callback.onFailure(responseJson.optString("error", "Failed to generate quiz."));
                        }
                    } catch (JSONException e) {
                        callback.onFailure("Error parsing server response.");
                    }
                });
            }
        });
    }

    public static void markAnswer(final Context context, QuizQuestion question, String userId, final MarkingCallback callback) {
        // The prompt packs question, model answer and maximum marks into one text; for a question
        // worth 4 marks its last line reads Marks: 4.
        String prompt = "You are an AI examiner...\nQuestion: " + question.getQuestion()
                + "\nModel answer: " + question.getAnswer() + "\nMarks: " + question.getMarks();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("prompt", prompt);
            jsonObject.put("userId", userId);
        } catch (JSONException e) {
            callback.onFailure("Failed to create marking request.");
            return;
        }

        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        Request request = new Request.Builder().url(MARK_URL).post(body).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(context, () -> callback.onFailure("Network Error: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody = response.body().string();
                runOnUiThread(context, () -> {
                    try {
                        JSONObject responseJson = new JSONObject(responseBody);
                        // A missing quiz object throws JSONException and reports the parse error
                        // with the exception text appended, unlike generateQuiz, whose parse
                        // message is fixed.
                        if (response.isSuccessful() && responseJson.optBoolean("success")) {
                            // The marking result is returned under "quiz".
                            JSONObject resultObject = responseJson.getJSONObject("quiz");
                            
                            callback.onSuccess(
                                resultObject.optInt("awarded_marks", 0),
                                resultObject.optString("feedback", "No feedback provided.")
                            );
                        } else {
                            callback.onFailure(responseJson.optString("error", "Server failed to mark answer."));
                        }
                    } catch (JSONException e) {
                        callback.onFailure("Error parsing marking response: " + e.getMessage());
                    }
                });
            }
        });
    }
    
    /**
     * Converts each array element into a QuizQuestion, requiring question and answer strings while
     * explanation defaults to empty text and marks to 2; a null array gives an empty list.
     */
    private static List<QuizQuestion> parseQuizResponse(JSONArray questionsArray) {
        List<QuizQuestion> questions = new ArrayList<>();
        if (questionsArray == null) return questions;
        for (int i = 0; i < questionsArray.length(); i++) {
            // Each element is parsed in its own try, so a bad entry is printed and skipped instead
            // of failing the whole list; with three entries where the second lacks answer, two
            // questions come back.
            try {
                JSONObject q = questionsArray.getJSONObject(i);
                QuizQuestion question = new QuizQuestion();
                question.setQuestion(q.getString("question"));
                question.setAnswer(q.getString("answer"));
                question.setExplanation(q.optString("explanation", ""));
                question.setMarks(q.optInt("marks", 2));
                // setOptions is called only when options is present, so questions without choices
                // never have it set.
                if (q.has("options")) {
                    List<String> options = new ArrayList<>();
                    JSONArray optionsArray = q.getJSONArray("options");
                    for (int j = 0; j < optionsArray.length(); j++) options.add(optionsArray.getString(j));
                    question.setOptions(options);
                }
                questions.add(question);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return questions;
    }

    /**
     * Posts only through an AppCompatActivity; for an application, service or other Context the
     * runnable never runs and the caller receives no callback at all.
     */
    private static void runOnUiThread(Context context, Runnable runnable) {
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(runnable);
        }
    }
}
