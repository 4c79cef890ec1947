/*
 * Drives the plans screen as a signed-in user would. openPlans launches the screen and waits until
 * it is ready. choose taps one plan button and captures the payment intent that the tap starts.
 * The first test covers a user with no subscription. The second seeds an active termly plan with
 * days left and checks the extension, the upgrade price and the refused downgrade.
 */
package com.rallenia.mphunzitsiwanga.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.rallenia.mphunzitsiwanga.Activities.SubscriptionActivity;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionPaymentActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class SubscriptionPlansTest extends AppTest {

    /**
     * The yearly button turning enabled is taken as the sign that the plans have loaded, so no
     * test taps a button before then.
     */
    private static SubscriptionActivity openPlans() {
        SubscriptionActivity a = AppHost.launch(SubscriptionActivity.class, null);
        AppHost.waitFor(() -> a.findViewById(R.id.button_subscribe_yearly).isEnabled());
        return a;
    }

    /**
     * Returns null when nothing starts within the wait, and the downgrade case relies on that. The
     * target class is checked only when an intent did start.
     */
    private static Intent choose(SubscriptionActivity a, int button) {
        a.findViewById(button).performClick();
        Intent sent = AppHost.startedWithin(1000);
        if (sent != null) assertEquals(SubscriptionPaymentActivity.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    @Test
    public void newSubscriberSeesPricesAndPaysThePlan() throws Exception {
        AppHost.signIn("u-new", Accounts.registered("Grace Phiri"));
        SubscriptionActivity a = openPlans();
        assertEquals("MWK 15,000 / month", ((TextView) a.findViewById(R.id.text_monthly_price)).getText().toString());
        assertEquals("MWK 40,000 / term", ((TextView) a.findViewById(R.id.text_termly_price)).getText().toString());
        assertEquals("MWK 150,000 / year", ((TextView) a.findViewById(R.id.text_yearly_price)).getText().toString());

        Intent pay = choose(a, R.id.button_subscribe_termly);
        assertEquals("termly_subscription", pay.getStringExtra("PLAN_ID"));
        assertEquals("Termly Plan", pay.getStringExtra("PLAN_TITLE"));
        assertEquals(40000.0, pay.getDoubleExtra("PLAN_PRICE", 0), 0);
        // A termly plan runs 90 days.
        assertEquals(90, pay.getLongExtra("PLAN_DURATION_DAYS", 0));
    }

    @Test
    public void activeTermlySubscriberExtendsUpgradesButCannotDowngrade() {
        AppHost.signIn("u-term", Accounts.registered("Grace Phiri"));
        // Seeds an active termly "pro" subscription for this user with 10 days remaining.
        Accounts.subscribed("u-term", "termly_subscription", "pro", 10);
        SubscriptionActivity a = openPlans();

        // same plan: full price, the 10 whole days left carried over
        Intent extend = choose(a, R.id.button_subscribe_termly);
        assertEquals("Termly Plan (Extension)", extend.getStringExtra("PLAN_TITLE"));
        assertEquals(40000.0, extend.getDoubleExtra("PLAN_PRICE", 0), 0);
        // The 90 days of the term plus the 10 carried over give 100.
        assertEquals(100, extend.getLongExtra("PLAN_DURATION_DAYS", 0));

        // higher plan: 10 days of 40,000/90 credited (4,444.44), rounded to 10
        Intent upgrade = choose(a, R.id.button_subscribe_yearly);
        assertEquals("yearly_subscription", upgrade.getStringExtra("PLAN_ID"));
        assertEquals("Yearly Plan (Upgrade)", upgrade.getStringExtra("PLAN_TITLE"));
        // The credit of 4,444.44 rounds to 4,440, and 150,000 minus 4,440 is 145,560.
        assertEquals(145560.0, upgrade.getDoubleExtra("PLAN_PRICE", 0), 0);
        // An upgrade gets the plain yearly length, because the leftover days went into the price
        // credit and not the duration.
        assertEquals(365, upgrade.getLongExtra("PLAN_DURATION_DAYS", 0));

        // lower plan: refused
        assertNull(choose(a, R.id.button_subscribe_monthly));
        // The refusal appears as a dialog in place of a started intent, so the latest dialog is
        // the one to check.
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertTrue(((TextView) refusal.findViewById(R.id.dialog_title)).getText().toString().equals("Cannot Downgrade"));
    }
}
