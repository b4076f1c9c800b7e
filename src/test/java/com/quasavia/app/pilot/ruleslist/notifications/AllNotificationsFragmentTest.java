/*
 * Checks the notifications history screen end to end against the CMS server kept up by CmsRule.
 * Rows are written straight into the app's Realm with store, and the history item is opened from
 * the navigation drawer. The test then reads both tabs' adapters through page and ruleIds, pulls
 * to refresh, taps a row and stores a row while paused. Every step after a UI action idles the
 * main looper or waits with idleUntil, because transactions, sync and list redraws are posted
 * rather than run at once.
 */
package com.quasavia.app.pilot.ruleslist.notifications;

import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.DetailsActivity;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.ruleslist.RulesViewHolder;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllNotificationsFragmentTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void tabsListStoredNotificationsRefreshAndOpenDetails() throws Exception {
        // The controller is kept, not just the activity, so that the activity can be paused and
        // resumed later in the same test.
        ActivityController<MainActivity> main = TestSupport.signInController();
        MainActivity activity = main.get();
        // The same Realm the app reads, so rows written by store reach the history lists without
        // any push.
        Realm realm = RealmHelper.getInstance(activity);
        // rule, added, opened; rule 99 is not on the server
        store(realm, new long[][]{{15, 2000, 9000}, {11, 1000, 0}, {13, 3000, 5000}, {99, 500, 0}});

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        // Runs the fragment transaction posted by the drawer action; before this, content_main
        // does not hold the history fragment yet.
        shadowOf(getMainLooper()).idle();
        // The tab bar is found by position, as the second child of the app bar layout.
        TabLayout tabs = (TabLayout) ((ViewGroup) activity.findViewById(R.id.app_bar_layout)).getChildAt(1);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.all), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.recently_opened), tabs.getTabAt(1).getText().toString());
        Fragment history = activity.getFragmentManager().findFragmentById(R.id.content_main);
        NotificationsFragment all = page(history, false);
        // The All tab sorts by added time, newest first: 13 (3000), 15 (2000), 11 (1000), 99
        // (500).
        assertArrayEquals(new int[]{13, 15, 11, 99}, ruleIds(all));

        tabs.getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((ViewPager) history.getView()).getCurrentItem());
        // Recently opened keeps only rows with a non-zero opened time, newest opening first: 15
        // (9000), then 13 (5000). Rules 11 and 99 were never opened and are left out.
        assertArrayEquals(new int[]{15, 13}, ruleIds(page(history, true)));

        // Refresh syncs with the server: texts follow it, a rule it no longer has turns inactive
        TestSupport.pullToRefresh((SwipeRefreshLayout) all.getView());
        RulesListAdapter adapter = adapter(all);
        // The sync is asynchronous, so wait until position 3 (rule 99, absent on the server) turns
        // inactive. It stays listed, only inactive.
        TestSupport.idleUntil(() -> !adapter.getRuleByPosition(3).isActive());
        // Position 2 is rule 11; its stored text "Stored 11" has been replaced by the server's
        // text.
        assertEquals("10% off headphones", adapter.getRuleByPosition(2).getNotification());

        RecyclerView list = (RecyclerView) all.getView().findViewById(R.id.offer_list);
        ((RulesViewHolder) list.findViewHolderForAdapterPosition(0)).card.performClick();
        // The card starts DetailsActivity for a result, so the intent is read from the
        // started-for-result queue.
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // Position 0 is rule 13, the newest added, so its wrapper carries id 13.
        assertEquals(13, details.<RuleWrapper>getParcelableExtra("ce9dc69a").getCmsRuleId());
        assertFalse(details.hasExtra("07d2f824"));

        // A notification stored while the app is in the background is listed on its return
        main.pause();
        // Written while the activity is paused, so only the resume path can bring it into the
        // list.
        store(realm, new long[][]{{14, 4000, 0}});
        shadowOf(getMainLooper()).idle();
        main.resume();
        shadowOf(getMainLooper()).idle();
        // Rule 14 was added at 4000, later than every other row, so it leads and the rest keep
        // their order.
        assertArrayEquals(new int[]{14, 13, 15, 11, 99}, ruleIds(all));
    }

    /** Stores active notifications given as {rule, added, opened}. */
    private static void store(Realm realm, long[][] stored) {
        // Realm accepts createObject and setters only inside a write transaction, so the whole
        // batch goes into one transaction.
        realm.beginTransaction();
        for (long[] values : stored) {
            Notifications notification = realm.createObject(Notifications.class);
            notification.setCmsRuleId((int) values[0]);
            notification.setAddedTime(values[1]);
            notification.setOpenedTime(values[2]);
            // Every row is stored active; only the refresh later turns 99 inactive.
            notification.setActive(true);
            // The "Stored " prefix makes a replaced text visible: after a sync, a rule the server
            // knows shows the server's text instead.
            notification.setNotification("Stored " + values[0]);
            notification.setRuleType(CMSRule.RuleType.URL);
            notification.setDisplayPolicy(CMSRule.DisplayPolicies.EVERYWHERE);
        }
        realm.commitTransaction();
    }

    /**
     * Picks the pager page by its SHOW_ONLY_OPENED argument, not by position, and throws
     * AssertionError when no child fragment matches.
     */
    private static NotificationsFragment page(Fragment history, boolean onlyOpened) {
        for (Fragment fragment : history.getChildFragmentManager().getFragments()) {
            if (fragment.getArguments().getBoolean(NotificationsFragment.SHOW_ONLY_OPENED) == onlyOpened) {
                return (NotificationsFragment) fragment;
            }
        }
        throw new AssertionError("no page");
    }

    private static RulesListAdapter adapter(NotificationsFragment page) {
        return (RulesListAdapter) ((RecyclerView) page.getView().findViewById(R.id.offer_list)).getAdapter();
    }

    /**
     * Rule ids in adapter order, position 0 first, so array assertions check the sort as well as
     * the content.
     */
    private static int[] ruleIds(NotificationsFragment page) {
        RulesListAdapter adapter = adapter(page);
        int[] ids = new int[adapter.getItemCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = adapter.getRuleByPosition(i).getCmsRuleId();
        }
        return ids;
    }
}
