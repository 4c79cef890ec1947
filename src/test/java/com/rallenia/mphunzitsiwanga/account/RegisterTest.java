/*
 * The test walks RegisterActivity through both of its stages with one shared button and one shared
 * input. First it requests a code for a name and phone number. Then the same input takes the code
 * and verifies it before the profile is written. Field errors and OtpStandIn's pending codes show
 * what each click did. A stored referral code links the new user to a referrer, which grants one
 * free download. A wrong code must be refused before the right one completes registration and
 * returns to MainActivity.
 */
package com.rallenia.mphunzitsiwanga.account;

import static com.rallenia.mphunzitsiwanga.account.Account.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.StandInStore;
import com.rallenia.mphunzitsiwanga.Activities.RegisterActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.AppTest;
import com.rallenia.mphunzitsiwanga.MainActivity;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.rallenia.mphunzitsiwanga.standin.OtpStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class RegisterTest extends AppTest {

    @Before
    public void setUp() {
        FirebaseApp.initializeApp(Account.app()); // as MainActivity, the app's entry, has done
    }

    @Test
    public void twoStagesRequestAndVerifyTheCodeThenWriteTheProfile() throws Exception {
        // nothing in the app opens this screen: it is started by its intent
        Activity register = AppHost.launch(RegisterActivity.class, new Intent(Account.app(), RegisterActivity.class));
        TextView name = register.findViewById(R.id.input_full_name);
        TextView phone = register.findViewById(R.id.input_phone_number);
        View button = register.findViewById(R.id.button_register_phone);
        // Validation stops at the first problem: an empty name is flagged before the phone number
        // is checked.
        button.performClick();
        assertEquals("Full name is required", name.getError().toString());
        name.setText("Grace Nkhoma");
        phone.setText("12345");
        button.performClick();
        // A five-digit number fails validation, so no code is issued.
        assertEquals("Invalid phone number", phone.getError().toString());
        assertNull(OtpStandIn.pendingCode("265881234567"));

        Map<String, Object> referrer = new HashMap<>();
        // A user document holding this referral code lets registration find the referrer's id.
        referrer.put("referralCode", "KQ7M2XRA");
        StandInStore.write("users/u-referrer", referrer, false);
        // Spaces and the plus sign are stripped, so the code is sent to the digits-only number the
        // next assertions use.
        phone.setText("+265 881 234 567");
        ((TextView) register.findViewById(R.id.input_referral_code)).setText("KQ7M2XRA");
        button.performClick();
        // The button text changing to "Verify OTP" marks the second stage. The referral field is
        // then hidden and the input cleared for the code.
        AppHost.waitFor(() -> text(register, R.id.button_register_phone).equals("Verify OTP"));
        assertEquals("We sent a code to 265881234567", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, register.findViewById(R.id.input_layout_referral_code).getVisibility());
        assertEquals("", phone.getText().toString());

        String sms = OtpStandIn.pendingCode("265881234567");
        // The wrong code is chosen to differ from the real one, whatever the real one is.
        phone.setText(sms.equals("123456") ? "654321" : "123456");
        button.performClick();
        AppHost.waitFor(() -> phone.getError() != null);
        assertEquals("Invalid code", phone.getError().toString());

        phone.setText(sms);
        button.performClick();
        // Verification and the profile write are asynchronous, so the test waits up to 15 seconds
        // for the MainActivity start.
        Intent main = AppHost.startedWithin(15000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Registration & Referral successful! You got 1 free download.", ShadowToast.getTextOfLatestToast());
        String uid = OtpStandIn.uidForPhone("265881234567");
        assertEquals(uid, new SessionManager(Account.app()).getUserId());
        Map<String, Object> user = StandInStore.read("users/" + uid);
        assertEquals("Grace Nkhoma", user.get("fullName"));
        assertEquals("265881234567", user.get("phoneNumber"));
        // The valid referral grants one free trial, stored as a Long.
        assertEquals(1L, user.get("freeTrialsRemaining"));
        assertEquals("u-referrer", user.get("referredBy"));
    }
}
