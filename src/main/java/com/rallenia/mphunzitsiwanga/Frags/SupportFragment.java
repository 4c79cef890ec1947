/*
 * Shows ways to contact support and, at view creation, wires each card or button found in the
 * layout to a handler. The link and phone number come from RemoteConfigManager at click time,
 * while the FAQ address and support email are constants. Three private helpers turn a URL, a mail
 * subject or a phone value into an implicit intent. Each helper shows a toast instead of crashing
 * when no app can handle the intent.
 */
package com.rallenia.mphunzitsiwanga.Frags;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.RemoteConfigManager;

public class SupportFragment extends Fragment {
    private static final String FAQ_URL = "https://www.learning-app.example";
    private static final String SUPPORT_EMAIL_ADDRESS = "support@learning-app.example";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A lookup returns null when the inflated layout lacks that id, so every listener below is
        // attached only behind a null check.
        View cardWhatsapp = view.findViewById(R.id.cardWhatsapp);
        View cardEmail = view.findViewById(R.id.cardEmail);
        View cardCall = view.findViewById(R.id.cardCall);
        View cardFaq = view.findViewById(R.id.cardFaq);
        TextView buttonSendEmail = view.findViewById(R.id.button_send_email);
        TextView buttonCallSupport = view.findViewById(R.id.button_call_support);
        TextView buttonFaq = view.findViewById(R.id.button_faq);
        com.google.android.material.button.MaterialButton buttonReportBug = view.findViewById(R.id.button_report_bug);
        com.google.android.material.button.MaterialButton buttonSuggestFeature = view.findViewById(R.id.button_suggest_feature);

        // WhatsApp Card — uses the Remote Config link
        if (cardWhatsapp != null) {
            cardWhatsapp.setOnClickListener(v -> {
                // Reading the link inside the handler uses the current Remote Config value rather
                // than the value at view creation.
                String whatsappLink = RemoteConfigManager.getInstance().getSupportWhatsappLink();
                openUrl(whatsappLink);
            });
        }

        // Email Card
        if (cardEmail != null) {
            cardEmail.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL_ADDRESS, "Support Request"));
        }

        // Call Card
        if (cardCall != null) {
            cardCall.setOnClickListener(v -> {
                String phone = RemoteConfigManager.getInstance().getSupportPhoneNumber();
                dialPhoneNumber(phone);
            });
        }

        // FAQ Card
        if (cardFaq != null) {
            cardFaq.setOnClickListener(v -> openUrl(FAQ_URL));
        }

        // Action Buttons
        if (buttonSendEmail != null) {
            // This button starts the same support mail as the email card; the call and FAQ buttons
            // likewise duplicate their cards.
            buttonSendEmail.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL_ADDRESS, "Support Request"));
        }

        if (buttonCallSupport != null) {
            buttonCallSupport.setOnClickListener(v -> {
                String phone = RemoteConfigManager.getInstance().getSupportPhoneNumber();
                dialPhoneNumber(phone);
            });
        }

        if (buttonFaq != null) {
            buttonFaq.setOnClickListener(v -> openUrl(FAQ_URL));
        }

        // Bug Report Button
        if (buttonReportBug != null) {
            // Only the subject differs from the support mail, letting the mail app prefill a
            // distinct subject for bug reports.
            buttonReportBug.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL_ADDRESS, "Bug Report"));
        }

        // Feature Suggestion Button
        if (buttonSuggestFeature != null) {
            buttonSuggestFeature.setOnClickListener(v -> sendEmail(SUPPORT_EMAIL_ADDRESS, "Feature Suggestion"));
        }
    }

    private void openUrl(String urlString) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not open link. No app found to handle this action.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The mailto: data with ACTION_SENDTO keeps non-mail apps out of the chooser; the address goes
     * in EXTRA_EMAIL as a one-element array.
     */
    private void sendEmail(String emailAddress, String subject) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // Only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "No email app found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer and does not place the call. A null phone value throws
     * on startsWith and ends in the toast below.
     */
    private void dialPhoneNumber(String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // A configured plain number gets the tel: scheme that the dialer needs.
            intent.setData(Uri.parse(phone.startsWith("tel:") ? phone : "tel:" + phone));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "No phone app found.", Toast.LENGTH_SHORT).show();
        }
    }
}
