/*
 * Checks the "nearest first" sort of the offer list and of the search screen. setUp signs in and
 * waits for the four offers in their latest-first order. Each test then picks the sort from the
 * filter panel's dialog and feeds beacon packets over three simulated scan periods. Only then is
 * the order read, since the list is redrawn from distance reports rather than at once.
 */
package com.quasavia.app.pilot.ruleslist.offerlist;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.search.SearchActivity;
import com.quasavia.wibeat.sdk.monitoring.BeaconPackets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.iBeacon;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.receive;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Nearest first" in the sort dialogs of the offer list and the search screen. Instrumented, so that
 * the clock of their redraw limit (one per 5 s) follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.quasavia.app.pilot.ruleslist.offerlist", "com.quasavia.app.pilot.search"})
public class NearestFirstTest {
    // One proximity UUID for all three beacons; they differ only by major and minor, written as
    // major/minor in the comments.
    private static final UUID WIBEATS = UUID.fromString("5a4b1c2d-0e3f-4a5b-9c6d-7e8f90a1b2c3");

    @Rule
    public CmsRule cms = new CmsRule();

    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        BeaconPackets.deviceReady();
        mMain = TestSupport.signIn();
        // The offers load asynchronously; the order is checked only once at least four rows are
        // present.
        TestSupport.idleUntil(() -> rows(mMain).size() >= 4);
        // latest first: 15 "From Far to Exit" (1/1, 1/2), 14 (2/1), 13 (1/1), 11 (1/2)
        assertEquals(Arrays.asList(15, 14, 13, 11), rows(mMain));
    }

    @Test
    public void offerListNearestFirst() throws Exception {
        // The sort is chosen before any beacon is heard, so the order comes from the distance
        // reports, not from the moment the sort was picked.
        pickNearestFirst(mMain);
        hearBeacons();

        assertNearestFirst(rows(mMain));
    }

    @Test
    public void searchScreenNearestFirst() throws Exception {
        SearchActivity activity = openSearch();
        ((EditText) activity.findViewById(R.id.search_view)).setText("a");
        // Typing "a" matches all four offers, which the search lists as 11, 13, 14, 15 before any
        // sort is chosen.
        assertEquals(Arrays.asList(11, 13, 14, 15), rows(activity));

        pickNearestFirst(activity);
        hearBeacons();

        assertNearestFirst(rows(activity));
    }

    @Test
    public void searchScreenNearestFirstRangesTheResultsOfANewQuery() throws Exception {
        SearchActivity activity = openSearch();
        // The sort is picked while the result list is still empty, so the order has to be applied
        // to the results of the query typed afterwards.
        pickNearestFirst(activity);
        ((EditText) activity.findViewById(R.id.search_view)).setText("a");
        hearBeacons();

        assertNearestFirst(rows(activity));
    }

    private SearchActivity openSearch() {
        // The menu click only records the intent; Robolectric does not start the activity, so it
        // is built from that intent.
        shadowOf(mMain).clickMenuItem(R.id.search);
        Intent search = shadowOf(mMain).getNextStartedActivity();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Filter menu, "Sort by", "nearest first". */
    private static void pickNearestFirst(Activity activity) {
        // The first row of the filter panel opens the sort dialog, whose position 1 is "nearest
        // first".
        shadowOf(activity).clickMenuItem(R.id.filter);
        ((ViewGroup) activity.findViewById(R.id.rule_layout)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The beacons, heard over three 5 s scan periods (a period's report redraws the list only when
     * the last redraw is more than 5 s old).
     */
    private static void hearBeacons() throws Exception {
        // Scanning for 15 s in all means at least one report arrives when the last redraw is more
        // than 5 s old, even if choosing the sort redrew the list just before.
        for (int period = 0; period < 3; period++) {
            // 0.4 m from WiBeat 2/1, 2.5 m from 1/2 and 9.5 m from 1/1
            receive("C4:7A:1B:00:00:04", -50, iBeacon(WIBEATS, 2, 1, -59));
            receive("C4:7A:1B:00:00:02", -67, iBeacon(WIBEATS, 1, 2, -59));
            receive("C4:7A:1B:00:00:01", -79, iBeacon(WIBEATS, 1, 1, -59));
            // Advances Robolectric's clock by 5 s and runs what falls due, closing one scan
            // period.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }

    private static void assertNearestFirst(List<Integer> rows) {
        // 14 at 0.4 m first, 13 at 9.5 m last; 11 and 15 (its nearest WiBeat is 1/2) are both at 2.5 m
        assertEquals(Arrays.asList(14, 13), Arrays.asList(rows.get(0), rows.get(3)));
    }

    // Reads rule ids from whichever activity shows an offer_list, so the same helper serves the
    // main and the search screens.
    private static List<Integer> rows(Activity activity) {
        RulesListAdapter adapter = (RulesListAdapter) ((RecyclerView) activity.findViewById(R.id.offer_list)).getAdapter();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getRuleByPosition(i).getCmsRuleId());
        }
        return rows;
    }
}
