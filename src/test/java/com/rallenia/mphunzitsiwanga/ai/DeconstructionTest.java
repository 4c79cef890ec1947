/*
 * Covers the question-deconstruction screen and the result screen it opens. open waits until the
 * analyse button no longer shows its layout label "Analyze", so later checks see the label the
 * screen settles on. answer picks a practice option, submits, and returns the option's text
 * colour. The tests cover a typed question refused and then analysed with a three-question quiz, a
 * camera photo delivered through a MediaStore entry, and the gates that send users to the plans.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallenia.mphunzitsiwanga.Activities.DeconstructionActivity;
import com.rallenia.mphunzitsiwanga.Activities.DeconstructionResultActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DeconstructionTest extends AppTest {

    private static DeconstructionActivity open() {
        DeconstructionActivity a = AppHost.launch(DeconstructionActivity.class, null);
        AppHost.waitFor(() -> !((Button) a.findViewById(R.id.button_analyze_image)).getText().toString().equals("Analyze"));
        return a;
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Chooses an option and submits it; returns the option's colour. */
    private static int answer(DeconstructionResultActivity r, int option) {
        RadioGroup options = r.findViewById(R.id.radio_group_options);
        RadioButton choice = (RadioButton) options.getChildAt(option);
        choice.performClick();
        r.findViewById(R.id.button_submit_answer).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.card_explanation).getVisibility());
        // The colour is read after submitting: green 388E3C marks a correct choice and red D32F2F
        // a wrong one.
        return choice.getCurrentTextColor();
    }

    @Test
    public void typedQuestionIsAnalysedWithAPracticeQuiz() {
        AppHost.signInPastHome(Teacher.UID, Teacher.user(false, 1, "none"));
        DeconstructionActivity a = open();
        Button analyze = a.findViewById(R.id.button_analyze_image);
        // The analyse button stays hidden until a question is typed; it becomes visible right
        // after typing.
        assertEquals(View.GONE, analyze.getVisibility());

        // A question without subject words is refused by the server.
        Teacher.type(text(a, R.id.edit_text_question), "Why is it so?");
        assertEquals(View.VISIBLE, analyze.getVisibility());
        analyze.performClick();
        // The refusal arrives as an alert that must be dismissed, or it would block the next
        // analyse click.
        AppHost.waitFor(() -> "The question has no subject words to analyse.".equals(Teacher.alertMessage()));
        Teacher.dismissAlert();

        Teacher.type(text(a, R.id.edit_text_question), "Explain how photosynthesis in green leaves produces glucose.");
        analyze.performClick();
        DeconstructionResultActivity r = (DeconstructionResultActivity) AppHost.next();
        assertEquals("Explain how photosynthesis in green leaves produces glucose.", text(r, R.id.text_original_question).getText().toString());
        // The subject, topic and key concept come from the server's reply, which builds them from
        // words in the question.
        assertEquals("Biology - Photosynthesis and green", text(r, R.id.text_subject_topic).getText().toString());
        assertEquals("The link between photosynthesis and green", text(r, R.id.text_key_concept).getText().toString());
        assertTrue(text(r, R.id.text_detailed_explanation).getText().toString().startsWith("The command word \"Explain\""));
        assertTrue(text(r, R.id.text_success_criteria).getText().toString().startsWith("I can explain photosynthesis"));

        // Three practice questions: right, wrong, right; then the quiz is done.
        assertEquals("In the question, what role does \"photosynthesis\" play?", text(r, R.id.text_quiz_question).getText().toString());
        assertEquals(Color.parseColor("#388E3C"), answer(r, 0));
        assertTrue(text(r, R.id.text_quiz_explanation).getText().toString().startsWith("\"photosynthesis\" is part of"));
        r.findViewById(R.id.button_next_question).performClick();
        assertEquals(Color.parseColor("#D32F2F"), answer(r, 1));
        r.findViewById(R.id.button_next_question).performClick();
        // The third answer's colour is not checked. After it, the next button reads "Finish Quiz",
        // and pressing it hides the quiz and shows the completion toast.
        answer(r, 0);
        assertEquals("Finish Quiz", text(r, R.id.button_next_question).getText().toString());
        r.findViewById(R.id.button_next_question).performClick();
        assertEquals(View.GONE, r.findViewById(R.id.quiz_container).getVisibility());
        assertEquals("Practice quiz completed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoFillsTheImage() throws Exception {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        DeconstructionActivity a = open();
        // Granting the camera permission beforehand makes the capture click go straight to the
        // camera intent, with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera app writes its photo to the MediaStore entry the app made (the first insert).
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri entry = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // Opening the entry's uri through the content resolver now yields the 8x6 PNG, which is
        // what the screen decodes into its image view.
        shadowOf(a.getContentResolver()).registerInputStream(entry, new ByteArrayInputStream(png.toByteArray()));

        a.findViewById(R.id.button_capture_image).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(entry, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // An empty result intent is enough because the screen reads the photo from the
        // EXTRA_OUTPUT uri, not from returned data.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        assertNotNull(((ImageView) a.findViewById(R.id.image_view_question)).getDrawable());
        assertEquals("Retake Photo", text(a, R.id.button_capture_image).getText().toString());
        assertEquals("Photo captured! Press 'Analyze Question' to continue.", text(a, R.id.text_instruction).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_analyze_image).getVisibility());
    }

    @Test
    public void withoutSubscriptionTrialOrSessionThePlansAreOffered() {
        AppHost.signInPastHome(Teacher.UID, Teacher.user(false, 0, "none"));
        DeconstructionActivity a = open();
        assertEquals("Subscribe", text(a, R.id.button_analyze_image).getText().toString());
        a.findViewById(R.id.button_analyze_image).performClick();
        Teacher.assertPlansOpen();

        // With the session cleared, a fresh screen toasts a request to log in, yet its analyse
        // button still opens the plans.
        new com.rallenia.mphunzitsiwanga.Utils.SessionManager(a).clearSession();
        DeconstructionActivity signedOut = AppHost.launch(DeconstructionActivity.class, null);
        assertEquals("Please log in to use this feature.", ShadowToast.getTextOfLatestToast());
        signedOut.findViewById(R.id.button_analyze_image).performClick();
        Teacher.assertPlansOpen();
    }
}
