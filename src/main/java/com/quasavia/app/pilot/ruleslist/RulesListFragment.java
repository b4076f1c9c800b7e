/*
 * Hosts a pull-to-refresh list of rules, fetches them through the CMS client, and keeps stored
 * favorites and notifications in step with the server's rule set. loadRulesList is the single
 * fetch path. It creates the client lazily through checkApplicationCmsClient, blocks overlapping
 * requests with isLoading, and wraps the response's application rules for the adapter. It then
 * runs both synchronize methods, deletes the records they queued, and hands the list to the
 * subclass through onRulesLoaded. Tapping a row opens details for that rule, and returning with a
 * favorite change rebinds the list. The views built in onCreateView must exist before
 * loadRulesList runs, since showProgress dereferences them.
 */
package com.quasavia.app.pilot.ruleslist;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quasavia.app.pilot.ContentActivity;
import com.quasavia.app.pilot.DetailsActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.Utils;
import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.ApplicationCmsClient;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Contents;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses decide when to call loadRulesList and what to do with the result in onRulesLoaded,
 * and can supply a different adapter through obtainAdapter.
 */
public abstract class RulesListFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String LOG_TAG = RulesListFragment.class.getSimpleName();

    /**
     * Request code for the details screen; onActivityResult acts only on results tagged with it.
     */
    public static final int NEED_UPDATE_CODE = 1;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mOfferList;
    protected RulesListAdapter mRulesListAdapter;
    private LinearLayoutManager mLayoutManager;

    private View mProgressBar;
    protected TextView mNoOffersText;
    private FloatingActionButton mUpButton;

    protected ApplicationCmsClient mApplicationCmsClient;
    /**
     * True while a getContents request is in flight. It is set before the call and cleared in both
     * callbacks, so a second loadRulesList in between returns without doing anything.
     */
    private boolean isLoading;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the SwipeRefreshLayout itself, and every other view is found inside
        // it. A pull calls onSwipeRefreshLayout, which by default reloads with needUpdateState
        // true.
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.f_offer_list, container, false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                onSwipeRefreshLayout();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        mOfferList = (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.offer_list);
        // obtainAdapter gets this fragment as the click listener, so row taps end in onItemClick
        // and then openContent.
        mRulesListAdapter = obtainAdapter(this);
        mOfferList.setAdapter(mRulesListAdapter);
        mLayoutManager = new LinearLayoutManager(inflater.getContext());
        mOfferList.setLayoutManager(mLayoutManager);
        mOfferList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The up button appears once the first visible row is 1 or more and hides at row
                // 0. RecyclerView.NO_POSITION (-1), reported when no row is visible, changes
                // nothing.
                int pos = mLayoutManager.findFirstVisibleItemPosition();
                if (pos >= 1) {
                    RulesListFragment.this.showUpButton();
                } else if (pos == 0) {
                    RulesListFragment.this.hideUpButton();
                }
            }
        });
        mProgressBar = mSwipeRefreshLayout.findViewById(R.id.progress_bar);

        mNoOffersText = (TextView) mSwipeRefreshLayout.findViewById(R.id.no_offers_yet);

        mUpButton = (FloatingActionButton) mSwipeRefreshLayout.findViewById(R.id.up_button);
        // Starts hidden; only scrolling past the first row reveals it.
        mUpButton.hide();
        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOfferList.smoothScrollToPosition(0);
            }
        });

        return mSwipeRefreshLayout;
    }

    /**
     * Must return non-null, since onCreateView sets the result straight on the RecyclerView and
     * showProgress reads its item count.
     */
    protected RulesListAdapter obtainAdapter(AdapterView.OnItemClickListener clickListener) {
        return new RulesListAdapter(clickListener);
    }

    /**
     * Called after each response whose application rule list is non-null, whether or not
     * needUpdateState was set, and after the Realm sync has finished.
     */
    protected abstract void onRulesLoaded(List<Rule> rules);

    /**
     * Both helpers check isShown first, so a scroll event calls hide or show only when the state
     * actually changes.
     */
    private void hideUpButton() {
        if (mUpButton.isShown()) {
            mUpButton.hide();
        }
    }

    private void showUpButton() {
        if (!mUpButton.isShown()) {
            mUpButton.show();
        }
    }

    private void openContent(int clickedItemIndex) {
        // launch details activity for the clicked rule
        Log.d(LOG_TAG, "openContent = " + clickedItemIndex);
        // An out-of-range index yields a null rule, which is wrapped as it is.
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        RuleWrapper ruleWrapper = new RuleWrapper(mRulesListAdapter.getRuleByPosition(clickedItemIndex));
        intent.putExtra(ContentActivity.CONTENT, ruleWrapper);
        intent.putExtra(ContentActivity.FROM_OFFER_LIST, true);
        startActivityForResult(intent, NEED_UPDATE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A changed favourite triggers a full rebind. Each bind re-reads the row's favourite state
        // from Realm.
        if (requestCode == NEED_UPDATE_CODE) {
            if (resultCode == ContentActivity.FAVORITE_WAS_CHANGED) {
                mRulesListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With needUpdateState true, the new list goes into the adapter and delivery of its rules is
     * reported. With false, only storage is synced and onRulesLoaded is called. Returns at once
     * when no client can be had or a load is already running.
     */
    protected void loadRulesList(boolean needUpdateState) {
        // Captured once and reused inside the callback; the Realm sync below runs only when it is
        // non-null.
        final Context context = getActivity();
        if (checkApplicationCmsClient(context)) {
            if (isLoading) {
                return;
            }
            isLoading = true;

            showProgress(true);
            Log.v(LOG_TAG, "loadRulesList, ");

            mApplicationCmsClient.getContents(new Callback<Contents>() {
                @Override
                public void onResponse(Call<Contents> call, Response<Contents> response) {
                    Log.v(LOG_TAG, "onResponse, " + response.message());

                    Contents contents = response.body();
                    // A response without a body, as Retrofit gives for a non-2xx status, skips
                    // everything except clearing the loading state.
                    if (contents != null) {
                        List<CMSRule> applicationRules = contents.getApplicationRules();

                        if (applicationRules != null) {
                            // Order is kept, so adapter position i corresponds to applicationRules
                            // index i.
                            List<Rule> rulesList = new ArrayList<>(applicationRules.size());
                            for (int i = 0, cnt = applicationRules.size(); i < cnt; i++) {
                                rulesList.add(new RuleWrapper(applicationRules.get(i)));
                            }

                            if (context != null) {
                                Realm realm = RealmHelper.getInstance(context);
                                // Stored records are matched against getRules(), not against the
                                // applicationRules used for the list.
                                List<CMSRule> rules = contents.getRules();
                                // Both sync passes only collect expired records; these are deleted
                                // afterwards in one transaction, so nothing is removed from the
                                // results while their index loops run.
                                List<RealmObject> needRemove = new ArrayList<>();
                                synchronizeFavorites(realm, rules, needRemove);
                                synchronizeNotifications(realm, rules, needRemove);
                                realm.beginTransaction();
                                for (int i = 0; i < needRemove.size(); i++) {
                                    needRemove.get(i).removeFromRealm();
                                }
                                realm.commitTransaction();
                            }
                            if (needUpdateState) {
                                mRulesListAdapter.updateRules(rulesList);

                                // send delivery notification
                                if (!applicationRules.isEmpty() && mApplicationCmsClient != null) {
                                    // Collects each application rule's id for the delivery report;
                                    // for example, rules with ids 5 and 9 give {5, 9}. Both
                                    // callbacks are empty, so the report's outcome is ignored.
                                    int[] rulesId = new int[applicationRules.size()];
                                    for (int i = 0, cnt = rulesId.length; i < cnt; i++) {
                                        rulesId[i] = applicationRules.get(i).getRule();
                                    }
                                    mApplicationCmsClient.sendDeliveryFromOfferList(rulesId, new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        }
                                    });
                                }
                            }
                            onRulesLoaded(rulesList);
                        }
                    }
                    // Reached on every response path, including a null body or a null rule list.
                    isLoading = false;
                    showProgress(false);
                }

                @Override
                public void onFailure(Call<Contents> call, Throwable t) {
                    Log.v(LOG_TAG, "onFailure, " + t.getMessage());
                    // Only a ConnectException shows an alert, and only while the fragment is
                    // attached (getString needs its activity). Other failures end loading without
                    // a message.
                    if (t instanceof ConnectException && isAdded()) {
                        Utils.showAlertDialog(getActivity(), getString(R.string.error_no_connecting));
                    }
                    isLoading = false;
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Creates the client lazily once the SDK is initialized. Returns false only when there is no
     * client and the SDK is not initialized. In that case it stops the refresh spinner, and shows
     * an alert when there is no network. In every other case it returns true.
     */
    protected boolean checkApplicationCmsClient(Context context) {
        if (mApplicationCmsClient == null) {
            if (QuasaviaSDK.isInitialized()) {
                mApplicationCmsClient = CmsClientFactory.createApplicationCmsClient(context);
            } else {
                if (!Utils.isNetworkConnected(context)) {
                    Utils.showAlertDialog(context, getString(R.string.error_no_connecting));
                }
                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * When starting, the progress bar and the empty-list text are shown only if the adapter has no
     * rows, so a refresh keeps existing rows visible. When stopping, the swipe spinner always
     * ends, the bar hides, and the text shows exactly when the list is empty.
     */
    protected void showProgress(boolean isShow) {
        if (isShow) {
            if (mRulesListAdapter.getItemCount() == 0) {
                mProgressBar.setVisibility(View.VISIBLE);

                mNoOffersText.setVisibility(View.VISIBLE);
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.setVisibility(View.GONE);

            if (mRulesListAdapter.getItemCount() > 0) {
                mNoOffersText.setVisibility(View.GONE);
            } else {
                mNoOffersText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the adapter position from RulesListAdapter's row clicks; the other arguments are
     * null or 0 there and are not used here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openContent(position);
    }

    /**
     * Overridable; by default a pull reloads and replaces the list.
     */
    protected void onSwipeRefreshLayout() {
        loadRulesList(true);
    }

    /**
     * Copies the fields of the matching server rule into each stored favorite and marks it active.
     * Matching is cmsRuleId against getRule, and if several rules match, the last one wins. An
     * unmatched favorite is marked inactive and enters a grace period: the first pass stamps
     * expiredTime and sets removalTime a week ahead, and later passes queue it in needRemove once
     * that time is reached. Runs its own transaction, so the caller must not have one open on this
     * Realm.
     */
    public void synchronizeFavorites(Realm realm, List<CMSRule> rules, List<RealmObject> needRemove) {
        RealmResults<Favorite> favorites = realm.where(Favorite.class).findAll();
        Calendar calendar = Calendar.getInstance();
        realm.beginTransaction();
        for (int i = 0, cnt = favorites.size(); i < cnt; i++) {
            Favorite favorite = favorites.get(i);
            boolean active = false;
            for (int k = 0, size = rules.size(); k < size; k++) {
                CMSRule cmsRule = rules.get(k);
                if (favorite.getCmsRuleId() == cmsRule.getRule()) {
                    active = true;
                    favorite.setNotification(cmsRule.getNotification());
                    favorite.setUrl(cmsRule.getUrl());
                    favorite.setRuleType(cmsRule.getType());
                    favorite.setBarcode(cmsRule.getBarcode());
                    favorite.setSticker(cmsRule.getSticker());
                    favorite.setPrice(cmsRule.getPrice());
                    favorite.setNotificationLong(cmsRule.getNotificationLong());
                    favorite.setItemNumber(cmsRule.getItemNumber());
                }
            }
            favorite.setActive(active);
            if (!active) {
                long currTime = System.currentTimeMillis();
                long removalTime = favorite.getRemovalTime();
                // A removalTime of 0 means no grace period has started; a positive value means one
                // is running.
                if (removalTime > 0) {
                    if (currTime >= removalTime) {
                        needRemove.add(favorite);
                    }
                } else {
                    favorite.setExpiredTime(currTime);

                    calendar.setTimeInMillis(currTime);
                    Log.d(LOG_TAG, "expired calendar: " + calendar);

                    // add 7 days
                    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                    // Calendar is lenient by default, so going past the year's end rolls over: day
                    // 362 of a 365-day year plus 7 becomes day 4 of the next year. Adding days
                    // keeps the local wall-clock time, so across a daylight-saving change the span
                    // is not exactly 7 × 24 hours.
                    calendar.set(Calendar.DAY_OF_YEAR, dayOfYear + 7);
                    Log.d(LOG_TAG, "removal calendar: " + calendar);
                    favorite.setRemovalTime(calendar.getTimeInMillis());
                }
            } else {
                // Resetting both times means a later loss of the rule starts a fresh seven-day
                // period.
                favorite.setExpiredTime(0);
                favorite.setRemovalTime(0);
            }
        }
        realm.commitTransaction();
    }

    /**
     * Refreshes stored notifications from matching server rules and sets their active flag the
     * same way synchronizeFavorites does, but never starts a removal period itself. A notification
     * is queued for deletion only when its removalTime is already positive and has passed, whether
     * or not it matched.
     */
    private void synchronizeNotifications(Realm realm, List<CMSRule> rules, List<RealmObject> needRemove) {
        RealmResults<Notifications> notifications = realm.where(Notifications.class).findAll();
        realm.beginTransaction();
        for (int i = 0, cnt = notifications.size(); i < cnt; i++) {
            Notifications notification = notifications.get(i);
            boolean active = false;
            for (int k = 0, size = rules.size(); k < size; k++) {
                CMSRule cmsRule = rules.get(k);
                if (notification.getCmsRuleId() == cmsRule.getRule()) {
                    active = true;
                    notification.setUrl(cmsRule.getUrl());
                    notification.setNotification(cmsRule.getNotification());
                    notification.setBarcode(cmsRule.getBarcode());
                    notification.setSticker(cmsRule.getSticker());
                    notification.setPrice(cmsRule.getPrice());
                    notification.setNotificationLong(cmsRule.getNotificationLong());
                    notification.setItemNumber(cmsRule.getItemNumber());
                }
            }
            notification.setActive(active);
            long currTime = System.currentTimeMillis();
            long removalTime = notification.getRemovalTime();
            if (removalTime > 0) {
                if (currTime >= removalTime) {
                    needRemove.add(notification);
                }
            }
        }
        realm.commitTransaction();
    }
}
