/*
 * Gives callers a VenueMap built once from the fragment's GoogleMap, instead of the raw map.
 * Requests made before the map is ready are queued, and all of them are answered together when it
 * arrives. Requests made after that are answered at once. The plain getMapAsync is refused, and
 * onDestroy releases the VenueMap.
 */
package com.quasavia.wibeat.sdk.rtls.map;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

public class VenueMapFragment extends MapFragment {


	/**
	 * Non-null only while a request to the underlying map is pending, so repeated early calls
	 * start just one request.
	 */
	private OnMapReadyCallback mMapReadyCallback;
	private final List<OnVenueMapReadyCallback> mVenueMapReadyCallbacks = new ArrayList<>();
	private VenueMap mVenueMap;

	public void getVenueMapAsync(@NonNull final OnVenueMapReadyCallback onVenueMapReadyCallback) {
		if(mVenueMap != null) {
			onVenueMapReadyCallback.onMapReady(mVenueMap);
			return;
		}

		// every caller until the map is ready is told, not only the first
		mVenueMapReadyCallbacks.add(onVenueMapReadyCallback);
		if(mMapReadyCallback == null) {
			mMapReadyCallback = new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// The VenueMap is built on the fragment's activity and root view, and initMap
					// runs before any caller sees it.
					mVenueMap = new VenueMap(googleMap, getActivity(), (ViewGroup) getView());
					mVenueMap.initMap();
					for (OnVenueMapReadyCallback callback : mVenueMapReadyCallbacks) {
						callback.onMapReady(mVenueMap);
					}
					mVenueMapReadyCallbacks.clear();
					// From here on, mVenueMap is set, so later calls return straight away at the
					// top of getVenueMapAsync.
					mMapReadyCallback = null;
				}
			};

			super.getMapAsync(mMapReadyCallback);
		}
	}

	@Override
	public void getMapAsync(OnMapReadyCallback callback) throws UnsupportedOperationException {
		// Refusing direct access means every map user gets the initialised VenueMap through
		// getVenueMapAsync.
		throw new UnsupportedOperationException("Not supported");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mVenueMap != null) {
			mVenueMap.destroy();
		}

		// Clearing both fields means a later getVenueMapAsync call would build a fresh VenueMap.
		mVenueMap = null;
		mMapReadyCallback = null;
	}
}
