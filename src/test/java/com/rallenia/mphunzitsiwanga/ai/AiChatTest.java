/*
 * Covers the AI chat screen opened for one resource, and the usage paywall. openChat starts the
 * chat with a resource id and title; ask types a message and presses send. The first test checks
 * the greeting, the echoed question and an answer whose Markdown is rendered. The second removes
 * the CurriculumClient token and expects a 401 toast with no answer row. The third checks that
 * each paywall button closes the screen, and that the upgrade button opens the plans.
 */
package com.rallenia.mphunzitsiwanga.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenia.mphunzitsiwanga.Activities.AIChatActivity;
import com.rallenia.mphunzitsiwanga.Activities.AILimitPaywallActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AiChatTest extends AppTest {

    private static AIChatActivity openChat() {
        // The title extra comes back in both the greeting and the answer text asserted below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AIChatActivity.class)
                .putExtra("RESOURCE_ID", "api_1").putExtra("RESOURCE_TITLE", "MSCE Biology Paper 1 2026");
        return AppHost.launch(AIChatActivity.class, intent);
    }

    private static void ask(AIChatActivity chat, String question) {
        ((TextView) chat.findViewById(R.id.input_message)).setText(question);
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void questionIsAnsweredAsMarkdown() {
        AppHost.signInPastHome(Teacher.UID, Teacher.subscribed());
        AIChatActivity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.recycler_chat);
        assertTrue(AppHost.visibleText(chat).contains("understand \"MSCE Biology Paper 1 2026\""));

        ask(chat, "Explain photosynthesis in leaves");
        // Three rows are the greeting, the question and the answer. Also waiting for "You asked"
        // ensures the answer row's text is bound, not just counted.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3 && AppHost.visibleText(chat).contains("You asked"));
        String text = AppHost.visibleText(chat);
        assertTrue(text, text.contains("Explain photosynthesis in leaves\n"));
        // The answer names the resource and the question; its Markdown markers are rendered, not shown.
        assertTrue(text, text.contains("MSCE Biology Paper 1 2026 (Biology, MSCE 2026)"));
        assertTrue(text, text.contains("You asked: Explain photosynthesis in leaves"));
        // No "**" remains, so bold markers were turned into styling rather than shown as text.
        assertFalse(text, text.contains("**"));
        // Send is enabled again once the answer has arrived.
        assertTrue(chat.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void serverRefusalIsShown() {
        CurriculumClient.setFirebaseToken(null);
        AIChatActivity chat = openChat();
        ask(chat, "What is osmosis?");
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Server Error (401): "));
        // Two rows remain, the greeting and the question: a refused request adds no answer row.
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.recycler_chat)).getAdapter().getItemCount());
    }

    @Test
    public void paywallLeavesOrOpensThePlans() {
        AILimitPaywallActivity paywall = AppHost.launch(AILimitPaywallActivity.class, null);
        paywall.findViewById(R.id.button_not_now).performClick();
        assertTrue(paywall.isFinishing());
        // The not-now button finishes with the platform fade_out as its exit animation; the close
        // button is only checked for finishing.
        assertEquals(android.R.anim.fade_out, shadowOf(paywall).getPendingTransitionExitAnimationResourceId());

        paywall = AppHost.launch(AILimitPaywallActivity.class, null);
        paywall.findViewById(R.id.button_close_paywall).performClick();
        assertTrue(paywall.isFinishing());

        paywall = AppHost.launch(AILimitPaywallActivity.class, null);
        paywall.findViewById(R.id.button_upgrade_now).performClick();
        // A zero wait is enough because the upgrade click starts SubscriptionActivity
        // synchronously before finishing the paywall.
        assertEquals(SubscriptionActivity.class.getName(), AppHost.startedWithin(0).getComponent().getClassName());
        assertTrue(paywall.isFinishing());
    }
}
