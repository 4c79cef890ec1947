package com.rallenia.mphunzitsiwanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.rallenia.mphunzitsiwanga.Activities.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppHost.freshInstall();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void newUserLandsOnWelcome() {
        Activity main = AppHost.launch(MainActivity.class, null);
        Activity next = AppHost.next();
        assertEquals(WelcomeActivity.class, next.getClass());
        assertNotNull(next.findViewById(R.id.input_phone_welcome));
        assertEquals(true, main.isFinishing());
    }
}
