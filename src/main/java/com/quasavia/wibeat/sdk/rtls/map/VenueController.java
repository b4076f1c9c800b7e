/*
 * Keeps a venue map in step with venue data, which comes either from the SDK's venue manager or
 * from a parsed OSM file. The constructor takes the cached venue and asks for a sync. Broadcasts
 * from the sync arrive in onReceive and refresh the wiBeats, the floors and the listeners.
 * setVisibleFloor is the central step: it sets the floor on the map, filters wiBeats to that floor
 * and starts loading the floor's background image. Backgrounds are fetched with OkHttp, trying a
 * "large" variant first, and are cached on disk under the hash of their URL. When OSM mode is on,
 * floors come from the OSM venue, while the cloud venue still supplies background images, matched
 * by floor id.
 */
package com.quasavia.wibeat.sdk.rtls.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.VenueManager;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Floor;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.rtls.map.osm.OSMParser;
import com.quasavia.wibeat.sdk.rtls.map.routing.Route;
import com.quasavia.wibeat.sdk.rtls.map.routing.RouteGenerator;
import com.quasavia.wibeat.sdk.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.geojson.LngLatAlt;

/**
 * Receives venue manager broadcasts in onReceive. The same instance also handles floor switching,
 * listener registration, OSM loading and routing for the map.
 */
public class VenueController extends BroadcastReceiver {

    private static final String TAG = VenueMap.class.getSimpleName();

    private VenueMap mVenueMap;
    private volatile Venue mVenue;
    private List<WiBeat> mWiBeatList;
    /**
     * Id of the visible floor, read by updateWiBeats to filter beacons and by background callbacks
     * to drop images that arrive after the floor has changed.
     */
    private volatile long mFloorID;
    private final OkHttpClient mOkHttpClient;
    private File mBackgroundImagesDir;
    /**
     * Index into the floor list of whichever source is active. setVenue can set it to -1 when the
     * cloud venue has no floors.
     */
    private int mVisibleFloorIndex = 0;
    /**
     * Cloud mode stores the floor's index and name. OSM mode stores the level and a display label.
     * These pairs back getFloorsNames and getCountOfFloors.
     */
    private ArrayList<Pair<String, String>> mFloorNamesList = new ArrayList<>();
    private HashSet<VenueChangeListener> mVenueChangeListeners = new HashSet<>();
    private HashSet<VenueLoadListener> mVenueLoadListeners = new HashSet<>();
    /**
     * Chooses which listeners hear about a result: load listeners until the first success or
     * failure, change listeners after that.
     */
    private boolean mVenueReady;
    /**
     * In-flight background downloads keyed by image URL hashCode. A present key stops a second
     * request for the same image, and release cancels whatever is left.
     */
    private Map<Integer, Call> mBackgroundCallMap = new ConcurrentHashMap<>();

    /**
     * Background URL and extent found by findBackgroundForOSM for the visible OSM floor. Both are
     * null when no cloud floor matches.
     */
    private String osmBackgroundUrl;
    private double[] osmBackgroundBounds;
    private volatile boolean osmMap;
    private volatile com.quasavia.wibeat.sdk.rtls.map.osm.Venue osmVenue;

