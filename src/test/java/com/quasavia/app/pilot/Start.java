package com.quasavia.app.pilot;

import android.app.Activity;

import com.quasavia.app.pilot.login.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app under Robolectric as Android would (Application, then the launcher activity from
 * the manifest), lets the intro pass and writes a screenshot of the screen to target/screenshots/.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = TestSupport.launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(IntroFragment.DELAY_MILLIS + 500));
        System.out.println("Start: screenshot " + TestSupport.screenshot(activity, "start").getAbsolutePath());
    }
}
