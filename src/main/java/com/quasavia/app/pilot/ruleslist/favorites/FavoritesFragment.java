/*
 * Shows the stored Favorite records as the rule list and keeps that list in step with the
 * database. onCreateView wires pull-to-refresh to the base class's loadRulesList, sets the
 * empty-list text, builds a change listener and does a first load. loadFavoritesList queries every
 * Favorite sorted descending on isActive, moves the listener onto the new result, wraps each
 * record in a RuleWrapper and hands the list to the adapter. Changes that arrive while the
 * fragment is not resumed are held as one pending reload, which onResume runs. onDestroyView
 * detaches the listener from the last result.
 */
package com.quasavia.app.pilot.ruleslist.favorites;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.app.pilot.ruleslist.RulesListFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends RulesListFragment {
    private static final String TAG = FavoritesFragment.class.getSimpleName();

    /**
     * The result that currently carries realmChangeListener, kept so the listener can be taken off
     * it before a new query or when the view is destroyed.
     */
    private RealmResults<Favorite> lastFavorites;
    private RealmChangeListener realmChangeListener;
    /**
     * Non-null only while a reload is pending from a change seen when not resumed; however many
     * changes arrive meanwhile, one reload runs.
     */
    private Runnable updateTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRulesList(false);
            }
        });
        mNoOffersText.setText(R.string.no_favorites_yet);

        // Reloads at once when resumed; otherwise records a single pending reload, so a burst of
        // changes while paused costs one query on resume.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                Log.d(TAG, "List.onChange");
                if (isResumed()) {
                    FavoritesFragment.this.loadFavoritesList();
                } else {
                    if (updateTask == null) {
                        updateTask = new Runnable() {
                            @Override
                            public void run() {
                                FavoritesFragment.this.loadFavoritesList();
                            }
                        };
                    }
                }
            }
        };

        loadFavoritesList();
        return result;
    }

    /**
     * A no-op, so rules delivered here do not touch the adapter, whose content comes from
     * loadFavoritesList.
     */
    @Override
    protected void onRulesLoaded(List<Rule> rules) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lastFavorites != null) {
            lastFavorites.removeChangeListener(realmChangeListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the pending reload, then clears it so the next pause starts with nothing queued.
        if (updateTask != null) {
            updateTask.run();
            updateTask = null;
        }
    }

    private void loadFavoritesList() {
        Log.d(TAG, "loadFavoritesList: ");
        Activity activity = getActivity();
        // Without an activity nothing is queried and the listener stays on the previous result.
        if (activity != null) {
            Realm realm = RealmHelper.getInstance(activity);
            // Taking the listener off the old result first keeps exactly one result listening, so
            // one change does not trigger several reloads.
            if (lastFavorites != null) {
                lastFavorites.removeChangeListener(realmChangeListener);
            }
            lastFavorites = realm.where(Favorite.class).findAllSorted("isActive", Sort.DESCENDING);
            lastFavorites.addChangeListener(realmChangeListener);

            // Presized to the result count; each Favorite is wrapped in query order.
            List<Rule> rules = new ArrayList<>(lastFavorites.size());
            for (Favorite favorite : lastFavorites) {
                rules.add(new RuleWrapper(favorite));
            }
            mRulesListAdapter.updateRules(rules);
            // Progress is hidden even when the result is empty.
            showProgress(false);
        }
    }
}