    /**
     * The cache directory, HTTP client and map are assigned before setVenue, because setVenue goes
     * through setVisibleFloor into loadFloorBackground and mVenueMap, which use all three.
     */
    VenueController(VenueMap venueMap, @NonNull Context context) {
        initBackgroundsCacheDir(context);
        mOkHttpClient = new OkHttpClient.Builder().build();
        mVenueMap = venueMap;
        VenueManager venueManager = QuasaviaSDK.getVenueManager();
        mWiBeatList = venueManager.getWiBeatList();
        Venue venue = venueManager.getVenue();
        if (venue != null) {
            setVenue(venue);
            mVenueReady = true;
        }
        // Sync is requested even when a cached venue exists. Its outcome comes back through
        // onReceive as broadcasts.
        venueManager.runSynchronization();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        VenueManager venueManager = QuasaviaSDK.getVenueManager();
        // The actions are checked one after another rather than as a chain, so each intent runs
        // only the block whose action matches.
        if (VenueManager.WI_BEATS_UPDATED_ACTION.equals(intent.getAction())) {
            mWiBeatList = venueManager.getWiBeatList();
            updateWiBeats();
            // The map's pending rules are refreshed only after the new beacon list is stored and
            // drawn.
            mVenueMap.updatePendingRules();
            for (VenueChangeListener listener : mVenueChangeListeners) {
                listener.onWiBeatsUpdated();
            }
        }
        if (VenueManager.WI_BEATS_UPDATE_ERROR.equals(intent.getAction())) {
            Throwable th = (Throwable) intent.getSerializableExtra(VenueManager.UPDATE_ERROR_KEY);
            mVenueMap.clearPendingRules();
            for (VenueChangeListener listener : mVenueChangeListeners) {
                listener.onWiBeatsUpdateError(th);
            }
        }
        if (VenueManager.VENUE_UPDATED_ACTION.equals(intent.getAction())) {
            Venue venue = venueManager.getVenue();
            if (venue != null) {
                // Cached images not referenced by the new venue are deleted before anything else
                // uses the venue.
                clearBackgroundCache(venue);
                // In OSM mode the cloud venue is only kept for background lookup. Floors and names
                // stay on the OSM data, and no listeners are told.
                if (osmMap) {
                    mVenue = venue;
                    // The background is looked up again only if none was found yet for the visible
                    // OSM floor.
                    if (osmBackgroundUrl == null) {
                        findBackgroundForOSM();
                        loadFloorBackground(osmBackgroundUrl, osmBackgroundBounds);
                    }
                } else {
                    setVenue(venue);
                    if (!mVenueReady) {
                        // Iterates over a copy, so a listener that removes itself during
                        // onVenueLoaded does not break the loop.
                        for (VenueLoadListener listener : new ArrayList<>(mVenueLoadListeners)) {
                            listener.onVenueLoaded();
                        }
                        mVenueReady = true;
                    } else {
                        for (VenueChangeListener listener : mVenueChangeListeners) {
                            listener.onVenueUpdated();
                        }
                    }
                }
            }
        }
        // Venue errors are ignored in OSM mode, where the venue shown comes from the parsed OSM
        // data.
        if (!osmMap && VenueManager.VENUE_UPDATE_ERROR.equals(intent.getAction())) {
            Throwable th = (Throwable) intent.getSerializableExtra(VenueManager.UPDATE_ERROR_KEY);
            if (!mVenueReady) {
                for (VenueLoadListener listener : mVenueLoadListeners) {
                    listener.onVenueLoadError(th);
                }
                mVenueReady = true;
            } else {
                for (VenueChangeListener listener : mVenueChangeListeners) {
                    listener.onVenueUpdateError(th);
                }
            }
        }
    }

    /**
     * Out-of-range indexes and calls with no venue for the active mode do nothing. A valid index
     * always redraws the floor, beacons and background, but listeners are told only when the index
     * actually changes.
     */
    public void setVisibleFloor(int floorIndex) {
        if (!osmMap && mVenue != null && floorIndex >= 0) {
            List<Floor> floorList = mVenue.getFloors();
            if (floorList != null && floorIndex < floorList.size()) {
                Floor floor = floorList.get(floorIndex);
                // mFloorID is set before updateWiBeats so the beacon filter uses the new floor.
                mFloorID = floor.getUid();
                mVenueMap.setVisibleFloor(floor);
                updateWiBeats();
                if (mVisibleFloorIndex != floorIndex) {
                    mVisibleFloorIndex = floorIndex;
                    for (VenueChangeListener listener : mVenueChangeListeners) {
                        listener.onVisibleFloorChanged(mVisibleFloorIndex);
                    }
                }
                loadFloorBackground(floor.getImage(), floor.getImageExtent());
            }
        }
        else if(osmMap && osmVenue != null && floorIndex >= 0) {
            ArrayList<com.quasavia.wibeat.sdk.rtls.map.osm.Floor> floorList = osmVenue.getFloors();
            if(floorList!=null && floorIndex < floorList.size()) {
                com.quasavia.wibeat.sdk.rtls.map.osm.Floor floor = floorList.get(floorIndex);
                mFloorID = floor.getId();
                mVenueMap.setVisibleFloor(floor);
                updateWiBeats();
                if (mVisibleFloorIndex != floorIndex) {
                    mVisibleFloorIndex = floorIndex;
                    for (VenueChangeListener listener : mVenueChangeListeners) {
                        listener.onVisibleFloorChanged(mVisibleFloorIndex);
                    }
                }
            }
            // Unlike the cloud branch, the OSM background lookup runs even when the index is past
            // the floor list. findBackgroundForOSM then clears the URL, and loadFloorBackground
            // ignores it.
            findBackgroundForOSM();
            loadFloorBackground(osmBackgroundUrl, osmBackgroundBounds);
        }
    }

