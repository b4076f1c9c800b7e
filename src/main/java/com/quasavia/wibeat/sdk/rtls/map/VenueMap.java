package com.quasavia.wibeat.sdk.rtls.map;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quasavia.wibeat.sdk.R;
import com.quasavia.wibeat.sdk.VenueManager;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Floor;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.cloud.model.Zone;
import com.quasavia.wibeat.sdk.monitoring.CancelableRunnable;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.rtls.LocationListener;
import com.quasavia.wibeat.sdk.rtls.RTLSManager;
import com.quasavia.wibeat.sdk.rtls.map.osm.Door;
import com.quasavia.wibeat.sdk.rtls.map.osm.Room;
import com.quasavia.wibeat.sdk.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.geojson.LngLatAlt;

/**
 * Built by package code with a GoogleMap and the view hosting it; initMap must be called before
 * floors, rules or floor controls can be used.
 */
public class VenueMap {

    public static final String TAG = VenueMap.class.getSimpleName();

    /**
     * Bit flags for setDebugMode; they can be OR-ed, so a value of 3 turns on both distance
     * circles and beacon highlighting.
     */
    public static final int SHOW_DISTANCE_CIRCLE = 0x01;
    public static final int HIGHLIGHT_USED_WI_BEATS = 0x02;
    /**
     * Z-index order from bottom to top: background 0, floor 1, zones and passages 2, circles 3,
     * markers and doors 4, user position 5, so the user marker always draws above every other
     * layer added here.
     */
    static final byte ADDITIONAL_Z_INDEX = 3;
    static final byte MARKER_Z_INDEX = 4;
    private static final byte BACKGROUND_Z_INDEX = 0;
    private static final byte FLOOR_Z_INDEX = 1;
    private static final byte ZONES_Z_INDEX = 2;
    private static final byte POSITION_Z_INDEX = 5;
    /**
     * Zoom bounds applied in initMap; fitFloor later raises the minimum to the zoom that shows the
     * whole floor.
     */
    private static final byte MAX_ZOOM_LEVEL = 23;
    private static final byte DEFAULT_MIN_ZOOM_LEVEL = 0;
    private final Context mContext;
    private final ViewGroup mMapView;
    private final GoogleMap mGoogleMap;
    private MapFloorControls mMapFloorControls;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private VenueController mVenueController;
    /**
     * Uid of the floor currently drawn; compared with the location floor id and the floor id of
     * each rule marker to decide what is visible. Starts at 0 until a floor is shown.
     */
    private long mFloorID;
    /**
     * Axis-aligned box around the current floor outline, used by fitFloor and by the camera clamp
     * in setMapListeners; null until a non-empty floor is drawn.
     */
    private LatLngBounds mFloorBoundingBox;
    private Polygon mFloorLayer;
    private ArrayList<Polygon> mZoneLayers = new ArrayList<>();
    private ArrayList<Polygon> mPassageLayers = new ArrayList<>();
    /**
     * True until the bounding box of a newly selected floor has been fitted once; reset whenever
     * the floor id changes, so redraws of the same floor keep the user's camera.
     */
    private boolean mFirstDraw = true;
    private int mFloorColor;
    private int mFloorFillColor;
    private int mZoneColor;
    private int mZoneFillColor;
    private int mPassageColor;
    private int mPassageFillColor;
    private int mStairsFillColor;
    private int mAccuracyFillColor;
    private int mStrokeWidth;
    private boolean mDisplayWiBeats = true;
    /**
     * Rules asked for before the controller had their coordinates; drained by updatePendingRules
     * or clearPendingRules.
     */
    private ArrayList<PendingRule> mPendingRules = new ArrayList<>();
    /**
     * One marker per beacon, rebuilt wholesale by displayWiBeats; the keys also drive debug
     * highlighting.
     */
    private HashMap<WiBeat, Marker> mWiBeatsLayers = new HashMap<>();
    /**
     * Each entry pairs a floor id with a rule marker; markers for other floors stay in the list
     * but off the map until their floor is shown.
     */
    private ArrayList<Pair<Integer, RuleMarker>> mRuleLayers = new ArrayList<>();
    private Marker mUserLocationLayer;
    private BitmapDescriptor mWiBeatBitmapDescriptor;
    /**
     * Set on the first layout pass; until then fitFloor only records the request in mFitMap.
     */
    private boolean mMeasuredSize = false;
    private boolean mFitMap = false;
    private Circle mAccuracyCircle;
    private boolean mShowCircles;
    private GroundOverlay mBackgroundOverlay;
    private boolean mShowBackground = true;
    private Handler mHandler = new Handler();
    /**
     * Debug maps exist only while a debug mode needs them; the distance map is shared by both
     * modes and kept while either is on.
     */
    private HashMap<WiBeat, Circle> mDebugCircleHashMap;
    private boolean mHighlightWiBeat;
    private HashMap<WiBeat, Double> mDebugDistancesHashMap;
    /**
     * Floor id reported with the last location update, used to hide the marker when another floor
     * is displayed.
     */
    private int currentLocationFloorId;
    private OnLocationChangeListener mOnLocationChangeListener;
    /**
     * Smoothed position shown on the map, not the raw value from the RTLS manager.
     */
    private LatLng mCurrentLocation;
    private CancelableRunnable rtlsFailRunnable;
    private RTLSManager mRTLSManager;
    private ArrayList<Circle> doorLayers = new ArrayList<>();
    /**
     * -1 means no custom icon; updateLocationMarker then falls back to the built-in location
     * drawable.
     */
    @DrawableRes
    private int userLocationDrawableId = -1;
    private boolean mShowAccuracyCircle;

