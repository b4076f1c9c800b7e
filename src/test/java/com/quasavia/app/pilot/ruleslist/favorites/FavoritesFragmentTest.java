/*
 * Signs in, stars the first two of four offers and checks the Favorite rows in Realm, then opens
 * Favorites and unstars one, which removes it from Realm and the list. It then removes rule 14
 * from the server's rules and refreshes: the favourite stays listed but turns inactive, with a
 * removal time at least six days ahead. After that time is set into the past, the next refresh
 * deletes it and the empty text shows. showList must be called after each screen change, because
 * adapter and holder read from mView.
 */
package com.quasavia.app.pilot.ruleslist.favorites;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.MainActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.ruleslist.RulesViewHolder;
import com.quasavia.stubs.cms.CmsServer;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    @Rule
    public CmsRule cms = new CmsRule();

    /**
     * mView holds the current fragment's view; it goes stale when the drawer swaps the fragment.
     */
    private MainActivity mActivity;
    private View mView;

    @Test
    public void starSavesFavoritesListedUntilUncheckedOrGoneFromServer() throws Exception {
        mActivity = TestSupport.signIn();
        showList();
        RulesListAdapter offers = adapter();
        // Four offers must arrive before the first two are starred.
        TestSupport.idleUntil(() -> offers.getItemCount() == 4);
        holder(0).favorite.performClick();
        holder(1).favorite.performClick();
        // This results object is checked again after deletes without a new query, relying on Realm
        // results updating themselves.
        RealmResults<Favorite> favorites = RealmHelper.getInstance(mActivity).where(Favorite.class).findAll();
        assertEquals(2, favorites.size());
        assertEquals(15, favorites.get(0).getCmsRuleId());
        assertEquals("Free coffee with any cake", favorites.get(1).getNotification());
        assertTrue(favorites.get(1).isActive());

        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorites, 0);
        shadowOf(getMainLooper()).idle();
        // The Favorites fragment replaced the offer list's view, so mView is read again.
        showList();
        RulesListAdapter list = adapter();
        assertEquals(2, list.getItemCount());
        assertTrue(holder(0).favorite.isChecked());
        // Unstarring deletes the Favorite row, so both the results and the list shrink to one.
        holder(0).favorite.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, favorites.size());
        assertEquals(1, list.getItemCount());
        assertEquals("Free coffee with any cake", holder(0).title.getText().toString());

        // The rule leaves the server: on the next sync the favourite turns inactive for 7 days
        CmsServer server = cms.server();
        // Holds the data object's lock while the rules array is edited.
        synchronized (server.getData()) {
            ArrayNode rules = (ArrayNode) server.getData().get("rules");
            // Walking backwards keeps the indices not yet visited valid after a removal.
            for (int i = rules.size() - 1; i >= 0; i--) {
                if (rules.get(i).get("rule").asInt() == 14) {
                    rules.remove(i);
                }
            }
        }
        // Calls the refresh listener directly, as a completed pull does, which starts a sync.
        TestSupport.pullToRefresh((SwipeRefreshLayout) mView);
        // The sync marks the favourite of the removed rule inactive.
        TestSupport.idleUntil(() -> !list.getRuleByPosition(0).isActive());
        // An inactive favourite shows no star, so the holder has no favorite view.
        assertNull(holder(0).favorite);
        assertEquals("Free coffee with any cake", holder(0).title.getText().toString());
        Favorite favorite = favorites.get(0);
        assertFalse(favorite.isActive());
        // The removal time must be more than six days ahead, in line with seven days from the
        // sync.
        assertTrue(favorite.getRemovalTime() > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(6));

        // Once that time has passed, the next sync removes it
        Realm realm = RealmHelper.getInstance(mActivity);
        // Realm changes a managed object only inside a write transaction.
        realm.beginTransaction();
        // One millisecond before now, so the removal time has already passed at the next sync.
        favorite.setRemovalTime(System.currentTimeMillis() - 1);
        realm.commitTransaction();
        TestSupport.pullToRefresh((SwipeRefreshLayout) mView);
        TestSupport.idleUntil(() -> list.getItemCount() == 0);
        assertEquals(0, favorites.size());
        // With no favourites left, the list's empty text says there are no favourites yet.
        TextView empty = (TextView) mView.findViewById(R.id.no_offers_yet);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mActivity.getString(R.string.no_favorites_yet), empty.getText().toString());
    }

    private void showList() {
        mView = mActivity.getFragmentManager().findFragmentById(R.id.content_main).getView();
    }

    private RulesListAdapter adapter() {
        return (RulesListAdapter) ((RecyclerView) mView.findViewById(R.id.offer_list)).getAdapter();
    }

    /**
     * Idling first lets pending layout bind the rows; findViewHolderForAdapterPosition returns
     * null for a position that is not laid out.
     */
    private RulesViewHolder holder(int position) {
        shadowOf(getMainLooper()).idle();
        return (RulesViewHolder) ((RecyclerView) mView.findViewById(R.id.offer_list)).findViewHolderForAdapterPosition(position);
    }
}
