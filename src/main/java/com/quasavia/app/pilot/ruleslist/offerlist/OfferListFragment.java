/*
 * Shows the offer list with a sort-by row (latest or nearest first) and a multi-choice category
 * filter, both in a collapsible panel toggled from the menu. Rules and categories load separately,
 * and either may arrive first. Both paths end in sortCategories, which filters lastLoadedRules by
 * currentCategories and pushes the result to the adapter. In nearest-first mode, startSorting
 * binds a ScanServiceManager and ranges one region per rule. Each ranging callback stores the
 * nearest beacon distance on the matching rule, then re-sorts, throttled to one list refresh per
 * UPDATE_PERIOD. onPause unbinds the scanner and onResume restarts it.
 */
package com.quasavia.app.pilot.ruleslist.offerlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.Utils;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.app.pilot.ruleslist.RulesListFragment;
import com.quasavia.app.pilot.search.SearchActivity;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Category;
import com.quasavia.wibeat.sdk.monitoring.ScanServiceManager;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.listeners.RangingListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanServiceConsumer;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferListFragment extends RulesListFragment {

    private static final String TAG = OfferListFragment.class.getSimpleName();
    /**
     * Index into sortNames: 0 is latest first, 1 is nearest first, which turns on beacon ranging.
     */
    private static final int SCAN_SORT_TYPE = 1;
    /**
     * Used both as the ranging scan period in milliseconds and as the minimum gap between list
     * refreshes triggered by distance updates.
     */
    private static final int UPDATE_PERIOD = 5000;
    /**
     * Id of the synthetic catch-all category that matches rules with no categories; it is not
     * expected among server ids.
     */
    private static final int OTHER_CATEGORY = -555;
    private static final String OTHER_CATEGORY_NAME = "Other";
    /**
     * Static, so it outlives this fragment; a recreated fragment uses it to decide whether to show
     * the category row at once.
     */
    public static List<Category> lastLoadedCategories;
    private List<Rule> lastLoadedRules;
    /**
     * Categories currently selected in the filter; null until the first categories response, which
     * means "show all".
     */
    private List<Category> currentCategories;
    /**
     * Pending edits from the open category dialog; applied on OK and discarded on Cancel.
     */
    private List<Category> changedCategories;
    private View filters;
    private View categories;
    private ViewGroup ruleLayout;
    private TextView sortName;
    private TextView categoryName;
    private boolean isFilterOpened;
    private String[] sortNames;
    private int currentSortType;
    /**
     * Regions currently registered for ranging, kept so they can be removed before a new set is
     * added.
     */
    private Collection<Region> regions;
    /**
     * Earliest time in milliseconds at which sort() may refresh the adapter again.
     */
    private long updatedTime;
    private ScanServiceManager scanServiceManager;
    /**
     * Set when onPause unbinds an active scan, so onResume restarts ranging; stopScan clears it.
     */
    private boolean needRestoreScan;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        sortNames = new String[]{getString(R.string.latest_first), getString(R.string.nearest_first)};
        View ruleMainLayout = result.findViewById(R.id.rule_touch_layout);
        // Any touch on the list area closes an open filter panel; returning false leaves the event
        // unconsumed, so normal list handling still runs.
        ruleMainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isFilterOpened) {
                    closeFilters();
                }
                return false;
            }
        });
        ruleLayout = (ViewGroup) result.findViewById(R.id.rule_layout);
        filters = inflater.inflate(R.layout.v_filter, ruleLayout, false);
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Single-choice dialog preselects the current sort type; the chosen index goes
                // straight to applySortType.
                builder.setSingleChoiceItems(sortNames, currentSortType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applySortType(which);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });
        ((TextView) filters.findViewById(R.id.filter_type)).setText(R.string.sort_by);
        sortName = (TextView) filters.findViewById(R.id.filter_name);
        sortName.setText(sortNames[currentSortType]);
        ruleLayout.addView(filters);

        // Second row of the panel; the same layout as the sort row, reused for categories.
        categories = inflater.inflate(R.layout.v_filter, ruleLayout, false);
        categories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A recreated fragment shows the static list's row before its own selection
                // arrives with its first categories response.
                if (lastLoadedCategories == null || currentCategories == null) {
                    Utils.showAlertDialog(getActivity(), R.string.categories_not_loaded);
                    return;
                }
                // Dialog items follow lastLoadedCategories order, so the index "which" in the
                // listener maps straight back to that list.
                String[] categoriesNames = new String[lastLoadedCategories.size()];
                for (int i = 0, n = categoriesNames.length; i < n; i++) {
                    categoriesNames[i] = lastLoadedCategories.get(i).getName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                boolean[] checked = new boolean[lastLoadedCategories.size()];
                for (int i = 0, n = lastLoadedCategories.size(); i < n; i++) {
                    checked[i] = currentCategories.contains(lastLoadedCategories.get(i));
                }
                builder.setMultiChoiceItems(categoriesNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Copies the selection lazily on the first toggle, so edits stay off
                        // currentCategories until OK is pressed.
                        if (changedCategories == null) {
                            changedCategories = new ArrayList<>(currentCategories);
                        }
                        if (lastLoadedCategories == null || changedCategories == null
                                || which < 0 || which >= lastLoadedCategories.size()) {
                            return;
                        }
                        if (isChecked) {
                            changedCategories.add(lastLoadedCategories.get(which));
                        } else {
                            changedCategories.remove(lastLoadedCategories.get(which));
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changedCategories = null;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applySortCategories();
                    }
                }).setCancelable(false).show();
            }
        });
        ((TextView) categories.findViewById(R.id.filter_type)).setText(R.string.categories);
        categoryName = (TextView) categories.findViewById(R.id.filter_name);
        categoryName.setText(R.string.show_all);
        // Only shown when categories are already known; otherwise loadCategories adds the row
        // after its first response.
        if ((lastLoadedCategories != null) && (lastLoadedCategories.size() > 0)) {
            ruleLayout.addView(categories);
        }
        ruleLayout.setVisibility(View.GONE);

        setHasOptionsMenu(true);

        return result;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both requests start together; whichever answers last applies the filter with the data
        // the other has stored.
        loadCategories();
        loadRulesList(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.m_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.filter:
                openFilters();
                break;

            case R.id.search:
                final Activity activity = getActivity();
                // Search gets the full loaded list, not the filtered one; each rule must be a
                // RuleWrapper to go into the parcelable list.
                if (lastLoadedRules == null || lastLoadedRules.size() <= 0) {
                    Utils.showAlertDialog(activity, R.string.list_is_empty);
                    break;
                }
                Intent intent = new Intent(activity, SearchActivity.class);
                Bundle bundle = new Bundle();
                ArrayList<RuleWrapper> rulesForSearch = new ArrayList<>(lastLoadedRules.size());
                for (Rule r : lastLoadedRules) {
                    rulesForSearch.add((RuleWrapper) r);
                }
                bundle.putParcelableArrayList(SearchActivity.RULES, rulesForSearch);
                intent.putExtra(SearchActivity.SEARCH_BUNDLE, bundle);
                startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onRulesLoaded(List<Rule> rules) {
        // Stores the unfiltered list; filtering and ordering happen in sortCategories, and
        // distances in startSorting.
        lastLoadedRules = rules;
        if (currentSortType == SCAN_SORT_TYPE) {
            startSorting(rules);
        }
        sortCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRestoreScan) {
            if (lastLoadedRules != null) {
                startSorting(lastLoadedRules);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanServiceManager != null) {
            if (scanServiceManager.isBound()) {
                needRestoreScan = true;
                scanServiceManager.unbind();
                scanServiceManager = null;
            }
        }
    }

    @Override
    protected void onSwipeRefreshLayout() {
        // Categories are reloaded alongside the rules, so the filter picks up categories added or
        // removed on the server.
        loadCategories();
        super.onSwipeRefreshLayout();
    }

    private void loadCategories() {
        if (checkApplicationCmsClient(getActivity())) {
            mApplicationCmsClient.getCategories(new Callback<List<Category>>() {
                @Override
                public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                    // Failed responses and onFailure leave all category state as it was.
                    if (response.isSuccessful()) {
                        List<Category> list = response.body();
                        boolean needApplyCategoryFilter = false;
                        // Merging runs only when there was an earlier list and a selection, so the
                        // user's choices survive a refresh. For example, old ids {1,2}, selection
                        // {1, Other}, new ids {1,3}: 3 is new and gets selected, and 1 is kept. A
                        // selected category missing from the new list is dropped, by the list's
                        // contains check; Other is always kept.
                        if (lastLoadedCategories != null && lastLoadedCategories.size() > 0
                                && currentCategories != null && list != null) {
                            for (Category c : list) {
                                // if category list contains new category then include this category to the filter.
                                if ((!categoriesContains(lastLoadedCategories, c.getID()))) {
                                    currentCategories.add(c);
                                    needApplyCategoryFilter = true;
                                }
                            }
                            // remove the disabled categories from the filter.
                            for (Iterator<Category> it = currentCategories.iterator(); it.hasNext(); ) {
                                Category c = it.next();
                                if (!list.contains(c)) {
                                    if (c.getID() != OTHER_CATEGORY) {
                                        it.remove();
                                        needApplyCategoryFilter = true;
                                    }
                                }
                            }
                        }
                        // The response list itself becomes the stored list and gets the Other
                        // entry appended, so the dialog always offers it.
                        lastLoadedCategories = list == null ? new ArrayList<Category>() : list;
                        if (!categoriesContains(lastLoadedCategories, OTHER_CATEGORY)) {
                            lastLoadedCategories.add(new OtherCategory());
                        }
                        if (currentCategories == null) {
                            // The first successful load selects every category, including Other,
                            // which matches the "show all" label.
                            currentCategories = new ArrayList<>(lastLoadedCategories);
                            // Rules that came first were filtered by no categories at all.
                            needApplyCategoryFilter = lastLoadedRules != null;
                        }
                        // The sort row is always the first child, so fewer than two children means
                        // the category row has not been added yet.
                        if ((ruleLayout != null) && (ruleLayout.getChildCount() < 2)) {
                            ruleLayout.addView(categories);
                        }
                        if (needApplyCategoryFilter) {
                            applySortCategories();
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<Category>> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Commits pending dialog edits, rebuilds the category row label, then refilters. This needs
     * lastLoadedCategories and currentCategories to be non-null, which the dialog guard and
     * loadCategories ensure before calling it.
     */
    private void applySortCategories() {
        if (changedCategories != null) {
            currentCategories = changedCategories;
            changedCategories = null;
        }
        // Names are joined in the order of the loaded list, not the selection order. For example,
        // selecting Food and Other gives "Food, Other, ", and the trailing two characters are cut
        // below.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < lastLoadedCategories.size(); i++) {
            Category c = lastLoadedCategories.get(i);
            if (currentCategories.contains(c)) {
                stringBuilder.append(c.getName());
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }
            }
        }
        if (stringBuilder.length() > 1) {
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }
        // If the selection is as large as the full list, the label reads "show all" instead of the
        // joined names.
        if (lastLoadedCategories.size() == currentCategories.size()) {
            categoryName.setText(R.string.show_all);
        } else {
            categoryName.setText(stringBuilder.toString());
        }
        sortCategories();
    }

    private void sortCategories() {
        // Rules that have not loaded yet are filtered when they arrive (onRulesLoaded).
        if (lastLoadedRules == null) {
            return;
        }
        // A set, so a rule that matches several selected categories is added only once. Linked, so
        // the rules keep their order (nearest first).
        Set<Rule> rules = new LinkedHashSet<>();
        // A rule with category ids passes if any id is selected. A rule with none passes only when
        // Other is selected. For example, with selection {5, Other}, a rule with [2,5] and a rule
        // with [] both pass, while a rule with [2] does not.
        for (Rule rule : lastLoadedRules) {
            int[] ruleCategories = ((RuleWrapper) rule).getRule().getCategories();
            if (currentCategories == null) {
                // No categories have loaded (yet): "show all", as the row says.
                rules.add(rule);
            } else if (ruleCategories != null && ruleCategories.length > 0) {
                for (int n = ruleCategories.length, i = 0; i < n; i++) {
                    if (categoriesContains(currentCategories, ruleCategories[i])) {
                        rules.add(rule);
                    }
                }
            } else if (categoriesContains(currentCategories, OTHER_CATEGORY)) {
                rules.add(rule);
            }
        }
        // An empty result shows the "no offers in this category" text; otherwise the text is reset
        // and hidden.
        if (rules.isEmpty()) {
            mNoOffersText.setText(R.string.no_offers_in_category);
            mNoOffersText.setVisibility(View.VISIBLE);
        } else {
            mNoOffersText.setText(R.string.no_offers_yet);
            mNoOffersText.setVisibility(View.GONE);
        }

        // latest first, unless sorting by distance
        ArrayList<Rule> cmsRules = new ArrayList<>(rules);
        // In nearest-first mode the rules keep the distance order sort() gave lastLoadedRules.
        // Otherwise they are ordered by descending CMS rule id; for example, ids 3 and 7 give 7
        // first.
        if (currentSortType != SCAN_SORT_TYPE) {
            Collections.sort(cmsRules, new Comparator<Rule>() {
                @Override
                public int compare(Rule rule1, Rule rule2) {
                    // descending by rule id
                    return rule2.getCmsRuleId() - rule1.getCmsRuleId();
                }
            });
        }
        mRulesListAdapter.updateRules(cmsRules);
    }

    /**
     * Matches by getID only, so it works for OtherCategory and for server categories alike.
     */
    private boolean categoriesContains(List<Category> categories, int categoryId) {
        if ((categories != null) && (categories.size() > 0)) {
            for (int n = categories.size(), i = 0; i < n; i++) {
                if (categories.get(i).getID() == categoryId) {
                    return true;
                }
            }
        }
        return false;
    }

    private void applySortType(int type) {
        currentSortType = type;
        sortName.setText(sortNames[currentSortType]);
        // Switching to nearest-first starts ranging; any other type unbinds the scanner, and the
        // next refresh goes back to id order.
        if (currentSortType == SCAN_SORT_TYPE) {
            // Rules that have not loaded yet are ranged when they arrive (onRulesLoaded).
            if (lastLoadedRules != null) {
                startSorting(lastLoadedRules);
            }
        } else {
            stopScan();
        }
    }

    private void openFilters() {
        if (isFilterOpened) {
            closeFilters();
        } else {
            ruleLayout.setVisibility(View.VISIBLE);
            isFilterOpened = true;
        }
    }

    private void closeFilters() {
        isFilterOpened = false;
        ruleLayout.setVisibility(View.GONE);
    }

    /**
     * Creates and binds the scanner only once, then swaps the ranged regions for those of the
     * given rules. This is called on every rules reload in nearest-first mode, so old regions are
     * removed first to avoid ranging stale rules.
     */
    private void startSorting(List<Rule> rules) {
        Log.d(TAG, "startSorting: scanner = " + scanServiceManager);
        if (scanServiceManager == null) {
            // The consumer binds through the fragment's activity, so this must only run while the
            // fragment is attached.
            scanServiceManager = new ScanServiceManager(getActivity(), new ScanServiceConsumer() {
                @Override
                public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
                    return getActivity().bindService(intent, serviceConnection, flags);
                }

                @Override
                public void unbindService(ServiceConnection serviceConnection) {
                    getActivity().unbindService(serviceConnection);
                }

                @Override
                public void onBind() {
                }

                @Override
                public void onUnbind() {
                }

                @Override
                public void onError(ScanError scanError) {
                }
            });
            // Scans for UPDATE_PERIOD milliseconds with a zero pause between periods.
            scanServiceManager.setForegroundScanPeriod(UPDATE_PERIOD, 0);
            scanServiceManager.setRangingListener(new RangingListener() {
                @Override
                public void onBeaconsInRegion(Region region, List<BaseFrame> list) {
                    Log.d(TAG, "onBeaconsInRegion: " + region.getRegionId());
                    // The nearest beacon in the region stands for the whole rule; for example,
                    // frames at 4.2 and 1.8 give the rule a distance of 1.8.
                    if (list.size() > 0) {
                        float minDistance = Float.MAX_VALUE;
                        for (BaseFrame f : list) {
                            if (f.getDistance() < minDistance) {
                                minDistance = f.getDistance();
                            }
                        }
                        if (lastLoadedRules == null) {
                            return;
                        }
                        boolean needSort = false;
                        for (int n = lastLoadedRules.size(), i = 0; i < n; i++) {
                            Rule cmsRule = lastLoadedRules.get(i);
                            // Regions are matched to rules by comparing the region id with the
                            // rule's CMS id; only the first matching rule is updated.
                            if (region.getRegionId() == cmsRule.getCmsRuleId()) {
                                ((RuleWrapper) cmsRule).setDistance(minDistance);
                                needSort = true;
                                break;
                            }
                        }
                        if (needSort) {
                            Log.d(TAG, "onBeaconsInRegion, set new distance = " + minDistance);
                            sort();
                        }
                    }
                }
            });
            scanServiceManager.bind();
        }
        if (regions != null) {
            scanServiceManager.removeRangingRegion(regions);
            regions = null;
        }
        regions = getRegions(rules);
        scanServiceManager.addRangingRegion(regions);
    }

    private void stopScan() {
        Log.d(TAG, "stopScan: scanner = " + scanServiceManager);
        if (scanServiceManager != null) {
            if (scanServiceManager.isBound()) {
                // Unlike onPause, this clears needRestoreScan, so a resume after leaving
                // nearest-first mode does not restart ranging.
                needRestoreScan = false;
                scanServiceManager.unbind();
                scanServiceManager = null;
            }
        }
    }

    private void sort() {
        Log.d(TAG, "sort");
        final List<Rule> rules = lastLoadedRules;
        // Sorts lastLoadedRules in place by ascending distance; any pair that is not two
        // RuleWrappers compares as equal.
        Collections.sort(rules, new Comparator<Rule>() {
            @Override
            public int compare(Rule o1, Rule o2) {
                if (o1 instanceof RuleWrapper && o2 instanceof RuleWrapper) {
                    return Float.compare(((RuleWrapper) o1).getDistance(), ((RuleWrapper) o2).getDistance());
                }
                return 0;
            }
        });
        lastLoadedRules = rules;
        // Every ranging callback re-sorts, but the adapter is refreshed at most once per
        // UPDATE_PERIOD to limit list churn.
        if (System.currentTimeMillis() > updatedTime) {
            sortCategories();
            updatedTime = System.currentTimeMillis() + UPDATE_PERIOD;
            Log.d(TAG, "applied sort");
        }
    }

    @NonNull
    private Collection<Region> getRegions(List<Rule> rules) {
        Collection<Region> result = new ArrayList<>();
        // Builds one region per rule that has beacons, with one id per major/minor pair; rules
        // without beacons get no region and never receive a distance.
        for (int n = rules.size(), i = 0; i < n; i++) {
            CMSRule rule = ((RuleWrapper) rules.get(i)).getRule();
            CMSRule.WiBeat[] wiBeats = rule.getWiBeats();
            if (wiBeats != null && wiBeats.length > 0) {
                Region.Builder builder = new Region.Builder(rule.getRule());
                for (int w = 0; w < wiBeats.length; w++) {
                    builder.addId(wiBeats[w].getMajor(), wiBeats[w].getMinor());
                }
                result.add(builder.build());
            }
        }
        return result;
    }

    /**
     * Synthetic catch-all entry shown in the filter dialog; its name comes from resources while
     * attached, with a fixed fallback when detached.
     */
    private class OtherCategory extends Category {

        @Override
        public String getName() {
            return (getActivity() != null) ? getActivity().getString(R.string.other)
                    : OTHER_CATEGORY_NAME;
        }

        @Override
        public int getID() {
            return OTHER_CATEGORY;
        }
    }
}
