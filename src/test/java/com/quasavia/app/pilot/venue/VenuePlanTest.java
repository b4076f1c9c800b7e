/*
 * Signs in, opens the venue plan under Robolectric and inspects the GoogleMap behind the plan's
 * VenueMapFragment: the polygons, grouped by fill colour, the floor's ground overlay and the
 * markers. One test switches floors through the chooser dialog. Another stops the stub CMS and
 * checks that the no-venue state is shown. The third opens VenuePlanActivity for a rule and checks
 * the pins drawn at that rule's WiBeats. The helpers reach the map the way the plan does and
 * filter polygons by colour and markers by icon resource.
 */
package com.quasavia.app.pilot.venue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.VenueManager;
import com.quasavia.wibeat.sdk.rtls.map.VenueMap;
import com.quasavia.wibeat.sdk.rtls.map.VenueMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give decoded bitmaps their real sizes, which the overlay width checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VenuePlanTest {

    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void drawerShowsTheVenueAndTheFloorChooserSwitchesFloors() throws Exception {
        Fragment plan = openFromDrawer();
        TextView floorName = plan.getView().findViewById(R.id.map_floor_name);
        // The floor name reads as level, comma, name; it is set once the venue has loaded.
        TestSupport.idleUntil(() -> "0, Ground floor".equals(floorName.getText().toString()));
        GoogleMap map = googleMap(plan);
        // the ground floor's outline, zones Hall, Electronics and Fashion, the main corridor, and
        // its image (the large variant) over the floor's image extent
        TestSupport.idleUntil(() -> map.getGroundOverlays().size() == 1);
        // The counts are in the order floor, zone, passage: one outline, three zones, one
        // corridor.
        assertEquals("[1, 3, 1]", countByFill(plan, map).toString());
        GroundOverlay overlay = map.getGroundOverlays().get(0);
        // The overlay spans the floor's image extent, from its southwest to its northeast corner.
        assertEquals(new LatLng(50.45, 30.5), overlay.getBounds().southwest);
        assertEquals(new LatLng(50.4506, 30.501), overlay.getBounds().northeast);
        // A width of 320 marks the large image; the plain one on floor 1 is 160 wide.
        assertEquals(320, overlay.getImage().getBitmap().getWidth());

        plan.getView().findViewById(R.id.map_floor_button).performClick();
        // The floor chooser is an AlertDialog whose list holds one item per floor.
        ListView floors = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, floors.getAdapter().getCount());
        assertEquals("0, Ground floor", floors.getAdapter().getItem(0));
        assertEquals("1, First floor", floors.getAdapter().getItem(1));
        // Picking index 1 selects the first floor; the name label changes without waiting.
        shadowOf(floors).performItemClick(1);

        assertEquals("1, First floor", floorName.getText().toString());
        // Cafe and the upper corridor; floor 1 has no large image, so the plain one is shown
        TestSupport.idleUntil(() -> map.getGroundOverlays().size() == 1);
        // One outline, one zone (the cafe) and one corridor.
        assertEquals("[1, 1, 1]", countByFill(plan, map).toString());
        assertEquals(160, map.getGroundOverlays().get(0).getImage().getBitmap().getWidth());
    }

    @Test
    public void withoutTheCmsNoVenueIsShown() throws Exception {
        // With the stub stopped, the venue cannot load: the no-venue text becomes visible and the
        // floor button stays invisible.
        cms.server().stop();
        Fragment plan = openFromDrawer();
        View noVenue = plan.getView().findViewById(R.id.no_venue_text);
        TestSupport.idleUntil(() -> noVenue.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, plan.getView().findViewById(R.id.map_floor_button).getVisibility());
    }

    @Test
    public void showOnMapMarksTheRulePositions() throws Exception {
        TestSupport.signIn();
        // The activity places pins from the SDK's venue and WiBeat list, so both must be loaded
        // before it is opened.
        TestSupport.idleUntil(() -> QuasaviaSDK.getVenueManager().getVenue() != null
                && QuasaviaSDK.getVenueManager().getWiBeatList() != null
                && !QuasaviaSDK.getVenueManager().getWiBeatList().isEmpty());

        // rule 15 has WiBeats in the hall and in electronics: a pin on each, on the ground floor
        Activity activity = showOnMap(15);
        // VenuePlanActivity adds the plan fragment under the class's simple name as its tag.
        GoogleMap map = googleMap(activity.getFragmentManager().findFragmentByTag(VenuePlanFragment.class.getSimpleName()));
        TestSupport.idleUntil(() -> markers(map, R.drawable.ic_location_pin).size() == 2);
        // the plan's own venue sync may answer before or after the rule: a venue update after the
        // pins are drawn redraws them in place
        List<Intent> venueUpdates = SdkTestSupport.receiveLocal(VenueManager.VENUE_UPDATED_ACTION);
        // The wait repeats until runSynchronization returns true, meaning a new synchronization
        // has started.
        TestSupport.idleUntil(() -> QuasaviaSDK.getVenueManager().runSynchronization());
        TestSupport.idleUntil(() -> !venueUpdates.isEmpty());
        // Marker positions are compared through LatLng's text form, in the order the map returns
        // the markers.
        assertEquals("[" + new LatLng(50.450125, 30.50025) + ", " + new LatLng(50.450125, 30.50075) + "]",
                markers(map, R.drawable.ic_location_pin).toString());
        TextView floorName = activity.findViewById(R.id.map_floor_name);
        assertEquals("0, Ground floor", floorName.getText().toString());

        // rule 14 has one WiBeat, in the cafe upstairs: that floor is shown, with the destination
        activity = showOnMap(14);
        GoogleMap cafeMap = googleMap(activity.getFragmentManager().findFragmentByTag(VenuePlanFragment.class.getSimpleName()));
        TestSupport.idleUntil(() -> markers(cafeMap, R.drawable.ic_point_end).size() == 1);
        TextView cafeFloorName = activity.findViewById(R.id.map_floor_name);
        assertEquals("1, First floor", cafeFloorName.getText().toString());
        assertEquals("[" + new LatLng(50.45048, 30.5004) + "]", markers(cafeMap, R.drawable.ic_point_end).toString());
        // The destination marker and the location pin sit at the same cafe coordinate.
        assertEquals("[" + new LatLng(50.45048, 30.5004) + "]", markers(cafeMap, R.drawable.ic_location_pin).toString());
    }

    /**
     * Waits until the content container holds a VenuePlanFragment, because the fragment
     * transaction runs asynchronously.
     */
    private static Fragment openFromDrawer() throws Exception {
        MainActivity main = TestSupport.signIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_venue_plan, 0);
        TestSupport.idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.content_main) instanceof VenuePlanFragment);
        return main.getFragmentManager().findFragmentById(R.id.content_main);
    }

    /** The venue plan as DetailsActivity opens it for a rule. */
    private static Activity showOnMap(int ruleId) {
        // Only the rule id is filled in; the extra's key has to be the one VenuePlanActivity
        // reads.
        Intent intent = new Intent().putExtra("ce9dc69a", new RuleWrapper("", null, null, null, ruleId));
        return Robolectric.buildActivity(VenuePlanActivity.class, intent).setup().visible().get();
    }

    /** The map of the plan's VenueMapFragment, asked for as the plan does, once it is ready. */
    private static GoogleMap googleMap(Fragment plan) {
        // Idling lets the map fragment get its map ready. The one-element array lets the lambda
        // return the map, and it is read straight after the call, so the callback must already
        // have run.
        shadowOf(getMainLooper()).idle();
        VenueMap[] venueMap = new VenueMap[1];
        ((VenueMapFragment) plan.getChildFragmentManager().findFragmentById(R.id.map)).getVenueMapAsync(map -> venueMap[0] = map);
        return venueMap[0].getGoogleMap();
    }

    /** The floor, zone and passage polygons, told apart by their fill colours. */
    private static List<Integer> countByFill(Fragment plan, GoogleMap map) {
        // One count per colour, in the order floor, zone, passage; a polygon with any other fill
        // is not counted.
        List<Integer> counts = new ArrayList<>();
        for (int color : new int[]{R.color.floor_fill, R.color.zone_fill, R.color.passage_fill}) {
            int count = 0;
            for (Polygon polygon : map.getPolygons()) {
                // Each colour resource is resolved through the plan's resources, because the
                // polygons store resolved colour values.
                if (polygon.getFillColor() == plan.getResources().getColor(color)) {
                    count++;
                }
            }
            counts.add(count);
        }
        return counts;
    }

    /**
     * Keeps the positions of the markers drawn with the given drawable, in the map's marker order.
     */
    private static List<LatLng> markers(GoogleMap map, int icon) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getIcon().getResourceId() == icon) {
                positions.add(marker.getPosition());
            }
        }
        return positions;
    }
}
