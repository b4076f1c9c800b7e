/*
 * Lists Notifications records from the database in one of two modes, chosen by a boolean argument
 * that create stores: all notifications, newest added first, or only those with openedTime above
 * zero, most recently opened first. onCreateView reads the mode, enables pull-to-refresh only for
 * the full list, installs a change listener and loads once. loadNotificationsList runs the query,
 * moves the listener onto the new result and feeds wrapped rows to a NotificationsAdapter. Changes
 * seen while not resumed become one reload on resume; the opened-only mode also reloads on every
 * resume and whenever its page becomes the visible one, and both modes reload after a details
 * screen returns.
 */
package com.quasavia.app.pilot.ruleslist.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quasavia.app.pilot.ContentActivity;
import com.quasavia.app.pilot.DetailsActivity;
import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.app.pilot.ruleslist.RulesListFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends RulesListFragment {
    private static final String TAG = NotificationsFragment.class.getSimpleName();
    /**
     * Bundle key for the mode flag: create writes it and onCreateView reads it.
     */
    public static final String SHOW_ONLY_OPENED = "c6b9d459";

    private RealmResults<Notifications> lastNotifications;
    /**
     * Stays false, meaning the full list, until onCreateView reads the arguments.
     */
    private boolean isShowOnlyOpened;
    private RealmChangeListener realmChangeListener;
    private Runnable updateTask;

    /**
     * The flag goes in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static NotificationsFragment create(boolean showOnlyOpened) {
        NotificationsFragment result = new NotificationsFragment();

        Bundle args = new Bundle();
        args.putBoolean(SHOW_ONLY_OPENED, showOnlyOpened);
        result.setArguments(args);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the fragment shows the full list.
        if (arguments != null) {
            isShowOnlyOpened = arguments.getBoolean(SHOW_ONLY_OPENED, false);
        }

        // The opened-only list gets no refresh gesture at all.
        if (isShowOnlyOpened) {
            mSwipeRefreshLayout.setEnabled(false);
        } else {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadRulesList(false);
                }
            });
        }

        // Same deferral as in FavoritesFragment: reload now if resumed, else keep a single pending
        // reload.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                Log.d(TAG, "NotificationsList.onChange");
                if (isResumed()) {
                    NotificationsFragment.this.loadNotificationsList();
                } else {
                    if (updateTask == null) {
                        updateTask = new Runnable() {
                            @Override
                            public void run() {
                                NotificationsFragment.this.loadNotificationsList();
                            }
                        };
                    }
                }
            }
        };

        loadNotificationsList();
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateTask != null) {
            // Cleared after running, as in FavoritesFragment, so the next pause starts with none.
            updateTask.run();
            updateTask = null;
        } else if (isShowOnlyOpened) {
            loadNotificationsList();
        }
    }

    /**
     * The pager's adapter marks its current page menu-visible, so this reloads the opened list
     * when its tab comes into view; a call before onCreateView has read the flag does nothing.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && isShowOnlyOpened) {
            loadNotificationsList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lastNotifications != null) {
            // Removes every listener on the last result, not only realmChangeListener.
            lastNotifications.removeChangeListeners();
        }
    }

    @Override
    protected RulesListAdapter obtainAdapter(AdapterView.OnItemClickListener listener) {
        return new NotificationsAdapter(listener);
    }

    @Override
    protected void onRulesLoaded(List<Rule> rules) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openContent(position);
    }

    private void openContent(int position) {
        Log.d(LOG_TAG, "openContent = " + position);
        Intent startIntent = new Intent(getActivity(), DetailsActivity.class);
        // The clicked rule is wrapped again so it can travel as the CONTENT extra.
        startIntent.putExtra(ContentActivity.CONTENT, new RuleWrapper(mRulesListAdapter.getRuleByPosition(position)));
        // The list reloads whatever result code comes back, since opening may have changed
        // openedTime.
        startActivityForResult(startIntent, NEED_UPDATE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers a reload; other request codes only reach the base class.
        if (requestCode == NEED_UPDATE_CODE) {
            loadNotificationsList();
        }
    }

    private void loadNotificationsList() {
        Activity activity = getActivity();
        if (activity != null) {
            Realm realm = RealmHelper.getInstance(activity);
            if (lastNotifications != null) {
                lastNotifications.removeChangeListener(realmChangeListener);
            }
            // greaterThan 0 drops never-opened rows; for example rows opened at 200 and 100 appear
            // in that order, and one at 0 is left out.
            if (isShowOnlyOpened) {
                lastNotifications = realm.where(Notifications.class).greaterThan("openedTime", 0).findAllSorted("openedTime", Sort.DESCENDING);
            } else {
                // Full mode sorts on addedTime, so the newest notification comes first.
                lastNotifications = realm.where(Notifications.class).findAllSorted("addedTime", Sort.DESCENDING);
            }
            lastNotifications.addChangeListener(realmChangeListener);

            // Each record is wrapped in query order before the adapter's list is replaced.
            List<Rule> rules = new ArrayList<>(lastNotifications.size());
            for (Notifications notification : lastNotifications) {
                rules.add(new RuleWrapper(notification));
            }
            mRulesListAdapter.updateRules(rules);
            showProgress(false);
        }
    }
}
