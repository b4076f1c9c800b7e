/*
 * Launches the launcher activity, waits past the intro and checks the login buttons. Each sign-in
 * test writes name, email, birthday, gender and a cancel flag to a properties file in a temporary
 * folder and points the system property stubs.signin.user at that file. assertUser then checks the
 * values CredentialsManager stored and that MainActivity was started; the cancel and profile-error
 * cases must store no login and start nothing. tearDown clears the property after each test.
 */
package com.quasavia.app.pilot.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.quasavia.app.pilot.CredentialsManager;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Each test gets a new folder, deleted afterwards; newFile throws if the file already exists,
     * so useSignInUser can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The launcher activity that setUp starts, shared by the test methods.
     */
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Google sign-in is offered on devices with Bluetooth LE only
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The Bluetooth LE feature must be set before launch for the Google button to be shown.
        mActivity = TestSupport.launch();
        // Runs the looper past the intro delay plus a 500 ms margin so the login form has replaced
        // the intro.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(IntroFragment.DELAY_MILLIS + 500));
    }

    @After
    public void tearDown() {
        // System properties live as long as the JVM, so without this a later test would read this
        // test's user file.
        System.clearProperty("stubs.signin.user");
    }

    @Test
    public void launcherShowsLoginFormAfterIntro() {
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sign_in_button_google).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sign_in_button_facebook).getVisibility());
        // The server sign-in button stays hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.sign_in_button_server).getVisibility());
    }

    @Test
    public void googleSignInSavesUserAndOpensMain() throws IOException {
        // A 29 February birthday; the age check below compares whole years.
        useSignInUser("male", "1980-02-29", false);
        mActivity.findViewById(R.id.sign_in_button_google).performClick();
        ShadowActivity shadow = shadowOf(mActivity);
        // Google sign-in goes through startActivityForResult; the test answers that request with
        // RESULT_OK and an empty Intent.
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

        // Last login is stored as 1 after Google and 2 after Facebook, as these two tests expect.
        assertUser(CMSRule.GenderPolicies.MALE, LocalDate.of(1980, 2, 29), 1);
    }

    @Test
    public void facebookSignInSavesUserAndOpensMain() throws IOException {
        // Born on this day in a leap year: the age is whole years, on any day in any year
        LocalDate birthday = LocalDate.now().withYear(1992);
        // LocalDate.toString gives the ISO yyyy-MM-dd form written to the file.
        useSignInUser("female", birthday.toString(), false);
        mActivity.findViewById(R.id.sign_in_button_facebook).performClick();
        // The Facebook sign-in finishes on the main looper with no result round trip, so idling is
        // enough.
        shadowOf(getMainLooper()).idle();

        assertUser(CMSRule.GenderPolicies.FEMALE, birthday, 2);
    }

    @Test
    public void cancelledSignInStaysOnLogin() throws IOException {
        useSignInUser("female", "1995-07-01", true);
        mActivity.findViewById(R.id.sign_in_button_facebook).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(mActivity);
        // A cancelled Facebook sign-in must start no activity.
        assertNull(shadow.getNextStartedActivity());

        mActivity.findViewById(R.id.sign_in_button_google).performClick();
        Intent signIn = shadow.getNextStartedActivity();
        // The cancelled Google result carries no data, as a null Intent.
        shadow.receiveResult(signIn, Activity.RESULT_CANCELED, null);

        // -1 means no login has been stored.
        assertEquals(-1, CredentialsManager.getInstance().getLastLogin());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void failedFacebookProfileStaysOnLogin() throws IOException {
        useSignInUser("female", "1995-07-01", false);
        // APPEND keeps the keys useSignInUser wrote and adds profileError after them.
        Files.write(folder.getRoot().toPath().resolve("user.properties"), "profileError=true\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        mActivity.findViewById(R.id.sign_in_button_facebook).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(-1, CredentialsManager.getInstance().getLastLogin());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    private void useSignInUser(String gender, String birthday, boolean cancel) throws IOException {
        File user = folder.newFile("user.properties");
        Files.write(user.toPath(), ("name=Test User\nemail=test.user@example.org\nbirthday=" + birthday
                + "\ngender=" + gender + "\ncancel=" + cancel + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.signin.user", user.getAbsolutePath());
    }

    private void assertUser(CMSRule.GenderPolicies gender, LocalDate birthday, int network) {
        CredentialsManager manager = CredentialsManager.getInstance();
        assertEquals("Test User", manager.getUserName());
        assertEquals("test.user@example.org", manager.getUserEmail());
        // Period.getYears counts completed years only, so a birthday still ahead this year gives
        // one year less than the difference of the years.
        assertEquals(Period.between(birthday, LocalDate.now()).getYears(), manager.getAge());
        // The gender is stored as the ordinal of the GenderPolicies value.
        assertEquals(gender.ordinal(), manager.getGender());
        assertEquals(network, manager.getLastLogin());
        // A stored login must also have started MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