    /**
     * Stores the collaborators and defers any camera fit until the hosting view has been measured,
     * since fitting to bounds needs the view size.
     */
    VenueMap(GoogleMap googleMap, Context context, ViewGroup viewGroup) {
        mGoogleMap = googleMap;
        mContext = context;
        mMapView = viewGroup;
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Marks the view as measured, runs a fit requested earlier, then unregisters so
                // this runs once; nulling the field lets destroy skip the removal.
                VenueMap.this.mMeasuredSize = true;
                if (VenueMap.this.mFitMap) {
                    VenueMap.this.fitFloor();
                }
                VenueMap.this.mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(VenueMap.this.mGlobalLayoutListener);
                VenueMap.this.mGlobalLayoutListener = null;
            }
        };
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        mOnLocationChangeListener = onLocationChangeListener;
    }

    /**
     * Start location updates. If no location arrives within 20 seconds, the listener is notified
     * of the failure and the updates are stopped.
     */
    public void startLocationUpdates() {
        // Only one RTLS manager at a time, so a second call while updates run does nothing,
        // including not restarting the timeout.
        if (mRTLSManager == null) {
            mRTLSManager = new RTLSManager(mContext, new LocationListener() {
                @Override
                public void onLocationUpdate(int floorId, Pair<Double, Double> location) {
                    // The first update cancels the pending timeout; later updates find the field
                    // null.
                    if (rtlsFailRunnable != null) {
                        rtlsFailRunnable.cancel();
                        rtlsFailRunnable = null;
                    }

                    // Smoothing: jumps under 2 m are taken as they are, larger ones advance only
                    // one meter. For a new fix 10 m away, k is 0.1, so latitude and longitude each
                    // move a tenth of their difference, roughly one meter, and the marker reaches
                    // the fix over several updates.
                    if (mCurrentLocation != null) {
                        LatLng rawCurrentLocation = new LatLng(location.first, location.second);
                        float[] results = new float[1];
                        Location.distanceBetween(rawCurrentLocation.latitude, rawCurrentLocation.longitude,
                                mCurrentLocation.latitude, mCurrentLocation.longitude, results);
                        if (results[0] < 2) {
                            mCurrentLocation = rawCurrentLocation;
                        } else {
                            // Move one meter towards the new location
                            double k = 1.0 / results[0];
                            double lat = mCurrentLocation.latitude + (rawCurrentLocation.latitude - mCurrentLocation.latitude) * k;
                            double lon = mCurrentLocation.longitude + (rawCurrentLocation.longitude - mCurrentLocation.longitude) * k;
                            mCurrentLocation = new LatLng(lat, lon);
                        }
                    } else {
                        mCurrentLocation = new LatLng(location.first, location.second);
                    }

                    // The floor is taken as reported even when the position is still catching up,
                    // so a floor change is shown at once.
                    currentLocationFloorId = floorId;
                    updateLocationMarker(mCurrentLocation, currentLocationFloorId);

                    // Distances gathered by onNewDistance since the previous update are drawn and
                    // then cleared, so each update shows only the beacons heard since the last
                    // one.
                    if (mShowCircles || mHighlightWiBeat) {
                        updateDebugLayers();
                        mDebugDistancesHashMap.clear();
                    }

                    if (mOnLocationChangeListener != null) {
                        // Listeners receive the floor's index in the controller's floor list, not
                        // its id.
                        mOnLocationChangeListener.onLocationUpdate(mVenueController.indexOfFloorById(currentLocationFloorId), mCurrentLocation);
                    }
                }

                @Override
                public void onNewDistance(WiBeat wiBeat, double distance) {
                    if (mShowCircles || mHighlightWiBeat) {
                        // Distances are only kept while a debug mode is on, which is also when the
                        // map exists.
                        mDebugDistancesHashMap.put(wiBeat, distance);
                    }
                }

                @Override
                public void onError(ScanError error) {
                    Log.d(TAG, error.toString());
                    if (mOnLocationChangeListener != null) {
                        mOnLocationChangeListener.onScanFail(error);
                    }
                }
            });

            // Fires if no location update cancels it first, reports the failure and shuts the
            // manager down so isStartLocationUpdates turns false.
            rtlsFailRunnable = new CancelableRunnable() {
                @Override
                public void cancelableRun() {
                    if (mOnLocationChangeListener != null) {
                        mOnLocationChangeListener.onLocationFail();
                    }

                    stopLocationUpdates();
                }
            };
            // 20000 ms after start, on the main-thread handler created with this object.
            mHandler.postDelayed(rtlsFailRunnable, 20000);
        }
    }

    /**
     * Stop location updates.
     */
    public void stopLocationUpdates() {
        // Safe to call repeatedly: once the manager is null nothing happens; the timeout is
        // cancelled first so it cannot call back after stopping.
        if (mRTLSManager != null) {
            if (rtlsFailRunnable != null) {
                rtlsFailRunnable.cancel();
                rtlsFailRunnable = null;
            }

            mRTLSManager.destroy();
            mRTLSManager = null;
        }
    }

    /**
     * True from startLocationUpdates until stopLocationUpdates, an explicit one or the one run by
     * the timeout.
     */
    public boolean isStartLocationUpdates() {
        return mRTLSManager != null;
    }

    /**
     * Reacts only to changes of each flag, so calling it twice with the same value creates or
     * removes nothing.
     */
    public void setDebugMode(int debugMode) {

        // For debugMode 2, showCircles is false and hightlightWiBeat true.
        boolean showCircles = (debugMode & SHOW_DISTANCE_CIRCLE) == SHOW_DISTANCE_CIRCLE;
        boolean hightlightWiBeat = (debugMode & HIGHLIGHT_USED_WI_BEATS) == HIGHLIGHT_USED_WI_BEATS;

        if (!this.mShowCircles && showCircles) {
            // A fresh circle map; the distance map may already exist because highlighting uses it
            // too.
            mDebugCircleHashMap = new HashMap<>();
            if (mDebugDistancesHashMap == null) {
                mDebugDistancesHashMap = new HashMap<>();
            }
        } else if (this.mShowCircles && !showCircles) {
            // Turning circles off removes every drawn circle; the distance map survives if
            // highlighting stays on.
            for (Circle layer : mDebugCircleHashMap.values()) {
                layer.remove();
            }
            mDebugCircleHashMap = null;
            if (!hightlightWiBeat) {
                mDebugDistancesHashMap = null;
            }
        }

        if (!this.mHighlightWiBeat && hightlightWiBeat) {
            if (mDebugDistancesHashMap == null) {
                mDebugDistancesHashMap = new HashMap<>();
            }
        } else if (this.mHighlightWiBeat && !hightlightWiBeat) {
            // Turning highlighting off drops the distance map only when circles are also off, then
            // restores full opacity on every beacon marker.
            if (!showCircles) {
                mDebugDistancesHashMap = null;
            }
            for (WiBeat wiBeat : mWiBeatsLayers.keySet()) {
                Marker marker = mWiBeatsLayers.get(wiBeat);
                marker.setAlpha(1f);
            }
        }

        // Flags are stored last so the comparisons above see the previous state.
        this.mShowCircles = showCircles;
        this.mHighlightWiBeat = hightlightWiBeat;
    }

    /**
     * Check if the accuracy circle is shown around the location marker
     *
     * @return true if the accuracy circle is shown; false otherwise
     */
    public boolean isShowAccuracyCircle() {
        return mShowAccuracyCircle;
    }

    /**
     * Show/Hide accuracy circle around the location marker
     *
     * @param showAccuracyCircle true to show the accuracy circle; false to hide it
     */
    public void setShowAccuracyCircle(boolean showAccuracyCircle) {
        // Nothing happens when the value is unchanged.
        if (mShowAccuracyCircle != showAccuracyCircle) {
            mShowAccuracyCircle = showAccuracyCircle;
            // Showing goes through updateLocationMarker, which creates the circle only when the
            // location is on the displayed floor; without a location the circle appears with the
            // first update.
            if (mShowAccuracyCircle && mCurrentLocation != null) {
                updateLocationMarker(mCurrentLocation, currentLocationFloorId);
            } else if (mAccuracyCircle != null) {
                mAccuracyCircle.remove();
                mAccuracyCircle = null;
            }
        }
    }

    public VenueController getVenueController() {
        return mVenueController;
    }

    public boolean isFloorBackgroundEnabled() {
        return mShowBackground;
    }

    /**
     * Enabling asks the controller to show the background again; disabling removes the overlay at
     * once.
     */
    public void setFloorBackgroundEnabled(boolean enabled) {
        if (mShowBackground != enabled) {
            mShowBackground = enabled;
            if (mShowBackground) {
                mVenueController.showFloorBackground();
            } else {
                if (mBackgroundOverlay != null) {
                    mBackgroundOverlay.remove();
                    mBackgroundOverlay = null;
                }
            }
        }
    }

    /**
     * With no floor drawn yet there is nothing to fit.
     */
    public void fitFloor() {
        if (mFloorBoundingBox != null) {
            if (mMeasuredSize) {
                // Set a no limit zooming
                mGoogleMap.setMinZoomPreference(0f);
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mFloorBoundingBox, 0));
                // The fitted zoom is rounded down and used as the new minimum, so the user cannot
                // zoom out past the whole floor; a fit at zoom 18.7 gives a minimum of 18.
                float zoom = (float) Math.floor(mGoogleMap.getCameraPosition().zoom);
                mGoogleMap.setMinZoomPreference(zoom);
            } else {
                // Before layout the fit is deferred; the global layout listener runs it.
                mFitMap = true;
            }
        }
    }

    /**
     * Requires initMap to have run; after destroy the controls are null.
     */
    public void setBuiltInFloorControls(boolean showFloorControls) {
        mMapFloorControls.setEnabled(showFloorControls);
    }

    /**
     * Changes only existing markers; markers added later by displayWiBeats read mDisplayWiBeats
     * themselves.
     */
    public void setShowWiBeats(boolean showWiBeats) {
        if (mDisplayWiBeats != showWiBeats) {
            mDisplayWiBeats = showWiBeats;
            if (mWiBeatsLayers != null) {
                for (Marker marker : mWiBeatsLayers.values()) {
                    marker.setVisible(mDisplayWiBeats);
                }
            }
        }
    }

    /**
     * Stored colors are used by later floor draws and applied now to the current floor polygon if
     * there is one.
     */
    public void setFloorColors(@ColorInt int floorStrokeColor, @ColorInt int floorFillColor) {
        mFloorColor = floorStrokeColor;
        mFloorFillColor = floorFillColor;
        if (mFloorLayer != null) {
            mFloorLayer.setStrokeColor(mFloorColor);
            mFloorLayer.setFillColor(mFloorFillColor);
        }
    }

    /**
     * Sets the colors for the zones outline
     *
     * @param zoneStrokeColor outline color for the zones.
     * @param zoneFillColor   default: Fill color for the zones.
     */
    public void setZoneColors(@ColorInt int zoneStrokeColor,
                              @ColorInt int zoneFillColor) {
        // Applied to the polygons already drawn and kept for the next floor draw; OSM rooms also
        // go into this list, stairs and elevators included.
        mZoneColor = zoneStrokeColor;
        mZoneFillColor = zoneFillColor;
        for (Polygon polygon : mZoneLayers) {
            polygon.setStrokeColor(mZoneColor);
            polygon.setFillColor(mZoneFillColor);
        }
    }

    /**
     * Sets the colors for passages
     *
     * @param passageStrokeColor outline color for the passages.
     * @param passageFillColor   default: color for the passages.
     */
    public void setPassageColors(@ColorInt int passageStrokeColor,
                                 @ColorInt int passageFillColor) {
        // OSM corridors are stored in the passage list as well, so they are recolored here too.
        mPassageColor = passageStrokeColor;
        mPassageFillColor = passageFillColor;
        for (Polygon polygon : mPassageLayers) {
            polygon.setStrokeColor(mPassageColor);
            polygon.setFillColor(mPassageFillColor);
        }
    }

    /**
     * Kept for the next marker creation and applied now to an existing marker.
     */
    public void setUserLocatioDrawable(@DrawableRes int userLocationDrawableId) {
        this.userLocationDrawableId = userLocationDrawableId;
        if (mUserLocationLayer != null){
            mUserLocationLayer.setIcon(BitmapDescriptorFactory.fromResource(userLocationDrawableId));
        }
    }

    /**
     * Draw a rule marker with the specified drawableRes at its position on the map. Draw a proximity area according to
     * the defined color code and the radius associated with the proximity area of the rule
     *
     * @param rule           rule to display
     * @param markerRes      resource id of the bitmap to display as rule marker
     * @param circleStrokeColor outline color for the proximity area.
     * @param circleFillColor   fill color for the proximity area.
     * @param defaultZoneDistance if true, a fixed distance is used for the proximity area instead of the zone distance
     * @param listener       listener to the rule publish state
     */
    public void showRule(@NonNull final CMSRule rule,
                         @DrawableRes final int markerRes,
                         @ColorInt final int circleStrokeColor,
                         @ColorInt final int circleFillColor,
                         boolean defaultZoneDistance,
                         final RuleMarkerLoadListener listener) {
        // If the rule is waiting to be displayed on map
        for (PendingRule pendingRule : this.mPendingRules) {
            // A rule already queued or already shown is ignored by rule id, and its listener is
            // not called.
            if (pendingRule.ruleMarker.getRuleId() == rule.getRule()) {
                return;
            }
        }

        for (Pair<Integer, RuleMarker> rulePair : this.mRuleLayers) {
            RuleMarker ruleMarker = rulePair.second;
            if (ruleMarker.getRuleId() == rule.getRule()) {
                return;
            }
        }

        final float distance;
        // Circle radius: IMMEDIATE uses 1 m and NEAR 3 m when defaultZoneDistance is true,
        // otherwise the zone's own distance; every other zone uses 30 m.
        switch (rule.getEvent().getProximityZone()) {
            case IMMEDIATE:
                distance = defaultZoneDistance ?
                    1f :
                    rule.getEvent().getProximityZone().getDistance();
                break;
            case NEAR:
                distance = defaultZoneDistance ?
                    3f :
                    rule.getEvent().getProximityZone().getDistance();
                break;
            default:
                distance = 30f;
        }

        // The marker starts with no position; showRuleLayer sets it from the rule coordinates the
        // controller returns.
        final RuleMarker ruleMarker = new RuleMarker(rule.getRule(),
                null,
                markerRes,
                distance,
                circleFillColor,
                circleStrokeColor,
                this.mStrokeWidth);

        // isPending is false, so a rule without coordinates yet is queued and a venue update is
        // requested.
        this.showRuleLayer(rule, ruleMarker, false, listener);
    }

    /**
     * Remove all rule markers associated with the rule
     *
     * @param rule removed rule
     */
    public void removeRule(@NonNull CMSRule rule) {
        // Finds a queued entry for this rule id; if none matches, removing null leaves the list
        // unchanged.
        PendingRule removedRule = null;
        for (PendingRule pendingRule : this.mPendingRules) {
            if (pendingRule.ruleMarker.getRuleId() == rule.getRule()) {
                removedRule = pendingRule;
            }
        }

        this.mPendingRules.remove(removedRule);

        // Matches are collected and removed after the loop, which avoids modifying the list while
        // iterating it; every marker of the rule, on any floor, is taken off the map.
        ArrayList<Pair<Integer, RuleMarker>> removedRuleMarker = new ArrayList<>();
        for (Pair<Integer, RuleMarker> rulePair : this.mRuleLayers) {
            RuleMarker ruleMarker = rulePair.second;
            if (ruleMarker.getRuleId() == rule.getRule()) {
                removedRuleMarker.add(rulePair);

                ruleMarker.remove();
            }
        }

        this.mRuleLayers.removeAll(removedRuleMarker);
    }

    /**
     * Resources load before the VenueController is created, so colors and stroke width are set
     * before any layer is drawn.
     */
    void initMap() {
        setMapListeners();
        loadResources();

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false); // Disable the map toolbar
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false); // disable the google map floor picker
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false); // disable the google map location button
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false); // disable the google map zoom control
        // MAP_TYPE_NONE hides the base map tiles so only the venue layers and background show.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE); // disable default google map background
        mGoogleMap.setMaxZoomPreference(MAX_ZOOM_LEVEL);
        mGoogleMap.setMinZoomPreference(DEFAULT_MIN_ZOOM_LEVEL);
        // The controller must exist before subscribesToVenueUpdate, which registers it as the
        // broadcast receiver.
        mVenueController = new VenueController(this, mContext);
        mMapFloorControls = new MapFloorControls(mContext, this);

        // Add floor controls listener
        mVenueController.addVenueChangeListener(mMapFloorControls);
        subscribesToVenueUpdate();
    }

    /**
     * Every layer of the previous floor is removed and the lists cleared before drawing, so
     * repeated calls never stack polygons.
     */
    void setVisibleFloor(@NonNull Floor floor) {
        // Remove the floor layer
        if (mFloorLayer != null) {
            mFloorLayer.remove();
        }
        // Remove the previous zone layers
        for (Polygon polygon : mZoneLayers) {
            polygon.remove();
        }
        // Remove the previous passage layers
        for (Polygon polygon : mPassageLayers) {
            polygon.remove();
        }
        // Remove the previous door layers
        for (Circle polygon : doorLayers) {
            polygon.remove();
        }

        mFloorLayer = null;
        mZoneLayers.clear();
        mPassageLayers.clear();
        doorLayers.clear();

        // The background overlay survives only a redraw of the same floor; a different floor drops
        // it and forces a camera fit on its first draw.
        if (floor.getUid() != mFloorID) {
            if (mBackgroundOverlay != null) {
                mBackgroundOverlay.remove();
                mBackgroundOverlay = null;
            }
            mFloorID = floor.getUid();
            mFirstDraw = true;
        }

        List<LngLatAlt> polygon = floor.getPoints();

        // An empty outline draws nothing and leaves the old bounding box in place.
        if (!polygon.isEmpty()) {
            applyFloorMapLimit(polygon);
            addFloorLayer(polygon);
            addZoneLayers(floor);
            addPassageLayers(floor);
            // Rule markers are swapped to the new floor, then the location marker is shown or
            // hidden to match it.
            updateRuleLayers();

            if (mCurrentLocation != null) {
                updateLocationMarker(mCurrentLocation, currentLocationFloorId);
            }
        }
    }

    /**
     * Same sequence as the other setVisibleFloor, for OSM floors whose outline is already LatLng
     * and whose rooms and doors replace zones and passages.
     */
    void setVisibleFloor(@NonNull com.quasavia.wibeat.sdk.rtls.map.osm.Floor floor) {
        // Remove the floor layer
        if (mFloorLayer != null) {
            mFloorLayer.remove();
        }
        // Remove the previous zone layers
        for (Polygon polygon : mZoneLayers) {
            polygon.remove();
        }
        // Remove the previous passage layers
        for (Polygon polygon : mPassageLayers) {
            polygon.remove();
        }
        // Remove the previous door layers
        for (Circle polygon : doorLayers) {
            polygon.remove();
        }

        mFloorLayer = null;
        mZoneLayers.clear();
        mPassageLayers.clear();
        doorLayers.clear();

        if (floor.getId() != mFloorID) {
            if (mBackgroundOverlay != null) {
                mBackgroundOverlay.remove();
                mBackgroundOverlay = null;
            }
            mFloorID = floor.getId();
            mFirstDraw = true;
        }

        List<LatLng> polygon = floor.getPoints();

        if (!polygon.isEmpty()) {
            applyFloorOSMapLimit(polygon);
            addOSMFloorLayer(polygon);
            addOSMRoomLayers(floor);
            updateRuleLayers();

            if (mCurrentLocation != null) {
                updateLocationMarker(mCurrentLocation, currentLocationFloorId);
            }
        }
    }

    /**
     * Replaces all beacon markers; visibility follows the current show flag.
     */
    void displayWiBeats(@NonNull List<WiBeat> wiBeatList) {
        for (Marker marker : mWiBeatsLayers.values()) {
            marker.remove();
        }
        mWiBeatsLayers.clear();

        MarkerOptions markerOptions;
        LatLng center;
        LngLatAlt coordinates;
        for (WiBeat wiBeat : wiBeatList) {
            coordinates = wiBeat.getCoordinates();
            center = new LatLng(coordinates.getLatitude(), coordinates.getLongitude());
            // The second zIndex call sets the final value, so markers draw at MARKER_Z_INDEX.
            markerOptions = new MarkerOptions().position(center)
                    .icon(mWiBeatBitmapDescriptor)
                    .visible(mDisplayWiBeats)
                    .zIndex(FLOOR_Z_INDEX)
                    .anchor(0.5f, 0.5f)
                    .zIndex(MARKER_Z_INDEX);
            mWiBeatsLayers.put(wiBeat, mGoogleMap.addMarker(markerOptions));
        }
    }

    /**
     * Only one background overlay exists at a time, placed at the lowest z-index over the given
     * bounds.
     */
    void displayBackground(LatLngBounds bounds, @NonNull Bitmap bitmap) {
        if (mBackgroundOverlay != null) {
            mBackgroundOverlay.remove();
            mBackgroundOverlay = null;
        }

        GroundOverlayOptions groundOverlay = new GroundOverlayOptions();
        groundOverlay.image(BitmapDescriptorFactory.fromBitmap(bitmap))
                .positionFromBounds(bounds)
                .zIndex(BACKGROUND_Z_INDEX);
        mBackgroundOverlay = mGoogleMap.addGroundOverlay(groundOverlay);
    }

    /**
     * Retries with isPending true, so a rule still without coordinates is neither queued again nor
     * triggers another venue update; those rules, and rules with null coordinates, get onFail, and
     * the queue is emptied either way.
     */
    void updatePendingRules() {
        for (PendingRule pendingRule : this.mPendingRules) {
            if (!showRuleLayer(pendingRule.rule, pendingRule.ruleMarker, true, pendingRule.listener)) {
                if (pendingRule.listener != null) {
                    pendingRule.listener.onFail();
                }
            }
        }

        this.mPendingRules.clear();
    }

    ViewGroup getMapView() {
        return mMapView;
    }

    /**
     * Each queued rule is reported as failed before the queue is emptied.
     */
    void clearPendingRules() {
        for (PendingRule pendingRule : mPendingRules) {
            if (pendingRule.listener != null) {
                pendingRule.listener.onFail();
            }
        }

        mPendingRules.clear();
    }

    /**
     * Removes the background, detaches the camera clamp and broadcast receivers, stops location
     * updates, removes the layout listener if the first layout never came, then releases floor
     * controls and the controller; the instance is not usable for floors afterwards.
     */
    void destroy() {
        if (mBackgroundOverlay != null) {
            mBackgroundOverlay.remove();
            mBackgroundOverlay = null;
        }

        mGoogleMap.setOnCameraMoveListener(null);

        unsubscribesToVenueUpdate();

        stopLocationUpdates();

        if (mGlobalLayoutListener != null) {
            mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }

        mVenueController.removeVenueChangeListener(mMapFloorControls);
        mMapFloorControls.destroy();
        mMapFloorControls = null;

        mVenueController.release();
        mVenueController = null;
    }

    /**
     * Stroke width in pixels and all default colors; setter methods can override the colors later.
     */
    private void loadResources() {
        Resources res = mContext.getResources();
        mStrokeWidth = res.getDimensionPixelSize(R.dimen.stroke_width);

        // From API 23 the theme-aware getColor is used with no theme; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFloorColor = res.getColor(R.color.floor_stroke, null);
            mFloorFillColor = res.getColor(R.color.floor_fill, null);
            mZoneColor = res.getColor(R.color.zone_stroke, null);
            mZoneFillColor = res.getColor(R.color.zone_fill, null);
            mPassageColor = res.getColor(R.color.passage_stroke, null);
            mPassageFillColor = res.getColor(R.color.passage_fill, null);
            mAccuracyFillColor = res.getColor(R.color.accuracy_fill, null);
            mStairsFillColor = res.getColor(R.color.stairs_fill, null);
        } else {
            mFloorColor = res.getColor(R.color.floor_stroke);
            mFloorFillColor = res.getColor(R.color.floor_fill);
            mZoneColor = res.getColor(R.color.zone_stroke);
            mZoneFillColor = res.getColor(R.color.zone_fill);
            mPassageColor = res.getColor(R.color.passage_stroke);
            mPassageFillColor = res.getColor(R.color.passage_fill);
            mAccuracyFillColor = res.getColor(R.color.accuracy_fill);
            mStairsFillColor = res.getColor(R.color.stairs_fill);
        }

        mWiBeatBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_wibeat_green);
    }

    /**
     * Keeps the camera target inside the floor bounding box by clamping each coordinate.
     */
    private void setMapListeners() {
        mGoogleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                LatLng position = mGoogleMap.getCameraPosition().target;
                // Example: a box from latitude 10 to 11 and a target at 11.5 clamps latitude to 11
                // and moves the camera there; the move this causes lands inside the box, so the
                // callback does not repeat it.
                if (mFloorBoundingBox != null && !mFloorBoundingBox.contains(position)) {
                    double lon = position.longitude;
                    double lat = position.latitude;
                    double maxLon = mFloorBoundingBox.northeast.longitude; // East
                    double maxLat = mFloorBoundingBox.northeast.latitude; // North
                    double minLon = mFloorBoundingBox.southwest.longitude; // West
                    double minLat = mFloorBoundingBox.southwest.latitude; // South

                    if (lon <= minLon) {
                        lon = minLon;
                    }

                    if (lon >= maxLon) {
                        lon = maxLon;
                    }

                    if (lat <= minLat) {
                        lat = minLat;
                    }

                    if (lat >= maxLat) {
                        lat = maxLat;
                    }

                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
                }
            }
        });
    }

    /**
     * One polygon per passage, drawn at the zone z-index with passage colors.
     */
    private void addPassageLayers(Floor floor) {
        for (Zone zone : floor.getPassages()) {
            PolygonOptions polygonOptions = new PolygonOptions().strokeWidth(mStrokeWidth)
                    .strokeColor(mPassageColor)
                    .fillColor(mPassageFillColor)
                    .zIndex(ZONES_Z_INDEX);

            List<LngLatAlt> points = zone.getPoints();
            for (LngLatAlt coordinates : points) {
                polygonOptions.add(new LatLng(coordinates.getLatitude(), coordinates.getLongitude()));
            }
            mPassageLayers.add(mGoogleMap.addPolygon(polygonOptions));
        }
    }

    /**
     * One polygon per zone, above the floor outline.
     */
    private void addZoneLayers(Floor floor) {
        for (Zone zone : floor.getZones()) {
            PolygonOptions polygonOptions = new PolygonOptions().strokeWidth(mStrokeWidth)
                    .strokeColor(mZoneColor)
                    .fillColor(mZoneFillColor)
                    .zIndex(ZONES_Z_INDEX);

            List<LngLatAlt> points = zone.getPoints();
            for (LngLatAlt coordinates : points) {
                polygonOptions.add(new LatLng(coordinates.getLatitude(), coordinates.getLongitude()));
            }
            mZoneLayers.add(mGoogleMap.addPolygon(polygonOptions));
        }
    }

    /**
     * The floor outline is drawn at FLOOR_Z_INDEX, above the background and below zones.
     */
    private void addFloorLayer(List<LngLatAlt> polygon) {
        PolygonOptions polygonOptions = new PolygonOptions().strokeWidth(mStrokeWidth)
                .strokeColor(mFloorColor)
                .fillColor(mFloorFillColor)
                .zIndex(FLOOR_Z_INDEX);

        for (LngLatAlt point : polygon) {
            polygonOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        mFloorLayer = mGoogleMap.addPolygon(polygonOptions);
    }

    /**
     * Min and max start at the opposite extremes so the first point sets both. Points at (lat 1,
     * lon 2) and (lat 3, lon 0) give a southwest corner (1, 0) and northeast (3, 2). Callers pass
     * only non-empty outlines.
     */
    private void applyFloorMapLimit(List<LngLatAlt> polygon) {
        double lon;
        double lat;

        double maxLon = -Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;

        for (LngLatAlt point : polygon) {
            lat = point.getLatitude();
            if (maxLat < lat) {
                maxLat = lat;
            }
            if (minLat > lat) {
                minLat = lat;
            }

            lon = point.getLongitude();
            if (maxLon < lon) {
                maxLon = lon;
            }
            if (minLon > lon) {
                minLon = lon;
            }
        }

        mFloorBoundingBox = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
        // The camera is fitted only on the first draw of a floor.
        if (mFirstDraw) {
            fitFloor();
            mFirstDraw = false;
        }
    }

    /**
     * Returns true when the rule was placed. A null coordinate list is a failure; the listener is
     * told here only for new requests, since updatePendingRules reports pending ones itself.
     */
    private boolean showRuleLayer(@NonNull CMSRule rule, RuleMarker ruleMarker, boolean isPending, RuleMarkerLoadListener listener) {
        List<Pair<Integer, LngLatAlt>> pairs = mVenueController.getRuleCoordinates(rule);

        if (pairs == null) {
            if (!isPending && listener != null) {
                listener.onFail();
            }

            return false;
        }

        // An empty list means the coordinates are not loaded yet: a new request is queued and a
        // venue update requested, and the listener waits for the retry.
        if (pairs.isEmpty()) {
            if (!isPending) {
                mPendingRules.add(new PendingRule(rule, ruleMarker, listener));

                mVenueController.updateVenue();
            }

            return false;
        } else {
            ArrayList<Pair<Integer, LatLng>> listenerPositions = new ArrayList<Pair<Integer, LatLng>>();

            // The first position reuses the given marker; each further position gets a copy with
            // the same style, so one rule can show on several floors.
            Pair<Integer, LngLatAlt> firstPosition = pairs.get(0);
            ruleMarker.setPosition(new LatLng(firstPosition.second.getLatitude(), firstPosition.second.getLongitude()));

            mRuleLayers.add(new Pair<Integer, RuleMarker>(firstPosition.first, ruleMarker));
            // The listener gets floor indices, while mRuleLayers keeps floor ids for comparing
            // with mFloorID.
            listenerPositions.add(new Pair<Integer, LatLng>(mVenueController.indexOfFloorById(firstPosition.first), ruleMarker.getPosition()));

            // Every position is recorded, but only those on the displayed floor are added to the
            // map now; updateRuleLayers adds the rest when their floor is shown.
            if (this.mFloorID == firstPosition.first) {
                addRuleMarker(ruleMarker);
            }

            RuleMarker newRuleMarker;
            if (pairs.size() > 1) {
                for (int i = 1; i < pairs.size(); i++) {
                    Pair<Integer, LngLatAlt> position = pairs.get(i);

                    newRuleMarker = new RuleMarker(ruleMarker);
                    newRuleMarker.setPosition(new LatLng(position.second.getLatitude(), position.second.getLongitude()));

                    mRuleLayers.add(new Pair<Integer, RuleMarker>(position.first, newRuleMarker));
                    listenerPositions.add(new Pair<Integer, LatLng>(mVenueController.indexOfFloorById(position.first), newRuleMarker.getPosition()));

                    if (this.mFloorID == position.first) {
                        addRuleMarker(newRuleMarker);
                    }
                }
            }

            if (listener != null) {
                listener.onSuccessful(listenerPositions);
            }

            return true;
        }
    }

    private void addRuleMarker(RuleMarker ruleMarker) {
        ruleMarker.addToMap(mGoogleMap);
    }

    /**
     * Removes every rule marker, then adds back only those whose floor id matches the displayed
     * floor.
     */
    private void updateRuleLayers() {
        for (Pair<Integer, RuleMarker> rulePair : this.mRuleLayers) {
            rulePair.second.remove();

            if (this.mFloorID == rulePair.first) {
                rulePair.second.addToMap(mGoogleMap);
            }
        }
    }

    /**
     * Called on each location update, before the distance map is cleared.
     */
    private void updateDebugLayers() {
        if (this.mShowCircles) {
            updateDistanceCircles();
        }
        updateWiBeatHighlights();
    }

    /**
     * Beacons heard since the last update are opaque, others drawn at half opacity.
     */
    private void updateWiBeatHighlights() {
        if (this.mHighlightWiBeat) {
            for (WiBeat wiBeat : mWiBeatsLayers.keySet()) {
                Marker marker = mWiBeatsLayers.get(wiBeat);
                if (mDebugDistancesHashMap.containsKey(wiBeat)) {
                    marker.setAlpha(1f);
                } else {
                    marker.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Reuses the circle of each beacon still heard, creates missing ones and removes the rest.
     * With circles for A and B and distances for A and C, A's radius changes, C's circle is
     * created and B's removed. Radius is the reported distance, in meters.
     */
    private void updateDistanceCircles() {
        Circle debugCircle;
        LngLatAlt coordinates;
        HashMap<WiBeat, Circle> currentLayers = new HashMap<>();
        for (WiBeat wiBeat : mDebugDistancesHashMap.keySet()) {
            debugCircle = this.mDebugCircleHashMap.get(wiBeat);

            if (debugCircle == null) {
                coordinates = wiBeat.getCoordinates();
                CircleOptions circleOptions = new CircleOptions().strokeWidth(mStrokeWidth)
                        .strokeColor(mFloorColor)
                        .radius(mDebugDistancesHashMap.get(wiBeat).floatValue())
                        .center(new LatLng(coordinates.getLatitude(),
                                coordinates.getLongitude()))
                        .zIndex(ADDITIONAL_Z_INDEX);
                debugCircle = mGoogleMap.addCircle(circleOptions);
            } else {
                debugCircle.setRadius(mDebugDistancesHashMap.get(wiBeat).floatValue());
            }

            currentLayers.put(wiBeat, debugCircle);
            // Taking reused entries out of the old map leaves only circles for beacons no longer
            // heard, which the next loop removes.
            this.mDebugCircleHashMap.remove(wiBeat);
        }

        for (Circle layer : this.mDebugCircleHashMap.values()) {
            layer.remove();
        }

        this.mDebugCircleHashMap = currentLayers;
    }

    /**
     * A location on another floor removes both the marker and the accuracy circle; on the
     * displayed floor they are created or moved.
     */
    private void updateLocationMarker(@NonNull LatLng location, int locationFloorId) {
        if (this.mFloorID != locationFloorId) {
            if (mAccuracyCircle != null) {
                mAccuracyCircle.remove();
                mAccuracyCircle = null;
            }

            if (mUserLocationLayer != null) {
                mUserLocationLayer.remove();
                mUserLocationLayer = null;
            }
        } else {
            // The accuracy circle has a fixed 2 m radius. It is centered on the current marker
            // position when a marker exists, so it starts where the marker's animation starts.
            if (mShowAccuracyCircle && mAccuracyCircle == null) {
                CircleOptions circleOptions = new CircleOptions().fillColor(this.mAccuracyFillColor)
                        .strokeWidth(0)
                        .radius(2.0d)
                        .zIndex(ADDITIONAL_Z_INDEX);

                if (mUserLocationLayer != null) {
                    circleOptions = circleOptions.center(mUserLocationLayer.getPosition());
                } else {
                    circleOptions = circleOptions.center(location);
                }

                this.mAccuracyCircle = mGoogleMap.addCircle(circleOptions);
            }

            if (mUserLocationLayer == null) {
                // The custom drawable wins only when one was set.
                int resourceId = R.drawable.location;
                if (userLocationDrawableId != -1) {
                    resourceId = userLocationDrawableId;
                }
                MarkerOptions markerOptions = new MarkerOptions().position(location)
                        .zIndex(POSITION_Z_INDEX)
                        .icon(BitmapDescriptorFactory.fromResource(resourceId))
                        .anchor(0.5f, 0.5f);
                mUserLocationLayer = mGoogleMap.addMarker(markerOptions);
            } else {
                // An existing marker glides to the new position instead of jumping.
                animateUserLocationMarker(location);
            }
        }
    }

    /**
     * Animates the marker over 300 ms by linear interpolation between start and target, reposting
     * about every 16 ms. At 150 ms, t is 0.5 and the marker sits midway. The loop stops once t
     * reaches 1 or the marker has been removed.
     */
    private void animateUserLocationMarker(final LatLng newLocation) {
        final LatLng startLatLng = mUserLocationLayer.getPosition();
        final long start = SystemClock.uptimeMillis();
        final long duration = 300;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mUserLocationLayer != null) {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    double t = Math.min(1.0, (double) elapsed / duration);

                    double lng = t * newLocation.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * newLocation.latitude + (1 - t) * startLatLng.latitude;

                    LatLng location = new LatLng(lat, lng);

                    mUserLocationLayer.setPosition(location);

                    // The accuracy circle follows the marker on each frame.
                    if (mShowAccuracyCircle) {
                        mAccuracyCircle.setCenter(location);
                    }

                    if (t < 1.0) {
                        mHandler.postDelayed(this, 16);
                    }
                }
            }
        });
    }

    /**
     * The controller is registered once per action; unsubscribesToVenueUpdate removes it from all
     * four with a single call.
     */
    private void subscribesToVenueUpdate() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(this.mVenueController, new IntentFilter(VenueManager.VENUE_UPDATED_ACTION));
        localBroadcastManager.registerReceiver(this.mVenueController, new IntentFilter(VenueManager.WI_BEATS_UPDATED_ACTION));
        localBroadcastManager.registerReceiver(this.mVenueController, new IntentFilter(VenueManager.VENUE_UPDATE_ERROR));
        localBroadcastManager.registerReceiver(this.mVenueController, new IntentFilter(VenueManager.WI_BEATS_UPDATE_ERROR));
    }

    private void unsubscribesToVenueUpdate() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.unregisterReceiver(this.mVenueController);
    }

    /**
     * Same computation as applyFloorMapLimit for outlines given as LatLng.
     */
    private void applyFloorOSMapLimit(List<LatLng> polygon) {
        double lon;
        double lat;

        double maxLon = -Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;

        for (LatLng point : polygon) {
            lat = point.latitude;
            if (maxLat < lat) {
                maxLat = lat;
            }
            if (minLat > lat) {
                minLat = lat;
            }

            lon = point.longitude;
            if (maxLon < lon) {
                maxLon = lon;
            }
            if (minLon > lon) {
                minLon = lon;
            }
        }

        mFloorBoundingBox = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
        if (mFirstDraw) {
            fitFloor();
            mFirstDraw = false;
        }
    }

    /**
     * Room type decides style and list: corridors use passage colors in the passage list, stairs
     * and elevators use floor stroke with stairs fill, and other rooms use zone colors, both in
     * the zone list. Null room or door lists are skipped.
     */
    private void addOSMRoomLayers(com.quasavia.wibeat.sdk.rtls.map.osm.Floor floor) {
        ArrayList<Room> rooms = floor.getRooms();
        if (rooms != null) {
            for (Room room : rooms) {
                List<LatLng> points = room.getPoints();

                PolygonOptions polygonOptions = new PolygonOptions().strokeWidth(mStrokeWidth)
                        .add(points.toArray(new LatLng[points.size()]))
                        .zIndex(ZONES_Z_INDEX)
                        .strokeColor(mZoneColor)
                        .fillColor(mZoneFillColor);


                if (room.getType() == Room.Type.CORRIDOR) {
                    polygonOptions.strokeColor(mPassageColor)
                            .fillColor(mPassageFillColor);

                    mPassageLayers.add(mGoogleMap.addPolygon(polygonOptions));
                } else if (room.getType() == Room.Type.STAIRS || room.getType() == Room.Type.ELEVATOR) {
                    polygonOptions.strokeColor(mFloorColor)
                            .fillColor(mStairsFillColor);

                    mZoneLayers.add(mGoogleMap.addPolygon(polygonOptions));
                } else {
                    polygonOptions.strokeColor(mZoneColor)
                            .fillColor(mZoneFillColor);

                    mZoneLayers.add(mGoogleMap.addPolygon(polygonOptions));
                }
            }
        }

        ArrayList<Door> doors = floor.getDoors();
        if (doors != null) {
            // Each door is a small circle of 0.15 m radius at marker z-index, above the rooms.
            for (Door door : doors) {
                int color = Color.parseColor("#7f000000");

                CircleOptions circleOptions = new CircleOptions().fillColor(color)
                        .radius(0.15f)
                        .center(door.getCoordinates())
                        .zIndex(MARKER_Z_INDEX)
                        .strokeColor(color);

                doorLayers.add(mGoogleMap.addCircle(circleOptions));
            }
        }
    }

    /**
     * Draws the OSM floor outline at FLOOR_Z_INDEX; the points are passed as given.
     */
    private void addOSMFloorLayer(List<LatLng> polygon) {
        PolygonOptions polygonOptions = new PolygonOptions().strokeWidth(mStrokeWidth)
                .strokeColor(mFloorColor)
                .fillColor(mFloorFillColor)
                .zIndex(FLOOR_Z_INDEX)
                .add(polygon.toArray(new LatLng[polygon.size()]));

        mFloorLayer = mGoogleMap.addPolygon(polygonOptions);
    }

    /**
     * onLocationUpdate gets the floor index and smoothed position, onScanFail each scan error from
     * the RTLS manager, and onLocationFail the timeout that also stops updates.
     */
    public interface OnLocationChangeListener {
        void onLocationUpdate(int floorIndex, LatLng location);

        void onScanFail(ScanError error);

        void onLocationFail();
    }

    /**
     * Holds what showRuleLayer needs to retry a rule and to report its outcome to the caller's
     * listener.
     */
    private static class PendingRule {
        public CMSRule rule;
        public RuleMarker ruleMarker;
        public RuleMarkerLoadListener listener;

        public PendingRule(CMSRule rule, RuleMarker ruleMarker, RuleMarkerLoadListener listener) {
            this.rule = rule;
            this.ruleMarker = ruleMarker;
            this.listener = listener;
        }
    }
}
