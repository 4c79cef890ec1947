/*
 * Drives the scheme-of-work generator end to end under Robolectric. A subscribed teacher is signed
 * in through AppHost, and the form is filled with Teacher's pick and type helpers. Generating
 * opens SchemeResultActivity, whose weekly list, usage counter, action-menu animations and PDF
 * export are then checked. A second test launches the result screen directly with thirteen weeks
 * of JSON to check that the PDF runs onto a second page. A third checks that an out-of-range term
 * length gets an alert, opens nothing, and leaves both the count and the userSchemes collection
 * untouched. The PDF bytes are caught by registering a byte stream on the shadow content resolver
 * for the Downloads URI with id 1, where the export's insert is expected to land.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.AISchemeGeneratorActivity;
import com.rallenia.mphunzitsiwanga.Activities.SchemeResultActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SchemeTest extends AppTest {

    /**
     * Reads the generate button's label, which carries the weekly usage as used/limit: (0/1)
     * before any generation and (1/1) after one. The tests poll this label because it changes only
     * after the user's record has been read.
     */
    private static String buttonText(AISchemeGeneratorActivity a) {
        return ((Button) a.findViewById(R.id.button_generate_scheme)).getText().toString();
    }

    @Test
    public void schemeIsGeneratedListedAndExportedToDownloads() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        AISchemeGeneratorActivity a = AppHost.launch(AISchemeGeneratorActivity.class, null);
        // Waiting for the 0/1 label makes sure the quota has been read before the form is filled
        // and submitted.
        AppHost.waitFor(() -> buttonText(a).equals("Generate Scheme (0/1)"));
        // Dropdown rows are chosen by position in their lists. Subject row 1 and term row 1
        // produce the "Biology - Form 1 - Term 2" subtitle checked below.
        Teacher.pick(a.findViewById(R.id.autocomplete_subject), 1);
        Teacher.pick(a.findViewById(R.id.autocomplete_form), 0);
        Teacher.pick(a.findViewById(R.id.autocomplete_term), 1);
        Teacher.pick(a.findViewById(R.id.autocomplete_student_ability), 3);
        Teacher.type(a.findViewById(R.id.input_year), "2026");

        // Weeks to leave out are chips built when the term length loses focus.
        TextView length = a.findViewById(R.id.input_term_length);
        // The field must hold focus while the length is typed and then lose it, because the chips
        // are only rebuilt on focus loss. A length of 4 gives the four chips Week 1 to Week 4.
        length.requestFocus();
        Teacher.type(length, "4");
        a.findViewById(R.id.input_year).requestFocus();
        ChipGroup chips = a.findViewById(R.id.chip_group_excluded_weeks);
        assertEquals(4, chips.getChildCount());
        assertEquals("Week 3", ((Chip) chips.getChildAt(2)).getText().toString());
        // Clicking the third chip excludes Week 3, so the result lists weeks 1, 2 and 4.
        chips.getChildAt(2).performClick();

        a.findViewById(R.id.button_generate_scheme).performClick();
        // AppHost.next returns the activity that the click started, so the result screen is
        // reached through the generator rather than launched by hand.
        SchemeResultActivity result = (SchemeResultActivity) AppHost.next();
        assertEquals("Biology - Form 1 - Term 2", result.getSupportActionBar().getSubtitle().toString());
        RecyclerView weeks = result.findViewById(R.id.recycler_view_scheme);
        // Four weeks minus the one excluded week leave three rows.
        assertEquals(3, weeks.getAdapter().getItemCount());
        String text = AppHost.visibleText(result);
        assertTrue(text, text.contains("WEEK 1\n- By the end of week 1, Form 1 learners"));
        assertTrue(text, text.contains("- Form 1 Biology textbook"));
        // Scrolling to the last row binds it so its text becomes visible. WEEK 3 must still be
        // absent.
        weeks.scrollToPosition(2);
        AppHost.waitFor(() -> AppHost.visibleText(result).contains("WEEK 4\n"));
        assertFalse(AppHost.visibleText(result).contains("WEEK 3"));

        // The generation is counted: the one scheme a week is used.
        AppHost.waitFor(() -> buttonText(a).equals("Weekly Limit Reached (1/1)"));
        // The count is read back from users/{uid} only after the button shows the limit, by which
        // time the increment has been written.
        assertEquals(1L, Teacher.field("schemeGenerationCount"));
        assertFalse(a.findViewById(R.id.button_generate_scheme).isEnabled());

        // The action menu opens and closes with its animations.
        View main = result.findViewById(R.id.fab_main);
        View export = result.findViewById(R.id.fab_export);
        // The first click opens the menu: the main button rotates, and the export button animates
        // in and becomes clickable. The second click closes the menu, and the third reopens it so
        // that export can be pressed.
        main.performClick();
        assertTrue(main.getAnimation() instanceof RotateAnimation);
        assertTrue(export.getAnimation() instanceof AnimationSet);
        assertTrue(export.isClickable());
        main.performClick();
        assertFalse(export.isClickable());
        main.performClick();

        // Export: MediaStore gives the PDF a Downloads entry; the stream stands for that file.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(result.getContentResolver());
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
        export.performClick();
        assertEquals("PDF saved to Downloads folder", ShadowToast.getTextOfLatestToast());
        // One export makes exactly one MediaStore insert, and its ContentValues name, type and
        // place the file.
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Scheme_Biology_Form_1_Term2.pdf", entry.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", entry.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", entry.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes can be searched as text
        // without decoding errors.
        String pdf = new String(file.toByteArray(), StandardCharsets.ISO_8859_1);
        // The page size must be 792 by 1120, and /Count 1 says the three-week scheme fits on a
        // single page.
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/MediaBox [0 0 792 1120]") && pdf.contains("/Count 1 "));
        // Headings are written in upper case in the PDF text.
        assertTrue(pdf.contains("(SUBJECT: BIOLOGY)") && pdf.contains("(FORM: FORM 1)"));
    }

    @Test
    public void aFullTermGoesOnAsManyPagesAsItNeeds() {
        // Builds thirteen weeks, each with four lists of three points, so the content is longer
        // than one page.
        StringBuilder weeks = new StringBuilder();
        for (int w = 1; w <= 13; w++) {
            weeks.append(w > 1 ? "," : "").append("{\"week\":").append(w);
            for (String list : new String[]{"successCriteria", "plannedActivities", "methods", "resources"}) {
                weeks.append(",\"").append(list).append("\":[\"First point\",\"Second point\",\"Third point\"]");
            }
            weeks.append("}");
        }
        // Launched directly with a SCHEME_DATA extra holding success, the scheme's subject, form
        // and term, and the weeks, so no sign-in or quota is involved.
        SchemeResultActivity result = AppHost.launch(SchemeResultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchemeResultActivity.class).putExtra("SCHEME_DATA",
                        "{\"success\":true,\"scheme\":{\"subject\":\"Biology\",\"form\":\"Form 3\",\"term\":1,\"weeks\":[" + weeks + "]}}"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(result.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
        result.findViewById(R.id.fab_export).performClick();
        assertEquals("PDF saved to Downloads folder", ShadowToast.getTextOfLatestToast());
        String pdf = new String(file.toByteArray(), StandardCharsets.ISO_8859_1);
        // /Count 2 means the page tree holds two pages.
        assertTrue(pdf.contains("/Count 2 "));
    }

    @Test
    public void refusedSchemeIsShownAndNotCounted() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        AISchemeGeneratorActivity a = AppHost.launch(AISchemeGeneratorActivity.class, null);
        AppHost.waitFor(() -> buttonText(a).equals("Generate Scheme (0/1)"));
        Teacher.pick(a.findViewById(R.id.autocomplete_subject), 0);
        Teacher.pick(a.findViewById(R.id.autocomplete_form), 0);
        Teacher.pick(a.findViewById(R.id.autocomplete_term), 0);
        Teacher.pick(a.findViewById(R.id.autocomplete_student_ability), 0);
        // A length of 30 is outside the accepted 1 to 20 range, so the request is refused with the
        // alert awaited below.
        Teacher.type(a.findViewById(R.id.input_term_length), "30");
        a.findViewById(R.id.button_generate_scheme).performClick();
        AppHost.waitFor(() -> "The term length must be between 1 and 20 weeks.".equals(Teacher.alertMessage()));
        // startedWithin(0) returning null shows that no result screen was started.
        assertEquals(null, AppHost.startedWithin(0));
        // Neither the usage count nor a saved scheme under userSchemes records the refused
        // attempt.
        assertEquals(0L, Teacher.field("schemeGenerationCount"));
        assertTrue(StandInStore.findIds("userSchemes", "userId", Teacher.UID).isEmpty());
    }
}
