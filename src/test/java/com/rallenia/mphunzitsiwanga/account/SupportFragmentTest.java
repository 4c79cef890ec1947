/*
 * Checks that each contact card and button of the support fragment starts the matching implicit
 * intent. The fragment sits in a bare FragmentActivity. After each click, AppHost.startedWithin
 * collects the intent that click started, so clicks and reads must alternate one for one or an
 * intent is matched to the wrong view. The last part supplies a support number through a system
 * property, refetches remote config, and checks that a number lacking the tel: scheme is dialled
 * with it added.
 */
package com.rallenia.mphunzitsiwanga.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.Frags.SupportFragment;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.RemoteConfigManager;

import org.junit.Test;

public class SupportFragmentTest extends AppTest {

    @Test
    public void cardsAndButtonsStartTheSupportIntents() throws Exception {
        // no screen adds this fragment: it is hosted as Android hosts any fragment, in an activity's container
        FragmentActivity host = AppHost.launch(FragmentActivity.class, null);
        // commitNow makes the view exist at once. getFragments().get(0) relies on this being the
        // only fragment in the manager.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SupportFragment()).commitNow();
        View v = host.getSupportFragmentManager().getFragments().get(0).requireView();

        // Three parallel arrays: clicking links[i] must start actions[i] with data[i]. The call
        // and FAQ targets each appear twice because a card and a button lead to the same place.
        int[] links = {R.id.cardWhatsapp, R.id.cardCall, R.id.button_call_support, R.id.cardFaq, R.id.button_faq};
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        String[] data = {"https://chat.whatsapp.com/INVITE_CODE_PLACEHOLDER", "tel:+265000000000", "tel:+265000000000",
                "https://www.learning-app.example", "https://www.learning-app.example"};
        for (int i = 0; i < links.length; i++) {
            v.findViewById(links[i]).performClick();
            Intent started = AppHost.startedWithin(1000);
            assertEquals(actions[i], started.getAction());
            assertEquals(data[i], started.getDataString());
        }
        // Every mail target sends ACTION_SENDTO to the same single recipient. Only the subject
        // differs, and the card and the send-email button share "Support Request".
        int[] mails = {R.id.cardEmail, R.id.button_send_email, R.id.button_report_bug, R.id.button_suggest_feature};
        String[] subjects = {"Support Request", "Support Request", "Bug Report", "Feature Suggestion"};
        for (int i = 0; i < mails.length; i++) {
            v.findViewById(mails[i]).performClick();
            Intent mail = AppHost.startedWithin(1000);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertArrayEquals(new String[]{"support@learning-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(subjects[i], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }

        // A support number set in the console without the tel: scheme still dials.
        System.setProperty("remoteconfig.support_phone_number", "+265991000111");
        try {
            // A one-element array so the callback lambda can set a flag the wait condition reads.
            boolean[] fetched = {false};
            RemoteConfigManager.getInstance().fetchRemoteConfig(() -> fetched[0] = true);
            AppHost.waitFor(() -> fetched[0]);
            v.findViewById(R.id.cardCall).performClick();
            assertEquals("tel:+265991000111", AppHost.startedWithin(1000).getDataString());
        } finally {
            System.clearProperty("remoteconfig.support_phone_number");
            RemoteConfigManager.getInstance().fetchRemoteConfig(null);
        }
    }
}
