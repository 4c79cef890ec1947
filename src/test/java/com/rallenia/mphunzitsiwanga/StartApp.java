package com.rallenia.mphunzitsiwanga;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the app as the launcher would (MainActivity, stand-ins up), follows each
 * activity it starts until it settles, prints that screen's visible text and saves target/start-screen.png.
 * Not part of the test suite (Surefire excludes it unless named with -Dtest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.freshInstall();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity current = AppHost.launch(MainActivity.class, launcher);
        Intent next;
        while ((next = AppHost.startedWithin(3000)) != null) {
            current = AppHost.start(next);
        }
        File png = new File("target/start-screen.png");
        AppHost.screenshot(current, png);
        System.out.println("=== Screen: " + current.getClass().getSimpleName() + " ===");
        System.out.print(AppHost.visibleText(current));
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
        AppHost.tearDown();
    }
}
