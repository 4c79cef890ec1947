/*
 * Checks that on a fresh install with nobody signed in, MainActivity opens WelcomeActivity with
 * its phone field and then finishes itself.
 */
package com.rallenia.mphunzitsiwanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void newUserLandsOnWelcome() {
        Activity main = AppHost.launch(MainActivity.class, null);
        // Idles the main looper for up to 15 seconds until MainActivity starts an activity, then
        // starts that activity.
        Activity next = AppHost.next();
        assertEquals(WelcomeActivity.class, next.getClass());
        assertNotNull(next.findViewById(R.id.input_phone_welcome));
        assertEquals(true, main.isFinishing());
    }
}
