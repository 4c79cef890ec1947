package com.rallenia.mphunzitsiwanga;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: Robolectric hosts the app, and each test starts on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshInstall() {
        AppHost.freshInstall();
    }

    @After
    public void closeApp() {
        AppHost.tearDown();
    }
}
