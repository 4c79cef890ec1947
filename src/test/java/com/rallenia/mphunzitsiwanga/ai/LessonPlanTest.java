/*
 * Covers the lesson plan generator fed from schemes saved in userSchemes, with a limit of five
 * plans per week. savedScheme writes a scheme for Teacher.UID created ageMillis ago, with one
 * entry per week number given. The screen lists schemes newest first, and a picked scheme's weeks
 * in stored order. Tests cover a generation that raises the stored count, a server refusal that
 * leaves it at 0, and the gates: signed out, basic tier, the limit reached, and the count
 * restarting after more than a week.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.AILessonPlanGeneratorActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LessonPlanTest extends AppTest {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    /** A scheme as the scheme server keeps it in userSchemes. */
    private static void savedScheme(String id, String subject, long ageMillis, int... weeks) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("userId", Teacher.UID);
        // The creation time decides list order. A scheme made 1 day ago appears above one made 2
        // days ago.
        doc.put("createdAt", new Date(System.currentTimeMillis() - ageMillis));
        doc.put("subject", subject);
        doc.put("form", "Form 2");
        doc.put("term", 1L);
        Object[] stored = new Object[weeks.length];
        for (int i = 0; i < weeks.length; i++) {
            Map<String, Object> w = new LinkedHashMap<>();
            // Stored as long, like term, matching how whole numbers come back from the store.
            w.put("weekNumber", (long) weeks[i]);
            w.put("successCriteria", Collections.singletonList("Learners can explain " + subject + " week " + weeks[i]));
            w.put("plannedActivities", Collections.singletonList("Group work"));
            w.put("methods", Collections.singletonList("Discussion"));
            w.put("resources", Collections.singletonList("Textbook"));
            stored[i] = w;
        }
        doc.put("weeks", Arrays.asList(stored));
        StandInStore.write("userSchemes/" + id, doc, false);
    }

    private static AILessonPlanGeneratorActivity open() {
        return AppHost.launch(AILessonPlanGeneratorActivity.class, null);
    }

    private static String buttonText(AILessonPlanGeneratorActivity a) {
        return ((Button) a.findViewById(R.id.button_generate_lesson_plan)).getText().toString();
    }

    @Test
    public void lessonPlanIsGeneratedFromASavedSchemeWeek() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        savedScheme("older", "Chemistry", 2 * DAY, 1, 2);
        savedScheme("newer", "Biology", DAY, 1, 2, 4);
        AILessonPlanGeneratorActivity a = open();
        // The label shows plans used out of the weekly 5, so it also serves as a wait for the
        // usage load.
        AppHost.waitFor(() -> buttonText(a).equals("Generate Lesson Plan (0/5)"));

        AutoCompleteTextView scheme = a.findViewById(R.id.autocomplete_scheme);
        AutoCompleteTextView week = a.findViewById(R.id.autocomplete_week);
        AppHost.waitFor(() -> scheme.getAdapter() != null);
        // Biology comes first though written second, because its createdAt is one day later than
        // Chemistry's.
        assertEquals("Biology - Form 2 (Term 1)", scheme.getAdapter().getItem(0));
        assertEquals("Chemistry - Form 2 (Term 1)", scheme.getAdapter().getItem(1));
        Teacher.pick(scheme, 0);
        // Weeks 1, 2 and 4 give three entries. Position 2 reads "Week 4", showing weeks keep their
        // stored numbers rather than being renumbered.
        assertEquals(3, week.getAdapter().getCount());
        assertEquals("Week 4", week.getAdapter().getItem(2));
        Teacher.pick(week, 2);

        // A blank duration is refused before anything is sent.
        Teacher.type(a.findViewById(R.id.edit_text_num_students), "45");
        a.findViewById(R.id.button_generate_lesson_plan).performClick();
        AppHost.waitFor(() -> "Error creating request.".equals(Teacher.alertMessage()));
        Teacher.dismissAlert();

        Teacher.type(a.findViewById(R.id.edit_text_duration), "40");
        a.findViewById(R.id.button_generate_lesson_plan).performClick();
        AppHost.waitFor(() -> ShadowToast.showedToast("Lesson Plan Generated!"));
        AppHost.waitFor(() -> buttonText(a).equals("Generate Lesson Plan (1/5)"));
        // Success raises the count both in the label (1/5) and in the stored
        // lessonPlanGenerationCount.
        assertEquals(1L, Teacher.field("lessonPlanGenerationCount"));
    }

    @Test
    public void serverRefusalIsShownAndNotCounted() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        savedScheme("s1", "Biology", DAY, 1);
        AILessonPlanGeneratorActivity a = open();
        AppHost.waitFor(() -> buttonText(a).startsWith("Generate Lesson Plan"));
        AppHost.waitFor(() -> ((AutoCompleteTextView) a.findViewById(R.id.autocomplete_scheme)).getAdapter() != null);
        Teacher.pick(a.findViewById(R.id.autocomplete_scheme), 0);
        Teacher.pick(a.findViewById(R.id.autocomplete_week), 0);
        // 5 minutes is below the allowed 10 to 240. The server refuses it, and the refusal must
        // leave the count at 0.
        Teacher.type(a.findViewById(R.id.edit_text_duration), "5");
        Teacher.type(a.findViewById(R.id.edit_text_num_students), "45");
        a.findViewById(R.id.button_generate_lesson_plan).performClick();
        AppHost.waitFor(() -> "The lesson must last between 10 and 240 minutes.".equals(Teacher.alertMessage()));
        assertEquals(0L, Teacher.field("lessonPlanGenerationCount"));
    }

    @Test
    public void gatesSendOthersToThePlansOrStopAtTheWeeklyLimit() {
        // Signed out: the button leads to the plans.
        AILessonPlanGeneratorActivity a = open();
        // No one is signed in yet, so the screen shows the login toast and offers a subscription.
        AppHost.waitFor(() -> buttonText(a).equals("Subscribe to Generate"));
        assertTrue(ShadowToast.showedToast("Please log in to use this feature."));
        a.findViewById(R.id.button_generate_lesson_plan).performClick();
        assertEquals(SubscriptionActivity.class.getName(), AppHost.startedWithin(0).getComponent().getClassName());

        // Subscribed on the basic tier: an upgrade is asked for.
        AppHost.signInPastHome(Teacher.UID, Teacher.user(true, 0, "basic"));
        AILessonPlanGeneratorActivity basic = open();
        AppHost.waitFor(() -> buttonText(basic).equals("Upgrade to Pro/Premium"));
        basic.findViewById(R.id.button_generate_lesson_plan).performClick();
        assertEquals(SubscriptionActivity.class.getName(), AppHost.startedWithin(0).getComponent().getClassName());
        assertTrue(basic.isFinishing());

        // Five plans since the last reset, six days ago: the weekly limit.
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        Map<String, Object> used = new HashMap<>();
        used.put("lessonPlanGenerationCount", 5L);
        // Count 5 with the last reset 6 days ago is still inside the week, so the label shows 5/5
        // and the button is disabled.
        used.put("lastLessonPlanResetDate", new Date(System.currentTimeMillis() - 6 * DAY));
        Teacher.setFields(used);
        AILessonPlanGeneratorActivity full = open();
        AppHost.waitFor(() -> buttonText(full).equals("Weekly Limit Reached (5/5)"));
        assertFalse(full.findViewById(R.id.button_generate_lesson_plan).isEnabled());

        // A week after the last reset the count starts again.
        used.put("lastLessonPlanResetDate", new Date(System.currentTimeMillis() - 8 * DAY));
        Teacher.setFields(used);
        AILessonPlanGeneratorActivity renewed = open();
        AppHost.waitFor(() -> buttonText(renewed).equals("Generate Lesson Plan (0/5)"));
        assertEquals(0L, Teacher.field("lessonPlanGenerationCount"));
    }
}
