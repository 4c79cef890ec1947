/*
 * Exercises adapters and the quiz generator directly, hosting them in a bare AppCompatActivity.
 * firstRow puts an adapter into a fresh RecyclerView, makes that the host's content, and returns
 * the first bound row. One test checks a lesson stage's share chooser and PDF export. Another
 * generates a two-question quiz, shows its answer and sends it for marking, collecting the
 * callbacks in AtomicReferences. A third rebinds one view holder across several questions to check
 * that no chosen answer, typed text or disabled state carries over.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rallenia.mphunzitsiwanga.Adapters.LessonPlanAdapter;
import com.rallenia.mphunzitsiwanga.Adapters.QuizAdapter;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.Models.LessonPlan;
import com.rallenia.mphunzitsiwanga.Models.QuizQuestion;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.AIQuizGenerator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Public parts that no screen calls: the lesson-stage list, the self-check quiz list and its generator. */
public class UncalledPartsTest extends AppTest {

    /**
     * Setting the list as the content view attaches it so that layout can run. The wait covers
     * layout happening on a later looper pass.
     */
    private static View firstRow(AppCompatActivity host, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void lessonStageIsSharedAndExported() {
        AppCompatActivity host = AppHost.launch(AppCompatActivity.class, null);
        // Gson fills the model straight from JSON, so only lessonBody, with a single stage, is
        // set.
        LessonPlan plan = new Gson().fromJson("{\"lessonBody\":[{\"stageTitle\":\"Group practice\",\"duration\":12,"
                + "\"teacherActivity\":\"Organise the learners into groups.\",\"studentActivity\":\"Work in groups.\"}]}", LessonPlan.class);
        View row = firstRow(host, new LessonPlanAdapter(plan.getLessonBody(), host));
        // The integer duration 12 is shown as "12 mins".
        assertEquals("12 mins", ((TextView) row.findViewById(R.id.text_stage_duration)).getText().toString());

        row.findViewById(R.id.button_share_stage).performClick();
        // The share button wraps an ACTION_SEND intent in a chooser, so the subject and text are
        // read from the inner EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lesson Plan Stage: Group practice", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Lesson Stage: Group practice (12 mins)\n\nTeacher Activity:\nOrganise the learners into groups.\n\n"
                + "Student Activity:\nWork in groups.", send.getStringExtra(Intent.EXTRA_TEXT));

        // The host's own Downloads stream takes the PDF, as on a device.
        ShadowContentResolver resolver = shadowOf(host.getContentResolver());
        row.findViewById(R.id.button_export_stage).performClick();
        assertEquals("PDF saved to Downloads folder", ShadowToast.getTextOfLatestToast());
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        // The space in the stage title becomes an underscore in the file name: "Group practice"
        // gives Lesson_Stage_Group_practice.pdf.
        assertEquals("Lesson_Stage_Group_practice.pdf", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void generatedQuizShowsItsAnswersAndGoesForMarking() {
        AppCompatActivity host = AppHost.launch(AppCompatActivity.class, null);
        // The result is passed through an AtomicReference that the test polls. onFailure throws,
        // so an error is not taken for success.
        AtomicReference<List<QuizQuestion>> quiz = new AtomicReference<>();
        AIQuizGenerator.generateQuiz(host, "Write 2 questions on photosynthesis for Form 2", Teacher.UID,
                new AIQuizGenerator.QuizCallback() {
                    @Override public void onSuccess(List<QuizQuestion> questions) { quiz.set(questions); }
                    @Override public void onFailure(String error) { throw new AssertionError(error); }
                });
        AppHost.waitFor(() -> quiz.get() != null);
        // The prompt asks for 2 questions, and 2 come back.
        assertEquals(2, quiz.get().size());

        View row = firstRow(host, new QuizAdapter(quiz.get(), host));
        assertEquals("1. Which statement about photosynthesis is correct?",
                ((TextView) row.findViewById(R.id.text_quiz_question)).getText().toString());
        // Four options give four radio buttons in the group.
        assertEquals(4, ((RadioGroup) row.findViewById(R.id.radio_group_options)).getChildCount());
        row.findViewById(R.id.button_show_answer).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_correct_answer).getVisibility());
        assertEquals("A correct statement about photosynthesis", ((TextView) row.findViewById(R.id.text_correct_answer)).getText().toString());
        assertEquals("Explanation: The prompt asks about photosynthesis.", ((TextView) row.findViewById(R.id.text_explanation)).getText().toString());

        // markAnswer sends the question with its model answer and marks (it has no student answer), and the marker says so.
        AtomicReference<String> feedback = new AtomicReference<>();
        AIQuizGenerator.markAnswer(host, quiz.get().get(0), Teacher.UID, new AIQuizGenerator.MarkingCallback() {
            @Override public void onSuccess(int awardedMarks, String text) { feedback.set(awardedMarks + ": " + text); }
            @Override public void onFailure(String error) { throw new AssertionError(error); }
        });
        AppHost.waitFor(() -> feedback.get() != null);
        assertEquals("0: No student answer was found for \"Which statement about photosynthesis is correct?\", so no marks were awarded.",
                feedback.get());
    }

    @Test
    public void aReusedQuizRowStartsBlank() {
        AppCompatActivity host = AppHost.launch(AppCompatActivity.class, null);
        // Only the first two questions get options, so rows 0 and 1 are multiple choice and rows 2
        // and 3 are written.
        List<QuizQuestion> quiz = new ArrayList<>();
        for (String q : new String[]{"Name the green pigment.", "Which gas do leaves take in?", "Where does it happen?", "What is made?"}) {
            QuizQuestion question = new QuizQuestion();
            question.setQuestion(q);
            question.setAnswer("-");
            if (quiz.size() < 2) question.setOptions(Arrays.asList("Chlorophyll", "Carbon dioxide", "Oxygen"));
            quiz.add(question);
        }
        QuizAdapter adapter = new QuizAdapter(quiz, host);
        // One holder is created and bound to several positions in turn, as RecyclerView does when
        // it recycles a row.
        QuizAdapter.QuizViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);

        adapter.onBindViewHolder(row, 0);
        RadioGroup options = row.itemView.findViewById(R.id.radio_group_options);
        // Checking the second radio button picks Carbon dioxide, and getAnswer reports the checked
        // option's text.
        options.check(options.getChildAt(1).getId());
        assertEquals("Carbon dioxide", row.getAnswer());
        adapter.onBindViewHolder(row, 1); // the row now shows another multiple-choice question
        assertEquals("", row.getAnswer());

        adapter.onBindViewHolder(row, 2);
        ((TextView) row.itemView.findViewById(R.id.input_text_answer)).setText("In the chloroplasts");
        // disableInput locks the written answer. Rebinding to the next written question must clear
        // the text and enable the field again.
        row.disableInput();
        adapter.onBindViewHolder(row, 3); // and then another written one
        assertEquals("", row.getAnswer());
        assertTrue(row.itemView.findViewById(R.id.input_text_answer).isEnabled());
    }
}
