/*
 * Robolectric tests of how beacon scanning reacts to Bluetooth and permission state, each run
 * against the CMS server that CmsRule starts for the test. The first signs in while the adapter is
 * off, turns it on and sends the STATE_ON broadcast, then expects one active LE scan. The second
 * signs in, takes the permission request MainActivity made, and answers it with a denial to check
 * the explaining toast.
 */
package com.quasavia.app.pilot;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning when Bluetooth is off or the location permission is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void turningBluetoothOnRestartsTheScanThatFoundItOff() throws Exception {
        // Granted before sign-in, so the permission is already held when scanning starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TestSupport.signIn();
        // the scan stopped with BLUETOOTH_NOT_ENABLE
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        shadowOf(adapter).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast reaches the app's receiver through the main looper, so without this idle
        // the receiver has not run by the assertion.
        shadowOf(getMainLooper()).idle();

        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void refusedLocationPermissionShowsWhyItIsNeeded() throws Exception {
        MainActivity main = TestSupport.signIn();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // The request code and permissions are passed back from the recorded request, so the
        // activity treats the answer as a reply to its own request.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(main.getString(R.string.permission_location_fail_msg), ShadowToast.getTextOfLatestToast());
    }
}
