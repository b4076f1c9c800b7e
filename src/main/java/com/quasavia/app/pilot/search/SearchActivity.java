/*
 * Filters the rules that came with the launching intent by a typed query and lists the matches,
 * with an optional nearest-first order driven by beacon ranging. Each text change runs findByName
 * and hands the result to the adapter. When nearest-first is chosen, startSorting registers one
 * ranging region per matched rule. Ranging callbacks then write the closest beacon distance into
 * the matching rule, re-sort the list in place and refresh the adapter at most once per
 * UPDATE_PERIOD. Pausing unbinds the scanner and flags a restore, and resuming registers the
 * regions again from lastSortedRule.
 */
package com.quasavia.app.pilot.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavia.app.pilot.ContentActivity;
import com.quasavia.app.pilot.DetailsActivity;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.app.pilot.ruleslist.RuleWrapper;
import com.quasavia.app.pilot.ruleslist.RulesListAdapter;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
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
import java.util.List;

public class SearchActivity extends AppCompatActivity {
    /**
     * Callers put a Bundle under SEARCH_BUNDLE that holds a parcelable RuleWrapper list under
     * RULES; onCreate reads both keys.
     */
    public final static String SEARCH_BUNDLE = "SEARCH_BUNDLE";
    public final static String RULES = "RULES";
    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Milliseconds. Passed to the scan manager's foreground period and also used by sort() as the
     * minimum gap between adapter refreshes.
     */
    private static final int UPDATE_PERIOD = 5000;
    /**
     * Index into sortNames: 0 is latest first, 1 is nearest first, which is the only type that
     * starts ranging.
     */
    private static final int SCAN_SORT_TYPE = 1;

