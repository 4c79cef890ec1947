/*
 * Shows the paywall for a reached AI limit; the close icon and the "not now" text just finish the
 * screen, while the upgrade button opens SubscriptionActivity and then finishes, so this screen is
 * not left behind it.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenia.mphunzitsiwanga.R;
import com.google.android.material.button.MaterialButton;

/**
 * Paywall shown when the AI usage limit has been reached.
 * Offers an upgrade to a subscription or lets the user dismiss the screen.
 */
public class AILimitPaywallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_limit_paywall);

        ImageView buttonClose = findViewById(R.id.button_close_paywall);
        MaterialButton buttonUpgrade = findViewById(R.id.button_upgrade_now);
        TextView buttonNotNow = findViewById(R.id.button_not_now);

        buttonClose.setOnClickListener(v -> finish());
        buttonNotNow.setOnClickListener(v -> finish());

        buttonUpgrade.setOnClickListener(v -> {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
            finish();
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish so the fade-out replaces the default close animation; the
        // zero enter argument means the revealed screen gets no animation of its own.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
