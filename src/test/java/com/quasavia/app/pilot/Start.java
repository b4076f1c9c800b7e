package com.quasavia.app.pilot;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.quasavia.app.pilot.login.IntroFragment;
import com.quasavia.app.pilot.search.SearchActivity;
import com.quasavia.stubs.cms.CmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would (Application, then the launcher activity from
 * the manifest), with the CMS stand-in on this machine, lets the intro pass and writes a screenshot
 * of the screen to target/screenshots/start.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.screen=SCREEN]
 * SCREEN: login (default), or after a Facebook sign-in of the stand-in user: a drawer item
 * (offerlist, favorites, history, venue_plan, settings, about), details (of the first offer of
 * the list) or search (the offer list's search menu item).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CmsServer cms = new CmsServer();
        cms.start(443);
        try {
            String screen = System.getProperty("start.screen", "login");
            Activity activity;
            if ("login".equals(screen)) {
                activity = TestSupport.launch();
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(IntroFragment.DELAY_MILLIS + 500));
            } else {
                MainActivity main = TestSupport.signIn();
                if ("details".equals(screen)) {
                    activity = TestSupport.openDetails(main, 0);
                } else if ("search".equals(screen)) {
                    RecyclerView offers = (RecyclerView) main.findViewById(R.id.offer_list);
                    TestSupport.idleUntil(() -> offers.getAdapter().getItemCount() > 0);
                    shadowOf(main).clickMenuItem(R.id.search);
                    activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
                } else {
                    activity = main;
                    int item = activity.getResources().getIdentifier("nav_" + screen, "id", activity.getPackageName());
                    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
                }
                settle();
            }
            System.out.println("Start: " + screen + ", screenshot " + TestSupport.screenshot(activity, "start").getAbsolutePath());
        } finally {
            cms.stop();
        }
    }

    /** Lets the app's network calls to the stand-in come back and their results show. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
