package com.rallenia.mphunzitsiwanga.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;

/**
 * This Activity informs users that the application
 * is temporarily disabled for maintenance.
 */
public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
    }

    /**
     * Overrides the back button behavior: instead of navigating back,
     * the task is moved to the background.
     */
    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing, so Back never reveals the
        // screens beneath this one.
        moveTaskToBack(true);
    }
}