    private TextView noSearchResultText;
    private RecyclerView searchResultList;
    private RulesListAdapter resultAdapter;
    private EditText searchField;
    private Toolbar toolbar;
    private MenuItem removeButton;
    /**
     * Stays null when the intent carries no bundle or no list. findByName then returns null and no
     * search is done.
     */
    private List<Rule> allRules;
    private TextView sortName;
    private View progressBar;
    private boolean isFilterOpened;
    private ViewGroup ruleLayout;
    private View filters;
    private String[] sortNames;
    private int currentSortType;
    /**
     * Epoch millis before which sort() will not push the list to the adapter. It starts at 0, so
     * the first distance sort shows at once.
     */
    private long updatedTime;
    private ScanServiceManager scanServiceManager;
    /**
     * The current filtered results. findByName replaces the list on each non-empty query, and
     * ranging sorts it in place.
     */
    private List<Rule> lastSortedRule;
    /**
     * The regions currently registered with the scan manager, kept so the next startSorting can
     * remove them before adding new ones.
     */
    private Collection<Region> regions;
    /**
     * Set only by onPause when it unbinds a bound scanner, so onResume knows to register ranging
     * again.
     */
    private boolean needRestoreScan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_grey);

        searchField = (EditText) findViewById(R.id.search_view);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence != null && charSequence.length() > 0) {
                    removeButton.setVisible(true);
                    // findByName returns a new list, so the clear() on the empty-query branch
                    // empties only the results and never allRules.
                    lastSortedRule = findByName(charSequence);
                } else {
                    removeButton.setVisible(false);
                    // Null while no rules came with the intent (see findByName).
                    if (lastSortedRule != null) {
                        lastSortedRule.clear();
                    }
                }

                resultAdapter.updateRules(lastSortedRule);
                // Nearest first ranges the new results.
                if (currentSortType == SCAN_SORT_TYPE && lastSortedRule != null) {
                    startSorting(lastSortedRule);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchResultList = (RecyclerView) findViewById(R.id.offer_list);
        // Opens details for the tapped row, wrapping the adapter's rule at that position and
        // marking that it came from the list.
        resultAdapter = new RulesListAdapter(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, DetailsActivity.class);
                intent.putExtra(ContentActivity.CONTENT, new RuleWrapper(resultAdapter.getRuleByPosition(position)));
                intent.putExtra(ContentActivity.FROM_OFFER_LIST, true);
                startActivity(intent);
            }
        });
        searchResultList.setAdapter(resultAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        searchResultList.setLayoutManager(layoutManager);
        progressBar = findViewById(R.id.progress_bar);
        noSearchResultText = (TextView) findViewById(R.id.no_offers_yet);
        sortNames = new String[]{getString(R.string.latest_first), getString(R.string.nearest_first)};

        View ruleMainLayout = findViewById(R.id.rule_touch_layout);
        // Any touch on the rule area hides an open sort panel. Returning false leaves the touch
        // unconsumed so the list still scrolls and takes clicks.
        ruleMainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isFilterOpened) {
                    closeFilters();
                }

                return false;
            }
        });

        ruleLayout = (ViewGroup) findViewById(R.id.rule_layout);
        // Inflated against ruleLayout for its layout params but not attached; it is added by hand
        // below and starts hidden until the filter menu item shows it.
        filters = getLayoutInflater().inflate(R.layout.v_filter, ruleLayout, false);
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SearchActivity.this);
                // The dialog pre-checks the current sort type. A pick applies it at once and
                // dismisses the dialog, while cancel changes nothing.
                dialogBuilder.setSingleChoiceItems(sortNames, currentSortType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        applySortType(which);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        TextView filterType = (TextView) filters.findViewById(R.id.filter_type);
        filterType.setText(R.string.sort_by);

        sortName = (TextView) filters.findViewById(R.id.filter_name);
        sortName.setText(sortNames[currentSortType]);
        ruleLayout.addView(filters);
        filters.setVisibility(View.GONE);


        Bundle extra = getIntent().getBundleExtra(SEARCH_BUNDLE);
        if (extra != null) {
            ArrayList<RuleWrapper> tempRules = extra.getParcelableArrayList(RULES);
            if (tempRules != null) {
                allRules = new ArrayList<>(tempRules.size());
                // The list is read as RuleWrapper, so every entry in allRules is a RuleWrapper.
                // getRegions and the ranging callback depend on that when they cast.
                for (Rule rule : tempRules) {
                    allRules.add(rule);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m_search, menu);
        // The clear button stays hidden until onTextChanged sees a non-empty query.
        removeButton = menu.findItem(R.id.remove);
        removeButton.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.filter:
                openFilters();
                break;

            case R.id.remove:
                if (searchField != null) {
                    // Setting null text fires onTextChanged with an empty sequence, which hides
                    // this button and empties the results.
                    searchField.setText(null);
                }

                break;

            case android.R.id.home:
                onBackPressed();

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause nulled the manager, so startSorting builds and binds a new one here before
        // registering the regions again.
        if (needRestoreScan) {
            if (lastSortedRule != null) {
                startSorting(lastSortedRule);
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
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Picking index 0 only stops ranging, and the list keeps whatever order it has.
     */
    private void applySortType(int type) {
        currentSortType = type;
        sortName.setText(sortNames[currentSortType]);
        switch (currentSortType) {
            case SCAN_SORT_TYPE:
                if (lastSortedRule != null) {
                    startSorting(lastSortedRule);
                }
                break;

            default:
                stopScan();
        }
    }

    /**
     * The filter menu item toggles the panel, so a second tap closes it.
     */
    private void openFilters() {
        if (isFilterOpened) {
            closeFilters();
        } else {
            filters.setVisibility(View.VISIBLE);
            isFilterOpened = true;
        }
    }

    private void closeFilters() {
        isFilterOpened = false;
        filters.setVisibility(View.GONE);
    }

    private void startSorting(List<Rule> rules) {
        Log.d(TAG, "startSorting: scanner = " + scanServiceManager);
        if (scanServiceManager == null) {
            // The manager is built and bound once per bound session. Later calls reuse it and only
            // swap the region set.
            scanServiceManager = new ScanServiceManager(this, new ScanServiceConsumer() {
                @Override
                public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
                    return SearchActivity.this.bindService(intent, serviceConnection, flags);
                }

                @Override
                public void unbindService(ServiceConnection serviceConnection) {
                    SearchActivity.this.unbindService(serviceConnection);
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
            scanServiceManager.setForegroundScanPeriod(UPDATE_PERIOD, 0);
            scanServiceManager.setRangingListener(new RangingListener() {
                @Override
                public void onBeaconsInRegion(Region region, List<BaseFrame> baseFrames) {
                    Log.d(TAG, "onBeaconsInRegion: " + region.getRegionId());
                    // Keeps the smallest distance among the region's frames. For example, frames
                    // at 3.2, 1.5 and 4.0 give 1.5.
                    if (baseFrames.size() > 0) {
                        float distance = Float.MAX_VALUE;
                        for (BaseFrame baseFrame : baseFrames) {
                            if (baseFrame.getDistance() < distance) {
                                distance = baseFrame.getDistance();
                            }
                        }
                        if (lastSortedRule != null) {
                            boolean needSort = false;
                            // Only the first rule whose id equals the region id gets the distance.
                            // A callback that matches no rule causes no sort.
                            for (int i = 0, n = lastSortedRule.size(); i < n; i++) {
                                Rule cmsRule = lastSortedRule.get(i);
                                if (region.getRegionId() == cmsRule.getCmsRuleId()) {
                                    ((RuleWrapper) cmsRule).setDistance(distance);
                                    Log.d(TAG, "onBeaconsInRegion, set new distance = " + distance);
                                    needSort = true;
                                    break;
                                }
                            }

                            if (needSort) {
                                sort();
                            }
                        }
                    }
                }
            });
            scanServiceManager.bind();
        }

        // Regions from an earlier query are removed first, so ranging covers only the rules passed
        // in now.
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
                // Clearing the flag keeps onResume from restarting a scan the user turned off by
                // choosing another sort. Nothing happens if the manager exists but is not bound
                // yet.
                needRestoreScan = false;
                scanServiceManager.unbind();
                scanServiceManager = null;
            }
        }
    }

    private void sort() {
        Log.d(TAG, "sort");
        List<Rule> rules = lastSortedRule;
        // Orders by ascending distance. Collections.sort is stable and the comparator returns 0
        // for non-wrapper pairs, so those keep their relative order.
        Collections.sort(rules, new Comparator<Rule>() {
            @Override
            public int compare(Rule rule1, Rule rule2) {
                if (rule1 instanceof RuleWrapper && rule2 instanceof RuleWrapper) {
                    return Float.compare(((RuleWrapper) rule1).getDistance(), ((RuleWrapper) rule2).getDistance());
                }

                return 0;
            }
        });
        lastSortedRule = rules;
        // The list is sorted on every callback but shown at most once per period. For example,
        // after a refresh at 10000 ms, updatedTime is 15000; a callback at 12000 sorts quietly,
        // and one at 15001 refreshes the adapter.
        if (System.currentTimeMillis() > updatedTime) {
            resultAdapter.updateRules(rules);
            updatedTime = System.currentTimeMillis() + UPDATE_PERIOD;
            Log.d(TAG, "applied sort");
        }
    }

    @NonNull
    private Collection<Region> getRegions(List<Rule> rules) {
        Collection<Region> result = new ArrayList<>();
        for (int i = 0, n = rules.size(); i < n; i++) {
            CMSRule rule = (((RuleWrapper) rules.get(i)).getRule());
            CMSRule.WiBeat[] wiBeats = rule.getWiBeats();
            // Rules with no beacons get no region, so they never receive a distance from ranging.
            if (wiBeats != null && wiBeats.length > 0) {
                Region.Builder builder = new Region.Builder(rule.getRule());
                for (int j = 0; j < wiBeats.length; j++) {
                    builder.addId(wiBeats[j].getMajor(), wiBeats[j].getMinor());
                }
                result.add(builder.build());
            }
        }
        return result;
    }

    private List<Rule> findByName(CharSequence charSequence) {
        List<Rule> filteredModelList = null;
        if (allRules != null) {
            progressBar.setVisibility(View.VISIBLE);
            // The match is a case-insensitive substring test using the default locale's
            // lowercasing. For example, the query "Caf" matches a notification "Café open".
            final String query = charSequence.toString().toLowerCase();
            filteredModelList = new ArrayList<>();
            for (Rule rule : allRules) {
                final String text = rule.getNotification().toLowerCase();
                final String textLong = rule.getNotificationLong();
                // A rule matches when either its short notification or its long notification, when
                // present, contains the query.
                if (text.contains(query) || (textLong != null && textLong.toLowerCase().contains(query))) {
                    filteredModelList.add(rule);
                }
            }
            progressBar.setVisibility(View.GONE);
            // The empty-state text shows only when the filter ran and found nothing, not when
            // allRules is null.
            noSearchResultText.setVisibility(filteredModelList.size() != 0 ? View.GONE : View.VISIBLE);
        }
        return filteredModelList;
    }
}
