/*
 * Streams the video URL from the launching intent with ExoPlayer and shows a spinner while it
 * buffers. The player exists only between onStart and onStop: onStop releases it, and onStart
 * rebuilds it from the same URL with no seek, so playback starts again from the beginning.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

public class VideoPlayerActivity extends AppCompatActivity implements Player.Listener {

    private PlayerView playerView;
    private ProgressBar progressBar;
    private ExoPlayer player;
    private String videoUrl;
    private String resourceTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        playerView = findViewById(R.id.video_player_view);
        progressBar = findViewById(R.id.progress_bar);

        videoUrl = getIntent().getStringExtra("RESOURCE_URL");
        resourceTitle = getIntent().getStringExtra("RESOURCE_TITLE");

        // onCreate builds the first player, so onStart's null check skips the first start.
        initializePlayer();
    }

    private void initializePlayer() {
        player = new ExoPlayer.Builder(this).build();
        // Registering the activity as a listener routes state changes to onPlaybackStateChanged
        // below.
        player.addListener(this);
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(videoUrl);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Every state except buffering, including ready, ended and idle, hides the spinner.
        if (playbackState == Player.STATE_BUFFERING) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop releases the player, so a return to the screen builds a new one.
        if (player == null) initializePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
