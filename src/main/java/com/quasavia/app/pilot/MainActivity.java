/*
 * Hosts the drawer-navigated main screen. onCreate wires the toolbar, drawer and navigation view,
 * and fills the drawer header with the stored user name and, when an email is stored, a checksum
 * ID that is saved and passed to the SDK. firstLaunch is set only when there is no saved state,
 * and it lets onResume pick the opening fragment once: the venue plan when the launching intent
 * asks for it, otherwise the offer list followed by the permission and Bluetooth prompts. Menu
 * picks swap fragments through showFragment, and the back key goes first to an optional listener
 * that a fragment supplies.
 */
package com.quasavia.app.pilot;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavia.app.pilot.about.AboutFragment;
import com.quasavia.app.pilot.ruleslist.favorites.FavoritesFragment;
import com.quasavia.app.pilot.ruleslist.notifications.AllNotificationsFragment;
import com.quasavia.app.pilot.ruleslist.offerlist.OfferListFragment;
import com.quasavia.app.pilot.setting.SettingsFragment;
import com.quasavia.app.pilot.venue.VenuePlanFragment;
import com.quasavia.wibeat.sdk.QuasaviaSDK;

import java.util.zip.CRC32;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the location prompt in checkBluetooth; onRequestPermissionsResult matches
     * on it.
     */
    public static final int PERMISSION_LOCATION_REQUEST_ID = 1;
    /**
     * Request code for the Bluetooth enable screen; onActivityResult acts only on this value.
     */
    public static final int REQUEST_ENABLE_BT =2;
    /**
     * Key of a boolean intent extra; when it is true on a fresh launch, onResume opens the venue
     * plan instead of the offer list.
     */
    public static final String TO_MAP = "0d54b19d";

    private Toolbar mToolbar;
    private DrawerLayout mDrawer;
    private NavigationView mNavigationView;

    /**
     * True from a fresh onCreate until onResume has shown the first fragment, so the opening
     * screen is chosen once and later resumes keep whatever the user navigated to.
     */
    private boolean firstLaunch;

    private BackPressedListener mBackPressedListener;

    /**
     * Fills the header's name; removed at destroy so the manager keeps no finished activity.
     */
    private CredentialsManager.PreferenceChangedListener mNameListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        // Toolbar menu
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Drawer
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        // NavigationView
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        final TextView name = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.nav_name);
        final CredentialsManager credentialsManager = CredentialsManager.getInstance();

        // When no name is stored yet, a one-shot listener waits for the USER_NAME key to change,
        // writes the new name into the header and unregisters itself; changes to other keys are
        // ignored.
        String userName = credentialsManager.getUserName();
        if(TextUtils.isEmpty(userName)) {
            mNameListener = new CredentialsManager.PreferenceChangedListener() {
                @Override
                public void onPreferenceChanged(String key) {
                    if(CredentialsManager.USER_NAME.equals(key)) {
                        name.setText(credentialsManager.getUserName());
                        credentialsManager.removePreferenceChangedListener(this);
                    }
                }
            };
            credentialsManager.addPreferenceChangedListener(mNameListener);
        }

        // Runs in both cases, so the header shows the stored name, or the empty value until the
        // listener fills it in.
        name.setText(userName);

        if ("pilotFlavor".equals("pilotFlavor")) {
            // The ID is CRC32 over the bytes of ANDROID_ID followed by the email, so it stays the
            // same for the same device and account; with no stored email the ID row keeps its
            // layout state and nothing is sent to the SDK.
            String userEmail = credentialsManager.getUserEmail();
            if(!TextUtils.isEmpty(userEmail)) {
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                CRC32 crc32 = new CRC32();
                String id = androidId + userEmail;
                crc32.update(id.getBytes());

                TextView userIdTv = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.nav_id);
                userIdTv.setVisibility(View.VISIBLE);
                // %08X prints the 32-bit checksum as eight upper-case hex digits with leading
                // zeros, e.g. a checksum of 0x1A2B becomes "00001A2B".
                String thirdPartyId = String.format("%08X", crc32.getValue());
                userIdTv.setText("ID: " + thirdPartyId);
                credentialsManager.setThirdPartyId(thirdPartyId);
                QuasaviaSDK.setThirdPartyId(thirdPartyId);
            }

        }

        // A non-null bundle means the activity is being recreated, e.g. after rotation, so the map
        // load and the choice of opening screen are skipped.
        firstLaunch = savedInstanceState == null;

        if (firstLaunch) {
            Utils.loadOsmMap(null,this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CredentialsManager.getInstance().removePreferenceChangedListener(mNameListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show start screen only first time and when no intent
        Intent intent = getIntent();

        if(intent != null) {
            Bundle bundle = intent.getExtras();

            if(bundle != null) {
                // The venue-plan jump only happens while firstLaunch is still true, and the early
                // return also skips the Bluetooth check on this path.
                boolean isTurnToVenuePlan = bundle.getBoolean(TO_MAP, false);
                if (isTurnToVenuePlan && firstLaunch) {
                    mNavigationView.getMenu().findItem(R.id.nav_venue_plan).setChecked(true);
                    mToolbar.setTitle(R.string.venue_plan);
                    showFragment(new VenuePlanFragment());
                    firstLaunch = false;
                    return;
                }
            }
        }

        // If no intent for map, then show Offers
        // If app is started first time, then show Offers
        if (firstLaunch) {
            // Checks the first menu item by position rather than by id, so it matches the offer
            // list only while that item comes first in the menu.
            mNavigationView.getMenu().getItem(0).setChecked(true);
            mToolbar.setTitle(R.string.offerlist);
            showFragment(new OfferListFragment());
            // Cleared before the Bluetooth check, so later resumes, including the one after the
            // permission or Bluetooth screen closes, neither replace the fragment nor prompt
            // again.
            firstLaunch = false;

            // Check BLE
            checkBluetooth();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_ID: {
                // Android delivers an empty result array when the prompt is interrupted, and this
                // is treated as a denial that only shows a toast; a grant starts the application's
                // scan.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission was not granted
                    Log.e(TAG, "Fail to request Location permissions");
                    Toast.makeText(this, R.string.permission_location_fail_msg, Toast.LENGTH_LONG).show();
                } else {
                    // permission granted
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ((QuasaviaPilotApplication) getApplication()).startScan();
                    }
                }
                break;
            }
            default:
                Log.d(TAG, "Unknown request code: " + requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancel, shows the Bluetooth failure toast;
        // nothing is done on success.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                // Bluetooth enabled
            } else {
                Log.i(TAG, "Fail to enable Bluetooth");
                Toast.makeText(this, R.string.permission_bt_fail_msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The registered listener may consume the press by returning true; otherwise an open
        // drawer is closed, and the default back action runs only when the drawer is already shut.
        boolean result = false;

        if (mBackPressedListener != null) {
            result = mBackPressedListener.onBackPressed();
        }

        if (!result) {
            if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                mDrawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Each entry sets the toolbar title and shows a new fragment instance, so the chosen
        // screen starts fresh; an unmatched id changes nothing but still closes the drawer.
        switch (id) {
            case R.id.nav_offerlist:
                mToolbar.setTitle(R.string.offerlist);
                showFragment(new OfferListFragment());
                break;

            case R.id.nav_favorites:
                mToolbar.setTitle(R.string.favorites);
                showFragment(new FavoritesFragment());
                break;

            case R.id.nav_history:
                mToolbar.setTitle(R.string.history);
                showFragment(new AllNotificationsFragment());
                break;

            case R.id.nav_venue_plan:
                mToolbar.setTitle(R.string.venue_plan);
                showFragment(new VenuePlanFragment());
                break;

            case R.id.nav_settings:
                mToolbar.setTitle(R.string.settings);
                showFragment(new SettingsFragment());
                break;

            case R.id.nav_about:
                mToolbar.setTitle(R.string.about);
                showFragment(new AboutFragment());
                break;
        }

        mDrawer.closeDrawer(GravityCompat.START);

        // Returning true marks the tapped item as selected in the navigation view.
        return true;
    }


    /**
     * Fires two independent requests. On Android 6.0 and later it shows a coarse-location prompt
     * if that permission is not yet granted, answered in onRequestPermissionsResult. When no
     * adapter is found or it is off, it opens the enable-Bluetooth screen, answered in
     * onActivityResult.
     */
    private void checkBluetooth() {

        // Check Location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_LOCATION_REQUEST_ID);
            }
        }

        // Check Bluetooth is enabled?
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

    }

    /**
     * Removes any fragment in the map container before replacing the main content, so a map from a
     * previous screen does not remain; the two transactions are committed separately, in this
     * order, and run later on the main thread.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment mapFragment = fragmentManager.findFragmentById(R.id.map);

        if (mapFragment != null) {
            fragmentManager.beginTransaction().remove(mapFragment).commit();
        }

        fragmentManager.beginTransaction().replace(R.id.content_main, fragment).commit();
    }

    /**
     * A new listener replaces the previous one rather than adding to it; pass null to clear it.
     */
    public void setBackPressedListener(BackPressedListener listener) {
        mBackPressedListener = listener;
    }
}
