/*
 * Runs the phone sign-in flow through the app's real screens: launcher entry, welcome, code entry
 * and profile completion. Each step checks the session store and the users document. AppHost hands
 * back the next activity each click starts, so every step depends on the previous click opening
 * the expected screen. The second test writes a users document for the phone's uid before
 * verifying, so that teacher counts as returning and goes straight home. The third test covers the
 * profile form's name check and both outcomes of a referral code.
 */
package com.rallenia.mphunzitsiwanga.account;

import static com.rallenia.mphunzitsiwanga.account.Account.assertOn;
import static com.rallenia.mphunzitsiwanga.account.Account.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.Activities.CompleteRegistrationActivity;
import com.rallenia.mphunzitsiwanga.Activities.OtpVerificationActivity;
import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.standin.OtpStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SignInTest extends AppTest {

    /**
     * The number in the form the test expects the app to produce from the typed "0991 234 567".
     * Spaces are dropped and the leading 0 becomes 265. This form appears in the instruction text,
     * the OtpStandIn lookups and the stored phoneNumber.
     */
    private static final String PHONE = "265991234567";

    @Test
    public void newTeacherSignsInWithTheAutoFilledCodeAndCompletesTheProfile() throws Exception {
        // Starting through a launcher intent lets MainActivity's own start-up run. The second
        // test, which opens WelcomeActivity directly, has to repeat that step by calling
        // FirebaseApp.initializeApp itself.
        AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity welcome = AppHost.next();
        assertOn(WelcomeActivity.class, welcome);
        ((TextView) welcome.findViewById(R.id.input_phone_welcome)).setText("0991 234 567");
        welcome.findViewById(R.id.button_continue_welcome).performClick();

        Activity otp = AppHost.next();
        assertOn(OtpVerificationActivity.class, otp);
        assertEquals("Enter the code sent to " + PHONE, text(otp, R.id.text_otp_instruction));
        // Read before the looper advances so it can be compared with the value the code screen
        // fills in by itself.
        String sms = OtpStandIn.pendingCode(PHONE);
        // the first get-otp poll runs 3 s after the screen opens; its code is filled in and verified
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Activity complete = AppHost.next();
        assertOn(CompleteRegistrationActivity.class, complete);
        // The field is read on the code screen after it has already handed over to
        // CompleteRegistrationActivity, showing that the auto-filled value stayed in place.
        assertEquals(sms, text(otp, R.id.input_otp_code));
        String uid = OtpStandIn.uidForPhone(PHONE);
        // Built over the application context, so it reads the same stored session the code screen
        // wrote during verification.
        SessionManager session = new SessionManager(Account.app());
        assertEquals(uid, session.getUserId());
        assertTrue(session.hasSession() && !session.isSessionExpired());

        ((TextView) complete.findViewById(R.id.input_full_name_complete)).setText("Chikondi Banda");
        // Only the name is filled and the referral field stays empty. The stored profile then has
        // isSubscribed false and a generated referralCode of eight characters from upper-case
        // letters and the digits 2 to 9, so never 0 or 1.
        complete.findViewById(R.id.button_complete_setup).performClick();
        Activity home = Account.nextIsHome();
        Map<String, Object> user = StandInStore.read("users/" + uid);
        assertEquals("Chikondi Banda", user.get("fullName"));
        assertEquals(PHONE, user.get("phoneNumber"));
        assertEquals(false, user.get("isSubscribed"));
        assertTrue(((String) user.get("referralCode")).matches("[A-Z2-9]{8}"));
    }

    @Test
    public void codeRequestAndVerificationRefuseBadInputAndAReturningTeacherGoesHome() {
        FirebaseApp.initializeApp(Account.app()); // as MainActivity, the app's entry, has done
        WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, null);
        // Pressed with an empty phone field: the field gets an error and nothing starts, which
        // startedWithin(300) confirms by returning null.
        welcome.findViewById(R.id.button_continue_welcome).performClick();
        assertEquals("Phone number is required", ((TextView) welcome.findViewById(R.id.input_phone_welcome)).getError().toString());
        assertNull(AppHost.startedWithin(300));

        Map<String, Object> profile = new HashMap<>();
        profile.put("fullName", "Thoko Phiri");
        // A profile under the phone's uid written before verification makes the correct code lead
        // to home instead of CompleteRegistrationActivity.
        StandInStore.write("users/" + OtpStandIn.uidForPhone(PHONE), profile, false);
        Activity otp = AppHost.launch(OtpVerificationActivity.class,
                new Intent(Account.app(), OtpVerificationActivity.class).putExtra("PHONE", PHONE));
        TextView code = otp.findViewById(R.id.input_otp_code);
        // Resending before reading pendingCode makes the compared code the one that is current
        // after the resend.
        otp.findViewById(R.id.text_resend_code).performClick();
        AppHost.waitFor(() -> "Code resent!".equals(ShadowToast.getTextOfLatestToast()));
        String sms = OtpStandIn.pendingCode(PHONE);
        // Types a code that surely differs from the pending one. If the pending code is 123456 it
        // types 654321, otherwise 123456.
        code.setText(sms.equals("123456") ? "654321" : "123456");
        otp.findViewById(R.id.button_verify_otp).performClick();
        AppHost.waitFor(() -> code.getError() != null);
        assertEquals("Invalid code", code.getError().toString());
        assertEquals("Verify failed: Invalid code", ShadowToast.getTextOfLatestToast());
        // A failed verify must not store a token; the right code entered on the same screen
        // afterwards does store one.
        assertNull(new SessionManager(Account.app()).getToken());

        code.setText(sms);
        otp.findViewById(R.id.button_verify_otp).performClick();
        Account.nextIsHome();
        assertNotNull(new SessionManager(Account.app()).getToken());
    }

    @Test
    public void profileNeedsANameAndAReferralCodeIsClaimedOrReported() {
        Map<String, Object> referrer = new HashMap<>();
        referrer.put("fullName", "Referrer");
        referrer.put("referralCode", "KQ7M2XRA");
        // A second user owns the referral code, so the last submit finds it and records u-referrer
        // as referredBy.
        StandInStore.write("users/u-referrer", referrer, false);
        // signIn gives a session for a uid that has no profile yet, which is what
        // CompleteRegistrationActivity fills in.
        String uid = AppHost.signIn("u-new").getUid();

        Activity complete = AppHost.launch(CompleteRegistrationActivity.class, null);
        TextView name = complete.findViewById(R.id.input_full_name_complete);
        // A name of only spaces counts as blank: the error is set and no screen opens within 300
        // ms.
        name.setText("   ");
        complete.findViewById(R.id.button_complete_setup).performClick();
        assertEquals("Name is required", name.getError().toString());
        assertNull(AppHost.startedWithin(300));

        name.setText("Kondwani Mwale");
        ((TextView) complete.findViewById(R.id.input_referral_code_complete)).setText("NOSUCH22");
        complete.findViewById(R.id.button_complete_setup).performClick();
        Account.nextIsHome();
        assertEquals("Referral code 'NOSUCH22' was not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(0L, StandInStore.read("users/" + uid).get("freeTrialsRemaining"));

        // The form is filled again for the same uid with the existing code. This time 1 free trial
        // is stored, the referrer's uid is kept, and the success toast says so.
        complete = AppHost.launch(CompleteRegistrationActivity.class, null);
        ((TextView) complete.findViewById(R.id.input_full_name_complete)).setText("Kondwani Mwale");
        ((TextView) complete.findViewById(R.id.input_referral_code_complete)).setText("KQ7M2XRA");
        complete.findViewById(R.id.button_complete_setup).performClick();
        Account.nextIsHome();
        assertEquals("Registration & Referral successful! You got 1 free download.", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, StandInStore.read("users/" + uid).get("freeTrialsRemaining"));
        assertEquals("u-referrer", StandInStore.read("users/" + uid).get("referredBy"));
    }
}
