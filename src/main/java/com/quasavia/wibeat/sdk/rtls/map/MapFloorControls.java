/*
 * Shows a three-button floor switcher (previous, current floor name, next) over the venue map and
 * keeps it in step with the map's VenueController. The constructor inflates the buttons into
 * itself, pins itself to the bottom-right of the map view when that view is a FrameLayout, and
 * adds itself to it. The previous and next buttons move the visible floor by one, and the middle
 * button opens a list of floor names and jumps to the tapped index. Venue and visible-floor
 * callbacks, and changes to the enabled flag, re-run updateState, which hides or refreshes the
 * widget. updateState reads mVenueMap, so it must not run after destroy clears that field.
 */
package com.quasavia.wibeat.sdk.rtls.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quasavia.wibeat.sdk.R;
import com.quasavia.wibeat.sdk.utils.Log;

import java.util.List;

/**
 * Контролы вибора этажей Venue.
 */
public class MapFloorControls extends LinearLayout implements VenueController.VenueChangeListener {
    private static final String TAG = MapFloorControls.class.getSimpleName();
    private VenueMap mVenueMap;
    private Button mPrevFloorButton;
    private Button mCurrentFloorButton;
    private Button mNextFloorButton;
    /**
     * Own enabled flag; the setEnabled override below does not call super, so this flag alone
     * decides visibility.
     */
    private boolean mEnabled = true;

    public MapFloorControls(Context context, VenueMap venueMap) {
        super(context);

        mVenueMap = venueMap;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this LinearLayout puts the inflated buttons inside it, which is why
        // findViewById below finds them.
        inflater.inflate(R.layout.map_floor_controls, this, true);

        mPrevFloorButton = (Button) findViewById(R.id.prev_floor_button);
        mCurrentFloorButton = (Button) findViewById(R.id.current_floor_button);
        mNextFloorButton = (Button) findViewById(R.id.next_floor_button);

        ViewGroup mapView = mVenueMap.getMapView();

        // Bottom-right gravity only applies to a FrameLayout parent; any other map view type keeps
        // default layout params.
        if (mapView instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.RIGHT);

            setLayoutParams(layoutParams);
        }

        mapView.addView(this);

        // Sets the initial visibility and button states before any click can happen.
        updateState();

        mPrevFloorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VenueController venueController = mVenueMap.getVenueController();
                // No bounds check here; updateState disables this button on floor 0, so the index
                // should not go below zero.
                venueController.setVisibleFloor(venueController.getVisibleFloor() - 1);
            }
        });

        mCurrentFloorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VenueController venueController = mVenueMap.getVenueController();
                List<Pair<String, String>> floors = venueController.getFloorsNames();

                // Only the first string of each pair is shown, and the dialog's row index is used
                // directly as the floor index.
                String[] items = new String[floors.size()];
                for (int i = 0; i < floors.size(); i++) {
                    items[i] = floors.get(i).first;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VenueController venueController = mVenueMap.getVenueController();
                        venueController.setVisibleFloor(which);
                    }
                }).show();
            }
        });

        mNextFloorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VenueController venueController = mVenueMap.getVenueController();
                // updateState disables this button on the last floor, so the index should not pass
                // getCountOfFloors() - 1.
                venueController.setVisibleFloor(venueController.getVisibleFloor() + 1);
            }
        });
    }

    public void destroy() {
        mVenueMap.getMapView().removeView(this);
        // After this the widget is detached and updateState would dereference null, so no further
        // callbacks or setEnabled calls may reach it.
        mVenueMap = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Setting the same value again skips the refresh.
        if (mEnabled != enabled) {
            mEnabled = enabled;
            updateState();
        }
    }

    @Override
    public void onVenueUpdated() {
        updateState();
    }

    @Override
    public void onWiBeatsUpdated() {
    }

    @Override
    public void onVisibleFloorChanged(int newFloorIndex) {
        updateState();
    }

    //ToDo: Сделать нормальную реакцию на ошибки
    @Override
    public void onVenueUpdateError(Throwable exc) {
        // Errors are only logged; the widget keeps its current state.
        Log.d(TAG, exc.getMessage());
    }

    @Override
    public void onWiBeatsUpdateError(Throwable exc) {
        Log.d(TAG, exc.getMessage());
    }

    /**
     * Example: with 3 floors and visible floor 2, prev is enabled, next is disabled because 2 == 3
     * - 1, and the middle label shows the name of floor 2. With one floor or when disabled, the
     * whole widget is GONE.
     */
    private void updateState() {
        VenueController venueController = mVenueMap.getVenueController();

        if (mEnabled && venueController.getCountOfFloors() > 1) {
            setVisibility(VISIBLE);

            mPrevFloorButton.setEnabled(venueController.getVisibleFloor() != 0);
            mNextFloorButton.setEnabled(venueController.getVisibleFloor() !=
                    venueController.getCountOfFloors() - 1);

            // Assumes the visible floor index is a valid position in the floor names list.
            mCurrentFloorButton.setText(venueController.getFloorsNames().
                    get(venueController.getVisibleFloor()).first);
        } else {
            setVisibility(GONE);
        }
    }
}
