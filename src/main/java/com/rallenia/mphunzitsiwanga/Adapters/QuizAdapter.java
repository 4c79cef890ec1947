/*
 * Shows a list of quiz questions as RecyclerView rows, each inflated from one layout and filled by
 * its holder's bind. bind numbers the question from its list position and shows either radio
 * options or a text box, chosen by the question type. Each row starts with the answer hidden, and
 * its button reveals the stored answer and, when there is one, the explanation. getAnswer and
 * disableInput read and lock whichever input bind made visible, so they only make sense after bind
 * has run for that holder. The adapter reads from the list reference it was given.
 */
package com.rallenia.mphunzitsiwanga.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Models.QuizQuestion;
import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class QuizAdapter extends RecyclerView.Adapter<QuizAdapter.QuizViewHolder> {

    private final List<QuizQuestion> questionList;
    /**
     * Used only to get the inflater for new rows; the radio buttons use the row view's own context
     * instead.
     */
    private final Context context;

    public QuizAdapter(List<QuizQuestion> questionList, Context context) {
        this.questionList = questionList;
        this.context = context;
    }

    @NonNull
    @Override
    public QuizViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_quiz_question, parent, false);
        return new QuizViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuizViewHolder holder, int position) {
        // Positions are zero-based, so the row at position 0 is shown as question 1.
        holder.bind(questionList.get(position), position + 1);
    }

    @Override
    public int getItemCount() {
        return questionList.size();
    }

    /**
     * Static, so it holds no reference to the adapter; everything it needs arrives through bind.
     */
    public static class QuizViewHolder extends RecyclerView.ViewHolder {
        TextView textQuestion, textExplanation, textCorrectAnswer, textCorrectAnswerLabel;
        RadioGroup radioGroupOptions;
        TextInputLayout inputLayoutAnswer;
        TextInputEditText inputTextAnswer;
        Button buttonShowAnswer;
        LinearLayout layoutCorrectAnswer;

        public QuizViewHolder(@NonNull View itemView) {
            super(itemView);
            textQuestion = itemView.findViewById(R.id.text_quiz_question);
            textCorrectAnswer = itemView.findViewById(R.id.text_correct_answer);
            textCorrectAnswerLabel = itemView.findViewById(R.id.text_correct_answer_label);
            textExplanation = itemView.findViewById(R.id.text_explanation);
            radioGroupOptions = itemView.findViewById(R.id.radio_group_options);
            inputLayoutAnswer = itemView.findViewById(R.id.input_layout_answer);
            buttonShowAnswer = itemView.findViewById(R.id.button_show_answer);
            layoutCorrectAnswer = itemView.findViewById(R.id.layout_correct_answer);
            inputTextAnswer = itemView.findViewById(R.id.input_text_answer); // Initialize the answer EditText
        }

        void bind(QuizQuestion question, int questionNumber) {
            // For example, question number 3 with text "Define osmosis" shows as "3. Define
            // osmosis".
            textQuestion.setText(String.format("%d. %s", questionNumber, question.getQuestion()));

            // Hide all input views and answer initially for ALL quiz states
            radioGroupOptions.setVisibility(View.GONE);
            inputLayoutAnswer.setVisibility(View.GONE);
            layoutCorrectAnswer.setVisibility(View.GONE);
            // Made visible again because an earlier reveal on a reused row hid it.
            buttonShowAnswer.setVisibility(View.VISIBLE);

            // Options are added on every bind. Without clearing, a reused row would stack options
            // from earlier questions, and the group would keep the old option's checked id.
            radioGroupOptions.clearCheck();
            radioGroupOptions.removeAllViews();
            // A reused row must not keep another question's typed answer or locked input.
            inputTextAnswer.setText("");
            // disableInput turns this field off, so it is re-enabled here; the radio buttons need
            // no reset because new ones are created below.
            inputTextAnswer.setEnabled(true);

            switch (question.getQuestionType()) {
                case MULTIPLE_CHOICE:
                    radioGroupOptions.setVisibility(View.VISIBLE);
                    // One radio button is added per option string, in list order; an empty options
                    // list leaves a visible but empty group.
                    for (String option : question.getOptions()) {
                        RadioButton radioButton = new RadioButton(itemView.getContext());
                        radioButton.setText(option);
                        radioButton.setTextSize(16);
                        radioGroupOptions.addView(radioButton);
                    }
                    textCorrectAnswerLabel.setText("Correct Answer:");
                    break;

                case SHORT_ANSWER:
                    inputLayoutAnswer.setVisibility(View.VISIBLE);
                    inputLayoutAnswer.setHint("Your answer...");
                    textCorrectAnswerLabel.setText("Correct Answer:");
                    break;

                case ESSAY:
                    inputLayoutAnswer.setVisibility(View.VISIBLE);
                    inputLayoutAnswer.setHint("Type your essay response here...");
                    // Only the label differs from short answer, so the reveal presents the stored
                    // answer as a model answer or rubric.
                    textCorrectAnswerLabel.setText("Model Answer / Rubric:");
                    break;
            }

            // Set the click listener for the "Show Answer" button
            buttonShowAnswer.setOnClickListener(v -> {
                textCorrectAnswer.setText(question.getAnswer());
                // Null and empty explanations both hide the explanation view, so an "Explanation:
                // " prefix never appears with nothing after it.
                if (question.getExplanation() != null && !question.getExplanation().isEmpty()) {
                    textExplanation.setText("Explanation: " + question.getExplanation());
                    textExplanation.setVisibility(View.VISIBLE);
                } else {
                    textExplanation.setVisibility(View.GONE);
                }
                layoutCorrectAnswer.setVisibility(View.VISIBLE);
                buttonShowAnswer.setVisibility(View.GONE); // Hide button after showing
            });
        }

        // Returns the user's answer
        public String getAnswer() {
            // Case 1: Multiple choice question, check the RadioGroup
            if (radioGroupOptions.getVisibility() == View.VISIBLE) {
                // Which input is read depends on the visibility that bind set.
                // getCheckedRadioButtonId returns -1 when nothing is chosen, and control then
                // falls to the final return, giving the empty string.
                int selectedId = radioGroupOptions.getCheckedRadioButtonId();
                if (selectedId != -1) {
                    // The checked id belongs to a button inside this row's group, so it is looked
                    // up from itemView.
                    RadioButton selectedRadioButton = itemView.findViewById(selectedId);
                    return selectedRadioButton.getText().toString();
                }
            }
            // Case 2: Short answer or Essay, check the EditText
            else if (inputLayoutAnswer.getVisibility() == View.VISIBLE) {
                if (inputTextAnswer.getText() != null) {
                    // Typed text is trimmed, so an answer of only spaces comes back as the empty
                    // string, the same result as no answer at all.
                    return inputTextAnswer.getText().toString().trim();
                }
            }
            // Case 3: No input was selected or typed
            return "";
        }

        // Locks the inputs
        public void disableInput() {
            // Disable all buttons in the RadioGroup
            for (int i = 0; i < radioGroupOptions.getChildCount(); i++) {
                // Only the buttons are disabled, not the group; bind replaces them with new
                // enabled buttons, and that is what unlocks a reused row.
                View child = radioGroupOptions.getChildAt(i);
                child.setEnabled(false);
            }
            // Disable the EditText
            inputTextAnswer.setEnabled(false);
        }
    }
}
