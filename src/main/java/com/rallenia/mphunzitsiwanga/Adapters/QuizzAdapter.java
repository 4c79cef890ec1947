/*
 * Shows quiz questions of three kinds (multiple choice, structured with lettered parts, and essay)
 * as RecyclerView rows, choosing which parts of the layout to show from each question's runtime
 * class. Every row has a button that opens a dialog with the stored answer, model answers or
 * rubric. Structured and essay rows also take a typed student answer. They send it in a JSON POST
 * to a marking server, together with the question text and a marking rubric. The reply arrives on
 * an OkHttp background thread, so results and errors go to the UI thread through the Activity
 * context before a dialog or toast appears.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.QuizQuestions;
import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class QuizzAdapter extends RecyclerView.Adapter<QuizzAdapter.ViewHolder> {

    private final List<QuizQuestions> questions;
    /**
     * Used as the context for dialogs and toasts and as the Activity for reaching the UI thread;
     * results are shown only when it is an Activity.
     */
    private final Context context;
    /**
     * One client per adapter, shared by every marking request from its rows.
     */
    private final OkHttpClient client; // Use OkHttpClient

    public QuizzAdapter(List<QuizQuestions> questions, Context context) {
        this.questions = questions;
        this.context = context;
        // Configure the client with increased timeouts
        this.client = new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quiz_question, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Positions are zero-based, so position 0 is labelled "Question 1".
        holder.bind(questions.get(position), position + 1);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    /**
     * Not static, so it can use the adapter's context and client for dialogs and marking calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView questionNumber, questionText, marks;
        RadioGroup optionsGroup;
        RadioButton optionA, optionB, optionC, optionD;
        TextInputLayout studentAnswerLayout;
        TextInputEditText studentAnswerEditText;
        Button viewAnswerButton, markAnswerButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            questionNumber = itemView.findViewById(R.id.text_question_number);
            questionText = itemView.findViewById(R.id.text_question);
            marks = itemView.findViewById(R.id.text_marks);
            optionsGroup = itemView.findViewById(R.id.radio_group_options);
            optionA = itemView.findViewById(R.id.radio_option_a);
            optionB = itemView.findViewById(R.id.radio_option_b);
            optionC = itemView.findViewById(R.id.radio_option_c);
            optionD = itemView.findViewById(R.id.radio_option_d);
            studentAnswerLayout = itemView.findViewById(R.id.layout_student_answer);
            studentAnswerEditText = itemView.findViewById(R.id.edit_text_student_answer);
            viewAnswerButton = itemView.findViewById(R.id.button_view_answer);
            markAnswerButton = itemView.findViewById(R.id.button_mark_answer);
        }

        void bind(QuizQuestions question, int number) {
            // Everything type-specific starts hidden and each bind method shows only what its kind
            // needs; without this a reused row would keep the previous question's inputs and
            // marks.
            optionsGroup.setVisibility(View.GONE);
            studentAnswerLayout.setVisibility(View.GONE);
            markAnswerButton.setVisibility(View.GONE);
            marks.setVisibility(View.GONE);
            // A reused row must not keep another question's chosen option or typed answer.
            optionsGroup.clearCheck();
            studentAnswerEditText.setText("");
            questionNumber.setText("Question " + number);

            // Dispatch is by runtime class, and each bind method sets its own question text and
            // button listeners.
            if (question instanceof QuizQuestions.MultipleChoiceQuestion) {
                bindMultipleChoice((QuizQuestions.MultipleChoiceQuestion) question);
            } else if (question instanceof QuizQuestions.StructuredQuestion) {
                bindStructured((QuizQuestions.StructuredQuestion) question);
            } else if (question instanceof QuizQuestions.EssayQuestion) {
                bindEssay((QuizQuestions.EssayQuestion) question);
            }
        }

        private void bindMultipleChoice(QuizQuestions.MultipleChoiceQuestion mcq) {
            optionsGroup.setVisibility(View.VISIBLE);
            questionText.setText(mcq.getQuestionText());
            // Options are read by the fixed keys A to D: a missing key is concatenated as the text
            // "null", and options with any other key are not shown.
            optionA.setText("A. " + mcq.getOptions().get("A"));
            optionB.setText("B. " + mcq.getOptions().get("B"));
            optionC.setText("C. " + mcq.getOptions().get("C"));
            optionD.setText("D. " + mcq.getOptions().get("D"));

            viewAnswerButton.setOnClickListener(v -> {
                // The explanation follows the bold correct answer after a blank line; both are
                // parsed as HTML in showInfoDialog.
                String infoText = "<b>Correct Answer: " + mcq.getCorrectAnswer() + "</b><br/><br/>" + mcq.getExplanation();
                showInfoDialog("Answer & Explanation", infoText);
            });
        }

        private void bindStructured(QuizQuestions.StructuredQuestion sq) {
            studentAnswerLayout.setVisibility(View.VISIBLE);
            markAnswerButton.setVisibility(View.VISIBLE);
            marks.setVisibility(View.VISIBLE);
            // For example, 10 total marks shows as "(10 Marks)".
            marks.setText("(" + sq.getTotalMarks() + " Marks)");

            StringBuilder fullQuestion = new StringBuilder();
            // The stem and all the parts form one HTML string, so the stem and part texts are
            // parsed as HTML too.
            fullQuestion.append(sq.getQuestionStem()).append("<br/><br/>");
            for (QuizQuestions.StructuredQuestion.Part part : sq.getParts()) {
                // A part "a" with text "Name the organ" worth 2 marks renders as a bold "a)", then
                // the text, then an italic "(2 marks)", with one part per line.
                fullQuestion.append("<b>").append(part.getPart()).append(")</b> ")
                        .append(part.getQuestionText()).append(" <i>(")
                        .append(part.getMarks()).append(" marks)</i><br/>");
            }
            questionText.setText(Html.fromHtml(fullQuestion.toString(), Html.FROM_HTML_MODE_LEGACY));

            viewAnswerButton.setOnClickListener(v -> {
                StringBuilder modelAnswers = new StringBuilder();
                for (QuizQuestions.StructuredQuestion.Part part : sq.getParts()) {
                    // Lists each part's model answer under its bold label, in the same order as
                    // the parts.
                    modelAnswers.append("<b>").append(part.getPart()).append(")</b> ")
                            .append(part.getAnswer()).append("<br/>");
                }
                showInfoDialog("Model Answers", modelAnswers.toString());
            });

            markAnswerButton.setOnClickListener(v -> {
                // The whole typed answer goes to the server as one string; it is not split by
                // part.
                String studentAnswer = studentAnswerEditText.getText().toString().trim();
                // An empty or all-whitespace entry stops here with a toast, so no progress dialog
                // or request is started.
                if (TextUtils.isEmpty(studentAnswer)) {
                    Toast.makeText(context, "Please enter the student's answer first.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The rubric maps each part label to its model answer, so parts a and b give {"a":
                // answer of a, "b": answer of b}; a repeated label overwrites the earlier entry.
                JSONObject markingRubric = new JSONObject();
                for (QuizQuestions.StructuredQuestion.Part part : sq.getParts()) {
                    try {
                        // If put fails, only this part is left out and the other parts still go
                        // into the rubric.
                        markingRubric.put(part.getPart(), part.getAnswer());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callMarkingApi(sq.getQuestionStem(), markingRubric, studentAnswer);
            });
        }

        private void bindEssay(QuizQuestions.EssayQuestion eq) {
            studentAnswerLayout.setVisibility(View.VISIBLE);
            markAnswerButton.setVisibility(View.VISIBLE);
            marks.setVisibility(View.VISIBLE);
            marks.setText("(" + eq.getTotalMarks() + " Marks)");
            questionText.setText(eq.getQuestionText());

            viewAnswerButton.setOnClickListener(v -> {
                StringBuilder rubric = new StringBuilder("<b>Marking Rubric:</b><br/>");
                // Each rubric entry becomes a line such as "- Structure: 5 marks", in the map's
                // iteration order.
                for (Map.Entry<String, Integer> entry : eq.getMarkingRubric().entrySet()) {
                    rubric.append("- ").append(entry.getKey()).append(": ").append(entry.getValue()).append(" marks<br/>");
                }
                rubric.append("<br/><b>Model Answer:</b><br/>").append(eq.getModelAnswer());
                showInfoDialog("Rubric & Model Answer", rubric.toString());
            });

            markAnswerButton.setOnClickListener(v -> {
                String studentAnswer = studentAnswerEditText.getText().toString().trim();
                if (TextUtils.isEmpty(studentAnswer)) {
                    Toast.makeText(context, "Please enter the student's answer first.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The rubric map becomes a JSON object of criterion to marks, so for essays the
                // server gets marks where structured questions send model answers.
                callMarkingApi(eq.getQuestionText(), new JSONObject(eq.getMarkingRubric()), studentAnswer);
            });
        }

        private void callMarkingApi(String questionText, JSONObject markingRubric, String studentAnswer) {
            // Shown before the request and not cancellable, so the user waits on it; each path
            // below dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("AI is marking the answer...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The server receives questionText, markingRubric as a nested object, and
            // studentAnswer.
            JSONObject payload = new JSONObject();
            try {
                payload.put("questionText", questionText);
                payload.put("markingRubric", markingRubric);
                payload.put("studentAnswer", studentAnswer);
            } catch (JSONException e) {
                Log.e("QuizzAdapter", "Error creating JSON payload for marking.", e);
                progressDialog.dismiss();
                // Returning here dismisses the dialog without sending anything.
                return;
            }

            // Use OkHttp for the request
            okhttp3.RequestBody body = okhttp3.RequestBody.create(payload.toString(), okhttp3.MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(ServerAddress.of("https://marking-api.example/api/mark-answerv2"))
                    .post(body)
                    .build();

            // enqueue returns at once; one of the two callbacks runs later on an OkHttp thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Network errors and timeouts after the 90-second limits end up here.
                    showError("Failed to connect to the marking server.");
                    progressDialog.dismiss();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // A successful reply is read as {"success": true, "marking":
                            // {"totalMarks": n, "feedback": text}}; when success is false, the
                            // error field is shown as a toast.
                            JSONObject jsonResponse = new JSONObject(response.body().string());
                            if (jsonResponse.getBoolean("success")) {
                                JSONObject markingDetails = jsonResponse.getJSONObject("marking");
                                int totalMarks = markingDetails.getInt("totalMarks");
                                String feedback = markingDetails.getString("feedback");
                                String resultText = "<b>Total Marks Awarded: " + totalMarks + "</b><br/><br/>" +
                                        "<b>Feedback:</b><br/>" + feedback;
                                showInfoDialog("Marking Complete", resultText);
                            } else {
                                // If the error field is missing, getString throws and the
                                // parse-failure toast is shown instead.
                                showError(jsonResponse.getString("error"));
                            }
                        } catch (JSONException e) {
                            // Any missing key or wrong type in the reply, including a body that is
                            // not JSON, ends up here.
                            showError("Failed to parse marking results.");
                        }
                    } else {
                        // For a non-2xx status the body is released unread and only the code is
                        // reported, for example "Server returned an error: 500".
                        response.close();
                        showError("Server returned an error: " + response.code());
                    }
                }

                private void showError(String errorMessage) {
                    // Toasts need the UI thread, which is reached through the Activity; with any
                    // other context the error is dropped without notice.
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() ->
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                        );
                    }
                }
            });
        }

        /**
         * The message is parsed as HTML. Like showError, nothing is shown unless the context is an
         * Activity, and a closed activity (a marking reply can come late) shows nothing either.
         */
        private void showInfoDialog(String title, String message) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Builds on context rather than activity; after the instanceof check they are
                    // the same object.
                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        }
    }
}
