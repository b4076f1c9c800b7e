/*
 * Drives the settings screen of a signed-in MainActivity under Robolectric and checks that each
 * control writes straight through to CredentialsManager, with no save step. The push-notification
 * switch is also checked against the SDK's beacon scan service, which the test binds itself and
 * keeps in mScanService. After the server address and client credentials are changed to ones the
 * stub CMS accepts, the test logs out and replays a login through LoginActivity. It then checks
 * that the new MainActivity gives the SDK the stored address and that its offer list fills.
 */
package com.quasavia.app.pilot.setting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.CredentialsManager;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.login.LoginActivity;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.monitoring.service.BeaconScanService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public CmsRule cms = new CmsRule();

    /**
     * Set by the connection callback in bindScanService and null until the main looper has
     * delivered it, so it must be bound before anything reads isScanning.
     */
    private BeaconScanService mScanService;

    @Test
    public void settingsAreStoredAndUsedByTheNextLogin() throws Exception {
        // Scanning needs the location permission and Bluetooth on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without the granted permission and an enabled adapter the service would not scan, and
        // the wait for isScanning would never end.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = openSettings(TestSupport.signIn());
        CredentialsManager credentials = CredentialsManager.getInstance();
        bindScanService();
        TestSupport.idleUntil(() -> mScanService.isScanning());

        // The first click turns notifications off and stops scanning; the second click restores
        // both, so the switch is checked in each direction.
        main.findViewById(R.id.push_notification).performClick();
        assertFalse(credentials.isPushNotificationEnable());
        assertFalse(mScanService.isScanning());
        main.findViewById(R.id.push_notification).performClick();
        assertTrue(credentials.isPushNotificationEnable());
        assertTrue(mScanService.isScanning());

        EditText age = (EditText) main.findViewById(R.id.age);
        age.setText("42");
        assertEquals(42, credentials.getAge());
        // Clearing the field stores DEFAULT_AGE rather than failing to parse the empty text.
        age.setText("");
        assertEquals(CredentialsManager.DEFAULT_AGE, credentials.getAge());
        RadioGroup gender = (RadioGroup) main.findViewById(R.id.gender);
        // The radio buttons are in enum order, so the child index equals the ordinal, and the
        // stored gender is that ordinal.
        gender.getChildAt(CMSRule.GenderPolicies.FEMALE.ordinal()).performClick();
        assertEquals(CMSRule.GenderPolicies.FEMALE.ordinal(), credentials.getGender());

        // The CMS moves to another client; the settings follow it
        cms.server().getData().with("client").put("id", "pilot-test").put("secret", "pilot-test-secret");
        // With the tokens revoked, the next request has to fetch a new token, which is then
        // requested with the client id and secret typed below.
        cms.server().revokeTokens();
        ((EditText) main.findViewById(R.id.server_address)).setText("demo.example");
        ((EditText) main.findViewById(R.id.client_id)).setText("pilot-test");
        ((EditText) main.findViewById(R.id.client_secret)).setText("pilot-test-secret");
        // Each field is saved as soon as its text changes.
        assertEquals("demo.example", credentials.getServerAddress());
        assertEquals("pilot-test", credentials.getClientId());
        assertEquals("pilot-test-secret", credentials.getClientSecret());

        // Log out: the login form, and a new login runs the SDK with the new settings
        main.findViewById(R.id.logout).performClick();
        // Logging out finishes the activity and resets the last login to -1.
        assertTrue(main.isFinishing());
        assertEquals(-1, credentials.getLastLogin());
        // Robolectric only records the started activity, so LoginActivity is built by hand from
        // the recorded intent.
        Intent relogin = shadowOf(main).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().visible().get();
        // Idling the main looper runs the work the activity posted before the button is clicked.
        shadowOf(getMainLooper()).idle();
        login.findViewById(R.id.sign_in_button_facebook).performClick();
        shadowOf(getMainLooper()).idle();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().visible().get();
        // The new MainActivity configures the SDK from the stored address.
        assertEquals("demo.example", QuasaviaSDK.getServerAddress());
        RecyclerView offers = (RecyclerView) again.findViewById(R.id.offer_list);
        // A non-empty list shows that a content request made with the changed settings succeeded.
        TestSupport.idleUntil(() -> offers.getAdapter().getItemCount() > 0);
    }

    /**
     * Opens settings through the drawer's menu action; idling the looper lets the fragment
     * transaction run before views are looked up.
     */
    private static MainActivity openSettings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Binds the SDK's scan service, as the SDK does, to see whether it scans. */
    private void bindScanService() {
        Application app = RuntimeEnvironment.getApplication();
        // BIND_AUTO_CREATE creates the service if it is not yet running.
        app.bindService(new Intent(app, BeaconScanService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mScanService = ((BeaconScanService.BeaconScanServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so mScanService is only set
        // after this idle.
        shadowOf(getMainLooper()).idle();
    }
}