    public int getVisibleFloor() {
        return mVisibleFloorIndex;
    }

    public List<Pair<String, String>> getFloorsNames() {
        return mFloorNamesList;
    }

    public int getCountOfFloors() {
        return mFloorNamesList.size();
    }

    public void addVenueChangeListener(VenueChangeListener venueChangeListener) {
        mVenueChangeListeners.add(venueChangeListener);
    }

    public void removeVenueChangeListener(VenueChangeListener venueChangeListener) {
        mVenueChangeListeners.remove(venueChangeListener);
    }

    /**
     * A listener added after the venue is ready gets onVenueLoaded right away. This needs a cloud
     * venue to be present: an OSM venue alone does not trigger it.
     */
    public void addVenueLoadListener(VenueLoadListener venueLoadListener) {
        mVenueLoadListeners.add(venueLoadListener);
        if (mVenueReady && mVenue != null) {
            venueLoadListener.onVenueLoaded();
        }
    }

    public void removeVenueLoadListener(VenueLoadListener venueLoadListener) {
        mVenueLoadListeners.remove(venueLoadListener);
    }

    public void updateVenue() {
        QuasaviaSDK.getVenueManager().runSynchronization();
    }

    /**
     * Parsing results come back through the shared callback from getOSMCallback, which switches
     * the controller into OSM mode on success.
     */
    public void setOSM(@NonNull File osm) {
        OSMParser.parse(osm, getOSMCallback());
    }

    public void setOSM(@NonNull InputStream osm) {
        OSMParser.parse(osm, getOSMCallback());
    }

    public boolean isOSMSetted() {
        return osmMap;
    }

    /**
     * Leaves OSM mode. If a cloud venue is present, setVenue rebuilds the floor names and shows
     * the clamped current floor from it.
     */
    public void clearOSM() {
        osmVenue = null;
        osmMap = false;
        if (mVenue != null) {
            setVenue(mVenue);
        }
    }

