package com.quasavia.app.pilot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quasavia.app.pilot.login.IntroFragment;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests and the start: launching the app as Android does, and screenshots.
 */
public class TestSupport {

    /** Starts the launcher activity that the manifest names (the Application is already created). */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    /**
     * Signs the stand-in user (stubs/signin) in through Facebook on the login screen, as a user
     * does, and opens the MainActivity that the login starts.
     */
    public static MainActivity signIn() throws ClassNotFoundException {
        return signInController().get();
    }

    /** As signIn, keeping the controller that pauses and resumes the MainActivity. */
    public static ActivityController<MainActivity> signInController() throws ClassNotFoundException {
        Activity login = launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(IntroFragment.DELAY_MILLIS + 500));
        login.findViewById(R.id.sign_in_button_facebook).performClick();
        shadowOf(getMainLooper()).idle();
        Intent main = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().visible();
    }

    /**
     * Idles the main looper, with short sleeps for the network, until the condition holds; fails
     * after about 15 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    /** The dispatcher threads of the Picasso instances now running (each has one until it is shut down). */
    public static Set<Thread> picassoThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Picasso-Dispatcher".equals(thread.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** What a pull on the list does once the spinner is out: tells the list's refresh listener. */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /**
     * Waits for the offer list of the main screen, taps the offer with this rule id (0: the first
     * one) and opens the details screen that the tap starts.
     */
    public static DetailsActivity openDetails(MainActivity main, int ruleId) throws InterruptedException {
        return openDetails(main, (RecyclerView) main.findViewById(R.id.offer_list), ruleId);
    }

    /** The same for a rules list of the main screen (offers, favourites, history). */
    public static DetailsActivity openDetails(MainActivity main, RecyclerView list, int ruleId) throws InterruptedException {
        RulesListAdapter adapter = (RulesListAdapter) list.getAdapter();
        idleUntil(() -> adapter.getItemCount() > 0);
        int shown = positionOf(adapter, ruleId);
        list.scrollToPosition(shown);
        idleUntil(() -> list.findViewHolderForAdapterPosition(shown) != null);
        list.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.cardView).performClick();
        Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DetailsActivity.class, details).setup().visible().get();
    }

    /** The position of the rule with this id in a rules list (id 0: the first one). */
    public static int positionOf(RulesListAdapter adapter, int ruleId) {
        int position = 0;
        while (ruleId != 0 && adapter.getRuleByPosition(position).getCmsRuleId() != ruleId) {
            position++;
        }
        return position;
    }

    /** Writes what the activity's window shows to target/screenshots/NAME.png (needs NATIVE graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
