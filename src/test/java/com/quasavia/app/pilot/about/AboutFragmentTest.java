/*
 * Opens About through the drawer menu and checks the combined app and SDK version text. The web
 * site button must start an ACTION_VIEW intent for the site's URI, and the disclaimer button must
 * start DisclaimerActivity, which finishes when Up is pressed.
 */
package com.quasavia.app.pilot.about;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.setting.DisclaimerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void aboutShowsVersionsAndOpensDisclaimerAndWebSite() throws Exception {
        MainActivity main = TestSupport.signIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // Idling lets the fragment change happen so the About views exist.
        shadowOf(getMainLooper()).idle();
        assertEquals("Quasavia Pilot 1.0.1\nWiBeat SDK 1.6.1", ((TextView) main.findViewById(R.id.sdk_version)).getText().toString());

        main.findViewById(R.id.web_site).performClick();
        // getNextStartedActivity also takes the intent off the queue, so the later call sees the
        // disclaimer's intent rather than this one.
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), site.getData());

        main.findViewById(R.id.about_disclaimer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started intents, so the disclaimer activity is built from the
        // recorded intent.
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, intent).setup().visible().get();
        // android.R.id.home is the Up button in the action bar.
        shadowOf(disclaimer).clickMenuItem(android.R.id.home);
        assertTrue(disclaimer.isFinishing());
    }
}
