package com.rallenia.mphunzitsiwanga;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;

/**
 * The README's start command: starts the app as the launcher would (MainActivity, stand-ins up), follows each
 * activity it starts until it settles, prints that screen's visible text and, under native graphics (the pom's
 * start-screenshot profile, on Linux x86_64 only), saves target/start-screen.png.
 * Not part of the test suite (Surefire excludes it unless named with -Dtest).
 */
@RunWith(RobolectricTestRunner.class)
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
        boolean drawn = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
        if (drawn) AppHost.screenshot(current, png);
        System.out.println("=== Screen: " + current.getClass().getSimpleName() + " ===");
        System.out.print(AppHost.visibleText(current));
        System.out.println(drawn ? "=== Screenshot: " + png.getAbsolutePath() + " ==="
                : "=== No screenshot drawn: Robolectric's native graphics exist for Linux x86_64 only ===");
        AppHost.tearDown();
    }
}
