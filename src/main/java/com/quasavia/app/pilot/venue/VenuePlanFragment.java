/*
 * Shows an indoor venue map from the SDK's VenueMapFragment, lets the user switch floors, place
 * start and end markers and draw a route between them, and can highlight the places of a CMS rule.
 * onViewCreated finds the map fragment and asks for the map asynchronously; initMap then installs
 * the marker-click, venue-load and venue-change listeners, and updateUi switches between the
 * loading, loaded and error layouts. Route state lives in from/to, their markers, the destination
 * pin and the polyline, and removeRoute and changeFloor reset these together. A rule stored by
 * showRule is drawn by show() and drawn again on each venue load or update.
 */
package com.quasavia.app.pilot.venue;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quasavia.app.pilot.R;
import com.quasavia.app.pilot.Utils;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.rtls.map.OnVenueMapReadyCallback;
import com.quasavia.wibeat.sdk.rtls.map.RuleMarkerLoadListener;
import com.quasavia.wibeat.sdk.rtls.map.VenueController;
import com.quasavia.wibeat.sdk.rtls.map.VenueMap;
import com.quasavia.wibeat.sdk.rtls.map.VenueMapFragment;
import com.quasavia.wibeat.sdk.rtls.map.routing.Route;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VenuePlanFragment extends Fragment {

    private static final String TAG = VenuePlanFragment.class.getSimpleName();

    public static final byte ZOOM_LEVEL = 21;

    /**
     * States accepted by updateUi; the switch there has no default, so any other value leaves
     * every view unchanged.
     */
    private static final int LOADED = 1;
    private static final int LOADING = 2;
    private static final int ERROR = 3;

    // коды запросов разрешения и включения Bluetooth
    private static final int REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Looked up in onViewCreated, first among child fragments and then in the enclosing fragment
     * manager.
     */
    private VenueMapFragment mapFragment;

    private View noVenueText;

    /**
     * Both stay null until initMap runs from the asynchronous map callback; show,
     * updateUi(LOADED), showAllFloors, changeFloor and route dereference them, so they must only
     * run after that.
     */
    private VenueMap map;
    private VenueController venueController;

    private View floorButton;

    private TextView floorName;
    private ProgressBar progressBar;
    private ProgressBar progressBarBig;
    private FloatingActionButton navigate;
    private FloatingActionButton routing;

    /**
     * A non-null polyline means a route is on screen; the routing button uses this to choose
     * between clearing the route and prompting for endpoints.
     */
    private Polyline polyline;
    private TextView distanceText;
    private CardView distanceLayout;
    /**
     * markerFrom and markerTo are set and cleared together with from and to; pin is an extra
     * marker drawn at the destination.
     */
    private Marker markerFrom;
    private Marker markerTo;
    private Marker pin;

    /**
     * from and to are the route endpoints; lastLatLng is the latest position from the location
     * listener, cleared on a floor change from the dialog and on location or scan failure.
     */
    private LatLng from;
    private LatLng to;
    private LatLng lastLatLng;

    private View bottomLayout;
    private View searchPopup;

    /**
     * Set by setOsmMap: true only after an OSM file was handed to the controller.
     */
    private boolean isOsm;
    private boolean mapIsReady;

    /**
     * Set when location updates start and cleared once the first user-requested fix has been
     * handled, so the camera jumps to the user only once per request.
     */
    private boolean isNeedDetectMyLocation;
    /**
     * Kept so that at most one "found location" dialog is open; its dismiss listener resets it to
     * null.
     */
    private AlertDialog foundLocationDialog;
    private AlertDialog routingDialog;

    /**
     * Markers drawn when a rule matches several places; tapping one makes it the destination and
     * removes all of them.
     */
    private List<Marker> pins = new ArrayList<>();

    /**
     * Set by showRule and not cleared after drawing, so every venue load or update draws it again
     * through isNeedDrawRule.
     */
    private CMSRule rule;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates the layout and caches every view that updateUi and the route code touch later;
        // the navigate and routing buttons start hidden.
        View result = inflater.inflate(R.layout.f_venue_plan, container, false);

        // если карта не задана, то показываем надпись
        noVenueText = result.findViewById(R.id.no_venue_text);

        progressBarBig = (ProgressBar) result.findViewById(R.id.progress_bar_big);

        navigate = (FloatingActionButton) result.findViewById(R.id.map_navigate);
        navigate.setVisibility(View.GONE);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // With a route drawn, a tap clears the whole route including both markers; otherwise
        // tryRouting tells the user which endpoint is still missing.
        routing = (FloatingActionButton) result.findViewById(R.id.routing);
        routing.setVisibility(View.GONE);
        routing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (polyline != null) {
                    removeRoute();
                } else {
                    tryRouting();
                }
            }
        });

        // кнопка для этажей, по умолчанию видимая
        floorButton = result.findViewById(R.id.map_floor_button);
        // The floor button and the floor name at the bottom both open the same floor chooser;
        // updateUi decides whether the name is clickable.
        floorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllFloors();
            }
        });

        // рамка внизу с информацией об этаже
        bottomLayout = result.findViewById(R.id.map_bottom_layout);

        // текстовое поле внизу с названием этажа
        floorName = (TextView) result.findViewById(R.id.map_floor_name);
        floorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllFloors();
            }
        });

        // использутся для показа загрузки
        progressBar = (ProgressBar) result.findViewById(R.id.progress_bar);

        searchPopup = result.findViewById(R.id.searching);

        distanceText = (TextView) result.findViewById(R.id.distance);
        distanceLayout = (CardView) result.findViewById(R.id.distance_layout);

        return result;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map fragment may be registered with the child fragment manager or with the parent
        // one, so the child manager is tried first and the parent is the fallback.
        mapFragment = (VenueMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = (VenueMapFragment) getFragmentManager().findFragmentById(R.id.map);
        }
        mapFragment.getVenueMapAsync(new OnVenueMapReadyCallback() {
            @Override
            public void onMapReady(VenueMap venueMap) {
                Log.d(TAG, "onMapReady: " + venueMap);
                // Everything that needs the map is wired up from here, because the VenueMap only
                // exists once this callback fires.
                initMap(venueMap);
            }
        });

        // The loading layout is shown at once and stays until the venue finishes loading or fails.
        updateUi(LOADING);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a declined Bluetooth-enable request is handled: the user gets a toast and the
        // searching popup opened by showMyLocation is hidden, since no scan can run. Every other
        // request code or result is passed to the superclass only.
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "Fail to enable Bluetooth");
            Toast.makeText(getActivity(), R.string.permission_bt_fail_msg, Toast.LENGTH_LONG).show();
            if (searchPopup != null && searchPopup.getVisibility() == View.VISIBLE) {
                searchPopup.setVisibility(View.GONE);
            }
        }
    }

    public void showRule(CMSRule rule) {
        // The rule is stored before drawing so later venue loads and updates can redraw it; show()
        // needs map, so this must be called after initMap.
        this.rule = rule;
        show();
    }

    /**
     * инициализация самой карты
     *
     * @param venueMap экземпляр класса VenueMap - карта
     */
    private void initMap(VenueMap venueMap) {
        // Turns off the SDK's own floor controls in favour of floorButton and floorName, applies
        // colours from resources, hides other users' beacons and sets the user-location icon
        // before the listeners are installed.
        map = venueMap;
        // Отключаем встроенные кнопки изменения этажей, используем собственные
        map.setBuiltInFloorControls(false);

        // Изменение стиля карты, не обязательно
        Resources resources = getResources();
        map.setFloorColors(resources.getColor(R.color.floor_stroke), resources.getColor(R.color.floor_fill));
        map.setPassageColors(resources.getColor(R.color.passage_stroke), resources.getColor(R.color.passage_fill));
        map.setZoneColors(resources.getColor(R.color.zone_stroke), resources.getColor(R.color.zone_fill));
        // Чтобы скрыть прочих пользователей
        map.setShowWiBeats(false);

        map.setUserLocatioDrawable(R.drawable.ic_point_current);

        // Tapping the start or end marker asks whether to delete it; deleting drops that endpoint,
        // the polyline and the distance card but keeps the other endpoint, and deleting the end
        // also removes the pin. Tapping a rule pin offers it as the destination. Returning true
        // for the two endpoint markers consumes the click so Google Maps skips its default camera
        // move and info window; all other markers return false and keep the default.
        map.getGoogleMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (markerFrom != null && marker.getId().equals(markerFrom.getId())) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.remove_marker)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (markerFrom != null) {
                                        markerFrom.remove();
                                        markerFrom = null;
                                        from = null;
                                    }
                                    if (polyline != null) {
                                        polyline.remove();
                                        polyline = null;
                                    }
                                    distanceText.setText(null);
                                    distanceLayout.setVisibility(View.GONE);
                                    routing.setImageResource(R.drawable.ic_routing);
                                }
                            })
                            .show();
                } else if (markerTo != null && marker.getId().equals(markerTo.getId())) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.remove_marker)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (markerTo != null) {
                                        markerTo.remove();
                                        markerTo = null;
                                        to = null;
                                    }
                                    if (polyline != null) {
                                        polyline.remove();
                                        polyline = null;
                                    }
                                    if (pin != null) {
                                        pin.remove();
                                        pin = null;
                                    }
                                    distanceText.setText(null);
                                    distanceLayout.setVisibility(View.GONE);
                                    routing.setImageResource(R.drawable.ic_routing);
                                }
                            })
                            .show();
                } else {
                    // Markers are matched by id; the loop stops at the first pin whose id equals
                    // the tapped marker's.
                    if (!pins.isEmpty()) {
                        Marker fromPins = null;
                        for (Marker p : pins) {
                            if (marker.getId().equals(p.getId())) {
                                fromPins = p;
                                break;
                            }
                        }
                        if (fromPins != null) {
                            final Marker finalFromPins = fromPins;
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.destination_point)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The chosen pin's position becomes the destination
                                            // (and the last known position becomes the start if
                                            // none exists), then every rule pin is removed and the
                                            // list emptied.
                                            addPoint(false, finalFromPins.getPosition());
                                            for (Marker m : pins) {
                                                m.remove();
                                            }
                                            pins.clear();
                                        }
                                    })
                                    .show();
                        }
                    }
                    return false;
                }
                return true;
            }
        });

        // реализация слушателя загрузки этажей, лучше устанавливать сразу, при инициализации класса
        venueController = map.getVenueController();
        // On each load the floor chosen earlier in the dialog is restored, but only if it is
        // within range and no rule is pending, because a rule picks its own floor. Example:
        // lastFloor 2 with 3 floors switches to floor 2 unless it is already visible; with 2
        // floors index 2 is out of range and the default floor stays.
        venueController.addVenueLoadListener(new VenueController.VenueLoadListener() {
            @Override
            public void onVenueLoaded() {
                Log.d(TAG, "onVenueLoaded");
                int countOfFloors = venueController.getCountOfFloors();
                if (lastFloor < countOfFloors && (rule == null)) {
                    if (venueController.getVisibleFloor() != lastFloor) {
                        changeFloor(lastFloor);
                    }
                }

                // Registered on every load; Google Maps keeps a single long-click listener, so
                // each call replaces the previous one.
                map.getGoogleMap().setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        Log.d(TAG, "onMapClick: " + latLng);
                        if (isOsm) {
                        }
                    }
                });

                // While a rule is pending, LOADED is not set here; the rule callback sets it when
                // it finds the rule's places.
                if (!isNeedDrawRule()) {
                    // When a rule is pending, the LOADED state is set by the rule callback in
                    // show() once its places are known, so the spinner stays up until then.
                    updateUi(LOADED);
                }
            }

            @Override
            public void onVenueLoadError(Throwable throwable) {
                Log.d(TAG, "onVenueLoadError: " + throwable);
                throwable.printStackTrace();
                // A failed load switches to the error layout, which shows the no-venue text and
                // hides the bottom bar.
                updateUi(ERROR);
            }
        });
        venueController.addVenueChangeListener(new VenueController.VenueChangeListener() {
            @Override
            public void onVenueUpdated() {
                Log.d(TAG, "onVenueUpdated: ");
                // The return value is ignored; the call is made for its side effect of redrawing a
                // stored rule after the venue data changes.
                isNeedDrawRule();
                changeFloorName();
            }

            @Override
            public void onWiBeatsUpdated() {
                Log.d(TAG, "onWiBeatsUpdated: ");
            }

            @Override
            public void onVisibleFloorChanged(int floor) {
                Log.d(TAG, "onVisibleFloorChanged: ");
            }

            @Override
            public void onVenueUpdateError(Throwable throwable) {
                Log.d(TAG, "onVenueUpdateError: " + throwable);
            }

            @Override
            public void onWiBeatsUpdateError(Throwable throwable) {
                Log.d(TAG, "onWiBeatsUpdateError: " + throwable);
            }
        });

        // кнопка для показа всех этажей видна только при загруженной карте
        boolean floorsAvailable = venueController.getCountOfFloors() > 1;
        // INVISIBLE keeps the button's space in the layout. Once the venue loads, updateUi(LOADED)
        // sets the button visible whatever the floor count.
        floorButton.setVisibility(floorsAvailable ? View.VISIBLE : View.INVISIBLE);
        // так же интерфейс делаем интерактивным
        floorName.setClickable(floorsAvailable);
    }

    /**
     * Starts drawing the stored rule through show() and returns true if a rule exists, letting the
     * load listener leave the LOADED state to the rule callback.
     */
    private boolean isNeedDrawRule() {
        boolean result = false;
        if (rule != null) {
            show();
            result = true;
        }
        return result;
    }

    /**
     * Loads the OSM file given by Utils.getOsmMapFile into the venue controller when it exists and
     * is readable, marking isOsm and optionally switching to LOADED. A missing or unreadable file
     * shows an alert; a FileNotFoundException, possible if the file disappears between the check
     * and the open, just clears isOsm.
     */
    private void setOsmMap(boolean updateUi) {
        File osmMapFile = Utils.getOsmMapFile(getActivity());
        if (checkOsm(osmMapFile)) {
            try {
                venueController.setOSM(new FileInputStream(osmMapFile));
                Log.d(TAG, "onVenueLoaded: loaded OSM from file");
                isOsm = true;
                if (updateUi) {
                    updateUi(LOADED);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isOsm = false;
            }
        } else {
            isOsm = false;
            Utils.showAlertDialog(getActivity(), R.string.fail_load_osm);
        }
    }

    private boolean checkOsm(File osmMapFile) {
        return osmMapFile.exists() && osmMapFile.canRead();
    }

    /**
     * Shows a popup with start and end buttons; each places that endpoint at the given position
     * and closes the popup. routingDialog is assigned by create() before show(), so it is set by
     * the time either button can be tapped.
     */
    private void clickOnMap(final LatLng latLng) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.v_route_popup, null);
        dialogView.findViewById(R.id.from).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoint(true, latLng);
                routingDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPoint(false, latLng);
                routingDialog.dismiss();
            }
        });
        routingDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
        routingDialog.show();
    }

    /**
     * Places a start or end marker centred on latLng (anchor 0.5, 0.5), replacing any earlier
     * marker of the same kind. An end point also gets a pin. If an end is placed while no start
     * exists and a position is known, that position becomes the start; this recursion is one level
     * deep because the start branch never calls addPoint.
     */
    private void addPoint(boolean start, LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.anchor(0.5F, 0.5F);
        markerOptions.position(latLng);

        if (start) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point_start));
            // Relies on from and markerFrom being set and cleared together: when from is non-null,
            // markerFrom is assumed to exist and is removed before the new marker is added.
            if (from == null) {
                from = latLng;
                markerFrom = map.getGoogleMap().addMarker(markerOptions);
            } else {
                from = latLng;
                markerFrom.remove();
                markerFrom = map.getGoogleMap().addMarker(markerOptions);
            }
            if (to != null) {
            }
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_point_end));
            if (to == null) {
                to = latLng;
                markerTo = map.getGoogleMap().addMarker(markerOptions);
                pin = drawPin(latLng);
            } else {
                to = latLng;
                markerTo.remove();
                markerTo = map.getGoogleMap().addMarker(markerOptions);
                // The pin is null-checked separately because the end-marker delete dialog and
                // removeRoute clear it independently of to.
                if (pin != null) pin.remove();
                pin = drawPin(latLng);
            }
            // Example: a rule supplies the destination before the user has picked a start, and the
            // last location fix then becomes the start automatically.
            if (from == null && lastLatLng != null) {
                addPoint(true, lastLatLng);
            }
        }
    }

    /**
     * Uses the default marker anchor at the bottom centre, so the tip of the pin points at the
     * spot, unlike the centred endpoint markers.
     */
    private Marker drawPin(LatLng latLng) {
        MarkerOptions mo =
                new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pin));
        return map.getGoogleMap().addMarker(mo);
    }

    /**
     * Shows one message for the missing endpoints: both, only the start, or only the end. When
     * both are set, nothing is shown.
     */
    private void tryRouting() {
        if (from == null && to == null) {
            Utils.showAlertDialog(getActivity(), getString(R.string.choose_points));
        } else if (from == null) {
            Utils.showAlertDialog(getActivity(), getString(R.string.choose_start_points));
        } else if (to == null) {
            Utils.showAlertDialog(getActivity(), getString(R.string.choose_end_points));
        }
    }

    /**
     * Clears any previous line, then requests a route with both endpoints on the currently visible
     * floor; the result arrives asynchronously in the callback.
     */
    private void route() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        int currentFloor = venueController.getVisibleFloor();
        venueController.getRoute(currentFloor, from, currentFloor, to, new VenueController.RouteGeneratorCallback() {
            @Override
            public void found(Route route) {
                Log.d(TAG, "found: " + route);
                // If the controller is gone by the time the result arrives, nothing is drawn.
                if (venueController == null) return;

                Set<Integer> floorPositions = route.getFloorPositions();
                // Only the part of the route on the visible floor is drawn, taken from the
                // per-floor paths; if the visible floor is not on the route, nothing changes.
                // zIndex 100 keeps the line above map elements with a lower z-index.
                if (floorPositions.contains(venueController.getVisibleFloor())) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(route.getFloorsPath().get(venueController.getVisibleFloor()));
                    polylineOptions.color(getResources().getColor(R.color.route));
                    polylineOptions.width(getResources().getDimensionPixelSize(R.dimen.space_small));
                    polylineOptions.zIndex(100);
                    polyline = map.getGoogleMap().addPolyline(polylineOptions);

                    routing.setImageResource(R.drawable.ic_close_routing);
                    double distance = route.getDistance();
                    // The distance card shows the route's total length formatted with
                    // fmt_distance, and the routing icon switches to the close icon so the next
                    // tap clears the route.
                    distanceText.setText(getString(R.string.fmt_distance, distance));
                    distanceLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void fail() {
                // A failed route (for example an endpoint outside the map) shows an alert and
                // clears the whole route, both markers included.
                Log.d(TAG, "fail: ");
                Utils.showAlertDialog(getActivity(), R.string.outside_map);
                removeRoute();
            }
        });
    }

    /**
     * Resets every piece of route state, with each marker null-checked, so it also works when
     * nothing is drawn; the rule pins in the pins list are left alone.
     */
    private void removeRoute() {
        if (polyline != null) polyline.remove();
        polyline = null;
        from = null;
        to = null;
        if (pin != null) pin.remove();
        pin = null;
        if (markerFrom != null) markerFrom.remove();
        markerFrom = null;
        if (markerTo != null) markerTo.remove();
        markerTo = null;
        distanceText.setText(null);
        distanceLayout.setVisibility(View.GONE);
        routing.setImageResource(R.drawable.ic_routing);
    }

    /**
     * Asks the map to resolve the stored rule into (floor, position) pairs. With one place the
     * view switches to its floor and the place becomes the destination; with several it switches
     * to the floor of the first and redraws a pin for each. changeFloor runs before addPoint
     * because it calls removeRoute, which would otherwise wipe the new destination. An empty list
     * changes nothing and sets no LOADED state.
     */
    private void show() {
        if (rule != null) {
            map.showRule(rule, R.drawable.ic_location_pin, 0, 0, true, new RuleMarkerLoadListener() {
                @Override
                public void onSuccessful(List<Pair<Integer, LatLng>> list) {
                    Log.d(TAG, "show rule, onSuccessful ");
                    if (list.size() == 1) {
                        Pair<Integer, LatLng> floor = list.get(0);
                        if (venueController.getVisibleFloor() != floor.first) {
                            changeFloor(floor.first);
                        }
                        addPoint(false, floor.second);
                        updateUi(LOADED);
                        Log.d(TAG, "show rule onSuccessful: " + floor.first + " " + floor.second);
                    } else if (list.size() > 1) {
                        Pair<Integer, LatLng> floor = list.get(0);
                        if (venueController.getVisibleFloor() != floor.first) {
                            changeFloor(floor.first);
                        }
                        // A redraw on a venue update replaces the pins drawn before.
                        for (Marker p : pins) {
                            p.remove();
                        }
                        pins.clear();
                        for (Pair<Integer, LatLng> l : list) {
                            pins.add(drawPin(l.second));
                        }
                        updateUi(LOADED);
                    }
                    // Called after both list outcomes but not after a failure.
                    map.removeRule(rule);
                }

                @Override
                public void onFail() {
                    // A failure to resolve the rule switches to the error layout and shows a short
                    // toast.
                    updateUi(ERROR);
                    Toast.makeText(getActivity(), "Failed to show rule", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * общий метод для установки интерфейса в соответствии со статусом
     */
    private void updateUi(int state) {
        // LOADING shows both spinners and the loading text and hides the floor button. LOADED
        // hides the spinners, no-venue text and the navigate and routing buttons, shows the floor
        // button and makes the floor name clickable only for more than one floor.
        switch (state) {
            case LOADING: {
                bottomLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBarBig.setVisibility(View.VISIBLE);
                floorName.setText(getString(R.string.loading));
                floorButton.setVisibility(View.INVISIBLE);
                break;
            }
            case LOADED: {
                progressBar.setVisibility(View.GONE);
                progressBarBig.setVisibility(View.GONE);
                noVenueText.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                navigate.setVisibility(View.GONE);
                routing.setVisibility(View.GONE);

                VenueController venueController = map.getVenueController();
                boolean multipleFloors = venueController.getCountOfFloors() > 1;
                floorButton.setVisibility(View.VISIBLE);
                floorName.setClickable(multipleFloors);

                List<Pair<String, String>> floorsNames = venueController.getFloorsNames();
                // The name is only replaced when more than one floor name exists; with one or
                // none, the text stays as it was, for example the loading text. The lookup assumes
                // the visible floor index is within the list.
                if (floorsNames != null && floorsNames.size() > 1) {
                    Pair<String, String> currentFloorName = floorsNames.get(venueController.getVisibleFloor());
                    floorName.setText(getFloorName(currentFloorName));
                }
                break;
            }
            case ERROR: {
                progressBar.setVisibility(View.GONE);
                progressBarBig.setVisibility(View.GONE);
                noVenueText.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the bottom bar's space in the layout while it
                // is hidden.
                bottomLayout.setVisibility(View.INVISIBLE);
                navigate.setVisibility(View.GONE);
                routing.setVisibility(View.GONE);
                floorButton.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @NonNull
    private String getFloorName(Pair<String, String> floorName) {
        // Joins the two parts of a floor name pair with a comma, for example ("2", "Food court")
        // gives "2, Food court".
        return floorName.first + ", " + floorName.second;
    }

    /**
     * Static, so the floor picked in the dialog outlives this fragment instance; it is written by
     * the floor chooser and read when a venue finishes loading.
     */
    public static int lastFloor;

    /**
     * диалоговое окно для выбора этажа на карте
     */
    private void showAllFloors() {
        // Builds one label per floor and opens a single-choice dialog with the visible floor
        // checked; an empty list opens no dialog. Picking a floor records it in lastFloor,
        // switches to it (which clears the route) and forgets the last position, so addPoint
        // cannot take it as a start until a new fix arrives.
        VenueController venueController = map.getVenueController();
        List<Pair<String, String>> floorsNames = venueController.getFloorsNames();
        int size = floorsNames.size();
        if (size != 0) {
            CharSequence[] names = new String[size];
            for (int i = 0; i < size; i++) {
                Pair<String, String> stringStringPair = floorsNames.get(i);
                names[i] = getFloorName(stringStringPair);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(names, venueController.getVisibleFloor(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lastFloor = which;
                            changeFloor(which);
                            lastLatLng = null;
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * метод смены этажа и обновления ui
     *
     * @param which номер этажа
     */
    private void changeFloor(int which) {
        // The route is cleared on every floor switch because it was built for the old floor; a
        // caller that wants to keep a destination must add it after this call, as show() does.
        venueController.setVisibleFloor(which);
        changeFloorName();
        removeRoute();
    }

    private void changeFloorName() {
        // Unlike updateUi, this assumes the floor name list is non-null and that the visible floor
        // index is inside it.
        Pair<String, String> currentFloorName = venueController.getFloorsNames().get(venueController.getVisibleFloor());
        floorName.setText(getFloorName(currentFloorName));
    }

    /**
     * Checks location permission and Bluetooth, starts location updates and shows the searching
     * popup until the first fix or failure. With fromUser the first fix moves the camera, switches
     * to the reported floor and, if a destination exists, sets the start or asks once whether to
     * use the found location. Without fromUser a fix on the visible floor becomes the start when a
     * destination exists and no start is set; once from is set, later fixes no longer match.
     */
    private void showMyLocation(final boolean fromUser) {
        final Activity activity = getActivity();
        if (activity != null) {
            checkBluetooth();
        }
        if (activity != null && map != null) {
            isNeedDetectMyLocation = true;

            map.startLocationUpdates();

            searchPopup.setVisibility(View.VISIBLE);
            map.setOnLocationChangeListener(new VenueMap.OnLocationChangeListener() {
                @Override
                public void onLocationUpdate(int floor, LatLng latLng) {
                    // Stored on every fix, whatever the flags, so addPoint and the dialog below
                    // can use the newest position.
                    lastLatLng = latLng;

                    if (isNeedDetectMyLocation && fromUser) {
                        Log.d(TAG, "onLocationUpdate: ");
                        // A negative floor is ignored. When the floor does change, changeFloor
                        // clears the route, so to is null and the endpoint handling below is
                        // skipped for this fix.
                        if (venueController.getVisibleFloor() != floor && floor >= 0) {
                            changeFloor(floor);
                        }
                        map.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        isNeedDetectMyLocation = false;

                        if (to != null) {
                            if (from == null) {
                                addPoint(true, latLng);
                            } else {
                                if (foundLocationDialog == null) {
                                    foundLocationDialog = new AlertDialog.Builder(activity)
                                            .setMessage(R.string.found_location)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Uses lastLatLng at the moment Yes is tapped, which
                                                    // may be a newer fix than the one that opened the
                                                    // dialog.
                                                    addPoint(true, lastLatLng);
                                                }
                                            })
                                            .setNegativeButton(R.string.no, null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    foundLocationDialog = null;
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    } else if (isNeedDetectMyLocation && !fromUser &&
                            venueController.getVisibleFloor() == floor &&
                            to != null && from == null) {
                        addPoint(true, latLng);
                    }

                    // The searching popup is hidden on the first fix and stays hidden for later
                    // ones.
                    if (searchPopup.getVisibility() == View.VISIBLE) {
                        searchPopup.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLocationFail() {
                    // A location failure shows a toast, hides the popup and forgets the last
                    // position; a scan failure below only forgets the position.
                    Toast.makeText(getActivity(), R.string.searching_wibeat_error, Toast.LENGTH_SHORT).show();
                    if (searchPopup.getVisibility() == View.VISIBLE) {
                        searchPopup.setVisibility(View.GONE);
                    }
                    lastLatLng = null;
                }

                @Override
                public void onScanFail(ScanError error) {
                    lastLatLng = null;
                }
            });

            // If a position is already known, a user request moves the camera there at once
            // instead of waiting for the next fix.
            if (lastLatLng != null && map != null && fromUser) {
                map.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLng(lastLatLng));
            }
        }
    }

    private void checkBluetooth() {
        // On API 23 and above, Bluetooth LE scanning needs the coarse location permission; the
        // request goes through the activity, so its result reaches the activity's permission
        // callback, not this fragment. The method does not wait for the answer before checking
        // Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_COARSE_LOCATION);
            }
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A missing adapter and a disabled one both lead to the system enable request, whose
        // result comes back to onActivityResult under REQUEST_ENABLE_BT.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

}
