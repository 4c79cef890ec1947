/*
 * Tests two screens: resource upload and video playback. The upload test first opens the screen
 * for a teacher who lacks the uploader flag, then sets the flag in the user record and opens the
 * screen again. It steps through the validation messages, picks a temporary PDF and checks the
 * stored record and the activity result. The video test drives VideoPlayerActivity's lifecycle
 * with an ActivityController and watches the player's states and the progress bar. It expects the
 * player to go idle on stop and a new player to be made after restart.
 */
package com.rallenia.mphunzitsiwanga.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.UploadResourceActivity;
import com.rallenia.mphunzitsiwanga.Activities.VideoPlayerActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class UploadVideoTest extends AppTest {

    /**
     * Returns the latest dialog's visible text, or "" when no dialog exists or it has been
     * dismissed. waitFor conditions can therefore poll it before any dialog appears.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : Screens.text(d);
    }

    @Test
    public void uploadRefusesMissingFieldsThenStoresTheFileAndItsRecord() throws Exception {
        // One intent serves both launches of the upload screen.
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UploadResourceActivity.class);
        // Only an uploader may upload: a teacher without the right is told so and the screen closes.
        AppHost.signIn("t-upload", Teacher.registered());
        UploadResourceActivity refused = AppHost.launch(UploadResourceActivity.class, open);
        AppHost.waitFor(() -> dialogText().contains("Unauthorized"));
        // Confirming the refusal closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        assertTrue(refused.isFinishing());

        // The uploader flag is written into the teacher's user record before the second launch.
        StandInStore.write("users/t-upload", AppHost.fields("isUploader", true), true);
        UploadResourceActivity upload = AppHost.launch(UploadResourceActivity.class, open);
        // The test waits until the upload button is enabled before using it.
        AppHost.waitFor(() -> upload.findViewById(R.id.button_upload).isEnabled());
        EditText title = upload.findViewById(R.id.input_upload_title);
        EditText subject = upload.findViewById(R.id.input_upload_subject);
        EditText price = upload.findViewById(R.id.input_upload_price);
        Button send = upload.findViewById(R.id.button_upload);

        // Each press stops at the first missing field, in order: title, then subject, then price.
        send.performClick();
        assertEquals("Title is required", String.valueOf(title.getError()));
        title.setText("Form 3 Osmosis Worksheet");
        send.performClick();
        assertEquals("Subject is required", String.valueOf(subject.getError()));
        subject.setText("Biology");
        upload.<android.widget.CompoundButton>findViewById(R.id.switch_for_sale).setChecked(true);
        // Turning on for-sale shows the price field, which makes a price required.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.input_layout_price).getVisibility());
        send.performClick();
        assertEquals("Price is required", String.valueOf(price.getError()));
        // A lone "." is present but not a number, so it gives "Invalid price" rather than "Price
        // is required".
        price.setText(".");
        send.performClick();
        assertEquals("Invalid price", String.valueOf(price.getError()));
        price.setText("750");
        send.performClick();
        // With every field valid, a missing file is reported in a dialog.
        assertTrue(dialogText(), dialogText().contains("File Missing"));
        // Dismissing the dialog makes dialogText return "" until the next dialog opens.
        ShadowDialog.getLatestDialog().dismiss();

        // The teacher picks a file in the system picker.
        File pdf = File.createTempFile("osmosis", ".pdf");
        pdf.deleteOnExit();
        // The temporary file starts with a PDF header.
        Files.write(pdf.toPath(), "%PDF-1.4 worksheet".getBytes());
        upload.findViewById(R.id.button_select_file).performClick();
        // The select button starts the system picker for a result, and the intent it starts is
        // read here.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The file's URI is returned as the picker's result, and the screen then shows the file's
        // name.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals(pdf.getName(), ((TextView) upload.findViewById(R.id.text_selected_file_name)).getText().toString());
        title.setText("Form 3 Osmosis Worksheet");

        send.performClick();
        AppHost.waitFor(() -> dialogText().contains("Upload Complete"));
        // Exactly one record carries this title, so the upload was saved once.
        List<String> ids = StandInStore.findIds("resources", "title", "Form 3 Osmosis Worksheet");
        assertEquals(1, ids.size());
        Map<String, Object> saved = StandInStore.read("resources/" + ids.get(0));
        assertEquals("Biology", saved.get("subject"));
        // The school level, class and resource type were never set by the test, so these are the
        // form's starting values.
        assertEquals("Primary", saved.get("schoolLevel"));
        assertEquals("Standard 1", saved.get("className"));
        assertEquals("DOCUMENT", saved.get("resourceType"));
        assertEquals(true, saved.get("forSale"));
        // The price text "750" is stored as a number, compared here as 750.0.
        assertEquals(750.0, ((Number) saved.get("price")).doubleValue(), 0);
        assertEquals("t-upload", saved.get("authorId"));
        // The stored URL points at the storage path for the stored file name.
        assertTrue(String.valueOf(saved.get("resourceUrl")).contains("/storage/resources/" + saved.get("fileName")));

        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        // Closing the completion dialog sets RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertTrue(upload.isFinishing());
    }

    @Test
    public void videoPlaysToReadyWithProgressWhileBufferingIsReleasedOnStopAndPlaysAgainOnReturn() {
        // Decoder lookups start from an empty cache in this test.
        MediaCodecUtil.clearDecoderInfoCache();
        Intent play = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("RESOURCE_URL", StandInServer.base() + "/files/sample.mp4")
                .putExtra("RESOURCE_TITLE", "Using a Light Microscope (Practical)");
        // setup() starts playback of the sample URL.
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        Player player = ((PlayerView) c.get().findViewById(R.id.video_player_view)).getPlayer();
        View progress = c.get().findViewById(R.id.progress_bar);
        Screens.waitTicking(() -> player.getPlaybackState() == Player.STATE_BUFFERING);
        // The progress bar is visible while the player is buffering.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A short sample may have ended by the time a check runs, so ENDED counts as ready too.
        Screens.waitTicking(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(View.GONE, progress.getVisibility());

        c.pause().stop();
        // Stopping the activity leaves the player idle.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        c.restart().resume();
        Player again = ((PlayerView) c.get().findViewById(R.id.video_player_view)).getPlayer();
        // The restarted screen must have made a new Player object, which then reaches ready or
        // ended.
        Screens.waitTicking(() -> again != player
                && (again.getPlaybackState() == Player.STATE_READY || again.getPlaybackState() == Player.STATE_ENDED));
    }
}