    /**
     * Routing works only on a parsed OSM venue; otherwise fail is called at once on the caller's
     * thread. The Handler binds to the calling thread's Looper, so found or fail is delivered back
     * on that thread, while route generation runs on a new thread.
     */
    public void getRoute(int startFloorLevel, @NonNull LatLng startPoint,
                         int endFloorLevel, @NonNull LatLng endPoint,
                         @NonNull RouteGeneratorCallback callback) {
        if(!osmMap || osmVenue==null) {
            callback.fail();
            return;
        }

        Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                RouteGenerator routeGenerator = new RouteGenerator(osmVenue);
                final Route route = routeGenerator.generateRoute(startFloorLevel, startPoint, endFloorLevel, endPoint);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(route != null) {
                            callback.found(route);
                        }
                        else {
                            callback.fail();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Pairs each known beacon with every rule beacon that has the same major and minor, giving its
     * floor id and coordinates. It returns null when no beacon list is loaded, and an empty list
     * when nothing matches. A rule listing the same major and minor twice produces two entries for
     * that beacon.
     */
    List<Pair<Integer, LngLatAlt>> getRuleCoordinates(@NonNull CMSRule rule) {
        ArrayList<Pair<Integer, LngLatAlt>> result = new ArrayList<>(1);
        if (mWiBeatList == null || mWiBeatList.isEmpty()) {
            result = null;
        } else {
            for (WiBeat wiBeat : mWiBeatList) {
                for (int index = 0; index < rule.getWiBeats().length; index++) {
                    CMSRule.WiBeat ruleWiBeat = rule.getWiBeats()[index];
                    if (ruleWiBeat.getMajor() == wiBeat.getMajor() && ruleWiBeat.getMinor() == wiBeat.getMinor()) {
                        result.add(new Pair<>(wiBeat.getFloorId(), wiBeat.getCoordinates()));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the position of the floor with that id in the active source's floor list, or -1 if
     * it is absent. OSM mode compares OSM floor ids, and cloud mode compares floor uids. OSM mode
     * expects osmVenue to be set.
     */
    int indexOfFloorById(int floorId) {
        if(osmMap) {
            ArrayList<com.quasavia.wibeat.sdk.rtls.map.osm.Floor> floors = osmVenue.getFloors();
            if(floors != null && floors.size()>0) {
                for (int i=0; i<floors.size(); i++) {
                    if(floors.get(i).getId() == floorId){
                        return i;
                    }
                }
            }
        } else {
            if (mVenue != null) {
                List<Floor> allFloors = mVenue.getFloors();
                if (allFloors != null && allFloors.size() > 0) {
                    for (int i = 0; i < allFloors.size(); i++) {
                        if (allFloors.get(i).getUid() == floorId) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Requests the background for the current floor again without changing floors, for example
     * after backgrounds are switched back on.
     */
    void showFloorBackground() {
        if(osmMap) {
            findBackgroundForOSM();
            loadFloorBackground(osmBackgroundUrl, osmBackgroundBounds);
        } else if(mVenue != null && mVisibleFloorIndex >=0 ) {
            List<Floor> floorList = mVenue.getFloors();
            if (floorList != null && mVisibleFloorIndex < floorList.size()) {
                Floor floor = floorList.get(mVisibleFloorIndex);
                loadFloorBackground(floor.getImage(), floor.getImageExtent());
            }
        }
    }

    /**
     * Cancels every queued background download and empties the map, so later loads for the same
     * URLs start fresh.
     */
    void release() {
        // cancel pending background requests.
        for (Call call : mBackgroundCallMap.values()) {
            call.cancel();
        }
        mBackgroundCallMap.clear();
    }

    /**
     * Sends only the beacons whose floor id equals mFloorID. An empty or missing list still sends
     * an empty list, which clears the shown beacons.
     */
    private void updateWiBeats() {
        ArrayList<WiBeat> levelBeats = new ArrayList<>();
        if (mWiBeatList != null) {
            for (WiBeat b : mWiBeatList) {
                if (b.getFloorId() == mFloorID)
                    levelBeats.add(b);
            }
        }
        mVenueMap.displayWiBeats(levelBeats);
    }

    /**
     * Rebuilds the floor names from the cloud venue and keeps the visible index inside the new
     * floor list.
     */
    private void setVenue(Venue venue) {
        mVenue = venue;
        mFloorNamesList.clear();
        if (mVenue != null) {
            List<Floor> floorList = mVenue.getFloors();
            if (floorList != null) {
                for (Floor floor : floorList) {
                    mFloorNamesList.add(new Pair<>(floor.getIndex(), floor.getName()));
                }
                // Clamps the index to the last floor. An empty floor list yields -1, which
                // setVisibleFloor ignores; a later list with floors starts again on the first.
                if (mVisibleFloorIndex < 0) {
                    mVisibleFloorIndex = 0;
                }
                if (floorList.size() <= mVisibleFloorIndex) {
                    mVisibleFloorIndex = floorList.size() - 1;
                }
            }
        }
        // Called even when the index is unchanged, so the map redraws the floor from the new venue
        // data.
        setVisibleFloor(mVisibleFloorIndex);
    }

    /**
     * Uses external cache storage if available and internal cache otherwise, then puts the images
     * in a "floorImages" subfolder.
     */
    private void initBackgroundsCacheDir(@NonNull Context context) {
        mBackgroundImagesDir = context.getExternalCacheDir();
        if (mBackgroundImagesDir == null) {
            mBackgroundImagesDir = context.getCacheDir();
        }
        mBackgroundImagesDir = new File(mBackgroundImagesDir, "floorImages");
        if (!mBackgroundImagesDir.exists()) {
            mBackgroundImagesDir.mkdir();
        }
    }

    /**
     * Cached files are named String.valueOf(url.hashCode()), the same naming used by
     * loadFloorBackground. Any file whose name does not match a current floor image is deleted. A
     * venue with a null floor list deletes nothing.
     */
    private void clearBackgroundCache(@NonNull Venue venue) {
        List<Floor> floorList = venue.getFloors();
        if (floorList != null) {
            Set<String> imagesNames = new HashSet<>();
            for (Floor floor : floorList) {
                if (!TextUtils.isEmpty(floor.getImage())) {
                    imagesNames.add(String.valueOf(floor.getImage().hashCode()));
                }
            }
            File[] files = mBackgroundImagesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!imagesNames.contains(file.getName())) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * The extent is read as [west lng, south lat, east lng, north lat]: index 1 and 0 give the
     * southwest corner, and 3 and 2 give the northeast. An empty URL does nothing, and a URL
     * already being downloaded is skipped.
     */
    private void loadFloorBackground(String imageUrl, double[] imageExtent) {
        if (!TextUtils.isEmpty(imageUrl)) {
            final int imageHash = imageUrl.hashCode();
            if (!mBackgroundCallMap.containsKey(imageHash)) {
                final LatLngBounds latLngBounds = new LatLngBounds(
                        new LatLng(imageExtent[1], imageExtent[0]),
                        new LatLng(imageExtent[3], imageExtent[2]));
                // The cache file name is the URL hash, so a URL that changes gets a new file
                // rather than reusing the old one.
                final File imageFile = new File(mBackgroundImagesDir, String.valueOf(imageHash));
                if (imageFile.exists()) {
                    Log.d(TAG, "Background from cache");
                    Bitmap bitmap = null;
                    try (FileInputStream inputStream = new FileInputStream(imageFile)) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (IOException ignored) {
                    }

                    if (bitmap != null) {
                        mVenueMap.displayBackground(latLngBounds, bitmap);
                        return;
                    } else {
                        // A cached file that does not decode is deleted and fetched again over the
                        // network.
                        imageFile.delete();
                    }
                }

                final Request request = new Request.Builder()
                        .url(imageUrl)
                        .build();

                // The "large" variant is requested first. The plain URL is only used if the large
                // one returns 404.
                final Request largeRequest = new Request.Builder()
                        .url(generateLargeImageUrl(imageUrl))
                        .build();

                Call call = mOkHttpClient.newCall(largeRequest);
                // The call is registered before enqueue, so a repeat request for the same URL made
                // meanwhile is skipped.
                mBackgroundCallMap.put(imageHash, call);
                call.enqueue(new Callback() {
                    // Captures the floor at request time, so an image that arrives after the user
                    // switched floors is saved but not shown.
                    private final long mImageFloorID = mFloorID;
                    // Lets the 404 fallback happen only once. The retry reuses this callback, so a
                    // second 404 ends the load.
                    private volatile boolean largeLoading = true;

                    @Override
                    public void onFailure(Call call, IOException e) {
                        mBackgroundCallMap.remove(imageHash);
                        Log.d(TAG, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        mBackgroundCallMap.remove(imageHash);
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Background loaded");
                            // When backgrounds are disabled, the raw response bytes are cached
                            // without decoding, ready for a later showFloorBackground.
                            if (mVenueMap.isFloorBackgroundEnabled()) {
                                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                if (bitmap != null) {
                                    // save bitmap to cache
                                    try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                                        // PNG is lossless, so the quality argument of 0 has no
                                        // effect on the saved image.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                                    } catch (IOException e) {
                                        Log.d(TAG, e.getMessage());
                                    }
                                    // displaying image
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mVenueMap.isFloorBackgroundEnabled() && mImageFloorID == mFloorID) {
                                                mVenueMap.displayBackground(latLngBounds, bitmap);
                                            }
                                        }
                                    });
                                }
                            } else { // save only
                                try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                                    copyStream(response.body().byteStream(), outputStream);
                                }
                            }
                        } else if (response.code() == 404 && largeLoading) {
                            // no large image available, fall back to the original one
                            largeLoading = false;
                            Call call2 = mOkHttpClient.newCall(request);
                            mBackgroundCallMap.put(imageHash, call2);
                            call2.enqueue(this);
                        }
                        response.close();
                    }

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
                        final byte buffer[] = new byte[1024];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                    }
                });
            }
        }
    }

    @NonNull
    private String generateLargeImageUrl(String baseImageUrl) {
        String[] array = baseImageUrl.split("/");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length - 1; i++) {
            builder.append(array[i]).append("/");
        }
        builder.append("large/").append(array[array.length - 1]);
        return builder.toString();
    }

    /**
     * Success moves the controller into OSM mode before listeners are told. Failure is logged, and
     * it is reported to load listeners on first use and to change listeners afterwards.
     */
    private OSMParser.OSMParserCallback getOSMCallback() {
        return new OSMParser.OSMParserCallback() {
            @Override
            public void successfully(com.quasavia.wibeat.sdk.rtls.map.osm.Venue venue) {
                setOSMVenue(venue);
                if (!mVenueReady) {
                    for (VenueLoadListener listener : new ArrayList<>(mVenueLoadListeners)) {
                        listener.onVenueLoaded();
                    }
                    mVenueReady = true;
                } else {
                    for (VenueChangeListener listener : mVenueChangeListeners) {
                        listener.onVenueUpdated();
                    }
                }
            }
            @Override
            public void fail(Throwable th) {
                QuasaviaSDK.getLogger().error("Fail to load OSM: "+th.getMessage());
                if (!mVenueReady) {
                    for (VenueLoadListener listener : mVenueLoadListeners) {
                        listener.onVenueLoadError(th);
                    }
                    mVenueReady = true;
                } else {
                    for (VenueChangeListener listener : mVenueChangeListeners) {
                        listener.onVenueUpdateError(th);
                    }
                }
            }
        };
    }

    /**
     * Every successful parse resets the visible index to 0. Labels shift non-negative levels by
     * one: level 0 shows "1", level 2 shows "3", and level -1 stays "-1".
     */
    private void setOSMVenue(com.quasavia.wibeat.sdk.rtls.map.osm.Venue venue) {
        osmVenue = venue;
        osmMap = true;

        //Floor panel initialization
        mFloorNamesList.clear();
        if (osmVenue != null) {
            ArrayList<com.quasavia.wibeat.sdk.rtls.map.osm.Floor> floorList = osmVenue.getFloors();
            if (floorList != null) {
                String name;
                for (com.quasavia.wibeat.sdk.rtls.map.osm.Floor floor : floorList) {
                    int level = floor.getLevel();
                    name = String.valueOf(level < 0 ? level : level+1);
                    mFloorNamesList.add(new Pair<>(String.valueOf(level), name));
                }
                mVisibleFloorIndex = 0;
            }
        }

        setVisibleFloor(mVisibleFloorIndex);
    }

    /**
     * Matches the visible OSM floor's id against the cloud floor uids to borrow that floor's image
     * and extent. Both are cleared when there is no cloud venue, the index is out of range or no
     * uid matches. It expects osmVenue to be set.
     */
    private void findBackgroundForOSM() {
        if(mVenue != null && mVenue.getFloors() != null && mVisibleFloorIndex < osmVenue.getFloors().size()) {
            long visibleOSMFloorId = osmVenue.getFloors().get(mVisibleFloorIndex).getId();

            for(Floor floor:mVenue.getFloors()) {
                if(floor.getUid() == visibleOSMFloorId) {
                    osmBackgroundUrl = floor.getImage();
                    osmBackgroundBounds = floor.getImageExtent();
                    return;
                }
            }
            osmBackgroundUrl = null;
            osmBackgroundBounds = null;
        }
        else {
            osmBackgroundUrl = null;
            osmBackgroundBounds = null;
        }
    }

    /**
     * Callbacks after the first load: floor switches, beacon refreshes and venue refreshes, plus
     * their errors.
     */
    public interface VenueChangeListener {

        void onVisibleFloorChanged(int floorIndex);

        void onWiBeatsUpdated();

        void onWiBeatsUpdateError(Throwable th);

        void onVenueUpdated();

        void onVenueUpdateError(Throwable th);
    }

    /**
     * Receives the first venue load result, from a cloud sync or an OSM parse.
     */
    public interface VenueLoadListener {

        void onVenueLoaded();

        void onVenueLoadError(Throwable th);
    }

    /**
     * Receives the result of getRoute on the thread that called it.
     */
    public interface RouteGeneratorCallback {
        void found(Route route);
        void fail();
    }
}
