// Stand-in for Google Maps (Play services), which can't be had here: not the real library. It
// keeps the shapes added, the camera and its move listener, and draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;

    /**
     * The world is 256 dp wide at zoom 0, and twice as wide at each next level.
     */
    private static final double WORLD_SIZE_DP = 256;

    private final Fragment mFragment;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();
    private int mMarkerCount;
    private float mMinZoom = 2f;
    private float mMaxZoom = 21f;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), mMinZoom);
    private OnCameraMoveListener mOnCameraMoveListener;

    /**
     * @param fragment the map's fragment, whose view size is used to fit bounds
     */
    GoogleMap(Fragment fragment) {
        mFragment = fragment;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * No base map is drawn whatever the type.
     */
    public void setMapType(int mapType) {
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
        mCameraPosition = new CameraPosition(mCameraPosition.target, clampZoom(mCameraPosition.zoom));
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
        mCameraPosition = new CameraPosition(mCameraPosition.target, clampZoom(mCameraPosition.zoom));
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Moves at once and then tells the camera move listener.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.mBounds != null) {
            LatLngBounds bounds = update.mBounds;
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            mCameraPosition = new CameraPosition(center, clampZoom(zoomToFit(bounds, update.mPadding)));
        } else {
            mCameraPosition = new CameraPosition(update.mTarget, mCameraPosition.zoom);
        }

        if (mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
    }

    /**
     * Nothing is drawn, so there is nothing to animate: the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mMarkerCount++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(mCircles);
        mCircles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay groundOverlay = new GroundOverlay(options, mGroundOverlays);
        mGroundOverlays.add(groundOverlay);
        return groundOverlay;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    /**
     * Nothing is drawn, so nothing is tapped: the listener is not kept.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * Nothing is drawn, so nothing is tapped: the listener is not kept.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
    }

    // Stand-in only: what a real map would show, for tests.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(mPolygons);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(mGroundOverlays);
    }

    private float clampZoom(float zoom) {
        return Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
    }

    /**
     * The largest zoom at which the bounds fit the map view less the padding (Web Mercator).
     */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        View view = mFragment.getView();
        double width = 1;
        double height = 1;
        if (view != null) {
            float density = view.getResources().getDisplayMetrics().density;
            width = Math.max(1, view.getWidth() - 2 * padding) / density;
            height = Math.max(1, view.getHeight() - 2 * padding) / density;
        }

        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);

        double zoom = Math.min(log2(width / (WORLD_SIZE_DP * lngFraction)),
                log2(height / (WORLD_SIZE_DP * latFraction)));
        return (float) zoom;
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }
}
