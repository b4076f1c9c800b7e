/*
 * Signs in through TestSupport, checks the drawer header's name and its eight-hex-digit ID, then
 * taps each drawer row in turn and checks the toolbar title and the fragment in content_main after
 * each tap, ending on the offer list. menuItemView finds the row view to tap and assertScreen does
 * the two checks for each screen. The test then checks that Back first closes an open drawer and
 * only a second Back finishes the activity.
 */
package com.quasavia.app.pilot;

import android.app.Fragment;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavia.app.pilot.about.AboutFragment;
import com.quasavia.app.pilot.ruleslist.favorites.FavoritesFragment;
import com.quasavia.app.pilot.ruleslist.notifications.AllNotificationsFragment;
import com.quasavia.app.pilot.ruleslist.offerlist.OfferListFragment;
import com.quasavia.app.pilot.setting.SettingsFragment;
import com.quasavia.app.pilot.venue.VenuePlanFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the venue plan's floor image may still be being cached when the plan reads it: Android decodes it
// to null, Robolectric's legacy decoder throws
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void drawerShowsUserOpensEachScreenAndBackClosesDrawerThenApp() throws Exception {
        MainActivity activity = TestSupport.signIn();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.nav_view);
        View header = navigation.getHeaderView(0);
        assertEquals("Ada Lovelace", ((TextView) header.findViewById(R.id.nav_name)).getText().toString());
        TextView id = (TextView) header.findViewById(R.id.nav_id);
        assertEquals(View.VISIBLE, id.getVisibility());
        // The actual text is passed as the failure message, so a mismatch shows it; it must be
        // "ID: " followed by exactly eight uppercase hex digits, for example "ID: 0A1B2C3D".
        assertTrue(id.getText().toString(), id.getText().toString().matches("ID: [0-9A-F]{8}"));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The screen shown right after sign-in is the offer list.
        assertScreen(activity, R.string.offerlist, OfferListFragment.class);
        // Each row pairs a menu item id with the title the toolbar should then show; screens holds
        // the expected fragment class at the same index, so both arrays must keep the same order
        // and length. The last row returns to the offer list, which the title check after the loop
        // relies on.
        int[][] items = {
                {R.id.nav_favorites, R.string.favorites}, {R.id.nav_history, R.string.history},
                {R.id.nav_venue_plan, R.string.venue_plan}, {R.id.nav_settings, R.string.settings},
                {R.id.nav_about, R.string.about}, {R.id.nav_offerlist, R.string.offerlist}};
        Class<?>[] screens = {FavoritesFragment.class, AllNotificationsFragment.class, VenuePlanFragment.class,
                SettingsFragment.class, AboutFragment.class, OfferListFragment.class};
        for (int i = 0; i < items.length; i++) {
            // false opens the drawer without animation, so idling the looper is enough before the
            // row can be tapped.
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(getMainLooper()).idle();
            // Tapping the row view, not calling the menu directly, sends the selection through the
            // drawer's own click handling as a user's tap does.
            menuItemView(navigation, items[i][0]).performClick();
            // Idling lets the fragment change that the tap posts take effect before the screen is
            // checked.
            shadowOf(getMainLooper()).idle();
            assertScreen(activity, items[i][1], screens[i]);
            // The tapped item must also be marked checked in the drawer menu.
            assertTrue(navigation.getMenu().findItem(items[i][0]).isChecked());
        }
        assertEquals(activity.getString(R.string.offerlist), toolbar.getTitle().toString());

        // With the drawer open, this Back must close it rather than leave the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // computeScroll moves the closing drawer on, as each drawn frame does
        TestSupport.idleUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // The first Back only closed the drawer.
        assertFalse(activity.isFinishing());
        // With the drawer closed, Back now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The drawer's row of a menu item, as the user taps it. */
    private static View menuItemView(View view, int itemId) {
        // A row matches when the menu item behind it has the wanted id.
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        // Depth-first search through every child; the first match wins, and null comes back when
        // no row has the id, which makes the caller's performClick throw.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuItemView(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The toolbar title must equal the string resource, and the fragment's class must be exactly
     * the expected one, since a subclass fails assertEquals.
     */
    private static void assertScreen(MainActivity activity, int title, Class<?> screen) {
        assertEquals(activity.getString(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(screen, fragment.getClass());
    }
}
