/*
 * Drives the subscription checkout screen through phone validation, pending charges, paid charges
 * and a signed-out payer. Plans arrive as intents carrying an id, title, price and a duration in
 * days. A confirmed tap stores a "CHG-" reference under pending_sub_tx_ref in payment_prefs, and
 * that reference lets a reopened screen keep checking the same charge. A paid charge updates the
 * user document in the store, the tier in nzeru_session and BillingStandIn's subscription record,
 * then clears the reference. BillingStandIn.payAll decides whether charges come back paid.
 */
package com.rallenia.mphunzitsiwanga.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.SubscriptionPaymentActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.standin.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SubscriptionPaymentTest extends AppTest {

    /** What SubscriptionActivity sends for the termly plan. */
    private static Intent termly() {
        // 40000 for 90 days, with the duration sent as a long.
        return new Intent(Accounts.app(), SubscriptionPaymentActivity.class)
                .putExtra("PLAN_ID", "termly_subscription").putExtra("PLAN_TITLE", "Termly Plan")
                .putExtra("PLAN_PRICE", 40000.0).putExtra("PLAN_DURATION_DAYS", 90L);
    }

    /** What SubscriptionActivity sends for the monthly plan. */
    private static Intent monthly() {
        // 15000 for 30 days. Its plan id differs from the termly one, so the reopen test can tell
        // which plan a later charge used.
        return new Intent(Accounts.app(), SubscriptionPaymentActivity.class)
                .putExtra("PLAN_ID", "monthly_subscription").putExtra("PLAN_TITLE", "Monthly Plan")
                .putExtra("PLAN_PRICE", 15000.0).putExtra("PLAN_DURATION_DAYS", 30L);
    }

    /**
     * Types the number, taps confirm and returns the error the tap left on the field. It returns
     * null when the refusal came some other way, such as a toast.
     */
    private static CharSequence refusal(SubscriptionPaymentActivity a, String phone) {
        TextInputEditText input = a.findViewById(R.id.input_phone_number);
        input.setText(phone);
        a.findViewById(R.id.button_confirm_subscription_purchase).performClick();
        return input.getError();
    }

    @Test
    public void refusesBadNumbersAndFollowsThePrefixWhileTyping() {
        AppHost.signIn("u-pay", Accounts.registered("Grace Phiri"));
        SubscriptionPaymentActivity a = AppHost.launch(SubscriptionPaymentActivity.class, termly());
        TextView hint = a.findViewById(R.id.text_detected_network);

        // nine digits without a known prefix: no network is picked
        assertNull(refusal(a, "991234567"));
        // With no radio picked, the refusal comes as a toast rather than a field error.
        assertEquals("Please select a payment method", ShadowToast.getTextOfLatestToast());

        // A lone space is treated as an empty number, not as a one-character one.
        assertEquals("Phone number cannot be empty.", refusal(a, " "));
        // Eight digits fail the length rule.
        assertEquals("Phone number must be exactly 10 digits. (e.g., 0999 123 456)", refusal(a, "09912345"));
        // Ten characters that include a letter pass the length rule and fail the digit rule.
        assertEquals("Phone number must contain only digits.", refusal(a, "09912345a7"));
        // 07 is not the prefix of either network.
        assertEquals("Invalid prefix. Number must start with 08 (TNM) or 09 (Airtel).", refusal(a, "0712345678"));

        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText("0881234567");
        // Typing an 08 number shows TNM and checks the TNM radio without a tap.
        assertEquals("TNM", hint.getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.radio_tnm_mpamba)).isChecked());
        ((RadioButton) a.findViewById(R.id.radio_airtel_money)).setChecked(true);
        a.findViewById(R.id.button_confirm_subscription_purchase).performClick();
        assertEquals("Airtel numbers must start with 09", ((TextInputEditText) a.findViewById(R.id.input_phone_number)).getError());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_detected_network).getVisibility());
        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText("07");
        assertEquals(View.GONE, a.findViewById(R.id.layout_detected_network).getVisibility());

        // Lets queued work run, so any charge the refused taps had started would show up as an
        // alert or a stored reference.
        AppHost.waitFor(() -> true);
        assertNull(Accounts.alertTitle());
        assertFalse(Accounts.prefs("payment_prefs").contains("pending_sub_tx_ref"));
    }

    @Test
    public void unpaidChargeStaysPendingAcrossReopeningUntilCancelledThenPayChargesThePlanOnScreen() throws Exception {
        AppHost.signIn("u-unpaid", Accounts.registered("Grace Phiri"));
        ActivityController<SubscriptionPaymentActivity> first = Robolectric.buildActivity(SubscriptionPaymentActivity.class, monthly()).setup();
        SubscriptionPaymentActivity a = first.get();
        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText("0991234567");
        // An 09 number is detected as Airtel.
        assertEquals("Airtel", ((TextView) a.findViewById(R.id.text_detected_network)).getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the hint's and the radio's animations
        a.findViewById(R.id.button_confirm_subscription_purchase).performClick();
        AppHost.waitFor(() -> Accounts.prefs("payment_prefs").getString("pending_sub_tx_ref", "").startsWith("CHG-"));
        assertEquals("Awaiting Confirmation", Accounts.alertTitle());

        // the teacher leaves and opens the screen again for another plan: the same charge is checked again
        String charge = Accounts.prefs("payment_prefs").getString("pending_sub_tx_ref", null);
        first.pause().stop().destroy();
        SubscriptionPaymentActivity again = AppHost.launch(SubscriptionPaymentActivity.class, termly());
        assertEquals("Awaiting Confirmation", Accounts.alertTitle());
        Accounts.pollUntil(() -> "Verification Pending".equals(Accounts.alertTitle()), 30);
        assertEquals(charge, Accounts.prefs("payment_prefs").getString("pending_sub_tx_ref", null));
        // Still unpaid: neither the store nor the session records a subscription.
        assertNull(StandInStore.read("users/u-unpaid").get("isSubscribed"));
        assertEquals("none", Accounts.prefs("nzeru_session").getString("subscription_tier", "none"));

        // The negative button cancels the pending charge. The reference is removed and the confirm
        // button works again.
        Accounts.pressAlert(R.id.button_negative);
        assertFalse(Accounts.prefs("payment_prefs").contains("pending_sub_tx_ref"));
        assertTrue(again.findViewById(R.id.button_confirm_subscription_purchase).isEnabled());

        // Pay now charges the plan on screen
        BillingStandIn.payAll = true;
        ((TextInputEditText) again.findViewById(R.id.input_phone_number)).setText("0991234567");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        again.findViewById(R.id.button_confirm_subscription_purchase).performClick();
        Accounts.pollUntil(() -> "Subscription Successful!".equals(Accounts.alertTitle()), 3);
        // The new charge is for the termly plan on the reopened screen, not the monthly plan of
        // the cancelled charge.
        assertEquals("termly_subscription", StandInStore.read("users/u-unpaid").get("lastSubscriptionPlanId"));
    }

    @Test
    public void paidChargeSubscribesTheTeacher() {
        AppHost.signIn("u-paid", Accounts.registered("Grace Phiri"));
        BillingStandIn.payAll = true; // the teacher approves the prompt on the phone
        SubscriptionPaymentActivity a = AppHost.launch(SubscriptionPaymentActivity.class, termly());
        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText("0881234567");
        a.findViewById(R.id.button_confirm_subscription_purchase).performClick();
        AppHost.waitFor(() -> Accounts.prefs("payment_prefs").contains("pending_sub_tx_ref"));
        Accounts.pollUntil(() -> "Subscription Successful!".equals(Accounts.alertTitle()), 2);

        Map<String, Object> user = StandInStore.read("users/u-paid");
        assertEquals(true, user.get("isSubscribed"));
        assertEquals("termly_subscription", user.get("lastSubscriptionPlanId"));
        assertEquals("pro", user.get("subscriptionTier"));
        // Worked example: the end date is set a moment before this line runs, so end minus now is
        // just under 90 days and integer division by a day would give 89. Adding a minute brings
        // the result back to 90.
        long days = (((Timestamp) user.get("subscriptionEndDate")).toDate().getTime() - System.currentTimeMillis() + 60_000) / Accounts.DAY;
        assertEquals(90, days);
        assertEquals("pro", Accounts.prefs("nzeru_session").getString("subscription_tier", null));
        assertFalse(Accounts.prefs("payment_prefs").contains("pending_sub_tx_ref"));
        // The billing subscription record may be written after the alert appears, hence the wait.
        AppHost.waitFor(() -> BillingStandIn.subscriptionRecord("u-paid") != null);
        assertEquals("pro", BillingStandIn.subscriptionRecord("u-paid").get("plan"));

        // The positive button starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the
        // payment screen.
        Accounts.pressAlert(R.id.button_positive);
        Intent home = AppHost.startedWithin(1000);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void signedOutPayerGetsAnError() {
        // With no one signed in, the charge fails with an error alert, and the confirm button
        // stays enabled so the payer can try again.
        SubscriptionPaymentActivity a = AppHost.launch(SubscriptionPaymentActivity.class, termly());
        ((TextInputEditText) a.findViewById(R.id.input_phone_number)).setText("0991234567");
        a.findViewById(R.id.button_confirm_subscription_purchase).performClick();
        AppHost.waitFor(() -> "Payment Error".equals(Accounts.alertTitle()));
        assertNotNull(a.findViewById(R.id.button_confirm_subscription_purchase));
        assertTrue(a.findViewById(R.id.button_confirm_subscription_purchase).isEnabled());
    }
}
