/*
 * A blocking screen that only offers a button to open an update page in the browser. Back does not
 * close it: it moves the whole task to the background, so the screen is still on top when the app
 * returns.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.button.MaterialButton;

public class UpdateRequiredActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_required);

        MaterialButton btnUpdate = findViewById(R.id.btn_update_now);
        btnUpdate.setOnClickListener(v -> {
            // With no app able to handle the view intent, startActivity throws, and the user gets
            // a toast instead.
            try {
                // Opens the direct link in the user's default browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-update.example/")));
            } catch (Exception e) {
                Toast.makeText(this, "Could not open update link.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Prevent user from backing out unless they update.
        moveTaskToBack(true);
    }
}
