package com.rallenia.mphunzitsiwanga.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rallenia.mphunzitsiwanga.Activities.HomeActivity;
import com.rallenia.mphunzitsiwanga.Activities.OtpVerificationActivity;
import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;
import com.rallenia.mphunzitsiwanga.AppHost;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.standin.OtpStandIn;

import org.robolectric.RuntimeEnvironment;

/** Moves through the sign-in screens and looks at what they show. */
final class Account {

    private Account() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Welcome → code requested → the code from the "SMS" typed on the OTP screen → the screen the app opens next. */
    static Activity signInThroughOtp(String localPhone, String fullPhone) {
        WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, null);
        ((TextView) welcome.findViewById(R.id.input_phone_welcome)).setText(localPhone);
        welcome.findViewById(R.id.button_continue_welcome).performClick();
        OtpVerificationActivity otp = (OtpVerificationActivity) AppHost.next();
        ((TextView) otp.findViewById(R.id.input_otp_code)).setText(OtpStandIn.pendingCode(fullPhone));
        otp.findViewById(R.id.button_verify_otp).performClick();
        return AppHost.next();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void assertOn(Class<?> expected, Activity actual) {
        assertEquals(expected, actual.getClass());
    }

    /** The next screen is Home, which asks for the notification permission as it opens (API 33+). */
    static HomeActivity nextIsHome() {
        Activity home = AppHost.next();
        assertOn(HomeActivity.class, home);
        Intent ask = AppHost.startedWithin(0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        return (HomeActivity) home;
    }
}
