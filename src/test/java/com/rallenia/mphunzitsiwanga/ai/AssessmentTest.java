/*
 * Tests the assessment generator and its results list for the three question types, and the
 * subscription gate. generate fills the form in the order the screen needs: subject, form, topic,
 * type, then the count field that type reveals. It returns the results screen. row waits until the
 * list has bound a holder at a position, and dialogText reads the latest alert as "title|message".
 * The structured test also marks an answer, and checks that a marking result arriving after the
 * screen closes opens no new dialog.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.QuizResultActivity;
import com.rallenia.mphunzitsiwanga.Activities.SmartQuizGenActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AssessmentTest extends AppTest {

    /** Fills the form for the given question type (0 multiple choice, 1 structured, 2 essay) and generates. */
    private static QuizResultActivity generate(int type, String count) {
        SmartQuizGenActivity a = AppHost.launch(SmartQuizGenActivity.class, null);
        // This label shows for a teacher allowed to generate. The gate test instead waits for
        // "Subscribe to Generate", so filling the form before the label settles could hit the
        // wrong click handler.
        AppHost.waitFor(() -> ((Button) a.findViewById(R.id.button_generate_quiz)).getText().toString().equals("Generate Assessment"));
        // List positions, not values. The expected texts below show that these positions give
        // Biology and Form 2.
        Teacher.pick(a.findViewById(R.id.autocomplete_subject_quiz), 3);
        Teacher.pick(a.findViewById(R.id.autocomplete_form_quiz), 1);
        Teacher.type(a.findViewById(R.id.edit_text_topic), "Photosynthesis");
        Teacher.pick(a.findViewById(R.id.autocomplete_question_type), type);
        View questions = a.findViewById(R.id.text_input_layout_num_questions);
        View marks = a.findViewById(R.id.text_input_layout_total_marks);
        // Type 0 shows only the number-of-questions field; the other types show only total marks.
        // The count is typed into whichever one is visible.
        assertEquals(type == 0 ? View.VISIBLE : View.GONE, questions.getVisibility());
        assertEquals(type == 0 ? View.GONE : View.VISIBLE, marks.getVisibility());
        Teacher.type(a.findViewById(type == 0 ? R.id.edit_text_num_questions : R.id.edit_text_total_marks), count);
        a.findViewById(R.id.button_generate_quiz).performClick();
        QuizResultActivity result = (QuizResultActivity) AppHost.next();
        assertEquals("Topic: Photosynthesis", result.getSupportActionBar().getSubtitle().toString());
        return result;
    }

    private static View row(QuizResultActivity result, int position) {
        RecyclerView list = result.findViewById(R.id.recycler_view_quiz);
        // Holders appear only after layout, so the wait is needed before
        // findViewHolderForAdapterPosition returns a view.
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Title and message of the latest AlertDialog. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(android.R.id.message);
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        // A dialog without an alert title view yields an empty string. Any startsWith check on it
        // fails, so a wait polls until a titled alert is the latest dialog.
        return title == null ? "" : title.getText() + "|" + message.getText();
    }

    @Test
    public void multipleChoiceQuestionsAreListedWithTheirAnswers() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        QuizResultActivity result = generate(0, "3");
        assertEquals(3, ((RecyclerView) result.findViewById(R.id.recycler_view_quiz)).getAdapter().getItemCount());
        View first = row(result, 0);
        assertEquals("Question 1", ((TextView) first.findViewById(R.id.text_question_number)).getText().toString());
        assertEquals("State: Which statement about Photosynthesis is correct?",
                ((TextView) first.findViewById(R.id.text_question)).getText().toString());
        assertEquals("B. A correct point about Photosynthesis as taught in Form 2 Biology",
                ((TextView) first.findViewById(R.id.radio_option_b)).getText().toString());
        first.findViewById(R.id.button_view_answer).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String dialog = dialogText();
        assertTrue(dialog, dialog.startsWith("Answer & Explanation|Correct Answer: B\n\nOption B matches what Form 2 Biology teaches"));

        // A row reused for another question shows none of its options chosen.
        RecyclerView list = result.findViewById(R.id.recycler_view_quiz);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Creating one holder by hand and binding it first to position 0, then to 1, imitates
        // recycling. The option B chosen for question 1 must not carry over to question 2.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(reused, 0);
        RadioGroup options = reused.itemView.findViewById(R.id.radio_group_options);
        options.check(R.id.radio_option_b);
        adapter.bindViewHolder(reused, 1);
        // -1 is what RadioGroup reports when no button is checked.
        assertEquals(-1, options.getCheckedRadioButtonId());
    }

    @Test
    public void structuredAnswerIsMarkedByTheAi() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        // Eight total marks: the question header shows "(8 Marks)" and part a is worth 4 of them.
        QuizResultActivity result = generate(1, "8");
        View question = row(result, 0);
        assertEquals("(8 Marks)", ((TextView) question.findViewById(R.id.text_marks)).getText().toString());
        assertTrue(((TextView) question.findViewById(R.id.text_question)).getText().toString()
                .contains("a) Remembering: What is meant by Photosynthesis? (4 marks)"));

        question.findViewById(R.id.button_view_answer).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText(), dialogText().contains("a) The meaning of Photosynthesis as covered in Form 2 Biology"));
        ShadowDialog.getLatestDialog().dismiss();

        Teacher.type(question.findViewById(R.id.edit_text_student_answer),
                "Photosynthesis is how green plants make food from light; the stages are light and dark reactions.");
        question.findViewById(R.id.button_mark_answer).performClick();
        AppHost.waitFor(() -> dialogText().startsWith("Marking Complete|"));
        String marked = dialogText();
        // The total awarded must be 1 to 8, and part a's feedback is a single digit out of 4. (?s)
        // lets .* span the dialog's newlines.
        assertTrue(marked, marked.matches("(?s).*Total Marks Awarded: [1-8]\n\nFeedback:\na: \\d/4 .*"));

        // Closed while the marking runs: its late result shows no dialog on the closed screen.
        ShadowDialog.getLatestDialog().dismiss();
        // The dialog shown on this click is the in-progress one. The screen is finished at once,
        // and the test waits for that dialog to close.
        question.findViewById(R.id.button_mark_answer).performClick();
        Dialog marking = ShadowDialog.getLatestDialog();
        result.finish();
        AppHost.waitFor(() -> !marking.isShowing());
        // Gives the late marking result 300 ms to arrive. The latest dialog must still be the
        // closed one, meaning no result dialog opened on the finished screen.
        AppHost.startedWithin(300);
        assertSame(marking, ShadowDialog.getLatestDialog());
    }

    @Test
    public void essayShowsItsRubric() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        // An essay worth 20 marks. Its rubric assigns 9 of them to accurate content, followed by a
        // model answer.
        QuizResultActivity result = generate(2, "20");
        View question = row(result, 0);
        assertEquals("State Photosynthesis as studied in Form 2 Biology. (20 marks)",
                ((TextView) question.findViewById(R.id.text_question)).getText().toString());
        question.findViewById(R.id.button_view_answer).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText(), dialogText().contains("- Accurate content on Photosynthesis: 9 marks"));
        assertTrue(dialogText(), dialogText().contains("Model Answer:\nBegin by defining Photosynthesis."));
    }

    @Test
    public void withoutSubscriptionOrTrialThePlansAreOffered() {
        AppHost.signInPastHome(Teacher.UID, Teacher.user(false, 0, "none"));
        SmartQuizGenActivity a = AppHost.launch(SmartQuizGenActivity.class, null);
        Button generate = a.findViewById(R.id.button_generate_quiz);
        // For this user the generate button is relabelled to offer a subscription, and clicking it
        // must open the plans.
        AppHost.waitFor(() -> generate.getText().toString().equals("Subscribe to Generate"));
        generate.performClick();
        Teacher.assertPlansOpen();
    }
}
